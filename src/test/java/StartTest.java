/*
 * Checks that the program opens on the language list, and that choosing its second entry reloads
 * the labels in German.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void reachesTheLanguageList() throws Exception {
        Phone phone = Phone.start(null);
        phone.settle();
        assertEquals(0, phone.screen());
        assertEquals("Play", phone.label(27));
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        assertEquals(2, phone.screen());
        assertEquals("Spielen", phone.label(27));
    }
}
