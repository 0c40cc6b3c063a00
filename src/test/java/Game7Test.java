import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Game 7, two teams: each team stops the meter in the target nine times for the round's points,
 * then in the harder second round both run out of time on the same target, and the summary
 * follows.
 */
public class Game7Test {

    @Test
    public void teamsScoreInTurnAndTheTimeEndsIt() throws Exception {
        // boot runs only once per JVM, so this test continues from whatever state an earlier test
        // in the same JVM left.
        Phone.boot();
        assertTrue(Phone.toWheel(4, 26));
        assertEquals(7, GameState.currentGame);
        assertEquals(2, GameState.mode);
        for (int turn = 0; turn < 2; turn++) {
            assertTrue(Phone.untilTurn());
            for (int hit = 0; hit < 9; hit++) {
                Phone.untilMeterInTarget();
                Phone.press(Phone.FIRE);
            }
            assertEquals(3, GameState.phase);
            // Taken while the turn is still on, so the scores below are checked for the team that
            // just played.
            byte team = GameState.currentTeam;
            // Capped at 100 frames; the scores are read only after the turn has left roundPhase 5.
            for (int i = 0; i < 100 && GameState.roundPhase == 5; i++) {
                Phone.frames(1);
            }
            // the team that played gets the round's 100 points
            assertEquals(100L, GameState.roundScores[GameState.teams[team][0]]);
            assertEquals(100L, GameState.roundScores[GameState.teams[team][1]]);
        }
        // second round, worth 150: neither team presses before its time runs out, and both have
        // the same narrower target
        int spacing = 0;
        for (int turn = 0; turn < 2; turn++) {
            assertTrue(Phone.untilTurn());
            assertEquals(150, GameState.bonus);
            if (turn == 0) {
                // The first team's width is kept so the second team's turn can be checked against
                // the same value.
                spacing = GameState.missWidth;
            }
            assertEquals(spacing, GameState.missWidth);
            for (int i = 0; i < 300 && GameState.roundPhase == 5; i++) {
                Phone.frames(1);
            }
        }
        // Each player still has 100: the second round adds nothing, since no one pressed.
        assertTrue(Phone.untilStage(19, 100));
        for (int i = 0; i < 4; i++) {
            assertEquals(100L, GameState.roundScores[i]);
        }
    }
}
