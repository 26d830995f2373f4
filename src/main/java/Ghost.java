import javax.microedition.lcdui.Graphics;

final class Ghost extends Actor {
	private int lifetime;
	private int animFrame;

	public final void init(int k, int tx, int ty) {
		kind = 1;
		variant = k;
		// Default life is 5 seconds; variant 7 takes its life from the shared durations table.
		lifetime = 5000;
		if (k == 7)
			lifetime = GameMidlet.durations[7];
		posX = tx;
		posY = ty;
	}

	public final void drawGhost(Graphics g) {

		// In hide mode a ghost is drawn only until its last second.
		if (lifetime >= 1000 || !GameMidlet.hideGhosts) {
			int img = GameMidlet.imageOf(31);
			int x = GameMidlet.toScreenX(posX, posY) - (GameMidlet.imageWidth(img) / 2);
			int y = GameMidlet.toScreenY(posX, posY) - (GameMidlet.imageHeight(img));
			int anim = GameMidlet.animTable((2 + 34));
			int f = GameMidlet.frameOf(anim, variant, animFrame);
			GameMidlet.drawFrameAt(img, g, f, x, y);
		}
	}

	public final void advance() {
		int anim = GameMidlet.animTable((2 + 34));
		int cnt = GameMidlet.frameCount(anim, variant);
		animFrame = GameMidlet.wrapIndex(animFrame + 1, 0, cnt);
		lifetime -= GameView.getFrameDelay();
		// On expiry the effect plays before removal, and then the tile receives a drop.
		if (lifetime <= 0) {
			finishAction();
			GameMidlet.removeActor(this);
			GameMidlet.dropAt(posX >> 16, posY >> 16);
		}
	}

	public final void finishAction() {
		if (variant == 0)
			GameMidlet.playEffect();
		else if (variant == 7)
			;
		else
			GameMidlet.playEffect();
	}
}
