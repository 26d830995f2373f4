/*
 * Types the three codes on the number keys through Phone and checks the flag, clock and phase each
 * one changes. selectedIndex holds the code that fired last: 0, 1 or 2 in the order the constants
 * are declared.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The three letter codes typed on the number keys. */
public class CodeTest {
    private static final String FREEZE = "373393", LEVELUP = "5383587", LOOSER = "566737";

    private static void type(Phone p, String digits) throws Exception {
        for (char c : digits.toCharArray()) {
            // A digit char is passed as the key code; '0' to '9' are 48 to 57, the MIDP KEY_NUM0
            // to KEY_NUM9 codes.
            p.key(c);
        }
    }

    /** From the main menu: a quick game on the first stage, in play. */
    private static void quickGame(Phone p) throws Exception {
        p.keys(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN);
        p.play();
        p.key(Phone.SOFT_LEFT);
    }

    @Test
    public void freezeTogglesAnywhereAndStopsTheClock() throws Exception {
        Phone p = Phone.mainMenu(null);
        type(p, FREEZE);
        assertTrue(((boolean[]) p.get("flags"))[0]);
        assertEquals(0, p.intValue("selectedIndex"));
        assertTrue(p.intValue("timeLeft") > 0);
        quickGame(p);
        p.frames(24);
        // Twenty-four frames, about two seconds, leave the frozen clock at 240000; typing the code
        // again lets twelve frames lower it.
        assertEquals(240000, p.intValue("bonusTime"));
        type(p, FREEZE);
        assertTrue(!((boolean[]) p.get("flags"))[0]);
        p.frames(12);
        assertTrue(p.intValue("bonusTime") < 240000);
    }

    @Test
    public void levelUpCompletesTheGoalsOrEndsTheClock() throws Exception {
        Phone p = Phone.levelOne();
        type(p, LEVELUP);
        assertEquals(1, p.intValue("selectedIndex"));
        p.frames(2);
        assertEquals(4, p.intValue("phase"));
        Phone quick = Phone.mainMenu(null);
        quickGame(quick);
        type(quick, LEVELUP);
        assertEquals(0, quick.intValue("bonusTime"));
        quick.frames(2);
        assertEquals(3, quick.intValue("phase"));
    }

    @Test
    public void looserLosesTheRound() throws Exception {
        Phone p = Phone.levelOne();
        type(p, LOOSER);
        assertEquals(2, p.intValue("selectedIndex"));
        assertEquals(3, p.intValue("phase"));
    }

    @Test
    public void codesOutsideAGameDoNothingAndAWrongKeyStartsAgain() throws Exception {
        Phone p = Phone.mainMenu(null);
        type(p, LEVELUP + LOOSER);
        assertEquals(0, p.intValue("timeLeft"));
        assertEquals(3, p.screen());
        // keyIndexes[0] counts matched digits of the first code: 1 matches nothing, then 37339 are
        // its first five digits, giving 5. The wrong 1 resets it to 0, so the next 3 only reaches
        // 1.
        type(p, "137339");
        assertEquals(5, ((int[]) p.get("keyIndexes"))[0]);
        type(p, "1");
        assertEquals(0, ((int[]) p.get("keyIndexes"))[0]);
        type(p, "3");
        assertTrue(!((boolean[]) p.get("flags"))[0]);
    }
}
