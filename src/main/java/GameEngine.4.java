import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine {

	public final static int DEVICE_HEIGHT = 299;
	public final static int DEVICE_WIDTH = 240;

	public static Random random = new Random();
	public static boolean musicStarted;
	public static boolean soundEnabled;
	public static boolean optionFlag;
	public static boolean statusFlag;
	public static boolean controlFlag;
	public static int level;
	public static int bonus;
	public static int lives;
	public static int score;
	public static int timer;
	public static int combo2;
	public static int livesLeft;
	public static int mode;
	public static int count100;
	public static int combo3;
	public static byte difficulty;
	public static byte gameMode;
	public static byte bonusType;
	public static byte choice2;
	public static byte currentPlayer;
	public static byte choice3;
	public static byte cardCount;
	public static int[] ms = { 50, 0 };
	public static long[] scores;
	public static byte[] slotRanking;
	public static byte[] playerOrder;
	public static byte[][] pairings;
	public static Image background;
	private static int attemptsLeft;
	private static int roundCount;
	public static int state;
	public static int difficultySum;
	public static boolean paused;
	public static boolean dying;
	public static Actor player;
	public static Actor cursor;
	private static Actor[] sprites;
	private static int[] positions2;
	private static Image groundImage;
	private static int accumX;
	private static int accumY;
	private static int holdTime;
	public static int counter;
	public static int lift;
	private static int extraWaypoints;
	private static int choice;
	private static int bonusSlot;
	private static int posX;
	private static int posY;
	private static int targetX;
	private static int targetY;
	private static int pathIndex;
	private static int phase;
	private static int animStep;
	private static int moveMode;
	private static int offsetX;
	private static int offsetY;
	private static int panelWidth;
	public static int regionX;
	public static int regionY;
	public static int regionWidth;
	public static int regionHeight;
	public static int originX;
	public static int originY;
	private static long elapsedTime;
	private static boolean[] cleared = new boolean[10];
	private static int[][] clouds;

	/**
	 * Scales the offset so dist maps to 1000: dx 30 with dist 50 gives 600. dist must be non-zero,
	 * and the short cast holds the result only while |dx| and |dy| stay under about 32 times dist.
	 */
	private final static void aimAt(Actor a, int x0, int y0, int dist) {
		int dx = (x0 - a.x);
		int dy = (y0 - a.y);
		int altX = dx * 1000 / dist;
		int altY = dy * 1000 / dist;
		a.speedX = (short) altX;
		a.speedY = (short) altY;
	}

	public static final void startScroll(int w, int x0, int y0, int dir) {
		combo2 = GameCanvas.textWidth(w);
		combo3 = dir;
		livesLeft = x0;
		mode = y0;
		count100 = 0;
	}

	public static final void drawScroll(Graphics g, int textAnchor, int addr) {
		GameCanvas.drawLine(g, textAnchor, livesLeft, mode, addr);
	}

	/**
	 * Steps once when more than 10 ms have built up; the excess is dropped, so there is at most
	 * one step per call.
	 */
	public static final void advanceScroll(long ms) {
		count100 = (int) (count100 + ms);
		if (count100 > 10) {
			livesLeft += combo3;
			// wrap around once the text has left the screen
			if (livesLeft + combo2 < 0) {
				livesLeft = 240;
			}
			count100 = 0;
		}
	}

	/**
	 * Only 1..3 give a non-zero code; any other value gives 0.
	 */
	public static final short codeFor(byte i) {
		int code = 0;
		switch (i) {
		case 0:
			code = 0;
			break;
		case 1:
			code = 2562;
			break;
		case 2:
			code = 2561;
			break;
		case 3:
			code = 2560;
			break;
		default:
			break;
		}
		return (short) code;
	}

	/**
	 * The sound helpers swallow every exception, so an audio failure never stops the game.
	 */
	public static final void loadMusic(int track, String filename) {
		try {
			GameCanvas.loadSound(track, filename, false);
			return;
		} catch (Exception e) {
			return;
		}
	}

	public static final void playSound(int track) {
		try {
			if (GameCanvas.playerEnabled) {
				GameCanvas.startPlayer(track);
			}
			return;
		} catch (Exception e) {
			return;
		}
	}

	public static final void queueSound(int track) {
		try {
			GameCanvas.pausePlayer(track);
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Acts only on track 0.
	 */
	public static final void startTrackOnce(int track) {
		try {
			if (GameCanvas.playerEnabled && track == 0) {
				GameCanvas.resumePlayer(track);
			}
			return;
		} catch (Exception e) {
			return;
		}
	}

	public static final void stopMusic() {
		try {
			if (GameCanvas.playerEnabled) {
				GameCanvas.stopCurrent();
			}
			return;
		} catch (Exception e) {
			return;
		}
	}

	public static final void resumeTrack(int track) {
		try {
			if (GameCanvas.playerEnabled) {
				GameCanvas.stopPlayer(track);
			}
			return;
		} catch (Exception e) {
			return;
		}
	}

	public static final void playSoundEffect(int index) {
		try {
			resumeTrack(index);
			GameCanvas.releasePlayer(index);
			return;
		} catch (Exception e) {
			return;
		}
	}

	public static final void releaseSound() {
		try {
			GameCanvas.releaseAllPlayers();
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Starts track 0 once, only while soundEnabled is false, and restarts elapsedTime with it.
	 */
	private static final void startMusic() {
		try {
			if (!GameCanvas.playerEnabled) {
				return;
			}
			if (!musicStarted && !soundEnabled) {
				playSound(0);
				elapsedTime = 0L;
				musicStarted = true;
			}
			return;
		} catch (Exception e) {
			return;
		}
	}

	// ////////////////////////////////////////////////
	// / UTIL
	// ////////////////////////////////////////////////

	public static final void drawBackground(Graphics g, int color) {
		fillBand(g, 0, DEVICE_HEIGHT, color);
	}

	/**
	 * Leaves the clip set to the band, so later drawing stays inside it until the clip is reset.
	 */
	public static final void fillBand(Graphics g, int i, int j, int k) {
		g.setClip(0, i, 240, j);
		g.setColor(k);
		g.fillRect(0, i, 240, j);
	}

	/**
	 * Cells are sm wide and largeSize tall, laid from row coordY both down and up so the pattern
	 * covers the screen; row 0 is filled by both loops. Each cell fills the screen through its
	 * clip.
	 */
	public static final void drawCheckers(Graphics g, int sm, int largeSize,
			int coordY, int skyColor, int checkerColor) {
		drawBackground(g, skyColor);
		g.setColor(checkerColor);
		for (int j = 0; j * sm < DEVICE_WIDTH + sm; j++) {
			for (int i = 0; coordY + i * largeSize < DEVICE_HEIGHT + largeSize; i++) {
				if (j % 2 == i % 2) {
					g.setClip(j * sm, coordY + i * largeSize, sm, largeSize);
					g.fillRect(0, 0, DEVICE_WIDTH, DEVICE_HEIGHT);
				}
			}
			for (int i = 0; coordY - i * largeSize > -largeSize; i++) {
				if (j % 2 == i % 2) {
					g.setClip(j * sm, coordY - i * largeSize, sm, largeSize);
					g.fillRect(0, 0, DEVICE_WIDTH, DEVICE_HEIGHT);
				}
			}
		}
		// Restores the full clip that the cell clips replaced.
		g.setClip(0, 0, DEVICE_WIDTH, DEVICE_HEIGHT);
	}

	// ////////////////////////////////////////////////
	// / TROPISTIC
	// ////////////////////////////////////////////////

	private static final void initGame(boolean reallyInit) {
		if (reallyInit) {
			loadImages(new byte[] { 0, 4 });
			GameCanvas.setProgress(10);
			// Four character slots indexed by playerOrder values, then two to four extra actors,
			// 6..8 entries in all.
			sprites = new Actor[4 + (2 + (random.nextInt() & 0x7FFFFFFF) % 3)];
			GameCanvas.setProgress(20);
			for (int r = 0; r < sprites.length; r++) {
				if (r < cardCount) {
					sprites[playerOrder[r]] = Actor.obtainWithVariant(0, playerOrder[r], 7);
				}
				if (r >= 4) {
					sprites[r] = Actor.obtainWithVariant(4, 1043, 0);
				}
				GameCanvas.setProgress(20 + 60 / (sprites.length - r + 1));
			}
			GameCanvas.setProgress(60);
			player = Actor.obtainWithVariant(4, 1024, 1);
			cursor = Actor.obtainWithVariant(4, 1044, 0);
			System.gc();
			GameCanvas.setProgress(70);
			initClouds(0, 240, 149, 3, true);
			clouds[0][2] = 199;
			GameCanvas.setProgress(80);
			loadMusic(10, "a10.mid");
			loadMusic(13, "a13.mid");
		}
		for (byte r = 0; r < cardCount; r++) {
			setSpriteState(r, 0);
		}
		for (int r = 4; r < sprites.length; r++) {
			spawnActor(sprites[r], r + 1 - 4, false);
		}
		spawnActor(cursor, 1, true);
		dying = false;
		counter = 0;
		System.gc();
	}

	private static final void spawnActor(Actor sprite, int pos, boolean cursor) {
		int startX = 0 + (random.nextInt() & 0x7FFFFFFF) % 241;
		int frame = 1;
		int direction = 1;
		if (0 + (random.nextInt() & 0x7FFFFFFF) % 2 == 0) {
			frame = 0;
		}
		if (frame == 0) {
			direction = -1;
		}
		int startY;
		if (cursor) {
			startY = 59;
			sprite.speedX = (short) (direction * 55);
		} else {
			// Extra actors spread down from y 74: with three of them, pos 1, 2, 3 give 111, 149,
			// 186.
			startY = 74 + pos * 150 / (1 + sprites.length - 4);
			short sp;
			boolean taken;
			// pick a speed not already used by an earlier actor
			do {
				sp = (short) (30 + (random.nextInt() & 0x7FFFFFFF) % 11);
				taken = false;
				for (int p = 4; p < pos; p++) {
					if (sprites[p].speedX == sp) {
						taken = true;
					}
				}
			} while (taken);
			sprite.speedX = (short) (direction * sp);
		}
		sprite.speedY = 0;
		sprite.setPosition(startX, startY);
		sprite.sprite.start();
		sprite.sprite.setFrame(frame);
	}

	/**
	 * Reflects at x below 0 or above 240 before moving, so an actor can end one step past the
	 * edge. Frame 1 faces right and frame 0 left, as in spawnActor.
	 */
	private static final void bounceActor(Actor sprite, long elapsedTime) {
		int velX = 0;
		int velY = 0;
		if (sprite.x - 17 < -17) {
			sprite.x = 0;
			sprite.speedX = (short) -sprite.speedX;
			sprite.sprite.setFrame(1);
		} else if (sprite.x + 17 > 257) {
			sprite.x = 240;
			sprite.speedX = (short) -sprite.speedX;
			sprite.sprite.setFrame(0);
		}
		sprite.update(elapsedTime);
	}

	/**
	 * Box overlap: actors reach 17 sideways and 9 up and down; the player spans x - 14..x + 14 and
	 * y - 18..y + 14.
	 */
	private static final boolean nearPlayer(Actor sprite) {
		if (sprite.y + 9 < player.y - 18) return false;
		if (sprite.y - 9 > player.y + 14) return false;
		if (sprite.x + 17 < player.x - 14) return false;
		if (sprite.x - 17 > player.x + 14) return false;
		if (sprite != cursor) {
			// only count actors moving towards the player
			if (sprite.speedX > 0 && sprite.x + 17 > player.x + 14) return false;
			if (sprite.speedX < 0 && sprite.x - 17 < player.x - 14) return false;
		}
		return true;
	}

	/**
	 * Returns 3 once the player is wholly above the screen, 1 for the cursor, 2 for any other
	 * actor and 0 for none. The cursor is checked first, so it wins when both touch.
	 */
	private static final int collisionState() {
		if (player.y + 35 < 0) {
			return 3;
		}
		if (nearPlayer(cursor)) {
			return 1;
		}
		for (int i = 4; i < sprites.length; i++) {
			if (nearPlayer(sprites[i])) {
				return 2;
			}
		}
		return 0;
	}

	private static final void drawGame2(Graphics g) {
		drawBackground(g, 10930928);
		drawClouds(g);
		if (gameMode != 3) {
			drawLabel(g, 0, 0, (byte) 0, 20);
			drawSlot(g, choice, 57, 14, 10, 1, -1);
		}
		drawLabel(g, 240, 0, (byte) 4, 24);
		if (gameMode == 3) {
			GameCanvas.drawCounter(g, counter, 183, 14, 10);
		} else {
			GameCanvas.drawCounter(g, (int) scores[currentPlayer], 183, 14, 10);
		}
		drawAligned(g, sprites[playerOrder[currentPlayer]], 7, 6);
		player.draw(g);
		// In state 4 the cursor and extra actors are hidden.
		if (state != 4) {
			drawAligned(g, cursor, 5, 4);
			for (int p = 4; p < sprites.length; p++) {
				drawAligned(g, sprites[p], 5, 4);
			}
		}
	}

	private static final void updateGame(long elapsedTime) {
		if (state == 2) {
			prepareRound();
			posX = 120;
			posY = 299;
			// Each character stands at its own height above the 299-pixel bottom, and player is
			// placed 35 above it.
			switch (playerOrder[currentPlayer]) {
			case 0:
				posY -= 25;
				break;
			case 1:
				posY -= 22;
				break;
			case 2:
				posY -= 21;
				break;
			default:
				posY -= 23;
				break;
			}
			sprites[playerOrder[currentPlayer]].sprite.setFrame(playerOrder[currentPlayer]);
			sprites[playerOrder[currentPlayer]].setPosition(posX, posY);
			player.setPosition(posX, posY - 35);
			player.sprite.setFrame(0);
			phase = 4;
			// holdTime starts at 1000 so the first phase 4 tick resets the player at once instead
			// of waiting a second.
			holdTime = 1000;
			paused = false;
			if (gameMode != 3) {
				choice = scheduleSlot(25);
			}
			if (difficulty == 1 && bonusType == 0) {
				attemptsLeft = 3;
			} else {
				attemptsLeft = 1;
			}
		}
		if (state == 5) {
			bounceActor(cursor, elapsedTime);
			for (int p = 4; p < sprites.length; p++) {
				bounceActor(sprites[p], elapsedTime);
			}
			if (dying) {
				for (int p = 4; p < sprites.length; p++) {
					// Each dying tick speeds the extra actors up by half, capped at 480 either
					// way: 40 becomes 60, 90, 135, 202, 303, 454, then 480. dying is cleared right
					// after, so one trigger gives one step.
					sprites[p].speedX = (short) (sprites[p].speedX * 150 / 100);
					if (sprites[p].speedX > 480) {
						sprites[p].speedX = 480;
					} else if (sprites[p].speedX < -480) {
						sprites[p].speedX = -480;
					}
				}
				dying = false;
			}
			if (gameMode != 3) {
				stepAnimation(choice, elapsedTime);
				if (cleared[choice] && phase == 0) {
					phase = 1;
				}
			}
			// Phase 4 holds before a try, phase 0 waits for key 4 or 5, phase 1 rises at speedY
			// -115 until a collision, and phase 2 plays the end animation.
			if (phase == 4) {
				holdTime = (int) (holdTime + elapsedTime);
				if (holdTime >= 1000) {
					holdTime = 0;
					player.sprite.setFrame(0);
					player.sprite.setStopAtEnd(true);
					player.sprite.start();
					player.setPosition(posX, posY - 35);
					player.speedY = 0;
					player.speedX = 0;
					phase = 0;
					return;
				}
			} else {
				if (phase == 0 && (keyHeld(4) || keyHeld(5))) {
					phase = 1;
					return;
				}
				if (phase == 1) {
					if (player.speedY == 0) {
						player.speedY = -115;
					}
					player.update(elapsedTime);
					switch (collisionState()) {
					case 1: {
						if (gameMode == 2) {
							deactivateSlot(choice3, 1);
						} else {
							activateSlot(currentPlayer, 1);
							counter++;
						}
						phase = 2;
						if (gameMode == 3) {
							dying = true;
							break;
						}
						// tied stays true only while every neighbouring pair in orderedSlots has
						// equal scores.
						boolean tied = true;
						if (gameMode != 3) {
							byte[] standings = orderedSlots();
							for (byte i = 0; i < standings.length - 1; i++) {
								if (scores[standings[i]] != scores[standings[i + 1]]) {
									tied = false;
								}
							}
						}
						if (scores[currentPlayer] > 0L && tied) {
							dying = true;
						}
						break;
					}
					case 2:
						attemptsLeft--;
						phase = 2;
						break;
					case 3:
						if (gameMode != 3 && cleared[choice]) {
							attemptsLeft = 0;
							player.speedY = 0;
							phase = 2;
							player.sprite.play();
							break;
						}
						phase = 4;
						break;
					default:
						break;
					}
					return;
				}
				if (phase == 2) {
					// A non-zero speedY marks the first tick after a hit, so the animation, music
					// stop and vibration happen once. Leaving through the top with a cleared slot
					// zeroes speedY first, so that path gets no vibration.
					if (player.speedY != 0) {
						player.sprite.setFrame(1);
						player.sprite.play();
						player.speedY = 0;
						stopMusic();
						GameCanvas.vibrate2(1000L);
					}
					if (player.sprite.isActive()) {
						player.update(elapsedTime);
						return;
					}
					player.setPosition(-100, -100);
					// In gameMode 3, play ends after more than 40 cursor hits.
					if (gameMode == 3 && counter > 40) {
						attemptsLeft = 0;
					}
					if (attemptsLeft == 0) {
						clearSlot(currentPlayer);
						endRound();
						playSound(13);
						state = 6;
						return;
					}
					if (gameMode == 3) {
						phase = 4;
						return;
					}
					startNextLevel();
					playSound(10);
					state = 6;
				}
			}
		}
	}

	private static final void initDuel(boolean reallyInit) {
		if (reallyInit) {
			loadImages(new byte[] { 1, 0 });
			GameCanvas.setProgress(20);
			resetScene();
			stepAnimation(0, -1);
			sprites = new Actor[3];
			GameCanvas.setProgress(40);
			if (gameMode == 3) {
				initDuelActors();
				GameCanvas.setProgress(60);
			}
			System.gc();
			if (gameMode != 3) {
				int widest = Math.max(Math.max(GameCanvas.textWidth(47), GameCanvas.textWidth(48)),
						GameCanvas.textWidth(49));
				widest += 58;
				// The panel is 160 wide, or wider if texts 47..49 plus 58 need it.
				panelWidth = 160;
				if (panelWidth < widest) {
					panelWidth = widest;
				}
			}
			// If the ground image fails to load, the cloud setup in the same block is skipped too.
			try {
				groundImage = Image.createImage("/h3.png");
				initClouds(0, 240, 74, 2, true);
				clouds[0][1] = 25;
				clouds[0][2] = 25;
				clouds[1][1] = 163;
				clouds[1][2] = 91;
			} catch (Exception e) {
			}
			loadMusic(10, "a10.mid");
			loadMusic(13, "a13.mid");
		}
		// Runs on every call, whether reallyInit is set or not.
		phase = 1;
		roundCount = 0;
	}

	private static final void initDuelActors() {
		byte opponentType;
		byte playerType;
		if (gameMode == 3) {
			// In gameMode 3 the player's character follows from the opponent: 1 gives 3, 2 gives
			// 0, 3 gives 1, any other gives 2.
			switch (opponentType = playerOrder[currentPlayer]) {
			case 1:
				playerType = 3;
				break;
			case 2:
				playerType = 0;
				break;
			case 3:
				playerType = 1;
				break;
			default:
				playerType = 2;
				break;
			}
		} else {
			playerType = playerOrder[currentPlayer];
			if (gameMode == 0) {
				opponentType = playerOrder[opponentOf(currentPlayer)];
			} else {
				int side;
				if (choice3 == 0) {
					side = 1;
				} else {
					side = 0;
				}
				opponentType = playerOrder[pairings[side][0]];
			}
		}
		// Previous actors are released before the new ones are obtained.
		sprites[0] = releaseActor(sprites[0]);
		sprites[1] = releaseActor(sprites[1]);
		sprites[2] = releaseActor(sprites[2]);
		sprites[0] = Actor.obtainWithFrames(0, opponentType, 12, 4 + opponentType, 2);
		sprites[0].setPosition(80, 239);
		sprites[1] = Actor.obtainWithFrames(0, playerType, 7, playerType, 2);
		sprites[1].setPosition(180, 99);
		sprites[2] = Actor.obtainWithFrames(0, playerType, 8, 21 + playerType, 2);
		sprites[2].setPosition(180, 99);
		animStep = 0;
	}

	private static final void startRound(boolean reroll) {
		roundCount++;
		if (reroll) {
			// Masking the sign bit keeps the remainder non-negative, so each value is -100..100.
			counter = -100 + (random.nextInt() & 0x7FFFFFFF) % 201;
			lift = -100 + (random.nextInt() & 0x7FFFFFFF) % 201;
			extraWaypoints = -100 + (random.nextInt() & 0x7FFFFFFF) % 201;
		}
		paused = false;
		moveMode = 0;
		animStep = 0;
		targetX = 60 + (random.nextInt() & 0x7FFFFFFF) % 121;
		targetY = -30;
		rollParameters();
		buildPath();
		sprites[0].sprite.setFrame(4 + playerOrder[currentPlayer]);
		choice = createTimer(1000 + (random.nextInt() & 0x7FFFFFFF) % 1001, true, 1000, 1000, 0);
		bonusSlot = createTimer(0, false, 2, 1, difficultySum);
		loadBackground("/f2.png");
	}

	private static final boolean inTargetZone() {
		// Inclusive box of x 60..100 and y 205..264 around the path end at (80, 239).
		if (posY < 205) {
			return false;
		}
		if (posY > 264) {
			return false;
		}
		if (posX < 60) {
			return false;
		}
		if (posX > 100) {
			return false;
		}
		return true;
	}

	// turns the rolled values into speed, height and number of waypoints
	private static final void rollParameters() {
		// difficultySum is the sum of the three percentages, taken before they are replaced below.
		counter = GameCanvas.toPercent(counter);
		lift = GameCanvas.toPercent(lift);
		extraWaypoints = GameCanvas.toPercent(extraWaypoints);
		difficultySum = counter + lift + extraWaypoints;
		if (counter < 33) {
			counter = 350;
		} else if (counter < 66) {
			counter = 500;
		} else {
			counter = 650;
		}
		// A percentage of 0..100 gives a height factor of 1..8; 50 gives 1 + 350 / 100 = 4.
		lift = 1 + 7 * lift / 100;
		// A percentage of 0..100 gives 0..5 extra waypoints, cut to an even count so the path has
		// 3, 5 or 7 points; 70 gives 3, then 2.
		extraWaypoints = 0 + 5 * extraWaypoints / 100;
		if (extraWaypoints % 2 == 1) {
			extraWaypoints--;
		}
	}

	// fills positions2 with 24 x values followed by 24 y values
	private static final void buildPath() {
		pathIndex = 0;
		int count = 3 + extraWaypoints;
		int[] xs = new int[count];
		int[] ys = new int[count];
		// The path starts where sprites[1] and sprites[2] stand (180, 99) and ends where
		// sprites[0] stands (80, 239).
		xs[0] = 180;
		ys[0] = 99;
		xs[1] = 120;
		// A higher lift puts the apex higher: lift 1 gives 149 - 74 = 75, lift 4 gives 149 - 299 =
		// -150, above the screen.
		ys[1] = 149 - lift * 299 / 4;
		xs[count - 1] = 80;
		ys[count - 1] = 239;
		for (int i = 2; i < count - 1; i++) {
			xs[i] = 30 + (random.nextInt() & 0x7FFFFFFF) % 61;
			ys[i] = 37 + (random.nextInt() & 0x7FFFFFFF) % 100;
		}
		// positions2 holds 24 points per axis; a longer result from interpolate would spill x
		// values into the y half.
		int[] pathX = interpolate(xs, 24);
		int[] pathY = interpolate(ys, 24);
		positions2 = new int[48];
		for (int i = 0; i < pathX.length; i++) {
			positions2[i] = pathX[i];
		}
		for (int i = 0; i < pathY.length; i++) {
			positions2[i + 24] = pathY[i];
		}
		posX = positions2[0];
		posY = positions2[24];
	}

	private static final void followPath(long elapsedTime) {
		int startX = posX;
		int startY = posY;
		int fromX = positions2[pathIndex];
		int fromY = positions2[24 + pathIndex];
		int toX;
		int toY;
		if (moveMode == 2) {
			toX = targetX;
			toY = targetY;
		} else if (moveMode == 1 && pathIndex < 23) {
			toX = positions2[pathIndex + 1];
			toY = positions2[24 + pathIndex + 1];
		} else {
			// With no next waypoint, the heading runs from the previous waypoint to the current
			// position, so this branch needs pathIndex of at least 1.
			toX = startX;
			toY = startY;
			fromX = positions2[pathIndex - 1];
			fromY = positions2[24 + pathIndex - 1];
		}
		int angle = -GameCanvas.angle(toX - fromX, toY - fromY);
		int velX = counter * GameCanvas.cos(angle);
		int velY = -counter * GameCanvas.sin(angle);
		// Time is collected until it is worth a whole pixel. velX is in thousandths of a pixel per
		// second: with velX 350000, 10 ms gives stepX 3500 and moveX 3.
		accumX = (int) (accumX + elapsedTime);
		accumY = (int) (accumY + elapsedTime);
		int stepX = velX * accumX / 1000;
		int stepY = velY * accumY / 1000;
		int unitX = velX / 1000;
		int unitY = velY / 1000;
		int moveX = stepX / 1000;
		int moveY = stepY / 1000;
		// keep the time that did not yet amount to a whole pixel
		if (unitX != 0) {
			// Only the time spent on whole pixels is removed: 3 * 1000 / 350 = 8 ms, so 2 ms carry
			// over to the next call.
			accumX -= (short) (moveX * 1000 / unitX);
		} else {
			accumX = 0;
		}
		if (unitY != 0) {
			accumY -= (short) (moveY * 1000 / unitY);
		} else {
			accumY = 0;
		}
		// No whole pixel yet, so the collected time carries over unchanged.
		if (moveX == 0 && moveY == 0) {
			return;
		}
		posX += moveX;
		posY += moveY;
		// Passing the waypoint on either axis counts as arrival. The position snaps to it, and
		// leftover time is dropped so the next segment starts fresh.
		if (moveMode == 1 && pathIndex < 23 && (startX <= toX && posX >= toX || startX >= toX && posX <= toX
				|| startY <= toY && posY >= toY || startY >= toY && posY <= toY)) {
			accumX = 0;
			accumY = 0;
			posX = (short) toX;
			posY = (short) toY;
			pathIndex++;
		}
	}

	// cubic polynomial in tenths of a second, all terms scaled down
	private static final int mixVelocity(int time, int base, int linear, int quadratic, int cubic) {
		// 10 * time / 1000 is the whole number of tenths of a second, t, and each case uses t, t²
		// and t³ as literal factors. Each term is divided on its own, so each truncates
		// separately: with time 350, t is 3 and a linear of 5000 adds 3 * 5000 / 10000 = 1.
		switch (10 * time / 1000) {
		case 0:
			return base / 1000;
		case 1:
			return base / 1000 + 1 * linear / 10000 + 1 * quadratic / 100000 + 1 * cubic / 1000000;
		case 2:
			return base / 1000 + 2 * linear / 10000 + 4 * quadratic / 100000 + 8 * cubic / 1000000;
		case 3:
			return base / 1000 + 3 * linear / 10000 + 9 * quadratic / 100000 + 27 * cubic / 1000000;
		case 4:
			return base / 1000 + 4 * linear / 10000 + 16 * quadratic / 100000 + 64 * cubic / 1000000;
		case 5:
			return base / 1000 + 5 * linear / 10000 + 25 * quadratic / 100000 + 125 * cubic / 1000000;
		case 6:
			return base / 1000 + 6 * linear / 10000 + 36 * quadratic / 100000 + 216 * cubic / 1000000;
		case 7:
			return base / 1000 + 7 * linear / 10000 + 49 * quadratic / 100000 + 343 * cubic / 1000000;
		case 8:
			return base / 1000 + 8 * linear / 10000 + 64 * quadratic / 100000 + 512 * cubic / 1000000;
		case 9:
			return base / 1000 + 9 * linear / 10000 + 81 * quadratic / 100000 + 729 * cubic / 1000000;
		// From 1000 ms on, and for time below -99, this is the t = 10 point: 10 / 10000, 100 /
		// 100000 and 1000 / 1000000 all reduce to 1 / 1000, so the curve holds there.
		default:
			return cubic / 1000 + quadratic / 1000 + linear / 1000 + base / 1000;
		}
	}
}
