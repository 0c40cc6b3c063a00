import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Game 9 alone: the tiles open and cost points, 5 stops them, the hidden one is picked, score screen, back to the picker. */
public class Game9Test {

    @Test
    public void findsTheHiddenOneAndHandsOn() throws Exception {
        Phone.boot();
        assertTrue(Phone.toPracticePicker());
        // The picker opens on game 12, so three lefts reach game 9.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.untilStage(25, 10));
        assertEquals(9, GameState.currentGame);
        Phone.press(Phone.FIRE);
        for (int i = 0; i < 100 && GameState.roundPhase != 5; i++) {
            Phone.frames(1);
        }
        // Thirty more frames so that gamePhase is 1 when fire stops the tiles.
        Phone.frames(30);
        assertEquals(1, GameState.gamePhase);
        Phone.press(Phone.FIRE);
        assertEquals(8, GameState.roundPhase);
        // The points left when the tiles stop become the round's score, checked on the score
        // screen.
        int points = GameState.points;
        assertTrue(points > 0 && points < 384);

        // turn the four round until the hidden one is chosen, then take it
        for (int i = 0; i < 4 && GameState.ringActors[GameState.ringFront] != GameState.player; i++) {
            Phone.press(Phone.RIGHT);
            Phone.frames(8);
        }
        Phone.press(Phone.FIRE);
        assertEquals(6, GameState.roundPhase);
        assertTrue(Phone.untilState(10, 300));
        assertEquals(points, GameState.roundScores[0]);

        Phone.press(Phone.BACK);
        assertTrue(Phone.untilMenu(1, 9, 20));
    }
}
