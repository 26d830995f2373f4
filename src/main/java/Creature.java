/*
 * A board piece holding a main kind (kind2) and two alternate kinds, with an optional mark on one
 * of the three slots. spawn picks the alternates and places the piece. The start methods set a
 * state and reset the shared timer, which advance steps each frame and drawCreature renders from.
 * When a slide, bounce, state 5 or state 6 ends, the piece returns to state 0 and later calls
 * settleSquare with its source id.
 */
import javax.microedition.lcdui.Graphics;

final class Creature extends Actor {
	public static final byte[] kindFrames = { 1, 2, 4, 8, 16, 31 };
	/**
	 * Pixel x,y pairs for the mark, read at markIndex*2 and markIndex*2+1, one pair for each slot
	 * 0–2.
	 */
	private static int[] offsets = { 9, -4, 4, 7, 18, 7 };
	private static final int[] colorIndices = { 3, 0, 1 };
	public byte sprite;
	public byte kind2;
	private byte altKindA, altKindB;
	private int markIndex;
	private int startX, startY;
	public int timer;
	private int frameCounter;
	private int moveKind;
	private int sourceId;
	private boolean frozen;
	private boolean pendingEvent;

	/**
	 * Kind 5 makes all three slots equal. Any other kind draws alternates from GameMidlet.bytesOut
	 * until both differ from the main kind, from each other and from 5. bytesOut must therefore
	 * hold at least two such values, or the loops never end.
	 */
	public final void spawn(byte k, int tx, int ty) {
		kind = 4;
		kind2 = k;
		sprite = kindFrames[kind2];
		if (kind2 == 5)
			altKindB = altKindA = kind2;
		else {
			int n = GameMidlet.bytesOut.length;
			do {
				altKindA = GameMidlet.bytesOut[GameMidlet.randomInRange(GameMidlet.rng, 0, n)];
			} while (kind2 == altKindA || altKindA == 5);
			do {
				altKindB = GameMidlet.bytesOut[GameMidlet.randomInRange(GameMidlet.rng, 0, n)];
			} while (kind2 == altKindB || altKindB == altKindA || altKindB == 5);
		}
		markIndex = -1;
		// The mark goes to the first slot (main, then A, then B) whose kind equals the level's
		// colorIndices entry. If no slot matches, markIndex stays -1.
		if (GameMidlet.alive && GameMidlet.randomChance(GameMidlet.rng, 50)) {
			int mi = colorIndices[GameMidlet.level];
			if (kind2 == mi)
				markIndex = 0;
			else if (altKindA == mi)
				markIndex = 1;
			else if (altKindB == mi)
				markIndex = 2;
		}
		homeX = tx;
		posX = tx;
		homeY = ty;
		posY = ty;
		state = 0;
		timer = 0;
		sourceId = -1;
	}

	public final void setSourceId(int v) {
		sourceId = v;
	}

	public final void moveTo(int tx, int ty) {
		homeX = tx;
		homeY = ty;
		startX = posX;
		startY = posY;
		state = 1;
		timer = 0;
	}

	public final void startBounce(int tx, int ty, int mk) {
		homeX = tx;
		homeY = ty;
		state = 4;
		timer = 0;
		frameCounter = 0;
		moveKind = mk;
	}

	public final void drawCreature(Graphics g) {
		int iconId = GameMidlet.loadEntry(23 + GameMidlet.level);
		// In states 5 and 2, t rises to 65536 over 500 ms and is inverted in state 2, and dz lifts
		// the art by up to 19 pixels. For example, 250 ms gives t = 32768 and dz = 9.
		if (state == 5 || state == 2) {
			int cx = GameMidlet.screenX(posX, posY);
			int cy = GameMidlet.screenY(posX, posY);
			int t = (timer << 16) / 500;
			t = GameMidlet.min(t, 65536);
			if (state == 2)
				t = 65536 - t;
			int dz = (t * 19) >> 16, imgCode = GameMidlet.cellX[altKindA], all = imgCode;
			int cl = g.getClipX(), ct = g.getClipY();
			int cwd = g.getClipWidth(), chd = g.getClipHeight();
			// Clipping at cy hides anything drawn below the cell's base line while it is lifted.
			// The caller's clip is restored before the return.
			g.setClip(cl, ct, cwd, cy);
			int h = imgCode;
			imgCode = cx - GameMidlet.getFrameWidth(imgCode);
			int h2 = cy - dz;
			GameMidlet.drawFrame(h, g, 0, imgCode, h2);
			GameMidlet.drawFrame(GameMidlet.cellX[altKindB], g, 1, imgCode + GameMidlet.getFrameWidth(all), cy - dz);
			GameMidlet.drawFrame(GameMidlet.bestScores[kind2], g, 0, imgCode, cy - dz - 8);
			int mi = markIndex;
			if (mi > -1)
				GameMidlet.drawFrame(iconId, g, markIndex, imgCode + offsets[mi * 2], cy - dz + offsets[1 + mi * 2]);
			g.setClip(cl, ct, cwd, chd);
			return;
		}
		if (state == 4) {
			// Pixel x,y nudges for each moveKind, read at moveKind*2 and moveKind*2+1, so moveKind
			// must be 0–3.
			final int[] moveDx = { -16, 0, 0, 8, 16, 0, 0, 8 };
			int imgCode = GameMidlet.loadFrame(2 + 28, false);
			int cx = GameMidlet.screenX(posX, posY) - (GameMidlet.getFrameX(imgCode) / 2);
			int cy = GameMidlet.screenY(posX, posY) - (GameMidlet.getFrameY(imgCode));
			cx += moveDx[moveKind << 1];
			cy += moveDx[1 + (moveKind << 1)];
			int anim = GameMidlet.loadAnim(2 + 33);
			int f = GameMidlet.getAnimData(anim, moveKind, frameCounter);
			int[] colors = { GameMidlet.cellSize2[kind2], GameMidlet.cellSize2[altKindA], GameMidlet.cellSize2[altKindB] };
			GameMidlet.drawSegments(imgCode, g, f, cx, cy, 20, 0, colors);
			return;
		}
		int typeId2 = GameMidlet.cellX[altKindA];
		int iw = GameMidlet.screenX(posX, posY) - GameMidlet.getFrameWidth(typeId2);
		int ih = 9 + GameMidlet.screenY(posX, posY) - GameMidlet.getFrameHeight(typeId2);
		if (state == 3) {
			iw -= GameMidlet.randomInRange(GameMidlet.random, -3, 4);
			ih -= GameMidlet.randomInRange(GameMidlet.random, -3, 4);
		}
		boolean showAltA = true, showAltB = true;
		// At rest, an alternate is hidden when GameMidlet.isDone reports the neighbouring tile on
		// its side: y+1 for A, x+1 for B.
		if (state == 0) {
			showAltA = !GameMidlet.isDone(posX >> 16, 1 + (posY >> 16));
			showAltB = !GameMidlet.isDone(1 + (posX >> 16), posY >> 16);
		}
		if (showAltA)
			GameMidlet.drawFrame(typeId2, g, 0, iw, ih);
		if (showAltB)
			GameMidlet.drawFrame(GameMidlet.cellX[altKindB], g, 1, iw + GameMidlet.getFrameWidth(typeId2), ih);
		GameMidlet.drawFrame(GameMidlet.bestScores[kind2], g, 0, iw, ih - 8);
		if (markIndex > -1)
			GameMidlet.drawFrame(iconId, g, markIndex, iw + offsets[markIndex * 2], ih + offsets[1 + markIndex * 2]);
	}

	public final void setSourceAndWait(int v) {
		sourceId = v;
		state = 6;
		timer = 0;
	}

	public final boolean isActive() {
		return state != 0;
	}

	public final boolean isIdle() {
		return (state == 0) && !frozen;
	}
	
	public final boolean isReady() {
		return (state == 0) && !frozen;
	}

	public final void startFreeze() {
		state = 5;
		timer = 0;
	}

	public final void startFlee() {
		state = 2;
		timer = 0;
	}

	public final void suspend() {
		frozen = true;
		if (markIndex == 0)
			markIndex = -1;
	}

	public final void pause() {
		frozen = true;
	}

	public final void startFall() {
		state = 3;
		timer = 0;
	}

	/**
	 * A piece frozen by suspend or pause drops whatever state it had on its next tick and starts
	 * the 1000 ms state-3 fall.
	 */
	public final void advance() {
		if (frozen) {
			frozen = false;
			startFall();
			return;
		}
		timer += GameView.getFrameDelay();
		if (state == 1) {
			// A 350 ms slide uses t as a 16.16 fraction clamped at 1.0. After 175 ms, t = 32768,
			// so the piece is halfway.
			int t = (timer << 16) / 350;
			t = GameMidlet.min(t, 65536);
			posX = GameMidlet.lerp(startX, homeX, t);
			posY = GameMidlet.lerp(startY, homeY, t);
			if (t == 65536) {
				setIdle();
				pendingEvent = true;
			}
		} else if (state == 4) {
			frameCounter = GameMidlet.wrap(frameCounter + 1, 0,
					GameMidlet.getAnimFrame(GameMidlet.loadAnim(2 + 33), moveKind));
			if (frameCounter == 0) {
				posX = homeX;
				posY = homeY;
				// When the bounce animation wraps, moveKinds 0–1 trade the main kind with alt B
				// and the others trade it with alt A.
				if (moveKind < 2)
					swapAltB();
				else
					swapAltA();
				setIdle();
				pendingEvent = true;
			}
		} else if (state == 3) {
			// If the main slot carries the mark, applyMode is called for the source before the
			// piece leaves the board. The return skips the settle check.
			if (timer >= 1000) {
				if (markIndex == 0)
					GameMidlet.applyMode(sourceId, posX >> 16, posY >> 16);
				GameMidlet.removeSprite(this);
				GameMidlet.clearCell(posX >> 16, posY >> 16);
				return;
			}
		} else if (state == 2) {
			if (timer >= 500) {
				GameMidlet.removeSprite(this);
				GameMidlet.clearCell(posX >> 16, posY >> 16);
				return;
			}
		} else if (state == 5) {
			if (timer >= 500) {
				setIdle();
				pendingEvent = true;
			}
		} else if (state == 6) {
			if (GameMidlet.randomBool(GameMidlet.rng))
				swapAltB();
			else
				swapAltA();
			if (timer >= 500) {
				setIdle();
				pendingEvent = true;
			}
		}
		// pendingEvent holds settleSquare back until the piece is at rest and GameMidlet.isIdle2
		// is true, which can be several frames after the state ended.
		if (state == 0 && GameMidlet.isIdle2() && pendingEvent) {
			pendingEvent = false;
			GameMidlet.settleSquare(sourceId, posX >> 16, posY >> 16);
		}
	}

	private void setIdle() {
		state = 0;
		timer = 0;
	}

	/**
	 * markIndex moves with the swapped value so the mark stays on the same kind, and sprite is
	 * refreshed for the new main kind.
	 */
	private void swapAltB() {
		final byte swap = kind2;
		kind2 = altKindB;
		altKindB = swap;
		if (markIndex == 0)
			markIndex = 2;
		else if (markIndex == 2)
			markIndex = 0;
		sprite = kindFrames[kind2];
	}

	private void swapAltA() {
		final byte swap = kind2;
		kind2 = altKindA;
		altKindA = swap;
		if (markIndex == 0)
			markIndex = 1;
		else if (markIndex == 1)
			markIndex = 0;
		sprite = kindFrames[kind2];
	}
}
