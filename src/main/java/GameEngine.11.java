import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so only one game session exists at a time.
 */
public final class GameEngine {
    public static Random    random              = new Random();
    public static boolean   paused              = false;
    public static boolean   soundEnabled        = false;
    public static boolean   gameOver            = false;

    private static boolean running           = true;
    private static boolean loaded              = false;

    public static boolean   finished            = false;
    public static int      digitCount          = 0;
    public static int       bonusPoints2         = 0;
    public static int       level               = 0;
    public static byte      difficulty          = 0;
    public static byte      gameMode             = 0;
    public static byte      activeSlot         = 0;
    public static byte choice3        = 0;
    public static byte      cardCount          = 0;
    public static int[]     delayTable           = {50, 0};
    public static int[]     chargeTimings        = {50, 25, 0};
    public static int[]     bonusPoints            = {50, 25, 10, 0};
    public static int[]     defaultTimings       = {50, 0};
    public static long[]    timers             = null;
    public static long[]    ammoCapacity             = null;
    public static byte[]    playerOrder         = null;
    public static boolean[] cardRevealed               = null;
    public static byte[][]  slotTable           = null;
    public static int       state           = 0;
    public static int      ammo          = 0;
    public static boolean   animating          = false;
    public static boolean   dying              = false;
    private static boolean   animating2             = false;
    public static Actor             player              = null;
    public static Actor             cursor              = null;
    private static Actor           ballSprite2             = null;
    private static Actor           ballSprite              = null;
    private static Actor[]           sprites           = null;
    private static Image    groundImage        = null;
    private static int       stepTimer           = 0;
    private static int       blinkTimer         = 0;
    public static int     activeIdx      = 0;
    public static int      activeCard        = 0;
    private static int       jitter         = 0;
    private static int          choice         = 0;
    private static int              activeShot          = 0;
    private static int              imageX              = 0;
    private static int              imageY              = 0;
    private static int              frameCounter2              = 0;
    private static int              groundY              = 0;
    private static int              jitter2        = 0;
    private static int              bottomHalf             = 0;
    private static int              phase              = 0;
    private static int          drawState      = 0;
    public static Actor[]           cardArray = new Actor[4];
    private static boolean           blinkOn                   = false;
    private static int               atTimer                  = 0;
    private static int               idleTimer                = 0;
    private static int           idleOffset            = 0;
    private static boolean              fadeOut           = false;
    private static int               hits               = 0;
    public static int   contentTop         = 0;
    public static int   bannerX           = 0;
    /**
     * Indexed by choice and activeShot, which must stay below 10.
     */
    private static int[]               flipTimes        = new int[10];
    private static boolean[]            cleared            = new boolean[10];

    /**
     * Rebuilds the first three sprites (six in mode 3) at positions set by the current slot's
     * player type, so sprites must already hold that many entries.
     */
    private static final void initSprites(boolean showProgress) {
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = checkTransitionsX(sprites[i]);
        }
        if (showProgress) GameCanvas.setProgress(45);

        jitter2 = 120;
        bottomHalf = 275;

        // a is a per-type vertical offset. It sets the cursor's y and, in mode 3, groundY.
        int a = 0;
        switch (playerOrder[activeSlot]) {
            case 0:
                jitter2 += 59;
                a = 37;
                break;
            case 1:
                jitter2 += 55;
                a = 27;
                break;
            case 2:
                jitter2 += 66;
                a = 26;
                break;
            default:
                jitter2 += 53;
                a = 27;
                break;
        }
        sprites[0] = Actor.obtainWithState(0, 0 + playerOrder[activeSlot], 9, 0 + playerOrder[activeSlot], 2);
        sprites[0].setPosition(jitter2, bottomHalf);
        if (showProgress) GameCanvas.setProgress(55);

        sprites[1] = Actor.obtainWithState(0, 0 + playerOrder[activeSlot], 10, 21 + playerOrder[activeSlot], 2);
        sprites[1].setPosition(jitter2, bottomHalf);
        if (showProgress) GameCanvas.setProgress(65);

        sprites[2] = Actor.obtainWithState(0, 0 + playerOrder[activeSlot], 11, 21 + playerOrder[activeSlot], 2);
        sprites[2].setPosition(jitter2, bottomHalf);
        if (showProgress) GameCanvas.setProgress(75);

        if (gameMode == 3) {
            frameCounter2 = 120;
            groundY = (275 - a) + 44;

            // In mode 3 this leaves the target x at 37.
            frameCounter2 -= 83;

            sprites[3] = Actor.obtainWithState(1, 256, 5, 30, 2);
            sprites[3].setPosition(frameCounter2, groundY);
            if (showProgress) GameCanvas.setProgress(80);

            sprites[4] = Actor.obtainWithState(1, 256, 6, 29, 2);
            sprites[4].setPosition(frameCounter2, groundY);
            if (showProgress) GameCanvas.setProgress(85);

            sprites[5] = Actor.obtainWithState(1, 256, 7, 29, 2);
            sprites[5].setPosition(frameCounter2, groundY);
        } else {
            // Mirrors the player's x about the 240-pixel width. For example, type 0 puts jitter2
            // at 179 and the target at 61.
            frameCounter2 = 240 - jitter2;
            groundY = bottomHalf;
        }

        cursor.setPosition(120, 275 - a + 44);
    }

    // Phases: 0 wait, 1 move into place, 2 pause, 3 final animation, 4 done
    private static final void updateIntro(long delta) {
        // stepTimer counts elapsed milliseconds within the current phase and is cleared at each
        // change.
        stepTimer += delta;
        ballSprite2.update(delta);

        if (gameMode == 3) {
            if (animating2) sprites[0].update(delta);
            else sprites[3].update(delta);
        }

        if (phase == 0 && stepTimer > 500) {
            phase = 1;
            stepTimer = 0;

            if (gameMode == 3 && animating2) {
                ballSprite2.speedX = (short) (jitter2 - 120);
                ballSprite2.sprite.setFrame(5);

                sprites[0].speedX = 720;
            } else {
                ballSprite2.speedX = (short) (frameCounter2 - 120);
                ballSprite2.sprite.setFrame(1);

                if (gameMode == 3) {
                    sprites[3].speedX = -720;
                }
            }
            // The vertical speed starts upward at half the drop plus 17. For example, groundY 275
            // gives -146.
            ballSprite2.speedY = (short) (-(groundY - 47 + 64) / 2);

            ballSprite2.sprite.start();
        }

        if (phase == 1) {
            if (gameMode == 3 && animating2) {
                // Each axis is snapped to its target once passed, because one update can overshoot
                // it.
                if (ballSprite2.x > jitter2) {
                    ballSprite2.speedX = 0;
                    ballSprite2.x = (short) jitter2;
                }

                if (ballSprite2.y > bottomHalf) {
                    ballSprite2.speedY = 0;
                    ballSprite2.y = (short) bottomHalf;
                }

            } else {
                if (ballSprite2.x < frameCounter2) {
                    ballSprite2.speedX = 0;
                    ballSprite2.x = (short) frameCounter2;
                }

                if (ballSprite2.y > bottomHalf) {
                    ballSprite2.speedY = 0;
                    ballSprite2.y = (short) bottomHalf;
                }

            }

            // Above y 68 the ball is sent back downward, which forms the top of the arc.
            if (ballSprite2.y < 68) {
                ballSprite2.speedY = (short) (bottomHalf - 47 + 64);

            }
            // Phase 2 starts only after both axes have stopped.
            if (ballSprite2.speedX == 0 && ballSprite2.speedY == 0) {
                phase = 2;
                stepTimer = 0;
                if (gameMode != 3 || !animating2) {
                    ballSprite2.sprite.setFrame(0);
                }
                ballSprite2.sprite.stop();
            }
        }

        if (phase == 2 && stepTimer > 1100) {
            phase = 3;
            stepTimer = 0;
            if (gameMode == 3 && animating2) {
                ballSprite2.sprite.setFrame(6);
            } else {
                ballSprite2.sprite.setFrame(2);
            }
            ballSprite2.sprite.start();
        }

        if (phase == 3 && stepTimer > 1500) {
            phase = 4;
            stepTimer = 0;
        }
    }

    private static final void drawScene(Graphics g) {
        g.setClip(0, 0, 240, 299);
        g.setColor(10235780);
        g.fillRect(0, 0, 60, 299);
        g.setColor(7873125);
        g.fillRect(60, 0, 180, 299);
        g.setColor(10235780);
        g.fillRect(180, 0, 240, 299);
        g.setColor(12798632);
        g.fillRect(0, 262, 240, 262);

        drawAligned(g, cursor, 5, 3);

        if (dying == false) {
            drawAligned(g, ballSprite2, 5, 3);
            drawAligned(g, player, 5, 3);
        } else {
            drawAligned(g, player, 5, 3);
        }

        int d = 0;
        int h = imageY;
        int e = 0;
        int f = 0;

        drawFrame(g, 65, h, 110, 12);
        // The upper frame sits 96 pixels above the lower one, matching the deepest sink at
        // activeCard 20. The side bars start at imageY - 102 and run 108 down, reaching 6 pixels
        // below imageY.
        drawFrame(g, 65, imageY - 96 - 12, 110, 12);
        int barY = imageY - 96 - 6;

        drawFrame(g, 86, barY, 11, 108);
        drawFrame(g, 144, barY, 11, 108);

        if (gameMode == 3) {
            if (animating2 && (phase == 3 || phase == 4)) {
                drawAligned(g, sprites[5], 5, 3);
                drawAligned(g, sprites[0], 5, 3);
            } else if (animating2 && animating) {
                drawAligned(g, sprites[4], 5, 3);
                drawAligned(g, sprites[0], 5, 3);
            } else {
                drawAligned(g, sprites[3], 5, 3);
            }
        }

        if (gameMode != 3 || !animating2 || !animating) {
            if (phase == 3 || phase == 4) {
                drawAligned(g, sprites[2], 5, 3);
            } else {
                if (animating) {
                    drawAligned(g, sprites[1], 5, 3);
                } else {
                    drawAligned(g, sprites[0], 5, 3);
                }
            }
        }

        if (dying == false) {
            // The meter shows |activeIdx|, 0..100, in five colour bands of 20 each.
            drawMeter(g, GameCanvas.abs(activeIdx), 208, 137, true, 16771663, false, 0, 0, 0);
            drawMeterFill(g, 208, 137, 0, 20, 7536384);

            drawMeterFill(g, 208, 137, 20, 40, 16770048);

            drawMeterFill(g, 208, 137, 40, 60, 16753152);

            drawMeterFill(g, 208, 137, 60, 80, 16736256);

            drawMeterFill(g, 208, 137, 80, 100, 16711680);
        } else {
            drawAligned(g, ballSprite2, 5, 3);
        }

        if (gameMode != 3) {
            drawLabel(g, 240, 0, (byte) 0, 24);
            drawSlot(g, choice, 183, 14, 10, 1, -1);
        }

        if (gameMode == 3 && !dying) {
            // activeShot is -1 when no slot was allocated, so the last ammo value is kept.
            if (activeShot >= 0) ammo = flipTimes[activeShot];
            drawNumber(g, ammo, 120, 299, 33, 0);
        }
    }

    /**
     * Draws three nested fills. The middle one is inset 1 pixel and the inner one is inset 3
     * pixels at the top and left but 2 at the right and bottom. For example, w 11 gives an inner
     * width of 6.
     */
    private static final void drawFrame(Graphics g, int x, int y, int w, int h) {
        g.setColor(4140329);
        g.fillRect(x, y, w, h);
        g.setColor(810660);
        g.fillRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(7114476);
        g.fillRect(x + 3, y + 3, w - 5, h - 5);
    }

    private static final void updateGame5(long delta) {
        if (state == 2) {
            clearAllFlags();
            choice = -1;
            activeShot = -1;

            if (gameMode != 3) {
                choice = scheduleSlot(10);

                initSprites(false);
            } else {
                activeShot = allocSlot(500, true, 1, 10, 0);
            }

            // Masking the sign bit keeps the modulo non-negative, so the value falls in -100..100.
            activeIdx = -100 + (random.nextInt() & 0x7fffffff) % 201;
            ballSprite2.setPosition(120, 111);
            ballSprite2.sprite.setFrame(0);
            phase = 0;
            stepTimer = 0;
            cursor.sprite.setFrame(10);
            animating = false;
            dying = false;
            animating2 = false;

            // imageY starts again at 111 only once updateGame5 has cleared activeCard to 0 at the
            // end of a turn.
            if (activeCard == 0) {
                imageY = 111;
            }
        }
        if (state == 5) {
            if (!animating && !animating2) {
                if (isKeyPressed(4) || isKeyPressed(5)) {
                    animating = true;
                    stepTimer = 0;
                }
            }

            if (gameMode == 3 && !dying && activeShot >= 0) {
                stepAnimation(activeShot, delta);
            }

            // The image sinks one pixel per update toward 111 - activeCard * 96 / 20. For example,
            // activeCard 10 gives 63 and the cap of 20 gives 15.
            if (imageY > 111 - activeCard * 2 * 48 / 20) {
                imageY--;
            }

            if (dying == false) {
                if (animating == false) {
                    if (choice >= 0) {
                        stepAnimation(choice, delta);

                        if (cleared[choice]) {
                            choice = clearFlag(choice);
                            animating = true;
                            stepTimer = 0;
                            return;
                        }
                    }

                    if (gameMode == 3 && cleared[activeShot]) {
                        animating2 = false;
                        dying = true;
                        stepTimer = 0;
                        activeCard = 20;
                        return;
                    }

                    activeIdx = computePercent(activeIdx, delta, 250);
                } else {
                    // This branch runs once per press only while delta is positive, since
                    // stepTimer grows right after it.
                    if (stepTimer == 0) {
                        GameCanvas.vibrate2(1000L);
                        cursor.sprite.setFrame(11);
                        int a = computeDifficulty(activeIdx);
                        activeCard += a;
                        if (activeCard >= 20) {
                            activeCard = 20;
                        }
                    }

                    stepTimer += delta;

                    // A full count waits for the image to finish sinking before it switches to the
                    // dying sequence. Otherwise the turn ends below.
                    if (activeCard >= 20) {
                        if (imageY <= 111 - activeCard * 2 * 48 / 20) {
                            dying = true;
                            stepTimer = 0;
                            GameCanvas.vibrate2(2000L);
                            activeCard = 20;
                        }
                        return;
                    }

                    // At least 1000 ms must have passed and the image must have caught up before
                    // control returns to input.
                    if (stepTimer > 1000 && imageY <= 111 - activeCard * 2 * 48 / 20) {
                        animating = false;
                        if (gameMode == 3) {
                            cursor.sprite.setFrame(10);
                            // In mode 3 the turn alternates between the two sides, and each side
                            // gets a fresh random start.
                            animating2 = !animating2;
                            activeIdx = -100 + (random.nextInt() & 0x7fffffff) % 201;
                            if (animating2) {
                                choice = clearFlag(choice);
                                choice = scheduleSlot(1 + (random.nextInt() & 0x7fffffff) % 2);
                            }
                        } else {
                            showBanner(46,-1);

                            state = 6;
                        }
                        return;
                    }
                }
            } else {
                updateIntro(delta);

                if (phase == 4) {
                    if (gameMode == 3) {
                        if (animating2) {
                            setSlotValue(activeSlot,  ammo);
                            playSound(10);
                        } else {
                            setSlotValue(activeSlot, 0);
                            playSound(13);
                        }
                    } else {
                        if (gameMode == 0) {
                            if (countActivePlayers() == 2) {
                                setSlotValue(activeSlot, pickBonusValue());
                                releaseSlot(activeSlot);
                                activeSlot = rotateSlot(activeSlot);
                                setSlotValue(activeSlot, pickDigitValue());
                                moveSlot((int) activeSlot, -1);
                            } else {
                                setSlotValue(activeSlot, pickBonusValue());
                                showBanner(20,-1);
                            }
                        } else if (gameMode == 2) {

                            releaseSlot(activeSlot);
                            choice3 = nextChoice(choice3);
                            activeSlot = slotTable[choice3][0];
                            moveChoice(choice3, 50);
                        }
                        playSound(13);
                    }

                    // Resetting to 0 makes the next setup (state 2) restore imageY to 111.
                    activeCard = 0;
                    releaseSlot(activeSlot);

                    state = 6;
                }
            }
        }
    }

    private static final void initLevelX(boolean showProgress) {
        if (showProgress) {
            beginLoading(0);

            player = Actor.obtainWithState(4, 1029, 0, 2, 2);

            player.setPosition(120, 231);
            GameCanvas.setProgress(10);

            cursor = Actor.obtainWithState(5, 1280, 0, 9, 2);

            cursor.sprite.setStopAtEnd(true);
            cursor.sprite.stop();
            GameCanvas.setProgress(20);

            ballSprite2 = Actor.obtainWithState(4, 1026, 0, 3, 0);

            ballSprite2.setPosition(120, 134);
            GameCanvas.setProgress(30);

            try {
                groundImage = Image.createImage("/o4.png");
            } catch (Exception e) {
            }

            ballSprite = Actor.obtainWithState(4, 1027, 0, 12, 0);
            GameCanvas.setProgress(40);
            System.gc();

            byte a = 0;
            int b = 0;
            int c = 0;

            byte d = 0;
            if (gameMode == 3) {
                activeCard = 4;
                d = 0;
            } else {
                activeCard = cardCount;
                d = playerOrder[0];
            }

            b = 7;

            // Mode 3 uses 8 sprites (4 lanes twice). Other modes use two per card. The first pass
            // uses frame set 7 and the second uses 8.
            sprites = new Actor[2 * activeCard];
            for (int i = 0; i < 2 * activeCard; i++) {
                if (b == 8) {
                    sprites[i] = Actor.obtainWithState(2, 512 + d, b, 15 + d, 2);
                } else {
                    sprites[i] = Actor.obtainWithState(2, 512 + d, b, 2 + d, 2);
                }

                sprites[i].setPosition(120, 299);

                if (gameMode == 3) {
                    d++;

                    if (d == 4) {
                        d = 0;
                        c = 1;
                    }
                } else {
                    a = 0;
                    // d must occur in playerOrder[0..cardCount-1], or a + 1 reads past the last
                    // card. Reaching the last card wraps to index 0 and switches to the second
                    // frame set.
                    while (a < cardCount && playerOrder[a] != d) {
                        a++;
                    }
                    if (a == cardCount - 1) {
                        a = -1;
                        c = 1;
                    }
                    d = playerOrder[a + 1];
                }
                if (c != 0) {
                    c = 0;
                    b = 8;
                }
                // Progress rises from 40 toward 80. For example, with 4 cards, i = 0 gives 48 and
                // i = 7 gives 80.
                GameCanvas.setProgress(40 + 80 / (2 * activeCard - i + 1));
            }
            GameCanvas.setProgress(90);

            loadMusic(13, "a13.mid");
            loadMusic(10, "a10.mid");
        }
        // These are the starting durations that increaseDifficulty shrinks. activeIdx -1 means no
        // target, so drawGame skips the target drawing.
        stepTimer = 1000;
        blinkTimer = 500;
        frameCounter2 = 0;
        activeIdx = -1;
        hits = 0;

        jitter = 0;
    }

    private static final void increaseDifficulty() {
        // frameCounter2 is also used as an x target by initSprites. Calling initSprites overwrites
        // this difficulty count.
        frameCounter2++;
        // The duration drops by 5% of 1000 per call and is floored at 100, reached at
        // frameCounter2 = 18. blinkTimer drops by 25 per call and floors at 100 at frameCounter2 =
        // 16.
        stepTimer = 1000 - frameCounter2 * 1000 * 5 / 100;
        if (stepTimer < 100) {
            stepTimer = 100;
        }
        blinkTimer = 500 - frameCounter2 * 500 * 5 / 100;
        if (blinkTimer < 100) {
            blinkTimer = 100;
        }
    }

    private static final byte currentLaneType() {
        byte a = 0;
        // sprites holds 2 * activeCard entries, so the modulo maps both halves to the same lane.
        // For example, with 4 cards, index 6 gives lane 2.
        a = (byte) (activeIdx % activeCard);

        if (gameMode == 3) {
            return a;
        } else {
            return playerOrder[a];
        }
    }

    private static final byte laneTypeIndex(byte k) {
        for (byte i = 0; i < cardCount; i++) {
            if (playerOrder[i] == k) {
                return i;
            }
        }
        return -1;
    }

    private static final void spawnTarget() {
        jitter++;

        // a is 0..100, so fadeOut is set on 26 of 101 values.
        int a = 0 + (random.nextInt() & 0x7fffffff) % 101;

        if ((gameMode == 3 && a <= 25)
                || (gameMode != 3 && a <= 25)) {
            fadeOut = true;
        } else {
            fadeOut = false;
        }

        a = 0;
        int b = activeCard - 1;

        // In mode 3, hits counts picks of sprite 2 or 3, and 16 - jitter is the number of spawns
        // left up to the fifteenth. Once hits reaches 7 only 0..1 can be picked; once the spawns
        // left equal the hits still needed, only 2..3 can be picked. For example, at jitter 12
        // with hits 3, 4 == 4, so every remaining spawn is a 2 or 3.
        if (gameMode == 3 && hits == 7) {
            a = 0;
            b = 1;
        } else if (gameMode == 3 && ((15 - jitter + 1) == 7 - hits)) {
            a = 2;
            b = 3;
        }

        boolean f = false;
        // Outside mode 3 this loop ends only when the picked lane's card is revealed, so at least
        // one cardRevealed entry must be true. laneTypeIndex must also find the type, because -1
        // would index cardRevealed out of range.
        do {
            activeIdx = a + (random.nextInt() & 0x7fffffff) % (b - a + 1);

            if (gameMode == 3) {
                if (activeIdx == 2 || activeIdx == 3) {
                    hits++;
                }

                f = true;
            } else {
                byte c = currentLaneType();
                c = laneTypeIndex(c);

                if (cardRevealed[c]) {
                    f = true;
                }
            }
        } while (f == false);

        sprites[activeIdx].setPosition(120, 299);

        // stepTimer holds the level's duration here, not elapsed time; it is 1000 after initLevelX
        // and at least 100 after increaseDifficulty. It must be nonzero. For example, 1000 gives
        // -165 and 100 gives -1650.
        int move = -165000 / stepTimer;
        // Clamp so the cast to short cannot wrap to a positive speed.
        if (move < (-32768)) {
            move = -32768;
        }
        sprites[activeIdx].speedY = (short) move;

        phase = 1;

        animating = false;
    }

    private static final void drawGame(Graphics g) {
        if (animating2) {
            drawBackground(g, 16777215);
        } else {
            drawBackground(g, 6903439);
        }

        player.draw(g);

        if (drawState == 0) {
            ballSprite2.draw(g);
        }

        if (activeIdx >= 0) {
            // Anything below y 237 is clipped, so a target starting at 299 appears only after it
            // rises.
            g.setClip(0, 0, 240, 237);
            drawAligned(g, sprites[activeIdx], 5, 2);

            if (animating && cursor.sprite.isActive()) {
                // The cursor follows the moving target at an offset of (8, 36).
                cursor.setPosition(sprites[activeIdx].x + 8,
                        sprites[activeIdx].y + 36);
                cursor.draw(g);
            }

            if (fadeOut) {
                g.drawImage(groundImage, imageX, imageY, 3);
            }
        }

        drawAligned(g, ballSprite, 5, 3);

        drawPopups(g, 3, 2, 0);
    }
}
