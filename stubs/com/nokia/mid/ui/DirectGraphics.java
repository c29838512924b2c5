/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no package registry serves: the members
 * the game calls. DirectUtils.getDirectGraphics hands out the version that draws through MIDP 2.0.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    /** Mirrors left to right. */
    int FLIP_HORIZONTAL = 8192;
    /** Counter-clockwise rotations. */
    int ROTATE_90 = 90;
    int ROTATE_270 = 270;
    /** 16-bit pixels: 4 bits each of alpha, red, green and blue. */
    int TYPE_USHORT_4444_ARGB = 4444;

    /** manipulation is 0, FLIP_HORIZONTAL, ROTATE_90 or ROTATE_270. */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);

    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format);
}
