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
import java.util.Random;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {
    static GameView view;
    private static int currentScreen;
    private static String[] labels = null;
    private static final byte[] packedData;
    private static final Object[] cache;
    private static int entryCount;
    private static final short[][] animFrames;
    private static final byte[][] byteTables;
    private static int[] entryHeaders;
    private static int[][] intGrid;
    public static int gameStatus;
    public static Object lock;
    static BluetoothScanner menu;
    public static boolean paused;
    private static L2CAPConnectionNotifier notifier;
    private static int boardSize;
    private static int boardSpan;
    private static int cooldown;
    private static int lastX;
    private static int cursor;
    private static int allocCount;
    private static byte[] dataBuffer;
    private static boolean ackPending;
    private static int levelCounter;
    public static final int[] timeouts;
    public static boolean soundEnabled;
    public static Random random;
    public static int mode;
    private static int dataOffset;
    private static int playerCount;
    /**
     * Flat grid of span*span slots at index span*y+x; null means empty, and the outer ring at 0
     * and span-1 is never visited by the scanning loops.
     */
    private static Actor[] cells;
    public static int[] cellX;
    public static int[] bestScores;
    public static int[] cellSize2;
    private static byte[] bitsC;
    public static byte[] bytesOut;
    public static int span;
    private static boolean wildEnabled;
    /**
     * Set by fillBoard and cleared by startRound2; while it is true, spawnTarget stays silent on a
     * full board instead of calling showWarning.
     */
    private static boolean isBossStage;
    private static boolean targetActive;
    private static int targetTimer;
    private static int targetX;
    private static int targetY;
    private static int eventTimer;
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
    public static Random rng;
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
     */
    private static byte[] inventory;
    private static byte[] diceData;
    private static int activeBoard;
    private static int mainState;
    private static int pauseCounter;
    private static int bonusTime;
    private static boolean paintFlag;
    /**
     * Lowered by addScore to no less than 50, and read by computeDelay to size targetTimer.
     */
    private static int difficulty;
    private static int difficultyTimer;
    private static final int[] helpFlags;
    private static final int[] helpCodes;
    private static int fadeTimer;
    private static int fadeStep;
    private static int optionIndex;
    private static int optionSelect;
    private static int hudX;
    private static int colorIndexA;
    private static int colorIndexB;
    private static int colorIndexC;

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
        // Final phase: kind 0 gives a shared base, kind 1 feeds pts[0] and kind 3 feeds pts[1],
        // and each board is paid the entry that matches its skin.
        if(isFinalPhase()) {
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
                FloatingText.addNumber(boards[x1].posX, boards[x1].posY, addScore(x1, pts[t5]), t5);
                if(activeBoard == x1) {
                    startBlink();
                }
            }
            // Pays the opposing board next, so it also reaches index 1 when the owner was board 0.
            x1 = 1 - x1;
            t5 = boards[x1].skin;
            if(pts[t5] > 0 && x1 < boards.length) {
                FloatingText.addNumber(boards[x1].posX, boards[x1].posY, addScore(x1, pts[t5]), t5);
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

            if(paintFlag && kind1 > 0) {
                bonusTime += kind1;
                // The shift binds looser than the subtraction, so the text sits one cell up and
                // left of the cell, in fixed point.
                FloatingText.addText(y0 - 1 << 16, y1 - 1 << 16, (new StringBuffer()).append("Time: ").append(kind1 / 1000).append("s").toString(), 2);
            }
            if(i1 > 0) {
                i0 = boards.length;
                // Unowned points are split evenly with integer division, so 25 across two boards
                // pays 12 to each.
                if(x1 == -1){
                    view.getClass();
                    FloatingText.addNumber(boards[0].posX, boards[0].posY, addScore(0, i1 / i0), boards[0].skin);
                    if(activeBoard == 0) {
                        startBlink();
                    }
                    if(i0 > 1) {
                        FloatingText.addNumber(boards[1].posX, boards[1].posY, addScore(1, i1 / i0), boards[1].skin);
                        if(activeBoard == 1) {
                            startBlink();
                        }
                    }
                } else if(x1 < i0) {
                    FloatingText.addNumber(boards[x1].posX, boards[x1].posY, addScore(x1, i1), boards[x1].skin);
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
        return inRange(x, 1, span - 2) && inRange(y, 1, span - 2);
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
        eventTimer = timeouts[7];
        isBossStage = true;
    }

    public static void setLevelTime(int x5) {
        eventKind = 1;
        eventTimer = timeouts[x5];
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
            if(!isBossStage) {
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
                if(cells[span * y0 + x0] != null && isSpecialCell(x0, y0) && !hasChanged(x0, y0)) {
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
        isBossStage = false;
        eventKind = 0;
        // Picks a random wait of 5000 to about 10000 ms in steps of 100, so a roll of 73 gives
        // 7300.
        eventTimer = randomInRange(rng, 50, 100) * 100;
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
        if(mode == 0) {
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
        if(mode == 1) {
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
        mainState = 3;
        pauseCounter = 0;
        if(isIdle()) {
            FloatingText.addLabel(boards[activeBoard].posX, boards[activeBoard].posY, labels[124], 2, 24);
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
        if(!paintFlag && level >= 3) {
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
            buf.append((new StringBuffer()).append(diceData[i0 + 2]).append(" x ").append("<tu").append(diceData[i0]).append(diceData[i0 + 1]).append("DICE>").toString());
            if(full) {
                buf.append((new StringBuffer()).append(" <tu").append(inventory[i0 + 2] != 0 ? 1 : 0).append("0SIGN>").toString());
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
        setItemsAt(slot, lvl);
    }

    private static void setupMenu(int v) {
        String itemLabels[] = {
            labels[22], labels[23], labels[24], labels[25], labels[26]
        };
        int rootId = allocateLinkedSlot(8);
        optionSelect = allocateSlot(8);
        String itemLabels2[] = resizeStringArray(itemLabels, itemLabels.length);
        int items[] = clearIntArray(helpCodes, helpCodes.length);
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

            items = clearIntArray(is2, is2.length - 1);
        }
        setItems(itemLabels2, items);
        selectItem2(hudX);
        setHead(rootId, optionSelect);
        setChild(rootId, 1, 10);
        setItemsAt(rootId, v);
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
            formatArgs(labels[40], nums[colorIndexA]), formatArgs(labels[41], genders[colorIndexB]), formatArgs(labels[42], items[colorIndexC]), labels[43]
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
        optionIndex = allocateSlot(16);
        buildOptions();
        selectItem2(0);
        setHead(rootId, optionIndex);
        setChild(rootId, 1, 10);
        setItemsAt(rootId, 4);
    }

    private static void setupSettings(int v) {
        selectItem(47);
        int rootId = allocateLinkedSlot(3);
        fadeTimer = allocateSlot(3);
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
        setItemsAt(rootId, v);
    }
}
