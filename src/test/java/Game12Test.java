import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/** Game 12 alone: characters pop up and the hammer falls on them; 5 shields lanes 0 and 1, 15 pops end it at 7 x 50, score screen, back to the picker. */
public class Game12Test {

    @Test
    public void shieldsTheCostlyOnesAndHandsOn() throws Exception {
        Phone.boot();
        assertTrue(Phone.toPracticePicker());
        // There are no arrow keys: the picker already opens on game 12. The seed is set before 5,
        // so the pops repeat.
        GameState.random = new Random(12);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.untilStage(25, 10));
        assertEquals(12, GameState.currentGame);
        Phone.press(Phone.FIRE);
        for (int i = 0; i < 3000 && GameState.roundPhase != 10; i++) {
            // the hammer sets off down at a character of lane 0 or 1 (-100 each): 5 stops it
            if (GameState.roundPhase == 5 && GameState.gameStep == 2 && GameState.ballReady == 1 && GameState.ally.y < 60 && GameState.active % 4 < 2) {
                Phone.press(Phone.FIRE);
            } else {
                Phone.frames(1);
            }
        }
        assertEquals(10, GameState.roundPhase);
        // bonus is -1 once the round is over.
        assertEquals(-1, GameState.bonus);
        // only the seven pops of lanes 2 and 3 were hit, +50 each
        assertEquals(350L, GameState.roundScores[0]);

        Phone.press(Phone.BACK);
        // BACK returns to the picker.
        assertTrue(Phone.untilMenu(1, 9, 20));
    }
}
