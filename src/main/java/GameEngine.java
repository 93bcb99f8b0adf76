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
	public static boolean musicDone;
	public static boolean vibrateEnabled;
	// cleared once the options record has been read
	private static boolean firstStart = true;
	private static byte entryScene;
	private static boolean hasSavedGame;
	public static boolean menuReady;
	private static boolean flipping;
	public static boolean finished;
	private static int stateBeforePause;
	private static boolean leftRightKeysInUse;
	public static int textAscent;
	public static int textRowHeight;
	public static int wrappedLineCount;
	public static int bonusPoints2;
	public static int bottomY;
	public static int titleText;
	public static int currentText;
	public static int menuPanelWidth;
	public static int menuPanelHeight;
	public static int scrollTextWidth;
	public static int scrollTextX;
	public static int scrollTextY;
	public static int count;
	public static int scrollDelta;
	public static byte onePlayer;
	public static byte gameMode;
	public static byte runMode;
	public static byte gameType;
	private static byte lastPickedGame = 12;
	public static byte activeTeam;
	public static byte activeSlot;
	public static byte playerCount;
	public static int twoPlayerPoints[] = {50, 0};
	public static int threePlayerPoints[] = {50, 25, 0};
	public static int fourPlayerPoints[] = {50, 25, 10, 0};
	public static int teamPoints[] = {50, 0};
	public static long roundResults[];
	public static long playerTotals[];
	public static int boardBonuses[];
	public static int penalties[];
	public static int scoreThreshold;
	public static int highScore = 500;
	public static boolean unlockFlag;
	public static byte savedStages[];
	public static byte savedStageIndex;
	public static boolean scoreTie;
	public static byte playerCharacters[];
	public static boolean inPlay[];
	public static byte slotTable[][];
	public static int pointSteps[] = {10, 20, 25, 50};
	public static int bonusMultipliers[] = {15, 20};
	private static byte turnOrder[];
	public static boolean hasOnePlayerText[] = {false, false, true, true, false, true, true, false, true, false, false, false, true,
			false};
	public static byte gameTextCounts[] = {2, 2, 3, 3, 4, 3, 3, 2, 4, 2, 2, 2, 3, 2};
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
	public static short selectedIndex;
	public static int highlightIndex;
	public static boolean highlightOn;
	public static boolean blinkOn;
	private static boolean redrawNeeded;
	public static Actor player;
	public static Actor cursor;
	private static Actor extraActor;
	private static Actor secondExtraActor;
	private static Actor sprites[];
	private static int pointCoords[];
	private static Image groundImage;
	private static Image backBuffer;
	private static Image banner;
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
	public static Actor titleObject;
	private static Actor menuObject;
	private static Actor menuCursor;
	public static Actor scoreObject;
	public static Actor livesObject;
	public static Actor timerObject;
	private static Actor leftArrow;
	private static Actor rightArrow;
	private static Actor upArrow;
	private static Actor downArrow;
	public static Actor messageObject;
	public static Actor hintObject;
	public static Actor bonusObject;
	public static Actor effectObject;
	private static AnimatedSprite animations[][] = new AnimatedSprite[4][5];
	public static Actor cardArray[] = new Actor[4];
	private static long idleDelays[] = new long[4];
	public static int tileOrder[][];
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
	private static Actor dialogObjects[];
	private static int dialogOffsets[];
	private static short dialogTexts[];
	private static int dialogIndex;
	private static int bonusValues[];
	private static int bonusPositions[][];
	private static int bonusX;
	private static int bonusY;
	private static int guessedCount;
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
	private static Actor softKeyObject;
	private static boolean softKeysShown;
	private static long lastFrameTime;
	private static long frameTime;
	public static int panelType;
	public static byte menuOption;
	public static boolean pauseDrawn;
	private static Image hudImages[] = new Image[12];
	public static boolean pauseShown;
	public static boolean pauseKeyPolled;
	private static long hudTime;
	private static String hudImagePaths[] = {"/h2.png", "/h3.png", "/h4.png", "/h5.png", null, "/h7.png", "/h8.png", "/s1.png",
			"/s2.png", "/s3.png", "/s4.png", "/s5.png"};
	private static Actor hudObject;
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
	public static Actor players[];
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
	public static int menuKeyMap[][] = {{4, 49, 50, 51, 52, 54, 55, 56, 57, 48, 42, 35}, {5, 53, -21, 53, -20}, {6, -22}};
	private static int leftRightKeyMap[][] = {{2, -2, 52}, {3, -5, 54}, {5, 53, -21, 53, -20}, {6, -22}};
	public static int playKeyMap[][] = {{0, -1, 50}, {1, -6, 56}, {2, -2, 52}, {3, -5, 54}, {5, -21, 53, 53, -20}, {6, -22}};
	private static long keyRepeatTime;
	public static Image popupImage = null;
	public static Image frameImage = null;
	public static Image cachedImage = null;

	// record 1 holds the options
	private static final void saveOptions() {
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(bout);
			dout.writeByte(GameCanvas.textSet);
			dout.writeBoolean(GameCanvas.playerEnabled);
			dout.writeBoolean(vibrateEnabled);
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
				GameCanvas.textSet = din.readByte();
				GameCanvas.playerEnabled = din.readBoolean();
				vibrateEnabled = din.readBoolean();
				din.close();
				bin.close();
				firstStart = false;
			}
		} catch (IOException e) {
		}
	}

	// record 2 holds the game state
	private static final boolean saveGameState() {
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(bout);
			dout.writeByte(playerCharacters[0]);
			dout.writeLong(playerTotals[0]);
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
				playerCharacters = new byte[1];
				playerCharacters[0] = din.readByte();
				playerTotals = new long[1];
				playerTotals[0] = din.readLong();
				savedStageIndex = din.readByte();
				// This length must equal the savedStages length used when the record was written,
				// or later fields are read from the wrong bytes.
				savedStages = new byte[GameCanvas.countColumnFlags((byte) 3)];
				for (int i = 0; i < savedStages.length; i++) {
					savedStages[i] = din.readByte();
				}
				// savedStageIndex must be within savedStages. The stored stage becomes the current
				// one.
				gameType = savedStages[savedStageIndex];
				unlockFlag = din.readBoolean();
				din.close();
				bin.close();
			}
		} catch (IOException e) {
		}
	}

	/**
	 * A new one-player run: savedStages lists the games open to play mode 3 (GameCanvas.gameHasMode
	 * column 3, as many as loadGameState reads back) in stage order, and play starts with the game
	 * first (with the first of the list when first is not in it).
	 */
	public static final void newGameState(byte first) {
		savedStages = new byte[GameCanvas.countColumnFlags((byte) 3)];
		int count = 0;
		savedStageIndex = 0;
		for (byte stage = 0; stage < 14; stage++) {
			if (GameCanvas.gameHasMode[stage][3]) {
				if (stage == first) {
					savedStageIndex = (byte) count;
				}
				savedStages[count++] = stage;
			}
		}
		gameType = savedStages[savedStageIndex];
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
	public static final void drawElement(Graphics g, short element[]) {
		switch (element[0]) {
			case 0:
				drawHighScore(g, element);
				break;
			case 1:
				paintRowMenu(g, element);
				break;
			case 2:
				paintSpriteMenu(g, element);
				break;
			case 3:
				paintCharacterSelect(g, element);
				break;
			case 4:
				paintGameList(g, element);
				break;
			case 5:
				paintLanguageMenu(g, element);
				break;
			case 6:
				paintTargetScore(g, element);
				break;
			case 7:
				drawScrollText(g, element);
				break;
			case 8:
				drawZoomPanel(g, element);
				break;
			case 9:
				drawWrappedText(g, element);
				break;
		}
	}

	public static final void layoutElement(short element[]) {
		switch (element[0]) {
			case 0:
				layoutHighScore(element);
				break;
			case 1:
				layoutRowMenu(element);
				break;
			case 2:
				layoutSpriteMenu(element);
				break;
			case 3:
				openCharacterSelect(element);
				break;
			case 4:
				layoutGameList(element);
				break;
			case 5:
				layoutLanguageMenu(element);
				break;
			case 6:
				openTargetScore(element);
				break;
			case 7:
				layoutScrollText(element);
				break;
			case 8:
				layoutZoomPanel(element);
				break;
			case 9:
				layoutWrappedText(element);
				break;
		}
	}

	/**
	 * Kinds 0, 7 and 8 have nothing to refresh.
	 */
	public static final void confirmElement(short element[]) {
		switch (element[0]) {
			case 0:
				break;
			case 1:
				handleSelect(element);
				break;
			case 2:
				confirmSpriteChoice(element);
				break;
			case 3:
				confirmCharacter(element);
				break;
			case 4:
				playChosenGame(element);
				break;
			case 5:
				confirmLanguage(element);
				break;
			case 6:
				confirmTargetScore(element);
				break;
			case 7:
				break;
			case 8:
				break;
			case 9:
				selectItem(element);
				break;
		}
	}

	public static final void handleElementEvent(short element[], int dx, int dy) {
		switch (element[0]) {
			case 0:
				break;
			case 1:
				moveSelection(element, dx, dy);
				break;
			case 2:
				shiftSelection(element, dx, dy);
				break;
			case 3:
				turnCarousel(element, dx, dy);
				break;
			case 4:
				stepGameList(element, dx, dy);
				break;
			case 5:
				stepLanguage(element, dx, dy);
				break;
			case 6:
				adjustTargetScore(element, dx, dy);
				break;
			case 7:
				scrollList(element, dx, dy);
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
	public static final void performAction(int action) {
		switch (action) {
			case 0:
				setSound(true);
				break;
			case 1:
				setSound(false);
				break;
			case 2:
				setVibration(true);
				break;
			case 3:
				setVibration(false);
				break;
			case 4:
				resumeGame();
				break;
			case 5:
				returnToMainMenu();
				break;
			case 6:
				startNewRun();
				break;
			case 7:
				saveRun();
				break;
			case 8:
				continueSavedRun();
				break;
			case 9:
				exitApp();
				break;
		}
	}

	/**
	 * Every per-slot array is sized playerCount, so playerCount must be set before this runs and must
	 * not grow afterwards. slotTable is always 2x2.
	 */
	public static final void allocateSlots() {
		turnOrder = new byte[playerCount];
		GameCanvas.pageLayout = new int[playerCount];
		boardBonuses = new int[playerCount];
		penalties = new int[playerCount];
		roundResults = new long[playerCount];
		playerTotals = new long[playerCount];
		inPlay = new boolean[playerCount];
		slotTable = new byte[2][2];
	}

	/**
	 * Returns null so callers can release and clear in one statement: x = releaseObject(x).
	 */
	public static final Actor releaseObject(Actor object) {
		if (object != null) {
			object.release();
		}
		return null;
	}

	private static final AnimatedSprite releaseAnimation(AnimatedSprite animation) {
		if (animation != null) {
			animation.release();
		}
		return null;
	}

	private static final void freeResources() {
		turnOrder = null;
		GameCanvas.pageLayout = null;
		boardBonuses = null;
		penalties = null;
		roundResults = null;
		playerTotals = null;
		inPlay = null;
		slotTable = null;

		// Rows may be null, so each is checked before its tiles are released.
		for (int index1 = 0; index1 < animations.length; index1++) {
			if (animations[index1] != null) {
				for (int index2 = 0; index2 < animations[index1].length; index2++) {
					animations[index1][index2] = releaseAnimation(animations[index1][index2]);
				}
			}
		}

		cardArray[0] = releaseObject(cardArray[0]);
		cardArray[1] = releaseObject(cardArray[1]);
		cardArray[2] = releaseObject(cardArray[2]);
		cardArray[3] = releaseObject(cardArray[3]);

		idleDelays = null;

		GameCanvas.initTextTables();

		cachedImage = null;

		releaseSound();

		unloadPanels();

		releaseAllImages();

		AnimatedSprite.frameData = null;

		GameCanvas.releaseFont();

		GameCanvas.releaseBuffers();

		GameCanvas.resetParts(true, true, true);

		releaseBackground();
	}

	private static final void releaseStage() {
		switch (gameType) {
			case 4:
				releaseRaceGame();
				break;
			case 5:
				releaseDropGame();
				break;
			case 6:
				releaseStackGame();
				break;
			case 7:
				releaseMeterGame();
				break;
			case 9:
				releaseRevealGame();
				break;
			case 10:
				releaseCountGame();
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

		releaseAllTweens();

		switch (gameType) {
			case 0:
				initLaunchGame(forward);
				break;
			case 1:
				initPileGame(forward);
				break;
			case 2:
				initBombGame(forward);
				break;
			case 3:
				initReflexGame(forward);
				break;
			case 4:
				// When returning to the race stage, its old data is released before rebuilding,
				// because initRaceGame takes no direction flag.
				if (!forward) {
					releaseRaceGame();
				}
				initRaceGame();
				break;
			case 5:
				initDropGame(forward);
				break;
			case 6:
				initStackGame(forward);
				break;
			case 7:
				initMeterGame(forward);
				break;
			case 8:
				initDuelGame(forward);
				break;
			case 9:
				initRevealGame(forward);
				break;
			case 10:
				initCountGame(forward);
				break;
			case 11:
				initPressGame(forward);
				break;
			case 12:
				initThrowGame(forward);
				break;
			case 13:
				initShootGame(forward);
				break;
		}

		if (forward) {
			GameCanvas.setProgress(100);
		}
	}

	private static final void drawStage(Graphics g) {
		switch (gameType) {
			case 0:
				drawLaunchGame(g);
				break;
			case 1:
				drawPileGame(g);
				break;
			case 2:
				drawBombGame(g);
				break;
			case 3:
				drawReflexGame(g);
				break;
			case 4:
				drawRaceGame(g);
				break;
			case 5:
				drawDropGame(g);
				break;
			case 6:
				drawStackGame(g);
				break;
			case 7:
				drawMeterGame(g);
				break;
			case 8:
				drawDuelGame(g);
				break;
			case 9:
				drawRevealGame(g);
				break;
			case 10:
				drawCountGame(g);
				break;
			case 11:
				drawPressGame(g);
				break;
			case 12:
				drawThrowGame(g);
				break;
			case 13:
				drawShootGame(g);
				break;
		}
	}

	/**
	 * releaseStage switches on gameType, so gameType must still name the stage being left when this
	 * runs.
	 */
	public static final void leaveGame() {
		selectedIndex = -1;

		unloadButtonImages(new byte[] {0, 1, 2, 3, 4, 9});

		if (sprites != null) {
			for (int index = 0; index < sprites.length; index++) {
				sprites[index] = releaseObject(sprites[index]);
			}
		}
		sprites = null;

		player = releaseObject(player);
		cursor = releaseObject(cursor);
		extraActor = releaseObject(extraActor);
		secondExtraActor = releaseObject(secondExtraActor);

		groundImage = null;
		backBuffer = null;
		banner = null;

		releaseAllTweens();

		pointCoords = null;

		releaseEffect();

		releaseCarousel();
		byte sequence[] = {1, 4, 3};
		for (byte index = 0; index < cardArray.length; index++) {
			releaseAnimations(index, sequence);
			prepareAnimation(index, 0);
		}

		unloadImageSet(1);
		unloadImageSet(0);
		assignSlotTable();
		releaseGauge();
		releaseBackground();

		if (onePlayer != 1 && gameMode != 3) {
			GameCanvas.resetParts(false, true, true);
		}

		releaseStage();
	}

	/**
	 * A match clears every queued key, not just k.
	 */
	public static final boolean consumeKey(int k) {
		for (int i = 0; i < GameCanvas.actionCount; i++) {
			if (GameCanvas.actionQueue[i] == k) {
				GameCanvas.clearQueue();
				return true;
			}
		}
		return false;
	}

	/**
	 * Saves nextState into stateBeforePause so it can be restored after the pause. The track is remembered
	 * before GameCanvas.stopCurrent, and -1 means no music was playing.
	 */
	public static final void pause() {
		if (!finished) {
			clearPauseFlags();
		}
		stateBeforePause = nextState;
		if (GameCanvas.playing) {
			savedTrack = GameCanvas.currentPlayer;
		} else {
			savedTrack = -1;
		}
		pauseTrack(savedTrack);
		GameCanvas.stopCurrent();
		panelType = 2;
		menuOption = 0;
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
		GameCanvas.clearQueue();
	}

	// Slot with the highest value at or above the threshold; -1 on a tie
	public static final byte findWinner() {
		// The highest value seen so far. It starts at 0, so a value
		// must be above 0 to win, and a value of exactly 0 counts as a tie.
		long highestTotal = 0L;
		byte winningSlot = -1;

		for (int i = 0; i < playerCount; i++) {
			// Values below scoreThreshold can never win or cause a tie.
			if (playerTotals[i] < scoreThreshold) {
				continue;
			}

			if (playerTotals[i] > highestTotal) {
				winningSlot = (byte) i;
				highestTotal = playerTotals[i];
				scoreTie = false;
			} else if (playerTotals[i] == highestTotal) {
				winningSlot = -1;
				scoreTie = true;
			}
		}

		return winningSlot;
	}

	/**
	 * Under stage order 1 the card type is flipped between 0 and 1. Any other stage order returns
	 * 0.
	 */
	private static final int firstTeamFor(byte playerIndex) {
		int team = 0;

		switch (GameCanvas.actorDirections[gameType]) {
			case 0:
				team = findSlotRow(playerIndex);
				break;
			case 1:
				team = flipSide((byte) findSlotRow(playerIndex));
				break;
		}

		return team;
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
	private static final void shuffleTurnOrder(byte playerIndex) {
		int retry = 1;
		byte drawn = 0;
		int currentCardInsertion = 0;
		byte forcedLastCardIndex = (byte) (playerCount - 1);

		byte taken[] = new byte[playerCount];
		byte takenCount = 0;

		switch (GameCanvas.actorDirections[gameType]) {
			case 0:
				turnOrder[0] = playerIndex;
				currentCardInsertion = 1;

				// The forced card is listed as taken, so the random fill never repeats it.
				taken[0] = playerIndex;
				takenCount = 1;
				break;
			case 1:
				turnOrder[playerCount - 1] = playerIndex;
				forcedLastCardIndex = (byte) (playerCount - 2);

				taken[0] = playerIndex;
				takenCount = 1;
				break;
		}

		for (byte i = (byte) currentCardInsertion; i <= forcedLastCardIndex; i++) {
			// Retry until an unused value comes up. This always ends, because the slots being
			// filled never outnumber the unused values. Retries get more frequent as the order
			// fills up.
			while (retry != 0) {
				// nextInt() % playerCount can be negative; abs folds it into 0..playerCount-1.
				drawn = (byte) GameCanvas.abs(random.nextInt() % playerCount);
				if (!contains(drawn, taken, takenCount)) {
					retry = 0;
				}
			}
			taken[takenCount++] = drawn;
			turnOrder[i] = drawn;
			// Re-arm the retry loop for the next slot.
			retry = 1;
		}
	}

	private static final boolean contains(byte value, byte container[], int max) {
		for (int x = 0; x < max; x++) {
			if (container[x] == value) {
				return true;
			}
		}
		return false;
	}

	public static final int countAvailableSlots() {
		int slotCnt = 0;
		for (int i = 0; i < inPlay.length; i++) {
			if (inPlay[i] == true) {
				slotCnt++;
			}
		}
		return slotCnt;
	}

	/**
	 * Precondition: inPlay has at least one entry, because the do-while reads index 0
	 * before checking the length. The byte index limits it to 127 slots. Example: {false, true,
	 * true} gives {1, 2}.
	 */
	public static final byte[] availableSlotIndexes() {
		byte slotB[] = new byte[countAvailableSlots()];
		byte i = 0, slotIndex = 0;
		do {
			if (inPlay[i] == true) {
				slotB[slotIndex++] = i;
			}
			i++;
		} while (i < inPlay.length);

		return slotB;
	}

	private static final byte nextPlayer(byte slot) {
		return nextInPlay(slot);
	}

	// Non-negative values set the round result, negative ones the penalty
	private static final void setSlotValue(byte slot, int value) {
		if (value >= 0) {
			roundResults[slot] = value;
		} else {
			penalties[slot] = value;
		}
	}

	// Positive values add to the round result, others to the penalty
	private static final void addSlotValue(byte slot, int value) {
		if (roundResults[slot] < 0) {
			roundResults[slot] = 0;
		}

		if (value > 0) {
			roundResults[slot] = roundResults[slot] + value;
		} else {
			penalties[slot] = penalties[slot] + value;
		}
	}

	/**
	 * Applies to every player in this team's slotTable row. If no player matches,
	 * nothing happens.
	 */
	private static final void setTeamValue(byte team, int value) {
		for (int slot = 0; slot < playerCount; slot++) {
			if (team == findSlotRow((byte) slot)) {
				setSlotValue((byte) slot, value);
			}
		}
	}

	/**
	 * Like setTeamValue, this touches every matching slot, or none.
	 */
	private static final void addTeamValue(byte team, int value) {
		for (int slot = 0; slot < playerCount; slot++) {
			if (team == findSlotRow((byte) slot)) {
				addSlotValue((byte) slot, value);
			}
		}
	}

    private static byte firstTeam;

    public static int bannerX,
            bannerY,
            bannerW;

    private static final void eliminate( byte slotIndex ) { inPlay[slotIndex] = false;

        // In mode 2, hiding a card also hides every revealed card in the same slotTable row.
        if( gameMode == 2 )
            for( int i=0; i<playerCount; i++)
                if( findSlotRow(slotIndex) == findSlotRow((byte) i) && inPlay[ i ] )
                    inPlay[ i ] = false;

    }

    // deals the player indexes at random between the two rows of slotTable
    private static final void assignSlotTable() {
        // Clearing to -1 marks every slot empty, so findSlotRow returns -1 for a card that was not
        // placed.
        for ( int i = 0; i < 2; i++ )
            for ( int j = 0; j < 2; j++ )
                slotTable[ i ][ j ] = -1;

        int index0 = 0,
                index1 = 0,
                of = 0;

        for ( byte i = 0; i < playerCount; i++ ) {
            // The remainder can be negative, so abs maps it to 0 or 1. A card drawn for a full row
            // goes to the other row, so up to four cards fill both rows two each.
            byte row = (byte) GameCanvas.abs( random.nextInt() % 2 );

            if ( row == 0 )
                if ( index0 < 2 )
                    slotTable[ row ][ index0++ ] = i;
                else slotTable[ 1 ][ index1++ ] = i;
            else if ( index1 < 2 )
                slotTable[ row ][ index1++ ] = i;
            else slotTable[ 0 ][ index0++ ] = i;
        }
    } // assignSlotTable()

    // returns the row that holds the index, or -1 if none does
    private static final int findSlotRow( byte playerIndex ) {

        for ( int i = 0, j=0; i < 2; ) {
            for( ; j<2; j++ )
                if ( playerIndex == slotTable[ i ][ j ] )
                    return i;

            j = 0;
            i++;
        }

        return -1;

    } // findSlotRow()

    // returns from itself when no other player is still in play (the case of the last one)
    private static final byte nextInPlay( byte from ) {
        int i;
        for( i=0; i<playerCount && turnOrder[ i ] != from; i++ );

        // The search starts just after from and wraps to 0, so from itself is checked last and is
        // returned when no other card is revealed.
        do {
            i++;
            if( i == playerCount )
                i = 0;

            if( inPlay[ turnOrder[ i ] ] )
                return turnOrder[ i ];
        } while( i<playerCount );

        return -1;
    } // nextInPlay()

    public static final byte indexOfCard( Actor card ) {
        byte index;
        // This returns 4 when the card is not in cardArray.
        for( index=0; index<4 && cardArray[ index ] != card; index++ );

        return index;
    }

    public static final byte findPlayerSlot( Actor card ) {
        byte index = indexOfCard( card );
        int slot = -1;

        // If several positions hold the index, the last one wins.
        for( int i=0; i<playerCount; i++ )
            if( playerCharacters[ i ] == index ) slot = i;

        return (byte) slot;
    }

    private static final int pickUnusedValue() {
        byte[] pool = { 0, 10, 25, 50 };

        // This scans from the top, so it returns the largest of 50, 25, 10 and 0 that no timer
        // holds, or -1 when all are taken.
        for( int i=pool.length; --i >= 0; ) {
            boolean used = false;

            for( int j=0; j<playerCount; j++ ) {
                if( roundResults[ j ] == pool[ i ] )
                    used = true;
            }

            if( !used )
                return pool[ i ];
        }

        return -1;
    }

    private static final void playSelected() {
        if( gameMode == 3 ) return;

        // && binds tighter than ||, so each mode is paired with its own count of players left.
        if( gameMode == 2 && countAvailableSlots() == 2 || gameMode == 0 && countAvailableSlots() == 1 )
            eliminate( activeSlot );
        else showBanner( 46, -1 );
    }

    private static final void advanceTurn() {
        if( gameMode == 3 ) return;

        if( gameMode == 0 ) {
            if( countAvailableSlots() == 1 ) {
                byte partnerId = nextInPlay( activeSlot );
                int playedIndex = -1,
                        partnerIndex = -1;

                for( int i=0; i<playerCount; i++ ) {
                    if( turnOrder[ i ] == activeSlot    ) playedIndex   = i;
                    else
                    if( turnOrder[ i ] == partnerId     ) partnerIndex  = i;
                }

                // A partner that does not appear in turnOrder stays at -1 and is hidden as well.
                if( partnerIndex < playedIndex )
                    eliminate( partnerId );
            }

            if( countAvailableSlots() >= 1 ) showSlotBanner( activeSlot, -1 );
            return;
        }

        if( gameMode == 2 ) {
            if( activeTeam != firstTeam ) {
                eliminate( slotTable[ firstTeam ][ 0 ] );
                return;
            }

            showBanner( 50, -1 );
        }

    } // advanceTurn

    private static final int pickBonusPoints() {
        final byte[] pool = { 0, 10, 25, 50 };

        for( int i=0; i<pool.length; i++ ) {
            boolean used = false;

            // A value is offered only when playerCount >= 4 - i. With 2 cards, 0 and 10 are skipped,
            // giving 25 if no timer holds it, else 50.
            if( playerCount >= 4 - i ) {
                for( int j=0; j<playerCount; j++ )
                    if( roundResults[ j ] == pool[ i ] )
                        used = true;

                if( !used ) return pool[ i ];
            }
        }

        return -1;
    }

    public static final void addAllCards() {
        for( int i=0; i<playerCount; i++ )
            addCarouselItem( cardArray[ playerCharacters[ i ] ] );
    }

    public static final void prepareAnimation( byte cardIndex, int variant ) {
        // If any sprite or actor is missing, nothing changes.
        if( animations == null || animations[ cardIndex ][ variant ] == null || cardArray[ cardIndex ] == null ) return;

        cardArray[ cardIndex ].sprite = animations[ cardIndex ][ variant ];
        Actor.setVariant( cardArray[ cardIndex ], variant );

        int frame = 0;
        if( variant == 4 ) frame   = 10;
        else
        if( variant == 3 ) frame   = 6 + cardIndex;
        else               frame   = 2 + cardIndex;

        cardArray[ cardIndex ].sprite.setFrame( frame );
    }

    public static final void createAnimations( byte cardIndex, byte[] animIds ) {
        int frame = 0;

        for( int i=0; i<animIds.length; i++ ) {
            if( animations[ cardIndex ][ animIds[ i ] ] == null ) {
                animations[ cardIndex ][ animIds[ i ] ] = Actor.obtainSprite( 2, 512 + cardIndex, animIds[ i ] );

                // The frame is picked by the id value, as prepareAnimation does. Id 4 uses frame
                // 10, id 3 uses 6 + slot, and the rest use 2 + slot.
                if( animIds[ i ] == 4 ) frame = 10;
                else
                if( animIds[ i ] == 3 ) frame = 6 + cardIndex;
                else         frame = 2 + cardIndex;

                animations[ cardIndex ][ animIds[ i ] ].setFrame( frame );

                // The first listed animation is left stopped, and the others are started.
                if( i != 0 )
                    animations[ cardIndex ][ animIds[ i ] ].start();
            }
        }
    }

    private static final void updateCards( long time ) {
        if( cardArray == null )
            return;

        for( byte i=0; i<cardArray.length; i++ )
            if( cardArray[ i ] != null ) {
                // Only cards in variant 0 replay their idle animation on a timer, and every card
                // still gets update.
                if( cardArray[ i ].variant == 0 ) {
                    idleDelays[ i ] -= time;

                    if( idleDelays[ i ] <= 0 ) {
                        cardArray[ i ].sprite.setStopAtEnd( false );
                        cardArray[ i ].sprite.play();
                        // Masking clears the sign bit so the remainder is non-negative. The next
                        // idle replay comes after 3000 to 6000 time units.
                        idleDelays[ i ] = 3000 + ( random.nextInt() & 0x7FFFFFFF ) % 3001;
                    }
                }

                cardArray[ i ].update( time );
            }
    }

    public static final void releaseAnimations( byte cardIndex, byte[] animIds ) {
        for( int i=0; i<animIds.length; i++ ) {
            if( animations != null && animations[ cardIndex ] != null && animations[ cardIndex ][ animIds[ i ] ] != null )
                animations[ cardIndex ][ animIds[ i ] ] = releaseAnimation( animations[ cardIndex ][ animIds[ i ] ] );
        }
    }

    private static final void showSlotBanner( int index, int xCenter ) {
        showBanner( 21 + playerCharacters[ index ], xCenter );
    }

    private static final void showSlotBannerAlt( int index, int xCenter ) {
        showBanner( 25 + playerCharacters[ index ], xCenter );
    }

    // Draws the actor shifted by a per-type, per-variant offset for the given horizontal (hAnchor) and vertical (vAnchor) anchor codes.
    public static final void drawAligned(Graphics g, Actor a, int hAnchor, int vAnchor) {
        // Both offsets start at 0. Any type, variant or anchor code that no branch matches draws
        // the actor exactly at (x, y).
        int dx = 0;
        int dy = 0;
        byte f = a.variant;
        final int t;
        // t is assigned as the left operand of the first &&, which always evaluates, so t is set
        // before every later test in the chain. Types 1024, 1038 and 1028 match only for the
        // variants listed. Any other variant of those types matches nothing here or below, and it
        // lies above 768, so it is drawn with no offset.
        if ((t = a.typeId) == 1024 && f == 0) {
            switch (hAnchor) {
                case 0:
                    dx = -14;
                    break;
                case 1:
                    dx = 14;
                    break;
                default:
                    break;
            }
            switch (vAnchor) {
                case 2:
                    dy = -18;
                    break;
                case 4:
                    dy = 2;
                    break;
                default:
                    break;
            }
        } else if (t == 1043 || t == 1044) {
            switch (vAnchor) {
                case 4:
                    dy = -3;
                    break;
                default:
                    break;
            }
            switch (hAnchor) {
                case 5:
                    dx = -4;
                    break;
                default:
                    break;
            }
        } else if (t == 1038 && f == 0) {
            switch (hAnchor) {
                case 0:
                    dx = -28;
                    break;
                case 1:
                    dx = 30;
                    break;
                default:
                    break;
            }
            switch (vAnchor) {
                case 2:
                    dy = -69;
                    break;
                case 3:
                    dy = -14;
                    break;
                case 4:
                    dy = -42;
                    break;
                default:
                    break;
            }
        } else if (t >= 1030 && t <= 1033) {
            switch (hAnchor) {
                case 5:
                    dx = -5;
                    break;
                default:
                    break;
            }
            switch (vAnchor) {

                case 3:
                    dy = 40;
                    break;
                default:
                    break;
            }
        } else if (t == 1281) {
            switch (vAnchor) {
                case 3:
                    dy = 47;
                    break;
                default:
                    break;
            }
        } else if (t == 1028 && f == 0) {
            switch (vAnchor) {
                case 3:
                    dy = 29;
                    break;
                default:
                    break;
            }
        } else if (t == 1028 && f == 1) {
            switch (vAnchor) {

                case 3:
                    dy = 31;
                    break;
                default:
                    break;
            }
        } else if (t == 1027) {
            switch (vAnchor) {
                case 3:
                    dy = 54;
                    break;
                default:
                    break;
            }
        } else if (t == 256) {
            switch (vAnchor) {
                case 3:
                    if (f == 5) {
                        dy = 37;
                    }
                    break;
                default:
                    break;
            }
            switch (vAnchor) {
                case 3:
                    if (f == 6 || f == 7) {
                        dy = 37;
                    }
                    break;
                default:
                    break;
            }
        }
        // The case values here (0 to 3 and 0x200 to 0x203) never equal a type id tested in the
        // chain above, so this switch never overwrites those offsets; only the variant 4 block
        // below can. Within each case the variant tests are disjoint, so their order does not
        // matter.
        switch (t) {
            // Types 0 to 3 share one layout. Variants 0-1 and 2-3 pair up for hAnchor 0/1 and vAnchor 2/4.
            // Only variants 7, 8 and 12 have hAnchor 7 or vAnchor 6 offsets. For vAnchor 3, variants 0 and 1 move
            // the opposite way from 5 to 12.
            case 0:
                switch (hAnchor) {
                    case 0:
                        if (f == 0 || f == 1) {
                            dx = -24;
                        }
                        if (f == 2 || f == 3) {
                            dx = -23;
                        }
                        break;
                    case 1:
                        if (f == 0 || f == 1) {
                            dx = 23;
                        }
                        if (f == 2 || f == 3) {
                            dx = 24;
                        }
                        break;
                    case 7:
                        if (f == 12) {
                            dx = 50;
                        }

                        if (f == 7 || f == 8) {
                            dx = -34;
                        }
                        break;
                    default:
                        break;
                }
                switch (vAnchor) {
                    case 2:
                        if (f == 0 || f == 1) {
                            dy = -67;
                        }
                        if (f == 2 || f == 3) {
                            dy = -39;
                        }
                        break;
                    case 3:
                        if (f == 5 || f == 6) {
                            dy = 36;
                        }
                        if (f == 12) {
                            dy = 32;
                        }
                        if (f == 7 || f == 8 || f == 9 || f == 10 || f == 11) {
                            dy = 34;
                        }
                        if (f == 0 || f == 1) {
                            dy = -23;
                        }
                        break;
                    case 4:
                        if (f == 0 || f == 1) {
                            dy = -45;
                        }
                        if (f == 2 || f == 3) {
                            dy = -20;
                        }
                        break;
                    case 6:
                        if (f == 12) {
                            dy = -28;
                        }

                        if (f == 7 || f == 8) {
                            dy = -42;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (hAnchor) {
                    case 0:
                        if (f == 0 || f == 1) {
                            dx = -21;
                        }
                        if (f == 2 || f == 3) {
                            dx = -23;
                        }
                        break;
                    case 1:
                        if (f == 0 || f == 1) {
                            dx = 21;
                        }
                        if (f == 2 || f == 3) {
                            dx = 24;
                        }
                        break;
                    case 7:
                        if (f == 12) {
                            dx = 50;
                        }
                        if (f == 7 || f == 8) {
                            dx = -29;
                        }
                        break;
                    default:
                        break;
                }
                switch (vAnchor) {
                    case 2:
                        if (f == 0 || f == 1) {
                            dy = -74;
                        }
                        if (f == 2 || f == 3) {
                            dy = -43;
                        }
                        break;
                    case 3:
                        if (f == 5 || f == 6) {
                            dy = 20;
                        }
                        if (f == 12) {
                            dy = 32;
                        }
                        if (f == 7 || f == 8 || f == 9 || f == 10 || f == 11) {
                            dy = 20;
                        }
                        if (f == 0 || f == 1) {
                            dy = -31;
                        }
                        break;
                    case 4:
                        if (f == 0 || f == 1) {
                            dy = -53;
                        }
                        if (f == 2 || f == 3) {
                            dy = -21;
                        }
                        break;
                    case 6:
                        if (f == 12) {
                            dy = -28;
                        }

                        if (f == 7 || f == 8) {
                            dy = -43;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:

                switch (hAnchor) {
                    case 0:
                        if (f == 0 || f == 1) {
                            dx = -30;
                        }
                        if (f == 2 || f == 3) {
                            dx = -31;
                        }
                        break;
                    case 1:
                        if (f == 0 || f == 1) {
                            dx = 31;
                        }
                        if (f == 2 || f == 3) {
                            dx = 24;
                        }
                        break;
                    case 5:
                        if (f == 2 || f == 3) {
                            dx = -1;
                        }
                        break;
                    case 7:
                        if (f == 12) {
                            dx = 50;
                        }
                        if (f == 7 || f == 8) {
                            dx = -30;
                        }
                        break;
                    default:
                        break;
                }

                switch (vAnchor) {
                    case 2:
                        if (f == 0 || f == 1) {
                            dy = -70;
                        }
                        if (f == 2 || f == 3) {
                            dy = -47;
                        }
                        break;
                    case 3:
                        if (f == 5 || f == 6) {
                            dy = 15;
                        }
                        if (f == 12) {
                            dy = 32;
                        }
                        if (f == 7 || f == 8 || f == 9 || f == 10 || f == 11) {
                            dy = 15;
                        }
                        if (f == 0 || f == 1) {
                            dy = -17;
                        }
                        break;
                    case 4:
                        if (f == 0 || f == 1) {
                            dy = -44;
                        }
                        if (f == 2 || f == 3) {
                            dy = -23;
                        }
                        break;
                    case 6:
                        if (f == 12) {
                            dy = -28;
                        }

                        if (f == 7 || f == 8) {
                            dy = -35;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch (hAnchor) {
                    case 0:
                        if (f == 0 || f == 1) {
                            dx = -20;
                        }
                        if (f == 2 || f == 3) {
                            dx = -18;
                        }
                        break;
                    case 1:
                        if (f == 0 || f == 1) {
                            dx = 19;
                        }
                        if (f == 2 || f == 3) {
                            dx = 19;
                        }
                        break;
                    case 7:
                        if (f == 12) {
                            dx = 50;
                        }
                        if (f == 7 || f == 8) {
                            dx = -20;
                        }
                        break;
                    default:
                        break;
                }
                switch (vAnchor) {
                    case 2:
                        if (f == 0 || f == 1) {
                            dy = -69;
                        }
                        if (f == 2 || f == 3) {
                            dy = -47;
                        }
                        break;
                    case 3:
                        if (f == 5 || f == 6) {
                            dy = 23;
                        }

                        if (f == 12) {
                            dy = 33;
                        }
                        if (f == 7 || f == 8 || f == 9 || f == 10 || f == 11) {
                            dy = 23;
                        }
                        if (f == 0 || f == 1) {
                            dy = -22;
                        }
                        break;
                    case 4:
                        if (f == 0 || f == 1) {
                            dy = -46;
                        }
                        if (f == 2 || f == 3) {
                            dy = -23;
                        }
                        break;
                    case 6:
                        if (f == 12) {
                            dy = -28;
                        }
                        if (f == 7 || f == 8) {
                            dy = -28;
                        }
                        break;
                    default:
                        break;
                }
                break;

            // Types 0x200 to 0x203 (512 to 515) are keyed per single variant 0, 1, 3, 5 and 6,
            // plus the pair 7-8. Variant 2 gets no offset in any of them. Variant 4 is left to the
            // final block. There is no default branch, so an unlisted hAnchor or vAnchor leaves the value at
            // 0.
            case 0x200:
                switch (hAnchor) {
                    case 0: {
                        if (f == 0) {
                            dx = -39;
                        }
                        if (f == 3) {
                            dx = -32;
                        }
                        if (f == 1) {
                            dx = -37;
                        }
                        if (f == 5) {
                            dx = -38;
                        }
                        if (f == 6) {
                            dx = -35;
                        }

                    }
                    break;
                    case 1: {
                        if (f == 0) {
                            dx = 36;
                        }
                        if (f == 3) {
                            dx = 42;
                        }
                        if (f == 1) {
                            dx = 35;
                        }
                        if (f == 5) {
                            dx = 38;
                        }
                        if (f == 6) {
                            dx = 35;
                        }
                    }
                    break;
                    case 5: {
                        if (f == 0) {
                            dx = -1;
                        }
                        if (f == 3) {
                            dx = 5;
                        }
                        if (f == 1) {
                            dx = -1;
                        }
                    }
                    break;
                }
                switch (vAnchor) {
                    case 2: {
                        if (f == 0) {
                            dy = -101;
                        }
                        if (f == 3) {
                            dy = -40;
                        }
                        if (f == 1) {
                            dy = -101;
                        }
                        if (f == 5) {
                            dy = -96;
                        }
                        if (f == 6) {
                            dy = -101;
                        }
                        if (f == 7 || f == 8) {
                            dy = -101;
                        }
                    }
                    break;
                    case 3: {
                        if (f == 0) {
                            dy = -33;
                        }
                        if (f == 3) {
                            dy = 21;
                        }
                        if (f == 1) {
                            dy = -33;
                        }
                        if (f == 5) {
                            dy = 1;
                        }
                        if (f == 6) {
                            dy = -2;
                        }
                        if (f == 7 || f == 8) {
                            dy = 55;
                        }
                    }
                    break;
                    case 4: {
                        if (f == 0) {
                            dy = -67;
                        }
                        if (f == 3) {
                            dy = -10;
                        }
                        if (f == 1) {
                            dy = -67;
                        }
                        if (f == 5) {
                            dy = -48;
                        }
                        if (f == 6) {
                            dy = -51;
                        }
                        if (f == 7 || f == 8) {
                            dy = -23;
                        }
                    }
                    break;
                }
                break;
            case 0x201:
                switch (hAnchor) {
                    case 0: {
                        if (f == 0) {
                            dx = -33;
                        }
                        if (f == 3) {
                            dx = -36;
                        }
                        if (f == 1) {
                            dx = -36;
                        }
                        if (f == 5) {
                            dx = -37;
                        }
                        if (f == 6) {
                            dx = -32;
                        }
                    }
                    break;
                    case 1: {
                        if (f == 0) {
                            dx = 33;
                        }
                        if (f == 3) {
                            dx = 36;
                        }
                        if (f == 1) {
                            dx = 31;
                        }
                        if (f == 5) {
                            dx = 37;
                        }
                        if (f == 6) {
                            dx = 32;
                        }
                    }
                    break;
                    case 5: {
                        if (f == 1) {
                            dx = -2;
                        }
                    }
                    break;
                }
                switch (vAnchor) {
                    case 2: {
                        if (f == 0) {
                            dy = -90;
                        }
                        if (f == 3) {
                            dy = -47;
                        }
                        if (f == 1) {
                            dy = -97;
                        }
                        if (f == 5) {
                            dy = -98;
                        }
                        if (f == 6) {
                            dy = -97;
                        }
                        if (f == 7 || f == 8) {
                            dy = -97;
                        }
                    }
                    break;
                    case 3: {
                        if (f == 0) {
                            dy = -30;
                        }
                        if (f == 3) {
                            dy = 20;
                        }
                        if (f == 1) {
                            dy = -32;
                        }
                        if (f == 5) {
                            dy = 18;
                        }
                        if (f == 6) {
                            dy = -18;
                        }
                        if (f == 7 || f == 8) {
                            dy = 53;
                        }
                    }
                    break;
                    case 4: {
                        if (f == 0) {
                            dy = -60;
                        }
                        if (f == 3) {
                            dy = -14;
                        }
                        if (f == 1) {
                            dy = -65;
                        }
                        if (f == 5) {
                            dy = -35;
                        }
                        if (f == 6) {
                            dy = -40;
                        }
                        if (f == 7 || f == 8) {
                            dy = -22;
                        }
                    }
                    break;
                }
                break;
            case 0x202:
                switch (hAnchor) {
                    case 0: {
                        if (f == 0) {
                            dx = -25;
                        }
                        if (f == 3) {
                            dx = -47;
                        }
                        if (f == 1) {
                            dx = -25;
                        }
                        if (f == 5) {
                            dx = -48;
                        }
                        if (f == 6) {
                            dx = -51;
                        }
                    }
                    break;
                    case 1: {
                        if (f == 0) {
                            dx = 29;
                        }
                        if (f == 3) {
                            dx = 47;
                        }
                        if (f == 1) {
                            dx = 29;
                        }
                        if (f == 5) {
                            dx = 45;
                        }
                        if (f == 6) {
                            dx = 51;
                        }
                    }
                    break;
                    case 5: {
                        if (f == 0) {
                            dx = 2;
                        }
                        if (f == 1) {
                            dx = 2;
                        }
                        if (f == 5) {
                            dx = -1;
                        }
                    }
                    break;
                }
                switch (vAnchor) {
                    case 2: {
                        if (f == 0) {
                            dy = -81;
                        }
                        if (f == 3) {
                            dy = -48;
                        }
                        if (f == 1) {
                            dy = -81;
                        }
                        if (f == 5) {
                            dy = -91;
                        }
                        if (f == 6) {
                            dy = -96;
                        }
                        if (f == 7 || f == 8) {
                            dy = -96;
                        }
                    }
                    break;
                    case 3: {
                        if (f == 0) {
                            dy = -27;
                        }
                        if (f == 3) {
                            dy = 28;
                        }
                        if (f == 1) {
                            dy = -27;
                        }
                        if (f == 5) {
                            dy = -16;
                        }
                        if (f == 6) {
                            dy = 14;
                        }
                        if (f == 7 || f == 8) {
                            dy = 41;
                        }
                    }
                    break;
                    case 4: {
                        if (f == 0) {
                            dy = -54;
                        }
                        if (f == 3) {
                            dy = -10;
                        }
                        if (f == 1) {
                            dy = -54;
                        }
                        if (f == 5) {
                            dy = -54;
                        }
                        if (f == 6) {
                            dy = -41;
                        }
                        if (f == 7 || f == 8) {
                            dy = -28;
                        }
                    }
                    break;
                }
                break;
            case 0x203:
                switch (hAnchor) {
                    case 0: {
                        if (f == 0) {
                            dx = -35;
                        }
                        if (f == 3) {
                            dx = -28;
                        }
                        if (f == 1) {
                            dx = -35;
                        }
                        if (f == 5) {
                            dx = -38;
                        }
                        if (f == 6) {
                            dx = -46;
                        }
                    }
                    break;

                    case 1: {
                        if (f == 0) {
                            dx = 26;
                        }
                        if (f == 3) {
                            dx = 36;
                        }
                        if (f == 1) {
                            dx = 26;
                        }
                        if (f == 5) {
                            dx = 33;
                        }

                        if (f == 6) {
                            dx = 40;
                        }
                    }
                    break;
                    case 5: {
                        if (f == 0) {
                            dx = -4;
                        }
                        if (f == 3) {
                            dx = 4;
                        }
                        if (f == 1) {
                            dx = -4;
                        }
                        if (f == 5) {
                            dx = -2;
                        }
                        if (f == 6) {
                            dx = -3;
                        }
                        if (f == 7 || f == 8) {
                            dx = -3;
                        }
                    }
                    break;

                }
                switch (vAnchor) {
                    case 2: {
                        if (f == 0) {
                            dy = -100;
                        }
                        if (f == 3) {
                            dy = -40;
                        }
                        if (f == 1) {
                            dy = -100;
                        }
                        if (f == 5) {
                            dy = -99;
                        }
                        if (f == 6) {
                            dy = -100;
                        }
                        if (f == 7 || f == 8) {
                            dy = -100;
                        }

                    }
                    break;
                    case 3: {
                        if (f == 0) {
                            dy = -28;
                        }
                        if (f == 3) {
                            dy = 20;
                        }
                        if (f == 1) {
                            dy = -28;
                        }
                        if (f == 5) {
                            dy = 8;
                        }
                        if (f == 6) {
                            dy = 8;
                        }
                        if (f == 7 || f == 8) {
                            dy = 46;
                        }
                    }
                    break;
                    case 4: {
                        if (f == 0) {
                            dy = -64;
                        }
                        if (f == 3) {
                            dy = -10;
                        }
                        if (f == 1) {
                            dy = -64;
                        }
                        if (f == 5) {
                            dy = -46;
                        }
                        if (f == 6) {
                            dy = -46;
                        }
                        if (f == 7 || f == 8) {
                            dy = -27;
                        }
                    }
                    break;
                }
                break;
        }



        // This block runs last, so variant 4 of every type from 0 to 768 takes these values over
        // anything set above. That covers types 0 to 3, 256 and 0x200 to 0x203. It applies only to
        // vAnchor 2, 3 and 4 and to hAnchor 0 and 1; any other anchor code keeps what the earlier branches
        // gave, which for variant 4 is 0. Each switch tests a single code, so at most one
        // assignment to dy and one to dx takes effect.
        if (f == 4 && t >= 0 && t <= 768) {
            switch (vAnchor) {
                case 4: {
                    dy = -17;
                }
                break;
            }
            switch (vAnchor) {
                case 3: {
                    dy = 18;
                }
                break;
            }
            switch (vAnchor) {
                case 2: {
                    dy = -52;
                }
                break;
            }
            switch (hAnchor) {
                case 0: {
                    dx = -37;
                }
                break;
            }

            switch (hAnchor) {
                case 1: {
                    dx = 36;
                }
                break;
            }
        }
        // The offsets are subtracted, so a positive dx moves the sprite left and a positive dy
        // moves it up. For example, type 0, variant 0 with hAnchor 0 and vAnchor 2 gives dx -24 and dy -67, so
        // the actor is drawn at (x + 24, y + 67).
        a.drawAt(g, a.x - dx, a.y - dy);
    }

    // Builds a 75-pixel-high strip filled with bg and tiled with stone sprites, one column per started block of 25 pixels.
    private static final Image buildStrip(int minWidth, int bg, boolean red) {
        // When red is set, the same one-entry array is passed to all eight loads; otherwise null
        // is passed. loadImage is called eight times on every call of this method.
        final short[] p = red ? new short[]{0x0C00} : null;
        // The index order is what the loop relies on. im[3] and im[6] go in the first column of a
        // group, im[1], im[4] and im[7] in the second, and im[2] and im[5] in the third.
        // Reordering this array changes which sprite lands where.
        final Image[] im = new Image[]{
            GameCanvas.loadImage((short) 25089, (byte) -1, p),
            GameCanvas.loadImage((short) 25093, (byte) -1, p),
            GameCanvas.loadImage((short) 25097, (byte) -1, p),
            GameCanvas.loadImage((short) 25100, (byte) -1, p),
            GameCanvas.loadImage((short) 25090, (byte) -1, p),
            GameCanvas.loadImage((short) 25094, (byte) -1, p),
            GameCanvas.loadImage((short) 25098, (byte) -1, p),
            GameCanvas.loadImage((short) 25101, (byte) -1, p)
        };
        // The column count is minWidth divided by 25, rounded up, and the strip width is that count
        // times 25. For example, minWidth 60 gives 3 columns and width 75; minWidth 50 gives 2 columns
        // and width 50. Because the width is a whole number of columns, the last column drawn
        // always fits inside the image.
        int columnCount = minWidth / 25;
        if (minWidth % 25 != 0) {
            columnCount++;
        }
        final int stripWidth = columnCount * 25;
        // For minWidth 0 the width is 0, and Image.createImage throws IllegalArgumentException for a
        // non-positive width. The image it returns is mutable, which is what lets getGraphics draw
        // into it.
        Image strip = Image.createImage(stripWidth, 75);
        Graphics g = strip.getGraphics();
        g.setColor(bg);
        // The fill must come before the sprites. Each column is only partly covered by sprites,
        // and the gaps must show bg.
        g.fillRect(0, 0, strip.getWidth(), strip.getHeight());

        // s cycles 1, 2, 3 and back to 1, drawing one 25-pixel column per pass. a counts finished
        // groups of three, so group a starts at x = a * 75 and pass r lands at x = r * 25. For
        // example, r 4 has s 2 and a 1, so its column starts at 100.
        int s = 1;
        int a = 0;
        for (int r = 0; r < columnCount; ++r) {

            switch (s) {
                default:
                    break;
                case 1:
                    // Coordinates are top-left corners because of TOP | LEFT. The first column of
                    // a group fills only its two lower 25-pixel rows, at y 25 and 50, so bg stays
                    // visible above them.
                    g.drawImage(im[3], a * 75, 25, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(im[6], a * 75, 50, Graphics.TOP | Graphics.LEFT);
                    s = 2;
                    break;
                case 2:
                    // The second column's top sprite sits 7 pixels right of the column edge, at y
                    // 5.
                    g.drawImage(im[1], 25 + 7 + a * 75, 5, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(im[4], 25 + a * 75, 25, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(im[7], 25 + a * 75, 50, Graphics.TOP | Graphics.LEFT);
                    s = 3;
                    break;
                case 3:
                    // The third column's top sprite starts at y 33. When the column count is not a
                    // multiple of three, the strip ends partway through a group.
                    g.drawImage(im[2], 25 + 25 + a * 75, 30 + 3, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(im[5], 25 + 25 + a * 75, 50, Graphics.TOP | Graphics.LEFT);
                    s = 1;
                    // a advances only after the third column, so all three columns of a group use
                    // the same base x.
                    a++;
                    break;
            }
        }
        return strip;
    }

	public final static int DEVICE_HEIGHT = 299;
	public final static int DEVICE_WIDTH = 240;

	public static boolean musicStarted;
	public static boolean optionFlag;
	public static boolean statusFlag;
	public static boolean controlFlag;
	public static int score;
	public static int timer;
	public static int scrollElapsed;
	public static byte[] slotRanking;
	public static Image background;
	private static int attemptsLeft;
	private static int roundCount;
	public static int state;
	public static int difficultySum;
	public static boolean dying;
	private static int accumX;
	private static int accumY;
	private static int holdTime;
	public static int counter;
	public static int lift;
	private static int extraWaypoints;
	private static int timerTween;
	private static int posX;
	private static int posY;
	private static int targetX;
	private static int targetY;
	private static int pathIndex;
	private static int phase;
	private static int animStep;
	public static int regionX;
	public static int regionY;
	public static int regionWidth;
	public static int regionHeight;
	public static int originX;
	public static int originY;
	private static long elapsedTime;

	/**
	 * Scales the offset so dist maps to 1000: dx 30 with dist 50 gives 600. dist must be non-zero,
	 * and the short cast holds the result only while |dx| and |dy| stay under about 32 times dist.
	 */
	private final static void aimAt(Actor a, int x0, int y0, int dist) {
		int dx = (x0 - a.x);
		int dy = (y0 - a.y);
		int altX = dx * 1000 / dist;
		int altY = dy * 1000 / dist;
		a.speedX = (short) altX;
		a.speedY = (short) altY;
	}

	public static final void startScroll(int textId, int x0, int y0, int step) {
		scrollTextWidth = GameCanvas.lineWidth(textId);
		scrollDelta = step;
		scrollTextX = x0;
		scrollTextY = y0;
		scrollElapsed = 0;
	}

	public static final void drawScroll(Graphics g, int textId, int anchor) {
		GameCanvas.drawLine(g, textId, scrollTextX, scrollTextY, anchor);
	}

	/**
	 * Steps once when more than 10 ms have built up; the excess is dropped, so there is at most
	 * one step per call.
	 */
	public static final void advanceScroll(long ms) {
		scrollElapsed = (int) (scrollElapsed + ms);
		if (scrollElapsed > 10) {
			scrollTextX += scrollDelta;
			// wrap around once the text has left the screen
			if (scrollTextX + scrollTextWidth < 0) {
				scrollTextX = 240;
			}
			scrollElapsed = 0;
		}
	}

	/**
	 * Only 1..3 give a non-zero code; any other value gives 0.
	 */
	public static final short codeFor(byte i) {
		int code = 0;
		switch (i) {
		case 0:
			code = 0;
			break;
		case 1:
			code = 2562;
			break;
		case 2:
			code = 2561;
			break;
		case 3:
			code = 2560;
			break;
		default:
			break;
		}
		return (short) code;
	}

	/**
	 * The sound helpers swallow every exception, so an audio failure never stops the game.
	 */
	public static final void loadMusic(int track, String filename) {
		try {
			GameCanvas.loadSound(track, filename, false);
			return;
		} catch (Exception e) {
			return;
		}
	}

	public static final void playSound(int track) {
		try {
			if (GameCanvas.playerEnabled) {
				GameCanvas.startPlayer(track);
			}
			return;
		} catch (Exception e) {
			return;
		}
	}

	public static final void pauseTrack(int track) {
		try {
			GameCanvas.pausePlayer(track);
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Acts only on track 0.
	 */
	public static final void resumeMusic(int track) {
		try {
			if (GameCanvas.playerEnabled && track == 0) {
				GameCanvas.resumePlayer(track);
			}
			return;
		} catch (Exception e) {
			return;
		}
	}

	public static final void stopMusic() {
		try {
			if (GameCanvas.playerEnabled) {
				GameCanvas.stopCurrent();
			}
			return;
		} catch (Exception e) {
			return;
		}
	}

	public static final void stopTrack(int track) {
		try {
			if (GameCanvas.playerEnabled) {
				GameCanvas.stopPlayer(track);
			}
			return;
		} catch (Exception e) {
			return;
		}
	}

	public static final void unloadTrack(int index) {
		try {
			stopTrack(index);
			GameCanvas.releasePlayer(index);
			return;
		} catch (Exception e) {
			return;
		}
	}

	public static final void releaseSound() {
		try {
			GameCanvas.releaseAllPlayers();
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Starts track 0 once, only while musicDone is false, and restarts elapsedTime with it.
	 */
	private static final void startMusic() {
		try {
			if (!GameCanvas.playerEnabled) {
				return;
			}
			if (!musicStarted && !musicDone) {
				playSound(0);
				elapsedTime = 0L;
				musicStarted = true;
			}
			return;
		} catch (Exception e) {
			return;
		}
	}

	// ////////////////////////////////////////////////
	// / UTIL
	// ////////////////////////////////////////////////

	public static final void drawBackground(Graphics g, int color) {
		fillBand(g, 0, DEVICE_HEIGHT, color);
	}

	/**
	 * Leaves the clip set to the band, so later drawing stays inside it until the clip is reset.
	 */
	public static final void fillBand(Graphics g, int top, int height, int color) {
		g.setClip(0, top, 240, height);
		g.setColor(color);
		g.fillRect(0, top, 240, height);
	}

	/**
	 * Cells are cellWidth wide and cellHeight tall, laid from row firstRowY both down and up so the pattern
	 * covers the screen; row 0 is filled by both loops. Each cell fills the screen through its
	 * clip.
	 */
	public static final void drawCheckers(Graphics g, int cellWidth, int cellHeight,
			int firstRowY, int skyColor, int checkerColor) {
		drawBackground(g, skyColor);
		g.setColor(checkerColor);
		for (int j = 0; j * cellWidth < DEVICE_WIDTH + cellWidth; j++) {
			for (int i = 0; firstRowY + i * cellHeight < DEVICE_HEIGHT + cellHeight; i++) {
				if (j % 2 == i % 2) {
					g.setClip(j * cellWidth, firstRowY + i * cellHeight, cellWidth, cellHeight);
					g.fillRect(0, 0, DEVICE_WIDTH, DEVICE_HEIGHT);
				}
			}
			for (int i = 0; firstRowY - i * cellHeight > -cellHeight; i++) {
				if (j % 2 == i % 2) {
					g.setClip(j * cellWidth, firstRowY - i * cellHeight, cellWidth, cellHeight);
					g.fillRect(0, 0, DEVICE_WIDTH, DEVICE_HEIGHT);
				}
			}
		}
		// Restores the full clip that the cell clips replaced.
		g.setClip(0, 0, DEVICE_WIDTH, DEVICE_HEIGHT);
	}

	// ////////////////////////////////////////////////
	// / TROPISTIC
	// ////////////////////////////////////////////////

	private static final void initLaunchGame(boolean reallyInit) {
		if (reallyInit) {
			loadButtonImages(new byte[] { 0, 4 });
			GameCanvas.setProgress(10);
			// Four character slots indexed by playerCharacters values, then two to four extra actors,
			// 6..8 entries in all.
			sprites = new Actor[4 + (2 + (random.nextInt() & 0x7FFFFFFF) % 3)];
			GameCanvas.setProgress(20);
			for (int r = 0; r < sprites.length; r++) {
				if (r < playerCount) {
					sprites[playerCharacters[r]] = Actor.obtainWithVariant(0, playerCharacters[r], 7);
				}
				if (r >= 4) {
					sprites[r] = Actor.obtainWithVariant(4, 1043, 0);
				}
				GameCanvas.setProgress(20 + 60 / (sprites.length - r + 1));
			}
			GameCanvas.setProgress(60);
			player = Actor.obtainWithVariant(4, 1024, 1);
			cursor = Actor.obtainWithVariant(4, 1044, 0);
			System.gc();
			GameCanvas.setProgress(70);
			initBackgroundPieces(0, 240, 149, 3, true);
			bgPieces[0][2] = 199;
			GameCanvas.setProgress(80);
			loadMusic(10, "a10.mid");
			loadMusic(13, "a13.mid");
		}
		for (byte r = 0; r < playerCount; r++) {
			prepareAnimation(r, 0);
		}
		for (int r = 4; r < sprites.length; r++) {
			spawnActor(sprites[r], r + 1 - 4, false);
		}
		spawnActor(cursor, 1, true);
		dying = false;
		counter = 0;
		System.gc();
	}

	private static final void spawnActor(Actor sprite, int pos, boolean isCursor) {
		int startX = 0 + (random.nextInt() & 0x7FFFFFFF) % 241;
		int frame = 1;
		int direction = 1;
		if (0 + (random.nextInt() & 0x7FFFFFFF) % 2 == 0) {
			frame = 0;
		}
		if (frame == 0) {
			direction = -1;
		}
		int startY;
		if (isCursor) {
			startY = 59;
			sprite.speedX = (short) (direction * 55);
		} else {
			// Extra actors spread down from y 74: with three of them, pos 1, 2, 3 give 111, 149,
			// 186.
			startY = 74 + pos * 150 / (1 + sprites.length - 4);
			short sp;
			boolean taken;
			// pick a speed not already used by an earlier actor
			do {
				sp = (short) (30 + (random.nextInt() & 0x7FFFFFFF) % 11);
				taken = false;
				for (int p = 4; p < pos + 3; p++) {
					if (sprites[p].speedX == sp) {
						taken = true;
					}
				}
			} while (taken);
			sprite.speedX = (short) (direction * sp);
		}
		sprite.speedY = 0;
		sprite.setPosition(startX, startY);
		sprite.sprite.start();
		sprite.sprite.setFrame(frame);
	}

	/**
	 * Reflects at x below 0 or above 240 before moving, so an actor can end one step past the
	 * edge. Frame 1 faces right and frame 0 left, as in spawnActor.
	 */
	private static final void bounceActor(Actor sprite, long elapsedTime) {
		if (sprite.x - 17 < -17) {
			sprite.x = 0;
			sprite.speedX = (short) -sprite.speedX;
			sprite.sprite.setFrame(1);
		} else if (sprite.x + 17 > 257) {
			sprite.x = 240;
			sprite.speedX = (short) -sprite.speedX;
			sprite.sprite.setFrame(0);
		}
		sprite.update(elapsedTime);
	}

	/**
	 * Box overlap: actors reach 17 sideways and 9 up and down; the player spans x - 14..x + 14 and
	 * y - 18..y + 14.
	 */
	private static final boolean nearPlayer(Actor sprite) {
		if (sprite.y + 9 < player.y - 18) return false;
		if (sprite.y - 9 > player.y + 14) return false;
		if (sprite.x + 17 < player.x - 14) return false;
		if (sprite.x - 17 > player.x + 14) return false;
		if (sprite != cursor) {
			// only count actors moving towards the player
			if (sprite.speedX > 0 && sprite.x + 17 > player.x + 14) return false;
			if (sprite.speedX < 0 && sprite.x - 17 < player.x - 14) return false;
		}
		return true;
	}

	/**
	 * Returns 3 once the player is wholly above the screen, 1 for the cursor, 2 for any other
	 * actor and 0 for none. The cursor is checked first, so it wins when both touch.
	 */
	private static final int collisionState() {
		if (player.y + 35 < 0) {
			return 3;
		}
		if (nearPlayer(cursor)) {
			return 1;
		}
		for (int i = 4; i < sprites.length; i++) {
			if (nearPlayer(sprites[i])) {
				return 2;
			}
		}
		return 0;
	}

	private static final void drawLaunchGame(Graphics g) {
		drawBackground(g, 10930928);
		drawBackgroundPieces(g);
		if (gameMode != 3) {
			drawButton(g, 0, 0, (byte) 0, 20);
			drawTween(g, timerTween, 57, 14, 10, 1, -1);
		}
		drawButton(g, 240, 0, (byte) 4, 24);
		if (gameMode == 3) {
			GameCanvas.drawNumber(g, counter, 183, 14, 10);
		} else {
			GameCanvas.drawNumber(g, (int) roundResults[activeSlot], 183, 14, 10);
		}
		drawAligned(g, sprites[playerCharacters[activeSlot]], 7, 6);
		player.draw(g);
		// In state 4 the cursor and extra actors are hidden.
		if (state != 4) {
			drawAligned(g, cursor, 5, 4);
			for (int p = 4; p < sprites.length; p++) {
				drawAligned(g, sprites[p], 5, 4);
			}
		}
	}

	private static final void updateLaunchGame(long elapsedTime) {
		if (state == 2) {
			releaseAllTweens();
			posX = 120;
			posY = 299;
			// Each character stands at its own height above the 299-pixel bottom, and player is
			// placed 35 above it.
			switch (playerCharacters[activeSlot]) {
			case 0:
				posY -= 25;
				break;
			case 1:
				posY -= 22;
				break;
			case 2:
				posY -= 21;
				break;
			default:
				posY -= 23;
				break;
			}
			sprites[playerCharacters[activeSlot]].sprite.setFrame(playerCharacters[activeSlot]);
			sprites[playerCharacters[activeSlot]].setPosition(posX, posY);
			player.setPosition(posX, posY - 35);
			player.sprite.setFrame(0);
			phase = 4;
			// holdTime starts at 1000 so the first phase 4 tick resets the player at once instead
			// of waiting a second.
			holdTime = 1000;
			animating = false;
			if (gameMode != 3) {
				timerTween = allocateCountdown(25);
			}
			if (onePlayer == 1 && runMode == 0) {
				attemptsLeft = 3;
			} else {
				attemptsLeft = 1;
			}
		}
		if (state == 5) {
			bounceActor(cursor, elapsedTime);
			for (int p = 4; p < sprites.length; p++) {
				bounceActor(sprites[p], elapsedTime);
			}
			if (dying) {
				for (int p = 4; p < sprites.length; p++) {
					// Each dying tick speeds the extra actors up by half, capped at 480 either
					// way: 40 becomes 60, 90, 135, 202, 303, 454, then 480. dying is cleared right
					// after, so one trigger gives one step.
					sprites[p].speedX = (short) (sprites[p].speedX * 150 / 100);
					if (sprites[p].speedX > 480) {
						sprites[p].speedX = 480;
					} else if (sprites[p].speedX < -480) {
						sprites[p].speedX = -480;
					}
				}
				dying = false;
			}
			if (gameMode != 3) {
				updateTween(timerTween, elapsedTime);
				if (tweenDone[timerTween] && phase == 0) {
					phase = 1;
				}
			}
			// Phase 4 holds before a try, phase 0 waits for key 4 or 5, phase 1 rises at speedY
			// -115 until a collision, and phase 2 plays the end animation.
			if (phase == 4) {
				holdTime = (int) (holdTime + elapsedTime);
				if (holdTime >= 1000) {
					holdTime = 0;
					player.sprite.setFrame(0);
					player.sprite.setStopAtEnd(true);
					player.sprite.start();
					player.setPosition(posX, posY - 35);
					player.speedY = 0;
					player.speedX = 0;
					phase = 0;
					return;
				}
			} else {
				if (phase == 0 && (consumeKey(4) || consumeKey(5))) {
					phase = 1;
					return;
				}
				if (phase == 1) {
					if (player.speedY == 0) {
						player.speedY = -115;
					}
					player.update(elapsedTime);
					switch (collisionState()) {
					case 1: {
						if (gameMode == 2) {
							addTeamValue(activeTeam, 1);
						} else {
							addSlotValue(activeSlot, 1);
							counter++;
						}
						phase = 2;
						if (gameMode == 3) {
							dying = true;
							break;
						}
						// tied stays true only while every neighbouring pair in availableSlotIndexes has
						// equal scores.
						boolean tied = true;
						if (gameMode != 3) {
							byte[] standings = availableSlotIndexes();
							for (byte i = 0; i < standings.length - 1; i++) {
								if (roundResults[standings[i]] != roundResults[standings[i + 1]]) {
									tied = false;
								}
							}
						}
						if (roundResults[activeSlot] > 0L && tied) {
							dying = true;
						}
						break;
					}
					case 2:
						attemptsLeft--;
						phase = 2;
						break;
					case 3:
						if (gameMode != 3 && tweenDone[timerTween]) {
							attemptsLeft = 0;
							player.speedY = 0;
							phase = 2;
							player.sprite.play();
							break;
						}
						phase = 4;
						break;
					default:
						break;
					}
					return;
				}
				if (phase == 2) {
					// A non-zero speedY marks the first tick after a hit, so the animation, music
					// stop and vibration happen once. Leaving through the top with a cleared slot
					// zeroes speedY first, so that path gets no vibration.
					if (player.speedY != 0) {
						player.sprite.setFrame(1);
						player.sprite.play();
						player.speedY = 0;
						stopMusic();
						GameCanvas.startVibrate(1000L);
					}
					if (player.sprite.isActive()) {
						player.update(elapsedTime);
						return;
					}
					player.setPosition(-100, -100);
					// In gameMode 3, play ends after more than 40 cursor hits.
					if (gameMode == 3 && counter > 40) {
						attemptsLeft = 0;
					}
					if (attemptsLeft == 0) {
						eliminate(activeSlot);
						advanceTurn();
						playSound(13);
						state = 6;
						return;
					}
					if (gameMode == 3) {
						phase = 4;
						return;
					}
					playSelected();
					playSound(10);
					state = 6;
				}
			}
		}
	}

	private static final void initDuelGame(boolean reallyInit) {
		if (reallyInit) {
			loadButtonImages(new byte[] { 1, 0 });
			GameCanvas.setProgress(20);
			loadGauge();
			loadPanelImages(0, -1);
			sprites = new Actor[3];
			GameCanvas.setProgress(40);
			if (gameMode == 3) {
				initDuelActors();
				GameCanvas.setProgress(60);
			}
			System.gc();
			if (gameMode != 3) {
				int widest = Math.max(Math.max(GameCanvas.lineWidth(47), GameCanvas.lineWidth(48)),
						GameCanvas.lineWidth(49));
				widest += 58;
				// The panel is 160 wide, or wider if texts 47..49 plus 58 need it.
				panelWidth = 160;
				if (panelWidth < widest) {
					panelWidth = widest;
				}
			}
			// If the ground image fails to load, the cloud setup in the same block is skipped too.
			try {
				groundImage = Image.createImage("/h3.png");
				initBackgroundPieces(0, 240, 74, 2, true);
				bgPieces[0][1] = 25;
				bgPieces[0][2] = 25;
				bgPieces[1][1] = 163;
				bgPieces[1][2] = 91;
			} catch (Exception e) {
			}
			loadMusic(10, "a10.mid");
			loadMusic(13, "a13.mid");
		}
		// Runs on every call, whether reallyInit is set or not.
		phase = 1;
		roundCount = 0;
	}

	private static final void initDuelActors() {
		byte opponentType;
		byte playerType;
		if (gameMode == 3) {
			// In gameMode 3 the player's character follows from the opponent: 1 gives 3, 2 gives
			// 0, 3 gives 1, any other gives 2.
			switch (opponentType = playerCharacters[activeSlot]) {
			case 1:
				playerType = 3;
				break;
			case 2:
				playerType = 0;
				break;
			case 3:
				playerType = 1;
				break;
			default:
				playerType = 2;
				break;
			}
		} else {
			playerType = playerCharacters[activeSlot];
			if (gameMode == 0) {
				opponentType = playerCharacters[nextInPlay(activeSlot)];
			} else {
				int side;
				if (activeTeam == 0) {
					side = 1;
				} else {
					side = 0;
				}
				opponentType = playerCharacters[slotTable[side][0]];
			}
		}
		// Previous actors are released before the new ones are obtained.
		sprites[0] = releaseObject(sprites[0]);
		sprites[1] = releaseObject(sprites[1]);
		sprites[2] = releaseObject(sprites[2]);
		sprites[0] = Actor.obtainWithState(0, opponentType, 12, 4 + opponentType, 2);
		sprites[0].setPosition(80, 239);
		sprites[1] = Actor.obtainWithState(0, playerType, 7, playerType, 2);
		sprites[1].setPosition(180, 99);
		sprites[2] = Actor.obtainWithState(0, playerType, 8, 21 + playerType, 2);
		sprites[2].setPosition(180, 99);
		animStep = 0;
	}

	private static final void startRound(boolean reroll) {
		roundCount++;
		if (reroll) {
			// Masking the sign bit keeps the remainder non-negative, so each value is -100..100.
			counter = -100 + (random.nextInt() & 0x7FFFFFFF) % 201;
			lift = -100 + (random.nextInt() & 0x7FFFFFFF) % 201;
			extraWaypoints = -100 + (random.nextInt() & 0x7FFFFFFF) % 201;
		}
		animating = false;
		drawState = 0;
		animStep = 0;
		targetX = 60 + (random.nextInt() & 0x7FFFFFFF) % 121;
		targetY = -30;
		rollParameters();
		buildPath();
		sprites[0].sprite.setFrame(4 + playerCharacters[activeSlot]);
		timerTween = allocateTween(1000 + (random.nextInt() & 0x7FFFFFFF) % 1001, true, 1000, 1000, 0);
		activeShot = allocateTween(0, false, 2, 1, difficultySum);
		startEffect("/f2.png");
	}

	private static final boolean inTargetZone() {
		// Inclusive box of x 60..100 and y 205..264 around the path end at (80, 239).
		if (posY < 205) {
			return false;
		}
		if (posY > 264) {
			return false;
		}
		if (posX < 60) {
			return false;
		}
		if (posX > 100) {
			return false;
		}
		return true;
	}

	// turns the rolled values into speed, height and number of waypoints
	private static final void rollParameters() {
		// difficultySum is the sum of the three percentages, taken before they are replaced below.
		counter = GameCanvas.abs(counter);
		lift = GameCanvas.abs(lift);
		extraWaypoints = GameCanvas.abs(extraWaypoints);
		difficultySum = counter + lift + extraWaypoints;
		if (counter < 33) {
			counter = 350;
		} else if (counter < 66) {
			counter = 500;
		} else {
			counter = 650;
		}
		// A percentage of 0..100 gives a height factor of 1..8; 50 gives 1 + 350 / 100 = 4.
		lift = 1 + 7 * lift / 100;
		// A percentage of 0..100 gives 0..5 extra waypoints, cut to an even count so the path has
		// 3, 5 or 7 points; 70 gives 3, then 2.
		extraWaypoints = 0 + 5 * extraWaypoints / 100;
		if (extraWaypoints % 2 == 1) {
			extraWaypoints--;
		}
	}

	// fills pointCoords with 24 x values followed by 24 y values
	private static final void buildPath() {
		pathIndex = 0;
		int count = 3 + extraWaypoints;
		int[] xs = new int[count];
		int[] ys = new int[count];
		// The path starts where sprites[1] and sprites[2] stand (180, 99) and ends where
		// sprites[0] stands (80, 239).
		xs[0] = 180;
		ys[0] = 99;
		xs[1] = 120;
		// A higher lift puts the apex higher: lift 1 gives 149 - 74 = 75, lift 4 gives 149 - 299 =
		// -150, above the screen.
		ys[1] = 149 - lift * 299 / 4;
		xs[count - 1] = 80;
		ys[count - 1] = 239;
		for (int i = 2; i < count - 1; i++) {
			xs[i] = 30 + (random.nextInt() & 0x7FFFFFFF) % 61;
			ys[i] = 37 + (random.nextInt() & 0x7FFFFFFF) % 100;
		}
		// pointCoords holds 24 points per axis; a longer result from computeSpline would spill x
		// values into the y half.
		int[] pathX = computeSpline(xs, 24);
		int[] pathY = computeSpline(ys, 24);
		pointCoords = new int[48];
		for (int i = 0; i < pathX.length; i++) {
			pointCoords[i] = pathX[i];
		}
		for (int i = 0; i < pathY.length; i++) {
			pointCoords[i + 24] = pathY[i];
		}
		posX = pointCoords[0];
		posY = pointCoords[24];
	}

	private static final void followPath(long elapsedTime) {
		int startX = posX;
		int startY = posY;
		int fromX = pointCoords[pathIndex];
		int fromY = pointCoords[24 + pathIndex];
		int toX;
		int toY;
		if (drawState == 2) {
			toX = targetX;
			toY = targetY;
		} else if (drawState == 1 && pathIndex < 23) {
			toX = pointCoords[pathIndex + 1];
			toY = pointCoords[24 + pathIndex + 1];
		} else {
			// With no next waypoint, the heading runs from the previous waypoint to the current
			// position, so this branch needs pathIndex of at least 1.
			toX = startX;
			toY = startY;
			fromX = pointCoords[pathIndex - 1];
			fromY = pointCoords[24 + pathIndex - 1];
		}
		int angle = -GameCanvas.angleOf(toX - fromX, toY - fromY);
		int velX = counter * GameCanvas.cos(angle);
		int velY = -counter * GameCanvas.sin(angle);
		// Time is collected until it is worth a whole pixel. velX is in thousandths of a pixel per
		// second: with velX 350000, 10 ms gives stepX 3500 and moveX 3.
		accumX = (int) (accumX + elapsedTime);
		accumY = (int) (accumY + elapsedTime);
		int stepX = velX * accumX / 1000;
		int stepY = velY * accumY / 1000;
		int unitX = velX / 1000;
		int unitY = velY / 1000;
		int moveX = stepX / 1000;
		int moveY = stepY / 1000;
		// keep the time that did not yet amount to a whole pixel
		if (unitX != 0) {
			// Only the time spent on whole pixels is removed: 3 * 1000 / 350 = 8 ms, so 2 ms carry
			// over to the next call.
			accumX -= (short) (moveX * 1000 / unitX);
		} else {
			accumX = 0;
		}
		if (unitY != 0) {
			accumY -= (short) (moveY * 1000 / unitY);
		} else {
			accumY = 0;
		}
		// No whole pixel yet, so the collected time carries over unchanged.
		if (moveX == 0 && moveY == 0) {
			return;
		}
		posX += moveX;
		posY += moveY;
		// Passing the waypoint on either axis counts as arrival. The position snaps to it, and
		// leftover time is dropped so the next segment starts fresh.
		if (drawState == 1 && pathIndex < 23 && (startX <= toX && posX >= toX || startX >= toX && posX <= toX
				|| startY <= toY && posY >= toY || startY >= toY && posY <= toY)) {
			accumX = 0;
			accumY = 0;
			posX = (short) toX;
			posY = (short) toY;
			pathIndex++;
		}
	}

	// cubic polynomial in tenths of a second, all terms scaled down
	private static final int evaluateCubic(int time, int base, int linear, int quadratic, int cubic) {
		// 10 * time / 1000 is the whole number of tenths of a second, t, and each case uses t, t²
		// and t³ as literal factors. Each term is divided on its own, so each truncates
		// separately: with time 350, t is 3 and a linear of 5000 adds 3 * 5000 / 10000 = 1.
		switch (10 * time / 1000) {
		case 0:
			return base / 1000;
		case 1:
			return base / 1000 + 1 * linear / 10000 + 1 * quadratic / 100000 + 1 * cubic / 1000000;
		case 2:
			return base / 1000 + 2 * linear / 10000 + 4 * quadratic / 100000 + 8 * cubic / 1000000;
		case 3:
			return base / 1000 + 3 * linear / 10000 + 9 * quadratic / 100000 + 27 * cubic / 1000000;
		case 4:
			return base / 1000 + 4 * linear / 10000 + 16 * quadratic / 100000 + 64 * cubic / 1000000;
		case 5:
			return base / 1000 + 5 * linear / 10000 + 25 * quadratic / 100000 + 125 * cubic / 1000000;
		case 6:
			return base / 1000 + 6 * linear / 10000 + 36 * quadratic / 100000 + 216 * cubic / 1000000;
		case 7:
			return base / 1000 + 7 * linear / 10000 + 49 * quadratic / 100000 + 343 * cubic / 1000000;
		case 8:
			return base / 1000 + 8 * linear / 10000 + 64 * quadratic / 100000 + 512 * cubic / 1000000;
		case 9:
			return base / 1000 + 9 * linear / 10000 + 81 * quadratic / 100000 + 729 * cubic / 1000000;
		// From 1000 ms on, and for time below -99, this is the t = 10 point: 10 / 10000, 100 /
		// 100000 and 1000 / 1000000 all reduce to 1 / 1000, so the curve holds there.
		default:
			return cubic / 1000 + quadratic / 1000 + linear / 1000 + base / 1000;
		}
	}

    public static Image[] images;
    public static int ammo;
    public static boolean animating;
    private static boolean animating2;
    private static int phaseTimer;
    private static int blinkTimer;
    public static int activeIdx;
    public static int activeCard;
    private static int jitter;
    private static int activeShot;
    private static int answerTween;
    private static int imageX;
    private static int imageY;
    private static int hintX;
    private static int hintY;
    private static int frameCounter2;
    private static int subState;
    private static int drawState;
    public static Graphics boardGraphics;
    private static boolean[] answered;
    private static int blinkCount;
    private static int hits;
    public static int bonusD;
    private static int baseAngle;

    // Samples a cubic spline through the given points using fixed-point (x1000) arithmetic.
    private static int[] computeSpline(int[] coords, int sampleCount) {
        // Needs at least two points; with one, h[n - 1] reads index -1. The system treats the
        // points as one unit apart, so t runs from 0 to 1000 within each segment.
        int n = coords.length - 1;
        int[] slope = new int[n + 1];
        int[] h = new int[n + 1];
        int[] result = new int[n + 1];
        // Forward sweep of the tridiagonal system for the knot slopes of a natural spline, with 2
        // on the end rows and 4 inside, all scaled by 1000. h holds the reciprocal pivots, e.g.
        // h[0] = 500 and h[1] = 1000000 / 3500 = 285.
        h[0] = 500;
        for (int i = 1; i < n; i++) {
            h[i] = 1000000 / (4 * 1000 - h[i - 1]);
        }
        h[n] = 1000000 / (2 * 1000 - h[n - 1]);
        result[0] = 3 * (coords[1] - coords[0]) * h[0];
        for (int i = 1; i < n; i++) {
            result[i] = (3 * 1000 * (coords[i + 1] - coords[i - 1])
                    - result[i - 1]) * h[i] / 1000;
        }
        result[n] = (3 * 1000 * (coords[n] - coords[n - 1])
                - result[n - 1]) * h[n] / 1000;
        slope[n] = result[n];
        // Back substitution: each slope uses the one after it, so this loop must run from the end
        // downward.
        for (int i = n - 1; i >= 0; i--) {
            slope[i] = (result[i] * 1000 - h[i] * slope[i + 1]) / 1000;
        }
        int totalSamples = sampleCount;
        int[] points = new int[totalSamples];
        int idx = 0;
        for (int i = 0; i < n; i++) {
            // Each segment gets totalSamples / n samples, and t steps from 0 toward 1000 without
            // reaching it. For example, n = 2 and sampleCount = 9 give t = 0, 222, 444, 666 per
            // segment and fill 8 slots.
            for (int j = 0; j < totalSamples / n; j++) {
                int t = j * n * 1000 / totalSamples;
                // The four values are the constant, linear, quadratic and cubic coefficients of
                // segment i in t, all scaled by 1000.
                points[idx++] = evaluateCubic(t, coords[i] * 1000, slope[i],
                        3 * 1000 * (coords[i + 1] - coords[i]) - 2 * slope[i] - slope[i + 1],
                        2 * 1000 * (coords[i] - coords[i + 1]) + slope[i] + slope[i + 1]);
            }
        }
        // Slots lost to the integer division, and always the last slot, hold the final point, so
        // the path comes to rest there.
        for (int i = idx; i < totalSamples - 1; i++) {
            points[i] = coords[n];
        }
        points[totalSamples - 1] = coords[n];
        return points;
    }

    private static final void drawDuelGame(Graphics g) {
        drawBackground(g, 4771053);
        drawBackgroundPieces(g);
        if (phase == 0) {
            fillBand(g, 179, 5, 2409164);
            fillBand(g, 184, 5, 9748020);
            fillBand(g, 189, 110, 11326036);
            fillBand(g, 199, 74, 9748020);
            fillBand(g, 204, 5, 14456364);
            fillBand(g, 209, 42, 16035396);
            g.setClip(0, 0, DEVICE_WIDTH, DEVICE_HEIGHT);
            drawGauge(g, GameCanvas.abs(counter), 60, 10, true,
                    16737894, false, 0, 0, 0);
            drawGauge(g, GameCanvas.abs(lift), 109, 10, true,
                    16776960, false, 0, 0, 0);
            drawGauge(g, GameCanvas.abs(extraWaypoints), 158, 10, true, 65535,
                    false, 0, 0, 0);
            if (10 + panelWidth <= 205) {
                sprites[1].drawAt(g, 205, 230);
            }
            drawPanelFrame(g, 0, 10, 149, panelWidth, 149,
                    -1, 30);
            // Each square takes the colour of one of the three meters and serves as its key.
            g.setColor(16737894);
            g.fillRect(30, 198, 5, 5);
            g.setColor(16776960);
            g.fillRect(30, 223, 5, 5);
            g.setColor(65535);
            g.fillRect(30, 248, 5, 5);
            GameCanvas.drawLine(g, 47, 50, 198, 6);
            GameCanvas.drawLine(g, 48, 50, 223, 6);
            GameCanvas.drawLine(g, 49, 50, 248, 6);
            drawButton(g, 120, 299, (byte) 0, 33);
            drawTween(g, timerTween, 120, 285, 10, 1,
                    -1);
        } else {
            g.setClip(0, 74, 240, 225);
            g.setColor(2409164);
            g.fillArc(-120, 74, 480, 149, 0, 360);
            // The second ellipse sits 2 pixels lower, leaving a 2-pixel rim of the first colour
            // along its top.
            g.setClip(0, 76, 240, 227);
            g.setColor(11326036);
            g.fillArc(-120, 76, 480, 149, 0, 360);
            g.setClip(0, 0, DEVICE_WIDTH, DEVICE_HEIGHT);
            g.setColor(16035396);
            g.fillArc(-120, 94, 480, 299, 0, 360);
            g.setClip(0, 0, DEVICE_WIDTH, DEVICE_HEIGHT);
            g.setColor(14456364);
            int gy = 89;
            // The shadow under sprites[1] shifts by sprite type from a base of 89.
            switch (sprites[1].typeId) {
                case 0:
                    gy += 76;
                    break;
                case 1:
                    gy += 63;
                    break;
                case 3:
                    gy += 51;
                    break;
                default:
                    gy += 50;
                    break;
            }
            g.fillArc(180, gy, 62, 20, 0, 360);
            // animStep becomes 1 when drawState leaves 0, which swaps sprites[1] for sprites[2].
            if (animStep == 0) {
                drawAligned(g, sprites[1], 7, 6);
            } else {
                drawAligned(g, sprites[2], 7, 6);
            }
            drawAligned(g, sprites[0], 7, 6);
            g.drawImage(groundImage, posX, posY, 3);
            if (drawState == 2) {
                drawEffect(g, 80, 239);
            }
            drawButton(g, 240, 0, (byte) 1, 24);
            drawTween(g, activeShot, 183, 14, 3, 1,
                    -1);
        }
    }

    private static final void updateDuelGame(long elapsed) {
        if (state == 2) {
            releaseAllTweens();
            // Only modes 0 and 2 alternate the phase each round. Modes 1 and 3 keep whatever phase
            // was set before.
            if (gameMode == 0 || gameMode == 2) {
                if (phase == 1) {
                    phase = 0;
                } else {
                    phase = 1;
                }
            }
            if (phase == 0) {
                initDuelActors();
                // Masking the sign bit keeps the remainder non-negative, so the value lies in -100
                // to 100 inclusive.
                counter = -100 + (random.nextInt() & 2147483647) % (100 - -100 + 1);
                lift = -100 + (random.nextInt() & 2147483647) % (100 - -100 + 1);
                extraWaypoints = -100 + (random.nextInt() & 2147483647) % (100 - -100 + 1);
                timerTween = allocateCountdown(5);
            } else if (gameMode == 3) {
                startRound(true);
            } else {
                startRound(false);
            }
        }
        if (animating && phase == 1 && sprites[0] != null) {
            sprites[0].update(elapsed);
        }
        if (state == 5) {
            // && binds tighter than ||, so the cleared check only counts in phase 0.
            if (consumeKey(
                    4) || consumeKey(5) || phase == 0 && tweenDone[timerTween]) {
                if (phase == 0) {
                    stopMusic();
                    if (gameMode == 0) {
                        // The slot at turnOrder[0] survives while other slots remain selected. Any
                        // other slot, or the last one left, is removed.
                        if (turnOrder[0] != activeSlot || countAvailableSlots() == 1) {
                            eliminate(activeSlot);
                        }
                        if (countAvailableSlots() > 0) {
                            showBanner(46, -1);
                        }
                        state = 6;
                        return;
                    } else if (gameMode == 2) {
                        // Same rule as mode 0, but the protected slot is the first entry of the
                        // firstTeam row. It is removed once only two remain.
                        if (slotTable[firstTeam][0] != activeSlot
                                || countAvailableSlots() == 2) {
                            eliminate(activeSlot);
                        }
                        if (countAvailableSlots() >= 2) {
                            showBanner(46, -1);
                        }
                        state = 6;
                        return;
                    } else {
                        // Modes 1 and 3 do nothing here in phase 0 and stay in state 5.
                        return;
                    }
                } else if (phase == 1 && !animating) {
                    // The animating flag makes this start the animation only once per round.
                    sprites[0].sprite.play();
                    sprites[0].sprite.setStopAtEnd(true);
                    animating = true;
                }
            }
            if (phase == 0) {
                updateTween(timerTween, elapsed);
                counter = advancePercent(counter, elapsed, 650);
                lift = advancePercent(lift, elapsed, 475);
                extraWaypoints = advancePercent(extraWaypoints, elapsed, 300);
                return;
            }
            if (drawState == 0) {
                updateTween(timerTween, elapsed);
                if (!tweenDone[timerTween]) {
                    return;
                }
                animStep = 1;
                drawState = 1;
            }
            // Movement along the path continues until the animation is active and inTargetZone
            // reports a hit. That switches to drawState 2 once, so the vibration fires only once.
            if (drawState == 2 || !animating
                    || !sprites[0].sprite.isActive() || !inTargetZone()) {
                followPath(elapsed);
            } else {
                drawState = 2;
                GameCanvas.startVibrate(300L);
            }
            if (drawState == 2) {
                updateTween(activeShot, elapsed);
                updateEffect(elapsed);
            }
            // The round ends only when groundImage is wholly off screen on some side. It also
            // needs either the hit animation on activeShot to have cleared, or a miss (drawState
            // 1).
            if ((drawState == 2 || pathIndex >= 23)
                    && (posX + groundImage.getWidth() < 0
                    || posX - groundImage.getWidth() > 240
                    || posY + groundImage.getHeight() < 0
                    || posY - groundImage.getHeight() > 299)
                    && (drawState == 2 && tweenDone[activeShot]
                    || drawState == 1)) {
                if (drawState == 2 && gameMode == 2) {
                    addTeamValue(activeTeam, difficultySum);
                } else if (drawState == 2) {
                    addSlotValue(activeSlot, difficultySum);
                }
                if (gameMode == 3) {
                    if (roundCount == 3) {
                        eliminate(activeSlot);
                    } else if (drawState == 2) {
                        showBanner(29, -1);
                    } else {
                        showBanner(45, -1);
                    }
                } else if (countAvailableSlots() > 1 && gameMode == 0) {
                    // Passes the turn to the card before the current one in turnOrder (the last one
                    // before the first).
                    for (int idx = 0; idx < playerCount; idx++) {
                        if (turnOrder[idx] == activeSlot) {
                            activeSlot = turnOrder[(idx + playerCount - 1) % playerCount];
                            break;
                        }
                    }
                    showBanner(123, -1);
                } else if (countAvailableSlots() > 2 && gameMode == 2) {
                    activeTeam = flipSide(activeTeam);
                    showBanner(123, -1);
                } else {
                    eliminate(activeSlot);
                }
                if (drawState == 2) {
                    playSound(10);
                } else {
                    playSound(13);
                }
                state = 6;
            }
        }
    }

    private static final void initRevealGame(boolean forward) {
        if (forward) {
            loadImageSet(0);
            GameCanvas.setProgress(5);
            byte[] selected = {0};
            loadButtonImages(selected);
            try {
                banner = Image.createImage("/o2.png");
            } catch (Exception e) {
            }
            // The banner size sets the grid cell size, and hintX and hintY are reused later as the
            // reveal tile size.
            hintX = banner.getWidth();
            hintY = banner.getHeight();
            int cellW = hintX;
            int cellH = hintY;
            GameCanvas.setProgress(10);
            int cols = 240 / cellW;
            int rows;
            if (gameMode == 1) {
                rows = 299 / cellH;
            } else {
                // Modes other than 1 leave the top 29 pixels (299 - 270) for the label and
                // counter. For example, a 40 x 45 tile gives a 6 x 6 grid, a 240 x 270 image and
                // 36 tileOrder entries.
                rows = 270 / hintY;
            }
            groundImage = Image.createImage(cols * cellW, rows * cellH);
            boardGraphics = groundImage.getGraphics();
            boardGraphics.setColor(1351212);
            GameCanvas.setProgress(15);
            tileOrder = new int[cols * rows][2];
            backBuffer = Image.createImage(cols * cellW, rows * cellH);
            if (forward) {
                GameCanvas.setProgress(20);
            }
            loadMusic(10, "a10.mid");
            loadMusic(13, "a13.mid");
        }
        if (gameMode == 1) {
            answered = new boolean[4];
            // answered has 4 entries, so playerCount must be at most 4 here.
            for (int idx = 0; idx < playerCount; idx++) {
                answered[idx] = false;
            }
            // In mode 1, ammo starts as the number of cards.
            ammo = playerCount;
            activeCard = 1;
        }
        setupBoard(forward);
    }

    public static final void setupBoard(boolean forward) {
        if (!forward) {
            GameCanvas.setPhase((byte) 0);
        }
        phaseTimer = 0;
        blinkTimer = 0;
        activeIdx = 0;
        phase = 1;
        animating = false;
        animating2 = false;
        jitter = 0;
        blinkCount = 0;
        blinkOn = false;
        if (gameMode == 3) {
            // Ten points per grid cell, counted over the same 270-pixel height as the mode-3 grid.
            // For example, a 40 x 45 banner gives 10 * 6 * 6 = 360.
            ammo = 10 * (240 / banner.getWidth())
                    * (270 / banner.getHeight());
        }
        GameCanvas.setProgress(30);
        try {
            int cellW = hintX;
            int cellH = hintY;
            int cols = 240 / cellW;
            int rows;
            if (gameMode == 1) {
                rows = 299 / cellH;
            } else {
                // Must give the same grid as initRevealGame, since tileOrder and both images were sized
                // there.
                rows = 270 / cellH;
            }
            int idx = 0;
            boardGraphics.setClip(0, 0, cols * cellW, rows * cellH);
            // Fills tileOrder column by column with 1-based [column, row] pairs while tiling the
            // banner over groundImage.
            for (int c = 1; c <= cols; c++) {
                for (int r = 1; r <= rows; r++) {
                    boardGraphics.drawImage(banner, (c - 1) * cellW,
                            (r - 1) * cellH, 20);
                    tileOrder[idx][0] = c;
                    tileOrder[idx][1] = r;
                    idx++;
                }
            }
            // Swaps each entry with a randomly chosen one. The result is still a permutation, and
            // it sets the order in which tiles are revealed.
            for (int i = 0; i < tileOrder.length; i++) {
                int j = 0
                        + (random.nextInt() & 2147483647) % (tileOrder.length - 1 - 0
                        + 1);
                int tmpX = tileOrder[i][0];
                int tmpY = tileOrder[i][1];
                tileOrder[i][0] = tileOrder[j][0];
                tileOrder[i][1] = tileOrder[j][1];
                tileOrder[j][0] = tmpX;
                tileOrder[j][1] = tmpY;
            }
            GameCanvas.setProgress(40);
            Graphics g = backBuffer.getGraphics();
            g.setColor(1351212);
            g.setClip(0, 0, cols * cellW, rows * cellH);
            g.fillRect(0, 0, cols * cellW, rows * cellH);
            // Only the first four ids are used, so the shuffle also decides which one is left out.
            byte[] frameIds = {5, 6, 7, 8, 12};
            for (byte i = 0; i < frameIds.length; i++) {
                byte tmp = frameIds[i];
                int j = 0
                        + (random.nextInt() & 2147483647) % (frameIds.length - 1 - 0
                        + 1);
                frameIds[i] = frameIds[j];
                frameIds[j] = tmp;
            }
            int animType = 0
                    + (random.nextInt() & 2147483647) % 4;
            // Old actors are recycled before new ones are obtained into the same fields.
            player = releaseObject(player);
            cursor = releaseObject(cursor);
            extraActor = releaseObject(extraActor);
            secondExtraActor = releaseObject(secondExtraActor);
            GameCanvas.setProgress(50);
            player = Actor.obtainWithVariant(0, animType, frameIds[0]);
            cursor = Actor.obtainWithVariant(0, animType, frameIds[1]);
            extraActor = Actor.obtainWithVariant(0, animType, frameIds[2]);
            secondExtraActor = Actor.obtainWithVariant(0, animType, frameIds[3]);
            System.gc();
            GameCanvas.setProgress(60);
            applyFrame(animType, frameIds[0], player);
            applyFrame(animType, frameIds[1], cursor);
            applyFrame(animType, frameIds[2], extraActor);
            applyFrame(animType, frameIds[3], secondExtraActor);
            short[] rect = player.sprite.bounds;
            GameCanvas.setProgress(70);
            // Keeps x in [w/2, clipWidth - w/2] so the sprite's full width stays inside. y lies in
            // [h, clipHeight - h/2].
            int x = rect[2] / 2
                    + (random.nextInt() & 2147483647) % (g.getClipWidth()
                            - rect[2] / 2 - rect[2] / 2 + 1);
            int y = rect[3] + (random.nextInt() & 2147483647) % (g.getClipHeight()
                    - rect[3] / 2 - rect[3] + 1);
            // shadow under the actor
            g.setColor(1658924);
            // The shadow ellipse is as wide as the sprite and half as tall, centred on (x, y).
            g.fillArc(x - rect[2] / 2, y - rect[2] / 4, rect[2], rect[2] / 2, 0, 360);
            g.setColor(1351212);
            player.setPosition(x, y);
            drawAligned(g, player, 0, 3);
            GameCanvas.setProgress(80);
            if (gameMode == 1) {
                buildPlayerCarousel();
            } else {
                buildAnswerCarousel();
            }
            GameCanvas.setProgress(90);
            if (!forward) {
                GameCanvas.setProgress(100);
                GameCanvas.endTransition();
            }
        } catch (Exception e) {
        }
    }

    public static final void applyFrame(int animType, byte slot, Actor sprite) {
        int base = animType;
        // Slots 5 and 6 share base frame 8. Any other slot leaves the frame unchanged.
        switch (slot) {
            case 5:
                sprite.sprite.setFrame(8 + base);
                return;
            case 6:
                sprite.sprite.setFrame(8 + base);
                return;
            case 7:
                sprite.sprite.setFrame(0 + base);
                return;
            case 8:
                sprite.sprite.setFrame(21 + base);
                return;
            case 12:
                sprite.sprite.setFrame(4 + base);
                return;
            default:
                return;
        }
    }

    public static final void buildPlayerCarousel() {
        if (gameMode != 3) {
            initCarousel(playerCount, 120, 149, (short) -90,
                    (short) (Math.min(DEVICE_WIDTH, DEVICE_HEIGHT) * 0.3), true);
            addAllCards();
            for (int idx = 0; idx < playerCount; idx++) {
                // Cards answered in earlier rounds are taken off the ring.
                if (answered[idx]) {
                    removeCarouselItem(cardArray[playerCharacters[idx]]);
                }
            }
        }
    }

    public static final void markAnswered(byte slot) {
        // Slots outside 0 to playerCount - 1 are ignored.
        for (int c = 0; c < playerCount; c++) {
            if (c == slot) {
                answered[c] = true;
                return;
            }
        }
    }

    public static final void buildAnswerCarousel() {
        initCarousel((byte) 4, 120, 197, (short) -90,
                (short) (Math.min(DEVICE_WIDTH, DEVICE_HEIGHT) * 0.25),
                true);
        byte[] set = new byte[4];
        // Shuffles 0 to 3 so the four actors join the row in random order.
        for (byte i = 0; i < set.length; i++) {
            set[i] = i;
        }
        byte tmp = 0;
        for (byte i = 0; i < set.length; i++) {
            int j = 0
                    + (random.nextInt() & 2147483647) % (set.length - 1 - 0 + 1);
            tmp = set[i];
            set[i] = set[j];
            set[j] = tmp;
        }
        for (byte i = 0; i < set.length; i++) {
            switch (set[i]) {
                case 0:
                    addCarouselItem(player);
                    break;
                case 1:
                    addCarouselItem(cursor);
                    break;
                case 2:
                    addCarouselItem(extraActor);
                    break;
                case 3:
                    addCarouselItem(secondExtraActor);
                    break;
            }
        }
    }

    private static final void releaseRevealGame() {
        tileOrder = null;
        boardGraphics = null;
        answered = null;
    }

    private static final void drawRevealGame(Graphics g) {
        drawBackground(g, 1351212);
        if (phase == 3) {
            drawButton(g, 240, 0, (byte) 0, 24);
            drawTween(g, answerTween, 183, (29 - textAscent) / 2 + 0, 24, 1,
                    -1);
            if (state != 8) {
                drawCarousel(g, true);
            }
        }
        if (phase == 4) {
            GameCanvas.drawWrapped(g, 57, 0, textAscent, 240,
                    299, 0, 3);
            short[] bounds = player.sprite.bounds;
            g.setColor(1658924);
            g.fillArc(120 - bounds[2] / 2, 149 + bounds[3] / 2 - bounds[2] / 4, bounds[2], bounds[2] / 2, 0, 360);
            g.setColor(1351212);
            player.setPosition(120, 149 + bounds[3] / 2);
            drawAligned(g, player, 5, 3);
        }
        if (phase == 1) {
            int x = (240 - groundImage.getWidth()) / 2;
            int y = (299 - groundImage.getHeight()) / 2;
            if (gameMode == 3) {
                y = 29;
            }
            // activeIdx stays 0 until the first tile is picked, so nothing is copied before then.
            if (activeIdx != 0) {
                // Clipping to one tile and drawing the whole backBuffer at the origin copies only
                // that cell over the banner tile in groundImage. Earlier cells stay uncovered
                // because groundImage keeps what was copied.
                boardGraphics.setClip(imageX, imageY, hintX, hintY);
                boardGraphics.drawImage(backBuffer, 0, 0, 20);
            }
            g.drawImage(groundImage, x, y, 20);
            if (gameMode == 3) {
                drawButton(g, 120, 0, (byte) -1, 17);
                GameCanvas.drawNumber(g, ammo, 120, (29 - textAscent) / 2,
                        17);
            }
        }
    }

    private static final void updateRevealGame(long elapsed) {
        updateTurnPhase();
        if (state == 2 && gameMode == 1) {
            layoutCarousel(baseAngle);
            setupBoard(false);
        }
        if (state == 8) {
            if ((gameMode == 3 || gameMode == 1) && phase == 3) {
                updateBlink(elapsed, 124);
            } else if (gameMode == 1 && phase == 2) {
                updateBlink(elapsed, 58);
            }
        }
        if (phase == 1) {
            if (!animating && state == 5) {
                animating = true;
            }
            // All tiles are uncovered, so the round ends as a timeout with the affected cards
            // removed.
            if (activeIdx == tileOrder.length && state == 5) {
                if (gameMode == 1) {
                    for (byte idx = 0; idx < playerCount; idx++) {
                        eliminate(idx);
                    }
                } else {
                    eliminate(activeSlot);
                }
                playSound(13);
                state = 6;
                return;
            }
            if (state == 5) {
                phaseTimer = (int) (phaseTimer + elapsed);
                // reveal the next tile every 300 ms
                if (phaseTimer > 300 && activeIdx < tileOrder.length) {
                    phaseTimer = 0;
                    // tileOrder holds 1-based column and row, hence the minus one. imageX and
                    // imageY become the top-left pixel of the next cell in the shuffled order.
                    imageX = (tileOrder[activeIdx][0] - 1) * hintX;
                    imageY = (tileOrder[activeIdx][1] - 1) * hintY;
                    activeIdx++;
                    if (gameMode == 3) {
                        // Counts down 10 per tile, matching the 10 per cell set in setupBoard, so
                        // ammo reaches 0 as the last tile shows.
                        ammo -= 10;
                    }
                }
            }
        }
        // answerTween is checked first because tweenDone is indexed by it and it may be negative.
        if (state == 8 && phase == 3 && answerTween >= 0 && tweenDone[answerTween]) {
            captionId = -1;
            playSound(13);
            if (gameMode == 1 && phase == 3) {
                setSlotValue(activeSlot, activeCard);
                activeCard++;
                markAnswered(activeSlot);
                eliminate(activeSlot);
                // When a single card remains, every card is removed, and revealed ones are
                // assigned the current activeCard.
                if (countAvailableSlots() == 1) {
                    for (byte idx = 0; idx < playerCount; idx++) {
                        if (inPlay[idx]) {
                            setSlotValue(idx, activeCard);
                        }
                        eliminate(idx);
                    }
                }
            } else if (gameMode == 3) {
                eliminate(activeSlot);
            }
            animating2 = false;
            phase = 4;
            releaseTween(answerTween);
            GameCanvas.actionCount = 0;
            state = 5;
            return;
        }
        if (state == 8 && phase == 3) {
            updateTween(answerTween, elapsed);
        }
        if (phase == 3 && state == 5) {
            phaseTimer = 0;
            phase = 4;
        }
        if (phase == 4 && state == 5) {
            // Phase 4 holds for 3000 ms before the round ends.
            if (phaseTimer < 3000) {
                phaseTimer = (int) (phaseTimer + elapsed);
            } else {
                state = 6;
            }
        }
    }

    // Blinks the caption every 200 ms, eight toggles in all.
    private static final void updateBlink(long elapsed, int blinkCaption) {
        // blinkOn starts true so the first toggle shows the caption, and the eighth toggle leaves
        // captionId at -1. Time beyond 200 ms is dropped on reset, so toggles are at least 200
        // ms apart.
        if (blinkCount == 0) {
            blinkOn = true;
        }
        if (blinkTimer < 200) {
            blinkTimer = (int) (blinkTimer + elapsed);
            return;
        }
        // blinkCount is reset in setupBoard and when updateTurnPhase enters phase 3. Once it
        // reaches 8, further calls change nothing.
        if (blinkCount < 8) {
            blinkTimer = 0;
            blinkCount++;
            if (blinkOn) {
                blinkOn = false;
                captionId = blinkCaption;
            } else {
                blinkOn = true;
                captionId = -1;
            }
        }
    }

   private static int keyStack2;
   private static byte selectedOption;
   public static int scoreDigits;
   public static int bonusTotal;
   public static byte bombType;
   private static int frameCounter;
   private static int takeLimit;
   private static int moveDuration;
   private static int shakeX;
   private static int shakeY;
   private static byte slotCount;

   private static final void updateTurnPhase() {
      // A confirm key in phase 1 stops the music and switches to the left/right key map.
      if (state == 5 && (consumeKey(4) || consumeKey(5)) && phase == 1) {
         stopMusic();
         answerTween = releaseTween(answerTween);
         if (gameMode == 3) {
            phase = 3;
            captionId = 124;
            answerTween = allocateCountdown(15);
         } else {
            phase = 2;
            captionId = 58;
         }

         GameCanvas.setKeyMap(leftRightKeyMap);
         leftRightKeysInUse = true;
         state = 8;

      } else if (state == 8 && (consumeKey(4) || consumeKey(5))) {
         if (phase == 2) {
            releaseTween(answerTween);
            answerTween = allocateCountdown(15);
            blinkTimer = 0;
            blinkCount = 0;
            // The slot is read now because currentSlot may change before phase 3 resolves.
            activeSlot = findPlayerSlot(slotActors[currentSlot]);
            phase = 3;
            releaseCarousel();
            buildAnswerCarousel();
            captionId = 124;
            animating2 = true;
         } else if (phase == 3) {
            GameCanvas.setKeyMap(menuKeyMap);
            leftRightKeysInUse = false;
            keepLayout = false;
            captionId = -1;
            if (slotActors[currentSlot] == player) {
               showSlotBannerAlt(activeSlot, -1);
               // The slot gets the current ammo before it is taken down, so successive picks store
               // falling values.
               setSlotValue(activeSlot, ammo);
               --ammo;
               playSound(10);
               state = 6;
            } else {
               showSlotBanner(activeSlot, -1);
               if (gameMode == 1) {
                  setSlotValue(activeSlot, activeCard);
                  ++activeCard;
               }

               playSound(13);
               state = 4;
            }

            if (gameMode == 1) {
               markAnswered(activeSlot);
            }

            eliminate(activeSlot);
            if (gameMode == 1 && countAvailableSlots() == 1) {
               // After a mode-1 resolve with one player left, every revealed card's slot gets the same
               // ammo value, and every card's slot is cleared.
               for(byte slot = 0; slot < playerCount; ++slot) {
                  if (inPlay[slot]) {
                     setSlotValue(slot, ammo);
                  }

                  eliminate(slot);
               }
            }

            releaseTween(answerTween);
            // Queued key presses are dropped so the confirm that resolved this turn is not read
            // again as input in state 6 or 4.
            GameCanvas.actionCount = 0;
         }
      }
   }

   private static final void initPileGame(boolean load) {
      int index;
      if (load) {
         loadImageSet(0);
         byte[] pieceSet = new byte[]{0};
         loadButtonImages(pieceSet);
         loadImageSet(0);
         GameCanvas.setProgress(20);
         pieceSet = new byte[]{0, 4};

         for(index = 0; index < playerCount; ++index) {
            createAnimations(playerCharacters[index], pieceSet);
         }

         GameCanvas.setProgress(40);
         byte slots = playerCount;
         // Three cards are laid out with four slots. The other counts use one slot per card.
         if (playerCount == 3) {
            slots = 4;
         }

         initCarousel(slots, 120, 149, (short)135, (short)-1, true);
         GameCanvas.setProgress(50);
         addAllCards();
         GameCanvas.setProgress(60);

         try {
            groundImage = Image.createImage("/h6.png");
         } catch (IOException e) {
         }

         player = Actor.obtainWithVariant(5, 1284, 0);
         System.gc();
         GameCanvas.setProgress(70);
         // Targets are packed into one array: x values in indices 0..19 and y values at 20 + the
         // same index (20..39). A value of -1 in either half marks the slot as empty.
         pointCoords = new int[40];
         sprites = new Actor[5];

         for(index = 0; index < 5; ++index) {
            sprites[index] = Actor.obtainWithVariant(5, 1284, 0);
         }

         GameCanvas.setProgress(80);
         loadMusic(13, "a13.mid");
      }

      animating = true;
      activeIdx = -1;
   }

   private static final void layoutPile() {
      int swapped = 0;
      int index = 0;

      for(index = 0; index < 40; ++index) {
         pointCoords[index] = -1;
      }

      for(index = 0; index < 5; ++index) {
         sprites[index].setPosition(-1, -1);
      }

      if (countAvailableSlots() == 2) {
         // Masking with Integer.MAX_VALUE clears the sign bit so the modulo is never negative.
         // Two players left give 10..14 targets, three give 12..16 and more give 16..20. Index
         // 0 is one of them and 20 still fits the 20-entry halves.
         activeIdx = 10 + (random.nextInt() & Integer.MAX_VALUE) % 5;
      } else if (countAvailableSlots() == 3) {
         activeIdx = 12 + (random.nextInt() & Integer.MAX_VALUE) % 5;
      } else {
         activeIdx = 16 + (random.nextInt() & Integer.MAX_VALUE) % 5;
      }

      for(index = 1; index < activeIdx; ++index) {
         // These remainders are not masked and can be negative, so x falls in 25..215 and y in
         // 132..166 around the centre point (120, 149).
         pointCoords[index] = 120 + random.nextInt() % 96 + 0;
         pointCoords[20 + index] = 149 + random.nextInt() % 18;
      }

      int total = activeIdx;

      // Sort the y coordinates in ascending order.
      do {
         swapped = 0;

         for(index = 0; index < total - 1; ++index) {
            if (pointCoords[20 + index] > pointCoords[20 + index + 1]) {
               int temp = pointCoords[20 + index + 1];
               pointCoords[20 + index + 1] = pointCoords[20 + index];
               pointCoords[20 + index] = temp;
               swapped = 1;
            }
         }
      } while(swapped != 0);

      pointCoords[0] = 120;
      pointCoords[20] = 149;
      startEffect("/f1.png");
   }

   private static final void takeItem() {
      // The total of landed shots plus shots in flight is capped at takeLimit (3..5, set in
      // updatePileGame).
      if (activeCard + countActive() >= takeLimit) {
         return;
      }

      int first = 1;
      // Index 0 is the starting position. It may only be fired once it is the last target not yet
      // in flight.
      if (activeIdx - countActive() == 1) {
         first = 0;
      }

      for(int index = first; index < 20; ++index) {
         int targetX = pointCoords[index];
         int targetY = pointCoords[20 + index];
         // Empty slots hold -1, so the first slot with both coordinates positive is taken. Its
         // entry is cleared before a free sprite is looked for.
         if (targetX > 0 && targetY > 0) {
            pointCoords[index] = -1;
            pointCoords[20 + index] = -1;
            int slot = 0;
            while(slot < 5) {
               // A sprite parked at (-1, -1) is free. Only five shots can be in flight at once.
               if (sprites[slot].x != -1 && sprites[slot].y != -1) {
                  ++slot;
                  continue;
               }

               sprites[slot].setPosition(targetX, targetY);
               short destX = slotActors[activeSlot].x;
               short destY = slotActors[activeSlot].y;
               aimAt(sprites[slot], destX, destY, 500);
               return;
            }
         }
      }
   }

   private static final int countActive() {
      int active = 0;

      for(int index = 0; index < 5; ++index) {
         // This must use the same "not parked at (-1, -1)" test as takeItem and drawPileGame, or
         // counts and drawing drift apart.
         if (sprites[index].x != -1 || sprites[index].y != -1) {
            ++active;
         }
      }

      return active;
   }

   private static final void drawPileGame(Graphics g) {
      drawCheckers(g, 30, 30, 0, 16754331, 16737865);
      drawCarousel(g, false, false);
      int index;
      if (state == 5 && phase == 0) {
         drawPanel(g, 0, 67, 98, 105, 103);
         int startX = pointCoords[0];
         int startY = pointCoords[20] + 0;
         g.drawImage(groundImage, startX - 26, startY, 3);
         drawNumber(g, takeLimit, startX + 26, startY, 3, 0);
      }

      if (phase == 1) {
         g.setClip(0, 0, DEVICE_WIDTH, DEVICE_HEIGHT);
         int posX;
         if (activeIdx > 0) {
            for(index = 0; index < 20; ++index) {
               posX = pointCoords[index];
               int posY = pointCoords[20 + index];
               if (posX > 0 && posY > 0) {
                  g.drawImage(groundImage, posX, posY, 3);
                  player.drawAt(g, posX + 8, posY - 40);
               }
            }

            for(index = 0; index < 5; ++index) {
               if (sprites[index].x != -1 || sprites[index].y != -1) {
                  posX = sprites[index].x;
                  int posY = sprites[index].y;
                  g.drawImage(groundImage, posX, posY, 3);
                  player.drawAt(g, posX + 8, posY - 40);
               }
            }
         }

         drawButton(g, 120, 299, (byte)0, 33);
         drawTween(g, timerTween, 120, 285, 10, 1, 1);
      }

      if (activeIdx == 0) {
         int offset = 0;
         // The panel is pushed 25 px right when the target sits left of the centre column x = 120.
         if (slotActors[activeSlot].x < 120) {
            offset = 25;
         }

         drawEffect(g, slotActors[activeSlot].x + offset, slotActors[activeSlot].y);
      }

   }

   private static final void updatePileGame(long elapsed) {
      if (state == 2) {
         releaseAllTweens();
         timerTween = allocateCountdown(5);
         player.sprite.setFrame(5);
         player.sprite.start();
         if (animating) {
            layoutPile();
            animating = false;
            takeLimit = 3 + (random.nextInt() & Integer.MAX_VALUE) % 3;
         }

         phase = 0;
         phaseTimer = 0;
         activeCard = 0;
         layoutCarousel(baseAngle);

         for(int index = 0; index < playerCount; ++index) {
            if (!inPlay[index]) {
               prepareAnimation(playerCharacters[index], 4);
            }
         }
      }

      if (state != 9) {
         player.update(elapsed);
      }

      if (state == 5) {
         if (phase == 0) {
            // Elapsed time builds up in long arithmetic. Phase 1 starts only after more than 1000
            // ms have passed.
            phaseTimer = (int)(phaseTimer + elapsed);
            if (phaseTimer <= 1000) {
               return;
            }

            phase = 1;
         }

         if (phase == 1) {
            updateTween(timerTween, elapsed);
         }

         for(int index = 0; index < 5; ++index) {
            if (sprites[index].x != -1 || sprites[index].y != -1) {
               sprites[index].update(elapsed);
               // A shot lands once its y reaches or passes the target's y, on whichever side of y
               // = 149 the target lies. A target exactly at y = 149 matches neither branch.
               if (slotActors[activeSlot].y > 149 && sprites[index].y >= slotActors[activeSlot].y || slotActors[activeSlot].y < 149 && sprites[index].y <= slotActors[activeSlot].y) {
                  sprites[index].x = -1;
                  sprites[index].y = -1;
                  // Each landed shot adds one to activeCard and takes one from activeIdx, so
                  // activeIdx == 0 means every target has arrived.
                  ++activeCard;
                  --activeIdx;
               }
            }
         }

         if (activeIdx == 0) {
            // The first pass marks the hit and returns. Scoring waits until the effectActor
            // animation has stopped, on later frames.
            if (!slotSelected[activeSlot]) {
               prepareAnimation(playerCharacters[activeSlot], 4);
               slotSelected[activeSlot] = true;
               animating = true;
               GameCanvas.startVibrate(2000L);
               return;
            }

            if (!effectActor.sprite.isActive()) {
               if (countAvailableSlots() == 2) {
                  setSlotValue(activeSlot, pickBonusPoints());
                  eliminate(activeSlot);
                  byte partner;
                  setSlotValue(partner = nextInPlay(activeSlot), pickUnusedValue());
                  showSlotBannerAlt(partner, -1);
                  eliminate(partner);
               } else {
                  setSlotValue(activeSlot, pickBonusPoints());
                  showBanner(20, -1);
               }

               eliminate(activeSlot);
               state = 6;
               playSound(13);
               return;
            }

            updateEffect(elapsed);
            return;
         }

         if (tweenDone[timerTween]) {
            if (activeCard + countActive() > 0) {
               if (countActive() == 0) {
                  showBanner(46, -1);
                  state = 6;
                  return;
               }
            } else {
               // abs(nextInt % 2) is 0 or 1, so this fires 3 or 4 shots in one go.
               int shots = 3 + GameCanvas.abs(random.nextInt() % 2);
               if (shots > 5) {
                  shots = 5;
               }

               for(int shot = 0; shot < shots; ++shot) {
                  takeItem();
               }
            }
         } else {
            if (consumeKey(4) || consumeKey(5)) {
               takeItem();
            }

            // Once takeLimit shots have landed, the timer handle is released and flagged, which
            // moves this frame logic into the branch above.
            if (activeCard >= takeLimit) {
               releaseTween(timerTween);
               tweenDone[timerTween] = true;
            }
         }
      }

   }

   private static final void initBombGame(boolean load) {
      if (load) {
         loadImageSet(0);
         loadImageSet(1);
         GameCanvas.setProgress(10);
         byte[] pieceSet = new byte[]{0, 3, 4};
         int index;
         if (gameMode == 3) {
            createAnimations((byte)0, pieceSet);
            createAnimations((byte)1, pieceSet);
            createAnimations((byte)2, pieceSet);
            createAnimations((byte)3, pieceSet);
         } else {
            for(index = 0; index < playerCount; ++index) {
               createAnimations(playerCharacters[index], pieceSet);
            }
         }

         GameCanvas.setProgress(30);
         byte slots = playerCount;
         // Mode 3 always uses four slots, filled from cardArray rather than from playerCharacters.
         if (gameMode == 3 || playerCount == 3) {
            slots = 4;
         }

         initCarousel(slots, 120, 149, (short)135, (short)-1, true);
         GameCanvas.setProgress(50);
         System.gc();
         if (gameMode == 3) {
            addCarouselItem(cardArray[0]);
            addCarouselItem(cardArray[1]);
            addCarouselItem(cardArray[2]);
            addCarouselItem(cardArray[3]);
         } else {
            addAllCards();
         }

         GameCanvas.setProgress(70);
         player = Actor.obtainWithVariant(4, 1041, 0);
         cursor = Actor.obtainWithVariant(5, 1284, 0);
         GameCanvas.setProgress(80);
         loadMusic(13, "a13.mid");
         loadMusic(10, "a10.mid");
      }

      animating = true;
      activeCard = 1;
      if (gameMode == 3) {
         // Mode 3 starts slower, at 500, and is sped up in steps of 50 down to 300 as rounds are
         // won.
         moveDuration = 500;
      } else {
         moveDuration = 300;
      }

   }

   private static final int pickTargetSlot() {
      int seen = 0;
      // Picks the wanted-th slot that is loaded and not yet hit, counting from 1. If slotCount -
      // countSelectedSlots() is zero, % throws ArithmeticException.
      int wanted = 1 + GameCanvas.abs(random.nextInt() % (slotCount - countSelectedSlots()));

      for(int slot = 0; slot < slotCount; ++slot) {
         if (slotActors[slot] != null && !slotSelected[slot]) {
            ++seen;
            if (seen == wanted) {
               return slot;
            }
         }
      }

      // If fewer eligible slots exist than the draw asked for, it draws again. The recursion only
      // ends once a draw lands within the eligible count.
      return pickTargetSlot();
   }

   private static final int randomFuseTime() {
	   switch (gameMode){
	      case 1:
	    	  // Mode 1 gives 5..15, other modes give 3..15. The result is used as the timer length
	    	  // in updateBombGame.
	    	  return 5 + (random.nextInt() & Integer.MAX_VALUE) % 11;
	      default:
	          return 3 + (random.nextInt() & Integer.MAX_VALUE) % 13;
	   }
   }

   private static final int randomStayTime() {
	   switch (gameMode){
	      case 1:
		      // Mode 1 gives 2..5, other modes give 1..3.
		      return 2 + (random.nextInt() & Integer.MAX_VALUE) % 4;
	      default:
		      return 1 + (random.nextInt() & Integer.MAX_VALUE) % 3;
	   }
   }

   private static final void returnBomb() {
      // activeIdx is -1 when no target is engaged, so the piece reset is skipped then.
      if (activeIdx >= 0) {
         prepareAnimation(indexOfCard(slotActors[activeIdx]), 0);
      }

      aimAt(player, 120, 149, moveDuration);
      phase = 3;
      blinkTimer = -1;
      activeIdx = -1;
      // Phase 3 walks the player back to (120, 149). updateBombGame calls resetBomb once the centre
      // is reached or passed.
      activeShot = releaseTween(activeShot);
   }

   private static final void resetBomb() {
      player.setPosition(120, 149);
      player.speedX = 0;
      player.speedY = 0;
      phase = 0;
      shakeX = 0;
      shakeY = 0;
      startEffect("/f1.png");
   }

   private static final void drawBombGame(Graphics g) {
      drawCheckers(g, 80, 59, 0, 5329348, 7039981);
      drawCarousel(g, false, false);
      if (phase != 4) {
         player.drawAt(g, player.x + shakeX, player.y + shakeY);
         int cursorX = player.x + cursor.x + shakeX;
         int cursorY = player.y + cursor.y + shakeY - 40;
         cursor.drawAt(g, cursorX, cursorY);
      }

      drawPopups(g, 3, 2, 0);
      // frameCounter wraps at 700 ms, so the hit counts show for the first 350 ms of each cycle
      // and blink.
      if (state != 5 && gameMode != 3 && frameCounter <= 350) {
         int slot = slotCount;
         while(--slot >= 0) {
            if (slotActors[slot] != null && slotSelected[slot]) {
               drawNumber(g, penalties[findPlayerSlot(slotActors[slot])], slotActors[slot].x, slotActors[slot].y, 3, 1);
            }
         }
      }

      if (phase == 4) {
         drawEffect(g, player.x, player.y);
      }

   }

   private static final void updateBombGame(long elapsed) {
      if (state == 2) {
         releaseAllTweens();
         resetBomb();
         activeIdx = -1;
         phaseTimer = randomFuseTime();
         blinkTimer = -1;
         cursor.setPosition(0, 0);
         cursor.speedX = 0;
         cursor.speedY = 0;
         timerTween = allocateTween(0, false, 1, 1000, phaseTimer);
         activeShot = -1;
         player.sprite.setFrame(6);
         player.sprite.stop();
         cursor.sprite.setFrame(5);
         cursor.sprite.start();
         if (animating) {
            int slot = slotCount;
            while(--slot >= 0) {
               if (slotActors[slot] == null) {
                  continue;
               }

               slotSelected[slot] = false;
               prepareAnimation(indexOfCard(slotActors[slot]), 0);
            }

            animating = false;
         }

         // Mode 1 popups start here and step down by 5 per hit (see the hit branch below).
         if (gameMode == 1) {
            ammo = -5;
         }

         layoutCarousel(baseAngle);
      }

      frameCounter = (int)(frameCounter + elapsed);
      if (frameCounter > 700) {
         frameCounter = 0;
      }

      updatePopups(elapsed);
      cursor.sprite.advance(elapsed);
      if (state == 5) {
         if (activeShot >= 0) {
            updateTween(activeShot, elapsed);
         }

         // Sequence 7 is used right of centre and 6 left of it, switching as the player crosses x
         // = 120.
         if (player.sprite.frameIndex() == 6 && player.x > 120) {
            player.setSequence(7);
         } else if (player.sprite.frameIndex() == 7 && player.x <= 120) {
            player.setSequence(6);
         }

         if (!player.sprite.isActive() && phaseTimer - tweenValues[timerTween] <= 4) {
            player.sprite.start();
         }

         player.update(elapsed);
         if (phase == 1 && (consumeKey(4) || consumeKey(5))) {
            if (gameMode == 1) {
               activeSlot = findPlayerSlot(slotActors[activeIdx]);
               setSlotValue(activeSlot, ammo);
               addPopup(ammo, slotActors[activeIdx].x, slotActors[activeIdx].y);
               // The step stops once |ammo - 5| reaches 100. Starting from -5, the value goes -10,
               // -15, ... and stops at -95.
               if (GameCanvas.abs(ammo - 5) < 100) {
                  ammo -= 5;
               }
            } else if (gameMode == 3 && (activeIdx == 0 || activeIdx == 1)) {
               addSlotValue(activeSlot, -25);
               addPopup(-25, slotActors[activeIdx].x, slotActors[activeIdx].y);
            }

            returnBomb();
         }

         if (phase == 0) {
            if (activeShot >= 0) {
               updateTween(activeShot, elapsed);
            }

            if (blinkTimer == -1) {
               // abs() of the remainder gives a fresh shake delay of 0..499. The value -1 marks
               // that a new delay is needed.
               blinkTimer = GameCanvas.abs(random.nextInt() % 500);
               activeShot = releaseTween(activeShot);
               activeShot = allocateTween(0, false, 1000, 1000, blinkTimer);
            }

            if (activeShot >= 0) {
               shakeX = random.nextInt() % 5;
               shakeY = random.nextInt() % 5;
            }

            if (activeShot >= 0 && tweenDone[activeShot]) {
               shakeX = 0;
               shakeY = 0;
               blinkTimer = -1;
               resetBomb();
               activeIdx = pickTargetSlot();
               int targetX;
               // The player stops 10 px short of the target on the side facing the centre (x =
               // 120). Phase 2 later repeats this offset when it snaps into place.
               if ((targetX = slotActors[activeIdx].x) > 120) {
                  targetX -= 10;
               } else {
                  targetX += 10;
               }

               short targetY = slotActors[activeIdx].y;
               aimAt(player, targetX, targetY, moveDuration);
               prepareAnimation(indexOfCard(slotActors[activeIdx]), 3);
               phase = 2;
            }
         } else if (phase == 2) {
            // Arrival is checked on y alone, the same way shots land in updatePileGame. A target at y
            // = 149 never ends phase 2.
            if (slotActors[activeIdx].y > 149 && player.y >= slotActors[activeIdx].y || slotActors[activeIdx].y < 149 && player.y <= slotActors[activeIdx].y) {
               phase = 1;
               player.speedX = 0;
               player.speedY = 0;
               player.x = slotActors[activeIdx].x;
               if (player.x > 120) {
                  player.x -= 10;
               } else {
                  player.x += 10;
               }

               player.y = slotActors[activeIdx].y;
               blinkTimer = randomStayTime();
               activeShot = releaseTween(activeShot);
               // A short second timer (1..5 from randomStayTime) gives the player that long to
               // press confirm. If it expires first, the branch below runs returnBomb.
               activeShot = allocateCountdown(blinkTimer);
            }
         } else if (phase == 1) {
            if (timerTween >= 0) {
               updateTween(timerTween, elapsed);
            }

            // The cursor's y grows toward 24 as time runs. For example, with phaseTimer 10 and
            // tweenValues[timerTween] 4 it is 24 - 5 * 24 / 10 = 12. The clamp covers a negative elapsed
            // term.
            cursor.y = (short)(24 - (phaseTimer - (tweenValues[timerTween] + 1)) * 24 / phaseTimer);
            if (cursor.y > 24) {
               cursor.y = 24;
            }

            if (activeShot >= 0 && tweenDone[activeShot]) {
               returnBomb();
            } else if (tweenDone[timerTween]) {
               player.speedX = 0;
               player.speedY = 0;
               phase = 4;
               GameCanvas.startVibrate(2000L);
               prepareAnimation(indexOfCard(slotActors[activeIdx]), 4);
               slotSelected[activeIdx] = true;
            }
         } else if (phase == 4) {
            updateEffect(elapsed);
            if (!effectActor.sprite.isActive()) {
               if (gameMode == 3) {
                  // In mode 3, cards 0 and 1 end the round. Other cards score 150 and go on.
                  if (slotActors[activeIdx] == cardArray[0] || slotActors[activeIdx] == cardArray[1]) {
                     showBanner(20, -1);
                     eliminate(activeSlot);
                     playSound(13);
                     state = 6;
                     return;
                  }

                  addSlotValue(activeSlot, 150);
                  addPopup(150, slotActors[activeIdx].x, slotActors[activeIdx].y);
                  // Each speed-up takes 50 ms off the move time with a floor of 300. Mode 3 starts
                  // at 500, so activeCard 2..4 gives 450, 400 and 350. The fifth clears the slot
                  // instead.
                  if (countSelectedSlots() == 2) {
                     ++activeCard;
                     if (activeCard <= 4) {
                        moveDuration -= 50;
                        moveDuration = moveDuration < 300 ? 300 : moveDuration;
                        animating = true;
                        showBanner(19, -1);
                     } else {
                        eliminate(activeSlot);
                     }
                  } else if (slotActors[activeIdx] == cardArray[2]) {
                     showBanner(23, -1);
                  } else {
                     showBanner(24, -1);
                  }

                  playSound(10);
               } else {
                  // Only mode 1 scores here. Other modes stay in phase 4 without changing state.
                  if (gameMode != 1) {
                     return;
                  }

                  activeSlot = findPlayerSlot(slotActors[activeIdx]);
                  if (countAvailableSlots() == 2) {
                     setSlotValue(activeSlot, pickBonusPoints());
                     eliminate(activeSlot);
                     activeSlot = nextInPlay(activeSlot);
                     penalties[activeSlot] = 0;
                     setSlotValue(activeSlot, pickUnusedValue());
                     showSlotBannerAlt(activeSlot, -1);
                  } else {
                     setSlotValue(activeSlot, pickBonusPoints());
                     showSlotBanner(activeSlot, -1);
                  }

                  playSound(13);
                  eliminate(activeSlot);

                  for(byte slot = 0; slot < playerCount; ++slot) {
                     if (inPlay[slot]) {
                        roundResults[slot] = 0L;
                        penalties[slot] = 0;
                     }
                  }
               }

               state = 6;
            }
         } else if (phase == 3) {
            int dx = 120 - player.x;
            int dy = 149 - player.y;
            // The return ends when the player is level with the centre on either axis, or when its
            // speed points away from the centre (it has overshot).
            if (dx == 0 || dy == 0 || player.speedX > 0 && dx < 0 || player.speedX < 0 && dx > 0 || player.speedY > 0 && dy < 0 || player.speedY < 0 && dy > 0) {
               resetBomb();
            }
         }

      }
   }

   private static final void initReflexGame(boolean load) {
      if (load) {
         loadImageSet(0);
         player = Actor.obtainWithVariant(4, 1042, 0);
         cursor = Actor.obtainWithVariant(5, 1285, 0);
         GameCanvas.setProgress(20);
         if (gameMode == 1) {
            initCarousel(playerCount, 120, 149, (short)-90, (short)79, true);
            captionId = 58;
            GameCanvas.setProgress(60);
            addAllCards();
         }

         System.gc();
         loadMusic(10, "a10.mid");
         loadMusic(13, "a13.mid");
      }

      hintX = 120;
      hintY = 149;
      imageX = 120;
      imageY = 197;
      shakeY = 0;
      shakeX = 0;
      menuReady = false;
   }

   private static final int randomSignalTime() {
      switch(gameMode) {
      case 0:
         // Every mode gives 1..10.
         return 1 + (random.nextInt() & Integer.MAX_VALUE) % 10;
      case 1:
         return 1 + (random.nextInt() & Integer.MAX_VALUE) % 10;
      case 2:
         return 1 + (random.nextInt() & Integer.MAX_VALUE) % 10;
      default:
         return 1 + (random.nextInt() & Integer.MAX_VALUE) % 10;
      }
   }

    public static boolean vibrating;
    private static int signalTime;
    private static int pauseTimer;
    private static int cooldown;
    public static int scrollSpeed;
    private static int windSpeed;
    private static int baseSpeed;
    private static int mainTimer;
    private static int pointsTimer;
    private static int messageTimer;
    private static byte[] pickedLanes;
    private static byte[][] lanePicks;
    private static int startY;
    private static int[] targetYs;
    private static byte[] laneCards;
    private static int phaseTime;
    private static int moveStartY;
    private static int maxSpriteHeight;
    private static boolean[] activeFlags;
    private static int elapsedLeft2;
    private static int baseY2;
    private static Image[][] edgeTiles;
    public static boolean countdownStarted;

    /**
     * This gives the starting ammo for the round. Mode 1 asks pickUnusedValue, and mode 3
     * gets 850.
     */
    private static final int getStartPoints() {
        switch (gameMode) {
            case 0: {
                return 1000;
            }
            case 1: {
                return GameEngine.pickUnusedValue();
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
    private static final void startPointsTimer() {
        switch (gameMode) {
            case 0: {
                pointsTimer = GameEngine.allocateTween(ammo, true, 50, 1, 0);
                break;
            }
            case 2: {
                pointsTimer = GameEngine.allocateTween(ammo, true, 50, 1, 0);
                break;
            }
            case 3: {
                pointsTimer = GameEngine.allocateTween(ammo, true, 25, 1, 0);
                break;
            }
        }
    }

    private static final void drawReflexGame(Graphics graphics) {
        GameEngine.drawCheckers(graphics, 80, 59, 0, 16751848, 16747488);
        if (state != 8) {
            player.drawAt(graphics, imageX + shakeX, imageY + shakeY);
            if (animating) {
                if (cursor != null) {
                    cursor.drawAt(graphics, imageX, imageY);
                }
                if (pointsTimer >= 0) {
                    // While animating, ammo mirrors the points timer. Reaching 0 ends the round in
                    // updateReflexGame.
                    ammo = tweenValues[pointsTimer];
                }
                GameEngine.drawNumber(graphics, ammo, hintX, hintY, 33, 0);
            }
        }
    }

    private static final void updateReflexGame(long delta) {
        if (state == 5 && (GameEngine.consumeKey(4) || GameEngine.consumeKey(5))) {
            GameEngine.stopMusic();
            GameCanvas.stopVibrate();
            // Mode 1 waits in state 8 under the left/right key map until rotationState 3 is confirmed
            // with flag 4 or 5.
            if (gameMode == 1) {
                keepLayout = true;
                state = 8;
                GameCanvas.setKeyMap(leftRightKeyMap);
                leftRightKeysInUse = true;
                return;
            }
            GameEngine.eliminate(activeSlot);
            if (animating) {
                if (gameMode == 2) {
                    GameEngine.setTeamValue(activeTeam, ammo);
                } else {
                    GameEngine.setSlotValue(activeSlot, ammo);
                }
                GameEngine.playSound(10);
            } else {
                GameEngine.playSound(13);
            }
            if (GameEngine.countAvailableSlots() > 0) {
                GameEngine.showBanner(46, -1);
            }
            state = 6;
            return;
        }
        if (state == 8) {
            if (rotationState == 3 && (GameEngine.consumeKey(5) || GameEngine.consumeKey(4))) {
                GameCanvas.setKeyMap(menuKeyMap);
                leftRightKeysInUse = false;
                keepLayout = false;
                GameCanvas.stopVibrate();
                activeSlot = GameEngine.findPlayerSlot(slotActors[currentSlot]);
                if (animating) {
                    GameEngine.playSound(10);
                    GameEngine.setSlotValue(activeSlot, ammo);
                    GameEngine.showSlotBannerAlt(activeSlot, -1);
                    if (GameEngine.countAvailableSlots() == 2) {
                        GameEngine.eliminate(activeSlot);
                        activeSlot = GameEngine.nextInPlay(activeSlot);
                        GameEngine.setSlotValue(activeSlot, GameEngine.pickBonusPoints());
                    }
                } else {
                    GameEngine.playSound(13);
                    GameEngine.setSlotValue(activeSlot, GameEngine.pickBonusPoints());
                    if (GameEngine.countAvailableSlots() > 2) {
                        GameEngine.showSlotBanner(activeSlot, -1);
                    } else {
                        GameEngine.eliminate(activeSlot);
                        activeSlot = GameEngine.nextInPlay(activeSlot);
                        GameEngine.setSlotValue(activeSlot, ammo);
                        GameEngine.showSlotBannerAlt(activeSlot, -1);
                    }
                }
                GameEngine.removeCarouselItem(slotActors[currentSlot]);
                GameEngine.eliminate(activeSlot);
                state = 6;
                return;
            }
        }
        if (state == 2) {
            animating = false;
            GameEngine.releaseAllTweens();
            mainTimer = -1;
            pointsTimer = -1;
            vibrating = false;
            pauseTimer = 0;
            dying = true;
            animating2 = false;
            // sometimes pick a second at which the round pauses
            if ((gameMode == 3 || gameMode == 0) && signalTime > 1 && GameCanvas.abs(random.nextInt() % 100) <= 30) {
                // This uses signalTime from the previous round, because the next line replaces it
                // afterwards. abs of a remainder gives 0..signalTime-2, so a limit of 5 yields
                // 0..3. A result of 0 means no pause, because the pause check needs pauseTimer > 0.
                pauseTimer = GameCanvas.abs(random.nextInt() % (signalTime - 1));
            }
            signalTime = GameEngine.randomSignalTime();
            // tweenValues[mainTimer] is read as whole seconds elapsed, compared with signalTime.
            mainTimer = GameEngine.allocateTween(0, false, 1, 1000, signalTime);
            ammo = GameEngine.getStartPoints();
            GameEngine.startPointsTimer();
            player.sprite.setSequence(8);
            cursor.sprite.setSequence(6);
            if (gameMode == 1) {
                GameEngine.layoutCarousel(baseAngle);
            }
        }
        if (state == 5) {
            if (!vibrating && !animating2 && (onePlayer == 1 && gameMode == 3 || onePlayer == 0 && gameMode == 0 || onePlayer == 0 && gameMode == 1)) {
                // The argument is the remaining round time in milliseconds, since
                // tweenValues[mainTimer] counts seconds. For example, a limit of 7 with 2 elapsed
                // gives 5000. This runs only for the listed onePlayer and mode pairs, and never
                // while input is locked or the round is paused.
                GameCanvas.startVibrate(1000 * (signalTime - tweenValues[mainTimer]));
            }
            GameEngine.updateTween(mainTimer, delta);
            if (dying) {
                // The remainder of 5 gives a shake of -4..4 pixels in each axis.
                shakeX = random.nextInt() % 5;
                shakeY = random.nextInt() % 5;
            } else {
                shakeX = 0;
                shakeY = 0;
            }
            if (!animating) {
                // The round pauses once, when the second counter equals pauseTimer.
                if (!animating2 && pauseTimer > 0 && tweenValues[mainTimer] == pauseTimer) {
                    animating2 = true;
                    dying = false;
                    player.sprite.stop();
                    GameCanvas.stopVibrate();
                }
                // The pause lasts until the counter reaches pauseTimer + 1. For example, with
                // pauseTimer 3 it pauses at 3 and resumes at 4, because 4000 - 500 = 3500 > 3000.
                if (animating2 && tweenValues[mainTimer] * 1000 - 500 > pauseTimer * 1000) {
                    animating2 = false;
                    pauseTimer = 0;
                    dying = true;
                    player.sprite.start();
                    player.sprite.setSequence(8);
                }
                // The finished timer stops the round only outside a pause.
                if (!animating2 && tweenDone[mainTimer]) {
                    GameCanvas.stopVibrate();
                    animating = true;
                    player.sprite.stop();
                    player.sprite.setStopAtEnd(true);
                    cursor.sprite.play();
                    dying = false;
                }
            }
            if (animating) {
                // hintY moves up 2 pixels per update and stops at 98 or below.
                if (hintY > 98) {
                    hintY -= 2;
                }
                if (pointsTimer >= 0) {
                    GameEngine.updateTween(pointsTimer, delta);
                }
                player.update(delta);
                cursor.update(delta);
                if (ammo == 0) {
                    // Running out of ammo ends the round with outcome 13.
                    GameEngine.eliminate(activeSlot);
                    if (gameMode == 0 && GameEngine.countAvailableSlots() > 0) {
                        GameEngine.showBanner(20, -1);
                    }
                    if (gameMode == 2 && GameEngine.countAvailableSlots() > 0) {
                        GameEngine.showBanner(50, -1);
                    }
                    GameEngine.playSound(13);
                    state = 6;
                    return;
                }
            }
            if (animating2) {
                player.update(delta);
            }
        }
    }

    private static final void loadRouletteSprites() {
        pointCoords = new int[8];
        for (int i = 0; i < 4; ++i) {
            // Animations are stored under the card id from laneCards. Variant 6 goes to index 1
            // and variant 5 to index 2, and updateRaceGame relies on index 2.
            GameEngine.animations[GameEngine.laneCards[i]][1] = Actor.obtainSprite(2, 512 + GameEngine.laneCards[i], 6);
            animations[GameEngine.laneCards[i]][2] = Actor.obtainSprite(2, 512 + GameEngine.laneCards[i], 5);
            // The progress steps are 70 + 30/(5 - i): 76, 77, 80, 85.
            GameCanvas.setProgress(70 + 30 / (4 - i + 1));
        }
    }

    private static final void initRaceGame() {
        GameCanvas.setProgress(10);
        GameEngine.loadImageSet(1);
        GameCanvas.setProgress(20);
        GameEngine.pickedLanes = new byte[4];
        GameEngine.activeFlags = new boolean[4];
        // -1 marks an empty place. addLanePick and both drawing loops stop at the first -1.
        GameEngine.lanePicks = new byte[4][4];
        for (int i = 0; i < 4; ++i) {
            int i3 = 0;
            while (i3 < 4) {
                GameEngine.lanePicks[i][i3] = -1;
                ++i3;
            }
        }
        GameEngine.dying = false;
        GameEngine.animating2 = false;
        GameEngine.initLaneCards();
        GameCanvas.setProgress(30);
        GameEngine.loadEdgeTiles();
        GameCanvas.setProgress(40);
        for (int i4 = 0; i4 < playerCount; ++i4) {
            GameEngine.roundResults[i4] = -1L;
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
        GameCanvas.setProgress(50);
        try {
            // A failed load is ignored and progress stays at 50 until loadRouletteSprites.
            groundImage = Image.createImage("/h4.png");
            GameCanvas.setProgress(60);
        } catch (Exception exception) {
        }
        System.gc();
        GameEngine.loadRouletteSprites();
    }

    /**
     * The first playerCount places copy playerCharacters, so playerCount must not exceed 4 or the length of
     * playerCharacters. The result is a permutation of 0..3 only if those entries are distinct and in
     * range.
     */
    private static final void initLaneCards() {
        GameEngine.laneCards = new byte[4];
        int place = 0;
        while (place < playerCount) {
            laneCards[place] = playerCharacters[place];
            ++place;
        }
        // fill the remaining places with indices not used yet
        while (place < 4) {
            int candidate = 0;
            while (candidate < 4) {
                int taken = 0;
                for (int i6 = 0; i6 < place; ++i6) {
                    if (laneCards[i6] != candidate) continue;
                    taken = 1;
                }
                if (taken == 0) {
                    laneCards[place] = (byte) candidate;
                }
                ++candidate;
            }
            ++place;
        }
    }

    private static final void loadEdgeTiles() {
        GameEngine.edgeTiles = new Image[1][4];
        GameEngine.edgeTiles[0][0] = GameCanvas.loadImage((short) 25088, (byte) -1, null);
        GameEngine.edgeTiles[0][1] = GameCanvas.loadImage((short) 25092, (byte) -1, null);
        GameEngine.edgeTiles[0][2] = GameCanvas.loadImage((short) 25096, (byte) -1, null);
        GameEngine.edgeTiles[0][3] = GameCanvas.loadImage((short) 25099, (byte) -1, null);
    }

    private static final void updateRaceGame(long delta) {
        int i;
        if (!animating2) {
            phaseTime = (int)(phaseTime + delta);
        }
        switch (state) {
            case 2: {
                activeCard = -1;
                for (i = 0; i < 4; ++i) {
                    GameEngine.initSprite(i);
                }
                mainTimer = GameEngine.allocateCountdown(5);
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
                                pauseTimer = (int)(pauseTimer + delta);
                                if (GameEngine.tweenDone[mainTimer] || GameEngine.consumeKey(5) || GameEngine.consumeKey(4)) {
                                    GameEngine.cardArray[GameEngine.laneCards[activeCard]].sprite = animations[GameEngine.laneCards[activeCard]][2];
                                    Actor.setVariant(GameEngine.cardArray[GameEngine.laneCards[activeCard]], 5);
                                    GameEngine.cardArray[GameEngine.laneCards[activeCard]].sprite.setSequence(11 + GameEngine.laneCards[activeCard]);
                                    GameEngine.cardArray[GameEngine.laneCards[activeCard]].sprite.setStopAtEnd(true);
                                    GameEngine.cardArray[GameEngine.laneCards[activeCard]].sprite.stop();
                                    // This records the chosen card for the active slot.
                                    GameEngine.pickedLanes[activeSlot] = (byte) activeCard;
                                    subState = 2;
                                    break;
                                }
                                GameEngine.updateTween(mainTimer, delta);
                                if (pauseTimer < 500) break;
                                GameEngine.pickRandomCard();
                                pauseTimer = 0;
                                break;
                            }
                            case 2: {
                                GameEngine.cardArray[GameEngine.laneCards[activeCard]].update(delta);
                                GameEngine.eliminate(activeSlot);
                                boolean noneRevealed = true;
                                // noneRevealed stays true only if no card is revealed. Any revealed card
                                // ends the round with state 6 once the animation stops.
                                for (int i3 = 0; i3 < playerCount; ++i3) {
                                    if (!GameEngine.inPlay[i3]) continue;
                                    noneRevealed = false;
                                }
                                if (GameEngine.cardArray[GameEngine.laneCards[activeCard]].sprite.isActive()) break;
                                GameEngine.releaseTween(mainTimer);
                                if (!noneRevealed) {
                                    dying = false;
                                    state = 6;
                                    break;
                                }
                                for (int i4 = playerCount; i4 < 4; ++i4) {
                                    // The & Integer.MAX_VALUE keeps the value non-negative before
                                    // % 4, giving 0..3.
                                    int n = 0 + (random.nextInt() & Integer.MAX_VALUE) % 4;
                                    GameEngine.pickedLanes[i4] = (byte) n;
                                }
                                phaseTime = 0;
                                GameEngine.initSprite(activeCard);
                                subState = 3;
                                break;
                            }
                            case 3: {
                                // phaseTime was already advanced at the top of updateRaceGame
                                // unless animating2, so here it grows by 2*delta per update in that
                                // case.
                                phaseTime = (int)(phaseTime + delta);
                                // After 2000 units of phaseTime, phase 2 starts at subState 3.
                                if (phaseTime >= 2000) {
                                    GameEngine.countdownStarted = false;
                                    GameEngine.releaseRoulette();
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
                                    mainTimer = GameEngine.allocateTween(4, true, 1, 1000, 0);
                                    GameEngine.dying = true;
                                    GameEngine.countdownStarted = true;
                                    break;
                                }
                                GameEngine.updateTween(mainTimer, delta);
                                if (!GameEngine.tweenDone[mainTimer]) break;
                                messageTimer = GameEngine.allocateCountdown(2);
                                GameEngine.cooldown = 0;
                                subState = 4;
                                phaseTime = 0;
                                break;
                            }
                            case 4: {
                                GameEngine.cooldown = (int)(GameEngine.cooldown + delta);
                                if (!GameEngine.tweenDone[messageTimer]) {
                                    GameEngine.updateTween(messageTimer, delta);
                                }
                                // The wrap at 200 matches the spacing of the two track lines drawn
                                // in drawTrack.
                                GameEngine.imageY = (GameEngine.imageY + GameEngine.scrollSpeed) % 200;
                                for (i = 0; i < 4; ++i) {
                                    // This interpolates linearly over 2500 ms. For example, with
                                    // startY 0, targetYs 100 and phaseTime 1250 the result is 50.
                                    // The subtraction is done in long and the difference is cast
                                    // back to int before the multiply.
                                    GameEngine.pointCoords[2 * i + 1] = GameEngine.startY + (GameEngine.phaseTime * (GameEngine.targetYs[i] - GameEngine.startY)) / 2500;
                                    GameEngine.cardArray[GameEngine.laneCards[i]].setPosition(GameEngine.pointCoords[2 * i], GameEngine.pointCoords[2 * i + 1]);
                                }
                                if (GameEngine.phaseTime < 2500) break;
                                subState = 5;
                                phaseTime = 0;
                                break;
                            }
                            case 5: {
                                GameEngine.cooldown = (int)(GameEngine.cooldown + delta);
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
                                GameEngine.pointCoords[2 * GameEngine.pickedLanes[GameEngine.turnIndex] + 1] = GameEngine.moveStartY + (GameEngine.phaseTime * (GameEngine.targetYs[GameEngine.pickedLanes[GameEngine.turnIndex]] - GameEngine.moveStartY)) / 2500;
                                GameEngine.cardArray[GameEngine.laneCards[GameEngine.pickedLanes[GameEngine.turnIndex]]].setPosition(GameEngine.pointCoords[2 * GameEngine.pickedLanes[GameEngine.turnIndex]], GameEngine.pointCoords[2 * GameEngine.pickedLanes[GameEngine.turnIndex] + 1]);
                                break;
                            }
                            case 6: {
                                GameEngine.cooldown = (int)(GameEngine.cooldown + delta);
                                if (!GameEngine.dying) {
                                    GameEngine.imageY = (GameEngine.imageY + GameEngine.scrollSpeed) % 200;
                                    // This is true when the next step plus textAscent + 3 would
                                    // carry imageY past 200. dying is then set, and the next step waits
                                    // for imageY itself to wrap before subState 7.
                                    if ((GameEngine.imageY + GameEngine.scrollSpeed + GameEngine.textAscent + 3) % 200 < GameEngine.imageY) {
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
                                GameEngine.cooldown = (int)(GameEngine.cooldown + delta);
                                // There is no modulo here. imageY keeps growing past 200 until it
                                // reaches hintY.
                                GameEngine.imageY += GameEngine.scrollSpeed;
                                GameEngine.slideCards();
                                if (GameEngine.imageY < GameEngine.hintY) break;
                                subState = 8;
                                break;
                            }
                            case 8: {
                                GameEngine.cooldown = (int)(GameEngine.cooldown + delta);
                                // This waits until advanceSlots reports completion, then starts
                                // the turn display at turn 0.
                                if (!GameEngine.advanceSlots()) break;
                                GameEngine.turnIndex = 0;
                                GameEngine.addLanePick();
                                // The turn's own card gets animation 3 only when its slot holds a
                                // different card.
                                if (GameEngine.laneCards[GameEngine.pickedLanes[GameEngine.turnIndex]] != GameEngine.laneCards[GameEngine.turnIndex]) {
                                    GameEngine.setSpriteAnim(GameEngine.laneCards[GameEngine.turnIndex], 3);
                                }
                                GameEngine.setSpriteAnim(GameEngine.laneCards[GameEngine.pickedLanes[GameEngine.turnIndex]], 2);
                                phaseTime = 0;
                                GameEngine.stopMusic();
                                subState = 9;
                                break;
                            }
                            case 9: {
                                if (!animating2) {
                                    // After turn 3, animating2 is set before turnIndex becomes 4,
                                    // so drawPlacedCards short-circuits on animating2 and
                                    // drawRaceGame skips drawPickedCard; neither then reads
                                    // pickedLanes[4], which would be out of range.
                                    if (phaseTime >= 3200) {
                                        phaseTime = 0;
                                        if (turnIndex == 3) {
                                            animating2 = true;
                                            turnIndex++;
                                            state = 6;
                                            break;
                                        }
                                        GameEngine.setSpriteAnim(laneCards[turnIndex], 1);
                                        GameEngine.setSpriteAnim(laneCards[pickedLanes[turnIndex]], 1);
                                        turnIndex++;
                                        GameEngine.setSpriteAnim(laneCards[turnIndex], 3);
                                        GameEngine.setSpriteAnim(laneCards[pickedLanes[turnIndex]], 2);
                                        GameEngine.addLanePick();
                                        break;
                                    }
                                    // During the first 1200 ms the turn's card bobs by 1 pixel
                                    // every 200 ms, unless it already sits in its own slot.
                                    if (phaseTime <= 1200) {
                                        if (laneCards[pickedLanes[turnIndex]] == laneCards[turnIndex]) break;
                                        if ((phaseTime / 200) % 2 == 0) {
                                            GameEngine.cardArray[laneCards[turnIndex]].setPosition(GameEngine.pointCoords[2 * turnIndex], GameEngine.pointCoords[2 * turnIndex + 1] + 1);
                                            break;
                                        }
                                        GameEngine.cardArray[laneCards[turnIndex]].setPosition(GameEngine.pointCoords[2 * turnIndex], GameEngine.pointCoords[2 * turnIndex + 1]);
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
        for (int i = 0; i < 4; ++i) {
            if (!activeFlags[i]) {
                allPicked = false;
            }
        }
        if (allPicked) {
            for (int i = 0; i < 4; ++i) {
                activeFlags[i] = false;
            }
        }
        // a random player other than the previous one, not yet picked since the last reset
        do {
            activeCard = 0 + (random.nextInt() & Integer.MAX_VALUE) % 4;
        } while (previous == activeCard || activeFlags[activeCard]);
        activeFlags[activeCard] = true;
    }

    private static final void addLanePick() {
        int i;
        // first free place in the stack of the current turn's slot
        for (i = 0; lanePicks[pickedLanes[turnIndex]][i] != -1; ++i) {
        }
        lanePicks[pickedLanes[turnIndex]][i] = (byte) turnIndex;
    }

    private static final void slideCards() {
        for (int i = 0; i < 4; ++i) {
            // players may not stay above the scrolling line
            int minY = imageY - 2 - textAscent - 6 - maxSpriteHeight / 2;
            if (pointCoords[2 * i + 1] < minY) {
                GameEngine.setSpriteAnim(laneCards[i], 1);
                pointCoords[2 * i + 1] = minY;
                cardArray[laneCards[i]].setPosition(pointCoords[2 * i], pointCoords[2 * i + 1]);
                GameEngine.assignTimeslot(i);
            }
        }
    }

    private static final void releaseRaceGame() {
        GameEngine.releaseRoulette();
        GameEngine.releaseRaceSprites();
        GameEngine.pickedLanes = null;
        GameEngine.lanePicks = null;
        for (int i = 0; i < 4; ++i) {
            // This restores the image id 512 + id that loadRouletteSprites used when obtaining these
            // sprites.
            GameEngine.cardArray[GameEngine.laneCards[i]].typeId = 512 + GameEngine.laneCards[i];
        }
        GameEngine.laneCards = null;
        GameEngine.releaseTiles();
    }

    private static final void drawBase(Graphics graphics) {
        GameEngine.drawCheckers(graphics, 120, 149, 0, 9100873, 2539340);
        for (int i = 0; i < 4; ++i) {
            GameEngine.drawAligned(graphics, GameEngine.cardArray[GameEngine.laneCards[i]], 5, 4);
        }
    }

    private static final void drawRouletteMarker(Graphics graphics) {
        GameEngine.player.drawAt(graphics, pointCoords[2 * activeCard] + 0, pointCoords[2 * activeCard + 1] + 50);
    }

    private static final void drawTrack(Graphics graphics) {
        graphics.setClip(0, 0, DEVICE_WIDTH, DEVICE_HEIGHT);
        // The five lane lines are offsetX apart and centred in 240. For example, offsetX 40 gives
        // a start of 40, with lines from 40 to 200.
        int firstLineX = (240 - GameEngine.offsetX * 4) / 2;
        graphics.setColor(12085019);
        graphics.fillRect(25, 0, 215, 299);
        graphics.setColor(16777215);
        int i4 = 0;
        while (i4 < 5) {
            graphics.fillRect(firstLineX + i4 * GameEngine.offsetX - 2, 0, 4, 299);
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
        GameEngine.drawTiledStrip(graphics, 0, i4, edgeTiles, 1);
        GameEngine.drawTiledStrip(graphics, 215, i4, edgeTiles, 1);
        if (subState == 8 || subState == 9 || subState == 7) {
            GameEngine.drawLabels(graphics);
        }
        int i5 = 0;
        while (i5 < 4) {
            GameEngine.drawAligned(graphics, GameEngine.cardArray[GameEngine.laneCards[i5]], 5, 4);
            ++i5;
        }
    }

    private static final void drawLabels(Graphics graphics) {
        for (int i3 = 0; i3 < 4; ++i3) {
            GameCanvas.drawNumber(graphics, i3 + 1, GameEngine.pointCoords[2 * i3], GameEngine.imageY - 2 - 3, 33);
        }
        GameCanvas.drawText(graphics, GameCanvas.decodeLine(110), 120, GameEngine.imageY + 2 + 3, 17);
    }

    private static final void drawPickedCard(Graphics graphics) {
        int topEntry;
        // This finds the first empty place. After the decrement, topEntry is the top filled entry. At
        // least one entry exists, because addLanePick runs before subState 9 is drawn.
        for (topEntry = 0; topEntry < 4 && GameEngine.lanePicks[GameEngine.pickedLanes[turnIndex]][topEntry] != -1; ++topEntry) {
        }
        --topEntry;
        // This is drawn only for phaseTime 1200..3200. (phaseTime - 1200) / 500 switches every
        // half second: 1200..1699 shows the player, 1700..2199 shows groundImage, and so on.
        if (((GameEngine.phaseTime - 1200) / 500) % 2 == 0) {
            GameEngine.player.drawAt(graphics, GameEngine.pointCoords[2 * GameEngine.pickedLanes[turnIndex]] - 0, GameEngine.pointCoords[2 * GameEngine.pickedLanes[turnIndex] + 1] - 3 - maxSpriteHeight / 2 - (3 + groundImage.getHeight()) * topEntry - groundImage.getHeight() / 2 - -42);
            GameCanvas.drawNumber(graphics, GameEngine.lanePicks[GameEngine.pickedLanes[turnIndex]][topEntry] + 1, GameEngine.pointCoords[2 * GameEngine.pickedLanes[turnIndex]], GameEngine.pointCoords[2 * GameEngine.pickedLanes[turnIndex] + 1] - 3 - maxSpriteHeight / 2 - (3 + groundImage.getHeight()) * topEntry - groundImage.getHeight() / 2 + 0, 3);
        } else {
            graphics.drawImage(groundImage, GameEngine.pointCoords[2 * GameEngine.pickedLanes[turnIndex]], GameEngine.pointCoords[2 * GameEngine.pickedLanes[turnIndex] + 1] - 3 - maxSpriteHeight / 2 - (3 + groundImage.getHeight()) * topEntry - groundImage.getHeight() / 2, 3);
            GameCanvas.drawNumber(graphics, GameEngine.lanePicks[GameEngine.pickedLanes[turnIndex]][topEntry] + 1, GameEngine.pointCoords[2 * GameEngine.pickedLanes[turnIndex]], GameEngine.pointCoords[2 * GameEngine.pickedLanes[turnIndex] + 1] - 3 - maxSpriteHeight / 2 - (3 + groundImage.getHeight()) * topEntry - groundImage.getHeight() / 2 + 0, 3);
        }
    }

    private static final void drawPlacedCards(Graphics graphics) {
        for (int i = 0; i < 4; ++i) {
            for (int i3 = 0; i3 < 4 && GameEngine.lanePicks[i][i3] != -1; ++i3) {
                // The top entry of the current turn's slot is skipped here, because drawPickedCard
                // draws it blinking. The i3 != 3 test keeps lanePicks[i][i3 + 1] inside the
                // 4-place row. Once animating2 is set, every entry is drawn.
                if (animating2 || i != GameEngine.pickedLanes[turnIndex] || i3 != 3 && GameEngine.lanePicks[i][i3 + 1] != -1) {
                    graphics.drawImage(groundImage, GameEngine.pointCoords[2 * i], GameEngine.pointCoords[2 * i + 1] - 3 - maxSpriteHeight / 2 - (3 + groundImage.getHeight()) * i3 - groundImage.getHeight() / 2, 3);
                    GameCanvas.drawNumber(graphics, GameEngine.lanePicks[i][i3] + 1, GameEngine.pointCoords[2 * i], GameEngine.pointCoords[2 * i + 1] - 3 - maxSpriteHeight / 2 - (3 + groundImage.getHeight()) * i3 - groundImage.getHeight() / 2 + 0, 3);
                }
            }
        }
    }

    private static final void drawRaceGame(Graphics graphics) {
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
                                    GameEngine.drawRouletteMarker(graphics);
                                }
                                GameEngine.drawTween(graphics, mainTimer, 120, 149, 3, 2, 1);
                                break;
                            }
                            case 2: {
                                GameEngine.drawBase(graphics);
                                break;
                            }
                            case 3: {
                                GameEngine.drawBase(graphics);
                                GameCanvas.drawWrapped(graphics, 53, 0, 149, DEVICE_WIDTH, DEVICE_HEIGHT, 0, 3);
                                break;
                            }
                        }
                        break;
                    }
                    case 2: {
                        switch (subState) {
                            case 3: {
                                GameEngine.drawTrack(graphics);
                                if (GameEngine.tweenDone[mainTimer]) break;
                                GameEngine.drawTween(graphics, mainTimer, 120, 149, 3, 2, 0);
                                break;
                            }
                            case 4:
                            case 5: {
                                GameEngine.drawTrack(graphics);
                                if (GameEngine.tweenDone[messageTimer]) break;
                                GameEngine.lineCount = GameCanvas.countWrappedLines(111, 222);
                                GameEngine.panelHeight = GameEngine.lineCount * GameEngine.textRowHeight + 14;
                                // The panel height is the text lines times textRowHeight plus 14,
                                // centred on y 149.
                                GameCanvas.drawWrapped(graphics, 111, 9, 149 - (panelHeight >> 1) + 7, 231, GameEngine.panelHeight - 7, 0, 3);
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

	
	private static byte stateCode;
 
	private static int nextDelay;
	private static int auxTimerUnused;
	private static int groundY;
	private static int jitter2, bottomHalf;

	private static short[] targetBounds;
	private static short[] frameBox;
	private static int[][] positions;
	private static Image[] crateImages;
	private static int[][] ranges;
	private static int[] bonusRewards;
	private static int groundOffset = 0;
	private static int savedScore, crateWidth, crateHeight;
	private static byte[] states;

	private static final void assignTimeslot(int slot) {
		// Only slots below playerCount have roundResults.
		if (slot >= playerCount) return;
		
		int occupied = 0;
		
		if (roundResults[slot] == -1) {
			// count those started
			for (int i=0; i<playerCount; ++i) if (roundResults[i] != -1) ++occupied;

			// Starts are staggered by 100 ms for each slot already running. With two running and
			// cooldown 500, this slot gets 700.
			roundResults[slot] = cooldown + occupied * 100;
		}
	}
	
	private static final boolean advanceSlots() {
		// Every card rises to the same line. Returns true only once all four have reached it.
		final int GOAL_Y = imageY - 2 - textAscent - 6 - maxSpriteHeight/2;
		final int SPEED = 8;
		boolean b = true;

		for (byte i = 0; i < 4; ++i) {
			if (pointCoords[i * 2 + 1] > GOAL_Y) {
				setSpriteAnim(laneCards[i], 1);
				
				pointCoords[i * 2 + 1] -= SPEED;
				cardArray[laneCards[i]].setPosition(pointCoords[i * 2], pointCoords[i * 2 + 1]);

				b = false; // continue
				
				assignTimeslot(i);
			} else {
				pointCoords[i * 2 + 1] = GOAL_Y;
				cardArray[laneCards[i]].setPosition(pointCoords[i * 2], pointCoords[i * 2 + 1]);
			}
		}
		return b;
	}

	private static final void nextTurn() {
		++turnIndex;
		moveStartY = pointCoords[pickedLanes[turnIndex] * 2 + 1];
		// Each turn lowers the target by 28 + 9 = 37 pixels.
		targetYs[pickedLanes[turnIndex]] += 28 + 9;

		setSpriteAnim(laneCards[pickedLanes[turnIndex]], 2);
	}

	private static final void releaseRoulette() {
		activeFlags = null;
		releaseTween(mainTimer);

		unloadImageSet(1);
		// activeFlags, mainTimer and unloadImageSet are still cleared when no animations are loaded.
		if (animations == null || laneCards == null) return;

		for (int i = 0; i < 4; i++) {
			animations[laneCards[i]][1] = releaseAnimation(animations[laneCards[i]][1]);
			animations[laneCards[i]][2] = releaseAnimation(animations[laneCards[i]][2]);
		}
	}
	
	private static final void loadRaceSprites() {
		for (byte i = 0; i < 4; ++i) {
			animations[laneCards[i]][1] = Actor.obtainSprite(0, 0 + laneCards[i], 0);
			animations[laneCards[i]][2] = Actor.obtainSprite(0, 0 + laneCards[i], 3);
			animations[laneCards[i]][3] = Actor.obtainSprite(0, 0 + laneCards[i], 1);
		}
	}
	
	private static final void setupLayout() {
		final int X_DELTA = 53;
		final int X_TOTAL = X_DELTA * 4;
		offsetX = 53;

		// (240 - 212) / 2 = 14, which puts the card centres at 40, 93, 146 and 199.
		int x = (240 - X_TOTAL) >> 1;
		
		loadRaceSprites();

		imageY = -maxSpriteHeight;
		
		hintY = -imageY + textAscent + 6 + 4
				* groundImage.getHeight() + 12 + 2;

		for (byte i = 0; i < 4; ++i) {
			setSpriteAnim(laneCards[i], 1);
			
			pointCoords[i * 2] = x + X_DELTA/2 + X_DELTA * i;
			// The Java / and % truncate toward zero. For imageY = -5 this is -2 - (-1), giving y =
			// 280.
			pointCoords[i * 2 + 1] = (281 + imageY/2 - imageY % 2);
			cardArray[laneCards[i]].setPosition(pointCoords[i * 2], pointCoords[i * 2 + 1]);
		}

		startY = 281 + imageY/2 - imageY % 2;
		imageY += 79;
		
		// random spacing per card, 59 to 148
		targetYs = new int[4];
		for (int i=0; i<4; ++i) {
			targetYs[i] = 59 + (random.nextInt() & Integer.MAX_VALUE) % 90;
		}
		
		loadImageSet(0);
	}

	private static final void releaseRaceSprites() {
		for (byte i = 0; i < 4; ++i) {
			animations[laneCards[i]][1] = releaseAnimation(animations[laneCards[i]][1]);
			animations[laneCards[i]][2] = releaseAnimation(animations[laneCards[i]][2]);
			animations[laneCards[i]][3] = releaseAnimation(animations[laneCards[i]][3]);
		}
		targetYs = null;
	}

	private static final void setSpriteAnim(int slot, int state) {
		int frameIndex = 0, variant = 0;

		if (state == 1) {
			frameIndex = 8;
			variant = 0;
		} else if (state == 2) {
			frameIndex = 17;
			variant = 3;
		} else if (state == 3) {
			frameIndex = 8;
			variant = 1;
		}

		cardArray[slot].sprite = animations[slot][state];
		// The frame equals the state's base frame plus the slot, so the frames of one state are
		// laid out per slot.
		cardArray[slot].sprite.setFrame(frameIndex + slot);
		cardArray[slot].sprite.start();
		Actor.setVariant(cardArray[slot], variant);
		cardArray[slot].typeId = 0 + slot;
	}
	
	private static final void initSprite(int slot) {
		cardArray[laneCards[slot]].sprite = animations[laneCards[slot]][1];
		
		Actor.setVariant(cardArray[laneCards[slot]], 6);
		cardArray[laneCards[slot]].sprite.setFrame(2 + laneCards[slot]);
		cardArray[laneCards[slot]].sprite.start();

		// Centres of a 2x2 grid on the 240x299 screen. Slot 0 is at (60, 74) and slot 3 at (180,
		// 224).
		pointCoords[slot * 2] = ( 1+2*(slot%2)) * 240 >> 2;
		pointCoords[slot * 2 + 1] = (1+2*(slot>>1)) * 299 >> 2;
		cardArray[laneCards[slot]].setPosition(pointCoords[slot * 2],pointCoords[slot * 2 + 1]);
	}
		
	private static final void initDropGame(boolean full) {
		byte slotCount = 0;
		
		switch (gameMode) {
		case 0:
			slotCount = playerCount;
			break;
		case 2:
			slotCount = 2;
			break;
		case 3:
			slotCount = 3;
			break;
		}
		
		positions = new int[slotCount][2];
		for (int i=0; i<slotCount; ++i) {
			// A zero coordinate marks a slot as empty. Drawing and findHitCrate skip such entries,
			// so a real position must never be 0.
			positions[i][0] = positions[i][1] = 0;
		}
		
		// reset values
		if (gameMode == 3) {
			loadButtonImages(null);
			// The modulus is 1, so this always yields 30, the starting target score.
			jitter = 30 + (random.nextInt() & Integer.MAX_VALUE) % (31-30);
			savedScore = 0;
			groundOffset = -29;
		} else {
			groundOffset = 0;
			// 0..40. The sign bit is masked off so that % never gives a negative value.
			windSpeed = 0 + (random.nextInt() & Integer.MAX_VALUE) % (80-40+1);
		}
		
		// The modulus is 1, so baseSpeed is always 95.
		baseSpeed = 95 + (random.nextInt() & Integer.MAX_VALUE) % 1;
		activeIdx = 0;
		activeCard = 0;
		animating = false;
		
		if (full) {
			GameCanvas.setProgress(10);

			bonusRewards = new int[4];
			bonusRewards[0] = 0;
			bonusRewards[1] = 10;
			bonusRewards[2] = 25;
			bonusRewards[3] = 50;
			
			loadImageSet(0);
			
			player = Actor.obtainWithState(5, 1282, 0, 0, 2);
			cursor = Actor.obtainWithState(5, 1282, 0, 1, 2);
			
			GameCanvas.setProgress(30);

			targetBounds = player.sprite.bounds;
			int delta = 120 - targetBounds[2];
			final int delta2 = 299 - targetBounds[3];
			player.setPosition(65 + delta, 30 + delta2 + groundOffset);
			cursor.setPosition(targetBounds[2] + 65 + delta, 30 + delta2 + groundOffset);

			GameCanvas.setProgress(40);

			computeRanges();
			

			GameCanvas.setProgress(50);
			
			// labels
			
			banner = buildStrip(240, 0xFFA845, true);
			if (gameMode == 3)
				GameEngine.initBackgroundPieces(0, 240, 299 - (targetBounds[3] + banner.getHeight() + 29), 3, false);
			else
				GameEngine.initBackgroundPieces(0, 240, 299 - (targetBounds[3] + banner.getHeight()), 3, false);
				
			System.gc();
			
			GameCanvas.setProgress(60);
			if (gameMode == 3) {
				try {
					// create number set for timer display
					groundImage = GameCanvas.loadImage((short) 24578, (byte) -1, null);
					backBuffer = Image.createImage("/s6.png");
				} catch (Exception e)
				{}

				crateWidth = groundImage.getWidth();
				crateHeight = groundImage.getHeight();

			} else {
				crateImages = new Image[slotCount];
				for (int i = 0; i < slotCount; ++i) {
					int si = -1;
					short code = 0;
					
					if (gameMode == 2) {
						byte b = 0;
						// In mode 2 the first image belongs to firstTeam and the second to the
						// other side (0 and 1 swap).
						if (i == 0) b = firstTeam; else b = firstTeam == 0 ? (byte)1 : (byte)0;
						code = codeFor(playerCharacters[slotTable[b][0]]);
					} else {
						code = codeFor(playerCharacters[turnOrder[i]]);
					}
					
					short[] buf = null;
					// A code of 0 means no overlay, so the image is loaded with index -1 and no
					// buffer.
					if (code != 0) {
						buf = new short[1];
						buf[0] = code;
						si = 7;
					}
					
					crateImages[i] = GameCanvas.loadImage((short) 24578, (byte) si, buf);
				}
				
				crateWidth = crateImages[0].getWidth();
				crateHeight = crateImages[0].getHeight();
			}
			
			GameCanvas.setProgress(70);

			jitter2 = crateWidth * 25/100;
			bottomHalf = crateHeight * 40/100;
			hintY = 299 - targetBounds[3] / 2	- crateHeight + groundOffset;
			
			loadMusic(10, "a10.mid");
			loadMusic(13, "a13.mid");
			
			extraActor = Actor.obtainWithVariant(4, 1039, 0);
			secondExtraActor = Actor.obtainWithVariant(4, 1040, 0);
			
			GameCanvas.setProgress(90);
		}
		
		prepareDrop();
	}

	private static final void prepareDrop() {
		ammo = 0;
		animating = false;
		animating2 = true;
		nextDelay = 0;
		blinkTimer = 0;
		accumX = 0;
		accumY = 0;
		if (gameMode != 3) activeCard = 0;
		
		frameBox = extraActor.sprite.bounds;
		byte multiple = gameMode == 3 ? (byte) 2 : (byte) 1;
		// Lowest start height still above the banner; mode 3 leaves room for one more 29-pixel
		// bar.
		final int offsetMax = 299 - (0 + targetBounds[3] + banner.getHeight() + multiple * 29)
			- 29;
		final int offset = 29 + (random.nextInt() & Integer.MAX_VALUE)
				% (offsetMax + 1);

		// left or right?
		int side = 0 + (random.nextInt() & Integer.MAX_VALUE) % 2;

		if (side == 0) {

			extraActor.sprite.setFrame(3);

			extraActor.setPosition(27 - targetBounds[2], 13 + offset);

			frameCounter2 = 8;
			groundY = 5;

		} else {

			extraActor.sprite.setFrame(2);
			extraActor.setPosition(267, 13 + offset);
			
			frameCounter2 = -9;
			groundY = 5;
		}
		extraActor.speedX = 110;
		
		if (side == 1)
			extraActor.speedX *= -1;
		
		extraActor.speedY = 0;
		// positions holds the top-left corner of the thrown frame, offset from the ball by the
		// current step.
		positions[activeIdx][0] = extraActor.x + frameCounter2 - crateHeight/2;
		positions[activeIdx][1] = extraActor.y + groundY;
		
		if (activeIdx == 0) {
			if (gameMode == 3)
				windSpeed = 0 + (random.nextInt() & Integer.MAX_VALUE) % (80-40+1);
			
			side = 0 + (random.nextInt() & Integer.MAX_VALUE) % 2;
			
			if (side == 0) {
				secondExtraActor.sprite.setFrame(5);
			} else {
				secondExtraActor.sprite.setFrame(4);
				// A negative windSpeed sends the thrown frame the other way.
				windSpeed = windSpeed * -1;
			}
			
			secondExtraActor.sprite.start();
			
			short[] bounds2 = secondExtraActor.sprite.bounds;
			secondExtraActor.setPosition(
					21,
					299 - targetBounds[3] + 24 - bounds2[3]
							+ groundOffset + bounds2[3]/5);

		}
		
		// Waits a whole number of seconds, 0 to 5, before the ball starts moving.
		nextDelay = (0 + (random.nextInt() & Integer.MAX_VALUE) % 6) * 1000;
		blinkTimer = 0;
		phase = 0;
	}
	
	private static final void computeRanges() {
		// Widths of the five landing pieces, outermost first; they sum to 130. Rows 0..4 of ranges
		// are the left pieces and rows 5..9 are their mirror images about 2*targetBounds[2], all
		// shifted by 120 - targetBounds[2].
		byte[] items = new byte[] {20, 55,21,20,14};
		ranges = new int[10][2];
		int offset = 0, a = 0, b = 0, c = 0;
		
		for (byte i=0; i<items.length; ++i) {
			offset = 0;
			if (i != 0) {
				for (byte j=0; j<i; ++j) {
					offset += items[j];
				}
			}
			a = offset + items[i];
			
			// Mirror of the left piece. With targetBounds[2] = 130, piece 1 (20..75) mirrors to
			// 185..240.
			b = targetBounds[2] * 2 - a;
			c = targetBounds[2] * 2 - offset;
			
			offset += (120 - targetBounds[2]);

			ranges[i][0] = offset;
			ranges[i][1] = a + (120 - targetBounds[2]);

			// right piece
			ranges[i + ranges.length / 2][0] = b + (120 - targetBounds[2]);
			ranges[i + ranges.length / 2][1] = c + (120 - targetBounds[2]);
		}
	}
	
	private static final void releaseDropGame() {
		targetBounds = null;
		crateImages = null;
		frameBox = null;
		positions = null;
		ranges = null;
		bonusRewards = null;
	}
	
	private static final void drawDropGame(Graphics g) {
		g.setColor(0xFFA845);
		g.setClip(0, 0, 240, 299 + groundOffset - targetBounds[3]);
		g.fillRect(0, 0, 240, 299 + groundOffset - targetBounds[3]);	

		g.setColor(0xCC603F);
		g.setClip(0, 299 + groundOffset - targetBounds[3], 240, 299 - (299 + groundOffset - targetBounds[3]));	
		g.fillRect(0, 299 + groundOffset - targetBounds[3], 240, 299 - (299 + groundOffset - targetBounds[3]));

		g.setClip(0, 0, DEVICE_WIDTH, DEVICE_HEIGHT);

		GameEngine.drawBackgroundPieces(g);
		
		if (gameMode != 3)
		g.drawImage(banner, 0, 299 - targetBounds[3] - banner.getHeight(), Graphics.TOP | Graphics.LEFT);
		else
			g.drawImage(banner, 0, 299 - targetBounds[3] - 29 - banner.getHeight(), Graphics.TOP | Graphics.LEFT);

		player.draw(g);
		cursor.draw(g);
		extraActor.draw(g);
		secondExtraActor.draw(g);

		if (gameMode == 3) {
	        drawButton(g, 125, 0, (byte) -1, Graphics.TOP | Graphics.LEFT);
	        drawButton(g, 120, 270, (byte) -1, Graphics.TOP | Graphics.HCENTER);
			g.drawImage(groundImage, 240 - 3 * groundImage.getWidth() / 2, (29 - groundImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
			
			g.drawImage(backBuffer, ((240 + buttonImage.getWidth())/2 - backBuffer.getWidth()) + 0, 299 - buttonImage.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
			GameCanvas.drawNumber(g, activeCard, 162, (29 - textAscent) / 2 + 0, Graphics.TOP | Graphics.HCENTER);

			GameCanvas.drawNumber(g, jitter, 120, 270 + (29 - textAscent) / 2, Graphics.TOP | Graphics.RIGHT);
		}
		
		int offset = secondExtraActor.sprite.bounds[2]/2;
		drawNumber(g, GameCanvas.abs(windSpeed), 0 + offset, 299 - targetBounds[3] - secondExtraActor.sprite.bounds[3] - itemHeight + groundOffset + secondExtraActor.sprite.bounds[3]/5, Graphics.TOP | Graphics.HCENTER, 0);
		
		if (phase == 3) {			
			GameCanvas.drawNumber(g, ammo, positions[activeIdx][0]
					+ crateHeight / 2, positions[activeIdx][1] - textAscent,
					Graphics.TOP | Graphics.HCENTER);
		}
		
		for (int i=0; i<positions.length; ++i) {
			if (positions[i][0] != 0 && positions[i][1] != 0) {
				if (gameMode == 3)
					g.drawImage(groundImage, positions[i][0], positions[i][1], Graphics.TOP | Graphics.LEFT);
				
				else
					g.drawImage(crateImages[i], positions[i][0], positions[i][1], Graphics.TOP | Graphics.LEFT);
			}
		}
	
	}

	private static final void updateDropGame(long delta) {
		if (state == 5) {
			checkFireInput();

			// the ball only counts as in flight while it is on screen
			if (extraActor.x + 27 > 0 && extraActor.x - 19 < 240) {
				// While the ball is off screen, animating2 stays true and blocks firing.
				animating2 = false;
			} else {
				animating2 = true;
			}

			secondExtraActor.update(delta);

			if (phase == 0) {
				if (blinkTimer < nextDelay) {
					blinkTimer = (int) (blinkTimer + delta);
				} else {
					extraActor.update(delta);
					if (!animating) {
						positions[activeIdx][0] = extraActor.x + frameCounter2 - crateHeight / 2;
						positions[activeIdx][1] = extraActor.y + groundY;
						// The ball has left the screen without a throw; the 27 and 19 margins
						// match the sprite extents used in the on-screen test above.
						if (extraActor.speedX > 0 && extraActor.x - 27 > 240 || extraActor.speedX < 0 && extraActor.x + 19 < 0) {
							phase = 1;
							activeIdx++;
							return;
						}
					} else {
						moveCrate(delta);
					}
				}
			}

			if (phase == 3) {
				extraActor.update(delta);
				// The landed score stays on screen for 2000 ms before the next throw.
				if (cooldown >= 2000) {
					activeIdx++;
					phase = 1;
					ammo = 0;
					return;
				}
				cooldown = (int) (cooldown + delta);
			}

			if (phase == 1) {
				if (gameMode == 3) {
					if (activeIdx < 3) {
						if (extraActor.speedX > 0 && extraActor.x - 27 > 240 || extraActor.speedX < 0 && extraActor.x + 19 < 0) {
							prepareDrop();
						} else {
							extraActor.update(delta);
						}
					} else if (activeIdx == 3) {
						phase = 2;
						if (activeCard >= jitter) {
							showBanner(29, -1);
							playSound(10);
							state = 4;
							savedScore += activeCard;
						} else {
							showBanner(18, -1);
							if (savedScore != 0) {
								setSlotValue(activeSlot, savedScore);
							}
							eliminate(activeSlot);
							playSound(13);
							state = 6;
						}
					}
				} else {
					phase = 2;
					// && binds tighter than ||. The banner shows after the first throw in mode 2,
					// or in mode 0 while the remaining count is not 1.
					if (activeIdx == 1 && gameMode == 2 || gameMode == 0 && countAvailableSlots() != 1) {
						showBanner(19, -1);
					}
					state = 4;
				}
			}

			if (phase == 2 && state == 5) {
				if (gameMode == 3) {
					activeIdx = 0;
					activeCard = 0;
					prepareDrop();
					for (int i = 0; i < positions.length; ++i) {
						positions[i][0] = 0;
						positions[i][1] = 0;
					}
					// raise the target by half, up to 150
					jitter = jitter * 15 / 10;
					if (jitter > 150) {
						jitter = 150;
						return;
					}
				} else {
					if (gameMode == 2) {
						setTeamValue(activeTeam, activeCard);
						eliminate(slotTable[activeTeam][0]);
						eliminate(slotTable[activeTeam][1]);
						if (activeIdx == 1) {
							prepareDrop();
						}
						state = 6;
						return;
					}
					if (gameMode == 0) {
						setSlotValue(activeSlot, activeCard);
						eliminate(activeSlot);
						if (countAvailableSlots() != 0) {
							prepareDrop();
						}
						state = 6;
					}
				}
			}
		}
	}

	private static final void checkFireInput() {
		// A throw starts only in state 5, while none is in flight, and while the ball is on
		// screen.
		if ((consumeKey(4) || consumeKey(5)) && state == 5
				&& !animating && !animating2) {
			animating = true;
		}
	}
	
	public static final boolean moveCrate(long delta) {
		updateVelocity(delta);
		
		byte hit = findHitCrate(positions[activeIdx][0]
					+ frameCounter2, positions[activeIdx][1]
					+ groundY, crateWidth, crateHeight);
		
		int pos = 0;
		if (hit != -1 || positions[activeIdx][1]
					+ groundY > hintY) {
			
			// findLandingPiece returns -1 or 0..4. Both -1 and the outermost piece 0 award nothing,
			// and pieces 1..4 map to bonusRewards 0, 10, 25 and 50.
			if ((pos = findLandingPiece(positions[activeIdx][0])) > 0) {
				ammo = bonusRewards[pos-1];
				
				if (gameMode == 3) {
					activeCard += ammo;
			} else {
					activeCard = ammo;
				}
			}
			
			phase = 3;
			cooldown = 0;
		}
		
		if (hit != -1) {
			positions[activeIdx][1] = positions[hit][1]
					- crateHeight + bottomHalf;
			return true;
			
		} else if (positions[activeIdx][1]
					+ groundY > hintY) {
			// Clamp to the floor line computed in initDropGame.
			positions[activeIdx][1] = hintY;
			return true;
			
		} else {
			positions[activeIdx][0]
					+= frameCounter2;
			positions[activeIdx][1]
					+= groundY;
		}
		
		return false;
	}

	/**
	 * Gets the slot, other than the active one, that overlaps (x, y) with width w and height h
	 * 
	 * @param	x, specified x position
	 * @param	y, specified y position
	 * @param	w, specified width
	 * @param	h, specified height
	 * 
	 * @return	the slot found, or -1
	 */
	public static final byte findHitCrate(int x, int y, int w, int h) {

		// The hit box starts 25% of the frame width in and is narrowed by the same amount, so edge
		// grazes do not count.
		x += jitter2;
		w -= jitter2;

		byte ret = -1;
				
		for (byte i = 0; i < positions.length; ++i) {

			final int otherX = positions[i][0] + jitter2, otherY = positions[i][1];
			// intersect?
			if (otherX == 0 || otherY == 0) continue;
			if (i != activeIdx && otherX <= x + w && otherX + w >= x
					&& otherY <= y + h && y < otherY) {
				ret = i;
				break;
			}
		}

		return ret;
	}
	
	public static final void updateVelocity(long delta) {
		int gYc = 20;
		if (extraActor.speedX < 0) gYc *= -1;
		
		// The horizontal speed is windSpeed plus or minus 20, signed to match the flight direction.
		// Because prepareDrop can negate windSpeed, the two can cancel or add.
		int gX = windSpeed + gYc;
		int gY = baseSpeed;
		
		int speedX = gX;
		int speedY = gY;

		accumX += delta;
		accumY += delta;
		
		// Distance is speed (pixels per second) times accumulated milliseconds / 1000, truncated.
		// With speed 95 and 30 ms this gives 2850/1000 = 2 pixels, and the lines below take back
		// 2*1000/95 = 21 ms, so 9 ms carry into the next frame.
		int diffX = speedX * accumX / 1000;
		int diffY = speedY * accumY / 1000;
		
		// keep the remainder that did not make a whole pixel
		if (speedX != 0)
			accumX -= (short) (diffX * 1000 / speedX);
		else
			accumX = 0;

		if (speedY != 0)
			accumY -= (short) (diffY * 1000 / speedY);
		else
			accumY = 0;

		frameCounter2 = diffX;
		groundY = diffY;
	}

	private static final byte findLandingPiece(int x) {
		byte r = -1;
		
		int x0, x1;
		int x0b, x1b;
		
		for (byte i=0; i<5; ++i) {
			// left piece
			x0 = ranges[i][0];
			x1 = ranges[i][1];
			
			// right piece
			x0b = ranges[i+ranges.length/2][0];
			x1b = ranges[i+ranges.length/2][1];
			
			// special case: single piece
			if (i == 4) {
				x1 = x1b;
				x0b = 0;
				x1b = 0;
			}

			// A frame lands on a piece when it fits wholly inside it, or when at least half the
			// frame width overlaps either edge.
			if (x >= x0 && x + crateWidth <= x1 ||
		        x >= x0b && x + crateWidth <= x1b && i != 4) // single piece
			{
				r = i;
				break;
			}
			
			// half left piece
			else if ((x < x0 && (x + crateWidth)-x0 >= crateWidth/2) ||
					 (x < x0b && (x + crateWidth)-x0b >= crateWidth/2 && i != 4)) // single piece
			{
				r = i;
				break;
			}
			
			// half right piece
			else if ((x + crateWidth) > x1 && x1-x >= crateWidth/2 ||
					 (x + crateWidth) > x1b && x1b-x >= crateWidth/2 && i != 4)
			{
				r = i;
				break;
			}
		}

		return r;
	}

	private static final void initStackGame(boolean full) {
		if (full) {
			try {
				loadImageSet(0);
				groundImage = Image.createImage("/o1.png");
				GameCanvas.setProgress(20);
				ballImage = Image.createImage("/o2.png");
			} catch (IOException e) {
			}
			
			player = Actor.obtainWithVariant(1, 256, 0);
			extraActor = Actor.obtainWithVariant(1, 256, 1);
			
			GameCanvas.setProgress(40);
			
			System.gc();
			
			sprites = new Actor[4];
			for (int i=0; i<playerCount; ++i) {
				sprites[playerCharacters[i]] = Actor.obtainWithVariant(0, 0 + playerCharacters[i], 14);
			}
			
			GameCanvas.setProgress(60);

			initBackgroundPieces(65, 240, 225, 3, true);
			
			GameCanvas.setProgress(80);
			
			loadMusic(10, "a10.mid");
			loadMusic(13, "a13.mid");
		}

		// Every slot's award is reset to 0, including on a partial reload.
		for (byte i = 0; i < playerCount; ++i)
			setSlotValue(i, 0);

		playerSpeed = 45;
		baseSpeed = 115;
		roundOver = true;
		animating2 = false;
	}

	private static final void releaseStackGame() {
		states = null;
	}
	

    private static boolean suspended;
    private static boolean idle;
    public static int stepCount;
    public static int turn;
    public static int[] bonusTable = {50, 25, 10, 0};
    public static long[] timestamps;
    private static Image ballImage;
    public static int stackCount;
    private static int playerSpeed;
    private static int primaryTimer;
    private static int anchorX;
    private static int anchorY;
    private static int carrierWidth;
    private static int carrierY;
    private static int shakeOffset;
    private static int auxValue;
    private static int bannerTimer;
    public static int points;
    private static short[] frameBounds;
    private static int currentTime;
    private static int precision;
    private static int teamTurn;
    private static int playerTurn;
    private static int firstTime;
    private static int secondTime;
    private static boolean carryingItem;


	/**
	 * Every slot starts empty: -1 in both coordinate halves and in states marks a free ball slot,
	 * and spawnBall looks for a y of -1 when it needs one.
	 */
	private static final void initStates() {

		pointCoords = new int[24];
		states = new byte[12];
		for (int i = 0; i < 12; i++) {
			pointCoords[i] = -1;
			pointCoords[12 + i] = -1;
			states[i] = -1;
		}
	}


	private static final void updatePositions(long delta) {

		// Only slots up to activeIdx are live; with activeIdx at -1 the loop does nothing.
		// Movement is delta in ms times px/s over 1000, e.g. 50 ms at baseSpeed 100 moves 5 px.
		for (int i = 0; i <= activeIdx; i++) {
			switch (states[i]) {
				// State 0 rides under the carrier: x follows it and y stays 5 px above carrierY.
				case 0:
					pointCoords[i] = sprites[playerCharacters[activeSlot]].x;
					pointCoords[12 + i] = carrierY - 5;
					break;
				case 1:
					pointCoords[12 + i] += delta * baseSpeed / 1000L;
					break;
				// State 2 is stacked: the ball moves by the player's shift this frame, anchor
				// (after the update) minus hint (before it). An x shift is skipped while hintX is
				// 0.
				case 2: {
					int shiftX;
					if ((shiftX = anchorX - hintX) != 0 && hintX != 0)
						pointCoords[i] += shiftX;
					pointCoords[12 + i] += anchorY - hintY;
					// The bottom ball is kept 15 px inside the 240 px width, e.g. x 10 becomes 15
					// and x 230 becomes 225.
					if (i == 0) {
						if (pointCoords[i] - 15 < 0)
							pointCoords[i] -= pointCoords[i] - 15;
						if (pointCoords[i] + 15 > 240)
							pointCoords[i] -= 15 - (240 - pointCoords[i]);
					}
					break;
				}
				// State 6 is set only for a ball that has a parent, so slot i - 1 exists. The ball
				// drifts away from its parent at baseSpeed plus 0..40 px/s.
				case 6: {
					int sign = 1;
					if (pointCoords[i - 1] > pointCoords[i])
						sign = -1;
					pointCoords[i] += sign * delta * (baseSpeed + (random.nextInt() & 0x7fffffff) % 41) / 1000L;
				}
				// falls through: a sliding ball also drops
				case 4:
					pointCoords[12 + i] += delta * (baseSpeed + (random.nextInt() & 0x7fffffff) % 31) / 1000L;
					break;
				// State 5 is a release request; it becomes a plain fall on the next update, so the
				// ball does not move in the frame it is released.
				case 5:
					states[i] = 1;
					break;
				default:
					break;
			}
		}
	}


	/**
	 * Takes the first free slot. With all 12 in use nothing spawns and activeIdx keeps the old
	 * ball.
	 */
	private static final void spawnBall() {

		int index;
		for (index = 0; index < 12 && pointCoords[12 + index] != -1; index++) {
		}
		if (index == 12)
			return;
		pointCoords[index] = sprites[playerCharacters[activeSlot]].x;
		int offset;
		// Start height differs per character and matches the carrier heights set in
		// updateStackGame.
		switch (playerCharacters[activeSlot]) {
			case 0:
				offset = 48;
				break;
			case 1:
				offset = 44;
				break;
			case 2:
				offset = 50;
				break;
			default:
				offset = 47;
				break;
		}
		pointCoords[12 + index] = offset;
		states[index] = 0;
		activeIdx = index;
	}


	/**
	 * Returns 0 when nothing happened, 1 when the ball landed on the stack,
	 * 2 when it left the screen, 3 when it slid off and 4 when the stack toppled.
	 */
	private static final int checkLanding() {

		// The caller must have spawned a ball first, because activeIdx of -1 would index out of
		// range.
		if (states[activeIdx] == 0) {
			return 0;
		}
		if (states[activeIdx] == 1) {
			int parentIdx;
			int bottom;
			int minX;
			int maxX;
			// The first ball lands on the player within 23 px of anchorX; later balls land on the
			// previous ball within 15 px.
			if ((parentIdx = activeIdx - 1) == -1) {
				bottom = anchorY;
				minX = anchorX - 23;
				maxX = anchorX + 23;
			} else {
				bottom = pointCoords[12 + parentIdx];
				minX = pointCoords[parentIdx] - 15;
				maxX = pointCoords[parentIdx] + 15;
			}
			// It lands only when its y is 1 to 25 px above the support and its x overlaps the
			// support's span.
			if (bottom - pointCoords[12 + activeIdx] > 0 && bottom - pointCoords[12 + activeIdx] <= 25
					&& (pointCoords[activeIdx] >= minX && pointCoords[activeIdx] <= maxX || pointCoords[activeIdx] + 15 >= minX && pointCoords[activeIdx] <= maxX + 15)) {
				int dist = 0;
				if (parentIdx != -1)
					dist = GameCanvas.abs(pointCoords[activeIdx] - pointCoords[parentIdx]);
				// An offset over 22 px from the parent makes the ball slide off rather than
				// settle.
				if (dist * 100 > 2250) {
					states[activeIdx] = 6;
					return 3;
				}
				// Tilt is measured against the bottom ball once two or more balls are below, e.g.
				// an offset of 27 px gives jitter 60.
				if (parentIdx != -1 && parentIdx > 0)
					dist = GameCanvas.abs(pointCoords[activeIdx] - pointCoords[0]);
				jitter = 100 * dist * 100 / 4500;
				// At 30 px or more the whole stack topples: every live ball switches to a plain
				// drop.
				if (dist * 100 >= 3000) {
					for (int i = 0; i < 12; i++)
						if (states[i] != -1)
							states[i] = 4;
					return 4;
				}
				states[activeIdx] = 2;
				// Snaps the ball onto its support, 12 px above the player or 25 px above the ball
				// below.
				if (parentIdx == -1)
					pointCoords[12 + activeIdx] = bottom - 12;
				else
					pointCoords[12 + activeIdx] = bottom - 25;
				return 1;
			}
		}
		// A slot is freed only for a falling, toppling or sliding ball that has gone below the
		// ground line at 299.
		if (states[activeIdx] != 1 && states[activeIdx] != 4 && states[activeIdx] != 6 || pointCoords[12 + activeIdx] <= 299)
			return 0;
		pointCoords[12 + activeIdx] = -1;
		pointCoords[activeIdx] = -1;
		states[activeIdx] = -1;
		return 2;
	}


	private static final void drawStackGame(Graphics g) {

		drawBackground(g, 0x48CCED);

		// Math.max(DEVICE_WIDTH, DEVICE_HEIGHT) >> 3 is 37, so these are bushes of radius 37 spaced 60 px apart,
		// along the ground and along the top edge.
		for (int i = 10; i - (Math.max(DEVICE_WIDTH, DEVICE_HEIGHT) >> 3) <= 240; i += 60) {
			g.setColor(0x97BF37);
			g.fillArc(i - (Math.max(DEVICE_WIDTH, DEVICE_HEIGHT) >> 3), 299 - (Math.max(DEVICE_WIDTH, DEVICE_HEIGHT) >> 3) - 3,
					(Math.max(DEVICE_WIDTH, DEVICE_HEIGHT) >> 3) * 2, (Math.max(DEVICE_WIDTH, DEVICE_HEIGHT) >> 3) * 2 + 3, 0, 360);
			g.setColor(0xA9D152);
			g.fillArc(i - (Math.max(DEVICE_WIDTH, DEVICE_HEIGHT) >> 3), 299 - (Math.max(DEVICE_WIDTH, DEVICE_HEIGHT) >> 3),
					Math.max(DEVICE_WIDTH, DEVICE_HEIGHT) >> 3 << 1, Math.max(DEVICE_WIDTH, DEVICE_HEIGHT) >> 3 << 1, 0, 360);
		}
		for (int i = 10; i - (Math.max(DEVICE_WIDTH, DEVICE_HEIGHT) >> 3) <= 240; i += 60) {
			g.setColor(0x97BF37);
			g.fillArc(i - (Math.max(DEVICE_WIDTH, DEVICE_HEIGHT) >> 3), 0 - (Math.max(DEVICE_WIDTH, DEVICE_HEIGHT) >> 3) + 3,
					Math.max(DEVICE_WIDTH, DEVICE_HEIGHT) >> 3 << 1, (Math.max(DEVICE_WIDTH, DEVICE_HEIGHT) >> 3) * 2, 0, 360);
			g.setColor(0xA9D152);
			g.fillArc(i - (Math.max(DEVICE_WIDTH, DEVICE_HEIGHT) >> 3), 0 - (Math.max(DEVICE_WIDTH, DEVICE_HEIGHT) >> 3),
					Math.max(DEVICE_WIDTH, DEVICE_HEIGHT) >> 3 << 1, Math.max(DEVICE_WIDTH, DEVICE_HEIGHT) >> 3 << 1, 0, 360);
		}
		if (!animating)
			player.draw(g);
		else
			extraActor.drawAt(g, player.x, player.y);
		sprites[playerCharacters[activeSlot]].draw(g);
		for (int i = 0; i <= activeIdx; i++) {
			shakeOffset = 0;
			if (states[i] != -1) {
				// Higher tilt shakes stacked balls harder: up to 5 px at 80 percent, 3 px at 60, 2
				// px at 40.
				if (states[i] == 2 && jitter > 0) {
					if (jitter >= 80)
						shakeOffset = (random.nextInt() & 0x7fffffff) % 6;
					else if (jitter >= 60)
						shakeOffset = (random.nextInt() & 0x7fffffff) % 4;
					else if (jitter >= 40)
						shakeOffset = (random.nextInt() & 0x7fffffff) % 3;
				}
				g.drawImage(ballImage, shakeOffset + pointCoords[i], pointCoords[12 + i], 3);
			}
		}
		// Anchor 36 is BOTTOM | LEFT, so the tiles sit on the ground line.
		for (int i = 0; i - 24 <= 240; i += 24)
			g.drawImage(groundImage, i, 299, 36);

		if (state == 5 && (gameMode == 3 || gameMode != 3 && states[activeIdx] != 2))
			drawTween(g, primaryTimer, 120, 149, 3, 2, 0);

		if (gameMode == 3 && state != 5)
			drawPopups(g, 3, 2, 0);
	}


	private static final void updateStackGame(long delta) {

		// State 2 sets up a turn; the stack itself is rebuilt only after roundOver.
		if (state == 2) {
			releaseAllTweens();
			if (gameMode != 3)
				primaryTimer = allocateCountdown(5);
			else
				primaryTimer = allocateTween(750, true, 10, 1000, 0);
			switch (playerCharacters[activeSlot]) {
				case 0:
					carrierWidth = 52;
					carrierY = 53;
					break;
				case 1:
					carrierWidth = 52;
					carrierY = 49;
					break;
				case 2:
					carrierWidth = 54;
					carrierY = 55;
					break;
				case 3:
					carrierWidth = 52;
					carrierY = 52;
					break;
				default:
					break;
			}

			sprites[playerCharacters[activeSlot]].sprite.setFrame(25 + playerCharacters[activeSlot]);
			sprites[playerCharacters[activeSlot]].sprite.start();
			sprites[playerCharacters[activeSlot]].setPosition(120, carrierY);
			sprites[playerCharacters[activeSlot]].speedX = (short) -baseSpeed;
			// A slide stops the player, so its speed is restored for the next turn.
			if (player.speedX == 0)
				player.speedX = (short) playerSpeed;
			if (roundOver) {
				initStates();
				activeIdx = -1;
				phase = -1;
				stackCount = 0;
				roundOver = false;
				jitter = 0;
				animating = false;

				player.sprite.setFrame(12);
				player.sprite.start();
				player.setPosition(120, 299);
				player.speedX = (short) playerSpeed;
				extraActor.sprite.setFrame(13);
				extraActor.sprite.start();
				anchorX = 120;
				anchorY = 225;
				hintX = anchorX;
				hintY = anchorY;
			}
			// Three tries only on onePlayer 1 without a bonus; otherwise one lost ball ends the
			// game.
			if (onePlayer == 1 && runMode == 0)
				attemptsLeft = 3;
			else
				attemptsLeft = 1;
			spawnBall();
		}


		if (animating && extraActor != null)
			extraActor.update(delta);

		if (gameMode == 3)
			updatePopups(delta);

		if (state == 5) {

			// The carrier bounces inside the screen using half its width as margin.
			if (sprites[playerCharacters[activeSlot]].x - carrierWidth / 2 <= 0) {
				sprites[playerCharacters[activeSlot]].speedX = (short) GameCanvas.abs(sprites[playerCharacters[activeSlot]].speedX);
				sprites[playerCharacters[activeSlot]].x = (short) (carrierWidth / 2);
			} else if (sprites[playerCharacters[activeSlot]].x + carrierWidth / 2 >= 240) {
				sprites[playerCharacters[activeSlot]].speedX = (short) -sprites[playerCharacters[activeSlot]].speedX;
				sprites[playerCharacters[activeSlot]].x = (short) (240 - carrierWidth / 2);
			}
			sprites[playerCharacters[activeSlot]].update(delta);
			// hintX and hintY hold the player's position before this frame's move, and anchorX and
			// anchorY hold it after; updatePositions moves stacked balls by the difference.
			hintX = player.x;
			hintY = player.y - 74;

			if (player.x - 38 <= 0) {
				player.speedX = (short) GameCanvas.abs(player.speedX);
				player.x = 38;
			} else if (player.x + 38 >= 240) {
				player.speedX = (short) -GameCanvas.abs(player.speedX);
				player.x = 202;
			}
			player.update(delta);
			anchorX = player.x;
			anchorY = player.y - 74;
			updatePositions(delta);

			if ((consumeKey(4) || consumeKey(5)) && states[activeIdx] == 0)
				states[activeIdx] = 5;


			if (tweenDone[primaryTimer]) {
				if (gameMode == 3) {
					eliminate(activeSlot);
					playSound(13);
					state = 6;
				} else if (states[activeIdx] == 0)
					states[activeIdx] = 5;
				else if (states[activeIdx] == 2) {
					playSound(10);
					playSelected();
					state = 6;
					return;
				}
			}

			int hitResult;
			switch (hitResult = checkLanding()) {
				case 1:
					stackCount++;
					if (stackCount == 3 && !animating) {
						animating = true;
					}
					// Past three balls the player sinks 8 px. updatePositions(0) applies only that
					// shift to stacked balls, since a zero delta moves nothing that is falling and
					// hintX equals anchorX (this frame's sideways move is already applied), and
					// hintY is then set equal to anchorY so the shift is not applied twice.
					if (stackCount > 3) {
						player.y += 8;
						hintX = anchorX;
						hintY = anchorY;
						anchorY = player.y - 74;
						updatePositions(0L);
						hintY = anchorY;
					}
					if (gameMode == 0)
						addSlotValue(activeSlot, 1);
					else if (gameMode == 2)
						addTeamValue(activeTeam, 1);
					// A ball settling within 65 px of the top finishes the stack. In mode 3 the
					// remaining time becomes the score.
					if (pointCoords[12 + activeIdx] - 12 <= 65) {
						if (gameMode == 3) {
							ammo = tweenValues[primaryTimer];
							setSlotValue(activeSlot, ammo);
							addPopup(ammo, 120, 149);
							eliminate(activeSlot);
							playSound(10);
							state = 6;
						} else
							roundOver = true;
					} else if (gameMode == 3)
						spawnBall();
					if (gameMode != 3) {
						primaryTimer = releaseTween(primaryTimer);
						primaryTimer = allocateCountdown(1);
					}
					break;
				case 2:
					playSound(13);
					attemptsLeft--;
					if (attemptsLeft <= 0) {
						eliminate(activeSlot);
						advanceTurn();
						state = 6;
						break;
					}
					spawnBall();
					break;
				// A slide only stops the player; a topple vibrates and ends the round with no
				// tries left.
				case 3:
				case 4:
					if (hitResult == 3) {
						if (gameMode != 3)
							player.speedX = 0;
						break;
					}
					GameCanvas.startVibrate(2000L);
					attemptsLeft = 0;
					roundOver = true;
					player.speedX = 0;
					break;
				default:
					break;
			}
			updateTween(primaryTimer, delta);
		}
	}

    private static final void initMeterGame(boolean loadResources) {
        if (loadResources) {
            GameCanvas.setProgress(10);
            loadImageSet(0);
            GameCanvas.setProgress(20);
            loadButtonImages(new byte[]{2});
            GameCanvas.setProgress(30);
            loadGauge();
            GameCanvas.setProgress(40);
            player = Actor.obtainWithVariant(1, 0x100, 2);
            frameBounds = player.sprite.bounds;
            player.setPosition(120, 203);
            GameCanvas.setProgress(50);
            cursor = Actor.obtainWithVariant(1, 0x100, 3);
            frameBounds = cursor.sprite.bounds;
            cursor.setPosition(120, 203);
            GameCanvas.setProgress(60);
            extraActor = Actor.obtainWithVariant(1, 0x100, 4);
            frameBounds = extraActor.sprite.bounds;
            extraActor.setPosition(120, 203);
            extraActor.sprite.start();
            System.gc();
            GameCanvas.setProgress(70);
            initBackgroundPieces(0, 240, 99, 3, true);
            try {
                groundImage = Image.createImage("/o1.png");
            } catch (Exception e) {
            }
            GameCanvas.setProgress(80);
            loadMusic(10, "a10.mid");
            loadMusic(13, "a13.mid");
        }
        markerDirection = -1;
        activeShot = -1;
        playerSpeed = 90;
        baseSpeed = 100;
        savedPlayerSpeed = playerSpeed;
        savedBaseSpeed = baseSpeed;
        precision = 70;
        savedPrecision = 0;
        // Team mode widens the target, 70 * 75 / 100 being 52, which gives a range width of 48.
        if (gameMode == 2) {
            precision = precision * 75 / 100;
        }
        roundNumber = 1;
        activeIdx = 1;
        roundOver = false;
        resetRange();
        phase = 1;
        drawState = 1;
        teamTurn = 1;
        playerTurn = 1;
        ammo = 0;
        jitter = 100;
        points = 0;
        bonusTotal = 0;
        poseIndex = 0;
        missStreak = 0;
        cooldown = 0;
        resetSprites();
    }


    private static final void resetSprites() {

		player.sprite.setFrame(14);
		cursor.sprite.setFrame(41);
		extraActor.sprite.setFrame(15);
	}


	// Picks a random start for the target range of the meter
	private static final void resetRange() {

		bottomHalf = 100 - precision;
		hintY = 0 + (random.nextInt() & 0x7fffffff) % (100 - bottomHalf - 0 + 1);
	}


	private static final void releaseMeterGame() {

		frameBounds = null;
	}

	private static final void drawMeterGame(Graphics g) {

		g.setClip(0, 0, 240, 99);
		g.setColor(0x88E0FF);
		g.fillRect(0, 0, 240, 99);
		drawBackgroundPieces(g);
		g.setClip(0, 0, DEVICE_WIDTH, DEVICE_HEIGHT);
		// Rounds the tile count up so the last partial tile still covers the right edge.
		int groundTiles = 240 / groundImage.getWidth();
		if (240 % groundImage.getWidth() != 0)
			groundTiles++;
		for (int i = 0; i < groundTiles; i++)
			g.drawImage(groundImage, groundImage.getWidth() * i, 99 - groundImage.getHeight(), 20);
		g.setColor(0x97BF37);
		g.setClip(0, 99, 240, 200);
		g.fillRect(0, 99, 240, 200);
		g.setColor(0xA9D152);
		g.fillArc(-79, 89, 398, 200, 0, 360);
		g.setClip(0, 0, DEVICE_WIDTH, DEVICE_HEIGHT);
		switch (drawState) {
			case 0:
			case 1:
				drawShadow(g);
				player.draw(g);
				break;
			case 2:
				drawShadow(g);
				cursor.draw(g);
				break;
			case 3:
				drawShadow(g);
				extraActor.draw(g);
				break;
			default:
				break;
		}

		drawGauge(g, activeIdx, 196, 47, true, 0xE2F009, true, hintY, hintY + bottomHalf, 0xEB2106);
		drawButton(g, 125, 0, (byte) 2, 0x14);
		GameCanvas.drawNumber(g, jitter, 162, (29 - textAscent) / 2 + 0, 0x11);
		if (poseIndex == 9 && gameMode == 3)
			drawNumber(g, points, 120, 74, 0x11, 0);
		if (poseIndex != 9 && !roundOver) {
			int timer;
			if (phase == 1)
				timer = primaryTimer;
			else
				timer = activeShot;
			drawTween(g, timer, 120, 74, 0x11, 2, 0);
		}

		if ((phase == 1 || phase == 2) && !roundOver && cooldown != 0)
			GameCanvas.drawWrapped(g, 45, 0, 149, DEVICE_WIDTH, DEVICE_HEIGHT, 0, 3);
	}


	private static final void drawShadow(Graphics g) {

		frameBounds = player.sprite.bounds;
		g.setColor(0x97BF37);
		g.fillArc(120 - frameBounds[2] / 2, 239 - frameBounds[2] / 8, frameBounds[2], frameBounds[2] / 4, 0, 360);
	}


	private static final void updateMeterGame(long delta) {

		if (state == 2) {
			releaseTween(primaryTimer);
			primaryTimer = allocateCountdown(10);
		}
		if (gameMode == 3 && phase == 4 && state == 5 || gameMode != 3 && phase == 4 && state == 3) {
			phase = 1;
			drawState = 1;
			releaseTween(primaryTimer);
			primaryTimer = allocateCountdown(10);
			resetLevel(animating2);
		}
		if (state == 5) {
			// cooldown may go below zero for one frame; the next frame resets it to 0.
			if (cooldown > 0)
				cooldown = (int) (cooldown - delta);
			else
				cooldown = 0;
			// Phase 3 holds the result on screen for 2000 ms before scores are recorded and turns
			// are handed on.
			if (phase == 3) {
				if (stepTimer < 2000)
					stepTimer = (int) (stepTimer + delta);
				else {
					playSound(10);
					if (gameMode == 3) {
						setSlotValue(activeSlot, points);
						if (roundNumber == 10) {
							eliminate(activeSlot);
							state = 6;
						} else
							finishLevel(true);
					} else if (gameMode == 0) {
						setSlotValue(activeSlot, jitter);
						if (countAvailableSlots() == 1)
							eliminate(activeSlot);
						else if (playerTurn == countAvailableSlots()) {
							playerTurn = 1;
							if (roundNumber == 10)
								for (byte s = 0; s < playerCount; s++)
									eliminate(s);
							else
								finishLevel(true);
						} else {
							finishLevel(false);
							playerTurn++;
						}
						state = 6;
					} else if (gameMode == 2) {
						setTeamValue(activeTeam, jitter);
						if (countAvailableSlots() == 2) {
							eliminate(slotTable[activeTeam][0]);
							eliminate(slotTable[activeTeam][1]);
						} else if (teamTurn == 2) {
							if (roundNumber == 10) {
								eliminate(slotTable[0][0]);
								eliminate(slotTable[0][1]);
								eliminate(slotTable[1][0]);
								eliminate(slotTable[1][1]);
							} else {
								finishLevel(true);
								teamTurn = 1;
							}
						} else if (teamTurn == 1) {
							finishLevel(false);
							teamTurn++;
						}
						state = 6;
					}
				}
			}
			handleMeterInput();
			if (phase == 1 && !roundOver)
				advanceMeter(delta, playerSpeed, primaryTimer);
			if (phase == 2 && !roundOver)
				advanceMeter(delta, baseSpeed, activeShot);
			// Only the actor being shown is animated.
			switch (drawState) {
				case 0:
				case 1:
					player.update(delta);
					return;
				case 2:
					cursor.update(delta);
					return;
				case 3:
					extraActor.update(delta);
					break;
				default:
					break;
			}
		}
	}


	/**
	 * Runs one frame of the meter. When the turn timer expires it ends the round and hands the
	 * turn on according to the game mode.
	 */
	public static final void advanceMeter(long delta, int speed, int slotIdx) {

		updateBar(delta);
		updateTween(slotIdx, delta);
		currentTime = tweenValues[slotIdx];
		if (tweenDone[slotIdx]) {
			roundOver = true;
			if (gameMode == 3) {
				eliminate(activeSlot);
			} else if (gameMode == 0) {
				if (playerTurn == countAvailableSlots() && countAvailableSlots() == 2) {
					for (byte s = 0; s < playerCount; s++)
						eliminate(s);
				} else {
					ammo++;
					if (countAvailableSlots() != 0) {
						if (playerTurn == countAvailableSlots()) {
							if (roundNumber == 10) {
								for (byte s = 0; s < playerCount; s++)
									eliminate(s);
							} else {
								eliminate(activeSlot);
								playerTurn = 0;
								finishLevel(true);
							}
						} else {
							eliminate(activeSlot);
							finishLevel(false);
						}
					}
				}
			} else if (gameMode == 2) {
				ammo++;
				int opposite = 0;
				if (activeTeam == 0)
					opposite = 1;
				if (activeTeam == 1)
					opposite = 0;
				eliminate(slotTable[activeTeam][0]);
				eliminate(slotTable[activeTeam][1]);
				if (teamTurn == 2) {
					eliminate(slotTable[opposite][0]);
					eliminate(slotTable[opposite][1]);
				} else
					finishLevel(false);
			}
			playSound(13);
			state = 6;
		}
	}


	private static final void checkPhase() {

		// Event 5 starts the second phase with a narrower range: precision 70 gives (30 * 75) /
		// 100 = 22, so the new precision is 78.
		if (poseIndex == 5) {
			firstTime = tweenValues[primaryTimer];
			int upperHalf = (100 - precision) * 75 / 100;
			savedPrecision = precision;
			precision = 100 - upperHalf;
			resetRange();
			if (phase == 1)
				phase++;
			activeIdx = 1;
			currentTime = 0;
			roundOver = false;
		}
		if (poseIndex == 9) {
			roundOver = true;
			if (gameMode == 3) {
				secondTime = tweenValues[activeShot];
				// The integer division comes before the multiplication, e.g. 90 / (4 + 5) * 10 is
				// 100.
				points += jitter / (firstTime + secondTime) * 10;
			}
			phase = 3;
			extraActor.sprite.start();
		}
	}

    public static boolean groupLoaded;
    private static int stepTimer;
    private static int flashTimer;
    private static int moveAccum;
    private static int markerDirection;
    private static int combo;
    private static int savedPrecision;
    private static int savedPlayerSpeed;
    private static int savedBaseSpeed;
    private static int hitCount;
    private static byte poseIndex;
    private static byte missStreak;
    private static Actor[] tileSprites;
    private static int[] tileTypes;
    private static short[] tileFrame;
    private static int[] slotAnswers;
    private static int[][] objects;
    private static int pauseRoll;
    private static int spawnDelay;
    private static boolean dirty2;

    private static final void handleMeterInput() {
        if (phase == 1 || phase == 2) {
            if (!roundOver) {
                if (consumeKey(4) || consumeKey(5)) {
                    int hit;
                    if ((hit = checkHit()) != -1) {
                        cooldown = 0;
                    }
                    // Only a first hit advances the pose. Later hits merely clear the
                    // cooldown.
                    if (hit == 1) {
                        hitCount = 0;
                        missStreak = 0;
                        ++poseIndex;
                        setPose(poseIndex, true);
                    } else if (hit == -1) {
                        // Two misses step the pose back one, except from pose 0 or pose 5, which
                        // never step back.
                        ++missStreak;
                        if (missStreak == 2) {
                            missStreak = 0;
                            if (poseIndex != 5 && poseIndex != 0) {
                                --poseIndex;
                                setPose(poseIndex, false);
                            }
                        }
                        cooldown = 1000;
                    }
                }
            }
        }
    }

    public static final void finishLevel(boolean nextRound) {
        GameEngine.showBanner(19, -1);
        if (gameMode == 3) {
            state = 4;
        }
        extraActor.sprite.stop();
        phase = 4;
        animating2 = nextRound;
    }

    /**
     * A true argument ramps difficulty: both speeds grow by integer 11/10 and are stored back into
     * savedPlayerSpeed and savedBaseSpeed, so the growth compounds (40, 44, 48). A speed below 10 stays the same,
     * since 9 * 11 / 10 = 9.
     */
    public static final void resetLevel(boolean nextRound) {
        if (nextRound) {
            ++roundNumber;
            jitter += 50;
            playerSpeed = savedPlayerSpeed;
            baseSpeed = savedBaseSpeed;
            playerSpeed = playerSpeed * 11 / 10;
            baseSpeed = baseSpeed * 11 / 10;
            savedPlayerSpeed = playerSpeed;
            savedBaseSpeed = baseSpeed;
            precision = savedPrecision;
            precision = precision * 11 / 10;
            // precision is kept under 100; a scaled value of 100 or more falls back to
            // savedPrecision.
            if (precision >= 100) {
                precision = savedPrecision;
            }
            GameEngine.resetRange();
        } else {
            playerSpeed = savedPlayerSpeed;
            baseSpeed = savedBaseSpeed;
            if (phase == 1) {
                if (savedPrecision != 0) {
                    precision = savedPrecision;
                }
                GameEngine.resetRange();
            }
        }
        hitCount = 0;
        roundOver = false;
        phase = 1;
        activeIdx = 1;
        stepTimer = 0;
        combo = 0;
        missStreak = 0;
        poseIndex = 0;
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

    private static final void setPose(byte pose, boolean forward) {
        switch (pose) {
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
                extraActor.sprite.setFrame(15);
                break;
            }
            case 6: {
                extraActor.sprite.setFrame(43);
                break;
            }
            case 7: {
                extraActor.sprite.setFrame(44);
                break;
            }
            case 8: {
                extraActor.sprite.setFrame(45);
                break;
            }
            case 9: {
                extraActor.sprite.setFrame(16);
            }
        }
        // Reaching pose 5 going forward reschedules activeShot. Forward moves onto 5 or 9 set
        // roundOver and call checkPhase instead of resetRange.
        if (pose == 5 && forward) {
            drawState = 3;
        }
        if (pose == 3 && forward) {
            drawState = 2;
        }
        if (pose == 2 && !forward) {
            drawState = 1;
        }
        if (pose == 5 && forward) {
            GameEngine.releaseTween(activeShot);
            activeShot = GameEngine.allocateCountdown(10);
        }
        if (forward) {
            if (pose == 5 || pose == 9) {
                roundOver = true;
                GameEngine.checkPhase();
            } else {
                GameEngine.resetRange();
            }
        }
    }

    /**
     * Moves activeIdx by the step times markerDirection and reflects at the ends. markerDirection is the
     * direction, +1 or -1, so the marker bounces inside 0..100.
     */
    public static final void updateBar(long delta) {
        GameEngine.updateMarkerStep(delta);
        activeIdx += imageY * 100 / 107 * markerDirection;
        if (activeIdx <= 0) {
            activeIdx = 0;
            markerDirection = 1;
        } else if (activeIdx >= 100) {
            activeIdx = 100;
            markerDirection = -1;
        }
    }

    /**
     * Turns elapsed milliseconds into whole steps at the current speed (playerSpeed in phase 1,
     * baseSpeed otherwise). With speed 30, 50 ms carried over and delta = 50: wholeSteps = 30 * 100 / 1000 = 3,
     * and the 100 ms used is taken back out, leaving 0.
     */
    public static final void updateMarkerStep(long delta) {
        int wholeSteps;
        int phaseSpeed = phase == 1 ? playerSpeed : baseSpeed;
        int n3 = phaseSpeed;
        int totalMs = (int)(moveAccum + delta);
        moveAccum = totalMs;
        wholeSteps = phaseSpeed * totalMs / 1000;
        // keep the time not yet turned into whole steps
        if (n3 != 0) {
            moveAccum -= (short)(wholeSteps * 1000 / n3);
        } else {
            // Zero speed can take no steps, so the accumulator is dropped rather than divided by
            // zero.
            moveAccum = 0;
        }
        imageY = wholeSteps;
    }

    private static final void initCountGame(boolean firstRun) {
        // pauseRoll is 1..10 and decides whether advanceSpawn pauses near the end. A slot answer
        // of -1 means unanswered.
        pauseRoll = 1 + (GameEngine.random.nextInt() & Integer.MAX_VALUE) % 10;
        spawnDelay = 100;
        if (gameMode != 3) {
            slotAnswers = new int[playerCount];
            for (int i = 0; i < playerCount; ++i) {
                slotAnswers[i] = -1;
            }
        }
        animating = false;
        roundOver = false;
        guessedCount = 0;
        stepTimer = 0;
        activeIdx = 0;
        int cursorIndex;
        // cursorIndex is 1030..1033; activeCard is its offset 0..3 and picks the group whose count
        // is asked for.
        GameEngine.activeCard = (cursorIndex = 1030 + (GameEngine.random.nextInt() & Integer.MAX_VALUE) % 4) - 1030;
        GameEngine.cursor = Actor.obtainWithVariant(4, cursorIndex, 1);
        GameEngine.cursor.setPosition(120, 149);
        short[] bounds = GameEngine.cursor.sprite.bounds;
        if (firstRun) {
            GameCanvas.setProgress(15);
            GameEngine.loadButtonImages(new byte[]{0});
            GameEngine.loadImageSet(0);
            GameCanvas.setProgress(25);
            extraActor = Actor.obtainWithState(6, 1537, 0, 0, 2);
            // Both ball sprites sit 18 below the cursor, one at each side of its width, shifted 5
            // to the right.
            extraActor.setPosition(GameEngine.cursor.x - bounds[2] / 2 - -5, GameEngine.cursor.y + 18 - 0);
            GameCanvas.setProgress(35);
            secondExtraActor = Actor.obtainWithState(6, 1537, 0, 1, 2);
            secondExtraActor.setPosition(GameEngine.cursor.x + bounds[2] / 2 - -5, GameEngine.cursor.y + 18 - 0);
            System.gc();
            GameCanvas.setProgress(45);
            GameEngine.loadMusic(10, "a10.mid");
            GameEngine.loadMusic(13, "a13.mid");
            GameCanvas.setProgress(55);
        }
        GameEngine.initTiles(firstRun);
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
        int groupType = 0;
        int x = 0;
        int y = 0;
        int savedVelY = 0;
        int savedTimeX = 0;
        int savedTimeY = 0;
        int savedY = 0;
        int savedX = 0;
        int posObject = 0;
        tileFrame = null;
        if (firstRun) {
            GameCanvas.setProgress(65);
            tileSprites = new Actor[8];
            for (int i4 = 0; i4 < 8; i4 += 2) {
                int objectId = 0;
                switch (i4) {
                    case 0: {
                        objectId = 1037;
                        break;
                    }
                    case 2: {
                        objectId = 1034;
                        break;
                    }
                    case 4: {
                        objectId = 1035;
                        break;
                    }
                    case 6: {
                        objectId = 1036;
                    }
                }
                GameEngine.tileSprites[i4] = Actor.obtainWithState(4, objectId, 0, 3, 0);
                GameEngine.tileSprites[i4 + 1] = Actor.obtainWithState(4, objectId, 0, 4, 0);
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
                        groupType = 0;
                        break;
                    }
                    case 1: {
                        groupType = 2;
                        break;
                    }
                    case 2: {
                        groupType = 4;
                        break;
                    }
                    case 3: {
                        groupType = 6;
                    }
                }
                tileFrame = tileSprites[groupType].sprite.bounds;
                // pick the screen edge the object enters from
                switch (i3 = 1 + (random.nextInt() & Integer.MAX_VALUE) % 4) {
                    case 1: {
                        if ((i3 = 0 + (random.nextInt() & Integer.MAX_VALUE) % 2) == 0) {
                            // The even sprite of a group's pair is used on the left side, and the
                            // odd sprite (groupType + 1) on the right side.
                            tileTypes[i5] = groupType;
                            x = 38 + (random.nextInt() & Integer.MAX_VALUE) % (120 - tileFrame[2] - 38 + 1);
                        } else {
                            tileTypes[i5] = groupType + 1;
                            x = 153 + (random.nextInt() & Integer.MAX_VALUE) % 88;
                        }
                        y = -tileFrame[3];
                        break;
                    }
                    case 2: {
                        tileTypes[i5] = groupType + 1;
                        x = 273;
                        y = 54 + (random.nextInt() & Integer.MAX_VALUE) % (299 - tileFrame[3] - 54 + 1);
                        break;
                    }
                    case 3: {
                        if ((i3 = 0 + (random.nextInt() & Integer.MAX_VALUE) % 2) == 0) {
                            tileTypes[i5] = groupType;
                            x = 38 + (random.nextInt() & Integer.MAX_VALUE) % (120 - tileFrame[2] - 38 + 1);
                        } else {
                            tileTypes[i5] = groupType + 1;
                            x = 153 + (random.nextInt() & Integer.MAX_VALUE) % 88;
                        }
                        y = 353;
                        break;
                    }
                    case 4: {
                        tileTypes[i5] = groupType;
                        x = -tileFrame[2];
                        y = 54 + (random.nextInt() & Integer.MAX_VALUE) % 246;
                    }
                }
                // direction points across the screen, depending on the start quadrant
                i3 = 0;
                // An object starting at y 149 counts as above the middle on the left and below it
                // on the right, so it still crosses the screen.
                if (x < 120 && y <= 149) {
                    i3 = 290 + (random.nextInt() & Integer.MAX_VALUE) % 51;
                }
                if (x > 120 && y < 149) {
                    i3 = 200 + (random.nextInt() & Integer.MAX_VALUE) % 51;
                }
                if (x > 120 && y >= 149) {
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
                objects[i5][0] = (short)(n * GameCanvas.cos(i3) / 1000);
                objects[i5][1] = (short)(-n2 * GameCanvas.sin(i3) / 1000);
            }
        }
        // shuffle the spawn order
        for (int i6 = 0; i6 < objects.length; ++i6) {
            // Swaps each row with a random row anywhere in the array. tileTypes is swapped in step
            // so each row keeps its sprite type. This makes the spawn order random across groups.
            int swapRow = 0 + (random.nextInt() & Integer.MAX_VALUE) % (objects.length - 1 - 0 + 1);
            posObject = objects[i6][0];
            savedVelY = objects[i6][1];
            savedTimeX = objects[i6][2];
            savedTimeY = objects[i6][3];
            savedX = objects[i6][4];
            savedY = objects[i6][5];
            int n = tileTypes[i6];
            objects[i6][0] = objects[swapRow][0];
            objects[i6][1] = objects[swapRow][1];
            objects[i6][2] = objects[swapRow][2];
            objects[i6][3] = objects[swapRow][3];
            objects[i6][4] = objects[swapRow][4];
            objects[i6][5] = objects[swapRow][5];
            tileTypes[i6] = tileTypes[swapRow];
            objects[swapRow][0] = posObject;
            objects[swapRow][1] = savedVelY;
            objects[swapRow][2] = savedTimeX;
            objects[swapRow][3] = savedTimeY;
            objects[swapRow][4] = savedX;
            objects[swapRow][5] = savedY;
            tileTypes[swapRow] = n;
        }
    }

    private static final void releaseCountGame() {
        // tileSprites exists only after initTiles has run with firstRun true.
        if (tileSprites == null) {
            return;
        }
        for (int i = 0; i < tileSprites.length; ++i) {
            GameEngine.tileSprites[i] = GameEngine.releaseObject(tileSprites[i]);
        }
    }

    private static final void drawCountGame(Graphics graphics) {
        int numberY;
        GameEngine.drawBackground(graphics, 9671620);
        int numberX = cursor.x - 1 - -5;
        numberY = cursor.y + 18 - 0;
        if (phase == 1) {
            GameEngine.drawAligned(graphics, cursor, 5, 4);
            GameEngine.drawSymbol(graphics, numberX, numberY, 3, 0);
        }
        // Every object is drawn, including ones not yet released. Those still sit at their start
        // positions outside the visible area.
        if (phase == 0) {
            for (int i = 0; i < tileTypes.length; ++i) {
                GameEngine.tileSprites[tileTypes[i]].drawAt(graphics, objects[i][4], objects[i][5]);
            }
        }
        if (phase == 2) {
            GameEngine.drawAligned(graphics, cursor, 5, 4);
            extraActor.draw(graphics);
            secondExtraActor.draw(graphics);
            GameEngine.drawButton(graphics, 120, 0, (byte)0, 17);
            GameEngine.drawTween(graphics, timerTween, 120, (29 - textAscent) / 2 + 0, 24, 1, -1);
            GameEngine.drawNumber(graphics, guessedCount, numberX, numberY, 3, 0);
        }
        if (phase == 3) {
            GameCanvas.drawWrapped(graphics, 57, 0, textAscent, DEVICE_WIDTH, DEVICE_HEIGHT, 0, 3);
            GameEngine.drawAligned(graphics, cursor, 5, 4);
            GameEngine.drawNumber(graphics, jitter, numberX, numberY, 3, 0);
        }
    }

    private static final void updateCountGame(long delta) {
        if (state == 2) {
            guessedCount = 0;
            if (phase == 2) {
                keepLayout = true;
                if (gameMode == 0) {
                    GameEngine.releaseTween(timerTween);
                    timerTween = GameEngine.allocateCountdown(10);
                }
            } else {
                keepLayout = false;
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
                stepTimer = (int)(stepTimer + delta);
            } else {
                stepTimer = 0;
                if (jitter == guessedCount) {
                    GameEngine.playSound(10);
                } else {
                    GameEngine.playSound(13);
                }
                keepLayout = false;
                state = 6;
            }
        }
        if (phase == 1) {
            GameEngine.stopMusic();
            // A 2000 ms pause comes before guessing opens in phase 2.
            if (stepTimer < 2000) {
                stepTimer = (int)(stepTimer + delta);
            } else {
                stepTimer = 0;
                phase = 2;
                if (gameMode == 3) {
                    GameEngine.releaseTween(timerTween);
                    timerTween = GameEngine.allocateCountdown(10);
                }
                GameCanvas.setKeyMap(leftRightKeyMap);
                leftRightKeysInUse = true;
                roundOver = true;
                if (gameMode == 0) {
                    GameCanvas.showSummary((byte)1);
                    state = 9;
                }
            }
        } else if (phase == 0) {
            // In subState 0 the wait lasts until the last object in spawn order is on screen.
            // subState 1 then waits until every object has left, and after that phase 1 starts.
            if (subState == 0 || subState == 1) {
                GameEngine.advanceSpawn(delta);
                int i = 0;
                while (i < GameEngine.tileSprites.length) {
                    GameEngine.tileSprites[i].update(delta);
                    ++i;
                }
                i = 0;
                // Only the activeIdx released objects move; the rest stay at their start
                // positions.
                while (i < activeIdx) {
                    GameEngine.moveObject(i, delta);
                    ++i;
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
            GameEngine.blinkSoftKeys(delta, true, false);
            if (tweenDone[timerTween]) {
                if (gameMode == 3) {
                    GameEngine.scoreGuess();
                } else {
                    slotAnswers[activeSlot] = guessedCount;
                    GameEngine.scoreAnswers();
                }
                GameEngine.eliminate(activeSlot);
                // This reads as (no slots left and mode 0) or mode 3, so mode 3 always goes on to
                // phase 3.
                if (GameEngine.countAvailableSlots() == 0 && gameMode == 0 || gameMode == 3) {
                    phase = 3;
                } else if (GameEngine.countAvailableSlots() != 0 && gameMode == 0) {
                    state = 6;
                }
            } else {
                GameEngine.updateTween(timerTween, delta);
            }
        }
    }

    private static final void handleSelectInput() {
        if (phase == 2) {
            // The guessed digit wraps both ways within 0..9.
            if (consumeKey(3)) {
                if (guessedCount == 9) {
                    guessedCount = 0;
                } else {
                    ++guessedCount;
                }
            }
            if (consumeKey(2)) {
                if (guessedCount == 0) {
                    guessedCount = 9;
                } else {
                    --guessedCount;
                }
            }
            if (consumeKey(4) || consumeKey(5)) {
                keepLayout = false;
                // Mode 3 scores the guess at once: 750 for exact, otherwise the scoreGuess distance
                // score floored at 0.
                if (gameMode == 3) {
                    GameCanvas.setKeyMap(menuKeyMap);
                    leftRightKeysInUse = false;
                    roundOver = false;
                    if (jitter == guessedCount) {
                        ammo = 750;
                    } else {
                        GameEngine.scoreGuess();
                        if (ammo < 0) {
                            ammo = 0;
                        }
                    }
                    GameEngine.setSlotValue(activeSlot, ammo);
                    GameEngine.eliminate(activeSlot);
                    phase = 3;
                } else {
                    GameEngine.releaseTween(timerTween);
                    timerTween = GameEngine.allocateCountdown(10);
                    slotAnswers[activeSlot] = guessedCount;
                    GameEngine.eliminate(activeSlot);
                    if (GameEngine.countAvailableSlots() == 0) {
                        GameCanvas.setKeyMap(menuKeyMap);
                        leftRightKeysInUse = false;
                        roundOver = false;
                        GameEngine.scoreAnswers();
                        phase = 3;
                    } else {
                        state = 6;
                    }
                }
            }
        }
    }

    private static final void scoreGuess() {
        int n = jitter;
        // search outward from the right count for the guessed value
        for (int i = 0; i <= Math.max(GameCanvas.abs(jitter - 0), GameCanvas.abs(jitter - 9)); ++i) {
            int n2 = n;
            int n3 = n + 2 * (jitter - n);
            if (n2 == guessedCount && n2 >= 0 || n3 == guessedCount && n3 >= 0) {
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
    private static final void scoreAnswers() {
        int[] arrn = slotAnswers;
        int n = arrn.length;
        for (int i = 0; i < n; ++i) {
            ammo = 0;
            int n2 = jitter;
            int distance = 0;
            while (distance <= Math.max(GameCanvas.abs(jitter - 0), GameCanvas.abs(jitter - 9))) {
                int n4 = n2;
                int n5 = n2 + 2 * (jitter - n2);
                if (n4 == slotAnswers[i] && n4 >= 0 || n5 == slotAnswers[i] && n5 >= 0) {
                    GameEngine.setSlotValue((byte)i, distance);
                    break;
                }
                --n2;
                ++distance;
            }
        }
    }

    /**
     * Releases one more object every spawnDelay ms; activeIdx counts the released ones, up to
     * objects.length.
     */
    private static final void advanceSpawn(long l) {
        if (activeIdx < objects.length) {
            if (stepTimer < spawnDelay) {
                stepTimer = (int)(stepTimer + l);
            } else {
                stepTimer = 0;
                ++activeIdx;
                // pauseRoll is 1..10, so 9 times in 10 the release pauses for 6000 ms when three
                // objects remain. Setting pauseRoll to 0 keeps later gaps at 100 ms, because "3
                // remaining" cannot recur.
                if (pauseRoll <= 9) {
                    if (objects.length - activeIdx == 3) {
                        spawnDelay = 6000;
                        pauseRoll = 0;
                    } else {
                        spawnDelay = 100;
                    }
                } else {
                    spawnDelay = 100;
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
        int i = 0;
        while (i < objects.length) {
            if (objects[i][4] > -(tileFrame[2] / 2) && objects[i][4] < 240 + tileFrame[2] / 2 && objects[i][5] > -(tileFrame[3] / 2) && objects[i][5] < 299 + tileFrame[3] / 2) {
                return true;
            }
            ++i;
        }
        return false;
    }

    /**
     * Advances one spawned object by velocity times the accumulated ms over 1000, taking back the
     * time used, as updateMarkerStep does. With velocity 30 and 100 ms, the step is 3.
     */
    public static final void moveObject(int index, long delta) {
        int n2 = objects[index][0];
        int velY = objects[index][1];
        int n4 = n2;
        int n5 = velY;
        int[] arrn = objects[index];
        arrn[2] = (int)(arrn[2] + delta);
        arrn = objects[index];
        arrn[3] = (int)(arrn[3] + delta);
        int stepX = n2 * objects[index][2] / 1000;
        int stepY = velY * objects[index][3] / 1000;
        if (n4 != 0) {
            objects[index][2] -= (short)(stepX * 1000 / n4);
        } else {
            objects[index][2] = 0;
        }
        if (n5 != 0) {
            objects[index][3] -= (short)(stepY * 1000 / n5);
        } else {
            objects[index][3] = 0;
        }
        n2 = objects[index][4];
        objects[index][4] = n2 + stepX;
        n2 = objects[index][5];
        objects[index][5] = n2 + stepY;
    }

    private static final void initPressGame(boolean load) {
        if (load) {
            GameEngine.loadImageSet(0);
            GameEngine.loadButtonImages(new byte[]{0});
            GameEngine.loadGauge();
            GameEngine.cursor = Actor.obtainWithState(4, 1028, 0, 10, 2);
            GameEngine.cursor.setPosition(120, 275);
            GameCanvas.setProgress(20);
            GameEngine.player = Actor.obtainWithState(5, 1281, 0, 9, 2);
            GameEngine.player.setPosition(120, 111);
            GameCanvas.setProgress(30);
            secondExtraActor = Actor.obtainWithVariant(4, 1030 + (0 + (random.nextInt() & Integer.MAX_VALUE) % 4), 0);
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
    private static final int pressStrength(int n) {
        return 1 + GameCanvas.abs(n) / 20;
    }

    private static int               atTimer                  = 0;
    private static int               idleTimer                = 0;
    private static int           idleOffset            = 0;
    public static int   contentTop         = 0;

    /**
     * Rebuilds the first three sprites (six in mode 3) at positions set by the current slot's
     * player type, so sprites must already hold that many entries.
     */
    private static final void initSprites(boolean showProgress) {
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = releaseObject(sprites[i]);
        }
        if (showProgress) GameCanvas.setProgress(45);

        jitter2 = 120;
        bottomHalf = 275;

        // a is a per-type vertical offset. It sets the cursor's y and, in mode 3, groundY.
        int a = 0;
        switch (playerCharacters[activeSlot]) {
            case 0:
                jitter2 += 59;
                a = 37;
                break;
            case 1:
                jitter2 += 55;
                a = 27;
                break;
            case 2:
                jitter2 += 66;
                a = 26;
                break;
            default:
                jitter2 += 53;
                a = 27;
                break;
        }
        sprites[0] = Actor.obtainWithState(0, 0 + playerCharacters[activeSlot], 9, 0 + playerCharacters[activeSlot], 2);
        sprites[0].setPosition(jitter2, bottomHalf);
        if (showProgress) GameCanvas.setProgress(55);

        sprites[1] = Actor.obtainWithState(0, 0 + playerCharacters[activeSlot], 10, 21 + playerCharacters[activeSlot], 2);
        sprites[1].setPosition(jitter2, bottomHalf);
        if (showProgress) GameCanvas.setProgress(65);

        sprites[2] = Actor.obtainWithState(0, 0 + playerCharacters[activeSlot], 11, 21 + playerCharacters[activeSlot], 2);
        sprites[2].setPosition(jitter2, bottomHalf);
        if (showProgress) GameCanvas.setProgress(75);

        if (gameMode == 3) {
            frameCounter2 = 120;
            groundY = (275 - a) + 44;

            // In mode 3 this leaves the target x at 37.
            frameCounter2 -= 83;

            sprites[3] = Actor.obtainWithState(1, 256, 5, 30, 2);
            sprites[3].setPosition(frameCounter2, groundY);
            if (showProgress) GameCanvas.setProgress(80);

            sprites[4] = Actor.obtainWithState(1, 256, 6, 29, 2);
            sprites[4].setPosition(frameCounter2, groundY);
            if (showProgress) GameCanvas.setProgress(85);

            sprites[5] = Actor.obtainWithState(1, 256, 7, 29, 2);
            sprites[5].setPosition(frameCounter2, groundY);
        } else {
            // Mirrors the player's x about the 240-pixel width. For example, type 0 puts jitter2
            // at 179 and the target at 61.
            frameCounter2 = 240 - jitter2;
            groundY = bottomHalf;
        }

        cursor.setPosition(120, 275 - a + 44);
    }

    // Phases: 0 wait, 1 move into place, 2 pause, 3 final animation, 4 done
    private static final void updateEnding(long delta) {
        // stepTimer counts elapsed milliseconds within the current phase and is cleared at each
        // change.
        stepTimer += delta;
        secondExtraActor.update(delta);

        if (gameMode == 3) {
            if (animating2) sprites[0].update(delta);
            else sprites[3].update(delta);
        }

        if (phase == 0 && stepTimer > 500) {
            phase = 1;
            stepTimer = 0;

            if (gameMode == 3 && animating2) {
                secondExtraActor.speedX = (short) (jitter2 - 120);
                secondExtraActor.sprite.setFrame(5);

                sprites[0].speedX = 720;
            } else {
                secondExtraActor.speedX = (short) (frameCounter2 - 120);
                secondExtraActor.sprite.setFrame(1);

                if (gameMode == 3) {
                    sprites[3].speedX = -720;
                }
            }
            // The vertical speed starts upward at half the drop plus 17. For example, groundY 275
            // gives -146.
            secondExtraActor.speedY = (short) (-(groundY - 47 + 64) / 2);

            secondExtraActor.sprite.start();
        }

        if (phase == 1) {
            if (gameMode == 3 && animating2) {
                // Each axis is snapped to its target once passed, because one update can overshoot
                // it.
                if (secondExtraActor.x > jitter2) {
                    secondExtraActor.speedX = 0;
                    secondExtraActor.x = (short) jitter2;
                }

                if (secondExtraActor.y > bottomHalf) {
                    secondExtraActor.speedY = 0;
                    secondExtraActor.y = (short) bottomHalf;
                }

            } else {
                if (secondExtraActor.x < frameCounter2) {
                    secondExtraActor.speedX = 0;
                    secondExtraActor.x = (short) frameCounter2;
                }

                if (secondExtraActor.y > bottomHalf) {
                    secondExtraActor.speedY = 0;
                    secondExtraActor.y = (short) bottomHalf;
                }

            }

            // Above y 68 the ball is sent back downward, which forms the top of the arc.
            if (secondExtraActor.y < 68) {
                secondExtraActor.speedY = (short) (bottomHalf - 47 + 64);

            }
            // Phase 2 starts only after both axes have stopped.
            if (secondExtraActor.speedX == 0 && secondExtraActor.speedY == 0) {
                phase = 2;
                stepTimer = 0;
                if (gameMode != 3 || !animating2) {
                    secondExtraActor.sprite.setFrame(0);
                }
                secondExtraActor.sprite.stop();
            }
        }

        if (phase == 2 && stepTimer > 1100) {
            phase = 3;
            stepTimer = 0;
            if (gameMode == 3 && animating2) {
                secondExtraActor.sprite.setFrame(6);
            } else {
                secondExtraActor.sprite.setFrame(2);
            }
            secondExtraActor.sprite.start();
        }

        if (phase == 3 && stepTimer > 1500) {
            phase = 4;
            stepTimer = 0;
        }
    }

    private static final void drawPressGame(Graphics g) {
        g.setClip(0, 0, DEVICE_WIDTH, DEVICE_HEIGHT);
        g.setColor(10235780);
        g.fillRect(0, 0, 60, 299);
        g.setColor(7873125);
        g.fillRect(60, 0, 180, 299);
        g.setColor(10235780);
        g.fillRect(180, 0, 240, 299);
        g.setColor(12798632);
        g.fillRect(0, 262, 240, 262);

        drawAligned(g, cursor, 5, 3);

        if (dying == false) {
            drawAligned(g, secondExtraActor, 5, 3);
            drawAligned(g, player, 5, 3);
        } else {
            drawAligned(g, player, 5, 3);
        }

        int d = 0;
        int h = imageY;
        int e = 0;
        int f = 0;

        drawFrame(g, 65, h, 110, 12);
        // The upper frame sits 96 pixels above the lower one, matching the highest rise at
        // activeCard 20. The side bars start at imageY - 102 and run 108 down, reaching 6 pixels
        // below imageY.
        drawFrame(g, 65, imageY - 96 - 12, 110, 12);
        int barY = imageY - 96 - 6;

        drawFrame(g, 86, barY, 11, 108);
        drawFrame(g, 144, barY, 11, 108);

        if (gameMode == 3) {
            if (animating2 && (phase == 3 || phase == 4)) {
                drawAligned(g, sprites[5], 5, 3);
                drawAligned(g, sprites[0], 5, 3);
            } else if (animating2 && animating) {
                drawAligned(g, sprites[4], 5, 3);
                drawAligned(g, sprites[0], 5, 3);
            } else {
                drawAligned(g, sprites[3], 5, 3);
            }
        }

        if (gameMode != 3 || !animating2 || !animating) {
            if (phase == 3 || phase == 4) {
                drawAligned(g, sprites[2], 5, 3);
            } else {
                if (animating) {
                    drawAligned(g, sprites[1], 5, 3);
                } else {
                    drawAligned(g, sprites[0], 5, 3);
                }
            }
        }

        if (dying == false) {
            // The meter shows |activeIdx|, 0..100, in five colour bands of 20 each.
            drawGauge(g, GameCanvas.abs(activeIdx), 208, 137, true, 16771663, false, 0, 0, 0);
            drawGaugeRange(g, 208, 137, 0, 20, 7536384);

            drawGaugeRange(g, 208, 137, 20, 40, 16770048);

            drawGaugeRange(g, 208, 137, 40, 60, 16753152);

            drawGaugeRange(g, 208, 137, 60, 80, 16736256);

            drawGaugeRange(g, 208, 137, 80, 100, 16711680);
        } else {
            drawAligned(g, secondExtraActor, 5, 3);
        }

        if (gameMode != 3) {
            drawButton(g, 240, 0, (byte) 0, 24);
            drawTween(g, timerTween, 183, 14, 10, 1, -1);
        }

        if (gameMode == 3 && !dying) {
            // activeShot is -1 when no slot was allocated, so the last ammo value is kept.
            if (activeShot >= 0) ammo = tweenValues[activeShot];
            drawNumber(g, ammo, 120, 299, 33, 0);
        }
    }

    /**
     * Draws three nested fills. The middle one is inset 1 pixel and the inner one is inset 3
     * pixels at the top and left but 2 at the right and bottom. For example, w 11 gives an inner
     * width of 6.
     */
    private static final void drawFrame(Graphics g, int x, int y, int w, int h) {
        g.setColor(4140329);
        g.fillRect(x, y, w, h);
        g.setColor(810660);
        g.fillRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(7114476);
        g.fillRect(x + 3, y + 3, w - 5, h - 5);
    }

    private static final void updatePressGame(long delta) {
        if (state == 2) {
            releaseAllTweens();
            timerTween = -1;
            activeShot = -1;

            if (gameMode != 3) {
                timerTween = allocateCountdown(10);

                initSprites(false);
            } else {
                activeShot = allocateTween(500, true, 1, 10, 0);
            }

            // Masking the sign bit keeps the modulo non-negative, so the value falls in -100..100.
            activeIdx = -100 + (random.nextInt() & 0x7fffffff) % 201;
            secondExtraActor.setPosition(120, 111);
            secondExtraActor.sprite.setFrame(0);
            phase = 0;
            stepTimer = 0;
            cursor.sprite.setFrame(10);
            animating = false;
            dying = false;
            animating2 = false;

            // imageY starts again at 111 only once updatePressGame has cleared activeCard to 0 at the
            // end of a round.
            if (activeCard == 0) {
                imageY = 111;
            }
        }
        if (state == 5) {
            if (!animating && !animating2) {
                if (consumeKey(4) || consumeKey(5)) {
                    animating = true;
                    stepTimer = 0;
                }
            }

            if (gameMode == 3 && !dying && activeShot >= 0) {
                updateTween(activeShot, delta);
            }

            // The image rises one pixel per update toward 111 - activeCard * 96 / 20. For example,
            // activeCard 10 gives 63 and the cap of 20 gives 15.
            if (imageY > 111 - activeCard * 2 * 48 / 20) {
                imageY--;
            }

            if (dying == false) {
                if (animating == false) {
                    if (timerTween >= 0) {
                        updateTween(timerTween, delta);

                        if (tweenDone[timerTween]) {
                            timerTween = releaseTween(timerTween);
                            animating = true;
                            stepTimer = 0;
                            return;
                        }
                    }

                    if (gameMode == 3 && activeShot >= 0 && tweenDone[activeShot]) {
                        animating2 = false;
                        dying = true;
                        stepTimer = 0;
                        activeCard = 20;
                        return;
                    }

                    activeIdx = advancePercent(activeIdx, delta, 250);
                } else {
                    // This branch runs once per press only while delta is positive, since
                    // stepTimer grows right after it.
                    if (stepTimer == 0) {
                        GameCanvas.startVibrate(1000L);
                        cursor.sprite.setFrame(11);
                        int a = pressStrength(activeIdx);
                        activeCard += a;
                        if (activeCard >= 20) {
                            activeCard = 20;
                        }
                    }

                    stepTimer += delta;

                    // A full count waits for the image to finish rising before it switches to the
                    // dying sequence. Otherwise the turn ends below.
                    if (activeCard >= 20) {
                        if (imageY <= 111 - activeCard * 2 * 48 / 20) {
                            dying = true;
                            stepTimer = 0;
                            GameCanvas.startVibrate(2000L);
                            activeCard = 20;
                        }
                        return;
                    }

                    // At least 1000 ms must have passed and the image must have caught up before
                    // control returns to input.
                    if (stepTimer > 1000 && imageY <= 111 - activeCard * 2 * 48 / 20) {
                        animating = false;
                        if (gameMode == 3) {
                            cursor.sprite.setFrame(10);
                            // In mode 3 the turn alternates between the two sides, and each side
                            // gets a fresh random start.
                            animating2 = !animating2;
                            activeIdx = -100 + (random.nextInt() & 0x7fffffff) % 201;
                            if (animating2) {
                                timerTween = releaseTween(timerTween);
                                timerTween = allocateCountdown(1 + (random.nextInt() & 0x7fffffff) % 2);
                            }
                        } else {
                            showBanner(46,-1);

                            state = 6;
                        }
                        return;
                    }
                }
            } else {
                updateEnding(delta);

                if (phase == 4) {
                    if (gameMode == 3) {
                        if (animating2) {
                            setSlotValue(activeSlot,  ammo);
                            playSound(10);
                        } else {
                            setSlotValue(activeSlot, 0);
                            playSound(13);
                        }
                    } else {
                        if (gameMode == 0) {
                            if (countAvailableSlots() == 2) {
                                setSlotValue(activeSlot, pickBonusPoints());
                                eliminate(activeSlot);
                                activeSlot = nextInPlay(activeSlot);
                                setSlotValue(activeSlot, pickUnusedValue());
                                showSlotBannerAlt(activeSlot, -1);
                            } else {
                                setSlotValue(activeSlot, pickBonusPoints());
                                showBanner(20,-1);
                            }
                        } else if (gameMode == 2) {

                            eliminate(activeSlot);
                            activeTeam = flipSide(activeTeam);
                            activeSlot = slotTable[activeTeam][0];
                            setTeamValue(activeTeam, 50);
                        }
                        playSound(13);
                    }

                    // Resetting to 0 makes the next setup (state 2) restore imageY to 111.
                    activeCard = 0;
                    eliminate(activeSlot);

                    state = 6;
                }
            }
        }
    }

    private static final void initThrowGame(boolean load) {
        if (load) {
            loadImageSet(0);

            player = Actor.obtainWithState(4, 1029, 0, 2, 2);

            player.setPosition(120, 231);
            GameCanvas.setProgress(10);

            cursor = Actor.obtainWithState(5, 1280, 0, 9, 2);

            cursor.sprite.setStopAtEnd(true);
            cursor.sprite.stop();
            GameCanvas.setProgress(20);

            secondExtraActor = Actor.obtainWithState(4, 1026, 0, 3, 0);

            secondExtraActor.setPosition(120, 134);
            GameCanvas.setProgress(30);

            try {
                groundImage = Image.createImage("/o4.png");
            } catch (Exception e) {
            }

            extraActor = Actor.obtainWithState(4, 1027, 0, 12, 0);
            GameCanvas.setProgress(40);
            System.gc();

            byte orderIndex = 0;
            int variant = 0;
            int wrapped = 0;

            byte laneType = 0;
            if (gameMode == 3) {
                turnCounter = 4;
                laneType = 0;
            } else {
                turnCounter = playerCount;
                laneType = playerCharacters[0];
            }

            variant = 7;

            // Mode 3 uses 8 sprites (4 lanes twice). Other modes use two per card. The first pass
            // uses frame set 7 and the second uses 8.
            sprites = new Actor[2 * turnCounter];
            for (int i = 0; i < 2 * turnCounter; i++) {
                if (variant == 8) {
                    sprites[i] = Actor.obtainWithState(2, 512 + laneType, variant, 15 + laneType, 2);
                } else {
                    sprites[i] = Actor.obtainWithState(2, 512 + laneType, variant, 2 + laneType, 2);
                }

                sprites[i].setPosition(120, 299);

                if (gameMode == 3) {
                    laneType++;

                    if (laneType == 4) {
                        laneType = 0;
                        wrapped = 1;
                    }
                } else {
                    orderIndex = 0;
                    // laneType must occur in playerCharacters[0..playerCount-1], or orderIndex + 1 reads past the last
                    // card. Reaching the last card wraps to index 0 and switches to the second
                    // frame set.
                    while (orderIndex < playerCount && playerCharacters[orderIndex] != laneType) {
                        orderIndex++;
                    }
                    if (orderIndex == playerCount - 1) {
                        orderIndex = -1;
                        wrapped = 1;
                    }
                    laneType = playerCharacters[orderIndex + 1];
                }
                if (wrapped != 0) {
                    wrapped = 0;
                    variant = 8;
                }
                // Progress rises from 40 toward 80. For example, with 4 cards, i = 0 gives 48 and
                // i = 7 gives 80.
                GameCanvas.setProgress(40 + 80 / (2 * turnCounter - i + 1));
            }
            GameCanvas.setProgress(90);

            loadMusic(13, "a13.mid");
            loadMusic(10, "a10.mid");
        }
        // These are the starting durations that increaseDifficulty shrinks. activeIdx -1 means no
        // target, so drawThrowGame skips the target drawing.
        stepTimer = 1000;
        blinkTimer = 500;
        frameCounter2 = 0;
        activeIdx = -1;
        hits = 0;

        speedFactor = 0;
    }

    private static final void increaseDifficulty() {
        // frameCounter2 is also used as an x target by initSprites. Calling initSprites overwrites
        // this difficulty count.
        frameCounter2++;
        // The duration drops by 5% of 1000 per call and is floored at 100, reached at
        // frameCounter2 = 18. blinkTimer drops by 25 per call and floors at 100 at frameCounter2 =
        // 16.
        stepTimer = 1000 - frameCounter2 * 1000 * 5 / 100;
        if (stepTimer < 100) {
            stepTimer = 100;
        }
        blinkTimer = 500 - frameCounter2 * 500 * 5 / 100;
        if (blinkTimer < 100) {
            blinkTimer = 100;
        }
    }

    private static final byte currentLaneType() {
        byte a = 0;
        // sprites holds 2 * turnCounter entries, so the modulo maps both halves to the same lane.
        // For example, with 4 cards, index 6 gives lane 2.
        a = (byte) (activeIdx % turnCounter);

        if (gameMode == 3) {
            return a;
        } else {
            return playerCharacters[a];
        }
    }

    private static final byte laneTypeIndex(byte k) {
        for (byte i = 0; i < playerCount; i++) {
            if (playerCharacters[i] == k) {
                return i;
            }
        }
        return -1;
    }

    private static final void nextThrow() {
        speedFactor++;

        // a is 0..100, so carryingItem is set on 26 of 101 values.
        int a = 0 + (random.nextInt() & 0x7fffffff) % 101;

        if ((gameMode == 3 && a <= 25)
                || (gameMode != 3 && a <= 25)) {
            carryingItem = true;
        } else {
            carryingItem = false;
        }

        a = 0;
        int b = turnCounter - 1;

        // In mode 3, hits counts picks of sprite 2 or 3, and 16 - speedFactor is the number of spawns
        // left up to the fifteenth. Once hits reaches 7 only 0..1 can be picked; once the spawns
        // left equal the hits still needed, only 2..3 can be picked. For example, at speedFactor 12
        // with hits 3, 4 == 4, so every remaining spawn is a 2 or 3.
        if (gameMode == 3 && hits == 7) {
            a = 0;
            b = 1;
        } else if (gameMode == 3 && ((15 - speedFactor + 1) == 7 - hits)) {
            a = 2;
            b = 3;
        }

        boolean f = false;
        // Outside mode 3 this loop ends only when the picked lane's card is revealed, so at least
        // one inPlay entry must be true. laneTypeIndex must also find the type, because -1
        // would index inPlay out of range.
        do {
            activeIdx = a + (random.nextInt() & 0x7fffffff) % (b - a + 1);

            if (gameMode == 3) {
                if (activeIdx == 2 || activeIdx == 3) {
                    hits++;
                }

                f = true;
            } else {
                byte c = currentLaneType();
                c = laneTypeIndex(c);

                if (inPlay[c]) {
                    f = true;
                }
            }
        } while (f == false);

        sprites[activeIdx].setPosition(120, 299);

        // stepTimer holds the level's duration here, not elapsed time; it is 1000 after initThrowGame
        // and at least 100 after increaseDifficulty. It must be nonzero. For example, 1000 gives
        // -165 and 100 gives -1650.
        int move = -165000 / stepTimer;
        // Clamp so the cast to short cannot wrap to a positive speed.
        if (move < (-32768)) {
            move = -32768;
        }
        sprites[activeIdx].speedY = (short) move;

        phase = 1;

        shotActive = false;
    }

    private static final void drawThrowGame(Graphics g) {
        if (flashPending) {
            drawBackground(g, 16777215);
        } else {
            drawBackground(g, 6903439);
        }

        player.draw(g);

        if (drawState == 0) {
            secondExtraActor.draw(g);
        }

        if (activeIdx >= 0) {
            // Anything below y 237 is clipped, so a target starting at 299 appears only after it
            // rises.
            g.setClip(0, 0, 240, 237);
            drawAligned(g, sprites[activeIdx], 5, 2);

            if (shotActive && cursor.sprite.isActive()) {
                // The cursor follows the moving target at an offset of (8, 36).
                cursor.setPosition(sprites[activeIdx].x + 8,
                        sprites[activeIdx].y + 36);
                cursor.draw(g);
            }

            if (carryingItem) {
                g.drawImage(groundImage, ballX, ballY, 3);
            }
        }

        drawAligned(g, extraActor, 5, 3);

        drawPopups(g, 3, 2, 0);
    }

    private static boolean fadeIn;
    public static boolean shotActive;
    public static boolean triggered;
    private static boolean flashPending;
    private static Image headerImage;
    public static int turnCounter;
    private static int speedFactor;
    private static int speed;
    private static int throwTimer;
    private static int catchTimer;
    private static int ballX;
    private static int ballY;
    private static int rowOffsetY;
    private static int targetRowY;
    private static int markerX;
    private static int markerY;
    private static int shakeTimer;
    private static byte stageLevel;
    private static int lastSecondsLeft;
    private static Image rowImage;
    private static int tilesAcross;
    private static int missCount;
    private static int targetRow;
    private static int stopY;
    private static boolean started;
    private static int[] rowOffsets;
    private static int rowCount;
    public static int lastResult;
    public static int lastWinner;
    public static int lastLoser;
    private static boolean[] tweenReset = new boolean[10];
    private static int[] tweenValues = new int[10];
    private static boolean[] tweenDone = new boolean[10];
    private static int[] tweenIntervals = new int[10];
    private static boolean[] tweenDecreasing = new boolean[10];
    private static int[] tweenSteps = new int[10];
    private static int[] tweenTargets = new int[10];
    private static boolean[] tweenUsed = new boolean[10];

    /**
     * Runs one update of the throw game. State 2 sets it up, state 5 plays it, and the code moves
     * to state 6 when a result is reached.
     */
    private static final void updateThrowGame(long delta) {
        if (state == 2) {
            shotActive = false;
            carryingItem = false;
            activeIdx = -1;
            flashPending = false;
            extraActor.setPosition(120, 56);
            triggered = false;
            extraActor.sprite.setFrame(12);
            extraActor.sprite.stop();
            // After the slots are cleared, every index is set to -1 so the >= 0 guards below skip
            // them until new slots are scheduled.
            releaseAllTweens();
            mainTimer = -1;
            throwTimer = -1;
            catchTimer = -1;
            shakeTimer = -1;
            phase = 0;
            subState = 0;
            drawState = 1;
            if (gameMode != 3) {
                frameCounter2 = -1;
                increaseDifficulty();
            }
            // The mask clears the sign bit so the remainder is never negative. The wait is 1000 to
            // 2000 ms.
            mainTimer = allocateCountdown(1000 + (random.nextInt() & 0x7fffffff) % 1001);
        }
        updatePopups(delta);
        if (activeIdx >= 0) {
            sprites[activeIdx].update(delta);
        }
        if (shotActive) {
            cursor.update(delta);
        }
        if (flashPending) {
            flashTimer += (int) delta;
            if (flashTimer > 100) {
                flashPending = false;
                flashTimer = 0;
                GameCanvas.requestRepaint();
            }
        }
        if (state == 5) {
            if (drawState == 0) {
                secondExtraActor.update(delta);
                // When the catch window closes, a ball resting in subState 3 has its rest cut to
                // zero so it starts rising at once.
                if (catchTimer >= 0 && tweenValues[catchTimer] <= 0) {
                    drawState = 1;
                    catchTimer = releaseTween(catchTimer);
                    if (subState == 3) {
                        tweenValues[throwTimer] = 0;
                    }
                }
            }
            if (consumeKey(4) || consumeKey(5)) {
                // During a shake, while the ball waits at the top, a press cuts the running throw
                // wait to zero. If no wait is running, it starts one of zero length, so the ball
                // drops on this or the next update.
                if (gameMode != 3 && triggered && subState == 0) {
                    if (throwTimer >= 0) {
                        tweenValues[throwTimer] = 0;
                    } else {
                        throwTimer = allocateCountdown(0);
                    }
                } else if (drawState == 1) {
                    drawState = 0;
                    int delay;
                    // The catch window shrinks as frameCounter2 grows and never goes below 250
                    // ms. A value of 0 gives 750 ms, 10 gives 375 ms, and 14 would give 225 ms, so
                    // it is held at 250. -1 gives 787 ms, because integer division truncates.
                    if ((delay = 750 - 3750 * frameCounter2 / 100) < 250) {
                        delay = 250;
                    }
                    catchTimer = releaseTween(catchTimer);
                    catchTimer = allocateCountdown(delay);
                }
            }
            // The slots are counted down here by hand in milliseconds. The shake slot is only
            // counted outside mode 3, as only those modes start it.
            if (mainTimer >= 0) {
                tweenValues[mainTimer] = (int) (tweenValues[mainTimer] - delta);
            }
            if (throwTimer >= 0) {
                tweenValues[throwTimer] = (int) (tweenValues[throwTimer] - delta);
            }
            if (catchTimer >= 0) {
                tweenValues[catchTimer] = (int) (tweenValues[catchTimer] - delta);
            }
            if (gameMode != 3 && shakeTimer >= 0) {
                tweenValues[shakeTimer] = (int) (tweenValues[shakeTimer] - delta);
            }
            switch (phase) {
                case 0:
                    if (gameMode == 3 && speedFactor >= 15) {
                        eliminate(activeSlot);
                        if (roundResults[activeSlot] + penalties[activeSlot] <= 0L) {
                            playSound(13);
                        } else {
                            playSound(10);
                        }
                        speedFactor = -1;
                        carryingItem = false;
                        state = 6;
                        return;
                    }
                    if (mainTimer >= 0 && tweenValues[mainTimer] <= 0) {
                        nextThrow();
                        if (speedFactor > 1) {
                            increaseDifficulty();
                        }
                        mainTimer = releaseTween(mainTimer);
                        int chance;
                        // one throw in three makes the ball shake for a while
                        if (gameMode != 3 && !triggered && subState == 0 && (chance = 0 + (random.nextInt() & 0x7fffffff) % 101) <= 33) {
                            triggered = true;
                            int shakeTime = 750 + (random.nextInt() & 0x7fffffff) % 501;
                            shakeTimer = releaseTween(shakeTimer);
                            shakeTimer = allocateCountdown(shakeTime);
                            extraActor.sprite.play();
                        }
                    }
                    break;
                case 1:
                    {
                        // The sprite keeps moving while it is at or below 134 and not above the
                        // ball. Otherwise it is pinned at 134 and a wait starts before it drops.
                        if (sprites[activeIdx].y >= 134 && sprites[activeIdx].y >= extraActor.y) {
                            break;
                        }
                        sprites[activeIdx].y = 134;
                        sprites[activeIdx].speedY = 0;
                        phase = 2;
                        int delay;
                        // The same curve at two thirds the scale, with a floor of 100 ms.
                        // frameCounter2 10 gives 250 ms and 16 reaches the floor.
                        if ((delay = 500 - 2500 * frameCounter2 / 100) < 100) {
                            delay = 100;
                        }
                        throwTimer = releaseTween(throwTimer);
                        throwTimer = allocateCountdown(delay);
                        break;
                    }
                case 2:
                    if (subState == 1) {
                        phase = 3;
                        int velocity;
                        // speedY is a short, so the quotient is capped at 32767. A stepTimer
                        // of 500 gives 330.
                        if ((velocity = 165000 / stepTimer) > 32767) {
                            velocity = 32767;
                        }
                        sprites[activeIdx].speedY = (short) velocity;
                    }
                    break;
                case 3:
                    // The sprite is pinned at the bottom edge, 299, and a new wait of 1000 to 2000
                    // ms leads to the next throw.
                    if (sprites[activeIdx].y > 299) {
                        sprites[activeIdx].y = 299;
                        phase = 0;
                        mainTimer = releaseTween(mainTimer);
                        mainTimer = allocateCountdown(1000 + (random.nextInt() & 0x7fffffff) % 1001);
                    }
                    break;
                default:
                    break;
            }
            if (gameMode != 3 && triggered && tweenValues[shakeTimer] <= 0) {
                extraActor.sprite.stop();
                extraActor.sprite.setFrame(12);
                triggered = false;
                shakeTimer = releaseTween(shakeTimer);
            }
            if (triggered && subState == 0) {
                jitter = -8 + (random.nextInt() & 0x7fffffff) % 17;
            } else {
                jitter = 0;
            }
            extraActor.x = (short) (120 + jitter);
            switch (subState) {
                case 0:
                    if (triggered) {
                        // Velocity is zeroed only for this update, so the shaking ball animates
                        // without moving. The stored velocity is kept for the later drop.
                        short savedVelocity = extraActor.speedY;
                        extraActor.speedY = 0;
                        extraActor.update(delta);
                        extraActor.speedY = savedVelocity;
                    }
                    if (throwTimer >= 0 && tweenValues[throwTimer] <= 0) {
                        subState = 2;
                        int velocity;
                        if ((velocity = 181000 / blinkTimer) > 32767) {
                            velocity = 32767;
                        }
                        extraActor.speedY = (short) velocity;
                        throwTimer = releaseTween(throwTimer);
                    }
                    break;
                case 1:
                    {
                        extraActor.update(delta);
                        if (extraActor.y < 56) {
                            extraActor.y = 56;
                            subState = 0;
                        }
                        break;
                    }
                case 2:
                    {
                        short previousY = extraActor.y;
                        extraActor.update(delta);
                        // The previous y is compared too, so a large step that jumps past 134 in
                        // one update is still caught by the open catch window.
                        if (drawState == 0 && previousY <= 134 && extraActor.y >= 134) {
                            subState = 3;
                            extraActor.y = 134;
                        } else if (extraActor.y >= sprites[activeIdx].y) {
                            shotActive = true;
                            flashPending = true;
                            cursor.sprite.play();
                            int previousIdx = activeIdx;
                            subState = 3;
                            if (activeIdx >= turnCounter) {
                                activeIdx += turnCounter;
                            } else {
                                activeIdx += turnCounter;
                            }
                            int offsetX = 0;
                            byte laneType;
                            int offsetY;
                            switch (laneType = currentLaneType()) {
                                case 0:
                                    offsetY = -33;
                                    break;
                                case 1:
                                    offsetY = -32;
                                    break;
                                case 3:
                                    offsetY = -41;
                                    break;
                                default:
                                    offsetY = -38;
                                    break;
                            }
                            // In mode 3 only lane types 0 and 1 vibrate. Those lanes cost 100
                            // points, and the others give 50.
                            if (gameMode != 3 || gameMode == 3 && (laneType == 0 || laneType == 1)) {
                                GameCanvas.startVibrate(1000L);
                            }
                            // The offsets are negative, so the ball is placed 32 to 41 pixels
                            // below the y of the sprite that was hit.
                            extraActor.y = (short) (sprites[previousIdx].y - offsetY);
                            sprites[activeIdx].y = sprites[previousIdx].y;
                            sprites[activeIdx].speedY = 0;
                            sprites[activeIdx].sprite.play();
                            if (gameMode != 3) {
                                activeSlot = laneTypeIndex(laneType);
                                // With two players, the lane owner gets pickBonusPoints (the
                                // placement of a player going out) and is hidden. activeSlot then
                                // switches to the other player, who gets pickUnusedValue and the
                                // winner banner. The hide below applies to that second player.
                                if (countAvailableSlots() == 2) {
                                    setSlotValue(activeSlot, pickBonusPoints());
                                    eliminate(activeSlot);
                                    activeSlot = nextInPlay(activeSlot);
                                    setSlotValue(activeSlot, pickUnusedValue());
                                    showSlotBannerAlt(activeSlot, -1);
                                } else {
                                    setSlotValue(activeSlot, pickBonusPoints());
                                    showSlotBanner(activeSlot, -1);
                                }
                                eliminate(activeSlot);
                                state = 6;
                                return;
                            }
                            int basePoints = 0;
                            int points;
                            if (laneType != 0 && laneType != 1) {
                                points = 50;
                            } else {
                                points = -100;
                            }
                            addSlotValue(activeSlot, points);
                            addPopup(points, extraActor.x, extraActor.y);
                            if (gameMode == 3 && speedFactor >= 15) {
                                eliminate(activeSlot);
                                if (roundResults[activeSlot] + penalties[activeSlot] <= 0L) {
                                    playSound(13);
                                } else {
                                    playSound(10);
                                }
                                state = 6;
                                return;
                            }
                        } else if (extraActor.y > 237) {
                            extraActor.y = 237;
                            subState = 3;
                        }
                        if (subState == 3) {
                            int delay;
                            // frameCounter2 19 gives 25 ms. From 20 the result is 0 or less, so the
                            // rest is held at 10 ms.
                            if ((delay = 500 - 2500 * frameCounter2 / 100) < 10) {
                                delay = 10;
                            }
                            throwTimer = releaseTween(throwTimer);
                            throwTimer = allocateCountdown(delay);
                        }
                        break;
                    }
                case 3:
                    if (triggered) {
                        short savedVelocity = extraActor.speedY;
                        extraActor.speedY = 0;
                        extraActor.update(delta);
                        extraActor.speedY = savedVelocity;
                    }
                    if (throwTimer >= 0 && tweenValues[throwTimer] <= 0) {
                        subState = 1;
                        // The ball rises at the speed it fell, until subState 1 stops it at y 56.
                        extraActor.speedY = (short) -extraActor.speedY;
                        throwTimer = releaseTween(throwTimer);
                    }
                    break;
                default:
                    break;
            }
        }
        if (carryingItem) {
            // the ball follows the sprite that holds it until it is released
            if (!shotActive && activeIdx >= 0) {
                int offsetX = 0;
                byte laneType;
                int offsetY;
                switch (laneType = currentLaneType()) {
                    case 0:
                        offsetY = -34;
                        offsetX = -1;
                        break;
                    case 1:
                        offsetY = -37;
                        break;
                    case 3:
                        offsetY = -36;
                        offsetX = -4;
                        break;
                    default:
                        offsetY = -42;
                        offsetX = 2;
                        break;
                }
                ballX = sprites[activeIdx].x + offsetX;
                ballY = sprites[activeIdx].y - offsetY;
                return;
            }
            // After release the ball moves a fixed 10 pixels down and 1 left per update, whatever
            // the elapsed time.
            ballY += 10;
            ballX--;
        }
    }

    private static final void initShootGame(boolean load) {
        if (load) {
            loadImageSet(0);
            GameCanvas.setProgress(20);
            try {
                ballImage = Image.createImage("/o3.png");
                GameCanvas.setProgress(30);
                rowImage = Image.createImage("/o1.png");
                // Each row is drawn shifted left by up to one tile width, so one more tile is
                // needed, and another if 240 is not a whole number of tiles. A width of 50 gives 4
                // + 1 + 1 = 6 tiles, and a width of 48 gives 5 + 1 = 6 tiles.
                tilesAcross = 240 / rowImage.getWidth() + 1;
                if (240 % rowImage.getWidth() != 0) {
                    tilesAcross++;
                }
                GameCanvas.setProgress(40);
                headerImage = buildStrip(240, 10975999, false);
                rowCount = 0;
                // Counts the rows stacked below the header whose bottom stays at least one row
                // height above 299. With a header 20 high and rows 30 high, rows start at 19, 49
                // and so on up to 229, which makes 8 rows.
                for (int rowTop = 29 + headerImage.getHeight() - rowImage.getHeight(); rowTop + rowImage.getHeight() <= 299 - rowImage.getHeight(); rowTop += rowImage.getHeight()) {
                    rowCount++;
                }
                rowOffsets = new int[rowCount];
                int firstRow = 0;
                for (int row = 0; row < rowCount; row++) {
                    // Offset is 0 to the tile width inclusive, which the extra tile covers.
                    rowOffsets[row] = 0 + (random.nextInt() & 0x7fffffff) % (rowImage.getWidth() - 0 + 1);
                }
                GameCanvas.setProgress(50);
                byte[] imageIds;
                loadButtonImages(imageIds = new byte[]{9});
                GameCanvas.setProgress(60);
            } catch (Exception ex) {}
            player = Actor.obtainWithState(0, 0, 16, 39, 2);
            player.sprite.setStopAtEnd(true);
            System.gc();
            GameCanvas.setProgress(70);
            Object unused = null;
            player.setPosition(96, 299);
            GameCanvas.setProgress(80);
            cursor = Actor.obtainWithVariant(4, 1025, 0);
            GameCanvas.setProgress(90);
            loadMusic(10, "a10.mid");
            loadMusic(13, "a13.mid");
        }
        // speedFactor is 3 to 5.
        speedFactor = 3 + (random.nextInt() & 0x7fffffff) % 3;
        speed = 35;
        baseSpeed = speed;
        stageLevel = 1;
        resetShot(false);
        // In mode 3, turnCounter starts as a score of 0 and runMode 0 allows 3 attempts. Otherwise
        // it is the 1-based turn number.
        if (gameMode == 3) {
            turnCounter = 0;
            if (runMode == 0) {
                attemptsLeft = 3;
                return;
            }
        } else {
            turnCounter = 1;
            missCount = 0;
        }
    }

    private static final void resetShot(boolean faster) {
        accumX = 0;
        accumY = 0;
        speed = baseSpeed;
        if (faster) {
            speedFactor = 3 + (random.nextInt() & 0x7fffffff) % 3;
            // Each faster reset adds 10% to the speed, and that becomes the new base speed.
            speed = speed * 11 / 10;
            baseSpeed = speed;
        }
        // Centres the ball at (120, 149).
        ballX = 120 - ballImage.getWidth() / 2;
        ballY = 149 - ballImage.getHeight() / 2;
        activeIdx = 1;
        stepTimer = 0;
        shotActive = false;
        spawnTarget();
        flashPending = false;
        lastSecondsLeft = 0;
        phase = 0;
        started = false;
    }

    /**
     * Places the target on a random row, entering from a random side.
     */
    private static final void spawnTarget() {
        startEffect("/f1.png");
        // rowCount must be at least one. The row is picked from 0 to rowCount - 1.
        targetRow = 0 + (random.nextInt() & 0x7fffffff) % (rowCount - 1 - 0 + 1);
        int rowTop = targetRow * rowImage.getHeight();
        int inset = rowImage.getHeight() * 25 / 100;
        targetRowY = rowTop + (29 + headerImage.getHeight()) - inset;
        int side;
        // the target enters from the left or the right edge
        if ((side = 0 + (random.nextInt() & 0x7fffffff) % 2) == 0) {
            cursor.sprite.setFrame(32);
            // The target starts 33 pixels outside the 240-wide screen and moves toward the other
            // side.
            cursor.setPosition(-33, rowTop + (29 + headerImage.getHeight()) - inset);
        } else {
            cursor.sprite.setFrame(31);
            cursor.setPosition(273, rowTop + (29 + headerImage.getHeight()) - inset);
        }
        short[] frameRect = cursor.sprite.bounds;
        // The speed is chosen so the crossing scales with speedFactor, which is 3 to 5. With
        // frameRect[2] = 40 and speedFactor 4 this gives 35. The speed is negated when starting
        // from the right.
        cursor.speedX = (short) ((120 + frameRect[2] / 2) / speedFactor);
        if (side == 1) {
            cursor.speedX *= -1;
        }
        cursor.speedY = -5;
    }

    private static final void drawShootGame(Graphics graphics) {
        fillBand(graphics, 0, 29 + headerImage.getHeight(), 10975999);
        fillBand(graphics, 29 + headerImage.getHeight(), 299 - (29 + headerImage.getHeight()), 1289040);
        graphics.setClip(0, 0, DEVICE_WIDTH, DEVICE_HEIGHT);
        if (gameMode == 3) {
            drawButton(graphics, 125, 0, (byte) 9, 20);
            GameCanvas.drawNumber(graphics, turnCounter, 165, (29 - textAscent) / 2, 17);
        }
        graphics.drawImage(headerImage, 0, 29, 20);
        for (int row = 0; row < rowCount; row++) {
            rowOffsetY = row * rowImage.getHeight();
            if (row != 0) {
                graphics.setColor(1289040);
                graphics.setClip(0, 29 + headerImage.getHeight() - rowImage.getHeight() + rowOffsetY, 240, rowImage.getHeight());
                graphics.fillRect(0, 29 + headerImage.getHeight() - rowImage.getHeight() + rowOffsetY, 240, rowImage.getHeight());
                graphics.setClip(0, 0, DEVICE_WIDTH, DEVICE_HEIGHT);
            }
            // The target is painted before its row's tiles, so those tiles draw over it.
            if (row == targetRow) {
                cursor.draw(graphics);
            }
            for (int tile = 0; tile < tilesAcross; tile++) {
                graphics.drawImage(rowImage, rowImage.getWidth() * tile - rowOffsets[row], 29 + headerImage.getHeight() - rowImage.getHeight() + rowOffsetY, 20);
            }
        }
        graphics.setClip(0, 0, DEVICE_WIDTH, DEVICE_HEIGHT);
        // rowOffsetY still holds the last row's offset here, so this fills the band below the last
        // row down to 299.
        if (29 + headerImage.getHeight() + rowOffsetY < 299) {
            graphics.setColor(1289040);
            graphics.setClip(0, 29 + headerImage.getHeight() + rowOffsetY, 240, 299 - (29 + headerImage.getHeight() + rowOffsetY));
            graphics.fillRect(0, 29 + headerImage.getHeight() + rowOffsetY, 240, 299 - (29 + headerImage.getHeight() + rowOffsetY));
            graphics.setClip(0, 0, DEVICE_WIDTH, DEVICE_HEIGHT);
        }
        if (phase == 2) {
            drawEffect(graphics, ballX + ballImage.getWidth() / 2, ballY + ballImage.getHeight() / 2);
        }
        graphics.drawImage(ballImage, ballX, ballY, 20);
        player.draw(graphics);
        drawTween(graphics, mainTimer, 120, 44, 17, 2, 0);
    }

    private static final void updateShootGame(long delta) {
        // State 2 replaces the main slot with one of speedFactor length.
        if (state == 2) {
            releaseTween(mainTimer);
            mainTimer = allocateCountdown(speedFactor);
        }
        if (state == 3 && gameMode != 3) {
            releaseTween(mainTimer);
            mainTimer = allocateCountdown(speedFactor);
            // A completed round leaves flashPending set, so the next shot is faster.
            resetShot(flashPending);
        }
        if (state == 5) {
            if (!started && phase == 0) {
                started = true;
            }
            if (phase == 0) {
                updateTween(mainTimer, delta);
                stepBall(delta);
                // At the top edge the ball is clamped and sent back down at base speed. At the
                // bottom edge it is only clamped.
                if (ballY < 0) {
                    ballY = 0;
                    activeIdx = 1;
                    speed = baseSpeed;
                    shotActive = false;
                } else if (ballY + ballImage.getHeight() > 299) {
                    ballY = 299 - ballImage.getHeight();
                }
                updatePlayerPose();
            }
            // Same as phase != 2 || !triggered. A target that was hit stops bobbing so it can
            // fall.
            if (phase != 2 || phase == 2 && !triggered) {
                bobTarget(delta);
            }
            player.update(delta);
            cursor.update(delta);
            if (phase == 2) {
                updateEffect(delta);
                // The outcome is shown for 2000 ms. Phase -1 then blocks every phase branch until
                // resetShot sets phase 0.
                if (stepTimer < 2000) {
                    stepTimer = (int) (stepTimer + delta);
                    if (triggered) {
                        // After a hit, adding 6 every update makes the target fall faster, at a
                        // rate that depends on the frame rate.
                        cursor.speedY += 6;
                    }
                } else {
                    phase = -1;
                    stepTimer = 0;
                    finishShot(triggered);
                }
            }
            if (tweenDone[mainTimer] && phase == 0) {
                speed = 0;
                phase = 1;
            } else {
                // The speed rises 10% each time the seconds left change. Integer math turns 35
                // into 38, then 41, then 45.
                if (lastSecondsLeft != tweenValues[mainTimer]) {
                    speed = speed * 11 / 10;
                }
                lastSecondsLeft = tweenValues[mainTimer];
            }
            if (shotActive && ballY <= stopY) {
                activeIdx = 1;
                speed = baseSpeed;
                shotActive = false;
            }
            if (phase == 1) {
                phase = 2;
                player.sprite.play();
                // the hit box is the ball image shrunk by a fifth on every side
                int inset = ballImage.getWidth() * 20 / 100;
                int hitX = ballX + inset;
                int hitY = ballY + inset;
                int hitWidth = ballImage.getWidth() - 2 * inset;
                int hitHeight = ballImage.getHeight() - 2 * inset;
                GameCanvas.startVibrate(500L);
                // Only a result of 1 counts as a hit.
                if (cursor.checkCollision(hitX, hitY, hitWidth, hitHeight) == 1) {
                    cursor.speedX = 0;
                    // The hit frame is two after the current one, so spawn frames 31 and 32 become
                    // 33 and 34.
                    int hitFrame = cursor.sprite.frameIndex() + 2;
                    cursor.sprite.setFrame(hitFrame);
                    int side;
                    if ((side = 0 + (random.nextInt() & 0x7fffffff) % 2) == 0) {
                        cursor.speedX = 100;
                    } else {
                        cursor.speedX = -100;
                    }
                    cursor.speedY = -100;
                    if (gameMode == 3) {
                        // In mode 3, turnCounter is the running score that is shown in the header.
                        // It is added to the player's score when the game ends.
                        turnCounter += 50;
                        stageLevel++;
                    }
                    triggered = true;
                } else {
                    triggered = false;
                }
            }
            handleFire();
        }
    }

    /**
     * Moves the target up and down at speed 5 within a 5-pixel band.
     */
    private static final void bobTarget(long delta) {
        // targetRowY already holds the inset from the row's top.
        if (cursor.y < targetRowY) {
            cursor.speedY = 5;
            return;
        }
        if (cursor.y > targetRowY + 5) {
            cursor.speedY = -5;
        }
    }

    private static final void finishShot(boolean hit) {
        if (hit) {
            if (gameMode == 3) {
                resetShot(true);
                releaseTween(mainTimer);
                mainTimer = allocateCountdown(speedFactor);
            } else {
                playSound(10);
                // Mode 0 credits the player, and other modes credit the team.
                if (gameMode == 0) {
                    addSlotValue(activeSlot, 1);
                } else {
                    addTeamValue(activeTeam, 1);
                }
                playSelected();
                state = 6;
            }
        } else {
            if (gameMode != 3) {
                playSound(13);
            }
            if (gameMode == 3) {
                // In mode 3 with runMode 0 a miss costs an attempt while more than one is left.
                // The last miss, or any miss in another runMode, ends the game.
                if (runMode == 0 && attemptsLeft > 1) {
                    attemptsLeft--;
                    resetShot(false);
                    releaseTween(mainTimer);
                    mainTimer = allocateCountdown(speedFactor);
                } else {
                    playSound(13);
                    setSlotValue(activeSlot, turnCounter);
                    eliminate(activeSlot);
                    state = 6;
                }
            } else if (gameMode == 2) {
                // In mode 2 both members of the current team are hidden.
                eliminate(slotTable[activeTeam][0]);
                eliminate(slotTable[activeTeam][1]);
                missCount++;
                advanceTurn();
                state = 6;
            } else if (gameMode == 0) {
                eliminate(activeSlot);
                missCount++;
                advanceTurn();
                state = 6;
            }
        }
        if (gameMode != 3) {
            // In mode 0 the turn goes back to 1 after the last of playerCount players, and in mode
            // 2 after the second team. stageLevel rises, and flashPending makes the next reset
            // faster.
            if (gameMode == 0 && turnCounter == playerCount || gameMode == 2 && turnCounter == 2) {
                turnCounter = 1;
                stageLevel++;
                flashPending = true;
                return;
            }
            turnCounter++;
        }
    }

    private static final void updatePlayerPose() {
        // The pose follows the ball centre in bands: up to 74, up to 149, up to 224, and below
        // that.
        if (ballY + ballImage.getHeight() / 2 <= 74) {
            if (player.sprite.frameIndex() != 40) {
                player.sprite.setFrame(40);
            }
            return;
        }
        if (ballY + ballImage.getHeight() / 2 > 74 && ballY + ballImage.getHeight() / 2 <= 149) {
            if (player.sprite.frameIndex() != 39) {
                player.sprite.setFrame(39);
            }
            return;
        }
        if (ballY + ballImage.getHeight() / 2 > 149 && ballY + ballImage.getHeight() / 2 <= 224) {
            if (player.sprite.frameIndex() != 36) {
                player.sprite.setFrame(36);
            }
            return;
        }
        if (ballY + ballImage.getHeight() / 2 > 224) {
            if (player.sprite.frameIndex() != 35) {
                player.sprite.setFrame(35);
            }
            return;
        }
    }

    private static final void handleFire() {
        if (phase == 0 && (consumeKey(4) || consumeKey(5))) {
            shotActive = true;
            speed = 50;
            activeIdx = -1;
            // Firing sends the ball upward at speed 50. The check against stopY in updateShootGame
            // restores downward travel at base speed once the ball has risen at least 6 pixels.
            stopY = ballY - 6;
        }
    }

    public static final void stepBall(long delta) {
        int stepX = 0;
        // In the shoot game activeIdx is only a direction sign: 1 moves the ball down and -1 moves
        // it up. Speed is in pixels per second, since elapsed time is divided by 1000.
        int stepY = speed * activeIdx;
        int unusedStepX = 0;
        int lastStepY = stepY;
        accumX = (int) (accumX + delta);
        accumY = (int) (accumY + delta);
        int moveX = 0 * accumX / 1000;
        int moveY = stepY * accumY / 1000;
        accumX = 0;
        // keep the time not yet turned into whole pixels
        if (lastStepY != 0) {
            // Keeps the milliseconds not yet turned into whole pixels. At speed 35 and a 40 ms
            // step, moveY is 35 * 40 / 1000 = 1 and 1 * 1000 / 35 = 28 ms are used, so 12 ms carry
            // into the next call. With no speed, all leftover time is dropped.
            accumY -= (short) (moveY * 1000 / lastStepY);
        } else {
            accumY = 0;
        }
        ballX += moveX;
        ballY += moveY;
    }

    /**
     * A counting-down slot with step 1 and scale 1000.
     */
    private static final int allocateCountdown(int seconds) {
        return allocateTween(seconds, true, 1, 1000, 0);
    }

    private static final int allocateTween(int startValue, boolean countDown, int step, int stepInterval, int target) {
        int slot;
        // Takes the first free of the 10 slots and returns -1 when all are in use. Callers keep -1
        // and guard with >= 0.
        for (slot = 0; slot < 10 && tweenUsed[slot]; slot++) {}
        if (slot == 10) {
            return -1;
        }
        tweenUsed[slot] = true;
        tweenValues[slot] = startValue;
        tweenIntervals[slot] = stepInterval;
        tweenDecreasing[slot] = countDown;
        tweenSteps[slot] = step;
        tweenTargets[slot] = target;
        tweenDone[slot] = false;
        tweenReset[slot] = true;
        return slot;
    }

    public static boolean initialized;
    public static int tick;
    public static int tickLimit;
    private static boolean waiting;
    private static Actor spareActor;
    private static Actor arrowActor;
    private static Actor selectedSlotActor;
    private static Actor slotActor;
    public static int[][] grid;
    public static Graphics screenGraphics;
    private static int areaOffsetX;
    private static int areaOffsetY;
    private static Image gaugeMarkerImage;
    public static boolean selectEnabled;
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
    /**
     * The tween arrays are parallel, indexed by a handle from 0 to 9.
     */
    private static long[] tweenElapsed = new long[10];
    private static int centerX;
    private static int centerY;
    private static boolean showSlotFrames;
    public static Actor[] slotActors;
    public static boolean[] slotSelected;
    public static byte currentSlot;
    private static int angleOffset;
    // 1 = rotating forward, 2 = rotating back, 3 = idle
    public static byte rotationState;
    private static short radius;
    public static int captionId;
    private static Image emptySlotImage;
    public static boolean rotationEnabled;
    public static int targetSlot;
    private static int bannerTextId;
    private static int bannerDuration;
    private static int bannerKeyCode;
    private static boolean bannerShowing;
    private static Image[] bgImgs;
    private static int[][] bgPieces;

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

    public static final void releaseAllTweens() {
        for (int i = 0; i < 10; i++) {
            tweenUsed[i] = false;
        }
    }

    /**
     * A negative index draws nothing. Style 1 draws the value through GameCanvas.drawNumber, style
     * 2 as number images, and any other style draws nothing.
     */
    private static final void drawTween(Graphics graphics, int index, int x, int y, int anchor, int style, int imageSet) {
        if (index < 0) {
            return;
        }
        if (style == 1) {
            GameCanvas.drawNumber(graphics, tweenValues[index], x, y, anchor);
            return;
        }
        if (style == 2) {
            drawNumber(graphics, tweenValues[index], x, y, anchor, imageSet);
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
        showSlotFrames = withSlots;
        angleOffset = 0;
        baseAngle = angle;
        radius = newRadius;
        rotationState = 3;
        if (showSlotFrames) {
            slotActor = Actor.obtainWithState(6, 1538, 0, 1, 2);
            selectedSlotActor = Actor.obtainWithState(6, 1543, 0, 1, 2);
        }
        if (arrowActor == null) {
            arrowActor = Actor.obtainWithState(6, 1539, 0, 0, 2);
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
        // The walk starts at currentSlot, so the current item sits at the given angle and each
        // following item is 360 / slotCount degrees further round. For example, 4 items at angle
        // 90 land at 90, 0, -90 and -180. currentSlot must be a valid index here.
        int slot = currentSlot;
        for (short s1 = 0; s1 < slotCount; s1++) {
            if (slotActors[slot] != null) {
                int slotAngle;
                if ((slotAngle = angle - s1 * 360 / slotCount) > 360) {
                    slotAngle -= 360;
                }
                short slotX;
                short slotY;
                if (radius != -1) {
                    // The cos and sin results are divided by 1000, so they are taken as
                    // thousandths.
                    slotX = (short) (centerX + GameCanvas.cos(slotAngle) * radius / 1000);
                    slotY = (short) (centerY - GameCanvas.sin(slotAngle) * radius / 1000);
                } else {
                    // Fixed corners: position 0 is (50, 50); 1 is (190, 50), or (190, 249) with
                    // exactly two items; 2 is (190, 249); 3 is (50, 249).
                    if (s1 != 1 && s1 != 2) {
                        slotX = 50;
                    } else {
                        slotX = 190;
                    }
                    if (s1 != 3 && s1 != 2 && (s1 != 1 || slotCount != 2)) {
                        slotY = 50;
                    } else {
                        slotY = 249;
                    }
                }
                slotActors[slot].setPosition(slotX, slotY);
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
        for (int i = i1; i < slotCount - 1; i++) {
            slotActors[i] = slotActors[i + 1];
            slotSelected[i] = slotSelected[i + 1];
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
        slotActor = releaseObject(slotActor);
        selectedSlotActor = releaseObject(selectedSlotActor);
        arrowActor = releaseObject(arrowActor);
        slotActors = null;
        emptySlotImage = null;
    }

    public static final void drawCarousel(Graphics graphics, boolean withArrows, boolean withEmptySlots) {
        int[] slotX = new int[slotCount];
        int[] slotY = new int[slotCount];
        byte[] slotDrawn = new byte[slotCount];
        for (short s1 = 0; s1 < slotCount; s1++) {
            if (slotActors[s1] == null) {
                if (radius != -1) {
                    // An empty slot's angle uses its index distance from the current slot.
                    int i1 = baseAngle + angleOffset - GameCanvas.abs(s1 - currentSlot) * 360 / slotCount;
                    slotX[s1] = (short) (centerX + GameCanvas.cos(i1) * radius / 1000);
                    slotY[s1] = (short) (centerY - GameCanvas.sin(i1) * radius / 1000);
                } else {
                    if (s1 != 1 && s1 != 2) {
                        slotX[s1] = 50;
                    } else {
                        slotX[s1] = 190;
                    }
                    if (s1 != 3 && s1 != 2 && (s1 != 1 || slotCount != 2)) {
                        slotY[s1] = 50;
                    } else {
                        slotY[s1] = 249;
                    }
                }
            } else {
                slotX[s1] = slotActors[s1].x;
                slotY[s1] = slotActors[s1].y;
            }
            slotDrawn[s1] = 0;
        }
        // Draw from back to front, ordered by y
        int i1 = 0;
        short s1 = -1;
        do {
            // Each pass picks the not-yet-drawn slot with the smallest y, so items higher on
            // screen are drawn first and lower ones overlap them. On equal y the later index wins.
            int i = 299;
            for (short s2 = 0; s2 < slotCount; s2++) {
                if (slotDrawn[s2] != 1 && slotY[s2] <= i) {
                    i = slotY[s2];
                    s1 = s2;
                }
            }
            // Slot frames are drawn one pixel left of and below the item position.
            if (showSlotFrames) {
                if (slotSelected[s1]) {
                    selectedSlotActor.drawAt(graphics, slotX[s1] - 1, slotY[s1] + 1);
                } else if (withEmptySlots || slotActors[s1] != null) {
                    slotActor.drawAt(graphics, slotX[s1] - 1, slotY[s1] + 1);
                }
            }
            if (slotActors[s1] != null) {
                if (nextState == 12 && gameType == 9 && phase == 3) {
                    drawAligned(graphics, slotActors[s1], 5, 3);
                } else {
                    drawAligned(graphics, slotActors[s1], 5, 4);
                }
            } else if (emptySlotImage != null) {
                graphics.drawImage(emptySlotImage, slotX[s1], slotY[s1], 3);
            }
            slotDrawn[s1] = 1;
            i1++;
        } while (i1 < slotCount);
        if (withArrows) {
            arrowActor.draw(graphics);
            // The second arrow mirrors the first across the 240-pixel width.
            arrowActor.drawAt(graphics, 240 - arrowActor.x, arrowActor.y);
        }
        if (captionId != -1) {
            GameCanvas.drawWrapped(graphics, captionId, 0, centerY, DEVICE_WIDTH, DEVICE_HEIGHT, 0, 3);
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
            int direction = 0;
            if (rotationState == 1) {
                direction = 1;
            }
            if (rotationState == 2) {
                direction = -1;
            }
            // The offset grows by one slot angle every 500 ms, with the slot angle truncated
            // first. With 4 slots and 50 ms elapsed that is 50 * 90 / 500 = 9 degrees.
            angleOffset = (short) (angleOffset + direction * elapsed * (360 / slotCount) / 500L);
            if (angleOffset > 360 || angleOffset < -360) {
                angleOffset = (short) (angleOffset % 360);
            }
            // Once the offset passes one slot angle, the current slot moves on and the offset
            // restarts at 0. With a single item every tick completes a step. Rotation stops unless
            // targetSlot is set and not yet reached.
            if (slotCount == 1 || GameCanvas.abs(angleOffset) > 360 / slotCount) {
                currentSlot += direction;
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
        } else if (rotationEnabled & consumeKey(2)) {
            rotationState = 1;
        } else if (rotationEnabled && consumeKey(3)) {
            rotationState = 2;
        }
        // The arrow bounces between x 40 and 80 by reversing its speed.
        if (arrowActor.x < 40) {
            arrowActor.x = 40;
            arrowActor.speedX = (short) -arrowActor.speedX;
        }
        if (arrowActor.x > 80) {
            arrowActor.x = 80;
            arrowActor.speedX = (short) -arrowActor.speedX;
        }
        arrowActor.update(elapsed);
    }

    /**
     * The argument is not used.
     */
    private static final void hideBanner(int i) {
        bannerShowing = false;
    }

    /**
     * Banner 17 stays 2000 ms, others 3000 ms. With a key code there is no timeout: only that key
     * or key 5 closes it.
     */
    private static final void showBanner(int textId, int keyCode) {
        if (textId == 17) {
            bannerDuration = 2000;
        } else {
            bannerDuration = 3000;
        }
        if (keyCode != -1) {
            bannerDuration = 0;
        }
        bannerTextId = textId;
        bannerKeyCode = keyCode;
        timer = 0;
        bannerShowing = true;
    }

    private static final void drawBanner(Graphics graphics) {
        if (!bannerShowing) {
            return;
        }
        // An index of 0 or below draws nothing, yet the banner still counts as showing until it
        // times out or is closed.
        if (bannerTextId <= 0) {
            return;
        }
        GameCanvas.drawWrapped(graphics, bannerTextId, 0, 149, DEVICE_WIDTH, DEVICE_HEIGHT, 0, 3);
        // A key-closed banner also pauses the game and draws the contextual UI.
        if (bannerKeyCode != -1) {
            paused = true;
            drawSoftKeys(graphics);
        }
    }

    private static final void updateBanner(long elapsed) {
        if (!bannerShowing) {
            return;
        }
        if (bannerKeyCode != -1 && (consumeKey(bannerKeyCode) || consumeKey(5))) {
            bannerShowing = false;
            paused = false;
        }
        // A target of 0 means no timeout, so the timer runs only for timed banners.
        if (bannerDuration != 0) {
            timer = (int) (timer + elapsed);
            if (bannerDuration <= timer) {
                bannerShowing = false;
            }
        }
    }

    /**
     * Loads the two background pieces and scatters count groups of them in the band from top to
     * top + height. With a height under 35 nothing is placed and both background fields are
     * cleared, so drawBackgroundPieces must not run.
     */
    private static final void initBackgroundPieces(int top, int width, int height, int count, boolean altPalette) {
        int singleOnly = 0;
        short[] colors = null;
        if (altPalette) {
            (colors = new short[1])[0] = 2816;
        }
        bgImgs = new Image[2];
        bgImgs[0] = GameCanvas.loadImage((short) 24576, (byte) -1, colors);
        bgImgs[1] = GameCanvas.loadImage((short) 24577, (byte) -1, colors);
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
        bgPieces = new int[count][5];
        for (int i9 = 0; i9 < total; i9++) {
            // Masking the sign bit keeps the random value non-negative, so the modulo yields
            // 0..n-1.
            int kind = 0 + (random.nextInt() & 0x7fffffff) % 5;
            if (singleOnly != 0) {
                kind = 0;
            }
            bgPieces[i9][0] = kind;
            // Each kind's x range shrinks by the spacing drawBackgroundPieces uses between its pieces (34 and
            // 70 pixels). Kind 4 needs a width of at least 138, or the modulus is not positive.
            // With width 240, kind 4 gets x in 0..102.
            switch (kind) {
                case 0:
                    bgPieces[i9][1] = 0 + (random.nextInt() & 0x7fffffff) % (width - 34 - 0 + 1);
                    break;
                case 1:
                    bgPieces[i9][1] = 0 + (random.nextInt() & 0x7fffffff) % (width - 70 - 0 + 1);
                    break;
                case 2:
                case 3:
                    bgPieces[i9][1] = 0 + (random.nextInt() & 0x7fffffff) % (width - 70 - 34 - 0 + 1);
                    break;
                case 4:
                    bgPieces[i9][1] = 0 + (random.nextInt() & 0x7fffffff) % (width - 70 - 68 - 0 + 1);
                    break;
                default:
                    break;
            }
            // y runs from top to top + height - chunkHeight.
            bgPieces[i9][2] = top + (random.nextInt() & 0x7fffffff) % (top + height - chunkHeight - top + 1);
            // Column 3 gets a value from 1 to 3; column 4 stays 0.
            bgPieces[i9][3] = 1 + (random.nextInt() & 0x7fffffff) % 3;
        }
    }

    private static final void releaseBackground() {
        if (bgImgs != null) {
            bgImgs = null;
        }
        if (bgPieces != null) {
            bgPieces = null;
        }
    }

    /**
     * Requires a successful initBackgroundPieces. Kind 0 is piece 1 alone, kind 1 is piece 0 alone, and
     * kinds 2 to 4 combine them, with piece 1 always drawn 18 pixels lower. Anchor 20 is TOP |
     * LEFT.
     */
    public static final void drawBackgroundPieces(Graphics graphics) {
        for (int i = 0; i < bgPieces.length; i++) {
            switch (bgPieces[i][0]) {
                case 0:
                    graphics.drawImage(bgImgs[1], bgPieces[i][1], bgPieces[i][2], 20);
                    break;
                case 1:
                    graphics.drawImage(bgImgs[0], bgPieces[i][1], bgPieces[i][2], 20);
                    break;
                case 2:
                    graphics.drawImage(bgImgs[1], bgPieces[i][1], bgPieces[i][2] + 18, 20);
                    graphics.drawImage(bgImgs[0], bgPieces[i][1] + 34, bgPieces[i][2], 20);
                    break;
                case 3:
                    graphics.drawImage(bgImgs[0], bgPieces[i][1], bgPieces[i][2], 20);
                    graphics.drawImage(bgImgs[1], bgPieces[i][1] + 70, bgPieces[i][2] + 18, 20);
                    break;
                case 4:
                    graphics.drawImage(bgImgs[1], bgPieces[i][1], bgPieces[i][2] + 18, 20);
                    graphics.drawImage(bgImgs[0], bgPieces[i][1] + 34, bgPieces[i][2], 20);
                    graphics.drawImage(bgImgs[1], bgPieces[i][1] + 34 + 70, bgPieces[i][2] + 18, 20);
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

    public static final void releaseGauge() {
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
        int step;
        if ((step = (int) (elapsed * 100L / duration)) == 0) {
            step = 1;
        }
        int next;
        if ((next = percent + step) > 100) {
            next = -100;
        }
        if (next - step < 0 && next > 0) {
            next = 0;
        }
        return next;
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
        int fromY = y + 11 + 107 - 107 * from / 100;
        int toY = y + 11 + 107 - 107 * to / 100;
        graphics.fillRect(x + 5, toY, 12, fromY - toY);
    }

    private static final void drawGaugeMarker(Graphics graphics, int x, int level, int y) {
        // Level 50 puts the reference point 54 pixels below the y passed in. The image is drawn 15
        // left and 9 up from it.
        int markerY = y + 107 - 107 * level / 100;
        graphics.drawImage(gaugeMarkerImage, x - 15, markerY - 9, 20);
    }

    private static final void releaseTiles() {
        for (int i1 = 0; i1 < edgeTiles.length; i1++) {
            for (int i = 0; i < edgeTiles[i1].length; i++) {
                edgeTiles[i1][i] = null;
            }
        }
        edgeTiles = null;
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
        int tileX = x;
        int tileY = y;
        byte repeatCount;
        int stepX;
        int stepY;
        if (direction == 0) {
            repeatCount = (byte) (240 / (images.length * 25) + 2);
            stepX = images.length * 25;
            stepY = 0;
        } else {
            repeatCount = (byte) (299 / (images[0].length * 25) + 2);
            stepX = 0;
            stepY = images[0].length * 25;
        }
        int i8 = 0;
        while (i8 < repeatCount) {
            if (tileX >= 240 || tileY >= 299) {
                if (direction == 0) {
                    tileX = x - (repeatCount - i8) * stepX;
                } else {
                    tileY = y - (repeatCount - i8) * stepY;
                }
            }
            drawTiles(graphics, tileX, tileY, images);
            i8++;
            tileX += stepX;
            tileY += stepY;
        }
    }

    /**
     * The image is loaded only once, and later paths are ignored until releaseEffect clears it.
     * Every call restarts the animation at frame 4 and plays it once, and any exception is swallowed.
     */
    private static final void startEffect(String path) {
        try {
            if (effectActor == null) {
                effectActor = Actor.obtainWithState(5, 1283, 0, 4, 1);
            }
            if (path != null && path != "" && effectImage == null) {
                effectImage = Image.createImage(path);
            }
            effectActor.sprite.setFrame(4);
            effectActor.sprite.play();
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static final void drawEffect(Graphics graphics, int x, int y) {
        // Nothing is drawn once the animation stops. The image is centred on the point (anchor 3
        // is HCENTER | VCENTER).
        if (effectActor != null && effectActor.sprite.isActive()) {
            effectActor.drawAt(graphics, x, y);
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
        effectActor = releaseObject(effectActor);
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
            long oldestTime = Long.MAX_VALUE;
            int i5 = 4;
            while (--i5 >= 0) {
                if (popupTimes[i5] < oldestTime) {
                    oldestTime = popupTimes[i5];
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

    private static final void drawPopups(Graphics graphics, int anchor, int style, int imageSet) {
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
                GameCanvas.drawText(graphics, textBuffer.toString(), popupPositions[i4],
                        popupOffsets[i4] + popupPositions[i4 + 4], anchor);
                continue;
            }
            if (style == 2) {
                drawNumber(graphics, popupValues[i4], popupPositions[i4], popupOffsets[i4] + popupPositions[i4 + 4],
                        anchor, imageSet, true);
            }
        }
    }

    /**
     * Uses the wall clock rather than elapsed. A popup rises 37 pixels over 1000 ms and is then
     * dropped. At 500 ms old it is 18 pixels up.
     */
    private static final void updatePopups(long elapsed) {
        long currentTimeMillis = System.currentTimeMillis();
        int i = 4;
        while (--i >= 0) {
            if (popupValues[i] == 0) {
                continue;
            }
            int rise;
            if ((rise = (int) (currentTimeMillis - popupTimes[i]) * 37 / 1000) > 37) {
                rise = -37;
            }
            if (currentTimeMillis - popupTimes[i] >= 1000L) {
                popupValues[i] = 0;
                continue;
            }
            popupOffsets[i] = -rise;
        }
    }

    private static final void setMenuAnimations(boolean marker, boolean panels, boolean scrollText) {
        markerAnimated = marker;
        panelsAnimated = panels;
        scrollTextAnimated = scrollText;
    }

    private static final void setSelectEnabled(boolean visible) {
        // Mirrored into GameCanvas; set it only through here so both stay equal.
        selectEnabled = visible;
        GameCanvas.fireEnabled = visible;
    }

    private static final void setBackEnabled(boolean value) {
        // Mirrored into GameCanvas; set it only through here so both stay equal.
        paused = value;
        GameCanvas.actionEnabled = value;
    }

    /**
     * Entries come in triples, with the text id at offset 2. Returns the widest text plus 18, and
     * entry 0 is always measured.
     */
    private static final int maxEntryWidth(short[] ss) {
        int widest = GameCanvas.lineWidth(ss[2]) + 18;
        for (int i3 = 1; i3 < itemCount; i3++) {
            short s2;
            int width = GameCanvas.lineWidth(s2 = ss[i3 * 3 + 2]) + 18;
            if (widest < width) {
                widest = width;
            }
        }
        return widest;
    }

    public static int elapsed;
    public static int delayMs = 500;
    public static Image logoImage;
    private static Image[][][] frameImages;
    private static boolean frozen;
    public static Actor scrollTextSprite;
    private static Actor leftPanel;
    private static Actor rightPanel;
    private static Actor selectionMarker;
    public static Actor navUp;
    public static Actor navDown;
    public static Actor navRight;
    public static Actor navLeft;
    private static int countA;
    private static int bestA;
    private static int bestB;
    private static int bossSlot;
    private static int lastTarget;
    public static int menuType;
    private static int itemCount;
    private static int leftMargin;
    public static int listTop;
    public static int bonusE;
    private static boolean markerAnimated;
    private static boolean panelsAnimated;
    private static boolean scrollTextAnimated;
    private static Actor activeSprite;
    private static boolean spritesReady;
    private static long waitTimer;
    private static long nextSpawnTime;
    public static boolean compactLayout;
    public static Image overlayImage = null;

    /**
     * menuReady stays false while assets load, so painting is held back until the end.
     */
    public static final void resumeGame() {
        clearPauseFlags();
        menuReady = false;

        GameCanvas.setPhase((byte) 0);
        GameCanvas.setProgress(10);

        resetState();
        GameCanvas.setProgress(30);
        GameCanvas.setProgress(50);

        GameCanvas.setProgress(60);

        initSoftKeys(0, 2, false, true);

        GameCanvas.setProgress(80);

        if (leftRightKeysInUse) {
            GameCanvas.setKeyMap(leftRightKeyMap);
        } else {
            GameCanvas.setKeyMap(menuKeyMap);
        }
        GameCanvas.stopVibrate();

        nextState = stateBeforePause;

        // A savedTrack of -1 means no track is started.
        if (savedTrack != -1) {
            resumeMusic(savedTrack);
        }

        GameCanvas.setProgress(100);
        GameCanvas.endTransition();
        flipping = true;
        menuReady = true;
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
        if (extraActor == null) {
            extraActor = Actor.obtainWithVariant(4, 1025, 0);
            extraActor.sprite.start();
        }
        if (secondExtraActor == null) {
            secondExtraActor = Actor.obtainWithVariant(3, 768, 0);

            // This sprite is put into motion with play(), as moveActiveSprite does when it leaves the
            // top. start() is used when it comes to rest there.
            secondExtraActor.sprite.play();
        }
    }

    private static final void enterMenu(int type, byte stage) {
        menuReady = false;

        menuType = type;

        GameCanvas.setKeyMap(playKeyMap);
        GameCanvas.setProgress(5);

        showSoftKeys(0, 1);
        if (selectionMarker == null) {
            selectionMarker = Actor.obtainWithState(6, 1539, 0, 0, 0);
        }
        loadPanel(0);
        ensureNavIcons();
        GameCanvas.loadMenu(type);

        entryScene = stage;

        setMode(stage);
        menuReady = true;
    }

    private static final void loadMenuScreen(int type, byte mode) {
        System.gc();

        menuReady = false;

        menuType = type;

        // Progress steps are reported only outside game phase 2. In phase 2 the only progress
        // values reported are 90 and 100.
        if (GameCanvas.transitionPhase != 2) {
            GameCanvas.setPhase((byte) 0);
            GameCanvas.setProgress(0);
        }

        GameCanvas.setKeyMap(playKeyMap);

        if (GameCanvas.transitionPhase != 2) {
            GameCanvas.setProgress(5);
        }

        if (GameCanvas.transitionPhase != 2) {
            GameCanvas.setProgress(10);
        }

        showSoftKeys(0, 1);
        setSelectEnabled(true);
        setBackEnabled(false);

        if (GameCanvas.transitionPhase != 2) {
            GameCanvas.setProgress(15);
        }

        if (GameCanvas.transitionPhase != 2) {
            GameCanvas.setProgress(30);
        }

        // Menu type 2 runs without the moving sprites.
        if (menuType != 2) {
            ensureSprites();
            setMenuAnimations(true, false, false);
        }

        if (GameCanvas.transitionPhase != 2) {
            GameCanvas.setProgress(40);
        }

        loadPanel(0);
        loadPanel(1);

        if (GameCanvas.transitionPhase != 2) {
            GameCanvas.setProgress(50);
        } else {
            GameCanvas.setProgress(90);
        }
        if (selectionMarker == null) {
            selectionMarker = Actor.obtainWithState(6, 1539, 0, 0, 0);
        }

        ensureNavIcons();

        if (GameCanvas.transitionPhase != 2) {
            GameCanvas.setProgress(55);
        }

        if (GameCanvas.transitionPhase != 2) {
            GameCanvas.setProgress(95);
        }

        // Play music
        if (type == 1) {
            loadMusic(0, "a0.mid");
        }
        GameCanvas.loadMenu(type);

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
        menuReady = true;
        System.gc();
    }

    public static final void resetState() {
        releaseSprites();
        clearMenuImages();
    }

    private static final void releaseSprites() {
        setMenuAnimations(false, false, false);

        selectionMarker = releaseObject(selectionMarker);
        // Menu type 2 keeps the four moving sprites. loadMenuScreen does not obtain them for that
        // type either, so they live only while the other menu types run.
        if (menuType != 2) {
            spritesReady = false;
            activeSprite = null;
            player = releaseObject(player);
            cursor = releaseObject(cursor);
            extraActor = releaseObject(extraActor);
            secondExtraActor = releaseObject(secondExtraActor);
        }

        clearPanels();
        freeNavIcons();

        if (menuType == 1)
        {
            GameCanvas.stopCurrent();
        }
        unloadTrack(0);
    }

    public static final void placeUpDownIcons() {
        if (navUp == null) {
            navUp = Actor.obtainWithState(6, 1537, 0, 3, 0);
        }
        if (navDown == null) {
            navDown = Actor.obtainWithState(6, 1537, 0, 2, 0);
        }
        // The two HUD sprites sit one quarter and three quarters of the way down the text clip,
        // from clipY over clipHeight.
        navUp.setPosition(228, clipY + clipHeight / 4);
        navDown.setPosition(228, clipY + 3 * clipHeight / 4);
    }

    public static final void ensureNavIcons() {
        if (navRight == null)
            navRight = Actor.obtainWithState(6, 1537, 0, 1, 0);
        if (navLeft == null)
            navLeft = Actor.obtainWithState(6, 1537, 0, 0, 0);
    }

    public static final void restartMenuMusic() {
        if (menuType == 1) {
            if (GameCanvas.enteredScene == 8 || GameCanvas.enteredScene == 9
                    || GameCanvas.enteredScene == 10 || GameCanvas.enteredScene == 6) {
                musicStarted = false;
                musicDone = false;
                startMusic();
            }
        }
    }

    /** reset images */
    private static final void clearMenuImages() {
        backgroundImage = null;
        overlayImage = null;
    }

    private static final void clearPanels() {
        leftPanel = releaseObject(leftPanel);
        rightPanel = releaseObject(rightPanel);
    }

    public static final void freeNavIcons() {
        navUp = releaseObject(navUp);
        navDown = releaseObject(navDown);
        navRight = releaseObject(navRight);
        navLeft = releaseObject(navLeft);
    }

    private static final void paintActiveSprite(Graphics g) {
        if (menuReady) {
            if (menuType == 1) {
                // This stage list must match the one in updateSprites, or a sprite would be drawn
                // without being moved, or moved without being drawn.
                if (GameCanvas.enteredScene == 0
                        || GameCanvas.enteredScene == 3
                        || GameCanvas.enteredScene == 4
                        || GameCanvas.enteredScene == 8
                        || GameCanvas.enteredScene == 12
                        || GameCanvas.enteredScene == 13
                        || GameCanvas.enteredScene == 14) {
                    if (activeSprite != null) {
                        if (activeSprite == secondExtraActor) {
                            // The vertical sprite is clipped to end 7 pixels above the panel's
                            // bottom edge, so it does not show below the panel. The full 240 x 299
                            // clip is restored afterwards for the other paints.
                            g.setClip(0, 0, menuPanelWidth, listTop + menuPanelHeight - 7);
                        }
                        activeSprite.draw(g);
                        if (activeSprite == secondExtraActor) {
                            g.setClip(0, 0, DEVICE_WIDTH, DEVICE_HEIGHT);
                        }
                    }
                }
            }
        }
    }

    public static final void setMode(byte stage) {
        GameCanvas.enteredScene = stage;
        GameCanvas.setScene(stage);
    }

    private static final void updateSprites(long delta) {
        if (panelsAnimated) {
            // Only the panel that is currently selected is animated.
            if (selectedIndex == 0) {
                leftPanel.update(delta);
            } else {
                rightPanel.update(delta);
            }
        }

        if (markerAnimated) {
            selectionMarker.update(delta);
        }

        if (scrollTextAnimated) {
            scrollTextSprite.update(delta);
        }

        // Music and the sprite animation run only in menu type 1.
        if (menuType == 1) {
            startMusic();
            if (musicStarted) {
                // The delta is summed while musicStarted is set. After 31000 ms in total, musicStarted is
                // cleared and musicDone is set.
                elapsedTime += delta;
                if (elapsedTime >= 31000L) {
                    musicStarted = false;
                    musicDone = true;
                }
            }

            // Under next state 17 at hint stage 10, the menu update replaces the sprite update for
            // this frame.
            if (nextState == 17) {
                if (GameCanvas.enteredScene == 10) {
                    GameCanvas.updateMenu(delta);
                    return;
                }
            }
            if (spritesReady) {
                if (GameCanvas.enteredScene == 0
                        || GameCanvas.enteredScene == 3
                        || GameCanvas.enteredScene == 4
                        || GameCanvas.enteredScene == 8
                        || GameCanvas.enteredScene == 12
                        || GameCanvas.enteredScene == 13
                        || GameCanvas.enteredScene == 14) {
                    moveActiveSprite(delta);
                }
            }
        }
    }

    private static final void moveActiveSprite(long delta) {
        // The first update after the sprite slot is cleared spawns one before anything is moved.
        if (activeSprite == null) {
            spawnSprite();
        }

        // Sprites stand still while a transition is running.
        if (!GameCanvas.transitionActive) {
            activeSprite.update(delta);
            // the vertical sprite rises to the list top, waits there, then leaves downwards
            if (activeSprite == secondExtraActor) {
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

        // menuReady gates every paint method, so nothing is drawn while the sprite fields are half
        // updated. It is set back once the new sprite is complete.
        menuReady = false;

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
                extraActor.sprite.setFrame(variant);
                extraActor.setPosition(
                        (short) (GameCanvas.abs(random.nextInt() % 120) + 240),
                        299);
                extraActor.speedX = (short) (GameCanvas.abs(random.nextInt() % 10) + 15);
                if (variant == 32) {
                    extraActor.x = (short) ((extraActor.x - 240) * -1);
                } else {
                    extraActor.speedX = (short) (extraActor.speedX * -1);
                }
                activeSprite = extraActor;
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
                secondExtraActor.sprite.setFrame(15);
                secondExtraActor.setPosition(120,
                        (short) (GameCanvas.abs(random.nextInt() % 149) + 354));
                secondExtraActor.speedY = (short) ((GameCanvas
                        .abs(random.nextInt() % 10) + 10) * -1);
                activeSprite = secondExtraActor;
                animating = false;
                break;

            default:
                break;
            }

        menuReady = true;
    }

    private static final void setSound(boolean on) {
        if (!on) {
            musicStarted = false;
            stopMusic();
        }
        GameCanvas.playerEnabled = on;

        if (on && menuType == 1) {
            if (!musicDone) {
                musicStarted = false;
                startMusic();
            }
        }

        saveOptions();
    }

    private static final void setVibration(boolean over) {
        vibrateEnabled = over;
        GameCanvas.startVibrate(1000L);
        saveOptions();
    }

    private static final void continueSavedRun() {
        clearPauseFlags();
        // From the pause menu the running game is left first, while gameType still names it.
        if (menuType == 2)
            leaveGame();
        loadGameState();
        GameCanvas.initLevel();
    }

    private static final void refreshLayout() {
        clearPauseFlags();
        saveHighScore();
    }

    private static final void startNewRun() {
        clearPauseFlags();
        if (menuType == 2)
            leaveGame();

        onePlayer = 1;
        gameMode = 3;
        runMode = 1;
        activeSlot = 0;
        playerCount = 1;
        allocateSlots();
        newGameState((byte) 0);
        assignSlotTable();
        nextState = 11;
        // Sprites and images are released after the next state is chosen.
        resetState();
    }

    private static final void saveRun() {
        hasSavedGame = saveGameState();
        if (hasSavedGame) {
            setMode((byte) 2);
        }
    }

    private static final void returnToMainMenu() {
        clearPauseFlags();
        // stateBeforePause 12 is the in-game state, the only value under which leaveGame runs here and in
        // exitApp.
        if (stateBeforePause == 12) {
            leaveGame();
        }
        musicStarted = false;
        musicDone = false;

        panelType = 1;
        menuOption = 0;
        nextState = 16;
    }

    private static final void exitApp() {
        menuReady = false;
        if (stateBeforePause == 12) {
            leaveGame();
        }
        resetState();
        freeResources();
        M.shutdown();
    }

    private static final void paintRowMenuPanel(Graphics g) {
        drawPanel(g, 0, leftMargin, listTop, menuPanelWidth, menuPanelHeight);
        // The vertical text offset depends on how many lines the value wraps to: two lines, or any
        // other count.
        if (wrappedLineCount == 2) {
            GameCanvas.drawWrapped(g, currentText, leftMargin + 9,
                    listTop + 7 + textRowHeight * 2 + 2, menuPanelWidth - 18, menuPanelHeight, 0, 17);
        } else {
            GameCanvas.drawWrapped(g, currentText, leftMargin + 9,
                    listTop + 7 + (textRowHeight * 5 + 4) / 2, menuPanelWidth - 18,
                    menuPanelHeight, 0, 17);
        }
    }

    private static final void paintLanguagePanel(Graphics g) {
        drawPanel(g, 0, leftMargin, listTop, menuPanelWidth, menuPanelHeight);
        if (menuType == 0) {
            GameCanvas.drawAligned(g,
                    GameCanvas.textSetNames[selectedIndex],
                    leftMargin + menuPanelWidth / 2, // x
                    listTop + (menuPanelHeight - textRowHeight) / 2, // y
                    17); // anchor
        } else {
            GameCanvas.drawAligned(g,
                    GameCanvas.textSetNames[selectedIndex],
                    leftMargin + menuPanelWidth / 2, // x
                    listTop + 7 + (textRowHeight * 5 + 4) / 2, // y
                    17); // anchor
        }
    }

    /**
     * The panel row is painted before or after the moving sprite depending on animating, which
     * decides which of the two appears in front.
     */
    private static final void paintRowMenu(Graphics g, short[] state) {
        if (menuReady) {
            g.setClip(0, 0, DEVICE_WIDTH, DEVICE_HEIGHT);
            if (animating) {
                paintRowMenuPanel(g);
            }
            paintActiveSprite(g);
            if (!animating) {
                paintRowMenuPanel(g);
            }
            navRight.draw(g);
            navLeft.draw(g);
        }
        GameCanvas.paintTransition(g, false);
    }

    private static final void paintSpriteMenu(Graphics g, short[] state) {
        if (menuReady) {
            g.setClip(0, 0, DEVICE_WIDTH, DEVICE_HEIGHT);
            secondExtraActor.sprite.draw(g, 120, 149
                    - Math.min(DEVICE_WIDTH, DEVICE_HEIGHT) / 4 - -18);
            drawPanel(g, 0, 60 - Math.min(DEVICE_WIDTH, DEVICE_HEIGHT) / 4,
                    (299 - Math.min(DEVICE_WIDTH, DEVICE_HEIGHT) / 2) / 2,
                    Math.min(DEVICE_WIDTH, DEVICE_HEIGHT) / 2,
                    Math.min(DEVICE_WIDTH, DEVICE_HEIGHT) / 2);
            drawPanel(g, 1, 180 - Math.min(DEVICE_WIDTH, DEVICE_HEIGHT) / 4,
                    (299 - Math.min(DEVICE_WIDTH, DEVICE_HEIGHT) / 2) / 2,
                    Math.min(DEVICE_WIDTH, DEVICE_HEIGHT) / 2,
                    Math.min(DEVICE_WIDTH, DEVICE_HEIGHT) / 2);
            // Shift binds more loosely than minus, so this is (240 - menuPanelWidth) / 2, which centres the
            // row horizontally.
            drawPanel(g, 0, 240 - menuPanelWidth >> 1, 209
                    + (bottomY - 149 - 60 - 30) / 2, menuPanelWidth, 30);
            GameCanvas.drawLine(g, currentText, 120, 209
                    + (bottomY - 149 - 60) / 2, 3);
            leftPanel.draw(g);
            // The right panel is clipped to its own area, then the full clip is restored for the
            // list sprite.
            g.setClip(129, 96, 102, 106);
            rightPanel.draw(g);
            g.setClip(0, 0, DEVICE_WIDTH, DEVICE_HEIGHT);
            selectionMarker.draw(g);
        }
    }

    private static final void paintGameList(Graphics g, short[] state) {
        if (menuReady) {
            g.setClip(0, 0, DEVICE_WIDTH, DEVICE_HEIGHT);
            drawPanel(g, 0, leftMargin, listTop, menuPanelWidth, menuPanelHeight);
            if (wrappedLineCount == 1) {
                GameCanvas.drawWrapped(g, titleText, leftMargin + 9, listTop
                        + (menuPanelHeight - 4) / 2, menuPanelWidth - 18, menuPanelHeight, 0, 3);
            } else if (wrappedLineCount == 2) {
                GameCanvas.drawWrapped(g, titleText, leftMargin + 9, listTop
                        + (menuPanelHeight - 4) / 2 - textAscent, menuPanelWidth - 18, menuPanelHeight, 0,
                        17);
            } else {
                GameCanvas.drawWrapped(g, titleText, leftMargin + 9,
                        listTop + 7, menuPanelWidth - 18, menuPanelHeight, 0, 17);
            }
            navRight.draw(g);
            navLeft.draw(g);
        }
    }

    private static final void paintLanguageMenu(Graphics g, short[] state) {
        if (menuReady) {
            g.setClip(0, 0, DEVICE_WIDTH, DEVICE_HEIGHT);
            if (animating) {
                paintLanguagePanel(g);
            }
            paintActiveSprite(g);
            if (!animating) {
                paintLanguagePanel(g);
            }
            navRight.draw(g);
            navLeft.draw(g);
        }
        GameCanvas.paintTransition(g, false);
    }

    private static final void paintCharacterSelect(Graphics g, short[] state) {
        if (menuReady) {
            GameCanvas.paintBackdrop(g);
        }
        GameCanvas.paintTransition(g, false);
    }

    private static final void paintTargetScore(Graphics g, short[] state) {
        if (menuReady) {
            GameCanvas.paintScore(g);
        }
        GameCanvas.paintTransition(g, false);
    }

    private static final void updateSelection(int which) {
        // Selection 0 marks the setting as on. Argument 0 reflects playerEnabled, and argument 1
        // reflects vibrateEnabled.
        if (which == 0) {
            if (GameCanvas.playerEnabled) {
                selectedIndex = 0;
            } else {
                selectedIndex = 1;
            }
        }
        if (which == 1) {
            if (vibrateEnabled) {
                selectedIndex = 0;
            } else {
                selectedIndex = 1;
            }
        }
    }

    private static final void layoutRowMenu(short[] state) {
        menuReady = false;

        compactLayout = true;
        setSelectEnabled(true);

        if (menuType == 0) {
            if (GameCanvas.enteredScene == entryScene) {
                setBackEnabled(false);
            } else {
                setBackEnabled(true);
            }
            setMenuAnimations(true, false, false);
            selectedIndex = 0;
            if (GameCanvas.enteredScene == 1) {
                updateSelection(0);
            }
            if (GameCanvas.enteredScene == 2) {
                updateSelection(1);
            }
        } else if (menuType == 1) {
            setMenuAnimations(true, false, false);
            selectedIndex = 0;
            if (GameCanvas.enteredScene == 13) {
                updateSelection(0);
            }
            if (GameCanvas.enteredScene == 14) {
                updateSelection(1);
            }
            if (GameCanvas.enteredScene == 0) {
                setBackEnabled(false);
            } else {
                setBackEnabled(true);
            }
        } else if (menuType == 2) {
            setMenuAnimations(true, false, false);
            if (GameCanvas.enteredScene == 0) {
                setBackEnabled(false);
            } else {
                setBackEnabled(true);
            }
            selectedIndex = 0;
            if (GameCanvas.enteredScene == 9) {
                updateSelection(0);
            }
            if (GameCanvas.enteredScene == 10) {
                updateSelection(1);
            }
        }

        state[1] = selectedIndex;

        // entries are stored as triples after two header values
        itemCount = GameCanvas.sceneCells[GameCanvas.currentCell].length - 2;
        itemCount /= 3;
        if (menuType == 2 && GameCanvas.enteredScene == 0) {
            // In menu type 2 at hint stage 0, the last two entries are hidden when onePlayer is
            // 0, or when onePlayer is 1 and runMode is not 1.
            if ((onePlayer == 1 && runMode != 1) || onePlayer == 0) {
                itemCount -= 2;
            }
        }
        leftMargin = 18;
        // Panel height grows with textRowHeight: with textRowHeight 10 it is 58. listTop then centres
        // the panel between y 157 and bottomY; with bottomY 299 that gives 157 + 42 = 199.
        menuPanelHeight = 4 * textRowHeight + 4 + 14;
        listTop = 157 + (bottomY - 157 - menuPanelHeight) / 2;
        // The panel keeps an 18-pixel margin on each side of the 240-wide screen, leaving a width
        // of 204.
        menuPanelWidth = 240 - 2 * leftMargin;

        // The nav icons sit at x 10 and 230, three quarters of the way down the panel.
        navLeft.setPosition(10, listTop + menuPanelHeight * 3 / 4 - 1);
        navRight.setPosition(230,
                listTop + menuPanelHeight * 3 / 4 - 1);

        currentText = state[state[1] * 3 + 2];

        wrappedLineCount = GameCanvas.countWrappedLines(
                currentText, menuPanelWidth - 18);
        menuReady = true;
    }

    private static final void layoutSpriteMenu(short[] state) {
        menuReady = false;
        compactLayout = false;

        setSelectEnabled(true);
        setBackEnabled(true);
        setMenuAnimations(true, true, false);

        itemCount = GameCanvas.sceneCells[GameCanvas.currentCell].length - 2;
        itemCount /= 3;

        selectedIndex = 0;

        state[1] = selectedIndex;

        currentText = state[state[1] * 3 + 2];
        menuPanelWidth = maxEntryWidth(state);

        clearPanels();

        // Only hint stages 1 and 2 create the two panels that the lines below use. clearPanels has
        // just released any previous ones.
        if (GameCanvas.enteredScene == 1) {
            leftPanel = Actor.obtainWithState(7, 1792, 0, 7, 2);
            rightPanel = Actor.obtainWithState(7, 1792, 1, 8, 2);
        } else if (GameCanvas.enteredScene == 2) {
            leftPanel = Actor.obtainWithState(7, 1792, 2, 2, 2);
            rightPanel = Actor.obtainWithState(7, 1792, 3, 3, 2);
        }

        secondExtraActor.sprite.setFrame(15);
        selectionMarker.setPosition(60, 209);
        leftPanel.sprite.start();
        leftPanel.setPosition(60, 152);
        rightPanel.sprite.start();
        rightPanel.setPosition(180, 152);
        menuReady = true;
    }

    private static final void layoutGameList(short[] state) {
        menuReady = false;
        compactLayout = false;

        if (GameCanvas.enteredScene == 20) {
            selectedIndex = 12;
        } else {
            selectedIndex = lastPickedGame;
        }
        state[1] = selectedIndex;
        int index = 0;
        // titleText is 98 plus the costs of every entry before the selection. With the default
        // selection 12 that is 98 + 32 = 130. The selection must not exceed gameTextCounts' length of
        // 14, which is also the item count.
        titleText = 98;
        for (; index < selectedIndex; index++) {
            titleText += gameTextCounts[index];
        }
        itemCount = 14;
        // Panel height for this menu is 3 * textAscent + 30.
        menuPanelHeight = 3 * textAscent + 16 + 14;
        if (GameCanvas.enteredScene == 20) {
            listTop = 108;
        } else {
            listTop = 108;
        }
        leftMargin = 18;
        menuPanelWidth = 240 - 2 * leftMargin;
        wrappedLineCount = GameCanvas.countWrappedLines(titleText, menuPanelWidth - 18);
        navLeft.setPosition(10, listTop + menuPanelHeight / 2 - 0);
        navRight.setPosition(230, listTop + menuPanelHeight / 2 - 0);
        menuReady = true;
    }

    // standard menu
    private static final void layoutLanguageMenu(short[] state) {
        menuReady = false;
        compactLayout = true;

        setSelectEnabled(true);
        if (menuType != 0) {
            setBackEnabled(true);
        } else {
            setBackEnabled(false);
        }

        setMenuAnimations(true, false, false);

        selectedIndex = 0;

        state[1] = selectedIndex;
        // A menu of type 0 with a single index entry switches straight to mode 1.
        if (menuType == 0 && GameCanvas.textSetNames.length == 1) {
            setMode((byte) 1);
        }
        leftMargin = 18;
        menuPanelHeight = 4 * textAscent + 20 + 14;
        listTop = 157 + (bottomY - 157 - menuPanelHeight) / 2;
        menuPanelWidth = 240 - 2 * leftMargin;

        if (menuType == 0) {
            // Menu type 0 centres the nav icons on the panel; the other types place them three
            // quarters of the way down.
            navLeft.setPosition(10, listTop + (menuPanelHeight - 1) / 2);
            navRight.setPosition(230,
                    listTop + (menuPanelHeight - 1) / 2);
        } else {
            navLeft.setPosition(10, listTop + menuPanelHeight * 3 / 4 - 1);
            navRight.setPosition(230,
                    listTop + menuPanelHeight * 3 / 4 - 1);
        }

        menuReady = true;
    }

    private static final void openTargetScore(short[] state) {
        compactLayout = false;
        setMenuAnimations(false, false, false);
        setBackEnabled(true);

        GameCanvas.releaseResources();
        GameCanvas.initScoreScreen();
    }

    private static final void openCharacterSelect(short[] state) {
        menuReady = false;
        compactLayout = false;
        setBackEnabled(true);
        setMenuAnimations(false, false, false);

        GameCanvas.loadResources();

        menuReady = true;
    }

    /**
     * Step 0 leaves the selection and the derived values untouched. Otherwise the step is applied
     * repeatedly until it lands on an entry that may be chosen. itemCount must be positive, or the
     * modulus throws ArithmeticException.
     */
    private static final void moveSelection(short[] state, int step, int dy) {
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
                // skip the entry that stays unavailable until hasSavedGame
            } while ((menuType == 1 && GameCanvas.enteredScene == 8
                    && !hasSavedGame && selectedIndex == 1)
                    || (menuType == 2 && GameCanvas.enteredScene == 0
                            && !hasSavedGame && selectedIndex == 5));

            state[1] = selectedIndex;

            // state holds two header values followed by one triple per entry, and state[1] is the
            // selection. The third value of entry n sits at n * 3 + 2, so selection 2 reads
            // state[8].
            currentText = state[state[1] * 3 + 2];
            wrappedLineCount =
                    GameCanvas.countWrappedLines(currentText, menuPanelWidth
                            - 18);
        }
    }

	public static boolean	optionOn;

	public static int		wrappedLines;

	public static int		columnOffset;

	public static int		itemSpacing;

	public static int		itemPadding;

	public static boolean	isResume;

	private static boolean	refreshPending;

	private static boolean	pausedState;

	public static Actor		placeholderActor;

	private static boolean	frozenState;

	private static int		panelCount;

	private static int		unlockCount;

	/*** 最大项目高度 */
	public static int		itemHeight;

	/*** 最大项目宽度 */
	public static int		itemWidth;

	public static int		textTop;

	public static boolean	belowPanel;

	public static int		clipX;

	public static int		clipY;

	public static int		clipWidth;

	public static int		clipHeight;

	public static int		totalLines;

	public static int		visibleLines;

	public static int		scrollLine;

	public static boolean	showTopArrow;

	public static boolean	showBottomArrow;

	public static boolean	uiActive;

	public static Image		zoomImage					= null;

	public static void showSoftKeys(int leftKey, int rightKey)
	{
	
		initSoftKeys(leftKey, rightKey, true, true);
	}

	/**
	 * paras[1] holds the selected entry. Entries are triples starting at paras[2]: text id, target
	 * mode, then action. Java's % keeps the dividend's sign, so a negative result is wrapped back.
	 * With itemCount 4, index 0 and dx -1, -1 % 4 = -1, which becomes 3.
	 */
	private static final void shiftSelection(short[] paras, int dx, int dy)
	{
	
		if (dx != 0)
		{
	
			selectedIndex = paras[1];
			selectedIndex += dx;
			selectedIndex %= itemCount;
			if (selectedIndex < 0)
			{
	
				selectedIndex += itemCount;
			}
			paras[1] = selectedIndex;
			currentText = paras[paras[1] * 3 + 2];
			// The marker moves 120 px per entry, starting at x = 60.
			selectionMarker.setPosition(60 + selectedIndex * 30 * 4, 209);
		}
	}
	
	private static final void stepGameList(short[] paras, int dx, int dy)
	{
	
		if (dx != 0)
		{
	
			selectedIndex = paras[1];
	
			// In entered scene 9 this skips entries whose GameCanvas.gameHasMode[i][3] is false, so the loop only
			// ends on an entry where that flag is set.
			do
			{
	
				selectedIndex += dx;
				selectedIndex %= itemCount;
				if (selectedIndex < 0)
				{
	
					selectedIndex += itemCount;
				}
			} while ((GameCanvas.enteredScene == 9) && !GameCanvas.gameHasMode[selectedIndex][3]);
			paras[1] = selectedIndex;
			titleText = 98;
	
			// The text id is 98 plus the gameTextCounts of every entry before this one. For index 2 that
			// is 98 + 2 + 2 = 102, and the shown text is 103, or 104 when hasOnePlayerText applies in
			// scene 9.
			for (int i = 0; i < selectedIndex; i++)
			{
	
				titleText += gameTextCounts[i];
			}
	
			if (hasOnePlayerText[selectedIndex] && (GameCanvas.enteredScene == 9))
			{
	
				currentText = titleText + 2;
			}
			else
			{
	
				currentText = titleText + 1;
			}
			wrappedLineCount = GameCanvas.countWrappedLines(titleText, menuPanelWidth - 3 * 6);
			recomputeLayout();
		}
		scrollList(paras, dx, dy);
	}
	
	/**
	 * Wraps the index within GameCanvas.textSetNames in both directions.
	 */
	private static final void stepLanguage(short[] paras, int dx, int dy)
	{
	
		if (dx != 0)
		{
	
			if (dx > 0)
			{
	
				selectedIndex++;
				if (selectedIndex == GameCanvas.textSetNames.length)
				{
	
					selectedIndex = 0;
				}
			}
			else if (dx < 0)
			{
	
				selectedIndex--;
				if (selectedIndex < 0)
				{
	
					selectedIndex = (short)(GameCanvas.textSetNames.length - 1);
				}
			}
		}
	}
	
	/**
	 * Negative dx turns the carousel forward (rotationState 1); zero or positive turns it back (2).
	 */
	private static final void turnCarousel(short[] paras, int dx, int dy)
	{
	
		if (dx < 0)
		{
	
			rotationState = 1;
		}
		else
		{
	
			rotationState = 2;
		}
	}
	
	/**
	 * dy > 0 lowers the displayed score by 100 and dy < 0 raises it. The value is always
	 * clamped to 100–1000.
	 */
	private static final void adjustTargetScore(short[] paras, int dx, int dy)
	{
	
		if (dy > 0)
		{
	
			GameCanvas.targetScore -= 100;
			if (GameCanvas.targetScore < 100)
			{
	
				GameCanvas.targetScore = 100;
			}
		}
		else if (dy < 0)
		{
	
			GameCanvas.targetScore += 100;
			if (GameCanvas.targetScore > 1000)
			{
	
				GameCanvas.targetScore = 1000;
			}
		}
	}
	
	private static final void handleSelect(short[] paras)
	{
	
		// In menu 1, these stage and index combinations stop the music and set musicDone before
		// the entry's action runs.
		if ((menuType == 1) && (((GameCanvas.enteredScene == 0) && (selectedIndex == 5)) || ((GameCanvas.enteredScene == 8) && (selectedIndex <= 1))))
		{
	
			musicStarted = false;
			musicDone = true;
			stopMusic();
		}
		int base = 2 + (paras[1] * 3);
	
		// A negative action or target mode means that entry has none.
		if (paras[base + 2] >= 0)
		{
	
			performAction(paras[base + 2]);
		}
		switch (menuType)
		{
	
		case 0:
			if (GameCanvas.enteredScene == 2)
			{
	
				nextState = 8;
			}
	
			if ((GameCanvas.enteredScene == 1) && (base + 1 >= 0) && (paras[base + 1] >= 0))
			{
	
				setMode((byte)paras[base + 1]);
			}
			return;
	
		case 1:
			menuReady = false;
			if (((GameCanvas.enteredScene != 8) || ((GameCanvas.enteredScene == 8) && (selectedIndex != 1))) && (base + 1 >= 0) && (paras[base + 1] >= 0))
			{
	
				setMode((byte)paras[base + 1]);
			}
			menuReady = true;
			return;
	
		case 2:
			// In stage 0, entry 6 of menu 2 runs saveRun instead of switching mode, but
			// only until hasSavedGame is set.
			if ((GameCanvas.enteredScene == 0) && (selectedIndex == 6) && !hasSavedGame)
			{
	
				saveRun();
				return;
			}
	
			if ((base + 1 >= 0) && (paras[base + 1] >= 0))
			{
	
				setMode((byte)paras[base + 1]);
			}
			break;
		}
	}
	
	private static final void confirmSpriteChoice(short[] paras)
	{
	
		menuReady = false;
		musicStarted = false;
		musicDone = true;
		stopMusic();
		int base = 2 + (paras[1] * 3);
	
		clearPanels();
		// Scene 1 stores the selection in runMode; scene 2 stores it as the difficulty and clears
		// isResume.
		if (GameCanvas.enteredScene == 1)
		{
	
			onePlayer = 1;
			gameMode = 3;
			runMode = (byte)selectedIndex;
		}
		else if (GameCanvas.enteredScene == 2)
		{
	
			onePlayer = 0;
			GameCanvas.difficulty = (byte)selectedIndex;
			isResume = false;
		}
	
		if ((base + 1 >= 0) && (paras[base + 1] >= 0))
		{
	
			setMode((byte)paras[base + 1]);
		}
		menuReady = true;
	}
	
	private static final void playChosenGame(short[] paras)
	{
	
		// Stage 20 ignores this selection.
		if (GameCanvas.enteredScene == 20)
		{
	
			return;
		}
		restartMenuMusic();
		menuReady = false;
		gameType = (byte)selectedIndex;
		lastPickedGame = gameType;
		GameCanvas.initLevel();
		menuReady = true;
	}
	
	private static final void confirmLanguage(short[] paras)
	{
	
		restartMenuMusic();
	
		// While firstStart is true, a change of bank reloads only text page 7. After the first pass,
		// firstStart is false and a change reloads every page behind a progress display. menuReady
		// stays false during this so the draw methods skip painting.
		if (firstStart || (selectedIndex != GameCanvas.textSet))
		{
	
			menuReady = false;
	
			if (firstStart && (selectedIndex != GameCanvas.textSet))
			{
	
				GameCanvas.textSet = (byte)selectedIndex;
				GameCanvas.initTextTables();
				GameCanvas.loadTextPage(7);
			}
			else if (selectedIndex != GameCanvas.textSet)
			{
	
				GameCanvas.textSet = (byte)selectedIndex;
				GameCanvas.setPhase((byte)0);
				GameCanvas.initTextTables();
				GameCanvas.setProgress(10);
				GameCanvas.loadTextPage(7);
				GameCanvas.setProgress(20);
				GameCanvas.loadTextPage(4);
				GameCanvas.setProgress(30);
				GameCanvas.loadTextPage(0);
				GameCanvas.setProgress(40);
				GameCanvas.loadTextPage(1);
				GameCanvas.setProgress(50);
				GameCanvas.loadTextPage(2);
				GameCanvas.setProgress(60);
				GameCanvas.loadTextPage(3);
				GameCanvas.setProgress(70);
				GameCanvas.loadTextPage(5);
				GameCanvas.setProgress(80);
				GameCanvas.loadTextPage(6);
				GameCanvas.setProgress(90);
				GameCanvas.loadTextPage(8);
				GameCanvas.setProgress(100);
				GameCanvas.endTransition();
			}
	
			GameCanvas.textSet = (byte)selectedIndex;
			firstStart = false;
			menuReady = true;
		}
	
		if (menuType == 0)
		{
	
			setMode((byte)1);
		}
		else if (menuType == 1)
		{
	
			setMode((byte)3);
		}
	
		saveOptions();
	}
	
	private static final void confirmCharacter(short[] paras)
	{
	
		GameCanvas.handleSelection();
	}
	
	private static final void confirmTargetScore(short[] paras)
	{
	
		menuReady = false;
		// The displayed score is copied before both resets run.
		scoreThreshold = GameCanvas.targetScore;
		GameCanvas.closeScoreScreen();
		resetState();
		GameCanvas.layoutReady = false;
		nextState = 9;
		menuReady = true;
	}
	
	/**
	 * Places the text clip below or over the panel and resets the scroll to the top. The clip is
	 * 190 px wide (240 minus 25 px each side). The visible line count is clipHeight / textRowHeight,
	 * so textRowHeight must be non-zero.
	 */
	public static final void recomputeLayout()
	{
	
		if (belowPanel)
		{
	
			textTop = listTop + menuPanelHeight;
		}
		else
		{
	
			textTop = listTop;
		}
		clipX = 25;
		clipY = textTop;
		clipWidth = 240 - (2 * clipX);
		clipHeight = bottomY - clipY;
		visibleLines = clipHeight / textRowHeight;
		totalLines = GameCanvas.countWrappedLines(currentText, clipWidth);
	
		if ((menuType == 1) && (GameCanvas.enteredScene == 5))
		{
	
			// The stage 5 screen in menu 1 draws header rows above the body, which starts at line
			// 5, so those rows count toward scrolling.
			totalLines += 5;
		}
		scrollLine = visibleLines;
		showTopArrow = false;
		if (totalLines <= visibleLines)
		{
	
			showBottomArrow = false;
			return;
		}
	
		showBottomArrow = true;
	}
	
	/**
	 * Each draw method paints only while menuReady is true. Layout code clears it while fields are
	 * recomputed and sets it again afterwards.
	 */
	private static final void drawScrollText(Graphics g, short[] cfg)
	{
	
		if (menuReady)
		{
	
			g.setClip(0, 0, DEVICE_WIDTH, DEVICE_HEIGHT);
	
			scrollTextSprite .draw(g);
	
			if (showTopArrow)
			{
	
				navUp .draw(g);
			}
	
			if (showBottomArrow)
			{
	
				navDown .draw(g);
			}
	
			g.setClip(clipX, clipY, clipWidth, clipHeight);
	
			if ((menuType == 1) && (GameCanvas.enteredScene == 5))
			{
	
				GameCanvas.drawText(g, "CRASH BOOM BANG", 120, textTop, 17);
				GameCanvas.drawWrapped(g, 80, clipX, textTop + (2 * textRowHeight), clipWidth, clipHeight - (2 * textRowHeight), 0, 17);
				GameCanvas.drawText(g, "0.4.9", 120, textTop + (3 * textRowHeight), 17);
				GameCanvas.drawWrapped(g, currentText, clipX, textTop + (5 * textRowHeight), clipWidth, clipHeight - (5 * textRowHeight), 0, 17);
				return;
			}
			GameCanvas.drawWrapped(g, currentText, clipX, textTop, clipWidth, clipHeight, 0, 17);
		}
	}
	
	private static final void drawZoomPanel(Graphics g, short[] cfg)
	{
	
		if (menuReady)
		{
	
			g.setClip(0, 0, DEVICE_WIDTH, DEVICE_HEIGHT);
	
			if (((menuType == 1) && (GameCanvas.enteredScene == 7)) || ((menuType == 2) && (GameCanvas.enteredScene == 3)))
			{
	
				GameCanvas.drawWrapped(g, currentText, 0, listTop, DEVICE_WIDTH, DEVICE_HEIGHT, 0, 17);
				g.drawImage(zoomImage, 120, (3 * listTop) + (textAscent * GameCanvas.countWrappedLines(91, 240)), 17);
				return;
			}
			GameCanvas.drawWrapped(g, currentText, 0, listTop, DEVICE_WIDTH, DEVICE_HEIGHT, 0, 17);
		}
	}
	
	private static final void drawHighScore(Graphics g, short[] cfg)
	{
	
		if (menuReady)
		{
	
			g.setClip(0, 0, DEVICE_WIDTH, DEVICE_HEIGHT);
			GameCanvas.drawWrapped(g, 64, 0, 157 + listTop, 240, 142, 0, 17);
			drawNumber(g, highScore, 120, 157 + (2 * listTop) + textAscent, 17, 0);
		}
	}
	
	private static final void layoutScrollText(short[] paras)
	{
	
		menuReady = false;
		uiActive = false;
		setBackEnabled(true);
		setMenuAnimations(true, false, true);
	
		if ((menuType == 1) && (GameCanvas.enteredScene == 9))
		{
	
			setSelectEnabled(true);
		}
		else
		{
	
			setSelectEnabled(false);
		}
	
		if ((((menuType == 1) && (GameCanvas.enteredScene != 20)) && (GameCanvas.enteredScene != 9)) || (menuType == 2))
		{
	
			belowPanel = false;
			currentText = paras[2];
			listTop = 108;
		}
		else if ((menuType == 1) && ((GameCanvas.enteredScene == 20) || (GameCanvas.enteredScene == 9)))
		{
	
			belowPanel = true;
	
			if (hasOnePlayerText[selectedIndex] && (GameCanvas.enteredScene == 9))
			{
	
				currentText = titleText + 2;
			}
			else
			{
	
				currentText = titleText + 1;
			}
		}
		recomputeLayout();
		placeUpDownIcons();
		if (scrollTextSprite == null)
		{
	
			scrollTextSprite = Actor.obtainWithState(6, 1536 + 6, 0, 0, 0);
		}
		scrollTextSprite .setPosition(120, 77);
		menuReady = true;
	}
	
	private static final void layoutZoomPanel(short[] paras)
	{
	
		menuReady = false;
		setMenuAnimations(false, false, false);
	
		if (((menuType == 1) && (GameCanvas.enteredScene == 7)) || ((menuType == 2) && (GameCanvas.enteredScene == 3)))
		{
	
			uiActive = false;
			setBackEnabled(false);
	
			if (zoomImage != null)
			{
	
				zoomImage = null;
			}
	
			try
			{
	
				zoomImage = Image.createImage("/z.png");
			}
			catch (IOException ex){}
	
			currentText = paras[(paras[1] * 3) + 2];
			wrappedLineCount = GameCanvas.countWrappedLines(currentText, 240);
			// Splits the free height (bottomY minus image, text lines and 4 px between lines) into
			// four gaps. listTop is one gap, and drawZoomPanel places the image 3 gaps down.
			listTop = (bottomY - zoomImage.getHeight() - (textAscent * wrappedLineCount) - (4 * (wrappedLineCount - 1))) / 4;
		}
		else
		{
	
			uiActive = true;
	
			if ((menuType == 2) && (GameCanvas.enteredScene == 2))
			{
	
				setBackEnabled(false);
			}
			else
			{
	
				setBackEnabled(true);
			}
	
			currentText = paras[(paras[1] * 3) + 2];
			wrappedLineCount = GameCanvas.countWrappedLines(currentText, 240);
	
			// Centres the text lines, using textRowHeight as the line height, in the area between y =
			// 157 and bottomY.
			listTop = 157 + ((bottomY - 157 - (textRowHeight * wrappedLineCount) + 4) / 2);
		}
		menuReady = true;
	}
	
	private static final void layoutHighScore(short[] paras)
	{
	
		menuReady = false;
		uiActive = true;
		setSelectEnabled(false);
		setBackEnabled(true);
		setMenuAnimations(false, false, false);
		loadImageSet(0);
		listTop = (bottomY - 157 - textAscent - itemHeight) / 4;
		menuReady = true;
	}
	
	/**
	 * scrollLine is the last line currently visible. It stays between visibleLines and
	 * totalLines. Each step moves textTop and the clip by one line. With 5 visible and 8 total
	 * lines, three downward steps reach the end and hide the bottom arrow.
	 */
	public static final void scrollList(short[] paras, int dx, int dy)
	{
	
		if (totalLines > visibleLines)
		{
	
			if (dy > 0)
			{
	
				if (scrollLine < totalLines)
				{
	
					scrollLine++;
	
					if (scrollLine == totalLines)
					{
	
						showBottomArrow = false;
					}
	
					if (scrollLine > visibleLines)
					{
	
						showTopArrow = true;
					}
	
					textTop -= textRowHeight;
					clipHeight += textRowHeight;
					return;
				}
			}
			else if ((dy < 0) && (scrollLine > visibleLines))
			{
	
				scrollLine--;
	
				if (scrollLine == visibleLines)
				{
	
					showTopArrow = false;
				}
	
				if (scrollLine < totalLines)
				{
	
					showBottomArrow = true;
				}
	
				textTop += textRowHeight;
				clipHeight -= textRowHeight;
			}
		}
	}
	
	private static final void selectItem(short[] paras)
	{
	
		int base = 2 + (paras[1] * 3);
	
		if (paras[base + 2] >= 0)
		{
	
			performAction(paras[base + 2]);
		}
	
		if ((base + 1 >= 0) && (paras[base + 1] >= 0))
		{
	
			setMode((byte)paras[base + 1]);
		}
	}
	
	private static final void drawWrappedText(Graphics g, short[] cfg)
	{
	
		if (menuReady)
		{
	
			g.setClip(0, 0, DEVICE_WIDTH, DEVICE_HEIGHT);
	
			// Two wrapped lines start at the top padding; any other count is pushed half a line
			// lower.
			if (wrappedLines == 2)
			{
	
				GameCanvas.drawWrapped(g, cfg[2], leftMargin + 9, listTop + 7, menuPanelWidth - 18, menuPanelHeight - 14, 0, 17);
				return;
			}
	
			GameCanvas.drawWrapped(g, cfg[2], leftMargin + 9, listTop + 7 + (textRowHeight / 2), menuPanelWidth - 18, menuPanelHeight - 14, 0, 17);
		}
	}
	
	/**
	 * The panel keeps an 18 px margin on each side, so menuPanelWidth becomes 204 and the text width is
	 * 186. menuPanelHeight is 34 + 4 lines; with textAscent 12 that is 82.
	 */
	private static final void layoutWrappedText(short[] paras)
	{
	
		menuReady = false;
		leftMargin = 18;
		menuPanelHeight = 20 + (4 * textAscent) + 14;
		listTop = 157 + ((bottomY - 157 - menuPanelHeight) / 2);
		menuPanelWidth = 240 - (2 * leftMargin);
		wrappedLines = GameCanvas.countWrappedLines(paras[2], menuPanelWidth - 18);
		menuReady = true;
	}
	
	/**
	 * id must be 0 or 1, since digitImages has two rows. Slots 0–9 hold digits, 10 the symbol
	 * drawn by drawSymbol, 11 minus and 12 plus. Images are loaded only when slot 0 is empty, but
	 * the set is measured on every call.
	 */
	public static final void loadImageSet(int id)
	{
	
		int paletteIndex = 0;
		short[] colors = null;
	
		switch (id)
		{
	
		case 0:
			paletteIndex = 6;
			colors = new short[1];
			colors[0] = 2304;
			break;
	
		case 1:
			paletteIndex = -1;
			colors = null;
			break;
	
		}
	
		if (digitImages == null)
		{
	
			digitImages = new Image[2][13];
		}
		if (digitImages[id] == null)
		{
	
			digitImages[id] = new Image[13];
		}
	
		if (digitImages[id][0] == null)
		{
	
			digitImages[id][0] = GameCanvas.loadImage((short)25353, (byte)paletteIndex, colors);
			digitImages[id][1] = GameCanvas.loadImage((short)25344, (byte)paletteIndex, colors);
			digitImages[id][2] = GameCanvas.loadImage((short)25345, (byte)paletteIndex, colors);
			digitImages[id][3] = GameCanvas.loadImage((short)25346, (byte)paletteIndex, colors);
			digitImages[id][4] = GameCanvas.loadImage((short)25347, (byte)paletteIndex, colors);
			digitImages[id][5] = GameCanvas.loadImage((short)25348, (byte)paletteIndex, colors);
			digitImages[id][6] = GameCanvas.loadImage((short)25349, (byte)paletteIndex, colors);
			digitImages[id][7] = GameCanvas.loadImage((short)25350, (byte)paletteIndex, colors);
			digitImages[id][8] = GameCanvas.loadImage((short)25351, (byte)paletteIndex, colors);
			digitImages[id][9] = GameCanvas.loadImage((short)25352, (byte)paletteIndex, colors);
			digitImages[id][10] = GameCanvas.loadImage((short)25354, (byte)paletteIndex, colors);
			digitImages[id][11] = GameCanvas.loadImage((short)25355, (byte)paletteIndex, colors);
			digitImages[id][12] = GameCanvas.loadImage((short)25356, (byte)paletteIndex, colors);
		}
	
		measureImageSet(id);
	}
	
	public static final void unloadImageSet(int id)
	{
	
		if (digitImages != null)
		{
	
			if (digitImages[id] != null)
			{
	
				for (int i = 0; i < digitImages[id].length; i++)
				{
	
					digitImages[id][i] = null;
				}
			}
	
			digitImages[id] = null;
		}
	}
	
	public static final void releaseAllImages()
	{
	
		if (digitImages != null)
		{
	
			for (int i = 0; i < 2; i++)
			{
	
				unloadImageSet(i);
			}
			digitImages = null;
		}
	}
	
	/**
	 * Only the ten digit images set itemWidth and itemHeight. The sign and symbol images are left
	 * out. The set must already be loaded.
	 */
	public static final void measureImageSet(int id)
	{
	
		itemWidth = 0;
		itemHeight = 0;
	
		for (int i = 0; i < 10; i++)
		{
	
			int w = digitImages[id][i].getWidth();
			if (itemWidth < w)
			{
	
				itemWidth = w;
			}
	
			int h = digitImages[id][i].getHeight();
			if (itemHeight < h)
			{
	
				itemHeight = h;
			}
		}
	}
	
	public static final void drawNumber(Graphics g, int number, int left, int top, int anchor, int id)
	{
	
		drawNumber(g, number, left, top, anchor, id, false);
	}
	
	/**
	 * Turns the number into an array of image indices: 0–9 are digits, 11 is the minus sign and 12
	 * the plus sign. For example, -305 gives {11, 3, 0, 5}, and 42 with bySign gives {12, 4, 2}.
	 * Zero always gives {0}, even with bySign.
	 */
	public static final void drawNumber(Graphics g, int number, int left, int top, int anchor, int id, boolean bySign)
	{
	
		byte[] data;
		if (number == 0)
		{
	
			data = new byte[1];
			data[0] = 0;
		}
		else
		{
	
			int n = 0, offset = 0;
			int n2 = number > 0 ? number : -number;
	
			while (n2 != 0)
			{
	
				n++;
				n2 /= 10;
			}
	
			if ((number < 0) || bySign)
			{
	
				n++;
				offset = 1;
				data = new byte[n];
	
				if (bySign && (number >= 0))
				{
	
					data[0] = 12;
				}
				else
				{
	
					data[0] = 11;
					number = -number;
				}
			}
			else
			{
	
				data = new byte[n];
				offset = 0;
			}
	
			n2 = number;
	
			// Fills digits from the right so the most significant digit sits just after the sign
			// slot. Any sign slot (offset 1) is left untouched.
			for (int i = n - 1; i >= offset; i--)
			{
	
				data[i] = (byte)(n2 % 10);
				n2 /= 10;
			}
		}
		drawDigits(g, data, left, top, anchor, id);
	}
	
	/**
	 * Draws each index from data using the image set id. The anchor bits follow the Graphics
	 * constants (1 HCENTER, 2 VCENTER, 4 LEFT, 8 RIGHT, 16 TOP, 32 BOTTOM). If none of RIGHT, LEFT
	 * or HCENTER is set, nothing is drawn. data must hold at least one entry.
	 */
	public static final void drawDigits(Graphics g, byte[] data, int left, int top, int anchor, int id)
	{
	
		int x = 0;
		int y = 0;
	
		// A sign image may be shorter than the digits, so its y is shifted against itemHeight to
		// line up with them. With VCENTER alone it keeps top.
		if ((data[0] == 11) || (data[0] == 12))
		{
	
			if ((anchor & 16) != 0)
			{
	
				y = top + ((itemHeight - digitImages[id][data[0]].getHeight()) / 2);
			}
			else if ((anchor & 32) != 0)
			{
	
				y = top + ((-itemHeight + digitImages[id][data[0]].getHeight()) / 2);
			}
			else if ((anchor & 2) != 0)
			{
	
				y = top;
			}
		}
	
		if ((anchor & 8) != 0)
		{
	
			// Right-anchored text is laid out backwards from the last digit, so each image's right
			// edge meets the previous image's left edge.
			for (int i = data.length - 1; i > 0; i--)
			{
	
				g.drawImage(digitImages[id][data[i]], left + x, top, anchor);
				x -= digitImages[id][data[i]].getWidth();
			}
	
			if ((data[0] == 11) || (data[0] == 12))
			{
	
				g.drawImage(digitImages[id][data[0]], left + x, y, anchor);
			}
			else
			{
	
				g.drawImage(digitImages[id][data[0]], left + x, top, anchor);
			}
		}
		else if ((anchor & 4) != 0)
		{
	
			if ((data[0] == 11) || (data[0] == 12))
			{
	
				g.drawImage(digitImages[id][data[0]], left + 0, y, anchor);
			}
			else
			{
	
				g.drawImage(digitImages[id][data[0]], left + 0, top, anchor);
			}
	
			x += digitImages[id][data[0]].getWidth();
	
			for (int i = 1; i < data.length; i++)
			{
	
				g.drawImage(digitImages[id][data[i]], left + x, top, anchor);
				x += digitImages[id][data[i]].getWidth();
			}
		}
		else if ((anchor & 1) != 0)
		{
	
			int n = 0;
	
			for (int i = 0; i < data.length; i++)
			{
	
				n += digitImages[id][data[i]].getWidth();
			}
	
			// Centring starts half the total width to the left, and each image is then drawn
			// LEFT-anchored. With widths 10, 10, 10 the images land at -15, -5 and 5.
			n = -n / 2;
	
			if ((data[0] == 11) || (data[0] == 12))
			{
	
				g.drawImage(digitImages[id][data[0]], left + n, y, (anchor | 4) & ~1);
			}
			else
			{
	
				g.drawImage(digitImages[id][data[0]], left + n, top, (anchor | 4) & ~1);
			}
	
			n += digitImages[id][data[0]].getWidth();
	
			for (int i = 1; i < data.length; i++)
			{
	
				g.drawImage(digitImages[id][data[i]], left + n, top, (anchor | 4) & ~1);
				n += digitImages[id][data[i]].getWidth();
			}
		}
	}
	
	public static final void drawSymbol(Graphics g, int x, int y, int anchor, int id)
	{
	
		g.drawImage(digitImages[id][10], x, y, anchor);
	}
	
	/***
	 * Draws an integer with the digit images, one digit per fixed-width cell.
	 * The minus sign, if any, is shifted vertically according to the anchor.
	 */
	public static final void drawIntegerText(Graphics g, int number, int left, int top, int anchor, int id, int spacing)
	{
	
		String s = "" + GameCanvas.abs(number);
		int length = s.length();
		int totalWidth = (length - 1) * (itemWidth + spacing) + itemWidth;
	
		if (number < 0)
		{
	
			totalWidth += spacing + itemWidth;
		}
	
		int startX = left + (itemWidth >> 1);
	
		if ((anchor & 8) != 0)
		{
	
			startX -= totalWidth;
		}
		else if ((anchor & 1) != 0)
		{
	
			startX -= (totalWidth >> 1);
		}
	
		int anchor2 = Graphics.HCENTER;
		int signY = top;
	
		if ((anchor & 16) != 0)
		{
	
			anchor2 = Graphics.TOP | Graphics.HCENTER;
			signY += (itemHeight >> 1) - (digitImages[id][11].getHeight() >> 1);
		}
		else if ((anchor & 2) != 0)
		{
	
			anchor2 = Graphics.VCENTER | Graphics.HCENTER;
		}
		else if ((anchor & 32) != 0)
		{
	
			anchor2 = Graphics.BOTTOM | Graphics.HCENTER;
			signY -= (itemHeight >> 1) - (digitImages[id][11].getHeight() >> 1);
		}
	
		if (number < 0)
		{
	
			g.drawImage(digitImages[id][11], startX, signY, anchor2);
			startX += itemWidth + spacing;
		}
	
		for (int i = 0; i < length; i++)
		{
	
			// Each character is drawn through drawNumber as a one-digit number, so it always maps
			// to image index 0–9.
			byte current = (byte)Character.digit(s.charAt(i), 10);
			drawNumber(g, current, startX, top, anchor2, id);
			startX += itemWidth + spacing;
		}
	}
	
	/**
	 * Each option must be 0–11. An entry with a null path gets an Actor instead of an image. An
	 * exception stops loading the remaining icons, and the error is dropped.
	 */
	private static final void loadButtonImages(byte[] options)
	{
	
		try
		{
	
			buttonImage = Image.createImage("/h1.png");
	
			if (options == null)
			{
	
				return;
			}
	
			for (int i = 0; i < options.length; i++)
			{
	
				if (hudImagePaths[options[i]] != null)
				{
	
					hudImages[options[i]] = Image.createImage(hudImagePaths[options[i]]);
				}
				else
				{
	
					placeholderActor = Actor.obtainWithState(4, 1024 + 0, 0, 0, 0);
				}
			}
		}
		catch (Exception e){}
	}
	
	public static final void unloadButtonImages(byte[] options)
	{
	
		buttonImage = null;
	
		if (options == null)
		{
	
			return;
		}
	
		if (hudImages != null)
		{
	
			for (int i = 0; i < options.length; i++)
			{
	
				if (hudImages[options[i]] != null || hudImagePaths[options[i]] == null)
				{
	
					if (hudImagePaths[options[i]] != null)
					{
	
						hudImages[options[i]] = null;
					}
					else
					{
	
						placeholderActor = releaseObject(placeholderActor);
					}
				}
			}
		}
	}
	
	/**
	 * Only indexes 0–3 load an image; any other index leaves the slot unchanged. Load errors are
	 * dropped.
	 */
	private static final void loadSoftKeyImage(int index, int slot)
	{
	
		try
		{
	
			switch (index)
			{
	
			case 0:
				softKeyImages[slot] = Image.createImage("/m2.png");
				break;
	
			case 1:
				softKeyImages[slot] = Image.createImage("/m1.png");
				break;
	
			case 2:
				softKeyImages[slot] = Image.createImage("/m4.png");
				break;
	
			case 3:
				softKeyImages[slot] = Image.createImage("/m3.png");
				break;
	
			}
		}
		catch (Exception e){}
	}

    public static boolean exiting;
    public static boolean canPaint = true;
    private static boolean skipElapsed;
    public static boolean fullRepaint;
    private static boolean soundOn;
    public static int health;
    public static int loop;
    public static int maxLevel;
    public static int levelCount;
    public static int timeLeft;
    public static int[] defaultValues = new int[]{50, 0};
    public static int interval = 500;
    public static boolean preloadAll;
    private static Image[] softKeyImages = new Image[2];
    private static Image[][][] panelCorners;
    private static Image[][] panelPointers;
    public static Image buttonImage;
    private static boolean advancePending;
    public static int phaseStep;
    public static boolean keepLayout;
    private static short[] colorMap;
    private static int offset;
    private static boolean locked;
    public static Image[][] iconSets;
    public static int menuX;
    public static int menuY;
    public static int menuWidth;
    public static int menuHeight;
    public static int selectedItem;
    public static boolean showTitle;
    public static boolean showLeftKey;
    public static boolean showRightKey;
    private static long blinkTime;
    private static boolean[] keyStates = new boolean[10];
    public static byte lastKey;
    public static int scrollOffset;
    private static long splashTime;
    public static Image extraImage = null;

    /**
     * leftKey fills slot 0 and rightKey slot 1, and the blink timer restarts from zero.
     */
    public static final void initSoftKeys(int leftKey, int rightKey, boolean showLeft, boolean showRight) {
        blinkTime = 0L;
        showLeftKey = showLeft;
        showRightKey = showRight;
        clearSoftKeyImages();
        loadSoftKeyImage(leftKey, 0);
        loadSoftKeyImage(rightKey, 1);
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
        graphics.setClip(0, 0, DEVICE_WIDTH, DEVICE_HEIGHT);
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
            if (icon != 4 && hudImages[icon] != null) {
                graphics.drawImage(hudImages[icon], iconX + 0, iconY, 10);
            } else {
                // Used for icon 4 or any icon with no loaded image; the offsets reduce to iconX -
                // 14 and iconY + 2.
                placeholderActor.drawAt(graphics, iconX - 28 - -14, iconY - 16 - -18);
            }

        }
    }

    public static final void drawSoftKeys(Graphics graphics) {
        graphics.setClip(0, 0, DEVICE_WIDTH, DEVICE_HEIGHT);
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
        short[] colors = null;
        int paletteIndex = 0;
        // Panel 0 loads with no usage map and script -1, panel 1 with a one-entry map and script
        // 9; other values leave script 0 and no map.
        switch (panel) {
            case 0:
                colors = null;
                paletteIndex = -1;
                break;

            case 1:
                colors = new short[1];
                colors[0] = 3328;
                paletteIndex = 9;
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

            panelCorners[panel][0][0] = GameCanvas.loadImage((short) 24832, (byte) paletteIndex, colors);
            panelCorners[panel][0][1] = GameCanvas.loadImage((short) 24833, (byte) paletteIndex, colors);
            panelCorners[panel][1][0] = GameCanvas.loadImage((short) 24836, (byte) paletteIndex, colors);
            panelCorners[panel][1][1] = GameCanvas.loadImage((short) 24837, (byte) paletteIndex, colors);
        }

        if (pointer != -1 && !hasPanelPointer(panel, pointer)) {
            if (panelPointers == null) {
                // Created once for both panels and kept; unloadPanel only nulls its entries.
                panelPointers = new Image[2][4];
            }

            switch (pointer) {
                case 0:
                    panelPointers[panel][0] = GameCanvas.loadImage((short) 24834, (byte) paletteIndex, colors);
                    break;

                case 1:
                    panelPointers[panel][1] = GameCanvas.loadImage((short) 24838, (byte) paletteIndex, colors);
                    break;

                case 2:
                    panelPointers[panel][2] = GameCanvas.loadImage((short) 24839, (byte) paletteIndex, colors);
                    break;

                case 3:
                    panelPointers[panel][3] = GameCanvas.loadImage((short) 24835, (byte) paletteIndex, colors);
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
        if (GameCanvas.isHidden) {
            return;
        }

        // A frame after a restart or a skip request counts as zero time, so splash, blink and
        // banner timers don't jump by the paused span.
        if (GameCanvas.restartRequested) {
            GameCanvas.restartRequested = false;
            elapsed = 0L;
        }

        if (skipElapsed) {
            skipElapsed = false;
            elapsed = 0L;
        }

        // Any unknown state, including the initial 0, falls to 2. Start-up runs 2, 3, 4, 5, 20, 8,
        // 81 to 85, 1, 16, 17, spreading loading across frames with progress 5 to 70.
        switch (nextState) {
            case 1:
                GameCanvas.prepareMenu();
                panelType = 1;
                menuOption = 0;
                nextState = 16;
                break;

            case 2:
                // loadSplash sets state to 3 at once; the rest of the set-up still runs in this
                // same frame.
                loadSplash("/v.png", 3);
                GameCanvas.requestRepaint();
                loadOptions();
                hasSavedGame = hasGameState();
                GameCanvas.initialize();
                Actor.loadTemplates();
                loadHighScore();
                GameCanvas.loadFontSet(0, 0);
                textAscent = GameCanvas.getAscent();
                // A row is one text line plus 4 px.
                textRowHeight = textAscent + 4;
                bottomY = 285;
                GameCanvas.initTextTables();
                GameCanvas.loadTextSetNames();
                GameCanvas.buildIndexList();
                GameCanvas.loadTextPage(7);
                GameCanvas.setKeyMap(menuKeyMap);
                break;

            case 3:
                advanceAfterDelay(elapsed, 4);
                break;

            case 4:
                loadSplash("/d.png", 5);
                GameCanvas.requestRepaint();
                panelType = 0;
                if (firstStart) {
                    menuOption = 0;
                } else {
                    menuOption = -1;
                }

                if (menuOption != -1) {
                    // loadSplash has already set state 5, so enterMenu runs after it and may
                    // override that.
                    enterMenu(panelType, menuOption);
                }
                break;

            case 5:
                advanceAfterDelay(elapsed, 20);
                break;

            case 8:
                System.gc();
                GameCanvas.setPhase((byte) 2);
                GameCanvas.setProgress(5);
                GameCanvas.loadTextPage(4);
                GameCanvas.setProgress(10);
                GameCanvas.loadTextPage(0);
                GameCanvas.setProgress(15);
                nextState = 81;
                break;

            case 9:
                GameCanvas.initBoard();
                break;

            case 10:
                GameCanvas.updateBoard(elapsed);
                updateCards(elapsed);
                break;

            case 11:
                System.gc();
                GameCanvas.setPhase((byte) 1);
                // Returns before endFrame and leaves state 11, so the check repeats every frame
                // until the level is available.
                if (!GameCanvas.gameHasMode[gameType][gameMode]) {
                    return;
                }

                // Sized to the current playerCount. inPlay is not reallocated here and must
                // already hold that many entries. A score of -1 means none recorded yet.
                roundResults = null;
                roundResults = new long[playerCount];
                penalties = null;
                penalties = new int[playerCount];
                for (int player = 0; player < playerCount; player++) {
                    inPlay[player] = true;
                    roundResults[player] = -1L;
                    penalties[player] = 0;
                }

                state = 0;
                phaseStep = 0;
                hideBanner(3);
                initSoftKeys(0, 2, true, false);
                // gameMode 3 starts with player 0 and modes 0 and 1 with the first entry of the
                // shuffled turn order (the board's player first or last, per actorDirections).
                // Mode 2 draws the teams and starts with the team firstTeamFor gives, kept in
                // firstTeam.
                if (gameMode == 3) {
                    activeSlot = 0;
                } else if (gameMode == 0 || gameMode == 1) {
                    shuffleTurnOrder(activeSlot);
                    activeSlot = turnOrder[0];
                } else if (gameMode == 2) {
                    assignSlotTable();
                    activeTeam = (byte) firstTeamFor(activeSlot);
                    firstTeam = activeTeam;
                    activeSlot = slotTable[activeTeam][0];
                }

                initStage(true);
                nextState = 25;
                System.gc();
                break;

            case 12:
                // Suspension is honoured only in states 4, 6 and 8, and in state 5 except for
                // gameType 4 with phase 1 and subState 3. A suspended frame returns before the
                // game update and before GameCanvas.endFrame. In every other state but 10 the
                // right soft key is hidden each frame.
                if (state == 5 && (gameType != 4 || (gameType == 4 && (phase != 1 || subState != 3))) || state == 4 || state == 8 || state == 6) {
                    if (checkPauseKey()) {
                        return;
                    }
                } else if (state != 10) {
                    showRightKey = false;
                }

                switch (gameType) {
                    case 0:
                        updateLaunchGame(elapsed);
                        break;

                    case 1:
                        updatePileGame(elapsed);
                        updateCards(elapsed);
                        break;

                    case 2:
                        updateBombGame(elapsed);
                        updateCards(elapsed);
                        break;

                    case 3:
                        updateReflexGame(elapsed);
                        updateCards(elapsed);
                        break;

                    case 4:
                        updateRaceGame(elapsed);
                        updateCards(elapsed);
                        break;

                    case 5:
                        updateDropGame(elapsed);
                        break;

                    case 6:
                        updateStackGame(elapsed);
                        break;

                    case 7:
                        updateMeterGame(elapsed);
                        break;

                    case 8:
                        updateDuelGame(elapsed);
                        break;

                    case 9:
                        updateRevealGame(elapsed);
                        updateCards(elapsed);
                        break;

                    case 10:
                        updateCountGame(elapsed);
                        break;

                    case 11:
                        updatePressGame(elapsed);
                        break;

                    case 12:
                        updateThrowGame(elapsed);
                        break;

                    case 13:
                        updateShootGame(elapsed);
                        break;

                    default:
                        break;
                }

                switch (state) {
                    case 1:
                    case 9:
                        GameCanvas.updateSummary(elapsed);
                        updateCards(elapsed);
                        break;

                    case 2:
                        advancePending = false;
                        if (gameType != 10) {
                            showLeftKey = false;
                        }

                        showBanner(17, -1);
                        state = 4;
                        // Reduces to one case: the menu key layout is skipped only when gameType
                        // is 10, phase is 2 and keepLayout is set; every other case switches
                        // back to menuKeyMap.
                        if (gameType == 10 && (gameType != 10 || phase == 2) && (gameType != 10 || phase != 2 || keepLayout)) {
                            break;
                        }

                        GameCanvas.setKeyMap(menuKeyMap);
                        break;

                    case 3:
                        canPaint = false;
                        if (onePlayer == 1) {
                            initSoftKeys(0, 2, false, true);
                        }

                        state = 4;
                        advancePending = true;
                        GameCanvas.setKeyMap(menuKeyMap);
                        break;

                    case 4:
                        canPaint = true;
                        updateBanner(elapsed);
                        // Without a pending advance the banner leads into phase 5. With one, the
                        // next player (mode 0) or team (mode 2) is chosen and play resumes in
                        // phase 9. Mode 1 keeps activeSlot, and mode 3 returns to phase 2.
                        if (!bannerShowing && !advancePending) {
                            state = 5;
                        }

                        if (!bannerShowing && advancePending) {
                            if (gameMode != 3) {
                                if (gameMode == 0) {
                                    activeSlot = nextPlayer(activeSlot);
                                }

                                if (gameMode == 2) {
                                    activeTeam = flipSide(activeTeam);
                                    activeSlot = slotTable[activeTeam][0];
                                }

                                GameCanvas.clearSelected();
                                GameCanvas.layoutSprites();
                                state = 9;
                                GameCanvas.setKeyMap(playKeyMap);
                            } else {
                                state = 2;
                            }
                        }
                        break;

                    case 6:
                        updateBanner(elapsed);
                        if (!bannerShowing) {
                            // When no rounds remain, the final banner is shown; otherwise play
                            // switches to gameMode 1 and waits in phase 3.
                            if (countAvailableSlots() == 0) {
                                showBanner(18, -1);
                                state = 7;
                            } else {
                                if (onePlayer != 1) {
                                    GameCanvas.showSummary((byte) 1);
                                }

                                state = 3;
                            }
                        }
                        break;

                    case 7:
                        updateBanner(elapsed);
                        if (!bannerShowing) {
                            for (int player = 0; player < playerCount; player++) {
                                // Players still at -1 finish with 0; in gameMode 3 each player's
                                // bonus is added to the score.
                                if (roundResults[player] == -1L) {
                                    roundResults[player] = 0L;
                                }

                                if (gameMode == 3) {
                                    roundResults[player] += penalties[player];
                                }
                            }

                            // Painting is held off while the quest or the result dialog is set up.
                            canPaint = false;
                            if (onePlayer == 1 && runMode == 0) {
                                GameCanvas.prepareMenu();
                                state = 10;
                            } else {
                                leaveGame();
                                nextState = 18;
                            }

                            canPaint = true;
                            System.gc();
                        }
                        break;

                    case 8:
                        updateCarousel(elapsed);
                        updateCards(elapsed);
                        blinkSoftKeys(elapsed, true, false);
                        break;

                    case 10:
                        GameCanvas.updateOverlay(elapsed);
                        break;

                    default:
                        break;
                }
                break;

            case 15:
                GameCanvas.tickAndCheckInput();
                break;

            case 16:
                loadMenuScreen(panelType, menuOption);
                nextState = 17;
                break;

            case 17:
                GameCanvas.update(elapsed);
                updateSprites(elapsed);
                updateCards(elapsed);
                break;

            case 18:
                GameCanvas.loadResults();
                nextState = 19;
                break;

            case 19:
                GameCanvas.tick(elapsed);
                break;

            case 20:
                try {
                    backgroundImage = Image.createImage("/x.png");
                    overlayImage = Image.createImage("/w.png");
                } catch (Exception e) {
                }

                // menuOption -1 continues into the loading chain at state 8; any other value
                // returns straight to the main menu.
                if (menuOption != -1) {
                    nextState = 17;
                    break;
                }

                nextState = 8;
                break;

            case 21:
                GameCanvas.loadEndingScreen(new String[]{"/x.png", "/w.png"}, preloadAll);
                break;

            case 22:
                GameCanvas.updateEndingScreen(elapsed);
                break;

            case 25:
                if (GameCanvas.tickAndCheckInput()) {
                    GameCanvas.setKeyMap(menuKeyMap);
                    nextState = 12;
                    // gameMode 3 opens with the banner in phase 2 and the menu keys; other modes
                    // start play in phase 1 with playKeyMap.
                    if (gameMode == 3) {
                        showRightKey = false;
                        showLeftKey = false;
                        state = 2;
                    } else {
                        GameCanvas.showSummary((byte) 0);
                        GameCanvas.clearSelected();
                        GameCanvas.layoutSprites();
                        state = 1;
                        GameCanvas.setKeyMap(playKeyMap);
                    }

                    GameCanvas.endTransition();
                }
                break;

            case 81:
                GameCanvas.loadTextPage(1);
                GameCanvas.setProgress(20);
                GameCanvas.loadTextPage(2);
                GameCanvas.setProgress(25);
                nextState = 82;
                break;

            case 82:
                GameCanvas.loadTextPage(3);
                GameCanvas.setProgress(30);
                GameCanvas.loadTextPage(5);
                GameCanvas.setProgress(35);
                nextState = 83;
                System.gc();
                break;

            case 83:
                GameCanvas.loadTextPage(6);
                GameCanvas.setProgress(40);
                GameCanvas.loadTextPage(8);
                nextState = 84;
                break;

            case 84:
                cardArray[0] = Actor.obtainByType(2, 512);
                cardArray[1] = Actor.obtainByType(2, 513);
                cardArray[2] = Actor.obtainByType(2, 514);
                cardArray[3] = Actor.obtainByType(2, 515);
                GameCanvas.setProgress(50);
                nextState = 85;
                System.gc();
                break;

            case 85:
                byte[] actorArgs = new byte[]{0};
                for (byte index = 0; index < cardArray.length; index++) {
                    createAnimations(index, actorArgs);
                    prepareAnimation(index, 0);
                    // Progress runs 54, 55, 56, 60 across the four actors (20 divided by 5, 4, 3
                    // and 2), then 70 after the loop.
                    GameCanvas.setProgress(50 + 20 / (cardArray.length - index + 1));
                    // Random delay between 3000 and 6000 ms
                    idleDelays[index] = 3000 + (random.nextInt() & 0x7fffffff) % 3001;
                }

                GameCanvas.setProgress(70);
                nextState = 1;
                break;

            default:
                nextState = 2;
                break;
        }

        // Reached on every path except the early returns above.
        GameCanvas.endFrame();

    }

    public static final void paint(Graphics graphics) {
        switch (nextState) {
            case 3:
            case 5:
                drawLoadingScreen(graphics);
                return;

            case 6:
                drawBlueLoadingScreen(graphics);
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
                GameCanvas.paintTransition(graphics, false);
                return;

            case 10:
                GameCanvas.paintBoard(graphics);
                return;

            case 12:
                // The background is drawn only in the banner, info and quest phases, and only
                // while canPaint is set.
                if (state != 0 && state != 9 && state != 2 && state != 3 && state != 1 && canPaint) {
                    drawStage(graphics);
                }

                switch (state) {
                    case 1:
                    case 9:
                        GameCanvas.drawSummary(graphics);
                        break;

                    case 3:
                        if (gameType == 9) {
                            GameCanvas.paintTransition(graphics, false);
                        }
                        break;

                    case 4:
                    case 6:
                    case 7:
                        drawBanner(graphics);
                        break;

                    case 8:
                        drawCarousel(graphics);
                        break;

                    case 10:
                        GameCanvas.paintPanel(graphics);
                        break;

                    default:
                        break;
                }

                drawSoftKeys(graphics);
                return;

            case 16:
                if (fullRepaint) {
                    drawStage(graphics);
                    fullRepaint = false;
                }

                GameCanvas.paintTransition(graphics, false);
                return;

            case 17:
                GameCanvas.paintMenu(graphics);
                return;

            case 19:
                GameCanvas.paintScreen(graphics);
                return;

            case 21:
                if (canPaint) {
                    GameCanvas.paintTransition(graphics, false);
                    return;
                }
                break;

            case 22:
                GameCanvas.paintEndingScreen(graphics);
                break;

            case 25:
            case 26:
                // With canPaint false nothing is drawn for these states.
                if (canPaint) {
                    GameCanvas.paintTransition(graphics, true);
                    return;
                }
                break;

            default:
                break;
        }

    }

    private static final void loadSplash(String path, int next) {
        try {
            if (backgroundImage != null) {
                backgroundImage = null;
            }

            backgroundImage = Image.createImage(path);
        } catch (Exception e) {
        }

        splashTime = 0L;
        // A failed load is ignored and the state still advances, with backgroundImage left null.
        nextState = next;
    }

    // Moves on to the next state once the splash has been shown for two seconds
    private static final void advanceAfterDelay(long elapsed, int next) {
        splashTime += elapsed;
        if (splashTime > 2000L) {
            // Clears the splash, info and extra images, so the next state must load its own.
            nextState = (byte) next;
            clearSplashImages();
            splashTime = 0L;
        }

    }

    private static final void drawLoadingScreen(Graphics graphics) {
        graphics.setClip(0, 0, DEVICE_WIDTH, DEVICE_HEIGHT);
        // 16777215 is 0xFFFFFF, white.
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, DEVICE_WIDTH, DEVICE_HEIGHT);
        // Anchor 3 (HCENTER | VCENTER) centres the image on the 240 x 299 screen.
        graphics.drawImage(backgroundImage, 120, 149, 3);
    }

    public static final void drawBlueLoadingScreen(Graphics graphics) {
        drawBackground(graphics, 4495837);
        graphics.drawImage(backgroundImage, 120, 149, 3);
    }

    private static final void clearSplashImages() {
        backgroundImage = null;
        overlayImage = null;
        extraImage = null;
    }

    public static final void paintSoftKeys(Graphics graphics) {
        if (canPaint) {
            drawSoftKeys(graphics);
        }

    }

    public static final void drawInfoScreen(Graphics graphics) {
        if (canPaint) {
            drawBackground(graphics, 4495837);
            graphics.drawImage(overlayImage, 120, 149, 3);
            if (showTitle) {
                // Anchor 17 (TOP | HCENTER) hangs the title from the top centre.
                graphics.drawImage(backgroundImage, 120, 0, 17);
            }
        }

    }
}
