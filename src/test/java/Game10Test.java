import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Game 10 alone: the movers cross and leave, the count is set with 6 and answered with 5, score
 * screen; again, the count set and left to the end of the time, which answers it too; back to the
 * picker.
 */
public class Game10Test {

    @Test
    public void countsTheMoversAndHandsOn() throws Exception {
        Phone.boot();
        assertTrue(Phone.toPracticePicker());
        // The picker opens on game 12, so two lefts reach 10.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.untilStage(25, 10));
        assertEquals(10, GameState.currentGame);
        Phone.press(Phone.FIRE);
        for (int i = 0; i < 100 && GameState.roundPhase != 5; i++) {
            Phone.frames(1);
        }
        assertEquals(0, GameState.gamePhase);
        // The movers cross for up to 2000 frames before phase 2 asks for the count.
        for (int i = 0; i < 2000 && GameState.gamePhase != 2; i++) {
            Phone.frames(1);
        }
        assertEquals(2, GameState.gamePhase);
        // Every mover has been counted by then.
        assertEquals(GameState.movers.length, GameState.active);

        // Each right press raises guess by one until it matches bonus, at most 10 times.
        for (int i = 0; i < 10 && GameState.guess != GameState.bonus; i++) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
        assertEquals(3, GameState.gamePhase);
        assertTrue(Phone.untilState(10, 300));
        // A right answer scores 750.
        assertEquals(750L, GameState.roundScores[0]);

        Phone.press(Phone.FIRE);
        for (int i = 0; i < 2000 && GameState.gamePhase != 2; i++) {
            Phone.frames(1);
        }
        for (int i = 0; i < 10 && GameState.guess != GameState.bonus; i++) {
            Phone.press(Phone.RIGHT);
        }
        // There is no 5 this time: the end of the time answers with the count as set.
        for (int i = 0; i < 300 && GameState.gamePhase == 2; i++) {
            Phone.frames(1);
        }
        assertEquals(3, GameState.gamePhase);
        assertTrue(Phone.untilState(10, 300));
        // A right count left to time out scores the same 750.
        assertEquals(750L, GameState.roundScores[0]);

        Phone.press(Phone.BACK);
        assertTrue(Phone.untilMenu(1, 9, 20));
    }
}
