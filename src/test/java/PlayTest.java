/*
 * Drives the game through Phone's stepped frames to check the quick game's setup, clock and
 * results, the in-game menu, a bonus pickup and a sinking block. The last test instead restarts
 * the real-time loop and pauses and resumes it through MicroEmulator's MIDletAccess. It then waits
 * on Display.callSerially, so that the host's queued notifications have run before anything is
 * checked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Display;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The quick game on its clock and the in-game menu. */
public class PlayTest {
    @Test
    public void quickGamePlaysTheChosenStageUntilTimeIsUpThenReturnsToItsSetup() throws Exception {
        Phone p = Phone.mainMenu(null);
        // Screen 16 is where the test expects to land again after the results.
        p.keys(Phone.DOWN, Phone.FIRE);
        assertEquals(16, p.screen());
        // These keys change the first two setup items, which the next lines read back as Medium
        // and Desert.
        p.keys(Phone.FIRE, Phone.DOWN, Phone.FIRE);
        String[] items = (String[]) p.get("itemNames");
        assertEquals("Level: Medium", items[0]);
        assertEquals("World: Desert", items[1]);
        p.key(Phone.DOWN);
        p.play();
        // The chosen stage and its clock show in currentLevel2 and bonusTime once the level has
        // loaded.
        assertEquals(14, p.intValue("currentLevel2"));
        assertEquals(240000, p.intValue("bonusTime"));
        p.key(Phone.SOFT_LEFT);
        // SOFT_LEFT closes the goals. Twelve frames of play must then have taken something off the
        // clock.
        p.frames(12);
        assertTrue(p.intValue("bonusTime") < 240000);
        // Cutting the clock to 100 lets two frames run it out and set phase 3, without waiting for
        // the full time.
        p.set("bonusTime", 100);
        p.frames(2);
        assertEquals(3, p.intValue("phase"));
        // playUntil gives up after 400 frames. The results are then read from the first page.
        p.playUntil(15);
        String results = ((String[]) p.get("pages"))[0];
        assertTrue(results, results.startsWith("Points: 0\nRank: Beginner"));
        p.key(Phone.SOFT_LEFT);
        assertEquals(16, p.screen());
    }

    @Test
    public void inGameMenuContinuesRestartsOpensOptionsAndHelpAndQuits() throws Exception {
        Phone p = Phone.levelOne();
        // SOFT_RIGHT opens screen 8 with five items. FIRE on the first item continues play, and
        // the active state's type is 1.
        p.key(Phone.SOFT_RIGHT);
        assertEquals(8, p.screen());
        assertEquals(5, ((int[]) p.get("indexListA")).length);
        p.key(Phone.FIRE);
        assertTrue(!(Boolean) p.get("finished"));
        int board = ((int[]) p.get("selections"))[0];
        assertEquals(1, ((int[]) p.get("stateTypes"))[board]);
        // hideNotify brings back screen 8 even though the loop is stopped.
        p.onCanvas("hideNotify");
        assertEquals(8, p.screen());
        p.onCanvas("showNotify");
        // Each item that opens another screen is checked, and SOFT_RIGHT leads back to screen 8.
        p.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(5, p.screen());
        p.key(Phone.SOFT_RIGHT);
        assertEquals(8, p.screen());
        p.keys(Phone.DOWN, Phone.FIRE);
        assertEquals(9, p.screen());
        p.key(Phone.SOFT_RIGHT);
        assertEquals(8, p.screen());
        p.keys(Phone.UP, Phone.UP, Phone.FIRE);
        // This choice shows screen 12 as an overlay in slot 1, not in slot 0, and leaves
        // boardHits[0] at zero.
        assertEquals(12, p.screenOn(1));
        assertEquals(0, ((int[]) p.get("boardHits"))[0]);
        p.keys(Phone.SOFT_LEFT, Phone.SOFT_LEFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(11, p.screen());
        p.key(Phone.SOFT_RIGHT);
        assertEquals(8, p.screen());
        p.keys(Phone.FIRE, Phone.SOFT_LEFT);
        p.settle();
        assertEquals(3, p.screen());
    }

    @Test
    public void steppingOnABonusGivesItsPowerAndFireSinksTheBlockThatLiftedThePlayer() throws Exception {
        Phone p = Phone.levelOne();
        p.quiet();
        // Positions are 16.16 fixed point, as in Phone.block, and the cell index is span*y+x.
        Object bonus = p.make("Ghost");
        Phone.invoke(bonus, "init", 2, 4 << 16, 3 << 16);
        ((Object[]) p.get("cells"))[p.intValue("span") * 3 + 4] = bonus;
        p.call("addSprite", bonus);
        // Two frames of RIGHT move the player onto the bonus. After six more frames, actionKind
        // equals the 2 passed to init.
        p.hold(Phone.RIGHT, 2);
        p.frames(6);
        Object player = p.player();
        assertEquals(2, Phone.field(player, "actionKind"));
        assertEquals("Double points", ((String[]) Phone.fieldOf(p.type("FloatText"), "texts").get(null))[0]);
        // a new block falls on the player's field and lifts the player; FIRE sinks it
        p.call("spawnCell", 4, 3);
        // Twelve frames let the new block come down under the player until isSettled holds. FIRE
        // plus eighteen frames must then empty the field and clear arrived.
        p.call("updateBoards", 4, 3);
        p.frames(12);
        assertTrue((Boolean) Phone.invoke(player, "isSettled"));
        p.key(Phone.FIRE);
        p.frames(18);
        assertEquals(null, ((Object[]) p.get("cells"))[p.intValue("span") * 3 + 4]);
        assertTrue(!(Boolean) Phone.field(player, "arrived"));
    }

    @Test
    public void minimizeAndRestoreShowTheInGameMenuAndContinueResumesPlay() throws Exception {
        Phone p = Phone.levelOne();
        int board = p.screen();
        // Phone.start stopped the loop, and this restarts it so that pause and resume act on a
        // live loop.
        p.onCanvas("start");
        MIDletAccess host = MIDletBridge.getMIDletAccess();
        host.pauseApp();
        assertTrue((Boolean) p.loop("paused"));
        assertEquals(8, p.screen());
        host.startApp();
        // the host's queued notifications run before this
        final CountDownLatch dispatched = new CountDownLatch(1);
        // callSerially runs on the display's event thread after the events already queued, so the
        // latch only opens once startApp's notifications are done.
        Display.getDisplay(host.midlet).callSerially(dispatched::countDown);
        assertTrue(dispatched.await(5, TimeUnit.SECONDS));
        assertTrue(!(Boolean) p.loop("paused"));
        assertEquals(8, p.screen());
        p.press(Phone.FIRE);
        // The board screen gets at most 100 × 50 ms = 5 s to come back.
        for (int i = 0; i < 100 && p.screen() != board; i++) {
            Thread.sleep(50);
        }
        // The loop is stopped before the last check, so the screen can no longer change while it
        // is read.
        p.onCanvas("stop");
        assertEquals(board, p.screen());
    }
}
