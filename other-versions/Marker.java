/*
 * Draws sprite 19 centred above its cell, with the frame chosen by GS.playerColor; removeSelf
 * takes it off both the entity list and its grid cell.
 */
import javax.microedition.lcdui.Graphics;

final class Marker extends Entity
{
	public final void placeAt(final int x, final int y)
	{
		kind = 5;
		posX = x;
		posY = y;
	}
	
	public final void draw(final Graphics g)
	{
		final int sprite = GS.getSprite(19);
		int x = GS.screenX(posX, posY) - GS.spriteWidth(sprite) / 2;
		int y = 10 + GS.screenY(posX, posY) - GS.spriteHeight(sprite);
		
		GS.drawSprite(sprite, g, GS.playerColor, x, y);
	}
	
	public final void removeSelf()
	{
		GS.removeEntity(this);
		GS.clearCell(posX >> 16, posY >> 16);
	}
}
