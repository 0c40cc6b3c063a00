import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game state lives in static fields that every method reads and writes directly, so several
 * fields are reused for unrelated values across minigames.
 */
public final class GameState {
    public static Random random = new Random();

    public static int stage;
    public static boolean paused;
    public static boolean soundEnabled;
    public static boolean dirty;
    public static byte currentTrack;
    public static boolean active2;
    public static boolean gameOver;
    public static boolean hasBonus;
    public static boolean active3;
    public static boolean inMenu;
    public static int itemHeight;
    public static int frame;
    public static int lives;
    public static int barLeft;
    public static int barTop;
    public static int phase;
    public static byte difficulty;
    public static byte mode;
    public static byte variant;
    public static byte charIndex;
    public static byte bonusKind;
    public static int[] cellValues;
    public static int[] barLengths;
    public static int[] damageLevels;

    public static int resultCode;
    public static boolean showExtras;

    public static byte[] characterTypes;
    public static boolean[] unlocked;
    public static Image[][][] frames;

    public static int attempts;

    public static int state;

    public static int pick;

    public static boolean attacking;
    public static boolean canExit;
    public static boolean attacking2;
    public static Sprite player;
    public static Sprite enemy;
    public static Sprite ally;
    public static Sprite ball;
    public static Sprite[] sprites;
    /**
     * Entries 0..16 hold block x, entries 17..33 hold the matching block y, so block i's y is
     * positions[17 + i].
     */
    public static int[] positions;
    public static Image background2;
    public static Image effectImage;
    public static int elapsed3;
    public static int active;
    public static int hits;
    public static int bonus;
    public static int delay;
    public static int gridX;
    public static int choice;
    public static int bossX;
    public static int combo;
    public static int bonus2;
    public static int baseX;
    public static int baseY;
    public static int hitWidth;
    public static int hitHeight;
    public static int energy;
    public static int spriteY;
    public static int subState;
    /**
     * Per-block state: -1 removed, 0 waiting, 1 falling, 2 landed, 4 toppling, 5 set when waiting
     * ends, 6 landed too far off centre.
     */
    private static byte[] cellStates;

    public static int[] values;

    public static boolean[] eventDone;

    // Returns 1 when the current block lands, 2 once a dropped block has left the screen,
    // 3 when it lands too far off, 4 when the whole stack topples, else 0.
    private static final int updateCell() {
        if(cellStates[active] == 0) return 0;
        if(cellStates[active] == 1) {
            // The block below is active - 1. At -1 there is none, so the block lands on the base
            // at combo/bonus2 with a wider tolerance of 11 px instead of 7.
            int lo, hi, fixedZ, snapY = active - 1;
            if(snapY == -1) {
                fixedZ = bonus2;
                lo = combo - 11;
                hi = combo + 11;
            } else {
                fixedZ = positions[17 + snapY];
                lo = positions[snapY] - 7;
                hi = positions[snapY] + 7;
            }
            // Lands only when the target is 1..10 px below the block and the two x ranges overlap.
            if(fixedZ - positions[17 + active] > 0 && fixedZ - positions[17 + active] <= 10 && (positions[active] >= lo && positions[active] <= hi || positions[active] + 7 >= lo && positions[active] <= hi + 7)) {
                int dist = 0;
                if((snapY) != -1) dist = GameCanvas.absInt(positions[active] - positions[snapY]);
                // 1125 / 100 allows an offset up to 11 px: dist 11 gives 1100 and lands, dist 12
                // gives 1200 and is rejected.
                if((dist) * 100 > 1125) {
                    cellStates[active] = 6;
                    return 3;
                } else {
                    // From the third block on, the lean is measured against the bottom block, so
                    // small offsets add up across the stack.
                    if((snapY) != -1 && snapY > 0) dist = GameCanvas.absInt(positions[active] - positions[0]);
                    // Lean as a percent of 22.5 px: dist 9 gives 90000 / 2250 = 40.
                    bonus = (dist) * 100 * 100 / 2250;
                    // At 15 px (bonus 66) every block still present starts toppling.
                    if((dist) * 100 >= 1500) {
                        for(int j = 0; j < 17; j++) {
                            if(cellStates[j] != -1) cellStates[j] = 4;
                        }
                        return 4;
                    }
                    cellStates[active] = 2;
                    // The first block sits 5 px above the base and each later one 10 px above the
                    // block below.
                    if((snapY) == -1) positions[17 + active] = fixedZ - 5;
                    else positions[17 + active] = fixedZ - 10;
                    return 1;
                }
            }
        }
        // Blocks that are falling, toppling or rejected are removed once their y passes 160, the
        // bottom edge.
        if((cellStates[active] == 1 || cellStates[active] == 4 || cellStates[active] == 6) && positions[17 + active] > 160) {
            positions[17 + active] = -1;
            positions[active] = -1;
            cellStates[active] = -1;
            return 2;
        }
        return 0;
    }

    private static final void drawScene(Graphics g) {
        fillBackground(g, 0x48CCED);
        // Math.max(128, 160) >> 3 is a radius of 20. Circles are centred at x 10, 42, 74, 106 and
        // 138 so the row covers the full 128 px width.
        for(int i = 10; i - (Math.max(128, 160) >> 3) <= 128; i += 32) {
            // The darker circle is drawn first and 3 px lower, so it shows as a rim under the
            // lighter one.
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
        if(!attacking) {
            player.draw(g);
        } else {
            ally.draw(g, player.x, player.y);
        }
        sprites[characterTypes[charIndex]].draw(g);
        for(int i = 0; i <= active; i++) {
            // energy is reused here as a shake offset. This overwrites the value createSprites
            // stored in it as an x position.
            energy = 0;
            if(cellStates[i] != -1) {
                if(cellStates[i] == 2 && bonus > 0) {
                    // Masking the sign bit keeps the modulo non-negative. A larger lean gives a
                    // larger shake: up to 5, 3 or 2 px.
                    if(bonus >= 80) energy += (random.nextInt() & 0x7fffffff) % 6;
                    else if(bonus >= 60) energy += (random.nextInt() & 0x7fffffff) % 4;
                    else if(bonus >= 40) energy += (random.nextInt() & 0x7fffffff) % 3;
                }
                g.drawImage(effectImage, energy + positions[i], positions[17 + i], 3);
            }
        }
        // Anchor 36 is BOTTOM | LEFT. Tiles 20 px wide at x 0..140 line the bottom edge.
        for(int i = 0; i - 20 <= 128; i += 20) g.drawImage(background2, i, 160, 36);
        if(state == 5 && (mode == 3 || mode != 3 && cellStates[active] != 2)) drawSlot(g, choice, 64, 80, 3 , 2, 0);
        if(mode == 3 && state != 5) drawMarker(g, 3, 2, 0);
    }

    private static final void updateGame2(long now) {
        if(state == 2) {
            clearSlots();
            if(mode != 3) choice = startTimer(5);
            else choice = allocSlot(750, true, 10, 1000, 0);
            switch(characterTypes[charIndex]) {
                case 0 : {
                    // Each character type gets its own hit box, and its height is also the
                    // sprite's start y.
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
            sprites[characterTypes[charIndex]].anim.setSequence(25 + characterTypes[charIndex]);
            sprites[characterTypes[charIndex]].anim.start();
            sprites[characterTypes[charIndex]].setPosition(64, hitHeight);
            sprites[characterTypes[charIndex]].vx = (short) - gridX;
            // A player already in motion keeps its speed and direction.
            if(player.vx == 0) player.vx = (short) delay;
            if(canExit) {
                initSlots();
                // Restarting the tower: active -1 means no block yet, and the base returns to x
                // 64, y 121 (160 - 39).
                subState = active = -1;
                hits = 0;
                canExit = false;
                bonus = 0;
                attacking = false;
                player.anim.setSequence(12);
                player.anim.start();
                player.setPosition(64, 160);
                player.vx = (short) delay;
                ally.anim.setSequence(13);
                ally.anim.start();
                baseX = combo = 64;
                baseY = bonus2 = 121;
            }
            // Only difficulty 1 with variant 0 allows three dropped blocks.
            if(difficulty == 1 && variant == 0) attempts = 3;
            else attempts = 1;
            addSlot();
        }
        if(attacking && ally != null) ally.update(now);
        if(mode == 3) updateFrame(now);
        if(state == 5) {
            // Bounces the character between the screen edges, keeping half its hit width inside
            // 0..128.
            if(sprites[characterTypes[charIndex]].x - hitWidth / 2 <= 0) {
                sprites[characterTypes[charIndex]].vx = (short) GameCanvas.absInt(sprites[characterTypes[charIndex]].vx);
                sprites[characterTypes[charIndex]].x = (short) (hitWidth / 2);
            } else if(sprites[characterTypes[charIndex]].x + hitWidth / 2 >= 128) {
                sprites[characterTypes[charIndex]].vx = (short) - sprites[characterTypes[charIndex]].vx;
                sprites[characterTypes[charIndex]].x = (short) (128 - hitWidth / 2);
            }
            sprites[characterTypes[charIndex]].update(now);
            // baseX/baseY take the position from before this frame's move; combo/bonus2 take it
            // after.
            baseX = player.x;
            baseY = player.y - 39;
            // The player stays within x 20..108.
            if(player.x - 20 <= 0) {
                player.vx = (short) GameCanvas.absInt(player.vx);
                player.x = 20;
            } else if(player.x + 20 >= 128) {
                player.vx = (short) - GameCanvas.absInt(player.vx);
                player.x = 108;
            }
            player.update(now);
            combo = player.x;
            bonus2 = player.y - 39;
            updateSlots(now);
            if((containsItem(4) || containsItem(5)) && cellStates[active] == 0) cellStates[active] = 5;
            // When the timer runs out, mode 3 ends the round, a block still waiting is released,
            // and a landed block finishes the level.
            if(eventDone[choice]) {
                if(mode == 3) {
                    disableCell(charIndex);
                    showLayer(13);
                    state = 6;

                } else if(cellStates[active] == 0) {
                    cellStates[active] = 5;
                } else if(cellStates[active] == 2) {
                    showLayer(10);
                    updateAfterMove();
                    state = 6;
                    return;
                }
            }
            int x;
            // x is kept so the shared case 3/4 branch can tell which one occurred.
            switch(x = updateCell()) {
                case 1 : {
                    hits++;
                    // From the sixth landing on, the player and base sink 3 px per block.
                    if(hits == 5 && !attacking) attacking = true;
                    if(hits > 5) {
                        player.y += 3;
                        baseY = bonus2;
                        bonus2 = player.y - 39;
                        updateSlots(0);
                        baseY = bonus2;
                    }
                    if(mode == 0) addTimer(charIndex, 1);
                    else if(mode == 2) addTimerForGroup(bonusKind, 1);
                    // A block whose y is at most 41 has reached the top.
                    if(positions[17 + active] - 5 <= 36) {
                        if(mode == 3) {
                            pick = values[choice];
                            setTimer(charIndex, pick);
                            spawnAt(pick, 64, 80);
                            disableCell(charIndex);
                            showLayer(10);
                            state = 6;

                        } else canExit = true;
                    } else if(mode == 3) addSlot();
                    if(mode != 3) {
                        choice = freeSlot(choice);
                        choice = startTimer(1);
                    }
                }
                break;
                case 2 : {
                    showLayer(13);
                    // A dropped block costs one attempt. The round is lost when none are left.
                    attempts--;
                    if(attempts <= 0) {
                        disableCell(charIndex);
                        finishLostRound();
                        state = 6;
                    } else addSlot();
                }
                break;
                case 3 :
                case 4 : {
                    // An off-centre landing stops the player only outside mode 3. A topple removes
                    // all remaining attempts.
                    if(x == 3) {
                        if(mode != 3) player.vx = 0;
                    } else {
                        attempts = 0;
                        canExit = true;
                        player.vx = 0;
                    }
                }
                break;
            }
            // Runs last so the timer reflects everything decided this frame.
            tickSlot(choice, now);
        }
    }

    private static final void initLevel2(boolean create) {
        if(create) {
            loadGlyphSet(0);
            loadImages(new byte[] {0});
            resetAll();
            enemy = Sprite.create(4, 1029, 0, 10, 2);
            enemy.setPosition(64, 147);
            GameCanvas.setProgress(20);
            player = Sprite.create(5, 1281, 0, 9, 2);
            player.setPosition(64, 63);
            GameCanvas.setProgress(30);
            // Picks one of four ball sequences, 1030..1033.
            ball = Sprite.create(4, 1030 + (0 + (random.nextInt() & 0x7fffffff) % 4), 0);
            GameCanvas.setProgress(40);
            System.gc();
            // Mode 3 needs six slots because createSprites fills indices 3..5. Other modes use
            // three.
            if(mode != 3) sprites = new Sprite[3];
            else sprites = new Sprite[6];
            if(mode == 3) createSprites(true);
            GameCanvas.setProgress(90);
            playMidi(13, "a13.mid");
            playMidi(10, "a10.mid");
        }
        hits = 0;
        // On a restart this reuses the positions createSprites left in energy/spriteY and
        // hitWidth/hitHeight.
        if(mode == 3) {
            sprites[0].setPosition(energy, spriteY);
            sprites[3].setPosition(hitWidth, hitHeight);
        }
    }

    /**
     * One speed step per 20 units of distance, minimum 1: delta -45 gives 3.
     */
    private static final int computeSpeed(int delta) {
        return 1 + GameCanvas.absInt(delta) / 20;
    }

    private static final void createSprites(boolean initial) {
        if(!initial) GameCanvas.setPhase((byte) 0);
        // Old sprites are released before the new ones are created.
        for(int j = 0; j < sprites.length; j++) sprites[j] = releaseActor(sprites[j]);
        if(!initial) GameCanvas.setProgress(20);
        energy = 64;
        spriteY = 147;
        int spacing2;
        switch(characterTypes[charIndex]) {
            case 0 : {
                // Subtracting a negative moves right: 64 - -35 = 99.
                energy -= -35;
                spacing2 = 18;
            } break;
            case 1 : {
                energy -= -33;
                spacing2 = 13;
            } break;
            case 2 : {
                energy -= -36;
                spacing2 = 14;
            } break;
            default : {
                energy -= -34;
                spacing2 = 12;
            }
        }
        // This relies on enemy already existing, which initLevel2 ensures before calling with
        // true.
        sprites[0] = Sprite.create(0, 0 + characterTypes[charIndex], 9, 0 + characterTypes[charIndex], 2);
        sprites[0].setPosition(energy, spriteY);
        if(!initial) GameCanvas.setProgress(40);
        sprites[1] = Sprite.create(0, 0 + characterTypes[charIndex], 10, 21 + characterTypes[charIndex], 2);
        sprites[1].setPosition(energy, spriteY);
        if(!initial) GameCanvas.setProgress(60);
        sprites[2] = Sprite.create(0, 0 + characterTypes[charIndex], 11, 21 + characterTypes[charIndex], 2);
        sprites[2].setPosition(energy, spriteY);
        if(!initial) GameCanvas.setProgress(80);
        if(mode == 3) {
            hitWidth = 64;
            // Mode 3 puts the target at x 20. For type 0, y is 147 - 18 + 22 = 151.
            hitHeight = 147 - spacing2 + 22;
            hitWidth -= 44;
            sprites[3] = Sprite.create(1, 256, 5, 30, 2);
            sprites[3].setPosition(hitWidth, hitHeight);
            // These progress steps run only during the initial load, filling the gap between 40
            // and 90.
            if(initial) GameCanvas.setProgress(80);
            sprites[4] = Sprite.create(1, 256, 6, 29, 2);
            sprites[4].setPosition(hitWidth, hitHeight);
            if(initial) GameCanvas.setProgress(85);
            sprites[5] = Sprite.create(1, 256, 7, 29, 2);
            sprites[5].setPosition(hitWidth, hitHeight);
        } else {
            // Mirrors the character around the centre: x 99 gives a target at 29.
            hitWidth = 128 - energy;
            hitHeight = spriteY;
        }
        enemy.setPosition(64, 147 - spacing2 + 22);
        if(!initial) GameCanvas.finishPhase();
    }

    private static final void updateBall(long now) {
        // now is added as elapsed time per frame. The phases wait 500, 1100 and 1500 of it.
        elapsed3 += now;
        ball.update(now);
        if(mode == 3) {
            if(attacking2) sprites[0].update(now);
            else sprites[3].update(now);
        }
        if(subState == 0 && elapsed3 > 500) {
            elapsed3 = 0;
            subState = 1;
            if(mode == 3 && attacking2) {
                // Horizontal speed is the distance from the centre x 64 to the target.
                ball.vx = (short)(energy - 64);
                ball.anim.setSequence(5);
                sprites[0].vx = 384;
            } else {
                ball.vx = (short)(hitWidth - 64);
                ball.anim.setSequence(1);
                if(mode == 3) sprites[3].vx = -384;
            }
            // Launches upward: with hitHeight 147, vy is -(147 - 27 + 36) / 2 = -78.
            ball.vy = (short) (-(hitHeight - 27 - -36) / 2);
            ball.anim.start();
        }
        if(subState == 1) {
            if(mode == 3 && attacking2) {
                if(ball.x > energy) {
                    ball.vx = 0;
                    ball.x = (short) energy;
                }
                if(ball.y > spriteY) {
                    ball.vy = 0;
                    ball.y = (short) spriteY;
                }
            } else {
                if(ball.x < hitWidth) {
                    ball.vx = 0;
                    ball.x = (short) hitWidth;
                }
                if(ball.y > spriteY) {
                    ball.vy = 0;
                    ball.y = (short) spriteY;
                }
            }
            // Above y 39 the ball turns back down, with vy 156 when spriteY is 147.
            if(ball.y < 39) ball.vy = (short)(spriteY - 27 - -36);
            // Landing is detected once both axes have been clamped to the target.
            if(ball.vx == 0 && ball.vy == 0) {
                subState = 2;
                elapsed3 = 0;
                if(mode != 3 || !attacking2) ball.anim.setSequence(0);
                ball.anim.stop();
            }
        }
        if(subState == 2 && elapsed3 > 1100) {
            subState = 3;
            elapsed3 = 0;
            if(mode == 3 && attacking2) ball.anim.setSequence(6); else ball.anim.setSequence(2);
            ball.anim.start();
        }
        if(subState == 3 && elapsed3 > 1500) {
            subState = 4;
            elapsed3 = 0;
        }
    }

    private static final void drawPlayfield(Graphics g) {
        // The wider fills below are clipped to the 128 x 160 screen.
        g.setClip(0, 0, 128, 160);
        g.setColor(0x9C2F84);
        g.fillRect(0, 0, 32, 160);
        g.setColor(0x782265);
        g.fillRect(32, 0, 96, 160);
        g.setColor(0x9C2F84);
        g.fillRect(96, 0, 128, 160);
        g.setColor(0xC34AA8);
        // After clipping this leaves a 20 px floor strip from y 140.
        g.fillRect(0, 140, 128, 140);
        drawSprite(g, enemy, 5, 3);
        if(!canExit) {
            drawSprite(g, ball, 5, 3);
            drawSprite(g, player, 5, 3);
        } else {
            drawSprite(g, player, 5, 3);
        }
        drawPanel(g, 37, bonus2, 54, 9);
        // The second bar is 63 px (54 + 9) above the first. The posts span from just above it to
        // just below the lower bar.
        drawPanel(g, 37, bonus2 - 54 - 9, 54, 9);
        int y = bonus2 - 54 - 4;
        drawPanel(g, 47, y, 4, 63);
        drawPanel(g, 77, y, 4, 63);
        if(mode == 3) {
            if(attacking2 && (subState == 3 || subState == 4)) {
                drawSprite(g, sprites[5], 5, 3);
                drawSprite(g, sprites[0], 5, 3);
            } else if(attacking2 && attacking) {
                drawSprite(g, sprites[4], 5, 3);
                drawSprite(g, sprites[0], 5, 3);
            } else drawSprite(g, sprites[3], 5, 3);
        }
        if(mode != 3 || !attacking2 || !attacking) {
            if(subState == 3 || subState == 4) {
                drawSprite(g, sprites[2], 5, 3);
            } else if(attacking) {
                drawSprite(g, sprites[1], 5, 3);
            } else drawSprite(g, sprites[0], 5, 3);
        }
        if(!canExit) {
            drawValue(g, GameCanvas.absInt(active), 107, 84, true, 0xFFEA4F, false, 0, 0, 0);
            drawRange(g, 107, 84, 0, 20, 0x72FF00);
            drawRange(g, 107, 84, 20, 40, 0xFFE400);
            drawRange(g, 107, 84, 40, 60, 0xFFA200);
            drawRange(g, 107, 84, 60, 80, 0xFF6000);
            drawRange(g, 107, 84, 80, 100, 0xFF0000);
        } else drawSprite(g, ball, 5, 3);
        if(mode != 3) {
            drawHeaderItem(g, 128, 0, (byte) 0, 24);
            drawSlot(g, choice, 102, 9, 10, 1, -1);
        }
        if(mode == 3 && !canExit) {
            if(bossX >= 0) pick = values[bossX];
            drawNumber(g, pick, 64, 160, 33, 0);
        }
    }

    /**
     * Three nested fills: a 1 px border, then the middle colour showing 2 px on the left and top
     * and 1 px on the right and bottom. With w 54 the inner fill covers x+3..x+51.
     */
    private static final void drawPanel(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x3F2D29);
        g.fillRect(x, y, w, h);
        g.setColor(0x0C5EA4);
        g.fillRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(0x6C8EEC);
        g.fillRect(x + 3, y + 3, w - 5, h - 5);
    }
}
