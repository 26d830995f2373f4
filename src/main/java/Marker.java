/*
 * Draws a blinking outline on a cell, like Indicator but smaller: the half-width is 16, the box
 * height 19 and the diamond half-height 8. activate sets kind 2, the position and the mode.
 * Positions are fixed-point, and shifting right by 16 gives the cell. tick advances time only
 * while GameMidlet.isIdle2() is true, and it removes a highlighted marker at 4000 ms.
 */
import javax.microedition.lcdui.Graphics;

// ========== MARKER ==========
final class Marker extends Actor {
    private int ticks;
    private boolean highlighted;

    public final void activate(boolean selected, int cellX, int cellY) {
        this.kind = 2;
        this.posX = cellX;
        this.posY = cellY;
        this.ticks = 0;
        this.highlighted = selected;
    }

    public final void drawMarker(Graphics graphics) {
        int centerX = GameMidlet.screenX(posX, posY);
        int centerY = GameMidlet.screenY(posX, posY);
        // Triangle wave: ticks 1700 gives 700, which folds to 300, so brightness rises for 500 ms
        // and then falls.
        int alpha = ticks % 1000;
        if (alpha > 500) {
            alpha = 1000 - alpha;
        }
        // Scaled to a 16-bit fraction, which peaks at 32768 and so never reaches the full second
        // colour.
        alpha = (alpha << 16) / 1000;
        if (highlighted) {
            graphics.setColor(GameMidlet.blendColor(16777215, 13092774, alpha));
            int half = 16;
            // The first two lines are the bottom diamond's front edges, the next four are the top
            // diamond 19 px higher, and the last three are the vertical edges.
            graphics.drawLine(centerX, centerY + 8, centerX - half, centerY);
            graphics.drawLine(centerX, centerY + 8, centerX + half - 1, centerY);
            graphics.drawLine(centerX - half, centerY - 19, centerX, centerY - 19 + 8);
            graphics.drawLine(centerX - half, centerY - 19, centerX, centerY - 19 - 8);
            graphics.drawLine(centerX, centerY - 19 - 8, centerX + half - 1, centerY - 19);
            graphics.drawLine(centerX, centerY - 19 + 8, centerX + half - 1, centerY - 19);
            graphics.drawLine(centerX - half, centerY, centerX - half, centerY - 19);
            graphics.drawLine(centerX + half - 1, centerY, centerX + half - 1, centerY - 19);
            graphics.drawLine(centerX, centerY + 8, centerX, centerY + 8 - 19);
        } else {
            // The cell holding an actor of kind 4 decides how far the diamond is raised; any other
            // occupant, or no occupant, leaves drop at 0.
            Actor occupant = GameMidlet.cellAt(posX >> 16, posY >> 16);
            int drop = 0;
            // Uses the same 19-pixel, 500 ms lift as Creature.drawCreature so the marker follows the
            // creature. An idle creature counts as fully lifted.
            if (occupant != null && occupant.kind == 4) {
                if (occupant.state == 5) {
                    // Example: timer 250 gives 32768, so drop is 32768 * 19 >> 16 = 9 px.
                    drop = GameMidlet.min((((Creature) occupant).timer << 16) / 500, 65536);
                    drop = (drop * 19) >> 16;
                } else if (occupant.state == 0) {
                    drop = 19;
                }
            }
            graphics.setColor(GameMidlet.blendColor(16711680, 0, alpha));
            int half = 16;
            graphics.drawLine(centerX - half, centerY - drop, centerX, centerY - drop + 8);
            graphics.drawLine(centerX - half, centerY - drop, centerX, centerY - drop - 8);
            graphics.drawLine(centerX, centerY - drop - 8, centerX + half - 1, centerY - drop);
            graphics.drawLine(centerX, centerY - drop + 8, centerX + half - 1, centerY - drop);
        }
    }

    public final void tick() {
        if (GameMidlet.isIdle2()) {
            ticks += GameView.getFrameDelay();
            if (highlighted && ticks >= 4000) {
                GameMidlet.removeSprite(this);
            }
        }
    }
}
