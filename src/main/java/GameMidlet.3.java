/*
 * Holds the game's global state in static fields and drives it through packed integer commands.
 * loadStage and unloadStage append those commands to a 64-slot ring through pushHistory, and
 * dispatchCommand decodes each one to load images, sounds, animations, stage and map files or
 * saved settings, or to reset the boards. On the Bluetooth side, setupBluetooth publishes an L2CAP
 * service and acceptConnection starts a BluetoothScanner thread for the accepted link.
 * receivePacket waits on pauseLock for cache2 to be filled, and sendPacket writes to the
 * connection directly. Their status codes become labels and screen effects through
 * connectionErrorText and setEffect, while a slot list and a depth-sorted draw list track the
 * actors that updateCamera follows.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameMidlet extends MIDlet {

    private static GameMidlet instance;
    static GameView canvas;
    private static int currentScreen;
    private static int[] imageFlags = new int[90];
    private static Image[] images = new Image[30];
    private static int[] fontData = new int[20];
    private static final byte[][] fontWidths = new byte[5][];
    private static final byte[][] compressedText = new byte[5][];
    private static String[] labels = null;
    private static byte[][] tileData;
    private static final byte[] keyBytes;
    private static final Object[] cache;
    private static int counter;
    private static final short[][] animFrames;
    private static final byte[][] levelData;
    private static int[] entryHeaders;
    private static short[][] levelPositions;
    private static int[][] intGrid;
    private static int[] imageIndex;
    private static int[] colIndices;
    private static final int[] scoreTable;
    public static int mode;
    public static String errorMessage;
    public static Object lock;
    public static Object pauseLock;
    static BluetoothScanner menu;
    public static boolean paused;
    /**
     * receivePacket treats null as "no packet waiting" and sets it back to null under lock after
     * copying it out.
     */
    public static volatile byte[] cache2;
    private static L2CAPConnectionNotifier notifier;
    /**
     * The discoverable mode that was in force before setupBluetooth changed it; closeConnections
     * restores it.
     */
    private static int boardSize;
    private static int boardSpan;
    private static int allocCount;
    private static byte[] bonusBytes;
    private static int bufferPos;
    private static boolean soundOn;
    private static boolean ackPending;
    private static int levelCounter;
    private static byte[] bufferA;
    private static byte[] bufferB;
    private static int offsetX2;
    private static int offsetY;
    private static int scrollX;
    private static int scrollY;
    private static Player currentLevel;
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
    private static int lastSelection;
    private static boolean dirty;
    private static int blinkTimer;
    private static int saveX;
    private static int mapWidth;
    private static int mapHeight;
    private static byte[] bufferA2;
    private static byte[] bufferB2;
    /**
     * Used by pushHistory as a 64-entry ring of packed commands, with historyStart and historyEnd
     * as its bounds.
     */
    private static int[] colorTable;
    private static int historyStart;
    private static int historyEnd;
    private static int historyRepeat;
    private static int historyCount;
    private static Player[] layers;
    private static Actor[] sprites;
    private static Actor[] actors;
    private static int actorCount;
    private static int[] angles;
    private static int cursorRow;
    private static boolean soundOn2;
    private static boolean flagB;
    private static int channels;
    private static int frameOffset;
    private static int cameraBaseX;
    private static int cameraBaseY;
    private static int stageCount;
    private static int lastBlock;
    private static int dataOffset;
    private static int mapWidth2;
    private static int mapHeight2;
    private static byte[] dataA;
    private static byte[] buffer;
    private static int dataCount;
    private static int[] spawnTable;
    private static int inputCode;
    private static int playerCount;
    private static int keyRepeat;
    private static int keyCode;
    private static boolean bgmEnabled;
    private static int fireDelay;
    private static int coins;
    private static Actor[] cells;
    private static boolean[] bulletActive;
    private static byte[] bitsA;
    private static byte[] bitsB;
    private static byte[] bitsC;
    private static boolean isBossStage;
    public static byte[] bytesOut;
    public static int byteCount;
    public static Random rng;
    private static Player[] boards;
    private static int[] boardHits;
    private static byte[] inventory;
    private static byte[] diceData;
    private static byte[] pathC;
    public static boolean alive;
    private static int stageOffset;
    private static int activeBoard;
    private static boolean finished;
    private static int mainState;
    private static int pauseCounter;
    private static int bonusTime;
    private static boolean paintFlag;
    private static int difficulty;
    private static int difficultyTimer;
    private static String pendingLabel;
    private static String levelTitle;
    public static boolean soundEnabled;
    public static Random random;
    private static int level;
    public static int[] cellX;
    public static int[] bestScores;
    public static int[] cellSize2;

    /**
     * Returns 0 after copying a waiting packet into ar, truncated to the shorter of the two
     * lengths. It returns 3 when receiving has stopped, with errorMessage taken from
     * BluetoothScanner.receiveError, and 7 when a wait of timeout milliseconds ends with still no
     * packet.
     */
    private static int receivePacket(byte[] ar, long timeout) {
        if (BluetoothScanner.receiving) {
            // Because a still-empty cache2 returns 7 below, the body runs at most once: either a
            // notify or the timeout leads to a single recheck.
            while (cache2 == null) {
                synchronized (pauseLock) {
                    try {
                        pauseLock.wait(timeout);
                    } catch (InterruptedException ie) { }
                }
                if (!BluetoothScanner.receiving) {
                    errorMessage = BluetoothScanner.receiveError;
                    return 3;
                }
                if (cache2 == null) {
                    errorMessage = null;
                    return 7;
                }
            }
            // Copying and clearing under the same lock keeps a packet from being replaced between
            // the copy and the reset to null.
            synchronized (lock) {
                System.arraycopy(cache2, 0, ar, 0, min(cache2.length, ar.length));
                cache2 = null;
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
            ((Connection) BluetoothScanner.connection).close();
        } catch (Exception e) { }
        mode = 0;
    }

    private static void dropConnection() {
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
    public static final void startSession() {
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
            boardSize = localDevice.getDiscoverable();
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
            menu = new BluetoothScanner(conn);
            new Thread(menu).start();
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
                ((Connection) notifier).close();
            }
            LocalDevice.getLocalDevice().setDiscoverable(boardSize);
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
        Actor tmp = currentLevel;
        int sx = tmp.posX;
        int sy = tmp.posY;
        // offsetY receives posX and offsetX2 receives posY; the projection below uses them in that
        // assignment.
        offsetY = sx;
        offsetX2 = sy;
        // isometric projection of the followed actor's position
        int cameraX = cameraBaseX + ((offsetY - offsetX2) << 4 >> 16);
        int cameraY = cameraBaseY + ((offsetY + offsetX2) << 3 >> 16);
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
            playEffect(effectLayer, effectStart);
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
     * Reapplies the current selection's sound: it plays at the getProgressPercent volume when
     * dirty is set and stops otherwise.
     */
    public static final void processSelection() {
        if (lastSelection == -1 || !dirty) {
            if (lastSelection != -1) {
                stopSound(loadSound(lastSelection));
            }
        } else {
            int handle = loadSound(lastSelection);
            setVolume(handle, getProgressPercent());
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
            if (lastSelection != -1 && dirty) {
                int handle = loadSound(lastSelection);
                setVolume(handle, getProgressPercent());
                playSound(handle, -1);
            }
        }
    }

    /**
     * Stores the command at historyEnd and advances it modulo 64, so index 63 wraps to 0.
     * historyCount is end minus start passed through wrap with bounds 0 and 64.
     */
    private static void pushHistory(int value) {
        colorTable[historyEnd] = value;
        historyEnd = (historyEnd + 1) % 64;
        historyRepeat = 0;
        historyCount = wrap(historyEnd - historyStart, 0, 64);
    }

    private static void queueEvent(int a1, int a2) {
        pushEvent(pushState(a1), a2);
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
                prepareSound(arg);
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
                        saveX = rect;
                        bufferA2 = dataA;
                        bufferB2 = buffer;
                        frameOffset = max(0, (208 - ((mapHeight2 << 4) / 2)) / 2);
                        break;
                    case 2:
                        // Argument 2 makes the active board the camera target.
                        currentLevel = boards[activeBoard];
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
                    stageCount = dis.readUnsignedByte();
                    pathC = new byte[6];
                    dis.readFully(pathC);
                    alive = dis.readByte() == 1;
                    bonusTime = angles[keyRepeat] * 1000;
                    inventory = new byte[dis.readByte() * 3];
                    dis.readFully(inventory);
                    diceData = new byte[inventory.length];
                    System.arraycopy(inventory, 0, diceData, 0, Math.min(inventory.length, diceData.length));
                    bytesOut = new byte[dis.readUnsignedByte()];
                    dis.readFully(bytesOut);
                    // A final byte of 5 in bytesOut marks a boss stage.
                    isBossStage = bytesOut[bytesOut.length - 1] == 5;
                    bitsC = new byte[dis.readUnsignedByte()];
                    dis.readFully(bitsC);
                    bitsB = new byte[dis.readUnsignedByte() << 1];
                    dis.readFully(bitsB);
                    bitsA = new byte[dis.readUnsignedByte() << 1];
                    dis.readFully(bitsA);
                } catch (Exception e) { }
            } else if (type == 0xE0000) {
                try {
                    // These arguments depend on stageCount and level being set first, which is why
                    // loadStage queues 0x100000 ahead of them. Argument 4 keeps its sound id in
                    // dataOffset so unloadStage can queue its release.
                    switch (arg) {
                        case 0: {
                            DataInputStream dis = new DataInputStream(openResource(75 + stageCount));
                            readLevelHeader(dis);
                            dis.close();
                            break;
                        }
                        case 1: {
                            DataInputStream dis = new DataInputStream(openResource(51 + stageCount));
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
                // keeps them. The record holds an int cursorRow, a boolean soundOn2 and an int
                // channels.
                loadStrings(0);
                flagB = false;
                soundOn2 = false;
                channels = 2;
                RecordStore rs = null;
                try {
                    rs = RecordStore.openRecordStore("SettingsStore", false);
                    byte[] data = rs.getRecord(1);
                    rs.closeRecordStore();
                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                    cursorRow = dis.readInt();
                    soundOn2 = dis.readBoolean();
                    channels = dis.readInt();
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
                    paintFlag = false;
                    boards[activeBoard].placeAt(pathC[0] << 16, pathC[1] << 16);
                } else {
                    paintFlag = true;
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
                mainState = 1;
                pauseCounter = 0;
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
        levelTitle = title;
        pushEvent(state, 4);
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
                int depthDiff = previous.depth() - actor.depth();
                int heightDiff = previous.height() - actor.height();
                // Stops moving left when the previous actor has greater depth, or the same depth
                // and smaller height, or the same depth and height and an order that is not
                // larger. This gives descending depth, then ascending height, then ascending
                // order; for example, a previous depth of 5 keeps an actor of depth 3 after it.
                if (depthDiff >= 0
                        && (depthDiff != 0 || (heightDiff != 0 || previous.order <= actor.order) && heightDiff <= 0)) {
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

}
