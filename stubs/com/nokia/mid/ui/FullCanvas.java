/*
 * Stand-in for the phone's Nokia UI API (not served by any package registry): a FullCanvas is a
 * MIDP 2.0 Canvas in full-screen mode, so it covers the whole 320x240 display and receives the raw
 * soft-key codes (-6, -7).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
