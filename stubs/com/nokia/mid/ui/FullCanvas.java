/*
 * Stand-in for the phone's Nokia UI API, which no registry serves: a MIDP 2.0 Canvas in full
 * screen mode with the two soft key codes that the program reads.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    public static final int KEY_SOFTKEY1 = -6;
    public static final int KEY_SOFTKEY2 = -7;

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
