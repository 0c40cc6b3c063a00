import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextFormatter {

    private static Actor[] extraSprites;
    private static int[][] cellBounds;
    private static int[][] cellOffsets;
    private static Actor activeSprite;
    private static byte[] cellStates;
    private static byte state;
    private static int tick;
    private static int timer;
    private static int delay;
    private static int originX;
    private static int originY;
    private static int offsetX;
    private static int offsetY;
    private static int width;
    private static int height;
    private static int count;

    public static int[][] levelGrid;
    public static byte[] levelData;

    public static int baseY;
    public static int[] frameSlots;
    public static byte[] markerBytes;

    public static int lastY;

    public static int cardHeight;

    public static boolean[] flipped;

    /**
     * Assigns a timer for the given cell index if no timer exists. Calculates the
     * timer value based on the number of active timers and camera position.
     * 
     * @param cellIndex the index of the cell to assign a timer
     */
    public static final void assignNextSlot(int cellIndex) {
        // A timer of -1 means none is assigned; an existing timer is never overwritten.
        if (cellIndex >= Game.cellCount || Game.cellTimers[cellIndex] != -1L) {
            return;
        }
        int activeCount = 0;
        for (int i = 0; i < Game.cellCount; i++) {
            if (Game.cellTimers[i] != -1L) {
                activeCount++;
            }
        }
        // Later cells get later timers, e.g. with two timers already active this one gets camY +
        // 200.
        Game.cellTimers[cellIndex] = Game.camY + activeCount * 100;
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
            int maxY = Game.posY - 2 - Game.fontHeight - 6 - cardHeight / 2;
            if (Game.coords[2 * i + 1] > maxY) {
                configureSprite(markerBytes[i], 1);
                int[] iArray = Game.coords;

                int i2 = 2 * i + 1;

                iArray[i2] = iArray[i2] - 8;
                Game.sprites[markerBytes[i]].setPosition(Game.coords[2 * i], Game.coords[2 * i + 1]);
                noAdjustmentsNeeded = false;
                // Only the first call for each cell sets a timer, because assignNextSlot ignores
                // cells that already have one.
                assignNextSlot(i);
            } else {
                Game.coords[2 * i + 1] = maxY;
                Game.sprites[markerBytes[i]].setPosition(Game.coords[2 * i], Game.coords[2 * i + 1]);
            }
        }
        return noAdjustmentsNeeded;
    }

    /**
     * Advances the step index in the level data and updates the lastY position,
     * frame slot, and sprite of the cell at the new step index.
     */
    public static final void advanceStep() {
        // Incremented first so the lookups below use the new step; counter must stay inside
        // levelData.
        Game.counter++;
        lastY = Game.coords[2 * levelData[Game.counter] + 1];
        int[] frameSlotsArray = frameSlots;

        int b = levelData[Game.counter];
        frameSlotsArray[b] = frameSlotsArray[b] + 20;
        configureSprite(markerBytes[levelData[Game.counter]], 2);
    }

    public static final void restoreFrames() {
        flipped = null;
        Game.addScore(Game.bonus);
        Game.setPhase(1);
        // The score and phase change happen even when no frames were ever loaded.
        if (Game.frameSets == null || markerBytes == null) {
            return;
        }
        for (int i = 0; i < 4; i++) {
            Game.frameSets[markerBytes[i]][1] = Game.releaseAnimation(Game.frameSets[markerBytes[i]][1]);
            Game.frameSets[markerBytes[i]][2] = Game.releaseAnimation(Game.frameSets[markerBytes[i]][2]);
        }
    }

    public static final void loadFrames() {
        for (int i = 0; i < 4; i++) {
            // The last argument matches the transform configureSprite uses for that slot: 0 for
            // type 1, 3 for type 2 and 1 for type 3.
            Game.frameSets[markerBytes[i]][1] = Actor.loadAnimation(0, 0 + markerBytes[i], 0);
            Game.frameSets[markerBytes[i]][2] = Actor.loadAnimation(0, 0 + markerBytes[i], 3);
            Game.frameSets[markerBytes[i]][3] = Actor.loadAnimation(0, 0 + markerBytes[i], 1);
            // Reports 10..40 percent; initLayout continues from 50.
            Tools.setProgress(10 * (i + 1));
        }
    }

    /**
     * Initializes the layout of cells by setting their positions and assigning
     * random slot values.
     */
    public static final void initLayout() {
        Tools.showLoading((byte) 0);
        Game.pathIndex = 32;
        // Shift binds looser than subtraction, so this is (128 - 32 * 4) >> 1 = 0; pathIndex is
        // used here as the column spacing, giving columns at x = 16, 48, 80 and 112.
        int startX = 128 - Game.pathIndex * 4 >> 1;
        // Must run before configureSprite, which reads the frame sets loaded here.
        loadFrames();
        Game.posY = -cardHeight;
        Game.targetY = -Game.posY + Game.fontHeight + 6 + 4 * Game.markerImage.getHeight() + 12 + 2;
        for (int i = 0; i < 4; i++) {
            configureSprite(markerBytes[i], 1);
            Game.coords[2 * i] = startX + Game.pathIndex / 2 + Game.pathIndex * i;
            // With cardHeight 40 this gives 130, and with 41 it gives 131.
            Game.coords[2 * i + 1] = 150 + Game.posY / 2 - Game.posY % 2;
            Game.sprites[markerBytes[i]].setPosition(Game.coords[2 * i], Game.coords[2 * i + 1]);
            Tools.setProgress(40 + 10 * (i + 1));
        }
        // Taken before posY is shifted by 52 below.
        baseY = 150 + Game.posY / 2 - Game.posY % 2;
        Game.posY += 52;
        frameSlots = new int[4];
        for (int i = 0; i < 4; i++) {
            // The mask clears the sign bit so the remainder is never negative; slots start at
            // 32..79.
            frameSlots[i] = 32 + (Game.random.nextInt() & 2147483647) % 48;
        }
        Game.setStep(0);
        Tools.setProgress(100);
        Tools.hideLoading();
    }

    public static final void releaseFrames() {
        for (int i = 0; i < 4; i++) {
            Game.frameSets[markerBytes[i]][1] = Game.releaseAnimation(Game.frameSets[markerBytes[i]][1]);
            Game.frameSets[markerBytes[i]][2] = Game.releaseAnimation(Game.frameSets[markerBytes[i]][2]);
            Game.frameSets[markerBytes[i]][3] = Game.releaseAnimation(Game.frameSets[markerBytes[i]][3]);
        }
        frameSlots = null;
    }

    /**
     * Configures a cell's sprite based on the specified type. Sets the sprite's
     * frame set, frame number, and transformation.
     * 
     * @param cellIndex the index of the cell to configure
     * @param type      the frame set to use (1, 2 or 3; other values leave the
     *                  frame offset and transform at 0)
     */
    public static final void configureSprite(int cellIndex, int type) {
        int k = 0, j = 0;
        switch (type) {
            case 1:
                k = 8;
                j = 0;
                break;
            case 2:
                k = 17;
                j = 3;
                break;
            case 3:
                k = 8;
                j = 1;
                break;
            case 0:
            default:
                break;
        }
        Game.sprites[cellIndex].animation = Game.frameSets[cellIndex][type];
        // For example, type 2 on cell 1 selects image 18.
        Game.sprites[cellIndex].animation.setImage(k + cellIndex);
        Game.sprites[cellIndex].animation.restart();
        Actor.setTransform(Game.sprites[cellIndex], j);
        Game.sprites[cellIndex].kind = 0 + cellIndex;
    }

    /**
     * Places a sprite for a cell at its initial position in a 2x2 grid layout.
     * Calculates grid coordinates from cell index and sets sprite position.
     * 
     * @param cellIndex the index of the cell to place
     */
    public static final void placeSprite(int cellIndex) {
        Game.sprites[markerBytes[cellIndex]].animation = Game.frameSets[markerBytes[cellIndex]][1];
        Actor.setTransform(Game.sprites[markerBytes[cellIndex]], 6);
        Game.sprites[markerBytes[cellIndex]].animation.setImage(2 + markerBytes[cellIndex]);
        Game.sprites[markerBytes[cellIndex]].animation.restart();
        // The four cells go to the quarter centres of a 128 x 160 area: x = 32 or 96, y = 40 or
        // 120.
        Game.coords[2 * cellIndex] = (1 + 2 * (cellIndex % 2)) * 128 >> 2;
        Game.coords[2 * cellIndex + 1] = (1 + 2 * (cellIndex >> 1)) * 160 >> 2;
        Game.sprites[markerBytes[cellIndex]].setPosition(Game.coords[2 * cellIndex], Game.coords[2 * cellIndex + 1]);
    }

    /**
     * Loads the screen's resources when requested, then switches to the
     * flight state.
     *
     * @param fresh true to load images, sprites and sounds first
     */
    public static final void loadResources(boolean fresh) {
        if (fresh) {
            byte[] b = new byte[2];
            b[0] = 1;
            b[1] = 0;
            Game.loadGroups(b);
            Tools.setProgress(20);
            Game.resetScreen();
            Game.setKeys(0, -1);
            // Allocated before createMenuSprites, which releases the existing entries first.
            Game.menuSprites = new Actor[3];
            Tools.setProgress(40);
            if (Game.gameMode == 3) {
                createMenuSprites(fresh);
                Tools.setProgress(60);
            }
            System.gc();
            if (Game.gameMode != 3) {
                int i = Math.max(Math.max(Tools.textWidth(47), Tools.textWidth(48)), Tools.textWidth(49)) + 37;
                Game.boxWidth = 85;
                // The box is at least 85 wide, and wider when one of the texts 47..49 plus 37
                // needs more room.
                if (Game.boxWidth < i) {
                    Game.boxWidth = i;
                }
            }

            try {
                Game.markerImage = Image.createImage("/h3.png");
                Game.initBackdrop(0, 128, 40, 2, true);
                Game.anchors[0][1] = 15;
                Game.anchors[0][2] = 13;
                Game.anchors[1][1] = 88;
                Game.anchors[1][2] = 49;
            } catch (Exception e) {
            }
            Game.loadSound(10, "a10.mid");
            Game.loadSound(13, "a13.mid");
        }
        // Runs on every call, so a call without a fresh load still resets the round count.
        Game.screenState = 1;
        Game.roundCount = 0;
    }

    /**
     * Recreates the three character sprites from the current player data and
     * places them at their fixed positions.
     * 
     * @param fresh true when called during a full resource load, which skips
     *              the loading screen and its progress updates
     */
    public static final void createMenuSprites(boolean fresh) {
        if (!fresh) {
            Tools.showLoading((byte) 0);
        }
        int i, j;
        if (Game.gameMode == 3) {
            // In mode 3 the character value selects a different image index: 1 gives 3, 2 gives 0,
            // 3 gives 1, and anything else gives 2.
            switch (Game.characters[Game.currentPlayer]) {
                case 1:
                    j = 3;
                    break;
                case 2:
                    j = 0;
                    break;
                case 3:
                    j = 1;
                    break;
                default:
                    j = 2;
                    break;
            }
            i = Game.characters[Game.currentPlayer];
        } else {
            j = Game.characters[Game.currentPlayer];
            if (Game.gameMode == 0) {
                i = Game.characters[Game.opponentOf(Game.currentPlayer)];
            } else {
                i = Game.characters[Game.teams[Game.side == 0 ? 1 : 0][0]];
            }
        }
        if (!fresh) {
            Tools.setProgress(10);
        }

        // Old actors are released before their replacements are created.
        Game.menuSprites[0] = Game.releaseActor(Game.menuSprites[0]);
        Game.menuSprites[1] = Game.releaseActor(Game.menuSprites[1]);
        Game.menuSprites[2] = Game.releaseActor(Game.menuSprites[2]);
        if (!fresh) {
            Tools.setProgress(30);
        }
        Game.menuSprites[0] = Actor.create(0, 0 + i, 12, 4 + i, 2);
        Game.menuSprites[0].setPosition(42, 128);
        if (!fresh) {
            Tools.setProgress(50);
        }
        Game.menuSprites[1] = Actor.create(0, 0 + j, 7, 0 + j, 2);
        Game.menuSprites[1].setPosition(96, 53);
        if (!fresh) {
            Tools.setProgress(70);
        }
        Game.menuSprites[2] = Actor.create(0, 0 + j, 8, 21 + j, 2);
        Game.menuSprites[2].setPosition(96, 53);
        if (!fresh) {
            Tools.setProgress(90);
        }
        Game.poseFlag = 0;
        if (!fresh) {
            Tools.hideLoading();
        }
    }

    /**
     * Starts a new round with randomized parameters and a new path.
     * 
     * @param fresh if true, randomize trajectory parameters; if false, keep
     *              existing
     */
    public static final void initGame2(boolean fresh) {
        Game.roundCount++;
        if (fresh) {
            // Range -100..100, masked to keep the remainder non-negative.
            Game.speed = -100 + (Game.random.nextInt() & 2147483647) % 201;
            Game.curvature = -100 + (Game.random.nextInt() & 2147483647) % 201;
            Game.counter = -100 + (Game.random.nextInt() & 2147483647) % 201;
        }
        Game.finished = false;
        Game.flightState = 0;
        Game.poseFlag = 0;
        // Target x is 32..96.
        Game.targetX = 32 + (Game.random.nextInt() & 2147483647) % 65;
        Game.targetY = -30;
        normalizeParams();
        generatePath();
        Game.menuSprites[0].animation.setImage(4 + Game.characters[Game.currentPlayer]);
        Game.bonus = Game.computeScore(1000 + (Game.random.nextInt() & 2147483647) % 1001, true, 1000, 1000, 0);
        Game.goal = Game.computeScore(0, false, 2, 1, Game.difficulty);
        Game.loadBackground("/f2.png");
    }

    /**
     * Checks whether the marker position lies within the target area.
     * 
     * @return true if within target, false otherwise
     */
    public static final boolean isInTarget() {
        if (Game.posY < 110) {
            return false;
        }
        if (Game.posY > 141) {
            return false;
        }
        if (Game.posX < 32) {
            return false;
        }
        // The inclusive box x 32..52, y 110..141 lies around the path end point (42, 128).
        if (Game.posX > 52) {
            return false;
        }
        return true;
    }

    /**
     * Normalizes speed, curvature, and detour parameters to predefined ranges.
     */
    public static final void normalizeParams() {
        Game.speed = Tools.toPercent(Game.speed);
        Game.curvature = Tools.toPercent(Game.curvature);
        Game.counter = Tools.toPercent(Game.counter);
        // Taken from the percentages before they are replaced by speeds and counts.
        Game.difficulty = Game.speed + Game.curvature + Game.counter;
        if (Game.speed < 33) {
            Game.speed = 350;
        } else if (Game.speed < 66) {
            Game.speed = 500;
        } else {
            Game.speed = 650;
        }
        // A percentage of 0..100 maps to 1..8, e.g. 50 gives 4.
        Game.curvature = 1 + 7 * Game.curvature / 100;
        Game.counter = 0 + 5 * Game.counter / 100;
        // Rounds odd values down, so counter is 0, 2 or 4 and generatePath uses 3, 5 or 7 key
        // points.
        if (Game.counter % 2 == 1) {
            Game.counter--;
        }
    }

    /**
     * Generates the marker's path using spline interpolation. Creates key
     * points and interpolates them for smooth movement.
     */
    public static final void generatePath() {
        Game.pathIndex = 0;
        int numKeyPoints = 3 + Game.counter;
        int[] xPoints = new int[numKeyPoints];
        int[] yPoints = new int[numKeyPoints];
        // Same point where menuSprites[1] and [2] are placed; the end point (42, 128) is
        // menuSprites[0] and the spot drawTarget marks.
        int startX = 96;
        int startY = 53;
        xPoints[0] = startX;
        yPoints[0] = startY;
        int fixedX = 64;
        // Curvature 1..8 lifts the control point from y = 40 up to y = -240.
        int fixedY = 80 - Game.curvature * 160 / 4;
        xPoints[1] = fixedX;
        yPoints[1] = fixedY;
        int endX = 42;
        int endY = 128;
        xPoints[numKeyPoints - 1] = endX;
        yPoints[numKeyPoints - 1] = endY;
        for (int i = 2; i < numKeyPoints - 1; i++) {
            xPoints[i] = 16 + (Game.random.nextInt() & 2147483647) % 33;
            yPoints[i] = 20 + (Game.random.nextInt() & 2147483647) % 54;
        }
        int numPoints = 24;
        int[] x = splineInterpolate(xPoints, numPoints);
        int[] y = splineInterpolate(yPoints, numPoints);
        // The first 24 entries are x values and the next 24 are y values; movePath reads y as
        // coords[24 + index].
        Game.coords = new int[numPoints * 2];
        for (int i = 0; i < x.length; i++) {
            Game.coords[i] = x[i];
        }
        for (int i = 0; i < y.length; i++) {
            Game.coords[i + numPoints] = y[i];
        }
        Game.posX = Game.coords[0];
        Game.posY = Game.coords[numPoints];
    }

    /**
     * Advances the marker toward its next waypoint, accumulating elapsed time
     * until a whole pixel of movement is reached.
     * 
     * @param deltaTime time elapsed since the last update
     */
    public static final void movePath(long deltaTime) {
        int startX = Game.posX;
        int startY = Game.posY;
        int targetX, targetY;

        if (Game.flightState == 2) {
            targetX = Game.targetX;
            targetY = Game.targetY;
        } else if (Game.flightState == 1 && Game.pathIndex < 23) {
            targetX = Game.coords[Game.pathIndex + 1];
            targetY = Game.coords[24 + Game.pathIndex + 1];
        } else {
            targetX = startX;
            targetY = startY;
            // Past the last waypoint, the marker keeps the direction from the previous waypoint to
            // its current position. pathIndex must be at least 1 here.
            startX = Game.coords[Game.pathIndex - 1];
            startY = Game.coords[24 + Game.pathIndex - 1];
        }
        int dx = targetX - startX;
        int dy = targetY - startY;
        int angle = -Tools.atan2(dx, dy);
        int v0x = Tools.cos(angle) * Game.speed;
        int v0y = Tools.sin(angle) * -Game.speed;
        // Game.x and Game.y accumulate elapsed time until it adds up to at least one whole pixel.
        Game.x = (int) (Game.x + deltaTime);
        Game.y = (int) (Game.y + deltaTime);
        int movementX = (v0x * Game.x) / 1000 / 1000;
        int movementY = (v0y * Game.y) / 1000 / 1000;
        if (v0x / 1000 != 0) {
            // Gives back only the time spent on whole pixels, so the remainder carries over. For
            // example, v0x = 500000 and 5 ms give 2 pixels, which use 4 ms and leave 1 ms.
            Game.x -= (short) ((movementX * 1000) / (v0x / 1000));
        } else {
            // A velocity component under 1000 would divide by zero, so its accumulator is dropped.
            Game.x = 0;
        }
        if (v0y / 1000 != 0) {
            Game.y -= (short) ((movementY * 1000) / (v0y / 1000));
        } else {
            Game.y = 0;
        }
        if (movementX == 0 && movementY == 0) {
            return;
        }

        Game.posX += movementX;
        Game.posY += movementY;
        if (Game.flightState == 1 && Game.pathIndex < 23) {
            // Reaching the waypoint on either axis counts as passing it; the marker then snaps
            // onto the waypoint, and the time accumulators restart from zero.
            boolean passedTarget = (startX <= targetX && Game.posX >= targetX) || (startX >= targetX && Game.posX <= targetX)
                    || (startY <= targetY && Game.posY >= targetY) || (startY >= targetY && Game.posY <= targetY);
            if (passedTarget) {
                Game.x = 0;
                Game.y = 0;
                Game.posX = (short) targetX;
                Game.posY = (short) targetY;
                Game.pathIndex++;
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
        // Needs at least two points, since points[1] and h[n - 1] are read unconditionally.
        int n = points.length - 1;
        int[] h = new int[n + 1];
        int[] l = new int[n + 1];
        int[] z = new int[n + 1];
        h[0] = 500;
        for (int i = 1; i < n; i++) {
            h[i] = 1000000 / (4000 - h[i - 1]);
        }
        h[n] = 1000000 / (2000 - h[n - 1]);

        l[0] = 3 * (points[1] - points[0]) * h[0];
        for (int i = 1; i < n; i++) {
            // Forward sweep of a tridiagonal solve in thousandths; h holds the scaled pivots, e.g.
            // h[1] = 1000000 / (4000 - 500) = 285.
            l[i] = (3000 * (points[i + 1] - points[i - 1]) - l[i - 1]) * h[i] / 1000;
        }
        l[n] = (3000 * (points[n] - points[n - 1]) - l[n - 1]) * h[n] / 1000;

        z[n] = l[n];
        for (int j = n - 1; j >= 0; j--) {
            // Back substitution; z[i] ends up as the slope at key point i, scaled by 1000, and
            // feeds the b, c and d terms below.
            z[j] = (l[j] * 1000 - h[j] * z[j + 1]) / 1000;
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
                int b = z[i];
                int c = 3000 * (points[i + 1] - points[i]) - 2 * z[i] - z[i + 1];
                int d = 2000 * (points[i] - points[i + 1]) + z[i] + z[i + 1];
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
    public static final void drawScreen(Graphics g) {
        Game.fillBackground(g, 4771053);
        Game.drawBorder(g);
        if (Game.screenState == 0) {
            Game.drawBand(g, 96, 5, 2409164);
            Game.drawBand(g, 101, 5, 9748020);
            Game.drawBand(g, 106, 54, 11326036);
            Game.drawBand(g, 116, 40, 9748020);
            Game.drawBand(g, 121, 5, 14456364);
            Game.drawBand(g, 126, 22, 16035396);
            g.setClip(0, 0, 128, 160);
            Game.drawNumber(g, Tools.toPercent(Game.speed), 32, 10, true, 16737894, false, 0, 0, 0);
            Game.drawNumber(g, Tools.toPercent(Game.curvature), 57, 10, true, 16776960, false, 0, 0, 0);
            Game.drawNumber(g, Tools.toPercent(Game.counter), 83, 10, true, 65535, false, 0, 0, 0);
            // The sprite is only drawn when the panel stops short of x = 112.
            if (10 + Game.boxWidth <= 112) {
                Game.menuSprites[1].paint(g, 112, 137);
            }
            Game.drawPanel(g, 0, 10, 80, Game.boxWidth, 80, -1, 30);
            // Each swatch uses the same colour as the matching number drawn at the top.
            g.setColor(16737894);
            g.fillRect(20, 106, 5, 5);
            g.setColor(16776960);
            g.fillRect(20, 120, 5, 5);
            g.setColor(65535);
            g.fillRect(20, 133, 5, 5);
            Tools.drawText(g, 47, 31, 106, 6);
            Tools.drawText(g, 48, 31, 120, 6);
            Tools.drawText(g, 49, 31, 133, 6);
            Game.drawSoftkey(g, 64, 160, (byte) 0, 33);
            Game.drawValue(g, Game.bonus, 64, 151, 10, 1, -1);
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
            switch (Game.menuSprites[1].kind) {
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
            if (Game.poseFlag == 0) {
                Game.drawSprite(g, Game.menuSprites[1], 7, 6);
            } else {
                Game.drawSprite(g, Game.menuSprites[2], 7, 6);
            }
            Game.drawSprite(g, Game.menuSprites[0], 7, 6);
            // Anchor 3 is HCENTER | VCENTER, so the image is centred on the marker position.
            g.drawImage(Game.markerImage, Game.posX, Game.posY, 3);
            if (Game.flightState == 2) {
                Game.drawTarget(g, 42, 128);
            }
            Game.drawSoftkey(g, 128, 0, (byte) 1, 24);
            Game.drawValue(g, Game.goal, 102, 9, 3, 1, -1);
        }
    }
}
