/*
 * Stand-in for the phone's Nokia UI API, which no registry serves: the one drawing call the
 * program makes, an image drawn flipped and rotated.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 0x2000;
    int FLIP_VERTICAL = 0x4000;

    /**
     * manipulation is a rotation of 0, 90, 180 or 270 degrees counter-clockwise, applied first,
     * plus FLIP_HORIZONTAL and FLIP_VERTICAL bits, applied after it.
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
