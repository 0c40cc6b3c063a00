import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState {
   public static Random random = new Random();
   public static int stage;
   public static boolean active;
   public static int cursorIndex;
   public static boolean active2;
   public static byte currentTrack;
   public static boolean active3;
   public static boolean gameOver;
   public static boolean hasBonus;
   public static int frameTimer;
   public static boolean inMenu;
   public static int state;
   public static int lives;
   public static int countB;
   public static int version;
   public static int lastW;
   public static byte subSelection;
   public static byte lastSelection;
   public static int[] cellValues;
   public static int gridX2;
   public static int gridY;
   public static byte[] stateBytes;
   public static Image[][] arrowImages;
   public static Image background;
   public static int offsetU;
   public static int itemHeight;
   public static int frame;
   public static Sprite player;
   public static Sprite enemy;
   public static Sprite ally;
   public static Sprite ball;
   public static Image background2;
   public static int cameraX;
   public static int elapsed3;
   public static int attempts;
   public static int subState;
   public static int laneCount;
   public static int laneWidth;
   public static Sprite bannerSprite;
   public static Sprite cursorSprite;
   public static Sprite leftSprite;
   public static Sprite ceilingActor;
   public static int mode;
   public static int lastStore;
   private static Image overlayImage;
   private static Image overlayMask;
   public static int menuLevel;
   private static int lastButtonX;
   private static boolean hasCursor;
   private static boolean hasButtons;
   private static boolean hasTitle;
   private static Sprite activeSprite;
   private static boolean inGame;
   public static boolean blink1;
   public static boolean blink2;
   private static Sprite bonusItem;
   private static Image cursorImage;
   private static int[] keyStates;
   private static int[] keyCodes;
   private static int[] keyRepeats;
   private static long[] keyTimes;
   private static StringBuffer logBuffer;
   public static int originX;
   public static int lifeBonus;
   public static boolean hasSides;
   public static byte colorScheme;
   public static Sprite[] mobs;
   public static boolean[] cleared;
   public static byte lastSprite;
   public static int lastSpeed;
   public static int mobY;
   public static byte finalState;
   public static short lastScript;
   public static int mobTimer;
   public static Image mobImage;
   public static boolean initialized;
   public static int freeSlot;
   public static int pixelX;
   public static int pixelY;
   public static int pixelW;
   public static int pixelH;
   public static boolean busy;
   public static Image[] digitImages;
   public static int[][] digitTable;
   public static int[][] mapData;
   public static int[][] maskGridB;
   public static int[][] mapCollide;
   public static Image titleImage;
   public static Image bgImage;


   public static final void addActor(Sprite sprite) {
      int i = 0;
      // Takes the first free slot below colorScheme. If every slot is taken, the sprite is dropped
      // without notice.
      for(; i < colorScheme && mobs[i] != null; ++i) {
         ;
      }

      if(i != colorScheme) {
         // Filling slot 0 makes it the front of the ring.
         if(i == 0) {
            lastSprite = (byte)0;
         }

         mobs[i] = sprite;
         arrangeOnRing(lastSpeed);
      }
   }

   public static final void setMobImage(Image image) {
      mobImage = image;
   }

   public static final int countActive() {
      int i = 0;

      int c = colorScheme;
      while(--c >= 0) {
         // Counts slots that are both occupied and marked cleared; a null mobs array gives 0.
         if(mobs != null && mobs[c] != null && cleared[c]) {
            ++i;
         }
      }

      return i;
   }

   public static final void arrangeOnRing(int i) {
      int p = lastSprite;

      for(short c = 0; c < colorScheme; ++c) {
         if(mobs[p] != null) {
            int jx;
            // Walk position c sits c spacings behind angle i, counted from lastSprite. With 4
            // actors and i = 90, positions 0..3 get 90, 0, -90 and -180. Only results above 360
            // are wrapped here.
            if((jx = i - (c * 360) / colorScheme) > 360) {
               jx -= 360;
            }

            short ix;
            short jy;
            if(lastScript != -1) {
               // lastScript is the radius, and sinDeg/cosDeg results are scaled down by 1000. y
               // subtracts the cosine, so angle 0 is straight above the centre (originX,
               // lifeBonus).
               ix = (short)(originX + Engine.sinDeg(jx) * lastScript / 1000);
               jy = (short)(lifeBonus - Engine.cosDeg(jx) * lastScript / 1000);
            } else {
               if(c == 1 || c == 2) {
                  ix = 103;
               } else {
                  ix = 25;
               }

               if(c == 3 || c == 2 || c == 1 && colorScheme == 2) {
                  jy = 138;
               } else {
                  jy = 22;
               }
            }

            mobs[p].setPosition(ix, jy);
            // Placing an actor also stops its motion.
            mobs[p].velocity = 0;
            mobs[p].phase = 0;
         }

         if(++p < 0) {
            p = (byte)(colorScheme - 1);
         }

         if(p >= colorScheme) {
            p = 0;
         }
      }

   }

   public static final void removeActor(Sprite sprite) {
      int i = 0;
      for(; i < colorScheme && mobs[i] != sprite; ++i) {
         ;
      }

      if(i != colorScheme) {
         // Later slots shift down one place in order, and their cleared flags move with them. The
         // vacated last slot becomes empty and cleared. An unknown sprite changes nothing.
         for(int j = i; j < colorScheme - 1; ++j) {
            mobs[j] = mobs[j + 1];
            cleared[j] = cleared[j + 1];
         }

         mobs[colorScheme - 1] = null;
         cleared[colorScheme - 1] = true;
         --colorScheme;
         // Keeps the front index inside the shrunk range, falling back to 0.
         if(lastSprite < 0) {
            lastSprite = (byte)(colorScheme - 1);
         }

         if(lastSprite >= colorScheme) {
            lastSprite = 0;
         }

         mobY = (short)0;
         arrangeOnRing(lastSpeed);
      }

   }

   public static final void releaseResources() {
      ceilingActor = releaseActor(ceilingActor);
      leftSprite = releaseActor(leftSprite);
      bannerSprite = releaseActor(bannerSprite);
      mobs = (Sprite[])null;
      mobImage = null;
      System.gc();
   }

   public static final void clearBusy(int i) {
      busy = false;
   }

   public static final void startBanner(int spriteB, int timer) {
      // Banner 17 lasts 2000 units and the others 3000. A timer other than -1 makes the banner
      // key-closed instead: pixelY 0 turns the timeout off and pixelH holds the closing key.
      if(spriteB == 17) {
         pixelY = 2000;
      } else {
         pixelY = 3000;
      }

      if(timer != -1) {
         pixelY = 0;
      }

      pixelX = spriteB;
      pixelH = timer;
      pixelW = 0;
      busy = true;
   }

   public static final void drawBanner(Graphics g) {
      // pixelX is the text id; 0 or less draws nothing.
      if(busy && pixelX > 0) {
         Engine.drawWrappedText(g, pixelX, 0, 80, 128, 160, 0, 3);
         if(pixelH != -1) {
            // blink1 is the same flag setSoundEnabled writes. updateBanner clears it when the
            // banner closes.
            blink1 = true;
            drawBackgrounds(g);
         }

      }
   }

   public static final void updateBanner(long deltat) {
      if(busy) {
         if(pixelH != -1) {
            // Key 5 closes any key-closed banner, as does the banner's own key.
            if(containsItem(pixelH) || containsItem(5)) {
               busy = false;
               blink1 = false;
            }
         }

         if(pixelY != 0) {
            pixelW = (int)(pixelW + deltat);
            if(pixelY <= pixelW) {
               busy = false;
            }
         }

      }
   }

   public static final void drawSprites(Graphics g, boolean all, boolean drawOnly) {
      int[] jx = new int[colorScheme];
      int[] jy = new int[colorScheme];
      byte[] z = new byte[colorScheme];

      short n;
      int minz;
      for(n = 0; n < colorScheme; ++n) {
         if(mobs[n] == null) {
            if(lastScript != -1) {
               // Empty slots get the spot they would hold on the ring, including the rotation
               // offset mobY, so side markers are still drawn there.
               int minjF = lastSpeed + mobY - (Engine.absInt(n - lastSprite) * 360) / colorScheme;
               int x = originX;
               jx[n] = (short)(Engine.sinDeg(minjF) * lastScript / 1000 + x);
               jy[n] = (short)(lifeBonus - Engine.cosDeg(minjF) * lastScript / 1000);
            } else {
               if(n == 1 || n == 2) {
                  jx[n] = 103;
               } else {
                  jx[n] = 25;
               }

               if(n == 3 || n == 2 || n == 1 && colorScheme == 4) {
                  jy[n] = 138;
               } else {
                  jy[n] = 22;
               }
            }
         } else {
            jx[n] = mobs[n].posX;
            jy[n] = mobs[n].posY;
         }

         z[n] = (byte)0;
      }

      int drawn = 0;
      n = -1;

      // draw back to front: always pick the topmost slot not yet drawn
      do {
         minz = 160;

         short i;
         for(i = 0; i < colorScheme; ++i) {
            // Because of <=, the highest index is picked first among slots at equal y, so the
            // lowest index ends on top.
            if(z[i] != 1 && jy[i] <= minz) {
               minz = jy[i];
               n = i;
            }
         }

         if(hasSides) {
            // Cleared slots get leftSprite. Other slots get ceilingActor only if occupied, unless
            // drawOnly is set.
            if(cleared[n]) {
               leftSprite.draw(g, jx[n] - 0, jy[n] - 0);
            } else if(drawOnly || mobs[n] != null) {
               ceilingActor.draw(g, jx[n] - 0, jy[n] - 0);
            }
         }

         if(mobs[n] != null) {
            if(stage == 12 && lastSelection == 9 && subState == 3) {
               drawSprite(g, mobs[n], 5, 3);
            } else {
               drawSprite(g, mobs[n], 5, 4);
            }
         } else if(mobImage != null) {
            g.drawImage(mobImage, jx[n], jy[n], 3);
         }

         z[n] = 1;
         ++drawn;
      } while(drawn < colorScheme);

      if(all) {
         bannerSprite.draw(g);
         // The second copy is mirrored across the 128-pixel width: posX 30 also draws at 98.
         bannerSprite.draw(g, 128 - bannerSprite.posX, bannerSprite.posY);
      }

      if(mobTimer != -1) {
         Engine.drawWrappedText(g, mobTimer, 0, lifeBonus, 128, 160, 0, 3);
      }

   }

   public static final void drawAllSprites(Graphics g) {
      drawSprites(g, true, true);
   }

   public static final void drawSpriteSet(Graphics g, boolean withBanner) {
      drawSprites(g, withBanner, true);
   }

   public static final void rotateRing(long deltat) {
      // finalState 1 turns forward, 2 backward, and 3 holds still until key 2 or 3 is seen while
      // initialized.
      if(finalState != 3) {
         int num = 0;
         if(finalState == 1) {
            num = 1;
         }

         if(finalState == 2) {
            num = -1;
         }

         // Turns 360/colorScheme degrees per 500 units of deltat: with 4 actors and deltat 100
         // that is 100*90/500 = 18 degrees. colorScheme must be nonzero here.
         mobY = (short)((int)(mobY + (long)num * deltat * (long)(360 / colorScheme) / 500L));
         if(mobY > 360 || mobY < -360) {
            mobY = (short)(mobY % 360);
         }

         // Once the offset passes one slot spacing, the front index steps by one and the offset
         // restarts; with a single actor it steps every frame. Turning stops at freeSlot, or after
         // one step when freeSlot is -1.
         if(colorScheme == 1 || Engine.absInt(mobY) > 360 / colorScheme) {
            lastSprite += num;
            if(lastSprite < 0) {
               lastSprite = (byte)(colorScheme - 1);
            }

            if(lastSprite >= colorScheme) {
               lastSprite = 0;
            }

            mobY = (short)0;
            if(freeSlot == -1 || freeSlot == lastSprite) {
               finalState = 3;
            }
         }

         arrangeOnRing(lastSpeed + mobY);
      } else if(initialized & containsItem(2)) {
         finalState = 1;
      } else if(initialized && containsItem(3)) {
         finalState = 2;
      }

      if(bannerSprite.animation.value < 21) {
         bannerSprite.posX = 21;
         bannerSprite.velocity = (short)(-bannerSprite.velocity);
      }

      if(bannerSprite.animation.value > 42) {
         bannerSprite.posX = 42;
         bannerSprite.velocity = (short)(-bannerSprite.velocity);
      }

      bannerSprite.update(deltat);
   }

   /**
    * scatter decorative images over a rectangle
    * @param xMin top of the zone
    * @param xMax width of the zone
    * @param h height of the zone
    * @param n number of entries
    * @param big load the images with the extra parameter 3072
    */
   public static final void createParticles(int xMin, int xMax, int h, int n, boolean big) {
      boolean singleRow = false;
      short[] colorMap = null;
      if(big) {
         (colorMap = new short[1])[0] = 3072;
      }

      digitImages = new Image[2];
      digitImages[0] = Engine.loadSpriteDefault((short)24576, (byte)-1, colorMap);
      digitImages[1] = Engine.loadSpriteDefault((short)24577, (byte)-1, colorMap);
      int lineHeight = 19;
      int lines = h / 19;
      // A zone under 19 pixels high holds no row, so the table is cleared and nothing is
      // scattered.
      if(lines == 0) {
         singleRow = true;
         lineHeight = 9;
      }

      if(lines == 0) {
         clearParticles();
      } else {
         digitTable = new int[n][5];

         for(int o = 0; o < n; ++o) {
            // Masking the sign bit keeps the remainder nonnegative.
            int kind = 0 + (random.nextInt() & Integer.MAX_VALUE) % 5;
            if(singleRow) {
               kind = 0;
            }

            digitTable[o][0] = kind;
            switch(kind) {
            case 0:
               // The x range leaves room for the whole group: kind 0 spans 17 pixels, kind 1 35,
               // kinds 2 and 3 52, and kind 4 69. xMax must be at least that width; one less gives
               // a divisor of zero, which throws ArithmeticException.
               digitTable[o][1] = 0 + (random.nextInt() & Integer.MAX_VALUE) % (xMax - 17 - 0 + 1);
               break;
            case 1:
               digitTable[o][1] = 0 + (random.nextInt() & Integer.MAX_VALUE) % (xMax - 35 - 0 + 1);
               break;
            case 2:
            case 3:
               digitTable[o][1] = 0 + (random.nextInt() & Integer.MAX_VALUE) % (xMax - 35 - 17 - 0 + 1);
               break;
            case 4:
               digitTable[o][1] = 0 + (random.nextInt() & Integer.MAX_VALUE) % (xMax - 35 - 34 - 0 + 1);
            }

            // y lies between xMin and xMin + h - lineHeight; for h = 100 that is xMin to xMin +
            // 81.
            digitTable[o][2] = xMin + (random.nextInt() & Integer.MAX_VALUE) % (xMin + h - lineHeight - xMin + 1);
            digitTable[o][3] = 1 + (random.nextInt() & Integer.MAX_VALUE) % 3;
         }

      }
   }

   public static final void clearParticles() {
      if(digitImages != null) {
         digitImages = (Image[])null;
      }

      if(digitTable != null) {
         digitTable = (int[][])null;
      }

   }

   public static final void drawParticles(Graphics g) {
      // Needs a table from createParticles; after clearParticles, digitTable is null.
      for(int s = 0; s < digitTable.length; ++s) {
         switch(digitTable[s][0]) {
         case 0:
            // Anchor 20 is TOP|LEFT. Inside a group, image 1 is drawn 10 pixels lower than image
            // 0.
            g.drawImage(digitImages[1], digitTable[s][1], digitTable[s][2], 20);
            break;
         case 1:
            g.drawImage(digitImages[0], digitTable[s][1], digitTable[s][2], 20);
            break;
         case 2:
            g.drawImage(digitImages[1], digitTable[s][1], digitTable[s][2] + 10, 20);
            g.drawImage(digitImages[0], digitTable[s][1] + 17, digitTable[s][2], 20);
            break;
         case 3:
            g.drawImage(digitImages[0], digitTable[s][1], digitTable[s][2], 20);
            g.drawImage(digitImages[1], digitTable[s][1] + 35, digitTable[s][2] + 10, 20);
            break;
         case 4:
            g.drawImage(digitImages[1], digitTable[s][1], digitTable[s][2] + 10, 20);
            g.drawImage(digitImages[0], digitTable[s][1] + 17, digitTable[s][2], 20);
            g.drawImage(digitImages[1], digitTable[s][1] + 17 + 35, digitTable[s][2] + 10, 20);
         }
      }

   }

   public static final void loadOverlayImages() {
      try {
         // A failed load is ignored. Either field may then keep its previous value, which is null
         // before the first success.
         overlayImage = Image.createImage("/g.png");
         overlayMask = Image.createImage("/gc.png");
      } catch (IOException e) {
         ;
      }

   }

   public static final void releaseOverlayImages() {
      overlayImage = null;
      overlayMask = null;
   }

   /**
    * advance a percentage by the share of the interval that has elapsed
    * @param currentAlpha old level
    * @param timeElapsed time elapsed
    * @param interval time for a full step of 100
    * @return the new level, wrapped to -100 once it passes 100
    */
   public static final int stepValue(int currentAlpha, long timeElapsed, int interval) {
      // step is the elapsed share of a 100-point cycle: 50 of 1000 gives 5. It is at least 1, so
      // the value always moves. An interval of 0 throws ArithmeticException.
      int step = (int)(timeElapsed * 100L / (long)interval);
      if(step == 0) {
         step = 1;
      }

      currentAlpha += step;
      if(currentAlpha > 100) {
         currentAlpha = -100;
      }

      // Crossing from negative to positive snaps to 0: -3 plus 5 gives 0, not 2.
      if(currentAlpha - step < 0 && currentAlpha > 0) {
         currentAlpha = 0;
      }

      return currentAlpha;
   }

   /**
    * The gauge is a 5x44 strip at (X+4, Y+7). Fill, optional segment, frame image and cap are
    * drawn in that order, so the frame covers the fill. The parameter max is passed on as the
    * segment colour.
    */
   public static final void drawOverlayFrame(Graphics g, int currentAlpha, int X, int Y, boolean anim, int col, boolean condA, int beforeAlpha, int currentWidth, int max) {
      g.setColor(col);
      g.fillRect(X + 4, Y + 7, 5, 44);
      if(condA) {
         drawBarSegment(g, X, Y, beforeAlpha, currentWidth, max);
      }

      g.drawImage(overlayImage, X, Y, 0);
      if(anim) {
         drawGaugeCap(g, X + 4, currentAlpha, Y + 7);
      }

   }

   public static final void drawBarSegment(Graphics g, int X, int Y, int beforeAlpha, int currentWidth, int color) {
      g.setColor(color);
      // A percentage p maps to Y + 51 - 44p/100, so 50 lands at Y + 29. The height is positive
      // only when currentWidth exceeds beforeAlpha; otherwise fillRect draws nothing.
      int beforeY = Y + 7 + 44 - 44 * beforeAlpha / 100;
      int currentY = Y + 7 + 44 - 44 * currentWidth / 100;
      int max = beforeY - currentY;
      g.fillRect(X + 4, currentY, 5, max);
   }

   public static final void drawGaugeCap(Graphics g, int X, int currentAlpha, int Y) {
      // The cap image sits 10 pixels left of and 6 above the level line.
      g.drawImage(overlayMask, X - 10, Y + 44 - 44 * currentAlpha / 100 - 6, 20);
   }

   public static final void loadSpriteImage(String fileName) {
      try {
         // The sprite and the image are each created once; a later call with another file name
         // keeps the first image. Exceptions are swallowed, and each successful call restarts the
         // animation.
         if(bonusItem == null) {
            bonusItem = Sprite.create(5, 1283, 0, 4, 1);
         }

         if(fileName != null && fileName.length() > 0 && cursorImage == null) {
            cursorImage = Image.createImage(fileName);
         }

         bonusItem.animation.setAnimation(4);
         bonusItem.animation.start();
      } catch (Exception e) {
         ;
      }

   }

   public static final void drawSpriteImage(Graphics g, int x, int y) {
      if(bonusItem != null && bonusItem.animation.isRunning()) {
         bonusItem.draw(g, x, y);
         if(cursorImage != null) {
            g.drawImage(cursorImage, x, y, 3);
         }

      }
   }

   public static final void updateSpriteImage(long deltat) {
      if(bonusItem != null) {
         bonusItem.update(deltat);
      }

   }

   public static final void releaseSpriteImage() {
      bonusItem = releaseActor(bonusItem);
      cursorImage = null;
   }

   public static final void addEffect(int i, int p, int jx) {
      // There are four slots. keyRepeats holds the shown value and 0 marks a free slot, so a value
      // of 0 never appears. keyStates holds x at k and base y at k + 4.
      byte k = 0;
      for(; k < 4 && keyRepeats[k] != 0; ++k) {
         ;
      }

      // all slots busy: reuse the oldest one
      if(k == 4) {
         // The oldest slot is the one with the earliest start time in keyTimes.
         long minr = Long.MAX_VALUE;
         byte n = 4;

         while(true) {
            --n;
            if(n < 0) {
               break;
            }

            if(keyTimes[n] < minr) {
               minr = keyTimes[n];
               k = n;
            }
         }
      }

      keyRepeats[k] = i;
      keyStates[k] = p;
      keyStates[k + 4] = jx;
      keyCodes[k] = 0;
      keyTimes[k] = System.currentTimeMillis();
   }

   public static final void drawEffects(Graphics g, int flags, int slot, int y) {
      int i = 4;

      while(true) {
         --i;
         if(i < 0) {
            return;
         }

         if(keyRepeats[i] != 0) {
            if(slot == 1) {
               logBuffer = new StringBuffer();
               // Nonnegative values get an explicit plus sign.
               if(keyRepeats[i] >= 0) {
                  logBuffer.append("+");
               }

               logBuffer.append(keyRepeats[i]);
               Engine.drawText(g, logBuffer.toString(), keyStates[i], keyCodes[i] + keyStates[i + 4], flags);
            } else if(slot == 2) {
               drawNumberWithSign(g, keyRepeats[i], (int)keyStates[i], keyCodes[i] + keyStates[i + 4], flags, y, true);
            }
         }
      }
   }

   public static final void updateEffects(long et) {
      long t = System.currentTimeMillis();
      int i = 4;

      while(true) {
         --i;
         if(i < 0) {
            return;
         }

         if(keyRepeats[i] != 0) {
            int jx;
            // Entries rise 20 pixels over a 1000 ms life: after 500 ms the y offset is -10. After
            // 1000 ms the slot is freed.
            if((jx = (int)(t - keyTimes[i]) * 20 / 1000) > 20) {
               jx = -20;
            }

            if(t - keyTimes[i] >= 1000L) {
               keyRepeats[i] = 0;
            } else {
               keyCodes[i] = -jx;
            }
         }
      }
   }

   private static final void setFlags(boolean isBoss, boolean buttons, boolean won) {
      hasCursor = isBoss;
      hasButtons = buttons;
      hasTitle = won;
   }

   private static final void setMusicEnabled(boolean enabled) {
      blink2 = enabled;
      Engine.musicEnabled = enabled;
   }

   private static final void setSoundEnabled(boolean enabled) {
      blink1 = enabled;
      Engine.soundEnabled = enabled;
   }

   private static final int computeMaxWidth(short[] texts) {
      // Text ids sit at every third entry, starting at index 2, and each width is the text plus
      // 16. Entry 0 is always measured, whatever lastButtonX is.
      int w = Engine.textLength(texts[2]) + 16;

      for(int i = 1; i < lastButtonX; ++i) {
         int ww = Engine.textLength(texts[i * 3 + 2]) + 16;
         if(w < ww) {
            w = ww;
         }
      }

      return w;
   }

   public static final void resetGame() {
      // gameOver stays false while assets reload. It is set true only once the key map, stage and
      // selection are in place.
      clearState();
      gameOver = false;
      Engine.setPhase((byte)0);
      Engine.setProgress(10);
      reloadAssets();
      Engine.setProgress(30);
      Engine.setProgress(50);
      Engine.setProgress(60);
      setupBackgrounds(0, 2, false, true);
      Engine.setProgress(80);
      if(inMenu) {
         Engine.setKeyMap(maskGridB);
      } else {
         Engine.setKeyMap(mapData);
      }

      stage = frameTimer;
      // cursorIndex -1, 10 and 13 keep their selection.
      if(cursorIndex != -1 && cursorIndex != 10 && cursorIndex != 13) {
         clearSelection(cursorIndex);
      }

      Engine.setProgress(100);
      Engine.finishPhase();
      hasBonus = true;
      gameOver = true;
   }

   private static final void ensureMenuSprites() {
      inGame = true;
      if(player == null) {
         player = Sprite.create(4, 1043, 0);
         player.animation.load();
      }

      if(enemy == null) {
         enemy = Sprite.create(4, 1035, 0);
         enemy.animation.load();
      }

      if(ally == null) {
         ally = Sprite.create(4, 1025, 0);
         ally.animation.load();
      }

      // The ball starts animating at once; the other three only load.
      if(ball == null) {
         ball = Sprite.create(3, 768, 0);
         ball.animation.start();
      }

   }

   private static final void enterLevel(int level, byte musicFile) {
      gameOver = false;
      menuLevel = level;
      Engine.setKeyMap(mapCollide);
      loadBackgrounds(0, 1);
      if(cursorSprite == null) {
         cursorSprite = Sprite.create(6, 1539, 0, 0, 0);
      }

      loadFrames(0);
      createNavArrows();
      Engine.playMusicTrack(level);
      currentTrack = musicFile;
      setScreen(musicFile);
      gameOver = true;
   }

   private static final void enterGame(int level, byte musicFile) {
      System.gc();
      gameOver = false;
      menuLevel = level;
      // In Engine mode 2, intermediate progress is not reported; it jumps to 90 and then to 100.
      if(Engine.mode != 2) {
         Engine.setPhase((byte)0);
         Engine.setProgress(0);
      }

      Engine.setKeyMap(mapCollide);
      if(Engine.mode != 2) {
         Engine.setProgress(5);
      }

      if(Engine.mode != 2) {
         Engine.setProgress(10);
      }

      loadBackgrounds(0, 1);
      setSoundEnabled(true);
      setMusicEnabled(false);
      if(Engine.mode != 2) {
         Engine.setProgress(15);
      }

      if(Engine.mode != 2) {
         Engine.setProgress(30);
      }

      // Menu level 2 skips the menu sprites, matching releaseMenu, which keeps them at that level.
      if(menuLevel != 2) {
         ensureMenuSprites();
         setFlags(true, false, false);
      }

      if(Engine.mode != 2) {
         Engine.setProgress(40);
      }

      loadFrames(0);
      loadFrames(1);
      if(Engine.mode != 2) {
         Engine.setProgress(50);
      } else {
         Engine.setProgress(90);
      }

      if(cursorSprite == null) {
         cursorSprite = Sprite.create(6, 1539, 0, 0, 0);
      }

      createNavArrows();
      if(Engine.mode != 2) {
         Engine.setProgress(55);
      }

      if(Engine.mode != 2) {
         Engine.setProgress(95);
      }

      if(level == 1) {
         playMidi(0, "a0.mid");
      }

      Engine.playMusicTrack(level);
      setScreen(musicFile);
      Engine.setProgress(100);

      // Failed image loads are ignored; either image may keep its previous value.
      try {
         titleImage = Image.createImage("/x.png");
         bgImage = Image.createImage("/w.png");
      } catch(Exception e) {
         ;
      }

      Engine.finishPhase();
      gameOver = true;
      System.gc();
   }

   public static final void reloadAssets() {
      releaseMenu();
      clearCachedImages();
   }

   private static final void releaseMenu() {
      setFlags(false, false, false);
      cursorSprite = releaseActor(cursorSprite);
      // The sprites are kept at menu level 2. Other levels release them and drop activeSprite.
      if(menuLevel != 2) {
         inGame = false;
         activeSprite = null;
         player = releaseActor(player);
         enemy = releaseActor(enemy);
         ally = releaseActor(ally);
         ball = releaseActor(ball);
      }

      refreshButtons();
      refreshArrows();
      if(menuLevel == 1) {
         Engine.unloadMenu();
      }

      advanceTo(0);
   }
}
