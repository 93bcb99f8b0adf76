import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine {

    public static Random random = new Random();
    public static int state;
    public static boolean running;
    public static boolean exiting;
    private static boolean firstLaunch = true;
    private static byte menuIndex;
    private static boolean soundLoaded;
    public static boolean canPaint;
    private static boolean skipElapsed;
    public static boolean fullRepaint;
    private static boolean soundOn;
    public static int lineHeight;
    public static int rowHeight;
    public static int bottomY;
    public static int score;
    public static int health;
    public static int loop;
    public static int maxLevel;
    public static int levelCount;
    public static int speed;
    public static int bonus;
    public static int timeLeft;
    public static byte gameMode;
    public static byte playMode;
    public static byte subMode;
    public static byte gameType;
    public static byte currentStage;
    public static byte currentGroup;
    public static byte playerCount;
    public static int[] defaultValues = new int[]{50, 0};
    public static long[] scores;
    public static int[] bonuses;
    public static int bestScore;
    public static int interval = 500;
    public static boolean preloadAll;
    public static boolean[] playerActive;
    public static byte[][] groups;
    private static byte[] stageOrder;
    private static Image[] softKeyImages = new Image[2];
    private static Image[][][] panelCorners;
    private static Image[][] panelPointers;
    public static Image buttonImage;
    private static boolean advancePending;
    private static byte startGroup;
    public static int phase;
    public static int phaseStep;
    public static boolean keepLayout;
    private static int subState;
    private static int subStep;
    public static Actor fallbackIcon;
    public static Actor[] actors = new Actor[4];
    private static long[] actorDelays = new long[4];
    private static boolean dirty;
    private static short[] colorMap;
    private static int counter;
    private static boolean waiting;
    private static int offset;
    private static boolean locked;
    public static Image[][] iconSets;
    public static int menuX;
    public static int menuY;
    public static int menuWidth;
    public static int menuHeight;
    public static int itemCount;
    public static int selectedItem;
    public static int panelType;
    public static byte menuOption;
    public static boolean showTitle;
    private static Image[] icons = new Image[12];
    public static boolean showLeftKey;
    public static boolean showRightKey;
    private static long blinkTime;
    private static StringBuffer textBuffer;
    private static boolean[] keyStates = new boolean[10];
    public static byte lastKey;
    public static int scrollOffset;
    private static boolean bannerActive;
    /**
     * 48 to 57, 42 and 35 are the MIDP KEY_NUM0 to KEY_NUM9, KEY_STAR and KEY_POUND codes.
     */
    public static int[][] menuKeyMap = new int[][]{{4, 49, 50, 51, 52, 54, 55, 56, 57, 48, 42, 35}, {5, 53, -21, 53, -20}, {6, -22}};
    public static int[][] playKeyMap = new int[][]{{0, -1, 50}, {1, -6, 56}, {2, -2, 52}, {3, -5, 54}, {5, -21, 53, 53, -20}, {6, -22}};
    private static long splashTime;
    public static Image splashImage = null;
    public static Image infoImage = null;
    public static Image extraImage = null;

    /**
     * leftKey fills slot 0 and rightKey slot 1, and the blink timer restarts from zero.
     */
    private static final void initSoftKeys(int leftKey, int rightKey, boolean showLeft, boolean showRight) {
        blinkTime = 0L;
        showLeftKey = showLeft;
        showRightKey = showRight;
        clearSoftKeyImages();
        loadSoftKey(leftKey, 0);
        loadSoftKey(rightKey, 1);
    }

    public static final void clearSoftKeyImages() {
        for (int index = 0; index < 2; index++) {
            softKeyImages[index] = null;
        }

    }

    private static final void drawButton(Graphics graphics, int x, int y, byte icon, int anchor) {
        int iconX = 0;
        int iconY = 0;
        // Resets the clip to the full 240 x 299 screen so a clip left by earlier drawing can't cut
        // the button.
        graphics.setClip(0, 0, 240, 299);
        graphics.drawImage(buttonImage, x, y, anchor);
        int width = buttonImage.getWidth();
        int height = buttonImage.getHeight();
        // -1 draws the button alone; other values index the 12-slot icons array.
        if (icon == -1) {
            return;
        } else {
            // Anchor bits are the Graphics constants TOP 16, BOTTOM 32 and VCENTER 2; each branch
            // finds the button's vertical middle. With no vertical bit set, iconY stays 0.
            if ((anchor & 16) != 0) {
                iconY = y + (height >> 1);
            } else if ((anchor & 32) != 0) {
                iconY = y - (height >> 1);
            } else if ((anchor & 2) != 0) {
                iconY = y;
            }

            // Bits are LEFT 4, RIGHT 8 and HCENTER 1; each branch finds the button's right edge,
            // e.g. LEFT at x 10 with width 60 gives 70.
            if ((anchor & 4) != 0) {
                iconX = x + width;
            } else if ((anchor & 8) != 0) {
                iconX = x;
            } else if ((anchor & 1) != 0) {
                iconX = x + (width >> 1);
            }

            // The icon is drawn with anchor 10 (VCENTER | RIGHT), so this pulls its right edge 2
            // px inside the button.
            iconX -= 2;
            if (icon != 4 && icons[icon] != null) {
                graphics.drawImage(icons[icon], iconX + 0, iconY, 10);
            } else {
                // Used for icon 4 or any icon with no loaded image; the offsets reduce to iconX -
                // 14 and iconY + 2.
                fallbackIcon.drawAt(graphics, iconX - 28 - -14, iconY - 16 - -18);
            }

        }
    }

    public static final void drawSoftKeys(Graphics graphics) {
        graphics.setClip(0, 0, 240, 299);
        if (softKeyImages[0] != null && showLeftKey) {
            // Anchor 36 is BOTTOM | LEFT and 40 is BOTTOM | RIGHT, placing the two keys in the
            // bottom corners 2 px from the edges.
            graphics.drawImage(softKeyImages[0], 2, 297, 36);
        }

        if (softKeyImages[1] != null && showRightKey) {
            graphics.drawImage(softKeyImages[1], 238, 297, 40);
        }

    }

    public static final void blinkSoftKeys(long elapsed, boolean blinkLeft, boolean blinkRight) {
        blinkTime += elapsed;
        // Toggles at most once per call however large elapsed is. The timer resets to 0, so any
        // time past 350 ms is discarded.
        if (blinkTime > 350L) {
            if (blinkLeft) {
                if (showLeftKey) {
                    showLeftKey = false;
                } else {
                    showLeftKey = true;
                }
            }

            if (blinkRight) {
                if (showRightKey) {
                    showRightKey = false;
                } else {
                    showRightKey = true;
                }
            }

            blinkTime = 0L;
        }

    }

    public static final void loadPanel(int panel) {
        loadPanelImages(panel, -1);
    }

    public static final void loadPanelImages(int panel, int pointer) {
        short[] usageMap = null;
        int scriptID = 0;
        // Panel 0 loads with no usage map and script -1, panel 1 with a one-entry map and script
        // 9; other values leave script 0 and no map.
        switch (panel) {
            case 0:
                usageMap = null;
                scriptID = -1;
                break;

            case 1:
                usageMap = new short[1];
                usageMap[0] = 3328;
                scriptID = 9;
                break;

            default:
                break;
        }

        // Only the top-left corner is checked; the four corners are always loaded and cleared
        // together.
        if (!hasPanelImages(panel)) {
            // A fresh array covers both panels; after unloadPanel only this panel's slot is
            // recreated.
            if (panelCorners == null) {
                panelCorners = new Image[2][2][2];
            } else if (panelCorners[panel] == null) {
                panelCorners[panel] = new Image[2][2];
            }

            panelCorners[panel][0][0] = GameCanvas.loadImage((short) 24832, (byte) scriptID, usageMap);
            panelCorners[panel][0][1] = GameCanvas.loadImage((short) 24833, (byte) scriptID, usageMap);
            panelCorners[panel][1][0] = GameCanvas.loadImage((short) 24836, (byte) scriptID, usageMap);
            panelCorners[panel][1][1] = GameCanvas.loadImage((short) 24837, (byte) scriptID, usageMap);
        }

        if (pointer != -1 && !hasPanelPointer(panel, pointer)) {
            if (panelPointers == null) {
                // Created once for both panels and kept; unloadPanel only nulls its entries.
                panelPointers = new Image[2][4];
            }

            switch (pointer) {
                case 0:
                    panelPointers[panel][0] = GameCanvas.loadImage((short) 24834, (byte) scriptID, usageMap);
                    break;

                case 1:
                    panelPointers[panel][1] = GameCanvas.loadImage((short) 24838, (byte) scriptID, usageMap);
                    break;

                case 2:
                    panelPointers[panel][2] = GameCanvas.loadImage((short) 24839, (byte) scriptID, usageMap);
                    break;

                case 3:
                    panelPointers[panel][3] = GameCanvas.loadImage((short) 24835, (byte) scriptID, usageMap);
                    break;

                default:
                    break;
            }

        }
    }

    private static final boolean hasPanelPointer(int panel, int pointer) {
        if (panelPointers == null) {
            return false;
        } else if (panelPointers[panel] == null) {
            return false;
        } else if (panelPointers[panel][pointer] == null) {
            return false;
        } else {
            return true;
        }
    }

    private static final boolean hasPanelImages(int panel) {
        if (panelCorners == null) {
            return false;
        } else if (panelCorners[panel] == null) {
            return false;
        } else if (panelCorners[panel][0][0] == null) {
            return false;
        } else {
            return true;
        }
    }

    public static final void unloadPanels() {
        for (int panel = 0; panel < 2; panel++) {
            if (hasPanelImages(panel)) {
                unloadPanel(panel);
            }
        }

        // panelPointers is kept; only the corners array is dropped.
        panelCorners = null;
    }

    public static final void unloadPanel(int panel) {
        if (!hasPanelImages(panel)) {
            return;
        } else {
            panelCorners[panel][0][0] = null;
            panelCorners[panel][0][1] = null;
            panelCorners[panel][1][0] = null;
            panelCorners[panel][1][1] = null;
            panelCorners[panel][0] = null;
            panelCorners[panel][1] = null;
            panelCorners[panel] = null;
            if (panelPointers != null && panelPointers[panel] != null) {
                for (int pointer = 0; pointer < 4; pointer++) {
                    panelPointers[panel][pointer] = null;
                }

            }
        }
    }

    public static final void drawPanel(Graphics graphics, int panel, int x, int y, int width, int height) {
        drawPanelFrame(graphics, panel, x, y, width, height, -1, 0);
    }

    /**
     * Needs loadPanelImages for this panel first, and for pointer 0 to 3 the matching pointer
     * image. Pointer -1 draws no pointer. Panel must be 0 or 1 to index the two-slot image arrays.
     */
    public static final void drawPanelFrame(Graphics graphics, int panel, int x, int y, int width, int height, int pointer, int pointerPos) {
        int borderColor = 0;
        int fillColor = 0;
        int shadowColor = 0;
        switch (panel) {
            case 0:
                borderColor = 15190;
                fillColor = 22656;
                shadowColor = 7723;
                break;

            case 1:
                borderColor = 7674700;
                fillColor = 12064368;
                shadowColor = 3348263;
                break;

            default:
                break;
        }

        // Space left between the corner images
        int innerWidth = width - (panelCorners[panel][0][0].getWidth() > panelCorners[panel][1][0].getWidth() ? panelCorners[panel][0][0].getWidth() : panelCorners[panel][1][0].getWidth()) - (panelCorners[panel][0][1].getWidth() > panelCorners[panel][1][1].getWidth() ? panelCorners[panel][0][1].getWidth() : panelCorners[panel][1][1].getWidth());
        // Same rule as the width, using the taller corner of each row, e.g. height 100 with top
        // corners 12 and 14 and bottom corners 10 and 16 leaves 100 - 14 - 16 = 70.
        int innerHeight = height - (panelCorners[panel][0][0].getHeight() > panelCorners[panel][0][1].getHeight() ? panelCorners[panel][0][0].getHeight() : panelCorners[panel][0][1].getHeight()) - (panelCorners[panel][1][0].getHeight() > panelCorners[panel][1][1].getHeight() ? panelCorners[panel][1][0].getHeight() : panelCorners[panel][1][1].getHeight());
        // The top-left corner is drawn 6 px in from x, so the horizontal strips start after that
        // offset plus its width.
        int leftWidth = panelCorners[panel][0][0].getWidth() + 6;
        int topHeight = panelCorners[panel][0][0].getHeight() + 0;
        graphics.drawImage(panelCorners[panel][0][0], 6 + x, 0 + y, 20);
        graphics.drawImage(panelCorners[panel][0][1], leftWidth + innerWidth + 0 + x, 4 + y, 20);
        graphics.drawImage(panelCorners[panel][1][0], 0 + x, topHeight + innerHeight + 0 + y, 20);
        graphics.drawImage(panelCorners[panel][1][1], 0 + leftWidth + innerWidth + x, 0 + topHeight + innerHeight + y, 20);
        graphics.setColor(borderColor);
        graphics.fillRect(leftWidth + x, 6 + y, innerWidth, 1);
        graphics.setColor(fillColor);
        graphics.fillRect(leftWidth + x, 7 + y, innerWidth, 9);
        graphics.setColor(shadowColor);
        graphics.fillRect(6 + x, topHeight + y, 2, innerHeight);
        graphics.setColor(borderColor);
        graphics.fillRect(8 + x, topHeight + y, 1, innerHeight);
        graphics.setColor(fillColor);
        graphics.fillRect(9 + x, topHeight + y, 16, innerHeight);
        graphics.setColor(borderColor);
        graphics.fillRect(leftWidth + x, 7 + y + topHeight + innerHeight, innerWidth, 1);
        graphics.setColor(fillColor);
        graphics.fillRect(leftWidth + x, 0 + y + topHeight + innerHeight, innerWidth, 7);
        graphics.setColor(shadowColor);
        graphics.fillRect(leftWidth + x, 8 + y + topHeight + innerHeight, innerWidth, 3);
        graphics.setColor(borderColor);
        graphics.fillRect(13 + x + leftWidth + innerWidth, topHeight + y, 1, innerHeight);
        graphics.setColor(fillColor);
        graphics.fillRect(0 + x + leftWidth + innerWidth, topHeight + y, 13, innerHeight);
        // The centre fill comes last, inside the area framed by the edge strips.
        graphics.fillRect(x + leftWidth, topHeight + y, innerWidth, innerHeight);
        switch (pointer) {
            case 0:
                // pointerPos is an absolute x for pointers 0 and 3 and an absolute y for 1 and 2;
                // it is not offset by x or y.
                graphics.drawImage(panelPointers[panel][0], pointerPos, -7 + y + height, 20);
                break;

            case 1:
                graphics.drawImage(panelPointers[panel][1], 9 + x, pointerPos, 24);
                break;

            case 2:
                graphics.drawImage(panelPointers[panel][2], x + width - 9, pointerPos, 20);
                break;

            case 3:
                graphics.drawImage(panelPointers[panel][3], pointerPos, 7 + y, 36);
                break;

            default:
                break;
        }

    }

    public static final void update(long elapsed) {
        // Returns without GameCanvas.endFrame, so no state moves while auto-resume is on.
        if (GameCanvas.isAutoResume) {
            return;
        }

        // A frame after a restart or a skip request counts as zero time, so splash, blink and
        // banner timers don't jump by the paused span.
        if (GameCanvas.isWaitingForRestart) {
            GameCanvas.isWaitingForRestart = false;
            elapsed = 0L;
        }

        if (skipElapsed) {
            skipElapsed = false;
            elapsed = 0L;
        }

        // Any unknown state, including the initial 0, falls to 2. Start-up runs 2, 3, 4, 5, 20, 8,
        // 81 to 85, 1, 16, 17, spreading loading across frames with progress 5 to 70.
        switch (state) {
            case 1:
                prepareMenu();
                panelType = 1;
                menuOption = 0;
                state = 16;
                break;

            case 2:
                // loadImage sets state to 3 at once; the rest of the set-up still runs in this
                // same frame.
                loadImage("/v.png", 3);
                GameCanvas.redraw();
                initData();
                soundLoaded = isSoundReady();
                GameCanvas.init();
                Actor.buildActor();
                GameCanvas.initScripts();
                GameCanvas.setOffsetForClip(0, 0);
                lineHeight = GameCanvas.fontHeight();
                // A row is one text line plus 4 px.
                rowHeight = lineHeight + 4;
                bottomY = 285;
                GameCanvas.setBackupImageIndex();
                GameCanvas.restoreImageResources();
                GameCanvas.setupActiveTiles();
                GameCanvas.setFontLoadParams(7);
                GameCanvas.applyLayout(menuKeyMap);
                break;

            case 3:
                advanceAfterDelay(elapsed, 4);
                break;

            case 4:
                loadImage("/d.png", 5);
                GameCanvas.redraw();
                panelType = 0;
                if (firstLaunch) {
                    menuOption = 0;
                } else {
                    menuOption = 1;
                }

                if (menuOption != -1) {
                    // loadImage has already set state 5, so selectMenu runs after it and may
                    // override that.
                    selectMenu(panelType, menuOption);
                }
                break;

            case 5:
                advanceAfterDelay(elapsed, 20);
                break;

            case 8:
                System.gc();
                GameCanvas.setRootScript((byte) 2);
                GameCanvas.updateAnimations(5);
                GameCanvas.setFontLoadParams(4);
                GameCanvas.updateAnimations(10);
                GameCanvas.setFontLoadParams(0);
                GameCanvas.updateAnimations(15);
                state = 81;
                break;

            case 9:
                GameCanvas.runScript();
                break;

            case 10:
                GameCanvas.updateScene(elapsed);
                updateEffects(elapsed);
                break;

            case 11:
                System.gc();
                GameCanvas.setRootScript((byte) 1);
                // Returns before endFrame and leaves state 11, so the check repeats every frame
                // until the level is available.
                if (!GameCanvas.levelAvailable[gameType][playMode]) {
                    return;
                }

                // Sized to the current playerCount. playerActive is not reallocated here and must
                // already hold that many entries. A score of -1 means none recorded yet.
                scores = null;
                scores = new long[playerCount];
                bonuses = null;
                bonuses = new int[playerCount];
                for (int player = 0; player < playerCount; player++) {
                    playerActive[player] = true;
                    scores[player] = -1L;
                    bonuses[player] = 0;
                }

                phase = 0;
                phaseStep = 0;
                setupCommands(3);
                initSoftKeys(0, 2, true, false);
                // playMode 3 starts from stage 0 and modes 0 and 1 from the first entry of
                // stageOrder. Mode 2 starts from the first stage of the group holding
                // currentStage, and startGroup keeps that group.
                if (playMode == 3) {
                    currentStage = 0;
                } else if (playMode == 0 || playMode == 1) {
                    prepareStages(currentStage);
                    currentStage = stageOrder[0];
                } else if (playMode == 2) {
                    prepareGroups();
                    currentGroup = (byte) findGroup(currentStage);
                    startGroup = currentGroup;
                    currentStage = groups[currentGroup][0];
                }

                setupPanelCommands(true);
                state = 25;
                System.gc();
                break;

            case 12:
                // Suspension is honoured only in phases 4, 6 and 8, and in phase 5 except for
                // gameType 4 with subState 1 and subStep 3. A suspended frame returns before the
                // game update and before GameCanvas.endFrame. In every other phase but 10 the
                // right soft key is hidden each frame.
                if (phase == 5 && (gameType != 4 || (gameType == 4 && (subState != 1 || subStep != 3))) || phase == 4 || phase == 8 || phase == 6) {
                    if (isSuspended()) {
                        return;
                    }
                } else if (phase != 10) {
                    showRightKey = false;
                }

                switch (gameType) {
                    case 0:
                        updateFirstGame(elapsed);
                        break;

                    case 1:
                        updateSecondGame(elapsed);
                        updateEffects(elapsed);
                        break;

                    case 2:
                        updateThirdGame(elapsed);
                        updateEffects(elapsed);
                        break;

                    case 3:
                        updateFourthGame(elapsed);
                        updateEffects(elapsed);
                        break;

                    case 4:
                        updateFifthGame(elapsed);
                        updateEffects(elapsed);
                        break;

                    case 5:
                        updateSixthGame(elapsed);
                        break;

                    case 6:
                        updateSeventhGame(elapsed);
                        break;

                    case 7:
                        updateEighthGame(elapsed);
                        break;

                    case 8:
                        updateNinthGame(elapsed);
                        break;

                    case 9:
                        updateTenthGame(elapsed);
                        updateEffects(elapsed);
                        break;

                    case 10:
                        updateEleventhGame(elapsed);
                        break;

                    case 11:
                        updateTwelfthGame(elapsed);
                        break;

                    case 12:
                        updateThirteenthGame(elapsed);
                        break;

                    case 13:
                        updateFourteenthGame(elapsed);
                        break;

                    default:
                        break;
                }

                switch (phase) {
                    case 1:
                    case 9:
                        GameCanvas.jumpToScript(elapsed);
                        updateEffects(elapsed);
                        break;

                    case 2:
                        advancePending = false;
                        if (gameType != 10) {
                            showLeftKey = false;
                        }

                        showBanner(17, -1);
                        phase = 4;
                        // Reduces to one case: the menu key layout is skipped only when gameType
                        // is 10, subState is 2 and keepLayout is set; every other case switches
                        // back to menuKeyMap.
                        if (gameType == 10 && (gameType != 10 || subState == 2) && (gameType != 10 || subState != 2 || keepLayout)) {
                            break;
                        }

                        GameCanvas.applyLayout(menuKeyMap);
                        break;

                    case 3:
                        canPaint = false;
                        if (gameMode == 1) {
                            initSoftKeys(0, 2, false, true);
                        }

                        phase = 4;
                        advancePending = true;
                        GameCanvas.applyLayout(menuKeyMap);
                        break;

                    case 4:
                        canPaint = true;
                        updateBanner(elapsed);
                        // Without a pending advance the banner leads into phase 5. With one, the
                        // next stage (mode 0) or group (mode 2) is chosen and play resumes in
                        // phase 9. Mode 1 keeps currentStage, and mode 3 returns to phase 2.
                        if (!bannerActive && !advancePending) {
                            phase = 5;
                        }

                        if (!bannerActive && advancePending) {
                            if (playMode != 3) {
                                if (playMode == 0) {
                                    currentStage = nextStage(currentStage);
                                }

                                if (playMode == 2) {
                                    currentGroup = nextGroup(currentGroup);
                                    currentStage = groups[currentGroup][0];
                                }

                                GameCanvas.playAll();
                                GameCanvas.placeAvatars();
                                phase = 9;
                                GameCanvas.applyLayout(playKeyMap);
                            } else {
                                phase = 2;
                            }
                        }
                        break;

                    case 6:
                        updateBanner(elapsed);
                        if (!bannerActive) {
                            // When no rounds remain, the final banner is shown; otherwise play
                            // switches to gameMode 1 and waits in phase 3.
                            if (remainingRounds() == 0) {
                                showBanner(18, -1);
                                phase = 7;
                            } else {
                                if (gameMode != 1) {
                                    GameCanvas.updateGameMode((byte) 1);
                                }

                                phase = 3;
                            }
                        }
                        break;

                    case 7:
                        updateBanner(elapsed);
                        if (!bannerActive) {
                            for (int player = 0; player < playerCount; player++) {
                                // Players still at -1 finish with 0; in playMode 3 each player's
                                // bonus is added to the score.
                                if (scores[player] == -1L) {
                                    scores[player] = 0L;
                                }

                                if (playMode == 3) {
                                    scores[player] += (long) bonuses[player];
                                }
                            }

                            // Painting is held off while the quest or the result dialog is set up.
                            canPaint = false;
                            if (gameMode == 1 && subMode == 0) {
                                GameCanvas.setupQuest();
                                phase = 10;
                            } else {
                                finishGame();
                                state = 18;
                            }

                            canPaint = true;
                            System.gc();
                        }
                        break;

                    case 8:
                        updateInfo(elapsed);
                        updateEffects(elapsed);
                        blinkSoftKeys(elapsed, true, false);
                        break;

                    case 10:
                        GameCanvas.updateQuest(elapsed);
                        break;

                    default:
                        break;
                }
                break;

            case 15:
                SimpleEngine.checkInput();
                break;

            case 16:
                loadPanelImages(panelType, menuOption);
                state = 17;
                break;

            case 17:
                GameCanvas.updateMainMenu(elapsed);
                updateMenuBackground(elapsed);
                updateEffects(elapsed);
                break;

            case 18:
                GameCanvas.openDialog();
                state = 19;
                break;

            case 19:
                GameCanvas.updateDialog(elapsed);
                break;

            case 20:
                try {
                    splashImage = Image.createImage("/x.png");
                    infoImage = Image.createImage("/w.png");
                } catch (Exception e) {
                }

                // menuOption -1 continues into the loading chain at state 8; any other value
                // returns straight to the main menu.
                if (menuOption != -1) {
                    state = 17;
                    break;
                }

                state = 8;
                break;

            case 21:
                GameCanvas.preloadImages(new String[]{"/x.png", "/w.png"}, preloadAll);
                break;

            case 22:
                GameCanvas.updateOverlay(elapsed);
                break;

            case 25:
                if (GameCanvas.isReady()) {
                    GameCanvas.applyLayout(menuKeyMap);
                    state = 12;
                    // playMode 3 opens with the banner in phase 2 and the menu keys; other modes
                    // start play in phase 1 with playKeyMap.
                    if (playMode == 3) {
                        showRightKey = false;
                        showLeftKey = false;
                        phase = 2;
                    } else {
                        GameCanvas.updateGameMode((byte) 0);
                        GameCanvas.playAll();
                        GameCanvas.placeAvatars();
                        phase = 1;
                        GameCanvas.applyLayout(playKeyMap);
                    }

                    GameCanvas.beginPlay();
                }
                break;

            case 81:
                GameCanvas.setFontLoadParams(1);
                GameCanvas.updateAnimations(20);
                GameCanvas.setFontLoadParams(2);
                GameCanvas.updateAnimations(25);
                state = 82;
                break;

            case 82:
                GameCanvas.setFontLoadParams(3);
                GameCanvas.updateAnimations(30);
                GameCanvas.setFontLoadParams(5);
                GameCanvas.updateAnimations(35);
                state = 83;
                System.gc();
                break;

            case 83:
                GameCanvas.setFontLoadParams(6);
                GameCanvas.updateAnimations(40);
                GameCanvas.setFontLoadParams(8);
                state = 84;
                break;

            case 84:
                actors[0] = Actor.obtainByType(2, 512);
                actors[1] = Actor.obtainByType(2, 513);
                actors[2] = Actor.obtainByType(2, 514);
                actors[3] = Actor.obtainByType(2, 515);
                GameCanvas.updateAnimations(50);
                state = 85;
                System.gc();
                break;

            case 85:
                byte[] actorArgs = new byte[]{0};
                for (byte index = 0; index < actors.length; index++) {
                    initActor(index, actorArgs);
                    setActorCoilItems(index, 0);
                    // Progress runs 54, 55, 56, 60 across the four actors (20 divided by 5, 4, 3
                    // and 2), then 70 after the loop.
                    GameCanvas.updateAnimations(50 + 20 / (actors.length - index + 1));
                    // Random delay between 3000 and 6000 ms
                    actorDelays[index] = 3000 + (random.nextInt() & 0x7fffffff) % 3001;
                }

                GameCanvas.updateAnimations(70);
                state = 1;
                break;

            default:
                state = 2;
                break;
        }

        // Reached on every path except the early returns above.
        GameCanvas.endFrame();

    }

    public static final void paint(Graphics graphics) {
        switch (state) {
            case 3:
            case 5:
                drawLoadingScreen(graphics);
                return;

            case 6:
                setDone(graphics);
                return;

            case 8:
            case 9:
            case 11:
            case 18:
            case 81:
            case 82:
            case 83:
            case 84:
            case 85:
                GameCanvas.paintProgress(graphics, false);
                return;

            case 10:
                GameCanvas.paintScene(graphics);
                return;

            case 12:
                // The background is drawn only in the banner, info and quest phases, and only
                // while canPaint is set.
                if (phase != 0 && phase != 9 && phase != 2 && phase != 3 && phase != 1 && canPaint) {
                    drawBackground(graphics);
                }

                switch (phase) {
                    case 1:
                    case 9:
                        GameCanvas.draw(graphics);
                        break;

                    case 3:
                        if (gameType == 9) {
                            GameCanvas.paintProgress(graphics, false);
                        }
                        break;

                    case 4:
                    case 6:
                    case 7:
                        drawBanner(graphics);
                        break;

                    case 8:
                        drawInfo(graphics);
                        break;

                    case 10:
                        GameCanvas.paintQuest(graphics);
                        break;

                    default:
                        break;
                }

                drawSoftKeys(graphics);
                return;

            case 16:
                if (fullRepaint) {
                    drawBackground(graphics);
                    fullRepaint = false;
                }

                GameCanvas.paintProgress(graphics, false);
                return;

            case 17:
                GameCanvas.paintMainMenu(graphics);
                return;

            case 19:
                GameCanvas.paintDialog(graphics);
                return;

            case 21:
                if (canPaint) {
                    GameCanvas.paintProgress(graphics, false);
                    return;
                }
                break;

            case 22:
                GameCanvas.paintOverlay(graphics);
                break;

            case 25:
            case 26:
                // With canPaint false nothing is drawn for these states.
                if (canPaint) {
                    GameCanvas.paintProgress(graphics, true);
                    return;
                }
                break;

            default:
                break;
        }

    }

    private static final void loadImage(String path, int nextState) {
        try {
            if (splashImage != null) {
                splashImage = null;
            }

            splashImage = Image.createImage(path);
        } catch (Exception e) {
        }

        splashTime = 0L;
        // A failed load is ignored and the state still advances, with splashImage left null.
        state = nextState;
    }

    // Moves on to the next state once the splash has been shown for two seconds
    private static final void advanceAfterDelay(long elapsed, int nextState) {
        splashTime += elapsed;
        if (splashTime > 2000L) {
            // Clears the splash, info and extra images, so the next state must load its own.
            state = (byte) nextState;
            clearImages2();
            splashTime = 0L;
        }

    }

    private static final void drawLoadingScreen(Graphics graphics) {
        graphics.setClip(0, 0, 240, 299);
        // 16777215 is 0xFFFFFF, white.
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 240, 299);
        // Anchor 3 (HCENTER | VCENTER) centres the image on the 240 x 299 screen.
        graphics.drawImage(splashImage, 120, 149, 3);
    }

    public static final void setDone(Graphics graphics) {
        fillBackground(graphics, 4495837);
        graphics.drawImage(splashImage, 120, 149, 3);
    }

    private static final void clearImages2() {
        splashImage = null;
        infoImage = null;
        extraImage = null;
    }

    public static final void paintSoftKeys(Graphics graphics) {
        if (canPaint) {
            drawSoftKeys(graphics);
        }

    }

    public static final void drawInfoScreen(Graphics graphics) {
        if (canPaint) {
            fillBackground(graphics, 4495837);
            graphics.drawImage(infoImage, 120, 149, 3);
            if (showTitle) {
                // Anchor 17 (TOP | HCENTER) hangs the title from the top centre.
                graphics.drawImage(splashImage, 120, 0, 17);
            }
        }

    }
}
