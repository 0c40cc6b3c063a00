import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Game 1, two players in turn: 5 throws from the pile, whoever empties it is out, the summary follows. */
public class Game1Test {

    @Test
    public void whoEmptiesThePileLoses() throws Exception {
        Phone.boot();
        assertTrue(Phone.toWheel(2, 2));
        assertEquals(1, GameState.currentGame);
        assertEquals(0, GameState.mode);
        assertTrue(Phone.untilTurn());
        // This waits for phase 1, where a throw can be made.
        for (int i = 0; i < 100 && GameState.gamePhase != 1; i++) {
            Phone.frames(1);
        }
        // one throw leaves the pile and lands
        int pile = GameState.active;
        Phone.press(Phone.FIRE);
        // hits turns nonzero when the throw has landed.
        for (int i = 0; i < 100 && GameState.hits == 0; i++) {
            Phone.frames(1);
        }
        assertEquals(pile - 1, GameState.active);

        // both throw all they must in turn until one of them empties the pile
        for (int turn = 0; turn < 20 && GameState.stage == 12; turn++) {
            for (int i = 0; i < 300 && GameState.roundPhase == 5; i++) {
                Phone.press(Phone.FIRE);
            }
            Phone.untilTurn();
        }
        assertTrue(Phone.untilStage(19, 100));
        // The player whose turn ends the game emptied the pile and gets 25. The other gets 50.
        assertEquals(25L, GameState.roundScores[GameState.currentPlayer]);
        assertEquals(50L, GameState.roundScores[1 - GameState.currentPlayer]);
    }
}
