/*
 * Checks Sprite timing after booting the phone to its first menu: a play-once sequence stops at
 * its end and start() rewinds it, and slow speeds move a sprite in whole pixels over many short
 * updates.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The sprite rules the games wait on: play once, loop, start after the end, and slow movement. */
public class SpriteTest {

    @Test
    public void aPlayOnceSequenceStopsOnItsLastFrameAndStartsOverOnStart() throws Exception {
        Phone.boot();
        assertTrue(Phone.untilMenu(0, 0, 200));
        Sprite s = Sprite.create(5, 1283, 0, 1, 1);
        assertTrue(s.animation.isRunning());
        s.update(1000L);
        assertFalse(s.animation.isRunning());
        // frameData[1] at the end must differ once start() rewinds, proving the sequence went
        // back.
        short top = s.animation.frameData[1];
        s.animation.start();
        assertTrue(s.animation.isRunning());
        assertTrue(top != s.animation.frameData[1]);

        s.animation.setLoop(false);
        s.update(1000L);
        assertTrue(s.animation.isRunning());
    }

    @Test
    public void slowSpeedsKeepTheTimeNotYetWorthAPixel() throws Exception {
        Phone.boot();
        assertTrue(Phone.untilMenu(0, 0, 200));
        Sprite s = Sprite.create(4, 1024, 0);
        s.setPosition(10, 10);
        s.speedX = 10;
        s.speedY = -24;
        for (int i = 0; i < 20; i++) {
            s.update(65L);
        }
        // Twenty 65 ms updates are 1300 ms: 10 * 1.3 = 13 moves x from 10 to 23, and -24 * 1.3 =
        // -31.2 moves y from 10 to -21.
        assertEquals(23, s.x);
        assertEquals(-21, s.y);
    }
}
