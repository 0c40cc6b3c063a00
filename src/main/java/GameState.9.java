import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState {

    public static Random random = new Random();
    public static int stage;
    public static boolean paused;
    public static boolean soundEnabled;
    public static int score;
    public static boolean started;
    public static byte rootScreen;
    public static boolean active2;
    public static boolean gameOver;
    public static boolean musicOn;
    public static boolean vibraOn;
    public static int frameTimer;
    public static boolean demoMode;
    public static int itemHeight;
    public static int coins;
    public static int areaHeight;
    public static int cellWidth;
    public static int lives;
    public static int panelLeft;
    public static int panelTop;
    public static int panelStep;
    public static byte difficulty;
    public static byte mode;
    public static byte variant;
    public static byte defaultChoice = 12;
    public static byte charIndex;
    public static byte cellCount;
    public static int[] levelScores;
    public static int cursorX;
    public static int cursorY;
    public static byte[] levelData;
    public static boolean[] unlocked;
    public static byte[] cellWeights;
    public static Image backgroundImage;
    public static int viewX;
    public static int viewY;
    public static boolean attacking;
    public static Sprite playerSprite;
    public static Sprite tileSprite;
    public static Sprite frameSprite;
    public static Sprite ball;
    public static int spriteLeft;
    public static int spriteTop;
    public static int spriteRight;
    public static int spriteBottom;
    public static int frameCount;
    public static int tickCount;
    public static int waitTicks;
    public static int blinkTicks;
    public static int animTicks;
    public static Sprite scratchSprite;
    public static Sprite leftLabel;
    public static Sprite lowerActor;
    public static Sprite cursorSprite;
    public static Sprite floorActor;
    public static Sprite doorActor;
    public static Sprite keyActor;
    public static Sprite exitActor;
    public static int resultScore;
    public static int resultTime;
    public static int resultBonus;
    public static int resultLives;
    public static int resultLevel;
    public static int bestScore;
    public static int bestTime;
    public static int bestBonus;
    public static int bestLevel;
    public static int menuLevel;
    private static int lastButtonX;
    private static int iconX;
    public static int arrowAreaTop;
    public static int arrowAreaHeight;
    private static boolean hasCursor;
    private static boolean hasButtons;
    private static boolean hasTitle;
    private static long elapsedTime;
    private static Sprite activeSprite;
    public static int restartMode;
    public static byte restartStep;
    public static boolean needsRedraw;
    public static byte finalState;
    public static Image bannerImage;
    public static Image badgeImage;

    public static final void initVerticalArrows() {
        // Arrows are created only when missing, so repeated calls reuse them and only move them.
        if (floorActor == null) floorActor = Sprite.create(6, 1537, 0, 3, 0);
        if (doorActor == null) doorActor = Sprite.create(6, 1537, 0, 2, 0);
        // They are placed at one and three quarters of the arrow area. For example, top 40 and
        // height 80 give y 60 and 100.
        floorActor.setPosition(121, arrowAreaTop + arrowAreaHeight / 4);
        doorActor.setPosition(121, arrowAreaTop + 3 * arrowAreaHeight / 4);
    }

    public static final void initHorizontalArrows() {
        if (keyActor == null) keyActor = Sprite.create(6, 1537, 0, 1, 0);
        if (exitActor == null) exitActor = Sprite.create(6, 1537, 0, 0, 0);
    }

    public static final void clearPauseForScreen() {
        if (menuLevel == 1 && (GameCanvas.musicSlot == 8 || GameCanvas.musicSlot == 9 || GameCanvas.musicSlot == 10 || GameCanvas.musicSlot == 6)) {
            paused = false;
            soundEnabled = false;
            startGame();
        }
    }

    private static final void clearCachedImages() {
        bannerImage = null;
        badgeImage = null;
    }

    private static final void refreshButtons() {
        leftLabel = releaseActor(leftLabel);
        lowerActor = releaseActor(lowerActor);
    }

    public static final void refreshArrows() {
        // Each field takes the result of releaseActor.
        floorActor = releaseActor(floorActor);
        doorActor = releaseActor(doorActor);
        keyActor = releaseActor(keyActor);
        exitActor = releaseActor(exitActor);
    }

    private static final void drawActiveSprite(Graphics g) {
        if (gameOver && menuLevel == 1 && (GameCanvas.musicSlot == 0 || GameCanvas.musicSlot == 3 || GameCanvas.musicSlot == 4 || GameCanvas.musicSlot == 8 || GameCanvas.musicSlot == 12 || GameCanvas.musicSlot == 13) && activeSprite != null) {
            // The ball is clipped to rows above contentY + lives - 6, so it is hidden below the
            // lower part of the panel. The full screen clip is restored after drawing.
            if (activeSprite == ball) g.setClip(0, 0, cellWidth, contentY + lives - 6);
            activeSprite.draw(g);
            if (activeSprite == ball) g.setClip(0, 0, 128, 160);
        }
    }

    public static final void setScreen(byte screen) {
        // musicSlot already holds the new screen while setScene runs.
        GameCanvas.musicSlot = screen;
        GameCanvas.setScene(screen);
    }

    private static final void updateSprites(long delta) {
        if (hasButtons) {
            if (currentChoice == 0) leftLabel.update(delta);
            else lowerActor.update(delta);
        }
        if (hasCursor) cursorSprite.update(delta);
        if (hasTitle) scratchSprite.update(delta);
        if (menuLevel == 1) {
            startGame();
            if (paused) {
                // the pause runs out after 31 seconds
                elapsedTime += delta;
                if (elapsedTime >= 31000) {
                    paused = false;
                    soundEnabled = true;
                }
            }
            // Stage 17 on screen 10 hands the tick to updateSelect and skips the moving sprite.
            if (stage == 17 && GameCanvas.musicSlot == 10) {
                GameCanvas.updateSelect(delta);
                return;
            }
            if (inGame && (GameCanvas.musicSlot == 0 || GameCanvas.musicSlot == 3 || GameCanvas.musicSlot == 4 || GameCanvas.musicSlot == 8 || GameCanvas.musicSlot == 12 || GameCanvas.musicSlot == 13)) updateSlider(delta);
        }
    }
    private static boolean inGame;

    private static final void updateSlider(long delta) {
        if (activeSprite == null) spawnSprite();
        if (!GameCanvas.loadingFlag) {
            activeSprite.update(delta);
            if (activeSprite == ball) {
                // the ball rises to just below the panel, waits a random time, then falls away
                if (activeSprite.posY < contentY + 42 && activeSprite.speedY < 0) {
                    activeSprite.posY = (short) (contentY + 42);
                    activeSprite.speedY = 0;
                    activeSprite.animation.stop();
                } else if (activeSprite.posY == contentY + 42 && activeSprite.speedY == 0) {
                    lastUpdateMillis += delta;
                    if (lastUpdateMillis > lastFrameMillis) {
                        // The falling speed is 10..19. Once posY passes 202 the ball is off screen
                        // and a new sprite is spawned.
                        activeSprite.speedY = (short) (GameCanvas.absInt(random.nextInt() % 10) + 10);
                        activeSprite.animation.start();
                    }
                } else if (activeSprite.posY > 202 && activeSprite.speedY > 0) spawnSprite();
            } else if (activeSprite.posX < -64 || activeSprite.posX > 192) spawnSprite();
        }
    }

    private static long lastUpdateMillis;
    private static long lastFrameMillis;

    private static final void spawnSprite() {
        // Masking off the sign bit keeps the value non-negative, so the remainder is always 0..3.
        // The default branch is never reached.
        int type = (random.nextInt() & 0x7fffffff) % 4;
        // The draw methods only draw while gameOver is true. It is cleared while the sprite fields
        // are being replaced and set again at the end.
        gameOver = false;
        switch ((byte) (0 + type)) {
            case 0:
                byte action = (byte) (0 + (random.nextInt() & 0x7fffffff) % 2 + 0);
                playerSprite.animation.setAction(action);
                playerSprite.setPosition((short) (GameCanvas.absInt(random.nextInt() % 64) + 128), (short) (GameCanvas.absInt(random.nextInt() % 80) + 40));
                playerSprite.speedX = (short) (GameCanvas.absInt(random.nextInt() % 10) + 15);
                // For action 1 the x of 128..191 is mirrored to 0..-63, so the sprite starts left
                // of the 128-pixel screen and keeps its positive speed. For example, 150 becomes
                // -22. Otherwise it starts right of the screen and its speed is negated so it
                // moves left.
                if (action == 1) playerSprite.posX = (short) ((playerSprite.posX - 128) * -1);
                else playerSprite.speedX = (short) (playerSprite.speedX * -1);
                activeSprite = playerSprite;
                attacking = false;
                break;
            case 1:
                action = (byte) (0 + (random.nextInt() & 0x7fffffff) % 2 + 3);
                tileSprite.animation.setAction(action);
                tileSprite.setPosition((short) (GameCanvas.absInt(random.nextInt() % 64) + 128), (short) (GameCanvas.absInt(random.nextInt() % 80) + 40));
                tileSprite.speedX = (short) (GameCanvas.absInt(random.nextInt() % 10) + 15);
                if (action == 3) tileSprite.posX = (short) ((tileSprite.posX - 128) * -1);
                else tileSprite.speedX = (short) (tileSprite.speedX * -1);
                activeSprite = tileSprite;
                attacking = false;
                break;
            case 2:
                action = (byte) (0 + (random.nextInt() & 0x7fffffff) % 2 + 31);
                frameSprite.animation.setAction(action);
                // This sprite runs along the bottom edge at y 160. attacking makes the panel be
                // drawn before it, so it passes in front of the panel.
                frameSprite.setPosition((short) (GameCanvas.absInt(random.nextInt() % 64) + 128), 160);
                frameSprite.speedX = (short) (GameCanvas.absInt(random.nextInt() % 10) + 15);
                if (action == 32) frameSprite.posX = (short) ((frameSprite.posX - 128) * -1);
                else frameSprite.speedX = (short) (frameSprite.speedX * -1);
                activeSprite = frameSprite;
                attacking = true;
                break;
            case 3:
                lastUpdateMillis = 0;
                // The remainder lies in -1999..1999, so the wait before the ball falls is
                // 1000..2999 ms.
                lastFrameMillis = GameCanvas.absLong(random.nextLong() % 2000) + 1000;
                ball.animation.setAction(15);
                // The ball starts 192..271, below the 160-pixel screen, with an upward speed of
                // -10..-19.
                ball.setPosition(64, (short) (GameCanvas.absInt(random.nextInt() % 80) + 192));
                ball.speedY = (short) ((GameCanvas.absInt(random.nextInt() % 10) + 10) * -1);
                activeSprite = ball;
                attacking = false;
                break;
            default:
                break;
        }
        gameOver = true;
    }

    private static final void setPausedState(boolean value) {
        if (!value) {
            paused = false;
            resetScene();
        }
        GameCanvas.running = value;
        // Resuming at menu level 1 with sound off drops the pause and restarts through startGame.
        if (value && menuLevel == 1 && !soundEnabled) {
            paused = false;
            startGame();
        }
        resetLayout();
    }

    private static final void resetPanels() {
        clearState();
        initSprites();
        GameCanvas.resetFields();
        GameCanvas.startLevel();
    }

    private static final void resetTimers() {
        resetCounters();
        resetFlags();
    }

    private static final void startGame2() {
        clearState();
        initSprites();
        GameCanvas.setPhase((byte) 0);
        if (menuLevel == 2) reset();
        GameCanvas.setProgress(25);
        GameCanvas.setProgress(50);
        difficulty = 1;
        mode = 3;
        variant = 1;
        charIndex = 0;
        cellCount = 1;
        allocateBuffers();
        GameCanvas.setProgress(75);
        setupSequence();
        stage = 11;
        GameCanvas.setProgress(100);
        GameCanvas.finishPhase();
        shuffle();
    }

    private static final void checkContinue() {
        active2 = saveProgress();
        if (active2) setScreen((byte) 2);
    }

    private static final void startNewGame() {
        clearState();
        if (frameTimer == 12) reset();
        paused = false;
        soundEnabled = false;
        restartMode = 1;
        restartStep = 0;
        stage = 16;
    }

    private static final void resetMenu() {
        gameOver = false;
        if (frameTimer == 12) reset();
        releaseAll();
        MainMidlet.showMenu();
    }

    private static final void drawLeftPanel(Graphics g) {
        drawFrameBox(g, 0, iconX, contentY, cellWidth, lives);
        if (layoutMode == 2) GameCanvas.drawWrappedText(g, itemValue, iconX + 8, contentY + 6 + coins * 2 + 0, cellWidth - 16, lives, 0, 17);
        else GameCanvas.drawWrappedText(g, itemValue, iconX + 8, contentY + 6 + (coins * 5 + 1) / 2, cellWidth - 16, lives, 0, 17);
    }

    private static final void drawRightPanel(Graphics g) {
        drawFrameBox(g, 0, iconX, contentY, cellWidth, lives);
        if (menuLevel == 0) GameCanvas.drawNumber(g, GameCanvas.labels[currentChoice], iconX + cellWidth / 2, contentY + (lives - coins) / 2, 17);
        else GameCanvas.drawNumber(g, GameCanvas.labels[currentChoice], iconX + cellWidth / 2, contentY + 6 + (coins * 5 + 1) / 2, 17);
    }

    private static final void drawMenuA(Graphics g, short[] menu) {
        if (gameOver) {
            g.setClip(0, 0, 128, 160);
            // When attacking is set the panel is drawn first and the sprite covers it. Otherwise
            // the panel covers the sprite.
            if (attacking) drawLeftPanel(g);
            drawActiveSprite(g);
            if (!attacking) drawLeftPanel(g);
            keyActor.draw(g);
            exitActor.draw(g);
        }
        GameCanvas.drawFrame(g, false);
    }

    private static final void drawResults(Graphics g, short[] menu) {
        if (gameOver) {
            g.setClip(0, 0, 128, 160);
            // Math.min(128, 160) / 4 is 32, so the ball is drawn at y 80 - 32 + 42 = 90.
            ball.animation.draw(g, 64, 80 - Math.min(128, 160) / 4 - -42);

            // Both boxes are 64 by 64 at y (160 - 64) / 2 = 48. This one starts at x 0 and the
            // next at x 64.
            drawFrameBox(g, 0, 32 - Math.min(128, 160) / 4, (160 - Math.min(128, 160) / 2) / 2, Math.min(128, 160) / 2, Math.min(128, 160) / 2);
            drawFrameBox(g, 1, 96 - Math.min(128, 160) / 4, (160 - Math.min(128, 160) / 2) / 2, Math.min(128, 160) / 2, Math.min(128, 160) / 2);
            // The shift binds looser than the subtraction, so the x is (128 - cellWidth) / 2,
            // which centres the box.
            drawFrameBox(g, 0, 128 - cellWidth >> 1, 112 + (areaHeight - 80 - 32 - 30) / 2, cellWidth, 30);

            GameCanvas.drawTextCentered(g, itemValue, 64, 112 + (areaHeight - 80 - 32) / 2, 3);

            leftLabel.draw(g);
            // The clip covers only the right half around lowerActor at x 96. It is reset to the
            // full 128 by 160 screen right after.
            g.setClip(72, 54, 48, 52);
            lowerActor.draw(g);
            g.setClip(0, 0, 128, 160);

            cursorSprite.draw(g);
        }
    }

    private static final void drawInfo(Graphics g, short[] menu) {
        if (gameOver) {
            g.setClip(0, 0, 128, 160);
            drawFrameBox(g, 0, iconX, contentY, cellWidth, lives);
            if (layoutMode == 1) GameCanvas.drawWrappedText(g, baseIndex, iconX + 8, contentY + (lives - 1) / 2, cellWidth - 16, lives, 0, 3);
            else if (layoutMode == 2) GameCanvas.drawWrappedText(g, baseIndex, iconX + 8, contentY + (lives - 1) / 2 - itemHeight, cellWidth - 16, lives, 0, 17);
            else GameCanvas.drawWrappedText(g, baseIndex, iconX + 8, contentY + 6, cellWidth - 16, lives, 0, 17);
            keyActor.draw(g);
            exitActor.draw(g);
        }
    }

    private static final void drawMenuB(Graphics g, short[] menu) {
        if (gameOver) {
            g.setClip(0, 0, 128, 160);
            if (attacking) drawRightPanel(g);
            drawActiveSprite(g);
            if (!attacking) drawRightPanel(g);
            keyActor.draw(g);
            exitActor.draw(g);
        }
        GameCanvas.drawFrame(g, false);
    }

    private static final void drawMap(Graphics g, short[] menu) {
        if (gameOver) GameCanvas.drawTitle(g);
        GameCanvas.drawFrame(g, false);
    }

    private static final void drawOverlay(Graphics g, short[] menu) {
        if (gameOver) GameCanvas.drawScore(g);
        GameCanvas.drawFrame(g, false);
    }

    private static final void setCursorSide(int value) {
        if (value == 0) {
            // Only value 0 changes the choice: entry 0 while running, entry 1 otherwise.
            if (GameCanvas.running) currentChoice = 0;
            else currentChoice = 1;
        }
    }

    private static final void enterMenu(short[] menu) {
        // gameOver stays false while layout fields are recomputed, so drawing skips this
        // half-built state.
        gameOver = false;
        needsRedraw = true;
        setEnabled(true);
        if (menuLevel == 0) {
            if (GameCanvas.musicSlot == rootScreen) setHighlight(false);
            else setHighlight(true);
            configureMenu(true, false, false);
            if (GameCanvas.musicSlot == 1) setCursorSide(0);
        } else if (menuLevel == 1) {
            configureMenu(true, false, false);
            currentChoice = 0;
            if (GameCanvas.musicSlot == 13) setCursorSide(0);
            if (GameCanvas.musicSlot == 0) setHighlight(false);
            else setHighlight(true);
        } else if (menuLevel == 2) {
            configureMenu(true, false, false);
            if (GameCanvas.musicSlot == 0) setHighlight(false);
            else setHighlight(true);
            currentChoice = 0;
            if (GameCanvas.musicSlot == 8) setCursorSide(0);
        }
        menu[1] = currentChoice;
        // each menu entry takes three values after the two header values
        lastButtonX = GameCanvas.scene[GameCanvas.musicPos].length - 2;
        lastButtonX /= 3;
        // Screen 0 at menu level 1 hides its last entry. Screen 0 at level 2 hides two entries for
        // the given difficulty and variant.
        if (menuLevel == 1 && GameCanvas.musicSlot == 0) lastButtonX--;
        if (menuLevel == 2 && GameCanvas.musicSlot == 0 && (difficulty == 1 && variant != 1 || difficulty == 0)) lastButtonX -= 2;
        iconX = 13;
        // Panel height is 4 * coins + 13. For example, coins 8 gives 45, and with areaHeight 160
        // the panel is centred below y 71 at contentY 71 + (160 - 71 - 45) / 2 = 93.
        lives = (4 * coins) + 1 + 12;
        contentY = 71 + (areaHeight - 71 - lives) / 2;
        // With iconX 13 the panel is 102 wide and centred on the 128-pixel screen.
        cellWidth = 128 - 2 * iconX;
        // The arrows sit at x 8 and 120, three quarters of the way down the panel.
        exitActor.setPosition(8, contentY + (lives * 3 / 4) - 0);
        keyActor.setPosition(120, contentY + (lives * 3 / 4) - 0);
        // Entries are three shorts each after two header values, and the first is the text id.
        itemValue = menu[menu[1] * 3 + 2];
        layoutMode = GameCanvas.countLines(itemValue, cellWidth - 16);
        gameOver = true;
    }

    private static final void enterSettings(short[] menu) {
        gameOver = false;
        needsRedraw = false;
        setEnabled(true);
        setHighlight(true);
        configureMenu(true, true, false);
        lastButtonX = GameCanvas.scene[GameCanvas.musicPos].length - 2;
        lastButtonX /= 3;
        currentChoice = 0;
        menu[1] = currentChoice;
        itemValue = menu[menu[1] * 3 + 2];
        cellWidth = countEntries(menu);
        refreshButtons();
        if (GameCanvas.musicSlot == 1) {
            leftLabel = Sprite.create(7, 1792, 0, 7, 2);
            lowerActor = Sprite.create(7, 1792, 1, 8, 2);
        } else if (GameCanvas.musicSlot == 2) {
            leftLabel = Sprite.create(7, 1792, 2, 2, 2);
            lowerActor = Sprite.create(7, 1792, 3, 3, 2);
        }
        // The ball gets action 15, the same as when it is spawned.
        ball.animation.setAction(15);
        cursorSprite.setPosition(32, 112);
        leftLabel.animation.stop();
        leftLabel.setPosition(32, 83);
        lowerActor.animation.stop();
        lowerActor.setPosition(96, 83);
        gameOver = true;
    }


    private static final void enterLevelSelect(short[] menu) {
        gameOver = false;
        needsRedraw = false;

        // Screen 19 always opens on cell 12. Other screens use defaultChoice.
        if (GameCanvas.musicSlot == 19) currentChoice = 12;
        else currentChoice = defaultChoice;
        menu[1] = currentChoice;
        baseIndex = 98;
        for (int i = 0; i < currentChoice; i++)
            baseIndex += cellWeights[i];

        lastButtonX = 14;
        // Panel height is 3 * itemHeight + 16, and the arrows at 485 sit at its vertical middle.
        lives = ((itemHeight * 3) + 4 + 12);

        if (GameCanvas.musicSlot == 19)
            contentY = 50;
        else contentY = 50;
        iconX = 13;
        cellWidth = 128 - 2 * iconX;
        layoutMode = GameCanvas.countLines(baseIndex, cellWidth - 16);

        exitActor.setPosition(8, contentY + (lives / 2) - 0);
        keyActor.setPosition(120, contentY + (lives / 2) - 0);

        gameOver = true;
    }

    private static final void enterStatsScreen(short[] menu) {
        gameOver = false;
        needsRedraw = true;
        setEnabled(true);
        if (menuLevel != 0) setHighlight(true);
        else setHighlight(false);
        configureMenu(true, false, false);
        currentChoice = 0;
        menu[1] = currentChoice;
        // With a single label, menu level 0 moves straight on to screen 1.
        if (menuLevel == 0 && GameCanvas.labels.length == 1)
            setScreen((byte) 1);

        iconX = 13;
        // Panel height is 4 * itemHeight + 17. The arrows sit at the middle for level 0 and at
        // three quarters otherwise.
        lives = (4 * itemHeight) + 5 + 12;
        contentY = 71 + (areaHeight - 71 - lives) / 2;
        cellWidth = 128 - 2 * iconX;
        if (menuLevel == 0) {
            exitActor.setPosition(8, contentY + (lives - 0) / 2);
            keyActor.setPosition(120, contentY + (lives - 0) / 2);
        } else {
            exitActor.setPosition(8, contentY + (lives * 3 / 4) - 0);
            keyActor.setPosition(120, contentY + (lives * 3 / 4) - 0);
        }
        gameOver = true;
    }

    private static final void enterHelp(short[] menu) {
        needsRedraw = false;
        configureMenu(false, false, false);
        setHighlight(true);
        GameCanvas.openHelp();
    }

    private static final void enterCredits(short[] menu) {
        gameOver = false;
        needsRedraw = false;
        setEnabled(true);
        setHighlight(true);
        configureMenu(false, false, false);
        GameCanvas.openCredits();
        gameOver = true;
    }

    private static final void moveCursorVertical(short[] menu, int dx, int dy) {
        if (dx != 0) {
            currentChoice = menu[1];
            // skip entries that are not available on this screen
            do {
                currentChoice += dx;
                // Java's % keeps the sign of the dividend, so stepping back from 0 gives -1 and
                // needs the added lastButtonX to wrap to the last entry. A lastButtonX of 0 would
                // throw ArithmeticException.
                currentChoice %= lastButtonX;
                if (currentChoice < 0)
                    currentChoice += lastButtonX;
            } while ((menuLevel == 1 && GameCanvas.musicSlot == 8 && !active2 && currentChoice == 1) || (menuLevel == 2 && GameCanvas.musicSlot == 0 && !active2 && currentChoice == 5) || (menuLevel == 1 && GameCanvas.musicSlot == 0 && currentChoice == 6));
            menu[1] = currentChoice;
            itemValue = menu[menu[1] * 3 + 2];
            layoutMode = GameCanvas.countLines(itemValue, cellWidth - 16);
        }
    }

    private static final void moveCursorLevel(short[] menu, int dx, int dy) {
        if (dx != 0) {
            currentChoice = menu[1];

            currentChoice += dx;
            currentChoice %= lastButtonX;
            if (currentChoice < 0) currentChoice += lastButtonX;

            menu[1] = currentChoice;
            itemValue = menu[menu[1] * 3 + 2];

            // With two entries the cursor lands at x 32 or 96, under leftLabel and lowerActor as
            // placed in enterSettings.
            cursorSprite.setPosition(currentChoice * 64 + 32, 112);
        }
    }

    private static final void moveLevelSelect(short[] menu, int dx, int dy) {
        if (dx != 0) {
            currentChoice = menu[1];
            do {
                currentChoice += dx;
                currentChoice %= lastButtonX;
                if (currentChoice < 0) currentChoice += lastButtonX;
            } while (GameCanvas.musicSlot == 9 && !GameCanvas.slotMask[currentChoice][3]);
            menu[1] = currentChoice;
            // The text id is 98 plus the weights of all earlier cells. For example, weights 3 and
            // 2 give 103 for choice 2.
            baseIndex = 98;
            for (int i = 0; i < currentChoice; i++)
                baseIndex += cellWeights[i];

            // Screen 9 shows the second text of an unlocked cell. Every other case shows the
            // first.
            if (unlocked[currentChoice] && GameCanvas.musicSlot == 9)
                itemValue = baseIndex + 2;
            else
                itemValue = baseIndex + 1;

            layoutMode = GameCanvas.countLines(baseIndex, cellWidth - 16);

            layoutList();
        }
        scrollList(menu, dx, dy);
    }

    private static final void changeSelectedIcon(short[] menu, int dx, int dy) {
        if (dx != 0) {
            if (dx > 0) {
                currentChoice++;
                // The selection wraps within 0..labels.length - 1 in both directions.
                if (currentChoice == GameCanvas.labels.length) {
                    currentChoice = 0;
                }
            } else if (dx < 0) {
                currentChoice--;
                if (currentChoice < 0) {
                    currentChoice = (short)(GameCanvas.labels.length - 1);
                }
            }
        }
    }

    private static short currentChoice;
    public static int baseIndex;
    public static int itemValue;
    public static int layoutMode;
    public static int contentY;

    private static final void setScrollDirection(short[] menu, int dx, int dy) {
        // Any dx that is not negative, including 0, selects direction 2.
        if (dx < 0) finalState = 1;
        else finalState = 2;
    }

    private static final void adjustVolume(short[] menu, int dx, int dy) {
        // A positive dy lowers the value and a negative one raises it, in steps of 100, held
        // within 100..1000.
        if (dy > 0) {
            GameCanvas.scoreValue -= 100;
            if (GameCanvas.scoreValue < 100) GameCanvas.scoreValue = 100;
        } else if (dy < 0) {
            GameCanvas.scoreValue += 100;
            if (GameCanvas.scoreValue > 1000) GameCanvas.scoreValue = 1000;
        }
    }

    private static final void activateSelection(short[] menu) {
        // Choosing the resume entries clears the pause and turns sound back on before the command
        // runs.
        if (menuLevel == 1 && ((GameCanvas.musicSlot == 0 && currentChoice == 5) || (GameCanvas.musicSlot == 8 && currentChoice <= 1))) {
            paused = false;
            soundEnabled = true;
            resetScene();
        }
        // entry layout: text, target screen, command
        int offset = menu[1] * 3 + 2;
        if (menu[offset + 2] >= 0) dispatchCommand(menu[offset + 2]);
        switch (menuLevel) {
            case 0:
                if (GameCanvas.musicSlot == 1) stage = 8;
                if (GameCanvas.musicSlot == 1) {
                    if (offset + 1 >= 0 && menu[offset + 1] >= 0)
                        setScreen((byte) menu[offset + 1]);
                }
                break;
            case 1:
                gameOver = false;
                // On screen 8 entry 1 keeps the current screen.
                if (!(GameCanvas.musicSlot == 8 && currentChoice == 1))
                    if (offset + 1 >= 0 && menu[offset + 1] >= 0)
                        setScreen((byte) menu[offset + 1]);
                gameOver = true;
                break;
            case 2:
                // Without active2, entry 6 only moves to screen 2 when saveProgress returns true.
                if (GameCanvas.musicSlot == 0 && currentChoice == 6 && !active2) {
                    checkContinue();
                    break;
                }
                if (offset + 1 >= 0 && menu[offset + 1] >= 0)
                    setScreen((byte) menu[offset + 1]);
                break;
            default:
                break;
        }
    }
}
