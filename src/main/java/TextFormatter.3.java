import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs a timed board sequence as a state/subState machine. Each step waits on the ms elapsed since
 * lastTime, and interpolating steps move per-cell values linearly toward their targets.
 */
public final class TextFormatter
{
    private static Sprite[] sprites;
    private static int[][] cellData;
    private static byte[][] cardGrid;
    private static byte[] cardOrder;
    private static int[] currentOffsets;
    private static int[] baseValues;
    private static long[] finalOffsets;
    private static int[] heights;
    private static int[] adjustedValues;
    private static int[] endOffsets;
    private static boolean gameWon;
    private static boolean gameLost;
    private static boolean[] cardMatched;
    private static boolean needsRedraw;
    private static boolean allMatched;
    private static boolean revealed;
    private static byte state;
    private static byte subState;
    private static long lastTime;
    private static long elapsed;
    private static int scrollY;
    private static int speedFactor;
    private static int animStep;
    private static byte cardIndex;
    private static int result;
    private static int value;
    private static int width;
    private static int x;
    private static int y;
    private static int z;
    private static int delay;
    private static int patternX;
    private static int mapX;
    private static int offsetY;
    public static int[][] levelGrid;
    public static Graphics boardGraphics;
    public static boolean[] cardVisible;
    public static int failCount;
    public static boolean boardReady;

    /**
     * l is passed to sprite animations and GameState.update. elapsed is recomputed from the clock
     * on every call, and keys are handled after the step.
     */
    public static final void updateAnimation(long l)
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
                // GameState.attacking ends up true only while some offset changed this frame;
                // GameState.active holds the value from before the update for that comparison.
                for(int j1 = 0; j1 < GameState.cellCount; j1++)
                {
                    GameState.active = currentOffsets[j1];
                    // This is a linear rise from 0 to heights over 2000 ms, e.g. height 80 at 500
                    // ms gives 80 * 500 / 2000 = 20; afterwards the value is clamped to the
                    // target.
                    if(elapsed <= 2000L)
                        currentOffsets[j1] = (int)(heights[j1] * elapsed / 2000L);
                    else
                        currentOffsets[j1] = heights[j1];
                    if(GameState.active != currentOffsets[j1])
                        GameState.attacking = true;
                }

                // The second after the 2000 ms motion holds the final pose. With neither flag set
                // play goes to state 3, otherwise to the won/lost branch in state 2.
                if(elapsed >= 3000L)
                {
                    lastTime = System.currentTimeMillis();
                    elapsed = 0L;
                    if(!gameWon && !gameLost)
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
                    if(gameWon)
                        subState = 7;
                    else
                    if(gameLost)
                    {
                        // scrollY starts at the midpoint between patternX and mapX, e.g. 20 and
                        // 100 give 60.
                        scrollY = patternX + (mapX - patternX) / 2;
                        subState = 12;
                    }
                }
                break;

            case 7: // '\007'
                setStateIfReady((byte)2, (byte)8, 250);
                break;

            case 8: // '\b'
                GameState.backActor.animation.update(l);
                setStateIfReady((byte)2, (byte)9, 500);
                break;

            case 9: // '\t'
                GameState.attacking = false;
                for(int j2 = 0; j2 < GameState.cellCount; j2++)
                {
                    GameState.active = currentOffsets[j2];
                    // Differences are widened to long before scaling so the subtraction cannot
                    // overflow int. It is the same 2000 ms linear slide, here from heights to
                    // adjustedValues.
                    if(elapsed <= 2000L)
                        currentOffsets[j2] = (int)((long)heights[j2] + ((long)adjustedValues[j2] - (long)heights[j2]) * elapsed / 2000L);
                    else
                        currentOffsets[j2] = adjustedValues[j2];
                    if(GameState.active != currentOffsets[j2])
                        GameState.attacking = true;
                }

                if(setStateIfReady((byte)2, (byte)10, 3000))
                {
                }
                break;

            case 10: // '\n'
                // This slides scrollY from that midpoint to patternX - 14 in 500 ms, e.g. 60 to 6
                // sits at 33 after 250 ms. The value then holds until the 750 ms exit.
                if(elapsed <= 500L)
                    scrollY = (int)((long)(patternX + (mapX - patternX) / 2) + ((long)(patternX - 14) - (long)(patternX + (mapX - patternX) / 2)) * elapsed / 500L);
                else
                    scrollY = patternX - 14;
                if(elapsed >= 750L)
                {
                    lastTime = System.currentTimeMillis();
                    elapsed = 0L;
                    if(gameLost)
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
                GameState.focusSprite.animation.update(l);
                if(setStateIfReady((byte)2, (byte)14, 500))
                    scrollY = patternX + (mapX - patternX) / 2;
                break;

            case 14: // '\016'
                GameState.attacking = false;
                GameState.focusSprite.animation.update(l);
                for(int k2 = 0; k2 < GameState.cellCount; k2++)
                {
                    GameState.active = currentOffsets[k2];
                    if(elapsed <= 2000L)
                        currentOffsets[k2] = (int)((long)adjustedValues[k2] + ((long)endOffsets[k2] - (long)adjustedValues[k2]) * elapsed / 2000L);
                    else
                        currentOffsets[k2] = endOffsets[k2];
                    if(GameState.active != currentOffsets[k2])
                        GameState.attacking = true;
                }

                setStateIfReady((byte)2, (byte)15, 3000);
                break;

            case 15: // '\017'
                if(elapsed <= 500L)
                    scrollY = (int)((long)(patternX + (mapX - patternX) / 2) + ((long)(patternX - 14) - (long)(patternX + (mapX - patternX) / 2)) * elapsed / 500L);
                else
                    scrollY = patternX - 14;
                setStateIfReady((byte)2, (byte)16, 750);
                break;
            }
            break;

        case 3: // '\003'
            switch(subState)
            {
            case 17: // '\021'
                for(int k = 0; k < GameState.cellCount; k++)
                    GameState.cellDelays[k] = GameState.cellDelays[k];

                // speedFactor moves linearly from offsetY to animStep over 500 ms.
                if(elapsed <= 500L)
                    speedFactor = (int)((long)offsetY + ((long)animStep - (long)offsetY) * elapsed / 500L);
                else
                    speedFactor = animStep;
                setStateIfReady((byte)3, (byte)18, 750);
                break;

            case 18: // '\022'
                GameState.attacking = false;
                // Two values move together here: currentOffsets fall from endOffsets to 0 while
                // baseValues climb from cellDelays to finalOffsets. Only a change in baseValues
                // counts as still moving.
                for(int l2 = 0; l2 < GameState.cellCount; l2++)
                {
                    GameState.active = baseValues[l2];
                    if(elapsed <= 2000L)
                    {
                        currentOffsets[l2] = (int)((long)endOffsets[l2] + (0L - (long)endOffsets[l2]) * elapsed / 2000L);
                        baseValues[l2] = (int)((long)GameState.cellDelays[l2] + ((long)finalOffsets[l2] - (long)GameState.cellDelays[l2]) * elapsed / 2000L);
                    } else
                    {
                        currentOffsets[l2] = 0;
                        baseValues[l2] = (int)finalOffsets[l2];
                    }
                    if(GameState.active != baseValues[l2])
                        GameState.attacking = true;
                }

                // Entering state 4 resets the index and the matched flags that subState 19 waits
                // on.
                if(setStateIfReady((byte)4, (byte)19, 3500))
                {
                    cardIndex = 0;
                    for(int i3 = 0; i3 < GameState.cellCount; i3++)
                        cardMatched[i3] = false;

                }
                break;
            }
            break;

        case 4: // '\004'
            switch(subState)
            {
            case 19: // '\023'
                // cardIndex advances at most one step per frame, only once 500 * (cardIndex + 1)
                // ms have passed and the current card is matched, and it stops at cellCount - 1.
                if(cardIndex < GameState.cellCount - 1 && elapsed >= (long)(500 * (cardIndex + 1)) && cardMatched[cardIndex])
                    cardIndex++;
                allMatched = true;
                for(int j3 = 0; j3 < GameState.cellCount; j3++)
                    if(!cardMatched[j3])
                        allMatched = false;

                // Leaving needs both the full stagger (500 ms per card after the first, e.g. 1500
                // ms for four cells) and every card matched.
                if(elapsed >= (long)(500 * (GameState.cellCount - 1)) && allMatched)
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
                // The bound test must stay before cardMatched[cardIndex]. cardIndex can reach
                // cellCount + 1, and the && short-circuit keeps the lookup inside the cellCount +
                // 1 entries allocated in subState 121.
                if(cardIndex < GameState.cellCount + 1 && elapsed >= (long)(500 * (cardIndex + 1)) && cardMatched[cardIndex])
                    cardIndex++;
                allMatched = true;
                for(int k3 = 0; k3 < GameState.cellCount; k3++)
                    if(!cardMatched[k3])
                        allMatched = false;

                // Same exit as subState 19, but the stagger counts every card, e.g. 2000 ms for
                // four cells.
                if(elapsed >= (long)(500 * GameState.cellCount) && allMatched)
                {
                    lastTime = System.currentTimeMillis();
                    elapsed = 0L;
                    revealed = true;
                    GameState.loadBackgrounds(0, -1);
                    subState = 24;
                }
                break;

            // subState 24 never leaves on its own: every 500 ms it recommits finalOffsets into
            // cellDelays and restarts the timer, and handleKeys is what moves on from here.
            case 24: // '\030'
                if(elapsed >= 500L)
                {
                    for(int l3 = 0; l3 < GameState.cellCount; l3++)
                        GameState.cellDelays[l3] = finalOffsets[l3];

                    lastTime = System.currentTimeMillis();
                    elapsed = 0L;
                }
                break;

            case 120: // 'x'
                GameState.update(l);
                // Besides motion, GameState.attacking is forced on once barTop plus the text
                // length of result is at most 100. Either way, moving to subState 121 also needs
                // 4000 ms.
                if(!GameState.attacking && GameState.barTop + GameCanvas.textLength(result) <= 100)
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
                    // Collect the occupied grid cells in row order
                    int answerIdx = 0;
                    // This walks the first index of cardGrid outermost, skips -1 entries and stops
                    // after cellCount picks, so cardOrder never receives more than cellCount
                    // entries.
                    for(int col = 0; col < GameState.cellCount && answerIdx < GameState.cellCount; col++)
                    {
                        for(int row = 0; row < GameState.cellCount && answerIdx < GameState.cellCount; row++)
                        {
                            if(cardGrid[col][row] != -1)
                            {
                                cardOrder[answerIdx] = cardGrid[col][row];
                                answerIdx++;
                            }
                        }
                    }
                    cardIndex = 0;
                    // This has one entry more than cellCount to match subState 22, where cardIndex
                    // may run up to cellCount before the lookup.
                    cardMatched = new boolean[GameState.cellCount + 1];
                    for(int i = 0; i < GameState.cellCount + 1; i++)
                        cardMatched[i] = false;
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
                // Only index 0 moves here: currentOffsets[0] goes from heights to 0 and
                // baseValues[0] from cellDelays to finalOffsets.
                GameState.active = currentOffsets[0];
                if(elapsed <= 2000L)
                {
                    currentOffsets[0] = (int)((long)heights[0] + (0L - (long)heights[0]) * elapsed / 2000L);
                    baseValues[0] = (int)((long)GameState.cellDelays[0] + ((long)finalOffsets[0] - (long)GameState.cellDelays[0]) * elapsed / 2000L);
                } else
                {
                    currentOffsets[0] = 0;
                    baseValues[0] = (int)finalOffsets[0];
                }
                if(GameState.active != currentOffsets[0])
                    GameState.attacking = true;
                if(setStateIfReady((byte)6, (byte)32, 3500))
                {
                    revealed = true;
                    GameState.loadBackgrounds(0, -1);
                }
                break;

            case 31: // '\037'
                // This stays until needsRedraw is true. The skip in handleKeys enters this
                // subState.
                if(needsRedraw)
                {
                    lastTime = System.currentTimeMillis();
                    elapsed = 0L;
                    revealed = true;
                    GameState.loadBackgrounds(0, -1);
                    subState = 32;
                }
                break;
            }
            break;
        }
        handleKeys();
    }

    public static final void handleKeys()
    {
        for(int i = 0; i < GameCanvas.pressedKeyCount; i++)
            if(GameState.mode != 3)
            {
                // This reduces to (state 4 and subState 24) or item 6 missing. Only with item 6
                // present, before the final subState, does a key skip the sequence; at subState 24
                // a key with item 5 leaves the screen.
                if(state == 4 && (state != 4 || subState == 24) || !GameState.containsItem(6))
                {
                    if(state == 4 && subState == 24 && GameState.containsItem(5))
                    {
                        release();
                        if(GameState.findBestSlot() == -1)
                        {
                            GameState.screen = 9;
                            return;
                        }
                        // findBestSlot is called a second time for the stored value; a result of
                        // -1 has already sent play to screen 9.
                        GameState.bestSlot = GameState.findBestSlot();
                        GameState.screen = 21;
                        return;
                    }
                } else
                {
                    // Skip the animation: jump straight to the final board
                    int k = 0;
                    // This is the same collection as subState 121, so a skipped sequence ends with
                    // the same cardOrder.
                    for(int i1 = 0; i1 < GameState.cellCount && k < GameState.cellCount; i1++)
                    {
                        for(int k1 = 0; k1 < GameState.cellCount && k < GameState.cellCount; k1++)
                            if(cardGrid[i1][k1] != -1)
                            {
                                cardOrder[k] = cardGrid[i1][k1];
                                k++;
                            }

                    }

                    for(int l = 0; l < GameState.cellCount; l++)
                        baseValues[l] = (int)finalOffsets[l];

                    speedFactor = animStep;
                    GameState.loadBackgrounds(0, -1);
                    cardIndex = 4;
                    revealed = true;
                    state = 4;
                    subState = 24;
                }
            } else
            if(state == 6 && (state != 6 || subState == 31 || subState == 32) || !GameState.containsItem(6))
            {
                if(state == 6 && subState == 32 && GameState.containsItem(5))
                {
                    // The final value goes into cellDelays[0] before release() and before the
                    // high-score comparison.
                    GameState.cellDelays[0] = (int)finalOffsets[0];
                    release();
                    GameState.checkpoint = GameCanvas.nextIndex();
                    if(GameState.checkpoint != -1)
                    {
                        GameState.screen = 11;
                        return;
                    }
                    // Only a strictly greater value replaces displayValue and is saved.
                    if(GameState.cellDelays[0] > GameState.displayValue)
                    {
                        GameState.newHighScore = true;
                        GameState.displayValue = (int)GameState.cellDelays[0];
                        GameState.saveHighScore();
                    } else
                    {
                        GameState.newHighScore = false;
                    }
                    GameState.screen = 21;
                    return;
                }
            } else
            {
                // This skips the single-cell sequence to its end values. subState 31 still waits
                // for needsRedraw.
                currentOffsets[0] = 0;
                baseValues[0] = (int)finalOffsets[0];
                state = 6;
                subState = 31;
            }

    }

    public static final void initGame(boolean firstLoad)
    {
        if(firstLoad)
        {
            GameState.setup(0);
            GameCanvas.setProgress(5);
            GameState.loadImages(new byte[] {
                0
            });

            try
            {
                GameState.iconC = Image.createImage("/o2.png");
            }
            catch(Exception exception) { }
            GameState.baseX = GameState.iconC.getWidth();
            GameState.baseY = GameState.iconC.getHeight();
            int i = GameState.baseX;
            int k = GameState.baseY;
            GameCanvas.setProgress(10);
            // The board size is counted in whole tiles: columns fill 128 px, rows fill 160 px in
            // mode 1 and 142 px otherwise. For example, a 16 x 16 tile gives 8 x 8, or 8 x 10 in
            // mode 1.
            int i1 = 128 / i;
            int k1 = GameState.mode != 1 ? 142 / GameState.baseY : 160 / k;
            GameState.background2 = Image.createImage(i1 * i, k1 * k);
            boardGraphics = GameState.background2.getGraphics();
            boardGraphics.setColor(0x149e2c);
            GameCanvas.setProgress(15);
            // There is one entry per tile, holding its 1-based column and row.
            levelGrid = new int[i1 * k1][2];
            // effectImage matches background2 in size, so paintScreen can copy a tile's region
            // across at the same coordinates.
            GameState.effectImage = Image.createImage(i1 * i, k1 * k);
            if(firstLoad)
                GameCanvas.setProgress(20);
            GameState.playMidi(10, "a10.mid");
            GameState.playMidi(13, "a13.mid");
        }
        if(GameState.mode == 1)
        {
            cardVisible = new boolean[4];
            // cardVisible has 4 entries, so this loop needs cellCount of at most 4.
            for(int j = 0; j < GameState.cellCount; j++)
                cardVisible[j] = false;

            GameState.pick = GameState.cellCount;
            GameState.hits = 1;
        }
        resetBoard(firstLoad);
    }

    public static final void resetBoard(boolean firstLoad)
    {
        if(!firstLoad)
            GameCanvas.setPhase((byte)0);
        GameState.elapsed3 = 0;
        GameState.camX = 0;
        GameState.active = 0;
        GameState.drawStage = 1;
        GameState.attacking = false;
        GameState.attacking2 = false;
        GameState.bonus = 0;
        failCount = 0;
        boardReady = false;
        if(GameState.mode == 3)
            GameState.pick = 6 * (128 / GameState.iconC.getWidth()) * (142 / GameState.iconC.getHeight());
        GameCanvas.setProgress(30);
        try
        {
            int j = GameState.baseX;
            int l = GameState.baseY;
            int l1 = 128 / j;
            int i2 = GameState.mode != 1 ? 142 / l : 160 / l;
            int i3 = 0;
            boardGraphics.setClip(0, 0, l1 * j, i2 * l);
            // Tiles are drawn column by column; drawImage anchor 20 is TOP | LEFT.
            for(int i1 = 1; i1 <= l1; i1++)
            {
                for(int j2 = 1; j2 <= i2; j2++)
                {
                    boardGraphics.drawImage(GameState.iconC, (i1 - 1) * j, (j2 - 1) * l, 20);
                    levelGrid[i3][0] = i1;
                    levelGrid[i3][1] = j2;
                    i3++;
                }

            }

            // Each slot swaps with a random slot anywhere in the array, which scatters the tile
            // order.
            for(int k1 = 0; k1 < levelGrid.length; k1++)
            {
                // Masking the sign bit keeps the value non-negative, because Java's % takes the
                // sign of the dividend. The result is an index from 0 to levelGrid.length - 1.
                int k2 = 0 + (GameState.random.nextInt() & 0x7fffffff) % (levelGrid.length - 1 - 0 + 1);
                int j3 = levelGrid[k1][0];
                int k3 = levelGrid[k1][1];
                levelGrid[k1][0] = levelGrid[k2][0];
                levelGrid[k1][1] = levelGrid[k2][1];
                levelGrid[k2][0] = j3;
                levelGrid[k2][1] = k3;
            }

            GameCanvas.setProgress(40);
            Graphics g = GameState.effectImage.getGraphics();
            g.setColor(0x149e2c);
            g.setClip(0, 0, l1 * j, i2 * l);
            g.fillRect(0, 0, l1 * j, i2 * l);
            // There are five kinds for four sprites; after the shuffle abyte0[4] is not used.
            byte abyte0[] = new byte[5];
            abyte0[0] = 5;
            abyte0[1] = 6;
            abyte0[2] = 7;
            abyte0[3] = 8;
            abyte0[4] = 12;
            for(byte byte1 = 0; byte1 < abyte0.length; byte1++)
            {
                int l2 = 0 + (GameState.random.nextInt() & 0x7fffffff) % (abyte0.length - 1 - 0 + 1);
                byte byte2 = abyte0[byte1];
                abyte0[byte1] = abyte0[l2];
                abyte0[l2] = byte2;
            }

            // One variant from 0 to 3 is shared by all four sprites and their frames.
            int i4 = 0 + (GameState.random.nextInt() & 0x7fffffff) % 4;
            // The old sprites are released before the new ones are created.
            GameState.player = GameState.releaseSprite(GameState.player);
            GameState.enemy = GameState.releaseSprite(GameState.enemy);
            GameState.ally = GameState.releaseSprite(GameState.ally);
            GameState.ball = GameState.releaseSprite(GameState.ball);
            GameCanvas.setProgress(50);
            GameState.player = Sprite.create(0, i4, abyte0[0]);
            GameState.enemy = Sprite.create(0, i4, abyte0[1]);
            GameState.ally = Sprite.create(0, i4, abyte0[2]);
            GameState.ball = Sprite.create(0, i4, abyte0[3]);
            System.gc();
            GameCanvas.setProgress(60);
            setCardFrame(i4, abyte0[0], GameState.player);
            setCardFrame(i4, abyte0[1], GameState.enemy);
            setCardFrame(i4, abyte0[2], GameState.ally);
            setCardFrame(i4, abyte0[3], GameState.ball);
            short aword0[] = GameState.player.animation.frameData;
            GameCanvas.setProgress(70);
            // The random center keeps the sprite inside effectImage. x runs from frameData[2]/2 to
            // clip width - frameData[2]/2, e.g. 16..112 for width 128 and 32. y runs from
            // frameData[3] to clip height - frameData[3]/2.
            int j5 = aword0[2] / 2 + (GameState.random.nextInt() & 0x7fffffff) % (g.getClipWidth() - aword0[2] / 2 - aword0[2] / 2 + 1);
            int k5 = aword0[3] + (GameState.random.nextInt() & 0x7fffffff) % (g.getClipHeight() - aword0[3] / 2 - aword0[3] + 1);
            g.setColor(0x19502c);
            // This draws a dark ellipse under the sprite, as wide as frameData[2] and half as
            // tall. The colour is reset to the board green afterwards.
            g.fillArc(j5 - aword0[2] / 2, k5 - aword0[2] / 4, aword0[2], aword0[2] / 2, 0, 360);
            g.setColor(0x149e2c);
            GameState.player.setPosition(j5, k5);
            GameState.drawSprite(g, GameState.player, 0, 3);
            GameCanvas.setProgress(80);
            if(GameState.mode == 1)
                drawRevealedCards();
            else
                drawCardsRandomly();
            GameCanvas.setProgress(90);
            // The first load stops at 90 percent without finishPhase; only a later reset reaches
            // 100 and finishes the phase.
            if(firstLoad)
                return;
            GameCanvas.setProgress(100);
            GameCanvas.finishPhase();
        }
        catch(Exception _ex) { }
    }

    /**
     * Maps a sprite kind to a frame base plus variant i. Kinds 5 and 6 share frames 8..11, and any
     * other kind leaves the frame unchanged.
     */
    public static final void setCardFrame(int i, byte val, Sprite spr)
    {
        switch(val)
        {
        case 5: // '\005'
            spr.animation.setFrame(8 + i);
            break;

        case 6: // '\006'
            spr.animation.setFrame(8 + i);
            break;

        case 7: // '\007'
            spr.animation.setFrame(i + 0);
            break;

        case 8: // '\b'
            spr.animation.setFrame(21 + i);
            break;

        case 12: // '\f'
            spr.animation.setFrame(i + 4);
            break;
        }
    }

    public static final void drawRevealedCards()
    {
        if(GameState.mode == 3)
        {
            return;
        } else
        {
            GameState.setupLayout(GameState.cellCount, 64, 80, (short)-90, (short)(Math.min(128, 160) / 3), false);
            GameState.refreshSprites();
            // Only cards marked in cardVisible are shown.
            for(int i = 0; i < GameState.cellCount; i++)
                if(cardVisible[i])
                    GameState.showSprite(GameState.entities[GameState.xValues[i]]);

            return;
        }
    }

    /**
     * Indices outside 0..cellCount - 1, including negative ones, are ignored.
     */
    public static final void revealCard(byte byte0)
    {
        for(int i = 0; i < GameState.cellCount; i++)
            if(i == byte0)
            {
                cardVisible[i] = true;
                return;
            }

    }

    public static final void drawCardsRandomly()
    {
        GameState.setupArrowLayout((byte)4, 64, 105, (short)-90, (short)(Math.min(128, 160) / 4), false);
        // Shuffles 0..3 so the four sprites are added as arrows in random order.
        byte abyte0[] = new byte[4];
        for(byte byte1 = 0; byte1 < abyte0.length; byte1++)
            abyte0[byte1] = byte1;

        for(byte byte2 = 0; byte2 < abyte0.length; byte2++)
        {
            int i = 0 + (GameState.random.nextInt() & 0x7fffffff) % (abyte0.length - 1 - 0 + 1);
            byte byte0 = abyte0[byte2];
            abyte0[byte2] = abyte0[i];
            abyte0[i] = byte0;
        }

        for(byte byte3 = 0; byte3 < abyte0.length; byte3++)
        {
            switch(abyte0[byte3])
            {
            case 0: // '\0'
                GameState.addArrow(GameState.player);
                break;

            case 1: // '\001'
                GameState.addArrow(GameState.enemy);
                break;

            case 2: // '\002'
                GameState.addArrow(GameState.ally);
                break;

            case 3: // '\003'
                GameState.addArrow(GameState.ball);
                break;
            }
        }

    }

    /**
     * After this, initGame(true) must run before resetBoard again. With boardGraphics null,
     * resetBoard stops at its first draw, inside its try block.
     */
    public static final void releaseBoard()
    {
        levelGrid = null;
        boardGraphics = null;
        cardVisible = null;
    }

    public static final void paintScreen(Graphics graphics)
    {
        GameState.fillBackground(graphics, 0x149e2c);
        if(GameState.drawStage == 3)
        {
            GameState.drawHeader(graphics, 128, 0, (byte)0, 24);
            GameState.drawLabel(graphics, GameState.caption, 102, (18 - GameState.fontHeight) / 2 + 0, 24, 1, -1);
            if(GameState.dialogId != 8)
                GameState.drawSoftKeys(graphics, true);
        }
        if(GameState.drawStage == 4)
        {
            GameCanvas.drawTextBox(graphics, 57, 0, GameState.fontHeight, 128, 160, 0, 3);
            short aword0[] = GameState.player.animation.frameData;
            graphics.setColor(0x19502c);
            graphics.fillArc(64 - aword0[2] / 2, 80 + aword0[3] / 2 - aword0[2] / 4, aword0[2], aword0[2] / 2, 0, 360);
            graphics.setColor(0x149e2c);
            GameState.player.setPosition(64, 80 + aword0[3] / 2);
            GameState.drawSprite(graphics, GameState.player, 5, 3);
        }
        if(GameState.drawStage == 1)
        {
            // Centers the board on the 128 x 160 screen, e.g. a 128 x 128 board gets x 0, y 16.
            // Mode 3 puts it at y 18, under its header.
            int i = (128 - GameState.background2.getWidth()) / 2;
            int j = (160 - GameState.background2.getHeight()) / 2;
            if(GameState.mode == 3)
                j = 18;
            if(GameState.active != 0)
            {
                // A nonzero GameState.active copies one tile's area of effectImage into
                // background2 through the clip, so revealed tiles stay revealed on later frames.
                boardGraphics.setClip(GameState.boxX, GameState.bottomRowY, GameState.baseX, GameState.baseY);
                boardGraphics.drawImage(GameState.effectImage, 0, 0, 20);
            }
            graphics.drawImage(GameState.background2, i, j, 20);
            if(GameState.mode == 3)
            {
                GameState.drawHeader(graphics, 64, 0, (byte)-1, 17);
                GameCanvas.drawGlyph(graphics, GameState.pick, 64, (18 - GameState.fontHeight) / 2, 17);
            }
        }
    }
}
