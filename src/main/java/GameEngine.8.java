import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine {
	public static Random random = new Random();
	
	public static boolean paused = false, soundEnabled, gameOver = false;
	private static byte stateCode;
	public static boolean paused2 = false, finished = false;
	public static int barOffset = 0, level, currentValue, mode;
 
	public static byte gameMode, activeSlot, choice3, cardCount;
	public static int[] livesLeft = new int[] { 50,25,10,0 };
	
	public static long timers[];
	public static int delayMs = 500;
	public static byte[] playerOrder;
	public static byte[][] slotTable;
	private static byte[] cardOrder;
	
	private static Image[][][] frameImages;
	public static Image arrowImage;
	private static boolean frozen;
	private static byte firstSide;

	public static int state;
	public static int ammo;
	public static boolean animating;
	public static boolean dying = false;
	private static boolean animating2 = false;
	
	public static Actor player;
	public static Actor cursor;
	private static Actor ballSprite;
	private static Actor ballSprite2;
	private static Actor[] sprites;

	private static int[] positions2;
	private static Image groundImage;
	private static Image backBuffer;
	private static Image banner;

	private static int accumX, accumY, nextDelay, blinkTimer, cooldown;
	public static int activeIdx, activeCard;
	private static int jitter, lastSlot, baseSpeed, choice, auxTimerUnused, auxCounter;
	private static int imageX, imageY, hintX, hintY, frameCounter2, groundY;
	private static int jitter2, bottomHalf;
	private static int phase;

	private static AnimatedSprite[][] animations = new AnimatedSprite[4][5];
	public static Actor[] cardArray = new Actor[4];
	private static byte[] cardSlot;
	private static int auxTimer;
	private static int[] targetY;
	private static byte[] cardOrder2;
	private static int currentY, hintTimer;
	private static boolean[] activeFlags;
	private static short[] pattern;
	private static short[] frameBox;
	private static int[][] positions;
	private static Image[] images2;
	private static int[][] ranges;
	private static int[] bonusRewards;
	private static int lastSelected = 0;
	private static int savedScore, frameWidth, bulletCount;
	private static byte[] states;
	public static int itemMaxHeight;

	private static final void assignTimeslot(int slot) {
		// Only slots below cardCount have timers.
		if (slot >= cardCount) return;
		
		int occupied = 0;
		
		if (timers[slot] == -1) {
			// count those started
			for (int i=0; i<cardCount; ++i) if (timers[i] != -1) ++occupied;

			// Starts are staggered by 100 ms for each slot already running. With two running and
			// cooldown 500, this slot gets 700.
			timers[slot] = cooldown + occupied * 100;
		}
	}
	
	private static final boolean advanceSlots() {
		// Every card rises to the same line. Returns true only once all four have reached it.
		final int GOAL_Y = imageY - 2 - barOffset - 6 - hintTimer/2;
		final int SPEED = 8;
		boolean b = true;

		for (byte i = 0; i < 4; ++i) {
			if (positions2[i * 2 + 1] > GOAL_Y) {
				setSpriteAnim((int)cardOrder2[i], 1);
				
				positions2[i * 2 + 1] -= SPEED;
				cardArray[cardOrder2[i]].setPosition(positions2[i * 2], positions2[i * 2 + 1]);

				b = false; // continue
				
				assignTimeslot(i);
			} else {
				positions2[i * 2 + 1] = GOAL_Y;
				cardArray[cardOrder2[i]].setPosition(positions2[i * 2], positions2[i * 2 + 1]);
			}
		}
		return b;
	}

	private static final void nextTurn() {
		++jitter;
		currentY = positions2[cardSlot[jitter] * 2 + 1];
		// Each turn lowers the target by 28 + 9 = 37 pixels.
		targetY[cardSlot[jitter]] += 28 + 9;

		setSpriteAnim((int) cardOrder2[(int) cardSlot[jitter]], 2);
	}

	private static final void resetAnimations() {
		activeFlags = null;
		clearFlag(choice);

		unloadImageSet(1);
		// clearFlag and unloadImageSet still run when no animations are loaded.
		if (animations == null || cardOrder2 == null) return;

		for (int i = 0; i < 4; i++) {
			animations[cardOrder2[i]][1] = refreshSprite(animations[cardOrder2[i]][1]);
			animations[cardOrder2[i]][2] = refreshSprite(animations[cardOrder2[i]][2]);
		}
	}
	
	private static final void loadAnimations() {
		for (byte i = 0; i < 4; ++i) {
			animations[cardOrder2[i]][1] = Actor.obtainSprite(0, 0 + cardOrder2[i], 0);
			animations[cardOrder2[i]][2] = Actor.obtainSprite(0, 0 + cardOrder2[i], 3);
			animations[cardOrder2[i]][3] = Actor.obtainSprite(0, 0 + cardOrder2[i], 1);
		}
	}
	
	private static final void setupLayout() {
		final int X_DELTA = 53;
		final int X_TOTAL = X_DELTA * 4;
		frameCounter2 = 53;

		// (240 - 212) / 2 = 14, which puts the card centres at 40, 93, 146 and 199.
		int x = (240 - X_TOTAL) >> 1;
		
		loadAnimations();

		imageY = -hintTimer;
		
		hintY = -imageY + barOffset + 6 + 4
				* groundImage.getHeight() + 12 + 2;

		for (byte i = 0; i < 4; ++i) {
			setSpriteAnim((int)cardOrder2[i], 1);
			
			positions2[i * 2] = x + X_DELTA/2 + X_DELTA * i;
			// The Java / and % truncate toward zero. For imageY = -5 this is -2 - (-1), giving y =
			// 280.
			positions2[i * 2 + 1] = (281 + imageY/2 - imageY % 2);
			cardArray[cardOrder2[i]].setPosition(positions2[i * 2], positions2[i * 2 + 1]);
		}

		auxTimer = 281 + imageY/2 - imageY % 2;
		imageY += 79;
		
		// random spacing per card, 59 to 148
		targetY = new int[4];
		for (int i=0; i<4; ++i) {
			targetY[i] = 59 + (random.nextInt() & Integer.MAX_VALUE) % 90;
		}
		
		loadImageSet(0);
	}

	private static final void finishAnimations() {
		for (byte i = 0; i < 4; ++i) {
			animations[cardOrder2[i]][1] = refreshSprite(animations[cardOrder2[i]][1]);
			animations[cardOrder2[i]][2] = refreshSprite(animations[cardOrder2[i]][2]);
			animations[cardOrder2[i]][3] = refreshSprite(animations[cardOrder2[i]][3]);
		}
		targetY = null;
	}

	private static final void setSpriteAnim(int slot, int state) {
		int frameIndex = 0, variant = 0;

		if (state == 1) {
			frameIndex = 8;
			variant = 0;
		} else if (state == 2) {
			frameIndex = 17;
			variant = 3;
		} else if (state == 3) {
			frameIndex = 8;
			variant = 1;
		}

		cardArray[slot].sprite = animations[slot][state];
		// The frame equals the state's base frame plus the slot, so the frames of one state are
		// laid out per slot.
		cardArray[slot].sprite.setFrame(frameIndex + slot);
		cardArray[slot].sprite.start();
		Actor.setVariant(cardArray[slot], variant);
		cardArray[slot].typeId = 0 + slot;
	}
	
	private static final void initSprite(int slot) {
		cardArray[cardOrder2[slot]].sprite = animations[cardOrder2[slot]][1];
		
		Actor.setVariant(cardArray[cardOrder2[slot]], 6);
		cardArray[cardOrder2[slot]].sprite.setFrame(2 + cardOrder2[slot]);
		cardArray[cardOrder2[slot]].sprite.start();

		// Centres of a 2x2 grid on the 240x299 screen. Slot 0 is at (60, 74) and slot 3 at (180,
		// 224).
		positions2[slot * 2] = ( 1+2*(slot%2)) * 240 >> 2;
		positions2[slot * 2 + 1] = (1+2*(slot>>1)) * 299 >> 2;
		cardArray[cardOrder2[slot]].setPosition(positions2[slot * 2],positions2[slot * 2 + 1]);
	}
		
	private static final void startGame(boolean full) {
		byte slotCount = 0;
		
		switch (gameMode) {
		case 0:
			slotCount = cardCount;
			break;
		case 2:
			slotCount = 2;
			break;
		case 3:
			slotCount = 3;
			break;
		}
		
		positions = new int[slotCount][2];
		for (int i=0; i<slotCount; ++i) {
			// A zero coordinate marks a slot as empty. Drawing and findHitSlot skip such entries,
			// so a real position must never be 0.
			positions[i][0] = positions[i][1] = 0;
		}
		
		// reset values
		if (gameMode == 3) {
			loadImages((byte[]) null);
			// The modulus is 1, so this always yields 30, the starting target score.
			jitter = 30 + (random.nextInt() & Integer.MAX_VALUE) % (31-30);
			savedScore = 0;
			lastSelected = -29;
		} else {
			lastSelected = 0;
			// 0..40. The sign bit is masked off so that % never gives a negative value.
			lastSlot = 0 + (random.nextInt() & Integer.MAX_VALUE) % (80-40+1);
		}
		
		// The modulus is 1, so baseSpeed is always 95.
		baseSpeed = 95 + (random.nextInt() & Integer.MAX_VALUE) % 1;
		activeIdx = 0;
		activeCard = 0;
		animating = false;
		
		if (full) {
			GameCanvas.setProgress(10);

			bonusRewards = new int[4];
			bonusRewards[0] = 0;
			bonusRewards[1] = 10;
			bonusRewards[2] = 25;
			bonusRewards[3] = 50;
			
			loadImageSet(0);
			
			player = Actor.obtainWithState(5, 1282, 0, 0, 2);
			cursor = Actor.obtainWithState(5, 1282, 0, 1, 2);
			
			GameCanvas.setProgress(30);

			pattern = player.sprite.bounds;
			int delta = 120 - pattern[2];
			final int delta2 = 299 - pattern[3];
			player.setPosition(65 + delta, 30 + delta2 + lastSelected);
			cursor.setPosition(pattern[2] + 65 + delta, 30 + delta2 + lastSelected);

			GameCanvas.setProgress(40);

			computeRanges();
			
			Object obj = null;

			GameCanvas.setProgress(50);
			
			// labels
			
			banner = createTiledStrip(240, 0xFFA845, true);
			if (gameMode == 3)
				GameEngine.initClouds(0, 240, 299 - (pattern[3] + banner.getHeight() + 29), 3, false);
			else
				GameEngine.initClouds(0, 240, 299 - (pattern[3] + banner.getHeight()), 3, false);
				
			System.gc();
			
			GameCanvas.setProgress(60);
			if (gameMode == 3) {
				try {
					// create number set for timer display
					groundImage = GameCanvas.loadImage((short) 24578, (byte) -1, null);
					backBuffer = Image.createImage("/s6.png");
				} catch (Exception e)
				{}

				frameWidth = groundImage.getWidth();
				bulletCount = groundImage.getHeight();

			} else {
				images2 = new Image[slotCount];
				for (int i = 0; i < slotCount; ++i) {
					int si = -1;
					short code = 0;
					
					if (gameMode == 2) {
						byte b = 0;
						// In mode 2 the first image belongs to firstSide and the second to the
						// other side (0 and 1 swap).
						if (i == 0) b = firstSide; else b = firstSide == 0 ? (byte)1 : (byte)0;
						code = codeFor(playerOrder[slotTable[b][0]]);
					} else {
						code = codeFor(playerOrder[cardOrder[i]]);
					}
					
					short[] buf = null;
					// A code of 0 means no overlay, so the image is loaded with index -1 and no
					// buffer.
					if (code != 0) {
						buf = new short[1];
						buf[0] = code;
						si = 7;
					}
					
					images2[i] = GameCanvas.loadImage((short) 24578, (byte) si, buf);
				}
				
				frameWidth = images2[0].getWidth();
				bulletCount = images2[0].getHeight();
			}
			
			GameCanvas.setProgress(70);

			jitter2 = frameWidth * 25/100;
			bottomHalf = bulletCount * 40/100;
			hintY = 299 - pattern[3] / 2	- bulletCount + lastSelected;
			
			loadMusic(10, "a10.mid");
			loadMusic(13, "a13.mid");
			
			ballSprite = Actor.obtain(4, 1039, 0);
			ballSprite2 = Actor.obtain(4, 1040, 0);
			
			GameCanvas.setProgress(90);
		}
		
		placeBall();
	}

	private static final void placeBall() {
		ammo = 0;
		animating = false;
		animating2 = true;
		nextDelay = 0;
		blinkTimer = 0;
		accumX = 0;
		accumY = 0;
		if (gameMode != 3) activeCard = 0;
		
		frameBox = ballSprite.sprite.bounds;
		byte multiple = gameMode == 3 ? (byte) 2 : (byte) 1;
		// Lowest start height still above the banner; mode 3 leaves room for one more 29-pixel
		// bar.
		final int offsetMax = 299 - (0 + pattern[3] + banner.getHeight() + multiple * 29)
			- 29;
		final int offset = 29 + (random.nextInt() & Integer.MAX_VALUE)
				% (offsetMax + 1);

		// left or right?
		int side = 0 + (random.nextInt() & Integer.MAX_VALUE) % 2;

		if (side == 0) {

			ballSprite.sprite.setFrame(3);

			ballSprite.setPosition(27 - pattern[2], 13 + offset);

			frameCounter2 = 8;
			groundY = 5;

		} else {

			ballSprite.sprite.setFrame(2);
			ballSprite.setPosition(267, 13 + offset);
			
			frameCounter2 = -9;
			groundY = 5;
		}
		ballSprite.speedX = 110;
		
		if (side == 1)
			ballSprite.speedX *= -1;
		
		ballSprite.speedY = 0;
		// positions holds the top-left corner of the thrown frame, offset from the ball by the
		// current step.
		positions[activeIdx][0] = ballSprite.x + frameCounter2 - bulletCount/2;
		positions[activeIdx][1] = ballSprite.y + groundY;
		
		if (activeIdx == 0) {
			if (gameMode == 3)
				lastSlot = 0 + (random.nextInt() & Integer.MAX_VALUE) % (80-40+1);
			
			side = 0 + (random.nextInt() & Integer.MAX_VALUE) % 2;
			
			if (side == 0) {
				ballSprite2.sprite.setFrame(5);
			} else {
				ballSprite2.sprite.setFrame(4);
				// A negative lastSlot sends the thrown frame the other way.
				lastSlot = lastSlot * -1;
			}
			
			ballSprite2.sprite.start();
			
			short[] bounds2 = ballSprite2.sprite.bounds;
			ballSprite2.setPosition(
					21,
					299 - pattern[3] + 24 - bounds2[3]
							+ lastSelected + bounds2[3]/5);

		}
		
		// Waits a whole number of seconds, 0 to 5, before the ball starts moving.
		nextDelay = (0 + (random.nextInt() & Integer.MAX_VALUE) % 6) * 1000;
		blinkTimer = 0;
		phase = 0;
	}
	
	private static final void computeRanges() {
		// Widths of the five landing pieces, outermost first; they sum to 130. Rows 0..4 of ranges
		// are the left pieces and rows 5..9 are their mirror images about 2*pattern[2], all
		// shifted by 120 - pattern[2].
		byte[] items = new byte[] {20, 55,21,20,14};
		ranges = new int[10][2];
		int offset = 0, a = 0, b = 0, c = 0;
		
		for (byte i=0; i<items.length; ++i) {
			offset = 0;
			if (i != 0) {
				for (byte j=0; j<i; ++j) {
					offset += items[j];
				}
			}
			a = offset + items[i];
			
			// Mirror of the left piece. With pattern[2] = 130, piece 1 (20..75) mirrors to
			// 185..240.
			b = pattern[2] * 2 - a;
			c = pattern[2] * 2 - offset;
			
			offset += (120 - pattern[2]);

			ranges[i][0] = offset;
			ranges[i][1] = a + (120 - pattern[2]);

			// right piece
			ranges[i + ranges.length / 2][0] = b + (120 - pattern[2]);
			ranges[i + ranges.length / 2][1] = c + (120 - pattern[2]);
		}
	}
	
	private static final void releaseData() {
		pattern = null;
		images2 = null;
		frameBox = null;
		positions = null;
		ranges = null;
		bonusRewards = null;
	}
	
	private static final void paintGame2(Graphics g) {
		g.setColor(0xFFA845);
		g.setClip(0, 0, 240, 299 + lastSelected - pattern[3]);
		g.fillRect(0, 0, 240, 299 + lastSelected - pattern[3]);	

		g.setColor(0xCC603F);
		g.setClip(0, 299 + lastSelected - pattern[3], 240, 299 - (299 + lastSelected - pattern[3]));	
		g.fillRect(0, 299 + lastSelected - pattern[3], 240, 299 - (299 + lastSelected - pattern[3]));

		g.setClip(0, 0, 240, 299);

		GameEngine.drawClouds(g);
		
		if (gameMode != 3)
		g.drawImage(banner, 0, 299 - pattern[3] - banner.getHeight(), Graphics.TOP | Graphics.LEFT);
		else
			g.drawImage(banner, 0, 299 - pattern[3] - 29 - banner.getHeight(), Graphics.TOP | Graphics.LEFT);

		player.draw(g);
		cursor.draw(g);
		ballSprite.draw(g);
		ballSprite2.draw(g);

		if (gameMode == 3) {
	        drawLabel(g, 125, 0, (byte) -1, Graphics.TOP | Graphics.LEFT);
	        drawLabel(g, 120, 270, (byte) -1, Graphics.TOP | Graphics.HCENTER);
			g.drawImage(groundImage, 240 - 3 * groundImage.getWidth() / 2, (29 - groundImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
			
			g.drawImage(backBuffer, ((240 + arrowImage.getWidth())/2 - backBuffer.getWidth()) + 0, 299 - arrowImage.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
			GameCanvas.drawScore(g, activeCard, 162, (29 - barOffset) / 2 + 0, Graphics.TOP | Graphics.HCENTER);

			GameCanvas.drawScore(g, jitter, 120, 270 + (29 - barOffset) / 2, Graphics.TOP | Graphics.RIGHT);
		}
		
		int offset = ballSprite2.sprite.bounds[2]/2;
		drawNumber(g, GameCanvas.abs(lastSlot), 0 + offset, 299 - pattern[3] - ballSprite2.sprite.bounds[3] - itemMaxHeight + lastSelected + ballSprite2.sprite.bounds[3]/5, Graphics.TOP | Graphics.HCENTER, 0);
		
		if (phase == 3) {			
			GameCanvas.drawScore(g, ammo, positions[activeIdx][0]
					+ bulletCount / 2, positions[activeIdx][1] - barOffset,
					Graphics.TOP | Graphics.HCENTER);
		}
		
		for (int i=0; i<positions.length; ++i) {
			if (positions[i][0] != 0 && positions[i][1] != 0) {
				if (gameMode == 3)
					g.drawImage(groundImage, positions[i][0], positions[i][1], Graphics.TOP | Graphics.LEFT);
				
				else
					g.drawImage(images2[i], positions[i][0], positions[i][1], Graphics.TOP | Graphics.LEFT);
			}
		}
	
	}

	private static final void updateGame2(long delta) {
		if (state == 5) {
			checkFireInput();

			// the ball only counts as in flight while it is on screen
			if (ballSprite.x + 27 > 0 && ballSprite.x - 19 < 240) {
				// While the ball is off screen, animating2 stays true and blocks firing.
				animating2 = false;
			} else {
				animating2 = true;
			}

			ballSprite2.update(delta);

			if (phase == 0) {
				if (blinkTimer < nextDelay) {
					blinkTimer = (int) (blinkTimer + delta);
				} else {
					ballSprite.update(delta);
					if (!animating) {
						positions[activeIdx][0] = ballSprite.x + frameCounter2 - bulletCount / 2;
						positions[activeIdx][1] = ballSprite.y + groundY;
						// The ball has left the screen without a throw; the 27 and 19 margins
						// match the sprite extents used in the on-screen test above.
						if (ballSprite.speedX > 0 && ballSprite.x - 27 > 240 || ballSprite.speedX < 0 && ballSprite.x + 19 < 0) {
							phase = 1;
							activeIdx++;
							return;
						}
					} else {
						moveBall(delta);
					}
				}
			}

			if (phase == 3) {
				ballSprite.update(delta);
				// The landed score stays on screen for 2000 ms before the next throw.
				if (cooldown >= 2000) {
					activeIdx++;
					phase = 1;
					ammo = 0;
					return;
				}
				cooldown = (int) (cooldown + delta);
			}

			if (phase == 1) {
				if (gameMode == 3) {
					if (activeIdx < 3) {
						if (ballSprite.speedX > 0 && ballSprite.x - 27 > 240 || ballSprite.speedX < 0 && ballSprite.x + 19 < 0) {
							placeBall();
						} else {
							ballSprite.update(delta);
						}
					} else if (activeIdx == 3) {
						phase = 2;
						if (activeCard >= jitter) {
							showBanner(29, -1);
							playSound(10);
							state = 4;
							savedScore += activeCard;
						} else {
							showBanner(18, -1);
							if (savedScore != 0) {
								awardSlot(activeSlot, savedScore);
							}
							releaseSlot(activeSlot);
							playSound(13);
							state = 6;
						}
					}
				} else {
					phase = 2;
					// && binds tighter than ||. The banner shows after the first throw in mode 2,
					// or in mode 0 while the remaining count is not 1.
					if (activeIdx == 1 && gameMode == 2 || gameMode == 0 && countRemaining() != 1) {
						showBanner(19, -1);
					}
					state = 4;
				}
			}

			if (phase == 2 && state == 5) {
				if (gameMode == 3) {
					activeIdx = 0;
					activeCard = 0;
					placeBall();
					for (int i = 0; i < positions.length; ++i) {
						positions[i][0] = 0;
						positions[i][1] = 0;
					}
					// raise the target by half, up to 150
					jitter = jitter * 15 / 10;
					if (jitter > 150) {
						jitter = 150;
						return;
					}
				} else {
					if (gameMode == 2) {
						settleSlot(choice3, activeCard);
						releaseSlot(slotTable[choice3][0]);
						releaseSlot(slotTable[choice3][1]);
						if (activeIdx == 1) {
							placeBall();
						}
						state = 6;
						return;
					}
					if (gameMode == 0) {
						awardSlot(activeSlot, activeCard);
						releaseSlot(activeSlot);
						if (countRemaining() != 0) {
							placeBall();
						}
						state = 6;
					}
				}
			}
		}
	}

	private static final void checkFireInput() {
		// A throw starts only in state 5, while none is in flight, and while the ball is on
		// screen.
		if ((isKeyHeld(4) || isKeyHeld(5)) && state == 5
				&& !animating && !animating2) {
			animating = true;
		}
	}
	
	public static final boolean moveBall(long delta) {
		updateVelocity(delta);
		
		byte hit = findHitSlot(positions[activeIdx][0]
					+ frameCounter2, positions[activeIdx][1]
					+ groundY, frameWidth, bulletCount);
		
		int pos = 0;
		if (hit != -1 || positions[activeIdx][1]
					+ groundY > hintY) {
			
			// findLandingSlot returns -1 or 0..4. Both -1 and the outermost piece 0 award nothing,
			// and pieces 1..4 map to bonusRewards 0, 10, 25 and 50.
			if ((pos = findLandingSlot(positions[activeIdx][0])) > 0) {
				ammo = bonusRewards[pos-1];
				
				if (gameMode == 3) {
					activeCard += ammo;
			} else {
					activeCard = ammo;
				}
			}
			
			phase = 3;
			cooldown = 0;
		}
		
		if (hit != -1) {
			positions[activeIdx][1] = positions[hit][1]
					- bulletCount + bottomHalf;
			return true;
			
		} else if (positions[activeIdx][1]
					+ groundY > hintY) {
			// Clamp to the floor line computed in startGame.
			positions[activeIdx][1] = hintY;
			return true;
			
		} else {
			positions[activeIdx][0]
					+= frameCounter2;
			positions[activeIdx][1]
					+= groundY;
		}
		
		return false;
	}

	/**
	 * Gets the slot, other than the active one, that overlaps (x, y) with width w and height h
	 * 
	 * @param	x, specified x position
	 * @param	y, specified y position
	 * @param	w, specified width
	 * @param	h, specified height
	 * 
	 * @return	the slot found, or -1
	 */
	public static final byte findHitSlot(int x, int y, int w, int h) {

		// The hit box starts 25% of the frame width in and is narrowed by the same amount, so edge
		// grazes do not count.
		x += jitter2;
		w -= jitter2;

		byte ret = -1;
				
		for (byte i = 0; i < positions.length; ++i) {

			final int otherX = positions[i][0] + jitter2, otherY = positions[i][1];
			// intersect?
			if (otherX == 0 || otherY == 0) continue;
			if (i != activeIdx && otherX <= x + w && otherX + w >= x
					&& otherY <= y + h && y < otherY) {
				ret = i;
				break;
			}
		}

		return ret;
	}
	
	public static final void updateVelocity(long delta) {
		int gYc = 20;
		if (ballSprite.speedX < 0) gYc *= -1;
		
		// The horizontal speed is lastSlot plus or minus 20, signed to match the flight direction.
		// Because placeBall can negate lastSlot, the two can cancel or add.
		int gX = lastSlot + gYc;
		int gY = baseSpeed;
		
		int speedX = gX;
		int speedY = gY;

		accumX += delta;
		accumY += delta;
		
		// Distance is speed (pixels per second) times accumulated milliseconds / 1000, truncated.
		// With speed 95 and 30 ms this gives 2850/1000 = 2 pixels, and the lines below take back
		// 2*1000/95 = 21 ms, so 9 ms carry into the next frame.
		int diffX = speedX * accumX / 1000;
		int diffY = speedY * accumY / 1000;
		
		// keep the remainder that did not make a whole pixel
		if (speedX != 0)
			accumX -= (short) (diffX * 1000 / speedX);
		else
			accumX = 0;

		if (speedY != 0)
			accumY -= (short) (diffY * 1000 / speedY);
		else
			accumY = 0;

		frameCounter2 = diffX;
		groundY = diffY;
	}

	private static final byte findLandingSlot(int x) {
		byte r = -1;
		
		int x0, x1;
		int x0b, x1b;
		
		for (byte i=0; i<5; ++i) {
			// left piece
			x0 = ranges[i][0];
			x1 = ranges[i][1];
			
			// right piece
			x0b = ranges[i+ranges.length/2][0];
			x1b = ranges[i+ranges.length/2][1];
			
			// special case: single piece
			if (i == 4) {
				x1 = x1b;
				x0b = 0;
				x1b = 0;
			}

			// A frame lands on a piece when it fits wholly inside it, or when at least half the
			// frame width overlaps either edge.
			if (x >= x0 && x + frameWidth <= x1 ||
		        x >= x0b && x + frameWidth <= x1b && i != 4) // single piece
			{
				r = i;
				break;
			}
			
			// half left piece
			else if ((x < x0 && (x + frameWidth)-x0 >= frameWidth/2) ||
					 (x < x0b && (x + frameWidth)-x0b >= frameWidth/2 && i != 4)) // single piece
			{
				r = i;
				break;
			}
			
			// half right piece
			else if ((x + frameWidth) > x1 && x1-x >= frameWidth/2 ||
					 (x + frameWidth) > x1b && x1b-x >= frameWidth/2 && i != 4)
			{
				r = i;
				break;
			}
		}

		return r;
	}

	private static final void loadLevel(boolean full) {
		if (full) {
			try {
				loadImageSet(0);
				groundImage = Image.createImage("/o1.png");
				GameCanvas.setProgress(20);
				backBuffer = Image.createImage("/o2.png");
			} catch (IOException e) {
			}
			
			player = Actor.obtain(1, 256, 0);
			ballSprite = Actor.obtain(1, 256, 1);
			
			GameCanvas.setProgress(40);
			
			System.gc();
			
			sprites = new Actor[4];
			for (int i=0; i<cardCount; ++i) {
				sprites[playerOrder[i]] = Actor.obtain(0, 0 + playerOrder[i], 14);
			}
			
			GameCanvas.setProgress(60);

			initClouds(65, 240, 225, 3, true);
			
			GameCanvas.setProgress(80);
			
			loadMusic(10, "a10.mid");
			loadMusic(13, "a13.mid");
		}

		// Every slot's award is reset to 0, including on a partial reload.
		for (byte i = 0; i < cardCount; ++i)
			awardSlot(i, 0);

		lastSlot = 45;
		baseSpeed = 115;
		dying = true;
		animating2 = false;
	}

	private static final void clearTmp() {
		states = null;
	}
	
}
