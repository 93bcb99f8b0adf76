import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine {

	public static Random random = new Random();
	public static int nextState;
	public static boolean paused;
	public static boolean original;
	private static int savedTrack;
	public static boolean soundEnabled;
	public static boolean gameOver;
	// cleared once the options record has been read
	private static boolean running = true;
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
	public static int bonusPoints2;
	public static int bottomY;
	public static int level;
	public static int currentValue;
	public static int lives;
	public static int bonus;
	public static int combo2;
	public static int livesLeft;
	public static int mode;
	public static int count;
	public static int combo3;
	public static byte difficulty;
	public static byte gameMode;
	public static byte bonusType;
	public static byte choice2;
	private static byte defaultMode = 12;
	public static byte choice3;
	public static byte activeSlot;
	public static byte cardCount;
	public static int delayTable[] = {50, 0};
	public static int chargeTimings[] = {50, 25, 0};
	public static int clearFlag[] = {50, 25, 10, 0};
	public static int defaultTimings[] = {50, 0};
	public static long timers[];
	public static long ammoCapacity[];
	public static int slotValues[];
	public static int slotCounts[];
	public static int scoreThreshold;
	public static int highScore = 500;
	public static boolean unlockFlag;
	public static byte savedStages[];
	public static byte savedStageIndex;
	public static boolean scoreTie;
	public static byte selections[];
	public static boolean availableSlots[];
	public static byte slotKeys[][];
	public static int pointSteps[] = {10, 20, 25, 50};
	public static int pointLimits[] = {15, 20};
	private static byte cardOrder[];
	public static boolean stageFlags[] = {false, false, true, true, false, true, true, false, true, false, false, false, true,
			false};
	public static byte stageCounts[] = {2, 2, 3, 3, 4, 3, 3, 2, 4, 2, 2, 2, 3, 2};
	public static Image backgroundImage;
	public static Image tilesImage;
	public static Image cursorImages[];
	private static Image baseImages[] = new Image[2];
	private static Image robotImages[][][];
	private static Image explosionImages[][];
	public static Image battlefieldImage;
	private static boolean scrolling;
	private static int scrollX;
	private static int scrollY;
	private static byte scrollStep;
	public static int selectedIndex;
	public static int highlightIndex;
	public static boolean highlightOn;
	public static boolean blinkOn;
	private static boolean redrawNeeded;
	public static GameObject primaryObject;
	public static GameObject secondaryObject;
	private static GameObject auxObject;
	private static GameObject overlayObject;
	private static GameObject stageObjects[];
	private static int cursorIndexes[];
	private static Image stageImage;
	private static Image stageBackImage;
	private static Image stageFrontImage;
	private static int panelX;
	private static int panelY;
	private static int panelWidth;
	private static int panelHeight;
	private static int panelStep;
	public static int offsetX;
	public static int offsetY;
	private static int boxX;
	private static int boxY;
	private static int boxWidth;
	private static int boxHeight;
	private static int textX;
	private static int textY;
	private static int textWidth;
	private static int textHeight;
	private static int lineHeight;
	private static int lineCount;
	private static int firstLine;
	private static int lastLine;
	private static int scrollPos;
	private static int scrollMax;
	private static int arrowX;
	private static int arrowY;
	private static int arrowStep;
	public static GameObject titleObject;
	private static GameObject menuObject;
	private static GameObject menuCursor;
	public static GameObject scoreObject;
	public static GameObject livesObject;
	public static GameObject timerObject;
	private static GameObject leftArrow;
	private static GameObject rightArrow;
	private static GameObject upArrow;
	private static GameObject downArrow;
	public static GameObject messageObject;
	public static GameObject hintObject;
	public static GameObject bonusObject;
	public static GameObject effectObject;
	private static Tile tiles[][] = new Tile[4][5];
	public static GameObject layers[] = new GameObject[4];
	private static long layerTimes[] = new long[4];
	public static int positions[][];
	public static Graphics graphics;
	private static boolean speedUps[];
	private static int moveDelay;
	private static boolean reverseMove;
	private static byte moveOrder[];
	private static byte moveTable[][];
	private static int moveCount;
	private static int damageEstimates[];
	private static byte reactionTypes[];
	private static int reactX;
	private static int reactY;
	private static int reactStep;
	private static boolean reactions[];
	private static short effectSequence[];
	private static short effectTimings[];
	private static int effectPositions[][];
	private static Image explosionFrames[];
	private static int explosionPositions[][];
	private static int explosionTimes[];
	private static int scoreValue = 0;
	private static int interpolation;
	private static int displayedScore;
	private static int scoreStep;
	private static byte digits[];
	public static int comboCount;
	private static short textIds[];
	private static int dialogX;
	private static int dialogY;
	private static int dialogWidth;
	private static int dialogHeight;
	private static int dialogLines;
	private static int dialogFirst;
	private static int dialogLast;
	private static int dialogScroll;
	private static int dialogTimer;
	private static int dialogStep;
	private static int dialogColor;
	private static int dialogBorder;
	private static int dialogPadding;
	private static byte dialogMode;
	private static byte dialogPage;
	private static GameObject dialogObjects[];
	private static int dialogOffsets[];
	private static short dialogTexts[];
	private static int dialogIndex;
	private static int bonusValues[];
	private static int bonusPositions[][];
	private static int bonusX;
	private static int bonusY;
	private static int bonusTimer;
	private static int bonusStep;
	private static boolean bonusVisible;
	private static int bonusFrame;
	private static byte bonusKind;
	private static int bonusScore;
	private static int bonusTarget;
	private static Image bonusImage;
	private static int gaugeX;
	private static int gaugeY;
	private static int gaugeWidth;
	private static int gaugeValue;
	private static boolean gaugeVisible;
	private static int gaugeColors[];
	private static int gaugeMax;
	private static Image gaugeImage;
	private static Image gaugeFrameImage;
	private static Image iconImages[][];
	public static int iconWidth;
	public static int iconHeight;
	public static Image digitImages[][];
	public static int digitSpacing;
	private static short messageId;
	private static int messageX;
	private static int messageY;
	public static int screenWidth;
	public static int screenHeight;
	public static boolean touchEnabled;
	public static int areaX;
	public static int areaY;
	public static int areaWidth;
	public static int areaHeight;
	public static int areaCenterX;
	public static int areaCenterY;
	public static int areaBottom;
	private static boolean demoMode;
	private static boolean demoStarted;
	private static boolean demoDone;
	private static long demoStart;
	public static boolean leftSoftKey;
	public static boolean rightSoftKey;
	private static GameObject softKeyObject;
	private static boolean softKeysShown;
	private static long lastFrameTime;
	private static long frameTime;
	public static int pauseMode;
	public static byte pauseSelection;
	public static boolean pauseDrawn;
	private static Image hudImages[] = new Image[12];
	public static boolean pauseShown;
	public static boolean pauseKeyPolled;
	private static long hudTime;
	private static String hudImagePaths[] = {"/h2.png", "/h3.png", "/h4.png", "/h5.png", null, "/h7.png", "/h8.png", "/s1.png",
			"/s2.png", "/s3.png", "/s4.png", "/s5.png"};
	private static GameObject hudObject;
	private static Image hudBuffer;
	private static int hudValues[] = new int[8];
	private static int playerScores[] = new int[4];
	private static int playerLives[] = new int[4];
	private static long playerTimes[] = new long[4];
	private static StringBuffer textBuffer;
	private static long eventTimes[] = new long[10];
	private static boolean eventActive[] = new boolean[10];
	private static int eventX[] = new int[10];
	private static int eventY[] = new int[10];
	private static boolean eventVisible[] = new boolean[10];
	private static int eventFrames[] = new int[10];
	private static boolean eventLooping[] = new boolean[10];
	private static int eventWidths[] = new int[10];
	private static int eventHeights[] = new int[10];
	private static boolean eventDone[] = new boolean[10];
	private static int eventCount;
	private static int eventIndex;
	private static boolean eventsPaused;
	private static byte eventKind;
	public static GameObject players[];
	public static boolean playerActive[];
	public static byte playerCount;
	private static int turnIndex;
	private static int turnCount;
	public static byte winnerIndex;
	private static short turnTimer;
	public static int roundNumber;
	private static Image roundImage;
	public static boolean roundOver;
	public static int roundScore;
	private static int flashX;
	private static int flashY;
	private static int flashWidth;
	private static int flashHeight;
	private static boolean flashOn;
	private static Image flashImages[];
	private static int flashPositions[][];
	public static byte keyModes[] = {0, 1, 1, 1, 1, 1, 1, 1, 1, 1};
	public static int keyMap[][] = {{4, 49, 50, 51, 52, 54, 55, 56, 57, 48, 42, 35}, {5, 53, -21, 53, -20}, {6, -22}};
	private static int navigationKeys[][] = {{2, -2, 52}, {3, -5, 54}, {5, 53, -21, 53, -20}, {6, -22}};
	public static int directionKeys[][] = {{0, -1, 50}, {1, -6, 56}, {2, -2, 52}, {3, -5, 54}, {5, -21, 53, 53, -20}, {6, -22}};
	private static long keyRepeatTime;
	public static Image popupImage = null;
	public static Image frameImage = null;
	public static Image cachedImage = null;

	// record 1 holds the options
	private static final void saveOptions() {
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(bout);
			dout.writeByte(GameCanvas.soundVolume);
			dout.writeBoolean(GameCanvas.playerEnabled);
			dout.writeBoolean(soundEnabled);
			dout.flush();
			bout.flush();
			GameCanvas.saveRecord(1, bout);
			dout.close();
			bout.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Reads fields in the same order as saveOptions. If the record is missing or short, the
	 * current settings stay as they are.
	 */
	private static final void loadOptions() {
		try {
			ByteArrayInputStream bin = GameCanvas.loadRecord(1);
			if (bin != null) {
				DataInputStream din = new DataInputStream(bin);
				GameCanvas.soundVolume = din.readByte();
				GameCanvas.playerEnabled = din.readBoolean();
				soundEnabled = din.readBoolean();
				din.close();
				bin.close();
				running = false;
			}
		} catch (IOException e) {
		}
	}

	// record 2 holds the game state
	private static final boolean saveGameState() {
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(bout);
			dout.writeByte(selections[0]);
			dout.writeLong(ammoCapacity[0]);
			dout.writeByte(savedStageIndex);
			for (int i = 0; i < savedStages.length; i++) {
				dout.writeByte(savedStages[i]);
			}
			dout.writeBoolean(unlockFlag);
			dout.flush();
			bout.flush();
			GameCanvas.saveRecord(2, bout);
			dout.close();
			bout.close();
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	/**
	 * Fields are read in the exact order saveGameState writes them; changing either method alone
	 * breaks old records. If the record is short, the read stops at the first missing field and
	 * the fields before it keep their new values.
	 */
	private static final void loadGameState() {
		try {
			ByteArrayInputStream bin = GameCanvas.loadRecord(2);
			if (bin != null) {
				DataInputStream din = new DataInputStream(bin);
				selections = new byte[1];
				selections[0] = din.readByte();
				ammoCapacity = new long[1];
				ammoCapacity[0] = din.readLong();
				savedStageIndex = din.readByte();
				// This length must equal the savedStages length used when the record was written,
				// or later fields are read from the wrong bytes.
				savedStages = new byte[GameCanvas.countBytes((byte) 3)];
				for (int i = 0; i < savedStages.length; i++) {
					savedStages[i] = din.readByte();
				}
				// savedStageIndex must be within savedStages. The stored stage becomes the current
				// one.
				choice2 = savedStages[savedStageIndex];
				unlockFlag = din.readBoolean();
				din.close();
				bin.close();
			}
		} catch (IOException e) {
		}
	}

	private static final boolean hasGameState() {
		try {
			ByteArrayInputStream bin = GameCanvas.loadRecord(2);
			if (bin == null) {
				return false;
			} else {
				// reading the first byte is enough to know the record is usable
				DataInputStream din = new DataInputStream(bin);
				din.readByte();
				din.close();
				bin.close();
				return true;
			}
		} catch (IOException e) {
		}
		return false;
	}

	// record 3 holds the high score
	public static final void saveHighScore() {
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(bout);
			dout.writeInt(highScore);
			dout.flush();
			bout.flush();
			GameCanvas.saveRecord(3, bout);
			dout.close();
			bout.close();
		} catch (IOException e) {
		}
	}

	private static final void loadHighScore() {
		try {
			ByteArrayInputStream bin = GameCanvas.loadRecord(3);
			if (bin != null) {
				DataInputStream din = new DataInputStream(bin);
				try {
					highScore = din.readInt();
				} catch (IOException e) {
					// An unreadable record falls back to the same default as the field.
					highScore = 500;
				}
				din.close();
				bin.close();
			}
		} catch (IOException e) {
		}
	}

	// element[0] holds the element kind
	public static final void drawElement(Graphics g, short ed[]) {
		switch (ed[0]) {
			case 0:
				drawPanel(g, ed);
				break;
			case 1:
				drawLabel(g, ed);
				break;
			case 2:
				drawButton(g, ed);
				break;
			case 3:
				drawSlider(g, ed);
				break;
			case 4:
				drawList(g, ed);
				break;
			case 5:
				drawGauge(g, ed);
				break;
			case 6:
				drawCounter(g, ed);
				break;
			case 7:
				drawField(g, ed);
				break;
			case 8:
				drawPicture(g, ed);
				break;
			case 9:
				drawTicker(g, ed);
				break;
		}
	}

	public static final void updateElement(short ud[]) {
		switch (ud[0]) {
			case 0:
				updatePanel(ud);
				break;
			case 1:
				updateLabel(ud);
				break;
			case 2:
				updateButton(ud);
				break;
			case 3:
				updateSlider(ud);
				break;
			case 4:
				updateList(ud);
				break;
			case 5:
				updateGauge(ud);
				break;
			case 6:
				updateCounter(ud);
				break;
			case 7:
				updateField(ud);
				break;
			case 8:
				updatePicture(ud);
				break;
			case 9:
				updateTicker(ud);
				break;
		}
	}

	/**
	 * Kinds 0, 7 and 8 have nothing to refresh.
	 */
	public static final void refreshElement(short ue[]) {
		switch (ue[0]) {
			case 0:
				break;
			case 1:
				refreshLabel(ue);
				break;
			case 2:
				refreshButton(ue);
				break;
			case 3:
				refreshSlider(ue);
				break;
			case 4:
				refreshList(ue);
				break;
			case 5:
				refreshGauge(ue);
				break;
			case 6:
				refreshCounter(ue);
				break;
			case 7:
				break;
			case 8:
				break;
			case 9:
				refreshTicker(ue);
				break;
		}
	}

	public static final void handleElementEvent(short uf[], int axIndex, int ayIndex) {
		switch (uf[0]) {
			case 0:
				break;
			case 1:
				handleLabelEvent(uf, axIndex, ayIndex);
				break;
			case 2:
				handleButtonEvent(uf, axIndex, ayIndex);
				break;
			case 3:
				handleSliderEvent(uf, axIndex, ayIndex);
				break;
			case 4:
				handleListEvent(uf, axIndex, ayIndex);
				break;
			case 5:
				handleGaugeEvent(uf, axIndex, ayIndex);
				break;
			case 6:
				handleCounterEvent(uf, axIndex, ayIndex);
				break;
			case 7:
				handleFieldEvent(uf, axIndex, ayIndex);
				break;
			case 8:
				break;
			case 9:
				break;
		}
	}

	/**
	 * Codes 0..9 map to actions; other codes are ignored.
	 */
	public static final void performAction(int buttons) {
		switch (buttons) {
			case 0:
				moveVertical(true);
				break;
			case 1:
				moveVertical(false);
				break;
			case 2:
				moveHorizontal(true);
				break;
			case 3:
				moveHorizontal(false);
				break;
			case 4:
				actionSelect();
				break;
			case 5:
				actionBack();
				break;
			case 6:
				actionMenu();
				break;
			case 7:
				actionHelp();
				break;
			case 8:
				actionRestart();
				break;
			case 9:
				actionExit();
				break;
		}
	}

	/**
	 * Every per-slot array is sized cardCount, so cardCount must be set before this runs and must
	 * not grow afterwards. slotKeys is always 2x2.
	 */
	public static final void allocateSlots() {
		cardOrder = new byte[cardCount];
		GameCanvas.slotImageIds = new int[cardCount];
		slotValues = new int[cardCount];
		slotCounts = new int[cardCount];
		timers = new long[cardCount];
		ammoCapacity = new long[cardCount];
		availableSlots = new boolean[cardCount];
		slotKeys = new byte[2][2];
	}

	/**
	 * Returns null so callers can release and clear in one statement: x = releaseObject(x).
	 */
	public static final GameObject releaseObject(GameObject object) {
		if (object != null) {
			object.release();
		}
		return null;
	}

	private static final Tile releaseTile(Tile tile) {
		if (tile != null) {
			tile.release();
		}
		return null;
	}

	private static final void freeResources() {
		cardOrder = null;
		GameCanvas.slotImageIds = null;
		slotValues = null;
		slotCounts = null;
		timers = null;
		ammoCapacity = null;
		availableSlots = null;
		slotKeys = null;

		// Rows may be null, so each is checked before its tiles are released.
		for (int index1 = 0; index1 < tiles.length; index1++) {
			if (tiles[index1] != null) {
				for (int index2 = 0; index2 < tiles[index1].length; index2++) {
					tiles[index1][index2] = releaseTile(tiles[index1][index2]);
				}
			}
		}

		layers[0] = releaseObject(layers[0]);
		layers[1] = releaseObject(layers[1]);
		layers[2] = releaseObject(layers[2]);
		layers[3] = releaseObject(layers[3]);

		layerTimes = null;

		GameCanvas.initTextTables();

		cachedImage = null;

		releaseSounds();

		releaseTexts();

		releaseImages();

		GameObject.frameData = null;

		GameCanvas.releaseFonts();

		GameCanvas.releaseBuffers();

		GameCanvas.setFlags(true, true, true);

		releaseCommon();
	}

	private static final void releaseStage() {
		switch (choice2) {
			case 4:
				releaseBattle();
				break;
			case 5:
				releaseShop();
				break;
			case 6:
				releaseMap();
				break;
			case 7:
				releaseBriefing();
				break;
			case 9:
				releaseResults();
				break;
			case 10:
				releaseScores();
				break;
		}

		System.gc();
	}

	/**
	 * The progress bar is set to 0 and 100 only when moving forward.
	 */
	public static final void initStage(boolean forward) {
		if (forward) {
			GameCanvas.setProgress(0);
		}

		resetScene();

		switch (choice2) {
			case 0:
				initTitle(forward);
				break;
			case 1:
				initMenu(forward);
				break;
			case 2:
				initOptions(forward);
				break;
			case 3:
				initHelp(forward);
				break;
			case 4:
				// When returning to the battle stage, its old data is released before rebuilding,
				// because initBattle takes no direction flag.
				if (!forward) {
					releaseBattle();
				}
				initBattle();
				break;
			case 5:
				initShop(forward);
				break;
			case 6:
				initMap(forward);
				break;
			case 7:
				initBriefing(forward);
				break;
			case 8:
				initIntro(forward);
				break;
			case 9:
				initResults(forward);
				break;
			case 10:
				initScores(forward);
				break;
			case 11:
				initCredits(forward);
				break;
			case 12:
				initBonus(forward);
				break;
			case 13:
				initEnding(forward);
				break;
		}

		if (forward) {
			GameCanvas.setProgress(100);
		}
	}

	private static final void drawStage(Graphics g) {
		switch (choice2) {
			case 0:
				drawTitle(g);
				break;
			case 1:
				drawMenu(g);
				break;
			case 2:
				drawOptions(g);
				break;
			case 3:
				drawHelp(g);
				break;
			case 4:
				drawBattle(g);
				break;
			case 5:
				drawShop(g);
				break;
			case 6:
				drawMap(g);
				break;
			case 7:
				drawBriefing(g);
				break;
			case 8:
				drawIntro(g);
				break;
			case 9:
				drawResults(g);
				break;
			case 10:
				drawScores(g);
				break;
			case 11:
				drawCredits(g);
				break;
			case 12:
				drawBonus(g);
				break;
			case 13:
				drawEnding(g);
				break;
		}
	}

	/**
	 * releaseStage switches on choice2, so choice2 must still name the stage being left when this
	 * runs.
	 */
	public static final void leaveGame() {
		selectedIndex = -1;

		unloadImages(new byte[] {0, 1, 2, 3, 4, 9});

		if (stageObjects != null) {
			for (int index = 0; index < stageObjects.length; index++) {
				stageObjects[index] = releaseObject(stageObjects[index]);
			}
		}
		stageObjects = null;

		primaryObject = releaseObject(primaryObject);
		secondaryObject = releaseObject(secondaryObject);
		auxObject = releaseObject(auxObject);
		overlayObject = releaseObject(overlayObject);

		stageImage = null;
		stageBackImage = null;
		stageFrontImage = null;

		resetScene();

		cursorIndexes = null;

		clearEffects();

		resetPlayers();
		byte sequence[] = {1, 4, 3};
		for (byte index = 0; index < layers.length; index++) {
			assignSequence(index, sequence);
			setObjectFrame(index, 0);
		}

		resetTimer(1);
		resetTimer(0);
		resetBoard();
		resetScores();
		releaseCommon();

		if (difficulty != 1 && gameMode != 3) {
			GameCanvas.setFlags(false, true, true);
		}

		releaseStage();
	}

	/**
	 * A match clears every queued key, not just k.
	 */
	public static final boolean consumeKey(int k) {
		for (int i = 0; i < GameCanvas.nextQueuedSlotCount; i++) {
			if (GameCanvas.keysDown[i] == k) {
				GameCanvas.clearKeys();
				return true;
			}
		}
		return false;
	}

	/**
	 * Saves nextState into menuMode so it can be restored after the pause. The track is remembered
	 * before stopSound, and -1 means no music was playing.
	 */
	public static final void pause() {
		if (!finished) {
			clearPauseFlags();
		}
		menuMode = nextState;
		if (GameCanvas.musicOn) {
			savedTrack = GameCanvas.currentTrack;
		} else {
			savedTrack = -1;
		}
		rememberTrack(savedTrack);
		GameCanvas.stopSound();
		pauseMode = 2;
		pauseSelection = 0;
		nextState = 16;
	}

	private static final boolean checkPauseKey() {
		// Set even when the pause key is absent, to record that it was checked this frame.
		pauseKeyPolled = true;
		if (consumeKey(6)) {
			pause();
			return true;
		}
		return false;
	}

	public static final void clearPauseFlags() {
		pauseShown = false;
		pauseKeyPolled = false;
		GameCanvas.resetKeys();
	}

	// Slot with the highest value at or above the threshold; -1 on a tie
	public static final byte findWinner() {
		// Despite its name, this holds the highest value seen so far. It starts at 0, so a value
		// must be above 0 to win, and a value of exactly 0 counts as a tie.
		long lowestTime = 0L;
		byte winninghSlot = -1;

		for (int i = 0; i < cardCount; i++) {
			// Values below scoreThreshold can never win or cause a tie.
			if (ammoCapacity[i] < scoreThreshold) {
				continue;
			}

			if (ammoCapacity[i] > lowestTime) {
				winninghSlot = (byte) i;
				lowestTime = ammoCapacity[i];
			} else if (ammoCapacity[i] == lowestTime) {
				winninghSlot = -1;
				scoreTie = true;
			}
		}

		return winninghSlot;
	}

	/**
	 * Under stage order 1 the card type is flipped between 0 and 1. Any other stage order returns
	 * 0.
	 */
	private static final int resolveCard(byte cardType) {
		int returnCardId = 0;

		switch (GameCanvas.stageOrders[choice2]) {
			case 0:
				returnCardId = cardTypeAt(cardType);
				break;
			case 1:
				returnCardId = flipSide((byte) cardTypeAt(cardType));
				break;
		}

		return returnCardId;
	}

	/**
	 * Any non-zero id maps to 0, not only 1.
	 */
	private static final byte flipSide(byte cardId) {
		if (cardId == 0) {
			return 1;
		} else {
			return 0;
		}
	}

	// Puts the given card first or last, depending on the stage, and fills the rest in random order without repeats
	private static final void shuffleCards(byte cardType) {
		int index1 = 1;
		byte randBuffer = 0;
		int currentCardInsertion = 0;
		byte forcedLastCardIndex = (byte) (cardCount - 1);

		byte tempBuf[] = new byte[cardCount];
		byte randBufCnt = 0;

		switch (GameCanvas.stageOrders[choice2]) {
			case 0:
				cardOrder[0] = cardType;
				currentCardInsertion = 1;

				// The forced card is listed as taken, so the random fill never repeats it.
				tempBuf[0] = cardType;
				randBufCnt = 1;
				break;
			case 1:
				cardOrder[cardCount - 1] = cardType;
				forcedLastCardIndex = (byte) (cardCount - 2);

				tempBuf[0] = cardType;
				randBufCnt = 1;
				break;
		}

		for (byte i = (byte) currentCardInsertion; i <= forcedLastCardIndex; i++) {
			// Retry until an unused value comes up. This always ends, because the slots being
			// filled never outnumber the unused values. Retries get more frequent as the order
			// fills up.
			while (index1 != 0) {
				// nextInt() % cardCount can be negative; abs folds it into 0..cardCount-1.
				randBuffer = (byte) GameCanvas.abs(random.nextInt() % cardCount);
				if (!contains(randBuffer, tempBuf, randBufCnt)) {
					index1 = 0;
				}
			}
			tempBuf[randBufCnt++] = randBuffer;
			cardOrder[i] = randBuffer;
			// Re-arm the retry loop for the next slot.
			index1 = 1;
		}
	}

	private static final boolean contains(byte sf, byte container[], int max) {
		for (int x = 0; x < max; x++) {
			if (container[x] == sf) {
				return true;
			}
		}
		return false;
	}

	public static final int countAvailableSlots() {
		int slotCnt = 0;
		for (int i = 0; i < availableSlots.length; i++) {
			if (availableSlots[i] == true) {
				slotCnt++;
			}
		}
		return slotCnt;
	}

	/**
	 * Precondition: availableSlots has at least one entry, because the do-while reads index 0
	 * before checking the length. The byte index limits it to 127 slots. Example: {false, true,
	 * true} gives {1, 2}.
	 */
	public static final byte[] availableSlotIndexes() {
		byte slotB[] = new byte[countAvailableSlots()];
		byte i = 0, slotIndex = 0;
		do {
			if (availableSlots[i] == true) {
				slotB[slotIndex++] = (byte) i;
			}
			i++;
		} while (i < availableSlots.length);

		return slotB;
	}

	private static final byte slotAttribute(byte slot) {
		return attributeOf(slot);
	}

	// Non-negative values set the timer, negative ones the slot count
	private static final void setSlotValue(byte slot, int newCap) {
		if (newCap >= 0) {
			timers[slot] = newCap;
		} else {
			slotCounts[slot] = newCap;
		}
	}

	// Positive values add to the timer, others to the slot count
	private static final void addSlotValue(byte slot, int value) {
		if (timers[slot] < 0) {
			timers[slot] = 0;
		}

		if (value > 0) {
			timers[slot] = timers[slot] + value;
		} else {
			slotCounts[slot] = slotCounts[slot] + value;
		}
	}

	/**
	 * Applies to every slot holding this card type, so duplicates all change. If no slot matches,
	 * nothing happens.
	 */
	private static final void setValueForType(byte cardType, int newCap) {
		for (int wtag = 0; wtag < cardCount; wtag++) {
			if (cardType == cardTypeAt((byte) wtag)) {
				setSlotValue((byte) wtag, newCap);
			}
		}
	}

	/**
	 * Like setValueForType, this touches every matching slot, or none.
	 */
	private static final void addValueForType(byte cardType, int value) {
		for (int wtag = 0; wtag < cardCount; wtag++) {
			if (cardType == cardTypeAt((byte) wtag)) {
				addSlotValue((byte) wtag, value);
			}
		}
	}
}
