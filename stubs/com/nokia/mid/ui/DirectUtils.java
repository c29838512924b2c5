/*
 * Stand-in for the Nokia UI API's DirectUtils, which no package registry serves. Its
 * DirectGraphics draws through MicroEmulator's MIDP 2.0 Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new MidpGraphics(g);
    }

    /** A mutable image filled with the colour argb. */
    public static Image createImage(int width, int height, int argb) {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(argb);
        g.fillRect(0, 0, width, height);
        return image;
    }

    static class MidpGraphics implements DirectGraphics {
        Graphics g;

        MidpGraphics(Graphics g) {
            this.g = g;
        }

        public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
            int transform = Sprite.TRANS_NONE;
            // Only these exact values are handled. A combined manipulation, such as
            // FLIP_HORIZONTAL with a rotation, is drawn untransformed here, unlike Nokia's
            // DirectGraphics, which applies both.
            if (manipulation == FLIP_HORIZONTAL) {
                transform = Sprite.TRANS_MIRROR;
            } else if (manipulation == ROTATE_90) {
                transform = Sprite.TRANS_ROT270;
            } else if (manipulation == ROTATE_270) {
                transform = Sprite.TRANS_ROT90;
            }
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
        }

        /**
         * Only the part inside the clip is converted and drawn, so a rectangle that lies partly or
         * wholly off the screen is fine.
         */
        public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
                int width, int height, int manipulation, int format) {
            int left = Math.max(x, g.getClipX());
            int top = Math.max(y, g.getClipY());
            int right = Math.min(x + width, g.getClipX() + g.getClipWidth());
            int bottom = Math.min(y + height, g.getClipY() + g.getClipHeight());
            if (right <= left || bottom <= top) {
                return;
            }
            int w = right - left;
            int h = bottom - top;
            int[] argb = new int[w * h];
            for (int row = 0; row < h; row++) {
                for (int col = 0; col < w; col++) {
                    int sx = left + col - x;
                    // Rotations are not applied here, and format is ignored, so pixels are always
                    // read as 4444 ARGB, unlike Nokia's drawPixels.
                    if (manipulation == FLIP_HORIZONTAL) {
                        sx = width - 1 - sx;
                    }
                    int p = pixels[offset + (top + row - y) * scanlength + sx];
                    int a = transparency ? (p >> 12 & 15) * 17 : 255;
                    argb[row * w + col] = a << 24 | (p >> 8 & 15) * 17 << 16 | (p >> 4 & 15) * 17 << 8 | (p & 15) * 17;
                }
            }
            g.drawImage(Image.createRGBImage(argb, w, h, true), left, top, Graphics.TOP | Graphics.LEFT);
        }
    }
}
