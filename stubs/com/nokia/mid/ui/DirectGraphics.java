/*
 * Stand-in for the phone's Nokia UI API (not served by any package registry): the members the game
 * calls, done with MIDP 2.0 drawing in DirectUtils.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    int FLIP_HORIZONTAL = 0x2000;
    int FLIP_VERTICAL = 0x4000;

    /** Draws the whole image rotated counter-clockwise, then flipped vertically, then horizontally. */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);

    /** Fills the polygon's bounding box with an ARGB colour, blended by its alpha. */
    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
