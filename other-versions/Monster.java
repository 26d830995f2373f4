/*
 * Moves a map actor between cells through timed modes whose progress comes from stateTicks, which
 * grows by 83 ms each update. Movement is commanded by writing nextDir; update reads it when the
 * actor is at rest (mode 0), checks the neighbouring cells through GameEngine and starts a 350 ms
 * step, a marker move or a 500 ms blocked pause. onPlayerTouch raises the actor (moveProgress 0 to
 * 65536, chasing set), and the lowering begun by startChase ends in interact, which applies the
 * tile's item and starts itemTimer. A queued stun waits for resetToIdle and holds until the
 * player's turn.
 */
import javax.microedition.lcdui.Graphics;

// ========== MONSTER ==========
final class Monster extends MapActor {
    private int animBase;
    private int animTick;
    private int facing;
    public int spriteBase;
    /**
     * Raised height as a 0 to 65536 fraction; paint lifts the sprite by up to 19 pixels from it,
     * and interact and isArrived test its two ends.
     */
    private int moveProgress;
    private int startX;
    private int startY;
    private int ownerId;
    private int stateTicks;
    public int itemTimer;
    public int itemType;
    /**
     * Pending command: -1 none, 0 to 3 a one-cell step along dxs and dys, 5 a forced reset, 6 the
     * mode 4 action when chasing; update clears it after reading.
     */
    public int nextDir;
    public boolean chasing;
    private boolean dormant;

    public final void setType(int type) {
        this.kind = 0;
        this.ownerId = type;
        this.spriteBase = type;
    }

    public final void spawnAt(int cellX, int cellY) {
        this.posX = this.targetX = cellX;
        this.posY = this.targetY = cellY;
        this.startX = cellX;
        this.startY = cellY;
        this.moveProgress = 0;
        this.chasing = false;
        this.dormant = false;
        this.itemTimer = 0;
        this.itemType = -1;
        this.nextDir = -1;
        setFrameSet(3);
        resetToIdle();
    }

    public final int getItemType() {
        return itemTimer > 0 ? itemType : -1;
    }

    public final boolean isArrived() {
        return chasing && moveProgress == 65536;
    }

    public final void onPlayerTouch(int cellX, int cellY) {
        // Takes whole-cell coordinates, unlike isAt, which compares raw targetX and targetY; a
        // touch snaps the actor to its target and starts a 500 ms raise.
        if (cellX == targetX >> 16 && cellY == targetY >> 16) {
            chasing = true;
            stateTicks = 0;
            mode = 6;
            posX = targetX;
            posY = targetY;
            setAnim(12);
        }
    }

    public final void paint(Graphics graphics) {
        int sprite = GameEngine.spriteFor(32 + spriteBase);
        int centerX = GameEngine.screenX(posX, posY);
        int bottomY = GameEngine.screenY(posX, posY) - ((moveProgress * 19) >> 16) - GameEngine.animHeight(sprite);
        GameEngine.drawSprite(sprite, graphics, GameEngine.frameOf(GameEngine.animLength(34), animBase, animTick),
                centerX, bottomY, 17, frameSet);
        if (itemType == 4) {
            // Whole seconds rounded up: 1200 ms shows 2, 1000 shows 1, 83 shows 1.
            int seconds = (itemTimer + 999) / 1000;
            GameEngine.drawText(GameEngine.fontFor(45 + spriteBase), graphics,
                    Integer.toString(seconds), centerX, bottomY, 33);
        }
    }

    private final void advanceAnim() {
        // animTick stops at the current animation's frame limit, so a finished animation rests on
        // its last frame.
        animTick = GameEngine.clamp(animTick + 1, 0, GameEngine.frameLimit(GameEngine.animLength(34), animBase));
    }

    public final void update() {
        int delay = GameCanvas.getFrameDelay();
        stateTicks += delay;
        if (mode == 1) {
            advanceAnim();
            // A step takes 350 ms; on arrival a chasing actor on an open cell goes straight into
            // the lowering of startChase, otherwise it rests and interacts with the tile.
            int progress = GameEngine.clampMax((stateTicks << 16) / 350, 65536);
            posX = GameEngine.lerp(startX, targetX, progress);
            posY = GameEngine.lerp(startY, targetY, progress);
            if (progress == 65536) {
                if (GameEngine.isOpen(posX >> 16, posY >> 16) && chasing) {
                    startChase();
                } else {
                    resetToIdle();
                    interact();
                }
            }
        } else if (mode == 3) {
            advanceAnim();
            int progress = GameEngine.clampMax((stateTicks << 16) / 300, 65536);
            moveProgress = GameEngine.lerp(65536, 0, progress);
            if (progress == 65536) {
                resetToIdle();
                interact();
            }
        } else if (mode == 4) {
            advanceAnim();
            if (stateTicks >= 500) {
                // After 500 ms a free tile is marked and the actor lowers over mode 8; otherwise
                // it returns to rest still raised and chasing.
                if (GameEngine.isFree(posX >> 16, posY >> 16)) {
                    GameEngine.markTile(posX >> 16, posY >> 16);
                    stateTicks = 0;
                    chasing = false;
                    mode = 8;
                    setAnim(6);
                } else {
                    resetToIdle();
                }
            }
        } else if (mode == 0) {
            advanceAnim();
            // At rest, a raised (chasing) actor lowers as soon as its cell is open; otherwise
            // interact runs again on every idle update.
            if (chasing && GameEngine.isOpen(posX >> 16, posY >> 16)) {
                startChase();
            } else {
                interact();
            }
        } else if (mode == 5) {
            advanceAnim();
            if (stateTicks >= 500) {
                resetToIdle();
            }
        } else if (mode == 6) {
            int progress = GameEngine.clampMax((stateTicks << 16) / 500, 65536);
            moveProgress = GameEngine.lerp(0, 65536, progress);
            if (progress == 65536) {
                resetToIdle();
            }
        } else if (mode == 8) {
            int progress = GameEngine.clampMax((stateTicks << 16) / 500, 65536);
            moveProgress = GameEngine.lerp(65536, 0, progress);
            if (progress == 65536) {
                resetToIdle();
            }
        } else if (mode == 7) {
            advanceAnim();
            if (GameEngine.isPlayerTurn()) {
                resetToIdle();
            }
        }
        // itemTimer counts down by the same 83 ms; when it runs out, type 4 clears its tile effect
        // and the item is dropped.
        if (itemTimer > 0) {
            itemTimer -= delay;
            if (itemTimer <= 0) {
                if (itemType == 4) {
                    GameEngine.clearEffect(posX >> 16, posY >> 16);
                }
                itemType = -1;
            }
        }
        // nextDir 5 is honoured in any mode and cancels the current action; other commands wait
        // until mode 0, and values not handled below are discarded then.
        if (mode == 0 || nextDir == 5) {
            if (nextDir == 5) {
                resetToIdle();
            } else if (nextDir == -1) {
                setAnim(0);
            } else if (nextDir == 6) {
                if (chasing) {
                    stateTicks = 0;
                    mode = 4;
                    setAnim(8);
                }
            } else if (nextDir <= 3) {
                int direction = nextDir;
                int[] dxs = {-1, 1, 0, 0};
                int[] dys = {0, 0, -1, 1};
                setFrameSet(direction);
                // newX and newY are the neighbouring cell; from is its whole coordinate and to the
                // cell one further on, the destination given to moveMarker and pushMarker.
                // Example: at cell (2,3) stepping right, from is (3,3) and to is (4,3).
                int newX = posX + (dxs[direction] << 16);
                int newY = posY + (dys[direction] << 16);
                int fromX = newX >> 16;
                int fromY = newY >> 16;
                int toX = fromX + dxs[direction];
                int toY = fromY + dys[direction];
                // The neighbour is checked against a box from 0 to gridSize - 1 cells on both
                // axes; outside it the step is blocked.
                if (GameEngine.inBounds(0, 0, (GameEngine.gridSize - 1) << 16, (GameEngine.gridSize - 1) << 16, newX, newY)) {
                    if (chasing) {
                        if (GameEngine.canPushFrom(ownerId, fromX, fromY)) {
                            startMoveTo(newX, newY);
                            setAnim(2);
                        } else {
                            startBlocked();
                        }
                    } else {
                        // A resting actor may step onto its own marker even when the cell beyond
                        // is not free, but moves the marker on only when canMove holds; item type
                        // 5 switches that to pushMarker and animation 4.
                        boolean hasOwnMarker = GameEngine.isOwnedAt(ownerId, fromX, fromY);
                        boolean canMove = GameEngine.isWalkable(toX, toY) && GameEngine.isLevelFree(fromX, fromY) && GameEngine.isInside(toX, toY);
                        if (canMove || hasOwnMarker) {
                            startMoveTo(newX, newY);
                            if (canMove) {
                                boolean magnetActive = itemTimer > 0 && itemType == 5;
                                if (magnetActive) {
                                    GameEngine.pushMarker(ownerId, fromX, fromY, toX, toY);
                                    setAnim(4);
                                } else {
                                    GameEngine.moveMarker(ownerId, fromX, fromY, toX, toY, direction);
                                    setAnim(2);
                                }
                            } else {
                                setAnim(2);
                            }
                        } else {
                            startBlocked();
                        }
                    }
                } else {
                    startBlocked();
                }
            }
            nextDir = -1;
        }
    }

    private final void interact() {
        // Runs only at ground level (moveProgress 0) on a cell whose hasItem check passes.
        if (moveProgress != 0 || !GameEngine.hasItem(posX >> 16, posY >> 16)) {
            return;
        }
        int tile = GameEngine.tileKind(posX >> 16, posY >> 16);
        if (tile == 7) {
            FloatText.show(posX, posY, GameEngine.ownerLabel(ownerId, 15), ownerId);
        } else {
            // labels covers kinds 0 to 6; kind 7 is handled above with an owner label.
            String[] labels = {GameEngine.labelOf(0), GameEngine.labelOf(1), GameEngine.labelOf(2),
                    GameEngine.labelOf(3), GameEngine.labelOf(4), GameEngine.labelOf(5), GameEngine.labelOf(6)};
            FloatText.show(posX, posY, labels[tile], 2);
            if (tile == 0) {
                GameEngine.openMenu();
            } else if (tile == 6) {
                GameEngine.openShop();
            } else {
                GameEngine.applyKind(tile);
                itemType = tile;
                itemTimer = GameEngine.KIND_VALUES[itemType];
                if (tile == 1 && GameEngine.canUseItem()) {
                    GameEngine.applyBonus(ownerId);
                }
            }
        }
    }

    private final void startChase() {
        stateTicks = 0;
        chasing = false;
        mode = 3;
        posX = targetX;
        posY = targetY;
        setAnim(6);
    }

    public final boolean isBoostActive() {
        return itemTimer > 0 && itemType == 1;
    }

    public final boolean isAt(int cellX, int cellY) {
        return targetX == cellX && targetY == cellY;
    }

    private void setAnim(int anim) {
        // animBase combines the animation with facing; animTick resets only when that sum changes,
        // so repeated calls keep the current animation playing.
        int frame = anim + facing;
        if (animBase != frame) {
            animBase = frame;
            animTick = 0;
        }
    }

    /**
     * Directions 0 and 1 use frameSet 0, 2 and 3 use frameSet 2; facing is the low bit, so
     * direction 2 gives facing 0 and frameSet 2.
     */
    private void setFrameSet(int direction) {
        int[] sets = {0, 2};
        this.facing = direction % 2;
        this.frameSet = sets[direction / 2];
    }

    private void startMoveTo(int cellX, int cellY) {
        this.targetX = cellX;
        this.targetY = cellY;
        this.startX = posX;
        this.startY = posY;
        this.mode = 1;
        this.stateTicks = 0;
    }

    private void startBlocked() {
        stateTicks = 0;
        mode = 5;
        setAnim(10);
    }

    private void startStun() {
        mode = 7;
        setAnim(14);
        dormant = false;
    }

    /**
     * In mode 0 the stun starts now; otherwise dormant defers it to the next resetToIdle.
     */
    public final void queueStun() {
        dormant = true;
        if (mode == 0) {
            startStun();
        }
    }

    private final void resetToIdle() {
        stateTicks = 0;
        if (dormant) {
            startStun();
        } else {
            mode = 0;
            setAnim(0);
        }
    }
}
