/*
 * Holds the shared static state of a 128 by 160 menu-and-minigame program and drives it tick by
 * tick: updateState advances the stage field once per tick, and paintState draws whatever that
 * stage shows. Stage 11 builds the game chosen by currentGame (0 to 13) through reload. Stage 12
 * then runs that game's update method and steps roundPhase through setup, banners, play, turn
 * changes and results, and draw paints the game. Menu screens are dispatched by the item type in
 * params[0] to init, draw, move and activate handlers, and their numeric commands reach
 * runMenuCommand. Options, saved progress and the high score go to records 1, 2 and 3 through
 * GameCanvas.saveRecord and loadRecord. All games share a ten-slot timer pool, a ring of character
 * sprites, floating score effects, a banner and a digit font.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Shared static game state, saving and loading of options, progress and high score,
// and the menu item dispatch tables.
public final class GameState {
    /**
     * Used for every random pick in this class. Most draws mask the sign bit or pass through
     * GameCanvas.absInt before use. Some, such as the pile layout, keep the sign so the value
     * falls on both sides of a centre.
     */
    public static Random random = new Random();
    /**
     * Current branch of the updateState and paintState switches. Values used here include the
     * start-up chain 2 to 5 and 20, loading steps 8 and 81 to 85, play in 11, 12 and 25, menus in
     * 16 and 17, and results in 18, 19, 21 and 22. Any value without a case in updateState resets
     * to 2.
     */
    public static int stage;
    /**
     * True from the moment startMenuMusic starts sound 0 until updateSprites has counted 31000 ms
     * or the music is switched off. While true, startMenuMusic does not start the sound again.
     */
    public static boolean menuMusicPlaying;
    /**
     * Once set, startMenuMusic stays silent until restartMenuMusic or quitToMainMenu clears it
     * again.
     */
    public static boolean menuMusicFinished;
    /**
     * Sound id kept by openPauseMenu: GameCanvas.activePlayer while something plays, otherwise -1.
     * leaveMenu resumes it, except for -1, 10 and 13.
     */
    public static int pausedSoundId;
    /**
     * Stored in record 1 next to the language and the sound switch, and restored by loadOptions.
     */
    public static boolean tutorialDone;
    public static boolean actionDone;
    /**
     * Stays true until loadOptions reads record 1 or applyLanguageSelection confirms a language.
     * Stage 4 opens menu screen 0 instead of screen 1 while it holds.
     */
    public static boolean firstRun = true;
    /**
     * Screen passed to openMenu. At menu level 0, enterCarouselMenu hides the cancel key only on
     * this screen.
     */
    public static byte rootScreen;
    /**
     * Whether record 2 holds progress. It is set from hasProgress in stage 2 and from the result
     * of saveProgressAndConfirm. While it is false, moveCarouselMenu skips entry 1 of level 1
     * screen 8 and entry 5 of level 2 screen 0.
     */
    public static boolean hasSavedProgress;
    /**
     * Draw guard. The menu and game painters draw nothing while it is false. Setup code clears it
     * while it rebuilds layout fields and sets it again when done.
     */
    public static boolean screenReady;
    /**
     * Set by leaveMenu. The next updateState tick then runs with a zero delta and clears it.
     */
    public static boolean resumedFromMenu;
    public static boolean drawGameOnce;
    /**
     * Stage saved by openPauseMenu, which leaveMenu returns to. quitToMainMenu and quitGame
     * release the game only when it is 12.
     */
    public static int returnStage;
    /**
     * True while directionalKeyMap is active for the ring choice in the counter game. leaveMenu
     * restores that map instead of numericKeyMap. openPauseMenu hides the soft keys only while it
     * is false.
     */
    public static boolean directionalKeys;
    /**
     * Set in stage 2 from the loaded font. lineStep is fontHeight + 1, so a font 8 pixels high
     * advances text lines by 9.
     */
    public static int fontHeight;
    public static int lineStep;
    /**
     * Line count of the info text at width 128, measured in initInfoScreen and used to centre that
     * text.
     */
    public static int infoLineCount;
    /**
     * Number of lines the panel text wraps to at frameBoxWidth - 16. The painters pick a vertical
     * offset from it.
     */
    public static int textLines;
    /**
     * Set to 151 in stage 2. Menu layouts centre their panels between y 71 and this value.
     */
    public static int contentBottom;
    /**
     * First text id of the selected game: 98 plus the gameTextCounts of all earlier games.
     */
    public static int titleTextId;
    public static int bodyTextId;
    /**
     * Panel size that the enter and init handlers compute and the painters pass to drawFrameBox.
     */
    public static int frameBoxWidth;
    public static int frameBoxHeight;
    public static int scrollTextWidth;
    public static int scrollX;
    public static int scrollY;
    public static int scrollTicks;
    public static int scrollStep;
    /**
     * Set to 1 by mode menu page 1 and continueTournament, and to 0 by page 2. roundPhase 3,
     * roundPhase 7 and releaseGame branch on it.
     */
    public static byte gameType;
    /**
     * Round rules. Code here treats 2 as team play (teams, currentTeam, addTeamScore), 3 as a
     * single-player run with its own scoring, and 0 and 1 as rounds played in a shuffled turn
     * order.
     */
    public static byte mode;
    /**
     * The choice made on mode page 1. With gameType 1, variant 0 gives three attempts in the jump
     * and tower games, and the in-round result screen in roundPhase 7.
     */
    public static byte variant;
    /**
     * Game id 0 to 13. It selects the branches in reload, draw, disposeStage and the per-game
     * switch of updateState.
     */
    public static byte currentGame;
    /**
     * Starting entry of the level select on screens other than 19. applyLevelSelection stores the
     * last game chosen here.
     */
    public static byte defaultChoice = 12;
    /**
     * Player index used with every per-player array. In mode 2 it is kept equal to the first
     * member of currentTeam when turns change.
     */
    public static byte currentPlayer;
    public static byte currentTeam;
    /**
     * Length used by allocateBuffers and stage 11 for every per-player array.
     */
    public static byte playerCount;
    public static int[] twoPlayerPoints;
    public static int[] threePlayerPoints;
    public static int[] fourPlayerPoints;
    public static int[] teamPoints;
    /**
     * Per-player score of the current round. Stage 11 fills it with -1 to mark "not set"; setScore
     * never stores a negative value, and roundPhase 7 turns any remaining -1 into 0.
     */
    public static long[] roundScores;
    /**
     * Running total per player. Only entry 0 goes into record 2. findWinner compares these totals
     * with winningScore.
     */
    public static long[] totalScores;
    public static int[] wheelBonuses;
    /**
     * Negative amounts routed here by setScore and addScore. In mode 3, roundPhase 7 adds them
     * into roundScores.
     */
    public static int[] penalties;
    /**
     * Copied from GameCanvas.codeValue in confirmWinningScore; adjustWinningScore keeps that value
     * between 100 and 1000 in steps of 100. findWinner accepts only totals at least this large.
     */
    public static int winningScore;
    /**
     * 500 until loadHighScore reads record 3. saveHighScore writes it back as one int.
     */
    public static int highScore;
    /**
     * Stored in record 2 and passed to GameCanvas.startEndScreen in stage 21.
     */
    public static boolean newHighScore;
    /**
     * Game ids in play order. loadProgress sets currentGame to gameOrder[gameIndex].
     */
    public static byte[] gameOrder;
    public static byte gameIndex;
    /**
     * Set by findWinner when the best qualifying total is shared. Confirming mode page 2 clears
     * it.
     */
    public static boolean tieBreak;
    /**
     * Character slot 0 to 3 of each player. It indexes slots, slotAnimations and the per-slot
     * sprite tables of the games.
     */
    public static byte[] characterTypes;
    /**
     * Per player, true while that player is still in the current round. Stage 11 sets every entry
     * to true.
     */
    public static boolean[] stillIn;
    /**
     * Two rows of two player indices, one row per team, with -1 for an empty place.
     */
    public static byte[][] teams;
    public static int[] bonusPoints;
    public static int[] bonusMultipliers;
    /**
     * A permutation of player indices built by shuffleTurnOrder. nextEnabled walks it cyclically.
     */
    public static byte[] turnOrder;
    /**
     * One flag per game id. On level-select screen 9, an unlocked game shows its text at
     * titleTextId + 2 instead of titleTextId + 1.
     */
    public static boolean[] unlocked;
    /**
     * How many consecutive text ids each game owns, starting at id 98 for game 0. The running sum
     * gives each game's first id.
     */
    public static byte[] gameTextCounts;
    public static Image logoImage;
    public static Image[] softKeyIcons;
    /**
     * Corner images as [style][row][column], for style 0 or 1, filled by loadFrameImages.
     */
    public static Image[][][] frames;
    /**
     * Arrow images as [style][direction 0 to 3], filled on request by loadFrameImages.
     */
    public static Image[][] arrowImages;
    public static Image hudFrameImage;
    /**
     * Cleared in roundPhase 2 and set in roundPhase 3. Once the banner has closed, roundPhase 4
     * uses it to choose between play and the next turn.
     */
    public static boolean turnEnded;
    /**
     * Lives in the jump and tower games: 3 for gameType 1 with variant 0, otherwise 1.
     */
    public static int attempts;
    public static int offsetU;
    public static byte startingTeam;
    /**
     * Round sub-state inside stage 12. 1 and 9 are the turn screen, 2 round setup, 3 end of turn,
     * 4 and 6 banners before play or after a turn, 5 play, 7 results, 8 the ring choice and 10 the
     * in-round score screen. releaseGame sets -1.
     */
    public static int roundPhase;
    public static int points;
    public static boolean attacking;
    public static boolean canExit;
    public static boolean attacking2;
    public static Sprite player;
    public static Sprite enemy;
    public static Sprite ally;
    public static Sprite ball;
    public static Sprite[] sprites;
    /**
     * Per-game coordinate table. The pile game uses 40 entries (x in 0..19, y in 20..39); the
     * tower game uses 34 (x in 0..16, y in 17..33).
     */
    public static int[] positions;
    public static Image background2;
    public static Image transitionImage;
    public static Image iconC;
    public static int timeAccumulator;
    public static int countdownLength;
    public static int elapsed3;
    public static int delayValue;
    public static int startSpeed;
    public static int active;
    public static int hits;
    public static int bonus;
    public static int delay;
    public static int shotSpeed;
    public static int mainTimer;
    public static int auxTimer;
    public static int extraTimer;
    public static int objectX;
    public static int bonus2;
    public static int baseX;
    public static int baseY;
    public static int hitWidth;
    public static int hitHeight;
    public static int energy;
    public static int spriteY;
    /**
     * Step within roundPhase 5. Each game numbers its own steps, as described at its update
     * method.
     */
    public static int gamePhase;
    public static int gameStep;
    public static int ballReady;
    public static Sprite bannerSprite;
    public static Sprite loadingSprite;
    public static Sprite leftLabel;
    public static Sprite rightLabel;
    public static Sprite cursorSprite;
    public static Sprite hudIconSprite;
    public static Sprite upArrow;
    public static Sprite downArrow;
    public static Sprite rightArrow;
    public static Sprite leftArrow;
    public static Sprite markedSlotMarker;
    public static Sprite slotMarker;
    public static Sprite bonusBackdrop;
    public static Sprite wheelBonusBackdrop;
    /**
     * Pose animations as [slot 0..3][pose 0..4]. Rows are created once in the static initializer;
     * entries are loaded and released on demand.
     */
    public static Animation[][] slotAnimations;
    /**
     * The four character sprites, loaded in stage 84 from resources 512 to 515.
     */
    public static Sprite[] slots;
    /**
     * Per-slot milliseconds until the idle animation plays again. updateCharacters counts them
     * down.
     */
    public static long[] deadlines;
    public static short[] playerBounds;
    public static short[] spriteBounds;
    public static int[][] drops;
    public static Image[] dropImages;
    public static int[][] platforms;
    public static int[] platformPoints;
    /**
     * Hammer-game timer slot for the ally's random shaking, or -1 when none is running.
     */
    public static int jitterTimer;
    /**
     * Milliseconds the white flash of the hammer game has lasted so far.
     */
    public static int flashElapsed;
    public static int doorY;
    public static int doorState;
    /**
     * Tower block state per slot: -1 free, 0 held by the character, 5 just released, 1 falling, 2
     * landed, 4 toppling, 6 sliding off.
     */
    private static byte[] blockStates;
    public static int totalScore;
    public static short[] pendingCommand;
    public static int savedSpacing;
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
    
    public static byte menuChoice;
    public static Sprite[] moverSprites;
    public static int[] guesses;
    public static short[] moverBounds;
    public static int menuCount;
    public static int[] moverKinds;
    public static int[][] movers;
    public static int mapX;
    public static int mapY;
    public static int mapWidth;
    public static int mapHeight;
    public static boolean hitFlag;
    /**
     * In mode 3 of the hammer game, the number of picks that went to lanes 2 or 3.
     */
    public static int highLanePicks;
    public static byte mapLayer;
    public static int gridX;
    public static int gridY;
    public static Image gridImage;
    public static int gridColumns;
    
    public static int gridCellWidth;
    public static int gridCellHeight;
    public static boolean gridDirty;
    public static int[] gridValues;
    public static int gridSelection;
    private static Image gaugeFrameImage;
    private static Image gaugeCapImage;
    public static int digitHeight;
    public static int maxGlyphWidth;
    /**
     * Glyphs as [font 0 or 1][13]: digits 0 to 9 at their own index, 10 an extra symbol, 11 minus
     * and 12 plus.
     */
    public static Image[][] digitImages;
    /**
     * Menu level: 0 is the start-up menu that stage 4 opens, 1 the one stage 1 and quitToMainMenu
     * open, and 2 the one openPauseMenu opens.
     */
    public static int menuLevel;
    /**
     * Highlighted entry of the current screen. Handlers copy it into menu[1].
     */
    private static short currentChoice;
    /**
     * Number of entries of the current screen, taken from the length of
     * GameCanvas.scene[itemIndex].
     */
    private static int entryCount;
    /**
     * Left edge of the centred panel. Set to 13, so the panel is 102 wide.
     */
    private static int panelX;
    public static int contentY;
    public static int textY;
    /**
     * When true, the text screen starts below a title panel of frameBoxHeight.
     */
    public static boolean showTitle;
    public static int scrollBarMargin;
    public static int textAreaTop;
    public static int textAreaWidth;
    public static int textAreaHeight;
    public static int totalLineCount;
    public static int visibleLineCount;
    public static int visibleLineEnd;
    /**
     * Set by setAnimatedMenuSprites. updateSprites animates the cursor, the labels and the loading
     * sprite only while their flags are set.
     */
    private static boolean hasCursor;
    private static boolean hasButtons;
    private static boolean hasTitle;
    /**
     * Milliseconds the menu music has played, counted in updateSprites.
     */
    private static long elapsedTime;
    public static boolean canScrollUp;
    public static boolean canScrollDown;
    /**
     * Menu decoration sprite currently crossing the screen: player, enemy, ally or ball.
     */
    private static Sprite activeSprite;
    private static boolean menuSpritesLoaded;
    /**
     * How long the menu ball has rested at the top, compared against ballWaitTime.
     */
    private static long ballWaitElapsed;
    private static long ballWaitTime;
    /**
     * Level and screen that stage 16 hands to loadAndOpenMenu. Stage 20 and stage 4 treat
     * nextMenuScreen -1 as no menu.
     */
    public static int nextMenuLevel;
    public static byte nextMenuScreen;
    /**
     * When true, paintBackground draws titleImage at the top of the screen.
     */
    public static boolean showTitleImage;
    /**
     * Thirteen slots matching hudIconPaths. loadHudIcons fills only the icons asked for.
     */
    private static Image[] hudIcons;
    /**
     * drawSoftKeys draws each icon only while its flag is set. tickBlink toggles the flags, and
     * banners and menus set them.
     */
    public static boolean leftKeyShown;
    public static boolean rightKeyShown;
    /**
     * Milliseconds since the last blink toggle. It restarts in setSoftKeys.
     */
    private static long blinkElapsed;
    private static String[] hudIconPaths;
    private static Sprite hitEffectSprite;
    private static Image hitEffectImage;
    /**
     * Four floating score effects. effectPositions holds x at index k and base y at k + 4, and
     * effectOffsetY holds the rise.
     */
    private static int[] effectPositions;
    private static int[] effectOffsetY;
    private static int[] effectValues;
    private static long[] effectStartTimes;
    private static StringBuffer effectText;
    /**
     * Centre of the ring when ringRadius is not -1.
     */
    public static int ringCenterX;
    public static int ringCenterY;
    public static boolean ringHasMarkers;
    /**
     * Number of ring places. removeActor lowers it.
     */
    public static byte ringSize;
    public static Sprite[] ringActors;
    /**
     * Per place, true once the place is marked. Marked places draw markedSlotMarker.
     */
    public static boolean[] ringMarked;
    /**
     * Slot index that sits at ring position 0, or -1 until addActor fills slot 0.
     */
    public static byte ringFront;
    /**
     * Base angle in degrees for ring position 0. ringTurnAngle is added while the ring turns.
     */
    public static int ringAngle;
    public static int ringTurnAngle;
    /**
     * 1 turns forward, 2 backward, 3 holds still.
     */
    public static byte ringMotion;
    /**
     * Ring radius in pixels, or -1 for the fixed four-corner layout.
     */
    public static short ringRadius;
    /**
     * Text id drawn at ringCenterY under the ring, or -1 for none.
     */
    public static int ringTextId;
    public static Image ringEmptyImage;
    public static boolean ringKeysEnabled;
    /**
     * Slot at which a ring turn stops, or -1 to stop after one step.
     */
    public static int ringStopSlot;
    /**
     * Ten-slot timer pool, one entry per slot in every array. allocTimer claims a slot and
     * updateTimer or the hammer game advances it.
     */
    public static long[] timerElapsed;
    public static boolean[] timerFirstTick;
    public static int[] timerValues;
    public static int[] timerCountdowns;
    public static boolean[] timerDone;
    public static int[] timerPeriods;
    public static boolean[] timerCountsDown;
    public static int[] timerSteps;
    public static int[] timerEndValues;
    public static boolean[] timerInUse;
    /**
     * Banner state: text id, lifetime in ms (0 means closed by a key), elapsed ms, closing key or
     * -1, and whether it shows.
     */
    public static int bannerTextId;
    public static int bannerDuration;
    public static int bannerElapsed;
    public static int bannerCloseKey;
    public static boolean bannerShown;
    /**
     * Two decoration images shared by every particle row.
     */
    public static Image[] particleImages;
    /**
     * One row per particle: kind 0 to 4, x, y, a value 1 to 3, and a fifth column left 0 here.
     */
    public static int[][] particles;
    public static byte[] itemSelectable;
    public static int[][] numericKeyMap;
    public static int[][] directionalKeyMap;
    public static int[][] fullKeyMap;
    /**
     * Milliseconds spent on the current timed title stage.
     */
    private static long titleElapsed;
    public static Image titleImage;
    public static Image bgImage;
    public static Image infoImage;
    public static int activeActor;
    public static Image arrowImage;
    public static int bonusTotal;
    public static int baseFirstSpeed;
    public static int baseSecondSpeed;
    public static int groupTurn;
    public static int playerTurn;
    public static int boxWidth;
    public static boolean carrierOffScreen;
    public static int meterDirection;
    public static int missWidth;
    public static int currentTimerValue;
    public static int curvature;
    public static int difficulty;
    public static int dropHeight;
    public static int dropWidth;
    public static int endDelay;
    public static int tileColumns;
    public static int missCount;
    public static int launchPeakY;
    public static boolean playStarted;
    public static int enemyRow;
    public static int[] rowShifts;
    public static int tileRows;
    public static int firstSpeed;
    public static int firstTime;
    public static int groundShift;
    public static int timeoutCount;
    public static int hitInset;
    public static int hitStreak;
    public static int imageBufferSize;
    public static int pauseRoll;
    public static int releaseDelay;
    public static int meterPos;
    public static int missTimer;
    public static byte hitStage;
    public static int missStreak;
    public static int moveRemainder;
    public static boolean multiplayer;
    public static boolean pausedInGame;
    public static int phase;
    public static int pointsGained;
    public static Sprite portraitSprite;
    public static int poseFlag;
    public static int guess;
    public static boolean refreshFlag;
    public static int roundCount;
    public static int score;
    public static int scoreTimer;
    public static Sprite secondarySprite;
    public static int secondSpeed;
    public static int secondTime;
    public static int meterLevel;
    public static int stepX;
    public static int stepY;
    public static int targetStart;
    public static int targetWidth;
    public static int targetY;
    public static int catchLevel;
    public static int waitElapsed;
    public static int windLabelLift;
    public static boolean wonRound;
    public static int flightTimeX;
    public static int flightTimeY;

    static {
        // Four point tables, for 2, 3 and 4 players and for teams, each starting at 50.
        twoPlayerPoints = new int[] {50, 0};
        threePlayerPoints = new int[] {50, 25, 0};
        fourPlayerPoints = new int[] {50, 25, 10, 0};
        teamPoints = new int[] {50, 0};
        highScore = 500;
        bonusPoints = new int[] {10, 20, 25, 50};
        bonusMultipliers = new int[] {15, 20};
        // Indexed by game id 0 to 13, like gameTextCounts below.
        unlocked = new boolean[] {false, false, true, true, false, true, true, false, true, false, false,
                false, true, false};
        // The first twelve counts sum to 32, so game 12's first text id is 98 + 32 = 130.
        gameTextCounts = new byte[] {2, 2, 3, 3, 4, 3, 3, 2, 4, 2, 2, 2, 3, 2};
        softKeyIcons = new Image[2];
        // Rows are created only here. releaseAll and releaseCharacterPoses null out entries but
        // keep the rows, so loadCharacterPoses can refill them.
        slotAnimations = new Animation[4][5];
        // Four slots, matching the fixed bound of 4 in indexOfSprite.
        slots = new Sprite[4];
        // One idle countdown per character slot. releaseAll sets the array to null.
        deadlines = new long[4];
        jitterTimer = 0;
        // Entry 4 of hudIconPaths is null. loadHudIcons creates hudIconSprite for it, and
        // drawHudFrame draws that sprite for icon 4.
        hudIcons = new Image[13];
        hudIconPaths = new String[] {"/h2.png", "/h3.png", "/h4.png", "/h5.png", null, "/h7.png", "/h8.png",
                "/s1.png", "/s2.png", "/s3.png", "/s4.png", "/s5.png", "/s7.png"};
        // Eight entries: x for the four effects, then their base y.
        effectPositions = new int[8];
        effectOffsetY = new int[4];
        effectValues = new int[4];
        effectStartTimes = new long[4];
        // Every timer array has 10 entries, matching the loops in allocTimer and freeAllTimers.
        timerElapsed = new long[10];
        timerFirstTick = new boolean[10];
        timerValues = new int[10];
        timerCountdowns = new int[10];
        timerDone = new boolean[10];
        timerPeriods = new int[10];
        timerCountsDown = new boolean[10];
        timerSteps = new int[10];
        timerEndValues = new int[10];
        timerInUse = new boolean[10];
        itemSelectable = new byte[] {0, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        // Key tables: each row starts with an action id followed by the key codes bound to it.
        // Action 4 lists every digit except KEY_NUM5, which is bound to action 5 in the next row.
        // Negative codes are device-specific.
        numericKeyMap = new int[][] {
                {4, Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4, Canvas.KEY_NUM6,
                        Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9, Canvas.KEY_NUM0, Canvas.KEY_STAR,
                        Canvas.KEY_POUND},
                // The fire row binds KEY_NUM5 and two negative codes to action 5. The same action
                // id 5 appears in all three key tables.
                {5, Canvas.KEY_NUM5, -6, -5, Canvas.KEY_NUM5},
                {6, -7}};
        // Directional layout: actions 2 and 3 take a negative code or the side digits 4 and 6,
        // with no up or down rows.
        directionalKeyMap = new int[][] {
                {2, -3, Canvas.KEY_NUM4},
                {3, -4, Canvas.KEY_NUM6},
                {5, Canvas.KEY_NUM5, -6, -5, Canvas.KEY_NUM5},
                {6, -7}};
        // Full layout adds actions 0 and 1, bound to a negative code or the digits 2 and 8.
        // Left, right, fire and back match the directional table.
        fullKeyMap = new int[][] {
                {0, -1, Canvas.KEY_NUM2},
                {1, -2, Canvas.KEY_NUM8},
                {2, -3, Canvas.KEY_NUM4},
                {3, -4, Canvas.KEY_NUM6},
                {5, -6, Canvas.KEY_NUM5, -5, Canvas.KEY_NUM5},
                {6, -7}};
        titleImage = null;
        bgImage = null;
        infoImage = null;
    }

    /**
     * Writes record 1 in the order loadOptions reads it: language byte, soundOn, tutorialDone. The
     * streams are closed only after GameCanvas.saveRecord has received the buffer. Any IOException
     * is dropped and the caller is not told.
     */
    private static final void saveOptions() {
        try {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(data);
            output.writeByte(GameCanvas.language);
            output.writeBoolean(GameCanvas.soundOn);
            output.writeBoolean(tutorialDone);
            output.flush();
            data.flush();
            GameCanvas.saveRecord(1, data);
            output.close();
            data.close();
        } // End of try.
        catch (IOException e) {
        } // End of catch.
    }

    /**
     * Returns early when GameCanvas.loadRecord(1) yields null, leaving the defaults and firstRun
     * true. On a short record, fields read before the failing read keep their new values, and
     * firstRun is not cleared.
     */
    private static final void loadOptions() {
        try {
            ByteArrayInputStream data = GameCanvas.loadRecord(1);
            if (data == null) {
                return;
            }

            DataInputStream input = new DataInputStream(data);
            // Record 1 layout: a byte for language, then booleans for soundOn and
            // tutorialDone, 3 bytes in all. The order must match saveOptions.
            GameCanvas.language = input.readByte();
            GameCanvas.soundOn = input.readBoolean();
            tutorialDone = input.readBoolean();
            input.close();
            data.close();
            firstRun = false;
        } // End of try.
        catch (IOException e) {
        } // End of catch.
    }

    /**
     * Saves progress to record 2 and returns false only on IOException. characterTypes,
     * totalScores and gameOrder must be non-null, and the first two need at least one element. A
     * null array or an empty totalScores (for example after allocateBuffers ran with playerCount
     * 0) throws an exception that is not caught here.
     */
    private static final boolean saveProgress() {
        // saveProgressAndConfirm stores the result in hasSavedProgress, so a false return leaves
        // the saved-game entries of the menus skipped.
        try {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(data);
            // Record 2 layout, which loadProgress must read in the same order: a byte for
            // characterTypes[0], a long for totalScores[0], a byte for gameIndex, one byte per
            // gameOrder entry, then a boolean for newHighScore. With a 5-entry gameOrder that is 1
            // + 8 + 1 + 5 + 1 = 16 bytes.
            output.writeByte(characterTypes[0]);
            output.writeLong(totalScores[0]);
            output.writeByte(gameIndex);
            for (int i = 0; i < gameOrder.length; ++i) {
                output.writeByte(gameOrder[i]);
            }
            output.writeBoolean(newHighScore);
            output.flush();
            data.flush();
            // The whole buffer goes to GameCanvas.saveRecord before the streams are closed.
            GameCanvas.saveRecord(2, data);
            output.close();
            data.close();
            return true;
        } // End of try.
        catch (IOException e) {
            return false;
        } // End of catch.
    }

    /**
     * Restores record 2 and does nothing if the record is absent. Fields are assigned as they are
     * read, so a read error partway leaves the earlier ones already replaced. characterTypes and
     * totalScores become one-element arrays, discarding whatever allocateBuffers built.
     */
    private static final void loadProgress() {
        try {
            ByteArrayInputStream data = GameCanvas.loadRecord(2);
            if (data == null) {
                return;
            }

            DataInputStream input = new DataInputStream(data);
            // Only player 0's character and total are restored, so continueTournament sets
            // playerCount to 1 before calling this.
            characterTypes = new byte[1];
            characterTypes[0] = input.readByte();
            totalScores = new long[1];
            totalScores[0] = input.readLong();
            gameIndex = input.readByte();
            // The record stores as many bytes as gameOrder held at save time, but this length
            // comes from GameCanvas.countColumn((byte)3) now. If the two differ, every later field
            // is read from the wrong offset or the read runs off the end of the record.
            gameOrder = new byte[GameCanvas.countColumn((byte)3)];
            for (int i = 0; i < gameOrder.length; ++i) {
                gameOrder[i] = input.readByte();
            }
            // gameIndex comes straight from the record and is used as an index with no range
            // check. An out-of-range value throws ArrayIndexOutOfBoundsException, which the
            // IOException handler below does not catch.
            currentGame = gameOrder[gameIndex];
            newHighScore = input.readBoolean();
            input.close();
            data.close();
        } // End of try.
        catch (IOException e) {
        } // End of catch.
    }

    /**
     * Reports true when record 2 exists and its first byte can be read. The remaining fields are
     * not checked here, so a short record still counts, and loadProgress then stops at its first
     * failing read.
     */
    private static final boolean hasProgress() {
        try {
            ByteArrayInputStream data = GameCanvas.loadRecord(2);
            if (data == null) {
                return false;
            }

            DataInputStream input = new DataInputStream(data);
            input.readByte();
            input.close();
            data.close();
            return true;
        } // End of try.
        catch (IOException e) {
            return false;
        } // End of catch.
    }

    /**
     * Writes highScore as a single int to record 3. An IOException is swallowed.
     */
    public static final void saveHighScore() {
        // Called with no error result. A failed save keeps the in-memory highScore only.
        try {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(data);
            output.writeInt(highScore);
            output.flush();
            data.flush();
            GameCanvas.saveRecord(3, data);
            output.close();
            data.close();
        } // End of try.
        catch (IOException e) {
        } // End of catch.
    }

    /**
     * Record 3 holds one int (4 bytes) written by saveHighScore. A missing record leaves
     * highScore unchanged.
     */
    private static final void loadHighScore() {
        try {
            ByteArrayInputStream data = GameCanvas.loadRecord(3);
            if (data == null) {
                return;
            }

            DataInputStream input = new DataInputStream(data);
            try {
                highScore = input.readInt();
            } // End of try.
            catch (IOException e) {
                // A present but short record falls back to 500, the same value the static
                // initializer gives highScore.
                highScore = 500;
            } // End of catch.
            input.close();
            data.close();
        } // End of try.
        catch (IOException e) {
        } // End of catch.
    }

    /**
     * params[0] is the item type 0 to 9, the same numbering that initMenuItem, moveMenuItem and
     * activateMenuItem use; any other type draws nothing. The whole array is passed on, so each
     * painter can read its own entries, such as the selection in params[1].
     */
    public static final void drawMenuItem(Graphics graphics, short[] params) {
        switch (params[0]) {
        case 0:
            paintDialog(graphics, params);
            break;
        case 1:
            drawCarouselMenu(graphics, params);
            break;
        case 2:
            drawModeMenu(graphics, params);
            break;
        case 3:
            drawLevelSelect(graphics, params);
            break;
        case 4:
            drawLanguageMenu(graphics, params);
            break;
        case 5:
            drawCharacterMenu(graphics, params);
            break;
        case 6:
            drawWinningScore(graphics, params);
            break;
        case 7:
            paintTextScreen(graphics, params);
            break;
        case 8:
            paintInfoScreen(graphics, params);
            break;
        case 9:
            paintScoreScreen(graphics, params);
        } // End of switch.
    }

    /**
     * Runs when a screen of this item type is shown. Every handler except enterCharacterMenu
     * clears screenReady while it recomputes layout fields and sets it again at the end.
     */
    public static final void initMenuItem(short[] commandData) {
        switch (commandData[0]) {
        case 0:
            initDialog(commandData);
            break;
        case 1:
            enterCarouselMenu(commandData);
            break;
        case 2:
            enterModeMenu(commandData);
            break;
        case 3:
            enterLevelSelect(commandData);
            break;
        case 4:
            enterLanguageMenu(commandData);
            break;
        case 5:
            enterCharacterMenu(commandData);
            break;
        case 6:
            enterWinningScore(commandData);
            break;
        case 7:
            initTextScreen(commandData);
            break;
        case 8:
            initInfoScreen(commandData);
            break;
        case 9:
            initScoreScreen(commandData);
        } // End of switch.
    }

    /**
     * params[0] selects the confirm handler. Ids 0, 7 and 8 and any id outside 0 to 9 do nothing.
     */
    public static final void activateMenuItem(short[] params) {
        switch (params[0]) {
        case 0:
            break;
        case 1:
            activateSelection(params);
            break;
        case 2:
            applyModeSelection(params);
            break;
        case 3:
            applyLevelSelection(params);
            break;
        case 4:
            applyLanguageSelection(params);
            break;
        case 5:
            applyCharacterSelection(params);
            break;
        case 6:
            confirmWinningScore(params);
            break;
        case 7:
        case 8:
            break;
        case 9:
            followMenuLink(params);
        } // End of switch.
    }

    /**
     * commandData[0] selects the input handler, which receives dx and dy unchanged. Ids 0, 8
     * and 9 do nothing.
     */
    public static final void moveMenuItem(short[] commandData, int dx, int dy) {
        switch (commandData[0]) {
        case 0:
            break;
        case 1:
            moveCarouselMenu(commandData, dx, dy);
            break;
        case 2:
            moveModeMenu(commandData, dx, dy);
            break;
        case 3:
            moveLevelSelect(commandData, dx, dy);
            break;
        case 4:
            moveLanguageMenu(commandData, dx, dy);
            break;
        case 5:
            moveCharacterMenu(commandData, dx, dy);
            break;
        case 6:
            adjustWinningScore(commandData, dx, dy);
            break;
        case 7:
            scrollTextScreen(commandData, dx, dy);
        // Type 7 reaches here after scrollTextScreen and falls into the empty cases 8 and 9, so it
        // ends as if it had a break.
        case 8:
        case 9:
        } // End of switch.
    }

    /**
     * Index 0 and any value above 8 do nothing. Indices 1 and 2 share setSoundOn with opposite
     * arguments.
     */
    public static final void runMenuCommand(int command) {
        switch (command) {
        case 0:
            break;
        case 1:
            setSoundOn(true);
            break;
        case 2:
            setSoundOn(false);
            break;
        case 3:
            continueTournament();
            break;
        case 4:
            startNewTournament();
            break;
        case 5:
            saveProgressAndConfirm();
            break;
        case 6:
            quitToMainMenu();
            break;
        case 7:
            quitGame();
            break;
        case 8:
            // Command 8 only rereads record 3 into highScore. No screen changes.
            loadHighScore();
        } // End of switch.
    }

    /**
     * Reallocates the per-player arrays, dropping their previous contents. It must run again after
     * releaseAll before anything indexes these arrays.
     */
    public static final void allocateBuffers() {
        // Every per-player array is sized by playerCount. It is a byte, so a negative value throws
        // NegativeArraySizeException, and zero gives empty arrays that saveProgress cannot index.
        turnOrder = new byte[playerCount];
        // Allocated in GameCanvas but sized here with the other per-player arrays, so it is
        // rebuilt whenever playerCount changes.
        GameCanvas.playerChallenges = new int[playerCount];
        wheelBonuses = new int[playerCount];
        penalties = new int[playerCount];
        roundScores = new long[playerCount];
        totalScores = new long[playerCount];
        stillIn = new boolean[playerCount];
        // Always 2 by 2, whatever playerCount is. assignTeams fills it with -1 before placing
        // players.
        teams = new byte[2][2];
    }

    /**
     * Returns null so that a caller can dispose a sprite and clear its field in one assignment, as
     * in player = releaseActor(player). A null sprite is skipped.
     */
    public static final Sprite releaseActor(Sprite sprite) {
        if (sprite != null) {
            sprite.dispose();
        }

        return null;
    }

    /**
     * Same pattern as releaseActor, for an animation.
     */
    public static final Animation releaseAnimation(Animation animation) {
        if (animation != null) {
            animation.dispose();
        }

        return null;
    }

    /** The turn and result screens keep no effect resource of their own to free. */
    public static final void releaseEffects() {
    }

    /** The turn-screen text scroller holds no resource to free. */
    public static final void releaseTexts() {
    }

    /**
     * Frees the per-player arrays, animations and slot sprites, then runs the remaining teardown
     * in this order. deadlines is set to null here and nothing shown recreates it, so later use
     * needs a new allocation.
     */
    public static final void releaseAll() {
        turnOrder = null;
        GameCanvas.playerChallenges = null;
        wheelBonuses = null;
        penalties = null;
        roundScores = null;
        totalScores = null;
        stillIn = null;
        teams = null;

        // Rows of animations may be null and are skipped. Each entry is replaced by the null that
        // releaseAnimation returns.
        for (int i = 0; i < slotAnimations.length; ++i) {
            if (slotAnimations[i] != null) {
                for (int j = 0; j < slotAnimations[i].length; ++j) {
                    slotAnimations[i][j] = releaseAnimation(slotAnimations[i][j]);
                }
            }
        }

        // The four character sprites loaded in stage 84 are disposed here too.
        slots[0] = releaseActor(slots[0]);
        slots[1] = releaseActor(slots[1]);
        slots[2] = releaseActor(slots[2]);
        slots[3] = releaseActor(slots[3]);
        deadlines = null;
        // GameCanvas.initText is part of the teardown. The same call also starts text loading in
        // stage 2 and applyLanguageSelection.
        GameCanvas.initText();
        infoImage = null;
        clearSoftKeyIcons();
        clearImages();
        unloadAllFrames();
        Sprite.frameTable = null;
        GameCanvas.unloadFont();
        GameCanvas.loadingDone();
        // All three flags are true here, while releaseGame passes false for the first one.
        GameCanvas.releaseTurnScreen(true, true, true);
        releaseAllSounds();

    }

    /**
     * currentGame chooses which game's resources to free. Values with no case here (0 to 3, 8,
     * 11 and up) free nothing and only request garbage collection.
     */
    public static final void disposeStage() {
        switch (currentGame) {
        case 4:
            TextFormatter.releaseStackGame();
            break;
        case 5:
            TextFormatter.releaseDropGame();
            break;
        case 6:
            releaseTowerGame();
            break;
        case 7:
            TextFormatter.releaseMeterGame();
            break;
        case 9:
            TextFormatter.releaseTileGame();
            break;
        case 10:
            TextFormatter.releaseMoverGame();
            break;
        } // End of switch.

        // Garbage collection is requested for every currentGame, including those with no release
        // case.
        System.gc();
    }

    /**
     * Rebuilds the screen chosen by currentGame (0 to 13; any other value loads nothing).
     * Progress is set to 0 and 100 only when showLoading is true.
     */
    public static final void reload(boolean showLoading) {
        if (showLoading) {
            GameCanvas.setProgress(0);
        }
        // Timers are freed for every selection, before the game-specific loader runs.
        freeAllTimers();
        // Games 4, 5, 7, 8, 9, 10 and 13 are built by TextFormatter; the rest are built by methods
        // in this class.
        switch (currentGame) {
        case 0:
            initJumpGame(showLoading);
            break;
        case 1:
            initPileGame(showLoading);
            break;
        case 2:
            initChaseGame(showLoading);
            break;
        case 3:
            initCounterGame(showLoading);
            break;
        case 4:
            // Without the loading screen, the previous game is ended first so initStackGame starts
            // from a released state.
            if (!showLoading) {
                TextFormatter.releaseStackGame();
            }
            TextFormatter.initStackGame();
            break;
        case 5:
            TextFormatter.initDropGame(showLoading);
            break;
        case 6:
            initTowerGame(showLoading);
            break;
        case 7:
            TextFormatter.initMeterGame(showLoading);
            break;
        case 8:
            TextFormatter.initThrowGame(showLoading);
            break;
        case 9:
            TextFormatter.initTileGame(showLoading);
            break;
        case 10:
            TextFormatter.initMoverGame(showLoading);
            break;
        case 11:
            initPushGame(showLoading);
            break;
        case 12:
            initHammerGame(showLoading);
            break;
        case 13:
            TextFormatter.initCatchGame(showLoading);
        } // End of switch.
        if (showLoading) {
            GameCanvas.setProgress(100);
        }
    }

    /**
     * Tears down the running mini-game. roundPhase goes to -1 first; then HUD icons, sprites,
     * images, timers, the ring, particles, poses, digit fonts, gauge, hit effect and sounds are
     * dropped; disposeStage frees the per-game resources last. It is called from roundPhase 7,
     * from continueTournament at menu level 2, and from quitToMainMenu and quitGame when the pause
     * came from stage 12.
     */
    public static final void releaseGame()
    {
        GameState.roundPhase = -1;
        // HUD icons 0 to 4 and 9 are unloaded before the actors that may draw them are
        // released.
        final byte[] hudIconIds = new byte[6];
        hudIconIds[0] = 0;
        hudIconIds[1] = 1;
        hudIconIds[2] = 2;
        hudIconIds[3] = 3;
        hudIconIds[4] = 4;
        hudIconIds[5] = 9;
        unloadHudIcons(hudIconIds);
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
        GameState.transitionImage = null;
        GameState.iconC = null;
        freeAllTimers();
        GameState.positions = null;
        releaseRing();
        clearParticles();
        // Character poses 1, 4 and 3 are dropped and every slot goes back to pose 0.
        resetCharacterPoses();
        // Both digit fonts are dropped. initScoreScreen and the games reload font 0 when they need
        // it.
        unloadDigitFont(1);
        unloadDigitFont(0);
        releaseGaugeImages();
        releaseHitEffect();
        releaseAllSounds();
        // GameCanvas.releaseTurnScreen runs only when gameType is not 1 and mode is not 3.
        // disposeStage runs last, after every resource above has been dropped.
        if (GameState.gameType != 1) {
            if (GameState.mode != 3) {
                GameCanvas.releaseTurnScreen(false, true, true);
            }
        }
        disposeStage();
    }


    /**
     * Pose 0 is not in the released list, so setCharacterPose(slot, 0) below still finds its
     * animation. A slot whose pose 0 was never loaded is left unchanged by that call.
     */
    public static final void resetCharacterPoses() {
        final byte[] poses = new byte[3];
        poses[0] = 1;
        poses[1] = 4;
        poses[2] = 3;
        for (byte slot = 0; slot < GameState.slots.length; ++slot) {
            releaseCharacterPoses(slot, poses);
            setCharacterPose(slot, 0);
        }
        System.gc();
    }

    /**
     * Compares key with each key pressed this tick and, on a match, calls GameCanvas.clearKeys,
     * which updateState also calls at the end of every tick. In a test such as consumeKey(4) ||
     * consumeKey(5), the second call runs only when key 4 was not found.
     */
    public static final boolean consumeKey(final int key) {
        for (int i = 0; i < GameCanvas.pressedKeyCount; ++i) {
            if (GameCanvas.pressedKeys[i] == key) {
                GameCanvas.clearKeys();
                return true;
            }
        }
        return false;
    }

    
    /**
     * Leaves the current stage for stage 16, with menu level 2 and screen 0 for loadAndOpenMenu.
     * The stage being left goes to returnStage for leaveMenu. The playing sound, if any, is
     * stopped and its id kept in pausedSoundId; with nothing playing, stopSound is called with -1.
     */
    public static final void openPauseMenu() {
        if (!GameState.directionalKeys) {
            hideSoftKeys();
        }
        // returnStage keeps the stage being left before stage is switched to 16.
        GameState.returnStage = GameState.stage;
        if (GameCanvas.playing) {
            GameState.pausedSoundId = GameCanvas.activePlayer;
        }
        else {
            GameState.pausedSoundId = -1;
        }
        stopSound(GameState.pausedSoundId);
        GameState.nextMenuLevel = 2;
        GameState.nextMenuScreen = 0;
        GameState.stage = 16;
    }

    
    public static final boolean checkPauseKey() {
        // rightKeyShown is raised first so that openPauseMenu, through hideSoftKeys, can drop it
        // again when key 6 was pressed.
        GameState.rightKeyShown = true;
        if (consumeKey(6)) {
            openPauseMenu();
            return true;
        }
        return false;
    }

    
    /**
     * Both soft key icons stop drawing, and GameCanvas.repaintNow is called right away.
     */
    public static final void hideSoftKeys() {
        GameState.leftKeyShown = false;
        GameState.rightKeyShown = false;
        GameCanvas.repaintNow();
    }


    /**
     * GameCanvas.chosenPlayerOrder[currentGame] selects the rule: 0 returns the player's own team,
     * 1 the other team, and any other value 0. Example: player 2 in teams[1] gives 1 under rule 0
     * and 0 under rule 1.
     */
    public static final int startingTeamFor(final byte playerIndex) {
        int team = 0;
        switch (GameCanvas.chosenPlayerOrder[GameState.currentGame]) {
            case 0: {
                team = teamOf(playerIndex);
                break;
            }
            case 1: {
                team = invert((byte)teamOf(playerIndex));
                break;
            }
        }
        return team;
    }


    /**
     * Maps 0 to 1 and every other value, -1 included, to 0.
     */
    public static final byte invert(final byte team) {
        byte other;
        if (team == 0) {
            other = 1;
        }
        else {
            other = 0;
        }
        return other;
    }

    /**
     * Returns the player with the highest total that is at least winningScore and above zero. If
     * that maximum is shared, it returns -1. tieBreak is set by any tie on the way, even one a
     * later higher score overrides.
     */
    public static final byte findWinner() {
        // Example: winningScore 40 and totals 30, 50 and 50. Player 0 is below the limit, player 1
        // becomes the winner with best 50, and player 2 equals it, so the result is -1 and
        // tieBreak is set. A qualifying total of 0 sets tieBreak without ever winning.
        long best = 0L;
        byte winner = -1;
        for (int i = 0; i < GameState.playerCount; ++i) {
            if (GameState.totalScores[i] >= GameState.winningScore) {
                if (GameState.totalScores[i] > best) {
                    winner = (byte)i;
                    best = GameState.totalScores[i];
                }
                else if (GameState.totalScores[i] == best) {
                    winner = -1;
                    GameState.tieBreak = true;
                }
            }
        }
        return winner;
    }

    
    /**
     * Builds turnOrder as a permutation of 0..playerCount-1 with pinnedPlayer pinned first (mode table
     * 0) or last (mode table 1). For any other table value nothing is pinned and all positions are drawn
     * at random. pinnedPlayer must lie in 0..playerCount-1, or some other value is left without a place.
     */
    public static final void shuffleTurnOrder(final byte pinnedPlayer) {
        boolean redraw = true;
        byte drawn = 0;
        byte firstPos = 0;
        // lastPos is the last position still to fill. Rule 1 pins the player there and moves
        // lastPos one earlier.
        byte lastPos = (byte)(GameState.playerCount - 1);
        final byte[] placed = new byte[GameState.playerCount];
        byte placedCount = 0;
        switch (GameCanvas.chosenPlayerOrder[GameState.currentGame]) {
            case 0: {
                GameState.turnOrder[0] = pinnedPlayer;
                firstPos = 1;
                placed[0] = pinnedPlayer;
                placedCount = 1;
                break;
            }
            case 1: {
                GameState.turnOrder[GameState.playerCount - 1] = pinnedPlayer;
                lastPos = (byte)(GameState.playerCount - 2);
                placed[0] = pinnedPlayer;
                placedCount = 1;
                break;
            }
        }
        // Rejection sampling: draws repeat until one is not among the first placedCount entries of
        // placed. This finishes because exactly as many unused values remain as positions still to fill.
        for (byte pos = firstPos; pos <= lastPos; ++pos) {
            while (redraw) {
                // nextInt() % playerCount lies between -(playerCount - 1) and playerCount - 1, so
                // absInt gives 0 to playerCount - 1. Example with 4 players and player 2 pinned
                // first: positions 1 to 3 get 0, 1 and 3 in random order.
                drawn = (byte)GameCanvas.absInt(GameState.random.nextInt() % GameState.playerCount);
                if (!containsBefore(drawn, placed, placedCount)) {
                    redraw = false;
                }
            }
            placed[placedCount++] = drawn;
            GameState.turnOrder[pos] = drawn;
            redraw = true;
        }
    }

    
    /**
     * Only the first count entries are checked. The rest of the array still holds zeros before it
     * is filled, and those zeros would otherwise match player 0.
     */
    public static final boolean containsBefore(final byte value, final byte[] values, final int count) {
        for (int i = 0; i < count; ++i) {
            if (values[i] == value) {
                return true;
            }
        }
        return false;
    }

    
    /**
     * Counts true entries over the whole stillIn array, whose length allocateBuffers sets to
     * playerCount.
     */
    public static final int countEnabled() {
        int count = 0;
        for (int i = 0; i < GameState.stillIn.length; ++i) {
            if (GameState.stillIn[i]) {
                ++count;
            }
        }
        return count;
    }

    
    /**
     * Returns enabled indices in ascending order. The do-while reads stillIn[0] unconditionally,
     * so stillIn must not be empty.
     */
    public static final byte[] getEnabledIndices() {
        // Example: stillIn {true, false, true} gives {0, 2}.
        final byte[] indices = new byte[countEnabled()];
        byte count;
        byte playerIndex = count = 0;
        do {
            if (GameState.stillIn[playerIndex]) {
                indices[count] = playerIndex;
                ++count;
            }
        } while (++playerIndex < GameState.stillIn.length);
        return indices;
    }

    
    /**
     * Same result as nextEnabled. The turn-ending code uses it to find who plays after
     * currentPlayer.
     */
    public static final byte getNextIndex(final byte playerIndex) {
        return nextEnabled(playerIndex);
    }

    
    /**
     * Negative values go to penalties instead of the score, so a score set here is never negative.
     */
    public static final void setScore(final byte playerIndex, final int amount) {
        // Example: setScore(p, 25) stores 25. setScore(p, -5) leaves roundScores alone and
        // overwrites penalties with -5, replacing the old value rather than adding to it.
        if (amount >= 0) {
            GameState.roundScores[playerIndex] = amount;
        }
        else {
            GameState.penalties[playerIndex] = amount;
        }
    }

    
    /**
     * Example: a score of -1 and an amount of 1 give 1. Amounts of -25 twice leave the score and
     * bring penalties to -50.
     */
    public static final void addScore(final byte playerIndex, final int amount) {
        // A negative score is lifted to 0 before adding. Zero or negative amount goes to penalties
        // and leaves the score alone.
        if (GameState.roundScores[playerIndex] < 0L) {
            GameState.roundScores[playerIndex] = 0L;
        }
        if (amount > 0) {
            GameState.roundScores[playerIndex] += amount;
        }
        else {
            GameState.penalties[playerIndex] += amount;
        }
    }

    
    /**
     * Applies setScore to every player whose teamOf equals team. With team -1 this reaches every
     * player that assignTeams did not place.
     */
    public static final void setTeamScore(final byte team, final int amount) {
        for (int i = 0; i < GameState.playerCount; ++i) {
            if (team == teamOf((byte)i)) {
                setScore((byte)i, amount);
            }
        }
    }

    
    /**
     * Team version of addScore, using the same teamOf match as setTeamScore.
     */
    public static final void addTeamScore(final byte team, final int amount) {
        for (int i = 0; i < GameState.playerCount; ++i) {
            if (team == teamOf((byte)i)) {
                addScore((byte)i, amount);
            }
        }
    }

    
    /**
     * In mode 2, every player whose teamOf matches is cleared too, including other -1 players when
     * playerIndex is unassigned.
     */
    public static final void disablePlayer(final byte playerIndex) {
        GameState.stillIn[playerIndex] = false;
        if (GameState.mode == 2) {
            // in team mode the whole team of the player drops out
            for (int i = 0; i < GameState.playerCount; ++i) {
                if (teamOf(playerIndex) == teamOf((byte)i)) {
                    if (GameState.stillIn[i]) {
                        GameState.stillIn[i] = false;
                    }
                }
            }
        }
    }


    // splits the players at random into two teams of at most two
    public static final void assignTeams() {
        // Example with 3 players who all draw team 0: players 0 and 1 fill teams[0], player 2
        // overflows into teams[1][0], and teams[1][1] stays -1. With at most 4 players, the
        // overflow row always has room.
        for (int i = 0; i < 2; ++i) {
            for (int j = 0; j < 2; ++j) {
                GameState.teams[i][j] = -1;
            }
        }
        int team0Size = 0;
        int team1Size = 0;
        for (int k = 0; k < GameState.playerCount; ++k) {
            // absInt of nextInt() % 2 gives 0 or 1.
            final byte team = (byte)GameCanvas.absInt(GameState.random.nextInt() % 2);
            if (team == 0) {
                if (team0Size < 2) {
                    GameState.teams[team][team0Size++] = (byte)k;
                }
                else {
                    GameState.teams[1][team1Size++] = (byte)k;
                }
            }
            else if (team1Size < 2) {
                GameState.teams[team][team1Size++] = (byte)k;
            }
            else {
                GameState.teams[0][team0Size++] = (byte)k;
            }
        }
    }

    
    public static final int teamOf(final byte playerIndex) {
        int team;
        int i;
        // Scans teams row by row. The first place holding playerIndex gives its row as the team.
        for (team = 0, i = 0; i < 2; ++i) {
            for (int j = 0; j < 2; ++j) {
                if (playerIndex == GameState.teams[i][j]) {
                    team = i;
                    return team;
                }
            }
        }
        // Players not placed by assignTeams report -1. startingTeamFor then inverts that to 0.
        team = -1;
        return team;
    }

    
    /**
     * Walks turnOrder cyclically from playerIndex's position to the next enabled player, returning
     * playerIndex itself if it is the only one. playerIndex must appear in turnOrder, and at least
     * one player must be enabled, since the loop only exits by returning.
     */
    public static final byte nextEnabled(final byte playerIndex) {
        int i;
        for (i = 0; i < GameState.playerCount; ++i) {
            if (GameState.turnOrder[i] == playerIndex) {
                break;
            }
        }
        do {
            if (++i == GameState.playerCount) {
                i = 0;
            }
            if (GameState.stillIn[GameState.turnOrder[i]]) {
                return GameState.turnOrder[i];
            }
        } while (i < GameState.playerCount);
        return -1;
    }

    
    /**
     * Compares by reference. Returns the slot 0 to 3 that holds sprite, or 4 when none does.
     */
    public static final byte indexOfSprite(final Sprite sprite) {
        byte slot;
        for (slot = 0; slot < 4 && GameState.slots[slot] != sprite; ++slot) {}
        return slot;
    }


    /**
     * The last matching player wins. The result is -1 when no player uses the sprite's slot.
     */
    public static final byte findPlayerOf(final Sprite sprite) {
        // A sprite outside the slots gives slot 4, which no characterType equals, so the result is
        // -1.
        final byte slot = indexOfSprite(sprite);
        int owner = -1;
        for (int i = 0; i < GameState.playerCount; ++i) {
            if (GameState.characterTypes[i] == slot) {
                owner = i;
            }
        }
        return (byte)owner;
    }


    /**
     * Scans the same values downward, returning the largest one no player's score holds, or -1
     * when all four are taken.
     */
    public static final int highestFreePoints() {
        // Example with two players scoring 50 and 25: both are taken, so 10 is returned. A -1 or
        // any other score matches none of the four values and blocks nothing.
        final byte[] values = new byte[4];
        values[0] = 0;
        values[1] = 10;
        values[2] = 25;
        values[3] = 50;
        int index = values.length;
        while (--index >= 0) {
            boolean taken = false;
            for (int i = 0; i < GameState.playerCount; ++i) {
                if (GameState.roundScores[i] == values[index]) {
                    taken = true;
                }
            }
            if (!taken) {
                return values[index];
            }
        }
        return -1;
    }


    /**
     * Does nothing in mode 3. Callers set roundPhase 6 right after it, and roundPhase 6 ends the
     * round once countEnabled reaches 0.
     */
    public static final void finishWonTurn() {
        if (GameState.mode == 3) {
            return;
        }
        // Two players left in mode 2 or one left in mode 0 means the current player drops out.
        // Otherwise only startBanner(46, -1) is applied.
        if ((GameState.mode == 2 && countEnabled() == 2) || (GameState.mode == 0 && countEnabled() == 1)) {
            disablePlayer(GameState.currentPlayer);
        }
        else {
            startBanner(46, -1);
        }
    }

    
    /**
     * Does nothing in mode 3. In mode 0 the loser banner for currentPlayer follows while anyone is
     * still in. Mode 1 gets no action here.
     */
    public static final void finishLostTurn() {
        if (GameState.mode == 3) {
            return;
        }
        // With one player left, the next player is dropped only if it sits before currentPlayer in
        // turnOrder, meaning the turn would wrap around.
        if (GameState.mode == 0) {
            if (countEnabled() == 1) {
                final byte nextPlayer = getNextIndex(GameState.currentPlayer);
                int currentPosition = -1;
                int nextPosition = -1;
                for (int i = 0; i < GameState.playerCount; ++i) {
                    if (GameState.turnOrder[i] == GameState.currentPlayer) {
                        currentPosition = i;
                    }
                    else if (GameState.turnOrder[i] == nextPlayer) {
                        nextPosition = i;
                    }
                }
                if (nextPosition < currentPosition) {
                    disablePlayer(nextPlayer);
                }
            }
            if (countEnabled() >= 1) {
                showLoserBanner(GameState.currentPlayer, -1);
            }
        }
        else if (GameState.mode == 2) {
            // In mode 2, when the current team is not the starting team, the starting team's first
            // player drops out. With team mode, disablePlayer then takes the whole team.
            if (GameState.currentTeam != GameState.startingTeam) {
                disablePlayer(GameState.teams[GameState.startingTeam][0]);
                return;
            }
            startBanner(50, -1);
        }
    }

    
    /**
     * Scans 0, 10, 25, 50 upward but skips values that fewer players would not reach. For
     * example, playerCount 3 considers only 10, 25 and 50; playerCount 2 considers only 25 and 50.
     */
    public static final int lowestFreePoints() {
        final byte[] values = new byte[4];
        values[0] = 0;
        values[1] = 10;
        values[2] = 25;
        values[3] = 50;
        for (int i = 0; i < values.length; ++i) {
            boolean taken = false;
            // Value index i is considered only when playerCount >= 4 - i. So 0 needs four players,
            // 10 needs three, 25 needs two, and 50 is always considered.
            if (GameState.playerCount >= 4 - i) {
                for (int j = 0; j < GameState.playerCount; ++j) {
                    if (GameState.roundScores[j] == values[i]) {
                        taken = true;
                    }
                }
                if (!taken) {
                    return values[i];
                }
            }
        }
        return -1;
    }

    
    /**
     * Places each player's slot sprite on the ring in player order. addActor drops sprites once
     * ringSize places are filled.
     */
    public static final void addPlayersToRing() {
        for (int i = 0; i < GameState.playerCount; ++i) {
            addActor(GameState.slots[GameState.characterTypes[i]]);
        }
    }


    /**
     * Does nothing if the animation table, the requested animation or the slot is missing. Pose 4
     * uses frame 10 for every slot, pose 3 uses 6 + slot, and the rest use 2 + slot.
     */
    public static final void setCharacterPose(final byte slot, final int pose) {
        if (GameState.slotAnimations == null) {
            return;
        }
        if (GameState.slotAnimations[slot][pose] == null) {
            return;
        }
        if (GameState.slots[slot] == null) {
            return;
        }
        GameState.slots[slot].animation = GameState.slotAnimations[slot][pose];
        Sprite.setAction(GameState.slots[slot], pose);
        int frame;
        // Example: slot 2 shows frame 8 in pose 3, frame 4 in pose 0 and frame 10 in pose 4.
        if (pose == 4) {
            frame = 10;
        }
        else if (pose == 3) {
            frame = 6 + slot;
        }
        else {
            frame = 2 + slot;
        }
        GameState.slots[slot].animation.setFrame(frame);
    }

    
    /**
     * Loads only the listed poses that are still missing for one slot, so a repeated call loads
     * nothing. Pose numbers must be 0 to 4, the width of the slotAnimations rows.
     */
    public static final void loadCharacterPoses(final byte slot, final byte[] poses) {
        for (int i = 0; i < poses.length; ++i) {
            if (GameState.slotAnimations[slot][poses[i]] == null) {
                // Each slot's animations come from resource 512 + slot. Only the entry at position
                // 0 in poses is left stopped.
                GameState.slotAnimations[slot][poses[i]] = Sprite.loadAnimation(2, 512 + slot, poses[i]);
                if (poses[i] == 4) {
                    GameState.slotAnimations[slot][poses[i]].setFrame(10);
                }
                else if (poses[i] == 3) {
                    GameState.slotAnimations[slot][poses[i]].setFrame(6 + slot);
                }
                else {
                    GameState.slotAnimations[slot][poses[i]].setFrame(2 + slot);
                }
                if (i != 0) {
                    GameState.slotAnimations[slot][poses[i]].start();
                }
            }
        }
    }

    
    /**
     * Called from several stages of updateState. deadlines must still be allocated while any slot
     * is non-null; the static initializer creates it and releaseAll sets it to null.
     */
    public static final void updateCharacters(final long delta) {
        if (GameState.slots == null) {
            return;
        }
        for (byte slot = 0; slot < GameState.slots.length; ++slot) {
            if (GameState.slots[slot] == null) {
                continue;
            }
            // Only slots with action 0 count down. Other slots keep their deadline until they
            // return to action 0.
            if (GameState.slots[slot].action == 0) {
                GameState.deadlines[slot] -= delta;
                if (GameState.deadlines[slot] <= 0L) {
                    // idle animation, replayed after 3 to 6 seconds
                    GameState.slots[slot].animation.setLoop(false);
                    GameState.slots[slot].animation.restart();
                    GameState.deadlines[slot] = 3000 + ((GameState.random.nextInt() & Integer.MAX_VALUE) % 3001);
                }
            }
            // Every non-null slot is updated each tick, whatever its action. Only the idle
            // countdown is limited to action 0.
            GameState.slots[slot].update(delta);
        }
    }

    
    /**
     * Missing rows or entries are skipped. Each released entry becomes null, so loadCharacterPoses
     * will load it again.
     */
    public static final void releaseCharacterPoses(final byte slot, final byte[] poses) {
        for (int i = 0; i < poses.length; ++i) {
            if (GameState.slotAnimations != null && GameState.slotAnimations[slot] != null && GameState.slotAnimations[slot][poses[i]] != null) {
                GameState.slotAnimations[slot][poses[i]] = releaseAnimation(GameState.slotAnimations[slot][poses[i]]);
            }
        }
    }


    /**
     * Offsets 21 and 25 plus the slot index from characterTypes select the value passed to
     * startBanner for that player's slot.
     */
    public static final void showLoserBanner(final int playerIndex, final int closeKey) {
        startBanner(21 + GameState.characterTypes[playerIndex], closeKey);
    }

    
    /**
     * Passes 25 + slot, so text ids 25 to 28 for slots 0 to 3.
     */
    public static final void showWinnerBanner(final int playerIndex, final int closeKey) {
        startBanner(25 + GameState.characterTypes[playerIndex], closeKey);
    }


    /**
     * Draws the running game for stage 12 and for the one-shot redraw in stage 16. The switch
     * mirrors reload and the update switch in updateState.
     */
    public static final void draw(final Graphics graphics) {
        // currentGame values outside 0..13 draw nothing.
        switch (GameState.currentGame) {
            case 0: {
                drawJumpGame(graphics);
                break;
            }
            case 1: {
                drawPileGame(graphics);
                break;
            }
            case 2: {
                drawChaseGame(graphics);
                break;
            }
            case 3: {
                drawCounterGame(graphics);
                break;
            }
            case 4: {
                TextFormatter.drawStackGame(graphics);
                break;
            }
            case 5: {
                TextFormatter.drawDropGame(graphics);
                break;
            }
            case 6: {
                drawTowerGame(graphics);
                break;
            }
            case 7: {
                TextFormatter.drawMeterGame(graphics);
                break;
            }
            case 8: {
                TextFormatter.drawThrowGame(graphics);
                break;
            }
            case 9: {
                TextFormatter.drawTileGame(graphics);
                break;
            }
            case 10: {
                TextFormatter.drawMoverGame(graphics);
                break;
            }
            case 11: {
                drawPushGame(graphics);
                break;
            }
            case 12: {
                drawHammerGame(graphics);
                break;
            }
            case 13: {
                TextFormatter.drawCatchGame(graphics);
                break;
            }
        }
    }


	// Draws the sprite shifted by a pixel offset chosen from its type, its
	// action and the two alignment codes.
	public static final void drawSprite(Graphics g, Sprite sprite, int alignX,
			int alignY) {
		// The offsets are subtracted from the sprite position at the end, so a negative offset
		// moves the image right or down. Example: type 0 in action 0 with alignX 0 and alignY 2
		// gives -16 and -57 and draws at (x + 16, y + 57). Codes that match no case keep 0.
		int offsetX = 0;
		int offsetY = 0;
		int action = sprite.action;

		// This first chain covers types from 1024 up. A type matching none of them keeps both
		// offsets at 0 until the second chain.
		if (sprite.type == 1024 && action == 0) {
			switch (alignX) {
			case 0:
				offsetX = 8;
				offsetX *= -1;
				break;
			case 1:
				offsetX = 6;
				break;
			default:
				break;
			}

			switch (alignY) {
			case 2:
				offsetY = 18;
				offsetY *= -1;
				break;
			case 4:
				offsetY = 10;
				offsetY *= -1;
				break;
			default:
				break;
			}
		} else if (sprite.type == 1043 || sprite.type == 1044) {
			if (alignY == 4)
				offsetY = 5;
			if (alignY != 4)
				offsetY = 0;

			if (alignX == 5)
				offsetX = 4;
			if (alignX != 5)
				offsetX = 0;

			// Both offsets are set to 0 or a positive value first and then negated, so alignX 5
			// gives -4 and alignY 4 gives -5.
			offsetX *= -1;
			offsetY *= -1;
		} else if (sprite.type == 1038 && action == 0) {
			switch (alignX) {
			case 0:
				offsetX = 16;
				offsetX *= -1;
				break;
			case 1:
				offsetX = 14;
				break;
			default:
				break;
			}

			switch (alignY) {
			case 2:
				offsetY = 69;
				offsetY *= -1;
				break;
			case 3:
				offsetY = 38;
				offsetY *= -1;
				break;
			case 4:
				offsetY = 53;
				offsetY *= -1;
				break;
			default:
				break;
			}
		} else if (sprite.type >= 1030 && sprite.type <= 1033) {
			if (alignX == 5)
				offsetX = 4;
			offsetX *= -1;
			if (alignY == 4)
				offsetY = 5;
			offsetY *= -1;
			// Comes after the negation, so alignY 3 gives +10 while alignY 4 gives -5.
			if (alignY == 3)
				offsetY = 10;
		} else if (sprite.type == 1281) {
			// Positive offsets move the image up: with alignY 3, type 1281 is drawn 27 pixels
			// above its position.
			if (alignY == 3)
				offsetY = 27;
		} else if (sprite.type == 1029 && action == 0) {
			if (alignY == 3)
				offsetY = 15;
		} else if (sprite.type == 1029 && action == 1) {
			if (alignY == 3)
				offsetY = 15;
		} else if (sprite.type == 1028) {
			if (alignY == 3)
				offsetY = 30;
		}

		// The second chain covers types 0 to 3 and 512 to 515, which the first chain never
		// matches. Each type has its own value per alignment code and action, and an action with
		// no entry keeps 0.
		if (sprite.type == 0) {
			switch (alignX) {
			case 0:
				if (action == 0 || action == 1)
					offsetX = -16;
				if (action == 2 || action == 3)
					offsetX = -15;
				break;
			case 1:
				if (action == 0 || action == 1)
					offsetX = 12;
				if (action == 2 || action == 3)
					offsetX = 13;
				break;
			case 5:
				if (action == 0 || action == 1)
					offsetX = -1;
				break;
			case 7:
				if (action == 12)
					offsetX = 19;
				if (action == 7 || action == 8)
					offsetX = -21;
				break;
			default:
				break;
			}

			switch (alignY) {
			case 2:
				if (action == 0 || action == 1)
					offsetY = -57;
				if (action == 2 || action == 3)
					offsetY = -23;
				break;
			case 3:
				if (action == 0 || action == 1)
					offsetY = -32;
				break;
			case 4:
				if (action == 0 || action == 1)
					offsetY = -42;
				if (action == 2 || action == 3)
					offsetY = -11;
				break;
			case 6:
				if (action == 12)
					offsetY = -31;
				if (action == 7 || action == 8)
					offsetY = -43;
				break;
			default:
				break;
			}
		} else if (sprite.type == 1) {
			switch (alignX) {
			case 0:
				if (action == 0 || action == 1)
					offsetX = -12;
				if (action == 2 || action == 3)
					offsetX = -13;
				break;
			case 1:
				if (action == 0 || action == 1)
					offsetX = -11;
				if (action == 2 || action == 3)
					offsetX = 10;
				break;
			case 7:
				if (action == 12)
					offsetX = 19;
				if (action == 7 || action == 8)
					offsetX = -16;
				break;
			default:
				break;
			}
			switch (alignY) {
			case 2:
				if (action == 0 || action == 1)
					offsetY = -51;
				if (action == 2 || action == 3)
					offsetY = -22;
				break;
			case 3:
				if (action == 0 || action == 1)
					offsetY = -29;
				break;
			case 4:
				if (action == 0 || action == 1)
					offsetY = -38;
				if (action == 2 || action == 3)
					offsetY = -11;
				break;
			case 6:
				if (action == 12)
					offsetY = -31;
				if (action == 7 || action == 8)
					offsetY = -36;
				break;
			default:
				break;
			}
		} else if (sprite.type == 2) {
			switch (alignX) {
			case 0:
				if (action == 0 || action == 1)
					offsetX = -10;
				if (action == 2 || action == 3)
					offsetX = -16;
				break;
			case 1:
				if (action == 0 || action == 1)
					offsetX = 10;
				if (action == 2 || action == 3)
					offsetX = 13;
				break;
			case 7:
				if (action == 12)
					offsetX = 19;
				if (action == 7 || action == 8)
					offsetX = -15;
				break;
			default:
				break;
			}
			switch (alignY) {
			case 2:
				if (action == 0 || action == 1)
					offsetY = -47;
				if (action == 2 || action == 3)
					offsetY = -21;
				break;
			case 3:
				if (action == 0 || action == 1)
					offsetY = -23;
				break;
			case 4:
				if (action == 0 || action == 1)
					offsetY = -35;
				if (action == 2 || action == 3)
					offsetY = -11;
				break;
			case 6:
				if (action == 12)
					offsetY = -31;
				if (action == 7 || action == 8)
					offsetY = -29;
				break;
			default:
				break;
			}
		} else if (sprite.type == 3) {
			switch (alignX) {
			case 0:
				if (action == 0 || action == 1)
					offsetX = -15;
				if (action == 2 || action == 3)
					offsetX = -12;
				break;
			case 1:
				if (action == 0 || action == 1)
					offsetX = 15;
				if (action == 2 || action == 3)
					offsetX = 8;
				break;
			case 5:
				if (action == 2 || action == 3)
					offsetX = -2;
				break;
			case 7:
				if (action == 12)
					offsetX = 19;
				if (action == 7 || action == 8)
					offsetX = -13;
				break;
			default:
				break;
			}
			switch (alignY) {
			case 2:
				if (action == 0 || action == 1)
					offsetY = -48;
				if (action == 2 || action == 3)
					offsetY = -24;
				break;
			case 3:
				if (action == 0 || action == 1)
					offsetY = -20;
				break;
			case 4:
				if (action == 0 || action == 1)
					offsetY = -34;
				if (action == 2 || action == 3)
					offsetY = -12;
				break;
			case 6:
				if (action == 12)
					offsetY = -31;
				if (action == 7 || action == 8)
					offsetY = -27;
				break;
			default:
				break;
			}
		} else if (sprite.type == 512) {
			switch (alignX) {
			case 0:
				if (action == 0)
					offsetX = -21;
				if (action == 3)
					offsetX = -26;
				if (action == 1)
					offsetX = -21;
				if (action == 5)
					offsetX = -21;
				if (action == 6)
					offsetX = -21;
				break;
			case 1:
				if (action == 0)
					offsetX = -69;
				if (action == 3)
					offsetX = 19;
				if (action == 1)
					offsetX = -69;
				if (action == 5)
					offsetX = 19;
				if (action == 6)
					offsetX = 21;
				break;
			default:
				break;
			}

			switch (alignY) {
			case 2:
				if (action == 0)
					offsetY = -83;
				if (action == 3)
					offsetY = -34;
				if (action == 1)
					offsetY = -83;
				if (action == 5)
					offsetY = -84;
				if (action == 6)
					offsetY = -83;
				if (action == 7 || action == 8)
					offsetY = -83;
				break;
			case 3:
				if (action == 0)
					offsetY = -46;
				if (action == 3)
					offsetY = -2;
				if (action == 1)
					offsetY = -46;
				if (action == 5)
					offsetY = -31;
				if (action == 6)
					offsetY = -31;
				break;
			case 4:
				if (action == 0)
					offsetY = -60;
				if (action == 3)
					offsetY = -15;
				if (action == 1)
					offsetY = -60;
				if (action == 5)
					offsetY = -53;
				if (action == 6)
					offsetY = -56;
				if (action == 7 || action == 8)
					offsetY = -37;
				break;
			default:
				break;
			}
		} else if (sprite.type == 513) {
			switch (alignX) {
			case 0:
				if (action == 0)
					offsetX = -20;
				if (action == 3)
					offsetX = -18;
				if (action == 1)
					offsetX = -20;
				if (action == 5)
					offsetX = -21;
				if (action == 6)
					offsetX = -20;
				break;
			case 1:
				if (action == 0)
					offsetX = 17;
				if (action == 3)
					offsetX = 18;
				if (action == 1)
					offsetX = 17;
				if (action == 5)
					offsetX = 20;
				if (action == 6)
					offsetX = 16;
				break;
			default:
				break;
			}
			switch (alignY) {
			case 2:
				if (action == 0)
					offsetY = -81;
				if (action == 3)
					offsetY = -38;
				if (action == 1)
					offsetY = -81;
				if (action == 5)
					offsetY = -83;
				if (action == 6)
					offsetY = -81;
				if (action == 7 || action == 8)
					offsetY = -81;
				break;
			case 3:
				if (action == 0)
					offsetY = -45;
				if (action == 3)
					offsetY = -2;
				if (action == 1)
					offsetY = -45;
				if (action == 5)
					offsetY = -24;
				if (action == 6)
					offsetY = -17;
				break;
			case 4:
				if (action == 0)
					offsetY = -58;
				if (action == 3)
					offsetY = -17;
				if (action == 1)
					offsetY = -58;
				if (action == 5)
					offsetY = -50;
				if (action == 6)
					offsetY = -48;
				if (action == 7 || action == 8)
					offsetY = -35;
				break;
			default:
				break;
			}
		} else if (sprite.type == 514) {
			switch (alignX) {
			case 0:
				if (action == 0)
					offsetX = -24;
				if (action == 3)
					offsetX = -12;
				if (action == 1)
					offsetX = -24;
				if (action == 5)
					offsetX = -25;
				if (action == 6)
					offsetX = -25;
				break;
			case 1:
				if (action == 0)
					offsetX = 25;
				if (action == 3)
					offsetX = 20;
				if (action == 1)
					offsetX = 25;
				if (action == 5)
					offsetX = 24;
				if (action == 6)
					offsetX = 24;
				break;
			case 5:
				if (action == 3)
					offsetX = -4;
				break;
			default:
				break;
			}

			switch (alignY) {
			case 2:
				if (action == 0)
					offsetY = -71;
				if (action == 3)
					offsetY = -37;
				if (action == 1)
					offsetY = -71;
				if (action == 5)
					offsetY = -74;
				if (action == 6)
					offsetY = -71;
				if (action == 7 || action == 8)
					offsetY = -71;
				break;
			case 3:
				if (action == 0)
					offsetY = -32;
				if (action == 3)
					offsetY = 2;
				if (action == 1)
					offsetY = -32;
				if (action == 5)
					offsetY = -19;
				if (action == 6)
					offsetY = -13;
				break;
			case 4:
				if (action == 0)
					offsetY = -45;
				if (action == 3)
					offsetY = -16;
				if (action == 1)
					offsetY = -45;
				if (action == 5)
					offsetY = -40;
				if (action == 6)
					offsetY = -38;
				if (action == 7 || action == 8)
					offsetY = -27;
				break;
			default:
				break;
			}
		} else if (sprite.type == 515) {
			switch (alignX) {
			case 0:
				if (action == 0)
					offsetX = -19;
				if (action == 3)
					offsetX = -16;
				if (action == 1)
					offsetX = -19;
				if (action == 5)
					offsetX = -20;
				if (action == 6)
					offsetX = -20;
				break;
			case 1:
				if (action == 0)
					offsetX = 13;
				if (action == 3)
					offsetX = 16;
				if (action == 1)
					offsetX = 13;
				if (action == 5)
					offsetX = 17;
				if (action == 6)
					offsetX = 18;
				break;
			case 5:
				if (action == 0)
					offsetX = -1;
				if (action == 1)
					offsetX = -1;
				if (action == 6)
					offsetX = -1;
				if (action == 7 || action == 8)
					offsetX = -1;
				break;
			default:
				break;
			}
			switch (alignY) {
			case 2:
				if (action == 0)
					offsetY = -75;
				if (action == 3)
					offsetY = -35;
				if (action == 1)
					offsetY = -75;
				if (action == 5)
					offsetY = -78;
				if (action == 6)
					offsetY = -75;
				if (action == 7 || action == 8)
					offsetY = -75;
				break;
			case 3:
				if (action == 0)
					offsetY = -38;
				if (action == 3)
					offsetY = -2;
				if (action == 1)
					offsetY = -38;
				if (action == 5)
					offsetY = -20;
				if (action == 6)
					offsetY = -18;
				break;
			case 4:
				if (action == 0)
					offsetY = -52;
				if (action == 3)
					offsetY = -17;
				if (action == 1)
					offsetY = -52;
				if (action == 5)
					offsetY = -42;
				if (action == 6)
					offsetY = -40;
				if (action == 7 || action == 8)
					offsetY = -29;
				break;
			default:
				break;
			}
		}
		// Runs last and overrides the tables above for action 4 on any type 0 to 768, but only for
		// the alignment codes it lists. Other codes keep their table value.
		if (action == 4 && sprite.type >= 0 && sprite.type <= 768) {
			if (alignY == 4)
				offsetY = -12;
			if (alignY == 3)
				offsetY = 4;
			if (alignY == 2)
				offsetY = -34;
			if (alignX == 0)
				offsetX = -19;
			if (alignX == 1)
				offsetX = 18;
		}

		sprite.draw(g, sprite.x - offsetX, sprite.y - offsetY);
	}


	// Builds a 36 pixel high strip, 12 pixels wide per column, tiled with
	// eight frame parts in groups of three columns.
	public static final Image createFrameStrip(int width, int color,
			boolean bigTextures) {
		// overrides is handed unchanged to all eight loads, so every part uses the same override
		// setting.
		short[] overrides = null;

		// overrides stays null unless bigTextures is set.
		if (bigTextures) {
			overrides = new short[1];
			overrides[0] = 3328;
		}

		Image[] frames = new Image[8];

		frames[0] = GameCanvas.loadSpriteDefault((short) 25089, (byte) -1,
				overrides);
		frames[1] = GameCanvas.loadSpriteDefault((short) 25093, (byte) -1,
				overrides);
		frames[2] = GameCanvas.loadSpriteDefault((short) 25097, (byte) -1,
				overrides);
		frames[3] = GameCanvas.loadSpriteDefault((short) 25100, (byte) -1,
				overrides);
		frames[4] = GameCanvas.loadSpriteDefault((short) 25090, (byte) -1,
				overrides);
		frames[5] = GameCanvas.loadSpriteDefault((short) 25094, (byte) -1,
				overrides);
		frames[6] = GameCanvas.loadSpriteDefault((short) 25098, (byte) -1,
				overrides);
		frames[7] = GameCanvas.loadSpriteDefault((short) 25101, (byte) -1,
				overrides);

		// Rounds up. Width 30 gives 3 columns and a 36 by 36 strip; width 24 gives 2 columns and a
		// 24-pixel strip.
		int columns = width / 12;
		if (width % 12 != 0) {
			columns++;
		}

		// With width 0 the strip width is 0, and MIDP createImage throws IllegalArgumentException
		// for a zero width.
		Image strip = Image.createImage(12 * columns, 36);
		Graphics g = strip.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, strip.getWidth(), strip.getHeight());
		// cycle goes 1, 2, 3 for each column, and k counts completed three-column groups, so group
		// k starts at x = 36k.
		int cycle = 1;

		int k = 0;
		for (int j = 0; j < columns; j++) {

			switch (cycle) {
			case 1:
				// The coordinates are the top left corner of each frame.
				g.drawImage(frames[3], k * 36, 12, Graphics.TOP | Graphics.LEFT);
				g.drawImage(frames[6], k * 36, 24, Graphics.TOP | Graphics.LEFT);
				cycle++;
				break;
			case 2:
				g.drawImage(frames[1], 15 + k * 36, 2, Graphics.TOP | Graphics.LEFT);
				g.drawImage(frames[4], 12 + k * 36, 12, Graphics.TOP | Graphics.LEFT);
				g.drawImage(frames[7], 12 + k * 36, 24, Graphics.TOP | Graphics.LEFT);
				cycle++;
				break;
			case 3:
				g.drawImage(frames[2], 24 + k * 36, 16, Graphics.TOP | Graphics.LEFT);
				g.drawImage(frames[5], 24 + k * 36, 24, Graphics.TOP | Graphics.LEFT);
				cycle = 1;
				k++;
				break;
			default:
				break;
			}
		}
		return strip;
	}


	/**
	 * Maps player ids 1 to 3 to fixed values, and returns 0 for id 0 and for any other id.
	 */
	public static final short toFrameIndex(byte playerId) {
		switch (playerId) {
		case 0:
			return 0;
		case 1:
			return 2818;
		case 2:
			return 2817;
		case 3:
			return 2816;
		}
		return 0;
	}


	/**
	 * Speeds are the distance times 1000 divided by frames. Example: 40 pixels right over frames
	 * 500 gives speedX 80. The results are cut to short, and frames must not be 0.
	 */
	public static final void computeSpeed(Sprite sprite, int destX, int destY,
			int frames) {
		sprite.speedX = (short) ((destX - sprite.x) * 1000 / frames);
		sprite.speedY = (short) ((destY - sprite.y) * 1000 / frames);
	}


	/**
	 * scrollTextWidth holds the text width, scrollX the x position, scrollY the y position,
	 * scrollStep the step per move, and scrollTicks the tick accumulator. It restarts at 0 here.
	 */
	public static final void setupScroller(int textId, int startX, int startY, int step) {
		scrollTextWidth = GameCanvas.textLineWidth(textId);
		scrollStep = step;
		scrollX = startX;
		scrollY = startY;
		scrollTicks = 0;
	}


	/**
	 * Draws the text at the current scroll position, scrollX across and scrollY down.
	 */
	public static final void drawScrolled(Graphics g, int textId, int anchor) {
		GameCanvas.drawTextLine(g, textId, scrollX, scrollY, anchor);
	}


	// Moves the text by one step every few ticks and wraps it back to the
	// right once it has scrolled out on the left.
	public static final void updateScroller(long ticks) {
		// Example: step -2 and text 60 wide, starting at x 0. Each time more than 10 ticks have
		// built up, the text moves 2 left; once x is below -60 it restarts at 128, the right
		// screen edge. Ticks left over are dropped when scrollTicks returns to 0.
		scrollTicks += ticks;

		if (scrollTicks > 10) {
			scrollX += scrollStep;

			if (scrollX + scrollTextWidth < 0) {
				scrollX = 128;
			}

			scrollTicks = 0;
		}
	}

	
	/**
	 * Registers a MIDI file under id through GameCanvas.loadSound. Any exception is swallowed, so
	 * a failure is not reported to the caller.
	 */
	public static final void loadSound(int id,String midiFilePath)
	{	
		try
		{
			GameCanvas.loadSound(id,midiFilePath,false);
		}
		catch(Exception ex)
		{
			return;
		}
		
	
	}
	
	/**
	 * Plays only while GameCanvas.soundOn is true. Exceptions from the player are dropped.
	 */
	public static final void startSound(int id)
	{
		
		try
		{
			if(!GameCanvas.soundOn) return;				
			GameCanvas.startPlayer(id);
		}
		catch(Exception ex)
		{
			return;
		}
		
				
	}

	/**
	 * Unlike startSound, this does not check soundOn.
	 */
	public static final void stopSound(int id)
	{
		try
		{
			GameCanvas.stopPlayer(id);
		}
		catch(Exception ex)
		{
			return;
		}
		
		
		
	}

	/**
	 * Only id 0 is resumed; -1 and every other id are ignored. leaveMenu calls it with the id that
	 * openPauseMenu recorded.
	 */
	public static final void resumeSound(int id)
	{
		try
		{			
			if(!GameCanvas.soundOn) return;
			
			if(id == -1) return;
			
			switch(id)
			{
			  case 0:									  						  
				    GameCanvas.resumePlayer(id);					  
				  break;	
			}
		}
		catch(Exception ex)
		{
			return;
		}
		
		
	
	}

	
	/**
	 * Does nothing while soundOn is false, so setSoundOn must call it before switching sound off.
	 */
	public static final void pauseCurrentSound()
	{
		try
		{
			if(!GameCanvas.soundOn)
			   return;
			
			
			GameCanvas.pauseCurrent();
			
		}
		catch(Exception ex)
		{
			return;
		}
		
	
	}

	
	public static final void pauseSound(int id)
	{
		try
		{
			if(!GameCanvas.soundOn) return;
			
			GameCanvas.pausePlayer(id);
			
		}catch(Exception ex)
		{
			return;
		}
		
	}

	
	/**
	 * Pauses first, then releases. With sound off, pauseSound does nothing but the release still
	 * runs.
	 */
	public static final void releaseSound(int id)
	{
		try
		{
			pauseSound(id);
			GameCanvas.releasePlayer(id);
		}catch(Exception ex)
		{
			return;
		}
		
	}

	
	/**
	 * Called at the end of releaseGame and releaseAll. Exceptions are dropped.
	 */
	public static final void releaseAllSounds()
	{
		try
		{
			GameCanvas.stopAllPlayers();
			
		}catch(Exception ex)
		{
			return;
		}
			
	}

	
	
	private static final void startMenuMusic()
	{	
		try
		{
			if(!GameCanvas.soundOn) return;
			
			// Once the first run sets menuMusicPlaying, this method returns early until it is cleared,
			// so sound 0 starts only once.
			if(menuMusicPlaying) return;
			
			// A tune that already ran its 31 seconds is not restarted until restartMenuMusic or
			// quitToMainMenu clears menuMusicFinished.
			if(menuMusicFinished) return;
					
			startSound(0);
						
			elapsedTime = 0;
			menuMusicPlaying = true;
		}
		catch(Exception ex)
		{
			return;
		}
		
			
		
	}

	/**
	 * Fills the full 128 by 160 screen and leaves the clip set to it.
	 */
	public static final void fillBackground(Graphics graphics,int color)
	{ fillRegion(graphics,0,160,color); }

	/**
	 * Leaves the clip set to the filled band. Callers that draw outside it reset the clip first.
	 */
	public static final void fillRegion(Graphics graphics,int top,int height,int color)
	{
		graphics.setClip(0,top,128,height);
		graphics.setColor(color);
		graphics.fillRect(0,top,128,height);
	
	}

	/**
	 * Parameter offsetY is the vertical offset of the pattern, not a column. Squares where i and j
	 * share parity get the color, giving a checkerboard; with spacing 16 and offset 0 this draws 9
	 * columns and rows j = 0..10.
	 */
	public static final void fillCheckerboard(Graphics graphics,int spacingX,int spacingY,int offsetY,int backColor,int color)
	{
	
		fillBackground(graphics,backColor);
	
					  graphics.setColor(color);
									
					  for (int i = 0; i * spacingX < 128 + spacingX; i++) {
						for (int j = 0; offsetY + j * spacingY < 160 + spacingY; j++) {
						  if (i % 2 == j % 2) {
							graphics.setClip(i * spacingX, offsetY + j * spacingY, spacingX,
										spacingY);
							graphics.fillRect(0, 0, 128, 160);
						  }
						}
					  
						// This second loop fills the rows above offsetY when the pattern is
						// shifted down. Its first row, j = 0, is the square the first loop already
						// filled. A square that crosses y 0 is clipped to its visible part.
						for (int j = 0; offsetY - j * spacingY > -spacingY; j++) {
						  if (i % 2 == j % 2) {
							if (offsetY - j * spacingY < 0) {
								graphics.setClip(i * spacingX,0,spacingX,spacingY + offsetY - j * spacingY);
							} else {
								graphics.setClip(i * spacingX,offsetY - j * spacingY,spacingX, spacingY);
							}
							graphics.fillRect(0,0, 128, 160);
						  }
						}					
										
					  }
			
										  
					  graphics.setClip(0, 0, 128, 160);
		
	}

	private static final void initJumpGame(boolean load)
	{
			// With load true, builds every sprite and sound of the jump game; with load false,
			// only the per-round values further down are reset. Character sprites sit at indices 0
			// to 3 by slot, and the mobs at 4 and up.
			byte[] iconIds = null;	
			
            if(load)
            {
				iconIds = new byte[2];										                    
				
                iconIds[0] = 0;
                iconIds[1] = 4;
				
               loadHudIcons(iconIds);				
				
				GameCanvas.setProgress(10);
				
                // 2 plus 0 to 2, so 2 to 4 mobs.
                int mobCount = 2 + (random.nextInt() & 0x7fffffff) % 3;
			
                sprites = new Sprite[4+mobCount];
							
				GameCanvas.setProgress(20);
			
                for (int i = 0; i <  sprites.length ; i++)
                {	
                    // Character sprites are stored by slot, so entries for slots no player picked
                    // stay null.
                    if(i < playerCount)
                      sprites[characterTypes[i ]] = Sprite.create(0,0+characterTypes[i],7);	
					if (i >= 4)
                    sprites[i] = Sprite.create(4, 1043, 0);
									  
					// Progress grows toward the end of the loop. With 7 sprites, i = 0 adds 60 / 8
					// = 7 and the last i adds 30.
					GameCanvas.setProgress(20 + 60 /(sprites.length-i + 1));		
					  
                }

				GameCanvas.setProgress(60);
				
                 
				player = Sprite.create(4, 1024, 1);
			    enemy = Sprite.create(4, 1044, 0);
			
				 System.gc();
									
				  GameCanvas.setProgress(70);	
              
			
				   // Three particle groups over a band 128 wide and 80 high from y 0, with the big
				   // images. The first group's y is then pinned to 106.
				   createParticles(0, 128,80, 3, true);
					 
				   particles[0][2] = 106;
								
					GameCanvas.setProgress(80);	
				
                   loadSound(10,"a10.mid");
				   loadSound(13,"a13.mid");
               
            }
	
            // When load is false, sprites, player and enemy must already exist from an
            // earlier call with load true.
            for (byte i = 0; i < playerCount; i++)
            {
                 setScore(i, 0);
            }

            for (int i = 4; i < sprites.length; i++) {               
                 // Mob i gets row i - 3, so the first mob is row 1. spawnEnemy uses the row both
                 // to place the mob and to find the mobs placed before it.
                 spawnEnemy(sprites[i], i+ 1 - 4, false);
            }

            spawnEnemy(enemy, 1, true);
            canExit = false; 
			
            // active counts boss hits in this game. In mode 3 the HUD shows it.
            active = 0;
	
			
			 System.gc();
													
	}




        private static final void spawnEnemy(Sprite enemy, int row, boolean isBoss) {
                // x is 0 to 128 and the direction is a coin flip.
                int x = 0 + (random.nextInt() & 0x7fffffff) % 129;
                boolean movingLeft = 0 + (random.nextInt() & 0x7fffffff) % 2 == 0;
                int speed = 0;				
                
                int y = 0;
			
                int direction = movingLeft ? -1 : 1;
				
                if(isBoss)
                {
                    // The boss always moves at speed 50 along y 32.
                    speed = 50;
                    y = 32;					
                    enemy.speedX = (short) (speed * direction);
                }
                else
                {
                    // Mob rows spread evenly below the boss row; with 3 mobs the divisor is 4,
                    // giving y = 60, 80 and 100 for row 1 to 3.
                    y = 40+ ((row * 80) / (1 +  sprites.length-4));
                    short mobSpeed;
				
               
                    boolean speedTaken = false;
				
                    do
                    {
                        mobSpeed = (short) (20 + ((random.nextInt() & 0x7fffffff) % 11));
                        speedTaken = false;				
                        // The earlier mobs are sprites[4] up to sprites[row + 2], placed by
                        // earlier calls in initJumpGame's order. The draw repeats until the speed,
                        // 20 to 30, differs from all of theirs.
                        for (int i = 4; i < row + 3; i++)
                        {
                            if (sprites[i].speedX  == mobSpeed)
                            {
                               speedTaken = true;
                            }
                        }
                    }while(speedTaken);
				
                    enemy.speedX = (short) (direction * mobSpeed);					
                
                }
		
                enemy.speedY = 0;
                enemy.setPosition(x, y);
                enemy.animation.restart();
                // Frame 0 for leftward motion and frame 1 for rightward, the same choice
                // bounceEnemy makes when it reverses.
                enemy.animation.setFrame(movingLeft ? 0 : 1);
            }


            /**
             * Keeps a sprite between x 0 and 128. Crossing either edge clamps x, reverses speedX
             * and swaps the frame, and then the sprite moves by elapsed.
             */
            private static final void bounceEnemy(Sprite enemy, long elapsed) {
                if (enemy.x - 10 < -10) {
                	enemy.x = 0;
                    enemy.speedX = (short) -enemy.speedX;
                    enemy.animation.setFrame(1);
                } else if (enemy.x + 10 > 138) {
                	enemy.x = 128;
                    enemy.speedX = (short) -enemy.speedX;
                	enemy.animation.setFrame(0);
                }
			
                enemy.update(elapsed);
			                
            }

            /**
             * Overlap test between a box around the enemy (x +-10, y +-5) and the player's box
             * from x - 8 to x + 6 and from y - 18 to y.
             */
            private static final boolean collidesWithPlayer(Sprite enemy) {
                if (enemy.y + 5 < player.y - 18) {
                    return false;
                }

                if (enemy.y - 5 > player.y + 0) {
                    return false;
                }
			
                if (enemy.x + 10 < player.x - 8) {
                    return false;
                }

                if (enemy.x - 10 > player.x + 6) {
                    return false;
                }
			
                // For a mob, the leading edge must also lie inside the player's box. A mob moving
                // right whose right edge is past the player's right side does not count, nor does
                // a mob moving left whose left edge is past the player's left side. The boss and a
                // mob with speedX 0 skip this test.
                if (enemy != GameState.enemy) {
                    if (enemy.speedX > 0) {
                        if (enemy.x + 10 > player.x + 6) {
                            return false;
                        }
                    } else if(enemy.speedX < 0)
                    {
					
                        if (enemy.x - 10 < player.x - 8) {
                            return false;
                        }
                    }
                }

			
                return true;
            }


           /**
            * The order matters: leaving the top (3) wins over a boss hit (1), which wins over any
            * mob hit (2). 0 means the player is still in flight.
            */
           private static final int checkOutcome() {
                if (player.y + 10 < 0) {				
                    return 3;
                }

            
				if(collidesWithPlayer(enemy))
                {
                    return 1;
                }
				               	 
                // Check collision with mobs
                for (int i = 4; i < sprites.length; i++) {
                    if (collidesWithPlayer(sprites[i])) {
                        return 2;
                    }
                }
	
                return 0;
            }


              
            /**
             * Draws sky, particles and HUD, then the current character and the player sprite, then
             * the boss and mobs.
             */
            private static final void drawJumpGame(Graphics g) {
				  
                 fillBackground(g, 0xA6CAF0);
                   
                 drawParticles(g);

                 
				  if (mode != 3)
				  {
					drawHudFrame(g, 0, 0, (byte) 0, Graphics.TOP | Graphics.LEFT);
				   
					drawTimer(g, mainTimer, 26, 9, Graphics.VCENTER | Graphics.RIGHT, 1, -1);
				  }		
										  
                  drawHudFrame(g, 128,0, (byte) 4, Graphics.TOP | Graphics.RIGHT);						

                  // Mode 3 shows the hit count instead of the current player's score.
                  if (mode == 3)
                    GameCanvas.drawNumber(g, active, 102, 9, Graphics.VCENTER | Graphics.RIGHT);
                  else
                    GameCanvas.drawNumber(g, (int) roundScores[currentPlayer], 102, 9, Graphics.VCENTER | Graphics.RIGHT);

                 drawSprite(g, sprites[characterTypes[currentPlayer]], 7, 6);
				
				 player.draw(g);
				 	  
                // In roundPhase 4 the boss and mobs are hidden.
                if(roundPhase != 4)
                {
                       drawSprite(g, enemy,5, 4);
					
                       for (int i = 4; i < sprites.length; i++)
                       {
                            drawSprite(g, sprites[i], 5, 4);
                       }
                }

            }


            /**
             * roundPhase 2 sets the round up. roundPhase 5 runs a chain of gamePhase steps: 4
             * holds 1000 ms and resets the player, 0 waits for key 4 or 5, 1 moves the player up
             * and checks collisions, and 2 plays the result animation and then ends the turn or
             * starts another try.
             */
            private static final void updateJumpGame(long elapsed) {
                if (roundPhase == 2) {
					
					freeAllTimers();
					
                    objectX = 64;
                    bonus2 = 160;


				    // bonus2 becomes the character's y: 160 minus 17, 16 or 15 for slots 0 to 2,
				    // and minus 14 for any other slot.
				    switch(characterTypes[currentPlayer])
				    {
					  case 0:
					       bonus2 -= 17;
						   break;
					  case 1:
					       bonus2 -= 16;
						   break;
					  case 2:
					       bonus2 -= 15;
						   break;
					  default:
					       bonus2 -= 14;
						   break;
				
				    }
				  
                    sprites[characterTypes[currentPlayer]].animation.setFrame(0+characterTypes[currentPlayer]);
                	sprites[characterTypes[currentPlayer]].setPosition(objectX, bonus2);
			
                    player.setPosition(objectX, bonus2 - 10);
                    player.animation.setFrame(0);
                    gamePhase = 4;
                    // Starting at 1000 lets the first tick in gamePhase 4 pass the hold at once.
                    // Later entries find elapsed3 reset to 0 and wait the full 1000 ms.
                    elapsed3 = 1000;                   
                    attacking = false;
			
                    if (mode != 3) {
                        // Mode 3 plays without a time limit; other modes get a 25-second
                        // countdown.
                        mainTimer = startTimer(25);
                    }

                    // Calculate lives
                    if (gameType == 1 && variant == 0) {
                        attempts = 3;
                    } else {
                        attempts = 1;                    
                    }
			
                }
			
                if (roundPhase == 5) {
			       bounceEnemy(enemy, elapsed);

                   for (int i = 4; i < sprites.length; i++) {
					      bounceEnemy(sprites[i], elapsed);
                    }

                    // Each time canExit is set, every mob's speed grows by half, capped at 270
                    // either way, and the flag is cleared. Example: 24 becomes 36, then 54.
                    if (canExit) {
                        for (int i = 4; i < sprites.length; i++) {
                             sprites[i].speedX = (short) ((sprites[i].speedX * 150) / 100);
						
                             if(sprites[i].speedX > 270)
						       sprites[i].speedX = 270;
					         if(sprites[i].speedX < -270)
						       sprites[i].speedX = -270;
                        }                    
                        canExit = false;					   
                    }

                    // Handle timer
                    if (mode != 3) {
                        updateTimer(mainTimer, elapsed);

                        if (timerDone[mainTimer] && gamePhase == 0) {
                            gamePhase = 1;
                        }
                    }
			
                    if (gamePhase == 4) {
                        elapsed3 += elapsed;

                        if (elapsed3 < 1000) {
                            return;
                        } else {
                            elapsed3 = 0;
                            player.animation.setFrame(0);
                            player.animation.setLoop(true);
                            player.animation.restart();
                            player.setPosition(objectX, bonus2 - 10);
                            player.speedY = 0;
                            player.speedX = 0;
                            gamePhase = 0;                            
                        }

                    } else if (gamePhase == 0) {
                        if (consumeKey(4) || consumeKey(5)) {
                            gamePhase = 1;
                        }
					
                    } else if (gamePhase == 1) {
                        if (player.speedY == 0) {
                            // player.speedY serves as a one-shot marker. A nonzero value tells
                            // gamePhase 2 that frame 1 has not been started yet.
                            player.speedY = -100;                           
                        }
					
                        player.update(elapsed);
					
                        int outcome = checkOutcome();
						                   
                        switch (outcome) {
					
                            case 1:
                                // Mode 2 credits the team; other modes credit the current player
                                // and count the hit in active.
                                if (mode == 2) {
                                    addTeamScore(currentTeam, 1);
                                } else {
                                    addScore(currentPlayer, 1);
                                    active++;
                                }
						 
                                gamePhase = 2;
						
                                if (mode == 3) {
                                    canExit = true;
                                } else {
                                    // Outside mode 3, canExit is set only when every enabled
                                    // player holds the same score and the current player's score
                                    // is above 0.
                                    boolean allEqual = true;
							
                                    if(mode != 3)
                                    {
                                       byte[] enabledIds = getEnabledIndices();							
                                       for (byte j = 0; j < enabledIds.length - 1; j++) {
                                          if (roundScores[enabledIds[j]] != roundScores[enabledIds[j + 1]]) {
                                        	  allEqual = false;
                                          }
                                      }							   
                                    }
							   
                                    if(roundScores[currentPlayer] > 0 && allEqual)
                                    {
                                       canExit = true;
                                    }
							
                                }
                                break;
					
                            case 2:
								
                                // A mob hit costs a life. gamePhase 2 then decides whether the
                                // turn ends.
                                attempts --;
						
                                gamePhase = 2;
						
                                break;
					
                            case 3:
						
                                if (mode != 3 && timerDone[mainTimer]) {
                                    attempts = 0;
                                    // Zeroing speedY here stops gamePhase 2 from switching to
                                    // frame 1, so the animation started below keeps playing.
                                    player.speedY = 0;
                                    gamePhase = 2;
                                    player.animation.start();
                                } else {
                                    // In mode 3, or while time remains, leaving the top without a
                                    // hit puts the player back at the start for another try.
                                    gamePhase = 4;
                                }
						 
                                break;
					
                            default:                            
                        }
					
                    } else if (gamePhase == 2) {
                        if (player.speedY != 0) {
                            player.animation.setFrame(1);
                            player.animation.start();
                            player.speedY = 0;
						 					  
                            pauseCurrentSound();
                        }
					
                        if (player.animation.isRunning()) {
                            player.update(elapsed);
                        } else {
                            player.setPosition(-100, -100);
					
                            // In mode 3 the run also ends after more than 40 boss hits.
                            if (mode == 3 && active > 40) {
                                attempts = 0;
                            }
						
                            // With no lives left the player is disabled and sound 13 plays.
                            // Otherwise mode 3 tries again, and other modes end the turn through
                            // finishWonTurn with sound 10.
                            if (attempts == 0) {                              
								disablePlayer(currentPlayer);
                                freeAllTimers();
						 					  							 
								startSound(13);
                                roundPhase = 6;
                            } else {
							 
                                if (mode == 3) {
                                    gamePhase = 4;
                                } else {                                   
                                    finishWonTurn();
                                    
									startSound(10);
                                    roundPhase = 6;
                                }
                            }
                        }
                    }
                }				 
				
            }


			private static final void initPileGame(boolean load)
			{
				// With load true, loads the digit font, poses 0 and 4 for every player's slot, the
				// ring, the pile image h6.png, and six copies of sprite 1284: player for drawing
				// and five flying ones. attacking true makes the first roundPhase 2 lay out a new
				// pile.
				if (load) {
					loadDigitFont(0);
					loadHudIcons(new byte[] { 0 });
					loadFrames(0);

					GameCanvas.setProgress(20);

					byte[] poses = new byte[] {0,4};

					for (int i = 0; i < playerCount; i++) {
					  loadCharacterPoses(characterTypes[i], poses);
					}

					GameCanvas.setProgress(40);

					// Three players get a four-place ring. With radius -1 the corner layout is
					// used, so one corner stays empty.
					byte ringSlots = playerCount;
					
					if (playerCount == 3)
						ringSlots = 4;
	
					initRing(ringSlots,64,80, (short) 135,(short)-1,true);
					
					GameCanvas.setProgress(50);

					addPlayersToRing();

					GameCanvas.setProgress(60);

					try
					{
						background2 =  Image.createImage("/h6.png");		
					}catch(IOException ex)
					{
				
					}
					
					player = Sprite.create(5, 1284, 0);
					
				   	System.gc();

					GameCanvas.setProgress(70);

					positions = new int[40];
			
					sprites = new Sprite[5];
						
					for (int i = 0; i < 5; i++) {
						  sprites[i] = Sprite.create(5, 1284, 0);
					  
					}		
							
					GameCanvas.setProgress(80);		

					loadSound(13,"a13.mid");	
				 
			   } 
					  
			   attacking = true;
			   active = -1;
			}


			/**
			 * Clears the 40-entry table and the five flying sprites, then sets active, the pile
			 * size: 10 to 14 with two players in, 12 to 16 with three, and 16 to 20 otherwise.
			 * Items 1 to active - 1 get a random x of 64 +-50 and a y of 80 +-9. Item 0 is the
			 * centre spot set after sorting.
			 */
			private static final void layoutSlots() {
				for (int i = 0; i < 40; i++) {
					positions[i] = -1;
				}

				for (int i = 0; i < 5; i++) {
					sprites[i].setPosition(-1, -1);
				}

				if(countEnabled() == 2)
				{
				   active = 10 + (random.nextInt() & 0x7fffffff) % 5;		
				}
				else if(countEnabled() == 3)
				{
				   active = 12 + (random.nextInt() & 0x7fffffff) % 5;
				}
				else
				   active = 16 + (random.nextInt() & 0x7fffffff) % 5;
			   

				int x = 0;
				int y = 0;
				for (int i = 1; i < active; i++) {
						
					x =	64 + (random.nextInt() % 51);
				    y = 80 + ((random.nextInt() % 10));				
						
					positions[i] = x;
					positions[i + 20] = y;
				}

				// sort the y values in ascending order
				// Only the y half is sorted; each x keeps its index and pairs with whichever y
				// ends up there. The -1 left in entry 20 sorts to the front and is overwritten
				// just below.
				boolean swapped;
				do {
					swapped = false;    
	
					for (int k = 0; k < active - 1; k++) {
						if (positions[20 + k] > positions[20 + k + 1]) {
							int tmp = positions[20 + k + 1];
							positions[20 + k + 1] = positions[20 + k];
							positions[20 + k] = tmp;
							swapped = true;
						}
					}
				}while(swapped);

				positions[0] = 64;
				positions[20] = 80;

			    // loadHitEffect also restarts the effect animation, ready for when the pile is
			    // emptied.
			    loadHitEffect("/f1.png");
			   	
			}

			
		   private static final void spawnFromSlot()
		   {
			  
			  // At most bonus items per turn, counting those that already arrived (hits) and those
			  // in flight.
			  if (hits + countActive() >= bonus) return;

			  int firstSlot = 1;
			 				
			  // Slot 0, the centre item, is taken only when it is the last item left in the pile.
			  if(active - countActive() == 1)
			  {
				firstSlot = 0;
			  }

			  for (int i = firstSlot; i < 20; i++)
			  {
				 int x = positions[i];
				 int y = positions[i + 20];

			
				 if (x > 0 && y > 0)
				 {
					  positions[i] = -1;
					  positions[i + 20] = -1;
						
					  for (int j = 0; j < 5; j++)
					  {
						  if (sprites[j].x == -1 || sprites[j].y == -1)
						  {				 
							 sprites[j].setPosition(x, y);
							 // frames 500 makes the item cover the distance to the current
							 // player's ring actor in 500 time units.
							 computeSpeed(sprites[j], ringActors[currentPlayer].x, ringActors[currentPlayer].y, 500);
					 
							 return;
						  }
					  }
				 }
			  }
		   }


		/**
		 * A sprite counts as in flight when either coordinate is not -1.
		 */
		private static final int countActive()
		{
			int count = 0;
			for (int i = 0; i < 5; i++)
			{
				if (sprites[i].x != -1 || sprites[i].y != -1)
				{
					count++;
				}
			}
	
			return count;
		}


       /**
        * During the opening pause (roundPhase 5, gamePhase 0), a panel shows the pile image and
        * the target count bonus at the centre item. In gamePhase 1, every pile item and every
        * flying item is drawn with the player sprite 5 to the right and 20 above it, then the
        * timer HUD at the bottom.
        */
       private static final void drawPileGame(Graphics g) {
		   fillCheckerboard(g,16,16,0,0xFFA69B,0xFF6649);
        
		   drawSprites(g,false,false);
 
		   if (roundPhase == 5 && gamePhase == 0) {
				drawFrameBox(g, 0, 36, 52, 56, 56);

				int x = positions[0];
				int y = positions[20];

				g.drawImage(background2, x - 14, y + 0, Graphics.VCENTER | Graphics.HCENTER);
				drawNumber(g, bonus, x + 14, y + 0, Graphics.VCENTER | Graphics.HCENTER, 0);
		   }

		   if (gamePhase == 1) {

				g.setClip(0, 0, 128, 160);
			  				
				  if (active > 0) {							
					 for (int i = 0; i < 20; i++) {
						int x = positions[i];
						int y = positions[i + 20];
																			
						if (x > 0 && y > 0)
						{
							g.drawImage(background2, x, y, Graphics.VCENTER | Graphics.HCENTER);
							player.draw(g, x + 5, y - 20);
						}
					 }
	
					for (int i = 0; i < 5; i++) {
						if (sprites[i].x != -1 || sprites[i].y != -1) {
						   g.drawImage(background2, sprites[i].x, sprites[i].y, Graphics.VCENTER | Graphics.HCENTER);
						   player.draw(g, sprites[i].x + 5, sprites[i].y - 20);
						}
					}
				  }

				  drawHudFrame(g, 64, 160, (byte) 0, Graphics.BOTTOM | Graphics.HCENTER);
				  drawTimer(g, mainTimer, 64,151, Graphics.VCENTER | Graphics.RIGHT, 1, 1);

				}
				
				if (active == 0)
				{
					int shiftX = 0;
					
					// On a ring actor in the left half the hit effect is drawn 12 pixels further right.
					if (ringActors[currentPlayer].x < 64) shiftX = 12;
					drawHitEffect(g, ringActors[currentPlayer].x + shiftX, ringActors[currentPlayer].y);
				}
		 
			}

			/**
			 * roundPhase 2 starts a 5-second turn timer, lays out a new pile when attacking is
			 * set, and draws a target of 3 to 5 items; players who are out get pose 4. In
			 * roundPhase 5, after a 1000 ms pause, flying items are moved and removed when they
			 * arrive. An emptied pile knocks the current player out once the hit effect ends;
			 * otherwise the turn ends when the timer runs out.
			 */
			private static final void updatePileGame(long elapsed) {
						
					  if (roundPhase == 2) {
                          freeAllTimers();                        
						
						mainTimer = startTimer(5);					
						player.animation.setFrame(5);
						player.animation.restart();
						
						if (attacking) 
						{
							layoutSlots();
							attacking = false;
							bonus = 3 + (random.nextInt() & 0x7fffffff) % 3;
						}

						gamePhase = 0;
						elapsed3 = 0;
						hits = 0;
						
						arrangeOnRing(ringAngle);

						for (int i = 0; i < playerCount; i++) {
							if (!stillIn[i])
								setCharacterPose(characterTypes[i], 4);
						}					  

					}
					// The player sprite animates in every roundPhase except 9.
					if( roundPhase != 9)
					  player.update(elapsed);
					
					if (roundPhase == 5) {
					if (gamePhase == 0) {
						 elapsed3 += elapsed;

						 if (elapsed3 <= 1000) {
							return;
						 }

						gamePhase = 1;
					  }

					if (gamePhase == 1) {
						updateTimer(mainTimer, elapsed);
					}

					for (int i = 0; i < 5; i++)
					{
					  if (sprites[i].x != -1 || sprites[i].y != -1)
					  {
						 
						 sprites[i].update(elapsed);
					
						 // A sprite is removed once it reaches the row of the current player's ring actor. It counts
						 // when moving down if that actor sits below row 80, and when moving up if above.
						 if ((ringActors[currentPlayer].y > 80 && sprites[i].y >= ringActors[currentPlayer].y) || (ringActors[currentPlayer].y < 80 && sprites[i].y <= ringActors[currentPlayer].y))
						 {
							
							sprites[i].x = -1;
							sprites[i].y = -1;
							hits++;
							active--;
						 } 

					  }
					}

					if (active == 0) {
						if (!ringMarked[currentPlayer]) {
							setCharacterPose(characterTypes[currentPlayer], 4);
	
							ringMarked[currentPlayer] = true;

							attacking = true;
							
						} else if (!hitEffectSprite.animation.isRunning()) {
							 
							 // With two players left, the current player takes the lowest free
							 // value and the other the highest, and both are disabled so the round
							 // can end.
							 if (countEnabled() == 2)
							 {

								setScore(currentPlayer, lowestFreePoints());
								
								disablePlayer(currentPlayer);

								byte otherPlayer = getNextIndex(currentPlayer);

								setScore(otherPlayer, highestFreePoints());
								showWinnerBanner((int)otherPlayer, -1);
								
								disablePlayer(otherPlayer);
							 }
							 else
							 {

								setScore(currentPlayer, lowestFreePoints());
								startBanner(20, -1);
							 }

							disablePlayer(currentPlayer);

							 roundPhase = 6;							
							 startSound(13);
							
							 return;
						} else {
							updateHitEffect(elapsed);
						}
					   } else if (timerDone[mainTimer]) {
						// spawned counts the items that arrived or are in flight this turn.
						int spawned = hits + countActive();
		
						// Once something was launched and nothing is in flight, the turn passes
						// with banner 46. If nothing was launched, 3 or 4 items are launched for
						// the player.
						if (spawned > 0) {
							if (countActive() == 0) {												
								startBanner(46, -1);
								
								roundPhase = 6;
								return;
							}
						} else {
							int spawnCount = 3 + GameCanvas.absInt(random.nextInt() % 2);
							
							if (spawnCount > 5) spawnCount = 5;

							for (int i = 0; i < spawnCount; i++) {
								spawnFromSlot();
								}
						}			
					  } else {
						 if (consumeKey(4) || consumeKey(5)) {
							spawnFromSlot();
						  }

						  // Reaching the target count stops the timer early, so the next tick
						  // takes the timer-done branch.
						  if (hits >= bonus) {
							freeTimer(mainTimer);
							timerDone[mainTimer] = true;
						  }
					}		
				}
		
		}


	// Sets up the chase game; loads its resources when requested.
	private static final void initChaseGame(boolean load) {
		if (load) {
			loadDigitFont(0);
			loadDigitFont(1);
			GameCanvas.setProgress(10);
			// These are the character poses that setCharacterPose later switches between: 0
			// idle, 3 targeted, 4 hit.
			byte[] poses = new byte[3];
			poses[0] = 0;
			poses[1] = 3;
			poses[2] = 4;
			// Mode 3 puts all four slots on the ring whatever playerCount is. Other modes put each
			// player's slot.
			if (mode == 3) {
				loadCharacterPoses((byte) 0, poses);
				loadCharacterPoses((byte) 1, poses);
				loadCharacterPoses((byte) 2, poses);
				loadCharacterPoses((byte) 3, poses);
			} else {
				for (int i = 0; i < playerCount; i++) {
					loadCharacterPoses(characterTypes[i], poses);
				}
			}
			GameCanvas.setProgress(30);
			byte ringSlots = playerCount;
			// A four-place ring is used in mode 3 and for three players; with three players one
			// corner stays empty.
			if (mode == 3 || playerCount == 3) {
				ringSlots = 4;
			}
			initRing(ringSlots, 64, 80, (short) 135, (short) -1, true);
			GameCanvas.setProgress(50);
			System.gc();
			if (mode == 3) {
				addActor(slots[0]);
				addActor(slots[1]);
				addActor(slots[2]);
				addActor(slots[3]);
			} else {
				addPlayersToRing();
			}
			GameCanvas.setProgress(70);
			player = Sprite.create(4, 1041, 0);
			enemy = Sprite.create(5, 1284, 0);
			GameCanvas.setProgress(80);
			loadSound(13, "a13.mid");
			loadSound(10, "a10.mid");
		}
		// This makes the first roundPhase 2 clear every hit flag.
		attacking = true;
		// hits counts levels in mode 3, starting at 1. delay is the travel time passed to
		// computeSpeed, so a smaller value means faster moves.
		hits = 1;
		if (mode == 3) {
			delay = 500;
			return;
		}
		delay = 300;
	}


	// Picks a random sprite that has not been hit yet.
	private static final int pickRandomTarget() {
		// Picks the wanted-th occupied, unmarked place, with wanted from 1 to ringSize minus the
		// marked count. Empty places are inside that range but never match, so a draw past the
		// last candidate is retried by recursion. Example: a ring of 4 with one empty place and
		// none marked draws 1 to 4; a 4 matches nothing and a new draw follows.
		int wanted = 1 + GameCanvas.absInt(random.nextInt() % (ringSize - selectedCount()));
		int found = 0;
		for (int i = 0; i < ringSize; i++) {
			if (ringActors[i] != null && !ringMarked[i] && ++found == wanted) {
				return i;
			}
		}
		return pickRandomTarget();
	}


	/**
	 * Length in seconds of the count mainTimer runs each chase round: 5 to 15 in mode 1, 3 to 15
	 * otherwise.
	 */
	private static final int randomCountdown() {
		switch (mode) {
			case 1:
				return 5 + (random.nextInt() & 0x7fffffff) % 11;
			default:
				return 3 + (random.nextInt() & 0x7fffffff) % 13;
		}
	}


	/**
	 * Seconds the actor stays next to a target: 2 to 5 in mode 1, 1 to 3 otherwise.
	 */
	private static final int randomHoldTime() {
		switch (mode) {
			case 1:
				return 2 + (random.nextInt() & 0x7fffffff) % 4;
			default:
				return 1 + (random.nextInt() & 0x7fffffff) % 3;
		}
	}


	// Releases the current target and sends the actor back to the centre.
	private static final void returnToCenter() {
		// active is -1 when no target is held.
		if (active >= 0) {
			setCharacterPose(indexOfSprite(ringActors[active]), 0);
		}
		// Aims the actor back at the centre (64, 80) over delay and enters gamePhase 3. delayValue
		// -1 makes gamePhase 0 arm a new wait timer.
		computeSpeed(player, 64, 80, delay);
		gamePhase = 3;
		delayValue = -1;
		active = -1;
		auxTimer = freeTimer(auxTimer);
	}


	/**
	 * Puts the actor at rest in the centre, in gamePhase 0, with no shake. hitWidth and hitHeight
	 * serve as the shake offsets in this game.
	 */
	private static final void resetActor() {
		player.setPosition(64, 80);
		player.speedX = 0;
		player.speedY = 0;
		gamePhase = 0;
		hitWidth = 0;
		hitHeight = 0;
		loadHitEffect("/f1.png");
	}


	/**
	 * The second sprite is drawn relative to the actor: enemy.x and enemy.y are offsets, and
	 * enemy.y runs from 0 to 14 while the count runs. In gamePhase 4 the actor is hidden and the
	 * hit effect is drawn at its place.
	 */
	private static final void drawChaseGame(Graphics graphics) {
		fillCheckerboard(graphics, 42, 32, 0, 5329348, 7039981);
		drawSprites(graphics, false, false);
		if (gamePhase != 4) {
			player.draw(graphics, player.x + hitWidth, player.y + hitHeight);
			enemy.draw(graphics, player.x + enemy.x + hitWidth, player.y + enemy.y + hitHeight - 22);
		}
		drawEffects(graphics, Graphics.VCENTER | Graphics.HCENTER, 2, 0);
		// Penalties of hit sprites blink while the round is not running
		if (roundPhase != 5 && mode != 3 && timeAccumulator <= 350) {
			int index = ringSize;
			while (--index >= 0) {
				if (ringActors[index] != null && ringMarked[index]) {
					drawNumber(graphics, penalties[findPlayerOf(ringActors[index])], ringActors[index].x, ringActors[index].y, Graphics.VCENTER | Graphics.HCENTER, 1);
				}
			}
		}
		if (gamePhase == 4) {
			drawHitEffect(graphics, player.x, player.y);
		}
	}


	/**
	 * roundPhase 2 resets the actor, picks a count length and arms mainTimer. In roundPhase 5,
	 * gamePhase goes 0 (shake at the centre), 2 (move to a random target), 1 (stand next to it)
	 * and 3 (return). It becomes 4 when the count completes next to a target, which is then marked
	 * and hit.
	 */
	private static final void updateChaseGame(long delta) {
		if (roundPhase == 2) {
			freeAllTimers();
			resetActor();
			active = -1;
			countdownLength = randomCountdown();
			delayValue = -1;
			enemy.setPosition(0, 0);
			enemy.speedX = 0;
			enemy.speedY = 0;
			// Counts up from 0 to countdownLength, one step per 1000 ms.
			mainTimer = allocTimer(0, false, 1, 1000, countdownLength);
			auxTimer = -1;
			player.animation.setFrame(6);
			player.animation.start();
			enemy.animation.setFrame(5);
			enemy.animation.restart();
			if (attacking) {
				int index = ringSize;
				while (--index >= 0) {
					if (ringActors[index] == null) {
						continue;
					}
					ringMarked[index] = false;
					setCharacterPose(indexOfSprite(ringActors[index]), 0);
				}
				attacking = false;
			}
			if (mode == 1) {
				points = -5;
			}
			arrangeOnRing(ringAngle);
		}
		// timeAccumulator cycles through 0..700. The draw shows the hit penalties only in the first
		// half, 0..350.
		timeAccumulator = (int) (timeAccumulator + delta);
		if (timeAccumulator > 700) {
			timeAccumulator = 0;
		}
		updateEffects(delta);
		enemy.animation.update(delta);
		if (roundPhase == 5) {
			if (auxTimer >= 0) {
				updateTimer(auxTimer, delta);
			}
			// Frames 6 and 7 swap as the actor crosses x 64, one frame for each half of the
			// screen.
			if (player.animation.frameId() == 6 && player.x > 64) {
				player.setAnimation(7);
			} else if (player.animation.frameId() == 7 && player.x <= 64) {
				player.setAnimation(6);
			}
			if (!player.animation.isRunning() && countdownLength - timerValues[mainTimer] <= 4) {
				player.animation.restart();
			}
			player.update(delta);
			if (gamePhase == 1 && (consumeKey(4) || consumeKey(5))) {
				// points goes -5, -10 and so on, and stops at -95, because the next step would
				// make |points - 5| reach 100.
				if (mode == 1) {
					currentPlayer = findPlayerOf(ringActors[active]);
					setScore(currentPlayer, points);
					addEffect(points, ringActors[active].x, ringActors[active].y);
					if (GameCanvas.absInt(points - 5) < 100) {
						points -= 5;
					}
				} else if (mode == 3 && (active == 0 || active == 1)) {
					addScore(currentPlayer, -25);
					addEffect(-25, ringActors[active].x, ringActors[active].y);
				}
				returnToCenter();
			}
			if (gamePhase == 0) {
				// Waiting in the centre before choosing the next target
				if (auxTimer >= 0) {
					updateTimer(auxTimer, delta);
				}
				if (delayValue == -1) {
					// The timer counts up by 1000 every 1000 ms toward delayValue, which is below
					// 500, so it completes at its first period.
					delayValue = GameCanvas.absInt(random.nextInt() % 500);
					auxTimer = freeTimer(auxTimer);
					auxTimer = allocTimer(0, false, 1000, 1000, delayValue);
				}
				if (auxTimer >= 0) {
					// random.nextInt() % 5 gives -4 to 4 on each axis, so the actor shakes every
					// tick while it waits.
					hitWidth = random.nextInt() % 5;
					hitHeight = random.nextInt() % 5;
				}
				if (auxTimer >= 0 && timerDone[auxTimer]) {
					hitWidth = 0;
					hitHeight = 0;
					delayValue = -1;
					resetActor();
					active = pickRandomTarget();
					short targetX = ringActors[active].x;
					int destX;
					// The actor stops 10 pixels short of the target, on the side facing the
					// centre.
					if (targetX > 64) {
						destX = targetX - 10;
					} else {
						destX = targetX + 10;
					}
					computeSpeed(player, destX, ringActors[active].y, delay);
					setCharacterPose(indexOfSprite(ringActors[active]), 3);
					gamePhase = 2;
					return;
				}
			} else if (gamePhase == 2) {
				// Moving towards the target
				if (ringActors[active].y > 80 && player.y >= ringActors[active].y || ringActors[active].y < 80 && player.y <= ringActors[active].y) {
					gamePhase = 1;
					player.speedX = 0;
					player.speedY = 0;
					player.x = ringActors[active].x;
					if (player.x > 64) {
						player.x -= 10;
					} else {
						player.x += 10;
					}
					player.y = ringActors[active].y;
					delayValue = randomHoldTime();
					auxTimer = freeTimer(auxTimer);
					auxTimer = startTimer(delayValue);
					return;
				}
			} else if (gamePhase == 1) {
				// Standing next to the target
				if (mainTimer >= 0) {
					// mainTimer advances only while the actor stands next to a target, so the
					// count carries over from one target to the next.
					updateTimer(mainTimer, delta);
				}
				// Example with countdownLength 10: value 0 gives 14 - 9 * 14 / 10 = 2, and value 9
				// gives 14.
				enemy.y = (short) (14 - (countdownLength - (timerValues[mainTimer] + 1)) * 14 / countdownLength);
				if (enemy.y > 14) {
					enemy.y = 14;
				}
				// When the hold time ends first, the actor returns to the centre and the target is
				// not marked.
				if (auxTimer >= 0 && timerDone[auxTimer]) {
					returnToCenter();
					return;
				}
				if (timerDone[mainTimer]) {
					player.speedX = 0;
					player.speedY = 0;
					gamePhase = 4;
					setCharacterPose(indexOfSprite(ringActors[active]), 4);
					ringMarked[active] = true;
					return;
				}
			} else if (gamePhase == 4) {
				// Target hit, wait for the effect to finish
				updateHitEffect(delta);
				if (!hitEffectSprite.animation.isRunning()) {
					if (mode == 3) {
						// Hitting slots 0 or 1 ends the turn. Any other target scores
						// 150.
						if (ringActors[active] != slots[0] && ringActors[active] != slots[1]) {
							addScore(currentPlayer, 150);
							addEffect(150, ringActors[active].x, ringActors[active].y);
							// Two hits finish a level. The speed goes 500, 450, 400, 350 for
							// levels 1 to 4, and passing level 4 ends the turn. attacking makes
							// the next roundPhase 2 clear the hit flags.
							if (selectedCount() == 2) {
								hits++;
								if (hits <= 4) {
									delay -= 50;
									delay = delay < 300 ? 300 : delay;
									attacking = true;
									startBanner(19, -1);
								} else {
									disablePlayer(currentPlayer);
								}
							} else if (ringActors[active] == slots[2]) {
								startBanner(23, -1);
							} else {
								startBanner(24, -1);
							}
							startSound(10);
						} else {
							startBanner(20, -1);
							disablePlayer(currentPlayer);
							startSound(13);
						}
						roundPhase = 6;
						return;
					}
					if (mode == 1) {
						currentPlayer = findPlayerOf(ringActors[active]);
						// With two players left, the hit player loses and the other is made winner
						// with only highestFreePoints as score.
						if (countEnabled() == 2) {
							setScore(currentPlayer, lowestFreePoints());
							disablePlayer(currentPlayer);
							currentPlayer = getNextIndex(currentPlayer);
							penalties[currentPlayer] = 0;
							setScore(currentPlayer, highestFreePoints());
							showWinnerBanner((int) currentPlayer, -1);
						} else {
							setScore(currentPlayer, lowestFreePoints());
							showLoserBanner((int) currentPlayer, -1);
						}
						startSound(13);
						disablePlayer(currentPlayer);
						// Players still in get their score and penalty cleared.
						for (byte playerIndex = 0; playerIndex < playerCount; playerIndex++) {
							if (stillIn[playerIndex]) {
								roundScores[playerIndex] = 0L;
								penalties[playerIndex] = 0;
							}
						}
						roundPhase = 6;
						return;
					}
				}
			} else if (gamePhase == 3) {
				// Returning to the centre
				int distX = 64 - player.x;
				int distY = 80 - player.y;
				// Arrival means reaching x 64 or y 80, or having passed either while moving toward
				// it.
				if (distX == 0 || distY == 0 || player.speedX > 0 && distX < 0 || player.speedX < 0 && distX > 0 || player.speedY > 0 && distY < 0
						|| player.speedY < 0 && distY > 0) {
					resetActor();
				}
			}
		}
	}


	// Sets up the counter game; loads its resources when requested.
	private static final void initCounterGame(boolean load) {
		// Loads the counter sprites and, in mode 1, a ring of the players' slots 42 pixels (128 /
		// 3) around the centre. The start angle -90 puts position 0 straight below the centre, and
		// text 58 is drawn under the ring. baseX/baseY is where the value is drawn; objectX/bonus2
		// is where the sprites are drawn.
		if (load) {
			loadDigitFont(0);
			player = Sprite.create(4, 1042, 0);
			enemy = Sprite.create(5, 1285, 0);
			GameCanvas.setProgress(20);
			if (mode == 1) {
				initRing(playerCount, 64, 80, (short) -90, (short) (Math.min(128, 160) / 3), true);
				ringTextId = 58;
				GameCanvas.setProgress(60);
				addPlayersToRing();
			}
			System.gc();
			loadSound(10, "a10.mid");
			loadSound(13, "a13.mid");
		}
		baseX = 64;
		baseY = 80;
		objectX = 64;
		bonus2 = 105;
		hitHeight = 0;
		hitWidth = 0;
		actionDone = false;
	}


	/**
	 * Every mode draws 1 to 10 seconds.
	 */
	private static final int randomCountLength() {
		switch (mode) {
			case 0:
				return 1 + (random.nextInt() & 0x7fffffff) % 10;
			case 1:
				return 1 + (random.nextInt() & 0x7fffffff) % 10;
			case 2:
				return 1 + (random.nextInt() & 0x7fffffff) % 10;
			default:
				return 1 + (random.nextInt() & 0x7fffffff) % 10;
		}
	}


	/**
	 * Value the count starts from: 1000 in modes 0 and 2, 850 in mode 3, and in mode 1 the highest
	 * point value no player holds yet.
	 */
	private static final int startingValue() {
		switch (mode) {
			case 0:
				return 1000;
			case 1:
				return highestFreePoints();
			case 2:
				return 1000;
			default:
				return 850;
		}
	}


	// Starts the timer that counts the points down.
	private static final void startValueTimer() {
		// Mode 1 gets no value timer, so its points stay at the starting value. Other modes count
		// down by 1 every 50 ms (25 ms in mode 3) to 0. Example: 1000 reaches 0 after 50 seconds.
		switch (mode) {
			case 0:
				auxTimer = allocTimer(points, true, 50, 1, 0);
				return;
			case 2:
				auxTimer = allocTimer(points, true, 50, 1, 0);
				return;
			case 3:
				auxTimer = allocTimer(points, true, 25, 1, 0);
				return;
			default:
				return;
		}
	}


	private static final void drawCounterGame(Graphics graphics) {
		fillCheckerboard(graphics, 42, 32, 0, 16751848, 16747488);
		if (roundPhase != 8) {
			player.draw(graphics, objectX + hitWidth, bonus2 + hitHeight);
			if (attacking) {
				if (enemy != null) {
					enemy.draw(graphics, objectX, bonus2);
				}
				if (auxTimer >= 0) {
					// points follows the value timer only here, while drawing. The zero test
					// in updateCounterGame sees the value copied on the last draw.
					points = timerValues[auxTimer];
				}
				drawNumber(graphics, points, baseX, baseY, Graphics.BOTTOM | Graphics.HCENTER, 0);
			}
		}
	}


	private static final void updateCounterGame(long delta) {
		// A press while running stops all timers. Mode 1 then opens the player choice in roundPhase 8.
		// Other modes end the turn and pay the points only if the count already ran out.
		if (roundPhase == 5 && (consumeKey(4) || consumeKey(5))) {
			freeAllTimers();
			if (mode == 1) {
				leftKeyShown = true;
				roundPhase = 8;
				GameCanvas.setKeyMap(directionalKeyMap);
				directionalKeys = true;
				return;
			}
			disablePlayer(currentPlayer);
			if (attacking) {
				if (mode == 2) {
					setTeamScore(currentTeam, points);
				} else {
					setScore(currentPlayer, points);
				}
				startSound(10);
			} else {
				startSound(13);
			}
			if (countEnabled() > 0) {
				startBanner(46, -1);
			}
			roundPhase = 6;
			return;
		}
		// This confirms the choice in ringMotion 3. The chosen sprite's player gains or loses, and
		// with two players left the other player gets the opposite result.
		if (roundPhase == 8 && ringMotion == 3 && (consumeKey(5) || consumeKey(4))) {
			GameCanvas.setKeyMap(numericKeyMap);
			directionalKeys = false;
			leftKeyShown = false;
			currentPlayer = findPlayerOf(ringActors[ringFront]);
			if (attacking) {
				startSound(10);
				setScore(currentPlayer, points);
				showWinnerBanner((int) currentPlayer, -1);
				if (countEnabled() == 2) {
					disablePlayer(currentPlayer);
					currentPlayer = getNextIndex(currentPlayer);
					setScore(currentPlayer, lowestFreePoints());
				}
			} else {
				startSound(13);
				setScore(currentPlayer, lowestFreePoints());
				if (countEnabled() > 2) {
					showLoserBanner((int) currentPlayer, -1);
				} else {
					disablePlayer(currentPlayer);
					currentPlayer = getNextIndex(currentPlayer);
					setScore(currentPlayer, points);
					showWinnerBanner((int) currentPlayer, -1);
				}
			}
			removeActor(ringActors[ringFront]);
			disablePlayer(currentPlayer);
			roundPhase = 6;
			return;
		}
		// Round setup. A 1 to 10 second count runs in mainTimer, counting up. In modes 0 and 3, 31
		// rolls in 100 also set a pause point.
		if (roundPhase == 2) {
			attacking = false;
			freeAllTimers();
			mainTimer = -1;
			auxTimer = -1;
			actionDone = false;
			delayValue = 0;
			canExit = true;
			attacking2 = false;
			countdownLength = randomCountLength();
			// Sometimes pause the countdown once before it runs out
			if ((mode == 3 || mode == 0) && countdownLength > 1 && GameCanvas.absInt(random.nextInt() % 100) <= 30) {
				// delayValue is 0 to countdownLength - 2. A 0 disables the pause, which is taken
				// only when delayValue > 0.
				delayValue = GameCanvas.absInt(random.nextInt() % (countdownLength - 1));
			}
			mainTimer = allocTimer(0, false, 1, 1000, countdownLength);
			points = startingValue();
			startValueTimer();
			player.animation.setFrame(8);
			enemy.animation.setFrame(6);
			if (mode == 1) {
				arrangeOnRing(ringAngle);
			}
		}
		if (roundPhase == 5) {
			updateTimer(mainTimer, delta);
			if (canExit) {
				hitWidth = random.nextInt() % 5;
				hitHeight = random.nextInt() % 5;
			} else {
				hitWidth = 0;
				hitHeight = 0;
			}
			if (!attacking) {
				// When the count reaches delayValue, the shake and the animation stop. They resume
				// once timerValues exceeds delayValue, which is one second later.
				if (!attacking2 && delayValue > 0 && timerValues[mainTimer] == delayValue) {
					attacking2 = true;
					canExit = false;
					player.animation.stop();
				}
				if (attacking2 && timerValues[mainTimer] * 1000 - 500 > delayValue * 1000) {
					attacking2 = false;
					delayValue = 0;
					canExit = true;
					player.animation.start();
					player.animation.setFrame(8);
				}
				// When the count completes and no pause is in progress, the value starts dropping
				// and a press now pays.
				if (!attacking2 && timerDone[mainTimer]) {
					attacking = true;
					player.animation.stop();
					player.animation.setLoop(true);
					enemy.animation.restart();
					canExit = false;
				}
			}
			if (attacking) {
				// The value label rises 2 pixels per tick until y 52.
				if (baseY > 52) {
					baseY -= 2;
				}
				if (auxTimer >= 0) {
					updateTimer(auxTimer, delta);
				}
				player.update(delta);
				enemy.update(delta);
				// A value that reached 0 before any press knocks the player out with no points.
				if (points == 0) {
					disablePlayer(currentPlayer);
					if (mode == 0 && countEnabled() > 0) {
						startBanner(20, -1);
					}
					if (mode == 2 && countEnabled() > 0) {
						startBanner(50, -1);
					}
					startSound(13);
					roundPhase = 6;
					return;
				}
			}
			if (attacking2) {
				player.update(delta);
			}
		}
	}


	// Sets up the tower game; loads its resources when requested.
	private static final void initTowerGame(boolean load) {
		// Loads background2 (o1.png), transitionImage (o2.png) and the sprites, then resets the
		// scores. delay is the platform speed and shotSpeed the speed of the blocks and the
		// character. canExit true makes the next roundPhase 2 start a fresh tower.
		if (load) {
			try {
				loadDigitFont(0);
				background2 = Image.createImage("/o1.png");
				GameCanvas.setProgress(20);
				transitionImage = Image.createImage("/o2.png");
			} catch (IOException e) {}
			player = Sprite.create(1, 256, 0);
			ally = Sprite.create(1, 256, 1);
			GameCanvas.setProgress(40);
			System.gc();
			sprites = new Sprite[4];
			for (int i = 0; i < playerCount; i++) {
				sprites[characterTypes[i]] = Sprite.create(0, 0 + characterTypes[i], 14);
			}
			GameCanvas.setProgress(60);
			GameCanvas.setProgress(80);
			loadSound(10, "a10.mid");
			loadSound(13, "a13.mid");
		}
		for (byte playerIndex = 0; playerIndex < playerCount; playerIndex++) {
			setScore(playerIndex, 0);
		}
		delay = 40;
		shotSpeed = 80;
		canExit = true;
		attacking2 = false;
	}


	/**
	 * Only the block table is dropped here. Sprites and images are freed in releaseGame.
	 */
	private static final void releaseTowerGame() {
		blockStates = null;
	}


	/**
	 * 17 blocks: x in positions[0..16], y in positions[17..33] and the state in blockStates. -1
	 * marks a free slot in all three.
	 */
	private static final void allocBlocks() {
		positions = new int[34];
		blockStates = new byte[17];
		for (int i = 0; i < 17; i++) {
			positions[i] = -1;
			positions[17 + i] = -1;
			blockStates[i] = -1;
		}
	}


	private static final void updateBlocks(long delta) {
		// Only blocks up to the last one spawned, in active, are advanced.
		for (int i = 0; i <= active; i++) {
			switch (blockStates[i]) {
				case 0:
					// A held block follows the character's x and sits 2 pixels above hitHeight,
					// the character's y.
					positions[i] = sprites[characterTypes[currentPlayer]].x;
					positions[17 + i] = hitHeight - 2;
					break;
				case 1:
					// The block moves shotSpeed px per second. At 80 and a delta of 50 ms, that is
					// 4 px.
					positions[17 + i] = (int) (positions[17 + i] + delta * shotSpeed / 1000L);
					break;
				case 2:
					{
						int shiftX;
						// Landed blocks move with the platform. baseX/baseY is its position before
						// this frame's move and objectX/bonus2 after it. Example: a platform
						// moving from x 60 to 62 shifts every landed block 2 to the right.
						if ((shiftX = objectX - baseX) != 0 && baseX != 0) {
							positions[i] += shiftX;
						}
						positions[17 + i] = positions[17 + i] + (bonus2 - baseY);
						// Keep the first block on screen
						if (i == 0) {
							if (positions[i] - 7 < 0) {
								// Example: x 5 becomes 7 and x 125 becomes 121, keeping the
								// block's 7-pixel half-width on screen.
								positions[i] -= positions[i] - 7;
							}
							if (positions[i] + 7 > 128) {
								positions[i] -= 7 - (128 - positions[i]);
							}
						}
						break;
					}
				// This state reads the previous slot, so it is valid only for slot 1 and above.
				// The block moves away from the previous block's x.
				case 6:
					{
						int direction = 1;
						if (positions[i - 1] > positions[i]) {
							direction = -1;
						}
						positions[i] = (int) (positions[i] + direction * delta * (shotSpeed + (0 + (random.nextInt() & 0x7fffffff) % 41)) / 1000L);
					}
					// falls through: also moves vertically
				case 4:
					positions[17 + i] = (int) (positions[17 + i] + delta * (shotSpeed + (0 + (random.nextInt() & 0x7fffffff) % 31)) / 1000L);
					break;
				case 5:
					// A released block waits one update in state 5 before falling in state 1.
					blockStates[i] = 1;
					break;
				default:
					break;
			}
		}
	}


	// Places a new block at the current player's character, if a slot is free.
	private static final void spawnBlock() {
		int slot;
		// The first slot whose y is -1 is free. With all 17 slots taken, nothing is spawned.
		for (slot = 0; slot < 17 && positions[17 + slot] != -1; slot++) {}
		if (slot == 17) {
			return;
		}
		positions[slot] = sprites[characterTypes[currentPlayer]].x;
		int startY;
		switch (characterTypes[currentPlayer]) {
			case 0:
				startY = 29;
				break;
			case 1:
				startY = 26;
				break;
			case 2:
				startY = 30;
				break;
			default:
				startY = 30;
				break;
		}
		positions[17 + slot] = startY;
		blockStates[slot] = 0;
		// Moving active here brings the new block into the range that updateBlocks covers.
		active = slot;
	}


    // Returns 1 when the current block lands, 2 once a dropped block has left the screen,
    // 3 when it lands too far off, 4 when the whole stack topples, else 0.
    private static final int checkBlockLanding() {
        if(blockStates[active] == 0) return 0;
        if(blockStates[active] == 1) {
            // The block below is active - 1. At -1 there is none, so the block lands on the base
            // at objectX/bonus2 with a wider tolerance of 11 px instead of 7.
            int minX, maxX, belowY, below = active - 1;
            if(below == -1) {
                belowY = bonus2;
                minX = objectX - 11;
                maxX = objectX + 11;
            } else {
                belowY = positions[17 + below];
                minX = positions[below] - 7;
                maxX = positions[below] + 7;
            }
            // Lands when the block is 1 to 10 pixels above the surface below, and x lies anywhere
            // from minX - 7 to maxX + 7. On the base at objectX 64, that is x 46 to 82.
            if(belowY - positions[17 + active] > 0 && belowY - positions[17 + active] <= 10 && (positions[active] >= minX && positions[active] <= maxX || positions[active] + 7 >= minX && positions[active] <= maxX + 7)) {
                int dist = 0;
                if((below) != -1) dist = GameCanvas.absInt(positions[active] - positions[below]);
                // A block 12 or more pixels off the block below slides off into state 6.
                if((dist) * 100 > 1125) {
                    blockStates[active] = 6;
                    return 3;
                } else {
                    // From the third block on, sway is measured from the first block. bonus = dist
                    // * 10000 / 2250, so 9 pixels gives 40 and 14 gives 62, and 15 or more topples
                    // the tower.
                    if((below) != -1 && below > 0) dist = GameCanvas.absInt(positions[active] - positions[0]);
                    bonus = (dist) * 100 * 100 / 2250;
                    if((dist) * 100 >= 1500) {
                        for(int j = 0; j < 17; j++) {
                            if(blockStates[j] != -1) blockStates[j] = 4;
                        }
                        return 4;
                    }
                    blockStates[active] = 2;
                    // A block on the base rests 5 pixels above it; a block on another block rests
                    // 10 above.
                    if((below) == -1) positions[17 + active] = belowY - 5;
                    else positions[17 + active] = belowY - 10;
                    return 1;
                }
            }
        }
        // Falling, toppling or sliding blocks that pass y 160 free their slot.
        if((blockStates[active] == 1 || blockStates[active] == 4 || blockStates[active] == 6) && positions[17 + active] > 160) {
            positions[17 + active] = -1;
            positions[active] = -1;
            blockStates[active] = -1;
            return 2;
        }
        return 0;
    }


    private static final void drawTowerGame(Graphics g) {
        fillBackground(g, 0x48CCED);
        // Hill radius is max(128, 160) >> 3 = 20. Two-tone circles are drawn every 32 pixels from
        // x 10, along the bottom edge and along the top edge.
        for(int i = 10; i - (Math.max(128, 160) >> 3) <= 128; i += 32) {
            g.setColor(0x97BF37);
            g.fillArc(i - (Math.max(128, 160) >> 3), 160 - (Math.max(128, 160) >> 3) - 3, (Math.max(128, 160) >> 3) * 2, (Math.max(128, 160) >> 3) * 2 + 3, 0, 360);
            g.setColor(0xA9D152);
            g.fillArc(i - (Math.max(128, 160) >> 3), 160 - (Math.max(128, 160) >> 3), (Math.max(128, 160) >> 3) << 1, (Math.max(128, 160) >> 3) << 1, 0, 360);
        }
        for(int i = 10; i - (Math.max(128, 160) >> 3) <= 128; i += 32) {
            g.setColor(0x97BF37);
            g.fillArc(i - (Math.max(128, 160) >> 3), 0 - (Math.max(128, 160) >> 3) + 3, (Math.max(128, 160) >> 3) << 1, (Math.max(128, 160) >> 3) * 2, 0, 360);
            g.setColor(0xA9D152);
            g.fillArc(i - (Math.max(128, 160) >> 3), 0 - (Math.max(128, 160) >> 3), (Math.max(128, 160) >> 3) << 1, (Math.max(128, 160) >> 3) << 1, 0, 360);
        }
        // attacking is set after five landings. From then on ally is drawn at the player's
        // position instead of the player sprite.
        if(!attacking) {
            player.draw(g);
        } else {
            ally.draw(g, player.x, player.y);
        }
        sprites[characterTypes[currentPlayer]].draw(g);
        for(int i = 0; i <= active; i++) {
            // energy is reused here as a shake offset. This overwrites the value createPushSprites
            // stored in it as an x position.
            energy = 0;
            if(blockStates[i] != -1) {
                if(blockStates[i] == 2 && bonus > 0) {
                    // Landed blocks shake by 0 to 5 pixels when bonus is 80 or more, 0 to 3 from
                    // 60, and 0 to 2 from 40.
                    if(bonus >= 80) energy += (random.nextInt() & 0x7fffffff) % 6;
                    else if(bonus >= 60) energy += (random.nextInt() & 0x7fffffff) % 4;
                    else if(bonus >= 40) energy += (random.nextInt() & 0x7fffffff) % 3;
                }
                g.drawImage(transitionImage, energy + positions[i], positions[17 + i], Graphics.VCENTER | Graphics.HCENTER);
            }
        }
        // Tiles 20 px wide at x 0..140 line the bottom edge.
        for(int i = 0; i - 20 <= 128; i += 20) g.drawImage(background2, i, 160, Graphics.BOTTOM | Graphics.LEFT);
        // The timer shows during play in mode 3. In other modes it shows only while the current
        // block has not landed.
        if(roundPhase == 5 && (mode == 3 || mode != 3 && blockStates[active] != 2)) drawTimer(g, mainTimer, 64, 80, Graphics.VCENTER | Graphics.HCENTER , 2, 0);
        if(mode == 3 && roundPhase != 5) drawEffects(g, Graphics.VCENTER | Graphics.HCENTER, 2, 0);
    }


    /**
     * After round setup, roundPhase 5 runs play: the character bounces across the top carrying a
     * block, the platform bounces along the bottom, and key 4 or 5 releases the block.
     * checkBlockLanding then decides each frame whether the block landed, fell, slid or toppled
     * the stack.
     */
    private static final void updateTowerGame(long delta) {
        if(roundPhase == 2) {
            freeAllTimers();
            if(mode != 3) mainTimer = startTimer(5);
            else mainTimer = allocTimer(750, true, 10, 1000, 0);
            switch(characterTypes[currentPlayer]) {
                case 0 : {
                    hitWidth = 30;
                    hitHeight = 31;
                } break;
                case 1 : {
                    hitWidth = 30;
                    hitHeight = 28;
                } break;
                case 2 : {
                    hitWidth = 30;
                    hitHeight = 32;
                } break;
                case 3 : {
                    hitWidth = 32;
                    hitHeight = 32;
                } break;
            }
            sprites[characterTypes[currentPlayer]].animation.setFrame(25 + characterTypes[currentPlayer]);
            sprites[characterTypes[currentPlayer]].animation.start();
            sprites[characterTypes[currentPlayer]].setPosition(64, hitHeight);
            sprites[characterTypes[currentPlayer]].speedX = (short) - shotSpeed;
            // The platform speed is restored only when it was stopped, as it is after a slid or
            // toppled block.
            if(player.speedX == 0) player.speedX = (short) delay;
            if(canExit) {
                allocBlocks();
                gamePhase = active = -1;
                hits = 0;
                canExit = false;
                bonus = 0;
                attacking = false;
                player.animation.setFrame(12);
                player.animation.start();
                player.setPosition(64, 160);
                player.speedX = (short) delay;
                ally.animation.setFrame(13);
                ally.animation.start();
                baseX = objectX = 64;
                baseY = bonus2 = 121;
            }
            // Only gameType 1 with variant 0 allows three dropped blocks.
            if(gameType == 1 && variant == 0) attempts = 3;
            else attempts = 1;
            spawnBlock();
        }
        if(attacking && ally != null) ally.update(delta);
        if(mode == 3) updateEffects(delta);
        if(roundPhase == 5) {
            // The character bounces between hitWidth / 2 and 128 - hitWidth / 2. With hitWidth 30
            // that is x 15 to 113.
            if(sprites[characterTypes[currentPlayer]].x - hitWidth / 2 <= 0) {
                sprites[characterTypes[currentPlayer]].speedX = (short) GameCanvas.absInt(sprites[characterTypes[currentPlayer]].speedX);
                sprites[characterTypes[currentPlayer]].x = (short) (hitWidth / 2);
            } else if(sprites[characterTypes[currentPlayer]].x + hitWidth / 2 >= 128) {
                sprites[characterTypes[currentPlayer]].speedX = (short) - sprites[characterTypes[currentPlayer]].speedX;
                sprites[characterTypes[currentPlayer]].x = (short) (128 - hitWidth / 2);
            }
            sprites[characterTypes[currentPlayer]].update(delta);
            // baseX/baseY take the position from before this frame's move; objectX/bonus2 take it
            // after.
            baseX = player.x;
            baseY = player.y - 39;
            // The platform bounces between x 20 and 108.
            if(player.x - 20 <= 0) {
                player.speedX = (short) GameCanvas.absInt(player.speedX);
                player.x = 20;
            } else if(player.x + 20 >= 128) {
                player.speedX = (short) - GameCanvas.absInt(player.speedX);
                player.x = 108;
            }
            player.update(delta);
            objectX = player.x;
            bonus2 = player.y - 39;
            updateBlocks(delta);
            // Only a held block, in state 0, can be released by a key.
            if((consumeKey(4) || consumeKey(5)) && blockStates[active] == 0) blockStates[active] = 5;
            // When time runs out, mode 3 ends the turn. Otherwise a held block is dropped, and a
            // landed block wins the turn.
            if(timerDone[mainTimer]) {
                if(mode == 3) {
                    disablePlayer(currentPlayer);
                    startSound(13);
                    roundPhase = 6;

                } else if(blockStates[active] == 0) {
                    blockStates[active] = 5;
                } else if(blockStates[active] == 2) {
                    startSound(10);
                    finishWonTurn();
                    roundPhase = 6;
                    return;
                }
            }
            int landing;
            // landing is kept so the shared case 3/4 branch can tell which one occurred.
            switch(landing = checkBlockLanding()) {
                case 1 : {
                    hits++;
                    if(hits == 5 && !attacking) attacking = true;
                    // From the sixth landing on, the platform drops 3 pixels per block, and
                    // updateBlocks(0) shifts every landed block down by the same 3.
                    if(hits > 5) {
                        player.y += 3;
                        baseY = bonus2;
                        bonus2 = player.y - 39;
                        updateBlocks(0);
                        baseY = bonus2;
                    }
                    if(mode == 0) addScore(currentPlayer, 1);
                    else if(mode == 2) addTeamScore(currentTeam, 1);
                    // A landed block at y 41 or less finishes the tower.
                    if(positions[17 + active] - 5 <= 36) {
                        if(mode == 3) {
                            points = timerValues[mainTimer];
                            setScore(currentPlayer, points);
                            addEffect(points, 64, 80);
                            disablePlayer(currentPlayer);
                            startSound(10);
                            roundPhase = 6;

                        } else canExit = true;
                    } else if(mode == 3) spawnBlock();
                    // Outside mode 3 each landing restarts a 1-second timer. When it expires with
                    // the block landed, the turn is won.
                    if(mode != 3) {
                        mainTimer = freeTimer(mainTimer);
                        mainTimer = startTimer(1);
                    }
                }
                break;
                case 2 : {
                    startSound(13);
                    // A fallen block costs an attempt. With attempts left, a new block is spawned.
                    attempts--;
                    if(attempts <= 0) {
                        disablePlayer(currentPlayer);
                        finishLostTurn();
                        roundPhase = 6;
                    } else spawnBlock();
                }
                break;
                case 3 :
                case 4 : {
                    // A slid block stops the platform outside mode 3. A topple sets attempts to 0
                    // and canExit, so the next roundPhase 2 rebuilds the tower.
                    if(landing == 3) {
                        if(mode != 3) player.speedX = 0;
                    } else {
                        attempts = 0;
                        canExit = true;
                        player.speedX = 0;
                    }
                }
                break;
            }
            updateTimer(mainTimer, delta);
        }
    }


    private static final void initPushGame(boolean create) {
        if(create) {
            loadDigitFont(0);
            loadHudIcons(new byte[] {0});
            loadGaugeImages();
            enemy = Sprite.create(4, 1029, 0, 10, 2);
            enemy.setPosition(64, 147);
            GameCanvas.setProgress(20);
            player = Sprite.create(5, 1281, 0, 9, 2);
            player.setPosition(64, 63);
            GameCanvas.setProgress(30);
            // The ball sprite is one of types 1030 to 1033, chosen at random.
            ball = Sprite.create(4, 1030 + (0 + (random.nextInt() & 0x7fffffff) % 4), 0);
            GameCanvas.setProgress(40);
            System.gc();
            // Mode 3 needs six slots because createPushSprites fills indices 3..5. Other modes use
            // three.
            if(mode != 3) sprites = new Sprite[3];
            else sprites = new Sprite[6];
            if(mode == 3) createPushSprites(true);
            GameCanvas.setProgress(90);
            loadSound(13, "a13.mid");
            loadSound(10, "a10.mid");
        }
        hits = 0;
        // On a restart this reuses the positions createPushSprites left in energy/spriteY and
        // hitWidth/hitHeight.
        if(mode == 3) {
            sprites[0].setPosition(energy, spriteY);
            sprites[3].setPosition(hitWidth, hitHeight);
        }
    }


    /**
     * One speed step per 20 units of level, minimum 1: level -45 gives 3.
     */
    private static final int computeSpeed(int level) {
        return 1 + GameCanvas.absInt(level) / 20;
    }


    /**
     * Rebuilds the current character's three sprites and, in mode 3, three more from resource 256.
     * energy/spriteY becomes the character's position: x 64 plus 35, 33, 36 or 34 by slot
     * (subtracting a negative adds), and y 147. Outside mode 3, hitWidth/hitHeight mirrors that
     * position across x 64, so 99 becomes 29; in mode 3 it is x 20 at y 169 - offsetY. With
     * initial false it shows its own loading screen.
     */
    private static final void createPushSprites(boolean initial) {
        if(!initial) GameCanvas.startLoading((byte) 0);
        for(int j = 0; j < sprites.length; j++) sprites[j] = releaseActor(sprites[j]);
        if(!initial) GameCanvas.setProgress(20);
        energy = 64;
        spriteY = 147;
        int offsetY;
        switch(characterTypes[currentPlayer]) {
            case 0 : {
                energy -= -35;
                offsetY = 18;
            } break;
            case 1 : {
                energy -= -33;
                offsetY = 13;
            } break;
            case 2 : {
                energy -= -36;
                offsetY = 14;
            } break;
            default : {
                energy -= -34;
                offsetY = 12;
            }
        }
        // This relies on enemy already existing, which initPushGame ensures before calling with
        // true.
        sprites[0] = Sprite.create(0, 0 + characterTypes[currentPlayer], 9, 0 + characterTypes[currentPlayer], 2);
        sprites[0].setPosition(energy, spriteY);
        if(!initial) GameCanvas.setProgress(40);
        sprites[1] = Sprite.create(0, 0 + characterTypes[currentPlayer], 10, 21 + characterTypes[currentPlayer], 2);
        sprites[1].setPosition(energy, spriteY);
        if(!initial) GameCanvas.setProgress(60);
        sprites[2] = Sprite.create(0, 0 + characterTypes[currentPlayer], 11, 21 + characterTypes[currentPlayer], 2);
        sprites[2].setPosition(energy, spriteY);
        if(!initial) GameCanvas.setProgress(80);
        if(mode == 3) {
            hitWidth = 64;
            hitHeight = 147 - offsetY + 22;
            hitWidth -= 44;
            sprites[3] = Sprite.create(1, 256, 5, 30, 2);
            sprites[3].setPosition(hitWidth, hitHeight);
            if(initial) GameCanvas.setProgress(80);
            sprites[4] = Sprite.create(1, 256, 6, 29, 2);
            sprites[4].setPosition(hitWidth, hitHeight);
            if(initial) GameCanvas.setProgress(85);
            sprites[5] = Sprite.create(1, 256, 7, 29, 2);
            sprites[5].setPosition(hitWidth, hitHeight);
        } else {
            hitWidth = 128 - energy;
            hitHeight = spriteY;
        }
        enemy.setPosition(64, 147 - offsetY + 22);
        if(!initial) GameCanvas.loadingDone();
    }


    private static final void updateBall(long delta) {
        // delta is added as elapsed time per frame. The phases wait 500, 1100 and 1500 of it.
        elapsed3 += delta;
        ball.update(delta);
        if(mode == 3) {
            if(attacking2) sprites[0].update(delta);
            else sprites[3].update(delta);
        }
        // gamePhase 0 waits 500, then launches the ball horizontally toward x energy in mode 3
        // while attacking2, otherwise toward x hitWidth.
        if(gamePhase == 0 && elapsed3 > 500) {
            elapsed3 = 0;
            gamePhase = 1;
            if(mode == 3 && attacking2) {
                ball.speedX = (short)(energy - 64);
                ball.animation.setFrame(5);
                sprites[0].speedX = 384;
            } else {
                ball.speedX = (short)(hitWidth - 64);
                ball.animation.setFrame(1);
                if(mode == 3) sprites[3].speedX = -384;
            }
            // Launches upward: with hitHeight 147, speedY is -(147 - 27 + 36) / 2 = -78.
            ball.speedY = (short) (-(hitHeight - 27 - -36) / 2);
            ball.animation.start();
        }
        if(gamePhase == 1) {
            if(mode == 3 && attacking2) {
                if(ball.x > energy) {
                    ball.speedX = 0;
                    ball.x = (short) energy;
                }
                if(ball.y > spriteY) {
                    ball.speedY = 0;
                    ball.y = (short) spriteY;
                }
            } else {
                if(ball.x < hitWidth) {
                    ball.speedX = 0;
                    ball.x = (short) hitWidth;
                }
                if(ball.y > spriteY) {
                    ball.speedY = 0;
                    ball.y = (short) spriteY;
                }
            }
            // Above y 39 the ball turns back down, with speedY 156 when spriteY is 147.
            if(ball.y < 39) ball.speedY = (short)(spriteY - 27 - -36);
            if(ball.speedX == 0 && ball.speedY == 0) {
                gamePhase = 2;
                elapsed3 = 0;
                if(mode != 3 || !attacking2) ball.animation.setFrame(0);
                ball.animation.stop();
            }
        }
        // After 1100 more and then 1500 more, gamePhase reaches 4, which updatePushGame treats as
        // the end.
        if(gamePhase == 2 && elapsed3 > 1100) {
            gamePhase = 3;
            elapsed3 = 0;
            if(mode == 3 && attacking2) ball.animation.setFrame(6); else ball.animation.setFrame(2);
            ball.animation.start();
        }
        if(gamePhase == 3 && elapsed3 > 1500) {
            gamePhase = 4;
            elapsed3 = 0;
        }
    }


    private static final void drawPushGame(Graphics g) {
        g.setClip(0, 0, 128, 160);
        g.setColor(0x9C2F84);
        g.fillRect(0, 0, 32, 160);
        g.setColor(0x782265);
        g.fillRect(32, 0, 96, 160);
        g.setColor(0x9C2F84);
        g.fillRect(96, 0, 128, 160);
        g.setColor(0xC34AA8);
        g.fillRect(0, 140, 128, 140);
        drawSprite(g, enemy, 5, 3);
        if(!canExit) {
            drawSprite(g, ball, 5, 3);
            drawSprite(g, player, 5, 3);
        } else {
            drawSprite(g, player, 5, 3);
        }
        // The panels follow bonus2: one at bonus2 and one 63 above, joined by two 4-pixel-wide
        // posts from bonus2 - 58.
        drawPanel(g, 37, bonus2, 54, 9);
        drawPanel(g, 37, bonus2 - 54 - 9, 54, 9);
        int y = bonus2 - 54 - 4;
        drawPanel(g, 47, y, 4, 63);
        drawPanel(g, 77, y, 4, 63);
        if(mode == 3) {
            if(attacking2 && (gamePhase == 3 || gamePhase == 4)) {
                drawSprite(g, sprites[5], 5, 3);
                drawSprite(g, sprites[0], 5, 3);
            } else if(attacking2 && attacking) {
                drawSprite(g, sprites[4], 5, 3);
                drawSprite(g, sprites[0], 5, 3);
            } else drawSprite(g, sprites[3], 5, 3);
        }
        if(mode != 3 || !attacking2 || !attacking) {
            if(gamePhase == 3 || gamePhase == 4) {
                drawSprite(g, sprites[2], 5, 3);
            } else if(attacking) {
                drawSprite(g, sprites[1], 5, 3);
            } else drawSprite(g, sprites[0], 5, 3);
        }
        if(!canExit) {
            // The gauge shows |active|, 0 to 100, over five coloured bands of 20 each.
            drawGauge(g, GameCanvas.absInt(active), 107, 84, true, 0xFFEA4F, false, 0, 0, 0);
            drawBarSegment(g, 107, 84, 0, 20, 0x72FF00);
            drawBarSegment(g, 107, 84, 20, 40, 0xFFE400);
            drawBarSegment(g, 107, 84, 40, 60, 0xFFA200);
            drawBarSegment(g, 107, 84, 60, 80, 0xFF6000);
            drawBarSegment(g, 107, 84, 80, 100, 0xFF0000);
        } else drawSprite(g, ball, 5, 3);
        if(mode != 3) {
            drawHudFrame(g, 128, 0, (byte) 0, Graphics.TOP | Graphics.RIGHT);
            drawTimer(g, mainTimer, 102, 9, Graphics.VCENTER | Graphics.RIGHT, 1, -1);
        }
        if(mode == 3 && !canExit) {
            if(auxTimer >= 0) points = timerValues[auxTimer];
            drawNumber(g, points, 64, 160, Graphics.BOTTOM | Graphics.HCENTER, 0);
        }
    }


    /**
     * Three nested rectangles: a 1-pixel border, an inner colour inset 1, and the top colour inset
     * 3 with width and height 5 smaller.
     */
    private static final void drawPanel(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x3F2D29);
        g.fillRect(x, y, w, h);
        g.setColor(0x0C5EA4);
        g.fillRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(0x6C8EEC);
        g.fillRect(x + 3, y + 3, w - 5, h - 5);
    }


	//************************************************
	//*****************	GAME

	//push round: a key press stops the swinging value and adds its gain
	private static final void updatePushGame(long delta) {
		if (roundPhase == 2) {
			freeAllTimers();
			mainTimer = -1;
			auxTimer = -1;
			if (mode != 3) {
				mainTimer = startTimer(10);
				createPushSprites(false);
			} else {
				// Mode 3 has no 10-second limit. Instead a counter runs from 500 down by 1 every
				// 10 ms, 5 seconds in all, and drawPushGame copies it into points.
				auxTimer = allocTimer(500, true, 1, 10, 0);
			}
			// Masking off the sign bit keeps the modulo non-negative, so active falls in -100..100.
			active = -100 + (random.nextInt() & 0x7fffffff) % 201;
			ball.setPosition(64, 63);
			ball.animation.setFrame(0);
			gamePhase = 0;
			elapsed3 = 0;
			enemy.animation.setFrame(10);
			attacking = false;
			canExit = false;
			attacking2 = false;
			if (hits == 0) {
				bonus2 = 63;
			}
		}
		if (roundPhase == 5) {
			if (!attacking && !attacking2 && (consumeKey(4) || consumeKey(5))) {
				attacking = true;
				elapsed3 = 0;
			}
			if (mode == 3 && !canExit && auxTimer >= 0) {
				updateTimer(auxTimer, delta);
			}
			// The panels rise toward 63 - hits * 54 / 20, by 1 pixel per tick while pushing and 10
			// after the goal. At hits 20 the target is y 9.
			if (bonus2 > 63 - hits * 2 * 27 / 20) {
				if (!canExit) {
					bonus2--;
				} else {
					bonus2 -= 10;
				}
			}
			if (!canExit) {
				if (!attacking) {
					if (mainTimer >= 0) {
						updateTimer(mainTimer, delta);
						if (timerDone[mainTimer]) {
							mainTimer = freeTimer(mainTimer);
							attacking = true;
							elapsed3 = 0;
							return;
						}
					}
					if (mode == 3 && timerDone[auxTimer]) {
						attacking2 = false;
						canExit = true;
						elapsed3 = 0;
						hits = 20;
						return;
					}
					// While waiting, active swings: 250 is the time for 100 units, so a 50 ms tick
					// adds 20, and going past 100 wraps to -100.
					active = stepValue(active, delta, 250);
					return;
				}
				if (elapsed3 == 0) {
					enemy.animation.setFrame(11);
					// A press adds 1 + |active| / 20 to hits: active 85 adds 5, and active -10
					// adds 1.
					hits = computeSpeed(active) + hits;
					if (hits >= 20) {
						hits = 20;
					}
				}
				elapsed3 = (int) (elapsed3 + delta);
				if (hits >= 20) {
					if (bonus2 <= 63 - hits * 2 * 27 / 20) {
						canExit = true;
						elapsed3 = 0;
						hits = 20;
					}
					return;
				}
				// Below 20, the push ends a second after the press, once the panels have caught
				// up. Mode 3 flips attacking2 and re-arms; other modes pass the turn with banner
				// 46.
				if (elapsed3 > 1000 && bonus2 <= 63 - hits * 2 * 27 / 20) {
					attacking = false;
					if (mode == 3) {
						enemy.animation.setFrame(10);
						attacking2 = !attacking2;
						active = -100 + (random.nextInt() & 0x7fffffff) % 201;
						if (attacking2) {
							mainTimer = freeTimer(mainTimer);
							mainTimer = startTimer(1 + (random.nextInt() & 0x7fffffff) % 2);
						}
						return;
					}
					startBanner(46, -1);
					roundPhase = 6;
					return;
				}
			} else {
				updateBall(delta);
				if (gamePhase != 4) {
					return;
				}
				if (mode == 3) {
					if (attacking2) {
						setScore(currentPlayer, points);
						startSound(10);
					} else {
						setScore(currentPlayer, 0);
						startSound(13);
					}
				} else {
					// Reaching the goal in mode 0 scores like the other games. In mode 2 the
					// current player is disabled and 50 goes to the other team.
					if (mode == 0) {
						if (countEnabled() == 2) {
							setScore(currentPlayer, lowestFreePoints());
							disablePlayer(currentPlayer);
							currentPlayer = getNextIndex(currentPlayer);
							setScore(currentPlayer, highestFreePoints());
							showWinnerBanner(currentPlayer, -1);
						} else {
							setScore(currentPlayer, lowestFreePoints());
							startBanner(20, -1);
						}
					} else if (mode == 2) {
						disablePlayer(currentPlayer);
						currentTeam = invert(currentTeam);
						currentPlayer = teams[currentTeam][0];
						addTeamScore(currentTeam, 50);
					}
					startSound(13);
				}
				hits = 0;
				disablePlayer(currentPlayer);
				roundPhase = 6;
			}
		}
	}

	
	private static final void initHammerGame(boolean load) {
		if (load) {
			loadDigitFont(0);
			player = Sprite.create(4, 1026, 0, 2, 2);
			player.setPosition(64, 138);
			GameCanvas.setProgress(10);
			enemy = Sprite.create(5, 1280, 0, 9, 2);
			enemy.animation.setLoop(true);
			enemy.animation.restart();
			GameCanvas.setProgress(20);
			ball =Sprite.create(4, 1024 + 3, 0, 3, 0);
			ball.setPosition(64, 71);
			GameCanvas.setProgress(30);

			try {
				background2 = Image.createImage("/o4.png");
			} catch (Exception e) {
			}
		
			ally = Sprite.create(4, 1024 + 4, 0, 12, 0);

			GameCanvas.setProgress(40);

			System.gc();

			byte slot;
			if (mode!=3) {
				// hits is the number of characters in a row: one per player, or 4 in mode 3.
				hits = playerCount;
				slot = characterTypes[0];
			} else {
				hits = 4;
				slot = 0;
			}

			//set when the row of characters is complete; later sprites use the second row
			boolean secondRow = false;
			
			int action=7;
			// Each character gets two sprites, and entry k + hits is the second-row (action 8) copy
			// of entry k. This holds because the character cycle repeats every hits entries.
			sprites = new Sprite[2 * hits];
			for (int i = 0; i < (2 * hits); i++) {
				if(action==8){
					sprites[i] = Sprite.create(2, (512 + slot), action, 15+slot, 2);	
				} else{
					sprites[i] = Sprite.create(2, (512 + slot), action, 2+slot, 2);
				}
				sprites[i].setPosition(64, 160);

				if (mode==3) {
					slot++;
					if (slot == 4) {
						slot = 0;
						secondRow = true;
					}
				} else {
					int playerIndex = 0;
					for (; playerIndex < playerCount; playerIndex++) {
						if (characterTypes[playerIndex] == slot) {
							break;
						}
					}
					// After the last entry of characterTypes, playerIndex becomes -1, so the next
					// slot wraps to characterTypes[0] and the second row begins.
					if (playerIndex == (playerCount - 1)) {
						playerIndex = -1;
						secondRow = true;
					}
					slot = characterTypes[playerIndex + 1];
				}
				
				if (secondRow) {
					action = 8;
					secondRow = false;
				}

				// Progress grows toward the end of the loop, as in initJumpGame.
				GameCanvas.setProgress(40 + (80 / ((2 * hits) - i + 1)));
			}

			GameCanvas.setProgress(90);
			loadSound(13, "a13.mid");
			loadSound(10, "a10.mid");
		}
		
		// These starting values, 1000 and 500, are what speedUp computes for hitWidth 0.
		elapsed3 = 1000;
		delayValue = 500;
		hitWidth = 0;
		active = -1;
		highLanePicks = 0;
		bonus = 0;
	}

	
	private static final void speedUp(){
		hitWidth++;
		// Each step takes 5% off both delays. For hitWidth 4, elapsed3 is 800 and delayValue is 400. The
		// floors of 100 are reached at hitWidth 18 and 16.
		elapsed3 = 1000 - ((1000 * (5 * hitWidth)) / 100);
		if (elapsed3 < 100) {
			elapsed3 = 100;
		}
		delayValue = 500 - ((500 * (5 * hitWidth)) / 100);
		if (delayValue < 100) {
			delayValue = 100;
		}
	}

	
	private static final byte activeCharacter() {
		// Both sprite rows map to the same character, because only active % hits is used.
		byte character = (byte) (active % hits);
		if (mode == 3) {
			return character;
		}
		return characterTypes[character];
	}


	/**
	 * Returns the first player whose slot is characterType, or -1 when there is none.
	 */
	private static final byte playerWithCharacter(byte characterType) {
		for (byte i = 0; i < playerCount; i++) {
			if (characterTypes[i] == characterType) {
				return i;
			}
		}
		return -1;
	}

	
	/**
	 * Starts a new rise. The pick is counted in bonus, hitFlag is set on 26 of the 101 rolls, a
	 * lane is chosen, and its sprite goes up from y 160 at -90000 / elapsed3: -90 at 1000 and -900
	 * at 100.
	 */
	private static final void selectTarget() {
		int max, min;
		int roll;
		
		bonus++;
		
		roll = 0 + ((random.nextInt() & 0x7fffffff) % (100+1));
		
		if ((mode == 3 && roll <= 25) || (mode != 3 && roll <= 25)) {
			hitFlag = true;
		} else {
			hitFlag = false;
		}

		min = 0;
		max = hits - 1;
		// In mode 3, once seven picks have gone to lanes 2 or 3, only lanes 0 and 1 remain. When
		// the picks left, 16 - bonus, equal the lane 2/3 picks still owed, lanes 2 and 3 are
		// forced. Over 15 picks this gives exactly seven.
		if ((mode == 3) && (highLanePicks == 7)) {
			min = 0;
			max = 1;
		}
		else if ((mode == 3) && (15 - bonus + 1 == 7 - highLanePicks)) {
			min = 2;
			max = 3;
		}
		do {
			// Outside mode 3 the loop keeps drawing until the character belongs to a player who is
			// still in.
			active = min + ((random.nextInt() & 0x7fffffff) % ((max - min) + 1));

			if (mode==3) {
				if ((active == 2) || (active == 3)) {
					highLanePicks++;
				}
				break;
			} else {
				// The loop retries until the picked character's stillIn flag is true, so at least one flag
				// must be set or it never ends.
				if(stillIn[playerWithCharacter(activeCharacter())]){
					break;
				}
			}
		} while (true);
				
		sprites[active].setPosition(64, 160);
		
		int vY;
		vY = -90000 / elapsed3;
		
		if (vY < -32768) {
			vY = -32768;
		}
		sprites[active].speedY = (short) vY;

		gamePhase = 1;
		
		attacking=false;
	}

	
	/**
	 * attacking2 flashes the background white. The lane sprite is clipped above y 131, so nothing
	 * of it shows below that line. The ball is drawn while ballReady is 0.
	 */
	private static final void drawHammerGame(Graphics g) {
		
		if(attacking2) {
			fillBackground(g, 0x00ffffff);
		} else {
			fillBackground(g, 0x0069568f);
		}

		player.draw(g);
		if(ballReady==0){
			ball.draw(g);
		}

		if (active >= 0) {
			g.setClip(0, 0, 128, 131);
			drawSprite(g, sprites[active], 5, 2);

			if (attacking && enemy.animation.isRunning()) {
				// enemy is placed 23 pixels below the target sprite.
				enemy.setPosition(sprites[active].x - 0, sprites[active].y - -23);
				enemy.draw(g);
			}
			
			if (hitFlag) {
				g.drawImage(background2, objectX, bonus2, Graphics.VCENTER | Graphics.HCENTER);
			}
		}
		
		drawSprite(g, ally, 5, 3);

		drawEffects(g, Graphics.VCENTER | Graphics.HCENTER, 2, 0);

	}

	
	/**
	 * Runs two state machines. gamePhase moves the target: 0 waits, 1 rises to y 70, 2 waits at
	 * the top, 3 falls back to 160. gameStep moves the ally: 0 waits at y 30, 2 drops, 3 pauses
	 * after the drop, 1 rises back. Timers here are millisecond countdowns kept in
	 * timerCountdowns.
	 */
	private static final void updateHammerGame(long delta) {

		if (roundPhase == 2) {
			attacking =false;
			hitFlag=false;
			active = -1;
			attacking2=false;
			ally.setPosition(64, 30);
			canExit = false;
			ally.animation.setFrame(12);
			ally.animation.restart();
			
            freeAllTimers();
            mainTimer = -1;
            auxTimer = -1;
            extraTimer = -1;

            jitterTimer = -1;
            gamePhase = 0;
            gameStep = 0;
            ballReady = 1;
            if (mode != 3) {
            	// Starting from -1 makes speedUp leave hitWidth at 0, with elapsed3 1000 and
            	// delayValue 500.
            	hitWidth = -1;
            	speedUp();
            }
           // The first rise starts after 1000 to 2000 ms.
           mainTimer = startTimer(1000 + ((random.nextInt() & 0x7fffffff) % (1000+1)));
        }
		
	    updateEffects(delta);
	    
	    if (active >= 0){
			sprites[active].update(delta);
		}
	    
		if (attacking) {
			enemy.update(delta);
		}

		//the white background flash lasts a little over 100 ms
		if (attacking2) {
			flashElapsed += (int) delta;
			if (flashElapsed > 100) {
				attacking2 = false;
				flashElapsed = 0;
			}
		}
				
		if (roundPhase == 5) { //game running
			if (ballReady == 0) {
				ball.update(delta);

				// When the cooldown expires, ballReady returns to 1, which hides the ball in
				// drawHammerGame and allows the next press.
				if (extraTimer >= 0 && timerCountdowns[extraTimer] <= 0) {
					ballReady = 1;
					extraTimer = freeTimer(extraTimer);
					if(gameStep==3){
						timerCountdowns[auxTimer]=0;
					}
				}
			}
			
			if(consumeKey(4) || consumeKey(5)){
				if((mode==3)||(!canExit)||(gameStep!=0)){
					if (ballReady == 1) {
						ballReady = 0;
						// Ball cooldown is 750 minus 37.5 per speed step, at least 250. hitWidth 4
						// gives 600.
						int cooldown = 750 - ((3750 * hitWidth) / 100);
						if (cooldown < 250) {
							cooldown = 250;
						}
						extraTimer = freeTimer(extraTimer);
						extraTimer = startTimer(cooldown);
							
					}
				} else {
					if(auxTimer>=0){
						// Otherwise the press ends the ally's wait at once, or starts a
						// zero-length wait when none is running.
						timerCountdowns[auxTimer]=0;
					} else {
						auxTimer = startTimer(0);
					}
				}
			}

			// These handles count down in milliseconds here. timerValues and timerDone are not touched,
			// so updateTimer results do not apply to them.
			if(mainTimer>=0){
				timerCountdowns[mainTimer] -= delta;
			}
			
			if(auxTimer>=0){
				timerCountdowns[auxTimer] -= delta;
			}
			
			if(extraTimer>=0){
				timerCountdowns[extraTimer] -= delta;
			}
			
			if(mode!=3 && jitterTimer>=0){
				timerCountdowns[jitterTimer] -= delta;
			}
			
			switch (gamePhase) {
				case 0:
					// Mode 3 ends after 15 picks. The result sound depends on whether roundScores
					// plus penalties for the current player is above 0.
					if((mode==3) && (bonus >= 15)){
						
						disablePlayer(currentPlayer);
						if((roundScores[currentPlayer]+penalties[currentPlayer])<=0){
							startSound(13);
						} else{
							startSound(10);
						}
						bonus = -1;
						hitFlag = false;
						
						roundPhase = 6;
						return;
					}

					//delay for attack. when counter is 0, attack begin
					if ((mainTimer >= 0) && (timerCountdowns[mainTimer] <= 0)) {
						selectTarget();
						// The first pick keeps the starting speed; every later pick calls speedUp.
						if(bonus>1){
							speedUp();
						}
						mainTimer = freeTimer(mainTimer);
						
						if(!(mode==3)&&(!canExit)&&(gameStep==0)){
						    //random to exit
						    int roll = ((random.nextInt() & 0x7fffffff) % (100+1));
							// Outside mode 3, on 34 of 101 rolls the ally starts shaking for 750
							// to 1250 ms.
							if(roll<=33){
								roll = ((random.nextInt() & 0x7fffffff) % (500+1));
						        canExit = true;
						        jitterTimer = freeTimer(jitterTimer);
						        jitterTimer = startTimer(750 + roll);
						        
						        ally.animation.stop();
						    }
						}
					}
					
					break;
				case 1:
					//attack is running
					if ((sprites[active].y >= 70) && (sprites[active].y >= ally.y)) {
						break;
					}
					sprites[active].y = 70;
					sprites[active].speedY = 0;

                    //end of attack.
                    gamePhase = 2;
                    
                    // Pause at the top: 500 minus 25 per speed step, at least 100.
                    int pause = 500 - ((2500 * hitWidth) / 100);
					if (pause < 100) {
						pause = 100;
					}
                    auxTimer = freeTimer(auxTimer);
                    auxTimer = startTimer(pause);//pause for up
                    
                    break;
				case 2:
					//pause for up
					if(gameStep ==1){
									
						gamePhase = 3;

						int vY = 90000 / elapsed3;
						if (vY > 32767) {
							vY = 32767;
						}
						sprites[active].speedY = (short) vY;
							
					} 

					break;
				case 3:
					if (sprites[active].y <= 160) {
						break;
					}

					sprites[active].y = 160;

                    gamePhase = 0;
                    
                    mainTimer = freeTimer(mainTimer);
                    mainTimer = startTimer(1000 + ((random.nextInt() & 0x7fffffff) % (1000+1)));//restart
                    
                    break;
				
			}
			
			//random to exit
			if((mode!=3)&&(canExit)&&(timerCountdowns[jitterTimer] <= 0)){
			    ally.animation.restart();
			    ally.animation.setFrame(12);
				canExit = false;
			    jitterTimer = freeTimer(jitterTimer);
			}

			if(canExit&&gameStep==0){
				// While the ally shakes in gameStep 0, its x jitters by -8 to 8 around 64.
				energy = -8 + ((random.nextInt() & 0x7fffffff) % (8+8+1));
			} else {
				energy = 0;
			}
			
			ally.x = (short) (64+energy);
				
			switch (gameStep) {
				case 0:
					if(canExit){
						// speedY is zeroed only for this update and put back after it, so the
						// value set for the next phase survives.
						short savedSpeedY = ally.speedY;
						ally.speedY = 0;
						ally.update(delta);
						ally.speedY = savedSpeedY;
					}

					if(auxTimer >= 0 && timerCountdowns[auxTimer] <= 0){
						gameStep = 2;
						// For delayValue 500 this gives 202, and for 100 it gives 1010.
						int dropSpeed= 101000 / delayValue;
						if (dropSpeed > 32767) {
							dropSpeed = 32767;
						}
						ally.speedY = (short) (dropSpeed);

						auxTimer = freeTimer(auxTimer);
		            } 

					break;
				case 1:
					ally.update(delta);
					if (ally.y < 30) {
						ally.y = 30;

						gameStep = 0;
					}

					break;
				case 2:
					short y = ally.y;
					ally.update(delta);
					
					// A launched ball crossing y 70 stops the ally there.
					if((ballReady == 0) && (y <= 70) && (ally.y >= 70)){
						gameStep=3;
						ally.y = 70;
					} else if (ally.y < sprites[active].y) { //not arrived
						// An ally that falls past y 131 without reaching the target stops there.
						if (ally.y > 131) {
							ally.y = 131;
							
							gameStep=3;
						}
					} else {
						// Otherwise the ally reached the target. The flash starts, and active
						// jumps to the matching second-row sprite (index + hits), which is placed
						// where the first one was.
						attacking = true;
						attacking2 = true;
						enemy.animation.start();

						int previous = active;
						int offset = -24;
						gameStep=3;
						
						if(active>=hits){
							active += hits;
						} else {
							active += hits;
						}

						byte character;
						character = activeCharacter();

						    switch (character) {
		                    case 0:
		                        offset = -15;
		                        break;
		                    case 1:
		                         offset = -23;
		                         break;
		                    case 2:
		                         offset = -24;
		                         break;
		                    case 3:
		                         offset = -24;
		                         break;
		                }
						
						// The ally is placed 15 to 24 pixels below the hit sprite, depending on
						// the character.
						ally.y = (short) (sprites[previous].y - offset);
						
						sprites[active].y = sprites[previous].y;
						sprites[active].speedY = 0;
						sprites[active].animation.start();
						int gain;
                        // Outside mode 3 a hit knocks that character's player out, scoring like
                        // the other games. In mode 3, characters 0 and 1 cost 100 and the others
                        // give 50.
                        if (mode != 3) {
                            currentPlayer = playerWithCharacter(character);
                            if (countEnabled() == 2) {
                                setScore(currentPlayer, lowestFreePoints());
                                disablePlayer(currentPlayer);
                                currentPlayer = getNextIndex(currentPlayer);
                                setScore(currentPlayer, highestFreePoints());
                                showWinnerBanner(currentPlayer, -1);
                            }else {
                                setScore(currentPlayer, lowestFreePoints());
                                showLoserBanner(currentPlayer, -1);
                            }
                            disablePlayer(currentPlayer);
                            roundPhase = 6;
                            return;
                        } else {
                            if ((character == 0) || (character == 1)) {
                                gain = -100;
                            } else {
                            	gain = 50;
                            }                           
                            
                            addScore(currentPlayer, gain);
        					addEffect(gain, ally.x, ally.y);
        					
                        	if ((mode==3) && (bonus >= 15)){
        						disablePlayer(currentPlayer);   		
        						if((roundScores[currentPlayer]+penalties[currentPlayer])<=0){
        							startSound(13);
        						} else{
        							startSound(10);
        						}
        						roundPhase = 6;
        						return;
        					}
                        }
					}

					// After a hit or a stop, the ally waits 500 minus 25 per speed step, at least
					// 10 ms, before rising.
					if(gameStep==3){
						int pause = 500 - ((2500 * hitWidth) / 100);
						if (pause < 10) {
							pause = 10;
						}
						auxTimer = freeTimer(auxTimer);
						auxTimer = startTimer(pause);
					}

					break;
				case 3:
					if(canExit){
						short savedSpeedY = ally.speedY;
						ally.speedY = 0;
						ally.update(delta);
						ally.speedY = savedSpeedY;
					}
					
					// When the wait ends, the ally's speed is reversed so it rises, and gameStep 1
					// stops it at y 30.
					if(auxTimer>=0&&(timerCountdowns[auxTimer] <= 0)){
						gameStep = 1;
																
						ally.speedY = (short) (-ally.speedY);
						
						auxTimer = freeTimer(auxTimer);
					}
						
					break;
				
				default:
					break;
			}
			
				
		}
		
		// hitFlag's image sits 23 or 26 pixels below the target while it is not hit. After a hit
		// it drifts 10 down and 1 left each tick.
		if (hitFlag) {
			if((!attacking)&&(active>=0)){
				int offsetX =0;
				int offsetY;

					    switch (activeCharacter()) {
		                    case 0:
		                        offsetY = -23;
		                        break;
		                    case 1:
		                         offsetY = -23;
		                         break;
		                    case 3:
		                         offsetY = -23;
		                         offsetX = -1;
		                         break;
		                    default:
		                         offsetY = -26;
		                         break;
		                }
					    
				objectX = sprites[active].x +offsetX;
				bonus2 = sprites[active].y - offsetY; 
				return;
			}
			bonus2 += 10;
			objectX--;
		} 
	}

	
	//allocate timer
	public static final int startTimer(int startValue) {
		// The value counts down by 1 per 1000 ms of ticked time, ending at 0. updateHammerGame instead
		// subtracts delta from timerCountdowns itself, which makes the argument a countdown in
		// milliseconds there.
		return allocTimer(startValue, true, 1, 1000, 0);
	}


	//reserve one of the 10 timer slots; -1 when all are in use
	public static final int allocTimer(int startValue, boolean countingDown, int step, int period, int endValue) {
		int slot;
		// The first free slot wins and the ten-slot limit is fixed, so every timer array must hold
		// at least ten entries; callers get -1 when all ten are taken.
		for (slot = 0; slot < 10 && timerInUse[slot]; slot++) {
		}
		if (slot == 10) {
			return -1;
		}
		timerInUse[slot] = true;
		timerCountdowns[slot] = startValue;
		timerValues[slot] = startValue;
		timerPeriods[slot] = period;
		timerCountsDown[slot] = countingDown;
		timerSteps[slot] = step;
		timerEndValues[slot] = endValue;
		timerDone[slot] = false;
		// This flag makes the first updateTimer call zero the accumulated time, so time spent before
		// the first tick is not counted.
		timerFirstTick[slot] = true;
		return slot;
	}


	//deallocate timer
	public static final int freeTimer(int slot) {
		// Returns -1, so callers can write slot = freeTimer(slot). A negative slot is ignored. The
		// slot's other arrays keep their values until the next allocTimer.
		if (slot >= 0) {
			timerInUse[slot] = false;
		}
		return -1;
	}


	//release all timers
	public static final void freeAllTimers() {
		// Only the in-use flags are cleared. Handles such as mainTimer keep pointing at their old
		// slots until they are reassigned.
		for (int i = 0; i < 10; i++) {
			timerInUse[i] = false;
		}
	}


	//draw the current value of a timer
	public static final void drawTimer(Graphics g, int slot, int x, int y, int anchor,
	int type, int font) {

        // Type 1 uses GameCanvas.drawNumber and ignores font. Type 2 uses the digit font. Any
        // other type draws nothing.
        if (slot < 0) {
            return;
		}
			
        if (type == 1) {
			GameCanvas.drawNumber(g, timerValues[slot], x, y, anchor);
			return;
		} else if (type == 2) {
			drawNumber(g, timerValues[slot], x, y, anchor, font);
		}

	}

	
	//updates counters time passes
	public static final void updateTimer(int slot, long delta) {
        // Advances at most one step per call. With period 1000, a 1200 ms tick steps once and
        // carries 200, and a 2500 ms tick steps once and carries 1500 into the next call. A
        // finished timer still ticks but stays clamped at endValue.
        if (timerFirstTick[slot]) {
        	timerFirstTick[slot] = false;
            timerElapsed[slot] = 0;
		}
       
        timerElapsed[slot] += delta;
        if (timerElapsed[slot] < timerPeriods[slot]) {
            return;
        }

        timerElapsed[slot] -= timerPeriods[slot];
        if (timerCountsDown[slot]) {
        	timerValues[slot] -= timerSteps[slot];
            if (timerValues[slot] <= timerEndValues[slot]) {
            	timerValues[slot]=timerEndValues[slot];
            	timerDone[slot] = true;
            }
        } else {
        	timerValues[slot] += timerSteps[slot];
            if (timerValues[slot] >= timerEndValues[slot]) {
            	timerValues[slot]=timerEndValues[slot];
            	timerDone[slot] = true;
            }
        }
	}



	/**
	 * Resets the ring to size empty, unmarked places, with no front until addActor fills slot 0.
	 * Marker sprites are released by releaseRing, which runs first here.
	 */
	public static final void initRing(byte size, int centerX, int centerY, short angle, short radius, boolean withMarkers) {
		releaseRing();
		ringKeysEnabled = true;
		ringStopSlot = -1;
		ringSize = size;

		ringActors = new Sprite[size];
		ringMarked = new boolean[size];
		for (int i = 0; i < size; i++) {
			ringMarked[i] = false;
		}

		ringTextId = -1;
		ringFront = -1;
		ringCenterX = centerX;

		ringCenterY = centerY;
		ringHasMarkers = withMarkers;
		ringTurnAngle = 0;
		ringAngle = angle;
		ringRadius = radius;
		ringMotion = 3;

		if (ringHasMarkers) {
			slotMarker = Sprite.create(6, 1024+512+2, 0, 1, 2);
			markedSlotMarker = Sprite.create(6, 1024+512+7, 0, 1, 2);
		}

		// The banner sprite is created only once and reused by later calls; the side sprites are
		// recreated on every call that has withMarkers set.
		if (bannerSprite == null) {
			bannerSprite = Sprite.create(6, 1024+512+3, 0, 0, 2);
			bannerSprite.setPosition(32,128);
			bannerSprite.speedX=10;
		}
	}



   public static final void addActor(Sprite sprite) {
      int i = 0;
      // Takes the first free slot below ringSize. If every slot is taken, the sprite is dropped
      // without notice.
      for(; i < ringSize && ringActors[i] != null; ++i) {
         ;
      }

      if(i != ringSize) {
         // The first actor added makes slot 0 the front.
         if(i == 0) {
            ringFront = 0;
         }

         ringActors[i] = sprite;
         arrangeOnRing(ringAngle);
      }
   }


   public static final void setRingEmptyImage(Image image) {
      ringEmptyImage = image;
   }


   public static final int selectedCount() {
      int count = 0;

      int slot = ringSize;
      while(--slot >= 0) {
         // Counts slots that are both occupied and marked; a null ringActors array gives 0.
         if(ringActors != null && ringActors[slot] != null && ringMarked[slot]) {
            ++count;
         }
      }

      return count;
   }


   public static final void arrangeOnRing(int angle) {
      // Walks ringSize positions starting at ringFront, so the front actor takes position 0 and
      // the others follow in slot order, wrapping past the end. ringFront must be 0 or more.
      int slot = ringFront;

      for(short position = 0; position < ringSize; ++position) {
         if(ringActors[slot] != null) {
            int slotAngle;
            // Ring place "position" sits that many spacings behind angle, counted from ringFront.
            // With 4 actors and angle = 90, positions 0..3 get 90, 0, -90 and -180. Only results
            // above 360 are wrapped here.
            if((slotAngle = angle - (position * 360) / ringSize) > 360) {
               slotAngle -= 360;
            }

            short x;
            short y;
            if(ringRadius != -1) {
               // ringRadius is the radius, and cosDeg/sinDeg results are scaled down by 1000. y
               // subtracts the sine, so angle 0 is right of the centre (ringCenterX,
               // ringCenterY) and angle 90 straight above it.
               x = (short)(ringCenterX + GameCanvas.cosDeg(slotAngle) * ringRadius / 1000);
               y = (short)(ringCenterY - GameCanvas.sinDeg(slotAngle) * ringRadius / 1000);
            } else {
               // Without a radius, positions run from the top-left corner: 0 at (25, 22), 1 at
               // (103, 22), 2 at (103, 138) and 3 at (25, 138). With only two places, position 1
               // takes (103, 138) instead.
               if(position == 1 || position == 2) {
                  x = 103;
               } else {
                  x = 25;
               }

               if(position == 3 || position == 2 || position == 1 && ringSize == 2) {
                  y = 138;
               } else {
                  y = 22;
               }
            }

            ringActors[slot].setPosition(x, y);
            ringActors[slot].speedX = 0;
            ringActors[slot].speedY = 0;
         }

         if(++slot < 0) {
            slot = (byte)(ringSize - 1);
         }

         if(slot >= ringSize) {
            slot = 0;
         }
      }

   }


   public static final void removeActor(Sprite sprite) {
      int i = 0;
      for(; i < ringSize && ringActors[i] != sprite; ++i) {
         ;
      }

      if(i != ringSize) {
         // Later slots shift down one place in order, and their ringMarked flags move with them.
         // The vacated last slot becomes empty and marked. An unknown sprite changes nothing.
         for(int j = i; j < ringSize - 1; ++j) {
            ringActors[j] = ringActors[j + 1];
            ringMarked[j] = ringMarked[j + 1];
         }

         ringActors[ringSize - 1] = null;
         ringMarked[ringSize - 1] = true;
         --ringSize;
         if(ringFront < 0) {
            ringFront = (byte)(ringSize - 1);
         }

         if(ringFront >= ringSize) {
            ringFront = 0;
         }

         ringTurnAngle = 0;
         arrangeOnRing(ringAngle);
      }

   }


   public static final void releaseRing() {
      slotMarker = releaseActor(slotMarker);
      markedSlotMarker = releaseActor(markedSlotMarker);
      bannerSprite = releaseActor(bannerSprite);
      ringActors = null;
      ringEmptyImage = null;
      System.gc();
   }


   /**
    * The argument is ignored. The banner is hidden without touching its timer.
    */
   public static final void closeBanner(int i) {
      bannerShown = false;
   }


   public static final void startBanner(int textId, int closeKey) {
      // Banner 17 lasts 2000 units and the others 3000. A closeKey other than -1 makes the banner
      // key-closed: bannerDuration 0 turns off the timeout and bannerCloseKey is the closing key.
      if(textId == 17) {
         bannerDuration = 2000;
      } else {
         bannerDuration = 3000;
      }

      if(closeKey != -1) {
         bannerDuration = 0;
      }

      bannerTextId = textId;
      bannerCloseKey = closeKey;
      bannerElapsed = 0;
      bannerShown = true;
   }


   public static final void drawBanner(Graphics g) {
      // bannerTextId is the text id; 0 or less draws nothing.
      if(bannerShown && bannerTextId > 0) {
         GameCanvas.drawTextBlock(g, bannerTextId, 0, 80, 128, 160, 0, Graphics.VCENTER | Graphics.HCENTER);
         if(bannerCloseKey != -1) {
            // leftKeyShown is the same flag setConfirmKeyEnabled writes. updateBanner clears it
            // when the banner closes.
            leftKeyShown = true;
            drawSoftKeys(g);
         }

      }
   }


   public static final void updateBanner(long deltat) {
      if(bannerShown) {
         if(bannerCloseKey != -1) {
            if(consumeKey(bannerCloseKey) || consumeKey(5)) {
               bannerShown = false;
               leftKeyShown = false;
            }
         }

         if(bannerDuration != 0) {
            bannerElapsed = (int)(bannerElapsed + deltat);
            if(bannerDuration <= bannerElapsed) {
               bannerShown = false;
            }
         }

      }
   }


   public static final void drawSprites(Graphics g, boolean withBanner, boolean markEmpty) {
      int[] slotX = new int[ringSize];
      int[] slotY = new int[ringSize];
      byte[] drawnFlags = new byte[ringSize];

      short slot;
      int minY;
      for(slot = 0; slot < ringSize; ++slot) {
         if(ringActors[slot] == null) {
            if(ringRadius != -1) {
               // Empty slots get the spot they would hold on the ring, including the rotation
               // offset ringTurnAngle, so side markers are still drawn there.
               int angle = ringAngle + ringTurnAngle - (GameCanvas.absInt(slot - ringFront) * 360) / ringSize;
               slotX[slot] = (short)(GameCanvas.cosDeg(angle) * ringRadius / 1000 + ringCenterX);
               slotY[slot] = (short)(ringCenterY - GameCanvas.sinDeg(angle) * ringRadius / 1000);
            } else {
               if(slot == 1 || slot == 2) {
                  slotX[slot] = 103;
               } else {
                  slotX[slot] = 25;
               }

               if(slot == 3 || slot == 2 || slot == 1 && ringSize == 2) {
                  slotY[slot] = 138;
               } else {
                  slotY[slot] = 22;
               }
            }
         } else {
            slotX[slot] = ringActors[slot].x;
            slotY[slot] = ringActors[slot].y;
         }

         drawnFlags[slot] = 0;
      }

      // Each pass picks the undrawn place with the smallest y; on equal y the later place wins
      // because of <=. Example: y 22, 138, 22 draws place 2, then 0, then 1.
      int drawn = 0;
      slot = -1;

      // draw back to front: always pick the topmost slot not yet drawn
      do {
         minY = 160;

         short i;
         for(i = 0; i < ringSize; ++i) {
            if(drawnFlags[i] != 1 && slotY[i] <= minY) {
               minY = slotY[i];
               slot = i;
            }
         }

         if(ringHasMarkers) {
            // Marked slots get markedSlotMarker. Other slots get slotMarker only if occupied,
            // unless markEmpty is set.
            if(ringMarked[slot]) {
               markedSlotMarker.draw(g, slotX[slot] - 0, slotY[slot] - 0);
            } else if(markEmpty || ringActors[slot] != null) {
               slotMarker.draw(g, slotX[slot] - 0, slotY[slot] - 0);
            }
         }

         if(ringActors[slot] != null) {
            // In stage 12, during game 9's gamePhase 3, actors are drawn with alignY 3 instead of
            // 4.
            if(stage == 12 && currentGame == 9 && gamePhase == 3) {
               drawSprite(g, ringActors[slot], 5, 3);
            } else {
               drawSprite(g, ringActors[slot], 5, 4);
            }
         } else if(ringEmptyImage != null) {
            g.drawImage(ringEmptyImage, slotX[slot], slotY[slot], Graphics.VCENTER | Graphics.HCENTER);
         }

         drawnFlags[slot] = 1;
         ++drawn;
      } while(drawn < ringSize);

      if(withBanner) {
         bannerSprite.draw(g);
         // The second copy is mirrored across the 128-pixel width: x 30 also draws at 98.
         bannerSprite.draw(g, 128 - bannerSprite.x, bannerSprite.y);
      }

      if(ringTextId != -1) {
         GameCanvas.drawTextBlock(g, ringTextId, 0, ringCenterY, 128, 160, 0, Graphics.VCENTER | Graphics.HCENTER);
      }

   }


   /**
    * Draws the ring with the banner pair and with markers on empty places too.
    */
   public static final void drawAllSprites(Graphics g) {
      drawSprites(g, true, true);
   }


   /**
    * Same as drawAllSprites, with the banner optional.
    */
   public static final void drawSpriteSet(Graphics g, boolean withBanner) {
      drawSprites(g, withBanner, true);
   }


   public static final void rotateRing(long deltat) {
      // ringMotion 1 turns forward, 2 backward, and 3 holds still until key 2 or 3 is seen while
      // ringKeysEnabled is set.
      if(ringMotion != 3) {
         int direction = 0;
         if(ringMotion == 1) {
            direction = 1;
         }

         if(ringMotion == 2) {
            direction = -1;
         }

         // Turns 360/ringSize degrees per 500 units of deltat: with 4 actors and deltat 100
         // that is 100*90/500 = 18 degrees. ringSize must be nonzero here.
         ringTurnAngle = (short)((int)(ringTurnAngle + (long)direction * deltat * (long)(360 / ringSize) / 500L));
         if(ringTurnAngle > 360 || ringTurnAngle < -360) {
            ringTurnAngle = (short)(ringTurnAngle % 360);
         }

         // Once the offset passes one slot spacing, the front index steps by one and the offset
         // restarts; with a single actor it steps every frame. Turning stops at ringStopSlot, or
         // after one step when ringStopSlot is -1.
         if(ringSize == 1 || GameCanvas.absInt(ringTurnAngle) > 360 / ringSize) {
            ringFront += direction;
            if(ringFront < 0) {
               ringFront = (byte)(ringSize - 1);
            }

            if(ringFront >= ringSize) {
               ringFront = 0;
            }

            ringTurnAngle = 0;
            if(ringStopSlot == -1 || ringStopSlot == ringFront) {
               ringMotion = 3;
            }
         }

         arrangeOnRing(ringAngle + ringTurnAngle);
      } else if(ringKeysEnabled & consumeKey(2)) {
         ringMotion = 1;
      } else if(ringKeysEnabled && consumeKey(3)) {
         ringMotion = 2;
      }

      // The banner sprite swings between x 21 and 42 on every call, whether the ring is turning or
      // not. It must exist; initRing creates it when it is missing.
      if(bannerSprite.x < 21) {
         bannerSprite.x = 21;
         bannerSprite.speedX = (short)(-bannerSprite.speedX);
      }

      if(bannerSprite.x > 42) {
         bannerSprite.x = 42;
         bannerSprite.speedX = (short)(-bannerSprite.speedX);
      }

      bannerSprite.update(deltat);
   }


   /**
    * scatter decorative images over a rectangle
    * @param top top of the zone
    * @param width width of the zone
    * @param h height of the zone
    * @param count number of entries
    * @param big load the images with the extra parameter 3072
    */
   public static final void createParticles(int top, int width, int h, int count, boolean big) {
      boolean singleRow = false;
      short[] overrides = null;
      if(big) {
         overrides = new short[] {3072};
      }

      particleImages = new Image[2];
      particleImages[0] = GameCanvas.loadSpriteDefault((short)24576, (byte)-1, overrides);
      particleImages[1] = GameCanvas.loadSpriteDefault((short)24577, (byte)-1, overrides);
      int lineHeight = 19;
      // An h below 19 gives no lines. singleRow is then set, but particles is cleared and stays
      // null.
      int lines = h / 19;
      if(lines == 0) {
         singleRow = true;
         lineHeight = 9;
      }

      if(lines == 0) {
         clearParticles();
      } else {
         particles = new int[count][5];

         for(int i = 0; i < count; ++i) {
            int kind = 0 + (random.nextInt() & Integer.MAX_VALUE) % 5;
            if(singleRow) {
               kind = 0;
            }

            particles[i][0] = kind;
            switch(kind) {
            case 0:
               // The x range leaves room for the whole group: kind 0 spans 17 pixels, kind 1 35,
               // kinds 2 and 3 52, and kind 4 69. width must be at least that wide; one less gives
               // a divisor of zero, which throws ArithmeticException.
               particles[i][1] = 0 + (random.nextInt() & Integer.MAX_VALUE) % (width - 17 - 0 + 1);
               break;
            case 1:
               particles[i][1] = 0 + (random.nextInt() & Integer.MAX_VALUE) % (width - 35 - 0 + 1);
               break;
            case 2:
            case 3:
               particles[i][1] = 0 + (random.nextInt() & Integer.MAX_VALUE) % (width - 35 - 17 - 0 + 1);
               break;
            case 4:
               particles[i][1] = 0 + (random.nextInt() & Integer.MAX_VALUE) % (width - 35 - 34 - 0 + 1);
            }

            // y lies between top and top + h - lineHeight; for h = 100 that is top to top +
            // 81.
            particles[i][2] = top + (random.nextInt() & Integer.MAX_VALUE) % (top + h - lineHeight - top + 1);
            particles[i][3] = 1 + (random.nextInt() & Integer.MAX_VALUE) % 3;
         }

      }
   }


   /**
    * Both fields end null whether or not they were set.
    */
   public static final void clearParticles() {
      if(particleImages != null) {
         particleImages = null;
      }

      if(particles != null) {
         particles = null;
      }

   }


   public static final void drawParticles(Graphics g) {
      // Needs a table from createParticles; after clearParticles, particles is null.
      for(int i = 0; i < particles.length; ++i) {
         // Kinds 0 and 1 draw one image each. Kinds 2 and 4 draw image 1 ten pixels low with image
         // 0 17 to the right, kind 3 puts image 1 35 to the right and 10 low, and kind 4 adds a
         // third image 52 to the right.
         switch(particles[i][0]) {
         case 0:
            // Inside a group, image 1 is drawn 10 pixels lower than image 0.
            g.drawImage(particleImages[1], particles[i][1], particles[i][2], Graphics.TOP | Graphics.LEFT);
            break;
         case 1:
            g.drawImage(particleImages[0], particles[i][1], particles[i][2], Graphics.TOP | Graphics.LEFT);
            break;
         case 2:
            g.drawImage(particleImages[1], particles[i][1], particles[i][2] + 10, Graphics.TOP | Graphics.LEFT);
            g.drawImage(particleImages[0], particles[i][1] + 17, particles[i][2], Graphics.TOP | Graphics.LEFT);
            break;
         case 3:
            g.drawImage(particleImages[0], particles[i][1], particles[i][2], Graphics.TOP | Graphics.LEFT);
            g.drawImage(particleImages[1], particles[i][1] + 35, particles[i][2] + 10, Graphics.TOP | Graphics.LEFT);
            break;
         case 4:
            g.drawImage(particleImages[1], particles[i][1], particles[i][2] + 10, Graphics.TOP | Graphics.LEFT);
            g.drawImage(particleImages[0], particles[i][1] + 17, particles[i][2], Graphics.TOP | Graphics.LEFT);
            g.drawImage(particleImages[1], particles[i][1] + 17 + 35, particles[i][2] + 10, Graphics.TOP | Graphics.LEFT);
         }
      }

   }


   /**
    * A failed load leaves that field as it was. The frame loads first, so a failure on it also
    * skips the cap.
    */
   public static final void loadGaugeImages() {
      try {
         gaugeFrameImage = Image.createImage("/g.png");
         gaugeCapImage = Image.createImage("/gc.png");
      } catch (IOException e) {
         ;
      }

   }


   public static final void releaseGaugeImages() {
      gaugeFrameImage = null;
      gaugeCapImage = null;
   }


   /**
    * advance a percentage by the share of the interval that has elapsed
    * @param level old level
    * @param timeElapsed time elapsed
    * @param interval time for a full step of 100
    * @return the new level, wrapped to -100 once it passes 100
    */
   public static final int stepValue(int level, long timeElapsed, int interval) {
      // Example: level 90, 50 ms and interval 250 give step 20 and 110, which wraps to -100. Level
      // -10 plus 20 reaches 10; since it crossed 0, it is snapped to 0. A step below 1 is raised
      // to 1, so the value always moves.
      int step = (int)(timeElapsed * 100L / (long)interval);
      if(step == 0) {
         step = 1;
      }

      level += step;
      if(level > 100) {
         level = -100;
      }

      if(level - step < 0 && level > 0) {
         level = 0;
      }

      return level;
   }


   /**
    * The gauge is a 5x44 strip at (x+4, y+7). Fill, optional segment, frame image and cap are drawn
    * in that order, so the frame covers the fill. The parameter segmentColor is passed on as the
    * segment colour.
    */
   public static final void drawGauge(Graphics g, int level, int x, int y, boolean withCap, int color, boolean withSegment, int segmentFrom, int segmentTo, int segmentColor) {
      g.setColor(color);
      g.fillRect(x + 4, y + 7, 5, 44);
      if(withSegment) {
         drawBarSegment(g, x, y, segmentFrom, segmentTo, segmentColor);
      }

      g.drawImage(gaugeFrameImage, x, y, 0);
      if(withCap) {
         drawGaugeCap(g, x + 4, level, y + 7);
      }

   }


   public static final void drawBarSegment(Graphics g, int x, int y, int fromPercent, int toPercent, int color) {
      g.setColor(color);
      // A percentage p maps to y + 51 - 44p/100, so 50 lands at y + 29. The height is positive
      // only when toPercent exceeds fromPercent; otherwise fillRect draws nothing.
      int bottomY = y + 7 + 44 - 44 * fromPercent / 100;
      int topY = y + 7 + 44 - 44 * toPercent / 100;
      int height = bottomY - topY;
      g.fillRect(x + 4, topY, 5, height);
   }


   public static final void drawGaugeCap(Graphics g, int x, int level, int y) {
      g.drawImage(gaugeCapImage, x - 10, y + 44 - 44 * level / 100 - 6, Graphics.TOP | Graphics.LEFT);
   }


   /**
    * The sprite is created once and kept. The image is loaded only while none is held, so a
    * different fileName is ignored until releaseHitEffect clears it. Every call restarts the
    * effect at frame 4, and exceptions are dropped.
    */
   public static final void loadHitEffect(String fileName) {
      try {
         if(hitEffectSprite == null) {
            hitEffectSprite = Sprite.create(5, 1283, 0, 4, 1);
         }

         if(fileName != null && fileName.length() > 0 && hitEffectImage == null) {
            hitEffectImage = Image.createImage(fileName);
         }

         hitEffectSprite.animation.setFrame(4);
         hitEffectSprite.animation.start();
      } catch (Exception e) {
         ;
      }

   }


   /**
    * Draws nothing once the animation has stopped. updatePileGame and updateChaseGame wait on the
    * same isRunning flag.
    */
   public static final void drawHitEffect(Graphics g, int x, int y) {
      if(hitEffectSprite != null && hitEffectSprite.animation.isRunning()) {
         hitEffectSprite.draw(g, x, y);
         if(hitEffectImage != null) {
            g.drawImage(hitEffectImage, x, y, Graphics.VCENTER | Graphics.HCENTER);
         }

      }
   }


   public static final void updateHitEffect(long deltat) {
      if(hitEffectSprite != null) {
         hitEffectSprite.update(deltat);
      }

   }


   public static final void releaseHitEffect() {
      hitEffectSprite = releaseActor(hitEffectSprite);
      hitEffectImage = null;
   }


   public static final void addEffect(int value, int x, int y) {
      // There are four slots. effectValues holds the shown value and 0 marks a free slot, so a
      // value of 0 never appears. effectPositions holds x at k and base y at k + 4.
      byte k = 0;
      for(; k < 4 && effectValues[k] != 0; ++k) {
         ;
      }

      // all slots busy: reuse the oldest one
      if(k == 4) {
         // The oldest slot is the one with the earliest start time in effectStartTimes.
         long oldestTime = Long.MAX_VALUE;
         byte slot = 4;

         while(true) {
            --slot;
            if(slot < 0) {
               break;
            }

            if(effectStartTimes[slot] < oldestTime) {
               oldestTime = effectStartTimes[slot];
               k = slot;
            }
         }
      }

      effectValues[k] = value;
      effectPositions[k] = x;
      effectPositions[k + 4] = y;
      effectOffsetY[k] = 0;
      effectStartTimes[k] = System.currentTimeMillis();
   }


   /**
    * Draws each live effect at its x and at its base y plus the rise. Style 1 builds text with a
    * leading + for values of 0 and up, style 2 uses the digit font with a forced sign, and other
    * styles draw nothing.
    */
   public static final void drawEffects(Graphics g, int anchor, int style, int font) {
      int i = 4;

      while(true) {
         --i;
         if(i < 0) {
            return;
         }

         if(effectValues[i] != 0) {
            if(style == 1) {
               effectText = new StringBuffer();
               if(effectValues[i] >= 0) {
                  effectText.append("+");
               }

               effectText.append(effectValues[i]);
               GameCanvas.drawText(g, effectText.toString(), effectPositions[i], effectOffsetY[i] + effectPositions[i + 4], anchor);
            } else if(style == 2) {
               drawSignedNumber(g, effectValues[i], effectPositions[i], effectOffsetY[i] + effectPositions[i + 4], anchor, font, true);
            }
         }
      }
   }


   /**
    * Effects rise 20 pixels per second and vanish after 1000 ms, timed by System.currentTimeMillis
    * rather than delta. Example: 500 ms after addEffect the offset is -10.
    */
   public static final void updateEffects(long delta) {
      long now = System.currentTimeMillis();
      int i = 4;

      while(true) {
         --i;
         if(i < 0) {
            return;
         }

         if(effectValues[i] != 0) {
            int rise;
            if((rise = (int)(now - effectStartTimes[i]) * 20 / 1000) > 20) {
               rise = -20;
            }

            if(now - effectStartTimes[i] >= 1000L) {
               effectValues[i] = 0;
            } else {
               effectOffsetY[i] = -rise;
            }
         }
      }
   }


   /**
    * Flags read by updateSprites. The cursor, the labels and the loading sprite animate only while
    * their flag is set.
    */
   private static final void setAnimatedMenuSprites(boolean withCursor, boolean withButtons, boolean withTitle) {
      hasCursor = withCursor;
      hasButtons = withButtons;
      hasTitle = withTitle;
   }


   /**
    * Keeps the drawn icon and GameCanvas.cancelEnabled in step.
    */
   private static final void setCancelKeyEnabled(boolean enabled) {
      rightKeyShown = enabled;
      GameCanvas.cancelEnabled = enabled;
   }


   /**
    * Keeps the drawn icon and GameCanvas.confirmEnabled in step.
    */
   private static final void setConfirmKeyEnabled(boolean enabled) {
      leftKeyShown = enabled;
      GameCanvas.confirmEnabled = enabled;
   }


   private static final int computeMaxWidth(short[] texts) {
      // Text ids sit at every third entry, starting at index 2, and each width is the text plus
      // 16. Entry 0 is always measured, whatever entryCount is.
      int w = GameCanvas.textLineWidth(texts[2]) + 16;

      for(int i = 1; i < entryCount; ++i) {
         int entryWidth = GameCanvas.textLineWidth(texts[i * 3 + 2]) + 16;
         if(w < entryWidth) {
            w = entryWidth;
         }
      }

      return w;
   }


   public static final void leaveMenu() {
      // screenReady stays false while assets reload. It is set true only once the key map, stage
      // and selection are in place.
      hideSoftKeys();
      screenReady = false;
      GameCanvas.startLoading((byte)0);
      GameCanvas.setProgress(10);
      releaseMenuAndImages();
      GameCanvas.setProgress(30);
      GameCanvas.setProgress(50);
      GameCanvas.setProgress(60);
      setSoftKeys(0, 2, false, true);
      GameCanvas.setProgress(80);
      if(directionalKeys) {
         GameCanvas.setKeyMap(directionalKeyMap);
      } else {
         GameCanvas.setKeyMap(numericKeyMap);
      }

      stage = returnStage;
      // pausedSoundId -1, 10 and 13 are not resumed.
      if(pausedSoundId != -1 && pausedSoundId != 10 && pausedSoundId != 13) {
         resumeSound(pausedSoundId);
      }

      GameCanvas.setProgress(100);
      GameCanvas.loadingDone();
      resumedFromMenu = true;
      screenReady = true;
   }


   /**
    * Creates the four decoration sprites that cross the menu, keeping any that already exist.
    */
   private static final void ensureMenuSprites() {
      menuSpritesLoaded = true;
      if(player == null) {
         player = Sprite.create(4, 1043, 0);
         player.animation.restart();
      }

      if(enemy == null) {
         enemy = Sprite.create(4, 1035, 0);
         enemy.animation.restart();
      }

      if(ally == null) {
         ally = Sprite.create(4, 1025, 0);
         ally.animation.restart();
      }

      if(ball == null) {
         ball = Sprite.create(3, 768, 0);
         ball.animation.start();
      }

   }


   /**
    * Lighter menu opening used by stage 4: no loading screen, no sounds and no title images.
    * rootScreen remembers the first screen.
    */
   private static final void openMenu(int level, byte screen) {
      screenReady = false;
      menuLevel = level;
      GameCanvas.setKeyMap(fullKeyMap);
      showSoftKeys(0, 1);
      if(cursorSprite == null) {
         cursorSprite = Sprite.create(6, 1539, 0, 0, 0);
      }

      loadFrames(0);
      initHorizontalArrows();
      GameCanvas.loadMenu(level);
      rootScreen = screen;
      setScreen(screen);
      screenReady = true;
   }


   /**
    * Stage 16 path. It loads the decoration sprites, frames for both styles, the cursor and
    * arrows, and at level 1 menu sound 0. Level 2 skips ensureMenuSprites, leaving player, enemy,
    * ally and ball untouched.
    */
   private static final void loadAndOpenMenu(int level, byte screen) {
      System.gc();
      screenReady = false;
      menuLevel = level;
      // For GameCanvas.screenType 2, no intermediate progress is shown; it jumps to 90, then 100.
      if(GameCanvas.screenType != 2) {
         GameCanvas.startLoading((byte)0);
         GameCanvas.setProgress(0);
      }

      GameCanvas.setKeyMap(fullKeyMap);
      if(GameCanvas.screenType != 2) {
         GameCanvas.setProgress(5);
      }

      if(GameCanvas.screenType != 2) {
         GameCanvas.setProgress(10);
      }

      showSoftKeys(0, 1);
      setConfirmKeyEnabled(true);
      setCancelKeyEnabled(false);
      if(GameCanvas.screenType != 2) {
         GameCanvas.setProgress(15);
      }

      if(GameCanvas.screenType != 2) {
         GameCanvas.setProgress(30);
      }

      if(menuLevel != 2) {
         ensureMenuSprites();
         setAnimatedMenuSprites(true, false, false);
      }

      if(GameCanvas.screenType != 2) {
         GameCanvas.setProgress(40);
      }

      loadFrames(0);
      loadFrames(1);
      if(GameCanvas.screenType != 2) {
         GameCanvas.setProgress(50);
      } else {
         GameCanvas.setProgress(90);
      }

      if(cursorSprite == null) {
         cursorSprite = Sprite.create(6, 1539, 0, 0, 0);
      }

      initHorizontalArrows();
      if(GameCanvas.screenType != 2) {
         GameCanvas.setProgress(55);
      }

      if(GameCanvas.screenType != 2) {
         GameCanvas.setProgress(95);
      }

      if(level == 1) {
         loadSound(0, "a0.mid");
      }

      GameCanvas.loadMenu(level);
      setScreen(screen);
      GameCanvas.setProgress(100);

      try {
         titleImage = Image.createImage("/x.png");
         bgImage = Image.createImage("/w.png");
      } catch(Exception e) {
         ;
      }

      GameCanvas.loadingDone();
      screenReady = true;
      System.gc();
   }


   public static final void releaseMenuAndImages() {
      releaseMenu();
      clearCachedImages();
   }


   /**
    * At menu level 2, player, enemy, ally and ball are left for releaseGame. At other levels they
    * are the menu decoration and are released here.
    */
   private static final void releaseMenu() {
      setAnimatedMenuSprites(false, false, false);
      cursorSprite = releaseActor(cursorSprite);
      if(menuLevel != 2) {
         menuSpritesLoaded = false;
         activeSprite = null;
         player = releaseActor(player);
         enemy = releaseActor(enemy);
         ally = releaseActor(ally);
         ball = releaseActor(ball);
      }

      releaseLabels();
      releaseArrows();
      if(menuLevel == 1) {
         // Level 1 also calls GameCanvas.releaseCode, the counterpart of GameCanvas.setupCode in
         // enterWinningScore.
         GameCanvas.releaseCode();
      }

      releaseSound(0);
   }


    /**
     * Both arrows sit at x 121: the up arrow a quarter of the way down the text area and the down
     * arrow three quarters.
     */
    public static final void initVerticalArrows() {
        if (upArrow == null) upArrow = Sprite.create(6, 1537, 0, 3, 0);
        if (downArrow == null) downArrow = Sprite.create(6, 1537, 0, 2, 0);
        upArrow.setPosition(121, textAreaTop + textAreaHeight / 4);
        downArrow.setPosition(121, textAreaTop + 3 * textAreaHeight / 4);
    }


    public static final void initHorizontalArrows() {
        if (rightArrow == null) rightArrow = Sprite.create(6, 1537, 0, 1, 0);
        if (leftArrow == null) leftArrow = Sprite.create(6, 1537, 0, 0, 0);
    }


    /**
     * Restarts the music only on menu level 1 screens 6, 8, 9 and 10. Both music flags are cleared
     * first so startMenuMusic will play.
     */
    public static final void restartMenuMusic() {
        if (menuLevel == 1 && (GameCanvas.menuScreen == 8 || GameCanvas.menuScreen == 9 || GameCanvas.menuScreen == 10 || GameCanvas.menuScreen == 6)) {
            menuMusicPlaying = false;
            menuMusicFinished = false;
            startMenuMusic();
        }
    }


    private static final void clearCachedImages() {
        titleImage = null;
        infoImage = null;
    }


    private static final void releaseLabels() {
        leftLabel = releaseActor(leftLabel);
        rightLabel = releaseActor(rightLabel);
    }


    public static final void releaseArrows() {
        upArrow = releaseActor(upArrow);
        downArrow = releaseActor(downArrow);
        rightArrow = releaseActor(rightArrow);
        leftArrow = releaseActor(leftArrow);
    }


    private static final void drawActiveSprite(Graphics g) {
        if (screenReady && menuLevel == 1 && (GameCanvas.menuScreen == 0 || GameCanvas.menuScreen == 3 || GameCanvas.menuScreen == 4 || GameCanvas.menuScreen == 8 || GameCanvas.menuScreen == 12 || GameCanvas.menuScreen == 13) && activeSprite != null) {
            // The ball is clipped to rows above contentY + frameBoxHeight - 6, so it is hidden
            // below the lower part of the panel. The full screen clip is restored after drawing.
            if (activeSprite == ball) g.setClip(0, 0, frameBoxWidth, contentY + frameBoxHeight - 6);
            activeSprite.draw(g);
            if (activeSprite == ball) g.setClip(0, 0, 128, 160);
        }
    }


    public static final void setScreen(byte screen) {
        // GameCanvas.menuScreen already holds the new screen while GameCanvas.showMenu runs.
        GameCanvas.menuScreen = screen;
        GameCanvas.showMenu(screen);
    }


    private static final void updateSprites(long delta) {
        if (hasButtons) {
            // Only the label of the highlighted entry animates: leftLabel for choice 0, rightLabel
            // otherwise.
            if (currentChoice == 0) leftLabel.update(delta);
            else rightLabel.update(delta);
        }
        if (hasCursor) cursorSprite.update(delta);
        if (hasTitle) loadingSprite.update(delta);
        if (menuLevel == 1) {
            startMenuMusic();
            if (menuMusicPlaying) {
                // the menu music runs out after 31 seconds
                elapsedTime += delta;
                if (elapsedTime >= 31000) {
                    menuMusicPlaying = false;
                    menuMusicFinished = true;
                }
            }
            // Stage 17 on screen 10 hands the tick to updateSelection and skips the moving sprite.
            if (stage == 17 && GameCanvas.menuScreen == 10) {
                GameCanvas.updateSelection(delta);
                return;
            }
            if (menuSpritesLoaded && (GameCanvas.menuScreen == 0 || GameCanvas.menuScreen == 3 || GameCanvas.menuScreen == 4 || GameCanvas.menuScreen == 8 || GameCanvas.menuScreen == 12 || GameCanvas.menuScreen == 13)) updateActiveSprite(delta);
        }
    }


    private static final void updateActiveSprite(long delta) {
        if (activeSprite == null) spawnSprite();
        // Nothing moves while GameCanvas.loading is set.
        if (!GameCanvas.loading) {
            activeSprite.update(delta);
            if (activeSprite == ball) {
                // the ball rises to just below the panel, waits a random time, then falls away
                if (activeSprite.y < contentY + 42 && activeSprite.speedY < 0) {
                    activeSprite.y = (short) (contentY + 42);
                    activeSprite.speedY = 0;
                    activeSprite.animation.stop();
                } else if (activeSprite.y == contentY + 42 && activeSprite.speedY == 0) {
                    ballWaitElapsed += delta;
                    if (ballWaitElapsed > ballWaitTime) {
                        // The falling speed is 10..19. Once y passes 202 the ball is off screen
                        // and a new sprite is spawned.
                        activeSprite.speedY = (short) (GameCanvas.absInt(random.nextInt() % 10) + 10);
                        activeSprite.animation.start();
                    }
                } else if (activeSprite.y > 202 && activeSprite.speedY > 0) spawnSprite();
            } else if (activeSprite.x < -64 || activeSprite.x > 192) spawnSprite();
        }
    }


    private static final void spawnSprite() {
        int type = (random.nextInt() & 0x7fffffff) % 4;
        // The draw methods only draw while screenReady is true. It is cleared while the sprite
        // fields are being replaced and set again at the end.
        screenReady = false;
        switch ((byte) (0 + type)) {
            case 0:
                // Action 0 starts right of the screen at x 128 to 191 and moves left at 15 to 24.
                // Action 1 mirrors x to 0 down to -63 and moves right.
                byte action = (byte) (0 + (random.nextInt() & 0x7fffffff) % 2 + 0);
                player.animation.setFrame(action);
                player.setPosition((short) (GameCanvas.absInt(random.nextInt() % 64) + 128), (short) (GameCanvas.absInt(random.nextInt() % 80) + 40));
                player.speedX = (short) (GameCanvas.absInt(random.nextInt() % 10) + 15);
                if (action == 1) player.x = (short) ((player.x - 128) * -1);
                else player.speedX = (short) (player.speedX * -1);
                activeSprite = player;
                attacking = false;
                break;
            case 1:
                action = (byte) (0 + (random.nextInt() & 0x7fffffff) % 2 + 3);
                enemy.animation.setFrame(action);
                enemy.setPosition((short) (GameCanvas.absInt(random.nextInt() % 64) + 128), (short) (GameCanvas.absInt(random.nextInt() % 80) + 40));
                enemy.speedX = (short) (GameCanvas.absInt(random.nextInt() % 10) + 15);
                if (action == 3) enemy.x = (short) ((enemy.x - 128) * -1);
                else enemy.speedX = (short) (enemy.speedX * -1);
                activeSprite = enemy;
                attacking = false;
                break;
            case 2:
                action = (byte) (0 + (random.nextInt() & 0x7fffffff) % 2 + 31);
                ally.animation.setFrame(action);
                ally.setPosition((short) (GameCanvas.absInt(random.nextInt() % 64) + 128), 160);
                ally.speedX = (short) (GameCanvas.absInt(random.nextInt() % 10) + 15);
                if (action == 32) ally.x = (short) ((ally.x - 128) * -1);
                else ally.speedX = (short) (ally.speedX * -1);
                activeSprite = ally;
                // attacking true makes drawCarouselMenu and drawLanguageMenu paint the panel
                // first, so this sprite passes in front of it; the other sprites pass behind.
                attacking = true;
                break;
            case 3:
                ballWaitElapsed = 0;
                // The ball rests at the top for 1000 to 2999 ms before falling.
                ballWaitTime = GameCanvas.absLong(random.nextLong() % 2000) + 1000;
                ball.animation.setFrame(15);
                // The ball starts below the screen at y 192 to 271 and rises at speed 10 to 19.
                ball.setPosition(64, (short) (GameCanvas.absInt(random.nextInt() % 80) + 192));
                ball.speedY = (short) ((GameCanvas.absInt(random.nextInt() % 10) + 10) * -1);
                activeSprite = ball;
                attacking = false;
                break;
            default:
                break;
        }
        screenReady = true;
    }


    /**
     * When switching off, the menu music stops and the current sound is paused before soundOn
     * changes, because pauseCurrentSound does nothing once soundOn is false. The new setting is
     * saved to record 1.
     */
    private static final void setSoundOn(boolean value) {
        if (!value) {
            menuMusicPlaying = false;
            pauseCurrentSound();
        }
        GameCanvas.soundOn = value;
        // Sound on at menu level 1 clears menuMusicPlaying and restarts through startMenuMusic.
        if (value && menuLevel == 1 && !menuMusicFinished) {
            menuMusicPlaying = false;
            startMenuMusic();
        }
        saveOptions();
    }


    /**
     * Returns every slot to pose 0, then hands over to GameCanvas.shuffleGames and
     * setupSinglePlayer.
     */
    private static final void startNewTournament() {
        hideSoftKeys();
        resetCharacterPoses();
        GameCanvas.shuffleGames();
        GameCanvas.setupSinglePlayer();
    }


    /**
     * Runs at start-up in stage 2. The high score is read before the options.
     */
    private static final void loadOptionsAndHighScore() {
        loadHighScore();
        loadOptions();
    }


    /**
     * Builds a one-player run (gameType 1, mode 3, variant 1), restores record 2 over it, and goes
     * to stage 11. loadProgress must follow allocateBuffers: it replaces characterTypes and
     * totalScores with its own one-element arrays, while the other per-player arrays come from
     * allocateBuffers.
     */
    private static final void continueTournament() {
        hideSoftKeys();
        resetCharacterPoses();
        GameCanvas.startLoading((byte) 0);
        if (menuLevel == 2) releaseGame();
        GameCanvas.setProgress(25);
        GameCanvas.setProgress(50);
        gameType = 1;
        mode = 3;
        variant = 1;
        currentPlayer = 0;
        playerCount = 1;
        allocateBuffers();
        GameCanvas.setProgress(75);
        loadProgress();
        stage = 11;
        GameCanvas.setProgress(100);
        GameCanvas.loadingDone();
        releaseMenuAndImages();
    }


    /**
     * Screen 2 opens only when the save succeeded.
     */
    private static final void saveProgressAndConfirm() {
        hasSavedProgress = saveProgress();
        if (hasSavedProgress) setScreen((byte) 2);
    }


    /**
     * Goes to stage 16 to build menu level 1, screen 0, releasing the game first when the pause
     * came from stage 12. Both music flags are cleared so the menu music can start again.
     */
    private static final void quitToMainMenu() {
        hideSoftKeys();
        if (returnStage == 12) releaseGame();
        menuMusicPlaying = false;
        menuMusicFinished = false;
        nextMenuLevel = 1;
        nextMenuScreen = 0;
        stage = 16;
    }


    /**
     * Releases the running game when the pause came from stage 12, then everything else, before
     * M.exitGame.
     */
    private static final void quitGame() {
        screenReady = false;
        if (returnStage == 12) releaseGame();
        releaseAll();
        M.exitGame();
    }


    /**
     * Two-line texts start two lines below the panel top plus 6. Other texts start two and a half
     * lines down, rounded: with lineStep 9, (45 + 1) / 2 = 23.
     */
    private static final void drawCarouselPanel(Graphics g) {
        drawFrameBox(g, 0, panelX, contentY, frameBoxWidth, frameBoxHeight);
        if (textLines == 2) GameCanvas.drawTextBlock(g, bodyTextId, panelX + 8, contentY + 6 + lineStep * 2 + 0, frameBoxWidth - 16, frameBoxHeight, 0, Graphics.TOP | Graphics.HCENTER);
        else GameCanvas.drawTextBlock(g, bodyTextId, panelX + 8, contentY + 6 + (lineStep * 5 + 1) / 2, frameBoxWidth - 16, frameBoxHeight, 0, Graphics.TOP | Graphics.HCENTER);
    }


    /**
     * At level 0 the language name is centred vertically in the panel. Elsewhere it sits where
     * drawCarouselPanel puts text.
     */
    private static final void drawLanguagePanel(Graphics g) {
        drawFrameBox(g, 0, panelX, contentY, frameBoxWidth, frameBoxHeight);
        if (menuLevel == 0) GameCanvas.drawAligned(g, GameCanvas.languageNames[currentChoice], panelX + frameBoxWidth / 2, contentY + (frameBoxHeight - lineStep) / 2, Graphics.TOP | Graphics.HCENTER);
        else GameCanvas.drawAligned(g, GameCanvas.languageNames[currentChoice], panelX + frameBoxWidth / 2, contentY + 6 + (lineStep * 5 + 1) / 2, Graphics.TOP | Graphics.HCENTER);
    }


    /**
     * The loading overlay is drawn last, whether or not screenReady is set.
     */
    private static final void drawCarouselMenu(Graphics g, short[] menu) {
        if (screenReady) {
            g.setClip(0, 0, 128, 160);
            if (attacking) drawCarouselPanel(g);
            drawActiveSprite(g);
            if (!attacking) drawCarouselPanel(g);
            rightArrow.draw(g);
            leftArrow.draw(g);
        }
        GameCanvas.drawLoadingScreen(g, false);
    }


    /**
     * With the 128-pixel minimum, both boxes are 64 square, at x 0 and 64 and y 48, and the ball
     * is drawn at (64, 90).
     */
    private static final void drawModeMenu(Graphics g, short[] menu) {
        if (screenReady) {
            g.setClip(0, 0, 128, 160);
            ball.animation.draw(g, 64, 80 - Math.min(128, 160) / 4 - -42);

            drawFrameBox(g, 0, 32 - Math.min(128, 160) / 4, (160 - Math.min(128, 160) / 2) / 2, Math.min(128, 160) / 2, Math.min(128, 160) / 2);
            drawFrameBox(g, 1, 96 - Math.min(128, 160) / 4, (160 - Math.min(128, 160) / 2) / 2, Math.min(128, 160) / 2, Math.min(128, 160) / 2);
            // The shift binds looser than the subtraction, so the x is (128 - frameBoxWidth) / 2,
            // which centres the box.
            drawFrameBox(g, 0, 128 - frameBoxWidth >> 1, 112 + (contentBottom - 80 - 32 - 30) / 2, frameBoxWidth, 30);

            // With contentBottom 151, the text line is centred at y 131, inside the box drawn at y
            // 116.
            GameCanvas.drawTextLine(g, bodyTextId, 64, 112 + (contentBottom - 80 - 32) / 2, Graphics.VCENTER | Graphics.HCENTER);

            leftLabel.draw(g);
            // The clip covers only the right half around rightLabel at x 96. It is reset to the
            // full 128 by 160 screen right after.
            g.setClip(72, 54, 48, 52);
            rightLabel.draw(g);
            g.setClip(0, 0, 128, 160);

            cursorSprite.draw(g);
        }
    }


    /**
     * One-line titles are centred in the panel. Two-line titles start one fontHeight above the
     * panel's middle, and longer titles start 6 below its top.
     */
    private static final void drawLevelSelect(Graphics g, short[] menu) {
        if (screenReady) {
            g.setClip(0, 0, 128, 160);
            drawFrameBox(g, 0, panelX, contentY, frameBoxWidth, frameBoxHeight);
            if (textLines == 1) GameCanvas.drawTextBlock(g, titleTextId, panelX + 8, contentY + (frameBoxHeight - 1) / 2, frameBoxWidth - 16, frameBoxHeight, 0, Graphics.VCENTER | Graphics.HCENTER);
            else if (textLines == 2) GameCanvas.drawTextBlock(g, titleTextId, panelX + 8, contentY + (frameBoxHeight - 1) / 2 - fontHeight, frameBoxWidth - 16, frameBoxHeight, 0, Graphics.TOP | Graphics.HCENTER);
            else GameCanvas.drawTextBlock(g, titleTextId, panelX + 8, contentY + 6, frameBoxWidth - 16, frameBoxHeight, 0, Graphics.TOP | Graphics.HCENTER);
            rightArrow.draw(g);
            leftArrow.draw(g);
        }
    }


    private static final void drawLanguageMenu(Graphics g, short[] menu) {
        if (screenReady) {
            g.setClip(0, 0, 128, 160);
            if (attacking) drawLanguagePanel(g);
            drawActiveSprite(g);
            if (!attacking) drawLanguagePanel(g);
            rightArrow.draw(g);
            leftArrow.draw(g);
        }
        GameCanvas.drawLoadingScreen(g, false);
    }


    /**
     * The selection itself is drawn by GameCanvas, and the loading overlay follows.
     */
    private static final void drawCharacterMenu(Graphics g, short[] menu) {
        if (screenReady) GameCanvas.drawSelection(g);
        GameCanvas.drawLoadingScreen(g, false);
    }


    private static final void drawWinningScore(Graphics g, short[] menu) {
        if (screenReady) GameCanvas.drawCode(g);
        GameCanvas.drawLoadingScreen(g, false);
    }


    private static final void preselectSoundChoice(int value) {
        if (value == 0) {
            // Only value 0 changes the choice: entry 0 while soundOn, entry 1 otherwise.
            if (GameCanvas.soundOn) currentChoice = 0;
            else currentChoice = 1;
        }
    }


    private static final void enterCarouselMenu(short[] menu) {
        // screenReady stays false while layout fields are recomputed, so drawing skips this
        // half-built state.
        screenReady = false;
        showTitleImage = true;
        setConfirmKeyEnabled(true);
        if (menuLevel == 0) {
            if (GameCanvas.menuScreen == rootScreen) setCancelKeyEnabled(false);
            else setCancelKeyEnabled(true);
            setAnimatedMenuSprites(true, false, false);
            if (GameCanvas.menuScreen == 1) preselectSoundChoice(0);
        } else if (menuLevel == 1) {
            setAnimatedMenuSprites(true, false, false);
            currentChoice = 0;
            if (GameCanvas.menuScreen == 13) preselectSoundChoice(0);
            if (GameCanvas.menuScreen == 0) setCancelKeyEnabled(false);
            else setCancelKeyEnabled(true);
        } else if (menuLevel == 2) {
            setAnimatedMenuSprites(true, false, false);
            if (GameCanvas.menuScreen == 0) setCancelKeyEnabled(false);
            else setCancelKeyEnabled(true);
            currentChoice = 0;
            if (GameCanvas.menuScreen == 8) preselectSoundChoice(0);
        }
        menu[1] = currentChoice;
        // each menu entry takes three values after the two header values
        entryCount = GameCanvas.scene[GameCanvas.itemIndex].length - 2;
        entryCount /= 3;
        // Screen 0 at menu level 1 hides its last entry. Screen 0 at level 2 hides two entries for
        // the given gameType and variant.
        if (menuLevel == 1 && GameCanvas.menuScreen == 0) entryCount--;
        if (menuLevel == 2 && GameCanvas.menuScreen == 0 && (gameType == 1 && variant != 1 || gameType == 0)) entryCount -= 2;
        panelX = 13;
        // Panel height is 4 * lineStep + 13. For example, lineStep 8 gives 45, and
        // contentBottom 160 centres it below y 71 at contentY 71 + (160 - 71 - 45) / 2 = 93.
        frameBoxHeight = (4 * lineStep) + 1 + 12;
        contentY = 71 + (contentBottom - 71 - frameBoxHeight) / 2;
        // With panelX 13 the panel is 102 wide and centred on the 128-pixel screen.
        frameBoxWidth = 128 - 2 * panelX;
        leftArrow.setPosition(8, contentY + (frameBoxHeight * 3 / 4) - 0);
        rightArrow.setPosition(120, contentY + (frameBoxHeight * 3 / 4) - 0);
        // The body text is the text id of the selected entry, at menu[choice * 3 + 2].
        bodyTextId = menu[menu[1] * 3 + 2];
        textLines = GameCanvas.countLines(bodyTextId, frameBoxWidth - 16);
        screenReady = true;
    }


    /**
     * Sets up a two-label choice. Screens 1 and 2 each get their own pair of labels from resource
     * 1792, placed at x 32 and 96, with the cursor under the first. The panel width comes from the
     * widest entry text.
     */
    private static final void enterModeMenu(short[] menu) {
        screenReady = false;
        showTitleImage = false;
        setConfirmKeyEnabled(true);
        setCancelKeyEnabled(true);
        setAnimatedMenuSprites(true, true, false);
        entryCount = GameCanvas.scene[GameCanvas.itemIndex].length - 2;
        entryCount /= 3;
        currentChoice = 0;
        menu[1] = currentChoice;
        bodyTextId = menu[menu[1] * 3 + 2];
        frameBoxWidth = computeMaxWidth(menu);
        releaseLabels();
        if (GameCanvas.menuScreen == 1) {
            leftLabel = Sprite.create(7, 1792, 0, 7, 2);
            rightLabel = Sprite.create(7, 1792, 1, 8, 2);
        } else if (GameCanvas.menuScreen == 2) {
            leftLabel = Sprite.create(7, 1792, 2, 2, 2);
            rightLabel = Sprite.create(7, 1792, 3, 3, 2);
        }
        ball.animation.setFrame(15);
        cursorSprite.setPosition(32, 112);
        leftLabel.animation.stop();
        leftLabel.setPosition(32, 83);
        rightLabel.animation.stop();
        rightLabel.setPosition(96, 83);
        screenReady = true;
    }



    private static final void enterLevelSelect(short[] menu) {
        screenReady = false;
        showTitleImage = false;

        // Screen 19 always opens on game 12. Other screens use defaultChoice.
        if (GameCanvas.menuScreen == 19) currentChoice = 12;
        else currentChoice = defaultChoice;
        menu[1] = currentChoice;
        titleTextId = 98;
        // Example: choice 12 gives 98 + 32 = 130, since the first twelve counts sum to 32.
        for (int i = 0; i < currentChoice; i++)
            titleTextId += gameTextCounts[i];

        entryCount = 14;
        // Panel height is 3 * fontHeight + 16, and the arrows placed below sit at its vertical middle.
        frameBoxHeight = ((fontHeight * 3) + 4 + 12);

        if (GameCanvas.menuScreen == 19)
            contentY = 50;
        else contentY = 50;
        panelX = 13;
        frameBoxWidth = 128 - 2 * panelX;
        textLines = GameCanvas.countLines(titleTextId, frameBoxWidth - 16);

        leftArrow.setPosition(8, contentY + (frameBoxHeight / 2) - 0);
        rightArrow.setPosition(120, contentY + (frameBoxHeight / 2) - 0);

        screenReady = true;
    }


    private static final void enterLanguageMenu(short[] menu) {
        screenReady = false;
        showTitleImage = true;
        setConfirmKeyEnabled(true);
        if (menuLevel != 0) setCancelKeyEnabled(true);
        else setCancelKeyEnabled(false);
        setAnimatedMenuSprites(true, false, false);
        currentChoice = 0;
        menu[1] = currentChoice;
        // With a single language, menu level 0 moves straight on to screen 1.
        if (menuLevel == 0 && GameCanvas.languageNames.length == 1)
            setScreen((byte) 1);

        panelX = 13;
        // Panel height is 4 * fontHeight + 17. The arrows sit at the middle for level 0 and at
        // three quarters otherwise.
        frameBoxHeight = (4 * fontHeight) + 5 + 12;
        contentY = 71 + (contentBottom - 71 - frameBoxHeight) / 2;
        frameBoxWidth = 128 - 2 * panelX;
        if (menuLevel == 0) {
            leftArrow.setPosition(8, contentY + (frameBoxHeight - 0) / 2);
            rightArrow.setPosition(120, contentY + (frameBoxHeight - 0) / 2);
        } else {
            leftArrow.setPosition(8, contentY + (frameBoxHeight * 3 / 4) - 0);
            rightArrow.setPosition(120, contentY + (frameBoxHeight * 3 / 4) - 0);
        }
        screenReady = true;
    }


    /**
     * Layout and drawing are left to GameCanvas.setupSelection. screenReady is not touched here.
     */
    private static final void enterCharacterMenu(short[] menu) {
        showTitleImage = false;
        setAnimatedMenuSprites(false, false, false);
        setCancelKeyEnabled(true);
        GameCanvas.setupSelection();
    }


    private static final void enterWinningScore(short[] menu) {
        screenReady = false;
        showTitleImage = false;
        setConfirmKeyEnabled(true);
        setCancelKeyEnabled(true);
        setAnimatedMenuSprites(false, false, false);
        GameCanvas.setupCode();
        screenReady = true;
    }


    private static final void moveCarouselMenu(short[] menu, int dx, int dy) {
        if (dx != 0) {
            currentChoice = menu[1];
            // skip entries that are not available on this screen
            do {
                currentChoice += dx;
                // Java's % keeps the sign of the dividend, so stepping back from 0 gives -1 and
                // needs the added entryCount to wrap to the last entry. An entryCount of 0 would
                // throw ArithmeticException.
                currentChoice %= entryCount;
                if (currentChoice < 0)
                    currentChoice += entryCount;
            } while ((menuLevel == 1 && GameCanvas.menuScreen == 8 && !hasSavedProgress && currentChoice == 1) || (menuLevel == 2 && GameCanvas.menuScreen == 0 && !hasSavedProgress && currentChoice == 5) || (menuLevel == 1 && GameCanvas.menuScreen == 0 && currentChoice == 6));
            // Skipped entries: entry 1 on level 1 screen 8 and entry 5 on level 2 screen 0 while
            // there is no saved progress, and entry 6 on level 1 screen 0 at all times.
            menu[1] = currentChoice;
            bodyTextId = menu[menu[1] * 3 + 2];
            textLines = GameCanvas.countLines(bodyTextId, frameBoxWidth - 16);
        }
    }


    private static final void moveModeMenu(short[] menu, int dx, int dy) {
        if (dx != 0) {
            currentChoice = menu[1];

            currentChoice += dx;
            currentChoice %= entryCount;
            if (currentChoice < 0) currentChoice += entryCount;

            menu[1] = currentChoice;
            bodyTextId = menu[menu[1] * 3 + 2];

            // With two entries the cursor lands at x 32 or 96, under leftLabel and rightLabel as
            // placed in enterModeMenu.
            cursorSprite.setPosition(currentChoice * 64 + 32, 112);
        }
    }


    private static final void moveLevelSelect(short[] menu, int dx, int dy) {
        if (dx != 0) {
            currentChoice = menu[1];
            do {
                currentChoice += dx;
                currentChoice %= entryCount;
                if (currentChoice < 0) currentChoice += entryCount;
            } while (GameCanvas.menuScreen == 9 && !GameCanvas.allowedModes[currentChoice][3]);
            // On screen 9, only games that allow mode 3 can be selected.
            menu[1] = currentChoice;
            // The text id is 98 plus the text counts of all earlier games. For example, counts 3
            // and 2 give 103 for choice 2.
            titleTextId = 98;
            for (int i = 0; i < currentChoice; i++)
                titleTextId += gameTextCounts[i];

            // Screen 9 shows the second text of an unlocked game. Every other case shows the
            // first.
            if (unlocked[currentChoice] && GameCanvas.menuScreen == 9)
                bodyTextId = titleTextId + 2;
            else
                bodyTextId = titleTextId + 1;

            textLines = GameCanvas.countLines(titleTextId, frameBoxWidth - 16);

            layoutTextScreen();
        }
        // Vertical input scrolls the description whether or not the game changed.
        scrollTextScreen(menu, dx, dy);
    }


    private static final void moveLanguageMenu(short[] menu, int dx, int dy) {
        if (dx != 0) {
            if (dx > 0) {
                currentChoice++;
                // The selection wraps within 0..languageNames.length - 1 in both directions.
                if (currentChoice == GameCanvas.languageNames.length) {
                    currentChoice = 0;
                }
            } else if (dx < 0) {
                currentChoice--;
                if (currentChoice < 0) {
                    currentChoice = (short)(GameCanvas.languageNames.length - 1);
                }
            }
        }
    }


    /**
     * Left input turns the ring with ringMotion 1. Anything else, even dx 0, turns it with 2.
     * rotateRing carries out the turn.
     */
    private static final void moveCharacterMenu(short[] menu, int dx, int dy) {
        if (dx < 0) ringMotion = 1;
        else ringMotion = 2;
    }


    /**
     * Down lowers the value by 100 to no less than 100, and up raises it by 100 to no more than
     * 1000. Horizontal input is ignored.
     */
    private static final void adjustWinningScore(short[] menu, int dx, int dy) {
        if (dy > 0) {
            GameCanvas.codeValue -= 100;
            if (GameCanvas.codeValue < 100) GameCanvas.codeValue = 100;
        } else if (dy < 0) {
            GameCanvas.codeValue += 100;
            if (GameCanvas.codeValue > 1000) GameCanvas.codeValue = 1000;
        }
    }


    private static final void activateSelection(short[] menu) {
        // Choosing the resume entries stops the menu music and marks it finished before the
        // command runs.
        if (menuLevel == 1 && ((GameCanvas.menuScreen == 0 && currentChoice == 5) || (GameCanvas.menuScreen == 8 && currentChoice <= 1))) {
            menuMusicPlaying = false;
            menuMusicFinished = true;
            pauseCurrentSound();
        }
        // entry layout: text, target screen, command
        int offset = menu[1] * 3 + 2;
        if (menu[offset + 2] >= 0) runMenuCommand(menu[offset + 2]);
        switch (menuLevel) {
            case 0:
                // On level 0 only screen 1 sets stage 8, which starts loading the remaining text
                // pages.
                if (GameCanvas.menuScreen == 1) stage = 8;
                if (GameCanvas.menuScreen == 1) {
                    if (offset + 1 >= 0 && menu[offset + 1] >= 0)
                        setScreen((byte) menu[offset + 1]);
                }
                break;
            case 1:
                screenReady = false;
                // Level 1 screen 8 entry 1 runs its command but does not follow its link.
                if (!(GameCanvas.menuScreen == 8 && currentChoice == 1))
                    if (offset + 1 >= 0 && menu[offset + 1] >= 0)
                        setScreen((byte) menu[offset + 1]);
                screenReady = true;
                break;
            case 2:
                // Without hasSavedProgress, entry 6 goes to screen 2 only when saving succeeds.
                if (GameCanvas.menuScreen == 0 && currentChoice == 6 && !hasSavedProgress) {
                    saveProgressAndConfirm();
                    break;
                }
                if (offset + 1 >= 0 && menu[offset + 1] >= 0)
                    setScreen((byte) menu[offset + 1]);
                break;
            default:
                break;
        }
    }


    // --- GameState Methods ---

    /**
     * Applies the chosen game mode and opens the menu linked to the entry.
     */
    private static final void applyModeSelection(short[] menu) {
        hideSoftKeys();
        screenReady = false;
        menuMusicPlaying = false;
        menuMusicFinished = true;
        pauseCurrentSound();
        int itemIdx = menu[1] * 3 + 2;
        resetCharacterPoses();

        if (GameCanvas.menuScreen == 1) {
            gameType = 1;
            mode = 3;
            // Page 1 stores the selection as variant; page 2 stores it in GameCanvas.modeFlag
            // instead.
            variant = (byte) currentChoice;
        } else if (GameCanvas.menuScreen == 2) {
            gameType = 0;
            GameCanvas.modeFlag = (byte) currentChoice;
            tieBreak = false;
        }

        if (itemIdx + 1 >= 0 && menu[itemIdx + 1] >= 0) {
            setScreen((byte) menu[itemIdx + 1]);
        }

        screenReady = true;
    }


    /**
     * Stores the chosen option and applies it.
     */
    private static final void applyLevelSelection(short[] menu) {
        if (GameCanvas.menuScreen == 19) {
            return;
        }

        hideSoftKeys();
        screenReady = false;
        // The chosen game is kept as defaultChoice for the next visit.
        currentGame = (byte) currentChoice;
        defaultChoice = currentGame;
        GameCanvas.setupSinglePlayer();
        screenReady = true;
    }


    /**
     * Switches the language and reloads the text resources when it changed.
     */
    private static final void applyLanguageSelection(short[] menu) {
        hideSoftKeys();

        if (firstRun || currentChoice != GameCanvas.language) {
            screenReady = false;
            // On first run only page 7 is reloaded, without a loading screen; stages 8 and 81 to
            // 83 load the other pages later.
            if (firstRun && currentChoice != GameCanvas.language) {
                GameCanvas.language = (byte) currentChoice;
                GameCanvas.initText();
                GameCanvas.loadTextPage(7);
            } else if (currentChoice != GameCanvas.language) {
                // Reload all text blocks while showing the loading progress
                GameCanvas.language = (byte) currentChoice;
                GameCanvas.startLoading((byte) 0);
                GameCanvas.initText();
                GameCanvas.setProgress(10);
                GameCanvas.loadTextPage(7);
                GameCanvas.setProgress(20);
                GameCanvas.loadTextPage(4);
                GameCanvas.setProgress(30);
                GameCanvas.loadTextPage(0);
                GameCanvas.setProgress(40);
                GameCanvas.loadTextPage(1);
                GameCanvas.setProgress(50);
                GameCanvas.loadTextPage(2);
                GameCanvas.setProgress(60);
                GameCanvas.loadTextPage(3);
                GameCanvas.setProgress(70);
                GameCanvas.loadTextPage(5);
                GameCanvas.setProgress(80);
                GameCanvas.loadTextPage(6);
                GameCanvas.setProgress(90);
                GameCanvas.loadTextPage(8);
                GameCanvas.setProgress(100);
                GameCanvas.loadingDone();
            }
            GameCanvas.language = (byte) currentChoice;
            firstRun = false;
            screenReady = true;
        }

        // Level 0 moves on to screen 1 and level 1 to screen 3. Level 2 stays on its screen.
        if (menuLevel == 0) {
            setScreen((byte) 1);
        } else if (menuLevel == 1) {
            setScreen((byte) 3);
        }

        saveOptions();
    }


    private static final void applyCharacterSelection(short[] menu) {
        GameCanvas.confirmSelection();
    }


    /**
     * Keeps the chosen winning score, resets the game and starts a new round.
     */
    private static final void confirmWinningScore(short[] menu) {
        hideSoftKeys();
        screenReady = false;
        // The score is copied before GameCanvas.releaseCode, which would otherwise lose it.
        winningScore = GameCanvas.codeValue;
        GameCanvas.releaseCode();
        releaseMenuAndImages();
        // GameCanvas.wheelInitialised is cleared before stage 9 calls GameCanvas.startWheel.
        GameCanvas.wheelInitialised = false;
        stage = 9;
        screenReady = true;
    }


    /**
     * Computes the layout of the scrollable text screen.
     */
    public static final void layoutTextScreen() {
        // Example: contentY 50 with no title, contentBottom 151 and lineStep 9 give a 101-pixel
        // area, 11 visible lines and a width of 108 (128 - 8 - 12). On level 1 screen 5, which has
        // no scroll margin, the width is 118.
        if (showTitle) {
            textAreaTop = contentY + frameBoxHeight;
        } else {
            textAreaTop = contentY;
        }

        if (menuLevel == 1 && GameCanvas.menuScreen == 5) {
            scrollBarMargin = 0;
        } else {
            scrollBarMargin = 8;
        }

        textY = textAreaTop;
        textAreaWidth = 128 - scrollBarMargin - 10 - 2;
        textAreaHeight = contentBottom - textAreaTop;
        visibleLineCount = textAreaHeight / lineStep;
        totalLineCount = GameCanvas.countLines(bodyTextId, textAreaWidth);

        // The about page has five extra header lines
        if (menuLevel == 1 && GameCanvas.menuScreen == 5) {
            totalLineCount += 5;
        }

        visibleLineEnd = visibleLineCount;
        canScrollUp = false;

        if (totalLineCount <= visibleLineCount) {
            canScrollDown = false;
            return;
        }

        canScrollDown = true;
    }


    /**
     * Paints the scrollable text screen.
     */
    private static final void paintTextScreen(Graphics graphics, short[] menu) {
        if (screenReady) {
            graphics.setClip(0, 0, 128, 160);
            loadingSprite.draw(graphics);

            if (canScrollUp) {
                upArrow.draw(graphics);
            }
            if (canScrollDown) {
                downArrow.draw(graphics);
            }

            // Without scroll arrows, the text uses the full 124-pixel width instead of the
            // narrower textAreaWidth.
            if (!canScrollUp && !canScrollDown) {
                graphics.setClip(0, textAreaTop, 124, textAreaHeight);
            } else {
                graphics.setClip(0, textAreaTop, textAreaWidth, textAreaHeight);
            }

            if (menuLevel == 1 && GameCanvas.menuScreen == 5) {
                // About page: title, text, version and the page text
                GameCanvas.drawText(graphics, "CRASH BOOM BANG", 2, textY, Graphics.TOP | Graphics.LEFT);
                GameCanvas.drawTextBlock(graphics, 80, 2, textY + 2 * lineStep, textAreaWidth, textAreaHeight - 2 * lineStep, 0, Graphics.TOP | Graphics.LEFT);
                GameCanvas.drawText(graphics, "0.4.9", 2, textY + 3 * lineStep, Graphics.TOP | Graphics.LEFT);
                GameCanvas.drawTextBlock(graphics, bodyTextId, 2, textY + 5 * lineStep, textAreaWidth, textAreaHeight - 5 * lineStep, 0, Graphics.TOP | Graphics.LEFT);
                return;
            }

            if (!canScrollUp && !canScrollDown) {
                GameCanvas.drawTextBlock(graphics, bodyTextId, 2, textY, 124, textAreaHeight, 0, Graphics.TOP | Graphics.HCENTER);
                return;
            }

            GameCanvas.drawTextBlock(graphics, bodyTextId, 2, textY, textAreaWidth, textAreaHeight, 0, Graphics.TOP | Graphics.HCENTER);
        }
    }


    /**
     * Paints the info screen, with its image on the pages that have one.
     */
    private static final void paintInfoScreen(Graphics graphics, short[] menu) {
        if (screenReady) {
            graphics.setClip(0, 0, 128, 160);

            if (menuLevel == 1 && GameCanvas.menuScreen == 7 || menuLevel == 2 && GameCanvas.menuScreen == 3) {
                GameCanvas.drawTextBlock(graphics, bodyTextId, 0, contentY, 128, 160, 0, Graphics.TOP | Graphics.HCENTER);
                // At x 64 the image is centred on the 128-pixel screen. Its
                // y uses the line count of text 91, not of bodyTextId.
                graphics.drawImage(infoImage, 64, 3 * contentY + fontHeight * GameCanvas.countLines(91, 128), Graphics.TOP | Graphics.HCENTER);
                return;
            }

            GameCanvas.drawTextBlock(graphics, bodyTextId, 0, contentY, 128, 160, 0, Graphics.TOP | Graphics.HCENTER);
        }
    }


    /**
     * Paints the score screen.
     */
    private static final void paintScoreScreen(Graphics graphics, short[] menu) {
        if (screenReady) {
            graphics.setClip(0, 0, 128, 160);
            GameCanvas.drawTextBlock(graphics, 64, 0, 71 + contentY, 128, 89, 0, Graphics.TOP | Graphics.HCENTER);
            drawNumber(graphics, highScore, 64, 71 + 2 * contentY + fontHeight, Graphics.TOP | Graphics.HCENTER, 0);
        }
    }


    /**
     * Prepares the scrollable text screen.
     */
    private static final void initTextScreen(short[] menu) {
        screenReady = false;
        showTitleImage = false;
        setCancelKeyEnabled(true);
        setAnimatedMenuSprites(true, false, true);

        if (menuLevel == 1 && GameCanvas.menuScreen == 9) {
            setConfirmKeyEnabled(true);
        } else {
            setConfirmKeyEnabled(false);
        }

        if (menuLevel == 1 && GameCanvas.menuScreen != 19 && GameCanvas.menuScreen != 9 || menuLevel == 2) {
            showTitle = false;
            bodyTextId = menu[2];
            contentY = 50;
        } else if (menuLevel == 1 && (GameCanvas.menuScreen == 19 || GameCanvas.menuScreen == 9)) {
            showTitle = true;
            // On page 9, an unlocked item shows its alternative text at titleTextId + 2 instead of
            // titleTextId + 1.
            if (unlocked[currentChoice] && GameCanvas.menuScreen == 9) {
                bodyTextId = titleTextId + 2;
            } else {
                bodyTextId = titleTextId + 1;
            }
        }

        // layoutTextScreen reads showTitle and bodyTextId, so it must run after both are set
        // above.
        layoutTextScreen();
        initVerticalArrows();

        if (loadingSprite == null) {
            loadingSprite = Sprite.create(6, 1540, 0, 0, 0);
        }
        loadingSprite.setPosition(64, 36);

        screenReady = true;
    }


    /**
     * Prepares the info screen and centres its text.
     */
    private static final void initInfoScreen(short[] menu) {
        screenReady = false;
        setAnimatedMenuSprites(false, false, false);

        if (menuLevel == 1 && GameCanvas.menuScreen == 7 || menuLevel == 2 && GameCanvas.menuScreen == 3) {
            showTitleImage = false;
            setCancelKeyEnabled(false);

            if (infoImage != null) {
                infoImage = null;
            }

            try {
                infoImage = Image.createImage("/z.png");
            } catch (IOException e) {
            }

            bodyTextId = menu[menu[1] * 3 + 2];
            infoLineCount = GameCanvas.countLines(bodyTextId, 128);
            // Free height is split into four gaps around the text and the image, and each text
            // line adds 1 pixel of spacing. paintInfoScreen places the image at 3 * contentY
            // plus the text height.
            contentY = (contentBottom - infoImage.getHeight() - fontHeight * infoLineCount - 1 * (infoLineCount - 1)) / 4;
        } else {
            showTitleImage = true;

            if (menuLevel == 2 && GameCanvas.menuScreen == 2) {
                setCancelKeyEnabled(false);
            } else {
                setCancelKeyEnabled(true);
            }

            bodyTextId = menu[menu[1] * 3 + 2];
            infoLineCount = GameCanvas.countLines(bodyTextId, 128);
            contentY = 71 + (contentBottom - 71 - lineStep * infoLineCount + 1) / 2;
        }

        screenReady = true;
    }


    /**
     * Prepares the score screen.
     */
    private static final void initScoreScreen(short[] menu) {
        screenReady = false;
        showTitleImage = true;
        setConfirmKeyEnabled(false);
        setCancelKeyEnabled(true);
        setAnimatedMenuSprites(false, false, false);
        loadDigitFont(0);
        contentY = (contentBottom - 71 - fontHeight - digitHeight) / 4;
        screenReady = true;
    }


    /**
     * Scrolls the text screen by one line; a positive direction scrolls down.
     */
    public static final void scrollTextScreen(short[] menu, int dx, int direction) {
        // visibleLineEnd stays within visibleLineCount..totalLineCount. Example: 12 lines with 8
        // visible allows four steps down, from 8 to 12.
        if (totalLineCount > visibleLineCount) {
            if (direction > 0) {
                if (visibleLineEnd < totalLineCount) {
                    visibleLineEnd++;
                    if (visibleLineEnd == totalLineCount) {
                        canScrollDown = false;
                    }
                    if (visibleLineEnd > visibleLineCount) {
                        canScrollUp = true;
                    }
                    // textY and textAreaHeight change in opposite directions, so textY +
                    // textAreaHeight stays fixed. The bottom of the text box passed to
                    // GameCanvas.drawTextBlock stays put while the text moves up.
                    textY -= lineStep;
                    textAreaHeight += lineStep;
                    return;
                }
            } else if (direction < 0 && visibleLineEnd > visibleLineCount) {
                visibleLineEnd--;
                if (visibleLineEnd == visibleLineCount) {
                    canScrollUp = false;
                }
                if (visibleLineEnd < totalLineCount) {
                    canScrollDown = true;
                }
                textY += lineStep;
                textAreaHeight -= lineStep;
            }
        }
    }


    /**
     * Follows the screen and menu links of the selected entry.
     */
    private static final void followMenuLink(short[] menu) {
        int itemIdx = menu[1] * 3 + 2;

        if (menu[itemIdx + 2] >= 0) {
            runMenuCommand(menu[itemIdx + 2]);
        }

        if (itemIdx + 1 >= 0 && menu[itemIdx + 1] >= 0) {
            setScreen((byte) menu[itemIdx + 1]);
        }
    }


    /**
     * Paints the dialog text; short texts are moved down by half a line.
     */
    private static final void paintDialog(Graphics graphics, short[] menu) {
        if (screenReady) {
            graphics.setClip(0, 0, 128, 160);

            if (textLines == 2) {
                GameCanvas.drawTextBlock(graphics, menu[2], panelX + 8, contentY + 6, frameBoxWidth - 16, frameBoxHeight - 12, 0, Graphics.TOP | Graphics.HCENTER);
                return;
            }

            GameCanvas.drawTextBlock(graphics, menu[2], panelX + 8, contentY + 6 + lineStep / 2, frameBoxWidth - 16, frameBoxHeight - 12, 0, Graphics.TOP | Graphics.HCENTER);
        }
    }


    /**
     * Computes the dialog layout.
     */
    private static final void initDialog(short[] menu) {
        screenReady = false;
        panelX = 13;
        frameBoxHeight = 4 * fontHeight + 5 + 12;
        contentY = 71 + (contentBottom - 71 - frameBoxHeight) / 2;
        // A 13-pixel margin on each side gives 102. Text gets 16 less, matching the 8-pixel inset
        // at panelX + 8 when painted.
        frameBoxWidth = 128 - 2 * panelX;
        textLines = GameCanvas.countLines(menu[2], frameBoxWidth - 16);
        screenReady = true;
    }


    /**
     * Loads the digit images of a font (0 or 1) and measures them.
     */
    public static final void loadDigitFont(int font) {
        int palette = 0;
        short[] colors = null;

        switch (font) {
            case 0:
                palette = 8;
                colors = new short[1];
                colors[0] = 2560;
                break;
            case 1:
                palette = -1;
                colors = null;
                break;
            default:
                break;
        }

        if (digitImages == null) {
            digitImages = new Image[2][13];
        }
        if (digitImages[font] == null) {
            digitImages[font] = new Image[13];
        }
        if (digitImages[font][0] == null) {
            digitImages[font][0] = GameCanvas.loadSpriteDefault((short) 25353, (byte) palette, colors);
            digitImages[font][1] = GameCanvas.loadSpriteDefault((short) 25344, (byte) palette, colors);
            digitImages[font][2] = GameCanvas.loadSpriteDefault((short) 25345, (byte) palette, colors);
            digitImages[font][3] = GameCanvas.loadSpriteDefault((short) 25346, (byte) palette, colors);
            digitImages[font][4] = GameCanvas.loadSpriteDefault((short) 25347, (byte) palette, colors);
            digitImages[font][5] = GameCanvas.loadSpriteDefault((short) 25348, (byte) palette, colors);
            digitImages[font][6] = GameCanvas.loadSpriteDefault((short) 25349, (byte) palette, colors);
            digitImages[font][7] = GameCanvas.loadSpriteDefault((short) 25350, (byte) palette, colors);
            digitImages[font][8] = GameCanvas.loadSpriteDefault((short) 25351, (byte) palette, colors);
            digitImages[font][9] = GameCanvas.loadSpriteDefault((short) 25352, (byte) palette, colors);
            digitImages[font][10] = GameCanvas.loadSpriteDefault((short) 25354, (byte) palette, colors);
            digitImages[font][11] = GameCanvas.loadSpriteDefault((short) 25355, (byte) palette, colors);
            digitImages[font][12] = GameCanvas.loadSpriteDefault((short) 25356, (byte) palette, colors);
        }

        // Measuring runs on every call, so maxGlyphWidth and digitHeight always describe the most
        // recently loaded font.
        measureDigitFont(font);
    }


    public static final void unloadDigitFont(int font) {
        if (digitImages != null) {
            if (digitImages[font] != null) {
                for (int index = 0; index < digitImages[font].length; index++) {
                    digitImages[font][index] = null;
                }
            }
            digitImages[font] = null;
        }
    }


    public static final void unloadDigitFonts() {
        if (digitImages != null) {
            for (int font = 0; font < 2; font++) {
                unloadDigitFont(font);
            }
            digitImages = null;
        }
    }


    /**
     * Stores the largest width and height of the digits 0-9 of a font.
     */
    public static final void measureDigitFont(int font) {
        maxGlyphWidth = 0;
        digitHeight = 0;
        for (int digit = 0; digit < 10; digit++) {
            int width = digitImages[font][digit].getWidth();
            if (maxGlyphWidth < width) {
                maxGlyphWidth = width;
            }
            int height = digitImages[font][digit].getHeight();
            if (digitHeight < height) {
                digitHeight = height;
            }
        }
    }


    public static final void drawNumber(Graphics graphics, int value, int x, int y, int anchor, int font) {
        drawSignedNumber(graphics, value, x, y, anchor, font, false);
    }


    /**
     * Draws a number with the digit font; with showPlus a non-negative value gets a plus sign.
     */
    public static final void drawSignedNumber(Graphics graphics, int value, int x, int y, int anchor, int font, boolean showPlus) {
        byte[] digits;
        if (value == 0) {
            digits = new byte[1];
            digits[0] = 0;
        } else {
            byte length = 0;
            int magnitude;
            if (value > 0) {
                magnitude = value;
            } else {
                magnitude = -value;
            }
            for (int rest = magnitude; rest != 0; rest /= 10) {
                length++;
            }
            int first;
            if (value >= 0 && !showPlus) {
                digits = new byte[length];
                first = 0;
            } else {
                digits = new byte[++length];
                if (showPlus && value >= 0) {
                    digits[0] = 12;
                } else {
                    digits[0] = 11;
                    value = -value;
                }
                first = 1;
            }
            int rest = value;
            for (int index = length - 1; index >= first; index--) {
                digits[index] = (byte) (rest % 10);
                rest /= 10;
            }
        }
        drawDigits(graphics, digits, x, y, anchor, font);
    }


    /**
     * Draws digit glyphs; index 11 and 12 are the minus and plus signs.
     */
    public static final void drawDigits(Graphics graphics, byte[] digits, int x, int y, int anchor, int font) {
        int offset = 0;
        int signY = 0;

        if (digits[0] == 11 || digits[0] == 12) {
            if ((anchor & Graphics.TOP) != 0) {
                signY = y + (digitHeight - digitImages[font][digits[0]].getHeight()) / 2;
            } else if ((anchor & Graphics.BOTTOM) != 0) {
                signY = y + (-digitHeight + digitImages[font][digits[0]].getHeight()) / 2;
            } else if ((anchor & Graphics.VCENTER) != 0) {
                signY = y;
            }
        }

        if ((anchor & Graphics.RIGHT) != 0) {
            for (int index = digits.length - 1; index > 0; index--) {
                graphics.drawImage(digitImages[font][digits[index]], x + offset, y, anchor);
                offset -= digitImages[font][digits[index]].getWidth();
            }
            if (digits[0] != 11 && digits[0] != 12) {
                graphics.drawImage(digitImages[font][digits[0]], x + offset, y, anchor);
                return;
            }
            graphics.drawImage(digitImages[font][digits[0]], x + offset, signY, anchor);
            return;
        }

        if ((anchor & Graphics.LEFT) != 0) {
            if (digits[0] != 11 && digits[0] != 12) {
                graphics.drawImage(digitImages[font][digits[0]], x + 0, y, anchor);
            } else {
                graphics.drawImage(digitImages[font][digits[0]], x + 0, signY, anchor);
            }
            int position = 0 + digitImages[font][digits[0]].getWidth();
            for (int index = 1; index < digits.length; index++) {
                graphics.drawImage(digitImages[font][digits[index]], x + position, y, anchor);
                position += digitImages[font][digits[index]].getWidth();
            }
        } else if ((anchor & Graphics.HCENTER) != 0) {
            int totalWidth = 0;
            for (int index = 0; index < digits.length; index++) {
                totalWidth += digitImages[font][digits[index]].getWidth();
            }
            int start = -totalWidth / 2;
            if (digits[0] != 11 && digits[0] != 12) {
                graphics.drawImage(digitImages[font][digits[0]], x + start, y, (Graphics.LEFT | anchor) & ~1);
            } else {
                graphics.drawImage(digitImages[font][digits[0]], x + start, signY, (Graphics.LEFT | anchor) & ~1);
            }
            int position = start + digitImages[font][digits[0]].getWidth();
            for (int index = 1; index < digits.length; index++) {
                graphics.drawImage(digitImages[font][digits[index]], x + position, y, (Graphics.LEFT | anchor) & ~1);
                position += digitImages[font][digits[index]].getWidth();
            }
        }
    }


    public static final void drawDigitSymbol(Graphics graphics, int x, int y, int anchor, int font) {
        graphics.drawImage(digitImages[font][10], x, y, anchor);
    }


    /**
     * Draws a number with fixed-width digit cells separated by the given spacing.
     */
    public static final void drawSpacedNumber(Graphics graphics, int value, int x, int y, int anchor, int font, int spacing) {
        // Cell sizes come from maxGlyphWidth, so loadDigitFont or measureDigitFont must have run
        // for this font first.
        String text = "" + GameCanvas.absInt(value);
        int length = text.length();
        // Width of the whole number in fixed cells. Example: 123 with maxGlyphWidth 8 and spacing
        // 2 gives 2 * 10 + 8 = 28. A minus sign adds one more cell and gap.
        int width = (length - 1) * (maxGlyphWidth + spacing) + maxGlyphWidth;
        if (value < 0) {
            width += spacing + maxGlyphWidth;
        }

        int drawX = x + (maxGlyphWidth >> 1);
        if ((anchor & Graphics.RIGHT) != 0) {
            drawX -= width;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            drawX -= width >> 1;
        }

        int digitAnchor = 1;
        int signY = y;
        if ((anchor & Graphics.TOP) != 0) {
            digitAnchor = 17;
            signY = y + ((maxGlyphWidth >> 1) - (digitImages[font][11].getHeight() >> 1));
        } else if ((anchor & Graphics.VCENTER) != 0) {
            digitAnchor = 3;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            digitAnchor = 33;
            signY = y - ((maxGlyphWidth >> 1) - (digitImages[font][11].getHeight() >> 1));
        }

        if (value < 0) {
            graphics.drawImage(digitImages[font][11], drawX, signY, digitAnchor);
            drawX += maxGlyphWidth;
        }

        int index = 0;
        while (index < length) {
            drawNumber(graphics, (byte) Character.digit(text.charAt(index), 10), drawX, y, digitAnchor, font);
            index++;
            drawX += maxGlyphWidth;
        }
    }


    /**
     * Loads the HUD frame and the requested icons.
     */
    public static final void loadHudIcons(byte[] icons) {
        try {
            hudFrameImage = Image.createImage("/h1.png");
            if (icons == null) {
                return;
            }
            for (int index = 0; index < icons.length; index++) {
                if (hudIconPaths[icons[index]] != null) {
                    hudIcons[icons[index]] = Image.createImage(hudIconPaths[icons[index]]);
                } else {
                    hudIconSprite = Sprite.create(4, 1024, 0, 0, 0);
                }
            }
        } catch (Exception e) {
        }
    }


    public static final void unloadHudIcons(byte[] icons) {
        hudFrameImage = null;
        if (icons == null) {
            return;
        }
        if (hudIcons != null) {
            for (int index = 0; index < icons.length; index++) {
                if (hudIcons[icons[index]] != null) {
                    if (hudIconPaths[icons[index]] != null) {
                        hudIcons[icons[index]] = null;
                    } else {
                        hudIconSprite = releaseActor(hudIconSprite);
                    }
                }
            }
        }
    }


    private static final void loadSoftKeyIcon(int kind, int slot) {
        try {
            switch (kind) {
                case 0:
                    softKeyIcons[slot] = Image.createImage("/m2.png");
                    return;
                case 1:
                    softKeyIcons[slot] = Image.createImage("/m1.png");
                    return;
                case 2:
                    softKeyIcons[slot] = Image.createImage("/m4.png");
                    return;
                case 3:
                    softKeyIcons[slot] = Image.createImage("/m3.png");
                    break;
                default:
                    break;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }


    public static final void showSoftKeys(int leftKind, int rightKind) {
        setSoftKeys(leftKind, rightKind, true, true);
    }


    private static final void setSoftKeys(int leftKind, int rightKind, boolean leftVisible, boolean rightVisible) {
        blinkElapsed = 0L;
        leftKeyShown = leftVisible;
        rightKeyShown = rightVisible;
        clearSoftKeyIcons();
        loadSoftKeyIcon(leftKind, 0);
        loadSoftKeyIcon(rightKind, 1);
    }


    public static final void clearSoftKeyIcons() {
        for (int slot = 0; slot < 2; slot++) {
            softKeyIcons[slot] = null;
        }
    }


    /**
     * Draws the HUD frame and, unless icon is -1, an icon at its right edge.
     */
    public static final void drawHudFrame(Graphics graphics, int x, int y, byte icon, int anchor) {
        int edgeX = 0;
        int centerY = 0;
        graphics.setClip(0, 0, 128, 160);
        graphics.drawImage(hudFrameImage, x, y, anchor);
        int width = hudFrameImage.getWidth();
        int height = hudFrameImage.getHeight();

        if (icon == -1) {
            return;
        }

        if ((anchor & Graphics.TOP) != 0) {
            centerY = y + (height >> 1);
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            centerY = y - (height >> 1);
        } else if ((anchor & Graphics.VCENTER) != 0) {
            centerY = y;
        }

        if ((anchor & Graphics.LEFT) != 0) {
            edgeX = x + width;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            edgeX = x;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            edgeX = x + (width >> 1);
        }

        int iconRight = edgeX - 2;
        // The icon's right edge sits 2 pixels inside the frame edge.
        // Icon 4 and icons without an image fall back to the sprite.
        if (icon != 4 && hudIcons[icon] != null) {
            graphics.drawImage(hudIcons[icon], iconRight + 0, centerY, Graphics.VCENTER | Graphics.RIGHT);
            return;
        }

        hudIconSprite.draw(graphics, iconRight - 15 - -8, centerY - 8 - -18);
    }


    public static final void drawSoftKeys(Graphics graphics) {
        graphics.setClip(0, 0, 128, 160);
        if (softKeyIcons[0] != null && leftKeyShown) {
            // Both icons sit 2 pixels inside the bottom corners of the 128x160 screen.
            graphics.drawImage(softKeyIcons[0], 2, 158, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (softKeyIcons[1] != null && rightKeyShown) {
            graphics.drawImage(softKeyIcons[1], 126, 158, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }


    // ── Animation ticker ─────────────────────────────────────────────────────

    public static final void tickBlink(long delta, boolean toggleFirst, boolean toggleSecond) {
        blinkElapsed += delta;
        if (blinkElapsed > 350L) {
            if (toggleFirst) {
                if (leftKeyShown)
                    leftKeyShown = false;
                else
                    leftKeyShown = true;
            }
            if (toggleSecond) {
                if (rightKeyShown)
                    rightKeyShown = false;
                else
                    rightKeyShown = true;
            }
            blinkElapsed = 0L;
        }
    }


    // ── Frame / arrow image loading ───────────────────────────────────────────

    public static final void loadFrames(int slot) {
        loadFrameImages(slot, -1);
    }


    /** Loads the corner images of a frame style and, unless arrowDir is -1, the arrow image for that direction. */
    public static final void loadFrameImages(int slot, int arrowDir) {
        byte palette = 0;
        short[] overrides = null;
        // Any slot other than 0 or 1 loads with palette 0 and no overrides. The arrays only have
        // room for slots 0 and 1.
        switch (slot) {
            case 0:
                palette = -1;
                overrides = null;
                break;

            case 1:
                // Style 1 loads the same images with a palette change.
                palette = 11;
                overrides = new short[1];
                overrides[0] = 3585;
                break;
        }

        if (!hasFrameImages(slot)) {
            if (frames == null) {
                frames = new Image[2][2][2];
            } else if (frames[slot] == null) {
                frames[slot] = new Image[2][2];
            }
            frames[slot][0][0] = GameCanvas.loadSpriteDefault((short) 24832, palette, overrides);
            frames[slot][0][1] = GameCanvas.loadSpriteDefault((short) 24833, palette, overrides);
            frames[slot][1][0] = GameCanvas.loadSpriteDefault((short) 24836, palette, overrides);
            frames[slot][1][1] = GameCanvas.loadSpriteDefault((short) 24837, palette, overrides);
        }
        if (arrowDir != -1 && !hasArrowImage(slot, arrowDir)) {
            if (arrowImages == null)
                arrowImages = new Image[2][4];
            switch (arrowDir) {
                case 0:
                    arrowImages[slot][0] = GameCanvas.loadSpriteDefault((short) 24834, palette, overrides);
                    break;

                case 1:
                    arrowImages[slot][1] = GameCanvas.loadSpriteDefault((short) 24838, palette, overrides);
                    break;

                case 2:
                    arrowImages[slot][2] = GameCanvas.loadSpriteDefault((short) 24839, palette, overrides);
                    break;

                case 3:
                    arrowImages[slot][3] = GameCanvas.loadSpriteDefault((short) 24835, palette, overrides);
                    break;
            }
        }
    }


    private static final boolean hasArrowImage(int slot, int arrowDir) {
        if (arrowImages == null)
            return false;
        if (arrowImages[slot] == null)
            return false;
        return arrowImages[slot][arrowDir] != null;
    }


    private static final boolean hasFrameImages(int slot) {
        if (frames == null)
            return false;
        if (frames[slot] == null)
            return false;
        return frames[slot][0][0] != null;
    }


    public static final void unloadAllFrames() {
        for (int i = 0; i < 2; i++) {
            if (hasFrameImages(i))
                unloadFrames(i);
        }
        frames = null;
    }


    public static final void unloadFrames(int slot) {
        if (!hasFrameImages(slot))
            return;
        frames[slot][0][0] = null;
        frames[slot][0][1] = null;
        frames[slot][1][0] = null;
        frames[slot][1][1] = null;
        frames[slot][0] = null;
        frames[slot][1] = null;
        frames[slot] = null;
        if (arrowImages != null && arrowImages[slot] != null)
            for (int j = 0; j < 4; j++)
                arrowImages[slot][j] = null;
    }


    /** Draws a framed box without an arrow. */
    public static final void drawFrameBox(Graphics g, int slot, int x, int y, int w, int h) {
        drawFrame(g, slot, x, y, w, h, -1, 0);
    }


    /**
     * Draws a framed box from four corner images and coloured edge strips, with an optional
     * arrow (direction 0-3) placed at arrowOffset.
     */
    public static final void drawFrame(Graphics g, int slot, int x, int y, int w, int h, int arrowDir,
            int arrowOffset) {
        int edgeColor = 0;
        int fillColor = 0;
        int darkColor = 0;
        switch (slot) {
            case 0:
                edgeColor = 15190;
                fillColor = 22656;
                darkColor = 7723;
                break;

            case 1:
                edgeColor = 7674700;
                fillColor = 12064368;
                darkColor = 3348263;
                break;
        }
        int leftColumnWidth;
        if (frames[slot][0][0].getWidth() > frames[slot][1][0].getWidth())
            leftColumnWidth = frames[slot][0][0].getWidth();
        else
            leftColumnWidth = frames[slot][1][0].getWidth();
        int rightColumnWidth;
        if (frames[slot][0][1].getWidth() > frames[slot][1][1].getWidth())
            rightColumnWidth = frames[slot][0][1].getWidth();
        else
            rightColumnWidth = frames[slot][1][1].getWidth();
        int innerWidth = w - leftColumnWidth - rightColumnWidth;
        int topRowHeight;
        if (frames[slot][0][0].getHeight() > frames[slot][0][1].getHeight())
            topRowHeight = frames[slot][0][0].getHeight();
        else
            topRowHeight = frames[slot][0][1].getHeight();
        int bottomRowHeight;
        if (frames[slot][1][0].getHeight() > frames[slot][1][1].getHeight())
            bottomRowHeight = frames[slot][1][0].getHeight();
        else
            bottomRowHeight = frames[slot][1][1].getHeight();
        int innerHeight = h - topRowHeight - bottomRowHeight;
        int stripX = frames[slot][0][0].getWidth() + 4;
        int stripY = frames[slot][0][0].getHeight() + 0;

        // frames[slot] must have been filled by loadFrameImages, because nothing here checks for
        // null.
        g.drawImage(frames[slot][0][0], 4 + x, 0 + y, Graphics.TOP | Graphics.LEFT);
        g.drawImage(frames[slot][0][1], stripX + innerWidth + 0 + x, 2 + y, Graphics.TOP | Graphics.LEFT);
        g.drawImage(frames[slot][1][0], 0 + x, stripY + innerHeight + 0 + y, Graphics.TOP | Graphics.LEFT);
        g.drawImage(frames[slot][1][1], 0 + stripX + innerWidth + x, 0 + stripY + innerHeight + y, Graphics.TOP | Graphics.LEFT);

        g.setColor(edgeColor);
        g.fillRect(stripX + x, 3 + y, innerWidth, 1);
        g.setColor(fillColor);
        g.fillRect(stripX + x, 4 + y, innerWidth, 5);
        g.setColor(darkColor);
        g.fillRect(4 + x, stripY + y, 2, innerHeight);
        g.setColor(edgeColor);
        g.fillRect(6 + x, stripY + y, 1, innerHeight);
        g.setColor(fillColor);
        g.fillRect(7 + x, stripY + y, 9, innerHeight);
        g.setColor(edgeColor);
        g.fillRect(stripX + x, 5 + y + stripY + innerHeight, innerWidth, 1);
        g.setColor(fillColor);
        g.fillRect(stripX + x, 0 + y + stripY + innerHeight, innerWidth, 5);
        g.setColor(darkColor);
        g.fillRect(stripX + x, 6 + y + stripY + innerHeight, innerWidth, 2);
        g.setColor(edgeColor);
        g.fillRect(8 + x + stripX + innerWidth, stripY + y, 1, innerHeight);
        g.setColor(fillColor);
        g.fillRect(0 + x + stripX + innerWidth, stripY + y, 8, innerHeight);
        g.fillRect(x + stripX, stripY + y, innerWidth, innerHeight);
        // arrowOffset is an absolute screen coordinate, not relative to x or y. It is an x for
        // directions 0 and 3 and a y for 1 and 2.
        // The arrow image for this slot and direction must be loaded; any other arrowDir draws no
        // arrow.
        switch (arrowDir) {
            case 0:
                g.drawImage(arrowImages[slot][0], arrowOffset, -5 + y + h, Graphics.TOP | Graphics.LEFT);
                break;

            case 1:
                g.drawImage(arrowImages[slot][1], 7 + x, arrowOffset, Graphics.TOP | Graphics.RIGHT);
                break;

            case 2:
                g.drawImage(arrowImages[slot][2], x + w - 7, arrowOffset, Graphics.TOP | Graphics.LEFT);
                break;

            case 3:
                g.drawImage(arrowImages[slot][3], arrowOffset, 4 + y, Graphics.BOTTOM | Graphics.LEFT);
                break;
        }
    }


    // ── Main game state machine ───────────────────────────────────────────────

    public static final void updateState(long deltaTime) {
        // Returning here skips GameCanvas.clearKeys. The early returns in stages 11 and 12 skip it
        // too.
        if (GameCanvas.paused)
            return;
        // A resume or a return from the menu zeroes this tick's delta, so no timer advances on it.
        if (GameCanvas.resumed) {
            GameCanvas.resumed = false;
            deltaTime = 0L;
        }
        if (resumedFromMenu) {
            resumedFromMenu = false;
            deltaTime = 0L;
        }
        // Start-up runs: the default case goes to 2. The splash sets 3, which waits 2 s before 4.
        // Then 5 waits 2 s before 20. From 20 the flow goes to 17 when nextMenuScreen is not -1,
        // otherwise through 8, 81 to 85, 1 and 16 to 17.
        switch (stage) {
            case 1:
                releaseMenuAndImages();
                nextMenuLevel = 1;
                nextMenuScreen = 0;
                stage = 16;
                break;

            case 2:
                loadTitleImage("/v.png", 3);
                GameCanvas.repaintNow();
                loadOptionsAndHighScore();
                hasSavedProgress = hasProgress();
                GameCanvas.initDefaultBuffers();
                Sprite.clearCache();
                GameCanvas.clearFont();
                GameCanvas.loadFontById(0, 0);
                fontHeight = GameCanvas.getFontHeight();
                lineStep = fontHeight + 1;
                contentBottom = 151;
                GameCanvas.buildPinnedGames();
                GameCanvas.loadLanguageNames();
                GameCanvas.initText();
                GameCanvas.loadTextPage(7);
                GameCanvas.setKeyMap(numericKeyMap);
                break;

            case 3:
                tickTimer(deltaTime, 4);
                break;

            case 4:
                loadTitleImage("/d.png", 5);
                GameCanvas.repaintNow();
                nextMenuLevel = 0;
                if (firstRun)
                    nextMenuScreen = 0;
                else
                    nextMenuScreen = 1;
                if (nextMenuScreen != -1)
                    openMenu(nextMenuLevel, nextMenuScreen);
                break;

            case 5:
                tickTimer(deltaTime, 20);
                break;

            case 8:
                System.gc();
                GameCanvas.startLoading((byte) 2);
                GameCanvas.setProgress(5);
                GameCanvas.loadTextPage(4);
                GameCanvas.setProgress(10);
                GameCanvas.loadTextPage(0);
                GameCanvas.setProgress(15);
                stage = 81;
                break;

            case 9:
                GameCanvas.startWheel();
                break;

            case 10:
                GameCanvas.updateWheel(deltaTime);
                updateCharacters(deltaTime);
                break;

            case 11:
                System.gc();
                GameCanvas.startLoading((byte) 1);
                if (!GameCanvas.allowedModes[currentGame][mode])
                    return;
                roundScores = null;
                // -1 marks a player whose score was never set; roundPhase 7 turns these into 0
                // before the round ends. stillIn must hold at least playerCount entries.
                roundScores = new long[playerCount];
                penalties = null;
                penalties = new int[playerCount];
                for (int k = 0; k < playerCount; k++) {
                    stillIn[k] = true;
                    roundScores[k] = -1L;
                    penalties[k] = 0;
                }

                roundPhase = 0;
                points = 0;
                closeBanner(3);
                setSoftKeys(0, 2, true, false);
                // Picks the starting player. Mode 3 always starts at 0, and modes 0 and 1 take
                // the first entry of the shuffled order. Mode 2 takes the first member of the
                // team chosen from currentPlayer.
                if (mode == 3)
                    currentPlayer = 0;
                else if (mode == 0 || mode == 1) {
                    shuffleTurnOrder(currentPlayer);
                    currentPlayer = turnOrder[0];
                } else if (mode == 2) {
                    assignTeams();
                    currentTeam = (byte) startingTeamFor(currentPlayer);
                    startingTeam = currentTeam;
                    currentPlayer = teams[currentTeam][0];
                }
                reload(true);
                stage = 25;
                System.gc();
                break;

            case 12:
                // Checks the pause key in roundPhase 4, 6 and 8, and in roundPhase 5 unless
                // currentGame is 4 with gamePhase 1 and gameStep 3. Returning here also skips
                // GameCanvas.clearKeys this tick. Other roundPhases except 10 clear rightKeyShown.
                if (roundPhase == 5
                        && (currentGame != 4 || (currentGame == 4 && (gamePhase != 1 || gameStep != 3)))
                        || roundPhase == 4 || roundPhase == 8 || roundPhase == 6) {
                    if (checkPauseKey())
                        return;
                } else if (roundPhase != 10) {
                    rightKeyShown = false;
                }
                switch (currentGame) {
                    case 0:
                        updateJumpGame(deltaTime);
                        break;

                    case 1:
                        updatePileGame(deltaTime);
                        updateCharacters(deltaTime);
                        break;

                    case 2:
                        updateChaseGame(deltaTime);
                        updateCharacters(deltaTime);
                        break;

                    case 3:
                        updateCounterGame(deltaTime);
                        updateCharacters(deltaTime);
                        break;

                    case 4:
                        TextFormatter.updateStackGame(deltaTime);
                        updateCharacters(deltaTime);
                        break;

                    case 5:
                        TextFormatter.updateDropGame(deltaTime);
                        break;

                    case 6:
                        updateTowerGame(deltaTime);
                        break;

                    case 7:
                        TextFormatter.updateMeterGame(deltaTime);
                        break;

                    case 8:
                        TextFormatter.updateThrowGame(deltaTime);
                        break;

                    case 9:
                        TextFormatter.updateTileGame(deltaTime);
                        updateCharacters(deltaTime);
                        break;

                    case 10:
                        TextFormatter.updateMoverGame(deltaTime);
                        break;

                    case 11:
                        updatePushGame(deltaTime);
                        break;

                    case 12:
                        updateHammerGame(deltaTime);
                        break;

                    case 13:
                        TextFormatter.updateCatchGame(deltaTime);
                        break;
                }
                switch (roundPhase) {
                    case 1:
                    case 9:
                        GameCanvas.updateTurnScreen(deltaTime);
                        updateCharacters(deltaTime);
                        break;

                    case 2:
                        turnEnded = false;
                        if (currentGame != 10)
                            leftKeyShown = false;
                        startBanner(17, -1);
                        roundPhase = 4;
                        // This reduces to one case: when currentGame is 10, gamePhase is 2 and
                        // canExit is set, the keys are not switched to numericKeyMap. Every other
                        // combination falls through to GameCanvas.setKeyMap(numericKeyMap).
                        if (currentGame == 10
                                && (currentGame != 10 || gamePhase == 2)
                                && (currentGame != 10 || gamePhase != 2 || canExit))
                            break;
                        GameCanvas.setKeyMap(numericKeyMap);
                        break;

                    case 3:
                        screenReady = false;
                        if (gameType == 1)
                            setSoftKeys(0, 2, false, true);
                        roundPhase = 4;
                        turnEnded = true;
                        GameCanvas.setKeyMap(numericKeyMap);
                        break;

                    case 4:
                        screenReady = true;
                        updateBanner(deltaTime);
                        // turnEnded is set false in roundPhase 2 and true in roundPhase 3. Once
                        // the banner has closed, it decides between play (roundPhase 5) and
                        // starting another turn.
                        if (!bannerShown && !turnEnded)
                            roundPhase = 5;
                        if (!bannerShown && turnEnded) {
                            // Mode 0 moves to the next enabled player. Mode 2 switches team
                            // and takes its first member. Mode 3 goes back to roundPhase 2 instead
                            // of dealing a turn.
                            if (mode != 3) {
                                if (mode == 0)
                                    currentPlayer = nextEnabled(currentPlayer);
                                if (mode == 2) {
                                    currentTeam = invert(currentTeam);
                                    currentPlayer = teams[currentTeam][0];
                                }
                                GameCanvas.resetPlayerPoses();
                                GameCanvas.placeCharacters();
                                roundPhase = 9;
                                GameCanvas.setKeyMap(fullKeyMap);
                                pauseCurrentSound();
                            } else {
                                roundPhase = 2;
                            }
                        }
                        break;

                    case 6:
                        updateBanner(deltaTime);
                        if (!bannerShown) {
                            // With no enabled players left, the round ends through roundPhase 7;
                            // otherwise play resumes through roundPhase 3.
                            if (countEnabled() == 0) {
                                startBanner(18, -1);
                                roundPhase = 7;
                            } else {
                                if (gameType != 1)
                                    GameCanvas.setupTurnScreen((byte) 1);
                                roundPhase = 3;
                            }
                        }
                        break;

                    case 7:
                        updateBanner(deltaTime);
                        if (!bannerShown) {
                            // Unset scores count as 0. In mode 3 each player's penalty is added to
                            // its score before the results step.
                            for (int i = 0; i < playerCount; i++) {
                                if (roundScores[i] == -1L)
                                    roundScores[i] = 0L;
                                if (mode == 3)
                                    roundScores[i] += penalties[i];
                            }

                            screenReady = false;
                            // Only gameType 1 with variant 0 shows the in-game result (roundPhase
                            // 10); every other case goes to the summary in stage 18.
                            if (gameType == 1 && variant == 0) {
                                GameCanvas.setupScore();
                                roundPhase = 10;
                            } else {
                                releaseGame();
                                stage = 18;
                            }
                            screenReady = true;
                            System.gc();
                        }
                        break;

                    case 8:
                        rotateRing(deltaTime);
                        updateCharacters(deltaTime);
                        tickBlink(deltaTime, true, false);
                        break;

                    case 10:
                        GameCanvas.updateScore(deltaTime);
                        break;
                }
                break;

            case 15:
                Interlude.update();
                break;

            case 666:
                M.exitGame();
                return;

            case 16:
                loadAndOpenMenu(nextMenuLevel, nextMenuScreen);
                stage = 17;
                break;

            case 17:
                GameCanvas.updateMenu(deltaTime);
                updateSprites(deltaTime);
                updateCharacters(deltaTime);
                break;

            case 18:
                TextFormatter.initSummary();
                stage = 19;
                break;

            case 19:
                TextFormatter.updateSummary(deltaTime);
                break;

            case 20:
                try {
                    String path = "/x.png";
                    titleImage = Image.createImage(path);
                    bgImage = Image.createImage("/w.png");
                } catch (Exception ignored) {
                }
                if (nextMenuScreen != -1) {
                    stage = 17;
                    break;
                }
                stage = 8;
                break;

            case 21:
                String paths[] = new String[2];
                paths[0] = "/x.png";
                paths[1] = "/w.png";
                GameCanvas.startEndScreen(paths, newHighScore);
                break;

            case 22:
                GameCanvas.updateEndScreen(deltaTime);
                break;

            case 25:
                // When loading is done, mode 3 starts at roundPhase 2 with both soft keys hidden.
                // Other modes deal a turn, start at roundPhase 1 and switch keys to fullKeyMap.
                if (GameCanvas.updateLoading()) {
                    GameCanvas.setKeyMap(numericKeyMap);
                    stage = 12;
                    if (mode == 3) {
                        rightKeyShown = false;
                        leftKeyShown = false;
                        roundPhase = 2;
                    } else {
                        GameCanvas.setupTurnScreen((byte) 0);
                        GameCanvas.resetPlayerPoses();
                        GameCanvas.placeCharacters();
                        roundPhase = 1;
                        GameCanvas.setKeyMap(fullKeyMap);
                    }
                    GameCanvas.loadingDone();
                }
                break;

            case 81:
                GameCanvas.loadTextPage(1);
                GameCanvas.setProgress(20);
                GameCanvas.loadTextPage(2);
                GameCanvas.setProgress(25);
                stage = 82;
                break;

            case 82:
                GameCanvas.loadTextPage(3);
                GameCanvas.setProgress(30);
                GameCanvas.loadTextPage(5);
                GameCanvas.setProgress(35);
                stage = 83;
                System.gc();
                break;

            case 83:
                GameCanvas.loadTextPage(6);
                GameCanvas.setProgress(40);
                GameCanvas.loadTextPage(8);
                stage = 84;
                break;

            case 84:
                slots[0] = Sprite.load(2, 512);
                slots[1] = Sprite.load(2, 513);
                slots[2] = Sprite.load(2, 514);
                slots[3] = Sprite.load(2, 515);
                GameCanvas.setProgress(50);
                stage = 85;
                System.gc();
                break;

            case 85:
                byte[] poses = new byte[1];
                poses[0] = 0;
                for (byte slot = 0; slot < slots.length; slot++) {
                    loadCharacterPoses(slot, poses);
                    setCharacterPose(slot, 0);
                    GameCanvas.setProgress(50 + 20 / ((slots.length - slot) + 1));
                    deadlines[slot] = (random.nextInt() & 0x7fffffff) % 3001 + 3000;
                }

                GameCanvas.setProgress(70);
                stage = 1;
                break;

            default:
                stage = 2;
                break;
        }
        GameCanvas.clearKeys();
    }


    // ── Stage painters ───────────────────────────────────────────────────────

    public static final void paintState(Graphics g) {
        switch (stage) {
            case 3:
            case 5:
                paintLoading(g);
                return;

            case 6:
                paintSplash(g);
                return;

            case 8:
            case 9:
            case 11:
            case 18:
            case 81:
            case 82:
            case 83:
            case 84:
            case 85:
                GameCanvas.drawLoadingScreen(g, false);
                return;

            case 10:
                GameCanvas.drawWheel(g);
                return;

            case 12:
                // The game view is drawn only once screenReady is set and roundPhase is not 0, 1,
                // 2, 3 or 9. Soft keys are drawn last for every roundPhase.
                if (roundPhase != 0 && roundPhase != 9 && roundPhase != 2 && roundPhase != 3 && roundPhase != 1
                        && screenReady)
                    draw(g);
                switch (roundPhase) {
                    case 1:
                    case 9:
                        GameCanvas.drawTurnScreen(g);
                        break;

                    case 2:
                    case 3:
                        if (currentGame == 9)
                            GameCanvas.drawLoadingScreen(g, false);
                        if (currentGame == 11 && mode != 3)
                            GameCanvas.drawLoadingScreen(g, false);
                        if (currentGame == 8 && mode != 3)
                            GameCanvas.drawLoadingScreen(g, false);
                        break;

                    case 4:
                    case 6:
                    case 7:
                        drawBanner(g);
                        break;

                    case 8:
                        drawAllSprites(g);
                        break;

                    case 10:
                        GameCanvas.drawScore(g);
                        break;
                }
                drawSoftKeys(g);
                return;

            case 16:
                // drawGameOnce is a one-shot request: the view is drawn once and the flag cleared.
                if (drawGameOnce) {
                    draw(g);
                    drawGameOnce = false;
                }
                GameCanvas.drawLoadingScreen(g, false);
                return;

            case 17:
                GameCanvas.drawMenu(g);
                return;

            case 19:
                TextFormatter.drawSummary(g);
                return;

            case 21:
                if (screenReady) {
                    GameCanvas.drawLoadingScreen(g, false);
                    return;
                }
                break;

            case 22:
                GameCanvas.drawEndScreen(g);
                break;

            case 25:
            case 26:
                if (screenReady) {
                    GameCanvas.drawLoadingScreen(g, true);
                    return;
                }
                break;
        }
    }


    private static final void loadTitleImage(String path, int nextStage) {
        try {
            if (titleImage != null)
                titleImage = null;
            titleImage = Image.createImage(path);
        } catch (Exception ignored) {
        }
        titleElapsed = 0L;
        stage = nextStage;
    }


    private static final void tickTimer(long delta, int nextStage) {
        titleElapsed += delta;
        // Advances only once more than 2000 ms have built up. nextStage is narrowed to a byte, so
        // it must be below 128. Leaving drops all three images.
        if (titleElapsed > 2000L) {
            stage = (byte) nextStage;
            clearImages();
            titleElapsed = 0L;
        }
    }


    private static final void paintLoading(Graphics g) {
        // Paints a fixed 128x160 area and centres the title on it.
        g.setClip(0, 0, 128, 160);
        g.setColor(0xffffff);
        g.fillRect(0, 0, 128, 160);
        g.drawImage(titleImage, 64, 80, Graphics.VCENTER | Graphics.HCENTER);
    }


    public static final void paintSplash(Graphics g) {
        fillBackground(g, 4495837);
        if (titleImage != null)
            g.drawImage(titleImage, 64, 80, Graphics.VCENTER | Graphics.HCENTER);
    }


    private static final void clearImages() {
        titleImage = null;
        bgImage = null;
        infoImage = null;
    }


    public static final void paintOverlay(Graphics g) {
        if (screenReady)
            drawSoftKeys(g);
    }


    public static final void paintBackground(Graphics g) {
        if (screenReady) {
            fillBackground(g, 4495837);
            g.drawImage(bgImage, 64, 80, Graphics.VCENTER | Graphics.HCENTER);
            if (showTitleImage)
                g.drawImage(titleImage, 64, 0, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
