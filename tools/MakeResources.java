/*
 * Makes the data files the program reads, in src/main/resources, under the names of the
 * program's name table: placeholder art (flat shapes), bitmap fonts drawn once from the DejaVu
 * fonts, the five string tables from tools/strings, frame sets, animation tables, palette
 * patches, stage files, maps and small MIDI tunes. Run from the project's root:
 *     java tools/MakeResources.java
 * It needs a JDK and the DejaVu fonts (Debian's fonts-dejavu-core).
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class MakeResources {
    static final Path OUT = Path.of("src/main/resources");
    static final String FONT_DIR = "/usr/share/fonts/truetype/dejavu/";

    /** The glyphs of fonts 42 and 43, in sheet order (12 x 9 cells); glyph 0 is the space. */
    static final String GLYPHS = " !\"%'()+,-./0123456789:;?ABCDEFGHIJKLMNOPQRSTUVWXYZ"
            + "abcdefghijklmnopqrstuvwxyz\u00e0\u00e2\u00e4\u00e7\u00e9\u00e8\u00ea\u00eb\u00ee\u00ef"
            + "\u00f4\u00f6\u00f9\u00fb\u00fc\u00df\u00f1\u00e1\u00ed\u00f3\u00fa\u00ec\u00f2"
            + "\u00c4\u00d6\u00dc\u00c9\u00d1\u00c7\u00a1\u00bf";
    /** Characters without a glyph of their own drawn with another one, e.g. an accented capital. */
    static final String FOLD_FROM = "\u00c0\u00c1\u00c2\u00c8\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d2\u00d3\u00d4\u00d9\u00da\u00db\u00ff";
    static final String FOLD_TO = "AAAEEEIIIIOOOUUUy";

    /** Main, dark and light colour of each piece kind; kind 5 is the wildcard. */
    static final int[][] KINDS = {
        {0xdc2828, 0x8c1414, 0xff8c8c}, {0x28b43c, 0x146e1e, 0x96f096}, {0x325ae6, 0x192d8c, 0x96b4ff},
        {0xebc81e, 0x96780a, 0xfff096}, {0xaa3cc8, 0x641e78, 0xdca0f0}, {0xebebeb, 0x969696, 0xffffff},
    };
    /** Floor, wall and ground colour of each world. */
    static final int[][] WORLDS = {{0x7cc46a, 0x3f7a36, 0x2a4a26}, {0xe6cf8c, 0xa88a4a, 0x6a5430}, {0xc8e6f5, 0x7aa6c8, 0x3c5a78}};

    public static void main(String[] args) throws Exception {
        Files.createDirectories(OUT);
        images();
        fonts();
        entries();
        frameSets();
        anims();
        for (int k = 1; k <= 5; k++) {
            write(new String[] {"/_", "/$", "/@", "/ab", "/bb"}[k - 1], palettePatch(k));
        }
        sounds();
        stages();
        strings();
    }

    // ---------------------------------------------------------------- images 0-16

    static void images() throws IOException {
        BufferedImage splash = image(128, 64);
        Graphics2D g = splash.createGraphics();
        fill(g, 0x1e2850, 0, 0, 128, 64);
        for (int k = 0; k < 3; k++) {
            cube(g, 24 + k * 40, 20, k);
        }
        write("/a", png(splash));
        BufferedImage logo = image(128, 48);
        g = logo.createGraphics();
        for (int k = 0; k < 5; k++) {
            cube(g, 8 + k * 24, 10 + (k % 2) * 6, k);
        }
        write("/b", png(logo));
        BufferedImage back = image(176, 208);
        g = back.createGraphics();
        fill(g, 0x141e3c, 0, 0, 176, 208);
        fill(g, 0x1e2a50, 0, 120, 176, 88);
        write("/c", png(back));
        write("/d", png(icon(0xffffff, 'J')));
        write("/e", png(icon(0xffa028, 'M')));
        for (int w = 0; w < 3; w++) {
            write("/" + (char) ('f' + w), png(tiles(w, w == 1 ? 3 : 4, w == 1 ? 6 : 5)));
        }
        // soft-key icons: 0 OK, 1 back, 2 select, 3 cancel, 4 change, 5 leave
        BufferedImage keys = image(96, 16);
        g = keys.createGraphics();
        g.setStroke(new BasicStroke(2));
        color(g, 0x40e040);
        g.drawPolyline(new int[] {3, 7, 13}, new int[] {8, 12, 3}, 3);
        color(g, 0xffa040);
        g.drawPolyline(new int[] {16 + 9, 16 + 4, 16 + 9}, new int[] {3, 8, 13}, 3);
        g.drawLine(16 + 4, 8, 16 + 13, 8);
        color(g, 0x60a0ff);
        g.fillOval(32 + 4, 4, 8, 8);
        color(g, 0xff4040);
        g.drawLine(48 + 4, 4, 48 + 12, 12);
        g.drawLine(48 + 12, 4, 48 + 4, 12);
        color(g, 0xffe040);
        g.drawArc(64 + 3, 3, 10, 10, 30, 280);
        g.fillPolygon(new int[] {64 + 11, 64 + 15, 64 + 15}, new int[] {5, 1, 7}, 3);
        color(g, 0xff8080);
        g.drawRect(80 + 4, 2, 8, 12);
        g.fillOval(80 + 9, 8, 2, 2);
        write("/n", png(keys));
        BufferedImage arrows = image(16, 8);
        g = arrows.createGraphics();
        color(g, 0xffffff);
        g.fillPolygon(new int[] {6, 1, 6}, new int[] {0, 4, 8}, 3);
        g.fillPolygon(new int[] {9, 14, 9}, new int[] {0, 4, 8}, 3);
        write("/o", png(arrows));
        BufferedImage dice = image(80, 16);
        g = dice.createGraphics();
        for (int k = 0; k < 5; k++) {
            color(g, KINDS[k][1]);
            g.fillRect(k * 16 + 1, 1, 14, 14);
            color(g, KINDS[k][0]);
            g.fillRect(k * 16 + 2, 2, 12, 12);
        }
        write("/p", png(dice));
        BufferedImage signs = image(32, 16);
        g = signs.createGraphics();
        g.setStroke(new BasicStroke(3));
        color(g, 0x40e040);
        g.drawPolyline(new int[] {2, 6, 14}, new int[] {8, 13, 2}, 3);
        color(g, 0xff4040);
        g.drawLine(16 + 3, 3, 16 + 13, 13);
        g.drawLine(16 + 13, 3, 16 + 3, 13);
        write("/q", png(signs));
    }

    static BufferedImage icon(int rgb, char letter) {
        BufferedImage img = image(16, 16);
        Graphics2D g = img.createGraphics();
        color(g, rgb);
        g.fillOval(1, 1, 14, 14);
        color(g, 0x000000);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 11));
        g.drawString(String.valueOf(letter), 4, 12);
        return img;
    }

    /** A tile sheet of 32x16 diamonds: cell 0 floor, cell 1 wall, cell 2 ground. */
    static BufferedImage tiles(int world, int cols, int rows) {
        BufferedImage img = image(cols * 32, rows * 16);
        Graphics2D g = img.createGraphics();
        for (int c = 0; c < 3; c++) {
            int x = (c % cols) * 32;
            int y = (c / cols) * 16;
            color(g, WORLDS[world][c]);
            g.fillPolygon(new int[] {x + 16, x + 32, x + 16, x}, new int[] {y, y + 8, y + 16, y + 8}, 4);
            color(g, darker(WORLDS[world][c]));
            g.drawPolygon(new int[] {x + 16, x + 31, x + 16, x}, new int[] {y, y + 8, y + 15, y + 8}, 4);
        }
        return img;
    }

    /** A small three-coloured cube for the splash and logo, top vertex at (x, y). */
    static void cube(Graphics2D g, int x, int y, int kind) {
        color(g, KINDS[kind][0]);
        g.fillPolygon(new int[] {x, x + 12, x, x - 12}, new int[] {y, y + 6, y + 12, y + 6}, 4);
        color(g, KINDS[(kind + 1) % 5][1]);
        g.fillPolygon(new int[] {x - 12, x, x, x - 12}, new int[] {y + 6, y + 12, y + 26, y + 20}, 4);
        color(g, KINDS[(kind + 2) % 5][1]);
        g.fillPolygon(new int[] {x, x + 12, x + 12, x}, new int[] {y + 12, y + 6, y + 20, y + 26}, 4);
    }

    // ---------------------------------------------------------------- fonts 42-46

    static void fonts() throws Exception {
        Font bold = Font.createFont(Font.TRUETYPE_FONT, new File(FONT_DIR + "DejaVuSansCondensed-Bold.ttf"));
        Font plain = Font.createFont(Font.TRUETYPE_FONT, new File(FONT_DIR + "DejaVuSansCondensed.ttf"));
        byte[] widths = new byte[GLYPHS.length()];
        write("/i", png(glyphSheet(bold.deriveFont(11f), GLYPHS, 12, 9, 9, 13, 0xffffff, widths)));
        write("/j", png(glyphSheet(plain.deriveFont(11f), GLYPHS, 12, 9, 9, 13, 0xffe68c, new byte[GLYPHS.length()])));
        // one width table serves both fonts; the bold glyphs are the wider ones
        write("/_b", widths);
        byte[] map = new byte[224];
        for (int c = 32; c < 256; c++) {
            int fold = FOLD_FROM.indexOf((char) c);
            int glyph = GLYPHS.indexOf(fold >= 0 ? FOLD_TO.charAt(fold) : (char) c);
            map[c - 32] = (byte) Math.max(glyph, 0);
        }
        write("/!b", map);
        String digits = "0123456789:";
        byte[] digitWidths = new byte[11];
        int[] colours = {0xffffff, 0xffdc3c, 0x50dcff};
        for (int f = 0; f < 3; f++) {
            write("/" + (char) ('k' + f), png(glyphSheet(bold.deriveFont(11f), digits, 11, 1, 8, 12, colours[f], digitWidths)));
        }
        write("/@b", digitWidths);
        byte[] digitMap = new byte[27];
        for (int i = 0; i < 11; i++) {
            digitMap['0' - 32 + i] = (byte) i;
        }
        write("/$b", digitMap);
    }

    /** Glyphs drawn without smoothing at the top-left of their cells, with a dark shadow. */
    static BufferedImage glyphSheet(Font font, String chars, int cols, int rows, int cw, int ch, int rgb, byte[] widths) {
        BufferedImage img = image(cols * cw, rows * ch);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(font);
        FontMetrics fm = g.getFontMetrics();
        for (int i = 0; i < chars.length(); i++) {
            int x = (i % cols) * cw;
            int y = (i / cols) * ch;
            String s = chars.substring(i, i + 1);
            g.setClip(x, y, cw, ch);
            color(g, 0x101010);
            g.drawString(s, x + 1, y + fm.getAscent() - 1);
            color(g, rgb);
            g.drawString(s, x, y + fm.getAscent() - 2);
            // the program advances by width - 1, so a glyph's width includes one pixel of gap
            widths[i] = (byte) Math.max(widths[i], Math.min(fm.stringWidth(s) + 2, cw));
        }
        return img;
    }

    // ---------------------------------------------------------------- sprite entries 17-29

    static void entries() throws IOException {
        // 17: the side halves of a block, frame 0 left, frame 1 right, in the palette of kind 0
        BufferedImage halves = image(32, 28);
        Graphics2D g = halves.createGraphics();
        poly(g, 0x010101, new int[] {0, 16, 16, 0}, new int[] {0, 8, 27, 19});
        poly(g, 0x020202, new int[] {16 + 0, 16 + 16, 16 + 16, 16 + 0}, new int[] {8, 0, 19, 27});
        write("/r", tspr(2, 16, 28, kindPng(halves)));
        // 18: the top face
        BufferedImage top = image(32, 17);
        poly(top.createGraphics(), 0x030303, new int[] {16, 32, 16, 0}, new int[] {0, 8, 16, 8});
        write("/s", tspr(1, 32, 17, kindPng(top)));
        // 29: the parts of a rolling block: top face, left side, right side, each in a 32x36 frame
        BufferedImage parts = image(96, 36);
        g = parts.createGraphics();
        poly(g, 0x030303, new int[] {16, 32, 16, 0}, new int[] {0, 8, 16, 8});
        poly(g, 0x010101, new int[] {32, 48, 48, 32}, new int[] {8, 16, 35, 27});
        poly(g, 0x020202, new int[] {80, 96, 96, 80}, new int[] {16, 8, 27, 35});
        write("/3", tspr(3, 32, 36, kindPng(parts)));
        // 19: the stone block, one frame per world
        BufferedImage stones = image(96, 28);
        g = stones.createGraphics();
        for (int w = 0; w < 3; w++) {
            int x = w * 32;
            poly(g, 0x9a9a9a - w * 0x101010, new int[] {x + 16, x + 32, x + 16, x}, new int[] {0, 8, 16, 8});
            poly(g, 0x6a6a6a - w * 0x101010, new int[] {x, x + 16, x + 16, x}, new int[] {8, 16, 27, 19});
            poly(g, 0x505050 - w * 0x101010, new int[] {x + 16, x + 32, x + 32, x + 16}, new int[] {16, 8, 19, 27});
        }
        write("/t", tspr(3, 32, 28, png(stones)));
        // 20-22: a decoration per world (a bush, a cactus, a snowman)
        for (int w = 0; w < 3; w++) {
            BufferedImage deco = image(12, 16);
            g = deco.createGraphics();
            color(g, w == 2 ? 0xffffff : WORLDS[w][1]);
            g.fillOval(1, 2, 10, 13);
            write("/" + (char) ('u' + w), tspr(1, 12, 16, png(deco)));
        }
        // 23-25: the rune marks, frames 0-2 for the top, left and right face
        for (int r = 0; r < 3; r++) {
            BufferedImage rune = image(42, 10);
            g = rune.createGraphics();
            for (int f = 0; f < 3; f++) {
                color(g, 0x000000);
                g.fillOval(f * 14 + 1, 1, 12, 8);
                color(g, 0xffffff);
                if (r == 0) {
                    g.drawLine(f * 14 + 4, 5, f * 14 + 10, 5);
                } else if (r == 1) {
                    g.drawOval(f * 14 + 5, 3, 4, 4);
                } else {
                    g.drawLine(f * 14 + 7, 2, f * 14 + 7, 8);
                }
            }
            write("/" + (char) ('x' + r), tspr(3, 14, 10, png(rune)));
        }
        // 26: the bonus icons, one per bonus (0-6) and the coin (7); the HUD shows 1-5
        int[] bonusColours = {0xffd700, 0x60d0ff, 0x40e040, 0xff6040, 0x303030, 0xff80ff, 0xa06030, 0xffc800};
        BufferedImage bonus = image(128, 16);
        g = bonus.createGraphics();
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 10));
        String[] marks = {"$", "II", "x2", "x3", "*", ">", "~", "15"};
        for (int v = 0; v < 8; v++) {
            color(g, bonusColours[v]);
            g.fillOval(v * 16 + 1, 1, 14, 14);
            color(g, v == 4 ? 0xffffff : 0x000000);
            g.drawString(marks[v], v * 16 + 8 - g.getFontMetrics().stringWidth(marks[v]) / 2, 12);
        }
        write("/0", tspr(8, 16, 16, png(bonus)));
        // 27, 28: the two players
        write("/1", tspr(1, 16, 24, png(figure(0xff8c28))));
        write("/2", tspr(1, 16, 24, png(figure(0x28c8ff))));
    }

    static BufferedImage figure(int rgb) {
        BufferedImage img = image(16, 24);
        Graphics2D g = img.createGraphics();
        color(g, rgb);
        g.fillOval(4, 0, 8, 8);
        g.fillRect(3, 8, 10, 9);
        g.fillRect(3, 17, 4, 7);
        g.fillRect(9, 17, 4, 7);
        color(g, 0x000000);
        g.fillRect(9, 3, 2, 2);
        return img;
    }

    /** The block images use palette 0 transparent, 1 dark, 2 main, 3 light; patches recolour it. */
    static byte[] kindPng(BufferedImage marks) throws IOException {
        int w = marks.getWidth(), h = marks.getHeight();
        byte[] pixels = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int argb = marks.getRGB(x, y);
                pixels[y * w + x] = (byte) ((argb >>> 24) == 0 ? 0 : argb & 3);
            }
        }
        return png(w, h, kindPalette(0), pixels);
    }

    static int[] kindPalette(int kind) {
        return new int[] {0x000000, KINDS[kind][1], darker(KINDS[kind][0]), KINDS[kind][0]};
    }

    /** For kind k: the palette that replaces the PLTE data at byte 41, then its CRC. */
    static byte[] palettePatch(int kind) {
        int[] pal = kindPalette(kind);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(pal.length - 1);
        byte[] plte = paletteBytes(pal);
        out.writeBytes(plte);
        CRC32 crc = new CRC32();
        crc.update("PLTE".getBytes(StandardCharsets.US_ASCII));
        crc.update(plte);
        int c = (int) crc.getValue();
        out.writeBytes(new byte[] {(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
        return out.toByteArray();
    }

    static byte[] tspr(int frames, int fw, int fh, byte[] png) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0x54535052);
        out.writeShort(frames);
        out.writeInt(0);
        out.writeShort(1);
        out.writeInt(0);
        out.writeInt(0);
        out.writeShort(fw);
        out.writeShort(fh);
        out.writeInt(png.length);
        out.write(png);
        return bytes.toByteArray();
    }

    // ---------------------------------------------------------------- frame sets 30-33, anims 34-36

    static void frameSets() throws IOException {
        // 30: a rolling block, drawn from the parts in entry 29 with colour slots kind, altA, altB;
        // its height is 9 less than the parts so that it stands where a resting block stands
        write("/4", frameSet(32, 27, new int[0], new int[][][] {{{0, 0, 0, 0}, {0, 0, 1, 1}, {0, 0, 2, 2}}}));
        int[][][] ghosts = new int[8][][];
        for (int v = 0; v < 8; v++) {
            ghosts[v] = new int[][] {{0, 0, v, 0}};
        }
        write("/5", frameSet(16, 16, new int[] {0}, ghosts));
        write("/6", frameSet(16, 24, new int[] {1}, new int[][][] {{{0, 0, 0, 0}}}));
        write("/7", frameSet(16, 24, new int[] {2}, new int[][][] {{{0, 0, 0, 0}}}));
    }

    /** poses: for each pose its parts as {dy, dx, entry frame, colour slot}. */
    static byte[] frameSet(int w, int h, int[] colours, int[][][] poses) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(w);
        out.write(h);
        out.write(colours.length);
        out.write(poses.length);
        for (int c : colours) {
            out.write(c);
        }
        for (int[][] pose : poses) {
            out.write(pose.length);
            for (int[] part : pose) {
                for (int b : part) {
                    out.write(b);
                }
            }
        }
        out.write(0);
        out.write(0);
        out.writeBytes(new byte[poses.length * 8]);
        return out.toByteArray();
    }

    static void anims() throws IOException {
        int[][] player = new int[16][];
        for (int i = 0; i < 16; i++) {
            player[i] = new int[] {0};
        }
        write("/8", anim(player));
        int[][] roll = new int[4][];
        for (int d = 0; d < 4; d++) {
            roll[d] = new int[] {0, 0, 0, 0};
        }
        write("/9", anim(roll));
        int[][] bonus = new int[8][];
        for (int v = 0; v < 8; v++) {
            bonus[v] = new int[] {v};
        }
        write("/!", anim(bonus));
    }

    static byte[] anim(int[][] seqs) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int length = 0;
        for (int[] s : seqs) {
            length += s.length;
        }
        out.writeShort(seqs.length);
        out.writeShort(length);
        int offset = 0;
        for (int[] s : seqs) {
            out.writeShort(s.length);
            out.writeShort(offset);
            offset += s.length;
        }
        for (int[] s : seqs) {
            for (int b : s) {
                out.write(b);
            }
        }
        return bytes.toByteArray();
    }

    // ---------------------------------------------------------------- sounds 47-50

    static void sounds() throws IOException {
        int[][] tunes = {
            {60, 64, 67, 72, 67, 64, 60, 55}, {62, 65, 69, 65, 62, 57, 62, 69},
            {64, 67, 71, 76, 71, 67, 64, 59}, {72, 71, 69, 67, 65, 64, 62, 60},
        };
        List<byte[]> entries = new ArrayList<>();
        for (int[] tune : tunes) {
            entries.add(midi(tune));
        }
        write("/cb", pack(entries));
    }

    /** A one-track MIDI file playing the notes as quarter notes. */
    static byte[] midi(int[] notes) throws IOException {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        track.writeBytes(new byte[] {0, (byte) 0xff, 0x51, 3, 0x07, (byte) 0xa1, 0x20}); // 120 bpm
        for (int n : notes) {
            track.writeBytes(new byte[] {0, (byte) 0x90, (byte) n, 80, (byte) 0x83, 0x60, (byte) 0x80, (byte) n, 0});
        }
        track.writeBytes(new byte[] {0, (byte) 0xff, 0x2f, 0});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("MThd");
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(480);
        out.writeBytes("MTrk");
        out.writeInt(track.size());
        out.write(track.toByteArray());
        return bytes.toByteArray();
    }

    /** A pack: a table of (u16 start, u16 size) pairs, then the entries. */
    static byte[] pack(List<byte[]> entries) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int start = entries.size() * 4;
        for (byte[] e : entries) {
            out.writeBytes(new byte[] {(byte) (start >> 8), (byte) start, (byte) (e.length >> 8), (byte) e.length});
            start += e.length;
        }
        for (byte[] e : entries) {
            out.writeBytes(e);
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- stages, maps, headers

    static final int GRID = 8, ORIGIN_X = 5, ORIGIN_Y = 2, MAP_W = 10, MAP_H = 19;

    static void stages() throws IOException {
        List<byte[]> db = new ArrayList<>();
        for (int w = 0; w < 3; w++) {
            db.add(map());
            db.add(new byte[] {(byte) w, ORIGIN_X, ORIGIN_Y, GRID, 0});
        }
        write("/db", pack(db));
        for (int w = 0; w < 3; w++) {
            write("/" + (char) ('2' + w) + "b", new byte[] {4, 0, 1, 2, 3});
        }
        // Each stage: world, rune flag, goals {kind, min run, count}, spawn kinds, bonus kinds,
        // bonus fields, stones. Campaign levels 1-15 are stages 0-4, 8-12 and 16-20; the quick
        // and two-player games play stages 5-7, 13-15 and 21-23.
        Map<Integer, Object[]> s = new LinkedHashMap<>();
        s.put(0, stage(0, 0, new int[][] {{0, 3, 2}}, k(0, 1, 2), k(), k(), k()));
        s.put(1, stage(0, 1, new int[][] {{1, 3, 2}, {2, 3, 1}}, k(0, 1, 2), k(), k(), k()));
        s.put(2, stage(0, 0, new int[][] {{0, 3, 2}, {1, 3, 2}}, k(0, 1, 2), k(0), k(), k()));
        s.put(3, stage(1, 1, new int[][] {{2, 3, 3}}, k(0, 1, 2, 3), k(0), k(), k()));
        s.put(4, stage(1, 0, new int[][] {{3, 3, 2}, {0, 4, 1}}, k(0, 1, 2, 3), k(0), k(2, 5, 5, 2), k()));
        s.put(8, stage(1, 0, new int[][] {{1, 3, 3}, {3, 3, 2}}, k(0, 1, 2, 3), k(0, 1), k(2, 5, 5, 2), k()));
        s.put(9, stage(1, 1, new int[][] {{0, 4, 2}, {2, 3, 2}}, k(0, 1, 2, 3), k(1, 2), k(3, 3), k()));
        s.put(10, stage(2, 1, new int[][] {{3, 3, 3}, {1, 4, 1}}, k(0, 1, 2, 3), k(2), k(), k()));
        s.put(11, stage(2, 0, new int[][] {{0, 3, 3}, {2, 4, 1}}, k(0, 1, 2, 3), k(0, 2), k(), k(2, 5, 5, 2)));
        s.put(12, stage(2, 1, new int[][] {{4, 3, 2}, {1, 3, 3}}, k(0, 1, 2, 3, 4), k(2, 3), k(4, 4), k(2, 2)));
        s.put(16, stage(0, 1, new int[][] {{2, 4, 2}, {4, 3, 2}}, k(0, 1, 2, 3, 4), k(3, 4), k(2, 5), k(5, 5)));
        s.put(17, stage(0, 0, new int[][] {{0, 4, 2}, {3, 4, 2}}, k(0, 1, 2, 3, 4), k(4, 5), k(5, 2), k(2, 2, 5, 5)));
        s.put(18, stage(1, 1, new int[][] {{1, 4, 2}, {3, 4, 2}}, k(0, 1, 2, 3, 5), k(2, 5), k(2, 2), k(4, 5)));
        s.put(19, stage(1, 0, new int[][] {{2, 4, 3}, {0, 5, 1}}, k(0, 1, 2, 3, 4, 5), k(5, 6), k(5, 5), k(2, 4)));
        s.put(20, stage(2, 1, new int[][] {{0, 5, 1}, {1, 4, 2}, {3, 4, 2}}, k(0, 1, 2, 3, 4, 5), k(0, 1, 2, 3, 4, 5, 6), k(2, 5, 5, 2), k(4, 4)));
        for (int w = 0; w < 3; w++) {
            int base = 5 + w * 8;
            s.put(base + 2, stage(w, 0, new int[0][], k(0, 1, 2), k(0, 2), k(), k()));
            s.put(base + 1, stage(w, 0, new int[0][], k(0, 1, 2, 3), k(0, 1, 2, 3), k(2, 5, 5, 2), k()));
            s.put(base, stage(w, 0, new int[0][], k(0, 1, 2, 3, 4, 5), k(0, 1, 2, 3, 4, 5, 6), k(3, 3), k(2, 2, 5, 5)));
        }
        for (Map.Entry<Integer, Object[]> e : s.entrySet()) {
            write(stageName(e.getKey()), stageFile(e.getValue()));
        }
    }

    static String stageName(int stage) {
        String names = "efghijklmnopqrstuvwxyz01";
        return "/" + names.charAt(stage) + "b";
    }

    static int[] k(int... values) {
        return values;
    }

    static Object[] stage(int world, int runes, int[][] goals, int[] kinds, int[] bonus, int[] fields, int[] stones) {
        return new Object[] {world, runes, goals, kinds, bonus, fields, stones};
    }

    static byte[] stageFile(Object[] s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write((Integer) s[0]);
        // the single player starts at (3,3); in two-board games the players start at (3,4) and (4,3)
        out.writeBytes(new byte[] {3, 3, 3, 4, 4, 3});
        out.write((Integer) s[1]);
        int[][] goals = (int[][]) s[2];
        out.write(goals.length);
        for (int[] goal : goals) {
            for (int b : goal) {
                out.write(b);
            }
        }
        for (int i = 3; i < 7; i++) {
            int[] list = (int[]) s[i];
            out.write(i < 5 ? list.length : list.length / 2);
            for (int b : list) {
                out.write(b);
            }
        }
        return out.toByteArray();
    }

    /** The map: board fields on floor tiles, the board's ring on wall tiles, ground around. */
    static byte[] map() {
        byte[] m = new byte[2 + MAP_W * MAP_H];
        m[0] = MAP_W;
        m[1] = MAP_H;
        java.util.Arrays.fill(m, 2, m.length, (byte) 3);
        for (int y = 0; y < GRID; y++) {
            for (int x = 0; x < GRID; x++) {
                // board field (x, y) is centred on map tile (row, col)
                int row = ORIGIN_Y + x + y;
                int col = (32 * ORIGIN_X - (ORIGIN_Y % 2 == 0 ? 16 : 0) + 16 * (x - y) + (row % 2 == 0 ? 16 : 0)) / 32;
                boolean inside = x > 0 && y > 0 && x < GRID - 1 && y < GRID - 1;
                m[2 + row * MAP_W + col] = (byte) (inside ? 1 : 2);
            }
        }
        return m;
    }

    // ---------------------------------------------------------------- strings 126-130

    static void strings() throws IOException {
        String[] langs = {"en", "de", "fr", "it", "es"};
        for (int l = 0; l < 5; l++) {
            List<String> lines = Files.readAllLines(Path.of("tools/strings/" + langs[l] + ".txt"), StandardCharsets.UTF_8);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.write(lines.size());
            for (int i = 0; i < lines.size(); i++) {
                String[] f = lines.get(i).split("\t", 2);
                if (Integer.parseInt(f[0]) != i) {
                    throw new IllegalStateException(langs[l] + ": line " + (i + 1) + " is not label " + i);
                }
                out.writeUTF(f[1].replace("\\n", "\n"));
            }
            write("/" + (char) ('5' + l) + "b", bytes.toByteArray());
        }
    }

    // ---------------------------------------------------------------- PNG and helpers

    static BufferedImage image(int w, int h) {
        return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    }

    static void color(Graphics2D g, int rgb) {
        g.setColor(new Color(rgb));
    }

    static void fill(Graphics2D g, int rgb, int x, int y, int w, int h) {
        color(g, rgb);
        g.fillRect(x, y, w, h);
    }

    static void poly(Graphics2D g, int rgb, int[] xs, int[] ys) {
        color(g, rgb);
        g.fillPolygon(new Polygon(xs, ys, xs.length));
    }

    static int darker(int rgb) {
        return ((rgb >> 16 & 0xff) * 3 / 4) << 16 | ((rgb >> 8 & 0xff) * 3 / 4) << 8 | (rgb & 0xff) * 3 / 4;
    }

    /** An 8-bit indexed PNG of the image; index 0 is transparent. */
    static byte[] png(BufferedImage img) throws IOException {
        int w = img.getWidth(), h = img.getHeight();
        List<Integer> palette = new ArrayList<>();
        palette.add(0);
        byte[] pixels = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int argb = img.getRGB(x, y);
                if ((argb >>> 24) < 128) {
                    continue;
                }
                int rgb = argb & 0xffffff;
                int index = palette.subList(1, palette.size()).indexOf(rgb) + 1;
                if (index == 0) {
                    palette.add(rgb);
                    index = palette.size() - 1;
                }
                pixels[y * w + x] = (byte) index;
            }
        }
        return png(w, h, palette.stream().mapToInt(Integer::intValue).toArray(), pixels);
    }

    /** IHDR, then PLTE (so that its data starts at byte 41), tRNS making index 0 clear, IDAT. */
    static byte[] png(int w, int h, int[] palette, byte[] pixels) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(ihdr);
        d.writeInt(w);
        d.writeInt(h);
        d.writeBytes("\u0008\u0003\u0000\u0000\u0000");
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "PLTE", paletteBytes(palette));
        chunk(out, "tRNS", new byte[] {0});
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            for (int y = 0; y < h; y++) {
                z.write(0);
                z.write(pixels, y * w, w);
            }
        }
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    static byte[] paletteBytes(int[] palette) {
        byte[] b = new byte[palette.length * 3];
        for (int i = 0; i < palette.length; i++) {
            b[i * 3] = (byte) (palette[i] >> 16);
            b[i * 3 + 1] = (byte) (palette[i] >> 8);
            b[i * 3 + 2] = (byte) palette[i];
        }
        return b;
    }

    static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }

    static void write(String name, byte[] data) throws IOException {
        Files.write(OUT.resolve(name.substring(1)), data);
    }
}
