import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static game state, screen setup, sprite handling and painting for the menus.
 */
public final class GameEngine {
    public static Random random = new Random();
    public static int nextState;
    public static boolean paused;
    public static boolean soundEnabled;
    private static int frameCounter;
    public static boolean gameOver;
    private static byte levelIndex2;
    private static boolean loaded;
    public static boolean paused2;
    private static boolean flipping;
    public static boolean finished;
    private static int menuMode;
    private static boolean bonusActive;
    public static int barOffset;
    public static int digitWidth;
    public static int digitCount;
    public static int bottomY;
    public static int level;
    public static int currentValue;
    public static int lives;
    public static int bonus;
    public static int livesLeft;
    public static int count;
    public static int combo3;
    public static byte difficulty;
    public static byte gameMode;
    public static byte bonusType;
    private static byte defaultMode = 12;
    public static byte activeSlot;
    public static byte cardCount;
    public static int[] delayTable = { 50, 0 };
    public static int[] bonusPoints = { 50, 25, 10, 0 };
    public static long[] ammoCapacity;
    public static int elapsed;
    public static int delayMs = 500;
    public static byte[][] slotTable;
    public static byte[] costTable = new byte[] { 2, 2, 3, 3, 4, 3, 3, 2, 4,
            2, 2, 2, 3, 2 };
    public static Image logoImage;
    private static Image[][][] frameImages;
    private static boolean frozen;
    public static boolean animating;
    private static boolean animating2;
    public static Actor player;
    public static Actor cursor;
    private static Actor ballSprite;
    private static Actor ballSprite2;
    public static Actor cursor2;
    private static Actor leftPanel;
    private static Actor rightPanel;
    private static Actor listSprite;
    public static Actor topHud;
    public static Actor bottomHud;
    public static Actor navRight;
    public static Actor navLeft;
    public static Graphics bufferGraphics;
    private static boolean blinkOn;
    private static byte[] cardOrder2;
    private static int countA;
    private static int bestA;
    private static int bestB;
    private static int hitCount;
    private static int bonusTimer;
    private static int hitCount2;
    private static int lastInput;
    private static int bossSlot;
    private static int pauseTimer;
    private static boolean fadeOut;
    private static int hits;
    private static int lastTarget;
    private static boolean dirty2;
    public static int menuType;
    private static short selectedIndex;
    private static int itemCount;
    private static int leftMargin;
    public static int listTop;
    public static int bannerY;
    public static int bonusC;
    public static int bonusD;
    public static int bonusE;
    private static boolean hasTitle;
    private static boolean hasPanels;
    private static boolean hasOverlay;
    private static long elapsedTime;
    private static Actor activeSprite;
    private static boolean spritesReady;
    private static long waitTimer;
    private static long nextSpawnTime;
    public static int levelNo;
    public static byte lastMode;
    public static boolean compactLayout;
    public static int[][] menuLayout = new int[][] {
            { 4, 49, 50, 51, 52, 54, 55, 56, 57, 48, 42, 35 },
            { 5, 53, -21, 53, -20 }, { 6, -22 } };
    private static int[][] bonusLayout = new int[][] { { 2, -2, 52 },
            { 3, -5, 54 }, { 5, 53, -21, 53, -20 }, { 6, -22 } };
    public static int[][] altLayout = new int[][] { { 0, -1, 50 }, { 1, -6, 56 },
            { 2, -2, 52 }, { 3, -5, 54 }, { 5, -21, 53, 53, -20 }, { 6, -22 } };
    public static Image backgroundImage = null;
    public static Image overlayImage = null;

    /**
     * paused2 stays false while assets load, so painting is held back until the end.
     */
    public static final void enterIntro() {
        clearState();
        paused2 = false;

        GameCanvas.setPhase((byte) 0);
        GameCanvas.setProgress(10);

        resetState();
        GameCanvas.setProgress(30);
        GameCanvas.setProgress(50);

        GameCanvas.setProgress(60);

        prepareAssets(0, 2, false, true);

        GameCanvas.setProgress(80);

        if (bonusActive) {
            GameCanvas.applyLayout(bonusLayout);
        } else {
            GameCanvas.applyLayout(menuLayout);
        }
        GameCanvas.stopVibrate();

        nextState = menuMode;

        // A frameCounter of -1 means no track is started.
        if (frameCounter != -1) {
            startTrackOnce(frameCounter);
        }

        int index = 0;
        GameCanvas.setProgress(100);
        GameCanvas.endTransition();
        flipping = true;
        paused2 = true;
    }

    private static final void ensureSprites() {
        spritesReady = true;

        if (player == null) {
            player = Actor.obtainWithVariant(4, 1043, 0);
            player.sprite.start();
        }
        if (cursor == null) {
            cursor = Actor.obtainWithVariant(4, 1035, 0);
            cursor.sprite.start();
        }
        if (ballSprite == null) {
            ballSprite = Actor.obtainWithVariant(4, 1025, 0);
            ballSprite.sprite.start();
        }
        if (ballSprite2 == null) {
            ballSprite2 = Actor.obtainWithVariant(3, 768, 0);

            // This sprite is put into motion with play(), as updateTrain does when it leaves the
            // top. start() is used when it comes to rest there.
            ballSprite2.sprite.play();
        }
    }

    private static final void enterMenu(int type, byte levelIndex) {
        paused2 = false;

        menuType = type;

        GameCanvas.applyLayout(altLayout);
        GameCanvas.setProgress(5);

        setupPanels(0, 1);
        if (listSprite == null) {
            listSprite = Actor.obtainWithState(6, 1539, 0, 0, 0);
        }
        loadPanel(0);
        ensureNavIcons();
        GameCanvas.loadMusic(type);

        levelIndex2 = levelIndex;

        setMode(levelIndex);
        paused2 = true;
    }

    private static final void loadMenuScreen(int type, byte mode) {
        System.gc();

        paused2 = false;

        menuType = type;

        // Progress steps are reported only outside game phase 2. In phase 2 the only progress
        // values reported are 90 and 100.
        if (GameCanvas.gamePhase != 2) {
            GameCanvas.setPhase((byte) 0);
            GameCanvas.setProgress(0);
        }

        GameCanvas.applyLayout(altLayout);

        if (GameCanvas.gamePhase != 2) {
            GameCanvas.setProgress(5);
        }

        if (GameCanvas.gamePhase != 2) {
            GameCanvas.setProgress(10);
        }

        setupPanels(0, 1);
        setFrozen(true);
        setPaused(false);

        if (GameCanvas.gamePhase != 2) {
            GameCanvas.setProgress(15);
        }

        if (GameCanvas.gamePhase != 2) {
            GameCanvas.setProgress(30);
        }

        // Menu type 2 runs without the moving sprites.
        if (menuType != 2) {
            ensureSprites();
            setFlags(true, false, false);
        }

        if (GameCanvas.gamePhase != 2) {
            GameCanvas.setProgress(40);
        }

        loadPanel(0);
        loadPanel(1);

        if (GameCanvas.gamePhase != 2) {
            GameCanvas.setProgress(50);
        } else {
            GameCanvas.setProgress(90);
        }
        if (listSprite == null) {
            listSprite = Actor.obtainWithState(6, 1539, 0, 0, 0);
        }

        ensureNavIcons();

        if (GameCanvas.gamePhase != 2) {
            GameCanvas.setProgress(55);
        }

        if (GameCanvas.gamePhase != 2) {
            GameCanvas.setProgress(95);
        }

        // Play music
        if (type == 1) {
            startMusic(0, "a0.mid");
        }
        GameCanvas.loadMusic(type);

        setMode(mode);

        GameCanvas.setProgress(100);
        try {
            // If the background fails to load, its field keeps its previous value and the overlay
            // is not attempted. The error is swallowed and the screen opens anyway.
            backgroundImage = Image.createImage("/x.png");
            overlayImage = Image.createImage("/w.png");
        } catch (Exception e) {
        }

        GameCanvas.endTransition();
        paused2 = true;
        System.gc();
    }

    public static final void resetState() {
        releaseSprites();
        clearImages();
    }

    private static final void releaseSprites() {
        setFlags(false, false, false);

        listSprite = releaseSlot(listSprite);
        // Menu type 2 keeps the four moving sprites. loadMenuScreen does not obtain them for that
        // type either, so they live only while the other menu types run.
        if (menuType != 2) {
            spritesReady = false;
            activeSprite = null;
            player = releaseSlot(player);
            cursor = releaseSlot(cursor);
            ballSprite = releaseSlot(ballSprite);
            ballSprite2 = releaseSlot(ballSprite2);
        }

        clearPanels();
        freeHudSprites();

        if (menuType == 1)
        {
            GameCanvas.releasePlayer();
        }
        playSoundEffect(0);
    }

    public static final void updateHud() {
        if (topHud == null) {
            topHud = Actor.obtainWithState(6, 1537, 0, 3, 0);
        }
        if (bottomHud == null) {
            bottomHud = Actor.obtainWithState(6, 1537, 0, 2, 0);
        }
        // The two HUD sprites sit one quarter and three quarters of the way down bonusC, below
        // bannerY.
        topHud.setPosition(228, bannerY + bonusC / 4);
        bottomHud.setPosition(228, bannerY + 3 * bonusC / 4);
    }

    public static final void ensureNavIcons() {
        if (navRight == null)
            navRight = Actor.obtainWithState(6, 1537, 0, 1, 0);
        if (navLeft == null)
            navLeft = Actor.obtainWithState(6, 1537, 0, 0, 0);
    }

    public static final void stopCountdown() {
        if (menuType == 1) {
            if (GameCanvas.hintStage == 8 || GameCanvas.hintStage == 9
                    || GameCanvas.hintStage == 10 || GameCanvas.hintStage == 6) {
                paused = false;
                soundEnabled = false;
                updateMusic();
            }
        }
    }

    /** reset images */
    private static final void clearImages() {
        backgroundImage = null;
        overlayImage = null;
    }

    private static final void clearPanels() {
        leftPanel = releaseSlot(leftPanel);
        rightPanel = releaseSlot(rightPanel);
    }

    public static final void freeHudSprites() {
        topHud = releaseSlot(topHud);
        bottomHud = releaseSlot(bottomHud);
        navRight = releaseSlot(navRight);
        navLeft = releaseSlot(navLeft);
    }

    private static final void paintActiveSprite(Graphics g) {
        if (paused2) {
            if (menuType == 1) {
                // This stage list must match the one in updateSprites, or a sprite would be drawn
                // without being moved, or moved without being drawn.
                if (GameCanvas.hintStage == 0
                        || GameCanvas.hintStage == 3
                        || GameCanvas.hintStage == 4
                        || GameCanvas.hintStage == 8
                        || GameCanvas.hintStage == 12
                        || GameCanvas.hintStage == 13
                        || GameCanvas.hintStage == 14) {
                    if (activeSprite != null) {
                        if (activeSprite == ballSprite2) {
                            // The vertical sprite is clipped to end 7 pixels above the panel's
                            // bottom edge, so it does not show below the panel. The full 240 x 299
                            // clip is restored afterwards for the other paints.
                            g.setClip(0, 0, lives, listTop + bonus - 7);
                        }
                        activeSprite.draw(g);
                        if (activeSprite == ballSprite2) {
                            g.setClip(0, 0, 240, 299);
                        }
                    }
                }
            }
        }
    }

    public static final void setMode(byte stage) {
        GameCanvas.hintStage = stage;
        GameCanvas.setScene(stage);
    }

    private static final void updateSprites(long delta) {
        if (hasPanels) {
            // Only the panel that is currently selected is animated.
            if (selectedIndex == 0) {
                leftPanel.update(delta);
            } else {
                rightPanel.update(delta);
            }
        }

        if (hasTitle) {
            listSprite.update(delta);
        }

        if (hasOverlay) {
            cursor2.update(delta);
        }

        // Music and the sprite animation run only in menu type 1.
        if (menuType == 1) {
            updateMusic();
            if (paused) {
                // The delta is summed while paused is set. After 31000 ms in total, paused is
                // cleared and soundEnabled is set.
                elapsedTime += delta;
                if (elapsedTime >= 31000L) {
                    paused = false;
                    soundEnabled = true;
                }
            }

            // Under next state 17 at hint stage 10, the menu update replaces the sprite update for
            // this frame.
            if (nextState == 17) {
                if (GameCanvas.hintStage == 10) {
                    GameCanvas.updateMenu(delta);
                    return;
                }
            }
            if (spritesReady) {
                if (GameCanvas.hintStage == 0
                        || GameCanvas.hintStage == 3
                        || GameCanvas.hintStage == 4
                        || GameCanvas.hintStage == 8
                        || GameCanvas.hintStage == 12
                        || GameCanvas.hintStage == 13
                        || GameCanvas.hintStage == 14) {
                    updateTrain(delta);
                }
            }
        }
    }

    private static final void updateTrain(long delta) {
        // The first update after the sprite slot is cleared spawns one before anything is moved.
        if (activeSprite == null) {
            spawnSprite();
        }

        // Sprites stand still while a transition is running.
        if (!GameCanvas.transitionActive) {
            activeSprite.update(delta);
            // the vertical sprite rises to the list top, waits there, then leaves downwards
            if (activeSprite == ballSprite2) {
                // listTop - -18 is listTop + 18. A rising vertical sprite that passes this line is
                // pinned there with zero speed. It then waits until waitTimer exceeds
                // nextSpawnTime, gets a downward speed and leaves. Once it is below 317 while
                // moving down, a new sprite is spawned.
                if (activeSprite.y < listTop - -18 && activeSprite.speedY < 0) {
                    activeSprite.y = (short) (listTop - -18);
                    activeSprite.speedY = 0;
                    activeSprite.sprite.start();
                } else if (activeSprite.y == listTop - -18
                        && activeSprite.speedY == 0) {
                    waitTimer += delta;
                    if (waitTimer > nextSpawnTime) {
                        activeSprite.speedY = (short) (GameCanvas
                                .abs(random.nextInt() % 10) + 10);
                        activeSprite.sprite.play();
                    }
                } else if (activeSprite.y > 317
                        && activeSprite.speedY > 0) {
                    spawnSprite();
                }
            } else {
                // Horizontal sprites are replaced once they are more than 120 pixels beyond either
                // edge of the 240-wide screen. Spawn positions stay inside this band, so a fresh
                // sprite is never replaced at once.
                if (activeSprite.x < -120 || activeSprite.x > 360) {
                    spawnSprite();
                }
            }
        }
    }

    private static final void spawnSprite() {
        // Masking off the sign bit makes the random value non-negative before the modulus, so kind
        // is always 0 to 3. The same masking keeps each variant within its two values.
        byte kind = (byte) (0 + (random.nextInt() & 0x7fffffff) % 4);

        byte variant;

        int index = 0;
        // paused2 gates every paint method, so nothing is drawn while the sprite fields are half
        // updated. It is set back once the new sprite is complete.
        paused2 = false;

        switch (kind)
            {
            case 0:
                variant = (byte) (0 + (random.nextInt() & 0x7fffffff) % 2 + 0);
                player.sprite.setFrame(variant);
                player.setPosition(
                        (short) (GameCanvas.abs(random.nextInt() % 120) + 240),
                        (short) (GameCanvas.abs(random.nextInt() % 149) + 74));
                player.speedX = (short) (GameCanvas.abs(random.nextInt() % 10) + 15);
                if (variant == 1) {
                    // The flipped variant mirrors the start x about 240, so 240 + k becomes -k.
                    // The sprite starts off the left edge and keeps its positive speed. The other
                    // variant starts off the right edge with the speed negated.
                    player.x = (short) ((player.x - 240) * -1);
                } else {
                    player.speedX = (short) (player.speedX * -1);
                }
                activeSprite = player;
                animating = false;
                break;

            case 1:
                variant = (byte) (0 + (random.nextInt() & 0x7fffffff) % 2 + 3);
                cursor.sprite.setFrame(variant);
                cursor.setPosition(
                        (short) (GameCanvas.abs(random.nextInt() % 120) + 240),
                        (short) (GameCanvas.abs(random.nextInt() % 149) + 74));
                cursor.speedX = (short) (GameCanvas.abs(random.nextInt() % 10) + 15);
                if (variant == 3) {
                    cursor.x = (short) ((cursor.x - 240) * -1);
                } else {
                    cursor.speedX = (short) (cursor.speedX * -1);
                }
                activeSprite = cursor;
                animating = false;
                break;

            case 2:
                variant = (byte) (0 + (random.nextInt() & 0x7fffffff) % 2 + 31);
                ballSprite.sprite.setFrame(variant);
                ballSprite.setPosition(
                        (short) (GameCanvas.abs(random.nextInt() % 120) + 240),
                        299);
                ballSprite.speedX = (short) (GameCanvas.abs(random.nextInt() % 10) + 15);
                if (variant == 32) {
                    ballSprite.x = (short) ((ballSprite.x - 240) * -1);
                } else {
                    ballSprite.speedX = (short) (ballSprite.speedX * -1);
                }
                activeSprite = ballSprite;
                // Only this sprite sets animating, which makes the layout paint the panel first
                // and the sprite on top of it. The other sprites are painted behind the panel.
                animating = true;
                break;

            case 3:
                // The vertical sprite restarts its wait at the top, with a wait time of 1000 ms
                // plus a random offset from the 2000 modulus.
                waitTimer = 0L;
                nextSpawnTime =
                        GameCanvas.absLong(random.nextLong() % 2000L) + 1000L;
                ballSprite2.sprite.setFrame(15);
                ballSprite2.setPosition(120,
                        (short) (GameCanvas.abs(random.nextInt() % 149) + 354));
                ballSprite2.speedY = (short) ((GameCanvas
                        .abs(random.nextInt() % 10) + 10) * -1);
                activeSprite = ballSprite2;
                animating = false;
                break;

            default:
                break;
            }

        paused2 = true;
    }

    private static final void setMuteState(boolean on) {
        if (!on) {
            paused = false;
            stopMusic();
        }
        GameCanvas.playerEnabled = on;

        if (on && menuType == 1) {
            if (!soundEnabled) {
                paused = false;
                updateMusic();
            }
        }

        refreshState();
    }

    private static final void setFadeState(boolean over) {
        gameOver = over;
        GameCanvas.vibrate2(1000L);
        refreshState();
    }

    private static final void stopAndClear() {
        clearState();
        GameCanvas.initSpinState();
        GameCanvas.initLevel();
    }

    private static final void refreshLayout() {
        resetFlags();
        refreshAll();
    }

    private static final void startGame() {
        clearState();
        if (menuType == 2)
            resetMode();

        difficulty = 1;
        gameMode = 3;
        bonusType = 1;
        activeSlot = 0;
        cardCount = 1;
        resetLayout();
        resetBoard();
        nextState = 11;
        // Sprites and images are released after the next state is chosen.
        resetState();
    }

    private static final void checkAllUnlocked() {
        loaded = checkReady();
        if (loaded) {
            setMode((byte) 2);
        }
    }

    private static final void startBonus() {
        clearState();
        // menuMode 12 matches defaultMode, the only value under which resetMode runs here and in
        // shutdownMenu.
        if (menuMode == 12) {
            resetMode();
        }
        paused = false;
        soundEnabled = false;

        levelNo = 1;
        lastMode = 0;
        nextState = 16;
    }

    private static final void shutdownMenu() {
        paused2 = false;
        if (menuMode == 12) {
            resetMode();
        }
        stopPlaying();
        MidletApp.shutdown();
    }

    private static final void paintTopRow(Graphics g) {
        drawPanel(g, 0, leftMargin, listTop, lives, bonus);
        // The vertical text offset depends on how many lines the value wraps to: two lines, or any
        // other count.
        if (digitCount == 2) {
            GameCanvas.drawWrapped(g, currentValue, leftMargin + 9,
                    listTop + 7 + digitWidth * 2 + 2, lives - 18, bonus, 0, 17);
        } else {
            GameCanvas.drawWrapped(g, currentValue, leftMargin + 9,
                    listTop + 7 + (digitWidth * 5 + 4) / 2, lives - 18,
                    bonus, 0, 17);
        }
    }

    private static final void paintBottomRow(Graphics g) {
        drawPanel(g, 0, leftMargin, listTop, lives, bonus);
        if (menuType == 0) {
            GameCanvas.drawImageGrid(g,
                    GameCanvas.indexTable[selectedIndex],
                    leftMargin + lives / 2, // x
                    listTop + (bonus - digitWidth) / 2, // y
                    17); // anchor
        } else {
            GameCanvas.drawImageGrid(g,
                    GameCanvas.indexTable[selectedIndex],
                    leftMargin + lives / 2, // x
                    listTop + 7 + (digitWidth * 5 + 4) / 2, // y
                    17); // anchor
        }
    }

    /**
     * The panel row is painted before or after the moving sprite depending on animating, which
     * decides which of the two appears in front.
     */
    private static final void paintLayoutA(Graphics g, short[] state) {
        if (paused2) {
            g.setClip(0, 0, 240, 299);
            if (animating) {
                paintTopRow(g);
            }
            paintActiveSprite(g);
            if (!animating) {
                paintTopRow(g);
            }
            navRight.draw(g);
            navLeft.draw(g);
        }
        GameCanvas.paintTransition(g, false);
    }

    private static final void paintTrainScene(Graphics g, short[] state) {
        if (paused2) {
            g.setClip(0, 0, 240, 299);
            ballSprite2.sprite.draw(g, 120, 149
                    - Math.min(240, 299) / 4 - -18);
            drawPanel(g, 0, 60 - Math.min(240, 299) / 4,
                    (299 - Math.min(240, 299) / 2) / 2,
                    Math.min(240, 299) / 2,
                    Math.min(240, 299) / 2);
            drawPanel(g, 1, 180 - Math.min(240, 299) / 4,
                    (299 - Math.min(240, 299) / 2) / 2,
                    Math.min(240, 299) / 2,
                    Math.min(240, 299) / 2);
            // Shift binds more loosely than minus, so this is (240 - lives) / 2, which centres the
            // row horizontally.
            drawPanel(g, 0, 240 - lives >> 1, 209
                    + (bottomY - 149 - 60 - 30) / 2, lives, 30);
            GameCanvas.drawLine(g, currentValue, 120, 209
                    + (bottomY - 149 - 60) / 2, 3);
            leftPanel.draw(g);
            // The right panel is clipped to its own area, then the full clip is restored for the
            // list sprite.
            g.setClip(129, 96, 102, 106);
            rightPanel.draw(g);
            g.setClip(0, 0, 240, 299);
            listSprite.draw(g);
        }
    }

    private static final void paintInfoRow(Graphics g, short[] state) {
        if (paused2) {
            g.setClip(0, 0, 240, 299);
            drawPanel(g, 0, leftMargin, listTop, lives, bonus);
            if (digitCount == 1) {
                GameCanvas.drawWrapped(g, level, leftMargin + 9, listTop
                        + (bonus - 4) / 2, lives - 18, bonus, 0, 3);
            } else if (digitCount == 2) {
                GameCanvas.drawWrapped(g, level, leftMargin + 9, listTop
                        + (bonus - 4) / 2 - barOffset, lives - 18, bonus, 0,
                        17);
            } else {
                GameCanvas.drawWrapped(g, level, leftMargin + 9,
                        listTop + 7, lives - 18, bonus, 0, 17);
            }
            navRight.draw(g);
            navLeft.draw(g);
        }
    }

    private static final void paintLayoutB(Graphics g, short[] state) {
        if (paused2) {
            g.setClip(0, 0, 240, 299);
            if (animating) {
                paintBottomRow(g);
            }
            paintActiveSprite(g);
            if (!animating) {
                paintBottomRow(g);
            }
            navRight.draw(g);
            navLeft.draw(g);
        }
        GameCanvas.paintTransition(g, false);
    }

    private static final void paintEffects(Graphics g, short[] state) {
        if (paused2) {
            GameCanvas.paintBackdrop(g);
        }
        GameCanvas.paintTransition(g, false);
    }

    private static final void paintOverlay(Graphics g, short[] state) {
        if (paused2) {
            GameCanvas.paintScore(g);
        }
        GameCanvas.paintTransition(g, false);
    }

    private static final void updateSelection(int which) {
        // Selection 0 marks the setting as on. Argument 0 reflects playerEnabled, and argument 1
        // reflects gameOver.
        if (which == 0) {
            if (GameCanvas.playerEnabled) {
                selectedIndex = 0;
            } else {
                selectedIndex = 1;
            }
        }
        if (which == 1) {
            if (gameOver) {
                selectedIndex = 0;
            } else {
                selectedIndex = 1;
            }
        }
    }

    private static final void layoutRowMenu(short[] state) {
        paused2 = false;

        compactLayout = true;
        setFrozen(true);

        if (menuType == 0) {
            if (GameCanvas.hintStage == levelIndex2) {
                setPaused(false);
            } else {
                setPaused(true);
            }
            setFlags(true, false, false);
            if (GameCanvas.hintStage == 1) {
                updateSelection(0);
            }
            if (GameCanvas.hintStage == 2) {
                updateSelection(1);
            }
        } else if (menuType == 1) {
            setFlags(true, false, false);
            selectedIndex = 0;
            if (GameCanvas.hintStage == 13) {
                updateSelection(0);
            }
            if (GameCanvas.hintStage == 14) {
                updateSelection(1);
            }
            if (GameCanvas.hintStage == 0) {
                setPaused(false);
            } else {
                setPaused(true);
            }
        } else if (menuType == 2) {
            setFlags(true, false, false);
            if (GameCanvas.hintStage == 0) {
                setPaused(false);
            } else {
                setPaused(true);
            }
            selectedIndex = 0;
            if (GameCanvas.hintStage == 9) {
                updateSelection(0);
            }
            if (GameCanvas.hintStage == 10) {
                updateSelection(1);
            }
        }

        state[1] = selectedIndex;

        // entries are stored as triples after two header values
        itemCount = GameCanvas.baseScores[GameCanvas.currentSpriteIndex].length - 2;
        itemCount /= 3;
        if (menuType == 2 && GameCanvas.hintStage == 0) {
            // In menu type 2 at hint stage 0, the last two entries are hidden when difficulty is
            // 0, or when difficulty is 1 and bonusType is not 1.
            if ((difficulty == 1 && bonusType != 1) || difficulty == 0) {
                itemCount -= 2;
            }
        }
        leftMargin = 18;
        // Panel height grows with digitWidth: with digitWidth 10 it is 58. listTop then centres
        // the panel between y 157 and bottomY; with bottomY 299 that gives 157 + 42 = 199.
        bonus = 4 * digitWidth + 4 + 14;
        listTop = 157 + (bottomY - 157 - bonus) / 2;
        // The panel keeps an 18-pixel margin on each side of the 240-wide screen, leaving a width
        // of 204.
        lives = 240 - 2 * leftMargin;

        // The nav icons sit at x 10 and 230, three quarters of the way down the panel.
        navLeft.setPosition(10, listTop + bonus * 3 / 4 - 1);
        navRight.setPosition(230,
                listTop + bonus * 3 / 4 - 1);

        currentValue = state[state[1] * 3 + 2];

        digitCount = GameCanvas.countWrappedLines(
                currentValue, lives - 18);
        paused2 = true;
    }

    private static final void layoutSpriteMenu(short[] state) {
        paused2 = false;
        compactLayout = false;

        setFrozen(true);
        setPaused(true);
        setFlags(true, true, false);

        itemCount = GameCanvas.baseScores[GameCanvas.currentSpriteIndex].length - 2;
        itemCount /= 3;

        selectedIndex = 0;

        state[1] = selectedIndex;

        currentValue = state[state[1] * 3 + 2];
        lives = maxWidth(state);

        clearPanels();

        // Only hint stages 1 and 2 create the two panels that the lines below use. clearPanels has
        // just released any previous ones.
        if (GameCanvas.hintStage == 1) {
            leftPanel = Actor.obtainWithState(7, 1792, 0, 7, 2);
            rightPanel = Actor.obtainWithState(7, 1792, 1, 8, 2);
        } else if (GameCanvas.hintStage == 2) {
            leftPanel = Actor.obtainWithState(7, 1792, 2, 2, 2);
            rightPanel = Actor.obtainWithState(7, 1792, 3, 3, 2);
        }

        ballSprite2.sprite.setFrame(15);
        listSprite.setPosition(60, 209);
        leftPanel.sprite.start();
        leftPanel.setPosition(60, 152);
        rightPanel.sprite.start();
        rightPanel.setPosition(180, 152);
        paused2 = true;
    }

    private static final void layoutCountMenu(short[] state) {
        paused2 = false;
        compactLayout = false;

        if (GameCanvas.hintStage == 20) {
            selectedIndex = 12;
        } else {
            selectedIndex = defaultMode;
        }
        state[1] = selectedIndex;
        int index = 0;
        // level is 98 plus the costs of every entry before the selection. With the default
        // selection 12 that is 98 + 32 = 130. The selection must not exceed costTable's length of
        // 14, which is also the item count.
        level = 98;
        for (; index < selectedIndex; index++) {
            level += costTable[index];
        }
        itemCount = 14;
        // Panel height for this menu is 3 * barOffset + 30.
        bonus = 3 * barOffset + 16 + 14;
        if (GameCanvas.hintStage == 20) {
            listTop = 108;
        } else {
            listTop = 108;
        }
        leftMargin = 18;
        lives = 240 - 2 * leftMargin;
        digitCount = GameCanvas.countWrappedLines(level, lives - 18);
        navLeft.setPosition(10, listTop + bonus / 2 - 0);
        navRight.setPosition(230, listTop + bonus / 2 - 0);
        paused2 = true;
    }

    // standard menu
    private static final void layoutStandard(short[] state) {
        paused2 = false;
        compactLayout = true;

        setFrozen(true);
        if (menuType != 0) {
            setPaused(true);
        } else {
            setPaused(false);
        }

        setFlags(true, false, false);

        selectedIndex = 0;

        state[1] = selectedIndex;
        // A menu of type 0 with a single index entry switches straight to mode 1.
        if (menuType == 0 && GameCanvas.indexTable.length == 1) {
            setMode((byte) 1);
        }
        leftMargin = 18;
        bonus = 4 * barOffset + 20 + 14;
        listTop = 157 + (bottomY - 157 - bonus) / 2;
        lives = 240 - 2 * leftMargin;

        if (menuType == 0) {
            // Menu type 0 centres the nav icons on the panel; the other types place them three
            // quarters of the way down.
            navLeft.setPosition(10, listTop + (bonus - 1) / 2);
            navRight.setPosition(230,
                    listTop + (bonus - 1) / 2);
        } else {
            navLeft.setPosition(10, listTop + bonus * 3 / 4 - 1);
            navRight.setPosition(230,
                    listTop + bonus * 3 / 4 - 1);
        }

        paused2 = true;
    }

    private static final void exitMenu(short[] state) {
        compactLayout = false;
        setFlags(false, false, false);
        setPaused(true);

        GameCanvas.releaseResources();
    }

    private static final void finishMenu(short[] state) {
        paused2 = false;
        compactLayout = false;
        setPaused(true);
        setFlags(false, false, false);

        GameCanvas.loadResources();

        paused2 = true;
    }

    /**
     * Step 0 leaves the selection and the derived values untouched. Otherwise the step is applied
     * repeatedly until it lands on an entry that may be chosen. itemCount must be positive, or the
     * modulus throws ArithmeticException.
     */
    private static final void moveSelection(short[] state, int step, int extra) {
        if (step != 0) {
            selectedIndex = state[1];
            do {
                selectedIndex += step;
                // wrap around
                selectedIndex %= itemCount;
                // Java's % keeps the sign of the dividend. Stepping -1 from 0 with 4 items gives
                // -1, and adding itemCount turns that into 3, the last entry.
                if (selectedIndex < 0) {
                    selectedIndex += itemCount;
                }
                // skip the entry that stays unavailable until loaded
            } while ((menuType == 1 && GameCanvas.hintStage == 8
                    && !loaded && selectedIndex == 1)
                    || (menuType == 2 && GameCanvas.hintStage == 0
                            && !loaded && selectedIndex == 5));

            state[1] = selectedIndex;

            // state holds two header values followed by one triple per entry, and state[1] is the
            // selection. The third value of entry n sits at n * 3 + 2, so selection 2 reads
            // state[8].
            currentValue = state[state[1] * 3 + 2];
            digitCount =
                    GameCanvas.countWrappedLines(currentValue, lives
                            - 18);
        }
    }

}
