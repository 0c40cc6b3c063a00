import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/**
 * Multiplayer, Classic: four players are chosen on the ring, 100 points to win, the wheel gives a
 * round in two teams, its turn screens, the results adding the points, and the winner, then the
 * main menu.
 */
public class MultiplayerTest {

    @Test
    public void fourPlayersPlayATeamRoundToTheWinner() throws Exception {
        Phone.boot();
        assertTrue(Phone.untilMenu(0, 0, 200));
        // a fixed draw from here: the wheel gives a team round that ends the game
        GameState.random = new Random(18L);
        assertTrue(Phone.toMainMenu());
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.untilMenu(1, 2, 10));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.untilMenu(1, 10, 30));

        // fire chooses the character in front; left turns the ring to the next one
        for (int i = 0; i < 4; i++) {
            if (i > 0) {
                Phone.press(Phone.LEFT);
                // Ten frames let the ring finish turning before fire takes the character in front.
                Phone.frames(10);
            }
            Phone.press(Phone.FIRE);
            Phone.frames(10);
        }
        assertEquals(4, GameState.playerCount);
        // with four chosen the ring turns to the start slot by itself
        Phone.frames(20);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.untilMenu(1, 11, 30));
        // Four downs must bring codeValue to 100, the points to win asserted next.
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(100, GameCanvas.codeValue);

        Phone.press(Phone.FIRE);
        assertTrue(Phone.untilStage(10, 100));
        assertEquals(2, GameState.mode);
        // fire spins the wheel, fire stops it, fire closes each challenge panel and the game's
        // intro
        for (int i = 0; i < 40 && GameState.stage != 12; i++) {
            Phone.press(Phone.FIRE);
            Phone.frames(8);
        }
        assertEquals(12, GameState.stage);
        assertEquals(1, GameState.roundPhase);

        // the turn screens and the game, played by pressing fire
        for (int i = 0; i < 300 && GameState.stage != 19; i++) {
            Phone.press(Phone.FIRE);
            Phone.frames(8);
        }
        assertEquals(19, GameState.stage);
        // the soft key skips the results to their last page, and fire leaves it at once: the
        // round's points are added to the totals all the same
        Phone.press(Phone.BACK);
        Phone.press(Phone.FIRE);
        // The best total is checked rather than a fixed player, since which team wins depends on
        // the draw.
        long best = 0;
        for (int i = 0; i < 4; i++) {
            best = Math.max(best, GameState.totalScores[i]);
        }
        // the team's win and a bonus make the 100 points: the winner, then the main menu
        assertEquals(100, best);
        // Stage 22 is the winner screen; fire there returns to the main menu.
        assertTrue(Phone.untilStage(22, 100));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.untilMenu(1, 0, 100));
    }
}
