import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Shared static game state, saving and loading of options, progress and high score,
// and the command dispatch tables.
public final class GameState {
    public static Random random = new Random();
    public static int screenMode;
    public static boolean paused;
    public static boolean soundEnabled;
    public static int totalStars;
    public static boolean tutorialDone;
    public static boolean dirty;
    public static boolean firstRun = true;
    public static byte currentTrack;
    public static boolean isFinished;
    public static boolean gameOver;
    public static boolean levelCleared;
    public static boolean active3;
    public static int frameTimer;
    public static boolean inMenu;
    public static int itemHeight;
    public static int coins;
    public static int layoutMode;
    public static int columnCount;
    public static int rowCount;
    public static int elapsed;
    public static int lives;
    public static int barLeft;
    public static int barTop;
    public static int phase;
    public static int phaseTimer;
    public static int countB;
    public static int progress;
    public static int progressTarget;
    public static byte difficulty;
    public static byte mode;
    public static byte subMode;
    public static byte lastSelection;
    public static byte defaultChoice = 12;
    public static byte charIndex;
    public static byte bonusKind;
    public static byte cellCount;
    public static int[] cellValues;
    public static int[] barLengths;
    public static int[] damageLevels;
    public static int[] speedLevels;
    public static long[] cellTimers;
    public static long[] cellDelays;
    public static int[] rowIndices;
    public static int[] bonuses;
    public static int resultCode;
    public static int displayValue;
    public static boolean hasCheckpoint;
    public static byte[] byteBuffer;
    public static byte checkpointSlot;
    public static boolean showExtras;
    public static byte[] characterTypes;
    public static boolean[] flags;
    public static byte[][] cellGrid;
    public static int[] difficultyDelays;
    public static int[] difficultyIntervals;
    public static byte[] cellOrder;
    public static boolean[] unlocked;
    public static byte[] cellWeights;
    public static Image logoImage;
    public static Image[] backgrounds;
    public static Image[][][] frameImages;
    public static Image[][] iconImages;
    public static Image background;
    public static boolean musicPlaying;
    public static int attempts;
    public static int offsetU;
    public static byte activeGroup;
    public static int unlockedCount;
    public static int unlockedTotal;
    public static boolean attacking;
    public static boolean canExit;
    public static boolean attacking2;
    public static Sprite player;
    public static Sprite opponent;
    public static Sprite cursor;
    public static Sprite marker;
    public static Sprite[] sprites;
    public static int[] spriteStates;
    public static Image background2;
    public static Image overlayImage;
    public static Image panelImage;
    public static int originX;
    public static int offsetX;
    public static int elapsed3;
    public static int startX;
    public static int startY;
    public static int skipFrames;
    public static int waitFrames;
    public static int disabledUntil;
    public static int holdFrames;
    public static int remaining;
    public static int remainingBonus;
    public static int damage;
    public static int baseLife;
    public static int baseX;
    public static int baseY;
    public static int baseLife2;
    public static int hp2;
    public static int combo;
    public static int score;
    public static int comboTimer;
    public static int itemCount;
    public static int thingCount;
    public static int baseCount;
    public static int activeLevel;
    public static Sprite titleSprite;
    public static Sprite menuSprite;
    public static Sprite arrowSprite;
    public static Sprite iconSprite;
    public static Sprite frameSprite;
    public static Sprite buttonSprite;
    public static Sprite digitSprite;
    public static Sprite starSprite;
    public static Sprite lockSprite;
    public static Sprite effectSprite;
    public static Sprite bonusSprite;
    public static Sprite tipSprite;
    public static Sprite popupSprite;
    public static Sprite bannerSprite;
    public static Animation[][] animations;
    public static Sprite[] slotSprites;
    public static long[] slotTimes;
    public static short[] commandProgram;
    public static short[] commandBuffer;
    public static int[][] layoutTable;
    public static Image[] iconSet;
    public static int[][] positionTable;
    public static int[] positionOffsets;
    public static int commandIndex;
    public static int doorX;
    public static int doorY;
    public static int doorState;
    private static byte[] scratchBytes;
    public static int shakeTimer;
    public static short[] pendingCommand;
    public static int cursorX;
    public static int cursorY;
    public static int cursorTargetX;
    public static int cursorTargetY;
    public static int scrollOffset;
    public static int scrollTarget;
    public static int listTop;
    public static int listCount;
    public static int listSelection;
    public static int pageIndex;
    public static int pageCount;
    public static int panelWidth;
    public static int panelHeight;
    public static byte menuLevel;
    public static byte menuChoice;
    public static Sprite[] menuSprites;
    public static int[] menuValues;
    public static short[] menuProgram;
    public static int menuCount;
    public static int[] menuOffsets;
    public static int[][] menuBounds;
    public static int mapX;
    public static int mapY;
    public static int mapWidth;
    public static int mapHeight;
    public static boolean mapVisible;
    public static int mapScroll;
    public static byte mapLayer;
    public static int gridX;
    public static int gridY;
    public static Image gridImage;
    public static int gridColumns;
    public static int gridRows;
    public static int gridCellWidth;
    public static int gridCellHeight;
    public static boolean gridDirty;
    public static int[] gridValues;
    public static int gridSelection;
    private static Image arrowImage;
    private static Image frameImage;
    public static int titleX;
    public static int titleY;
    public static Image[][] titleFrames;
    public static int titleFrame;
    private static short titleStep;
    private static int titleTimer;
    private static int titleDelay;
    public static int resultX;
    public static int resultY;
    public static boolean resultShown;
    public static int resultScore;
    public static int resultBonus;
    public static int resultTime;
    public static int resultRank;
    public static int resultStars;
    public static int resultCoins;
    public static int resultTotal;
    private static boolean loading;
    private static boolean loadPending;
    private static boolean loadFailed;
    private static long loadStart;
    public static boolean transitionActive;
    public static boolean transitionOut;
    private static Sprite loadingSprite;
    private static boolean blinkOn;
    private static long blinkTime;
    private static long lastTick;
    public static int tickCount;
    public static byte tickPhase;
    public static boolean tickPaused;
    private static Image[] hintImages;
    public static boolean hintVisible;
    public static boolean hintLoaded;
    private static long hintTime;
    private static String[] hintPaths;
    private static Sprite hintSprite;
    private static Image hintImage;
    private static int[] digitWidths;
    private static int[] slotX;
    private static int[] slotY;
    private static long[] slotDelays;
    private static StringBuffer textBuffer;
    public static int textX;
    public static int textY;
    public static boolean textVisible;
    public static byte textStyle;
    public static Sprite[] effectSprites;
    public static boolean[] effectActive;
    public static byte effectCount;
    public static int effectX;
    public static int effectY;
    public static byte effectKind;
    public static short effectFrame;
    public static int effectTimer;
    public static Image effectImage;
    public static boolean effectLoop;
    public static int effectIndex;
    public static long[] eventTimes;
    public static boolean[] eventActive;
    public static int[] eventX;
    public static int[] eventY;
    public static boolean[] eventDone;
    public static int[] eventValues;
    public static boolean[] eventShown;
    public static int[] eventFrames;
    public static int[] eventKinds;
    public static boolean[] eventLocked;
    public static int pointerX;
    public static int pointerY;
    public static int pointerDragX;
    public static int pointerDragY;
    public static boolean pointerDown;
    public static Image[] keyImages;
    public static int[][] keyBounds;
    public static byte[] keyModes;
    public static int[][] keyMapNumeric;
    public static int[][] keyMapDirectional;
    public static int[][] keyMapFull;
    private static long keyTime;
    public static Image softkeyLeft;
    public static Image softkeyRight;
    public static Image softkeyBar;

    static {
        int[] initCellValues;
        (initCellValues = new int[2])[0] = 50;
        initCellValues[1] = 0;
        cellValues = initCellValues;
        int[] initBarLengths;
        (initBarLengths = new int[3])[0] = 50;
        initBarLengths[1] = 25;
        initBarLengths[2] = 0;
        barLengths = initBarLengths;
        int[] initDamageLevels;
        (initDamageLevels = new int[4])[0] = 50;
        initDamageLevels[1] = 25;
        initDamageLevels[2] = 10;
        initDamageLevels[3] = 0;
        damageLevels = initDamageLevels;
        int[] initSpeedLevels;
        (initSpeedLevels = new int[2])[0] = 50;
        initSpeedLevels[1] = 0;
        speedLevels = initSpeedLevels;
        // Default high score, used until record 3 is loaded. loadHighScore falls back to the same
        // 500.
        displayValue = 500;
        int[] initDelays;
        (initDelays = new int[4])[0] = 10;
        initDelays[1] = 20;
        initDelays[2] = 25;
        initDelays[3] = 50;
        difficultyDelays = initDelays;
        int[] initIntervals;
        (initIntervals = new int[2])[0] = 15;
        initIntervals[1] = 20;
        difficultyIntervals = initIntervals;
        boolean[] initUnlocked;
        (initUnlocked = new boolean[14])[0] = false;
        initUnlocked[1] = false;
        initUnlocked[2] = true;
        initUnlocked[3] = true;
        initUnlocked[4] = false;
        initUnlocked[5] = true;
        initUnlocked[6] = true;
        initUnlocked[7] = false;
        initUnlocked[8] = true;
        initUnlocked[9] = false;
        initUnlocked[10] = false;
        initUnlocked[11] = false;
        initUnlocked[12] = true;
        initUnlocked[13] = false;
        unlocked = initUnlocked;
        byte[] initWeights;
        (initWeights = new byte[14])[0] = 2;
        initWeights[1] = 2;
        initWeights[2] = 3;
        initWeights[3] = 3;
        initWeights[4] = 4;
        initWeights[5] = 3;
        initWeights[6] = 3;
        initWeights[7] = 2;
        initWeights[8] = 4;
        initWeights[9] = 2;
        initWeights[10] = 2;
        initWeights[11] = 2;
        initWeights[12] = 3;
        initWeights[13] = 2;
        cellWeights = initWeights;
        backgrounds = new Image[2];
        animations = new Animation[4][5];
        slotSprites = new Sprite[4];
        slotTimes = new long[4];
        commandIndex = 0;
        hintImages = new Image[13];
        String[] initHintPaths;
        (initHintPaths = new String[13])[0] = "/h2.png";
        initHintPaths[1] = "/h3.png";
        initHintPaths[2] = "/h4.png";
        initHintPaths[3] = "/h5.png";
        initHintPaths[4] = null;
        initHintPaths[5] = "/h7.png";
        initHintPaths[6] = "/h8.png";
        initHintPaths[7] = "/s1.png";
        initHintPaths[8] = "/s2.png";
        initHintPaths[9] = "/s3.png";
        initHintPaths[10] = "/s4.png";
        initHintPaths[11] = "/s5.png";
        initHintPaths[12] = "/s7.png";
        hintPaths = initHintPaths;
        digitWidths = new int[8];
        slotX = new int[4];
        slotY = new int[4];
        slotDelays = new long[4];
        eventTimes = new long[10];
        eventActive = new boolean[10];
        eventX = new int[10];
        eventY = new int[10];
        eventDone = new boolean[10];
        eventValues = new int[10];
        eventShown = new boolean[10];
        eventFrames = new int[10];
        eventKinds = new int[10];
        eventLocked = new boolean[10];
        byte[] initKeyModes;
        (initKeyModes = new byte[10])[0] = 0;
        initKeyModes[1] = 1;
        initKeyModes[2] = 1;
        initKeyModes[3] = 1;
        initKeyModes[4] = 1;
        initKeyModes[5] = 1;
        initKeyModes[6] = 1;
        initKeyModes[7] = 1;
        initKeyModes[8] = 1;
        initKeyModes[9] = 1;
        keyModes = initKeyModes;
        // Key tables: each row starts with an action id followed by the key codes bound to it.
        int[][] numericMap = new int[3][];
        // Key codes 48 to 57 are the MIDP KEY_NUM0 to KEY_NUM9 values, 42 is KEY_STAR and 35 is
        // KEY_POUND. Action 4 lists every digit except 53 (KEY_NUM5), which is bound to action 5
        // in the next row. Negative codes are device-specific.
        int[] numericDigits;
        (numericDigits = new int[12])[0] = 4;
        numericDigits[1] = 49;
        numericDigits[2] = 50;
        numericDigits[3] = 51;
        numericDigits[4] = 52;
        numericDigits[5] = 54;
        numericDigits[6] = 55;
        numericDigits[7] = 56;
        numericDigits[8] = 57;
        numericDigits[9] = 48;
        numericDigits[10] = 42;
        numericDigits[11] = 35;
        numericMap[0] = numericDigits;
        // The fire row binds 53 and two negative codes to action 5. The same action id 5 appears
        // in all three key tables.
        int[] numericFire;
        (numericFire = new int[5])[0] = 5;
        numericFire[1] = 53;
        numericFire[2] = -6;
        numericFire[3] = -5;
        numericFire[4] = 53;
        numericMap[1] = numericFire;
        int[] numericBack;
        (numericBack = new int[2])[0] = 6;
        numericBack[1] = -7;
        numericMap[2] = numericBack;
        keyMapNumeric = numericMap;
        // Directional layout: actions 2 and 3 take a negative code or the side digits 52 and 54,
        // with no up or down rows.
        int[][] directionalMap = new int[4][];
        int[] directionalLeft;
        (directionalLeft = new int[3])[0] = 2;
        directionalLeft[1] = -3;
        directionalLeft[2] = 52;
        directionalMap[0] = directionalLeft;
        int[] directionalRight;
        (directionalRight = new int[3])[0] = 3;
        directionalRight[1] = -4;
        directionalRight[2] = 54;
        directionalMap[1] = directionalRight;
        int[] directionalFire;
        (directionalFire = new int[5])[0] = 5;
        directionalFire[1] = 53;
        directionalFire[2] = -6;
        directionalFire[3] = -5;
        directionalFire[4] = 53;
        directionalMap[2] = directionalFire;
        int[] directionalBack;
        (directionalBack = new int[2])[0] = 6;
        directionalBack[1] = -7;
        directionalMap[3] = directionalBack;
        keyMapDirectional = directionalMap;
        // Full layout adds actions 0 and 1, bound to a negative code or the digits 50 and 56.
        // Left, right, fire and back match the directional table.
        int[][] fullMap = new int[6][];
        int[] fullUp;
        (fullUp = new int[3])[0] = 0;
        fullUp[1] = -1;
        fullUp[2] = 50;
        fullMap[0] = fullUp;
        int[] fullDown;
        (fullDown = new int[3])[0] = 1;
        fullDown[1] = -2;
        fullDown[2] = 56;
        fullMap[1] = fullDown;
        int[] fullLeft;
        (fullLeft = new int[3])[0] = 2;
        fullLeft[1] = -3;
        fullLeft[2] = 52;
        fullMap[2] = fullLeft;
        int[] fullRight;
        (fullRight = new int[3])[0] = 3;
        fullRight[1] = -4;
        fullRight[2] = 54;
        fullMap[3] = fullRight;
        int[] fullFire;
        (fullFire = new int[5])[0] = 5;
        fullFire[1] = -6;
        fullFire[2] = 53;
        fullFire[3] = -5;
        fullFire[4] = 53;
        fullMap[4] = fullFire;
        int[] fullBack;
        (fullBack = new int[2])[0] = 6;
        fullBack[1] = -7;
        fullMap[5] = fullBack;
        keyMapFull = fullMap;
        softkeyLeft = null;
        softkeyRight = null;
        softkeyBar = null;
    }

    /**
     * Writes the options to record 1. An IOException is swallowed, so the caller cannot tell
     * whether the save happened.
     */
    private static final void saveOptions() {
        try {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(data);
            output.writeByte(GameCore.ruleFlag);
            output.writeBoolean(GameCore.vibrationEnabled);
            output.writeBoolean(tutorialDone);
            output.flush();
            data.flush();
            GameCore.saveRecord(1, data);
            output.close();
            data.close();
        } // End of try.
        catch (IOException e2) {
        } // End of catch.
    }

    private static final void loadOptions() {
        try {
            ByteArrayInputStream data = GameCore.loadRecord(1);
            if (data == null) {
                return;
            }

            DataInputStream input = new DataInputStream(data);
            // Record 1 layout: a byte for ruleFlag, then booleans for vibrationEnabled and
            // tutorialDone, 3 bytes in all. The order must match saveOptions.
            GameCore.ruleFlag = input.readByte();
            GameCore.vibrationEnabled = input.readBoolean();
            tutorialDone = input.readBoolean();
            input.close();
            data.close();
            // firstRun is cleared only after all three option fields were read. A missing record,
            // or a read error after some fields were already overwritten, leaves it true.
            firstRun = false;
        } // End of try.
        catch (IOException e2) {
        } // End of catch.
    }

    /**
     * Saves progress to record 2 and returns false only on IOException. characterTypes, cellDelays
     * and byteBuffer must be non-null, and the first two need at least one element. A null array
     * or an empty cellDelays (for example after allocateBuffers ran with cellCount 0) throws an
     * exception that is not caught here.
     */
    private static final boolean saveProgress() {
        try {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(data);
            // Record 2 layout, which loadProgress must read in the same order: a byte for
            // characterTypes[0], a long for cellDelays[0], a byte for checkpointSlot, one byte per
            // byteBuffer entry, then a boolean for hasCheckpoint. With a 5-entry buffer that is 1
            // + 8 + 1 + 5 + 1 = 16 bytes.
            output.writeByte(characterTypes[0]);
            output.writeLong(cellDelays[0]);
            output.writeByte(checkpointSlot);
            for (int i = 0; i < byteBuffer.length; ++i) {
                output.writeByte(byteBuffer[i]);
            }
            output.writeBoolean(hasCheckpoint);
            output.flush();
            data.flush();
            GameCore.saveRecord(2, data);
            output.close();
            data.close();
            return true;
        } // End of try.
        catch (IOException e2) {
            return false;
        } // End of catch.
    }

    /**
     * Restores record 2 and does nothing if the record is absent. Fields are assigned as they are
     * read, so a read error partway leaves the earlier ones already replaced. characterTypes and
     * cellDelays become one-element arrays, discarding whatever allocateBuffers built.
     */
    private static final void loadProgress() {
        try {
            ByteArrayInputStream data = GameCore.loadRecord(2);
            if (data == null) {
                return;
            }

            DataInputStream input = new DataInputStream(data);
            characterTypes = new byte[1];
            characterTypes[0] = input.readByte();
            cellDelays = new long[1];
            cellDelays[0] = input.readLong();
            checkpointSlot = input.readByte();
            // The record stores as many buffer bytes as byteBuffer held at save time, but this
            // length comes from GameCore.countColumn((byte)3) now. If the two differ, every later
            // field is read from the wrong offset or the read runs off the end of the record.
            byteBuffer = new byte[GameCore.countColumn((byte)3)];
            for (int i = 0; i < byteBuffer.length; ++i) {
                byteBuffer[i] = input.readByte();
            }
            // checkpointSlot comes straight from the record and is used as an index with no range
            // check. An out-of-range value throws ArrayIndexOutOfBoundsException, which the
            // IOException handler below does not catch.
            lastSelection = byteBuffer[checkpointSlot];
            hasCheckpoint = input.readBoolean();
            input.close();
            data.close();
        } // End of try.
        catch (IOException e2) {
        } // End of catch.
    }

    /**
     * Reports whether record 2 exists and holds at least one byte. An empty record makes readByte
     * throw EOFException, which yields false. Only the first byte is checked, so a truncated
     * record still counts as present.
     */
    private static final boolean hasProgress() {
        try {
            ByteArrayInputStream data = GameCore.loadRecord(2);
            if (data == null) {
                return false;
            }

            DataInputStream input = new DataInputStream(data);
            input.readByte();
            input.close();
            data.close();
            return true;
        } // End of try.
        catch (IOException e2) {
            return false;
        } // End of catch.
    }

    /**
     * Writes displayValue as a single int to record 3. An IOException is swallowed.
     */
    public static final void saveHighScore() {
        try {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(data);
            output.writeInt(displayValue);
            output.flush();
            data.flush();
            GameCore.saveRecord(3, data);
            output.close();
            data.close();
        } // End of try.
        catch (IOException e2) {
        } // End of catch.
    }

    /**
     * Record 3 holds one int (4 bytes) written by saveHighScore. A missing record leaves
     * displayValue unchanged.
     */
    private static final void loadHighScore() {
        try {
            ByteArrayInputStream data = GameCore.loadRecord(3);
            if (data == null) {
                return;
            }

            DataInputStream input = new DataInputStream(data);
            try {
                displayValue = input.readInt();
            } // End of try.
            catch (IOException e2) {
                // A present but short record falls back to 500, the same value the static
                // initializer gives displayValue.
                displayValue = 500;
            } // End of catch.
            input.close();
            data.close();
        } // End of try.
        catch (IOException e2) {
        } // End of catch.
    }

    /**
     * params[0] selects the draw handler. Values outside 0 to 9 draw nothing, and an empty array
     * throws ArrayIndexOutOfBoundsException.
     */
    public static final void drawCommand(Graphics graphics, short[] params) {
        switch (params[0]) {
        case 0:
            drawSelectionIcon(graphics, params);
            break;
        case 1:
            drawMenuA(graphics, params);
            break;
        case 2:
            drawResults(graphics, params);
            break;
        case 3:
            drawInfo(graphics, params);
            break;
        case 4:
            drawMenuB(graphics, params);
            break;
        case 5:
            drawMap(graphics, params);
            break;
        case 6:
            drawOverlay(graphics, params);
            break;
        case 7:
            drawListPanel(graphics, params);
            break;
        case 8:
            drawTitle(graphics, params);
            break;
        case 9:
            drawMenuBackground(graphics, params);
        } // End of switch.
    }

    /**
     * commandData[0] selects the screen setup. Values outside 0 to 9 are ignored.
     */
    public static final void runCommand(short[] commandData) {
        switch (commandData[0]) {
        case 0:
            layoutIcons(commandData);
            break;
        case 1:
            enterMenu(commandData);
            break;
        case 2:
            enterSettings(commandData);
            break;
        case 3:
            enterLevelSelect(commandData);
            break;
        case 4:
            enterStatsScreen(commandData);
            break;
        case 5:
            enterHelp(commandData);
            break;
        case 6:
            enterCredits(commandData);
            break;
        case 7:
            setupListScreen(commandData);
            break;
        case 8:
            setupDetailScreen(commandData);
            break;
        case 9:
            setupGridScreen(commandData);
        } // End of switch.
    }

    /**
     * params[0] selects the update. Ids 0, 7 and 8 and any id outside 0 to 9 do nothing.
     */
    public static final void updateCommand(short[] params) {
        switch (params[0]) {
        case 0:
            break;
        case 1:
            activateSelection(params);
            break;
        case 2:
            applyPageSetup(params);
            break;
        case 3:
            saveChoice(params);
            break;
        case 4:
            applyChoice(params);
            break;
        case 5:
            openMenu(params);
            break;
        case 6:
            resetToStart(params);
            break;
        case 7:
        case 8:
            break;
        case 9:
            applyStoredOptions(params);
        } // End of switch.
    }

    /**
     * commandData[0] selects the input handler, which receives value and force unchanged. Ids 0, 8
     * and 9 do nothing.
     */
    public static final void applyCommand(short[] commandData, int value, int force) {
        switch (commandData[0]) {
        case 0:
            break;
        case 1:
            moveCursorVertical(commandData, value, force);
            break;
        case 2:
            moveCursorLevel(commandData, value, force);
            break;
        case 3:
            moveLevelSelect(commandData, value, force);
            break;
        case 4:
            changeSelectedIcon(commandData, value, force);
            break;
        case 5:
            setScrollDirection(commandData, value, force);
            break;
        case 6:
            adjustVolume(commandData, value, force);
            break;
        case 7:
            scrollList(commandData, value, force);
        case 8:
        case 9:
        } // End of switch.
    }

    /**
     * Index 0 and any value above 8 do nothing. Indices 1 and 2 share setPausedState with opposite
     * arguments.
     */
    public static final void dispatchCommand(int index) {
        switch (index) {
        case 0:
            break;
        case 1:
            setPausedState(true);
            break;
        case 2:
            setPausedState(false);
            break;
        case 3:
            startGame2();
            break;
        case 4:
            resetPanels();
            break;
        case 5:
            checkContinue();
            break;
        case 6:
            startNewGame();
            break;
        case 7:
            resetMenu();
            break;
        case 8:
            resetCounters();
        } // End of switch.
    }

    /**
     * Reallocates the per-cell arrays, dropping their previous contents. It must run again after
     * releaseAll before anything indexes these arrays.
     */
    public static final void allocateBuffers() {
        // Every per-cell array is sized by cellCount. It is a byte, so a negative value throws
        // NegativeArraySizeException, and zero gives empty arrays that saveProgress cannot index.
        cellOrder = new byte[cellCount];
        GameCore.slotBuffer = new int[cellCount];
        rowIndices = new int[cellCount];
        bonuses = new int[cellCount];
        cellTimers = new long[cellCount];
        cellDelays = new long[cellCount];
        flags = new boolean[cellCount];
        cellGrid = new byte[2][2];
    }

    /**
     * Disposes the sprite if present and returns null, so callers can clear their reference in the
     * same assignment.
     */
    public static final Sprite releaseActor(Sprite sprite) {
        if (sprite != null) {
            sprite.dispose();
        }

        return null;
    }

    /**
     * Same pattern as releaseActor, for Animation.
     */
    public static final Animation releaseBlock(Animation block) {
        if (block != null) {
            block.dispose();
        }

        return null;
    }

    /**
     * Frees the per-cell arrays, animations and slot sprites, then runs the remaining teardown in
     * this order. slotTimes is set to null here and nothing shown recreates it, so later use needs
     * a new allocation.
     */
    public static final void releaseAll() {
        cellOrder = null;
        GameCore.slotBuffer = null;
        rowIndices = null;
        bonuses = null;
        cellTimers = null;
        cellDelays = null;
        flags = null;
        cellGrid = null;

        // Rows of animations may be null and are skipped. Each entry is replaced by the null that
        // releaseBlock returns.
        for (int i = 0; i < animations.length; ++i) {
            if (animations[i] != null) {
                for (int j = 0; j < animations[i].length; ++j) {
                    animations[i][j] = releaseBlock(animations[i][j]);
                }
            }
        }

        slotSprites[0] = releaseActor(slotSprites[0]);
        slotSprites[1] = releaseActor(slotSprites[1]);
        slotSprites[2] = releaseActor(slotSprites[2]);
        slotSprites[3] = releaseActor(slotSprites[3]);
        slotTimes = null;
        GameCore.initText();
        softkeyBar = null;
        release();
        clearBackgrounds();
        unloadAll();
        Sprite.frameTable = null;
        GameCore.unloadFont();
        GameCore.finishPhase();
        GameCore.resetFlags(true, true, true);
        flushFrame();

    }

    /**
     * lastSelection chooses which mode's resources to free. Values with no case here (0 to 3, 8,
     * 11 and up) free nothing and only request garbage collection.
     */
    public static final void disposeStage() {
        switch (lastSelection) {
        case 4:
            GameModes.endGame();
            break;
        case 5:
            GameModes.releaseAssets();
            break;
        case 6:
            clearSlotState();
            break;
        case 7:
            GameModes.releaseState();
            break;
        case 9:
            GameModes.releaseBoard();
            break;
        case 10:
            GameModes.reloadSprites();
            break;
        } // End of switch.

        // System.gc is only a request to the VM; it does not guarantee memory is reclaimed before
        // the next load.
        System.gc();
    }

    /**
     * Rebuilds the screen chosen by lastSelection (0 to 13; any other value loads nothing).
     * Progress is set to 0 and 100 only when showLoading is true.
     */
    public static final void reload(boolean showLoading) {
        if (showLoading) {
            GameCore.setProgress(0);
        }
        // Slots are cleared for every selection, before the mode-specific loader runs.
        clearSlots();
        switch (lastSelection) {
        case 0:
            initLevel(showLoading);
            break;
        case 1:
            initMenu(showLoading);
            break;
        case 2:
            startStage(showLoading);
            break;
        case 3:
            initPlay(showLoading);
            break;
        case 4:
            // Without the loading screen, the previous game is ended first so initGame starts from
            // a released state.
            if (!showLoading) {
                GameModes.endGame();
            }
            GameModes.initGame();
            break;
        case 5:
            GameModes.loadLevel(showLoading);
            break;
        case 6:
            loadImages(showLoading);
            break;
        case 7:
            GameModes.startLevel(showLoading);
            break;
        case 8:
            GameModes.loadResources(showLoading);
            break;
        case 9:
            GameModes.prepareGame(showLoading);
            break;
        case 10:
            GameModes.initLevel(showLoading);
            break;
        case 11:
            initLevel2(showLoading);
            break;
        case 12:
            loadAssets(showLoading);
            break;
        case 13:
            GameModes.initLevel2(showLoading);
        } // End of switch.
        if (showLoading) {
            GameCore.setProgress(100);
        }
    }
}
