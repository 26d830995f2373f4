/*
 * Loads fonts, cell sheets, framed image entries, animation tables, tile data and sounds from
 * numbered resources into fixed slot arrays, and draws clipped, flipped or rotated image regions
 * and bitmap-font text on a Nokia MIDlet. Each loader turns a resource id into a slot by
 * subtracting a fixed base, checks a zero header or null entry so it loads only once, and swallows
 * any exception, which leaves the slot unset. All image drawing ends in drawTransformed, which
 * saves and restores the caller's clip. Text goes through drawCell on a cell sheet that initFont
 * builds with loadRect. playSound and stopSound share one current-sound id.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {
    private static GameMidlet app;
    static GameView view;
    private static int screenState;

    // three ints per image slot; the first is non-zero once the image is loaded
    private static int[] imageInfo = new int[90];
    /**
     * Indexed by the same slot as imageInfo; releaseEntry clears both together so the image is
     * reloaded on next use.
     */
    private static Image[] images = new Image[30];
    // per font slot: +0 type (-2 = bitmap font), +5 spacing, +10 baseline, +15 cell sheet
    private static int[] fontInfo = new int[20];

    /**
     * Per font slot, glyph widths indexed by glyph index; null means every glyph is one cell of
     * the font's sheet wide.
     */
    private static final byte[][] fontWidths = new byte[5][];
    /**
     * Per font slot, maps a character minus 32 to an unsigned glyph index; null means the glyph
     * index is the character minus 32.
     */
    private static final byte[][] fontCharMaps = new byte[5][];

    /**
     * getString indexes this directly, so it must be assigned before any lookup.
     */
    private static String[] labels = null;

    private static byte[][] tileData;

    /**
     * Zero means the slot is not loaded; otherwise it holds the type that loadSound matched from
     * the header (1, 2, 4 or 6), which decides whether sounds holds a Sound or a Player.
     */
    private static final byte[] soundTypes;
    private static final Object[] sounds;
    /**
     * -1 when no Player sound is marked as playing.
     */
    private static int currentSound;

    /**
     * Two shorts per animation entry: the frame value, then the offset of that entry's bytes in
     * animData.
     */
    private static final short[][] animIndex;
    private static final byte[][] animData;
    // four ints per entry: +0 header, +1 frame width, +2 frame height, +3 frame count
    private static int[] entryInfo;
    private static short[][] entryFrames;
    /**
     * Keys read by readEntry; findIndex turns a transform into a block of frames through the
     * position of the key.
     */
    private static int[][] entryKeys;
    /**
     * Image slot holding each entry's frame strip, or -1 after releaseEntry.
     */
    private static int[] entryImages;

    /**
     * Per cell sheet, how many columns and rows loadRect cuts the image into.
     */
    private static int[] rectColumns;
    private static int[] rectRows;
    // six ints per cell sheet: +0 header, +1 columns, +2 rows, +3 cell width, +4 cell height, +5 image slot
    private static final int[] rectInfo;

    public static int mode;
    public static Object lock;
    static BluetoothScanner menu;
    public static boolean paused;
    public static boolean soundEnabled;

    private static byte[] byteBuffer;
    public static int counter;

    public static Random rng;

    public static boolean alive;

    private static int savedState;

    /**
     * Draws the regW by regH region at (srcX, srcY) of images[slot] at anchored (x, y) with one of
     * eight transforms; it clips to the destination box and draws the whole image offset so only
     * the region shows.
     */
    private static void drawTransformed(int slot, Graphics g, int srcX, int srcY,
                                        int regW, int regH, int transform,
                                        int x, int y, int anchor) {
        Image img = images[slot];

        int dx = alignX(x, regW, anchor);
        int dy = alignY(y, regH, anchor);
        int drawW;
        // Transforms 4 to 7 turn the region sideways, so the box swaps sides; a 16 by 8 region
        // with transform 5 clips an 8 wide, 16 tall box.
        switch (transform) {
            case 4:
            case 5:
            case 6:
            case 7:
                drawW = regH;
                break;
            default:
                drawW = regW;
                break;
        }

        int drawH;
        switch (transform) {
            case 4:
            case 5:
            case 6:
            case 7:
                drawH = regW;
                break;
            default:
                drawH = regH;
                break;
        }

        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        int prvX = g.getClipX();
        int prvY = g.getClipY();
        int prvWidth = g.getClipWidth();
        int prvHeight = g.getClipHeight();
        // Anchor 20 is TOP|LEFT, so the image's origin goes to (dx - srcX, dy - srcY) and the
        // region lands at (dx, dy).
        if (transform == 0) {
            g.clipRect(dx, dy, drawW, drawH);
            g.drawImage(img, dx - srcX, dy - srcY, 20);
        } else {
            g.clipRect(dx + g.getTranslateX(), dy + g.getTranslateY(), drawW, drawH);
            int imgWidth = img.getWidth();
            int imgHeight = img.getHeight();
            int tx;
            // tx and ty give where the region's top-left sits inside the image after the
            // transform; e.g. transform 2 on a 64 wide image with srcX 16 and regW 16 gives tx 32,
            // mirroring the region's left edge.
            switch (transform) {
                case 2:
                case 3:
                    tx = imgWidth - srcX - regW;
                    break;
                case 4:
                case 6:
                    tx = srcY;
                    break;
                case 5:
                case 7:
                    tx = imgHeight - srcY - regH;
                    break;
                default:
                    tx = srcX;
                    break;
            }
            int ty;
            switch (transform) {
                case 3:
                    ty = imgHeight - srcY - regH;
                    break;
                case 5:
                    ty = srcX;
                    break;
                case 6:
                    ty = imgWidth - srcX - regW;
                    break;
                default:
                    ty = srcY;
                    break;
            }
            // DirectGraphics flip and rotation flags
            int ctmIndex;
            switch (transform) {
                case 1:
                    ctmIndex = 8372;
                    break;
                case 2:
                    ctmIndex = 8192;
                    break;
                case 3:
                    ctmIndex = 180;
                    break;
                case 4:
                    ctmIndex = 16474;
                    break;
                case 5:
                    ctmIndex = 270;
                    break;
                case 6:
                    ctmIndex = 90;
                    break;
                case 7:
                    ctmIndex = 16654;
                    break;
                default:
                    ctmIndex = 0;
                    break;
            }
            dg.drawImage(img, dx - tx, dy - ty, 20, ctmIndex);
        }
        // Restoring the saved clip keeps clipRect's narrowing from leaking into later drawing.
        g.setClip(prvX, prvY, prvWidth, prvHeight);
    }

    /**
     * Returns id unchanged as the slot and loads the image only while its first info word is zero.
     */
    private static int ensureImageLoaded(int id) {
        int slot = id;
        if (imageInfo[0 + slot * 3] == 0) {
            loadImageFromResource(slot, id);
        }
        return slot;
    }

    /**
     * Registers a bitmap font: stores its tables, builds cell sheet imageResId - 5 from the font
     * image, and writes type -2 last. Fields are stored in blocks of five per field, so slot 2's
     * spacing is fontInfo[7]; spacing is set to -1 and baseline to 0.
     */
    private static void initFont(int slot, int imageResId, int spacing, int baseline,
                                 byte[] widthTable, byte[] charMap) {
        fontInfo[slot + 5] = -1;
        fontInfo[slot + 10] = 0;
        fontWidths[slot] = widthTable;
        fontCharMaps[slot] = charMap;
        int rectId = imageResId - 5;
        loadRect(rectId, imageResId);
        fontInfo[slot + 15] = rectId;
        fontInfo[slot + 0] = -2;
    }

    /**
     * Bitmap fonts use one sheet cell's width; any other type gives 0.
     */
    private static final int getFixedCharWidth(int slot) {
        if (fontInfo[slot + 0] == -2) {
            return getRectWidth(fontInfo[slot + 15]);
        }
        return 0;
    }

    /**
     * Proportional width is the sum of glyph widths plus one spacing between each pair; "AB" with
     * widths 5 and 6 and spacing -1 gives 10. Fixed-width fonts add no spacing.
     */
    private static int stringWidth(int slot, String s) {
        if (fontWidths[slot] == null) {
            return s.length() * getFixedCharWidth(slot);
        }

        int width = (s.length() - 1) * fontInfo[slot + 5];
        for (int i = s.length(); --i >= 0; ) {
            width += charWidth(slot, s.charAt(i));
        }
        return width;
    }

    /**
     * Measures charArray from offset up to, not including, index length; here every character, the
     * last included, adds one spacing.
     */
    private static int charsWidth(int slot, char[] charArray, int offset, int length) {
        if (fontWidths[slot] == null) {
            return (length - offset) * getFixedCharWidth(slot);
        }

        int width = (length - offset) * fontInfo[slot + 5];
        for (int i = length; --i >= offset; ) {
            width += charWidth(slot, charArray[i]);
        }
        return width;
    }

    /**
     * Characters without a glyph count as zero width, matching drawString, which skips them.
     */
    private static int charWidth(int slot, char ch) {
        if (fontWidths[slot] == null) {
            return getFixedCharWidth(slot);
        }

        int idx = charIndex(slot, ch);
        if (idx != -1) {
            return fontWidths[slot][idx];
        } else {
            return 0;
        }
    }

    /**
     * The full cell height, which drawString treats as the glyph height for bottom and vcenter
     * anchors.
     */
    private static int getFontAscent(int slot) {
        if (fontInfo[slot + 0] == -2) {
            return getRectHeight(fontInfo[slot + 15]);
        }
        return 0;
    }

    /**
     * 'A' (65) gives 33, which is looked up in the char map when there is one; the & 0xff makes
     * map entries 0 to 255. Characters below space, or past the map, give -1.
     */
    private static final int charIndex(int slot, char ch) {
        int idx = ch - 32;
        if (fontCharMaps[slot] != null) {
            if (idx >= 0 && idx < fontCharMaps[slot].length) {
                return fontCharMaps[slot][idx] & 0xff;
            } else {
                return -1;
            }
        } else if (idx >= 0) {
            return idx;
        } else {
            return -1;
        }
    }

    public static final void drawString(int slot, Graphics g, String text, int x, int y, int anchor) {
        // horizontal anchor
        if ((anchor & 0x8) != 0) {
            // right
            x -= stringWidth(slot, text);
        } else if ((anchor & 0x1) != 0) {
            // hcenter
            x -= stringWidth(slot, text) >> 1;
        }

        // vertical anchor
        if ((anchor & 0x20) != 0) {
            // bottom
            y -= getFontAscent(slot);
        } else if ((anchor & 0x40) != 0) {
            // baseline
            y -= fontInfo[slot + 10];
        } else if ((anchor & 0x2) != 0) {
            // vcenter
            y -= getFontAscent(slot) >> 1;
        }

        // Only type -2 fonts draw; each glyph is one sheet cell drawn at its top-left, and x
        // advances by its width plus spacing.
        boolean isImageFont = fontInfo[slot + 0] == -2;
        int rectHandle = fontInfo[slot + 15];
        int spacing = fontInfo[slot + 5];

        int len = text.length();
        for (int i = 0; i < len; i++) {
            char ch = text.charAt(i);
            int idx = charIndex(slot, ch);
            if (idx != -1) {
                if (isImageFont) {
                    drawCell(rectHandle, g, idx, x, y);
                    if (fontWidths[slot] == null) {
                        x += getFixedCharWidth(slot) + spacing;
                    } else {
                        x += fontWidths[slot][idx] + spacing;
                    }
                }
            }
        }
    }

    /**
     * Ids 42 to 46 map to font slots 0 to 4, image ids 8 to 12 and cell sheets 3 to 7; 42 and 43
     * share tables 132 and 131, the others 134 and 133. The font is built only when
     * openResource(id) returns null, and a failure leaves type 0 so a later call retries.
     */
    public static final int loadFont(int id) {
        int slot = id - 42;
        if (fontInfo[slot + 0] == 0) {
            try {
                InputStream in = openResource(id);
                if (in != null) {
                    in.close();
                } else if (id == 42) {
                    initFont(slot, 8, -1, 0, loadResourceBytes(132), loadResourceBytes(131));
                } else if (id == 43) {
                    initFont(slot, 9, -1, 0, loadResourceBytes(132), loadResourceBytes(131));
                } else if (id == 44) {
                    initFont(slot, 10, -1, 0, loadResourceBytes(134), loadResourceBytes(133));
                } else if (id == 46) {
                    initFont(slot, 12, -1, 0, loadResourceBytes(134), loadResourceBytes(133));
                } else if (id == 45) {
                    initFont(slot, 11, -1, 0, loadResourceBytes(134), loadResourceBytes(133));
                }
            } catch (Exception e) {
            }
        }
        return slot;
    }

    // big-endian 32-bit read
    private static int readInt2(InputStream in) throws IOException {
        return ((in.read() & 0xFF) << 24) | ((in.read() & 0xFF) << 16) | ((in.read() & 0xFF) << 8) | (in.read() & 0xFF);
    }

    /**
     * Bit 8 anchors the right edge and bit 1 the centre; otherwise x is the left edge. x 100,
     * width 30, hcenter gives 85.
     */
    private static int alignX(int x, int regW, int anchor) {
        int dx = x;
        if ((anchor & 0x8) != 0) {
            dx -= regW;
        } else if ((anchor & 0x1) != 0) {
            dx -= regW / 2;
        }
        return dx;
    }

    /**
     * Bit 0x20 anchors the bottom and bit 2 the centre; any other anchor, baseline included, is
     * treated as top.
     */
    private static int alignY(int y, int regH, int anchor) {
        int dy = y;
        if ((anchor & 0x20) != 0) {
            dy -= regH;
        } else if ((anchor & 0x2) != 0) {
            dy -= regH / 2;
        }
        return dy;
    }

    public static final String getString(int index) {
        return labels[index];
    }

    // 16.16 fixed-point division
    private static int fixedDivide(int num, int denom) {
        return (int) (((long) num << 16) / denom);
    }

    /**
     * a is a 16.16 fraction: from 10 to 30 with a = 32768 (0.5) gives 10 + (20 * 32768 >> 16) =
     * 20. The long product avoids overflow.
     */
    public static final int lerp(int min, int max, int a) {
        return min + (int) ((long) (max - min) * a >> 16);
    }

    /**
     * Ids map to slot id - 37. A first byte of 9 means 10 three-byte records plus 4 bytes, a 34
     * byte array filled from the rest of the stream. A short read leaves the array allocated but
     * partly filled; the inner catch lets the stream still be closed.
     */
    private static int loadTileData(int id) {
        int slot = id - 37;
        if (tileData[slot] == null) {
            try {
                DataInputStream dataIn = new DataInputStream(openResource(id));
                try {
                    int count = (dataIn.readUnsignedByte() & 0xFF) + 1;
                    tileData[slot] = new byte[count * 3 + 4];
                    dataIn.readFully(tileData[slot]);
                } catch (Exception e) {
                }
                dataIn.close();
            } catch (Exception e) {
            }
        }
        return slot;
    }

    /**
     * On failure the slot keeps whatever it held.
     */
    private static final void createPlayer(int slot, int resIndex, String fileType) {
        try {
            sounds[slot] = Manager.createPlayer(openResource(resIndex), fileType);
        } catch (Exception e) {
        }
    }

    /**
     * Type 2 slots hold a Sound; every other type is a JSR-135 Player. loopCount stays -1 here, so
     * a Player is set to loop indefinitely.
     */
    private static void playSound(int id, int loops) {
        int loopCount = -1;
        switch (soundTypes[id]) {
            case 2:
                // Sound playback clears currentSound only when a different Player sound was
                // current, and never records itself as current.
                if (currentSound >= 0 && sounds[currentSound] != null && soundTypes[currentSound] != 2) {
                    if (id != currentSound) {
                        currentSound = -1;
                    }
                }
                try {
                    ((Sound) sounds[id]).play(loopCount == -1 ? 0 : loopCount);
                } catch (Exception e) {
                }
                break;
            default:
                try {
                    if (currentSound >= 0 && sounds[currentSound] != null) {
                        if (id != currentSound) {
                            currentSound = -1;
                        }
                    }
                    // The Player is stopped first because setLoopCount throws on a started Player;
                    // each call is wrapped separately so a failure there still lets start run.
                    try {
                        ((Player) sounds[id]).stop();
                    } catch (Exception e) {
                    }
                    try {
                        ((Player) sounds[id]).setLoopCount(loopCount);
                    } catch (Exception e) {
                    }
                    ((Player) sounds[id]).start();
                    currentSound = id;
                } catch (Exception e) {
                }
                break;
        }
    }

    /**
     * Unlike playSound, a Sound's stop is not wrapped in a try.
     */
    private static void stopSound(int id) {
        switch (soundTypes[id]) {
            case 2:
                if (sounds[id] != null) {
                    ((Sound) sounds[id]).stop();
                }
                break;
            default:
                if (sounds[id] != null) {
                    try {
                        ((Player) sounds[id]).stop();
                    } catch (Exception e) {
                    }
                }
                break;
        }
        if (currentSound == id) {
            currentSound = -1;
        }
    }

    /**
     * Stops sound slots 3 down to 0.
     */
    public static final void stopAll() {
        int i = 4;
        while (--i >= 0) {
            stopSound(i);
        }
    }

    /**
     * Realizing first is needed because a Player gives no controls while unrealized. A Sound or
     * empty slot fails the cast or call, and the exception is swallowed.
     */
    private static void setVolume(int id, int level) {
        try {
            Player p = (Player) sounds[id];
            p.realize();
            VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel(level);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Ids map to slot id - 47. The first four bytes, read big-endian, pick the type; type 2
     * compares only the top three bytes. A Sound gets the whole resource as bytes, while Player
     * types reopen the resource in createPlayer. An unmatched header stores 0, so the slot is
     * tried again on the next call.
     */
    private static int loadSound(int id) {
        int slot = id - 47;
        if (soundTypes[slot] == 0) {
            try {
                InputStream in = openResource(id);
                int header = new DataInputStream(in).readInt();
                // MIDI, Nokia ringtone, WAV or AMR header
                int type = header == 1297377380 ? 1
                        : (header & ~0xff) == 38418944 ? 2
                        : header == 1380533830 ? 4
                        : header == 589381965 ? 6 : 0;
                switch (type) {
                    case 2:
                        byte[] data = loadResourceBytes(id);
                        try {
                            sounds[slot] = new Sound(data, 1);
                        } catch (Exception e) {
                        }
                        break;
                    default:
                        if (type == 1) {
                            createPlayer(slot, id, "audio/midi");
                        } else if (type == 4) {
                            createPlayer(slot, id, "audio/x-wav");
                        } else if (type == 6) {
                            createPlayer(slot, id, "audio/amr");
                        }
                        break;
                }
                soundTypes[slot] = (byte) type;
            } catch (Exception e) {
            }
        }
        return slot;
    }

    /**
     * Entry 3 reads animIndex[6]; its data offset is at animIndex[7].
     */
    public static final int getAnimFrame(int animType, int index) {
        return animIndex[animType][index << 1];
    }

    public static final int getAnimData(int animType, int index, int offset) {
        return animData[animType][animIndex[animType][(index << 1) + 1] + offset];
    }

    /**
     * Ids map to slot id - 34. Layout: entry count, data length, two unsigned shorts per entry,
     * then the data bytes. A read failure leaves whatever arrays were already allocated.
     */
    public static final int loadAnim(int id) {
        int slot = id - 34;
        if (animIndex[slot] == null) {
            int resourceIndex = id;
            try {
                DataInputStream dataIn = new DataInputStream(openResource(resourceIndex));
                int count = dataIn.readUnsignedShort();
                animIndex[slot] = new short[count << 1];
                count = dataIn.readUnsignedShort();
                animData[slot] = new byte[count];

                for (int i = 0; i < animIndex[slot].length; i++) {
                    animIndex[slot][i] = (short) dataIn.readUnsignedShort();
                }
                dataIn.readFully(animData[slot]);
                dataIn.close();
            } catch (Exception e) {
            }
        }
        return slot;
    }

    /**
     * After the 4-byte header: frame count, one skipped int, key count and keys, another skipped
     * int, frame width and height, then a length-prefixed pixel block. The frame count goes to +3,
     * where drawTile uses it as the stride between key blocks.
     */
    private static final void readEntry(int slot, InputStream in, byte[] imageData) throws IOException {
        DataInputStream dataIn = new DataInputStream(in);
        int frameCount = dataIn.readUnsignedShort();
        entryInfo[3 + (slot << 2)] = frameCount;
        entryFrames[slot] = new short[frameCount];
        dataIn.readInt();
        entryKeys[slot] = new int[dataIn.readUnsignedShort()];
        for (int i = 0; i < entryKeys[slot].length; i++) {
            entryKeys[slot][i] = dataIn.readInt();
        }
        dataIn.readInt();
        entryInfo[1 + (slot << 2)] = dataIn.readUnsignedShort();
        entryInfo[2 + (slot << 2)] = dataIn.readUnsignedShort();
        byte[] pixelData = new byte[dataIn.readInt()];
        dataIn.readFully(pixelData);
        // Without extra data the pixels go straight to storeImageSlot; otherwise decryptAndStore
        // gets them with imageData.
        if (imageData == null) {
            entryImages[slot] = storeImageSlot(pixelData);
            return;
        }
        entryImages[slot] = decryptAndStore(pixelData, imageData);
    }

    /**
     * Scans from the end, so the last match wins; no match returns 0, the same as a match at
     * position 0, which drawTile relies on.
     */
    private static final int findIndex(int slot, int value) {
        for (int i = entryKeys[slot].length; --i >= 0; ) {
            if (entryKeys[slot][i] == value) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Slots below 13 are left to loadEntry's fixed ids; this takes the first slot from 13 with a
     * zero header. When none is free, every entry array doubles and the first new slot is
     * returned, e.g. 20 full slots grow to 40 and 20 is returned.
     */
    private static int allocSlot(int id, byte[] paletteData) {
        int i = 13;
        int slotCount = entryInfo.length / 4;
        for (; slotCount != i && i < slotCount && entryInfo[0 + (i << 2)] != 0; i++) {
        }
        int resultSlot;
        if (i < slotCount) {
            resultSlot = i;
        } else {
            entryInfo = resizeIntArray(entryInfo, entryInfo.length << 1);
            int newLength = entryFrames.length << 1;
            short[][] frames = new short[newLength][];
            System.arraycopy(entryFrames, 0, frames, 0, Math.min(entryFrames.length, newLength));
            entryFrames = frames;
            entryKeys = resizeIntMatrix(entryKeys, entryKeys.length << 1);
            entryImages = resizeIntArray(entryImages, entryImages.length << 1);
            resultSlot = slotCount;
        }
        try {
            InputStream in = openResource(id);
            // The header is stored before readEntry runs, so a slot whose read fails may keep a
            // non-zero header and not be reused.
            entryInfo[0 + (resultSlot << 2)] = readInt2(in);
            if (entryInfo[0 + (resultSlot << 2)] == 1414746194) {
                readEntry(resultSlot, in, paletteData);
            }
            in.close();
        } catch (Exception e) {
        }
        return resultSlot;
    }

    /**
     * A zero header marks the slot free for allocSlot and loadEntry; clearing the image's info
     * word makes it reload on next use.
     */
    private static void releaseEntry(int slot) {
        if (slot < 13) {
            entryInfo[0 + (slot << 2)] = 0;
            entryFrames[slot] = null;
            int imgSlot = entryImages[slot];
            if (imgSlot != -1) {
                imageInfo[0 + imgSlot * 3] = 0;
                images[imgSlot] = null;
            }
            entryImages[slot] = -1;
        } else {
            entryInfo[0 + (slot << 2)] = 0;
            entryFrames[slot] = null;
            int imgSlot = entryImages[slot];
            if (imgSlot != -1) {
                imageInfo[0 + imgSlot * 3] = 0;
                images[imgSlot] = null;
            }
            entryImages[slot] = -1;
        }
    }

    /**
     * Frame index drawn untransformed with its top-left at (x, y).
     */
    public static final void drawFrame(int id, Graphics g, int index, int x, int y) {
        drawTile(id, g, index, x, y, 0);
    }

    /**
     * Anchors with the frame size, using the same bits as alignX and alignY.
     */
    private static void drawFrameAligned(int id, Graphics g, int index, int x,
                                         int y, int anchor) {
        drawFrame(id, g, index, alignX(x, getFrameWidth(id), anchor), alignY(y, getFrameHeight(id), anchor));
    }

    /**
     * Frames sit row-major across the entry's image, one block of frameCount frames per key. 32
     * pixel frames in a 128 wide image give 4 columns; frameCount 6, key position 1 and index 2
     * give frame 8, row 2, column 0, source (0, 64). Only entries whose header matched the value
     * readEntry requires are drawn.
     */
    private static void drawTile(int id, Graphics g, int index, int x, int y, int transform) {
        if (entryInfo[0 + (id << 2)] == 1414746194) {
            int frameWidth = entryInfo[1 + (id << 2)];
            int frameHeight = entryInfo[2 + (id << 2)];
            int frameStride = entryInfo[3 + (id << 2)];
            int frameIndex = findIndex(id, transform);
            int dstFrame = index + findIndex(id, transform) * frameStride;
            int columns = getImageWidth(entryImages[id]) / frameWidth;
            int row = dstFrame / columns;
            int col = dstFrame % columns;

            // a matching key selects pre-transformed frames, otherwise the key is the transform
            drawTransformed(entryImages[id], g, frameWidth * col, frameHeight * row, frameWidth, frameHeight,
                    frameIndex != 0 ? 0 : transform, x, y, 20);
        }
    }

    public static final int getFrameWidth(int slot) {
        return entryInfo[1 + (slot << 2)];
    }

    public static final int getFrameHeight(int slot) {
        return entryInfo[2 + (slot << 2)];
    }

    /**
     * Fixed slots are id - 17; readEntry gets no extra data, so pixels are stored as read.
     */
    public static final int loadEntry(int id) {
        int slot = id - 17;
        if (entryInfo[0 + (slot << 2)] == 0) {
            int sourceIndex = id;
            try {
                InputStream in = openResource(sourceIndex);
                entryInfo[0 + (slot << 2)] = readInt2(in);
                if (entryInfo[0 + (slot << 2)] == 1414746194) {
                    readEntry(slot, in, null);
                }
                in.close();
            } catch (Exception e) {
            }
        }
        return slot;
    }

    /**
     * Replaces each occurrence from left to right, recursing on the rest, so inserted text is
     * never scanned again: ("a%1b%1", "%1", "x") gives "axbx".
     */
    private static String replaceAll(String text, String target, String replacement) {
        int idx = text.indexOf(target);
        if (idx < 0) {
            return text;
        }
        return text.substring(0, idx) + replacement
                + replaceAll(text.substring(idx + target.length()), target, replacement);
    }

    /**
     * Prefixes len - text.length() zero characters: ("7", 3) gives "007"; text already len or
     * longer comes back unchanged.
     */
    private static String padLeft(String text, int len, char pad) {
        StringBuffer sb = new StringBuffer(len);
        for (int i = len - text.length(); --i >= 0; ) {
            sb.append('0');
        }
        sb.append(text);
        return sb.toString();
    }

    /**
     * "%%" is collapsed first, then arguments are replaced from the highest number down so "%10"
     * is handled before "%1" could take its prefix. ("%1 of %2", {"3", "5"}) gives "3 of 5".
     */
    private static String formatArgs(String text, String[] args) {
        text = replaceAll(text, "%%", "%");
        for (int i = args.length; --i >= 0; ) {
            text = replaceAll(text, "%" + Integer.toString(i + 1), args[i]);
        }
        return text;
    }

    private static String format1(String text, String arg0) {
        String result = replaceAll(text, "%%", "%");
        return replaceAll(result, "%1", arg0);
    }

    private static String format2(String text, String arg0, String arg1) {
        String result = replaceAll(text, "%%", "%");
        result = replaceAll(result, "%1", arg0);
        return replaceAll(result, "%2", arg1);
    }

    /**
     * The header goes in +0 first, and that is what marks the sheet as loaded for ensureRect, so a
     * failure later in this method is not retried. Cell size is image size divided by columns and
     * rows: a 128 by 16 image with 16 columns and 1 row gives 8 by 16 cells.
     */
    private static final void loadRect(int rectId, int imageResId) {
        try {
            InputStream in = openResource(imageResId);
            rectInfo[0 + rectId * 6] = readInt2(in);
            in.close();
            loadImageFromResource(imageResId, imageResId);

            int columns = rectColumns[rectId];
            int rows = rectRows[rectId];

            int base = rectId * 6;
            rectInfo[base + 5] = imageResId;
            rectInfo[base + 1] = columns;
            rectInfo[base + 2] = rows;
            rectInfo[base + 3] = getImageWidth(imageResId) / columns;
            rectInfo[base + 4] = getImageHeight(imageResId) / rows;
        } catch (Exception e) {
        }
    }

    private static int getRectWidth(int handle) {
        return rectInfo[3 + handle * 6];
    }

    private static int getRectHeight(int handle) {
        return rectInfo[4 + handle * 6];
    }

    /**
     * Cells are row-major: with 16 columns of 8 by 16 cells, cell 18 is column 2, row 1, source
     * (16, 16).
     */
    private static void drawCell(int rectHandle, Graphics g, int cellIndex, int x, int y) {
        int base = rectHandle * 6;
        int cellX = cellIndex % rectInfo[base + 1] * rectInfo[base + 3];
        int cellY = cellIndex / rectInfo[base + 1] * rectInfo[base + 4];
        drawImageRegion(rectInfo[base + 5], g, cellX, cellY, rectInfo[base + 3], rectInfo[base + 4], x, y, 20);
    }

    /**
     * Ids map to sheet id - 5, and the image slot is the id itself.
     */
    private static int ensureRect(int id) {
        int slot = id - 5;
        if (rectInfo[0 + slot * 6] == 0) {
            loadRect(slot, id);
        }
        return slot;
    }
}
