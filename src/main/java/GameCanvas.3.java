import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

// GameCanvas.java - MIDlet style custom game canvas
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    // ==========================================
    // 类成员变量
    public static int[][] grid;
    public static int[] actionQueue = new int[1];
    public static int actionCount;
    private static boolean initialized = false;
    private static boolean paused = false;
    private static int counter;
    private static int menuHeight;
    private static int cursor;
    private static byte phase;
    private static short[] buffer;
    private static short[] targets;
    private static int frame;
    private static byte[][] scores;
    private static byte[] activeScores;
    private static byte[] cameraActive;
    private static int chunkStart;
    private static int[] angles;
    private static char[] punctuation = {'.', ',', ';', ':', '?', '!'};
    private static char cursorChar;
    private static char altChar;
    private static short[][] board;
    private static int glyphCount;
    private static short[][] glyphTable;
    private static byte sparkSize;
    public static short[][] indexTable;
    private static short[][][] frameData;
    private static short currentFrame;
    private static short[] rowOffsets;
    private static short[] frameIds;
    public static short[][] baseScores;
    public static int count;
    public static int currentSpriteIndex;
    public static boolean fireEnabled;
    public static boolean actionEnabled;
    private static int lastKey = -1;
    public static byte hintStage;
    private static long mediaTime = 0L;
    private static int activeSlot = -1;
    private static int activeIndex = -1;
    public static Player[] players2 = new Player[41];
    private static boolean[] playerLoop = new boolean[41];
    private static byte[] playerRefCount = new byte[41];
    public static int currentPlayer = -1;
    public static boolean playing = false;
    private static int menuIndex;
    private static int sceneTimer;
    private static int colCount;
    private static int row3Y;
    private static int labelWidth;
    private static int layoutWidth;
    private static int footerHeight;
    public static boolean layoutReady;
    private static byte phase2;
    private static int rowCount;
    private static byte[] pickedSlots = new byte[2];
    private static byte countA;
    private static byte[] chosenSlots = new byte[2];
    private static byte chosenCount;
    private static int baseAngle;
    private static int angleStep;
    private static int angleOffset;
    private static boolean helpShown;
    private static byte[] occupied;
    private static byte[] pieceType;
    private static int[] centerX;
    private static int[] facing;
    private static int[][] altBoard;
    private static int[] colors;
    private static int[] pageLayout;
    private static int[] palette = { 12845056, 6627280, 4691741, 16767006 };
    private static int panelWidth;
    private static int colOffset;
    private static int asTimer;
    private static int atTimer;
    private static int animSpeed;
    private static int animLimit;
    private static int labelY;
    private static int iconSize;
    private static byte activeSlot2;
    private static long frameTimer;
    private static long frameTimeA;
    private static long endTime;
    private static int maxScore;
    private static String hintText;
    private static int scrollLimit;
    private static Image[] buttonImages = new Image[2];
    public static Image loadingBanner;
    private static Image arrowImage;

    /**
     * Scene -1 means "go back": it pops the six-entry ring of scene ids in rowOffsets, treating -1
     * as an empty slot. Any other negative value sets engine state 666 and returns. A non-negative
     * scene is pushed onto the ring, and scene 0 restarts it at slot 0.
     */
    public static final void setScene(int scene) {
        if (scene < 0) {
            if (scene != -1) {
                GameEngine.state = 666;
                return;
            }
            if (currentFrame < 0) {
                return;
            }
            // The current slot is cleared before stepping back, so repeated back steps empty the
            // ring until a -1 entry ends navigation with currentFrame = -1.
            rowOffsets[currentFrame] = -1;
            // The step back wraps from slot 0 to slot 5. This assumes rowOffsets has length 6.
            if (currentFrame == 0) {
                currentFrame = 5;
            } else {
                currentFrame--;
            }
            if (rowOffsets[currentFrame] == -1) {
                currentFrame = -1;
                return;
            }
            scene = rowOffsets[currentFrame];
        } else {
            if (scene == 0) {
                currentFrame = 0;
            } else if (++currentFrame == rowOffsets.length) {
                currentFrame = 0;
            }
            rowOffsets[currentFrame] = (short) scene;
        }
        baseScores = frameData[scene];
        count = scene;
        // Each cell of the scene is applied with currentSpriteIndex pointing at it, so engine
        // callbacks can tell which cell is being built. The index is reset to -1 afterwards.
        for (int u = 0; u < baseScores.length; u++) {
            currentSpriteIndex = u;
            GameEngine.applyCell(baseScores[u]);
        }
        currentSpriteIndex = -1;
        restartGame(1);
    }

    /**
     * Only the first recognised key in the queue is handled. Each handler sets actionCount to 0,
     * which ends the loop, so later queued keys are dropped. Key code 4 and unknown codes are
     * skipped without clearing the queue.
     */
    private static final void processActions() {
        for (int v = 0; v < actionCount; v++) {
            int keyCode = actionQueue[v];
            if (keyCode == 0) {
                moveCurrent(0, -1);
                actionCount = 0;
            }
            if (keyCode == 1) {
                moveCurrent(0, 1);
                actionCount = 0;
            }
            if (keyCode == 2) {
                moveCurrent(-1, 0);
                actionCount = 0;
            }
            if (keyCode == 3) {
                moveCurrent(1, 0);
                actionCount = 0;
            }
            if (keyCode == 5) {
                actCurrent();
                actionCount = 0;
            }
            if (keyCode == 6) {
                useCurrentItem();
                actionCount = 0;
            }
        }
        afterActions();
    }

    private static final void moveCurrent(int w, int x) {
        GameEngine.moveCell(baseScores[currentSpriteIndex], w, x);
    }

    private static final void actCurrent() {
        if (fireEnabled)
            GameEngine.fireCell(baseScores[currentSpriteIndex]);
    }

    /**
     * A frameIds entry below -1 ends the round instead of opening a scene. An entry of -1 is
     * passed to setScene, which then steps back.
     */
    private static final void useCurrentItem() {
        if (!actionEnabled)
            return;
        if (frameIds[count] < -1) {
            currentFrame = -1;
            GameEngine.endRound();
            return;
        }
        GameEngine.clearSelection();
        // The hint stage is set before setScene so it reflects the scene being entered.
        hintStage = (byte) frameIds[count];
        setScene(frameIds[count]);
    }

    // ==========================================
    // 存档管理（适配MIDP）
    public static final ByteArrayInputStream loadRecord(int recordIndex) {
        ByteArrayInputStream ys = null;
        String[] rmsList = null;
        try {
            rmsList = RecordStore.listRecordStores();
        } catch (Exception e) {
        }
        if (rmsList != null) {
            RecordStore r = null;
            byte[] data = null;
            try {
                // The name is matched against the listed stores first, so opening never creates an
                // empty store as a side effect.
                for (int u = 0; u < rmsList.length; u++) {
                    if (rmsList[u].compareTo("CrashBoomBangRMS") == 0) {
                        r = RecordStore.openRecordStore("CrashBoomBangRMS", false);
                        if ((data = r.getRecord(recordIndex)) != null)
                            ys = new ByteArrayInputStream(data);
                        r.closeRecordStore();
                        break;
                    }
                }
            } catch (Exception e2) {
            }
        }
        return ys;
    }

    /**
     * Record ids start at 1. A fresh store is padded with four empty records so that setRecord can
     * target ids 1 to 4 directly. Any failure returns false and the data is not written.
     */
    public static final boolean saveRecord(int recordIndex, ByteArrayOutputStream b) {
        boolean result = false;
        RecordStore r = null;
        byte[] data = null;
        try {
            data = b.toByteArray();
            // getNextRecordID() <= 1 means no record was ever added to this store.
            if ((r = RecordStore.openRecordStore("CrashBoomBangRMS", true)).getNextRecordID() <= 1) {
                r.addRecord(null, 0, 0);
                r.addRecord(null, 0, 0);
                r.addRecord(null, 0, 0);
                r.addRecord(null, 0, 0);
            }
            r.setRecord(recordIndex, data, 0, data.length);
            r.closeRecordStore();
            result = true;
        } catch (Exception e2) {
        }
        return result;
    }

    // ==========================================
    // 音效管理
    private static final String getMimeType(String source) {
        String mime = "no mime defined";
        // When there is no dot, lastIndexOf returns -1, so the whole name is taken as the
        // extension.
        String ext = source.substring(source.lastIndexOf('.') + 1, source.length()).toUpperCase();
        if (ext.equals("amr".toUpperCase())) {
            mime = "audio/amr";
        } else if (ext.equals("wav".toUpperCase())) {
            mime = "audio/x-wav";
        } else if (ext.equals("mid".toUpperCase()) || ext.equals("midi".toUpperCase())) {
            mime = "audio/midi";
        } else if (ext.equals("ott".toUpperCase())) {
            mime = "audio/ott";
        } else if (ext.equals("mmf".toUpperCase())) {
            mime = "application/x-smaf";
        } else if (ext.equals("bin".toUpperCase())) {
            mime = "audio/x-tone-seq";
        } else if (ext.equals("mp3".toUpperCase())) {
            mime = "audio/mpeg";
        }
        try {
            String[] support = Manager.getSupportedContentTypes((String) null);
            // 先找完全匹配的类型，再找包含扩展名的类型
            for (int u = 0; u < support.length; u++) {
                if (support[u].toUpperCase().equals(mime.toUpperCase())) {
                    return mime;
                }
            }
            for (int u = 0; u < support.length; u++) {
                if ((ext.equals("AMR") && support[u].toUpperCase().indexOf("AMR") > 0)
                        || (ext.equals("WAV") && support[u].toUpperCase().indexOf("WAV") > 0)
                        || (ext.equals("MID") && support[u].toUpperCase().indexOf("MID") > 0)
                        || (ext.equals("MIDI") && support[u].toUpperCase().indexOf("MIDI") > 0)
                        || (ext.equals("OTT") && support[u].toUpperCase().indexOf("OTT") > 0)
                        || (ext.equals("MMF") && support[u].toUpperCase().indexOf("MMF") > 0)
                        || (ext.equals("MMF") && support[u].toUpperCase().indexOf("SMAF") > 0)
                        || (ext.equals("MP3") && support[u].toUpperCase().indexOf("MP3") > 0)) {
                    return support[u];
                }
            }
        } catch (Exception e) {
        }
        return mime;
    }

    public static final void loadSound(int index, String resource, boolean loop) {
        loadPlayer(index, resource, getMimeType(resource), loop);
        prefetchPlayer(index);
    }

    /**
     * Players are reference counted per slot. The Player is only deallocated, closed and nulled
     * when its count drops to zero. State 300 is Player.PREFETCHED, which must be deallocated
     * before close.
     */
    public static final void releasePlayer(int index) {
        if (playerRefCount[index] > 0) {
            playerRefCount[index]--;
            if (playerRefCount[index] == 0) {
                try {
                    try {
                        if (players2[index].getState() == 300) {
                            players2[index].deallocate();
                        }
                    } catch (Exception e) {
                    }
                    players2[index].close();
                } catch (Exception e) {
                }
                players2[index] = null;
                playerLoop[index] = false;
            }
            if (index == activeSlot) {
                activeSlot = -1;
            } else
                if (activeIndex == index) {
                    activeIndex = -1;
                }
        }
    }

    /**
     * The count is forced to 1 so that a single releasePlayer call always frees the slot, whatever
     * count it had.
     */
    public static final void releaseAllPlayers() {
        deallocateOthers(-1);
        for (int u = 0; u < players2.length; u++) {
            if (players2[u] != null) {
                playerRefCount[u] = 1;
                stopPlayer(u);
                releasePlayer(u);
                players2[u] = null;
            }
        }
        activeSlot = -1;
        activeIndex = -1;
    }

    /**
     * Any playing sound is stopped first, so only one player runs at a time. State 400 is
     * Player.STARTED, which is not restarted. Otherwise playback rewinds to 0 before start.
     */
    public static final void startPlayer(int index) {
        if (index == -1 || players2[index] == null)
            return;
        stopPlayer(currentPlayer);
        if (players2[index].getState() != 400) {
            try {
                try {
                    players2[index].setMediaTime(0L);
                } catch (Exception e) {
                }
                players2[index].start();
            } catch (Exception e2) {
            }
        }
        playing = true;
        currentPlayer = index;
    }

    /**
     * The position is stored in the single shared mediaTime, so only one paused player can be
     * resumed correctly.
     */
    public static final void pausePlayer(int index) {
        if (index < 0)
            return;
        try {
            try {
                mediaTime = players2[index].getMediaTime();
            } catch (Exception e) {
            }
            players2[index].stop();
        } catch (Exception e2) {
        }
    }

    /**
     * The saved position is restored unless it equals the duration or is -1, the values for
     * finished or unknown. Index -1 just marks nothing as playing.
     */
    public static final void resumePlayer(int index) {
        if (index < 0) {
            playing = false;
            currentPlayer = index;
            return;
        }
        stopPlayer(currentPlayer);
        try {
            if (mediaTime != players2[index].getDuration() && mediaTime != -1L) {
                try {
                    players2[index].setMediaTime(mediaTime);
                } catch (Exception e) {
                }
            }
            players2[index].start();
            playing = true;
            currentPlayer = index;
        } catch (Exception e2) {
        }
    }

    /**
     * The stop only happens while the playing flag is set. The flags are only cleared when the
     * stopped slot is the current one.
     */
    public static final void stopPlayer(int index) {
        try {
            if (index != -1 && players2[index] != null && playing) {
                players2[index].stop();
                if (index == currentPlayer) {
                    currentPlayer = -1;
                    playing = false;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * exceptIndex -1 deallocates every prefetched player.
     */
    public static final void deallocateOthers(int exceptIndex) {
        for (int u = 0; u < players2.length; u++) {
            if (players2[u] != null && (u != exceptIndex || exceptIndex == -1)) {
                if (players2[u].getState() == 300) {
                    try {
                        players2[u].deallocate();
                    } catch (IllegalStateException e) {
                        continue;
                    } catch (Exception e2) {
                    }
                }
            }
        }
    }

    public static final void stopCurrent() {
        if (currentPlayer > -1)
            stopPlayer(currentPlayer);
    }

    /**
     * Playback follows audio device availability: the current player restarts when the device
     * returns and stops when it is lost.
     */
    public static final void playerUpdate2(Player player, String event, Object eventData) {
        try {
            if (event.equals("deviceAvailable")) {
                startPlayer(currentPlayer);
            } else if (event.equals("deviceUnavailable")) {
                stopPlayer(currentPlayer);
            }
        } catch (Exception e) {
        }
    }

    /**
     * A new Player is only created when the slot's count is 0. Later loads of the same slot just
     * add a reference and ignore the new resource and loop flag.
     */
    private static final void loadPlayer(int slot, String resource, String mime, boolean loop) {
        try {
            if (playerRefCount[slot] == 0) {
                playerLoop[slot] = loop;
                InputStream ists = Class.forName("M").getClass()
                        .getResourceAsStream(new StringBuffer().append("/").append(resource).toString());
                players2[slot] = Manager.createPlayer(ists, mime);
                players2[slot].realize();
                // Busy-waits until state 200, Player.REALIZED. This never returns if realize
                // leaves the player in another state.
                while (players2[slot].getState() != 200) {
                    Thread.currentThread();
                    Thread.yield();
                }
                VolumeControl c = (VolumeControl) ((Controllable) players2[slot]).getControl("VolumeControl");
                c.setLevel(100);
                players2[slot].addPlayerListener(instance);
            }
            playerRefCount[slot]++;
        } catch (Exception e) {
        }
    }

    private static final void prefetchPlayer(int index) {
        if (players2[index].getState() != 300) {
            try {
                players2[index].realize();
                players2[index].prefetch();
                // Busy-waits until the player reaches PREFETCHED, state 300.
                while (players2[index].getState() != 300) {
                    Thread.currentThread();
                    Thread.yield();
                }
            } catch (Exception e) {
            }
        }
    }

    // ==========================================
    // 基础数学工具
    public static final int cos(int angle) {
        return sin(90 - angle);
    }

    // 查表求正弦，结果放大1000倍，表的步长为2度
    public static final int sin(int angle) {
        // The angle is normalised to 0..359, so negative angles also work, for example -30 becomes
        // 330.
        int i = angle % 360;
        if (i < 0) i += 360;

        if (i < 90) {
            return angleTable[i / 2];
        } else if (i < 180) {
            i = i - 90;
            return -angleTable[(90 - i) / 2];
        } else if (i < 270) {
            return -angleTable[(i - 180) / 2];
        } else {
            return angleTable[(90 - (i - 270)) / 2];
        }
    }

    /**
     * This returns degrees in steps of 2 by scanning the table for the first entry whose squared
     * value is at or below 1000*x²/(x²+y²). It reduces to the first quadrant by mirroring. Integer
     * overflow occurs once 1000*x*x exceeds the int range, for example when |x| is above about
     * 1465.
     */
    public static final int angleOf(int x, int y) {
        if (x == 0 && y == 0)
            return 0;

        if (y < 0)
            return 360 - angleOf(x, -y);
        else if (x < 0)
            return 180 - angleOf(-x, y);

        int ux = 0;
        long uy = (1000 * x * x) / (x * x + y * y);
        for (int u = 0; u < angleTable.length; u++) {
            if (uy >= (angleTable[u] * angleTable[u] / 1000)) {
                ux = u * 2;
                break;
            }
        }
        return ux;
    }

    /**
     * Integer.MIN_VALUE stays negative, because its negation overflows.
     */
    public static final int abs(int x) {
        return x>=0 ? x : (0-x);
    }

    public static final long absLong(long x) {
        if (x >= 0)
            return x;
        else
            return 0 - x;
    }

    /**
     * Sums 1..x, so 4 gives 10. Any x of 0 or below gives 0.
     */
    public static final int sumTo(int x) {
        int y = 0;
        for (int u = 1; u <= x; u++) {
            y += u;
        }
        return y;
    }

    /**
     * vibrating is only set when the device reports that it accepted the request.
     */
    public static final void vibrate2(long millis) {
        if (GameEngine.vibrateEnabled) {
            try {
                if (!Display.getDisplay(M.midlet).vibrate((int) millis))
                    return;
                GameEngine.vibrating = true;
            } catch (Exception e) {
            }
        }
    }

    /**
     * A zero duration stops any running vibration. The flag is cleared even if the call fails.
     */
    public static final void stopVibrate() {
        try {
            vibrate2(0L);
        } catch (Exception e) {
        }
        GameEngine.vibrating = false;
    }

    // ==========================================
    // 游戏循环状态
    public static boolean running = true;
    public static boolean repaintEnabled = true;
    public static long lastFrameTime;
    public static long currentTime = System.currentTimeMillis();
    public static boolean autoResume;
    public static GameCanvas instance;

    // 构造
    public GameCanvas(Display display) {
        instance = this;
        setFullScreenMode(true); // 全屏模式
        running = true;
    }

    // ==========================================
    // 游戏循环
    public static final void resetFrameTimer() {
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * While paused, the loop sleeps and keeps updating lastFrameTime, so the first frame after
     * resume gets a small delta instead of the whole paused span.
     */
    public final void run() {
        while (running) {
            while (autoResume) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }
                lastFrameTime = System.currentTimeMillis();
            }

            currentTime = System.currentTimeMillis();
            if (lastFrameTime == 0)
                lastFrameTime = currentTime;
            long deltaTime = currentTime - lastFrameTime;
            lastFrameTime = currentTime;

            updateLogic(deltaTime);

            if (running && repaintEnabled) {
                repaint();
                serviceRepaints();
            }
        }
    }

    public static final void requestRepaint() {
        // No painting happens while the canvas is hidden.
        if (autoResume)
            return;
        M.canvas.repaint();
        M.canvas.serviceRepaints();
    }

    public static final void stopRunning() {
        running = false;
    }

    /**
     * resume and pause are guarded by autoResume, so repeated showNotify or hideNotify calls run
     * the hooks only once.
     */
    public static final void resume() {
        if (autoResume) {
            onResume();
            autoResume = false;
        }
    }

    public final void showNotify() {
        resume();
    }

    public static final void pause() {
        if (!autoResume) {
            refreshPauseFlag();
            autoResume = true;
        }
    }

    public final void hideNotify() {
        pause();
    }

    public final void paint(Graphics g) {
        paintHud(g);
    }

    private static final String emptyText(int length) {
        return "";
    }

    private static short[] emptyShorts(int count) {
        return null;
    }

    /**
     * One random player gets occupied state 0 and the last palette colour. countA players get
     * state 1 and chosenCount players get state 2, taking colours from palette in order. A
     * collision retries the same i, so countA + chosenCount must not exceed playerCount - 1, or
     * the loops never end. Together they may use at most 3 palette colours.
     */
    private static final void initLayout2() {
        for (int u = 0; u < GameEngine.playerCount; u++) {
            occupied[u] = pieceType[u] = -1;
        }
        int v = abs(GameEngine.random.nextInt() % GameEngine.playerCount);
        occupied[v] = 0;
        colors[v] = palette[3];
        int u = 0;
        for (int i = 0; i < countA; i++) {
            v = abs(GameEngine.random.nextInt() % GameEngine.playerCount);
            if (occupied[v] < 0) {
                occupied[v] = 1;
                pieceType[v] = pickedSlots[i];
                colors[v] = palette[u++];
            } else {
                i--;
            }
        }
        for (int i = 0; i < chosenCount; i++) {
            v = abs(GameEngine.random.nextInt() % GameEngine.playerCount);
            if (occupied[v] < 0) {
                occupied[v] = 2;
                pieceType[v] = chosenSlots[i];
                colors[v] = palette[u++];
            } else {
                i--;
            }
        }
    }

    public static final void allocArrays() {
        colors = new int[GameEngine.playerCount];
        facing = new int[GameEngine.playerCount];
        centerX = new int[GameEngine.playerCount];
        altBoard = new int[GameEngine.playerCount][2];
        occupied = new byte[GameEngine.playerCount];
        pieceType = new byte[GameEngine.playerCount];
        pageLayout = new int[GameEngine.playerCount];

        // The circle is split evenly between players, for example 3 players give 120 degrees each.
        // The offset rotates the layout: +15 degrees for 3 players and -30 degrees for 2.
        angleStep = 360 / GameEngine.playerCount;
        if (GameEngine.playerCount == 3)
            angleOffset = 15;
        else
            if (GameEngine.playerCount == 2)
                angleOffset = 0 - 30;
            else
                angleOffset = 0;

        resetRound();
    }

    public static final void initGame() {
        setPhase((byte) 0);
        setProgress(0);
        setProgress(5);

        loadLayout(GameEngine.gridData);

        // The per-player arrays are only allocated on the first init, so a later change to
        // playerCount would not resize them.
        if (!layoutReady) {
            layoutReady = true;
            allocArrays();
        }

        setProgress(10);

        byte[] g = { 0, 3 };

        for (int u = 0; u < GameEngine.playerCount; u++) {
            setProgress(10 + u * 10);
            GameEngine.setPlayerType(GameEngine.playerTypes[u], g);
        }

        asTimer = atTimer = animLimit = labelY = iconSize = panelWidth = colOffset = 0;

        setProgress(45);

        advanceTurn();

        setProgress(50);

        initLayout2();

        setProgress(55);

        phase2 = 0;
        rowCount = 45;
        helpShown = false;

        maxScore = 240;

        if (GameEngine.hasWideTitle) {
            hintText = new StringBuffer().append(decodeLine(16)).append(" ").append(decodeLine(10)).toString();
            short[] sp;
            // The pixel width of the hint is kept as scrollLimit, the scroll range.
            scrollLimit = measureGlyphs(sp = toGlyphs(hintText));
        } else {
            hintText = decodeLine(10);
            scrollLimit = lineWidth(10);
        }

        baseAngle = angleOffset;

        setProgress(60);

        for (int u = 0; u < GameEngine.playerCount; u++) {
            // Each player sits at the middle of its sector, for example 60, 180 and 300 degrees
            // for 3 players, before the offset.
            centerX[u] = (angleStep / 2) + (angleStep * u);
            facing[u] = baseAngle + centerX[u];

            // The centre is taken from a 240x299 screen with a square of side 2*240/3 = 160
            // centred on it: 40+80 = 120 across and 69+80 = 149 down. Players sit 160/4+7 = 47
            // pixels out, using sin and cos x1000 divided back down.
            altBoard[u][0] = (240 - 2 * Math.min(240, 299) / 3 >> 1) + 2 * Math.min(240, 299) / 3 / 2
                    + sin(facing[u]) * (2 * Math.min(240, 299) / 3 / 4 + 7) / 1000;
            altBoard[u][1] = (299 - 2 * Math.min(240, 299) / 3 >> 1) + 2 * Math.min(240, 299) / 3 / 2
                    + cos(facing[u]) * (2 * Math.min(240, 299) / 3 / 4 + 7) / 1000;
        }

        activeSlot2 = -1;
        frameTimer = 0;
        frameTimeA = 0;
        endTime = 0;

        setProgress(65);

        try {
            buttonImages[0] = Image.createImage("/d1.png");
            buttonImages[1] = Image.createImage("/d2.png");
            loadingBanner = Image.createImage("/b1.png");
            arrowImage = Image.createImage("/b2.png");
        } catch(Exception e) {
        }

        setProgress(70);

        GameEngine.loadImages();

        for (byte u = 0; u < GameEngine.slots.length; u++) {
            GameEngine.setSlot(u, 0);
        }

        // Counts of 4 and 2 pass playerCount to spawn. Any other count, such as 3, passes 4.
        if (GameEngine.playerCount == 4 || GameEngine.playerCount == 2) {
            GameEngine.spawn(GameEngine.playerCount, (240 - 2 * Math.min(240, 299) / 3 >> 1) + 2 * Math.min(240, 299) / 3 / 2,
                    (299 - 2 * Math.min(240, 299) / 3 >> 1) + 2 * Math.min(240, 299) / 3 / 2, (short) -1, (short) -1,
                    false);
        } else {
            GameEngine.spawn((byte) 4, (240 - 2 * Math.min(240, 299) / 3 >> 1) + 2 * Math.min(240, 299) / 3 / 2,
                    (299 - 2 * Math.min(240, 299) / 3 >> 1) + 2 * Math.min(240, 299) / 3 / 2, (short) -1, (short) -1,
                    false);
        }

        GameEngine.refresh();

        for (int u = 0; u < GameEngine.playerCount; u++) {
            GameEngine.readyFlags[u] = true;
        }

        setProgress(80);

        GameEngine.nudge(0, -1);

        setProgress(100);

        GameEngine.state = 10;
        endTransition();
    }

    // ==========================================
}
