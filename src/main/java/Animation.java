import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays the sequences of a sprite file with the images of one action. A frame is 4 shorts in its
 * sequence: the slot in the action's image list, dx, dy and the duration in ms.
 */
public final class Animation {

    // {dx, dy, w, h} of the current frame, relative to the sprite anchor
    public short[] frameData = new short[4];
    private Image[] images;
    private short[] imageIds;
    private short[][] sequences;
    private short[] frames;
    private int seq;
    private int frame;
    private int time;
    private boolean running;
    private boolean playOnce;

    Animation(Image[] images, short[] imageIds, short[][] sequences) {
        this.images = images;
        this.imageIds = imageIds;
        this.sequences = sequences;
        // Selects sequence 0 at once, so frameData is filled before the first draw or hitTest.
        setFrame(0);
    }

    /** Selects sequence seq at its first frame; running or stopped stays as it was. */
    public void setFrame(int seq) {
        this.seq = seq;
        frames = sequences[seq];
        frame = 0;
        time = 0;
        showFrame();
    }

    /** The current sequence. */
    public int frameId() {
        return seq;
    }

    /** Runs from the current frame; a play-once sequence that has finished starts over. */
    public void start() {
        // Only a play-once stop leaves time at or past the current frame's duration. Any other
        // stopped state resumes where it is.
        if (time >= frames[4 * frame + 3]) {
            frame = 0;
            time = 0;
            showFrame();
        }
        running = true;
    }

    public void restart() {
        frame = 0;
        time = 0;
        showFrame();
        running = true;
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    /** true plays the sequence once and stops on its last frame, false loops it. */
    public void setLoop(boolean playOnce) {
        this.playOnce = playOnce;
    }

    public void update(long ms) {
        if (!running) {
            return;
        }
        time += ms;
        // One update can pass several frames. For example, 250 ms over 100 ms frames advances two
        // frames and keeps 50 ms.
        while (time >= frames[4 * frame + 3]) {
            // This is the last frame: its four shorts end the sequence.
            if (4 * frame + 4 == frames.length) {
                if (playOnce) {
                    // time stays at or past the duration, which marks the sequence finished
                    running = false;
                    return;
                }
                time -= frames[4 * frame + 3];
                frame = 0;
            } else {
                time -= frames[4 * frame + 3];
                frame++;
            }
            showFrame();
        }
    }

    /** Draws the current frame with its anchor at (x, y). */
    public void draw(Graphics g, int x, int y) {
        // The offsets come from frameData, which is set only when the frame changes.
        g.drawImage(images[imageIds[frames[4 * frame]]], x + frameData[0], y + frameData[1], Graphics.TOP | Graphics.LEFT);
    }

    public void dispose() {
        // Only the images are dropped. The Animation must not be drawn or moved to another frame
        // after this.
        images = null;
    }

    private void showFrame() {
        Image image = images[imageIds[frames[4 * frame]]];
        frameData[0] = frames[4 * frame + 1];
        frameData[1] = frames[4 * frame + 2];
        // Width and height are stored as shorts, like the offsets, so hitTest reads one array.
        frameData[2] = (short) image.getWidth();
        frameData[3] = (short) image.getHeight();
    }
}
