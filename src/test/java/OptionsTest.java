import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Options: sound on and German chosen in the Options menu take effect and are still set after a restart. */
public class OptionsTest {

    @Test
    public void soundAndLanguageTakeEffectAndSurviveARestart() throws Exception {
        Phone.boot();
        assertTrue(Phone.toMainMenu());
        // Sound starts off on a first run.
        assertFalse(GameCanvas.soundOn);

        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.untilMenu(1, 3, 10));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.untilMenu(1, 13, 10));
        // Left then fire chooses sound on in the sound screen (13).
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.untilMenu(1, 3, 10));
        assertTrue(GameCanvas.soundOn);
        // Choosing sound on starts the music at once, not only after a restart.
        assertTrue(GameCanvas.playing);

        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.untilMenu(1, 12, 10));
        // Right then fire chooses German in the language screen (12).
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.untilMenu(1, 3, 10));
        // Text 69 reads "Ton" only once German is loaded, so this shows the language took effect
        // at once.
        assertEquals("Ton", GameCanvas.getTextString(69));

        // a new start reads both back and asks only the sound question, with sound on chosen
        Phone.restart();
        assertTrue(Phone.untilMenu(0, 1, 200));
        assertEquals("Ton an", GameCanvas.getTextString(GameState.bodyTextId));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.untilMenu(1, 0, 300));
        assertEquals("1 Spieler", GameCanvas.getTextString(GameState.bodyTextId));
        // The music has to be playing again two frames after the main menu shows.
        Phone.frames(2);
        assertTrue(GameCanvas.playing);
    }
}
