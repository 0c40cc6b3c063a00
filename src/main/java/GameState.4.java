import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState
{
	public static Random random = new Random();
	public static int counter;
	public static boolean paused;
	public static boolean soundEnabled;
	public static boolean ready;
	public static byte stage;
	public static boolean loaded;
	public static boolean started;
	public static boolean finished;
	public static boolean visible;
	public static boolean locked;
	public static int score;
	public static int frame;
	public static int offsetX;
	public static int offsetY;
	public static int cursor;
	public static int selection;
	public static int page;
	public static byte bonusKind;
	public static byte mode;
	public static byte variant;
	public static byte charIndex;
	public static byte groupIndex;
	public static byte cellCount;
	public static int[] values;
	public static int[] extraValues;
	public static long[] cellTimers;
	public static long[] groupTimers;
	public static byte[] order;
	public static byte[] characterTypes;
	public static boolean[] flags;
	public static boolean[] marks;
	public static Image[] images;
	public static Image[][][] imageSets;
	public static int attempts;
	public static int state;
	public static boolean attacking;
	public static boolean canExit;
	public static Sprite player;
	public static Sprite enemy;
	public static Sprite[] sprites;
	public static int[] positions;
	public static Image background2;
	public static int elapsed3;
	public static int active;
	public static int hits;
	public static int bonus;
	public static int choice;
	public static int rows;
	public static int columns;
	public static int bossX;
	public static int bonus2;
	public static int subState;
	private static long elapsedTime;
	private static Sprite bonusItem;
	public static Sprite[] mobs;
	public static boolean[] cleared;
	public static int lastSpeed;
	public static Image overlay;
	public static boolean[] eventDone;
	public static int[][] digitTable;
	
	public static final void playMidi(int id,String midiFilePath)
	{	
		// Sound failures are swallowed so that audio errors never interrupt the game loop.
		try
		{
			GameCanvas.playSound(id,midiFilePath,false);
		}
		catch(Exception ex)
		{
			return;
		}
		
	
	}	
	public static final void showLayer(int id)
	{
		
		try
		{
			if(!GameCanvas.audioReady) return;				
			GameCanvas.startPlayer(id);
		}
		catch(Exception ex)
		{
			return;
		}
		
				
	}
	public static final void applyOption(int id)
	{
		try
		{
			GameCanvas.stopPlayer(id);
		}
		catch(Exception ex)
		{
			return;
		}
		
		
		
	}
	public static final void clearSelection(int id)
	{
		try
		{			
			if(!GameCanvas.audioReady) return;
			
			if(id == -1) return;
			
			switch(id)
			{
			  // Only id 0 is resumed; any other id is ignored.
			  case 0:									  						  
				    GameCanvas.resumePlayer(id);					  
				  break;	
			}
		}
		catch(Exception ex)
		{
			return;
		}
		
		
	
	}
	
	public static final void resetScene()
	{
		try
		{
			if(!GameCanvas.audioReady)
			   return;
			
			
			GameCanvas.pauseCurrent();
			
		}
		catch(Exception ex)
		{
			return;
		}
		
	
	}
	
	public static final void showPanel(int id)
	{
		try
		{
			if(!GameCanvas.audioReady) return;
			
			GameCanvas.pausePlayer(id);
			
		}catch(Exception ex)
		{
			return;
		}
		
	}
	
	public static final void advanceTo(int id)
	{
		try
		{
			// The player is paused before it is released.
			showPanel(id);
			GameCanvas.releasePlayer(id);
		}catch(Exception ex)
		{
			return;
		}
		
	}
	
	public static final void flushFrame()
	{
		try
		{
			GameCanvas.stopAllPlayers();
			
		}catch(Exception ex)
		{
			return;
		}
			
	}
	
	
	private static final void startGame()
	{	
		try
		{
			if(!GameCanvas.audioReady) return;
			
			// Once the first run sets paused, this method returns early until paused is cleared,
			// so layer 0 starts only once.
			if(paused) return;
			
			if(soundEnabled) return;
					
			showLayer(0);
						
			elapsedTime = 0;
			paused = true;
		}
		catch(Exception ex)
		{
			return;
		}
		
			
		
	}
	public static final void fillBackground(Graphics graphics,int color)
	{ fillRegion(graphics,0,160,color); }
	public static final void fillRegion(Graphics graphics,int x,int y,int color)
	{
		// The second argument is the top edge and the third the height, so fillRegion(g, top,
		// height, color) paints a full-width band; fillBackground covers rows 0 to 160.
		graphics.setClip(0,x,128,y);
		graphics.setColor(color);
		graphics.fillRect(0,x,128,y);
	
	}
	/**
	 * Parameter x is the vertical offset of the pattern, not a column. Squares where i and j share
	 * parity get the color, giving a checkerboard; with spacing 16 and offset 0 this draws 9
	 * columns and rows j = 0..10.
	 */
	public static final void fillCheckerboard(Graphics graphics,int spacingX,int spacingY,int x,int backColor,int color)
	{
	
		fillBackground(graphics,backColor);
	
					  graphics.setColor(color);
									
					  for (int i = 0; i * spacingX < 128 + spacingX; i++) {
						for (int j = 0; x + j * spacingY < 160 + spacingY; j++) {
						  if (i % 2 == j % 2) {
							graphics.setClip(i * spacingX, x + j * spacingY, spacingX,
										spacingY);
							// The clip set just above bounds this fill to one square; the
							// rectangle itself always spans the whole screen.
							graphics.fillRect(0, 0, 128, 160);
						  }
						}
					  
						// Second pass walks upward from the offset so the squares above it are
						// filled too; row j = 0 is drawn again by both passes.
						for (int j = 0; x - j * spacingY > -spacingY; j++) {
						  if (i % 2 == j % 2) {
							// A square that starts above the top edge is clipped to begin at row
							// 0, with its height cut by the overhang.
							if (x - j * spacingY < 0) {
								graphics.setClip(i * spacingX,0,spacingX,spacingY + x - j * spacingY);
							} else {
								graphics.setClip(i * spacingX,x - j * spacingY,spacingX, spacingY);
							}
							graphics.fillRect(0,0, 128, 160);
						  }
						}					
										
					  }
			
										  
					  graphics.setClip(0, 0, 128, 160);
		
	}
	private static final void initLevel(boolean goforward)
	{
			byte[] aniIndex = null;	
			
            if(goforward)
            {
				aniIndex = new byte[2];										                    
				
                aniIndex[0] = 0;
                aniIndex[1] = 4;
				
               loadImages(aniIndex);				
				
				GameCanvas.setProgress(10);
				
                int slotSize = 2 + (random.nextInt() & 0x7fffffff) % 3;
			
                // Slots 0..3 hold the characters, keyed by characterTypes, and slots from 4 on
                // hold the 2 to 4 mobs, so character types must stay below 4.
                sprites = new Sprite[4+slotSize];
							
				GameCanvas.setProgress(20);
			
                for (int i = 0; i <  sprites.length ; i++)
                {	
                    if(i < cellCount)
                      sprites[characterTypes[i ]] = Sprite.create(0,0+characterTypes[i],7);	
					if (i >= 4)
                    sprites[i] = Sprite.create(4, 1043, 0);
									  
					// Progress climbs with each slot, e.g. with 6 slots it goes from 20 + 60/7 =
					// 28 at i = 0 to 20 + 60/2 = 50 at i = 5.
					GameCanvas.setProgress(20 + 60 /(sprites.length-i + 1));		
					  
                }

				GameCanvas.setProgress(60);
				
                 
				player = Sprite.create(4, 1024, 1);
			    enemy = Sprite.create(4, 1044, 0);
			
				 System.gc();
									
				  GameCanvas.setProgress(70);	
              
			
				   setupArena(0, 128,80, 3, true);
					 
				   digitTable[0][2] = 106;
								
					GameCanvas.setProgress(80);	
				
                   playMidi(10,"a10.mid");
				   playMidi(13,"a13.mid");
               
            }
	
            // When goforward is false, sprites, player and enemy must already exist from an
            // earlier call with goforward true.
            for (byte i = 0; i < cellCount; i++)
            {
                 setTimer(i, 0);
            }

            for (int i = 4; i < sprites.length; i++) {               
                 spawnEnemy(sprites[i], i+ 1 - 4, false);
            }

            spawnEnemy(enemy, 1, true);
            canExit = false; 
			
            active = 0;
	
			
			 System.gc();
													
	}



        private static final void spawnEnemy(Sprite enemy, int diff, boolean isEnemy) {
                // Masking the sign bit keeps the remainder non-negative, so x is 0 to 128
                // inclusive.
                int x = 0 + (random.nextInt() & 0x7fffffff) % 129;
                boolean goFront = 0 + (random.nextInt() & 0x7fffffff) % 2 == 0;
                int speed = 0;				
                
                int y = 0;
			
                int step = goFront ? -1 : 1;
				
                if(isEnemy)
                {
                    speed = 50;
                    y = 32;					
                    enemy.speed = (short) (speed * step);
                }
                else
                {
                    // Mob rows spread evenly below the boss row; with 3 mobs the divisor is 4,
                    // giving y = 60, 80 and 100 for diff 1 to 3.
                    y = 40+ ((diff * 80) / (1 +  sprites.length-4));
                    short diffSpeed;
				
               
                    boolean isSame = false;
				
                    do
                    {
                        // Mob speed magnitude is 20 to 30; the sign comes from the direction
                        // picked above.
                        diffSpeed = (short) (20 + ((random.nextInt() & 0x7fffffff) % 11));
                        isSame = false;				
                        for (int i = 4; i < diff; i++)
                        {
                            if (sprites[i].speed  == diffSpeed)
                            {
                               isSame = true;
                            }
                        }
                    }while(isSame);
				
                    enemy.speed = (short) (step * diffSpeed);					
                
                }
		
                enemy.timer = 0;
                enemy.setPosition(x, y);
                enemy.anim.reset();
                enemy.anim.setFrame(goFront ? 0 : 1);
            }

            private static final void bounceEnemy(Sprite enemy, long elapsed) {
                // Crossing either screen edge clamps x to 0 or 128 and reverses direction. Frame 1
                // is used when moving right and frame 0 when moving left, matching spawnEnemy.
                if (enemy.x - 10 < -10) {
                	enemy.x = 0;
                    enemy.speed = (short) -enemy.speed;
                    enemy.anim.setFrame(1);
                } else if (enemy.x + 10 > 138) {
                	enemy.x = 128;
                    enemy.speed = (short) -enemy.speed;
                	enemy.anim.setFrame(0);
                }
			
                enemy.update(elapsed);
			                
            }
            /**
             * The enemy box is x ± 10 and y ± 5. The player box spans x - 8 to x + 6 and y - 18 to
             * y.
             */
            private static final boolean collidesWithPlayer(Sprite enemy) {
                if (enemy.y + 5 < player.y - 18) {
                    return false;
                }

                if (enemy.y - 5 > player.y + 0) {
                    return false;
                }
			
                if (enemy.x + 10 < player.x - 8) {
                    return false;
                }

                if (enemy.x - 10 > player.x + 6) {
                    return false;
                }
			
                // A mob only counts while its leading edge is still inside the player's box, so
                // one that has already passed through does not hit. The boss and a mob with speed
                // 0 skip this check.
                if (enemy != GameState.enemy) {
                    if (enemy.speed > 0) {
                        if (enemy.x + 10 > player.x + 6) {
                            return false;
                        }
                    } else if(enemy.speed < 0)
                    {
					
                        if (enemy.x - 10 < player.x - 8) {
                            return false;
                        }
                    }
                }

			
                return true;
            }

           /**
            * Returns 3 when the player has left the top of the screen, 1 for a boss hit, 2 for a
            * mob hit, and 0 otherwise. The boss is tested before the mobs, so it wins a tie.
            */
           private static final int checkOutcome() {
                if (player.y + 10 < 0) {				
                    return 3;
                }

            
				if(collidesWithPlayer(enemy))
                {
                    return 1;
                }
				               	 
                // Check collision with mobs
                for (int i = 4; i < sprites.length; i++) {
                    if (collidesWithPlayer(sprites[i])) {
                        return 2;
                    }
                }
	
                return 0;
            }

              
            private static final void drawLevel(Graphics gc) {
				  
                 fillBackground(gc, 0xA6CAF0);
                   
                 drawHud(gc);

                 
				  if (mode != 3)
				  {
					drawHeaderItem(gc, 0, 0, (byte) 0, 20);
				   
					drawSlot(gc, choice, 26, 9, 10, 1, -1);
				  }		
										  
                  drawHeaderItem(gc, 128,0, (byte) 4, 24);						

                  // Mode 3 shows the hit count instead of the current cell's timer.
                  if (mode == 3)
                    GameCanvas.drawNumber(gc, active, 102, 9, 10);
                  else
                    GameCanvas.drawNumber(gc, (int) cellTimers[charIndex], 102, 9, 10);

                 drawSprite(gc, sprites[characterTypes[charIndex]], 7, 6);
				
				 player.draw(gc);
				 	  
                // In state 4 the boss and mobs are hidden.
                if(state != 4)
                {
                       drawSprite(gc, enemy,5, 4);
					
                       for (int i = 4; i < sprites.length; i++)
                       {
                            drawSprite(gc, sprites[i], 5, 4);
                       }
                }

            }

            private static final void updateGame(long elapsed) {
                if (state == 2) {
					
					beginRound();
					
                    bossX = 64;
                    bonus2 = 160;


				    switch(characterTypes[charIndex])
				    {
					  case 0:
					       // The start row depends on character type: 160 minus 17, 16, 15, or 14
					       // for any other type. The player is placed 10 pixels above it.
					       bonus2 -= 17;
						   break;
					  case 1:
					       bonus2 -= 16;
						   break;
					  case 2:
					       bonus2 -= 15;
						   break;
					  default:
					       bonus2 -= 14;
						   break;
				
				    }
				  
                    sprites[characterTypes[charIndex]].anim.setFrame(0+characterTypes[charIndex]);
                	sprites[characterTypes[charIndex]].setPosition(bossX, bonus2);
			
                    player.setPosition(bossX, bonus2 - 10);
                    player.anim.setFrame(0);
                    subState = 4;
                    // Starting at 1000 lets the first tick in subState 4 pass the hold at once.
                    // Later entries find elapsed3 reset to 0 and wait the full 1000 ms.
                    elapsed3 = 1000;                   
                    attacking = false;
			
                    if (mode != 3) {
                        choice = startTimer(25);
                    }

                    // Calculate lives
                    if (bonusKind == 1 && variant == 0) {
                        attempts = 3;
                    } else {
                        attempts = 1;                    
                    }
			
                }
			
                if (state == 5) {
			       bounceEnemy(enemy, elapsed);

                   for (int i = 4; i < sprites.length; i++) {
					      bounceEnemy(sprites[i], elapsed);
                    }

                    if (canExit) {
                        for (int i = 4; i < sprites.length; i++) {
                             // Each boost multiplies speed by 1.5 with integer division, capped at
                             // ±270; a mob at 30 goes 45, 67, 100, 150, 225, then 270.
                             sprites[i].speed = (short) ((sprites[i].speed * 150) / 100);
						
                             if(sprites[i].speed > 270)
						       sprites[i].speed = 270;
					         if(sprites[i].speed < -270)
						       sprites[i].speed = -270;
                        }                    
                        canExit = false;					   
                    }

                    // Handle timer
                    if (mode != 3) {
                        updateTimerBar(choice, elapsed);

                        if (eventDone[choice] && subState == 0) {
                            subState = 1;
                        }
                    }
			
                    if (subState == 4) {
                        elapsed3 += elapsed;

                        if (elapsed3 < 1000) {
                            return;
                        } else {
                            elapsed3 = 0;
                            player.anim.setFrame(0);
                            player.anim.setLoop(true);
                            player.anim.reset();
                            player.setPosition(bossX, bonus2 - 10);
                            player.timer = 0;
                            player.speed = 0;
                            subState = 0;                            
                        }

                    } else if (subState == 0) {
                        if (containsItem(4) || containsItem(5)) {
                            subState = 1;
                        }
					
                    } else if (subState == 1) {
                        if (player.timer == 0) {
                            // player.timer serves as a one-shot marker. A nonzero value tells
                            // subState 2 that frame 1 has not been started yet.
                            player.timer = -100;                           
                        }
					
                        player.update(elapsed);
					
                        int outcome = checkOutcome();
						                   
                        switch (outcome) {
					
                            case 1:
                                // Mode 2 credits the group; other modes credit the current cell
                                // and count the hit in active.
                                if (mode == 2) {
                                    addTimerForGroup(groupIndex, 1);
                                } else {
                                    addTimer(charIndex, 1);
                                    active++;
                                }
						 
                                subState = 2;
						
                                if (mode == 3) {
                                    canExit = true;
                                } else {
                                    // Outside mode 3, canExit is set only when every enabled cell
                                    // holds the same timer value and the current cell's value is
                                    // above 0.
                                    boolean isSame = true;
							
                                    if(mode != 3)
                                    {
                                       byte[] enabledIds = getEnabledIndices();							
                                       for (byte j = 0; j < enabledIds.length - 1; j++) {
                                          if (cellTimers[enabledIds[j]] != cellTimers[enabledIds[j + 1]]) {
                                        	  isSame = false;
                                          }
                                      }							   
                                    }
							   
                                    if(cellTimers[charIndex] > 0 && isSame)
                                    {
                                       canExit = true;
                                    }
							
                                }
                                break;
					
                            case 2:
								
                                attempts --;
						
                                subState = 2;
						
                                break;
					
                            case 3:
						
                                if (mode != 3 && eventDone[choice]) {
                                    attempts = 0;
                                    // Zeroing the timer here stops subState 2 from switching to
                                    // frame 1, so the animation started below keeps playing.
                                    player.timer = 0;
                                    subState = 2;
                                    player.anim.start();
                                } else {
                                    subState = 4;
                                }
						 
                                break;
					
                            default:                            
                        }
					
                    } else if (subState == 2) {
                        if (player.timer != 0) {
                            player.anim.setFrame(1);
                            player.anim.start();
                            player.timer = 0;
						 					  
                            resetScene();
                        }
					
                        if (player.anim.isPlaying()) {
                            player.update(elapsed);
                        } else {
                            player.setPosition(-100, -100);
					
                            // In mode 3 the run ends once more than 40 boss hits have been
                            // counted.
                            if (mode == 3 && active > 40) {
                                attempts = 0;
                            }
						
                            if (attempts == 0) {                              
								disableCell(charIndex);
                                clearSlots();
						 					  							 
								showLayer(13);
                                state = 6;
                            } else {
							 
                                if (mode == 3) {
                                    subState = 4;
                                } else {                                   
                                    updateAfterMove();
                                    
									showLayer(10);
                                    state = 6;
                                }
                            }
                        }
                    }
                }				 
				
            }

			private static final void initMenu(boolean goforward)
			{
				if (goforward) {
					setSlots(0);
					loadImages(new byte[] { 0 });
					loadFrames(0);

					GameCanvas.setProgress(20);

					byte[] ids = new byte[] {0,4};

					for (int i = 0; i < cellCount; i++) {
					  createSprites(characterTypes[i], ids);
					}

					GameCanvas.setProgress(40);

					byte sz = cellCount;
					
					if (cellCount == 3)
						sz = 4;
	
					setupArenaSlots(sz,64,80, (short) 135,(short)-1,true);
					
					GameCanvas.setProgress(50);

					refreshSprites();

					GameCanvas.setProgress(60);

					try
					{
						background2 =  Image.createImage("/h6.png");		
					}catch(IOException ex)
					{
				
					}
					
					player = Sprite.create(5, 1284, 0);
					
				   	System.gc();

					GameCanvas.setProgress(70);

					// positions holds 20 x values in entries 0..19 and the matching y values in
					// entries 20..39. A value of -1 marks an empty entry.
					positions = new int[40];
			
					sprites = new Sprite[5];
						
					for (int i = 0; i < 5; i++) {
						  sprites[i] = Sprite.create(5, 1284, 0);
					  
					}		
							
					GameCanvas.setProgress(80);		

					playMidi(13,"a13.mid");	
				 
			   } 
					  
			   attacking = true;
			   active = -1;
			}

			private static final void layoutSlots() {
				for (int i = 0; i < 40; i++) {
					positions[i] = -1;
				}

				for (int i = 0; i < 5; i++) {
					sprites[i].setPosition(-1, -1);
				}

				if(countEnabled() == 2)
				{
				   // active is at most 20, so slots 1..19 fit in each 20-entry half. Slot 0 is
				   // reserved for the fixed centre point.
				   active = 10 + (random.nextInt() & 0x7fffffff) % 5;		
				}
				else if(countEnabled() == 3)
				{
				   active = 12 + (random.nextInt() & 0x7fffffff) % 5;
				}
				else
				   active = 16 + (random.nextInt() & 0x7fffffff) % 5;
			   

				int x = 0;
				int y = 0;
				for (int i = 1; i < active; i++) {
						
					// Without masking, the remainder may be negative, so x falls in 14..114 and y
					// in 71..89.
					x =	64 + (random.nextInt() % 51);
				    y = 80 + ((random.nextInt() % 10));				
						
					positions[i] = x;
					positions[i + 20] = y;
				}

				// sort the y values in ascending order
				int j = active;

				// Only the y half is sorted; each x keeps its index and pairs with whichever y
				// ends up there. The -1 left in entry 20 sorts to the front and is overwritten
				// just below.
				boolean isChange;
				do {
					isChange = false;    
	
					for (int k = 0; k < j - 1; k++) {
						if (positions[20 + k] > positions[20 + k + 1]) {
							int tmp = positions[20 + k + 1];
							positions[20 + k + 1] = positions[20 + k];
							positions[20 + k] = tmp;
							isChange = true;
						}
					}
				}while(isChange);

				positions[0] = 64;
				positions[20] = 80;

			    loadImage("/f1.png");
			   	
			}
			
		   private static final void spawnFromSlot()
		   {
			  
			  // No spawn once hits plus live sprites reach bonus.
			  if (hits + countActive() >= bonus) return;

			  // The centre slot 0 is used only when exactly one target remains.
			  int z = 1;
			 				
			  if(active - countActive() == 1)
			  {
				z = 0;
			  }

			  for (int i = z; i < 20; i++)
			  {
				 int x = positions[i];
				 int y = positions[i + 20];

			
				 // Takes the first filled slot, clears it, and moves it into the first free
				 // sprite. A sprite at (-1, -1) counts as free, and at most one spawn happens per
				 // call.
				 if (x > 0 && y > 0)
				 {
					  positions[i] = -1;
					  positions[i + 20] = -1;
						
					  for (int j = 0; j < 5; j++)
					  {
						  if (sprites[j].x == -1 || sprites[j].y == -1)
						  {				 
							 sprites[j].setPosition(x, y);
							 computeSpeed(sprites[j], mobs[charIndex].x, mobs[charIndex].y, 500);
					 
							 return;
						  }
					  }
				 }
			  }
		   }

		private static final int countActive()
		{
			int c = 0;
			for (int i = 0; i < 5; i++)
			{
				// x and y are always set to -1 together, so either test alone marks a live sprite.
				if (sprites[i].x != -1 || sprites[i].y != -1)
				{
					c++;
				}
			}
	
			return c;
		}

       private static final void drawPlaying(Graphics gc) {
		   fillCheckerboard(gc,16,16,0,0xFFA69B,0xFF6649);
        
		   drawBottomBar(gc,false,false);
 
		   if (state == 5 && subState == 0) {
				drawFrameBox(gc, 0, 36, 52, 56, 56);

				int x = positions[0];
				int y = positions[20];

				gc.drawImage(background2, x - 14, y + 0, 3);
				drawCounter(gc, bonus, x + 14, y + 0, 3, 0);
		   }

		   if (subState == 1) {

				gc.setClip(0, 0, 128, 160);
			  				
				  if (active > 0) {							
					 for (int i = 0; i < 20; i++) {
						int x = positions[i];
						int y = positions[i + 20];
																			
						if (x > 0 && y > 0)
						{
							gc.drawImage(background2, x, y, 3);
							player.draw(gc, x + 5, y - 20);
						}
					 }
	
					for (int i = 0; i < 5; i++) {
						if (sprites[i].x != -1 || sprites[i].y != -1) {
						   gc.drawImage(background2, sprites[i].x, sprites[i].y, 3);
						   player.draw(gc, sprites[i].x + 5, sprites[i].y - 20);
						}
					}
				  }

				  drawHeaderItem(gc, 64, 160, (byte) 0, 33);
				  drawSlot(gc, choice, 64,151, 10, 1, 1);

				}
				
				if (active == 0)
				{
					int f = 0;
					
					// A mob on the left half is drawn 12 pixels further right.
					if (mobs[charIndex].x < 64) f = 12;
					drawMobAt(gc, mobs[charIndex].x + f, mobs[charIndex].y);
				}
		 
			}
			private static final void updatePlaying(long elapsed) {
						
					  if (state == 2) {
                          beginRound();                        
						
						choice = startTimer(5);					
						player.anim.setFrame(5);
						player.anim.reset();
						
						if (attacking) 
						{
							layoutSlots();
							attacking = false;
							// bonus is 3 to 5, the number of hits that completes the timer event.
							bonus = 3 + (random.nextInt() & 0x7fffffff) % 3;
						}

						subState = 0;
						elapsed3 = 0;
						hits = 0;
						
						setLayoutMode(lastSpeed);

						for (int i = 0; i < cellCount; i++) {
							if (!flags[i])
								setSprite(characterTypes[i], 4);
						}					  

					}
					if( state != 9)
					  player.update(elapsed);
					
					if (state == 5) {
					if (subState == 0) {
						 elapsed3 += elapsed;

						 // Holds the intro for just over 1000 ms before targets start spawning.
						 if (elapsed3 <= 1000) {
							return;
						 }

						subState = 1;
					  }

					if (subState == 1) {
						updateTimerBar(choice, elapsed);
					}

					for (int i = 0; i < 5; i++)
					{
					  if (sprites[i].x != -1 || sprites[i].y != -1)
					  {
						 
						 sprites[i].update(elapsed);
					
						 // A sprite is removed once it reaches the mob's row. It counts when
						 // moving down if the mob sits below row 80, and when moving up if above.
						 if ((mobs[charIndex].y > 80 && sprites[i].y >= mobs[charIndex].y) || (mobs[charIndex].y < 80 && sprites[i].y <= mobs[charIndex].y))
						 {
							
							sprites[i].x = -1;
							sprites[i].y = -1;
							hits++;
							active--;
						 } 

					  }
					}

					if (active == 0) {
						if (!cleared[charIndex]) {
							setSprite(characterTypes[charIndex], 4);
	
							cleared[charIndex] = true;

							attacking = true;
							
						} else if (!bonusItem.anim.isPlaying()) {
							 
							 if (countEnabled() == 2)
							 {

								setTimer(charIndex, pickFreeValue());
								
								disableCell(charIndex);

								byte otherMobId = getNextIndex(charIndex);

								setTimer(otherMobId, findFreeValue());
								setOtherSlotValue((int)otherMobId, -1);
								
								disableCell(otherMobId);
							 }
							 else
							 {

								setTimer(charIndex, pickFreeValue());
								queueEvent(20, -1);
							 }

							disableCell(charIndex);

							 state = 6;							
							 showLayer(13);
							
							 return;
						} else {
							updateWait(elapsed);
						}
					   } else if (eventDone[choice]) {
						int slotCount = hits + countActive();
		
						if (slotCount > 0) {
							if (countActive() == 0) {												
								queueEvent(46, -1);
								
								state = 6;
								return;
							}
						} else {
							int items = 3 + GameCanvas.absValue(random.nextInt() % 2);
							
							if (items > 5) items = 5;

							for (int i = 0; i < items; i++) {
								spawnFromSlot();
								}
						}			
					  } else {
						 if (containsItem(4) || containsItem(5)) {
							spawnFromSlot();
						  }

						  if (hits >= bonus) {
							freeSlot(choice);
							eventDone[choice] = true;
						  }
					}		
				}
		
		}

}
