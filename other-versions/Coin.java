/*
 * Draws sprite 19 left of the projected position by half its width and above it by its height less
 * 9 pixels; collect removes the actor and releases the tile at the whole-cell part of its position
 * (posX >> 16, posY >> 16).
 */
import javax.microedition.lcdui.Graphics;

// ========== COIN ==========
final class Coin extends MapActor {

    public final void setPosition(int cellX, int cellY) {
        this.kind = 5;
        this.posX = cellX;
        this.posY = cellY;
    }

    public final void paint(Graphics graphics) {
        int sprite = GameEngine.spriteOf(19);
        int centerX = GameEngine.screenX(posX, posY) - GameEngine.widthOf(sprite) / 2;
        int bottomY = 9 + GameEngine.screenY(posX, posY) - GameEngine.heightOf(sprite);
        GameEngine.drawSprite(sprite, graphics, GameEngine.animFrame, centerX, bottomY);
    }

    public final void collect() {
        GameEngine.removeActor(this);
        GameEngine.releaseTile(posX >> 16, posY >> 16);
    }
}
