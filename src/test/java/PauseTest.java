import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Pause: back in a practice game opens the pause menu; Resume returns to the game as it was; Main menu leaves it. */
public class PauseTest {

    @Test
    public void pauseResumesWhereItWasAndLeavesForTheMainMenu() throws Exception {
        Phone.boot();
        assertTrue(Phone.toPracticePicker());
        Phone.press(Phone.FIRE);
        assertTrue(Phone.untilStage(25, 10));
        Phone.press(Phone.FIRE);
        for (int i = 0; i < 200 && GameState.roundPhase != 5; i++) {
            Phone.frames(1);
        }
        assertEquals(5, GameState.roundPhase);
        // A copy taken before pausing, to compare with the timers after the resume.
        int[] timers = (int[]) GameState.timerCountdowns.clone();
        assertTrue(timers[GameState.mainTimer] > 0);

        // the pause root keeps back off; Resume leads to the resume page, whose back key returns
        // to the game as it was: the first frame back runs no time
        Phone.press(Phone.BACK);
        assertTrue(Phone.inMenu(2, 0));
        Phone.press(Phone.BACK);
        assertTrue(Phone.inMenu(2, 0));
        // Thirty paused frames must leave the timers unchanged.
        Phone.frames(30);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.inMenu(2, 1));
        Phone.press(Phone.BACK);
        assertEquals(12, GameState.stage);
        assertEquals(5, GameState.roundPhase);
        // No time ran while paused, nor in the two frames of the back press that resumed the game.
        assertArrayEquals(timers, GameState.timerCountdowns);
        Phone.frames(1);
        assertTrue(GameState.timerCountdowns[GameState.mainTimer] < timers[GameState.mainTimer]);

        // Back pauses again; two lefts then fire lead to the main menu, which leaves roundPhase at
        // -1.
        Phone.press(Phone.BACK);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.untilMenu(1, 0, 20));
        assertEquals(-1, GameState.roundPhase);
    }
}
