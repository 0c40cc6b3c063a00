import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/**
 * Game 2 alone: 5 sends the chaser back from one of the player's own two for 25 points, the other
 * two caught score 150 each, one of the own two caught ends it at the score screen.
 */
public class Game2Test {

    @Test
    public void savesOwnTargetsUntilOneIsCaught() throws Exception {
        Phone.boot();
        assertTrue(Phone.toPracticePicker());
        // the picker opens on game 12; 13, 0, then 2
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.RIGHT);
        }
        // The seed is set before 5, so the chaser's path repeats.
        GameState.random = new Random(5);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.untilStage(25, 10));
        assertEquals(2, GameState.currentGame);
        Phone.press(Phone.FIRE);
        // active under 2 means the chaser is at one of the player's own two targets.
        for (int i = 0; i < 2000 && !(GameState.gamePhase == 1 && GameState.active < 2); i++) {
            Phone.frames(1);
        }
        assertEquals(1, GameState.gamePhase);
        Phone.press(Phone.FIRE);
        assertEquals(3, GameState.gamePhase);
        // The penalty is booked at the press.
        assertEquals(-25, GameState.penalties[0]);

        assertTrue(Phone.untilState(10, 10000));
        // The total is a multiple of 150 less the 25. For example, 275 is 2 x 150 - 25.
        assertEquals(0, (GameState.roundScores[0] + 25) % 150);
    }
}
