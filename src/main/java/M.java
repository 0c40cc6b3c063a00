import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the GameCanvas, runs its frame loop on a thread, hands pause and resume on
 * to the canvas, and ends when the game quits.
 */
public class M extends MIDlet {

    public static GameCanvas gameCanvas;
    private static M midlet;

    protected void startApp() {
        // startApp runs again on resume. The canvas and its thread already exist, so it only
        // resumes.
        if (gameCanvas != null) {
            GameCanvas.resumeCanvas();
            return;
        }
        // This is kept for the static exitGame.
        midlet = this;
        gameCanvas = new GameCanvas(Display.getDisplay(this));
        Display.getDisplay(this).setCurrent(gameCanvas);
        new Thread(gameCanvas).start();
    }

    protected void pauseApp() {
        GameCanvas.pauseCanvas();
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.stopLoop();
        GameCanvas.stopAllPlayers();
    }

    /** Leaves the game: Exit from the menus, and stage 666. */
    public static void exitGame() {
        // notifyDestroyed does not call destroyApp, so the loop and players are stopped here
        // first.
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }
}
