/*
 * Runs a portrait 240x320 game canvas as a state machine: update() clears the screen each frame
 * and dispatches on canvasState to startup, logo, staged loading, splash, menus, stage play,
 * prompts or the ending screen. Loaders do one step per frameTick and raise loadStep, so each
 * frame can draw a progress percentage. A stage is decoded from attribute records into actors,
 * grouped into areas whose bounds come from type-53 markers; each play frame then updates the
 * hero, camera, area actors, enemies, UI and effect sprites, sorts the visible ones by Y and draws
 * them. Scripted sequences are lists of definition ids that updateDialog replays against an
 * elapsed-frame counter through runController, which drives sprites, the camera, text and timed
 * key prompts. Progress and a second byte record are kept through readRecord/writeRecord.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameMain extends BaseCanvas
{
	public static Image backImage = null;

	/**
	 * State that was current before the last setState; back actions in prompts and menus return to
	 * it.
	 */
	public static int prevState;

	/**
	 * Reset to zero on every state change by setState.
	 */
	public static int stateTicks;

	/**
	 * Picks the loading sequence runLoading runs while in state 2: 0 for startup assets, 1 for a
	 * return to the main menu, 2 for the in-game menu.
	 */
	static byte nextMode = 0;

	/**
	 * In showTitleMenu, false shows a first confirmation text; after it is confirmed the second
	 * panel with its own actions appears.
	 */
	public static boolean introSeen = false;

	/**
	 * Set when the exit prompt is confirmed; the next showExitConfirm call performs the return and
	 * clears it again.
	 */
	static boolean exitConfirm = false;

	/**
	 * Mode that was active before the last setMode, restored by back actions.
	 */
	private static byte lastMode = 0;

	/**
	 * 0 selects the main-menu branch of runMenu, 1 the in-game menu branch.
	 */
	private static byte mode = 0;

	/**
	 * Index into GameData.menuItems[mode]; runMenu wraps it with a modulo so it stays inside that
	 * row.
	 */
	private static int menuCursor;

	private static int firstMenuFlag;

	/**
	 * Font sprite used for every piece of text on screen; its highlight setting changes how the
	 * next text is drawn.
	 */
	static Sprite cursorSprite = new Sprite();

	/**
	 * Animation shown in the logo state; freeLogo drops it after the startup load starts.
	 */
	static TileMap logoScreen = null;

	static Sprite[] logoSprites = new Sprite[2];

	/**
	 * Percentage drawn by drawLoadingBar; loaders keep it between 0 and 100, which fits a byte.
	 */
	static byte loadStep = 0;

	static TileMap currentScreen = null;

	/**
	 * Chosen lazily in runGame from stageId and cleared by unloadStage so the next stage picks its
	 * own.
	 */
	static Sprite background = null;

	/**
	 * Assigned by placeSprite when the type-0 actor is placed; most play-time code dereferences it
	 * without a null check.
	 */
	static Player hero;

	/**
	 * Flat table of loaded sheets, addressed as slot plus sumPages(page).
	 */
	static Sprite[] sprites = new Sprite[15];

	private static boolean paused = false;

	/**
	 * -1 until the first stage is loaded; runStage and releaseStageSprites use a non-negative
	 * value to know a stage is present.
	 */
	public static int stageId = -1;

	/**
	 * Index of the current area into mapBounds, mapSprites and spriteCounts.
	 */
	public static int subStageId = 0;

	/**
	 * Tile graphics for both map layers, built by loadStoryGraphics before enterStage uses it.
	 */
	public static Sprite storySprite;

	/**
	 * Camera position in fixed-point world units as produced by toFixed; the screen centre lies
	 * 120 across and 160 down from it.
	 */
	public static int cameraX = 0;
	public static int cameraY = 0;
	/**
	 * Target and per-frame velocity are used only while cameraFocus is null.
	 */
	public static int targetCamX = 0;
	public static int targetCamY = 0;
	public static int camVelX = 0;
	public static int camVelY = 0;

	/**
	 * Actor the camera centres on; null lets updateCamera glide toward the target instead.
	 */
	static Actor cameraFocus = null;

	/**
	 * -1 shakes until turned off, a positive value counts down the frames left, 0 stops.
	 */
	public static byte shakeMode = 0;

	public static int shakeOffX = 0;

	public static int shakeOffY = 0;

	public static boolean shaking = false;

	/**
	 * Per area: left, top, right and bottom edges in world pixels, filled from type-53 markers.
	 */
	public static int[][] mapBounds;
	/**
	 * Actors of each area, at most 30 areas of 55 actors each; spriteCounts holds how many entries
	 * of each row are used.
	 */
	public static Actor[][] mapSprites;
	public static byte[] spriteCounts;

	/**
	 * Number of actors decoded by loadRootSprite, also the length indexSprites scans.
	 */
	public static short spriteTotal = 0;

	/**
	 * Maps a definition id (Integer) to its attribute record for script types 56, 57, 58, 59 and
	 * 62.
	 */
	public static Hashtable spriteDefs = new Hashtable();

	/**
	 * One row per sequence: slot 0 holds the trigger definition, later slots hold definition ids
	 * sorted by their start frame attrs[5]; a 0 entry ends the row.
	 */
	public static short[][] actionLists = null;

	/**
	 * Per sequence counter set to 1 when its trigger is stored and decreased by one each time that
	 * sequence starts.
	 */
	public static byte[] actionCounts = null;

	static int visibleCount = 0;

	/**
	 * Actors to draw this frame, rebuilt by updateSprites; the array has 20 slots.
	 */
	static Actor[] visibleSprites = new Actor[20];

	/**
	 * Stage, area and hero position requested by setPending; runStage reads them while loading, -1
	 * meaning none.
	 */
	public static int pendingStage = -1;
	public static int pendingSub = -1;
	public static int pendingX = -1;
	public static int pendingY = -1;

	public static Unit[] enemyList;

	/**
	 * Both enemy arrays are emptied by updateQueues on every frame a sequence is open.
	 */
	public static Unit[] enemyPool = new Unit[10];

	public static boolean enemiesReady = false;

	public static int enemyIndex = -1;

	/**
	 * Transient actors added by addEffect; slots are reused and the array grows by one when full.
	 */
	public static Actor[] effectSprites;

	public static Actor[] uiSprites;

	/**
	 * Presses in the current same-key streak, counted by updateCombo.
	 */
	public static int comboHits;

	/**
	 * Time left in the streak; each counted press restores it to 500 and frameDelta is taken off
	 * every call.
	 */
	public static int comboTimer;

	public static int comboKey;

	public static boolean ready = false;

	public static int scrollIndex = 0;

	public static final int[] menuKeys = {
		16, 17, 16, 5
	};

	static boolean lockFlag = false;

	public static int hudX = 0;

	public static int hudY = 0;

	/**
	 * While true, area actors, enemy queues, UI and effect sprites are drawn but not updated;
	 * setLock sets it while text is shown outside a sequence.
	 */
	static boolean skipUpdate = false;

	static int skipMode = -1;

	/**
	 * State of the key-prompt animation started by setCmd and drawn by updateWheel.
	 */
	public static boolean wheelActive;

	/**
	 * Animation group of the prompt; its idle, success and failure animations start at wheelSlot *
	 * 3.
	 */
	public static int wheelSlot;

	/**
	 * 0 idle, 1 success, 2 failure; updateCmd sets it and updateWheel plays the matching
	 * animation.
	 */
	public static int wheelPhase;

	public static int wheelTicks;

	public static boolean wheelLatched;

	public static int wheelHold;

	public static int wheelHoldTicks;

	public static TileMap wheelScreen;

	public static int wheelOffX;

	public static int wheelOffY;

	/**
	 * True while a scripted sequence runs; it hides the menu button, grows the letterbox bars and
	 * freezes enemies.
	 */
	public static boolean dialogOpen = false;

	/**
	 * Row of actionLists being played, or -1.
	 */
	public static int dialogIndex = -1;

	/**
	 * Slot within that row to run next.
	 */
	public static int dialogStep = 0;

	/**
	 * Frames counted since the sequence began; compared with each definition's start frame in
	 * attrs[5].
	 */
	public static int dialogElapsed = 0;

	/**
	 * While true the elapsed count stops, so later steps wait for text or a key prompt to finish.
	 */
	public static boolean dialogBusy = false;

	/**
	 * Height of the black bars at the top and bottom of the screen, 0 to 40.
	 */
	public static int bannerHeight = 0;

	/**
	 * Copy of a text command's fields 4 to 7: kind, current line, last line and duration.
	 */
	public static short[] dialogCmd = new short[4];

	/**
	 * Current text line, or -1 when no text command is active so updateBanner does nothing.
	 */
	public static int dialogLine = -1;

	public static String dialogText = "";

	/**
	 * Typewriter state: textDone once all characters are shown, textPos characters revealed,
	 * textScroll first wrapped line shown.
	 */
	static boolean textDone = false;

	static int textPos = 0;

	static int textScroll = 0;

	/**
	 * Toast state: toastPos is the expanding box height, toastAnim true while it still grows.
	 */
	static int toastPos = 0;

	static boolean toastAnim = false;

	static String toastText = "";

	static boolean toastOn = false;

	static int countdownTick = 0;

	/**
	 * Speaker names split off by parseText and drawn in their own boxes when not empty.
	 */
	static String leftText = "";

	static String rightText = "";

	/**
	 * Key-prompt command set by setCmd: kind, success and failure definition ids, key, frame
	 * limit, elapsed frames, required press count and presses so far.
	 */
	static short cmdKind = -1;

	static short cmdA = -1;

	static short cmdB = -1;

	static short cmdTarget = -1;

	static short cmdFrames = -1;

	static int cmdElapsed = 0;

	static short cmdCount = -1;

	static int cmdHits = 0;

	/**
	 * Byte record loaded by loadPay, falling back to GameData.defaultPayData when none is stored.
	 */
	private static byte[] payData;

	/**
	 * Progress record of two bytes: [0] zero means no progress, [1] holds the stage to continue
	 * from or -1.
	 */
	public static byte[] saveData;

	public static boolean freshSave = false;

	public static boolean introShown = false;

	static int spareCount = 0;

	/**
	 * One flag per tip line; runCommand shows a tip only while its flag is 0 and then sets it to
	 * 1.
	 */
	static byte[] dialogSeen = {
		1, 1, 1, 1, 1, 1, 1, 1, 1, 1
	};

	public GameMain(MIDlet parent, Display disp)
	{
		super(parent, disp);
	}

	/**
	 * Records prevState and resets stateTicks and frameTick, so the per-frame loaders count their
	 * steps again from the start of the new state.
	 */
	public static void setState(int state)
	{
		prevState = canvasState;
		canvasState = state;
		stateTicks = 0;
		frameTick = 0;
		// Entering the main menu with existing progress puts the cursor on item 1; in every other
		// case it starts at 0.
		if (state == 4 && mode == 0 && !freshSave)
		{
			menuCursor = 1;
		} else
		{
			menuCursor = 0;
		}
	}

	/**
	 * Called once per frame; states 7 and 8 share drawLoadPrompt, which picks its text by state,
	 * and 4 and 9 share runMenu, which branches on mode.
	 */
	void update() throws Exception
	{
		clearScreen();
		switch (canvasState)
		{
			case 0:
				initGame();
				break;
			case 1:
				showLogo();
				break;
			case 2:
				runLoading();
				break;
			case 3:
				runSplash();
				break;
			case 4:
				runMenu();
				break;
			case 5:
				runStage();
				break;
			case 6:
				runGame();
				break;
			case 7:
				drawLoadPrompt();
				break;
			case 8:
				drawLoadPrompt();
				break;
			case 9:
				runMenu();
				break;
			case 10:
				showLoading();
				break;
			case 11:
				showIntroMenu();
				break;
			case 12:
				showTitleMenu();
				break;
			case 13:
				showExitConfirm();
				break;
			case 14:
				showEnding();
				break;
			default:
				break;
		}
	}

	/**
	 * Confirm asks the platform to open a fixed address, then saves both records and exits; the
	 * catch block does the same, so the game exits whether or not the request throws.
	 */
	public static void showIntroMenu()
	{
		sprites[3 + sumPages(0)].draw(gfx, 0, 56, 96, 0);
		int y = 130;
		String text = getText(19);
		cursorSprite.drawText(gfx, text, 120, y, 17);
		 drawButtons(14,15); 
		if (isPressed(18)||isPressed(5)) {
			try {
			MainMidlet.midlet.platformRequest("http://portal.example/more");}
			catch(Exception _e){
		 savePay();
		 saveProgress();
		  	BaseCanvas.exitGame(); 
			}
			 savePay();
		  saveProgress();
		  	BaseCanvas.exitGame();
			}
		else if (isPressed(19)) {
		  // Back restores both the mode and the state that were active before this screen.
		  setMode(lastMode);
		  setState(prevState);
		}
	}

	/**
	 * Two phases keyed by introSeen: first a confirmation text with confirm and back, then a panel
	 * whose confirm opens the address and exits and whose back saves and exits.
	 */
	public static void showTitleMenu()
	{
		sprites[3 + sumPages(0)].draw(gfx, 0, 56, 96, 0);
		if (introSeen) {
			int y = 130;
			String text = getText(18);
			cursorSprite.drawText(gfx, text, 120, y, 17);
			drawButtons(14,5);
				
			if (isPressed(18)||isPressed(5)) {
				try{
				MainMidlet.midlet.platformRequest("http://portal.example/more");
				}catch(Exception _e){
				 savePay();
				  saveProgress();
				  	BaseCanvas.exitGame();
				}
				 savePay();
				  saveProgress();
				  	BaseCanvas.exitGame();
				}
			else if (isPressed(19)) {
				savePay();
				saveProgress();
				BaseCanvas.exitGame();
				}
			}
		if(!introSeen){
			int y = 160;
			String text = getText(17);
			cursorSprite.drawText(gfx, text, 120, y, 17);
			drawButtons(14,15);
			if (isPressed(18)||isPressed(5)) {
				// Only flips the phase; the second panel is drawn from the next frame on.
				introSeen=true;
			}
			else if (isPressed(19))
			{
				setMode(lastMode);
				setState(prevState);
			}
		}
	}

	/**
	 * Two-frame flow: the prompt sets exitConfirm on confirm, and the following call ends the
	 * hero's round, clears the pending stage and starts loading sequence 1.
	 */
	public static void showExitConfirm()
	{
		if (exitConfirm)
		{
			if (hero != null)
			{
				hero.finishRound();
			}
			
		// With stage -1 setPending only stores the values, so no stage load is triggered here.
		setPending(-1, 0, -1, -1);
			setState(2);
			nextMode = 1;
	
			// Cleared so the prompt appears again the next time this state is entered.
			exitConfirm = false;
			}else if (!exitConfirm)
		{
			int y = 160;
			String text = getText(20);
			cursorSprite.drawText(gfx, text, 120, y, 17);
			drawButtons(14,15);
			if (isPressed(18)||isPressed(5)) {
			exitConfirm=true;
			}
			else if (isPressed(19))
			{
				setMode(lastMode);
				setState(prevState);
			}
		}
	}

	/**
	 * Centres the wrapped text vertically: with lines[0] used as the line count, 4 lines of 16
	 * pixels give top = 160 - 64/2 = 128.
	 */
	static void showLoading()
	{
		drawClipped(0, 0, 240, 320, 0);
		cursorSprite.setHighlight(1);
		String text = getText(4);
		short[] lines = cursorSprite.wrapText(text, 220, 320);
		// Number of whole lines that fit in 320 pixels, passed as the line limit.
		int lineHeight = 320 / cursorSprite.lineHeight();
		int top = 160 - cursorSprite.lineHeight() * lines[0] / 2;
		cursorSprite.drawWrapped(gfx, text, lines, 120, top, 0, lineHeight, 3);
		cursorSprite.setHighlight(0);
		drawButtons(- 1, 15);
		if (isPressed(19))
		{
			setMode((byte) 0);
			setState(2);
			nextMode = 1;
		}
	}

	/**
	 * Pins the hero at a fixed screen point each frame; back returns to the main menu through
	 * loading sequence 1, confirm resumes play with the hero reset to action 0 and unfrozen.
	 */
	static void showEnding()
	{
		hero.screenX = 120;
		hero.screenY = 212;
		hero.resetView();
		hero.draw();
		String text = getText(5);
		short[] lines = cursorSprite.wrapText(text, 200, 320);
		cursorSprite.drawWrapped(gfx, text, lines, 120, 106, 0, lines[0], 3);
		drawButtons(14,15);
		if (isPressed(19))
		{
			setState(2);
			nextMode = 1;
		}	else if (isPressed(18))
		{
			setState(6);
			hero.onFacingChange(true);
			hero.changeAction(0);
			hero.frozen = false;
		}
	}

	/**
	 * Remembers the previous mode for back actions; firstMenuFlag becomes 1 only for the main menu
	 * with existing progress.
	 */
	public static void setMode(byte newMode)
	{
		lastMode = mode;
		mode = newMode;
		if (newMode == 0 && !freshSave)
		{
			firstMenuFlag = 1;
		} else
		{
			firstMenuFlag = 0;
		}
	}

	/**
	 * Draws the row of GameData.menuItems for the current mode and handles up, down, confirm and
	 * back; menu item ids are also the text ids.
	 */
	public static void runMenu()
	{
		switch (mode)
		{
			case 0:
				sprites[0 + sumPages(7)].draw(gfx, 0, 0, 0, 0);
				int y = 210;
				for (int i = 0; i < GameData.menuItems[0].length; i++)
				{
					// Without progress the continue entry (id 1) is not drawn at all.
					if (freshSave && GameData.menuItems[0][i] == 1)
					{
						continue;
					}
					// Entry 16 is highlighted in every frame, the others only under the cursor.
					if (i != menuCursor && GameData.menuItems[0][i] != 16)
					{
						cursorSprite.setHighlight(0);
					} else
					{
						cursorSprite.setHighlight(1);
					}
					String text = getText(GameData.menuItems[0][i]);
					cursorSprite.drawText(gfx, text, 120, y, 17);
					y += cursorSprite.lineHeight();
					if (cursorSprite.getHighlight() != 0)
					{
						cursorSprite.setHighlight(0);
					}
				}
				if (isPressed(1))
				{
					menuCursor--;
					// Wraps around: at cursor 0 with 5 entries, up gives (-1 + 5) % 5 = 4.
					menuCursor = (menuCursor + GameData.menuItems[mode].length) % GameData.menuItems[mode].length;
					// Landing on the hidden continue entry moves one step further in the same
					// direction.
					if (freshSave && GameData.menuItems[0][menuCursor] == 1)
					{
						menuCursor--;
						break;
					}
				} else if (isPressed(2))
				{
					menuCursor++;
					menuCursor = (menuCursor + GameData.menuItems[mode].length) % GameData.menuItems[mode].length;
					if (freshSave && GameData.menuItems[0][menuCursor] == 1)
					{
						menuCursor++;
						break;
					}
				} else if (isPressed(5) || isPressed(18))
				{
					switch (GameData.menuItems[mode][menuCursor])
					{
						case 0:
							// New game wipes progress and loads stage 0, area 0, with the hero at
							// its placed position.
							resetSave();
							setPending(0, 0, -1, -1);
							setState(5);
							break;
						case 1:
							// Continue loads the stored stage, or stage 0 when none was stored.
							if (saveData[1] == -1)
							{
								setPending(0, 0, -1, -1);
							} else
							{
								setPending(saveData[1], 0, -1, -1);
							}
							
							setState(5);
							break;
						case 3:
							setState(7);
							setMode((byte) 0);
							break;
						case 4:
							setState(8);
							setMode((byte) 0);
							break;
						case 5:
							setState(12);
							break;
						case 16:
							setState(11);
							setMode((byte) 0);
							break;
						default:
							break;
					}
				}
				break;
			case 1:
				// In-game menu; entries are spaced by measure(2) rather than the line height.
				onIdle();
				y = 80;
				for (int i = 0; i < GameData.menuItems[1].length; i++)
				{
					if (i == menuCursor)
					{
						cursorSprite.setHighlight(1);
					} else
					{
						cursorSprite.setHighlight(0);
					}
					String text = getText(GameData.menuItems[1][i]);
					cursorSprite.drawText(gfx, text, 120, y, 17);
					y += cursorSprite.measure(2);
					if (cursorSprite.getHighlight() != 0)
					{
						cursorSprite.setHighlight(0);
					}
				}
				if (isPressed(1))
				{
					menuCursor--;
				} else if (isPressed(2))
				{
					menuCursor++;
				} else if (isPressed(18) || isPressed(5))
				{
					switch (GameData.menuItems[mode][menuCursor])
					{
						case 1:
							{
								// Resuming drops the menu images and reloads the stage's effect
								// palette before play continues.
								releaseImages();
								loadEffects("/14", 6, GameData.stagePalettes[stageId]);
								setState(6);
							}
							break;
						case 3:
							setMode((byte) 1);
							setState(7);
							break;
						case 4:
							setMode((byte) 1);
							setState(8);
							break;
						case 9:
							setMode((byte) 1);
							setState(13);
							break;
						default:
							break;
					}
				} else if (isPressed(19))
				{
					releaseImages();
					loadEffects("/14", 6, GameData.stagePalettes[stageId]);
					setState(6);
				}
				// Wrapping is done after input here, so the cursor can be out of range only
				// between the key press and this line.
				menuCursor = (menuCursor + GameData.menuItems[mode].length) % GameData.menuItems[mode].length;
				break;
			default:
				break;
		}
	}

	/**
	 * Fills a rectangle in the given colour and restores the previous drawing colour so callers'
	 * colours are unaffected.
	 */
	static void drawClipped(int x, int y, int w, int h, int color)
	{
		int savedColor = BaseCanvas.getColor();
		BaseCanvas.setColor(color);
		BaseCanvas.fillRect(x, y, w, h);
		BaseCanvas.setColor(savedColor);
	}

	public static void onIdle()
	{
	}

	public static void clearScreen()
	{
		clearArea(0);
	}

	/**
	 * Fills the whole 240x320 screen with the given colour.
	 */
	public static void clearArea(int level)
	{
		drawClipped(0, 0, 240, 320, level);
	}

	/**
	 * Startup: both records are read first so freshSave is known before any menu, then backdrop,
	 * sheet, font, palette and the two logo sprites are loaded and play moves to the logo state.
	 */
	static void initGame()
	{
		logoScreen = new TileMap();
		loadPay();
		loadProgress();
		loadBackdrop("/0");
		try
		{
			// A failure loading this sheet is printed and startup continues.
			loadSheet("/1", 0, 1);
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
		cursorSprite.loadFont("/15");
		cursorSprite.setPalette(GameData.fontPalette);
		cursorSprite.setHighlight(0);
		loadPalette("/14", 7);
		loadFrames("/16");
		logoSprites[0] = new Sprite();
		logoSprites[0].load(readBytes(0), 0);
		logoSprites[0].setBounds(0, 0, -1, -1);
		logoSprites[0].prepare();
		logoScreen.setSprite(logoSprites[0]);
		logoSprites[1] = new Sprite();
		logoSprites[1].load(readBytes(1), 0);
		logoSprites[1].setBounds(0, 0, -1, -1);
		logoSprites[1].prepare();
		flushLoads();
		setState(1);
	}

	/**
	 * For the first 20 frames the static logo is drawn and the animation offset is moved up by 20;
	 * on frame 20 animation 0 is started once, and after that it plays until done, which starts
	 * loading sequence 0.
	 */
	static void showLogo()
	{
		if (logoScreen == null)
		{
			BaseCanvas.check(true, "logo can't display!!!!!!!!!!!");
		}
		if (frameTick <= 20)
		{
			logoSprites[1].draw(gfx, 0, 120, 0, 0);
			logoSprites[0].drawAt(gfx, 2, 120 - logoSprites[0].getFrameWidth(2) / 2, 140, 0);
			logoScreen.move(0, - 20);
			if (frameTick == 20)
			{
				logoScreen.play(0, 1);
			}
		} else
		{
			logoScreen.update();
			logoScreen.draw();
			if (logoScreen.isDone())
			{
				setState(2);
				nextMode = 0;
			}
		}
		if (logoScreen != null)
		{
		}
	}

	/**
	 * Draws soft-key labels at the bottom corners: the left label only for 14, the right one for
	 * 15 or a different label for 5, and none for -1; the font highlight is restored afterwards.
	 */
	static void drawButtons(int cursorID, int s1delta)
	{
	int 	highlight =cursorSprite.getHighlight();
		cursorSprite. 	setHighlight(0);
		if (cursorID != - 1&&cursorID==14)
		{
		  cursorSprite.drawText(gfx, "确定", 20, 305, 3);
		}
		
		if(s1delta != - 1) {
			if(s1delta== 15) {
		  cursorSprite.drawText(gfx, "返回", 220, 305, 3);
		 }else if(s1delta== 5) {
		  cursorSprite.drawText(gfx, "退出", 220, 305, 3);		 
		 }
		}
				cursorSprite.setHighlight(highlight);
	}

	/**
	 * Startup loader, one step per frame: loadStep goes 1, then +10 on each of frames 2 to 10 (11,
	 * 21 … 91), 100 on frame 11, and frame 12 enters the splash state.
	 */
	static void loadStepA()
	{
		 if(frameTick==1) {
				// The logo is no longer needed once loading has begun.
				freeLogo();
				loadStep =  (byte)1;
				loadFrames("/3");
			}
		 else if(frameTick==2) {
				// Slots 0 to 3 of the sheet read next are placed after page 0, at offset
				// GameData.pageSizes[0], which equals sumPages(0).
				loadSprite(0, GameData.pageSizes[0]);
				loadStep += 10;
			}
		 else if(frameTick==3) {
				loadStep += 10;
			}
		 else if(frameTick==4) {
				loadSprite(1, GameData.pageSizes[0]);
				loadStep += 10;
			}
		 else if(frameTick==5) {
				loadSprite(2, GameData.pageSizes[0]);
				loadStep += 10;
			}
		 else if(frameTick==6) {
				loadSprite(3, GameData.pageSizes[0]);
				loadStep += 10;
			}
		 else if(frameTick==7) {
				loadStep += 10;
			}
		 else if(frameTick==8) {
				flushLoads();
				loadStep += 10;
			}
		 else if(frameTick==9) {
				loadFrames("/10");
				loadStep += 10;
			}
		 else if(frameTick==10) {
				// The menu background, later drawn from sprites[0 + sumPages(7)] by the splash and
				// main menu.
				loadSprite(0, sumPages(7));
				loadStep += 10;
			}
		 else if(frameTick==11) {
				loadStep = 100;
			}
		 else if(frameTick==12) {
				setMode((byte) 0);
				loadStep =  (byte)0;
				currentScreen = null;
				setState(3);
			}
	}

	/**
	 * Loader for a return to the main menu: drops the stage, adopts the pending stage, then
	 * reloads the menu background and slot 3 of page 0 used by the title and intro screens.
	 */
	static void loadStepB()
	{
		 if(frameTick==1) {
				unloadStage();
				loadStep =  (byte)1;
			}
		 else if(frameTick==2) {
				// After showExitConfirm the pending stage is -1, so stageId goes back to no stage.
				stageId = pendingStage;
				subStageId = pendingSub;
				loadStep = 25;
			}
		 else if(frameTick==3) {
				loadPalette("/14", 7);
				loadStep = 50;
			}
		 else if(frameTick==4) {
				loadFrames("/10");
				loadSprite(0, sumPages(7));
				flushLoads();
				loadFrames("/3");
				loadSprite(3, GameData.pageSizes[0]);
				flushLoads();
				loadStep = 100;
			}
		 else if(frameTick==5) {
				setMode((byte) 0);
				loadStep =  (byte)0;
				currentScreen = null;
				setState(4);
			}
	}

	/**
	 * Loader for the in-game menu: drops images and reloads the palette, then enters state 9 in
	 * mode 1 on frame 4.
	 */
	static void loadStepC()
	{
		 if(frameTick==1) {
				releaseImages();
				loadStep = 30;
			}
		 else if(frameTick==2) {
				loadPalette("/14", 7);
				loadStep = 60;
			}
		 else if(frameTick==3) {
				loadStep = 100;
			}
		 else if(frameTick==4) {
				setMode((byte) 1);
				loadStep =  (byte)0;
				currentScreen = null;
				setState(9);
			}
	}

	/**
	 * Only values 0, 1 and 2 of nextMode start a sequence; any other value just draws the bar.
	 */
	static void runLoading()
	{
		drawLoadingBar();
		if (nextMode == 0)
		{
			loadStepA();
		} else if (nextMode == 1)
		{
			loadStepB();
		} else if (nextMode == 2)
		{
			loadStepC();
		}
	}

	/**
	 * The rectangle stays all zero apart from the offsets, so the percentage is centred at (120,
	 * 280).
	 */
	static void drawLoadingBar()
	{
		clearScreen();
		if (currentScreen == null)
		{
		}
		int[] rect = new int[4];
		rect[0] += 120;
		rect[1] += 280;
		String text = "" + loadStep + "%";
		cursorSprite.drawText(gfx, text, rect[0] + rect[2] / 2, rect[1] + rect[3] / 2, 3);
		BaseCanvas.log("loading step==" + loadStep);
	}

	/**
	 * Any key goes to the main menu; the prompt blinks, shown on 3 frames of every 6.
	 */
	static void runSplash()
	{
		if (pollKey() != - 1)
		{
			setState(4);
		}
		sprites[0 + sumPages(7)].draw(gfx, 0, 0, 0, 0);
		if (frameTick % 6 < 3)
		{
			String text = getText(8);
			cursorSprite.drawText(gfx, text, 120, 290, 17);
		}
	}

	/**
	 * Stage loader, one step per frame over 18 frames; loadStep reaches 100 on frame 17 and frame
	 * 18 starts play.
	 */
	static void runStage()
	{
		drawLoadingBar();
		 // Resets the menu sprites' frames and unloads the previous stage before any new resources
		 // are read.
		 if(frameTick==1) {
				if (hero != null)
				{
					hero.finishRound();
				}
				setSpriteFrame(0, 0, sumPages(7));
				setSpriteFrame(3, 0, sumPages(0));
				if (stageId >= 0)
				{
					unloadStage();
				}
				loadStep =  (byte)1;
			}
		 else if(frameTick==2) {
				// onReset is called only when a stage was loaded before.
				if (stageId != -1)
				{
					onReset();
				}
				stageId = pendingStage;
				subStageId = pendingSub;
				loadStep += 2;
			}
		 else if(frameTick==3) {
				loadFrames(GameData.stageFrameFiles[stageId]);
				loadStep += 2;
			}
		 else if(frameTick==4) {
				// Even stages take their main sheet from page 1, odd stages from page 2.
				loadSprite(GameData.stageSpriteSlots[stageId], sumPages(stageId % 2 == 0 ? 1 : 2));
				loadStep += 2;
			}
		 else if(frameTick==5) {
				flushLoads();
				loadStep += 2;
			}
		 else if(frameTick==6) {
				loadFrames(GameData.stageExtraFiles[stageId]);
				loadStep += 2;
			}
		 else if(frameTick==7) {
				// -1 in GameData.stageExtraSlots means the stage has no extra sprite sheet.
				if (GameData.stageExtraSlots[stageId] != - 1)
				{
					loadSprite(GameData.stageExtraSlots[stageId], sumPages(GameData.stageExtraPages[stageId]));
				}
				loadStep += 2;
			}
		 else if(frameTick==8) {
				flushLoads();
				loadStep += 2;
			}
		 else if(frameTick==9) {
				// Only even stages load the object sheet into page 6, and only they raise loadStep
				// on frames 9 to 11; frame 12 sets 90 either way.
				if (stageId % 2 == 0)
				 {
					loadFrames("/9");
					loadStep += 2;
				}
			}
		 else if(frameTick==10) {
				if (stageId % 2 == 0)
				 {
					loadSprite(0, sumPages(6));
					loadStep += 2;
				}
			}
		 else if(frameTick==11) {
				if (stageId % 2 == 0)
				 {
					flushLoads();
					loadStep += 2;
				}
			}
		 else if(frameTick==12) {
				loadStoryGraphics();
				loadStep = 90;
			}
		 else if(frameTick==13) {
				// Builds both map layers and all actors, which also assigns hero through
				// placeSprite.
				enterStage();
				loadStep = 92;
			}
		 else if(frameTick==14) {
				loadEffects("/14", 6, GameData.stagePalettes[stageId]);
				loadStep = 93;
			}
		 else if(frameTick==15) {
				loadStep = 95;
			}
		 else if(frameTick==16) {
				// A positive pending position overrides where the hero was placed by the map.
				if (pendingX > 0 && pendingY > 0)
				{
					subStageId = pendingSub;
					hero.posX = toFixed(pendingX);
					hero.posY = toFixed(pendingY);
				}
				// These stages start in their last area instead of the pending one.
				if (stageId == 5 || stageId == 1 || stageId == 3)
				{
					subStageId = mapBounds.length - 1;
				}
				loadStep = 97;
			}
		 else if(frameTick==17) {
				// Focus is set after loading so the first play frame centres on the hero.
				cameraFocus = hero;
				onInit();
				if (hero != null)
				{
					hero.finishRound();
				}
				loadStep = 100;
			}
		 else if(frameTick==18) {
				setState(6);
				loadStep =  (byte)0;
				currentScreen = null;
			}
	}

	/**
	 * Steps each logo sprite through every frame index via freeSpriteSlot, then drops both logo
	 * sprites and the logo animation.
	 */
	static void freeLogo()
	{
		if (logoScreen != null)
		{
			logoScreen = null;
		}
		if (logoSprites[0] != null)
		{
			int count = logoSprites[0].getFrameCount();
			for (int i = 0; i < count; i++)
			{
				freeSpriteSlot(0, i);
			}
		}
		freeSlot(0);
		if (logoSprites[1] != null)
		{
			int count = logoSprites[1].getFrameCount();
			for (int i = 0; i < count; i++)
			{
				freeSpriteSlot(1, i);
			}
		}
		freeSlot(1);
	}

	public static void freeSlot(int slot)
	{
		if (logoSprites[slot] != null)
		{
			logoSprites[slot] = null;
		}
	}

	public static void freeSpriteSlot(int slot, int frame)
	{
		if (logoSprites[slot] != null)
		{
			logoSprites[slot].setFrame(frame);
		}
	}

	/**
	 * Resets frame 0 on the sheets that runStage loaded for the current stage; nothing happens
	 * when no stage is loaded.
	 */
	static void releaseStageSprites()
	{
		if (stageId >= 0)
		{
			setSpriteFrame(GameData.stageSpriteSlots[stageId], 0, sumPages(1));
			if (GameData.stageExtraSlots[stageId] != -1)
			{
				setSpriteFrame(GameData.stageExtraSlots[stageId], 0, sumPages(GameData.stageExtraPages[stageId]));
			}
			if (stageId % 2 == 0)
			{
				setSpriteFrame(0, 0, sumPages(6));
			}
		}
	}

	/**
	 * Drops the map layers, area tables, transient actors, images, camera focus, hero and all
	 * script state, then runs the garbage collector and pauses 3 ms.
	 */
	static void unloadStage()
	{
		releaseStageSprites();
		TileMap.clearLayer(0);
		TileMap.clearLayer(1);
		background = null;
		spriteTotal = 0;
		if (mapSprites != null)
		{
			mapSprites = null;
		}
		if (spriteCounts != null)
		{
			spriteCounts = null;
		}
		if (mapBounds != null)
		{
			mapBounds = null;
		}
		if (effectSprites != null)
		{
			effectSprites = null;
		}
		if (uiSprites != null)
		{
			uiSprites = null;
		}
		BaseCanvas.releaseImages();
		if (cameraFocus != null)
		{
			cameraFocus = null;
		}
		if (hero != null)
		{
			hero = null;
		}
		// Also clears spriteDefs and the sequence lists, so definitions never carry over to the
		// next stage.
		resetDialogVars();
		BaseCanvas.runGc();
		try
		{
			Thread.sleep(3);
		} catch (Exception ex)
		{
		}
	}

	/**
	 * Builds the sheet from resource number slot with full bounds and stores it at sprites[slot +
	 * offset], replacing any earlier sheet there.
	 */
	public static void loadSprite(int slot, int offset)
	{
		sprites[slot + offset] = new Sprite();
		sprites[slot + offset].load(readBytes(slot), 0);
		sprites[slot + offset].setBounds(0, 0, -1, -1);
		sprites[slot + offset].prepare();
	}

	/**
	 * Inclusive prefix sum of GameData.pageSizes up to page upTo; with sizes {4, 3, 2},
	 * sumPages(0) is 4 and sumPages(1) is 7.
	 */
	public static int sumPages(int upTo)
	{
		int total = 0;
		for (int i = 0; i <= upTo; i++)
		{
			total += GameData.pageSizes[i];
		}
		return total;
	}

	public static void setSpriteFrame(int slot, int frame, int offset)
	{
		if (sprites[slot + offset] != null)
		{
			sprites[slot + offset].setFrame(frame);
		}
	}

	/**
	 * While paused, any key unpauses and clears input; the first text line is drawn centred near
	 * mid-screen and the rest below it.
	 */
	static void drawPause()
	{
		if (paused)
		{
			if (pollKey() != - 1)
			{
				paused = false;
				resetInput();
			}
			String text = "游戏已暂停\n请按任意键继续游戏";
			short[] lines = cursorSprite.wrapText(text, 200, 320);
			int x = 120;
			int left = 160 - (cursorSprite.measure(2) >> 1);
			cursorSprite.drawWrapped(gfx, text, lines, x, left, 0, 1, 17);
			cursorSprite.drawWrapped(gfx, text, lines, x, left + cursorSprite.measure(1), 1, lines[0] - 1, 17);
		}
	}

	/**
	 * The canvas is paused whenever it is hidden, and runGame skips all updates until a key is
	 * pressed.
	 */
	public void hideNotify()
	{
		super.hideNotify();
		paused = true;
	}

	/**
	 * One play frame; shake is updated before sprites because updateCamera, called from
	 * updateSprites, adds the shake offset.
	 */
	public static void runGame()
	{
		drawPause();
		if (paused)
		{
			return ;
		}
		if (dialogOpen)
		{
			updateDialog();
		}
		updateShake();
		updateSprites();
		// The background sheet depends on the stage pair: 0-1 page 4, 2-3 page 5, 4-5 page 3.
		if (background == null)
		{
			if (stageId == 0 || stageId == 1)
			{
				background = sprites[0 + sumPages(4)];
			} else if (stageId == 2 || stageId == 3)
			{
				background = sprites[0 + sumPages(5)];
			} else if (stageId == 4 || stageId == 5)
			{
				background = sprites[0 + sumPages(3)];
			}
		}
		// Each stage pair has its own fill colour behind the background.
		if (stageId == 0 || stageId == 1)
		{
			setColor(4348630);
			BaseCanvas.fillRect(0, 0, 240, 320);
		} else if (stageId == 2 || stageId == 3)
		{
			setColor(7584511);
			BaseCanvas.fillRect(0, 0, 240, 320);
		} else if (stageId == 4 || stageId == 5)
		{
			setColor(14285566);
			BaseCanvas.fillRect(0, 0, 240, 320);
		}
		if (background != null)
		{
		if (stageId == 4 || stageId == 5)
		{
		background.draw(gfx, 0, 0, 0, 0);
		}else{
			background.draw(gfx, 0, 0, 17, 0);			
		}
		}
		// Layer 1 goes under the actors; its offset was set by updateCamera during updateSprites.
		TileMap.drawLayer(gfx, 1);
		drawVisible();
		drawHud();
		updateUi();
		if (wheelActive)
		{
			updateWheel();
		}
		updateBanner();
		// Back opens the in-game menu through loading sequence 2, but not while a sequence is
		// open.
		if (!dialogOpen&&isPressed(19))
		{
			setState(2);
			nextMode = 2;
			introShown = false;
		}
		// Confirm closes a toast before it is drawn in the same frame.
		if (isPressed(18)||isPressed(5))
		{
		 hideToast();
		}
		drawToast();
	}

	/**
	 * Layer 0 is built from resources 2 and 3 and layer 1 from 4, 5 and 6 of the stage's map file.
	 */
	private static void loadStageBg()
	{
		loadFrames(GameData.stageMapFiles[stageId]);
		loadLayer(2, 0, storySprite, -1, true);
		loadLayer(4, 1, storySprite, -1, false);
		flushLoads();
	}

	// reads two (or three) consecutive resources and builds the given map layer from them
	private static void loadLayer(int fileIndex, int layer, Sprite tiles, int param, boolean noExtra)
	{
		byte[] first = readBytes(fileIndex);
		byte[] second = readBytes(fileIndex + 1);
		byte[] third = null;
		if (!noExtra)
		{
			third = readBytes(fileIndex + 2);
		}
		// The second resource is passed ahead of the first in createLayer's argument list.
		TileMap.createLayer(layer, second, first, third, tiles, param, 16, 0, 0);
	}

	/**
	 * Loads the stage's tile sheet from the first entry of GameData.stageResourceIds and collects
	 * garbage afterwards.
	 */
	static void loadStoryGraphics()
	{
		loadFrames("/2");
		storySprite = new Sprite();
		storySprite.load(readBytes(GameData.stageResourceIds[stageId][0]), 0);
		storySprite.setBounds(0, 0, -1, -1);
		storySprite.prepare();
		flushLoads();
		BaseCanvas.runGc();
	}

	public static byte lowBits(byte value)
	{
		// Keeps the low three bits: 13 gives 5.
		return (byte) (value & 0x7);
	}

	/**
	 * Terrain code at a world pixel: the point is made area-relative with its row origin 304
	 * pixels below the area top; outside layer 0 the result is 1.
	 */
	public static byte terrainAt(int x, int y)
	{
		// Example: area left 100, top 0, point (132, 320) gives dx 32, dy 16 and so tile column 2,
		// row 1.
		int dx = x - mapBounds[subStageId][0];
		int dy = y - (mapBounds[subStageId][1] + 304);
		if (dx < 0 || dx >= TileMap.width(0) * 16 || dy < 0 || dy >= TileMap.height(0) * 16)
		{
			return lowBits( (byte) 1);
		}
		return lowBits(tileIndex(dx, dy));
	}

	public static byte tileIndex(int x, int y)
	{
		return (byte) TileMap.tileAt(0, x / 16, y / 16);
	}

	/**
	 * With no focus the camera moves by its velocity and snaps to the target once the remaining
	 * distance is smaller than one step; with a focus it centres on the actor, 120 across and 160
	 * below the actor's top.
	 */
	public static void updateCamera()
	{
		if (cameraFocus == null)
		{
			cameraX += camVelX;
			cameraY += camVelY;
			if (BaseCanvas.abs(cameraX - targetCamX) < BaseCanvas.abs(camVelX))
			{
				camVelX = 0;
				cameraX = targetCamX;
			}
			if (BaseCanvas.abs(cameraY - targetCamY) < BaseCanvas.abs(camVelY))
			{
				camVelY = 0;
				cameraY = targetCamY;
			}
		} else
		{
			cameraX = cameraFocus.getX() - toFixed(120);
			cameraY = cameraFocus.getY() - cameraFocus.getHeight() - toFixed(160);
		}
		int left = mapBounds[subStageId][0];
		int top = mapBounds[subStageId][1];
		int right = mapBounds[subStageId][2];
		int bottom = mapBounds[subStageId][3];
		int minX = toFixed(left);
		int minY = toFixed(top);
		// Limits keep the screen inside the area: left 0 and right 480 allow camera x from 0 to
		// 240.
		int maxX = toFixed(right - 240);
		int maxY = toFixed(bottom - 320 + 0 - 1);
		cameraX = clamp(cameraX, minX, maxX);
		cameraY = clamp(cameraY, minY, maxY);
		// The shake offset is added after clamping, so it can push the view a few pixels past the
		// area edge.
		if (shaking)
		{
			cameraX += toFixed(shakeOffX);
			cameraY += toFixed(shakeOffY);
		}
		// The layer offset is in area-relative whole pixels.
		TileMap.setOffset(1, fromFixed(cameraX) - mapBounds[subStageId][0], fromFixed(cameraY) - mapBounds[subStageId][1]);
	}

	/**
	 * Aims the camera so (x, y) ends up at the screen centre after frames steps; frames must not
	 * be 0. The velocity is truncated by integer division, and updateCamera snaps the last step.
	 */
	public static void setCameraTarget(int x, int y, int frames)
	{
		targetCamX = toFixed(x - 120);
		targetCamY = toFixed(y - 160);
		camVelX = (targetCamX - cameraX) / frames;
		camVelY = (targetCamY - cameraY) / frames;
	}

	/**
	 * -1 starts endless shaking, 0 stops it, a positive value shakes for that many frames; other
	 * negative values are ignored.
	 */
	public static void setShake(byte value)
	{
		if (value == - 1)
		{
			shakeMode = value;
			shaking = true;
		} else if (value == 0)
		{
			shakeMode = 0;
			shaking = false;
		} else if (value > 0)
		{
			shakeMode = value;
			shaking = true;
		}
	}

	/**
	 * Picks a random magnitude and independent signs for each axis every frame; a positive count
	 * is decreased until 0 stops shaking, while -1 never changes.
	 */
	public static void updateShake()
	{
		if (shaking)
		{
			int random = BaseCanvas.random(1, 2);
			shakeOffX = random * randomSign();
			shakeOffY = random * randomSign();
			// Example: starting at 3 the counter goes 2, 1, 0 over three shaken frames, and the
			// fourth call clears the offsets.
			if (shakeMode >= 0)
			{
				if (shakeMode == 0)
				{
					shaking = false;
					shakeOffX = 0;
					shakeOffY = 0;
				}
				shakeMode--;
			}
		}
	}

	/**
	 * The view is set up as 240x320 with 16-pixel tiles before layers and actors are built.
	 */
	public static void enterStage()
	{
		TileMap.init(240, 320, 16, 16);
		loadStageBg();
		loadRootSprite();
	}

	/**
	 * Decodes the stage's actor records and groups the resulting actors into areas.
	 */
	public static void loadRootSprite()
	{
		loadFrames(GameData.stageMapFiles[stageId]);
		byte[] data = readBytes(GameData.stageResourceIds[stageId][1]);
		flushLoads();
		Actor[] loaded = new Actor[1000];
		mapSprites = new Actor[30][55];
		int effectCount = 0;
		int pos = 0;
		while (pos < data.length)
		{
			// Each record is one length byte followed by that many 16-bit values, low byte first:
			// bytes 2, 0x35, 0x00, 0x10, 0x00 give {53, 16}.
			int len = (int) data[pos++];
			short[] attrs = new short[len];
			for (int k = 0; k < len; k++)
			{
				attrs[k] = (short) ( (data[pos++] & 0xFF) + (data[pos++] << 8));
			}
			Actor actor = createSprite(attrs);
			// Script definitions return no actor and are not counted.
			if (actor == null)
			{
				continue;
			}
			// Every type-53 actor marks one area, so their count sizes the area tables.
			if (actor.attrs[0] == 53)
			{
				effectCount++;
			}
			loaded[spriteTotal++] = actor;
		}
		indexSprites(effectCount, loaded);
		loaded = (Actor[]) null;
	}

	/**
	 * attrs[0] is the type, attrs[1] the id and attrs[2], attrs[3] the position in pixels; the
	 * type picks the class, sheet and starting action.
	 */
	public static Actor createSprite(short[] attrs)
	{
		Actor actor = null;
		int p = 0;
		switch (attrs[p++])
		{
			case 0:
				// The player uses slot 0 after page 0, faces angle 0; units of types 1 to 6 use
				// slots of pages 1 and 2 and face 180.
				actor=new Player();
				actor.setSprite(sprites[0 + sumPages(0)]);
				actor.setAttrs(attrs);
				actor.changeAction(0);
				actor.setAngle(0);
				actor.onFacingChange(true);
				break;
			case 1:
				actor=new Unit();
				actor.setSprite(sprites[1 + sumPages(1)]);
				actor.setAttrs(attrs);
				actor.changeAction(0);
				actor.setAngle(180);
				actor.onFacingChange(true);
				break;
			case 2:
				actor=new Unit();
				actor.setAttrs(attrs);
				actor.setSprite(sprites[0 + sumPages(1)]);
				actor.setAngle(180);
			actor.changeAction(0);
				actor.onFacingChange(true);
				break;
			case 3:
				actor=new Unit();
				actor.setAttrs(attrs);
				actor.setSprite(sprites[1 + sumPages(2)]);
				actor.setAngle(180);
				actor.changeAction(0);
				actor.onFacingChange(true);
				break;
			case 4:
				actor=new Unit();
				actor.setAttrs(attrs);
				actor.setSprite(sprites[2 + sumPages(2)]);
				actor.setAngle(180);
				actor.changeAction(0);
				actor.onFacingChange(true);
				break;
			case 5:
				actor=new Unit();
				actor.setAttrs(attrs);
				actor.setSprite(sprites[0 + sumPages(2)]);
			actor.setAngle(180);
				actor.changeAction(0);
				actor.onFacingChange(true);
				break;
			case 6:
				actor=new Unit();
				actor.setAttrs(attrs);
				actor.setSprite(sprites[2 + sumPages(1)]);
				actor.setAngle(180);
			actor.changeAction(0);
				actor.onFacingChange(true);
				break;
			case 50:
				actor = new Actor();
				actor.setSprite(sprites[0 + sumPages(6)]);
				actor.setAttrs(attrs);
				// For these objects attrs[6] picks the starting action.
				if (attrs[6] == 0)
				{
					actor.changeAction(0);
				} else if (attrs[6] == 1)
				{
					actor.changeAction(1);
				}
				break;
			// Area marker: no sprite, only attributes that indexSprites reads.
			case 53:
				 actor = new Actor();
				 actor.setAttrs(attrs);
				 break;
			case 54:
				actor = new Actor();
				actor.setSprite(sprites[0 + sumPages(6)]);
				actor.setAttrs(attrs);
				actor.changeAction(0);
				break;
			// Camera, sprite, text and prompt definitions are stored by id and produce no actor.
			case 56:
				case 57:
			case 58:
				case 62:
			{
				Integer key = new Integer(attrs[1]);
				spriteDefs.put(key, attrs);
				break;
			}
			// Sequence steps are also sorted into actionLists.
			case 59:
				storeSpriteDef(attrs);
				break;
			case 60:
				actor = new Actor();
				actor.setAttrs(attrs);
				actor.changeAction(0);
				break;
			case 63:
				actor = new Actor();
				actor.setSprite(sprites[0 + sumPages(6)]);
				actor.setAttrs(attrs);
				if (attrs[6] == 1)
				{
					actor.changeAction(1);
				} else
				{
					actor.changeAction(0);
				}
				break;
			default:
				break;
		}
		if (actor != null)
		{
			actor.posX = toFixed(attrs[2]);
			actor.posY = toFixed(attrs[3]);
		}
		return actor;
	}

	/**
	 * Rebuilds the visible list: the hero is updated first so the camera follows its new position,
	 * then live actors of the current area, enemies, UI and effects, with the hero added last.
	 */
	public static void updateSprites()
	{
		visibleCount = 0;
		hero.update();
		updateCamera();
		for (int i = 0; i < spriteCounts[subStageId]; i++)
		{
			Actor actor = mapSprites[subStageId][i];
			// State 90 marks an actor that is done and is neither updated nor drawn.
			if (actor == null || actor.state == 90)
			{
				continue;
			}
			if (actor.isFinished())
			{
				// The player record inside the area is skipped because the hero is handled
				// separately.
				if (actor.attrs[0] != 0 && actor.state != -2 && actor.state != 90)
				{
					if (!skipUpdate)
					{
						actor.update();
					}
					addVisible(actor);
				}
			}
		}
		if (!skipUpdate)
		{
			updateQueues();
			updateUiSprites();
			updateEffects();
		}
		addVisible(hero);
	}

	public static void drawVisible()
	{
		// Drawn in ascending posY order, so actors lower on screen are painted over those above
		// them.
		sortVisible();
		for (int i = 0; i < visibleCount; i++)
		{
			visibleSprites[i].draw();
		}
	}

	/**
	 * Drops actors whose x is more than 240 pixels from the screen centre; types 5 and 3 are kept
	 * regardless. Camera at 0 and actor at 400 gives 400 - 0 - 120 = 280, so it is dropped.
	 */
	public static void addVisible(Actor actor)
	{
		if (actor.attrs[0] != 5 && actor.attrs[0] != 3 && BaseCanvas.abs(fromFixed(actor.posX) - fromFixed(cameraX) - 120) > 240)
		{
			return ;
		}
		visibleSprites[visibleCount++] = actor;
	}

	/**
	 * Selection sort on posY; it is not stable, so actors at equal heights can swap drawing order.
	 */
	public static void sortVisible()
	{
		for (int i = 0; i < visibleCount; i++)
		{
			int min = i;
			for (int j = i + 1; j < visibleCount; j++)
			{
				if (visibleSprites[min].posY > visibleSprites[j].posY)
				{
					min = j;
				}
			}
			if (i != min)
			{
				Actor temp = visibleSprites[i];
				visibleSprites[i] = visibleSprites[min];
				visibleSprites[min] = temp;
			}
		}
	}

	/**
	 * Two passes: area bounds are filled from the markers first so the second pass can place every
	 * other actor by position.
	 */
	public static void indexSprites(int count, Actor[] actors)
	{
		mapBounds = new int[count][4];
		spriteCounts = new byte[count];
		for (int i = 0; i < spriteTotal; i++)
		{
			Actor actor = actors[i];
			if (actor == null)
			{
				continue;
			}
			if (actor.attrs[0] == 53)
			{
				// Marker fields: attrs[4] area index, attrs[5] width, attrs[6] height; (0, 0) with
				// 480x320 gives bounds {0, 0, 480, 320}.
				short slot = actor.attrs[4];
				mapBounds[slot][0] = actor.attrs[2];
				mapBounds[slot][1] = actor.attrs[3];
				mapBounds[slot][2] = actor.attrs[2] + actor.attrs[5];
				mapBounds[slot][3] = actor.attrs[3] + actor.attrs[6];
				spriteCounts[slot] = 0;
			}
		}
		for (int i = 0; i < spriteTotal; i++)
		{
			Actor actor = actors[i];
			if (actor == null)
			{
				continue;
			}
			// Type-5 actors go to area 0 whatever their position.
			if (actor.attrs[0] != 5)
			{
				if (actor.attrs[0] == 53)
				{
					continue;
				}
				placeSprite(actor);
			} else
			{
				addToMap(0, actor);
			}
		}
	}

	/**
	 * The first area whose bounds contain the position, edges included, receives the actor; an
	 * actor outside every area is not stored.
	 */
	public static void placeSprite(Actor actor)
	{
		int i = 0;
		for (; i < mapBounds.length; i++)
		{
			if (actor.posY >= toFixed(mapBounds[i][1]) && actor.posY <= toFixed(mapBounds[i][3]) && actor.posX >= toFixed(mapBounds[i][0]) && actor.posX <= toFixed(mapBounds[i][2]))
			{
				addToMap(i, actor);
				if ( (int) actor.getAttr(0) == 0)
				{
					hero = (Player) actor;
				}
				return;
			}
		}
	}

	/**
	 * Appends to the area's row; a row holds 55 actors.
	 */
	public static void addToMap(int map, Actor actor)
	{
		mapSprites[map][spriteCounts[map]] = actor;
		spriteCounts[map]++;
	}

	/**
	 * attrs[4] selects the sequence, attrs[5] is the start frame and attrs[1] the definition id; a
	 * start of 0 makes it the trigger in slot 0.
	 */
	public static void storeSpriteDef(short[] attrs)
	{
		short key = attrs[4];
		short id = attrs[5];
		short defId = attrs[1];
		if (actionLists == null)
		{
			actionLists = new short[30][50];
			actionCounts = new byte[30];
		}
		if (id != 0)
		{
			int insertAt = -1;
			// Slots 1 to 49 stay sorted by start frame: the id is appended at the first empty
			// slot, or inserted before the first entry with a later start.
			for (int i = 1; i < 50; i++)
			{
				if (actionLists[key][i] == 0)
				{
					actionLists[key][i] = defId;
					break;
				}
				if (findSpriteDef(actionLists[key][i])[5] > id)
				{
					insertAt = i;
					break;
				}
			}
			// Example: entries starting at 5 and 10 and a new one at 7 give insertAt 2; the 10
			// moves to slot 3, the new id takes slot 2 and slot 49 is overwritten. Equal starts
			// keep their arrival order.
			if (insertAt > 0)
			{
				for (int i = 49; i > insertAt; i--)
				{
					actionLists[key][i] = actionLists[key][i - 1];
				}
				actionLists[key][insertAt] = defId;
			}
		} else
		{
			actionLists[key][0] = defId;
			actionCounts[key] = 1;
		}
		Integer defKey = new Integer(defId);
		spriteDefs.put(defKey, attrs);
	}

	/**
	 * Returns null for an id that was never stored.
	 */
	public static short[] findSpriteDef(short id)
	{
		Integer key = new Integer(id);
		if (spriteDefs.containsKey(key))
		{
			return (short[]) (short[]) spriteDefs.get(key);
		}
		return null;
	}

	/**
	 * Executes one definition by type: 56 moves or animates a sprite, 57 controls the camera, 58
	 * starts a text command, 59 runs a sequence step and 62 starts a key prompt.
	 */
	public static void runController(short[] cmd)
	{
		BaseCanvas.log("controller : " + cmd[0] + "|" + cmd[1]);
		switch (cmd[0])
		{
			case 56: // sprite controller
			{
				short mode = cmd[4];
				short id = cmd[5];
				short actionType = cmd[6];
				boolean flipOn = (cmd[7] != 0);
				short x = cmd[8];
				short y = cmd[9];
				short walkToX = cmd[10];
				short walkToY = cmd[11];
				short walkSpeed = cmd[12];
				short animIndex = cmd[13];
				short animCount = cmd[14];
				boolean flipEnd = (cmd[15] != 0);
				short closingAction = cmd[17];
				Actor actor = findSprite(actionType, id);
				if (actor == null)
				{
					BaseCanvas.log("sprite controller error:sprite(id==" + id + ") can not be found");
					return ;
				}
				// A match on the player record is redirected to the hero object.
				if ( (int) actor.attrs[0] == 0)
				{
					actor = hero;
				}
				// Mode 0 resets the action first, mode 2 switches to action 90 and skips every
				// other field.
				if (mode == 0)
				{
					actor.changeAction(0);
				} else if (mode == 2)
				{
					actor.changeAction(90);
				}
				if (mode != 2)
				{
					if (flipOn)
					{
						actor.flags |= 1;
					} else
					{
						actor.flags &= ~1;
					}
					// -1 in a coordinate keeps the current position.
					if (x != - 1 && y != - 1)
					{
						actor.posX = toFixed(x);
						actor.posY = toFixed(y);
					}
					if (walkToX != - 1 && walkToY != - 1 && walkSpeed >= 0)
					{
						actor.moveTowards(walkToX, walkToY, walkSpeed);
					}
					if (animIndex >= 0 && animCount != 0)
					{
						actor.setAnimation(animIndex, animCount);
					}
					if (flipEnd)
					{
						actor.flags |= 4;
					} else
					{
						actor.flags &= ~4;
					}
					// A closing action of 0 switches the actor to action 60.
					if (closingAction == 0)
					{
						actor.changeAction(60);
					}
				}
				break;
			}
			case 57: // camera controller
			{
				short mode = cmd[4];
				short scrollX = cmd[5];
				short scrollY = cmd[6];
				short scrollSteps = cmd[7];
				short spriteId = cmd[8];
				short actionType = cmd[9];
				boolean shakeOn = (cmd[13] != 0);
				short targetArea = cmd[14];
				short targetX = cmd[16];
				short targetY = cmd[17];
				// Mode 0 follows the hero, 1 pans to a point over scrollSteps frames (not 0), 2
				// follows a sprite, 5 toggles shake, 6 changes stage (value 6 goes to state 10
				// instead), and 7 jumps to a point.
				if (mode == 0)
				{
					cameraFocus = hero;
					shaking = false;
				} else if (mode == 1)
				{
					setCameraTarget(scrollX, scrollY, scrollSteps);
					cameraFocus = null;
				} else if (mode == 2)
				{
					Actor target = findSprite(actionType, spriteId);
					if (target == null)
					{
						BaseCanvas.log("camera controller error:sprite can not be found");
						return ;
					}
					cameraFocus = target;
				} else if (mode == 5)
				{
					if (shakeOn)
					{
						setShake( (byte) - 1);
					} else
					{
						setShake( (byte) 0);
					}
				} else if (mode == 6)
				{
					if (targetArea == 6)
					{
						setState(10);
					} else
					{
						// setPending changes area in place when the target is the current stage,
						// otherwise it starts a stage load.
						setPending(targetArea, 0, -1, -1);
					}
				} else if (mode == 7)
				{
					cameraFocus = null;
					cameraX = toFixed(targetX - 120);
					cameraY = toFixed(targetY - 160);
				}
				break;
			}
			case 58:
			runCommand(cmd);
			break;
			case 59: // starts a script sequence and runs the listed controllers
			{
				short defId = cmd[1];
				// A start frame of 0 marks the trigger: the sequence whose slot 0 holds this id is
				// opened and its start counter lowered.
				if (cmd[5] == 0)
				{
					for (int i = 0; i < 30; i++)
					{
						if (actionLists[i][0] == defId)
						{
							dialogOpen = true;
							dialogIndex = i;
							dialogStep = 0;
							dialogElapsed = 0;
							actionCounts[i] -= 1;
							break;
						}
					}
				}
				// Runs up to ten sub-definitions from cmd[6] on, skipping -1 entries and logging
				// ids that are not stored.
				for (int i = 0; i < 10; i++)
				{
					short eventId = cmd[6 + i];
					if (eventId != - 1)
					{
						short[] sub = findSpriteDef(eventId);
						if (sub == null)
						{
							BaseCanvas.log("error,,,lc==" + eventId);
						} else
						{
							runController(sub);
						}
					}
				}
				// actionLists only holds type-59 ids, so each step run by updateDialog moves the
				// sequence on by one slot.
				dialogStep += 1;
				break;
			}
			case 62:
				setCmd(cmd);
				break;
			default:
				break;
		}
	}

	/**
	 * Stage -1 only records the values. The current stage changes area at once and moves the hero
	 * if both coordinates are positive; another stage starts runStage, which reads the values on
	 * its frames 2 and 16.
	 */
	public static void setPending(int stage, int sub, int x, int y)
	{
		pendingStage = stage;
		pendingSub = sub;
		pendingX = x;
		pendingY = y;
		if (stage != - 1)
		{
			if (pendingStage == stageId)
			{
				subStageId = sub;
				if (x > 0 && y > 0)
				{
					hero.posX = toFixed(x);
					hero.posY = toFixed(y);
				}
			} else
			{
				setState(5);
			}
		}
	}

	/**
	 * Searches the hero, then the given area, then every other area, returning the first actor
	 * whose attrs[1] equals id, or null.
	 */
	public static Actor findSprite(int slot, int id)
	{
		if (hero.attrs[1] == id)
		{
			return hero;
		}
		for (int i = 0; i < spriteCounts[slot]; i++)
		{
			if (mapSprites[slot][i].attrs[1] == id)
			{
				return mapSprites[slot][i];
			}
		}
		for (int i = 0; i < spriteCounts.length; i++)
		{
			if (i != slot)
			{
				for (int j = 0; j < spriteCounts[i]; j++)
				{
					if (mapSprites[i][j] == null)
					{
						continue;
					}
					if (mapSprites[i][j].attrs[1] == id)
					{
						return mapSprites[i][j];
					}
				}
			}
		}
		return null;
	}

	/**
	 * While a sequence is open both enemy arrays are emptied every frame; otherwise live enemies
	 * are ticked, those at state -2 removed and the rest made visible.
	 */
	public static void updateQueues()
	{
		if (dialogOpen)
		{
			if (enemyList != null)
			{
				for (int i = 0; i < enemyList.length; i++)
				{
					enemyList[i] = null;
				}
				enemiesReady = false;
				enemyIndex = -1;
			}
			if (enemyPool != null)
			{
				for (int i = 0; i < enemyPool.length; i++)
				{
					enemyPool[i] = null;
				}
				enemiesReady = false;
				enemyIndex = -1;
			}
		}
		if (enemyList != null && enemyList.length > 0)
		{
			for (int i = 0; i < enemyList.length; i++)
			{
				if (enemyList[i] != null)
				{
					enemyList[i].tick();
					if (enemyList[i].state == -2)
					{
						enemyList[i] = null;
					} else if (enemyList[i].state == 0)
					{
					}
					if (enemyList[i] != null)
					{
						addVisible(enemyList[i]);
					}
					// An empty first slot marks the queue as finished.
					if (enemyList[0] == null)
					{
						enemiesReady = false;
						enemyIndex = -1;
					}
				}
			}
		}
	}

	/**
	 * Creates an actor from a definition record, starts it in the given action, clears flag bit 4
	 * unless the action is 90, and adds it to the effect list.
	 */
	public static Actor spawnSprite(short[] attrs, int state)
	{
		Actor actor = createSprite(attrs);
		actor.changeAction(state);
		if (state != 90)
		{
			actor.flags &= ~4;
		}
		addEffect(actor);
		return actor;
	}

	/**
	 * Reuses the first empty or state-90 slot; otherwise the array is copied into one that is one
	 * longer, so 3 full slots become 4.
	 */
	public static void addEffect(Actor actor)
	{
		if (effectSprites == null || effectSprites != null && effectSprites.length == 0)
		{
			effectSprites = new Actor[1];
			effectSprites[0] = actor;
		} else
		{
			for (int i = 0; i < effectSprites.length; i++)
			{
				if (effectSprites[i] == null || effectSprites[i].state == 90)
				{
					effectSprites[i] = actor;
					return;
				}
			}
			int length = effectSprites.length;
			Actor[] grown = new Actor[length + 1];
			for (int j = 0; j < effectSprites.length; j++)
			{
				grown[j] = effectSprites[j];
			}
			grown[length] = actor;
			effectSprites = grown;
			grown = (Actor[]) null;
		}
	}

	/**
	 * Updates each effect, drops those that reach state 90 and draws the rest; when none remain
	 * the array is set to null so addEffect starts over with one slot.
	 */
	public static void updateEffects()
	{
		if (effectSprites != null && effectSprites.length > 0)
		{
			int length = effectSprites.length;
			boolean allDone = true;
			for (int i = 0; i < length; i++)
			{
				if (effectSprites[i] != null)
				{
					effectSprites[i].update();
					if (effectSprites[i].state == 90)
					{
						effectSprites[i] = null;
					}
					if (effectSprites[i] != null)
					{
						addVisible(effectSprites[i]);
						allDone = false;
					}
				}
			}
			if (allDone)
			{
				effectSprites = null;
			}
		}
	}

	/**
	 * Same pattern as updateEffects, also dropping actors in state -2.
	 */
	public static void updateUiSprites()
	{
		if (uiSprites != null && uiSprites.length > 0)
		{
			int length = uiSprites.length;
			boolean allDone = true;
			for (int i = 0; i < length; i++)
			{
				if (uiSprites[i] != null)
				{
					uiSprites[i].update();
					if (uiSprites[i].state == 90)
					{
						uiSprites[i] = null;
					} else if (uiSprites[i].state == -2)
					{
						uiSprites[i] = null;
					}
					if (uiSprites[i] != null)
					{
						addVisible(uiSprites[i]);
						allDone = false;
					}
				}
			}
			if (allDone)
			{
				uiSprites = null;
			}
		}
	}

	public static void clearEffectSprites()
	{
		effectSprites = null;
		uiSprites = null;
	}

	public static int randomSign()
	{
		// 1 when random(0, 2) returns 0, otherwise -1.
		return BaseCanvas.random(0, 2) == 0 ? 1 : - 1;
	}

	public static int getItemX(int item)
	{
		return BaseCanvas.cellX(BaseCanvas.itemCell(item));
	}

	public static int getItemY(int item)
	{
		return BaseCanvas.cellY(BaseCanvas.itemCell(item));
	}

	/**
	 * Low is applied before high, so if low exceeds high the result is high; clamp(300, 0, 240) is
	 * 240.
	 */
	public static int clamp(int value, int low, int high)
	{
		return Math.min(Math.max(value, low), high);
	}

	/**
	 * A press of the streak key, or any key with no streak, counts and restores the 500 timer;
	 * another key while a streak runs clears it without counting. Example: A, A within 500 gives 2
	 * hits; then B clears, and a second B starts at 1.
	 */
	public static void updateCombo()
	{
		int key = pollKey();
		if(key!=-1){
		    if( (key != comboKey && comboHits != 0) )
		    {				
			comboHits = 0;
			comboKey = - 1;
		    } else
		    {
			comboHits++;
			comboTimer = 500;
			comboKey = key;
		    }
		}
		comboTimer -=frameDelta;
		if (comboTimer <= 0)
		{
			comboHits = 0;
			comboKey = - 1;
		}
	}

	public static void tickCombo()
	{
		comboTimer-=frameDelta;
	}

	/**
	 * True once the given key has been pressed at least twice in a row within the timer.
	 */
	public static boolean isComboKey(int key)
	{
		if (comboHits >= 2 && comboKey == key)
		{
			return true;
		}
		return false;
	}

	public static void resetCombo()
	{
		comboHits = 0;
		comboKey = - 1;
	}

	public static void drawHud()
	{
		drawTopBar();
		if (!dialogOpen)
		{
			drawMenuButton();
		}
	}

	/**
	 * Draws the HUD sheet and a 49-pixel health bar of three lines one pixel apart, each one pixel
	 * shorter; health 50 of 100 gives 49 * 50 / 100 = 24 pixels.
	 */
	public static void drawMenuButton()
	{
		sprites[1].draw(gfx, 0, 0, 0, 0);
		int savedColor = BaseCanvas.getColor();
		int barWidth = 49 * hero.health / hero.maxHealth;
		for (int i = 0; i < 3; i++)
		{
			BaseCanvas.setColor(GameData.healthBarColors[i]);
			// A bar width at or below zero is drawn from 0.
			BaseCanvas.drawLine(1, 4 + i, (barWidth > 0 ? barWidth : 0) - i, 4 + i);
		}
		cursorSprite.drawText(gfx, "菜单", 240, 306, 24);
		BaseCanvas.setColor(savedColor);
	}

	public static void drawTopBar()
	{
		drawClipped(0, 320, 240, 0, 0);
	}

	/**
	 * Freezes or resumes updates of map actors and transient sprites; used by runCommand around
	 * text shown outside a sequence.
	 */
	public static void setLock(boolean flag, int value)
	{
		skipUpdate = flag;
		skipMode = value;
	}

	public static void setFlag(boolean flag)
	{
		wheelActive = flag;
	}

	/**
	 * Drops the prompt animation and clears every prompt field so the next setCmd can create it
	 * again.
	 */
	public static void resetWheel()
	{
		wheelScreen = null;
		setFlag(false);
		wheelSlot = -1;
		wheelTicks = 0;
		wheelLatched = false;
		wheelHold = 0;
		wheelHoldTicks = 0;
		wheelPhase = 0;
	}

	/**
	 * Creates the prompt animation only when none exists; group and screen offset are chosen from
	 * cmdTarget, and unknown values leave them unchanged.
	 */
	public static void initWheel(int x, int y, boolean flag, int slot)
	{
		if (wheelScreen == null)
		{
			wheelScreen = new TileMap();
			switch (cmdTarget)
			{
				case 1:
					wheelSlot = 0;
					wheelOffX = 0;
					wheelOffY = 0;
					break;
				case 2:
					wheelSlot = 3;
					wheelOffX = 0;
					wheelOffY = 282;
					break;
				case 3:
					wheelSlot = 1;
					wheelOffX = 0;
					wheelOffY = 0;
					break;
				case 4:
					wheelSlot = 2;
					wheelOffX = 202;
					wheelOffY = 0;
					break;
				case 5:
					wheelSlot = 4;
					break;
				default:
					break;
			}
		}
	}

	static void setWheelMode(int phase)
	{
		wheelPhase = phase;
	}

	/**
	 * Each group has three animations from wheelSlot * 3: idle, success, failure; group 4 uses the
	 * two after idle+1, so slot 2 uses 6, 7, 8 and slot 4 uses 12, 14, 15.
	 */
	public static void updateWheel()
	{
		if (wheelScreen == null)
		{
			return ;
		}
		wheelScreen.update();
		switch (cmdTarget)
		{
			default:
				wheelScreen.draw();
				switch (wheelPhase)
				{
					case 0:
						// Idle phase: after the success animation finishes the idle animation is
						// restarted with count -1.
						if (wheelScreen.currentFrame() == (wheelSlot) * 3 + 1 && wheelScreen.isDone())
						{
							wheelScreen.play( (wheelSlot) * 3, -1);
						}
						break;
					case 1:
						// Success phase: plays the success animation once and resets the prompt
						// when it is done.
						if ( (wheelScreen.currentFrame() == (wheelSlot) * 3) || (wheelLatched && wheelScreen.currentFrame() == (wheelSlot) * 3 + 1) )
						{
							if (wheelSlot == 4)
							{
								wheelScreen.play( (wheelSlot) * 3 + 1 + 1, 1);
							} else
							{
								wheelScreen.play( (wheelSlot) * 3 + 1, 1);
							}
						}
						if (wheelScreen.isDone())
						{
							resetWheel();
						}
						break;
					// Failure phase: same as success with the failure animation.
					case 2:
						if (wheelScreen.currentFrame() == (wheelSlot) * 3)
						{
							if (wheelSlot == 4)
							{
								wheelScreen.play( (wheelSlot) * 3 + 2 + 1, 1);
							} else
							{
								wheelScreen.play( (wheelSlot) * 3 + 2, 1);
							}
						}
						if (wheelScreen.isDone())
						{
							resetWheel();
						}
						break;
					default:
						break;
				}
				break;
		}
	}

	/**
	 * Closes the sequence and hands the camera back to the hero.
	 */
	static void endDialog()
	{
		dialogOpen = false;
		dialogBusy = false;
		dialogIndex = -1;
		dialogStep = 0;
		dialogElapsed = 0;
		cameraFocus = hero;
	}

	/**
	 * Plays the open sequence: the definition in the current slot runs when its start frame equals
	 * the elapsed count; a slot of 0 or less ends the sequence.
	 */
	public static void updateDialog()
	{
		short cell = actionLists[dialogIndex][dialogStep];
		if (cell <= 0)
		{
			endDialog();
			return ;
		}
		short[] cmd = findSpriteDef(cell);
		if (cmd[5] == dialogElapsed)
		{
			runController(cmd);
		}
		updateCmd();
		// Time stands still while text or a key prompt is pending, so later steps wait for them.
		if (!dialogBusy)
		{
			if (dialogOpen)
			{
				dialogElapsed++;
			}
		}
	}

	/**
	 * Clears all sequence, definition and text state; unloadStage calls it so nothing is kept
	 * between stages.
	 */
	static void resetDialogVars()
	{
		dialogOpen = false;
		dialogBusy = false;
		dialogIndex = -1;
		dialogStep = 0;
		dialogElapsed = 0;
		cameraFocus = null;
		spriteDefs.clear();
		actionLists = null;
		actionCounts = null;
		bannerHeight = 0;
		dialogCmd = new short[4];
		dialogLine = -1;
		dialogText = "";
		leftText = "";
		rightText = "";
		textDone = false;
		textPos = 0;
		textScroll = 0;
	}

	/**
	 * Letterbox bars grow 5 pixels per frame up to 40 while a sequence runs (8 frames) and shrink
	 * 10 per frame afterwards.
	 */
	static void updateUi()
	{
		if (dialogOpen)
		{
			if (bannerHeight < 40)
			{
				bannerHeight += 5;
			} else
			{
				bannerHeight = 40;
			}
		} else if (bannerHeight > 0)
		{
			bannerHeight -= 10;
		} else
		{
			bannerHeight = 0;
		}
		BaseCanvas.setColor(0);
		BaseCanvas.fillRect(0, 320 - bannerHeight, 240, bannerHeight);
		BaseCanvas.fillRect(0, 0, 240, bannerHeight);
	}

	/**
	 * Handles the active text command each frame: 0 typewriter box, 1 tip toast, 2 fading caption,
	 * 3 a text lookup.
	 */
	public static void updateBanner()
	{
		if (dialogLine == -1)
		{
			return ;
		}
		switch (dialogCmd[0])
		{
			case 0:
				drawText();
				break;
			case 1:
				if (isPressed(5)||isPressed(18))
				{
					// Confirm while the toast is still expanding only finishes the expansion;
					// otherwise it moves to the next line or closes after the last.
					if (!toastAnim)
					{
						dialogLine++;
						if (dialogLine <= dialogCmd[2])
						{
							runCommand(new short[] {
								0, 0, 0, 0, 1, (short) dialogLine, dialogCmd[2], 0
							});
						} else
						{
							runCommand(new short[] {
								0, 0, 0, 0, -1, -1, 0, 0
							});
						}
					} else
					{
						toastAnim = false;
					}
				}
				break;
			case 2:
				drawCountdown();
				break;
			case 3:
				getText(dialogLine);
				break;
			default:
				break;
		}
	}

	/**
	 * Typewriter box: each frame reveals a few more characters, confirm shows all at once, and
	 * once all are shown confirm advances the line while up and down scroll.
	 */
	static void drawText()
	{
		if (textDone)
		{
			if (isPressed(5) || isPressed(18))
			{
				dialogLine++;
				if (dialogLine <= dialogCmd[2])
				{
					runCommand(new short[] {
						0, 0, 0, 0, 0, (short) dialogLine, dialogCmd[2], 0
					});
				} else
				{
					runCommand(new short[] {
						0, 0, 0, 0, -1, -1, 0, 0
					});
				}
			} else if (isPressed(1))
			{
				textScroll--;
			} else if (isPressed(2))
			{
				textScroll++;
			}
		} else if (isPressed(5) || isPressed(18))
		{
			textPos = dialogText.length();
			textDone = true;
		} else if (textPos < dialogText.length())
		{
			textPos += random(1, 4);
		} else
		{
			textDone = true;
		}
		// Speaker boxes use frames 3 and 2 of sprites[2]: rectangle 1 of a frame is cleared and
		// the name is centred in rectangle 0.
		if (leftText.compareTo("") != 0)
		{
			sprites[2].draw(gfx, 3, 0, 0, 0);
			int[] rect = new int[4];
			sprites[2].frameRect(3, 1, rect, 0);
			drawClipped(rect[0],rect[1],rect[2],rect[3], 0);
			sprites[2].frameRect(3, 0, rect, 0);
			cursorSprite.drawText(gfx, leftText, rect[0] + rect[2] / 2, rect[1] + rect[3] / 2, 3);
		}
		if (rightText.compareTo("") != 0)
		{
			sprites[2].draw(gfx, 2, 0, 0, 0);
			int[] rect = new int[4];
			sprites[2].frameRect(2, 1, rect, 0);
			drawClipped(rect[0],rect[1],rect[2],rect[3], 0);
			sprites[2].frameRect(2, 0, rect, 0);
			cursorSprite.drawText(gfx, rightText, rect[0] + rect[2] / 2, rect[1] + rect[3] / 2, 3);
		}
	 if (dialogText != null && dialogText.length() > 0)
		{
			sprites[2].draw(gfx, 1, 0, 0, 0);
			int[] rect = new int[4];
			sprites[2].frameRect(1, 1, rect, 0);
			drawClipped(rect[0],rect[1],rect[2],rect[3], 0);
			sprites[2].frameRect(1, 0, rect, 0);
			int visible = fitChars(dialogText.length(), textPos);
			String shown = dialogText.substring(0, visible);
			// If the cut ends on a backslash one more character is revealed, so the backslash
			// never appears without its next character.
			if (shown.length() > 0 && shown.charAt(shown.length() - 1) == '\\')
			{
				visible++;
				textPos = visible;
				shown = dialogText.substring(0, visible);
			}
			short[] lines = cursorSprite.wrapText(shown, rect[2], rect[3]);
			// Number of lines the box holds: a 60-pixel box with 20-pixel lines shows 3.
			int lineHeight = rect[3] / cursorSprite.lineHeight();
			// While typing, the scroll follows the newest text: 5 lines in a 3-line box give
			// textScroll 2; afterwards it is kept between 0 and that value.
			if (!textDone)
			{
				textScroll = lines[0] - lineHeight;
			}
			if (textScroll > lines[0] - lineHeight)
			{
				textScroll = lines[0] - lineHeight;
			}
			if (textScroll < 0)
			{
				textScroll = 0;
			}
			cursorSprite.setHighlight(0);
			cursorSprite.drawWrapped(gfx, shown, lines, rect[0], rect[1], textScroll, lineHeight, 20);
		}
	}

	/**
	 * Repeating the current text does nothing, so a toast is not restarted every frame.
	 */
	static void showToast(String text)
	{
		if (toastText.compareTo(text) == 0)
		{
			return ;
		}
		toastText = text;
		toastPos = 0;
		toastAnim = true;
		toastOn = true;
	}

	static void hideToast()
	{
		if (!toastOn)
		{
			return ;
		}
		toastText = "";
		toastPos = 0;
		toastAnim = false;
		toastOn = false;
	}

	/**
	 * The toast box is 204 pixels wide from x 18 and grows 10 pixels per frame to the height of
	 * its lines, centred on y 160; the first line is centred and the rest left-aligned at x 20.
	 */
	static void drawToast()
	{
		if (!toastOn)
		{
			return ;
		}
		short[] lines = cursorSprite.wrapText(toastText, 200, 320);
		int y = 120;
		int width = cursorSprite.measure( (int) lines[0]);
		if (toastAnim)
		{
			toastPos += 10;
			if (toastPos > width)
			{
				toastPos = width;
				toastAnim = false;
			}
		} else
		{
			toastPos = width;
		}
		int left = 160 - (toastPos >> 1);
		drawClipped(y - 100 - 2, left, 204, toastPos + 1, 0);
		BaseCanvas.clipRect(y - 100 - 2, left, 204, toastPos + 1);
		cursorSprite.drawWrapped(gfx, toastText, lines, 120, left, 0, 1, 17);
		cursorSprite.drawWrapped(gfx, toastText, lines, y - 100, left + cursorSprite.measure(1), 1, lines[0] - 1, 20);
		BaseCanvas.clipRect(0, 0, 240, 320);
		BaseCanvas.setColor(0);
		// Double borders of alternating black and white lines at x 14 to 17 and 222 to 225 span
		// the current box height.
		BaseCanvas.drawLine(14, left + 5, 14, left + toastPos - 8);
		BaseCanvas.drawLine(16, left + 5, 16, left + toastPos - 8);
		BaseCanvas.drawLine(225, left + 5, 225, left + toastPos - 8);
		BaseCanvas.drawLine(223, left + 5, 223, left + toastPos - 8);
		BaseCanvas.setColor(0xFFFFFF);
		BaseCanvas.drawLine(15, left + 5, 15, left + toastPos - 8);
		BaseCanvas.drawLine(17, left + 5, 17, left + toastPos - 8);
		BaseCanvas.drawLine(224, left + 5, 224, left + toastPos - 8);
		BaseCanvas.drawLine(222, left + 5, 222, left + toastPos - 8);
	}

	/**
	 * Every 3 ticks is one step: the tint runs through GameData.fadeColors, stays white, runs back
	 * out, and at step dialogCmd[3] the next line starts. With 4 fade colours and duration 20:
	 * steps 0-3 fade in, 4-15 white, 16-19 fade out, step 20 advances.
	 */
	static void drawCountdown()
	{
		countdownTick++;
		int step = countdownTick / 3;
		clearScreen();
		BaseCanvas.getColor();
		if (step < GameData.fadeColors.length)
		{
			cursorSprite.setTint(GameData.fadeColors[step]);
		} else if (step < dialogCmd[3] - GameData.fadeColors.length)
		{
			cursorSprite.setTint(0xFFFFFF);
		} else if (step < dialogCmd[3])
		{
			cursorSprite.setTint(GameData.fadeColors[dialogCmd[3] - 1 - step]);
		} else if (step == dialogCmd[3])
		{
			countdownTick = 0;
			dialogLine++;
			if (dialogLine <= dialogCmd[2])
			{
				runCommand(new short[] {
					0, 0, 0, 0, 2, (short) dialogLine, dialogCmd[2], dialogCmd[3]
				});
			} else
			{
				runCommand(new short[] {
					0, 0, 0, 0, -1, -1, 0, 0
				});
				cursorSprite.setHighlight(0);
			}
		}
		short[] lines = cursorSprite.wrapText(dialogText, 220, 320);
		int left = 160 - (cursorSprite.measure( (int) lines[0]) >> 1);
		cursorSprite.drawWrapped(gfx, dialogText, lines, 120, left, 0, lines[0], 17);
	}

	/**
	 * Starts a text command from cmd[4..7] (kind, line, last line, duration); kind -1 clears all
	 * text and releases the update lock when no sequence is open.
	 */
	public static void runCommand(short[] cmd)
	{
		int i;
		for (i = 0; i < 4; i++)
		{
			dialogCmd[i] = cmd[4 + i];
		}
		dialogLine = dialogCmd[1];
		switch (dialogCmd[0])
		{
			case -1:
				dialogLine = -1;
				dialogText = "";
				dialogBusy = false;
				textDone = false;
				textPos = 0;
				textScroll = 0;
				leftText = "";
				rightText = "";
				hideToast();
				if ( ! dialogOpen)
				{
					setLock(false, -1);
				}
				break;
			case 0:
				if (dialogLine >= 0)
				{
					// Dialogue lines are read from text id line + 6 and parsed for speaker
					// markers; outside a sequence other actors are frozen while it shows.
					dialogText = parseText(getText(dialogLine + 6));
					dialogBusy = true;
					textDone = false;
					textPos = 0;
					textScroll = 0;
					if (!dialogOpen)
					{
						setLock(true, - 1);
					}
				}
				break;
			case 1:
				if (dialogLine >= 0)
				{
					// Tips come from text id line + 10 and are shown only while their dialogSeen
					// flag is 0.
					if (dialogSeen[dialogLine] == 0)
					{
						dialogSeen[dialogLine] = 1;
						dialogText = getText(dialogLine + 10);
						dialogBusy = true;
						textDone = false;
						textPos = 0;
						textScroll = 0;
						if (!dialogOpen)
						{
							setLock(true, - 1);
						}
						showToast(dialogText);
					} else
					{
						dialogLine = -1;
						hideToast();
					}					
				}
				break;
			case 2:
				if (dialogLine >= 0)
				{
					// Captions use the line number itself as text id and restart the fade counter.
					dialogText = getText(dialogLine);
					textDone = false;
					textPos = 0;
					textScroll = 0;
					countdownTick = 0;
				}
				break;
			case 3:
				getText(dialogLine);
				break;
			default:
				break;
		}
	}

	// strips %up-% / %down-% markers and splits the speaker name off the text
	static String parseText(String text)
	{
		// Two-state scan: '%' starts a marker that "-%" closes; "up" sets showLeft, "down" sets
		// showRight, any other marker is put back into the text unchanged.
		final int $START = 0;
        final int $LEFT=1;
        String command = "";
		String word = "";
		boolean showLeft = false;
		boolean showRight = false;
		int len = text.length();
		int state = $START;
		int pos = 0;
		while (pos < len)
		{
			char ch = text.charAt(pos++);
			boolean complete = false;
			if (state == $START)
			{
				if (ch == '%')
				{
					state = $LEFT;
				} else
				{
					word += ch;
				}
			} else if (state == $LEFT)
			{
				if (ch == '-')
				{
					if (text.charAt(pos) == '%')
					{
						pos++;
						state = $START;
						complete = true;
					} else
					{
						// A '-' inside a marker must be followed by '%', otherwise check is
						// called.
						BaseCanvas.check(false, "cmd error: cmd is not finished with \"-%\",text == " + text);
					}
				} else
				{
					command += ch;
				}
			}
			if (complete)
			{
				if (command.compareTo("up") == 0)
				{
					showLeft = true;
				} else if (command.compareTo("down") == 0)
				{
					showRight = true;
				} else
				{
					word = word + "%" + command + "-%";
				}
				command = "";
			}
		}
		// A marker left open at the end is put back as '%' plus its collected characters.
		if (state == $LEFT)
		{
			word = word + "%" + command;
		}
		if (showRight || showLeft)
		{
			// The speaker name ends at the full-width colon U+FF1A: after "down" it goes to
			// leftText, after "up" to rightText, so "%up-%A：B" gives rightText "A" and returns
			// "B".
			int idx = word.indexOf("\uff1a");
			if (idx != -1)
			{
				if (showRight)
				{
					leftText = word.substring(0, idx);
					word = word.substring(idx + 1);
					rightText = "";
				} else
				{
					rightText = word.substring(0, idx);
					word = word.substring(idx + 1);
					leftText = "";
				}
			}
		}
		return word;
	}

	/**
	 * Prompt fields from cmd[4..9]: kind, success id, failure id, key, frame limit and press
	 * count; kinds 0 and 1 hold the sequence clock until the prompt ends.
	 */
	static void setCmd(short[] cmd)
	{
		cmdKind = cmd[4];
		cmdA = cmd[5];
		cmdB = cmd[6];
		cmdTarget = cmd[7];
		cmdFrames = cmd[8];
		cmdCount = cmd[9];
		if (cmdKind == 0 || cmdKind == 1)
		{
			dialogBusy = true;
		}
		cmdElapsed = 0;
		cmdHits = 0;
		if (cmdTarget != -1)
		{
			initWheel(cmdTarget, cmdFrames, cmdCount > 0, cmdCount);
			setFlag(true);
		}
	}

	/**
	 * Kind 0 waits for the key with no limit; kind 1 succeeds on the key and fails on any other
	 * key or after cmdFrames frames; kind 2 needs cmdCount presses within cmdFrames.
	 */
	static void updateCmd()
	{
		if (cmdTarget == -1)
		{
			return ;
		}
		if (cmdKind == -1)
		{
			cmdA = -1;
			cmdB = -1;
			cmdTarget = -1;
			cmdFrames = -1;
			dialogBusy = false;
		} else if (cmdKind == 0)
		{
			setWheelMode(0);
			if (isPressed(cmdTarget))
			{
				cmdTarget = -1;
				dialogBusy = false;
				runController(findSpriteDef(cmdA));
				setWheelMode(1);
			}
		} else if (cmdKind == 1)
		{
			setWheelMode(0);
			if (isPressed(cmdTarget))
			{
				cmdTarget = -1;
				dialogBusy = false;
				runController(findSpriteDef(cmdA));
				setWheelMode(1);
			} else if (pollKey() != -1 || cmdElapsed >= cmdFrames)
			{
				cmdTarget = -1;
				dialogBusy = false;
				if (cmdB != -1)
				{
					runController(findSpriteDef(cmdB));
				}
				finishCmd();
				setWheelMode(2);
			}
			cmdElapsed++;
		} else if (cmdKind == 2)
		{
			cmdElapsed++;
			setWheelMode(0);
			if (isPressed(cmdTarget))
			{
				cmdHits++;
			}
			// Example: 30 frames and 5 presses; a fifth press by frame 30 runs the success
			// definition, reaching frame 31 first runs the failure one.
			if (cmdElapsed > cmdFrames || cmdHits >= cmdCount)
			{
				if (cmdHits >= cmdCount && cmdElapsed <= cmdFrames)
				{
					cmdElapsed = 0;
					cmdTarget = -1;
					dialogBusy = false;
					if (cmdA != -1)
					{
						runController(findSpriteDef(cmdA));
						setWheelMode(1);
					}
				} else
				{
					cmdElapsed = 0;
					cmdTarget = -1;
					dialogBusy = false;
					if (cmdB != -1)
					{
						runController(findSpriteDef(cmdB));
					}
					finishCmd();
					setWheelMode(2);
				}
			}
		}
	}

	/**
	 * On stage 5 each type-5 unit in the current area is set to 60% of its maximum health (50
	 * gives 30) and sequences 7 and 12 to 15 get their start counters back to 1; the sequence then
	 * ends.
	 */
	static void finishCmd()
	{
		if (stageId == 5)
		{
			for (int i = 0; i < mapSprites[subStageId].length; i++)
			{
				Actor actor = mapSprites[subStageId][i];
				if (actor != null && actor.attrs[0] == 5)
				{
					Unit unit = (Unit) actor;
					unit.health = unit.maxHealth * 6 / 10;
					actionCounts[7] = 1;
					actionCounts[12] = 1;
					actionCounts[13] = 1;
					actionCounts[14] = 1;
					actionCounts[15] = 1;
				}
			}
		}
		endDialog();
	}

	public static void savePay()
	{
		writeRecord("Rpay", payData);
	}

	public static void loadPay()
	{
		payData = readRecord("Rpay");
		if (payData == null)
		{
			payData = GameData.defaultPayData;
		}
	}

	public static void saveProgress()
	{
		writeRecord("Ragnarok", saveData);
	}

	/**
	 * A missing record becomes two zero bytes; a zero first byte marks a fresh start with no stage
	 * to continue, so continue loads stage 0.
	 */
	public static void loadProgress()
	{
		saveData = readRecord("Ragnarok");
		if (saveData == null)
		{
			saveData = new byte[2];
		}
		if (saveData[0] == 0)
		{
			freshSave = true;
			saveData[1] = -1;
		}
		if (!freshSave)
		{
			onInit();
		}
	}

	/**
	 * Used by new game; the stored record is only replaced when saveProgress writes it.
	 */
	public static void resetSave()
	{
		saveData = new byte[2];
		freshSave = true;
	}

	public static void onInit()
	{
	}

	public static void onReset()
	{
	}

	/**
	 * States 7 and 8 share this screen and differ only in text id, 11 or 10; back returns to the
	 * previous state and mode.
	 */
	static void drawLoadPrompt()
	{
		if (isPressed(19))
		{
			setMode(lastMode);
			setState(prevState);
		}
		onIdle();
		String text = "";
		if (canvasState == 7)
		{
			text = BaseCanvas.getText(11);
		} else if (canvasState == 8)
		{
			text = BaseCanvas.getText(10);
		}
		short[] lines = cursorSprite.wrapText(text, 220, 300);
		int top = 160 - cursorSprite.measure( (int) lines[0]) / 2;
		cursorSprite.drawWrapped(gfx, text, lines, 120, top, 0, lines[0], 17);
		drawButtons(-1, 15);
	}
}
