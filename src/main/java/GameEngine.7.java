import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine {
    public static Random random = new Random();
    public static boolean paused;
    public static boolean soundEnabled;
    public static boolean gameOver;
    public static boolean inputLocked;
    private static boolean running = true;
    private static byte levelIndex2;
    private static boolean loaded;
    public static boolean paused2;
    private static boolean flipping;
    public static boolean finished;
    private static boolean bonusActive;
    public static int barOffset;
    public static int lineHeight;
    public static int lineCount;
    public static int bonusPoints2;
    public static int level;
    public static int lives;
    public static int panelHeight;
    public static int combo2;
    public static int mode;
    public static int count;
    public static int combo3;
    public static byte difficulty;
    public static byte gameMode;
    public static byte activeSlot;
    public static byte choice3;
    public static byte cardCount;
    public static int[] delayTable;
    public static int[] bonusPoints;
    public static long[] timers;
    public static int elapsed;
    public static int delayMs;
    public static byte[] playerOrder;
    public static boolean[] cardRevealed;
    public static boolean[] bonusLevels;
    private static int frameTicks;
    public static int state;
    public static int ammo;
    public static boolean animating;
    public static boolean dying;
    private static boolean animating2;
    public static Actor player;
    public static Actor cursor;
    private static int[] positions2;
    private static Image groundImage;
    private static int accumX;
    private static int accumY;
    private static int roundLimit;
    private static int pauseTimer;
    private static int cooldown;
    public static int scrollSpeed;
    public static int activeCard;
    private static int turnIndex;
    private static int lastSlot;
    private static int baseSpeed;
    private static int mainTimer;
    private static int pointsTimer;
    private static int messageTimer;
    private static int imageX;
    private static int imageY;
    private static int hintX;
    private static int hintY;
    private static int offsetX;
    private static int offsetY;
    private static int phase;
    private static int subState;
    private static Animation[][] animations;
    public static Actor[] cardArray;
    private static byte[] cardSlot;
    private static byte[][] slotCards;
    private static int startY;
    private static int[] targetY;
    private static byte[] cardOrder2;
    private static int phaseTime;
    private static int moveStartY;
    private static int maxSpriteHeight;
    private static boolean[] activeFlags;
    private static int elapsedLeft2;
    private static int baseY2;
    private static Image[][] cardImages;
    public static boolean dirty;
    public static boolean paused3;
    private static int[] flipTimes;
    private static boolean[] cleared;
    public static Actor[] levelSprites;
    public static byte levelIndex;
    private static int bonusChoice;
    public static byte keyDirection;
    public static int[][] menuLayout;
    private static int[][] bonusLayout;

    /**
     * This gives the starting ammo for the round. Mode 1 asks getModePoints, and any unknown mode
     * gets 850.
     */
    private static final int getStepDelay() {
        switch (gameMode) {
            case 0: {
                return 1000;
            }
            case 1: {
                return GameEngine.getModePoints();
            }
            case 2: {
                return 1000;
            }
            default: {
                return 850;
            }
        }
    }

    /**
     * Mode 3 passes 25 where modes 0 and 2 pass 50. Mode 1 keeps pointsTimer at -1 from the round
     * setup, so the points timer is neither stepped nor read.
     */
    private static final void updateChoice() {
        switch (gameMode) {
            case 0: {
                pointsTimer = GameEngine.allocSlot(ammo, true, 50, 1, 0);
                break;
            }
            case 2: {
                pointsTimer = GameEngine.allocSlot(ammo, true, 50, 1, 0);
                break;
            }
            case 3: {
                pointsTimer = GameEngine.allocSlot(ammo, true, 25, 1, 0);
                break;
            }
        }
    }

    private static final void drawRound2(Graphics graphics) {
        GameEngine.drawCheckers(graphics, 80, 59, 0, 16751848, 16747488);
        if (state != 8) {
            player.draw(graphics, imageX + offsetX, imageY + offsetY);
            if (animating) {
                if (cursor != null) {
                    cursor.draw(graphics, imageX, imageY);
                }
                if (pointsTimer >= 0) {
                    // While animating, ammo mirrors the points timer. Reaching 0 ends the round at
                    // line 279.
                    ammo = flipTimes[pointsTimer];
                }
                GameEngine.drawValue(graphics, ammo, hintX, hintY, 33, 0);
            }
        }
    }

    private static final void updateRound2(long l) {
        if (state == 5 && (GameEngine.isFlagSet(4) || GameEngine.isFlagSet(5))) {
            GameEngine.stopMusic();
            MainCanvas.stopVibrate();
            // Mode 1 waits in state 8 under the bonus key layout until keyDirection 3 is confirmed
            // with flag 4 or 5.
            if (gameMode == 1) {
                dirty = true;
                state = 8;
                MainCanvas.setKeyLayout(bonusLayout);
                bonusActive = true;
                return;
            }
            GameEngine.clearSlot(activeSlot);
            if (animating) {
                if (gameMode == 2) {
                    GameEngine.markSlot(choice3, ammo);
                } else {
                    GameEngine.setPlayerSlot(activeSlot, ammo);
                }
                GameEngine.showOutcome(10);
            } else {
                GameEngine.showOutcome(13);
            }
            if (GameEngine.countSlots() > 0) {
                GameEngine.showBanner(46, -1);
            }
            state = 6;
            return;
        }
        if (state == 8) {
            if (keyDirection == 3 && (GameEngine.isFlagSet(5) || GameEngine.isFlagSet(4))) {
                MainCanvas.setKeyLayout(menuLayout);
                bonusActive = false;
                dirty = false;
                MainCanvas.stopVibrate();
                activeSlot = GameEngine.slotOf(levelSprites[levelIndex]);
                if (animating) {
                    GameEngine.showOutcome(10);
                    GameEngine.setPlayerSlot(activeSlot, ammo);
                    GameEngine.startCard((int) activeSlot, -1);
                    if (GameEngine.countSlots() == 2) {
                        GameEngine.clearSlot(activeSlot);
                        activeSlot = GameEngine.advanceSlot(activeSlot);
                        GameEngine.setPlayerSlot(activeSlot, GameEngine.randomBonus());
                    }
                } else {
                    GameEngine.showOutcome(13);
                    GameEngine.setPlayerSlot(activeSlot, GameEngine.randomBonus());
                    if (GameEngine.countSlots() > 2) {
                        GameEngine.awardCard((int) activeSlot, -1);
                    } else {
                        GameEngine.clearSlot(activeSlot);
                        activeSlot = GameEngine.advanceSlot(activeSlot);
                        GameEngine.setPlayerSlot(activeSlot, ammo);
                        GameEngine.startCard((int) activeSlot, -1);
                    }
                }
                GameEngine.clearSlot2(levelSprites[levelIndex]);
                GameEngine.clearSlot(activeSlot);
                state = 6;
                return;
            }
        }
        if (state == 2) {
            animating = false;
            GameEngine.clearAllFlags();
            mainTimer = -1;
            pointsTimer = -1;
            inputLocked = false;
            pauseTimer = 0;
            dying = true;
            animating2 = false;
            // sometimes pick a second at which the round pauses
            if ((gameMode == 3 || gameMode == 0) && roundLimit > 1 && MainCanvas.abs(random.nextInt() % 100) <= 30) {
                // This uses roundLimit from the previous round, because line 225 replaces it
                // afterwards. abs of a remainder gives 0..roundLimit-2, so a limit of 5 yields
                // 0..3. A result of 0 means no pause, because line 248 needs pauseTimer > 0.
                pauseTimer = MainCanvas.abs(random.nextInt() % (roundLimit - 1));
            }
            roundLimit = GameEngine.randomTenValue();
            // flipTimes[mainTimer] is read as whole seconds elapsed, compared with roundLimit.
            mainTimer = GameEngine.allocSlot(0, false, 1, 1000, roundLimit);
            ammo = GameEngine.getStepDelay();
            GameEngine.updateChoice();
            player.animation.setSequence(8);
            cursor.animation.setSequence(6);
            if (gameMode == 1) {
                GameEngine.drawBoard(bonusChoice);
            }
        }
        if (state == 5) {
            if (!inputLocked && !animating2 && (difficulty == 1 && gameMode == 3 || difficulty == 0 && gameMode == 0 || difficulty == 0 && gameMode == 1)) {
                // The argument is the remaining round time in milliseconds, since
                // flipTimes[mainTimer] counts seconds. For example, a limit of 7 with 2 elapsed
                // gives 5000. This runs only for the listed difficulty and mode pairs, and never
                // while input is locked or the round is paused.
                MainCanvas.vibrate(1000 * (roundLimit - flipTimes[mainTimer]));
            }
            GameEngine.stepAnimation(mainTimer, l);
            if (dying) {
                // The remainder of 5 gives a shake of -4..4 pixels in each axis.
                offsetX = random.nextInt() % 5;
                offsetY = random.nextInt() % 5;
            } else {
                offsetX = 0;
                offsetY = 0;
            }
            if (!animating) {
                // The round pauses once, when the second counter equals pauseTimer.
                if (!animating2 && pauseTimer > 0 && flipTimes[mainTimer] == pauseTimer) {
                    animating2 = true;
                    dying = false;
                    player.animation.pause();
                    MainCanvas.stopVibrate();
                }
                // The pause lasts until the counter reaches pauseTimer + 1. For example, with
                // pauseTimer 3 it pauses at 3 and resumes at 4, because 4000 - 500 = 3500 > 3000.
                if (animating2 && flipTimes[mainTimer] * 1000 - 500 > pauseTimer * 1000) {
                    animating2 = false;
                    pauseTimer = 0;
                    dying = true;
                    player.animation.resume();
                    player.animation.setSequence(8);
                }
                // The finished timer stops the round only outside a pause.
                if (!animating2 && cleared[mainTimer]) {
                    MainCanvas.stopVibrate();
                    animating = true;
                    player.animation.pause();
                    player.animation.setFrozen(true);
                    cursor.animation.play();
                    dying = false;
                }
            }
            if (animating) {
                // hintY moves up 2 pixels per update and stops at 98 or below.
                if (hintY > 98) {
                    hintY -= 2;
                }
                if (pointsTimer >= 0) {
                    GameEngine.stepAnimation(pointsTimer, l);
                }
                player.update(l);
                cursor.update(l);
                if (ammo == 0) {
                    // Running out of ammo ends the round with outcome 13.
                    GameEngine.clearSlot(activeSlot);
                    if (gameMode == 0 && GameEngine.countSlots() > 0) {
                        GameEngine.showBanner(20, -1);
                    }
                    if (gameMode == 2 && GameEngine.countSlots() > 0) {
                        GameEngine.showBanner(50, -1);
                    }
                    GameEngine.showOutcome(13);
                    state = 6;
                    return;
                }
            }
            if (animating2) {
                player.update(l);
            }
        }
    }

    private static final void loadSprites2() {
        positions2 = new int[8];
        for (int i2 = 0; i2 < 4; ++i2) {
            // Animations are stored under the card id from cardOrder2. Variant 6 goes to index 1
            // and variant 5 to index 2, and line 417 relies on index 2.
            GameEngine.animations[GameEngine.cardOrder2[i2]][1] = Actor.obtainSprite(2, 512 + GameEngine.cardOrder2[i2], 6);
            animations[GameEngine.cardOrder2[i2]][2] = Actor.obtainSprite(2, 512 + GameEngine.cardOrder2[i2], 5);
            // The progress steps are 70 + 30/(5 - i2): 76, 77, 80, 85.
            MainCanvas.setProgress(70 + 30 / (4 - i2 + 1));
        }
    }

    private static final void initGame() {
        MainCanvas.setProgress(10);
        GameEngine.loadCardImages(1);
        MainCanvas.setProgress(20);
        GameEngine.cardSlot = new byte[4];
        GameEngine.activeFlags = new boolean[4];
        // -1 marks an empty place. storeSlotCard and both drawing loops stop at the first -1.
        GameEngine.slotCards = new byte[4][4];
        for (int i2 = 0; i2 < 4; ++i2) {
            int i3 = 0;
            while (i3 < 4) {
                GameEngine.slotCards[i2][i3] = -1;
                ++i3;
            }
        }
        GameEngine.dying = false;
        GameEngine.animating2 = false;
        GameEngine.initCardOrder();
        MainCanvas.setProgress(30);
        GameEngine.loadCardImagesSet();
        MainCanvas.setProgress(40);
        for (int i4 = 0; i4 < cardCount; ++i4) {
            GameEngine.timers[i4] = -1L;
        }
        GameEngine.animating = false;
        GameEngine.imageY = 0;
        GameEngine.scrollSpeed = 8;
        GameEngine.turnIndex = -1;
        moveStartY = -1;
        maxSpriteHeight = 0;
        // maxSpriteHeight ends as 53, the largest of 43, 44, 53 and 47. It lifts the markers above
        // the sprites.
        maxSpriteHeight = Math.max(43, 44);
        maxSpriteHeight = Math.max(maxSpriteHeight, 53);
        maxSpriteHeight = Math.max(maxSpriteHeight, 47);

        GameEngine.player = Actor.obtainWithState(4, 1038, 0, 11, 0);
        MainCanvas.setProgress(50);
        try {
            // A failed load is ignored and progress stays at 50 until loadSprites2.
            groundImage = Image.createImage("/h4.png");
            MainCanvas.setProgress(60);
        } catch (Exception exception) {
        }
        System.gc();
        GameEngine.loadSprites2();
    }

    /**
     * The first cardCount places copy playerOrder, so cardCount must not exceed 4 or the length of
     * playerOrder. The result is a permutation of 0..3 only if those entries are distinct and in
     * range.
     */
    private static final void initCardOrder() {
        GameEngine.cardOrder2 = new byte[4];
        int i2 = 0;
        while (i2 < cardCount) {
            cardOrder2[i2] = playerOrder[i2];
            ++i2;
        }
        // fill the remaining places with indices not used yet
        while (i2 < 4) {
            int i3 = 0;
            int i4 = 0;
            while (i4 < 4) {
                int i5 = 0;
                for (int i6 = 0; i6 < i2; ++i6) {
                    if (cardOrder2[i6] != i4) continue;
                    i5 = 1;
                }
                if (i5 == 0) {
                    cardOrder2[i2] = (byte) i4;
                }
                ++i4;
            }
            ++i2;
        }
    }

    private static final void loadCardImagesSet() {
        GameEngine.cardImages = new Image[1][4];
        GameEngine.cardImages[0][0] = MainCanvas.loadImage((short) 25088, (byte) -1, null);
        GameEngine.cardImages[0][1] = MainCanvas.loadImage((short) 25092, (byte) -1, null);
        GameEngine.cardImages[0][2] = MainCanvas.loadImage((short) 25096, (byte) -1, null);
        GameEngine.cardImages[0][3] = MainCanvas.loadImage((short) 25099, (byte) -1, null);
    }

    private static final void updateAnimation(long l) {
        int i2;
        if (!animating2) {
            phaseTime = (int)((long) phaseTime + l);
        }
        switch (state) {
            case 2: {
                activeCard = -1;
                for (i2 = 0; i2 < 4; ++i2) {
                    GameEngine.initSprite(i2);
                }
                mainTimer = GameEngine.scheduleSlot(5);
                phase = 1;
                subState = 1;
                break;
            }
            case 4: {
                break;
            }
            case 5: {
                switch (phase) {
                    case 1: {
                        switch (subState) {
                            case 1: {
                                // Here dying only marks that the first card has been picked.
                                if (!dying) {
                                    pauseTimer = 0;
                                    GameEngine.pickRandomCard();
                                    dying = true;
                                    break;
                                }
                                // pauseTimer counts milliseconds since the last pick. A new random
                                // card is picked every 500 ms until the timer clears or flag 4 or
                                // 5 is set.
                                pauseTimer = (int)((long) pauseTimer + l);
                                if (GameEngine.cleared[mainTimer] || GameEngine.isFlagSet(5) || GameEngine.isFlagSet(4)) {
                                    GameEngine.cardArray[GameEngine.cardOrder2[activeCard]].animation = animations[GameEngine.cardOrder2[activeCard]][2];
                                    Actor.setVariant(GameEngine.cardArray[GameEngine.cardOrder2[activeCard]], 5);
                                    GameEngine.cardArray[GameEngine.cardOrder2[activeCard]].animation.setSequence(11 + GameEngine.cardOrder2[activeCard]);
                                    GameEngine.cardArray[GameEngine.cardOrder2[activeCard]].animation.setFrozen(true);
                                    GameEngine.cardArray[GameEngine.cardOrder2[activeCard]].animation.pause();
                                    // This records the chosen card for the active slot.
                                    GameEngine.cardSlot[activeSlot] = (byte) activeCard;
                                    subState = 2;
                                    break;
                                }
                                GameEngine.stepAnimation(mainTimer, l);
                                if (pauseTimer < 500) break;
                                GameEngine.pickRandomCard();
                                pauseTimer = 0;
                                break;
                            }
                            case 2: {
                                GameEngine.cardArray[GameEngine.cardOrder2[activeCard]].update(l);
                                GameEngine.clearSlot(activeSlot);
                                boolean bl = true;
                                // bl stays true only if no card is revealed. Any revealed card
                                // ends the round with state 6 once the animation stops.
                                for (int i3 = 0; i3 < cardCount; ++i3) {
                                    if (!GameEngine.cardRevealed[i3]) continue;
                                    bl = false;
                                }
                                if (GameEngine.cardArray[GameEngine.cardOrder2[activeCard]].animation.isActive()) break;
                                GameEngine.freeTimer(mainTimer);
                                if (!bl) {
                                    dying = false;
                                    state = 6;
                                    break;
                                }
                                for (int i4 = cardCount; i4 < 4; ++i4) {
                                    // The & Integer.MAX_VALUE keeps the value non-negative before
                                    // % 4, giving 0..3.
                                    int n = 0 + (random.nextInt() & Integer.MAX_VALUE) % 4;
                                    GameEngine.cardSlot[i4] = (byte) n;
                                }
                                phaseTime = 0;
                                GameEngine.initSprite(activeCard);
                                subState = 3;
                                break;
                            }
                            case 3: {
                                // phaseTime was already advanced at the top of updateAnimation
                                // unless animating2, so here it grows by 2*l per update in that
                                // case.
                                phaseTime = (int)((long) phaseTime + l);
                                // After 2000 units of phaseTime, phase 2 starts at subState 3.
                                if (phaseTime >= 2000) {
                                    GameEngine.paused3 = false;
                                    GameEngine.resetAnimations();
                                    GameEngine.setupLayout();
                                    GameEngine.dying = false;
                                    phaseTime = 0;
                                    phase = 2;
                                    subState = 3;
                                    break;
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 2: {
                        switch (subState) {
                            case 3: {
                                // dying marks here that the countdown timer has already been
                                // allocated.
                                if (!GameEngine.dying) {
                                    mainTimer = GameEngine.allocSlot(4, true, 1, 1000, 0);
                                    GameEngine.dying = true;
                                    GameEngine.paused3 = true;
                                    break;
                                }
                                GameEngine.stepAnimation(mainTimer, l);
                                if (!GameEngine.cleared[mainTimer]) break;
                                messageTimer = GameEngine.scheduleSlot(2);
                                GameEngine.cooldown = 0;
                                subState = 4;
                                phaseTime = 0;
                                break;
                            }
                            case 4: {
                                GameEngine.cooldown = (int)((long) GameEngine.cooldown + l);
                                if (!GameEngine.cleared[messageTimer]) {
                                    GameEngine.stepAnimation(messageTimer, l);
                                }
                                // The wrap at 200 matches the spacing of the two track lines drawn
                                // in drawTrack.
                                GameEngine.imageY = (GameEngine.imageY + GameEngine.scrollSpeed) % 200;
                                for (i2 = 0; i2 < 4; ++i2) {
                                    // This interpolates linearly over 2500 ms. For example, with
                                    // startY 0, targetY 100 and phaseTime 1250 the result is 50.
                                    // The subtraction is done in long and the difference is cast
                                    // back to int before the multiply.
                                    GameEngine.positions2[2 * i2 + 1] = GameEngine.startY + (GameEngine.phaseTime * (int)((long) GameEngine.targetY[i2] - (long) GameEngine.startY)) / 2500;
                                    GameEngine.cardArray[GameEngine.cardOrder2[i2]].setPosition(GameEngine.positions2[2 * i2], GameEngine.positions2[2 * i2 + 1]);
                                }
                                if (GameEngine.phaseTime < 2500) break;
                                subState = 5;
                                phaseTime = 0;
                                break;
                            }
                            case 5: {
                                GameEngine.cooldown = (int)((long) GameEngine.cooldown + l);
                                GameEngine.imageY = (GameEngine.imageY + GameEngine.scrollSpeed) % 200;
                                if (GameEngine.phaseTime >= 2500) {
                                    // Turn 3 is the last one, so the next step is subState 6.
                                    if (GameEngine.turnIndex == 3) {
                                        GameEngine.dying = false;
                                        subState = 6;
                                    } else {
                                        GameEngine.nextTurn();
                                    }
                                    phaseTime = 0;
                                    break;
                                }
                                if (GameEngine.moveStartY == -1) break;
                                // A moveStartY of -1 means no card is moving, so positions are
                                // left unchanged.
                                GameEngine.positions2[2 * GameEngine.cardSlot[GameEngine.turnIndex] + 1] = GameEngine.moveStartY + (GameEngine.phaseTime * (GameEngine.targetY[GameEngine.cardSlot[GameEngine.turnIndex]] - GameEngine.moveStartY)) / 2500;
                                GameEngine.cardArray[GameEngine.cardOrder2[GameEngine.cardSlot[GameEngine.turnIndex]]].setPosition(GameEngine.positions2[2 * GameEngine.cardSlot[GameEngine.turnIndex]], GameEngine.positions2[2 * GameEngine.cardSlot[GameEngine.turnIndex] + 1]);
                                break;
                            }
                            case 6: {
                                GameEngine.cooldown = (int)((long) GameEngine.cooldown + l);
                                if (!GameEngine.dying) {
                                    GameEngine.imageY = (GameEngine.imageY + GameEngine.scrollSpeed) % 200;
                                    // This is true when the next step plus barOffset + 3 would
                                    // carry imageY past 200. dying is then set, and line 533 waits
                                    // for imageY itself to wrap before subState 7.
                                    if ((GameEngine.imageY + GameEngine.scrollSpeed + GameEngine.barOffset + 3) % 200 < GameEngine.imageY) {
                                        GameEngine.dying = true;
                                        break;
                                    }
                                    break;
                                }
                                if ((GameEngine.imageY + GameEngine.scrollSpeed) % 200 < GameEngine.imageY) {
                                    subState = 7;
                                }
                                GameEngine.imageY = (GameEngine.imageY + GameEngine.scrollSpeed) % 200;
                                break;
                            }
                            case 7: {
                                GameEngine.cooldown = (int)((long) GameEngine.cooldown + l);
                                // There is no modulo here. imageY keeps growing past 200 until it
                                // reaches hintY.
                                GameEngine.imageY += GameEngine.scrollSpeed;
                                GameEngine.slideCards();
                                if (GameEngine.imageY < GameEngine.hintY) break;
                                subState = 8;
                                break;
                            }
                            case 8: {
                                GameEngine.cooldown = (int)((long) GameEngine.cooldown + l);
                                // This waits until advanceSlots reports completion, then starts
                                // the turn display at turn 0.
                                if (!GameEngine.advanceSlots()) break;
                                GameEngine.turnIndex = 0;
                                GameEngine.storeSlotCard();
                                // The turn's own card gets animation 3 only when its slot holds a
                                // different card.
                                if (GameEngine.cardOrder2[GameEngine.cardSlot[GameEngine.turnIndex]] != GameEngine.cardOrder2[GameEngine.turnIndex]) {
                                    GameEngine.setSpriteAnim((int) GameEngine.cardOrder2[GameEngine.turnIndex], 3);
                                }
                                GameEngine.setSpriteAnim((int) GameEngine.cardOrder2[GameEngine.cardSlot[GameEngine.turnIndex]], 2);
                                phaseTime = 0;
                                GameEngine.stopMusic();
                                subState = 9;
                                break;
                            }
                            case 9: {
                                if (!animating2) {
                                    // After turn 3, animating2 is set before turnIndex becomes 4,
                                    // so drawPlacedCards short-circuits on animating2 and
                                    // drawRound skips drawPickedCard; neither then reads
                                    // cardSlot[4], which would be out of range.
                                    if (phaseTime >= 3200) {
                                        phaseTime = 0;
                                        if (turnIndex == 3) {
                                            animating2 = true;
                                            turnIndex++;
                                            state = 6;
                                            break;
                                        }
                                        GameEngine.setSpriteAnim((int) cardOrder2[turnIndex], 1);
                                        GameEngine.setSpriteAnim((int) cardOrder2[cardSlot[turnIndex]], 1);
                                        turnIndex++;
                                        GameEngine.setSpriteAnim((int) cardOrder2[turnIndex], 3);
                                        GameEngine.setSpriteAnim((int) cardOrder2[cardSlot[turnIndex]], 2);
                                        GameEngine.storeSlotCard();
                                        break;
                                    }
                                    // During the first 1200 ms the turn's card bobs by 1 pixel
                                    // every 200 ms, unless it already sits in its own slot.
                                    if (phaseTime <= 1200) {
                                        if (cardOrder2[cardSlot[turnIndex]] == cardOrder2[turnIndex]) break;
                                        if ((phaseTime / 200) % 2 == 0) {
                                            GameEngine.cardArray[cardOrder2[turnIndex]].setPosition(GameEngine.positions2[2 * turnIndex], GameEngine.positions2[2 * turnIndex + 1] + 1);
                                            break;
                                        }
                                        GameEngine.cardArray[cardOrder2[turnIndex]].setPosition(GameEngine.positions2[2 * turnIndex], GameEngine.positions2[2 * turnIndex + 1]);
                                        break;
                                    }
                                    break;
                                }
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
        }
    }

    private static final void pickRandomCard() {
        int previous = activeCard;
        boolean allPicked = true;
        // When all four cards have been picked since the last clear, the flags start over.
        for (int i2 = 0; i2 < 4; ++i2) {
            if (!activeFlags[i2]) {
                allPicked = false;
            }
        }
        if (allPicked) {
            for (int i2 = 0; i2 < 4; ++i2) {
                activeFlags[i2] = false;
            }
        }
        // a random player other than the previous one, not yet picked since the last reset
        do {
            activeCard = 0 + (random.nextInt() & Integer.MAX_VALUE) % 4;
        } while (previous == activeCard || activeFlags[activeCard]);
        activeFlags[activeCard] = true;
    }

    private static final void storeSlotCard() {
        int i2;
        // first free place in the stack of the current turn's slot
        for (i2 = 0; slotCards[cardSlot[turnIndex]][i2] != -1; ++i2) {
        }
        slotCards[cardSlot[turnIndex]][i2] = (byte) turnIndex;
    }

    private static final void slideCards() {
        for (int i2 = 0; i2 < 4; ++i2) {
            // players may not stay above the scrolling line
            int i3 = imageY - 2 - barOffset - 6 - maxSpriteHeight / 2;
            if (positions2[2 * i2 + 1] < i3) {
                GameEngine.setSpriteAnim((int) cardOrder2[i2], 1);
                positions2[2 * i2 + 1] = i3;
                cardArray[cardOrder2[i2]].setPosition(positions2[2 * i2], positions2[2 * i2 + 1]);
                GameEngine.registerFinish(i2);
            }
        }
    }

    private static final void releaseGame2() {
        GameEngine.resetAnimations();
        GameEngine.finishAnimations();
        GameEngine.cardSlot = null;
        GameEngine.slotCards = (byte[][])null;
        for (int i2 = 0; i2 < 4; ++i2) {
            // This restores the image id 512 + id that loadSprites2 used when obtaining these
            // sprites.
            GameEngine.cardArray[GameEngine.cardOrder2[i2]].imageId = 512 + GameEngine.cardOrder2[i2];
        }
        GameEngine.cardOrder2 = null;
        GameEngine.releaseTiles();
    }

    private static final void drawBase(Graphics graphics) {
        GameEngine.drawCheckers(graphics, 120, 149, 0, 9100873, 2539340);
        for (int i2 = 0; i2 < 4; ++i2) {
            GameEngine.drawAligned(graphics, GameEngine.cardArray[GameEngine.cardOrder2[i2]], 5, 4);
        }
    }

    private static final void drawPanelRightAlt(Graphics graphics) {
        GameEngine.player.draw(graphics, positions2[2 * activeCard] + 0, positions2[2 * activeCard + 1] + 50);
    }

    private static final void drawTrack(Graphics graphics) {
        graphics.setClip(0, 0, 240, 299);
        // The five lane lines are offsetX apart and centred in 240. For example, offsetX 40 gives
        // a start of 40, with lines from 40 to 200.
        int i2 = (240 - GameEngine.offsetX * 4) / 2;
        int i3 = 0;
        graphics.setColor(12085019);
        graphics.fillRect(25, 0, 215, 299);
        graphics.setColor(16777215);
        int i4 = 0;
        while (i4 < 5) {
            graphics.fillRect(i2 + i4 * GameEngine.offsetX - 2, 0, 4, 299);
            ++i4;
        }
        // The two lines lie 200 apart from imageY, matching the wrap used while scrolling.
        lineCount = 2;
        i4 = imageY;
        for (int i5 = 0; i5 < lineCount; ++i5) {
            graphics.fillRect(25, i4, 215, 4);
            i4 += 200;
        }
        i4 = imageY;
        GameEngine.drawTileRow(graphics, 0, i4, cardImages, 1);
        GameEngine.drawTileRow(graphics, 215, i4, cardImages, 1);
        if (subState == 8 || subState == 9 || subState == 7) {
            GameEngine.drawLabels(graphics);
        }
        int i5 = 0;
        while (i5 < 4) {
            GameEngine.drawAligned(graphics, GameEngine.cardArray[GameEngine.cardOrder2[i5]], 5, 4);
            ++i5;
        }
    }

    private static final void drawLabels(Graphics graphics) {
        int i2 = 0;
        for (int i3 = 0; i3 < 4; ++i3) {
            MainCanvas.drawNumber(graphics, i3 + 1, GameEngine.positions2[2 * i3], GameEngine.imageY - 2 - 3, 33);
        }
        MainCanvas.drawText(graphics, MainCanvas.getText(110), 120, GameEngine.imageY + 2 + 3, 17);
    }

    private static final void drawPickedCard(Graphics graphics) {
        int i2;
        // This finds the first empty place. After the decrement, i2 is the top filled entry. At
        // least one entry exists, because storeSlotCard runs before subState 9 is drawn.
        for (i2 = 0; i2 < 4 && GameEngine.slotCards[GameEngine.cardSlot[turnIndex]][i2] != -1; ++i2) {
        }
        --i2;
        // This is drawn only for phaseTime 1200..3200. (phaseTime - 1200) / 500 switches every
        // half second: 1200..1699 shows the player, 1700..2199 shows groundImage, and so on.
        if (((GameEngine.phaseTime - 1200) / 500) % 2 == 0) {
            GameEngine.player.draw(graphics, GameEngine.positions2[2 * GameEngine.cardSlot[turnIndex]] - 0, GameEngine.positions2[2 * GameEngine.cardSlot[turnIndex] + 1] - 3 - maxSpriteHeight / 2 - (3 + groundImage.getHeight()) * i2 - groundImage.getHeight() / 2 - -42);
            MainCanvas.drawNumber(graphics, GameEngine.slotCards[GameEngine.cardSlot[turnIndex]][i2] + 1, GameEngine.positions2[2 * GameEngine.cardSlot[turnIndex]], GameEngine.positions2[2 * GameEngine.cardSlot[turnIndex] + 1] - 3 - maxSpriteHeight / 2 - (3 + groundImage.getHeight()) * i2 - groundImage.getHeight() / 2 + 0, 3);
        } else {
            graphics.drawImage(groundImage, GameEngine.positions2[2 * GameEngine.cardSlot[turnIndex]], GameEngine.positions2[2 * GameEngine.cardSlot[turnIndex] + 1] - 3 - maxSpriteHeight / 2 - (3 + groundImage.getHeight()) * i2 - groundImage.getHeight() / 2, 3);
            MainCanvas.drawNumber(graphics, GameEngine.slotCards[GameEngine.cardSlot[turnIndex]][i2] + 1, GameEngine.positions2[2 * GameEngine.cardSlot[turnIndex]], GameEngine.positions2[2 * GameEngine.cardSlot[turnIndex] + 1] - 3 - maxSpriteHeight / 2 - (3 + groundImage.getHeight()) * i2 - groundImage.getHeight() / 2 + 0, 3);
        }
    }

    private static final void drawPlacedCards(Graphics graphics) {
        for (int i2 = 0; i2 < 4; ++i2) {
            for (int i3 = 0; i3 < 4 && GameEngine.slotCards[i2][i3] != -1; ++i3) {
                // The top entry of the current turn's slot is skipped here, because drawPickedCard
                // draws it blinking. The i3 != 3 test keeps slotCards[i2][i3 + 1] inside the
                // 4-place row. Once animating2 is set, every entry is drawn.
                if (animating2 || i2 != GameEngine.cardSlot[turnIndex] || i3 != 3 && GameEngine.slotCards[i2][i3 + 1] != -1) {
                    graphics.drawImage(groundImage, GameEngine.positions2[2 * i2], GameEngine.positions2[2 * i2 + 1] - 3 - maxSpriteHeight / 2 - (3 + groundImage.getHeight()) * i3 - groundImage.getHeight() / 2, 3);
                    MainCanvas.drawNumber(graphics, GameEngine.slotCards[i2][i3] + 1, GameEngine.positions2[2 * i2], GameEngine.positions2[2 * i2 + 1] - 3 - maxSpriteHeight / 2 - (3 + groundImage.getHeight()) * i3 - groundImage.getHeight() / 2 + 0, 3);
                }
            }
        }
    }

    private static final void drawRound(Graphics graphics) {
        switch (state) {
            case 2: {
                break;
            }
            case 4: {
                GameEngine.drawBase(graphics);
                break;
            }
            case 5:
            case 6:
            case 7: {
                switch (phase) {
                    case 1: {
                        switch (subState) {
                            case 1: {
                                GameEngine.drawBase(graphics);
                                if (activeCard != -1) {
                                    GameEngine.drawPanelRightAlt(graphics);
                                }
                                GameEngine.drawSlot(graphics, mainTimer, 120, 149, 3, 2, 1);
                                break;
                            }
                            case 2: {
                                GameEngine.drawBase(graphics);
                                break;
                            }
                            case 3: {
                                GameEngine.drawBase(graphics);
                                MainCanvas.drawTextBox(graphics, 53, 0, 149, 240, 299, 0, 3);
                                break;
                            }
                        }
                        break;
                    }
                    case 2: {
                        switch (subState) {
                            case 3: {
                                GameEngine.drawTrack(graphics);
                                if (GameEngine.cleared[mainTimer]) break;
                                GameEngine.drawSlot(graphics, mainTimer, 120, 149, 3, 2, 0);
                                break;
                            }
                            case 4:
                            case 5: {
                                GameEngine.drawTrack(graphics);
                                if (GameEngine.cleared[messageTimer]) break;
                                GameEngine.lineCount = MainCanvas.countLines(111, 222);
                                GameEngine.panelHeight = GameEngine.lineCount * GameEngine.lineHeight + 14;
                                // The panel height is the text lines times lineHeight plus 14,
                                // centred on y 149.
                                MainCanvas.drawTextBox(graphics, 111, 9, 149 - (panelHeight >> 1) + 7, 231, GameEngine.panelHeight - 7, 0, 3);
                                break;
                            }
                            case 6:
                            case 7:
                            case 8: {
                                GameEngine.drawTrack(graphics);
                                break;
                            }
                            case 9: {
                                GameEngine.drawTrack(graphics);
                                GameEngine.drawPlacedCards(graphics);
                                // The picked card blinks only between 1200 and 3200 ms of a turn.
                                if (phaseTime < 1200 || phaseTime > 3200 || animating2) break;
                                GameEngine.drawPickedCard(graphics);
                                break;
                            }
                        }
                        break;
                    }
                }
            }
        }
    }

    static {
        GameEngine.delayTable = new int[]{50, 0};
        GameEngine.bonusPoints = new int[]{50, 25, 10, 0};
        GameEngine.delayMs = 500;
        GameEngine.bonusLevels = new boolean[]{false, false, true, true, false, true, true, false, true, false, false, false, true, false};
        GameEngine.menuLayout = new int[][]{{4, 49, 50, 51, 52, 54, 55, 56, 57, 48, 42, 35}, {5, 53, -21, 53, -20}, {6, -22}};
        GameEngine.bonusLayout = new int[][]{{2, -2, 52}, {3, -5, 54}, {5, 53, -21, 53, -20}, {6, -22}};
        GameEngine.animations = new Animation[4][5];
        GameEngine.cardArray = new Actor[4];
        // Timer slot indices must stay below 10, the size of flipTimes and cleared.
        GameEngine.flipTimes = new int[10];
        GameEngine.cleared = new boolean[10];
    }
}
