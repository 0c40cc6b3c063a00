import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing helpers; the static fields also hold the state of one scrolling text line, set up by
 * setup and advanced by update.
 */
public final class GameState {
	public static boolean dirty;
	public static boolean paused;
	public static int barLeft;
	public static int barTop;
	public static int phase;
	public static int gridRows;
	public static int countB;
	public static Image frameStrip;

	// Draws the sprite shifted by a pixel offset chosen from its type, its
	// action and the two alignment codes.
	public static final void drawSprite(Graphics g, Sprite sprite, int keyCount,
			int keysFired) {
		int offsetX = 0;
		int offsetY = 0;
		int action = sprite.action;

		if (sprite.type == 1024 && action == 0) {
			switch (keyCount) {
			case 0:
				offsetX = 8;
				offsetX *= -1;
				break;
			case 1:
				offsetX = 6;
				break;
			default:
				break;
			}

			switch (keysFired) {
			case 2:
				offsetY = 18;
				offsetY *= -1;
				break;
			case 4:
				offsetY = 10;
				offsetY *= -1;
				break;
			default:
				break;
			}
		} else if (sprite.type == 1043 || sprite.type == 1044) {
			if (keysFired == 4)
				offsetY = 5;
			if (keysFired != 4)
				offsetY = 0;

			if (keyCount == 5)
				offsetX = 4;
			if (keyCount != 5)
				offsetX = 0;

			// Both offsets are set to 0 or a positive value first and then negated, so keyCount 5
			// gives -4 and keysFired 4 gives -5.
			offsetX *= -1;
			offsetY *= -1;
		} else if (sprite.type == 1038 && action == 0) {
			switch (keyCount) {
			case 0:
				offsetX = 16;
				offsetX *= -1;
				break;
			case 1:
				offsetX = 14;
				break;
			default:
				break;
			}

			switch (keysFired) {
			case 2:
				offsetY = 69;
				offsetY *= -1;
				break;
			case 3:
				offsetY = 38;
				offsetY *= -1;
				break;
			case 4:
				offsetY = 53;
				offsetY *= -1;
				break;
			default:
				break;
			}
		} else if (sprite.type >= 1030 && sprite.type <= 1033) {
			if (keyCount == 5)
				offsetX = 4;
			offsetX *= -1;
			if (keysFired == 4)
				offsetY = 5;
			offsetY *= -1;
			// Comes after the negation, so keysFired 3 gives +10 while keysFired 4 gives -5.
			if (keysFired == 3)
				offsetY = 10;
		} else if (sprite.type == 1281) {
			if (keysFired == 3)
				offsetY = 27;
		} else if (sprite.type == 1029 && action == 0) {
			if (keysFired == 3)
				offsetY = 15;
		} else if (sprite.type == 1029 && action == 1) {
			if (keysFired == 3)
				offsetY = 15;
		} else if (sprite.type == 1028) {
			if (keysFired == 3)
				offsetY = 30;
		}

		// This chain and the one above test disjoint type values, so at most one table sets the
		// offsets before the action 4 override.
		if (sprite.type == 0) {
			switch (keyCount) {
			case 0:
				if (action == 0 || action == 1)
					offsetX = -16;
				if (action == 2 || action == 3)
					offsetX = -15;
				break;
			case 1:
				if (action == 0 || action == 1)
					offsetX = 12;
				if (action == 2 || action == 3)
					offsetX = 13;
				break;
			case 5:
				if (action == 0 || action == 1)
					offsetX = -1;
				break;
			case 7:
				if (action == 12)
					offsetX = 19;
				if (action == 7 || action == 8)
					offsetX = -21;
				break;
			default:
				break;
			}

			switch (keysFired) {
			case 2:
				if (action == 0 || action == 1)
					offsetY = -57;
				if (action == 2 || action == 3)
					offsetY = -23;
				break;
			case 3:
				if (action == 0 || action == 1)
					offsetY = -32;
				break;
			case 4:
				if (action == 0 || action == 1)
					offsetY = -42;
				if (action == 2 || action == 3)
					offsetY = -11;
				break;
			case 6:
				if (action == 12)
					offsetY = -31;
				if (action == 7 || action == 8)
					offsetY = -43;
				break;
			default:
				break;
			}
		} else if (sprite.type == 1) {
			switch (keyCount) {
			case 0:
				if (action == 0 || action == 1)
					offsetX = -12;
				if (action == 2 || action == 3)
					offsetX = -13;
				break;
			case 1:
				if (action == 0 || action == 1)
					offsetX = -11;
				if (action == 2 || action == 3)
					offsetX = 10;
				break;
			case 7:
				if (action == 12)
					offsetX = 19;
				if (action == 7 || action == 8)
					offsetX = -16;
				break;
			default:
				break;
			}
			switch (keysFired) {
			case 2:
				if (action == 0 || action == 1)
					offsetY = -51;
				if (action == 2 || action == 3)
					offsetY = -22;
				break;
			case 3:
				if (action == 0 || action == 1)
					offsetY = -29;
				break;
			case 4:
				if (action == 0 || action == 1)
					offsetY = -38;
				if (action == 2 || action == 3)
					offsetY = -11;
				break;
			case 6:
				if (action == 12)
					offsetY = -31;
				if (action == 7 || action == 8)
					offsetY = -36;
				break;
			default:
				break;
			}
		} else if (sprite.type == 2) {
			switch (keyCount) {
			case 0:
				if (action == 0 || action == 1)
					offsetX = -10;
				if (action == 2 || action == 3)
					offsetX = -16;
				break;
			case 1:
				if (action == 0 || action == 1)
					offsetX = 10;
				if (action == 2 || action == 3)
					offsetX = 13;
				break;
			case 7:
				if (action == 12)
					offsetX = 19;
				if (action == 7 || action == 8)
					offsetX = -15;
				break;
			default:
				break;
			}
			switch (keysFired) {
			case 2:
				if (action == 0 || action == 1)
					offsetY = -47;
				if (action == 2 || action == 3)
					offsetY = -21;
				break;
			case 3:
				if (action == 0 || action == 1)
					offsetY = -23;
				break;
			case 4:
				if (action == 0 || action == 1)
					offsetY = -35;
				if (action == 2 || action == 3)
					offsetY = -11;
				break;
			case 6:
				if (action == 12)
					offsetY = -31;
				if (action == 7 || action == 8)
					offsetY = -29;
				break;
			default:
				break;
			}
		} else if (sprite.type == 3) {
			switch (keyCount) {
			case 0:
				if (action == 0 || action == 1)
					offsetX = -15;
				if (action == 2 || action == 3)
					offsetX = -12;
				break;
			case 1:
				if (action == 0 || action == 1)
					offsetX = 15;
				if (action == 2 || action == 3)
					offsetX = 8;
				break;
			case 5:
				if (action == 2 || action == 3)
					offsetX = -2;
				break;
			case 7:
				if (action == 12)
					offsetX = 19;
				if (action == 7 || action == 8)
					offsetX = -13;
				break;
			default:
				break;
			}
			switch (keysFired) {
			case 2:
				if (action == 0 || action == 1)
					offsetY = -48;
				if (action == 2 || action == 3)
					offsetY = -24;
				break;
			case 3:
				if (action == 0 || action == 1)
					offsetY = -20;
				break;
			case 4:
				if (action == 0 || action == 1)
					offsetY = -34;
				if (action == 2 || action == 3)
					offsetY = -12;
				break;
			case 6:
				if (action == 12)
					offsetY = -31;
				if (action == 7 || action == 8)
					offsetY = -27;
				break;
			default:
				break;
			}
		} else if (sprite.type == 512) {
			switch (keyCount) {
			case 0:
				if (action == 0)
					offsetX = -21;
				if (action == 3)
					offsetX = -26;
				if (action == 1)
					offsetX = -21;
				if (action == 5)
					offsetX = -21;
				if (action == 6)
					offsetX = -21;
				break;
			case 1:
				if (action == 0)
					offsetX = -69;
				if (action == 3)
					offsetX = 19;
				if (action == 1)
					offsetX = -69;
				if (action == 5)
					offsetX = 19;
				if (action == 6)
					offsetX = 21;
				break;
			default:
				break;
			}

			switch (keysFired) {
			case 2:
				if (action == 0)
					offsetY = -83;
				if (action == 3)
					offsetY = -34;
				if (action == 1)
					offsetY = -83;
				if (action == 5)
					offsetY = -84;
				if (action == 6)
					offsetY = -83;
				if (action == 7 || action == 8)
					offsetY = -83;
				break;
			case 3:
				if (action == 0)
					offsetY = -46;
				if (action == 3)
					offsetY = -2;
				if (action == 1)
					offsetY = -46;
				if (action == 5)
					offsetY = -31;
				if (action == 6)
					offsetY = -31;
				break;
			case 4:
				if (action == 0)
					offsetY = -60;
				if (action == 3)
					offsetY = -15;
				if (action == 1)
					offsetY = -60;
				if (action == 5)
					offsetY = -53;
				if (action == 6)
					offsetY = -56;
				if (action == 7 || action == 8)
					offsetY = -37;
				break;
			default:
				break;
			}
		} else if (sprite.type == 513) {
			switch (keyCount) {
			case 0:
				if (action == 0)
					offsetX = -20;
				if (action == 3)
					offsetX = -18;
				if (action == 1)
					offsetX = -20;
				if (action == 5)
					offsetX = -21;
				if (action == 6)
					offsetX = -20;
				break;
			case 1:
				if (action == 0)
					offsetX = 17;
				if (action == 3)
					offsetX = 18;
				if (action == 1)
					offsetX = 17;
				if (action == 5)
					offsetX = 20;
				if (action == 6)
					offsetX = 16;
				break;
			default:
				break;
			}
			switch (keysFired) {
			case 2:
				if (action == 0)
					offsetY = -81;
				if (action == 3)
					offsetY = -38;
				if (action == 1)
					offsetY = -81;
				if (action == 5)
					offsetY = -83;
				if (action == 6)
					offsetY = -81;
				if (action == 7 || action == 8)
					offsetY = -81;
				break;
			case 3:
				if (action == 0)
					offsetY = -45;
				if (action == 3)
					offsetY = -2;
				if (action == 1)
					offsetY = -45;
				if (action == 5)
					offsetY = -24;
				if (action == 6)
					offsetY = -17;
				break;
			case 4:
				if (action == 0)
					offsetY = -58;
				if (action == 3)
					offsetY = -17;
				if (action == 1)
					offsetY = -58;
				if (action == 5)
					offsetY = -50;
				if (action == 6)
					offsetY = -48;
				if (action == 7 || action == 8)
					offsetY = -35;
				break;
			default:
				break;
			}
		} else if (sprite.type == 514) {
			switch (keyCount) {
			case 0:
				if (action == 0)
					offsetX = -24;
				if (action == 3)
					offsetX = -12;
				if (action == 1)
					offsetX = -24;
				if (action == 5)
					offsetX = -25;
				if (action == 6)
					offsetX = -25;
				break;
			case 1:
				if (action == 0)
					offsetX = 25;
				if (action == 3)
					offsetX = 20;
				if (action == 1)
					offsetX = 25;
				if (action == 5)
					offsetX = 24;
				if (action == 6)
					offsetX = 24;
				break;
			case 5:
				if (action == 3)
					offsetX = -4;
				break;
			default:
				break;
			}

			switch (keysFired) {
			case 2:
				if (action == 0)
					offsetY = -71;
				if (action == 3)
					offsetY = -37;
				if (action == 1)
					offsetY = -71;
				if (action == 5)
					offsetY = -74;
				if (action == 6)
					offsetY = -71;
				if (action == 7 || action == 8)
					offsetY = -71;
				break;
			case 3:
				if (action == 0)
					offsetY = -32;
				if (action == 3)
					offsetY = 2;
				if (action == 1)
					offsetY = -32;
				if (action == 5)
					offsetY = -19;
				if (action == 6)
					offsetY = -13;
				break;
			case 4:
				if (action == 0)
					offsetY = -45;
				if (action == 3)
					offsetY = -16;
				if (action == 1)
					offsetY = -45;
				if (action == 5)
					offsetY = -40;
				if (action == 6)
					offsetY = -38;
				if (action == 7 || action == 8)
					offsetY = -27;
				break;
			default:
				break;
			}
		} else if (sprite.type == 515) {
			switch (keyCount) {
			case 0:
				if (action == 0)
					offsetX = -19;
				if (action == 3)
					offsetX = -16;
				if (action == 1)
					offsetX = -19;
				if (action == 5)
					offsetX = -20;
				if (action == 6)
					offsetX = -20;
				break;
			case 1:
				if (action == 0)
					offsetX = 13;
				if (action == 3)
					offsetX = 16;
				if (action == 1)
					offsetX = 13;
				if (action == 5)
					offsetX = 17;
				if (action == 6)
					offsetX = 18;
				break;
			case 5:
				if (action == 0)
					offsetX = -1;
				if (action == 1)
					offsetX = -1;
				if (action == 6)
					offsetX = -1;
				if (action == 7 || action == 8)
					offsetX = -1;
				break;
			default:
				break;
			}
			switch (keysFired) {
			case 2:
				if (action == 0)
					offsetY = -75;
				if (action == 3)
					offsetY = -35;
				if (action == 1)
					offsetY = -75;
				if (action == 5)
					offsetY = -78;
				if (action == 6)
					offsetY = -75;
				if (action == 7 || action == 8)
					offsetY = -75;
				break;
			case 3:
				if (action == 0)
					offsetY = -38;
				if (action == 3)
					offsetY = -2;
				if (action == 1)
					offsetY = -38;
				if (action == 5)
					offsetY = -20;
				if (action == 6)
					offsetY = -18;
				break;
			case 4:
				if (action == 0)
					offsetY = -52;
				if (action == 3)
					offsetY = -17;
				if (action == 1)
					offsetY = -52;
				if (action == 5)
					offsetY = -42;
				if (action == 6)
					offsetY = -40;
				if (action == 7 || action == 8)
					offsetY = -29;
				break;
			default:
				break;
			}
		}
		// Runs after all the per-type tables, so for action 4 on types 0 to 768 it overrides their
		// values. It does so only for the codes it lists; other codes keep the earlier offsets.
		if (action == 4 && sprite.type >= 0 && sprite.type <= 768) {
			if (keysFired == 4)
				offsetY = -12;
			if (keysFired == 3)
				offsetY = 4;
			if (keysFired == 2)
				offsetY = -34;
			if (keyCount == 0)
				offsetX = -19;
			if (keyCount == 1)
				offsetX = 18;
		}

		// Offsets are subtracted, so a positive offset moves the sprite left or up. A code with no
		// matching case keeps its offset at 0.
		sprite.drawAt(g, sprite.x - offsetX, sprite.y - offsetY);
	}

	// Builds a 36 pixel high strip, 12 pixels wide per column, tiled with
	// eight frame parts in groups of three columns.
	public static final Image createFrameStrip(int playerNumber, int color,
			boolean bigTextures) {
		short[] loadingParam = null;

		// loadingParam stays null unless bigTextures is set.
		if (bigTextures) {
			loadingParam = new short[1];
			loadingParam[0] = 3328;
		}

		Image[] frames = new Image[8];

		frames[0] = GameCanvas.loadSpriteDefault((short) 25089, (byte) -1,
				loadingParam);
		frames[1] = GameCanvas.loadSpriteDefault((short) 25093, (byte) -1,
				loadingParam);
		frames[2] = GameCanvas.loadSpriteDefault((short) 25097, (byte) -1,
				loadingParam);
		frames[3] = GameCanvas.loadSpriteDefault((short) 25100, (byte) -1,
				loadingParam);
		frames[4] = GameCanvas.loadSpriteDefault((short) 25090, (byte) -1,
				loadingParam);
		frames[5] = GameCanvas.loadSpriteDefault((short) 25094, (byte) -1,
				loadingParam);
		frames[6] = GameCanvas.loadSpriteDefault((short) 25098, (byte) -1,
				loadingParam);
		frames[7] = GameCanvas.loadSpriteDefault((short) 25101, (byte) -1,
				loadingParam);

		// Rounds up to whole groups of 12, for example 30 gives 2 plus 1, so 3 columns and a 36
		// pixel wide strip.
		int columns = playerNumber / 12;
		if (playerNumber % 12 != 0) {
			columns++;
		}

		// With playerNumber 0 the width is 0, and MIDP createImage throws IllegalArgumentException
		// for a zero width.
		Image buff = Image.createImage(12 * columns, 36);
		Graphics g = buff.getGraphics();
		g.setColor(color);
		// Fills the whole strip first, so any area the frames do not cover shows the given color.
		g.fillRect(0, 0, buff.getWidth(), buff.getHeight());
		int cycle = 1;

		int k = 0;
		// Each pass covers one 12 pixel column: cycle 1 draws at k * 36, cycle 2 at k * 36 + 12,
		// and cycle 3 at k * 36 + 24. Then k moves on to the next 36 pixel group. A column count
		// that is not a multiple of three leaves the last group partly drawn.
		for (int j = 0; j < columns; j++) {

			switch (cycle) {
			case 1:
				// Anchor 20 is Graphics.TOP | Graphics.LEFT, so the coordinates are the top left
				// corner of each frame.
				g.drawImage(frames[3], k * 36, 12, 20);
				g.drawImage(frames[6], k * 36, 24, 20);
				cycle++;
				break;
			case 2:
				g.drawImage(frames[1], 15 + k * 36, 2, 20);
				g.drawImage(frames[4], 12 + k * 36, 12, 20);
				g.drawImage(frames[7], 12 + k * 36, 24, 20);
				cycle++;
				break;
			case 3:
				g.drawImage(frames[2], 24 + k * 36, 16, 20);
				g.drawImage(frames[5], 24 + k * 36, 24, 20);
				cycle = 1;
				k++;
				break;
			default:
				break;
			}
		}
		return buff;
	}

	/**
	 * Unlisted ids fall through to 0, the same value as id 0.
	 */
	public static final short toFrameIndex(byte playerId) {
		switch (playerId) {
		case 0:
			return 0;
		case 1:
			return 2818;
		case 2:
			return 2817;
		case 3:
			return 2816;
		}
		return 0;
	}

	/**
	 * Speed is fixed point, thousandths of a pixel per frame. Moving from x 10 to 50 over 20
	 * frames gives 40 * 1000 / 20 = 2000. Division truncates toward zero. frames 0 throws
	 * ArithmeticException. Results outside the short range wrap when cast, which happens above
	 * about 32 pixels per frame.
	 */
	public static final void computeSpeed(Sprite sprite, int destX, int destY,
			int frames) {
		sprite.speedX = (short) ((destX - sprite.x) * 1000 / frames);
		sprite.speedY = (short) ((destY - sprite.y) * 1000 / frames);
	}

	/**
	 * barLeft holds the text length, barTop the x position, phase the y position, countB the step
	 * per move, and gridRows the tick accumulator. The accumulator restarts at 0 here.
	 */
	public static final void setup(int textId, int startX, int startY, int step) {
		barLeft = GameCanvas.textLength(textId);
		countB = step;
		barTop = startX;
		phase = startY;
		gridRows = 0;
	}

	/**
	 * Draws the text at the current scroll position, barTop across and phase down.
	 */
	public static final void drawScrolled(Graphics g, int textId, int anchor) {
		GameCanvas.drawTextCentered(g, textId, barTop, phase, anchor);
	}

	// Moves the text by one step every few ticks and wraps it back to the
	// right once it has scrolled out on the left.
	public static final void update(long ticks) {
		// The compound assignment narrows the long to int without an error.
		gridRows += ticks;

		// The text moves only once more than 10 ticks have built up. Any excess over the threshold
		// is dropped when the accumulator resets, so a tick of 25 still gives one step.
		if (gridRows > 10) {
			barTop += countB;

			// True only once the whole text, its length included, has scrolled past x 0. Only a
			// negative step can trigger the wrap; a positive step keeps moving right.
			if (barTop + barLeft < 0) {
				barTop = 128;
			}

			gridRows = 0;
		}
	}
}
