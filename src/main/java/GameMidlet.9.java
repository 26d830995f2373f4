/*
 * Keeps a scrolling menu and paged-text screens in static state. buildTemplateMenu and setItems
 * fill the list fields, and moveSelection records each step. paintList works out how many rows
 * fit, scrolls firstVisible so the selection stays in view, and draws the rows with a slide and a
 * highlight bar; handleSelect forwards the chosen target. Linked slots store two child links and a
 * head per node, which followLink walks in a fixed order, and openPages/setPage set up paged text
 * with an "n/total" title.
 */
import java.util.Random;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {
    static GameView canvas;
    private static int currentScreen;
    private static final Object[] cache;
    private static int[] colIndices;
    private static final int[] scoreTable;
    public static int mode;
    public static Object lock;
    private static L2CAPConnectionNotifier notifier;
    private static int boardSize;
    private static int boardSpan;
    private static int allocCount;
    private static byte[] bonusBytes;
    private static boolean ackPending;
    private static int levelCounter;
    private static byte[] bufferA;
    private static byte[] bufferB;
    private static int offsetX2;
    private static char[] charBuffer;
    private static int[] indexTable;
    private static int[][] gridCells;
    public static Random random;
    public static int[] cellX;
    public static Random rng;
    private static int footerHeight;
    private static int elapsed;
    private static int[] nodeValues;
    private static String[] itemNames;
    private static int[] indexListA;
    private static int[] indexListB;
    private static int listStart;
    private static int listEnd;
    private static int firstVisible;
    private static int animTimer;
    private static int listIndex;
    private static int[][] childLinks;
    private static int[] childIndex;
    private static boolean fresh;
    private static boolean hasSave;
    private static String saveName;
    private static boolean saveDirty;
    private static String[] options;
    private static String[] effectNames;
    private static int optionIndex2;
    private static int effectStep;
    private static int optionPos;
    private static int mixLevel;
    private static int loadCount;
    private static int loadIndex;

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
        int rowHeight = getFontAscent(prepareSound(fontA)) + 4;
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
        int startY = listTop() + (listHeight() - listHeight) / 2;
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

        int selectedColor = prepareSound(fontA);
        int unselectedColor = prepareSound(fontB);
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
        drawSelection(g, selectorIndex, 4);
    }

    private static boolean handleSelect(int key, int action) {
        // Only action 0 is handled; it forwards the target index mapped from the wrapped
        // selection.
        if (action == 0) {
            forwardKey(key, indexListA[wrap(listEnd, 0, indexListA.length)]);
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
        childIndex[slot] = -1;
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
        if (childIndex[node] != -1 && handleCommand(childIndex[node], link)) {
            return true;
        }
        if (childLinks[node][link] != -1) {
            forwardKey(node, childLinks[node][link]);
        }
        return true;
    }

    private static void setChild(int node, int link, int child) {
        childLinks[node][link] = child;
    }

    private static void setHead(int node, int head) {
        // Any previous head slot is freed before the new one is stored.
        if (childIndex[node] != -1) {
            freeSlot(childIndex[node]);
            childIndex[node] = -1;
        }
        childIndex[node] = head;
    }

    private static int showMessage(String msg) {
        String[] pages = new String[1];
        pages[0] = msg;
        return openPages(null, pages, 0, 4);
    }

    private static int showPrompt(String msg, int arg1, int arg2) {
        String[] options = new String[1];
        options[0] = msg;
        return openPages(null, options, arg1, arg2);
    }

    /**
     * The parameters shadow the static fields, hence the class-qualified assignments; the slot is
     * allocated before the fields are set.
     */
    private static int openPages(String[] options, String[] effectNames, int loadCount, int mixLevel) {
        int slot = allocSlot(5);
        GameMidlet.options = options;
        GameMidlet.effectNames = effectNames;
        GameMidlet.mixLevel = mixLevel;
        GameMidlet.loadCount = loadCount;
        setPage(0);
        return slot;
    }

    private static void setPage(int idx) {
        optionIndex2 = idx;
        optionPos = 0;
        effectStep = 0;
        loadIndex = 500;
        // The title is set only for more than one option; options {"A","B","C"} with idx 1 give "B
        // 2/3", while showMessage passes null and sets no title.
        if (options != null && options.length > 1) {
            String label = options[optionIndex2];
            int page = optionIndex2 + 1;
            int total = options.length;
            String title = label + " " + page + "/" + total;
            setTitle(title, true);
        }
        charBuffer = null;
        gridCells = null;
        indexTable = null;
    }

}
