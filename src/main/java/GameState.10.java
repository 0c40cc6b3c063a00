import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState {
    // --- Fields ---

    public static int splashCount;
    public static boolean selected;
    public static boolean glyphReady;
    public static boolean paused;
    /** True until the first language selection has loaded the text resources. */
    public static boolean firstRun = true;
    public static boolean inBonusRound;
    /** Screen content may only be painted while this is set. */
    public static boolean screenReady;
    public static boolean bonusReady;
    public static boolean bonusVisible;
    public static boolean showHints;
    /** Height of one row of text. */
    public static int fontHeight;
    /** Vertical step between text lines, also used as the scroll step. */
    public static int lineStep;
    /** Number of wrapped lines of the text shown on the info screen. */
    public static int infoLineCount;
    /** Number of wrapped lines of the text shown in the dialog. */
    public static int lineCount;
    /** Bottom edge of the area available for screen content. */
    public static int contentBottom;
    /** First text id of the item texts shown on the text screen. */
    public static int textBaseId;
    /** Id of the text currently shown. */
    public static int levelSelect;
    /** Dialog width. */
    public static int maxGlyphWidth;
    /** Dialog height, also used as the title height on the text screen. */
    public static int maxGlyphHeight;
    public static int shopTopY;
    public static int phaseCounter;
    public static int blocksSpawned;
    public static int fallCounter;
    public static int bonusCount;
    public static byte playMode;
    public static byte startStage;
    public static byte chosenItem;
    public static byte optionChoice;
    public static byte activeOption = 12;
    public static int scoreValue;
    /** Number drawn on the score screen. */
    public static int statDisplay;
    public static boolean menuUnlocked;
    public static byte[] ruleFlagTable;
    /** Per-item flags that select an alternative text on the text screen. */
    public static boolean[] levelUnlocked;
    /** Soft key icons: left key at index 0, right key at index 1. */
    public static Image[] resourceSlots;
    /** Frame image of the HUD. */
    public static Image currentImage;
    public static int scrollX;
    public static int viewportCenterY;
    public static int levelParam;
    public static int selectedLevel;
    public static int glyphPage;
    public static int glyphCount;
    public static Sprite frameSprite;
    /** Sprite drawn in the HUD frame when no icon image is available. */
    public static Sprite hudIconSprite;
    public static Sprite scrollUpArrow;
    public static Sprite scrollDownArrow;
    public static int waitTicks;
    /** Height of the tallest digit image. */
    public static int digitHeight;
    /** Width of the widest digit image. */
    public static int digitWidth;
    /** Digit font images per font: 0-9 digits, 10 a symbol, 11 minus, 12 plus. */
    public static Image[][] digitImages;
    public static int menuSet;
    private static short selectedItem;
    private static int iconX;
    public static int contentTop;
    /** Current y position of the scrolled text. */
    public static int textY;
    public static boolean showTitle;
    /** Space kept free on the right for the scroll arrows. */
    public static int scrollBarMargin;
    public static int listStartY;
    public static int levelListWidth;
    public static int listLimitY;
    /** Total number of lines of the text on the text screen. */
    public static int initScrollOffset;
    public static int listVisibleCount;
    /** Index one past the last text line currently visible. */
    public static int visibleLineEnd;
    public static boolean canScrollUp;
    public static boolean canScrollDown;
    public static boolean splashPlaying;
    private static Image[] hudIcons;
    public static boolean leftKeyVisible;
    public static boolean rightKeyVisible;
    private static long softKeyTime;
    private static String[] hudIconPaths;
    /** Image shown below the text on the info screen. */
    public static Image infoImage;

    // --- GameState Methods ---

    /**
     * Applies the chosen game mode and opens the menu linked to the entry.
     */
    private static final void applyModeSelection(short[] optionsArray) {
        playSelectSound();
        screenReady = false;
        selected = false;
        glyphReady = true;
        resetPlayState();
        // Menu data holds triples after two header shorts, and [1] selects the triple: itemIdx is
        // the text id, +1 the menu to load, +2 the screen to open. A negative value means none.
        // Example: [1] = 2 gives 8, 9 and 10.
        int itemIdx = optionsArray[1] * 3 + 2;
        prepareMode();

        if (Engine.menuPage == 1) {
            playMode = 1;
            startStage = 3;
            // Page 1 stores the selection as chosenItem; page 2 stores it in Engine.savedItem
            // instead.
            chosenItem = (byte) selectedItem;
        } else if (Engine.menuPage == 2) {
            playMode = 0;
            Engine.savedItem = (byte) selectedItem;
            menuUnlocked = false;
        }

        if (itemIdx + 1 >= 0 && optionsArray[itemIdx + 1] >= 0) {
            vtLoadText((byte) optionsArray[itemIdx + 1]);
        }

        screenReady = true;
    }

    /**
     * Stores the chosen option and applies it.
     */
    private static final void applyOptionSelection(short[] indexArray) {
        // Selection is ignored on page 19.
        if (Engine.menuPage == 19) {
            return;
        }

        playSelectSound();
        screenReady = false;
        optionChoice = (byte) selectedItem;
        activeOption = optionChoice;
        Engine.applyOption();
        screenReady = true;
    }

    /**
     * Switches the language and reloads the text resources when it changed.
     */
    private static final void applyLanguageSelection(short[] indexArray) {
        playSelectSound();

        // Work is needed on the first run even if the language is unchanged, to clear firstRun.
        // screenReady stays false meanwhile so the paint methods skip drawing.
        if (firstRun || selectedItem != Engine.languageId) {
            screenReady = false;
            // On the first run, only block 7 is loaded and no progress screen is shown.
            if (firstRun && selectedItem != Engine.languageId) {
                Engine.languageId = (byte) selectedItem;
                Engine.resetRefreshState();
                Engine.setResourceIcon(7);
            } else if (selectedItem != Engine.languageId) {
                // Reload all text blocks while showing the loading progress
                Engine.languageId = (byte) selectedItem;
                // All nine text blocks are reloaded in this order, with progress raised 10 per
                // step up to 100.
                Engine.beginLoading((byte) 0);
                Engine.resetRefreshState();
                Engine.setLoadProgress(10);
                Engine.setResourceIcon(7);
                Engine.setLoadProgress(20);
                Engine.setResourceIcon(4);
                Engine.setLoadProgress(30);
                Engine.setResourceIcon(0);
                Engine.setLoadProgress(40);
                Engine.setResourceIcon(1);
                Engine.setLoadProgress(50);
                Engine.setResourceIcon(2);
                Engine.setLoadProgress(60);
                Engine.setResourceIcon(3);
                Engine.setLoadProgress(70);
                Engine.setResourceIcon(5);
                Engine.setLoadProgress(80);
                Engine.setResourceIcon(6);
                Engine.setLoadProgress(90);
                Engine.setResourceIcon(8);
                Engine.setLoadProgress(100);
                Engine.endLoading();
            }
            // Also covers the first run where the chosen language equals the current one.
            Engine.languageId = (byte) selectedItem;
            firstRun = false;
            screenReady = true;
        }

        if (menuSet == 0) {
            vtLoadText((byte) 1);
        } else if (menuSet == 1) {
            vtLoadText((byte) 3);
        }

        reloadScoreRows();
    }

    private static final void runSelectedItem(short[] indexArray) {
        Engine.selectItem();
    }

    /**
     * Keeps the last score, resets the game and starts a new round.
     */
    private static final void startNewGame(short[] indexArray) {
        playSelectSound();
        screenReady = false;
        // The score is copied before resetScore, which would otherwise lose it.
        scoreValue = Engine.score;
        Engine.resetScore();
        refreshSelectionScore();
        Engine.showGrowEffect = false;
        splashCount = 9;
        screenReady = true;
    }

    /**
     * Computes the layout of the scrollable text screen.
     */
    public static final void layoutTextScreen() {
        if (showTitle) {
            listStartY = contentTop + maxGlyphHeight;
        } else {
            listStartY = contentTop;
        }

        if (menuSet == 1 && Engine.menuPage == 5) {
            scrollBarMargin = 0;
        } else {
            scrollBarMargin = 8;
        }

        textY = listStartY;
        // Text width leaves the scroll-arrow margin plus 12 pixels. Example: 128 - 8 - 10 - 2 =
        // 108, or 116 on the about page, which has no margin.
        levelListWidth = 128 - scrollBarMargin - 10 - 2;
        listLimitY = contentBottom - listStartY;
        // Integer division counts only whole lines. Example: a 90-pixel area with lineStep 12
        // holds 7 lines.
        listVisibleCount = listLimitY / lineStep;
        initScrollOffset = Engine.countStringLines(levelSelect, levelListWidth);

        // The about page has five extra header lines
        if (menuSet == 1 && Engine.menuPage == 5) {
            initScrollOffset += 5;
        }

        visibleLineEnd = listVisibleCount;
        canScrollUp = false;

        // Scrolling down is only possible when the text has more lines than fit. Scrolling up
        // always starts disabled because layout resets textY to the top.
        if (initScrollOffset <= listVisibleCount) {
            canScrollDown = false;
            return;
        }

        canScrollDown = true;
    }

    /**
     * Paints the scrollable text screen.
     */
    private static final void paintTextScreen(Graphics graphics, short[] indexArray) {
        if (screenReady) {
            // Resets the clip to the full 128x160 screen, because earlier painting may have left a
            // narrower clip.
            graphics.setClip(0, 0, 128, 160);
            frameSprite.paint(graphics);

            if (canScrollUp) {
                scrollUpArrow.paint(graphics);
            }
            if (canScrollDown) {
                scrollDownArrow.paint(graphics);
            }

            // Without scroll arrows, the text uses the full 124-pixel width instead of the
            // narrower levelListWidth.
            if (!canScrollUp && !canScrollDown) {
                graphics.setClip(0, listStartY, 124, listLimitY);
            } else {
                graphics.setClip(0, listStartY, levelListWidth, listLimitY);
            }

            if (menuSet == 1 && Engine.menuPage == 5) {
                // About page: title, text, version and the page text
                Engine.drawTextLine(graphics, "CRASH BOOM BANG", 2, textY, 20);
                Engine.drawMultiLineText(graphics, 80, 2, textY + 2 * lineStep, levelListWidth, listLimitY - 2 * lineStep, 0, 20);
                Engine.drawTextLine(graphics, "0.4.9", 2, textY + 3 * lineStep, 20);
                Engine.drawMultiLineText(graphics, levelSelect, 2, textY + 5 * lineStep, levelListWidth, listLimitY - 5 * lineStep, 0, 20);
                return;
            }

            if (!canScrollUp && !canScrollDown) {
                Engine.drawMultiLineText(graphics, levelSelect, 2, textY, 124, listLimitY, 0, 17);
                return;
            }

            Engine.drawMultiLineText(graphics, levelSelect, 2, textY, levelListWidth, listLimitY, 0, 17);
        }
    }

    /**
     * Paints the info screen, with its image on the pages that have one.
     */
    private static final void paintInfoScreen(Graphics graphics, short[] indexArray) {
        if (screenReady) {
            graphics.setClip(0, 0, 128, 160);

            if (menuSet == 1 && Engine.menuPage == 7 || menuSet == 2 && Engine.menuPage == 3) {
                Engine.drawMultiLineText(graphics, levelSelect, 0, contentTop, 128, 160, 0, 17);
                // Anchor 17 (TOP | HCENTER) at x 64 centres the image on the 128-pixel screen. Its
                // y uses the line count of text 91, not of levelSelect.
                graphics.drawImage(infoImage, 64, 3 * contentTop + fontHeight * Engine.countStringLines(91, 128), 17);
                return;
            }

            Engine.drawMultiLineText(graphics, levelSelect, 0, contentTop, 128, 160, 0, 17);
        }
    }

    /**
     * Paints the score screen.
     */
    private static final void paintScoreScreen(Graphics graphics, short[] indexArray) {
        if (screenReady) {
            graphics.setClip(0, 0, 128, 160);
            Engine.drawMultiLineText(graphics, 64, 0, 71 + contentTop, 128, 89, 0, 17);
            drawNumber(graphics, statDisplay, 64, 71 + 2 * contentTop + fontHeight, 17, 0);
        }
    }

    /**
     * Prepares the scrollable text screen.
     */
    private static final void initTextScreen(short[] indexArray) {
        screenReady = false;
        splashPlaying = false;
        setRightKeyVisible(true);
        setHeaderFlags(true, false, true);

        if (menuSet == 1 && Engine.menuPage == 9) {
            setLeftKeyVisible(true);
        } else {
            setLeftKeyVisible(false);
        }

        if (menuSet == 1 && Engine.menuPage != 19 && Engine.menuPage != 9 || menuSet == 2) {
            showTitle = false;
            levelSelect = indexArray[2];
            contentTop = 50;
        } else if (menuSet == 1 && (Engine.menuPage == 19 || Engine.menuPage == 9)) {
            showTitle = true;
            // On page 9, an unlocked item shows its alternative text at textBaseId + 2 instead of
            // textBaseId + 1.
            if (levelUnlocked[selectedItem] && Engine.menuPage == 9) {
                levelSelect = textBaseId + 2;
            } else {
                levelSelect = textBaseId + 1;
            }
        }

        // layoutTextScreen reads showTitle and levelSelect, so it must run after both are set
        // above.
        layoutTextScreen();
        updateLayout();

        // The frame sprite is created once and reused on later visits; only its position is set
        // again.
        if (frameSprite == null) {
            frameSprite = Sprite.create(6, 1540, 0, 0, 0);
        }
        frameSprite.setPosition(64, 36);

        screenReady = true;
    }

    /**
     * Prepares the info screen and centres its text.
     */
    private static final void initInfoScreen(short[] indexArray) {
        screenReady = false;
        setHeaderFlags(false, false, false);

        if (menuSet == 1 && Engine.menuPage == 7 || menuSet == 2 && Engine.menuPage == 3) {
            splashPlaying = false;
            setRightKeyVisible(false);

            // Drops the previous image before loading, so two copies are not held at once.
            if (infoImage != null) {
                infoImage = null;
            }

            try {
                infoImage = Image.createImage("/z.png");
            } catch (IOException e) {
            }

            levelSelect = indexArray[indexArray[1] * 3 + 2];
            infoLineCount = Engine.countStringLines(levelSelect, 128);
            // Free height is split into four gaps around the text and the image, and each text
            // line adds 1 pixel of spacing. paintInfoScreen places the image at 3 * contentTop
            // plus the text height.
            contentTop = (contentBottom - infoImage.getHeight() - fontHeight * infoLineCount - 1 * (infoLineCount - 1)) / 4;
        } else {
            splashPlaying = true;

            if (menuSet == 2 && Engine.menuPage == 2) {
                setRightKeyVisible(false);
            } else {
                setRightKeyVisible(true);
            }

            levelSelect = indexArray[indexArray[1] * 3 + 2];
            infoLineCount = Engine.countStringLines(levelSelect, 128);
            // Centres the text in the area below y 71. Example: contentBottom 150, lineStep 12 and
            // 3 lines give 71 + 44 / 2 = 93.
            contentTop = 71 + (contentBottom - 71 - lineStep * infoLineCount + 1) / 2;
        }

        screenReady = true;
    }

    /**
     * Prepares the score screen.
     */
    private static final void initScoreScreen(short[] indexArray) {
        screenReady = false;
        splashPlaying = true;
        setLeftKeyVisible(false);
        setRightKeyVisible(true);
        setHeaderFlags(false, false, false);
        // Font 0 must be loaded here because drawNumber in paintScoreScreen uses it and reads
        // digitHeight.
        loadDigitFont(0);
        // Splits the space below y 71, left after one text line and one digit row, into quarter
        // gaps. paintScoreScreen places the text one gap down and the number a second gap below
        // it.
        contentTop = (contentBottom - 71 - fontHeight - digitHeight) / 4;
        screenReady = true;
    }

    /**
     * Scrolls the text screen by one line; a positive direction scrolls down.
     */
    public static final void scrollTextScreen(short[] levelData, int action, int direction) {
        // visibleLineEnd stays within listVisibleCount..initScrollOffset. Example: 12 lines with 8
        // visible allows four steps down, from 8 to 12.
        if (initScrollOffset > listVisibleCount) {
            if (direction > 0) {
                if (visibleLineEnd < initScrollOffset) {
                    visibleLineEnd++;
                    if (visibleLineEnd == initScrollOffset) {
                        canScrollDown = false;
                    }
                    if (visibleLineEnd > listVisibleCount) {
                        canScrollUp = true;
                    }
                    // textY and listLimitY change in opposite directions, so textY + listLimitY
                    // stays fixed. The bottom of the text box passed to drawMultiLineText stays
                    // put while the text moves up.
                    textY -= lineStep;
                    listLimitY += lineStep;
                    return;
                }
            } else if (direction < 0 && visibleLineEnd > listVisibleCount) {
                visibleLineEnd--;
                if (visibleLineEnd == listVisibleCount) {
                    canScrollUp = false;
                }
                if (visibleLineEnd < initScrollOffset) {
                    canScrollDown = true;
                }
                textY += lineStep;
                listLimitY -= lineStep;
            }
        }
    }

    /**
     * Follows the screen and menu links of the selected entry.
     */
    private static final void followMenuLink(short[] indexArray) {
        int itemIdx = indexArray[1] * 3 + 2;

        // The screen is switched before the linked menu text is loaded.
        if (indexArray[itemIdx + 2] >= 0) {
            gotoScreen(indexArray[itemIdx + 2]);
        }

        if (itemIdx + 1 >= 0 && indexArray[itemIdx + 1] >= 0) {
            vtLoadText((byte) indexArray[itemIdx + 1]);
        }
    }

    /**
     * Paints the dialog text; short texts are moved down by half a line.
     */
    private static final void paintDialog(Graphics graphics, short[] indexArray) {
        if (screenReady) {
            graphics.setClip(0, 0, 128, 160);

            // Only text of exactly two lines keeps the top position; any other line count is
            // shifted down by half a lineStep.
            if (lineCount == 2) {
                Engine.drawMultiLineText(graphics, indexArray[2], iconX + 8, contentTop + 6, maxGlyphWidth - 16, maxGlyphHeight - 12, 0, 17);
                return;
            }

            Engine.drawMultiLineText(graphics, indexArray[2], iconX + 8, contentTop + 6 + lineStep / 2, maxGlyphWidth - 16, maxGlyphHeight - 12, 0, 17);
        }
    }

    /**
     * Computes the dialog layout.
     */
    private static final void initDialog(short[] indexArray) {
        screenReady = false;
        iconX = 13;
        // Four text lines, 5 pixels of slack, and 6 pixels of padding above and below. The padding
        // matches the +6 and -12 used in paintDialog. Example: fontHeight 10 gives 57.
        maxGlyphHeight = 4 * fontHeight + 5 + 12;
        contentTop = 71 + (contentBottom - 71 - maxGlyphHeight) / 2;
        // A 13-pixel margin on each side gives 102. Text gets 16 less, matching the 8-pixel inset
        // at iconX + 8 when painted.
        maxGlyphWidth = 128 - 2 * iconX;
        lineCount = Engine.countStringLines(indexArray[2], maxGlyphWidth - 16);
        screenReady = true;
    }

    /**
     * Loads the digit images of a font (0 or 1) and measures them.
     */
    public static final void loadDigitFont(int font) {
        int palette = 0;
        short[] colors = null;

        // Only fonts 0 and 1 exist; digitImages has two rows, so any other value fails at the row
        // lookup.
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
        // Images load only when the font's row is empty. Glyph 0 uses the id that follows the id
        // of 9, and ids 10 to 12 follow after that.
        if (digitImages[font][0] == null) {
            digitImages[font][0] = Engine.loadImage((short) 25353, (byte) palette, colors);
            digitImages[font][1] = Engine.loadImage((short) 25344, (byte) palette, colors);
            digitImages[font][2] = Engine.loadImage((short) 25345, (byte) palette, colors);
            digitImages[font][3] = Engine.loadImage((short) 25346, (byte) palette, colors);
            digitImages[font][4] = Engine.loadImage((short) 25347, (byte) palette, colors);
            digitImages[font][5] = Engine.loadImage((short) 25348, (byte) palette, colors);
            digitImages[font][6] = Engine.loadImage((short) 25349, (byte) palette, colors);
            digitImages[font][7] = Engine.loadImage((short) 25350, (byte) palette, colors);
            digitImages[font][8] = Engine.loadImage((short) 25351, (byte) palette, colors);
            digitImages[font][9] = Engine.loadImage((short) 25352, (byte) palette, colors);
            digitImages[font][10] = Engine.loadImage((short) 25354, (byte) palette, colors);
            digitImages[font][11] = Engine.loadImage((short) 25355, (byte) palette, colors);
            digitImages[font][12] = Engine.loadImage((short) 25356, (byte) palette, colors);
        }

        // Measuring runs on every call, so digitWidth and digitHeight always describe the most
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
        digitWidth = 0;
        digitHeight = 0;
        // Only digits 0-9 are measured, so the sign and symbol glyphs never change the cell size.
        for (int digit = 0; digit < 10; digit++) {
            int width = digitImages[font][digit].getWidth();
            if (digitWidth < width) {
                digitWidth = width;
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
        // Zero needs its own case because the digit-count loop below would give length 0 for it.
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
                // Widens the array by one so index 0 can hold the sign glyph, 11 for minus or 12
                // for plus. The digits then start at index 1.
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
            // Digits are filled from the last index back, so the ones digit lands at the end.
            // Example: -305 gives {11, 3, 0, 5}, and +42 with showPlus gives {12, 4, 2}.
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

        // The sign glyph can be shorter than the digits, so its y is centred against digitHeight
        // of the last measured font. If the anchor has no vertical bit, signY stays 0.
        if (digits[0] == 11 || digits[0] == 12) {
            if ((anchor & 0x10) != 0) {
                signY = y + (digitHeight - digitImages[font][digits[0]].getHeight()) / 2;
            } else if ((anchor & 0x20) != 0) {
                signY = y + (-digitHeight + digitImages[font][digits[0]].getHeight()) / 2;
            } else if ((anchor & 2) != 0) {
                signY = y;
            }
        }

        // RIGHT anchor: glyphs go from the last digit leftwards, and offset shrinks by each drawn
        // width so the next glyph's right edge meets the previous glyph's left edge.
        if ((anchor & 8) != 0) {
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

        if ((anchor & 4) != 0) {
            if (digits[0] != 11 && digits[0] != 12) {
                graphics.drawImage(digitImages[font][digits[0]], x + 0, y, anchor);
            } else {
                graphics.drawImage(digitImages[font][digits[0]], x + 0, signY, anchor);
            }
            // LEFT anchor: each glyph starts where the previous one ended.
            int position = 0 + digitImages[font][digits[0]].getWidth();
            for (int index = 1; index < digits.length; index++) {
                graphics.drawImage(digitImages[font][digits[index]], x + position, y, anchor);
                position += digitImages[font][digits[index]].getWidth();
            }
        } else if ((anchor & 1) != 0) {
            int totalWidth = 0;
            for (int index = 0; index < digits.length; index++) {
                totalWidth += digitImages[font][digits[index]].getWidth();
            }
            int start = -totalWidth / 2;
            if (digits[0] != 11 && digits[0] != 12) {
                // The HCENTER bit is swapped for LEFT because each glyph is placed at a computed
                // left edge. Example: three 6-pixel glyphs give totalWidth 18 and start -9, so
                // they cover x-9 to x+9.
                graphics.drawImage(digitImages[font][digits[0]], x + start, y, (4 | anchor) & ~1);
            } else {
                graphics.drawImage(digitImages[font][digits[0]], x + start, signY, (4 | anchor) & ~1);
            }
            int position = start + digitImages[font][digits[0]].getWidth();
            for (int index = 1; index < digits.length; index++) {
                graphics.drawImage(digitImages[font][digits[index]], x + position, y, (4 | anchor) & ~1);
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
        // Cell sizes come from digitWidth, so loadDigitFont or measureDigitFont must have run for
        // this font first.
        String text = "" + Engine.absValue(value);
        int length = text.length();
        // Width of the whole number in fixed cells. Example: 123 with digitWidth 8 and spacing 2
        // gives 2 * 10 + 8 = 28. A minus sign adds one more cell and gap.
        int width = (length - 1) * (digitWidth + spacing) + digitWidth;
        if (value < 0) {
            width += spacing + digitWidth;
        }

        // Digits are drawn with HCENTER, so the pen starts at the centre of the first cell and not
        // at its left edge.
        int drawX = x + (digitWidth >> 1);
        if ((anchor & 8) != 0) {
            drawX -= width;
        } else if ((anchor & 1) != 0) {
            drawX -= width >> 1;
        }

        // The horizontal bits of the caller's anchor are already used in drawX. Each digit is
        // drawn HCENTER combined with the caller's vertical bit: 17 TOP, 3 VCENTER, 33 BOTTOM.
        int digitAnchor = 1;
        int signY = y;
        if ((anchor & 0x10) != 0) {
            digitAnchor = 17;
            signY = y + ((digitWidth >> 1) - (digitImages[font][11].getHeight() >> 1));
        } else if ((anchor & 2) != 0) {
            digitAnchor = 3;
        } else if ((anchor & 0x20) != 0) {
            digitAnchor = 33;
            signY = y - ((digitWidth >> 1) - (digitImages[font][11].getHeight() >> 1));
        }

        if (value < 0) {
            graphics.drawImage(digitImages[font][11], drawX, signY, digitAnchor);
            drawX += digitWidth;
        }

        int index = 0;
        while (index < length) {
            // Each digit goes through drawNumber as a single-digit value, so it always renders
            // without a sign.
            drawNumber(graphics, (byte) Character.digit(text.charAt(index), 10), drawX, y, digitAnchor, font);
            index++;
            drawX += digitWidth;
        }
    }

    /**
     * Loads the HUD frame and the requested icons.
     */
    public static final void loadHudIcons(byte[] icons) {
        try {
            currentImage = Image.createImage("/h1.png");
            if (icons == null) {
                return;
            }
            for (int index = 0; index < icons.length; index++) {
                // An entry without a path is drawn from hudIconSprite instead of an image. Load
                // errors are ignored and leave the slot empty.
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
        // The frame image is released even when icons is null.
        currentImage = null;
        if (icons == null) {
            return;
        }
        if (hudIcons != null) {
            for (int index = 0; index < icons.length; index++) {
                if (hudIcons[icons[index]] != null) {
                    if (hudIconPaths[icons[index]] != null) {
                        hudIcons[icons[index]] = null;
                    } else {
                        hudIconSprite = releaseSprite(hudIconSprite);
                    }
                }
            }
        }
    }

    private static final void loadSoftKeyIcon(int kind, int slot) {
        try {
            // Kinds 0-3 map to the four soft key images; any other kind leaves the slot empty.
            switch (kind) {
                case 0:
                    resourceSlots[slot] = Image.createImage("/m2.png");
                    return;
                case 1:
                    resourceSlots[slot] = Image.createImage("/m1.png");
                    return;
                case 2:
                    resourceSlots[slot] = Image.createImage("/m4.png");
                    return;
                case 3:
                    resourceSlots[slot] = Image.createImage("/m3.png");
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
        softKeyTime = 0L;
        leftKeyVisible = leftVisible;
        rightKeyVisible = rightVisible;
        // Slots are cleared first, so an unknown kind or a failed load leaves that key without an
        // icon rather than a stale one.
        clearSoftKeyIcons();
        loadSoftKeyIcon(leftKind, 0);
        loadSoftKeyIcon(rightKind, 1);
    }

    public static final void clearSoftKeyIcons() {
        for (int slot = 0; slot < 2; slot++) {
            resourceSlots[slot] = null;
        }
    }

    /**
     * Draws the HUD frame and, unless icon is -1, an icon at its right edge.
     */
    public static final void drawHudFrame(Graphics graphics, int x, int y, byte icon, int anchor) {
        int edgeX = 0;
        int centerY = 0;
        graphics.setClip(0, 0, 128, 160);
        graphics.drawImage(currentImage, x, y, anchor);
        int width = currentImage.getWidth();
        int height = currentImage.getHeight();

        if (icon == -1) {
            return;
        }

        if ((anchor & 0x10) != 0) {
            centerY = y + (height >> 1);
        } else if ((anchor & 0x20) != 0) {
            centerY = y - (height >> 1);
        } else if ((anchor & 2) != 0) {
            centerY = y;
        }

        if ((anchor & 4) != 0) {
            edgeX = x + width;
        } else if ((anchor & 8) != 0) {
            edgeX = x;
        } else if ((anchor & 1) != 0) {
            edgeX = x + (width >> 1);
        }

        int iconRight = edgeX - 2;
        // Anchor 10 (RIGHT | VCENTER) puts the icon's right edge 2 pixels inside the frame edge.
        // Icon 4 and icons without an image fall back to the sprite.
        if (icon != 4 && hudIcons[icon] != null) {
            graphics.drawImage(hudIcons[icon], iconRight + 0, centerY, 10);
            return;
        }

        // The offsets add up to iconRight + 7 and centerY + 10.
        hudIconSprite.paintAt(graphics, iconRight - 15 - -8, centerY - 8 - -18);
    }

    public static final void drawSoftKeys(Graphics graphics) {
        graphics.setClip(0, 0, 128, 160);
        if (resourceSlots[0] != null && leftKeyVisible) {
            // Anchors 36 (BOTTOM | LEFT) and 40 (BOTTOM | RIGHT) keep both icons 2 pixels inside
            // the bottom corners of the 128x160 screen.
            graphics.drawImage(resourceSlots[0], 2, 158, 36);
        }
        if (resourceSlots[1] != null && rightKeyVisible) {
            graphics.drawImage(resourceSlots[1], 126, 158, 40);
        }
    }
}
