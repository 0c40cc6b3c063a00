import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A positioned, moving Animation. Sprites come only from the static factories. Sprite files "/0"
 * to "/07" hold, between the block offset table and block 0, a header with the image layers, the
 * sequences and per sprite the image list of each action; the pixel blocks follow.
 */
public final class Sprite {

    /**
     * Parsed file headers by file number, each {short[][] imageLayers, short[][] sequences,
     * short[][][] actionImages}. Null drops them all.
     */
    public static Object[] frameTable;
    public short x;
    public short y;
    // px per second
    public short speedX;
    public short speedY;
    // resId: file number in the high byte, sprite index in the low byte
    public int type;
    public int action;
    public Animation animation;
    // milliseconds not yet turned into movement
    private int timeX;
    private int timeY;

    /**
     * Header layout: u8 images, then per image s8 block, transform, style id, style set; u8
     * sequences, then per sequence u8 frames and per frame u8 slot, s8 dx, s8 dy, u16 ms; u8
     * sprites, then per sprite u8 actions and per action u8 count and that many u8 image ids.
     */
    private static final Object[] header(int file) {
        // This is created on first use and again after clearCache.
        if (frameTable == null) {
            frameTable = new Object[8];
        }
        if (frameTable[file] == null) {
            try {
                // File 0 is "/0" and the others are "/01" to "/07". file must be 0 to 7 to fit the
                // table of 8.
                String name = file == 0 ? "/0" : new StringBuffer().append("/0").append(file).toString();
                DataInputStream is = new DataInputStream(Class.forName("M").getResourceAsStream(name));
                // This skips the block offset table: a count byte, then that many 2-byte entries.
                // A count of 5 skips 10 bytes.
                is.skip(2 * is.read());
                short[][] layers = new short[is.read()][4];
                for (int i = 0; i < layers.length; i++) {
                    for (int j = 0; j < 4; j++) {
                        // The layer values are signed bytes.
                        layers[i][j] = is.readByte();
                    }
                }
                short[][] sequences = new short[is.read()][];
                for (int i = 0; i < sequences.length; i++) {
                    // Each frame takes 4 shorts: slot, dx, dy, ms.
                    sequences[i] = new short[4 * is.read()];
                    for (int j = 0; j < sequences[i].length; j += 4) {
                        sequences[i][j] = (short) is.read();
                        sequences[i][j + 1] = is.readByte();
                        sequences[i][j + 2] = is.readByte();
                        sequences[i][j + 3] = (short) is.readUnsignedShort();
                    }
                }
                short[][][] actions = new short[is.read()][][];
                for (int i = 0; i < actions.length; i++) {
                    actions[i] = new short[is.read()][];
                    for (int j = 0; j < actions[i].length; j++) {
                        actions[i][j] = new short[is.read()];
                        for (int k = 0; k < actions[i][j].length; k++) {
                            actions[i][j][k] = (short) is.read();
                        }
                    }
                }
                is.close();
                // The slot is filled only after a full parse. On any failure it stays null, this
                // call returns null, and the next call reads again.
                frameTable[file] = new Object[] {layers, sequences, actions};
            } catch (Exception e) {
            }
        }
        return (Object[]) frameTable[file];
    }

    /** Sequence 0, stopped. */
    public static final Sprite create(int file, int resId, int action) {
        return create(file, resId, action, 0, 0);
    }

    /** mode 0 stopped on the first frame, 1 plays the sequence once, 2 loops it. */
    public static final Sprite create(int file, int resId, int action, int seq, int mode) {
        Sprite sprite = load(file, resId);
        sprite.action = action;
        sprite.animation = loadAnimation(file, resId, action);
        sprite.animation.setFrame(seq);
        // Mode 1 plays once and mode 2 loops. Mode 0 also sets looping, but is never started.
        sprite.animation.setLoop(mode == 1);
        if (mode != 0) {
            sprite.animation.start();
        }
        return sprite;
    }

    /** A sprite without an Animation; the caller assigns one and calls setAction. */
    public static final Sprite load(int file, int resId) {
        Sprite sprite = new Sprite();
        sprite.type = resId;
        return sprite;
    }

    /** Loads the images of one action of sprite resId. The Animation is stopped on sequence 0. */
    public static final Animation loadAnimation(int file, int resId, int action) {
        Object[] fileHeader = header(file);
        short[][] layers = (short[][]) fileHeader[0];
        // Only the low byte of resId picks the sprite. The file comes from the file argument.
        short[] imageIds = ((short[][][]) fileHeader[2])[resId & 255][action];
        // There is one Image slot per image layer of the file, and imageIds index into it.
        Image[] images = GameCanvas.loadSprites((byte) file, new Image[layers.length], imageIds, layers, (byte) -1, null);
        return new Animation(images, imageIds, (short[][]) fileHeader[1]);
    }

    /** Records the action whose Animation the caller has just assigned. */
    public static final void setAction(Sprite sprite, int action) {
        sprite.action = action;
    }

    public static final void clearCache() {
        frameTable = null;
    }

    public void setPosition(int x, int y) {
        this.x = (short) x;
        this.y = (short) y;
    }

    /** Moves by the speeds, keeping the milliseconds not yet worth a pixel, and animates. */
    public void update(long ms) {
        timeX += ms;
        timeY += ms;
        if (speedX != 0) {
            // Worked example: speedX 30 and timeX 50 give step 1, and timeX loses 1000 / 30 = 33,
            // leaving 17. Negative speeds give the same result with signs flipped.
            int step = speedX * timeX / 1000;
            x += step;
            timeX -= step * 1000 / speedX;
        } else {
            // With no speed, the saved time is dropped so a later speed does not start with a
            // jump.
            timeX = 0;
        }
        if (speedY != 0) {
            int step = speedY * timeY / 1000;
            y += step;
            timeY -= step * 1000 / speedY;
        } else {
            timeY = 0;
        }
        animation.update(ms);
    }

    public void draw(Graphics g) {
        animation.draw(g, x, y);
    }

    /** Draws at (x, y) instead of the sprite's own position. */
    public void draw(Graphics g, int x, int y) {
        animation.draw(g, x, y);
    }

    /** 1 if the rectangle overlaps the current frame's box, else 0. */
    public int hitTest(int x, int y, int w, int h) {
        short[] box = animation.frameData;
        // The box is the current frame's offset and size.
        int left = this.x + box[0];
        int top = this.y + box[1];
        // The rectangles are half-open, so boxes that only touch edges do not overlap.
        return (x < left + box[2] && left < x + w && y < top + box[3] && top < y + h) ? 1 : 0;
    }

    public void setAnimation(int seq) {
        animation.setFrame(seq);
    }

    public void dispose() {
        animation.dispose();
    }
}
