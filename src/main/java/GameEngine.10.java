import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class GameEngine {

    public static Random random = new Random();
    public static boolean paused;
    public static boolean soundEnabled;
    public static boolean gameOver;
    private static boolean running = true;
    public static boolean paused2;
    public static boolean finished;
    private static boolean bonusActive;
    public static int barOffset;
    public static int level;
    public static int auxValue;
    public static byte gameMode;
    public static byte activeSlot;
    public static byte choice3;
    public static byte cardCount;
    public static int[] delayTable = new int[]{50, 0};
    public static int[] chargeTimings = new int[]{50, 25, 0};
    public static int[] bonusPoints = new int[]{50, 25, 10, 0};
    public static long[] timers;
    public static int elapsed;
    public static int delayMs = 500;
    public static boolean groupLoaded;
    public static byte[] playerOrder;
    private static boolean frozen;
    public static int state;
    public static int ammo;
    public static boolean animating;
    public static boolean dying;
    private static boolean animating2;
    public static Actor player;
    public static Actor cursor;
    private static Actor ballSprite;
    private static Actor ballSprite2;
    private static Actor[] sprites;
    private static int stepTimer;
    private static int cooldown;
    public static int activeIdx;
    public static int activeCard;
    private static int jitter;
    private static int lastSlot;
    private static int baseSpeed;
    private static int choice;
    private static int activeShot;
    private static int imageY;
    private static int hintY;
    private static int frameCounter2;
    private static int groundY;
    private static int jitter2;
    private static int bottomHalf;
    private static int phase;
    private static int subState;
    private static int drawState;
    public static Actor[] cardArray = new Actor[4];
    private static int auxTimer;
    private static int flashTimer;
    private static int currentY;
    private static int hintTimer;
    private static int lastSelected = 0;
    private static int savedScore;
    private static int moveAccum;
    private static int ammoLeft;
    private static int combo;
    private static int elapsedLeft;
    private static int baseSpeed3;
    private static int angle;
    private static int baseX;
    private static int baseY;
    private static int hitCount;
    private static byte menuIndex;
    private static byte lastSub;
    private static Actor[] tileSprites;
    private static int[] tileTypes;
    private static short[] tileFrame;
    private static int bonusTimer;
    private static int[] slotAnswers;
    private static int[][] objects;
    private static int hitCount2;
    private static int lastInput;
    private static boolean dirty2;
    public static boolean dirty;
    private static boolean[] cleared = new boolean[10];
    public static int[][] menuLayout = new int[][]{{4, 49, 50, 51, 52, 54, 55, 56, 57, 48, 42, 35}, {5, 53, -21, 53, -20}, {6, -22}};
    private static int[][] bonusLayout = new int[][]{{2, -2, 52}, {3, -5, 54}, {5, 53, -21, 53, -20}, {6, -22}};

    private static final void checkMenuInput() {
        if (phase == 1 || phase == 2) {
            if (!dying) {
                if (keyPressed(4) || keyPressed(5)) {
                    int hit;
                    if ((hit = checkHit()) != -1) {
                        cooldown = 0;
                    }
                    // Only a first hit advances the menu item. Later hits merely clear the
                    // cooldown.
                    if (hit == 1) {
                        hitCount = 0;
                        lastSub = 0;
                        ++menuIndex;
                        setMenuItem(menuIndex, true);
                    } else if (hit == -1) {
                        // Two misses step the item back one, except from item 0 or item 5, which
                        // never step back.
                        ++lastSub;
                        if (lastSub == 2) {
                            lastSub = 0;
                            if (menuIndex != 5 && menuIndex != 0) {
                                --menuIndex;
                                setMenuItem(menuIndex, false);
                            }
                        }
                        cooldown = 1000;
                    }
                }
            }
        }
    }

    public static final void finishLevel(boolean bl) {
        GameEngine.showBanner(19, -1);
        if (gameMode == 3) {
            state = 4;
        }
        ballSprite.sprite.stop();
        phase = 4;
        animating2 = bl;
    }

    /**
     * A true argument ramps difficulty: both speeds grow by integer 11/10 and are stored back into
     * baseX and baseY, so the growth compounds (40, 44, 48). A speed below 10 stays the same,
     * since 9 * 11 / 10 = 9.
     */
    public static final void resetLevel(boolean bl) {
        if (bl) {
            ++angle;
            jitter += 50;
            lastSlot = baseX;
            baseSpeed = baseY;
            lastSlot = lastSlot * 11 / 10;
            baseSpeed = baseSpeed * 11 / 10;
            baseX = lastSlot;
            baseY = baseSpeed;
            elapsedLeft = baseSpeed3;
            elapsedLeft = elapsedLeft * 11 / 10;
            // elapsedLeft is kept under 100; a scaled value of 100 or more falls back to
            // baseSpeed3.
            if (elapsedLeft >= 100) {
                elapsedLeft = baseSpeed3;
            }
            GameEngine.resetRange();
        } else {
            lastSlot = baseX;
            baseSpeed = baseY;
            if (phase == 1) {
                if (baseSpeed3 != 0) {
                    elapsedLeft = baseSpeed3;
                }
                GameEngine.resetRange();
            }
        }
        hitCount = 0;
        dying = false;
        phase = 1;
        activeIdx = 1;
        stepTimer = 0;
        combo = 0;
        lastSub = 0;
        menuIndex = 0;
        GameEngine.resetSprites();
        cooldown = 0;
    }

    /**
     * A hit is an activeIdx inside [hintY, hintY + bottomHalf]. The first hit of a run returns 1
     * without calling resetRange; later hits call it and return 2, 3 and so on. Any miss returns
     * -1.
     */
    public static final int checkHit() {
        if (activeIdx >= hintY && activeIdx <= hintY + bottomHalf) {
            if (++hitCount != 1) {
                GameEngine.resetRange();
            }
            return hitCount;
        }
        return -1;
    }

    private static final void setMenuItem(byte b, boolean bl) {
        switch (b) {
            case 0: {
                player.sprite.setFrame(14);
                break;
            }
            case 1: {
                player.sprite.setFrame(37);
                break;
            }
            case 2: {
                player.sprite.setFrame(38);
                break;
            }
            case 3: {
                cursor.sprite.setFrame(41);
                break;
            }
            case 4: {
                cursor.sprite.setFrame(42);
                break;
            }
            case 5: {
                ballSprite.sprite.setFrame(15);
                break;
            }
            case 6: {
                ballSprite.sprite.setFrame(43);
                break;
            }
            case 7: {
                ballSprite.sprite.setFrame(44);
                break;
            }
            case 8: {
                ballSprite.sprite.setFrame(45);
                break;
            }
            case 9: {
                ballSprite.sprite.setFrame(16);
            }
        }
        // Reaching item 5 going forward reschedules activeShot. Forward moves onto 5 or 9 set
        // dying and call checkPhase instead of resetRange.
        if (b == 5 && bl) {
            drawState = 3;
        }
        if (b == 2 && !bl) {
            drawState = 1;
        }
        if (b == 5 && bl) {
            GameEngine.clearFlag(activeShot);
            activeShot = GameEngine.scheduleSlot(10);
        }
        if (bl) {
            if (b == 5 || b == 9) {
                dying = true;
                GameEngine.checkPhase();
            } else {
                GameEngine.resetRange();
            }
        }
    }

    /**
     * Moves activeIdx by the step times ammoLeft and reflects at the ends. ammoLeft is the
     * direction, +1 or -1, so the marker bounces inside 0..100.
     */
    public static final void updateBar(long l) {
        GameEngine.updateVelocity2(l);
        activeIdx += imageY * 100 / 107 * ammoLeft;
        if (activeIdx <= 0) {
            activeIdx = 0;
            ammoLeft = 1;
        } else if (activeIdx >= 100) {
            activeIdx = 100;
            ammoLeft = -1;
        }
    }

    /**
     * Turns elapsed milliseconds into whole steps at the current speed (lastSlot in phase 1,
     * baseSpeed otherwise). With speed 30, 50 ms carried over and l = 50: n = 30 * 100 / 1000 = 3,
     * and the 100 ms used is taken back out, leaving 0.
     */
    public static final void updateVelocity2(long l) {
        int n;
        int n2 = phase == 1 ? lastSlot : baseSpeed;
        int n3 = n2;
        int n4 = (int)((long)moveAccum + l);
        moveAccum = n4;
        n = n2 * n4 / 1000;
        // keep the time not yet turned into whole steps
        if (n3 != 0) {
            moveAccum -= (short)(n * 1000 / n3);
        } else {
            // Zero speed can take no steps, so the accumulator is dropped rather than divided by
            // zero.
            moveAccum = 0;
        }
        imageY = n;
    }

    private static final void initGame2(boolean bl) {
        // hitCount2 is 1..10 and decides whether advanceSpawn pauses near the end. A slot answer
        // of -1 means unanswered.
        hitCount2 = 1 + (GameEngine.random.nextInt() & Integer.MAX_VALUE) % 10;
        lastInput = 100;
        if (gameMode != 3) {
            slotAnswers = new int[cardCount];
            for (int i2 = 0; i2 < cardCount; ++i2) {
                slotAnswers[i2] = -1;
            }
        }
        animating = false;
        dying = false;
        bonusTimer = 0;
        stepTimer = 0;
        activeIdx = 0;
        int cursorIndex;
        // cursorIndex is 1030..1033; activeCard is its offset 0..3 and picks the group whose count
        // is asked for.
        GameEngine.activeCard = (cursorIndex = 1030 + (GameEngine.random.nextInt() & Integer.MAX_VALUE) % 4) - 1030;
        GameEngine.cursor = Actor.obtainWithVariant(4, cursorIndex, 1);
        GameEngine.cursor.setPosition(120, 149);
        short[] bounds = GameEngine.cursor.sprite.bounds;
        if (bl) {
            GameCanvas.setProgress(15);
            GameEngine.loadImages(new byte[]{0});
            GameEngine.loadImageSet(0);
            GameCanvas.setProgress(25);
            ballSprite = Actor.obtainWithState(6, 1537, 0, 0, 2);
            // Both ball sprites sit 18 below the cursor, one at each side of its width, shifted 5
            // to the right.
            ballSprite.setPosition(GameEngine.cursor.x - bounds[2] / 2 - -5, GameEngine.cursor.y + 18 - 0);
            GameCanvas.setProgress(35);
            ballSprite2 = Actor.obtainWithState(6, 1537, 0, 1, 2);
            ballSprite2.setPosition(GameEngine.cursor.x + bounds[2] / 2 - -5, GameEngine.cursor.y + 18 - 0);
            System.gc();
            GameCanvas.setProgress(45);
            GameEngine.loadMusic(10, "a10.mid");
            GameEngine.loadMusic(13, "a13.mid");
            GameCanvas.setProgress(55);
        }
        GameEngine.initTiles(bl);
        phase = 0;
        subState = 0;
    }

    private static final void initTiles(boolean firstRun) {
        int i3;
        int[] countPerGroup = new int[4];
        int totalSlots = 0;
        // Each row of objects holds x and y velocity (0, 1), accumulated milliseconds (2, 3) and x
        // and y position (4, 5).
        for (i3 = 0; i3 < 4; ++i3) {
            countPerGroup[i3] = 1 + (random.nextInt() & Integer.MAX_VALUE) % 8;
            totalSlots += countPerGroup[i3];
            if (i3 != activeCard) continue;
            jitter = countPerGroup[i3];
        }
        // countPerGroup values are 1..8, so there are 4..32 objects. jitter keeps the count of the
        // group matching activeCard, which is the value the player guesses later.
        objects = new int[totalSlots][6];
        tileTypes = new int[totalSlots];
        i3 = 0;
        int shotType = 0;
        int x = 0;
        int y = 0;
        int vx = 0;
        int vxT = 0;
        int vy = 0;
        int vyT = 0;
        int spawn = 0;
        int posObject = 0;
        tileFrame = null;
        if (firstRun) {
            GameCanvas.setProgress(65);
            tileSprites = new Actor[8];
            for (int i4 = 0; i4 < 8; i4 += 2) {
                int shift = 0;
                switch (i4) {
                    case 0: {
                        shift = 1037;
                        break;
                    }
                    case 2: {
                        shift = 1034;
                        break;
                    }
                    case 4: {
                        shift = 1035;
                        break;
                    }
                    case 6: {
                        shift = 1036;
                    }
                }
                GameEngine.tileSprites[i4] = Actor.obtainWithState(4, shift, 0, 3, 0);
                GameEngine.tileSprites[i4 + 1] = Actor.obtainWithState(4, shift, 0, 4, 0);
            }
            GameCanvas.setProgress(90);
        }
        for (int i4 = 0; i4 < 4; ++i4) {
            if (i4 > 0) {
                posObject += countPerGroup[i4 - 1];
            }
            int limit = countPerGroup[i4];
            for (int i5 = posObject; i5 < limit + posObject; ++i5) {
                switch (i4) {
                    case 0: {
                        shotType = 0;
                        break;
                    }
                    case 1: {
                        shotType = 2;
                        break;
                    }
                    case 2: {
                        shotType = 4;
                        break;
                    }
                    case 3: {
                        shotType = 6;
                    }
                }
                tileFrame = tileSprites[shotType].sprite.bounds;
                // pick the screen edge the object enters from
                switch (i3 = 1 + (random.nextInt() & Integer.MAX_VALUE) % 4) {
                    case 1: {
                        if ((i3 = 0 + (random.nextInt() & Integer.MAX_VALUE) % 2) == 0) {
                            // The even sprite of a group's pair is used on the left side, and the
                            // odd sprite (shotType + 1) on the right side.
                            tileTypes[i5] = shotType;
                            x = 38 + (random.nextInt() & Integer.MAX_VALUE) % (120 - tileFrame[2] - 38 + 1);
                        } else {
                            tileTypes[i5] = shotType + 1;
                            x = 153 + (random.nextInt() & Integer.MAX_VALUE) % 88;
                        }
                        y = -tileFrame[3];
                        break;
                    }
                    case 2: {
                        tileTypes[i5] = shotType + 1;
                        x = 273;
                        y = 54 + (random.nextInt() & Integer.MAX_VALUE) % (299 - tileFrame[3] - 54 + 1);
                        break;
                    }
                    case 3: {
                        if ((i3 = 0 + (random.nextInt() & Integer.MAX_VALUE) % 2) == 0) {
                            tileTypes[i5] = shotType;
                            x = 38 + (random.nextInt() & Integer.MAX_VALUE) % (120 - tileFrame[2] - 38 + 1);
                        } else {
                            tileTypes[i5] = shotType + 1;
                            x = 153 + (random.nextInt() & Integer.MAX_VALUE) % 88;
                        }
                        y = 353;
                        break;
                    }
                    case 4: {
                        tileTypes[i5] = shotType;
                        x = -tileFrame[2];
                        y = 54 + (random.nextInt() & Integer.MAX_VALUE) % 246;
                    }
                }
                // direction points across the screen, depending on the start quadrant
                i3 = 0;
                // An object starting exactly at x 120 or y 149 matches none of these tests and
                // keeps angle 0.
                if (x < 120 && y < 149) {
                    i3 = 290 + (random.nextInt() & Integer.MAX_VALUE) % 51;
                }
                if (x > 120 && y < 149) {
                    i3 = 200 + (random.nextInt() & Integer.MAX_VALUE) % 51;
                }
                if (x > 120 && y > 149) {
                    i3 = 110 + (random.nextInt() & Integer.MAX_VALUE) % 51;
                }
                if (x < 120 && y > 149) {
                    i3 = 20 + (random.nextInt() & Integer.MAX_VALUE) % 51;
                }
                objects[i5][4] = x;
                objects[i5][5] = y;
                // Speed is 25..50. The short cast truncates each velocity component to 16 bits.
                int n = 25 + (random.nextInt() & Integer.MAX_VALUE) % 26;
                int n2 = n;
                objects[i5][0] = (short)(n * GameCanvas.sin(i3) / 1000);
                objects[i5][1] = (short)(-n2 * GameCanvas.cos(i3) / 1000);
            }
        }
        // shuffle the spawn order
        for (int i6 = 0; i6 < objects.length; ++i6) {
            // Swaps each row with a random row anywhere in the array. tileTypes is swapped in step
            // so each row keeps its sprite type. This makes the spawn order random across groups.
            int shift = 0 + (random.nextInt() & Integer.MAX_VALUE) % (objects.length - 1 - 0 + 1);
            posObject = objects[i6][0];
            vx = objects[i6][1];
            vxT = objects[i6][2];
            vy = objects[i6][3];
            spawn = objects[i6][4];
            vyT = objects[i6][5];
            int n = tileTypes[i6];
            objects[i6][0] = objects[shift][0];
            objects[i6][1] = objects[shift][1];
            objects[i6][2] = objects[shift][2];
            objects[i6][3] = objects[shift][3];
            objects[i6][4] = objects[shift][4];
            objects[i6][5] = objects[shift][5];
            tileTypes[i6] = tileTypes[shift];
            objects[shift][0] = posObject;
            objects[shift][1] = vx;
            objects[shift][2] = vxT;
            objects[shift][3] = vy;
            objects[shift][4] = spawn;
            objects[shift][5] = vyT;
            tileTypes[shift] = n;
        }
    }

    private static final void reloadTiles() {
        // tileSprites exists only after initTiles has run with firstRun true.
        if (tileSprites == null) {
            return;
        }
        for (int i2 = 0; i2 < tileSprites.length; ++i2) {
            GameEngine.tileSprites[i2] = GameEngine.reviveActor(tileSprites[i2]);
        }
    }

    private static final void paintScreen(Graphics graphics) {
        int n;
        GameEngine.drawBackground(graphics, 9671620);
        int n2 = cursor.x - 1 - -5;
        n = cursor.y + 18 - 0;
        if (phase == 1) {
            GameEngine.drawAligned(graphics, cursor, 5, 4);
            GameEngine.drawSymbol(graphics, n2, n, 3, 0);
        }
        // Every object is drawn, including ones not yet released. Those still sit at their start
        // positions outside the visible area.
        if (phase == 0) {
            for (int i2 = 0; i2 < tileTypes.length; ++i2) {
                GameEngine.tileSprites[tileTypes[i2]].drawAt(graphics, objects[i2][4], objects[i2][5]);
            }
        }
        if (phase == 2) {
            GameEngine.drawAligned(graphics, cursor, 5, 4);
            ballSprite.draw(graphics);
            ballSprite2.draw(graphics);
            GameEngine.drawLabel(graphics, 120, 0, (byte)0, 17);
            GameEngine.drawSlot(graphics, choice, 120, (29 - barOffset) / 2 + 0, 24, 1, -1);
            GameEngine.drawNumber(graphics, bonusTimer, n2, n, 3, 0);
        }
        if (phase == 3) {
            GameCanvas.drawImageRegion(graphics, 57, 0, barOffset, 240, 299, 0, 3);
            GameEngine.drawAligned(graphics, cursor, 5, 4);
            GameEngine.drawNumber(graphics, jitter, n2, n, 3, 0);
        }
    }

    private static final void updateState2(long l) {
        if (state == 2) {
            bonusTimer = 0;
            if (phase == 2) {
                dirty = true;
                if (gameMode == 0) {
                    GameEngine.clearFlag(choice);
                    choice = GameEngine.scheduleSlot(10);
                }
            } else {
                dirty = false;
            }
        }
        if (state != 5) {
            return;
        }
        GameEngine.handleSelectInput();
        if (phase == 3) {
            // The reveal stays up for 3000 ms. Then sound 10 plays for a right guess and sound 13
            // for a wrong one.
            if (stepTimer < 3000) {
                stepTimer = (int)((long)stepTimer + l);
            } else {
                stepTimer = 0;
                if (jitter == bonusTimer) {
                    GameEngine.playSound(10);
                } else {
                    GameEngine.playSound(13);
                }
                dirty = false;
                state = 6;
            }
        }
        if (phase == 1) {
            GameEngine.stopMusic();
            // A 2000 ms pause comes before guessing opens in phase 2.
            if (stepTimer < 2000) {
                stepTimer = (int)((long)stepTimer + l);
            } else {
                stepTimer = 0;
                phase = 2;
                if (gameMode == 3) {
                    GameEngine.clearFlag(choice);
                    choice = GameEngine.scheduleSlot(10);
                }
                GameCanvas.setKeyLayout(bonusLayout);
                bonusActive = true;
                dying = true;
                if (gameMode == 0) {
                    GameCanvas.startLevel((byte)1);
                    state = 9;
                }
            }
        } else if (phase == 0) {
            // In subState 0 the wait lasts until the last object in spawn order is on screen.
            // subState 1 then waits until every object has left, and after that phase 1 starts.
            if (subState == 0 || subState == 1) {
                GameEngine.advanceSpawn(l);
                int i2 = 0;
                while (i2 < GameEngine.tileSprites.length) {
                    GameEngine.tileSprites[i2].update(l);
                    ++i2;
                }
                i2 = 0;
                // Only the activeIdx released objects move; the rest stay at their start
                // positions.
                while (i2 < activeIdx) {
                    GameEngine.moveObject(i2, l);
                    ++i2;
                }
                animating = subState == 0 ? GameEngine.lastInBounds() : GameEngine.anyInBounds();
            }
            if (animating && subState == 0) {
                subState = 1;
            } else if (!animating && subState == 1) {
                subState = 2;
                phase = 1;
            }
        } else if (phase == 2) {
            GameEngine.blinkPanels(l, true, false);
            if (cleared[choice]) {
                if (gameMode == 3) {
                    GameEngine.findBonus();
                } else {
                    slotAnswers[activeSlot] = bonusTimer;
                    GameEngine.assignAnswers();
                }
                GameEngine.finishSlot(activeSlot);
                // This reads as (no slots left and mode 0) or mode 3, so mode 3 always goes on to
                // phase 3.
                if (GameEngine.remainingSlots() == 0 && gameMode == 0 || gameMode == 3) {
                    phase = 3;
                } else if (GameEngine.remainingSlots() != 0 && gameMode == 0) {
                    state = 6;
                }
            } else {
                GameEngine.stepAnimation(choice, l);
            }
        }
    }

    private static final void handleSelectInput() {
        if (phase == 2) {
            // The guessed digit wraps both ways within 0..9.
            if (keyPressed(3)) {
                if (bonusTimer == 9) {
                    bonusTimer = 0;
                } else {
                    ++bonusTimer;
                }
            }
            if (keyPressed(2)) {
                if (bonusTimer == 0) {
                    bonusTimer = 9;
                } else {
                    --bonusTimer;
                }
            }
            if (keyPressed(4) || keyPressed(5)) {
                dirty = false;
                // Mode 3 scores the guess at once: 750 for exact, otherwise the findBonus distance
                // score floored at 0.
                if (gameMode == 3) {
                    GameCanvas.setKeyLayout(menuLayout);
                    bonusActive = false;
                    dying = false;
                    if (jitter == bonusTimer) {
                        ammo = 750;
                    } else {
                        GameEngine.findBonus();
                        if (ammo < 0) {
                            ammo = 0;
                        }
                    }
                    GameEngine.markSlot(activeSlot, ammo);
                    GameEngine.finishSlot(activeSlot);
                    phase = 3;
                } else {
                    GameEngine.clearFlag(choice);
                    choice = GameEngine.scheduleSlot(10);
                    slotAnswers[activeSlot] = bonusTimer;
                    GameEngine.finishSlot(activeSlot);
                    if (GameEngine.remainingSlots() == 0) {
                        GameCanvas.setKeyLayout(menuLayout);
                        bonusActive = false;
                        dying = false;
                        GameEngine.assignAnswers();
                        phase = 3;
                    } else {
                        state = 6;
                    }
                }
            }
        }
    }

    private static final void findBonus() {
        int n = jitter;
        // search outward from the right count for the guessed value
        for (int i2 = 0; i2 <= Math.max(GameCanvas.abs(jitter - 0), GameCanvas.abs(jitter - 9)); ++i2) {
            int n2 = n;
            int n3 = n + 2 * (jitter - n);
            if (n2 == bonusTimer && n2 >= 0 || n3 == bonusTimer && n3 >= 0) {
                ammo = 750 - (jitter - n) * 250;
                return;
            }
            --n;
        }
    }

    /**
     * Each answered slot is marked with its distance from jitter. Unanswered slots hold -1, which
     * never matches because candidates must be >= 0, so those slots get no mark.
     */
    private static final void assignAnswers() {
        int[] arrn = slotAnswers;
        int n = arrn.length;
        for (int i2 = 0; i2 < n; ++i2) {
            ammo = 0;
            int n2 = jitter;
            int n3 = 0;
            while (n3 <= Math.max(GameCanvas.abs(jitter - 0), GameCanvas.abs(jitter - 9))) {
                int n4 = n2;
                int n5 = n2 + 2 * (jitter - n2);
                if (n4 == slotAnswers[i2] && n4 >= 0 || n5 == slotAnswers[i2] && n5 >= 0) {
                    GameEngine.markSlot((byte)i2, n3);
                    break;
                }
                --n2;
                ++n3;
            }
        }
    }

    /**
     * Releases one more object every lastInput ms; activeIdx counts the released ones, up to
     * objects.length.
     */
    private static final void advanceSpawn(long l) {
        if (activeIdx < objects.length) {
            if (stepTimer < lastInput) {
                stepTimer = (int)((long)stepTimer + l);
            } else {
                stepTimer = 0;
                ++activeIdx;
                // hitCount2 is 1..10, so 9 times in 10 the release pauses for 6000 ms when three
                // objects remain. Setting hitCount2 to 0 keeps later gaps at 100 ms, because "3
                // remaining" cannot recur.
                if (hitCount2 <= 9) {
                    if (objects.length - activeIdx == 3) {
                        lastInput = 6000;
                        hitCount2 = 0;
                    } else {
                        lastInput = 100;
                    }
                } else {
                    lastInput = 100;
                }
            }
        }
    }

    /**
     * Tests only the last row, which is the last object released. The margin is half the sprite
     * size, using tileFrame from the last group built.
     */
    private static final boolean lastInBounds() {
        if (objects[objects.length - 1][4] > -(tileFrame[2] / 2) && objects[objects.length - 1][4] < 240 + tileFrame[2] / 2 && objects[objects.length - 1][5] > -(tileFrame[3] / 2) && objects[objects.length - 1][5] < 299 + tileFrame[3] / 2) {
            return true;
        }
        return false;
    }

    private static final boolean anyInBounds() {
        int i2 = 0;
        while (i2 < objects.length) {
            if (objects[i2][4] > -(tileFrame[2] / 2) && objects[i2][4] < 240 + tileFrame[2] / 2 && objects[i2][5] > -(tileFrame[3] / 2) && objects[i2][5] < 299 + tileFrame[3] / 2) {
                return true;
            }
            ++i2;
        }
        return false;
    }

    /**
     * Advances one spawned object by velocity times the accumulated ms over 1000, taking back the
     * time used, as updateVelocity2 does. With velocity 30 and 100 ms, the step is 3.
     */
    public static final void moveObject(int n, long l) {
        int n2 = objects[n][0];
        int n3 = objects[n][1];
        int n4 = n2;
        int n5 = n3;
        int[] arrn = objects[n];
        arrn[2] = (int)((long)arrn[2] + l);
        arrn = objects[n];
        arrn[3] = (int)((long)arrn[3] + l);
        int n6 = n2 * objects[n][2] / 1000;
        int n7 = n3 * objects[n][2] / 1000;
        if (n4 != 0) {
            objects[n][2] -= (short)(n6 * 1000 / n4);
        } else {
            objects[n][2] = 0;
        }
        if (n5 != 0) {
            objects[n][3] -= (short)(n7 * 1000 / n5);
        } else {
            objects[n][3] = 0;
        }
        n2 = objects[n][4];
        objects[n][4] = n2 + n6;
        n2 = objects[n][5];
        objects[n][5] = n2 + n7;
    }

    private static final void loadLevel3(boolean bl) {
        if (bl) {
            GameEngine.loadImageSet(0);
            GameEngine.loadImages(new byte[]{0});
            GameEngine.prepareScene();
            GameEngine.cursor = Actor.obtainWithState(4, 1028, 0, 10, 2);
            GameEngine.cursor.setPosition(120, 275);
            GameCanvas.setProgress(20);
            GameEngine.player = Actor.obtainWithState(5, 1281, 0, 9, 2);
            GameEngine.player.setPosition(120, 111);
            GameCanvas.setProgress(30);
            ballSprite2 = Actor.obtainWithVariant(4, 1030 + (0 + (random.nextInt() & Integer.MAX_VALUE) % 4), 0);
            GameCanvas.setProgress(40);
            System.gc();
            if (gameMode != 3) {
                sprites = new Actor[3];
            } else {
                sprites = new Actor[6];
            }
            if (gameMode == 3) {
                GameEngine.initSprites(true);
            }
            GameCanvas.setProgress(90);
            GameEngine.loadMusic(13, "a13.mid");
            GameEngine.loadMusic(10, "a10.mid");
        }
        // In mode 3, sprites[0] and sprites[3] are filled only by initSprites on a true call. A
        // call with false needs an earlier call with true.
        activeCard = 0;
        if (gameMode == 3) {
            sprites[0].setPosition(jitter2, bottomHalf);
            sprites[3].setPosition(frameCounter2, groundY);
        }
    }

    /**
     * One level per 20 of distance from zero, starting at 1: 45 or -45 gives 3.
     */
    private static final int computeDifficulty(int n) {
        return 1 + GameCanvas.abs(n) / 20;
    }

}
