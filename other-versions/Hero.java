/*
 * Holds a piece made of three direction values (direction plus two alternatives picked at random
 * in begin) and animates it through a state machine kept in mode and timer. The start methods,
 * halt and stopMarker set the mode; update advances it by one 83 ms frame per call and either
 * returns to mode 0 or, for modes 2 and 3, removes the actor and frees its tile. paint draws from
 * the same mode and timer, and markerIndex tags one of the three values with a marker.
 */
import javax.microedition.lcdui.Graphics;

// ========== HERO ==========
final class Hero extends MapActor {
    public static final byte[] DIR_MASKS = {1, 2, 4, 8, 16, 31};
    /**
     * Indexed by GameEngine.animFrame, so animFrame must be 0, 1 or 2 when begin runs.
     */
    private static final int[] FACE_FRAMES = {3, 0, 1};
    /**
     * Pairs of x and y pixel offsets, one pair per markerIndex 0, 1 and 2.
     */
    private static int[] MARKER_OFFSETS = {9, -4, 4, 7, 18, 7};
    public byte direction;
    public byte dirMask;
    private byte altDirectionA;
    private byte altDirectionB;
    /**
     * -1 for no marker, else which of direction (0), altDirectionA (1) or altDirectionB (2)
     * carries it; the swaps move the index so the marker stays on the same value.
     */
    private int markerIndex;
    private int startX;
    private int startY;
    public int timer;
    private int stepTimer;
    private int turnIndex;
    private int ownerId;
    private boolean stopped;
    /**
     * Set when a move, turn or mode 5 or 6 finishes; cleared only when notifyOwner is called, so
     * the call waits for a player turn.
     */
    private boolean notifyPending;

    public final void begin(byte direction, int cellX, int cellY) {
        this.kind = 4;
        this.direction = direction;
        this.dirMask = DIR_MASKS[this.direction];
        // For direction 5 both alternatives copy it; otherwise each is redrawn until it differs
        // from direction and from 5, and B also from A, so the three values are distinct.
        if (this.direction == 5) {
            altDirectionA = altDirectionB = this.direction;
        } else {
            int dirCount = GameEngine.directions.length;
            do {
                altDirectionA = GameEngine.directions[GameEngine.randomBetween(GameEngine.random, 0, dirCount)];
            } while (this.direction == altDirectionA || altDirectionA == 5);
            do {
                altDirectionB = GameEngine.directions[GameEngine.randomBetween(GameEngine.random, 0, dirCount)];
            } while (this.direction == altDirectionB || altDirectionB == altDirectionA || altDirectionB == 5);
        }
        this.markerIndex = -1;
        // Half the time with hints on, the marker goes to whichever of the three values equals the
        // face for the current animFrame; if none matches it stays -1.
        if (GameEngine.hintsOn && GameEngine.chancePercent(GameEngine.random, 50)) {
            int face = FACE_FRAMES[GameEngine.animFrame];
            if (direction == face) {
                this.markerIndex = 0;
            } else if (altDirectionA == face) {
                this.markerIndex = 1;
            } else if (altDirectionB == face) {
                this.markerIndex = 2;
            }
        }
        this.targetX = cellX;
        this.posX = cellX;
        this.targetY = cellY;
        this.posY = cellY;
        this.mode = 0;
        this.timer = 0;
        this.ownerId = -1;
    }

    public final boolean isMoving() {
        return mode != 0;
    }

    public final boolean isIdle() {
        return mode == 0 && !stopped;
    }

    public final boolean isReady() {
        return mode == 0 && !stopped;
    }

    public final void paint(Graphics graphics) {
        int arrowSprite = GameEngine.spriteOf(23 + GameEngine.animFrame);
        // Modes 5 and 2 slide the piece vertically over 500 ms: 5 raises it by drop, 2 runs the
        // same curve backwards. Example: timer 125 gives progress 16384, so drop is 4 in mode 5
        // and 14 in mode 2.
        if (mode == 5 || mode == 2) {
            int screenX = GameEngine.screenX(posX, posY);
            int screenY = GameEngine.screenY(posX, posY);
            int progress = GameEngine.clampMax((timer << 16) / 500, 65536);
            if (mode == 2) {
                progress = 65536 - progress;
            }
            int drop = (progress * 19) >> 16;
            int faceSprite = GameEngine.SPRITES[altDirectionA];
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipW = graphics.getClipWidth();
            int clipH = graphics.getClipHeight();
            // The clip height becomes screenY, hiding what lies below that many rows under clipY
            // while the piece slides; the saved clip is restored after drawing.
            graphics.setClip(clipX, clipY, clipW, screenY);
            int drawX = screenX - GameEngine.widthOf(faceSprite);
            int drawY = screenY - drop;
            GameEngine.drawSprite(faceSprite, graphics, 0, drawX, drawY);
            GameEngine.drawSprite(GameEngine.SPRITES[altDirectionB], graphics, 1, drawX + GameEngine.widthOf(faceSprite), drawY);
            GameEngine.drawSprite(GameEngine.faceSprites[direction], graphics, 0, drawX, drawY - 8);
            if (markerIndex > -1) {
                GameEngine.drawSprite(arrowSprite, graphics, markerIndex,
                        drawX + MARKER_OFFSETS[2 * markerIndex],
                        drawY + MARKER_OFFSETS[1 + 2 * markerIndex]);
            }
            graphics.setClip(clipX, clipY, clipW, clipH);
        } else if (mode == 4) {
            int sprite = GameEngine.lookupSprite(30, false);
            int[] cornerOffsets = {-16, 0, 0, 8, 16, 0, 0, 8};
            int baseX = GameEngine.screenX(posX, posY) - GameEngine.animWidth(sprite) / 2;
            int baseY = GameEngine.screenY(posX, posY) - GameEngine.animHeight(sprite);
            // turnIndex picks one of four x/y pairs in cornerOffsets, so the index given to
            // startTurn must be 0 to 3.
            int drawX = baseX + cornerOffsets[turnIndex << 1];
            int drawY = baseY + cornerOffsets[1 + (turnIndex << 1)];
            int frameSprite = GameEngine.frameOf(GameEngine.animLength(35), turnIndex, stepTimer);
            GameEngine.drawSprite(sprite, graphics, frameSprite, drawX, drawY, 20, 0,
                    new int[]{GameEngine.palettes[direction], GameEngine.palettes[altDirectionA], GameEngine.palettes[altDirectionB]});
        } else {
            int faceSprite = GameEngine.SPRITES[altDirectionA];
            int drawX = GameEngine.screenX(posX, posY) - GameEngine.widthOf(faceSprite);
            int drawY = 9 + GameEngine.screenY(posX, posY) - GameEngine.heightOf(faceSprite);
            if (mode == 3) {
                drawX -= GameEngine.randomBetween(GameEngine.shakeSeed, -3, 4);
                drawY -= GameEngine.randomBetween(GameEngine.shakeSeed, -3, 4);
            }
            boolean drawFirst = true;
            boolean drawSecond = true;
            // At rest, the first piece is hidden when the cell at y + 1 is blocked and the second
            // when the cell at x + 1 is; in every other mode both are drawn.
            if (mode == 0) {
                drawFirst = !GameEngine.isBlocked(posX >> 16, 1 + (posY >> 16));
                drawSecond = !GameEngine.isBlocked(1 + (posX >> 16), posY >> 16);
            }
            if (drawFirst) {
                GameEngine.drawSprite(faceSprite, graphics, 0, drawX, drawY);
            }
            if (drawSecond) {
                GameEngine.drawSprite(GameEngine.SPRITES[altDirectionB], graphics, 1, drawX + GameEngine.widthOf(faceSprite), drawY);
            }
            GameEngine.drawSprite(GameEngine.faceSprites[direction], graphics, 0, drawX, drawY - 8);
            if (markerIndex > -1) {
                GameEngine.drawSprite(arrowSprite, graphics, markerIndex,
                        drawX + MARKER_OFFSETS[2 * markerIndex],
                        drawY + MARKER_OFFSETS[1 + 2 * markerIndex]);
            }
        }
    }

    public final void setOwner(int owner) {
        this.ownerId = owner;
    }

    public final void startMove(int cellX, int cellY) {
        this.targetX = cellX;
        this.targetY = cellY;
        this.startX = posX;
        this.startY = posY;
        this.mode = 1;
        this.timer = 0;
    }

    public final void startTurn(int cellX, int cellY, int index) {
        this.targetX = cellX;
        this.targetY = cellY;
        this.mode = 4;
        this.timer = 0;
        this.stepTimer = 0;
        this.turnIndex = index;
    }

    private void setIdle() {
        mode = 0;
        timer = 0;
    }

    public final void startDying() {
        mode = 5;
        timer = 0;
    }

    public final void startVanish() {
        mode = 2;
        timer = 0;
    }

    public final void startRespawn(int owner) {
        ownerId = owner;
        mode = 6;
        timer = 0;
    }

    public final void stopMarker() {
        stopped = true;
        if (markerIndex == 0) {
            markerIndex = -1;
        }
    }

    public final void halt() {
        stopped = true;
    }

    public final void startWait() {
        mode = 3;
        timer = 0;
    }

    public final void update() {
        // halt and stopMarker only set stopped; the next update turns that into mode 3 whatever
        // mode was running, and skips that frame's timer step.
        if (stopped) {
            stopped = false;
            startWait();
            return;
        }
        timer += GameCanvas.getFrameDelay();
        if (mode == 1) {
            // A move lasts 350 ms: timer 166 gives progress 31082 (about 47%); the fifth update,
            // at 415 ms, clamps to 65536 and lands exactly on the target.
            int progress = GameEngine.clampMax((timer << 16) / 350, 65536);
            this.posX = GameEngine.lerp(startX, targetX, progress);
            this.posY = GameEngine.lerp(startY, targetY, progress);
            if (progress == 65536) {
                setIdle();
                notifyPending = true;
            }
        } else if (mode == 4) {
            // A turn is counted in updates, not ms: stepTimer rises by one per call and stops at
            // the frame limit for turnIndex, then the piece snaps to its target and indices 0 and
            // 1 swap with B, 2 and 3 with A.
            stepTimer = GameEngine.clamp(stepTimer + 1, 0, GameEngine.frameLimit(GameEngine.animLength(35), turnIndex));
            if (stepTimer == GameEngine.frameLimit(GameEngine.animLength(35), turnIndex)) {
                posX = targetX;
                posY = targetY;
                if (turnIndex < 2) {
                    swapWithB();
                } else {
                    swapWithA();
                }
                setIdle();
                notifyPending = true;
            }
        } else if (mode == 3) {
            // Mode 3 ends on the 13th update (1079 ms); a marker still on the main direction is
            // dropped on the tile before the actor is removed and the tile released.
            if (timer >= 1000) {
                if (markerIndex == 0) {
                    GameEngine.dropMarker(posX >> 16, posY >> 16, ownerId);
                }
                GameEngine.removeActor(this);
                GameEngine.releaseTile(posX >> 16, posY >> 16);
                return;
            }
        } else if (mode == 2) {
            // Mode 2 removes the actor once its 500 ms slide ends, on the seventh update.
            if (timer >= 500) {
                GameEngine.removeActor(this);
                GameEngine.releaseTile(posX >> 16, posY >> 16);
                return;
            }
        } else if (mode == 5) {
            if (timer >= 500) {
                setIdle();
                notifyPending = true;
            }
        } else if (mode == 6) {
            // Each update in mode 6 swaps direction with a random alternative, shuffling the three
            // values until 500 ms pass.
            if (GameEngine.coinFlip(GameEngine.random)) {
                swapWithB();
            } else {
                swapWithA();
            }
            if (timer >= 500) {
                setIdle();
                notifyPending = true;
            }
        }
        // If a finished action falls outside the player's turn, notifyPending stays set and the
        // owner is told on the first later idle update during that turn.
        if (mode == 0 && GameEngine.isPlayerTurn() && notifyPending) {
            notifyPending = false;
            GameEngine.notifyOwner(ownerId, posX >> 16, posY >> 16);
        }
    }

    /**
     * Exchanges direction and altDirectionB; markerIndex 0 and 2 are swapped as well so the marker
     * stays with its value, and dirMask follows the new direction.
     */
    private void swapWithB() {
        byte temp = direction;
        direction = altDirectionB;
        altDirectionB = temp;
        if (markerIndex == 0) {
            markerIndex = 2;
        } else if (markerIndex == 2) {
            markerIndex = 0;
        }
        dirMask = DIR_MASKS[direction];
    }

    private void swapWithA() {
        byte temp = direction;
        direction = altDirectionA;
        altDirectionA = temp;
        if (markerIndex == 0) {
            markerIndex = 1;
        } else if (markerIndex == 1) {
            markerIndex = 0;
        }
        dirMask = DIR_MASKS[direction];
    }
}
