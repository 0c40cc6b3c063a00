import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/** Tournament: a new one, two games with their summaries, saved from the pause menu, continued after a restart. */
public class TournamentTest {

    @Test
    public void savesAndContinuesAfterARestart() throws Exception {
        Phone.boot();
        assertTrue(Phone.toMainMenu());
        toTournamentMenu();

        // with no saved tournament, Continue is skipped and fire starts a new one
        Phone.press(Phone.RIGHT);
        // Seeded just before the press that draws the game order, so the order is the same each
        // run.
        GameState.random = new Random(14);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.untilStage(25, 10));
        assertEquals(0, GameState.gameIndex);
        // A copy, kept to compare against the order read back after the restart.
        byte[] order = (byte[]) GameState.gameOrder.clone();
        assertEquals(order[0], GameState.currentGame);

        // two games, each followed by its summary (back skips the summary's count-up)
        long end = System.currentTimeMillis() + 60000L;
        while (!(GameState.stage == 25 && GameState.gameIndex == 2) && System.currentTimeMillis() < end) {
            if (GameState.stage == 19) {
                Phone.press(Phone.BACK);
            }
            Phone.press(Phone.FIRE);
            Phone.frames(3);
        }
        assertEquals(25, GameState.stage);
        assertEquals(2, GameState.gameIndex);
        assertEquals(order[2], GameState.currentGame);
        long score = GameState.totalScores[0];
        // A non-zero total, so that the comparison after the restart shows the score was saved and
        // not reset.
        assertTrue(score != 0);

        // save from the pause menu: Load (entry 5) is skipped while nothing is saved
        Phone.press(Phone.FIRE);
        Phone.frames(40);
        Phone.press(Phone.BACK);
        assertTrue(Phone.untilMenu(2, 0, 10));
        // Five rights reach the save entry, counting Load as skipped.
        for (int i = 0; i < 5; i++) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
        assertTrue(Phone.untilMenu(2, 2, 10));

        Phone.restart();
        // After the restart only the sound question is asked, so a single fire reaches the main
        // menu.
        assertTrue(Phone.untilMenu(0, 1, 200));
        Phone.press(Phone.FIRE);
        toTournamentMenu();
        // With a tournament saved, Continue is no longer skipped: the same right and fire now
        // continue it instead of starting a new one.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.untilStage(25, 10));
        assertEquals(2, GameState.gameIndex);
        assertEquals(order[2], GameState.currentGame);
        assertEquals(score, GameState.totalScores[0]);
        assertArrayEquals(order, GameState.gameOrder);
    }

    private static void toTournamentMenu() {
        assertTrue(Phone.untilMenu(1, 0, 300));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.untilMenu(1, 1, 10));
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.untilMenu(1, 8, 10));
    }
}
