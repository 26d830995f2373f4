/*
 * Runs a phone game's screens as a small table of state slots, each holding a type number: 1 is
 * the game board, 2 a menu, 3 a container that draws a background, banner and logo around one
 * child slot, 4 a loading screen and 5 paged scrolling text. The drawing, key, command and
 * per-frame update methods each switch on a slot's type, and containers pass the call on to their
 * child. All screens share static fields, so at most one loading screen and one text view hold
 * meaningful data at a time. Slots come from allocSlot and go back through freeSlot, which also
 * frees a container's child first.
 */
import java.util.Random;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {

    private static GameMidlet midlet;
    static GameView view;
    private static int appState;
    private static Image[] images = new Image[30];
    private static final byte[][] resourceData = new byte[5][];
    private static final byte[][] resourceIndex = new byte[5][];
    private static String[] labels = null;
    private static byte[][] textData;
    private static final byte[] charData;
    private static final Object[] cache;
    private static int cacheSize;
    private static final short[][] frameRects;
    private static final byte[][] frameData;
    private static int[] imageIds;
    private static int[] frameIds;
    private static int[] rectIds;
    private static int[] fontIds;
    private static final int[] soundIds;
    public static int menu;
    public static Object lock;
    static GameLoop gameLoop;
    public static boolean counting;
    private static L2CAPConnectionNotifier notifier;
    private static int connectionState;
    private static int netState;
    private static int remoteKeys;
    private static int localKeys;
    private static int netCounter;
    private static byte[] netBuffer;
    private static int netBufferLength;
    private static boolean netFrameReady;
    private static boolean netStarted;
    private static int netTimeout;
    private static byte[] saveData;
    private static int saveLength;
    private static int cameraX;
    private static int cameraY;
    private static final boolean[] cheatFlags;
    private static int tileSheet;
    private static int mapWidth;
    private static int mapHeight;
    private static byte[] mapData;
    private static byte[] tileMap;
    /**
     * Ring buffer of pending loader commands. It is consumed at queueHead one entry per frame and
     * wraps at 64, and head equal to tail means it is empty.
     */
    private static int[] commandQueue;
    private static int queueHead;
    private static int queueTail;
    private static int loadedCount;
    private static int loadTotal;
    private static Actor[] actors;
    private static int actorCount;
    private static int textFont;
    private static int visibleHeight;
    private static int lastScroll;
    private static int contentHeight;
    private static int[][] textLayout;
    private static int mapOffsetY;
    private static int blinkTime;
    public static boolean blinkOn;
    public static Random sharedRandom;
    public static int level;
    /**
     * Flat triples of frame, x and y, each drawn relative to the map origin.
     */
    private static int[] decorations;
    private static int gameKey;
    private static int playerMode;
    private static int introType;
    public static int[] nextLevel;
    private static boolean spawnPending;
    private static int spawnTimer;
    private static int spawnX;
    private static int spawnY;
    private static int bonusTimer;
    private static int bonusState;
    public static Random rand;
    private static Player[] players;
    private static int[] playerScores;
    /**
     * Flat triples of icon cell, number shown beside the icon, and remaining count.
     */
    private static byte[] goals;
    public static boolean soundEnabled;
    private static int localPlayer;
    private static boolean paused;
    private static int phase;
    private static int phaseTime;
    private static int timeLeft;
    private static boolean timed;
    private static int spawnDelay;
    private static int speedTimer;
    private static int bottomMargin;
    private static int bannerHeight;
    private static int logoY;
    private static int bannerScrollTime;
    /**
     * Type of each slot, where 0 marks a free slot. allocSlot scans indices 7 down to 0.
     */
    private static final int[] stateTypes;
    private static int[] stateNodes;
    private static int loadMode;
    private static int pulseTime;
    private static boolean pulseDown;
    private static String loadMessage;
    private static int menuSelection;
    private static int menuDelay;
    private static int[][] stateArrows;
    /**
     * Index of the slot a type 3 container draws, updates and forwards keys to, or -1 for none.
     */
    private static int[] childStates;
    private static boolean showBackground;
    private static boolean showLogo;
    private static String bannerText;
    private static boolean bannerArrows;
    private static int fullStyle;
    private static int borderStyle;
    private static String[] pageTitles;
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
    
    
    /**
     * Image 2 is anchored TOP|LEFT at 208 minus its height, so it sits flush with the bottom edge,
     * and the strip above it is filled with colour 0.
     */
    private static void drawInformation(Graphics graphics) {
        int image = ensureImageLoaded(2);
        int height = 208 - getImageHeight(image);
        fillRectColor(graphics, 0, 0, 176, height, 0);
        drawImage(image, graphics, 0, height, 20);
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
                stateNodes[slot] = -1;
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
                int left = cameraX;
                int top = cameraY;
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
                        byte tile = tileMap[mapData[index] & 255];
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
                int offsetX = 0 - cameraX - getFrameWidth(animation) / 2;
                int offsetY = mapOffsetY - cameraY - getFrameHeight(animation);

                for(int count = (decorations.length / 3) - 1; count >= 0; --count) {
                    drawFrame(animation, graphics, decorations[decorationIndex++], decorations[decorationIndex++] + offsetX, decorations[decorationIndex++] + offsetY);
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
                    Player first = players[0];
                    Player second = players[1];
                    boolean firstVisible = first.isVisible();
                    boolean secondVisible = second.isVisible();
                    if (firstVisible && secondVisible) {
                        if (first.getDepth() - second.getDepth() < 0) {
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
                } else if (players[localPlayer].isVisible()) {
                    players[localPlayer].drawBody(graphics);
                }

                FloatText.drawAll(graphics);
                // The HUD is drawn only while play is running (phase 2) and not paused.
                if (phase == 2 && !paused) {
                    int timeFont = getFont(44);
                    if (timed) {
                        // Under one second left, the clock is hidden on blink-on frames, so it
                        // flashes.
                        if (timeLeft >= 1000 || !blinkOn) {
                            // Adding 1000 ms makes the display round up. A timeLeft of 59500 shows
                            // as 01:00, and any value from 1 to 999 shows as 00:01.
                            int shownTime = 1000 + timeLeft;
                            int minutes = shownTime / 1000 / 60;
                            int seconds = shownTime / 1000 % 60;
                            drawString(timeFont, graphics, padLeft(Integer.toString(minutes), 2, '0') + ":" + padLeft(Integer.toString(seconds), 2, '0'), 88, 3, 17);
                        }
                    } else {
                        int goalFont = getFont(42);
                        int goalRects = ensureRect(15);
                        int iconHeight = getRectHeight(goalRects);
                        int goalX = 3;
                        int iconY = 208 - iconHeight - 3;
                        int textY = iconY + ((iconHeight - fontHeight(goalFont)) / 2);
                        int goalIndex = 0;

                        // Each goal is a triple of icon cell, number shown beside it and remaining count.
                        for(int count = (goals.length / 3) - 1; count >= 0; --count) {
                            // Goals with a count of 0 are skipped and take no space. Each drawn
                            // goal moves the next one right by 510 / goals.length pixels, which is
                            // 56 with three goals.
                            if (goals[goalIndex + 2] > 0) {
                                String label = goals[goalIndex + 2] + " x ";
                                drawString(goalFont, graphics, label, goalX, textY, 20);
                                drawCell(goalRects, graphics, goals[goalIndex], goalX + stringWidth(goalFont, label), iconY);
                                drawString(goalFont, graphics, Integer.toString(goals[goalIndex + 1]), goalX + stringWidth(goalFont, label) + (iconHeight / 2), textY, 17);
                                goalX += 510 / goals.length;
                            }

                            goalIndex += 3;
                        }
                    }

                    int actionIcons = loadEntry(26);
                    int scoreFont = getFont(45);
                    String score = Integer.toString(playerScores[0]);
                    score = padLeft(score, 6, '0');
                    drawString(scoreFont, graphics, score, 3, 3, 20);
                    int action;
                    // A player's action icon flashes once its actionTime drops below 1000. The
                    // second player's score and icon are anchored TOP|RIGHT against the right
                    // edge.
                    if ((action = players[0].getAction()) != -1 && (players[0].actionTime >= 1000 || !blinkOn)) {
                        drawFrameAligned(actionIcons, graphics, action, 0, fontHeight(scoreFont) + 3, 20);
                    }

                    if (players.length > 1) {
                        scoreFont = getFont(46);
                        score = Integer.toString(playerScores[1]);
                        score = padLeft(score, 6, '0');
                        drawString(scoreFont, graphics, score, 173, 3, 24);
                        if ((action = players[1].getAction()) != -1 && (players[1].actionTime >= 1000 || !blinkOn)) {
                            drawFrameAligned(actionIcons, graphics, action, 176, fontHeight(scoreFont) + 3, 24);
                        }
                    }
                }

                return;
            }
            case 2:

                drawMenu(slot, graphics);
                return;
            case 3: {

                if (showBackground) {
                    drawInformation(graphics);
                }

                if (bannerText != null) {
                    String text = bannerText;
                    boolean arrows = bannerArrows;
                    int font = getFont(42);
                    int lineHeight = fontHeight(font);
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
                    drawWrappedText(graphics, font, text, textY, textWidth, bannerScrollTime);
                }

                if (showLogo) {
                    int logo = ensureImageLoaded(1);
                    // The logo is interpolated from logoY toward fully above the screen as the
                    // transition progresses.
                    int progress = getTransition(2);
                    drawImage(logo, graphics, 88, lerp(logoY, -getImageHeight(logo), progress), 17);
                }

                // The child is drawn after the background, banner and logo, so it appears over
                // them. The slot's indicators, if any, are drawn last.
                if (childStates[slot] != -1) {
                    drawState(childStates[slot], graphics);
                }

                if (stateArrows[slot][0] != -1) {
                    drawIndicator(graphics, stateArrows[slot][0], 4);
                }

                if (stateArrows[slot][1] != -1) {
                    drawIndicator(graphics, stateArrows[slot][1], 8);
                }

                return;
            }
            case 4:

                if (loadMode == 0) {
                    // Fill width from 0 to 146 pixels. The loadTotal guard avoids dividing by
                    // zero. For example, 5 of 10 loaded gives 73.
                    int progress = loadTotal > 0 ? loadedCount * 146 / loadTotal : 0;
                    fillRectColor(graphics, 0, 0, 176, 208, 16777215);
                    drawImage(ensureImageLoaded(0), graphics, 88, 104, 3);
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
                    int transition = getTransition(1);
                    // In mode 1 the bar grows from one text line plus 4 at the bottom to the whole
                    // screen as the transition runs, and its fill width is the loaded fraction of
                    // the full width.
                    int barHeight = lerp(fontHeight(getFont(42)) + 4, 208, transition);
                    int barY = lerp(208 - bottomMargin - barHeight, 0, transition);
                    int barWidth = loadTotal > 0 ? loadedCount * 176 / loadTotal : 0;
                    drawBorder(graphics, barY, barWidth, barHeight, 44527);
                    if (loadMessage != null) {
                        drawString(getFont(42), graphics, loadMessage, 88, 104, 3);
                    }
                }

                break;
            case 5: {

                // Layout is done only when no layout exists. If the text is taller than the
                // visible area, it is laid out again 11 pixels narrower to leave room for the
                // scroll bar.
                if (textLayout == null) {
                    int areaHeight = textAreaHeight() - 8;
                    layoutText(pages[currentPage], 168, areaHeight, textFormat);
                    scrollable = visibleHeight << 16 < contentHeight << 16;
                    if (scrollable) {
                        // Lay out again narrower to leave room for the scroll bar.
                        layoutText(pages[currentPage], 157, areaHeight, textFormat);
                    }
                }

                // The full style fills the whole text area, and other styles hug the content plus
                // 8 pixels of padding. Both are capped at the area height and centred vertically.
                int boxHeight = min(textStyle == fullStyle ? textAreaHeight() : visibleHeight + 8, textAreaHeight());
                int boxTop = textAreaTop() + (textAreaHeight() - boxHeight) / 2;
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
                    int end = fixedDivide(scrollPos + (visibleHeight << 16), contentHeight << 16);
                    fillRectColor(graphics, 166, innerTop, 5, innerHeight, 44527);
                    fillRectColor(graphics, 165, innerTop + 1, 7, innerHeight - 2, 44527);
                    int thumbTop = start * (innerHeight - 2) / 65536;
                    fillRectColor(graphics, 166, innerTop + 1 + thumbTop, 5, end * (innerHeight - 2) / 65536 - thumbTop, 33729);
                }

                // Records the offset actually drawn with.
                lastScroll = scrollPos;
                drawText(graphics, 4, innerTop);
                if (pageTitles != null && pageTitles.length > 1) {
                    drawIndicator(graphics, 11, 4);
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

                gameKey = GameView.mapKey(key);
                return;
            case 2: {

                int action = GameView.mapKey(key);
                if (action != 16) {
                    if (action != 1) {
                        if (action == 2) {
                            moveSelection(menuSelection + 1);
                        }
                    } else {
                        moveSelection(menuSelection - 1);
                    }
                } else if (menuDelay == 0) {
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
                if (pageTitles != null && pageTitles.length > 1) {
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

                if (command == 0 && pageTitles != null && pageTitles.length > 1) {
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
                if (!paused && !isEffectActive(-1)) {
                    boolean ready = true;
                    // In networked modes (playerMode 2 or more) the game steps only on frames
                    // where exchanged input is ready, and both players get the local and remote
                    // keys. In local modes the current key state is read every frame.
                    if (playerMode >= 2) {
                        ready = netFrameReady;
                    } else {
                        int keys = readKeyState();
                        players[localPlayer].keys = keys;
                    }

                    if (ready) {
                        if (playerMode >= 2) {
                            players[localPlayer].keys = localKeys;
                            players[1 - localPlayer].keys = remoteKeys;
                        }

                        int delay = GameView.getFrameDelay();
                        phaseTime += delay;
                        if (phase == 1) {
                            // Intro type 0 fills its text with the dice description. The intro
                            // shows once, and play (phase 2) starts on the same frame, which also
                            // starts the network exchange in networked modes.
                            String[] intros = new String[]{"\n" + labels[93] + "\n", labels[94], labels[95], labels[96]};
                            String intro = intros[introType];
                            showBanner(introType == 0 ? formatText(intro, describeDice(false)) : intro);
                            phaseTime = 0;
                            phase = 2;
                            if (playerMode >= 2) {
                                netState = 9;
                                netStarted = true;
                            }
                        } else if (phase == 2) {

                            // Every 15 seconds of play the spawn delay shrinks, down to 50.
                            if (!isIdle() && (speedTimer += delay) >= 15000) {
                                // Each full 15 s period takes 10 from spawnDelay, and the
                                // remainder is kept. For example, delay 200 with speedTimer 15040
                                // becomes 190, and 40 carries over.
                                spawnDelay = max(spawnDelay - speedTimer / 15000 * 10, 50);
                                speedTimer %= 15000;
                            }

                            sortSprites();
                            if (isPlaying()) {
                                int elapsed = GameView.getFrameDelay();
                                spawnTimer -= elapsed;
                                // When the spawn timer runs out, a pending target is placed and
                                // the boards and next delay are updated. Its coordinates are then
                                // reset to -1. Without a pending target, a new one is chosen.
                                if (spawnTimer <= 0) {
                                    if (spawnPending) {
                                        spawnCell(spawnX, spawnY);
                                        updateBoards(spawnX, spawnY);
                                        computeDelay();
                                        spawnY = -1;
                                        spawnX = -1;
                                    } else {
                                        spawnTarget();
                                    }
                                }

                                // Bonus state 0 counts down to a new bonus, and state 1 counts
                                // down to the shown bonus expiring.
                                if (bonusState == 0) {
                                    bonusTimer -= elapsed;
                                    if (bonusTimer <= 0) {
                                        spawnBonus();
                                    }
                                } else if (bonusState == 1) {
                                    bonusTimer -= elapsed;
                                    if (bonusTimer <= 0) {
                                        expireBonus();
                                    }
                                }

                                if (timed) {
                                    // When cheat flag 0 is set, the clock does not advance.
                                    if (cheatFlags[0]) {
                                        delay = 0;
                                    }

                                    // The clock stops at zero, and showWarning is called on every
                                    // update frame while it stays at zero.
                                    timeLeft = max(timeLeft - delay, 0);
                                    if (timeLeft == 0) {
                                        showWarning();
                                    }
                                } else if (allZero()) {
                                    phase = 4;
                                    phaseTime = 0;
                                    FloatText.addStyledText(players[localPlayer].x, players[localPlayer].y, labels[123], 2, 24);
                                }
                            }
                        } else if (phase == 3 || phase == 4) {
                            sortSprites();
                            // End phases 3 and 4 last 2000 ms before returning to phase 0 and
                            // starting effect 281.
                            if (phaseTime >= 2000) {
                                phaseTime = 0;
                                phase = 0;
                                if (playerMode >= 2) {
                                    netState = 0;
                                }

                                setEffect(281, 4);
                            }
                        }
                    }
                }

                // The view and floating text update on every frame, even when paused or waiting
                // for network input.
                updateView(true);
                FloatText.updateAll();
                return;
            case 2:

                if (menuDelay > 0) {
                    menuDelay = max(menuDelay - GameView.getFrameDelay(), 0);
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
                if (!isEffectActive(-1) && queueHead != queueTail) {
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
                    if (GameView.CurrentKeyState == 1) {
                        scrollLine = clamp(scrollLine - 1, 0, lastLine);
                    } else if (GameView.CurrentKeyState == 2) {
                        scrollLine = clamp(scrollLine + 1, 0, lastLine);
                    }
                }

                // 196608 is 3 << 16, so the scroll moves three text lines per second in 16.16
                // pixels. For example, with a 50 ms frame and a 12-pixel font, 196608 * 50 / 1000
                // = 9830, and times 12 that is 117960, about 1.8 pixels.
                int step = 196608 * GameView.getFrameDelay() / 1000 * fontHeight(textFont);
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
        applyNode(stateNodes[slot], value);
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
}
