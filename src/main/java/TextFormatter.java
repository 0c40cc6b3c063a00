import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextFormatter {

    private static Sprite[] characterSprites;
    private static Sprite[] resultSprites;
    private static int[][] characterOffsets;
    private static int[][] leaderOffsets;
    private static int[][] defaultOffsets;
    private static int[][] resultOffsets;
    private static Sprite iconSprite;
    private static Image[] images;

    private static byte[][] gameRanking;
    private static byte[][] totalRanking;
    private static byte[] rankedPlayers;

    private static int[] shownPoints;
    private static int[] shownTotals;
    private static long[] newTotals;
    private static int[] basePoints;
    private static int[] adjustedValues;
    private static int[] earnedPoints;

    private static boolean showGameScores;
    private static boolean anyWheelBonus;
    private static boolean anyPenalty;
    private static boolean[] stepPainted;

    private static boolean finalPainted;
    private static boolean allStepsPainted;
    private static boolean clearPending;

    private static int[] rowY;
    private static int rowHeight;

    private static byte state;
    private static byte subState;
    private static long lastTime;
    private static long elapsed;

    private static int pageValueX;
    private static int totalsX;
    private static int totalRowY;
    private static int[] digitOffsets;
    private static int totalsEndX;
    private static byte currentStep;
    private static int rankNumberX;

    private static int maxRankDigitWidth;
    private static int leftPageTextId;
    private static int rightPageTextId;
    private static String decimalSeparator;
    private static int[] keyCodes;
    private static int scoresTextId;
    private static int resultsTextId;
    private static int targetTextId;

    private static int panelWidth;
    private static int panelHeight;
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;

    private static int scoreRowHeight;
    private static int scoreRowY;
    private static int totalRowHeight;
    private static int highScoreHeight;
    private static int highScoreContentHeight;
    private static int highScoreY;
    private static int sideMargin;

    private static int rankColumnMinWidth;
    private static int rankColumnWidth;
    private static int spriteColumnMinWidth;
    private static int spriteColumnWidth;
    private static int scoreColumnMinWidth;
    private static int scoreColumnWidth;
    private static int pointsColumnMinWidth;
    private static int pointsColumnWidth;
    private static int leftBarWidth;
    private static int scoreColumnX;
    private static int pointsColumnX;
    private static int totalsStartX;
    private static int bottomBarHeight;

    public static int[][] tileOrder;
    public static Graphics boardGraphics;
    public static boolean[] hasChosen;
    public static int blinkCount;
    public static boolean showOnNextBlink;
    public static byte[] stackTargets;
    public static byte[][] stacks;
    public static int riseStartY;
    public static int[] columnTargetY;
    public static byte[] order;
    public static int phaseTimer;
    public static int dropStartY;
    public static int cardHeight;
    public static boolean[] picked;

    public static final void initSummary() {
        GameCanvas.startLoading((byte) 0);

        GameState.leftKeyShown = false;
        GameCanvas.setProgress(0);

        GameState.scrollX = 128;
        GameState.scrollStep = -3;
        GameState.scrollTicks = 0;
        GameState.attacking = false;

        // Mode 3 skips every per-player array, so code shared with the other modes must not touch
        // them in mode 3.
        if (GameState.mode != 3) {
            characterSprites = new Sprite[GameState.playerCount];
            characterOffsets = new int[GameState.playerCount][2];
            resultSprites = new Sprite[GameState.playerCount];
            resultOffsets = new int[GameState.playerCount][2];
            leaderOffsets = new int[GameState.playerCount][2];
            defaultOffsets = new int[GameState.playerCount][2];
        }
        digitOffsets = new int[4];
        basePoints = new int[GameState.playerCount];

        if (GameState.mode != 3) {
            adjustedValues = new int[GameState.playerCount];
            earnedPoints = new int[GameState.playerCount];
        }

        newTotals = new long[GameState.playerCount];

        if (GameState.mode != 3) {
            gameRanking = new byte[GameState.playerCount][GameState.playerCount];
            totalRanking = new byte[GameState.playerCount][GameState.playerCount];
            stepPainted = new boolean[GameState.playerCount];
        }

        if (GameState.mode != 3) {
            computeOrder();
        } else {
            // basePoints[0] is still zero from the new array here. The mode 3 block below recomputes
            // this once basePoints[0] is set.
            newTotals[0] = GameState.totalScores[0] + basePoints[0];
        }

        shownPoints = new int[GameState.playerCount];

        if (GameState.mode == 3) {
            // Mode 3 tracks only player 0, and its points come straight from its score through
            // scaleValue instead of from a ranking.
            shownPoints[0] = basePoints[0] = scaleValue(GameState.roundScores[0], GameState.currentGame);
            newTotals[0] = GameState.totalScores[0] + basePoints[0];
        }

        GameCanvas.setProgress(10);

        shownTotals = new int[GameState.playerCount];
        for (int i = 0; i < GameState.playerCount; ++i) {
            shownTotals[i] = (int) GameState.totalScores[i];
        }

        if (GameState.mode != 3) {
            int resId = 0;
            int seq = 0;
            int nonLeaderSeq = 0;

            for (int i = 0; i < GameState.playerCount; ++i) {
                switch (GameState.characterTypes[i]) {
                    case 0:
                        resId = 0;
                        seq = 8;
                        nonLeaderSeq = 17;

                        characterOffsets[i][0] = -1;
                        characterOffsets[i][1] = -42;
                        leaderOffsets[i][0] = -1;
                        leaderOffsets[i][1] = -42;
                        defaultOffsets[i][0] = 0;
                        defaultOffsets[i][1] = -11;
                        break;
                    case 1:
                        resId = 1;
                        seq = 9;
                        nonLeaderSeq = 18;

                        characterOffsets[i][0] = 0;
                        characterOffsets[i][1] = -38;
                        leaderOffsets[i][0] = 0;
                        leaderOffsets[i][1] = -37;
                        defaultOffsets[i][0] = 0;
                        defaultOffsets[i][1] = -11;
                        break;
                    case 2:
                        resId = 2;
                        seq = 10;
                        nonLeaderSeq = 19;

                        characterOffsets[i][0] = 0;
                        characterOffsets[i][1] = -35;
                        leaderOffsets[i][0] = 0;
                        leaderOffsets[i][1] = -31;
                        defaultOffsets[i][0] = 0;
                        defaultOffsets[i][1] = -11;
                        break;
                    case 3:
                        resId = 3;
                        seq = 11;
                        nonLeaderSeq = 20;

                        characterOffsets[i][0] = 0;
                        characterOffsets[i][1] = -34;
                        leaderOffsets[i][0] = 0;
                        leaderOffsets[i][1] = -32;
                        defaultOffsets[i][0] = -2;
                        defaultOffsets[i][1] = -12;
                        break;
                    default:
                        break;
                }

                characterSprites[i] = Sprite.create(0, resId, 0, seq, 0);

                boolean isLeader = false;
                for (int j = 0; j < GameState.playerCount; ++j) {
                    // True when player i is in the top row of totalRanking, meaning it ties for the
                    // highest total. Those players get the alternate result sprite and the
                    // leaderOffsets.
                    if (totalRanking[0][j] == i) {
                        isLeader = true;
                    }
                }

                if (isLeader) {
                    resultSprites[i] = Sprite.create(0, resId, 1, seq, 2);
                    resultOffsets[i][0] = leaderOffsets[i][0];
                    resultOffsets[i][1] = leaderOffsets[i][1];
                } else {
                    resultSprites[i] = Sprite.create(0, resId, 2, nonLeaderSeq, 0);
                    resultOffsets[i][0] = defaultOffsets[i][0];
                    resultOffsets[i][1] = defaultOffsets[i][1];
                }
            }
        }

        GameCanvas.setProgress(20);

        GameState.showSoftKeys(-1, 3);
        GameState.loadFrameImages(0, -1);

        GameState.loadDigitFont(0);
        GameState.loadDigitFont(1);

        GameCanvas.setProgress(30);

        images = new Image[GameState.playerCount];
        try {
            // Game 0 and unlisted games leave images null, and computeColumnWidth tests
            // for null only in its default branch. An exception while loading is swallowed and
            // leaves the slot null.
            switch (GameState.currentGame) {
                case 0:
                    iconSprite = Sprite.create(4, 1024, 0, 0, 0);
                    images = null;
                    break;
                case 4:
                    iconSprite = null;
                    images[0] = Image.createImage("/h5.png");
                    break;

                case 5:
                    iconSprite = null;
                    if (GameState.mode == 2) {
                        int i = 0;
                        int team = 0;
                        // Each team owns two players. Both get a sprite built from the first player's
                        // character type, and i advances by two per team.
                        while (i < GameState.playerCount) {
                            short[] overrides = null;
                            int palette = -1;
                            if (GameState.characterTypes[GameState.teams[team][0]] != 0) {
                                overrides = new short[1];
                                overrides[0] = GameState.toFrameIndex(GameState.characterTypes[GameState.teams[team][0]]);
                                palette = 9;
                            }
                            images[GameState.teams[team][0]] = GameCanvas.loadSpriteDefault((short) 24578, (byte) palette, overrides);
                            images[GameState.teams[team][1]] = GameCanvas.loadSpriteDefault((short) 24578, (byte) palette, overrides);
                            i += 2;
                            ++team;
                        }
                    } else {
                        for (int i = 0; i < GameState.playerCount; ++i) {
                            short[] overrides = null;
                            int palette = -1;
                            // Type 0 loads with no frame list and palette -1. Other types pass
                            // their frame index with palette 9.
                            if (GameState.characterTypes[i] != 0) {
                                overrides = new short[1];
                                overrides[0] = GameState.toFrameIndex(GameState.characterTypes[i]);
                                palette = 9;
                            }
                            images[i] = GameCanvas.loadSpriteDefault((short) 24578, (byte) palette, overrides);
                        }
                    }
                    break;
                case 7:
                    iconSprite = null;
                    images[0] = Image.createImage("/h4.png");
                    break;
                case 8:
                    iconSprite = null;
                    images[0] = Image.createImage("/h3.png");
                    break;
                case 10:
                    iconSprite = null;
                    images[0] = Image.createImage("/h7.png");
                    break;
                case 11:
                    iconSprite = null;
                    images[0] = Image.createImage("/h7.png");
                    break;
                case 12:
                    iconSprite = null;
                    images[0] = Image.createImage("/h8.png");
                    break;
                case 13:
                    iconSprite = null;
                    images[0] = Image.createImage("/s3.png");
                    break;
                default:
                    iconSprite = null;
                    images = null;
                    break;
            }
        } catch (Exception e) {
        }

        GameCanvas.setProgress(45);

        if (GameState.mode != 3) {
            updateShowGameScores();
            updateAnyWheelBonus();
            updateAnyPenalty();

            // anyWheelBonus and anyPenalty only record whether any player has a wheel bonus or a nonzero
            // penalty. Here they decide whether wheelBonusBackdrop and bonusBackdrop are created.
            if (anyWheelBonus) {
                GameState.wheelBonusBackdrop = Sprite.create(6, 1541, 0, 10, 0);
            }
            if (anyPenalty) {
                GameState.bonusBackdrop = Sprite.create(6, 1542, 0, 10, 0);
            }
        }

        GameCanvas.setProgress(60);

        // Must run before layoutStandard, because computeColumnWidth concatenates decimalSeparator
        // for game 4.
        initTextIds();
        GameCanvas.setProgress(80);

        GameCanvas.setProgress(85);

        bottomBarHeight = 9;

        if (GameState.mode != 3) {
            // Layout also depends on the loading above: computeMaxRankDigitWidth reads
            // digitImages[0][1..4] and computeColumnWidth reads images[0].
            layoutStandard();
        } else {
            layoutCompact();
        }

        GameCanvas.setProgress(90);

        for (int i = 0; i < 4; ++i) {
            digitOffsets[i] = i * GameState.maxGlyphWidth;
        }

        if (GameState.mode != 3) {
            // scoreColumnWidth is at least four glyph widths plus 2, so the slack term is never
            // negative. This is the centre of the first of four digitOffsets slots, which end flush
            // with the column's right edge.
            totalsEndX = scoreColumnX + GameState.maxGlyphWidth / 2 + (scoreColumnWidth - 4 * GameState.maxGlyphWidth);
        }

        if (GameState.mode != 3) {
            rankedPlayers = new byte[GameState.playerCount];
            int count = 0;
            // Flattens gameRanking row by row and skips empty slots, so players come out in rank order with
            // ties by index.
            for (int i = 0; i < GameState.playerCount && count < GameState.playerCount; ++i) {
                for (int j = 0; j < GameState.playerCount && count < GameState.playerCount; ++j) {
                    if (gameRanking[i][j] != -1) {
                        rankedPlayers[count] = gameRanking[i][j];
                        ++count;
                    }
                }
            }
        }

        if (GameState.mode != 3) {
            rowY[0] = rowY[0];
            totalsStartX = GameState.maxGlyphWidth * 4 + 128;
            pageValueX = scoreColumnX + (pointsColumnX - scoreColumnX) / 2;
            totalsX = totalsStartX;
            panelWidth = 128;
            layoutBox();
            computeRankNumberX();
        }

        clearPending = false;
        // Taken after all loading, so load time is not counted from it.
        lastTime = System.currentTimeMillis();
        elapsed = 0L;
        if (GameState.mode != 3) {
            state = 1;
            subState = 1;
        } else {
            state = 5;
            subState = 25;
        }

        GameCanvas.setProgress(95);

        // Counts the players tied in totalRanking's top row. Entries there are packed from column 0 in
        // ascending index order, so hits ends as the highest such index.
        if (GameState.gameType == 0) {
            GameState.active = 0;
            GameState.hits = 0;
            for (int i = 0; i < GameState.playerCount; ++i) {
                if (totalRanking[0][i] != -1) {
                    GameState.hits = totalRanking[0][i];
                    ++GameState.active;
                }
            }
        }

        GameCanvas.loadingDone();
    }

    public static final void layoutBox() {
        boxWidth = 17 + 12 + 4 * GameState.maxGlyphWidth;
        boxHeight = 12 + 12 + 6 + GameState.digitHeight;

        // Centres the box on (64, 80).
        boxX = 64 - boxWidth / 2;
        boxY = 80 - boxHeight / 2;
    }

    public static final void computeRankNumberX() {
        rankNumberX = rankColumnWidth / 2;
    }

    public static final void updateShowGameScores() {
        // Hidden in mode 1, and for games 1 and 11 except in mode 3.
        if (GameState.mode != 1 && (GameState.currentGame != 1 || GameState.mode == 3) && (GameState.currentGame != 11 || GameState.mode == 3)) {
            showGameScores = true;
        } else {
            showGameScores = false;
        }
    }

    public static final void updateAnyWheelBonus() {
        for (int i = 0; i < GameState.playerCount; ++i) {
            if (GameState.wheelBonuses[i] != -1) {
                anyWheelBonus = true;
                return;
            }
        }
        anyWheelBonus = false;
    }

    public static final void updateAnyPenalty() {
        for (int i = 0; i < GameState.playerCount; ++i) {
            if (GameState.penalties[i] != 0) {
                anyPenalty = true;
                return;
            }
        }
        anyPenalty = false;
    }

    public static final void initTextIds() {
        leftPageTextId = 34;
        rightPageTextId = 35;

        decimalSeparator = "\"";
        scoresTextId = 31;
        resultsTextId = 30;
        targetTextId = 63;

        keyCodes = new int[4];
        keyCodes[0] = 36;
        keyCodes[1] = 37;
        keyCodes[2] = 38;
        keyCodes[3] = 39;
    }

    public static final void layoutStandard() {
        layoutRows();
        layoutSections();
        leftBarWidth = rankColumnWidth;
        scoreColumnX = rankColumnWidth + spriteColumnWidth;
        pointsColumnX = rankColumnWidth + spriteColumnWidth + scoreColumnWidth;
    }

    public static final void layoutCompact() {
        layoutCompactRows();
        computeSideMargin();
        leftBarWidth = rankColumnWidth;
    }

    public static final void layoutCompactRows() {
        panelHeight = 30;
        scoreRowHeight = GameState.fontHeight + 2;
        totalRowHeight = GameState.fontHeight;
        highScoreContentHeight = GameState.fontHeight + GameState.digitHeight + 2;
        highScoreHeight = highScoreContentHeight;
        // Example: fontHeight 20 and glyph height 10 give 30, 22, 20 and 32 plus 9, leaving 47.
        // Shares of 9, 9, 14 and 14 bring the total to 159, and the 1 left over goes to the total
        // row. When the fixed parts already exceed 160, the method returns before scoreRowY,
        // totalRowY and highScoreY are set.
        int extra = 160 - panelHeight - scoreRowHeight - totalRowHeight - highScoreHeight - bottomBarHeight;
        if (extra < 0) {
            return;
        }
        panelHeight += extra * 20 / 100;
        scoreRowHeight += extra * 20 / 100;
        totalRowHeight += extra * 30 / 100;
        highScoreHeight += extra * 30 / 100;
        // Rounding leftovers go to the total row
        totalRowHeight += 160 - panelHeight - scoreRowHeight - totalRowHeight - highScoreHeight - bottomBarHeight;
        scoreRowY = panelHeight;
        totalRowY = scoreRowY + scoreRowHeight;
        highScoreY = totalRowY + totalRowHeight;
    }

    public static final void computeSideMargin() {
        panelWidth = 128;
        int scoreLabelWidth = GameCanvas.textWidth(GameCanvas.encodeText(GameCanvas.getTextString(51)));
        int totalLabelWidth = GameCanvas.textWidth(GameCanvas.encodeText(GameCanvas.getTextString(52)));
        int readoutWidth = scoreLabelWidth + GameCanvas.textWidth(GameCanvas.encodeText("0000"));
        int totalReadoutWidth = totalLabelWidth + 4 * GameState.maxGlyphWidth;
        readoutWidth = Math.max(readoutWidth, totalReadoutWidth);
        // A quarter of the width left beside the wider of the two labelled readouts. It goes
        // negative when they exceed 128.
        int extra = 128 - readoutWidth;
        sideMargin = extra * 25 / 100;
    }

    public static final void layoutRows() {
        int height = 160;
        height -= bottomBarHeight;
        panelHeight = 30;
        rowHeight = 24;
        // Example with four players: 151 - 30 - 96 leaves 25. The 23% share adds 5 per row and
        // leaves 5, whose 10% is 0 for panelHeight. The remaining 5 add 1 per row, so rows start
        // at 30, 60, 90 and 120, and 1 goes unused.
        int extra = height - panelHeight - rowHeight * GameState.playerCount;
        if (extra >= 0) {
            int rowShare = 0;
            // Only 2, 3 and 4 players get a percentage share. Other counts split what remains after
            // panelHeight's tenth evenly across the rows.
            if (GameState.playerCount == 4) {
                rowShare = extra * 23 / 100;
            } else if (GameState.playerCount == 3) {
                rowShare = extra * 30 / 100;
            } else if (GameState.playerCount == 2) {
                rowShare = extra * 45 / 100;
            }
            extra -= rowShare * GameState.playerCount;
            rowHeight += rowShare;
            int panelShare = extra * 10 / 100;
            panelHeight += panelShare;
            extra -= panelShare;
            rowHeight += extra / GameState.playerCount;
        }
        rowY = new int[GameState.playerCount];
        rowY[0] = panelHeight;
        for (int i = 1; i < GameState.playerCount; i++) {
            rowY[i] = rowY[i - 1] + rowHeight;
        }
    }

    public static final void layoutSections() {
        computeRankColumnMinWidth();
        rankColumnWidth = rankColumnMinWidth;
        computeSpriteColumnMinWidth();
        spriteColumnWidth = spriteColumnMinWidth;
        computeColumnWidth();
        scoreColumnWidth = scoreColumnMinWidth;
        computePointsColumnMinWidth();
        pointsColumnWidth = pointsColumnMinWidth;
        // Example: 14 spare gives each column 3, and scoreColumnWidth takes the 2 left over. A
        // negative remainder leaves the computed minimums.
        int extra = 128 - rankColumnWidth - spriteColumnWidth - scoreColumnWidth - pointsColumnWidth;
        if (extra < 0) {
            return;
        }
        int columnShare = extra / 4;
        rankColumnWidth += columnShare;
        spriteColumnWidth += columnShare;
        scoreColumnWidth += columnShare;
        pointsColumnWidth += columnShare;
        scoreColumnWidth += extra % 4;
    }

    public static final void computeRankColumnMinWidth() {
        rankColumnMinWidth = 0;
        computeMaxRankDigitWidth();
        rankColumnMinWidth += maxRankDigitWidth + 2;
    }

    public static final void computeMaxRankDigitWidth() {
        maxRankDigitWidth = Math.max(GameState.digitImages[0][1].getWidth(), GameState.digitImages[0][2].getWidth());
        maxRankDigitWidth = Math.max(GameState.digitImages[0][3].getWidth(), maxRankDigitWidth);
        maxRankDigitWidth = Math.max(GameState.digitImages[0][4].getWidth(), maxRankDigitWidth);
    }

    public static final void computeSpriteColumnMinWidth() {
        spriteColumnMinWidth = 29;
        spriteColumnMinWidth += 2;
    }

    public static final void computeColumnWidth() {
        int width = 0;

        switch (GameState.currentGame) {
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
        scoreColumnMinWidth = Math.max(width, GameState.maxGlyphWidth * 4);
        scoreColumnMinWidth = Math.max(0, scoreColumnMinWidth);
        scoreColumnMinWidth += 2;
    }

    public static final void computePointsColumnMinWidth() {
        pointsColumnMinWidth = 0;
        pointsColumnMinWidth = Math.max(GameCanvas.textWidth(GameCanvas.encodeText("000")), pointsColumnMinWidth);
        pointsColumnMinWidth += 2;
    }

    public static final void computeOrder() {
        // In these games a lower score ranks higher, so the scores are inverted while sorting
        if (GameState.currentGame == 4 || GameState.currentGame == 10) {
            for (byte i = 0; i < GameState.playerCount; ++i) {
                GameState.roundScores[i] = Long.MAX_VALUE - GameState.roundScores[i];
            }
        }
        sortOrder(gameRanking, GameState.roundScores);

        computePoints();
        computeNewTotals();

        sortOrder(totalRanking, newTotals);

        // Restored only after both sorts and computePoints, so anything reading roundScores in
        // between sees the inverted values, including the zero test in computePoints. Subtracting
        // from Long.MAX_VALUE twice gives back the exact original, even with wraparound.
        if (GameState.currentGame == 4 || GameState.currentGame == 10) {
            for (byte i = 0; i < GameState.playerCount; ++i) {
                GameState.roundScores[i] = Long.MAX_VALUE - GameState.roundScores[i];
            }
        }
    }

    public static final void computePoints() {
        int[] rankPoints = null;
        if (GameState.mode == 2) {
            rankPoints = GameState.teamPoints;
        } else {
            switch (GameState.playerCount) {
                case 2:
                    rankPoints = GameState.twoPlayerPoints;
                    break;
                case 3:
                    rankPoints = GameState.threePlayerPoints;
                    break;
                case 4:
                    rankPoints = GameState.fourPlayerPoints;
                    break;
                default:
                    rankPoints = GameState.fourPlayerPoints;
                    break;
            }
        }

        for (int i = 0; i < GameState.playerCount; ++i) {
            for (int j = 0; j < GameState.playerCount; ++j) {
                byte player;
                // A gameRanking row is a rank, so rankPoints[i] is the value for that rank. Tied players
                // read the same entry, and the next rank skips the rows their gaps use.
                if ((player = gameRanking[i][j]) == -1) {
                    continue;
                }
                // A zero score gives zero points, whatever the rank.
                if (GameState.roundScores[player] == 0L) {
                    basePoints[player] = 0;
                } else {
                    basePoints[player] = rankPoints[i];
                }
                if (GameState.wheelBonuses[player] != -1) {
                    // Wheel bonuses below bonusPoints.length add fixed points. Higher ones
                    // index bonusMultipliers, read in tenths. Example: points 40 with multiplier
                    // 15 gives 40 * 15 / 10 = 60, truncated toward zero.
                    if (GameState.wheelBonuses[player] < GameState.bonusPoints.length) {
                        adjustedValues[player] = basePoints[player] + GameState.bonusPoints[GameState.wheelBonuses[player]];
                    } else {
                        adjustedValues[player] = basePoints[player] * GameState.bonusMultipliers[GameState.wheelBonuses[player] - GameState.bonusPoints.length] / 10;
                    }
                } else {
                    adjustedValues[player] = basePoints[player];
                }
                // computeNewTotals adds this to each player's total, and totalRanking is then sorted on
                // that total.
                earnedPoints[player] = adjustedValues[player] + GameState.penalties[player];
            }
        }
    }

    public static final void computeNewTotals() {
        for (int i = 0; i < GameState.playerCount; ++i) {
            newTotals[i] = GameState.totalScores[i] + earnedPoints[i];
        }
    }

    // Puts indices into rows by descending value; equal values share a row
    public static final void sortOrder(byte[][] ranking, long[] values) {
        byte groupRow = -1;
        byte groupCol = -1;

        for (byte row = 0; row < GameState.playerCount; ++row) {
            for (byte col = 0; col < GameState.playerCount; ++col) {
                ranking[row][col] = -1;
            }
        }

        // Index 0 seeds the first row and the others are inserted in ascending index order, so
        // members of a shared row stay in ascending order. Example: values {5, 7, 5} give rows
        // [1], [0, 2].
        ranking[0][0] = 0;
        for (byte item = 1; item < GameState.playerCount; ++item) {
            boolean searching = true;
            byte row = 0;
            while (searching) {
                // Strict greater-than opens a new row ahead of the first smaller head. The walk
                // cannot run off the end, because an empty row always follows the rows in use.
                if (ranking[row][0] == -1 || values[item] > values[ranking[row][0]]) {
                    searching = false;
                    groupRow = row;
                    groupCol = 0;
                } else if (values[item] == values[ranking[row][0]]) {
                    searching = false;
                    groupRow = row;
                    byte col = 1;
                    while (ranking[row][col] != -1) {
                        col++;
                    }
                    groupCol = col;
                    ranking[groupRow][col] = item;
                }
                row++;
            }
            if (groupCol == 0) {
                // Rows move down from the bottom up, so none is overwritten before it has moved.
                // The last row is dropped, and it is always empty here because at most item rows
                // are in use.
                for (int i = GameState.playerCount - 2; i >= groupRow; --i) {
                    for (int j = 0; j < GameState.playerCount; ++j) {
                        ranking[i + 1][j] = ranking[i][j];
                        ranking[i][j] = -1;
                    }
                }
                ranking[groupRow][groupCol] = item;
            }
        }
        // In mode 2, gameRanking keeps ties packed in one row. Every other sort gets gaps, so a row index
        // counts the players ranked above it.
        if (GameState.mode != 2 || ranking != gameRanking) {
            expandGroups(ranking);
        }
    }

    // Leaves empty rows below each shared row, one per extra member
    public static final void expandGroups(byte[][] ranking) {
        for (int i = 0; i < GameState.playerCount; ++i) {
            byte count = 0;
            for (int j = 0; j < GameState.playerCount; ++j) {
                if (ranking[i][j] != -1) {
                    ++count;
                }
            }
            // Each extra member pushes the later rows down by one. Example: rows [0, 1], [2]
            // become [0, 1], [], [2], so player 2 lands on row 2, as in 1, 1, 3 ranking.
            while (count > 1) {
                for (int j = GameState.playerCount - 2; j > i; --j) {
                    for (int k = 0; k < GameState.playerCount; ++k) {
                        ranking[j + 1][k] = ranking[j][k];
                        ranking[j][k] = -1;
                    }
                }
                --count;
            }
        }
    }

    public static final int scaleValue(long score, byte game) {
        int result;
        switch (game) {
            case 0:
                // The cast keeps the low 32 bits, so under game 0 scores above 21474836
                // wrap. Game 7 ignores the score and returns totalScore.
                result = (int) (score * 100L);
                break;
            case 7:
                result = GameState.totalScore;
                break;
            case 8:
                result = (int) (score * 1L);
                break;
            default:
                result = (int) score;
                break;
        }

        return result;
    }

    public static final void releaseSummary() {
        for (int i = 0; i < GameState.playerCount; ++i) {
            // Guarded because mode 3 never allocates the sprite arrays. resultSprites is always
            // allocated together with characterSprites.
            if (characterSprites != null) {
                characterSprites[i] = GameState.releaseActor(characterSprites[i]);
                resultSprites[i] = GameState.releaseActor(resultSprites[i]);
            }
        }

        characterSprites = null;
        characterOffsets = null;
        resultSprites = null;
        resultOffsets = null;
        leaderOffsets = null;
        defaultOffsets = null;
        digitOffsets = null;
        basePoints = null;
        adjustedValues = null;
        earnedPoints = null;
        newTotals = null;
        gameRanking = null;
        totalRanking = null;
        stepPainted = null;
        shownPoints = null;
        shownTotals = null;
        GameState.unloadFrames(0);

        GameState.unloadDigitFont(0);
        GameState.unloadDigitFont(1);

        GameState.wheelBonusBackdrop = GameState.releaseActor(GameState.wheelBonusBackdrop);
        GameState.bonusBackdrop = GameState.releaseActor(GameState.bonusBackdrop);
        iconSprite = GameState.releaseActor(iconSprite);

        if (images != null) {
            for (int i = 0; i < images.length; ++i) {
                images[i] = null;
            }
            images = null;
        }

        keyCodes = null;
        rowY = null;
        rankedPlayers = null;
        GameState.releaseAllSounds();
    }


    public static final void drawSummary(Graphics g) {
        // At gameType 0, the whole screen is cleared before every paint whatever the stage.
        if (GameState.gameType == 0) clearTableScreen(g);

        // Each stage's sub-states build on each other. A higher sub-state calls the lower drawing
        // methods first, so each frame is redrawn in full.
        switch (state) {
            case 1:
                drawPanel(g, scoresTextId);
                switch (subState) {
                    case 2: drawGameRankNumbers(g); return;
                    case 3: drawAllSlots(g); return;
                    case 4: drawLabels(g); return;
                    case 5: drawPoints(g); return;
                    case 1: return;
                    default:
                        return;
                }
            case 2:
                drawPanel(g, scoresTextId);
                switch (subState) {
                    case 6: drawBoard(g); return;
                    case 7: drawBoardWithLeftPage(g); return;
                    case 8: drawLeftPanel(g); return;
                    case 9: drawLeftOverlay(g); return;
                    case 10: drawLeftDetail(g); return;
                    case 11: drawBoardOnly(g); return;
                    case 12: drawBoardWithRightPage(g); return;
                    case 13: drawRightPanel(g); return;
                    case 14: drawRightOverlay(g); return;
                    case 15: drawRightDetail(g); return;
                    case 16: drawBoardAlt(g); return;
                    default:
                        return;
                }
            case 3:
                drawPanel(g, scoresTextId);
                switch (subState) {
                    case 17: drawBoardWithTotals(g); return;
                    case 18: drawCountingTotals(g); return;
                    default:
                        return;
                }
            case 4:
                // Stage 4 always starts from a cleared board screen. Sub-states 120 and 121 clear
                // it again through drawPage.
                clearTableScreen(g);
                switch (subState) {
                    case 19:
                        drawPanel(g, scoresTextId);
                        drawSlotsRange(g, false);
                        return;
                    case 20:
                        drawPanel(g, scoresTextId);
                        return;
                    case 22:
                        drawPanel(g, resultsTextId);
                        drawRevealed(g);
                        return;
                    case 24:
                        drawPanel(g, resultsTextId);
                        drawRevealedAlt(g);
                        return;
                    case 120: drawTargetPage(g); return;
                    case 121: drawResultsPage(g); return;
                    default:
                        return;
                }
            case 5:
                switch (subState) {
                    case 25: drawTopBar(g); return;
                    case 27:
                        drawTopBar(g);
                        drawScoreRow(g);
                        return;
                    case 28:
                        drawTopBar(g);
                        drawScoreRow(g);
                        drawTotalRow(g);
                        return;
                    case 29:
                        drawTopBar(g);
                        drawScoreRow(g);
                        drawTotalRow(g);
                        drawHighScoreRow(g);
                        return;
                    default:
                        return;
                }
            case 6:
                drawTopBar(g);
                drawScoreRow(g);
                drawTotalRow(g);
                drawHighScoreRow(g);
                switch (subState) {
                    case 30: drawFinalTop(g); return;
                    case 31: drawFinal(g); return;
                    case 32:
                        // Outside gameType 1, variant 0, sub-state 32 adds nothing to the bars
                        // and labels already drawn.
                        if (GameState.gameType == 1 && GameState.variant == 0)
                            GameCanvas.drawLoadingScreen(g, false);
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }


    public static final void drawGameRankNumbers(Graphics g) {
        drawRankNumbers(g, gameRanking, 0, GameState.playerCount);
    }


    public static final void drawRankNumbers(Graphics g, byte[][] ranking, int startSlot, int endSlot) {
        int slot    = 0;
        int column = 0;
        int rank = 0;

        // Each pass handles one non-empty cell in row-major order. Entries before startSlot are
        // still walked but not drawn, so entry n always lands on slot n.
        for (; slot < endSlot; slot++) {
            // skip grid rows whose current cell is empty (-1)
            while (rank < GameState.playerCount && ranking[rank][column] == -1) {
                rank++;
                column = 0;
            }
            // The marker shows the 1-based number of the grid row that holds the entry, drawn at
            // the position of slot.
            if (slot >= startSlot)
                drawRankNumber(g, rank, slot);

            if (column < GameState.playerCount - 1) {
                column++;
            } else {
                column = 0;
                rank++;
            }
        }
    }


    public static final void drawRankNumber(Graphics g, int rank, int slot) {
        int number    = rank + 1;
        int textX     = rankNumberX;
        // x is rankNumberX. y centres a glyph of digitHeight in the slot's vertical band.
        GameState.drawNumber(g, number, textX, rowY[slot] + (rowHeight / 2) - (GameState.digitHeight / 2), Graphics.TOP | Graphics.HCENTER, 1);
    }


    public static final void drawAllSlots(Graphics g) {
        drawGameRankNumbers(g);
        for (int i = 0; i < GameState.playerCount; i++) {
            drawSlot(g, i, (byte) 1);
        }
    }


    public static final void drawSlot(Graphics g, int slot, byte spriteSet) {
        byte     player  = rankedPlayers[slot];
        int      slotY     = rowY[slot] + (rowHeight / 2);
        Sprite[] sprites;
        int[][]  offsetTable;

        // spriteSet 1 selects the character sprites and characterOffsets. Any other value selects
        // the result sprites and resultOffsets.
        if (spriteSet == 1) {
            sprites     = characterSprites;
            offsetTable = characterOffsets;
        } else {
            sprites     = resultSprites;
            offsetTable = resultOffsets;
        }

        // The sprite is centred in the band between leftBarWidth and scoreColumnX, minus that player's
        // offset. For example, 10 and 40 give x 25 before the offset.
        sprites[player].animation.draw(g,
            leftBarWidth + (scoreColumnX - leftBarWidth) / 2 - offsetTable[player][0],
            slotY - offsetTable[player][1]);
    }


    public static final void drawLabels(Graphics g) {
        drawAllSlots(g);
        // Labels appear only in stage 1. Stage 2 reaches this method through drawBoard and
        // drawPoints, so there it gets slots and points without labels.
        if (state != 1) return;

        for (int i = 0; i < GameState.playerCount; i++) {
            int   slotY   = rowY[i] + (rowHeight / 2);
            String text    = null;
            String template = null;

            switch (GameState.currentGame) {
                case 4:
                    // The score is in milliseconds and is shown as seconds padded to two digits,
                    // the separator, then tenths. For example, 5432 gives "05" + sep + "4", and
                    // 1005 gives millis "005" and so "01" + sep + "0".
                    String millis = new StringBuffer().append("").append(GameState.roundScores[rankedPlayers[i]] % 1000L).toString();
                    while (millis.length() < 3) millis = new StringBuffer().append("0").append(millis).toString();
                    String tenths = millis.substring(0, 1);
                    
                    String seconds = new StringBuffer().append("").append(GameState.roundScores[rankedPlayers[i]] / 1000L).toString();
                    while (seconds.length() < 2) seconds = new StringBuffer().append("0").append(seconds).toString();
                    
                    text    = new StringBuffer().append(seconds).append(decimalSeparator).append(tenths).toString();
                    // template is a width template. It is measured, not drawn, to reserve room for
                    // the widest label in this format.
                    template = new StringBuffer().append("0").append(decimalSeparator).append("00").toString();
                    images[0].getWidth();
                    break;
                case 7:
                    text = new StringBuffer().append("").append(GameState.roundScores[rankedPlayers[i]]).toString();
                    while (text.length() < 3) text = new StringBuffer().append("0").append(text).toString();
                    template = "000";
                    images[0].getWidth();
                    break;
                case 8:
                    text    = new StringBuffer().append(GameState.roundScores[rankedPlayers[i]]).append("").toString();
                    template = "000";
                    images[0].getWidth();
                    break;
                default:
                    text = new StringBuffer().append("").append(GameState.roundScores[rankedPlayers[i]]).toString();
                    while (text.length() < 2) text = new StringBuffer().append("0").append(text).toString();
                    template = "00";
                    break;
            }

            if (showGameScores) {
                if (iconSprite != null) {
                    // With an iconSprite, only currentGame 0 draws anything. Every other
                    // game leaves the label area empty.
                    switch (GameState.currentGame) {
                        case 0:
                            // labelSpace is the column width left over after the icon, the
                            // template text and 1 pixel, split evenly as left and right margins.
                            // For example, width 60, icon 15 and text 20 give 24, so each margin
                            // is 12.
                            int labelSpace = scoreColumnWidth - (15 + GameCanvas.textWidth(GameCanvas.encodeText(template)) + 1);
                            GameCanvas.drawText(g, text, (labelSpace / 2) + scoreColumnX, slotY - 2, Graphics.VCENTER | Graphics.LEFT);
                            iconSprite.draw(g, pointsColumnX - (labelSpace / 2) - 6, slotY - -10);
                            break;
                    }
                } else if (images != null) {
                    byte imgIndex = 0;
                    // If a player has no image of its own, the image at index 0 is used, so
                    // images[0] must not be null.
                    if (images[rankedPlayers[i]] != null) imgIndex = rankedPlayers[i];

                    int labelSpace = scoreColumnWidth - (images[imgIndex].getWidth() + GameCanvas.textWidth(GameCanvas.encodeText(template)) + 1);
                    
                    GameCanvas.drawText(g, text, (labelSpace / 2) + scoreColumnX, slotY - 2, Graphics.VCENTER | Graphics.LEFT);
                    // The icon's right edge sits labelSpace/2 inside pointsColumnX.
                    g.drawImage(images[imgIndex],
                        pointsColumnX - (labelSpace / 2), slotY - (images[imgIndex].getHeight() / 2), Graphics.TOP | Graphics.RIGHT);
                } else {
                    GameCanvas.drawText(g, text, scoreColumnX + (scoreColumnWidth / 2), slotY - 2, Graphics.VCENTER | Graphics.HCENTER);
                }
            }
        }
    }


    public static final void drawPoints(Graphics g) {
        drawLabels(g);
        for (int i = 0; i < GameState.playerCount; i++) {
            drawRowPoints(g, i);
        }
    }


    public static final void drawRowPoints(Graphics g, int slot) {
        int textY     = rowY[slot] + (rowHeight / 2) - 2;
        // x is midway between pointsColumnX and the right edge of the 128-pixel screen, so
        // pointsColumnX 100 gives 114.
        int columnX   = (pointsColumnX + (128 - pointsColumnX) / 2);
        byte  player  = rankedPlayers[slot];
        // shownPoints is indexed by player, not by slot.
        String message = new StringBuffer().append(shownPoints[player]).append("").toString();
        GameCanvas.drawText(g, message, columnX, textY, Graphics.VCENTER | Graphics.HCENTER);
    }


    public static final void drawBoard(Graphics g) {
        drawPoints(g);
    }


    public static final void drawBoardWithLeftPage(Graphics g) {
        drawBoard(g);
        drawPanel(g, leftPageTextId);
    }


    public static final void drawBoardWithRightPage(Graphics g) {
        drawBoard(g);
        drawPanel(g, rightPageTextId);
    }


    public static final void drawLeftPanel(Graphics g) {
        drawBoardWithLeftPage(g);
        g.setColor(5329348);
        // The clip limits drawing to the score column between scoreColumnX and pointsColumnX, from the first
        // slot down to the screen bottom. It is then reset to the full 128x160 screen, which later
        // draws assume.
        g.setClip(scoreColumnX, rowY[0], pointsColumnX - scoreColumnX, 160 - rowY[0]);
        drawValues(g, true);
        g.setClip(0, 0, 128, 160);
    }


    public static final void drawRightPanel(Graphics g) {
        drawBoardWithRightPage(g);
        g.setColor(5329348);
        g.setClip(scoreColumnX, rowY[0], pointsColumnX - scoreColumnX, 160 - rowY[0]);
        drawValues(g, false);
        g.setClip(0, 0, 128, 160);
    }


    public static final void drawValues(Graphics g, boolean showBonuses) {
        int value = 0;
        int slotY = 0;

        for (int i = 0; i < GameState.playerCount; i++) {
            slotY = rowY[i] + (rowHeight / 2);
            if (showBonuses) {
                value = GameState.wheelBonuses[rankedPlayers[i]];
            } else {
                value = GameState.penalties[rankedPlayers[i]];
            }

            // -1 means the player has no value and is skipped in both modes. In penalty mode, 0 is
            // also skipped.
            if (value == -1) continue;

            if (showBonuses) {
                GameState.wheelBonusBackdrop.draw(g,
                    pageValueX - 0,
                    slotY - 0);
            } else if (!showBonuses && value != 0) {
                GameState.bonusBackdrop.draw(g,
                    pageValueX - 0,
                    slotY - 0);
            }

            if (showBonuses) {
                GameCanvas.drawText(g, GameCanvas.bonusLabel(value), pageValueX, slotY - 2, Graphics.VCENTER | Graphics.HCENTER);
            } else if (value != 0) {
                String message = new StringBuffer().append(value).append("").toString();
                GameCanvas.drawText(g, message, pageValueX, slotY - 2, Graphics.VCENTER | Graphics.HCENTER);
            }
        }
    }


    public static final void drawLeftOverlay(Graphics g) {
        drawLeftPanel(g);
    }


    public static final void drawRightOverlay(Graphics g) {
        drawRightPanel(g);
    }


    public static final void drawLeftDetail(Graphics g) {
        drawLeftPanel(g);
    }


    public static final void drawRightDetail(Graphics g) {
        drawRightPanel(g);
    }


    public static final void drawBoardOnly(Graphics g) {
        drawBoard(g);
    }


    public static final void drawBoardAlt(Graphics g) {
        drawBoard(g);
    }


    public static final void drawBoardWithTotals(Graphics g) {
        drawBoard(g);
        for (int i = 0; i < GameState.playerCount; i++) {
            byte player = rankedPlayers[i];
            GameState.drawSpacedNumber(g,
                shownTotals[player], totalsX - (GameState.maxGlyphWidth >> 1), rowY[i] + (rowHeight >> 1), Graphics.VCENTER | Graphics.LEFT, 0, 0);
        }
    }


    public static final void drawCountingTotals(Graphics g) {
        drawBoardWithTotals(g);
    }


    public static final void drawSlotsRange(Graphics g, boolean fromStart) {
        int startSlot = 0;
        int endSlot   = 0;

        // Both ranges leave out slot currentStep itself. fromStart covers [0, currentStep) using
        // totalRanking, otherwise (currentStep, playerCount) using gameRanking.
        if (fromStart) {
            startSlot = 0;
            endSlot   = currentStep;
        } else {
            startSlot = currentStep + 1;
            endSlot   = GameState.playerCount;
        }

        for (int i = startSlot; i < endSlot; i++) {
            drawSlot(g, i, (byte) 1);
            GameState.drawSpacedNumber(g,
                shownTotals[rankedPlayers[i]],
                totalsX - (GameState.maxGlyphWidth >> 1),
                rowY[i] + (rowHeight >> 1),
                Graphics.VCENTER | Graphics.LEFT, 0, 0);
            drawRowPoints(g, i);
        }

        if (fromStart) {
            drawRankNumbers(g, totalRanking, startSlot, endSlot);
        } else {
            drawRankNumbers(g, gameRanking, startSlot, endSlot);
        }

        // Painting has a side effect here: slot currentStep is marked painted on every repaint.
        // Setting it again is harmless, but currentStep must be below stepPainted.length.
        stepPainted[currentStep] = true;
    }


    public static final void drawTargetPage(Graphics g) {
        drawPage(g, targetTextId);
        GameState.drawFrame(g, 0, boxX, boxY, boxWidth, boxHeight, -1, 0);
        GameState.drawNumber(g,
            GameState.winningScore,
            64,
            80 - (GameState.digitHeight / 2),
            Graphics.TOP | Graphics.HCENTER, 1);
    }


    public static final void drawResultsPage(Graphics g) {
        drawPage(g, resultsTextId);
    }


    public static final void drawRevealed(Graphics g) {
        drawResultsPage(g);
        // The current slot is drawn with the character sprite and marked painted. Every earlier slot
        // is redrawn with the result sprite set (spriteSet 2).
        if (currentStep < GameState.playerCount) {
            drawSlotAt(g, currentStep, (byte) 1);
            stepPainted[currentStep] = true;
        }
        for (int i = currentStep - 1; i >= 0; i--) {
            drawSlotAt(g, i, (byte) 2);
        }
    }


    public static final void drawSlotAt(Graphics g, int slot, byte spriteSet) {
        int rank  = 0;
        boolean found = false;

        if (slot < GameState.playerCount) {
            // find the totalRanking row that holds this slot's player
            for (int row = 0; row < GameState.playerCount && found == false; row++) {
                for (int column = 0; column < GameState.playerCount && found == false; column++) {
                    if (totalRanking[row][column] == rankedPlayers[slot]) {
                        rank = row;
                        found = true;
                    }
                }
            }

            drawRankNumber(g, rank, slot);

            if (slot < GameState.playerCount) {
                drawSlot(g, slot, spriteSet);
                GameState.drawSpacedNumber(g,
                    shownTotals[rankedPlayers[slot]],
                    totalsX - (GameState.maxGlyphWidth >> 1),
                    rowY[slot] + (rowHeight >> 1),
                    Graphics.VCENTER | Graphics.LEFT, 0, 0);
            }
        }
    }


    public static final void drawRevealedAlt(Graphics g) {
        drawRevealed(g);
    }


    public static final void drawTopBar(Graphics g) {
        clearScreen(g, resultsTextId);
    }


    public static final void drawScoreRow(Graphics g) {
        int textY = scoreRowY + scoreRowHeight / 2;
        GameCanvas.drawTextLine(g, 51, sideMargin, textY - 2, Graphics.VCENTER | Graphics.LEFT);
        String message = new StringBuffer().append(shownPoints[0]).append("").toString();
        GameCanvas.drawText(g, message, 128 - sideMargin, textY - 2, Graphics.VCENTER | Graphics.RIGHT);
    }


    public static final void drawTotalRow(Graphics g) {
        int textY = totalRowY + (totalRowHeight / 2);
        GameCanvas.drawTextLine(g, 52, sideMargin, textY - 2, Graphics.VCENTER | Graphics.LEFT);

        if (GameState.gameType == 1 && GameState.variant == 0) {
            // For gameType 1, variant 0, a fixed glyph replaces the number, and the same rule
            // applies in drawHighScoreRow.
            g.drawImage(GameState.digitImages[0][11],
                128 - sideMargin, textY - 2, Graphics.VCENTER | Graphics.RIGHT);
        } else {
            GameState.drawSpacedNumber(g,
                shownTotals[0],
                128 - sideMargin,
                textY,
                Graphics.VCENTER | Graphics.RIGHT, 0, 0);
        }
    }


    public static final void drawHighScoreRow(Graphics g) {
        int textY = highScoreY + highScoreHeight / 2 - highScoreContentHeight / 2 + 1;
        GameCanvas.drawTextLine(g, 33, 64, textY, Graphics.TOP | Graphics.HCENTER);

        int height     = GameState.digitHeight;
        new StringBuffer().append(GameState.highScore).append("").toString().length();
        int startX     = 64 - GameState.maxGlyphWidth * 4 / 2;

        if (GameState.gameType == 1 && GameState.variant == 0) {
            // Four copies of the glyph fill a field of four glyph widths centred on x 64, placed
            // from right to left. For example, with width 8, startX is 48 and i=0 lands at x 76
            // while i=3 lands at 52.
            for (int i = 0; i < 4; i++) {
                g.drawImage(GameState.digitImages[1][11],
                    startX + (3 - i) * GameState.maxGlyphWidth + GameState.maxGlyphWidth / 2,
                    textY + GameState.fontHeight + 2 + (height / 2),
                    Graphics.TOP | Graphics.HCENTER);
            }
        } else {
            GameState.drawSpacedNumber(g,
                GameState.highScore, 64,
                textY + GameState.fontHeight + 2 + (height / 2),
                Graphics.VCENTER | Graphics.HCENTER, 1, 0);
        }
    }


    public static final void drawFinalTop(Graphics g) {
        GameCanvas.encodeText("0000");
        int textY = scoreRowY + scoreRowHeight / 2 - 2;
        String message = new StringBuffer().append(shownPoints[0]).append("").toString();
        GameCanvas.drawText(g, message, 128 - sideMargin, textY, Graphics.VCENTER | Graphics.RIGHT);
        GameState.drawSpacedNumber(g,
            shownTotals[0],
            128 - sideMargin,
            totalRowY + totalRowHeight / 2,
            Graphics.VCENTER | Graphics.RIGHT, 0, 0);
    }


    public static final void drawFinal(Graphics g) {
        drawTopBar(g);
        drawScoreRow(g);
        drawTotalRow(g);
        drawHighScoreRow(g);
        // Drawing the final screen is also what raises finalPainted.
        finalPainted = true;
    }


    public static final void clearScreen(Graphics g, int textId) {
        g.setColor(7039981);
        g.fillRect(0, 0, 128, 160);
        g.setColor(5329348);
        g.fillRect(0, totalRowY, 128, totalRowHeight);
        drawPanel(g, textId);

        GameState.drawSoftKeys(g);

        // This fill is one-shot. It runs after drawSoftKeys so it covers them, then the flag is
        // cleared so later repaints leave that corner alone. In mode 3 it blanks the right half
        // from x 64 instead of the area right of pointsColumnX.
        if (clearPending) {
            g.setColor(7039981);
            if (GameState.mode != 3) {
                g.fillRect(pointsColumnX, 160 - bottomBarHeight,
                    128 - pointsColumnX,
                    160 - (160 - bottomBarHeight));
            } else {
                g.fillRect(64, 160 - bottomBarHeight,
                    64,
                    bottomBarHeight);
            }
            clearPending = false;
        }
    }


    public static final void drawPage(Graphics g, int textId) {
        clearTableScreen(g);
        drawPanel(g, textId);
    }


    public static final void clearTableScreen(Graphics g) {
        g.setColor(7039981);
        g.fillRect(0, 0, 128, 160);
        g.setColor(5329348);
        g.fillRect(0, rowY[0], leftBarWidth, 160 - rowY[0]);
        g.fillRect(scoreColumnX, rowY[0], pointsColumnX - scoreColumnX, 160 - rowY[0]);

        GameState.drawSoftKeys(g);

        // This is the same one-shot blanking as in clearScreen and must also come after
        // drawSoftKeys.
        if (clearPending) {
            g.setColor(7039981);
            if (GameState.mode != 3) {
                g.fillRect(pointsColumnX, 160 - bottomBarHeight,
                    128 - pointsColumnX,
                    160 - (160 - bottomBarHeight));
            } else {
                g.fillRect(64, 160 - bottomBarHeight,
                    64,
                    bottomBarHeight);
            }
            clearPending = false;
        }
    }


    public static final void drawPanel(Graphics g, int textId) {
        GameState.drawFrame(g, 0, 0, 0, panelWidth, panelHeight, -1, 0);

        // Text that fits in one line of width panelWidth - 8 is drawn directly. Anything longer
        // goes through the scrolling path.
        int lines = GameCanvas.countLines(textId, (panelWidth - 8));
        if (lines < 2) {
            GameCanvas.drawTextBlock(g,
                textId, 8,
                (panelHeight - GameState.fontHeight) / 2,
                panelWidth - 8,
                panelHeight,
                0, Graphics.TOP | Graphics.HCENTER);
            return;
        }

        // text too long for the panel: draw it scrolling
        GameState.scrollY  = panelHeight >> 1;
        GameState.scrollTextWidth = GameCanvas.textLineWidth(textId);
        g.setClip(16, 0, 96, panelHeight);
        GameState.drawScrolled(g, textId, Graphics.VCENTER | Graphics.LEFT);
        // The full-screen clip is restored because every other draw assumes it.
        g.setClip(0, 0, 128, 160);
    }


    public static final boolean setStateIfReady(byte newState, byte newSubState, int threshold) {
        // The stage switches only once threshold ms have passed. The timer restarts so the next
        // wait is measured from this switch, and a threshold of 0 or less passes whenever
        // elapsed is not negative.
        if (elapsed >= threshold) {
            lastTime = System.currentTimeMillis();
            elapsed  = 0L;
            state           = newState;
            TextFormatter.subState  = newSubState;
            return true;
        }
        return false;
    }


    /**
     * delta is passed to sprite animations and GameState.updateScroller. elapsed is recomputed from
     * the clock on every call, and keys are handled after the step.
     */
    public static final void updateSummary(long delta)
    {
        elapsed = System.currentTimeMillis() - lastTime;
        switch(state)
        {
        case 1: // '\001'
            switch(subState)
            {
            case 1: // '\001'
                setStateIfReady((byte)1, (byte)2, 500);
                break;

            case 2: // '\002'
                setStateIfReady((byte)1, (byte)3, 500);
                break;

            case 3: // '\003'
                setStateIfReady((byte)1, (byte)4, 500);
                break;

            case 4: // '\004'
                setStateIfReady((byte)1, (byte)5, 500);
                break;

            case 5: // '\005'
                GameState.attacking = false;
                // GameState.attacking ends up true only while some shownPoints entry changed this frame;
                // GameState.active holds the value from before the update for that comparison.
                for(int i = 0; i < GameState.playerCount; i++)
                {
                    GameState.active = shownPoints[i];
                    // This is a linear rise from 0 to basePoints over 2000 ms, e.g. points 80 at 500
                    // ms gives 80 * 500 / 2000 = 20; afterwards the value is clamped to the
                    // target.
                    if(elapsed <= 2000L)
                        shownPoints[i] = (int)(basePoints[i] * elapsed / 2000L);
                    else
                        shownPoints[i] = basePoints[i];
                    if(GameState.active != shownPoints[i])
                        GameState.attacking = true;
                }

                // The second after the 2000 ms motion holds the final pose. With neither flag set
                // play goes to state 3, otherwise to the wheel bonus/penalty branch in state 2.
                if(elapsed >= 3000L)
                {
                    lastTime = System.currentTimeMillis();
                    elapsed = 0L;
                    if(!anyWheelBonus && !anyPenalty)
                    {
                        state = 3;
                        subState = 17;
                    } else
                    {
                        state = 2;
                        subState = 6;
                    }
                }
                break;
            }
            break;

        case 2: // '\002'
            switch(subState)
            {
            case 6: // '\006'
                if(elapsed >= 750L)
                {
                    lastTime = System.currentTimeMillis();
                    elapsed = 0L;
                    if(anyWheelBonus)
                        subState = 7;
                    else
                    if(anyPenalty)
                    {
                        // pageValueX starts midway between scoreColumnX and pointsColumnX, e.g. 20 and
                        // 100 give 60.
                        pageValueX = scoreColumnX + (pointsColumnX - scoreColumnX) / 2;
                        subState = 12;
                    }
                }
                break;

            case 7: // '\007'
                setStateIfReady((byte)2, (byte)8, 250);
                break;

            case 8: // '\b'
                GameState.wheelBonusBackdrop.animation.update(delta);
                setStateIfReady((byte)2, (byte)9, 500);
                break;

            case 9: // '\t'
                GameState.attacking = false;
                for(int i = 0; i < GameState.playerCount; i++)
                {
                    GameState.active = shownPoints[i];
                    // Differences are widened to long before scaling so the subtraction cannot
                    // overflow int. It is the same 2000 ms linear slide, here from basePoints to
                    // adjustedValues.
                    if(elapsed <= 2000L)
                        shownPoints[i] = (int)((long)basePoints[i] + ((long)adjustedValues[i] - (long)basePoints[i]) * elapsed / 2000L);
                    else
                        shownPoints[i] = adjustedValues[i];
                    if(GameState.active != shownPoints[i])
                        GameState.attacking = true;
                }

                if(setStateIfReady((byte)2, (byte)10, 3000))
                {
                }
                break;

            case 10: // '\n'
                // This slides pageValueX from that midpoint to scoreColumnX - 14 in 500 ms, e.g. 60 to 6
                // sits at 33 after 250 ms. The value then holds until the 750 ms exit.
                if(elapsed <= 500L)
                    pageValueX = (int)((long)(scoreColumnX + (pointsColumnX - scoreColumnX) / 2) + ((long)(scoreColumnX - 14) - (long)(scoreColumnX + (pointsColumnX - scoreColumnX) / 2)) * elapsed / 500L);
                else
                    pageValueX = scoreColumnX - 14;
                if(elapsed >= 750L)
                {
                    lastTime = System.currentTimeMillis();
                    elapsed = 0L;
                    if(anyPenalty)
                        subState = 12;
                    else
                        subState = 11;
                }
                break;

            case 11: // '\013'
            case 16: // '\020'
                setStateIfReady((byte)3, (byte)17, 750);
                break;

            case 12: // '\f'
                setStateIfReady((byte)2, (byte)13, 250);
                break;

            case 13: // '\r'
                GameState.bonusBackdrop.animation.update(delta);
                if(setStateIfReady((byte)2, (byte)14, 500))
                    pageValueX = scoreColumnX + (pointsColumnX - scoreColumnX) / 2;
                break;

            case 14: // '\016'
                GameState.attacking = false;
                GameState.bonusBackdrop.animation.update(delta);
                for(int i = 0; i < GameState.playerCount; i++)
                {
                    GameState.active = shownPoints[i];
                    if(elapsed <= 2000L)
                        shownPoints[i] = (int)((long)adjustedValues[i] + ((long)earnedPoints[i] - (long)adjustedValues[i]) * elapsed / 2000L);
                    else
                        shownPoints[i] = earnedPoints[i];
                    if(GameState.active != shownPoints[i])
                        GameState.attacking = true;
                }

                setStateIfReady((byte)2, (byte)15, 3000);
                break;

            case 15: // '\017'
                if(elapsed <= 500L)
                    pageValueX = (int)((long)(scoreColumnX + (pointsColumnX - scoreColumnX) / 2) + ((long)(scoreColumnX - 14) - (long)(scoreColumnX + (pointsColumnX - scoreColumnX) / 2)) * elapsed / 500L);
                else
                    pageValueX = scoreColumnX - 14;
                setStateIfReady((byte)2, (byte)16, 750);
                break;
            }
            break;

        case 3: // '\003'
            switch(subState)
            {
            case 17: // '\021'
                for(int i = 0; i < GameState.playerCount; i++)
                    GameState.totalScores[i] = GameState.totalScores[i];

                // totalsX moves linearly from totalsStartX to totalsEndX over 500 ms.
                if(elapsed <= 500L)
                    totalsX = (int)((long)totalsStartX + ((long)totalsEndX - (long)totalsStartX) * elapsed / 500L);
                else
                    totalsX = totalsEndX;
                setStateIfReady((byte)3, (byte)18, 750);
                break;

            case 18: // '\022'
                GameState.attacking = false;
                // Two values move together here: shownPoints fall from earnedPoints to 0 while
                // shownTotals climb from totalScores to newTotals. Only a change in shownTotals
                // counts as still moving.
                for(int i = 0; i < GameState.playerCount; i++)
                {
                    GameState.active = shownTotals[i];
                    if(elapsed <= 2000L)
                    {
                        shownPoints[i] = (int)((long)earnedPoints[i] + (0L - (long)earnedPoints[i]) * elapsed / 2000L);
                        shownTotals[i] = (int)(GameState.totalScores[i] + (newTotals[i] - GameState.totalScores[i]) * elapsed / 2000L);
                    } else
                    {
                        shownPoints[i] = 0;
                        shownTotals[i] = (int)newTotals[i];
                    }
                    if(GameState.active != shownTotals[i])
                        GameState.attacking = true;
                }

                // Entering state 4 resets the index and the painted flags that subState 19 waits
                // on.
                if(setStateIfReady((byte)4, (byte)19, 3500))
                {
                    currentStep = 0;
                    for(int i = 0; i < GameState.playerCount; i++)
                        stepPainted[i] = false;

                }
                break;
            }
            break;

        case 4: // '\004'
            switch(subState)
            {
            case 19: // '\023'
                // currentStep advances at most one step per frame, only once 500 * (currentStep + 1)
                // ms have passed and the current step is painted, and it stops at playerCount - 1.
                if(currentStep < GameState.playerCount - 1 && elapsed >= (long)(500 * (currentStep + 1)) && stepPainted[currentStep])
                    currentStep++;
                allStepsPainted = true;
                for(int i = 0; i < GameState.playerCount; i++)
                    if(!stepPainted[i])
                        allStepsPainted = false;

                // Leaving needs both the full stagger (500 ms per step after the first, e.g. 1500
                // ms for four players) and every step painted.
                if(elapsed >= (long)(500 * (GameState.playerCount - 1)) && allStepsPainted)
                {
                    lastTime = System.currentTimeMillis();
                    elapsed = 0L;
                    subState = 20;
                }
                break;

            case 20: // '\024'
                if(elapsed >= 750L)
                {
                    lastTime = System.currentTimeMillis();
                    elapsed = 0L;
                    subState = 120;
                }
                break;

            case 22: // '\026'
                // The bound test must stay before stepPainted[currentStep]. currentStep can reach
                // playerCount + 1, and the && short-circuit keeps the lookup inside the playerCount +
                // 1 entries allocated in subState 121.
                if(currentStep < GameState.playerCount + 1 && elapsed >= (long)(500 * (currentStep + 1)) && stepPainted[currentStep])
                    currentStep++;
                allStepsPainted = true;
                for(int i = 0; i < GameState.playerCount; i++)
                    if(!stepPainted[i])
                        allStepsPainted = false;

                // Same exit as subState 19, but the stagger counts every step, e.g. 2000 ms for
                // four players.
                if(elapsed >= (long)(500 * GameState.playerCount) && allStepsPainted)
                {
                    lastTime = System.currentTimeMillis();
                    elapsed = 0L;
                    clearPending = true;
                    GameState.showSoftKeys(0, -1);
                    subState = 24;
                }
                break;

            // subState 24 never leaves on its own: every 500 ms it recommits newTotals into
            // totalScores and restarts the timer, and handleSummaryKeys is what moves on from here.
            case 24: // '\030'
                if(elapsed >= 500L)
                {
                    for(int i = 0; i < GameState.playerCount; i++)
                        GameState.totalScores[i] = newTotals[i];

                    lastTime = System.currentTimeMillis();
                    elapsed = 0L;
                }
                break;

            case 120: // 'x'
                GameState.updateScroller(delta);
                // Besides motion, GameState.attacking is forced on once scrollX plus the text
                // width of targetTextId is at most 100. Either way, moving to subState 121 also needs
                // 4000 ms.
                if(!GameState.attacking && GameState.scrollX + GameCanvas.textLineWidth(targetTextId) <= 100)
                    GameState.attacking = true;
                if(GameState.attacking && elapsed >= 4000L)
                {
                    lastTime = System.currentTimeMillis();
                    elapsed = 0L;
                    state = 4;
                    subState = 121;
                }
                break;

            case 121: // 'y'
                if(setStateIfReady((byte)4, (byte)22, 250))
                {
                    // Collect the occupied totalRanking cells in row order
                    int count = 0;
                    // This walks the first index of totalRanking outermost, skips -1 entries and stops
                    // after playerCount picks, so rankedPlayers never receives more than playerCount
                    // entries.
                    for(int rank = 0; rank < GameState.playerCount && count < GameState.playerCount; rank++)
                    {
                        for(int j = 0; j < GameState.playerCount && count < GameState.playerCount; j++)
                        {
                            if(totalRanking[rank][j] != -1)
                            {
                                rankedPlayers[count] = totalRanking[rank][j];
                                count++;
                            }
                        }
                    }
                    currentStep = 0;
                    // This has one entry more than playerCount to match subState 22, where currentStep
                    // may run up to playerCount before the lookup.
                    stepPainted = new boolean[GameState.playerCount + 1];
                    for(int i = 0; i < GameState.playerCount + 1; i++)
                        stepPainted[i] = false;
                }
                break;
            }
            break;

        case 5: // '\005'
            switch(subState)
            {
            // Four 500 ms steps lead into state 6.
            case 25: // '\031'
                setStateIfReady((byte)5, (byte)27, 500);
                break;

            case 27: // '\033'
                setStateIfReady((byte)5, (byte)28, 500);
                break;

            case 28: // '\034'
                setStateIfReady((byte)5, (byte)29, 500);
                break;

            case 29: // '\035'
                setStateIfReady((byte)6, (byte)30, 500);
                break;
            }
            break;

        case 6: // '\006'
            switch(subState)
            {
            case 30: // '\036'
                GameState.attacking = false;
                // Only index 0 moves here: shownPoints[0] goes from basePoints to 0 and
                // shownTotals[0] from totalScores to newTotals.
                GameState.active = shownPoints[0];
                if(elapsed <= 2000L)
                {
                    shownPoints[0] = (int)((long)basePoints[0] + (0L - (long)basePoints[0]) * elapsed / 2000L);
                    shownTotals[0] = (int)(GameState.totalScores[0] + (newTotals[0] - GameState.totalScores[0]) * elapsed / 2000L);
                } else
                {
                    shownPoints[0] = 0;
                    shownTotals[0] = (int)newTotals[0];
                }
                if(GameState.active != shownPoints[0])
                    GameState.attacking = true;
                if(setStateIfReady((byte)6, (byte)32, 3500))
                {
                    clearPending = true;
                    GameState.showSoftKeys(0, -1);
                }
                break;

            case 31: // '\037'
                // This stays until finalPainted is true. The skip in handleSummaryKeys enters this
                // subState.
                if(finalPainted)
                {
                    lastTime = System.currentTimeMillis();
                    elapsed = 0L;
                    clearPending = true;
                    GameState.showSoftKeys(0, -1);
                    subState = 32;
                }
                break;
            }
            break;
        }
        handleSummaryKeys();
    }


    public static final void handleSummaryKeys()
    {
        for(int i = 0; i < GameCanvas.pressedKeyCount; i++)
            if(GameState.mode != 3)
            {
                // This reduces to (state 4 and subState 24) or key 6 not pressed. Only with key 6
                // pressed, before the final subState, does a key skip the sequence; at subState 24
                // key 5 leaves the screen.
                if(state == 4 && (state != 4 || subState == 24) || !GameState.consumeKey(6))
                {
                    if(state == 4 && subState == 24 && GameState.consumeKey(5))
                    {
                        // As in mode 3, the totals take newTotals before releaseSummary(), even when
                        // subState 24 has not yet reached its first 500 ms commit.
                        for(int player = 0; player < GameState.playerCount; player++)
                            GameState.totalScores[player] = newTotals[player];
                        releaseSummary();
                        if(GameState.findWinner() == -1)
                        {
                            GameState.stage = 9;
                            return;
                        }
                        // findWinner is called a second time for the stored value; a result of
                        // -1 has already sent play to screen 9.
                        GameState.currentPlayer = GameState.findWinner();
                        GameState.stage = 21;
                        return;
                    }
                } else
                {
                    // Skip the animation: jump straight to the final board
                    int count = 0;
                    // This is the same collection as subState 121, so a skipped sequence ends with
                    // the same rankedPlayers.
                    for(int rank = 0; rank < GameState.playerCount && count < GameState.playerCount; rank++)
                    {
                        for(int j = 0; j < GameState.playerCount && count < GameState.playerCount; j++)
                            if(totalRanking[rank][j] != -1)
                            {
                                rankedPlayers[count] = totalRanking[rank][j];
                                count++;
                            }

                    }

                    for(int player = 0; player < GameState.playerCount; player++)
                        shownTotals[player] = (int)newTotals[player];

                    totalsX = totalsEndX;
                    GameState.showSoftKeys(0, -1);
                    currentStep = 4;
                    clearPending = true;
                    state = 4;
                    subState = 24;
                }
            } else
            if(state == 6 && (state != 6 || subState == 31 || subState == 32) || !GameState.consumeKey(6))
            {
                if(state == 6 && subState == 32 && GameState.consumeKey(5))
                {
                    // The final value goes into totalScores[0] before releaseSummary() and before the
                    // high-score comparison.
                    GameState.totalScores[0] = (int)newTotals[0];
                    releaseSummary();
                    GameState.currentGame = GameCanvas.nextGame();
                    if(GameState.currentGame != -1)
                    {
                        GameState.stage = 11;
                        return;
                    }
                    // Only a strictly greater value replaces highScore and is saved.
                    if(GameState.totalScores[0] > GameState.highScore)
                    {
                        GameState.newHighScore = true;
                        GameState.highScore = (int)GameState.totalScores[0];
                        GameState.saveHighScore();
                    } else
                    {
                        GameState.newHighScore = false;
                    }
                    GameState.stage = 21;
                    return;
                }
            } else
            {
                // This skips the single-player sequence to its end values. subState 31 still waits
                // for finalPainted.
                shownPoints[0] = 0;
                shownTotals[0] = (int)newTotals[0];
                state = 6;
                subState = 31;
            }

    }


    public static final void initTileGame(boolean firstLoad)
    {
        if(firstLoad)
        {
            GameState.loadDigitFont(0);
            GameCanvas.setProgress(5);
            GameState.loadHudIcons(new byte[] {
                0
            });

            try
            {
                GameState.iconC = Image.createImage("/o2.png");
            }
            catch(Exception exception) { }
            GameState.baseX = GameState.iconC.getWidth();
            GameState.baseY = GameState.iconC.getHeight();
            int tileWidth = GameState.baseX;
            int tileHeight = GameState.baseY;
            GameCanvas.setProgress(10);
            // The board size is counted in whole tiles: columns fill 128 px, rows fill 160 px in
            // mode 1 and 142 px otherwise. For example, a 16 x 16 tile gives 8 x 8, or 8 x 10 in
            // mode 1.
            int columns = 128 / tileWidth;
            int rows = GameState.mode != 1 ? 142 / GameState.baseY : 160 / tileHeight;
            GameState.background2 = Image.createImage(columns * tileWidth, rows * tileHeight);
            boardGraphics = GameState.background2.getGraphics();
            boardGraphics.setColor(0x149e2c);
            GameCanvas.setProgress(15);
            // There is one entry per tile, holding its 1-based column and row.
            tileOrder = new int[columns * rows][2];
            // transitionImage matches background2 in size, so drawTileGame can copy a tile's region
            // across at the same coordinates.
            GameState.transitionImage = Image.createImage(columns * tileWidth, rows * tileHeight);
            if(firstLoad)
                GameCanvas.setProgress(20);
            GameState.loadSound(10, "a10.mid");
            GameState.loadSound(13, "a13.mid");
        }
        if(GameState.mode == 1)
        {
            hasChosen = new boolean[4];
            // hasChosen has 4 entries, so this loop needs playerCount of at most 4.
            for(int j = 0; j < GameState.playerCount; j++)
                hasChosen[j] = false;

            GameState.points = GameState.playerCount;
            GameState.hits = 1;
        }
        resetBoard(firstLoad);
    }


    public static final void resetBoard(boolean firstLoad)
    {
        if(!firstLoad)
            GameCanvas.startLoading((byte)0);
        GameState.elapsed3 = 0;
        GameState.timeAccumulator = 0;
        GameState.active = 0;
        GameState.gamePhase = 1;
        GameState.attacking = false;
        GameState.attacking2 = false;
        GameState.bonus = 0;
        blinkCount = 0;
        showOnNextBlink = false;
        if(GameState.mode == 3)
            GameState.points = 6 * (128 / GameState.iconC.getWidth()) * (142 / GameState.iconC.getHeight());
        GameCanvas.setProgress(30);
        try
        {
            int tileWidth = GameState.baseX;
            int tileHeight = GameState.baseY;
            int columns = 128 / tileWidth;
            int rows = GameState.mode != 1 ? 142 / tileHeight : 160 / tileHeight;
            int tileIndex = 0;
            boardGraphics.setClip(0, 0, columns * tileWidth, rows * tileHeight);
            // Tiles are drawn column by column.
            for(int column = 1; column <= columns; column++)
            {
                for(int row = 1; row <= rows; row++)
                {
                    boardGraphics.drawImage(GameState.iconC, (column - 1) * tileWidth, (row - 1) * tileHeight, Graphics.TOP | Graphics.LEFT);
                    tileOrder[tileIndex][0] = column;
                    tileOrder[tileIndex][1] = row;
                    tileIndex++;
                }

            }

            // Each slot swaps with a random slot anywhere in the array, which scatters the tile
            // order.
            for(int i = 0; i < tileOrder.length; i++)
            {
                // Masking the sign bit keeps the value non-negative, because Java's % takes the
                // sign of the dividend. The result is an index from 0 to tileOrder.length - 1.
                int j = 0 + (GameState.random.nextInt() & 0x7fffffff) % (tileOrder.length - 1 - 0 + 1);
                int column = tileOrder[i][0];
                int row = tileOrder[i][1];
                tileOrder[i][0] = tileOrder[j][0];
                tileOrder[i][1] = tileOrder[j][1];
                tileOrder[j][0] = column;
                tileOrder[j][1] = row;
            }

            GameCanvas.setProgress(40);
            Graphics g = GameState.transitionImage.getGraphics();
            g.setColor(0x149e2c);
            g.setClip(0, 0, columns * tileWidth, rows * tileHeight);
            g.fillRect(0, 0, columns * tileWidth, rows * tileHeight);
            // There are five kinds for four sprites; after the shuffle kinds[4] is not used.
            byte kinds[] = new byte[5];
            kinds[0] = 5;
            kinds[1] = 6;
            kinds[2] = 7;
            kinds[3] = 8;
            kinds[4] = 12;
            for(byte i = 0; i < kinds.length; i++)
            {
                int j = 0 + (GameState.random.nextInt() & 0x7fffffff) % (kinds.length - 1 - 0 + 1);
                byte kind = kinds[i];
                kinds[i] = kinds[j];
                kinds[j] = kind;
            }

            // One variant from 0 to 3 is shared by all four sprites and their frames.
            int variant = 0 + (GameState.random.nextInt() & 0x7fffffff) % 4;
            // The old sprites are released before the new ones are created.
            GameState.player = GameState.releaseActor(GameState.player);
            GameState.enemy = GameState.releaseActor(GameState.enemy);
            GameState.ally = GameState.releaseActor(GameState.ally);
            GameState.ball = GameState.releaseActor(GameState.ball);
            GameCanvas.setProgress(50);
            GameState.player = Sprite.create(0, variant, kinds[0]);
            GameState.enemy = Sprite.create(0, variant, kinds[1]);
            GameState.ally = Sprite.create(0, variant, kinds[2]);
            GameState.ball = Sprite.create(0, variant, kinds[3]);
            System.gc();
            GameCanvas.setProgress(60);
            setCardFrame(variant, kinds[0], GameState.player);
            setCardFrame(variant, kinds[1], GameState.enemy);
            setCardFrame(variant, kinds[2], GameState.ally);
            setCardFrame(variant, kinds[3], GameState.ball);
            short frameData[] = GameState.player.animation.frameData;
            GameCanvas.setProgress(70);
            // The random center keeps the sprite inside transitionImage. x runs from frameData[2]/2 to
            // clip width - frameData[2]/2, e.g. 16..112 for width 128 and 32. y runs from
            // frameData[3] to clip height - frameData[3]/2.
            int x = frameData[2] / 2 + (GameState.random.nextInt() & 0x7fffffff) % (g.getClipWidth() - frameData[2] / 2 - frameData[2] / 2 + 1);
            int y = frameData[3] + (GameState.random.nextInt() & 0x7fffffff) % (g.getClipHeight() - frameData[3] / 2 - frameData[3] + 1);
            g.setColor(0x19502c);
            // This draws a dark ellipse under the sprite, as wide as frameData[2] and half as
            // tall. The colour is reset to the board green afterwards.
            g.fillArc(x - frameData[2] / 2, y - frameData[2] / 4, frameData[2], frameData[2] / 2, 0, 360);
            g.setColor(0x149e2c);
            GameState.player.setPosition(x, y);
            GameState.drawSprite(g, GameState.player, 0, 3);
            GameCanvas.setProgress(80);
            if(GameState.mode == 1)
                setupPlayerRing();
            else
                setupChoiceRing();
            GameCanvas.setProgress(90);
            // The first load stops at 90 percent without loadingDone; only a later reset reaches
            // 100 and ends the loading screen.
            if(firstLoad)
                return;
            GameCanvas.setProgress(100);
            GameCanvas.loadingDone();
        }
        catch(Exception _ex) { }
    }


    /**
     * Maps a sprite kind to a frame base plus variant. Kinds 5 and 6 share frames 8..11, and any
     * other kind leaves the frame unchanged.
     */
    public static final void setCardFrame(int variant, byte kind, Sprite sprite)
    {
        switch(kind)
        {
        case 5: // '\005'
            sprite.animation.setFrame(8 + variant);
            break;

        case 6: // '\006'
            sprite.animation.setFrame(8 + variant);
            break;

        case 7: // '\007'
            sprite.animation.setFrame(variant + 0);
            break;

        case 8: // '\b'
            sprite.animation.setFrame(21 + variant);
            break;

        case 12: // '\f'
            sprite.animation.setFrame(variant + 4);
            break;
        }
    }


    public static final void setupPlayerRing()
    {
        if(GameState.mode == 3)
        {
            return;
        } else
        {
            GameState.initRing(GameState.playerCount, 64, 80, (short)-90, (short)(Math.min(128, 160) / 3), false);
            GameState.addPlayersToRing();
            // Players marked in hasChosen are removed from the ring.
            for(int i = 0; i < GameState.playerCount; i++)
                if(hasChosen[i])
                    GameState.removeActor(GameState.slots[GameState.characterTypes[i]]);

            return;
        }
    }


    /**
     * Indices outside 0..playerCount - 1, including negative ones, are ignored.
     */
    public static final void markChosen(byte player)
    {
        for(int i = 0; i < GameState.playerCount; i++)
            if(i == player)
            {
                hasChosen[i] = true;
                return;
            }

    }


    public static final void setupChoiceRing()
    {
        GameState.initRing((byte)4, 64, 105, (short)-90, (short)(Math.min(128, 160) / 4), false);
        // Shuffles 0..3 so the four sprites are added as arrows in random order.
        byte shuffled[] = new byte[4];
        for(byte i = 0; i < shuffled.length; i++)
            shuffled[i] = i;

        for(byte i = 0; i < shuffled.length; i++)
        {
            int j = 0 + (GameState.random.nextInt() & 0x7fffffff) % (shuffled.length - 1 - 0 + 1);
            byte saved = shuffled[i];
            shuffled[i] = shuffled[j];
            shuffled[j] = saved;
        }

        for(byte i = 0; i < shuffled.length; i++)
        {
            switch(shuffled[i])
            {
            case 0: // '\0'
                GameState.addActor(GameState.player);
                break;

            case 1: // '\001'
                GameState.addActor(GameState.enemy);
                break;

            case 2: // '\002'
                GameState.addActor(GameState.ally);
                break;

            case 3: // '\003'
                GameState.addActor(GameState.ball);
                break;
            }
        }

    }


    /**
     * After this, initTileGame(true) must run before resetBoard again. With boardGraphics null,
     * resetBoard stops at its first draw, inside its try block.
     */
    public static final void releaseTileGame()
    {
        tileOrder = null;
        boardGraphics = null;
        hasChosen = null;
    }


    public static final void drawTileGame(Graphics graphics)
    {
        GameState.fillBackground(graphics, 0x149e2c);
        if(GameState.gamePhase == 3)
        {
            GameState.drawHudFrame(graphics, 128, 0, (byte)0, Graphics.TOP | Graphics.RIGHT);
            GameState.drawTimer(graphics, GameState.extraTimer, 102, (18 - GameState.fontHeight) / 2 + 0, Graphics.TOP | Graphics.RIGHT, 1, -1);
            if(GameState.roundPhase != 8)
                GameState.drawSpriteSet(graphics, true);
        }
        if(GameState.gamePhase == 4)
        {
            GameCanvas.drawTextBlock(graphics, 57, 0, GameState.fontHeight, 128, 160, 0, Graphics.VCENTER | Graphics.HCENTER);
            short frameData[] = GameState.player.animation.frameData;
            graphics.setColor(0x19502c);
            graphics.fillArc(64 - frameData[2] / 2, 80 + frameData[3] / 2 - frameData[2] / 4, frameData[2], frameData[2] / 2, 0, 360);
            graphics.setColor(0x149e2c);
            GameState.player.setPosition(64, 80 + frameData[3] / 2);
            GameState.drawSprite(graphics, GameState.player, 5, 3);
        }
        if(GameState.gamePhase == 1)
        {
            // Centers the board on the 128 x 160 screen, e.g. a 128 x 128 board gets x 0, y 16.
            // Mode 3 puts it at y 18, under its header.
            int x = (128 - GameState.background2.getWidth()) / 2;
            int y = (160 - GameState.background2.getHeight()) / 2;
            if(GameState.mode == 3)
                y = 18;
            if(GameState.active != 0)
            {
                // A nonzero GameState.active copies one tile's area of transitionImage into
                // background2 through the clip, so revealed tiles stay revealed on later frames.
                boardGraphics.setClip(GameState.objectX, GameState.bonus2, GameState.baseX, GameState.baseY);
                boardGraphics.drawImage(GameState.transitionImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            graphics.drawImage(GameState.background2, x, y, Graphics.TOP | Graphics.LEFT);
            if(GameState.mode == 3)
            {
                GameState.drawHudFrame(graphics, 64, 0, (byte)-1, Graphics.TOP | Graphics.HCENTER);
                GameCanvas.drawNumber(graphics, GameState.points, 64, (18 - GameState.fontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }


    public static final void updateTileGame(long delta) {
        // Input runs first, so a state change it makes is seen by the rest of this call.
        TextFormatter.handleInput();
        if (GameState.roundPhase == 2 && GameState.mode == 1) {
            GameState.arrangeOnRing(GameState.ringAngle);
            TextFormatter.resetBoard(false);
        }
        if (GameState.roundPhase == 8) {
            if ((GameState.mode == 3 || GameState.mode == 1) && GameState.gamePhase == 3) {
                TextFormatter.blinkPrompt(delta, 124);
            } else if (GameState.mode == 1 && GameState.gamePhase == 2) {
                TextFormatter.blinkPrompt(delta, 58);
            }
        }
        if (GameState.gamePhase == 1) {
            if (!GameState.attacking && GameState.roundPhase == 5) {
                GameState.attacking = true;
            }
            if (GameState.active == tileOrder.length && GameState.roundPhase == 5) {
                byte i;
                if (GameState.mode == 1) {
                    for (i = 0; i < GameState.playerCount; i = (byte)(i + 1)) {
                        GameState.disablePlayer(i);
                    }
                } else {
                    GameState.disablePlayer(GameState.currentPlayer);
                }
                GameState.startSound(13);
                GameState.roundPhase = 6;
                return;
            }
            if (GameState.roundPhase == 5) {
                GameState.elapsed3 += delta;
                // Advances one path entry every 300 ms; once every entry is used, the check above
                // ends the scroll on a later call.
                if (GameState.elapsed3 > 300 && GameState.active < tileOrder.length) {
                    GameState.elapsed3 = 0;
                    // Path entries are 1-based column/row pairs: an entry {3, 2} puts objectX at 2 * baseX
                    // and bonus2 at baseY.
                    GameState.objectX = (tileOrder[GameState.active][0] - 1) * GameState.baseX;
                    GameState.bonus2 = (tileOrder[GameState.active][1] - 1) * GameState.baseY;
                    ++GameState.active;
                    if (GameState.mode == 3) {
                        // In mode 3, each path step costs 6 from points.
                        GameState.points -= 6;
                    }
                }
            }
        }
        // This check runs before updateTimer below, so it reads the timer as it stood after the
        // previous call.
        if (GameState.roundPhase == 8 && GameState.gamePhase == 3 && GameState.extraTimer >= 0 && GameState.timerDone[GameState.extraTimer]) {
            GameState.ringTextId = -1;
            GameState.startSound(13);
            if (GameState.mode == 1 && GameState.gamePhase == 3) {
                // The player's score takes the current hits value and hits then advances, so values are
                // handed out in order.
                GameState.setScore(GameState.currentPlayer, GameState.hits);
                ++GameState.hits;
                TextFormatter.markChosen(GameState.currentPlayer);
                GameState.disablePlayer(GameState.currentPlayer);
                // When only one player is still enabled, the players still in get the next value and
                // every player is disabled.
                if (GameState.countEnabled() == 1) {
                    byte i;
                    for (i = 0; i < GameState.playerCount; i = (byte)(i + 1)) {
                        if (GameState.stillIn[i]) {
                            GameState.setScore(i, GameState.hits);
                        }
                        GameState.disablePlayer(i);
                    }
                }
            } else if (GameState.mode == 3) {
                GameState.disablePlayer(GameState.currentPlayer);
            }
            GameState.attacking2 = false;
            GameState.gamePhase = 4;
            GameState.freeTimer(GameState.extraTimer);
            GameCanvas.pressedKeyCount = 0;
            GameState.roundPhase = 5;
            return;
        }
        if (GameState.roundPhase == 8 && GameState.gamePhase == 3) {
            GameState.updateTimer(GameState.extraTimer, delta);
        }
        // gamePhase 3 in roundPhase 5 turns into a 3000 ms wait. The block below already counts this
        // call's delta.
        if (GameState.gamePhase == 3 && GameState.roundPhase == 5) {
            GameState.elapsed3 = 0;
            GameState.gamePhase = 4;
        }
        if (GameState.gamePhase == 4 && GameState.roundPhase == 5) {
            if (GameState.elapsed3 < 3000) {
                GameState.elapsed3 += delta;
                return;
            }
            GameState.roundPhase = 6;
        }
    }


    /**
     * Blinks the prompt, using timeAccumulator as a 200 ms counter: every 200 ms ringTextId toggles
     * between textId and -1. Because showOnNextBlink starts true, the first toggle shows textId. After
     * 8 toggles the prompt stays hidden, and the method does nothing until blinkCount is reset.
     */
    public static final void blinkPrompt(long delta, int textId) {
        if (blinkCount == 0) {
            showOnNextBlink = true;
        }
        if (GameState.timeAccumulator < 200) {
            GameState.timeAccumulator += delta;
            return;
        }
        if (blinkCount < 8) {
            GameState.timeAccumulator = 0;
            ++blinkCount;
            if (showOnNextBlink) {
                showOnNextBlink = false;
                GameState.ringTextId = textId;
            } else {
                showOnNextBlink = true;
                GameState.ringTextId = -1;
            }
        }
    }


    public static final void handleInput() {
        // Key 4 or 5 during gamePhase 1 stops the path scroll and opens selection. Mode 3 goes
        // straight to gamePhase 3 with the timer; other modes go to gamePhase 2 first.
        if (GameState.roundPhase == 5 && (GameState.consumeKey(4) || GameState.consumeKey(5)) && GameState.gamePhase == 1) {
            GameState.pauseCurrentSound();
            GameState.extraTimer = GameState.freeTimer(GameState.extraTimer);
            if (GameState.mode == 3) {
                GameState.gamePhase = 3;
                GameState.ringTextId = 124;
                GameState.extraTimer = GameState.startTimer(15);
            } else {
                GameState.gamePhase = 2;
                GameState.ringTextId = 58;
            }
            GameCanvas.setKeyMap(GameState.directionalKeyMap);
            GameState.directionalKeys = true;
            GameState.roundPhase = 8;
            // Returning here keeps the same input from being handled again by the roundPhase 8 branch
            // below.
            return;
        }
        if (GameState.roundPhase == 8 && (GameState.consumeKey(4) || GameState.consumeKey(5))) {
            if (GameState.gamePhase == 2) {
                GameState.freeTimer(GameState.extraTimer);
                GameState.extraTimer = GameState.startTimer(15);
                GameState.timeAccumulator = 0;
                blinkCount = 0;
                GameState.currentPlayer = GameState.findPlayerOf(GameState.ringActors[GameState.ringFront]);
                GameState.gamePhase = 3;
                GameState.releaseRing();
                TextFormatter.setupChoiceRing();
                GameState.ringTextId = 124;
                GameState.attacking2 = true;
                // Returning here keeps the same input from reaching the gamePhase 3 branch below,
                // which would commit the selection in this same call.
                return;
            }
            if (GameState.gamePhase == 3) {
                GameCanvas.setKeyMap(GameState.numericKeyMap);
                GameState.directionalKeys = false;
                GameState.leftKeyShown = false;
                GameState.ringTextId = -1;
                // Choosing the player's own sprite takes the points value and lowers points. Any other
                // sprite goes to roundPhase 4 and, in mode 1, takes the next hits value.
                if (GameState.ringActors[GameState.ringFront] == GameState.player) {
                    GameState.showWinnerBanner((int)GameState.currentPlayer, -1);
                    GameState.setScore(GameState.currentPlayer, GameState.points);
                    --GameState.points;
                    GameState.startSound(10);
                    GameState.roundPhase = 6;
                } else {
                    GameState.showLoserBanner((int)GameState.currentPlayer, -1);
                    if (GameState.mode == 1) {
                        GameState.setScore(GameState.currentPlayer, GameState.hits);
                        ++GameState.hits;
                    }
                    GameState.startSound(13);
                    GameState.roundPhase = 4;
                }
                if (GameState.mode == 1) {
                    TextFormatter.markChosen(GameState.currentPlayer);
                }
                GameState.disablePlayer(GameState.currentPlayer);
                if (GameState.mode == 1 && GameState.countEnabled() == 1) {
                    byte i;
                    for (i = 0; i < GameState.playerCount; i = (byte)(i + 1)) {
                        if (GameState.stillIn[i]) {
                            GameState.setScore(i, GameState.points);
                        }
                        GameState.disablePlayer(i);
                    }
                }
                GameState.freeTimer(GameState.extraTimer);
                GameCanvas.pressedKeyCount = 0;
            }
        }
    }


    public static final void initStackGame() {
        GameCanvas.setProgress(10);
        GameState.loadDigitFont(1);
        GameCanvas.setProgress(20);
        // Each of the four stacks holds up to four card indices. -1 marks an empty entry, and
        // everything after the first -1 is empty.
        stackTargets = new byte[4];
        picked = new boolean[4];
        stacks = new byte[4][4];
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 4; ++j) {
                TextFormatter.stacks[i][j] = -1;
            }
        }
        GameState.canExit = false;
        GameState.attacking2 = false;
        TextFormatter.buildCharacterOrder();
        GameCanvas.setProgress(30);
        for (int i = 0; i < GameState.playerCount; ++i) {
            GameState.roundScores[i] = -1L;
        }
        GameState.attacking = false;
        GameState.bonus2 = 0;
        // active is also the per-update scroll step of bonus2 in updateStackGame.
        GameState.active = 8;
        // bonus is the current step index; -1 means before the first step.
        GameState.bonus = -1;
        TextFormatter.dropStartY = -1;
        TextFormatter.cardHeight = 0;
        // cardHeight ends at 29, the largest of 26, 25 and 29.
        TextFormatter.cardHeight = Math.max(23, 26);
        TextFormatter.cardHeight = Math.max(TextFormatter.cardHeight, 25);
        TextFormatter.cardHeight = Math.max(TextFormatter.cardHeight, 29);
        GameState.player = Sprite.create(4, 1038, 0, 11, 0);
        GameCanvas.setProgress(50);
        try {
            GameState.background2 = Image.createImage("/h4.png");
            GameCanvas.setProgress(60);
        }
        catch (Exception exception) {
            // empty catch block
        }
        // Requests a collection before loadFrameImages allocates more.
        System.gc();
        GameState.loadFrameImages(0, -1);
        GameCanvas.setProgress(70);
        TextFormatter.initPositions();
    }


    /**
     * Nothing here is random. The second loop writes every unused value in turn, so the largest
     * one wins. With playerCount 2 and types {1, 3} the result is {1, 3, 2, 0}. Assumes playerCount is
     * at most 4 and the types are distinct values in 0..3.
     */
    public static final void buildCharacterOrder() {
        TextFormatter.order = new byte[4];
        int j = 0;
        for (j = 0; j < GameState.playerCount; ++j) {
            TextFormatter.order[j] = GameState.characterTypes[j];
        }
        // Fill the remaining entries with values not used yet
        for (int i = j; i < 4; ++i) {
            for (int value = 0; value < 4; ++value) {
                boolean isDupe = false;
                for (int prev = 0; prev < i; ++prev) {
                    if (order[prev] != value) continue;
                    isDupe = true;
                }
                if (isDupe) continue;
                TextFormatter.order[i] = (byte)value;
            }
        }
    }


    public static final void initPositions() {
        // Four x,y pairs, one per column: positions[2 * i] is x and positions[2 * i + 1] is y.
        GameState.positions = new int[8];
        for (int i = 0; i < 4; ++i) {
            GameState.slotAnimations[TextFormatter.order[i]][1] = Sprite.loadAnimation(2, 512 + TextFormatter.order[i], 6);
            GameState.slotAnimations[TextFormatter.order[i]][2] = Sprite.loadAnimation(2, 512 + TextFormatter.order[i], 5);
            // Progress reaches 76, 77, 80 and 85 for i = 0..3, since 30 is divided by 5, 4, 3 and
            // 2.
            GameCanvas.setProgress(70 + 30 / (4 - i + 1));
        }
    }


    public static final void releaseStackGame() {
        TextFormatter.releasePickPhase();
        TextFormatter.releaseFrames();
        TextFormatter.stackTargets = null;
        TextFormatter.stacks = null;
        for (int i = 0; i < 4; ++i) {
            // Restores each slot's animation id to 512 plus its type, the id initPositions loaded
            // from. order is still read here, so it is cleared last.
            GameState.slots[TextFormatter.order[i]].type = 512 + TextFormatter.order[i];
        }
        TextFormatter.order = null;
    }


    public static final void drawStackGame(Graphics graphics) {
        switch (GameState.roundPhase) {
            case 2: {
                return;
            }
            case 4: {
                TextFormatter.paintBackground(graphics);
                return;
            }
            case 5: 
            case 6: 
            case 7: {
                switch (GameState.gamePhase) {
                    case 1: {
                        switch (GameState.gameStep) {
                            case 1: {
                                TextFormatter.paintBackground(graphics);
                                if (GameState.hits != -1) {
                                    TextFormatter.paintCursor(graphics);
                                }
                                GameState.drawTimer(graphics, GameState.mainTimer, 64, 80, Graphics.VCENTER | Graphics.HCENTER, 2, 1);
                                return;
                            }
                            case 3: {
                                // Matches the 2000 ms switch in updateStackGame.
                                if (phaseTimer >= 2000) {
                                    GameCanvas.drawLoadingScreen(graphics, false);
                                    return;
                                }
                                TextFormatter.paintBackground(graphics);
                                GameCanvas.drawTextBlock(graphics, 53, 0, 80, 128, 160, 0, Graphics.VCENTER | Graphics.HCENTER);
                                return;
                            }
                            case 2: {
                                TextFormatter.paintBackground(graphics);
                                return;
                            }
                        }
                        return;
                    }
                    case 2: {
                        switch (GameState.gameStep) {
                            case 3: {
                                TextFormatter.paintBoard(graphics);
                                if (GameState.timerDone[GameState.mainTimer]) break;
                                GameState.drawTimer(graphics, GameState.mainTimer, 64, 80, Graphics.VCENTER | Graphics.HCENTER, 2, 0);
                                return;
                            }
                            case 4: 
                            case 5: {
                                TextFormatter.paintBoard(graphics);
                                if (GameState.timerDone[GameState.extraTimer]) break;
                                GameState.textLines = GameCanvas.countLines(111, 112);
                                GameState.frameBoxHeight = GameState.textLines * GameState.lineStep + 12;
                                // The box height is textLines lines times lineStep plus 12, centred
                                // on y = 80. With 2 lines and lineStep 10, frameBoxHeight is 32 and the box
                                // spans 64 to 96.
                                GameState.drawFrameBox(graphics, 0, 0, 80 - (GameState.frameBoxHeight >> 1), 128, GameState.frameBoxHeight);
                                GameCanvas.drawTextBlock(graphics, 111, 8, 80 - (GameState.frameBoxHeight >> 1) + 6 + (GameState.fontHeight >> 1), 120, GameState.frameBoxHeight - 6, 0, Graphics.VCENTER | Graphics.HCENTER);
                                return;
                            }
                            case 6: 
                            case 7: 
                            case 8: {
                                TextFormatter.paintBoard(graphics);
                                return;
                            }
                            case 9: {
                                TextFormatter.paintBoard(graphics);
                                TextFormatter.paintStacks(graphics);
                                // The top card blinks only between 1200 and 3200 ms of a step, and
                                // not once attacking2 is set.
                                if (phaseTimer < 1200 || phaseTimer > 3200 || GameState.attacking2) break;
                                TextFormatter.paintStack(graphics);
                                return;
                            }
                        }
                        return;
                    }
                }
                return;
            }
        }
    }


    public static final void paintStack(Graphics graphics) {
        int height;
        // Counts the filled entries of the target stack. The stack must not be empty, or the top
        // index below is -1. This holds because pushStack runs for the current step before
        // gameStep 9 is painted.
        for (height = 0; !(height >= 4 || TextFormatter.stacks[TextFormatter.stackTargets[GameState.bonus]][height] == -1); ++height) {
        }
        // This is the level of the top card, 0 for a stack of one.
        int topLevel = height - 1;
        // Alternate between the player marker and the plain card every 500 ms
        if ((phaseTimer - 1200) / 500 % 2 == 0) {
            // Each level sits 3 px plus the image height above the one below it. With a 20 px
            // image, cardHeight 29 and level 1, the card centre is y - 3 - 14 - 23 - 10 = y - 50.
            // The marker is then drawn 53 px lower.
            GameState.player.draw(graphics, GameState.positions[2 * TextFormatter.stackTargets[GameState.bonus]] - 0, GameState.positions[2 * TextFormatter.stackTargets[GameState.bonus] + 1] - 3 - TextFormatter.cardHeight / 2 - (3 + GameState.background2.getHeight()) * topLevel - GameState.background2.getHeight() / 2 - -53);
            GameCanvas.drawNumber(graphics, TextFormatter.stacks[TextFormatter.stackTargets[GameState.bonus]][topLevel] + 1, GameState.positions[2 * TextFormatter.stackTargets[GameState.bonus]], GameState.positions[2 * TextFormatter.stackTargets[GameState.bonus] + 1] - 3 - TextFormatter.cardHeight / 2 - (3 + GameState.background2.getHeight()) * topLevel - GameState.background2.getHeight() / 2 + 0, Graphics.VCENTER | Graphics.HCENTER);
        } else {
            graphics.drawImage(GameState.background2, GameState.positions[2 * TextFormatter.stackTargets[GameState.bonus]], GameState.positions[2 * TextFormatter.stackTargets[GameState.bonus] + 1] - 3 - TextFormatter.cardHeight / 2 - (3 + GameState.background2.getHeight()) * topLevel - GameState.background2.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
            GameCanvas.drawNumber(graphics, TextFormatter.stacks[TextFormatter.stackTargets[GameState.bonus]][topLevel] + 1, GameState.positions[2 * TextFormatter.stackTargets[GameState.bonus]], GameState.positions[2 * TextFormatter.stackTargets[GameState.bonus] + 1] - 3 - TextFormatter.cardHeight / 2 - (3 + GameState.background2.getHeight()) * topLevel - GameState.background2.getHeight() / 2 + 0, Graphics.VCENTER | Graphics.HCENTER);
        }
    }


    public static final void paintStacks(Graphics graphics) {
        for (int i = 0; i < 4; ++i) {
            for (int level = 0; level < 4 && TextFormatter.stacks[i][level] != -1; ++level) {
                // The top of the current target stack is drawn by paintStack
                if (GameState.attacking2 || i != TextFormatter.stackTargets[GameState.bonus] || level != 3 && TextFormatter.stacks[i][level + 1] != -1) {
                    // level == 3 is the top of a full stack; the condition short-circuits before
                    // stacks[i][4] would be read. The image is centred on the point.
                    graphics.drawImage(GameState.background2, GameState.positions[2 * i], GameState.positions[2 * i + 1] - 3 - TextFormatter.cardHeight / 2 - (3 + GameState.background2.getHeight()) * level - GameState.background2.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                    GameCanvas.drawNumber(graphics, TextFormatter.stacks[i][level] + 1, GameState.positions[2 * i], GameState.positions[2 * i + 1] - 3 - TextFormatter.cardHeight / 2 - (3 + GameState.background2.getHeight()) * level - GameState.background2.getHeight() / 2 + 0, Graphics.VCENTER | Graphics.HCENTER);
                }
            }
        }
    }


    public static final void paintBackground(Graphics graphics) {
        GameState.fillCheckerboard(graphics, 64, 80, 0, 9100873, 2539340);
        for (int i = 0; i < 4; ++i) {
            GameState.drawSprite(graphics, GameState.slots[TextFormatter.order[i]], 5, 4);
        }
    }


    public static final void paintCursor(Graphics graphics) {
        // hits must be 0..3; drawStackGame skips this while hits is -1.
        GameState.player.draw(graphics, GameState.positions[2 * GameState.hits] + 0, GameState.positions[2 * GameState.hits + 1] + 47);
    }


    public static final void paintBoard(Graphics graphics) {
        // The clip covers the whole 128 x 160 area so an earlier clip cannot cut this frame.
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(12085019);
        graphics.fillRect(0, 0, 128, 160);
        graphics.setColor(0xFFFFFF);
        for (int i = 0; i < 5; ++i) {
            // Five 4 px lines centred on the column edges at multiples of hitWidth.
            graphics.fillRect(0 + i * GameState.hitWidth - 2, 0, 4, 160);
        }
        // textLines is shared; drawStackGame also sets it to a line count for the text box.
        GameState.textLines = 2;
        int y = GameState.bonus2;
        for (int i = 0; i < GameState.textLines; ++i) {
            graphics.fillRect(0, y, 128, 4);
            y += 96;
        }
        if (GameState.gameStep == 8 || GameState.gameStep == 9 || GameState.gameStep == 7) {
            TextFormatter.paintLabels(graphics);
        }
        for (int i = 0; i < 4; ++i) {
            GameState.drawSprite(graphics, GameState.slots[TextFormatter.order[i]], 5, 4);
        }
    }


    public static final void paintLabels(Graphics graphics) {
        for (int i = 0; i < 4; ++i) {
            // The numbers stand above the line and the text below it.
            GameCanvas.drawNumber(graphics, i + 1, GameState.positions[2 * i], GameState.bonus2 - 2 - 3, Graphics.BOTTOM | Graphics.HCENTER);
        }
        GameCanvas.drawText(graphics, GameCanvas.getTextString(110), 64, GameState.bonus2 + 2 + 3, Graphics.TOP | Graphics.HCENTER);
    }


    public static final void updateStackGame(long delta) {
        if (!GameState.attacking2) {
            phaseTimer = (int)((long)phaseTimer + delta);
        }
        switch (GameState.roundPhase) {
            case 2: {
                // -1 means no card is picked yet. drawStackGame skips the cursor, and pickNextCard
                // never treats -1 as a previous card.
                GameState.hits = -1;
                for (int i = 0; i < 4; ++i) {
                    TextFormatter.placeSprite(i);
                }
                GameState.mainTimer = GameState.startTimer(5);
                GameState.gamePhase = 1;
                GameState.gameStep = 1;
                return;
            }
            case 4: {
                return;
            }
            case 5: {
                switch (GameState.gamePhase) {
                    case 1: {
                        switch (GameState.gameStep) {
                            case 1: {
                                // canExit works as an entry flag here. It is false on the first
                                // call, which picks a card and resets the 500 ms counter.
                                if (!GameState.canExit) {
                                    GameState.timeAccumulator = 0;
                                    TextFormatter.pickNextCard();
                                    GameState.canExit = true;
                                    return;
                                }
                                GameState.timeAccumulator = (int)((long)GameState.timeAccumulator + delta);
                                // A new card is picked every 500 ms while the timer runs and
                                // neither key 4 nor 5 is pressed. Either event ends picking with
                                // the current card.
                                if (!GameState.timerDone[GameState.mainTimer] && !GameState.consumeKey(5) && !GameState.consumeKey(4)) {
                                    GameState.updateTimer(GameState.mainTimer, delta);
                                    if (GameState.timeAccumulator < 500) {
                                        return;
                                    }
                                    TextFormatter.pickNextCard();
                                    GameState.timeAccumulator = 0;
                                    return;
                                }
                                GameState.slots[TextFormatter.order[GameState.hits]].animation = GameState.slotAnimations[TextFormatter.order[GameState.hits]][2];
                                Sprite.setAction(GameState.slots[TextFormatter.order[GameState.hits]], 5);
                                GameState.slots[TextFormatter.order[GameState.hits]].animation.setFrame(11 + TextFormatter.order[GameState.hits]);
                                GameState.slots[TextFormatter.order[GameState.hits]].animation.setLoop(true);
                                GameState.slots[TextFormatter.order[GameState.hits]].animation.start();
                                // Column hits becomes the target stack of step currentPlayer.
                                TextFormatter.stackTargets[GameState.currentPlayer] = (byte)GameState.hits;
                                GameState.gameStep = 2;
                                return;
                            }
                            case 2: {
                                GameState.slots[TextFormatter.order[GameState.hits]].update(delta);
                                GameState.disablePlayer(GameState.currentPlayer);
                                // noneStillIn stays 1 only when no player is still in.
                                int noneStillIn = 1;
                                for (byte k = 0; k < GameState.playerCount; k = (byte)(k + 1)) {
                                    if (!GameState.stillIn[k]) continue;
                                    noneStillIn = 0;
                                }
                                if (!GameState.slots[TextFormatter.order[GameState.hits]].animation.isRunning()) {
                                    GameState.freeTimer(GameState.mainTimer);
                                    // Once no player is still in, the steps after playerCount get
                                    // random target stacks and the animation phase starts;
                                    // otherwise roundPhase moves to 6.
                                    if (noneStillIn != 0) {
                                        // Remaining steps get random target stacks
                                        for (int i = GameState.playerCount; i < 4; ++i) {
                                            // Masking off the sign bit keeps the value
                                            // non-negative, because % on a negative int gives a
                                            // negative result; the target is always 0..3.
                                            byte target = (byte)(0 + (GameState.random.nextInt() & Integer.MAX_VALUE) % 4);
                                            TextFormatter.stackTargets[i] = target;
                                        }
                                        phaseTimer = 0;
                                        TextFormatter.placeSprite(GameState.hits);
                                        GameState.gameStep = 3;
                                        return;
                                    }
                                    GameState.canExit = false;
                                    GameState.roundPhase = 6;
                                    return;
                                }
                                return;
                            }
                            case 3: {
                                // Together with the add at the top of this method, phaseTimer
                                // grows by twice delta here while attacking2 is false, so the 2000
                                // threshold is reached after about 1000 ms of real time.
                                phaseTimer = (int)((long)phaseTimer + delta);
                                if (phaseTimer >= 2000) {
                                    GameState.rightKeyShown = false;
                                    TextFormatter.releasePickPhase();
                                    TextFormatter.initLayout();
                                    GameState.canExit = false;
                                    phaseTimer = 0;
                                    GameState.gamePhase = 2;
                                    GameState.gameStep = 3;
                                }
                                return;
                            }
                        }
                        return;
                    }
                    case 2: {
                        switch (GameState.gameStep) {
                            case 3: {
                                if (!GameState.canExit) {
                                    GameState.mainTimer = GameState.allocTimer(4, true, 1, 1000, 0);
                                    GameState.canExit = true;
                                    GameState.rightKeyShown = true;
                                    return;
                                }
                                GameState.updateTimer(GameState.mainTimer, delta);
                                if (!GameState.timerDone[GameState.mainTimer]) return;
                                GameState.extraTimer = GameState.startTimer(2);
                                GameState.countdownLength = 0;
                                GameState.gameStep = 4;
                                phaseTimer = 0;
                                return;
                            }
                            case 4: {
                                GameState.countdownLength += (int)delta;
                                if (!GameState.timerDone[GameState.extraTimer]) {
                                    GameState.updateTimer(GameState.extraTimer, delta);
                                }
                                // bonus2 wraps within 0..95, the same 96 px spacing paintBoard
                                // uses between its two horizontal lines. With active 8, a full
                                // period takes 12 updates.
                                GameState.bonus2 = (GameState.bonus2 + GameState.active) % 96;
                                for (int i = 0; i < 4; ++i) {
                                    // Linear rise over 2500 ms from riseStartY to each card's
                                    // columnTargetY. With start 160, target 100 and phaseTimer 1250,
                                    // the card is at 130. Multiplying before dividing keeps the
                                    // integer steps even.
                                    GameState.positions[2 * i + 1] = TextFormatter.riseStartY + phaseTimer * (TextFormatter.columnTargetY[i] - TextFormatter.riseStartY) / 2500;
                                    GameState.slots[TextFormatter.order[i]].setPosition(GameState.positions[2 * i], GameState.positions[2 * i + 1]);
                                }
                                if (phaseTimer < 2500) return;
                                GameState.gameStep = 5;
                                phaseTimer = 0;
                                return;
                            }
                            case 5: {
                                GameState.countdownLength += (int)delta;
                                GameState.bonus2 = (GameState.bonus2 + GameState.active) % 96;
                                if (phaseTimer >= 2500) {
                                    if (GameState.bonus == 3) {
                                        GameState.canExit = false;
                                        GameState.gameStep = 6;
                                    } else {
                                        TextFormatter.advanceStep();
                                    }
                                    phaseTimer = 0;
                                    return;
                                }
                                if (TextFormatter.dropStartY == -1) return;
                                // This is the same interpolation as the rise, applied only to the
                                // current step's target stack. A dropStartY of -1 means no drop is
                                // running.
                                GameState.positions[2 * TextFormatter.stackTargets[GameState.bonus] + 1] = TextFormatter.dropStartY + phaseTimer * (TextFormatter.columnTargetY[TextFormatter.stackTargets[GameState.bonus]] - TextFormatter.dropStartY) / 2500;
                                GameState.slots[TextFormatter.order[TextFormatter.stackTargets[GameState.bonus]]].setPosition(GameState.positions[2 * TextFormatter.stackTargets[GameState.bonus]], GameState.positions[2 * TextFormatter.stackTargets[GameState.bonus] + 1]);
                                return;
                            }
                            case 6: {
                                GameState.countdownLength += (int)delta;
                                if (!GameState.canExit) {
                                    GameState.bonus2 = (GameState.bonus2 + GameState.active) % 96;
                                    // First waits until the next step would bring the line within
                                    // fontHeight + 3 px of the wrap point; only after that does
                                    // the wrap check below count.
                                    if ((GameState.bonus2 + GameState.active + GameState.fontHeight + 3) % 96 < GameState.bonus2) {
                                        GameState.canExit = true;
                                    }
                                    return;
                                }
                                // A wrap shows as the new value falling below the old one: with
                                // bonus2 90 and active 8, (90 + 8) % 96 is 2.
                                if ((GameState.bonus2 + GameState.active) % 96 < GameState.bonus2) {
                                    GameState.gameStep = 7;
                                }
                                GameState.bonus2 = (GameState.bonus2 + GameState.active) % 96;
                                return;
                            }
                            case 7: {
                                GameState.countdownLength += (int)delta;
                                // There is no modulo here; bonus2 runs on until baseY, and
                                // moveRaisedCards drags the cards down with it.
                                GameState.bonus2 += GameState.active;
                                TextFormatter.moveRaisedCards();
                                if (GameState.bonus2 >= GameState.baseY) {
                                    GameState.gameStep = 8;
                                }
                                return;
                            }
                            case 8: {
                                GameState.countdownLength += (int)delta;
                                if (!TextFormatter.settleSprites()) return;
                                // Steps start at card 0, and pushStack runs before gameStep 9 so
                                // that paintStack finds a non-empty stack.
                                GameState.bonus = 0;
                                TextFormatter.pushStack();
                                // When the card stays in its own column, only the value 2 is set
                                // on it.
                                if (TextFormatter.order[TextFormatter.stackTargets[GameState.bonus]] != TextFormatter.order[GameState.bonus]) {
                                    TextFormatter.configureSprite(TextFormatter.order[GameState.bonus], 3);
                                }
                                TextFormatter.configureSprite(TextFormatter.order[TextFormatter.stackTargets[GameState.bonus]], 2);
                                phaseTimer = 0;
                                GameState.pauseCurrentSound();
                                GameState.gameStep = 9;
                                return;
                            }
                            case 9: {
                                if (GameState.attacking2) return;
                                // Each step lasts 3200 ms. The card shakes during the first 1200
                                // ms, and drawStackGame blinks the target stack's top from 1200 to
                                // 3200 ms.
                                if (phaseTimer >= 3200) {
                                    phaseTimer = 0;
                                    if (GameState.bonus == 3) {
                                        // After the fourth step bonus is 4, one past stackTargets.
                                        // paintStacks tests attacking2 first, so it never reads
                                        // stackTargets[4].
                                        GameState.attacking2 = true;
                                        ++GameState.bonus;
                                        GameState.roundPhase = 6;
                                    } else {
                                        TextFormatter.configureSprite(TextFormatter.order[GameState.bonus], 1);
                                        TextFormatter.configureSprite(TextFormatter.order[TextFormatter.stackTargets[GameState.bonus]], 1);
                                        ++GameState.bonus;
                                        TextFormatter.configureSprite(TextFormatter.order[GameState.bonus], 3);
                                        TextFormatter.configureSprite(TextFormatter.order[TextFormatter.stackTargets[GameState.bonus]], 2);
                                        TextFormatter.pushStack();
                                    }
                                    return;
                                }
                                if (phaseTimer > 1200) return;
                                // A card whose target stack is its own column does not shake.
                                if (TextFormatter.order[TextFormatter.stackTargets[GameState.bonus]] == TextFormatter.order[GameState.bonus]) return;
                                // Shake the moving card every 200 ms
                                if (phaseTimer / 200 % 2 == 0) {
                                    GameState.slots[TextFormatter.order[GameState.bonus]].setPosition(GameState.positions[2 * GameState.bonus], GameState.positions[2 * GameState.bonus + 1] + 1);
                                } else {
                                    GameState.slots[TextFormatter.order[GameState.bonus]].setPosition(GameState.positions[2 * GameState.bonus], GameState.positions[2 * GameState.bonus + 1]);
                                }
                                return;
                            }
                        }
                        return;
                    }
                }
                return;
            }
        }
    }


    /**
     * Picks a random card 0..3 that differs from the previous one and has not been picked since
     * the last reset; once all four are picked the set clears. The loop always ends, because the
     * previous card is itself marked picked, so some other card is still free.
     */
    public static final void pickNextCard() {
        int previous = GameState.hits;
        boolean allDone = true;
        for (int i = 0; i < 4; ++i) {
            if (picked[i]) continue;
            allDone = false;
        }
        if (allDone) {
            for (int i = 0; i < 4; ++i) {
                TextFormatter.picked[i] = false;
            }
        }
        do {
            GameState.hits = 0 + (GameState.random.nextInt() & Integer.MAX_VALUE) % 4;
        } while (previous == GameState.hits || picked[GameState.hits]);
        picked[GameState.hits] = true;
    }


    /**
     * Appends the current step's card to the first empty entry of its target stack. Each of the
     * four steps pushes once, so with four entries per stack the scan never runs past index 3.
     */
    public static final void pushStack() {
        int level;
        for (level = 0; stacks[stackTargets[GameState.bonus]][level] != -1; ++level) {
        }
        stacks[stackTargets[GameState.bonus]][level] = (byte)GameState.bonus;
    }


    /**
     * Any card above or on the line's label position is pulled down to it and timed, so the cards
     * ride the moving line. With bonus2 100, fontHeight 10 and cardHeight 29, targetY is 100 - 2 -
     * 10 - 6 - 14 = 68.
     */
    public static final void moveRaisedCards() {
        for (int i = 0; i < 4; ++i) {
            int targetY = GameState.bonus2 - 2 - GameState.fontHeight - 6 - cardHeight / 2;
            if (GameState.positions[2 * i + 1] > targetY) continue;
            TextFormatter.configureSprite(TextFormatter.order[i], 1);
            GameState.positions[2 * i + 1] = targetY;
            GameState.slots[TextFormatter.order[i]].setPosition(GameState.positions[2 * i], GameState.positions[2 * i + 1]);
            TextFormatter.recordSettleTime(i);
        }
    }


    /**
     * Records the settle time as the given player's score if none exists. Calculates the
     * score from the race time (countdownLength) plus 100 per player already settled.
     * 
     * @param player the index of the player whose score is set
     */
    public static final void recordSettleTime(int player) {
        // A score of -1 means none is assigned; an existing score is never overwritten.
        if (player >= GameState.playerCount || GameState.roundScores[player] != -1L) {
            return;
        }
        int settledCount = 0;
        for (int i = 0; i < GameState.playerCount; i++) {
            if (GameState.roundScores[i] != -1L) {
                settledCount++;
            }
        }
        // Later players get later scores, e.g. with two scores already set this one gets countdownLength +
        // 200.
        GameState.roundScores[player] = GameState.countdownLength + settledCount * 100;
    }


    /**
     * Moves each cell sprite 8 pixels up per call until it reaches its resting
     * Y coordinate, then keeps it there.
     * 
     * @return true if no sprite had to move, false otherwise
     */
    public static final boolean settleSprites() {
        boolean noAdjustmentsNeeded = true;
        for (int i = 0; i < 4; i++) {
            // Resting line for the sprites; sprites below it rise 8 pixels per call and are
            // clamped onto it once they reach or pass it.
            int maxY = GameState.bonus2 - 2 - GameState.fontHeight - 6 - cardHeight / 2;
            if (GameState.positions[2 * i + 1] > maxY) {
                configureSprite(order[i], 1);
                GameState.positions[2 * i + 1] -= 8;
                GameState.slots[order[i]].setPosition(GameState.positions[2 * i], GameState.positions[2 * i + 1]);
                noAdjustmentsNeeded = false;
                // Only the first call for each player sets a score, because recordSettleTime ignores
                // players that already have one.
                recordSettleTime(i);
            } else {
                GameState.positions[2 * i + 1] = maxY;
                GameState.slots[order[i]].setPosition(GameState.positions[2 * i], GameState.positions[2 * i + 1]);
            }
        }
        return noAdjustmentsNeeded;
    }


    /**
     * Advances the step index in stackTargets and updates the dropStartY position,
     * columnTargetY entry, and sprite of the cell at the new step index.
     */
    public static final void advanceStep() {
        // Incremented first so the lookups below use the new step; bonus must stay inside
        // stackTargets.
        GameState.bonus++;
        dropStartY = GameState.positions[2 * stackTargets[GameState.bonus] + 1];
        columnTargetY[stackTargets[GameState.bonus]] += 20;
        configureSprite(order[stackTargets[GameState.bonus]], 2);
    }


    public static final void releasePickPhase() {
        picked = null;
        GameState.freeTimer(GameState.mainTimer);
        GameState.unloadDigitFont(1);
        // The score and phase change happen even when no frames were ever loaded.
        if (GameState.slotAnimations == null || order == null) {
            return;
        }
        for (int i = 0; i < 4; i++) {
            GameState.slotAnimations[order[i]][1] = GameState.releaseAnimation(GameState.slotAnimations[order[i]][1]);
            GameState.slotAnimations[order[i]][2] = GameState.releaseAnimation(GameState.slotAnimations[order[i]][2]);
        }
    }


    public static final void loadFrames() {
        for (int i = 0; i < 4; i++) {
            // The last argument matches the transform configureSprite uses for that slot: 0 for
            // type 1, 3 for type 2 and 1 for type 3.
            GameState.slotAnimations[order[i]][1] = Sprite.loadAnimation(0, 0 + order[i], 0);
            GameState.slotAnimations[order[i]][2] = Sprite.loadAnimation(0, 0 + order[i], 3);
            GameState.slotAnimations[order[i]][3] = Sprite.loadAnimation(0, 0 + order[i], 1);
            // Reports 10..40 percent; initLayout continues from 50.
            GameCanvas.setProgress(10 * (i + 1));
        }
    }


    /**
     * Initializes the layout of cells by setting their positions and assigning
     * random column targets.
     */
    public static final void initLayout() {
        GameCanvas.startLoading((byte) 0);
        GameState.hitWidth = 32;
        // Shift binds looser than subtraction, so this is (128 - 32 * 4) >> 1 = 0; hitWidth is
        // used here as the column spacing, giving columns at x = 16, 48, 80 and 112.
        int startX = 128 - GameState.hitWidth * 4 >> 1;
        // Must run before configureSprite, which reads the frame sets loaded here.
        loadFrames();
        GameState.bonus2 = -cardHeight;
        GameState.baseY = -GameState.bonus2 + GameState.fontHeight + 6 + 4 * GameState.background2.getHeight() + 12 + 2;
        for (int i = 0; i < 4; i++) {
            configureSprite(order[i], 1);
            GameState.positions[2 * i] = startX + GameState.hitWidth / 2 + GameState.hitWidth * i;
            // With cardHeight 40 this gives 130, and with 41 it gives 131.
            GameState.positions[2 * i + 1] = 150 + GameState.bonus2 / 2 - GameState.bonus2 % 2;
            GameState.slots[order[i]].setPosition(GameState.positions[2 * i], GameState.positions[2 * i + 1]);
            GameCanvas.setProgress(40 + 10 * (i + 1));
        }
        // Taken before bonus2 is shifted by 52 below.
        riseStartY = 150 + GameState.bonus2 / 2 - GameState.bonus2 % 2;
        GameState.bonus2 += 52;
        columnTargetY = new int[4];
        for (int i = 0; i < 4; i++) {
            // The mask clears the sign bit so the remainder is never negative; targets lie at
            // 32..79.
            columnTargetY[i] = 32 + (GameState.random.nextInt() & 2147483647) % 48;
        }
        GameState.loadDigitFont(0);
        GameCanvas.setProgress(100);
        GameCanvas.loadingDone();
    }


    public static final void releaseFrames() {
        for (int i = 0; i < 4; i++) {
            GameState.slotAnimations[order[i]][1] = GameState.releaseAnimation(GameState.slotAnimations[order[i]][1]);
            GameState.slotAnimations[order[i]][2] = GameState.releaseAnimation(GameState.slotAnimations[order[i]][2]);
            GameState.slotAnimations[order[i]][3] = GameState.releaseAnimation(GameState.slotAnimations[order[i]][3]);
        }
        columnTargetY = null;
    }


    /**
     * Configures a character's sprite based on the specified frameSet. Sets the sprite's
     * frame set, frame number, and transformation.
     * 
     * @param character the index of the character to configure
     * @param frameSet  the frame set to use (1, 2 or 3; other values leave the
     *                  frame offset and transform at 0)
     */
    public static final void configureSprite(int character, int frameSet) {
        int frameBase = 0, action = 0;
        switch (frameSet) {
            case 1:
                frameBase = 8;
                action = 0;
                break;
            case 2:
                frameBase = 17;
                action = 3;
                break;
            case 3:
                frameBase = 8;
                action = 1;
                break;
            case 0:
            default:
                break;
        }
        GameState.slots[character].animation = GameState.slotAnimations[character][frameSet];
        // For example, frameSet 2 on character 1 selects image 18.
        GameState.slots[character].animation.setFrame(frameBase + character);
        GameState.slots[character].animation.restart();
        Sprite.setAction(GameState.slots[character], action);
        GameState.slots[character].type = 0 + character;
    }


    /**
     * Places a sprite for a column at its initial position in a 2x2 grid layout.
     * Calculates grid coordinates from column index and sets sprite position.
     * 
     * @param column the index of the column to place
     */
    public static final void placeSprite(int column) {
        GameState.slots[order[column]].animation = GameState.slotAnimations[order[column]][1];
        Sprite.setAction(GameState.slots[order[column]], 6);
        GameState.slots[order[column]].animation.setFrame(2 + order[column]);
        GameState.slots[order[column]].animation.restart();
        // The four cells go to the quarter centres of a 128 x 160 area: x = 32 or 96, y = 40 or
        // 120.
        GameState.positions[2 * column] = (1 + 2 * (column % 2)) * 128 >> 2;
        GameState.positions[2 * column + 1] = (1 + 2 * (column >> 1)) * 160 >> 2;
        GameState.slots[order[column]].setPosition(GameState.positions[2 * column], GameState.positions[2 * column + 1]);
    }


    /**
     * Loads the screen's resources when requested, then switches to the
     * flight state.
     *
     * @param loadAssets true to load images, sprites and sounds first
     */
    public static final void initThrowGame(boolean loadAssets) {
        if (loadAssets) {
            byte[] hudIcons = new byte[2];
            hudIcons[0] = 1;
            hudIcons[1] = 0;
            GameState.loadHudIcons(hudIcons);
            GameCanvas.setProgress(20);
            GameState.loadGaugeImages();
            GameState.loadFrameImages(0, -1);
            // Allocated before createThrowSprites, which releases the existing entries first.
            GameState.sprites = new Sprite[3];
            GameCanvas.setProgress(40);
            if (GameState.mode == 3) {
                createThrowSprites(loadAssets);
                GameCanvas.setProgress(60);
            }
            System.gc();
            if (GameState.mode != 3) {
                int neededWidth = Math.max(Math.max(GameCanvas.textLineWidth(47), GameCanvas.textLineWidth(48)), GameCanvas.textLineWidth(49)) + 37;
                GameState.boxWidth = 85;
                // The box is at least 85 wide, and wider when one of the texts 47..49 plus 37
                // needs more room.
                if (GameState.boxWidth < neededWidth) {
                    GameState.boxWidth = neededWidth;
                }
            }

            try {
                GameState.background2 = Image.createImage("/h3.png");
                GameState.createParticles(0, 128, 40, 2, true);
                GameState.particles[0][1] = 15;
                GameState.particles[0][2] = 13;
                GameState.particles[1][1] = 88;
                GameState.particles[1][2] = 49;
            } catch (Exception e) {
            }
            GameState.loadSound(10, "a10.mid");
            GameState.loadSound(13, "a13.mid");
        }
        // Runs on every call, so a call without a fresh load still resets the round count.
        GameState.phase = 1;
        GameState.roundCount = 0;
    }


    /**
     * Recreates the three character sprites from the current player data and
     * places them at their fixed positions.
     * 
     * @param duringLoad true when called during a full resource load, which skips
     *                   the loading screen and its progress updates
     */
    public static final void createThrowSprites(boolean duringLoad) {
        if (!duringLoad) {
            GameCanvas.startLoading((byte) 0);
        }
        int hitterType, throwerType;
        if (GameState.mode == 3) {
            // In mode 3 the character value selects a different image index: 1 gives 3, 2 gives 0,
            // 3 gives 1, and anything else gives 2.
            switch (GameState.characterTypes[GameState.currentPlayer]) {
                case 1:
                    throwerType = 3;
                    break;
                case 2:
                    throwerType = 0;
                    break;
                case 3:
                    throwerType = 1;
                    break;
                default:
                    throwerType = 2;
                    break;
            }
            hitterType = GameState.characterTypes[GameState.currentPlayer];
        } else {
            throwerType = GameState.characterTypes[GameState.currentPlayer];
            if (GameState.mode == 0) {
                hitterType = GameState.characterTypes[GameState.getNextIndex(GameState.currentPlayer)];
            } else {
                hitterType = GameState.characterTypes[GameState.teams[GameState.currentTeam == 0 ? 1 : 0][0]];
            }
        }
        if (!duringLoad) {
            GameCanvas.setProgress(10);
        }

        // Old actors are released before their replacements are created.
        GameState.sprites[0] = GameState.releaseActor(GameState.sprites[0]);
        GameState.sprites[1] = GameState.releaseActor(GameState.sprites[1]);
        GameState.sprites[2] = GameState.releaseActor(GameState.sprites[2]);
        if (!duringLoad) {
            GameCanvas.setProgress(30);
        }
        GameState.sprites[0] = Sprite.create(0, 0 + hitterType, 12, 4 + hitterType, 2);
        GameState.sprites[0].setPosition(42, 128);
        if (!duringLoad) {
            GameCanvas.setProgress(50);
        }
        GameState.sprites[1] = Sprite.create(0, 0 + throwerType, 7, 0 + throwerType, 2);
        GameState.sprites[1].setPosition(96, 53);
        if (!duringLoad) {
            GameCanvas.setProgress(70);
        }
        GameState.sprites[2] = Sprite.create(0, 0 + throwerType, 8, 21 + throwerType, 2);
        GameState.sprites[2].setPosition(96, 53);
        if (!duringLoad) {
            GameCanvas.setProgress(90);
        }
        GameState.poseFlag = 0;
        if (!duringLoad) {
            GameCanvas.loadingDone();
        }
    }


    /**
     * Starts a new round with randomized parameters and a new path.
     * 
     * @param randomize if true, randomize trajectory parameters; if false, keep
     *                  existing
     */
    public static final void startCatchTurn(boolean randomize) {
        GameState.roundCount++;
        if (randomize) {
            // Range -100..100, masked to keep the remainder non-negative.
            GameState.meterPos = -100 + (GameState.random.nextInt() & 2147483647) % 201;
            GameState.curvature = -100 + (GameState.random.nextInt() & 2147483647) % 201;
            GameState.bonus = -100 + (GameState.random.nextInt() & 2147483647) % 201;
        }
        GameState.attacking = false;
        GameState.activeActor = 0;
        GameState.poseFlag = 0;
        // Target x is 32..96.
        GameState.baseX = 32 + (GameState.random.nextInt() & 2147483647) % 65;
        GameState.baseY = -30;
        normalizeParams();
        generatePath();
        GameState.sprites[0].animation.setFrame(4 + GameState.characterTypes[GameState.currentPlayer]);
        GameState.mainTimer = GameState.allocTimer(1000 + (GameState.random.nextInt() & 2147483647) % 1001, true, 1000, 1000, 0);
        GameState.extraTimer = GameState.allocTimer(0, false, 2, 1, GameState.difficulty);
        GameState.loadHitEffect("/f2.png");
    }


    /**
     * Checks whether the marker position lies within the target area.
     * 
     * @return true if within target, false otherwise
     */
    public static final boolean isInTarget() {
        if (GameState.bonus2 < 110) {
            return false;
        }
        if (GameState.bonus2 > 141) {
            return false;
        }
        if (GameState.objectX < 32) {
            return false;
        }
        // The inclusive box x 32..52, y 110..141 lies around the path end point (42, 128).
        if (GameState.objectX > 52) {
            return false;
        }
        return true;
    }


    /**
     * Normalizes speed, curvature, and detour parameters to predefined ranges.
     */
    public static final void normalizeParams() {
        GameState.meterPos = GameCanvas.absInt(GameState.meterPos);
        GameState.curvature = GameCanvas.absInt(GameState.curvature);
        GameState.bonus = GameCanvas.absInt(GameState.bonus);
        // Taken from the percentages before they are replaced by speeds and counts.
        GameState.difficulty = GameState.meterPos + GameState.curvature + GameState.bonus;
        if (GameState.meterPos < 33) {
            GameState.meterPos = 350;
        } else if (GameState.meterPos < 66) {
            GameState.meterPos = 500;
        } else {
            GameState.meterPos = 650;
        }
        // A percentage of 0..100 maps to 1..8, e.g. 50 gives 4.
        GameState.curvature = 1 + 7 * GameState.curvature / 100;
        GameState.bonus = 0 + 5 * GameState.bonus / 100;
        // Rounds odd values down, so bonus is 0, 2 or 4 and generatePath uses 3, 5 or 7 key
        // points.
        if (GameState.bonus % 2 == 1) {
            GameState.bonus--;
        }
    }


    /**
     * Generates the marker's path using spline interpolation. Creates key
     * points and interpolates them for smooth movement.
     */
    public static final void generatePath() {
        GameState.hitWidth = 0;
        int numKeyPoints = 3 + GameState.bonus;
        int[] xPoints = new int[numKeyPoints];
        int[] yPoints = new int[numKeyPoints];
        // Same point where sprites[1] and [2] are placed; the end point (42, 128) is
        // sprites[0] and the spot drawHitEffect marks.
        int startX = 96;
        int startY = 53;
        xPoints[0] = startX;
        yPoints[0] = startY;
        int fixedX = 64;
        // Curvature 1..8 lifts the control point from y = 40 up to y = -240.
        int fixedY = 80 - GameState.curvature * 160 / 4;
        xPoints[1] = fixedX;
        yPoints[1] = fixedY;
        int endX = 42;
        int endY = 128;
        xPoints[numKeyPoints - 1] = endX;
        yPoints[numKeyPoints - 1] = endY;
        for (int i = 2; i < numKeyPoints - 1; i++) {
            xPoints[i] = 16 + (GameState.random.nextInt() & 2147483647) % 33;
            yPoints[i] = 20 + (GameState.random.nextInt() & 2147483647) % 54;
        }
        int numPoints = 24;
        int[] x = splineInterpolate(xPoints, numPoints);
        int[] y = splineInterpolate(yPoints, numPoints);
        // The first 24 entries are x values and the next 24 are y values; updateFlight reads y as
        // positions[24 + index].
        GameState.positions = new int[numPoints * 2];
        for (int i = 0; i < x.length; i++) {
            GameState.positions[i] = x[i];
        }
        for (int i = 0; i < y.length; i++) {
            GameState.positions[i + numPoints] = y[i];
        }
        GameState.objectX = GameState.positions[0];
        GameState.bonus2 = GameState.positions[numPoints];
    }


    /**
     * Advances the marker toward its next waypoint, accumulating elapsed time
     * until a whole pixel of movement is reached.
     * 
     * @param deltaTime time elapsed since the last update
     */
    public static final void updateFlight(long deltaTime) {
        int startX = GameState.objectX;
        int startY = GameState.bonus2;
        int targetX, targetY;

        if (GameState.activeActor == 2) {
            targetX = GameState.baseX;
            targetY = GameState.baseY;
        } else if (GameState.activeActor == 1 && GameState.hitWidth < 23) {
            targetX = GameState.positions[GameState.hitWidth + 1];
            targetY = GameState.positions[24 + GameState.hitWidth + 1];
        } else {
            targetX = startX;
            targetY = startY;
            // Past the last waypoint, the marker keeps the direction from the previous waypoint to
            // its current position. hitWidth must be at least 1 here.
            startX = GameState.positions[GameState.hitWidth - 1];
            startY = GameState.positions[24 + GameState.hitWidth - 1];
        }
        int dx = targetX - startX;
        int dy = targetY - startY;
        int angle = -GameCanvas.angleOf(dx, dy);
        int v0x = GameCanvas.cosDeg(angle) * GameState.meterPos;
        int v0y = GameCanvas.sinDeg(angle) * -GameState.meterPos;
        // flightTimeX and flightTimeY accumulate elapsed time until it adds up to at least one whole pixel.
        GameState.flightTimeX = (int) (GameState.flightTimeX + deltaTime);
        GameState.flightTimeY = (int) (GameState.flightTimeY + deltaTime);
        int movementX = (v0x * GameState.flightTimeX) / 1000 / 1000;
        int movementY = (v0y * GameState.flightTimeY) / 1000 / 1000;
        if (v0x / 1000 != 0) {
            // Gives back only the time spent on whole pixels, so the remainder carries over. For
            // example, v0x = 500000 and 5 ms give 2 pixels, which use 4 ms and leave 1 ms.
            GameState.flightTimeX -= (short) ((movementX * 1000) / (v0x / 1000));
        } else {
            // A velocity component under 1000 would divide by zero, so its accumulator is dropped.
            GameState.flightTimeX = 0;
        }
        if (v0y / 1000 != 0) {
            GameState.flightTimeY -= (short) ((movementY * 1000) / (v0y / 1000));
        } else {
            GameState.flightTimeY = 0;
        }
        if (movementX == 0 && movementY == 0) {
            return;
        }

        GameState.objectX += movementX;
        GameState.bonus2 += movementY;
        if (GameState.activeActor == 1 && GameState.hitWidth < 23) {
            // Reaching the waypoint on either axis counts as passing it; the marker then snaps
            // onto the waypoint, and the time accumulators restart from zero.
            boolean passedTarget = (startX <= targetX && GameState.objectX >= targetX) || (startX >= targetX && GameState.objectX <= targetX)
                    || (startY <= targetY && GameState.bonus2 >= targetY) || (startY >= targetY && GameState.bonus2 <= targetY);
            if (passedTarget) {
                GameState.flightTimeX = 0;
                GameState.flightTimeY = 0;
                GameState.objectX = (short) targetX;
                GameState.bonus2 = (short) targetY;
                GameState.hitWidth++;
            }
        }
    }


    // Evaluates the cubic a + b*s + c*s^2 + d*s^3 in fixed point, with s taken in tenths from t.
    public static final int evaluateCurve(int t, int a, int b, int c, int d) {
        // Only eleven positions are possible: t is cut to whole tenths, and 1000 or more takes the
        // default branch, which is the end of the segment (s = 1). Each term is divided
        // separately, so each truncates on its own.
        switch (10 * t / 1000) {
            case 0:
                return a / 1000;
            case 1:
                return a / 1000 + 1 * b / 10000 + 1 * c / 100000 + 1 * d / 1000000;
            case 2:
                return a / 1000 + 2 * b / 10000 + 4 * c / 100000 + 8 * d / 1000000;
            case 3:
                return a / 1000 + 3 * b / 10000 + 9 * c / 100000 + 27 * d / 1000000;
            case 4:
                return a / 1000 + 4 * b / 10000 + 16 * c / 100000 + 64 * d / 1000000;
            case 5:
                return a / 1000 + 5 * b / 10000 + 25 * c / 100000 + 125 * d / 1000000;
            case 6:
                return a / 1000 + 6 * b / 10000 + 36 * c / 100000 + 216 * d / 1000000;
            case 7:
                return a / 1000 + 7 * b / 10000 + 49 * c / 100000 + 343 * d / 1000000;
            case 8:
                return a / 1000 + 8 * b / 10000 + 64 * c / 100000 + 512 * d / 1000000;
            case 9:
                return a / 1000 + 9 * b / 10000 + 81 * c / 100000 + 729 * d / 1000000;
            default:
                return d / 1000 + c / 1000 + b / 1000 + a / 1000;
        }
    }


    // Fixed-point natural cubic spline through the points, sampled to numPoints values.
    public static final int[] splineInterpolate(int[] points, int numPoints) {
        // Needs at least two points, since points[1] and pivots[n - 1] are read unconditionally.
        int n = points.length - 1;
        int[] pivots = new int[n + 1];
        int[] rhs = new int[n + 1];
        int[] slopes = new int[n + 1];
        pivots[0] = 500;
        for (int i = 1; i < n; i++) {
            pivots[i] = 1000000 / (4000 - pivots[i - 1]);
        }
        pivots[n] = 1000000 / (2000 - pivots[n - 1]);

        rhs[0] = 3 * (points[1] - points[0]) * pivots[0];
        for (int i = 1; i < n; i++) {
            // Forward sweep of a tridiagonal solve in thousandths; pivots holds the scaled pivots,
            // e.g. pivots[1] = 1000000 / (4000 - 500) = 285.
            rhs[i] = (3000 * (points[i + 1] - points[i - 1]) - rhs[i - 1]) * pivots[i] / 1000;
        }
        rhs[n] = (3000 * (points[n] - points[n - 1]) - rhs[n - 1]) * pivots[n] / 1000;

        slopes[n] = rhs[n];
        for (int j = n - 1; j >= 0; j--) {
            // Back substitution; slopes[i] ends up as the slope at key point i, scaled by 1000, and
            // feeds the b, c and d terms below.
            slopes[j] = (rhs[j] * 1000 - pivots[j] * slopes[j + 1]) / 1000;
        }

        int[] result = new int[numPoints];
        int idx = 0;
        for (int i = 0; i < n; i++) {
            // Each segment gets numPoints / n samples. With 3, 5 or 7 key points and 24 samples
            // that is 12, 6 or 4 per segment, which fills the array exactly.
            for (int j = 0; j < numPoints / n; j++) {
                // Position within the segment in thousandths, e.g. n = 4 and j = 3 gives 500;
                // evaluateCurve then rounds it down to tenths.
                int t = (j * n * 1000) / numPoints;
                int a = points[i] * 1000;
                int b = slopes[i];
                int c = 3000 * (points[i + 1] - points[i]) - 2 * slopes[i] - slopes[i + 1];
                int d = 2000 * (points[i] - points[i + 1]) + slopes[i] + slopes[i + 1];
                result[idx++] = evaluateCurve(t, a, b, c, d);
            }
        }
        // Pads any samples left over when numPoints is not a multiple of n; the last sample is
        // always the final key point.
        for (int i = idx; i < numPoints - 1; i++) {
            result[i] = points[n];
        }
        result[numPoints - 1] = points[n];
        return result;
    }


    /**
     * Renders either the parameter overview or the flight scene, depending on
     * the current screen state.
     * 
     * @param g The Graphics object to render on.
     */
    public static final void drawThrowGame(Graphics g) {
        GameState.fillBackground(g, 4771053);
        GameState.drawParticles(g);
        if (GameState.phase == 0) {
            GameState.fillRegion(g, 96, 5, 2409164);
            GameState.fillRegion(g, 101, 5, 9748020);
            GameState.fillRegion(g, 106, 54, 11326036);
            GameState.fillRegion(g, 116, 40, 9748020);
            GameState.fillRegion(g, 121, 5, 14456364);
            GameState.fillRegion(g, 126, 22, 16035396);
            g.setClip(0, 0, 128, 160);
            GameState.drawGauge(g, GameCanvas.absInt(GameState.meterPos), 32, 10, true, 16737894, false, 0, 0, 0);
            GameState.drawGauge(g, GameCanvas.absInt(GameState.curvature), 57, 10, true, 16776960, false, 0, 0, 0);
            GameState.drawGauge(g, GameCanvas.absInt(GameState.bonus), 83, 10, true, 65535, false, 0, 0, 0);
            // The sprite is only drawn when the panel stops short of x = 112.
            if (10 + GameState.boxWidth <= 112) {
                GameState.sprites[1].draw(g, 112, 137);
            }
            GameState.drawFrame(g, 0, 10, 80, GameState.boxWidth, 80, -1, 30);
            // Each swatch uses the same colour as the matching number drawn at the top.
            g.setColor(16737894);
            g.fillRect(20, 106, 5, 5);
            g.setColor(16776960);
            g.fillRect(20, 120, 5, 5);
            g.setColor(65535);
            g.fillRect(20, 133, 5, 5);
            GameCanvas.drawTextLine(g, 47, 31, 106, Graphics.VCENTER | Graphics.LEFT);
            GameCanvas.drawTextLine(g, 48, 31, 120, Graphics.VCENTER | Graphics.LEFT);
            GameCanvas.drawTextLine(g, 49, 31, 133, Graphics.VCENTER | Graphics.LEFT);
            GameState.drawHudFrame(g, 64, 160, (byte) 0, Graphics.BOTTOM | Graphics.HCENTER);
            GameState.drawTimer(g, GameState.mainTimer, 64, 151, Graphics.VCENTER | Graphics.RIGHT, 1, -1);
        } else {
            g.setClip(0, 40, 128, 120);
            g.setColor(2409164);
            g.fillArc(-64, 40, 256, 80, 0, 360);
            // The second arc is clipped 2 pixels lower, so the first one shows only as a thin rim.
            g.setClip(0, 42, 128, 122);
            g.setColor(11326036);
            g.fillArc(-64, 42, 256, 80, 0, 360);
            g.setClip(0, 0, 128, 160);
            g.setColor(16035396);
            g.fillArc(-64, 52, 256, 160, 0, 360);
            g.setClip(0, 0, 128, 160);
            g.setColor(14456364);
            int y = 72;
            switch (GameState.sprites[1].type) {
                case 0:
                    y = 86;
                    break;
                case 1:
                    y = 79;
                    break;
                case 2:
                    y = 72;
                    break;
                case 3:
                    y = 70;
                    break;
                default:
                    break;
            }
            g.fillArc(96, y, 49, 20, 0, 360);
            if (GameState.poseFlag == 0) {
                GameState.drawSprite(g, GameState.sprites[1], 7, 6);
            } else {
                GameState.drawSprite(g, GameState.sprites[2], 7, 6);
            }
            GameState.drawSprite(g, GameState.sprites[0], 7, 6);
            // The image is centred on the marker position.
            g.drawImage(GameState.background2, GameState.objectX, GameState.bonus2, Graphics.VCENTER | Graphics.HCENTER);
            if (GameState.activeActor == 2) {
                GameState.drawHitEffect(g, 42, 128);
            }
            GameState.drawHudFrame(g, 128, 0, (byte) 1, Graphics.TOP | Graphics.RIGHT);
            GameState.drawTimer(g, GameState.extraTimer, 102, 9, Graphics.VCENTER | Graphics.HCENTER, 1, -1);
        }
    }


    public static final void updateThrowGame(long delta) {
        if (GameState.roundPhase == 2) {
            GameState.freeAllTimers();
            // In modes 0 and 2, the phase alternates between 0 and 1 each time roundPhase 2 is entered.
            // Mode 3 keeps its phase.
            if (GameState.mode == 0 || GameState.mode == 2) {
                if (GameState.phase == 1) {
                    GameState.phase = 0;
                } else {
                    GameState.phase = 1;
                }
            }
            if (GameState.phase == 0) {
                TextFormatter.createThrowSprites(false);
                // Masking the sign bit keeps the modulo non-negative, so each value lands in
                // -100..100 inclusive.
                GameState.meterPos = -100 + (GameState.random.nextInt() & 0x7FFFFFFF) % 201;
                GameState.curvature = -100 + (GameState.random.nextInt() & 0x7FFFFFFF) % 201;
                GameState.bonus = -100 + (GameState.random.nextInt() & 0x7FFFFFFF) % 201;
                GameState.mainTimer = GameState.startTimer(5);
            } else if (GameState.mode == 3) {
                TextFormatter.startCatchTurn(true);
            } else {
                TextFormatter.startCatchTurn(false);
            }
        }
        if ((GameState.attacking) && (GameState.phase == 1) && (GameState.sprites[0] != null)) {
            GameState.sprites[0].update(delta);
        }
        if (GameState.roundPhase == 5) {
            // A press of key 4 or 5 ends the current step. In phase 0, expiry of the first timer
            // does the same.
            if ((GameState.consumeKey(4)) || (GameState.consumeKey(5)) || ((GameState.phase == 0) && (GameState.timerDone[GameState.mainTimer]))) {
                if (GameState.phase == 0) {
                    GameState.pauseCurrentSound();
                    if (GameState.mode == 0) {
                        // The current character stays enabled only if it is first in turnOrder and
                        // more than one player is enabled.
                        if ((GameState.turnOrder[0] != GameState.currentPlayer) || (GameState.countEnabled() == 1)) {
                            GameState.disablePlayer(GameState.currentPlayer);
                        }
                        if (GameState.countEnabled() > 0) {
                            GameState.startBanner(46, -1);
                        }
                        GameState.roundPhase = 6;
                        return;
                    }
                    if (GameState.mode == 2) {
                        // This is the same rule as mode 0, applied to the first member of
                        // startingTeam (the team that started) with two enabled players as the
                        // threshold.
                        if ((GameState.teams[GameState.startingTeam][0] != GameState.currentPlayer) || (GameState.countEnabled() == 2)) {
                            GameState.disablePlayer(GameState.currentPlayer);
                        }
                        if (GameState.countEnabled() >= 2) {
                            GameState.startBanner(46, -1);
                        }
                        GameState.roundPhase = 6;
                    }
                    return;
                }
                if ((GameState.phase == 1) && (!GameState.attacking)) {
                    GameState.sprites[0].animation.restart();
                    GameState.sprites[0].animation.setLoop(true);
                    GameState.attacking = true;
                }
            }
            if (GameState.phase == 0) {
                GameState.updateTimer(GameState.mainTimer, delta);
                GameState.meterPos = GameState.stepValue(GameState.meterPos, delta, 650);
                GameState.curvature = GameState.stepValue(GameState.curvature, delta, 475);
                GameState.bonus = GameState.stepValue(GameState.bonus, delta, 300);
                return;
            }
            // Actor 0 waits for the first timer before play passes to actor 1.
            if (GameState.activeActor == 0) {
                GameState.updateTimer(GameState.mainTimer, delta);
                if (!GameState.timerDone[GameState.mainTimer]) {
                    return;
                }
                GameState.poseFlag = 1;
                GameState.activeActor = 1;
            }
            // The hit counts only once the attack animation has finished and isInTarget confirms
            // contact. Until then, the flight keeps updating.
            if ((GameState.activeActor != 2) && (GameState.attacking) && (!GameState.sprites[0].animation.isRunning()) && (TextFormatter.isInTarget())) {
                GameState.activeActor = 2;
            } else {
                TextFormatter.updateFlight(delta);
            }
            if (GameState.activeActor == 2) {
                GameState.updateTimer(GameState.extraTimer, delta);
                GameState.updateHitEffect(delta);
            }
            // The round ends once the thrown object has left the 128x160 screen
            if (((GameState.activeActor == 2) || (GameState.hitWidth >= 23))
                    && (GameState.objectX + GameState.background2.getWidth() < 0 || GameState.objectX - GameState.background2.getWidth() > 128
                    || GameState.bonus2 + GameState.background2.getHeight() < 0 || GameState.bonus2 - GameState.background2.getHeight() > 160)
                    && ((GameState.activeActor == 2 && GameState.timerDone[GameState.extraTimer]) || GameState.activeActor == 1)) {
                // A landed hit, which is actor 2, is recorded through the team in mode 2 and
                // through the character otherwise.
                if (GameState.activeActor == 2 && GameState.mode == 2) {
                    GameState.addTeamScore(GameState.currentTeam, GameState.difficulty);
                } else if (GameState.activeActor == 2) {
                    GameState.addScore(GameState.currentPlayer, GameState.difficulty);
                }
                if (GameState.mode == 3) {
                    if (GameState.roundCount == 3) {
                        GameState.disablePlayer(GameState.currentPlayer);
                    } else {
                        if (GameState.activeActor == 2) {
                            GameState.startBanner(29, -1);
                        } else {
                            GameState.startBanner(45, -1);
                        }
                    }
                } else if (GameState.countEnabled() > 1 && GameState.mode == 0) {
                    // Hands the turn to the entry before the current character in turnOrder.
                    for (int i = 0; i < GameState.playerCount; i++) {
                        if (GameState.turnOrder[i] == GameState.currentPlayer) {
                            GameState.currentPlayer = GameState.turnOrder[i - 1];
                        }
                    }
                    GameState.startBanner(123, -1);
                } else if (GameState.countEnabled() > 2 && GameState.mode == 2) {
                    GameState.currentTeam = GameState.invert(GameState.currentTeam);
                    GameState.startBanner(123, -1);
                } else {
                    GameState.disablePlayer(GameState.currentPlayer);
                }
                if (GameState.activeActor == 2) {
                    GameState.startSound(10);
                } else {
                    GameState.startSound(13);
                }
                GameState.roundPhase = 6;
            }
        }
    }


    public static final void initMeterGame(boolean initAssets) {
        if (initAssets) {
            GameCanvas.setProgress(10);
            GameState.loadDigitFont(0);
            GameCanvas.setProgress(20);
            GameState.loadHudIcons(new byte[]{2});
            GameCanvas.setProgress(30);
            GameState.loadGaugeImages();
            GameCanvas.setProgress(40);
            GameState.player = Sprite.create(1, 256, 2);
            GameState.spriteBounds = GameState.player.animation.frameData;
            GameState.player.setPosition(64, 128);
            GameCanvas.setProgress(50);
            GameState.enemy = Sprite.create(1, 256, 3);
            GameState.spriteBounds = GameState.enemy.animation.frameData;
            GameState.enemy.setPosition(64, 128);
            GameCanvas.setProgress(60);
            GameState.ally = Sprite.create(1, 256, 4);
            GameState.spriteBounds = GameState.ally.animation.frameData;
            GameState.ally.setPosition(64, 128);
            GameState.ally.animation.start();
            System.gc();
            GameCanvas.setProgress(70);
            GameState.createParticles(0, 128, 53, 3, true);
            try {
                GameState.background2 = Image.createImage("/o1.png");
            } catch (Exception ex) {
            }
            GameCanvas.setProgress(80);
            GameState.loadSound(10, "a10.mid");
            GameState.loadSound(13, "a13.mid");
        }
        GameState.meterDirection = -1;
        GameState.firstSpeed = 65;
        GameState.secondSpeed = 65;
        GameState.baseFirstSpeed = GameState.firstSpeed;
        GameState.baseSecondSpeed = GameState.secondSpeed;
        GameState.missWidth = 70;
        GameState.savedSpacing = 0;
        if (GameState.mode == 2) {
            // Mode 2 uses 75% of the spacing: 70*75/100 = 52, which gives a target width of 48.
            GameState.missWidth = GameState.missWidth * 75 / 100;
        }
        GameState.meterLevel = 1;
        GameState.meterPos = 1;
        GameState.canExit = false;
        TextFormatter.randomizeTarget();
        GameState.phase = 1;
        GameState.activeActor = 1;
        GameState.groupTurn = 1;
        GameState.playerTurn = 1;
        GameState.timeoutCount = 0;
        GameState.bonus = 100;
        GameState.totalScore = 0;
        GameState.hitStreak = 0;
        GameState.hitStage = 0;
        GameState.missStreak = 0;
        GameState.missTimer = 0;
        TextFormatter.resetSprites();
    }


    public static final void resetSprites() {
        GameState.player.animation.setFrame(14);
        GameState.enemy.animation.setFrame(41);
        GameState.ally.animation.setFrame(15);
    }


    public static final void randomizeTarget() {
        GameState.targetWidth = 100 - GameState.missWidth;
        // Masking the sign bit keeps the modulo non-negative. The start is 0..(100 - targetWidth),
        // so the zone never passes 100. For example, missWidth 70 gives width 30 and a start of
        // 0..70.
        GameState.targetStart = 0 + (GameState.random.nextInt() & 0x7FFFFFFF) % (100 - GameState.targetWidth - 0 + (1));

    }


    public static final void releaseMeterGame() {
        GameState.spriteBounds = null;
    }


    public static final void drawMeterGame(Graphics g) {
        g.setClip(0, 0, 128 - 0, 53 - 0);
        g.setColor(8970495);
        g.fillRect(0, 0, 128 - 0, 53 - 0);
        GameState.drawParticles(g);
        g.setClip(0, 0, 128 - 0, 160 - 0);
        int tileCount;
        // The tile count rounds up to cover all 128 columns. For example, a width of 48 gives 3
        // tiles. Tiles sit with their bottom on y = 53, the lower edge of the sky band.
        tileCount = 128 / GameState.background2.getWidth();
        if (128 % GameState.background2.getWidth() != 0) {
            tileCount++;
        }
        for (int tile = 0; tile < tileCount; tile++) {
            g.drawImage(GameState.background2, GameState.background2.getWidth() * tile, 53 - GameState.background2.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(9944887);
        g.setClip(0, 53, 128 - 0, 107);
        g.fillRect(0, 53, 128 - 0, 107);
        g.setColor(11129170);
        // The ellipse's center is at x = -42 + 212/2 = 64, the middle of the screen.
        g.fillArc(-42 + (0), 48,
                212, 107, 0, 360);
        g.setClip(0, 0, 128 - 0, 160 - 0);
        switch (GameState.activeActor) {
            case 0:
            case 1:
                TextFormatter.drawShadow(g);
                GameState.player.draw(g);
                break;
            case 2:
                TextFormatter.drawShadow(g);
                GameState.enemy.draw(g);
                break;
            case 3:
                TextFormatter.drawShadow(g);
                GameState.ally.draw(g);
                break;
        }
        GameState.drawGauge(g, GameState.meterPos, 104, 25, true,
                14872585, true, GameState.targetStart, GameState.targetStart + GameState.targetWidth, 15409414);
        GameState.drawHudFrame(g, 75, 0, (byte) 2, Graphics.TOP | Graphics.LEFT);
        // The offset centers the number vertically in the 18-pixel header row.
        GameCanvas.drawNumber(g, GameState.bonus, 92, 0
                + (18 - GameState.fontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
        if (GameState.hitStage == 9 && GameState.mode == 3) {
            GameState.drawNumber(g, GameState.totalScore, 64, 40, Graphics.TOP | Graphics.HCENTER, 0);
        }
        if (GameState.hitStage != 9 && !GameState.canExit) {
            int timer;
            // Phase 1 shows the first timer, and later phases show the second.
            if (GameState.phase == 1) {
                timer = GameState.mainTimer;
            } else {
                timer = GameState.extraTimer;
            }
            GameState.drawTimer(g, timer, 64, 40, Graphics.TOP | Graphics.HCENTER, 2, 0);
        }
        if ((GameState.phase == 1 || GameState.phase == 2) && !GameState.canExit) {
            if (GameState.missTimer != 0) {
                GameCanvas.drawTextBlock(g, 45, 0, 80, 128 - 0, 160 - 0, 0, Graphics.VCENTER | Graphics.HCENTER);
            }
        }
    }


    public static final void drawShadow(Graphics g) {
        GameState.spriteBounds = GameState.player.animation.frameData;
        g.setColor(9944887);
        // The shadow is an ellipse centered at (64, 128), as wide as the player's frame and a
        // quarter as tall. For example, a width of 40 gives a 40x10 ellipse at (44, 123). The
        // player's frame data is used whichever sprite is drawn.
        g.fillArc(64 - GameState.spriteBounds[2] / 2,
                128 - GameState.spriteBounds[2] / 8,
                GameState.spriteBounds[2], GameState.spriteBounds[2] / 4, 0, 360);
    }


    public static final void updateMeterGame(long delta) {
        if (GameState.roundPhase == 2) {
            GameState.extraTimer = GameState.freeTimer(GameState.extraTimer);
            GameState.freeTimer(GameState.mainTimer);
            GameState.mainTimer = GameState.startTimer(10);
        }
        // endRound sets roundPhase 4 only in mode 3. Mode 3 therefore restarts once roundPhase is back
        // at 5, and other modes restart at roundPhase 3.
        if ((GameState.mode == 3 && GameState.phase == 4 && GameState.roundPhase == 5) || (GameState.mode != 3 && GameState.phase == 4 && GameState.roundPhase == 3)) {
            GameState.phase = 1;
            GameState.activeActor = 1;
            GameState.freeTimer(GameState.mainTimer);
            GameState.mainTimer = GameState.startTimer(10);
            // A won round restarts with harder settings, and a lost round restarts with the saved
            // ones.
            TextFormatter.restartRound(GameState.wonRound);
        }
        if (GameState.roundPhase == 5) {
            if (GameState.missTimer > 0) {
                GameState.missTimer = (int) (GameState.missTimer - delta);
            } else {
                GameState.missTimer = 0;
            }
            if (GameState.phase == 3) {
                // endDelay counts milliseconds in phase 3. The result is recorded only after 2000
                // ms have passed.
                if (GameState.endDelay < 2000) {
                    GameState.endDelay = (int) (GameState.endDelay + delta);
                } else {
                    GameState.startSound(10);
                    if (GameState.mode == 3) {
                        GameState.setScore(GameState.currentPlayer, GameState.totalScore);
                        if (GameState.meterLevel == 10) {
                            GameState.disablePlayer(GameState.currentPlayer);
                            GameState.roundPhase = 6;
                        } else {
                            TextFormatter.endRound(true);
                        }
                    } else if (GameState.mode == 0) {
                        GameState.setScore(GameState.currentPlayer, GameState.bonus);
                        if (GameState.countEnabled() == 1) {
                            GameState.disablePlayer(GameState.currentPlayer);
                        } else if (GameState.playerTurn == GameState.countEnabled()) {
                            GameState.playerTurn = 1;
                            if (GameState.meterLevel == 10) {
                                for (byte i = 0; i < GameState.playerCount; i++) {
                                    GameState.disablePlayer(i);
                                }
                            } else {
                                TextFormatter.endRound(true);
                            }
                        } else {
                            TextFormatter.endRound(false);
                            GameState.playerTurn++;
                        }
                        GameState.roundPhase = 6;
                    } else if (GameState.mode == 2) {
                        GameState.setTeamScore(GameState.currentTeam, GameState.bonus);
                        if (GameState.countEnabled() == 2) {
                            GameState.disablePlayer(GameState.teams[GameState.currentTeam][0]);
                            GameState.disablePlayer(GameState.teams[GameState.currentTeam][1]);
                        } else if (GameState.groupTurn == 2) {
                            if (GameState.meterLevel == 10) {
                                GameState.disablePlayer(GameState.teams[0][0]);
                                GameState.disablePlayer(GameState.teams[0][1]);
                                GameState.disablePlayer(GameState.teams[1][0]);
                                GameState.disablePlayer(GameState.teams[1][1]);
                            } else {
                                TextFormatter.endRound(true);
                                GameState.groupTurn = 1;
                            }
                        } else if (GameState.groupTurn == 1) {
                            TextFormatter.endRound(false);
                            GameState.groupTurn++;
                        }
                        GameState.roundPhase = 6;
                    }
                }
            }
            TextFormatter.handlePress();
            if (GameState.phase == 1 && !GameState.canExit) {
                TextFormatter.updateMeterAndTimer(delta, GameState.firstSpeed, GameState.mainTimer);
            }
            if (GameState.phase == 2 && !GameState.canExit) {
                TextFormatter.updateMeterAndTimer(delta, GameState.secondSpeed, GameState.extraTimer);
            }
            switch (GameState.activeActor) {
                case 0:
                case 1:
                    GameState.player.update(delta);
                    break;
                case 2:
                    GameState.enemy.update(delta);
                    break;
                case 3:
                    GameState.ally.update(delta);
                    break;
            }

        }
    }


    public static final void updateMeterAndTimer(long delta, int speed, int timerIndex) {
        TextFormatter.moveMeter(delta);
        GameState.updateTimer(timerIndex, delta);
        GameState.currentTimerValue = GameState.timerValues[timerIndex];
        if (GameState.timerDone[timerIndex]) {
            GameState.canExit = true;
            if (GameState.mode == 3) {
                GameState.disablePlayer(GameState.currentPlayer);
            } else if (GameState.mode == 0) {
                // When playerTurn matches the enabled count and only two players remain, every player
                // is disabled.
                if (GameState.playerTurn == GameState.countEnabled() && GameState.countEnabled() == 2) {
                    for (byte i = 0; i < GameState.playerCount; i++) {
                        GameState.disablePlayer(i);
                    }
                } else {
                    GameState.timeoutCount++;
                    if (GameState.countEnabled() != 0) {
                        if (GameState.playerTurn == GameState.countEnabled()) {
                            if (GameState.meterLevel == 10) {
                                for (byte i = 0; i < GameState.playerCount; i++) {
                                    GameState.disablePlayer(i);
                                }
                            } else {
                                GameState.disablePlayer(GameState.currentPlayer);
                                GameState.playerTurn = 1;
                                TextFormatter.endRound(true);
                            }
                        } else {
                            GameState.disablePlayer(GameState.currentPlayer);
                            TextFormatter.endRound(false);
                        }
                    }
                }
            } else if (GameState.mode == 2) {
                GameState.timeoutCount++;
                int otherTeam = 0;
                // otherTeam is always the other of teams 0 and 1.
                if (GameState.currentTeam == 0) {
                    otherTeam = 1;
                }
                if (GameState.currentTeam == 1) {
                    otherTeam = 0;
                }
                GameState.disablePlayer(GameState.teams[GameState.currentTeam][0]);
                GameState.disablePlayer(GameState.teams[GameState.currentTeam][1]);
                if (GameState.groupTurn == 2) {
                    GameState.disablePlayer(GameState.teams[otherTeam][0]);
                    GameState.disablePlayer(GameState.teams[otherTeam][1]);
                } else {
                    TextFormatter.endRound(false);
                }
            }
            GameState.startSound(13);
            GameState.roundPhase = 6;
        }
    }


    public static final void advanceLevel() {
        if (GameState.hitStage == 5) {
            GameState.firstTime = GameState.timerValues[GameState.mainTimer];
            // This narrows the target zone to 75% of its current width, with integer truncation.
            // For example, missWidth 70 gives width 30 and narrowedHundredths 2250, so missWidth
            // becomes 100 - 22 = 78 and the width 22.
            int narrowedHundredths = (100 - GameState.missWidth) * 75;
            // The pre-narrowing spacing is kept in savedSpacing so that restartRound can restore it.
            GameState.savedSpacing = GameState.missWidth;
            GameState.missWidth = 100 - narrowedHundredths / 100;
            TextFormatter.randomizeTarget();
            if (GameState.phase == 1) {
                GameState.phase++;
            }
            GameState.meterPos = 1;
            GameState.currentTimerValue = 0;
            GameState.canExit = false;
        }
        if (GameState.hitStage == 9) {
            GameState.canExit = true;
            if (GameState.mode == 3) {
                GameState.secondTime = GameState.timerValues[GameState.extraTimer];
                // Integer division runs before the multiply, so fractions are lost. For example,
                // bonus 100 over a time sum of 30 gives 3*10 = 30.
                GameState.totalScore += GameState.bonus / (GameState.firstTime + GameState.secondTime) * 10;
            }
            GameState.phase = 3;
            GameState.ally.animation.start();
        }
    }


    // A press inside the target zone advances the stage; two misses in a row step it back
    public static final void handlePress() {
        int result;
        if (((GameState.phase == 1) || (GameState.phase == 2)) && (!GameState.canExit) && ((GameState.consumeKey(4)) || (GameState.consumeKey(5)))) {
            // The result is assigned before the comparison. Any hit, whatever its streak, clears
            // the miss message.
            if ((result = TextFormatter.checkTarget()) != -1) {
                GameState.missTimer = 0;
            }
            // Only the first hit of a streak advances the stage. handlePress then resets the
            // streak, so the next hit counts as 1 again.
            if (result == 1) {
                GameState.hitStreak = 0;
                GameState.missStreak = 0;
                GameState.hitStage++;
                TextFormatter.setAnimation(GameState.hitStage, true);
                return;
            }
            if (result == -1) {
                GameState.missStreak++;
                // Every second consecutive miss steps the stage back. It never drops below 0, and
                // never from stage 5, which is where the second phase begins.
                if (GameState.missStreak == 2) {
                    GameState.missStreak = 0;
                    if (GameState.hitStage != 5 && GameState.hitStage != 0) {
                        GameState.hitStage--;
                        TextFormatter.setAnimation(GameState.hitStage, false);
                    }
                }
                // This is a countdown in milliseconds. updateMeterGame reduces it by delta, and
                // drawMeterGame shows the miss text while it is nonzero.
                GameState.missTimer = 1000;
            }
        }
    }


    public static final void endRound(boolean win) {
        GameState.startBanner(19, -1);
        if (GameState.mode == 3) {
            GameState.roundPhase = 4;
        }
        GameState.ally.animation.stop();
        GameState.phase = 4;
        GameState.wonRound = win;
    }


    public static final void restartRound(boolean won) {
        if (!won) {
            // After a lost round, the speeds return to the saved base. The narrowing from
            // advanceLevel is undone only if savedSpacing was set.
            GameState.firstSpeed = GameState.baseFirstSpeed;
            GameState.secondSpeed = GameState.baseSecondSpeed;
            if (GameState.phase == 1) {
                if (GameState.savedSpacing != 0) {
                    GameState.missWidth = GameState.savedSpacing;
                }
                TextFormatter.randomizeTarget();
            }
        } else {
            // meterLevel counts won restarts. At 10, updateMeterGame and updateMeterAndTimer disable
            // all players instead of starting another round.
            GameState.meterLevel++;
            GameState.bonus += 50;
            GameState.firstSpeed = GameState.baseFirstSpeed;
            GameState.secondSpeed = GameState.baseSecondSpeed;
            // On a won round, both speeds grow by 10% with truncation, for example 65*11/10 = 71.
            // They are then saved in baseFirstSpeed and baseSecondSpeed as the new base.
            GameState.firstSpeed = GameState.firstSpeed * 11 / 10;
            GameState.secondSpeed = GameState.secondSpeed * 11 / 10;
            GameState.baseFirstSpeed = GameState.firstSpeed;
            GameState.baseSecondSpeed = GameState.secondSpeed;
            GameState.missWidth = GameState.savedSpacing;
            // The spacing grows by 10% from the value saved in savedSpacing, for example 70 becomes 77.
            // If it reaches 100, the target width would drop to zero or below, so it falls back to
            // savedSpacing.
            GameState.missWidth = GameState.missWidth * 11 / 10;
            if (GameState.missWidth >= 100) {
                GameState.missWidth = GameState.savedSpacing;
            }
            // The new round's spacing is its base, which a lost turn restores.
            GameState.savedSpacing = GameState.missWidth;
            TextFormatter.randomizeTarget();
        }
        GameState.hitStreak = 0;
        GameState.canExit = false;
        GameState.phase = 1;
        GameState.meterPos = 1;
        GameState.endDelay = 0;
        GameState.currentTimerValue = 0;
        GameState.missStreak = 0;
        GameState.hitStage = 0;
        TextFormatter.resetSprites();
        GameState.missTimer = 0;
    }


    public static final int checkTarget() {
        // Both bounds are inclusive. A miss returns -1; a hit returns the running hit streak.
        if (GameState.meterPos < GameState.targetStart || GameState.meterPos > GameState.targetStart + GameState.targetWidth) {
            return -1;
        }
        GameState.hitStreak++;
        if (GameState.hitStreak != 1) {
            TextFormatter.randomizeTarget();
        }
        return GameState.hitStreak;
    }


    public static final void setAnimation(byte stage, boolean forward) {
        switch (stage) {
            case 0:
                GameState.player.animation.setFrame(14);
                break;
            case 1:
                GameState.player.animation.setFrame(39);
                break;
            case 2:
                GameState.player.animation.setFrame(40);
                break;
            case 3:
                GameState.enemy.animation.setFrame(41);
                break;
            case 4:
                GameState.enemy.animation.setFrame(42);
                break;
            case 5:
                GameState.ally.animation.setFrame(15);
                break;
            case 6:
                GameState.ally.animation.setFrame(43);
                break;
            case 7:
                GameState.ally.animation.setFrame(44);
                break;
            case 8:
                GameState.ally.animation.setFrame(45);
                break;
            case 9:
                GameState.ally.animation.setFrame(16);
                break;
        }
        if ((stage == 3) && (forward)) {
            // When stages are reached by pressing, stage 3 hands the scene to the enemy sprite and
            // stage 5 to the ally sprite.
            GameState.activeActor = 2;
        }
        if ((stage == 5) && (forward)) {
            GameState.activeActor = 3;
        }
        // Stepping back from stage 3 to stage 2 returns the scene to the player sprite.
        if ((stage == 2) && (!forward)) {
            GameState.activeActor = 1;
        }
        // Stage 5 starts a fresh second timer for phase 2 before advanceLevel moves the phase on.
        if ((stage == 5) && (forward)) {
            GameState.freeTimer(GameState.extraTimer);
            GameState.extraTimer = GameState.startTimer(10);
        }
        if (forward) {
            // Stage 5 moves to the narrower second phase, and stage 9 finishes with phase 3. Any
            // other pressed stage only moves the target.
            if ((stage == 5) || (stage == 9)) {
                GameState.canExit = true;
                TextFormatter.advanceLevel();
            } else {
                TextFormatter.randomizeTarget();
            }
        }
    }


    // Moves the meter cursor back and forth between 0 and 100
    public static final void moveMeter(long delta) {
        computeMeterStep(delta);
        // The step is taken in whole time-based units, scaled by 100/44 and signed by meterDirection.
        // For example, 3 units give 3*100/44 = 6 meter points, added when meterDirection is 1 and
        // subtracted when it is -1.
        GameState.meterPos += GameState.bonus2 * 100 / 44 * GameState.meterDirection;
        // Hitting either end clamps the cursor and reverses meterDirection, so meterPos stays within
        // 0..100.
        if (GameState.meterPos <= 0) {
            GameState.meterPos = 0;
            GameState.meterDirection = 1;
            return;
        }
        if (GameState.meterPos >= 100) {
            GameState.meterPos = 100;
            GameState.meterDirection = -1;
        }
    }


    // Turns elapsed time into whole movement steps and keeps the leftover time
    public static final void computeMeterStep(long delta) {
        int speed;
        if (GameState.phase == 1) {
            speed = GameState.firstSpeed;
        } else {
            speed = GameState.secondSpeed;
        }
        // Leftover milliseconds carry into the next frame, so short frames still add up to
        // movement. For example, with speed 65 and 40 ms, movement is 65*40/1000 = 2. The
        // remainder then drops by 2*1000/65 = 30, leaving 10 ms.
        GameState.moveRemainder = (int) (GameState.moveRemainder + delta);
        int movement = speed * GameState.moveRemainder / 1000;
        // A speed of zero would divide by zero. The remainder is dropped instead, and bonus2
        // becomes 0.
        if (speed != 0) {
            GameState.moveRemainder -= (short) (movement * 1000 / speed);
        } else {
            GameState.moveRemainder = 0;
        }
        GameState.bonus2 = movement;
    }


    public static final void initDropGame(boolean initAssets) {
        int i;
        byte entryCount;
        entryCount = 0;
        switch (GameState.mode) {
            case 0:
                entryCount = GameState.playerCount;
                break;
            case 2:
                entryCount = 2;
                break;
            case 3:
                entryCount = 3;
        }
        // There is one zeroed row per entry: playerCount rows in mode 0, 2 in mode 2, 3 in mode 3,
        // and none in other modes.
        GameState.drops = new int[entryCount][2];
        for (i = 0; i < entryCount; i++) {
            GameState.drops[i][0] = 0;
            GameState.drops[i][1] = 0;
        }
        if (GameState.mode == 3) {
            GameState.loadHudIcons((byte[]) null);
            // A modulo of 1 is always 0, so bonus is always 30. In the same way, secondSpeed below
            // is always 85.
            GameState.bonus = 30 + (GameState.random.nextInt() & 0x7FFFFFFF) % 1;
            GameState.bonusTotal = 0;
            GameState.groundShift = -18;
        } else {
            GameState.groundShift = 0;
            // The first speed is 0..40 inclusive.
            GameState.firstSpeed = 0 + (GameState.random.nextInt() & 0x7FFFFFFF) % 41;
        }

        GameState.secondSpeed = 85 + (GameState.random.nextInt() & 0x7FFFFFFF) % 1;

        GameState.active = 0;
        GameState.score = 0;
        GameState.attacking = false;
        if (initAssets) {
            GameCanvas.setProgress(10);
            GameState.platformPoints = new int[4];
            GameState.platformPoints[0] = 0;
            GameState.platformPoints[1] = 10;
            GameState.platformPoints[2] = 25;
            GameState.platformPoints[3] = 50;
            GameState.loadDigitFont(0);
            GameState.player = Sprite.create(5, 1282, 0, 0, 2);
            GameState.enemy = Sprite.create(5, 1282, 0, 1, 2);
            GameCanvas.setProgress(30);
            GameState.playerBounds = GameState.player.animation.frameData;
            // The player's y places the bottom of its frame 15 pixels below the screen edge,
            // shifted by groundShift. Mode 3 lifts both sprites by 18.
            GameState.player.setPosition(64 - GameState.playerBounds[2] + 34, 160 - GameState.playerBounds[3] + 15 + GameState.groundShift);
            // The subtraction and addition of playerBounds[2] cancel out, so the enemy sits one frame
            // width to the right of the player.
            GameState.enemy.setPosition(64 - GameState.playerBounds[2] + GameState.playerBounds[2] + 34, 160 - GameState.playerBounds[3] + 15 + GameState.groundShift);
            GameCanvas.setProgress(40);
            buildPlatforms();
            GameCanvas.setProgress(50);
            GameState.iconC = GameState.createFrameStrip(128, 16754757, true);
            if (GameState.mode == 3) {
                // In mode 3, the banner is raised by the same 18 pixels as the sprites.
                GameState.createParticles(0, 128, 160 - (GameState.playerBounds[3] + GameState.iconC.getHeight() + 18), 3, false);
            } else {
                GameState.createParticles(0, 128, 160 - (GameState.playerBounds[3] + GameState.iconC.getHeight()), 3, false);
            }
            System.gc();
            GameCanvas.setProgress(60);
            if (GameState.mode == 3) {
                Image spriteImage = null;
                try {
                    GameState.background2 = GameCanvas.loadSpriteDefault((short) 24578,
                        (byte) -1, null);
                    GameState.transitionImage = Image.createImage("/s6.png");
                } catch (Exception ex) {
                }
                GameState.dropWidth = GameState.background2.getWidth();
                GameState.dropHeight = GameState.background2.getHeight();
            } else {
                GameState.dropImages = new Image[entryCount];
                for (i = 0; i < entryCount; i++) {
                    byte palette = -1;
                    short[] specialFrames = null;
                    short frame_val = 0;
                    if (GameState.mode == 2) {
                        byte team;
                        // In mode 2, entry 0 shows currentTeam and entry 1 the other team. Each
                        // icon comes from the team's first member.
                        if (i == 0) {
                            team = GameState.currentTeam;
                        } else if (GameState.currentTeam == 0) {
                            team = 1;
                        } else {
                            team = 0;
                        }
                        frame_val = GameState.toFrameIndex(GameState.characterTypes[GameState.teams[team][0]]);
                    } else {
                        frame_val = GameState.toFrameIndex(GameState.characterTypes[GameState.turnOrder[i]]);
                    }
                    // A nonzero frame index loads the icon with that single override frame and
                    // palette 9. Zero keeps the defaults.
                    if (frame_val != 0) {
                        specialFrames = new short[1];
                        specialFrames[0] = frame_val;
                        palette = 9;
                    }
                    GameState.dropImages[i] = GameCanvas.loadSpriteDefault((short) 24578,
                        palette, specialFrames);
                }
                GameState.dropWidth = GameState.dropImages[0].getWidth();
                GameState.dropHeight = GameState.dropImages[0].getHeight();
            }
            GameCanvas.setProgress(70);
            // The hitbox is 30% of the icon width and the target 45% of its height. For example, a
            // width of 40 gives a hitbox of 12.
            GameState.hitInset = GameState.dropWidth * 30 / 100;
            GameState.targetWidth = GameState.dropHeight * 45 / 100;
            GameState.targetStart = 160 - GameState.playerBounds[3] / 2 - GameState.dropHeight + GameState.groundShift;

            GameState.loadSound(10, "a10.mid");
            GameState.loadSound(13, "a13.mid");
            GameState.ally = Sprite.create(4, 1039, 0);
            GameState.ball = Sprite.create(4, 1040, 0);
            GameCanvas.setProgress(90);
        }
        TextFormatter.resetRound();
    }


    /**
     * Places the carrier at a random height on a random side and prepares the next drop.
     */
    public static final void resetRound() {
        GameState.pointsGained = 0;
        GameState.attacking = false;
        GameState.carrierOffScreen = true;
        GameState.elapsed3 = 0;
        GameState.waitElapsed = 0;
        GameState.timeAccumulator = 0;
        GameState.countdownLength = 0;
        if (GameState.mode != 3) {
            GameState.score = 0;
        }
        GameState.spriteBounds = GameState.ally.animation.frameData;
        int barCount = 1;
        if (GameState.mode == 3) {
            barCount = 2;
        }
        int min = 18;
        int max = 160 - (0 + GameState.playerBounds[3] + GameState.iconC.getHeight() + barCount * 18);
        // (nextInt() & 0x7FFFFFFF) % n clears the sign bit so the result is always 0..n-1. The
        // height range needs max >= min; a range size of zero would throw ArithmeticException.
        // Tournament mode reserves one more 18 px bar, hence barCount 2.
        int rndY = min + (GameState.random.nextInt() & 0x7FFFFFFF) % (max - min + 1); // carrier height
        int rndSide = 0 + (GameState.random.nextInt() & 0x7FFFFFFF) % (1 + 1); // 0: enters from the left, 1: from the right
        if (rndSide == 0) {
            GameState.ally.animation.setFrame(3);
            GameState.ally.setPosition(
                    15 - GameState.playerBounds[2],
                    8 + rndY);
            GameState.stepX = 3;
            GameState.stepY = 5;
        } else {
            GameState.ally.animation.setFrame(2);
            GameState.ally.setPosition(
                    143,
                    8 + rndY);
            GameState.stepX = -3;
            GameState.stepY = 5;
        }
        // 85 is the magnitude; the sign is flipped below so a carrier entering from the right
        // moves left.
        GameState.ally.speedX = 17 * 5; // speed
        if (rndSide == 1) {
            GameState.ally.speedX *= -1;
        }
        GameState.ally.speedY = 0;
        // Places the carried drop at the carrier's hand offset, shifted left by half of
        // dropHeight.
        GameState.drops[GameState.active][0] = GameState.ally.x + GameState.stepX - GameState.dropHeight / 2;
        GameState.drops[GameState.active][1] = GameState.ally.y + GameState.stepY;
        if (GameState.active == 0) {
            if (GameState.mode == 3) {
                // Wind is re-rolled, 0..40, only before the first drop of a tournament round.
                // Outside tournament mode it keeps its current value.
                GameState.firstSpeed = 0 + (GameState.random.nextInt() & 0x7FFFFFFF) % (40 + 1);
            }
            // rndY is reused here as a coin flip for the wind direction.
            rndY = 0 + (GameState.random.nextInt() & 0x7FFFFFFF) % (1 + 1); // wind direction
            if (rndY == 0) {
                GameState.ball.animation.setFrame(5);
            } else {
                GameState.ball.animation.setFrame(4);
                // Outside tournament mode this only flips the sign of the value already held, so
                // two flips restore it.
                GameState.firstSpeed *= -1;
            }
            GameState.ball.animation.restart();
            GameState.ball.setPosition(12,
                    160 - GameState.playerBounds[3] + 12 - GameState.ball.animation.frameData[3] + GameState.ball.animation.frameData[3] / 5 + GameState.groundShift);
        }
        // Wait before the carrier starts moving: 0..5 whole seconds.
        GameState.elapsed3 = (0 + (GameState.random.nextInt() & 0x7FFFFFFF) % (5 + 1)) * 1000; // 1000 = multiplier
        GameState.waitElapsed = 0;
        if (GameState.active == 0) {
            // The first drop of a round overrides the wait to 3..5 seconds.
            GameState.elapsed3 = (3 + (GameState.random.nextInt() & 0x7FFFFFFF) % 3) * 1000;
        }
        GameState.gamePhase = 0;
    }


    /**
     * Builds the x ranges of the five platforms and their mirrored counterparts.
     */
    public static final void buildPlatforms() {
        byte[] widths = new byte[5];
        widths[0] = 9;
        widths[1] = 21;
        widths[2] = 15;
        widths[3] = 16;
        widths[4] = 6;
        GameState.platforms = new int[10][2];
        // Each platform starts at the sum of the widths before it. For widths 9, 21, 15, 16 and 6
        // the starts are 0, 9, 30, 45 and 61, and the total is 67.
        for (byte i = 0; i < widths.length; i++) {
            int start = 0;
            if (i != 0) {
                for (byte j = 0; j < i; j++) {
                    start += widths[j];
                }
            }
            int platX1 = start;
            int platX2 = start + widths[i];
            int faceX1 = GameState.playerBounds[2] * 2;
            int faceX2 = GameState.playerBounds[2] * 2;
            // Platform i and row i+5 are mirror images about x = 64. For example, with
            // playerBounds[2] = 64, platform 0 covers 0..9 and its mirror covers 119..128, while
            // platform 4 covers 61..67 on both sides.
            int shiftAll = 64 - GameState.playerBounds[2];
            GameState.platforms[i][0] = platX1 + shiftAll;
            GameState.platforms[i][1] = platX2 + shiftAll;
            GameState.platforms[i + GameState.platforms.length / 2][0] = faceX1 - platX2 + shiftAll; // mirrored
            GameState.platforms[i + GameState.platforms.length / 2][1] = faceX2 - platX1 + shiftAll;
        }
    }


    public static final void releaseDropGame() {
        GameState.dropImages = null;
        GameState.playerBounds = null;
        GameState.spriteBounds = null;
        GameState.drops = null;
        GameState.platforms = null;
        GameState.platformPoints = null;
    }


    public static final void drawDropGame(Graphics canvasGraphics) {
        canvasGraphics.setColor(16754757);
        canvasGraphics.setClip(0, 0, 128,
                160 + GameState.groundShift - GameState.playerBounds[3]);
        canvasGraphics.fillRect(0, 0, 128,
                160 + GameState.groundShift - GameState.playerBounds[3]);
        canvasGraphics.setColor(13393983);
        canvasGraphics.setClip(0, 160 + GameState.groundShift - GameState.playerBounds[3], 128,
                160 - (160 + GameState.groundShift - GameState.playerBounds[3]));
        canvasGraphics.fillRect(0, 160 + GameState.groundShift - GameState.playerBounds[3],
                128,
                160 - (160 + GameState.groundShift - GameState.playerBounds[3]));
        // Resets the clip to the whole 128x160 screen; the two fills above narrowed it to the sky
        // and then to the ground.
        canvasGraphics.setClip(0, 0, 128, 160); // HEIGHT=160
        GameState.drawParticles(canvasGraphics);
        if (GameState.mode != 3) {
            canvasGraphics.drawImage(GameState.iconC, 0,
                    160 - GameState.playerBounds[3] - GameState.iconC.getHeight(),
                    Graphics.TOP | Graphics.LEFT);
        } else {
            // In tournament mode the backdrop sits 18 px higher, above the bottom bar drawn at y =
            // 142 (160 - 18).
            canvasGraphics.drawImage(GameState.iconC, 0,
                    160 - GameState.playerBounds[3] - 18 - GameState.iconC.getHeight(),
                    Graphics.TOP | Graphics.LEFT);
        }
        GameState.player.draw(canvasGraphics);
        GameState.enemy.draw(canvasGraphics);
        GameState.ally.draw(canvasGraphics);
        GameState.ball.draw(canvasGraphics);
        if (GameState.mode == 3) { // scores in tournament mode
            GameState.drawHudFrame(canvasGraphics, 75, 0, (byte) -1, Graphics.TOP | Graphics.LEFT);
            GameState.drawHudFrame(canvasGraphics, 64,
                    142, (byte) -1,
                    Graphics.TOP | Graphics.HCENTER);
            canvasGraphics.drawImage(GameState.background2,
                    128 - 3 * GameState.background2.getWidth() / 2,
                    (18 - GameState.background2.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            canvasGraphics.drawImage(GameState.transitionImage,
                    (128 + GameState.hudFrameImage.getWidth()) / 2 - GameState.transitionImage.getWidth() + 0,
                    160 - GameState.hudFrameImage.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
            GameCanvas.drawNumber(canvasGraphics,
                    GameState.score, // current score
                    92,
                    (18 - GameState.fontHeight) / 2 + 0,
                    Graphics.TOP | Graphics.HCENTER);
            GameCanvas.drawNumber(canvasGraphics,
                    GameState.bonus, // score to win
                    64,
                    142 + (18 - GameState.fontHeight) / 2,
                    Graphics.TOP | Graphics.RIGHT);
        } // end scores
        short[] frames = GameState.ball.animation.frameData;
        GameState.drawNumber(canvasGraphics, GameCanvas.absInt(GameState.firstSpeed), // wind strength
                0 +
                        frames[2] / 2,
                160 - GameState.playerBounds[3] -
                        frames[3] -
                        GameState.windLabelLift + GameState.groundShift +
                        frames[3] / 5,
                Graphics.TOP | Graphics.HCENTER, 0);
        // The points label appears only while gamePhase is 3 and is centred above the drop that
        // just landed.
        int points; // points of the last drop
        if (GameState.gamePhase == 3) {
            points = GameState.pointsGained;
            GameCanvas.drawNumber(canvasGraphics,
                    points,
                    GameState.drops[GameState.active][0] +
                            GameState.dropHeight / 2,
                    GameState.drops[GameState.active][1] - GameState.fontHeight,
                    Graphics.TOP | Graphics.HCENTER);
        }
        for (int i = 0; i < GameState.drops.length; i++) {
            // A zero coordinate marks an unused drop slot; such slots are not drawn.
            if (GameState.drops[i][0] == 0 || GameState.drops[i][1] == 0) {
                continue;
            }
            if (GameState.mode == 3) {
                canvasGraphics.drawImage(GameState.background2,
                        GameState.drops[i][0], GameState.drops[i][1], // x, y
                        Graphics.TOP | Graphics.LEFT);
            } else {
                canvasGraphics.drawImage(GameState.dropImages[i],
                        GameState.drops[i][0], GameState.drops[i][1], // x, y
                        Graphics.TOP | Graphics.LEFT);
            }
        }
    }
 // end paint of play

    /**
     * Updates the drop game.
     *
     * @param elapsedTime time since the last update in ms
     */
    public static final void updateDropGame(long elapsedTime) {
        if (GameState.roundPhase == 5) {
            handleKeyInput();
            // The carrier counts as on screen while -15 < x < 142. handleKeyInput refuses to drop
            // outside that range.
            if (GameState.ally.x - -15 > 0 && GameState.ally.x - 14
                    < 128) {
                GameState.carrierOffScreen = false;
            } else {
                GameState.carrierOffScreen = true;
            }
            GameState.ball.update(elapsedTime);
            if (GameState.gamePhase == 0) {
                if (GameState.waitElapsed
                        < GameState.elapsed3) { // waiting before the carrier moves
                    GameState.waitElapsed += elapsedTime;
                } else {
                    GameState.ally.update(elapsedTime);
                    if (GameState.attacking == false) { // drop still carried
                        GameState.drops[GameState.active][0] =
                                GameState.ally.x + GameState.stepX -
                                        GameState.dropHeight / 2;
                        GameState.drops[GameState.active][1] =
                                GameState.ally.y + GameState.stepY;
                        // Off-screen tests use a 15 px margin on the right and a 14 px margin on
                        // the left, depending on the direction of travel.
                        if (GameState.ally.speedX > 0 &&
                                GameState.ally.x - 15 > 128
                                || GameState.ally.speedX < 0 &&
                                GameState.ally.x + 14 < 0) {
                            // carrier left the screen without dropping
                            GameState.gamePhase = 1;
                            // The drop that was never released still counts as used, so the round
                            // moves on to the next slot.
                            GameState.active++;
                            return;
                        }
                    } else {
                        moveAndCollide(elapsedTime);
                    }
                }
            }

            // showing the points of the last drop
            if (GameState.gamePhase == 3) {
                GameState.ally.update(elapsedTime);
                // Points stay visible for 2000 ms before the next drop.
                if (GameState.scoreTimer >= 2000) {
                    GameState.active++;
                    GameState.gamePhase = 1;
                    GameState.pointsGained = 0;
                    return;
                } else {
                    GameState.scoreTimer += elapsedTime;
                }
            }

            if (GameState.gamePhase == 1) {
                if (GameState.mode
                        == 3) { // tournament
                    // A tournament round has three drops. Each new drop waits until the carrier
                    // has fully left the screen.
                    if (GameState.active
                            < 3) {
                        if (GameState.ally.speedX
                                > 0 &&
                                GameState.ally.x - 15 > 128
                                || GameState.ally.speedX < 0 && GameState.ally.x + 14 < 0) {
                            resetRound();
                        } else {
                            GameState.ally.update(elapsedTime);
                        }
                    } else if (GameState.active
                            == 3) { // all drops done
                        GameState.gamePhase = 2;
                        if (GameState.score >= GameState.bonus) {
                            // target reached
                            GameState.startBanner(29, -1);
                            GameState.startSound(10);
                            GameState.roundPhase = 4;
                            // bonusTotal sums the scores of all won rounds. It is saved only when
                            // a round is lost, and only if it is nonzero.
                            GameState.bonusTotal +=
                                    GameState.score;
                        } else { // target missed
                            GameState.startBanner(18, -1);
                            if (GameState.bonusTotal != 0) {
                                GameState.setScore(GameState.currentPlayer, GameState.bonusTotal);
                            }
                            GameState.disablePlayer(GameState.currentPlayer);
                            GameState.startSound(13);
                            GameState.roundPhase = 6;
                        }
                    }
                } else {
                    GameState.gamePhase = 2;
                    if (GameState.active == 1 && GameState.mode == 2
                            || GameState.mode == 0
                            && GameState.countEnabled() != 1) {
                        GameState.startBanner(19, -1);
                    }
                    GameState.roundPhase = 4;
                }
            }

            // Every path that sets gamePhase 2 also moves roundPhase away from 5. This block therefore
            // runs only in a later call, once roundPhase is 5 again.
            if (GameState.gamePhase == 2
                    && GameState.roundPhase
                    == 5) {
                if (GameState.mode
                        == 3) { // tournament restarts with a higher target
                    GameState.active = 0;
                    GameState.score = 0;
                    // resetRound writes slot 0 from the carrier position, and the loop below
                    // zeroes it again. Slot 0 is written again once the carrier starts moving.
                    resetRound();
                    for (int i = 0; i < GameState.drops.length;
                            i++) {
                        GameState.drops[i][0] = 0;
                        GameState.drops[i][1] = 0;
                    }
                    // Integer arithmetic, capped at 150: 40 becomes 60, then 90, then 135, then
                    // 150.
                    GameState.bonus =
                            GameState.bonus * 15 / 10; // score to win * 1.5
                    if (GameState.bonus >
                            150) {
                        GameState.bonus = 150;
                    }
                } else if (GameState.mode
                        == 2) {
                    GameState.setTeamScore(GameState.currentTeam,
                            GameState.score);
                    GameState.disablePlayer(GameState.teams[GameState.currentTeam][0]);
                    GameState.disablePlayer(GameState.teams[GameState.currentTeam][1]);
                    if (GameState.active == 1) {
                        resetRound();
                    }
                    GameState.roundPhase = 6;
                } else if (GameState.mode
                        == 0) {
                    GameState.setScore(GameState.currentPlayer, GameState.score);
                    GameState.disablePlayer(GameState.currentPlayer);
                    if (GameState.countEnabled()
                            != 0) {
                        resetRound();
                    }
                    GameState.roundPhase = 6;
                }
            }

        }

    }


    /**
     * Releases the drop when a drop key is pressed while the carrier is on screen.
     */
    public static final void handleKeyInput() {
        // Only one release per round: attacking stays true until resetRound clears it.
        if ((GameState.consumeKey(4)
                || GameState.consumeKey(5))
                && GameState.roundPhase
                == 5 && GameState.attacking == false && GameState.carrierOffScreen == false) {
            GameState.attacking =
                    true;
        }
    }


    /**
     * Moves the falling drop one step and handles landing.
     *
     * @param elapsedTime time since the last update in ms
     * @return true if the drop landed on another drop or on the floor
     */
    public static final boolean moveAndCollide(long elapsedTime) {
        stepPhysics(elapsedTime);
        // Collision is tested at the next position, position plus step, before the step is
        // applied.
        byte collisionIndex = findCollision(GameState.drops[GameState.active][0] + GameState.stepX, // next position
                GameState.drops[GameState.active][1] + GameState.stepY,
                GameState.dropWidth,
                GameState.dropHeight); // index of the drop hit, or -1
        if (collisionIndex
                != -1 ||
                GameState.drops[GameState.active][1] + GameState.stepY > GameState.targetStart) {
            // Landing is scored from x before this step. Platform index 0 and -1 give no points;
            // index n gives platformPoints[n-1].
            byte platform = findPlatformIndex(GameState.drops[GameState.active][0]);
            if (platform
                    > 0) {
                GameState.pointsGained = GameState.platformPoints[platform - 1];
                // Tournament rounds accumulate points; other modes keep only the last drop's
                // points.
                if (GameState.mode == 3) {
                    GameState.score +=
                            GameState.pointsGained;
                } else {
                    GameState.score =
                            GameState.pointsGained;
                }
            }
            // drop landed
            GameState.gamePhase = 3;
            GameState.scoreTimer = 0;
        }
        if (collisionIndex
                != -1) { // stacked on another drop
            GameState.drops[GameState.active][0] += GameState.stepX;
            // A stacked drop sits on top of the drop it hit, overlapping it by targetWidth px.
            GameState.drops[GameState.active][1] =
                    GameState.drops[collisionIndex][1] - GameState.dropHeight +
                            GameState.targetWidth;
            return true;
        } else if (GameState.drops[GameState.active][1] + GameState.stepY
                > GameState.targetStart) { // on the floor
            GameState.drops[GameState.active][0] += GameState.stepX;
            // The drop is clamped to targetStart instead of passing below it.
            GameState.drops[GameState.active][1] = GameState.targetStart;
            return true;
        } else {
            GameState.drops[GameState.active][0] += GameState.stepX;
            GameState.drops[GameState.active][1] += GameState.stepY;
            return false;
        }
    }


    /**
     * Checks the falling drop against the other drops.
     *
     * @param x x of the falling drop
     * @param y y of the falling drop
     * @param w width of a drop
     * @param h height of a drop
     * @return index of the drop hit, or -1
     */
    public static final byte findCollision(int x,
            int y, int w, int h) {
        // Both the left edge and the width shrink by hitInset for the horizontal overlap test.
        int left = x + GameState.hitInset;
        int width = w - GameState.hitInset;

        byte i;
        for (i = 0; i < GameState.drops.length; i++) {
            int otherX = GameState.drops[i][0] + GameState.hitInset;
            int otherY = GameState.drops[i][1];
            // Only drops whose top is within one drop height below the falling drop's top count,
            // which means y < otherY <= y + h.
            if (otherX != 0 && otherY != 0 && i != GameState.active && otherX <= left + width && otherX + width >= left && otherY <= y +
                    h && y < otherY) {
                return i;
            }
        }
        return -1;
    }


    /**
     * Calculates the movement of the falling drop for the elapsed time.
     *
     * @param delta time interval in ms
     */
    public static final void stepPhysics(long delta) {
        // Horizontal speed in px per second is 20 in the carrier's direction plus the wind. Since
        // wind is -40..40, it ranges from -60 to 60 and can be 0.
        int wind = GameState.firstSpeed;
        int fallSpeed = GameState.secondSpeed; // vertical speed
        int X_vel = 20; // base horizontal speed
        if (GameState.ally.speedX < 0) {
            X_vel *= -1; // direction
        }
        X_vel = wind + X_vel;
        // Time accumulates until it covers whole pixels; only the time used is subtracted. For
        // example, at 25 px/s and 100 ms, the move is 2 px, 80 ms is consumed and 20 ms carries
        // over. Truncation toward zero gives the same 80 ms for -25 px/s.
        GameState.timeAccumulator += delta;
        GameState.countdownLength += delta;
        int move_x =
                X_vel * GameState.timeAccumulator / 1000;
        int move_y =
                fallSpeed * GameState.countdownLength / 1000;
        // keep the time not yet turned into movement
        if (X_vel != 0) {
            GameState.timeAccumulator -=
                    (short) (move_x * 1000 / X_vel);
        } else {
            // At zero speed no time is carried, which also avoids dividing by zero.
            GameState.timeAccumulator = 0;
        }
        if (fallSpeed != 0) {
            GameState.countdownLength -= (short) (move_y * 1000 / fallSpeed);
        } else {
            GameState.countdownLength = 0;
        }
        GameState.stepX = move_x;
        GameState.stepY = move_y;
    }


    /**
     * Finds the platform that the drop lands on.
     *
     * @param x x of the drop
     * @return platform index or -1
     */
    public static final byte findPlatformIndex(int x) {
        // Returns the first platform that holds the drop fully, or at least half of its width from
        // either side. Row i+5 is the mirror of platform i.
        for (byte i = 0; i < 5; i++) {
            int left =
                    GameState.platforms[i][0];
            int right =
                    GameState.platforms[i][1];
            int mirrorLeft =
                    GameState.platforms[i + GameState.platforms.length / 2][0];
            int mirrorRight =
                    GameState.platforms[i + GameState.platforms.length / 2][1];
            if (i == 4
            ) { // the middle platform spans both halves
                // Platform 4 is tested as one range, from its own start to the end of its mirror,
                // and its mirror row is then ignored.
                right = mirrorRight;
                mirrorLeft = 0;
                mirrorRight = 0;
            }
            if (x >= left &&
                    x + GameState.dropWidth <= right || // fully inside
                    x >= mirrorLeft &&
                            x + GameState.dropWidth <= mirrorRight &&
                            i !=
                                    4) {
                return i;
            }
            if (x < left && x + GameState.dropWidth - left >= GameState.dropWidth / 2 || // at least half on it from the left
                    x < mirrorLeft && x + GameState.dropWidth - mirrorLeft >= GameState.dropWidth / 2 &&
                            i != 4) {
                return i;
            }
            if (x + GameState.dropWidth > right && right - x >= GameState.dropWidth / 2 || // at least half on it from the right
                    x + GameState.dropWidth >
                            mirrorRight && mirrorRight - x >= GameState.dropWidth / 2 && i != 4) {
                return i;
            }
        } // end for i
        return -1;
    }
 // end findPlatformIndex

    /**
     * Sets up a new level.
     *
     * @param loadAssets true to also load the sprites and sounds
     */
    public static final void initMoverGame(boolean loadAssets) {
        // pauseRoll is 1..10.
        GameState.pauseRoll =
                1 + (GameState.random.nextInt() & 0x7FFFFFFF) % (9 + 1);
        GameState.releaseDelay = 100;
        if (GameState.mode != 3) {
            GameState.guesses = new int[GameState.playerCount];
            for (int i = 0; i < GameState.playerCount; i++) {
                GameState.guesses[i] = -1;
            }
        }
        GameState.attacking = false;
        GameState.canExit = false;
        GameState.guess = 0;
        GameState.elapsed3 = 0;
        GameState.active = 0;
        int rndImageType = 1030 + (GameState.random.nextInt() & 0x7FFFFFFF) % (3 + 1);
        // score temporarily holds 0..3. generateLevel uses it to pick the lane whose object count
        // becomes bonus.
        GameState.score = rndImageType - 1030;

        GameState.enemy = Sprite.create(4, rndImageType, 1);
        GameState.enemy.setPosition(64,
                80);
        short[] handFrame = GameState.enemy.animation.frameData;
        if (loadAssets != false) {
            GameCanvas.setProgress(15);
            GameState.loadHudIcons(new byte[]{0});
            GameState.loadDigitFont(0);
            GameCanvas.setProgress(25);
            GameState.ally = Sprite.create(6, 1537, 0, 0, 2);
            // Subtracting -4 and -5 adds 4 and 5 px to the position.
            GameState.ally.setPosition(GameState.enemy.x - handFrame[2] / 2 - -4,
                    GameState.enemy.y + 3 - -5);
            GameCanvas.setProgress(35);
            GameState.ball = Sprite.create(6, 1537, 0, 1, 2);
            GameState.ball.setPosition(GameState.enemy.x + handFrame[2] / 2 - -4,
                    GameState.enemy.y + 3 - -5);
            System.gc();
            GameCanvas.setProgress(45);
            GameState.loadSound(10, "a10.mid");
            GameState.loadSound(13, "a13.mid");
            GameCanvas.setProgress(55);
        } // end if loadAssets

        generateLevel(loadAssets);
        GameState.gamePhase = 0;
        GameState.gameStep = 0;
    }


    /**
     * Creates the moving objects of the four lanes with random start positions and directions.
     *
     * @param createSprites true to also create the lane sprites
     */
    public static final void generateLevel(boolean createSprites) {
        int total = 0;
        int[] laneCounts = new int[4]; // object count per lane
        for (int lane = 0; lane < laneCounts.length; lane++) {
            // Each lane gets 1..8 objects, so there are 4..32 in total.
            laneCounts[lane] = 1 + (GameState.random.nextInt() & 0x7FFFFFFF) % (7 + 1);
            total += laneCounts[lane];
            if (lane == GameState.score) {
                GameState.bonus = laneCounts[lane];
            }
        }
        // Row layout: [0] and [1] hold the velocity and [4] and [5] hold the position. Columns [2]
        // and [3] stay 0 here.
        GameState.movers = new int[total][6];
        GameState.moverKinds = new int[total];
        int x = 0;
        int y = 0;
        int laneStart = 0;

        GameState.moverBounds = null;
        if (createSprites != false) {
            GameCanvas.setProgress(65);
            GameState.moverSprites = new Sprite[8];
            // Each image gets two sprites, created with 3 and 4 as the fourth argument. moverKinds
            // stores pair for one and pair+1 for the other.
            for (int i = 0; i < GameState.moverSprites.length; i += 2) { // two sprites per image
                int resId = 0;

                switch (i) {
                    case 0:
                        resId = 1037;
                        break;
                    case 2:
                        resId = 1034;
                        break;
                    case 4:
                        resId = 1035;
                        break;
                    case 6:
                        resId = 1036;
                        break;
                } // end switch
                GameState.moverSprites[i] = Sprite.create(4, resId, 0, 3, 0);
                GameState.moverSprites[i + 1] = Sprite.create(4, resId, 0, 4, 0);
            }
            GameCanvas.setProgress(90);
        } // end if createSprites

        for (int lane = 0; lane < laneCounts.length; lane++) { // four lanes
            if (lane > 0) {
                laneStart += laneCounts[lane - 1];
            }
            for (int k = laneStart; k < laneCounts[lane] + laneStart; k++) {
                int pair = 0; // sprite pair of the lane
                switch (lane) {
                    case 0:
                        pair = 0;
                        break;
                    case 1:
                        pair = 2;
                        break;
                    case 2:
                        pair = 4;
                        break;
                    case 3:
                        pair = 6;
                        break;
                } // end switch
                GameState.moverBounds = GameState.moverSprites[pair].animation.frameData;
                // Starts lie outside or at the edge of the screen. The right edge is x = 152 (past
                // 128) and the bottom is y = 175 (past 160).
                int edge = 1 + (GameState.random.nextInt() & 0x7FFFFFFF) % (3 + 1); // start edge, 1-4
                switch (edge) {
                    case 1: { // top
                        edge = 0 + (GameState.random.nextInt() & 0x7FFFFFFF) % (1 + 1);
                        if (edge == 0) {
                            // Objects starting at x 24..40 use the even kind, and those at x
                            // 88..128 use the odd kind.
                            GameState.moverKinds[k] = pair;
                            x = 24 + (GameState.random.nextInt() & 0x7FFFFFFF) % 17;
                        } else {
                            GameState.moverKinds[k] = pair + 1;
                            x = 88 + (GameState.random.nextInt() & 0x7FFFFFFF) % 41;
                        }
                        y = 15 - GameState.moverBounds[3];
                        break;
                    } // end top
                    case 2: { // right
                        GameState.moverKinds[k] = pair + 1;
                        x = 152;
                        y = 15 + (GameState.random.nextInt() & 0x7FFFFFFF) % 131;
                        break;
                    } // end right
                    case 3: { // bottom
                        edge = 0 + (GameState.random.nextInt() & 0x7FFFFFFF) % (1 + 1);
                        if (edge == 0) {
                            GameState.moverKinds[k] = pair;
                            x = 24 + (GameState.random.nextInt() & 0x7FFFFFFF) % 17;
                        } else {
                            GameState.moverKinds[k] = pair + 1;
                            x = 88 + (GameState.random.nextInt() & 0x7FFFFFFF) % 41;
                        }
                        y = 175;
                        break;
                    } // end bottom
                    case 4: { // left
                        GameState.moverKinds[k] = pair;
                        x = 24 - GameState.moverBounds[2];
                        y = 15 + (GameState.random.nextInt() & 0x7FFFFFFF) % 146;
                        break;
                    } // end left
                } // end switch
                // The angle band depends on the start quadrant relative to (64, 80). A start
                // exactly at x = 64 or y = 80 matches no band and keeps angle 0.
                int angle = 0; // direction angle, pointing towards the screen centre
                if (x < 64 && y < 80) {
                    angle = 290 + (GameState.random.nextInt() & 0x7FFFFFFF) % 51;
                }
                if (x > 64 &&
                        y < 80) {
                    angle = 200 + (GameState.random.nextInt() & 0x7FFFFFFF) % 51;
                }
                if (x > 64 &&
                        y > 80) {
                    angle = 110 + (GameState.random.nextInt() & 0x7FFFFFFF) % 51;
                }
                if (x < 64 &&
                        y > 80) {
                    angle = 20 + (GameState.random.nextInt() & 0x7FFFFFFF) % 51;
                }
                GameState.movers[k][4] = x;
                GameState.movers[k][5] = y;
                // Speed is 20..40. The x velocity uses the cosine of the angle and the y velocity
                // the negated sine.
                int speed = 20 + (GameState.random.nextInt() & 0x7FFFFFFF) % 21; // speed
                GameState.movers[k][0] = (short) (speed * GameCanvas.cosDeg(angle) / 1000);
                GameState.movers[k][1] = (short) (-speed * GameCanvas.sinDeg(angle) / 1000);
            } // end for k
        } // end for lane

        // shuffle the objects
        for (int i = 0; i < GameState.movers.length; i++) {
            // The swap partner is any index, including i itself. The whole row and its kind move
            // together so each position keeps its sprite.
            int j =
                    0 + (GameState.random.nextInt() & 0x7FFFFFFF) % (GameState.movers.length - 1 - 0 + 1);
            int speedX = GameState.movers[i][0];
            int speedY = GameState.movers[i][1];
            int timeX = GameState.movers[i][2];
            int timeY = GameState.movers[i][3];
            int posX = GameState.movers[i][4];
            int posY = GameState.movers[i][5];
            int kind = GameState.moverKinds[i];
            GameState.movers[i][0] = GameState.movers[j][0];
            GameState.movers[i][1] = GameState.movers[j][1];
            GameState.movers[i][2] = GameState.movers[j][2];
            GameState.movers[i][3] = GameState.movers[j][3];
            GameState.movers[i][4] = GameState.movers[j][4];
            GameState.movers[i][5] = GameState.movers[j][5];
            GameState.moverKinds[i] =
                    GameState.moverKinds[j];
            GameState.movers[j][0] = speedX;
            GameState.movers[j][1] = speedY;
            GameState.movers[j][2] = timeX;
            GameState.movers[j][3] = timeY;
            GameState.movers[j][4] = posX;
            GameState.movers[j][5] = posY;
            GameState.moverKinds[j] =
                    kind;
        } // for i
    }
 // end generateLevel

    public static final void releaseMoverGame() {
        if (GameState.moverSprites == null) {
            return;
        }
        for (int i = 0; i < GameState.moverSprites.length; i++) {
            GameState.moverSprites[i] =
                    GameState.releaseActor(GameState.moverSprites[i]);
        }
    }
 // end releaseMoverGame

    public static final void drawMoverGame(Graphics canvasGraphics) {
        GameState.fillBackground(canvasGraphics, 9671620);

        int x =
                GameState.enemy.x - 6 - -4;
        int y = GameState.enemy.y + 3 - -5;
        if (GameState.gamePhase == 1) {
            GameState.drawSprite(canvasGraphics, GameState.enemy, 5, 4);
            GameState.drawDigitSymbol(canvasGraphics, x, y, Graphics.VCENTER | Graphics.HCENTER, 0);
        }
        if (GameState.gamePhase == 0) { // moving objects
            int kind = 0;
            // moverKinds values index moverSprites directly, so each value must be 0..7.
            for (int i = 0; i < GameState.moverKinds.length; i++) {
                kind = GameState.moverKinds[i];
                GameState.moverSprites[kind].draw(canvasGraphics, GameState.movers[i][4], GameState.movers[i][5]);
            }
        }
        if (GameState.gamePhase == 2) {
            GameState.drawSprite(canvasGraphics, GameState.enemy, 5, 4);

            GameState.ally.draw(canvasGraphics);
            GameState.ball.draw(canvasGraphics);
            GameState.drawHudFrame(canvasGraphics, 64, 0, (byte) 0, Graphics.TOP | Graphics.HCENTER);
            GameState.drawTimer(canvasGraphics, GameState.mainTimer, 64, (18 - GameState.fontHeight) / 2 + 0, Graphics.TOP | Graphics.RIGHT, 1, -1);
            GameState.drawNumber(canvasGraphics, GameState.guess, x, y,
                    Graphics.VCENTER | Graphics.HCENTER, 0);
        }
        if (GameState.gamePhase
                == 3) {
            GameCanvas.drawTextBlock(canvasGraphics, 57,
                    0, GameState.fontHeight, 128,
                    160, 0, Graphics.VCENTER | Graphics.HCENTER);
            GameState.drawSprite(canvasGraphics, GameState.enemy, 5, 4);

            GameState.drawNumber(canvasGraphics, GameState.bonus, x, y,
                    Graphics.VCENTER | Graphics.HCENTER, 0);
        }
    }


    public static final void updateMoverGame(long elapsed) {
        // gamePhase 2 waits for input. In mode 0, a fresh 10-unit timer replaces the previous
        // timer.
        if (GameState.roundPhase == 2) {
            GameState.guess = 0;
            if (GameState.gamePhase == 2) {
                GameState.leftKeyShown = true;
                if (GameState.mode == 0) {
                    GameState.freeTimer(GameState.mainTimer);
                    GameState.mainTimer = GameState.startTimer(10);
                }
            } else {
                GameState.leftKeyShown = false;
            }
        }

        if (GameState.roundPhase == 5) {
            updateSelection();
            int index;
            if (GameState.gamePhase == 3) {
                // Holds the result for 3 seconds, then plays sound 10 for an exact guess or 13
                // otherwise.
                if (GameState.elapsed3 < 3000) {
                    GameState.elapsed3 = (int) ((long) GameState.elapsed3 + elapsed);
                } else {
                    GameState.elapsed3 = 0;
                    if (GameState.bonus == GameState.guess) {
                        GameState.startSound(10);
                    } else {
                        GameState.startSound(13);
                    }

                    GameState.leftKeyShown = false;
                    GameState.roundPhase = 6;
                }
            }

            if (GameState.gamePhase == 1) {
                GameState.pauseCurrentSound();
                // A 2-second pause before input opens. elapsed3 is the one timer shared by every
                // phase and is cleared at each switch.
                if (GameState.elapsed3 < 2000) {
                    GameState.elapsed3 = (int) ((long) GameState.elapsed3 + elapsed);
                    return;
                }

                GameState.elapsed3 = 0;
                GameState.gamePhase = 2;
                if (GameState.mode == 3) {
                    GameState.freeTimer(GameState.mainTimer);
                    GameState.mainTimer = GameState.startTimer(10);
                }

                GameCanvas.setKeyMap(GameState.directionalKeyMap);
                GameState.directionalKeys  = true;
                GameState.canExit = true;
                if (GameState.mode == 0) {
                    GameCanvas.setupTurnScreen((byte) 1);
                    GameState.roundPhase = 9;
                    return;
                }
            } else if (GameState.gamePhase == 0) {
                // gameStep 0 waits until the last target comes on screen. Then gameStep 1 waits
                // until none is visible, and after that the round moves to gamePhase 1.
                if (GameState.gameStep == 0 || GameState.gameStep == 1) {
                    releaseNextTarget(elapsed);

                    for (index = 0; index < GameState.moverSprites.length; ++index) {
                        GameState.moverSprites[index].update(elapsed);
                    }

                    for (index = 0; index < GameState.active; ++index) {
                        moveTarget(index, elapsed);
                    }

                    if (GameState.gameStep == 0) {
                        GameState.attacking = isLastTargetVisible();
                    } else {
                        GameState.attacking = anyTargetVisible();
                    }
                }

                if (GameState.attacking && GameState.gameStep == 0) {
                    GameState.gameStep = 1;
                    return;
                }

                if (!GameState.attacking && GameState.gameStep == 1) {
                    GameState.gameStep = 2;
                    GameState.gamePhase  = 1;
                    return;
                }
            } else if (GameState.gamePhase == 2) {
                GameState.tickBlink(elapsed, true, false);
                if (GameState.timerDone[GameState.mainTimer]) {
                    if (GameState.mode == 3) {
                        scoreGuess();
                        GameState.setScore(GameState.currentPlayer, Math.max(0, GameState.points));
                    } else {
                        GameState.guesses[GameState.currentPlayer] = GameState.guess;
                        scoreAllGuesses();
                    }

                    GameState.disablePlayer(GameState.currentPlayer);
                    // && binds tighter than ||, so mode 3 always goes to gamePhase 3. Mode 0 goes
                    // there only once no player is left enabled.
                    if (GameState.countEnabled() == 0 && GameState.mode == 0 || GameState.mode == 3) {
                        GameState.gamePhase = 3;
                        return;
                    }

                    if (GameState.countEnabled() != 0 && GameState.mode == 0) {
                        GameState.roundPhase = 6;
                        return;
                    }
                } else {
                    GameState.updateTimer(GameState.mainTimer, elapsed);
                }
            }
        }
    }


    public static final void updateSelection() {
        if (GameState.gamePhase == 2) {
            if (GameState.consumeKey(3)) {
                // The guess wraps within 0 to 9 in both directions.
                if (GameState.guess == 9) {
                    GameState.guess = 0;
                } else {
                    ++GameState.guess;
                }
            }

            if (GameState.consumeKey(2)) {
                if (GameState.guess == 0) {
                    GameState.guess = 9;
                } else {
                    --GameState.guess;
                }
            }

            if (GameState.consumeKey(4) || GameState.consumeKey(5)) {
                GameState.leftKeyShown = false;
                if (GameState.mode == 3) {
                    GameCanvas.setKeyMap(GameState.numericKeyMap);
                    GameState.directionalKeys  = false;
                    GameState.canExit = false;
                    // An exact guess scores 750. Negative distance scores are clamped to 0.
                    if (GameState.bonus == GameState.guess) {
                        GameState.points = 750;
                    } else {
                        scoreGuess();
                        if (GameState.points < 0) {
                            GameState.points = 0;
                        }
                    }

                    GameState.setScore(GameState.currentPlayer, GameState.points);
                    GameState.disablePlayer(GameState.currentPlayer);
                    GameState.gamePhase = 3;
                    return;
                }

                GameState.freeTimer(GameState.mainTimer);
                GameState.mainTimer = GameState.startTimer(10);
                GameState.guesses[GameState.currentPlayer] = GameState.guess;
                GameState.disablePlayer(GameState.currentPlayer);
                if (GameState.countEnabled() == 0) {
                    GameCanvas.setKeyMap(GameState.numericKeyMap);
                    GameState.directionalKeys  = false;
                    GameState.canExit = false;
                    scoreAllGuesses();
                    GameState.gamePhase = 3;
                    return;
                }

                GameState.roundPhase = 6;
            }
        }
    }


    // Scores the guess by its distance from the answer, 250 points less per step.
    public static final void scoreGuess() {
        int lower = GameState.bonus;
        int distanceLow = GameCanvas.absInt(GameState.bonus - 0);
        int distanceHigh = GameCanvas.absInt(GameState.bonus - 9);

        for (int step = 0; step <= Math.max(distanceLow, distanceHigh); ++step) {
            int upper = lower + 2 * (GameState.bonus - lower);
            if (lower == GameState.guess && lower >= 0 || upper == GameState.guess && upper >= 0) {
                GameState.points = 750 - (GameState.bonus - lower) * 250;
                return;
            }

            --lower;
        }
    }


    public static final void scoreAllGuesses() {
        // Each player's stored guess gets a score equal to its distance from the answer. A guess
        // with no match sets no score.
        for (int player = 0; player < GameState.guesses.length; ++player) {
            GameState.points = 0;
            int lower = GameState.bonus;
            int distanceLow = GameCanvas.absInt(GameState.bonus - 0);
            int distanceHigh = GameCanvas.absInt(GameState.bonus - 9);

            for (int step = 0; step <= Math.max(distanceLow, distanceHigh); ++step) {
                int upper = lower + 2 * (GameState.bonus - lower);
                if (lower == GameState.guesses[player] && lower >= 0 || upper == GameState.guesses[player] && upper >= 0) {
                    GameState.setScore((byte) player, step);
                    break;
                }

                --lower;
            }
        }
    }


    public static final void releaseNextTarget(long elapsed) {
        // Releases one more target every releaseDelay milliseconds. When three remain unreleased and
        // pauseRoll is at most 9, the next gap is 6 seconds.
        if (GameState.active < GameState.movers.length) {
            if (GameState.elapsed3 < GameState.releaseDelay) {
                GameState.elapsed3 = (int) ((long) GameState.elapsed3 + elapsed);
                return;
            }

            GameState.elapsed3 = 0;
            ++GameState.active;
            if (GameState.pauseRoll <= 9) {
                if (GameState.movers.length - GameState.active == 3) {
                    GameState.releaseDelay = 6000;
                    GameState.pauseRoll = 0;
                    return;
                }

                GameState.releaseDelay = 100;
            } else {
                GameState.releaseDelay = 100;
            }
        }
    }


    public static final boolean isLastTargetVisible() {
        int left = GameState.movers[GameState.movers.length - 1][4] - 24;
        int top = GameState.movers[GameState.movers.length - 1][5] - 15;
        // Rectangle overlap with the 128x160 screen. The sprite's box is offset by 24 and 15 and
        // sized from moverBounds[2] and [3].
        return left <= 128 && left + GameState.moverBounds[2] >= 0 && top <= 160 && top + GameState.moverBounds[3] >= 0;
    }


    public static final boolean anyTargetVisible() {
        for (int index = 0; index < GameState.movers.length; ++index) {
            int left = GameState.movers[index][4] - 24;
            int top = GameState.movers[index][5] - 15;
            if (left <= 128 && left + GameState.moverBounds[2] >= 0 && top <= 160 && top + GameState.moverBounds[3] >= 0) {
                return true;
            }
        }

        return false;
    }


    // Moves a target by its speed, keeping the unused milliseconds for the next tick.
    public static final void moveTarget(int index, long elapsed) {
        // Row layout: [0] and [1] are speeds, [2] and [3] are millisecond accumulators, [4] and
        // [5] are the position.
        int speedX = GameState.movers[index][0];
        int speedY = GameState.movers[index][1];
        GameState.movers[index][2] += elapsed;
        GameState.movers[index][3] += elapsed;
        int stepX = speedX * GameState.movers[index][2] / 1000;
        int stepY = speedY * GameState.movers[index][3] / 1000;
        if (speedX != 0) {
            // Only the milliseconds actually turned into pixels are removed, so slow speeds still
            // move over several ticks. For example, speed 30 over 50 ms moves 1 pixel, uses 33 ms
            // and keeps 17.
            GameState.movers[index][2] -= (short) (stepX * 1000 / speedX);
        } else {
            GameState.movers[index][2] = 0;
        }

        if (speedY != 0) {
            GameState.movers[index][3] -= (short) (stepY * 1000 / speedY);
        } else {
            GameState.movers[index][3] = 0;
        }

        GameState.movers[index][4] += stepX;
        GameState.movers[index][5] += stepY;
    }


    public static final void initCatchGame(boolean loadAssets) {
        if (loadAssets) {
            GameState.loadDigitFont(0);
            GameCanvas.setProgress(20);

            try {
                GameState.iconC = Image.createImage("/o3.png");
                GameCanvas.setProgress(30);
                GameState.transitionImage = Image.createImage("/o1.png");
                // One tile more than needed to cover 128 pixels, because each row is shifted left
                // by up to one tile width. For example, width 40 gives 4, and the remainder 8
                // makes it 5.
                GameState.tileColumns = 128 / GameState.transitionImage.getWidth() + 1;
                if (128 % GameState.transitionImage.getWidth() != 0) {
                    ++GameState.tileColumns;
                }

                GameCanvas.setProgress(40);
                GameState.background2 = GameState.createFrameStrip(128, 10975999, false);

                int rowCount    = 0;
                GameState.tileRows = rowCount;

                int row;
                // Counts the tile rows that fit between the top band and the bottom of the
                // 160-pixel screen, leaving one tile height spare.
                for (row = 18 + GameState.background2.getHeight() - GameState.transitionImage.getHeight(); row + GameState.transitionImage.getHeight() <= 160 - GameState.transitionImage.getHeight(); row += GameState.transitionImage.getHeight()) {
                    rowCount = ++GameState.tileRows;
                }

                GameState.rowShifts = new int[rowCount];

                for (row = 0; row < GameState.tileRows; ++row) {
                    // Masking with Integer.MAX_VALUE keeps the value non-negative before %, so
                    // each row's shift is 0 to the tile width inclusive.
                    GameState.rowShifts[row] = 0 + (GameState.random.nextInt() & Integer.MAX_VALUE) % (GameState.transitionImage.getWidth() - 0 + 1);
                }

                GameCanvas.setProgress(50);
                GameState.loadHudIcons(new byte[]{9});
                GameCanvas.setProgress(60);
            } catch (Exception e) {
            }

            GameState.player = Sprite.create(0, 0, 16, 37, 2);
            GameState.player.animation.setLoop(false);
            System.gc();
            GameCanvas.setProgress(70);
            GameState.player.setPosition(51, 160);
            GameCanvas.setProgress(80);
            GameState.enemy = Sprite.create(4, 1025, 0);
            GameCanvas.setProgress(90);
            GameState.loadSound(10, "a10.mid");
            GameState.loadSound(13, "a13.mid");
        }

        GameState.bonus = 2 + (GameState.random.nextInt() & Integer.MAX_VALUE) % 4;
        GameState.bonus = 3 + (GameState.random.nextInt() & Integer.MAX_VALUE) % 3;
        GameState.delay = 20;
        GameState.startSpeed = GameState.delay;
        GameState.catchLevel = 1;
        resetLevel(false);
        if (GameState.mode == 3) {
            GameState.hits  = 0;
            if (GameState.variant == 0) {
                GameState.attempts = 3;
            }
        } else {
            GameState.hits = 1;
            GameState.missCount = 0;
        }
    }


    public static final void resetLevel(boolean harder) {
        GameState.timeAccumulator = 0;
        GameState.countdownLength = 0;
        GameState.delay = GameState.startSpeed;
        if (harder) {
            GameState.bonus  = 2 + (GameState.random.nextInt() & Integer.MAX_VALUE) % 4;
            // Each harder reset starts 10% faster than the last start speed, with integer rounding
            // down. For example, 20 becomes 22.
            GameState.delay = GameState.delay * 11 / 10;
            GameState.startSpeed = GameState.delay;
        }

        // Centres the icon on the 128x160 screen.
        GameState.objectX   = 64 - GameState.iconC.getWidth() / 2;
        GameState.bonus2  = 80 - GameState.iconC.getHeight() / 2;
        GameState.active   = 1;
        GameState.elapsed3 = 0;
        GameState.attacking = false;
        placeTarget();
        GameState.attacking2 = false;
        GameState.delayValue     = 0;
        GameState.gamePhase       = 0;
        GameState.playStarted    = false;
    }


    public static final void placeTarget() {
        GameState.loadHitEffect("/f1.png");
        // Picks a row from 0 to tileRows-1. tileRows must be at least 1, or the modulo divides
        // by zero.
        GameState.enemyRow = 0 + (GameState.random.nextInt() & Integer.MAX_VALUE) % (GameState.tileRows - 1 - 0 + 1);
        // The target rides a quarter tile-height above the top of its row, the same offset
        // updateBounce uses.
        int targetY = GameState.enemyRow * GameState.transitionImage.getHeight()
                + (18 + GameState.background2.getHeight())
                - GameState.transitionImage.getHeight() * 25 / 100;
        GameState.targetY = targetY;
        int side;
        // The enemy starts just off the 128-pixel screen, on the left or the right, and always
        // heads inward.
        if ((side = 0 + (GameState.random.nextInt() & Integer.MAX_VALUE) % 2) == 0) {
            GameState.enemy.animation.setFrame(32);
            GameState.enemy.setPosition(-17, targetY);
        } else {
            GameState.enemy.animation.setFrame(31);
            GameState.enemy.setPosition(145, targetY);
        }

        // A larger bonus gives a slower crossing. For example, width 34 and bonus 3 give (64 + 17)
        // / 3 = 27.
        short speed = (short) ((64 + GameState.enemy.animation.frameData[2] / 2) / GameState.bonus);
        GameState.enemy.speedX = speed;
        if (side == 1) {
            GameState.enemy.speedX *= -1;
        }

        GameState.enemy.speedY = -5;
    }


    public static final void drawCatchGame(Graphics g) {
        GameState.fillRegion(g, 0, 18 + GameState.background2.getHeight(), 10975999);
        GameState.fillRegion(g, 18 + GameState.background2.getHeight(), 160 - (18 + GameState.background2.getHeight()), 1289040);
        g.setClip(0, 0, 128, 160);
        int column;
        if (GameState.mode == 3) {
            GameState.drawHudFrame(g, 75, 0, (byte) 9, Graphics.TOP | Graphics.LEFT);
            GameCanvas.drawNumber(g, GameState.hits, 94, (18 - GameState.fontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
        }

        g.drawImage(GameState.background2, 0, 18, Graphics.TOP | Graphics.LEFT);

        for (int row = 0; row < GameState.tileRows; ++row) {
            GameState.hitHeight = row * GameState.transitionImage.getHeight();
            if (row != 0) {
                g.setColor(1289040);
                g.setClip(0, 18 + GameState.background2.getHeight() - GameState.transitionImage.getHeight() + GameState.hitHeight, 128, GameState.transitionImage.getHeight());
                g.fillRect(0, 18 + GameState.background2.getHeight() - GameState.transitionImage.getHeight() + GameState.hitHeight, 128, GameState.transitionImage.getHeight());
                g.setClip(0, 0, 128, 160);
            }

            // The enemy is drawn before this row's tiles, so those tiles cover it and it looks
            // like it is behind that row.
            if (row == GameState.enemyRow) {
                GameState.enemy.draw(g);
            }

            for (column = 0; column < GameState.tileColumns; ++column) {
                g.drawImage(GameState.transitionImage,
                        GameState.transitionImage.getWidth() * column - GameState.rowShifts[row],
                        18 + GameState.background2.getHeight() - GameState.transitionImage.getHeight() + GameState.hitHeight, Graphics.TOP | Graphics.LEFT);
            }
        }

        g.setClip(0, 0, 128, 160);
        // After the loop, hitHeight holds the offset of the last row, so this fills everything
        // below the last tile row.
        if (18 + GameState.background2.getHeight() + GameState.hitHeight < 160) {
            g.setColor(1289040);
            g.setClip(0, 18 + GameState.background2.getHeight() + GameState.hitHeight, 128, 160 - (18 + GameState.background2.getHeight() + GameState.hitHeight));
            g.fillRect(0, 18 + GameState.background2.getHeight() + GameState.hitHeight, 128, 160 - (18 + GameState.background2.getHeight() + GameState.hitHeight));
            g.setClip(0, 0, 128, 160);
        }

        if (GameState.gamePhase == 2) {
            GameState.drawHitEffect(g, GameState.objectX + GameState.iconC.getWidth() / 2, GameState.bonus2 + GameState.iconC.getHeight() / 2);
        }

        g.drawImage(GameState.iconC, GameState.objectX, GameState.bonus2, Graphics.TOP | Graphics.LEFT);
        GameState.player.draw(g);
        GameState.drawTimer(g, GameState.mainTimer, 64, 24, Graphics.TOP | Graphics.HCENTER, 2, 0);
    }


    public static final void updateCatchGame(long elapsed) {
        if (GameState.roundPhase == 2) {
            GameState.freeTimer(GameState.mainTimer);
            GameState.mainTimer = GameState.startTimer(GameState.bonus);
        }

        if (GameState.roundPhase == 3 && GameState.mode != 3) {
            GameState.freeTimer(GameState.mainTimer);
            GameState.mainTimer = GameState.startTimer(GameState.bonus);
            resetLevel(GameState.attacking2);
        }

        if (GameState.roundPhase == 5) {
            if (!GameState.playStarted && GameState.gamePhase == 0) {
                GameState.playStarted = true;
            }

            if (GameState.gamePhase == 0) {
                GameState.updateTimer(GameState.mainTimer, elapsed);
                moveCatcher(elapsed);
                // Going above the top of the screen ends a launch, the same way reaching the
                // launch peak does.
                if (GameState.bonus2 < 0) {
                    GameState.bonus2 = 0;
                    GameState.active  = 1;
                    GameState.delay   = GameState.startSpeed;
                    GameState.attacking = false;
                } else if (GameState.bonus2 + GameState.iconC.getHeight() > 160) {
                    GameState.bonus2 = 160 - GameState.iconC.getHeight();
                }

                updatePlayerFrame();
            }

            // Same as gamePhase != 2 || !canExit. A caught enemy stops bobbing and is pushed down
            // by the speedY increase below.
            if (GameState.gamePhase != 2 || GameState.gamePhase == 2 && !GameState.canExit) {
                updateBounce(elapsed);
            }

            GameState.player.update(elapsed);
            GameState.enemy.update(elapsed);
            if (GameState.gamePhase == 2) {
                GameState.updateHitEffect(elapsed);
                if (GameState.elapsed3 < 2000) {
                    GameState.elapsed3 = (int) ((long) GameState.elapsed3 + elapsed);
                    if (GameState.canExit) {
                        GameState.enemy.speedY += 6;
                    }
                } else {
                    GameState.gamePhase = -1;
                    GameState.elapsed3 = 0;
                    finishRound(GameState.canExit);
                }
            }

            if (GameState.timerDone[GameState.mainTimer] && GameState.gamePhase == 0) {
                GameState.delay  = 0;
                GameState.gamePhase = 1;
            } else {
                // Speed rises 10% each time the timer value changes, so the icon falls faster as
                // the timer runs.
                if (GameState.delayValue != GameState.timerValues[GameState.mainTimer]) {
                    GameState.delay = GameState.delay * 11 / 10;
                }

                GameState.delayValue = GameState.timerValues[GameState.mainTimer];
            }

            // A launch sends the icon up at speed 100 until it is 4 pixels above where it started.
            // Then it falls again at the level's start speed.
            if (GameState.attacking && GameState.bonus2 <= GameState.launchPeakY) {
                GameState.active = 1;
                GameState.delay  = GameState.startSpeed;
                GameState.attacking = false;
            }

            if (GameState.gamePhase == 1) {
                GameState.gamePhase = 2;
                GameState.player.animation.restart();
                // Only the inner part of the icon counts as a hit.
                int margin = GameState.iconC.getWidth() * 20 / 100;
                int hitX = GameState.objectX + margin;
                int hitY = GameState.bonus2 + margin;
                int hitWidth = GameState.iconC.getWidth() - 2 * margin;
                int hitHeight = GameState.iconC.getHeight() - 2 * margin;
                if (GameState.enemy.hitTest(hitX, hitY, hitWidth, hitHeight) == 1) {
                    GameState.enemy.speedX = 0;
                    int frame = GameState.enemy.animation.frameId();
                    GameState.enemy.animation.setFrame(frame + 2);
                    if (0 + (GameState.random.nextInt() & Integer.MAX_VALUE) % 2 == 0) {
                        GameState.enemy.speedX = 100;
                    } else {
                        GameState.enemy.speedX = -100;
                    }

                    GameState.enemy.speedY = -100;
                    if (GameState.mode == 3) {
                        GameState.hits  = GameState.hits + 50;
                        GameState.catchLevel++;
                    }

                    GameState.canExit = true;
                } else {
                    GameState.canExit = false;
                }
            }

            checkLaunch();
        }
    }


    public static final void updateBounce(long elapsed) {
        int offset = GameState.transitionImage.getHeight() * 25 / 100;
        // Keeps the enemy bobbing within a 5-pixel band above its row.
        if (GameState.enemy.y < GameState.targetY - 5 - offset) {
            GameState.enemy.speedY = 5;
        } else if (GameState.enemy.y > GameState.targetY - offset) {
            GameState.enemy.speedY = -5;
        }
    }


    /**
     * In mode 3, a miss costs one of the attempts, and the last attempt ends the game with hits
     * saved as the score.
     */
    public static final void finishRound(boolean caught) {
        if (caught) {
            if (GameState.mode == 3) {
                resetLevel(true);
                GameState.freeTimer(GameState.mainTimer);
                GameState.mainTimer = GameState.startTimer(GameState.bonus);
            } else {
                GameState.startSound(10);
                if (GameState.mode == 0) {
                    GameState.addScore(GameState.currentPlayer, 1);
                } else {
                    GameState.addTeamScore(GameState.currentTeam, 1);
                }

                GameState.finishWonTurn();
                GameState.roundPhase = 6;
            }
        } else {
            if (GameState.mode != 3) {
                GameState.startSound(13);
            }

            if (GameState.mode == 3) {
                if (GameState.variant == 0 && GameState.attempts > 1) {
                    --GameState.attempts;
                    resetLevel(false);
                    GameState.freeTimer(GameState.mainTimer);
                    GameState.mainTimer = GameState.startTimer(GameState.bonus);
                } else {
                    GameState.startSound(13);
                    GameState.setScore(GameState.currentPlayer, GameState.hits);
                    GameState.disablePlayer(GameState.currentPlayer);
                    GameState.roundPhase = 6;
                }
            } else if (GameState.mode == 2) {
                // In mode 2, a miss disables both players of the current team.
                GameState.disablePlayer(GameState.teams[GameState.currentTeam][0]);
                GameState.disablePlayer(GameState.teams[GameState.currentTeam][1]);
                ++GameState.missCount;
                GameState.finishLostTurn();
                GameState.roundPhase = 6;
            } else if (GameState.mode == 0) {
                GameState.disablePlayer(GameState.currentPlayer);
                ++GameState.missCount;
                GameState.finishLostTurn();
                GameState.roundPhase = 6;
            }
        }

        // Outside mode 3, hits counts rounds. When it reaches the limit it wraps to 1 and flags
        // the next reset as harder. In mode 3 it is the score, plus 50 per catch.
        if (GameState.mode != 3) {
            if (GameState.mode == 0 && GameState.hits == GameState.playerCount || GameState.mode == 2 && GameState.hits == 2) {
                GameState.hits = 1;
                GameState.catchLevel++;
                GameState.attacking2 = true;
                return;
            }

            ++GameState.hits;
        }
    }


    public static final void updatePlayerFrame() {
        // The frame follows which 40-pixel band holds the icon's centre. It is set only when it
        // differs, so repeated ticks do not reset it.
        if (GameState.bonus2 + GameState.iconC.getHeight() / 2 <= 40) {
            if (GameState.player.animation.frameId() != 38) {
                GameState.player.animation.setFrame(38);
            }

        } else {
            if (GameState.bonus2 + GameState.iconC.getHeight() / 2 > 40 && GameState.bonus2 + GameState.iconC.getHeight() / 2 <= 80) {
                if (GameState.player.animation.frameId() != 37) {
                    GameState.player.animation.setFrame(37);
                }

            } else {
                if (GameState.bonus2 + GameState.iconC.getHeight() / 2 > 80 && GameState.bonus2 + GameState.iconC.getHeight() / 2 <= 120) {
                    if (GameState.player.animation.frameId() != 36) {
                        GameState.player.animation.setFrame(36);
                    }

                } else if (GameState.bonus2 + GameState.iconC.getHeight() / 2 > 120) {
                    if (GameState.player.animation.frameId() != 35) {
                        GameState.player.animation.setFrame(35);
                    }

                }
            }
        }
    }


    public static final void checkLaunch() {
        // A launch starts only from rest (active == 1), so holding fire does not relaunch
        // mid-flight.
        if (GameState.gamePhase == 0 && (GameState.consumeKey(4) || GameState.consumeKey(5)) && GameState.active == 1) {
            GameState.attacking = true;
            GameState.delay     = 100;
            GameState.active   = -1;
            GameState.launchPeakY  = GameState.bonus2 - 4;
        }

    }


    // Moves the icon vertically, keeping the unused milliseconds for the next tick.
    public static final void moveCatcher(long elapsed) {
        // active is 1 at rest and -1 after a launch, so the sign flips the direction. For example,
        // delay 20 over 120 ms moves 2 pixels and keeps 20 ms.
        int speed = GameState.delay * GameState.active;
        // countdownLength carries leftover milliseconds between ticks. The horizontal step is always 0, so
        // timeAccumulator is cleared every call.
        GameState.timeAccumulator = (int) ((long) GameState.timeAccumulator + elapsed);
        GameState.countdownLength = (int) ((long) GameState.countdownLength + elapsed);
        int stepX = 0 * GameState.timeAccumulator / 1000;
        int stepY = speed * GameState.countdownLength / 1000;
        GameState.timeAccumulator = 0;
        if (speed != 0) {
            GameState.countdownLength -= (short) (stepY * 1000 / speed);
        } else {
            GameState.countdownLength = 0;
        }

        GameState.objectX += stepX;
        GameState.bonus2 += stepY;
    }
}
