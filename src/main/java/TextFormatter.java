import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextFormatter {

    private static Sprite[] frontCards;
    private static Sprite[] backCards;
    private static int[][] frontOffsets;
    private static int[][] cardTable;
    private static int[][] defaultOffsets;
    private static int[][] activeOffsets;
    private static Sprite cursorSprite;
    private static Image[] images;

    private static byte[][] grid;
    private static byte[][] cardGrid;
    private static byte[] cardOrder;

    private static int[] currentOffsets;
    private static int[] baseValues;
    private static long[] finalOffsets;
    private static int[] heights;
    private static int[] adjustedValues;
    private static int[] endOffsets;

    private static boolean showLeftColumn;
    private static boolean gameWon;
    private static boolean gameLost;
    private static boolean[] cardMatched;

    private static boolean needsRedraw;
    private static boolean allMatched;
    private static boolean clearPending;

    private static int[] columnX;
    private static int columnWidth2;

    private static byte stage;
    private static byte screenSubState;
    private static long stageStartTime;
    private static long elapsedMillis;

    private static int centerX;
    private static int bottomY;
    private static int bottomRowY;
    private static int[] offsets4;
    private static int animStep;
    private static byte matchIndex;
    private static int baseY2;

    private static int maxLabelWidth;
    private static int keyLeft;
    private static int bonusTimer;
    private static String decimalSeparator;
    private static int[] keyCodes;
    private static int bonusCount;
    private static int keyDown;
    private static int keyFire;

    private static int panelWidth;
    private static int col1Width;
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;

    private static int col2Width;
    private static int col1Left;
    private static int bottomRowHeight;
    private static int labelHeight;
    private static int bannerHeight;
    private static int bannerY;
    private static int barHeight;

    private static int headerWidth;
    private static int sectionAWidth;
    private static int rowHeightA;
    private static int sectionBSize;
    private static int sectionCWidth;
    private static int columnWidth;
    private static int sectionDWidth;
    private static int sectionDSize;
    private static int leftBarWidth;
    private static int leftEdge;
    private static int bottomEdge;
    private static int offsetY;
    private static int bottomBarHeight;

    public static int[][] levelGrid;
    public static Graphics boardGraphics;
    public static boolean[] cardVisible;
    public static int failCount;
    public static boolean boardReady;
    public static byte[] levelData;
    public static byte[][] pieceMap;
    public static int baseY;
    public static int[] frameSlots;
    public static byte[] markerBytes;
    public static int elapsed;
    public static int lastY;
    public static int cardHeight;
    public static boolean[] flipped;

    public static final void initialize() {
        GameCanvas.setPhase((byte) 0);

        GameState.blink1 = false;
        GameCanvas.setProgress(0);

        GameState.barTop = 128;
        GameState.countB = -3;
        GameState.attacking2 = 0;
        GameState.attacking = false;

        // Mode 3 skips every per-card array, so code shared with the other modes must not touch
        // them in mode 3.
        if (GameState.mode != 3) {
            frontCards = new Sprite[GameState.cellCount];
            frontOffsets = new int[GameState.cellCount][2];
            backCards = new Sprite[GameState.cellCount];
            activeOffsets = new int[GameState.cellCount][2];
            cardTable = new int[GameState.cellCount][2];
            defaultOffsets = new int[GameState.cellCount][2];
        }
        offsets4 = new int[4];
        heights = new int[GameState.cellCount];

        if (GameState.mode != 3) {
            adjustedValues = new int[GameState.cellCount];
            endOffsets = new int[GameState.cellCount];
        }

        finalOffsets = new long[GameState.cellCount];

        if (GameState.mode != 3) {
            grid = new byte[GameState.cellCount][GameState.cellCount];
            cardGrid = new byte[GameState.cellCount][GameState.cellCount];
            cardMatched = new boolean[GameState.cellCount];
        }

        if (GameState.mode != 3) {
            computeOrder();
        } else {
            // heights[0] is still zero from the new array here. The mode 3 block below recomputes
            // this once heights[0] is set.
            finalOffsets[0] = GameState.cellDelays[0] + heights[0];
        }

        currentOffsets = new int[GameState.cellCount];

        if (GameState.mode == 3) {
            // Mode 3 tracks only cell 0, and its height comes straight from its timer through
            // scaleValue instead of from a ranking.
            currentOffsets[0] = heights[0] = scaleValue(GameState.cellTimers[0], GameState.lastSelection);
            finalOffsets[0] = GameState.cellDelays[0] + heights[0];
        }

        GameCanvas.setProgress(10);

        baseValues = new int[GameState.cellCount];
        for (int i = 0; i < GameState.cellCount; ++i) {
            baseValues[i] = (int) GameState.cellDelays[i];
        }

        if (GameState.mode != 3) {
            int latestData = 0;
            int status = 0;
            int filterValue2 = 0;

            for (int i = 0; i < GameState.cellCount; ++i) {
                switch (GameState.characterTypes[i]) {
                    case 0:
                        latestData = 0;
                        status = 8;
                        filterValue2 = 17;

                        frontOffsets[i][0] = -1;
                        frontOffsets[i][1] = -42;
                        cardTable[i][0] = -1;
                        cardTable[i][1] = -42;
                        defaultOffsets[i][0] = 0;
                        defaultOffsets[i][1] = -11;
                        break;
                    case 1:
                        latestData = 1;
                        status = 9;
                        filterValue2 = 18;

                        frontOffsets[i][0] = 0;
                        frontOffsets[i][1] = -38;
                        cardTable[i][0] = 0;
                        cardTable[i][1] = -37;
                        defaultOffsets[i][0] = 0;
                        defaultOffsets[i][1] = -11;
                        break;
                    case 2:
                        latestData = 2;
                        status = 10;
                        filterValue2 = 19;

                        frontOffsets[i][0] = 0;
                        frontOffsets[i][1] = -35;
                        cardTable[i][0] = 0;
                        cardTable[i][1] = -31;
                        defaultOffsets[i][0] = 0;
                        defaultOffsets[i][1] = -11;
                        break;
                    case 3:
                        latestData = 3;
                        status = 11;
                        filterValue2 = 20;

                        frontOffsets[i][0] = 0;
                        frontOffsets[i][1] = -34;
                        cardTable[i][0] = 0;
                        cardTable[i][1] = -32;
                        defaultOffsets[i][0] = -2;
                        defaultOffsets[i][1] = -12;
                        break;
                    default:
                        break;
                }

                frontCards[i] = Sprite.createSprite(0, latestData, 0, status, 0);

                boolean canOpen = false;
                for (int j = 0; j < GameState.cellCount; ++j) {
                    // True when cell i is in the top row of cardGrid, meaning it ties for the
                    // highest total. Those cells get the alternate back sprite and the cardTable
                    // offsets.
                    if (cardGrid[0][j] == i) {
                        canOpen = true;
                    }
                }

                if (canOpen) {
                    backCards[i] = Sprite.createSprite(0, latestData, 1, status, 2);
                    activeOffsets[i][0] = cardTable[i][0];
                    activeOffsets[i][1] = cardTable[i][1];
                } else {
                    backCards[i] = Sprite.createSprite(0, latestData, 2, filterValue2, 0);
                    activeOffsets[i][0] = defaultOffsets[i][0];
                    activeOffsets[i][1] = defaultOffsets[i][1];
                }
            }
        }

        GameCanvas.setProgress(20);

        GameState.addTimerForGroup(-1, 3);
        GameState.setSprite(0, -1);

        GameState.loadGlyphSet(0);
        GameState.loadGlyphSet(1);

        GameCanvas.setProgress(30);

        images = new Image[GameState.cellCount];
        try {
            // Selection 0 and unlisted selections leave images null, and computeColumnWidth tests
            // for null only in its default branch. An exception while loading is swallowed and
            // leaves the slot null.
            switch (GameState.lastSelection) {
                case 0:
                    cursorSprite = Sprite.createSprite(4, 1024, 0, 0, 0);
                    images = null;
                    break;
                case 4:
                    cursorSprite = null;
                    images[0] = Image.createImage("/h5.png");
                    break;

                case 5:
                    cursorSprite = null;
                    if (GameState.mode == 2) {
                        int i = 0;
                        int actor = 0;
                        // Each actor owns two cells. Both get a sprite built from the first cell's
                        // character type, and i advances by two per actor.
                        while (i < GameState.cellCount) {
                            short[] array = null;
                            int type = -1;
                            if (GameState.characterTypes[GameState.grid[actor][0]] != 0) {
                                array = new short[1];
                                array[0] = GameState.toFrameIndex(GameState.characterTypes[GameState.grid[actor][0]]);
                                type = 9;
                            }
                            images[GameState.grid[actor][0]] = GameCanvas.loadSpriteDefault((short) 24578, (byte) type, array);
                            images[GameState.grid[actor][1]] = GameCanvas.loadSpriteDefault((short) 24578, (byte) type, array);
                            i += 2;
                            ++actor;
                        }
                    } else {
                        for (int i = 0; i < GameState.cellCount; ++i) {
                            short[] array = null;
                            int type = -1;
                            // Type 0 loads with no frame list and type -1. Other types pass their
                            // frame index with type 9.
                            if (GameState.characterTypes[i] != 0) {
                                array = new short[1];
                                array[0] = GameState.toFrameIndex(GameState.characterTypes[i]);
                                type = 9;
                            }
                            images[i] = GameCanvas.loadSpriteDefault((short) 24578, (byte) type, array);
                        }
                    }
                    break;
                case 7:
                    cursorSprite = null;
                    images[0] = Image.createImage("/h4.png");
                    break;
                case 8:
                    cursorSprite = null;
                    images[0] = Image.createImage("/h3.png");
                    break;
                case 10:
                    cursorSprite = null;
                    images[0] = Image.createImage("/h7.png");
                    break;
                case 11:
                    cursorSprite = null;
                    images[0] = Image.createImage("/h7.png");
                    break;
                case 12:
                    cursorSprite = null;
                    images[0] = Image.createImage("/h8.png");
                    break;
                case 13:
                    cursorSprite = null;
                    images[0] = Image.createImage("/s3.png");
                    break;
                default:
                    cursorSprite = null;
                    images = null;
                    break;
            }
        } catch (Exception e) {
        }

        GameCanvas.setProgress(45);

        if (GameState.mode != 3) {
            updateLeftColumn();
            updateGameWon();
            updateGameLost();

            // gameWon and gameLost only record whether any cell has a row index or a nonzero
            // bonus. Here they decide whether the back actor and the focus sprite are created.
            if (gameWon) {
                GameState.backActor = Sprite.createSprite(6, 1541, 0, 10, 0);
            }
            if (gameLost) {
                GameState.focusSprite = Sprite.createSprite(6, 1542, 0, 10, 0);
            }
        }

        GameCanvas.setProgress(60);

        // Must run before layoutStandard, because computeColumnWidth concatenates decimalSeparator
        // for selection 4.
        initKeyCodes();
        GameCanvas.setProgress(80);

        GameCanvas.setProgress(85);

        bottomBarHeight = 9;

        if (GameState.mode != 3) {
            // Layout also depends on the loading above: computeMaxLabelWidth reads
            // glyphSets[0][1..4] and computeColumnWidth reads images[0].
            layoutStandard();
        } else {
            layoutCompact();
        }

        GameCanvas.setProgress(90);

        for (int i = 0; i < 4; ++i) {
            offsets4[i] = i * GameState.maxGlyphWidth;
        }

        if (GameState.mode != 3) {
            // columnWidth is at least four glyph widths plus 2, so the slack term is never
            // negative. This is the centre of the first of four offsets4 slots, which end flush
            // with the column's right edge.
            animStep = leftEdge + GameState.maxGlyphWidth / 2 + (columnWidth - 4 * GameState.maxGlyphWidth);
        }

        if (GameState.mode != 3) {
            cardOrder = new byte[GameState.cellCount];
            int count = 0;
            // Flattens grid row by row and skips empty slots, so cards come out in rank order with
            // ties by index.
            for (int i = 0; i < GameState.cellCount && count < GameState.cellCount; ++i) {
                for (int actor = 0; actor < GameState.cellCount && count < GameState.cellCount; ++actor) {
                    if (grid[i][actor] != -1) {
                        cardOrder[count] = grid[i][actor];
                        ++count;
                    }
                }
            }
        }

        if (GameState.mode != 3) {
            columnX[0] = columnX[0];
            offsetY = GameState.maxGlyphWidth * 4 + 128;
            centerX = leftEdge + (bottomEdge - leftEdge) / 2;
            bottomY = offsetY;
            panelWidth = 128;
            layoutBox();
            updateBaseY();
        }

        clearPending = false;
        // Taken after all loading, so load time is not counted from it.
        stageStartTime = System.currentTimeMillis();
        elapsedMillis = 0L;
        if (GameState.mode != 3) {
            stage = 1;
            screenSubState = 1;
        } else {
            stage = 5;
            screenSubState = 25;
        }

        GameCanvas.setProgress(95);

        // Counts the cells tied in cardGrid's top row. Entries there are packed from column 0 in
        // ascending index order, so hits ends as the highest such index.
        if (GameState.difficulty == 0) {
            GameState.active = 0;
            GameState.hits = 0;
            for (int i = 0; i < GameState.cellCount; ++i) {
                if (cardGrid[0][i] != -1) {
                    GameState.hits = cardGrid[0][i];
                    ++GameState.active;
                }
            }
        }

        GameCanvas.finishPhase();
    }

    public static final void layoutBox() {
        boxWidth = 17 + 12 + 4 * GameState.maxGlyphWidth;
        boxHeight = 12 + 12 + 6 + GameState.maxGlyphHeight;

        // Centres the box on (64, 80).
        boxX = 64 - boxWidth / 2;
        boxY = 80 - boxHeight / 2;
    }

    public static final void updateBaseY() {
        baseY2 = sectionAWidth / 2;
    }

    public static final void updateLeftColumn() {
        // Hidden in mode 1, and for selections 1 and 11 except in mode 3.
        if (GameState.mode != 1 && (GameState.lastSelection != 1 || GameState.mode == 3) && (GameState.lastSelection != 11 || GameState.mode == 3)) {
            showLeftColumn = true;
        } else {
            showLeftColumn = false;
        }
    }

    public static final void updateGameWon() {
        for (int i = 0; i < GameState.cellCount; ++i) {
            if (GameState.rowIndices[i] != -1) {
                gameWon = true;
                return;
            }
        }
        gameWon = false;
    }

    public static final void updateGameLost() {
        for (int i = 0; i < GameState.cellCount; ++i) {
            if (GameState.bonuses[i] != 0) {
                gameLost = true;
                return;
            }
        }
        gameLost = false;
    }

    public static final void initKeyCodes() {
        keyLeft = 34;
        bonusTimer = 35;

        decimalSeparator = "\"";
        bonusCount = 31;
        keyDown = 30;
        keyFire = 63;

        keyCodes = new int[4];
        keyCodes[0] = 36;
        keyCodes[1] = 37;
        keyCodes[2] = 38;
        keyCodes[3] = 39;
    }

    public static final void layoutStandard() {
        layoutRows();
        layoutSections();
        leftBarWidth = sectionAWidth;
        leftEdge = sectionAWidth + sectionBSize;
        bottomEdge = sectionAWidth + sectionBSize + columnWidth;
    }

    public static final void layoutCompact() {
        layoutColumns();
        computeBarHeight();
        leftBarWidth = sectionAWidth;
    }

    public static final void layoutColumns() {
        col1Width = 30;
        col2Width = GameState.itemHeight + 2;
        bottomRowHeight = GameState.itemHeight;
        bannerHeight = GameState.itemHeight + GameState.maxGlyphHeight + 2;
        labelHeight = bannerHeight;
        // Example: itemHeight 20 and glyph height 10 give 30, 22, 20 and 32 plus 9, leaving 47.
        // Shares of 9, 9, 14 and 14 bring the total to 159, and the 1 left over goes to the bottom
        // row. When the fixed parts already exceed 160, the method returns before col1Left,
        // bottomRowY and bannerY are set.
        int extra = 160 - col1Width - col2Width - bottomRowHeight - labelHeight - bottomBarHeight;
        if (extra < 0) {
            return;
        }
        col1Width += extra * 20 / 100;
        col2Width += extra * 20 / 100;
        bottomRowHeight += extra * 30 / 100;
        labelHeight += extra * 30 / 100;
        // Rounding leftovers go to the bottom row
        bottomRowHeight += 160 - col1Width - col2Width - bottomRowHeight - labelHeight - bottomBarHeight;
        col1Left = col1Width;
        bottomRowY = col1Left + col2Width;
        bannerY = bottomRowY + bottomRowHeight;
    }

    public static final void computeBarHeight() {
        panelWidth = 128;
        int width = GameCanvas.textWidth(GameCanvas.encodeText(GameCanvas.getTextString(51)));
        int width2 = GameCanvas.textWidth(GameCanvas.encodeText(GameCanvas.getTextString(52)));
        int width3 = width + GameCanvas.textWidth(GameCanvas.encodeText("0000"));
        int width4 = width2 + 4 * GameState.maxGlyphWidth;
        width3 = Math.max(width3, width4);
        // A quarter of the width left beside the wider of the two labelled readouts. It goes
        // negative when they exceed 128.
        int extra = 128 - width3;
        barHeight = extra * 25 / 100;
    }

    public static final void layoutRows() {
        int height = 160;
        height -= bottomBarHeight;
        col1Width = 30;
        columnWidth2 = 24;
        // Example with four cells: 151 - 30 - 96 leaves 25. The 23% share adds 5 per row and
        // leaves 5, whose 10% is 0 for col1Width. The remaining 5 add 1 per row, so columns start
        // at 30, 60, 90 and 120, and 1 goes unused.
        int extra = height - col1Width - columnWidth2 * GameState.cellCount;
        if (extra >= 0) {
            int percentage = 0;
            // Only 2, 3 and 4 cells get a percentage share. Other counts split what remains after
            // col1Width's tenth evenly across the rows.
            if (GameState.cellCount == 4) {
                percentage = extra * 23 / 100;
            } else if (GameState.cellCount == 3) {
                percentage = extra * 30 / 100;
            } else if (GameState.cellCount == 2) {
                percentage = extra * 45 / 100;
            }
            extra -= percentage * GameState.cellCount;
            columnWidth2 += percentage;
            int extra2 = extra * 10 / 100;
            col1Width += extra2;
            extra -= extra2;
            columnWidth2 += extra / GameState.cellCount;
        }
        columnX = new int[GameState.cellCount];
        columnX[0] = col1Width;
        for (int i = 1; i < GameState.cellCount; i++) {
            columnX[i] = columnX[i - 1] + columnWidth2;
        }
    }

    public static final void layoutSections() {
        computeHeaderWidth();
        sectionAWidth = headerWidth;
        computeRowHeight();
        sectionBSize = rowHeightA;
        computeColumnWidth();
        columnWidth = sectionCWidth;
        computeSectionDWidth();
        sectionDSize = sectionDWidth;
        // Example: 14 spare gives each section 3, and columnWidth takes the 2 left over. A
        // negative remainder leaves the computed minimums.
        int extra = 128 - sectionAWidth - sectionBSize - columnWidth - sectionDSize;
        if (extra < 0) {
            return;
        }
        int extra2 = extra / 4;
        sectionAWidth += extra2;
        sectionBSize += extra2;
        columnWidth += extra2;
        sectionDSize += extra2;
        columnWidth += extra % 4;
    }

    public static final void computeHeaderWidth() {
        headerWidth = 0;
        computeMaxLabelWidth();
        headerWidth += maxLabelWidth + 2;
    }

    public static final void computeMaxLabelWidth() {
        maxLabelWidth = Math.max(GameState.glyphSets[0][1].getWidth(), GameState.glyphSets[0][2].getWidth());
        maxLabelWidth = Math.max(GameState.glyphSets[0][3].getWidth(), maxLabelWidth);
        maxLabelWidth = Math.max(GameState.glyphSets[0][4].getWidth(), maxLabelWidth);
    }

    public static final void computeRowHeight() {
        rowHeightA = 29;
        rowHeightA += 2;
    }

    public static final void computeColumnWidth() {
        int width = 0;

        switch (GameState.lastSelection) {
            case 0:
                width += (GameCanvas.textWidth(GameCanvas.encodeText("00")) + 6 + 6 + 3);
                break;
            case 4:
                width += (GameCanvas.textWidth(GameCanvas.encodeText("00" + decimalSeparator + "0")) + images[0].getWidth());
                break;
            case 7:
                width += (GameCanvas.textWidth(GameCanvas.encodeText("000")) + images[0].getWidth());
                break;
            case 8:
                width += (GameCanvas.textWidth(GameCanvas.encodeText("000")) + images[0].getWidth());
                break;
            default:
                if (images != null && images[0] != null) {
                    width += (GameCanvas.textWidth(GameCanvas.encodeText("00")) + images[0].getWidth());
                    break;
                }
        }
        width++;
        sectionCWidth = Math.max(width, GameState.maxGlyphWidth * 4);
        sectionCWidth = Math.max(0, sectionCWidth);
        sectionCWidth += 2;
    }

    public static final void computeSectionDWidth() {
        sectionDWidth = 0;
        sectionDWidth = Math.max(GameCanvas.textWidth(GameCanvas.encodeText("000")), sectionDWidth);
        sectionDWidth += 2;
    }

    public static final void computeOrder() {
        // In these modes a lower timer ranks higher, so the timers are inverted while sorting
        if (GameState.lastSelection == 4 || GameState.lastSelection == 10) {
            for (byte b = 0; b < GameState.cellCount; ++b) {
                GameState.cellTimers[b] = Long.MAX_VALUE - GameState.cellTimers[b];
            }
        }
        sortOrder(grid, GameState.cellTimers);

        computeValues();
        updateTotalTimes();

        sortOrder(cardGrid, finalOffsets);

        // Restored only after both sorts and computeValues, so anything reading cellTimers in
        // between sees the inverted values, including the zero test in computeValues. Subtracting
        // from Long.MAX_VALUE twice gives back the exact original, even with wraparound.
        if (GameState.lastSelection == 4 || GameState.lastSelection == 10) {
            for (byte b = 0; b < GameState.cellCount; ++b) {
                GameState.cellTimers[b] = Long.MAX_VALUE - GameState.cellTimers[b];
            }
        }
    }

    public static final void computeValues() {
        int[] array = null;
        if (GameState.mode == 2) {
            array = GameState.speedLevels;
        } else {
            switch (GameState.cellCount) {
                case 2:
                    array = GameState.cellValues;
                    break;
                case 3:
                    array = GameState.barLengths;
                    break;
                case 4:
                    array = GameState.damageLevels;
                    break;
                default:
                    array = GameState.damageLevels;
                    break;
            }
        }

        for (int i = 0; i < GameState.cellCount; ++i) {
            for (int j = 0; j < GameState.cellCount; ++j) {
                byte cell;
                // A grid row is a rank, so array[i] is the value for that rank. Tied cells read
                // the same entry, and the next rank skips the rows their gaps use.
                if ((cell = grid[i][j]) == -1) {
                    continue;
                }
                // A zero timer gives zero height, whatever the rank.
                if (GameState.cellTimers[cell] == 0L) {
                    heights[cell] = 0;
                } else {
                    heights[cell] = array[i];
                }
                if (GameState.rowIndices[cell] != -1) {
                    // Row indices below difficultyDelays.length add a fixed delay. Higher ones
                    // index difficultyIntervals, read in tenths. Example: height 40 with interval
                    // 15 gives 40 * 15 / 10 = 60, truncated toward zero.
                    if (GameState.rowIndices[cell] < GameState.difficultyDelays.length) {
                        adjustedValues[cell] = heights[cell] + GameState.difficultyDelays[GameState.rowIndices[cell]];
                    } else {
                        adjustedValues[cell] = heights[cell] * GameState.difficultyIntervals[GameState.rowIndices[cell] - GameState.difficultyDelays.length] / 10;
                    }
                } else {
                    adjustedValues[cell] = heights[cell];
                }
                // updateTotalTimes adds this to each cell's delay, and cardGrid is then sorted on
                // that total.
                endOffsets[cell] = adjustedValues[cell] + GameState.bonuses[cell];
            }
        }
    }

    public static final void updateTotalTimes() {
        for (int i = 0; i < GameState.cellCount; ++i) {
            finalOffsets[i] = GameState.cellDelays[i] + endOffsets[i];
        }
    }

    // Puts indices into rows by descending value; equal values share a row
    public static final void sortOrder(byte[][] array, long[] array2) {
        byte groupRow = -1;
        byte groupCol = -1;

        for (byte row = 0; row < GameState.cellCount; ++row) {
            for (byte col = 0; col < GameState.cellCount; ++col) {
                array[row][col] = -1;
            }
        }

        // Index 0 seeds the first row and the others are inserted in ascending index order, so
        // members of a shared row stay in ascending order. Example: values {5, 7, 5} give rows
        // [1], [0, 2].
        array[0][0] = 0;
        for (byte item = 1; item < GameState.cellCount; ++item) {
            boolean searching = true;
            byte row = 0;
            while (searching) {
                // Strict greater-than opens a new row ahead of the first smaller head. The walk
                // cannot run off the end, because an empty row always follows the rows in use.
                if (array[row][0] == -1 || array2[item] > array2[array[row][0]]) {
                    searching = false;
                    groupRow = row;
                    groupCol = 0;
                } else if (array2[item] == array2[array[row][0]]) {
                    searching = false;
                    groupRow = row;
                    byte col = 1;
                    while (array[row][col] != -1) {
                        col++;
                    }
                    groupCol = col;
                    array[groupRow][col] = item;
                }
                row++;
            }
            if (groupCol == 0) {
                // Rows move down from the bottom up, so none is overwritten before it has moved.
                // The last row is dropped, and it is always empty here because at most item rows
                // are in use.
                for (int i = GameState.cellCount - 2; i >= groupRow; --i) {
                    for (int j = 0; j < GameState.cellCount; ++j) {
                        array[i + 1][j] = array[i][j];
                        array[i][j] = -1;
                    }
                }
                array[groupRow][groupCol] = item;
            }
        }
        // In mode 2, grid keeps ties packed in one row. Every other sort gets gaps, so a row index
        // counts the cells ranked above it.
        if (GameState.mode != 2 || array != grid) {
            expandGroups(array);
        }
    }

    // Leaves empty rows below each shared row, one per extra member
    public static final void expandGroups(byte[][] array) {
        for (int i = 0; i < GameState.cellCount; ++i) {
            byte count = 0;
            for (int j = 0; j < GameState.cellCount; ++j) {
                if (array[i][j] != -1) {
                    ++count;
                }
            }
            // Each extra member pushes the later rows down by one. Example: rows [0, 1], [2]
            // become [0, 1], [], [2], so cell 2 lands on row 2, as in 1, 1, 3 ranking.
            while (count > 1) {
                for (int j = GameState.cellCount - 2; j > i; --j) {
                    for (int k = 0; k < GameState.cellCount; ++k) {
                        array[j + 1][k] = array[j][k];
                        array[j][k] = -1;
                    }
                }
                --count;
            }
        }
    }

    public static final int scaleValue(long duration, byte selection) {
        int result;
        switch (selection) {
            case 0:
                // The cast keeps the low 32 bits, so under selection 0 durations above 21474836
                // wrap. Selection 7 ignores the duration and returns cellWidth.
                result = (int) (duration * 100L);
                break;
            case 7:
                result = GameState.cellWidth;
                break;
            case 8:
                result = (int) (duration * 1L);
                break;
            default:
                result = (int) duration;
                break;
        }

        return result;
    }

    public static final void release() {
        for (int i = 0; i < GameState.cellCount; ++i) {
            // Guarded because mode 3 never allocates the card arrays. backCards is always
            // allocated together with frontCards.
            if (frontCards != null) {
                frontCards[i] = GameState.releaseActor(frontCards[i]);
                backCards[i] = GameState.releaseActor(backCards[i]);
            }
        }

        frontCards = null;
        frontOffsets = (int[][])null;
        backCards = null;
        activeOffsets = (int[][])null;
        cardTable = (int[][])null;
        defaultOffsets = (int[][])null;
        offsets4 = null;
        heights = null;
        adjustedValues = null;
        endOffsets = null;
        finalOffsets = null;
        grid = (byte[][])null;
        cardGrid = (byte[][])null;
        cardMatched = null;
        currentOffsets = null;
        baseValues = null;
        GameState.unloadFrames(0);

        GameState.unloadGlyphSet(0);
        GameState.unloadGlyphSet(1);

        GameState.backActor = GameState.releaseActor(GameState.backActor);
        GameState.focusSprite = GameState.releaseActor(GameState.focusSprite);

        if (images != null) {
            for (int i = 0; i < images.length; ++i) {
                images[i] = null;
            }
            images = null;
        }

        keyCodes = null;
        columnX = null;
        cardOrder = null;
        GameState.flushFrame();
    }
}
