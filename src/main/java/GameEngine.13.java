import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine {
    public static Random random = new Random();
    public static int state;
    public static boolean running;
    public static boolean loaded;
    public static boolean initialized;
    public static boolean finished;
    public static int tick;
    public static int tickLimit;
    public static byte stage;
    public static int[] thresholds = {50, 25, 10, 0};
    public static boolean[] modeFlags = {false, false, true, true, false, true, true, false, true, false, false, false, true,
            false};
    public static byte[] modeCounts = {2, 2, 3, 3, 4, 3, 3, 2, 4, 2, 2, 2, 3, 2};
    private static boolean waiting;
    private static Actor spareActor;
    private static int step;
    private static Actor arrowActor;
    private static Actor selectedSlotActor;
    private static Actor slotActor;
    public static int[][] grid;
    public static Graphics screenGraphics;
    private static boolean dirty;
    private static int areaX;
    private static int areaY;
    private static int areaWidth;
    private static int areaHeight;
    private static int areaOffsetX;
    private static int areaOffsetY;
    private static Image gaugeImage;
    private static Image gaugeMarkerImage;
    private static Image[][] tiles;
    private static int entryCount;
    public static int scrollX;
    public static int scrollY;
    public static int scrollMax;
    private static boolean leftEnabled;
    private static boolean centerEnabled;
    private static boolean rightEnabled;
    public static boolean paused;
    public static boolean secondaryVisible;
    private static Actor effectActor;
    private static Image effectImage;
    // x positions in 0..3, y positions in 4..7
    private static int[] popupPositions = new int[8];
    private static int[] popupOffsets = new int[4];
    private static int[] popupValues = new int[4];
    /**
     * Timestamps from System.currentTimeMillis, used to expire popups and pick the oldest.
     */
    private static long[] popupTimes = new long[4];
    private static StringBuffer textBuffer;
    /**
     * The tween arrays are parallel, indexed by a handle from 0 to 9.
     */
    private static long[] tweenElapsed = new long[10];
    private static boolean[] tweenReset = new boolean[10];
    private static int[] tweenValues = new int[10];
    private static boolean[] tweenDone = new boolean[10];
    private static int[] tweenIntervals = new int[10];
    private static boolean[] tweenDecreasing = new boolean[10];
    private static int[] tweenSteps = new int[10];
    private static int[] tweenTargets = new int[10];
    private static boolean[] tweenUsed = new boolean[10];
    private static int centerX;
    private static int centerY;
    private static boolean drawSlots;
    private static byte slotCount;
    public static Actor[] slotActors;
    public static boolean[] slotSelected;
    public static byte currentSlot;
    private static int baseAngle;
    private static int angleOffset;
    // 1 = rotating forward, 2 = rotating back, 3 = idle
    public static byte rotationState;
    private static short radius;
    public static int captionId;
    private static Image emptySlotImage;
    public static boolean rotationEnabled;
    public static int targetSlot;
    private static int bannerImageIndex;
    private static int timerTarget;
    private static int timer;
    private static int bannerKeyCode;
    private static boolean isGamePaused;
    private static Image[] bgImgs;
    private static int[][] bgX;

    /**
     * Returns -1 so callers can clear their handle in the same statement. A negative index is
     * ignored.
     */
    private static final int releaseTween(int index) {
        if (index >= 0) {
            tweenUsed[index] = false;
        }
        return -1;
    }

    private static final void releaseAllTweens() {
        for (int i = 0; i < 10; i++) {
            tweenUsed[i] = false;
        }
    }

    /**
     * A negative index draws nothing. Style 1 draws the value through GameCanvas.drawNumber, style
     * 2 as number images, and any other style draws nothing.
     */
    private static final void drawTween(Graphics graphics, int index, int x, int y, int anchor, int style, int extra) {
        if (index < 0) {
            return;
        }
        if (style == 1) {
            GameCanvas.drawNumber(graphics, tweenValues[index], x, y, anchor);
            return;
        }
        if (style == 2) {
            drawNumberImage(graphics, tweenValues[index], x, y, anchor, extra);
        }
    }

    /**
     * Advances at most one step per call, and time left over past the interval is kept for later
     * calls. The value is clamped to the target and marked done once it reaches or passes it.
     */
    private static final void updateTween(int index, long elapsed) {
        // A pending reset drops time collected before the restart.
        if (tweenReset[index]) {
            tweenReset[index] = false;
            tweenElapsed[index] = 0L;
        }
        tweenElapsed[index] += elapsed;
        if (tweenElapsed[index] < tweenIntervals[index]) {
            return;
        }
        tweenElapsed[index] = tweenElapsed[index] - tweenIntervals[index];
        if (tweenDecreasing[index]) {
            tweenValues[index] -= tweenSteps[index];
            if (tweenValues[index] <= tweenTargets[index]) {
                tweenValues[index] = tweenTargets[index];
                tweenDone[index] = true;
                return;
            }
        } else {
            tweenValues[index] += tweenSteps[index];
            if (tweenValues[index] >= tweenTargets[index]) {
                tweenValues[index] = tweenTargets[index];
                tweenDone[index] = true;
            }
        }
    }

    /**
     * Discards the previous carousel first. currentSlot stays -1 until the first item is added. A
     * radius of -1 selects the fixed corner positions.
     */
    public static final void initCarousel(byte count, int newCenterX, int newCenterY, short angle, short newRadius,
            boolean withSlots) {
        releaseCarousel();
        rotationEnabled = true;
        targetSlot = -1;
        slotCount = count;
        captionId = -1;
        slotActors = new Actor[count];
        slotSelected = new boolean[count];
        int i1 = count;
        while (--i1 >= 0) {
            slotSelected[i1] = false;
        }
        currentSlot = -1;
        centerX = newCenterX;
        centerY = newCenterY;
        drawSlots = withSlots;
        angleOffset = 0;
        baseAngle = angle;
        radius = newRadius;
        rotationState = 3;
        if (drawSlots) {
            slotActor = Actor.create(6, 1538, 0, 1, 2);
            selectedSlotActor = Actor.create(6, 1543, 0, 1, 2);
        }
        if (arrowActor == null) {
            arrowActor = Actor.create(6, 1539, 0, 0, 2);
            arrowActor.setPosition(60, 239);
            arrowActor.speedX = 10;
        }
    }

    /**
     * Fills the first free slot, and a full carousel ignores the item. The first item makes slot 0
     * current.
     */
    public static final void addCarouselItem(Actor actor) {
        int i1;
        for (i1 = 0; i1 < slotCount && slotActors[i1] != null; i1++) {}
        if (i1 == slotCount) {
            return;
        }
        if (i1 == 0) {
            currentSlot = 0;
        }
        slotActors[i1] = actor;
        layoutCarousel(baseAngle);
    }

    public static final void setEmptySlotImage(Image image) {
        emptySlotImage = image;
    }

    public static final int countSelectedSlots() {
        int i1 = 0;
        int slot = slotCount;
        while (--slot >= 0) {
            if (slotActors != null && slotActors[slot] != null && slotSelected[slot]) {
                i1++;
            }
        }
        return i1;
    }

    // Places the items on the circle, or on the fixed corners when there is no radius
    private static final void layoutCarousel(int angle) {
        int i2 = 0;
        // The walk starts at currentSlot, so the current item sits at the given angle and each
        // following item is 360 / slotCount degrees further round. For example, 4 items at angle
        // 90 land at 90, 0, -90 and -180. currentSlot must be a valid index here.
        int slot = currentSlot;
        for (short s1 = 0; s1 < slotCount; s1++) {
            if (slotActors[slot] != null) {
                int i3;
                if ((i3 = angle - s1 * 360 / slotCount) > 360) {
                    i3 -= 360;
                }
                short s2;
                short s3;
                if (radius != -1) {
                    // The cos and sin results are divided by 1000, so they are taken as
                    // thousandths.
                    s2 = (short) (centerX + GameCanvas.cos(i3) * radius / 1000);
                    s3 = (short) (centerY - GameCanvas.sin(i3) * radius / 1000);
                } else {
                    // Fixed corners: position 0 is (50, 50); 1 is (190, 50), or (190, 249) with
                    // exactly two items; 2 is (190, 249); 3 is (50, 249).
                    if (s1 != 1 && s1 != 2) {
                        s2 = 50;
                    } else {
                        s2 = 190;
                    }
                    if (s1 != 3 && s1 != 2 && (s1 != 1 || slotCount != 2)) {
                        s3 = 50;
                    } else {
                        s3 = 249;
                    }
                }
                slotActors[slot].setPosition(s2, s3);
                slotActors[slot].speedX = 0;
                slotActors[slot].speedY = 0;
            }
            if (++slot < 0) {
                slot = (byte) (slotCount - 1);
            }
            if (slot >= slotCount) {
                slot = 0;
            }
        }
    }

    /**
     * Later items and their flags shift down one place, and an unknown actor is ignored. The
     * arrays keep their length while slotCount shrinks.
     */
    private static final void removeCarouselItem(Actor actor) {
        int i1;
        for (i1 = 0; i1 < slotCount && slotActors[i1] != actor; i1++) {}
        if (i1 == slotCount) {
            return;
        }
        for (int i2 = i1; i2 < slotCount - 1; i2++) {
            slotActors[i2] = slotActors[i2 + 1];
            slotSelected[i2] = slotSelected[i2 + 1];
        }
        slotActors[slotCount - 1] = null;
        slotSelected[slotCount - 1] = true;
        slotCount--;
        if (currentSlot < 0) {
            currentSlot = (byte) (slotCount - 1);
        }
        if (currentSlot >= slotCount) {
            currentSlot = 0;
        }
        // Drops any half-finished rotation before the relayout.
        angleOffset = 0;
        layoutCarousel(baseAngle);
    }

    /**
     * After this slotActors is null, so initCarousel must run before the carousel is drawn or
     * updated again. countSelectedSlots returns 0 meanwhile.
     */
    public static final void releaseCarousel() {
        slotActor = releaseActor(slotActor);
        selectedSlotActor = releaseActor(selectedSlotActor);
        arrowActor = releaseActor(arrowActor);
        slotActors = null;
        emptySlotImage = null;
    }

    public static final void drawCarousel(Graphics graphics, boolean withArrows, boolean withEmptySlots) {
        int[] is = new int[slotCount];
        int[] is1 = new int[slotCount];
        byte[] bs = new byte[slotCount];
        for (short s1 = 0; s1 < slotCount; s1++) {
            if (slotActors[s1] == null) {
                if (radius != -1) {
                    // An empty slot's angle uses its index distance from the current slot.
                    int i1 = baseAngle + angleOffset - GameCanvas.abs(s1 - currentSlot) * 360 / slotCount;
                    is[s1] = (short) (centerX + GameCanvas.cos(i1) * radius / 1000);
                    is1[s1] = (short) (centerY - GameCanvas.sin(i1) * radius / 1000);
                } else {
                    if (s1 != 1 && s1 != 2) {
                        is[s1] = 50;
                    } else {
                        is[s1] = 190;
                    }
                    if (s1 != 3 && s1 != 2 && (s1 != 1 || slotCount != 4)) {
                        is1[s1] = 50;
                    } else {
                        is1[s1] = 249;
                    }
                }
            } else {
                is[s1] = slotActors[s1].x;
                is1[s1] = slotActors[s1].y;
            }
            bs[s1] = 0;
        }
        // Draw from back to front, ordered by y
        int i1 = 0;
        short s1 = -1;
        do {
            // Each pass picks the not-yet-drawn slot with the smallest y, so items higher on
            // screen are drawn first and lower ones overlap them. On equal y the later index wins.
            int i2 = 299;
            for (short s2 = 0; s2 < slotCount; s2++) {
                if (bs[s2] != 1 && is1[s2] <= i2) {
                    i2 = is1[s2];
                    s1 = s2;
                }
            }
            // Slot frames are drawn one pixel left of and below the item position.
            if (drawSlots) {
                if (slotSelected[s1]) {
                    selectedSlotActor.draw(graphics, is[s1] - 1, is1[s1] + 1);
                } else if (withEmptySlots || slotActors[s1] != null) {
                    slotActor.draw(graphics, is[s1] - 1, is1[s1] + 1);
                }
            }
            if (slotActors[s1] != null) {
                if (state == 12 && stage == 9 && step == 3) {
                    drawActor(graphics, slotActors[s1], 5, 3);
                } else {
                    drawActor(graphics, slotActors[s1], 5, 4);
                }
            } else if (emptySlotImage != null) {
                graphics.drawImage(emptySlotImage, is[s1], is1[s1], 3);
            }
            bs[s1] = 1;
            i1++;
        } while (i1 < slotCount);
        if (withArrows) {
            arrowActor.draw(graphics);
            // The second arrow mirrors the first across the 240-pixel width.
            arrowActor.draw(graphics, 240 - arrowActor.x, arrowActor.y);
        }
        if (captionId != -1) {
            GameCanvas.drawTextBox(graphics, captionId, 0, centerY, 240, 299, 0, 3);
        }
    }

    public static final void drawCarousel(Graphics graphics) {
        drawCarousel(graphics, true, true);
    }

    public static final void drawCarousel(Graphics graphics, boolean withArrows) {
        drawCarousel(graphics, withArrows, true);
    }

    public static final void updateCarousel(long elapsed) {
        if (rotationState != 3) {
            int i1 = 0;
            if (rotationState == 1) {
                i1 = 1;
            }
            if (rotationState == 2) {
                i1 = -1;
            }
            // The offset grows by one slot angle every 500 ms, with the slot angle truncated
            // first. With 4 slots and 50 ms elapsed that is 50 * 90 / 500 = 9 degrees.
            angleOffset = (short) (int) (angleOffset + i1 * elapsed * (360 / slotCount) / 500L);
            if (angleOffset > 360 || angleOffset < -360) {
                angleOffset = (short) (angleOffset % 360);
            }
            // Once the offset passes one slot angle, the current slot moves on and the offset
            // restarts at 0. With a single item every tick completes a step. Rotation stops unless
            // targetSlot is set and not yet reached.
            if (slotCount == 1 || GameCanvas.abs(angleOffset) > 360 / slotCount) {
                currentSlot += i1;
                if (currentSlot < 0) {
                    currentSlot = (byte) (slotCount - 1);
                }
                if (currentSlot >= slotCount) {
                    currentSlot = 0;
                }
                angleOffset = 0;
                if (targetSlot == -1 || targetSlot == currentSlot) {
                    rotationState = 3;
                }
            }
            layoutCarousel(baseAngle + angleOffset);
        } else if (rotationEnabled & keyHeld(2)) {
            rotationState = 1;
        } else if (rotationEnabled && keyHeld(3)) {
            rotationState = 2;
        }
        // The arrow bounces between x 40 and 80 by reversing its speed.
        if (arrowActor.animation.x < 40) {
            arrowActor.x = 40;
            arrowActor.speedX = (short) -arrowActor.speedX;
        }
        if (arrowActor.animation.x > 80) {
            arrowActor.x = 80;
            arrowActor.speedX = (short) -arrowActor.speedX;
        }
        arrowActor.update(elapsed);
    }

    /**
     * The argument is not used.
     */
    private static final void hideBanner(int i) {
        isGamePaused = false;
    }

    /**
     * Banner 17 stays 2000 ms, others 3000 ms. With a key code there is no timeout: only that key
     * or key 5 closes it.
     */
    private static final void showBanner(int imageIndex, int keyCode) {
        if (imageIndex == 17) {
            timerTarget = 2000;
        } else {
            timerTarget = 3000;
        }
        if (keyCode != -1) {
            timerTarget = 0;
        }
        bannerImageIndex = imageIndex;
        bannerKeyCode = keyCode;
        timer = 0;
        isGamePaused = true;
    }

    private static final void drawBanner(Graphics graphics) {
        if (!isGamePaused) {
            return;
        }
        // An index of 0 or below draws nothing, yet the banner still counts as showing until it
        // times out or is closed.
        if (bannerImageIndex <= 0) {
            return;
        }
        GameCanvas.drawTextBox(graphics, bannerImageIndex, 0, 149, 240, 299, 0, 3);
        // A key-closed banner also pauses the game and draws the contextual UI.
        if (bannerKeyCode != -1) {
            paused = true;
            drawContextualUI(graphics);
        }
    }

    private static final void updateBanner(long j) {
        if (!isGamePaused) {
            return;
        }
        if (bannerKeyCode != -1 && (keyHeld(bannerKeyCode) || keyHeld(5))) {
            isGamePaused = false;
            paused = false;
        }
        // A target of 0 means no timeout, so the timer runs only for timed banners.
        if (timerTarget != 0) {
            timer = (int) (timer + j);
            if (timerTarget <= timer) {
                isGamePaused = false;
            }
        }
    }

    /**
     * Loads the two background pieces and scatters count groups of them in the band from top to
     * top + height. With a height under 35 nothing is placed and both background fields are
     * cleared, so drawFile must not run.
     */
    private static final void initCommon(int top, int width, int height, int count, boolean altPalette) {
        int singleOnly = 0;
        short[] ss = null;
        if (altPalette) {
            (ss = new short[1])[0] = 2816;
        }
        bgImgs = new Image[2];
        bgImgs[0] = GameCanvas.loadImage((short) 24576, (byte) -1, ss);
        bgImgs[1] = GameCanvas.loadImage((short) 24577, (byte) -1, ss);
        int chunkHeight = 35;
        int rows;
        if ((rows = height / 35) == 0) {
            singleOnly = 1;
            chunkHeight = 17;
        }
        if (rows == 0) {
            releaseBackground();
            return;
        }
        int total = count;
        bgX = new int[count][5];
        for (int i9 = 0; i9 < total; i9++) {
            // Masking the sign bit keeps the random value non-negative, so the modulo yields
            // 0..n-1.
            int kind = 0 + (random.nextInt() & 0x7fffffff) % 5;
            if (singleOnly != 0) {
                kind = 0;
            }
            bgX[i9][0] = kind;
            // Each kind's x range shrinks by the spacing drawFile uses between its pieces (34 and
            // 70 pixels). Kind 4 needs a width of at least 138, or the modulus is not positive.
            // With width 240, kind 4 gets x in 0..102.
            switch (kind) {
                case 0:
                    bgX[i9][1] = 0 + (random.nextInt() & 0x7fffffff) % (width - 34 - 0 + 1);
                    break;
                case 1:
                    bgX[i9][1] = 0 + (random.nextInt() & 0x7fffffff) % (width - 70 - 0 + 1);
                    break;
                case 2:
                case 3:
                    bgX[i9][1] = 0 + (random.nextInt() & 0x7fffffff) % (width - 70 - 34 - 0 + 1);
                    break;
                case 4:
                    bgX[i9][1] = 0 + (random.nextInt() & 0x7fffffff) % (width - 70 - 68 - 0 + 1);
                    break;
                default:
                    break;
            }
            // y runs from top to top + height - chunkHeight.
            bgX[i9][2] = top + (random.nextInt() & 0x7fffffff) % (top + height - chunkHeight - top + 1);
            // Column 3 gets a value from 1 to 3; column 4 stays 0.
            bgX[i9][3] = 1 + (random.nextInt() & 0x7fffffff) % 3;
        }
    }

    private static final void releaseBackground() {
        if (bgImgs != null) {
            bgImgs = null;
        }
        if (bgX != null) {
            bgX = null;
        }
    }

    /**
     * Requires a successful initCommon. Kind 0 is piece 1 alone, kind 1 is piece 0 alone, and
     * kinds 2 to 4 combine them, with piece 1 always drawn 18 pixels lower. Anchor 20 is TOP |
     * LEFT.
     */
    public static final void drawFile(Graphics graphics) {
        for (int i = 0; i < bgX.length; i++) {
            switch (bgX[i][0]) {
                case 0:
                    graphics.drawImage(bgImgs[1], bgX[i][1], bgX[i][2], 20);
                    break;
                case 1:
                    graphics.drawImage(bgImgs[0], bgX[i][1], bgX[i][2], 20);
                    break;
                case 2:
                    graphics.drawImage(bgImgs[1], bgX[i][1], bgX[i][2] + 18, 20);
                    graphics.drawImage(bgImgs[0], bgX[i][1] + 34, bgX[i][2], 20);
                    break;
                case 3:
                    graphics.drawImage(bgImgs[0], bgX[i][1], bgX[i][2], 20);
                    graphics.drawImage(bgImgs[1], bgX[i][1] + 70, bgX[i][2] + 18, 20);
                    break;
                case 4:
                    graphics.drawImage(bgImgs[1], bgX[i][1], bgX[i][2] + 18, 20);
                    graphics.drawImage(bgImgs[0], bgX[i][1] + 34, bgX[i][2], 20);
                    graphics.drawImage(bgImgs[1], bgX[i][1] + 34 + 70, bgX[i][2] + 18, 20);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A failed load is ignored and leaves the image null. If the first file fails, the second is
     * not attempted.
     */
    private static final void loadGauge() {
        try {
            gaugeImage = Image.createImage("/g.png");
            gaugeMarkerImage = Image.createImage("/gc.png");
            return;
        } catch (IOException e) {
            return;
        }
    }

    private static final void releaseGauge() {
        gaugeImage = null;
        gaugeMarkerImage = null;
    }

    /**
     * Steps percent by elapsed as a share of duration, at least 1 per call, so duration must be
     * nonzero. Past 100 it jumps to -100, and a step that crosses from negative to positive is
     * clamped to 0. For example, 95 with a step of 10 gives -100, and -5 with a step of 10 gives
     * 0.
     */
    private static final int advancePercent(int percent, long elapsed, int duration) {
        int i3;
        if ((i3 = (int) (elapsed * 100L / duration)) == 0) {
            i3 = 1;
        }
        int i4;
        if ((i4 = percent + i3) > 100) {
            i4 = -100;
        }
        if (i4 - i3 < 0 && i4 > 0) {
            i4 = 0;
        }
        return i4;
    }

    private static final void drawGauge(Graphics graphics, int level, int x, int y, boolean withMarker, int color,
            boolean withRange, int rangeFrom, int rangeTo, int rangeColor) {
        graphics.setColor(color);
        graphics.fillRect(x + 5, y + 11, 12, 107);
        // The range is filled before the frame image so the frame draws over it; the marker comes
        // last.
        if (withRange) {
            drawGaugeRange(graphics, x, y, rangeFrom, rangeTo, rangeColor);
        }
        graphics.drawImage(gaugeImage, x, y, 0);
        if (withMarker) {
            drawGaugeMarker(graphics, x + 5, level, y + 11);
        }
    }

    /**
     * Percentages map onto the 107-pixel bar with 100 at the top, so from = 0 and to = 100 fill y
     * + 11 to y + 118. from gives the bottom edge and to the top.
     */
    private static final void drawGaugeRange(Graphics graphics, int x, int y, int from, int to, int color) {
        graphics.setColor(color);
        int i6 = y + 11 + 107 - 107 * from / 100;
        int i7 = y + 11 + 107 - 107 * to / 100;
        graphics.fillRect(x + 5, i7, 12, i6 - i7);
    }

    private static final void drawGaugeMarker(Graphics graphics, int x, int level, int y) {
        // Level 50 puts the reference point 54 pixels below the y passed in. The image is drawn 15
        // left and 9 up from it.
        int i4 = y + 107 - 107 * level / 100;
        graphics.drawImage(gaugeMarkerImage, x - 15, i4 - 9, 20);
    }

    private static final void releaseTiles() {
        for (int i1 = 0; i1 < tiles.length; i1++) {
            for (int i2 = 0; i2 < tiles[i1].length; i2++) {
                tiles[i1][i2] = null;
            }
        }
        tiles = null;
    }

    private static final void drawTiles(Graphics graphics, int x, int y, Image[][] images) {
        for (int i3 = 0; i3 < images.length; i3++) {
            for (int i4 = 0; i4 < images[i3].length; i4++) {
                // Images are indexed [column][row] on a 25-pixel grid.
                graphics.drawImage(images[i3][i4], x + 25 * i3, y + 25 * i4, 20);
            }
        }
    }

    // Repeats the tile block across the screen, horizontally for direction 0, vertically otherwise
    private static final void drawTiledStrip(Graphics graphics, int x, int y, Image[][] images, int direction) {
        int i4 = x;
        int i5 = y;
        byte b1;
        int i6;
        int i7;
        if (direction == 0) {
            b1 = (byte) (240 / (images.length * 25) + 2);
            i6 = images.length * 25;
            i7 = 0;
        } else {
            b1 = (byte) (299 / (images[0].length * 25) + 2);
            i6 = 0;
            i7 = images[0].length * 25;
        }
        int i8 = 0;
        while (i8 < b1) {
            if (i4 >= 240 || i5 >= 299) {
                if (direction == 0) {
                    i4 = x - (b1 - i8) * i6;
                } else {
                    i5 = y - (b1 - i8) * i7;
                }
            }
            drawTiles(graphics, i4, i5, images);
            i8++;
            i4 += i6;
            i5 += i7;
        }
    }

    /**
     * The image is loaded only once, and later paths are ignored until releaseEffect clears it.
     * Every call restarts the animation with repeat 4, and any exception is swallowed.
     */
    private static final void startEffect(String path) {
        try {
            if (effectActor == null) {
                effectActor = Actor.create(5, 1283, 0, 4, 1);
            }
            if (path != null && path != "" && effectImage == null) {
                effectImage = Image.createImage(path);
            }
            effectActor.animation.setRepeat(4);
            effectActor.animation.start();
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static final void drawEffect(Graphics graphics, int x, int y) {
        // Nothing is drawn once the animation stops. The image is centred on the point (anchor 3
        // is HCENTER | VCENTER).
        if (effectActor != null && effectActor.animation.isPlaying()) {
            effectActor.draw(graphics, x, y);
            if (effectImage != null) {
                graphics.drawImage(effectImage, x, y, 3);
            }
        }
    }

    private static final void updateEffect(long elapsed) {
        if (effectActor != null) {
            effectActor.update(elapsed);
        }
    }

    private static final void releaseEffect() {
        effectActor = releaseActor(effectActor);
        effectImage = null;
    }

    /**
     * A slot is free while its value is 0, so a value of 0 is never shown. x goes to
     * popupPositions[i] and y to popupPositions[i + 4].
     */
    private static final void addPopup(int value, int x, int y) {
        int i4;
        for (i4 = 0; i4 < 4 && popupValues[i4] != 0; i4++) {}
        if (i4 == 4) {
            // All slots busy: reuse the oldest one
            long l1 = Long.MAX_VALUE;
            int i5 = 4;
            while (--i5 >= 0) {
                if (popupTimes[i5] < l1) {
                    l1 = popupTimes[i5];
                    i4 = i5;
                }
            }
        }
        popupValues[i4] = value;
        popupPositions[i4] = x;
        popupPositions[i4 + 4] = y;
        popupOffsets[i4] = 0;
        popupTimes[i4] = System.currentTimeMillis();
    }

    private static final void drawPopups(Graphics graphics, int anchor, int style, int extra) {
        int i4 = 4;
        while (--i4 >= 0) {
            if (popupValues[i4] == 0) {
                continue;
            }
            if (style == 1) {
                textBuffer = new StringBuffer();
                // Non-negative values get a leading "+".
                if (popupValues[i4] >= 0) {
                    textBuffer.append("+");
                }
                textBuffer.append(popupValues[i4]);
                GameCanvas.drawString(graphics, textBuffer.toString(), popupPositions[i4],
                        popupOffsets[i4] + popupPositions[i4 + 4], anchor);
                continue;
            }
            if (style == 2) {
                drawNumberSprite(graphics, popupValues[i4], popupPositions[i4], popupOffsets[i4] + popupPositions[i4 + 4],
                        anchor, extra, true);
            }
        }
    }

    /**
     * Uses the wall clock rather than elapsed. A popup rises 37 pixels over 1000 ms and is then
     * dropped. At 500 ms old it is 18 pixels up.
     */
    private static final void updatePopups(long elapsed) {
        int i1 = 0;
        long currentTimeMillis = System.currentTimeMillis();
        int i2 = 4;
        while (--i2 >= 0) {
            if (popupValues[i2] == 0) {
                continue;
            }
            int i3;
            if ((i3 = (int) (currentTimeMillis - popupTimes[i2]) * 37 / 1000) > 37) {
                i3 = -37;
            }
            if (currentTimeMillis - popupTimes[i2] >= 1000L) {
                popupValues[i2] = 0;
                continue;
            }
            popupOffsets[i2] = -i3;
        }
    }

    private static final void setOptions(boolean left, boolean center, boolean right) {
        leftEnabled = left;
        centerEnabled = center;
        rightEnabled = right;
    }

    private static final void setSecondaryVisible(boolean visible) {
        // Mirrored into GameCanvas; set it only through here so both stay equal.
        secondaryVisible = visible;
        GameCanvas.secondaryVisible = visible;
    }

    private static final void setPaused(boolean value) {
        // Mirrored into GameCanvas; set it only through here so both stay equal.
        paused = value;
        GameCanvas.paused = value;
    }

    /**
     * Entries come in triples, with the text id at offset 2. Returns the widest text plus 18, and
     * entry 0 is always measured.
     */
    private static final int maxEntryWidth(short[] ss) {
        short s1;
        int i1 = GameCanvas.textWidth(s1 = ss[2]) + 18;
        int i2 = 0;
        for (int i3 = 1; i3 < entryCount; i3++) {
            short s2;
            int i4 = GameCanvas.textWidth(s2 = ss[i3 * 3 + 2]) + 18;
            if (i1 < i4) {
                i1 = i4;
            }
        }
        return i1;
    }
}
