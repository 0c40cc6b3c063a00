import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextFormatter {
    private static Sprite[] actors;
    private static Sprite[] extraActors;
    private static int[][] cellData;
    private static Sprite cursorSprite;
    private static Image[] images;
    private static byte[][] frameData;
    private static int[] frameOffsets;
    private static byte phase;
    private static long lastTime;
    private static int tick;
    private static int frame;
    private static int offsetX;
    private static int offsetY;
    private static int areaWidth;
    private static int areaHeight;
    private static int columns;
    private static int rows;
    private static int originX;
    private static int originY;
    private static int spacing;
    private static int step;
    private static int limit;
    private static int delay;
    private static int cursor;
    private static int total;
    private static int score;
    private static int level;
    public static int[][] scrollPath;
    public static int blinkCount;
    public static boolean blinkOn;
    public static byte[] stackTargets;
    public static byte[][] stacks;
    public static int riseStartY;
    public static int[] riseTargetY;
    public static byte[] order;
    public static int phaseTimer;
    public static int dropStartY;
    public static int labelHeight;
    public static boolean[] picked;

    public static final void updateGame(long delta) {
        // Input runs first, so a state change it makes is seen by the rest of this call.
        TextFormatter.handleInput();
        if (GameState.state == 2 && GameState.mode == 1) {
            GameState.updateState(GameState.lastSpeed);
            TextFormatter.resetBoard(false);
        }
        if (GameState.state == 8) {
            if ((GameState.mode == 3 || GameState.mode == 1) && GameState.subState == 3) {
                TextFormatter.advanceSelection(delta, 124);
            } else if (GameState.mode == 1 && GameState.subState == 2) {
                TextFormatter.advanceSelection(delta, 58);
            }
        }
        if (GameState.subState == 1) {
            if (!GameState.attacking && GameState.state == 5) {
                GameState.attacking = true;
            }
            if (GameState.active == scrollPath.length && GameState.state == 5) {
                byte i;
                if (GameState.mode == 1) {
                    for (i = 0; i < GameState.cellCount; i = (byte)(i + 1)) {
                        GameState.disableCell(i);
                    }
                } else {
                    GameState.disableCell(GameState.charIndex);
                }
                GameState.showLayer(13);
                GameState.state = 6;
                return;
            }
            if (GameState.state == 5) {
                GameState.elapsed3 += delta;
                // Advances one path entry every 300 ms; once every entry is used, the check above
                // ends the scroll on a later call.
                if (GameState.elapsed3 > 300 && GameState.active < scrollPath.length) {
                    GameState.elapsed3 = 0;
                    // Path entries are 1-based grid cells: an entry {3, 2} puts combo at 2 * baseX
                    // and bonus2 at baseY.
                    GameState.combo = (scrollPath[GameState.active][0] - 1) * GameState.baseX;
                    GameState.bonus2 = (scrollPath[GameState.active][1] - 1) * GameState.baseY;
                    ++GameState.active;
                    if (GameState.mode == 3) {
                        // In mode 3, each path step costs 6 from pick.
                        GameState.pick -= 6;
                    }
                }
            }
        }
        // This check runs before tickSlot below, so it reads the timer as it stood after the
        // previous call.
        if (GameState.state == 8 && GameState.subState == 3 && GameState.ammo >= 0 && GameState.eventDone[GameState.ammo]) {
            GameState.mobTimer = -1;
            GameState.showLayer(13);
            if (GameState.mode == 1 && GameState.subState == 3) {
                // The slot takes the current hits value and hits then advances, so values are
                // handed out in order.
                GameState.setSlotValue(GameState.charIndex, GameState.hits);
                ++GameState.hits;
                TextFormatter.assignNextSlot(GameState.charIndex);
                GameState.disableCell(GameState.charIndex);
                // When only one cell is still enabled, the flagged cells get the next value and
                // every cell is disabled.
                if (GameState.countEnabled() == 1) {
                    byte i;
                    for (i = 0; i < GameState.cellCount; i = (byte)(i + 1)) {
                        if (GameState.flags[i]) {
                            GameState.setSlotValue(i, GameState.hits);
                        }
                        GameState.disableCell(i);
                    }
                }
            } else if (GameState.mode == 3) {
                GameState.disableCell(GameState.charIndex);
            }
            GameState.attacking2 = false;
            GameState.subState = 4;
            GameState.freeSlot(GameState.ammo);
            GCanvasHolder.keyCount = 0;
            GameState.state = 5;
            return;
        }
        if (GameState.state == 8 && GameState.subState == 3) {
            GameState.tickSlot(GameState.ammo, delta);
        }
        // subState 3 in state 5 turns into a 3000 ms wait. The block below already counts this
        // call's delta.
        if (GameState.subState == 3 && GameState.state == 5) {
            GameState.elapsed3 = 0;
            GameState.subState = 4;
        }
        if (GameState.subState == 4 && GameState.state == 5) {
            if (GameState.elapsed3 < 3000) {
                GameState.elapsed3 += delta;
                return;
            }
            GameState.state = 6;
        }
    }

    /**
     * Blinks the selection, using camX as a 200 ms counter: every 200 ms mobTimer toggles between
     * value and -1. Because blinkOn starts true, the first toggle shows value. After 8 toggles the
     * selection stays hidden, and the method does nothing until blinkCount is reset.
     */
    public static final void advanceSelection(long delta, int value) {
        if (blinkCount == 0) {
            blinkOn = true;
        }
        if (GameState.camX < 200) {
            GameState.camX += delta;
            return;
        }
        if (blinkCount < 8) {
            GameState.camX = 0;
            ++blinkCount;
            if (blinkOn) {
                blinkOn = false;
                GameState.mobTimer = value;
            } else {
                blinkOn = true;
                GameState.mobTimer = -1;
            }
        }
    }

    public static final void handleInput() {
        // Item 4 or 5 during subState 1 stops the path scroll and opens selection. Mode 3 goes
        // straight to subState 3 with the timer; other modes go to subState 2 first.
        if (GameState.state == 5 && (GameState.containsItem(4) || GameState.containsItem(5)) && GameState.subState == 1) {
            GameState.resetScene();
            GameState.ammo = GameState.freeSlot(GameState.ammo);
            if (GameState.mode == 3) {
                GameState.subState = 3;
                GameState.mobTimer = 124;
                GameState.ammo = GameState.startTimer(15);
            } else {
                GameState.subState = 2;
                GameState.mobTimer = 58;
            }
            GCanvasHolder.setKeyMap(GameState.maskGridB);
            GameState.inMenu = true;
            GameState.state = 8;
            // Returning here keeps the same input from being handled again by the state 8 branch
            // below.
            return;
        }
        if (GameState.state == 8 && (GameState.containsItem(4) || GameState.containsItem(5))) {
            if (GameState.subState == 2) {
                GameState.freeSlot(GameState.ammo);
                GameState.ammo = GameState.startTimer(15);
                GameState.camX = 0;
                blinkCount = 0;
                GameState.charIndex = GameState.findCellOf(GameState.mobs[GameState.lastSprite]);
                GameState.subState = 3;
                GameState.refreshGrid();
                TextFormatter.beginPlacement();
                GameState.mobTimer = 124;
                GameState.attacking2 = true;
                // Returning here keeps the same input from reaching the subState 3 branch below,
                // which would commit the selection in this same call.
                return;
            }
            if (GameState.subState == 3) {
                GCanvasHolder.setKeyMap(GameState.mapData);
                GameState.inMenu = false;
                GameState.blink1 = false;
                GameState.mobTimer = -1;
                // Choosing the player's own sprite takes the pick value and lowers pick. Any other
                // sprite goes to state 4 and, in mode 1, takes the next hits value.
                if (GameState.mobs[GameState.lastSprite] == GameState.player) {
                    GameState.setOtherSlotValue((int)GameState.charIndex, -1);
                    GameState.setSlotValue(GameState.charIndex, GameState.pick);
                    --GameState.pick;
                    GameState.showLayer(10);
                    GameState.state = 6;
                } else {
                    GameState.setSlotState((int)GameState.charIndex, -1);
                    if (GameState.mode == 1) {
                        GameState.setSlotValue(GameState.charIndex, GameState.hits);
                        ++GameState.hits;
                    }
                    GameState.showLayer(13);
                    GameState.state = 4;
                }
                if (GameState.mode == 1) {
                    TextFormatter.assignNextSlot(GameState.charIndex);
                }
                GameState.disableCell(GameState.charIndex);
                if (GameState.mode == 1 && GameState.countEnabled() == 1) {
                    byte i;
                    for (i = 0; i < GameState.cellCount; i = (byte)(i + 1)) {
                        if (GameState.flags[i]) {
                            GameState.setSlotValue(i, GameState.pick);
                        }
                        GameState.disableCell(i);
                    }
                }
                GameState.freeSlot(GameState.ammo);
                GCanvasHolder.keyCount = 0;
            }
        }
    }

    public static final void initGame() {
        GCanvasHolder.setProgress(10);
        GameState.loadGlyphSet(1);
        GCanvasHolder.setProgress(20);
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
        TextFormatter.shuffleOrder();
        GCanvasHolder.setProgress(30);
        for (int z = 0; z < GameState.cellCount; ++z) {
            GameState.cellTimers[z] = -1L;
        }
        GameState.attacking = false;
        GameState.bonus2 = 0;
        // active is also the per-update scroll step of bonus2 in updateState.
        GameState.active = 8;
        // bonus is the current step index; -1 means before the first step.
        GameState.bonus = -1;
        TextFormatter.dropStartY = -1;
        TextFormatter.labelHeight = 0;
        // labelHeight ends at 29, the largest of 26, 25 and 29.
        TextFormatter.labelHeight = Math.max(23, 26);
        TextFormatter.labelHeight = Math.max(TextFormatter.labelHeight, 25);
        TextFormatter.labelHeight = Math.max(TextFormatter.labelHeight, 29);
        GameState.player = Sprite.create(4, 1038, 0, 11, 0);
        GCanvasHolder.setProgress(50);
        try {
            GameState.background2 = Image.createImage("/h4.png");
            GCanvasHolder.setProgress(60);
        }
        catch (Exception exception) {
            // empty catch block
        }
        // Requests a collection before loadAssets allocates more.
        System.gc();
        GameState.loadAssets(0, -1);
        GCanvasHolder.setProgress(70);
        TextFormatter.initPositions();
    }

    /**
     * Nothing here is random. The loop at 274 writes every unused value in turn, so the largest
     * one wins. With cellCount 2 and types {1, 3} the result is {1, 3, 2, 0}. Assumes cellCount is
     * at most 4 and the types are distinct values in 0..3.
     */
    public static final void shuffleOrder() {
        TextFormatter.order = new byte[4];
        int j = 0;
        for (j = 0; j < GameState.cellCount; ++j) {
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
            GameState.blockGrid[TextFormatter.order[i]][1] = Sprite.loadAnimation(2, 512 + TextFormatter.order[i], 6);
            GameState.blockGrid[TextFormatter.order[i]][2] = Sprite.loadAnimation(2, 512 + TextFormatter.order[i], 5);
            // Progress reaches 76, 77, 80 and 85 for i = 0..3, since 30 is divided by 5, 4, 3 and
            // 2.
            GCanvasHolder.setProgress(70 + 30 / (4 - i + 1));
        }
    }

    public static final void endGame() {
        TextFormatter.restoreFrames();
        TextFormatter.releaseFrames();
        TextFormatter.stackTargets = null;
        TextFormatter.stacks = (byte[][])null;
        for (int i = 0; i < 4; ++i) {
            // Restores each slot's animation id to 512 plus its type, the id initPositions loaded
            // from. order is still read here, so it is cleared last.
            GameState.slots[TextFormatter.order[i]].animationId = 512 + TextFormatter.order[i];
        }
        TextFormatter.order = null;
    }

    public static final void paintGame(Graphics graphics) {
        switch (GameState.state) {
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
                switch (GameState.subState) {
                    case 1: {
                        switch (GameState.laneCount) {
                            case 1: {
                                TextFormatter.paintBackground(graphics);
                                if (GameState.hits != -1) {
                                    TextFormatter.paintCursor(graphics);
                                }
                                GameState.drawSlot(graphics, GameState.choice, 64, 80, 3, 2, 1);
                                return;
                            }
                            case 3: {
                                // Matches the 2000 ms switch in updateState.
                                if (phaseTimer >= 2000) {
                                    GCanvasHolder.drawFrame(graphics, false);
                                    return;
                                }
                                TextFormatter.paintBackground(graphics);
                                GCanvasHolder.drawWrappedText(graphics, 53, 0, 80, 128, 160, 0, 3);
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
                        switch (GameState.laneCount) {
                            case 3: {
                                TextFormatter.paintBoard(graphics);
                                if (GameState.eventDone[GameState.choice]) break;
                                GameState.drawSlot(graphics, GameState.choice, 64, 80, 3, 2, 0);
                                return;
                            }
                            case 4: 
                            case 5: {
                                TextFormatter.paintBoard(graphics);
                                if (GameState.eventDone[GameState.ammo]) break;
                                GameState.layoutMode = GCanvasHolder.countLines(111, 112);
                                GameState.lives = GameState.layoutMode * GameState.coins + 12;
                                // The box height is layoutMode lines times coins plus 12, centred
                                // on y = 80. With 2 lines and coins 10, lives is 32 and the box
                                // spans 64 to 96.
                                GameState.drawFrameBox(graphics, 0, 0, 80 - (GameState.lives >> 1), 128, GameState.lives);
                                GCanvasHolder.drawWrappedText(graphics, 111, 8, 80 - (GameState.lives >> 1) + 6 + (GameState.itemHeight >> 1), 120, GameState.lives - 6, 0, 3);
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
        int cheight;
        // Counts the filled entries of the target stack. The stack must not be empty, or the top
        // index below is -1. This holds because pushStack runs for the current step before
        // laneCount 9 is painted.
        for (cheight = 0; !(cheight >= 4 || TextFormatter.stacks[TextFormatter.stackTargets[GameState.bonus]][cheight] == -1); ++cheight) {
        }
        // This is the level of the top card, 0 for a stack of one.
        int lastStackNumberCellHeight = cheight - 1;
        // Alternate between the player marker and the plain card every 500 ms
        if ((phaseTimer - 1200) / 500 % 2 == 0) {
            // Each level sits 3 px plus the image height above the one below it. With a 20 px
            // image, labelHeight 29 and level 1, the card centre is y - 3 - 14 - 23 - 10 = y - 50.
            // The marker is then drawn 53 px lower.
            GameState.player.draw(graphics, GameState.positions[2 * TextFormatter.stackTargets[GameState.bonus]] - 0, GameState.positions[2 * TextFormatter.stackTargets[GameState.bonus] + 1] - 3 - TextFormatter.labelHeight / 2 - (3 + GameState.background2.getHeight()) * lastStackNumberCellHeight - GameState.background2.getHeight() / 2 - -53);
            GCanvasHolder.drawNumber(graphics, TextFormatter.stacks[TextFormatter.stackTargets[GameState.bonus]][lastStackNumberCellHeight] + 1, GameState.positions[2 * TextFormatter.stackTargets[GameState.bonus]], GameState.positions[2 * TextFormatter.stackTargets[GameState.bonus] + 1] - 3 - TextFormatter.labelHeight / 2 - (3 + GameState.background2.getHeight()) * lastStackNumberCellHeight - GameState.background2.getHeight() / 2 + 0, 3);
        } else {
            graphics.drawImage(GameState.background2, GameState.positions[2 * TextFormatter.stackTargets[GameState.bonus]], GameState.positions[2 * TextFormatter.stackTargets[GameState.bonus] + 1] - 3 - TextFormatter.labelHeight / 2 - (3 + GameState.background2.getHeight()) * lastStackNumberCellHeight - GameState.background2.getHeight() / 2, 3);
            GCanvasHolder.drawNumber(graphics, TextFormatter.stacks[TextFormatter.stackTargets[GameState.bonus]][lastStackNumberCellHeight] + 1, GameState.positions[2 * TextFormatter.stackTargets[GameState.bonus]], GameState.positions[2 * TextFormatter.stackTargets[GameState.bonus] + 1] - 3 - TextFormatter.labelHeight / 2 - (3 + GameState.background2.getHeight()) * lastStackNumberCellHeight - GameState.background2.getHeight() / 2 + 0, 3);
        }
    }

    public static final void paintStacks(Graphics graphics) {
        for (int i = 0; i < 4; ++i) {
            for (int y = 0; y < 4 && TextFormatter.stacks[i][y] != -1; ++y) {
                // The top of the current target stack is drawn by paintStack
                if (GameState.attacking2 || i != TextFormatter.stackTargets[GameState.bonus] || y != 3 && TextFormatter.stacks[i][y + 1] != -1) {
                    // y == 3 is the top of a full stack; the condition short-circuits before
                    // stacks[i][4] would be read. Anchor 3 is Graphics.HCENTER | VCENTER, so the
                    // image is centred on the point.
                    graphics.drawImage(GameState.background2, GameState.positions[2 * i], GameState.positions[2 * i + 1] - 3 - TextFormatter.labelHeight / 2 - (3 + GameState.background2.getHeight()) * y - GameState.background2.getHeight() / 2, 3);
                    GCanvasHolder.drawNumber(graphics, TextFormatter.stacks[i][y] + 1, GameState.positions[2 * i], GameState.positions[2 * i + 1] - 3 - TextFormatter.labelHeight / 2 - (3 + GameState.background2.getHeight()) * y - GameState.background2.getHeight() / 2 + 0, 3);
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
        // hits must be 0..3; paintGame skips this while hits is -1.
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
        // layoutMode is shared; paintGame also sets it to a line count for the text box.
        GameState.layoutMode = 2;
        int y = GameState.bonus2;
        for (int i = 0; i < GameState.layoutMode; ++i) {
            graphics.fillRect(0, y, 128, 4);
            y += 96;
        }
        if (GameState.laneCount == 8 || GameState.laneCount == 9 || GameState.laneCount == 7) {
            TextFormatter.paintLabels(graphics);
        }
        for (int i = 0; i < 4; ++i) {
            GameState.drawSprite(graphics, GameState.slots[TextFormatter.order[i]], 5, 4);
        }
    }

    public static final void paintLabels(Graphics graphics) {
        for (int i = 0; i < 4; ++i) {
            // Anchor 33 matches Graphics.HCENTER | BOTTOM and 17 below matches HCENTER | TOP,
            // placing the numbers above the line and the text under it.
            GCanvasHolder.drawNumber(graphics, i + 1, GameState.positions[2 * i], GameState.bonus2 - 2 - 3, 33);
        }
        GCanvasHolder.drawString(graphics, GCanvasHolder.getTextString(110), 64, GameState.bonus2 + 2 + 3, 17);
    }

    public static final void updateState(long delta) {
        if (!GameState.attacking2) {
            phaseTimer = (int)((long)phaseTimer + delta);
        }
        switch (GameState.state) {
            case 2: {
                // -1 means no card is picked yet. paintGame skips the cursor, and pickNextCard
                // never treats -1 as a previous card.
                GameState.hits = -1;
                for (int i = 0; i < 4; ++i) {
                    TextFormatter.placeSprite(i);
                }
                GameState.choice = GameState.startTimer(5);
                GameState.subState = 1;
                GameState.laneCount = 1;
                return;
            }
            case 4: {
                return;
            }
            case 5: {
                switch (GameState.subState) {
                    case 1: {
                        switch (GameState.laneCount) {
                            case 1: {
                                // canExit works as an entry flag here. It is false on the first
                                // call, which picks a card and resets the 500 ms counter.
                                if (!GameState.canExit) {
                                    GameState.camX = 0;
                                    TextFormatter.pickNextCard();
                                    GameState.canExit = true;
                                    return;
                                }
                                GameState.camX = (int)((long)GameState.camX + delta);
                                // A new card is picked every 500 ms while the timer runs and
                                // neither item 4 nor 5 is present. Either event ends picking with
                                // the current card.
                                if (!GameState.eventDone[GameState.choice] && !GameState.containsItem(5) && !GameState.containsItem(4)) {
                                    GameState.tickSlot(GameState.choice, delta);
                                    if (GameState.camX < 500) {
                                        return;
                                    }
                                    TextFormatter.pickNextCard();
                                    GameState.camX = 0;
                                    return;
                                }
                                GameState.slots[TextFormatter.order[GameState.hits]].animation = GameState.blockGrid[TextFormatter.order[GameState.hits]][2];
                                Sprite.setAction(GameState.slots[TextFormatter.order[GameState.hits]], 5);
                                GameState.slots[TextFormatter.order[GameState.hits]].animation.setIndex(11 + TextFormatter.order[GameState.hits]);
                                GameState.slots[TextFormatter.order[GameState.hits]].animation.setActive(true);
                                GameState.slots[TextFormatter.order[GameState.hits]].animation.start();
                                // Column hits becomes the target stack of step charIndex.
                                TextFormatter.stackTargets[GameState.charIndex] = (byte)GameState.hits;
                                GameState.laneCount = 2;
                                return;
                            }
                            case 2: {
                                GameState.slots[TextFormatter.order[GameState.hits]].update(delta);
                                GameState.disableCell(GameState.charIndex);
                                // index stays 1 only when no cell is flagged.
                                int index = 1;
                                for (byte k = 0; k < GameState.cellCount; k = (byte)(k + 1)) {
                                    if (!GameState.flags[k]) continue;
                                    index = 0;
                                }
                                if (!GameState.slots[TextFormatter.order[GameState.hits]].animation.isRunning()) {
                                    GameState.freeSlot(GameState.choice);
                                    // Once no cell is flagged, the steps after cellCount get
                                    // random target stacks and the animation phase starts;
                                    // otherwise state moves to 6.
                                    if (index != 0) {
                                        // Remaining steps get random target stacks
                                        for (int i = GameState.cellCount; i < 4; ++i) {
                                            // Masking off the sign bit keeps the value
                                            // non-negative, because % on a negative int gives a
                                            // negative result; the target is always 0..3.
                                            byte z = (byte)(0 + (GameState.random.nextInt() & Integer.MAX_VALUE) % 4);
                                            TextFormatter.stackTargets[i] = z;
                                        }
                                        phaseTimer = 0;
                                        TextFormatter.placeSprite(GameState.hits);
                                        GameState.laneCount = 3;
                                        return;
                                    }
                                    GameState.canExit = false;
                                    GameState.state = 6;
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
                                    GameState.blink2 = false;
                                    TextFormatter.restoreFrames();
                                    TextFormatter.initLayout();
                                    GameState.canExit = false;
                                    phaseTimer = 0;
                                    GameState.subState = 2;
                                    GameState.laneCount = 3;
                                }
                                return;
                            }
                        }
                        return;
                    }
                    case 2: {
                        switch (GameState.laneCount) {
                            case 3: {
                                if (!GameState.canExit) {
                                    GameState.choice = GameState.allocSlot(4, true, 1, 1000, 0);
                                    GameState.canExit = true;
                                    GameState.blink2 = true;
                                    return;
                                }
                                GameState.tickSlot(GameState.choice, delta);
                                if (!GameState.eventDone[GameState.choice]) return;
                                GameState.ammo = GameState.startTimer(2);
                                GameState.scrollTime = 0;
                                GameState.laneCount = 4;
                                phaseTimer = 0;
                                return;
                            }
                            case 4: {
                                GameState.scrollTime += (int)delta;
                                if (!GameState.eventDone[GameState.ammo]) {
                                    GameState.tickSlot(GameState.ammo, delta);
                                }
                                // bonus2 wraps within 0..95, the same 96 px spacing paintBoard
                                // uses between its two horizontal lines. With active 8, a full
                                // period takes 12 updates.
                                GameState.bonus2 = (GameState.bonus2 + GameState.active) % 96;
                                for (int i = 0; i < 4; ++i) {
                                    // Linear rise over 2500 ms from riseStartY to each card's
                                    // riseTargetY. With start 160, target 100 and phaseTimer 1250,
                                    // the card is at 130. Multiplying before dividing keeps the
                                    // integer steps even.
                                    GameState.positions[2 * i + 1] = TextFormatter.riseStartY + phaseTimer * (TextFormatter.riseTargetY[i] - TextFormatter.riseStartY) / 2500;
                                    GameState.slots[TextFormatter.order[i]].setPosition(GameState.positions[2 * i], GameState.positions[2 * i + 1]);
                                }
                                if (phaseTimer < 2500) return;
                                GameState.laneCount = 5;
                                phaseTimer = 0;
                                return;
                            }
                            case 5: {
                                GameState.scrollTime += (int)delta;
                                GameState.bonus2 = (GameState.bonus2 + GameState.active) % 96;
                                if (phaseTimer >= 2500) {
                                    if (GameState.bonus == 3) {
                                        GameState.canExit = false;
                                        GameState.laneCount = 6;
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
                                GameState.positions[2 * TextFormatter.stackTargets[GameState.bonus] + 1] = TextFormatter.dropStartY + phaseTimer * (TextFormatter.riseTargetY[TextFormatter.stackTargets[GameState.bonus]] - TextFormatter.dropStartY) / 2500;
                                GameState.slots[TextFormatter.order[TextFormatter.stackTargets[GameState.bonus]]].setPosition(GameState.positions[2 * TextFormatter.stackTargets[GameState.bonus]], GameState.positions[2 * TextFormatter.stackTargets[GameState.bonus] + 1]);
                                return;
                            }
                            case 6: {
                                GameState.scrollTime += (int)delta;
                                if (!GameState.canExit) {
                                    GameState.bonus2 = (GameState.bonus2 + GameState.active) % 96;
                                    // First waits until the next step would bring the line within
                                    // itemHeight + 3 px of the wrap point; only after that does
                                    // the wrap check below count.
                                    if ((GameState.bonus2 + GameState.active + GameState.itemHeight + 3) % 96 < GameState.bonus2) {
                                        GameState.canExit = true;
                                    }
                                    return;
                                }
                                // A wrap shows as the new value falling below the old one: with
                                // bonus2 90 and active 8, (90 + 8) % 96 is 2.
                                if ((GameState.bonus2 + GameState.active) % 96 < GameState.bonus2) {
                                    GameState.laneCount = 7;
                                }
                                GameState.bonus2 = (GameState.bonus2 + GameState.active) % 96;
                                return;
                            }
                            case 7: {
                                GameState.scrollTime += (int)delta;
                                // There is no modulo here; bonus2 runs on until baseY, and
                                // moveRaisedCards drags the cards down with it.
                                GameState.bonus2 += GameState.active;
                                TextFormatter.moveRaisedCards();
                                if (GameState.bonus2 >= GameState.baseY) {
                                    GameState.laneCount = 8;
                                }
                                return;
                            }
                            case 8: {
                                GameState.scrollTime += (int)delta;
                                if (!TextFormatter.settleSprites()) return;
                                // Steps start at card 0, and pushStack runs before laneCount 9 so
                                // that paintStack finds a non-empty stack.
                                GameState.bonus = 0;
                                TextFormatter.pushStack();
                                // When the card stays in its own column, only the value 2 is set
                                // on it.
                                if (TextFormatter.order[TextFormatter.stackTargets[GameState.bonus]] != TextFormatter.order[GameState.bonus]) {
                                    TextFormatter.setMarker(TextFormatter.order[GameState.bonus], 3);
                                }
                                TextFormatter.setMarker(TextFormatter.order[TextFormatter.stackTargets[GameState.bonus]], 2);
                                phaseTimer = 0;
                                GameState.resetScene();
                                GameState.laneCount = 9;
                                return;
                            }
                            case 9: {
                                if (GameState.attacking2) return;
                                // Each step lasts 3200 ms. The card shakes during the first 1200
                                // ms, and paintGame blinks the target stack's top from 1200 to
                                // 3200 ms.
                                if (phaseTimer >= 3200) {
                                    phaseTimer = 0;
                                    if (GameState.bonus == 3) {
                                        // After the fourth step bonus is 4, one past stackTargets.
                                        // paintStacks tests attacking2 first, so it never reads
                                        // stackTargets[4].
                                        GameState.attacking2 = true;
                                        ++GameState.bonus;
                                        GameState.state = 6;
                                    } else {
                                        TextFormatter.setMarker(TextFormatter.order[GameState.bonus], 1);
                                        TextFormatter.setMarker(TextFormatter.order[TextFormatter.stackTargets[GameState.bonus]], 1);
                                        ++GameState.bonus;
                                        TextFormatter.setMarker(TextFormatter.order[GameState.bonus], 3);
                                        TextFormatter.setMarker(TextFormatter.order[TextFormatter.stackTargets[GameState.bonus]], 2);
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
        int lastFront = GameState.hits;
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
        } while (lastFront == GameState.hits || picked[GameState.hits]);
        picked[GameState.hits] = true;
    }

    /**
     * Appends the current step's card to the first empty entry of its target stack. Each of the
     * four steps pushes once, so with four entries per stack the scan never runs past index 3.
     */
    public static final void pushStack() {
        int t;
        for (t = 0; stacks[stackTargets[GameState.bonus]][t] != -1; ++t) {
        }
        stacks[stackTargets[GameState.bonus]][t] = (byte)GameState.bonus;
    }

    /**
     * Any card above the line's label position is pulled down to it, so the cards ride the moving
     * line. With bonus2 100, itemHeight 10 and labelHeight 29, targetY is 100 - 2 - 10 - 6 - 14 =
     * 68.
     */
    public static final void moveRaisedCards() {
        for (int i = 0; i < 4; ++i) {
            int targetY = GameState.bonus2 - 2 - GameState.itemHeight - 6 - labelHeight / 2;
            if (GameState.positions[2 * i + 1] >= targetY) continue;
            TextFormatter.setMarker(TextFormatter.order[i], 1);
            GameState.positions[2 * i + 1] = targetY;
            GameState.slots[TextFormatter.order[i]].setPosition(GameState.positions[2 * i], GameState.positions[2 * i + 1]);
            TextFormatter.assignNextSlot(i);
        }
    }

}
