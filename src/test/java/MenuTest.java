/*
 * Drives the menus through key presses and checks screens, list fields and labels; screen 3 is the
 * main menu a Phone.mainMenu starts on. Phone.start opens at the earlier prompts instead. Tests
 * with a temporary home start a second Phone on it to see which language and volume were saved.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The menus, options, help, about and exit, driven through the canvas's key handlers. */
public class MenuTest {
    @Test
    public void languagePickIsLoadedSavedAndOfferedAgainAtTheNextStart() throws Exception {
        String home = Files.createTempDirectory("phone").toString();
        Phone p = Phone.start(home);
        p.settle();
        // Two downs and an up leave the highlight on languageIndex 1, and SOFT_LEFT takes it;
        // label 27 shows the text switches language at once.
        p.keys(Phone.DOWN, Phone.DOWN, Phone.UP, Phone.SOFT_LEFT);
        assertEquals(2, p.screen());
        assertEquals(1, p.intValue("languageIndex"));
        assertEquals("Spielen", p.label(27));
        Phone again = Phone.start(home);
        again.settle();
        assertEquals(0, again.screen());
        assertEquals(1, again.intValue("languageIndex"));
        // On the next start the language screen opens with the saved pick already highlighted.
        assertEquals(1, again.intValue("listEnd"));
    }

    @Test
    public void soundPromptTurnsTheMenuMusicOnOrLeavesItOff() throws Exception {
        Phone p = Phone.start(null);
        p.settle();
        // FIRE at the sound prompt turns the music on; the plain mainMenu Phone below ends with it
        // off.
        p.keys(Phone.FIRE, Phone.SOFT_LEFT);
        assertEquals(3, p.screen());
        assertTrue((Boolean) p.get("musicOn"));
        assertEquals(47, p.intValue("lastSelection"));
        Phone off = Phone.mainMenu(null);
        assertEquals(3, off.screen());
        assertFalse((Boolean) off.get("musicOn"));
    }

    @Test
    public void mainMenuOffersSevenItemsAndKeepsItsHighlight() throws Exception {
        Phone p = Phone.mainMenu(null);
        assertArrayEquals(new int[] {1, 9, 8, 2, 3, 4, 6}, (int[]) p.get("indexListA"));
        assertEquals("Quick game", ((String[]) p.get("itemNames"))[1]);
        p.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(5, p.screen());
        p.key(Phone.SOFT_RIGHT);
        assertEquals(3, p.screen());
        // Back on the main menu the highlight is still on the fourth entry, and SOFT_RIGHT there
        // asks to exit, screen 13.
        assertEquals(3, p.intValue("listEnd"));
        p.key(Phone.SOFT_RIGHT);
        assertEquals(13, p.screen());
    }

    @Test
    public void optionsChangeSoundVolumeAndLanguageAndAreSaved() throws Exception {
        String home = Files.createTempDirectory("phone").toString();
        Phone p = Phone.mainMenu(home);
        p.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        String[] items = (String[]) p.get("itemNames");
        assertEquals("Sound: off", items[0]);
        assertEquals("Volume: 50%", items[1]);
        // FIRE toggles sound and starts the music; each FIRE on Volume raises it one step, 50% to
        // 75%, saved as volumeLevel 3.
        p.key(Phone.FIRE);
        assertEquals("Sound: on", ((String[]) p.get("itemNames"))[0]);
        assertTrue((Boolean) p.get("musicOn"));
        p.keys(Phone.DOWN, Phone.FIRE);
        assertEquals("Volume: 75%", ((String[]) p.get("itemNames"))[1]);
        p.keys(Phone.DOWN, Phone.SOFT_LEFT);
        // SOFT_LEFT on the language item changes it in place, and the item itself is now written
        // in German.
        assertEquals("Sprache: Deutsch", ((String[]) p.get("itemNames"))[2]);
        p.key(Phone.SOFT_RIGHT);
        assertEquals(3, p.screen());
        Phone again = Phone.start(home);
        again.settle();
        assertEquals(1, again.intValue("languageIndex"));
        assertEquals(3, again.intValue("volumeLevel"));
    }

    @Test
    public void helpTurnsItsSixPagesScrollsAndReturns() throws Exception {
        Phone p = Phone.mainMenu(null);
        p.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(6, p.screen());
        assertEquals(6, ((String[]) p.get("options")).length);
        assertEquals("Goal 1/6", p.get("saveName"));
        // saveName holds the page title with its count; LEFT on page 1 wraps to page 6, and RIGHT
        // wraps back.
        p.key(Phone.LEFT);
        assertEquals("Keys 6/6", p.get("saveName"));
        String keys = ((String[]) p.get("pages"))[5];
        assertTrue(keys, keys.startsWith("Up Down Left Right:") && keys.contains("Fire:") && !keys.contains("%"));
        p.keys(Phone.RIGHT, Phone.FIRE);
        assertEquals(1, p.intValue("currentPage"));
        p.key(Phone.LEFT);
        // scrollable marks a page that can scroll, so holding DOWN for 30 frames moves scrollLine.
        assertTrue((Boolean) p.get("scrollable"));
        p.hold(Phone.DOWN, 30);
        assertTrue(p.intValue("scrollLine") > 0);
        p.key(Phone.SOFT_RIGHT);
        assertEquals(3, p.screen());
    }

    @Test
    public void aboutShowsTwoPages() throws Exception {
        Phone p = Phone.mainMenu(null);
        p.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(7, p.screen());
        assertEquals("About 1/2", p.get("saveName"));
        p.key(Phone.SOFT_LEFT);
        assertEquals("Credits 2/2", p.get("saveName"));
        p.key(Phone.SOFT_RIGHT);
        assertEquals(3, p.screen());
    }

    @Test
    public void exitAsksThenEndsTheMidlet() throws Exception {
        Phone p = Phone.mainMenu(null);
        Object midlet = MIDletBridge.getCurrentMIDlet();
        p.key(Phone.SOFT_RIGHT);
        assertEquals(13, p.screen());
        p.key(Phone.SOFT_RIGHT);
        assertEquals(3, p.screen());
        // UP from the first entry wraps to the last, which also opens the exit question; SOFT_LEFT
        // confirms and the emulator's current MIDlet changes.
        p.keys(Phone.UP, Phone.FIRE);
        assertEquals(13, p.screen());
        p.key(Phone.SOFT_LEFT);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
