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
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.io.DataInputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;
import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.rms.RecordStore;
import java.io.DataOutputStream;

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
   // three ints per image slot; the first is non-zero once the image is loaded
   /**
    * Three ints per image slot: slot*3 holds the header word, slot*3+1 the width and slot*3+2 the
    * height. A zero header marks a slot as free for findFreeImageSlot and storeImageSlot, so 90
    * entries cover the 30 entries of images.
    */
   private static int[] imageFlags = new int[90];
   /**
    * Indexed by the same slot as imageInfo; releaseEntry clears both together so the image is
    * reloaded on next use.
    */
   private static Image[] images = new Image[30];
   // per font slot: +0 type (-2 = bitmap font), +5 spacing, +10 baseline, +15 cell sheet
   /**
    * Per-font settings indexed as font + offset: + 0 equal to -2 marks a bitmap font, + 5 is the
    * extra spacing between letters, and + 15 is the cell image whose cells are the glyphs.
    */
   private static int[] fontInfo = new int[20];
   /**
    * Per font slot, glyph widths indexed by glyph index; null means every glyph is one cell of
    * the font's sheet wide.
    *
    * Per-font advance widths indexed by glyph index; a null entry makes drawText advance every
    * glyph by getFixedCharWidth(font) instead.
    *
    * Five rows, the same count as the language choices that handleAction cycles through modulo 5.
    */
   private static final byte[][] fontWidths = new byte[5][];
   /**
    * Per font slot, maps a character minus 32 to an unsigned glyph index; null means the glyph
    * index is the character minus 32.
    */
   private static final byte[][] fontCharMaps = new byte[5][];
   /**
    * getString indexes this directly, so it must be assigned before any lookup.
    *
    * labels is one flat string table read by fixed index: 98 to 117 for rank names, 128 for the
    * link message, 129 to 134 for key tokens. It must be loaded before any of those readers run.
    */
   private static String[] labels = null;
   private static byte[][] tileData = new byte[5][];
   /**
    * Zero means the slot is not loaded; otherwise it holds the type that loadSound matched from
    * the header (1, 2, 4 or 6), which decides whether sounds holds a Sound or a Player.
    */
   private static final byte[] soundTypes = new byte[4];
   private static final Object[] sounds = new Object[4];
   /**
    * -1 when no Player sound is marked as playing.
    */
   private static int currentSound;
   /**
    * Two shorts per animation entry: the frame value, then the offset of that entry's bytes in
    * animData.
    */
   private static final short[][] animIndex = new short[3][];
   private static final byte[][] animData = new byte[3][];
   // four ints per entry: +0 header, +1 frame width, +2 frame height, +3 frame count
   private static int[] entryInfo = new int[52];
   private static short[][] entryFrames = new short[13][];
   /**
    * Keys read by readEntry; findIndex turns a transform into a block of frames through the
    * position of the key.
    */
   private static int[][] entryKeys = new int[13][];
   /**
    * Image slot holding each entry's frame strip, or -1 after releaseEntry.
    */
   private static int[] entryImages = new int[13];
   /**
    * Per cell sheet, how many columns and rows loadRect cuts the image into.
    */
   private static int[] rectColumns = new int[]{4, 3, 4, 12, 12, 11, 11, 11, 6, 2, 5, 2};
   private static int[] rectRows = new int[]{5, 6, 5, 9, 9, 1, 1, 1, 1, 1, 1, 1};
   // six ints per cell sheet: +0 header, +1 columns, +2 rows, +3 cell width, +4 cell height, +5 image slot
   private static final int[] rectInfo = new int[72];
   /**
    * Set to 1, 2, 3 or 4 by handleAction when a Bluetooth search starts or when the disconnect
    * choice on screen 21 is confirmed.
    */
   public static int mode;
   public static String errorMessage;
   public static Object lock = new Object();
   public static Object pauseLock = new Object();
   static BluetoothScanner linkReader;
   public static boolean paused = false;
   /**
    * A cancel request that BluetoothScanner's connect mode 6 honours; nothing in this version
    * builds that mode or makes the request.
    */
   public static boolean cancelled;
   /**
    * receivePacket treats null as "no packet waiting" and sets it back to null under lock after
    * copying it out.
    */
   public static volatile byte[] pendingPacket;
   private static L2CAPConnectionNotifier notifier;
   /**
    * The discoverable mode that was in force before setupBluetooth changed it; closeConnections
    * restores it.
    */
   private static int savedDiscoverable;
   /**
    * boardSpan holds the link step: 0 means no exchange, odd steps run on the paused device and
    * even steps on the other. allocCount is the exchange sequence kept in 0..255. bufferA and
    * bufferB alternate as outgoing packets, chosen by the parity of levelCounter. bufferPos is
    * the sequence the peer last asked for.
    */
   private static int boardSpan;
   private static int savedSpan;
   private static int lastX;
   private static int cursor;
   private static int allocCount;
   private static byte[] bonusBytes;
   private static int bufferPos;
   private static boolean peerInStep;
   private static boolean ackPending;
   private static int levelCounter;
   private static byte[] bufferA;
   private static byte[] bufferB;
   private static int scrollX;
   private static int scrollY;
   private static Player cameraTarget;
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
   /**
    * The setEffect state. effectMask is a bitmask of layers the effect applies to,
    * effectRemaining counts down from effectTotal, and effectCurve picks the direction
    * effectProgress reports.
    */
   private static int effectMask;
   private static int effectTotal;
   private static int effectLayer;
   private static int effectStart;
   private static int effectCurve;
   private static int effectRemaining;
   /**
    * The sound currently selected by selectItem; -1 means none.
    */
   private static int lastSelection = -1;
   private static boolean musicOn;
   private static int blinkTimer = 0;
   private static int tileSheet;
   private static int mapWidth;
   private static int mapHeight;
   private static byte[] bufferA2;
   private static byte[] bufferB2;
   /**
    * Used by pushHistory as a 64-entry ring of packed commands, with queueHead and historyEnd
    * as its bounds.
    *
    * Ring buffer of pending loader commands. It is consumed at queueHead one entry per frame and
    * wraps at 64, and head equal to tail means it is empty.
    */
   private static int[] commandQueue = new int[64];
   private static int queueHead;
   private static int historyEnd;
   private static int loadedCount;
   private static int loadTotal;
   private static Player[] layers;
   private static Actor[] sprites;
   private static Actor[] actors;
   private static int actorCount;
   /**
    * Resource names indexed by resource number; a name containing ':' is read as "pack:index" by
    * loadBytes.
    */
   private static String[] resourceNames = new String[]{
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
   private static int[] roundSeconds = new int[]{-1, 240, 180, 360};
   private static int languageIndex;
   private static boolean soundOn2;
   private static boolean soundEnabled;
   /**
    * Saved by saveSettings; getVolumePercent turns it into a percentage out of 4 steps.
    */
   private static int volumeLevel = 4;
   // Per-frame header values, stored at frameIndex + 0 (width), + 4 (height), + 8, + 12 and + 16 (part count)
   private static final int[] frameMetrics = new int[20];
   /**
    * Per frame slot, the number of four-byte entries for each part, read by readFrame.
    */
   private static final byte[][] frameNumEntries = new byte[4][];
   private static final byte[][][] frameTileData = new byte[4][][];
   private static final byte[][] frameRects = new byte[4][];
   private static final byte[][] frameNumTiles = new byte[4][];
   /**
    * Per frame slot, the sub-frame number for each colour byte, filled by loadFrame when it
    * resolves palettes; drawSegments maps a part's slot byte through it.
    */
   private static final int[][] palettes = new int[4][];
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
   private static int lastScroll;
   private static int contentHeight;
   // Laid-out text: one int array per line, five ints per token (type, start, end, flags, id)
   private static int[][] textLines;
   private static int stepX = 0;
   private static int mapOffsetY = 0;
   private static int blinkTime;
   public static boolean blinkOn;
   public static Random random = new Random();
   /**
    * cameraBaseX and cameraBaseY come from readLevelHeader and feed screenX and screenY.
    * spawnTable holds three ints per spawn. gridCells and indexTable are walked together by
    * lastVisibleSegment.
    */
   private static int cameraBaseX;
   private static int cameraBaseY;
   private static int originX;
   private static int originY;
   private static int gridSize;
   private static int mapId;
   public static int level;
   private static int lastBlock;
   private static int dataOffset;
   private static int mapWidth2;
   private static int mapHeight2;
   private static byte[] dataA;
   private static byte[] buffer;
   private static int dataCount;
   /**
    * Flat triples of frame, x and y, each drawn relative to the map origin.
    */
   private static int[] spawnTable;
   private static int inputCode;
   private static int[] keyMapA = new int[]{0, 1, 2, 3, 4, 8, 9, 10, 11, 12, 16, 17, 18, 19, 20};
   private static int[] keyMapB = new int[]{7, 6, 5, 15, 14, 13, 23, 22, 21};
   private static boolean[] keyPressed = new boolean[15];
   private static int playerCount;
   private static int gameMode;
   private static int keyDelay;
   private static int keyCode;
   private static int currentLevel2;
   private static boolean bgmEnabled;
   private static int fireDelay;
   private static int coins;
   private static int shotCount;
   private static int bonus;
   /**
    * cells and bulletActive are row-major span by span grids, indexed as span *
    * row + column. bitsA and bitsB hold coordinate byte pairs for buildBoard.
    *
    * Flat grid of span*span slots at index span*y+x; null means empty, and the outer ring at 0
    * and span-1 is never visited by the scanning loops.
    */
   private static Actor[] cells;
   private static boolean[] bulletActive;
   public static int[] cellX;
   public static int[] bestScores;
   public static int[] cellSize2;
   private static byte[] bitsA;
   private static byte[] bitsB;
   private static byte[] bitsC;
   public static byte[] bytesOut;
   public static int span;
   private static boolean wildEnabled;
   /**
    * Set by fillBoard and cleared by startRound2; while it is true, spawnTarget stays silent on a
    * full board instead of calling showWarning.
    */
   private static boolean coinRainActive;
   private static boolean targetActive;
   private static int targetTimer;
   private static int targetX;
   private static int targetY;
   private static int bonusTimer;
   /**
    * Holds 0 after startRound2, 1 after fillBoard or setLevelTime, and 2 after spawnBonus places
    * a ghost.
    */
   private static int eventKind;
   /**
    * Read straight after each extendRun call and stored as that kind's bonus multiplier in
    * settleSquare.
    */
   private static int cellCount;
   public static Random rng = new Random();
   /**
    * One Player per board, indexed like boardScores and boardHits; filled by initBoards with one
    * or two entries.
    */
   private static Player[] boards;
   private static int[] boardScores;
   private static int[] boardHits;
   /**
    * Records of three bytes each: a kind index into Creature.kindFrames, the minimum run length,
    * and a remaining count.
    *
    * Flat triples of icon cell, number shown beside the icon, and remaining count.
    */
   private static byte[] inventory;
   private static byte[] diceData;
   private static byte[] pathC;
   public static boolean alive;
   private static int stageOffset;
   private static int activeBoard;
   private static boolean finished;
   private static int phase;
   private static int phaseTime;
   private static int bonusTime;
   private static boolean timedRound;
   /**
    * Lowered by addScore to no less than 50, and read by computeDelay to size targetTimer.
    */
   private static int difficulty;
   private static int difficultyTimer;
   private static final int[] helpFlags = new int[]{1, 9, 8, 2, 3, 4, 6};
   private static final int[] helpCodes = new int[]{0, 30, 2, 3, 6};
   private static final int[] stateMapC = new int[]{42, 43, 45};
   private static final int[] stateMapD = new int[]{506, 507};
   private static int fadeTimer;
   private static int fadeStep;
   private static int optionIndex;
   private static int optionSelect;
   private static int checksum;
   private static int shakeTimer;
   private static int hudX;
   private static int hudY;
   private static int hudAlpha;
   private static String pendingLabel;
   private static int menuIndex;
   /**
    * colorIndexA, colorIndexB and colorIndexC are sent to the peer in the first link step and
    * pick the stage in startSession. rng is reseeded with a shared seed so both devices draw the
    * same numbers.
    */
   private static int colorIndexA;
   private static int colorIndexB;
   private static int colorIndexC;
   /**
    * Entry 0 holds the slot of the active screen and entry 1 a second slot. A value of -1 means
    * empty. setSlot frees the old entry before it stores a new one.
    *
    * Two slots holding active state ids, where -1 means empty. paint draws slot 0 and then slot 1,
    * while key handling looks at slot 1 first.
    */
   private static int[] selections = new int[2];
   private static int footerHeight;
   private static int bannerHeight;
   private static int layoutC;
   private static int elapsed;
   /**
    * Type of each slot, where 0 marks a free slot. allocSlot scans indices 7 down to 0.
    */
   private static final int[] stateTypes = new int[8];
   private static int[] nodeValues = new int[8];
   private static int loadMode;
   private static int pulseTime;
   private static boolean pulseDown;
   private static String loadMessage;
   private static String[] itemNames;
   private static int[] indexListA;
   private static int[] indexListB;
   private static int listStart;
   private static int listEnd;
   private static int firstVisible;
   private static int animTimer;
   private static int listIndex;
   private static int[][] childLinks = new int[8][2];
   /**
    * Index of the slot a type 3 container draws, updates and forwards keys to, or -1 for none.
    */
   private static int[] childStates = new int[8];
   private static boolean fresh;
   private static boolean hasSave;
   private static String saveName;
   private static boolean saveDirty;
   private static int stateIdle = 0;
   private static int minChoice = 1;
   private static int borderStyle = 2;
   private static String[] options;
   private static String[] pages;
   private static int currentPage;
   private static int scrollLine;
   /**
    * Text scroll offset in 16.16 fixed point pixels, eased toward getLineScroll(scrollLine).
    */
   private static int scrollPos;
   private static int textFormat;
   private static boolean scrollable;
   private static int textStyle;
   private static int pageDelay;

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

         int fontAscent = getFontAscent(loadFont(42));
         int rectWidth = getRectWidth(ensureRect(13));
         // Example: if getFontAscent returns 13, layoutB is 26 - 6 - 1 = 19; an even ascent drops
         // the odd correction.
         bannerHeight = (fontAscent << 1) - 6 - fontAscent % 2;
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
         canvas.start();
         currentScreen = 1;
      } else {
         // Runs after the first start, for example after pauseApp. Nothing is rebuilt; the
         // existing canvas and all static state are reused.
         // The canvas is made current only when it is not: a host may answer setCurrent on the
         // current canvas with showNotify and then hideNotify, which would pause the game again.
         if (Display.getDisplay(this).getCurrent() != canvas) {
            Display.getDisplay(this).setCurrent(canvas);
         }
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
            drawString(loadFont(42), overlayGraphics, message.toString(), 88, 104, 65);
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
                     if (phase == 2 && playerCount < 2) {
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
                  handleAction(effectLayer, effectStart);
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
      int header = readInt2(input);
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

   /*
    * Loads fonts, cell sheets, framed image entries, animation tables, tile data and sounds from
    * numbered resources into fixed slot arrays, and draws clipped, flipped or rotated image regions
    * and bitmap-font text on a Nokia MIDlet. Each loader turns a resource id into a slot by
    * subtracting a fixed base, checks a zero header or null entry so it loads only once, and swallows
    * any exception, which leaves the slot unset. All image drawing ends in drawTransformed, which
    * saves and restores the caller's clip. Text goes through drawCell on a cell sheet that initFont
    * builds with loadRect. playSound and stopSound share one current-sound id.
    */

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
            g.clipRect(dx, dy, drawW, drawH);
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
                case 1:
                case 3:
                    ty = imgHeight - srcY - regH;
                    break;
                case 4:
                case 5:
                    ty = srcX;
                    break;
                case 6:
                case 7:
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
        if (imageFlags[0 + slot * 3] == 0) {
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
                        ((javax.microedition.media.Player) sounds[id]).stop();
                    } catch (Exception e) {
                    }
                    try {
                        ((javax.microedition.media.Player) sounds[id]).setLoopCount(loopCount);
                    } catch (Exception e) {
                    }
                    ((javax.microedition.media.Player) sounds[id]).start();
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
                        ((javax.microedition.media.Player) sounds[id]).stop();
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
            javax.microedition.media.Player p = (javax.microedition.media.Player) sounds[id];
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
                in.close();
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
                imageFlags[0 + imgSlot * 3] = 0;
                images[imgSlot] = null;
            }
            entryImages[slot] = -1;
        } else {
            entryInfo[0 + (slot << 2)] = 0;
            entryFrames[slot] = null;
            int imgSlot = entryImages[slot];
            if (imgSlot != -1) {
                imageFlags[0 + imgSlot * 3] = 0;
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

   /*
    * Holds the game's global state in static fields and drives it through packed integer commands.
    * loadStage and unloadStage append those commands to a 64-slot ring through pushHistory, and
    * dispatchCommand decodes each one to load images, sounds, animations, stage and map files or
    * saved settings, or to reset the boards. On the Bluetooth side, setupBluetooth publishes an L2CAP
    * service and acceptConnection starts a BluetoothScanner thread for the accepted link.
    * receivePacket waits on pauseLock for pendingPacket to be filled, and sendPacket writes to the
    * connection directly. Their status codes become labels and screen effects through
    * connectionErrorText and setEffect, while a slot list and a depth-sorted draw list track the
    * actors that updateCamera follows.
    */

    /**
     * Returns 0 after copying a waiting packet into ar, truncated to the shorter of the two
     * lengths. It returns 3 when receiving has stopped, with errorMessage taken from
     * BluetoothScanner.receiveError, and 7 when a wait of timeout milliseconds ends with still no
     * packet.
     */
    private static int receivePacket(byte[] ar, long timeout) {
        if (BluetoothScanner.receiving) {
            // Because a still-empty pendingPacket returns 7 below, the body runs at most once: either a
            // notify or the timeout leads to a single recheck.
            while (pendingPacket == null) {
                synchronized (pauseLock) {
                    try {
                        pauseLock.wait(timeout);
                    } catch (InterruptedException ie) { }
                }
                if (!BluetoothScanner.receiving) {
                    errorMessage = BluetoothScanner.receiveError;
                    return 3;
                }
                if (pendingPacket == null) {
                    errorMessage = null;
                    return 7;
                }
            }
            // Copying and clearing under the same lock keeps a packet from being replaced between
            // the copy and the reset to null.
            synchronized (lock) {
                System.arraycopy(pendingPacket, 0, ar, 0, min(pendingPacket.length, ar.length));
                pendingPacket = null;
            }
            return 0;
        }
        errorMessage = BluetoothScanner.receiveError;
        return 3;
    }

    /**
     * Returns 0 when the send succeeds; an IOException gives 3, with its text left in errorMessage
     * for connectionErrorText.
     */
    private static int sendPacket(byte[] ar) {
        try {
            BluetoothScanner.connection.send(ar);
            return 0;
        } catch (IOException ioe) {
            errorMessage = ioe.toString();
            return 3;
        }
    }

    /**
     * Maps a status code from the Bluetooth methods to a label; for example, 3 gives labels[12].
     * Codes with no case, such as 6 and 7, fall to labels[14].
     */
    private static String connectionErrorText(int i) {
        String label;
        switch (i) {
            case 0:
                label = labels[7];
                break;
            case 1:
                label = labels[8];
                break;
            case 2:
                label = labels[9];
                break;
            case 3:
                label = labels[12];
                break;
            case 4:
                label = labels[10];
                break;
            case 5:
                label = labels[11];
                break;
            case 8:
                label = labels[13];
                break;
            default:
                label = labels[14];
                break;
        }
        // When the failing call left detail text, it is merged into the label through format1.
        if (errorMessage != null) {
            label = format1(label, errorMessage);
        }
        return label;
    }

    /**
     * Closes the notifier and restores discoverability before closing the data connection. Every
     * exception is swallowed, so mode is always reset to 0 even if a close fails.
     */
    private static void disconnect() {
        try {
            closeConnections();
            BluetoothScanner.connection.close();
        } catch (Exception e) { }
        mode = 0;
    }

    public static void dropConnection() {
        // Uses the same effect as a status of 8 in showOption, which avoids the error label.
        disconnect();
        setEffect(505, 4);
    }

    // big-endian int stored in bytes 2..5 of a packet
    private static int readInt(byte[] ar, int offset) {
        return 0 + ((ar[2] & 255) << 24) + ((ar[3] & 255) << 16) + ((ar[4] & 255) << 8) + ((ar[5] & 255));
    }

    /**
     * Writes i high byte first into bytes 2..5, the layout readInt reads back; 0x01020304 becomes
     * 1, 2, 3, 4.
     */
    private static void writeInt(int i, byte[] ar, int offset) {
        ar[2] = (byte) (i >> 24);
        ar[3] = (byte) ((i >> 16) & 255);
        ar[4] = (byte) ((i >> 8) & 255);
        ar[5] = (byte) (i & 255);
    }

    /**
     * When paused is set, a session has 2 players and a span of 7; otherwise it has 3 players and
     * a span of 8.
     */
    public static final void onConnected() {
        mode = 5;
        playerCount = paused ? 2 : 3;
        finished = false;
        if (playerCount == 2) {
            boardSpan = 7;
        } else {
            boardSpan = 8;
        }
    }

    /**
     * Status 8 goes straight to effect 505; any other status stores its text in pendingLabel and
     * starts effect 504. showChoice and showSelection behave the same way.
     */
    public static void showOption(int selection) {
        if (selection == 8) {
            setEffect(505, 4);
        } else {
            pendingLabel = connectionErrorText(selection);
            setEffect(504, 4);
        }
    }

    public static void requestRestart() {
        setEffect(510, 4);
    }

    public static void showChoice(int selection) {
        if (selection == 8) {
            setEffect(505, 4);
        } else {
            pendingLabel = connectionErrorText(selection);
            setEffect(504, 4);
        }
    }

    public static void requestResume() {
        setEffect(509, 4);
    }

    public static void showSelection(int position) {
        if (position == 8) {
            setEffect(505, 4);
        } else {
            pendingLabel = connectionErrorText(position);
            setEffect(504, 4);
        }
    }

    /**
     * Return codes are 1 for a BluetoothStateException, 2 for a SecurityException and 3 for other
     * failures; on success the result is whatever acceptConnection returns.
     */
    public static final int setupBluetooth() {
        LocalDevice localDevice;
        try {
            localDevice = LocalDevice.getLocalDevice();
            // Saves the current mode so closeConnections can restore it.
            savedDiscoverable = localDevice.getDiscoverable();
            // Fails only when setDiscoverable reports false and the device is left in a mode other
            // than GIAC or not discoverable.
            if (!localDevice.setDiscoverable(DiscoveryAgent.GIAC)
                    && localDevice.getDiscoverable() != DiscoveryAgent.GIAC
                    && localDevice.getDiscoverable() != DiscoveryAgent.NOT_DISCOVERABLE) {
                errorMessage = "javax.bluetooth.LocalDevice.setDiscoverable(DiscoveryAgent.GIAC) failed, localDevice.getDiscoverable() == 0x"
                        + Integer.toString(localDevice.getDiscoverable(), 16);
                return 3;
            }
        } catch (BluetoothStateException bse) {
            errorMessage = bse.toString();
            return 1;
        }
        try {
            // Opens an L2CAP server with 128-byte MTUs in both directions and no authentication,
            // authorization or encryption.
            notifier = (L2CAPConnectionNotifier) Connector
                    .open("btl2cap://localhost:a28d6d409f3a11ddad8b0800200c9a66;ReceiveMTU=128;TransmitMTU=128;authenticate=false;authorize=false;encrypt=false;name=BLOCKNROLL");
        } catch (SecurityException se) {
            errorMessage = se.toString();
            return 2;
        } catch (IOException ioe) {
            errorMessage = "Connector.open: " + ioe.toString();
            return 3;
        }
        // Sets service record attribute 8 to the one-byte unsigned value 255 before the first
        // accept.
        localDevice.getRecord(notifier).setAttributeValue(8, new DataElement(DataElement.U_INT_1, 255L));
        return acceptConnection();
    }

    /**
     * Blocks in acceptAndOpen until a client connects, then runs a BluetoothScanner for that link
     * on its own thread. An IOException gives 8, which the show methods turn into effect 505
     * rather than an error label.
     */
    public static final int acceptConnection() {
        try {
            L2CAPConnection conn = notifier.acceptAndOpen();
            linkReader = new BluetoothScanner(conn);
            new Thread(linkReader).start();
            errorMessage = null;
            return 0;
        } catch (BluetoothStateException bse) {
            errorMessage = "acceptAndOpen: " + bse.toString();
            return 2;
        } catch (IOException ioe) {
            errorMessage = ioe.toString();
            return 8;
        }
    }

    /**
     * Both the close and the restore of the discoverable mode are best effort; errors are ignored.
     */
    private static void closeConnections() {
        try {
            if (notifier != null) {
                notifier.close();
            }
            LocalDevice.getLocalDevice().setDiscoverable(savedDiscoverable);
        } catch (Exception e) { }
    }

    /**
     * Both buffers start with -1 in their first byte and zeros in the rest.
     */
    private static void resetBuffers() {
        boardSpan = 0;
        allocCount = 0;
        bufferPos = 0;
        ackPending = false;
        bonusBytes = new byte[9];
        levelCounter = 0;
        bufferA = new byte[9];
        bufferB = new byte[9];
        bufferA[0] = -1;
        bufferB[0] = -1;
    }

    /**
     * Positions are 16.16 fixed point. The camera centres the followed board in a 176x208 view,
     * bounded to the map.
     */
    private static final void updateCamera(boolean fast) {
        int followX = cameraTarget.posX;
        int followY = cameraTarget.posY;
        // isometric projection of the followed actor's position
        int cameraX = cameraBaseX + ((followX - followY) << 4 >> 16);
        int cameraY = cameraBaseY + ((followX + followY) << 3 >> 16);
        // The view is centred by subtracting half the view size and then bounded by the map width
        // in 32-pixel columns. For example, mapWidth2 = 10 allows scrollX from 0 to 144. With (x -
        // y) equal to 2.0, that is 0x20000, shifting left by 4 and right by 16 gives 32 pixels.
        scrollX = clamp(cameraX - 88, 0, (mapWidth2 << 5) - 176);
        // max(0, ...) keeps the upper bound non-negative when half the map height in 16-pixel rows
        // is shorter than the 208-pixel view, so scrollY is then pinned to 0.
        scrollY = clamp(cameraY - 104, 0, max(0, ((mapHeight2 / 2) << 4) - 208));
    }

    private static boolean hasTimeLeft() {
        if (timeLeft > 0) {
            return true;
        }
        return false;
    }

    /**
     * A non-zero layer mask starts a 500-unit timed transition with a rising curve. A zero mask
     * sets no duration and calls playEffect immediately on layer 31.
     */
    private static void setEffect(int start, int layers) {
        if (layers != 0) {
            effectMask = layers;
            effectLayer = 31;
            effectStart = start;
            effectTotal = 500;
            effectRemaining = 500;
            effectCurve = 2;
        } else {
            effectMask = layers;
            effectLayer = 31;
            effectStart = start;
            effectTotal = 0;
            effectRemaining = 0;
            effectCurve = 0;
            handleAction(effectLayer, effectStart);
        }
    }

    /**
     * Active only while time remains and the effect's layer mask overlaps the given one.
     */
    private static boolean isEffectActive(int layerMask) {
        if (effectRemaining > 0 && (effectMask & layerMask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns progress as a 16.16 fraction. Curve 1 falls from 65536 toward 0 and curve 2 rises;
     * for example, a total of 500 with 125 remaining under curve 2 gives (375 << 16) / 500 =
     * 49152, which is 0.75. Because isEffectActive requires effectRemaining > 0, the zero-length
     * effect never reaches the divisions.
     */
    private static int effectProgress(int layerMask) {
        int result;
        if (isEffectActive(layerMask)) {
            if (effectCurve == 1) {
                result = (effectRemaining << 16) / effectTotal;
            } else if (effectCurve == 2) {
                result = ((effectTotal - effectRemaining) << 16) / effectTotal;
            } else {
                result = 0;
            }
        } else {
            result = 0;
        }
        return result;
    }

    /**
     * Reapplies the current selection's sound: it plays at the getVolumePercent volume when
     * musicOn is set and stops otherwise.
     */
    public static final void processSelection() {
        if (lastSelection == -1 || !musicOn) {
            if (lastSelection != -1) {
                stopSound(loadSound(lastSelection));
            }
        } else {
            int handle = loadSound(lastSelection);
            setVolume(handle, getVolumePercent());
            playSound(handle, -1);
        }
    }

    /**
     * Starts a 150-tick timer only when soundOn2 is set and no timer is already running.
     */
    private static void startBlink() {
        if (!soundOn2 || blinkTimer > 0) {
            return;
        }
        blinkTimer = 150;
    }

    /**
     * Changing the selection stops the old sound first; reselecting the same value does nothing,
     * and -1 leaves no sound playing.
     */
    private static void selectItem(int selection) {
        if (lastSelection != -1 && selection != lastSelection) {
            stopSound(loadSound(lastSelection));
        }
        if (lastSelection != selection) {
            lastSelection = selection;
            if (lastSelection != -1 && musicOn) {
                int handle = loadSound(lastSelection);
                setVolume(handle, getVolumePercent());
                playSound(handle, -1);
            }
        }
    }

    /**
     * Stores the command at historyEnd and advances it modulo 64, so index 63 wraps to 0.
     * historyCount is end minus start passed through wrap with bounds 0 and 64.
     */
    private static void pushHistory(int value) {
        commandQueue[historyEnd] = value;
        historyEnd = (historyEnd + 1) % 64;
        loadedCount = 0;
        loadTotal = wrap(historyEnd - queueHead, 0, 64);
    }

    private static void queueEvent(int a1, int a2) {
        activateSlot(pushState(a1), a2);
    }

    // the high 16 bits select the command type, the low 16 bits carry its argument
    private static final void dispatchCommand(int cmd) {
        // Masking off the low 16 bits keeps every higher bit, so types such as 0x100000 and
        // 0x500000 are told apart from the smaller ones.
        int type = cmd & ~0xFFFF;
        int arg = cmd & 0xFFFF;
        // A zero command only pauses for 100 ms.
        if (cmd == 0) {
            try {
                Thread.sleep(100L);
            } catch (Exception e) { }
        } else if (type != 0x80000 && type != 0x90000 && type != 0xa0000 && type != 0xb0000
                && type != 0x400000 && type != 0xC0000 && type != 0xD0000) {
            if (type == 0x10000) {
                ensureImageLoaded(arg);
            } else if (type == 0x20000) {
                loadSound(arg);
            } else if (type == 0x30000) {
                loadAnim(arg);
            } else if (type == 0x40000) {
                loadEntry(arg);
            } else if (type == 0x200000) {
                loadFrame(arg, true);
            } else if (type == 0x300000) {
                loadFrame(arg, false);
            } else if (type == 0x50000) {
                loadFont(arg);
            } else if (type == 0x70000) {
                // Arguments 0 and 1 both snapshot the freshly loaded map into the working fields.
                // frameOffset centres the map vertically: mapHeight2 = 10 gives (208 - 80) / 2 =
                // 64, and a tall map is held at 0.
                switch (arg) {
                    case 0:
                    case 1:
                        int width = mapWidth2;
                        int height = mapHeight2;
                        int rect = ensureRect(lastBlock);
                        mapWidth = width;
                        mapHeight = height;
                        tileSheet = rect;
                        bufferA2 = dataA;
                        bufferB2 = buffer;
                        mapOffsetY = max(0, (208 - ((mapHeight2 << 4) / 2)) / 2);
                        break;
                    case 2:
                        // Argument 2 makes the active board the camera target.
                        cameraTarget = boards[activeBoard];
                        updateCamera(true);
                        break;
                }
            } else if (type == 0xf0000) {
                switch (arg) {
                    case 1:
                        break;
                    case 2:
                        // Argument 2 drops the working copies taken by 0x70000, so the map arrays
                        // can be collected.
                        bufferA2 = null;
                        bufferB2 = null;
                        break;
                    default:
                        break;
                }
            } else if (type == 0x100000) {
                // The stage file is read in this order: the stage number, three x,y pairs in pathC
                // for command 6, an alive flag, count*3 inventory bytes (also copied to diceData),
                // then bytesOut, bitsC, bitsB and bitsA. The last two have lengths that are
                // doubled. Any exception is swallowed, leaving whatever had been read up to that
                // point.
                stageOffset = arg;
                try {
                    DataInputStream dis = new DataInputStream(openResource(99 + stageOffset));
                    mapId = dis.readUnsignedByte();
                    pathC = new byte[6];
                    dis.readFully(pathC);
                    alive = dis.readByte() == 1;
                    bonusTime = roundSeconds[gameMode] * 1000;
                    inventory = new byte[dis.readByte() * 3];
                    dis.readFully(inventory);
                    diceData = new byte[inventory.length];
                    System.arraycopy(inventory, 0, diceData, 0, Math.min(inventory.length, diceData.length));
                    bytesOut = new byte[dis.readUnsignedByte()];
                    dis.readFully(bytesOut);
                    // A final byte of 5 in bytesOut marks a boss stage.
                    wildEnabled = bytesOut[bytesOut.length - 1] == 5;
                    bitsC = new byte[dis.readUnsignedByte()];
                    dis.readFully(bitsC);
                    bitsB = new byte[dis.readUnsignedByte() << 1];
                    dis.readFully(bitsB);
                    bitsA = new byte[dis.readUnsignedByte() << 1];
                    dis.readFully(bitsA);
                    dis.close();
                } catch (Exception e) { }
            } else if (type == 0xE0000) {
                try {
                    // These arguments depend on mapId and level being set first, which is why
                    // loadStage queues 0x100000 ahead of them. Argument 4 keeps its sound id in
                    // dataOffset so unloadStage can queue its release.
                    switch (arg) {
                        case 0: {
                            DataInputStream dis = new DataInputStream(openResource(75 + mapId));
                            readLevelHeader(dis);
                            dis.close();
                            break;
                        }
                        case 1: {
                            DataInputStream dis = new DataInputStream(openResource(51 + mapId));
                            mapWidth2 = dis.readUnsignedByte();
                            mapHeight2 = dis.readUnsignedByte();
                            // The map is mapWidth2 * mapHeight2 bytes, read row data in one block
                            // after the two dimension bytes.
                            dataA = new byte[mapWidth2 * mapHeight2];
                            dis.readFully(dataA);
                            dis.close();
                            break;
                        }
                        case 2: {
                            DataInputStream dis = new DataInputStream(openResource(123 + level));
                            dataCount = dis.readUnsignedByte();
                            buffer = new byte[dataCount];
                            dis.readFully(buffer);
                            dis.close();
                            break;
                        }
                        case 3:
                            loadEntry(20 + level);
                            break;
                        case 4:
                            dataOffset = 48 + level;
                            loadSound(dataOffset);
                            break;
                    }
                } catch (Exception e) { }
            } else if (type == 0x60000) {
                ensureRect(arg);
            } else if (type == 0x500000) {
                int[] resourceIds = {-1, 37, 38, 39, 40, 41};
                // Argument 0 must run first because it creates the three tables; loadStage queues
                // 0 to 5 in order. Arguments 1 to 5 load the tile data for resource ids 37 to 41
                // and allocate slots from it.
                switch (arg) {
                    case 0:
                        cellX = new int[resourceIds.length];
                        bestScores = new int[resourceIds.length];
                        cellSize2 = new int[resourceIds.length];
                        cellX[arg] = loadEntry(17);
                        bestScores[arg] = loadEntry(18);
                        cellSize2[arg] = loadEntry(29);
                        break;
                    default:
                        int bufId = loadTileData(resourceIds[arg]);
                        cellX[arg] = allocSlot(17, tileData[bufId]);
                        bestScores[arg] = allocSlot(18, tileData[bufId]);
                        cellSize2[arg] = allocSlot(29, tileData[bufId]);
                        break;
                }
            } else if (cmd == 1) {
                // Defaults are set before reading, so a missing or short SettingsStore record
                // keeps them. The record holds an int languageIndex, a boolean soundOn2 and an int
                // volumeLevel.
                loadStrings(0);
                soundEnabled = false;
                soundOn2 = false;
                volumeLevel = 2;
                RecordStore rs = null;
                try {
                    rs = RecordStore.openRecordStore("SettingsStore", false);
                    byte[] data = rs.getRecord(1);
                    rs.closeRecordStore();
                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                    languageIndex = dis.readInt();
                    soundOn2 = dis.readBoolean();
                    volumeLevel = dis.readInt();
                } catch (Exception e) {
                    // rs is still null if opening the store failed; the inner catch absorbs that.
                    try {
                        rs.closeRecordStore();
                    } catch (Exception e2) { }
                }
                clearVisited();
                rs = null;
                try {
                    // The GameStore record holds fireDelay and then coins; on any failure
                    // clearVisited runs again.
                    rs = RecordStore.openRecordStore("GameStore", false);
                    byte[] data = rs.getRecord(1);
                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                    fireDelay = dis.readInt();
                    coins = dis.readInt();
                    dis.close();
                    rs.closeRecordStore();
                } catch (Exception e2) {
                    clearVisited();
                    try {
                        rs.closeRecordStore();
                    } catch (Exception e3) { }
                }
            } else if (cmd == 2) {
                setEffect(261, 1);
            } else if (cmd == 3) {
                prepareLevel(1);
                bgmEnabled = true;
            } else if (cmd == 4) {
                setEffect(256, 4);
                bgmEnabled = false;
            } else if (cmd == 5) {
                setEffect(262, 4);
                bgmEnabled = false;
            } else if (cmd == 6) {
                // Places the boards at the tile pairs from pathC, converted to 16.16. The idle and
                // waiting cases use the first pair for the active board; otherwise both boards use
                // the second and third pairs and alive is cleared. Then the draw lists are rebuilt
                // and the play state is reset.
                finished = false;
                clearIntArray(boardHits, 0);
                if (isIdle()) {
                    timedRound = false;
                    boards[activeBoard].placeAt(pathC[0] << 16, pathC[1] << 16);
                } else {
                    timedRound = true;
                    if (isWaiting()) {
                        boards[activeBoard].placeAt(pathC[0] << 16, pathC[1] << 16);
                    } else {
                        alive = false;
                        boards[0].placeAt(pathC[2] << 16, pathC[3] << 16);
                        boards[1].placeAt(pathC[4] << 16, pathC[5] << 16);
                    }
                }
                difficulty = 100;
                difficultyTimer = 0;
                setLayers(boards);
                buildBoard();
                inputCode = 0;
                FloatText.init();
                phase = 1;
                phaseTime = 0;
            } else if (cmd == 7) {
                // Starts looping sound 47, which loadStage releases with 0x90000 | 47 when called
                // without set.
                selectItem(47);
            }
        }
    }

    /**
     * With set, the previous stage's releases are queued first; without it, only sound 47 is
     * stopped and released. The load commands follow in a fixed order: tile tables, stage file,
     * map data, sounds, assets, then board reset (6), geometry snapshot, camera and level start
     * (3).
     */
    private static void loadStage(int arg, boolean set) {
        if (set) {
            unloadStage();
        } else {
            selectItem(-1);
            pushHistory(0x90000 | 47);
        }
        System.gc();
        for (int i = 0; i < 6; ++i) {
            pushHistory(0x500000 | i);
        }
        pushHistory(0x100000 | arg);
        pushHistory(0xE0000 | 0);
        pushHistory(0xE0000 | 1);
        pushHistory(0xE0000 | 2);
        pushHistory(0xE0000 | 3);
        pushHistory(0xE0000 | 4);
        pushHistory(0xE0000 | 5);
        pushHistory(0x50000 | 44);
        pushHistory(0x50000 | 45);
        // The third sound is needed only when there are at least two players, and unloadStage
        // releases it under the same condition.
        if (playerCount >= 2) {
            pushHistory(0x50000 | 46);
        }
        pushHistory(0x40000 | 27);
        pushHistory(0x200000 | 32);
        pushHistory(0x300000 | 30);
        pushHistory(0x30000 | 34);
        pushHistory(0x30000 | 36);
        pushHistory(0x30000 | 35);
        pushHistory(6);
        pushHistory(0x70000 | 0);
        pushHistory(0x70000 | 1);
        pushHistory(0x70000 | 2);
        pushHistory(3);
        String title;
        // Only the idle case gets a title, which shows keyCode + 1 as a one-based number.
        if (isIdle()) {
            title = format1(labels[92], Integer.toString(keyCode + 1));
        } else {
            title = null;
        }
        int state = pushState(1);
        loadMessage = title;
        activateSlot(state, 4);
    }

    /**
     * Drops the stage references and queues releases that mirror loadStage's loads.
     */
    private static void unloadStage() {
        selectItem(-1);
        dataA = null;
        buffer = null;
        spawnTable = null;
        pushHistory(0xB0000 | (20 + level));
        pushHistory(0x90000 | dataOffset);
        // cellSize2 stays null until the first 0x500000 | 0 has run, so this check skips the
        // release loop before any stage has loaded.
        if (cellSize2 != null) {
            int i = cellSize2.length;
            while (--i >= 0) {
                releaseEntry(cellX[i]);
                releaseEntry(bestScores[i]);
                releaseEntry(cellSize2[i]);
            }
        }
        cells = null;
        bulletActive = null;
        bitsA = null;
        bitsB = null;
        bitsC = null;
        bytesOut = null;
        pushHistory(0xF0000 | 1);
        pushHistory(0xF0000 | 2);
        pushHistory(0xC0000 | 44);
        pushHistory(0xC0000 | 45);
        if (playerCount >= 2) {
            pushHistory(0xC0000 | 46);
        }
        pushHistory(0x400000 | 32);
        pushHistory(0x400000 | 30);
        pushHistory(0xA0000 | 34);
        pushHistory(0xA0000 | 36);
        pushHistory(0xA0000 | 35);
        pushHistory(0x40000 | 19);
    }

    /**
     * Starts a fresh slot list of 90 entries and a draw list with room for those plus the boards.
     * The boards are added from the last index down, so actors[0] is the last board.
     */
    private static void setLayers(Player[] boards) {
        sprites = new Actor[90];
        layers = boards;
        actors = new Actor[sprites.length + layers.length];
        actorCount = 0;
        int i = layers.length;
        while (--i >= 0) {
            addSprite(layers[i]);
        }
    }

    /**
     * Every occupied slot is updated before sorting, so the depth and height values used below are
     * current.
     */
    private static void sortSprites() {
        int i = sprites.length;
        while (--i >= 0) {
            Actor entry;
            if ((entry = sprites[i]) != null) {
                entry.update();
            }
        }
        // insertion sort of the draw list by depth, then height, then order
        i = 1;
        while (i < actorCount) {
            Actor actor = actors[i];
            int j;
            for (j = i; j > 0; --j) {
                Actor previous = actors[j - 1];
                int depthDiff = previous.screenX() - actor.screenX();
                int heightDiff = previous.screenY() - actor.screenY();
                // Stops moving left when the previous actor has greater depth, or the same depth
                // and smaller height, or the same depth and height and an order that is not
                // larger. This gives descending depth, then ascending height, then ascending
                // order; for example, a previous depth of 5 keeps an actor of depth 3 after it.
                if (depthDiff >= 0
                        && (depthDiff != 0 || (heightDiff != 0 || previous.kind <= actor.kind) && heightDiff <= 0)) {
                    break;
                }
            }
            int k = i;
            while (--k >= j) {
                actors[k + 1] = actors[k];
            }
            actors[j] = actor;
            ++i;
        }
    }

    /**
     * Fills the first empty slot and appends to the draw list, doubling either array when it is
     * full. A newly added actor goes at the end of the draw list until the next sort.
     */
    private static void addSprite(Actor actor) {
        int idx = 0;
        while (idx < sprites.length && sprites[idx] != null) {
            ++idx;
        }
        if (idx >= sprites.length) {
            sprites = resizeCells(sprites, 2 * sprites.length);
        }
        sprites[idx] = actor;
        if (actorCount == actors.length) {
            actors = resizeCells(actors, 2 * actors.length);
        }
        actors[actorCount++] = actor;
    }

    /**
     * Matches by reference, shifts later entries down so the sorted order is kept, and clears the
     * actor's slot. An actor that is not present leaves both lists unchanged.
     */
    public static final void removeSprite(Actor sprite) {
        int i = actorCount;
        while (--i >= 0) {
            if (actors[i] != sprite) {
                continue;
            }
            --actorCount;
            int k = i;
            while (k < actorCount) {
                actors[k] = actors[k + 1];
                ++k;
            }
            break;
        }
        i = sprites.length;
        while (--i >= 0) {
            if (sprites[i] != null && sprites[i] == sprite) {
                sprites[i] = null;
                break;
            }
        }
    }

   /*
    * Loads game data from jar resources and draws it. Resources are found by number through
    * resourceNames, either as plain files or as "pack:index" entries inside packed files. From them
    * it reads the string table, frame definitions and settings records, and it lays out and draws
    * text with inline images, frame sprites and numbered cells. Frames are read lazily by loadFrame
    * into static tables indexed by the slot it returns, and drawSegments draws them by placing each
    * part through drawTile. Text drawing is two-phase: layoutText fills textLines, lineOffsets,
    * textHeight and textViewHeight, which drawText and getLineScroll then read. So layoutText must
    * run first, and scrollPos holds a 16.16 fixed-point pixel offset.
    *
    * Holds all of its state in static fields, so every method works on one shared set of tables for
    * the whole application.
    */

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
    * soundEnabled must be copied into musicOn after stopAll and before processSelection, so
    * that processSelection sees the new value.
    */
   private static void toggleSound() {
      soundEnabled = !soundEnabled;
      stopAll();
      musicOn = soundEnabled;
      processSelection();
   }

   /**
    * Integer arithmetic, for example 3 * 100 / 4 = 75; values above 4 give results above 100.
    */
   private static int getVolumePercent() {
      return volumeLevel * 100 / 4;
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
         labels = new String[(in = new DataInputStream(openResource(fileOffset))).readUnsignedByte()];
         for (fileOffset = 0; fileOffset < labels.length; fileOffset++) {
            labels[fileOffset] = in.readUTF();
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
         out.writeBoolean(soundOn2);
         out.writeInt(volumeLevel);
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
      textFont = loadFont(42);
      textChars = text.toCharArray();
      lastScroll = 0;

      try {
         int font = loadFont(43);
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
                     font = loadFont(42 + (chars[pos] - '0'));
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
                     lineWidth += fontInfo[font + 5];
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
                  above = max(above, height - ascent);
                  continue;
               }

               if ((flags & 2) != 0) {
                  int half = (height - ascent) / 2;
                  above = max(above, half);
                  below = max(below, height - ascent - half);
                  continue;
               }

               below = max(below, height - ascent);
            }
         }

         y = lineTop + (ascent + above + below);
      }

      contentHeight = y;
      // The visible height is the full text height, capped at maxHeight; getLineScroll relies on
      // the difference between the two.
      textViewHeight = min(maxHeight, y);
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
      int scroll = lastScroll >> 16;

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
                  above = max(above, imgHeight - ascent);
                  continue;
               }

               if ((flags & 2) != 0) {
                  above = max(above, (imgHeight - ascent) / 2);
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
               boolean bitmapFont = fontInfo[font + 0] == -2;
               int fontImageIdx = fontInfo[font + 15];
               int letterOffsetX = fontInfo[font + 5];

               for (int ch = startIdx; ch < endIdx; ch++) {
                  int index;
                  // Characters that have no glyph, or that use a non-bitmap font, are neither
                  // drawn nor advanced here. The line still advances by charsWidth once the run is
                  // drawn.
                  if ((index = charIndex(font, text[ch])) != -1 && bitmapFont) {
                     drawCell(fontImageIdx, graphics, index, penX, rowY);
                     if (fontWidths[font] == null) {
                        penX += getFixedCharWidth(font) + letterOffsetX;
                     } else {
                        penX += fontWidths[font][index] + letterOffsetX;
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
      return min(lineOffsets[line] << 16, (contentHeight << 16) - (textViewHeight << 16));
   }

   /*
    * Keeps the whole game's state in static fields and provides the helpers that act on it. It reads
    * a level header into a 16.16 origin and a spawn table, and projects grid cells to screen pixels.
    * It turns key bits into move codes and runs a two-device packet exchange whose step is held in
    * boardSpan. It stores two ints in a record store, builds a square board of hazards and markers
    * from byte pairs, and finds lines of three or more matching pieces. readLevelHeader must run
    * before screenX and screenY, and buildBoard before extendRun, because each reads fields the other
    * sets.
    *
    * Every member is static, so each call below reads and writes the same shared state.
    */

    /**
     * Scans indexTable from the end toward the start while entries are at or above the limit, then
     * returns the next index, capped at the last one. For example, entries {0, 50, 90} with limit
     * 70 stop at index 1 and return 2. If every entry is at or above the limit, the result is 0.
     */
    private static int lastVisibleSegment() {
      if (textLines == null) {
         return 0;
      } else {
         // The shift pair keeps the difference baseX - offsetX as a signed 16-bit value, for
         // example 100 - 30 gives 70.
         int limit = (contentHeight << 16) - (textViewHeight << 16) >> 16;
         int index;
         for(index = textLines.length - 1; index >= 0 && lineOffsets[index] >= limit; index--) {
         }

         // With an empty gridCells the loop starts at -1, so this returns min(0, -1), which is -1.
         return min(index + 1, textLines.length - 1);
      }
   }

   public static final int min(int first, int second) {
      int result;
      if (first < second) {
         result = first;
      } else {
         result = second;
      }

      return result;
   }

   private static int max(int first, int second) {
      int result;
      if (first > second) {
         result = first;
      } else {
         result = second;
      }

      return result;
   }

   /**
    * Maps value into [low, high). Java's % keeps the dividend's sign, so a negative remainder gets
    * the range added once. For example, wrap(9, 2, 5) gives 2 + 7 % 3 = 3, and wrap(-1, 0, 4)
    * gives -1 + 4 = 3. Equal bounds throw ArithmeticException.
    */
   public static final int wrap(int value, int low, int high) {
      return (value = low + (value - low) % (high - low)) >= low ? value : value + (high - low);
   }

   /**
    * The result always lies in 0..high whatever low is. For example, clamp(-5, 3, 10) gives 0 and
    * clamp(12, 3, 10) gives 10.
    */
   private static int clamp(int value, int low, int high) {
      int result = value;
      if (value < 0) {
         result = 0;
      }

      if (result > high) {
         result = high;
      }

      return result;
   }

   public static final boolean inBounds(int x, int y, int width, int height, int pointX, int pointY) {
      return pointX >= 0 && pointX <= width + 0 && pointY >= 0 && pointY <= height + 0;
   }

   private static boolean isInRange(int value, int low, int high) {
      return value >= 1 && value <= high;
   }

   /**
    * The remainder lies strictly between -(high - low) and high - low, and abs folds it into
    * 0..high-low-1. For example, with low 0 and high 100 the result is 0..99. Equal bounds throw
    * ArithmeticException.
    */
   public static final int randomInRange(Random source, int low, int high) {
      return low + Math.abs(source.nextInt() % (high - low));
   }

   public static final boolean randomBool(Random source) {
      // Uses only the lowest bit of the next int.
      return (source.nextInt() & 1) == 1;
   }

   /**
    * Because the draw is 0..99, a percent of 0 never succeeds and 100 always does.
    */
   public static final boolean randomChance(Random source, int percent) {
      return randomInRange(source, 0, 100) < percent;
   }

   /**
    * Copies the shorter prefix, so growing leaves null slots at the end and shrinking drops the
    * tail.
    */
   private static Actor[] resizeCells(Actor[] source, int size) {
      Actor[] resized = new Actor[size];
      System.arraycopy(source, 0, resized, 0, Math.min(source.length, size));
      return resized;
   }

   private static String expandPlaceholders(String text) {
      // Each two-character token is passed to replaceAll in the fixed order L, R, A, U, D, I, each
      // with its label from 129 to 134.
      text = replaceAll(text, "%L", labels[129]);
      text = replaceAll(text, "%R", labels[130]);
      text = replaceAll(text, "%A", labels[131]);
      text = replaceAll(text, "%U", labels[132]);
      text = replaceAll(text, "%D", labels[133]);
      return replaceAll(text, "%I", labels[134]);
   }

   // Positions are read as whole cells and kept in 16.16 fixed point.
   private static final void readLevelHeader(DataInputStream stream) throws IOException {
      level = stream.readUnsignedByte();
      // lastBlock is always five more than the level number read here.
      lastBlock = 5 + level;
      // A byte of 3 becomes 0x30000, which is exactly three cells in 16.16.
      originX = stream.readUnsignedByte() << 16;
      originY = stream.readUnsignedByte() << 16;
      gridSize = stream.readUnsignedByte();
      // The camera bases are fixed here from the origin. screenX and screenY depend on them, so
      // the header must be read first.
      cameraBaseX = tileOffset(originX, originY);
      cameraBaseY = halfTileOffset(originY);
      int spawnTotal = stream.readUnsignedByte();
      int position = 0;
      // Each spawn takes three slots: its first byte as read, then its horizontal and vertical
      // pixel offsets.
      spawnTable = new int[spawnTotal * 3];

      int remaining = spawnTotal;
      while (--remaining >= 0) {
         spawnTable[position++] = stream.readUnsignedByte();
         // Shifting by 15 instead of 16 makes one byte unit half a cell, so a byte of 3 becomes
         // 1.5 cells (0x18000).
         int spawnX = stream.readUnsignedByte() << 15;
         int spawnY = stream.readUnsignedByte() << 15;
         spawnTable[position++] = tileOffset(spawnX, spawnY);
         spawnTable[position++] = halfTileOffset(spawnY);
      }

   }

   /**
    * x << 5 >> 16 turns a 16.16 cell count into 32 pixels per cell. The extra 16 is removed on
    * even rows, which gives odd rows a half-tile shift. For example, x 2.0 on row 1 gives 16 + 64
    * = 80, and on row 2 it gives 64.
    */
   private static int tileOffset(int x, int y) {
      int offset = 16 + (x << 5 >> 16);
      if ((y >> 16) % 2 == 0) {
         offset -= 16;
      }

      return offset;
   }

   private static int halfTileOffset(int y) {
      // Halving first, then scaling by 16, gives 8 pixels per cell. For example, y 3.0 (196608)
      // becomes 98304, then 1572864, then 24.
      return y / 2 << 4 >> 16;
   }

   public static final int screenX(int x, int y) {
      // Horizontal pixels grow by 16 per unit of (x - y). For example, x 2.0 and y 1.0 add 16
      // before the camera and scroll terms.
      return 0 + cameraBaseX - scrollX + (x - y << 4 >> 16);
   }

   public static final int screenY(int x, int y) {
      // Vertical pixels grow by 8 per unit of (x + y), so x 2.0 and y 1.0 add 24. Together with
      // screenX this forms a diamond projection.
      return mapOffsetY + cameraBaseY - 1 - scrollY + (x + y << 3 >> 16);
   }

   /**
    * Returns a move code, or -1 when no bit is set. Only the lowest four bits of GameView.keyState
    * are used, so bit 16 can only come from the latched inputCode.
    */
   private static int readKeyState() {
      byte direction = -1;
      int keys;
      // The checks set the priority: bit 8 beats 4, then 1, then 2, then 16. For example, keys 12
      // gives 1.
      if (((keys = GameView.keyState & 15 | inputCode) & 8) != 0) {
         direction = 1;
      } else if ((keys & 4) != 0) {
         direction = 0;
      } else if ((keys & 1) != 0) {
         direction = 2;
      } else if ((keys & 2) != 0) {
         direction = 3;
      } else if ((keys & 16) != 0) {
         direction = 6;
      }

      // The latched code is cleared, so it counts for one read only.
      inputCode = 0;
      return direction;
   }

   /**
    * keyCode is reset before it is used as the index, so play always restarts from keyMapA[0].
    */
   private static void resetLevelState() {
      playerCount = 0;
      gameMode = 0;
      initBoards();
      keyCode = 0;
      startLevel(keyMapA[keyCode]);
   }

   private static void startLevel(int stage) {
      // Progress is saved before currentLevel2 changes. saveProgress writes only when playerCount
      // is 0.
      saveProgress();
      currentLevel2 = stage;
      // keyDelay 7 marks a running stage; advanceIfReady and pollProtocol's error handling both
      // test for it.
      keyDelay = 7;
      loadStage(currentLevel2, false);
   }

   private static boolean isSubStateAdvanced() {
      return playerCount >= 2;
   }

   public static final boolean isVersus() {
      return gameMode == 3;
   }

   private static boolean isIdle() {
      return playerCount == 0;
   }

   private static boolean isWaiting() {
      return playerCount == 1;
   }

   public static final void tryFinish() {
      advanceIfReady(true);
   }

   private static void advanceIfReady(boolean immediate) {
      // && binds tighter than ||, so this fires either during stage play in mode 0 with mainState
      // 2, or in mode 5 while a link step is active. The finished flag lets it fire only once
      // until something clears it.
      if (!finished && (keyDelay == 7 && phase == 2 && mode == 0 || mode == 5 && boardSpan != 0)) {
         finished = true;
         if (immediate) {
            setupMenu(0);
            return;
         }

         // The non-immediate path hands the transition to setEffect instead of going straight to
         // the menu.
         setEffect(257, 1);
      }

   }

   private static void sendMessage(String text) {
      int slot = allocateLinkedSlot(12);
      hasSave = false;
      fresh = false;
      setHead(slot, showPrompt(expandPlaceholders(text), borderStyle, 4));
      setChild(slot, 0, 11);
      setSlot(1, slot);
      // Setting finished here stops any later advanceIfReady call from firing over the message.
      finished = true;
   }

   /**
    * Walks the thresholds from the highest down and returns the first name whose threshold is at
    * or below the score. For example, 700 in the first table stops at 600 and gives labels[102].
    * 12500 in the second table gives labels[110]. Scores below every threshold but 0, including
    * negatives, give the first name.
    */
   private static final String getRankLabel(int score, boolean firstTable) {
      String[] names;
      int[] thresholds;
      int index;
      if (firstTable) {
         names = new String[]{labels[98], labels[99], labels[100], labels[101], labels[102], labels[103], labels[104], labels[105], labels[106], labels[107]};
         thresholds = new int[]{0, 100, 250, 400, 600, 850, 1100, 1800, 3000, 5000};
         index = names.length;

         while (--index >= 0) {
            if (score >= thresholds[index]) {
               return names[index];
            }
         }
      } else {
         names = new String[]{labels[108], labels[109], labels[110], labels[111], labels[112], labels[113], labels[114], labels[115], labels[116], labels[117]};
         thresholds = new int[]{0, 11000, 12000, 13000, 14000, 15000, 16000, 17000, 18000, 19000};
         index = names.length;

         while (--index >= 0) {
            if (score >= thresholds[index]) {
               return names[index];
            }
         }
      }

      return names[0];
   }

   private static void showResult() {
      // When playerCount is 2, only keyDelay changes. Otherwise boardSpan is reset to 2, so the
      // link exchange starts again at its second step.
      if (playerCount == 2) {
         keyDelay = 2;
         setEffect(267, 4);
      } else {
         keyDelay = 1;
         boardSpan = 2;
         setEffect(503, 4);
      }
   }

   private static void startSession() {
      // playerCount becomes 2 on the paused device and 3 on the other, so isIdle is false for the
      // session either way.
      playerCount = paused ? 2 : 3;
      gameMode = colorIndexA == 0 ? 2 : 3;
      // Both devices reach this with the same exchanged colour indices, so they choose the same
      // stage. For example, C 1 and B 2 give index 5.
      int stageIndex = colorIndexC * 3 + colorIndexB;
      initBoards();
      startLevel(keyMapB[stageIndex]);
   }

   // Exchanges one packet with the peer and advances the link state on acknowledgement.
   private static int pollProtocol() {
      int result;
      // A boardSpan of 0 skips the exchange, and result stays 0 with no packet sent or read.
      if (boardSpan != 0) {
         // The paused device sends first and then reads the reply. The other device reads first
         // and then answers.
         if (paused) {
            int sequence = bufferPos;
            byte[] packet;
            // If either buffer already holds the sequence the peer asked for, it is resent
            // unchanged. This repeats a packet the peer did not take.
            if ((bufferA[0] & 0xff) == sequence) {
               packet = bufferA;
            } else if ((bufferB[0] & 0xff) == sequence) {
               packet = bufferB;
            } else {
               // Otherwise the next buffer in turn gets a new payload chosen by the current step:
               // colours, a fresh seed, shotCount, a flag of 1, or the current move code.
               byte[] spare = levelCounter % 2 == 0 ? bufferA : bufferB;
               levelCounter++;
               if (boardSpan == 1) {
                  spare[2] = (byte) colorIndexB;
                  spare[3] = (byte) colorIndexA;
                  spare[4] = (byte) colorIndexC;
               } else if (boardSpan == 3) {
                  int seed = randomInRange(rng, 0, Integer.MAX_VALUE);
                  // The sender reseeds its own rng with the seed it sends, so both generators
                  // match once the peer applies it.
                  rng.setSeed(seed);
                  writeInt(seed, spare, 2);
               } else if (boardSpan == 5) {
                  spare[2] = (byte) shotCount;
               } else if (boardSpan == 7) {
                  spare[2] = 1;
               } else {
                  writeInt(cursor = readKeyState(), spare, 2);
               }

               spare[0] = (byte) sequence;
               packet = spare;
            }

            // Byte 0 carries the packet's sequence and byte 1 carries this side's exchange count.
            packet[1] = (byte) allocCount;
            int sendError;
            if ((sendError = sendPacket(packet)) != 0) {
               result = sendError;
            } else {
               int receiveError;
               if ((receiveError = receivePacket(bonusBytes = new byte[9], 3000L)) != 0) {
                  result = receiveError;
               } else {
                  int retryError;
                  // A peer byte 0 one below allocCount marks a stale packet, so one more packet is
                  // read in its place. For example, allocCount 5 and a peer byte of 4 trigger the
                  // second read.
                  if ((bonusBytes[0] + 1 & 0xff) == (allocCount & 0xff) && (retryError = receivePacket(bonusBytes, 3000L)) != 0) {
                     result = retryError;
                  } else {
                     // The peer's byte 1 becomes the sequence this side must answer next time.
                     bufferPos = bonusBytes[1] & 0xff;
                     result = 0;
                  }
               }
            }
         } else {
            int receiveError;
            if ((receiveError = receivePacket(bonusBytes = new byte[9], 3000L)) != 0) {
               result = receiveError;
            } else {
               int retryError;
               if ((bonusBytes[0] + 1 & 0xff) == (allocCount & 0xff) && (retryError = receivePacket(bonusBytes, 3000L)) != 0) {
                  result = retryError;
               } else {
                  int sequence = bufferPos = bonusBytes[1] & 0xff;
                  byte[] packet;
                  if ((bufferA[0] & 0xff) == sequence) {
                     packet = bufferA;
                  } else if ((bufferB[0] & 0xff) == sequence) {
                     packet = bufferB;
                  } else {
                     byte[] spare = levelCounter % 2 == 0 ? bufferA : bufferB;
                     levelCounter++;
                     // Steps 2 and 4 send only the two header bytes. The payload bytes keep
                     // whatever the buffer held before.
                     if (boardSpan != 2 && boardSpan != 4) {
                        if (boardSpan == 6) {
                           spare[2] = (byte) shotCount;
                        } else if (boardSpan == 8) {
                           spare[2] = 1;
                        } else {
                           writeInt(cursor = readKeyState(), spare, 2);
                        }
                     }

                     spare[0] = (byte) sequence;
                     packet = spare;
                  }

                  // When the peer's count matches ours, the reply asks for the next count.
                  // Otherwise it repeats the current count.
                  if (bonusBytes[0] == (byte) allocCount) {
                     packet[1] = (byte) (allocCount + 1);
                  } else {
                     packet[1] = (byte) allocCount;
                  }

                  int sendError;
                  if ((sendError = sendPacket(packet)) != 0) {
                     result = sendError;
                  } else {
                     result = 0;
                  }
               }
            }
         }
      } else {
         result = 0;
      }

      int error = result;
      if (result == 0) {
         // A step only advances when the peer's byte 0 equals allocCount. peerInStep records whether
         // that match happened.
         if (boardSpan != 0 && (peerInStep = (bonusBytes[0] & 0xff) == allocCount)) {
            ackPending = false;
            if (paused) {
               if (boardSpan == 1) {
                  boardSpan = 3;
               } else if (boardSpan == 3) {
                  // Step 1 moves to 3 and step 3 ends the exchange. Both devices then start the
                  // session with the same seed.
                  boardSpan = 0;
                  startSession();
               } else if (boardSpan == 5) {
                  // Step 5 stays active until the received bonus and the local shotCount are both
                  // non-zero.
                  if ((bonus = bonusBytes[2]) != 0 && shotCount != 0) {
                     boardSpan = 0;
                     showResult();
                  }
               } else if (boardSpan == 7) {
                  boardSpan = 0;
                  // A received flag other than 1 shows labels[128] instead of the result.
                  if (bonusBytes[2] != 1) {
                     setupMessage(23, labels[128], 4);
                  } else {
                     showResult();
                  }
               } else {
                  // In any other step the peer's move code is stored in lastX.
                  lastX = readInt(bonusBytes, 2);
               }
            } else if (boardSpan == 2) {
               // The other device copies the three colour indices in the order they were packed,
               // then waits for the seed at step 4.
               colorIndexB = bonusBytes[2];
               colorIndexA = bonusBytes[3];
               colorIndexC = bonusBytes[4];
               boardSpan = 4;
            } else if (boardSpan == 4) {
               int seed = readInt(bonusBytes, 2);
               rng.setSeed(seed);
               boardSpan = 0;
               startSession();
            } else if (boardSpan == 6) {
               if ((bonus = bonusBytes[2]) != 0 && shotCount != 0) {
                  boardSpan = 0;
                  showResult();
               }
            } else if (boardSpan == 6) {
               finished = false;
               prepareLevel(4);
            } else if (boardSpan == 8) {
               boardSpan = 0;
               if (bonusBytes[2] != 1) {
                  setupMessage(23, labels[128], 4);
               } else {
                  showResult();
               }
            } else {
               lastX = readInt(bonusBytes, 2);
            }

            // The count advances only after a matched reply, wrapping from 255 to 0.
            allocCount = allocCount + 1 & 0xff;
         }
      } else {
         // On a failed send or read, a running stage (keyDelay 7) advances only if mainState is
         // non-zero and no ack is pending. Outside a stage, mode 5 advances on any error code
         // except 7.
         peerInStep = false;
         if (keyDelay == 7) {
            if (phase != 0 && !ackPending) {
               advanceIfReady(false);
            }
         } else if (error != 7 && mode == 5) {
            advanceIfReady(false);
         }
      }

      // Errors are handled inside this method, so the caller always gets 0.
      return 0;
   }

   /**
    * Deletes record 1 and then the whole store before writing. Failures there are ignored, for
    * example when the store does not exist yet. This leaves the new record as the store's only
    * one.
    */
   private static void saveRecord() {
      try {
         RecordStore store = null;
         try {
            (store = RecordStore.openRecordStore("GameStore", false)).deleteRecord(1);
            store.closeRecordStore();
         } catch (Exception e) {
            try {
               // If opening failed, store is still null. The failed close is then swallowed by the
               // inner catch.
               store.closeRecordStore();
            } catch (Exception ignored) {
            }
         }

         RecordStore.deleteRecordStore("GameStore");
      } catch (Exception e) {
      }

      RecordStore store = null;
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out;
         (out = new DataOutputStream(bytes)).writeInt(fireDelay);
         out.writeInt(coins);
         out.close();
         byte[] data = bytes.toByteArray();
         (store = RecordStore.openRecordStore("GameStore", true)).addRecord(data, 0, data.length);
         store.closeRecordStore();
      } catch (Exception e) {
         try {
            store.closeRecordStore();
         } catch (Exception ignored) {
         }
      }
   }

   private static void saveProgress() {
      // Only an idle state (playerCount 0) is saved. The current keyCode and the active board's
      // score replace the stored pair.
      if (playerCount == 0) {
         fireDelay = keyCode;
         coins = boardScores[activeBoard];
         saveRecord();
      }

   }

   /**
    * Resets the saved pair in memory and clears every keyPressed flag. It does not touch the
    * record store.
    */
   private static void clearVisited() {
      coins = 0;
      fireDelay = 0;
      boolean[] pressed;
      int index = (pressed = keyPressed).length;

      while (--index >= 0) {
         pressed[index] = false;
      }
   }

   private static void buildBoard() {
      // The board is square with side gridSize, and span keeps that side for every later
      // index.
      cells = new Actor[(span = gridSize) * span];
      bulletActive = new boolean[span * span];
      coinRainActive = false;
      int index = bitsA.length;

      // Pairs are read from the end, so the later byte of each pair is the row and the earlier one
      // is the column. For example, bitsA {2, 5} places a hazard at row 5, column 2, which is cell
      // 5 * n + 2.
      while (index > 0) {
         byte row = bitsA[--index];
         byte column = bitsA[--index];
         Hazard hazard;
         (hazard = new Hazard()).placeAt(column << 16, row << 16);
         cells[span * row + column] = hazard;
         addSprite(hazard);
      }

      index = bitsB.length;

      while (index > 0) {
         byte row = bitsB[--index];
         byte column = bitsB[--index];
         // Marker cells only set the bulletActive flag and add a sprite. The cells grid is not
         // filled here.
         bulletActive[span * row + column] = true;
         Marker marker;
         (marker = new Marker()).activate(false, column << 16, row << 16);
         addSprite(marker);
      }

      // An empty bitsC sets cellSize to 3. Any entries hand over to startRound2 instead.
      if (bitsC.length == 0) {
         eventKind = 3;
      } else {
         startRound2();
      }

      computeDelay();
   }

   // Counts pieces matching kindMask in line with (column, row) in four directions; marks them when apply is set.
   private static int extendRun(int column, int row, int kindMask, boolean apply) {
      int left = 0;
      int right = 0;
      int horizontalBonus = 0;
      int up = 0;
      int down = 0;
      int verticalBonus = 0;
      int upLeft = 0;
      int downRight = 0;
      int diagonalBonus = 0;
      int downLeft = 0;
      int upRight = 0;
      int antiDiagonalBonus = 0;
      // cellCount is left for the caller. It starts at 1 if the origin cell is flagged in
      // bulletActive and gains each counted line's flagged cells. The origin's own kind is never
      // tested.
      cellCount = bulletActive[span * row + column] ? 1 : 0;
      int x = column;
      int y = row;
      while (true) {
         x--;
         y--;
         Actor actor;
         Creature piece;
         // Each walk stops at the board edge, an empty or dead cell, a piece whose kind shares no
         // bit with kindMask, or a piece already marked. A live cell is cast to Piece.
         if (!isValidPos(x, y) || (actor = cells[span * y + x]) == null || actor.isNotKindFour() || ((piece = (Creature) actor).sprite & kindMask) == 0 || piece.isActive()) {
            break;
         }

         // Flagged cells along this diagonal are counted as bonus, but they only apply if the line
         // qualifies.
         if (bulletActive[span * y + x]) {
            diagonalBonus++;
         }

         upLeft++;
      }

      x = column;
      y = row;
      while (true) {
         x++;
         y++;
         Actor actor;
         Creature piece;
         if (!isValidPos(x, y) || (actor = cells[span * y + x]) == null || actor.isNotKindFour() || ((piece = (Creature) actor).sprite & kindMask) == 0 || piece.isActive()) {
            break;
         }

         if (bulletActive[span * y + x]) {
            diagonalBonus++;
         }

         downRight++;
      }

      x = column;
      y = row;
      while (true) {
         x--;
         y++;
         Actor actor;
         Creature piece;
         if (!isValidPos(x, y) || (actor = cells[span * y + x]) == null || actor.isNotKindFour() || ((piece = (Creature) actor).sprite & kindMask) == 0 || piece.isActive()) {
            break;
         }

         if (bulletActive[span * y + x]) {
            antiDiagonalBonus++;
         }

         downLeft++;
      }

      x = column;
      y = row;
      while (true) {
         x++;
         y--;
         Actor actor;
         Creature piece;
         if (!isValidPos(x, y) || (actor = cells[span * y + x]) == null || actor.isNotKindFour() || ((piece = (Creature) actor).sprite & kindMask) == 0 || piece.isActive()) {
            break;
         }

         if (bulletActive[span * y + x]) {
            antiDiagonalBonus++;
         }

         upRight++;
      }

      x = column;
      y = row;
      while (true) {
         x--;
         Actor actor;
         Creature piece;
         if (!isValidPos(x, y) || (actor = cells[span * y + x]) == null || actor.isNotKindFour() || ((piece = (Creature) actor).sprite & kindMask) == 0 || piece.isActive()) {
            break;
         }

         if (bulletActive[span * y + x]) {
            horizontalBonus++;
         }

         left++;
      }

      x = column;
      y = row;
      while (true) {
         x++;
         Actor actor;
         Creature piece;
         if (!isValidPos(x, y) || (actor = cells[span * y + x]) == null || actor.isNotKindFour() || ((piece = (Creature) actor).sprite & kindMask) == 0 || piece.isActive()) {
            break;
         }

         if (bulletActive[span * y + x]) {
            horizontalBonus++;
         }

         right++;
      }

      x = column;
      y = row;
      while (true) {
         y--;
         Actor actor;
         Creature piece;
         if (!isValidPos(x, y) || (actor = cells[span * y + x]) == null || actor.isNotKindFour() || ((piece = (Creature) actor).sprite & kindMask) == 0 || piece.isActive()) {
            break;
         }

         if (bulletActive[span * y + x]) {
            verticalBonus++;
         }

         up++;
      }

      x = column;
      y = row;
      while (true) {
         y++;
         Actor actor;
         Creature piece;
         if (!isValidPos(x, y) || (actor = cells[span * y + x]) == null || actor.isNotKindFour() || ((piece = (Creature) actor).sprite & kindMask) == 0 || piece.isActive()) {
            break;
         }

         if (bulletActive[span * y + x]) {
            verticalBonus++;
         }

         down++;
      }

      int total = 0;
      // A line counts only when at least two other pieces join the origin, that is, three in a
      // row.
      if (left + right >= 2) {
         if (apply) {
            // Marking starts at the leftmost end and covers the origin too.
            int markX = column - left;
            int markY = row;
            int remaining = left + right + 1;
            while (--remaining >= 0) {
               ((Creature) cells[span * markY + markX]).startFall();
               markX++;
            }
         }

         // For example, left 1 and right 1 give 2 here. Adding up 2 and down 0 from the vertical
         // line makes 4, and the final step below returns 5.
         total = 0 + (left + right);
         cellCount += horizontalBonus;
      }

      if (up + down >= 2) {
         if (apply) {
            int markX = column;
            int markY = row - up;
            int remaining = up + down + 1;
            while (--remaining >= 0) {
               ((Creature) cells[span * markY + markX]).startFall();
               markY++;
            }
         }

         total += up + down;
         cellCount += verticalBonus;
      }

      if (upLeft + downRight >= 2) {
         if (apply) {
            int markX = column - upLeft;
            int markY = row - upLeft;
            int remaining = upLeft + downRight + 1;
            while (--remaining >= 0) {
               ((Creature) cells[span * markY + markX]).startFall();
               markY++;
               markX++;
            }
         }

         total += upLeft + downRight;
         cellCount += diagonalBonus;
      }

      if (downLeft + upRight >= 2) {
         if (apply) {
            // The anti-diagonal is marked from its lower-left end, moving up and to the right.
            int markX = column - downLeft;
            int markY = row + downLeft;
            int remaining = downLeft + upRight + 1;
            while (--remaining >= 0) {
               ((Creature) cells[span * markY + markX]).startFall();
               markY--;
               markX++;
            }
         }

         total += downLeft + upRight;
         cellCount += antiDiagonalBonus;
      }

      // The starting piece counts once a run is found.
      if (total > 0) {
         total++;
      }

      return total;
   }

   /*
    * Runs the board logic of a tile-matching game on a square grid of actors. The grid is the flat
    * array cells, indexed span*y+x, and only the interior from 1 to span-2 on each axis is ever
    * scanned. Placement and movement helpers move creatures between grid slots and start their
    * animations in 16.16 fixed-point coordinates (cell << 16). settleSquare scores runs into
    * per-board totals through addScore, and addScore lowers difficulty, which in turn shortens the
    * delay that computeDelay sets for the target marker. The spawn helpers, the event fields and the
    * menu builders all share the same static state, so initBoards must run before any method that
    * reads boards.
    */

    /**
     * Scores the runs through cell (y0, y1) for board x1, where -1 means no single owner. For the
     * wildcard kind 5 every kind is tried; otherwise only the cell's own kind is. A run of n is
     * worth 10*n*(n+1)/2, multiplied by 2*bonus when the bonus is positive, so n=3 with bonus 2
     * gives 60*4=240.
     */
    public static final void settleSquare(int x1, int y0, int y1) {
        int scores[] = new int[5];
        int bonuses[] = new int[5];
        byte kind = ((Creature)cells[span * y1 + y0]).kind2;
        if(kind == 5) {
            for(byte i = 5; --i >= 0;) {
                int score = extendRun(y0, y1, Creature.kindFrames[i], true);
                scores[i] = score;
                bonuses[i] = cellCount;
                consumeToken(score, i);
            }

        } else {
            int score = extendRun(y0, y1, Creature.kindFrames[kind], true);
            scores[kind] = score;
            bonuses[kind] = cellCount;
            consumeToken(score, kind);
        }
        // Versus: kind 0 gives a shared base, kind 1 feeds pts[0] and kind 3 feeds pts[1],
        // and each board is paid the entry that matches its skin.
        if(isVersus()) {
            int i0 = scores[0];
            int base = i0 * 10 * (i0 + 1) / 2;
            if(bonuses[0] > 0) {
                base *= 2 * bonuses[0];
            }
            int pts[] = new int[2];
            pts[0] = scores[1];
            pts[0] = 10 * pts[0] * (pts[0] + 1) / 2;
            if(bonuses[1] > 0) {
                pts[0] *= 2 * bonuses[1];
            }
            pts[1] = scores[3];
            pts[1] = 10 * pts[1] * (pts[1] + 1) / 2;
            if(bonuses[3] > 0) {
                pts[1] *= 2 * bonuses[3];
            }
            int t5;
            // With no owner, no doubling or base is added, and board 0 and then board 1 each
            // collect the entry for their own skin.
            if(x1 == -1) {
                x1 = 0;
                t5 = boards[0].skin;
            } else {
                t5 = boards[x1].skin;
                // The owner's skin entry is doubled and receives the base, while the other entry
                // is only doubled.
                if(t5 == 0) {
                    pts[0] = 2 * pts[0] + base;
                    pts[1] = 2 * pts[1];
                } else {
                    pts[1] = 2 * pts[1] + base;
                    pts[0] = 2 * pts[0];
                }
            }
            if(pts[t5] > 0 && x1 < boards.length) {
                FloatText.addNumber(boards[x1].posX, boards[x1].posY, addScore(x1, pts[t5]), t5);
                if(activeBoard == x1) {
                    startBlink();
                }
            }
            // Pays the opposing board next, so it also reaches index 1 when the owner was board 0.
            x1 = 1 - x1;
            if(x1 < boards.length && pts[t5 = boards[x1].skin] > 0) {
                FloatText.addNumber(boards[x1].posX, boards[x1].posY, addScore(x1, pts[t5]), t5);
                if(activeBoard == x1) {
                    startBlink();
                }
            }
        } else {
            int i0 = 0;
            int i1 = 0;
            int kind1 = 0;
            // Normal phase: adds up every kind's run score, and charges runs longer than 3 with
            // time of 15000*e*(e+1)/2 ms where e=n-3; a run of 5 gives e=2 and 45000 ms, shown as
            // "Time: 45s".
            for(int idx = scores.length; --idx >= 0;) {
                int ev = scores[idx];
                ev = ev * 10 * (ev + 1) / 2;
                if(bonuses[idx] > 0) {
                    ev *= 2 * bonuses[idx];
                }
                i1 += ev;
                if(scores[idx] > 3) {
                    ev = scores[idx] - 3;
                    kind1 += ev * 15000 * (ev + 1) / 2;
                }
            }

            if(timedRound && kind1 > 0) {
                bonusTime += kind1;
                // The shift binds looser than the subtraction, so the text sits one cell up and
                // left of the cell, in fixed point.
                FloatText.addText(y0 - 1 << 16, y1 - 1 << 16, "Time: " + kind1 / 1000 + "s", 2);
            }
            if(i1 > 0) {
                i0 = boards.length;
                // Unowned points are split evenly with integer division, so 25 across two boards
                // pays 12 to each.
                if(x1 == -1){
                    FloatText.addNumber(boards[0].posX, boards[0].posY, addScore(0, i1 / i0), boards[0].skin);
                    if(activeBoard == 0) {
                        startBlink();
                    }
                    if(i0 > 1) {
                        FloatText.addNumber(boards[1].posX, boards[1].posY, addScore(1, i1 / i0), boards[1].skin);
                        if(activeBoard == 1) {
                            startBlink();
                        }
                    }
                } else if(x1 < i0) {
                    FloatText.addNumber(boards[x1].posX, boards[x1].posY, addScore(x1, i1), boards[x1].skin);
                    if(activeBoard == x1) {
                        startBlink();
                    }
                }
            }
        }
    }

    public static final void refreshCell(int x, int y) {
        ((Creature)cells[span * y + x]).startFlee();
    }

    public static final void clearCell(int x, int y) {
        cells[span * y + x] = null;
    }

    /**
     * Moves the creature to its new slot before the bounce starts, so grid queries already see it
     * at the destination; the source id is stored on the creature.
     */
    public static final void relocateCell(int src, int fx, int fy, int tx, int ty, int steps) {
        Creature item = (Creature)cells[span * fy + fx];
        item.setSourceId(src);
        cells[span * fy + fx] = null;
        cells[span * ty + tx] = item;
        item.startBounce(tx << 16, ty << 16, steps);
    }

    /**
     * Same transfer as relocateCell, but the creature glides with moveTo rather than bouncing.
     */
    public static final void moveCellTo(int src, int fx, int fy, int tx, int ty) {
        Creature item = (Creature)cells[span * fy + fx];
        item.setSourceId(src);
        cells[span * fy + fx] = null;
        cells[span * ty + tx] = item;
        item.moveTo(tx << 16, ty << 16);
    }

    public static final boolean isValidPos(int x, int y) {
        return isInRange(x, 1, span - 2) && isInRange(y, 1, span - 2);
    }

    private static boolean isEmptyCell(int x, int y) {
        return cells[span * y + x] == null;
    }

    /**
     * Always true until isSubStateAdvanced holds; after that, only the opposing player standing on
     * the cell blocks it.
     */
    public static final boolean canPlaceFor(int src, int x, int y) {
        return !isSubStateAdvanced() || !boards[1 - src].isAt(x << 16, y << 16);
    }

    private static boolean isFreeAt(int x, int y) {
        return !isSubStateAdvanced() || !boards[0].isAt(x << 16, y << 16) && !boards[1].isAt(x << 16, y << 16);
    }

    /**
     * The cell must be empty or hold an actor of kind below 4, and the opposing player must not
     * block it as in canPlaceFor.
     */
    public static final boolean canMoveTo(int src, int x, int y) {
        Actor it = cells[span * y + x];
        return (it == null || it.kind < 4) && (!isSubStateAdvanced() || !boards[1 - src].isAt(x << 16, y << 16));
    }

    public static final boolean isPassable(int x, int y) {
        Actor it = cells[span * y + x];
        return it == null || it.kind < 4;
    }

    public static final boolean isPlainCell(int x, int y) {
        Actor it = cells[span * y + x];
        return it == null || it.kind == 4;
    }

    public static final Actor cellAt(int x, int y) {
        return cells[span * y + x];
    }

    public static final boolean isDone(int x, int y) {
        Actor it = cells[span * y + x];
        return it != null && it.isKindFour() && ((Creature)it).isIdle();
    }

    public static final boolean isReady(int x, int y) {
        Actor it = cells[span * y + x];
        // Needs a ready kind-four creature with no player on the cell, so applyMode never pushes a
        // creature out from under a player.
        return it != null && it.isKindFour() && ((Creature)it).isReady() && isFreeAt(x, y);
    }

    public static final boolean isOpenCell(int x, int y) {
        // A cell is open only if it is empty, is not the active target marker cell, and has no
        // player standing on it.
        return isEmptyCell(x, y) && !isSpecialCell(x, y) && isFreeAt(x, y);
    }

    private static boolean isSpecialCell(int x, int y) {
        return x == targetX && y == targetY && targetActive;
    }

    public static final boolean isSingleCell(int x, int y) {
        Actor it = cells[span * y + x];
        return it != null && it.kind == 1;
    }

    /**
     * Precondition: the cell holds a Ghost, since the cast fails otherwise. The ghost is finished
     * and unregistered before its slot is cleared, and its variant is returned.
     */
    public static final int takeCell(int x, int y) {
        Ghost it = (Ghost)cells[span * y + x];
        int variant = it.variant;
        it.finishAction();
        removeSprite(it);
        cells[span * y + x] = null;
        return variant;
    }

    /**
     * Fills every empty interior cell that is not the target and passes hasChanged with a
     * variant-7 ghost, then starts event 1 on timeouts[7].
     */
    public static void fillBoard() {
        for(int t0 = span - 1; --t0 > 0;) {
            for(int t1 = span - 1; --t1 > 0;) {
                if(cells[span * t0 + t1] == null && !isSpecialCell(t1, t0) && hasChanged(t1, t0)) {
                    Ghost item = new Ghost();
                    item.init(7, t1 << 16, t0 << 16);
                    cells[span * t0 + t1] = item;
                    addSprite(item);
                }
            }

        }

        eventKind = 1;
        bonusTimer = timeouts[7];
        coinRainActive = true;
    }

    public static void setLevelTime(int x5) {
        eventKind = 1;
        bonusTimer = timeouts[x5];
    }

    /**
     * Picks a start index: with wildEnabled, a successful randomChance(rng, 20) picks the last
     * bytesOut entry and clears boss, which lets kind 5 be chosen; otherwise kind 5 is skipped.
     */
    private static void spawnCell(int x, int y) {
        int idx = 0;
        boolean boss = true;
        if(wildEnabled) {
            if(randomChance(rng, 20)) {
                idx = bytesOut.length - 1;
                boss = false;
            } else {
                idx = randomInRange(rng, 0, bytesOut.length - 1);
            }
        } else {
            idx = randomInRange(rng, 0, bytesOut.length);
        }
        byte ch = bytesOut[idx];
        int i;
        // pick the first kind that does not immediately complete a run
        for(i = bytesOut.length; --i >= 0; ch = bytesOut[idx]) {
            // Kind 5 is passed over while boss is true; the increment expression reloads ch from
            // the advanced index.
            if(ch == 5 && boss) {
                idx = wrap(idx + 1, 0, bytesOut.length);
                continue;
            }
            byte ch1 = ch;
            int x1 = x;
            int y1 = y;
            int cnt1 = 0;
            if(ch1 == 5) {
                for(int i1 = 5; --i1 >= 0;) {
                    cnt1 += extendRun(x1, y1, Creature.kindFrames[i1], false);
                }

            } else {
                cnt1 += extendRun(x1, y1, Creature.kindFrames[ch1], false);
            }
            // extendRun with false only counts, so a zero result means this kind would not form a
            // run here.
            if(cnt1 == 0) {
                break;
            }
            // Advances cyclically except on the last try, so when every kind forms a run, ch stays
            // on the last kind tested.
            if(i > 0) {
                idx = wrap(idx + 1, 0, bytesOut.length);
            }
        }

        Creature item = new Creature();
        item.spawn(ch, x << 16, y << 16);
        cells[span * y + x] = item;
        addSprite(item);
        item.startFreeze();
    }

    /**
     * Delay is 1000 + 20*difficulty ms, so difficulty 50 gives 2000 and 100 gives 3000.
     */
    private static void computeDelay() {
        int d = 1000 + (difficulty * 2000) / 100;
        targetTimer = d;
        targetActive = false;
    }

    /**
     * Counts the occupied interior cells first; a full board makes no marker and raises the
     * warning unless this is a boss stage.
     */
    private static final void spawnTarget() {
        int cnt = 0;
        for(int y0 = span - 1; --y0 > 0;) {
            for(int x0 = span - 1; --x0 > 0;) {
                if(cells[span * y0 + x0] != null) {
                    cnt++;
                }
            }

        }

        int n5 = (span - 2) * (span - 2);
        if(n5 == cnt) {
            if(!coinRainActive) {
                showWarning();
            }
            return;
        }
        // Starts at a random cell and scans row by row with wrap-around; when x wraps back to 1, y
        // moves down one row. At most n5 cells are checked, and an empty one exists because cnt <
        // n5.
        int x1 = randomInRange(rng, 1, span - 1);
        int y1 = randomInRange(rng, 1, span - 1);
        int b0 = n5;
        for(; b0 > 0; b0--) {
            if(isEmptyCell(x1, y1)) {
                targetX = x1;
                targetY = y1;
                break;
            }
            if((x1 = wrap(x1 + 1, 1, span - 1)) == 1) {
                y1 = wrap(y1 + 1, 1, span - 1);
            }
        }

        // The marker stays for 4000 ms, which is longer than any delay from computeDelay.
        int pts = 4000;
        targetTimer = pts;
        targetActive = true;
        Marker item = new Marker();
        item.activate(true, targetX << 16, targetY << 16);
        addSprite(item);
    }

    private static void spawnBonus() {
        int i = 0;
        for(int y0 = span - 1; --y0 > 0;) {
            for(int x0 = span - 1; --x0 > 0;) {
                if(cells[span * y0 + x0] != null || isSpecialCell(x0, y0) || !hasChanged(x0, y0)) {
                    i++;
                }
            }

        }

        int j = (span - 2) * (span - 2);
        // Gives up when fewer than two interior cells remain by this count.
        if(i + 1 >= j) {
            return;
        }
        int cx = randomInRange(rng, 1, span - 1);
        int cy = randomInRange(rng, 1, span - 1);
        // Scans with wrap-around for an empty, unmarked cell that passes hasChanged, and j counts
        // the tries left.
        for(; j > 0 && (cells[span * cy + cx] != null || isSpecialCell(cx, cy) || !hasChanged(cx, cy)); j--) {
            if((cx = wrap(cx + 1, 1, span - 1)) == 1) {
                cy = wrap(cy + 1, 1, span - 1);
            }
        }

        // j reaches zero only when the whole scan found no usable cell.
        if(j == 0) {
            return;
        }
        Ghost item = new Ghost();
        item.init(bitsC[randomInRange(rng, 0, bitsC.length)], cx << 16, cy << 16);
        cells[span * cy + cx] = item;
        addSprite(item);
        eventKind = 2;
    }

    public static final void clearCellAt(int x, int y) {
        cells[span * y + x] = null;
    }

    public static final void startRound2() {
        coinRainActive = false;
        eventKind = 0;
        // Picks a random wait of 5000 to about 10000 ms in steps of 100, so a roll of 73 gives
        // 7300.
        bonusTimer = randomInRange(rng, 50, 100) * 100;
    }

    public static final void finishAll() {
        for(int t0 = span - 1; --t0 > 0;) {
            for(int t1 = span - 1; --t1 > 0;) {
                Actor it = cells[span * t0 + t1];
                // Only inactive kind-four creatures are suspended, which leaves running animations
                // alone.
                if(it != null && it.isKindFour() && !((Creature)it).isActive()) {
                    ((Creature)it).suspend();
                }
            }

        }

        startBlink();
    }

    /**
     * Handles the 5x5 square around (cx, cy), clipped to the interior: for cx=1, x goes from 3
     * down to 1. Hazards are finished and inactive creatures are paused.
     */
    public static final void processRegion(int cx, int cy) {
        int minX = max(cx - 2, 1);
        int minY = max(cy - 2, 1);
        for(int t0 = min(cy + 2 + 1, span - 1); --t0 >= minY;) {
            for(int t1 = min(cx + 2 + 1, span - 1); --t1 >= minX;) {
                Actor it = cells[span * t0 + t1];
                if(it == null) {
                    continue;
                }
                if(it.kind == 5) {
                    ((Hazard)it).finish();
                    continue;
                }
                if(it.kind == 4 && !((Creature)it).isActive()) {
                    ((Creature)it).pause();
                }
            }

        }

        startBlink();
    }

    public static final void applyMode(int bl, int cx, int cy) {
        if(level == 0) {
            // pairs of (from, to) offsets, read from the end
            int offX[] = {
                0, -1, 0, -2, 1, 0, 2, 0, 0, 1,
                0, 2, -1, 0, -2, 0
            };
            // Each group of four gives (x0, y0, x1, y1) offsets; the last group (-1,0,-2,0) pushes
            // a ready creature on the left one cell further left, and the others do the same
            // upward, right and down.
            for(int i = offX.length; i > 0;) {
                int y1 = cy + offX[--i];
                int x1 = cx + offX[--i];
                int y0 = cy + offX[--i];
                int x0 = cx + offX[--i];
                if(isValidPos(x1, y1) && isReady(x0, y0) && isOpenCell(x1, y1)) {
                    moveCellTo(bl, x0, y0, x1, y1);
                }
            }

            startBlink();
        } else
        if(level == 1) {
            int minX = max(cx - 1, 1);
            int minY = max(cy - 1, 1);
            int t0 = min(cy + 1 + 1, span - 1);
            while(--t0 >= minY) {
                int t1 = min(cx + 1 + 1, span - 1);
                while(--t1 >= minX) {
                    Actor it = cells[span * t0 + t1];
                    if(it != null && it.kind == 4) {
                        Creature corr = (Creature)it;
                        if(corr.isIdle()) {
                            corr.setSourceAndWait(bl);
                        }
                    }
                }
            }

        } else {
            int minX = max(cx - 1, 1);
            int minY = max(cy - 1, 1);
            int t0 = min(cy + 1 + 1, span - 1);
            while(--t0 >= minY) {
                int t1 = min(cx + 1 + 1, span - 1);
                while(--t1 >= minX) {
                    Actor it = cells[span * t0 + t1];
                    if(it != null && it.kind == 4) {
                        Creature corr = (Creature)it;
                        if(corr.isIdle()) {
                            corr.startFall();
                        }
                    }
                }
            }

            startBlink();
        }
    }

    private static void initBoards() {
        // playerCount 3 makes board 1 active, and that count also falls through to the two-board
        // branch.
        if(playerCount == 3) {
            activeBoard = 1;
        } else {
            activeBoard = 0;
        }
        // With zero or one player a single board is created at index activeBoard, which is 0 in
        // both cases.
        if(playerCount == 0) {
            boards = new Player[1];
            boardScores = new int[1];
            boardHits = new int[1];
            boards[activeBoard] = new Player();
            boards[activeBoard].setSkin(activeBoard);
        } else if(playerCount == 1) {
            boards = new Player[1];
            boardScores = new int[1];
            boardHits = new int[1];
            boards[activeBoard] = new Player();
            boards[activeBoard].setSkin(activeBoard);
        } else {
            boards = new Player[2];
            boardScores = new int[2];
            boardHits = new int[2];
            boards[0] = new Player();
            boards[1] = new Player();
            boards[0].setSkin(0);
            boards[1].setSkin(1);
        }
    }

    private static void setScore(int v) {
        boardScores[activeBoard] = v;
    }

    public static final void finishBoard(int src) {
        boards[1 - src].finishWhenIdle();
    }

    private static void showWarning() {
        phase = 3;
        phaseTime = 0;
        if(isIdle()) {
            FloatText.addStyledText(boards[activeBoard].posX, boards[activeBoard].posY, labels[124], 2, 24);
        }
    }

    /**
     * The board's active action sets the multiplier: kind 2 doubles and kind 3 triples while
     * actionTimer > 0. The result is added to both score and hits.
     */
    public static final int addScore(int src, int pts) {
        int mult = 1;
        if(boards[src].actionTimer > 0) {
            if(boards[src].actionKind == 2) {
                mult = 2;
            } else if(boards[src].actionKind == 3) {
                mult = 3;
            } else {
                mult = 1;
            }
        }
        pts *= mult;
        boardScores[src] += pts;
        boardHits[src] += pts;
        // Every full 100 points taken while isIdle holds removes 10 difficulty, down to 50;
        // difficulty 80 with a timer of 30 plus 250 goes to 60, with 80 left over.
        if(isIdle()) {
            difficultyTimer += pts;
            if(difficultyTimer >= 100) {
                difficulty = max(difficulty - (difficultyTimer / 100) * 10, 50);
                difficultyTimer %= 100;
            }
        }
        return pts;
    }

    private static void updateBoards(int x, int y) {
        int i0 = boards.length;
        while(--i0 >= 0) {
            boards[i0].onTap(x, y);
        }
    }

    /**
     * For runs of length 3 or more outside paint mode, uses one token from the first record whose
     * kind frame bits overlap this kind's, whose minimum is met and whose count is still positive.
     */
    private static void consumeToken(int level, byte kind) {
        if(!timedRound && level >= 3) {
            byte b0 = Creature.kindFrames[kind];
            int i0 = 0;
            int i1 = inventory.length / 3;
            while(--i1 >= 0) {
                if((Creature.kindFrames[inventory[i0]] & b0) != 0 && inventory[i0 + 1] <= level && inventory[i0 + 2] > 0) {
                    inventory[i0 + 2]--;
                    return;
                }
                i0 += 3;
            }

        }
    }

    private static boolean allZero() {
        // Visits only the count byte of each record, at indices 2, 5, 8 and so on, going backward;
        // this assumes the length is a multiple of 3.
        for(int i1 = inventory.length - 1; i1 >= 2; i1 -= 3) {
            if(inventory[i1] > 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns false only when every board has not arrived and has its home cell, the integer part
     * of homeX and homeY, at (cx, cy); spawns use it to keep that cell free.
     */
    private static boolean hasChanged(int cx, int cy) {
        Player p = boards[activeBoard];
        boolean dirty = p.arrived || p.homeX >> 16 != cx || p.homeY >> 16 != cy;
        if(boards.length > 1) {
            p = boards[1 - activeBoard];
            dirty = dirty || p.arrived || p.homeX >> 16 != cx || p.homeY >> 16 != cy;
        }
        return dirty;
    }

    public static final boolean isIdle2() {
        boolean s0 = boards[activeBoard].isWalking();
        if(boards.length > 1) {
            s0 = s0 || boards[1 - activeBoard].isWalking();
        }
        return !s0;
    }

    /**
     * Builds one line per diceData record, as "count x" followed by a dice tag made from the first
     * two bytes. With full set, it adds a sign tag that is 1 when the inventory record at the same
     * offset still has a count.
     */
    private static String describeDice(boolean full) {
        StringBuffer buf = new StringBuffer();
        int i0 = 0;
        int i1 = diceData.length / 3;
        while(--i1 >= 0) {
            buf.append(diceData[i0 + 2] + " x <tu" + diceData[i0] + diceData[i0 + 1] + "DICE>");
            if(full) {
                buf.append(" <tu" + (inventory[i0 + 2] != 0 ? 1 : 0) + "0SIGN>");
            }
            if(i1 > 0) {
                buf.append("\n");
            }
            i0 += 3;
        }

        return buf.toString();
    }

    private static void prepareLevel(int lvl) {
        selectItem(dataOffset);
        int slot = allocSlot(1);
        activateSlot(slot, lvl);
    }

    private static void setupMenu(int v) {
        String itemLabels[] = {
            labels[22], labels[23], labels[24], labels[25], labels[26]
        };
        int rootId = allocateLinkedSlot(8);
        optionSelect = buildTemplateMenu(8);
        String itemLabels2[] = resizeStringArray(itemLabels, itemLabels.length);
        int items[] = resizeIntArray(helpCodes, helpCodes.length);
        // With two or more players the second entry is dropped from both arrays together by
        // shifting left and shrinking by one, so A B C D E becomes A C D E.
        if(playerCount >= 2) {
            String ls2[] = itemLabels2;
            for(int i2 = 1; i2 < ls2.length - 1; i2++) {
                ls2[i2] = ls2[i2 + 1];
            }

            itemLabels2 = resizeStringArray(ls2, ls2.length - 1);
            int is2[] = items;
            for(int i2 = 1; i2 < is2.length - 1; i2++) {
                is2[i2] = is2[i2 + 1];
            }

            items = resizeIntArray(is2, is2.length - 1);
        }
        setItems(itemLabels2, items);
        selectItem2(hudX);
        setHead(rootId, optionSelect);
        setChild(rootId, 1, 10);
        activateSlot(rootId, v);
    }

    private static void buildOptions() {
        String nums[] = {
            labels[32], labels[33]
        };
        String genders[] = {
            labels[34], labels[35], labels[36]
        };
        String items[] = {
            labels[37], labels[38], labels[39]
        };
        // Each label is formatted with its current choice; colorIndexA must stay below 2 and the
        // other two below 3.
        String itemLabels[] = {
            format1(labels[40], nums[colorIndexA]), format1(labels[41], genders[colorIndexB]), format1(labels[42], items[colorIndexC]), labels[43]
        };
        int keys[] = {
            20, 21, 23, 11
        };
        int start = keys.length;
        // With exactly one player the first entry is left out: start becomes 3, the offset becomes
        // 1, and keys 21, 23 and 11 remain.
        if(playerCount == 1) {
            start--;
        }
        String items2[] = new String[start];
        int keys2[] = new int[start];
        start = keys.length - start;
        for(int i2 = items2.length; --i2 >= 0;) {
            items2[i2] = itemLabels[i2 + start];
            keys2[i2] = keys[i2 + start];
        }

        setItems(items2, keys2);
    }

    private static void setupTutorial() {
        int rootId = allocateLinkedSlot(16);
        optionIndex = buildTemplateMenu(16);
        buildOptions();
        selectItem2(0);
        setHead(rootId, optionIndex);
        setChild(rootId, 1, 10);
        activateSlot(rootId, 4);
    }

    private static void setupSettings(int v) {
        selectItem(47);
        int rootId = allocateLinkedSlot(3);
        fadeTimer = buildTemplateMenu(3);
        String itemLabels[] = {
            labels[27], labels[28], labels[29], labels[24], labels[25], labels[30], labels[31]
        };
        // Labels are copied by index into arrays sized by helpFlags, so helpFlags needs at least
        // seven entries.
        int items[] = new int[helpFlags.length];
        String ls[] = new String[items.length];
        int ls0 = 0;
        for(int i2 = 0; i2 < itemLabels.length; i2++) {
            ls[ls0] = itemLabels[i2];
            items[ls0] = helpFlags[i2];
            ls0++;
        }

        setItems(ls, items);
        // Restores the previous highlight from fadeStep, while fadeTimer holds the allocated slot
        // id.
        selectItem2(fadeStep);
        setHead(rootId, fadeTimer);
        setChild(rootId, 1, 15);
        activateSlot(rootId, v);
    }

   /*
    * Builds the game's menu, dialog and results screens, turns their commands into the next screen or
    * game action, and lays out the two corner command labels. Each screen is built the same way:
    * allocateLinkedSlot reserves a slot, setHead attaches a prompt, message, list or paged text,
    * setChild adds command ids, and activateSlot makes it current and starts a 500-unit transition.
    * handleAction dispatches first on the screen id and then on the command. The numbers it passes to
    * setEffect match the command codes handled under screen 31, which builds most of the screens.
    * Static fields such as keyDelay, boardSpan, playerCount and hudX carry choices from one screen to
    * a later one. For example, command 283 uses keyDelay to decide which screen to rebuild.
    */

	/**
	 * Fills the current list with three "label + value" lines: the soundEnabled on/off text, the
	 * getVolumePercent number and the current language name. The command ids come from
	 * stateMapC. handleAction calls this again after each change on screen 5 so the shown values
	 * stay current.
	 */
	private static final void showOptions() {
		String s1 = labels[44];
		String s1_1 = soundEnabled ? labels[45] : labels[46];
		String s2 = labels[47];
		String s2_1 = Integer.toString(getVolumePercent());
		String s3 = labels[48];
		String s3_1 = languageNames[languageIndex];
		setItems(new String[] { GameMidlet.format1(s1, s1_1), GameMidlet.format1(s2, s2_1), GameMidlet.format1(s3, s3_1) }, GameMidlet.stateMapC);
	}

	/**
	 * Builds a two-answer prompt. The answers are commands 14 and 15, and screens 13, 18, 21 and
	 * 27 treat 14 as the confirming choice. keyFlag is copied into hasSave, which makes
	 * getFooterSpace reserve room for the image footer.
	 */
	private static void setupPage(final int screen, final String text, final int flag, final boolean keyFlag) {
		int slot = GameMidlet.allocateLinkedSlot(screen);
		GameMidlet.hasSave = keyFlag;
		GameMidlet.setHead(slot, GameMidlet.showPrompt(text, 0, 1));
		GameMidlet.setChild(slot, 0, 14);
		GameMidlet.setChild(slot, 1, 15);
		GameMidlet.activateSlot(slot, flag);
	}

	/**
	 * Builds a message screen on slot 23 with the single command 11. On screen 23, handleAction
	 * disconnects and returns to the effect-255 screen whatever the command is.
	 */
	private static void setupMessage(final int screen, final String message, final int flag) {
		int slot = GameMidlet.allocateLinkedSlot(23);
		GameMidlet.hasSave = true;
		GameMidlet.setHead(slot, GameMidlet.showMessage(message));
		GameMidlet.setChild(slot, 0, 11);
		GameMidlet.activateSlot(slot, 4);
	}

	/**
	 * Builds six pages of titles and bodies. Argument substitution by formatArgs happens before
	 * expandPlaceholders, so placeholders inside the inserted labels are also expanded. The only
	 * command is 10, which is used as the back choice.
	 */
	private static void setupOptions(final int screen) {
		int slot = GameMidlet.allocateLinkedSlot(screen);
		GameMidlet.hasSave = false;
		GameMidlet.setHead(slot, openPages(new String[] { labels[49], labels[50], labels[51], labels[52], labels[53], labels[54] },
				new String[] { GameMidlet.expandPlaceholders(labels[55]), GameMidlet.expandPlaceholders(GameMidlet.formatArgs(labels[56], new String[] { labels[57], labels[58], labels[59] })),
						GameMidlet.expandPlaceholders(GameMidlet.formatArgs(labels[60], new String[] { labels[61], labels[62], labels[63], labels[64], labels[65], labels[66], labels[67] })),
						GameMidlet.expandPlaceholders(GameMidlet.formatArgs(labels[68], new String[] { labels[69], labels[70], labels[71] })), GameMidlet.expandPlaceholders(labels[72]), GameMidlet.expandPlaceholders(labels[73]) }, minChoice, 4));
		GameMidlet.setChild(slot, 1, 10);
		GameMidlet.activateSlot(slot, 4);
	}

	/**
	 * gameMode picks one of four result templates, so it must be in the range 0 to 3 or the array
	 * index fails.
	 */
	private static void setupResults() {
		int slot = GameMidlet.allocateLinkedSlot(15);
		GameMidlet.setTitle(labels[74], false);
		GameMidlet.hasSave = false;
		String[] formatArgs = { labels[119], labels[120], labels[121], labels[122] };
		String template = formatArgs[GameMidlet.gameMode];
		String formatted;
		if(GameMidlet.gameMode == 0) {
			formatted = GameMidlet.formatArgs(template, new String[] { GameMidlet.describeDice(true), Integer.toString(GameMidlet.boardHits[0]), GameMidlet.allZero() ? labels[123] : labels[124], Integer.toString(GameMidlet.boardScores[0]) });
		} else if(GameMidlet.gameMode == 1) {
			formatted = GameMidlet.format2(template, Integer.toString(GameMidlet.boardHits[0]), GameMidlet.getRankLabel(GameMidlet.boardHits[0], true));
		} else if(GameMidlet.gameMode == 2) {
			formatted = GameMidlet.formatArgs(template, new String[] { Integer.toString(GameMidlet.boardHits[0]), GameMidlet.getRankLabel(GameMidlet.boardHits[0], true), Integer.toString(GameMidlet.boardHits[1]), GameMidlet.getRankLabel(GameMidlet.boardHits[1], true),
					Integer.toString(GameMidlet.boardHits[0] + GameMidlet.boardHits[1]), GameMidlet.getRankLabel(GameMidlet.boardHits[0] + GameMidlet.boardHits[1], true) });
		} else {
			// Hit difference of the active board over the other board. For example, activeBoard 0
			// with hits {5, 3} gives 2, which selects labels[126]. Zero selects labels[125] and a
			// negative value selects labels[127].
			final int power = GameMidlet.boardHits[GameMidlet.activeBoard] - GameMidlet.boardHits[1 - GameMidlet.activeBoard];
			formatted = GameMidlet.formatArgs(template, new String[] { Integer.toString(GameMidlet.boardHits[0]), GameMidlet.getRankLabel(GameMidlet.boardHits[0], true), Integer.toString(GameMidlet.boardHits[1]), GameMidlet.getRankLabel(GameMidlet.boardHits[1], true),
					power == 0 ? labels[125] : (power > 0 ? labels[126] : labels[127]) });
		}
		GameMidlet.setHead(slot, GameMidlet.showPrompt(formatted, 0, 4));
		// A local value that only records whether command 10 should be added. The default first
		// command is 11, and it becomes 18 when isIdle holds and allZero does not.
		int keyCode = -1;
		int score = 11;
		if(GameMidlet.isIdle()) {
			if(!GameMidlet.allZero()) {
				score = 18;
			}
			// Command 10 is offered only while keyCode is below 15. Screen 15 handles keyCode 15
			// on command 11 by saving a record instead of starting another level.
			if(GameMidlet.keyCode < 15) {
				keyCode = 10;
			}
		}
		GameMidlet.setChild(slot, 0, score);
		if(keyCode != -1) {
			GameMidlet.setChild(slot, 1, 10);
		}
		GameMidlet.activateSlot(slot, 4);
	}

	/**
	 * Shows board 0's score with its rank label and offers only command 10. Screen 14 answers any
	 * command by clearing keyDelay and returning through effect 255.
	 */
	private static void setupBoardScore() {
		int slot = GameMidlet.allocateLinkedSlot(14);
		GameMidlet.hasSave = false;
		GameMidlet.setHead(slot, GameMidlet.showPrompt(GameMidlet.format2(labels[118], Integer.toString(GameMidlet.boardScores[0]), GameMidlet.getRankLabel(GameMidlet.boardScores[0], false)), GameMidlet.minChoice, 4));
		GameMidlet.setChild(slot, 1, 10);
		GameMidlet.activateSlot(slot, 4);
	}

	/**
	 * Always builds the same message screen on slot 20 with labels[79] and command 16. Screen 20's
	 * command 16 leads to the leave-game confirmation on page 27.
	 */
	private static void setupNotice(final int style) {
		int slot = GameMidlet.allocateLinkedSlot(20);
		GameMidlet.hasSave = false;
		GameMidlet.setHead(slot, GameMidlet.showMessage(labels[79]));
		GameMidlet.setChild(slot, 1, 16);
		GameMidlet.activateSlot(slot, 4);
	}

	/**
	 * Replaces an entry in selections. Any screen already stored there is released first, so
	 * reassigning a slot does not leave the old screen allocated. Passing -1 just clears the
	 * entry.
	 */
	private static final void setSlot(final int slot, final int screen) {
		if(GameMidlet.selections[slot] != -1) {
			GameMidlet.freeSlot(GameMidlet.selections[slot]);
		}
		GameMidlet.selections[slot] = screen;
	}

	/**
	 * Makes the slot the active screen in selections[0]. A nonzero style starts a 500-unit
	 * transition with curve 1. For example, style 4 sets effectMask to 4 and both effectTotal and
	 * effectRemaining to 500. Style 0 shows the screen at once, with no span and curve 0.
	 */
	private static void activateSlot(final int slot, final int style) {
		setSlot(0, slot);
		int span;
		if(style != 0) {
			span = 500;
		} else {
			span = 0;
		}
		effectMask = style;
		effectTotal = span;
		effectRemaining = span;
		if(style != 0) {
			effectCurve = 1;
		} else {
			effectCurve = 0;
		}
	}

	/**
	 * screen is the id passed to allocateLinkedSlot when the screen was built, and command is the
	 * chosen child id or list option id. Screen 31 receives the codes given to setEffect, so most
	 * screen changes go through a setEffect call and then a second dispatch here.
	 */
	private static void handleAction(final int screen, final int command) {
		int argIndex;
		// Before leaving, the list position is stored in fadeStep so the list can be rebuilt on
		// the same entry.
		if(screen == 3) {
			GameMidlet.fadeStep = wrappedSelection();
			if(command == 1) {
				// With fireDelay above zero, effect 272 shows the choice list built under command
				// 272. Otherwise effect 273 resets the level state directly.
				if(GameMidlet.fireDelay > 0) {
					GameMidlet.setEffect(272, 4);
				} else {
					GameMidlet.setEffect(273, 4);
				}
			} else if(command == 9) {
				GameMidlet.playerCount = 1;
				GameMidlet.gameMode = 1;
				GameMidlet.setEffect(267, 4);
			} else if(command == 8) {
				GameMidlet.setEffect(505, 4);
			} else if(command == 2) {
				GameMidlet.setEffect(252, 4);
			} else if(command == 3) {
				GameMidlet.setEffect(250, 4);
			} else if(command == 4) {
				GameMidlet.setEffect(251, 4);
			} else {
				GameMidlet.setEffect(253, 4);
			}
		} else if(screen == 18) {
			// Confirming with 14 (from setupPage(18, ...)) resets the level. Any other answer goes
			// back to the 272 list.
			if(command == 14) {
				GameMidlet.resetLevelState();
			} else {
				GameMidlet.setEffect(272, 4);
			}
		} else if(screen == 17) {
			GameMidlet.shakeTimer = GameMidlet.wrappedSelection();
			if(command == 14) {
				GameMidlet.setEffect(271, 4);
			} else if(command == 0) {
				// Single-player start: keyCode resumes from fireDelay, the round and coin score
				// are reset, and keyMapA maps that index to the level number.
				GameMidlet.playerCount = 0;
				GameMidlet.gameMode = 0;
				GameMidlet.keyCode = GameMidlet.fireDelay;
				GameMidlet.initBoards();
				GameMidlet.setScore(GameMidlet.coins);
				GameMidlet.startLevel(GameMidlet.keyMapA[GameMidlet.keyCode]);
			} else {
				GameMidlet.setEffect(255, 4);
			}
		} else if(screen == 16) {
			if(command == 11) {
				// With two or more players, the game waits on the notice screen instead of
				// starting. keyDelay 1 lets command 283 bring that notice back.
				if(GameMidlet.playerCount >= 2) {
					GameMidlet.keyDelay = 1;
					GameMidlet.boardSpan = 1;
					GameMidlet.setupNotice(4);
				} else {
					// A row-major index into keyMapB with three columns. For example, colorIndexC
					// 1 and colorIndexB 2 give entry 5.
					argIndex = GameMidlet.colorIndexC * 3 + GameMidlet.colorIndexB;
					GameMidlet.initBoards();
					GameMidlet.startLevel(GameMidlet.keyMapB[argIndex]);
				}
			} else if(command == 10) {
				if(GameMidlet.isWaiting()) {
					GameMidlet.setEffect(255, 4);
				} else {
					GameMidlet.disconnect();
					GameMidlet.setEffect(255, 4);
				}
			} else {
				// Commands 20, 21 and 23 each step one index with wrap, and the option list is
				// then rebuilt to show the new values.
				if(command == 21) {
					GameMidlet.colorIndexB = GameMidlet.wrap(++GameMidlet.colorIndexB, 0, 3);
				} else if(command == 20) {
					GameMidlet.colorIndexA = GameMidlet.wrap(++GameMidlet.colorIndexA, 0, 2);
				} else if(command == 23) {
					GameMidlet.colorIndexC = GameMidlet.wrap(++GameMidlet.colorIndexC, 0, 3);
				}
				GameMidlet.buildOptions();
			}
		} else if(screen == 4) {
			if(command == 10) {
				GameMidlet.setEffect(255, 4);
			} else {
				// Level list entries use option ids offset by 100, so id 103 starts level 3.
				GameMidlet.startLevel(command - 100);
			}
		} else if(screen == 15) {
			if(GameMidlet.isIdle()) {
				if(command == 11) {
					// Index 15 comes after the last level index used with keyMapA. Instead of
					// starting a level, visited marks are cleared and a record is saved. keyDelay
					// 10 lets command 283 rebuild the board-score screen.
					if(GameMidlet.keyCode == 15) {
						GameMidlet.clearVisited();
						GameMidlet.saveRecord();
						GameMidlet.keyDelay = 10;
						GameMidlet.setEffect(282, 4);
					} else {
						GameMidlet.startLevel(GameMidlet.keyMapA[GameMidlet.keyCode]);
					}
				} else if(command == 18) {
					GameMidlet.setScore(GameMidlet.coins);
					GameMidlet.startLevel(GameMidlet.keyMapA[GameMidlet.keyCode]);
				} else {
					GameMidlet.setEffect(255, 4);
				}
			} else if(GameMidlet.isWaiting()) {
				GameMidlet.setEffect(267, 4);
			} else {
				// Neither idle nor waiting. Unless a bonus is pending, the notice is shown, and
				// boardSpan is set to 5 or 6 depending on paused.
				GameMidlet.shotCount = 1;
				if(GameMidlet.bonus == 0) {
					GameMidlet.keyDelay = 3;
					if(GameMidlet.paused) {
						GameMidlet.boardSpan = 5;
					} else {
						GameMidlet.boardSpan = 6;
					}
					GameMidlet.setEffect(503, 4);
				}
			}
		} else if(screen == 14) {
			GameMidlet.keyDelay = 0;
			GameMidlet.setEffect(255, 4);
		} else if(screen == 13) {
			if(command == 14) {
				// MIDP does not call destroyApp after notifyDestroyed, so cleanup and destroyApp
				// run first.
				stopAll();
				GameMidlet.instance.destroyApp(false);
				GameMidlet.instance.notifyDestroyed();
			} else {
				GameMidlet.setEffect(255, 4);
			}
		} else if(screen == 11) {
			if(command == 14) {
				GameMidlet.hudX = 0;
				if(GameMidlet.playerCount >= 2) {
					GameMidlet.disconnect();
				}
				GameMidlet.setEffect(280, 1);
			} else {
				GameMidlet.setEffect(269, 4);
			}
		} else if(screen == 5) {
			if(command == 10) {
				GameMidlet.saveSettings();
				GameMidlet.hudAlpha = 0;
				if(GameMidlet.bgmEnabled) {
					GameMidlet.setEffect(269, 4);
				} else {
					GameMidlet.setEffect(255, 4);
				}
			} else if(command == 42) {
				GameMidlet.toggleSound();
				GameMidlet.showOptions();
			} else if(command == 43) {
				// The volume level is stepped with wrap, and the last loaded sound, if any, gets
				// its volume set again from getVolumePercent.
				GameMidlet.volumeLevel = GameMidlet.wrap(GameMidlet.volumeLevel + 1, 1, 5);
				if(GameMidlet.lastSelection != -1) {
					GameMidlet.setVolume(GameMidlet.loadSound(GameMidlet.lastSelection), getVolumePercent());
				}
				GameMidlet.showOptions();
			} else if(command == 45) {
				// Moves to the next of the five languages, returning to index 0 after index 4.
				GameMidlet.loadStrings((GameMidlet.languageIndex + 1) % 5);
				GameMidlet.showOptions();
			}
		} else if(screen == 6) {
			GameMidlet.setEffect(256, 4);
		} else if(screen == 7) {
			GameMidlet.setEffect(256, 4);
		} else if(screen == 0) {
			// Language list ids start at 51 (see command 261), so id 53 loads language 2. Screen 0
			// also saves the settings, but screen 1 does not.
			GameMidlet.loadStrings(command - 51);
			GameMidlet.saveSettings();
			GameMidlet.setEffect(50, 4);
		} else if(screen == 1) {
			if(command != 10) {
				GameMidlet.loadStrings(command - 51);
			}
			GameMidlet.setEffect(252, 4);
		} else if(screen == 8) {
			GameMidlet.hudX = GameMidlet.wrappedSelection();
			if(command == 10 || command == 0) {
				GameMidlet.hudX = 0;
				GameMidlet.setEffect(283, 4);
			} else if(command == 30) {
				GameMidlet.hudX = 0;
				// Restart of the current stage: the round is reset and the coin score is restored
				// only for playerCount 0. Progress is saved before keyDelay is set to 7 and the
				// stage is loaded again.
				GameMidlet.initBoards();
				if(GameMidlet.playerCount == 0) {
					GameMidlet.setScore(GameMidlet.coins);
				}
				GameMidlet.saveProgress();
				GameMidlet.keyDelay = 7;
				GameMidlet.loadStage(GameMidlet.currentLevel2, true);
			} else if(command == 2) {
				GameMidlet.setEffect(252, 4);
			} else if(command == 3) {
				GameMidlet.setEffect(259, 4);
			} else if(command == 6) {
				GameMidlet.setEffect(260, 4);
			}
		} else if(screen == 9) {
			GameMidlet.setEffect(257, 4);
		} else if(screen == 2) {
			if(command == 14) {
				GameMidlet.toggleSound();
			}
			GameMidlet.setEffect(255, 4);
		} else if(screen == 12) {
			if(command == 11) {
				// Clears the secondary slot. In the first result mode, each keyCode can send its
				// message only once, tracked by keyPressed. The early return skips clearing
				// finished.
				GameMidlet.setSlot(1, -1);
				if(GameMidlet.gameMode == 0 && !GameMidlet.keyPressed[GameMidlet.keyCode]) {
					GameMidlet.keyPressed[GameMidlet.keyCode] = true;
					String s = null;
					int k = GameMidlet.keyCode;
					// Maps a keyCode to a label. Entries 0 and 14 have no label, so no message is
					// sent for them.
					String[] nums = { null, labels[69], labels[61], labels[70], labels[57], labels[62], labels[63], labels[71], labels[58], labels[64], labels[65], labels[66], labels[59], labels[67], null };
					s = nums[k];
					if(s != null) {
						s = GameMidlet.format1(labels[97], s);
						if(s != null) {
							GameMidlet.sendMessage(s);
							return;
						}
					}
				}
				GameMidlet.finished = false;
			}
		} else if(screen == 24) {
			GameMidlet.setEffect(505, 4);
		} else if(screen == 19) {
			if(command == 7) {
				// Command 7 is the cancel choice on the search screens: screen 19 closes
				// connections, screen 29 cancels device inquiry and screen 30 cancels the service
				// search.
				GameMidlet.closeConnections();
			}
		} else if(screen == 20) {
			if(command == 16) {
				// boardSpan is parked in savedSpan while the leave-game prompt (page 27) is open.
				// Screen 27 puts it back if that prompt is declined.
				GameMidlet.savedSpan = GameMidlet.boardSpan;
				GameMidlet.boardSpan = 0;
				GameMidlet.setupPage(27, labels[86], 4, true);
			}
		} else if(screen == 29) {
			if(command == 7) {
				BluetoothScanner.cancelInquiry();
			}
		} else if(screen == 30) {
			if(command == 7) {
				BluetoothScanner.cancelServiceSearch();
			}
		} else if(screen == 25) {
		} else if(screen == 28) {
			if(command == 10) {
				GameMidlet.menuIndex = 0;
				GameMidlet.setEffect(255, 4);
			} else {
				GameMidlet.menuIndex = GameMidlet.wrappedSelection();
				if(command == 506) {
					GameMidlet.setEffect(500, 4);
				} else if(command == 507) {
					GameMidlet.setEffect(501, 4);
				}
			}
		} else if(screen == 21) {
			if(command == 14) {
				GameMidlet.setEffect(508, 0);
				GameMidlet.mode = 4;
			} else if(command == 15) {
				GameMidlet.resetToMenu();
			}
		} else if(screen == 26) {
			if(command == 7) {
			}
		} else if(screen == 23) {
			GameMidlet.disconnect();
			GameMidlet.setEffect(255, 4);
		} else if(screen == 27) {
			if(command == 14) {
				GameMidlet.resetToMenu();
			} else {
				GameMidlet.boardSpan = GameMidlet.savedSpan;
				GameMidlet.setupNotice(4);
			}
		} else if(screen != 31) {
		} else if(command == 204) {
			GameMidlet.setupSettings(5);
		} else if(command == 255) {
			GameMidlet.setupSettings(4);
		} else if(command == 256) {
			GameMidlet.setupSettings(4);
		} else if(command == 282) {
			GameMidlet.setupBoardScore();
		} else if(command == 262) {
			// After a finished round in idle mode with allZero true, keyCode advances by one.
			// Progress is saved only while the new index is still below 15.
			if(GameMidlet.isIdle() && GameMidlet.allZero()) {
				if(++GameMidlet.keyCode < 15) {
					GameMidlet.saveProgress();
				}
			}
			// keyDelay 8 lets command 283 rebuild these results later. With two or more players,
			// shotCount and bonus are cleared for the next round.
			GameMidlet.keyDelay = 8;
			GameMidlet.setupResults();
			if(GameMidlet.playerCount >= 2) {
				GameMidlet.shotCount = 0;
				GameMidlet.bonus = 0;
			}
		} else if(command == 257) {
			GameMidlet.setupMenu(4);
		} else if(command == 269) {
			GameMidlet.setupMenu(4);
		} else if(command == 270) {
			GameMidlet.setupMenu(1);
		} else if(command == 41) {
			GameMidlet.setupPage(2, labels[87], 1, true);
		} else if(command == 261) {
			// Language picker: the five names get option ids 51 to 55, and the cursor starts on
			// the current language.
			int slot = GameMidlet.allocateLinkedSlot(0);
			int labelSlot = GameMidlet.buildTemplateMenu(0);
			int[] optionIds = new int[5];
			for(int i = 0; i < 5; ++i) {
				optionIds[i] = i + 51;
			}
			GameMidlet.setItems(GameMidlet.languageNames, optionIds);
			GameMidlet.selectItem2(GameMidlet.languageIndex);
			GameMidlet.setHead(slot, labelSlot);
			GameMidlet.activateSlot(slot, 1);
		} else if(command == 50) {
			GameMidlet.setupPage(2, labels[87], 4, true);
		} else if(command == 250) {
			GameMidlet.setupOptions(6);
		} else if(command == 259) {
			GameMidlet.setupOptions(9);
		} else if(command == 260) {
			GameMidlet.setupPage(11, labels[88], 4, false);
		} else if(command == 251) {
			int slot = GameMidlet.allocateLinkedSlot(7);
			GameMidlet.hasSave = false;
			GameMidlet.setHead(slot, GameMidlet.openPages(new String[] { labels[75], labels[76] }, new String[] { labels[77], labels[78] }, GameMidlet.minChoice, 4));
			GameMidlet.setChild(slot, 1, 10);
			GameMidlet.activateSlot(slot, 4);
		} else if(command == 252) {
			int slot = GameMidlet.allocateLinkedSlot(5);
			GameMidlet.hudY = GameMidlet.buildTemplateMenu(5);
			GameMidlet.showOptions();
			GameMidlet.selectItem2(0);
			GameMidlet.setHead(slot, GameMidlet.hudY);
			GameMidlet.setChild(slot, 1, 10);
			GameMidlet.activateSlot(slot, 4);
		} else if(command == 283) {
			GameMidlet.finished = false;
			// Rebuilds the screen recorded in keyDelay. Values 1 and 3 were set before a notice, 2
			// leads to the tutorial, 7 was set before a stage reload, 8 before results and 10
			// before the board score. Any other value, including 0, builds nothing.
			switch(GameMidlet.keyDelay) {
			case 1:
			case 3:
				GameMidlet.setupNotice(4);
				break;
			case 2:
				GameMidlet.setupTutorial();
				break;
			case 7:
				GameMidlet.prepareLevel(4);
				break;
			case 8:
				GameMidlet.setupResults();
				break;
			case 10:
				GameMidlet.setupBoardScore();
				break;
			}
		} else if(command == 253) {
			GameMidlet.setupPage(13, labels[89], 4, true);
		} else if(command == 280) {
			// The stage is unloaded and memory collected before the two history entries are
			// pushed, with 7 pushed first, and the event is queued.
			GameMidlet.unloadStage();
			System.gc();
			GameMidlet.pushHistory(7);
			GameMidlet.pushHistory(4);
			GameMidlet.queueEvent(1, 4);
		} else if(command == 267) {
			GameMidlet.setupTutorial();
		} else if(command == 271) {
			GameMidlet.setupPage(18, labels[90], 4, true);
		} else if(command == 272) {
			// The list ids 0 and 14 are read by screen 17: 0 starts play and 14 opens the reset
			// confirmation through effect 271.
			String[] items = { labels[20], labels[21] };
			int[] optionIds = { 0, 14 };
			int slot = GameMidlet.allocateLinkedSlot(17);
			GameMidlet.checksum = GameMidlet.buildTemplateMenu(17);
			GameMidlet.setItems(items, optionIds);
			GameMidlet.selectItem2(GameMidlet.shakeTimer);
			GameMidlet.setHead(slot, GameMidlet.checksum);
			GameMidlet.setChild(slot, 1, 10);
			GameMidlet.activateSlot(slot, 4);
		} else if(command == 273) {
			GameMidlet.resetLevelState();
		} else if(command == 281) {
			GameMidlet.unloadStage();
			System.gc();
			GameMidlet.pushHistory(7);
			GameMidlet.pushHistory(5);
			GameMidlet.queueEvent(1, 4);
		} else if(command == 500) {
			// Starts a search on its own thread with argument 1 after showing a cancellable
			// message. paused and mode are set before the thread starts, so the scanner sees them.
			// Commands 501, 509 and 510 follow the same pattern with other arguments and modes.
			GameMidlet.resetBuffers();
			int slot = GameMidlet.allocateLinkedSlot(19);
			GameMidlet.hasSave = false;
			GameMidlet.setHead(slot, GameMidlet.showMessage(labels[79]));
			GameMidlet.setChild(slot, 1, 7);
			GameMidlet.activateSlot(slot, 4);
			GameMidlet.paused = true;
			GameMidlet.mode = 3;
			new Thread(new BluetoothScanner(1)).start();
		} else if(command == 502) {
			int slot = GameMidlet.allocateLinkedSlot(21);
			GameMidlet.hasSave = false;
			GameMidlet.setHead(slot, GameMidlet.showMessage(labels[80]));
			GameMidlet.setChild(slot, 0, 14);
			GameMidlet.setChild(slot, 1, 15);
			GameMidlet.activateSlot(slot, 4);
		} else if(command == 505) {
			String[] items = { labels[81], labels[82] };
			int slot = GameMidlet.allocateLinkedSlot(28);
			int labelSlot = GameMidlet.buildTemplateMenu(28);
			// The two choices carry ids from stateMapD, which screen 28 reads as commands 506 and
			// 507.
			GameMidlet.setItems(items, GameMidlet.stateMapD);
			GameMidlet.selectItem2(GameMidlet.menuIndex);
			GameMidlet.setHead(slot, labelSlot);
			GameMidlet.setChild(slot, 1, 10);
			GameMidlet.activateSlot(slot, 4);
		} else if(command == 504) {
			int slot = GameMidlet.allocateLinkedSlot(24);
			GameMidlet.hasSave = false;
			GameMidlet.setHead(slot, GameMidlet.showMessage(GameMidlet.pendingLabel));
			GameMidlet.setChild(slot, 0, 11);
			GameMidlet.activateSlot(slot, 4);
		} else if(command == 508) {
			String message = labels[91];
			int slot = GameMidlet.allocateLinkedSlot(26);
			GameMidlet.hasSave = false;
			GameMidlet.setHead(slot, GameMidlet.showMessage(message));
			GameMidlet.setChild(slot, 1, 7);
			GameMidlet.activateSlot(slot, 4);
		} else if(command == 509) {
			int slot = GameMidlet.allocateLinkedSlot(25);
			GameMidlet.hasSave = false;
			GameMidlet.setHead(slot, GameMidlet.showMessage(labels[85]));
			GameMidlet.activateSlot(slot, 4);
			GameMidlet.mode = 3;
			new Thread(new BluetoothScanner(5)).start();
		} else if(command == 501) {
			GameMidlet.resetBuffers();
			int slot = GameMidlet.allocateLinkedSlot(29);
			GameMidlet.hasSave = false;
			GameMidlet.setHead(slot, GameMidlet.showMessage(labels[83]));
			GameMidlet.setChild(slot, 1, 7);
			GameMidlet.activateSlot(slot, 4);
			GameMidlet.paused = false;
			GameMidlet.mode = 1;
			new Thread(new BluetoothScanner(3)).start();
		} else if(command == 503) {
			GameMidlet.setupNotice(4);
		} else if(command == 510) {
			int slot = GameMidlet.allocateLinkedSlot(30);
			GameMidlet.hasSave = false;
			GameMidlet.setHead(slot, GameMidlet.showMessage(labels[84]));
			GameMidlet.setChild(slot, 1, 7);
			GameMidlet.activateSlot(slot, 4);
			GameMidlet.mode = 2;
			new Thread(new BluetoothScanner(4)).start();
		}
	}

	/**
	 * Closes the link and returns to the main menu, as screen 23 does after a link message.
	 */
	private static void resetToMenu() {
		disconnect();
		setEffect(255, 4);
	}

	/**
	 * Returns 0 unless the active screen's stateStack entry is 3. With hasSave set, the footer is
	 * image 1's height plus layoutC plus 4. Otherwise it is layoutB when saveName is set, and 0
	 * when it is not.
	 */
	private static int getFooterSpace() {
		int slot;
		if((slot = selections[0]) == -1 || stateTypes[slot] != 3) {
			return 0;
		}
		if(hasSave) {
			final int imageIndex = ensureImageLoaded(1);
			return layoutC + getImageHeight(imageIndex) + 4;
		}
		if(saveName != null) {
			return bannerHeight;
		}
		return 0;
	}

	/**
	 * Example: footerHeight 20 with a 30-pixel footer leaves 208 - 20 - 30 = 158.
	 */
	private static int getAvailableHeight() {
		return 208 - footerHeight - getFooterSpace();
	}

	private static final void drawLabel(final Graphics g, final int command, final int x, final int y, final int anchor, final boolean flag) {
		int index;
		// ensureRect(13) supplies the label cell size. During a transition the label slides
		// outward by up to distance pixels, interpolated by the current effect progress.
		final int rectWidth = getRectWidth(index = ensureRect(13));
		final int rectHeight = getRectHeight(index);
		final int progress = effectProgress(-1);
		int lerp = 0;
		// Example: a 30 by 20 cell gives 30 + 10 + (20 + 8) / 2 = 54.
		final int distance = rectWidth + 10 + (rectHeight + 8) / 2;
		if(progress != 0) {
			lerp = lerp(0, distance, progress);
		}
		int drawX;
		// Bit 0x8 anchors the label's right edge 5 pixels inside x, so a growing slide moves it
		// right. Otherwise its left edge sits 5 pixels right of x and the slide moves it left.
		// With the 54 example at x 176, drawX goes from 141 to 195, past the right edge.
		if((anchor & 0x8) != 0x0) {
			drawX = x - (rectWidth + 5 - lerp);
		} else {
			drawX = x + (5 - lerp);
		}
		int drawY = y;
		// Bit 0x20 lifts the label 4 pixels, and subtracting rectHeight below makes y its bottom
		// edge.
		if((anchor & 0x20) != 0x0) {
			drawY -= 4;
		}
		int frame;
		// Chooses the cell frame from the command id. Commands 7 and 15 share a frame, as do 17,
		// 18, 42, 43 and 45. Unlisted ids use frame 2.
		switch(command) {
		case 7:
		case 15:
			frame = 3;
			break;
		case 10:
			frame = 1;
			break;
		case 11:
			frame = 0;
			break;
		case 16:
			frame = 5;
			break;
		case 17:
		case 18:
		case 42:
		case 43:
		case 45:
			frame = 4;
			break;
		default:
			frame = 2;
			break;
		}
		drawCell(index, g, frame, drawX, drawY - rectHeight);
	}

	private static void drawSection(final Graphics g, final int command, final int side) {
		// Side 8 draws at the bottom-right corner with anchor 0x28, which is right-aligned and
		// lifted. Side 4 draws at the bottom-left with 0x24. Any other side draws nothing.
		if(side == 8) {
			drawLabel(g, command, 176, 208, 40, true);
		} else if(side == 4) {
			drawLabel(g, command, 0, 208, 36, true);
		}
	}

   /*
    * Runs a phone game's screens as a small table of state slots, each holding a type number: 1 is
    * the game board, 2 a menu, 3 a container that draws a background, banner and logo around one
    * child slot, 4 a loading screen and 5 paged scrolling text. The drawing, key, command and
    * per-frame update methods each switch on a slot's type, and containers pass the call on to their
    * child. All screens share static fields, so at most one loading screen and one text view hold
    * meaningful data at a time. Slots come from allocSlot and go back through freeSlot, which also
    * frees a container's child first.
    */

    /**
     * Image 2 is anchored TOP|LEFT at 208 minus its height, so it sits flush with the bottom edge,
     * and the strip above it is filled with colour 0.
     */
    private static void drawInformation(Graphics graphics) {
        int image = ensureImageLoaded(2);
        int height = 208 - getImageHeight(image);
        fillRectColor(graphics, 0, 0, 176, height, 0);
        drawImageSlot(image, graphics, 0, height, 20);
    }

    /**
     * Three lines above and three below span the full 176 width whatever width is. Only the fill
     * between them uses width, which lets the loader draw a partial progress bar inside a full
     * frame. The shape covers rows y through y + height, one more row than height.
     */
    private static void drawBorder(Graphics graphics, int y, int width, int height, int color) {
        drawHLine(graphics, 0, y, 176, y, 7874576);
        drawHLine(graphics, 0, y + 1, 176, y + 1, 16316584);
        drawHLine(graphics, 0, y + 2, 176, y + 2, 7874576);
        fillRectColor(graphics, 0, y + 3, width, height - 3, color);
        drawHLine(graphics, 0, y + height - 2, 176, y + height - 2, 7874576);
        drawHLine(graphics, 0, y + height - 1, 176, y + height - 1, 16300104);
        drawHLine(graphics, 0, y + height, 176, y + height, 5244928);
    }

    /**
     * Adjusts the position by the MIDP anchor bits before drawing a cell of rect set 14. Bit 8
     * (RIGHT) moves it left by the cell width, bit 32 (BOTTOM) moves it up by the full height, and
     * bit 2 (VCENTER) moves it up by half the height. The banner passes 10 and 6 so the arrows sit
     * outside both ends of the bar.
     */
    private static void drawIcon(int cell, Graphics graphics, int x, int y, int anchor) {
        int rects = ensureRect(14);
        if ((anchor & 8) != 0) {
            x -= getRectWidth(rects);
        }

        if ((anchor & 32) != 0) {
            y -= getRectHeight(rects);
        } else if ((anchor & 2) != 0) {
            y -= getRectHeight(rects) / 2;
        }

        drawCell(rects, graphics, cell, x, y);
    }

    // Text wider than maxWidth is clipped and slid back and forth over a two second cycle.
    private static void drawWrappedText(Graphics graphics, int font, String text, int y, int maxWidth, int time) {
        int width = stringWidth(font, text);
        int clipX;
        int spaceWidth;
        if (width <= maxWidth) {
            drawString(font, graphics, text, (176 - width) / 2, y, 20);
        } else {
            spaceWidth = charWidth(font, ' ');
            int left = (176 - maxWidth) / 2;
            clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            // Only the horizontal clip is narrowed, and the caller's vertical clip is kept.
            graphics.setClip(left, clipY, maxWidth, clipHeight);
            // A time of -1 draws the text still, left aligned, with the overflow cut off.
            if (time == -1) {
                drawString(font, graphics, text, left, y, 20);
            } else {
                // Turns time into a 16.16 triangle wave over 2000 ms that rises from 0 to 65536
                // and falls back. For example, time 1500 gives (1500 << 16) / 1000 = 98304, which
                // mirrors to 131072 - 98304 = 32768.
                int position = (time % 2000 << 16) / 1000;
                if (position > 65536) {
                    position = 131072 - position;
                }

                // Scaling by 7/5 and subtracting 13107 before clamping holds the text still near
                // both ends of the swing. The fraction stays 0 until position passes about 9362
                // and reaches 65536 at about 56173. The overflow includes two space widths, so at
                // rest the text starts one space in from the left, and at full offset it ends one
                // space short of the right.
                int offset = (width + (spaceWidth << 1) - maxWidth) * clamp((position * 7 / 5) - 13107, 0, 65536);
                drawString(font, graphics, text, left - (offset >> 16) + spaceWidth, y, 20);
            }

            // Restores the caller's clip so later drawing is not confined to the text strip.
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }

    }

    /**
     * Takes the highest free index from 7 down, marks it with type and clears its node to -1. When
     * all eight slots are in use, the loop runs slot down to -1 and that value is returned, so
     * callers get -1 for "no slot".
     */
    private static int allocSlot(int type) {
        int slot = 8;

        while(true) {
            --slot;
            if (slot < 0) {
                break;
            }

            if (stateTypes[slot] == 0) {
                stateTypes[slot] = type;
                nodeValues[slot] = -1;
                break;
            }
        }

        return slot;
    }

    /**
     * A container with a child frees that child first, recursively, and unlinks it. Setting the
     * type to 0 is the only thing that frees the slot, and the other per-slot arrays keep their
     * old values.
     */
    private static void freeSlot(int slot) {
        if (stateTypes[slot] == 3 && childStates[slot] != -1) {
            freeSlot(childStates[slot]);
            childStates[slot] = -1;
        }

        stateTypes[slot] = 0;
    }

    private static void drawState(int slot, Graphics graphics) {
        switch(stateTypes[slot]) {
            case 1: {
                int left = scrollX;
                int top = scrollY;
                fillRectColor(graphics, 0, 0, 176, 208, 0);

                // Staggered tile map: even rows are shifted left by half a tile.
                int tileWidth = getRectWidth(tileSheet);
                int tileHeight = getRectHeight(tileSheet);
                int halfWidth = tileWidth / 2;
                // Rows advance by half the tile height, rounded up, so rows overlap like a
                // staggered grid.
                int rowStep = (tileHeight + 1) / 2;
                // Columns and rows are clamped to the map. The end bounds add about one extra tile
                // and two extra rows so that shifted and overlapping tiles at the edges are still
                // drawn. For example, with 16-pixel tiles and left 0, lastColumn is (0 + 176 + 16
                // - 1) / 16 = 11, unless the map is narrower.
                int firstColumn = max(left / tileWidth, 0);
                int lastColumn = min((left + 176 + (halfWidth << 1) - 1) / tileWidth, mapWidth - 1);
                int firstRow = max(top / rowStep, 0);
                int lastRow = min((top + 208 + (rowStep << 1) - 1) / rowStep, mapHeight - 1);
                // Starts one row step above the first row's screen position, plus the map's
                // vertical offset, because overlapping rows reach upward.
                int tileY = mapOffsetY + (firstRow * rowStep - top) - rowStep;

                for(int row = firstRow; row <= lastRow; ++row) {
                    int tileX = firstColumn * tileWidth - left;
                    if (row % 2 == 0) {
                        tileX -= halfWidth;
                    }

                    int index = row * mapWidth + firstColumn;

                    for(int column = firstColumn; column <= lastColumn; ++column) {
                        // The map byte is read unsigned and looked up in tileMap. A result of 0
                        // draws nothing, and otherwise cell tile - 1 is drawn.
                        byte tile = bufferB2[bufferA2[index] & 255];
                        if (tile > 0) {
                            drawCell(tileSheet, graphics, tile - 1, tileX, tileY);
                        }

                        ++index;
                        tileX += tileWidth;
                    }

                    tileY += rowStep;
                }

                int decorationIndex = 0;
                int animation = loadEntry(20 + level);
                // The offsets centre each decoration frame horizontally on its point and put its
                // bottom on the point, after the camera shift.
                int offsetX = 0 - scrollX - getFrameWidth(animation) / 2;
                int offsetY = mapOffsetY - scrollY - getFrameHeight(animation);

                for(int count = (spawnTable.length / 3) - 1; count >= 0; --count) {
                    drawFrame(animation, graphics, spawnTable[decorationIndex++], spawnTable[decorationIndex++] + offsetX, spawnTable[decorationIndex++] + offsetY);
                }

                // Actors are drawn from the last index down to the first, so earlier entries end
                // up on top.
                for(int actor = actorCount - 1; actor >= 0; --actor) {
                    actors[actor].draw(graphics);
                }

                // When both players are shown, the one with the lower depth is drawn first so the
                // other overlaps it. Otherwise only the visible one is drawn, or in the other
                // branch only the local player.
                if (isSubStateAdvanced()) {
                    Player first = boards[0];
                    Player second = boards[1];
                    boolean firstVisible = first.isSettled();
                    boolean secondVisible = second.isSettled();
                    if (firstVisible && secondVisible) {
                        if (first.screenX() - second.screenX() < 0) {
                            first.drawBody(graphics);
                            second.drawBody(graphics);
                        } else {
                            second.drawBody(graphics);
                            first.drawBody(graphics);
                        }
                    } else if (firstVisible) {
                        first.drawBody(graphics);
                    } else if (secondVisible) {
                        second.drawBody(graphics);
                    }
                } else if (boards[activeBoard].isSettled()) {
                    boards[activeBoard].drawBody(graphics);
                }

                FloatText.drawAll(graphics);
                // The HUD is drawn only while play is running (phase 2) and not paused.
                if (phase == 2 && !finished) {
                    int timeFont = loadFont(44);
                    if (timedRound) {
                        // Under one second left, the clock is hidden on blink-on frames, so it
                        // flashes.
                        if (bonusTime >= 1000 || !blinkOn) {
                            // Adding 1000 ms makes the display round up. A timeLeft of 59500 shows
                            // as 01:00, and any value from 1 to 999 shows as 00:01.
                            int shownTime = 1000 + bonusTime;
                            int minutes = shownTime / 1000 / 60;
                            int seconds = shownTime / 1000 % 60;
                            drawString(timeFont, graphics, padLeft(Integer.toString(minutes), 2, '0') + ":" + padLeft(Integer.toString(seconds), 2, '0'), 88, 3, 17);
                        }
                    } else {
                        int goalFont = loadFont(42);
                        int goalRects = ensureRect(15);
                        int iconHeight = getRectHeight(goalRects);
                        int goalX = 3;
                        int iconY = 208 - iconHeight - 3;
                        int textY = iconY + ((iconHeight - getFontAscent(goalFont)) / 2);
                        int goalIndex = 0;

                        // Each goal is a triple of icon cell, number shown beside it and remaining count.
                        for(int count = (inventory.length / 3) - 1; count >= 0; --count) {
                            // Goals with a count of 0 are skipped and take no space. Each drawn
                            // goal moves the next one right by 510 / goals.length pixels, which is
                            // 56 with three goals.
                            if (inventory[goalIndex + 2] > 0) {
                                String label = inventory[goalIndex + 2] + " x ";
                                drawString(goalFont, graphics, label, goalX, textY, 20);
                                drawCell(goalRects, graphics, inventory[goalIndex], goalX + stringWidth(goalFont, label), iconY);
                                drawString(goalFont, graphics, Integer.toString(inventory[goalIndex + 1]), goalX + stringWidth(goalFont, label) + (iconHeight / 2), textY, 17);
                                goalX += 510 / inventory.length;
                            }

                            goalIndex += 3;
                        }
                    }

                    int actionIcons = loadEntry(26);
                    int scoreFont = loadFont(45);
                    String score = Integer.toString(boardScores[0]);
                    score = padLeft(score, 6, '0');
                    drawString(scoreFont, graphics, score, 3, 3, 20);
                    int action;
                    // A player's action icon flashes once its actionTime drops below 1000. The
                    // second player's score and icon are anchored TOP|RIGHT against the right
                    // edge.
                    if ((action = boards[0].getAction()) != -1 && (boards[0].actionTimer >= 1000 || !blinkOn)) {
                        drawFrameAligned(actionIcons, graphics, action, 0, getFontAscent(scoreFont) + 3, 20);
                    }

                    if (boards.length > 1) {
                        scoreFont = loadFont(46);
                        score = Integer.toString(boardScores[1]);
                        score = padLeft(score, 6, '0');
                        drawString(scoreFont, graphics, score, 173, 3, 24);
                        if ((action = boards[1].getAction()) != -1 && (boards[1].actionTimer >= 1000 || !blinkOn)) {
                            drawFrameAligned(actionIcons, graphics, action, 176, getFontAscent(scoreFont) + 3, 24);
                        }
                    }
                }

                return;
            }
            case 2:

                paintList(slot, graphics);
                return;
            case 3: {

                if (fresh) {
                    drawInformation(graphics);
                }

                if (saveName != null) {
                    String text = saveName;
                    boolean arrows = saveDirty;
                    int font = loadFont(42);
                    int lineHeight = getFontAscent(font);
                    int arrowRects = ensureRect(14);
                    // The bar is the screen width minus one arrow width on each side when arrows
                    // are shown, but never wider than the text plus six spaces.
                    int barWidth = min(176 - (0 + (!arrows ? 0 : getRectWidth(arrowRects)) << 1), stringWidth(font, text + "      "));

                    drawBorder(graphics, 0, 176, bannerHeight, 44527);
                    if (arrows) {
                        int arrowY = 0 + bannerHeight / 2;
                        int arrowX = (176 - barWidth) / 2;
                        drawIcon(0, graphics, arrowX, arrowY, 10);
                        drawIcon(1, graphics, arrowX + barWidth, arrowY, 6);
                    }

                    int textY = 0 + (bannerHeight - lineHeight) / 2;
                    // Two space widths are left as margin, and longer text slides within the rest.
                    int textWidth = barWidth - stringWidth(font, "  ");
                    drawWrappedText(graphics, font, text, textY, textWidth, elapsed);
                }

                if (hasSave) {
                    int logo = ensureImageLoaded(1);
                    // The logo is interpolated from logoY toward fully above the screen as the
                    // transition progresses.
                    int progress = effectProgress(2);
                    drawImageSlot(logo, graphics, 88, lerp(layoutC, -getImageHeight(logo), progress), 17);
                }

                // The child is drawn after the background, banner and logo, so it appears over
                // them. The slot's indicators, if any, are drawn last.
                if (childStates[slot] != -1) {
                    drawState(childStates[slot], graphics);
                }

                if (childLinks[slot][0] != -1) {
                    drawSection(graphics, childLinks[slot][0], 4);
                }

                if (childLinks[slot][1] != -1) {
                    drawSection(graphics, childLinks[slot][1], 8);
                }

                return;
            }
            case 4:

                if (loadMode == 0) {
                    // Fill width from 0 to 146 pixels. The loadTotal guard avoids dividing by
                    // zero. For example, 5 of 10 loaded gives 73.
                    int progress = loadTotal > 0 ? loadedCount * 146 / loadTotal : 0;
                    fillRectColor(graphics, 0, 0, 176, 208, 16777215);
                    drawImageSlot(ensureImageLoaded(0), graphics, 88, 104, 3);
                    int background = 16777215;
                    int fill = 173033;
                    int shade = 7785976;
                    int outline = 491968;
                    graphics.setColor(outline);
                    graphics.drawLine(14, 185, 162, 185);
                    graphics.drawLine(14, 194, 162, 194);
                    graphics.drawLine(13, 186, 13, 193);
                    graphics.drawLine(163, 186, 163, 193);
                    graphics.drawLine(14, 186, 162, 186);
                    graphics.drawLine(14, 186, 14, 193);
                    graphics.setColor(shade);
                    graphics.drawLine(15, 193, 161, 193);
                    graphics.drawLine(162, 187, 162, 193);
                    graphics.setColor(fill);
                    // The filled part starts at x 15 and is progress + 1 wide, and the background
                    // covers the other 146 - progress pixels. Together they always span 147
                    // pixels, ending at x 161.
                    graphics.fillRect(15, 187, progress + 1, 6);
                    graphics.setColor(background);
                    graphics.fillRect(progress + 15 + 1, 187, 146 - progress, 6);
                    return;
                }

                if (loadMode == 1) {
                    drawInformation(graphics);
                    int transition = effectProgress(1);
                    // In mode 1 the bar grows from one text line plus 4 at the bottom to the whole
                    // screen as the transition runs, and its fill width is the loaded fraction of
                    // the full width.
                    int barHeight = lerp(getFontAscent(loadFont(42)) + 4, 208, transition);
                    int barY = lerp(208 - footerHeight - barHeight, 0, transition);
                    int barWidth = loadTotal > 0 ? loadedCount * 176 / loadTotal : 0;
                    drawBorder(graphics, barY, barWidth, barHeight, 44527);
                    if (loadMessage != null) {
                        drawString(loadFont(42), graphics, loadMessage, 88, 104, 3);
                    }
                }

                break;
            case 5: {

                // Layout is done only when no layout exists. If the text is taller than the
                // visible area, it is laid out again 11 pixels narrower to leave room for the
                // scroll bar.
                if (textLines == null) {
                    int areaHeight = getAvailableHeight() - 8;
                    layoutText(pages[currentPage], 168, areaHeight, textFormat);
                    scrollable = textViewHeight << 16 < contentHeight << 16;
                    if (scrollable) {
                        // Lay out again narrower to leave room for the scroll bar.
                        layoutText(pages[currentPage], 157, areaHeight, textFormat);
                    }
                }

                // The full style fills the whole text area, and other styles hug the content plus
                // 8 pixels of padding. Both are capped at the area height and centred vertically.
                int boxHeight = min(textStyle == minChoice ? getAvailableHeight() : textViewHeight + 8, getAvailableHeight());
                int boxTop = getFooterSpace() + (getAvailableHeight() - boxHeight) / 2;
                int innerTop = boxTop + 4;
                int innerHeight = boxHeight - 8;
                if (textStyle == borderStyle) {
                    drawBorder(graphics, boxTop, 176, boxHeight, 1574936);
                }

                if (scrollable) {
                    // Thumb ends as 16.16 fractions of the content height. For example, with
                    // content 200, visible 100 and scrollPos 50 << 16, start is 16384 (a quarter)
                    // and end is 49152 (three quarters) of the inner track.
                    int start = fixedDivide(scrollPos, contentHeight << 16);
                    int end = fixedDivide(scrollPos + (textViewHeight << 16), contentHeight << 16);
                    fillRectColor(graphics, 166, innerTop, 5, innerHeight, 44527);
                    fillRectColor(graphics, 165, innerTop + 1, 7, innerHeight - 2, 44527);
                    int thumbTop = start * (innerHeight - 2) / 65536;
                    fillRectColor(graphics, 166, innerTop + 1 + thumbTop, 5, end * (innerHeight - 2) / 65536 - thumbTop, 33729);
                }

                // Records the offset actually drawn with.
                lastScroll = scrollPos;
                drawText(graphics, 4, innerTop);
                if (options != null && options.length > 1) {
                    drawSection(graphics, 11, 4);
                }

                return;
            }
            default:
                break;
        }
    }

    /**
     * Maps the raw key to an action code and reacts by slot type. The board only stores the action
     * in gameKey for later. A menu moves the selection on 1 and 2 and selects on 16, but only once
     * menuDelay has run out. Text pages wrap on 4 and on 8 or 16 when there is more than one
     * title.
     */
    private static void handleKey(int slot, int key) {
        switch(stateTypes[slot]) {
            case 1:

                inputCode = GameView.mapKey(key);
                return;
            case 2: {

                int action = GameView.mapKey(key);
                if (action != 16) {
                    if (action != 1) {
                        if (action == 2) {
                            moveSelection(listEnd + 1);
                        }
                    } else {
                        moveSelection(listEnd - 1);
                    }
                } else if (animTimer == 0) {
                    handleSelect(slot, 0);
                }
                break;
            }
            case 3:

                // While an effect is active, containers ignore keys entirely. Select follows link
                // 0 when there is no child or the child's type is 5 or more. Every other key goes
                // to the child.
                if (!isEffectActive(-1)) {
                    if (GameView.mapKey(key) == 16) {
                        if (childStates[slot] == -1) {
                            followLink(slot, 0);
                            return;
                        } else if (stateTypes[childStates[slot]] >= 5) {
                            followLink(slot, 0);
                            return;
                        }
                    }

                    if (childStates[slot] != -1) {
                        handleKey(childStates[slot], key);
                    }
                }
                break;
            case 5: {

                int action = GameView.mapKey(key);
                if (options != null && options.length > 1) {
                    if (action == 4) {
                        setPage(wrap(currentPage - 1, 0, pages.length));
                        break;
                    }

                    if (action == 8 || action == 16) {
                        setPage(wrap(currentPage + 1, 0, pages.length));
                        break;
                    }
                }
                break;
            }
            default:
                break;
        }

    }

    /**
     * Returns whether the command was used. The board always reports it as used after calling
     * advanceIfReady(false). Text pages take only command 0, and only with several titles. Loading
     * and free slots return false.
     */
    private static boolean handleCommand(int slot, int command) {
        switch(stateTypes[slot]) {
            case 1:

                advanceIfReady(false);
                return true;
            case 2:

                return handleSelect(slot, command);
            case 3:

                return followLink(slot, command);
            case 5:

                if (command == 0 && options != null && options.length > 1) {
                    setPage(wrap(currentPage + 1, 0, pages.length));
                    return true;
                }
                break;
            default:

                return false;
        }

        return false;
    }

    private static void updateState(int slot) {
        switch(stateTypes[slot]) {
            case 1:

                // blinkTime adds up the frame delays, and blinkOn is true for the first 100 ms of
                // every 200 ms.
                blinkOn = (blinkTime += GameView.getFrameDelay()) % 200 < 100;
                if (!finished && !isEffectActive(-1)) {
                    boolean ready = true;
                    // In networked modes (playerMode 2 or more) the game steps only on frames
                    // where exchanged input is ready, and both players get the local and remote
                    // keys. In local modes the current key state is read every frame.
                    if (playerCount >= 2) {
                        ready = peerInStep;
                    } else {
                        int keys = readKeyState();
                        boards[activeBoard].nextDir = keys;
                    }

                    if (ready) {
                        if (playerCount >= 2) {
                            boards[activeBoard].nextDir = cursor;
                            boards[1 - activeBoard].nextDir = lastX;
                        }

                        int delay = GameView.getFrameDelay();
                        phaseTime += delay;
                        if (phase == 1) {
                            // Intro type 0 fills its text with the dice description. The intro
                            // shows once, and play (phase 2) starts on the same frame, which also
                            // starts the network exchange in networked modes.
                            String[] intros = new String[]{"\n" + labels[93] + "\n", labels[94], labels[95], labels[96]};
                            String intro = intros[gameMode];
                            sendMessage(gameMode == 0 ? format1(intro, describeDice(false)) : intro);
                            phaseTime = 0;
                            phase = 2;
                            if (playerCount >= 2) {
                                boardSpan = 9;
                                ackPending = true;
                            }
                        } else if (phase == 2) {

                            // Every 15 seconds of play the spawn delay shrinks, down to 50.
                            if (!isIdle() && (difficultyTimer += delay) >= 15000) {
                                // Each full 15 s period takes 10 from spawnDelay, and the
                                // remainder is kept. For example, delay 200 with speedTimer 15040
                                // becomes 190, and 40 carries over.
                                difficulty = max(difficulty - difficultyTimer / 15000 * 10, 50);
                                difficultyTimer %= 15000;
                            }

                            sortSprites();
                            if (isIdle2()) {
                                int elapsed = GameView.getFrameDelay();
                                targetTimer -= elapsed;
                                // When the spawn timer runs out, a pending target is placed and
                                // the boards and next delay are updated. Its coordinates are then
                                // reset to -1. Without a pending target, a new one is chosen.
                                if (targetTimer <= 0) {
                                    if (targetActive) {
                                        spawnCell(targetX, targetY);
                                        updateBoards(targetX, targetY);
                                        computeDelay();
                                        targetY = -1;
                                        targetX = -1;
                                    } else {
                                        spawnTarget();
                                    }
                                }

                                // Bonus state 0 counts down to a new bonus, and state 1 counts
                                // down to the shown bonus expiring.
                                if (eventKind == 0) {
                                    bonusTimer -= elapsed;
                                    if (bonusTimer <= 0) {
                                        spawnBonus();
                                    }
                                } else if (eventKind == 1) {
                                    bonusTimer -= elapsed;
                                    if (bonusTimer <= 0) {
                                        startRound2();
                                    }
                                }

                                if (timedRound) {
                                    // When cheat flag 0 is set, the clock does not advance.
                                    if (flags[0]) {
                                        delay = 0;
                                    }

                                    // The clock stops at zero, and showWarning is called on every
                                    // update frame while it stays at zero.
                                    bonusTime = max(bonusTime - delay, 0);
                                    if (bonusTime == 0) {
                                        showWarning();
                                    }
                                } else if (allZero()) {
                                    phase = 4;
                                    phaseTime = 0;
                                    FloatText.addStyledText(boards[activeBoard].posX, boards[activeBoard].posY, labels[123], 2, 24);
                                }
                            }
                        } else if (phase == 3 || phase == 4) {
                            sortSprites();
                            // End phases 3 and 4 last 2000 ms before returning to phase 0 and
                            // starting effect 281.
                            if (phaseTime >= 2000) {
                                phaseTime = 0;
                                phase = 0;
                                if (playerCount >= 2) {
                                    boardSpan = 0;
                                }

                                setEffect(281, 4);
                            }
                        }
                    }
                }

                // The view and floating text update on every frame, even when paused or waiting
                // for network input.
                updateCamera(true);
                FloatText.updateAll();
                return;
            case 2:

                if (animTimer > 0) {
                    animTimer = max(animTimer - GameView.getFrameDelay(), 0);
                }

                return;
            case 3:

                if (childStates[slot] != -1) {
                    updateState(childStates[slot]);
                }

                return;
            case 4:

                // One queued command runs per frame, and only while no effect is active. The
                // progress count rises with each command.
                if (!isEffectActive(-1) && queueHead != historyEnd) {
                    dispatchCommand(commandQueue[queueHead]);
                    loadedCount++;
                    queueHead = (queueHead + 1) % 64;
                }

                // pulseTime bounces between 0 and 500 by flipping direction at either edge.
                // Because pushState starts it at 0 heading down, the first frame steps below zero
                // and the next frame turns it around.
                if (pulseTime >= 500 || pulseTime < 0) {
                    pulseDown = !pulseDown;
                }

                pulseTime += GameView.getFrameDelay() * (pulseDown ? -1 : 1);
                break;
            case 5: {

                if (pageDelay > 0) {
                    pageDelay = max(pageDelay - GameView.getFrameDelay(), 0);
                }

                // New held-key input is read only once the scroll has reached its current line, so
                // holding a key moves one line per arrival. 1 moves up and 2 moves down, within
                // the range of lines that can be shown.
                if (scrollable && scrollPos == getLineScroll(scrollLine)) {
                    int lastLine = lastVisibleSegment();
                    if (GameView.keyState == 1) {
                        scrollLine = clamp(scrollLine - 1, 0, lastLine);
                    } else if (GameView.keyState == 2) {
                        scrollLine = clamp(scrollLine + 1, 0, lastLine);
                    }
                }

                // 196608 is 3 << 16, so the scroll moves three text lines per second in 16.16
                // pixels. For example, with a 50 ms frame and a 12-pixel font, 196608 * 50 / 1000
                // = 9830, and times 12 that is 117960, about 1.8 pixels.
                int step = 196608 * GameView.getFrameDelay() / 1000 * getFontAscent(textFont);
                int target = getLineScroll(scrollLine);
                // Moves toward the target without passing it.
                if (scrollPos < target) {
                    scrollPos = min(scrollPos + step, target);
                } else if (scrollPos > target) {
                    scrollPos = max(scrollPos - step, target);
                }
                return;
            }
            default:
                break;
        }
    }

    /**
     * Passes the slot's stored node index, which allocSlot sets to -1, to applyNode along with
     * value.
     */
    private static void setNode(int slot, int value) {
        handleAction(nodeValues[slot], value);
    }

    /**
     * Allocates a loading slot and resets the shared loading fields. The fields are reset even
     * when allocSlot returns -1, and that -1 is passed on to the caller.
     */
    private static int pushState(int mode) {
        int slot = allocSlot(4);

        loadMode = mode;
        pulseTime = 0;
        pulseDown = true;
        loadMessage = null;
        return slot;
    }

   /*
    * Keeps a scrolling menu and paged-text screens in static state. buildTemplateMenu and setItems
    * fill the list fields, and moveSelection records each step. paintList works out how many rows
    * fit, scrolls firstVisible so the selection stays in view, and draws the rows with a slide and a
    * highlight bar; handleSelect forwards the chosen target. Linked slots store two child links and a
    * head per node, which followLink walks in a fixed order, and openPages/setPage set up paged text
    * with an "n/total" title.
    */

    /**
     * Clears the list arrays and the scroll state before allocating a kind-2 slot, so setItems
     * must run before paintList, which dereferences itemNames and indexListA.
     */
    private static int buildTemplateMenu(int value) {
        itemNames = null;
        indexListA = null;
        indexListB = null;
        listEnd = 0;
        animTimer = 0;
        firstVisible = 0;

        int slot = allocSlot(2);
        nodeValues[slot] = value;
        return slot;
    }

    /**
     * Visible row count is listStart capped at the item count; for example, listStart 4 with 2
     * items gives 2.
     */
    private static int computeRowIndex() {
        return min(listStart, itemNames.length);
    }

    private static void setItems(String[] items, int[] indices) {
        itemNames = items;
        indexListA = indices;
    }

    private static void selectItem2(int index) {
        // The upper bound is length - 1, so an empty indexListA gives a range of 0 to -1.
        listEnd = clamp(index, 0, indexListA.length - 1);
    }

    private static int wrappedSelection() {
        return wrap(listEnd, 0, indexListA.length);
    }

    /**
     * listIndex keeps the signed step, whose sign paintList uses to pick the slide direction; 500
     * restarts the slide timer.
     */
    private static void moveSelection(int end) {
        listIndex = end - listEnd;
        listEnd = end;
        animTimer = 500;
    }

    private static void paintList(int index, Graphics g) {
        int fontA = 42;
        int fontB = 43;
        int rowHeight = getFontAscent(loadFont(fontA)) + 4;
        int headerH = getImageHeight(ensureImageLoaded(1));
        // The screen height of 208 minus the footer and the header image is what the rows can use.
        int available = 208 - footerHeight - headerH;
        // Three rows' worth of space is held back first; with available 150 and rowHeight 20 this
        // gives (150-60)/20 = 4, while available 70 gives 0, so the branch below falls back to
        // min(3, 3) = 3.
        int result = (available - rowHeight * 3) / rowHeight;
        if (result < 3) {
            result = min(available / rowHeight, 3);
        }
        listStart = result;
        // With only one visible row, the selected row is always the first one shown.
        if (computeRowIndex() == 1) {
            firstVisible = listEnd;
        } else {
            // While no slide is running, bump keeps one row of margin around the selection; with 5
            // rows, firstVisible 0 and listEnd 4, the check 4 > 0+5-1-1 moves firstVisible to 1.
            int bump = (animTimer == 0)? 1 : 0;
            while (listEnd < firstVisible + bump) {
                --firstVisible;
            }
            while (listEnd > firstVisible + computeRowIndex() - 1 - bump) {
                ++firstVisible;
            }
        }
        int listHeight = computeRowIndex() * rowHeight;
        int startY = getFooterSpace() + (getAvailableHeight() - listHeight) / 2;
        String[] texts = itemNames;
        int firstVisibleRow = firstVisible;
        int rowCount = computeRowIndex();
        int selectionIndex = wrap(listEnd, 0, indexListA.length);
        // Scales the timer to a 16.16 fraction, so 500 gives 65536 and 250 gives 32768.
        int t = (animTimer << 16) / 500;
        int offsetSign = listIndex;
        int offset = t;
        int selIdx = selectionIndex;
        int count = rowCount;
        String[] textList = texts;
        int curY = startY;
        Graphics destGraphics = g;

        int selectedColor = loadFont(fontA);
        int unselectedColor = loadFont(fontB);
        int fontHeight = getFontAscent(selectedColor);
        rowHeight = fontHeight + 4;

        int selIndex = selIdx % textList.length;
        // During a downward slide the drawing starts two items above the selection, otherwise one
        // above, so the row sliding in is covered.
        int baseIndex = (offset != 0) && (offsetSign > 0) ? (selIndex - 2) : (selIndex - 1);

        int[] rowWidths = new int[textList.length];
        for (int r = rowWidths.length; --r >= 0;) {
            // Each width is capped at 176, the drawing width used throughout.
            rowWidths[r] = min(176, stringWidth(selectedColor, textList[r]));
        }

        // Clipping to the list band keeps the extra row and the shifted rows from drawing outside
        // it.
        destGraphics.setClip(0, curY, 176, count * rowHeight);

        int drawY = curY;
        // While sliding, drawY is interpolated between curY and one row higher; a positive step
        // passes the fraction's complement (65536 - offset) instead of offset.
        if (offset != 0) {
            if (offsetSign > 0) {
                drawY = lerp(curY, curY - rowHeight, 65536 - offset);
            } else if (offsetSign < 0) {
                drawY = lerp(curY, curY - rowHeight, offset);
            }
        }

        int row = baseIndex;
        // Draws count + 1 rows, one more than fit, so the slide never shows a gap.
        while (row < baseIndex + count + 1) {
            int rowIndex = wrap(row, 0, textList.length);
            int colorIndex = unselectedColor;
            // The leading row never gets the bar, even when wrapping repeats the selected item
            // inside the loop.
            if (rowIndex == selIndex && row != baseIndex) {
                colorIndex = selectedColor;

                // Top border
                drawHLine(destGraphics, 0, drawY, 176, drawY, 7874576);
                drawHLine(destGraphics, 0, drawY + 1, 176, drawY + 1, 16316584);
                drawHLine(destGraphics, 0, drawY + 2, 176, drawY + 2, 7874576);

                // Row fill
                fillRectColor(destGraphics, 0, drawY + 3, 176, rowHeight - 3, 44527);

                // Bottom border
                drawHLine(destGraphics, 0, drawY + rowHeight - 2, 176, drawY + rowHeight - 2, 7874576);
                drawHLine(destGraphics, 0, drawY + rowHeight - 1, 176, drawY + rowHeight - 1, 16300104);
                drawHLine(destGraphics, 0, drawY + rowHeight, 176, drawY + rowHeight, 5244928);
            }

            int textY = drawY + (rowHeight - fontHeight) / 2;
            drawWrappedText(destGraphics, colorIndex, textList[rowIndex], textY,
                rowWidths[rowIndex], rowIndex == selIndex ? elapsed : -1);
            drawY += rowHeight;
            ++row;
        }

        // Restores the full-screen clip for the later drawing.
        destGraphics.setClip(0, 0, 176, 208);
        int selectorIndex = indexListA[wrap(listEnd, 0, indexListA.length)];
        drawSection(g, selectorIndex, 4);
    }

    private static boolean handleSelect(int key, int action) {
        // Only action 0 is handled; it forwards the target index mapped from the wrapped
        // selection.
        if (action == 0) {
            setNode(key, indexListA[wrap(listEnd, 0, indexListA.length)]);
            return true;
        }
        return false;
    }

    /**
     * A link of -1 means no target and a childIndex of -1 means no head; the title fields are
     * reset as well.
     */
    private static int allocateLinkedSlot(int value) {
        int slot = allocSlot(3);
        nodeValues[slot] = value;
        int[] links = childLinks[slot];
        childLinks[slot][1] = -1;
        links[0] = -1;
        childStates[slot] = -1;
        hasSave = true;
        fresh = true;
        saveName = null;
        saveDirty = false;
        return slot;
    }

    private static void setTitle(String title, boolean dirty) {
        saveName = title;
        saveDirty = dirty;
    }

    /**
     * An active effect takes the input first, then the head slot may handle the command, then the
     * stored link is followed; true is always returned, so the key counts as consumed.
     */
    private static boolean followLink(int node, int link) {
        if (isEffectActive(-1)) {
            return true;
        }
        if (childStates[node] != -1 && handleCommand(childStates[node], link)) {
            return true;
        }
        if (childLinks[node][link] != -1) {
            setNode(node, childLinks[node][link]);
        }
        return true;
    }

    private static void setChild(int node, int link, int child) {
        childLinks[node][link] = child;
    }

    private static void setHead(int node, int head) {
        // Any previous head slot is freed before the new one is stored.
        if (childStates[node] != -1) {
            freeSlot(childStates[node]);
            childStates[node] = -1;
        }
        childStates[node] = head;
    }

    private static int showMessage(String msg) {
        String[] pages = new String[1];
        pages[0] = msg;
        return openPages(null, pages, 0, 4);
    }

    private static int showPrompt(String msg, int textStyle, int textFormat) {
        String[] options = new String[1];
        options[0] = msg;
        return openPages(null, options, textStyle, textFormat);
    }

    /**
     * The parameters shadow the static fields, hence the class-qualified assignments; the slot is
     * allocated before the fields are set.
     */
    private static int openPages(String[] options, String[] pages, int textStyle, int textFormat) {
        int slot = allocSlot(5);
        GameMidlet.options = options;
        GameMidlet.pages = pages;
        GameMidlet.textFormat = textFormat;
        GameMidlet.textStyle = textStyle;
        setPage(0);
        return slot;
    }

    private static void setPage(int idx) {
        currentPage = idx;
        scrollPos = 0;
        scrollLine = 0;
        pageDelay = 500;
        // The title is set only for more than one option; options {"A","B","C"} with idx 1 give "B
        // 2/3", while showMessage passes null and sets no title.
        if (options != null && options.length > 1) {
            String label = options[currentPage];
            int page = currentPage + 1;
            int total = options.length;
            String title = label + " " + page + "/" + total;
            setTitle(title, true);
        }
        textChars = null;
        textLines = null;
        lineOffsets = null;
    }
}
