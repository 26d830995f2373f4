/*
 * A tile object: placeAt sets its kind and position, drawHazard draws the current level's frame
 * anchored on the tile, and finish removes it and clears the cell.
 */
import javax.microedition.lcdui.Graphics;

final class Hazard extends Actor {
	public final void placeAt(int tx, int ty) {
		kind = 5;
		posX = tx;
		posY = ty;
	}

	public final void drawHazard(Graphics g) {
		int ashId = GameMidlet.loadEntry(18 + 1);
		int x = GameMidlet.screenX(posX, posY) - (GameMidlet.getFrameWidth(ashId) / 2);
		int y = 9 + GameMidlet.screenY(posX, posY) - GameMidlet.getFrameHeight(ashId);
		GameMidlet.drawFrame(ashId, g, GameMidlet.level, x, y);
	}

	public final void finish() {
		GameMidlet.removeSprite(this);
		GameMidlet.clearCell(posX >> 16, posY >> 16);
	}
}
