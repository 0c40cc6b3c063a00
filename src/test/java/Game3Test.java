import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Game 3 alone: the count runs out, the value falls, 5 stops it and scores it, score screen; a
 * second round whose pause point was once drawn from the first round's length of 3 still ends.
 */
public class Game3Test {

    @Test
    public void stopsTheFallingValue() throws Exception {
        Phone.boot();
        assertTrue(Phone.toPracticePicker());
        // the picker opens on game 12; 13, 0, 2, then 3
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
        assertTrue(Phone.untilStage(25, 10));
        assertEquals(3, GameState.currentGame);
        Phone.press(Phone.FIRE);
        // The wait for the count to end is capped at 300 frames.
        for (int i = 0; i < 300 && !GameState.attacking; i++) {
            Phone.frames(1);
        }
        // the count is over: the value falls from 850 by 25 a frame
        assertTrue(GameState.attacking);
        Phone.frames(6);
        int value = GameState.points;
        // Six frames in, the value has left 850 and is not yet 0.
        assertTrue(value < 850 && value > 0);
        Phone.press(Phone.FIRE);
        // The value is scored at the press and not changed by the score screen.
        assertEquals(value, GameState.roundScores[0]);
        assertTrue(Phone.untilState(10, 200));
        assertEquals(value, GameState.roundScores[0]);

        // with this seed, a pause point drawn from the first round's length of 3 was 1, and this
        // round's length was 1 too: the count paused on its last value and never ended
        assertEquals(3, GameState.countdownLength);
        // The seed is set before 5, so the second round draws the case described above.
        GameState.random.setSeed(70L);
        Phone.press(Phone.FIRE);
        // The second round must reach play before its count can run.
        assertTrue(Phone.untilState(5, 100));
        for (int i = 0; i < 300 && !GameState.attacking; i++) {
            Phone.frames(1);
        }
        assertTrue(GameState.attacking);
        Phone.frames(6);
        value = GameState.points;
        assertTrue(value < 850 && value > 0);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.untilState(10, 200));
        assertEquals(value, GameState.roundScores[0]);
    }
}
