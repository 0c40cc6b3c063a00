import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Game 4, two players in turn: each stops the cards on a stack with 5, the cards race, the summary follows. */
public class Game4Test {

    @Test
    public void eachPicksAStackAndTheRaceEndsInTheSummary() throws Exception {
        Phone.boot();
        assertTrue(Phone.toWheel(2, 7));
        assertEquals(4, GameState.currentGame);
        assertEquals(0, GameState.mode);
        // with this draw the first player's card settles exactly where the line stops
        GameState.random.setSeed(17L);
        for (int turn = 0; turn < 2; turn++) {
            assertTrue(Phone.untilTurn());
            // Twelve frames let the cards move before 5 stops them.
            Phone.frames(12);
            Phone.press(Phone.FIRE);
            assertEquals(2, GameState.gameStep);
            // hits equals the stack target booked for the current player.
            assertEquals(GameState.hits, TextFormatter.stackTargets[GameState.currentPlayer]);
            for (int i = 0; i < 100 && GameState.roundPhase == 5; i++) {
                Phone.frames(1);
            }
        }
        // both have picked: the cards rise, settle on the line in order of time, and stack up
        for (int i = 0; i < 2000 && GameState.gameStep != 9; i++) {
            Phone.frames(1);
        }
        assertTrue(GameState.roundScores[0] > 0 && GameState.roundScores[1] > 0);
        // The two scores differ, so the summary has no tie.
        assertTrue(GameState.roundScores[0] != GameState.roundScores[1]);
        assertTrue(Phone.untilStage(19, 600));
    }
}
