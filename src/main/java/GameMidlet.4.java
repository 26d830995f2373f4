/*
 * Loads game data from jar resources and draws it. Resources are found by number through
 * resourceNames, either as plain files or as "pack:index" entries inside packed files. From them
 * it reads the string table, frame definitions and settings records, and it lays out and draws
 * text with inline images, frame sprites and numbered cells. Frames are read lazily by loadFrame
 * into static tables indexed by the slot it returns, and drawSegments draws them by placing each
 * part through drawTile. Text drawing is two-phase: layoutText fills textLines, lineOffsets,
 * textHeight and textViewHeight, which drawText and getLineScroll then read. So layoutText must
 * run first, and scrollPos holds a 16.16 fixed-point pixel offset.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Holds all of its state in static fields, so every method works on one shared set of tables for
 * the whole application.
 */
public final class GameMidlet extends MIDlet {

   private static GameMidlet instance;
   static GameView canvas;

   private static int currentScreen;
   /**
    * Per-font settings indexed as font + offset: + 0 equal to -2 marks a bitmap font, + 5 is the
    * extra spacing between letters, and + 15 is the cell image whose cells are the glyphs.
    */
   private static int[] fontData = new int[20];
   /**
    * Per-font advance widths indexed by glyph index; a null entry makes drawText advance every
    * glyph by getLineHeight(font) instead.
    */
   private static final byte[][] charDataTable = new byte[5][];
   private static final byte[][] fontGlyphData = new byte[5][];
   private static String[] texts = null;
   private static byte[][] byteBlocks;
   private static short[][] shortBlocks;
   private static int[][] intBlocks;
   private static int[] indexTable;
   private static int[] valueTable;
   public static int status;
   public static Object monitor;
   static BluetoothScanner bluetoothScanner;
   public static boolean paused;
   private static boolean appliedState;
   /**
    * Resource names indexed by resource number; a name containing ':' is read as "pack:index" by
    * loadBytes.
    */
   private static String[] resourceNames;
   private static int languageIndex;
   private static boolean optionEnabled;
   private static boolean toggledState;
   /**
    * Saved by saveSettings; getProgressPercent turns it into a percentage out of 4 steps.
    */
   private static int progressLevel;

   // Per-frame header values, stored at frameIndex + 0 (width), + 4 (height), + 8, + 12 and + 16 (part count)
   private static final int[] frameMetrics;
   /**
    * Per frame slot, the number of four-byte entries for each part, read by readFrame.
    */
   private static final byte[][] frameNumEntries;
   private static final byte[][][] frameTileData;
   private static final byte[][] frameRects;
   private static final byte[][] frameNumTiles;
   /**
    * Per frame slot, the sub-frame number for each colour byte, filled by loadFrame when it
    * resolves palettes; drawSegments maps a part's slot byte through it.
    */
   private static final int[][] palettes;

   private static int textFont;
   private static int textWidth;
   private static int textViewHeight;
   private static char[] textChars;
   /**
    * Top y of each laid-out line in pixels from the start of the text, so that drawText can find
    * the first visible line and getLineScroll can scroll to a line.
    */
   private static int[] lineOffsets;
   /**
    * Scroll offset in 16.16 fixed point; drawText uses scrollPos >> 16 as whole pixels.
    */
   private static int scrollPos;
   private static int textHeight;
   // Laid-out text: one int array per line, five ints per token (type, start, end, flags, id)
   private static int[][] textLines;

   public static int level;
   private static byte[] frameMaxColor;
   public static int[] primaryValues;
   public static int[] secondaryValues;
   public static int globalCounter;
   public static Random random;
   private static int cachedValue;

   /**
    * Copies the stream in 256-byte chunks and stops as soon as read returns 0 or -1. The caller
    * must close the stream.
    */
   private static byte[] readAll(InputStream inputStream) throws IOException {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      byte[] temp = new byte[256];
      int read;
      while ((read = inputStream.read(temp, 0, 256)) > 0) {
         bos.write(temp, 0, read);
      }
      return bos.toByteArray();
   }

   /**
    * A packed name is read whole through loadBytes and wrapped in memory, because a packed entry
    * is only a slice of a larger file; a plain name is streamed directly.
    */
   private static InputStream openResource(int n) {
      String filename;
      if ((filename = resourceNames[n]).indexOf(':') != -1) {
         return new ByteArrayInputStream(loadResourceBytes(n));
      }
      return resourceNames.getClass().getResourceAsStream(filename);
   }

   private static byte[] loadResourceBytes(int n) {
      return loadBytes(resourceNames[n]);
   }

   /**
    * Returns null if anything fails, such as a missing resource, a bad index or a short read, so
    * callers must expect null.
    */
   private static byte[] loadBytes(String filename) {
      try {
         // "pack:index" names an entry in a packed file that starts with a table of (start, size) pairs
         if (filename.indexOf(':') != -1) {
            String packName = filename.substring(0, filename.indexOf(':'));
            int offset = Integer.parseInt(filename.substring(filename.indexOf(':') + 1));
            DataInputStream dataInputStream;
            (dataInputStream = new DataInputStream(resourceNames.getClass().getResourceAsStream(packName))).skip(offset << 2);
            int start = dataInputStream.readUnsignedShort();
            int size = dataInputStream.readUnsignedShort();
            // The start is counted from the beginning of the pack, and the stream now sits at 4n +
            // 4. With index 3 and start 200, it skips 200 - 12 - 4 = 184 bytes to reach the data.
            dataInputStream.skip(start - (offset << 2) - 4);
            byte[] fileData = new byte[size];
            dataInputStream.readFully(fileData);
            dataInputStream.close();
            return fileData;
         }
         InputStream inputStream;

         if (filename.indexOf(':') != -1) {
            inputStream = new ByteArrayInputStream(loadBytes(filename));
         } else {
            inputStream = resourceNames.getClass().getResourceAsStream(filename);
         }

         byte[] fileData = readAll(inputStream);
         inputStream.close();
         return fileData;
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * toggledState must be copied into appliedState after stopAll and before processSelection, so
    * that processSelection sees the new value.
    */
   private static void togglePause() {
      toggledState = !toggledState;
      stopAll();
      appliedState = toggledState;
      processSelection();
   }

   /**
    * Integer arithmetic, for example 3 * 100 / 4 = 75; values above 4 give results above 100.
    */
   private static int getProgressPercent() {
      return progressLevel * 100 / 4;
   }

   /**
    * Reads resource number id + 126: a count byte, so at most 255 strings, followed by that many
    * UTF strings. languageIndex is set even if the load fails. Errors are swallowed, so a failed
    * open leaves the earlier texts in place, while a failure partway through leaves a new array
    * with trailing nulls.
    */
   private static void loadStrings(int id) {
      languageIndex = id;
      int fileOffset = id + 126;
      try {
         DataInputStream in;
         texts = new String[(in = new DataInputStream(openResource(fileOffset))).readUnsignedByte()];
         for (fileOffset = 0; fileOffset < texts.length; fileOffset++) {
            texts[fileOffset] = in.readUTF();
         }
         in.close();
         System.gc();
         return;
      } catch (Exception ignored) {
      }
   }

   /**
    * Writes a record of 9 bytes, made of an int languageIndex, a boolean optionEnabled and an int
    * progressLevel, and keeps it as record 1. Record 1 is overwritten once the store holds a
    * record; otherwise the record is added.
    */
   private static void saveSettings() {
      RecordStore recordStore = null;
      try {
         ByteArrayOutputStream bos = new ByteArrayOutputStream();
         DataOutputStream out;
         (out = new DataOutputStream(bos)).writeInt(languageIndex);
         out.writeBoolean(optionEnabled);
         out.writeInt(progressLevel);
         out.close();
         byte[] data = bos.toByteArray();
         if ((recordStore = RecordStore.openRecordStore("SettingsStore", true)).getNumRecords() >= 1) {
            recordStore.setRecord(1, data, 0, data.length);
         } else {
            recordStore.addRecord(data, 0, data.length);
         }
         recordStore.closeRecordStore();
         return;
      } catch (Exception ignored) {
         // Any failure ends here. The inner catch also absorbs the case where the store never
         // opened and recordStore is still null.
         try {
            recordStore.closeRecordStore();
         } catch (Exception ignored1) {
         }
      }
   }

   /**
    * Reads a frame in this order: two header bytes stored at + 0 and + 4, a colour count, a part
    * count, the colour bytes, then for each part a count byte followed by four bytes per entry.
    * After that come two more header bytes and 8 bytes per part.
    */
   private static final void readFrame(int frameIndex, DataInputStream in) throws IOException {
      frameMetrics[frameIndex + 0] = in.readUnsignedByte();
      frameMetrics[frameIndex + 4] = in.readUnsignedByte();

      int numColors = in.readUnsignedByte();

      int numTiles = in.readUnsignedByte();
      // A non-zero value here is what loadFrame takes as "already loaded".
      frameMetrics[frameIndex + 16] = numTiles;

      in.readFully(frameNumTiles[frameIndex] = new byte[numColors]);
      palettes[frameIndex] = new int[numColors];
      frameNumEntries[frameIndex] = new byte[numTiles];
      frameTileData[frameIndex] = new byte[numTiles][];
      for (int i = 0; i < numTiles; i++) {
         byte count = frameNumEntries[frameIndex][i] = in.readByte();
         in.readFully(frameTileData[frameIndex][i] = new byte[count << 2]);
      }

      frameMetrics[frameIndex + 8] = in.readUnsignedByte();
      frameMetrics[frameIndex + 12] = in.readUnsignedByte();
      in.readFully(frameRects[frameIndex] = new byte[numTiles << 3]);
   }

   public static final void drawFrameTopLeft(int frameIndex, Graphics graphics, int seekTile, int x, int y) {
      // Anchor 20 is Graphics.TOP | Graphics.LEFT, 16 + 4, and transform 0 draws the parts
      // unmirrored.
      drawSegments(frameIndex, graphics, seekTile, x, y, 20, 0, palettes[frameIndex]);
   }

   public static final void drawFrameAligned(int frameIndex, Graphics graphics, int seekTile, int x, int y, int alignment, int maskNo) {
      // Always anchors at 17, Graphics.TOP | Graphics.HCENTER, and passes maskNo through as the
      // transform number used by drawSegments.
      drawSegments(frameIndex, graphics, seekTile, x, y, 17, maskNo, palettes[frameIndex]);
   }

   /**
    * tileGridId selects one of 8 placements. Values 4 to 7 swap the frame's width and height and
    * exchange the x and y offsets, while 1, 3, 5 and 7 or 2, 3, 6 and 7 mirror a part's offset
    * against the frame's far edge on one axis. Each part is drawn through drawTile with the same
    * placement number.
    */
   public static final void drawSegments(int frameIndex, Graphics graphics, int seekTile, int x, int y, int alignment, int tileGridId, int[] palette) {

      int tileWidth;
      switch (tileGridId) {
         case 4:
         case 5:
         case 6:
         case 7:
            tileWidth = frameMetrics[frameIndex + 4];
            break;

         default:
            tileWidth = frameMetrics[frameIndex + 0];
            break;
      }

      int tileHeight;
      switch (tileGridId) {
         case 4:
         case 5:
         case 6:
         case 7:
            tileHeight = frameMetrics[frameIndex + 0];
            break;

         default:
            tileHeight = frameMetrics[frameIndex + 4];
            break;
      }

      x = alignX(x, tileWidth, alignment);
      y = alignY(y, tileHeight, alignment);

      int numTiles;
      // The parts are walked from the last to the first, so the first part in the data is drawn
      // last and ends up on top. i starts past the end of the part's bytes and steps back one byte
      // per read.
      int i = (numTiles = frameNumEntries[frameIndex][seekTile]) << 2;
      byte[] segmentData = frameTileData[frameIndex][seekTile];
      int remaining = numTiles;
      // Each part is four bytes: y offset, x offset, sub-frame, palette slot
      while (--remaining >= 0) {
         int subFrame = palette[segmentData[--i]];
         byte tile = segmentData[--i];
         byte tileX = segmentData[--i];
         byte tileY = segmentData[--i];

         int offsetX;
         switch (tileGridId) {
            case 2:
            case 3:
               // Mirrored x: in a frame 40 wide, a sub-frame 10 wide at offset 5 lands at 40 - 10
               // - 5 = 25.
               offsetX = frameMetrics[frameIndex + 0] - getFrameWidth(subFrame) - tileX;
               break;

            case 4:
            case 6:
               offsetX = tileY;
               break;

            case 5:
            case 7:
               offsetX = frameMetrics[frameIndex + 4] - getFrameHeight(subFrame) - tileY;
               break;

            default:
               offsetX = tileX;
               break;
         }

         int drawX = x + offsetX;

         int offsetY;
         switch (tileGridId) {
            case 1:
            case 3:
               // Mirrored y follows the same rule with the height at + 4; for example, height 30,
               // sub-frame height 8 and offset 2 give 20.
               offsetY = frameMetrics[frameIndex + 4] - getFrameHeight(subFrame) - tileY;
               break;

            case 4:
            case 5:
               offsetY = tileX;
               break;

            case 6:
            case 7:
               offsetY = frameMetrics[frameIndex + 0] - getFrameWidth(subFrame) - tileX;
               break;

            default:
               offsetY = tileY;
               break;
         }

         drawTile(subFrame, graphics, tile, drawX, y + offsetY, tileGridId);
      }

   }

   /**
    * Returns the first header byte, which drawSegments uses as the frame width.
    */
   public static final int getFrameX(int frameIndex) {
      return frameMetrics[frameIndex + 0];
   }

   /**
    * Returns the second header byte, which drawSegments uses as the frame height.
    */
   public static final int getFrameY(int frameIndex) {
      return frameMetrics[frameIndex + 4];
   }

   public static final int loadFrameWithPalette(int frameIndex) {
      return loadFrame(frameIndex, true);
   }

   /**
    * Resource number frameIndex is stored in slot frameIndex - 30, and that slot is what every
    * other frame method takes. A frame with zero parts keeps a zero at + 16 and is read again on
    * every call. Read errors are swallowed.
    */
   public static final int loadFrame(int frameIndex, boolean resolvePalette) {
      int tmpIndex = frameIndex - 30;
      if (frameMetrics[tmpIndex + 16] == 0) {
         try {
            DataInputStream in = new DataInputStream(openResource(frameIndex));
            readFrame(tmpIndex, in);
            in.close();
         } catch (Exception ignored) {
         }

         if (resolvePalette) {
            for (int i = frameNumTiles[tmpIndex].length - 1; i >= 0; i--) {
               // Each colour byte b becomes sub-frame loadEntry(26 + b), so palette slot values
               // are offsets from entry 26.
               palettes[tmpIndex][i] = loadEntry(26 + frameNumTiles[tmpIndex][i]);
            }
         }
      }

      return tmpIndex;
   }

   // Breaks the text into lines; tags: <a?> alignment, <c?> font, <i?NAME> image, <s?nNAME> sprite, <t?nnNAME> tile
   private static void layoutText(String text, int width, int maxHeight, int initialAlign) {
      textWidth = width;
      // textFont is used for line heights, tall-item placement and the number drawn over cells,
      // while font below is the running font, changed by <c?> tags.
      textFont = prepareSound(42);
      textChars = text.toCharArray();
      scrollPos = 0;

      try {
         int font = prepareSound(43);
         int align = initialAlign;
         int lineWidth = 0;
         int runStart = 0;
         int breakPos = 0;
         int pos = 0;
         int line = 0;
         int tokenCount = 0;
         char[] chars = textChars;
         (textLines = new int[1][])[0] = new int[0];

         for (; pos < textChars.length; pos++) {
            boolean whitespace;
            // The most recent whitespace is the preferred place to wrap.
            if (whitespace = " \t\n\r".indexOf(chars[pos]) != -1) {
               breakPos = pos;
            }

            if (chars[pos] == '<') {
               // Text before a tag is emitted as its own run so that the tag's effect starts
               // exactly at the tag.
               addTextRun(line, runStart, pos, align, font);
               tokenCount++;
               pos++;
               switch (chars[pos]) {
                  case 'a':
                     pos++;
                     // 'c' sets 1, centred, and 'l' sets 4; any other letter sets 8,
                     // right-aligned. drawText tests only bits 1 and 8, so 4 draws from the left
                     // edge.
                     switch (chars[pos]) {
                        case 'c':
                           align = 1;
                           break;
                        case 'l':
                           align = 4;
                           break;
                        default:
                           align = 8;
                           break;
                     }
                     pos++;
                     // Assumes exactly one character between the letter and '>'. For example, in
                     // "<ac>" pos ends on '>' and the run restarts after it.
                     breakPos = runStart = pos + 1;
                     break;
                  case 'c':
                     pos++;
                     // A digit selects prepareSound(42 + digit), so "<c1>" gives prepareSound(43),
                     // the same value the layout starts with.
                     font = prepareSound(42 + (chars[pos] - '0'));
                     pos++;
                     breakPos = runStart = pos + 1;
                     break;
                  case 'i': {
                     pos++;
                     int tokenAlign = align | alignFlag(chars[pos]);
                     pos++;
                     int nameStart = pos;
                     for (; chars[pos] != '>'; pos++) {
                     }

                     String name = String.valueOf(chars, nameStart, pos - nameStart);
                     int image;
                     if (name.equals("LOGO")) {
                        image = ensureImageLoaded(1);
                     } else if (name.equals("JOKER")) {
                        image = ensureImageLoaded(3);
                     } else if (name.equals("MULTI")) {
                        image = ensureImageLoaded(4);
                     } else {
                        image = -1;
                     }

                     int imageWidth = getImageWidth(image);
                     // Wraps before an item only if the line already holds something, so an item
                     // wider than the view still goes onto an empty line.
                     if (lineWidth + imageWidth > textWidth && lineWidth > 0) {
                        tokenCount = 0;
                        lineWidth = 0;
                        line++;
                        startNewLine();
                     }

                     lineWidth += imageWidth;
                     addTextToken(1, line, -1, -1, tokenAlign, image);
                     tokenCount++;
                     runStart = breakPos = pos + 1;
                     break;
                  }
                  case 's': {
                     pos++;
                     int tokenAlign = align | alignFlag(chars[pos]);
                     pos++;
                     // One digit is read for the tile. For example, "<sc2BONUS>" places tile 2 of
                     // entry 26, vertically centred.
                     int tileIndex = chars[pos] - '0';
                     pos++;
                     int nameStart = pos;
                     for (; chars[pos] != '>'; pos++) {
                     }

                     String name = String.valueOf(chars, nameStart, pos - nameStart);
                     int frame;
                     if (name.equals("BONUS")) {
                        frame = loadEntry(26);
                     } else if (name.equals("BLOCK")) {
                        frame = loadEntry(19);
                     } else if (name.equals("RUNE0")) {
                        frame = loadEntry(23);
                     } else if (name.equals("RUNE1")) {
                        frame = loadEntry(24);
                     } else if (name.equals("RUNE2")) {
                        frame = loadEntry(25);
                     } else {
                        frame = -1;
                     }

                     int frameWidth = getFrameWidth(frame);
                     if (lineWidth + frameWidth > textWidth && lineWidth > 0) {
                        tokenCount = 0;
                        lineWidth = 0;
                        line++;
                        startNewLine();
                     }

                     lineWidth += frameWidth;
                     addTextToken(2, line, tileIndex, -1, tokenAlign, frame);
                     tokenCount++;
                     runStart = breakPos = pos + 1;
                     break;
                  }
                  case 't': {
                     pos++;
                     int tokenAlign = align | alignFlag(chars[pos]);
                     pos++;
                     // "<tc35DICE>" places cell 3 of rect 15 and overlays the number 5; because
                     // drawText only draws numbers above 0, a digit of 0 shows no number.
                     int cellIndex = chars[pos] - '0';
                     pos++;
                     int number = chars[pos] - '0';
                     pos++;
                     int nameStart = pos;
                     for (; chars[pos] != '>'; pos++) {
                     }

                     String name = String.valueOf(chars, nameStart, pos - nameStart);
                     int rect;
                     if (name.equals("DICE")) {
                        rect = ensureRect(15);
                     } else if (name.equals("SIGN")) {
                        rect = ensureRect(16);
                     } else {
                        rect = -1;
                     }

                     int rectWidth = getRectWidth(rect);
                     if (lineWidth + rectWidth > textWidth && lineWidth > 0) {
                        tokenCount = 0;
                        lineWidth = 0;
                        line++;
                        startNewLine();
                     }

                     lineWidth += rectWidth;
                     addTextToken(3, line, cellIndex, number, tokenAlign, rect);
                     tokenCount++;
                     runStart = breakPos = pos + 1;
                     break;
                  }
                  default:
                     break;
               }
            } else {
               // Tabs, newlines and carriage returns add no width, spaces do, and letter spacing
               // is added for every character after the first of the current run.
               if (!whitespace || chars[pos] == ' ') {
                  lineWidth += charWidth(font, chars[pos]);
                  if (pos > runStart) {
                     lineWidth += fontData[font + 5];
                  }
               }

               if (lineWidth > textWidth || chars[pos] == '\n') {
                  // With no break point and nothing else on the line, as in a single long word,
                  // the run is cut at pos. The overflowing character starts the next line unless
                  // it is whitespace.
                  if (breakPos == runStart && tokenCount == 0) {
                     addTextRun(line, runStart, pos, align, font);
                     breakPos = runStart = whitespace ? pos + 1 : pos;
                  } else {
                     // Otherwise it breaks at the last whitespace. That whitespace is dropped and
                     // scanning resumes after it; when breakPos instead points just past a tag,
                     // scanning restarts at breakPos so those characters are measured again on the
                     // new line.
                     addTextRun(line, runStart, breakPos, align, font);
                     if (" \t\n\r".indexOf(chars[breakPos]) != -1) {
                        pos = breakPos;
                        breakPos = runStart = breakPos + 1;
                     } else {
                        pos = breakPos - 1;
                        runStart = breakPos;
                     }
                  }

                  tokenCount = 0;
                  lineWidth = 0;
                  line++;
                  startNewLine();
               }
            }
         }

         // Flushes whatever text remains after the last break or tag.
         addTextRun(line, runStart, pos, align, font);
      } catch (Exception e) {
         // Any exception, such as a tag cut off at the end of the text, leaves an empty layout
         // that drawText skips.
         textLines = new int[0][];
         textViewHeight = 0;
         return;
      }

      // Second pass: each line is the font ascent tall, plus the room its tallest items need above
      // and below the text. Bottom-aligned items only add room above, centred items split the
      // excess, and the rest add room below. For example, with ascent 10, a centred image of
      // height 20 adds 5 above and 5 below, making a 20-pixel line.
      int y = 0;
      lineOffsets = new int[textLines.length];

      for (int i = 0; i < textLines.length; i++) {
         lineOffsets[i] = y;
         int lineTop = y;
         int[] lineTokens = textLines[i];
         int ascent = getFontAscent(textFont);
         int above = 0;
         int below = 0;
         int index = lineTokens.length;

         while (true) {
            index -= 5;
            if (index < 0) {
               break;
            }

            int type = lineTokens[index];
            int flags = lineTokens[index + 3];
            int id = lineTokens[index + 4];
            if (type != 0) {
               int height;
               if (type == 1) {
                  height = getImageHeight(id);
               } else if (type == 3) {
                  height = getRectHeight(id);
               } else {
                  height = getFrameHeight(id);
               }

               if ((flags & 0x10) != 0) {
                  above = maxInt(above, height - ascent);
                  continue;
               }

               if ((flags & 2) != 0) {
                  int half = (height - ascent) / 2;
                  above = maxInt(above, half);
                  below = maxInt(below, height - ascent - half);
                  continue;
               }

               below = maxInt(below, height - ascent);
            }
         }

         y = lineTop + (ascent + above + below);
      }

      textHeight = y;
      // The visible height is the full text height, capped at maxHeight; getLineScroll relies on
      // the difference between the two.
      textViewHeight = minInt(maxHeight, y);
   }

   private static final void addTextRun(int line, int start, int end, int align, int font) {
      // Empty runs, such as two adjacent tags, produce no token.
      if (start != end) {
         addTextToken(0, line, start, end, align, font);
      }
   }

   /**
    * Every token takes five ints: mode, where 0 is text, 1 an image, 2 a frame and 3 a cell; two
    * values that are either a character range or a tile, cell or number; flags; and a font or
    * resource id. The line's array is replaced with one five longer for each token.
    */
   private static final void addTextToken(int mode, int line, int start, int end, int align, int font) {
      int e = textLines[line].length;
      textLines[line] = resizeIntArray(textLines[line], textLines[line].length + 5);
      textLines[line][e++] = mode;
      textLines[line][e++] = start;
      textLines[line][e++] = end;
      textLines[line][e++] = align;
      textLines[line][e++] = font;
   }

   private static final void startNewLine() {
      (textLines = resizeIntMatrix(textLines, textLines.length + 1))[textLines.length - 1] = new int[0];
   }

   /**
    * Vertical placement for inline items: 16 puts the item's bottom level with the font ascent, 2
    * centres it on it, and 32 sets no bit that drawText tests, so the item's top meets the text
    * top.
    */
   private static final int alignFlag(char flag) {
      switch (flag) {
         case 'l':
            return 32;

         case 'u':
            return 16;

         default:
            return 2;
      }
   }

   /**
    * Sums the widths of the tokens on one line for centred or right-aligned drawing, walking from
    * the last token back to the first.
    */
   private static final int measureLineWidth(int[] tokens) {
      int width = 0;
      int index = tokens.length;

      while (true) {
         index -= 5;
         if (index < 0) {
            return width;
         }

         int type = tokens[index];
         int start = tokens[index + 1];
         int end = tokens[index + 2];
         int id = tokens[index + 4];
         switch (type) {
            case 0:
               width += charsWidth(id, textChars, start, end);
               break;

            case 1:
               width += getImageWidth(id);
               break;

            case 3:
               width += getRectWidth(id);
               break;

            default:
               width += getFrameWidth(id);
               break;
         }
      }
   }

   private static void drawText(Graphics graphics, int x, int top) {
      if (textLines.length == 0) {
         return;
      }

      // Everything is drawn inside a clip at x 4 that is textWidth wide and textViewHeight tall,
      // so lines partly scrolled out are cut off.
      graphics.setClip(4, top, textWidth, textViewHeight);
      int fontHeight = getFontAscent(textFont);
      int scroll = scrollPos >> 16;

      int firstLine;
      for (firstLine = 0; firstLine < textLines.length && lineOffsets[firstLine] <= scroll; ++firstLine) {
      }

      firstLine--;
      int baseY = top;

      for (int i = firstLine; i < textLines.length && lineOffsets[i] < scroll + textViewHeight; ++i) {
         int tokenIndex = 0;
         int lineX = 4;
         int lineY = baseY + lineOffsets[i] - scroll;

         if (textLines[i].length > 0) {
            int alignFlags;
            // The line's alignment is taken from its first token's flags only.
            if (((alignFlags = textLines[i][3]) & 1) != 0) {
               lineX = 4 + (textWidth - measureLineWidth(textLines[i])) / 2;
            } else if ((alignFlags & 8) != 0) {
               lineX = 4 + (textWidth - measureLineWidth(textLines[i]));
            }
         }

         int[] lineTokens = textLines[i];
         int ascent = getFontAscent(textFont);
         int above = 0;
         int counter = lineTokens.length;

         // Room needed above the text baseline for images taller than the font
         while (true) {
            counter -= 5;
            if (counter < 0) {
               break;
            }

            int type = lineTokens[counter];
            int flags = lineTokens[counter + 3];
            int id = lineTokens[counter + 4];
            if (type != 0) {
               int imgHeight;
               if (type == 1) {
                  imgHeight = getImageHeight(id);
               } else if (type == 3) {
                  imgHeight = getRectHeight(id);
               } else {
                  imgHeight = getFrameHeight(id);
               }

               if ((flags & 0x10) != 0) {
                  above = maxInt(above, imgHeight - ascent);
                  continue;
               }

               if ((flags & 2) != 0) {
                  above = maxInt(above, (imgHeight - ascent) / 2);
               }
            }
         }

         // The row's text top sits below the line top by the room the line's tall items need,
         // matching the space layoutText reserved.
         int rowY = lineY + above;

         for (int cc = 0; cc < textLines[i].length / 5; cc++) {
            int type = textLines[i][tokenIndex + 0];
            int startIdx = textLines[i][tokenIndex + 1];
            int endIdx = textLines[i][tokenIndex + 2];
            int align = textLines[i][tokenIndex + 3];
            int id = textLines[i][tokenIndex + 4];

            if (type == 0) {
               int font = id;
               char[] text = textChars;
               int penX = lineX;
               boolean bitmapFont = fontData[font + 0] == -2;
               int fontImageIdx = fontData[font + 15];
               int letterOffsetX = fontData[font + 5];

               for (int ch = startIdx; ch < endIdx; ch++) {
                  int index;
                  // Characters that have no glyph, or that use a non-bitmap font, are neither
                  // drawn nor advanced here. The line still advances by charsWidth once the run is
                  // drawn.
                  if ((index = charIndex(font, text[ch])) != -1 && bitmapFont) {
                     drawCell(fontImageIdx, graphics, index, penX, rowY);
                     if (charDataTable[font] == null) {
                        penX += getLineHeight(font) + letterOffsetX;
                     } else {
                        penX += charDataTable[font][index] + letterOffsetX;
                     }
                  }
               }

               lineX += charsWidth(id, textChars, startIdx, endIdx);
            } else if (type == 1) {
               int height = getImageHeight(id);
               int drawY = rowY;
               if ((align & 16) != 0) {
                  // Bottom-aligned: an item of height 20 with ascent 10 is drawn 10 pixels above
                  // the text top.
                  drawY += fontHeight - height;
               } else if ((align & 2) != 0) {
                  drawY += (fontHeight - height) / 2;
               }

               drawImageSlot(id, graphics, lineX, drawY, 20);
               lineX += getImageWidth(id);
            } else if (type == 3) {
               int height = getRectHeight(id);
               int drawY = rowY;
               if ((align & 16) != 0) {
                  drawY += fontHeight - height;
               } else if ((align & 2) != 0) {
                  drawY += (fontHeight - height) / 2;
               }

               drawCell(id, graphics, startIdx, lineX, drawY);
               int rectWidth = getRectWidth(id);
               if (endIdx > 0) {
                  // The number is drawn with the base text font at the centre of the cell, using
                  // anchor 3.
                  drawString(textFont, graphics, Integer.toString(endIdx), lineX + rectWidth / 2, drawY + height / 2, 3);
               }

               lineX += rectWidth;
            } else {
               int height = getFrameHeight(id);
               int drawY = rowY;
               if ((align & 16) != 0) {
                  drawY += fontHeight - height;
               } else if ((align & 2) != 0) {
                  drawY += (fontHeight - height) / 2;
               }

               drawFrame(id, graphics, startIdx, lineX, drawY);
               lineX += getFrameWidth(id);
            }

            tokenIndex += 5;
         }
      }

      // Restores a full-screen clip of 176 by 208.
      graphics.setClip(0, 0, 176, 208);
   }

   /**
    * Returns, in 16.16 fixed point, the scroll that puts the line at the top of the view, capped
    * so the view never goes past the end. For example, with textHeight 100, view 40 and line
    * offset 80, it returns 60 << 16. It returns 0 before any layout.
    */
   private static int getLineScroll(int line) {
      if (lineOffsets == null) {
         return 0;
      }
      return minInt(lineOffsets[line] << 16, (textHeight << 16) - (textViewHeight << 16));
   }
}
