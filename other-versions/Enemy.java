import javax.microedition.lcdui.Graphics;

final class Enemy extends Entity
{
	/**
	 * Indices 0 to 4 each own one bit. Index 5 combines all five (31).
	 */
	public static final byte directionMasks[] = { 1, 2, 4, 8, 16, 31 };
	
	// direzione di facing
	public byte dirIndex;
	
	// maschera direzioni di movimento possibili
	public byte dirMask;

	// prima direzione alternativa
	private byte altDirA;
	// seconda direzione alternativa
	private byte altDirB;
	
	// coordinate di partenza quando sta ancora in movimento
	private int originX, originY;
	
	// vero se deve segnalare l'arrivo una volta fermo
	private boolean needsReport;

	// vero se deve andarsene al prossimo aggiornamento
	private boolean stopRequested;
	// valore passato a GS all'arrivo e all'uscita
	private int tileKind;
	
	// tempo animazione
	public int elapsed;
	// fotogramma animazione rotazione
	private int turnFrame;
	// variante dell'animazione di rotazione
	private int turnDirection;
	
	// localizzatore: -1 = nessuno, 0 = direzione corrente, 1 = prima alternativa, 2 = seconda alternativa
	private int markerSlot;
	
	// sequenza delle direzioni favorite con localizzatore
	private static final int favoredDirs[] = { 3, 0, 1 };
	
	// offset coordinate visualizzazione localizzatori
	private static int markerOffsets[] = { 11,  -6,  2,  9,  20,  9, };
	
	public final void spawn(final byte typeIndex, final int x, final int y)
	{
		kind = 4;
		dirIndex = typeIndex;
		dirMask = directionMasks[dirIndex];
		
		// imposta casualmente le direzioni alternative a quella corrente
		if (dirIndex == 5)
			altDirB = altDirA = dirIndex;
		else
		{
			final int numDirs = GS.enemyDirections.length;
			// Picks at random until the value differs from the current direction and from 5.
			// enemyDirections must hold at least two such values different from each other, or the
			// second loop never ends.
			do
			{
				altDirA = GS.enemyDirections[ GS.randomInt(GS.random, 0, numDirs) ];
			}
			while (dirIndex == altDirA  ||  altDirA == 5);
			do
			{
				altDirB = GS.enemyDirections[ GS.randomInt(GS.random, 0, numDirs) ];
			}
			while (dirIndex == altDirB  ||  altDirB == altDirA  ||  altDirB == 5);
		}

		markerSlot = -1;
		// con i suggerimenti attivi, a volte segna la direzione preferita
		if (GS.hintsEnabled  &&  GS.chance(GS.random, 50))
		{
			// Indexed by playerColor, which must be 0 to 2.
			final int favoredDir = favoredDirs[GS.playerColor];
			
			if (dirIndex == favoredDir)
				markerSlot = 0;
			else if (altDirA == favoredDir)
				markerSlot = 1;
			else if (altDirB == favoredDir)
				markerSlot = 2;
		}
		
		posX = (destX = x);
		posY = (destY = y);
		state = 0;
		elapsed = 0;
		tileKind = -1;
	}
	
	// true se il nemico sta svolgendo una qualunque azione
	public final boolean isActive()
	{
		return state != 0;
	}
	
	// true se e' fermo e non deve andarsene
	public final boolean isIdle()
	{	
		return state == 0  &&  !stopRequested;
	}
	
	// true se e' in attesa del prossimo movimento
	public final boolean isReadyToMove()
	{
		return state == 0  &&  !stopRequested;
	}
	
	public final void draw(final Graphics g)
	{
		final int markerColorIndex = GS.getSprite(23 + GS.playerColor);
		
		if (state == 5  ||  state == 2)
		{
			final int cx = GS.screenX(posX, posY);
			final int cy = GS.screenY(posX, posY);
			
			// t va da 0 a 1, oppure da 1 a 0 nello stato 2
			int t = GS.min((elapsed << 16) / 500, 1<<16);
			if (state == 2)
				t = (1<<16) - t;
			
			// The sprite shift in pixels, from 0 to 25.
			final int offset = (t * 25 >> 16);
			
			// disegna lo sprite in un ritaglio che termina all'altezza della casella
			final int sx = g.getClipX();
			final int sy = g.getClipY();
			final int sw = g.getClipWidth();
			final int sh = g.getClipHeight();
			g.setClip(sx, sy, sw, cy);
			
			final int sprite = GS.dirSprites[altDirA];
			
			final int x = cx - GS.spriteWidth(sprite);
			final int y = cy - offset;
			
			GS.drawSprite(sprite, g, 0, x, y);
			GS.drawSprite(GS.dirSprites[altDirB], g, 1, x+GS.spriteWidth(sprite), y);
			
			GS.drawSprite(GS.dirIcons[dirIndex], g, 0, x, y - 11);
			
			if (markerSlot > -1)
				GS.drawSprite(markerColorIndex, g, markerSlot, x + markerOffsets[markerSlot*2], y + markerOffsets[1 + markerSlot*2]);
			
			// The clip is restored before returning, so later drawing is not cut off.
			g.setClip(sx, sy, sw, sh);
			return;
		}
		
		if (state == 4)
		{
			final int sprite = GS.getTintedImage(30, false);

			final int offsets[] = { -20,0,  0,10,  20,0,  0,10 };
			// Each turnDirection has an x,y pair. For example, turnDirection 2 shifts by +20, 0.
			final int x = GS.screenX(posX, posY) - GS.imageWidth(sprite) / 2 + offsets[turnDirection << 1];
			final int y = GS.screenY(posX, posY) - GS.imageHeight(sprite) + offsets[1 + (turnDirection << 1)];
			
			GS.drawTinted
			(
				sprite,
				g,
				GS.frameIndex(GS.getAnimation(35), turnDirection, turnFrame),
				x,
				y,
				20/*Graphics.TOP | Graphics.LEFT*/,
				0,
				new int[] { GS.dirColors[dirIndex], GS.dirColors[altDirA], GS.dirColors[altDirB] }
			);
			return;
		}
		
		final int dirSprite = GS.dirSprites[altDirA];
		
		int x = GS.screenX(posX, posY) - GS.spriteWidth(dirSprite);
		int y = 10 + GS.screenY(posX, posY) - GS.spriteHeight(dirSprite);
		
		if (state == 3)
		{
			x -= GS.randomInt(GS.shakeRandom, -5, 6);
			y -= GS.randomInt(GS.shakeRandom, -5, 6);
		}
		
		boolean drawLeft = true;
		boolean drawRight = true;
		
		// da fermo non disegna le meta' nascoste dalle caselle vicine
		if (state == 0)
		{
			// Checks the cell below and the cell to the right.
			drawLeft  =  !GS.isBlockedAt(posX >> 16, 1 + (posY >> 16));
			drawRight  =  !GS.isBlockedAt(1 + (posX >> 16), posY >> 16);
		}
		
		if (drawLeft)
			GS.drawSprite(dirSprite, g, 0, x, y);
		if (drawRight)
			GS.drawSprite(GS.dirSprites[altDirB], g, 1, x + GS.spriteWidth(dirSprite), y);
		GS.drawSprite(GS.dirIcons[dirIndex], g, 0, x, y - 11);
		
		if (markerSlot > -1)
			GS.drawSprite(markerColorIndex, g, markerSlot, x + markerOffsets[markerSlot*2], y + markerOffsets[1 + markerSlot*2]);
	}
	
	public final void setTileKind(final int tileKind)
	{
		this.tileKind = tileKind;
	}
	
	public final void startMove(final int x, final int y)
	{
		destX = x;
		destY = y;
		originX = posX;
		originY = posY;
		state = 1;
		elapsed = 0;
	}
	
	public final void startTurn(final int x, final int y, final int dir)
	{
		destX = x;
		destY = y;
		state = 4;
		elapsed = 0;
		turnFrame = 0;
		turnDirection = dir;
	}
	
	// torna fermo
	private void becomeIdle()
	{
		state = 0;
		elapsed = 0;
	}
	
	// stasi 
	public final void startWait()
	{
		state = 5;
		elapsed = 0;
	}
	
	public final void startFade()
	{
		state = 2;
		elapsed = 0;
	}
	
	public final void startDying(final int tileKind)
	{
		this.tileKind = tileKind;
		state = 6;
		elapsed = 0;
	}
	
	public final void stopAndClear()
	{
		stopRequested = true;
		// Dropping a marker on the current direction keeps the leaving enemy from revealing a
		// hint.
		if (markerSlot == 0)
			markerSlot = -1;
	}
	
	public final void stop()
	{
		stopRequested = true;
	}
	
	public final void startLeaving()
	{
		state = 3;
		elapsed = 0;
	}
	
	public final void update()
	{
		// A stop request is handled before time advances and starts the 1000 ms leave.
		if (stopRequested)
		{
			stopRequested = false;
			startLeaving();
			return;
		}
		
		elapsed += GameCanvas.frameDelay();
		
		// fine movimento
		if (state == 1)
		{
			final int t = GS.min((elapsed << 16) / 350, 1<<16);
			posX = GS.lerp(originX, destX, t);
			posY = GS.lerp(originY, destY, t);
			if (t == (1<<16))
			{
				becomeIdle();
				needsReport = true;
			}
		}
		else if (state == 4)
		{
			turnFrame = GS.wrap(turnFrame + 1, 0, GS.animLength( GS.getAnimation(35), turnDirection ));
			// The turn ends when the frame wraps to 0, after one full cycle. Variants 0 and 1 turn
			// clockwise, the others counterclockwise.
			if (turnFrame == 0)
			{
				posX = destX;
				posY = destY;
				
				if (turnDirection < 2)
					turnClockwise();
				else
					turnCounter();
				
				becomeIdle();
				needsReport = true;
			}
		}
		// sta per andarsene
		else if (state == 3)
		{
			if (elapsed >= 1000)
			{
				// A hint is revealed only if the marker is on the current direction.
				if (markerSlot == 0)
					GS.revealHint(posX >> 16, posY >> 16, tileKind);
				GS.removeEntity(this);
				GS.clearCell(posX >> 16, posY >> 16);
				return;
			}
		}
		else if (state == 2)
		{
			if (elapsed >= 500)
			{
				GS.removeEntity(this);
				GS.clearCell(posX >> 16, posY >> 16);
				return;
			}
		}
		// attesa
		else if (state == 5)
		{
			if (elapsed >= 500)
			{
				becomeIdle();
				needsReport = true;
			}
		}
		// rotazione casuale
		else if (state == 6)
		{
			// Turns at random on every update. At 83 ms a step, the 500 ms run takes seven
			// updates.
			if (GS.randomBoolean(GS.random))
				turnClockwise();
			else
				turnCounter();
			
			if (elapsed >= 500)
			{
				becomeIdle();
				needsReport = true;
			}
		}
		
		// segnala l'arrivo una volta fermo
		if (state == 0)
		{
			// Arrival is reported once. While the game is not running, the report waits.
			if (GS.isRunning()  &&  needsReport)
			{
				needsReport = false;
				GS.enemyArrived(tileKind, posX >> 16, posY >> 16);
			}
		}
	}
	
	private void turnClockwise()
	{
		// The swap moves the marker with the direction it marks, so it stays on the same
		// direction.
		final byte dir = dirIndex;
		dirIndex = altDirB;
		altDirB = dir;
		
		if (markerSlot == 0)
			markerSlot = 2;
		else if (markerSlot == 2)
			markerSlot = 0;
		
		dirMask = directionMasks[dirIndex];
	}

	private void turnCounter()
	{
		final byte dir = dirIndex;
		dirIndex = altDirA;
		altDirA = dir;
		
		if (markerSlot == 0)
			markerSlot = 1;
		else if (markerSlot == 1)
			markerSlot = 0;
		
		dirMask = directionMasks[dirIndex];
	}
}
