/*
 * A full-screen MIDP Canvas that runs the game's main loop and holds nearly all game state in
 * static fields. The constructor makes it the current display and starts a thread whose run loop
 * reads input, calls updateFrame, then repaints and waits for the paint to finish, pacing most
 * screens to about 71 ms per frame. The screen id in menuCount picks both the update handler and
 * the paint handler, and setScreen sets actionLock to -1 so each screen's first handled frame sees
 * 0. setMenu lays out int-array menus, and pushState/popState keep a stack of screen, menu and
 * cursor in three parallel arrays. The system's hide and show callbacks stop and restart the loop
 * through isBusy.
 */
import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
	public static final int[] scaleSteps = {53, 42, 27, 15, 6};
	public static int[] barCurrent  = new int[8];
	public static int[] barTarget   = new int[8];
	public static final int[] blueGradient = {4037322, 10733026, 4037322};
	public static final int[] pinkGradient = {16375779, 16176095, 16176095};
	public static final int[] purpleGradient = {6167730, 11430655, 6167730};
	public static final int[] tealGradient = {4049562, 10740421, 4049562};
	public static final int[] peachGradient = {16376799, 16179155, 16179155};
	public static final int[] greenGradient = {6205980, 11468650, 6205980};
	public static final int[] paletteColors = {-65536, -8421505, -1470459, -16746752, -16776961, -65281};
	public static final int[] boxBounds = {133, 45, 1, 89};
	public static final int[] slotX = {29, 88, 146, 30, 88, 146};
	public static final int[] slotY = {56, 62, 56, 110, 116, 110};
	/**
	 * The single instance, assigned in the constructor.
	 */
	public static GameCanvas steel;
	/**
	 * While true, the run loop skips update, paint and pacing entirely; pauseGame sets it and
	 * showNotify clears it.
	 */
	public static boolean isBusy = false;
	/**
	 * pauseGame sets this to 2 when the canvas is hidden on screen 4 with a dialog showing.
	 */
	public static int lastInput = -1;
	/**
	 * Once true, the run loop ends and the application is destroyed with destroyApp(true).
	 */
	public static boolean launchPending = false;
	/**
	 * Handshake between run and paint: run clears it before updateFrame and sets it after, and
	 * paint draws only while it is true and then clears it, so a paint the system requests
	 * mid-update draws nothing and each update is drawn once.
	 */
	public static boolean painted;
	public static Image backBuffer;
	public static Graphics screenGraphics;
	public static int frameCounter;
	/**
	 * Frames since the last screen or stack change: setScreen sets -1 and updateFrame adds one
	 * before dispatching, so a handler sees 0 on its first frame; pushState, popState and
	 * resetStack set it to 0 instead.
	 */
	public static int actionLock;
	/**
	 * Current screen id; updateFrame and paint both switch on it, and setScreen is the usual way
	 * to change it.
	 */
	public static int menuCount;
	/**
	 * Menu layout as read by setMenu: entries 1 to length-3 are items, the last two go to
	 * menuIndex and lastMenuIndex, and setMenu never reads entry 0. An item's low 16 bits are a
	 * text id; bit 0x20000 leaves it out of all counts, and bit 0x80000 counts it but gives it no
	 * layout and no cursor stop.
	 */
	public static int[] mainMenu = {0, 1, 2, 3, 4, 5, 74, 29, 6, 7, 70, 64};
	/**
	 * setMenu rewrites bit 0x10000 on entries 1 to 4 of this array each time it is shown, from the
	 * low bits of bonusTimer.
	 */
	public static int[] optionsMenu = {3, 13, 16, 15, 14, 63, 64};
	public static int[] subMenu = {4, 17, 18, 19, 20, 21, 63, 64};
	public static int[] gameMenu = {5, 22, 24, 26, 36, 63, 64};
	public static int[] pauseMenu = {70, 30, 5, 29, 31, 32, 0, 7, 63, 64};
	public static int[] confirmMenu = {70, 75, 76, 63, 64};
	public static int[] levelMenu = {36, 37, 38, 39, 40, 41, 42, 63, 64};
	public static int[] levelMenuNoBack = {36, 37, 38, 39, 40, 41, 42, 70, 64};
	public static int[] helpMenu = {49, 50, 51, 63, 64};
	public static int[] creditsMenu = {21, 44, 45, 63, 64};
	public static int[] creditMenuIds = {46, 47, 48, 63, 64};
	public static int[] aboutMenu = {33, 34, 35, 63, 64};
	public static int[] quitMenu = {52, 53, 54, 63, 64};
	public static int[] currentMenu;
	/**
	 * Index into currentMenu of the highlighted item, in the range 1 to length-3.
	 */
	public static int cursorPos;
	/**
	 * Running offsets per item index, filled by setMenu; entry 0 is the base of 0.
	 */
	public static byte[] labelOffsets = new byte[20];
	public static byte contentHeight = 0;
	/**
	 * Widest selectable label, as reported by Sprite.lastWidth after smallFont.setText.
	 */
	public static int scrollLimit = 0;
	public static int itemCount;
	public static int selectableCount;
	public static int pauseCounter = 0;
	/**
	 * This and the next two arrays form one stack indexed by menuOpen: saved screen id, saved menu
	 * array and saved cursor, eight levels deep (indices 0 to 7).
	 */
	public static int[] pairTimers = new int[8];
	public static int[][] frameTable = new int[8][];
	public static int[] bonusScores = new int[8];
	/**
	 * Top index of the stack above; -1 means empty.
	 */
	public static int menuOpen = -1;
	/**
	 * Recomputed by setMenu: true when any stacked screen id is 4.
	 */
	public static boolean paused;
	public static int menuScroll = 0;
	public static int menuTop;
	/**
	 * Set by setMenu from the menu's second-to-last entry.
	 */
	public static int menuIndex;
	/**
	 * Set by setMenu from the menu's last entry.
	 */
	public static int lastMenuIndex;
	public static int selectedLanguage = -1;
	public static final String[] languageCodes = {"en", "fr", "es", "de", "it", "pt"};
	public static long lastTime;
	public static Image splashImage;
	public static Image logoImage;
	public static Sprite titleSprite;
	public static int pendingLoad = -1;
	public static int loadStep;
	public static int[] loadQueue;
	public static int viewX;
	public static int viewY;
	public static int viewWidth;
	public static int viewHeight;
	public static int targetX;
	public static int targetY;
	public static int scrollX = 0;
	public static int scrollY = 0;
	public static int scrollSpeedX = 0;
	public static int scrollSpeedY = 0;
	public static int shakeX = 0;
	public static int shakeY = 0;
	public static int levelIndex;
	public static int stageIndex;
	public static int roundIndex;
	public static int playerX;
	public static int playerY;
	public static int playerFrame;
	public static byte playerState = 0;
	public static boolean showHints = false;
	public static final int[] tipTextIds = {233, 0, 234, 361, 234, 362, 235, 224, 235, 227, 235, 230, 235, 222, 235, 220, 236,
			8, 236, 9, 236, 10, 236, 11, 236, 12, 236, 14};
	public static boolean tipShown;
	public static byte[] inventory = new byte[4];
	public static byte[] outfitFlags = new byte[12];
	public static int outfitCount = 0;
	public static byte[] itemTypes = new byte[60];
	public static byte[] itemStates = new byte[60];
	public static int pickupCount = 0;
	public static int comboCount;
	public static boolean comboActive;
	public static boolean bonusActive;
	public static int selectedItem = -1;
	public static int hoveredItem = -1;
	public static int cameraX;
	public static int cameraY;
	public static int cameraTargetX;
	public static int cameraTargetY;
	public static byte direction;
	public static int speed;
	public static int jumpHeight;
	public static int jumpTimer;
	public static int animTimer;
	public static int animFrame;
	public static boolean onGround;
	public static int mapWidth;
	public static int mapHeight;
	public static int tileCols;
	public static int tileRows;
	public static int startTileX;
	public static int startTileY;
	public static boolean mapLoaded = false;
	public static int[] columnHeights = new int[10];
	public static int[] rowOffsets = new int[9];
	public static int gridCols = 8;
	public static int gridRows = 7;
	public static int[] objX = new int[56];
	public static int[] objY = new int[56];
	public static int[] objVelX = new int[56];
	public static int[] objVelY = new int[56];
	public static int[] objWidth = new int[56];
	public static int[] objHeight = new int[56];
	public static byte[] objType = new byte[56];
	public static byte[] objState = new byte[56];
	public static byte[] objFrame = new byte[56];
	public static int[] objTimer = new int[56];
	public static int objCount;
	public static int[] objStartX = new int[56];
	public static int[] objStartY = new int[56];
	public static int[] objTargetX = new int[56];
	public static int[] objTargetY = new int[56];
	public static int[] objParam = new int[56];
	public static int[] objScore = new int[56];
	public static int activeObj;
	public static int lastObj;
	public static int[] starX = new int[5];
	public static int[] starY = new int[5];
	public static int starCount;
	public static int[] scoreThresholds = {0, 10, 25, 50, 100, 250, 500, 750, 1000, 1500, 2500, 3000, 5000, 7500, 10000, 99999};
	public static int score;
	public static int bestScore;
	public static int lives = 6;
	public static int level;
	public static int levelTime;
	public static int timeLeft;
	public static int timeBonus;
	public static int bonusTimer = 0;
	public static int bonusX;
	public static int bonusY;
	public static int bonusFrame;
	public static int bonusType;
	public static int bonusValue;
	public static int particleCount;
	public static int[] particleX = new int[32];
	public static int[] particleY = new int[32];
	public static byte[] particleLife = new byte[32];
	public static int focusedObj = -1;
	public static int dialogX;
	public static int dialogY;
	public static int dialogWidth;
	public static int dialogHeight;
	public static int dialogLines;
	public static int dialogTimer;
	public static int dialogText;
	public static int dialogSpeaker;
	public static int dialogPage;
	public static int dialogPages;
	public static int dialogScroll;
	public static int dialogState;
	public static int dialogReturn;
	public static int dialogChoice;
	public static int dialogChoices;
	public static boolean dialogOpen;
	public static int[] objFlags = new int[56];
	public static boolean bossActive = false;
	public static int bossHealth = 0;
	public static int bossMaxHealth = 0;
	public static int bossX;
	public static int bossY;
	public static boolean bossHit = false;
	public static int bossPhase = 1;
	public static int bossTimer;
	public static int bossFrame;
	public static int bossAttack;
	public static int bossAttackTimer;
	public static int difficulty = 1;
	public static int stars;
	public static boolean levelComplete;
	public static int resultScore;
	public static int resultBonus;
	public static int resultTotal;
	public static int resultTimer;
	public static int resultStep;
	public static int newRecordIndex = -1;
	public static boolean recordSaved = false;
	public static int shopPage;
	public static int shopItem;
	public static int money = 0;
	public static int price;
	public static int purchasedItem;
	public static boolean purchaseConfirmed = false;
	public static boolean canAfford;
	public static int outfitTop;
	public static int outfitBottom;
	public static int outfitShoes;
	public static boolean outfitChanged = false;
	public static int outfitScore;
	public static byte[] saveData;
	public static final int[] levelTargets = {500, 750, 1000, 1250, 1500, 2000, 2500, 3000, 3500, 4000, 4500, 5000};
	public static final int[] levelTimes = {10, 15, 20, 20, 25, 30, 30, 35, 40, 40, 45, 50};
	public static int targetScore;
	public static int[] petStats = new int[6];
	public static int petHunger;
	public static int petHappiness;
	public static int petClean;
	public static int petEnergy;
	public static int petMood;
	public static int petAge;
	public static byte petState;
	public static int petTimer;
	public static byte petAction = -1;
	public static byte petFood = -1;
	public static byte petToy = -1;
	public static boolean petSleeping;
	public static boolean petSick;
	public static int petFrame = 0;
	public static int[] cardX = new int[6];
	public static int[] cardY = new int[6];
	public static int[] cardValue = new int[6];
	public static int[] cardState = new int[6];
	public static int cardFirst;
	public static int cardSecond;
	public static int cardMatches;
	public static int cardTimer;
	public static int cardMoves;
	public static int[] cardOrder = new int[6];
	public static int statGames = 0;
	public static int statWins = 0;
	public static int statLosses = 0;
	public static int statPlayTime = 0;
	public static int statItems = 0;
	public static int statCoins = 0;
	public static int statJumps = 0;
	public static int statFalls = 0;
	public static int statBosses = 0;
	public static int statDates = 0;
	public static int statShopping = 0;
	public static int statPhotos = 0;
	public static int statParties = 0;
	public static int statOutfits = 0;
	public static int statPets = 0;
	public static int[] trophyFlags = new int[6];
	public static int trophyCount;
	public static int trophyNew;
	public static int trophyTimer;
	public static final int[] levelPartCounts = {2, 3, 4, 5, 2, 3, 5, 6, 6, 4, 3, 6};
	public static int[][] levelObjects = new int[16][56];
	public static int[][] levelEvents = new int[16][26];
	public static int levelObjCount;
	public static int levelEventCount;
	public static boolean levelReady;
	public static int transitionStep = 0;
	public static int transitionX;
	public static int transitionY;
	public static int nextScreen = -1;
	public static int transitionTimer;
	public static Sprite fadeSprite;
	public static int nextMenu = -1;
	public static int popupType;
	public static int popupX;
	public static int popupY;
	public static int popupWidth;
	public static int popupHeight;
	public static boolean popupVisible;
	public static boolean menuArmed = false;
	public static int softKeyLeft = -1;
	public static int softKeyRight = -1;
	public static int messageTimer;
	public static String messageText;
	public static String titleText;
	public static String hintText;
	public static String[] messageLines;
	public static int messageLineCount;
	public static int messageScroll;
	public static int messageWidth;
	public static boolean messageVisible;
	public static int textX;
	public static int textY;
	public static int textWidth;
	public static int textHeight;
	public static int textColor;
	public static int textAnchor;
	public static int textLines;
	public static int textScrollX;
	public static int textScrollY;
	public static short[] textOffsets;
	public static int textStart;
	public static int textEnd;
	public static int textLength;
	public static Entry[] entries = new Entry[256];
	public static int entryCount = 0;
	public static int entryIndex;
	public static boolean entriesLoaded;
	public static int footerY = 189;
	public static boolean clockOn = false;
	public static boolean autoPlay = true;
	public static int clockTime;
	public static String[] menuTexts;
	public static String[] itemNames;
	public static boolean demoMode = false;
	public static boolean cheatsEnabled = false;
	public static int demoTimer = 0;
	public static int demoStep = 0;
	public static int[] highScores = new int[3];
	public static int[] highLevels = new int[3];
	public static int highScoreIndex;
	public static Random random = new Random();
	public static boolean soundEnabled = true;
	public static boolean musicEnabled = true;
	public static boolean vibrationEnabled = false;
	public static int currentMusic = -2;
	public static int musicLoop;
	public static ByteArrayInputStream[] soundStreams;
	public static Player player;
	public static long soundStartTime = 0L;
	public static String[] soundMimeTypes = {"audio/x-tone-seq", "audio/x-wav", "audio/midi"};
	public static int inputMode;
	public static int keyPressed;
	public static int pressedKeys;
	public static int keyRepeat;
	private static int keyHeldTime;
	private static int keyReleasedTime;
	public static int[] keyQueue = new int[32];
	public static int keyQueueHead = 0;
	public static int keyQueueTail = 0;
	public static byte[][] textData = new byte[2][];
	public static short[][] textIndex = new short[2][];
	public static String languageCode;
	public static int languageIndex;
	public static int[] spriteOffsets;
	public static byte[][] spriteData;
	public static int currentSoundId;
	public static int soundVolume;
	public static Sprite smallFont;
	public static Sprite largeFont;
	public static Sprite titleFont;
	public static Sprite[] sprites;
	public static Sprite cursorSprite;
	public static Sprite arrowSprite;
	public static Sprite iconSprite;
	public static boolean isHighScoreRun;
	/**
	 * Progress, 0 to 5, through the five-step key sequence checked in run.
	 */
	public static int idleCounter;
	public static String version = "x.x.x";
	private static String versionProperty = "MIDlet-Version";
	private static String recordStoreName = "ParisHiltonDQ";

	/**
	 * Registers itself as the current display before starting the thread, so the first frame is
	 * painted on a visible canvas.
	 */
	public GameCanvas() {
		steel = this;
		Display.getDisplay(GloftPH.getInstance()).setCurrent(this);
		setFullScreenMode(true);
		new Thread(this).start();
	}

	/**
	 * Clears isBusy so the loop resumes updating, then restarts sound 0 on screen 1, or on screen
	 * 2 when the main menu is shown and pauseCounter is 0.
	 */
	public final void showNotify() {
		Thread.yield();
		isBusy = false;
		resetInput(5);
		if ((getScreen() == 2 && currentMenu == mainMenu && pauseCounter == 0) || getScreen() == 1) {
			queueSound(0, -1);
		}
	}

	/**
	 * Yields, then freezes the game through pauseGame until showNotify runs.
	 */
	public final void hideNotify() {
		Thread.yield();
		pauseGame();
	}

	public final void refreshDisplay() {
		Display.getDisplay(GloftPH.getInstance()).setCurrent(this);
	}

	/**
	 * Stops updates and music, then acts per screen. On screens 2 and 5, an info-style menu is
	 * rebuilt with its cursor at item 2; on screen 10, after its first frame, the state is pushed
	 * and confirmMenu is shown on screen 2; on screen 4 with a dialog up, lastInput becomes 2.
	 * isBusy stays true until showNotify clears it.
	 */
	public static void pauseGame() {
		isBusy = true;
		currentSoundId = -1;
		pauseMusic();
		resetInput(3);
		pauseCounter = 0;
		int n;
		switch (n = getScreen()) {
			case 2:
			case 5: {
				if (currentMenu == aboutMenu || currentMenu == helpMenu || currentMenu == creditsMenu || currentMenu == quitMenu || currentMenu == creditMenuIds) {
					setMenu(currentMenu, 2);
					return;
				}
				break;
			}
			case 10: {
				if (actionLock > 0) {
					// pushState saves screen 10 and its menu first, so popState can return to it
					// after the confirm menu.
					pushState();
					setMenu(confirmMenu, 1);
					// setScreen comes after pushState, so actionLock ends at -1, not 0.
					setScreen(2);
				}
				break;
			}
			case 4: {
				if (hasDialog()) {
					lastInput = 2;
					return;
				}
				break;
			}
		}
	}

	public static void resumeGame() {
		// Restarts the clock only when both clockOn and autoPlay are true.
		if (clockOn && autoPlay) {
			setClock(true);
		}
	}

	/**
	 * Frame loop: runs until launchPending is set, does nothing but yield while isBusy is true,
	 * and otherwise does one update, one synchronous repaint, optional pacing, and one step of the
	 * key-sequence check.
	 */
	public final void run() {
		setScreen(0);
		while (!launchPending) {
			long currentTimeMillis = System.currentTimeMillis();
			Thread.yield();
			if (!isBusy) {
				updateInput();
				painted = false;
				updateFrame();
				painted = true;
				repaint();
				serviceRepaints();
				// n is 1 when the frame is paced. Screens 9 and 11 are never paced; screen 0 is
				// paced only when actionLock is 1, and screen 1 only when pendingLoad is -2.
				int n = 1;
				if (menuCount == 9 || menuCount == 11) {
					n = 0;
				}
				if (menuCount == 0 && actionLock != 1) {
					n = 0;
				}
				if (menuCount == 1 && pendingLoad != -2) {
					n = 0;
				}
				if (n != 0) {
					try {
						while (true) {
							long currentTimeMillis2 = System.currentTimeMillis();
							// Busy-waits until 71 ms have passed since the frame began; if update
							// and paint took 30 ms, it spins about 41 ms more. A clock that moves
							// backwards ends the wait at once.
							if (currentTimeMillis2 - currentTimeMillis >= 71L || currentTimeMillis2 < currentTimeMillis) {
								break;
							}
							Thread.sleep(0L);
						}
					} catch (Exception ex) {
					}
				}
				// Frames with no key held leave idleCounter unchanged. A frame with keys either
				// advances it, when the expected bit is among the held keys, or sends it back to
				// 0. The shift (4 - idleCounter) * 8 picks byte 4 of the constant at step 0 and
				// byte 0 at step 4, so the sequence is read from the high byte downward.
				if (idleCounter < 5) {
					isHighScoreRun = false;
					if (pressedKeys != 0) {
						// five key bit indices packed one per byte; each step must match the next one
						if ((pressedKeys & 1 << (int) (77326780163L >> (5 - idleCounter - 1 << 3) & 0xffL)) != 0) {
							++idleCounter;
						}
						else {
							idleCounter = 0;
						}
					}
				}
				else {
					// Set again on every frame while idleCounter is 5; any frame below 5 clears it
					// first.
					isHighScoreRun = true;
				}
			}
		}
		GloftPH.getInstance().destroyApp(true);
	}

	/**
	 * Runs one frame of the current screen. All exceptions are caught here, so a failing handler
	 * loses that frame but does not end the run loop.
	 */
	private static synchronized void updateFrame() {
		try {
			frameCounter++;
			// While paused on any screen except 2 and 5, loadSaveSlot runs every frame. When
			// menuArmed is also true, the overlay is handled and the method returns before
			// actionLock++ and the screen handler, so only screen 4 keeps its music updated.
			if (isPaused() && menuCount != 2 && menuCount != 5) {
				loadSaveSlot();
				if (menuArmed) {
					applyPause();
					if (menuCount == 4) {
						updateMusic();
					}
					return;
				}
			}
			// Incremented before dispatch, so after setScreen's -1 the handler's first frame sees
			// 0.
			actionLock++;
			switch (menuCount) {
				case 0: {
					runLoadStep();
					break;
				}
				case 1: {
					advanceState();
					break;
				}
				case 9: {
					loadScreenResources();
					break;
				}
				case 5: {
					tick();
					break;
				}
				case 6: {
					releaseLabelsIfFlagged();
					break;
				}
				case 7: {
					handleInputFlags();
					break;
				}
				case 13: {
					updateCredits();
					break;
				}
				case 18:
				case 12: {
					handleMenuInput2();
					break;
				}
				case 10: {
					handleMenuInput();
					break;
				}
				case 11: {
					advanceTransition();
					break;
				}
				case 14: {
					updateStatus();
					break;
				}
				case 16: {
					updateHelp();
					break;
				}
				case 15: {
					updateItems();
					break;
				}
				case 2: {
					loadLabels();
					break;
				}
				case 17: {
					updateClock();
					break;
				}
				case 4: {
					updateGame();
					break;
				}
			}
		}
		catch (Exception ex) {
		}
	}

	/**
	 * Draws only a frame that the run loop has just finished updating, chosen by the same screen
	 * id as updateFrame. The paused overlay from drawSaveSlots is drawn last, so it lies on top of
	 * the screen. Exceptions are swallowed so a drawing failure does not reach the system.
	 */
	public final synchronized void paint(Graphics g) {
		if (!painted) {
			return;
		}
		painted = false;
		try {
			switch (menuCount) {
				case 6: {
					drawBattle(g);
					break;
				}
				case 7: {
					drawFlash(g);
					break;
				}
				case 10: {
					drawBattleScreen(g);
					break;
				}
				case 15: {
					drawCredits(g);
					break;
				}
				case 18: {
					drawPurchase(g);
					break;
				}
				case 12: {
					drawShop(g);
					break;
				}
				case 11: {
					drawDialog(g);
					break;
				}
				case 0: {
					drawLoading(g);
					break;
				}
				case 16: {
					drawHelp(g);
					break;
				}
				case 1: {
					drawMap(g);
					break;
				}
				case 2:
				case 5: {
					drawScreen(g);
					break;
				}
				case 17: {
					drawSplash(g);
					break;
				}
				case 9: {
					drawLoadingFade(g);
					break;
				}
				case 13: {
					drawSkills(g);
					break;
				}
				case 14: {
					drawHud(g);
					break;
				}
				case 4: {
					drawBossBar(g);
					if (hasDialog()) {
						// Adds frame 0 of cursorSprite near the bottom-right corner while a dialog
						// is showing.
						cursorSprite.draw(g, 0, 175, 203, 0, 0, 0);
					}
					break;
				}
			}
			if (isPaused() && menuCount != 2 && menuCount != 5) {
				drawSaveSlots(g);
			}
		}
		catch (Exception ex) {}
	}

	/**
	 * The parameter has the same name as the field, so the field is written through the class
	 * name.
	 */
	private static void setScreen(int menuCount) {
		GameCanvas.menuCount = menuCount;
		actionLock = -1;
	}

	private static int getScreen() {
		return menuCount;
	}

	/**
	 * Saves the current screen, menu and cursor at the next stack level, then sets the cursor to 1
	 * for the menu that follows.
	 */
	private static void pushState() {
		menuOpen++;
		pairTimers[menuOpen] = menuCount;
		frameTable[menuOpen] = currentMenu;
		(bonusScores)[menuOpen] = cursorPos;
		cursorPos = 1;
		actionLock = 0;
	}

	/**
	 * Writes menuCount directly rather than through setScreen, so actionLock ends at 0, not -1.
	 * setMenu runs before menuOpen is decremented, so its scan for screen 4 still includes the
	 * entry being popped.
	 */
	private static void popState() {
		GameCanvas.menuCount = pairTimers[menuOpen];
		setMenu(frameTable[menuOpen], bonusScores[menuOpen]);
		menuOpen--;
		actionLock = 0;
	}

	private static void resetStack() {
		GameCanvas.menuOpen = -1;
		actionLock = 0;
	}

	/**
	 * Saves the current state, then shows the given menu with its cursor on item 1.
	 */
	private static void pushMenu(int[] array) {
		pushState();
		setMenu(array, 1);
	}

	/**
	 * Rebuilds all derived layout state for a menu: the paused flag, the options bits, per-item
	 * offsets, counts, the widest label and a valid cursor. Example: with bonusTimer 5 (binary
	 * 0101), bits 0 and 2 are set, so 0x10000 is cleared on optionsMenu[1] and [3] and set on [2]
	 * and [4].
	 */
	private static void setMenu(int[] array, int selectedItem) {
		paused = false;
		for (int i = 0; i <= menuOpen; ++i) {
			if (pairTimers[i] == 4) {
				paused = true;
				break;
			}
		}
		if (array == optionsMenu) {
			for (int j = 0; j < optionsMenu.length - 3; ++j) {
				if ((bonusTimer & 1 << j) == 0x0) {
					optionsMenu[j + 1] |= 65536;
				}
				else {
					optionsMenu[j + 1] &= -65537;
				}
			}
		}
		labelOffsets[0] = 0;
		contentHeight = 0;
		final int[] array2 = new int[20];
		scrollLimit = 0;
		currentMenu = array;
		cursorPos = selectedItem;
		itemCount = 0;
		selectableCount = 0;
		for (int k = 1; k <= currentMenu.length - 3; ++k) {
			if ((currentMenu[k] & 0x20000) == 0x0) {
				itemCount++;
				if ((currentMenu[k] & 0x80000) == 0x0) {
					selectableCount++;
					final String text = getText(currentMenu[k] & 0xFFFF);
					// Each selectable label moves the offset by Sprite.UiHelper's result minus
					// one; a result of 3 adds 2 to the previous entry. The byte cast limits the
					// total to 127.
					labelOffsets[k] = (byte)(labelOffsets[k - 1] + (Sprite.UiHelper(text, 0, text.length(), '\n', array2) - 1));
					contentHeight = labelOffsets[k];
					smallFont.setText(text);
					if (Sprite.lastWidth > scrollLimit) {
						scrollLimit = Sprite.lastWidth;
					}
				}
			}
		}
		// Guarded by selectableCount because with no selectable item the search would never end.
		// It steps past hidden or non-stop items and wraps from length-3 back to 1; in pauseMenu
		// (length 10) the valid stops are 1 to 7.
		if (selectableCount > 0) {
			while ((currentMenu[cursorPos] & 0xA0000) != 0x0) {
				if (++cursorPos > currentMenu.length - 3) {
					cursorPos = 1;
				}
			}
		}
		menuIndex = currentMenu[currentMenu.length - 2];
		lastMenuIndex = currentMenu[currentMenu.length - 1];
	}

	/**
	 * Maps the ids 63, 7, 64 and 65 to frames 20 to 23 of sprites[20]; any other id returns -1,
	 * meaning no icon.
	 */
	private static int mapButton(final int n) {
		if (n == 63) {
			return 20;
		}
		if (n == 7) {
			return 23;
		}
		if (n == 64) {
			return 21;
		}
		if (n == 65) {
			return 22;
		}
		return -1;
	}

	/**
	 * Paints the bottom strip into the back-buffer graphics: a white 12-pixel band at y 186 and a
	 * coloured 7-pixel band at y 198, both 176 pixels wide.
	 */
	private static void drawHealthBars() {
		screenGraphics.setColor(-601386);
		screenGraphics.fillRect(0, 198, 176, 7);
		screenGraphics.setColor(-1);
		screenGraphics.fillRect(0, 186, 176, 12);
	}

	/**
	 * Draws the two bottom corner labels: n at the left (text at x 17, icon at x 10) and n2 at the
	 * right (text at x 159, icon at x 166). An id of 70 skips that side, and an icon is drawn only
	 * when mapButton knows the id.
	 */
	private static void drawItemIcons(final Graphics graphics, final int n, final int n2) {
		if (n != 70) {
			smallFont.setAlign(4);
			smallFont.drawText(graphics, getText2(n), 17, 197, 36);
			final int mapButton;
			if ((mapButton = mapButton(n)) >= 0) {
				sprites[20].draw(graphics, mapButton, 10, 191, 0, 0, 0);
			}
		}
		if (n2 != 70) {
			smallFont.setAlign(4);
			smallFont.drawText(graphics, getText2(n2), 159, 197, 40);
			final int mapButton2;
			if ((mapButton2 = mapButton(n2)) >= 0) {
				sprites[20].draw(graphics, mapButton2, 166, 191, 0, 0, 0);
			}
		}
	}
}
