import javax.microedition.lcdui.Graphics;

public final class TextFormatter {

    private static int[][] cardTable;
    private static long[] finalOffsets;
    private static byte stage;
    private static int animStep;
    private static int baseY2;
    private static int maxLabelWidth;
    private static int bottomEdge;
    private static int offsetY;

    /**
     * Places the carrier at a random height on a random side and prepares the next drop.
     */
    public static final void resetRound() {
        Game.pointsGained = 0;
        Game.dropping = false;
        Game.carrierOffScreen = true;
        Game.waitTime = 0;
        Game.waitElapsed = 0;
        Game.moveTimeX = 0;
        Game.moveTimeY = 0;
        if (Game.gameMode != 3) {
            Game.score = 0;
        }
        Game.carrierFrame = Game.carrier.animator.frames;
        int thirdIdx = 1;
        if (Game.gameMode == 3) {
            thirdIdx = 2;
        }
        int min = 18;
        int max = 160 - (0 + Game.groundRect[3] + Game.backdrop.getHeight() + thirdIdx * 18);
        // (nextInt() & 0x7FFFFFFF) % n clears the sign bit so the result is always 0..n-1. The
        // height range needs max >= min; a range size of zero would throw ArithmeticException.
        // Tournament mode reserves one more 18 px bar, hence thirdIdx 2.
        int rndY = min + (Game.random.nextInt() & 0x7FFFFFFF) % (max - min + 1); // carrier height
        int rndSide = 0 + (Game.random.nextInt() & 0x7FFFFFFF) % (1 + 1); // 0: enters from the left, 1: from the right
        if (rndSide == 0) {
            Game.carrier.animator.setFrame(3);
            Game.carrier.setPosition(
                    15 - Game.groundRect[2],
                    8 + rndY);
            Game.stepX = 3;
            Game.stepY = 5;
        } else {
            Game.carrier.animator.setFrame(2);
            Game.carrier.setPosition(
                    143,
                    8 + rndY);
            Game.stepX = -3;
            Game.stepY = 5;
        }
        // 85 is the magnitude; the sign is flipped below so a carrier entering from the right
        // moves left.
        Game.carrier.speedX = 17 * 5; // speed
        if (rndSide == 1) {
            Game.carrier.speedX *= -1;
        }
        Game.carrier.tick = 0;
        // Places the carried drop at the carrier's hand offset, shifted left by half of
        // dropHeight.
        Game.drops[Game.dropIndex][0] = Game.carrier.x + Game.stepX - Game.dropHeight / 2;
        Game.drops[Game.dropIndex][1] = Game.carrier.y + Game.stepY;
        if (Game.dropIndex == 0) {
            if (Game.gameMode == 3) {
                // Wind is re-rolled, 0..40, only before the first drop of a tournament round.
                // Outside tournament mode it keeps its current value.
                Game.wind = 0 + (Game.random.nextInt() & 0x7FFFFFFF) % (40 + 1);
            }
            // rndY is reused here as a coin flip for the wind direction.
            rndY = 0 + (Game.random.nextInt() & 0x7FFFFFFF) % (1 + 1); // wind direction
            if (rndY == 0) {
                Game.windSprite.animator.setFrame(5);
            } else {
                Game.windSprite.animator.setFrame(4);
                // Outside tournament mode this only flips the sign of the value already held, so
                // two flips restore it.
                Game.wind *= -1;
            }
            Game.windSprite.animator.refresh();
            Game.windSprite.setPosition(12,
                    160 - Game.groundRect[3] + 12 - Game.windSprite.animator.frames[3] + Game.windSprite.animator.frames[3] / 5 + Game.groundShift);
        }
        // Wait before the carrier starts moving: 0..5 whole seconds.
        Game.waitTime = (0 + (Game.random.nextInt() & 0x7FFFFFFF) % (5 + 1)) * 1000; // 1000 = multiplier
        Game.waitElapsed = 0;
        if (Game.dropIndex == 0) {
            // The first drop of a round overrides the wait to 3..5 seconds.
            Game.waitTime = (3 + (Game.random.nextInt() & 0x7FFFFFFF) % 3) * 1000;
        }
        Game.subState = 0;
    }

    /**
     * Builds the x ranges of the five platforms and their mirrored counterparts.
     */
    public static final void buildPlatforms() {
        byte[] platL = new byte[5];
        platL[0] = 9;
        platL[1] = 21;
        platL[2] = 15;
        platL[3] = 16;
        platL[4] = 6;
        Game.platforms = new int[10][2];
        // Each platform starts at the sum of the widths before it. For widths 9, 21, 15, 16 and 6
        // the starts are 0, 9, 30, 45 and 61, and the total is 67.
        for (byte a = 0; a < platL.length; a++) {
            int platControlSum = 0;
            if (a != 0) {
                for (byte b = 0; b < a; b++) {
                    platControlSum += platL[b];
                }
            }
            int platX1 = platControlSum;
            int platX2 = platControlSum + platL[a];
            int faceX1 = Game.groundRect[2] * 2;
            int faceX2 = Game.groundRect[2] * 2;
            // Platform a and row a+5 are mirror images about x = 64. For example, with
            // groundRect[2] = 64, platform 0 covers 0..9 and its mirror covers 119..128, while
            // platform 4 covers 61..67 on both sides.
            int shiftAll = 64 - Game.groundRect[2];
            Game.platforms[a][0] = platX1 + shiftAll;
            Game.platforms[a][1] = platX2 + shiftAll;
            Game.platforms[a + Game.platforms.length / 2][0] = faceX1 - platX2 + shiftAll; // mirrored
            Game.platforms[a + Game.platforms.length / 2][1] = faceX2 - platX1 + shiftAll;
        }
    }

    public static final void releaseAssets() {
        Game.dropImages = null;
        Game.groundRect = null;
        Game.carrierFrame = null;
        Game.drops = null;
        Game.platforms = null;
        Game.platformPoints = null;
    }

    public static final void paintScene(Graphics canvasGraphics) {
        canvasGraphics.setColor(16754757);
        canvasGraphics.setClip(0, 0, 128,
                160 + Game.groundShift - Game.groundRect[3]);
        canvasGraphics.fillRect(0, 0, 128,
                160 + Game.groundShift - Game.groundRect[3]);
        canvasGraphics.setColor(13393983);
        canvasGraphics.setClip(0, 160 + Game.groundShift - Game.groundRect[3], 128,
                160 - (160 + Game.groundShift - Game.groundRect[3]));
        canvasGraphics.fillRect(0, 160 + Game.groundShift - Game.groundRect[3],
                128,
                160 - (160 + Game.groundShift - Game.groundRect[3]));
        // Resets the clip to the whole 128x160 screen; the two fills above narrowed it to the sky
        // and then to the ground.
        canvasGraphics.setClip(0, 0, 128, 160); // HEIGHT=160
        Game.drawBackdrop(canvasGraphics);
        if (Game.gameMode != 3) {
            canvasGraphics.drawImage(Game.backdrop, 0,
                    160 - Game.groundRect[3] - Game.backdrop.getHeight(),
                    Graphics.TOP | Graphics.LEFT);
        } else {
            // In tournament mode the backdrop sits 18 px higher, above the bottom bar drawn at y =
            // 142 (160 - 18).
            canvasGraphics.drawImage(Game.backdrop, 0,
                    160 - Game.groundRect[3] - 18 - Game.backdrop.getHeight(),
                    Graphics.TOP | Graphics.LEFT);
        }
        Game.borderSprite.paint(canvasGraphics);
        Game.handSprite.paint(canvasGraphics);
        Game.carrier.paint(canvasGraphics);
        Game.windSprite.paint(canvasGraphics);
        if (Game.gameMode == 3) { // scores in tournament mode
            Game.drawHeaderItem(canvasGraphics, 75, 0, (byte) -1, Graphics.TOP | Graphics.LEFT);
            Game.drawHeaderItem(canvasGraphics, 64,
                    142, (byte) -1,
                    Graphics.TOP | Graphics.HCENTER);
            canvasGraphics.drawImage(Game.dropIcon,
                    128 - 3 * Game.dropIcon.getWidth() / 2,
                    (18 - Game.dropIcon.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            canvasGraphics.drawImage(Game.markerImage,
                    (128 + Game.panelImage.getWidth()) / 2 - Game.markerImage.getWidth() + 0,
                    160 - Game.panelImage.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
            Utils.drawNumber(canvasGraphics,
                    Game.score, // current score
                    92,
                    (18 - Game.fontHeight) / 2 + 0,
                    Graphics.TOP | Graphics.HCENTER);
            Utils.drawNumber(canvasGraphics,
                    Game.targetScore, // score to win
                    64,
                    142 + (18 - Game.fontHeight) / 2,
                    Graphics.TOP | Graphics.RIGHT);
        } // end scores
        short[] frames = Game.windSprite.animator.frames;
        Game.drawNumber(canvasGraphics, Utils.absInt(Game.wind), // wind strength
                0 +
                        frames[2] / 2,
                160 - Game.groundRect[3] -
                        frames[3] -
                        Game.windLabelLift + Game.groundShift +
                        frames[3] / 5,
                Graphics.TOP | Graphics.HCENTER, 0);
        // The points label appears only while subState is 3 and is centred above the drop that
        // just landed.
        int label; // points of the last drop
        if (Game.subState == 3) {
            label = Game.pointsGained;
            Utils.drawNumber(canvasGraphics,
                    label,
                    Game.drops[Game.dropIndex][0] +
                            Game.dropHeight / 2,
                    Game.drops[Game.dropIndex][1] - Game.fontHeight,
                    Graphics.TOP | Graphics.HCENTER);
        }
        for (int a = 0; a < Game.drops.length; a++) {
            // A zero coordinate marks an unused drop slot; such slots are not drawn.
            if (Game.drops[a][0] == 0 || Game.drops[a][1] == 0) {
                continue;
            }
            if (Game.gameMode == 3) {
                canvasGraphics.drawImage(Game.dropIcon,
                        Game.drops[a][0], Game.drops[a][1], // x, y
                        Graphics.TOP | Graphics.LEFT);
            } else {
                canvasGraphics.drawImage(Game.dropImages[a],
                        Game.drops[a][0], Game.drops[a][1], // x, y
                        Graphics.TOP | Graphics.LEFT);
            }
        }
    } // end paint of play

    /**
     * Updates the drop game.
     *
     * @param elapsedTime time since the last update in ms
     */
    public static final void updateGame3(long elapsedTime) {
        if (Game.state == 5) {
            handleKeyInput();
            // The carrier counts as on screen while -15 < x < 142. handleKeyInput refuses to drop
            // outside that range.
            if (Game.carrier.x - -15 > 0 && Game.carrier.x - 14
                    < 128) {
                Game.carrierOffScreen = false;
            } else {
                Game.carrierOffScreen = true;
            }
            Game.windSprite.update(elapsedTime);
            if (Game.subState == 0) {
                if (Game.waitElapsed
                        < Game.waitTime) { // waiting before the carrier moves
                    Game.waitElapsed += elapsedTime;
                } else {
                    Game.carrier.update(elapsedTime);
                    if (Game.dropping == false) { // drop still carried
                        Game.drops[Game.dropIndex][0] =
                                Game.carrier.x + Game.stepX -
                                        Game.dropHeight / 2;
                        Game.drops[Game.dropIndex][1] =
                                Game.carrier.y + Game.stepY;
                        // Off-screen tests use a 15 px margin on the right and a 14 px margin on
                        // the left, depending on the direction of travel.
                        if (Game.carrier.speedX > 0 &&
                                Game.carrier.x - 15 > 128
                                || Game.carrier.speedX < 0 &&
                                Game.carrier.x + 14 < 0) {
                            // carrier left the screen without dropping
                            Game.subState = 1;
                            // The drop that was never released still counts as used, so the round
                            // moves on to the next slot.
                            Game.dropIndex++;
                            return;
                        }
                    } else {
                        moveAndCollide(elapsedTime);
                    }
                }
            }

            // showing the points of the last drop
            if (Game.subState == 3) {
                Game.carrier.update(elapsedTime);
                // Points stay visible for 2000 ms before the next drop.
                if (Game.scoreTimer >= 2000) {
                    Game.dropIndex++;
                    Game.subState = 1;
                    Game.pointsGained = 0;
                    return;
                } else {
                    Game.scoreTimer += elapsedTime;
                }
            }

            if (Game.subState == 1) {
                if (Game.gameMode
                        == 3) { // tournament
                    // A tournament round has three drops. Each new drop waits until the carrier
                    // has fully left the screen.
                    if (Game.dropIndex
                            < 3) {
                        if (Game.carrier.speedX
                                > 0 &&
                                Game.carrier.x - 15 > 128
                                || Game.carrier.speedX < 0 && Game.carrier.x + 14 < 0) {
                            resetRound();
                        } else {
                            Game.carrier.update(elapsedTime);
                        }
                    } else if (Game.dropIndex
                            == 3) { // all drops done
                        Game.subState = 2;
                        if (Game.score >= Game.targetScore) {
                            // target reached
                            Game.queueCommand(29, -1);
                            Game.showLayer(10);
                            Game.state = 4;
                            // bonusTotal sums the scores of all won rounds. It is saved only when
                            // a round is lost, and only if it is nonzero.
                            Game.bonusTotal +=
                                    Game.score;
                        } else { // target missed
                            Game.queueCommand(18, -1);
                            if (Game.bonusTotal != 0) {
                                Game.saveScore(Game.levelId, Game.bonusTotal);
                            }
                            Game.disableCell(Game.levelId);
                            Game.showLayer(13);
                            Game.state = 6;
                        }
                    }
                } else {
                    Game.subState = 2;
                    if (Game.dropIndex == 1 && Game.gameMode == 2
                            || Game.gameMode == 0
                            && Game.getStage() != 1) {
                        Game.queueCommand(19, -1);
                    }
                    Game.state = 4;
                }
            }

            // Every path that sets subState 2 also moves state away from 5. This block therefore
            // runs only in a later call, once state is 5 again.
            if (Game.subState == 2
                    && Game.state
                    == 5) {
                if (Game.gameMode
                        == 3) { // tournament restarts with a higher target
                    Game.dropIndex = 0;
                    Game.score = 0;
                    // resetRound writes slot 0 from the carrier position, and the loop below
                    // zeroes it again. Slot 0 is written again once the carrier starts moving.
                    resetRound();
                    for (int scoreIndex = 0; scoreIndex < Game.drops.length;
                            scoreIndex++) {
                        Game.drops[scoreIndex][0] = 0;
                        Game.drops[scoreIndex][1] = 0;
                    }
                    // Integer arithmetic, capped at 150: 40 becomes 60, then 90, then 135, then
                    // 150.
                    Game.targetScore =
                            Game.targetScore * 15 / 10; // score to win * 1.5
                    if (Game.targetScore >
                            150) {
                        Game.targetScore = 150;
                    }
                } else if (Game.gameMode
                        == 2) {
                    Game.queueCommand(Game.challengeId,
                            Game.score);
                    Game.disableCell(Game.challengeCells[Game.challengeId][0]);
                    Game.disableCell(Game.challengeCells[Game.challengeId][1]);
                    if (Game.dropIndex == 1) {
                        resetRound();
                    }
                    Game.state = 6;
                } else if (Game.gameMode
                        == 0) {
                    Game.saveScore(Game.levelId, Game.score);
                    Game.disableCell(Game.levelId);
                    if (Game.getStage()
                            != 0) {
                        resetRound();
                    }
                    Game.state = 6;
                }
            }

        }

    }

    /**
     * Releases the drop when a drop key is pressed while the carrier is on screen.
     */
    public static final void handleKeyInput() {
        // Only one release per round: dropping stays true until resetRound clears it.
        if ((Game.isKeyDown(4)
                || Game.isKeyDown(5))
                && Game.state
                == 5 && Game.dropping == false && Game.carrierOffScreen == false) {
            Game.dropping =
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
        byte collisionIndex = findCollision(Game.drops[Game.dropIndex][0] + Game.stepX, // next position
                Game.drops[Game.dropIndex][1] + Game.stepY,
                Game.dropWidth,
                Game.dropHeight); // index of the drop hit, or -1
        if (collisionIndex
                != -1 ||
                Game.drops[Game.dropIndex][1] + Game.stepY > Game.floorY) {
            // Landing is scored from x before this step. Platform index 0 and -1 give no points;
            // index n gives platformPoints[n-1].
            byte landingIndex = findPlatformIndex(Game.drops[Game.dropIndex][0]);
            if (landingIndex
                    > 0) {
                Game.pointsGained = Game.platformPoints[landingIndex - 1];
                // Tournament rounds accumulate points; other modes keep only the last drop's
                // points.
                if (Game.gameMode == 3) {
                    Game.score +=
                            Game.pointsGained;
                } else {
                    Game.score =
                            Game.pointsGained;
                }
            }
            // drop landed
            Game.subState = 3;
            Game.scoreTimer = 0;
        }
        if (collisionIndex
                != -1) { // stacked on another drop
            Game.drops[Game.dropIndex][0] += Game.stepX;
            // A stacked drop sits on top of the drop it hit, overlapping it by stackOverlap px.
            Game.drops[Game.dropIndex][1] =
                    Game.drops[collisionIndex][1] - Game.dropHeight +
                            Game.stackOverlap;
            return true;
        } else if (Game.drops[Game.dropIndex][1] + Game.stepY
                > Game.floorY) { // on the floor
            Game.drops[Game.dropIndex][0] += Game.stepX;
            // The drop is clamped to floorY instead of passing below it.
            Game.drops[Game.dropIndex][1] = Game.floorY;
            return true;
        } else {
            Game.drops[Game.dropIndex][0] += Game.stepX;
            Game.drops[Game.dropIndex][1] += Game.stepY;
            return false;
        }
    }

    /**
     * Checks the falling drop against the other drops.
     *
     * @param ballPosX x of the falling drop
     * @param ballPosY y of the falling drop
     * @param ww       width of a drop
     * @param wh       height of a drop
     * @return index of the drop hit, or -1
     */
    public static final byte findCollision(int ballPosX,
            int ballPosY, int ww, int wh) {
        // Both the left edge and the width shrink by hitInset for the horizontal overlap test.
        int x00 = ballPosX + Game.hitInset;
        int ww00 = ww - Game.hitInset;

        byte a;
        for (a = 0; a < Game.drops.length; a++) {
            int x1 = Game.drops[a][0] + Game.hitInset;
            int y1 = Game.drops[a][1];
            // Only drops whose top is within one drop height below the falling drop's top count,
            // which means ballPosY < y1 <= ballPosY + wh.
            if (x1 != 0 && y1 != 0 && a != Game.dropIndex && x1 <= x00 + ww00 && x1 + ww00 >= x00 && y1 <= ballPosY +
                    wh && ballPosY < y1) {
                return a;
            }
        }
        return -1;
    }

    /**
     * Calculates the movement of the falling drop for the elapsed time.
     *
     * @param Y_time time interval in ms
     */
    public static final void stepPhysics(long Y_time) {
        // Horizontal speed in px per second is 20 in the carrier's direction plus the wind. Since
        // wind is -40..40, it ranges from -60 to 60 and can be 0.
        int currentXSpeed = Game.wind;
        int g = Game.fallSpeed; // vertical speed
        int X_vel = 20; // base horizontal speed
        if (Game.carrier.speedX < 0) {
            X_vel *= -1; // direction
        }
        X_vel = currentXSpeed + X_vel;
        int currentYSpeed =
                g;
        // Time accumulates until it covers whole pixels; only the time used is subtracted. For
        // example, at 25 px/s and 100 ms, the move is 2 px, 80 ms is consumed and 20 ms carries
        // over. Truncation toward zero gives the same 80 ms for -25 px/s.
        Game.moveTimeX += Y_time;
        Game.moveTimeY += Y_time;
        int move_x =
                X_vel * Game.moveTimeX / 1000;
        int move_y =
                currentYSpeed * Game.moveTimeY / 1000;
        // keep the time not yet turned into movement
        if (X_vel != 0) {
            Game.moveTimeX -=
                    (short) (move_x * 1000 / X_vel);
        } else {
            // At zero speed no time is carried, which also avoids dividing by zero.
            Game.moveTimeX = 0;
        }
        if (currentYSpeed != 0) {
            Game.moveTimeY -= (short) (move_y * 1000 / currentYSpeed);
        } else {
            Game.moveTimeY = 0;
        }
        Game.stepX = move_x;
        Game.stepY = move_y;
    }

    /**
     * Finds the platform that the drop lands on.
     *
     * @param a x of the drop
     * @return platform index or -1
     */
    public static final byte findPlatformIndex(int a) {
        // Returns the first platform that holds the drop fully, or at least half of its width from
        // either side. Row ar+5 is the mirror of platform ar.
        for (byte ar = 0; ar < 5; ar++) {
            int plat11 =
                    Game.platforms[ar][0];
            int plat12 =
                    Game.platforms[ar][1];
            int plat21 =
                    Game.platforms[ar + Game.platforms.length / 2][0];
            int plat22 =
                    Game.platforms[ar + Game.platforms.length / 2][1];
            if (ar == 4
            ) { // the middle platform spans both halves
                // Platform 4 is tested as one range, from its own start to the end of its mirror,
                // and its mirror row is then ignored.
                plat12 = plat22;
                plat21 = 0;
                plat22 = 0;
            }
            if (a >= plat11 &&
                    a + Game.dropWidth <= plat12 || // fully inside
                    a >= plat21 &&
                            a + Game.dropWidth <= plat22 &&
                            ar !=
                                    4) {
                return ar;
            }
            if (a < plat11 && a + Game.dropWidth - plat11 >= Game.dropWidth / 2 || // at least half on it from the left
                    a < plat21 && a + Game.dropWidth - plat21 >= Game.dropWidth / 2 &&
                            ar != 4) {
                return ar;
            }
            if (a + Game.dropWidth > plat12 && plat12 - a >= Game.dropWidth / 2 || // at least half on it from the right
                    a + Game.dropWidth >
                            plat22 && plat22 - a >= Game.dropWidth / 2 && ar != 4) {
                return ar;
            }
        } // end for ar
        return -1;
    } // end findPlatformIndex

    /**
     * Sets up a new level.
     *
     * @param useStartHandler true to also load the sprites and sounds
     */
    public static final void initLevel(boolean useStartHandler) {
        // puzzleNumber is 1..10.
        Game.puzzleNumber =
                1 + (Game.random.nextInt() & 0x7FFFFFFF) % (9 + 1);
        Game.timeLimit = 100;
        if (Game.gameMode != 3) {
            Game.cellStates = new int[Game.cellCount];
            for (int i = 0; i < Game.cellCount; i++) {
                Game.cellStates[i] = -1;
            }
        }
        Game.dropping = false;
        Game.puzzleComplete = false;
        Game.puzzleProgress = 0;
        Game.waitTime = 0;
        Game.dropIndex = 0;
        int rndImageType = 1030 + (Game.random.nextInt() & 0x7FFFFFFF) % (3 + 1);
        // score temporarily holds 0..3. generateLevel uses it to pick the lane whose object count
        // becomes targetScore.
        Game.score = rndImageType - 1030;

        Game.handSprite = Sprite.createSprite(4, rndImageType, 1);
        Game.handSprite.setPosition(64,
                80);
        short[] handFrame = Game.handSprite.animator.frames;
        if (useStartHandler != false) {
            Utils.setProgress(15);
            Game.loadImages(new byte[]{0});
            Game.loadGlyphSet(0);
            Utils.setProgress(25);
            Game.carrier = Sprite.createSprite(6, 1537, 0, 0, 2);
            // Subtracting -4 and -5 adds 4 and 5 px to the position.
            Game.carrier.setPosition(Game.handSprite.x - handFrame[2] / 2 - -4,
                    Game.handSprite.y + 3 - -5);
            Utils.setProgress(35);
            Game.windSprite = Sprite.createSprite(6, 1537, 0, 1, 2);
            Game.windSprite.setPosition(Game.handSprite.x + handFrame[2] / 2 - -4,
                    Game.handSprite.y + 3 - -5);
            System.gc();
            Utils.setProgress(45);
            Game.playMidi(10, "a10.mid");
            Game.playMidi(13, "a13.mid");
            Utils.setProgress(55);
        } // end if useStartHandler

        generateLevel(useStartHandler);
        Game.subState = 0;
        Game.stateTimer = 0;
    }

    /**
     * Creates the moving objects of the four lanes with random start positions and directions.
     *
     * @param useStartHandler true to also create the lane sprites
     */
    public static final void generateLevel(boolean useStartHandler) {
        int sum00 = 0;
        int[] ballsInLanesL = new int[4]; // object count per lane
        for (int a = 0; a < ballsInLanesL.length; a++) {
            // Each lane gets 1..8 objects, so there are 4..32 in total.
            ballsInLanesL[a] = 1 + (Game.random.nextInt() & 0x7FFFFFFF) % (7 + 1);
            sum00 += ballsInLanesL[a];
            if (a == Game.score) {
                Game.targetScore = ballsInLanesL[a];
            }
        }
        // Row layout: [0] and [1] hold the velocity and [4] and [5] hold the position. Columns [2]
        // and [3] stay 0 here.
        Game.movers = new int[sum00][6];
        Game.moverKinds = new int[sum00];
        int x = 0;
        int y = 0;
        int index12 = 0;

        Game.moverFrame = null;
        if (useStartHandler != false) {
            Utils.setProgress(65);
            Game.moverSprites = new Sprite[8];
            // Each image gets two sprites, created with 3 and 4 as the fourth argument. moverKinds
            // stores undInd for one and undInd+1 for the other.
            for (int a = 0; a < Game.moverSprites.length; a += 2) { // two sprites per image
                int undInd = 0;

                switch (a) {
                    case 0:
                        undInd = 1037;
                        break;
                    case 2:
                        undInd = 1034;
                        break;
                    case 4:
                        undInd = 1035;
                        break;
                    case 6:
                        undInd = 1036;
                        break;
                } // end switch
                Game.moverSprites[a] = Sprite.createSprite(4, undInd, 0, 3, 0);
                Game.moverSprites[a + 1] = Sprite.createSprite(4, undInd, 0, 4, 0);
            }
            Utils.setProgress(90);
        } // end if useStartHandler

        for (int a = 0; a < ballsInLanesL.length; a++) { // four lanes
            if (a > 0) {
                index12 += ballsInLanesL[a - 1];
            }
            for (int k = index12; k < ballsInLanesL[a] + index12; k++) {
                int undInd = 0; // sprite pair of the lane
                switch (a) {
                    case 0:
                        undInd = 0;
                        break;
                    case 1:
                        undInd = 2;
                        break;
                    case 2:
                        undInd = 4;
                        break;
                    case 3:
                        undInd = 6;
                        break;
                } // end switch
                Game.moverFrame = Game.moverSprites[undInd].animator.frames;
                // Starts lie outside or at the edge of the screen. The right edge is x = 152 (past
                // 128) and the bottom is y = 175 (past 160).
                int plusMin = 1 + (Game.random.nextInt() & 0x7FFFFFFF) % (3 + 1); // start edge, 1-4
                switch (plusMin) {
                    case 1: { // top
                        plusMin = 0 + (Game.random.nextInt() & 0x7FFFFFFF) % (1 + 1);
                        if (plusMin == 0) {
                            // Objects starting at x 24..40 use the even kind, and those at x
                            // 88..128 use the odd kind.
                            Game.moverKinds[k] = undInd;
                            x = 24 + (Game.random.nextInt() & 0x7FFFFFFF) % 17;
                        } else {
                            Game.moverKinds[k] = undInd + 1;
                            x = 88 + (Game.random.nextInt() & 0x7FFFFFFF) % 41;
                        }
                        y = 15 - Game.moverFrame[3];
                        break;
                    } // end top
                    case 2: { // right
                        Game.moverKinds[k] = undInd + 1;
                        x = 152;
                        y = 15 + (Game.random.nextInt() & 0x7FFFFFFF) % 131;
                        break;
                    } // end right
                    case 3: { // bottom
                        plusMin = 0 + (Game.random.nextInt() & 0x7FFFFFFF) % (1 + 1);
                        if (plusMin == 0) {
                            Game.moverKinds[k] = undInd;
                            x = 24 + (Game.random.nextInt() & 0x7FFFFFFF) % 17;
                        } else {
                            Game.moverKinds[k] = undInd + 1;
                            x = 88 + (Game.random.nextInt() & 0x7FFFFFFF) % 41;
                        }
                        y = 175;
                        break;
                    } // end bottom
                    case 4: { // left
                        Game.moverKinds[k] = undInd;
                        x = 24 - Game.moverFrame[2];
                        y = 15 + (Game.random.nextInt() & 0x7FFFFFFF) % 146;
                        break;
                    } // end left
                } // end switch
                // The angle band depends on the start quadrant relative to (64, 80). A start
                // exactly at x = 64 or y = 80 matches no band and keeps angle 0.
                int rx = 0; // direction angle, pointing towards the screen centre
                if (x < 64 && y < 80) {
                    rx = 290 + (Game.random.nextInt() & 0x7FFFFFFF) % 51;
                }
                if (x > 64 &&
                        y < 80) {
                    rx = 200 + (Game.random.nextInt() & 0x7FFFFFFF) % 51;
                }
                if (x > 64 &&
                        y > 80) {
                    rx = 110 + (Game.random.nextInt() & 0x7FFFFFFF) % 51;
                }
                if (x < 64 &&
                        y > 80) {
                    rx = 20 + (Game.random.nextInt() & 0x7FFFFFFF) % 51;
                }
                Game.movers[k][4] = x;
                Game.movers[k][5] = y;
                // Speed is 20..40. The x velocity uses the sine of the angle and the y velocity
                // the negated cosine.
                int sx = 20 + (Game.random.nextInt() & 0x7FFFFFFF) % 21; // speed
                Game.movers[k][0] = (short) (sx * Utils.sinDeg(rx) / 1000);
                Game.movers[k][1] = (short) (-sx * Utils.cosDeg(rx) / 1000);
            } // end for k
        } // end for a

        // shuffle the objects
        for (int a = 0; a < Game.movers.length; a++) {
            // The swap partner is any index, including a itself. The whole row and its kind move
            // together so each position keeps its sprite.
            int indDiff =
                    0 + (Game.random.nextInt() & 0x7FFFFFFF) % (Game.movers.length - 1 - 0 + 1);
            // xyDirSpd is the same array as moverKinds, so writing to it completes the kind swap.
            int[] xyDirSpd =
                    Game.moverKinds;
            int swapA0 = Game.movers[a][0];
            int swapA1 = Game.movers[a][1];
            int swapA2 = Game.movers[a][2];
            int swapA3 = Game.movers[a][3];
            int swapA4 = Game.movers[a][4];
            int swapA5 = Game.movers[a][5];
            int swap6 = Game.moverKinds[a];
            Game.movers[a][0] = Game.movers[indDiff][0];
            Game.movers[a][1] = Game.movers[indDiff][1];
            Game.movers[a][2] = Game.movers[indDiff][2];
            Game.movers[a][3] = Game.movers[indDiff][3];
            Game.movers[a][4] = Game.movers[indDiff][4];
            Game.movers[a][5] = Game.movers[indDiff][5];
            Game.moverKinds[a] =
                    Game.moverKinds[indDiff];
            Game.movers[indDiff][0] = swapA0;
            Game.movers[indDiff][1] = swapA1;
            Game.movers[indDiff][2] = swapA2;
            Game.movers[indDiff][3] = swapA3;
            Game.movers[indDiff][4] = swapA4;
            Game.movers[indDiff][5] = swapA5;
            xyDirSpd[indDiff] =
                    swap6;
        } // for a
    } // end generateLevel

    public static final void reloadSprites() {
        if (Game.moverSprites == null) {
            return;
        }
        for (int a = 0; a < Game.moverSprites.length; a++) {
            Game.moverSprites[a] =
                    Game.releaseActor(Game.moverSprites[a]);
        }
    } // end reloadSprites

    public static final void paintState(Graphics canvasGraphics) {
        Game.fillBackground(canvasGraphics, 9671620);

        int x =
                Game.handSprite.x - 6 - -4;
        int y = Game.handSprite.y + 3 - -5;
        if (Game.subState == 1) {
            Game.drawSprite(canvasGraphics, Game.handSprite, 5, 4);
            Game.drawSeparator(canvasGraphics, x, y, 3, 0);
        }
        if (Game.subState == 0) { // moving objects
            int n = 0;
            // moverKinds values index moverSprites directly, so each value must be 0..7.
            for (int a = 0; a < Game.moverKinds.length; a++) {
                n = Game.moverKinds[a];
                Game.moverSprites[n].paintAt(canvasGraphics, Game.movers[a][4], Game.movers[a][5]);
            }
        }
        if (Game.subState == 2) {
            Game.drawSprite(canvasGraphics, Game.handSprite, 5, 4);

            Game.carrier.paint(canvasGraphics);
            Game.windSprite.paint(canvasGraphics);
            Game.drawHeaderItem(canvasGraphics, 64, 0, (byte) 0, Graphics.TOP | Graphics.HCENTER);
            Game.drawSlot(canvasGraphics, Game.headerText, 64, (18 - Game.fontHeight) / 2 + 0, Graphics.TOP | Graphics.RIGHT, 1, -1);
            Game.drawNumber(canvasGraphics, Game.puzzleProgress, x, y,
                    Graphics.VCENTER | Graphics.HCENTER, 0);
        }
        if (Game.subState
                == 3) {
            Utils.drawWrappedText(canvasGraphics, 57,
                    0, Game.fontHeight, 128,
                    160, 0, Graphics.VCENTER | Graphics.HCENTER);
            Game.drawSprite(canvasGraphics, Game.handSprite, 5, 4);

            Game.drawNumber(canvasGraphics, Game.targetScore, x, y,
                    Graphics.VCENTER | Graphics.HCENTER, 0);
        }
    } // end paint
}
