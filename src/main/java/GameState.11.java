import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static game state. updateState advances the stage machine each tick, and paintState draws
 * whatever the current stage shows.
 */
public final class GameState {
    // ── Fields and simple flags ───────────────────────────────────────────
    public static Random random = new Random();
    public static int stage;
    public static boolean paused;
    public static boolean soundEnabled;
    public static int cursorIndex;
    public static boolean dirty;
    public static boolean firstRun = true;
    public static boolean active2;
    public static boolean gameOver;
    public static boolean hasBonus;
    public static boolean active3;
    public static boolean inMenu;
    public static int itemHeight;
    public static int coins;
    public static int areaHeight;
    public static int frame;
    public static int lives;
    public static int barLeft;
    public static int barTop;

    // ── Shared game state ─────────────────────────────────────────────────
    public static int phase;
    public static int gridRows;
    public static int countB;
    public static byte difficulty;
    public static byte mode;
    public static byte variant;
    public static byte lastSelection;
    public static byte charIndex;
    public static byte bonusKind;
    public static byte cellCount;
    public static int[] cellValues;
    public static long[] cellTimers;
    public static long[] cellDelays;
    public static int[] bonuses;
    public static boolean hasCheckpoint;
    public static byte[] byteBuffer;
    public static boolean[] flags;
    public static byte[][] grid;
    public static byte[] cellOrder;
    public static Image[][][] frames;
    public static Image[][] arrowImages;
    public static boolean musicPlaying;
    public static int attempts;
    public static byte activeGroup;
    public static int state;
    public static int pick;
    public static boolean canExit;
    public static Sprite enemy;
    public static Sprite[] sprites;
    public static int camX;
    public static int camY;
    public static int active;
    public static int hits;
    public static int bossX;
    public static int ammo;
    public static int subState;
    public static int laneCount;
    public static Sprite focusSprite;
    public static Sprite[] slots;
    public static long[] deadlines;

    // ── More general state fields ─────────────────────────────────────────────
    private static byte[] cellStates;
    public static int cellWidth;
    public static int extra;
    public static int elapsed;
    public static byte difficulty2;
    public static boolean needsRedraw;
    public static boolean blink1;
    public static boolean blink2;
    private static long elapsed2;
    private static String[] imageNames;
    public static boolean busy;

    public static int[][] mapData;
    public static int[][] mapCollide;
    private static long nextTick;
    public static Image titleImage;
    public static Image bgImage;
    public static Image badgeImage;

    // ── Animation ticker ─────────────────────────────────────────────────────

    public static final void tickBlink(long delta, boolean toggleFirst, boolean toggleSecond) {
        elapsed2 += delta;
        // After more than 350 ms the chosen flags flip and the counter restarts at 0, discarding
        // the excess. A long delta therefore gives one flip, not several. The counter resets even
        // when neither toggle is requested.
        if (elapsed2 > 350L) {
            if (toggleFirst) {
                if (blink1)
                    blink1 = false;
                else
                    blink1 = true;
            }
            if (toggleSecond) {
                if (blink2)
                    blink2 = false;
                else
                    blink2 = true;
            }
            elapsed2 = 0L;
        }
    }

    // ── Frame / arrow image loading ───────────────────────────────────────────

    public static final void loadFrames(int slot) {
        loadAssets(slot, -1);
    }

    /** Loads the corner images of a frame style and, unless arrowDir is -1, the arrow image for that direction. */
    public static final void loadAssets(int slot, int arrowDir) {
        byte mode = 0;
        short[] ids = null;
        // Any slot other than 0 or 1 loads with mode 0 and no ids. The arrays only have room for
        // slots 0 and 1.
        switch (slot) {
            case 0:
                mode = -1;
                ids = null;
                break;

            case 1:
                // Style 1 loads the same images with a palette change.
                mode = 11;
                ids = new short[1];
                ids[0] = 3585;
                break;
        }

        // Only [slot][0][0] is checked; all four corners are loaded together below.
        if (!hasFrameImages(slot)) {
            // The first call allocates rows for both slots. A row is rebuilt here only after
            // unloadFrames has cleared it.
            if (frames == null) {
                frames = new Image[2][2][2];
            } else if (frames[slot] == null) {
                frames[slot] = new Image[2][2];
            }
            frames[slot][0][0] = Engine.loadSpriteDefault((short) 24832, mode, ids);
            frames[slot][0][1] = Engine.loadSpriteDefault((short) 24833, mode, ids);
            frames[slot][1][0] = Engine.loadSpriteDefault((short) 24836, mode, ids);
            frames[slot][1][1] = Engine.loadSpriteDefault((short) 24837, mode, ids);
        }
        if (arrowDir != -1 && !hasArrowImage(slot, arrowDir)) {
            // Allocated once for both slots and kept; unloading clears its entries but not the
            // array.
            if (arrowImages == null)
                arrowImages = new Image[2][4];
            // The image ids are not in direction order. Directions outside 0 to 3 load nothing.
            switch (arrowDir) {
                case 0:
                    arrowImages[slot][0] = Engine.loadSpriteDefault((short) 24834, mode, ids);
                    break;

                case 1:
                    arrowImages[slot][1] = Engine.loadSpriteDefault((short) 24838, mode, ids);
                    break;

                case 2:
                    arrowImages[slot][2] = Engine.loadSpriteDefault((short) 24839, mode, ids);
                    break;

                case 3:
                    arrowImages[slot][3] = Engine.loadSpriteDefault((short) 24835, mode, ids);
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

    public static final void unloadAll() {
        for (int i = 0; i < 2; i++) {
            if (hasFrameImages(i))
                unloadFrames(i);
        }
        // The outer array is dropped even when no slot was loaded; arrowImages is kept.
        frames = (Image[][][]) null;
    }

    public static final void unloadFrames(int i) {
        if (!hasFrameImages(i))
            return;
        frames[i][0][0] = null;
        frames[i][0][1] = null;
        frames[i][1][0] = null;
        frames[i][1][1] = null;
        frames[i][0] = null;
        frames[i][1] = null;
        frames[i] = (Image[][]) null;
        // Arrow entries are cleared only for a slot whose frames were loaded, since the method
        // returns early otherwise.
        if (arrowImages != null && arrowImages[i] != null)
            for (int j = 0; j < 4; j++)
                arrowImages[i][j] = null;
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
        // Slots other than 0 and 1 leave all three colours at 0.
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
        // The left column is as wide as the wider left corner, and the right column as wide as the
        // wider right corner; the inner span is what remains. For example, w = 100 with left
        // corners 16 and 12 and right corners 14 and 10 gives innerWidth 100 - 16 - 14 = 70.
        int mesGranW;
        if (frames[slot][0][0].getWidth() > frames[slot][1][0].getWidth())
            mesGranW = frames[slot][0][0].getWidth();
        else
            mesGranW = frames[slot][1][0].getWidth();
        int leftWidth = mesGranW;
        int mesGranWDret;
        if (frames[slot][0][1].getWidth() > frames[slot][1][1].getWidth())
            mesGranWDret = frames[slot][0][1].getWidth();
        else
            mesGranWDret = frames[slot][1][1].getWidth();
        int innerWidth = w - leftWidth - mesGranWDret;
        // Heights work the same way: innerHeight is h minus the taller top corner and the taller
        // bottom corner.
        int mesGranH;
        if (frames[slot][0][0].getHeight() > frames[slot][0][1].getHeight())
            mesGranH = frames[slot][0][0].getHeight();
        else
            mesGranH = frames[slot][0][1].getHeight();
        int topHeight = mesGranH;
        int mesGranHSeg;
        if (frames[slot][1][0].getHeight() > frames[slot][1][1].getHeight())
            mesGranHSeg = frames[slot][1][0].getHeight();
        else
            mesGranHSeg = frames[slot][1][1].getHeight();
        int innerHeight = h - topHeight - mesGranHSeg;
        // Strips start after the top-left corner only, plus the 4 px it is drawn in from x, rather
        // than after the wider left column.
        int xDreta = frames[slot][0][0].getWidth() + 4;
        int yBase = frames[slot][0][0].getHeight() + 0;

        // Anchor 20 is TOP|LEFT. frames[slot] must have been filled by loadAssets, because nothing
        // here checks for null.
        g.drawImage(frames[slot][0][0], 4 + x, 0 + y, 20);
        g.drawImage(frames[slot][0][1], xDreta + innerWidth + 0 + x, 2 + y, 20);
        g.drawImage(frames[slot][1][0], 0 + x, yBase + innerHeight + 0 + y, 20);
        g.drawImage(frames[slot][1][1], 0 + xDreta + innerWidth + x, 0 + yBase + innerHeight + y, 20);

        g.setColor(edgeColor);
        g.fillRect(xDreta + x, 3 + y, innerWidth, 1);
        g.setColor(fillColor);
        g.fillRect(xDreta + x, 4 + y, innerWidth, 5);
        g.setColor(darkColor);
        g.fillRect(4 + x, yBase + y, 2, innerHeight);
        g.setColor(edgeColor);
        g.fillRect(6 + x, yBase + y, 1, innerHeight);
        g.setColor(fillColor);
        g.fillRect(7 + x, yBase + y, 9, innerHeight);
        g.setColor(edgeColor);
        g.fillRect(xDreta + x, 5 + y + yBase + innerHeight, innerWidth, 1);
        g.setColor(fillColor);
        g.fillRect(xDreta + x, 0 + y + yBase + innerHeight, innerWidth, 5);
        g.setColor(darkColor);
        g.fillRect(xDreta + x, 6 + y + yBase + innerHeight, innerWidth, 2);
        g.setColor(edgeColor);
        g.fillRect(8 + x + xDreta + innerWidth, yBase + y, 1, innerHeight);
        g.setColor(fillColor);
        g.fillRect(0 + x + xDreta + innerWidth, yBase + y, 8, innerHeight);
        g.fillRect(x + xDreta, yBase + y, innerWidth, innerHeight);
        // arrowOffset is an absolute screen coordinate, not relative to x or y. It is an x for
        // directions 0 and 3 and a y for 1 and 2. Anchors 24 and 36 are TOP|RIGHT and BOTTOM|LEFT.
        // The arrow image for this slot and direction must be loaded; any other arrowDir draws no
        // arrow.
        switch (arrowDir) {
            case 0:
                g.drawImage(arrowImages[slot][0], arrowOffset, -5 + y + h, 20);
                break;

            case 1:
                g.drawImage(arrowImages[slot][1], 7 + x, arrowOffset, 24);
                break;

            case 2:
                g.drawImage(arrowImages[slot][2], x + w - 7, arrowOffset, 20);
                break;

            case 3:
                g.drawImage(arrowImages[slot][3], arrowOffset, 4 + y, 36);
                break;
        }
    }

    // ── Main game state machine ───────────────────────────────────────────────

    public static final void updateState(long deltaTime) {
        // Returning here skips Engine.endUpdate. The early returns in stages 11 and 12 skip it
        // too.
        if (Engine.paused)
            return;
        // A resume or a pending bonus sets this tick's delta to 0, so no timer advances on it.
        if (Engine.resumedFlag) {
            Engine.resumedFlag = false;
            deltaTime = 0L;
        }
        if (hasBonus) {
            hasBonus = false;
            deltaTime = 0L;
        }
        // Start-up runs: the default case goes to 2. The splash sets 3, which waits 2 s before 4.
        // Then 5 waits 2 s before 20. From 20 the flow goes to 17 when difficulty2 is not -1,
        // otherwise through 8, 81 to 85, 1 and 16 to 17.
        switch (stage) {
            case 1:
                initTitle();
                elapsed = 1;
                difficulty2 = 0;
                stage = 16;
                break;

            case 2:
                // loadTitleImage has already moved stage to 3, so the loading below runs in this
                // same call.
                loadTitleImage("/v.png", 3);
                Engine.repaintCanvas();
                resetTimers();
                active2 = hasProgress();
                Engine.initImages();
                Sprite.clearCache();
                Engine.clearFont();
                Engine.loadFontById(0, 0);
                itemHeight = Engine.getFontHeight();
                coins = itemHeight + 1;
                areaHeight = 151;
                Engine.buildList();
                Engine.loadIndex();
                Engine.initText();
                Engine.loadTextPage(7);
                Engine.setCurrentKeys(mapData);
                break;

            case 3:
                tickTimer(deltaTime, 4);
                break;

            case 4:
                loadTitleImage("/d.png", 5);
                Engine.repaintCanvas();
                elapsed = 0;
                if (firstRun)
                    difficulty2 = 0;
                else
                    difficulty2 = 1;
                if (difficulty2 != -1)
                    selectMode(elapsed, difficulty2);
                break;

            case 5:
                tickTimer(deltaTime, 20);
                break;

            case 8:
                System.gc();
                Engine.setPhase((byte) 2);
                Engine.setProgress(5);
                Engine.loadTextPage(4);
                Engine.setProgress(10);
                Engine.loadTextPage(0);
                Engine.setProgress(15);
                stage = 81;
                break;

            case 9:
                Engine.startGame();
                break;

            case 10:
                Engine.updateScreen(deltaTime);
                updateFrame(deltaTime);
                break;

            case 11:
                System.gc();
                Engine.setPhase((byte) 1);
                // When the mode is not available for this selection, nothing is set up. stage
                // stays 11 and the check repeats on the next tick.
                if (!Engine.slotMask[lastSelection][mode])
                    return;
                cellTimers = null;
                // -1 marks a cell whose timer was never set; state 7 turns these into 0 before the
                // round ends. flags must hold at least cellCount entries.
                cellTimers = new long[cellCount];
                bonuses = null;
                bonuses = new int[cellCount];
                for (int k = 0; k < cellCount; k++) {
                    flags[k] = true;
                    cellTimers[k] = -1L;
                    bonuses[k] = 0;
                }

                state = 0;
                pick = 0;
                setupRound(3);
                setupBackgrounds(0, 2, true, false);
                // Picks the starting character. Mode 3 always starts at 0, and modes 0 and 1 take
                // the first entry of the shuffled order. Mode 2 takes the first member of the
                // group chosen from charIndex.
                if (mode == 3)
                    charIndex = 0;
                else if (mode == 0 || mode == 1) {
                    shuffleCells(charIndex);
                    charIndex = cellOrder[0];
                } else if (mode == 2) {
                    assignGroups();
                    bonusKind = (byte) countFor(charIndex);
                    activeGroup = bonusKind;
                    charIndex = grid[bonusKind][0];
                }
                reload(true);
                stage = 25;
                System.gc();
                break;

            case 12:
                // Waits while images load in states 4, 6 and 8, and in state 5 unless
                // lastSelection is 4 with subState 1 and laneCount 3. Returning here also skips
                // Engine.endUpdate for this tick. Any other state except 10 has blink2 cleared.
                if (state == 5
                        && (lastSelection != 4 || (lastSelection == 4 && (subState != 1 || laneCount != 3)))
                        || state == 4 || state == 8 || state == 6) {
                    if (isImageLoading())
                        return;
                } else if (state != 10) {
                    blink2 = false;
                }
                switch (lastSelection) {
                    case 0:
                        updateGame(deltaTime);
                        break;

                    case 1:
                        updateMatch(deltaTime);
                        updateFrame(deltaTime);
                        break;

                    case 2:
                        updateStage(deltaTime);
                        updateFrame(deltaTime);
                        break;

                    case 3:
                        updateRound(deltaTime);
                        updateFrame(deltaTime);
                        break;

                    case 4:
                        ModeLogic.updateType4(deltaTime);
                        updateFrame(deltaTime);
                        break;

                    case 5:
                        ModeLogic.updateType5(deltaTime);
                        break;

                    case 6:
                        updateGame2(deltaTime);
                        break;

                    case 7:
                        ModeLogic.updateType7(deltaTime);
                        break;

                    case 8:
                        ModeLogic.updateType8(deltaTime);
                        break;

                    case 9:
                        ModeLogic.updateType9(deltaTime);
                        updateFrame(deltaTime);
                        break;

                    case 10:
                        ModeLogic.updateType10(deltaTime);
                        break;

                    case 11:
                        updateRound2(deltaTime);
                        break;

                    case 12:
                        update2(deltaTime);
                        break;

                    case 13:
                        ModeLogic.updateType13(deltaTime);
                        break;
                }
                switch (state) {
                    case 1:
                    case 9:
                        Engine.updateTransition(deltaTime);
                        updateFrame(deltaTime);
                        break;

                    case 2:
                        musicPlaying = false;
                        if (lastSelection != 10)
                            blink1 = false;
                        setMessage(17, -1);
                        state = 4;
                        // This reduces to one case: when lastSelection is 10, subState is 2 and
                        // canExit is set, the keys are not switched to mapData. Every other
                        // combination falls through to setCurrentKeys(mapData).
                        if (lastSelection == 10
                                && (lastSelection != 10 || subState == 2)
                                && (lastSelection != 10 || subState != 2 || canExit))
                            break;
                        Engine.setCurrentKeys(mapData);
                        break;

                    case 3:
                        gameOver = false;
                        if (difficulty == 1)
                            setupBackgrounds(0, 2, false, true);
                        state = 4;
                        musicPlaying = true;
                        Engine.setCurrentKeys(mapData);
                        break;

                    case 4:
                        gameOver = true;
                        updateMenu(deltaTime);
                        // musicPlaying is set false in state 2 and true in state 3. Once the menu
                        // is no longer busy, it decides between ending the round (state 5) and
                        // starting another turn.
                        if (!busy && !musicPlaying)
                            state = 5;
                        if (!busy && musicPlaying) {
                            // Mode 0 moves to the next enabled character. Mode 2 switches group
                            // and takes its first member. Mode 3 goes back to state 2 instead of
                            // dealing a turn.
                            if (mode != 3) {
                                if (mode == 0)
                                    charIndex = nextEnabled(charIndex);
                                if (mode == 2) {
                                    bonusKind = invert(bonusKind);
                                    charIndex = grid[bonusKind][0];
                                }
                                Engine.dealTurn();
                                Engine.layoutPlayers();
                                state = 9;
                                Engine.setCurrentKeys(mapCollide);
                                resetScene();
                            } else {
                                state = 2;
                            }
                        }
                        break;

                    case 6:
                        updateMenu(deltaTime);
                        if (!busy) {
                            // With no enabled cells left, the round ends through state 7;
                            // otherwise play resumes through state 3.
                            if (countEnabled() == 0) {
                                setMessage(18, -1);
                                state = 7;
                            } else {
                                if (difficulty != 1)
                                    Engine.setAction((byte) 1);
                                state = 3;
                            }
                        }
                        break;

                    case 7:
                        updateMenu(deltaTime);
                        if (!busy) {
                            // Unset timers count as 0. In mode 3 each cell's bonus is added to its
                            // timer before the results step.
                            for (int i = 0; i < cellCount; i++) {
                                if (cellTimers[i] == -1L)
                                    cellTimers[i] = 0L;
                                if (mode == 3)
                                    cellTimers[i] += bonuses[i];
                            }

                            gameOver = false;
                            // Only difficulty 1 with variant 0 shows the in-game result (state
                            // 10); every other case goes to the summary in stage 18.
                            if (difficulty == 1 && variant == 0) {
                                Engine.loadResult();
                                state = 10;
                            } else {
                                endRound();
                                stage = 18;
                            }
                            gameOver = true;
                            System.gc();
                        }
                        break;

                    case 8:
                        updateEffects(deltaTime);
                        updateFrame(deltaTime);
                        tickBlink(deltaTime, true, false);
                        break;

                    case 10:
                        Engine.updateResult(deltaTime);
                        break;
                }
                break;

            case 15:
                Interlude.update();
                break;

            case 16:
                openMenu(elapsed, difficulty2);
                stage = 17;
                break;

            case 17:
                Engine.updateTimer(deltaTime);
                updateSprites(deltaTime);
                updateFrame(deltaTime);
                break;

            case 18:
                ModeLogic.startSummary();
                stage = 19;
                break;

            case 19:
                ModeLogic.updateSummary(deltaTime);
                break;

            case 20:
                try {
                    String s = "/x.png";
                    // Load failures are ignored and leave the field null; the stage advances
                    // either way.
                    titleImage = Image.createImage(s);
                    bgImage = Image.createImage("/w.png");
                } catch (Exception ignored) {
                }
                if (difficulty2 != -1) {
                    stage = 17;
                    break;
                }
                stage = 8;
                break;

            case 21:
                String paths[] = new String[2];
                paths[0] = "/x.png";
                paths[1] = "/w.png";
                Engine.startBattle(paths, hasCheckpoint);
                break;

            case 22:
                Engine.updateIntro(deltaTime);
                break;

            case 25:
                // When the timer finishes, mode 3 starts at state 2 with both blink flags off.
                // Other modes deal a turn, start at state 1 and switch keys to mapCollide.
                if (Engine.tickTimer()) {
                    Engine.setCurrentKeys(mapData);
                    stage = 12;
                    if (mode == 3) {
                        blink2 = false;
                        blink1 = false;
                        state = 2;
                    } else {
                        Engine.setAction((byte) 0);
                        Engine.dealTurn();
                        Engine.layoutPlayers();
                        state = 1;
                        Engine.setCurrentKeys(mapCollide);
                    }
                    Engine.finishPhase();
                }
                break;

            case 81:
                Engine.loadTextPage(1);
                Engine.setProgress(20);
                Engine.loadTextPage(2);
                Engine.setProgress(25);
                stage = 82;
                break;

            case 82:
                Engine.loadTextPage(3);
                Engine.setProgress(30);
                Engine.loadTextPage(5);
                Engine.setProgress(35);
                stage = 83;
                System.gc();
                break;

            case 83:
                Engine.loadTextPage(6);
                Engine.setProgress(40);
                Engine.loadTextPage(8);
                stage = 84;
                break;

            case 84:
                // slots must already hold at least four entries.
                slots[0] = Sprite.load(2, 512);
                slots[1] = Sprite.load(2, 513);
                slots[2] = Sprite.load(2, 514);
                slots[3] = Sprite.load(2, 515);
                Engine.setProgress(50);
                stage = 85;
                System.gc();
                break;

            case 85:
                byte[] spriteArgs = new byte[1];
                spriteArgs[0] = 0;
                for (byte index = 0; index < slots.length; index++) {
                    createSprites(index, spriteArgs);
                    setSprite(index, 0);
                    // Progress rises toward 70 as the sprites are built. With 4 slots it reads 54,
                    // 55, 56 and 60 for indexes 0 to 3, then jumps to 70 below.
                    Engine.setProgress(50 + 20 / ((slots.length - index) + 1));
                    // Masking the sign bit keeps the remainder non-negative, so each deadline lies
                    // in 3000..6000 inclusive. deadlines must have at least slots.length entries.
                    deadlines[index] = (random.nextInt() & 0x7fffffff) % 3001 + 3000;
                }

                Engine.setProgress(70);
                stage = 1;
                break;

            default:
                stage = 2;
                break;
        }
        Engine.endUpdate();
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
                Engine.drawFrame(g, false);
                return;

            case 10:
                Engine.drawWheel(g);
                return;

            case 12:
                // The game view is drawn only once gameOver is set and the state is not 0, 1, 2, 3
                // or 9. Backgrounds are drawn last for every state.
                if (state != 0 && state != 9 && state != 2 && state != 3 && state != 1
                        && gameOver)
                    draw(g);
                switch (state) {
                    case 1:
                    case 9:
                        Engine.drawBoard(g);
                        break;

                    case 2:
                    case 3:
                        if (lastSelection == 9)
                            Engine.drawFrame(g, false);
                        if (lastSelection == 11 && mode != 3)
                            Engine.drawFrame(g, false);
                        if (lastSelection == 8 && mode != 3)
                            Engine.drawFrame(g, false);
                        break;

                    case 4:
                    case 6:
                    case 7:
                        drawStatus(g);
                        break;

                    case 8:
                        drawMenuScreen(g);
                        break;

                    case 10:
                        Engine.drawResult(g);
                        break;
                }
                drawBackgrounds(g);
                return;

            case 16:
                // active3 is a one-shot request: the view is drawn once and the flag cleared.
                if (active3) {
                    draw(g);
                    active3 = false;
                }
                Engine.drawFrame(g, false);
                return;

            case 17:
                Engine.drawScene(g);
                return;

            case 19:
                ModeLogic.paint(g);
                return;

            case 21:
                if (gameOver) {
                    Engine.drawFrame(g, false);
                    return;
                }
                break;

            case 22:
                Engine.drawPlay(g);
                break;

            case 25:
            case 26:
                if (gameOver) {
                    Engine.drawFrame(g, true);
                    return;
                }
                break;
        }
    }

    private static final void loadTitleImage(String s, int next) {
        try {
            // The old image is released before the new one is decoded. On failure titleImage stays
            // null, and the timer reset and stage change still happen.
            if (titleImage != null)
                titleImage = null;
            titleImage = Image.createImage(s);
        } catch (Exception ignored) {
        }
        nextTick = 0L;
        stage = next;
    }

    private static final void tickTimer(long dt, int next) {
        nextTick += dt;
        // Advances only once more than 2000 ms have built up. next is narrowed to a byte, so it
        // must be below 128. Leaving drops all three images.
        if (nextTick > 2000L) {
            stage = (byte) next;
            clearImages();
            nextTick = 0L;
        }
    }

    private static final void paintLoading(Graphics g) {
        // Paints a fixed 128x160 area and centres the title on it; anchor 3 is HCENTER|VCENTER.
        g.setClip(0, 0, 128, 160);
        g.setColor(0xffffff);
        g.fillRect(0, 0, 128, 160);
        g.drawImage(titleImage, 64, 80, 3);
    }

    public static final void paintSplash(Graphics g) {
        fillScreen(g, 4495837);
        if (titleImage != null)
            g.drawImage(titleImage, 64, 80, 3);
    }

    private static final void clearImages() {
        titleImage = null;
        bgImage = null;
        badgeImage = null;
    }

    public static final void paintOverlay(Graphics g) {
        if (gameOver)
            drawBackgrounds(g);
    }

    public static final void paintBackground(Graphics g) {
        if (gameOver) {
            fillScreen(g, 4495837);
            g.drawImage(bgImage, 64, 80, 3);
            if (needsRedraw)
                g.drawImage(titleImage, 64, 0, 17);
        }
    }
}
