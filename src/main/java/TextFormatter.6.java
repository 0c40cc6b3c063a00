import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextFormatter {

    private static int[][] cardTable;
    private static int[][] frontOffsets;
    private static Image[] images;
    private static int[] endOffsets;
    private static boolean clearPending;
    private static int leftBarWidth;
    private static int bottomBarHeight;
    private static int leftEdge;
    private static int offsetY;
    private static int bottomY;
    private static int animStep;

    public static final void update(long delta) {
        if (Game.state == 2) {
            Game.clearSlots();
            // In modes 0 and 2, the phase alternates between 0 and 1 each time state 2 is entered.
            // Mode 3 keeps its phase.
            if (Game.mode == 0 || Game.mode == 2) {
                if (Game.phase == 1) {
                    Game.phase = 0;
                } else {
                    Game.phase = 1;
                }
            }
            if (Game.phase == 0) {
                TextFormatter.createMenuSprites(false);
                // Masking the sign bit keeps the modulo non-negative, so each value lands in
                // -100..100 inclusive.
                Game.meterPos = -100 + (Game.random.nextInt() & 0x7FFFFFFF) % 201;
                Game.altMeterPos = -100 + (Game.random.nextInt() & 0x7FFFFFFF) % 201;
                Game.bonus = -100 + (Game.random.nextInt() & 0x7FFFFFFF) % 201;
                Game.firstTimer = Game.startTimer(5);
            } else if (Game.mode == 3) {
                TextFormatter.initGame2(true);
            } else {
                TextFormatter.initGame2(false);
            }
        }
        if ((Game.attacking) && (Game.phase == 1) && (Game.sprites[0] != null)) {
            Game.sprites[0].tick(delta);
        }
        if (Game.state == 5) {
            // A press of item 4 or 5 ends the current step. In phase 0, expiry of the first timer
            // does the same.
            if ((Game.containsItem(4)) || (Game.containsItem(5)) || ((Game.phase == 0) && (Game.eventDone[Game.firstTimer]))) {
                if (Game.phase == 0) {
                    Game.resetScene();
                    if (Game.mode == 0) {
                        // The current character stays enabled only if it is first in cellOrder and
                        // more than one cell is enabled.
                        if ((Game.cellOrder[0] != Game.charIndex) || (Game.countEnabled() == 1)) {
                            Game.disableCell(Game.charIndex);
                        }
                        if (Game.countEnabled() > 0) {
                            Game.queueEvent(46, -1);
                        }
                        Game.state = 6;
                        return;
                    }
                    if (Game.mode == 2) {
                        // This is the same rule as mode 0, applied to the first member of
                        // firstGroup with two enabled cells as the threshold.
                        if ((Game.grid[Game.firstGroup][0] != Game.charIndex) || (Game.countEnabled() == 2)) {
                            Game.disableCell(Game.charIndex);
                        }
                        if (Game.countEnabled() >= 2) {
                            Game.queueEvent(46, -1);
                        }
                        Game.state = 6;
                    }
                    return;
                }
                if ((Game.phase == 1) && (!Game.attacking)) {
                    Game.sprites[0].animator.reset();
                    Game.sprites[0].animator.setLooping(true);
                    Game.attacking = true;
                }
            }
            if (Game.phase == 0) {
                Game.tickSlot(Game.firstTimer, delta);
                Game.meterPos = Game.approachValue(Game.meterPos, delta, 650);
                Game.altMeterPos = Game.approachValue(Game.altMeterPos, delta, 475);
                Game.bonus = Game.approachValue(Game.bonus, delta, 300);
                return;
            }
            // Actor 0 waits for the first timer before play passes to actor 1.
            if (Game.activeActor == 0) {
                Game.tickSlot(Game.firstTimer, delta);
                if (!Game.eventDone[Game.firstTimer]) {
                    return;
                }
                Game.turnFlag = 1;
                Game.activeActor = 1;
            }
            // The hit counts only once the attack animation has finished and hasHit confirms
            // contact. Until then, the flight keeps updating.
            if ((Game.activeActor != 2) && (Game.attacking) && (Game.sprites[0].animator.isFinished()) && (TextFormatter.hasHit())) {
                Game.activeActor = 2;
            } else {
                TextFormatter.updateFlight(delta);
            }
            if (Game.activeActor == 2) {
                Game.tickSlot(Game.secondTimer, delta);
                Game.updateBonus(delta);
            }
            // The round ends once the thrown object has left the 128x160 screen
            if (((Game.activeActor == 2) || (Game.throwStep >= 23))
                    && (Game.objectX + Game.background2.getWidth() < 0 || Game.objectX - Game.background2.getWidth() > 128
                    || Game.objectY + Game.background2.getHeight() < 0 || Game.objectY - Game.background2.getHeight() > 160)
                    && ((Game.activeActor == 2 && Game.eventDone[Game.secondTimer]) || Game.activeActor == 1)) {
                // A landed hit, which is actor 2, is recorded through the group in mode 2 and
                // through the character otherwise.
                if (Game.activeActor == 2 && Game.mode == 2) {
                    Game.loadBackgrounds(Game.activeGroup, Game.hitCount);
                } else if (Game.activeActor == 2) {
                    Game.setOtherSlotValue(Game.charIndex, Game.hitCount);
                }
                if (Game.mode == 3) {
                    if (Game.turnIndex == 3) {
                        Game.disableCell(Game.charIndex);
                    } else {
                        if (Game.activeActor == 2) {
                            Game.queueEvent(29, -1);
                        } else {
                            Game.queueEvent(45, -1);
                        }
                    }
                } else if (Game.countEnabled() > 1 && Game.mode == 0) {
                    // Hands the turn to the entry before the current character in cellOrder.
                    for (int cellIndex = 0; cellIndex < Game.cellCount; cellIndex++) {
                        if (Game.cellOrder[cellIndex] == Game.charIndex) {
                            Game.charIndex = Game.cellOrder[cellIndex - 1];
                        }
                    }
                    Game.queueEvent(123, -1);
                } else if (Game.countEnabled() > 2 && Game.mode == 2) {
                    Game.activeGroup = Game.invert(Game.activeGroup);
                    Game.queueEvent(123, -1);
                } else {
                    Game.disableCell(Game.charIndex);
                }
                if (Game.activeActor == 2) {
                    Game.showLayer(10);
                } else {
                    Game.showLayer(13);
                }
                Game.state = 6;
            }
        }
    }

    public static final void startLevel(boolean initAssets) {
        if (initAssets) {
            GameCanvas.setProgress(10);
            Game.loadGlyphSet(0);
            GameCanvas.setProgress(20);
            Game.loadImages(new byte[]{2});
            GameCanvas.setProgress(30);
            Game.resetFields();
            GameCanvas.setProgress(40);
            Game.player = Sprite.createSprite(1, 256, 2);
            Game.commandBuffer = Game.player.animator.frameData;
            Game.player.setPosition(64, 128);
            GameCanvas.setProgress(50);
            Game.enemy = Sprite.createSprite(1, 256, 3);
            Game.commandBuffer = Game.enemy.animator.frameData;
            Game.enemy.setPosition(64, 128);
            GameCanvas.setProgress(60);
            Game.ally = Sprite.createSprite(1, 256, 4);
            Game.commandBuffer = Game.ally.animator.frameData;
            Game.ally.setPosition(64, 128);
            Game.ally.animator.release();
            System.gc();
            GameCanvas.setProgress(70);
            Game.setBanner(0, 128, 53, 3, true);
            try {
                Game.background2 = Image.createImage("/o1.png");
            } catch (Exception ex) {
            }
            GameCanvas.setProgress(80);
            Game.playMidi(10, "a10.mid");
            Game.playMidi(13, "a13.mid");
        }
        Game.cellOffsetX = -1;
        Game.firstSpeed = 65;
        Game.secondSpeed = 65;
        Game.bossHp = Game.firstSpeed;
        Game.bossPhase = Game.secondSpeed;
        Game.cellSpacing = 70;
        Game.extra = 0;
        if (Game.mode == 2) {
            // Mode 2 uses 75% of the spacing: 70*75/100 = 52, which gives a target width of 48.
            Game.cellSpacing = Game.cellSpacing * 75 / 100;
        }
        Game.spawnType = 1;
        Game.meterPos = 1;
        Game.canExit = false;
        TextFormatter.randomizeTarget();
        Game.phase = 1;
        Game.activeActor = 1;
        Game.bossTimer = 1;
        Game.bossX2 = 1;
        Game.hitCount = 0;
        Game.bonus = 100;
        Game.totalScore = 0;
        Game.hitStreak = 0;
        Game.modeA = 0;
        Game.modeB = 0;
        Game.missTimer = 0;
        TextFormatter.resetSprites();
    }

    public static final void resetSprites() {
        Game.player.animator.setFrame(14);
        Game.enemy.animator.setFrame(41);
        Game.ally.animator.setFrame(15);
    }

    public static final void randomizeTarget() {
        Game.targetWidth = 100 - Game.cellSpacing;
        // Masking the sign bit keeps the modulo non-negative. The start is 0..(100 - targetWidth),
        // so the zone never passes 100. For example, cellSpacing 70 gives width 30 and a start of
        // 0..70.
        Game.targetStart = 0 + (Game.random.nextInt() & 0x7FFFFFFF) % (100 - Game.targetWidth - 0 + (1));

    }

    public static final void clearBoardGraphics() {
        Game.commandBuffer = null;
    }

    public static final void drawScene(Graphics g) {
        g.setClip(0, 0, 128 - 0, 53 - 0);
        g.setColor(8970495);
        g.fillRect(0, 0, 128 - 0, 53 - 0);
        Game.drawHud(g);
        g.setClip(0, 0, 128 - 0, 160 - 0);
        int iconCount;
        // The tile count rounds up to cover all 128 columns. For example, a width of 48 gives 3
        // tiles. Tiles sit with their bottom on y = 53, the lower edge of the sky band.
        iconCount = 128 / Game.background2.getWidth();
        if (128 % Game.background2.getWidth() != 0) {
            iconCount++;
        }
        for (int tile = 0; tile < iconCount; tile++) {
            // Anchor 20 is TOP|LEFT.
            g.drawImage(Game.background2, Game.background2.getWidth() * tile, 53 - Game.background2.getHeight(), 20);
        }
        g.setColor(9944887);
        g.setClip(0, 53, 128 - 0, 107);
        g.fillRect(0, 53, 128 - 0, 107);
        g.setColor(11129170);
        // The ellipse's center is at x = -42 + 212/2 = 64, the middle of the screen.
        g.fillArc(-42 + (0), 48,
                212, 107, 0, 360);
        g.setClip(0, 0, 128 - 0, 160 - 0);
        switch (Game.activeActor) {
            case 0:
            case 1:
                TextFormatter.drawShadow(g);
                Game.player.draw(g);
                break;
            case 2:
                TextFormatter.drawShadow(g);
                Game.enemy.draw(g);
                break;
            case 3:
                TextFormatter.drawShadow(g);
                Game.ally.draw(g);
                break;
        }
        Game.drawMeter(g, Game.meterPos, 104, 25, true,
                14872585, true, Game.targetStart, Game.targetStart + Game.targetWidth, 15409414);
        Game.drawHeaderItem(g, 75, 0, (byte) 2, 20);
        // Anchor 17 is TOP|HCENTER. The offset centers the number vertically in the 18-pixel
        // header row.
        GameCanvas.drawNumber(g, Game.bonus, 92, 0
                + (18 - Game.itemHeight) / 2, 17);
        if (Game.modeA == 9 && Game.mode == 3) {
            Game.drawNumber(g, Game.totalScore, 64, 40, 17, 0);
        }
        if (Game.modeA != 9 && !Game.canExit) {
            int targetSlot;
            // Phase 1 shows the first timer, and later phases show the second.
            if (Game.phase == 1) {
                targetSlot = Game.firstTimer;
            } else {
                targetSlot = Game.secondTimer;
            }
            Game.drawSlot(g, targetSlot, 64, 40, 17, 2, 0);
        }
        if ((Game.phase == 1 || Game.phase == 2) && !Game.canExit) {
            if (Game.missTimer != 0) {
                GameCanvas.drawWrappedText(g, 45, 0, 80, 128 - 0, 160 - 0, 0, 3);
            }
        }
    }

    public static final void drawShadow(Graphics g) {
        Game.commandBuffer = Game.player.animator.frameData;
        g.setColor(9944887);
        // The shadow is an ellipse centered at (64, 128), as wide as the player's frame and a
        // quarter as tall. For example, a width of 40 gives a 40x10 ellipse at (44, 123). The
        // player's frame data is used whichever sprite is drawn.
        g.fillArc(64 - Game.commandBuffer[2] / 2,
                128 - Game.commandBuffer[2] / 8,
                Game.commandBuffer[2], Game.commandBuffer[2] / 4, 0, 360);
    }

    public static final void updateGame2(long delta) {
        if (Game.state == 2) {
            Game.freeSlot(Game.firstTimer);
            Game.firstTimer = Game.startTimer(10);
        }
        // endRound sets state 4 only in mode 3. Mode 3 therefore restarts once the state is back
        // at 5, and other modes restart at state 3.
        if ((Game.mode == 3 && Game.phase == 4 && Game.state == 5) || (Game.mode != 3 && Game.phase == 4 && Game.state == 3)) {
            Game.phase = 1;
            Game.activeActor = 1;
            Game.freeSlot(Game.firstTimer);
            Game.firstTimer = Game.startTimer(10);
            // A won round restarts with harder settings, and a lost round restarts with the saved
            // ones.
            TextFormatter.restartRound(Game.wonRound);
        }
        if (Game.state == 5) {
            if (Game.missTimer > 0) {
                Game.missTimer = (int) (Game.missTimer - delta);
            } else {
                Game.missTimer = 0;
            }
            if (Game.phase == 3) {
                // endDelay counts milliseconds in phase 3. The result is recorded only after 2000
                // ms have passed.
                if (Game.endDelay < 2000) {
                    Game.endDelay = (int) (Game.endDelay + delta);
                } else {
                    Game.showLayer(10);
                    if (Game.mode == 3) {
                        Game.setSlotValue(Game.charIndex, Game.totalScore);
                        if (Game.spawnType == 10) {
                            Game.disableCell(Game.charIndex);
                            Game.state = 6;
                        } else {
                            TextFormatter.endRound(true);
                        }
                    } else if (Game.mode == 0) {
                        Game.setSlotValue(Game.charIndex, Game.bonus);
                        if (Game.countEnabled() == 1) {
                            Game.disableCell(Game.charIndex);
                        } else if (Game.bossX2 == Game.countEnabled()) {
                            Game.bossX2 = 1;
                            if (Game.spawnType == 10) {
                                for (byte index = 0; index < Game.cellCount; index++) {
                                    Game.disableCell(index);
                                }
                            } else {
                                TextFormatter.endRound(true);
                            }
                        } else {
                            TextFormatter.endRound(false);
                            Game.bossX2++;
                        }
                        Game.state = 6;
                    } else if (Game.mode == 2) {
                        Game.setTimerForGroup(Game.activeGroup, Game.bonus);
                        if (Game.countEnabled() == 2) {
                            Game.disableCell(Game.grid[Game.activeGroup][0]);
                            Game.disableCell(Game.grid[Game.activeGroup][1]);
                        } else if (Game.bossTimer == 2) {
                            if (Game.spawnType == 10) {
                                Game.disableCell(Game.grid[0][0]);
                                Game.disableCell(Game.grid[0][1]);
                                Game.disableCell(Game.grid[1][0]);
                                Game.disableCell(Game.grid[1][1]);
                            } else {
                                TextFormatter.endRound(true);
                                Game.bossTimer = 1;
                            }
                        } else if (Game.bossTimer == 1) {
                            TextFormatter.endRound(false);
                            Game.bossTimer++;
                        }
                        Game.state = 6;
                    }
                }
            }
            TextFormatter.handlePress();
            if (Game.phase == 1 && !Game.canExit) {
                TextFormatter.handleHit(delta, Game.firstSpeed, Game.firstTimer);
            }
            if (Game.phase == 2 && !Game.canExit) {
                TextFormatter.handleHit(delta, Game.secondSpeed, Game.secondTimer);
            }
            switch (Game.activeActor) {
                case 0:
                case 1:
                    Game.player.tick(delta);
                    break;
                case 2:
                    Game.enemy.tick(delta);
                    break;
                case 3:
                    Game.ally.tick(delta);
                    break;
            }

        }
    }

    public static final void handleHit(long delta, int speed, int timerIndex) {
        TextFormatter.movePath(delta);
        Game.tickSlot(timerIndex, delta);
        Game.currentTimerValue = Game.timerValues[timerIndex];
        if (Game.eventDone[timerIndex]) {
            Game.canExit = true;
            if (Game.mode == 3) {
                Game.disableCell(Game.charIndex);
            } else if (Game.mode == 0) {
                // When the counter matches the enabled count and only two cells remain, every cell
                // is disabled.
                if (Game.bossX2 == Game.countEnabled() && Game.countEnabled() == 2) {
                    for (byte index = 0; index < Game.cellCount; index++) {
                        Game.disableCell(index);
                    }
                } else {
                    Game.hitCount++;
                    if (Game.countEnabled() != 0) {
                        if (Game.bossX2 == Game.countEnabled()) {
                            if (Game.spawnType == 10) {
                                for (byte index = 0; index < Game.cellCount; index++) {
                                    Game.disableCell(index);
                                }
                            } else {
                                Game.disableCell(Game.charIndex);
                                Game.bossX2 = 0;
                                TextFormatter.endRound(true);
                            }
                        } else {
                            Game.disableCell(Game.charIndex);
                            TextFormatter.endRound(false);
                        }
                    }
                }
            } else if (Game.mode == 2) {
                Game.hitCount++;
                int enemyGroup = 0;
                // enemyGroup is always the other of groups 0 and 1.
                if (Game.activeGroup == 0) {
                    enemyGroup = 1;
                }
                if (Game.activeGroup == 1) {
                    enemyGroup = 0;
                }
                Game.disableCell(Game.grid[Game.activeGroup][0]);
                Game.disableCell(Game.grid[Game.activeGroup][1]);
                if (Game.bossTimer == 2) {
                    Game.disableCell(Game.grid[enemyGroup][0]);
                    Game.disableCell(Game.grid[enemyGroup][1]);
                } else {
                    TextFormatter.endRound(false);
                }
            }
            Game.showLayer(13);
            Game.state = 6;
        }
    }

    public static final void advanceLevel() {
        if (Game.modeA == 5) {
            Game.firstTime = Game.timerValues[Game.firstTimer];
            // This narrows the target zone to 75% of its current width, with integer truncation.
            // For example, cellSpacing 70 gives width 30 and amount 2250, so cellSpacing becomes
            // 100 - 22 = 78 and the width 22.
            int amount = (100 - Game.cellSpacing) * 75;
            // The pre-narrowing spacing is kept in extra so that restartRound can restore it.
            Game.extra = Game.cellSpacing;
            Game.cellSpacing = 100 - amount / 100;
            TextFormatter.randomizeTarget();
            if (Game.phase == 1) {
                Game.phase++;
            }
            Game.meterPos = 1;
            Game.currentTimerValue = 0;
            Game.canExit = false;
        }
        if (Game.modeA == 9) {
            Game.canExit = true;
            if (Game.mode == 3) {
                Game.secondTime = Game.timerValues[Game.secondTimer];
                // Integer division runs before the multiply, so fractions are lost. For example,
                // bonus 100 over a time sum of 30 gives 3*10 = 30.
                Game.totalScore += Game.bonus / (Game.firstTime + Game.secondTime) * 10;
            }
            Game.phase = 3;
            Game.ally.animator.release();
        }
    }

    // A press inside the target zone advances the stage; two misses in a row step it back
    public static final void handlePress() {
        int result;
        if (((Game.phase == 1) || (Game.phase == 2)) && (!Game.canExit) && ((Game.containsItem(4)) || (Game.containsItem(5)))) {
            // The result is assigned before the comparison. Any hit, whatever its streak, clears
            // the miss message.
            if ((result = TextFormatter.checkTarget()) != -1) {
                Game.missTimer = 0;
            }
            // Only the first hit of a streak advances the stage. handlePress then resets the
            // streak, so the next hit counts as 1 again.
            if (result == 1) {
                Game.hitStreak = 0;
                Game.modeB = 0;
                Game.modeA++;
                TextFormatter.setAnimation(Game.modeA, true);
                return;
            }
            if (result == -1) {
                Game.modeB++;
                // Every second consecutive miss steps the stage back. It never drops below 0, and
                // never from stage 5, which is where the second phase begins.
                if (Game.modeB == 2) {
                    Game.modeB = 0;
                    if (Game.modeA != 5 && Game.modeA != 0) {
                        Game.modeA--;
                        TextFormatter.setAnimation(Game.modeA, false);
                    }
                }
                // This is a countdown in milliseconds. updateGame2 reduces it by delta, and
                // drawScene shows the miss text while it is nonzero.
                Game.missTimer = 1000;
            }
        }
    }

    public static final void endRound(boolean win) {
        Game.queueEvent(19, -1);
        if (Game.mode == 3) {
            Game.state = 4;
        }
        Game.ally.animator.pause();
        Game.phase = 4;
        Game.wonRound = win;
    }

    public static final void restartRound(boolean endless) {
        if (!endless) {
            // After a lost round, the speeds return to the saved base. The narrowing from
            // advanceLevel is undone only if extra was set.
            Game.firstSpeed = Game.bossHp;
            Game.secondSpeed = Game.bossPhase;
            if (Game.phase == 1) {
                if (Game.extra != 0) {
                    Game.cellSpacing = Game.extra;
                }
                TextFormatter.randomizeTarget();
            }
        } else {
            // spawnType counts won restarts. Once it reaches 10, updateGame2 and handleHit disable
            // all cells instead of starting another round.
            Game.spawnType++;
            Game.bonus += 50;
            Game.firstSpeed = Game.bossHp;
            Game.secondSpeed = Game.bossPhase;
            // On a won round, both speeds grow by 10% with truncation, for example 65*11/10 = 71.
            // They are then saved in bossHp and bossPhase as the new base.
            Game.firstSpeed = Game.firstSpeed * 11 / 10;
            Game.secondSpeed = Game.secondSpeed * 11 / 10;
            Game.bossHp = Game.firstSpeed;
            Game.bossPhase = Game.secondSpeed;
            Game.cellSpacing = Game.extra;
            // The spacing grows by 10% from the value saved in extra, for example 70 becomes 77.
            // If it reaches 100, the target width would drop to zero or below, so it falls back to
            // extra.
            Game.cellSpacing = Game.cellSpacing * 11 / 10;
            if (Game.cellSpacing >= 100) {
                Game.cellSpacing = Game.extra;
            }
            TextFormatter.randomizeTarget();
        }
        Game.hitStreak = 0;
        Game.canExit = false;
        Game.phase = 1;
        Game.meterPos = 1;
        Game.endDelay = 0;
        Game.currentTimerValue = 0;
        Game.modeB = 0;
        Game.modeA = 0;
        TextFormatter.resetSprites();
        Game.missTimer = 0;
    }

    public static final int checkTarget() {
        // Both bounds are inclusive. A miss returns -1; a hit returns the running hit streak.
        if (Game.meterPos < Game.targetStart || Game.meterPos > Game.targetStart + Game.targetWidth) {
            return -1;
        }
        Game.hitStreak++;
        if (Game.hitStreak != 1) {
            TextFormatter.randomizeTarget();
        }
        return Game.hitStreak;
    }

    public static final void setAnimation(byte stage, boolean press) {
        switch (stage) {
            case 0:
                Game.player.animator.setFrame(14);
                break;
            case 1:
                Game.player.animator.setFrame(39);
                break;
            case 2:
                Game.player.animator.setFrame(40);
                break;
            case 3:
                Game.enemy.animator.setFrame(41);
                break;
            case 4:
                Game.enemy.animator.setFrame(42);
                break;
            case 5:
                Game.ally.animator.setFrame(15);
                break;
            case 6:
                Game.ally.animator.setFrame(43);
                break;
            case 7:
                Game.ally.animator.setFrame(44);
                break;
            case 8:
                Game.ally.animator.setFrame(45);
                break;
            case 9:
                Game.ally.animator.setFrame(16);
                break;
        }
        if ((stage == 3) && (press)) {
            // When stages are reached by pressing, stage 3 hands the scene to the enemy sprite and
            // stage 5 to the ally sprite.
            Game.activeActor = 2;
        }
        if ((stage == 5) && (press)) {
            Game.activeActor = 3;
        }
        // Stepping back from stage 3 to stage 2 returns the scene to the player sprite.
        if ((stage == 2) && (!press)) {
            Game.activeActor = 1;
        }
        // Stage 5 starts a fresh second timer for phase 2 before advanceLevel moves the phase on.
        if ((stage == 5) && (press)) {
            Game.freeSlot(Game.secondTimer);
            Game.secondTimer = Game.startTimer(10);
        }
        if (press) {
            // Stage 5 moves to the narrower second phase, and stage 9 finishes with phase 3. Any
            // other pressed stage only moves the target.
            if ((stage == 5) || (stage == 9)) {
                Game.canExit = true;
                TextFormatter.advanceLevel();
            } else {
                TextFormatter.randomizeTarget();
            }
        }
    }

    // Moves the meter cursor back and forth between 0 and 100
    public static final void movePath(long delta) {
        updateSpeed(delta);
        // The step is taken in whole time-based units, scaled by 100/44 and signed by cellOffsetX.
        // For example, 3 units give 3*100/44 = 6 meter points, added when cellOffsetX is 1 and
        // subtracted when it is -1.
        Game.meterPos += Game.objectY * 100 / 44 * Game.cellOffsetX;
        // Hitting either end clamps the cursor and reverses cellOffsetX, so meterPos stays within
        // 0..100.
        if (Game.meterPos <= 0) {
            Game.meterPos = 0;
            Game.cellOffsetX = 1;
            return;
        }
        if (Game.meterPos >= 100) {
            Game.meterPos = 100;
            Game.cellOffsetX = -1;
        }
    }

    // Turns elapsed time into whole movement steps and keeps the leftover time
    public static final void updateSpeed(long delta) {
        int maxTravel;
        if (Game.phase == 1) {
            maxTravel = Game.firstSpeed;
        } else {
            maxTravel = Game.secondSpeed;
        }
        // Leftover milliseconds carry into the next frame, so short frames still add up to
        // movement. For example, with speed 65 and 40 ms, movement is 65*40/1000 = 2. The
        // remainder then drops by 2*1000/65 = 30, leaving 10 ms.
        Game.moveRemainder = (int) (Game.moveRemainder + delta);
        int movement = maxTravel * Game.moveRemainder / 1000;
        // A speed of zero would divide by zero. The remainder is dropped instead, and objectY
        // becomes 0.
        if (maxTravel != 0) {
            Game.moveRemainder -= (short) (movement * 1000 / maxTravel);
        } else {
            Game.moveRemainder = 0;
        }
        Game.objectY = movement;
    }

    public static final void loadLevel(boolean initAssets) {
        int i;
        byte entryCount;
        entryCount = 0;
        switch (Game.mode) {
            case 0:
                entryCount = (byte) Game.cellCount;
                break;
            case 2:
                entryCount = (byte) 2;
                break;
            case 3:
                entryCount = (byte) 3;
        }
        // There is one zeroed row per entry: cellCount rows in mode 0, 2 in mode 2, 3 in mode 3,
        // and none in other modes.
        Game.tableA = new int[entryCount][2];
        for (i = 0; i < entryCount; i++) {
            Game.tableA[i][0] = 0;
            Game.tableA[i][1] = 0;
        }
        if (Game.mode == 3) {
            Game.loadImages((byte[]) null);
            // A modulo of 1 is always 0, so bonus is always 30. In the same way, line 666 always
            // gives 85.
            Game.bonus = 30 + (Game.random.nextInt() & 0x7FFFFFFF) % 1;
            Game.shotCount = 0;
            Game.yOffset = -18;
        } else {
            Game.yOffset = 0;
            // The first speed is 0..40 inclusive.
            Game.firstSpeed = 0 + (Game.random.nextInt() & 0x7FFFFFFF) % 41;
        }

        Game.secondSpeed = 85 + (Game.random.nextInt() & 0x7FFFFFFF) % 1;

        Game.meterPos = 0;
        Game.altMeterPos = 0;
        Game.attacking = false;
        if (initAssets) {
            GameCanvas.setProgress(10);
            Game.levelCounts = new int[4];
            Game.levelCounts[0] = 0;
            Game.levelCounts[1] = 10;
            Game.levelCounts[2] = 25;
            Game.levelCounts[3] = 50;
            Game.loadGlyphSet(0);
            Game.player = Sprite.createSprite(5, 1282, 0, 0, 2);
            Game.enemy = Sprite.createSprite(5, 1282, 0, 1, 2);
            GameCanvas.setProgress(30);
            Game.scriptA = Game.player.animator.frameData;
            // The player's y places the bottom of its frame 15 pixels below the screen edge,
            // shifted by yOffset. Mode 3 lifts both sprites by 18.
            Game.player.setPosition(64 - Game.scriptA[2] + 34, 160 - Game.scriptA[3] + 15 + Game.yOffset);
            // The subtraction and addition of scriptA[2] cancel out, so the enemy sits one frame
            // width to the right of the player.
            Game.enemy.setPosition(64 - Game.scriptA[2] + Game.scriptA[2] + 34, 160 - Game.scriptA[3] + 15 + Game.yOffset);
            GameCanvas.setProgress(40);
            initPlay();
            GameCanvas.setProgress(50);
            Game.iconC = Game.createFrameStrip(128, 16754757, true);
            if (Game.mode == 3) {
                // In mode 3, the banner is raised by the same 18 pixels as the sprites.
                Game.setBanner(0, 128, 160 - (Game.scriptA[3] + Game.iconC.getHeight() + 18), 3, false);
            } else {
                Game.setBanner(0, 128, 160 - (Game.scriptA[3] + Game.iconC.getHeight()), 3, false);
            }
            System.gc();
            GameCanvas.setProgress(60);
            if (Game.mode == 3) {
                Image spriteImage = null;
                try {
                    Game.background2 = GameCanvas.loadSpriteDefault((short) 24578,
                        (byte) -1, null);
                    Game.effectImage = Image.createImage("/s6.png");
                } catch (Exception ex) {
                }
                Game.cursorX = Game.background2.getWidth();
                Game.cursorY = Game.background2.getHeight();
            } else {
                Game.smallIcons = new Image[entryCount];
                for (i = 0; i < entryCount; i++) {
                    byte t = -1;
                    short[] specialFrames = null;
                    short frame_val = 0;
                    if (Game.mode == 2) {
                        byte group;
                        // In mode 2, entry 0 shows firstGroup and entry 1 the other group. Each
                        // icon comes from the group's first member.
                        if (i == 0) {
                            group = Game.firstGroup;
                        } else if (Game.firstGroup == 0) {
                            group = 1;
                        } else {
                            group = 0;
                        }
                        frame_val = Game.toFrameIndex(Game.characterTypes[Game.grid[group][0]]);
                    } else {
                        frame_val = Game.toFrameIndex(Game.characterTypes[Game.cellOrder[i]]);
                    }
                    // A nonzero frame index loads the icon with that single override frame and
                    // type 9. Zero keeps the defaults.
                    if (frame_val != 0) {
                        specialFrames = new short[1];
                        specialFrames[0] = frame_val;
                        t = 9;
                    }
                    Game.smallIcons[i] = GameCanvas.loadSpriteDefault((short) 24578,
                        t, specialFrames);
                }
                Game.cursorX = Game.smallIcons[0].getWidth();
                Game.cursorY = Game.smallIcons[0].getHeight();
            }
            GameCanvas.setProgress(70);
            // The hitbox is 30% of the icon width and the target 45% of its height. For example, a
            // width of 40 gives a hitbox of 12.
            Game.hitboxWidth = Game.cursorX * 30 / 100;
            Game.targetWidth = Game.cursorY * 45 / 100;
            Game.targetStart = 160 - Game.scriptA[3] / 2 - Game.cursorY + Game.yOffset;

            Game.playMidi(10, "a10.mid");
            Game.playMidi(13, "a13.mid");
            Game.ally = Sprite.createSprite(4, 1039, 0);
            Game.ballSprite = Sprite.createSprite(4, 1040, 0);
            GameCanvas.setProgress(90);
        }
        TextFormatter.startRound();
    }
}
