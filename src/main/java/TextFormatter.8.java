import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextFormatter {
    private static int[][]  INDICATOR_OFFSETS;
    private static byte[][] cardTable;
    private static int[]    cardGrid;
    private static int      CURSOR_FRAME_ALT;
    private static int      cardCount;
    private static int      scratchCount;
    private static int      scratchIndex;
    private static int      scratchOffset;
    private static int      scratchValue;

    public static final void updateScene(long elapsed) {
        // Sub-state 2 waits for input. In mode 0, a fresh 10-unit timer replaces the previous
        // slot.
        if (GameState.state == 2) {
            GameState.queueLength = 0;
            if (GameState.subState == 2) {
                GameState.blink1 = true;
                if (GameState.mode == 0) {
                    GameState.freeSlot(GameState.choice);
                    GameState.choice = GameState.startTimer(10);
                }
            } else {
                GameState.blink1 = false;
            }
        }

        if (GameState.state == 5) {
            updateSelection();
            int index;
            if (GameState.subState == 3) {
                // Holds the result for 3 seconds, then shows layer 10 for an exact guess or 13
                // otherwise.
                if (GameState.elapsed3 < 3000) {
                    GameState.elapsed3 = (int) ((long) GameState.elapsed3 + elapsed);
                } else {
                    GameState.elapsed3 = 0;
                    if (GameState.bonus == GameState.queueLength) {
                        GameState.showLayer(10);
                    } else {
                        GameState.showLayer(13);
                    }

                    GameState.blink1 = false;
                    GameState.state = 6;
                }
            }

            if (GameState.subState == 1) {
                GameState.resetScene();
                // A 2-second pause before input opens. elapsed3 is the one timer shared by every
                // phase and is cleared at each switch.
                if (GameState.elapsed3 < 2000) {
                    GameState.elapsed3 = (int) ((long) GameState.elapsed3 + elapsed);
                    return;
                }

                GameState.elapsed3 = 0;
                GameState.subState = 2;
                if (GameState.mode == 3) {
                    GameState.freeSlot(GameState.choice);
                    GameState.choice = GameState.startTimer(10);
                }

                GameCanvas.setKeyMap(GameState.maskGridB);
                GameState.inMenu  = true;
                GameState.canExit = true;
                if (GameState.mode == 0) {
                    GameCanvas.setAction((byte) 1);
                    GameState.state = 9;
                    return;
                }
            } else if (GameState.subState == 0) {
                // laneCount 0 waits until the last target comes on screen. Then laneCount 1 waits
                // until none is visible, and after that the round moves to sub-state 1.
                if (GameState.laneCount == 0 || GameState.laneCount == 1) {
                    advanceStage(elapsed);

                    for (index = 0; index < GameState.actorPool.length; ++index) {
                        GameState.actorPool[index].update(elapsed);
                    }

                    for (index = 0; index < GameState.active; ++index) {
                        moveTarget(index, elapsed);
                    }

                    if (GameState.laneCount == 0) {
                        GameState.attacking = isLastTargetVisible();
                    } else {
                        GameState.attacking = anyTargetVisible();
                    }
                }

                if (GameState.attacking && GameState.laneCount == 0) {
                    GameState.laneCount = 1;
                    return;
                }

                if (!GameState.attacking && GameState.laneCount == 1) {
                    GameState.laneCount = 2;
                    GameState.subState  = 1;
                    return;
                }
            } else if (GameState.subState == 2) {
                GameState.tickBlink(elapsed, true, false);
                if (GameState.eventDone[GameState.choice]) {
                    if (GameState.mode == 3) {
                        computeTargetWeight();
                    } else {
                        GameState.queueTimes[GameState.charIndex] = GameState.queueLength;
                        applyStepResults();
                    }

                    GameState.disableCell(GameState.charIndex);
                    // && binds tighter than ||, so mode 3 always goes to sub-state 3. Mode 0 goes
                    // there only once no cell is left enabled.
                    if (GameState.countEnabled() == 0 && GameState.mode == 0 || GameState.mode == 3) {
                        GameState.subState = 3;
                        return;
                    }

                    if (GameState.countEnabled() != 0 && GameState.mode == 0) {
                        GameState.state = 6;
                        return;
                    }
                } else {
                    GameState.tickSlot(GameState.choice, elapsed);
                }
            }
        }
    }

    public static final void updateSelection() {
        if (GameState.subState == 2) {
            if (GameState.containsItem(3)) {
                // The guess wraps within 0 to 9 in both directions.
                if (GameState.queueLength == 9) {
                    GameState.queueLength = 0;
                } else {
                    ++GameState.queueLength;
                }
            }

            if (GameState.containsItem(2)) {
                if (GameState.queueLength == 0) {
                    GameState.queueLength = 9;
                } else {
                    --GameState.queueLength;
                }
            }

            if (GameState.containsItem(4) || GameState.containsItem(5)) {
                GameState.blink1 = false;
                if (GameState.mode == 3) {
                    GameCanvas.setKeyMap(GameState.mapData);
                    GameState.inMenu  = false;
                    GameState.canExit = false;
                    // An exact guess scores 750. Negative distance scores are clamped to 0.
                    if (GameState.bonus == GameState.queueLength) {
                        GameState.pick = 750;
                    } else {
                        computeTargetWeight();
                        if (GameState.pick < 0) {
                            GameState.pick = 0;
                        }
                    }

                    GameState.setSlotValue(GameState.charIndex, GameState.pick);
                    GameState.disableCell(GameState.charIndex);
                    GameState.subState = 3;
                    return;
                }

                GameState.freeSlot(GameState.choice);
                GameState.choice = GameState.startTimer(10);
                GameState.queueTimes[GameState.charIndex] = GameState.queueLength;
                GameState.disableCell(GameState.charIndex);
                if (GameState.countEnabled() == 0) {
                    GameCanvas.setKeyMap(GameState.mapData);
                    GameState.inMenu  = false;
                    GameState.canExit = false;
                    applyStepResults();
                    GameState.subState = 3;
                    return;
                }

                GameState.state = 6;
            }
        }
    }

    // Scores the guess by its distance from the answer, 250 points less per step.
    public static final void computeTargetWeight() {
        int lower = GameState.bonus;
        int distanceLow = GameCanvas.absInt(GameState.bonus - 0);
        int distanceHigh = GameCanvas.absInt(GameState.bonus - 9);

        for (int step = 0; step <= Math.max(distanceLow, distanceHigh); ++step) {
            int upper = lower + 2 * (GameState.bonus - lower);
            if (lower == GameState.queueLength && lower >= 0 || upper == GameState.queueLength && upper >= 0) {
                GameState.pick = 750 - (GameState.bonus - lower) * 250;
                return;
            }

            --lower;
        }
    }

    public static final void applyStepResults() {
        // Each player's stored guess gets a timer equal to its distance from the answer. A guess
        // with no match sets no timer.
        for (int player = 0; player < GameState.queueTimes.length; ++player) {
            GameState.pick = 0;
            int lower = GameState.bonus;
            int distanceLow = GameCanvas.absInt(GameState.bonus - 0);
            int distanceHigh = GameCanvas.absInt(GameState.bonus - 9);

            for (int step = 0; step <= Math.max(distanceLow, distanceHigh); ++step) {
                int upper = lower + 2 * (GameState.bonus - lower);
                if (lower == GameState.queueTimes[player] && lower >= 0 || upper == GameState.queueTimes[player] && upper >= 0) {
                    GameState.setTimer((byte) player, step);
                    break;
                }

                --lower;
            }
        }
    }

    public static final void advanceStage(long elapsed) {
        // Releases one more target every lastY milliseconds. When three remain unreleased and
        // lastX is at most 9, the next gap is 6 seconds.
        if (GameState.active < GameState.spriteOffsets.length) {
            if (GameState.elapsed3 < GameState.lastY) {
                GameState.elapsed3 = (int) ((long) GameState.elapsed3 + elapsed);
                return;
            }

            GameState.elapsed3 = 0;
            ++GameState.active;
            if (GameState.lastX <= 9) {
                if (GameState.spriteOffsets.length - GameState.active == 3) {
                    GameState.lastY = 6000;
                    GameState.lastX = 0;
                    return;
                }

                GameState.lastY = 100;
            } else {
                GameState.lastY = 100;
            }
        }
    }

    public static final boolean isLastTargetVisible() {
        int left = GameState.spriteOffsets[GameState.spriteOffsets.length - 1][4] - 24;
        int top = GameState.spriteOffsets[GameState.spriteOffsets.length - 1][5] - 15;
        // Rectangle overlap with the 128x160 screen. The sprite's box is offset by 24 and 15 and
        // sized from commandQueue[2] and [3].
        return left <= 128 && left + GameState.commandQueue[2] >= 0 && top <= 160 && top + GameState.commandQueue[3] >= 0;
    }

    public static final boolean anyTargetVisible() {
        for (int index = 0; index < GameState.spriteOffsets.length; ++index) {
            int left = GameState.spriteOffsets[index][4] - 24;
            int top = GameState.spriteOffsets[index][5] - 15;
            if (left <= 128 && left + GameState.commandQueue[2] >= 0 && top <= 160 && top + GameState.commandQueue[3] >= 0) {
                return true;
            }
        }

        return false;
    }

    // Moves a target by its speed, keeping the unused milliseconds for the next tick.
    public static final void moveTarget(int index, long elapsed) {
        // Row layout: [0] and [1] are speeds, [2] and [3] are millisecond accumulators, [4] and
        // [5] are the position.
        int speedX = GameState.spriteOffsets[index][0];
        int speedY = GameState.spriteOffsets[index][1];
        int[] target = GameState.spriteOffsets[index];
        target[2] = (int) (target[2] + elapsed);
        target = GameState.spriteOffsets[index];
        target[3] = (int) (target[3] + elapsed);
        int stepX = speedX * GameState.spriteOffsets[index][2] / 1000;
        int stepY = speedY * GameState.spriteOffsets[index][3] / 1000;
        if (speedX != 0) {
            target = GameState.spriteOffsets[index];
            // Only the milliseconds actually turned into pixels are removed, so slow speeds still
            // move over several ticks. For example, speed 30 over 50 ms moves 1 pixel, uses 33 ms
            // and keeps 17.
            target[2] -= (short) (stepX * 1000 / speedX);
        } else {
            GameState.spriteOffsets[index][2] = 0;
        }

        if (speedY != 0) {
            target = GameState.spriteOffsets[index];
            target[3] -= (short) (stepY * 1000 / speedY);
        } else {
            GameState.spriteOffsets[index][3] = 0;
        }

        target = GameState.spriteOffsets[index];
        target[4] += stepX;
        target = GameState.spriteOffsets[index];
        target[5] += stepY;
    }

    public static final void initLevel2(boolean loadAssets) {
        if (loadAssets) {
            GameState.loadGlyphSet(0);
            GameCanvas.setProgress(20);

            try {
                GameState.iconC = Image.createImage("/o3.png");
                GameCanvas.setProgress(30);
                GameState.transitionImage = Image.createImage("/o1.png");
                // One tile more than needed to cover 128 pixels, because each row is shifted left
                // by up to one tile width. For example, width 40 gives 4, and the remainder 8
                // makes it 5.
                GameState.endX = 128 / GameState.transitionImage.getWidth() + 1;
                if (128 % GameState.transitionImage.getWidth() != 0) {
                    ++GameState.endX;
                }

                GameCanvas.setProgress(40);
                GameState.background2 = GameState.createFrameStrip(128, 10975999, false);

                int rowCount    = 0;
                GameState.fadeTarget = rowCount;

                int row;
                // Counts the tile rows that fit between the top band and the bottom of the
                // 160-pixel screen, leaving one tile height spare.
                for (row = 18 + GameState.background2.getHeight() - GameState.transitionImage.getHeight(); row + GameState.transitionImage.getHeight() <= 160 - GameState.transitionImage.getHeight(); row += GameState.transitionImage.getHeight()) {
                    rowCount = ++GameState.fadeTarget;
                }

                GameState.fadeTable = new int[rowCount];

                for (row = 0; row < GameState.fadeTarget; ++row) {
                    // Masking with Integer.MAX_VALUE keeps the value non-negative before %, so
                    // each row's shift is 0 to the tile width inclusive.
                    GameState.fadeTable[row] = 0 + (GameState.random.nextInt() & Integer.MAX_VALUE) % (GameState.transitionImage.getWidth() - 0 + 1);
                }

                GameCanvas.setProgress(50);
                GameState.loadImages(new byte[]{9});
                GameCanvas.setProgress(60);
            } catch (Exception e) {
            }

            GameState.player = Sprite.create(0, 0, 16, 37, 2);
            GameState.player.animator.setLoop(false);
            System.gc();
            GameCanvas.setProgress(70);
            GameState.player.moveTo(51, 160);
            GameCanvas.setProgress(80);
            GameState.enemy = Sprite.create(4, 1025, 0);
            GameCanvas.setProgress(90);
            GameState.playMidi(10, "a10.mid");
            GameState.playMidi(13, "a13.mid");
        }

        GameState.bonus = 2 + (GameState.random.nextInt() & Integer.MAX_VALUE) % 4;
        GameState.bonus = 3 + (GameState.random.nextInt() & Integer.MAX_VALUE) % 3;
        GameState.delay = 20;
        GameState.startY = GameState.delay;
        GameState.transitionType = 1;
        resetLevel(false);
        if (GameState.mode == 3) {
            GameState.hits  = 0;
            if (GameState.variant == 0) {
                GameState.attempts = 3;
            }
        } else {
            GameState.hits = 1;
            GameState.endY = 0;
        }
    }

    public static final void resetLevel(boolean harder) {
        GameState.cameraX = 0;
        GameState.cameraY = 0;
        GameState.delay = GameState.startY;
        if (harder) {
            GameState.bonus  = 2 + (GameState.random.nextInt() & Integer.MAX_VALUE) % 4;
            // Each harder reset starts 10% faster than the last start speed, with integer rounding
            // down. For example, 20 becomes 22.
            GameState.delay = GameState.delay * 11 / 10;
            GameState.startY = GameState.delay;
        }

        // Centres the icon on the 128x160 screen.
        GameState.combo   = 64 - GameState.iconC.getWidth() / 2;
        GameState.bonus2  = 80 - GameState.iconC.getHeight() / 2;
        GameState.active   = 1;
        GameState.elapsed3 = 0;
        GameState.attacking = false;
        placeTarget();
        GameState.attacking2 = false;
        GameState.startX     = 0;
        GameState.subState       = 0;
        GameState.fadeDone    = false;
    }

    public static final void placeTarget() {
        GameState.loadImage("/f1.png");
        // Picks a row from 0 to fadeTarget-1. fadeTarget must be at least 1, or the modulo divides
        // by zero.
        GameState.fadeStep = 0 + (GameState.random.nextInt() & Integer.MAX_VALUE) % (GameState.fadeTarget - 1 - 0 + 1);
        // The target rides a quarter tile-height above the top of its row, the same offset
        // updateBounce uses.
        int targetRow = GameState.fadeStep * GameState.transitionImage.getHeight()
                + (18 + GameState.background2.getHeight())
                - GameState.transitionImage.getHeight() * 25 / 100;
        GameState.targetY = targetRow;
        int side;
        // The enemy starts just off the 128-pixel screen, on the left or the right, and always
        // heads inward.
        if ((side = 0 + (GameState.random.nextInt() & Integer.MAX_VALUE) % 2) == 0) {
            GameState.enemy.animator.setFrame(32);
            GameState.enemy.moveTo(-17, targetRow);
        } else {
            GameState.enemy.animator.setFrame(31);
            GameState.enemy.moveTo(145, targetRow);
        }

        // A larger bonus gives a slower crossing. For example, width 34 and bonus 3 give (64 + 17)
        // / 3 = 27.
        short speed = (short) ((64 + GameState.enemy.animator.sizes[2] / 2) / GameState.bonus);
        GameState.enemy.speedX = speed;
        if (side == 1) {
            GameState.enemy.speedX *= -1;
        }

        GameState.enemy.speedY = -5;
    }

    public static final void paintBoard2(Graphics g) {
        GameState.fillRegion(g, 0, 18 + GameState.background2.getHeight(), 10975999);
        GameState.fillRegion(g, 18 + GameState.background2.getHeight(), 160 - (18 + GameState.background2.getHeight()), 1289040);
        g.setClip(0, 0, 128, 160);
        int column;
        if (GameState.mode == 3) {
            GameState.drawHeaderItem(g, 75, 0, (byte) 9, 20);
            GameCanvas.drawNumber(g, GameState.hits, 94, (18 - GameState.itemHeight) / 2, 17);
        }

        g.drawImage(GameState.background2, 0, 18, 20);

        for (int row = 0; row < GameState.fadeTarget; ++row) {
            GameState.hitHeight = row * GameState.transitionImage.getHeight();
            if (row != 0) {
                g.setColor(1289040);
                g.setClip(0, 18 + GameState.background2.getHeight() - GameState.transitionImage.getHeight() + GameState.hitHeight, 128, GameState.transitionImage.getHeight());
                g.fillRect(0, 18 + GameState.background2.getHeight() - GameState.transitionImage.getHeight() + GameState.hitHeight, 128, GameState.transitionImage.getHeight());
                g.setClip(0, 0, 128, 160);
            }

            // The enemy is drawn before this row's tiles, so those tiles cover it and it looks
            // like it is behind that row.
            if (row == GameState.fadeStep) {
                GameState.enemy.draw(g);
            }

            for (column = 0; column < GameState.endX; ++column) {
                g.drawImage(GameState.transitionImage,
                        GameState.transitionImage.getWidth() * column - GameState.fadeTable[row],
                        18 + GameState.background2.getHeight() - GameState.transitionImage.getHeight() + GameState.hitHeight, 20);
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

        if (GameState.subState == 2) {
            GameState.drawBall(g, GameState.combo + GameState.iconC.getWidth() / 2, GameState.bonus2 + GameState.iconC.getHeight() / 2);
        }

        g.drawImage(GameState.iconC, GameState.combo, GameState.bonus2, 20);
        GameState.player.draw(g);
        GameState.drawSlot(g, GameState.choice, 64, 24, 17, 2, 0);
    }

    public static final void updatePlaying(long elapsed) {
        if (GameState.state == 2) {
            GameState.freeSlot(GameState.choice);
            GameState.choice = GameState.startTimer(GameState.bonus);
        }

        if (GameState.state == 3 && GameState.mode != 3) {
            GameState.freeSlot(GameState.choice);
            GameState.choice = GameState.startTimer(GameState.bonus);
            resetLevel(GameState.attacking2);
        }

        if (GameState.state == 5) {
            if (!GameState.fadeDone && GameState.subState == 0) {
                GameState.fadeDone = true;
            }

            if (GameState.subState == 0) {
                GameState.tickSlot(GameState.choice, elapsed);
                moveBoard(elapsed);
                // Going above the top of the screen ends a launch, the same way reaching the
                // launch peak does.
                if (GameState.bonus2 < 0) {
                    GameState.bonus2 = 0;
                    GameState.active  = 1;
                    GameState.delay   = GameState.startY;
                    GameState.attacking = false;
                } else if (GameState.bonus2 + GameState.iconC.getHeight() > 160) {
                    GameState.bonus2 = 160 - GameState.iconC.getHeight();
                }

                updateCursorFrame();
            }

            // Same as subState != 2 || !canExit. A caught enemy stops bobbing and is pushed down
            // by the speedY increase below.
            if (GameState.subState != 2 || GameState.subState == 2 && !GameState.canExit) {
                updateBounce(elapsed);
            }

            GameState.player.update(elapsed);
            GameState.enemy.update(elapsed);
            if (GameState.subState == 2) {
                GameState.updateTimers(elapsed);
                if (GameState.elapsed3 < 2000) {
                    GameState.elapsed3 = (int) ((long) GameState.elapsed3 + elapsed);
                    if (GameState.canExit) {
                        GameState.enemy.speedY += 6;
                    }
                } else {
                    GameState.subState = -1;
                    GameState.elapsed3 = 0;
                    finishRound(GameState.canExit);
                }
            }

            if (GameState.eventDone[GameState.choice] && GameState.subState == 0) {
                GameState.delay  = 0;
                GameState.subState = 1;
            } else {
                // Speed rises 10% each time the slot value changes, so the icon falls faster as
                // the timer runs.
                if (GameState.startX != GameState.values[GameState.choice]) {
                    GameState.delay = GameState.delay * 11 / 10;
                }

                GameState.startX = GameState.values[GameState.choice];
            }

            // A launch sends the icon up at speed 100 until it is 4 pixels above where it started.
            // Then it falls again at the level's start speed.
            if (GameState.attacking && GameState.bonus2 <= GameState.fadeCount) {
                GameState.active = 1;
                GameState.delay  = GameState.startY;
                GameState.attacking = false;
            }

            if (GameState.subState == 1) {
                GameState.subState = 2;
                GameState.player.animator.reset();
                // Only the inner part of the icon counts as a hit.
                int margin = GameState.iconC.getWidth() * 20 / 100;
                int hitX = GameState.combo + margin;
                int hitY = GameState.bonus2 + margin;
                int hitWidth = GameState.iconC.getWidth() - 2 * margin;
                int hitHeight = GameState.iconC.getHeight() - 2 * margin;
                if (GameState.enemy.hitTest(hitX, hitY, hitWidth, hitHeight) == 1) {
                    GameState.enemy.speedX = 0;
                    int frame = GameState.enemy.animator.frameId();
                    GameState.enemy.animator.setFrame(frame + 2);
                    if (0 + (GameState.random.nextInt() & Integer.MAX_VALUE) % 2 == 0) {
                        GameState.enemy.speedX = 100;
                    } else {
                        GameState.enemy.speedX = -100;
                    }

                    GameState.enemy.speedY = -100;
                    if (GameState.mode == 3) {
                        GameState.hits  = GameState.hits + 50;
                        GameState.transitionType++;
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
        if (GameState.enemy.y < GameState.targetY + 5 - offset) {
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
                GameState.freeSlot(GameState.choice);
                GameState.choice = GameState.startTimer(GameState.bonus);
            } else {
                GameState.showLayer(10);
                if (GameState.mode == 0) {
                    GameState.addTimer(GameState.charIndex, 1);
                } else {
                    GameState.addTimerForGroup(GameState.bonusKind, 1);
                }

                GameState.updateAfterMove();
                GameState.state = 6;
            }
        } else {
            if (GameState.mode != 3) {
                GameState.showLayer(13);
            }

            if (GameState.mode == 3) {
                if (GameState.variant == 0 && GameState.attempts > 1) {
                    --GameState.attempts;
                    resetLevel(false);
                    GameState.freeSlot(GameState.choice);
                    GameState.choice = GameState.startTimer(GameState.bonus);
                } else {
                    GameState.showLayer(13);
                    GameState.setSlotValue(GameState.charIndex, GameState.hits);
                    GameState.disableCell(GameState.charIndex);
                    GameState.state = 6;
                }
            } else if (GameState.mode == 2) {
                // In mode 2, a miss disables both cells of the bonus group.
                GameState.disableCell(GameState.grid[GameState.bonusKind][0]);
                GameState.disableCell(GameState.grid[GameState.bonusKind][1]);
                ++GameState.endY;
                GameState.updateAfterRelease();
                GameState.state = 6;
            } else if (GameState.mode == 0) {
                GameState.disableCell(GameState.charIndex);
                ++GameState.endY;
                GameState.updateAfterRelease();
                GameState.state = 6;
            }
        }

        // Outside mode 3, hits counts rounds. When it reaches the limit it wraps to 1 and flags
        // the next reset as harder. In mode 3 it is the score, plus 50 per catch.
        if (GameState.mode != 3) {
            if (GameState.mode == 0 && GameState.hits == GameState.cellCount || GameState.mode == 2 && GameState.hits == 2) {
                GameState.hits = 1;
                GameState.transitionType++;
                GameState.attacking2 = true;
                return;
            }

            ++GameState.hits;
        }
    }

    public static final void updateCursorFrame() {
        // The frame follows which 40-pixel band holds the icon's centre. It is set only when it
        // differs, so repeated ticks do not reset it.
        if (GameState.bonus2 + GameState.iconC.getHeight() / 2 <= 40) {
            if (GameState.player.animator.frameId() != 38) {
                GameState.player.animator.setFrame(38);
            }

        } else {
            if (GameState.bonus2 + GameState.iconC.getHeight() / 2 > 40 && GameState.bonus2 + GameState.iconC.getHeight() / 2 <= 80) {
                if (GameState.player.animator.frameId() != 37) {
                    GameState.player.animator.setFrame(37);
                }

            } else {
                if (GameState.bonus2 + GameState.iconC.getHeight() / 2 > 80 && GameState.bonus2 + GameState.iconC.getHeight() / 2 <= 120) {
                    if (GameState.player.animator.frameId() != 36) {
                        GameState.player.animator.setFrame(36);
                    }

                } else if (GameState.bonus2 + GameState.iconC.getHeight() / 2 > 120) {
                    if (GameState.player.animator.frameId() != 35) {
                        GameState.player.animator.setFrame(35);
                    }

                }
            }
        }
    }

    public static final void checkLaunch() {
        // A launch starts only from rest (active == 1), so holding fire does not relaunch
        // mid-flight.
        if (GameState.subState == 0 && (GameState.containsItem(4) || GameState.containsItem(5)) && GameState.active == 1) {
            GameState.attacking = true;
            GameState.delay     = 100;
            GameState.active   = -1;
            GameState.fadeCount  = GameState.bonus2 - 4;
        }

    }

    // Moves the icon vertically, keeping the unused milliseconds for the next tick.
    public static final void moveBoard(long elapsed) {
        // active is 1 at rest and -1 after a launch, so the sign flips the direction. For example,
        // delay 20 over 120 ms moves 2 pixels and keeps 20 ms.
        int speed = GameState.delay * GameState.active;
        // cameraY carries leftover milliseconds between ticks. The horizontal step is always 0, so
        // cameraX is cleared every call.
        GameState.cameraX = (int) ((long) GameState.cameraX + elapsed);
        GameState.cameraY = (int) ((long) GameState.cameraY + elapsed);
        int stepX = 0 * GameState.cameraX / 1000;
        int stepY = speed * GameState.cameraY / 1000;
        GameState.cameraX = 0;
        if (speed != 0) {
            GameState.cameraY -= (short) (stepY * 1000 / speed);
        } else {
            GameState.cameraY = 0;
        }

        GameState.combo += stepX;
        GameState.bonus2 += stepY;
    }
}
