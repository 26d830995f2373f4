/*
 * Draws a blinking outline on one grid cell, in one of two forms: a wireframe box that removes
 * itself after 4000 ms, or a red diamond that rises with an enemy standing on the cell. setup must
 * run first; it sets kind 2, the fixed-point position and the highlight flag. update advances
 * blinkTicks, and draw turns that time into a colour blend.
 */
import javax.microedition.lcdui.Graphics;

final class Indicator extends Entity
{
	// tempo trascorso per il lampeggio
	private int blinkTicks;
	// vero per il riquadro completo, che scompare da solo; falso per il rombo sulla casella
	private boolean highlight;
	
	public final void setup(final boolean highlight, final int x, final int y)
	{
		kind = 2;
		posX = x;
		posY = y;
		
		blinkTicks = 0;
		this.highlight = highlight;
	}
	
	public final void draw(final Graphics g)
	{
		final int cx = GS.screenX(posX, posY);
		final int cy = GS.screenY(posX, posY);

		// Triangle wave over each 1000 ms: blinkTicks 1300 gives 300, and 1800 gives 200; the
		// result is scaled so its peak of 500 becomes 32768, half of the blend.
		int t = blinkTicks % 1000;
		if (t > 500)
			t = 1000 - t;
		t = (t << 16) / 1000;
		
		if (highlight)
		{
			g.setColor(GS.blendColor(0xffffff, 0xc7c7a6, t));
			
			// The first two lines are the lower diamond's front edges, the next four are the top
			// diamond 25 px higher, and the last three are the vertical edges.
			g.drawLine(cx, cy + 10, cx-20, cy);
			g.drawLine(cx, cy + 10, cx+20-1, cy);
			g.drawLine(cx-20, cy-25, cx, cy+10-25);
			g.drawLine(cx-20, cy-25, cx, cy-10-25);
			g.drawLine(cx, cy-10-25, cx+20-1, cy-25);
			g.drawLine(cx, cy+10-25, cx+20-1, cy-25);
			g.drawLine(cx-20, cy, cx-20, cy-25);
			g.drawLine(cx+20-1, cy, cx+20-1, cy-25);
			g.drawLine(cx, cy+10, cx, cy+10-25);
		}
		else
		{
			int offset = 0;
			
			Entity occupant = GS.entityAt(posX >> 16, posY >> 16);
			if (occupant != null  &&  occupant.kind == 4)
			{
				if (occupant.state == 5)
					offset = GS.min((((Enemy) occupant).elapsed << 16) / 500, 1<<16) * 25 >> 16;
				else if (occupant.state == 0)
					offset = 25;
			}
			
			g.setColor(GS.blendColor(0xff0000, 0x000000, t));
			g.drawLine(cx - 20, cy - offset,  cx,           cy - offset + 10);
			g.drawLine(cx - 20, cy - offset,  cx,           cy - offset - 10);
			g.drawLine(cx,      cy - offset - 10,  cx + 20 - 1, cy - offset);
			g.drawLine(cx,      cy - offset + 10,  cx + 20 - 1, cy - offset);
		}
	}
	
	public final void update()
	{
		// While the game is not running, both blinking and the timeout stop.
		if (GS.isRunning())
		{
			blinkTicks += GameCanvas.frameDelay();
			
			// rimozione automatica del riquadro dopo 4 secondi
			if (highlight  &&  blinkTicks >= 4000)
				GS.removeEntity(this);
		}
	}
}
