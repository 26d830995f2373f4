/*
 * Keeps the whole game's state in static fields and provides the helpers that act on it. It reads
 * a level header into a 16.16 origin and a spawn table, and projects grid cells to screen pixels.
 * It turns key bits into move codes and runs a two-device packet exchange whose step is held in
 * boardSpan. It stores two ints in a record store, builds a square board of hazards and markers
 * from byte pairs, and finds lines of three or more matching pieces. readLevelHeader must run
 * before screenX and screenY, and buildBoard before extendRun, because each reads fields the other
 * sets.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Every member is static, so each call below reads and writes the same shared state.
 */
public final class GameMidlet extends MIDlet {

    /**
     * labels is one flat string table read by fixed index: 98 to 117 for rank names, 128 for the
     * link message, 129 to 134 for key tokens. It must be loaded before any of those readers run.
     */
    static GameView canvas; private static final byte[][] fontWidths = new byte[5][]; private static String[] labels = null;

    /**
     * boardSpan holds the link step: 0 means no exchange, odd steps run on the paused device and
     * even steps on the other. allocCount is the exchange sequence kept in 0..255. bufferA and
     * bufferB alternate as outgoing packets, chosen by the parity of levelCounter. bufferPos is
     * the sequence the peer last asked for.
     */
    private static byte[][] tileData; private static final byte[] keyBytes; private static final Object[] cache; private static int counter; private static final short[][] animFrames; private static final byte[][] levelData; private static int[] entryHeaders; private static short[][] levelPositions; private static int[][] intGrid; private static int[] imageIndex; private static int[] colOffsets; private static int[] colIndices; private static final int[] scoreTable; public static int mode; public static Object lock; static BluetoothScanner menu; public static boolean paused; private static L2CAPConnectionNotifier notifier; private static int boardSize; private static int boardSpan; private static int spawnCount; private static int lastX; private static int cursor; private static int allocCount; private static byte[] bonusBytes; private static int bufferPos; private static boolean soundOn; private static boolean ackPending; private static int levelCounter; private static byte[] bufferA; private static byte[] bufferB; private static int scrollX;
    /**
     * cameraBaseX and cameraBaseY come from readLevelHeader and feed screenX and screenY.
     * spawnTable holds three ints per spawn. gridCells and indexTable are walked together by
     * lastVisibleSegment.
     */
    private static int scrollY; private static int offsetX; private static int[] indexTable; private static int baseX; private static int[][] gridCells; private static int baseY; public static boolean soundEnabled; public static Random random; private static int cameraBaseX; private static int cameraBaseY; private static int originX; private static int originY; private static int gridSize; public static int level; private static int lastBlock; private static byte[] buffer; private static int[] spawnTable; private static int inputCode; private static int[] keyMapA; private static int[] keyMapB; private static boolean[] keyPressed; private static int playerCount; private static int keyRepeat;
    /**
     * cells and bulletActive are row-major byteCount by byteCount grids, indexed as byteCount *
     * row + column. bitsA and bitsB hold coordinate byte pairs for buildBoard.
     */
    private static int keyDelay; private static int keyCode; private static int currentLevel2; private static int fireDelay; private static int coins; private static int shotCount; private static int bonus; private static Actor[] cells; private static boolean[] bulletActive; public static int[] cellX; private static byte[] bitsA; private static byte[] bitsB; private static byte[] bitsC; public static int byteCount; private static boolean dirty2;
    /**
     * colorIndexA, colorIndexB and colorIndexC are sent to the peer in the first link step and
     * pick the stage in startSession. rng is reseeded with a shared seed so both devices draw the
     * same numbers.
     */
    private static int cellSize; private static int cellCount; public static Random rng; private static int[] boardScores; private static int activeBoard; private static boolean finished; private static int mainState; private static int colorIndexA; private static int colorIndexB; private static int colorIndexC; private static boolean fresh; private static boolean hasSave; private static int keyIndex;

    /**
     * Scans indexTable from the end toward the start while entries are at or above the limit, then
     * returns the next index, capped at the last one. For example, entries {0, 50, 90} with limit
     * 70 stop at index 1 and return 2. If every entry is at or above the limit, the result is 0.
     */
    private static int lastVisibleSegment() {
      if (gridCells == null) {
         return 0;
      } else {
         // The shift pair keeps the difference baseX - offsetX as a signed 16-bit value, for
         // example 100 - 30 gives 70.
         int limit = (baseX << 16) - (offsetX << 16) >> 16;
         int index;
         for(index = gridCells.length - 1; index >= 0 && indexTable[index] >= limit; index--) {
         }

         // With an empty gridCells the loop starts at -1, so this returns min(0, -1), which is -1.
         return min(index + 1, gridCells.length - 1);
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
      return baseY + cameraBaseY - 1 - scrollY + (x + y << 3 >> 16);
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
      keyRepeat = 0;
      resetState();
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

   public static final boolean isFinalPhase() {
      return keyRepeat == 3;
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
      if (!finished && (keyDelay == 7 && mainState == 2 && mode == 0 || mode == 5 && boardSpan != 0)) {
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
      setHead(slot, showPrompt(expandPlaceholders(text), keyIndex, 4));
      setChild(slot, 0, 11);
      openSlot(1, slot);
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
      keyRepeat = colorIndexA == 0 ? 2 : 3;
      // Both devices reach this with the same exchanged colour indices, so they choose the same
      // stage. For example, C 1 and B 2 give index 5.
      int stageIndex = colorIndexC * 3 + colorIndexB;
      resetState();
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
                  putInt(seed, spare, 2);
               } else if (boardSpan == 5) {
                  spare[2] = (byte) shotCount;
               } else if (boardSpan == 7) {
                  spare[2] = 1;
               } else {
                  putInt(cursor = readKeyState(), spare, 2);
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
                           putInt(cursor = readKeyState(), spare, 2);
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
         // A step only advances when the peer's byte 0 equals allocCount. soundOn records whether
         // that match happened.
         if (boardSpan != 0 && (soundOn = (bonusBytes[0] & 0xff) == allocCount)) {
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
                     showMessage(23, labels[128], 4);
                  } else {
                     showResult();
                  }
               } else {
                  // In any other step the peer's move code is stored in lastX.
                  lastX = getInt(bonusBytes, 2);
               }
            } else if (boardSpan == 2) {
               // The other device copies the three colour indices in the order they were packed,
               // then waits for the seed at step 4.
               colorIndexB = bonusBytes[2];
               colorIndexA = bonusBytes[3];
               colorIndexC = bonusBytes[4];
               boardSpan = 4;
            } else if (boardSpan == 4) {
               int seed = getInt(bonusBytes, 2);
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
               changeScreen(4);
            } else if (boardSpan == 8) {
               boardSpan = 0;
               if (bonusBytes[2] != 1) {
                  showMessage(23, labels[128], 4);
               } else {
                  showResult();
               }
            } else {
               lastX = getInt(bonusBytes, 2);
            }

            // The count advances only after a matched reply, wrapping from 255 to 0.
            allocCount = allocCount + 1 & 0xff;
         }
      } else {
         // On a failed send or read, a running stage (keyDelay 7) advances only if mainState is
         // non-zero and no ack is pending. Outside a stage, mode 5 advances on any error code
         // except 7.
         soundOn = false;
         if (keyDelay == 7) {
            if (mainState != 0 && !ackPending) {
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
      // The board is square with side gridSize, and byteCount keeps that side for every later
      // index.
      cells = new Actor[(byteCount = gridSize) * byteCount];
      bulletActive = new boolean[byteCount * byteCount];
      dirty2 = false;
      int index = bitsA.length;

      // Pairs are read from the end, so the later byte of each pair is the row and the earlier one
      // is the column. For example, bitsA {2, 5} places a hazard at row 5, column 2, which is cell
      // 5 * n + 2.
      while (index > 0) {
         byte row = bitsA[--index];
         byte column = bitsA[--index];
         Hazard hazard;
         (hazard = new Hazard()).placeAt(column << 16, row << 16);
         cells[byteCount * row + column] = hazard;
         addSprite(hazard);
      }

      index = bitsB.length;

      while (index > 0) {
         byte row = bitsB[--index];
         byte column = bitsB[--index];
         // Marker cells only set the bulletActive flag and add a sprite. The cells grid is not
         // filled here.
         bulletActive[byteCount * row + column] = true;
         Marker marker;
         (marker = new Marker()).activate(false, column << 16, row << 16);
         addSprite(marker);
      }

      // An empty bitsC sets cellSize to 3. Any entries hand over to startRound2 instead.
      if (bitsC.length == 0) {
         cellSize = 3;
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
      cellCount = bulletActive[byteCount * row + column] ? 1 : 0;
      int x = column;
      int y = row;
      while (true) {
         x--;
         y--;
         Actor actor;
         Piece piece;
         // Each walk stops at the board edge, an empty or dead cell, a piece whose kind shares no
         // bit with kindMask, or a piece already marked. A live cell is cast to Piece.
         if (!isOnBoard(x, y) || (actor = cells[byteCount * y + x]) == null || actor.isDead() || ((piece = (Piece) actor).kind & kindMask) == 0 || piece.isMarked()) {
            break;
         }

         // Flagged cells along this diagonal are counted as bonus, but they only apply if the line
         // qualifies.
         if (bulletActive[byteCount * y + x]) {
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
         Piece piece;
         if (!isOnBoard(x, y) || (actor = cells[byteCount * y + x]) == null || actor.isDead() || ((piece = (Piece) actor).kind & kindMask) == 0 || piece.isMarked()) {
            break;
         }

         if (bulletActive[byteCount * y + x]) {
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
         Piece piece;
         if (!isOnBoard(x, y) || (actor = cells[byteCount * y + x]) == null || actor.isDead() || ((piece = (Piece) actor).kind & kindMask) == 0 || piece.isMarked()) {
            break;
         }

         if (bulletActive[byteCount * y + x]) {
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
         Piece piece;
         if (!isOnBoard(x, y) || (actor = cells[byteCount * y + x]) == null || actor.isDead() || ((piece = (Piece) actor).kind & kindMask) == 0 || piece.isMarked()) {
            break;
         }

         if (bulletActive[byteCount * y + x]) {
            antiDiagonalBonus++;
         }

         upRight++;
      }

      x = column;
      y = row;
      while (true) {
         x--;
         Actor actor;
         Piece piece;
         if (!isOnBoard(x, y) || (actor = cells[byteCount * y + x]) == null || actor.isDead() || ((piece = (Piece) actor).kind & kindMask) == 0 || piece.isMarked()) {
            break;
         }

         if (bulletActive[byteCount * y + x]) {
            horizontalBonus++;
         }

         left++;
      }

      x = column;
      y = row;
      while (true) {
         x++;
         Actor actor;
         Piece piece;
         if (!isOnBoard(x, y) || (actor = cells[byteCount * y + x]) == null || actor.isDead() || ((piece = (Piece) actor).kind & kindMask) == 0 || piece.isMarked()) {
            break;
         }

         if (bulletActive[byteCount * y + x]) {
            horizontalBonus++;
         }

         right++;
      }

      x = column;
      y = row;
      while (true) {
         y--;
         Actor actor;
         Piece piece;
         if (!isOnBoard(x, y) || (actor = cells[byteCount * y + x]) == null || actor.isDead() || ((piece = (Piece) actor).kind & kindMask) == 0 || piece.isMarked()) {
            break;
         }

         if (bulletActive[byteCount * y + x]) {
            verticalBonus++;
         }

         up++;
      }

      x = column;
      y = row;
      while (true) {
         y++;
         Actor actor;
         Piece piece;
         if (!isOnBoard(x, y) || (actor = cells[byteCount * y + x]) == null || actor.isDead() || ((piece = (Piece) actor).kind & kindMask) == 0 || piece.isMarked()) {
            break;
         }

         if (bulletActive[byteCount * y + x]) {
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
               ((Piece) cells[byteCount * markY + markX]).mark();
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
               ((Piece) cells[byteCount * markY + markX]).mark();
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
               ((Piece) cells[byteCount * markY + markX]).mark();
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
               ((Piece) cells[byteCount * markY + markX]).mark();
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
}
