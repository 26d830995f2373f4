/*
 * A board token run by a state machine. tick advances the current state by the frame delay and
 * counts down any timed action. When idle, or when nextDir is 5, it consumes nextDir to step,
 * shove a cell or enter a tile. Steps interpolate posX/posY from start to home over 350 ms, while
 * progress is a 16.16 height raised in state 6 and lowered in states 3 and 8. Arriving on a tile
 * calls interact, and finishWhenIdle defers startDone until the next return to idle.
 */
import javax.microedition.lcdui.Graphics;

final class Player extends Actor {
	private int stateTime;
	public int nextDir;
	private int animId;
	private int frameIndex;
	private int facingOffset;
	private int startX, startY;
	private boolean finishRequested;
	public int actionTimer;
	public int actionKind;
	public boolean arrived;
	private int progress;
	private int skinSeed;
	public int skin;

	/**
	 * setSkin must run before placeAt. It sets kind 0 so Actor dispatches here, and it fixes
	 * skinSeed, which is passed to every GameMidlet call that takes a player argument.
	 */
	public final void setSkin(int s) {
		kind = 0;
		skin = skinSeed = s;
	}

	public final void placeAt(int x, int y) {
		homeX = x;
		startX = x;
		posX = startX;
		homeY = y;
		startY = y;
		posY = startY;
		progress = 0;
		arrived = false;
		finishRequested = false;
		actionTimer = 0;
		actionKind = -1;
		nextDir = -1;
		setFacing(3);
		startIdle();
	}

	public final int getAction() {
		return (actionTimer > 0) ? actionKind : -1;
	}

	public final boolean isSettled() {
		// Actor.draw skips the body while this is true.
		return (arrived && (progress == 65536));
	}

	public final void onTap(int tx, int ty) {
		// Only a tap on the player's own tile (home, in whole tiles) starts state 6, which raises
		// progress from 0 to 65536 over 500 ms.
		if (tx == homeX >> 16 && ty == homeY >> 16) {
			arrived = true;
			stateTime = 0;
			state = 6;
			posX = homeX;
			posY = homeY;

			setAnim(12);
		}
	}

	public final void drawBody(Graphics g) {
		int img = GameMidlet.loadFrameWithPalette(32 + skin);
		int cx = GameMidlet.screenX(posX, posY);
		int cy = GameMidlet.screenY(posX, posY) - ((progress * 19) >> 16)
				- GameMidlet.getFrameY(img);
		int anim = GameMidlet.loadAnim(2 + 32);
		int f = GameMidlet.getAnimData(anim, animId, frameIndex);

		GameMidlet.drawFrameAligned(img, g, f, cx, cy, 17, frame);
		if (actionKind == 4) {
			// The action-4 countdown shows whole seconds rounded up; for example, 1500 ms left
			// shows 2.
			GameMidlet.drawString(GameMidlet.loadFont(45 + skin), g, Integer.toString((actionTimer + 999) / 1000), cx, cy, 33);
		}
	}

	private final void advanceFrame() {
		int cnt = GameMidlet.getAnimFrame(GameMidlet.loadAnim(2 + 32), animId);
		frameIndex = GameMidlet.wrap(frameIndex + 1, 0, cnt);
	}

	public final void tick() {
		int dt = GameView.getFrameDelay();
		stateTime += dt;

		if (state == 1) {
			advanceFrame();
			// At the end of the slide, an arrived player on a passable tile starts returning.
			// Otherwise it goes idle and tries interact.
			int t = GameMidlet.min((stateTime << 16) / 350, 65536);
			posX = GameMidlet.lerp(startX, homeX, t);
			posY = GameMidlet.lerp(startY, homeY, t);
			if (t == 65536) {
				if (GameMidlet.isPassable(posX >> 16, posY >> 16) && arrived)
					startReturn();
				else {
					startIdle();
					interact();
				}
			}
		} else if (state == 3) {
			advanceFrame();
			int t = GameMidlet.min((stateTime << 16) / 300, 65536);
			progress = GameMidlet.lerp(65536, 0, t);
			if (t == 65536) {
				startIdle();
				interact();
			}
		} else if (state == 4) {
			advanceFrame();
			if (stateTime >= 500) {
				// After 500 ms, a tile that isDone is refreshed and the player lowers through
				// state 8. Otherwise the player just goes idle.
				if (GameMidlet.isDone(posX >> 16, posY >> 16)) {
					GameMidlet.refreshCell(posX >> 16, posY >> 16);
					stateTime = 0;
					arrived = false;
					state = 8;

					setAnim(6);
				} else
					startIdle();
			}
		} else if (state == 0) {
			advanceFrame();
			if (arrived && GameMidlet.isPassable(posX >> 16, posY >> 16))
				startReturn();
			else
				interact();
		} else if (state == 5) {
			advanceFrame();
			if (stateTime >= 500)
				startIdle();
		} else if (state == 6) {
			int t = GameMidlet.min((stateTime << 16) / 500, 65536);
			progress = GameMidlet.lerp(0, 65536, t);
			if (t == 65536)
				startIdle();
		} else if (state == 8) {
			int t = GameMidlet.min((stateTime << 16) / 500, 65536);
			progress = GameMidlet.lerp(65536, 0, t);
			if (t == 65536)
				startIdle();
		} else if (state == 7) {
			advanceFrame();
			if (GameMidlet.isIdle2())
				startIdle();
		}

		// When a timed action expires, action 4 triggers processRegion at the current tile before
		// the action is cleared.
		if (actionTimer > 0) {
			actionTimer -= dt;
			if (actionTimer <= 0) {
				if (actionKind == 4)
					GameMidlet.processRegion(posX >> 16, posY >> 16);
				actionKind = -1;
			}
		}

		int dir = nextDir;
		// Direction 5 forces idle from any state. nextDir is cleared afterwards, so each queued
		// input is used once.
		if (state == 0 || dir == 5) {
			if (dir == 5) {
				startIdle();
			} else if (dir == -1) {
				setAnim(0);
			} else if (dir == 6) {
				if (arrived) {
					stateTime = 0;
					state = 4;

					setAnim(8);
				}
			} else if (dir <= 3) {
				// Dirs 0–3 step -x, +x, -y and +y. nx,ny is the target tile and ftx,fty is the
				// tile beyond it, used for shoving.
				final int[] dx = { -1, 1, 0, 0 };
				final int[] dy = { 0, 0, -1, 1 };
				setFacing(dir);

				int nx = posX + (dx[dir] << 16);
				int ny = posY + (dy[dir] << 16);
				int curTx = nx >> 16, curTy = ny >> 16;
				int ftx = curTx + dx[dir], fty = curTy + dy[dir];

				// A target outside 0..span-1 on either axis leads to a 500 ms pause.
				if (GameMidlet.inBounds(0, 0, (GameMidlet.span - 1) << 16, (GameMidlet.span - 1) << 16, nx, ny)) {
					if (arrived) {
						if (GameMidlet.canPlaceFor(skinSeed, curTx, curTy)) {
							moveTo(nx, ny);
							setAnim(2);
						} else
							startPause();
					} else {
						boolean canStep = GameMidlet.canMoveTo(skinSeed, curTx, curTy);
						// A cell can be shoved when the current tile is ready and the tile beyond
						// is valid and open. With action 5 active it is moved with moveCellTo;
						// otherwise relocateCell gets the direction.
						boolean validNext = GameMidlet.isValidPos(ftx, fty) && GameMidlet.isReady(curTx, curTy)
								&& GameMidlet.isOpenCell(ftx, fty);
						if (validNext || canStep) {
							moveTo(nx, ny);
							if (validNext) {
								boolean push = actionTimer > 0 && actionKind == 5;
								if (push) {
									GameMidlet.moveCellTo(skinSeed, curTx, curTy, ftx, fty);
									setAnim(4);
								} else {
									GameMidlet.relocateCell(skinSeed, curTx, curTy, ftx, fty, dir);
									setAnim(2);
								}
							} else
								setAnim(2);
						} else
							startPause();
					}
				} else
					startPause();
			}
			nextDir = -1;
		}
	}

	private final void interact() {
		// interact acts only at progress 0 and on a tile that isSingleCell accepts. labels covers
		// kinds 0–6, and kind 7 instead adds 15 points and shows the result.
		if (progress != 0)
			return;
		if (!GameMidlet.isSingleCell(posX >> 16, posY >> 16))
			return;
		int k = GameMidlet.takeCell(posX >> 16, posY >> 16);
		if (k == 7) {
			FloatText.addNumber(posX, posY, GameMidlet.addScore(skinSeed, 15), skinSeed);
			return;
		}
		String[] labels = { GameMidlet.getString(0), GameMidlet.getString(1), GameMidlet.getString(2), GameMidlet.getString(3),
				GameMidlet.getString(4), GameMidlet.getString(5), GameMidlet.getString(6) };
		FloatText.addText(posX, posY, labels[k], 2);
		// Kind 0 fills the board and 6 finishes all. Kinds 1–5 start a timed action from
		// GameMidlet.timeouts, and in versus mode kind 1 also calls finishBoard for this skinSeed.
		if (k == 0)
			GameMidlet.fillBoard();
		else if (k == 6)
			GameMidlet.finishAll();
		else {
			GameMidlet.setLevelTime(k);
			actionKind = k;
			actionTimer = GameMidlet.timeouts[k];
			if (k == 1)
				if (GameMidlet.isVersus())
					GameMidlet.finishBoard(skinSeed);
		}
	}

	private final void startPause() {
		stateTime = 0;
		state = 5;

		setAnim(10);
	}

	private final void startReturn() {
		stateTime = 0;
		arrived = false;
		state = 3;

		posX = homeX;
		posY = homeY;
		setAnim(6);
	}

	private void startDone() {
		state = 7;

		setAnim(14);
		finishRequested = false;
	}

	public final void finishWhenIdle() {
		finishRequested = true;
		if (state == 0)
			startDone();
	}

	private final void startIdle() {
		// Every path to state 0 passes through here, so a pending finish request turns into state
		// 7, which waits for GameMidlet.isIdle2.
		stateTime = 0;
		if (finishRequested) {
			startDone();
			return;
		}
		state = 0;

		setAnim(0);
	}

	public final boolean isAt(int tx, int ty) {
		return homeX == tx && homeY == ty;
	}

	private void setAnim(int id) {
		// Animation ids come in pairs, the base id plus facingOffset (dir % 2). The frame index
		// restarts only when the id actually changes.
		id += facingOffset;
		if (animId != id) {
			animId = id;
			frameIndex = 0;
		}
	}

	private void setFacing(int dir) {
		final int[] pickAnim = { 0, 2 };
		// Dirs 0–1 store frame value 0 and dirs 2–3 store 2, which drawBody passes to
		// drawFrameAligned.
		facingOffset = dir % 2;
		frame = pickAnim[dir / 2];
	}

	private void moveTo(int x, int y) {
		homeX = x;
		homeY = y;
		startX = posX;

		startY = posY;

		state = 1;

		stateTime = 0;
	}

	public final boolean isWalking() {
		return actionTimer > 0 && actionKind == 1;
	}
}
