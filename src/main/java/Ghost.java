/*
 * A timed board effect of a given variant that loops its animation and blinks in its last second.
 * When its lifetime runs out, it calls finishAction, removes itself and clears its cell.
 */
import javax.microedition.lcdui.Graphics;

final class Ghost extends Actor {
	private int lifetime;
	private int animFrame;

	public final void init(int k, int tx, int ty) {
		kind = 1;
		variant = k;
		// Variant 7 takes its lifetime from GameMidlet.timeouts[7] instead of 5000 ms.
		lifetime = 5000;
		if (k == 7)
			lifetime = GameMidlet.timeouts[7];
		posX = tx;
		posY = ty;
	}

	public final void drawGhost(Graphics g) {

		// With under 1000 ms left, it is drawn only while blinkOn is false, which makes it flash.
		if (lifetime >= 1000 || !GameMidlet.blinkOn) {
			int img = GameMidlet.loadFrameWithPalette(31);
			int x = GameMidlet.screenX(posX, posY) - (GameMidlet.getFrameX(img) / 2);
			int y = GameMidlet.screenY(posX, posY) - (GameMidlet.getFrameY(img));
			int anim = GameMidlet.loadAnim((2 + 34));
			int f = GameMidlet.getAnimData(anim, variant, animFrame);
			GameMidlet.drawFrameTopLeft(img, g, f, x, y);
		}
	}

	public final void advance() {
		int anim = GameMidlet.loadAnim((2 + 34));
		int cnt = GameMidlet.getAnimFrame(anim, variant);
		animFrame = GameMidlet.wrap(animFrame + 1, 0, cnt);
		lifetime -= GameView.getFrameDelay();
		if (lifetime <= 0) {
			finishAction();
			GameMidlet.removeSprite(this);
			GameMidlet.clearCellAt(posX >> 16, posY >> 16);
		}
	}

	public final void finishAction() {
		if (variant == 0)
			GameMidlet.startRound2();
		else if (variant == 7)
			;
		else
			GameMidlet.startRound2();
	}
}
