import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Game 7 alone: five hits end the first phase and four more the second; the round scores the bonus
 * over the two phases' times left, each read as its phase ended.
 */
public class Game7PracticeTest {

    @Test
    public void scoresTheBonusOverBothPhasesTimes() throws Exception {
        Phone.boot();
        assertTrue(Phone.toPracticePicker());
        // the picker opens on game 12; 13, 0, 2, 3, 5, 6, then 7
        for (int i = 0; i < 7; i++) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
        assertTrue(Phone.untilStage(25, 10));
        assertEquals(7, GameState.currentGame);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.untilState(5, 100));
        assertEquals(1, GameState.phase);
        // let the first phase's timer run below its start of 10
        for (int i = 0; i < 100 && GameState.timerValues[GameState.mainTimer] > 8; i++) {
            Phone.frames(1);
        }
        int firstTime = 0;
        int secondTime = 0;
        int bonus = GameState.bonus;
        for (int hit = 0; hit < 9; hit++) {
            Phone.untilMeterInTarget();
            // Index 4 is the fifth hit, the last of phase one. The timer is read before the press.
            if (hit == 4) {
                firstTime = GameState.timerValues[GameState.mainTimer];
            }
            // Index 8 is the ninth hit, the last of phase two, timed on extraTimer.
            if (hit == 8) {
                secondTime = GameState.timerValues[GameState.extraTimer];
            }
            Phone.press(Phone.FIRE);
        }
        assertEquals(3, GameState.phase);
        assertTrue(firstTime < 10);
        assertEquals(firstTime, GameState.firstTime);
        assertEquals(secondTime, GameState.secondTime);
        assertTrue(Phone.untilState(10, 300));
        // The division comes before the x 10. For example, bonus 100 with times 7 and 5 gives 100
        // / 12 = 8, so 80.
        assertEquals(bonus / (firstTime + secondTime) * 10, GameState.roundScores[0]);
    }
}
