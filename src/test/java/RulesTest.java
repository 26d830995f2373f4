import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The board's rules: which rows score, how much, and when the board is full. */
public class RulesTest {
    private static final int RED = 0, GREEN = 1, BLUE = 2, WHITE = 5;

    /** Level 1 in play, with no blocks or bonuses arriving by themselves. */
    private static Phone board() throws Exception {
        Phone p = Phone.levelOne();
        p.quiet();
        return p;
    }

    /** Places red blocks on the fields, settles the block on the first, and returns the points. */
    private static int score(Phone p, int[][] fields, int kind) throws Exception {
        Object[] cells = (Object[]) p.get("cells");
        java.util.Arrays.fill(cells, null);
        for (int[] f : fields) {
            p.block(f[0], f[1], kind, BLUE, GREEN);
        }
        int before = ((int[]) p.get("boardScores"))[0];
        p.call("settleSquare", 0, fields[0][0], fields[0][1]);
        return ((int[]) p.get("boardScores"))[0] - before;
    }

    @Test
    public void rowsScoreAcrossDownAndBothDiagonals() throws Exception {
        Phone p = board();
        assertEquals(60, score(p, new int[][] {{2, 1}, {1, 1}, {3, 1}}, RED));
        assertEquals(60, score(p, new int[][] {{1, 3}, {1, 1}, {1, 2}}, RED));
        assertEquals(60, score(p, new int[][] {{2, 2}, {1, 1}, {3, 3}}, RED));
        assertEquals(60, score(p, new int[][] {{2, 2}, {1, 3}, {3, 1}}, RED));
        assertEquals(100, score(p, new int[][] {{1, 5}, {2, 5}, {3, 5}, {4, 5}}, RED));
        assertEquals(0, score(p, new int[][] {{1, 1}, {2, 1}}, RED));
        // a settled row sinks away: its blocks start to fall
        score(p, new int[][] {{4, 4}, {5, 4}, {6, 4}}, RED);
        Object[] cells = (Object[]) p.get("cells");
        assertEquals(3, Phone.field(cells[p.intValue("span") * 4 + 6], "state"));
    }

    @Test
    public void whiteBlockCompletesRowsOfEveryColour() throws Exception {
        Phone p = board();
        Object[] cells = (Object[]) p.get("cells");
        java.util.Arrays.fill(cells, null);
        p.block(1, 2, RED, BLUE, GREEN);
        p.block(3, 2, RED, BLUE, GREEN);
        p.block(2, 1, GREEN, BLUE, RED);
        p.block(2, 3, GREEN, BLUE, RED);
        p.block(2, 2, WHITE, WHITE, WHITE);
        p.call("settleSquare", 0, 2, 2);
        assertEquals(120, ((int[]) p.get("boardScores"))[0]);
    }

    @Test
    public void bonusFieldInARowMultipliesItsPointsAndGoalsCountRows() throws Exception {
        Phone p = board();
        ((boolean[]) p.get("bulletActive"))[p.intValue("span") * 1 + 3] = true;
        assertEquals(120, score(p, new int[][] {{2, 1}, {1, 1}, {3, 1}}, RED));
        // level 1 asks for two red rows of three; one of them is done
        assertEquals(1, ((byte[]) p.get("inventory"))[2]);
        score(p, new int[][] {{2, 4}, {1, 4}, {3, 4}}, GREEN);
        assertEquals(1, ((byte[]) p.get("inventory"))[2]);
    }

    @Test
    public void fullBoardLosesTheRoundAndItsLastFreeFieldGetsNoBonus() throws Exception {
        Phone p = board();
        int span = p.intValue("span");
        Object[] cells = (Object[]) p.get("cells");
        // the last free field is a corner, away from the player
        for (int y = 1; y < span - 1; y++) {
            for (int x = 1; x < span - 1; x++) {
                if (x + y > 2) {
                    p.block(x, y, (x + 2 * y) % 3, (x + 2 * y + 1) % 3, (x + 2 * y + 2) % 3);
                }
            }
        }
        // bonuses as later levels have them
        p.set("bitsC", new byte[] {2});
        p.call("spawnBonus");
        assertEquals(null, cells[span + 1]);
        p.block(1, 1, RED, BLUE, GREEN);
        p.call("spawnTarget");
        assertEquals(3, p.intValue("phase"));
    }
}
