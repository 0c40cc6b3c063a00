import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Practice: the picker starts a game alone, it plays to its score screen, 5 plays again, back returns to the picker. */
public class PracticeTest {

    @Test
    public void playsOneGameAloneToTheScoreScreenAndBack() throws Exception {
        Phone.boot();
        assertTrue(Phone.toPracticePicker());

        // the picker opens on game 12; 13, 0, then 2: game 1 cannot be played alone
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.untilStage(25, 10));
        assertEquals(2, GameState.currentGame);
        // Practice runs in mode 3.
        assertEquals(3, GameState.mode);
        Phone.press(Phone.FIRE);
        // Up to 4000 frames for the game to play out untouched to the score screen.
        assertTrue(Phone.untilState(10, 4000));
        assertEquals(12, GameState.stage);

        // Fire on the score screen plays again without leaving stage 12.
        Phone.press(Phone.FIRE);
        assertEquals(12, GameState.stage);
        assertTrue(GameState.roundPhase != 10);
        assertTrue(Phone.untilState(10, 4000));
        assertEquals(12, GameState.stage);

        Phone.press(Phone.BACK);
        assertTrue(Phone.untilMenu(1, 9, 20));
        // Back returns the picker to game 2, so one right reaches game 3.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.untilStage(25, 10));
        assertEquals(3, GameState.currentGame);
    }
}
