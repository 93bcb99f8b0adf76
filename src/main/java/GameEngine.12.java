import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine {
    public static Random random = new Random();
    public static boolean soundEnabled;
    public static boolean paused;
    public static boolean animating;
    public static boolean gameOver;
    private static boolean fadeOut;
    private static boolean fadeIn;
    public static int fontHeight;
    public static int level;
    public static int lives;
    public static int digitCount;
    public static int state;
    public static byte menuIndex;
    public static byte gameMode;
    public static byte subMode;
    public static byte currentPlayer;
    public static byte currentTeam;
    public static byte playerCount;
    public static int[] prizesTwo = {50, 0};
    public static int[] prizesThree = {50, 25, 0};
    public static int[] prizesFour = {50, 25, 10, 0};
    public static int[] prizesPair = {50, 0};
    public static long[] scores;
    public static long[] savedScores;
    public static int[] bonuses;
    public static byte[] playerOrder;
    public static byte[][] teamPlayers;
    private static boolean idle;
    private static int attemptsLeft;
    public static int stage;
    public static boolean shotActive;
    public static boolean triggered;
    private static boolean flashPending;
    public static Actor player;
    public static Actor cursor;
    private static Actor ballSprite;
    private static Actor auxSprite;
    private static Actor[] sprites;
    private static Image headerImage;
    private static Image ballImage;
    private static int accumX;
    private static int accumY;
    private static int travelTime;
    private static int returnTime;
    public static int activeIdx;
    public static int turnCounter;
    private static int speedFactor;
    private static int speed;
    private static int mainTimer;
    private static int throwTimer;
    private static int catchTimer;
    private static int ballX;
    private static int ballY;
    private static int combo;
    private static int rowOffset;
    private static int jitter;
    private static int targetRowY;
    private static int phase;
    private static int subState;
    private static int drawState;
    private static int scrollX;
    private static int scrollY;
    private static int shakeX;
    private static int shakeY;
    private static int markerX;
    private static int markerY;
    private static int shakeTimer;
    private static int flashTimer;
    private static boolean tracking;
    private static byte stageLevel;
    private static int lastDuration;
    private static int baseSpeed;
    private static Image rowImage;
    private static int tilesAcross;
    private static int missCount;
    private static int targetRow;
    private static int stopY;
    private static boolean started;
    private static int[] rowOffsets;
    private static int rowCount;
    public static int lastResult;
    public static int lastWinner;
    public static int lastLoser;
    private static boolean[] slotRunning = new boolean[10];
    private static int[] slotDuration = new int[10];
    private static int[] slotRemaining = new int[10];
    private static boolean[] slotExpired = new boolean[10];
    private static int[] slotScale = new int[10];
    private static boolean[] slotCountDown = new boolean[10];
    private static int[] slotStep = new int[10];
    private static int[] slotExtra = new int[10];
    private static boolean[] slotUsed = new boolean[10];

    /**
     * Runs one update of the throw game. Stage 2 sets it up, stage 5 plays it, and the code moves
     * to stage 6 when a result is reached.
     */
    private static final void updateThrowGame(long delta) {
        if (stage == 2) {
            shotActive = false;
            tracking = false;
            activeIdx = -1;
            flashPending = false;
            ballSprite.setPosition(120, 56);
            triggered = false;
            ballSprite.sprite.setFrame(12);
            ballSprite.sprite.stop();
            // After the slots are cleared, every index is set to -1 so the >= 0 guards below skip
            // them until new slots are scheduled.
            resetTimers();
            mainTimer = -1;
            throwTimer = -1;
            catchTimer = -1;
            shakeTimer = -1;
            phase = 0;
            subState = 0;
            drawState = 1;
            if (gameMode != 3) {
                combo = -1;
                raiseDifficulty();
            }
            // The mask clears the sign bit so the remainder is never negative. The wait is 1000 to
            // 2000 ms.
            mainTimer = scheduleSlot(1000 + (random.nextInt() & 0x7fffffff) % 1001);
        }
        updateEffects(delta);
        if (activeIdx >= 0) {
            sprites[activeIdx].update(delta);
        }
        if (shotActive) {
            cursor.update(delta);
        }
        if (flashPending) {
            flashTimer += (int) delta;
            if (flashTimer > 100) {
                flashPending = false;
                flashTimer = 0;
                GameCanvas.refreshDisplay();
            }
        }
        if (stage == 5) {
            if (drawState == 0) {
                auxSprite.update(delta);
                // When the catch window closes, a ball resting in subState 3 has its rest cut to
                // zero so it starts rising at once.
                if (catchTimer >= 0 && slotRemaining[catchTimer] <= 0) {
                    drawState = 1;
                    catchTimer = releaseSlot(catchTimer);
                    if (subState == 3) {
                        slotRemaining[throwTimer] = 0;
                    }
                }
            }
            if (isKeyPressed(4) || isKeyPressed(5)) {
                // During a shake, while the ball waits at the top, a press cuts the running throw
                // wait to zero. If no wait is running, it starts one of zero length, so the ball
                // drops on this or the next update.
                if (gameMode != 3 && triggered && subState == 0) {
                    if (throwTimer >= 0) {
                        slotRemaining[throwTimer] = 0;
                    } else {
                        throwTimer = scheduleSlot(0);
                    }
                } else if (drawState == 1) {
                    drawState = 0;
                    int delay;
                    // The catch window shrinks as combo grows and never goes below 250 ms. Combo 0
                    // gives 750 ms, combo 10 gives 375 ms, and combo 14 would give 225 ms, so it
                    // is held at 250. Combo -1 gives 787 ms, because integer division truncates.
                    if ((delay = 750 - 3750 * combo / 100) < 250) {
                        delay = 250;
                    }
                    catchTimer = releaseSlot(catchTimer);
                    catchTimer = scheduleSlot(delay);
                }
            }
            // The slots are counted down here by hand in milliseconds. The shake slot is only
            // counted outside mode 3, the only mode that starts it.
            if (mainTimer >= 0) {
                slotRemaining[mainTimer] = (int) (slotRemaining[mainTimer] - delta);
            }
            if (throwTimer >= 0) {
                slotRemaining[throwTimer] = (int) (slotRemaining[throwTimer] - delta);
            }
            if (catchTimer >= 0) {
                slotRemaining[catchTimer] = (int) (slotRemaining[catchTimer] - delta);
            }
            if (gameMode != 3 && shakeTimer >= 0) {
                slotRemaining[shakeTimer] = (int) (slotRemaining[shakeTimer] - delta);
            }
            switch (phase) {
                case 0:
                    if (gameMode == 3 && speedFactor >= 15) {
                        commitScore(currentPlayer);
                        if (scores[currentPlayer] + bonuses[currentPlayer] <= 0L) {
                            playMusic(13);
                        } else {
                            playMusic(10);
                        }
                        speedFactor = -1;
                        tracking = false;
                        stage = 6;
                        return;
                    }
                    if (mainTimer >= 0 && slotRemaining[mainTimer] <= 0) {
                        nextThrow();
                        if (speedFactor > 1) {
                            raiseDifficulty();
                        }
                        mainTimer = releaseSlot(mainTimer);
                        int chance;
                        // one throw in three makes the ball shake for a while
                        if (gameMode != 3 && !triggered && subState == 0 && (chance = 0 + (random.nextInt() & 0x7fffffff) % 101) <= 33) {
                            triggered = true;
                            int shakeTime = 750 + (random.nextInt() & 0x7fffffff) % 501;
                            shakeTimer = releaseSlot(shakeTimer);
                            shakeTimer = scheduleSlot(shakeTime);
                            ballSprite.sprite.play();
                        }
                    }
                    break;
                case 1:
                    {
                        // The sprite keeps moving while it is at or below 134 and not above the
                        // ball. Otherwise it is pinned at 134 and a wait starts before it drops.
                        if (sprites[activeIdx].y >= 134 && sprites[activeIdx].y >= ballSprite.y) {
                            break;
                        }
                        sprites[activeIdx].y = 134;
                        sprites[activeIdx].velocityY = 0;
                        phase = 2;
                        int delay;
                        // The same curve at two thirds the scale, with a floor of 100 ms. Combo 10
                        // gives 250 ms and combo 16 reaches the floor.
                        if ((delay = 500 - 2500 * combo / 100) < 100) {
                            delay = 100;
                        }
                        throwTimer = releaseSlot(throwTimer);
                        throwTimer = scheduleSlot(delay);
                        break;
                    }
                case 2:
                    if (subState == 1) {
                        phase = 3;
                        int velocity;
                        // velocityY is a short, so the quotient is capped at 32767. A travelTime
                        // of 500 gives 330.
                        if ((velocity = 165000 / travelTime) > 32767) {
                            velocity = 32767;
                        }
                        sprites[activeIdx].velocityY = (short) velocity;
                    }
                    break;
                case 3:
                    // The sprite is pinned at the bottom edge, 299, and a new wait of 1000 to 2000
                    // ms leads to the next throw.
                    if (sprites[activeIdx].y > 299) {
                        sprites[activeIdx].y = 299;
                        phase = 0;
                        mainTimer = releaseSlot(mainTimer);
                        mainTimer = scheduleSlot(1000 + (random.nextInt() & 0x7fffffff) % 1001);
                    }
                    break;
                default:
                    break;
            }
            if (gameMode != 3 && triggered && slotRemaining[shakeTimer] <= 0) {
                ballSprite.sprite.stop();
                ballSprite.sprite.setFrame(12);
                triggered = false;
                shakeTimer = releaseSlot(shakeTimer);
            }
            if (triggered && subState == 0) {
                jitter = -8 + (random.nextInt() & 0x7fffffff) % 17;
            } else {
                jitter = 0;
            }
            ballSprite.x = (short) (120 + jitter);
            switch (subState) {
                case 0:
                    if (triggered) {
                        // Velocity is zeroed only for this update, so the shaking ball animates
                        // without moving. The stored velocity is kept for the later drop.
                        short savedVelocity = ballSprite.velocityY;
                        ballSprite.velocityY = 0;
                        ballSprite.update(delta);
                        ballSprite.velocityY = savedVelocity;
                    }
                    if (throwTimer >= 0 && slotRemaining[throwTimer] <= 0) {
                        subState = 2;
                        int velocity;
                        if ((velocity = 181000 / returnTime) > 32767) {
                            velocity = 32767;
                        }
                        ballSprite.velocityY = (short) velocity;
                        throwTimer = releaseSlot(throwTimer);
                    }
                    break;
                case 1:
                    {
                        ballSprite.update(delta);
                        if (ballSprite.y < 56) {
                            ballSprite.y = 56;
                            subState = 0;
                        }
                        break;
                    }
                case 2:
                    {
                        short previousY = ballSprite.y;
                        ballSprite.update(delta);
                        // The previous y is compared too, so a large step that jumps past 134 in
                        // one update is still caught by the open catch window.
                        if (drawState == 0 && previousY <= 134 && ballSprite.y >= 134) {
                            subState = 3;
                            ballSprite.y = 134;
                        } else if (ballSprite.y >= sprites[activeIdx].y) {
                            shotActive = true;
                            flashPending = true;
                            cursor.sprite.restart();
                            int previousIdx = activeIdx;
                            subState = 3;
                            if (activeIdx >= turnCounter) {
                                activeIdx += turnCounter;
                            } else {
                                activeIdx += turnCounter;
                            }
                            int offsetX = 0;
                            byte laneType;
                            int offsetY;
                            switch (laneType = currentLaneType()) {
                                case 0:
                                    offsetY = -33;
                                    break;
                                case 1:
                                    offsetY = -32;
                                    break;
                                case 3:
                                    offsetY = -41;
                                    break;
                                default:
                                    offsetY = -38;
                                    break;
                            }
                            // In mode 3 only lane types 0 and 1 vibrate. Those lanes cost 100
                            // points, and the others give 50.
                            if (gameMode != 3 || gameMode == 3 && (laneType == 0 || laneType == 1)) {
                                GameCanvas.vibrate(1000L);
                            }
                            // The offsets are negative, so the ball is placed 32 to 41 pixels
                            // below the y of the sprite that was hit.
                            ballSprite.y = (short) (sprites[previousIdx].y - offsetY);
                            sprites[activeIdx].y = sprites[previousIdx].y;
                            sprites[activeIdx].velocityY = 0;
                            sprites[activeIdx].sprite.restart();
                            if (gameMode != 3) {
                                currentPlayer = laneTypeIndex(laneType);
                                // With two players, the lane owner gets the win amount and is
                                // committed. currentPlayer then switches to the other player, who
                                // gets the lose amount and the life change. The commit below
                                // applies to that second player.
                                if (countPlayers() == 2) {
                                    addScore(currentPlayer, winAmount());
                                    commitScore(currentPlayer);
                                    currentPlayer = otherPlayer(currentPlayer);
                                    addScore(currentPlayer, loseAmount());
                                    adjustOtherLives((int) currentPlayer, -1);
                                } else {
                                    addScore(currentPlayer, winAmount());
                                    adjustLives((int) currentPlayer, -1);
                                }
                                commitScore(currentPlayer);
                                stage = 6;
                                return;
                            }
                            int basePoints = 0;
                            int points;
                            if (laneType != 0 && laneType != 1) {
                                points = 50;
                            } else {
                                points = -100;
                            }
                            addBonus(currentPlayer, points);
                            addPopupText(points, ballSprite.x, ballSprite.y);
                            if (gameMode == 3 && speedFactor >= 15) {
                                commitScore(currentPlayer);
                                if (scores[currentPlayer] + bonuses[currentPlayer] <= 0L) {
                                    playMusic(13);
                                } else {
                                    playMusic(10);
                                }
                                stage = 6;
                                return;
                            }
                        } else if (ballSprite.y > 237) {
                            ballSprite.y = 237;
                            subState = 3;
                        }
                        if (subState == 3) {
                            int delay;
                            // Combo 19 gives 25 ms. From combo 20 the result is 0 or less, so the
                            // rest is held at 10 ms.
                            if ((delay = 500 - 2500 * combo / 100) < 10) {
                                delay = 10;
                            }
                            throwTimer = releaseSlot(throwTimer);
                            throwTimer = scheduleSlot(delay);
                        }
                        break;
                    }
                case 3:
                    if (triggered) {
                        short savedVelocity = ballSprite.velocityY;
                        ballSprite.velocityY = 0;
                        ballSprite.update(delta);
                        ballSprite.velocityY = savedVelocity;
                    }
                    if (throwTimer >= 0 && slotRemaining[throwTimer] <= 0) {
                        subState = 1;
                        // The ball rises at the speed it fell, until subState 1 stops it at y 56.
                        ballSprite.velocityY = (short) -ballSprite.velocityY;
                        throwTimer = releaseSlot(throwTimer);
                    }
                    break;
                default:
                    break;
            }
        }
        if (tracking) {
            // the ball follows the sprite that holds it until it is released
            if (!shotActive && activeIdx >= 0) {
                int offsetX = 0;
                byte laneType;
                int offsetY;
                switch (laneType = currentLaneType()) {
                    case 0:
                        offsetY = -34;
                        offsetX = -1;
                        break;
                    case 1:
                        offsetY = -37;
                        break;
                    case 3:
                        offsetY = -36;
                        offsetX = -4;
                        break;
                    default:
                        offsetY = -42;
                        offsetX = 2;
                        break;
                }
                ballX = sprites[activeIdx].x + offsetX;
                ballY = sprites[activeIdx].y - offsetY;
                return;
            }
            // After release the ball moves a fixed 10 pixels down and 1 left per update, whatever
            // the elapsed time.
            ballY += 10;
            ballX--;
        }
    }

    private static final void initShootGame(boolean load) {
        if (load) {
            beginLoading(0);
            GameCanvas.setLoadingProgress(20);
            try {
                ballImage = Image.createImage("/o3.png");
                GameCanvas.setLoadingProgress(30);
                rowImage = Image.createImage("/o1.png");
                // Each row is drawn shifted left by up to one tile width, so one more tile is
                // needed, and another if 240 is not a whole number of tiles. A width of 50 gives 4
                // + 1 + 1 = 6 tiles, and a width of 48 gives 5 + 1 = 6 tiles.
                tilesAcross = 240 / rowImage.getWidth() + 1;
                if (240 % rowImage.getWidth() != 0) {
                    tilesAcross++;
                }
                GameCanvas.setLoadingProgress(40);
                headerImage = createBanner(240, 10975999, false);
                rowCount = 0;
                // Counts the rows stacked below the header whose bottom stays at least one row
                // height above 299. With a header 20 high and rows 30 high, rows start at 19, 49
                // and so on up to 229, which makes 8 rows.
                for (int rowTop = 29 + headerImage.getHeight() - rowImage.getHeight(); rowTop + rowImage.getHeight() <= 299 - rowImage.getHeight(); rowTop += rowImage.getHeight()) {
                    rowCount++;
                }
                rowOffsets = new int[rowCount];
                int firstRow = 0;
                for (int row = 0; row < rowCount; row++) {
                    // Offset is 0 to the tile width inclusive, which the extra tile covers.
                    rowOffsets[row] = 0 + (random.nextInt() & 0x7fffffff) % (rowImage.getWidth() - 0 + 1);
                }
                GameCanvas.setLoadingProgress(50);
                byte[] imageIds;
                loadImages(imageIds = new byte[]{9});
                GameCanvas.setLoadingProgress(60);
            } catch (Exception ex) {}
            player = Actor.create(0, 0, 16, 39, 2);
            player.sprite.setLooping(false);
            System.gc();
            GameCanvas.setLoadingProgress(70);
            Object unused = null;
            player.setPosition(96, 299);
            GameCanvas.setLoadingProgress(80);
            cursor = Actor.create(4, 1025, 0);
            GameCanvas.setLoadingProgress(90);
            loadMusic(10, "a10.mid");
            loadMusic(13, "a13.mid");
        }
        // speedFactor is 3 to 5.
        speedFactor = 3 + (random.nextInt() & 0x7fffffff) % 3;
        speed = 35;
        baseSpeed = speed;
        stageLevel = 1;
        resetShot(false);
        // In mode 3, turnCounter starts as a score of 0 and subMode 0 allows 3 attempts. Otherwise
        // it is the 1-based turn number.
        if (gameMode == 3) {
            turnCounter = 0;
            if (subMode == 0) {
                attemptsLeft = 3;
                return;
            }
        } else {
            turnCounter = 1;
            missCount = 0;
        }
    }

    private static final void resetShot(boolean faster) {
        accumX = 0;
        accumY = 0;
        speed = baseSpeed;
        if (faster) {
            speedFactor = 3 + (random.nextInt() & 0x7fffffff) % 3;
            // Each faster reset adds 10% to the speed, and that becomes the new base speed.
            speed = speed * 11 / 10;
            baseSpeed = speed;
        }
        // Centres the ball at (120, 149).
        ballX = 120 - ballImage.getWidth() / 2;
        ballY = 149 - ballImage.getHeight() / 2;
        activeIdx = 1;
        travelTime = 0;
        shotActive = false;
        spawnTarget();
        flashPending = false;
        lastDuration = 0;
        phase = 0;
        started = false;
    }

    /**
     * Places the target on a random row, entering from a random side.
     */
    private static final void spawnTarget() {
        loadPanel("/f1.png");
        // rowCount must be at least one. The row is picked from 0 to rowCount - 1.
        targetRow = 0 + (random.nextInt() & 0x7fffffff) % (rowCount - 1 - 0 + 1);
        int rowTop = targetRow * rowImage.getHeight();
        int inset = rowImage.getHeight() * 25 / 100;
        targetRowY = rowTop + (29 + headerImage.getHeight()) - inset;
        int side;
        // the target enters from the left or the right edge
        if ((side = 0 + (random.nextInt() & 0x7fffffff) % 2) == 0) {
            cursor.sprite.setFrame(32);
            // The target starts 33 pixels outside the 240-wide screen and moves toward the other
            // side.
            cursor.setPosition(-33, rowTop + (29 + headerImage.getHeight()) - inset);
        } else {
            cursor.sprite.setFrame(31);
            cursor.setPosition(273, rowTop + (29 + headerImage.getHeight()) - inset);
        }
        short[] frameRect = cursor.sprite.frameRect;
        // The speed is chosen so the crossing scales with speedFactor, which is 3 to 5. With
        // frameRect[2] = 40 and speedFactor 4 this gives 35. The speed is negated when starting
        // from the right.
        cursor.velocityX = (short) ((120 + frameRect[2] / 2) / speedFactor);
        if (side == 1) {
            cursor.velocityX *= -1;
        }
        cursor.velocityY = -5;
    }

    private static final void paintShootGame(Graphics graphics) {
        fillBand(graphics, 0, 29 + headerImage.getHeight(), 10975999);
        fillBand(graphics, 29 + headerImage.getHeight(), 299 - (29 + headerImage.getHeight()), 1289040);
        graphics.setClip(0, 0, 240, 299);
        if (gameMode == 3) {
            drawLabel(graphics, 125, 0, (byte) 9, 20);
            GameCanvas.drawNumber(graphics, turnCounter, 165, (29 - fontHeight) / 2, 17);
        }
        graphics.drawImage(headerImage, 0, 29, 20);
        for (int row = 0; row < rowCount; row++) {
            rowOffset = row * rowImage.getHeight();
            if (row != 0) {
                graphics.setColor(1289040);
                graphics.setClip(0, 29 + headerImage.getHeight() - rowImage.getHeight() + rowOffset, 240, rowImage.getHeight());
                graphics.fillRect(0, 29 + headerImage.getHeight() - rowImage.getHeight() + rowOffset, 240, rowImage.getHeight());
                graphics.setClip(0, 0, 240, 299);
            }
            // The target is painted before its row's tiles, so those tiles draw over it.
            if (row == targetRow) {
                cursor.paint(graphics);
            }
            for (int tile = 0; tile < tilesAcross; tile++) {
                graphics.drawImage(rowImage, rowImage.getWidth() * tile - rowOffsets[row], 29 + headerImage.getHeight() - rowImage.getHeight() + rowOffset, 20);
            }
        }
        graphics.setClip(0, 0, 240, 299);
        // rowOffset still holds the last row's offset here, so this fills the band below the last
        // row down to 299.
        if (29 + headerImage.getHeight() + rowOffset < 299) {
            graphics.setColor(1289040);
            graphics.setClip(0, 29 + headerImage.getHeight() + rowOffset, 240, 299 - (29 + headerImage.getHeight() + rowOffset));
            graphics.fillRect(0, 29 + headerImage.getHeight() + rowOffset, 240, 299 - (29 + headerImage.getHeight() + rowOffset));
            graphics.setClip(0, 0, 240, 299);
        }
        if (phase == 2) {
            drawBurst(graphics, ballX + ballImage.getWidth() / 2, ballY + ballImage.getHeight() / 2);
        }
        graphics.drawImage(ballImage, ballX, ballY, 20);
        player.paint(graphics);
        drawSlot(graphics, mainTimer, 120, 44, 17, 2, 0);
    }

    private static final void updateShootGame(long delta) {
        // Stage 2 replaces the main slot with one of speedFactor length.
        if (stage == 2) {
            releaseSlot(mainTimer);
            mainTimer = scheduleSlot(speedFactor);
        }
        if (stage == 3 && gameMode != 3) {
            releaseSlot(mainTimer);
            mainTimer = scheduleSlot(speedFactor);
            // A completed round leaves flashPending set, so the next shot is faster.
            resetShot(flashPending);
        }
        if (stage == 5) {
            if (!started && phase == 0) {
                started = true;
            }
            if (phase == 0) {
                tickSlot(mainTimer, delta);
                moveBall(delta);
                // At the top edge the ball is clamped and sent back down at base speed. At the
                // bottom edge it is only clamped.
                if (ballY < 0) {
                    ballY = 0;
                    activeIdx = 1;
                    speed = baseSpeed;
                    shotActive = false;
                } else if (ballY + ballImage.getHeight() > 299) {
                    ballY = 299 - ballImage.getHeight();
                }
                updatePlayerPose();
            }
            // Same as phase != 2 || !triggered. A target that was hit stops bobbing so it can
            // fall.
            if (phase != 2 || phase == 2 && !triggered) {
                bobTarget(delta);
            }
            player.update(delta);
            cursor.update(delta);
            if (phase == 2) {
                updateCatchEffect(delta);
                // The outcome is shown for 2000 ms. Phase -1 then blocks every phase branch until
                // resetShot sets phase 0.
                if (travelTime < 2000) {
                    travelTime = (int) (travelTime + delta);
                    if (triggered) {
                        // After a hit, adding 6 every update makes the target fall faster, at a
                        // rate that depends on the frame rate.
                        cursor.velocityY += 6;
                    }
                } else {
                    phase = -1;
                    travelTime = 0;
                    finishShot(triggered);
                }
            }
            if (slotExpired[mainTimer] && phase == 0) {
                speed = 0;
                phase = 1;
            } else {
                // The speed rises 10% each time the slot's duration changes. Integer math turns 35
                // into 38, then 41, then 45.
                if (lastDuration != slotDuration[mainTimer]) {
                    speed = speed * 11 / 10;
                }
                lastDuration = slotDuration[mainTimer];
            }
            if (shotActive && ballY <= stopY) {
                activeIdx = 1;
                speed = baseSpeed;
                shotActive = false;
            }
            if (phase == 1) {
                phase = 2;
                player.sprite.restart();
                // the hit box is the ball image shrunk by a fifth on every side
                int inset = ballImage.getWidth() * 20 / 100;
                int hitX = ballX + inset;
                int hitY = ballY + inset;
                int hitWidth = ballImage.getWidth() - 2 * inset;
                int hitHeight = ballImage.getHeight() - 2 * inset;
                GameCanvas.vibrate(500L);
                // Only a result of 1 counts as a hit.
                if (cursor.collides(hitX, hitY, hitWidth, hitHeight) == 1) {
                    cursor.velocityX = 0;
                    // The hit frame is two after the current one, so spawn frames 31 and 32 become
                    // 33 and 34.
                    int hitFrame = cursor.sprite.getFrame() + 2;
                    cursor.sprite.setFrame(hitFrame);
                    int side;
                    if ((side = 0 + (random.nextInt() & 0x7fffffff) % 2) == 0) {
                        cursor.velocityX = 100;
                    } else {
                        cursor.velocityX = -100;
                    }
                    cursor.velocityY = -100;
                    if (gameMode == 3) {
                        // In mode 3, turnCounter is the running score that is shown in the header.
                        // It is added to the player's score when the game ends.
                        turnCounter += 50;
                        stageLevel++;
                    }
                    triggered = true;
                } else {
                    triggered = false;
                }
            }
            handleFire();
        }
    }

    /**
     * Moves the target up and down at speed 5 within a 5-pixel band.
     */
    private static final void bobTarget(long delta) {
        int inset = rowImage.getHeight() * 25 / 100;
        if (cursor.y < targetRowY + 5 - inset) {
            cursor.velocityY = 5;
            return;
        }
        if (cursor.y > targetRowY - inset) {
            cursor.velocityY = -5;
        }
    }

    private static final void finishShot(boolean hit) {
        if (hit) {
            if (gameMode == 3) {
                resetShot(true);
                releaseSlot(mainTimer);
                mainTimer = scheduleSlot(speedFactor);
            } else {
                playMusic(10);
                // Mode 0 credits the player, and other modes credit the team.
                if (gameMode == 0) {
                    addBonus(currentPlayer, 1);
                } else {
                    addTeamBonus(currentTeam, 1);
                }
                storeWin();
                stage = 6;
            }
        } else {
            if (gameMode != 3) {
                playMusic(13);
            }
            if (gameMode == 3) {
                // In mode 3 with subMode 0 a miss costs an attempt while more than one is left.
                // The last miss, or any miss in another subMode, ends the game.
                if (subMode == 0 && attemptsLeft > 1) {
                    attemptsLeft--;
                    resetShot(false);
                    releaseSlot(mainTimer);
                    mainTimer = scheduleSlot(speedFactor);
                } else {
                    playMusic(13);
                    addScore(currentPlayer, turnCounter);
                    commitScore(currentPlayer);
                    stage = 6;
                }
            } else if (gameMode == 2) {
                // In mode 2 both members of the current team are committed.
                commitScore(teamPlayers[currentTeam][0]);
                commitScore(teamPlayers[currentTeam][1]);
                missCount++;
                storeLoss();
                stage = 6;
            } else if (gameMode == 0) {
                commitScore(currentPlayer);
                missCount++;
                storeLoss();
                stage = 6;
            }
        }
        if (gameMode != 3) {
            // In mode 0 the turn goes back to 1 after the last of playerCount players, and in mode
            // 2 after the second team. stageLevel rises, and flashPending makes the next reset
            // faster.
            if (gameMode == 0 && turnCounter == playerCount || gameMode == 2 && turnCounter == 2) {
                turnCounter = 1;
                stageLevel++;
                flashPending = true;
                return;
            }
            turnCounter++;
        }
    }

    private static final void updatePlayerPose() {
        // The pose follows the ball centre in bands: up to 74, up to 149, up to 224, and below
        // that.
        if (ballY + ballImage.getHeight() / 2 <= 74) {
            if (player.sprite.getFrame() != 40) {
                player.sprite.setFrame(40);
            }
            return;
        }
        if (ballY + ballImage.getHeight() / 2 > 74 && ballY + ballImage.getHeight() / 2 <= 149) {
            if (player.sprite.getFrame() != 39) {
                player.sprite.setFrame(39);
            }
            return;
        }
        if (ballY + ballImage.getHeight() / 2 > 149 && ballY + ballImage.getHeight() / 2 <= 224) {
            if (player.sprite.getFrame() != 36) {
                player.sprite.setFrame(36);
            }
            return;
        }
        if (ballY + ballImage.getHeight() / 2 > 224) {
            if (player.sprite.getFrame() != 35) {
                player.sprite.setFrame(35);
            }
            return;
        }
    }

    private static final void handleFire() {
        if (phase == 0 && (isKeyPressed(4) || isKeyPressed(5))) {
            shotActive = true;
            speed = 50;
            activeIdx = -1;
            // Firing sends the ball upward at speed 50. The check against stopY in updateShootGame
            // restores downward travel at base speed once the ball has risen at least 6 pixels.
            stopY = ballY - 6;
        }
    }

    public static final void moveBall(long delta) {
        int stepX = 0;
        // In the shoot game activeIdx is only a direction sign: 1 moves the ball down and -1 moves
        // it up. Speed is in pixels per second, since elapsed time is divided by 1000.
        int stepY = speed * activeIdx;
        int unusedStepX = 0;
        int lastStepY = stepY;
        accumX = (int) (accumX + delta);
        accumY = (int) (accumY + delta);
        int moveX = 0 * accumX / 1000;
        int moveY = stepY * accumY / 1000;
        accumX = 0;
        // keep the time not yet turned into whole pixels
        if (lastStepY != 0) {
            // Keeps the milliseconds not yet turned into whole pixels. At speed 35 and a 40 ms
            // step, moveY is 35 * 40 / 1000 = 1 and 1 * 1000 / 35 = 28 ms are used, so 12 ms carry
            // into the next call. With no speed, all leftover time is dropped.
            accumY -= (short) (moveY * 1000 / lastStepY);
        } else {
            accumY = 0;
        }
        ballX += moveX;
        ballY += moveY;
    }

    /**
     * A counting-down slot with step 1 and scale 1000.
     */
    private static final int scheduleSlot(int duration) {
        return allocateSlot(duration, true, 1, 1000, 0);
    }

    private static final int allocateSlot(int duration, boolean countDown, int step, int scale, int extra) {
        int slot;
        // Takes the first free of the 10 slots and returns -1 when all are in use. Callers keep -1
        // and guard with >= 0.
        for (slot = 0; slot < 10 && slotUsed[slot]; slot++) {}
        if (slot == 10) {
            return -1;
        }
        slotUsed[slot] = true;
        slotRemaining[slot] = duration;
        slotDuration[slot] = duration;
        slotScale[slot] = scale;
        slotCountDown[slot] = countDown;
        slotStep[slot] = step;
        slotExtra[slot] = extra;
        slotExpired[slot] = false;
        slotRunning[slot] = true;
        return slot;
    }
}
