import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine
{

	public static int		nextState;

	public static boolean	paused;

	public static boolean	soundEnabled;

	public static boolean	optionOn;

	private static boolean	running						= true;

	private static byte		subState;

	private static boolean	loaded;

	public static boolean	paused2;

	public static boolean	dirty;

	public static int		fontHeight;

	public static int		digitWidth;

	public static int		digitCount;

	public static int		wrappedLines;

	public static int		bottomY;

	public static int		currentValue;

	public static int		level;

	public static int		lives;

	public static int		panelHeight;

	public static int		rowOffset;

	public static int		columnOffset;

	public static int		itemSpacing;

	public static int		itemPadding;

	public static byte		choice;

	public static byte		petKind;

	public static byte		OKKEY;

	public static byte		petKind2;

	private static byte		defaultStateId				= 12;

	public static int		storedScore;

	public static int		displayValue				= 500;

	public static boolean	isResume;

	/**
	 * One entry per selectable item, indexed by selectedIndex; both arrays must stay the same
	 * length (14).
	 */
	public static boolean[]	hasExtraPage				= {
	false, false, true, true, false, true, true, false, true, false, false, false, true, false };

	public static byte[]	skinCost					= {
	(byte) 2, (byte) 2, (byte) 3, (byte) 3, (byte) 4, (byte) 3, (byte) 3, (byte) 2, (byte) 4,
	(byte) 2, (byte) 2, (byte) 2, (byte) 3, (byte) 2 };

	public static Image		backgroundImage;

	private static Image[]	menuImages					= new Image[2];

	public static Image		flashLine;

	private static boolean	refreshPending;

	private static boolean	pausedState;

	public static Actor		cursor2;

	public static Actor		placeholderActor;

	private static Actor	markerActor;

	public static Actor		topArrow;

	public static Actor		bottomHud;

	private static boolean	frozenState;

	private static int		panelCount;

	private static int		unlockCount;

	/*** 最大项目高度 */
	public static int		itemHeight;

	/*** 最大项目宽度 */
	public static int		itemWidth;

	public static Image[][]	digitImages;

	public static int		menuType;

	private static short	selectedIndex;

	private static int		itemCount;

	private static int		panelMargin;

	public static int		panelTop;

	public static int		textTop;

	public static boolean	belowPanel;

	public static int		clipX;

	public static int		clipY;

	public static int		clipWidth;

	public static int		clipHeight;

	public static int		totalLines;

	public static int		evilVectorLevel;

	public static int		scrollLine;

	public static boolean	showTopArrow;

	public static boolean	showBottomArrow;

	public static boolean	uiActive;

	private static Image[]	iconImages					= new Image[12];

	/**
	 * Index 4 has no file; loadImages gives it placeholderActor instead.
	 */
	private static String[]	iconPaths					= {
	"/h2.png", "/h3.png", "/h4.png", "/h5.png", null, "/h7.png", "/h8.png", "/s1.png", "/s2.png", "/s3.png", "/s4.png", "/s5.png"
													};

	public static byte		velocity_coefficient;

	public static Image		zoomImage					= null;

	public static void startWithLevel(int skinCost, int level1)
	{
	
		startWithLevel(skinCost, level1, true, true);
	}

	/**
	 * paras[1] holds the selected entry. Entries are triples starting at paras[2]: text id, target
	 * mode, then action. Java's % keeps the dividend's sign, so a negative result is wrapped back.
	 * With itemCount 4, index 0 and shift -1, -1 % 4 = -1, which becomes 3.
	 */
	private static final void shiftSelection(short[] paras, int shift, int selid)
	{
	
		if (shift != 0)
		{
	
			selectedIndex = paras[1];
			selectedIndex += shift;
			selectedIndex %= itemCount;
			if (selectedIndex < 0)
			{
	
				selectedIndex += itemCount;
			}
			paras[1] = selectedIndex;
			level = paras[paras[1] * 3 + 2];
			// The marker moves 120 px per entry, starting at x = 60.
			markerActor.setPosition(60 + selectedIndex * 30 * 4, 209);
		}
	}
	
	private static final void stepToNextLevel(short[] paras, int shift, int selid)
	{
	
		if (shift != 0)
		{
	
			selectedIndex = paras[1];
	
			// In hint stage 9 this skips entries whose levelFlags[i][3] is false, so the loop only
			// ends on an entry where that flag is set.
			do
			{
	
				selectedIndex += shift;
				selectedIndex %= itemCount;
				if (selectedIndex < 0)
				{
	
					selectedIndex += itemCount;
				}
			} while ((GameCanvas.hintStage == 9) && !GameCanvas.levelFlags[selectedIndex][3]);
			paras[1] = selectedIndex;
			currentValue = 98;
	
			// The text id is 98 plus the skinCost of every entry before this one. For index 2 that
			// is 98 + 2 + 2 = 102, and the shown text is 103, or 104 when hasExtraPage applies in
			// stage 9.
			for (int i = 0; i < selectedIndex; i++)
			{
	
				currentValue += skinCost[i];
			}
	
			if (hasExtraPage[selectedIndex] && (GameCanvas.hintStage == 9))
			{
	
				level = currentValue + 2;
			}
			else
			{
	
				level = currentValue + 1;
			}
			digitCount = GameCanvas.countWrappedLines(currentValue, lives - 3 * 6);
			recomputeLayout();
		}
		scrollList(paras, shift, selid);
	}
	
	/**
	 * Wraps the index within GameCanvas.indexTable in both directions.
	 */
	private static final void stepIndex(short[] paras, int shift, int selid)
	{
	
		if (shift != 0)
		{
	
			if (shift > 0)
			{
	
				selectedIndex++;
				if (selectedIndex == GameCanvas.indexTable.length)
				{
	
					selectedIndex = 0;
				}
			}
			else if (shift < 0)
			{
	
				selectedIndex--;
				if (selectedIndex < 0)
				{
	
					selectedIndex = (short)(GameCanvas.indexTable.length - 1);
				}
			}
		}
	}
	
	/**
	 * Negative pid gives coefficient 1; zero or positive gives 2.
	 */
	private static final void setTouchDirection(short[] paras, int pid, int selid)
	{
	
		if (pid < 0)
		{
	
			velocity_coefficient = 1;
		}
		else
		{
	
			velocity_coefficient = 2;
		}
	}
	
	/**
	 * selid > 0 lowers the displayed score by 100 and selid < 0 raises it. The value is always
	 * clamped to 100–1000.
	 */
	private static final void adjustEnergy(short[] paras, int pid, int selid)
	{
	
		if (selid > 0)
		{
	
			GameCanvas.displayedScore -= 100;
			if (GameCanvas.displayedScore < 100)
			{
	
				GameCanvas.displayedScore = 100;
			}
		}
		else if (selid < 0)
		{
	
			GameCanvas.displayedScore += 100;
			if (GameCanvas.displayedScore > 1000)
			{
	
				GameCanvas.displayedScore = 1000;
			}
		}
	}
	
	private static final void handleSelect(short[] paras)
	{
	
		// In menu 1, these stage and index combinations stop the music and set soundEnabled before
		// the entry's action runs.
		if ((menuType == 1) && (((GameCanvas.hintStage == 0) && (selectedIndex == 5)) || ((GameCanvas.hintStage == 8) && (selectedIndex <= 1))))
		{
	
			paused = false;
			soundEnabled = true;
			stopMusic();
		}
		int base = 2 + (paras[1] * 3);
	
		// A negative action or target mode means that entry has none.
		if (paras[base + 2] >= 0)
		{
	
			applyAction(paras[base + 2]);
		}
		switch (menuType)
		{
	
		case 0:
			if (GameCanvas.hintStage == 2)
			{
	
				nextState = 8;
			}
	
			if ((GameCanvas.hintStage == 1) && (base + 1 >= 0) && (paras[base + 1] >= 0))
			{
	
				setMode((byte)paras[base + 1]);
			}
			return;
	
		case 1:
			paused2 = false;
			if (((GameCanvas.hintStage != 8) || ((GameCanvas.hintStage == 8) && (selectedIndex != 1))) && (base + 1 >= 0) && (paras[base + 1] >= 0))
			{
	
				setMode((byte)paras[base + 1]);
			}
			paused2 = true;
			return;
	
		case 2:
			// In stage 0, entry 6 of menu 2 runs checkAllUnlocked instead of switching mode, but
			// only until loaded is set.
			if ((GameCanvas.hintStage == 0) && (selectedIndex == 6) && !loaded)
			{
	
				checkAllUnlocked();
				return;
			}
	
			if ((base + 1 >= 0) && (paras[base + 1] >= 0))
			{
	
				setMode((byte)paras[base + 1]);
			}
			break;
		}
	}
	
	private static final void enterLevel(short[] paras)
	{
	
		paused2 = false;
		paused = false;
		soundEnabled = true;
		stopMusic();
		int base = 2 + (paras[1] * 3);
	
		clearPanels();
		// Stage 1 stores the selection in OKKEY; stage 2 stores it as the difficulty and clears
		// isResume.
		if (GameCanvas.hintStage == 1)
		{
	
			choice = 1;
			petKind = 3;
			OKKEY = (byte)selectedIndex;
		}
		else if (GameCanvas.hintStage == 2)
		{
	
			choice = (byte)0;
			GameCanvas.difficulty = (byte)selectedIndex;
			isResume = false;
		}
	
		if ((base + 1 >= 0) && (paras[base + 1] >= 0))
		{
	
			setMode((byte)paras[base + 1]);
		}
		paused2 = true;
	}
	
	private static final void saveLevelChoice(short[] paras)
	{
	
		// Stage 20 ignores this selection.
		if (GameCanvas.hintStage == 20)
		{
	
			return;
		}
		leaveMenu();
		paused2 = false;
		petKind2 = (byte)selectedIndex;
		defaultStateId = petKind2;
		GameCanvas.initLevel();
		paused2 = true;
	}
	
	private static final void confirmLevelSelect(short[] paras)
	{
	
		leaveMenu();
	
		// While running is true, a change of bank reloads only text page 7. After the first pass,
		// running is false and a change reloads every page behind a progress display. paused2
		// stays false during this so the draw methods skip painting.
		if (running || (selectedIndex != GameCanvas.bankIndex))
		{
	
			paused2 = false;
	
			if (running && (selectedIndex != GameCanvas.bankIndex))
			{
	
				GameCanvas.bankIndex = (byte)selectedIndex;
				GameCanvas.initTextTables();
				GameCanvas.loadTextPage(7);
			}
			else if (selectedIndex != GameCanvas.bankIndex)
			{
	
				GameCanvas.bankIndex = (byte)selectedIndex;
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
	
			GameCanvas.bankIndex = (byte)selectedIndex;
			running = false;
			paused2 = true;
		}
	
		if (menuType == 0)
		{
	
			setMode((byte)1);
		}
		else if (menuType == 1)
		{
	
			setMode((byte)3);
		}
	
		refreshMenu();
	}
	
	private static final void openOverview(short[] paras)
	{
	
		GameCanvas.handleSelection();
	}
	
	private static final void startGame(short[] paras)
	{
	
		paused2 = false;
		// The displayed score is copied before both resets run.
		storedScore = GameCanvas.displayedScore;
		GameCanvas.resetState();
		resetState();
		GameCanvas.layoutReady = false;
		nextState = 9;
		paused2 = true;
	}
	
	/**
	 * Places the text clip below or over the panel and resets the scroll to the top. The clip is
	 * 190 px wide (240 minus 25 px each side). The visible line count is clipHeight / digitWidth,
	 * so digitWidth must be non-zero.
	 */
	public static final void recomputeLayout()
	{
	
		if (belowPanel)
		{
	
			textTop = panelTop + panelHeight;
		}
		else
		{
	
			textTop = panelTop;
		}
		clipX = 25;
		clipY = textTop;
		clipWidth = 240 - (2 * clipX);
		clipHeight = bottomY - clipY;
		evilVectorLevel = clipHeight / digitWidth;
		totalLines = GameCanvas.countWrappedLines(level, clipWidth);
	
		if ((menuType == 1) && (GameCanvas.hintStage == 5))
		{
	
			// The stage 5 screen in menu 1 draws header rows above the body, which starts at line
			// 5, so those rows count toward scrolling.
			totalLines += 5;
		}
		scrollLine = evilVectorLevel;
		showTopArrow = false;
		if (totalLines <= evilVectorLevel)
		{
	
			showBottomArrow = false;
			return;
		}
	
		showBottomArrow = true;
	}
	
	/**
	 * Each draw method paints only while paused2 is true. Layout code clears it while fields are
	 * recomputed and sets it again afterwards.
	 */
	private static final void drawListPanel(Graphics g, short[] cfg)
	{
	
		if (paused2)
		{
	
			g.setClip(0, 0, 240, 299);
	
			cursor2 .draw(g);
	
			if (showTopArrow)
			{
	
				topArrow .draw(g);
			}
	
			if (showBottomArrow)
			{
	
				bottomHud .draw(g);
			}
	
			g.setClip(clipX, clipY, clipWidth, clipHeight);
	
			if ((menuType == 1) && (GameCanvas.hintStage == 5))
			{
	
				GameCanvas.drawString(g, "CRASH BOOM BANG", 120, textTop, 17);
				GameCanvas.drawWrapped(g, 80, clipX, textTop + (2 * digitWidth), clipWidth, clipHeight - (2 * digitWidth), 0, 17);
				GameCanvas.drawString(g, "0.4.9", 120, textTop + (3 * digitWidth), 17);
				GameCanvas.drawWrapped(g, level, clipX, textTop + (5 * digitWidth), clipWidth, clipHeight - (5 * digitWidth), 0, 17);
				return;
			}
			GameCanvas.drawWrapped(g, level, clipX, textTop, clipWidth, clipHeight, 0, 17);
		}
	}
	
	private static final void drawZoomPanel(Graphics g, short[] cfg)
	{
	
		if (paused2)
		{
	
			g.setClip(0, 0, 240, 299);
	
			if (((menuType == 1) && (GameCanvas.hintStage == 7)) || ((menuType == 2) && (GameCanvas.hintStage == 3)))
			{
	
				GameCanvas.drawWrapped(g, level, 0, panelTop, 240, 299, 0, 17);
				g.drawImage(zoomImage, 120, (3 * panelTop) + (fontHeight * GameCanvas.countWrappedLines(91, 240)), 17);
				return;
			}
			GameCanvas.drawWrapped(g, level, 0, panelTop, 240, 299, 0, 17);
		}
	}
	
	private static final void drawHeader(Graphics g, short[] cfg)
	{
	
		if (paused2)
		{
	
			g.setClip(0, 0, 240, 299);
			GameCanvas.drawWrapped(g, 64, 0, 157 + panelTop, 240, 142, 0, 17);
			drawNumber(g, displayValue, 120, 157 + (2 * panelTop) + fontHeight, 17, 0);
		}
	}
	
	private static final void openLevelList(short[] paras)
	{
	
		paused2 = false;
		uiActive = false;
		setPaused(true);
		setFlags(true, false, true);
	
		if ((menuType == 1) && (GameCanvas.hintStage == 9))
		{
	
			setFrozen(true);
		}
		else
		{
	
			setFrozen(false);
		}
	
		if ((((menuType == 1) && (GameCanvas.hintStage != 20)) && (GameCanvas.hintStage != 9)) || (menuType == 2))
		{
	
			belowPanel = false;
			level = paras[2];
			panelTop = 108;
		}
		else if ((menuType == 1) && ((GameCanvas.hintStage == 20) || (GameCanvas.hintStage == 9)))
		{
	
			belowPanel = true;
	
			if (hasExtraPage[selectedIndex] && (GameCanvas.hintStage == 9))
			{
	
				level = currentValue + 2;
			}
			else
			{
	
				level = currentValue + 1;
			}
		}
		recomputeLayout();
		updateHud();
		if (cursor2 == null)
		{
	
			cursor2 = Actor.obtainWithState(6, 1536 + 6, 0, 0, 0);
		}
		cursor2 .setPosition(120, 77);
		paused2 = true;
	}
	
	private static final void layoutLevelList(short[] paras)
	{
	
		paused2 = false;
		setFlags(false, false, false);
	
		if (((menuType == 1) && (GameCanvas.hintStage == 7)) || ((menuType == 2) && (GameCanvas.hintStage == 3)))
		{
	
			uiActive = false;
			setPaused(false);
	
			if (zoomImage != null)
			{
	
				zoomImage = null;
			}
	
			try
			{
	
				zoomImage = Image.createImage("/z.png");
			}
			catch (IOException ex){}
	
			level = paras[(paras[1] * 3) + 2];
			digitCount = GameCanvas.countWrappedLines(level, 240);
			// Splits the free height (bottomY minus image, text lines and 4 px between lines) into
			// four gaps. panelTop is one gap, and drawZoomPanel places the image 3 gaps down.
			panelTop = (bottomY - zoomImage.getHeight() - (fontHeight * digitCount) - (4 * (digitCount - 1))) / 4;
		}
		else
		{
	
			uiActive = true;
	
			if ((menuType == 2) && (GameCanvas.hintStage == 2))
			{
	
				setPaused(false);
			}
			else
			{
	
				setPaused(true);
			}
	
			level = paras[(paras[1] * 3) + 2];
			digitCount = GameCanvas.countWrappedLines(level, 240);
	
			// Centres the text lines, using digitWidth as the line height, in the area between y =
			// 157 and bottomY.
			panelTop = 157 + ((bottomY - 157 - (digitWidth * digitCount) + 4) / 2);
		}
		paused2 = true;
	}
	
	private static final void layoutPanel(short[] paras)
	{
	
		paused2 = false;
		uiActive = true;
		setFrozen(false);
		setPaused(true);
		setFlags(false, false, false);
		loadImageSet(0);
		panelTop = (bottomY - 157 - fontHeight - itemHeight) / 4;
		paused2 = true;
	}
	
	/**
	 * scrollLine is the last line currently visible. It stays between evilVectorLevel and
	 * totalLines. Each step moves textTop and the clip by one line. With 5 visible and 8 total
	 * lines, three downward steps reach the end and hide the bottom arrow.
	 */
	public static final void scrollList(short[] paras, int shift, int selid)
	{
	
		if (totalLines > evilVectorLevel)
		{
	
			if (selid > 0)
			{
	
				if (scrollLine < totalLines)
				{
	
					scrollLine++;
	
					if (scrollLine == totalLines)
					{
	
						showBottomArrow = false;
					}
	
					if (scrollLine > evilVectorLevel)
					{
	
						showTopArrow = true;
					}
	
					textTop -= digitWidth;
					clipHeight += digitWidth;
					return;
				}
			}
			else if ((selid < 0) && (scrollLine > evilVectorLevel))
			{
	
				scrollLine--;
	
				if (scrollLine == evilVectorLevel)
				{
	
					showTopArrow = false;
				}
	
				if (scrollLine < totalLines)
				{
	
					showBottomArrow = true;
				}
	
				textTop += digitWidth;
				clipHeight -= digitWidth;
			}
		}
	}
	
	private static final void selectItem(short[] paras)
	{
	
		int base = 2 + (paras[1] * 3);
	
		if (paras[base + 2] >= 0)
		{
	
			applyAction(paras[base + 2]);
		}
	
		if ((base + 1 >= 0) && (paras[base + 1] >= 0))
		{
	
			setMode((byte)paras[base + 1]);
		}
	}
	
	private static final void drawCursor(Graphics g, short[] cfg)
	{
	
		if (paused2)
		{
	
			g.setClip(0, 0, 240, 299);
	
			// Two wrapped lines start at the top padding; any other count is pushed half a line
			// lower.
			if (wrappedLines == 2)
			{
	
				GameCanvas.drawWrapped(g, cfg[2], panelMargin + 9, panelTop + 7, lives - 18, panelHeight - 14, 0, 17);
				return;
			}
	
			GameCanvas.drawWrapped(g, cfg[2], panelMargin + 9, panelTop + 7 + (digitWidth / 2), lives - 18, panelHeight - 14, 0, 17);
		}
	}
	
	/**
	 * The panel keeps an 18 px margin on each side, so lives becomes 204 and the text width is
	 * 186. panelHeight is 34 + 4 lines; with fontHeight 12 that is 82.
	 */
	private static final void layoutWrappedText(short[] paras)
	{
	
		paused2 = false;
		panelMargin = 18;
		panelHeight = 20 + (4 * fontHeight) + 14;
		panelTop = 157 + ((bottomY - 157 - panelHeight) / 2);
		lives = 240 - (2 * panelMargin);
		wrappedLines = GameCanvas.countWrappedLines(paras[2], lives - 18);
		paused2 = true;
	}
	
	/**
	 * id must be 0 or 1, since digitImages has two rows. Slots 0–9 hold digits, 10 the symbol
	 * drawn by drawSymbol, 11 minus and 12 plus. Images are loaded only when slot 0 is empty, but
	 * the set is measured on every call.
	 */
	public static final void loadImageSet(int id)
	{
	
		int iv = 0;
		short[] uv = null;
	
		switch (id)
		{
	
		case 0:
			iv = 6;
			uv = new short[1];
			uv[0] = 2304;
			break;
	
		case 1:
			iv = -1;
			uv = null;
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
	
			digitImages[id][0] = GameCanvas.loadImage((short)25353, (byte)iv, uv);
			digitImages[id][1] = GameCanvas.loadImage((short)25344, (byte)iv, uv);
			digitImages[id][2] = GameCanvas.loadImage((short)25345, (byte)iv, uv);
			digitImages[id][3] = GameCanvas.loadImage((short)25346, (byte)iv, uv);
			digitImages[id][4] = GameCanvas.loadImage((short)25347, (byte)iv, uv);
			digitImages[id][5] = GameCanvas.loadImage((short)25348, (byte)iv, uv);
			digitImages[id][6] = GameCanvas.loadImage((short)25349, (byte)iv, uv);
			digitImages[id][7] = GameCanvas.loadImage((short)25350, (byte)iv, uv);
			digitImages[id][8] = GameCanvas.loadImage((short)25351, (byte)iv, uv);
			digitImages[id][9] = GameCanvas.loadImage((short)25352, (byte)iv, uv);
			digitImages[id][10] = GameCanvas.loadImage((short)25354, (byte)iv, uv);
			digitImages[id][11] = GameCanvas.loadImage((short)25355, (byte)iv, uv);
			digitImages[id][12] = GameCanvas.loadImage((short)25356, (byte)iv, uv);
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
			digitImages = (Image[][])null;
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
			signY += (itemWidth >> 1) - (digitImages[id][11].getHeight() >> 1);
		}
		else if ((anchor & 2) != 0)
		{
	
			anchor2 = Graphics.VCENTER | Graphics.HCENTER;
		}
		else if ((anchor & 32) != 0)
		{
	
			anchor2 = Graphics.BOTTOM | Graphics.HCENTER;
			signY -= (itemWidth >> 1) - (digitImages[id][11].getHeight() >> 1);
		}
	
		if (number < 0)
		{
	
			g.drawImage(digitImages[id][11], startX, signY, anchor2);
			startX += itemWidth;
		}
	
		for (int i = 0; i < length; i++)
		{
	
			// Each character is drawn through drawNumber as a one-digit number, so it always maps
			// to image index 0–9.
			byte current = (byte)Character.digit(s.charAt(i), 10);
			drawNumber(g, current, startX, top, anchor2, id);
			startX += itemWidth;
		}
	}
	
	/**
	 * Each option must be 0–11. An entry with a null path gets an Actor instead of an image. An
	 * exception stops loading the remaining icons, and the error is dropped.
	 */
	private static final void loadImages(byte[] options)
	{
	
		try
		{
	
			flashLine = Image.createImage("/h1.png");
	
			if (options == null)
			{
	
				return;
			}
	
			for (int i = 0; i < options.length; i++)
			{
	
				if (iconPaths[options[i]] != null)
				{
	
					iconImages[options[i]] = Image.createImage(iconPaths[options[i]]);
				}
				else
				{
	
					placeholderActor = Actor.obtainWithState(4, 1024 + 0, 0, 0, 0);
				}
			}
		}
		catch (Exception e){}
	}
	
	public static final void unloadImages(byte[] options)
	{
	
		flashLine = null;
	
		if (options == null)
		{
	
			return;
		}
	
		if (iconImages != null)
		{
	
			for (int i = 0; i < options.length; i++)
			{
	
				if (iconImages[options[i]] != null)
				{
	
					if (iconPaths[options[i]] != null)
					{
	
						iconImages[options[i]] = null;
					}
					else
					{
	
						placeholderActor = releaseActor(placeholderActor);
					}
				}
			}
		}
	}
	
	/**
	 * Only indexes 0–3 load an image; any other index leaves the slot unchanged. Load errors are
	 * dropped.
	 */
	private static final void loadMenuImage(int index, int slot)
	{
	
		try
		{
	
			switch (index)
			{
	
			case 0:
				menuImages[slot] = Image.createImage("/m2.png");
				break;
	
			case 1:
				menuImages[slot] = Image.createImage("/m1.png");
				break;
	
			case 2:
				menuImages[slot] = Image.createImage("/m4.png");
				break;
	
			case 3:
				menuImages[slot] = Image.createImage("/m3.png");
				break;
	
			}
		}
		catch (Exception e){}
	}
}
