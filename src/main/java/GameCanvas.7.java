import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
	public static int[][] intGrid;
	public static int[] sharedCounter = new int[1];
	private static boolean busy = false;
	private static char[] charBuffer;
	private static int cursor;
	private static int limit;
	private static int index;
	private static byte mode;
	private static short[] shortData;
	private static short[] shortBuffer;
	private static Image[] imageSet;
	private static int count;
	private static byte[] byteData;
	private static byte[] byteBuffer;
	private static int total;
	private static int[] intBuffer;
	/** PNG signature followed by the start of an IHDR chunk (8-bit, indexed colour). */
	public static byte[] pngHeader = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0,
			8, 3, 0, 0, 0};
	/** Empty PNG IEND chunk. */
	public static byte[] pngTrailer = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
	private static char currentChar;
	private static short[][] shortTables;
	private static byte status;
	private static short[][] shortRows;
	public static byte state;
	public static int value;
	public static boolean active;
	public static byte code;
	private static int selection = -1;
	/** Track to start when the current one reaches its end, or -1. */
	public static int currentPlayer = -1;
	public static boolean playing = false;
	private static Actor actor;
	private static Image[] frames;
	private static byte[][] byteTables;
	private static long[] timestamps;
	private static String text;
	private static int left;
	private static int top;
	private static int right;
	private static int bottom;
	private static int originX;
	private static int originY;
	private static int spanX;
	private static int spanY;
	private static int rows;
	private static int columns;
	private static int[] offsets;
	private static int deltaX;
	private static int deltaY;
	private static int steps;
	private static byte subPhase;
	private static long startTime;
	private static long lastTime;
	/**
	 * Phase of the transition screen: 0 shows only the progress bar, 1 a text page with an
	 * animation, 2 the loading image from /y.png.
	 */
	public static byte gamePhase;
	private static long currentTime2;
	private static long previousTime;
	public static boolean transitionActive;
	private static int progressValue;
	private static int panelHeight2;
	private static int digitWidth;
	private static int digitCellHeight;
	private static int digitCellWidth;
	private static int digitStartX;
	public static int displayedScore;
	private static boolean isEnabled;
	private static int iconY;
	public static byte[] indexList;
	public static Image loadingBanner;
	public static byte difficulty;
	public static boolean autoResume;
	public static boolean playerEnabled;
	public static boolean restartRequested;

	/**
	 * Order matters: the phase-1 text ids and line counts are set before the layout height is
	 * computed. The timer is reset last so the first animation step measures from here.
	 */
	public static final void setPhase(byte phase) {
		gamePhase = phase;
		if (gamePhase == 1) {
			GameEngine.setRightSoftKey(0, 0);
			if (GameEngine.altRows == null) {
				// The phase-1 animation is created only once and reused until endTransition
				// releases it.
				GameEngine.altRows = Actor.obtainWithState(6, 1542, 0, 0, 0);
			}
		}
		switch (gamePhase) {
		case 0: {
			progressValue = 0;
			break;
		}
		case 1: {
			// Text index is offset by the text counts of all earlier tracks
			GameEngine.pageIndex = 98;
			for (byte slot = 0; slot < GameEngine.currentTrack; slot++) {
				GameEngine.pageIndex += GameEngine.textCounts[slot];
			}
			// The second text follows the first page's id. One more is added for the extra tracks.
			// Example: with currentTrack 2 and textCounts {3,4}, pageIndex is 105 and charMapSize
			// is 106 or 107.
			GameEngine.charMapSize = GameEngine.pageIndex + 1;
			if (GameEngine.charMap == 1 && GameEngine.soundOn[GameEngine.currentTrack] || (GameEngine.currentTrack == 3 && GameEngine.punctuation != 1)) {
				GameEngine.charMapSize++;
			}
			GameEngine.lightLevels = true;
			break;
		}
		case 2: {
			try {
				GameEngine.backgroundImage = Image.createImage("/y.png");
			}
			catch (IOException ex) {}
			progressValue = 0;
			break;
		}
		default: {
			break;
		}
		}
		if (gamePhase == 1) {
			GameEngine.entityRows = countWrappedLines(GameEngine.pageIndex, 222);
			final int d = countWrappedLines(GameEngine.charMapSize, 222);
			// The panel holds both wrapped texts plus one blank line, with 14 pixels of padding.
			// Example: 3 and 2 lines with fontH 12 give (3+2+1)*12+14 = 86.
			GameEngine.lineHeight = (GameEngine.entityRows + d + 1) * GameEngine.fontH + 14;
		}
		currentTime2 = System.currentTimeMillis();
		transitionActive = true;
	}

	/**
	 * Releases the phase-1 animation. Any later setProgress or tickAndCheckInput in phase 1 would
	 * use a null actor until setPhase(1) runs again.
	 */
	public static final void endTransition() {
		transitionActive = false;
		if (gamePhase == 1) {
			GameEngine.altRows = GameEngine.releaseActor(GameEngine.altRows);
			GameEngine.restoreView(0);
		}
	}
	/**
	 * With drawDeferred false, the screen and progress bar are drawn. With true, only the overlay
	 * text or soft keys are drawn. The clip is reset first because callers may leave a smaller
	 * clip.
	 */
	public static final void paintTransition(final Graphics g, final boolean drawDeferred) {
		g.setClip(0, 0, 240, 299);
		if (transitionActive) {
			if (gamePhase == 1) {
				GameEngine.fillGradient(g, 120, 118, 299, 37608, 27839);
				int n3;
				// The animation is centred in the space below the text panel, offset 23 pixels
				// down. When less than 100 pixels remain, it is pinned at y 270.
				if (100 <= 299 - GameEngine.lineHeight - 2) {
					n3 = (299 - GameEngine.lineHeight - 2) / 2 + GameEngine.lineHeight - -23;
				}
				else {
					n3 = 270;
				}
				GameEngine.altRows.drawAt(g, 120, n3);
				GameEngine.drawPanel(g, 0, 0, 0, 240, GameEngine.lineHeight, 0, 160);
				drawWrapped(g, GameEngine.pageIndex, 9, 7, 222, GameEngine.lineHeight, 0, 17);
				drawWrapped(g, GameEngine.charMapSize, 9, 7 + (GameEngine.entityRows + 1) * GameEngine.fontH, 222, GameEngine.lineHeight - GameEngine.entityRows * (GameEngine.pngFooter + 4), 0, 17);
			}
			else if (gamePhase == 2) {
				GameEngine.paintLoadingImage(g);
			}
			if (!drawDeferred) {
				drawProgress(g);
			}
		}
		if (drawDeferred) {
			if (gamePhase != 1) {
				if (GameEngine.lightLevels) {
					// Text 60 is centred about y 224 by subtracting half its wrapped height.
					drawWrapped(g, 60, 0, 224 - countWrappedLines(60, 240) * GameEngine.fontH / 2, 240, 299, 0, 17);
					return;
				}
			}
			else {
				GameEngine.paintSoftKeys(g);
			}
		}
	}
	private static final void drawProgress(final Graphics g) {
		g.setColor(0);
		g.fillRect(90, 262, 60, 6);
		g.setColor(16711680);
		// Filled width scales progress 0..100 onto the 58-pixel inner bar. For example, 50 gives
		// 29 pixels.
		g.fillRect(91, 263, progressValue * 58 / 100, 4);
	}
	/**
	 * In phase 1 the animation advances by the real time since the last call, so it keeps moving
	 * during long loading steps. The repaint then shows the new value.
	 */
	public static final void setProgress(final int p) {
		if (gamePhase == 1) {
			previousTime = currentTime2;
			currentTime2 = System.currentTimeMillis();
			GameEngine.altRows.sprite.advance(currentTime2 - previousTime);
		}
		progressValue = p;
		requestRepaint();
	}
	/**
	 * Advances time and input by the elapsed milliseconds. Returns true when key 4 or key 5 was
	 * pressed.
	 */
	public static final boolean tickAndCheckInput() {
		previousTime = currentTime2;
		currentTime2 = System.currentTimeMillis();
		if (gamePhase == 1) {
			GameEngine.altRows.sprite.advance(currentTime2 - previousTime);
		}
		GameEngine.updateInput(currentTime2 - previousTime, true, false);
		return GameEngine.isKeyPressed(4) || GameEngine.isKeyPressed(5);
	}
	/**
	 * Painting is turned off while the four character slots and selection state are rebuilt. The
	 * progress steps run from 5 to 100, and painting is turned back on only after endTransition.
	 */
	public static final void loadResources() {
		GameEngine.paintEnabled = false;
		setPhase((byte)0);
		setProgress(5);
		final byte[] buf = { 1 };
		GameEngine.setCharacterData((byte)0, buf);
		setProgress(10);
		GameEngine.setCharacterData((byte)1, buf);
		setProgress(20);
		GameEngine.setCharacterData((byte)2, buf);
		setProgress(30);
		GameEngine.setCharacterData((byte)3, buf);
		setProgress(40);
		GameEngine.setCharacterState((byte)0, 0);
		setProgress(50);
		GameEngine.setCharacterState((byte)1, 0);
		setProgress(60);
		GameEngine.setCharacterState((byte)2, 0);
		setProgress(70);
		GameEngine.setCharacterState((byte)3, 0);
		setProgress(80);
		// checksumBuf and itemRows both count chosen characters. scoreValue holds their indices,
		// up to four.
		GameEngine.checksumBuf = 0;
		if (GameEngine.scoreValue != null) {
			GameEngine.scoreValue = null;
		}
		GameEngine.scoreValue = new byte[4];
		GameEngine.itemRows = 0;
		try {
			loadingBanner = Image.createImage("/b1.png");
		}
		catch (Exception ex7) {}
		setProgress(85);
		GameEngine.setupLayout((byte)5, 120, 149, (short)(-90), (short)(Math.min(240, 299) * 0.33), true);
		setProgress(90);
		GameEngine.addCharacter(GameEngine.characters[0]);
		GameEngine.addCharacter(GameEngine.characters[1]);
		GameEngine.addCharacter(GameEngine.characters[2]);
		GameEngine.addCharacter(GameEngine.characters[3]);
		GameEngine.setBanner(loadingBanner);
		// Slot 4 starts marked as chosen. updateMenu clears it once enough characters are chosen.
		GameEngine.slotChosen[4] = true;
		setProgress(100);
		endTransition();
		GameEngine.paintEnabled = true;
	}

	public static final void releaseResources() {
		loadingBanner = null;
		GameEngine.unloadSelection();
	}
	/**
	 * Draws the background and the title text for the current mode.
	 */
	public static final void paintBackdrop(final Graphics g) {
		GameEngine.paintBackground(g);
		if (GameEngine.charMap == 0) {
			drawWrapped(g, 77, 0, 0, 240, 299, 0, 17);
			return;
		}
		drawWrapped(g, 58, 0, 0, 240, 299, 0, 17);
	}
	public static final void updateMenu(final long ms) {
		// In mode 1 one choice is enough; in other modes more than one is needed.
		if ((GameEngine.charMap == 1 && GameEngine.chosenCount() == 1) || GameEngine.chosenCount() > 1) {
			GameEngine.slotChosen[4] = false;
		}
		if (GameEngine.pendingFocus != -1 && GameEngine.slotCharacters[GameEngine.isPending] == null) {
			GameEngine.pendingFocus = -1;
			GameEngine.selectionOpen = true;
		}
		// bonus selects the hint text: 17 for an empty slot, 70 plus the slot index for a free
		// character, and -1 for slot 4.
		if (GameEngine.slotCharacters[GameEngine.isPending] == null && !GameEngine.slotChosen[GameEngine.isPending]) {
			GameEngine.bonus = 17;
			GameEngine.lightLevels = true;
		}
		else if (GameEngine.pendingFocus == -1 && GameEngine.isPending < 4) {
			GameEngine.bonus = 70 + GameEngine.isPending;
			if (GameEngine.slotChosen[GameEngine.isPending]) {
				GameEngine.lightLevels = false;
			}
			else {
				GameEngine.lightLevels = true;
			}
		}
		else if (GameEngine.isPending == 4) {
			GameEngine.bonus = -1;
			GameEngine.lightLevels = false;
		}
		GameEngine.updateSelection(ms);
	}
	/**
	 * Confirms the character in the focused slot, or leaves the selection when the slot is empty.
	 */
	public static final void handleSelection() {
		if (GameEngine.selectionStage != 3) {
			return;
		}
		if (GameEngine.slotChosen[GameEngine.isPending]) {
			return;
		}
		if (GameEngine.slotCharacters[GameEngine.isPending] != null) {
			// Undoes the last pick. In mode 1 it is then replaced by the focused character, so
			// only one is ever held. In other modes it only undoes.
			if ((GameEngine.charMap == 1 && GameEngine.chosenCount() == 1) || (GameEngine.charMap != 1 && GameEngine.slotChosen[GameEngine.isPending])) {
				--GameEngine.checksumBuf;
				--GameEngine.itemRows;
				GameEngine.slotChosen[GameEngine.scoreValue[GameEngine.itemRows]] = false;
				GameEngine.setCharacterState(GameEngine.scoreValue[GameEngine.itemRows], 0);
				if (GameEngine.charMap != 1) {
					return;
				}
			}
			GameEngine.scoreValue[GameEngine.itemRows] = GameEngine.characterIndex(GameEngine.slotCharacters[GameEngine.isPending]);
			GameEngine.setCharacterState(GameEngine.scoreValue[GameEngine.itemRows], 1);
			++GameEngine.checksumBuf;
			++GameEngine.itemRows;
			GameEngine.slotChosen[GameEngine.isPending] = true;
			// The selection closes when mode 1 has one pick or another mode has four. The next
			// stage depends on whether the focused slot index is below 2.
			if ((GameEngine.charMap == 1 && GameEngine.chosenCount() == 1) || (GameEngine.charMap != 1 && GameEngine.chosenCount() == 4)) {
				if (GameEngine.isPending < 2) {
					GameEngine.selectionStage = 2;
				}
				else {
					GameEngine.selectionStage = 1;
				}
				GameEngine.pendingFocus = 4;
				GameEngine.selectionOpen = false;
				return;
			}
		}
		else {
			GameEngine.clearSelection();
			GameEngine.itemRows = 0;
			releaseResources();
			GameEngine.changeState((byte)11);
		}
	}

	/**
	 * The score starts at 500. The four-digit box is sized from the glyph cell of layout 1, with 3
	 * pixels between cells.
	 */
	public static final void initScoreScreen() {
		displayedScore = 500;
		panelHeight2 = 3 * GameEngine.pngFooter + 16 + 14;
		GameEngine.entityRows = countWrappedLines(63, 222);
		GameEngine.selectLayout(1);
		digitCellHeight = GameEngine.glyphHeight;
		digitCellWidth = GameEngine.glyphWidth;
		GameEngine.digitBoxWidth = digitCellWidth * 4 + 9 + 18 + 5;
		digitWidth = digitCellHeight + 14 + 5;
		digitStartX = 120 - digitCellWidth * 4 / 2 - 6;
		GameEngine.startScoreEntry();
		GameEngine.setRightSoftKey(0, -1);
	}

	public static final void closeScoreScreen() {
		GameEngine.finishScoreEntry();
		GameEngine.saveScore();
	}
	/**
	 * Paints the prompt and the four-digit score entry with its arrows.
	 */
	public static final void paintScore(final Graphics g) {
		GameEngine.drawPanel(g, 0, 0, 0, 240, panelHeight2, -1, 0);
		if (GameEngine.entityRows == 3) {
			drawWrapped(g, 63, 9, 7, 222, panelHeight2 - 14, 0, 17);
		}
		else if (GameEngine.entityRows == 2) {
			drawWrapped(g, 63, 9, 7 + GameEngine.fontH / 2, 222, panelHeight2 - 14, 0, 17);
		}
		else {
			drawWrapped(g, 63, 9, 7 + GameEngine.fontH, 222, panelHeight2 - 14, 0, 17);
		}
		GameEngine.drawPanel(g, 0, 120 - GameEngine.digitBoxWidth / 2 - 2, 149 + panelHeight2 / 2 - digitWidth / 2 - 2, GameEngine.digitBoxWidth, digitWidth, -1, 0);
		String str2;
		// The number is left-padded with zeros to four digits, for example 500 becomes "0500".
		for (str2 = "" + displayedScore; str2.length() < 4; str2 = "0" + str2) {}
		for (int i = 0; i < 4; ++i) {
			GameEngine.drawNumber(g, (byte)Character.digit(str2.charAt(i), 10), digitStartX + i * (digitCellWidth + 3) + digitCellWidth / 2, 149 + panelHeight2 / 2, 3, 1);
		}
		final short[] array = GameEngine.frameBudgetNs.sprite.bounds;
		final short[] array2 = GameEngine.idleNs.sprite.bounds;
		// Both arrows are centred between the second and third digit cells.
		final int n = digitStartX + 2 * digitCellWidth + 3 + 1;
		final int x1 = n;
		final int x2 = n;
		final int n2 = 149 + panelHeight2 / 2 - digitWidth / 2 - 2;
		final int y1 = n2 - array[3] / 2;
		final int y2 = n2 + digitWidth + array2[3] / 2;
		// The upper arrow is hidden at 1000 and the lower arrow at 100. These act as the shown
		// limits of the score.
		if (displayedScore != 1000) {
			GameEngine.frameBudgetNs.drawAt(g, x1, y1);
		}
		if (displayedScore != 100) {
			GameEngine.idleNs.drawAt(g, x2, y2);
		}
	}
	/**
	 * Accepts one to three image paths. Any other count returns without changes. The code reads
	 * images[1], so a one-element array throws.
	 */
	public static final void loadAssets(final String[] images, final boolean isEnabled) {
		if (images.length < 1) {
			return;
		}
		if (images.length > 3) {
			return;
		}
		GameEngine.paintEnabled = false;
		setPhase((byte)0);
		GameEngine.paintEnabled = true;
		setProgress(10);
		// There is one portrait slot per chosen character. Only checksumBuf-1 slots are filled,
		// because the current pick (itemRows) is drawn separately as difficulty.
		GameEngine.soundVolume = new Image[GameEngine.checksumBuf];
		setupTable(GameEngine.layoutTable);
		try {
			if (images[0] != null) {
				GameEngine.backgroundImage = Image.createImage(images[0]);
			}
			if (images[1] != null) {
				GameEngine.overlayImage = Image.createImage(images[1]);
			}
		}
		catch (Exception ex) {}
		setProgress(20);
		GameEngine.selectLayout(0);
		GameEngine.setLeftSoftKey(0, -1);
		setProgress(30);
		GameCanvas.isEnabled = isEnabled;
		setProgress(40);
		if (GameEngine.charMap == 0) {
			try {
				// scoreValue holds character indices 0..3. Other values load no image.
				switch (GameEngine.scoreValue[GameEngine.itemRows]) {
				case 0: {
					GameEngine.difficulty = Image.createImage("/q5.png");
					break;
				}
				case 1: {
					GameEngine.difficulty = Image.createImage("/q2.png");
					break;
				}
				case 2: {
					GameEngine.difficulty = Image.createImage("/r2.png");
					break;
				}
				case 3: {
					GameEngine.difficulty = Image.createImage("/r5.png");
					break;
				}
				}
				int s = 0;
				byte p = 0;
				while (p < GameEngine.checksumBuf) {
					if (p != GameEngine.itemRows) {
						switch (GameEngine.scoreValue[p]) {
						case 0: {
							GameEngine.soundVolume[s] = Image.createImage("/q4.png");
							break;
						}
						case 1: {
							GameEngine.soundVolume[s] = Image.createImage("/q1.png");
							break;
						}
						case 2: {
							GameEngine.soundVolume[s] = Image.createImage("/r1.png");
							break;
						}
						case 3: {
							GameEngine.soundVolume[s] = Image.createImage("/r4.png");
							break;
						}
						}
						++s;
					}
					++p;
				}
			}
			catch (Exception ex2) {}
		}
		else if (GameEngine.charMap == 1) {
			if (!isEnabled) {
				try {
					GameEngine.difficulty = Image.createImage("/q3.png");
				}
				catch (Exception ex3) {}
			}
			else {
				try {
					GameEngine.difficulty = Image.createImage("/q5.png");
				}
				catch (Exception ex4) {}
			}
		}
		setProgress(50);
		GameEngine.images = Actor.obtainWithState(5, 1285, 0, 6, 0);
		setProgress(60);
		GameEngine.aiMode = true;
		setProgress(70);
		setProgress(80);
		if (GameEngine.charMap == 1 && isEnabled) {
			GameEngine.charMapSize = 44;
			GameEngine.entityRows = countWrappedLines(GameEngine.charMapSize, 240);
			// Text and the level number are placed at one quarter and three quarters of the space
			// between y 157 and saveFlag. Example: saveFlag 257 with 2 lines, pngFooter 12: 182 -
			// (24+4)/2 = 168.
			GameEngine.sectionIndex = (GameEngine.saveFlag - 157) / 4 + 157 - (GameEngine.pngFooter * GameEngine.entityRows + 4 * (GameEngine.entityRows - 1)) / 2;
			iconY = (GameEngine.saveFlag - 157) * 3 / 4 + 157 - GameEngine.glyphHeight / 2;
		}
		else if (GameEngine.charMap == 1 && !isEnabled) {
			GameEngine.charMapSize = 45;
		}
		else {
			GameEngine.charMapSize = 40 + GameEngine.scoreValue[GameEngine.itemRows];
		}
		setProgress(90);
		if ((GameEngine.charMap == 1 && !isEnabled) || GameEngine.charMap == 0) {
			GameEngine.entityRows = countWrappedLines(GameEngine.charMapSize, 240);
			// The text ends just above saveFlag.
			GameEngine.sectionIndex = GameEngine.saveFlag - GameEngine.fontH * GameEngine.entityRows;
		}
		setProgress(100);
		endTransition();
		// Track 31 plays only in non-zero modes with isEnabled false. Every other case plays track
		// 30.
		if (!isEnabled && GameEngine.charMap != 0) {
			GameEngine.loadSound(31, "a31.mid");
			GameEngine.playSound(31);
		}
		else {
			GameEngine.loadSound(30, "a30.mid");
			GameEngine.playSound(30);
		}
		GameEngine.keyStack = 22;
	}

	/**
	 * Clears the portraits up to checksumBuf, so it must run before checksumBuf changes.
	 */
	private static final void releaseImages() {
		GameEngine.backgroundImage = null;
		GameEngine.overlayImage = null;
		GameEngine.extraImage = null;
		GameEngine.difficulty = null;
		for (int b = 0; b < GameEngine.checksumBuf; ++b) {
			GameEngine.soundVolume[b] = null;
		}
		GameEngine.images = GameEngine.releaseActor(GameEngine.images);
		GameEngine.releaseScene();
	}

	/**
	 * Draws the intro screen with the chosen characters and its text.
	 */
	public static final void paintGame(final Graphics g) {
		if (GameEngine.paintEnabled) {
			GameEngine.paintScene(g);
			if (GameEngine.charMap == 1) {
				if (isEnabled) {
					GameEngine.images.drawAt(g, 120, GameEngine.sectionIndex);
				}
				g.drawImage(GameEngine.difficulty, 120, GameEngine.saveFlag, 33);
			}
			else {
				// Portraits sit at the centres of checksumBuf equal columns, offset by
				// 240/(2*count). The current pick fills the remaining column. Example: with 3
				// characters, centres are at 40, 120 and 200; the others use 40 and 200, and the
				// pick uses 120.
				g.drawImage(GameEngine.soundVolume[0], 240 / (GameEngine.checksumBuf * 2), GameEngine.saveFlag - 12, 33);
				if (GameEngine.checksumBuf == 3) {
					g.drawImage(GameEngine.soundVolume[1], 240 / (GameEngine.checksumBuf * 2) + 240 / GameEngine.checksumBuf * 2, GameEngine.saveFlag - 12, 33);
				}
				else if (GameEngine.checksumBuf > 3) {
					g.drawImage(GameEngine.soundVolume[1], 240 / (GameEngine.checksumBuf * 2) + 240 / GameEngine.checksumBuf, GameEngine.saveFlag - 12, 33);
					g.drawImage(GameEngine.soundVolume[2], 240 / (GameEngine.checksumBuf * 2) + 240 / GameEngine.checksumBuf * 3, GameEngine.saveFlag - 12, 33);
				}
				if (GameEngine.checksumBuf <= 3) {
					g.drawImage(GameEngine.difficulty, 240 / (GameEngine.checksumBuf * 2) + 240 / GameEngine.checksumBuf, GameEngine.saveFlag, 33);
				}
				else {
					g.drawImage(GameEngine.difficulty, 240 / (GameEngine.checksumBuf * 2) + 240 / GameEngine.checksumBuf * 2, GameEngine.saveFlag, 33);
				}
			}
			drawWrapped(g, GameEngine.charMapSize, 0, GameEngine.sectionIndex, 240, 299, 0, 3);
			if (GameEngine.charMap == 1 && isEnabled) {
				GameEngine.drawNumber(g, GameEngine.selectedLevel, 120, iconY, 3, 0);
			}
			GameEngine.paintSoftKeys(g);
			paintTransition(g, false);
		}
	}

	public static final void updateGame(final long ms) {
		GameEngine.updateInput(ms, true, false);
		GameEngine.images.advance(ms);
		if (GameEngine.isKeyPressed(5)) {
			// Painting is off while images are released, so paintGame never draws a null image.
			GameEngine.paintEnabled = false;
			releaseImages();
			GameEngine.coinCount = 1;
			GameEngine.menuIndex = 0;
			GameEngine.inputLocked = false;
			GameEngine.overlayShown = false;
			GameEngine.keyStack = 16;
			GameEngine.paintEnabled = true;
		}
	}

	public static final void prepareMenu() {
		GameEngine.setLeftSoftKey(0, 1);
		GameEngine.setRightSoftKey(0, -1);
		try {
			if (GameEngine.lastChar == null) {
				GameEngine.lastChar = Image.createImage("/s6.png");
			}
		}
		catch (IOException ex) {}
		GameEngine.selectLayout(1);
	}

	/**
	 * Draws the record panel with the current record value between two arrows.
	 */
	public static final void paintPanel(final Graphics g) {
		int n = 0;
		int n2 = 0;
		int n3 = 0;
		int lines = countWrappedLines(31, 222);
		lines++;
		lines += 2;
		lines++;
		// Counts the text lines plus four rows for the value, the arrows and the hint, each
		// fontHeight()+4, plus 14 pixels of padding.
		final int textHeight = lines * (fontHeight() + 4) + 14;
		final int maxHeight = textHeight + GameEngine.glyphHeight;
		GameEngine.drawFrame(g, 0, 9, 299 - maxHeight >> 1, 222, maxHeight);
		final int yText = (299 - maxHeight) / 2 + 7 + fontHeight() / 2;
		drawWrapped(g, 31, 9, yText, 222, maxHeight, 0, 3);
		final int yBtn = yText + (fontHeight() + 4 + GameEngine.glyphHeight);
		GameEngine.drawValue(g, formatRecord(GameEngine.records[GameEngine.itemRows], GameEngine.currentTrack), 120, yBtn, 3, 1, 0);
		g.drawImage(GameEngine.lastChar, 55, yBtn - 11, 17);
		g.drawImage(GameEngine.lastChar, 186, yBtn - 11, 17);
		drawLine(g, 59, 120, yBtn + 2 * (fontHeight() + 4), 3);
	}

	/**
	 * Handles key presses on the record panel.
	 */
	public static final void updateOverlay(final long ui) {
		if (GameEngine.isKeyPressed(5)) {
			GameEngine.closeDialog();
			GameEngine.lastChar = null;
			GameEngine.recordDirty[0] = true;
			// Key 5 clears record slot 0: -1 marks it as empty, and dirty marks it for saving.
			GameEngine.records[0] = -1L;
			GameEngine.recordLevels[0] = 0;
			GameEngine.subState = 3;
			GameEngine.enterSubState(false);
			System.gc();
			return;
		}
		if (GameEngine.isKeyPressed(6)) {
			GameEngine.closeDialog();
			GameEngine.paintEnabled = false;
			GameEngine.resetMenu();
			GameEngine.coinCount = 1;
			GameEngine.menuIndex = 9;
			GameEngine.keyStack = 16;
			GameEngine.paintEnabled = true;
		}
	}

	private static final void paintHud(final Graphics g) {
		GameEngine.paintOverlay(g);
	}

	private static final void updateLogic(final long ms) {
		GameEngine.tick(ms);
	}

	/**
	 * The end of a track restarts currentPlayer when one is set, which loops it. Other events go
	 * to playerUpdate2. All exceptions are swallowed so the player thread keeps running.
	 */
	public final void playerUpdate(final Player player, final String s, final Object eventData) {
		if (playerEnabled) {
			try {
				if (s.equals("endOfMedia")) {
					playing = false;
					if (currentPlayer != -1) {
						playMusic(currentPlayer);
					}
				}
				else {
					playerUpdate2(player, s, eventData);
				}
				return;
			}
			catch (Exception ex) {
				return;
			}
		}
	}

	private static final void restartGame() {
		if (autoResume) {
			restartRequested = true;
		}
		reset();
		requestRepaint();
	}

	private static final void refreshPauseFlag() {
		if (GameEngine.keyStack == 12 && (GameEngine.subState == 5 || GameEngine.subState == 4 || GameEngine.subState == 8 || GameEngine.subState == 6)) {
			GameEngine.pauseShown = true;
			GameEngine.showPause();
		}
		else {
			GameEngine.pauseShown = false;
		}
	}

	/**
	 * Counts the rows among the 14 that have flag column i set.
	 */
	public static final int countColumnFlags(final byte i) {
		byte total = 0;
		for (int row = 0; row < (byte)14; ++row) {
			if (collisionMask[row][i]) {
				++total;
			}
		}
		return (int)total;
	}

	private static final int countAvailable() {
		int c = 0;
		for (int i = 0; i < (byte)14; ++i) {
			if (isAvailable(i)) {
				++c;
			}
		}
		return c;
	}

	private static final boolean isAvailable(final int row) {
		// Column 0 is always usable. Column 2 needs four chosen characters, and column 1 needs
		// difficulty 1.
		return collisionMask[row][0] || (collisionMask[row][2] && GameEngine.checksumBuf == 4) || (collisionMask[row][1] && difficulty == 1);
	}

	/**
	 * Two passes: the first sizes the array exactly, the second records the row numbers with
	 * column 1 set, in ascending order.
	 */
	public static final void buildIndexList() {
		byte length = 0;
		for (int i = 0; i < 14; ++i) {
			if (collisionMask[i][1]) {
				++length;
			}
		}
		indexList = new byte[length];
		int n = 0;
		for (int j = 0; j < 14; ++j) {
			if (collisionMask[j][1]) {
				indexList[n] = (byte)j;
				++n;
			}
		}
	}
	/**
	 * Returns 1 for a set flag. Returns -1 for an unset flag or for a column not usable under the
	 * rules of isAvailable.
	 */
	private static final byte lookupFlag(final int n, final int n2) {
		if (n2 == 2 && GameEngine.checksumBuf != 4) {
			return -1;
		}
		if (n2 == 1 && difficulty != 1) {
			return -1;
		}
		return (byte)(collisionMask[n][n2] ? 1 : -1);
	}
}
