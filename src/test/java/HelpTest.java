import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Help, Records and About: How to play scrolls, Games browses the rules, Records shows record 3, back returns. */
public class HelpTest {

    @Test
    public void helpScreensOpenScrollAndGoBack() throws Exception {
        Phone.boot();
        assertTrue(Phone.untilMenu(0, 0, 200));
        // a best score kept in record 3 by an earlier run
        GameState.highScore = 1234;
        GameState.saveHighScore();
        Phone.restart();
        assertTrue(Phone.toMainMenu());
        // Three rights from the main menu reach Help (screen 4).
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
        assertTrue(Phone.untilMenu(1, 4, 10));

        // How to play: longer than the screen, so down scrolls one line and shows the up arrow
        Phone.press(Phone.FIRE);
        assertTrue(Phone.untilMenu(1, 14, 10));
        assertEquals(84, GameState.bodyTextId);
        assertTrue(GameState.canScrollDown && !GameState.canScrollUp);
        // The scroll step is checked against lineStep: one down press moves the text up by exactly
        // one line.
        int top = GameState.textY;
        Phone.press(Phone.DOWN);
        assertEquals(top - GameState.lineStep, GameState.textY);
        assertTrue(GameState.canScrollUp);
        // Twenty presses must reach the end of the text for canScrollDown to clear.
        for (int i = 0; i < 20; i++) {
            Phone.press(Phone.DOWN);
        }
        assertFalse(GameState.canScrollDown);
        Phone.press(Phone.BACK);
        assertTrue(Phone.untilMenu(1, 4, 10));

        // Games opens on game 12; right shows game 13's title and rules
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.untilMenu(1, 19, 10));
        Phone.press(Phone.RIGHT);
        assertEquals(133, GameState.titleTextId);
        assertEquals(134, GameState.bodyTextId);
        Phone.press(Phone.BACK);
        assertTrue(Phone.untilMenu(1, 4, 10));

        // Three more rights reach Records (screen 15).
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
        assertTrue(Phone.untilMenu(1, 15, 10));
        assertEquals(1234, GameState.highScore);
        Phone.press(Phone.BACK);
        assertTrue(Phone.untilMenu(1, 4, 10));
        Phone.press(Phone.BACK);
        assertTrue(Phone.untilMenu(1, 0, 10));

        // Four rights from the main menu reach About, whose text is 85.
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
        assertTrue(Phone.untilMenu(1, 5, 10));
        assertEquals(85, GameState.bodyTextId);
        Phone.press(Phone.BACK);
        assertTrue(Phone.untilMenu(1, 0, 10));
    }
}
