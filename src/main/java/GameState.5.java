import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Shared game state and the mini-game routines.
public final class GameState {

	public static Random random = new Random();
	public static int screenId;
	public static boolean running;
	public static boolean actionDone;
	public static boolean soundEnabled;
	public static boolean vibrationEnabled;
	public static boolean redraw;
	public static boolean selecting;
	public static int roundCount;
	public static int scrollX;
	public static int scrollY;
	public static int cursorX;
	public static int cursorY;
	public static int frameCount;
	public static int elapsedTime;
	public static int turnCount;
	public static int winner;
	public static byte roundNumber;
	public static byte gameMode;
	public static byte currentPlayer;
	public static byte targetPlayer;
	public static byte playerCount;
	public static int[] playerPositions;
	public static long[] playerTimes;
	public static long[] playerBestTimes;
	public static int[] playerScores;
	public static boolean timeAttack;
	public static byte[] playerOrder;
	public static byte[] playerCharacters;
	public static boolean[] playerMarked;
	public static byte[][] boardCells;
	public static boolean[] playerHuman;
	public static Image[][][] characterFrames;
	public static Image[][] iconImages;
	public static Image backgroundImage;
	public static int phase;
	public static int bonusValue;
	public static boolean triggered;
	public static boolean shaking;
	public static boolean holding;
	public static Sprite actorSprite;
	public static Sprite overlaySprite;
	public static Sprite auxSprite;
	public static Sprite[] characterSprites;
	// x coordinates in 0..16, y coordinates in 17..33
	public static int[] shotCoords;
	public static Image objectImage1;
	public static Image objectImage2;
	public static int blinkTimer;
	public static int countdownLength;
	public static int delayValue;
	public static int activeIndex;
	public static int level;
	public static int speed;
	public static int shotSpeed;
	public static int mainTimer;
	public static int auxTimer;
	public static int baseX;
	public static int baseY;
	public static int counterX;
	public static int counterY;
	public static int offsetX;
	public static int offsetY;
	public static int lastScore;
	public static int step;
	public static Sprite[] specialSprites;
	private static byte[] shotStates;
	public static boolean menuOpen;
	private static Sprite effectSprite;
	public static byte spriteCount;
	public static Sprite[] sprites;
	public static boolean[] spriteHit;
	public static byte selectedSprite;
	public static int tempo;
	public static byte menuState;
	public static int layoutOffset;
	public static int[] timerValues;
	public static boolean[] timerDone;
	public static int[][] defaultKeys;
	public static int[][] choiceKeys;

	// Sets up the chase game; loads its resources when requested.
	private static final void initChaseGame(boolean load) {
		if (load) {
			loadGraphics(0);
			loadGraphics(1);
			Engine.setProgress(10);
			// These are the character states that setCharacterState later switches between: 0
			// idle, 3 targeted, 4 hit.
			byte[] states = new byte[3];
			states[0] = 0;
			states[1] = 3;
			states[2] = 4;
			if (gameMode == 3) {
				loadCharacterAnimations((byte) 0, states);
				loadCharacterAnimations((byte) 1, states);
				loadCharacterAnimations((byte) 2, states);
				loadCharacterAnimations((byte) 3, states);
			} else {
				for (int i = 0; i < playerCount; i++) {
					loadCharacterAnimations(playerCharacters[i], states);
				}
			}
			Engine.setProgress(30);
			byte groupSize = playerCount;
			// Three players still get a group of four positions.
			if (gameMode == 3 || playerCount == 3) {
				groupSize = 4;
			}
			createSprites(groupSize, 64, 80, (short) 135, (short) -1, true);
			Engine.setProgress(50);
			System.gc();
			if (gameMode == 3) {
				registerSprite(specialSprites[0]);
				registerSprite(specialSprites[1]);
				registerSprite(specialSprites[2]);
				registerSprite(specialSprites[3]);
			} else {
				arrangeSprites();
			}
			Engine.setProgress(70);
			actorSprite = Sprite.create(4, 1041, 0);
			overlaySprite = Sprite.create(5, 1284, 0);
			Engine.setProgress(80);
			loadSound(13, "a13.mid");
			loadSound(10, "a10.mid");
		}
		// This makes the first phase 2 clear every hit flag.
		triggered = true;
		level = 1;
		if (gameMode == 3) {
			speed = 500;
			return;
		}
		speed = 300;
	}

	// Picks a random sprite that has not been hit yet.
	private static final int pickRandomTarget() {
		// Precondition: at least one sprite must be unhit, or the modulo divides by zero. The draw
		// targets the wanted-th non-null unhit sprite, starting from 1. If the draw is larger than
		// the number of such sprites, the method draws again.
		int wanted = 1 + Engine.abs(random.nextInt() % (spriteCount - countHitSprites()));
		int found = 0;
		for (int i = 0; i < spriteCount; i++) {
			if (sprites[i] != null && !spriteHit[i] && ++found == wanted) {
				return i;
			}
		}
		return pickRandomTarget();
	}

	private static final int randomCountdown() {
		switch (gameMode) {
			case 1:
				// The mask keeps the value non-negative, giving 5..15 in mode 1 and 3..15 in other
				// modes.
				return 5 + (random.nextInt() & 0x7fffffff) % 11;
			default:
				return 3 + (random.nextInt() & 0x7fffffff) % 13;
		}
	}

	private static final int randomHoldTime() {
		switch (gameMode) {
			case 1:
				// This gives 2..5 in mode 1 and 1..3 in other modes.
				return 2 + (random.nextInt() & 0x7fffffff) % 4;
			default:
				return 1 + (random.nextInt() & 0x7fffffff) % 3;
		}
	}

	// Releases the current target and sends the actor back to the centre.
	private static final void returnToCenter() {
		// activeIndex is -1 when no target is held.
		if (activeIndex >= 0) {
			setCharacterState(characterIdOf(sprites[activeIndex]), 0);
		}
		moveSpriteTo(actorSprite, 64, 80, speed);
		step = 3;
		delayValue = -1;
		activeIndex = -1;
		auxTimer = stopTimer(auxTimer);
	}

	private static final void resetActor() {
		actorSprite.setPosition(64, 80);
		actorSprite.dx = 0;
		actorSprite.dy = 0;
		step = 0;
		offsetX = 0;
		offsetY = 0;
		loadImage("/f1.png");
	}

	private static final void drawChaseGame(Graphics graphics) {
		drawBackground(graphics, 42, 32, 0, 5329348, 7039981);
		drawBoard(graphics, false, false);
		if (step != 4) {
			actorSprite.draw(graphics, actorSprite.x + offsetX, actorSprite.y + offsetY);
			// The overlay position is relative to the actor and sits 22 px above it.
			overlaySprite.draw(graphics, actorSprite.x + overlaySprite.x + offsetX, actorSprite.y + overlaySprite.y + offsetY - 22);
		}
		drawHud(graphics, 3, 2, 0);
		// Scores of hit sprites blink while the round is not running
		if (phase != 5 && gameMode != 3 && blinkTimer <= 350) {
			int index = spriteCount;
			while (--index >= 0) {
				if (sprites[index] != null && spriteHit[index]) {
					drawNumber(graphics, playerScores[playerOf(sprites[index])], sprites[index].x, sprites[index].y, 3, 1);
				}
			}
		}
		if (step == 4) {
			drawExplosion(graphics, actorSprite.x, actorSprite.y);
		}
	}

	private static final void updateChaseGame(long delta) {
		if (phase == 2) {
			resetTimers();
			resetActor();
			activeIndex = -1;
			countdownLength = randomCountdown();
			delayValue = -1;
			overlaySprite.setPosition(0, 0);
			overlaySprite.dx = 0;
			overlaySprite.dy = 0;
			mainTimer = startTimer(0, false, 1, 1000, countdownLength);
			auxTimer = -1;
			actorSprite.animation.setSequence(6);
			actorSprite.animation.resume();
			overlaySprite.animation.setSequence(5);
			overlaySprite.animation.restart();
			if (triggered) {
				int index = spriteCount;
				while (--index >= 0) {
					if (sprites[index] == null) {
						continue;
					}
					spriteHit[index] = false;
					setCharacterState(characterIdOf(sprites[index]), 0);
				}
				triggered = false;
			}
			if (gameMode == 1) {
				bonusValue = -5;
			}
			setSpeed(tempo);
		}
		// blinkTimer cycles through 0..700. The draw shows the hit scores only in the first half,
		// 0..350.
		blinkTimer = (int) (blinkTimer + delta);
		if (blinkTimer > 700) {
			blinkTimer = 0;
		}
		updateScene(delta);
		overlaySprite.animation.update(delta);
		if (phase == 5) {
			if (auxTimer >= 0) {
				updateTimer(auxTimer, delta);
			}
			// Animation 7 is used right of centre x 64, and 6 at or left of it.
			if (actorSprite.animation.getSequence() == 6 && actorSprite.x > 64) {
				actorSprite.setAnimation(7);
			} else if (actorSprite.animation.getSequence() == 7 && actorSprite.x <= 64) {
				actorSprite.setAnimation(6);
			}
			if (!actorSprite.animation.isRunning() && countdownLength - timerValues[mainTimer] <= 4) {
				actorSprite.animation.restart();
			}
			actorSprite.update(delta);
			if (step == 1 && (isKeyPressed(4) || isKeyPressed(5))) {
				if (gameMode == 1) {
					currentPlayer = playerOf(sprites[activeIndex]);
					givePoints(currentPlayer, bonusValue);
					showPointsPopup(bonusValue, sprites[activeIndex].x, sprites[activeIndex].y);
					// The penalty grows by 5 on each press: -5, -10, up to -95. At -95 the test
					// fails and the value stays there.
					if (Engine.abs(bonusValue - 5) < 100) {
						bonusValue -= 5;
					}
				} else if (gameMode == 3 && (activeIndex == 0 || activeIndex == 1)) {
					addBonus(currentPlayer, -25);
					showPointsPopup(-25, sprites[activeIndex].x, sprites[activeIndex].y);
				}
				returnToCenter();
			}
			if (step == 0) {
				// Waiting in the centre before choosing the next target
				if (auxTimer >= 0) {
					updateTimer(auxTimer, delta);
				}
				if (delayValue == -1) {
					delayValue = Engine.abs(random.nextInt() % 500);
					auxTimer = stopTimer(auxTimer);
					auxTimer = startTimer(0, false, 1000, 1000, delayValue);
				}
				if (auxTimer >= 0) {
					// Java's % keeps the sign, so each jitter offset is in -4..4.
					offsetX = random.nextInt() % 5;
					offsetY = random.nextInt() % 5;
				}
				if (auxTimer >= 0 && timerDone[auxTimer]) {
					offsetX = 0;
					offsetY = 0;
					delayValue = -1;
					resetActor();
					activeIndex = pickRandomTarget();
					short targetX = sprites[activeIndex].x;
					int destX;
					// The actor stops 10 px short of the target, on the side facing the centre.
					if (targetX > 64) {
						destX = targetX - 10;
					} else {
						destX = targetX + 10;
					}
					moveSpriteTo(actorSprite, destX, sprites[activeIndex].y, speed);
					setCharacterState(characterIdOf(sprites[activeIndex]), 3);
					step = 2;
					return;
				}
			} else if (step == 2) {
				// Moving towards the target
				if (sprites[activeIndex].y > 80 && actorSprite.y >= sprites[activeIndex].y || sprites[activeIndex].y < 80 && actorSprite.y <= sprites[activeIndex].y) {
					step = 1;
					actorSprite.dx = 0;
					actorSprite.dy = 0;
					// The actor snaps to the exact stop point so overshoot does not show.
					actorSprite.x = sprites[activeIndex].x;
					if (actorSprite.x > 64) {
						actorSprite.x -= 10;
					} else {
						actorSprite.x += 10;
					}
					actorSprite.y = sprites[activeIndex].y;
					delayValue = randomHoldTime();
					auxTimer = stopTimer(auxTimer);
					auxTimer = startCountdown(delayValue);
					return;
				}
			} else if (step == 1) {
				// Standing next to the target
				if (mainTimer >= 0) {
					updateTimer(mainTimer, delta);
				}
				// The overlay drops as the main timer advances. With countdownLength 10, a timer
				// value of 0 gives 14 - 9*14/10 = 2, and 9 gives 14. At 10 the result is 15, which
				// is clamped to 14.
				overlaySprite.y = (short) (14 - (countdownLength - (timerValues[mainTimer] + 1)) * 14 / countdownLength);
				if (overlaySprite.y > 14) {
					overlaySprite.y = 14;
				}
				// The hold timer is checked before the main timer. If both finish on the same
				// frame, the target is spared.
				if (auxTimer >= 0 && timerDone[auxTimer]) {
					returnToCenter();
					return;
				}
				if (timerDone[mainTimer]) {
					actorSprite.dx = 0;
					actorSprite.dy = 0;
					step = 4;
					setCharacterState(characterIdOf(sprites[activeIndex]), 4);
					spriteHit[activeIndex] = true;
					return;
				}
			} else if (step == 4) {
				// Target hit, wait for the effect to finish
				updateEffect(delta);
				if (!effectSprite.animation.isRunning()) {
					if (gameMode == 3) {
						// Hitting specialSprites 0 or 1 ends the turn. Any other target scores
						// 150.
						if (sprites[activeIndex] != specialSprites[0] && sprites[activeIndex] != specialSprites[1]) {
							addBonus(currentPlayer, 150);
							showPointsPopup(150, sprites[activeIndex].x, sprites[activeIndex].y);
							// Two hits finish a level. The speed goes 500, 450, 400, 350 for
							// levels 1 to 4, and passing level 4 ends the turn. triggered makes
							// the next phase 2 clear the hit flags.
							if (countHitSprites() == 2) {
								level++;
								if (level <= 4) {
									speed -= 50;
									speed = speed < 300 ? 300 : speed;
									triggered = true;
									showMessage(19, -1);
								} else {
									finishTurn(currentPlayer);
								}
							} else if (sprites[activeIndex] == specialSprites[2]) {
								showMessage(23, -1);
							} else {
								showMessage(24, -1);
							}
							playSound(10);
						} else {
							showMessage(20, -1);
							finishTurn(currentPlayer);
							playSound(13);
						}
						phase = 6;
						return;
					}
					if (gameMode == 1) {
						currentPlayer = playerOf(sprites[activeIndex]);
						// With two players left, the hit player loses and the other is made winner
						// with only winningValue as score.
						if (remainingPlayers() == 2) {
							givePoints(currentPlayer, losingValue());
							finishTurn(currentPlayer);
							currentPlayer = nextPlayer(currentPlayer);
							playerScores[currentPlayer] = 0;
							givePoints(currentPlayer, winningValue());
							setWinner((int) currentPlayer, -1);
						} else {
							givePoints(currentPlayer, losingValue());
							setLoser((int) currentPlayer, -1);
						}
						playSound(13);
						finishTurn(currentPlayer);
						// Marked players get their time and score cleared.
						for (byte player = 0; player < playerCount; player++) {
							if (playerMarked[player]) {
								playerTimes[player] = 0L;
								playerScores[player] = 0;
							}
						}
						phase = 6;
						return;
					}
				}
			} else if (step == 3) {
				// Returning to the centre
				int distX = 64 - actorSprite.x;
				int distY = 80 - actorSprite.y;
				// The actor is back when either distance reaches zero, or when its motion has
				// carried it past the centre on either axis.
				if (distX == 0 || distY == 0 || actorSprite.dx > 0 && distX < 0 || actorSprite.dx < 0 && distX > 0 || actorSprite.dy > 0 && distY < 0
						|| actorSprite.dy < 0 && distY > 0) {
					resetActor();
				}
			}
		}
	}

	// Sets up the counter game; loads its resources when requested.
	private static final void initCounterGame(boolean load) {
		if (load) {
			loadGraphics(0);
			actorSprite = Sprite.create(4, 1042, 0);
			overlaySprite = Sprite.create(5, 1285, 0);
			Engine.setProgress(20);
			if (gameMode == 1) {
				// Math.min(128, 160) / 3 is 42.
				createSprites(playerCount, 64, 80, (short) -90, (short) (Math.min(128, 160) / 3), true);
				layoutOffset = 58;
				Engine.setProgress(60);
				arrangeSprites();
			}
			System.gc();
			loadSound(10, "a10.mid");
			loadSound(13, "a13.mid");
		}
		counterX = 64;
		counterY = 80;
		baseX = 64;
		baseY = 105;
		offsetY = 0;
		offsetX = 0;
		actionDone = false;
	}

	private static final int randomCountLength() {
		switch (gameMode) {
			case 0:
				return 1 + (random.nextInt() & 0x7fffffff) % 10;
			case 1:
				return 1 + (random.nextInt() & 0x7fffffff) % 10;
			case 2:
				return 1 + (random.nextInt() & 0x7fffffff) % 10;
			default:
				return 1 + (random.nextInt() & 0x7fffffff) % 10;
		}
	}

	private static final int startingValue() {
		switch (gameMode) {
			case 0:
				return 1000;
			case 1:
				return winningValue();
			case 2:
				return 1000;
			default:
				return 850;
		}
	}

	// Starts the timer that counts the bonus value down.
	private static final void startValueTimer() {
		switch (gameMode) {
			case 0:
				auxTimer = startTimer(bonusValue, true, 50, 1, 0);
				return;
			case 2:
				auxTimer = startTimer(bonusValue, true, 50, 1, 0);
				return;
			case 3:
				auxTimer = startTimer(bonusValue, true, 25, 1, 0);
				return;
			default:
				return;
		}
	}

	private static final void drawCounterGame(Graphics graphics) {
		drawBackground(graphics, 42, 32, 0, 16751848, 16747488);
		if (phase != 8) {
			actorSprite.draw(graphics, baseX + offsetX, baseY + offsetY);
			if (triggered) {
				if (overlaySprite != null) {
					overlaySprite.draw(graphics, baseX, baseY);
				}
				if (auxTimer >= 0) {
					// bonusValue follows the value timer only here, while drawing. The zero test
					// in updateCounterGame sees the value copied on the last draw.
					bonusValue = timerValues[auxTimer];
				}
				drawNumber(graphics, bonusValue, counterX, counterY, 33, 0);
			}
		}
	}

	private static final void updateCounterGame(long delta) {
		// A press while running stops all timers. Mode 1 then opens the player choice in phase 8.
		// Other modes end the turn and pay the bonus only if the count already ran out.
		if (phase == 5 && (isKeyPressed(4) || isKeyPressed(5))) {
			stopAllTimers();
			if (gameMode == 1) {
				menuOpen = true;
				phase = 8;
				Engine.setSoftKeys(choiceKeys);
				selecting = true;
				return;
			}
			finishTurn(currentPlayer);
			if (triggered) {
				if (gameMode == 2) {
					transferPoints(targetPlayer, bonusValue);
				} else {
					givePoints(currentPlayer, bonusValue);
				}
				playSound(10);
			} else {
				playSound(13);
			}
			if (remainingPlayers() > 0) {
				showMessage(46, -1);
			}
			phase = 6;
			return;
		}
		// This confirms the choice in menuState 3. The chosen sprite's player gains or loses, and
		// with two players left the other player gets the opposite result.
		if (phase == 8 && menuState == 3 && (isKeyPressed(5) || isKeyPressed(4))) {
			Engine.setSoftKeys(defaultKeys);
			selecting = false;
			menuOpen = false;
			currentPlayer = playerOf(sprites[selectedSprite]);
			if (triggered) {
				playSound(10);
				givePoints(currentPlayer, bonusValue);
				setWinner((int) currentPlayer, -1);
				if (remainingPlayers() == 2) {
					finishTurn(currentPlayer);
					currentPlayer = nextPlayer(currentPlayer);
					givePoints(currentPlayer, losingValue());
				}
			} else {
				playSound(13);
				givePoints(currentPlayer, losingValue());
				if (remainingPlayers() > 2) {
					setLoser((int) currentPlayer, -1);
				} else {
					finishTurn(currentPlayer);
					currentPlayer = nextPlayer(currentPlayer);
					givePoints(currentPlayer, bonusValue);
					setWinner((int) currentPlayer, -1);
				}
			}
			unregisterSprite(sprites[selectedSprite]);
			finishTurn(currentPlayer);
			phase = 6;
			return;
		}
		if (phase == 2) {
			triggered = false;
			resetTimers();
			mainTimer = -1;
			auxTimer = -1;
			actionDone = false;
			delayValue = 0;
			shaking = true;
			holding = false;
			// Sometimes pause the countdown once before it runs out
			if ((gameMode == 3 || gameMode == 0) && countdownLength > 1 && Engine.abs(random.nextInt() % 100) <= 30) {
				delayValue = Engine.abs(random.nextInt() % (countdownLength - 1));
			}
			countdownLength = randomCountLength();
			mainTimer = startTimer(0, false, 1, 1000, countdownLength);
			bonusValue = startingValue();
			startValueTimer();
			actorSprite.animation.setSequence(8);
			overlaySprite.animation.setSequence(6);
			if (gameMode == 1) {
				setSpeed(tempo);
			}
		}
		if (phase == 5) {
			updateTimer(mainTimer, delta);
			if (shaking) {
				offsetX = random.nextInt() % 5;
				offsetY = random.nextInt() % 5;
			} else {
				offsetX = 0;
				offsetY = 0;
			}
			if (!triggered) {
				// The one pause starts when the main timer equals delayValue. A delayValue of 0
				// never pauses.
				if (!holding && delayValue > 0 && timerValues[mainTimer] == delayValue) {
					holding = true;
					shaking = false;
					actorSprite.animation.pause();
				}
				// The pause releases one count later. With delayValue 3, a timer value of 4 gives
				// 3500 > 3000.
				if (holding && timerValues[mainTimer] * 1000 - 500 > delayValue * 1000) {
					holding = false;
					delayValue = 0;
					shaking = true;
					actorSprite.animation.resume();
					actorSprite.animation.setSequence(8);
				}
				// Reaching the end of the count during a pause does not trigger.
				if (!holding && timerDone[mainTimer]) {
					triggered = true;
					actorSprite.animation.pause();
					actorSprite.animation.setLocked(true);
					overlaySprite.animation.restart();
					shaking = false;
				}
			}
			if (triggered) {
				// The number slides up 2 px per frame, from 80 to 52.
				if (counterY > 52) {
					counterY -= 2;
				}
				if (auxTimer >= 0) {
					updateTimer(auxTimer, delta);
				}
				actorSprite.update(delta);
				overlaySprite.update(delta);
				// The turn is lost when the value reaches 0 before a key press.
				if (bonusValue == 0) {
					finishTurn(currentPlayer);
					if (gameMode == 0 && remainingPlayers() > 0) {
						showMessage(20, -1);
					}
					if (gameMode == 2 && remainingPlayers() > 0) {
						showMessage(50, -1);
					}
					playSound(13);
					phase = 6;
					return;
				}
			}
			if (holding) {
				actorSprite.update(delta);
			}
		}
	}

	// Sets up the shooting game; loads its resources when requested.
	private static final void initShootGame(boolean load) {
		if (load) {
			try {
				loadGraphics(0);
				objectImage1 = Image.createImage("/o1.png");
				Engine.setProgress(20);
				objectImage2 = Image.createImage("/o2.png");
			} catch (IOException e) {}
			actorSprite = Sprite.create(1, 256, 0);
			auxSprite = Sprite.create(1, 256, 1);
			Engine.setProgress(40);
			System.gc();
			characterSprites = new Sprite[4];
			for (int i = 0; i < playerCount; i++) {
				// The array is indexed by character id, not by player, so ids must be 0..3.
				characterSprites[playerCharacters[i]] = Sprite.create(0, 0 + playerCharacters[i], 14);
			}
			Engine.setProgress(60);
			Engine.setProgress(80);
			loadSound(10, "a10.mid");
			loadSound(13, "a13.mid");
		}
		for (byte player = 0; player < playerCount; player++) {
			givePoints(player, 0);
		}
		speed = 40;
		shotSpeed = 80;
		shaking = true;
		holding = false;
	}

	private static final void freeShots() {
		shotStates = null;
	}

	private static final void allocShots() {
		// Slot i keeps x at i and y at 17 + i. A y of -1 marks the slot free.
		shotCoords = new int[34];
		shotStates = new byte[17];
		for (int i = 0; i < 17; i++) {
			shotCoords[i] = -1;
			shotCoords[17 + i] = -1;
			shotStates[i] = -1;
		}
	}

	private static final void updateShots(long delta) {
		// Only slots up to the last one fired, in activeIndex, are advanced.
		for (int i = 0; i <= activeIndex; i++) {
			switch (shotStates[i]) {
				case 0:
					shotCoords[i] = characterSprites[playerCharacters[currentPlayer]].x;
					shotCoords[17 + i] = offsetY - 2;
					break;
				case 1:
					// The shot moves shotSpeed px per second. At 80 and a delta of 50 ms, that is
					// 4 px.
					shotCoords[17 + i] = (int) (shotCoords[17 + i] + delta * shotSpeed / 1000L);
					break;
				case 2:
					{
						int shiftX;
						if ((shiftX = baseX - counterX) != 0 && counterX != 0) {
							shotCoords[i] += shiftX;
						}
						shotCoords[17 + i] = shotCoords[17 + i] + (baseY - counterY);
						// Keep the first shot on screen
						if (i == 0) {
							// This keeps 7 px either side of x inside 0..128. An x of 3 becomes 7,
							// and 125 becomes 121.
							if (shotCoords[i] - 7 < 0) {
								shotCoords[i] -= shotCoords[i] - 7;
							}
							if (shotCoords[i] + 7 > 128) {
								shotCoords[i] -= 7 - (128 - shotCoords[i]);
							}
						}
						break;
					}
				// This state reads the previous slot, so it is valid only for slot 1 and above.
				// The shot moves away from the previous shot's x.
				case 6:
					{
						int direction = 1;
						if (shotCoords[i - 1] > shotCoords[i]) {
							direction = -1;
						}
						// The horizontal speed is shotSpeed plus 0..40 px per second.
						shotCoords[i] = (int) (shotCoords[i] + direction * delta * (shotSpeed + (0 + (random.nextInt() & 0x7fffffff) % 41)) / 1000L);
					}
					// falls through: also moves vertically
				case 4:
					// The vertical speed is shotSpeed plus 0..30 px per second.
					shotCoords[17 + i] = (int) (shotCoords[17 + i] + delta * (shotSpeed + (0 + (random.nextInt() & 0x7fffffff) % 31)) / 1000L);
					break;
				case 5:
					// State 5 becomes the plain moving state 1 on the next update.
					shotStates[i] = 1;
					break;
				default:
					break;
			}
		}
	}

	// Places a new shot at the current player's character, if a slot is free.
	private static final void fireShot() {
		int slot;
		// The first slot whose y is -1 is free. With all 17 slots taken, nothing is fired.
		for (slot = 0; slot < 17 && shotCoords[17 + slot] != -1; slot++) {}
		if (slot == 17) {
			return;
		}
		shotCoords[slot] = characterSprites[playerCharacters[currentPlayer]].x;
		int startY;
		switch (playerCharacters[currentPlayer]) {
			case 0:
				startY = 29;
				break;
			case 1:
				startY = 26;
				break;
			case 2:
				startY = 30;
				break;
			default:
				startY = 30;
				break;
		}
		shotCoords[17 + slot] = startY;
		shotStates[slot] = 0;
		// Moving activeIndex here brings the new slot into the range that updateShots covers.
		activeIndex = slot;
	}
}
