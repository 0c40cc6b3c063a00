/*
 * Runs a MIDP game canvas: a frame loop with paced updates, key mapping, bitmap fonts,
 * word-wrapped localised text, PNG images assembled in memory from packed pixel blocks, sound
 * players, a record store, a scripted menu, and the screens for a prize wheel, turn intro,
 * loading, character selection, code entry and game end. Device keys become logical keys that
 * screens read through GameState. run spaces frames at least 65 ms apart, passes each delta to
 * GameState.updateState, then repaints through GameState.paintState. A font must be loaded before
 * any text is measured or drawn, and initBuffers must run before any sprite is built. All state is
 * static and shared by the screens, so each screen's setup, update, draw and release calls must
 * pair up.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    /**
     * Each row binds device key codes to one logical key: element 0 is the logical key and
     * elements 1 onward are the device codes that produce it, as keyPressed and keyReleased read
     * them.
     */
    public static int[][] keyMap;
    /**
     * Holds at most one logical key, since pushKey stops at one entry; a press made while one is
     * held is dropped until the first is released or cleared.
     */
    public static int[] pressedKeys = new int[1];
    public static int pressedKeyCount;
    private static boolean ignoreKeys = false;
    private static boolean skipNextKey = false;
    /**
     * Characters the loaded font knows; a character's position here is the byte stored in encoded
     * text and the index into every glyph metric array.
     */
    private static char[] charSet;
    private static int sheetIndex;
    private static int charSetSize;
    private static int glyphCount;
    /**
     * Advance given to the space character once a font has loaded.
     */
    private static byte glyphSpacing;
    /**
     * Glyph metrics are indexed by char-set position, not by file order; the advance is the drawn
     * width, and drawGlyphs and textWidth add a one-pixel gap to it.
     */
    private static byte[] glyphAdvance;
    private static byte[] glyphHeight;
    /**
     * Sheet coordinates are stored as bytes and read back with & 255, so they range from 0 to 255.
     */
    private static byte[] glyphSheetX;
    private static byte[] glyphSheetY;
    /**
     * Distance from the glyph's top edge down to the baseline; drawGlyph places the top at the
     * baseline y minus this value.
     */
    private static byte[] glyphBaseY;
    private static Image[] glyphImages;
    /**
     * Pixels from the top of a text line down to the baseline; drawGlyphs adds it to the caller's
     * top y.
     */
    private static int baseline;
    private static int fontHeight;
    /**
     * Each palette holds its colour triples followed by four CRC bytes, which buildPng copies
     * straight after the colours when no override is given.
     */
    private static byte[][] palettes;
    /**
     * styles[s][0] is a palette id followed by the colour triples to search for; styles[s][k], for
     * k of 1 or more, holds replacement triples aligned one byte lower than the search triples.
     */
    private static byte[][][] styles;
    /**
     * Output buffer for buildPng; pngPos is the next write index and pngChunkStart the first byte
     * of the chunk type whose CRC is written next.
     */
    private static byte[] pngBuffer;
    /**
     * One block read from a sprite file: byte 0 is the width, byte 1 the height, byte 2 a palette
     * id, and pixel indices start at byte 4, row by row.
     */
    private static byte[] pixelBuffer;
    private static int pngPos;
    private static int pngChunkStart;
    /**
     * Filled once by initCrcTable and read by crc32, so initBuffers must have run before any image
     * is built.
     */
    private static int[] crcTable;
    // PNG signature and IHDR chunk start; width and height are patched in at build time
    public static byte[] pngHeader = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0};
    // empty IEND chunk with its CRC
    public static byte[] pngTrailer = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
    /**
     * A word's trailing mark is stored as its 1-based position in this array, in bits 10 to 13 of
     * the line entry, with 0 meaning none.
     */
    private static char[] punctuation = {'.', ',', ';', ':', '?', '!'};
    private static char minChar;
    private static char maxChar;
    /**
     * Parsed text lines indexed by line id; each short is one word entry in the layout wordWidth
     * describes.
     */
    private static short[][] lineTable;
    private static int cachedWordCount;
    /**
     * Distinct encoded words, stored once and shared by every line that uses them; 1024 slots are
     * what a 10-bit index can reach.
     */
    private static byte[][] cachedWords;
    private static byte[] cachedWordWidths;
    private static byte spaceWidth;
    private static byte[][] punctGlyphs;
    private static byte[] punctAdvances;
    public static byte language;
    public static byte[][] languageNames;
    /**
     * Language each of the nine text pages was last loaded in, or -1, so loadTextPage can skip
     * pages that are already current.
     */
    private static byte[] pageLanguages = new byte[9];
    /**
     * sceneTable[scene][item] is one menu item: element 0 its id, element 1 set to 0 on load, then
     * the item's data shorts from the script.
     */
    private static short[][][] sceneTable;
    private static short stackTop;
    /**
     * A ring of six recent scenes used for going back; stackTop is the newest entry, or -1 when
     * the stack is empty.
     */
    private static short[] sceneStack;
    /**
     * Per scene, the value cancelAction uses when going back from it.
     */
    private static short[] backTargets;
    public static short[][] scene;
    public static int sceneId;
    /**
     * Selected item in the current scene; showMenu also sets it to each index in turn while the
     * items initialise.
     */
    public static int itemIndex;
    public static boolean confirmEnabled;
    public static boolean cancelEnabled;
    /**
     * -1 when no search for an enabled item is running; otherwise the index where the current
     * search began.
     */
    private static int searchStart = -1;
    public static byte menuScreen;
    /**
     * One saved media time shared by all players: stopPlayer writes it and resumePlayer seeks to
     * it.
     */
    private static long playbackPos = 0L;
    private static int currentPlayer = -1;
    private static int pendingPlayer = -1;
    /**
     * One slot per sound id; playerRefCounts counts loads, so a player loaded by several callers
     * is closed only by its last release.
     */
    public static Player[] players = new Player[41];
    private static boolean[] playerLooping = new boolean[41];
    private static byte[] playerRefCounts = new byte[41];
    /**
     * Player last started, or -1 when none; playing tells whether it is running.
     */
    public static int activePlayer = -1;
    public static boolean playing = false;
    // cosine of 0..90 degrees in 2 degree steps, scaled by 1000
    private static short[] trigTable = {1000, 999, 997, 994, 990, 984, 978, 970, 961, 951, 939, 927, 913, 898, 882, 866, 848, 829, 809, 788, 766, 743, 719, 694, 669, 642, 615, 587, 559, 529, 500, 469, 438, 406, 374, 342, 309, 275, 241, 207, 173, 139, 104, 69, 34, 0};
    public static boolean wheelInitialised;
    /**
     * Wheel phase: 0 waits with scrolling text, 1 spins at full speed, 2 slows to a stop, 5 shows
     * the result, 3 prepares the next challenge panel, and 4 grows and shows that panel.
     */
    private static byte phase;
    /**
     * Degrees the wheel turns per step; phase 2 lowers it by one each step.
     */
    private static int spinStep;
    private static int flipCount;
    private static byte[] challengeIds = new byte[2];
    private static byte challengeCount;
    private static byte[] bonusIds = new byte[2];
    private static byte bonusCount;
    /**
     * Wheel rotation in degrees, taken modulo 360 after each step.
     */
    private static int wheelAngle;
    private static int sliceAngle;
    private static int angleOffset;
    /**
     * Degrees still to turn at full speed before slowing starts, chosen so the wheel stops on the
     * target angle.
     */
    private static int targetDelta;
    private static boolean stopping;
    /**
     * Per slot: -1 empty, 0 the marker, 1 a challenge, 2 a bonus; slotValues holds the challenge
     * or bonus id.
     */
    private static byte[] slotStates;
    private static byte[] slotValues;
    /**
     * slotAngles are fixed offsets within the wheel, slotPositions are those offsets plus
     * wheelAngle, and slotCenters are the screen points drawn from the positions.
     */
    private static int[] slotAngles;
    private static int[] slotPositions;
    private static int[][] slotCenters;
    private static int[] wheelColors;
    private static int[] challengeColors;
    /**
     * Slice colours taken in order for challenge and bonus slots; the marker slot always takes
     * entry 3.
     */
    private static int[] paletteColors = {12845056, 6627280, 4691741, 16767006};
    private static int panelWidth;
    private static int panelHeight;
    private static int fullPanelWidth;
    private static int fullPanelHeight;
    private static int panelX;
    private static int panelY;
    private static int homeX;
    private static int homeY;
    private static int labelX;
    private static int labelY;
    private static int labelAnchor;
    private static boolean blink;
    private static int challengeTextId;
    private static byte panelWidthStep;
    private static byte panelHeightStep;
    /**
     * Panel animation step: 0 to 9 grow, 10 snaps to full size, and above 10 the panel contents
     * show.
     */
    private static byte growStep;
    private static byte activeSlot;
    private static byte flipSide;
    private static long frameTime;
    private static long scrollTime;
    private static long phaseTime;
    private static int statusX;
    private static String statusText;
    private static int statusWidth;
    private static int titleBoxHeight;
    public static byte screenType;
    private static long lastTick;
    private static long prevTick;
    public static boolean loading;
    private static int progress;
    private static int codeBoxHeight;
    private static int codePanelHeight;
    private static int digitHeight;
    private static int digitWidth;
    private static int codeX;
    public static int codeValue;
    private static boolean newHighScore;
    private static int highScoreY;
    public static byte[] visibleGames;
    public static byte[] pinnedGames;
    public static int roundCounter;
    private static Image[] hubImages = new Image[2];
    public static Image markerImage;
    private static Image challengeImage;
    public static int[] playerChallenges;
    /**
     * One row per game (14 in all). Columns 0 to 2 are the modes a game supports, and column 3
     * marks the games shuffleGames puts into the run order.
     */
    public static boolean[][] allowedModes = {new boolean[]{true, false, true, true}, new boolean[]{true, false, false, false}, new boolean[]{false, true, false, true}, new boolean[]{true, true, true, true}, new boolean[]{true, false, false, false}, new boolean[]{true, false, true, true}, new boolean[]{true, false, true, true}, new boolean[]{true, false, true, true}, new boolean[]{true, false, true, true}, new boolean[]{false, true, false, true}, new boolean[]{true, false, false, true}, new boolean[]{true, false, true, true}, new boolean[]{false, true, false, true}, new boolean[]{true, false, true, true}};
    public static byte[] chosenPlayerOrder = {1, 0, -1, -1, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0};
    /**
     * Per game and mode: 1 still to play, 0 already played, -1 not available in this setup.
     */
    private static byte[][] modesLeft = new byte[14][3];
    private static byte lastPinnedGame;
    /**
     * Indexed by game, then mode, then challenge id 0 to 4; an empty array marks a mode the game
     * lacks.
     */
    private static boolean[][][] allowedChallenges = {
            new boolean[][]{new boolean[]{true, true, true, true, true}, new boolean[0], new boolean[]{true, true, false, false, false}},
            new boolean[][]{new boolean[]{false, true, false, true, true}, new boolean[0], new boolean[0]},
            new boolean[][]{new boolean[0], new boolean[]{true, true, false, false, false}, new boolean[0]},
            new boolean[][]{new boolean[]{true, true, true, true, true}, new boolean[]{true, true, false, false, false}, new boolean[]{true, true, false, false, false}},
            new boolean[][]{new boolean[]{false, false, false, true, true}, new boolean[0], new boolean[0]},
            new boolean[][]{new boolean[]{true, true, true, true, true}, new boolean[0], new boolean[]{true, true, false, false, false}},
            new boolean[][]{new boolean[]{true, true, true, true, true}, new boolean[0], new boolean[]{true, true, false, false, false}},
            new boolean[][]{new boolean[]{true, true, true, false, false}, new boolean[0], new boolean[]{true, true, false, false, false}},
            new boolean[][]{new boolean[]{true, true, true, true, true}, new boolean[0], new boolean[]{true, true, false, false, false}},
            new boolean[][]{new boolean[0], new boolean[]{true, true, false, false, false}, new boolean[0]},
            new boolean[][]{new boolean[]{false, true, false, false, false}, new boolean[0], new boolean[0]},
            new boolean[][]{new boolean[]{true, true, true, true, true}, new boolean[0], new boolean[]{true, true, false, false, false}},
            new boolean[][]{new boolean[0], new boolean[]{true, true, false, false, false}, new boolean[0]},
            new boolean[][]{new boolean[]{true, true, true, false, false}, new boolean[0], new boolean[]{true, true, true, false, false}}};
    private static byte previousGame;
    private static byte previousMode;
    public static byte modeFlag;
    public static boolean paused;
    public static boolean soundOn;
    /**
     * Set by the constructor; createPlayer registers it as the listener of each player it creates.
     */
    public static GameCanvas instance;
    public static boolean running = true;
    public static boolean repaintEnabled = true;
    public static long frameStart;
    public static long frameNow = System.currentTimeMillis();
    public static boolean resumed;

    /**
     * Adds the key only while the one-entry list is empty, so a held key blocks later presses.
     */
    private static final void pushKey(int key) {
        if (pressedKeyCount < 1) {
            pressedKeys[pressedKeyCount] = key;
            pressedKeyCount++;
        }
    }

    /**
     * Removes every occurrence of key and shifts the remaining entries down. i is stepped
     * back after a removal so the entry that moved into slot i is checked too.
     */
    private static final void removeKey(int key) {
        int i = 0;
        while (i < pressedKeyCount) {
            if (pressedKeys[i] == key) {
                System.arraycopy(pressedKeys, i + 1, pressedKeys, i, (pressedKeyCount - 1) - i);
                if (pressedKeyCount > 0) {
                    pressedKeyCount--;
                }
                i--;
            }
            i++;
        }
    }

    /**
     * Swallows one press after skipNextKey, then maps the device code to a logical key through
     * keyMap and queues it; codes with no row, or no keyMap at all, are dropped.
     */
    public final void keyPressed(int key_code) {
        if (skipNextKey) {
            skipNextKey = false;
            return;
        }
        if (ignoreKeys) {
            clearKeys();
            return;
        }
        boolean found = false;
        int mappedKey = -1;
        if (keyMap == null) {
            return;
        }
        // Breaking out of both loops at the first match means a code listed in two rows maps to
        // the earlier row.
        for (int row = 0; row < keyMap.length; row++) {
            for (int slot = 1; slot < keyMap[row].length; slot++) {
                if (key_code == keyMap[row][slot]) {
                    found = true;
                    mappedKey = keyMap[row][0];
                    break;
                }
            }
            if (found) {
                break;
            }
        }
        if (mappedKey != -1) {
            pushKey(mappedKey);
        }
    }

    /**
     * Repeats keyPressed's lookup and takes the mapped key back off the list, so a key counts as
     * held from press to release.
     */
    public final void keyReleased(int key_code) {
        if (ignoreKeys) {
            clearKeys();
            return;
        }
        boolean found = false;
        int mappedKey = -1;
        if (keyMap == null) {
            return;
        }
        for (int row = 0; row < keyMap.length; row++) {
            for (int slot = 1; slot < keyMap[row].length; slot++) {
                if (key_code == keyMap[row][slot]) {
                    found = true;
                    mappedKey = keyMap[row][0];
                    break;
                }
            }
            if (found) {
                break;
            }
        }
        if (mappedKey != -1) {
            removeKey(mappedKey);
        }
    }

    public static final void clearKeys() {
        pressedKeyCount = 0;
        pressedKeyCount = 0;
    }

    /**
     * Rows must follow the layout keyPressed expects; the array is kept as given, not copied.
     */
    public static final void setKeyMap(int[][] map) {
        keyMap = map;
    }

    /**
     * Arrays are sized from glyphCount, so it must be set first; only one sheet image slot exists,
     * and sheetIndex selects it.
     */
    private static final void allocateGlyphs() {
        glyphAdvance = new byte[glyphCount];
        glyphHeight = new byte[glyphCount];
        glyphSheetX = new byte[glyphCount];
        glyphSheetY = new byte[glyphCount];
        glyphBaseY = new byte[glyphCount];
        glyphImages = new Image[1];
    }

    /**
     * Keeps an image that is already loaded; a failed load leaves the slot null.
     */
    private static final void loadGlyphImage(String sheet_path, int index) {
        if (glyphImages[index] == null) {
            try {
                glyphImages[index] = Image.createImage(sheet_path);
            } catch (IOException e) {
            }
        }
    }

    /**
     * Reads glyph records from the manifest stream, after the font header that loadFont has
     * already read.
     */
    private static final void readGlyphs(String sheet_path, int index, DataInputStream is) {
        try {
            // The arrays get one entry more than the records read, which the space that loadFont
            // looks up afterwards can take if the records lack it.
            glyphCount = is.readShort() + 1;
            // Must follow the glyphCount update, as clearFont sizes the arrays from it and reseeds
            // the char set.
            clearFont();
            for (int i = 1; i < glyphCount; i++) {
                // charIndex appends unseen characters, so metrics land at char-set positions; '0'
                // to '9' already hold positions 0 to 9.
                int char_set_index = charIndex(is.readChar());
                glyphAdvance[char_set_index] = is.readByte();
                glyphHeight[char_set_index] = is.readByte();
                glyphSheetX[char_set_index] = is.readByte();
                glyphSheetY[char_set_index] = is.readByte();
                glyphBaseY[char_set_index] = is.readByte();
            }
        } catch (IOException e) {
        }
        // The sheet image is loaded even when reading the records failed.
        loadGlyphImage(sheet_path, index);
    }

    /**
     * Draws one glyph by clipping the whole sheet image down to that glyph's cell.
     */
    private static final void drawGlyph(Graphics g, int char_set_index, int x, int y) {
        int top = y - glyphBaseY[char_set_index];
        byte width = glyphAdvance[char_set_index];
        byte h = glyphHeight[char_set_index];
        int sheetX = glyphSheetX[char_set_index] & 255;
        int sheetY = glyphSheetY[char_set_index] & 255;
        // A zero-height glyph, such as the space, draws nothing; its advance still spaces the
        // text.
        if (h == 0) {
            return;
        }
        // Intersects the glyph box with the current clip. Example: a clip at x 0 with width 128
        // and a glyph at x 120 with advance 10 give glyphX 120 and glyphW 8.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int glyphX = x;
        int glyphY = top;
        boolean skip = false;
        // glyphX and glyphY move to the clip edge when the clip starts inside the glyph; a clip
        // starting past the glyph's right or bottom edge skips it.
        if (x <= clipX && clipX < x + width) {
            glyphX = clipX;
        } else if (clipX >= x + width) {
            skip = true;
        }
        if (top <= clipY && clipY < top + h) {
            glyphY = clipY;
        } else if (clipY >= top + h) {
            skip = true;
        }
        // Also skips a clip lying wholly to the left of or above the glyph.
        if (clipX + clipW < x || clipY + clipH < top) {
            skip = true;
        }
        int glyphW = x + width <= clipX + clipW ? (x + width) - glyphX : (clipX + clipW) - glyphX;
        int glyphH = top + h <= clipY + clipH ? (top + h) - glyphY : (clipY + clipH) - glyphY;
        if (skip) {
            return;
        }
        g.setClip(glyphX, glyphY, glyphW, glyphH);
        // The sheet is shifted so the glyph's cell lands on (x, top).
        g.drawImage(glyphImages[sheetIndex], x - sheetX, top - sheetY, Graphics.TOP | Graphics.LEFT);
        // Restores the caller's clip so later drawing is unaffected.
        g.setClip(clipX, clipY, clipW, clipH);
    }

    private static final void resetGlyphBuffers() {
        glyphImages = new Image[1];
        glyphAdvance = new byte[glyphCount];
        glyphHeight = new byte[glyphCount];
        glyphSheetX = new byte[glyphCount];
        glyphSheetY = new byte[glyphCount];
        glyphBaseY = new byte[glyphCount];
    }

    /**
     * Seeds '0' to '9' at indices 0 to 9, so drawNumber can use digit values as glyph indices; a
     * font with fewer than ten glyphs gets no seed.
     */
    private static final void initCharSet() {
        charSet = new char[glyphCount];
        if (glyphCount >= 10) {
            for (int i = 0; i < 10; i++) {
                charSet[i] = (char) (48 + i);
            }
            charSetSize = 10;
        }
    }

    /**
     * Linear search; an unseen character is appended and its new index returned.
     */
    private static final int charIndex(char c) {
        for (int i = 0; i < charSetSize; i++) {
            if (charSet[i] == c) {
                return i;
            }
        }
        charSet[charSetSize] = c;
        charSetSize++;
        return charSetSize - 1;
    }

    /**
     * Does nothing until a glyph count is known; otherwise gives fresh metric arrays, a reseeded
     * char set and sheet 0.
     */
    public static final void clearFont() {
        if (glyphCount == 0) {
            return;
        }
        allocateGlyphs();
        initCharSet();
        sheetIndex = 0;
        resetGlyphBuffers();
    }

    /**
     * Manifest layout: line height, baseline offset and space advance as bytes, then the glyph
     * count and records. Any failure is swallowed and leaves the font as far as it got.
     */
    public static final void loadFont(String manifest_path, String sheet_path, int index) {
        try {
            DataInputStream is = new DataInputStream(Class.forName("M").getResourceAsStream(manifest_path));
            byte lineHeight = is.readByte();
            byte baselineOffset = is.readByte();
            glyphSpacing = is.readByte();
            baseline = baselineOffset;
            fontHeight = lineHeight;
            readGlyphs(sheet_path, index, is);
            // The space is found or added after the records and gets glyphSpacing as its advance.
            int char_set_index = charIndex(' ');
            glyphAdvance[char_set_index] = glyphSpacing;
            is.close();
        } catch (Exception e) {
        }
    }

    /**
     * Font 2, for example, reads "/fn2" for the metrics and "/fn2.png" for the sheet.
     */
    public static final void loadFontById(int font_id, int index) {
        loadFont(new StringBuffer().append("/fn").append(font_id).toString(), new StringBuffer().append("/fn").append(font_id).append(".png").toString(), index);
    }

    /**
     * Drops the font; charSetSize goes back to the ten digits initCharSet seeds. A font must be
     * loaded again before any text is drawn or measured.
     */
    public static final void unloadFont() {
        glyphImages = null;
        glyphAdvance = null;
        glyphHeight = null;
        glyphSheetX = null;
        glyphSheetY = null;
        glyphBaseY = null;
        charSet = null;
        sheetIndex = 0;
        charSetSize = 10;
    }

    /**
     * text holds char-set indices; y is the top of the line, and baseline is added to reach the
     * glyph baseline. Each glyph is followed by a one-pixel gap.
     */
    public static final void drawGlyphs(Graphics g, byte[] text, int x, int y) {
        int drawX = x;
        int baseY = y + baseline;
        for (int i = 0; i < text.length; i++) {
            drawGlyph(g, text[i], drawX, baseY);
            drawX += glyphAdvance[text[i]] + 1;
        }
    }

    /**
     * Vertical anchor bits are tested before horizontal ones, and among each group the first
     * match wins.
     */
    public static final void drawAligned(Graphics g, byte[] text, int x, int y, int anchor) {
        int drawX = x;
        int drawY = y;
        // Example: baseline 8, y 50 and BASELINE give drawY 42, and drawGlyphs adds the 8 back so
        // the baseline lies on 50. TOP and LEFT need no case.
        if ((anchor & Graphics.BASELINE) != 0) {
            drawY = y - baseline;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            drawY = y - getFontHeight();
        } else if ((anchor & Graphics.VCENTER) != 0) {
            drawY = y - (getFontHeight() >> 1);
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            // Centres on x using the full width, which includes the final one-pixel gap.
            drawX = x - (textWidth(text) >> 1);
        } else if ((anchor & Graphics.RIGHT) != 0) {
            drawX = x - textWidth(text);
        }
        drawGlyphs(g, text, drawX, drawY);
    }

    public static final void drawNumber(Graphics g, int n, int x, int y, int anchor) {
        byte[] text;
        // Zero gets its own case because the digit loop below finds no digits in it.
        if (n == 0) {
            text = new byte[1];
            text[0] = 0;
        } else {
            int digitCount = 0;
            // Counts the digits, e.g. n = 305 gives digitCount = 3, then fills them from the last
            // one: 5, 0, 3 are written right to left.
            for (int remaining = n; remaining > 0; remaining /= 10) {
                digitCount++;
            }
            text = new byte[digitCount];
            int remaining = n;
            for (int i = digitCount - 1; i >= 0; i--) {
                text[i] = (byte) (remaining % 10);
                remaining /= 10;
            }
        }
        drawAligned(g, text, x, y, anchor);
    }

    public static final void drawText(Graphics g, String text, int x, int y, int anchor) {
        drawAligned(g, encodeText(text), x, y, anchor);
    }

    /**
     * Sums advance plus one for each glyph, so the trailing gap is included; advances 5 and 6 give
     * 13. Null text, which encodeText returns for unknown characters, measures 0.
     */
    public static final int textWidth(byte[] text) {
        if (text == null) {
            return 0;
        }
        int length = text.length;
        int width = 0;
        for (int i = 0; i < length; i++) {
            width += glyphAdvance[text[i]] + 1;
        }
        return width;
    }

    public static final int getFontHeight() {
        return fontHeight;
    }

    /**
     * Maps each character to its char-set index. The whole result is null as soon as one character
     * is missing from the char set.
     */
    public static final byte[] encodeText(String text) {
        char[] chars = text.toCharArray();
        int length = chars.length;
        byte[] indices = new byte[length];
        for (int i = 0; i < length; i++) {
            int j = 0;
            while (true) {
                if (j < charSetSize) {
                    if (chars[i] != charSet[j]) {
                        j++;
                    } else {
                        indices[i] = (byte) (j & 255);
                        break;
                    }
                } else {
                    break;
                }
            }
            // j equals charSetSize only when the search ran past the end without a match.
            if (j == charSetSize) {
                return null;
            }
        }
        return indices;
    }

    /**
     * Inverse of encodeText; null gives an empty string.
     */
    public static final String decodeText(byte[] indices) {
        if (indices == null) {
            return "";
        }
        int length = indices.length;
        char[] text = new char[length];
        for (int i = 0; i < length; i++) {
            text[i] = charSet[indices[i]];
        }
        return new String(text);
    }

    /**
     * Two nulls are not equal and arrays of different length fail at once; otherwise bytes are
     * compared from the end, and setting i to -1 ends the loop at the first difference.
     */
    public static final boolean bytesEqual(byte[] a, byte[] b) {
        if (a == null || b == null) {
            return false;
        }
        int length = a.length;
        if (length != b.length) {
            return false;
        }
        boolean equal = true;
        for (int i = length - 1; i >= 0; i--) {
            if (a[i] != b[i]) {
                equal = false;
                i = -1;
            }
        }
        return equal;
    }

    /**
     * Builds the lookup table once: each byte value goes through eight right shifts and is XORed
     * with the constant whenever the bit shifted out is 1.
     */
    private static final void initCrcTable() {
        int next;
        if (crcTable != null) {
            return;
        }
        crcTable = new int[256];
        for (int value = 0; value < 256; value++) {
            int crc = value;
            for (int k = 7; k >= 0; k--) {
                if ((crc & 1) != 0) {
                    next = (crc >>> 1) ^ -306674912;
                } else {
                    next = crc >>> 1;
                }
                crc = next;
            }
            crcTable[value] = crc;
        }
    }

    /**
     * Reads "/Pal.bin" once: a count byte, then for each palette a length short and that many
     * bytes. Failures are swallowed and can leave palettes partly filled.
     */
    private static final void loadPalettes() {
        if (palettes != null) {
            return;
        }
        try {
            DataInputStream is = new DataInputStream(Class.forName("M").getResourceAsStream("/Pal.bin"));
            palettes = new byte[is.read()][];
            for (int i = 0; i < palettes.length; i++) {
                byte[] palette = new byte[is.readShort()];
                palettes[i] = palette;
                int offset = 0;
                int bytesToRead = palettes[i].length;
                // Reads until the palette is full, offset advancing by each read's count.
                while (true) {
                    int currentRead = is.read(palettes[i], offset, bytesToRead);
                    offset += currentRead;
                    if (currentRead >= bytesToRead) {
                        break;
                    }
                    bytesToRead -= currentRead;
                }
            }
            is.close();
        } catch (Exception e) {
        }
    }

    /**
     * Reads "/Sty.bin" once: a set count, then per set an array count and a length byte, then the
     * arrays, the first one byte longer for its palette id.
     */
    private static final void loadStyles() {
        if (styles != null) {
            return;
        }
        try {
            DataInputStream is = new DataInputStream(Class.forName("M").getResourceAsStream("/Sty.bin"));
            styles = new byte[is.read()][][];
            for (int i = 0; i < styles.length; i++) {
                styles[i] = new byte[is.read()][];
                int setLength = is.read();
                for (int j = 0; j < styles[i].length; j++) {
                    int offset = 0;
                    int bytesToRead = setLength;
                    if (j == 0) {
                        bytesToRead = setLength + 1;
                    }
                    styles[i][j] = new byte[bytesToRead];
                    while (true) {
                        int currentRead = is.read(styles[i][j], offset, bytesToRead);
                        offset += currentRead;
                        if (currentRead >= bytesToRead) {
                            break;
                        }
                        bytesToRead -= currentRead;
                    }
                }
            }
            is.close();
        } catch (Exception e) {
        }
    }

    /**
     * Copies the palette without its CRC bytes and recolours the copy. Each override packs a style
     * id in its high byte and a replacement set in its low byte; -1 means no override.
     */
    private static byte[] applyPalette(byte palId, short[] overrides) {
        byte[] out = new byte[palettes[palId].length - 4];
        System.arraycopy(palettes[palId], 0, out, 0, out.length);
        for (int i = 0; i < overrides.length; i++) {
            if (overrides[i] != -1) {
                int styleId = (overrides[i] >>> 8) & 255;
                short replacement = overrides[i];
                byte[] style = styles[styleId][0];
                if (style[0] == palId) {
                    // Low byte 0 selects styles[s][1], because array 0 is the search list.
                    byte[] colors = styles[styleId][(replacement & 255) + 1];
                    // Each search triple at j is matched against every palette colour, and a hit
                    // takes the replacement from colors at j - 1. A colour written earlier can be
                    // matched again by a later triple.
                    for (int j = 1; j < style.length - 1; j += 3) {
                        for (int k = 0; k < out.length; k += 3) {
                            if (out[k] == style[j] && out[k + 1] == style[j + 1] && out[k + 2] == style[j + 2]) {
                                System.arraycopy(colors, j - 1, out, k, 3);
                            }
                        }
                    }
                }
            }
        }
        return out;
    }

    /**
     * Writes the low 32 bits big-endian, the byte order PNG lengths and checksums use.
     */
    private static final void writePngInt(long value) {
        pngBuffer[pngPos] = (byte) ((value >>> 24) & 255);
        pngPos++;
        pngBuffer[pngPos] = (byte) ((value >>> 16) & 255);
        pngPos++;
        pngBuffer[pngPos] = (byte) ((value >>> 8) & 255);
        pngPos++;
        pngBuffer[pngPos] = (byte) (value & 255);
        pngPos++;
    }

    /**
     * Table-driven CRC as PNG chunks carry it: start at -1, one lookup per byte, invert at the
     * end. The mask returns it as a non-negative long for writePngInt.
     */
    private static long crc32(byte[] data, int start, int length) {
        int crc = -1;
        for (int i = length - 1; i >= 0; i--) {
            crc = crcTable[(crc ^ data[start]) & 255] ^ (crc >>> 8);
            start++;
        }
        return ((long) (crc ^ -1)) & 4294967295L;
    }

    // Builds an indexed PNG from the pixel buffer, optionally recoloured and flipped/rotated
    private static final Image buildPng(byte replacePal, short[] overrides, byte transform) {
        int w = pixelBuffer[0] & 255;
        int h = pixelBuffer[1] & 255;
        byte pal = replacePal;
        // -1 takes the palette id from pixel byte 2, and a block that also holds -1 uses palette
        // 0.
        if (replacePal == -1) {
            pal = pixelBuffer[2];
        }
        if (pal == -1) {
            pal = 0;
        }
        // Bits 4 and 16 mark the quarter-turn transforms 4, 5, 6, 16, 17 and 18, which swap the
        // output width and height.
        if ((transform & 20) != 0) {
            int tmp = w;
            w = h;
            h = tmp;
        }
        int paletteLen = palettes[pal].length - 4;
        // Only the low byte of each big-endian size field is patched, as pixel blocks store their
        // sizes in one byte.
        System.arraycopy(pngHeader, 0, pngBuffer, 0, pngHeader.length);
        pngBuffer[19] = (byte) w;
        pngBuffer[23] = (byte) h;
        pngPos = 29;
        // CRC over the header chunk's type and 13 data bytes, buffer bytes 12 to 28; pngPos 29 is
        // just past them.
        writePngInt(crc32(pngBuffer, 12, 17));
        // Palette chunk: length, type, colours, CRC. Without overrides the resource's stored CRC
        // is copied with the colours, while recoloured bytes need a freshly computed CRC.
        writePngInt(paletteLen);
        pngChunkStart = pngPos;
        writePngInt(1347179589);
        if (overrides == null) {
            System.arraycopy(palettes[pal], 0, pngBuffer, pngPos, paletteLen + 4);
            pngPos += paletteLen + 4;
        } else {
            byte[] palData = applyPalette(pal, overrides);
            System.arraycopy(palData, 0, pngBuffer, pngPos, paletteLen);
            pngPos += paletteLen;
            writePngInt(crc32(pngBuffer, pngChunkStart, pngPos - pngChunkStart));
        }
        // A one-byte chunk follows, its single data byte 0, with a computed CRC.
        writePngInt(1L);
        pngChunkStart = pngPos;
        writePngInt(1951551059);
        pngBuffer[pngPos] = 0;
        pngPos++;
        writePngInt(crc32(pngBuffer, pngChunkStart, pngPos - pngChunkStart));
        // Each row is a filter byte 0 plus w index bytes, so 16 by 10 gives 170 bytes, sent as one
        // uncompressed deflate block.
        int compressedLen = (w + 1) * h;
        // The extra 11 bytes are the two zlib header bytes, the five-byte stored-block header and
        // the four-byte Adler-32 after the data.
        writePngInt(11 + compressedLen);
        pngChunkStart = pngPos;
        writePngInt(1229209940);
        pngBuffer[pngPos] = 120;
        pngPos++;
        pngBuffer[pngPos] = -38;
        pngPos++;
        // Block header: final-block flag 1, the length's low and high bytes, then the same two
        // bytes inverted; at each inversion pngPos - 2 points back at the matching length byte.
        pngBuffer[pngPos] = 1;
        pngPos++;
        pngBuffer[pngPos] = (byte) (compressedLen & 255);
        pngPos++;
        pngBuffer[pngPos] = (byte) ((compressedLen >>> 8) & 255);
        pngPos++;
        pngBuffer[pngPos] = (byte) (pngBuffer[pngPos - 2] ^ -1);
        pngPos++;
        pngBuffer[pngPos] = (byte) (pngBuffer[pngPos - 2] ^ -1);
        pngPos++;
        // Start of the filter and pixel bytes that the Adler-32 covers.
        int dataStart = pngPos;
        // Untransformed rows are copied as they are, then the eight bytes stored after the pixels
        // are copied as Adler-32 and CRC; no checksum is computed on this path, so the resource
        // must hold values that fit these bytes.
        if (transform == 0) {
            int sourcePos = 4;
            for (int y = 0; y < h; y++) {
                pngBuffer[pngPos++] = 0;
                System.arraycopy(pixelBuffer, sourcePos, pngBuffer, pngPos, w);
                pngPos += w;
                sourcePos += w;
            }
            System.arraycopy(pixelBuffer, sourcePos, pngBuffer, pngPos, 8);
            pngPos += 8;
        } else if (transform == 2) {
            for (int y = 0; y < h; y++) {
                int sourcePos = (((y + 1) * w) - 1) + 4;
                pngBuffer[pngPos++] = 0;
                for (int i = 0; i < w; i++) {
                    pngBuffer[pngPos++] = pixelBuffer[sourcePos--];
                }
            }
        } else if (transform == 1) {
            for (int y = 0; y < h; y++) {
                pngBuffer[pngPos++] = 0;
                System.arraycopy(pixelBuffer, ((h - y) - 1) * w + 4, pngBuffer, pngPos, w);
                pngPos += w;
            }
        } else if (transform == 4) {
            int sourceStart = ((w - 1) * h) + 4;
            for (int y = 0; y < h; y++) {
                int sourcePos = sourceStart + y;
                pngBuffer[pngPos++] = 0;
                for (int i = 0; i < w; i++) {
                    pngBuffer[pngPos++] = pixelBuffer[sourcePos];
                    sourcePos -= h;
                }
            }
        } else if (transform == 8 || transform == 3) {
            for (int y = 0; y < h; y++) {
                int sourcePos = (((h - y) * w) - 1) + 4;
                pngBuffer[pngPos++] = 0;
                for (int i = 0; i < w; i++) {
                    pngBuffer[pngPos++] = pixelBuffer[sourcePos--];
                }
            }
        } else if (transform == 16) {
            int sourceStart = h + 4 - 1;
            for (int y = 0; y < h; y++) {
                int sourcePos = sourceStart - y;
                pngBuffer[pngPos++] = 0;
                for (int i = 0; i < w; i++) {
                    pngBuffer[pngPos++] = pixelBuffer[sourcePos];
                    sourcePos += h;
                }
            }
        } else if (transform == 6 || transform == 17) {
            int sourceStart = h * w + 4 - 1;
            for (int y = 0; y < h; y++) {
                int sourcePos = sourceStart - y;
                pngBuffer[pngPos++] = 0;
                for (int i = 0; i < w; i++) {
                    pngBuffer[pngPos++] = pixelBuffer[sourcePos];
                    sourcePos -= h;
                }
            }
        } else if (transform == 5 || transform == 18) {
            for (int y = 0; y < h; y++) {
                int sourcePos = 4 + y;
                pngBuffer[pngPos++] = 0;
                for (int i = 0; i < w; i++) {
                    pngBuffer[pngPos++] = pixelBuffer[sourcePos];
                    sourcePos += h;
                }
            }
        }
        if (transform != 0) {
            // Adler-32 of the stored block followed by the IDAT CRC
            int sumA = 1;
            int sumB = 0;
            for (int i = 0; i < compressedLen; i++) {
                // Both sums stay modulo 65521 and sumA starts at 1, as Adler-32 requires.
                sumA = (sumA + (pngBuffer[dataStart + i] & 255)) % 65521;
                sumB = (sumA + sumB) % 65521;
            }
            writePngInt((sumB << 16) | sumA);
            writePngInt(crc32(pngBuffer, pngChunkStart, pngPos - pngChunkStart));
        }
        // Ends with the fixed end chunk.
        System.arraycopy(pngTrailer, 0, pngBuffer, pngPos, pngTrailer.length);
        pngPos += pngTrailer.length;
        // pngBuffer is overwritten by the next call, so only the returned Image keeps this
        // picture.
        return Image.createImage(pngBuffer, 0, pngPos);
    }

    public static final void initDefaultBuffers() {
        initBuffers(7000);
    }

    /**
     * Loads palettes and styles and sizes both buffers on the first call only; later calls keep
     * the existing buffers whatever size they ask for. Must run before loadSprite, loadSprites or
     * buildPng.
     */
    public static final void initBuffers(int pngBufferSize) {
        loadPalettes();
        loadStyles();
        if (pngBuffer == null) {
            // The extra 861 bytes are room for the chunks buildPng writes around the pixel data.
            pngBuffer = new byte[pngBufferSize + 861];
        }
        if (pixelBuffer == null) {
            pixelBuffer = new byte[pngBufferSize];
        }
        initCrcTable();
    }

    /**
     * resId packs a file number in its high byte and an image number in its low byte.
     */
    public static final Image loadSprite(short resId, byte replacePal, short[] overrides, byte transform) {
        int fileIndex = (resId >>> 8) & 255;
        int imageIndex = resId & 255;
        try {
            // Files 1 to 9 get a leading zero, so file 3 reads "/03" and file 12 reads "/12".
            String prefix = (fileIndex <= 0 || fileIndex >= 10) ? new StringBuffer().append("/").append(fileIndex).append("").toString() : new StringBuffer().append("/0").append(fileIndex).append("").toString();
            DataInputStream is = new DataInputStream(Class.forName("M").getResourceAsStream(prefix));
            // Skips the first byte and imageIndex table entries, reads this image's offset, then
            // skips the rest; delta counts bytes already consumed. Example: imageIndex 3 skips 7,
            // reads bytes 7 and 8, gets delta 9 and skips offset - 9.
            int delta = (int) is.skip(1 + (2 * imageIndex)) + 2;
            is.skip(is.readUnsignedShort() - delta);
            int pixelsOffset = 0;
            // A length short precedes the block, and the loop reads until that many bytes are in
            // pixelBuffer.
            int bytesToRead = is.readShort();
            while (true) {
                int bytesRead = is.read(pixelBuffer, pixelsOffset, bytesToRead);
                pixelsOffset += bytesRead;
                if (bytesRead >= bytesToRead) {
                    break;
                }
                bytesToRead -= bytesRead;
            }
            is.close();
        } catch (Exception e) {
        }
        // Runs even if reading failed, on whatever pixelBuffer holds.
        return buildPng(replacePal, overrides, transform);
    }

    /**
     * Builds every requested image that is still null, reading the file forward only.
     * imageLayers[imageId] holds the pixel block, the transform, the style id and the style set.
     * Consecutive ids that share a block decode it just once.
     */
    public static final Image[] loadSprites(byte spriteFile, Image[] images, short[] imageIds, short[][] imageLayers, byte paletteId, short[] overrideColors) {
        try {
            String prefix = (spriteFile <= 0 || spriteFile >= 10) ? new StringBuffer().append("/").append((int) spriteFile).append("").toString() : new StringBuffer().append("/0").append((int) spriteFile).append("").toString();
            DataInputStream is = new DataInputStream(Class.forName("M").getResourceAsStream(prefix));
            is.skip(1L);
            // The first table entry, bytes 1 and 2, gives block 0's offset; 3 bytes have been read
            // by then.
            is.skip(is.readUnsignedShort() - 3);
            int chunkIndex = 0;
            short prevImage = -1;
            for (int i = 0; i < imageIds.length; i++) {
                short imageId = imageIds[i];
                if (imageId != -1 && images[imageId] == null) {
                    // The stream only moves forward, so ids must come in ascending block order; a
                    // block already passed cannot be reached.
                    if (imageLayers[imageId][0] != prevImage) {
                        prevImage = imageLayers[imageId][0];
                        // A skipped block is its length short, read here, then that many bytes.
                        while (chunkIndex != prevImage) {
                            is.skip(is.readShort());
                            chunkIndex++;
                        }
                        int pixelsOffset = 0;
                        int bytesToRead = is.readShort();
                        while (true) {
                            int bytesRead = is.read(pixelBuffer, pixelsOffset, bytesToRead);
                            pixelsOffset += bytesRead;
                            if (bytesRead >= bytesToRead) {
                                break;
                            }
                            bytesToRead -= bytesRead;
                        }
                        chunkIndex++;
                    }
                    short imageTransform = imageLayers[imageId][1];
                    short[] overrides = overrideColors;
                    // Used only when the call gives no override list; style id and set are packed
                    // as applyPalette expects, so style 2 with set 1 gives 513.
                    if (overrideColors == null && imageLayers[imageId][2] != -1 && imageLayers[imageId][3] != -1) {
                        overrides = new short[1];
                        overrides[0] = (short) ((imageLayers[imageId][2] << 8) + imageLayers[imageId][3]);
                    }
                    // A paletteId of -1 lets each block use its own palette.
                    images[imageId] = buildPng(paletteId, overrides, (byte) imageTransform);
                }
            }
            is.close();
        } catch (Exception e) {
        }
        return images;
    }

    public static final Image loadSpriteDefault(short resId, byte replacePal, short[] overrides) {
        return loadSprite(resId, replacePal, overrides, (byte) 0);
    }

    /**
     * Needs a loaded font, as the space and punctuation are measured here.
     */
    public static final void initText() {
        spaceWidth = (byte) textWidth(encodeText(" "));
        // 1024 slots match the 10-bit word index in line entries.
        cachedWords = new byte[1024][];
        cachedWordWidths = new byte[1024];
        punctAdvances = new byte[punctuation.length];
        punctGlyphs = new byte[punctuation.length][];
        cachedWordCount = 0;
        for (int i = 0; i < punctAdvances.length; i++) {
            String punct = new StringBuffer().append("").append(punctuation[i]).toString();
            punctGlyphs[i] = encodeText(punct);
        }
        // Must follow the punctGlyphs fill above, since the widths are measured from those glyphs.
        buildWidths();
        // 135 line slots; a line id is an index here.
        lineTable = new short[135][];
        // -1 marks all nine text pages as not loaded, so loadTextPage reloads them whatever
        // language holds.
        for (int i = 0; i < 9; i++) {
            pageLanguages[i] = -1;
        }
    }

    /**
     * 1-based position in punctuation, or -1; '?' gives 5.
     */
    private static final int punctIndex(char c) {
        int index = -1;
        for (int i = 0; i < punctuation.length; i++) {
            if (punctuation[i] == c) {
                index = i + 1;
            }
        }
        return index;
    }

    /**
     * Index of a one-character word within minChar to maxChar, or -1 for longer words and
     * characters outside that range.
     */
    private static final int singleCharIndex(String word) {
        int index = -1;
        if (word.length() == 1) {
            index = word.charAt(0) - minChar;
            if (index < 0 || index > maxChar - minChar) {
                index = -1;
            }
        }
        return index;
    }

    /**
     * Returns the slot of an equal word already cached, otherwise appends the word at
     * cachedWordCount.
     */
    private static final int addToCache(byte[] word) {
        int index = -1;
        for (int i = 0; i < cachedWordCount; i++) {
            if (bytesEqual(word, cachedWords[i])) {
                index = i;
                break;
            }
        }
        if (index == -1) {
            index = cachedWordCount;
            cachedWordCount++;
            cachedWords[index] = word;
        }
        return index;
    }

    /**
     * Returns null when the read fails, for example at the end of the stream.
     */
    private static final String readUtfOrNull(DataInputStream is) {
        String value = null;
        try {
            value = is.readUTF();
        } catch (IOException e) {
        }
        return value;
    }

    /**
     * Splits after each space or newline and keeps the separator on its word: "Hi there.\nGo"
     * gives "Hi ", "there.\n" and "Go".
     */
    private static String[] splitWords(String text) {
        int count = 0;
        int spacePos = 0;
        // indexOf starts at spacePos + 1, so a separator at index 0 is never counted.
        while (spacePos != -1) {
            spacePos = text.indexOf(" ", spacePos + 1);
            count++;
        }
        int newlinePos = 0;
        while (newlinePos != -1) {
            newlinePos = text.indexOf("\n", newlinePos + 1);
            count++;
        }
        // Each loop also counts its final -1, so count is the separators plus 2 and wordCount the
        // separators plus 1, at least 1; "Hi there.\nGo" gives 3.
        int wordCount = count - 1;
        if (wordCount == 0) {
            wordCount = 1;
        }
        String[] words = new String[wordCount];
        int wordStart = 0;
        int wordIndex = 0;
        while (wordIndex < wordCount) {
            int indexOfNL = text.indexOf("\n", wordStart);
            int indexOfSpace = text.indexOf(" ", wordStart);
            // 9999999 stands for no such separator; with neither found, wordEnd becomes 10000000
            // and the rest of the text is the last word.
            if (indexOfNL == -1) {
                indexOfNL = 9999999;
            }
            if (indexOfSpace == -1) {
                indexOfSpace = 9999999;
            }
            int indexOfSeparator = indexOfSpace;
            if (indexOfNL < indexOfSpace) {
                indexOfSeparator = indexOfNL;
            }
            int wordEnd = indexOfSeparator + 1;
            if (wordEnd == 10000000) {
                words[wordIndex] = text.substring(wordStart);
            } else {
                words[wordIndex] = text.substring(wordStart, wordEnd);
                wordStart = wordEnd;
            }
            wordIndex++;
        }
        return words;
    }

    /**
     * "" for 0, otherwise the mark at that 1-based index.
     */
    private static final String punctString(int index) {
        String text = "";
        if (index != 0) {
            text = new StringBuffer().append(text).append(punctuation[index - 1]).toString();
        }
        return text;
    }

    /**
     * Pixel width of the mark at a 1-based index, 0 for none.
     */
    private static final int punctWidthAt(int index) {
        byte width = 0;
        if (index != 0) {
            width = punctAdvances[index - 1];
        }
        return width;
    }

    // Entry layout: bits 0-9 word index, 10-13 trailing punctuation, 14 single char, 15 line break
    private static final int wordWidth(short entry) {
        // The width covers the word, its trailing mark and one space: word 20, "." 3 and space 4
        // give 27. A stored width of 0 means none is cached, and the width is measured.
        int wordIndex = entry & 1023;
        int width = cachedWordWidths[wordIndex];
        if ((entry & 16384) != 0) {
            width = textWidth(nullBytes(wordIndex)) + punctWidthAt((entry & 15360) >> 10) + spaceWidth;
        } else if (width == 0) {
            width = textWidth(cachedWords[wordIndex]) + punctWidthAt((entry & 15360) >> 10) + spaceWidth;
        }
        return width;
    }

    /**
     * Clears the width cache and measures each mark with the current font.
     */
    private static final void buildWidths() {
        for (int i = 0; i < cachedWordWidths.length; i++) {
            cachedWordWidths[i] = 0;
        }
        for (int i = 0; i < punctAdvances.length; i++) {
            punctAdvances[i] = (byte) textWidth(punctGlyphs[i]);
        }
    }

    /**
     * Reads "/I": a count byte, then one UTF name each, encoded with the current font; a name with
     * characters the font lacks becomes null.
     */
    public static final void loadLanguageNames() {
        try {
            DataInputStream stream = new DataInputStream(Class.forName("M").getResourceAsStream("/I"));
            languageNames = new byte[stream.readByte()][];
            for (int i = 0; i < languageNames.length; i++) {
                languageNames[i] = encodeText(readUtfOrNull(stream));
            }
            stream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Loads one page of lines from the file for the current language, unless this page is already
     * loaded for that language. Changing language therefore reloads pages.
     */
    public static final void loadTextPage(int page) {
        if (pageLanguages[page] == language) {
            return;
        }
        try {
            DataInputStream stream = new DataInputStream(Class.forName("M").getResourceAsStream(new StringBuffer().append("P").append((int) language).toString()));
            // Each page has a two-byte table entry, and the offset read from it counts from just
            // after that entry.
            stream.skip(2 * page);
            stream.skip(stream.readShort());
            short numLines = 0;
            int lineIndex = 0;
            try {
                // If these reads fail, numLines stays 0 and no line is parsed, yet the page is
                // still marked loaded.
                lineIndex = stream.readShort();
                numLines = stream.readShort();
            } catch (IOException e) {
            }
            // Lines fill lineTable from lineIndex upward, replacing what another language put
            // there.
            for (int i = 0; i < numLines; i++) {
                parseTextLine(lineIndex, readUtfOrNull(stream));
                lineIndex++;
            }
            stream.close();
            pageLanguages[page] = language;
        } catch (Exception e) {
        }
    }

    /**
     * Turns one line into entries; each word's separator, trailing mark and cached text go into
     * separate bit fields.
     */
    private static final void parseTextLine(int lineIndex, String line) {
        String[] words = splitWords(line);
        lineTable[lineIndex] = new short[words.length];
        for (int i = 0; i < words.length; i++) {
            String word = words[i];
            int flags = 0;
            int entry;
            // A one-char word that is not the last is only a separator (a doubled space or a bare
            // newline). It becomes an entry with index 1023, which drawWordRange skips.
            if (word.length() == 1 && i != words.length - 1) {
                // A newline separator sets bit 15 so wrapping breaks after this word.
                if (word.charAt(word.length() - 1) == '\n') {
                    flags = 32768;
                }
                entry = flags | 1023;
            } else {
                if (word.charAt(word.length() - 1) == '\n') {
                    flags = 32768;
                }
                // A word that is not last ends in its separator, so any mark sits second from the
                // end; the last word has no separator. Example: "there.\n" gives '.', index 1, and
                // the bare word "there".
                int lastCharIndex = 2;
                if (i == words.length - 1) {
                    lastCharIndex = 1;
                }
                String bareWord;
                int punct = punctIndex(word.charAt(word.length() - lastCharIndex));
                if (punct != -1) {
                    flags |= (punct << 10) & 15360;
                    bareWord = word.substring(0, word.length() - lastCharIndex);
                } else {
                    // Without a mark, only the separator is dropped, and nothing from the last
                    // word.
                    bareWord = word.substring(0, word.length() - (lastCharIndex - 1));
                }
                int singleIndex = singleCharIndex(bareWord);
                if (singleIndex != -1) {
                    entry = flags | (singleIndex | 16384);
                } else {
                    entry = flags | addToCache(encodeText(bareWord));
                }
            }
            lineTable[lineIndex][i] = (short) (entry & 65535);
        }
    }

    /**
     * Counts wrapped lines for this width by the same greedy rule as drawTextBlock. Widths include
     * each word's trailing space, even for the last word on a line.
     */
    public static final int countLines(int lineIndex, int width) {
        short[] line = lineTable[lineIndex];
        int i = 0;
        int len = 0;
        int lines = 0;
        while (i < line.length) {
            len += wordWidth(line[i]);
            // A line ends when the next word overflows or carries a newline.
            if (len > width || (line[i] & 32768) != 0) {
                if ((line[i] & 32768) == 0) {
                    // A lone word wider than the line stays on a line by itself; otherwise the
                    // overflowing word starts the next line.
                    if (len == wordWidth(line[i])) {
                        i++;
                    }
                } else if (len > width) {
                    lines++;
                    i++;
                } else {
                    i++;
                }
                lines++;
                len = 0;
            } else {
                i++;
            }
        }
        // Words left after the last break make one more line.
        if (len != 0) {
            lines++;
        }
        return lines;
    }

    /**
     * Rebuilds the text with a space between words, a newline where bit 15 is set, and no
     * separator after the last word.
     */
    public static final String getTextString(int lineIndex) {
        String textWithWord;
        String text = "";
        short[] line = lineTable[lineIndex];
        for (int i = 0; i < line.length; i++) {
            short entry = line[i];
            if ((entry & 16384) != 0) {
                textWithWord = new StringBuffer().append(text).append(emptyString(entry & 1023)).toString();
            } else {
                textWithWord = new StringBuffer().append(text).append(decodeText(cachedWords[entry & 1023])).toString();
            }
            text = new StringBuffer().append(textWithWord).append(punctString((entry & 15360) >> 10)).toString();
            if ((entry & 32768) != 0) {
                text = new StringBuffer().append(text).append("\n").toString();
            } else if (i < line.length - 1) {
                text = new StringBuffer().append(text).append(" ").toString();
            }
        }
        return text;
    }

    /**
     * Subtracts the space counted after the last word.
     */
    public static final int textLineWidth(int lineIndex) {
        short[] line = lineTable[lineIndex];
        int width = 0;
        for (int i = 0; i < line.length; i++) {
            width += wordWidth(line[i]);
        }
        return width - spaceWidth;
    }

    public static final void drawTextLine(Graphics g, int lineIndex, int x, int y, int anchor) {
        drawWordRange(g, lineIndex, 0, lineTable[lineIndex].length, x, y, anchor);
    }

    /**
     * Draws entries start to end-1 on one row, drawing no glyphs for separator entries (index
     * 1023).
     */
    public static final void drawWordRange(Graphics g, int lineIndex, int start, int end, int x, int y, int anchor) {
        short[] line = lineTable[lineIndex];
        int drawX = x;
        int leftAnchor = anchor;
        if ((anchor & Graphics.HCENTER) != 0) {
            int width = 0;
            for (int i = start; i < end; i++) {
                width += wordWidth(line[i]);
            }
            // Centring ignores the final space: entries totalling 60 with a space of 4 start 28
            // pixels left of x.
            drawX = x - ((width - spaceWidth) >> 1);
            leftAnchor = anchor & ~Graphics.HCENTER;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            int width = 0;
            for (int i = start; i < end; i++) {
                width += wordWidth(line[i]);
            }
            drawX = x - (width - spaceWidth);
            leftAnchor = anchor & ~Graphics.RIGHT;
        }
        // Each word is placed by its top edge.
        int wordAnchor = leftAnchor | Graphics.TOP;
        // drawAligned has no TOP case, so a VCENTER or BOTTOM bit in anchor still takes effect.
        for (int i = start; i < end; i++) {
            short wordIndex = (short) (line[i] & 1023);
            if ((line[i] & 16384) != 0) {
                drawAligned(g, nullBytes(wordIndex), drawX, y, wordAnchor);
            } else if (wordIndex != 1023 && cachedWords[wordIndex] != null) {
                drawAligned(g, cachedWords[wordIndex], drawX, y, wordAnchor);
            }
            // drawX advances by the whole entry width, and the mark is drawn just after the word,
            // before the space.
            drawX += wordWidth(line[i]);
            short punct = (short) ((line[i] & 15360) >> 10);
            if (punct != 0) {
                drawAligned(g, punctGlyphs[punct - 1], (drawX - punctWidthAt(punct)) - spaceWidth, y, wordAnchor);
            }
        }
    }

    /**
     * Word-wraps the text into a width by height box by the countLines rules; returns false when
     * it stops because the next line would pass the box bottom, else true.
     */
    public static final boolean drawTextBlock(Graphics g, int lineIndex, int x, int y, int width, int height, int scrollLines, int anchor) {
        short[] line = lineTable[lineIndex];
        int drawX = x;
        // scrollLines moves the text up by whole lines of font height plus one.
        int drawY = y - (scrollLines * (getFontHeight() + 1));
        int lineH = getFontHeight() + 1;
        if ((anchor & Graphics.HCENTER) != 0) {
            drawX = x + (width >> 1);
        } else if ((anchor & Graphics.RIGHT) != 0) {
            drawX = x + width;
        }
        int i = 0;
        int len = 0;
        int start = 0;
        while (i < line.length) {
            len += wordWidth(line[i]);
            if (len > width || (line[i] & 32768) != 0) {
                // A newline word that fits ends this line; an overflowing one starts the next.
                if ((line[i] & 32768) != 0 && len <= width) {
                    i++;
                }
                // Lines above y are laid out but not drawn, which is how scrolling hides them.
                if (drawY >= y) {
                    drawWordRange(g, lineIndex, start, i, drawX, drawY, anchor);
                }
                start = i;
                len = 0;
                drawY += lineH;
                if (drawY + lineH > y + height) {
                    return false;
                }
            } else {
                i++;
            }
        }
        // Draws the last unfinished line, if any.
        if (i != start && drawY >= y) {
            drawWordRange(g, lineIndex, start, i, drawX, drawY, anchor);
        }
        return true;
    }

    // Moves the selection, skipping disabled entries
    private static final void moveToEnabledItem(int direction) {
        if (searchStart == -1) {
            searchStart = itemIndex;
        }
        itemIndex += direction;
        // Wraps both ways: with 3 items, index 0 and direction -1, -1 % 3 gives -1, then 2.
        itemIndex %= scene.length;
        if (itemIndex < 0) {
            itemIndex += scene.length;
        }
        if (GameState.itemSelectable[scene[itemIndex][0]] == 0) {
            // Back at the start with nothing enabled, one more call with direction 0 ends the
            // search there.
            if (searchStart == itemIndex) {
                if (direction == 0) {
                    searchStart = -1;
                    return;
                }
                direction = 0;
            }
            moveToEnabledItem(direction);
        }
        searchStart = -1;
    }

    public static final void loadMenu(int musicId) {
        // The script name is "mn" followed by the number.
        loadMenuScript(new StringBuffer().append("mn").append(musicId).toString());
    }

    /**
     * Script layout: a scene count, then per scene a back target, an item count, and per item an
     * id, a length and that many shorts. Loading resets the back stack.
     */
    public static final void loadMenuScript(String scriptName) {
        try {
            DataInputStream stream = new DataInputStream(Class.forName("M").getResourceAsStream(scriptName));
            sceneTable = new short[stream.readShort()][][];
            backTargets = new short[sceneTable.length];
            stackTop = -1;
            sceneStack = new short[6];
            for (int i = 0; i < 6; i++) {
                sceneStack[i] = -1;
            }
            for (int i = 0; i < sceneTable.length; i++) {
                backTargets[i] = stream.readShort();
                sceneTable[i] = new short[stream.readShort()][];
                for (int j = 0; j < sceneTable[i].length; j++) {
                    short id = stream.readShort();
                    short len = stream.readShort();
                    sceneTable[i][j] = new short[len + 2];
                    sceneTable[i][j][0] = id;
                    sceneTable[i][j][1] = 0;
                    for (int k = 2; k < len + 2; k++) {
                        sceneTable[i][j][k] = stream.readShort();
                    }
                }
            }
            stream.close();
        } catch (Exception e) {
        }
    }

    public static final void updateMenu(long delta) {
        handleKeys();
    }

    /**
     * Background first, then each item of the current scene, then the overlay.
     */
    public static final void drawMenu(Graphics g) {
        GameState.paintBackground(g);
        for (int i = 0; i < scene.length; i++) {
            GameState.drawMenuItem(g, scene[i]);
        }
        GameState.paintOverlay(g);
    }

    /**
     * Non-negative values open that scene (0 also resets the stack). -1 goes back one scene. Any
     * other negative value sets GameState.stage to 666.
     */
    public static final void showMenu(int nextScene) {
        if (nextScene < 0) {
            if (nextScene != -1) {
                GameState.stage = 666;
                return;
            }
            if (stackTop < 0) {
                return;
            }
            // The stack is a ring of six: popping from slot 0 wraps to 5, and pushing past 5 wraps
            // to 0 and overwrites the oldest entry.
            sceneStack[stackTop] = -1;
            if (stackTop == 0) {
                stackTop = 5;
            } else {
                stackTop--;
            }
            // An empty slot means no earlier scene, so the stack empties and the current scene
            // stays.
            if (sceneStack[stackTop] == -1) {
                stackTop = -1;
                return;
            }
            nextScene = sceneStack[stackTop];
        } else {
            if (nextScene == 0) {
                stackTop = 0;
            } else {
                stackTop++;
                if (stackTop == sceneStack.length) {
                    stackTop = 0;
                }
            }
            sceneStack[stackTop] = (short) nextScene;
        }
        scene = sceneTable[nextScene];
        sceneId = nextScene;
        // itemIndex is set to each index before initMenuItem runs, so item setup can read which item
        // it is.
        for (int i = 0; i < scene.length; i++) {
            itemIndex = i;
            GameState.initMenuItem(scene[i]);
        }
        // Starting from -1, a move by 1 makes item 0 the first one tried.
        itemIndex = -1;
        moveToEnabledItem(1);
    }

    /**
     * Logical keys 0 to 3 move by (0,-1), (0,1), (-1,0) and (1,0), 5 confirms and 6 cancels.
     * Zeroing the count ends the loop after the first handled key, and clearKeys empties the list
     * even when no key matched.
     */
    private static final void handleKeys() {
        for (int i = 0; i < pressedKeyCount; i++) {
            int key = pressedKeys[i];
            if (key == 0) {
                moveCursor(0, -1);
                pressedKeyCount = 0;
            }
            if (key == 1) {
                moveCursor(0, 1);
                pressedKeyCount = 0;
            }
            if (key == 2) {
                moveCursor(-1, 0);
                pressedKeyCount = 0;
            }
            if (key == 3) {
                moveCursor(1, 0);
                pressedKeyCount = 0;
            }
            if (key == 5) {
                confirmAction();
                pressedKeyCount = 0;
            }
            if (key == 6) {
                cancelAction();
                pressedKeyCount = 0;
            }
        }
        clearKeys();
    }

    /**
     * The item itself decides what a move means.
     */
    private static final void moveCursor(int dx, int dy) {
        GameState.moveMenuItem(scene[itemIndex], dx, dy);
    }

    /**
     * Ignored while confirmEnabled is false.
     */
    private static final void confirmAction() {
        if (confirmEnabled) {
            GameState.activateMenuItem(scene[itemIndex]);
        }
    }

    /**
     * Each scene has a back target. Below -1 it leaves the menu system, otherwise it becomes
     * the next scene through showMenu (-1 pops the stack).
     */
    private static final void cancelAction() {
        if (!cancelEnabled) {
            return;
        }
        if (backTargets[sceneId] < -1) {
            stackTop = -1;
            GameState.leaveMenu();
            return;
        }
        // The menu music restarts and menuScreen records the target before the scene changes.
        GameState.restartMenuMusic();
        menuScreen = (byte) backTargets[sceneId];
        showMenu(backTargets[sceneId]);
    }

    /**
     * Returns the record's bytes as a stream, or null when the store or record is missing or
     * reading fails. The store is opened only if it is listed, so loading never creates it.
     */
    public static final ByteArrayInputStream loadRecord(int recordId) {
        ByteArrayInputStream stream = null;
        String[] storeNames = null;
        try {
            storeNames = RecordStore.listRecordStores();
        } catch (Exception e) {
        }
        if (storeNames != null) {
            try {
                for (int i = 0; i < storeNames.length; i++) {
                    if (storeNames[i].compareTo("CrashBoomBangRMS") == 0) {
                        RecordStore store = RecordStore.openRecordStore("CrashBoomBangRMS", false);
                        try {
                            byte[] data = store.getRecord(recordId);
                            if (data != null) {
                                stream = new ByteArrayInputStream(data);
                            }
                        } finally {
                            store.closeRecordStore();
                        }
                        return stream;
                    }
                }
                return stream;
            } catch (Exception exception) {
            }
        }
        return stream;
    }

    /**
     * Creates the store when missing. A store with no records yet gets four empty ones, so ids 1
     * to 4 exist before setRecord; returns false on any failure.
     */
    public static final boolean saveRecord(int recordId, ByteArrayOutputStream data) {
        boolean success = false;
        try {
            byte[] record = data.toByteArray();
            RecordStore store = RecordStore.openRecordStore("CrashBoomBangRMS", true);
            try {
                if (store.getNextRecordID() <= 1) {
                    store.addRecord(null, 0, 0);
                    store.addRecord(null, 0, 0);
                    store.addRecord(null, 0, 0);
                    store.addRecord(null, 0, 0);
                }
                store.setRecord(recordId, record, 0, record.length);
                success = true;
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception exception) {
        }
        return success;
    }

    /**
     * Maps the extension after the last dot, in any case, to a content type, then checks that
     * against the device's supported types.
     */
    private static final String mimeType(String filename) {
        String mappedType = "no mime defined";
        String extension = filename.substring(filename.lastIndexOf(46) + 1, filename.length()).toUpperCase();
        if (extension.equals("amr".toUpperCase())) {
            mappedType = "audio/amr";
        } else if (extension.equals("wav".toUpperCase())) {
            mappedType = "audio/x-wav";
        } else if (extension.equals("mid".toUpperCase()) || extension.equals("midi".toUpperCase())) {
            mappedType = "audio/midi";
        } else if (extension.equals("ott".toUpperCase())) {
            mappedType = "audio/ott";
        } else if (extension.equals("mmf".toUpperCase())) {
            mappedType = "application/x-smaf";
        } else if (extension.equals("bin".toUpperCase())) {
            mappedType = "audio/x-tone-seq";
        } else if (extension.equals("mp3".toUpperCase())) {
            mappedType = "audio/mpeg";
        }
        try {
            String[] types = Manager.getSupportedContentTypes(null);
            for (int i = 0; i < types.length; i++) {
                // An exact match with a supported type returns the mapped type.
                if (types[i].toUpperCase().equals(mappedType.toUpperCase())) {
                    return mappedType;
                }
            }
            // Otherwise a supported type whose name contains the extension past its first
            // character is used; failing that, the mapped type is returned anyway.
            for (int i = 0; i < types.length; i++) {
                if ((extension.equals("AMR") && types[i].toUpperCase().indexOf("AMR") > 0) || ((extension.equals("WAV") && types[i].toUpperCase().indexOf("WAV") > 0) || ((extension.equals("MID") && types[i].toUpperCase().indexOf("MID") > 0) || ((extension.equals("MIDI") && types[i].toUpperCase().indexOf("MIDI") > 0) || ((extension.equals("OTT") && types[i].toUpperCase().indexOf("OTT") > 0) || ((extension.equals("MMF") && types[i].toUpperCase().indexOf("MMF") > 0) || ((extension.equals("MMF") && types[i].toUpperCase().indexOf("SMAF") > 0) || (extension.equals("MP3") && types[i].toUpperCase().indexOf("MP3") > 0)))))))) {
                    return types[i];
                }
            }
            return mappedType;
        } catch (Exception e) {
            return mappedType;
        }
    }

    /**
     * Creates the player or reuses it, then prefetches it so starting later has less to do.
     */
    public static final void loadSound(int playerIndex, String resourcePath, boolean looping) {
        createPlayer(playerIndex, resourcePath, mimeType(resourcePath), looping);
        prefetchPlayer(playerIndex);
    }

    /**
     * Lowers the count; at zero the player is stopped, deallocated and closed, each step
     * tolerating failure, and its slot is freed.
     */
    public static final void releasePlayer(int playerIndex) {
        if (playerRefCounts[playerIndex] > 0) {
            playerRefCounts[playerIndex] = (byte) (playerRefCounts[playerIndex] - 1);
            if (playerRefCounts[playerIndex] == 0) {
                try {
                    try {
                        players[playerIndex].stop();
                    } catch (Exception e) {
                    }
                    try {
                        if (players[playerIndex].getState() == Player.PREFETCHED) {
                            players[playerIndex].deallocate();
                        }
                    } catch (Exception e) {
                    }
                    players[playerIndex].close();
                } catch (Exception e) {
                }
                players[playerIndex] = null;
                playerLooping[playerIndex] = false;
            }
            if (playerIndex == currentPlayer) {
                currentPlayer = -1;
            } else if (pendingPlayer == playerIndex) {
                pendingPlayer = -1;
            }
        }
    }

    /**
     * Forcing each count to 1 makes releasePlayer close every player however many loads it had.
     */
    public static final void stopAllPlayers() {
        deallocateIdle(-1);
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                playerRefCounts[i] = 1;
                pausePlayer(i);
                releasePlayer(i);
                players[i] = null;
            }
        }
        currentPlayer = -1;
        pendingPlayer = -1;
    }

    /**
     * Stops the active player and then plays this one from the start. A player already STARTED
     * keeps playing from where it is.
     */
    public static final void startPlayer(int playerIndex) {
        if (playerIndex == -1 || players[playerIndex] == null) {
            return;
        }
        pausePlayer(activePlayer);
        // A failing setMediaTime(0) does not prevent the start.
        if (players[playerIndex].getState() != Player.STARTED) {
            try {
                try {
                    players[playerIndex].setMediaTime(0L);
                } catch (Exception e) {
                }
                players[playerIndex].start();
            } catch (Exception e) {
            }
        }
        activePlayer = playerIndex;
        playing = true;
    }

    /**
     * Saves the media time into the shared playbackPos before stopping; a negative index does
     * nothing.
     */
    public static final void stopPlayer(int playerIndex) {
        if (playerIndex < 0) {
            return;
        }
        try {
            try {
                playbackPos = players[playerIndex].getMediaTime();
            } catch (Exception e) {
            }
            players[playerIndex].stop();
        } catch (Exception e) {
        }
    }

    /**
     * A negative index just clears the active player. Otherwise seeks to playbackPos unless it
     * equals the duration or is -1, the unknown-time value, then starts.
     */
    public static final void resumePlayer(int playerIndex) {
        if (playerIndex < 0) {
            activePlayer = playerIndex;
            playing = false;
            return;
        }
        pausePlayer(activePlayer);
        try {
            if (playbackPos != players[playerIndex].getDuration() && playbackPos != -1L) {
                try {
                    players[playerIndex].setMediaTime(playbackPos);
                } catch (Exception e) {
                }
            }
            players[playerIndex].start();
            activePlayer = playerIndex;
            playing = true;
        } catch (Exception e) {
        }
    }

    /**
     * Does nothing unless something is playing; stopping a player other than the active one leaves
     * activePlayer and playing as they are.
     */
    public static final void pausePlayer(int playerIndex) {
        try {
            if (playerIndex == -1 || players[playerIndex] == null || !playing) {
                return;
            }
            players[playerIndex].stop();
            if (playerIndex != activePlayer) {
                return;
            }
            activePlayer = -1;
            playing = false;
        } catch (Exception e) {
        }
    }

    /**
     * Deallocates prefetched players except keepIndex; -1 includes them all.
     */
    public static final void deallocateIdle(int keepIndex) {
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null && ((i != keepIndex || keepIndex == -1) && players[i].getState() == Player.PREFETCHED)) {
                try {
                    players[i].deallocate();
                } catch (IllegalStateException e) {
                } catch (Exception e) {
                }
            }
        }
    }

    public static final void pauseCurrent() {
        if (activePlayer > -1) {
            pausePlayer(activePlayer);
        }
    }

    /**
     * Device regained restarts the active player; device lost pauses it.
     */
    public static final void playerEvent(Player player, String eventType, Object eventData) {
        try {
            if (eventType.equals(PlayerListener.DEVICE_AVAILABLE)) {
                startPlayer(activePlayer);
            } else if (eventType.equals(PlayerListener.DEVICE_UNAVAILABLE)) {
                pausePlayer(activePlayer);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Only the first reference creates the player. It busy-waits until REALIZED and sets
     * volume to 100, the highest level.
     */
    private static final void createPlayer(int playerIndex, String resourcePath, String mimeType, boolean looping) {
        try {
            if (playerRefCounts[playerIndex] == 0) {
                // playerLooping here takes the looping flag.
                playerLooping[playerIndex] = looping;
                InputStream inputStream = Class.forName("M").getClass().getResourceAsStream(new StringBuffer().append("/").append(resourcePath).toString());
                players[playerIndex] = Manager.createPlayer(inputStream, mimeType);
                players[playerIndex].realize();
                // Spins until REALIZED; an exception ends the wait and skips the count increase.
                while (players[playerIndex].getState() != Player.REALIZED) {
                    Thread.currentThread();
                    Thread.yield();
                }
                ((VolumeControl) players[playerIndex].getControl("VolumeControl")).setLevel(100);
                players[playerIndex].addPlayerListener(instance);
            }
            playerRefCounts[playerIndex] = (byte) (playerRefCounts[playerIndex] + 1);
        } catch (Exception e) {
        }
    }

    /**
     * Busy-waits until the player reaches PREFETCHED, yielding the thread. An exception ends
     * the wait early.
     */
    private static final void prefetchPlayer(int playerIndex) {
        if (players[playerIndex].getState() != Player.PREFETCHED) {
            try {
                players[playerIndex].realize();
                players[playerIndex].prefetch();
                while (players[playerIndex].getState() != Player.PREFETCHED) {
                    Thread.currentThread();
                    Thread.yield();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * sin(d) = cos(90 - d). Results are scaled by 1000.
     */
    public static final int sinDeg(int degrees) {
        return cosDeg(90 - degrees);
    }

    /**
     * Returns cosine scaled by 1000, with the angle truncated to a 2 degree step. e.g. 30 degrees
     * gives index 15 = 866, as a true cosine does. The table holds cosine values from 0 to
     * 90, so this yields the cosine of the angle; the wheel code relies on these values.
     */
    public static final int cosDeg(int degrees) {
        // Examples: 120 gives -trigTable[30] = -500, 200 gives -trigTable[10] = -939, 300 gives
        // trigTable[30] = 500, and -60 becomes 300 first.
        int angle = degrees % 360;
        if (angle < 0) {
            angle += 360;
        }
        if (angle < 90) {
            return trigTable[angle / 2];
        }
        if (angle < 180) {
            return -trigTable[(90 - (angle - 90)) / 2];
        }
        if (angle < 270) {
            return -trigTable[(angle - 180) / 2];
        }
        return trigTable[(90 - (angle - 270)) / 2];
    }

    /**
     * Inverse of cosDeg in 2 degree steps, on the same 0 to 360 scale.
     */
    public static final int angleOf(int x, int y) {
        int degrees = 0;
        if (x == 0 && y == 0) {
            return 0;
        }
        // Mirrors points below the x axis and left of the y axis back into the first quadrant.
        if (y < 0) {
            return 360 - angleOf(x, -y);
        }
        if (x < 0) {
            return 180 - angleOf(-x, y);
        }
        // ratio is 1000 times cos squared; the first entry whose square, divided by 1000, is at
        // most ratio gives the angle. Example: (1,1) gives 500, first reached at index 23, so 46
        // degrees.
        long ratio = 1000 * x * x / (x * x + y * y);
        for (int i = 0; i < trigTable.length; i++) {
            if (ratio >= trigTable[i] * trigTable[i] / 1000) {
                degrees = i * 2;
                break;
            }
        }
        return degrees;
    }

    public static final int absInt(int n) {
        if (n >= 0) {
            return n;
        }
        return 0 - n;
    }

    public static final long absLong(long n) {
        if (n >= 0L) {
            return n;
        }
        return 0L - n;
    }

    /**
     * n(n+1)/2 by summing; 45 gives 1035, the degrees phase 2 turns while slowing from 45 to 1.
     */
    public static final int triangular(int n) {
        int total = 0;
        for (int i = 1; i <= n; i++) {
            total += i;
        }
        return total;
    }

    /**
     * display is not used here.
     */
    public GameCanvas(Display display) {
        instance = this;
        setFullScreenMode(true);
        running = true;
    }

    public static final void resetFrameClock() {
        frameStart = System.currentTimeMillis();
    }

    /**
     * Game loop thread; while paused it sleeps and keeps frameStart current so the pause never
     * shows up as one long delta.
     */
    public final void run() {
        while (running) {
            while (paused) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
                frameStart = System.currentTimeMillis();
            }
            try {
                Thread.sleep(1L);
            } catch (Exception e) {
            }
            frameNow = System.currentTimeMillis();
            if (frameStart == 0L) {
                frameStart = frameNow;
            }
            long delta = frameNow - frameStart;
            frameStart = frameNow;
            // keep frames at least 65 ms apart
            if (delta > 0L && delta < 65L) {
                // Example: 20 ms since the last frame sleeps 45 ms and the update sees 65 ms,
                // while frameStart moves forward by the same 45.
                try {
                    Thread.sleep(65L - delta);
                    frameStart += 65L - delta;
                    delta += 65L - delta;
                } catch (Exception e) {
                }
            }
            updateState(delta);
            // serviceRepaints waits for paint to finish, so the next update starts only after this
            // frame is drawn.
            if (running && repaintEnabled) {
                repaint();
                serviceRepaints();
            }
        }
    }

    /**
     * Skipped while paused; otherwise repaints and waits for paint to finish.
     */
    public static final void repaintNow() {
        if (paused) {
            return;
        }
        ((Canvas) M.gameCanvas).repaint();
        ((Canvas) M.gameCanvas).serviceRepaints();
    }

    public static final void stopLoop() {
        running = false;
    }

    /**
     * onResume runs while paused is still true, which its own test needs.
     */
    public static final void resumeCanvas() {
        if (paused) {
            onResume();
            paused = false;
        }
    }

    public final void showNotify() {
        resumeCanvas();
    }

    /**
     * onPause runs before paused is set; the flag keeps repeated calls from pausing twice.
     */
    public static final void pauseCanvas() {
        if (!paused) {
            onPause();
            paused = true;
        }
    }

    public final void hideNotify() {
        pauseCanvas();
    }

    /**
     * Drawing is handed to GameState.paintState.
     */
    public final void paint(Graphics g) {
        paintState(g);
    }

    private static String emptyString(int index) {
        return "";
    }

    private static byte[] nullBytes(int index) {
        return null;
    }

    /**
     * Fills the wheel slots: one slot gets state 0 (the marker) in colour 3, then challengeCount
     * slots get state 1 and bonusCount slots state 2, each with the next colour. challengeCount +
     * bonusCount must stay at most playerCount - 1, or the placing loops never end.
     */
    private static final void fillWheelSlots() {
        byte placedChallenges = 0;
        int nextColor = 0;
        for (int i = 0; i < GameState.playerCount; i++) {
            slotValues[i] = -1;
            slotStates[i] = -1;
        }
        // absInt of the remainder gives 0 to playerCount-1.
        int firstSlot = absInt(GameState.random.nextInt() % GameState.playerCount);
        slotStates[firstSlot] = 0;
        wheelColors[firstSlot] = paletteColors[3];
        while (placedChallenges < challengeCount) {
            int slot = absInt(GameState.random.nextInt() % GameState.playerCount);
            if (slotStates[slot] < 0) {
                slotStates[slot] = 1;
                slotValues[slot] = challengeIds[placedChallenges];
                wheelColors[slot] = paletteColors[nextColor];
                nextColor++;
                placedChallenges++;
            }
        }
        byte placedBonuses = 0;
        while (placedBonuses < bonusCount) {
            int slot = absInt(GameState.random.nextInt() % GameState.playerCount);
            if (slotStates[slot] < 0) {
                slotStates[slot] = 2;
                slotValues[slot] = bonusIds[placedBonuses];
                wheelColors[slot] = paletteColors[nextColor];
                nextColor++;
                placedBonuses++;
            }
        }
    }

    /**
     * sliceAngle is 120 for 3 players; angleOffset sets the starting rotation so the stop angles
     * match playerAtAngle.
     */
    public static final void initWheel() {
        wheelColors = new int[GameState.playerCount];
        slotPositions = new int[GameState.playerCount];
        slotAngles = new int[GameState.playerCount];
        slotCenters = new int[GameState.playerCount][2];
        slotStates = new byte[GameState.playerCount];
        slotValues = new byte[GameState.playerCount];
        challengeColors = new int[GameState.playerCount];
        sliceAngle = 360 / GameState.playerCount;
        if (GameState.playerCount == 3) {
            angleOffset = 15;
        } else if (GameState.playerCount == 2) {
            angleOffset = -30;
        } else {
            angleOffset = 0;
        }
        resetGameChoice();
    }

    /**
     * Loads what the wheel needs behind the progress bar, chooses this round's game, mode,
     * challenges and bonuses, and places them in slots.
     */
    public static final void startWheel() {
        startLoading((byte) 0);
        setProgress(0);
        setProgress(5);
        initBuffers(GameState.imageBufferSize);
        if (!wheelInitialised) {
            wheelInitialised = true;
            initWheel();
        }
        setProgress(10);
        // Poses 0 and 3 for each player.
        byte[] poses = {0, 3};
        for (int i = 0; i < GameState.playerCount; i++) {
            setProgress(10 + (i * 10));
            GameState.loadCharacterPoses(GameState.characterTypes[i], poses);
        }
        panelX = 0;
        panelY = 0;
        labelX = 0;
        labelY = 0;
        labelAnchor = 0;
        panelWidth = 0;
        panelHeight = 0;
        setProgress(45);
        // nextRound chooses the counts that fillWheelSlots then places, so it has to run first.
        nextRound();
        setProgress(50);
        fillWheelSlots();
        setProgress(55);
        phase = 0;
        spinStep = 45;
        stopping = false;
        statusX = 128;
        if (GameState.tieBreak) {
            statusText = new StringBuffer().append(getTextString(16)).append(" ").append(getTextString(10)).toString();
            statusWidth = textWidth(encodeText(statusText));
        } else {
            statusText = getTextString(10);
            statusWidth = textLineWidth(10);
        }
        wheelAngle = angleOffset;
        setProgress(60);
        for (int i = 0; i < GameState.playerCount; i++) {
            // Slot i sits in the middle of slice i; with 4 players that is 45, 135, 225 and 315.
            slotAngles[i] = sliceAngle / 2 + sliceAngle * i;
            slotPositions[i] = wheelAngle + slotAngles[i];
            // The wheel diameter is 2*128/3 = 85 px, centred at (64, 80), with slots at radius
            // 85/4 + 7 = 28. cosDeg and sinDeg return values scaled by 1000.
            slotCenters[i][0] = (128 - 2 * Math.min(128, 160) / 3 >> 1) + 2 * Math.min(128, 160) / 3 / 2
                    + cosDeg(slotPositions[i]) * (2 * Math.min(128, 160) / 3 / 4 + 7) / 1000;
            slotCenters[i][1] = (160 - 2 * Math.min(128, 160) / 3 >> 1) + 2 * Math.min(128, 160) / 3 / 2
                    + sinDeg(slotPositions[i]) * (2 * Math.min(128, 160) / 3 / 4 + 7) / 1000;
        }
        activeSlot = -1;
        frameTime = 0L;
        scrollTime = 0L;
        phaseTime = 0L;
        setProgress(65);
        try {
            hubImages[0] = Image.createImage("/d1.png");
            hubImages[1] = Image.createImage("/d2.png");
            markerImage = Image.createImage("/b1.png");
            challengeImage = Image.createImage("/b2.png");
        } catch (Exception e) {
        }
        setProgress(70);
        GameState.getEnabledIndices();
        for (byte i = 0; i < GameState.slots.length; i++) {
            GameState.setCharacterPose(i, 0);
        }
        // Player counts other than 2 and 4, such as 3, use a four-place ring.
        if (GameState.playerCount != 4 && GameState.playerCount != 2) {
            GameState.initRing((byte) 4, (128 - 2 * Math.min(128, 160) / 3 >> 1) + 2 * Math.min(128, 160) / 3 / 2,
                    (160 - 2 * Math.min(128, 160) / 3 >> 1) + 2 * Math.min(128, 160) / 3 / 2, (short) -1, (short) -1,
                    false);
        } else {
            GameState.initRing(GameState.playerCount, (128 - 2 * Math.min(128, 160) / 3 >> 1) + 2 * Math.min(128, 160) / 3 / 2,
                    (160 - 2 * Math.min(128, 160) / 3 >> 1) + 2 * Math.min(128, 160) / 3 / 2, (short) -1, (short) -1,
                    false);
        }
        GameState.addPlayersToRing();
        for (int i = 0; i < GameState.playerCount; i++) {
            GameState.ringMarked[i] = true;
        }
        setProgress(80);
        GameState.showSoftKeys(0, -1);
        setProgress(100);
        // Stage 10 runs the wheel.
        GameState.stage = 10;
        loadingDone();
    }

    /**
     * Releases pose 3, the images and the ring.
     */
    public static final void stopWheel() {
        byte[] poses = {3};
        for (int i = 0; i < GameState.playerCount; i++) {
            GameState.releaseCharacterPoses(GameState.characterTypes[i], poses);
        }
        GameState.resetCharacterPoses();
        hubImages[0] = null;
        hubImages[1] = null;
        markerImage = null;
        challengeImage = null;
        GameState.releaseRing();
    }

    /**
     * Clears scores and puts each column-3 game at a random free place in gameOrder.
     */
    public static final void shuffleGames() {
        GameState.roundScores = new long[1];
        GameState.totalScores = new long[1];
        GameState.gameIndex = -1;
        startLoading((byte) 0);
        GameState.gameOrder = new byte[countColumn((byte) 3)];
        for (int i = 0; i < GameState.gameOrder.length; i++) {
            GameState.gameOrder[i] = -1;
        }
        setProgress(10);
        for (int game = 0; game < 14; game++) {
            if (allowedModes[game][3]) {
                // Picks a random start and probes forward, wrapping, to the next free place;
                // gameOrder has exactly one place per such game, so a free one exists.
                byte slot = (byte) (0 + (GameState.random.nextInt() & 0x7fffffff) % (GameState.gameOrder.length - 1 - 0 + 1));
                while (GameState.gameOrder[slot] != -1) {
                    slot = (byte) (slot + 1);
                    if (slot == GameState.gameOrder.length) {
                        slot = 0;
                    }
                }
                GameState.gameOrder[slot] = (byte) game;
                setProgress(10 + (game * 6));
            }
        }
        GameState.gameIndex = 0;
        GameState.currentGame = GameState.gameOrder[GameState.gameIndex];
        loadingDone();
    }

    /**
     * One player, character 0, no multiplayer, then stage 11.
     */
    public static final void setupSinglePlayer() {
        GameState.leaveMenu();
        GameState.currentPlayer = 0;
        GameState.playerCount = 1;
        GameState.allocateBuffers();
        GameState.characterTypes = new byte[GameState.playerCount];
        GameState.characterTypes[0] = 0;
        GameState.multiplayer = false;
        GameState.stage = 11;
    }

    /**
     * Lists visible games in index order and reopens all modes; no game or mode counts as
     * previous.
     */
    private static final void resetGameChoice() {
        roundCounter = 0;
        visibleGames = new byte[countVisibleGames()];
        int visibleIdx = 0;
        for (int i = 0; i < 14; i++) {
            if (isVisible(i)) {
                visibleGames[visibleIdx] = (byte) i;
                visibleIdx++;
            }
        }
        resetModesLeft();
        GameState.currentGame = -1;
        previousGame = -1;
        GameState.mode = -1;
        previousMode = -1;
        lastPinnedGame = -1;
    }

    /**
     * Phase 3 draws nothing, as it only prepares the next panel.
     */
    public static final void drawWheel(Graphics g) {
        if (phase == 3) {
            return;
        }
        GameState.fillCheckerboard(g, 64, 53, 80, 37608, 27839);
        g.setColor(0);
        // A black disc 4 pixels larger forms the outline.
        g.fillArc((128 - 2 * Math.min(128, 160) / 3 >> 1) - 2, (160 - 2 * Math.min(128, 160) / 3 >> 1) - 2,
                2 * Math.min(128, 160) / 3 + 4, 2 * Math.min(128, 160) / 3 + 4, 0, 360);
        for (int i = 0; i < GameState.playerCount; i++) {
            g.setColor(wheelColors[i]);
            // fillArc angles run counterclockwise, so negating them turns slices clockwise with
            // wheelAngle, like slot positions on the downward y axis; slice i spans wheelAngle
            // plus i slices to one slice more, with slot i in its middle.
            g.fillArc(128 - 2 * Math.min(128, 160) / 3 >> 1, 160 - 2 * Math.min(128, 160) / 3 >> 1,
                    2 * Math.min(128, 160) / 3, 2 * Math.min(128, 160) / 3, (-(i * sliceAngle) - wheelAngle - sliceAngle + 360) % 360, sliceAngle);
        }
        if (phase != 4) {
            GameState.drawSpriteSet(g, false);
        }
        // flipSide alternates the hub image while spinning.
        g.drawImage(hubImages[flipSide], 64, 80, Graphics.VCENTER | Graphics.HCENTER);
        for (int i = 0; i < GameState.playerCount; i++) {
            switch (slotStates[i]) {
                case 0:
                    g.drawImage(markerImage, slotCenters[i][0], slotCenters[i][1], Graphics.VCENTER | Graphics.HCENTER);
                    break;
                case 1:
                    g.drawImage(challengeImage, slotCenters[i][0], slotCenters[i][1], Graphics.VCENTER | Graphics.HCENTER);
                    break;
                case 2:
                    drawText(g, bonusLabel(slotValues[i]), slotCenters[i][0], slotCenters[i][1], Graphics.VCENTER | Graphics.HCENTER);
                    break;
                default:
                    break;
            }
        }
        if (phase == 4) {
            g.setColor(0);
            // The black rectangle is 4 pixels larger and offset by 2 so it frames the panel.
            g.fillRect(panelWidthStep > 0 ? panelX - 2 : panelX + 2, panelHeightStep > 0 ? panelY - 2 : panelY + 2, panelWidth + 4, panelHeight + 4);
            g.setColor(challengeColors[activeSlot]);
            g.fillRect(panelX, panelY, panelWidth, panelHeight);
            if (GameState.ringActors[activeSlot] != null) {
                GameState.drawSprite(g, GameState.ringActors[activeSlot], 5, 4);
            }
            if (growStep > 10) {
                if (blink) {
                    g.drawImage(challengeImage, labelX, labelY, labelAnchor);
                }
                drawTextBlock(g, 9, panelX + 4, labelY + (30 - GameState.fontHeight) / 2, panelWidth, panelHeight, 0, Graphics.VCENTER | Graphics.LEFT);
                drawTextBlock(g, challengeTextId, panelX, labelY + 30 + (fullPanelHeight - 30 - 4 - GameState.textLines * GameState.lineStep) / 2, panelWidth, panelHeight, 0, Graphics.TOP | Graphics.HCENTER);
            }
        }
        if (phase == 0) {
            drawText(g, statusText, statusX, 80, Graphics.VCENTER | Graphics.LEFT);
        }
        GameState.drawSoftKeys(g);
    }

    /**
     * Confirm key: 0 starts the spin (phase 1); 1 aims the stop; 5 and 4 move to 3.
     */
    public static final void handleWheelInput() {
        if (GameState.consumeKey(5)) {
            if (phase == 0) {
                phase = 1;
                return;
            }
            if (phase == 1 && !stopping) {
                // Chooses how much more to turn at full speed so that, after triangular(spinStep)
                // degrees of slowing, wheelAngle ends at sliceAngle + angleOffset. Example: 4
                // players, wheelAngle 100: (1035 + 100) % 360 = 55, targetDelta 35, stop at 135 +
                // 1035 = 1170, which is 90.
                targetDelta = sliceAngle + angleOffset - (triangular(spinStep) + wheelAngle) % 360;
                stopping = true;
                return;
            }
            if (phase == 5) {
                GameState.leftKeyShown = false;
                phase = 3;
                return;
            }
            if (phase == 4) {
                phase = 3;
            }
        }
    }

    /**
     * The target player gets the slot's challenge id and colour.
     */
    public static final void assignChallenge(int targetSlot, byte srcSlot) {
        playerChallenges[targetSlot] = slotValues[srcSlot];
        challengeColors[targetSlot] = wheelColors[srcSlot];
    }

    /**
     * Maps a stop position to a player. After a stop wheelAngle is sliceAngle + angleOffset, so
     * positions are fixed: 4 players give 45, 135, 225, 315; 3 give 195, 315, 75; 2 give 240, 60.
     * Other positions map to player 0.
     */
    public static final byte playerAtAngle(int position, int totalSlots) {
        switch (totalSlots) {
            case 2:
                if (position == 60) {
                    return 1;
                }
                break;
            case 3:
                if (position == 315) {
                    return 1;
                }
                if (position == 75) {
                    return 2;
                }
                break;
            case 4:
                if (position == 135) {
                    return 3;
                }
                if (position == 315) {
                    return 1;
                }
                if (position == 45) {
                    return 2;
                }
                break;
            default:
                break;
        }
        return 0;
    }

    /**
     * Clears bonuses and challenges, then handles every slot: the marker picks the starting
     * player, and challenges and bonuses go to the player whose place the slot stopped at.
     */
    public static final void resolveSpin() {
        for (byte i = 0; i < GameState.playerCount; i++) {
            GameState.wheelBonuses[i] = -1;
            playerChallenges[i] = -1;
        }
        for (byte slot = 0; slot < GameState.playerCount; slot++) {
            byte targetSlot = playerAtAngle(slotPositions[slot], GameState.playerCount);
            switch (slotStates[slot]) {
                case 0:
                    GameState.currentPlayer = targetSlot;
                    break;
                case 1:
                    assignChallenge(targetSlot, slot);
                    break;
                case 2:
                    GameState.wheelBonuses[targetSlot] = slotValues[slot];
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * First later player with a challenge, or -1; starting from -1 checks from player 0.
     */
    public static final byte nextChallengedPlayer(byte currentSlot) {
        for (byte next = (byte) (currentSlot + 1); next < GameState.playerCount; next++) {
            if (playerChallenges[next] >= 0) {
                return next;
            }
        }
        return -1;
    }

    /**
     * Recomputes positions and screen points from wheelAngle with the same geometry startWheel
     * uses.
     */
    public static final void updateSlotPositions() {
        for (int i = 0; i < GameState.playerCount; i++) {
            slotPositions[i] = wheelAngle + slotAngles[i];
            if (slotPositions[i] > 360 || slotPositions[i] < 360) {
                slotPositions[i] = slotPositions[i] % 360;
            }
            slotCenters[i][0] = (128 - 2 * Math.min(128, 160) / 3 >> 1) + 2 * Math.min(128, 160) / 3 / 2
                    + cosDeg(slotPositions[i]) * (2 * Math.min(128, 160) / 3 / 4 + 7) / 1000;
            slotCenters[i][1] = (160 - 2 * Math.min(128, 160) / 3 >> 1) + 2 * Math.min(128, 160) / 3 / 2
                    + sinDeg(slotPositions[i]) * (2 * Math.min(128, 160) / 3 / 4 + 7) / 1000;
        }
    }

    /**
     * Advances the current phase by delta ms; frameTime gates the stepped animation to steps more
     * than 10 ms apart.
     */
    public static final void updateWheel(long delta) {
        frameTime += delta;
        switch (phase) {
            case 0:
                handleWheelInput();
                GameState.tickBlink(delta, true, false);
                scrollTime += delta;
                // The status text moves left 2 pixels per step and re-enters from the right edge
                // once it has fully left.
                if (scrollTime > 10L) {
                    statusX -= 2;
                    if (statusX + statusWidth < 0) {
                        statusX = 128;
                    }
                    scrollTime = 0L;
                    return;
                }
                break;
            case 1:
                phaseTime += delta;
                handleWheelInput();
                GameState.tickBlink(delta, true, false);
                // After 3 s the stop is forced; targetDelta is recomputed each update, which keeps
                // the same stop angle.
                if (phaseTime > 3000L) {
                    targetDelta = sliceAngle + angleOffset - (triangular(spinStep) + wheelAngle) % 360;
                    stopping = true;
                }
                if (frameTime > 10L) {
                    // When less than one step remains, the last partial turn is taken and slowing
                    // starts.
                    if (stopping && targetDelta < spinStep) {
                        wheelAngle += targetDelta;
                        GameState.leftKeyShown = false;
                        phase = 2;
                    } else {
                        wheelAngle += spinStep;
                        flipCount += spinStep;
                        if (stopping) {
                            targetDelta -= spinStep;
                        }
                    }
                    // The hub image flips after more than 45 degrees of turning.
                    if (flipCount > 45) {
                        flipSide = (byte) (1 - flipSide);
                        flipCount = 0;
                    }
                    wheelAngle %= 360;
                    updateSlotPositions();
                    frameTime = 0L;
                    return;
                }
                break;
            case 2:
                if (frameTime > 10L) {
                    wheelAngle += spinStep;
                    flipCount += spinStep;
                    if (flipCount > 45) {
                        flipSide = (byte) (1 - flipSide);
                        flipCount = 0;
                    }
                    wheelAngle %= 360;
                    updateSlotPositions();
                    frameTime = 0L;
                    // Turns by spinStep and then lowers it; after the turn of 1 the spin is
                    // resolved.
                    if (spinStep-- <= 1) {
                        resolveSpin();
                        phase = 5;
                        return;
                    }
                }
                break;
            case 3:
                // Shows the panel for the next player with a challenge. Once none remain, the
                // wheel closes and stage 11 follows.
                activeSlot = nextChallengedPlayer(activeSlot);
                if (activeSlot == -1) {
                    GameState.releaseAllSounds();
                    stopWheel();
                    GameState.stage = 11;
                    return;
                }
                GameState.setCharacterPose(GameState.characterTypes[activeSlot], 3);
                fullPanelWidth = 112;
                challengeTextId = 11 + playerChallenges[activeSlot];
                GameState.textLines = countLines(challengeTextId, fullPanelWidth);
                fullPanelHeight = 38 + GameState.textLines * GameState.lineStep;
                // Players on the right open the panel from x 120 and those on the left from x 8;
                // homeX and homeY are the final top-left corner.
                if (GameState.ringActors[activeSlot].x > 64) {
                    panelX = 120;
                    homeX = panelX - fullPanelWidth;
                } else {
                    panelX = 8;
                    homeX = panelX;
                }
                if (GameState.ringActors[activeSlot].y > 80) {
                    panelY = 160 - 2 * (160 - GameState.ringActors[activeSlot].y);
                    homeY = panelY - fullPanelHeight;
                } else {
                    panelY = GameState.ringActors[activeSlot].y * 2;
                    homeY = panelY;
                }
                // Steps are a tenth of the full size, so 112 gives 11 and reaches 110 after ten
                // steps, before step 10 snaps it.
                panelWidthStep = (byte) (fullPanelWidth / 10);
                panelHeightStep = (byte) (fullPanelHeight / 10);
                // labelAnchor 24 is TOP | RIGHT, so the label image hangs by its top-right corner.
                switch (activeSlot) {
                    case 0:
                        labelX = (panelX + fullPanelWidth) - 4;
                        labelY = panelY + 4;
                        labelAnchor = 24;
                        break;
                    case 1:
                        labelX = panelX - 4;
                        labelAnchor = 24;
                        if (GameState.playerCount == 2) {
                            labelY = (panelY - fullPanelHeight) + 4;
                            break;
                        }
                        labelY = panelY + 4;
                        break;
                    case 2:
                        labelX = panelX - 4;
                        labelY = (panelY - fullPanelHeight) + 4;
                        labelAnchor = 24;
                        break;
                    case 3:
                        labelX = (panelX + fullPanelWidth) - 4;
                        labelY = (panelY - fullPanelHeight) + 4;
                        labelAnchor = 24;
                        break;
                    default:
                        break;
                }
                panelWidth = 0;
                panelHeight = 0;
                growStep = 0;
                blink = false;
                phase = 4;
                return;
            case 4:
                // Growth phase: slots 1 to 3 grow left or up, so the corner moves by panelWidthStep,
                // panelHeightStep or both per step.
                if (growStep < 10) {
                    if (frameTime > 10L) {
                        switch (activeSlot) {
                            case 1:
                                if (GameState.playerCount == 2) {
                                    panelX -= panelWidthStep;
                                    panelY -= panelHeightStep;
                                    break;
                                }
                                panelX -= panelWidthStep;
                                break;
                            case 2:
                                panelX -= panelWidthStep;
                                panelY -= panelHeightStep;
                                break;
                            case 3:
                                panelY -= panelHeightStep;
                                break;
                            default:
                                break;
                        }
                        panelWidth += panelWidthStep;
                        panelHeight += panelHeightStep;
                        growStep++;
                        frameTime = 0L;
                        return;
                    }
                    break;
                }
                // Step 10 snaps the panel to its exact size and position, cleaning up rounding
                // from the steps.
                if (growStep == 10) {
                    if (frameTime > 10L) {
                        growStep++;
                        frameTime = 0L;
                        panelWidth = fullPanelWidth;
                        panelHeight = fullPanelHeight;
                        panelX = homeX;
                        panelY = homeY;
                        return;
                    }
                    break;
                }
                handleWheelInput();
                GameState.tickBlink(delta, true, false);
                // The label blinks every 500 ms while the panel shows.
                if (frameTime > 500L) {
                    if (blink) {
                        blink = false;
                    } else {
                        blink = true;
                    }
                    frameTime = 0L;
                }
                break;
            // Waits for confirm to go on to phase 3; the current sound is paused on each update.
            case 5:
                handleWheelInput();
                GameState.pauseCurrentSound();
                GameState.tickBlink(delta, true, false);
                return;
            default:
                break;
        }
    }

    /**
     * Chooses this round's game. Under modeFlag 1, every fourth round (starting at round 0) picks
     * a pinned game other than the previous and last pinned game; otherwise a visible game, not
     * the previous, with an open mode.
     */
    public static final void pickGame() {
        byte[] candidates = new byte[visibleGames.length];
        int candidateCount = 0;
        if (modeFlag == 1 && roundCounter % 4 == 0) {
            for (int i = 0; i < pinnedGames.length; i++) {
                if (pinnedGames[i] != previousGame && pinnedGames[i] != lastPinnedGame) {
                    candidates[candidateCount] = pinnedGames[i];
                    candidateCount++;
                }
            }
        } else {
            for (int i = 0; i < visibleGames.length; i++) {
                boolean hasMove = false;
                if (visibleGames[i] != previousGame) {
                    for (int j = 0; j < 3; j++) {
                        if (modesLeft[visibleGames[i]][j] == 1) {
                            hasMove = true;
                        }
                    }
                    if (hasMove) {
                        candidates[candidateCount] = visibleGames[i];
                        candidateCount++;
                    }
                }
            }
        }
        // A uniform index from 0 to candidateCount-1.
        GameState.currentGame = candidates[0 + (GameState.random.nextInt() & 0x7fffffff) % (candidateCount - 1 - 0 + 1)];
    }

    /**
     * Chooses a mode still open for the current game, avoiding a repeat of the last one. The loop
     * does not end if all open options equal previousMode.
     */
    public static final void pickMode() {
        // The rounds where pickGame picks a pinned game force mode 1.
        if (modeFlag == 1 && roundCounter % 4 == 0) {
            GameState.mode = 1;
            return;
        }
        int optionCount = 0;
        byte[] options = new byte[3];
        for (int i = 0; i < 3; i++) {
            if (allowedModes[GameState.currentGame][i] && modesLeft[GameState.currentGame][i] == 1) {
                options[optionCount] = (byte) i;
                optionCount++;
            }
        }
        if (optionCount == 0) {
            return;
        }
        if (optionCount == 1) {
            GameState.mode = options[0];
            return;
        }
        do {
            GameState.mode = options[0 + (GameState.random.nextInt() & 0x7fffffff) % (optionCount - 1 - 0 + 1)];
        } while (GameState.mode == previousMode);
    }

    /**
     * Picks count challenges among the five allowed by allowedChallenges for the game and mode, duplicates
     * allowed. An all-false row never ends.
     */
    public static final void pickChallenges(byte count) {
        challengeCount = count;
        for (int i = 0; i < count; i++) {
            boolean found = false;
            while (!found) {
                // Draws challenge ids 0 to 4 until one is allowed.
                byte challenge = (byte) (absInt(GameState.random.nextInt()) % 5);
                if (allowedChallenges[GameState.currentGame][GameState.mode][challenge]) {
                    found = true;
                    challengeIds[i] = challenge;
                }
            }
        }
    }

    /**
     * True once every game has a played mode or no available mode; false while some game with open
     * modes has none played.
     */
    public static final boolean allGamesPlayed() {
        for (int i = 0; i < 14; i++) {
            boolean hasZero = false;
            for (int j = 0; j < 3; j++) {
                if (modesLeft[i][j] == 0) {
                    hasZero = true;
                }
            }
            if (!hasZero && (modesLeft[i][1] != -1 || modesLeft[i][0] != -1 || modesLeft[i][2] != -1)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Fills modesLeft through modeAvailability, reading playerCount and modeFlag as they are now.
     */
    public static final void resetModesLeft() {
        for (int i = 0; i < 14; i++) {
            for (int j = 0; j < 3; j++) {
                modesLeft[i][j] = modeAvailability(i, j);
            }
        }
    }

    /**
     * Marks the current game and mode used and refills modesLeft once all are used.
     */
    public static final void markUsed() {
        modesLeft[GameState.currentGame][GameState.mode] = 0;
        if (allGamesPlayed()) {
            resetModesLeft();
        }
    }

    /**
     * Bonus ids span bonusPoints and then bonusMultipliers; unique redraws ids already chosen in
     * this call.
     */
    public static final void pickBonuses(byte count, boolean unique) {
        byte range = (byte) (GameState.bonusPoints.length + GameState.bonusMultipliers.length);
        bonusCount = count;
        for (int i = 0; i < count; i++) {
            byte roll = 0;
            boolean dup = true;
            while (dup) {
                roll = (byte) Math.abs(GameState.random.nextInt() % range);
                dup = false;
                if (unique) {
                    for (int j = 0; j < i; j++) {
                        if (bonusIds[j] == roll) {
                            dup = true;
                        }
                    }
                }
            }
            bonusIds[i] = roll;
        }
    }

    /**
     * pickGame and pickMode run before roundCounter increases, so both see the same round.
     */
    public static final void nextRound() {
        pickGame();
        pickMode();
        previousMode = GameState.mode;
        previousGame = GameState.currentGame;
        roundCounter++;
        if (GameState.mode == 1) {
            lastPinnedGame = GameState.currentGame;
        }
        markUsed();
        // Four players always get one challenge and two bonuses, the three slots besides the
        // marker.
        if (GameState.playerCount == 4) {
            pickChallenges((byte) 1);
            pickBonuses((byte) 2, true);
            return;
        }
        // Otherwise challenges run from 0 to playerCount-1 and bonuses fill the rest, making
        // playerCount-1 slots in total, as fillWheelSlots needs.
        byte challenges = (byte) Math.abs(GameState.random.nextInt() % GameState.playerCount);
        if (challenges == 0) {
            challengeCount = 0;
        } else {
            pickChallenges(challenges);
        }
        byte bonuses = (byte) (GameState.playerCount - 1 - challenges);
        if (bonuses == 0) {
            bonusCount = 0;
            return;
        }
        pickBonuses(bonuses, true);
    }

    /**
     * Advances through gameOrder; -1 once past its end.
     */
    public static final byte nextGame() {
        GameState.gameIndex++;
        if (GameState.gameIndex == GameState.gameOrder.length) {
            return -1;
        }
        return GameState.gameOrder[GameState.gameIndex];
    }

    /**
     * Ids below bonusPoints.length show "+points"; the rest show a multiplier stored in tenths, so
     * 15 gives "X1.5" and 20 gives "X2".
     */
    public static final String bonusLabel(int index) {
        if (index < GameState.bonusPoints.length) {
            return new StringBuffer().append("+").append(GameState.bonusPoints[index]).toString();
        }
        int fraction = GameState.bonusMultipliers[index - GameState.bonusPoints.length] % 10;
        int whole = GameState.bonusMultipliers[index - GameState.bonusPoints.length] / 10;
        if (fraction == 0) {
            return new StringBuffer().append("X").append(whole).toString();
        }
        return new StringBuffer().append("X").append(whole).append(".").append(fraction).toString();
    }

    /**
     * Sets up the intro screen for the current game and mode.
     */
    public static final void setupTurnScreen(byte type) {
        screenType = type;
        GameState.refreshFlag = true;
        GameState.refreshFlag = false;
        GameState.loadFrames(0);
        GameState.getEnabledIndices();
        GameState.titleTextId = 98;
        for (byte i = 0; i < GameState.currentGame; i++) {
            GameState.titleTextId += GameState.gameTextCounts[i];
        }
        GameState.bodyTextId = 54 + GameState.mode;
        // Box height from the title wrapped at 92 pixels plus padding, never below 30.
        titleBoxHeight = countLines(GameState.titleTextId, 92) * GameState.lineStep + 12;
        if (titleBoxHeight < 30) {
            titleBoxHeight = 30;
        }
        placeCharacters();
        GameState.setupScroller(GameState.bodyTextId, 128, 160 - GameState.fontHeight, -2);
    }

    /**
     * Pose 0 for every enabled player.
     */
    public static final void resetPlayerPoses() {
        byte[] players = GameState.getEnabledIndices();
        for (byte i = 0; i < players.length; i++) {
            GameState.setCharacterPose(GameState.characterTypes[players[i]], 0);
        }
    }

    /**
     * Screen 0 in mode 2 places both teams in two columns; screen 1 in mode 0 centres the current
     * player and in mode 2 puts the current team on a diagonal; the rest falls to the grid below.
     */
    public static final void placeCharacters() {
        int x;
        int y;
        if (screenType == 0) {
            if (GameState.mode == 2) {
                GameState.slots[GameState.characterTypes[GameState.teams[0][0]]].setPosition(32, 64);
                GameState.slots[GameState.characterTypes[GameState.teams[0][1]]].setPosition(32, 128);
                GameState.slots[GameState.characterTypes[GameState.teams[1][0]]].setPosition(96, 64);
                GameState.slots[GameState.characterTypes[GameState.teams[1][1]]].setPosition(96, 128);
                return;
            }
        } else if (GameState.mode == 0) {
            GameState.slots[GameState.characterTypes[GameState.currentPlayer]].setPosition(64, 96);
            return;
        } else if (GameState.mode == 2) {
            GameState.slots[GameState.characterTypes[GameState.teams[GameState.currentTeam][0]]].setPosition(32, 64);
            GameState.slots[GameState.characterTypes[GameState.teams[GameState.currentTeam][1]]].setPosition(96, 128);
            return;
        }
        byte[] players = GameState.getEnabledIndices();
        int count = players.length;
        // A grid of x 32 or 96 by y 64 or 128: first top left, second bottom right when there are
        // two and top right otherwise, third bottom left, fourth bottom right.
        for (int i = 0; i < count; i++) {
            if (i == 0) {
                x = 32;
                y = 64;
            } else if (i == 1) {
                if (count == 2) {
                    x = 96;
                    y = 128;
                } else {
                    x = 96;
                    y = 64;
                }
            } else if (i == 2) {
                x = 32;
                y = 128;
            } else {
                x = 96;
                y = 128;
            }
            GameState.slots[GameState.characterTypes[players[i]]].setPosition(x, y);
        }
    }

    /**
     * Each flag releases one group.
     */
    public static final void releaseTurnScreen(boolean animations, boolean effects, boolean texts) {
        if (animations) {
            byte[] poses = {0};
            for (int i = 0; i < GameState.playerCount; i++) {
                GameState.releaseCharacterPoses(GameState.characterTypes[i], poses);
            }
        }
        if (effects) {
            GameState.releaseEffects();
        }
        if (texts) {
            GameState.releaseTexts();
        }
    }

    private static final void drawCharacters(Graphics g) {
        byte[] players = GameState.getEnabledIndices();
        int length = players.length;
        for (int i = 0; i < length; i++) {
            // A 56-pixel box centred on each character.
            GameState.drawFrameBox(g, 0, GameState.slots[GameState.characterTypes[players[i]]].x - 28, GameState.slots[GameState.characterTypes[players[i]]].y - 28, 56, 56);
            GameState.drawSprite(g, GameState.slots[GameState.characterTypes[players[i]]], 5, 4);
        }
    }

    private static final void drawTeamFrames(Graphics g) {
        GameState.drawFrame(g, 0, 4, 36, 56, 120, -1, 0);
        GameState.drawFrame(g, 0, 68, 36, 56, 120, -1, 0);
    }

    private static final void drawVersus(Graphics g) {
        drawTextLine(g, 62, 64, 96, Graphics.VCENTER | Graphics.HCENTER);
    }

    /**
     * Four players get four marks, fewer get one less. Odd marks go in the middle column and even
     * ones on the middle row, so 3 marks sit at (32,96), (64,64) and (96,96); with one mark or
     * none, drawVersus draws at (64,96).
     */
    private static final void drawVersusMarks(Graphics g) {
        int teams = GameState.countEnabled();
        int marks;
        if (teams == 4) {
            marks = teams;
        } else {
            marks = teams - 1;
        }
        if (marks > 1) {
            for (int i = 0; i < marks; i++) {
                int x;
                int y;
                if (i % 2 != 0) {
                    x = 64;
                    y = 32 + i * 32;
                } else {
                    x = 32 + 32 * i;
                    y = 96;
                }
                drawTextLine(g, 62, x, y, Graphics.VCENTER | Graphics.HCENTER);
            }
        } else {
            drawVersus(g);
        }
    }

    /**
     * Draws the title box, then for screen 0 the characters, marks and scrolled body text, or for
     * screen 1 the characters now playing.
     */
    public static final void drawTurnScreen(Graphics g) {
        GameState.fillCheckerboard(g, 64, 64, 160, 37608, 27839);
        g.setClip(0, 0, 128, 160);
        GameState.drawFrame(g, 0, 10, 0, 108, titleBoxHeight, -1, 0);
        drawTextBlock(g, GameState.titleTextId, 18, 6, 92, titleBoxHeight, 0, Graphics.TOP | Graphics.HCENTER);
        if (screenType == 0) {
            if (GameState.mode == 2) {
                drawTeamFrames(g);
                GameState.drawSprite(g, GameState.slots[GameState.characterTypes[GameState.teams[0][0]]], 5, 4);
                GameState.drawSprite(g, GameState.slots[GameState.characterTypes[GameState.teams[0][1]]], 5, 4);
                GameState.drawSprite(g, GameState.slots[GameState.characterTypes[GameState.teams[1][0]]], 5, 4);
                GameState.drawSprite(g, GameState.slots[GameState.characterTypes[GameState.teams[1][1]]], 5, 4);
            } else {
                drawCharacters(g);
            }
            if (GameState.mode == 0) {
                drawVersusMarks(g);
            } else {
                drawVersus(g);
            }
            GameState.drawScrolled(g, GameState.bodyTextId, Graphics.VCENTER | Graphics.LEFT);
        } else {
            if (GameState.mode == 0) {
                GameState.drawFrameBox(g, 0, 36, 68, 56, 56);
                GameState.drawSprite(g, GameState.slots[GameState.characterTypes[GameState.currentPlayer]], 5, 4);
            } else if (GameState.mode == 2) {
                GameState.drawFrameBox(g, 0, 4, 36, 56, 56);
                GameState.drawFrameBox(g, 0, 68, 100, 56, 56);
                GameState.drawSprite(g, GameState.slots[GameState.characterTypes[GameState.teams[GameState.currentTeam][0]]], 5, 4);
                GameState.drawSprite(g, GameState.slots[GameState.characterTypes[GameState.teams[GameState.currentTeam][1]]], 5, 4);
            } else {
                drawCharacters(g);
            }
            if (GameState.mode == 1) {
                drawVersusMarks(g);
            }
        }
        GameState.drawSoftKeys(g);
    }

    public static final void updateTurnScreen(long delta) {
        GameState.tickBlink(delta, true, false);
        GameState.updateScroller(delta);
        // Key 5 or 4 moves from screen 0 to screen 1, or from screen 1 into round phase 2; game 10
        // skips screen 1.
        if (GameState.consumeKey(5) || GameState.consumeKey(4)) {
            if (screenType == 0 && GameState.currentGame == 10) {
                screenType = 1;
            }
            if (screenType == 0) {
                screenType = 1;
                // Mode 1 goes straight to phase 2; other modes reset poses, place characters and
                // go to phase 9.
                if (GameState.mode == 1) {
                    GameState.roundPhase = 2;
                    return;
                }
                resetPlayerPoses();
                placeCharacters();
                GameState.roundPhase = 9;
                return;
            }
            GameState.roundPhase = 2;
        }
    }

    /**
     * Type 0 shows a progress bar, type 1 a game intro with a loading sprite and title and body
     * text, type 2 a splash image. A garbage collection runs first to free memory for loading.
     */
    public static final void startLoading(byte type) {
        System.gc();
        screenType = type;
        if (screenType == 1) {
            GameState.loadFrameImages(0, 0);
            if (GameState.loadingSprite == null) {
                GameState.loadingSprite = Sprite.create(6, 1540, 0, 0, 0);
            }
        }
        switch (screenType) {
            case 0:
                progress = 0;
                break;
            case 1:
                GameState.titleTextId = 98;
                for (byte i = 0; i < GameState.currentGame; i++) {
                    GameState.titleTextId += GameState.gameTextCounts[i];
                }
                GameState.bodyTextId = GameState.titleTextId + 1;
                // The body text moves one line on when the game is unlocked in game type 1, or for
                // game 3 outside mode 1.
                if (GameState.gameType == 1 && GameState.unlocked[GameState.currentGame] || GameState.currentGame == 3 && GameState.mode != 1) {
                    GameState.bodyTextId++;
                }
                GameState.leftKeyShown = true;
                break;
            case 2:
                try {
                    GameState.titleImage = Image.createImage("/y.png");
                } catch (IOException e) {
                }
                progress = 0;
                break;
            default:
                break;
        }
        if (screenType == 1) {
            GameState.textLines = countLines(GameState.titleTextId, 112);
            // Title lines, one blank line and body lines, in line steps, plus 12 pixels of
            // padding.
            GameState.frameBoxHeight = (countLines(GameState.bodyTextId, 112) + GameState.textLines + 1) * GameState.lineStep + 12;
        }
        lastTick = System.currentTimeMillis();
        loading = true;
    }

    /**
     * Frees the intro's loading sprite and frames for type 1 before collecting garbage.
     */
    public static final void loadingDone() {
        loading = false;
        if (screenType == 1) {
            GameState.loadingSprite = GameState.releaseActor(GameState.loadingSprite);
            GameState.unloadFrames(0);
        }
        System.gc();
    }

    public static final void drawLoadingScreen(Graphics g, boolean overlayOnly) {
        g.setClip(0, 0, 128, 160);
        if (loading) {
            if (screenType == 1) {
                GameState.fillCheckerboard(g, 64, 64, 160, 37608, 27839);
                int spriteY;
                // The loading sprite is centred in the space below the box when at least 48 pixels
                // remain; otherwise it sits at y 145.
                if (48 <= 160 - GameState.frameBoxHeight - 2) {
                    spriteY = (160 - GameState.frameBoxHeight - 2) / 2 + GameState.frameBoxHeight + 11;
                } else {
                    spriteY = 145;
                }
                GameState.loadingSprite.draw(g, 64, spriteY);
                GameState.drawFrame(g, 0, 0, 0, 128, GameState.frameBoxHeight, 0, 86);
                drawTextBlock(g, GameState.titleTextId, 8, 6, 112, GameState.frameBoxHeight, 0, Graphics.TOP | Graphics.HCENTER);
                drawTextBlock(g, GameState.bodyTextId, 8, 6 + (GameState.textLines + 1) * GameState.lineStep, 112, GameState.frameBoxHeight - GameState.textLines * (GameState.fontHeight + 1), 0, Graphics.TOP | Graphics.HCENTER);
            } else if (screenType == 2) {
                GameState.paintSplash(g);
            }
            if (!overlayOnly) {
                drawProgressBar(g);
            }
        }
        if (overlayOnly) {
            if (screenType != 1) {
                if (GameState.leftKeyShown) {
                    drawTextBlock(g, 60, 0, 120 - countLines(60, 128) * GameState.lineStep / 2, 128, 160, 0, Graphics.TOP | Graphics.HCENTER);
                    return;
                }
            } else {
                GameState.drawSoftKeys(g);
            }
        }
    }

    /**
     * A 32 by 6 bar at (48,140) whose fill is progress * 30 / 100 pixels, so 50 gives 15.
     */
    private static final void drawProgressBar(Graphics g) {
        g.setColor(0);
        g.fillRect(48, 140, 32, 6);
        g.setColor(16711680);
        g.fillRect(49, 141, progress * 30 / 100, 4);
    }

    /**
     * Advances the type 1 loading sprite by real time and repaints at once, so each step shows
     * right away rather than at the next frame.
     */
    public static final void setProgress(int percent) {
        if (screenType == 1) {
            prevTick = lastTick;
            lastTick = System.currentTimeMillis();
            GameState.loadingSprite.animation.update(lastTick - prevTick);
        }
        progress = percent;
        repaintNow();
    }

    /**
     * Advances animation and blink by real time; returns true when key 4 or 5 was pressed.
     */
    public static final boolean updateLoading() {
        prevTick = lastTick;
        lastTick = System.currentTimeMillis();
        if (screenType == 1) {
            GameState.loadingSprite.animation.update(lastTick - prevTick);
        }
        GameState.tickBlink(lastTick - prevTick, true, false);
        if (!GameState.consumeKey(4) && !GameState.consumeKey(5)) {
            return false;
        }
        return true;
    }

    /**
     * Loads and shows characters 0 to 3 on a five-place ring, place 4 being the empty start slot
     * that shows the marker image; screenReady stays false until done.
     */
    public static final void setupSelection() {
        GameState.screenReady = false;
        startLoading((byte) 0);
        setProgress(5);
        byte[] poses = {1};
        GameState.loadCharacterPoses((byte) 0, poses);
        setProgress(10);
        GameState.loadCharacterPoses((byte) 1, poses);
        setProgress(20);
        GameState.loadCharacterPoses((byte) 2, poses);
        setProgress(30);
        GameState.loadCharacterPoses((byte) 3, poses);
        setProgress(40);
        GameState.setCharacterPose((byte) 0, 0);
        setProgress(50);
        GameState.setCharacterPose((byte) 1, 0);
        setProgress(60);
        GameState.setCharacterPose((byte) 2, 0);
        setProgress(70);
        GameState.setCharacterPose((byte) 3, 0);
        setProgress(80);
        GameState.playerCount = 0;
        if (GameState.characterTypes != null) {
            GameState.characterTypes = null;
        }
        GameState.characterTypes = new byte[4];
        GameState.currentPlayer = 0;
        try {
            markerImage = Image.createImage("/b1.png");
        } catch (Exception e) {
        }
        setProgress(85);
        GameState.initRing((byte) 5, 64, 80, (short) -90, (short) (Math.min(128, 160) / 3), true);
        setProgress(90);
        GameState.addActor(GameState.slots[0]);
        GameState.addActor(GameState.slots[1]);
        GameState.addActor(GameState.slots[2]);
        GameState.addActor(GameState.slots[3]);
        GameState.setRingEmptyImage(markerImage);
        // Place 4 starts marked, so it can't be taken until updateSelection clears it.
        GameState.ringMarked[4] = true;
        setProgress(100);
        loadingDone();
        GameState.screenReady = true;
    }

    public static final void releaseSelection() {
        markerImage = null;
        GameState.resetCharacterPoses();
    }

    public static final void drawSelection(Graphics g) {
        g.setClip(0, 0, 128, 160);
        GameState.drawAllSprites(g);
        if (GameState.gameType == 0) {
            drawTextBlock(g, 77, 0, 0, 128, 160, 0, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        drawTextBlock(g, 58, 0, 0, 128, 160, 0, Graphics.TOP | Graphics.HCENTER);
    }

    public static final void updateSelection(long delta) {
        // Index 4 stays marked, so it cannot be taken, until enough players are chosen.
        if (GameState.gameType == 1 && GameState.selectedCount() == 1 || GameState.selectedCount() > 1) {
            GameState.ringMarked[4] = false;
        }
        // A stop has finished once the front place is the empty one, and keys work again.
        if (GameState.ringStopSlot != -1 && GameState.ringActors[GameState.ringFront] == null) {
            GameState.ringStopSlot = -1;
            GameState.ringKeysEnabled = true;
        }
        // The front place picks the text: 17 for the free start slot, 70 plus the place for a
        // character, none for the marked start slot.
        if (GameState.ringActors[GameState.ringFront] == null && !GameState.ringMarked[GameState.ringFront]) {
            GameState.ringTextId = 17;
            GameState.leftKeyShown = true;
        } else if (GameState.ringStopSlot == -1 && GameState.ringFront < 4) {
            GameState.ringTextId = 70 + GameState.ringFront;
            if (GameState.ringMarked[GameState.ringFront]) {
                GameState.leftKeyShown = false;
            } else {
                GameState.leftKeyShown = true;
            }
        } else if (GameState.ringFront == 4) {
            GameState.ringTextId = -1;
            GameState.leftKeyShown = false;
        }
        GameState.rotateRing(delta);
    }

    /**
     * Acts only in ring motion 3 and never on a marked place.
     */
    public static final void confirmSelection() {
        if (GameState.ringMotion != 3) {
            return;
        }
        if (GameState.ringMarked[GameState.ringFront]) {
            return;
        }
        if (GameState.ringActors[GameState.ringFront] != null) {
            // In game type 1 with one character chosen, that choice is undone first and the new
            // one then taken, so only one is held.
            if (GameState.gameType == 1 && GameState.selectedCount() == 1 || GameState.gameType != 1 && GameState.ringMarked[GameState.ringFront]) {
                GameState.playerCount--;
                GameState.currentPlayer--;
                GameState.ringMarked[GameState.characterTypes[GameState.currentPlayer]] = false;
                GameState.setCharacterPose(GameState.characterTypes[GameState.currentPlayer], 0);
                if (GameState.gameType != 1) {
                    return;
                }
            }
            GameState.characterTypes[GameState.currentPlayer] = GameState.indexOfSprite(GameState.ringActors[GameState.ringFront]);
            GameState.setCharacterPose(GameState.characterTypes[GameState.currentPlayer], 1);
            GameState.playerCount++;
            GameState.currentPlayer++;
            GameState.ringMarked[GameState.ringFront] = true;
            // Once the needed players are chosen the ring turns to the start slot.
            if (GameState.gameType == 1 && GameState.selectedCount() == 1 || GameState.gameType != 1 && GameState.selectedCount() == 4) {
                // Turns the ring toward place 4: direction 2 from places 0 and 1, direction 1 from
                // the others.
                if (GameState.ringFront < 2) {
                    GameState.ringMotion = 2;
                } else {
                    GameState.ringMotion = 1;
                }
                GameState.ringStopSlot = 4;
                GameState.ringKeysEnabled = false;
                return;
            }
        } else {
            // Confirming on the start slot leaves selection for screen 11.
            GameState.releaseAllSounds();
            GameState.allocateBuffers();
            GameState.currentPlayer = 0;
            releaseSelection();
            GameState.setScreen((byte) 11);
        }
    }

    /**
     * The code starts at 500; the top box holds three text lines plus padding, and panel sizes
     * come from the digit font's glyph size.
     */
    public static final void setupCode() {
        codeValue = 500;
        codeBoxHeight = 3 * GameState.fontHeight + 4 + 12;
        GameState.textLines = countLines(63, 112);
        GameState.loadDigitFont(1);
        digitHeight = GameState.digitHeight;
        digitWidth = GameState.maxGlyphWidth;
        GameState.frameBoxWidth = digitWidth * 4 + 9 + 16 + 5;
        codePanelHeight = digitHeight + 12 + 5;
        codeX = 64 - digitWidth * 4 / 2 - 6;
        GameState.initVerticalArrows();
        GameState.loadFrameImages(0, -1);
    }

    public static final void releaseCode() {
        GameState.unloadDigitFonts();
        GameState.releaseArrows();
        GameState.releaseRing();
    }

    public static final void drawCode(Graphics g) {
        GameState.drawFrame(g, 0, 0, 0, 128, codeBoxHeight, -1, 0);
        if (GameState.textLines == 3) {
            drawTextBlock(g, 63, 8, 6, 112, codeBoxHeight - 12, 0, Graphics.TOP | Graphics.HCENTER);
        } else if (GameState.textLines == 2) {
            drawTextBlock(g, 63, 8, 6 + GameState.lineStep / 2, 112, codeBoxHeight - 12, 0, Graphics.TOP | Graphics.HCENTER);
        } else {
            drawTextBlock(g, 63, 8, 6 + GameState.lineStep, 112, codeBoxHeight - 12, 0, Graphics.TOP | Graphics.HCENTER);
        }
        GameState.drawFrame(g, 0, 64 - GameState.frameBoxWidth / 2 - 2, 80 + codeBoxHeight / 2 - codePanelHeight / 2 - 2, GameState.frameBoxWidth, codePanelHeight, -1, 0);
        String digits;
        // Pads to four digits, so 500 becomes "0500".
        for (digits = new StringBuffer().append("").append(codeValue).toString(); digits.length() < 4; digits = new StringBuffer()
                .append("0").append(digits).toString()) {
        }
        for (int i = 0; i < 4; i++) {
            // Each digit is centred in a column digitWidth + 3 wide.
            GameState.drawNumber(g, (byte) Character.digit(digits.charAt(i), 10), codeX + i * (digitWidth + 3) + digitWidth / 2, 80 + codeBoxHeight / 2, Graphics.VCENTER | Graphics.HCENTER, 1);
        }
        short[] upBounds = GameState.upArrow.animation.frameData;
        short[] downBounds = GameState.downArrow.animation.frameData;
        int arrowX = codeX + 2 * digitWidth + 3 + 1;
        int panelTop = 80 + codeBoxHeight / 2 - codePanelHeight / 2 - 2;
        int upOffset = upBounds[3] / 2;
        int downY = panelTop + codePanelHeight + downBounds[3] / 2;
        // The up arrow hides at 1000 and the down arrow at 100, the two ends of the range.
        if (codeValue != 1000) {
            GameState.upArrow.draw(g, arrowX, panelTop - upOffset);
        }
        if (codeValue != 100) {
            GameState.downArrow.draw(g, arrowX, downY);
        }
    }

    /**
     * Builds the end screen when given 1 to 3 image names: title and background images, the digit
     * font, a portrait sprite, the body text and music, then stage 22.
     */
    public static final void startEndScreen(String[] fileNames, boolean isNewHighScore) {
        if (fileNames.length >= 1 && fileNames.length <= 3) {
            GameState.screenReady = false;
            startLoading((byte) 0);
            GameState.screenReady = true;
            setProgress(10);
            initBuffers(GameState.imageBufferSize);
            try {
                if (fileNames[0] != null) {
                    GameState.titleImage = Image.createImage(fileNames[0]);
                }
                if (fileNames[1] != null) {
                    GameState.bgImage = Image.createImage(fileNames[1]);
                }
            } catch (Exception e) {
            }
            setProgress(20);
            GameState.loadDigitFont(0);
            GameState.showSoftKeys(0, -1);
            setProgress(30);
            // Portrait sprite id is 512 plus the character type.
            short spriteId = (short) (512 + GameState.characterTypes[GameState.currentPlayer]);
            int action = 0;
            byte seq = 0;
            newHighScore = isNewHighScore;
            setProgress(40);
            if (GameState.gameType == 0) {
                action = 9;
                seq = (byte) (2 + GameState.characterTypes[GameState.currentPlayer]);
            } else if (GameState.gameType == 1) {
                if (!newHighScore) {
                    action = 8;
                    seq = 15;
                } else {
                    action = 9;
                    seq = 2;
                }
            }
            setProgress(50);
            GameState.portraitSprite = Sprite.create(2, spriteId, action, seq, 1);
            setProgress(60);
            GameState.showTitleImage = true;
            setProgress(70);
            setProgress(80);
            // A new high score puts the text at y 72 and the score just above contentBottom with
            // the portrait standing on it; other cases centre the text and place the portrait
            // three quarters down.
            if (GameState.gameType == 1 && newHighScore) {
                GameState.bodyTextId = 44;
                GameState.textLines = countLines(GameState.bodyTextId, 128);
                GameState.contentY = 72;
                highScoreY = GameState.contentBottom - 1 - GameState.digitHeight;
                GameState.portraitSprite.setPosition(64, GameState.contentBottom);
            } else if (GameState.gameType == 1 && !newHighScore) {
                GameState.bodyTextId = 45;
            } else {
                GameState.bodyTextId = 40 + GameState.characterTypes[GameState.currentPlayer];
            }
            setProgress(90);
            if ((GameState.gameType == 1 && !newHighScore) || GameState.gameType == 0) {
                GameState.textLines = countLines(GameState.bodyTextId, 128);
                GameState.contentY = 71 + (GameState.contentBottom - 71) / 2 - GameState.textLines * GameState.lineStep / 2;
                GameState.portraitSprite.setPosition(64, 71 + (GameState.contentBottom - 71) * 3 / 4);
            }
            setProgress(100);
            loadingDone();
            // Track 31 plays after game type 1 without a new high score, track 30 otherwise.
            if (!newHighScore && GameState.gameType != 0) {
                GameState.loadSound(31, "a31.mid");
                GameState.startSound(31);
            } else {
                GameState.loadSound(30, "a30.mid");
                GameState.startSound(30);
            }
            GameState.stage = 22;
        }
    }

    /**
     * Releases the images, both sprites and the ring.
     */
    private static final void releaseEndScreen() {
        GameState.titleImage = null;
        GameState.bgImage = null;
        GameState.infoImage = null;
        GameState.portraitSprite = GameState.releaseActor(GameState.portraitSprite);
        GameState.secondarySprite = GameState.releaseActor(GameState.secondarySprite);
        GameState.releaseRing();
    }

    /**
     * Draws nothing until screenReady; the loading overlay still draws on top.
     */
    public static final void drawEndScreen(Graphics g) {
        if (GameState.screenReady) {
            GameState.paintBackground(g);
            GameState.drawSprite(g, GameState.portraitSprite, 5, 3);
            drawTextBlock(g, GameState.bodyTextId, 0, GameState.contentY, 128, 160, 0, Graphics.VCENTER | Graphics.HCENTER);
            if (GameState.gameType == 1 && newHighScore) {
                GameState.drawNumber(g, GameState.highScore, 64, highScoreY, Graphics.VCENTER | Graphics.HCENTER, 0);
            }
            GameState.drawSoftKeys(g);
            drawLoadingScreen(g, false);
        }
    }

    /**
     * Confirm leaves for the menu: stage 16, level 1, screen 0, with the menu music state reset.
     */
    public static final void updateEndScreen(long delta) {
        GameState.tickBlink(delta, true, false);
        if (GameState.consumeKey(5)) {
            GameState.screenReady = false;
            releaseEndScreen();
            GameState.nextMenuLevel = 1;
            GameState.nextMenuScreen = 0;
            GameState.menuMusicPlaying = false;
            GameState.menuMusicFinished = false;
            GameState.stage = 16;
            GameState.screenReady = true;
        }
    }

    public static final void setupScore() {
        GameState.showSoftKeys(0, 1);
        GameState.loadFrameImages(0, -1);
        try {
            if (GameState.arrowImage == null) {
                GameState.arrowImage = Image.createImage("/s6.png");
            }
        } catch (IOException e) {
        }
        GameState.loadDigitFont(1);
    }

    public static final void drawScore(Graphics g) {
        // Text lines, one gap, two number rows and one more, plus padding and digit height.
        int height = (countLines(31, 112) + 1 + 2 + 1) * (getFontHeight() + 1) + 12 + GameState.digitHeight;
        GameState.drawFrameBox(g, 0, 0, 160 - height >> 1, 128, height);
        // The text centre sits 6 pixels below the box top plus half a line.
        int textY = (160 - height) / 2 + 6 + getFontHeight() / 2;
        drawTextBlock(g, 31, 8, textY, 112, height, 0, Graphics.VCENTER | Graphics.HCENTER);
        int y = textY + (getFontHeight() + 1 + GameState.digitHeight);
        // The score goes one line plus a digit height lower, with the arrow images at x 27 and 101
        // on either side.
        GameState.drawSpacedNumber(g, TextFormatter.scaleValue(GameState.roundScores[GameState.currentPlayer], GameState.currentGame), 64, y, Graphics.VCENTER | Graphics.HCENTER, 1, 0);
        g.drawImage(GameState.arrowImage, 27, y - 10, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(GameState.arrowImage, 101, y - 10, Graphics.TOP | Graphics.HCENTER);
        drawTextLine(g, 59, 64, y + 2 * (getFontHeight() + 1), Graphics.VCENTER | Graphics.HCENTER);
    }

    /**
     * Confirm restarts the round for player 0 with a reset score and penalties; cancel ends the
     * game and returns to menu screen 9.
     */
    public static final void updateScore(long delta) {
        if (GameState.consumeKey(5)) {
            GameState.screenReady = false;
            GameState.releaseAllSounds();
            GameState.arrowImage = null;
            GameState.stillIn[0] = true;
            GameState.roundScores[0] = -1L;
            GameState.penalties[0] = 0;
            GameState.roundPhase = 3;
            GameState.reload(false);
            System.gc();
            GameState.screenReady = true;
            return;
        }
        if (GameState.consumeKey(6)) {
            GameState.releaseAllSounds();
            GameState.screenReady = false;
            GameState.releaseGame();
            GameState.nextMenuLevel = 1;
            GameState.nextMenuScreen = 9;
            GameState.stage = 16;
            GameState.screenReady = true;
        }
    }

    private static final void paintState(Graphics g) {
        GameState.paintState(g);
    }

    private static final void updateState(long delta) {
        GameState.updateState(delta);
    }

    /**
     * endOfMedia on the active player restarts it when it was created looping, else stops it;
     * other events go to playerEvent.
     */
    public final void playerUpdate(Player player, String eventType, Object eventData) {
        if (soundOn) {
            try {
                if (eventType.equals(PlayerListener.END_OF_MEDIA)) {
                    // Only events from the active player count; end of media on any other player
                    // is ignored.
                    if (activePlayer != -1 && player != null && player.equals(players[activePlayer])) {
                        if (playerLooping[activePlayer]) {
                            startPlayer(activePlayer);
                        } else {
                            pausePlayer(activePlayer);
                        }
                        return;
                    }
                    return;
                }
                playerEvent(player, eventType, eventData);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Sets resumed, drops keys held from before, and repaints.
     */
    private static final void onResume() {
        if (paused) {
            resumed = true;
        }
        clearKeys();
        repaintNow();
    }

    /**
     * Pauses sound; at stage 17 with menu level 1 it marks the menu music finished, and at stage
     * 12 in round phases 4, 5, 6 or 8 it opens the pause menu.
     */
    private static final void onPause() {
        GameState.pauseCurrentSound();
        if (GameState.stage == 17 && GameState.menuLevel == 1) {
            GameState.menuMusicPlaying = false;
            GameState.menuMusicFinished = true;
        }
        if (GameState.stage == 12 && (GameState.roundPhase == 5 || GameState.roundPhase == 4 || GameState.roundPhase == 8 || GameState.roundPhase == 6)) {
            GameState.pausedInGame = true;
            GameState.openPauseMenu();
            return;
        }
        GameState.pausedInGame = false;
    }

    /**
     * Number of games with the flag set in the given allowedModes column.
     */
    public static final int countColumn(byte column) {
        byte result = 0;
        for (int i = 0; i < 14; i++) {
            if (allowedModes[i][column]) {
                result++;
            }
        }
        return result;
    }

    /**
     * Counts the games isVisible accepts, to size visibleGames.
     */
    private static final int countVisibleGames() {
        int result = 0;
        for (int i = 0; i < 14; i++) {
            if (isVisible(i)) {
                result++;
            }
        }
        return result;
    }

    /**
     * Mode 0 always counts, mode 2 only with four players, and mode 1 only under modeFlag 1, the
     * same rules modeAvailability applies.
     */
    private static final boolean isVisible(int game) {
        if (allowedModes[game][0]) {
            return true;
        }
        if (allowedModes[game][2] && GameState.playerCount == 4) {
            return true;
        }
        if (allowedModes[game][1] && modeFlag == 1) {
            return true;
        }
        return false;
    }

    /**
     * Lists the games supporting mode 1, in index order, for pickGame's pinned rounds.
     */
    public static final void buildPinnedGames() {
        int count = 0;
        for (int i = 0; i < 14; i++) {
            if (allowedModes[i][1]) {
                count++;
            }
        }
        pinnedGames = new byte[count];
        int index = 0;
        for (int i = 0; i < 14; i++) {
            if (allowedModes[i][1]) {
                pinnedGames[index] = (byte) i;
                index++;
            }
        }
    }

    /**
     * 1 marks a mode available; -1 marks one never available, so resetModesLeft and allGamesPlayed ignore it.
     */
    private static final byte modeAvailability(int game, int column) {
        int value;
        // Mode 2 needs four players and mode 1 needs modeFlag 1, whatever allowedModes says.
        if (column == 2 && GameState.playerCount != 4) {
            return -1;
        }
        if (column == 1 && modeFlag != 1) {
            return -1;
        }
        if (allowedModes[game][column]) {
            value = 1;
        } else {
            value = -1;
        }
        return (byte) value;
    }

}
