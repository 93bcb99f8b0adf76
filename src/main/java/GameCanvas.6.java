import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static int[][] cells;
    public static int actionCount;
    private static boolean initialized = false;
    private static int counter;
    private static int limit;
    private static byte phase;
    private static short[] fontWidths;
    private static short[] buffer;
    private static byte[] gridBuffer;
    private static int menuHeight;
    public static byte[] pngHeader = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0,
            8, 3, 0, 0, 0};
    public static byte[] pngTrailer = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
    private static char[] punctuation = {'.', ',', ';', ':', '?', '!'};
    private static short[][] punctuationGlyphs;
    private static byte[] flags;
    private static short[] rowOffsets;
    public static short[][] glyphRows;
    public static int count;
    public static boolean paused;
    private static boolean[] keyStates = new boolean[41];
    private static Sprite[] sprites;
    private static byte[][] cellGrid;
    private static byte[] cellOrder;
    private static int[] barValues;
    private static int[] scoreValues;
    private static long[] timestamps;
    private static int[] barStage1;
    private static int[] barStage2;
    private static int[] barStage3;
    private static boolean undoScore;
    private static boolean playVsE;
    private static boolean[] selectUsedA;
    private static boolean errors;
    private static boolean selectUsedB;
    private static boolean gameOver;
    private static byte maxMold;
    private static byte ledGrid2;
    private static long panelTitleA;
    private static long stepsId;
    private static int thisPlayW;
    private static int velocityR;
    private static int spawnH;
    private static byte spawnO2A;
    private static int offsetX;
    private static int offsetY;
    private static int infoWidth;
    private static int infoHeight;
    private static int panelHeight;
    private static int panelY;
    private static int marginLeft;
    private static int marginTop;
    private static int marginRight;
    private static int marginBottom;
    private static int startT;
    private static int endT;
    private static int spawnM;
    private static int[][] positions;
    private static int anchorX;
    private static int anchorY;
    private static boolean redraw;
    private static int boxHeight;
    public static byte summaryPage;

    private static final void drawInfo(Graphics graphics, int textId) {
        Engine.drawBackdrop(graphics, 0, 0, 0, infoWidth, infoHeight, -1, 0);
        // Text that fits on one wrapped line is drawn centred vertically. Longer text scrolls on
        // one line instead of wrapping.
        if (countWrappedLines(textId, infoWidth - 9) < 2) {
            drawWrapped(graphics, textId, 9, (infoHeight - Engine.padding) / 2, infoWidth - 9, infoHeight, 0, 17);
            return;
        }
        // too long for one line: scroll it inside a clipped strip
        Engine.scrollT = infoHeight >> 1;
        Engine.scrollStart = lineWidth(textId);
        graphics.setClip(18, 0, 204, infoHeight);
        Engine.drawTitle(graphics, textId, 6);
        // The clip is restored to the full 240 by 299 screen so that later drawing is not cut to
        // the scroll strip.
        graphics.setClip(0, 0, 240, 299);
    }

    // Moves to the given phase and step once the current step has lasted long enough.
    private static final boolean timedTransition(byte nextPhase, byte nextStep, int duration) {
        // The check is ">=", so a step whose duration has already passed moves on at the next
        // tick; stepsId is zeroed here so the new step starts counting from zero on the same tick.
        if (stepsId >= duration) {
            panelTitleA = System.currentTimeMillis();
            stepsId = 0L;
            maxMold = nextPhase;
            ledGrid2 = nextStep;
            return true;
        }
        return false;
    }

    public static final void tick(long time) {
        // stepsId is recomputed from the wall clock on every tick, so every timed step below
        // measures elapsed milliseconds since the last reset of panelTitleA, not the number of
        // ticks.
        stepsId = System.currentTimeMillis() - panelTitleA;
        switch (maxMold) {
            case 1:
                switch (ledGrid2) {
                    case 1:
                        timedTransition((byte) 1, (byte) 2, 500);
                        break;
                    case 2:
                        timedTransition((byte) 1, (byte) 3, 500);
                        break;
                    case 3:
                        timedTransition((byte) 1, (byte) 4, 500);
                        break;
                    case 4:
                        timedTransition((byte) 1, (byte) 5, 500);
                        break;
                    case 5:
                        Engine.changed = false;
                        for (int i = 0; i < Engine.size; i++) {
                            Engine.lastValue = barValues[i];
                            if (stepsId <= 2000L) {
                                // Linear fill over 2000 ms: with barStage1[i] = 400 and stepsId =
                                // 500, the bar shows 400 * 500 / 2000 = 100. The product is taken
                                // in long because stepsId is long, so it cannot overflow int.
                                barValues[i] = (int) (barStage1[i] * stepsId / 2000L);
                            } else {
                                barValues[i] = barStage1[i];
                            }
                            if (Engine.lastValue != barValues[i]) {
                                Engine.changed = true;
                            }
                        }
                        // The step lasts 3000 ms, so the bar holds its final value for the last
                        // 1000 ms before the next phase starts.
                        if (stepsId >= 3000L) {
                            panelTitleA = System.currentTimeMillis();
                            stepsId = 0L;
                            // With neither undoScore nor playVsE set, phase 2 is skipped and play
                            // goes straight to step 17 of phase 3.
                            if (!undoScore && !playVsE) {
                                maxMold = 3;
                                ledGrid2 = 17;
                            } else {
                                maxMold = 2;
                                ledGrid2 = 6;
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (ledGrid2) {
                    case 6:
                        if (stepsId <= 500L) {
                            // The panel slides from y = 120 up to 120 - panelHeight / 2, which
                            // centres it on the 240-wide screen. With panelHeight = 100 and
                            // stepsId = 250, panelY = 120 + (-50) * 250 / 500 = 95.
                            panelY = (int) (120L + (120 - panelHeight / 2 - 120) * stepsId / 500L);
                        } else {
                            panelY = 120 - panelHeight / 2;
                        }
                        if (stepsId >= 750L) {
                            panelTitleA = System.currentTimeMillis();
                            stepsId = 0L;
                            // If both undoScore and playVsE are false, this step never changes
                            // ledGrid2. tick then stays in step 6 and keeps resetting the timer
                            // every 750 ms, and phase 1 never routes here in that case.
                            if (undoScore) {
                                ledGrid2 = 7;
                            } else if (playVsE) {
                                thisPlayW = startT + (endT - startT) / 2;
                                ledGrid2 = 12;
                            }
                        }
                        break;
                    case 7:
                        timedTransition((byte) 2, (byte) 8, 250);
                        break;
                    case 8:
                        Engine.hud.animator.advance(time);
                        timedTransition((byte) 2, (byte) 9, 500);
                        break;
                    case 9:
                        Engine.changed = false;
                        for (int i = 0; i < Engine.size; i++) {
                            Engine.lastValue = barValues[i];
                            if (stepsId <= 2000L) {
                                // This interpolates from stage 1 to stage 2. Since barStage2[i] -
                                // barStage1[i] can be negative, the bar can shrink as well as
                                // grow.
                                barValues[i] = (int) (barStage1[i] + (barStage2[i] - barStage1[i]) * stepsId / 2000L);
                            } else {
                                barValues[i] = barStage2[i];
                            }
                            if (Engine.lastValue != barValues[i]) {
                                Engine.changed = true;
                            }
                        }
                        timedTransition((byte) 2, (byte) 10, 3000);
                        break;
                    case 10:
                        {
                            int from = startT + (endT - startT) / 2;
                            // The marker slides from the middle of startT..endT to 16 units left
                            // of startT, that is, off the near edge.
                            int to = startT - 16;
                            if (stepsId <= 500L) {
                                thisPlayW = (int) (from + (to - from) * stepsId / 500L);
                            } else {
                                thisPlayW = to;
                            }
                            if (stepsId >= 750L) {
                                panelTitleA = System.currentTimeMillis();
                                stepsId = 0L;
                                if (playVsE) {
                                    ledGrid2 = 12;
                                } else {
                                    ledGrid2 = 11;
                                }
                            }
                            break;
                        }
                    case 11:
                    case 16:
                        if (stepsId <= 500L) {
                            // The panel slides from its centred position toward -23 but snaps to
                            // -12 after 500 ms, so the final value is not the end point of the
                            // slide.
                            panelY = (int) (120 - panelHeight / 2 + (-23 - (120 - panelHeight / 2)) * stepsId / 500L);
                        } else {
                            panelY = -12;
                        }
                        // The result is ignored; the transition itself is the only effect wanted
                        // here.
                        if (timedTransition((byte) 3, (byte) 17, 750)) {}
                        break;
                    case 12:
                        timedTransition((byte) 2, (byte) 13, 250);
                        break;
                    case 13:
                        Engine.scene.animator.advance(time);
                        if (timedTransition((byte) 2, (byte) 14, 500)) {
                            // The marker is recentred at the moment step 14 begins, so step 15
                            // slides it out from the middle again.
                            thisPlayW = startT + (endT - startT) / 2;
                        }
                        break;
                    case 14:
                        Engine.changed = false;
                        Engine.scene.animator.advance(time);
                        for (int i = 0; i < Engine.size; i++) {
                            Engine.lastValue = barValues[i];
                            if (stepsId <= 2000L) {
                                barValues[i] = (int) (barStage2[i] + (barStage3[i] - barStage2[i]) * stepsId / 2000L);
                            } else {
                                barValues[i] = barStage3[i];
                            }
                            if (Engine.lastValue != barValues[i]) {
                                Engine.changed = true;
                            }
                        }
                        timedTransition((byte) 2, (byte) 15, 3000);
                        break;
                    case 15:
                        {
                            int from = startT + (endT - startT) / 2;
                            int to = startT - 16;
                            if (stepsId <= 500L) {
                                thisPlayW = (int) (from + (to - from) * stepsId / 500L);
                            } else {
                                thisPlayW = to;
                            }
                            timedTransition((byte) 2, (byte) 16, 750);
                            break;
                        }
                    default:
                        break;
                }
                break;
            case 3:
                switch (ledGrid2) {
                    case 17:
                        for (int i = 0; i < Engine.size; i++) {
                            // This assigns each target to itself, so the loop leaves
                            // Engine.targets unchanged.
                            Engine.targets[i] = Engine.targets[i];
                        }
                        if (stepsId <= 500L) {
                            velocityR = (int) (spawnM + (spawnH - spawnM) * stepsId / 500L);
                        } else {
                            velocityR = spawnH;
                        }
                        timedTransition((byte) 3, (byte) 18, 750);
                        break;
                    case 18:
                        Engine.changed = false;
                        for (int i = 0; i < Engine.size; i++) {
                            Engine.lastValue = scoreValues[i];
                            if (stepsId <= 2000L) {
                                // Bars drain to zero while scores count from the old targets up to
                                // timestamps. Change is tracked on scoreValues, not on barValues.
                                barValues[i] = (int) (barStage3[i] + (0 - barStage3[i]) * stepsId / 2000L);
                                scoreValues[i] = (int) (Engine.targets[i] + (timestamps[i] - Engine.targets[i]) * stepsId / 2000L);
                            } else {
                                barValues[i] = 0;
                                scoreValues[i] = (int) timestamps[i];
                            }
                            if (Engine.lastValue != scoreValues[i]) {
                                Engine.changed = true;
                            }
                        }
                        // selectUsedA is cleared only when phase 4 starts. Each slot's flag must
                        // then be set from outside before the reveal in step 19 can move past it.
                        if (timedTransition((byte) 4, (byte) 19, 3500)) {
                            spawnO2A = 0;
                            for (int i = 0; i < Engine.size; i++) {
                                selectUsedA[i] = false;
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                switch (ledGrid2) {
                    case 19:
                        // A slot is revealed at most every 500 ms, and only once the current
                        // slot's flag is set, so a slot whose flag is never set stops the reveal.
                        if (spawnO2A < Engine.size - 1 && stepsId >= 500 * (spawnO2A + 1) && selectUsedA[spawnO2A]) {
                            spawnO2A++;
                        }
                        selectUsedB = true;
                        for (int i = 0; i < Engine.size; i++) {
                            if (!selectUsedA[i]) {
                                selectUsedB = false;
                            }
                        }
                        // The step ends only when every flag is set and at least 500 * (size - 1)
                        // ms have passed. panelY is reset to 120 so step 20 slides in from the
                        // bottom.
                        if (stepsId >= 500 * (Engine.size - 1) && selectUsedB) {
                            panelY = 120;
                            panelTitleA = System.currentTimeMillis();
                            stepsId = 0L;
                            ledGrid2 = 20;
                        }
                        break;
                    case 20:
                        if (stepsId <= 500L) {
                            panelY = (int) (120L + (120 - panelHeight / 2 - 120) * stepsId / 500L);
                        } else {
                            panelY = 120 - panelHeight / 2;
                        }
                        if (stepsId >= 750L) {
                            panelTitleA = System.currentTimeMillis();
                            stepsId = 0L;
                            ledGrid2 = 21;
                        }
                        break;
                    case 21:
                        if (timedTransition((byte) 4, (byte) 22, 500)) {
                            int next = 0;
                            // This builds cellOrder from cellGrid in row-major order, skipping -1
                            // cells, and stops after size entries. If fewer than size cells are
                            // filled, the rest of cellOrder keeps its old values.
                            for (int row = 0; row < Engine.size && next < Engine.size; row++) {
                                for (int col = 0; col < Engine.size && next < Engine.size; col++) {
                                    if (cellGrid[row][col] != -1) {
                                        cellOrder[next] = cellGrid[row][col];
                                        next++;
                                    }
                                }
                            }
                            spawnO2A = 0;
                            // The array has size + 1 entries because step 22 lets spawnO2A reach
                            // size + 1. Note that spawnO2A == size + 1 would index past this array
                            // in that check.
                            selectUsedA = new boolean[Engine.size + 1];
                            for (int i = 0; i < Engine.size + 1; i++) {
                                selectUsedA[i] = false;
                            }
                        }
                        break;
                    case 22:
                        if (spawnO2A < Engine.size + 1 && stepsId >= 500 * (spawnO2A + 1) && selectUsedA[spawnO2A]) {
                            spawnO2A++;
                        }
                        selectUsedB = true;
                        for (int i = 0; i < Engine.size; i++) {
                            if (!selectUsedA[i]) {
                                selectUsedB = false;
                            }
                        }
                        // Only the first size flags are checked for completion; the extra slot
                        // does not block the end.
                        if (stepsId >= 500 * Engine.size && selectUsedB) {
                            panelTitleA = System.currentTimeMillis();
                            stepsId = 0L;
                            gameOver = true;
                            Engine.setState(0, -1);
                            ledGrid2 = 24;
                        }
                        break;
                    case 24:
                        // Targets are copied from timestamps every 500 ms while the result screen
                        // stays on step 24.
                        if (stepsId >= 500L) {
                            for (int i = 0; i < Engine.size; i++) {
                                Engine.targets[i] = timestamps[i];
                            }
                            panelTitleA = System.currentTimeMillis();
                            stepsId = 0L;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                switch (ledGrid2) {
                    case 25:
                        timedTransition((byte) 5, (byte) 26, 500);
                        break;
                    case 26:
                        timedTransition((byte) 5, (byte) 27, 500);
                        break;
                    case 27:
                        timedTransition((byte) 5, (byte) 28, 500);
                        break;
                    case 28:
                        timedTransition((byte) 5, (byte) 29, 500);
                        break;
                    case 29:
                        timedTransition((byte) 6, (byte) 30, 500);
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                switch (ledGrid2) {
                    case 30:
                        Engine.changed = false;
                        Engine.lastValue = barValues[0];
                        if (stepsId <= 2000L) {
                            // This is the single-slot path of phase 6, which updates only index 0.
                            barValues[0] = (int) (barStage1[0] + (0 - barStage1[0]) * stepsId / 2000L);
                            scoreValues[0] = (int) (Engine.targets[0] + (timestamps[0] - Engine.targets[0]) * stepsId / 2000L);
                        } else {
                            barValues[0] = 0;
                            scoreValues[0] = (int) timestamps[0];
                        }
                        if (Engine.lastValue != barValues[0]) {
                            Engine.changed = true;
                        }
                        // Only step 30 moves on to 32. Step 31 moves on only once errors is set,
                        // and waits forever otherwise.
                        if (timedTransition((byte) 6, (byte) 32, 3500)) {
                            gameOver = true;
                            Engine.setState(0, -1);
                        }
                        break;
                    case 31:
                        if (errors) {
                            panelTitleA = System.currentTimeMillis();
                            stepsId = 0L;
                            gameOver = true;
                            Engine.setState(0, -1);
                            ledGrid2 = 32;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        checkTransitions();
    }

    // Key 6 skips the running animation, key 5 leaves the finished result screen.
    private static final void checkTransitions() {
        for (int i = 0; i < actionCount; i++) {
            if (Engine.mode != 3) {
                // Whenever Engine.mode != 3, the first condition reduces to "phase 4 step 24, or
                // key 6 not pressed". So key 6 skips ahead only while the result screen is not yet
                // showing.
                if (maxMold == 4 && (maxMold != 4 || ledGrid2 == 24) || !Engine.isPressed(6)) {
                    if (maxMold == 4 && ledGrid2 == 24 && Engine.isPressed(5)) {
                        finishRound();
                        // The pickSlot() result is discarded after the -1 test and pickSlot() is
                        // called again, so both calls must return the same slot.
                        if (Engine.pickSlot() == -1) {
                            Engine.state = 9;
                            return;
                        }
                        Engine.selectedSlot = Engine.pickSlot();
                        Engine.state = 21;
                        return;
                    }
                } else {
                    // The skip branch sets the same end state that phases 3 and 4 would reach:
                    // ordered cells, final scores, the panel centred, and step 24.
                    int next = 0;
                    for (int row = 0; row < Engine.size && next < Engine.size; row++) {
                        for (int col = 0; col < Engine.size && next < Engine.size; col++) {
                            if (cellGrid[row][col] != -1) {
                                cellOrder[next] = cellGrid[row][col];
                                next++;
                            }
                        }
                    }
                    for (int j = 0; j < Engine.size; j++) {
                        scoreValues[j] = (int) timestamps[j];
                    }
                    velocityR = spawnH;
                    panelY = 120 - panelHeight / 2;
                    Engine.setState(0, -1);
                    spawnO2A = 4;
                    gameOver = true;
                    maxMold = 4;
                    ledGrid2 = 24;
                }
            } else if (maxMold == 6 && (maxMold != 6 || ledGrid2 == 31 || ledGrid2 == 32) || !Engine.isPressed(6)) {
                if (maxMold == 6 && ledGrid2 == 32 && Engine.isPressed(5)) {
                    Engine.targets[0] = (int) timestamps[0];
                    finishRound();
                    // If another queued slot remains, play continues with it. Only after the last
                    // slot is the best score compared and saved.
                    Engine.currentPlayer = nextQueuedSlot();
                    if (Engine.currentPlayer != -1) {
                        Engine.state = 11;
                        return;
                    }
                    // A new best is recorded only when the score is strictly greater, so tying the
                    // best score leaves newBest false.
                    if (Engine.targets[0] > Engine.bestScore) {
                        Engine.newBest = true;
                        Engine.bestScore = (int) Engine.targets[0];
                        Engine.saveBest();
                    } else {
                        Engine.newBest = false;
                    }
                    Engine.state = 21;
                    return;
                }
            } else {
                barValues[0] = 0;
                scoreValues[0] = (int) timestamps[0];
                maxMold = 6;
                ledGrid2 = 31;
            }
        }
    }

    public static final void showSummary(byte page) {
        summaryPage = page;
        Engine.busy = true;
        Engine.busy = false;
        Engine.setPage(0);
        Engine.selectedIndices();
        Engine.messageId = 98;
        // The message id is 98 plus the offsets of all slots before currentPlayer.
        for (byte b = 0; b < Engine.currentPlayer; b++) {
            Engine.messageId += Engine.messageOffsets[b];
        }
        Engine.hintId = 54 + Engine.mode;
        // The box height is the line count times the line height plus 14 pixels of padding, with a
        // minimum of 30. With 3 lines of 12 pixels it is 3 * 12 + 14 = 50.
        boxHeight = countWrappedLines(Engine.messageId, 202) * Engine.lineHeight + 14;
        if (boxHeight < 30) {
            boxHeight = 30;
        }
        layoutSprites();
        Engine.showHint(Engine.hintId, 240, 299 - Engine.padding, -2);
    }

    public static final void clearSelected() {
        byte[] selected = Engine.selectedIndices();
        for (byte b = 0; b < selected.length; b++) {
            Engine.setState(Engine.slotIndex[selected[b]], 0);
        }
    }

    public static final void layoutSprites() {
        if (summaryPage == 0) {
            if (Engine.mode == 2) {
                Engine.players[Engine.slotIndex[Engine.pairs[0][0]]].setPosition(60, 122);
                Engine.players[Engine.slotIndex[Engine.pairs[0][1]]].setPosition(60, 240);
                Engine.players[Engine.slotIndex[Engine.pairs[1][0]]].setPosition(180, 122);
                Engine.players[Engine.slotIndex[Engine.pairs[1][1]]].setPosition(180, 240);
                return;
            }
        } else {
            if (Engine.mode == 0) {
                Engine.players[Engine.slotIndex[Engine.selectedSlot]].setPosition(120, 181);
                return;
            }
            if (Engine.mode == 2) {
                Engine.players[Engine.slotIndex[Engine.pairs[Engine.currentPair][0]]].setPosition(60, 122);
                Engine.players[Engine.slotIndex[Engine.pairs[Engine.currentPair][1]]].setPosition(180, 240);
                return;
            }
        }
        // one sprite per screen quarter
        byte[] selected;
        // Positions are screen quarters, centred at x 60 or 180 and y 122 or 240. With exactly two
        // sprites the second goes diagonally opposite the first rather than beside it.
        int length = (selected = Engine.selectedIndices()).length;
        for (int i = 0; i < length; i++) {
            int x;
            int y;
            if (i == 0) {
                x = 60;
                y = 122;
            } else if (i == 1) {
                if (length == 2) {
                    x = 180;
                    y = 240;
                } else {
                    x = 180;
                    y = 122;
                }
            } else if (i == 2) {
                x = 60;
                y = 240;
            } else {
                x = 180;
                y = 240;
            }
            Engine.players[Engine.slotIndex[selected[i]]].setPosition(x, y);
        }
    }

    public static final void resetParts(boolean resetFlags, boolean resetScores, boolean resetRound) {
        if (resetFlags) {
            // Every slot's flags are set from this one-element array. If Engine.setFlags keeps a
            // reference, all slots share it.
            byte[] zero = {0};
            for (int i = 0; i < Engine.size; i++) {
                Engine.setFlags(Engine.slotIndex[i], zero);
            }
        }
        if (resetScores) {
            Engine.clearScores();
        }
        if (resetRound) {
            Engine.clearRound();
        }
    }

    private static final void drawSelectedSprites(Graphics graphics) {
        byte[] selected;
        int length = (selected = Engine.selectedIndices()).length;
        for (int i = 0; i < length; i++) {
            // The frame is centred on the sprite: 105 by 103, offset by about half of each
            // dimension.
            Engine.drawFrame(graphics, 0, Engine.players[Engine.slotIndex[selected[i]]].x - 52, Engine.players[Engine.slotIndex[selected[i]]].y - 51, 105, 103);
            Engine.drawSprite(graphics, Engine.players[Engine.slotIndex[selected[i]]], 5, 4);
        }
    }

    private static final void drawColumns(Graphics graphics) {
        Engine.drawBackdrop(graphics, 0, 7, 66, 105, 222, -1, 0);
        Engine.drawBackdrop(graphics, 0, 127, 66, 105, 222, -1, 0);
    }

    private static final void drawCenterMarker(Graphics graphics) {
        drawIcon(graphics, 62, 120, 181, 3);
    }

    private static final void drawMarkers(Graphics graphics) {
        int players;
        int markers;
        if ((players = Engine.playerCount()) == 4) {
            markers = players;
        } else {
            // Unless there are four players, one fewer marker is drawn than there are players. Odd
            // indices go on the vertical centre line and even ones on the horizontal line at y
            // 177.
            markers = players - 1;
        }
        if (markers > 1) {
            for (int i = 0; i < markers; i++) {
                int x;
                int y;
                if (i % 2 != 0) {
                    x = 120;
                    y = 59 + i * 59;
                } else {
                    x = 60 + 60 * i;
                    y = 177;
                }
                drawIcon(graphics, 62, x, y, 3);
            }
        } else {
            drawCenterMarker(graphics);
        }
    }

    public static final void drawSummary(Graphics graphics) {
        Engine.drawGradient(graphics, 120, 118, 299, 37608, 27839);
        graphics.setClip(0, 0, 240, 299);
        Engine.drawBackdrop(graphics, 0, 10, 0, 220, boxHeight, -1, 0);
        drawWrapped(graphics, Engine.messageId, 19, 7, 202, boxHeight, 0, 17);
        if (summaryPage == 0) {
            if (Engine.mode == 2) {
                drawColumns(graphics);
                Engine.drawSprite(graphics, Engine.players[Engine.slotIndex[Engine.pairs[0][0]]], 5, 4);
                Engine.drawSprite(graphics, Engine.players[Engine.slotIndex[Engine.pairs[0][1]]], 5, 4);
                Engine.drawSprite(graphics, Engine.players[Engine.slotIndex[Engine.pairs[1][0]]], 5, 4);
                Engine.drawSprite(graphics, Engine.players[Engine.slotIndex[Engine.pairs[1][1]]], 5, 4);
            } else {
                drawSelectedSprites(graphics);
            }
            if (Engine.mode == 0) {
                drawMarkers(graphics);
            } else {
                drawCenterMarker(graphics);
            }
            Engine.drawTitle(graphics, Engine.hintId, 6);
        } else {
            if (Engine.mode == 0) {
                Engine.drawFrame(graphics, 0, 68, 130, 105, 103);
                Engine.drawSprite(graphics, Engine.players[Engine.slotIndex[Engine.selectedSlot]], 5, 4);
            } else if (Engine.mode == 2) {
                Engine.drawFrame(graphics, 0, 8, 71, 105, 103);
                Engine.drawFrame(graphics, 0, 128, 189, 105, 103);
                Engine.drawSprite(graphics, Engine.players[Engine.slotIndex[Engine.pairs[Engine.currentPair][0]]], 5, 4);
                Engine.drawSprite(graphics, Engine.players[Engine.slotIndex[Engine.pairs[Engine.currentPair][1]]], 5, 4);
            } else {
                drawSelectedSprites(graphics);
            }
            if (Engine.mode == 1) {
                drawMarkers(graphics);
            }
        }
        Engine.drawSoftKeys(graphics);
    }

    public static final void updateSummary(long time) {
        Engine.updateInput(time, true, false);
        Engine.update(time);
        if (Engine.isPressed(5) || Engine.isPressed(4)) {
            // This assignment has no effect, because the next check also moves page 0 to page 1.
            // Either way, the first press leaves page 0.
            if (summaryPage == 0 && Engine.currentPlayer == 10) {
                summaryPage = 1;
            }
            if (summaryPage == 0) {
                summaryPage = 1;
                // In mode 1 the game leaves right after the first page. In other modes selected
                // slots are cleared and the sprites are laid out again for page 1 before moving to
                // state 9.
                if (Engine.mode == 1) {
                    Engine.nextState = 2;
                    return;
                }
                clearSelected();
                layoutSprites();
                Engine.nextState = 9;
                return;
            }
            Engine.nextState = 2;
        }
    }
}
