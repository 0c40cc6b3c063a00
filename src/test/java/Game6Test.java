import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Game 6 alone: 5 drops the carried block, it lands on the moving base, dropped blocks end it; score screen, back to the picker. */
public class Game6Test {

    @Test
    public void dropsABlockOnTheBaseAndHandsOn() throws Exception {
        Phone.boot();
        assertTrue(Phone.toPracticePicker());
        // The picker opens on game 12, so six lefts reach 6.
        for (int i = 0; i < 6; i++) {
            Phone.press(Phone.LEFT);
        }
        Phone.press(Phone.FIRE);
        assertTrue(Phone.untilStage(25, 10));
        assertEquals(6, GameState.currentGame);
        Phone.press(Phone.FIRE);
        for (int i = 0; i < 100 && GameState.roundPhase != 5; i++) {
            Phone.frames(1);
        }
        // This is the main timer's value as play begins.
        int time = GameState.timerValues[GameState.mainTimer];

        // the block falls about 1.1 s: drop it over the place the base will have reached
        Sprite carrier = GameState.sprites[GameState.characterTypes[0]];
        for (int i = 0; i < 300 && GameState.hits == 0; i++) {
            // The base's position 1150 ms ahead. For example, x 60 at speed 40 gives 106.
            int x = GameState.player.x + GameState.player.speedX * 1150 / 1000;
            // This mirrors positions past the turning points 108 and 20. For example, 120 becomes
            // 96 and 10 becomes 30.
            x = x > 108 ? 216 - x : x < 20 ? 40 - x : x;
            // 5 is pressed only while positions[17 + active] is under 31 and the carrier is within
            // 3 px of that point 65 ms ahead.
            if (GameState.positions[17 + GameState.active] < 31 && Math.abs(carrier.x + carrier.speedX * 65 / 1000 - x) <= 3) {
                Phone.press(Phone.FIRE);
            } else {
                Phone.frames(1);
            }
        }
        assertEquals(1, GameState.hits);
        assertEquals(1, GameState.active);
        // The first block rests 5 above bonus2.
        assertEquals(GameState.bonus2 - 5, GameState.positions[17]);
        // The timer has run down since play began.
        assertTrue(GameState.timerValues[GameState.mainTimer] < time);

        // blocks dropped anywhere: three that fall off end it
        for (int i = 0; i < 2000 && GameState.roundPhase != 10; i++) {
            // Pressing 5 every 20 frames drops blocks anywhere until the round ends.
            Phone.press(Phone.FIRE);
            Phone.frames(20);
        }
        assertEquals(10, GameState.roundPhase);

        Phone.press(Phone.BACK);
        // BACK returns to the picker.
        assertTrue(Phone.untilMenu(1, 9, 20));
    }
}
