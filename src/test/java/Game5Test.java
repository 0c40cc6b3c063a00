import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Game 5 alone: 5 drops the carried drop, it lands, the other drops pass, score screen, 5 plays again. */
public class Game5Test {

    @Test
    public void dropsLandsAndHandsOn() throws Exception {
        Phone.boot();
        assertTrue(Phone.toPracticePicker());
        // The picker opens on game 12, so seven lefts reach 5.
        for (int i = 0; i < 7; i++) {
            Phone.press(Phone.LEFT);
        }
        Phone.press(Phone.FIRE);
        assertTrue(Phone.untilStage(25, 10));
        assertEquals(5, GameState.currentGame);
        Phone.press(Phone.FIRE);
        // Play must have begun with the carrier on screen, else 5 has no drop to release.
        for (int i = 0; i < 300 && (GameState.roundPhase != 5 || GameState.carrierOffScreen); i++) {
            Phone.frames(1);
        }
        // the carrier is on screen with the first drop: 5 lets it fall, and it lands on the ground
        Phone.frames(5);
        // Five frames into play, 5 releases the carried drop.
        Phone.press(Phone.FIRE);
        assertTrue(GameState.attacking);
        // This is the drop's height at release.
        int y = GameState.drops[0][1];
        for (int i = 0; i < 100 && GameState.gamePhase != 3; i++) {
            Phone.frames(1);
        }
        assertEquals(3, GameState.gamePhase);
        assertTrue(GameState.drops[0][1] > y);

        // the two other drops are carried off unreleased: three drops under the target end the game
        assertTrue(Phone.untilState(10, 2000));
        // Three drops under the target end the game.
        assertEquals(3, GameState.active);

        Phone.press(Phone.FIRE);
        // Sixty frames after 5 on the score screen, stage 12 is back in play with the count reset.
        Phone.frames(60);
        assertEquals(12, GameState.stage);
        assertEquals(5, GameState.roundPhase);
        assertEquals(0, GameState.active);
    }
}
