import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Boots the MIDlet M once on MicroEmulator's headless device, then drives it frame by frame from
 * the test thread: the frame loop is stopped and, while the MIDlet runs, each frame runs GameState.updateState with 65 ms
 * and paints into a 128x160 screen image, as GameCanvas.run does.
 */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;

    static Image screen;
    private static Graphics graphics;

    static synchronized void boot() throws Exception {
        if (screen != null) {
            return;
        }
        Headless.main(new String[] {"--usesystemclassloader", "M"});
        long end = System.currentTimeMillis() + 10000L;
        while (GameCanvas.instance == null && System.currentTimeMillis() < end) {
            Thread.sleep(10L);
        }
        GameCanvas.stopLoop();
        Thread loop = loopThread();
        if (loop != null) {
            loop.join(10000L);
        }
        // the loop thread is gone; the flag now tells only whether the MIDlet has ended
        GameCanvas.running = true;
        screen = Image.createImage(128, 160);
        graphics = screen.getGraphics();
    }

    private static Thread loopThread() {
        java.util.Iterator it = Thread.getAllStackTraces().entrySet().iterator();
        while (it.hasNext()) {
            java.util.Map.Entry e = (java.util.Map.Entry) it.next();
            StackTraceElement[] stack = (StackTraceElement[]) e.getValue();
            for (int i = 0; i < stack.length; i++) {
                if (stack[i].getClassName().equals("GameCanvas") && stack[i].getMethodName().equals("run")) {
                    return (Thread) e.getKey();
                }
            }
        }
        return null;
    }

    /** Runs n frames. */
    static void frames(int n) {
        for (int i = 0; i < n && GameCanvas.running; i++) {
            GameState.updateState(65L);
            if (GameCanvas.running) {
                GameState.paintState(graphics);
            }
        }
    }

    /** Runs frames until the game reaches the stage, at most max frames; returns whether it did. */
    static boolean untilStage(int stage, int max) {
        for (int i = 0; i < max && GameState.stage != stage; i++) {
            frames(1);
        }
        return GameState.stage == stage;
    }

    /** Runs frames until the menu of that level shows that screen, at most max frames. */
    static boolean untilMenu(int level, int screen, int max) {
        for (int i = 0; i < max && !inMenu(level, screen); i++) {
            frames(1);
        }
        return inMenu(level, screen);
    }

    static boolean inMenu(int level, int screen) {
        return GameState.stage == 17 && GameState.menuLevel == level && GameCanvas.bgmMode == screen;
    }

    /** Presses and releases a key as the phone does, one frame apart. */
    static void press(int keyCode) {
        GameCanvas.instance.keyPressed(keyCode);
        frames(1);
        GameCanvas.instance.keyReleased(keyCode);
        frames(1);
    }

    /** Starts the game anew from its first stage, as a second start of the MIDlet does. */
    static void restart() {
        GameState.releaseAll();
        GameState.stage = 2;
    }
}
