/*
 * The MIDlet entry point; it keeps nearly all game state in static fields and connects the
 * platform lifecycle to a GameView canvas. The first startApp builds the canvas, works out the
 * layout from font and image sizes, queues a fixed series of pushHistory values and starts the
 * loop; later calls only show the canvas again and resume it. The canvas then calls paint, update,
 * handleInput and releaseInput, which do nothing until currentScreen is 1 and otherwise pass the
 * work to up to two active states held in selections. Decoded images sit in images, with three
 * ints per slot in imageFlags.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {
   /**
    * Assigned in the constructor.
    */
   private static GameMidlet instance;
   static GameView canvas;
   /**
    * Stays 0 until the first startApp finishes its setup and then becomes 1; paint, handleInput,
    * update and releaseInput all return at once while it is not 1.
    */
   private static int currentScreen;
   /**
    * Three ints per image slot: slot*3 holds the header word, slot*3+1 the width and slot*3+2 the
    * height. A zero header marks a slot as free for findFreeImageSlot and storeImageSlot, so 90
    * entries cover the 30 entries of images.
    */
   private static int[] imageFlags = new int[90];
   private static Image[] images = new Image[30];
   private static int[] fontData = new int[20];
   private static final byte[][] fontWidths = new byte[5][];
   private static final byte[][] compressedText = new byte[5][];
   private static String[] labels = null;
   private static byte[][] tileData = new byte[5][];
   private static final byte[] keyBytes = new byte[4];
   private static final Object[] cache = new Object[4];
   private static int counter;
   private static final short[][] animFrames = new short[3][];
   private static final byte[][] levelData = new byte[3][];
   private static int[] entryHeaders = new int[52];
   private static short[][] levelPositions = new short[13][];
   private static int[][] intGrid = new int[13][];
   private static int[] imageIndex = new int[13];
   private static int[] colOffsets = new int[]{4, 3, 4, 12, 12, 11, 11, 11, 6, 2, 5, 2};
   private static int[] colIndices = new int[]{5, 6, 5, 9, 9, 1, 1, 1, 1, 1, 1, 1};
   private static final int[] scoreTable = new int[72];
   public static int mode;
   public static String errorMessage;
   public static Object lock = new Object();
   public static Object pauseLock = new Object();
   static Session session;
   public static boolean paused = false;
   public static volatile byte[] incomingPacket;
   private static L2CAPConnectionNotifier connectionNotifier;
   private static int linkState;
   private static int linkTimer;
   private static int packetLength;
   private static int packetOffset;
   private static int sendCount;
   private static int receiveCount;
   private static byte[] sendBuffer;
   private static int sendLength;
   private static boolean connected;
   private static boolean isHost;
   private static int peerState;
   private static byte[] outgoingData;
   private static byte[] receiveBuffer;
   private static int receiveLength;
   private static int retryCount;
   private static int syncTimer;
   private static int remoteScore;
   private static Player localPlayer;
   /**
    * Letter sequences typed on the number keys and matched in handleInput. Index 0 toggles
    * flags[0]; the others only act in a game with mainState 2 and fewer than two players.
    */
   private static final String[] keyStrings = new String[]{
      "FREEZE", "LEVELUP", "LOOSER"
   };
   /**
    * One toggle for each code below index 1, flipped each time that code is completed.
    */
   private static final boolean[] flags = new boolean[1];
   /**
    * Progress through each code in keyStrings. It goes back to 0 on a wrong key and again when the
    * code is completed.
    */
   private static final int[] keyIndexes = new int[3];
   /**
    * The code completed last; paint uses it to pick the message label and the flag to show.
    */
   private static int selectedIndex = -1;
   /**
    * Milliseconds the confirmation overlay stays up. It is set to 1000 when a code fires and
    * counted down by the frame delay in update.
    */
   private static int timeLeft;
   private static int effectMask;
   private static int effectTotal;
   private static int effectLayer;
   private static int effectStart;
   private static int effectCurve;
   private static int effectRemaining;
   private static int lastSelection = -1;
   private static boolean dirty;
   private static int blinkTimer = 0;
   private static int saveX;
   private static int mapWidth;
   private static int mapHeight;
   private static byte[] bufferA2;
   private static byte[] bufferB2;
   private static int[] colorTable = new int[64];
   private static int historyEnd;
   private static int historyCount;
   private static int historyStart;
   private static int historyCursor;
   private static Player[] layers;
   private static Actor[] sprites;
   private static Actor[] actors;
   private static int actorCount;
   private static String[] fileNames = new String[]{
      "/a",
      "/b",
      "/c",
      "/d",
      "/e",
      "/f",
      "/g",
      "/h",
      "/i",
      "/j",
      "/k",
      "/l",
      "/m",
      "/n",
      "/o",
      "/p",
      "/q",
      "/r",
      "/s",
      "/t",
      "/u",
      "/v",
      "/w",
      "/x",
      "/y",
      "/z",
      "/0",
      "/1",
      "/2",
      "/3",
      "/4",
      "/5",
      "/6",
      "/7",
      "/8",
      "/9",
      "/!",
      "/_",
      "/$",
      "/@",
      "/ab",
      "/bb",
      "",
      "",
      "",
      "",
      "",
      "/cb:3",
      "/cb:0",
      "/cb:1",
      "/cb:2",
      "/db:0",
      "/db:2",
      "/db:4",
      "/db:6",
      "/db:8",
      "/db:10",
      "/db:12",
      "/db:14",
      "/db:16",
      "/db:18",
      "/db:20",
      "/db:22",
      "/db:24",
      "/db:26",
      "/db:28",
      "/db:30",
      "/db:32",
      "/db:34",
      "/db:36",
      "/db:38",
      "/db:40",
      "/db:42",
      "/db:44",
      "/db:46",
      "/db:1",
      "/db:3",
      "/db:5",
      "/db:7",
      "/db:9",
      "/db:11",
      "/db:13",
      "/db:15",
      "/db:17",
      "/db:19",
      "/db:21",
      "/db:23",
      "/db:25",
      "/db:27",
      "/db:29",
      "/db:31",
      "/db:33",
      "/db:35",
      "/db:37",
      "/db:39",
      "/db:41",
      "/db:43",
      "/db:45",
      "/db:47",
      "/eb",
      "/fb",
      "/gb",
      "/hb",
      "/ib",
      "/jb",
      "/kb",
      "/lb",
      "/mb",
      "/nb",
      "/ob",
      "/pb",
      "/qb",
      "/rb",
      "/sb",
      "/tb",
      "/ub",
      "/vb",
      "/wb",
      "/xb",
      "/yb",
      "/zb",
      "/0b",
      "/1b",
      "/2b",
      "/3b",
      "/4b",
      "/5b",
      "/6b",
      "/7b",
      "/8b",
      "/9b",
      "/!b",
      "/_b",
      "/$b",
      "/@b"
   };
   private static String[] languageNames = new String[]{
      "English", "Deutsch", "Fran\u00e7ais", "Italiano", "Espa\u00f1ol"
   };
   public static final int[] timeouts = new int[]{-1, 10000, 10000, 10000, 6000, 10000, 3000, 10000};
   private static int[] angles = new int[]{-1, 240, 180, 360};
   private static int language;
   private static boolean soundEnabled;
   private static boolean vibrationEnabled;
   private static int channels = 4;
   private static final int[] frameMetrics = new int[20];
   private static final byte[][] frameSegments = new byte[4][];
   private static final byte[][][] frameSegmentData = new byte[4][][];
   private static final byte[][] frameExtra = new byte[4][];
   private static final byte[][] frameSizes = new byte[4][];
   private static final int[][] palettes = new int[4][];
   private static int frameIndex;
   private static int frameX;
   private static int frameY;
   private static char[] textChars;
   private static int[] lineBreaks;
   private static int lineCount;
   private static int textWidth;
   private static int[][] textLayout;
   private static int stepX = 0;
   private static int baseY = 0;
   private static int stepY;
   public static boolean running;
   public static Random random = new Random();
   private static int cursorX;
   private static int cursorY;
   private static int scrollX;
   private static int scrollY;
   private static int viewWidth;
   private static int viewHeight;
   public static int level;
   private static int score;
   private static int highScore;
   private static int lives;
   private static int combo;
   private static byte[] bufferA;
   private static byte[] bufferB;
   private static int bufferLength;
   private static int[] keyStates;
   private static int keyMask;
   private static int[] keyMapA = new int[]{0, 1, 2, 3, 4, 8, 9, 10, 11, 12, 16, 17, 18, 19, 20};
   private static int[] keyMapB = new int[]{7, 6, 5, 15, 14, 13, 23, 22, 21};
   private static boolean[] keyPressed = new boolean[15];
   private static int playerCount;
   private static int turn;
   private static int round;
   private static int winner;
   private static int roundTimer;
   private static boolean gameOver;
   private static int boardWidth;
   private static int boardHeight;
   private static int boardX;
   private static int boardY;
   private static Actor[] pieces;
   private static boolean[] occupied;
   public static int[] rowValues;
   public static int[] columnValues;
   public static int[] cellValues;
   private static byte[] boardState;
   private static byte[] boardBackup;
   private static byte[] boardMask;
   public static byte[] savedBoard;
   public static int savedLength;
   private static boolean soundLoaded;
   private static boolean musicPlaying;
   private static boolean vibrationOn;
   private static int musicTrack;
   private static int soundTrack;
   private static int volume;
   private static int loopCount;
   private static int fadeTimer;
   private static int playTime;
   public static Random rng = new Random();
   private static Player[] players;
   private static int[] playerScores;
   private static int[] playerOrder;
   private static byte[] inventory;
   private static byte[] inventoryBackup;
   private static byte[] inventoryFlags;
   public static boolean multiplayer;
   private static int turnTimer;
   private static int turnLimit;
   private static boolean finished;
   private static int mainState;
   private static int gameType;
   private static int bonusTime;
   private static boolean bonusActive;
   private static int bonusX;
   private static int bonusY;
   private static final int[] helpCodes = new int[]{1, 9, 8, 2, 3, 4, 6};
   private static final int[] helpFlags = new int[]{0, 30, 2, 3, 6};
   private static final int[] stateMapC = new int[]{42, 43, 45};
   private static final int[] stateMapD = new int[]{506, 507};
   private static int menuIndex;
   private static int menuCount;
   private static int menuTop;
   private static int menuX;
   private static int menuY;
   private static int menuWidth;
   private static int menuHeight;
   private static int menuItemHeight;
   private static int menuTimer;
   private static String menuTitle;
   private static int dialogType;
   private static int dialogResult;
   private static int dialogTimer;
   private static int dialogLines;
   /**
    * Two slots holding active state ids, where -1 means empty. paint draws slot 0 and then slot 1,
    * while key handling looks at slot 1 first.
    */
   private static int[] selections = new int[2];
   private static int footerHeight;
   private static int layoutB;
   private static int layoutC;
   private static int elapsed;
   private static final int[] stateStack = new int[8];
   private static int[] nodeValues = new int[8];
   private static int subState;
   private static int scrollOffset;
   private static boolean scrollReverse;
   private static String levelTitle;
   private static String[] itemNames;
   private static int[] indexListA;
   private static int[] indexListB;
   private static int firstVisible;
   private static int animTimer;
   private static int visibleCount;
   private static int itemCount;
   private static int selectedItem;
   private static int[][] childLinks = new int[8][2];
   private static int[] childIndex = new int[8];
   private static boolean fresh;
   private static boolean hasSave;
   private static String saveName;
   private static boolean saveDirty;
   private static int stateIdle = 0;
   private static int stateActive = 1;
   private static int stateDone = 2;
   private static String[] recordNames;
   private static String[] recordValues;
   private static int recordCount;
   private static int recordIndex;
   private static int recordId;
   private static int recordSize;
   private static boolean recordsLoaded;
   private static int storeTimer;
   private static int storeState;

   public GameMidlet() {
      instance = this;
   }

   public final void startApp() {
      if (canvas == null) {
         canvas = new GameView();
         // Both slots start empty, so paint, update and input skip them until states are queued.
         int slot = 2;

         while(--slot >= 0) {
            selections[slot] = -1;
         }

         int fontAscent = getFontAscent(prepareSound(42));
         int rectWidth = getRectWidth(ensureRect(13));
         // Example: if getFontAscent returns 13, layoutB is 26 - 6 - 1 = 19; an even ascent drops
         // the odd correction.
         layoutB = (fontAscent << 1) - 6 - fontAscent % 2;
         footerHeight = rectWidth + 8;
         int rowHeight = fontAscent + 4;
         int imageSlot = ensureImageLoaded(1);
         int available;
         int rows;
         // available is the 208-pixel height minus the footer and the height of image 1. rows is
         // the count of rows that still fit after three rows are reserved; if that is under 3, it
         // falls back to as many rows as fit, at most 3. Example: available 100 and rowHeight 17
         // give (100-51)/17 = 2, then min(5, 3) = 3 rows.
         if ((rows = ((available = 208 - footerHeight - getImageHeight(imageSlot)) - rowHeight * 3) / rowHeight) < 3) {
            rows = min(available / rowHeight, 3);
         }

         // Spare height split into three equal gaps; with the numbers above, (100 - 51) / 3 = 16.
         layoutC = (available - rows * rowHeight) / 3;
         // A fixed series of pushHistory values, then ten zeros and a final 2; the values are
         // passed on as they stand.
         pushHistory(1);
         pushHistory(65536);
         pushHistory(327722);
         pushHistory(327723);
         pushHistory(393230);
         pushHistory(65539);
         pushHistory(65540);
         pushHistory(393231);
         pushHistory(393232);
         pushHistory(262163);
         pushHistory(262167);
         pushHistory(262168);
         pushHistory(262169);
         pushHistory(262170);
         pushHistory(2097183);
         pushHistory(131119);
         pushHistory(65537);
         pushHistory(65538);
         pushHistory(393229);
         int remaining = 10;

         while(--remaining >= 0) {
            pushHistory(0);
         }

         pushHistory(2);
         queueEvent(0, 0);
         // The canvas is made current before its loop starts. currentScreen turns to 1 only after
         // that, so frames that run during setup are ignored.
         Display.getDisplay(this).setCurrent(canvas);
         canvas.startLoop();
         currentScreen = 1;
      } else {
         // Runs after the first start, for example after pauseApp. Nothing is rebuilt; the
         // existing canvas and all static state are reused.
         Display.getDisplay(this).setCurrent(canvas);
         canvas.resume();
      }
   }

   public final void pauseApp() {
      if (canvas != null) {
         canvas.pause();
      }
   }

   public final void destroyApp(boolean unconditional) {
      if (canvas != null) {
         canvas.stop();
      }
   }

   public static final void paint(Graphics graphics) {
      if (currentScreen == 1) {
         Graphics stateGraphics = graphics;

         // Slot 1 is drawn after slot 0, so it appears on top.
         for(int slot = 0; slot < 2; ++slot) {
            if (selections[slot] != -1) {
               drawState(selections[slot], stateGraphics);
            }
         }

         Graphics overlayGraphics = graphics;
         // While the countdown lasts, the whole 176x208 screen is cleared to black (color 0) and a
         // white message is drawn at its center.
         if (hasTimeLeft()) {
            fillRectColor(overlayGraphics, 0, 0, 176, 208, 0);
            int cheat = selectedIndex;
            // labels 15 to 17 name the three codes. Only code 0 also gets the state of its toggle
            // appended. Example: once FREEZE has turned flags[0] on, the text is labels[15], a
            // space, then labels[18].
            StringBuffer message = new StringBuffer(
               (
                     new String[]{
                        labels[15],
                        labels[16],
                        labels[17]
                     }
                  )[cheat]
            );
            if (selectedIndex < 1) {
               message.append(' ').append(flags[selectedIndex] ? labels[18] : labels[19]);
            }

            overlayGraphics.setColor(16777215);
            drawString(prepareSound(42), overlayGraphics, message.toString(), 88, 104, 65);
         }
      }
   }

   public static final void handleInput(int keyCode) {
      if (currentScreen == 1) {
         int key = keyCode;
         int code = 3;

         // All three codes are checked on every key, each with its own progress, so one key press
         // can advance several of them.
         while(--code >= 0) {
            char letter;
            // the next letter of the code, mapped to its phone keypad key
            if (((letter = keyStrings[code].charAt(keyIndexes[code])) >= 'W' ? 57
                  : (letter >= 'P' ? 55 + (letter - 'P') / 4 : 50 + (letter - 65) / 3)) == key) {
               // On completion the progress goes back to 0, so the same code can be typed again
               // later.
               if (++keyIndexes[code] == keyStrings[code].length()) {
                  keyIndexes[code] = 0;
                  if (code < 1) {
                     int toggled = code;
                     int handled;
                     if (code < 1) {
                        // Code 0 works in any game state and only flips its flag.
                        flags[toggled] = !flags[toggled];
                        handled = 1;
                     } else {
                        handled = 0;
                     }

                     if (handled == 0) {
                        continue;
                     }
                  } else {
                     int cheat = code;
                     int handled;
                     // Outside a game with mainState 2 and fewer than two players, handled stays 0
                     // and the loop continues, so no overlay appears. Code 1 either clears
                     // inventory bytes or zeroes bonusTime, depending on isIdle; code 2 calls
                     // showWarning.
                     if (mainState == 2 && playerCount < 2) {
                        if (cheat == 1) {
                           if (isIdle()) {
                              // Clears every third byte, starting at the last one. Example: for a
                              // length of 9 it clears indexes 8, 5 and 2.
                              for(int slot = inventory.length - 1; slot >= 2; slot -= 3) {
                                 inventory[slot] = 0;
                              }
                           } else {
                              bonusTime = 0;
                           }

                           handled = 1;
                        } else {
                           showWarning();
                           handled = 1;
                        }
                     } else {
                        handled = 0;
                     }

                     if (handled == 0) {
                        continue;
                     }
                  }

                  // Only codes that were handled reach this point; it starts the one-second
                  // confirmation overlay.
                  selectedIndex = code;
                  timeLeft = 1000;
               }
               continue;
            }

            // A wrong key resets progress to 0, and that key is not checked again as the first
            // letter of the code.
            keyIndexes[code] = 0;
         }

         int forwardedKey = keyCode;
         // The key is passed on even when it also matched a code letter, but it is dropped while
         // an effect is running.
         if (!isEffectActive(-1)) {
            int slot = 2;

            // Starts at slot 1 and steps down to the first filled slot, returning if both are
            // empty, so only one state gets the key.
            do {
               if (--slot < 0) {
                  return;
               }
            } while(selections[slot] == -1);

            handleKey(selections[slot], forwardedKey);
         }
      }
   }

   public static final void update() {
      // The countdown subtracts whole frame delays, so it can end below zero.
      if (hasTimeLeft()) {
         timeLeft -= GameView.getFrameDelay();
      }

      if (currentScreen == 1) {
         // Modes 0 to 3 never poll. Mode 4 polls once, moves to mode 5 and starts effect 283. Mode
         // 5 then polls every frame once that effect has ended and finished is false.
         if (mode != 0 && mode != 1 && mode != 2 && mode != 3) {
            if (mode == 4) {
               pollProtocol();
               mode = 5;
               setEffect(283, 4);
            } else if (mode != 6 && mode == 5 && !isEffectActive(-1) && !finished) {
               pollProtocol();
            }
         }

         elapsed += GameView.getFrameDelay();
         int slot = 2;

         while(--slot >= 0) {
            if (selections[slot] != -1) {
               updateState(selections[slot]);
            }
         }

         if (blinkTimer > 0) {
            blinkTimer -= GameView.getFrameDelay();
         }

         // When the countdown reaches zero, a curve of 2 calls applyEffect with the stored layer
         // and start; any other nonzero curve is simply cleared. max keeps the countdown from
         // going below zero.
         if (effectCurve != 0) {
            effectRemaining = max(effectRemaining - GameView.getFrameDelay(), 0);
            if (effectRemaining == 0) {
               if (effectCurve == 2) {
                  effectCurve = 0;
                  applyEffect(effectLayer, effectStart);
               } else {
                  effectCurve = 0;
               }
            }
         }
      }
   }

   public static final void releaseInput(int keyCode) {
      if (currentScreen == 1) {
         int key = keyCode;
         if (!isEffectActive(-1)) {
            int slot = 2;

            // Tries slot 1 before slot 0 and stops at the first handleCommand that returns true.
            while(--slot >= 0) {
               if (selections[slot] != -1 && handleCommand(selections[slot], key)) {
                  return;
               }
            }
         }
      }
   }

   /**
    * Copies as many leading entries as fit; the rest stays zero. Example: copying 3 values into
    * length 6 leaves indexes 3 to 5 at 0, while length 2 keeps only the first two.
    */
   private static int[] resizeIntArray(int[] source, int length) {
      int[] result = new int[length];
      System.arraycopy(source, 0, result, 0, Math.min(source.length, length));
      return result;
   }

   /**
    * Same as resizeIntArray, but new entries are null.
    */
   private static String[] resizeStringArray(String[] source, int length) {
      String[] result = new String[length];
      System.arraycopy(source, 0, result, 0, Math.min(source.length, length));
      return result;
   }

   /**
    * Copies only the row references, so the old and new matrix share the same rows.
    */
   private static int[][] resizeIntMatrix(int[][] source, int length) {
      int[][] result = new int[length][];
      System.arraycopy(source, 0, result, 0, Math.min(source.length, length));
      return result;
   }

   /**
    * Zeroes the array in place and returns the same array.
    */
   private static int[] clearIntArray(int[] values, int unused) {
      int index = values.length;

      while(--index >= 0) {
         values[index] = 0;
      }

      return values;
   }

   // blends the red, green and blue channels, keeping the alpha of the first color
   public static final int blendColor(int from, int to, int amount) {
      // The alpha of to is ignored; lerp works on each 8-bit channel separately and its result is
      // shifted back into place.
      return from & 0xFF000000
         | lerp(from >> 16 & 0xFF, to >> 16 & 0xFF, amount) << 16
         | lerp(from >> 8 & 0xFF, to >> 8 & 0xFF, amount) << 8
         | lerp(from & 0xFF, to & 0xFF, amount);
   }

   private static void fillRectColor(Graphics graphics, int x, int y, int width, int height, int color) {
      graphics.setColor(color);
      graphics.fillRect(x, y, width, height);
   }

   private static void drawHLine(Graphics graphics, int x1, int y1, int x2, int y2, int color) {
      graphics.setColor(color);
      graphics.drawLine(0, y1, 176, y2);
   }

   /**
    * Decodes the whole array from index 0, stores the width and height, and puts -1 in the header
    * entry. The -1 marks the slot as used and sends drawImageSlot down its direct drawing path.
    */
   private static final void loadImageSlot(int slot, byte[] data, int offset, int length) {
      int base = slot * 3;
      images[slot] = Image.createImage(data, 0, length);
      imageFlags[base + 1] = images[slot].getWidth();
      imageFlags[base + 2] = images[slot].getHeight();
      imageFlags[base + 0] = -1;
   }

   private static final void readImageSlot(int slot, InputStream input) throws IOException {
      // readInt takes the first four bytes from the stream. They are rebuilt big-endian below and
      // written first, so the decoder gets the complete data.
      int header = readInt(input);
      imageFlags[0 + slot * 3] = header;
      byte[] headerBytes = new byte[]{
         (byte)(header >> 24), (byte)(header >> 16 & 0xFF), (byte)(header >> 8 & 0xFF), (byte)(header & 0xFF)
      };
      InputStream source = input;
      ByteArrayOutputStream output;
      (output = new ByteArrayOutputStream()).write(headerBytes);
      byte[] chunk = new byte[256];
      int read;

      // Reads in 256-byte chunks until read returns 0 or -1.
      while((read = source.read(chunk, 0, 256)) > 0) {
         output.write(chunk, 0, read);
      }

      byte[] data = output.toByteArray();
      // loadImageSlot replaces the header stored above with -1.
      loadImageSlot(slot, data, 0, data.length);
   }

   /**
    * Returns the new slot, or -1 if reading or decoding throws.
    */
   private static int decryptAndStore(byte[] data, byte[] patch) {
      try {
         ByteArrayInputStream input = new ByteArrayInputStream(data);
         int slot;
         readPatchedImage(slot = findFreeImageSlot(), input, patch);
         return slot;
      } catch (Exception e) {
         return -1;
      }
   }

   // overwrites the bytes from offset 41 on with the patch before decoding
   private static final void readPatchedImage(int slot, InputStream input, byte[] patch) throws IOException {
      byte[] data = readAll(input);
      // Example: a 3-byte patch writes patch[2] to index 43, patch[1] to 42 and patch[0] to 41.
      // The data must be at least 41 + patch.length bytes long.
      int target = 41 + patch.length;
      int index = patch.length;

      while(--index >= 0) {
         data[--target] = patch[index];
      }

      loadImageSlot(slot, data, 0, data.length);
   }

   /**
    * Any failure is swallowed, and the slot keeps whatever it held before.
    */
   private static final void loadImageFromResource(int slot, int resource) {
      try {
         InputStream input = openResource(resource);
         readImageSlot(slot, input);
         input.close();
      } catch (Exception e) {
      }
   }

   private static final int findFreeImageSlot() {
      // The search starts at slot 30, so slots 0 to 29 are never returned here. With the first 90
      // flags there are exactly 30 slots, so the first call grows the tables at once: 180 flags,
      // 60 images, and slot 30 is returned.
      int slot = 30;
      int slotCount = imageFlags.length / 3;

      // Stops at the first slot with a zero header. Slots loaded through loadImageSlot hold -1, so
      // they are skipped on later calls.
      for(; slotCount != slot && slot < slotCount && imageFlags[0 + slot * 3] != 0; ++slot) {
      }

      if (slot < slotCount) {
         return slot;
      } else {
         // Both tables double together, so images keeps one entry for every three flags. The added
         // slots have zero headers and count as free.
         imageFlags = resizeIntArray(imageFlags, imageFlags.length << 1);
         Image[] oldImages = images;
         int newLength = images.length << 1;
         Image[] grown = new Image[newLength];
         System.arraycopy(oldImages, 0, grown, 0, Math.min(oldImages.length, newLength));
         images = grown;
         return slotCount;
      }
   }

   private static int storeImageSlot(byte[] data) {
      try {
         // Searches down from slot 29 for the highest free slot. If slots 0 to 29 are all used,
         // the index goes negative and the exception makes the method return -1.
         int slot = 29;

         for(; imageFlags[0 + slot * 3] != 0; --slot) {
         }

         int found = slot;
         readImageSlot(slot, new ByteArrayInputStream(data));
         return found;
      } catch (Exception e) {
         return -1;
      }
   }

   private static int getImageWidth(int slot) {
      return imageFlags[1 + slot * 3];
   }

   private static int getImageHeight(int slot) {
      return imageFlags[2 + slot * 3];
   }

   // PNG and JPEG headers, or -1, are drawn directly; other formats go through the region renderer
   private static void drawImageSlot(int slot, Graphics graphics, int x, int y, int anchor) {
      int base = slot * 3;
      // Slots filled through loadImageSlot hold -1 and always take the direct drawImage branch.
      // Any other header goes through drawImageRegion over the full stored width and height.
      if (imageFlags[base + 0] != -1991225785 && imageFlags[base + 0] != -2555936 && imageFlags[base + 0] != -1) {
         drawImageRegion(slot, graphics, 0, 0, imageFlags[base + 1], imageFlags[base + 2], x, y, anchor);
      } else {
         graphics.drawImage(images[slot], x, y, anchor);
      }
   }

   /**
    * Passes 0 as the extra drawTransformed argument, placed just before the destination
    * coordinates.
    */
   private static void drawImageRegion(int slot, Graphics graphics, int srcX, int srcY, int width, int height, int x, int y, int anchor) {
      drawTransformed(slot, graphics, srcX, srcY, width, height, 0, x, y, anchor);
   }
}
