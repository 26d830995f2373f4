/*
 * Stand-in for the phone's Nokia UI API, which no registry serves. getDirectGraphics wraps a MIDP
 * 2.0 Graphics and draws each manipulation through Graphics.drawRegion with the Sprite transform
 * that gives the same picture.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils {
    /**
     * Each MIDP transform as where it sends the unit vectors: x of (1,0), y of (1,0), x of (0,1),
     * y of (0,1), on a screen whose y axis points down.
     */
    private static final int[][] TRANSFORMS = {
        {Sprite.TRANS_NONE, 1, 0, 0, 1},
        {Sprite.TRANS_MIRROR, -1, 0, 0, 1},
        {Sprite.TRANS_MIRROR_ROT180, 1, 0, 0, -1},
        {Sprite.TRANS_ROT180, -1, 0, 0, -1},
        {Sprite.TRANS_ROT90, 0, 1, -1, 0},
        {Sprite.TRANS_ROT270, 0, -1, 1, 0},
        {Sprite.TRANS_MIRROR_ROT90, 0, -1, -1, 0},
        {Sprite.TRANS_MIRROR_ROT270, 0, 1, 1, 0},
    };

    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), toTransform(manipulation), x, y, anchor);
            }
        };
    }

    /** The Sprite transform for a Nokia manipulation. */
    static int toTransform(int manipulation) {
        // Start from the identity and turn counter-clockwise on screen, 90 degrees at a time:
        // (x, y) becomes (y, -x).
        int[] m = {1, 0, 0, 1};
        for (int turns = (manipulation & 0x1FFF) / 90 % 4; --turns >= 0; ) {
            m = new int[] {m[1], -m[0], m[3], -m[2]};
        }
        if ((manipulation & DirectGraphics.FLIP_HORIZONTAL) != 0) {
            m = new int[] {-m[0], m[1], -m[2], m[3]};
        }
        if ((manipulation & DirectGraphics.FLIP_VERTICAL) != 0) {
            m = new int[] {m[0], -m[1], m[2], -m[3]};
        }
        for (int i = 0; i < TRANSFORMS.length; i++) {
            int[] t = TRANSFORMS[i];
            if (t[1] == m[0] && t[2] == m[1] && t[3] == m[2] && t[4] == m[3]) {
                return t[0];
            }
        }
        return Sprite.TRANS_NONE;
    }
}
