import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState {

	public static Random random = new Random();
	public static int counter;
	public static boolean active3;//runtime flag
	public static boolean ready;
	public static boolean visible;
	public static byte phase;
	public static boolean enabled;
	public static boolean loaded;
	public static boolean running;
	public static int posX;
	public static int posY;
	public static int ticks;
	public static byte selection;
	public static byte mode;
	public static byte charIndex;
	public static byte groupIndex;
	public static byte cellCount;
	public static int[] scores;
	public static int[] totals;
	public static int[] limits;
	public static long[] cellTimers;
	public static long[] startTimes;
	public static int[] bonuses;
	public static byte[] order;
	public static byte[] characterTypes;
	public static boolean[] flags;
	public static byte[][] groups;
	public static boolean[] unlocked;
	public static Image[][][] images;
	public static int state;//runtime state
	public static int reward;
	public static boolean attacking;
	public static boolean canExit;
	public static boolean attacking2;
	public static Sprite player;
	public static Sprite enemy;
	public static Sprite ally;
	public static Sprite ball;
	public static Sprite[] sprites;
	public static Image background2;
	public static int elapsed3;
	public static int camX;
	public static int bossX;
	public static int hits;
	public static int active;
	public static int choice;
	public static int pauseTimer;
	public static int ammo;
	public static int combo;
	public static int bonus2;
	public static int hitWidth;
	public static int energy;
	public static int range;
	public static int subState;
	public static int laneCount;
	public static int laneWidth;
	public static Sprite bannerSprite;
	public static Sprite leftSprite;
	public static Sprite ceilingActor;
	public static int chaseIndex;
	public static int flashElapsed;
	public static boolean hitFlag;
	public static int hits2;
	public static int originX;
	public static int lifeBonus;
	public static boolean hasSides;
	public static byte colorScheme;
	public static Sprite[] mobs;
	public static boolean[] cleared;
	public static byte mobTimer;
	public static int lastSpeed;
	public static int mobY;
	public static byte finalState;
	public static short lastScript;
	public static int lastSprite;
	public static boolean initialized;
	public static int freeSlotIndex;
	public static long[] eventTimes;
	public static boolean[] eventFlags;
	public static int[] values;
	public static int[] eventEnds;
	public static boolean[] eventDone;
	public static int[] eventPriorities;
	public static boolean[] eventActive;
	public static int[] eventDelays;
	public static int[] eventDurations;
	public static boolean[] eventRepeat;

	//************************************************
	//*****************	GAME

	//meter round: a key press stops the swinging value and adds its gain
	private static final void updateMeter(long delta) {
		if (state == 2) {
			clearSlots();
			choice = -1;
			pauseTimer = -1;
			if (mode != 3) {
				choice = startTimer(10);
				prepareRound(false);
			} else {
				// This counts 500 down by 1 every 10 ms of ticked time, so the mode 3 round lasts
				// 5 s.
				pauseTimer = allocSlot(500, true, 1, 10, 0);
			}
			// Masking off the sign bit keeps the modulo non-negative, so bossX falls in -100..100.
			bossX = -100 + (random.nextInt() & 0x7fffffff) % 201;
			ball.setPosition(64, 63);
			ball.animation.setSequence(0);
			subState = 0;
			elapsed3 = 0;
			enemy.animation.setSequence(10);
			attacking = false;
			canExit = false;
			attacking2 = false;
			if (hits == 0) {
				// bonus2 is reset only when no hits are held, so it keeps its position across
				// rounds otherwise.
				bonus2 = 63;
			}
		}
		if (state == 5) {
			if (!attacking && !attacking2 && (containsItem(4) || containsItem(5))) {
				attacking = true;
				elapsed3 = 0;
			}
			if (mode == 3 && !canExit && pauseTimer >= 0) {
				tickSlot(pauseTimer, delta);
			}
			// This threshold is evaluated left to right in integer arithmetic. For hits 10 it is
			// 63 - 540/20 = 36, and for hits 20 it is 63 - 54 = 9. bonus2 steps down toward it by
			// 1, or by 10 once canExit is set.
			if (bonus2 > 63 - hits * 2 * 27 / 20) {
				if (!canExit) {
					bonus2--;
				} else {
					bonus2 -= 10;
				}
			}
			if (!canExit) {
				if (!attacking) {
					if (choice >= 0) {
						tickSlot(choice, delta);
						if (eventDone[choice]) {
							choice = freeSlot(choice);
							attacking = true;
							elapsed3 = 0;
							// Returning here with attacking set means the gain is applied on the
							// next update, not this one.
							return;
						}
					}
					if (mode == 3 && eventDone[pauseTimer]) {
						attacking2 = false;
						canExit = true;
						elapsed3 = 0;
						hits = 20;
						return;
					}
					bossX = oscillate(bossX, delta, 250);
					return;
				}
				// elapsed3 is 0 only on the first update of an attack, so the gain is added once
				// per attack and capped at 20.
				if (elapsed3 == 0) {
					enemy.animation.setSequence(11);
					hits = computeGain(bossX) + hits;
					if (hits >= 20) {
						hits = 20;
					}
				}
				elapsed3 = (int) (elapsed3 + delta);
				if (hits >= 20) {
					if (bonus2 <= 63 - hits * 2 * 27 / 20) {
						canExit = true;
						elapsed3 = 0;
						hits = 20;
					}
					return;
				}
				if (elapsed3 > 1000 && bonus2 <= 63 - hits * 2 * 27 / 20) {
					attacking = false;
					if (mode == 3) {
						enemy.animation.setSequence(10);
						attacking2 = !attacking2;
						bossX = -100 + (random.nextInt() & 0x7fffffff) % 201;
						if (attacking2) {
							choice = freeSlot(choice);
							choice = startTimer(1 + (random.nextInt() & 0x7fffffff) % 2);
						}
						return;
					}
					enqueueEvent(46, -1);
					state = 6;
					return;
				}
			} else {
				updateResult(delta);
				if (subState != 4) {
					return;
				}
				if (mode == 3) {
					if (attacking2) {
						setTimer(charIndex, reward);
						showLayer(10);
					} else {
						setTimer(charIndex, 0);
						showLayer(13);
					}
				} else {
					if (mode == 0) {
						if (countEnabled() == 2) {
							setTimer(charIndex, pickFreeValue());
							disableCell(charIndex);
							charIndex = getNextIndex(charIndex);
							setTimer(charIndex, findFreeValue());
							setOtherSlotValue(charIndex, -1);
						} else {
							setTimer(charIndex, pickFreeValue());
							enqueueEvent(20, -1);
						}
					} else if (mode == 2) {
						disableCell(charIndex);
						groupIndex = nextGroup(groupIndex);
						charIndex = groups[groupIndex][0];
						addGroupScore(groupIndex, 50);
					}
					showLayer(13);
				}
				hits = 0;
				disableCell(charIndex);
				state = 6;
			}
		}
	}
	
	private static final void loadAssets(boolean goal) {
		if (goal) {
			loadGlyphSet(0);
			player = Sprite.create(4, 1026, 0, 2, 2);
			player.setPosition(64, 138);
			GameCanvas.setProgress(10);
			enemy = Sprite.create(5, 1280, 0, 9, 2);
			enemy.animation.setLoop(true);
			enemy.animation.rewind();
			GameCanvas.setProgress(20);
			ball =Sprite.create(4, 1024 + 3, 0, 3, 0);
			ball.setPosition(64, 71);
			GameCanvas.setProgress(30);

			// A failed load is ignored and leaves background2 unchanged.
			try {
				background2 = Image.createImage("/o4.png");
			} catch (Exception e) {
			}
		
			ally = Sprite.create(4, 1024 + 4, 0, 12, 0);

			GameCanvas.setProgress(40);

			System.gc();

			byte slot;
			if (mode!=3) {
				hits = cellCount;
				slot = characterTypes[0];
			} else {
				hits = 4;
				slot = 0;
			}

			//set when the row of characters is complete; later sprites use the second row
			boolean goTop = false;
			
			int aux=7;
			// Each character gets two sprites, and entry k + hits is the second-row (aux 8) copy
			// of entry k. This holds because the character cycle repeats every hits entries.
			sprites = new Sprite[2 * hits];
			for (int i = 0; i < (2 * hits); i++) {
				if(aux==8){
					sprites[i] = Sprite.create(2, (512 + slot), aux, 15+slot, 2);	
				} else{
					sprites[i] = Sprite.create(2, (512 + slot), aux, 2+slot, 2);
				}
				sprites[i].setPosition(64, 160);

				if (mode==3) {
					slot++;
					if (slot == 4) {
						slot = 0;
						goTop = true;
					}
				} else {
					int slotAux = 0;
					for (; slotAux < cellCount; slotAux++) {
						if (characterTypes[slotAux] == slot) {
							break;
						}
					}
					// After the last entry of characterTypes, slotAux becomes -1, so the next slot
					// wraps to characterTypes[0] and the second row begins.
					if (slotAux == (cellCount - 1)) {
						slotAux = -1;
						goTop = true;
					}
					slot = characterTypes[slotAux + 1];
				}
				
				if (goTop) {
					aux = 8;
					goTop = false;
				}

				// For hits 4, this moves from 40 + 80/9 = 48 at i 0 to 40 + 80/2 = 80 at i 7.
				GameCanvas.setProgress(40 + (80 / ((2 * hits) - i + 1)));
			}

			GameCanvas.setProgress(90);
			playMidi(13, "a13.mid");
			playMidi(10, "a10.mid");
		}
		
		elapsed3 = 1000;
		camX = 500;
		hitWidth = 0;
		bossX = -1;
		hits2 = 0;
		active = 0;
	}
	
	private static final void speedUp(){
		hitWidth++;
		// Each step takes 5% off both delays. For hitWidth 4, elapsed3 is 800 and camX is 400. The
		// floors of 100 are reached at hitWidth 18 and 16.
		elapsed3 = 1000 - ((1000 * (5 * hitWidth)) / 100);
		if (elapsed3 < 100) {
			elapsed3 = 100;
		}
		camX = 500 - ((500 * (5 * hitWidth)) / 100);
		if (camX < 100) {
			camX = 100;
		}
	}
	
	private static final byte pickLane() {
		// Both sprite rows map to the same character, because only bossX % hits is used.
		byte character = (byte) (bossX % hits);
		if (mode == 3) {
			return character;
		}
		return characterTypes[character];
	}

	private static final byte indexOfLane(byte characterType) {
		for (byte i = 0; i < cellCount; i++) {
			if (characterTypes[i] == characterType) {
				return i;
			}
		}
		return -1;
	}
	
	private static final void selectTarget() {
		int max, min;
		int exploreWall;
		
		active++;
		
		exploreWall = 0 + ((random.nextInt() & 0x7fffffff) % (100+1));
		
		// The roll is 0..100, so hitFlag is set with odds of 26 in 101 in every mode.
		if ((mode == 3 && exploreWall <= 25) || (mode != 3 && exploreWall <= 25)) {
			hitFlag = true;
		} else {
			hitFlag = false;
		}

		min = 0;
		max = hits - 1;
		// In mode 3, once seven picks have gone to lanes 2 or 3, only lanes 0 and 1 remain. When
		// the picks left, 16 - active, equal the lane 2/3 picks still owed, lanes 2 and 3 are
		// forced. Over 15 picks this gives exactly seven.
		if ((mode == 3) && (hits2 == 7)) {
			min = 0;
			max = 1;
		}
		else if ((mode == 3) && (15 - active + 1 == 7 - hits2)) {
			min = 2;
			max = 3;
		}
		do {
			bossX = min + ((random.nextInt() & 0x7fffffff) % ((max - min) + 1));

			if (mode==3) {
				if ((bossX == 2) || (bossX == 3)) {
					hits2++;
				}
				break;
			} else {
				// The loop retries until the picked character's flag is true, so at least one flag
				// must be set or it never ends.
				if(flags[indexOfLane(pickLane())]){
					break;
				}
			}
		} while (true);
				
		sprites[bossX].setPosition(64, 160);
		
		int vY;
		// For elapsed3 1000 this gives -90, and for 100 it gives -900; the clamp keeps the value
		// within a short.
		vY = -90000 / elapsed3;
		
		if (vY < -32768) {
			vY = -32768;
		}
		sprites[bossX].velocityY = (short) vY;

		subState = 1;
		
		attacking=false;
	}
	
	private static final void render(Graphics g) {
		
		if(attacking2) {
			fillBackground(g, 0x00ffffff);
		} else {
			fillBackground(g, 0x0069568f);
		}

		player.draw(g);
		if(laneWidth==0){
			ball.draw(g);
		}

		if (bossX >= 0) {
			// Sprites are clipped to the band above y 131.
			g.setClip(0, 0, 128, 131);
			drawSprite(g, sprites[bossX], 5, 2);

			if (attacking && enemy.animation.isPlaying()) {
				enemy.setPosition(sprites[bossX].x - 0, sprites[bossX].y - -23);
				enemy.draw(g);
			}
			
			if (hitFlag) {
				g.drawImage(background2, combo, bonus2, 3);
			}
		}
		
		drawSprite(g, ally, 5, 3);

		drawHud(g, 3, 2, 0);

	}
	
	private static final void update2(long delta) {

		if (state == 2) {
			attacking =false;
			hitFlag=false;
			bossX = -1;
			attacking2=false;
			ally.setPosition(64, 30);
			canExit = false;
			ally.animation.setSequence(12);
			ally.animation.rewind();
			
            clearSlots();
            choice = -1;
            pauseTimer = -1;
            ammo = -1;

            chaseIndex = -1;
            subState = 0;
            laneCount = 0;
            laneWidth = 1;
            if (mode != 3) {
            	// Starting from -1 makes speedUp leave hitWidth at 0, with elapsed3 1000 and camX
            	// 500.
            	hitWidth = -1;
            	speedUp();
            }
           // The first attack waits 1000 to 2000 ms.
           choice = startTimer(1000 + ((random.nextInt() & 0x7fffffff) % (1000+1)));
        }
		
	    updateTimers(delta);
	    
	    if (bossX >= 0){
			sprites[bossX].update(delta);
		}
	    
		if (attacking) {
			enemy.update(delta);
		}

		//the white background flash lasts a little over 100 ms
		if (attacking2) {
			flashElapsed += (int) delta;
			if (flashElapsed > 100) {
				attacking2 = false;
				flashElapsed = 0;
			}
		}
				
		if (state == 5) { //game running
			if (laneWidth == 0) {
				ball.update(delta);

				// When the cooldown expires, laneWidth returns to 1, which hides the ball in
				// render and allows the next press.
				if (ammo >= 0 && eventEnds[ammo] <= 0) {
					laneWidth = 1;
					ammo = freeSlot(ammo);
					if(laneCount==3){
						eventEnds[pauseTimer]=0;
					}
				}
			}
			
			if(containsItem(4) || containsItem(5)){
				if((mode==3)||(!canExit)||(laneCount!=0)){
					if (laneWidth == 1) {
						laneWidth = 0;
						// For hitWidth 4 the cooldown is 750 - 150 = 600 ms, never below 250.
						int i = 750 - ((3750 * hitWidth) / 100);
						if (i < 250) {
							i = 250;
						}
						ammo = freeSlot(ammo);
						ammo = startTimer(i);
							
					}
				} else {
					if(pauseTimer>=0){
						eventEnds[pauseTimer]=0;
					} else {
						// A zero-length timer counts as already expired, so case 0 launches the
						// ally on this same update.
						pauseTimer = startTimer(0);
					}
				}
			}

			// These handles count down in milliseconds here. values and eventDone are not touched,
			// so tickSlot results do not apply to them.
			if(choice>=0){
				eventEnds[choice] -= delta;
			}
			
			if(pauseTimer>=0){
				eventEnds[pauseTimer] -= delta;
			}
			
			if(ammo>=0){
				eventEnds[ammo] -= delta;
			}
			
			if(mode!=3 && chaseIndex>=0){
				eventEnds[chaseIndex] -= delta;
			}
			
			switch (subState) {
				case 0:
					// Mode 3 ends after 15 picks. The result layer depends on whether cellTimers
					// plus bonuses for the character is above 0.
					if((mode==3) && (active >= 15)){
						
						disableCell(charIndex);
						if((cellTimers[charIndex]+bonuses[charIndex])<=0){
							showLayer(13);
						} else{
							showLayer(10);
						}
						active = -1;
						hitFlag = false;
						
						state = 6;
						return;
					}

					//delay for attack. when counter is 0, attack begin
					if ((choice >= 0) && (eventEnds[choice] <= 0)) {
						selectTarget();
						if(active>1){
							speedUp();
						}
						choice = freeSlot(choice);
						
						if(!(mode==3)&&(!canExit)&&(laneCount==0)){
						    //random to exit
						    int aux2 = ((random.nextInt() & 0x7fffffff) % (100+1));
							if(aux2<=33){
								aux2 = ((random.nextInt() & 0x7fffffff) % (500+1));
						        canExit = true;
						        chaseIndex = freeSlot(chaseIndex);
						        chaseIndex = startTimer(750 + aux2);
						        
						        ally.animation.stop();
						    }
						}
					}
					
					break;
				case 1:
					//attack is running
					if ((sprites[bossX].y >= 70) && (sprites[bossX].y >= ally.y)) {
						break;
					}
					sprites[bossX].y = 70;
					sprites[bossX].velocityY = 0;

                    //end of attack.
                    subState = 2;
                    
                    int i = 500 - ((2500 * hitWidth) / 100);
					if (i < 100) {
						i = 100;
					}
                    pauseTimer = freeSlot(pauseTimer);
                    pauseTimer = startTimer(i);//pause for up
                    
                    break;
				case 2:
					//pause for up
					if(laneCount ==1){
									
						subState = 3;

						int vY = 90000 / elapsed3;
						if (vY > 32767) {
							vY = 32767;
						}
						sprites[bossX].velocityY = (short) vY;
							
					} 

					break;
				case 3:
					if (sprites[bossX].y <= 160) {
						break;
					}

					sprites[bossX].y = 160;

                    subState = 0;
                    
                    choice = freeSlot(choice);
                    choice = startTimer(1000 + ((random.nextInt() & 0x7fffffff) % (1000+1)));//restart
                    
                    break;
				
			}
			
			//random to exit
			if((mode!=3)&&(canExit)&&(eventEnds[chaseIndex] <= 0)){
			    ally.animation.rewind();
			    ally.animation.setSequence(12);
				canExit = false;
			    chaseIndex = freeSlot(chaseIndex);
			}

			if(canExit&&laneCount==0){
				// While waiting to leave, the ally jitters sideways by -8..8 pixels around x 64.
				energy = -8 + ((random.nextInt() & 0x7fffffff) % (8+8+1));
			} else {
				energy = 0;
			}
			
			ally.x = (short) (64+energy);
				
			switch (laneCount) {
				case 0:
					if(canExit){
						// velocityY is zeroed only for this update and put back after it, so the
						// value set for the next phase survives.
						short vY = ally.velocityY;
						ally.velocityY = 0;
						ally.update(delta);
						ally.velocityY = vY;
					}

					if(pauseTimer >= 0 && eventEnds[pauseTimer] <= 0){
						laneCount = 2;
						// For camX 500 this gives 202, and for 100 it gives 1010.
						int i2= 101000 / camX;
						if (i2 > 32767) {
							i2 = 32767;
						}
						ally.velocityY = (short) (i2);

						pauseTimer = freeSlot(pauseTimer);
		            } 

					break;
				case 1:
					ally.update(delta);
					if (ally.y < 30) {
						ally.y = 30;

						laneCount = 0;
					}

					break;
				case 2:
					short y = ally.y;
					ally.update(delta);
					
					if((laneWidth == 0) && (y <= 70) && (ally.y >= 70)){
						laneCount=3;
						ally.y = 70;
					} else if (ally.y < sprites[bossX].y) { //not arrived
						if (ally.y > 131) {
							ally.y = 131;
							
							laneCount=3;
						}
					} else {
						attacking = true;
						attacking2 = true;
						enemy.animation.play();

						// previous keeps the first-row index so the second-row sprite can take
						// over its y position.
						int previous = bossX;
						int offset = -24;
						laneCount=3;
						
						if(bossX>=hits){
							bossX += hits;
						} else {
							bossX += hits;
						}

						byte character;
						character = pickLane();

						    switch (character) {
		                    case 0:
		                        offset = -15;
		                        break;
		                    case 1:
		                         offset = -23;
		                         break;
		                    case 2:
		                         offset = -24;
		                         break;
		                    case 3:
		                         offset = -24;
		                         break;
		                }
						
						// Each character has its own vertical gap between the ally and the sprite.
						ally.y = (short) (sprites[previous].y - offset);
						
						sprites[bossX].y = sprites[previous].y;
						sprites[bossX].velocityY = 0;
						sprites[bossX].animation.play();
						int n2;
                        if (mode != 3) {
                            charIndex = indexOfLane(character);
                            if (countEnabled() == 2) {
                                setTimer(charIndex, pickFreeValue());
                                disableCell(charIndex);
                                charIndex = getNextIndex(charIndex);
                                setTimer(charIndex, findFreeValue());
                                setOtherSlotValue(charIndex, -1);
                            }else {
                                setTimer(charIndex, pickFreeValue());
                                setSlotValue(charIndex, -1);
                            }
                            disableCell(charIndex);
                            state = 6;
                            return;
                        } else {
                            // In mode 3, lanes 0 and 1 cost 100 and lanes 2 and 3 give 50.
                            if ((character == 0) || (character == 1)) {
                                n2 = -100;
                            } else {
                            	n2 = 50;
                            }                           
                            
                            addTimer(charIndex, n2);
        					spawnAt(n2, ally.x, ally.y);
        					
                        	if ((mode==3) && (active >= 15)){
        						disableCell(charIndex);   		
        						if((cellTimers[charIndex]+bonuses[charIndex])<=0){
        							showLayer(13);
        						} else{
        							showLayer(10);
        						}
        						state = 6;
        						return;
        					}
                        }
					}

					if(laneCount==3){
						// Same as the earlier pause of 500 - 25 * hitWidth, but with a floor of 10
						// ms instead of 100.
						int i = 500 - ((2500 * hitWidth) / 100);
						if (i < 10) {
							i = 10;
						}
						pauseTimer = freeSlot(pauseTimer);
						pauseTimer = startTimer(i);
					}

					break;
				case 3:
					if(canExit){
						short vY1 = ally.velocityY;
						ally.velocityY = 0;
						ally.update(delta);
						ally.velocityY = vY1;
					}
					
					if(pauseTimer>=0&&(eventEnds[pauseTimer] <= 0)){
						laneCount = 1;
																
						ally.velocityY = (short) (-ally.velocityY);
						
						pauseTimer = freeSlot(pauseTimer);
					}
						
					break;
				
				default:
					break;
			}
			
				
		}
		
		// The hit image follows the sprite until the attack starts, then drifts 10 pixels down and
		// 1 left per update.
		if (hitFlag) {
			if((!attacking)&&(bossX>=0)){
				int offsetX =0;
				int offsetY;

					    switch (pickLane()) {
		                    case 0:
		                        offsetY = -23;
		                        break;
		                    case 1:
		                         offsetY = -23;
		                         break;
		                    case 3:
		                         offsetY = -23;
		                         offsetX = -1;
		                         break;
		                    default:
		                         offsetY = -26;
		                         break;
		                }
					    
				combo = sprites[bossX].x +offsetX;
				bonus2 = sprites[bossX].y - offsetY; 
				return;
			}
			bonus2 += 10;
			combo--;
		} 
	}
	
	//allocate slot
	public static final int startTimer(int end) {
		// The value counts down by 1 per 1000 ms of ticked time, ending at 0. update2 instead
		// subtracts delta from eventEnds itself, which makes the argument a countdown in
		// milliseconds there.
		return allocSlot(end, true, 1, 1000, 0);
	}

	//reserve one of the 10 timer slots; -1 when all are in use
	public static final int allocSlot(int ends, boolean countingDown, int valsPerUpdate, int updatesPerSec, int endValue) {
		int slot;
		// The first free slot wins and the ten-slot limit is fixed, so every event array must hold
		// at least ten entries; callers get -1 when all ten are taken.
		for (slot = 0; slot < 10 && eventRepeat[slot]; slot++) {
		}
		if (slot == 10) {
			return -1;
		}
		eventRepeat[slot] = true;
		eventEnds[slot] = ends;
		values[slot] = ends;
		eventPriorities[slot] = updatesPerSec;
		eventActive[slot] = countingDown;
		eventDelays[slot] = valsPerUpdate;
		eventDurations[slot] = endValue;
		eventDone[slot] = false;
		// This flag makes the first tickSlot call zero the accumulated time, so time spent before
		// the first tick is not counted.
		eventFlags[slot] = true;
		return slot;
	}

	//deallocate slot
	public static final int freeSlot(int slot) {
		if (slot >= 0) {
			eventRepeat[slot] = false;
		}
		return -1;
	}

	//release all slots
	public static final void clearSlots() {
		for (int i = 0; i < 10; i++) {
			eventRepeat[i] = false;
		}
	}

	//draw the current value of a slot
	public static final void drawSlot(Graphics g, int slot, int x, int y, int anchor,
	int type, int number) {

        if (slot < 0) {
            return;
		}
			
        // Types other than 1 and 2 draw nothing.
        if (type == 1) {
			GameCanvas.drawNumber(g, values[slot], x, y, anchor);
			return;
		} else if (type == 2) {
			drawNumber(g, values[slot], x, y, anchor, number);
		}

	}
	
	//updates counters time passes
	public static final void tickSlot(int slot, long delta) {
        if (eventFlags[slot]) {
        	eventFlags[slot] = false;
            eventTimes[slot] = 0;
		}
       
        // At most one step is applied per call and the remainder carries over: with a 1000 ms
        // period, a 1500 ms delta lowers the value once and leaves 500 ms banked.
        eventTimes[slot] += delta;
        if (eventTimes[slot] < eventPriorities[slot]) {
            return;
        }

        eventTimes[slot] -= eventPriorities[slot];
        if (eventActive[slot]) {
        	values[slot] -= eventDelays[slot];
            if (values[slot] <= eventDurations[slot]) {
            	values[slot]=eventDurations[slot];
            	eventDone[slot] = true;
            }
        } else {
        	values[slot] += eventDelays[slot];
            if (values[slot] >= eventDurations[slot]) {
            	values[slot]=eventDurations[slot];
            	eventDone[slot] = true;
            }
        }
	}


	public static final void initGame(byte bg, int count, int glyph, short timerTicks, short maxPerTick, boolean lv) {
		resetGrid();
		initialized = true;
		freeSlotIndex = -1;
		colorScheme = bg;

		mobs = new Sprite[bg];
		cleared = new boolean[bg];
		for (int i = 0; i < bg; i++) {
			cleared[i] = false;
		}

		lastSprite = -1;
		mobTimer = -1;
		originX = count;

		lifeBonus = glyph;
		hasSides = lv;
		mobY = 0;
		lastSpeed = timerTicks;
		lastScript = maxPerTick;
		finalState = 3;

		if (hasSides) {
			ceilingActor = Sprite.create(6, 1024+512+2, 0, 1, 2);
			leftSprite = Sprite.create(6, 1024+512+7, 0, 1, 2);
		}

		// The banner sprite is created only once and reused by later calls; the side sprites are
		// recreated on every call that has lv set.
		if (bannerSprite == null) {
			bannerSprite = Sprite.create(6, 1024+512+3, 0, 0, 2);
			bannerSprite.setPosition(32,128);
			bannerSprite.depth=10;
		}
	}
}
