/*
 * Plays the campaign through Phone, which loads the program, presses keys, runs frames and reads
 * or writes its fields by name. Tests given a temporary home directory start a second Phone on it
 * to read back what the first one saved. The saved level is zero based: after winning level one
 * fireDelay holds 1, and a saved 14 resumes level fifteen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import org.junit.Test;

/** A campaign level played from the keys: its goals, a push that scores, results and progress. */
public class CampaignTest {
    @Test
    public void newCampaignLoadsLevelOneAndShowsItsGoals() throws Exception {
        Phone p = Phone.mainMenu(null);
        p.key(Phone.FIRE);
        assertEquals("Level 1", p.get("loadMessage"));
        p.settle();
        assertEquals(12, p.screenOn(1));
        String intro = ((String[]) p.get("pages"))[0];
        assertTrue(intro, intro.contains("Goals:") && intro.contains("2 x <tu03DICE>"));
        assertTrue((Boolean) p.get("finished"));
        p.key(Phone.SOFT_LEFT);
        assertEquals(-1, ((int[]) p.get("selections"))[1]);
        assertTrue(!(Boolean) p.get("finished"));
        assertEquals(2, p.intValue("phase"));
    }

    @Test
    public void pushingABlockIntoARowScoresAndMeetingTheGoalsWinsTheLevel() throws Exception {
        String home = Files.createTempDirectory("phone").toString();
        Phone p = Phone.mainMenu(home);
        p.play();
        p.key(Phone.SOFT_LEFT);
        p.quiet();
        Object player = p.player();
        // Positions are 16.16 fixed point, so 3 << 16 is column 3; after the push the player is
        // expected at column 4.
        assertEquals(3 << 16, Phone.field(player, "posX"));
        // red above and below (5, 3); the block at (4, 3) shows red on its right side, which is
        // on top once it has rolled one field to the right
        p.block(5, 2, 0, 1, 2);
        p.block(5, 4, 0, 2, 1);
        Object pushed = p.block(4, 3, 1, 2, 0);
        ((byte[]) p.get("inventory"))[2] = 1;
        // Twelve frames of 83 ms, about one second, give the step and the block's roll time to
        // finish before anything is checked.
        p.hold(Phone.RIGHT, 2);
        p.frames(12);
        assertEquals(4 << 16, Phone.field(player, "posX"));
        // cells is a row-major grid span wide, so index span*3+5 is column 5, row 3: the pushed
        // block now sits between the two red blocks.
        assertEquals(pushed, ((Object[]) p.get("cells"))[p.intValue("span") * 3 + 5]);
        assertEquals(60, ((int[]) p.get("boardScores"))[0]);
        assertEquals(4, p.intValue("phase"));
        p.playUntil(15);
        assertEquals(15, p.screen());
        String results = ((String[]) p.get("pages"))[0];
        assertTrue(results, results.contains("Points: 60") && results.contains("Level complete!"));
        // inventory[2] was set to 1 above, so this one scoring push wins the level, and the 60
        // points and next level are saved for the Phone below.
        assertEquals(1, p.intValue("fireDelay"));
        assertEquals(60, p.intValue("coins"));
        Phone again = Phone.mainMenu(home);
        assertEquals(1, again.intValue("fireDelay"));
        assertEquals(60, again.intValue("coins"));
    }

    /** Writes GameStore as the program does after a won level: the next level and the score. */
    private static void saveProgress(String home, int level, int score) throws Exception {
        Phone p = Phone.mainMenu(home);
        p.set("fireDelay", level);
        p.set("coins", score);
        p.call("saveRecord");
    }

    @Test
    public void continueOffersTheSavedLevelAndItsHintOrANewGameBehindAQuestion() throws Exception {
        String home = Files.createTempDirectory("phone").toString();
        // With a saved record, FIRE on the main menu opens screen 17, and playing on resumes level
        // index 1 with its 60 points on the board.
        saveProgress(home, 1, 60);
        Phone p = Phone.mainMenu(home);
        p.key(Phone.FIRE);
        assertEquals(17, p.screen());
        p.play();
        assertEquals(1, p.intValue("currentLevel2"));
        assertEquals(60, ((int[]) p.get("boardScores"))[0]);
        p.key(Phone.SOFT_LEFT);
        assertEquals(12, p.screenOn(1));
        assertTrue(((String[]) p.get("pages"))[0].startsWith("New: <sc0RUNE0> Meadow"));
        p.key(Phone.SOFT_LEFT);
        assertTrue(!(Boolean) p.get("finished"));
        Phone fresh = Phone.mainMenu(home);
        // From screen 17, DOWN and FIRE pick the other choice, screen 18; going on resets the
        // level to 0 and saves that.
        fresh.keys(Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertEquals(18, fresh.screen());
        fresh.play();
        fresh.key(Phone.SOFT_LEFT);
        assertEquals(0, fresh.intValue("currentLevel2"));
        assertEquals(0, fresh.intValue("fireDelay"));
        assertEquals(0, Phone.mainMenu(home).intValue("fireDelay"));
    }

    @Test
    public void winningLevelFifteenShowsTheFinalScoreAndStartsTheCampaignAgain() throws Exception {
        String home = Files.createTempDirectory("phone").toString();
        saveProgress(home, 14, 500);
        Phone p = Phone.mainMenu(home);
        p.key(Phone.FIRE);
        p.play();
        assertEquals(20, p.intValue("currentLevel2"));
        p.key(Phone.SOFT_LEFT);
        byte[] goals = (byte[]) p.get("inventory");
        // Every third inventory byte from index 2 is zeroed, the slot the push test set to 1, so
        // no goal is left and play reaches the results.
        for (int i = 2; i < goals.length; i += 3) {
            goals[i] = 0;
        }
        p.playUntil(15);
        assertEquals(15, p.intValue("keyCode"));
        p.key(Phone.SOFT_LEFT);
        assertEquals(14, p.screen());
        String score = ((String[]) p.get("pages"))[0];
        assertTrue(score, score.contains("Score: 500") && score.contains("Rank: Tourist"));
        p.key(Phone.SOFT_RIGHT);
        assertEquals(3, p.screen());
        // Finishing the last level saves fireDelay and coins back to 0, so the next start begins
        // the campaign again.
        Phone again = Phone.mainMenu(home);
        assertEquals(0, again.intValue("fireDelay"));
        assertEquals(0, again.intValue("coins"));
    }
}
