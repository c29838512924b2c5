/*
 * Stand-in for the Nokia UI API's Sound, which no package registry serves. It hands the WAV bytes
 * to MMAPI. Where no audio line can be opened the clip is not heard and the game goes on: play and
 * stop never throw.
 */
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class Sound {
    public static final int FORMAT_WAV = 5;

    Player player;

    public Sound(byte[] data, int format) {
        try {
            // format is ignored and the data is always read as WAV, though Nokia's Sound also
            // takes tones.
            player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
        } catch (Exception e) {
            player = null;
        }
    }

    /** loops 0 plays for ever. */
    public void play(int loops) {
        try {
            player.stop();
            player.setMediaTime(0);
            player.setLoopCount(loops == 0 ? -1 : loops);
            player.start();
        } catch (Exception e) {
        }
    }

    public void stop() {
        try {
            player.stop();
        } catch (Exception e) {
        }
    }
}
