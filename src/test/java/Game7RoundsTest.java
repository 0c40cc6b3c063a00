import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Game 7, three players each on their own: in the first round the last of them runs out of time
 * and is out, so the second round is the other two's, and after their two turns the third round
 * begins.
 */
public class Game7RoundsTest {

    @Test
    public void theRoundAfterTheLastPlayerIsOutHasATurnEach() throws Exception {
        Phone.boot();
        assertTrue(Phone.toWheel(3, 11));
        assertEquals(7, GameState.currentGame);
        assertEquals(0, GameState.mode);
        // The first two players score. The third is left to run out of time.
        scoreTurn();
        scoreTurn();
        assertTrue(Phone.untilTurn());
        // This lets the third player's turn time out.
        for (int i = 0; i < 300 && GameState.roundPhase == 5; i++) {
            Phone.frames(1);
        }
        // Only the two who scored are still in.
        assertEquals(2, GameState.countEnabled());
        for (int turn = 0; turn < 2; turn++) {
            scoreTurn();
            // The second round's bonus is 150.
            assertEquals(150, GameState.bonus);
        }
        assertTrue(Phone.untilTurn());
        // The third round begins with a bonus of 200.
        assertEquals(200, GameState.bonus);
    }

    /** Stops the meter in the target nine times, for the round's points. */
    private static void scoreTurn() {
        assertTrue(Phone.untilTurn());
        for (int hit = 0; hit < 9; hit++) {
            Phone.untilMeterInTarget();
            Phone.press(Phone.FIRE);
        }
        // After nine hits, phase 3 means both phases are done.
        assertEquals(3, GameState.phase);
        for (int i = 0; i < 100 && GameState.roundPhase == 5; i++) {
            Phone.frames(1);
        }
    }
}
