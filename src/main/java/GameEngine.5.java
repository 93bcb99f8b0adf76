import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static state and per-frame logic for the board rounds. The screen is fixed at 240 x 299
 * throughout.
 */
public final class GameEngine {
    public static Random random = new Random();
    public static boolean paused;
    public static boolean soundEnabled;
    public static boolean gameOver;
    private static byte levelIndex2;
    public static boolean paused2;
    public static boolean finished;
    public static int barOffset;
    public static int level;
    public static int currentValue;
    public static int lives;
    public static int bonus;
    public static int combo2;
    public static int count;
    public static byte gameMode;
    public static byte choice2;
    public static byte activeSlot;
    public static byte choice3;
    public static byte cardCount;
    public static int[] delayTable = {50, 0};
    public static int[] bonusPoints = {50, 25, 10, 0};
    public static long[] timers;
    public static byte[] playerOrder;
    public static boolean[] cardRevealed;
    public static byte[][] slotTable;
    private static byte[] cardOrder;
    public static boolean[] bonusLevels = {false, false, true, true, false, true,
            true, false, true, false, false, false, true, false};
    public static Image[] images;
    private static int frameTicks;
    private static byte firstSide;
    public static int state;
    public static int ammo;
    public static boolean animating;
    private static boolean animating2;
    public static Actor player;
    public static Actor cursor;
    private static Actor ballSprite;
    private static Actor ballSprite2;
    private static Actor[] sprites;
    private static Image groundImage;
    private static Image backBuffer;
    private static Image banner;
    private static int phaseTimer;
    private static int blinkTimer;
    public static int activeIdx;
    public static int activeCard;
    private static int jitter;
    private static int choice;
    private static int activeShot;
    private static int selectC;
    private static int imageX;
    private static int imageY;
    private static int hintX;
    private static int hintY;
    private static int frameCounter2;
    private static int phase;
    private static int subState;
    private static int drawState;
    public static Actor[] cardArray = new Actor[4];
    public static int[][] gridData;
    public static Graphics bufferGraphics;
    private static boolean[] flipped;
    private static int blinkCount;
    private static boolean blinkOn;
    private static int elapsedLeft;
    private static int hits;
    public static int bannerY;
    public static int bonusD;
    public static int levelNo;
    private static boolean[] cleared = new boolean[10];
    private static int baseAngle;
    public static int highlightSlot;

    // Samples a cubic spline through the given points using fixed-point (x1000) arithmetic.
    private static int[] computeSpline(int[] coords, int pauseAfter) {
        // Needs at least two points; with one, h[n - 1] reads index -1. The system treats the
        // points as one unit apart, so t runs from 0 to 1000 within each segment.
        int n = coords.length - 1;
        int[] slope = new int[n + 1];
        int[] h = new int[n + 1];
        int[] result = new int[n + 1];
        // Forward sweep of the tridiagonal system for the knot slopes of a natural spline, with 2
        // on the end rows and 4 inside, all scaled by 1000. h holds the reciprocal pivots, e.g.
        // h[0] = 500 and h[1] = 1000000 / 3500 = 285.
        h[0] = 500;
        for (int i = 1; i < n; i++) {
            h[i] = 1000000 / (4 * 1000 - h[i - 1]);
        }
        h[n] = 1000000 / (2 * 1000 - h[n - 1]);
        result[0] = 3 * (coords[1] - coords[0]) * h[0];
        for (int i = 1; i < n; i++) {
            result[i] = (3 * 1000 * (coords[i + 1] - coords[i - 1])
                    - result[i - 1]) * h[i] / 1000;
        }
        result[n] = (3 * 1000 * (coords[n] - coords[n - 1])
                - result[n - 1]) * h[n] / 1000;
        slope[n] = result[n];
        // Back substitution: each slope uses the one after it, so this loop must run from the end
        // downward.
        for (int i = n - 1; i >= 0; i--) {
            slope[i] = (result[i] * 1000 - h[i] * slope[i + 1]) / 1000;
        }
        int totalSamples = pauseAfter;
        int[] points = new int[totalSamples];
        int idx = 0;
        for (int i = 0; i < n; i++) {
            // Each segment gets totalSamples / n samples, and t steps from 0 toward 1000 without
            // reaching it. For example, n = 2 and pauseAfter = 9 give t = 0, 222, 444, 666 per
            // segment and fill 8 slots.
            for (int j = 0; j < totalSamples / n; j++) {
                int t = j * n * 1000 / totalSamples;
                // The four values are the constant, linear, quadratic and cubic coefficients of
                // segment i in t, all scaled by 1000.
                points[idx++] = sumSeries(t, coords[i] * 1000, slope[i],
                        3 * 1000 * (coords[i + 1] - coords[i]) - 2 * slope[i] - slope[i + 1],
                        2 * 1000 * (coords[i] - coords[i + 1]) + slope[i] + slope[i + 1]);
            }
        }
        // Slots lost to the integer division, and always the last slot, hold the final point, so
        // the path comes to rest there.
        for (int i = idx; i < totalSamples - 1; i++) {
            points[i] = coords[n];
        }
        points[totalSamples - 1] = coords[n];
        return points;
    }

    private static final void drawScene2(Graphics g) {
        drawBackground(g, 4771053);
        drawClouds(g);
        if (phase == 0) {
            fillBand(g, 179, 5, 2409164);
            fillBand(g, 184, 5, 9748020);
            fillBand(g, 189, 110, 11326036);
            fillBand(g, 199, 74, 9748020);
            fillBand(g, 204, 5, 14456364);
            fillBand(g, 209, 42, 16035396);
            g.setClip(0, 0, 240, 299);
            drawMeter(g, GameCanvas.abs(activeIdx), 60, 10, true,
                    16737894, false, 0, 0, 0);
            drawMeter(g, GameCanvas.abs(activeCard), 109, 10, true,
                    16776960, false, 0, 0, 0);
            drawMeter(g, GameCanvas.abs(jitter), 158, 10, true, 65535,
                    false, 0, 0, 0);
            if (10 + hits <= 205) {
                sprites[1].drawAt(g, 205, 230);
            }
            drawPanelFrame(g, 0, 10, 149, hits, 149,
                    -1, 30);
            // Each square takes the colour of one of the three meters and serves as its key.
            g.setColor(16737894);
            g.fillRect(30, 198, 5, 5);
            g.setColor(16776960);
            g.fillRect(30, 223, 5, 5);
            g.setColor(65535);
            g.fillRect(30, 248, 5, 5);
            GameCanvas.drawLine(g, 47, 50, 198, 6);
            GameCanvas.drawLine(g, 48, 50, 223, 6);
            GameCanvas.drawLine(g, 49, 50, 248, 6);
            drawLabel(g, 120, 299, (byte) 0, 33);
            drawSlot(g, choice, 120, 285, 10, 1,
                    -1);
        } else {
            g.setClip(0, 74, 240, 225);
            g.setColor(2409164);
            g.fillArc(-120, 74, 480, 149, 0, 360);
            // The second ellipse sits 2 pixels lower, leaving a 2-pixel rim of the first colour
            // along its top.
            g.setClip(0, 76, 240, 227);
            g.setColor(11326036);
            g.fillArc(-120, 76, 480, 149, 0, 360);
            g.setClip(0, 0, 240, 299);
            g.setColor(16035396);
            g.fillArc(-120, 94, 480, 299, 0, 360);
            g.setClip(0, 0, 240, 299);
            g.setColor(14456364);
            int gy = 89;
            // The shadow under sprites[1] shifts by sprite type from a base of 89.
            switch (sprites[1].typeId) {
                case 0:
                    gy += 76;
                    break;
                case 1:
                    gy += 63;
                    break;
                case 3:
                    gy += 51;
                    break;
                default:
                    gy += 50;
                    break;
            }
            g.fillArc(180, gy, 62, 20, 0, 360);
            // subState becomes 1 when drawState leaves 0, which swaps sprites[1] for sprites[2].
            if (subState == 0) {
                drawAligned(g, sprites[1], 7, 6);
            } else {
                drawAligned(g, sprites[2], 7, 6);
            }
            drawAligned(g, sprites[0], 7, 6);
            g.drawImage(groundImage, imageX, imageY, 3);
            if (drawState == 2) {
                drawPanel(g, 80, 239);
            }
            drawLabel(g, 240, 0, (byte) 1, 24);
            drawSlot(g, activeShot, 183, 14, 3, 1,
                    -1);
        }
    }

    private static final void updateGame2(long elapsed) {
        if (state == 2) {
            clearAllFlags();
            // Only modes 0 and 2 alternate the phase each round. Modes 1 and 3 keep whatever phase
            // was set before.
            if (gameMode == 0 || gameMode == 2) {
                if (phase == 1) {
                    phase = 0;
                } else {
                    phase = 1;
                }
            }
            if (phase == 0) {
                arrangeActors();
                // Masking the sign bit keeps the remainder non-negative, so the value lies in -100
                // to 100 inclusive.
                activeIdx = -100 + (random.nextInt() & 2147483647) % (100 - -100 + 1);
                activeCard = -100 + (random.nextInt() & 2147483647) % (100 - -100 + 1);
                jitter = -100 + (random.nextInt() & 2147483647) % (100 - -100 + 1);
                choice = scheduleSlot(5);
            } else if (gameMode == 3) {
                initRound(true);
            } else {
                initRound(false);
            }
        }
        if (animating && phase == 1 && sprites[0] != null) {
            sprites[0].update(elapsed);
        }
        if (state == 5) {
            // && binds tighter than ||, so the cleared check only counts in phase 0.
            if (isKeyHeld(
                    4) || isKeyHeld(5) || phase == 0 && cleared[choice]) {
                if (phase == 0) {
                    stopMusic();
                    if (gameMode == 0) {
                        // The slot at cardOrder[0] survives while other slots remain selected. Any
                        // other slot, or the last one left, is removed.
                        if (cardOrder[0] != activeSlot || countSelected() == 1) {
                            removeCard(activeSlot);
                        }
                        if (countSelected() > 0) {
                            showBanner(46, -1);
                        }
                        state = 6;
                        return;
                    } else if (gameMode == 2) {
                        // Same rule as mode 0, but the protected slot is the first entry of the
                        // firstSide row. It is removed once only two remain.
                        if (slotTable[firstSide][0] != activeSlot
                                || countSelected() == 2) {
                            removeCard(activeSlot);
                        }
                        if (countSelected() >= 2) {
                            showBanner(46, -1);
                        }
                        state = 6;
                        return;
                    } else {
                        // Modes 1 and 3 do nothing here in phase 0 and stay in state 5.
                        return;
                    }
                } else if (phase == 1 && !animating) {
                    // The animating flag makes this start the animation only once per round.
                    sprites[0].sprite.play();
                    sprites[0].sprite.setStopAtEnd(true);
                    animating = true;
                }
            }
            if (phase == 0) {
                stepAnimation(choice, elapsed);
                activeIdx = computePercent(activeIdx, elapsed, 650);
                activeCard = computePercent(activeCard, elapsed, 475);
                jitter = computePercent(jitter, elapsed, 300);
                return;
            }
            if (drawState == 0) {
                stepAnimation(choice, elapsed);
                if (!cleared[choice]) {
                    return;
                }
                subState = 1;
                drawState = 1;
            }
            // Movement along the path continues until the animation is active and inBasket reports
            // a hit. That switches to drawState 2 once, so the vibration fires a single time.
            if (drawState == 2 || !animating
                    || !sprites[0].sprite.isActive() || !inBasket()) {
                moveAlongPath(elapsed);
            } else {
                drawState = 2;
                GameCanvas.vibrate2(300L);
            }
            if (drawState == 2) {
                stepAnimation(activeShot, elapsed);
                updatePanel(elapsed);
            }
            // The round ends only when groundImage is wholly off screen on some side. It also
            // needs either the hit animation on activeShot to have cleared, or a miss (drawState
            // 1).
            if ((drawState == 2 || frameCounter2 >= 23)
                    && (imageX + groundImage.getWidth() < 0
                    || imageX - groundImage.getWidth() > 240
                    || imageY + groundImage.getHeight() < 0
                    || imageY - groundImage.getHeight() > 299)
                    && (drawState == 2 && cleared[activeShot]
                    || drawState == 1)) {
                if (drawState == 2 && gameMode == 2) {
                    releaseChoiceSlot(choice3, ammo);
                } else if (drawState == 2) {
                    releaseSlot(activeSlot, ammo);
                }
                if (gameMode == 3) {
                    if (frameTicks == 3) {
                        removeCard(activeSlot);
                    } else if (drawState == 2) {
                        showBanner(29, -1);
                    } else {
                        showBanner(45, -1);
                    }
                } else if (countSelected() > 1 && gameMode == 0) {
                    // Passes the turn to the card before the current one in cardOrder.
                    for (int idx = 0; idx < cardCount; idx++) {
                        if (cardOrder[idx] == activeSlot) {
                            activeSlot = cardOrder[idx - 1];
                        }
                    }
                    showBanner(123, -1);
                } else if (countSelected() > 2 && gameMode == 2) {
                    choice3 = rotateChoice(choice3);
                    showBanner(123, -1);
                } else {
                    removeCard(activeSlot);
                }
                if (drawState == 2) {
                    setOutcome(10);
                } else {
                    setOutcome(13);
                }
                state = 6;
            }
        }
    }

    private static final void loadAssets(boolean progress) {
        if (progress) {
            resetScene(0);
            GameCanvas.setProgress(5);
            byte[] selected = {0};
            loadImages(selected);
            try {
                banner = Image.createImage("/o2.png");
            } catch (Exception e) {
            }
            // The banner size sets the grid cell size, and hintX and hintY are reused later as the
            // reveal tile size.
            hintX = banner.getWidth();
            hintY = banner.getHeight();
            int cellW = hintX;
            int cellH = hintY;
            GameCanvas.setProgress(10);
            int cols = 240 / cellW;
            int rows;
            if (gameMode == 1) {
                rows = 299 / cellH;
            } else {
                // Modes other than 1 leave the top 29 pixels (299 - 270) for the label and
                // counter. For example, a 40 x 45 tile gives a 6 x 6 grid, a 240 x 270 image and
                // 36 gridData entries.
                rows = 270 / hintY;
            }
            groundImage = Image.createImage(cols * cellW, rows * cellH);
            bufferGraphics = groundImage.getGraphics();
            bufferGraphics.setColor(1351212);
            GameCanvas.setProgress(15);
            gridData = new int[cols * rows][2];
            backBuffer = Image.createImage(cols * cellW, rows * cellH);
            if (progress) {
                GameCanvas.setProgress(20);
            }
            loadMusic(10, "a10.mid");
            loadMusic(13, "a13.mid");
        }
        if (gameMode == 1) {
            flipped = new boolean[4];
            // flipped has 4 entries, so cardCount must be at most 4 here.
            for (int idx = 0; idx < cardCount; idx++) {
                flipped[idx] = false;
            }
            // In mode 1, ammo starts as the number of cards.
            ammo = cardCount;
            activeCard = 1;
        }
        setupBoard(progress);
    }

    public static final void setupBoard(boolean resuming) {
        if (!resuming) {
            GameCanvas.setPhase((byte) 0);
        }
        phaseTimer = 0;
        blinkTimer = 0;
        activeIdx = 0;
        phase = 1;
        animating = false;
        animating2 = false;
        jitter = 0;
        blinkCount = 0;
        blinkOn = false;
        if (gameMode == 3) {
            // Ten points per grid cell, counted over the same 270-pixel height as the mode-3 grid.
            // For example, a 40 x 45 banner gives 10 * 6 * 6 = 360.
            ammo = 10 * (240 / banner.getWidth())
                    * (270 / banner.getHeight());
        }
        GameCanvas.setProgress(30);
        try {
            int cellW = hintX;
            int cellH = hintY;
            int cols = 240 / cellW;
            int rows;
            if (gameMode == 1) {
                rows = 299 / cellH;
            } else {
                // Must give the same grid as loadAssets, since gridData and both images were sized
                // there.
                rows = 270 / cellH;
            }
            int idx = 0;
            bufferGraphics.setClip(0, 0, cols * cellW, rows * cellH);
            // Fills gridData column by column with 1-based [column, row] pairs while tiling the
            // banner over groundImage.
            for (int c = 1; c <= cols; c++) {
                for (int r = 1; r <= rows; r++) {
                    bufferGraphics.drawImage(banner, (c - 1) * cellW,
                            (r - 1) * cellH, 20);
                    gridData[idx][0] = c;
                    gridData[idx][1] = r;
                    idx++;
                }
            }
            // Swaps each entry with a randomly chosen one. The result is still a permutation, and
            // it sets the order in which tiles are revealed.
            for (int i = 0; i < gridData.length; i++) {
                int j = 0
                        + (random.nextInt() & 2147483647) % (gridData.length - 1 - 0
                        + 1);
                int tmpX = gridData[i][0];
                int tmpY = gridData[i][1];
                gridData[i][0] = gridData[j][0];
                gridData[i][1] = gridData[j][1];
                gridData[j][0] = tmpX;
                gridData[j][1] = tmpY;
            }
            GameCanvas.setProgress(40);
            Graphics g = backBuffer.getGraphics();
            g.setColor(1351212);
            g.setClip(0, 0, cols * cellW, rows * cellH);
            g.fillRect(0, 0, cols * cellW, rows * cellH);
            // Only the first four ids are used, so the shuffle also decides which one is left out.
            byte[] frameIds = {5, 6, 7, 8, 12};
            for (byte i = 0; i < frameIds.length; i++) {
                byte tmp = frameIds[i];
                int j = 0
                        + (random.nextInt() & 2147483647) % (frameIds.length - 1 - 0
                        + 1);
                frameIds[i] = frameIds[j];
                frameIds[j] = tmp;
            }
            int animType = 0
                    + (random.nextInt() & 2147483647) % 4;
            // Old actors are recycled before new ones are obtained into the same fields.
            player = recycleActor(player);
            cursor = recycleActor(cursor);
            ballSprite = recycleActor(ballSprite);
            ballSprite2 = recycleActor(ballSprite2);
            GameCanvas.setProgress(50);
            player = Actor.obtainWithVariant(0, animType, frameIds[0]);
            cursor = Actor.obtainWithVariant(0, animType, frameIds[1]);
            ballSprite = Actor.obtainWithVariant(0, animType, frameIds[2]);
            ballSprite2 = Actor.obtainWithVariant(0, animType, frameIds[3]);
            System.gc();
            GameCanvas.setProgress(60);
            applyFrame(animType, frameIds[0], player);
            applyFrame(animType, frameIds[1], cursor);
            applyFrame(animType, frameIds[2], ballSprite);
            applyFrame(animType, frameIds[3], ballSprite2);
            short[] rect = player.sprite.bounds;
            GameCanvas.setProgress(70);
            // Keeps x in [w/2, clipWidth - w/2] so the sprite's full width stays inside. y lies in
            // [h, clipHeight - h/2].
            int x = rect[2] / 2
                    + (random.nextInt() & 2147483647) % (g.getClipWidth()
                            - rect[2] / 2 - rect[2] / 2 + 1);
            int y = rect[3] + (random.nextInt() & 2147483647) % (g.getClipHeight()
                    - rect[3] / 2 - rect[3] + 1);
            // shadow under the actor
            g.setColor(1658924);
            // The shadow ellipse is as wide as the sprite and half as tall, centred on (x, y).
            g.fillArc(x - rect[2] / 2, y - rect[2] / 4, rect[2], rect[2] / 2, 0, 360);
            g.setColor(1351212);
            player.setPosition(x, y);
            drawAligned(g, player, 0, 3);
            GameCanvas.setProgress(80);
            if (gameMode == 1) {
                drawSlots();
            } else {
                drawCardRow();
            }
            GameCanvas.setProgress(90);
            if (!resuming) {
                GameCanvas.setProgress(100);
                GameCanvas.endTransition();
            }
        } catch (Exception e) {
        }
    }

    public static final void applyFrame(int animType, byte slot, Actor sprite) {
        int base = animType;
        // Slots 5 and 6 share base frame 8. Any other slot leaves the frame unchanged.
        switch (slot) {
            case 5:
                sprite.sprite.setFrame(8 + base);
                return;
            case 6:
                sprite.sprite.setFrame(8 + base);
                return;
            case 7:
                sprite.sprite.setFrame(0 + base);
                return;
            case 8:
                sprite.sprite.setFrame(21 + base);
                return;
            case 12:
                sprite.sprite.setFrame(4 + base);
                return;
            default:
                return;
        }
    }

    public static final void drawSlots() {
        if (gameMode != 3) {
            init(cardCount, 120, 149, (short) -90,
                    (short) (int) (Math.min(240, 299) * 0.3), true);
            resetState();
            for (int idx = 0; idx < cardCount; idx++) {
                // Cards flipped in earlier rounds are taken off the ring.
                if (flipped[idx]) {
                    removeItem(cardArray[playerOrder[idx]]);
                }
            }
        }
    }

    public static final void markFlipped(byte slot) {
        // Slots outside 0 to cardCount - 1 are ignored.
        for (int c = 0; c < cardCount; c++) {
            if (c == slot) {
                flipped[c] = true;
                return;
            }
        }
    }

    public static final void drawCardRow() {
        init((byte) 4, 120, 197, (short) -90,
                (short) (int) (Math.min(240, 299) * 0.25),
                true);
        byte[] set = new byte[4];
        // Shuffles 0 to 3 so the four actors join the row in random order.
        for (byte i = 0; i < set.length; i++) {
            set[i] = i;
        }
        byte tmp = 0;
        for (byte i = 0; i < set.length; i++) {
            int j = 0
                    + (random.nextInt() & 2147483647) % (set.length - 1 - 0 + 1);
            tmp = set[i];
            set[i] = set[j];
            set[j] = tmp;
        }
        for (byte i = 0; i < set.length; i++) {
            switch (set[i]) {
                case 0:
                    addItem(player);
                    break;
                case 1:
                    addItem(cursor);
                    break;
                case 2:
                    addItem(ballSprite);
                    break;
                case 3:
                    addItem(ballSprite2);
                    break;
            }
        }
    }

    private static final void releaseResources() {
        gridData = (int[][]) null;
        bufferGraphics = null;
        flipped = null;
    }

    private static final void drawOverlay2(Graphics g) {
        drawBackground(g, 1351212);
        if (phase == 3) {
            drawLabel(g, 240, 0, (byte) 0, 24);
            drawSlot(g, selectC, 183, (29 - barOffset) / 2 + 0, 24, 1,
                    -1);
            if (state != 8) {
                drawRing(g, true);
            }
        }
        if (phase == 4) {
            GameCanvas.drawWrapped(g, 57, 0, barOffset, 240,
                    299, 0, 3);
            short[] bounds = player.sprite.bounds;
            g.setColor(1658924);
            g.fillArc(120 - bounds[2] / 2, 149 + bounds[3] / 2 - bounds[2] / 4, bounds[2], bounds[2] / 2, 0, 360);
            g.setColor(1351212);
            player.setPosition(120, 149 + bounds[3] / 2);
            drawAligned(g, player, 5, 3);
        }
        if (phase == 1) {
            int x = (240 - groundImage.getWidth()) / 2;
            int y = (299 - groundImage.getHeight()) / 2;
            if (gameMode == 3) {
                y = 29;
            }
            // activeIdx stays 0 until the first tile is picked, so nothing is copied before then.
            if (activeIdx != 0) {
                // Clipping to one tile and drawing the whole backBuffer at the origin copies only
                // that cell over the banner tile in groundImage. Earlier cells stay uncovered
                // because groundImage keeps what was copied.
                bufferGraphics.setClip(imageX, imageY, hintX, hintY);
                bufferGraphics.drawImage(backBuffer, 0, 0, 20);
            }
            g.drawImage(groundImage, x, y, 20);
            if (gameMode == 3) {
                drawLabel(g, 120, 0, (byte) -1, 17);
                GameCanvas.drawValue(g, ammo, 120, (29 - barOffset) / 2,
                        17);
            }
        }
    }

    private static final void updateTiming(long elapsed) {
        updateTurnPhase();
        if (state == 2 && gameMode == 1) {
            layoutRing(baseAngle);
            setupBoard(false);
        }
        if (state == 8) {
            if ((gameMode == 3 || gameMode == 1) && phase == 3) {
                updateBlink(elapsed, 124);
            } else if (gameMode == 1 && phase == 2) {
                updateBlink(elapsed, 58);
            }
        }
        if (phase == 1) {
            if (!animating && state == 5) {
                animating = true;
            }
            // All tiles are uncovered, so the round ends as a timeout with the affected cards
            // removed.
            if (activeIdx == gridData.length && state == 5) {
                if (gameMode == 1) {
                    for (byte idx = 0; idx < cardCount; idx++) {
                        removeCard(idx);
                    }
                } else {
                    removeCard(activeSlot);
                }
                setOutcome(13);
                state = 6;
                return;
            }
            if (state == 5) {
                phaseTimer = (int) (phaseTimer + elapsed);
                // reveal the next tile every 300 ms
                if (phaseTimer > 300 && activeIdx < gridData.length) {
                    phaseTimer = 0;
                    // gridData holds 1-based column and row, hence the minus one. imageX and
                    // imageY become the top-left pixel of the next cell in the shuffled order.
                    imageX = (gridData[activeIdx][0] - 1) * hintX;
                    imageY = (gridData[activeIdx][1] - 1) * hintY;
                    activeIdx++;
                    if (gameMode == 3) {
                        // Counts down 10 per tile, matching the 10 per cell set in setupBoard, so
                        // ammo reaches 0 as the last tile shows.
                        ammo -= 10;
                    }
                }
            }
        }
        // selectC is checked first because cleared is indexed by it and it may be negative.
        if (state == 8 && phase == 3 && selectC >= 0 && cleared[selectC]) {
            highlightSlot = -1;
            setOutcome(13);
            if (gameMode == 1 && phase == 3) {
                assignCard(activeSlot, activeCard);
                activeCard++;
                markFlipped(activeSlot);
                removeCard(activeSlot);
                // When a single card remains, every card is removed, and revealed ones are
                // assigned the current activeCard.
                if (countSelected() == 1) {
                    for (byte idx = 0; idx < cardCount; idx++) {
                        if (cardRevealed[idx]) {
                            assignCard(idx, activeCard);
                        }
                        removeCard(idx);
                    }
                }
            } else if (gameMode == 3) {
                removeCard(activeSlot);
            }
            animating2 = false;
            phase = 4;
            clearFlag(selectC);
            GameCanvas.actionCount = 0;
            state = 5;
            return;
        }
        if (state == 8 && phase == 3) {
            stepAnimation(selectC, elapsed);
        }
        if (phase == 3 && state == 5) {
            phaseTimer = 0;
            phase = 4;
        }
        if (phase == 4 && state == 5) {
            // Phase 4 holds for 3000 ms before the round ends.
            if (phaseTimer < 3000) {
                phaseTimer = (int) (phaseTimer + elapsed);
            } else {
                state = 6;
            }
        }
    }

    // Toggles the highlighted slot every 200 ms, eight times in all.
    private static final void updateBlink(long elapsed, int flashSlot) {
        // blinkOn starts true so the first toggle lights the slot, and the eighth toggle leaves
        // highlightSlot at -1. Time beyond 200 ms is dropped on reset, so toggles are at least 200
        // ms apart.
        if (blinkCount == 0) {
            blinkOn = true;
        }
        if (blinkTimer < 200) {
            blinkTimer = (int) (blinkTimer + elapsed);
            return;
        }
        // blinkCount is reset only in setupBoard. Once it reaches 8, further calls change nothing.
        if (blinkCount < 8) {
            blinkTimer = 0;
            blinkCount++;
            if (blinkOn) {
                blinkOn = false;
                highlightSlot = flashSlot;
            } else {
                blinkOn = true;
                highlightSlot = -1;
            }
        }
    }
}
