/*
 * Starts the program with its loop stopped and calls each loader by reflection, then checks the
 * tables the loader fills. The loaders cover strings in five languages, images, cell sheets,
 * fonts, sprite entries, recoloured piece kinds, frame sets, animations, sounds, and every stage
 * named in keyMapA or keyMapB. Glyph maps must cover every character the strings use. A second
 * test checks drawTransformed against MIDP's Graphics.drawRegion for all eight transforms.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/** Reads every kind of data file through the program's own loaders and checks what they need. */
public class ResourceTest {
    /**
     * loadEntry must leave this value in the first int of each entry's four-int record.
     */
    private static final int TSPR = 0x54535052;

    @Test
    public void everyResourceLoadsAsItsLoaderReadsIt() throws Exception {
        Phone p = Phone.start(null);
        p.settle();
        Set<Character> used = new HashSet<>();
        // Counting down means language 0 is loaded last. Characters are collected from all five
        // languages for the glyph check further down.
        for (int lang = 4; lang >= 0; lang--) {
            p.call("loadStrings", lang);
            String[] labels = (String[]) p.get("labels");
            assertTrue("language " + lang, labels.length >= 135);
            for (String label : labels) {
                assertNotNull("language " + lang, label);
                // Text inside angle brackets is taken out, so that only characters actually drawn
                // must have glyphs.
                for (char c : label.replaceAll("<[^>]*>", "").toCharArray()) {
                    used.add(c);
                }
            }
        }
        int[] imageFlags = (int[]) p.get("imageFlags");
        for (int id = 0; id <= 4; id++) {
            p.call("ensureImageLoaded", id);
            // imageFlags holds three ints per image. The first becomes -1 once the image is
            // loaded, and the other two are used below as width and height.
            assertEquals("image " + id, -1, imageFlags[id * 3]);
        }
        int[] rects = (int[]) p.get("rectInfo");
        for (int id = 5; id <= 16; id++) {
            // ensureRect returns a row number, and rectInfo rows are six ints wide. A sheet with
            // 16-pixel cells four across must therefore be 64 pixels wide.
            int r = (Integer) p.call("ensureRect", id) * 6;
            assertTrue("cell sheet " + id, rects[r + 3] > 0 && rects[r + 4] > 0);
            assertEquals("cell sheet " + id + " width", rects[r + 1] * rects[r + 3], imageFlags[id * 3 + 1]);
            assertEquals("cell sheet " + id + " height", rects[r + 2] * rects[r + 4], imageFlags[id * 3 + 2]);
        }
        int[] fonts = (int[]) p.get("fontInfo");
        byte[][] maps = (byte[][]) p.get("fontCharMaps");
        byte[][] widths = (byte[][]) p.get("fontWidths");
        for (int id = 42; id <= 46; id++) {
            int slot = (Integer) p.call("loadFont", id);
            assertEquals("font " + id, -2, fonts[slot]);
            // A font's cell grid sits in rectInfo row id-39 (font 42 uses row 3). Every glyph
            // index, read unsigned, must fall inside that grid and inside the font's width table.
            int cells = rects[(id - 39) * 6 + 1] * rects[(id - 39) * 6 + 2];
            for (byte glyph : maps[slot]) {
                assertTrue("font " + id, (glyph & 0xff) < cells && (glyph & 0xff) < widths[slot].length);
            }
        }
        for (char c : used) {
            if (c != ' ' && c != '\n') {
                // Map 0 starts at character 32, and a zero entry means no glyph. For example, 'A'
                // (65) is looked up at index 33. Space and line breaks are exempt.
                assertTrue("no glyph for " + c, c - 32 < maps[0].length && c >= 32 && maps[0][c - 32] != 0);
            }
        }
        int[] entries = (int[]) p.get("entryInfo");
        int[] entryImages = (int[]) p.get("entryImages");
        // These minimum frame counts are indexed by id-17, and the count is the fourth int of an
        // entry's record.
        int[] minFrames = {2, 1, 3, 1, 1, 1, 3, 3, 3, 8, 1, 1, 3};
        for (int id = 17; id <= 29; id++) {
            int slot = (Integer) p.call("loadEntry", id);
            assertEquals("entry " + id, TSPR, entries[slot * 4]);
            assertTrue("entry " + id + " image", entryImages[slot] >= 0);
            assertTrue("entry " + id + " frames", entries[slot * 4 + 3] >= minFrames[id - 17]);
        }
        // piece kinds 1-5 are copies of entries 17, 18 and 29 with the palettes 37-41
        for (int kind = 0; kind < 6; kind++) {
            // Commands 0x500000|kind build kinds 0 to 5. The tables are read again so that the
            // checks see them as they stand after these commands.
            p.call("dispatchCommand", 0x500000 | kind);
        }
        entries = (int[]) p.get("entryInfo");
        entryImages = (int[]) p.get("entryImages");
        for (String table : new String[] {"cellX", "bestScores", "cellSize2"}) {
            for (int slot : (int[]) p.get(table)) {
                assertEquals(table, TSPR, entries[slot * 4]);
                assertTrue(table + " image", entryImages[slot] >= 0);
            }
        }
        int[] frames = (int[]) p.get("frameMetrics");
        for (int id = 30; id <= 33; id++) {
            // Only frame set 30 is loaded with false. frameMetrics from index 16 on holds one pose
            // count per set, and that count must be positive.
            p.call("loadFrame", id, id != 30);
            assertTrue("frame set " + id, frames[id - 30 + 16] > 0);
        }
        short[][] anims = (short[][]) p.get("animIndex");
        // Each row gives the animation id, its number of sequences and the frame set whose pose
        // count bounds every pose it uses. animIndex keeps two shorts per sequence.
        int[][] animShape = {{34, 16, 32}, {35, 4, 30}, {36, 8, 31}};
        for (int[] a : animShape) {
            int slot = (Integer) p.call("loadAnim", a[0]);
            assertEquals("anim " + a[0], a[1] * 2, anims[slot].length);
            for (int i = 0; i < a[1]; i++) {
                int length = (Integer) p.call("getAnimFrame", slot, i);
                assertTrue("anim " + a[0] + " length", length >= 1);
                for (int k = 0; k < length; k++) {
                    assertTrue("anim " + a[0] + " pose", (Integer) p.call("getAnimData", slot, i, k) < frames[a[2] - 30 + 16]);
                }
            }
        }
        byte[] sounds = (byte[]) p.get("soundTypes");
        for (int id = 47; id <= 50; id++) {
            // loadSound returns a slot, and the type stored there must be 1.
            assertEquals("sound " + id, 1, sounds[(Integer) p.call("loadSound", id)]);
        }
        // A stage listed in both key maps is checked only once.
        Set<Integer> stages = new HashSet<>();
        for (int s : (int[]) p.get("keyMapA")) {
            stages.add(s);
        }
        for (int s : (int[]) p.get("keyMapB")) {
            stages.add(s);
        }
        for (int s : stages) {
            checkStage(p, s);
        }
    }

    private static void checkStage(Phone p, int stage) throws Exception {
        String name = "stage " + stage;
        // Stage selection is followed by commands 0xE0000 with arguments 0 to 2, after which the
        // stage's tables are read.
        p.call("dispatchCommand", 0x100000 | stage);
        for (int arg = 0; arg <= 2; arg++) {
            p.call("dispatchCommand", 0xE0000 | arg);
        }
        int level = p.intValue("level");
        int grid = p.intValue("gridSize");
        assertTrue(name + " world", level >= 0 && level <= 2);
        assertTrue(name + " size", grid >= 3);
        byte[] map = (byte[]) p.get("dataA");
        assertEquals(name + " map", p.intValue("mapWidth2") * p.intValue("mapHeight2"), map.length);
        for (byte b : map) {
            assertTrue(name + " map byte", (b & 0xff) < p.intValue("dataCount"));
        }
        for (byte c : (byte[]) p.get("pathC")) {
            // Start fields must lie inside the one-field border. With grid 7, that is 1 to 5.
            assertTrue(name + " start", c >= 1 && c <= grid - 2);
        }
        for (String cells : new String[] {"bitsA", "bitsB"}) {
            for (byte c : (byte[]) p.get(cells)) {
                assertTrue(name + " " + cells, c >= 0 && c < grid);
            }
        }
        Set<Byte> kinds = new HashSet<>();
        for (byte k : (byte[]) p.get("bytesOut")) {
            kinds.add(k);
        }
        // Kind 5 is left out of the count, so three other kinds must occur.
        int plain = kinds.contains((byte) 5) ? kinds.size() - 1 : kinds.size();
        assertTrue(name + " needs three kinds", plain >= 3);
        byte[] goals = (byte[]) p.get("inventory");
        // inventory holds goals three bytes at a time. A goal's kind must occur on the stage and
        // be below 5, and its second byte must be at most 9.
        for (int i = 0; i < goals.length; i += 3) {
            assertTrue(name + " goal kind", kinds.contains(goals[i]) && goals[i] < 5 && goals[i + 1] <= 9);
        }
        for (byte v : (byte[]) p.get("bitsC")) {
            assertTrue(name + " bonus", v >= 0 && v <= 6);
        }
    }

    @Test
    public void imageRegionsDrawFlippedAndTurnedAsMidpDrawsThem() throws Exception {
        Phone p = Phone.start(null);
        // Every pixel gets its own opaque colour, so a pixel that lands in the wrong place changes
        // the comparison.
        int[] pixels = new int[4 * 6];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xff000000 | i * 0x0a0b0c;
        }
        Image image = Image.createRGBImage(pixels, 4, 6, false);
        ((Image[]) p.get("images"))[29] = image;
        for (int transform = 0; transform < 8; transform++) {
            Image drawn = Image.createImage(20, 20), expected = Image.createImage(20, 20);
            Graphics g = drawn.getGraphics();
            // Both images get the same translation, so the program's handling of a translated
            // Graphics is compared as well.
            g.translate(5, 6);
            // This draws a 2×3 region taken from (1,2) to (3,4). Anchor 20 is MIDP's TOP|LEFT.
            p.call("drawTransformed", 29, g, 1, 2, 2, 3, transform, 3, 4, 20);
            g = expected.getGraphics();
            g.translate(5, 6);
            g.drawRegion(image, 1, 2, 2, 3, transform, 3, 4, 20);
            int[] a = new int[400], b = new int[400];
            drawn.getRGB(a, 0, 20, 0, 0, 20, 20);
            expected.getRGB(b, 0, 20, 0, 0, 20, 20);
            assertArrayEquals("transform " + transform, b, a);
        }
    }
}
