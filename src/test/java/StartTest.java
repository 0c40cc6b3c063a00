import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start: splash, language, sound question and loading lead to the main menu; Exit ends it. */
public class StartTest {

    @Test
    public void startsToTheMainMenuAndExits() throws Exception {
        Phone.boot();
        assertTrue(Phone.untilMenu(0, 0, 200));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.untilMenu(0, 1, 10));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.untilMenu(1, 0, 300));

        // Five rights from the first entry reach Exit (screen 6).
        for (int i = 0; i < 5; i++) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
        assertTrue(Phone.untilMenu(1, 6, 10));
        Phone.press(Phone.FIRE);
        // Fire on the Exit screen ends the MIDlet by the time the press returns.
        assertFalse(GameCanvas.running);
    }
}
