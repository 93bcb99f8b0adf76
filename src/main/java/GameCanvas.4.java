import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static int[][] grid;
    private static boolean ready = false;
    private static char[] textChars;
    private static int textLength;
    private static short[] glyphOffsets;
    private static short[] glyphWidths;
    private static Image[] glyphImages;
    private static byte[] imageBuffer;
    private static int imageLength;
    // PNG signature and an IHDR chunk template (width and height left zero, 8-bit indexed colour).
    public static byte[] pngHeader = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0,
            8, 3, 0, 0, 0};
    private static char[] punctuation = {'.', ',', ';', ':', '?', '!'};
    private static char currentChar;
    private static int charIndex;
    public static short[][] glyphTable;
    public static int glyphCount;
    private static int selectedIndex = -1;
    public static int activeIndex = -1;
    private static SpriteAnimation[] sprites;
    private static SpriteAnimation[] altSprites;
    private static int[][] spriteOffsets;
    private static int[][] animDurations;
    private static int[][] pixelOffsets;
    private static int[][] altOffsets;
    private static SpriteAnimation animator;
    private static Image[] bannerImages;
    private static byte[][] cellGrid;
    private static byte[][] cellGridB;
    private static byte[] order;
    private static int[] currentScores;
    private static int[] offsetsY;
    private static long[] timestamps;
    private static int[] altValues;
    private static int[] bonusValues;
    private static int[] endOffsets;
    private static boolean showPanel;
    private static boolean hasLeft;
    private static boolean hasBottomItems;
    private static boolean[] dirty;
    private static boolean clearRequired;
    private static int[] rowY;
    private static int rowHeight;
    private static byte stage;
    private static byte stepSizeB;
    private static long startTime;
    private static long elapsed;
    private static int bannerX;
    private static int bannerY;
    private static int[] columnX;
    private static int bannerTargetY;
    private static int centerY;
    private static int centerX2;
    private static int labelWidth2;
    private static int iconWidth;
    private static int keyCodeA;
    private static int anchorX;
    private static String quoteMark;
    private static int[] keyCodes;
    private static int barX;
    private static int menuIndex;
    private static int screenWidth;
    private static int topMargin;
    private static int headerHeight;
    private static int headerBaseHeight;
    private static int bottomLimit;
    private static int markerY;
    private static int headerCenterY;
    private static int panelHeight;
    private static int panelWidth;
    private static int rowTopM;
    private static int colOffset;
    private static int lastPage;
    private static int pageEnd;
    private static int pageStart;
    private static int cardWidth;
    private static int cardHeight;
    private static int row3Y;
    private static int labelGap;
    private static int layoutWidth;
    private static int contentX;
    private static int columnIndex;
    private static int offsetY;
    private static int valueBase;
    private static int valueWidth;
    private static int timeBase;
    private static int timeWidth;
    private static int leftPanelEnd;
    private static int leftPanelStart;
    private static int rightLimitX;
    private static int panelBottom2;
    private static int barHeight;
    private static int tickCount;
    private static int frameCount;
    private static int blinkTimer;
    private static int highlightRow;
    private static int highlightCol;
    private static int pauseTimer;
    private static int[][] effectPositions;
    private static int[] effectTimers;
    private static int effectCount;
    private static int messageTimer;
    private static int messageX;
    private static int messageY;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;

    public static final void loadLevel() {
        prepareState((byte) 0);
        GameEngine.levelReady = false;
        setLoadProgress(0);
        GameEngine.outPos = 240;
        GameEngine.lastSlot = -3;
        GameEngine.scrollIndex = 0;
        int slot = 0;
        if (GameEngine.animFlag2 != 3) {
            sprites = new SpriteAnimation[GameEngine.checksumBuf];
            spriteOffsets = new int[GameEngine.checksumBuf][2];
            altSprites = new SpriteAnimation[GameEngine.checksumBuf];
            // In single-player mode (animFlag2 == 3) these arrays are not reallocated, so code on
            // that path must not depend on them.
            altOffsets = new int[GameEngine.checksumBuf][2];
            animDurations = new int[GameEngine.checksumBuf][2];
            pixelOffsets = new int[GameEngine.checksumBuf][2];
        }
        columnX = new int[4];
        altValues = new int[GameEngine.checksumBuf];
        if (GameEngine.animFlag2 != 3) {
            bonusValues = new int[GameEngine.checksumBuf];
            endOffsets = new int[GameEngine.checksumBuf];
        }
        timestamps = new long[GameEngine.checksumBuf];
        if (GameEngine.animFlag2 != 3) {
            cellGrid = new byte[GameEngine.checksumBuf][GameEngine.checksumBuf];
            cellGridB = new byte[GameEngine.checksumBuf][GameEngine.checksumBuf];
            dirty = new boolean[GameEngine.checksumBuf];
        }
        if (GameEngine.animFlag2 != 3) {
            computeScores();
        } else {
            // In this mode computeScores is skipped and altValues has just been allocated, so this
            // line always stores trapRows[0]; timestamps[0] is set again below, once altValues[0]
            // has its real value.
            timestamps[0] = GameEngine.trapRows[0] + altValues[0];
        }
        currentScores = new int[GameEngine.checksumBuf];
        if (GameEngine.animFlag2 == 3) {
            // Single-player mode: the shown score is derived straight from the player's raw value
            // instead of from a ranking.
            currentScores[0] = altValues[0] = toScaledValue(GameEngine.fontPages[0], GameEngine.currentTrack);
            timestamps[0] = GameEngine.trapRows[0] + altValues[0];
        }
        setLoadProgress(10);
        offsetsY = new int[GameEngine.checksumBuf];
        for (int i = 0; i < GameEngine.checksumBuf; i++) {
            offsetsY[i] = (int) GameEngine.trapRows[i];
        }
        if (GameEngine.animFlag2 != 3) {
            int variant = 0;
            int frame = 0;
            for (int i = 0; i < GameEngine.checksumBuf; i++) {
                switch (GameEngine.scoreValue[i]) {
                    case 0:
                        variant = 0;
                        frame = 8;
                        spriteOffsets[i][0] = 0;
                        spriteOffsets[i][1] = -45;
                        animDurations[i][0] = 0;
                        animDurations[i][1] = -43;
                        pixelOffsets[i][0] = 0;
                        pixelOffsets[i][1] = -20;
                        break;
                    case 1:
                        variant = 1;
                        frame = 9;
                        spriteOffsets[i][0] = 0;
                        spriteOffsets[i][1] = -53;
                        animDurations[i][0] = 0;
                        animDurations[i][1] = -52;
                        pixelOffsets[i][0] = 0;
                        pixelOffsets[i][1] = -21;
                        break;
                    case 2:
                        variant = 2;
                        frame = 10;
                        spriteOffsets[i][0] = 0;
                        spriteOffsets[i][1] = -44;
                        animDurations[i][0] = 0;
                        animDurations[i][1] = -42;
                        pixelOffsets[i][0] = -1;
                        pixelOffsets[i][1] = -23;
                        break;
                    case 3:
                        variant = 3;
                        frame = 11;
                        spriteOffsets[i][0] = 0;
                        spriteOffsets[i][1] = -46;
                        animDurations[i][0] = 0;
                        animDurations[i][1] = -43;
                        pixelOffsets[i][0] = 0;
                        pixelOffsets[i][1] = -23;
                        break;
                    default:
                        break;
                }
                sprites[i] = SpriteAnimation.obtainWithState(0, variant, 0, frame, 0);
                boolean inFirstGroup = false;
                for (int j = 0; j < GameEngine.checksumBuf; j++) {
                    // A player is in the first group when it appears anywhere in row 0 of the
                    // second ranking; only those players get the second animation state and its
                    // offsets.
                    if (cellGridB[0][j] == i) {
                        inFirstGroup = true;
                    }
                }
                if (inFirstGroup) {
                    altSprites[i] = SpriteAnimation.obtainWithState(0, variant, 1, frame, 2);
                    altOffsets[i][0] = animDurations[i][0];
                    altOffsets[i][1] = animDurations[i][1];
                } else {
                    // Players outside the first group reuse their base animation object, so
                    // altSprites and sprites share one instance here.
                    altSprites[i] = sprites[i];
                    altOffsets[i][0] = spriteOffsets[i][0];
                    altOffsets[i][1] = spriteOffsets[i][1];
                    altSprites[i].sprite.setFrame(frame);
                    altSprites[i].sprite.start();
                }
            }
        }
        setLoadProgress(20);
        GameEngine.setMenuState(-1, 3);
        GameEngine.setFocus(0, -1);
        try {
            GameEngine.lastChar = Image.createImage("/s6.png");
        } catch (IOException e) {}
        GameEngine.loadImageSet(0);
        GameEngine.loadImageSet(1);
        setLoadProgress(30);
        bannerImages = new Image[GameEngine.checksumBuf];
        try {
            switch (GameEngine.currentTrack) {
                case 0:
                    animator = SpriteAnimation.obtainWithState(4, 1024, 0, 0, 0);
                    bannerImages = null;
                    break;
                case 4:
                    animator = null;
                    bannerImages[0] = Image.createImage("/h5.png");
                    break;
                case 5:
                    animator = null;
                    if (GameEngine.animFlag2 == 2) {
                        // Both members of a pair share one tinted banner.
                        int filled = 0;
                        int pair = 0;
                        // Assumes checksumBuf is even and that teamPairs has checksumBuf / 2 rows;
                        // each pass fills two banner slots.
                        while (filled < GameEngine.checksumBuf) {
                            short[] palette = null;
                            int tint = -1;
                            if (GameEngine.scoreValue[GameEngine.teamPairs[pair][0]] != 0) {
                                palette = new short[1];
                                palette[0] = GameEngine.paletteFor(GameEngine.scoreValue[GameEngine.teamPairs[pair][0]]);
                                tint = 7;
                            }
                            // A tint of -1 with a null palette means no recolouring, used when the
                            // player's scoreValue is 0.
                            bannerImages[GameEngine.teamPairs[pair][0]] = loadImageFromFile((short) 24578, (byte) tint, palette);
                            bannerImages[GameEngine.teamPairs[pair][1]] = loadImageFromFile((short) 24578, (byte) tint, palette);
                            filled += 2;
                            pair++;
                        }
                        break;
                    }
                    for (int i = 0; i < GameEngine.checksumBuf; i++) {
                        short[] palette = null;
                        int tint = -1;
                        if (GameEngine.scoreValue[i] != 0) {
                            palette = new short[1];
                            palette[0] = GameEngine.paletteFor(GameEngine.scoreValue[i]);
                            tint = 7;
                        }
                        bannerImages[i] = loadImageFromFile((short) 24578, (byte) tint, palette);
                    }
                    break;
                case 7:
                    animator = null;
                    bannerImages[0] = Image.createImage("/h4.png");
                    break;
                case 8:
                    animator = null;
                    bannerImages[0] = Image.createImage("/h3.png");
                    break;
                case 10:
                    animator = null;
                    bannerImages[0] = Image.createImage("/h7.png");
                    break;
                case 11:
                    animator = null;
                    bannerImages[0] = Image.createImage("/h7.png");
                    break;
                case 12:
                    animator = null;
                    bannerImages[0] = Image.createImage("/h8.png");
                    break;
                case 13:
                    animator = null;
                    bannerImages[0] = Image.createImage("/s3.png");
                    break;
                default:
                    animator = null;
                    bannerImages = null;
                    break;
            }
        } catch (IOException e) {}
        setLoadProgress(45);
        if (GameEngine.animFlag2 != 3) {
            checkPanelFlags();
            checkRightItems();
            checkBottomItems();
            if (hasLeft) {
                GameEngine.elapsed = SpriteAnimation.obtainWithState(6, 1540, 0, 10, 0);
            }
            if (hasBottomItems) {
                GameEngine.altBoard = SpriteAnimation.obtainWithState(6, 1541, 0, 10, 0);
            }
        }
        setLoadProgress(60);
        initKeyCodes();
        setLoadProgress(80);
        setLoadProgress(85);
        barHeight = 14;
        if (GameEngine.animFlag2 != 3) {
            layoutLarge();
        } else {
            layoutSmall();
        }
        setLoadProgress(90);
        for (int i = 0; i < 4; i++) {
            // Each of the four columns is one digit wide, starting at 0.
            columnX[i] = i * GameEngine.digitWidth;
        }
        if (GameEngine.animFlag2 != 3) {
            // Places the banner half a digit into the value column, moved right by whatever width
            // the column has beyond four digits.
            bannerTargetY = leftPanelStart + GameEngine.digitWidth / 2 + (valueWidth - 4 * GameEngine.digitWidth);
        }
        if (GameEngine.animFlag2 != 3) {
            // Flatten the ranking groups into one list of players.
            order = new byte[GameEngine.checksumBuf];
            // count caps the copy at checksumBuf entries, so the rank gaps left by normalizeOrder
            // are skipped and order ends up a dense list of players in rank order.
            int count = 0;
            for (int row = 0; row < GameEngine.checksumBuf && count < GameEngine.checksumBuf; row++) {
                for (int col = 0; col < GameEngine.checksumBuf && count < GameEngine.checksumBuf; col++) {
                    if (cellGrid[row][col] != -1) {
                        order[count] = cellGrid[row][col];
                        count++;
                    }
                }
            }
        }
        if (GameEngine.animFlag2 != 3) {
            rowY[0] = rowY[0];
            panelBottom2 = GameEngine.digitWidth * 4 + 240;
            bottomLimit = 10;
            // Because bottomLimit was just set to 10, this always leaves it at 131.
            if (bottomLimit < 131) {
                bottomLimit = 131;
            }
            markerY = 120;
            headerCenterY = topMargin + headerHeight / 2;
            bannerX = leftPanelStart + (rightLimitX - leftPanelStart) / 2;
            bannerY = panelBottom2;
            screenWidth = 240;
            computeCenter();
        }
        clearRequired = false;
        // The animation clock starts at load; stage and step size set how fast the results are
        // revealed, with single-player mode starting later and taking larger steps.
        startTime = System.currentTimeMillis();
        elapsed = 0L;
        if (GameEngine.animFlag2 != 3) {
            stage = 1;
            stepSizeB = 1;
        } else {
            stage = 5;
            stepSizeB = 25;
        }
        setLoadProgress(95);
        // Counts the players who share first place in the second ranking; isNewRecord ends as the
        // last of them found.
        if (GameEngine.charMap == 0) {
            GameEngine.isTransitioning = 0;
            GameEngine.isNewRecord = 0;
            for (int i = 0; i < GameEngine.checksumBuf; i++) {
                if (cellGridB[0][i] != -1) {
                    GameEngine.isNewRecord = cellGridB[0][i];
                    GameEngine.isTransitioning++;
                }
            }
        }
        resetRound();
    }

    public static final void computeCenter() {
        // Both centres place the label and icon pair inside the first column, which is contentX
        // pixels wide; centerX2 is 3 pixels left of the icon's right edge.
        centerX2 = contentX / 2 - (labelWidth2 + iconWidth) / 2 + iconWidth - 3;
        centerY = contentX / 2 - (labelWidth2 + iconWidth) / 2 + iconWidth / 2;
    }

    public static final void checkPanelFlags() {
        if (GameEngine.animFlag2 != 1 && (GameEngine.currentTrack != 1 || GameEngine.animFlag2 == 3)
                && (GameEngine.currentTrack != 11 || GameEngine.animFlag2 == 3)) {
            showPanel = true;
            return;
        }
        showPanel = false;
    }

    public static final void checkRightItems() {
        for (int i = 0; i < GameEngine.checksumBuf; i++) {
            if (GameEngine.animIndices[i] != -1) {
                hasLeft = true;
                return;
            }
        }
        hasLeft = false;
    }

    public static final void checkBottomItems() {
        for (int i = 0; i < GameEngine.checksumBuf; i++) {
            if (GameEngine.velX[i] != 0) {
                hasBottomItems = true;
                return;
            }
        }
        hasBottomItems = false;
    }

    public static final void initKeyCodes() {
        keyCodeA = 34;
        anchorX = 35;
        quoteMark = "\"";
        barX = 31;
        menuIndex = 30;
        keyCodes = new int[4];
        keyCodes[0] = 36;
        keyCodes[1] = 37;
        keyCodes[2] = 38;
        keyCodes[3] = 39;
    }

    private static final void layoutLarge() {
        layoutRows();
        layoutColumns();
        leftPanelEnd = contentX;
        leftPanelStart = contentX + offsetY;
        rightLimitX = contentX + offsetY + valueWidth;
    }

    private static final void layoutSmall() {
        layoutBottomRow();
        layoutSpacing();
        leftPanelEnd = contentX;
    }

    private static final void layoutBottomRow() {
        topMargin = 30;
        int bannerHeight = 0;
        switch (GameEngine.currentTrack) {
            case 0:
                bannerHeight += 32;
                break;
            case 4:
                // These tracks assume loadLevel has loaded bannerImages[0]; a failed image load
                // leaves it null.
                bannerHeight = 0 + bannerImages[0].getHeight();
                break;
            case 7:
                bannerHeight = 0 + bannerImages[0].getHeight();
                break;
            case 8:
                bannerHeight = 0 + bannerImages[0].getHeight();
                break;
            default:
                if (bannerImages != null && bannerImages[0] != null) {
                    bannerHeight = 0 + bannerImages[0].getHeight();
                    break;
                }
                bannerHeight += 22;
                break;
        }
        panelHeight = Math.max(bannerHeight, GameEngine.lineHeight) + 2;
        panelWidth = panelHeight;
        colOffset = GameEngine.textHeight + 2;
        pageEnd = Math.max(GameEngine.textHeight, GameEngine.lineHeight);
        cardHeight = cardWidth = GameEngine.textHeight + Math.max(22, GameEngine.lineHeight) + 10;
        int spare;
        // If the fixed minimum heights already exceed the 299-pixel area, no extra space is handed
        // out; the row positions set at the end of this method are then not updated either.
        if ((spare = 299 - topMargin - panelWidth - colOffset - pageEnd - cardHeight - barHeight) < 0) {
            return;
        }
        // Share the free height out between the rows by fixed percentages.
        topMargin += spare * 10 / 100;
        panelWidth += spare * 20 / 100;
        colOffset += spare * 20 / 100;
        pageEnd += spare * 20 / 100;
        cardHeight += spare * 30 / 100;
        // Integer rounding loses a few pixels in the percentage shares; the remainder goes to
        // pageEnd so the rows fill exactly 299 pixels.
        int rest = 299 - topMargin - panelWidth - colOffset - pageEnd - cardHeight - barHeight;
        pageEnd += rest;
        rowTopM = topMargin;
        lastPage = rowTopM + panelWidth;
        pageStart = lastPage + colOffset;
        row3Y = pageStart + pageEnd;
    }

    private static final void layoutSpacing() {
        screenWidth = 240;
        int titleWidth = padWidth(textWidth(decodeLine(51)));
        int scoreLabelWidth = padWidth(textWidth(decodeLine(52)));
        // Width left over beyond the wider of the title row and the score row, each measured with
        // padding.
        int free = 240 - Math.max(titleWidth + padWidth(textWidth("0000")), scoreLabelWidth + 4 * GameEngine.digitWidth);
        labelGap = free * 25 / 100;
    }

    private static final void layoutRows() {
        headerBaseHeight = Math.max(22, GameEngine.lineHeight);
        headerBaseHeight += 2;
        headerHeight = headerBaseHeight;
        int available = 299 - barHeight;
        topMargin = 30;
        rowHeight = 37;
        int spare;
        // Space left after the header, the top margin and checksumBuf rows of 37 pixels; with a
        // negative result the default sizes are kept as they are.
        if ((spare = available - headerHeight - topMargin - rowHeight * GameEngine.checksumBuf) >= 0) {
            int perRow = 0;
            if (GameEngine.checksumBuf == 4) {
                // With 4 rows at 20 percent each, 80 percent of the spare space goes to the rows
                // and the remaining 20 percent is split further below.
                perRow = spare * 20 / 100;
            } else if (GameEngine.checksumBuf == 3) {
                perRow = spare * 27 / 100;
            } else if (GameEngine.checksumBuf == 2) {
                perRow = spare * 40 / 100;
            }
            // Whatever the per-row share leaves over is split 10 percent to the header, 10 percent
            // of the rest to the margin, and the remainder spread evenly across the rows.
            int left = spare - perRow * GameEngine.checksumBuf;
            rowHeight += perRow;
            int headerExtra = left * 10 / 100;
            int remaining = left - headerExtra;
            headerHeight += headerExtra;
            int marginExtra = remaining * 10 / 100;
            int rest = remaining - marginExtra;
            topMargin += marginExtra;
            // Integer division may drop a few pixels here, so the rows can end slightly short of
            // the full height.
            rowHeight += rest / GameEngine.checksumBuf;
        }
        rowY = new int[GameEngine.checksumBuf];
        rowY[0] = topMargin + headerHeight;
        for (int i = 1; i < GameEngine.checksumBuf; i++) {
            rowY[i] = rowY[i - 1] + rowHeight;
        }
    }

    private static final void layoutColumns() {
        layoutLabelWidths();
        contentX = layoutWidth;
        setupValueGap();
        offsetY = columnIndex;
        measureValueWidth();
        valueWidth = valueBase;
        measureTitleWidth();
        timeWidth = timeBase;
        int free;
        // Extra width is only shared out when the four columns fit in 240 pixels; otherwise they
        // keep their measured widths.
        if ((free = 240 - contentX - offsetY - valueWidth - timeWidth) < 0) {
            return;
        }
        int share = free / 4;
        contentX += share;
        offsetY += share;
        valueWidth += share;
        timeWidth += share;
        // The remainder of the division by 4 goes to the value column so the total width comes to
        // exactly 240.
        valueWidth += free % 4;
    }

    private static final void layoutLabelWidths() {
        layoutWidth = 0;
        measureLabelWidth();
        layoutWidth += labelWidth2 - 3;
        measureIconWidth();
        layoutWidth += iconWidth + 2;
    }

    private static final void measureIconWidth() {
        iconWidth = Math.max(GameEngine.statusIcons[0][1].getWidth(), GameEngine.statusIcons[0][2].getWidth());
        iconWidth = Math.max(GameEngine.statusIcons[0][3].getWidth(), iconWidth);
        iconWidth = Math.max(GameEngine.statusIcons[0][4].getWidth(), iconWidth);
    }

    private static final void measureLabelWidth() {
        labelWidth2 = Math.max(padWidth(textWidth(decodeLine(keyCodes[0]))),
                padWidth(textWidth(decodeLine(keyCodes[1]))));
        labelWidth2 = Math.max(padWidth(textWidth(decodeLine(keyCodes[2]))), labelWidth2);
        labelWidth2 = Math.max(padWidth(textWidth(decodeLine(keyCodes[3]))), labelWidth2);
    }

    private static final void setupValueGap() {
        columnIndex = 41;
        columnIndex += 2;
    }

    private static final void measureValueWidth() {
        int width = 0;
        int spacing = 0;
        int padding = 0;
        switch (GameEngine.currentTrack) {
            case 0:
                width = 0 + (padWidth(textWidth("00")) + 28);
                break;
            case 4:
                width = 0 + (padWidth(textWidth(new StringBuffer().append("00").append(quoteMark).append("0").toString()))
                        + bannerImages[0].getWidth());
                break;
            case 7:
                width = 0 + (padWidth(textWidth("000")) + bannerImages[0].getWidth());
                break;
            case 8:
                width = 0 + (padWidth(textWidth("000")) + bannerImages[0].getWidth());
                break;
            default:
                if (bannerImages != null && bannerImages[0] != null) {
                    width = 0 + (padWidth(textWidth("00")) + bannerImages[0].getWidth());
                }
                break;
        }
        width++;
        valueBase = Math.max(width, GameEngine.digitWidth * 4);
        // This runs before measureTitleWidth, which overwrites valueBase with 23; valueWidth is
        // copied in between, so the order of these calls in layoutColumns matters.
        valueBase = Math.max(0, valueBase);
        valueBase += 2;
    }

    private static final void measureTitleWidth() {
        timeBase = 0;
        valueBase = 23;
        timeBase = Math.max(padWidth(textWidth("000")), timeBase);
        timeBase += 2;
    }

    private static final void computeScores() {
        // On these tracks a lower value ranks higher, so the values are inverted while ranking.
        if (GameEngine.currentTrack == 4 || GameEngine.currentTrack == 10) {
            for (byte i = 0; i < GameEngine.checksumBuf; i++) {
                GameEngine.fontPages[i] = Long.MAX_VALUE - GameEngine.fontPages[i];
            }
        }
        // First ranking uses the raw values; the second ranking below uses timestamps, which
        // computeTotals has just filled, so the order of these four calls matters.
        buildOrder(cellGrid, GameEngine.fontPages);
        computeRanks();
        computeTotals();
        buildOrder(cellGridB, timestamps);
        if (GameEngine.currentTrack == 4 || GameEngine.currentTrack == 10) {
            for (byte i = 0; i < GameEngine.checksumBuf; i++) {
                GameEngine.fontPages[i] = Long.MAX_VALUE - GameEngine.fontPages[i];
            }
        }
    }

    private static final void computeRanks() {
        int[] points;
        if (GameEngine.animFlag2 == 2) {
            points = GameEngine.teamPoints;
        } else {
            switch (GameEngine.checksumBuf) {
                case 2:
                    points = GameEngine.glyphWidth;
                    break;
                case 3:
                    points = GameEngine.altChar;
                    break;
                case 4:
                    points = GameEngine.currentSpriteIndex;
                    break;
                default:
                    points = GameEngine.currentSpriteIndex;
                    break;
            }
        }
        for (int row = 0; row < GameEngine.checksumBuf; row++) {
            for (int col = 0; col < GameEngine.checksumBuf; col++) {
                byte player;
                if ((player = cellGrid[row][col]) != -1) {
                    // A value of exactly zero earns no points, whatever the rank.
                    if (GameEngine.fontPages[player] == 0L) {
                        altValues[player] = 0;
                    } else {
                        // Points are indexed by group row, so every member of a tied group gets
                        // the same points; with rank gaps the next group gets the points of its
                        // true rank.
                        altValues[player] = points[row];
                    }
                    if (GameEngine.animIndices[player] != -1) {
                        // animIndices below velY.length select an additive bonus; higher indices
                        // select a multiplier from accel in tenths, for example 30 points with
                        // accel 15 gives 30 * 15 / 10 = 45.
                        if (GameEngine.animIndices[player] < GameEngine.velY.length) {
                            bonusValues[player] = altValues[player] + GameEngine.velY[GameEngine.animIndices[player]];
                        } else {
                            bonusValues[player] = altValues[player]
                                    * GameEngine.accel[GameEngine.animIndices[player] - GameEngine.velY.length] / 10;
                        }
                    } else {
                        bonusValues[player] = altValues[player];
                    }
                    // The final per-player offset adds velX on top of the bonus; computeTotals
                    // then adds it to trapRows.
                    endOffsets[player] = bonusValues[player] + GameEngine.velX[player];
                }
            }
        }
    }

    private static final void computeTotals() {
        for (int i = 0; i < GameEngine.checksumBuf; i++) {
            timestamps[i] = GameEngine.trapRows[i] + endOffsets[i];
        }
    }

    // Groups players by descending value; players with equal values share a row.
    private static final void buildOrder(byte[][] groups, long[] values) {
        byte targetGroup = -1;
        byte targetSlot = -1;
        for (byte row = 0; row < GameEngine.checksumBuf; row++) {
            for (byte col = 0; col < GameEngine.checksumBuf; col++) {
                groups[row][col] = -1;
            }
        }
        groups[0][0] = 0;
        for (byte player = 1; player < GameEngine.checksumBuf; player++) {
            boolean searching = true;
            byte group = 0;
            while (searching) {
                if (groups[group][0] != -1 && values[player] <= values[groups[group][0]]) {
                    // A tie joins the existing group at its first free slot; a strictly smaller
                    // value moves on to the next group, and an empty group or a larger value stops
                    // the search there.
                    if (values[player] == values[groups[group][0]]) {
                        searching = false;
                        targetGroup = group;
                        byte slot;
                        // Scans for the first empty slot in the group; this relies on the group
                        // never being full when a tie is added, since slot is not bounded by
                        // checksumBuf.
                        for (slot = 1; groups[group][slot] != -1; slot++) {}
                        targetSlot = slot;
                        groups[targetGroup][targetSlot] = player;
                    }
                } else {
                    searching = false;
                    targetGroup = group;
                    targetSlot = 0;
                }
                group++;
            }
            // Slot 0 means the player opens a new group, so every group from targetGroup down is
            // shifted one row to make room; the last row is overwritten, which is harmless only
            // while there are no more groups than players.
            if (targetSlot == 0) {
                for (int row = GameEngine.checksumBuf - 2; row >= targetGroup; row--) {
                    for (int col = 0; col < GameEngine.checksumBuf; col++) {
                        groups[row + 1][col] = groups[row][col];
                        groups[row][col] = -1;
                    }
                }
                groups[targetGroup][targetSlot] = player;
            }
        }
        // In team mode (animFlag2 == 2) the primary ranking keeps groups packed without gaps,
        // because computeRanks then reads team points by row; every other case gets rank gaps.
        if (GameEngine.animFlag2 != 2 || groups != cellGrid) {
            normalizeOrder(groups);
        }
    }

    // Leaves one empty row after a group for each extra tied player, so row indices match ranks.
    private static final void normalizeOrder(byte[][] groups) {
        int moved = 0;
        for (int row = 0; row < GameEngine.checksumBuf; row++) {
            byte count = 0;
            for (int col = 0; col < GameEngine.checksumBuf; col++) {
                if (groups[row][col] != -1) {
                    count++;
                }
            }
            // Each extra tied member pushes every later group down one row, so a two-way tie for
            // first leaves row 1 empty and the next group lands on row 2.
            for (; count > 1; count--) {
                // Rows are copied from the bottom up so no row is overwritten before it has been
                // moved.
                for (int target = GameEngine.checksumBuf - 2; target > row; target--) {
                    for (int col = 0; col < GameEngine.checksumBuf; col++) {
                        groups[target + 1][col] = groups[target][col];
                        groups[target][col] = -1;
                    }
                }
            }
        }
    }

    /**
     * Converts a raw value to the displayed integer; mode 0 multiplies by 100, and the cast to int
     * can wrap for large values.
     */
    public static final int toScaledValue(long value, byte mode) {
        int ignored = 0;
        int scaled;
        switch (mode) {
            case 0:
                scaled = (int) (value * 100L);
                break;
            case 7:
                scaled = GameEngine.bonusScore;
                break;
            case 8:
                scaled = (int) (value * 1L);
                break;
            default:
                scaled = (int) value;
                break;
        }
        return scaled;
    }
}
