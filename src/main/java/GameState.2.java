import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState
{
    public static int state;
    public static final void reset()
    {
        GameState.state = -1;
        // Image groups 0 to 4 and 9 are unloaded before the actors that may draw them are
        // released.
        final byte[] array = new byte[6];
        array[0] = 0;
        array[1] = 1;
        array[2] = 2;
        array[3] = 3;
        array[4] = 4;
        array[5] = 9;
        unloadImages(array);
        if (GameState.sprites != null) {
            for (int i = 0; i < GameState.sprites.length; ++i) {
                GameState.sprites[i] = releaseActor(GameState.sprites[i]);
            }
        }
        GameState.sprites = null;
        GameState.player = releaseActor(GameState.player);
        GameState.enemy = releaseActor(GameState.enemy);
        GameState.ally = releaseActor(GameState.ally);
        GameState.ball = releaseActor(GameState.ball);
        GameState.background2 = null;
        GameState.effectImage = null;
        GameState.iconC = null;
        clearSlots();
        GameState.positions = null;
        clearGrid();
        resetAttempts();
        initSprites();
        unloadGlyphSet(1);
        unloadGlyphSet(0);
        resetDisplay();
        clearBlocks();
        flushFrame();
        // Flags are updated only when difficulty is not 1 and mode is not 3. disposeStage runs
        // last, after every resource above has been dropped.
        if (GameState.difficulty != 1) {
            if (GameState.mode != 3) {
                MainCanvas.updateFlags(false, true, true);
            }
        }
        disposeStage();
    }

    public static final void initSprites() {
        final byte[] array = new byte[3];
        array[0] = 1;
        array[1] = 4;
        array[2] = 3;
        // Animations 1, 4 and 3 are released for every slot, and the slot is put back on animation
        // 0, which is kept. System.gc then runs once all references are dropped.
        for (byte b = 0; b < GameState.slots.length; ++b) {
            releaseSprites(b, array);
            setSprite(b, 0);
        }
        System.gc();
    }

    public static int resultCode;
    public static int displayValue;
    public static boolean paused;
    /**
     * A hit clears every pressed key, so the press is consumed and a second check in the same
     * frame returns false.
     */
    public static final boolean containsItem(final int n) {
        for (int i = 0; i < MainCanvas.pressedKeyCount; ++i) {
            if (MainCanvas.pressedKeys[i] == n) {
                MainCanvas.clearKeys();
                return true;
            }
        }
        return false;
    }
    
    public static final void startGame3() {
        if (!GameState.inMenu) {
            clearState();
        }
        // frameTimer keeps the stage being left before stage is switched to 16.
        GameState.frameTimer = GameState.stage;
        if (MainCanvas.playing) {
            GameState.cursorIndex = MainCanvas.activePlayer;
        }
        else {
            GameState.cursorIndex = -1;
        }
        applyOption(GameState.cursorIndex);
        GameState.elapsed = 2;
        GameState.lastSelection = 0;
        GameState.stage = 16;
    }
    
    public static final boolean startGame() {
        // blink2 is raised first so that startGame3, through clearState, can drop it again when
        // key 6 was pressed.
        GameState.blink2 = true;
        if (containsItem(6)) {
            startGame3();
            return true;
        }
        return false;
    }
    
    public static final void clearState() {
        GameState.blink1 = false;
        GameState.blink2 = false;
        MainCanvas.repaintCanvas();
    }

    public static final int countFor(final byte b) {
        int groupOf = 0;
        switch (MainCanvas.modeTable[GameState.gameIndex]) {
            case 0: {
                groupOf = groupOf(b);
                break;
            }
            case 1: {
                groupOf = invert((byte)groupOf(b));
                break;
            }
        }
        return groupOf;
    }

    /**
     * Any value other than 0 maps to 0, so -1 becomes 0.
     */
    public static final byte invert(final byte b) {
        byte b2;
        if (b == 0) {
            b2 = 1;
        }
        else {
            b2 = 0;
        }
        return b2;
    }

    public static long[] cellTimers;
    public static long[] cellScores;
    /**
     * Returns the cell with the highest score that is at least resultCode and above zero. If that
     * maximum is shared, it returns -1. showExtras is set by any tie on the way, even one a later
     * higher score overrides.
     */
    public static final byte findBestSlot() {
        long n = 0L;
        byte b = -1;
        for (int i = 0; i < GameState.cellCount; ++i) {
            if (GameState.cellScores[i] >= GameState.resultCode) {
                if (GameState.cellScores[i] > n) {
                    b = (byte)i;
                    n = GameState.cellScores[i];
                }
                else if (GameState.cellScores[i] == n) {
                    b = -1;
                    GameState.showExtras = true;
                }
            }
        }
        return b;
    }
    
    /**
     * Builds cellOrder as a permutation of 0..cellCount-1 with b pinned first (mode table 0) or
     * last (mode table 1). For any other table value nothing is pinned and all positions are drawn
     * at random. b must lie in 0..cellCount-1, or some other value is left without a place.
     */
    public static final void shuffleCells(final byte b) {
        boolean b2 = true;
        byte b3 = 0;
        byte b4 = 0;
        byte b5 = (byte)(GameState.cellCount - 1);
        final byte[] array = new byte[GameState.cellCount];
        byte b6 = 0;
        switch (MainCanvas.modeTable[GameState.gameIndex]) {
            case 0: {
                GameState.cellOrder[0] = b;
                b4 = 1;
                array[0] = b;
                b6 = 1;
                break;
            }
            case 1: {
                GameState.cellOrder[GameState.cellCount - 1] = b;
                b5 = (byte)(GameState.cellCount - 2);
                array[0] = b;
                b6 = 1;
                break;
            }
        }
        // Rejection sampling: draws repeat until one is not among the first b6 entries of array.
        // This finishes because exactly as many unused values remain as positions still to fill.
        for (byte b7 = b4; b7 <= b5; ++b7) {
            while (b2) {
                b3 = (byte)MainCanvas.absInt(GameState.random.nextInt() % GameState.cellCount);
                if (!containsBefore(b3, array, b6)) {
                    b2 = false;
                }
            }
            array[b6++] = b3;
            GameState.cellOrder[b7] = b3;
            b2 = true;
        }
    }
    
    public static final boolean containsBefore(final byte b, final byte[] array, final int n) {
        for (int i = 0; i < n; ++i) {
            if (array[i] == b) {
                return true;
            }
        }
        return false;
    }
    
    public static final int countEnabled() {
        int n = 0;
        for (int i = 0; i < GameState.flags.length; ++i) {
            if (GameState.flags[i]) {
                ++n;
            }
        }
        return n;
    }
    
    /**
     * Returns enabled indices in ascending order. The do-while reads flags[0] unconditionally, so
     * flags must not be empty.
     */
    public static final byte[] getEnabledIndices() {
        final byte[] array = new byte[countEnabled()];
        byte b2;
        byte b = b2 = 0;
        do {
            if (GameState.flags[b]) {
                array[b2] = b;
                ++b2;
            }
        } while (++b < GameState.flags.length);
        return array;
    }
    
    public static final byte getNextIndex(final byte b) {
        return nextEnabled(b);
    }
    
    /**
     * Negative values go to the bonus instead of the timer, so a timer set here is never negative.
     */
    public static final void setTimer(final byte b, final int n) {
        if (n >= 0) {
            GameState.cellTimers[b] = n;
        }
        else {
            GameState.bonuses[b] = n;
        }
    }
    
    public static final void addTimer(final byte b, final int n) {
        // A negative timer is lifted to 0 before adding. Zero or negative n goes to the bonus and
        // leaves the timer alone.
        if (GameState.cellTimers[b] < 0L) {
            GameState.cellTimers[b] = 0L;
        }
        if (n > 0) {
            final long[] cellTimers = GameState.cellTimers;
            final byte b2 = b;
            cellTimers[b2] += n;
        }
        else {
            final int[] bonuses = GameState.bonuses;
            final byte b3 = b;
            bonuses[b3] += n;
        }
    }
    
    public static final void setTimerForGroup(final byte b, final int n) {
        for (int i = 0; i < GameState.cellCount; ++i) {
            if (b == groupOf((byte)i)) {
                setTimer((byte)i, n);
            }
        }
    }
    
    public static final void addTimerForGroup(final byte b, final int n) {
        for (int i = 0; i < GameState.cellCount; ++i) {
            if (b == groupOf((byte)i)) {
                addTimer((byte)i, n);
            }
        }
    }
    
    /**
     * In mode 2, every cell whose groupOf matches is cleared too, including other -1 cells when b
     * is unassigned.
     */
    public static final void disableCell(final byte b) {
        GameState.flags[b] = false;
        if (GameState.mode == 2) {
            // in team mode the whole group of the cell drops out
            for (int i = 0; i < GameState.cellCount; ++i) {
                if (groupOf(b) == groupOf((byte)i)) {
                    if (GameState.flags[i]) {
                        GameState.flags[i] = false;
                    }
                }
            }
        }
    }

    // splits the cells at random into two groups of at most two
    public static final void assignGroups() {
        for (int i = 0; i < 2; ++i) {
            for (int j = 0; j < 2; ++j) {
                GameState.grid[i][j] = -1;
            }
        }
        int n = 0;
        int n2 = 0;
        for (int k = 0; k < GameState.cellCount; ++k) {
            final byte b = (byte)MainCanvas.absInt(GameState.random.nextInt() % 2);
            if (b == 0) {
                if (n < 2) {
                    GameState.grid[b][n++] = (byte)k;
                }
                else {
                    GameState.grid[1][n2++] = (byte)k;
                }
            }
            else if (n2 < 2) {
                GameState.grid[b][n2++] = (byte)k;
            }
            else {
                GameState.grid[0][n++] = (byte)k;
            }
        }
    }
    
    public static final int groupOf(final byte b) {
        int n;
        int i;
        for (n = 0, i = 0; i < 2; ++i) {
            for (int j = 0; j < 2; ++j) {
                if (b == GameState.grid[i][j]) {
                    n = i;
                    return n;
                }
            }
        }
        // Cells not placed by assignGroups report -1. countFor then inverts that to 0.
        n = -1;
        return n;
    }
    
    /**
     * Walks cellOrder cyclically from b's position to the next enabled cell, returning b itself if
     * it is the only one. b must appear in cellOrder, and at least one cell must be enabled, since
     * the loop only exits by returning.
     */
    public static final byte nextEnabled(final byte b) {
        int i;
        for (i = 0; i < GameState.cellCount; ++i) {
            if (GameState.cellOrder[i] == b) {
                break;
            }
        }
        do {
            if (++i == GameState.cellCount) {
                i = 0;
            }
            if (GameState.flags[GameState.cellOrder[i]]) {
                return GameState.cellOrder[i];
            }
        } while (i < GameState.cellCount);
        return -1;
    }
    
    /**
     * Returns 4 when the sprite is in none of the four slots.
     */
    public static final byte indexOfSprite(final Sprite sprite) {
        byte b;
        for (b = 0; b < 4 && GameState.slots[b] != sprite; ++b) {}
        return b;
    }

    /**
     * The last matching cell wins. The result is -1 when no cell uses the sprite's slot.
     */
    public static final byte findCellOf(final Sprite sprite) {
        final byte indexOfSprite = indexOfSprite(sprite);
        int b = -1;
        for (int i = 0; i < GameState.cellCount; ++i) {
            if (GameState.characterTypes[i] == indexOfSprite) {
                b = i;
            }
        }
        return (byte)b;
    }

    /**
     * Scans the same values downward, returning the largest one no cell timer holds, or -1 when
     * all four are taken.
     */
    public static final int findFreeValue() {
        final byte[] array = new byte[4];
        array[0] = 0;
        array[1] = 10;
        array[2] = 25;
        array[3] = 50;
        int length = array.length;
        while (--length >= 0) {
            boolean b = false;
            for (int i = 0; i < GameState.cellCount; ++i) {
                if (GameState.cellTimers[i] == array[length]) {
                    b = true;
                }
            }
            if (!b) {
                return array[length];
            }
        }
        return -1;
    }

    public static final void updateAfterMove() {
        if (GameState.mode == 3) {
            return;
        }
        // Two cells left in mode 2 or one left in mode 0 means the moving cell drops out.
        // Otherwise only shiftTimer(46, -1) is applied.
        if ((GameState.mode == 2 && countEnabled() == 2) || (GameState.mode == 0 && countEnabled() == 1)) {
            disableCell(GameState.charIndex);
        }
        else {
            shiftTimer(46, -1);
        }
    }
    
    public static final void updateAfterRelease() {
        if (GameState.mode == 3) {
            return;
        }
        // With one cell left, the next cell is dropped only if it sits before charIndex in
        // cellOrder, meaning the turn would wrap around.
        if (GameState.mode == 0) {
            if (countEnabled() == 1) {
                final byte nextIndex = getNextIndex(GameState.charIndex);
                int partner = -1;
                int next = -1;
                for (int i = 0; i < GameState.cellCount; ++i) {
                    if (GameState.cellOrder[i] == GameState.charIndex) {
                        partner = i;
                    }
                    else if (GameState.cellOrder[i] == nextIndex) {
                        next = i;
                    }
                }
                if (next < partner) {
                    disableCell(nextIndex);
                }
            }
            if (countEnabled() >= 1) {
                setSlotValue(GameState.charIndex, -1);
            }
        }
        else if (GameState.mode == 2) {
            // In mode 2, when the bonus kind is not the active group, the group's first cell drops
            // out. With team mode, disableCell then takes the whole group.
            if (GameState.bonusKind != GameState.activeGroup) {
                disableCell(GameState.grid[GameState.activeGroup][0]);
                return;
            }
            shiftTimer(50, -1);
        }
    }
    
    /**
     * Scans 0, 10, 25, 50 upward but skips values that would not be reached with fewer cells. For
     * example, cellCount 3 considers only 10, 25 and 50; cellCount 2 considers only 25 and 50.
     */
    public static final int pickFreeValue() {
        final byte[] array = new byte[4];
        array[0] = 0;
        array[1] = 10;
        array[2] = 25;
        array[3] = 50;
        for (int i = 0; i < array.length; ++i) {
            boolean b = false;
            if (GameState.cellCount >= 4 - i) {
                for (int j = 0; j < GameState.cellCount; ++j) {
                    if (GameState.cellTimers[j] == array[i]) {
                        b = true;
                    }
                }
                if (!b) {
                    return array[i];
                }
            }
        }
        return -1;
    }
    
    public static final void refreshSprites() {
        for (int i = 0; i < GameState.cellCount; ++i) {
            resetSprite(GameState.slots[GameState.characterTypes[i]]);
        }
    }

    /**
     * Does nothing if the animation table, the requested animation or the slot is missing. State 4
     * uses frame 10 for every slot, state 3 uses 6 + b, and the rest use 2 + b.
     */
    public static final void setSprite(final byte b, final int n) {
        if (GameState.blockGrid == null) {
            return;
        }
        if (GameState.blockGrid[b][n] == null) {
            return;
        }
        if (GameState.slots[b] == null) {
            return;
        }
        GameState.slots[b].animation = GameState.blockGrid[b][n];
        Sprite.setSpriteFrame(GameState.slots[b], n);
        int n2;
        if (n == 4) {
            n2 = 10;
        }
        else if (n == 3) {
            n2 = 6 + b;
        }
        else {
            n2 = 2 + b;
        }
        GameState.slots[b].animation.setFrame(n2);
    }
    
    public static final void createSprites(final byte b, final byte[] array) {
        for (int i = 0; i < array.length; ++i) {
            if (GameState.blockGrid[b][array[i]] == null) {
                // Each slot's animations come from resource 512 + b. Only the entry at position 0
                // in array is left stopped.
                GameState.blockGrid[b][array[i]] = Sprite.createAnimation(2, 512 + b, array[i]);
                if (i == 4) {
                    GameState.blockGrid[b][array[i]].setFrame(10);
                }
                else if (i == 3) {
                    GameState.blockGrid[b][array[i]].setFrame(6 + b);
                }
                else {
                    GameState.blockGrid[b][array[i]].setFrame(2 + b);
                }
                if (i != 0) {
                    GameState.blockGrid[b][array[i]].play();
                }
            }
        }
    }
    
    public static final void tick(final long n) {
        if (GameState.slots == null) {
            return;
        }
        for (byte b = 0; b < GameState.slots.length; ++b) {
            if (GameState.slots[b] == null) {
                continue;
            }
            // Only slots in status 0 count down. Other slots keep their deadline until they return
            // to status 0.
            if (GameState.slots[b].status == 0) {
                final long[] deadlines = GameState.deadlines;
                final byte b2 = b;
                deadlines[b2] -= n;
                if (GameState.deadlines[b] <= 0L) {
                    // idle animation, replayed after 3 to 6 seconds
                    GameState.slots[b].animation.setLooping(false);
                    GameState.slots[b].animation.restart();
                    // Masking the sign bit keeps the remainder in 0..3000 so the delay never drops
                    // below 3000 ms.
                    GameState.deadlines[b] = 3000 + ((GameState.random.nextInt() & Integer.MAX_VALUE) % 3001);
                }
            }
            GameState.slots[b].update(n);
        }
    }
    
    public static final void releaseSprites(final byte b, final byte[] array) {
        for (int i = 0; i < array.length; ++i) {
            if (GameState.blockGrid != null && GameState.blockGrid[b] != null && GameState.blockGrid[b][array[i]] != null) {
                GameState.blockGrid[b][array[i]] = releaseBlock(GameState.blockGrid[b][array[i]]);
            }
        }
    }

    /**
     * Offsets 21 and 25 plus the slot index from characterTypes select the value passed to
     * shiftTimer for that cell's slot.
     */
    public static final void setSlotValue(final int n, final int n2) {
        shiftTimer(21 + GameState.characterTypes[n], n2);
    }
    
    public static final void setOtherSlotValue(final int n, final int n2) {
        shiftTimer(25 + GameState.characterTypes[n], n2);
    }
    
    public static int lives;
    public static int countB;
    public static int counter;
    public static byte currentTrack;
    public static boolean active1;
    public static boolean active2;
    public static int cursorIndex;
    public static boolean soundEnabled;
    public static boolean gameOver;
    public static boolean active3;
    public static int frame;
    public static int frameTimer;
    public static int barLeft;
    public static int barTop;
    public static boolean dirty;
    public static boolean inMenu;
    public static int stage;
    public static int tickCount;
    public static int elapsed;
    public static int[] barLengths;
    public static int[] bonuses;
    public static int[] slotValues;
    public static int[] positions;
    public static byte[] characterTypes;
    public static boolean[] flags;
    public static byte[][] grid;
    public static byte[] cellOrder;
    public static byte difficulty;
    public static byte mode;
    public static byte gameIndex;
    public static byte lastSelection;
    public static byte charIndex;
    public static byte bonusKind;
    public static byte cellCount;
    public static byte[] byteBuffer;
    public static boolean  showExtras;
    public static int gridRows;
    public static byte activeGroup;
    public static Image[][] arrowImages;
    public static Sprite player;
    public static Sprite enemy;
    public static Sprite ally;
    public static Sprite ball;
    public static Sprite[] sprites;
    public static Image background2;
    public static Image effectImage;
    public static Image iconC;
    public static Animation[][] blockGrid;
    public static Sprite[] slots;
    public static long[] deadlines;
    public static boolean blink1;
    public static boolean blink2;

    public static final void draw(final Graphics graphics) {
        // gameIndex values outside 0..13 draw nothing.
        switch (GameState.gameIndex) {
            case 0: {
                drawLevel(graphics);
                break;
            }
            case 1: {
                drawPlaying(graphics);
                break;
            }
            case 2: {
                paintScene(graphics);
                break;
            }
            case 3: {
                paintHud(graphics);
                break;
            }
            case 4: {
                TextFormatter.paintGame(graphics);
                break;
            }
            case 5: {
                TextFormatter.paintScene(graphics);
                break;
            }
            case 6: {
                drawScene(graphics);
                break;
            }
            case 7: {
                TextFormatter.drawScene(graphics);
                break;
            }
            case 8: {
                TextFormatter.drawScreen(graphics);
                break;
            }
            case 9: {
                TextFormatter.paintScreen(graphics);
                break;
            }
            case 10: {
                TextFormatter.paintState(graphics);
                break;
            }
            case 11: {
                drawPlayfield(graphics);
                break;
            }
            case 12: {
                render(graphics);
                break;
            }
            case 13: {
                TextFormatter.paintBoard2(graphics);
                break;
            }
        }
    }
    
    public static Random random = new Random();
}
