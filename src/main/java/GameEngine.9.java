import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine {

    public static Random random = new Random();
    public static boolean gameOver;
    public static boolean loaded;
    public static boolean paused;
    private static boolean running = true;
    private static boolean suspended;
    public static boolean soundEnabled;
    private static boolean idle;
    public static int barOffset;
    public static int count;
    public static int level;
    public static int stepCount;
    public static int turn;
    public static byte difficulty;
    public static byte gameMode;
    public static byte bonusType;
    public static byte activeSlot;
    public static byte activeTeam;
    public static byte cardCount;
    public static int[] delayTable = {50, 0};
    public static int[] chargeTimings = {50, 25, 0};
    public static int[] bonusTable = {50, 25, 10, 0};
    public static long[] timestamps;
    public static byte[] playerOrder;
    public static byte[][] slotTable;
    private static int attemptsLeft;
    public static int gameState;
    public static int ammo;
    public static boolean animating;
    public static boolean roundOver;
    private static boolean resumeFlag;
    public static Actor player;
    public static Actor cursor;
    private static Actor ballSprite;
    private static Actor[] sprites;
    // x coordinates in the first 12 entries, y coordinates in the last 12
    private static int[] positions2;
    private static Image groundImage;
    private static Image ballImage;
    private static int elapsedTime;
    private static int cooldown;
    public static int activeIdx;
    public static int stackCount;
    private static int tiltPercent;
    private static int playerSpeed;
    private static int baseSpeed;
    private static int primaryTimer;
    private static int secondaryTimer;
    private static int anchorX;
    private static int anchorY;
    private static int hintX;
    private static int hintY;
    private static int carrierWidth;
    private static int carrierY;
    private static int shakeOffset;
    private static int rangeWidth;
    private static int phase;
    private static int auxCounter;
    private static int drawState;
    private static int auxValue;
    private static boolean blinkOn;
    private static int blinkCount;
    private static int bannerTimer;
    private static byte[] states;
    public static int points;
    private static short[] frameBounds;
    private static int selection;
    private static int currentTime;
    private static int precision;
    private static int previousPrecision;
    private static int roundNumber;
    private static int initialPlayerSpeed;
    private static int initialBallSpeed;
    private static int teamTurn;
    private static int playerTurn;
    private static int firstTime;
    private static int secondTime;
    private static int bonusTotal;
    private static byte eventCode;
    private static byte lastEvent;
    private static boolean fadeOut;
    public static int bannerY;
    public static int bannerW;
    private static int[] timerValues = new int[10];
    private static boolean[] timerExpired = new boolean[10];


	/**
	 * Every slot starts empty: -1 in both coordinate halves and in states marks a free ball slot,
	 * and spawnUnit looks for a y of -1 when it needs one.
	 */
	private static final void initStates() {

		positions2 = new int[24];
		states = new byte[12];
		for (int i = 0; i < 12; i++) {
			positions2[i] = -1;
			positions2[12 + i] = -1;
			states[i] = -1;
		}
	}


	private static final void updatePositions(long delta) {

		// Only slots up to activeIdx are live; with activeIdx at -1 the loop does nothing.
		// Movement is delta in ms times px/s over 1000, e.g. 50 ms at baseSpeed 100 moves 5 px.
		for (int i = 0; i <= activeIdx; i++) {
			switch (states[i]) {
				// State 0 rides under the carrier: x follows it and y stays 5 px above carrierY.
				case 0:
					positions2[i] = sprites[playerOrder[activeSlot]].x;
					positions2[12 + i] = carrierY - 5;
					break;
				case 1:
					positions2[12 + i] += delta * baseSpeed / 1000L;
					break;
				// State 2 is stacked: the ball moves by the player's shift this frame, anchor
				// (after the update) minus hint (before it). An x shift is skipped while hintX is
				// 0.
				case 2: {
					int center2;
					if ((center2 = anchorX - hintX) != 0 && hintX != 0)
						positions2[i] += center2;
					positions2[12 + i] += anchorY - hintY;
					// The bottom ball is kept 15 px inside the 240 px width, e.g. x 10 becomes 15
					// and x 230 becomes 225.
					if (i == 0) {
						if (positions2[i] - 15 < 0)
							positions2[i] -= positions2[i] - 15;
						if (positions2[i] + 15 > 240)
							positions2[i] -= 15 - (240 - positions2[i]);
					}
					break;
				}
				// State 6 is set only for a ball that has a parent, so slot i - 1 exists. The ball
				// drifts away from its parent at baseSpeed plus 0..40 px/s.
				case 6: {
					int sign = 1;
					if (positions2[i - 1] > positions2[i])
						sign = -1;
					positions2[i] += sign * delta * (baseSpeed + (random.nextInt() & 0x7fffffff) % 41) / 1000L;
				}
				// falls through: a sliding ball also drops
				case 4:
					positions2[12 + i] += delta * (baseSpeed + (random.nextInt() & 0x7fffffff) % 31) / 1000L;
					break;
				// State 5 is a release request; it becomes a plain fall on the next update, so the
				// ball does not move in the frame it is released.
				case 5:
					states[i] = 1;
					break;
				default:
					break;
			}
		}
	}


	/**
	 * Takes the first free slot. With all 12 in use nothing spawns and activeIdx keeps the old
	 * ball.
	 */
	private static final void spawnUnit() {

		int index;
		for (index = 0; index < 12 && positions2[12 + index] != -1; index++) {
		}
		if (index == 12)
			return;
		positions2[index] = sprites[playerOrder[activeSlot]].x;
		int offset;
		// Start height differs per character and matches the carrier heights set in
		// updateStackGame.
		switch (playerOrder[activeSlot]) {
			case 0:
				offset = 48;
				break;
			case 1:
				offset = 44;
				break;
			case 2:
				offset = 50;
				break;
			default:
				offset = 47;
				break;
		}
		positions2[12 + index] = offset;
		states[index] = 0;
		activeIdx = index;
	}


	/**
	 * Returns 0 when nothing happened, 1 when the ball landed on the stack,
	 * 2 when it left the screen, 3 when it slid off and 4 when the stack toppled.
	 */
	private static final int checkLanding() {

		// The caller must have spawned a ball first, because activeIdx of -1 would index out of
		// range.
		if (states[activeIdx] == 0) {
			return 0;
		}
		if (states[activeIdx] == 1) {
			int parentIdx;
			int bottom;
			int offset;
			int offset2;
			// The first ball lands on the player within 23 px of anchorX; later balls land on the
			// previous ball within 15 px.
			if ((parentIdx = activeIdx - 1) == -1) {
				bottom = anchorY;
				offset = anchorX - 23;
				offset2 = anchorX + 23;
			} else {
				bottom = positions2[12 + parentIdx];
				offset = positions2[parentIdx] - 15;
				offset2 = positions2[parentIdx] + 15;
			}
			// It lands only when its y is 1 to 25 px above the support and its x overlaps the
			// support's span.
			if (bottom - positions2[12 + activeIdx] > 0 && bottom - positions2[12 + activeIdx] <= 25
					&& (positions2[activeIdx] >= offset && positions2[activeIdx] <= offset2 || positions2[activeIdx] + 15 >= offset && positions2[activeIdx] <= offset2 + 15)) {
				int dist = 0;
				if (parentIdx != -1)
					dist = GameCanvas.abs(positions2[activeIdx] - positions2[parentIdx]);
				// An offset over 22 px from the parent makes the ball slide off rather than
				// settle.
				if (dist * 100 > 2250) {
					states[activeIdx] = 6;
					return 3;
				}
				// Tilt is measured against the bottom ball once two or more balls are below, e.g.
				// an offset of 27 px gives tiltPercent 60.
				if (parentIdx != -1 && parentIdx > 0)
					dist = GameCanvas.abs(positions2[activeIdx] - positions2[0]);
				tiltPercent = 100 * dist * 100 / 4500;
				// At 30 px or more the whole stack topples: every live ball switches to a plain
				// drop.
				if (dist * 100 >= 3000) {
					for (int i = 0; i < 12; i++)
						if (states[i] != -1)
							states[i] = 4;
					return 4;
				}
				states[activeIdx] = 2;
				// Snaps the ball onto its support, 12 px above the player or 25 px above the ball
				// below.
				if (parentIdx == -1)
					positions2[12 + activeIdx] = bottom - 12;
				else
					positions2[12 + activeIdx] = bottom - 25;
				return 1;
			}
		}
		// A slot is freed only for a falling, toppling or sliding ball that has gone below the
		// ground line at 299.
		if (states[activeIdx] != 1 && states[activeIdx] != 4 && states[activeIdx] != 6 || positions2[12 + activeIdx] <= 299)
			return 0;
		positions2[12 + activeIdx] = -1;
		positions2[activeIdx] = -1;
		states[activeIdx] = -1;
		return 2;
	}


	private static final void drawStackGame(Graphics g) {

		drawBackground(g, 0x48CCED);

		// Math.max(240, 299) >> 3 is 37, so these are bushes of radius 37 spaced 60 px apart,
		// along the ground and along the top edge.
		for (int i = 10; i - (Math.max(240, 299) >> 3) <= 240; i += 60) {
			g.setColor(0x97BF37);
			g.fillArc(i - (Math.max(240, 299) >> 3), 299 - (Math.max(240, 299) >> 3) - 3,
					(Math.max(240, 299) >> 3) * 2, (Math.max(240, 299) >> 3) * 2 + 3, 0, 360);
			g.setColor(0xA9D152);
			g.fillArc(i - (Math.max(240, 299) >> 3), 299 - (Math.max(240, 299) >> 3),
					Math.max(240, 299) >> 3 << 1, Math.max(240, 299) >> 3 << 1, 0, 360);
		}
		for (int i = 10; i - (Math.max(240, 299) >> 3) <= 240; i += 60) {
			g.setColor(0x97BF37);
			g.fillArc(i - (Math.max(240, 299) >> 3), 0 - (Math.max(240, 299) >> 3) + 3,
					Math.max(240, 299) >> 3 << 1, (Math.max(240, 299) >> 3) * 2, 0, 360);
			g.setColor(0xA9D152);
			g.fillArc(i - (Math.max(240, 299) >> 3), 0 - (Math.max(240, 299) >> 3),
					Math.max(240, 299) >> 3 << 1, Math.max(240, 299) >> 3 << 1, 0, 360);
		}
		if (!animating)
			player.draw(g);
		else
			ballSprite.drawAt(g, player.x, player.y);
		sprites[playerOrder[activeSlot]].draw(g);
		for (int i = 0; i <= activeIdx; i++) {
			shakeOffset = 0;
			if (states[i] != -1) {
				// Higher tilt shakes stacked balls harder: up to 5 px at 80 percent, 3 px at 60, 2
				// px at 40.
				if (states[i] == 2 && tiltPercent > 0) {
					if (tiltPercent >= 80)
						shakeOffset = (random.nextInt() & 0x7fffffff) % 6;
					else if (tiltPercent >= 60)
						shakeOffset = (random.nextInt() & 0x7fffffff) % 4;
					else if (tiltPercent >= 40)
						shakeOffset = (random.nextInt() & 0x7fffffff) % 3;
				}
				g.drawImage(ballImage, shakeOffset + positions2[i], positions2[12 + i], 3);
			}
		}
		// Anchor 36 is BOTTOM | LEFT, so the tiles sit on the ground line.
		for (int i = 0; i - 24 <= 240; i += 24)
			g.drawImage(groundImage, i, 299, 36);

		if (gameState == 5 && (gameMode == 3 || gameMode != 3 && states[activeIdx] != 2))
			drawTimer(g, primaryTimer, 120, 149, 3, 2, 0);

		if (gameMode == 3 && gameState != 5)
			drawPopups(g, 3, 2, 0);
	}


	private static final void updateStackGame(long delta) {

		// State 2 sets up a turn; the stack itself is rebuilt only after roundOver.
		if (gameState == 2) {
			resetTimers();
			if (gameMode != 3)
				primaryTimer = startTimer(5);
			else
				primaryTimer = startCountdown(750, true, 10, 1000, 0);
			switch (playerOrder[activeSlot]) {
				case 0:
					carrierWidth = 52;
					carrierY = 53;
					break;
				case 1:
					carrierWidth = 52;
					carrierY = 49;
					break;
				case 2:
					carrierWidth = 54;
					carrierY = 55;
					break;
				case 3:
					carrierWidth = 52;
					carrierY = 52;
					break;
				default:
					break;
			}

			sprites[playerOrder[activeSlot]].sprite.setFrame(25 + playerOrder[activeSlot]);
			sprites[playerOrder[activeSlot]].sprite.start();
			sprites[playerOrder[activeSlot]].setPosition(120, carrierY);
			sprites[playerOrder[activeSlot]].speedX = (short) -baseSpeed;
			// A slide stops the player, so its speed is restored for the next turn.
			if (player.speedX == 0)
				player.speedX = (short) playerSpeed;
			if (roundOver) {
				initStates();
				activeIdx = -1;
				phase = -1;
				stackCount = 0;
				roundOver = false;
				tiltPercent = 0;
				animating = false;

				player.sprite.setFrame(12);
				player.sprite.start();
				player.setPosition(120, 299);
				player.speedX = (short) playerSpeed;
				ballSprite.sprite.setFrame(13);
				ballSprite.sprite.start();
				anchorX = 120;
				anchorY = 225;
				hintX = anchorX;
				hintY = anchorY;
			}
			// Three tries only on difficulty 1 without a bonus; otherwise one lost ball ends the
			// game.
			if (difficulty == 1 && bonusType == 0)
				attemptsLeft = 3;
			else
				attemptsLeft = 1;
			spawnUnit();
		}


		if (animating && ballSprite != null)
			ballSprite.update(delta);

		if (gameMode == 3)
			updatePopups(delta);

		if (gameState == 5) {

			// The carrier bounces inside the screen using half its width as margin.
			if (sprites[playerOrder[activeSlot]].x - carrierWidth / 2 <= 0) {
				sprites[playerOrder[activeSlot]].speedX = (short) GameCanvas.abs(sprites[playerOrder[activeSlot]].speedX);
				sprites[playerOrder[activeSlot]].x = (short) (carrierWidth / 2);
			} else if (sprites[playerOrder[activeSlot]].x + carrierWidth / 2 >= 240) {
				sprites[playerOrder[activeSlot]].speedX = (short) -sprites[playerOrder[activeSlot]].speedX;
				sprites[playerOrder[activeSlot]].x = (short) (240 - carrierWidth / 2);
			}
			sprites[playerOrder[activeSlot]].update(delta);
			// hintX and hintY hold the player's position before this frame's move, and anchorX and
			// anchorY hold it after; updatePositions moves stacked balls by the difference.
			hintX = player.x;
			hintY = player.y - 74;

			if (player.x - 38 <= 0) {
				player.speedX = (short) GameCanvas.abs(player.speedX);
				player.x = 38;
			} else if (player.x + 38 >= 240) {
				player.speedX = (short) -GameCanvas.abs(player.speedX);
				player.x = 202;
			}
			player.update(delta);
			anchorX = player.x;
			anchorY = player.y - 74;
			updatePositions(delta);

			if ((isKeyPressed(4) || isKeyPressed(5)) && states[activeIdx] == 0)
				states[activeIdx] = 5;


			if (timerExpired[primaryTimer]) {
				if (gameMode == 3) {
					releaseSlot(activeSlot);
					playSound(13);
					gameState = 6;
				} else if (states[activeIdx] == 0)
					states[activeIdx] = 5;
				else if (states[activeIdx] == 2) {
					playSound(10);
					clearRound();
					gameState = 6;
					return;
				}
			}

			int hitResult;
			switch (hitResult = checkLanding()) {
				case 1:
					stackCount++;
					if (stackCount == 3 && !animating) {
						animating = true;
					}
					// Past three balls the player sinks 8 px. updatePositions(0) applies only that
					// shift to stacked balls, since a zero delta moves nothing that is falling,
					// and hintY is then set equal to anchorY so the shift is not applied twice.
					if (stackCount > 3) {
						player.y += 8;
						hintY = anchorY;
						anchorY = player.y - 74;
						updatePositions(0L);
						hintY = anchorY;
					}
					if (gameMode == 0)
						addPlayerScore(activeSlot, 1);
					else if (gameMode == 2)
						addTeamScore(activeTeam, 1);
					// A ball settling within 65 px of the top finishes the stack. In mode 3 the
					// remaining time becomes the score.
					if (positions2[12 + activeIdx] - 12 <= 65) {
						if (gameMode == 3) {
							ammo = timerValues[primaryTimer];
							setPlayerScore(activeSlot, ammo);
							showScorePopup(ammo, 120, 149);
							releaseSlot(activeSlot);
							playSound(10);
							gameState = 6;
						} else
							roundOver = true;
					} else if (gameMode == 3)
						spawnUnit();
					if (gameMode != 3) {
						primaryTimer = stopTimer(primaryTimer);
						primaryTimer = startTimer(1);
					}
					break;
				case 2:
					playSound(13);
					attemptsLeft--;
					if (attemptsLeft <= 0) {
						releaseSlot(activeSlot);
						endGame();
						gameState = 6;
						break;
					}
					spawnUnit();
					break;
				// A slide only stops the player; a topple vibrates and ends the round with no
				// tries left.
				case 3:
				case 4:
					if (hitResult == 3) {
						if (gameMode != 3)
							player.speedX = 0;
						break;
					}
					GameCanvas.vibrate(2000L);
					attemptsLeft = 0;
					roundOver = true;
					player.speedX = 0;
					break;
				default:
					break;
			}
			updateTimer(primaryTimer, delta);
		}
	}

    private static final void loadMeterGame(boolean loadResources) {
        if (loadResources) {
            GameCanvas.setProgress(10);
            loadImageSet(0);
            GameCanvas.setProgress(20);
            loadSounds(new byte[]{2});
            GameCanvas.setProgress(30);
            loadImages();
            GameCanvas.setProgress(40);
            player = Actor.obtainWithVariant(1, 0x100, 2);
            frameBounds = player.sprite.bounds;
            player.setPosition(120, 203);
            GameCanvas.setProgress(50);
            cursor = Actor.obtainWithVariant(1, 0x100, 3);
            frameBounds = cursor.sprite.bounds;
            cursor.setPosition(120, 203);
            GameCanvas.setProgress(60);
            ballSprite = Actor.obtainWithVariant(1, 0x100, 4);
            frameBounds = ballSprite.sprite.bounds;
            ballSprite.setPosition(120, 203);
            ballSprite.sprite.start();
            System.gc();
            GameCanvas.setProgress(70);
            initClouds(0, 240, 99, 3, true);
            try {
                groundImage = Image.createImage("/o1.png");
            } catch (Exception e) {
            }
            GameCanvas.setProgress(80);
            loadMusic(10, "a10.mid");
            loadMusic(13, "a13.mid");
        }
        selection = -1;
        playerSpeed = 90;
        baseSpeed = 100;
        initialPlayerSpeed = playerSpeed;
        initialBallSpeed = baseSpeed;
        precision = 70;
        previousPrecision = 0;
        // Team mode widens the target, 70 * 75 / 100 being 52, which gives a range width of 48.
        if (gameMode == 2) {
            precision = precision * 75 / 100;
        }
        roundNumber = 1;
        activeIdx = 1;
        roundOver = false;
        resetRange();
        phase = 1;
        drawState = 1;
        teamTurn = 1;
        playerTurn = 1;
        ammo = 0;
        tiltPercent = 100;
        points = 0;
        bonusTotal = 0;
        eventCode = 0;
        lastEvent = 0;
        cooldown = 0;
        resetSprites();
    }


    private static final void resetSprites() {

		player.sprite.setFrame(14);
		cursor.sprite.setFrame(41);
		ballSprite.sprite.setFrame(15);
	}


	// Picks a random start for the target range of the meter
	private static final void resetRange() {

		rangeWidth = 100 - precision;
		hintY = 0 + (random.nextInt() & 0x7fffffff) % (100 - rangeWidth - 0 + 1);
	}


	private static final void releaseFrames() {

		frameBounds = null;
	}

	private static final void drawMeterGame(Graphics g) {

		g.setClip(0, 0, 240, 99);
		g.setColor(0x88E0FF);
		g.fillRect(0, 0, 240, 99);
		drawClouds(g);
		g.setClip(0, 0, 240, 299);
		// Rounds the tile count up so the last partial tile still covers the right edge.
		int groundTiles = 240 / groundImage.getWidth();
		if (240 % groundImage.getWidth() != 0)
			groundTiles++;
		for (int i = 0; i < groundTiles; i++)
			g.drawImage(groundImage, groundImage.getWidth() * i, 99 - groundImage.getHeight(), 20);
		g.setColor(0x97BF37);
		g.setClip(0, 99, 240, 200);
		g.fillRect(0, 99, 240, 200);
		g.setColor(0xA9D152);
		g.fillArc(-79, 89, 398, 200, 0, 360);
		g.setClip(0, 0, 240, 299);
		switch (drawState) {
			case 0:
			case 1:
				drawShadow(g);
				player.draw(g);
				break;
			case 2:
				drawShadow(g);
				cursor.draw(g);
				break;
			case 3:
				drawShadow(g);
				ballSprite.draw(g);
				break;
			default:
				break;
		}

		drawMeter(g, activeIdx, 196, 47, true, 0xE2F009, true, hintY, hintY + rangeWidth, 0xEB2106);
		drawLabel(g, 125, 0, (byte) 2, 0x14);
		GameCanvas.drawNumber(g, tiltPercent, 162, (29 - barOffset) / 2 + 0, 0x11);
		if (eventCode == 9 && gameMode == 3)
			drawNumber(g, points, 120, 74, 0x11, 0);
		if (eventCode != 9 && !roundOver) {
			int timer;
			if (phase == 1)
				timer = primaryTimer;
			else
				timer = secondaryTimer;
			drawTimer(g, timer, 120, 74, 0x11, 2, 0);
		}

		if ((phase == 1 || phase == 2) && !roundOver && cooldown != 0)
			GameCanvas.drawPanelFrame(g, 45, 0, 149, 240, 299, 0, 3);
	}


	private static final void drawShadow(Graphics g) {

		frameBounds = player.sprite.bounds;
		g.setColor(0x97BF37);
		g.fillArc(120 - frameBounds[2] / 2, 239 - frameBounds[2] / 8, frameBounds[2], frameBounds[2] / 4, 0, 360);
	}


	private static final void updateMeterGame(long delta) {

		if (gameState == 2) {
			stopTimer(primaryTimer);
			primaryTimer = startTimer(10);
		}
		if (gameMode == 3 && phase == 4 && gameState == 5 || gameMode != 3 && phase == 4 && gameState == 3) {
			phase = 1;
			drawState = 1;
			stopTimer(primaryTimer);
			primaryTimer = startTimer(10);
			resetLevel(resumeFlag);
		}
		if (gameState == 5) {
			// cooldown may go below zero for one frame; the next frame resets it to 0.
			if (cooldown > 0)
				cooldown = (int) (cooldown - delta);
			else
				cooldown = 0;
			// Phase 3 holds the result on screen for 2000 ms before scores are recorded and turns
			// are handed on.
			if (phase == 3) {
				if (elapsedTime < 2000)
					elapsedTime = (int) (elapsedTime + delta);
				else {
					playSound(10);
					if (gameMode == 3) {
						setPlayerScore(activeSlot, points);
						if (roundNumber == 10) {
							releaseSlot(activeSlot);
							gameState = 6;
						} else
							finishLevel(true);
					} else if (gameMode == 0) {
						setPlayerScore(activeSlot, tiltPercent);
						if (countSlots() == 1)
							releaseSlot(activeSlot);
						else if (playerTurn == countSlots()) {
							playerTurn = 1;
							if (roundNumber == 10)
								for (byte s = 0; s < cardCount; s++)
									releaseSlot(s);
							else
								finishLevel(true);
						} else {
							finishLevel(false);
							playerTurn++;
						}
						gameState = 6;
					} else if (gameMode == 2) {
						setTeamScore(activeTeam, tiltPercent);
						if (countSlots() == 2) {
							releaseSlot(slotTable[activeTeam][0]);
							releaseSlot(slotTable[activeTeam][1]);
						} else if (teamTurn == 2) {
							if (roundNumber == 10) {
								releaseSlot(slotTable[0][0]);
								releaseSlot(slotTable[0][1]);
								releaseSlot(slotTable[1][0]);
								releaseSlot(slotTable[1][1]);
							} else {
								finishLevel(true);
								teamTurn = 1;
							}
						} else if (teamTurn == 1) {
							finishLevel(false);
							teamTurn++;
						}
						gameState = 6;
					}
				}
			}
			checkMenuInput();
			if (phase == 1 && !roundOver)
				advance(delta, playerSpeed, primaryTimer);
			if (phase == 2 && !roundOver)
				advance(delta, baseSpeed, secondaryTimer);
			// Only the actor being shown is animated.
			switch (drawState) {
				case 0:
				case 1:
					player.update(delta);
					return;
				case 2:
					cursor.update(delta);
					return;
				case 3:
					ballSprite.update(delta);
					break;
				default:
					break;
			}
		}
	}


	/**
	 * Runs one frame of the meter. When the turn timer expires it ends the round and hands the
	 * turn on according to the game mode.
	 */
	public static final void advance(long delta, int speed, int slotIdx) {

		updateMeter(delta);
		updateTimer(slotIdx, delta);
		currentTime = timerValues[slotIdx];
		if (timerExpired[slotIdx]) {
			roundOver = true;
			if (gameMode == 3) {
				releaseSlot(activeSlot);
			} else if (gameMode == 0) {
				if (playerTurn == countSlots() && countSlots() == 2) {
					for (byte s = 0; s < cardCount; s++)
						releaseSlot(s);
				} else {
					ammo++;
					if (countSlots() != 0) {
						if (playerTurn == countSlots()) {
							if (roundNumber == 10) {
								for (byte s = 0; s < cardCount; s++)
									releaseSlot(s);
							} else {
								releaseSlot(activeSlot);
								playerTurn = 0;
								finishLevel(true);
							}
						} else {
							releaseSlot(activeSlot);
							finishLevel(false);
						}
					}
				}
			} else if (gameMode == 2) {
				ammo++;
				int opposite = 0;
				if (activeTeam == 0)
					opposite = 1;
				if (activeTeam == 1)
					opposite = 0;
				releaseSlot(slotTable[activeTeam][0]);
				releaseSlot(slotTable[activeTeam][1]);
				if (teamTurn == 2) {
					releaseSlot(slotTable[opposite][0]);
					releaseSlot(slotTable[opposite][1]);
				} else
					finishLevel(false);
			}
			playSound(13);
			gameState = 6;
		}
	}


	private static final void checkPhase() {

		// Event 5 starts the second phase with a narrower range: precision 70 gives (30 * 75) /
		// 100 = 22, so the new precision is 78.
		if (eventCode == 5) {
			firstTime = timerValues[primaryTimer];
			int upperHalf = (100 - precision) * 75 / 100;
			previousPrecision = precision;
			precision = 100 - upperHalf;
			resetRange();
			if (phase == 1)
				phase++;
			activeIdx = 1;
			currentTime = 0;
			roundOver = false;
		}
		if (eventCode == 9) {
			roundOver = true;
			if (gameMode == 3) {
				secondTime = timerValues[secondaryTimer];
				// The integer division comes before the multiplication, e.g. 90 / (4 + 5) * 10 is
				// 100.
				points += tiltPercent / (firstTime + secondTime) * 10;
			}
			phase = 3;
			ballSprite.sprite.start();
		}
	}

}
