import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Boots the MIDlet M once on MicroEmulator's headless device, then drives it frame by frame from
 * the test thread: the frame loop is stopped and, while the MIDlet runs, each frame runs GameState.updateState with 65 ms
 * and paints into a 128x160 screen image, as GameCanvas.run does.
 */
final class Phone {

    /**
     * Key codes handed straight to keyPressed and keyReleased.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;

    static Image screen;
    private static Graphics graphics;

    /**
     * Runs once per JVM; later calls return at once, so tests sharing a JVM share one running
     * MIDlet and its state.
     */
    static synchronized void boot() throws Exception {
        if (screen != null) {
            return;
        }
        // the record store is kept in memory: each JVM starts as a first run, as the tests expect
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "M"});
        // One 10 s deadline covers both the wait for the canvas and the wait for the loop thread.
        long end = System.currentTimeMillis() + 10000L;
        while (GameCanvas.instance == null && System.currentTimeMillis() < end) {
            Thread.sleep(10L);
        }
        // M starts the loop thread after the canvas exists: wait for it, or it may start after
        // the stop below and run beside the test
        Thread loop = loopThread();
        while (loop == null && System.currentTimeMillis() < end) {
            Thread.sleep(10L);
            loop = loopThread();
        }
        // stopLoop ends GameCanvas.run; the join waits up to 10 s so that no loop frame runs
        // beside the test's frames.
        GameCanvas.stopLoop();
        if (loop != null) {
            loop.join(10000L);
        }
        // the loop thread is gone; the flag now tells only whether the MIDlet has ended
        GameCanvas.running = true;
        // the same draws each run, from the characters' idle timers set while loading on
        GameState.random = new Random(0L);
        screen = Image.createImage(128, 160);
        graphics = screen.getGraphics();
    }

    /**
     * Finds the thread whose stack is inside GameCanvas.run, or null if none is, which includes a
     * loop not yet started.
     */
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
        // Stops as soon as the MIDlet ends, and skips painting on the frame that ended it.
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

    /** Runs frames until GameState.roundPhase is state (10: the score screen), at most max frames. */
    static boolean untilState(int state, int max) {
        for (int i = 0; i < max && GameState.roundPhase != state; i++) {
            frames(1);
        }
        return GameState.roundPhase == state;
    }

    /** Runs frames until the menu of that level shows that screen, at most max frames. */
    static boolean untilMenu(int level, int screen, int max) {
        for (int i = 0; i < max && !inMenu(level, screen); i++) {
            frames(1);
        }
        return inMenu(level, screen);
    }

    /**
     * Stage 17 is the menu stage; level and screen must both match.
     */
    static boolean inMenu(int level, int screen) {
        return GameState.stage == 17 && GameState.menuLevel == level && GameCanvas.menuScreen == screen;
    }

    /** From the first start through the language and sound questions to the main menu. */
    static boolean toMainMenu() {
        if (!untilMenu(0, 0, 200)) {
            return false;
        }
        press(FIRE);
        // This wait is not checked: a missed step shows as the final wait failing.
        untilMenu(0, 1, 10);
        press(FIRE);
        return untilMenu(1, 0, 300);
    }

    /** From the first start through 1 Player and Practice to the game picker (it opens on game 12). */
    static boolean toPracticePicker() {
        if (!toMainMenu()) {
            return false;
        }
        press(FIRE);
        untilMenu(1, 1, 10);
        press(FIRE);
        return untilMenu(1, 9, 10);
    }

    /**
     * From the first start through Multiplayer, Classic, the choice of that many players and the
     * points to win to the party wheel. The random source is seeded just before, so the wheel picks
     * the same game and mode each run.
     */
    static boolean toWheel(int players, long seed) {
        if (!toMainMenu()) {
            return false;
        }
        press(RIGHT);
        press(FIRE);
        untilMenu(1, 2, 10);
        press(FIRE);
        untilMenu(1, 10, 10);
        // the ring turns one place per key; 5 takes the character in front, the empty place starts
        for (int chosen = 0; chosen < players; chosen++) {
            // Skips empty places and characters already chosen, at most five turns, one per place.
            for (int i = 0; i < 5 && (GameState.ringActors[GameState.ringFront] == null || GameState.ringMarked[GameState.ringFront]); i++) {
                press(RIGHT);
                untilRingStops();
            }
            press(FIRE);
            untilRingStops();
        }
        // Then turns to the empty place, where fire leads on to the points screen (11).
        for (int i = 0; i < 5 && GameState.ringActors[GameState.ringFront] != null; i++) {
            press(RIGHT);
            untilRingStops();
        }
        press(FIRE);
        if (!untilMenu(1, 11, 10)) {
            return false;
        }
        // Seeded after all the menus, just before the press that opens the wheel, so the same seed
        // gives the same wheel each run.
        GameState.random.setSeed(seed);
        press(FIRE);
        return untilStage(10, 100);
    }

    /** Spins the wheel and presses 5 through the intro and turn screens until a turn is under way. */
    static boolean untilTurn() {
        for (int i = 0; i < 100 && !(GameState.stage == 12 && GameState.roundPhase == 5); i++) {
            // Fire is pressed only on the wheel, the intro and the turn screens, never once the
            // turn is under way.
            if (GameState.stage == 10 || GameState.stage == 25 || GameState.stage == 12 && (GameState.roundPhase == 1 || GameState.roundPhase == 9)) {
                press(FIRE);
            }
            frames(10);
        }
        return GameState.stage == 12 && GameState.roundPhase == 5;
    }

    /** Game 7: runs frames until the meter is inside the target, at most 300. */
    static void untilMeterInTarget() {
        // Strictly inside: a meter exactly on either edge of the target does not count.
        for (int i = 0; i < 300 && !(GameState.meterPos > GameState.targetStart && GameState.meterPos < GameState.targetStart + GameState.targetWidth); i++) {
            frames(1);
        }
    }

    private static void untilRingStops() {
        // ringMotion 3 is the stopped ring; the wait is capped at 60 frames.
        for (int i = 0; i < 60 && GameState.ringMotion != 3; i++) {
            frames(1);
        }
    }

    /** Presses and releases a key as the phone does, one frame apart. */
    static void press(int keyCode) {
        // Each press costs two frames, which count against any frame budget around it.
        GameCanvas.instance.keyPressed(keyCode);
        frames(1);
        GameCanvas.instance.keyReleased(keyCode);
        frames(1);
    }

    /** Starts the game anew from its first stage, as a second start of the MIDlet does. */
    static void restart() {
        GameState.releaseAll();
        // a new start has the options, the high score, the menu music flags and the arrays
        // releaseAll dropped as its class initialisers give them, until stage 2 reads the records
        // back
        GameState.firstRun = true;
        GameState.tutorialDone = false;
        GameCanvas.soundOn = false;
        GameCanvas.language = 0;
        GameState.highScore = 500;
        GameState.menuMusicPlaying = false;
        GameState.menuMusicFinished = false;
        GameState.deadlines = new long[4];
        // nor does it remember a tournament: only record 2 brings the order, game and score back
        GameState.gameOrder = null;
        GameState.gameIndex = 0;
        GameState.currentGame = 0;
        GameState.characterTypes = null;
        GameState.newHighScore = false;
        GameState.hasSavedProgress = false;
        GameState.gameType = 0;
        GameState.mode = 0;
        GameState.variant = 0;
        // Set last, so the next frame starts again from stage 2 with all the fields above already
        // reset.
        GameState.stage = 2;
    }
}
