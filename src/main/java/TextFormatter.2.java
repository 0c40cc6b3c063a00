import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextFormatter {

    // Grid & rendering state
    private static Sprite[] frontCards   = null;
    private static Sprite[] backCards    = null;
    private static int[][]  frontOffsets = null;
    private static int[][]  cardTable    = null;
    private static int[][]  activeOffsets = null;

    private static Sprite cursorSprite = null;
    private static Image[] images      = null;

    private static byte[][] grid      = null;
    private static byte[][] cardGrid  = null;
    private static byte[]   cardOrder = null;

    private static int[] currentOffsets = null;
    private static int[] baseValues     = null;
    private static int[] endOffsets     = null;

    private static boolean showLeftColumn = false;
    private static boolean gameLost       = false;
    private static boolean[] cardMatched  = null;
    private static boolean needsRedraw    = false;
    private static boolean clearPending   = false;

    private static int[] columnX      = null;
    private static int   columnWidth2 = 0;

    private static byte stage       = 0;
    private static byte screenSubState = 0;

    private static long stageStartTime = 0;
    private static long elapsedMillis  = 0;

    private static int  centerX       = 0;
    private static int  bottomY       = 0;
    private static int  animStep      = 0;
    private static byte matchIndex    = 0;
    private static int  baseY2        = 0;
    private static int  maxLabelWidth = 0;
    private static int  keyLeft       = 0;
    private static int  bonusTimer    = 0;
    private static String decimalSeparator = null;
    private static int  bonusCount    = 0;
    private static int  keyDown       = 0;
    private static int  keyFire       = 0;
    private static int  panelWidth    = 0;
    private static int  col1Width     = 0;
    private static int  boxX          = 0;
    private static int  boxY          = 0;
    private static int  boxWidth      = 0;
    private static int  boxHeight     = 0;
    private static int  col2Width     = 0;
    private static int  col1Left      = 0;
    private static int  bottomRowHeight = 0;
    private static int  bottomRowY    = 0;
    private static int  labelHeight   = 0;
    private static int  bannerHeight  = 0;
    private static int  bannerY       = 0;
    private static int  barHeight     = 0;
    private static int  columnWidth   = 0;
    private static int  leftBarWidth  = 0;
    private static int  leftEdge      = 0;
    private static int  bottomEdge    = 0;
    private static int  bottomBarHeight = 0;

    public static final void paint(Graphics g) {
        // At difficulty 0, the whole screen is cleared before every paint whatever the stage.
        if (GameState.difficulty == 0) clearScreen2(g);

        // Each stage's sub-states build on each other. A higher sub-state calls the lower drawing
        // methods first, so each frame is redrawn in full.
        switch (stage) {
            case 1:
                drawPanel(g, bonusCount);
                switch (screenSubState) {
                    case 2: drawGrid(g); return;
                    case 3: drawAllSlots(g); return;
                    case 4: drawLabels(g); return;
                    case 5: drawScores(g); return;
                    case 1: return;
                    default:
                        return;
                }
            case 2:
                drawPanel(g, bonusCount);
                switch (screenSubState) {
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
                drawPanel(g, bonusCount);
                switch (screenSubState) {
                    case 17: drawSprites(g); return;
                    case 18: drawSpritesOnly(g); return;
                    default:
                        return;
                }
            case 4:
                // Stage 4 always starts from a cleared board screen. Sub-states 120 and 121 clear
                // it again through drawPage.
                clearScreen2(g);
                switch (screenSubState) {
                    case 19:
                        drawPanel(g, bonusCount);
                        drawSlotsRange(g, false);
                        return;
                    case 20:
                        drawPanel(g, bonusCount);
                        return;
                    case 22:
                        drawPanel(g, keyDown);
                        drawRevealed(g);
                        return;
                    case 24:
                        drawPanel(g, keyDown);
                        drawRevealedAlt(g);
                        return;
                    case 120: drawBonusPage(g); return;
                    case 121: drawPreviousPage(g); return;
                    default:
                        return;
                }
            case 5:
                switch (screenSubState) {
                    case 25: drawTopBar(g); return;
                    case 27:
                        drawTopBar(g);
                        drawTopLabel(g);
                        return;
                    case 28:
                        drawTopBar(g);
                        drawTopLabel(g);
                        drawBottomBar(g);
                        return;
                    case 29:
                        drawTopBar(g);
                        drawTopLabel(g);
                        drawBottomBar(g);
                        drawBottomLabel(g);
                        return;
                    default:
                        return;
                }
            case 6:
                drawTopBar(g);
                drawTopLabel(g);
                drawBottomBar(g);
                drawBottomLabel(g);
                switch (screenSubState) {
                    case 30: drawFinalTop(g); return;
                    case 31: drawFinal(g); return;
                    case 32:
                        // Outside difficulty 1, variant 0, sub-state 32 adds nothing to the bars
                        // and labels already drawn.
                        if (GameState.difficulty == 1 && GameState.variant == 0)
                            GameCanvas.drawFrame(g, false);
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    public static final void drawGrid(Graphics g) {
        drawGridCells(g, grid, 0, GameState.cellCount);
    }

    public static final void drawGridCells(Graphics g, byte[][] gridData, int startRow, int endRow) {
        int row    = 0;
        int column = 0;
        int rowNum = 0;

        // Each pass handles one non-empty cell in row-major order. Entries before startRow are
        // still walked but not drawn, so entry n always lands on slot n.
        for (; row < endRow; row++) {
            // skip grid rows whose current cell is empty (-1)
            while (rowNum < GameState.cellCount && gridData[rowNum][column] == -1) {
                rowNum++;
                column = 0;
            }
            // The marker shows the 1-based number of the grid row that holds the entry, drawn at
            // slot position row.
            if (row >= startRow)
                drawRowMarker(g, rowNum, row);

            if (column < GameState.cellCount - 1) {
                column++;
            } else {
                column = 0;
                rowNum++;
            }
        }
    }

    public static final void drawRowMarker(Graphics g, int row, int column) {
        int number    = row + 1;
        int textX     = baseY2;
        // x is baseY2. y centres a glyph of maxGlyphHeight in the slot's vertical band.
        GameState.drawNumber(g, number, textX, columnX[column] + (columnWidth2 / 2) - (GameState.maxGlyphHeight / 2), 17, 1);
    }

    public static final void drawAllSlots(Graphics g) {
        drawGrid(g);
        for (int i = 0; i < GameState.cellCount; i++) {
            drawSlot(g, i, (byte) 1);
        }
    }

    public static final void drawSlot(Graphics g, int index, byte panelId) {
        byte     cardIndex  = cardOrder[index];
        int      panelX     = columnX[index] + (columnWidth2 / 2);
        Sprite[] sprites;
        int[][]  offsetTable;

        // panelId 1 selects the front sprites and frontOffsets. Any other value selects the back
        // sprites and activeOffsets.
        if (panelId == 1) {
            sprites     = frontCards;
            offsetTable = frontOffsets;
        } else {
            sprites     = backCards;
            offsetTable = activeOffsets;
        }

        // The sprite is centred in the band between leftBarWidth and leftEdge, minus that card's
        // offset. For example, 10 and 40 give x 25 before the offset.
        sprites[cardIndex].frame.drawAt(g,
            leftBarWidth + (leftEdge - leftBarWidth) / 2 - offsetTable[cardIndex][0],
            panelX - offsetTable[cardIndex][1]);
    }

    public static final void drawLabels(Graphics g) {
        drawAllSlots(g);
        // Labels appear only in stage 1. Stage 2 reaches this method through drawBoard and
        // drawScores, so there it gets slots and scores without labels.
        if (stage != 1) return;

        for (int i = 0; i < GameState.cellCount; i++) {
            int   slotY   = columnX[i] + (columnWidth2 / 2);
            String text    = null;
            String display = null;

            switch (GameState.lastSelection) {
                case 4:
                    // The timer is in milliseconds and is shown as seconds padded to two digits,
                    // the separator, then tenths. For example, 5432 gives "05" + sep + "4", and
                    // 1005 gives frac "005" and so "01" + sep + "0".
                    String frac = new StringBuffer().append("").append(GameState.cellTimers[cardOrder[i]] % 1000L).toString();
                    while (frac.length() < 3) frac = new StringBuffer().append("0").append(frac).toString();
                    String firstFrac = frac.substring(0, 1);
                    
                    String whole = new StringBuffer().append("").append(GameState.cellTimers[cardOrder[i]] / 1000L).toString();
                    while (whole.length() < 2) whole = new StringBuffer().append("0").append(whole).toString();
                    
                    text    = new StringBuffer().append(whole).append(decimalSeparator).append(firstFrac).toString();
                    // display is a width template. It is measured, not drawn, to reserve room for
                    // the widest label in this format.
                    display = new StringBuffer().append("0").append(decimalSeparator).append("00").toString();
                    images[0].getWidth();
                    break;
                case 7:
                    text = new StringBuffer().append("").append(GameState.cellTimers[cardOrder[i]]).toString();
                    while (text.length() < 3) text = new StringBuffer().append("0").append(text).toString();
                    display = "000";
                    images[0].getWidth();
                    break;
                case 8:
                    text    = new StringBuffer().append(GameState.cellTimers[cardOrder[i]]).append("").toString();
                    display = "000";
                    images[0].getWidth();
                    break;
                default:
                    text = new StringBuffer().append("").append(GameState.cellTimers[cardOrder[i]]).toString();
                    while (text.length() < 2) text = new StringBuffer().append("0").append(text).toString();
                    display = "00";
                    break;
            }

            if (showLeftColumn) {
                if (cursorSprite != null) {
                    // With a cursorSprite, only lastSelection 0 draws anything. Every other
                    // selection leaves the label area empty.
                    switch (GameState.lastSelection) {
                        case 0:
                            // labelSpace is the column width left over after the icon, the
                            // template text and 1 pixel, split evenly as left and right margins.
                            // For example, width 60, icon 15 and text 20 give 24, so each margin
                            // is 12.
                            int labelSpace = columnWidth - (15 + GameCanvas.textWidth(GameCanvas.encodeText(display)) + 1);
                            GameCanvas.drawText(g, text, (labelSpace / 2) + leftEdge, slotY - 2, 6);
                            cursorSprite.drawAt(g, bottomEdge - (labelSpace / 2) - 6, slotY - -10);
                            break;
                    }
                } else if (images != null) {
                    byte imgIndex = 0;
                    // If a card has no image of its own, the image at index 0 is used, so
                    // images[0] must not be null.
                    if (images[cardOrder[i]] != null) imgIndex = cardOrder[i];

                    int labelSpace = columnWidth - (images[imgIndex].getWidth() + GameCanvas.textWidth(GameCanvas.encodeText(display)) + 1);
                    
                    GameCanvas.drawText(g, text, (labelSpace / 2) + leftEdge, slotY - 2, 6);
                    // Anchor 24 is TOP|RIGHT, so the icon's right edge sits labelSpace/2 inside
                    // bottomEdge.
                    g.drawImage(images[imgIndex],
                        bottomEdge - (labelSpace / 2), slotY - (images[imgIndex].getHeight() / 2), 24);
                } else {
                    GameCanvas.drawText(g, text, leftEdge + (columnWidth / 2), slotY - 2, 3);
                }
            }
        }
    }

    public static final void drawScores(Graphics g) {
        drawLabels(g);
        for (int i = 0; i < GameState.cellCount; i++) {
            drawScore(g, i);
        }
    }

    public static final void drawScore(Graphics g, int index) {
        int cardY     = columnX[index] + (columnWidth2 / 2) - 2;
        // This local shadows the field. x is midway between bottomEdge and the right edge of the
        // 128-pixel screen, so bottomEdge 100 gives 114.
        int columnX   = (bottomEdge + (128 - bottomEdge) / 2);
        byte  cardIdx  = cardOrder[index];
        // currentOffsets is indexed by card, not by slot.
        String message = new StringBuffer().append(currentOffsets[cardIdx]).append("").toString();
        GameCanvas.drawText(g, message, columnX, cardY, 3);
    }

    public static final void drawBoard(Graphics g) {
        drawScores(g);
    }

    public static final void drawBoardWithLeftPage(Graphics g) {
        drawBoard(g);
        drawPanel(g, keyLeft);
    }

    public static final void drawBoardWithRightPage(Graphics g) {
        drawBoard(g);
        drawPanel(g, bonusTimer);
    }

    public static final void drawLeftPanel(Graphics g) {
        drawBoardWithLeftPage(g);
        g.setColor(5329348);
        // The clip limits drawing to the column between leftEdge and bottomEdge, from the first
        // slot down to the screen bottom. It is then reset to the full 128x160 screen, which later
        // draws assume.
        g.setClip(leftEdge, columnX[0], bottomEdge - leftEdge, 160 - columnX[0]);
        drawValues(g, true);
        g.setClip(0, 0, 128, 160);
    }

    public static final void drawRightPanel(Graphics g) {
        drawBoardWithRightPage(g);
        g.setColor(5329348);
        g.setClip(leftEdge, columnX[0], bottomEdge - leftEdge, 160 - columnX[0]);
        drawValues(g, false);
        g.setClip(0, 0, 128, 160);
    }

    public static final void drawValues(Graphics g, boolean useFront) {
        int index = 0;
        int slotY = 0;

        for (int i = 0; i < GameState.cellCount; i++) {
            slotY = columnX[i] + (columnWidth2 / 2);
            if (useFront) {
                index = GameState.slotValues[cardOrder[i]];
            } else {
                index = GameState.bonuses[cardOrder[i]];
            }

            // -1 means the card has no value and is skipped in both modes. In bonus mode, 0 is
            // also skipped.
            if (index == -1) continue;

            if (useFront) {
                GameState.backActor.drawAt(g,
                    centerX - 0,
                    slotY - 0);
            } else if (!useFront && index != 0) {
                GameState.focusSprite.drawAt(g,
                    centerX - 0,
                    slotY - 0);
            }

            if (useFront) {
                GameCanvas.drawText(g, GameCanvas.slotLabel(index), centerX, slotY - 2, 3);
            } else if (index != 0) {
                String message = new StringBuffer().append(index).append("").toString();
                GameCanvas.drawText(g, message, centerX, slotY - 2, 3);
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

    public static final void drawSprites(Graphics g) {
        drawBoard(g);
        for (int i = 0; i < GameState.cellCount; i++) {
            byte which = cardOrder[i];
            GameState.drawScore(g,
                baseValues[which], bottomY - (GameState.maxGlyphWidth >> 1), columnX[i] + (columnWidth2 >> 1), 6, 0, 0);
        }
    }

    public static final void drawSpritesOnly(Graphics g) {
        drawSprites(g);
    }

    public static final void drawSlotsRange(Graphics g, boolean fromStart) {
        int startSlot = 0;
        int endSlot   = 0;

        // Both ranges leave out slot matchIndex itself. fromStart covers [0, matchIndex) using
        // cardGrid, otherwise (matchIndex, cellCount) using grid.
        if (fromStart) {
            startSlot = 0;
            endSlot   = matchIndex;
        } else {
            startSlot = matchIndex + 1;
            endSlot   = GameState.cellCount;
        }

        for (int i = startSlot; i < endSlot; i++) {
            drawSlot(g, i, (byte) 1);
            GameState.drawScore(g,
                baseValues[cardOrder[i]],
                bottomY - (GameState.maxGlyphWidth >> 1),
                columnX[i] + (columnWidth2 >> 1),
                6, 0, 0);
            drawScore(g, i);
        }

        if (fromStart) {
            drawGridCells(g, cardGrid, startSlot, endSlot);
        } else {
            drawGridCells(g, grid, startSlot, endSlot);
        }

        // Painting has a side effect here: slot matchIndex is marked matched on every repaint.
        // Setting it again is harmless, but matchIndex must be below cardMatched.length.
        cardMatched[matchIndex] = true;
    }

    public static final void drawBonusPage(Graphics g) {
        drawPage(g, keyFire);
        GameState.drawFrame(g, 0, boxX, boxY, boxWidth, boxHeight, -1, 0);
        GameState.drawNumber(g,
            GameState.resultCode,
            64,
            80 - (GameState.maxGlyphHeight / 2),
            17, 1);
    }

    public static final void drawPreviousPage(Graphics g) {
        drawPage(g, keyDown);
    }

    public static final void drawRevealed(Graphics g) {
        drawPreviousPage(g);
        // The current slot is drawn with the front sprite and marked matched. Every earlier slot
        // is redrawn with the back sprite set (panelId 2).
        if (matchIndex < GameState.cellCount) {
            drawSlotAt(g, matchIndex, (byte) 1);
            cardMatched[matchIndex] = true;
        }
        for (int i = matchIndex - 1; i >= 0; i--) {
            drawSlotAt(g, i, (byte) 2);
        }
    }

    public static final void drawSlotAt(Graphics g, int index, byte panelId) {
        int rowNum  = 0;
        boolean marker = false;

        if (index < GameState.cellCount) {
            // find the grid row that holds this slot's card
            for (int row = 0; row < GameState.cellCount && marker == false; row++) {
                for (int column = 0; column < GameState.cellCount && marker == false; column++) {
                    if (cardGrid[row][column] == cardOrder[index]) {
                        rowNum = row;
                        marker = true;
                    }
                }
            }

            drawRowMarker(g, rowNum, index);

            if (index < GameState.cellCount) {
                drawSlot(g, index, panelId);
                GameState.drawScore(g,
                    baseValues[cardOrder[index]],
                    bottomY - (GameState.maxGlyphWidth >> 1),
                    columnX[index] + (columnWidth2 >> 1),
                    6, 0, 0);
            }
        }
    }

    public static final void drawRevealedAlt(Graphics g) {
        drawRevealed(g);
    }

    public static final void drawTopBar(Graphics g) {
        clearScreen(g, keyDown);
    }

    public static final void drawTopLabel(Graphics g) {
        int textY = col1Left + col2Width / 2;
        GameCanvas.drawTextCentered(g, 51, barHeight, textY - 2, 6);
        String message = new StringBuffer().append(currentOffsets[0]).append("").toString();
        GameCanvas.drawText(g, message, 128 - barHeight, textY - 2, 10);
    }

    public static final void drawBottomBar(Graphics g) {
        int textY = bottomRowY + (bottomRowHeight / 2);
        GameCanvas.drawTextCentered(g, 52, barHeight, textY - 2, 6);

        if (GameState.difficulty == 1 && GameState.variant == 0) {
            // For difficulty 1, variant 0, a fixed glyph replaces the number, and the same rule
            // applies in drawBottomLabel.
            g.drawImage(GameState.glyphSets[0][11],
                128 - barHeight, textY - 2, 10);
        } else {
            GameState.drawScore(g,
                baseValues[0],
                128 - barHeight,
                textY,
                10, 0, 0);
        }
    }

    public static final void drawBottomLabel(Graphics g) {
        int textY = bannerY + bannerHeight / 2 - labelHeight / 2 + 1;
        GameCanvas.drawTextCentered(g, 33, 64, textY, 17);

        int height     = GameState.maxGlyphHeight;
        new StringBuffer().append(GameState.displayValue).append("").toString().length();
        int startX     = 64 - GameState.maxGlyphWidth * 4 / 2;

        if (GameState.difficulty == 1 && GameState.variant == 0) {
            // Four copies of the glyph fill a field of four glyph widths centred on x 64, placed
            // from right to left. For example, with width 8, startX is 48 and i=0 lands at x 76
            // while i=3 lands at 52.
            for (int i = 0; i < 4; i++) {
                g.drawImage(GameState.glyphSets[1][11],
                    startX + (3 - i) * GameState.maxGlyphWidth + GameState.maxGlyphWidth / 2,
                    textY + GameState.itemHeight + 2 + (height / 2),
                    17);
            }
        } else {
            GameState.drawScore(g,
                GameState.displayValue, 64,
                textY + GameState.itemHeight + 2 + (height / 2),
                3, 1, 0);
        }
    }

    public static final void drawFinalTop(Graphics g) {
        GameCanvas.encodeText("0000");
        int textY = col1Left + col2Width / 2 - 2;
        String message = new StringBuffer().append(currentOffsets[0]).append("").toString();
        GameCanvas.drawText(g, message, 128 - barHeight, textY, 10);
        GameState.drawScore(g,
            baseValues[0],
            128 - barHeight,
            bottomRowY + bottomRowHeight / 2,
            10, 0, 0);
    }

    public static final void drawFinal(Graphics g) {
        drawTopBar(g);
        drawTopLabel(g);
        drawBottomBar(g);
        drawBottomLabel(g);
        // Drawing the final screen is also what raises needsRedraw.
        needsRedraw = true;
    }

    public static final void clearScreen(Graphics g, int message) {
        g.setColor(7039981);
        g.fillRect(0, 0, 128, 160);
        g.setColor(5329348);
        g.fillRect(0, bottomRowY, 128, bottomRowHeight);
        drawPanel(g, message);

        GameState.drawBackgrounds(g);

        // This fill is one-shot. It runs after drawBackgrounds so it covers them, then the flag is
        // cleared so later repaints leave that corner alone. In mode 3 it blanks the right half
        // from x 64 instead of the area right of bottomEdge.
        if (clearPending) {
            g.setColor(7039981);
            if (GameState.mode != 3) {
                g.fillRect(bottomEdge, 160 - bottomBarHeight,
                    128 - bottomEdge,
                    160 - (160 - bottomBarHeight));
            } else {
                g.fillRect(64, 160 - bottomBarHeight,
                    64,
                    bottomBarHeight);
            }
            clearPending = false;
        }
    }

    public static final void drawPage(Graphics g, int message) {
        clearScreen2(g);
        drawPanel(g, message);
    }

    public static final void clearScreen2(Graphics g) {
        g.setColor(7039981);
        g.fillRect(0, 0, 128, 160);
        g.setColor(5329348);
        g.fillRect(0, columnX[0], leftBarWidth, 160 - columnX[0]);
        g.fillRect(leftEdge, columnX[0], bottomEdge - leftEdge, 160 - columnX[0]);

        GameState.drawBackgrounds(g);

        // This is the same one-shot blanking as in clearScreen and must also come after
        // drawBackgrounds.
        if (clearPending) {
            g.setColor(7039981);
            if (GameState.mode != 3) {
                g.fillRect(bottomEdge, 160 - bottomBarHeight,
                    128 - bottomEdge,
                    160 - (160 - bottomBarHeight));
            } else {
                g.fillRect(64, 160 - bottomBarHeight,
                    64,
                    bottomBarHeight);
            }
            clearPending = false;
        }
    }

    public static final void drawPanel(Graphics g, int message) {
        GameState.drawFrame(g, 0, 0, 0, panelWidth, col1Width, -1, 0);

        // Text that fits in one line of width panelWidth - 8 is drawn directly. Anything longer
        // goes through the scrolling path.
        int lines = GameCanvas.countLines(message, (panelWidth - 8));
        if (lines < 2) {
            GameCanvas.drawWrappedText(g,
                message, 8,
                (col1Width - GameState.itemHeight) / 2,
                panelWidth - 8,
                col1Width,
                0, 17);
            return;
        }

        // text too long for the panel: draw it scrolling
        GameState.phase  = col1Width >> 1;
        GameState.barLeft = GameCanvas.textLength(message);
        g.setClip(16, 0, 96, col1Width);
        GameState.drawScrolled(g, message, 6);
        // The full-screen clip is restored because every other draw assumes it.
        g.setClip(0, 0, 128, 160);
    }

    public static final boolean setStateIfReady(byte value, byte subState, int threshold) {
        // The stage switches only once threshold ms have passed. The timer restarts so the next
        // wait is measured from this switch, and a threshold of 0 or less passes whenever
        // elapsedMillis is not negative.
        if (elapsedMillis >= threshold) {
            stageStartTime = System.currentTimeMillis();
            elapsedMillis  = 0L;
            stage           = value;
            screenSubState  = subState;
            return true;
        }
        return false;
    }

}
