import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/** Game 13 alone: 5 launches the catcher to the crossing target, one catch, three misses end it, score screen, back to the picker. */
public class Game13Test {

    @Test
    public void catchesOnceMissesThriceAndHandsOn() throws Exception {
        Phone.boot();
        assertTrue(Phone.toPracticePicker());
        // The picker opens on game 12, so one right reaches 13. The seed is set before 5, so the
        // target's path repeats.
        Phone.press(Phone.RIGHT);
        GameState.random = new Random(13);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.untilStage(25, 10));
        assertEquals(13, GameState.currentGame);
        Phone.press(Phone.FIRE);
        for (int i = 0; i < 100 && GameState.roundPhase != 5; i++) {
            Phone.frames(1);
        }

        // keep the catcher at the target's height until the time is up
        for (int i = 0; i < 400 && GameState.gamePhase == 0; i++) {
            // 5 is pressed while the catcher is above bonus2 + 8, and frames run otherwise.
            if (GameState.bonus2 + 8 > GameState.enemy.y) {
                Phone.press(Phone.FIRE);
            } else {
                Phone.frames(1);
            }
        }
        assertTrue(GameState.canExit);
        // The one catch is worth 50.
        assertEquals(50, GameState.hits);

        // then no key: the catcher falls, and the third miss ends the game
        assertTrue(Phone.untilState(10, 1000));
        // The misses add nothing, so the score is the catch alone.
        assertEquals(50L, GameState.roundScores[0]);

        Phone.press(Phone.BACK);
        assertTrue(Phone.untilMenu(1, 9, 20));
    }
}
