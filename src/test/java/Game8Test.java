import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Game 8, two teams: a team sets the throw with 5, the other team catches it with 5 and scores its
 * power + curve + spin; then the other way round, and the summary follows.
 */
public class Game8Test {

    @Test
    public void teamsThrowAndCatchInTurn() throws Exception {
        Phone.boot();
        assertTrue(Phone.toWheel(4, 21));
        assertEquals(8, GameState.currentGame);
        assertEquals(2, GameState.mode);
        for (int turn = 0; turn < 4; turn++) {
            assertTrue(Phone.untilTurn());
            // Turns alternate: even turns set the throw in phase 0, odd turns catch it in phase 1.
            assertEquals(turn % 2, GameState.phase);
            byte team = GameState.currentTeam;
            if (turn % 2 == 1) {
                // the catch: 5 as the throw starts, the catcher is ready when it arrives
                for (int i = 0; i < 100 && GameState.activeActor != 1; i++) {
                    Phone.frames(1);
                }
            }
            Phone.press(Phone.FIRE);
            // Up to 1000 frames for the throw or the catch to play out and leave roundPhase 5.
            for (int i = 0; i < 1000 && GameState.roundPhase == 5; i++) {
                Phone.frames(1);
            }
            if (turn % 2 == 1) {
                assertEquals(2, GameState.activeActor);
                // Both players of the catching team get exactly GameState.difficulty, and it must
                // be above zero.
                assertEquals(GameState.difficulty, GameState.roundScores[GameState.teams[team][0]]);
                assertEquals(GameState.difficulty, GameState.roundScores[GameState.teams[team][1]]);
                assertTrue(GameState.difficulty > 0);
            }
        }
        assertTrue(Phone.untilStage(19, 100));
    }
}
