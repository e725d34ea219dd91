/*
 * Stand-in for the phone's Nokia UI API (not served by any package registry): gives a
 * DirectGraphics that draws on the same Graphics (colour, clip and translation are shared).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils {

    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new Direct(g);
    }

    private static final class Direct implements DirectGraphics {

        private static Image fill;
        private static int fillWidth, fillHeight, fillColor;
        private final Graphics g;

        Direct(Graphics g) {
            this.g = g;
        }

        public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
            int rotation = manipulation & 0x1FF;
            boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
            boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
            if (flipH && flipV) {
                rotation = (rotation + 180) % 360;
                flipH = flipV = false;
            }
            // A counter-clockwise turn is MIDP's clockwise one the other way round, but a turn
            // followed by a mirror is MIDP's mirror followed by the same turn clockwise; a
            // vertical flip is a mirror turned by 180 degrees.
            boolean mirror = flipH || flipV;
            int turn = mirror ? rotation : (360 - rotation) % 360;
            if (flipV) {
                turn = (turn + 180) % 360;
            }
            int transform;
            if (turn == 90) {
                transform = mirror ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_ROT90;
            } else if (turn == 180) {
                transform = mirror ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_ROT180;
            } else if (turn == 270) {
                transform = mirror ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_ROT270;
            } else {
                transform = mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
            }
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
        }

        public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints,
                int argbColor) {
            int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
            for (int i = 0; i < nPoints; i++) {
                minX = Math.min(minX, xPoints[xOffset + i]);
                maxX = Math.max(maxX, xPoints[xOffset + i]);
                minY = Math.min(minY, yPoints[yOffset + i]);
                maxY = Math.max(maxY, yPoints[yOffset + i]);
            }
            // Covers the polygon's whole bounding box rather than only the polygon as Nokia's
            // fillPolygon does, and an outline with no width or height draws nothing. The filled
            // image is cached in shared static fields and redrawn whenever size or colour changes.
            int w = maxX - minX, h = maxY - minY;
            if (w <= 0 || h <= 0) {
                return;
            }
            synchronized (Direct.class) {
                if (fill == null || fillWidth != w || fillHeight != h || fillColor != argbColor) {
                    int[] pixels = new int[w * h];
                    for (int i = 0; i < pixels.length; i++) {
                        pixels[i] = argbColor;
                    }
                    fill = Image.createRGBImage(pixels, w, h, true);
                    fillWidth = w;
                    fillHeight = h;
                    fillColor = argbColor;
                }
                g.drawImage(fill, minX, minY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
