/*
 * Dispatches drawing and per-frame updates to the concrete subclass chosen by kind, and maps 16.16
 * tile positions to screen offsets. Kind 0 is cast to Player, 1 to Ghost, 2 to Marker, 4 to
 * Creature and 5 to Hazard, so kind must match the runtime class or the cast fails.
 */
import javax.microedition.lcdui.Graphics;

class Actor {
	// Positions are 16.16 fixed-point tile coordinates
	protected int kind;
	protected int variant;
	protected int state;
	protected int posX, posY;
	protected int homeX, homeY;
	protected int frame;

	public final void draw(Graphics g) {
		if (kind == 0) {
			Player p = (Player) this;
			if (!p.isSettled())
				p.drawBody(g);
		} else if (kind == 1) {
			Ghost gh = (Ghost) this;
			gh.drawGhost(g);
		} else if (kind == 4) {
			Creature c = (Creature) this;
			c.drawCreature(g);
		} else if (kind == 2) {
			Marker m = (Marker) this;
			m.drawMarker(g);
		} else if (kind == 5) {
			Hazard h = (Hazard) this;
			h.drawHazard(g);
		}
	}

	public final boolean isNotKindFour() {
		return kind != 4;
	}

	public final boolean isKindFour() {
		return kind == 4;
	}

	/**
	 * A Creature in state 4 is placed halfway between its position and its home. For example, pos
	 * (1,0) and home (2,0) give (1+2)/2 = 1.5 tiles.
	 */
	public final int screenX() {
		if (kind == 4 && (state == 4)) {
			return (homeX + homeY + posX + posY) / 2;
		}
		return posX + posY;
	}

	public final int screenY() {
		if (kind == 4 && (state == 4)) {
			return (homeY + posY - homeX - posX) / 2;
		}
		return posY - posX;
	}

	public final void update() {
		if (kind == 4) {
			Creature c = (Creature) this;
			c.advance();
		} else if (kind == 1) {
			Ghost gh = (Ghost) this;
			gh.advance();
		} else if (kind == 0) {
			Player p = (Player) this;
			p.tick();
		} else if (kind == 2) {
			Marker m = (Marker) this;
			m.tick();
		}
	}
}
