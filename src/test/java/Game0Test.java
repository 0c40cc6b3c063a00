import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/** Game 0 alone: 5 jumps, the boss scores, mobs take the three lives, score screen. */
public class Game0Test {

    @Test
    public void jumpsUntilTheLivesAreGone() throws Exception {
        Phone.boot();
        assertTrue(Phone.toPracticePicker());
        // the picker opens on game 12; 13, then 0
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        // The seed is set before 5 starts the game, so the jumps and mobs repeat on every run.
        GameState.random = new Random(5);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.untilStage(25, 10));
        assertEquals(0, GameState.currentGame);
        Phone.press(Phone.FIRE);
        Phone.frames(40);
        // Three lives are shown before the first jump.
        assertEquals(3, GameState.attempts);

        // a jump rises from the ground
        int y = GameState.player.y;
        Phone.press(Phone.FIRE);
        Phone.frames(2);
        assertEquals(1, GameState.gamePhase);
        assertTrue(GameState.player.y < y);

        // The run is capped at 300 jumps in case the score screen never comes.
        for (int i = 0; i < 300 && GameState.roundPhase != 10; i++) {
            Phone.press(Phone.FIRE);
            Phone.frames(40);
        }
        assertEquals(10, GameState.roundPhase);
        // All lives are used up by then.
        assertEquals(0, GameState.attempts);
        // each boss hit is one point
        assertTrue(GameState.active > 0);
        assertEquals(GameState.active, GameState.roundScores[0]);
    }
}
