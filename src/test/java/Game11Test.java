import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Game 11 alone: 5 pushes the bar by the swing of the marker, the other side answers by itself, who tops the bar loses; score screen, back to the picker. */
public class Game11Test {

    @Test
    public void pushesInTurnUntilTheBarIsFullAndHandsOn() throws Exception {
        Phone.boot();
        assertTrue(Phone.toPracticePicker());
        // The picker opens on game 12, so one left reaches 11.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.untilStage(25, 10));
        assertEquals(11, GameState.currentGame);
        Phone.press(Phone.FIRE);
        for (int i = 0; i < 100 && GameState.roundPhase != 5; i++) {
            Phone.frames(1);
        }
        // 5 as the marker passes the middle adds one step
        for (int i = 0; i < 20 && GameState.active != 0; i++) {
            Phone.frames(1);
        }
        Phone.press(Phone.FIRE);
        // The first push is counted at once.
        assertEquals(1, GameState.hits);
        // then the other side takes its turn and pushes by itself
        for (int i = 0; i < 200 && !GameState.attacking2; i++) {
            Phone.frames(1);
        }
        for (int i = 0; i < 200 && GameState.attacking2; i++) {
            Phone.frames(1);
        }
        assertTrue(GameState.hits > 1);

        // 5 at the far end of the swing adds six steps, until one side tops the bar
        for (int i = 0; i < 3000 && GameState.roundPhase != 10; i++) {
            // Press only on the player's own idle turn, with active at -100.
            if (GameState.roundPhase == 5 && !GameState.attacking && !GameState.attacking2 && !GameState.canExit && GameState.active == -100) {
                Phone.press(Phone.FIRE);
            } else {
                Phone.frames(1);
            }
        }
        // The round ends within 3000 steps.
        assertEquals(10, GameState.roundPhase);
        // topping it yourself scores 0; if the other side did, the time left is the score
        assertEquals(GameState.attacking2 ? GameState.points : 0, GameState.roundScores[0]);

        Phone.press(Phone.BACK);
        // BACK from the score screen returns to the picker.
        assertTrue(Phone.untilMenu(1, 9, 20));
    }
}
