/*
 * Runs a full-screen MIDP canvas game from one background thread. The constructor makes the canvas
 * current and starts run. Each frame, run reads input, calls update to advance the handler chosen
 * by gameState, then calls repaint and serviceRepaints so paint draws the same state through a
 * matching switch. Almost all data is held in static fields shared by these two paths, and
 * needsPaint makes paint draw only after a finished update. Menus are int arrays: a header entry,
 * then item string ids carrying flag bits, then the left and right soft-key commands. setMenu lays
 * a menu out, and pushState and popState keep a small stack of saved state, menu and cursor.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import java.io.InputStream;

/**
 * Only one instance is expected; the constructor stores it in instance so static code can reach
 * the canvas.
 */
public final class GameEngine extends Canvas implements Runnable {
  public static final int[] iconOffsets = {47, 37, 25, 14, 6};

  public static int[] slotX = new int[8];
  public static int[] slotY = new int[8];
  public static final int[] barColorsDone = {4037322, 10733026, 4037322};
  public static final int[] barColorsEmpty = {16375779, 16176095, 16176095};
  public static final int[] barColorsTarget = {6167730, 11430655, 6167730};
  public static final int[] scoreBarColorsDone = {4049562, 10740421, 4049562};
  public static final int[] scoreBarColorsEmpty = {16376799, 16179155, 16179155};
  public static final int[] scoreBarColorsTarget = {6205980, 11468650, 6205980};
  public static final int[] colorPalette = {-65536, -8421505, -1470459, -16746752,
                                            -16776961, -65281};
  public static final int[] awardPanelX = {96, 32, 0, 64};
  public static final int[] medalX = {20, 63, 107, 22, 63, 107};
  public static final int[] medalY = {42, 46, 42, 88, 92, 88};
  public static GameEngine instance;
  /**
   * While true, run's loop only yields and skips update and paint entirely, so this flag is what
   * holds the game still; pause sets it and showNotify clears it.
   */
  public static boolean suspended = false;
  public static int pauseMenuCountdown = -1;
  public static boolean exitRequested = false;
  /**
   * Cleared before update and set after it, so a system-triggered paint that arrives mid-update
   * returns without drawing half-updated state.
   */
  public static boolean needsPaint;
  public static Image backgroundImage;
  public static Graphics screenGraphics;
  public static int frameCounter;
  /**
   * Frames spent in the current state; setState puts it at -1 so update's increment makes the
   * first handled frame 0.
   */
  public static int stateStep;
  public static int gameState;
  /**
   * Menu layout: entry 0 is a header, entries 1 to length-3 are items whose low 16 bits are a
   * string id, and the last two are the left and right soft-key commands; for mainMenu (12
   * entries) that is items 1 to 9 with soft keys 70 and 64.
   */
  public static int[] mainMenu = {0, 1, 2, 3, 4, 5, 74, 29, 6, 7, 70, 64};
  public static int[] quickPlayMenu = {3, 13, 16, 15, 14, 63, 64};
  public static int[] extrasMenu = {4, 17, 18, 19, 20, 21, 63, 64};
  public static int[] optionsMenu = {5, 22, 24, 26, 36, 63, 64};
  public static int[] inGameMenu = {70, 30, 5, 29, 31, 32, 0, 7, 63, 64};
  public static int[] linksPauseMenu = {70, 75, 76, 63, 64};
  public static int[] languageMenu = {36, 37, 38, 39, 40, 41, 42, 63, 64};
  public static int[] startupLanguageMenu = {36, 37, 38, 39, 40, 41, 42, 70, 64};
  public static int[] backToMapConfirmMenu = {49, 50, 51, 63, 64};
  public static int[] resetConfirmMenu = {21, 44, 45, 63, 64};
  public static int[] quitToMainConfirmMenu = {46, 47, 48, 63, 64};
  public static int[] exitConfirmMenu = {33, 34, 35, 63, 64};
  public static int[] restartConfirmMenu = {52, 53, 54, 63, 64};
  /**
   * Always one of the static menu arrays, so menus are compared by reference (as in pause and
   * showNotify) and setMenu's flag updates on quickPlayMenu change the shared array itself.
   */
  public static int[] currentMenu;
  /**
   * Index into currentMenu of the selected item, kept in 1..length-3 and moved off skipped or
   * hidden entries by setMenu.
   */
  public static int menuCursor;
  /**
   * Cumulative count of extra wrapped lines up to each item; entry 0 stays 0 as the base for item
   * 1.
   */
  public static byte[] itemOffsets = new byte[20];
  public static byte menuExtraLines = 0;
  public static int maxWidth = 0;
  /**
   * Items not flagged 0x20000; selectableCount below further excludes 0x80000 items, so it counts
   * only items that can be selected.
   */
  public static int menuItemCount;
  public static int selectableCount;
  public static int actionDelay = 0;
  /**
   * State stack: this array holds saved gameState values, menuStack the saved menus and
   * cursorStack the saved cursors, all indexed by stackTop, which is -1 when the stack is
   * empty; eight slots limit the depth to eight.
   */
  public static int[] stateStack = new int[8];
  public static int[][] menuStack = new int[8][];
  public static int[] cursorStack = new int[8];
  public static int stackTop = -1;
  /**
   * True when any saved state on the stack is state 4; recomputed on every setMenu call.
   */
  public static boolean gameOnStack;
  public static int flashTimer = 0;
  public static int linksItemY;
  /**
   * Copied from the last two menu entries by setMenu; drawSoftKeyLabels treats 70 as no command on
   * that side.
   */
  public static int leftCommand;
  public static int rightCommand;
  public static int languageIndex = -1;
  public static final String[] languageCodes = {"en", "fr", "es", "de", "it", "pt"};
  public static long stageStartTime;
  public static Image logoImage;
  public static Image gemStripImage;
  public static SpriteRenderer titleArt;
  public static int loadingProgress = -1;
  public static int spriteLoadSlot;
  public static int[] creditLineOffsets;
  public static int scrollLimit;
  public static int scrollPos;
  public static int lastLine;
  public static int lineCursor;
  public static int scrollSpeed;
  public static int lineCount;
  public static int chapterAwards = 0;
  public static int specialAwards = 0;
  public static int gemMedals = 0;
  public static int pendingChapterAwards;
  public static int pendingGemMedals = 0;
  public static int pendingSpecialAwards = 0;
  public static int notificationId;
  public static int browserPage;
  public static int browserPageCount;
  public static int browserMode;
  public static int currentScreenId;
  public static int pageArrowX = 0;
  public static byte unlockedPictures = 0;
  public static boolean pictureLoadPending = false;
  public static final int[] helpPages = {233, 0, 234, 361, 234, 362, 235, 224, 235, 227, 235, 230, 235, 222, 235, 220, 236,
          8, 236, 9, 236, 10, 236, 11, 236, 12, 236, 14};
  public static boolean fullScreenHelp;
  public static byte[] bonusGameStates = new byte[4];
  public static byte[] rowUnlockBursts = new byte[12];
  public static int score = 0;
  public static byte[] cellDone = new byte[60];
  public static byte[] cellStars = new byte[60];
  public static int unlockedCells = 0;
  public static int currentCell;
  public static boolean careerMode;
  public static boolean guidedCareer;
  public static int lastCell = -1;
  public static int pendingChapter = -1;
  public static int markerSlot;
  public static int mapSlot;
  public static int pageFirstCell;
  public static int pageEndCell;
  public static byte earnedStars;
  public static int starBonusPoints;
  public static int unlockedSlot;
  public static int unlockedRow;
  public static int unlockedModeId;
  public static int unlockedPicture;
  public static boolean finished;
  public static int mapMarkerX;
  public static int mapMarkerY;
  public static int mapMarkerTargetX;
  public static int mapMarkerTargetY;
  public static int mapMarkerStepX;
  public static int mapMarkerStepY;
  public static boolean gameCompleted = false;
  public static int[] columnX = new int[10];
  public static int[] rowY = new int[9];
  public static int boardWidth = 8;
  public static int boardHeight = 7;
  /**
   * Board arrays have 56 cells, one per cell of the 8 by 7 grid given by boardWidth and
   * boardHeight; the other 56-entry per-cell arrays follow the same size.
   */
  public static int[] board = new int[56];
  public static int[] tilesBackup = new int[56];
  public static int[] cellFlags2 = new int[56];
  public static int[] comboFlags = new int[56];
  public static int[] fallDelayArr = new int[56];
  public static int[] cellPickups = new int[56];
  public static byte[] cellCharges = new byte[56];
  public static byte[] cellCooldowns = new byte[56];
  public static byte[] cellDelays = new byte[56];
  public static int[] cellHits = new int[56];
  public static int maxCellHits;
  public static int[] drawnCellValues = new int[56];
  public static int[] cellDirty = new int[56];
  public static int[] cellX = new int[56];
  public static int[] cellY = new int[56];
  public static int[] targetOffsetX = new int[56];
  public static int[] targetOffsetY = new int[56];
  public static int cursorCol;
  public static int cursorRow;
  public static int[] cooldowns = new int[5];
  public static int[] drawnIconFrames = new int[5];
  public static int wildGemKind;
  /**
   * Ascending score limits with 16 entries, ending at 99999.
   */
  public static int[] scoreThresholds = {0, 10, 25, 50, 100, 250, 500, 750, 1000, 1500,
                                         2500, 3000, 5000, 7500, 10000, 99999};
  public static int boardOffsetX;
  public static int boardOffsetY;
  public static int activeKindCount = 6;
  public static int screenState;
  public static int fallbackState;
  public static int stepCounter;
  public static int swapDirection;
  public static int achievedBits = 0;
  public static int gameMode;
  public static int selectedTile;
  public static int firstSelectedCell;
  public static int secondSelectedCell;
  public static int seedRunCount;
  public static int seedRunCellCount;
  public static int[] comboLengths = new int[32];
  public static int[] comboPositions = new int[32];
  public static byte[] comboTypes = new byte[32];
  public static int comboIndex = -1;
  public static int levelIndex;
  public static int actionCount;
  public static int roundScore;
  public static int drawnScore;
  public static int cascadeLevel;
  public static int comboTotal;
  public static int comboCellCount;
  public static int targetScore;
  public static int chargesCleared;
  public static int shownChargesCleared;
  public static int chargesToClear;
  public static int targetKind;
  public static int targetKindGoal;
  public static int shownTargetKindCount;
  public static int counterAnimFrame;
  public static boolean goalReached;
  public static int[] swapHintBits = new int[56];
  public static boolean possibleMovesCounted = false;
  public static int possibleMoveScore = 0;
  public static int hintWobbleTicks = 0;
  public static int hintFromIndex;
  public static int hintToIndex;
  public static boolean hintHorizontal = false;
  public static int hintMode = 1;
  public static int frameTicks;
  public static int drainTicks;
  public static int drainInterval;
  public static int energy;
  public static int energyMax = 1;
  public static int lastClockValue;
  public static boolean autoCharge;
  public static int playTickCount;
  public static int keyRepeatCountdown;
  public static int heldKey;
  public static int swapFrom;
  public static int replacementTile;
  public static int demoIndex = -1;
  public static boolean paused = false;
  public static int cursorShownX;
  public static int cursorShownY;
  public static int cursorGlideSteps = 0;
  public static int barShownValue;
  public static int barTarget;
  public static boolean warningShown = false;
  public static boolean lastWarning;
  public static int lastBarTarget;
  public static int lastBarValue;
  public static int clockWidth;
  public static boolean tutorialSeen = false;
  public static int spriteFrame;
  public static byte[] tutorialScript;
  /**
   * levelTargetScores and levelGemGoals each hold twelve entries, the same count as rowLimits.
   */
  public static final int[] levelTargetScores = {500, 750, 1000, 1250, 1500, 2000, 2500, 3000,
                                            3500, 4000, 4500, 5000};
  public static final int[] levelGemGoals = {10, 15, 20, 20, 25, 30, 30, 35, 40, 40, 45, 50};
  public static int gameStartPlayTime;
  public static int[] candidateIds = new int[6];
  public static int multiplier;
  public static int pendingValue;
  public static int clearedMinX;
  public static int clearedMaxX;
  public static int clearedMinY;
  public static int clearedMaxY;
  public static byte sweepStamp;
  public static int pickupMultiplier;
  public static byte readingFirstPhrase = -1;
  public static byte readingSecondPhrase = -1;
  public static byte readingThirdPhrase = -1;
  public static boolean animating;
  public static boolean colorConversionMove;
  public static int idleTimer = 0;
  public static int[] colorCounts = new int[6];
  public static int[] kindSnapshot = new int[6];
  public static int[] kindCleared = new int[6];
  public static int[] kindScored = new int[6];
  public static int roundComboCount;
  public static int roundGemsCleared;
  public static int multiComboClears;
  public static int roundBestCombos;
  public static int roundBestCascade;
  public static int[] kindClearedTotal = new int[6];
  public static int playTimeSeconds = 0;
  public static int totalGemsCleared = 0;
  public static int lineBlastCount = 0;
  public static int colorConversionCount = 0;
  public static int wildGemUseCount = 0;
  public static int bestCombos = 0;
  public static int bestCascade = 0;
  public static int bestScoreRound = 0;
  public static int bestChain = 0;
  public static int chainCount = 0;
  public static int threeCount = 0;
  public static int fourCount = 0;
  public static int fiveCount = 0;
  public static int thresholdIndex = 0;
  public static int endlessScore = 0;
  public static int[] kindOrder = new int[6];
  public static int kindIconY;
  public static int listY;
  public static int listCount;
  public static final int[] rowLimits = {2, 3, 4, 5, 2, 3, 5, 6, 6, 4, 3, 6};
  public static int[][] undoBoards = new int[16][56];
  public static int[][] undoStates = new int[16][26];
  public static int undoHead;
  public static int undoMark;
  public static boolean undoSnapshotDue;
  public static int bestPercent = 0;
  public static int cardsLeft;
  public static int cardsMatched;
  public static int bestTime = -1;
  public static int pairAttempts;
  public static SpriteRenderer bigImage;
  public static int bandView = -1;
  public static int phase;
  public static int transitionKind;
  public static int transitionKindOut;
  public static int portraitKind;
  public static int iconIndex;
  public static boolean portraitOnLeft;
  public static boolean overlaysRunUnderBand = false;
  public static int bandTile = -1;
  public static int bonusIcon = -1;
  public static int phaseTick;
  public static String title;
  public static String subtitle;
  public static String footer;
  public static String[] items;
  public static int itemIndex;
  public static int itemDelay;
  public static int itemDelayReset;
  public static boolean saveOnClose;
  public static int bandFullHeight;
  public static int currentBandHeight;
  public static int slideOffsetX;
  public static int homeY;
  public static int slideY;
  public static int textAlign;
  public static int portraitOffsetX;
  public static int colorTop;
  public static int colorBottom;
  public static short[] textLayout;
  public static int topStripHeight;
  public static int bottomStripHeight;
  public static int iconColumnWidth;
  /**
   * Fixed pool of 64 effect slots; effectCount tracks how many are in use.
   */
  public static SpriteObject[] effects = new SpriteObject[64];
  public static int effectCount = 0;
  public static int activeSpriteCount;
  public static boolean cursorShown;
  public static int recordSize = 189;
  public static boolean loadedOk = false;
  public static boolean languageChosen = true;
  public static int selectedIndex;
  public static String[] urls;
  public static String[] labels;
  public static boolean linksVisited = false;
  public static boolean selectionChanged = false;
  public static int hintsSeenEver = 0;
  public static int hintsSeenThisGame = 0;
  public static int[] pendingBits = new int[3];
  public static int[] pendingHintTriggers = new int[3];
  public static int queuedHintCount;
  public static Random random = new Random();
  public static boolean soundOn = true;
  public static boolean vibrationOn = true;
  public static boolean extraFlag2 = false;
  public static long lastVibrateTime = 0L;
  public static SoundManager soundPlayer = null;
  public static int inputLockTicks;
  public static int heldKeys;
  public static int justPressedKeys;
  public static int previousHeldKeys;
  private static int keysDown;
  private static int keysUp;
  public static int[] keyBuffer = new int[32];
  public static int keyBufferHead = 0;
  public static int keyBufferCount = 0;
  public static byte[][] stringPacks = new byte[2][];
  public static short[][] stringOffsets = new short[2][];
  public static String openedResourcePath;
  public static int resourceCount;
  public static int[] resourceOffsets;
  public static byte[][] resourceData;
  public static int screenDirty;
  public static int backBufferDirty;
  public static SpriteRenderer textRenderer;
  public static SpriteRenderer effectSheet;
  public static SpriteRenderer bigText;
  public static SpriteRenderer[] sprites;
  public static SpriteRenderer cursorSprite;
  public static SpriteRenderer ballSprite;
  public static SpriteRenderer linkArrowSprite;
  /**
   * Becomes true once cheatStep reaches 5 in run and stays true, because no shown code resets
   * cheatStep after that.
   */
  public static boolean cheatEntered;
  public static int cheatStep;

  public static String versionString = "x.x.x";
  /**
   * Name of the standard MIDlet manifest attribute that holds the suite version; versionString
   * keeps its placeholder until it is replaced.
   */
  private static String manifestVersionKey = "MIDlet-Version";
  /**
   * A single record in this store holds the whole save.
   */
  private static String recordStoreName = "ParisHiltonDQ";

    // Low 16 bits of a menu entry hold its text id, the high bits hold flags
    private static final int ID_MASK = 0xFFFF;

    private static final int FLAG_DISABLED = 0x10000;

    private static final int FLAG_NO_COUNTER = 0x20000;

    private static final int FLAG_FOCUSED = 0x40000;
	/**
	 * Each kindClearedTotal entry at or above this value sets its bit in gemMedals when paintAwards
	 * runs.
	 */
	public static final int ACHIEVEMENT_THRESHOLD = 5000;

    /**
     * Motion kinds for setSlide, one for entering and one for leaving. INSTANT grows or shrinks
     * the band's height. PUSH kinds slide the band sideways 15 pixels per tick. CENTERED kinds
     * slide it vertically 15 pixels per tick. STEADY has no motion.
     */
    private static final int TR_INSTANT            = 0;
    private static final int TR_PUSH_NEXT          = 1;
    private static final int TR_PUSH_PREV          = 2;
    private static final int TR_CENTERED_NEXT      = 3;
    private static final int TR_CENTERED_PREV      = 4;
    private static final int TR_STEADY             = 5;

    /**
     * Screen life cycle used by updateTransition: showing means entering, waiting means holding
     * for a key or timeout, ending means leaving.
     */
    private static final int PHASE_SHOWING         = 1;
    private static final int PHASE_WAITING         = 2;
    private static final int PHASE_ENDING          = 3;

    /**
     * Fixed capacity of effects. addOverlayAt drops new objects once it is full.
     */
    private static final int MAX_OVERLAYS   = 64;
    /**
     * Overlays with priority at or below this value are painted before the cursor, the rest after
     * it.
     */
    private static final int  OVERLAY_GAME_CEILING = 50;

  /**
   * Sets instance before the thread starts, so run and every static helper can rely on it from the
   * first frame.
   */
  public GameEngine() {
    instance = this;
    Display.getDisplay(GloftPH.getInstance()).setCurrent(this);
    setFullScreenMode(true);
    new Thread(this).start();
  }

  /**
   * Resumes after the canvas becomes visible: clearing suspended lets run's loop work again, and
   * the looping sound 0 restarts only in state 1 or while state 2 shows mainMenu with no pending
   * actionDelay.
   */
  public final void showNotify() {
    Thread.yield();
    suspended = false;
    resetInput(5);
    if ((getState() == 2 && currentMenu == mainMenu && actionDelay == 0) || getState() == 1) {
      playSoundRepeated(0, -1);
    }
  }

  /**
   * The system hides the canvas, so the game goes through the same pause path as any other
   * interruption.
   */
  public final void hideNotify() {
    Thread.yield();
    // MicroEmulator also calls hideNotify when setCurrent is given the canvas that is already
    // current (the constructor and startApp both make it current); it is still shown then.
    if (isShown()) return;
    pause();
  }

  public final void refreshDisplay() {
    Display.getDisplay(GloftPH.getInstance()).setCurrent(this);
  }

  /**
   * Setting suspended freezes run's loop, and screenDirty -1 together with the input reset keeps
   * stale keys and partial redraws from carrying over. What follows depends on the state being
   * paused.
   */
  public static void pause() {
    suspended = true;
    screenDirty = -1;
    stopSounds();
    resetInput(0);
    actionDelay = 0;
    switch (getState()) {
    case 2:
    case 5:
      if ((currentMenu == backToMapConfirmMenu) || (currentMenu == resetConfirmMenu) ||
          (currentMenu == restartConfirmMenu) || (currentMenu == exitConfirmMenu) ||
          (currentMenu == quitToMainConfirmMenu)) {
        // Lays out the same submenu again with the cursor on item 2 instead of keeping the old
        // selection.
        setMenu(currentMenu, 2);
        break;
      }
      break;
    case 10:
      // Only once state 10 has run at least one frame: state 10 is pushed so it can be restored
      // later, linksPauseMenu opens with item 1 selected, and control moves to state 2.
      if (stateStep > 0) {
        pushState();
        setMenu(linksPauseMenu, 1);
        setState(2);
      }
      break;
    case 4:
      if (canOpenGameMenu()) {
        // In state 4, pause records pauseMenuCountdown 2 only when canOpenGameMenu allows it; paint uses the
        // same check to draw the cursorSprite marker.
        pauseMenuCountdown = 2;
      }
    }
  }

  /**
   * Calls persistState(true) only when both loadedOk and languageChosen are set; otherwise it does
   * nothing.
   */
  public static void saveOnExit() {
    if (loadedOk && languageChosen) {
      persistState(true);
    }
  }

  /**
   * The game loop runs until exitRequested is set, then destroys the MIDlet. A frame is input,
   * update, then a synchronous repaint, followed by an optional wait that caps the frame rate.
   */
  public final void run() {
    setState(0);
    while (!exitRequested) {
      long frameStart = System.currentTimeMillis();
      Thread.yield();
      if (suspended) continue;
      updateInput();
      needsPaint = false;
      update();
      needsPaint = true;
      repaint();
      serviceRepaints();
      // States 9 and 11, state 0 except when stateStep is 1, and state 1 until loadingProgress reaches
      // -2 all skip the wait, so these stages run their frames back to back.
      int sleepNeeded = 1;
      if ((gameState == 9) || (gameState == 11)) {
        sleepNeeded = 0;
      }
      if ((gameState == 0) && (stateStep != 1)) {
        sleepNeeded = 0;
      }
      if ((gameState == 1) && (loadingProgress != -2)) {
        sleepNeeded = 0;
      }
      if (sleepNeeded != 0) {
        try {
          // Busy-waits with sleep(0) until 71 ms have passed since frameStart, which is about 14
          // frames per second; the now >= frameStart test ends the wait if the clock goes
          // backwards.
          for (long now = System.currentTimeMillis(); (now - frameStart < 71L) && (now >= frameStart); now = System.currentTimeMillis()) {
            Thread.sleep(0L);
          }
        } catch (Exception ex) {}
      }
      // Steps through a packed five-key sequence; once complete, cheatEntered is set
      if (cheatStep < 5) {
        // cheatEntered is set only once the whole sequence has been matched.
        cheatEntered = false;
        // Frames with no keys keep the progress made so far; only a wrong key resets it.
        if (justPressedKeys != 0) {
          // For step cheatStep the shift is 8*(4-cheatStep), so step 0 reads the highest of the
          // five packed bytes and step 4 the lowest; that byte is a bit index tested against
          // justPressedKeys.
          if ((justPressedKeys & 1 << (int)(77326780163L >> 8 * (5 - cheatStep - 1) & 0xFF)) != 0) {
            cheatStep += 1;
            continue;
          }
          // A key outside the expected one starts the sequence over from step 0.
          cheatStep = 0;
        }
      } else {
        cheatEntered = true;
      }
    }
    GloftPH.getInstance().destroyApp(true);
  }

  /**
   * When the message band is open outside states 2 and 5 and overlaysRunUnderBand is set, only the transition,
   * overlay cleanup and (in state 4) cooldowns advance; the state handler and stateStep are skipped
   * for that frame. Any exception is logged with the tag update and the loop carries on.
   */
  private static synchronized void update() {
    try {
      frameCounter += 1;
      if ((isBandOpen()) && (gameState != 2) && (gameState != 5)) {
        updateTransition();
        if (overlaysRunUnderBand) {
          removeDeadOverlays();
          if (gameState == 4) {
            updateCooldowns();
          }
          return;
        }
      }
      // Incremented before dispatch so a state entered through setState (stateStep -1) sees 0 on
      // its first frame.
      stateStep += 1;
      switch (gameState) {
        case 0:
          updateLoading();
          break;
        case 1:
          updateResourceLoad();
          break;
        case 2:
          pollInput();
          break;
        case 4:
          updateState();
          break;
        case 5:
          tick();
          break;
        case 6:
          updateCredits();
          break;
        case 7:
          updateTutorial();
          break;
        case 9:
          loadLinksStep();
          break;
        case 10:
          updateLinksScreen();
          break;
        case 11:
          loadGameStep();
          break;
        case 12:
          updateBrowser();
          break;
        case 13:
          handleStart();
          break;
        case 14:
          handleMapInput();
          break;
        case 15:
          stepCursor();
          break;
        case 16:
          moveCursor();
          break;
        case 17:
          updateSummary();
          break;
        case 18:
          // States 12 and 18 share updateBrowser but are painted differently in paint.
          updateBrowser();
      }
    } catch (Exception ex) {
      ErrorLog.logError(ex, "update");
    }
  }

  /**
   * Draws only when update has just finished, using the same state numbering as update. The message
   * band is drawn on top under the same condition that update uses to advance it, and the error
   * overlay is drawn last even if painting threw.
   */
  public final synchronized void paint(Graphics graphics) {
    if (!needsPaint) {
      return;
    }
    needsPaint = false;
    try {
      switch (gameState) {
        case 0:
          paintLoading(graphics);
          break;
        case 1:
          paintResourceLoad(graphics);
          break;
        case 2:
        case 5:
          paintFrame(graphics);
          break;
        case 4:
          paintScreen(graphics);
          if ((canOpenGameMenu())) {
            // Drawn only while canOpenGameMenu holds, the same check pause uses for state 4.
            cursorSprite.drawFrame(graphics, 0, 127, 147, 0, 0, 0);
          }
          break;
        case 6:
          paintCredits(graphics);
          break;
        case 7:
          paintTutorial(graphics);
          break;
        case 9:
          paintLoadingStep(graphics);
          break;
        case 10:
          paintLinksScreen(graphics);
          break;
        case 11:
          paintLoadingProgress(graphics);
          break;
        case 12:
          drawBrowserScreen(graphics);
          break;
        case 13:
          paintCareerIntro(graphics);
          break;
        case 14:
          paintCareerMap(graphics);
          break;
        case 15:
          paintCursor(graphics);
          break;
        case 16:
          drawGridScreen(graphics);
          break;
        case 17:
          paintSummary(graphics);
          break;
        case 18:
          drawDetailScreen(graphics);
      }
      if ((isBandOpen()) && (gameState != 2) && (gameState != 5)) {
        drawMessageBand(graphics);
      }
    } catch (Exception ex) {
      ErrorLog.logError(ex, "paint");
    }
    ErrorLog.drawErrorOverlay(graphics);
  }

  /**
   * stateStep -1 makes update's next increment yield 0 for the new state.
   */
  private static void setState(int newState) {
      gameState = newState;
      stateStep = -1;
  }

  private static int getState() {
      return gameState;
  }

  /**
   * Saves gameState, currentMenu and menuCursor in the next stack slot, then resets the cursor
   * to item 1. Callers such as pushMenu set the new menu afterwards, so setMenu's scan already
   * includes this entry; pushing from state 4 therefore sets gameOnStack.
   */
  private static void pushState() {
    // Back up current state to the stack
    stackTop += 1;
    stateStack[stackTop] = gameState;
    menuStack[stackTop] = currentMenu;
    cursorStack[stackTop] = menuCursor;
    // Reset state
    menuCursor = 1;
    // Unlike setState, this sets stateStep to 0 directly, so the next update sees 1.
    stateStep = 0;
    // Debug message
    System.out.print("PushState");
    for (int i = 0; i <= stackTop; i += 1) {
        // Debug trace prints each saved state with the header entry of its menu, from the bottom
        // of the stack to the top.
        System.out.print(" (" + stateStack[i] + ", " + menuStack[i][0] + ")");
    }
    System.out.println(".");
  }

  /**
   * Restores the top entry without calling setState, so stateStep goes to 0 rather than -1. setMenu
   * runs before the entry is removed, so its gameOnStack scan still counts the popped entry:
   * popping a saved state 4 leaves gameOnStack true.
   */
  private static void popState() {
    // Restore last state
    gameState = stateStack[stackTop];
    setMenu(menuStack[stackTop], cursorStack[stackTop]);
    // Remove last state
    stackTop -= 1;
    stateStep = 0;
    // Debug message
    System.out.print("PopState");
    for (int i = 0; i <= stackTop; i += 1) {
        System.out.print(" (" + stateStack[i] + ", " + menuStack[i][0] + ")");
    }
    System.out.println(".");
  }

  private static void resetState() {
    // Reset state
    stackTop = -1;
    stateStep = 0;
    // Debug message
    System.out.println("ResetState.");
  }

  /**
   * Saves the current screen and opens items with its first item selected; popState returns to the
   * saved screen.
   */
  private static void pushMenu(int[] items) {
      pushState();
      setMenu(items, 1);
  }

  /**
   * Makes items the current menu and works out its layout. Entries flagged 0x20000 are left out,
   * 0x80000 entries are counted but not laid out, and for each laid-out item the wrapped line
   * count from wrapText adds to the running offset while the widest line is kept in maxWidth. The
   * cursor is then moved to a selectable item, and the soft-key commands are read from the end.
   */
  private static void setMenu(int[] items, int selectIndex) {

    // Reset flag for whether state 4 is on the state stack
    gameOnStack = false;

    // Loop through each stacked state
    for (int i = 0; i <= stackTop; i += 1) {
        // Check whether the stacked state is 4
        if (stateStack[i] == 4) {
            gameOnStack = true;
            break;
        }
    }

    // Items of this menu are flagged according to achievedBits
    if (items == quickPlayMenu) {
        // Bits 0 to 3 of achievedBits map to items 1 to 4 of quickPlayMenu. For example, achievedBits
        // 5 clears the 0x10000 flag on items 13 and 15 and sets it on 16 and 14.
        for (int i = 0; i < quickPlayMenu.length - 3; i += 1) {
            // Check whether bit is not set
            if ((achievedBits & 1 << i) == 0) {
                // Set the 0x10000 flag on the item
                quickPlayMenu[i + 1] |= FLAG_DISABLED;
            } else {
                // Clear the 0x10000 flag on the item
                quickPlayMenu[i + 1] &= ~FLAG_DISABLED;
            }
        }
    }
    // Reset menu item offsets array
    itemOffsets[0] = 0;
    // Starts at 0 and ends equal to the last laid-out item's offset, that is, the total number of
    // extra wrapped lines.
    menuExtraLines = 0;
    // Scratch buffer for line wrapping
    int[] lineBuffer = new int[20];
    // Reset the widest menu item width
    maxWidth = 0;
    // Set the current menu
    currentMenu = items;
    // Set the currently selected menu item index
    menuCursor = selectIndex;
    // Reset the item count
    menuItemCount = 0;
    // Reset the visible (non-hidden) item count
    selectableCount = 0;
    // Loop through each menu item
    for (int i = 1; i <= currentMenu.length - 3; i += 1) {
        // Skip items flagged 0x20000
        if ((currentMenu[i] & FLAG_NO_COUNTER) == 0) {
            // Increment the item count
            menuItemCount += 1;
            // Check whether item is not hidden
            if ((currentMenu[i] & 0x80000) == 0) {
                // Increment the visible (non-hidden) item count
                selectableCount += 1;
                // Get the item name
                String text = getLabel(currentMenu[i] & ID_MASK);
                // Set the menu item offset to the previous menu item offset plus the wrapping offset
                itemOffsets[i] = (byte)(itemOffsets[i - 1] + (SpriteRenderer.wrapText(text, 0, text.length(), '\n', lineBuffer) - 1));
                // An item that wraps to two lines adds 1, so if items 1 and 2 wrap to 2 and 1
                // lines, offsets become 1 and 1 and menuExtraLines ends at 1.
                menuExtraLines = itemOffsets[i];
                // Set the text for the wrapped item
                textRenderer.measureString(text);
                // Check if longer than the largest length so far
                if (SpriteRenderer.textWidth > maxWidth) {
                    // Set new maximum item length
                    maxWidth = SpriteRenderer.textWidth;
                }
            }
        }
    }
    // Check whether we have at least one visible menu item
    if (selectableCount > 0) {
        // While menu item at selected index has flags 0x20000 or 0x80000
        while ((currentMenu[menuCursor] & 0xA0000) != 0) {
            // Shift selection to next item
            menuCursor += 1;
            // Check whether we are past the last item
            if (menuCursor > currentMenu.length - 3) {
                // Reset selection to first item
                menuCursor = 1;
            }
        }
    }
    // The last two entries of the menu are the left and right soft key commands
    leftCommand = currentMenu[currentMenu.length - 2];
    // Each menu carries its own soft-key pair; drawSoftKeyLabels shows these commands, with 70
    // meaning that side is blank.
    rightCommand = currentMenu[currentMenu.length - 1];
  }

  /**
   * Maps the soft-key commands 63, 7, 64 and 65 to icon frames 20, 23, 21 and 22; any other
   * command returns -1, so drawSoftKeyLabels draws text with no icon.
   */
  private static int softKeyIcon(int key) {
    if (key == 63) {
        return 20;
    }
    if (key == 7) {
        return 23;
    }
    if (key == 64) {
        return 21;
    }
    if (key == 65) {
        return 22;
    }
    return -1;
  }

  /**
   * Fills a 10-pixel white strip at y 139 to 148 across the 128-pixel width, the band where
   * drawSoftKeyLabels puts the soft-key labels.
   */
  private static void drawBottomBar() {
      screenGraphics.setColor(-601386);
      screenGraphics.fillRect(0, 149, 128, 0);
      screenGraphics.setColor(-1);
      screenGraphics.fillRect(0, 139, 128, 10);
  }

  /**
   * Left label text starts at x 12 with its icon at x 6; right label text ends at x 117 with its
   * icon at x 123. Both sit on baseline y 148, and command 70 leaves that side empty.
   */
  private static void drawSoftKeyLabels(Graphics graphics, int leftKey, int rightKey) {
    if (leftKey != 70) {
        textRenderer.setPalette(4);
        textRenderer.drawString(graphics, getString(leftKey), 12, 148, 36);
        int softIcon;
        if ((softIcon = softKeyIcon(leftKey)) >= 0) {
            sprites[20].drawFrame(graphics, softIcon, 6, 145, 0, 0, 0);
        }
    }
    if (rightKey != 70) {
        textRenderer.setPalette(4);
        textRenderer.drawString(graphics, getString(rightKey), 117, 148, 40);
        int softIcon;
        if ((softIcon = softKeyIcon(rightKey)) >= 0) {
            sprites[20].drawFrame(graphics, softIcon, 123, 145, 0, 0, 0);
        }
    }
  }


    private static void drawMenuItems(Graphics gr, boolean flag) {

        int startX = (flag) ? 106 : (128 - maxWidth) / 2 + 4;

        textRenderer.lineSpacing = 2;

        int height = (menuItemCount - 1) * 10 + menuExtraLines * (textRenderer.lineSpacing + (textRenderer.moduleHeights[0] & 0xFF));
        int startY = 81 - height / 2 - 10;

        if (currentMenu[0] == 3) {
            startY = 81 - height / 2 - 10;
        }

        if ((currentMenu[0] & ID_MASK) != 70) {
            if (gameOnStack) {
                textRenderer.setPalette(0);
                textRenderer.lineSpacing = 1;
                textRenderer.drawString(gr, getLabel(currentMenu[0] & ID_MASK), 64, 24, Graphics.HCENTER | Graphics.VCENTER);
            } else {

                int posY = 12;
                String text;
                if ((text = getLabel(currentMenu[0] & ID_MASK)).indexOf("\n") != -1) {
                    posY = 18;
                }
                bigText.drawString(gr, text, 64, posY, Graphics.HCENTER | Graphics.VCENTER);
            }
        }

        int n = currentMenu.length - 3;
        int sp = 10;
        // counts only the entries that are drawn
        int drawnRow = 1;
        for (int i = 1; i <= n; i++) {
            int xi = startX;

            if (currentMenu == mainMenu) {
                if (!linksVisited && (currentMenu[i] & ID_MASK) == 74) {
                    xi -= 7;
                }
            }

            int entry;
            if (((entry = currentMenu[i]) & FLAG_NO_COUNTER) != 0) {
                continue;
            }
            int idx;
            if ((entry & FLAG_DISABLED) != 0) {
                idx = 6;
            } else if ((entry & ID_MASK) == 74) {
                idx = 8;
            } else if ((entry & FLAG_FOCUSED) != 0) {
                idx = 10;
            } else {
                idx = 4;
            }
            textRenderer.setPalette(idx);

            int delta;
            if ((delta = itemOffsets[i] - itemOffsets[i - 1]) == 0) {
                textRenderer.drawString(gr,
                        getLabel(entry & ID_MASK),
                        xi,
                        startY + sp * drawnRow
                        + itemOffsets[i]
                        * (textRenderer.lineSpacing + textRenderer.moduleHeights[0] & 0xFF),
                        (flag) ? Graphics.RIGHT | Graphics.VCENTER : Graphics.LEFT | Graphics.VCENTER);

            } else {
                textRenderer.drawString(gr,
                        getLabel(entry & ID_MASK),
                        xi,
                        startY + sp * drawnRow
                        + itemOffsets[i - 1]
                        * (textRenderer.lineSpacing + textRenderer.moduleHeights[0] & 0xFF)
                        + delta * (textRenderer.lineSpacing + textRenderer.moduleHeights[0] & 0xFF) / 2,
                        (flag) ? Graphics.RIGHT | Graphics.VCENTER : Graphics.LEFT | Graphics.VCENTER);
            }

            if (entry == 74) {
                linksItemY = startY + sp * drawnRow
                    + itemOffsets[i - 1]
                    * (textRenderer.lineSpacing + textRenderer.moduleHeights[0] & 0xFF)
                    + delta * (textRenderer.lineSpacing + textRenderer.moduleHeights[0] & 0xFF) / 2;
            }

            drawnRow++;
        }

        if (currentMenu == resetConfirmMenu) {
            String resetWarning = getString(43);
            textRenderer.setPalette(12);
            textRenderer.lineSpacing = 1;
            textRenderer.wrapText(resetWarning, 116);
            textRenderer.drawWrapped(
                    screenGraphics,
                    resetWarning,
                    SpriteRenderer.wrapLines,
                    64,
                    81 - height - 10,
                    0, -1, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    private static void drawSelectedItem(Graphics gr, boolean flag) {

        if (selectableCount <= 0) {
            return;
        }

        int x;
        int arrowX = x = (flag) ? 106 : (128 - maxWidth) / 2 + 4;

        if (currentMenu == mainMenu && !linksVisited) {
            arrowX -= 7;
            if (currentMenu[menuCursor] == 74) {
                x = arrowX;
            }
        }

        textRenderer.lineSpacing = 2;

        int height = (menuItemCount - 1) * 10 + menuExtraLines * (textRenderer.lineSpacing + textRenderer.moduleHeights[0] & 0xFF);
        int startY = 81 - height / 2 - 10;

        if (currentMenu[0] == 3) {
            startY = 81 - height / 2 - 10;
        }

        int entry = currentMenu[menuCursor];

        // row of the cursor among the drawn entries
        int drawnRow = menuCursor;
        for (int j = 1; j < menuCursor; j++) {
            if ((currentMenu[j] & FLAG_NO_COUNTER) != 0) {
                drawnRow--;
            }
        }

        int delta = itemOffsets[drawnRow] - itemOffsets[drawnRow - 1];
        int y = 0;
        if (delta > 0) {
            y = startY + drawnRow * 10
                + itemOffsets[drawnRow - 1]
                * (textRenderer.lineSpacing + textRenderer.moduleHeights[0] & 0xFF)
                + delta * (textRenderer.lineSpacing + textRenderer.moduleHeights[0] & 0xFF) / 2;
        } else {
            y = startY + drawnRow * 10
                + itemOffsets[drawnRow]
                * (textRenderer.lineSpacing + textRenderer.moduleHeights[0] & 0xFF);
        }

        String itemLabel = getLabel(entry & ID_MASK);
        textRenderer.measureString(itemLabel);

        int idx;
        if (actionDelay > 0) {
            idx = 7;
        } else if ((entry & ID_MASK) == 74) {
            idx = 9;
        } else if ((entry & FLAG_DISABLED) != 0) {
            idx = 7;
        } else {
            idx = 5;
        }
        textRenderer.setPalette(idx);

        int sx = x - 7;
        if (flag) {
            sx -= SpriteRenderer.textWidth;
        }
        if (delta > 0) {
            textRenderer.drawString(gr, itemLabel, x, y,
                    (flag) ? Graphics.RIGHT | Graphics.VCENTER : Graphics.LEFT | Graphics.VCENTER);
        } else {
            textRenderer.drawString(gr, itemLabel, x, y,
                    (flag) ? Graphics.RIGHT | Graphics.VCENTER : Graphics.LEFT | Graphics.VCENTER);
        }

        sprites[26].drawAnimationFrame(gr, 1, frameCounter % 8, sx, y, 0, 0, 0);
        if (flashTimer > 0) {

            ballSprite.drawAnimationFrame(gr, 2, (6 - flashTimer) % 6, sx - 4, y - 4, 0, 0, 0);

            flashTimer--;
        }

        if (currentMenu == mainMenu && !linksVisited && frameCounter % 8 < 4) {
            cursorSprite.drawFrame(gr, 19, arrowX, linksItemY, 0, 0, 0);
        }

        if (currentMenu == quickPlayMenu && (entry & FLAG_DISABLED) != 0) {

            String hint = getString(215);
            textRenderer.setPalette(12);
            textRenderer.lineSpacing = 1;

            textRenderer.wrapText(hint, 116);
            textRenderer.drawWrapped(
                    gr,
                    hint,
                    SpriteRenderer.wrapLines,
                    64,
                    129,
                    0,
                    -1,
                    Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    private static String getLabel(int id) {
        if (id == 22) {
            return getString(soundOn ? id : id + 1);
        }
        if (id == 24) {
            return getString(vibrationOn ? id : id + 1);
        }
        if (id == 26) {
            return getString(id + hintMode);
        }
        return getString(id);
    }

    private static void updateSoftKeys() {

        leftCommand = currentMenu[currentMenu.length - 2];
        rightCommand = currentMenu[currentMenu.length - 1];

        if ((currentMenu[menuCursor] & FLAG_DISABLED) != 0) {
            if (leftCommand == 64) {
                leftCommand = 70;
            }
            if (rightCommand == 64) {
                rightCommand = 70;
            }
        }

        drawBottomBar();
        drawSoftKeyLabels(screenGraphics, leftCommand, rightCommand);
    }

    private static void processInput() {

        if (actionDelay > 0) {
            actionDelay--;
            if (actionDelay == 0) {
                executeCommand(currentMenu[menuCursor]);
            }
            return;
        }

        if (cheatEntered && currentMenu == quickPlayMenu) {

            achievedBits = 255;
            backBufferDirty = -1;
            screenDirty = -1;

            setMenu(quickPlayMenu, 1);

            cheatStep = 0;
            return;
        }

        if (selectableCount > 0) {

            int initialIndex = menuCursor;

            if ((justPressedKeys & 0x404) != 0) {
                flashTimer = 6;
                do {
                    menuCursor--;
                    if (menuCursor <= 0) {
                        menuCursor = currentMenu.length - 3;
                    }
                } while ((currentMenu[menuCursor] & 0xA0000) != 0);
            } else if ((justPressedKeys & 0x900) != 0) {
                flashTimer = 6;
                do {
                    menuCursor++;
                    if (menuCursor > currentMenu.length - 3) {
                        menuCursor = 1;
                    }
                } while ((currentMenu[menuCursor] & 0xA0000) != 0);
            }

            if (initialIndex != menuCursor) {
                updateSoftKeys();
            }
        }

        if ((justPressedKeys & 0x8000) != 0) {
            if (leftCommand != 70) {
                executeCommand(leftCommand);
                return;
            }
        } else if ((justPressedKeys & 0x10000) != 0) {
            if (rightCommand != 70) {
                executeCommand(rightCommand);
                return;
            }
        } else if ((justPressedKeys & 0x4020) != 0 && (currentMenu[menuCursor] & FLAG_DISABLED) == 0 && selectableCount > 0) {
            playSelectSound(currentMenu[menuCursor] & ID_MASK);
            actionDelay = 3;
        }
    }

    private static void playSelectSound(int cmd) {
        if (cmd != 64 && cmd != 22 && cmd != 56 && cmd != 57) {
            playSound(2);
        }
    }

    private static void executeCommand(int cmd) {

        if ((cmd & FLAG_DISABLED) != 0) {
            return;
        }

        int id;
        switch (id = cmd & ID_MASK) {

            case 0:
            case 67:
                endTransition();
                pushMenu(quitToMainConfirmMenu);
                menuCursor = 2;
                return;

            case 1:
                pushState();
                guidedCareer = true;
                if (unlockedCells == 0) {
                    setState(13);
                    screenDirty = -1;
                    backBufferDirty = -1;
                } else {
                    advanceCell();
                }
                if (!tutorialSeen) {
                    openTutorial();
                    return;
                }
                break;

            case 2:
                pushState();
                guidedCareer = false;
                backBufferDirty = -1;
                screenDirty = -1;
                if (unlockedCells == 0) {
                    markerSlot = 0;
                    mapSlot = 0;
                    setState(13);
                } else {
                    mapSlot = markerSlot;
                    setState(14);
                }
                if (!tutorialSeen) {
                    openTutorial();
                    return;
                }
                break;

            case 3:
                pushMenu(quickPlayMenu);
                return;

            case 4:
                pushMenu(extrasMenu);
                for (int i = 0; i < extrasMenu.length; i++) {
                    if ((extrasMenu[i] & ID_MASK) == 18) {
                        if (readingFirstPhrase == -1) {
                            extrasMenu[i] |= 0x90000;
                        } else {
                            extrasMenu[i] &= ~0x90000;
                        }
                    }
                }
                break;

            case 5:
                pushMenu(optionsMenu);
                return;

            case 6:
                pushState();
                initCredits();
                return;

            case 7:
                ErrorLog.clearError();
                pushMenu(exitConfirmMenu);
                menuCursor = 2;
                return;

            case 8:
                gameMode = 0;
                startQuickPlay();
                setState(4);
                return;

            case 10:
                gameMode = 2;
                startQuickPlay();
                setState(4);
                return;

            case 11:
                gameMode = 3;
                startQuickPlay();
                setState(4);
                return;

            case 13:
                pushState();
                gameMode = 1;
                startQuickPlay();
                setState(4);
                return;

            case 14:
                pushState();
                gameMode = 5;
                careerMode = false;
                startQuickPlay();
                setState(4);
                return;

            case 15:
                pushState();
                gameMode = 8;
                startQuickPlay();
                setState(4);
                return;

            case 16:
                pushState();
                gameMode = 9;
                startQuickPlay();
                setState(4);
                return;

            case 17:
                openBrowser(1, 3, 17);
                return;

            case 18:
                pushState();
                backBufferDirty = -1;
                stepCounter = 0;
                setScreenState(18);
                setState(4);
                return;

            case 19:
                openBrowser(2, 8, 19);
                return;

            case 20:
                openBrowser(4, 6, 20);
                return;

            case 21:
                pushMenu(resetConfirmMenu);
                menuCursor = 2;
                return;

            case 22:
                soundOn = !soundOn;
                if (soundOn) {
                    playSound(2);
                }
                stateStep = 0;
                return;

            case 24:
                vibrationOn = !vibrationOn;
                stateStep = 0;
                return;

            case 26:
                hintMode = (hintMode + 1) % 3;
                stateStep = 0;
                return;

            case 29:
                if (gameOnStack) {
                    pushState();
                    browserPage = 0;
                    screenDirty = -1;
                    backBufferDirty = -1;
                    browserMode = 5;
                    fullScreenHelp = true;
                    setState(18);
                    browserPageCount = helpPages.length / 2;
                    return;
                }

                openBrowser(0, helpPages.length / 2, 29);
                return;

            case 30:
                resetInput(0);
                popState();
                screenDirty = -1;
                backBufferDirty = -1;
                for (int i = 0; i < 56; i++) {
                    cellDirty[i] = 2;
                }
                break;

            case 31:
                pushMenu(restartConfirmMenu);
                menuCursor = 2;
                return;

            case 32:
                pushMenu(backToMapConfirmMenu);
                menuCursor = 2;
                return;

            case 34:
                exitRequested = true;
                return;

            case 35:
            case 63:
                if (currentMenu == optionsMenu) {
                    persistState(true);
                }
                resetInput(2);
                popState();
                screenDirty = -1;
                backBufferDirty = -1;
                for (int i = 0; i < 56; i++) {
                    cellDirty[i] = 2;
                }
                break;

            case 36:
                for (int i = 1; i <= languageMenu.length - 3; i++) {
                    languageMenu[i] &= ~FLAG_DISABLED;
                }
                languageMenu[languageIndex + 1] |= FLAG_DISABLED;
                pushMenu(languageMenu);
                menuCursor = 1 + languageIndex;
                return;

            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
                if (id - 37 != languageIndex) {
                    loadLanguage(id - 37);
                    screenDirty = -1;
                    backBufferDirty = -1;
                }

                if (currentMenu == startupLanguageMenu) {
                    languageChosen = true;
                    persistState(true);
                    popState();
                    return;
                }
                for (int i = 1; i <= languageMenu.length - 3; i++) {
                    languageMenu[i] &= ~FLAG_DISABLED;
                }
                languageMenu[languageIndex + 1] |= FLAG_DISABLED;
                return;

            case 44:
                {
                    resetGameState();
                    persistState(true);
                    int savedCursor = cursorStack[stackTop];
                    popState();
                    popState();
                    executeCommand(4);
                    menuCursor = savedCursor;
                    screenDirty = -1;
                    resetInput(0);
                    return;
                }

            case 45:
                popState();
                screenDirty = -1;
                resetInput(0);
                return;

            case 47:
                persistState(true);
                endSession();
                while (stackTop >= 0) {
                    popState();
                }
                break;

            case 48:
            case 51:
            case 54:
                popState();
                screenDirty = -1;
                resetInput(0);
                return;

            case 50:
                backBufferDirty = -1;
                screenDirty = -1;
                popState();
                popState();
                if (gameMode == 5) {
                    popState();
                } else {
                    pickCell();
                }
                endTransition();
                return;

            case 53:
                restartCurrentGame();
                popState();
                popState();
                return;

            case 56:
                soundOn = true;
                persistState(true);
                drawSelectedItem(screenGraphics, false);
                setState(1);
                return;

            case 57:
                soundOn = false;
                persistState(true);
                drawSelectedItem(screenGraphics, false);
                setState(1);
                break;

            case 64:
                if (selectableCount > 0) {
                    playSelectSound(currentMenu[menuCursor] & ID_MASK);
                    actionDelay = 3;
                    return;
                }
                break;

            case 74:
                pushState();
                initLinksScreen();
                return;

            case 75:
                popState();
                screenDirty = -1;
                backBufferDirty = -1;
                return;

            case 76:
                loadingProgress = 0;

                drawLoadingBand();
                drawProgressBar(screenGraphics, 82, loadingProgress, 20);
                drawBottomBar();
                setState(11);
                return;

            default:
                break;
        }
    }

    private static void endSession() {
        clearOverlays();
        stopSounds();
        bigImage = null;
        endTransition();
    }

    private static void drawPanel(int panelPalette, boolean statusBar) {

        setClip(screenGraphics, 0, 0, 128, 149);

        screenGraphics.setColor(255, 255, 255);
        screenGraphics.fillRect(0, 0, 128, 149);

        screenGraphics.setColor(-601386);
        screenGraphics.fillRect(0, 129, 128, 139);

        if (panelPalette == -1) {
            sprites[0].setPalette(3);
            sprites[0].drawFrame(screenGraphics, 1, 0, 24, 0, 0, 0);
            sprites[0].setPalette(2);
            sprites[0].drawFrame(screenGraphics, 2, 0, 24, 0, 0, 0);

            screenGraphics.setColor(-680514);
            screenGraphics.drawRect(4, 28, 119, 106);
        } else {
            sprites[0].setPalette(panelPalette);
            sprites[0].drawFrame(screenGraphics, 0, 0, 24, 0, 0, 0);
        }

        sprites[1].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);

        screenGraphics.setColor(-1);
        screenGraphics.fillRect(0, 139, 128, 10);

        if (statusBar) {
            sprites[7].drawFrame(screenGraphics, 0, 0, 139, 0, 0, 0);
        }
    }

    private static void pollInput() {

        if (stateStep == 1 && currentMenu == mainMenu && getPlayingSound() != 0) {
            playSoundRepeated(0, -1);
        }

        processInput();
    }

    private static void tick() {

        processInput();
    }

    private static void paintFrame(Graphics gr) {

        if (stateStep == -1) {
            stateStep = 0;
        }

        if (backBufferDirty != 0 || stateStep == 0) {
            if (gameOnStack) {
                setColorBand(-2389082, -4037499);
                drawBand(screenGraphics, 0, 77, 22, 12, 130);
            } else {
                drawPanel(-1, currentMenu == mainMenu);
            }

            if (currentMenu == inGameMenu) {
                if (careerMode) {
                    String careerTitle;
                    if (guidedCareer) {
                        careerTitle = getString(1);
                    } else {
                        careerTitle = getString(2);
                    }

                    String menuTitle = careerTitle
                            + "\n\u0001\u0002"
                            + getString(171 + 2 * mapSlot);

                    textRenderer.lineSpacing = 1;
                    textRenderer.setPalette(0);
                    textRenderer.drawString(screenGraphics,
                            menuTitle,
                            64, 24,
                            Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    int titleStringId = 0;
                    switch (gameMode) {
                        case 1:
                            titleStringId = 13;
                            break;
                        case 5:
                            titleStringId = 14;
                            break;
                        case 8:
                            titleStringId = 15;
                            break;
                        case 9:
                            titleStringId = 16;
                            break;
                        default:
                            break;
                    }

                    textRenderer.setPalette(0);
                    textRenderer.drawString(screenGraphics,
                            getString(titleStringId),
                            64, 24,
                            Graphics.HCENTER | Graphics.VCENTER);
                }
            }
            drawMenuItems(screenGraphics, currentMenu == mainMenu);

            updateSoftKeys();
            backBufferDirty = 0;
        }

        gr.drawImage(backgroundImage, 0, 0, 20);
        drawSelectedItem(gr, currentMenu == mainMenu);
    }

    private static void detectLanguage() {

        languageIndex = 0;
        String locale = System.getProperty("microedition.locale");
        if (locale != null && locale.length() >= 2) {
            locale = locale.substring(0, 2);
            for (int i = 0; i < languageCodes.length; i++) {
                if (locale.compareTo(languageCodes[i]) == 0) {
                    languageIndex = i;
                }
            }
        }
        System.out.println("Detected language: " + languageCodes[languageIndex]);
    }

    private static void loadLanguage(int lang) {
        languageIndex = lang;
        unloadStringPack(0);
        openResource("/s" + lang, false);
        loadStringPack(0,
                getResourceData(0, false),
                getResourceData(1, false));
        sprites[37] = new SpriteRenderer();
        sprites[37].load(getResourceData(2, false), 0);
        closeResource();
    }

  /*
   * Runs the game's start-up and the screens around it on a Canvas, with all state held in static
   * fields. updateLoading and updateResourceLoad each run one step per call, chosen by stateStep. A
   * step that sets stateStep back by one runs again on the next call, so the caller must advance
   * stateStep between calls. Resource packs are read in a fixed order: openResource, then
   * getResourceData by entry index, then closeResource, and one pack can stay open across several
   * calls. Drawing goes into backgroundImage through screenGraphics, and the paint methods copy that
   * image to the screen. loadingProgress drives the progress bar and the key prompt.
   */


	// Loads the start-up resources one step per call, then waits for the splash to finish.
	private static void updateLoading() {
		// Cases 0 to 14 return at once; any higher stateStep falls through to the splash wait and
		// the switch to the menus below.
		switch (stateStep) {
			case 0: {
				return;
			}
			case 1: {
				try {
					logoImage = Image.createImage("/g");
					gemStripImage = Image.createImage("/p");
				}
				catch (Exception exception) {
					ErrorLog.logError(exception, "studio");
				}
				// Seeds seven falling gems for the splash: frame from randomInt(6), start above
				// the top edge, and columns 15 pixels apart at x = 11, 26, ..., 101.
				for (int i = 0; i < 7; ++i) {
					board[i] = GameEngine.randomInt(6);
					cellY[i] = -15 - GameEngine.randomInt(30);
					cellX[i] = 11 + i * 15;
				}
				return;
			}
			case 2: {
				// The test reads each gem's y before it moves 16 pixels, so the step repeats until
				// a call starts with every gem at 149 or lower. A gem starting at -30 reaches 146
				// after 11 moves, forces a 12th call, and then ends the step on the 13th call.
				for (int i = 0; i < 7; ++i) {
					if (cellY[i] < 149) {
						stateStep = 1;
					}
					cellY[i] = cellY[i] + 16;
				}
				return;
			}
			case 3: {
				// The gem strip is released before the 128x149 off-screen image is allocated, with
				// collections on both sides to free memory for it.
				gemStripImage = null;
				try {
					System.gc();
					backgroundImage = Image.createImage(128, 149);
					screenGraphics = backgroundImage.getGraphics();
					screenGraphics.setClip(0, 0, 128, 149);
					System.gc();
				}
				catch (Exception exception) {
					ErrorLog.logError(exception, "bb");
				}
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 0, 128, 149);
				// The logo is baked into backgroundImage (anchor 3 centers it), so its own
				// reference can be dropped and the splash timer starts.
				screenGraphics.drawImage(GameEngine.logoImage, 64, 74, 3);
				logoImage = null;
				System.gc();
				stageStartTime = System.currentTimeMillis();
				return;
			}
			case 4: {
				// Turning on the bar: steps 5 to 14 each add one, which fills paintLoading's scale
				// of 10.
				loadingProgress = 0;
				GameEngine.persistState(false);
				return;
			}
			case 5: {
				++loadingProgress;
				// /d1 stays open across steps 5 to 8, which read entries 0 to 4 from it and close
				// it in step 8.
				openResource("/d1", true);
				return;
			}
			case 6: {
				++loadingProgress;
				textRenderer = new SpriteRenderer();
				textRenderer.load(getResourceData(0, false), 0);
				return;
			}
			case 7: {
				++loadingProgress;
				effectSheet = new SpriteRenderer();
				effectSheet.load(getResourceData(1, false), 0);
				return;
			}
			case 8: {
				++loadingProgress;
				bigText = new SpriteRenderer();
				bigText.load(getResourceData(2, false), 0);
				// One palette array is shared by all three text renderers.
				textRenderer.palette = getResourceData(3, false);
				effectSheet.palette = textRenderer.palette;
				bigText.palette = textRenderer.palette;
				GameEngine.tutorialScript = GameEngine.getResourceData(4, false);
				GameEngine.closeResource();
				bigText.lineSpacing = -2;
				return;
			}
			case 9: {
				++loadingProgress;
				// Only some of the 38 slots are filled here; updateResourceLoad fills the rest and
				// skips slots that are already set.
				GameEngine.sprites = new SpriteRenderer[38];
				openResource("/d3", true);
				return;
			}
			case 10: {
				++loadingProgress;
				sprites[0] = new SpriteRenderer();
				sprites[0].load(getResourceData(0, false), 0);
				return;
			}
			case 11: {
				++loadingProgress;
				sprites[1] = new SpriteRenderer();
				sprites[1].load(getResourceData(1, false), 0);
				closeResource();
				sprites[1].buildCache(0, 0, -1, -1);
				return;
			}
			case 12: {
				++loadingProgress;
				openResource("/d5", true);
				// /d5 entry numbers equal slot minus 20 (slot 26 is entry 6, slot 21 is entry 1),
				// matching the mapping that updateResourceLoad step 6 uses.
				sprites[20] = new SpriteRenderer();
				sprites[20].load(getResourceData(0, false), 0);
				sprites[26] = new SpriteRenderer();
				sprites[26].load(getResourceData(6, false), 0);
				sprites[21] = new SpriteRenderer();
				sprites[21].load(getResourceData(1, false), 0);
				ballSprite = sprites[21];
				closeResource();
				return;
			}
			case 13: {
				++loadingProgress;
				openResource("/d2", true);
				return;
			}
			case 14: {
				++loadingProgress;
				titleArt = new SpriteRenderer();
				titleArt.load(getResourceData(0, false), 0);
				closeResource();
				return;
			}
		}
		// Keep the splash on screen for up to three seconds
		long currentTime = System.currentTimeMillis();
		// Requiring currentTime >= stageStartTime ends the wait at once if the clock reads earlier than the
		// start time.
		if (currentTime >= stageStartTime && currentTime - stageStartTime <= 3000L) {
			return;
		}

		// Hides the progress bar.
		GameEngine.loadingProgress = -1;
		boolean firstLaunch = languageIndex == -1;
		if (firstLaunch) {
			GameEngine.languageChosen = false;
			GameEngine.detectLanguage();
		}
		loadLanguage(languageIndex);
		GameEngine.setMenu(new int[] { 55, 56, 57, 70, 64 }, soundOn ? 1 : 2);
		soundOn = false;
		GameEngine.setState(2);
		// On first launch startupLanguageMenu is shown over the pushed main menu, with menu argument 1 +
		// languageIndex, so the language detectLanguage just set (0 to 5) starts selected.
		if (firstLaunch) {
			GameEngine.pushState();
			GameEngine.setMenu(startupLanguageMenu, 1 + languageIndex);
			GameEngine.setState(2);
		}
	}

	private static void paintLoading(Graphics g) {
		// Until backgroundImage exists, the falling gems are painted straight to the screen.
		if (backgroundImage == null) {
			g.setColor(0);
			g.fillRect(0, 0, 128, 149);
			if (gemStripImage != null) {
				for (int i = 0; i < 7; ++i) {
					if (cellY[i] <= 0) continue;
					// The first clip reveals the logo in the gem's column from the top down to 7
					// pixels below the gem's top, so the logo appears behind each gem's trail.
					g.setClip(cellX[i], 0, 15, cellY[i] + 7);
					g.drawImage(logoImage, 64, 74, 3);
					g.setClip(cellX[i], cellY[i], 15, 15);
					// gemStripImage is a strip of 15-pixel frames; shifting left by board[i] * 15 puts
					// frame board[i] inside the clip. Frame 3 in column 11 is drawn at x = 11 - 45
					// = -34.
					g.drawImage(gemStripImage, cellX[i] - board[i] * 15, cellY[i], 0);
				}
			}
		} else {
			drawProgressBar(screenGraphics, 143, loadingProgress, 10);
			g.drawImage(backgroundImage, 0, 0, 20);
		}
	}

	// Loads the game resources one step per call, then waits for a key press.
	private static void updateResourceLoad() {
		// Counts every call, repeated steps included, toward the bar's scale of 65 in
		// paintResourceLoad.
		++loadingProgress;
		switch (stateStep) {
			case 0: {
				screenGraphics.setColor(0xFFFFFF);
				screenGraphics.fillRect(0, 0, 128, 149);
				// The title art is drawn once into backgroundImage, and its renderer is then
				// released.
				GameEngine.titleArt.drawFrame(screenGraphics, 0, 0, 64, 0, 0, 0);
				GameEngine.titleArt = null;
				System.gc();
				textRenderer.setPalette(10);
				textRenderer.drawString(screenGraphics, getString(371), 63, 1, 20);
				return;
			}
			case 1: {
				GameEngine.versionString = GloftPH.getInstance().getAppProperty(manifestVersionKey);
				GameEngine.startSoundPlayer();
				GameEngine.playSoundRepeated(0, -1);
				return;
			}
			case 2: {
				textRenderer.clearCache();
				textRenderer.buildCache(0, 0, -1, -1);
				textRenderer.buildCache(10, 0, -1, -1);
				textRenderer.measureString(":00");
				GameEngine.clockWidth = 10 + SpriteRenderer.textWidth;
				effectSheet.clearCache();
				effectSheet.buildCache(0, 0, -1, -1);
				bigText.lineSpacing = -2;
				return;
			}
			case 3: {
				GameEngine.openResource("/d3", true);
				// Cases 4 to 6 move spriteLoadSlot from 0 to 37 across /d3, /d4 and /d5, one sprite
				// per call.
				spriteLoadSlot = 0;
				return;
			}
			case 4: {
				// Slot i comes from /d3 entry i; slots 0 and 1, already loaded by updateLoading,
				// are skipped.
				if (spriteLoadSlot < 8) {
					if (sprites[spriteLoadSlot] == null) {
						GameEngine.sprites[spriteLoadSlot] = new SpriteRenderer();
						GameEngine.sprites[spriteLoadSlot].load(GameEngine.getResourceData(spriteLoadSlot, false), 0);
					}
					++spriteLoadSlot;
					--stateStep;
					return;
				}
				GameEngine.closeResource();
				GameEngine.openResource("/d4", true);
				return;
			}
			case 5: {
				// Slots 8 to 19 come from /d4 entries 0 to 11 and are always loaded here.
				if (spriteLoadSlot < 20) {
					GameEngine.sprites[spriteLoadSlot] = new SpriteRenderer();
					GameEngine.sprites[spriteLoadSlot].load(GameEngine.getResourceData(spriteLoadSlot - 8, false), 0);
					++spriteLoadSlot;
					--stateStep;
					return;
				}
				GameEngine.closeResource();
				GameEngine.openResource("/d5", true);
				return;
			}
			case 6: {
				// Slots 20 to 36 come from /d5 entry slot - 20; slots 20, 21 and 26 were loaded
				// during updateLoading and are kept.
				if (spriteLoadSlot < 37) {
					if (GameEngine.sprites[spriteLoadSlot] == null) {
						GameEngine.sprites[spriteLoadSlot] = new SpriteRenderer();
						GameEngine.sprites[spriteLoadSlot].load(GameEngine.getResourceData(spriteLoadSlot - 20, false), 0);
					}
					++spriteLoadSlot;
					--stateStep;
					return;
				}
				GameEngine.closeResource();
				GameEngine.cursorSprite = GameEngine.sprites[20];
				GameEngine.ballSprite = GameEngine.sprites[21];
				// Rewinds the cursor so step 7 can reset slots 20 to 36.
				spriteLoadSlot = 20;
				return;
			}
			case 7: {
				if (spriteLoadSlot < 37) {
					GameEngine.sprites[spriteLoadSlot].buildCache(0, 0, -1, -1);
					GameEngine.sprites[spriteLoadSlot].releaseData();
					++spriteLoadSlot;
					--stateStep;
					return;
				}
				break;
			}
			case 8: {
				GameEngine.sprites[1].buildCache(0, 0, -1, -1);
				GameEngine.sprites[1].releaseData();
				// getFrameRect fills four values. x is the sum of the first and third values
				// shifted right by 9 (halved, then divided by 256); y is the second value shifted
				// right by 8. Values {2560, 3840, 5120, ...} give x = 15 and y = 15.
				for (int i = 0; i < slotX.length; ++i) {
					int[] frameRect = new int[4];
					GameEngine.sprites[37].getFrameRect(frameRect, 1 + i, 0, 0, 0, 0, 0);
					GameEngine.slotX[i] = frameRect[0] + frameRect[2] >> 9;
					GameEngine.slotY[i] = frameRect[1] >> 8;
				}
				// A grid of 15-pixel cells: column x from 0 to 135, row y from 0 to 120.
				for (int i = 0; i < 10; ++i) {
					columnX[i] = i * 15;
				}
				for (int i = 0; i < 9; ++i) {
					GameEngine.rowY[i] = i * 15;
				}
				return;
			}
			case 9: {
				// Shows the prompt and repeats this step until justPressedKeys is nonzero.
				loadingProgress = -2;
				if (justPressedKeys == 0) {
					--stateStep;
				}
				return;
			}
			case 10: {
				GameEngine.setMenu(mainMenu, 1);
				GameEngine.setState(2);
				return;
			}
		}
	}

	private static void drawProgressBar(Graphics g, int barY, int progressValue, int progressScale) {
		if (progressValue < 0) {
			return;
		}
		g.setColor(-7323806);
		g.fillRect(5, barY - 1, 117, 5);
		g.setColor(-1);
		g.drawRect(4, barY - 2, 118, 6);
		// The fill is scaled to 115 pixels and capped there; progress 5 of 10 gives 57 pixels.
		int fillWidth = 115 * progressValue / progressScale;
		if (fillWidth > 115) {
			fillWidth = 115;
		}
		g.setColor(-3509617);
		g.fillRect(6, barY, fillWidth, 3);
	}

	private static void paintResourceLoad(Graphics g) {
		g.drawImage(backgroundImage, 0, 0, 20);
		if (stateStep >= 0) {
			drawProgressBar(g, 143, loadingProgress, 65);
		}
		// Blinks the prompt: visible on 5 of every 10 frames.
		if (loadingProgress == -2 && frameCounter % 10 < 5) {
			textRenderer.setPalette(5);
			textRenderer.drawString(g, GameEngine.getString(102), 64, 144, 3);
		}
	}

	// Lays out the credit lines: empty and "*" lines leave a gap, "-" a small one.
	private static void initCredits() {
		GameEngine.getString(363);
		// Credit lines are the strings with ids 363 to 428.
		lineCount = 66;
		creditLineOffsets = new int[lineCount];
		int creditY = 0;
		for (int i = 0; i < lineCount; ++i) {
			creditLineOffsets[i] = -1;
			String string = GameEngine.getString(363 + i);
			if (string.compareTo("") == 0) {
				creditY += 45;
				continue;
			}
			if (string.compareTo("*") == 0) {
				creditY += 45;
				continue;
			}
			if (string.compareTo("-") == 0) {
				creditY += 4;
				continue;
			}
			creditLineOffsets[i] = creditY;
			creditY += 15;
		}
		// Total height plus 74, rounded down to a multiple of 10; a height of 1000 gives 1070.
		scrollLimit = (creditY + 74) / 10 * 10;
		scrollPos = 0;
		lastLine = -1;
		lineCursor = 0;
		// Speed is in 1/256 pixel, so 512 scrolls 2 pixels per frame.
		scrollSpeed = 512;
		GameEngine.setState(6);
		// -1 forces paintCredits to redraw the static frame.
		GameEngine.screenDirty = -1;
		GameEngine.backBufferDirty = -1;
		// backgroundImage is cleared because it is reused as the credits ring buffer.
		screenGraphics.setClip(0, 0, 128, 149);
		screenGraphics.setColor(-601386);
		screenGraphics.fillRect(0, 0, 128, 149);
	}

	private static void updateCredits() {
		// Bit 0x8000 of justPressedKeys leaves the credits and frees the line table.
		if ((GameEngine.justPressedKeys & 0x8000) != 0) {
			creditLineOffsets = null;
			System.gc();
			GameEngine.popState();
			return;
		}
	}

	// Scrolls the credits through a 13-row ring buffer drawn into the background image.
	private static void paintCredits(Graphics g) {
		// The static frame is redrawn only while screenDirty is set.
		if (screenDirty != 0) {
			screenDirty = 0;
			g.setClip(0, 0, 128, 149);
			sprites[1].drawFrame(g, 0, 0, 0, 0, 0, 0);
			g.setColor(-601386);
			g.fillRect(0, 149, 128, 0);
			g.setColor(-1);
			g.fillRect(0, 139, 128, 10);
			bigText.drawString(g, GameEngine.getString(6), 64, 12, 3);
			drawSoftKeyLabels(g, 63, 70);
		}
		// Target speed is 512, or 2048 while a 0x900 key is held, and is halved while a 0x404 key
		// is held, so both together give 1024.
		int i = 512;
		if ((heldKeys & 0x900) != 0) {
			i = 2048;
		}
		if ((heldKeys & 0x404) != 0) {
			i >>= 1;
		}
		// Eases toward the target by a quarter of the gap each frame and snaps once within 4; from
		// 512 toward 2048 it goes 896, then 1280.
		scrollSpeed = 3 * scrollSpeed + i >> 2;
		if (Math.abs(scrollSpeed - i) < 4) {
			scrollSpeed = i;
		}
		// Wrapping back to the start resets lastLine so that the first row is repainted.
		scrollPos += scrollSpeed >> 8;
		if (scrollPos >= scrollLimit) {
			lastLine = -1;
			scrollPos = 0;
		}
		// creditRow is the 10-pixel row index and creditRowOffset is the offset within that row.
		int creditRow = scrollPos / 10;
		int creditRowOffset = scrollPos % 10;
		// On a new row, the ring slot advances through 0 to 12, and the row is painted into slot
		// lineCursor - 1; when lineCursor is 0 this wraps to y 120.
		if (creditRow != lastLine) {
			lastLine = creditRow;
			++lineCursor;
			if (lineCursor == 13) {
				lineCursor = 0;
			}
			int ringSlotY = (lineCursor - 1) * 10;
			if (ringSlotY < 0) {
				ringSlotY += 130;
			}
			screenGraphics.setClip(0, ringSlotY, 128, 10);
			screenGraphics.setColor(-601386);
			screenGraphics.fillRect(0, ringSlotY, 128, 10);
			// Draws every credit line that overlaps rows creditRowTop to creditRowTop + 10; offsets only grow, so the
			// loop stops at the first line below them. The clip trims the overflow.
			int creditRowTop = creditRow * 10;
			int creditLineY = 0;
			for (int creditLine = 0; creditLine < lineCount; ++creditLine) {
				creditLineY = creditLineOffsets[creditLine];
				if (creditLineY < 0 || creditLineY + 15 < creditRowTop) continue;
				if (creditLineY > creditRowTop + 10) break;
				textRenderer.setPalette(12);
				if (creditLine == 2) {
					textRenderer.drawString(screenGraphics, GameEngine.getString(363 + creditLine) + versionString + " ", 64, ringSlotY + creditLineY - creditRowTop, 17);
					continue;
				}
				textRenderer.drawString(screenGraphics, GameEngine.getString(363 + creditLine), 64, ringSlotY + creditLineY - creditRowTop, 17);
			}
		}
		// The ring is copied in two parts to the 120-pixel window from y 20: first from slot
		// lineCursor to the end of the ring, shifted up by creditRowOffset, then from the ring's top for the
		// remaining height.
		i = lineCursor * 10;
		int firstPartHeight = 130 - i - creditRowOffset;
		if (firstPartHeight > 0) {
			if (firstPartHeight > 120) {
				firstPartHeight = 120;
			}
			g.setClip(0, 20, 128, firstPartHeight);
			g.drawImage(backgroundImage, 0, 20 - creditRowOffset - i, 20);
		}
		if (firstPartHeight < 120) {
			g.setClip(0, 20 + firstPartHeight, 128, 120 - firstPartHeight);
			g.drawImage(backgroundImage, 0, 20 + firstPartHeight, 20);
		}
		g.setClip(0, 0, 128, 149);
	}

	private static String formatTime(int totalSeconds, boolean showHours) {
		// totalSeconds is in seconds. With showHours, 3725 gives "1:02:05"; without showHours, minutes are not wrapped, so
		// it gives "62:05".
		if (totalSeconds == -1) {
			return "-:--";
		}
		int hoursPart = totalSeconds / 3600;
		if (showHours) {
			totalSeconds -= hoursPart * 3600;
		}
		int minutesPart = totalSeconds / 60;
		int secondsPart = totalSeconds % 60;
		String string = "";
		if (showHours) {
			string = string + hoursPart;
			string = string + ":";
			if (minutesPart < 10) {
				string = string + "0";
			}
		}
		string = string + minutesPart;
		string = string + ":";
		if (secondsPart < 10) {
			string = string + "0";
		}
		string = string + secondsPart;
		return string;
	}

	private static void drawStatLine(int y, int labelId, String text) {
		textRenderer.setPalette(12);
		// The label goes at x 15 and the value at x 113.
		textRenderer.drawString(screenGraphics, GameEngine.getString(labelId), 15, y, 20);
		textRenderer.drawString(screenGraphics, text, 113, y, 24);
	}

	private static void drawStatHeader(int y, int labelId) {
		textRenderer.setPalette(5);
		textRenderer.drawString(screenGraphics, GameEngine.getString(labelId), 10, y, 20);
	}

	private static void drawStatsPage() {
		// Pages 0 to 2; any other browserPage draws nothing.
		switch (browserPage) {
			case 0: {
				drawStatLine(39, 119, formatTime(playTimeSeconds, true));
				drawStatLine(48, 120, bestCombos < 2 ? "-" : Integer.toString(bestCombos));
				drawStatLine(57, 121, bestCascade < 1 ? "-" : Integer.toString(bestCascade));
				drawStatLine(66, 122, Integer.toString(lineBlastCount));
				drawStatLine(75, 123, Integer.toString(colorConversionCount));
				drawStatLine(84, 124, Integer.toString(wildGemUseCount));
				drawStatLine(93, 125, Integer.toString(threeCount));
				drawStatLine(102, 126, Integer.toString(fourCount));
				drawStatLine(111, 127, Integer.toString(fiveCount));
				return;
			}
			case 1: {
				drawStatHeader(41, 128);
				drawStatLine(50, 129, Integer.toString(totalGemsCleared));
				for (int i = 0; i < 6; ++i) {
					// Two columns: icons at x 20 and 84, counts at x 49 and 113, and rows at y 68,
					// 88 and 108.
					int iconX = i % 2 * 128 / 2 + 20;
					int countX = (i % 2 + 1) * 128 / 2 - 15;
					int statRowY = 68 + (i >> 1) * 20;
					sprites[31 + i].drawFrame(screenGraphics, 0, iconX, statRowY, 0, 0, 0);
					textRenderer.drawString(screenGraphics, Integer.toString(kindClearedTotal[i]), countX, statRowY, 10);
				}
				drawStatLine(121, 130, Integer.toString(bestChain));
				return;
			}
			case 2: {
				drawStatHeader(43, 2);
				drawStatLine(52, 137, Integer.toString(score));
				drawStatHeader(63, 13);
				drawStatLine(72, 131, Integer.toString(bestScoreRound));
				drawStatHeader(83, 15);
				// The rank name is the string at id 243 + thresholdIndex.
				drawStatLine(92, 132, GameEngine.getString(243 + thresholdIndex));
				drawStatHeader(103, 14);
				drawStatLine(112, 133, formatTime(bestTime, false));
				drawStatLine(121, 134, bestPercent + "%");
				break;
			}
		}
	}

	private static void paintAwards(Graphics g) {
		String string;
		int i;
		// Bits are only ever set here: 4 for a best round of 20000 or more, and 8 for a recorded
		// best time under 120 seconds.
		if (thresholdIndex >= scoreThresholds.length - 2) {
			specialAwards |= 1;
		}
		if (bestScoreRound >= 20000) {
			specialAwards |= 4;
		}
		if (bestTime != -1 && bestTime < 120) {
			specialAwards |= 8;
		}
		for (i = 0; i < 6; ++i) {
			if (kindClearedTotal[i] < ACHIEVEMENT_THRESHOLD) continue;
			GameEngine.gemMedals |= 1 << i;
		}
		textRenderer.setPalette(12);
		textRenderer.lineSpacing = 0;
		switch (browserPage) {
			case 0: {
				for (i = 0; i < 4; ++i) {
					// Palette 1 marks panels whose chapterAwards bit is set; those panels also get frame
					// i of sprite 12 drawn over them.
					sprites[11].setPalette((GameEngine.chapterAwards & 1 << i) != 0 ? 1 : 0);
					sprites[11].drawFrame(g, 0, awardPanelX[i], 27, 0, 0, 0);
					g.setColor(0xFFFFFF);
					g.drawRect(awardPanelX[i] - 1, 26, 32, 72);
					textRenderer.drawString(g, GameEngine.getString(163 + i), awardPanelX[i] + 15, 106, 3);
				}
				for (i = 0; i < 4; ++i) {
					if ((GameEngine.chapterAwards & 1 << i) == 0) continue;
					sprites[12].drawFrame(g, i, awardPanelX[i], 27, 0, 0, 0);
				}
				// The message changes once all four chapterAwards bits are set (15).
				string = GameEngine.chapterAwards == 15 ? GameEngine.getString(162) : GameEngine.getString(161);
				break;
			}
			case 1: {
				// Pages 1 to 4 show either an earned picture or locked sprite 18, chosen by one
				// specialAwards bit each.
				if ((GameEngine.specialAwards & 1) != 0) {
					sprites[14].drawFrame(g, 0, 64, 70, 0, 0, 0);
					string = GameEngine.getString(160);
				} else {
					sprites[18].drawFrame(g, 0, 64, 70, 0, 0, 0);
					string = GameEngine.getString(159);
				}
				break;
			}
			case 2: {
				if ((GameEngine.specialAwards & 2) != 0) {
					sprites[15].drawFrame(g, 0, 64, 70, 0, 0, 0);
					string = GameEngine.getString(151);
				} else {
					sprites[18].drawFrame(g, 0, 64, 70, 0, 0, 0);
					string = GameEngine.getString(150);
				}
				break;
			}
			case 3: {
				if ((GameEngine.specialAwards & 4) != 0) {
					sprites[16].drawFrame(g, 0, 64, 70, 0, 0, 0);
					string = GameEngine.getString(153);
				} else {
					sprites[18].drawFrame(g, 0, 64, 70, 0, 0, 0);
					string = GameEngine.getString(152);
				}
				break;
			}
			case 4: {
				if ((GameEngine.specialAwards & 8) != 0) {
					sprites[17].drawFrame(g, 0, 64, 70, 0, 0, 0);
					string = GameEngine.getString(155);
				} else {
					sprites[18].drawFrame(g, 0, 64, 70, 0, 0, 0);
					string = GameEngine.getString(154);
				}
				break;
			}
			default: {
				int n = 0;
				for (i = 0; i < 6; ++i) {
					if ((GameEngine.gemMedals & 1 << i) != 0) {
						// Medals sit at (20,42), (63,46), (107,42), (22,88), (63,92) and (107,88).
						sprites[13].drawFrame(g, 0, medalX[i], medalY[i], 0, 0, 0);
						sprites[31 + i].drawFrame(g, 0, medalX[i], medalY[i], 0, 0, 0);
						++n;
					} else {
						sprites[18].drawFrame(g, 0, medalX[i] + 0, medalY[i] + 0, 0, 0, 0);
					}
				}
				string = n == 6 ? GameEngine.getString(157) : GameEngine.getString(156);
				break;
			}
		}
		// Wraps the message to 116 pixels, then draws it centered on x 64 near the bottom.
		textRenderer.drawWrapped(g, string, textRenderer.wrapText(string, 116), 64, 123, 0, -1, 3);
		return;
	}

  /*
   * Runs the game's menu and progress screens on a MIDP Canvas, and keeps all their state in static
   * fields. Pending reward bits are turned into one notification at a time (popNextNotification,
   * updateNotifications, drawNotification). A paged item browser is set up by openBrowser, stepped by
   * updateBrowser and drawn by the draw*Screen helpers. The 60-cell level grid is drawn, and
   * advanceCell/pickCell choose the next cell, which startCurrentCell starts. computeBonus awards
   * stars and score after a cell is played. Every screen follows one redraw protocol: backBufferDirty
   * non-zero rebuilds the offscreen image through screenGraphics, and screenDirty non-zero copies
   * it to the screen; both are cleared once used.
   */


    /**
     * Takes one notification per call, in fixed priority: pendingChapterAwards, then pendingGemMedals, then
     * pendingSpecialAwards, then unlockedPicture; within a mask the lowest set bit goes first. For example,
     * pendingChapterAwards = 6 (bits 1 and 2) gives notificationId 8 and leaves 4 for the next call. If
     * everything is empty, notificationId stays 0.
     */
    private static void popNextNotification() {
        notificationId = 0;
        if (pendingChapterAwards != 0) {
            for (int bit = 0; bit < 4; bit++) {
                if ((pendingChapterAwards & (1 << bit)) != 0) {
                    notificationId = 7 + bit;
                    // Clearing the pending bit while recording it in chapterAwards means each bit is
                    // announced exactly once.
                    pendingChapterAwards &= ~(1 << bit);
                    chapterAwards |= (1 << bit);
                    return;
                }
            }
        }
        if (pendingGemMedals != 0) {
            for (int bit = 0; bit < 6; bit++) {
                if ((pendingGemMedals & (1 << bit)) != 0) {
                    notificationId = 1 + bit;
                    pendingGemMedals &= ~(1 << bit);
                    return;
                }
            }
        }
        if (pendingSpecialAwards != 0) {
            for (int bit = 0; bit < 4; bit++) {
                if ((pendingSpecialAwards & (1 << bit)) != 0) {
                    notificationId = 11 + bit;
                    pendingSpecialAwards &= ~(1 << bit);
                    specialAwards |= (1 << bit);
                    return;
                }
            }
        }
        // Image notifications need pictureLoadPending so that drawGalleryPicture first paints the frame
        // and only loads the image on a later redraw.
        if (unlockedPicture != -1) {
            notificationId = 15 + unlockedPicture;
            pictureLoadPending = true;
            unlockedPicture = -1;
        }
    }

    /**
     * Runs once per frame while a notification is shown. The first tick plays sound 30 and saves
     * state. After 15 ticks any key moves on: the next queued notification resets the counter to
     * 0, so its first tick again plays and saves, and an empty queue returns to the menu.
     */
    private static void updateNotifications() {
        stepCounter++;
        if (stepCounter == 1) {
            playSound(30);
            persistState(true);
        }
        if (stepCounter >= 15 && justPressedKeys != 0) {
            stopSounds();
            popNextNotification();
            if (notificationId == 0) {
                leaveResults();
            } else {
                stepCounter = 0;
                screenDirty = -1;
                backBufferDirty = -1;
            }
        }
    }

    /**
     * Draws the current notification. notificationId is tested from the highest range down, so each
     * else-if branch covers exactly one code or range. The caption is wrapped to 116 px and
     * centered in the strip above the bottom prompt.
     */
    private static void drawNotification(Graphics g) {
        if (backBufferDirty != 0) {
            boolean showPrompt = true;
            backBufferDirty = 0;
            drawPanel(2, false);
            bigText.drawString(screenGraphics, getString(20), 64, 12, 3);
            String caption = null;
            if (notificationId >= 15) {
                // On the first pass of an image notification pictureLoadPending is still true, so the
                // bottom prompt is left out; drawGalleryPicture then asks for another redraw, which
                // draws it.
                showPrompt = !pictureLoadPending;
                // For example, notificationId 17 selects image 2, loaded by drawGalleryPicture from
                // resource "/i2".
                browserPage = notificationId - 15;
                drawGalleryPicture(81);
                caption = getString(212);
                screenGraphics.setColor(-601386);
                screenGraphics.fillRect(0, 112, 128, 24);
            } else if (notificationId >= 14) {
                sprites[17].drawFrame(screenGraphics, 0, 64, 70, 0, 0, 0);
                caption = getString(155);
            } else if (notificationId >= 13) {
                sprites[16].drawFrame(screenGraphics, 0, 64, 70, 0, 0, 0);
                caption = getString(153);
            } else if (notificationId >= 12) {
                sprites[15].drawFrame(screenGraphics, 0, 64, 70, 0, 0, 0);
                caption = getString(151);
            } else if (notificationId >= 11) {
                sprites[14].drawFrame(screenGraphics, 0, 64, 70, 0, 0, 0);
                caption = getString(160);
            } else if (notificationId >= 7) {
                // Earned flag n (notificationId 7 + n) uses string 167 + n and frame 4 + n; notificationId
                // 9, for instance, gives string 169 and frame 6.
                int chapter = notificationId - 7;
                caption = getString(167 + chapter);
                sprites[12].drawFrame(screenGraphics, 4 + chapter, 64, 70, 0, 0, 0);
            } else {
                sprites[13].drawFrame(screenGraphics, 0, 64, 70, 0, 0, 0);
                // Achievement k (notificationId 1..6) draws its own sprite, sprites[31] to
                // sprites[36], over the common sprites[13] backdrop.
                sprites[31 + notificationId - 1].drawFrame(screenGraphics, 0, 64, 70, 0, 0, 0);
                caption = getString(158);
            }

            if (showPrompt) {
                textRenderer.setPalette(5);
                textRenderer.drawString(screenGraphics, getString(102), 64, 144, 3);
            }

            short[] captionLines = textRenderer.wrapText(caption, 116);
            textRenderer.setPalette(12);
            textRenderer.lineSpacing = 0;
            textRenderer.drawWrapped(screenGraphics, caption, captionLines, 64, 123, 0, -1, 3);
        }
        if (screenDirty != 0) {
            screenDirty = 0;
            // 0x14 is Graphics.TOP | Graphics.LEFT, so the offscreen image is copied with its
            // top-left corner at the origin.
            g.drawImage(backgroundImage, 0, 0, 0x14);
        }
    }

    /**
     * Opens the paged browser on item 0: contentMode becomes browserMode, pageCount
     * browserPageCount and titleId the title. pushState runs before setState(12) so that
     * the back key in updateBrowser can popState to the caller's screen. candidateIds is reset to
     * 0..5 and overlays are cleared.
     */
    private static void openBrowser(int contentMode, int pageCount, int titleId) {
        int k;
        for (k = 0; k < 6; k++) {
            candidateIds[k] = k;
        }
        clearOverlays();
        pushState();
        fullScreenHelp = false;
        screenDirty = -1;
        backBufferDirty = -1;
        setState(12);
        browserPage = 0;
        browserPageCount = pageCount;
        browserMode = contentMode;
        currentScreenId = titleId;
        pictureLoadPending = true;
    }

    private static void updateBrowser() {
        // Previous page with wrap-around: with 5 pages, going back from page 0 lands on page 4.
        if ((justPressedKeys & 0x1010) != 0) {
            screenDirty = -1;
            backBufferDirty = -1;
            browserPage--;
            if (browserPage < 0) {
                browserPage = browserPageCount - 1;
            }
            pictureLoadPending = true;
        }
        if ((justPressedKeys & 0x2040) != 0) {
            screenDirty = -1;
            backBufferDirty = -1;
            browserPage++;
            if (browserPage >= browserPageCount) {
                browserPage = 0;
            }
            pictureLoadPending = true;
        }
        // In image mode, confirming sets the unlockedPictures bit for the shown item, so drawGalleryPicture
        // shows its image on the redraw this requests.
        if (browserMode == 2 && cheatEntered) {
            cheatStep = 0;
            unlockedPictures |= (1 << browserPage);
            screenDirty = -1;
            backBufferDirty = -1;
        }
        // In mode 4 the page decides the grant: page 0 sets all four chapterAwards bits, pages 1..4 set
        // specialAwards bit page-1 (page 3 sets bit 2), and any later page fills gemMedals.
        if (browserMode == 4 && cheatEntered) {
            if (browserPage == 0) {
                chapterAwards = 15;
            } else if (browserPage >= 1 && browserPage < 5) {
                specialAwards |= (1 << browserPage - 1);
            } else {
                gemMedals = 63;
            }
            cheatStep = 0;
            screenDirty = -1;
            backBufferDirty = -1;
        }
        if ((justPressedKeys & 0x8000) != 0) {
            screenDirty = -1;
            backBufferDirty = -1;
            popState();
        }
        // Mode 0 is copied to the screen every frame, because drawBrowserScreen draws animated hint
        // and tutorial demo graphics straight onto the screen after the copy.
        if (browserMode == 0) {
            screenDirty = -1;
        }
    }

    /**
     * Rebuilds the browser page when backBufferDirty is set: panel, title, item labels, mode-specific
     * content, the "< n / total >" counter and two arrows. Modes 2 and 4 ask drawPanel for variant
     * 2, the others for -1. When copying in mode 0, animated parts for screens 233 and 235 are
     * drawn directly on g, so they sit over the copied image.
     */
    private static void drawBrowserScreen(Graphics g) {
        if (backBufferDirty != 0) {
            backBufferDirty = 0;
            int panelVariant = -1;
            if (browserMode == 2) {
                panelVariant = 2;
            }
            if (browserMode == 4) {
                panelVariant = 2;
            }
            drawPanel(panelVariant, false);
            if (browserMode == 0) {
                // helpPages holds (screen id, entry id) pairs, so page n reads its screen id
                // at index 2n.
                currentScreenId = helpPages[browserPage * 2];
            }
            bigText.drawString(screenGraphics, getString(currentScreenId), 64, 12, 3);
            drawSoftKeyLabels(screenGraphics, 63, 70);
            textRenderer.lineSpacing = 0;
            textRenderer.setPalette(12);
            pageArrowX = 1;
            switch (browserMode) {
                case 0:
                    drawHelpPage();
                    break;

                case 1:
                    drawStatsPage();
                    break;

                case 2:
                    drawGalleryPicture(81);
                    break;

                case 4:
                    paintAwards(screenGraphics);
                    break;
            }

            textRenderer.setPalette(5);
            // For example, page index 2 of 14 shows "< 3 / 14 >".
            textRenderer.drawString(screenGraphics, "< " + (browserPage + 1) + " / " + browserPageCount + " >", 64, 144, 3);
            int arrowY = 81;
            if (browserMode == 4) {
                arrowY = 123;
            }
            if (browserMode == 2) {
                arrowY = 81;
            }
            cursorSprite.drawFrame(screenGraphics, 1, pageArrowX, arrowY, 0, 0, 0);
            // The right arrow mirrors the left one; with pageArrowX 1 it sits at x 126.
            cursorSprite.drawFrame(screenGraphics, 2, 128 - pageArrowX - 1, arrowY, 0, 0, 0);
        }
        if (screenDirty != 0) {
            screenDirty = 0;
            g.drawImage(backgroundImage, 0, 0, 0x14);
            if (browserMode == 0) {
                if (currentScreenId == 233) {
                    drawTutorialDemo(g, false);
                } else if (currentScreenId == 235) {
                    drawHintScreen(g, false);
                }
            }
        }
    }

    /**
     * Draws image item browserPage centered on height py, or a wrapped "locked" message if its
     * unlockedPictures bit is clear. The image path needs two calls: the first, with pictureLoadPending set,
     * only draws the bars, hides the arrows and requests another redraw; the second loads the
     * image and frames it.
     */
    private static void drawGalleryPicture(int py) {
        if ((unlockedPictures & (1 << browserPage)) == 0) {
            String lockedText = getString(216);
            textRenderer.setPalette(10);
            textRenderer.lineSpacing = 0;
            textRenderer.wrapText(lockedText, 104);
            textRenderer.drawWrapped(screenGraphics, lockedText, SpriteRenderer.wrapLines, 64, py, 0, -1, 3);

        } else {
            if (pictureLoadPending) {
                pictureLoadPending = false;
                backBufferDirty = -1;
                screenDirty = -1;
                drawLoadingBand();
                drawBottomBar();
                pageArrowX = -10;
                return;
            }

            screenDirty = -1;
            // Garbage collection is requested before the image is loaded and again after drawing,
            // so memory is released around each image load.
            System.gc();
            openResource("/i" + browserPage, false);
            SpriteRenderer picture = new SpriteRenderer();
            picture.load(getResourceData(0x0, false), 0);

            closeResource();
            int[] pictureBounds = new int[4];
            picture.getFrameRect(pictureBounds, 0, 0, 0, 0, 0, 0);
            // The bounds from getFrameRect are scaled by 256, and the subtraction binds before the
            // shift: a width of 0x5000 gives 80 px.
            int pictureWidth = pictureBounds[2] - pictureBounds[0] >> 8;
            int pictureHeight = pictureBounds[3] - pictureBounds[1] >> 8;
            // The arrows are placed 16 px left of the image edge, but never left of the screen: an
            // 80 px image gives (128 - 80) / 2 - 16 = 8.
            pageArrowX = (128 - pictureWidth) / 2 - 16;
            if (pageArrowX < 0) {
                pageArrowX = 0;
            }
            picture.drawFrame(screenGraphics, 0, (128 - pictureWidth) / 2, py - pictureHeight / 2, 0, 0, 0);
            screenGraphics.setColor(10371440);
            // Three nested rectangles, 1, 2 and 3 px outside the image, form a frame whose
            // outermost line is white.
            screenGraphics.drawRect((128 - pictureWidth) / 2 - 1, py - pictureHeight / 2 - 1, pictureWidth + 1, pictureHeight + 1);
            screenGraphics.drawRect((128 - pictureWidth) / 2 - 2, py - pictureHeight / 2 - 2, pictureWidth + 3, pictureHeight + 3);
            screenGraphics.setColor(0xFFFFFF);
            screenGraphics.drawRect((128 - pictureWidth) / 2 - 3, py - pictureHeight / 2 - 3, pictureWidth + 5, pictureHeight + 5);
            System.gc();
            resetInput(2);
        }
    }

    /**
     * Fullscreen variant of a mode 0 browser page. It rebuilds the offscreen image only when
     * backBufferDirty is set, but copies it and draws the animated hint or tutorial demo on every call.
     */
    private static void drawDetailScreen(Graphics g) {
        if (backBufferDirty != 0) {
            backBufferDirty = 0;
            setColorBand(-2389082, -4037499);
            drawBand(screenGraphics, 0, 77, 12, 12, 130);
            currentScreenId = helpPages[browserPage * 2];
            textRenderer.lineSpacing = 0;
            textRenderer.setPalette(12);
            drawHelpPage();
            textRenderer.setPalette(0);
            textRenderer.drawString(screenGraphics, getString(currentScreenId), 64, 20, 3);
            textRenderer.setPalette(5);
            textRenderer.drawString(screenGraphics, "< " + (browserPage + 1) + " / " + browserPageCount + " >", 64, 133, 3);
            drawBottomBar();
            drawSoftKeyLabels(screenGraphics, 63, 70);
        }
        g.drawImage(backgroundImage, 0, 0, 0x14);
        if (currentScreenId == 233) {
            drawTutorialDemo(g, false);
        } else if (currentScreenId == 235) {
            drawHintScreen(g, false);
        }
    }

    /**
     * Dispatches on the page's screen id: 236 game-mode page, 235 hint, 234 plain text (the entry id
     * is used as the string id), 233 tutorial demo. Any other id draws nothing.
     */
    private static void drawHelpPage() {
        String text;
        short[] wrappedLines;
        switch (currentScreenId) {
            case 236:
                drawModeHelpPage();
                return;
            case 235:
                drawHintScreen(screenGraphics, true);
                return;
            case 234:
                text = getString(helpPages[browserPage * 2 + 1]);
                wrappedLines = textRenderer.wrapText(text, fullScreenHelp ? 126 : 104);
                textRenderer.drawWrapped(screenGraphics, text, wrappedLines, 64, 78, 0, -1, 3);
                return;
            case 233:
                drawTutorialDemo(screenGraphics, true);
                return;
        }
        return;
    }

    /**
     * Describes hint entries 220..230 from helpPages. With inline true it draws the title and
     * wrapped description; otherwise it draws only the picture at hintY, so callers use both
     * passes. Entries 220 and 222 use animated sprites (codes -1 and -2); the rest pass their code
     * to drawTile and drawTileOverlay. An unlisted entry gets empty text and code 0.
     */
    private static void drawHintScreen(Graphics g, boolean inline) {
        int entryId = helpPages[browserPage * 2 + 1];
        String desc = "";
        int code = 0;
        switch (entryId) {
            case 220:
                desc = getString(221);
                code = -1;
                break;
            case 222:
                desc = getString(223);
                code = -2;
                break;
            case 224:
                desc = getString(225) + "\n" + getString(226);
                code = 4096;
                break;
            case 227:
                desc = getString(228) + "\n" + getString(229);
                code = 128;
                break;
            case 230:
                desc = getString(231) + "\n" + getString(232);
                code = 21;
                break;
        }

        int hintY;
        if (inline) {
            textRenderer.setPalette(10);
            textRenderer.drawString(g, getString(entryId), 64, fullScreenHelp ? 28 : 40, 0x11);
            textRenderer.setPalette(12);
            short[] lines = textRenderer.wrapText(desc, fullScreenHelp ? 126 : 104);
            textRenderer.lineSpacing = 0;
            textRenderer.drawWrapped(g, desc, lines, 64, fullScreenHelp ? 96 : 100, 0, -1, 3);
            return;
        }

        hintY = fullScreenHelp ? 50 : 62;
        if (code == -1) {
            // frameCounter % 8 cycles the animation through frames 0..7, advancing once per frame.
            sprites[28].drawAnimationFrame(g, 0, frameCounter % 8, 64, hintY, 0, 0, 0);
            return;
        }
        if (code == -2) {
            sprites[30].drawAnimationFrame(g, 2, frameCounter % 8, 64, hintY, 0, 0, 0);
            return;
        }

        drawTile(g, code, 64, hintY, false);
        drawTileOverlay(g, code, 64, hintY);
    }

    /**
     * Draws a game-mode help page: entries 8..12 and 14 map to texts 237..242. Entry 14 is built from two
     * sprites[27] and two sprites[31]; the others draw frame entry - 8 of sprites[9], so entry 10
     * draws frame 2.
     */
    private static void drawModeHelpPage() {
        int entryId = helpPages[browserPage * 2 + 1];
        int textIdx = 0;

        // pick the text entry for this item
        switch (entryId) {
            case 8:
                textIdx = 237;
                break;
            case 9:
                textIdx = 238;
                break;
            case 10:
                textIdx = 239;
                break;
            case 11:
                textIdx = 240;
                break;
            case 12:
                textIdx = 241;
                break;
            case 14:
                textIdx = 242;
                break;
        }

        // draw title text
        textRenderer.setPalette(10);
        textRenderer.drawString(screenGraphics, getString(entryId), 64,
                fullScreenHelp ? 28 : 40, 0x11);

        textRenderer.setPalette(12);

        int iconY = fullScreenHelp ? 50 : 62;
        if (entryId == 14) {
            sprites[27].drawFrame(screenGraphics, 0, 49, iconY - 7, 0, 0, 0);
            sprites[27].drawFrame(screenGraphics, 0, 64, iconY - 7, 0, 0, 0);
            sprites[31].drawFrame(screenGraphics, 0, 57, iconY, 0, 0, 0);
            sprites[31].drawFrame(screenGraphics, 0, 71, iconY, 0, 0, 0);
        } else {
            sprites[9].setPalette(0);
            sprites[9].drawFrame(screenGraphics, entryId - 8, 54, iconY - 9, 0, 0, 0);
        }

        String desc = getString(textIdx);
        short[] lines = textRenderer.wrapText(desc, fullScreenHelp ? 126 : 104);
        textRenderer.drawWrapped(screenGraphics, desc, lines, 64,
                fullScreenHelp ? 96 : 100, 0, -1, 0x03);
    }

    /**
     * Draws cell idx with its top-left at (bx, by) and the icon 14 px down. Completed cells use
     * frame set 4 instead of 0, and their stars appear under the icon. With spin, the frame offset
     * runs 1, 2, 3, 2 as (frameCounter / 2) % 4 goes 0..3 (3 is folded back to 1), changing every
     * second frame.
     */
    private static void drawCellIcon(Graphics g, int idx, int bx, int by, boolean spin) {
        // check if this cell is completed
        boolean done = (cellDone[idx] == 1);
        int frame = done ? 4 : 0;

        if (spin) {
            int anim = (frameCounter / 2) % 4;
            if (anim >= 3) anim = 4 - anim;
            frame += 1 + anim;
        }

        sprites[9].setPalette(frame);
        sprites[9].drawFrame(g, idx % 5, bx, by + 14, 0, 0, 0);

        if (!done) return;

        int stars = cellStars[idx];

        // Zero stars draws a placeholder from sprites[20]; otherwise sprites[10] frame 3 - stars
        // is drawn, so 3 stars uses frame 0.
        if (stars == 0) {
            sprites[20].drawFrame(g, 24, bx + 20 - 10, by + 14 + 18 + 0, 0, 0, 0);
        } else {
            sprites[10].setPalette(3 - stars);
            sprites[10].drawFrame(g, 0, bx + 20 + 0, by + 14 + 18 + 0, 0, 0, 0);
        }
    }

    /**
     * Fills the bottom strip, then writes string 8 + column for the cell's column (0..4 gives strings
     * 8..12) between two arrows at x 5 and 122.
     */
    private static void drawGameTypeLabel(int column) {
        screenGraphics.setColor(-601386);
        screenGraphics.fillRect(5, 123, 118, 11);

        textRenderer.setPalette(12);
        textRenderer.drawString(screenGraphics, getString(8 + column), 64, 128, 0x03);

        cursorSprite.drawFrame(screenGraphics, 1, 5, 128, 0, 0, 0);
        cursorSprite.drawFrame(screenGraphics, 2, 122, 128, 0, 0, 0);
    }

    /**
     * Draws one 15-cell page as three levels of five cells: rows at y 26, 57 and 89, cells at x 9,
     * 31, 54, 77 and 100. The rebuild pass draws every cell still, or a grey locked bar when the
     * row is not unlocked. The copy pass draws only the current cell spinning, directly on the
     * screen, then the overlays. Example: currentCell 22 with pageFirstCell 15 is offset 7, so row 1,
     * column 2, drawn at (54, 57).
     */
    private static void drawGridScreen(Graphics g) {
        if (backBufferDirty != 0) {
            backBufferDirty = 0;
            clearOverlays();
            cursorShown = false;
            drawPanel(-1, false);

            bigText.drawString(screenGraphics, getString(171 + pageFirstCell / 15 * 4), 64, 12, 3);

            int idx = pageFirstCell;

            for (int n = 0; n < 3; n++) {
                int levelRow = mapSlot / 2 * 3 + n;
                String header = "\"" + getString(187 + levelRow) + "\"";

                int py = 26 + n * 95 / 3;

                // The ball burst plays only once per level, because the marker moves from 1 to 2.
                if (rowUnlockBursts[levelRow] == 1) {
                    rowUnlockBursts[levelRow] = 2;
                    for (int k = 0; k < 5; k++) {
                        int cx = 9 + k * 114 / 5 + 10;
                        SpriteObject b;
                        addOverlay(b = new SpriteObject(0, 5, ballSprite, 3, cx, py + 14 + 9));
                        activateOverlay(b);
                    }
                }

                textRenderer.setPalette(10);
                textRenderer.drawString(screenGraphics, header, 64, py + 4, 0x11);

                if (idx < unlockedCells) {
                    for (int k = 0; k < 5; k++) {
                        int cx = 9 + k * 114 / 5;
                        drawCellIcon(screenGraphics, idx + k, cx, py, false);
                    }
                } else {
                    screenGraphics.setColor(-5592406);
                    screenGraphics.fillRect(9, py + 14, 110, 18);
                    screenGraphics.drawRect(7, py + 14 - 2, 113, 21);

                    sprites[9].setPalette(0);
                    sprites[9].drawFrame(screenGraphics, 5, 64, py + 14 + 9, 0, 0, 0);
                }

                idx += 5;
            }

            drawGameTypeLabel((currentCell - pageFirstCell) % 5);
            drawSoftKeyLabels(screenGraphics, 63, 64);
        }

        if (screenDirty != 0) {
            screenDirty = 0;
            g.drawImage(backgroundImage, 0, 0, 0x14);

            int tileRow = (currentCell - pageFirstCell) / 5;
            int tileX = 9 + (currentCell - pageFirstCell) % 5 * 114 / 5;
            int tileY = 26 + tileRow * 95 / 3;

            drawCellIcon(g, currentCell, tileX, tileY, true);
            paintOverlays(g);
        }
    }

    /**
     * Chooses and starts the next cell after progress changes. The page comes from unlockedCells: 20
     * unlocked cells gives (20 - 1) / 15 * 2 = 2, which is page 1. A fresh save unlocks the first
     * five cells and starts cell 0. Otherwise the first cell (in unlocked order) that is not
     * completed is looked for, and if every unlocked cell is done one of three end-of-page
     * branches runs.
     */
    private static void advanceCell() {
        mapSlot = (unlockedCells - 1) / 15 * 2;
        if (unlockedCells == 0) {
            mapSlot = 0;
            unlockedCells = 5;
            rowUnlockBursts[0] = 1;

            pickCell();
            currentCell = 0;

            startCurrentCell();
            lastCell = currentCell;

        } else {
            int i = 0;
            while (i < unlockedCells && cellDone[i] != 0) {
                i++;
            }
            if (i == unlockedCells) {
                // Endgame: repeatedly draws random cells counted back from the last one until one
                // differs from the previous pick.
                if (unlockedCells == 60 && bonusGameStates[3] == 1) {
                    markerSlot = 6;
                    mapSlot = markerSlot;

                    do {
                        currentCell = (60 - randomInt(4) - 2);
                    } while (currentCell == lastCell);

                    lastCell = currentCell;
                    pendingChapter = -1;
                    startCurrentCell();
                } else if (pendingChapter == mapSlot / 2) {
                    currentCell = (pendingChapter + 1) * 15 - randomInt(5) - 1;
                    lastCell = currentCell;
                    pendingChapter = -1;
                    startCurrentCell();
                } else {
                    // All unlocked cells on this page are done: a mode 5 bonus game starts for the
                    // page. pendingChapter remembers the page so that the next call hands out one of its
                    // cells.
                    gameMode = 5;
                    mapSlot++;
                    roundScore = 0;
                    resetTileCounts();
                    setState(4);
                    levelIndex = mapSlot / 2;
                    careerMode = true;
                    lastCell = -1;
                    pendingChapter = levelIndex;
                    startGame();
                }
            } else {
                pickCell();

                // pickCell returned the cell just played, so it is redrawn from its own row of
                // five. If exactly four of the row are done, any other cell is accepted, even a
                // finished one; otherwise only an unfinished one.
                if (currentCell == lastCell) {
                    // avoid picking the same cell twice in a row within its row of five
                    int rowStart = currentCell / 5 * 5;

                    int doneInRow = 0;
                    for (int k = 0; k < 5; k++) {
                        if (cellDone[rowStart + k] == 1) {
                            doneInRow++;
                        }
                    }
                    boolean accepted = false;
                    for (; !accepted;) {
                        if (doneInRow == 4) {
                            currentCell = rowStart + randomInt(5);
                            accepted = currentCell != lastCell;
                        }
                        else {
                            currentCell = rowStart + randomInt(5);
                            accepted = currentCell != lastCell && cellDone[currentCell] != 1;
                        }
                    }
                }

                lastCell = currentCell;
                pendingChapter = -1;
                startCurrentCell();
            }
        }
        // Records the page used, after every branch.
        markerSlot = mapSlot;
    }

    /**
     * Sets the page window from mapSlot (pageFirstCell and pageEndCell, 15 cells) and selects its first
     * cell that is not done. If all 15 are done it falls back to the page's last cell. It also
     * requests a grid redraw.
     */
    private static void pickCell() {
        pageFirstCell = mapSlot / 2 * 15;
        pageEndCell = pageFirstCell + 15;
        currentCell = pageEndCell - 1;
        for (int i = pageFirstCell; i < pageEndCell; i++) {
            if (cellDone[i] == 0) {
                currentCell = i;
                break;
            }
        }
        screenDirty = -1;
        backBufferDirty = -1;
        setState(16);
    }

    /**
     * Starts cell currentCell: its column picks the game variant and its row of five the level.
     * For example, cell 37 gives gameMode 2 and levelIndex 7.
     */
    private static void startCurrentCell() {
        gameMode = currentCell % 5;
        roundScore = 0;
        resetTileCounts();
        setState(4);
        levelIndex = currentCell / 5;
        careerMode = true;
        startGame();
    }

    /**
     * Rates the finished play as 0..3 stars. Every mode except 4 rates by energy: below 15 is 0
     * stars, 15..34 is 1, 35..49 is 2, 50 and up is 3. Mode 4 rates by actionCount against the
     * level's rowLimits entry plus 2, 4 or 6: at level 0, limit 2, five actions earn 2 stars. Only
     * an improvement over cellStars[currentCell] scores, and cellStars itself is left unchanged
     * here.
     */
    private static void computeBonus() {
        int lvl = levelIndex / 3 + 1;
        // level scaling function
        //     levelIndex=5  → lvl=2
        //     levelIndex=8  → lvl=3
        //     levelIndex=11 → lvl=4
        int[] starThresholds = {0, 500 * lvl, 1500 * lvl, 2500 * lvl};

        earnedStars = 0;
        starBonusPoints = 0;
        switch (gameMode) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 5:
                if (energy >= 15) {
                    if (energy >= 35) {
                        if (energy >= 50) {
                            earnedStars = 3;
                        } else {
                            earnedStars = 2;
                        }
                    } else {
                        earnedStars = 1;
                    }
                } else {
                    earnedStars = 0;
                }
                break;

            case 4:
                if (actionCount <= rowLimits[levelIndex] + 2) {
                    earnedStars = 3;
                    break;
                }

                if (actionCount <= rowLimits[levelIndex] + 4) {
                    earnedStars = 2;
                    break;
                }
                if (actionCount <= rowLimits[levelIndex] + 6) {
                    earnedStars = 1;
                    break;
                }
                break;
        }
        if (earnedStars > cellStars[currentCell]) {
            // Pays the gap between threshold levels. At lvl 2, going from 1 to 3 stars adds 5000 -
            // 1000 = 4000.
            starBonusPoints = starThresholds[earnedStars] - starThresholds[cellStars[currentCell]];
            score += starBonusPoints;
            if (earnedStars == 3) {
                boolean allOthersHaveThreeStars = true;
                for (int i = 0; i < cellStars.length; i++) {
                    // The current cell is skipped because its 3 stars are not yet stored; when
                    // every other cell already has 3, pendingSpecialAwards bit 1 queues notification 12.
                    if (cellStars[i] != 3 && i != currentCell) {
                        allOthersHaveThreeStars = false;
                        break;
                    }
                }
                if (allOthersHaveThreeStars) {
                    pendingSpecialAwards |= 2;
                }
            }
        }
    }

  /*
   * Draws a 128-pixel-wide playfield of up to 8×7 tiles, the mode-specific HUD above it, an easing
   * cursor and an easing progress bar, all from shared static state. Tiles are painted in two
   * layers. Settled tiles are drawn once into the off-screen backgroundImage through screenGraphics.
   * Moving, animated or selected tiles are drawn each frame onto the canvas graphics after that
   * image is blitted. paintScreen drives each frame: a nonzero backBufferDirty first rebuilds the frame
   * and resets the draw caches, then each screen state picks its painter. The cellDirty, drawnCellValues
   * and cellX/cellY arrays pass each cell's state between the two layers from frame to frame.
   */


    /**
     * Paints every static cell background into the off-screen image. Cells with value 26 are drawn
     * only when their cellPickups is 0–4, using that value as a sprites[25] frame offset by 7 px to
     * the cell centre. On screen state 35, cells carrying bit 0x8000 are skipped entirely.
     */
    private static void drawBoardCells() {
        int row = 0;
        int rowTop = boardOffsetY;
        while (row < boardHeight) {
            int col = 0;
            int colX = boardOffsetX;
            while (col < boardWidth) {
                // Rows always advance by 8 entries even when boardWidth is smaller, matching the
                // fixed 56-entry arrays.
                int index = col + row * 8;
                if (board[index] == 26) {
                    if (cellPickups[index] >= 0 && cellPickups[index] < 5) {
                        drawCellBackground(screenGraphics, index, colX, rowTop);
                        sprites[25].drawFrame(screenGraphics, cellPickups[index], colX + 7, rowTop + 7, 0, 0, 0);
                    }
                } else if (screenState != 35 || (board[index] & 0x8000) == 0) {
                    screenGraphics.setColor(-9211021);
                    screenGraphics.drawRect(colX, rowTop, 15, 15);
                    drawCellBackground(screenGraphics, index, colX, rowTop);
                }
                col++;
                colX += 15;
            }
            row++;
            rowTop += 15;
        }
    }

    /**
     * Rebuilds the static frame in backgroundImage: centres the 15-px grid on (64, 78), places the
     * mode's title sprite and draws two divider lines. The board is then drawn either as picture
     * tiles (mode 5) or as ordinary cells. Example: width 8 and height 7 give offsets 64 - 60 = 4
     * and 78 - 52 = 26, since 105 / 2 truncates to 52.
     */
    private static void drawBoardFrame() {
        boardOffsetX = 64 - boardWidth * 15 / 2;
        boardOffsetY = 78 - boardHeight * 15 / 2;
        drawPanel(0, false);
        int titleX = 46;
        switch (gameMode) {
            case 0:
                titleX = 35;
                break;
            case 1:
                titleX = careerMode ? 55 : 71;
                break;
            case 2:
                titleX = 51;
                break;
            case 3:
                titleX = 49;
                break;
            case 4:
                titleX = 49;
                break;
            case 5:
                titleX = 46;
                break;
            case 8:
                titleX = 75;
                // In mode 8 the board is kept at or below y = 34, so the default 7-row board moves
                // down from 26 to 34.
                if (boardOffsetY < 34) {
                    boardOffsetY = 34;
                }
                break;
            default:
                break;
        }
        sprites[2].drawFrame(screenGraphics, 0, titleX, 0, 0, 0, 0);
        screenGraphics.setColor(-601386);
        screenGraphics.drawLine(0, 23, 128, 23);
        screenGraphics.drawLine(0, 139, 128, 139);
        // Mode 5 draws a picture centred behind the grid with a three-rectangle border. Cells
        // flagged 0x8000 get frame 11 of sprites[27] only when there is no picture, so with a
        // picture loaded those cells leave it visible.
        if (gameMode == 5) {
            if (bigImage != null) {
                int boardW = boardWidth * 15;
                int boardH = boardHeight * 15;
                bigImage.drawFrame(screenGraphics, 0, 64 - boardW / 2, 78 - boardH / 2, 0, 0, 0);
                screenGraphics.setColor(10371440);
                screenGraphics.drawRect(boardOffsetX - 1, boardOffsetY - 1, boardW + 1, boardH + 1);
                screenGraphics.drawRect(boardOffsetX - 2, boardOffsetY - 2, boardW + 3, boardH + 3);
                screenGraphics.setColor(16777215);
                screenGraphics.drawRect(boardOffsetX - 3, boardOffsetY - 3, boardW + 5, boardH + 5);
            }
            int row = 0;
            int rowTop = boardOffsetY;
            while (row < boardHeight) {
                int col = 0;
                int colX = boardOffsetX;
                while (col < boardWidth) {
                    int cellIcon = (board[col + row * 8] & 0x8000) != 0 ? 11 : 0;
                    if (bigImage == null || cellIcon != 11) {
                        sprites[27].drawFrame(screenGraphics, cellIcon, colX, rowTop, 0, 0, 0);
                    }
                    col++;
                    colX += 15;
                }
                row++;
                rowTop += 15;
            }
        } else {
            drawBoardCells();
        }
    }

    /**
     * Moves tiles between the live layer and backgroundImage. A settled cell (at its slot position
     * and with drawnCellValues equal to board) still marked 2 is baked into the image and marked 1. The
     * cursor cell is left at 2 so it keeps being drawn live. An unsettled cell marked 1 has its
     * background repainted over the baked tile and is marked 2, so drawCells draws it live again.
     */
    private static void redrawChangedCells(Graphics graphics) {
        int row = 0;
        int baseIndex = 0;
        while (row < boardHeight) {
            int col = 0;
            int index = baseIndex;
            while (col < boardWidth) {
                if (cellX[index] == columnX[col] && cellY[index] == rowY[row] && drawnCellValues[index] == board[index]) {
                    if (cellDirty[index] == 2) {
                        int px = boardOffsetX + columnX[col] + 7;
                        int py = boardOffsetY + rowY[row] + 7;
                        if (board[index] == 26 && cellPickups[index] >= 0 && cellPickups[index] < 5) {
                            sprites[25].drawFrame(screenGraphics, cellPickups[index], px, py, 0, 0, 0);
                        }
                        if (index != firstSelectedCell) {
                            drawTile(graphics, board[index], px, py, false);
                            cellDirty[index] = 1;
                        }
                    }
                } else if (cellDirty[index] == 1 && board[index] != 26) {
                    drawCellBackground(graphics, index, boardOffsetX + columnX[col], boardOffsetY + rowY[row]);
                    cellDirty[index] = 2;
                }
                col++;
                index++;
            }
            row++;
            baseIndex += 8;
        }
    }

    /**
     * Full repaint for screen state 17: it does what the default branch of paintScreen does but
     * skips the HUD, and it always sets cursorShown.
     */
    private static void redrawAll(Graphics graphics) {
        redrawChangedCells(screenGraphics);
        graphics.drawImage(backgroundImage, 0, 0, 0);
        drawCells(graphics);
        cursorShown = true;
        paintOverlays(graphics);
        backBufferDirty = 0;
    }

    /**
     * Entry point for one frame. A nonzero backBufferDirty rebuilds the frame and invalidates the
     * caches: drawnIconFrames, drawnScore and lastClockValue go to -1 so the icon bar and score text are
     * redrawn, and every cell goes to 2 to be baked again. Listed screen states go to their own
     * painters. All other states update the background, blit it and draw the live tiles on top.
     */
    private static void paintScreen(Graphics graphics) {
        if (backBufferDirty != 0) {
            drawBoardFrame();
            screenDirty = -1;
            for (int i = 0; i < 5; i++) {
                drawnIconFrames[i] = -1;
            }
            // The rebuilt frame has no baked tiles left, so every cell is baked again.
            for (int i = 0; i < 56; i++) {
                cellDirty[i] = 2;
            }
        }
        if (backBufferDirty != 0) {
            drawnScore = -1;
            lastClockValue = -1;
        }
        switch (screenState) {
            case 8:
                drawResults(graphics);
                return;
            case 17:
                redrawAll(graphics);
                return;
            case 18:
                drawTipScreen(graphics);
                return;
            case 20:
                drawFrame(graphics);
                return;
            case 21:
                drawNotification(graphics);
                return;
            case 35:
                drawCardGame(graphics);
                return;
            case 36:
                drawRoundSummary(graphics);
                return;
            default:
                // Order matters here. Baking and HUD drawing write into backgroundImage before it
                // is blitted. backBufferDirty is cleared only after drawHud, which reads it to decide
                // whether to redraw its static labels.
                redrawChangedCells(screenGraphics);
                drawHud();
                backBufferDirty = 0;
                graphics.drawImage(backgroundImage, 0, 0, 0);
                drawCells(graphics);
                switch (screenState) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 14:
                        cursorShown = true;
                        break;
                    default:
                        cursorShown = false;
                        break;
                }
                paintOverlays(graphics);
                return;
        }
    }

    /**
     * Draws the per-mode HUD into backgroundImage. Most modes finish by converting energy to the
     * 0–1000 bar scale and drawing the timer bar and score. Static labels are painted only while
     * backBufferDirty is nonzero, and short animations are stepped through counterAnimFrame, which is -1 when
     * idle.
     */
    private static void drawHud() {
        switch (gameMode) {
            case 0:
                drawIconBar(screenGraphics);
                drawScore();
                // Example: energy 30 of energyMax 120 gives barTarget 250, a quarter of the bar.
                barTarget = energy * 1000 / energyMax;
                drawTimerBar(screenGraphics);
                return;
            case 1:
                if (backBufferDirty != 0) {
                    textRenderer.setPalette(10);
                    if (careerMode) {
                        textRenderer.drawString(screenGraphics, new StringBuffer().append(getString(105)).append("$").append(targetScore).toString(), 1, 23, 36);
                    } else {
                        textRenderer.drawString(screenGraphics, new StringBuffer().append(getString(106)).append("$").append(bestScoreRound).toString(), 1, 23, 36);
                    }
                }
                if (energy > energyMax) {
                    energy = energyMax;
                }
                barTarget = energy * 1000 / energyMax;
                drawTimerBar(screenGraphics);
                drawScore();
                return;
            case 2:
                {
                    textRenderer.setPalette(10);
                    if (backBufferDirty != 0) {
                        textRenderer.drawString(screenGraphics, getString(110), 127, 23, 40);
                    }
                    // On a full redraw, an idle counterAnimFrame is set to 0 so the last frame of the
                    // counter animation is painted once to restore the area.
                    if (backBufferDirty != 0 && counterAnimFrame < 0) {
                        counterAnimFrame = 0;
                    }
                    int drawn = 0;
                    if (counterAnimFrame >= 0) {
                        drawn = 1;
                        drawClipped(109, 0, 19, 15);
                        // The frame index is frameCount - 1 - counterAnimFrame, so the countdown of
                        // counterAnimFrame plays the animation forwards and ends on its last frame.
                        sprites[27].drawAnimationFrame(screenGraphics, 1, sprites[27].getFrameCount(1) - 1 - counterAnimFrame, 111, 0, 0, 0, 0);
                        counterAnimFrame--;
                    }
                    if (shownChargesCleared != chargesCleared || drawn != 0) {
                        // shownChargesCleared catches up with chargesCleared one step per finished animation.
                        // Each step restarts the animation, and the counter shows chargesToClear -
                        // shownChargesCleared.
                        if (shownChargesCleared < chargesCleared && counterAnimFrame == -1) {
                            shownChargesCleared++;
                            counterAnimFrame = sprites[27].getFrameCount(1) - 1;
                        }
                        effectSheet.drawString(screenGraphics, Integer.toString(chargesToClear - shownChargesCleared), 118, 7, 3);
                    }
                    barTarget = energy * 1000 / energyMax;
                    drawTimerBar(screenGraphics);
                    drawScore();
                    return;
                }
            case 3:
                textRenderer.setPalette(10);
                if (backBufferDirty != 0 && counterAnimFrame < 0) {
                    counterAnimFrame = 0;
                }
                if (counterAnimFrame >= 0) {
                    sprites[27].drawFrame(screenGraphics, 0, 111, 0, 0, 0, 0);
                    sprites[31 + targetKind].drawAnimationFrame(screenGraphics, 1, counterAnimFrame, 118, 7, 0, 0, 0);
                    counterAnimFrame--;
                }
                if (shownTargetKindCount != kindCleared[targetKind] || backBufferDirty != 0) {
                    // The counter climbs by one on even frames only, stopping at the smaller of
                    // kindCleared[targetKind] and targetKindGoal. Each step replays that tile's
                    // animation if none is running.
                    if (shownTargetKindCount < kindCleared[targetKind] && shownTargetKindCount < targetKindGoal && frameCounter % 2 == 0) {
                        shownTargetKindCount++;
                        if (counterAnimFrame == -1) {
                            counterAnimFrame = sprites[31 + targetKind].getFrameCount(1) - 1;
                        }
                    }
                    drawClipped(102, 15, 25, 8);
                    textRenderer.drawString(screenGraphics, new StringBuffer().append(shownTargetKindCount).append("/").append(targetKindGoal).toString(), 127, 23, 40);
                }
                barTarget = energy * 1000 / energyMax;
                drawTimerBar(screenGraphics);
                drawScore();
                return;
            case 4:
                if (backBufferDirty != 0) {
                    drawUndoBar(screenGraphics);
                    return;
                }
                break;
            case 5:
                if (backBufferDirty != 0 && !careerMode) {
                    sprites[10].setPalette(0);
                    sprites[10].drawFrame(screenGraphics, 1, 10, 8, 0, 0, 0);
                    textRenderer.setPalette(2);
                    textRenderer.drawString(screenGraphics, formatTime(bestTime, false), 6 + sprites[10].moduleWidths[0], 8, 6);
                }
                drawClipped(96, 15, 32, 8);
                textRenderer.setPalette(10);
                textRenderer.drawString(screenGraphics, new StringBuffer().append(cardsMatched).append("/").append(cardsLeft + cardsMatched).toString(), 126, 20, 10);
                drawClock(screenGraphics);
                break;
            case 8:
                // The score text is repainted only when roundScore differs from the cached drawnScore.
                // paintScreen resets drawnScore to -1 on a full redraw to force a repaint.
                if (drawnScore != roundScore) {
                    drawnScore = roundScore;
                    drawClipped(0, 0, 75, 24);
                    textRenderer.setPalette(10);
                    if (thresholdIndex == scoreThresholds.length - 2) {
                        textRenderer.drawString(screenGraphics, Integer.toString(roundScore), 1, 14, 36);
                    } else {
                        textRenderer.drawString(screenGraphics, new StringBuffer().append(roundScore).append("/").append(scoreThresholds[thresholdIndex + 1]).toString(), 1, 14, 36);
                    }
                    textRenderer.drawString(screenGraphics, new StringBuffer().append(getString(103)).append(getString(243 + thresholdIndex)).toString(), 1, 20, 6);
                }
                drawScoreBar(screenGraphics);
                return;
            default:
                break;
        }
    }

    /**
     * Draws one tile centred on (x, y) unless it is 26 or hidden by 0x8000. Kinds 0–5 use
     * sprites[31 + kind]: frame 0, or animation 1 when selected. Kinds 128–133 use frame 1 of the
     * matching sprite. Kind 25 draws nothing, and any other kind is shown as a red 22-px box with
     * its number.
     */
    private static void drawTile(Graphics graphics, int tile, int x, int y, boolean selected) {
        if (tile != 26 && (tile & 0x8000) == 0) {
            int kind = tile & 0xff;
            // On screen state 14, tiles of kind swapFrom show replacementTile for 2 frames out of
            // every 4, so they blink between the two kinds.
            if (screenState == 14 && kind == swapFrom && frameCounter % 4 < 2) {
                kind = replacementTile;
            }
            if (kind == 21) {
                // Example: with activeKindCount 6, frameCounter 37 gives 37 / 4 = 9 and 9 % 6 = 3, so
                // candidateIds[3] is drawn.
                kind = candidateIds[frameCounter / 4 % activeKindCount];
            }
            if (kind >= 0 && kind < 6) {
                if (selected) {
                    sprites[31 + kind].drawAnimationFrame(graphics, 1, frameCounter % 12, x, y, 0, 0, 0);
                    return;
                }
                sprites[31 + kind].drawFrame(graphics, 0, x, y, 0, 0, 0);
                return;
            }
            if (kind >= 128 && kind < 134) {
                kind -= 128;
                sprites[31 + kind].drawFrame(graphics, 1, x, y, 0, 0, 0);
                return;
            }
            if (kind != 25) {
                graphics.setColor(16711680);
                graphics.fillRect(x - 11, y - 11, 22, 22);
                textRenderer.drawString(graphics, new StringBuffer().append("").append(kind).toString(), x, y, 3);
            }
            return;
        }
    }

    /**
     * Adds the animated extras drawn over a tile. Kinds 0–5 flagged 0x1000 loop sprites[24] over
     * 10 frames, and kinds 128–133 loop ballSprite set 2 over 6 frames, shifted 4 px up and left.
     */
    private static void drawTileOverlay(Graphics graphics, int tile, int x, int y) {
        if (tile != 26 && (tile & 0x8000) == 0) {
            int kind;
            if ((kind = tile & 0xff) >= 0 && kind < 6) {
                if ((tile & 0x1000) != 0) {
                    sprites[24].drawAnimationFrame(graphics, 0, frameCounter % 10, x, y, 0, 0, 0);
                    return;
                }
            } else if (kind >= 128 && kind < 134) {
                ballSprite.drawAnimationFrame(graphics, 2, frameCounter % 6, x - 4, y - 4, 0, 0, 0);
            }
            return;
        }
    }

    /**
     * Chooses the cell's base frame in sprites[27]. It defaults to 11 and is overridden by
     * cellCharges, except for value-26 cells with cellPickups 0–4, which always keep frame 11.
     */
    private static void drawCellBackground(Graphics graphics, int index, int x, int y) {
        int icon = 11;
        if (board[index] != 26 || cellPickups[index] < 0 || cellPickups[index] >= 5) {
            if (cellCharges[index] > 0) {
                icon = 0;
            } else if (cellCharges[index] == 0) {
                icon = 4;
            }
        }
        sprites[27].drawFrame(graphics, icon, x, y, 0, 0, 0);
    }

    /**
     * Draws the live layer onto the canvas, clipped to the board rectangle. Each tile sits at its
     * current cellX/cellY, so moving tiles appear between slots. Tiles are drawn when marked 2,
     * when under the cursor on screen state 1, or while blinking on state 14. Overlays are drawn
     * for every cell. Drawing a tile records its value in drawnCellValues.
     */
    private static void drawCells(Graphics graphics) {
        if (paused) {
            return;
        }
        graphics.setClip(boardOffsetX, boardOffsetY, boardWidth * 15, boardHeight * 15);
        int cursorIdx = cursorCol + cursorRow * 8;
        int row = 0;
        int baseIndex = 0;
        while (row < boardHeight) {
            int col = 0;
            int index = baseIndex;
            while (col < boardWidth) {
                int px = boardOffsetX + cellX[index] + 7;
                int py = boardOffsetY + cellY[index] + 7;
                int flag = 0;
                if (board[index] == 21) {
                    // Kind-21 and blinking tiles get drawnCellValues -1 so redrawChangedCells never
                    // treats them as settled. They keep passing between the baked and live layers,
                    // so their changing frame is repainted.
                    drawnCellValues[index] = -1;
                }
                if (screenState == 14 && (board[index] & 0xff) == swapFrom && frameCounter % 4 < 2) {
                    drawnCellValues[index] = -1;
                    flag = 1;
                }
                boolean isCursor = index == cursorIdx && screenState == 1;
                if (cellDirty[index] == 2 || isCursor) {
                    flag = 1;
                }
                if (flag != 0) {
                    drawTile(graphics, board[index], px, py, isCursor);
                    drawnCellValues[index] = board[index];
                }
                drawTileOverlay(graphics, board[index], px, py);
                col++;
                index++;
            }
            row++;
            baseIndex += 8;
        }
        // Wobble the two hinted tiles towards each other
        if (hintWobbleTicks > 0) {
            int step;
            // hintWobbleTicks & 7 from 0 to 7 gives steps 0, 2, 4, 6, 8, 6, 4, 2: a triangle wave
            // of up to 8 px. The two tiles are shifted by it in opposite directions, along x when
            // hintHorizontal is set and along y otherwise.
            if ((step = (hintWobbleTicks & 7) << 1) > 8) {
                step = 16 - step;
            }
            int x1 = boardOffsetX + cellX[hintFromIndex];
            int y1 = boardOffsetY + cellY[hintFromIndex];
            int x2 = boardOffsetX + cellX[hintToIndex];
            int y2 = boardOffsetY + cellY[hintToIndex];
            // Both hinted cells have their background repainted first so the shifted tiles are not
            // drawn over copies of themselves at the original position.
            drawCellBackground(graphics, hintFromIndex, x1, y1);
            drawCellBackground(graphics, hintToIndex, x2, y2);
            if (hintHorizontal) {
                x1 += step;
                x2 -= step;
            } else {
                y1 += step;
                y2 -= step;
            }
            x1 += 7;
            x2 += 7;
            y1 += 7;
            y2 += 7;
            drawTile(graphics, board[hintFromIndex], x1, y1, false);
            drawTileOverlay(graphics, board[hintFromIndex], x1, y1);
            drawTile(graphics, board[hintToIndex], x2, y2, false);
            drawTileOverlay(graphics, board[hintToIndex], x2, y2);
        }
        // Restores the full 128×149 clip so later painting is not confined to the board.
        graphics.setClip(0, 0, 128, 149);
    }

    /**
     * Updates the five icons at the top, each using frame i or frame i + 5 from sprites[25].
     * Normally frame i means cooldowns[i] is 1. While goalReached is set, each icon shows frame i
     * + 5 for 2 frames out of every 5, staggered by its index.
     */
    private static void drawIconBar(Graphics graphics) {
        for (int i = 0; i < 5; i++) {
            int frame;
            if (goalReached) {
                // Java's % keeps the sign, so when frameCounter < i the remainder is negative and
                // the icon stays on frame i.
                if ((frameCounter - i) % 5 != 0 && (frameCounter - i) % 5 != 1) {
                    frame = i;
                } else {
                    frame = i + 5;
                }
            } else if (cooldowns[i] == 1) {
                frame = i;
            } else {
                frame = i + 5;
            }
            if (frame != drawnIconFrames[i]) {
                drawnIconFrames[i] = frame;
                int x = 128 - iconOffsets[i];
                sprites[25].drawFrame(graphics, frame, x, 8, 0, 0, 0);
            }
        }
    }

    /**
     * Moves the cursor and snaps its shown position straight to the new cell. Setting
     * cursorGlideSteps to 0 means drawCursor makes no gliding step.
     */
    private static void setFocus(int column, int row) {
        cursorCol = column;
        cursorRow = row;
        cursorShownX = columnX[cursorCol] + 7;
        cursorShownY = rowY[cursorRow] + 7;
        cursorGlideSteps = 0;
    }

    /**
     * Glides the shown cursor position towards the cursor's cell and draws a cursor style that
     * depends on mode and state. Example: a distance of 30 with cursorGlideSteps 3 moves 30/3 = 10,
     * then 20/2 = 10, then the final 10 once steps reach 1, arriving exactly on the third frame.
     */
    private static void drawCursor(Graphics graphics) {
        int targetX = columnX[cursorCol] + 7;
        int targetY = rowY[cursorRow] + 7;
        int dx = targetX - cursorShownX;
        int dy = targetY - cursorShownY;
        if (cursorGlideSteps > 1) {
            dx /= cursorGlideSteps;
            dy /= cursorGlideSteps;
        }
        cursorShownX += dx;
        cursorShownY += dy;
        if (cursorGlideSteps > 0) {
            cursorGlideSteps--;
        }
        int drawX = boardOffsetX + cursorShownX;
        int drawY = boardOffsetY + cursorShownY;
        int index = cursorCol + cursorRow * 8;
        if (gameMode == 5) {
            cursorSprite.drawAnimationFrame(graphics, 0, frameCounter / 2 % 4, drawX, drawY, 0, 0, 0);
        } else if (screenState == 0) {
            int kind;
            // The tile under the cursor plays its animation only on screen state 0, when it is
            // kind 0–5, the game is not paused and the cursor has fully arrived at the cell. It is
            // skipped while that cell is one of the two wobbling hint tiles. The arrival test uses
            // cursorCol * 15 + 7, matching columnX only while slots are 15 px apart.
            if ((kind = board[index] & 0xff) >= 0 && kind < 6 && !paused && cursorShownX == cursorCol * 15 + 7 && cursorShownY == cursorRow * 15 + 7
                    && (hintWobbleTicks <= 0 || hintFromIndex != index && hintToIndex != index)) {
                sprites[31 + kind].drawAnimationFrame(graphics, 2, frameCounter / 2 % 4, drawX, drawY, 0, 0, 0);
            }
            cursorSprite.drawAnimationFrame(graphics, 0, frameCounter / 2 % 4, drawX, drawY, 0, 0, 0);
        } else if (screenState == 1) {
            cursorSprite.drawAnimationFrame(graphics, 1, frameCounter % 4, drawX - 7, drawY - 7, 0, 0, 0);
        } else {
            cursorSprite.drawFrame(graphics, 10, drawX, drawY, 0, 0, 0);
        }
        drawTileOverlay(graphics, board[index], boardOffsetX + targetX, boardOffsetY + targetY);
    }

    /**
     * Draws a 112-px, three-line progress bar whose shown value (0–1000) eases towards barTarget
     * by 10 per frame. Left of the shown value is drawn in scoreBarColorsDone and the rest in
     * scoreBarColorsEmpty. The span between shown and target is drawn in scoreBarColorsTarget while the two
     * differ. The outline is painted only on a full redraw.
     */
    private static void drawScoreBar(Graphics graphics) {
        if (barTarget > 1000) {
            barTarget = 1000;
        }
        // Move the shown value towards the target by 10 per frame
        if (barShownValue < barTarget) {
            barShownValue += 10;
            if (barShownValue > barTarget) {
                barShownValue = barTarget;
            }
        }
        if (barShownValue > barTarget) {
            barShownValue -= 10;
            if (barShownValue < barTarget) {
                barShownValue = barTarget;
            }
        }
        if (backBufferDirty != 0) {
            graphics.setColor(-601386);
            graphics.fillRect(0, 24, 128, 10);
            graphics.setColor(-3507337);
            graphics.drawLine(7, 25, 120, 25);
            graphics.drawLine(7, 31, 120, 31);
            graphics.drawLine(6, 26, 6, 30);
            graphics.drawLine(121, 26, 121, 30);
        }
        int filled;
        // Example: a shown value of 500 gives 500 * 112 / 1000 = 56, so x 8 to 63 is filled and 64
        // to 119 is left empty.
        if ((filled = barShownValue * 112 / 1000) > 0) {
            for (int i = 0; i < 3; i++) {
                graphics.setColor(scoreBarColorsDone[i]);
                graphics.drawLine(8, 27 + i, 7 + filled, 27 + i);
            }
        }
        if (filled < 112) {
            for (int i = 0; i < 3; i++) {
                graphics.setColor(scoreBarColorsEmpty[i]);
                graphics.drawLine(8 + filled, 27 + i, 119, 27 + i);
            }
        }
        if (barShownValue != barTarget) {
            int targetFill;
            // barTarget was clamped to 1000 above, so this cap does not change the result for
            // targets up to 1000.
            if ((targetFill = barTarget * 112 / 1000) > 112) {
                targetFill = 112;
            }
            for (int i = 0; i < 3; i++) {
                graphics.setColor(scoreBarColorsTarget[i]);
                graphics.drawLine(8 + filled, 27 + i, 7 + targetFill, 27 + i);
            }
        }
    }

  /*
   * Runs an 8-column by 7-row match-three board and draws its status bar (timer bar, clock and
   * score) on a 128-pixel-wide canvas. All state is static and shared: every 56-slot array is
   * indexed row-major as col + row * 8. Swaps, falls and refills change board and shift each tile's
   * pixel position, and slideTiles or easeTiles then move those positions back toward their targets
   * frame by frame. countCombos and countPossibleMoves scan the board through markMatches and
   * hasMatchAt. The status bar drawers compare each value with the last one drawn, so they repaint
   * only on change or when backBufferDirty asks for it.
   */


	private static void drawTimerBar(Graphics graphics) //draws the timer bar
	{
		boolean flash = false;//for a blinking effect when time is running out

		//start flashing red when the bar is low
		if (barTarget < 142) {
			// With an odd frame count the bar flashes on frames 0 to 2 of each 6-frame cycle; a
			// cleared board or states 6 and 7 keep it lit.
			if (frameCounter % 6 < 3 || goalReached || screenState == 7 || screenState == 6) {
				flash = true;
			}
			// The warning sound plays once each time the bar enters the low zone; warningShown
			// resets only after the target rises back to 142 or more.
			if ((!goalReached) && (screenState != 7) && (!isSoundPlaying()) && (!warningShown)) {
				warningShown = true;
				playSound(-1);
			}
		} else warningShown = false;

		if (barTarget > 1000) barTarget = 1000;

		//bar increment/decrement
		if (barShownValue < barTarget) {
			// The shown value moves at most 10 units per call and is clamped onto the target. For
			// example, 995 rising to 1000 becomes 1005 and is then clamped to 1000.
			barShownValue += 10;
			if (barShownValue > barTarget) barShownValue = barTarget;
		}
		if (barShownValue > barTarget) {
			barShownValue -= 10;
			if (barShownValue < barTarget) barShownValue = barTarget;
		}

		// The frame fill below erases the bar, so bit 2 is set here to make the value section
		// repaint in the same call.
		if (((backBufferDirty & 2) != 0) || (flash != lastWarning))//if new board or flash boolean triggered
		{
			backBufferDirty |= 2;
			if (flash) {
				// Draw the frame background
				graphics.setColor(0xFF0000); //red
				graphics.fillRect(0, 132, 128, 11);

				// Draw the bar background
				graphics.setColor(0xFFFFFF); //white
				graphics.fillRect(15, 135, 100, 5);
			} else {
				// Draw the frame background
				graphics.setColor(0xFFFFFF);
				graphics.fillRect(0, 132, 128, 11);
			}

			sprites[28].drawFrame(graphics, 3, 16, 137, 0, 0, 0);

			// Draw the border
			graphics.setColor(0xCA7B77);

			graphics.drawLine(15, 134, 114, 134);
			graphics.drawLine(15, 140, 114, 140);
			graphics.drawLine(14, 135, 14, 139);
			graphics.drawLine(115, 135, 115, 139);

		}

		// Calculate the dimension of bar
		int i;
		// Any change since the last call also forces the value section to repaint.
		if ((lastBarValue != barShownValue) || (barTarget != lastBarTarget)) {
			backBufferDirty |= 2;
		}
		if ((backBufferDirty & 2) != 0) {
			// Draw the current value

			//The width of the bar showing current value, value ranges 0 to 1000
			int filledWidth = 98 * barShownValue / 1000;

			// filledWidth is the filled width out of 98 pixels. A value of 500 gives 49, so the line runs
			// from x 16 to x 64.
			if (filledWidth > 0) {
				for (i = 0; i < 3; i++) {
					graphics.setColor(barColorsDone[i]);
					graphics.drawLine(16, 136 + i, 15 + filledWidth, 136 + i);
				}
			}

			// Draw the remaining background
			if (filledWidth < 98) {
				for (i = 0; i < 3; i++) {
					graphics.setColor(barColorsEmpty[i]);
					graphics.drawLine(16 + filledWidth, 136 + i, 113, 136 + i);
				}
			}

			// Draw the target value
			if (barShownValue < barTarget) {

				//The width of the bar showing target value
				int targetWidth = 98 * barTarget / 1000;
				if (targetWidth > 98) targetWidth = 98;

				// The target segment starts where the shown value ends. Shown 300 and target 600
				// give filledWidth 29 and targetWidth 58, so it covers x 45 to x 73.
				for (i = 0; i < 3; i++) {
					graphics.setColor(barColorsTarget[i]);
					graphics.drawLine(16 + filledWidth, 136 + i, 15 + targetWidth, 136 + i);
				}
			}
		}

		// update previous state
		lastBarValue = barShownValue;
		// Cached so the next call can tell whether anything changed.
		lastBarTarget = barTarget;
		lastWarning = flash;
	}

	private static void drawClock(Graphics graphics) //draw the remaining time
	{
		// Nothing is drawn unless the time has changed since the last call.
		if (energy == lastClockValue) {
			return;
		}
		lastClockValue = energy;
		// Splits the time into minutes and seconds. For 125 this draws "2", ":" and "05".
		int minutes = energy / 60;
		int seconds = energy % 60;
		//clears up old time number
		drawClipped(0, 15, clockWidth, 8);

		//draws the time number
		textRenderer.setPalette(10);
		textRenderer.drawString(graphics, Integer.toString(minutes), 9, 20, 10);
		textRenderer.drawString(graphics, ":", 10, 20, 3);

		String s = "";
		if (seconds < 10) s = s + "0";
		s = s + Integer.toString(seconds);

		textRenderer.drawString(graphics, s, 11, 20, 6);
	}

	/**
	 * Restores the background in one rectangle by drawing sprite 1 at the origin with the clip
	 * narrowed. The old clip is then put back so later drawing is not confined to the rectangle.
	 * It always draws on screenGraphics.
	 */
	private static void drawClipped(int px, int py, int width, int height) {
		int clipX = screenGraphics.getClipX();
		int clipY = screenGraphics.getClipY();
		int clipWidth = screenGraphics.getClipWidth();
		int clipHeight = screenGraphics.getClipHeight();

		//redraw the background sprite inside the given area only
		screenGraphics.setClip(px, py, width, height);
		sprites[1].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
		screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	private static void drawScore() {
		// drawnScore holds the score last drawn. The old text is measured so that exactly its width
		// is erased before the new score is drawn.
		if (roundScore == drawnScore) {
			return;
		}
		effectSheet.setPalette(0);
		// measure the previous score text to know how much to clear
		effectSheet.measureString(new StringBuffer().append("$").append(drawnScore).toString());

		drawClipped(0 + 1, 3, SpriteRenderer.textWidth, 8);

		effectSheet.drawString(screenGraphics, new StringBuffer().append("$").append(roundScore).toString(), 1, 7, 6);
		drawnScore = roundScore;
	}

	/**
	 * Counts every run of three or more on the board. Each cell not yet in a counted run is used
	 * as a seed for isComboAt, and the seed's run marks are added into comboFlags. While the scan
	 * runs, comboIndex is 0, so markMatches records each run. Each recorded run adds one to both
	 * comboIndex and comboTotal, so a mismatch prints a diagnostic. The recording arrays hold 32
	 * runs.
	 */
	private static void countCombos()    //mark all combos present on the board
	{
		for (int i = 0; i < 56; i++) {
			comboFlags[i] = 0;
		}

		comboTotal = 0;
		comboCellCount = 0;
		comboIndex = 0;
		int rowStart = 0;

		for (int y = 0; y < boardHeight; y++) {
			// rowStart steps by the fixed stride of 8, not by boardWidth, to stay in line with
			// the col + row * 8 indexing.
			int index = rowStart;

			for (int j = 0; j < boardWidth; j++) {
				if ((comboFlags[index] == 0) && isComboAt(j, y)) {
					comboTotal += seedRunCount;
					comboCellCount += seedRunCellCount;

					for (int k = 0; k < 56; k++) {
						comboFlags[k] += cellFlags2[k];
					}
				}

				index++;
			}
			rowStart += 8;
		}

		if (comboIndex != comboTotal) {
			System.out.println(new StringBuffer().append("ERROR: _combo=").append(comboTotal).
					append(" _combo_index=").
					append(comboIndex).toString());
		}

		comboIndex = -1;
	}

	/**
	 * Moves each tile a fixed offset pixels per call toward its target and snaps it there once it
	 * is closer than one step. Stepping 0 toward 15 by 6 gives 6, then 12, then 15. Returns true
	 * while any tile moved or was still waiting, and a waiting tile does not move on the frame its
	 * delay is decremented.
	 */
	private static boolean slideTiles(int offset)    //moves tiles towards their target offsets by a fixed step
	{
		boolean flag = false;
		int index = 0;
		int rowStart = 0;
		for (int y = 0; y < boardHeight; y++) {
			index = rowStart;
			for (int x = 0; x < boardWidth; x++) {
				if (fallDelayArr[index] > 0) {
					fallDelayArr[index]--;
					flag = true;
				} else {
					int pos = cellX[index];

					int off = targetOffsetX[index];

					if (pos != off) {
						if (Math.abs(pos - off) < offset) {
							cellX[index] = off;
						} else {
							flag = true;

							if (pos < off) {
								cellX[index] += offset;
							} else {
								cellX[index] -= offset;
							}
						}
					}

					pos = cellY[index];
					off = targetOffsetY[index];

					if (pos != off) {
						if (Math.abs(pos - off) < offset) {
							cellY[index] = off;
						} else {
							flag = true;
							if (pos < off)//decide whether to increment or decrement
							{
								cellY[index] += offset;
							} else {
								cellY[index] -= offset;
							}
						}
					}
				}
				//each tile in each row is inspected
				index++;
			}

			rowStart += 8;
		}

		return flag;
	}

	/**
	 * Halves the gap to the target on each call and snaps the tile once it is closer than offset.
	 * With offset 2, -45 goes to -22, -11, -5, -2, -1 and then 0. The call that snaps does not set
	 * the flag, so it can return false on a frame where a tile still moved.
	 */
	private static boolean easeTiles(int offset)    //moves tiles halfway towards their target offsets
	{
		boolean flag = false;
		int index = 0;
		int rowStart = 0;
		for (int y = 0; y < boardHeight; y++) {
			index = rowStart;

			for (int x = 0; x < boardWidth; x++) {
				if (fallDelayArr[index] > 0) {
					fallDelayArr[index]--;
					flag = true;
				} else {
					int pos = cellX[index];
					int off = targetOffsetX[index];

					if (pos != off) {
						if (Math.abs(pos - off) < offset) {
							pos = off;
						} else {
							flag = true;
						}

						cellX[index] = (pos + off) / 2;
					}

					pos = cellY[index];
					off = targetOffsetY[index];

					if (pos != off) {
						if (Math.abs(pos - off) < offset) {
							pos = off;
						} else {
							flag = true;
						}

						cellY[index] = (pos + off) / 2;
					}
				}
				index++;
			}

			rowStart += 8;
		}

		return flag;
	}

	/**
	 * Runs the state-4 fall on every column, starting from the bottom row, 6.
	 */
	private static void settleGems()  //let the tiles of every column fall into place
	{
		swapDirection = 4;

		for (int c = 0; c < 8; c++)
			fallColumn(swapDirection, c, 6, true);
	}

	/**
	 * Directions 1 to 4 are left, right, up and down. Returns false at the board edge or when the
	 * neighbour is a hole; the tile at col and row is not checked, and any other direction returns
	 * true without a swap. With initial set, both tiles are shifted one cell (15 pixels) back, so
	 * they are drawn where they were and then animate into their new cells.
	 */
	private static boolean swapTile(int direction, int col, int row, boolean initial) //swap the tile with its neighbour in the given direction
	{
		int t1 = col + row * 8;
		int t2 = -1;
		int temp = board[t1];


		switch (direction) {
			case 1:

				if (col == 0) {
					return false;
				}
				t2 = t1 - 1;

				if (!isMovable(board[t2])) {
					return false;
				}

				board[t1] = board[t2];
				board[t2] = temp;

				if (initial) {
					cellX[t1] -= 15;
					cellX[t2] += 15;
				}

				break;

			case 2:
				if (col == boardWidth - 1) {
					return false;
				}

				t2 = t1 + 1;
				if (!isMovable(board[t2])) {
					return false;
				}

				board[t1] = board[t2];
				board[t2] = temp;

				if (initial) {
					cellX[t1] += 15;
					cellX[t2] -= 15;
				}

				break;

			case 3:
				if (row == 0) {
					return false;
				}

				t2 = t1 - 8;
				if (!isMovable(board[t2])) {
					return false;
				}

				board[t1] = board[t2];
				board[t2] = temp;

				if (initial) {
					cellY[t1] -= 15;
					cellY[t2] += 15;
				}
				break;

			case 4:
				if (row == boardHeight - 1) {
					return false;
				}

				t2 = t1 + 8;
				if (!isMovable(board[t2])) {
					return false;
				}

				board[t1] = board[t2];
				board[t2] = temp;


				if (initial) {
					cellY[t1] += 15;
					cellY[t2] -= 15;
				}

				break;

			default:
				break;
		}

		return true;
	}

	/**
	 * Compares the whole value, while isMovable looks only at the low byte.
	 */
	private static boolean isHole(int type) //a board value of 26 marks a hole
	{
		if (type == 26) {
			return true;
		} else {
			return false;
		}
	}

	private static boolean isMovable(int type) {
		//a tile can be moved unless it is a hole
		if ((type & 255) != 26) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Keeps colorCounts equal to the number of cells whose low byte is a colour from 0 to 5.
	 * Writing 5 over 3 decrements count 3 and increments count 5; types 25 and 26 are not counted.
	 */
	private static void setCell(int cell, int type) //set a board cell and keep the per-colour counts up to date
	{
		int old = -1;
		if (((old = (board[cell] & 255)) < 6 ? true : false)) {
			colorCounts[old]--;
		}

		board[cell] = type;

		if (((old = (board[cell] & 255)) < 6 ? true : false)) {
			colorCounts[old]++;
		}
	}

	/**
	 * Scans one column upward from row top. hole tracks the lowest empty (25) cell still to fill,
	 * and hole cells (26) stay where they are and are skipped. Each tile found above an empty cell
	 * is moved down into it, and hole then climbs past any holes to the next cell to fill.
	 */
	private static void fallColumn(int state, int column, int top, boolean markFall) //manage the behaviour of the tile fall for the given column
	{
		int refill = 1;

		// in modes 4 and 6 emptied cells are not refilled
		if (gameMode == 4 || gameMode == 6) {
			refill = 0;
		}

		int hole = -1;

		switch (state) {
			case 4:
				for (int y = top; y >= 0; y--) {
					int tile = board[column + y * 8];

					if (!isHole(tile)) {
						if (tile == 25) //if its a space
						{
							hole = y;

							while ((y >= 0) && ((tile = board[column + y * 8]) == 25 || isHole(tile))) {
								y--;
							}
							y++;
						} else if (hole != -1) {
							board[column + hole * 8] = board[column + y * 8];
							board[column + y * 8] = 25;
							//new pos
							if (markFall) {
								// Keeps the tile drawn at its old row. Falling from row 2 to row 5
								// adds 15 * (2 - 5) = -45.
								cellY[column + hole * 8] += 15 * (y - hole);
								cellY[column + y * 8] = y * 15;
							}

							hole--;

							while ((hole >= 0) && (isHole(board[column + hole * 8])))
								hole--;

							while ((y >= 0) && ((tile = board[column + y * 8]) == 25 || isHole(tile)))
								y--;
							y++;
						}
					}
				}

				// Once the scan ends, hole is the highest row still empty. In the refill branch,
				// rows from hole up to 0 get new tiles stacked above the board. With hole 2, row 2
				// starts at y -15, row 1 at -30 and row 0 at -45.
				if ((markFall) && (hole != -1)) {
					if (refill != 0) {
						// refill the emptied cells with new tiles dropping in from above
						for (int y = hole; y >= 0; y--) {
							int index = column + y * 8;
							if (!isHole(board[index])) {
								setCell(index, pickRandomGem(column, y));

								cellX[index] = (column * 15);
								cellY[index] = ((-1 - hole + y) * 15);
							}
						}

						int waitFrameIndex = 0;

						// Moving tiles get delays growing from the bottom up, so lower tiles start
						// falling first.
						for (int y = boardHeight - 1; y >= 0; y--) {
							int index = column + y * 8;

							if (cellY[index] != targetOffsetY[index]) {
								fallDelayArr[index] += waitFrameIndex;
								waitFrameIndex++;
							}

						}

					} else {
						board[column + hole * 8] = 25;
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Counts the run of equal types through the cell, first along its row and then along its
	 * column; the loop variable k only bounds the walk. Empty, flagged, 21 and hole cells never
	 * match. Used on trial swaps by countPossibleMoves. For example, A A [A] B in a row gives 3
	 * and returns true.
	 */
	private static boolean hasMatchAt(int newCol, int newRow)   //scan surrounding
	{
		int index = newCol + newRow * 8;
		int type = board[index] & 255;

		if ((type != 25) && ((type & 128) == 0) && (type != 21) && (!isHole(type))) {
			int count = 1;
			for (int k = newCol - 1; k >= 0; k--) {
				if (type != (board[index - 1] & 255))
					break;
				count++;

				index--;
			}
			index = newCol + newRow * 8;
			for (int k = newCol + 1; k < 8; k++) {
				if (type != (board[index + 1] & 255))
					break;

				count++;

				index++;
			}

			if (count >= 3) {
				return true;
			}

			index = newCol + newRow * 8;
			count = 1;
			for (int k = newRow - 1; k >= 0; k--) {
				if (type != (board[index - 8] & 255))
					break;
				count++;

				index -= 8;
			}
			index = newCol + newRow * 8;
			for (int k = newRow + 1; k < 7; k++) {
				if (type != (board[index + 8] & 255))
					break;
				count++;

				index += 8;
			}

			if (count >= 3) {
				return true;
			}
		} else {
			return false;
		}
		return false;
	}

	/**
	 * Clears the scratch marks and counters, then lets markMatches fill them for this seed.
	 * Returns true when at least one run was found; seedRunCount counts the runs and seedRunCellCount
	 * counts their cells.
	 */
	private static boolean isComboAt(int column, int row)
	{
		int tile = board[column + row * 8] & 255;

		if ((tile != 25) && ((tile & 128) == 0) && (tile != 21) && (!isHole(tile))) {
			for (int i = 0; i < 56; i++) {
				cellFlags2[i] = 0;
			}

			seedRunCellCount = 0;
			seedRunCount = 0;

			markMatches(column, row);
			return seedRunCount > 0;
		}

		return false;
	}

	/**
	 * Cells outside the board are ignored.
	 */
	private static void markMatches(int column, int row) {
		if ((column < 0) || (column >= 8)) return;
		if ((row < 0) || (row >= 7)) return;

		int cellIndex = column + row * 8;
		int tile = board[cellIndex] & 255;
		int beforeRun = -1;

		// horizontal run
		if ((cellFlags2[cellIndex] & 0x1) == 0) {
			// beforeRun stops one cell before the run and afterRun one cell past it, so the run length is afterRun
			// - beforeRun - 1. Seed 3 in a run over columns 2 to 4 gives beforeRun 1 and afterRun 5, so the
			// length is 3.
			for (beforeRun = column; beforeRun >= 0 && tile == (board[(beforeRun + row * 8)] & 255); beforeRun--);

			int afterRun;
			for (afterRun = column; afterRun < 8 && tile == (board[(afterRun + row * 8)] & 255); afterRun++);

			if (afterRun - beforeRun > 3) {
				for (int i = beforeRun + 1; i < afterRun; i++)
					cellFlags2[(i + row * 8)] |= 1;
				seedRunCellCount += afterRun - beforeRun - 1;
				seedRunCount += 1;

				if (comboIndex >= 0) {
					comboPositions[comboIndex] = (beforeRun + row * 8 + 1);
					comboTypes[comboIndex] = 2;

					comboLengths[(comboIndex++)] = (afterRun - beforeRun - 1);
				}
			}
		}

		// vertical run
		if ((cellFlags2[cellIndex] & 0x3) == 0) {
			for (beforeRun = row; beforeRun >= 0 && tile == (board[(column + beforeRun * 8)] & 255); beforeRun--);

			int afterRun;
			for (afterRun = row; afterRun < 7 && tile == (board[(column + afterRun * 8)] & 255); afterRun++);
			if (afterRun - beforeRun > 3) {
				for (int i = beforeRun + 1; i < afterRun; i++)
					cellFlags2[(column + i * 8)] |= 1;
				seedRunCellCount += afterRun - beforeRun - 1;
				seedRunCount += 1;
				if (comboIndex >= 0) {
					comboPositions[comboIndex] = (column + (beforeRun + 1) * 8);
					comboTypes[comboIndex] = 4;
					comboLengths[(comboIndex++)] = (afterRun - beforeRun - 1);
				}
			}
		}
	}

	/**
	 * True when the neighbour holds a plain colour from 0 to 5 that differs from tile - 128.
	 */
	private static boolean isConvertibleNeighbor(int tile, int where) {
		if ((board[where] >= 0) && (board[where] < 6) && (board[where] != tile - 128))
			return true;
		return false;
	}


	/**
	 * Scores how much the player can still do. possibleMoveScore gains 1 for each differing colour
	 * neighbour of a flagged (bit 128) cell, 1 for each cell equal to 21, and 2 for each adjacent
	 * swap that would form a match. Every swap is tried in place on board and undone, so the board
	 * is the same on return.
	 */
	private static void countPossibleMoves() {
		possibleMoveScore = 0;
		for (int i = 0; i < 56; i++)
			swapHintBits[i] = 0;

		// Starts at -1 and is pre-incremented, so it equals x + y * 8.
		int cellIndex = -1;

		for (int y = 0; y < 7; y++) {
			for (int x = 0; x < 8; x++) {
				cellIndex++;

				if ((board[cellIndex] & 128) != 0) {
					if (x > 0) if (isConvertibleNeighbor(board[cellIndex], (cellIndex - 1)))
						possibleMoveScore++;

					if (x < boardWidth - 1) if (isConvertibleNeighbor(board[cellIndex], (cellIndex + 1)))
						possibleMoveScore++;

					if (y > 0) if (isConvertibleNeighbor(board[cellIndex], (cellIndex - 8)))
						possibleMoveScore++;

					if (y < boardHeight - 1) if (isConvertibleNeighbor(board[cellIndex], (cellIndex + 8)))
						possibleMoveScore++;
				}

				if (board[cellIndex] == 21) {
					possibleMoveScore += 1;
				}

				// Column 7 has no right neighbour, and cellIndex + 1 there would reach the next
				// row.
				if ((x == 7) || (!isMovable(board[cellIndex])) || (!isMovable(board[(cellIndex + 1)])))
					continue;
				// try a horizontal swap and look for a resulting match
				int temp = board[cellIndex];
				board[cellIndex] = board[(cellIndex + 1)];
				board[(cellIndex + 1)] = temp;

				if ((hasMatchAt(x, y)) || (hasMatchAt(x + 1, y))) {
					swapHintBits[cellIndex] |= 2;
					swapHintBits[(cellIndex + 1)] |= 1;
					possibleMoveScore += 2;
				}
				board[(cellIndex + 1)] = board[cellIndex];
				board[cellIndex] = temp;
			}
		}

		cellIndex = -1;
		// Only rows 0 to 5 are tried, because each compares with the row below.
		for (int y = 0; y < 6; y++)
			for (int x = 0; x < 8; x++) {
				cellIndex++;

				if ((!isMovable(board[cellIndex])) || (!isMovable(board[(cellIndex + 8)])))

					continue;
				// try a vertical swap and look for a resulting match
				int temp = board[cellIndex];
				board[cellIndex] = board[(cellIndex + 8)];
				board[(cellIndex + 8)] = temp;
				if ((hasMatchAt(x, y)) || (hasMatchAt(x, y + 1))) {
					swapHintBits[cellIndex] |= 8;
					swapHintBits[(cellIndex + 8)] |= 4;
					possibleMoveScore += 2;
				}
				board[(cellIndex + 8)] = board[cellIndex];
				board[cellIndex] = temp;
			}

		possibleMovesCounted = true;
	}

	/**
	 * Saves and pushes the current state before switching to state 7, then forces a full redraw.
	 */
	private static void openTutorial() {
		tutorialSeen = true;
		persistState(true);
		pushState();
		setState(7);

		stepCounter = 0;
		screenDirty = backBufferDirty = -1;
	}

	private static void updateTutorial() {
		// Any key bit in the mask pops the saved state and forces a full redraw. Otherwise only
		// screenDirty is set, which keeps paintTutorial repainting its animation every frame.
		if ((justPressedKeys & 0x14020) != 0) {
			popState();
			stepCounter = 0;
			screenDirty = backBufferDirty = -1;
			resetInput(0);
		} else {
			screenDirty = -1;
		}
	}

	private static void paintTutorial(Graphics graphics) {
		// The first stage builds the static panel into screenGraphics once. The second copies
		// backgroundImage to the target and draws the animated tutorial demo on top.
		if (backBufferDirty != 0) {
			backBufferDirty = 0;
			drawPanel(-1, false);
			bigText.drawString(screenGraphics, getString(61), 64, 12, 3);
			drawTutorialDemo(screenGraphics, true);
			drawSoftKeyLabels(screenGraphics, 70, 65);
		}

		if (screenDirty != 0) {
			screenDirty = 0;
			graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			drawTutorialDemo(graphics, false);
		}
	}

	private static void drawTutorialDemo(Graphics graphics, boolean initial) {
		String label;
		short[] linepos;
		int demoY = 70;
		int captionY = 106;

		// The initial pass resets the animation and draws the wrapped text centred at x 64 in a
		// 104-pixel box.
		if (initial) {
			spriteFrame = 0;
			label = getString(149);
			linepos = textRenderer.wrapText(label, 104);
			textRenderer.setPalette(12);
			textRenderer.lineSpacing = 0;

			textRenderer.drawWrapped(graphics, label, linepos, 64, (fullScreenHelp ? captionY : captionY), 0, -1, 3);
		} else {
			int p = 0;
			int num;

			// skip to the current animation frame: a count followed by 4 bytes per sprite
			for (num = 0; num < spriteFrame; num++) p += 1 + 4 * tutorialScript[p];
			num = tutorialScript[p++];

			for (int i = 0; i < num; i++) {
				byte gemSprite = tutorialScript[p++];
				byte frame = tutorialScript[p++];
				// Offsets are stored in hundredths of one 15-pixel cell, so a byte of 50 gives 7
				// pixels.
				int x = 15 * tutorialScript[p++] / 100;
				int y = 15 * tutorialScript[p++] / 100;
				sprites[31 + gemSprite].drawFrame(graphics, frame, 64 + x, (fullScreenHelp ? demoY : demoY) + y, 0, 0, 0);
			}

			// The animation advances every other frame and wraps to its first frame after the last
			// one.
			if (frameCounter % 2 == 0) {
				if (p >= tutorialScript.length) {
					spriteFrame = 0;
				} else spriteFrame++;
			}
		}

	}

	private static void startQuickPlay()    //clear out the game data set and start a quick-play game
	{

		// System.gc is called only when an image was actually released.
		if (bigImage != null) {
			bigImage = null;
			System.gc();
		}

		hintsSeenThisGame = 0;
		levelIndex = 0;
		roundScore = 0;

		resetTileCounts();
		startGame();
		// careerMode is cleared after startGame, so startGame still sees the previous value.
		careerMode = false;
	}

  /*
   * Runs the per-tick phases of an 8-by-7 tile-matching board drawn on a MIDP Canvas. It turns
   * matched combos into points, clear animations, pickups and special tiles; wipes the board at the
   * end of a round; and reveals item cells before a result screen. All state lives in static fields
   * shared by every method. Each advance method is called once per tick, increments stepCounter
   * first and acts only on certain step values. It holds a phase by writing stepCounter back below
   * that value until its countdowns or sprites finish.
   */


    /**
     * Runs one tick of resolving a move: step 1 sets up and scores, step 2 plays staggered clear
     * sprites, step 3 plays hit cooldowns and pickups, and once no cooldown or sprite remains it
     * pays out and places special tiles.
     */
    private static void advanceGameLogic() {
        // Grows by one every three levels: levelIndex 0 to 2 gives 1, levelIndex 7 gives 3.
        int levelFactor = levelIndex / 3 + 1;
        flushKeyRepeat();
        // flushKeyRepeat still runs while paused, but stepCounter does not advance until the timer
        // is spent.
        if (idleTimer > 0) {
            idleTimer--;
            return;
        }
        stepCounter++;
        // Mode 9 with a cleared board leaves the normal resolve; on step 3 it shows the result
        // screen, and on any other step it records hints, saves and switches to mode 18.
        if (gameMode == 9 && goalReached) {
            if (stepCounter == 3) {
                int msgBase = 208;
                // Fewer actions give a lower base; 8 actions picks 204, and randomInt(2) then
                // chooses message 204 or 205.
                if (actionCount <= 1) {
                    msgBase = 202;
                } else if (actionCount <= 10) {
                    msgBase = 204;
                } else if (actionCount <= 30) {
                    msgBase = 206;
                }
                startScreen(1);
                setMessageText(getString(msgBase + randomInt(2)));
                setColorBand(-2389082, -4037499);
                // Half the time portraitKind is 1; otherwise it is 2 and portraitOnLeft is cleared.
                if (randomInt(2) == 0) {
                    portraitKind = 1;
                } else {
                    portraitKind = 2;
                    portraitOnLeft = false;
                }
                measureBandHeight();
                return;
            }
            // Strict comparisons keep the lower index on ties, so with equal counts both kinds
            // stay 0.
            int bestKind = 0;
            int worstKind = 0;
            for (int k = 1; k < 6; k++) {
                if (kindCleared[bestKind] < kindCleared[k])
                    bestKind = k;
                if (kindCleared[worstKind] > kindCleared[k])
                    worstKind = k;
            }
            readingFirstPhrase = (byte)(5 * bestKind + randomInt(5));
            readingSecondPhrase = (byte)(5 * worstKind + randomInt(5));
            readingThirdPhrase = (byte)randomInt(26);
            persistState(true);
            backBufferDirty = -1;
            stepCounter = 0;
            setScreenState(18);
            return;
        }
        // Step 1 moves itself to 2 at once, so the step 2 block below also runs in this same call.
        if (stepCounter == 1) {
            stepCounter = 2;
            for (int cell = 0; cell < 56; cell++) {
                cellCooldowns[cell] = 0;
                cellDelays[cell] = 0;
            }
            // The popup starts from the board size in cells, which halves to the board's centre.
            clearedMinX = boardWidth;
            clearedMaxX = 0;
            clearedMinY = boardHeight;
            clearedMaxY = 0;
            sweepStamp = 7;
            multiplier = 0;
            pendingValue = 0;
            pickupMultiplier = 1;
            // Tallies combo lengths 3, 4 and 5; other lengths are not counted.
            for (int comboIdx = 0; comboIdx < comboTotal; comboIdx++) {
                switch (comboLengths[comboIdx]) {
                case 3:
                    threeCount++;
                    break;
                case 4:
                    fourCount++;
                    break;
                case 5:
                    fiveCount++;
                    break;
                default:
                    break;
                }
            }
            // roundBestCombos and bestCombos both keep the largest comboTotal seen, and multiComboClears counts
            // resolves with more than one combo.
            if (comboTotal > 1)
                multiComboClears++;
            if (roundBestCombos < comboTotal)
                roundBestCombos = comboTotal;
            if (bestCombos < comboTotal)
                bestCombos = comboTotal;
            // Only modes 0 to 3 score here; other modes leave pendingValue at 0.
            if (gameMode == 0 || gameMode == 1 || gameMode == 2 || gameMode == 3) {
                if (careerMode) {
                    multiplier = 10 * levelFactor;
                } else {
                    multiplier = 50;
                }
                // With no combo the score is four multipliers plus one per flagged cell; 3 flagged
                // cells at 50 give 350.
                if (comboTotal == 0) {
                    pendingValue = 4 * multiplier;
                    for (int cell = 0; cell < 56; cell++) {
                        if (cellFlags2[cell] != 0)
                            pendingValue += multiplier;
                    }
                } else if (colorConversionMove) {
                    int count = 0;
                    for (int cell = 0; cell < 56; cell++) {
                        if (cellFlags2[cell] != 0)
                            count++;
                    }
                    pendingValue = count * multiplier;
                } else {
                    int sum = 0;
                    for (int comboIdx = 0; comboIdx < comboTotal; comboIdx++) {
                        int shiftBase = 1;
                        // Each combo adds 4 to the power len - 3: 1 for three, 4 for four, 16 for
                        // five. Combos of 3 and 4 with cascadeLevel 1 at multiplier 50 give (2 * 5 +
                        // 0) * 50 = 500.
                        for (int shift = comboLengths[comboIdx] - 3; shift > 0; shift--)
                            shiftBase *= 4;
                        sum += shiftBase;
                    }
                    pendingValue = (comboTotal * sum + cascadeLevel - 1) * multiplier;
                }
            }
            // Clears each combo's tiles, stepping 1 along a row combo or 8 down a column combo,
            // then passes over every cell.
            for (int comboIdx = 0; comboIdx < comboTotal; comboIdx++) {
                int comboLen = comboLengths[comboIdx];
                if (comboTypes[comboIdx] == 2) {
                    for (int k = 0; k < comboLen; k++)
                        clearTile(comboPositions[comboIdx] + k);
                } else {
                    for (int k = 0; k < comboLen; k++)
                        clearTile(comboPositions[comboIdx] + k * 8);
                }
            }
            for (int cell = 0; cell < 56; cell++)
                clearTile(cell);
            if (chainCount > bestChain)
                bestChain = chainCount;
            roundComboCount += comboTotal;
            for (int comboIdx = 0; comboIdx < comboTotal; comboIdx++) {
                int kind;
                // Uses the tile at the combo's first cell; values of 6 and above are not counted.
                if ((kind = board[comboPositions[comboIdx]]) < 6)
                    kindScored[kind]++;
            }
            int tier;
            // tier is cascadeLevel - 1, and values from 4 upward all fall to the default sound.
            if ((tier = cascadeLevel - 1) >= 5)
                tier = 4;
            // One combo uses sounds 13 to 17 by tier and several combos use 8 to 12; with no combo
            // no sound plays.
            if (comboTotal == 1) {
                int sound = 17;
                switch (tier) {
                case 0:
                    sound = 13;
                    break;
                case 1:
                    sound = 14;
                    break;
                case 2:
                    sound = 15;
                    break;
                case 3:
                    sound = 16;
                    break;
                default:
                    break;
                }
                playSound(sound);
            } else if (comboTotal > 1) {
                int sound = 12;
                switch (tier) {
                case 0:
                    sound = 8;
                    break;
                case 1:
                    sound = 9;
                    break;
                case 2:
                    sound = 10;
                    break;
                case 3:
                    sound = 11;
                    break;
                default:
                    break;
                }
                playSound(sound);
            }
        }
        // Each cell with a live cooldown and a pending delay counts down; if any did, stepCounter
        // drops to 1 so the next tick repeats step 2.
        if (stepCounter == 2) {
            for (int cell = 0; cell < 56; cell++) {
                if (cellCooldowns[cell] != 0 && cellDelays[cell] > 0) {
                    cellDelays[cell]--;
                    stepCounter = 1;
                    if (cellDelays[cell] == 0) {
                        int col = cell % 8;
                        int row = cell / 8;
                        // Cells are 15 pixels square and +7 targets the centre; cell 10 is column
                        // 2, row 1, so 37 and 22 pixels past the offsets.
                        int x = boardOffsetX + col * 15 + 7;
                        int y = boardOffsetY + row * 15 + 7;
                        int kind;
                        // The low byte is the kind. Kinds 0 to 5 have their own sprite; higher
                        // values use the ball sheet, frame 0 when bit 0x1000 is set and frame 2
                        // otherwise.
                        if ((kind = board[cell] & 0xFF) < 6) {
                            addOverlayAt(new SpriteObject(1, new int[] { 0 }, sprites[31 + kind], x, y), 1);
                        } else {
                            int variant = 2;
                            if ((board[cell] & 0x1000) != 0)
                                variant = 0;
                            addOverlay(new SpriteObject(1, new int[] { variant }, ballSprite, x, y));
                        }
                        if (cellFlags2[cell] != 0) {
                            if ((board[cell] & 0x1000) != 0) {
                                // A flag value of 1 uses burst frames 0 and 1; any other non-zero
                                // flag uses frames 2 and 3.
                                int variant = (cellFlags2[cell] == 1) ? 0 : 2;
                                addOverlay(new SpriteObject(1, new int[] { variant }, sprites[23], x, y));
                                addOverlay(new SpriteObject(1, new int[] { variant + 1 }, sprites[23], x, y));
                                playSound(25);
                            }
                            if (kind < 6)
                                colorCounts[kind]--;
                            // Marks the cell as resolved during this step.
                            board[cell] |= 0x8000;
                        }
                    }
                }
            }
            // Once a combo's first cell has no delay left, a ball sprite appears midway between
            // its first and last cells; a row combo at cell 10 of length 3 ends at cell 12.
            for (int comboIdx = 0; comboIdx < comboTotal; comboIdx++) {
                int pos = comboPositions[comboIdx];
                if (cellDelays[pos] == 0) {
                    int other;
                    if (comboTypes[comboIdx] == 2) {
                        other = pos + comboLengths[comboIdx] - 1;
                    } else {
                        other = pos + 8 * (comboLengths[comboIdx] - 1);
                    }
                    int x = boardOffsetX + 7 + (cellX[pos] + cellX[other]) / 2;
                    int y = boardOffsetY + 7 + (cellY[pos] + cellY[other]) / 2;
                    addOverlayAt(new SpriteObject(1, 5, ballSprite, 3, x, y), 1);
                }
            }
        }
        if (stepCounter == 3) {
            // Holding a key in mask 0x4020 cuts every running cooldown to 1, so all of them finish
            // this tick.
            if ((heldKeys & 0x4020) != 0) {
                for (int cell = 0; cell < 56; cell++) {
                    if (cellCooldowns[cell] > 0)
                        cellCooldowns[cell] = 1;
                }
            }
            for (int cell = 0; cell < 56; cell++) {
                if (cellCooldowns[cell] > 0) {
                    // While any cooldown was still positive, returning to 2 makes the next tick
                    // step 3 again, and the payout waits.
                    stepCounter = 2;
                    cellCooldowns[cell]--;
                    // Hit effects, charges and pickups fire only when animating is set; otherwise
                    // cooldowns just run out.
                    if (animating && cellCooldowns[cell] == 0) {
                        int col = cell % 8;
                        int row = cell / 8;
                        int x = boardOffsetX + col * 15;
                        int y = boardOffsetY + row * 15;
                        cellHits[cell]++;
                        if (cellHits[cell] > maxCellHits)
                            maxCellHits = cellHits[cell];
                        if (cellCharges[cell] > 0) {
                            SpriteObject sprite;
                            addOverlay(
                                            sprite = new SpriteObject(1, new int[] { 0 }, sprites[27], x, y));
                            activateOverlay(sprite);
                            cellCharges[cell]--;
                            if (cellCharges[cell] == 0) {
                                // The last charge may seed an energy pickup at 5 percent, only on
                                // a cell without one, outside modes 4, 8 and 9, and while energy
                                // is under half.
                                if (cellPickups[cell] == -1 && gameMode != 4 && gameMode != 9 && gameMode != 8 && energy < energyMax / 2 && randomInt(100) < 5)
                                    cellPickups[cell] = 20;
                                if (gameMode == 2) {
                                    // In mode 2 each emptied cell adds one to chargesCleared, and reaching
                                    // chargesToClear ends the board.
                                    chargesCleared++;
                                    if (chargesCleared == chargesToClear)
                                        goalReached = true;
                                }
                                // Drawn straight onto the screen rather than as an overlay sprite.
                                sprites[27].drawFrame(screenGraphics, 4, x, y, 0, 0, 0);
                            }
                        } else {
                            SpriteObject sprite;
                            addOverlay(sprite = new SpriteObject(1, new int[] { 1 }, sprites[27], x, y));
                            activateOverlay(sprite);
                        }
                        playSound(6);
                        // cellPickups holds the cell's pickup. 20 is energy, 256, 512 and 768 are
                        // effects 2, 3 and 4, and 30 clears the board; each is consumed by setting
                        // it to -1. Any other value is an item that turns the cell into tile 26.
                        if (cellPickups[cell] >= 0) {
                            int pickup = cellPickups[cell];
                            x += 7;
                            y += 7;
                            if (pickup == 20) {
                                // Adds a quarter of the maximum and clamps; with energyMax 40 and
                                // energy 35 the result is 40, not 45.
                                energy += energyMax / 4;
                                if (energy > energyMax)
                                    energy = energyMax;
                                playSound(21);
                                SpriteObject sprite;
                                (sprite = new SpriteObject(1, new int[] { 0 }, sprites[28], x, y)).delay = 3;
                                addOverlay(sprite);
                                activateOverlay(sprite);
                                idleTimer = 5;
                                cellPickups[cell] = -1;
                            } else if (pickup == 768) {
                                applyMultiplier(4, x, y);
                                idleTimer = 5;
                                cellPickups[cell] = -1;
                            } else if (pickup == 512) {
                                applyMultiplier(3, x, y);
                                idleTimer = 5;
                                cellPickups[cell] = -1;
                            } else if (pickup == 256) {
                                applyMultiplier(2, x, y);
                                idleTimer = 5;
                                cellPickups[cell] = -1;
                            } else if (pickup == 30) {
                                playSound(22);
                                SpriteObject sprite;
                                (sprite = new SpriteObject(1, new int[] { 0 }, sprites[29], x, y)).flags =
                                                65536;
                                sprite.delay = 3;
                                addOverlay(sprite);
                                addOverlay(new SpriteObject(0, 20, sprites[22], 0, x, y));
                                addOverlay(new SpriteObject(0, 20, ballSprite, 3, x, y));
                                idleTimer = 20;
                                cellPickups[cell] = -1;
                                goalReached = true;
                            } else {
                                playSound(22);
                                // Any other non-negative value indexes the five-entry arrays, so
                                // it must lie in 0 to 4.
                                int unlockTimer = -1;
                                // Only the first pickup of an item starts its cooldown at 30 and
                                // gives the sprite an unlock timer of 10; repeats pass -1.
                                if (cooldowns[pickup] == 0) {
                                    cooldowns[pickup] = 30;
                                    unlockTimer = 10;
                                }
                                SpriteObject sprite;
                                (sprite = new SpriteObject(5, new int[] { 128 - iconOffsets[pickup], 8, pickup, 9, unlockTimer }, sprites[25], x, y)).delay =
                                                3;
                                addOverlayAt(sprite, 90);
                                activateOverlay(sprite);
                                addOverlay(new SpriteObject(0, 10, sprites[22], 0, x, y));
                                addOverlay(new SpriteObject(0, 10, ballSprite, 3, x, y));
                                int allCleared = 1;
                                // The board is won once all five item cooldowns are non-zero, that
                                // is, each item has been collected.
                                for (int j = 0; j < 5; j++) {
                                    if (cooldowns[j] == 0)
                                        allCleared = 0;
                                }
                                // The item cell becomes tile 26 and is redrawn at once; clearCell
                                // skips such cells unless they still hold an item.
                                board[cell] = 26;
                                cellFlags2[cell] = 0;
                                cellDirty[cell] = 2;
                                drawCellBackground(screenGraphics, cell, boardOffsetX + cellX[cell],
                                                boardOffsetY + cellY[cell]);
                                if (allCleared != 0) {
                                    idleTimer = 50;
                                    goalReached = true;
                                    // One particle per plain kind, placed at random within 20 to
                                    // 107 by 40 to 108, with delays of 10, 15 and up to 35.
                                    for (int j = 0; j < 6; j++) {
                                        int rx = 20 + randomInt(88);
                                        int ry = 40 + randomInt(69);
                                        SpriteObject particle;
                                        (particle = new SpriteObject(0, 5, sprites[31 + j], 0, rx, ry)).delay = 10 + j * 5;
                                        addOverlay(particle);
                                    }
                                    playSound(23);
                                } else {
                                    idleTimer = 5;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Payout runs once step 3 found no live cooldown and no overlay sprite is active; until
        // then the counter keeps climbing and this check repeats each tick.
        if (stepCounter >= 3 && activeSpriteCount == 0) {
            pendingValue *= pickupMultiplier;
            // With step 1's defaults the popup lands at 8 * 15 / 2 = 60 and 7 * 15 / 2 = 52 pixels
            // into the board.
            addPointsPopup(pendingValue, boardOffsetX + (clearedMinX + clearedMaxX) * 15 / 2,
                            boardOffsetY + (clearedMinY + clearedMaxY) * 15 / 2);
            if (gameMode == 1 && careerMode && roundScore >= targetScore)
                goalReached = true;
            if (gameMode == 8) {
                endlessScore = roundScore;
                // barTarget is progress in thousandths toward the next threshold; 30 points toward
                // 50 gives 600.
                barTarget = roundScore * 1000 / scoreThresholds[thresholdIndex + 1];
                if (roundScore >= 99999) {
                    barTarget = 1000;
                } else if (roundScore >= scoreThresholds[thresholdIndex + 1]) {
                    // A large payout can pass several thresholds, so the index steps until the
                    // next goal is above the score; the 99999 check above keeps it inside the
                    // table.
                    while (roundScore >= scoreThresholds[thresholdIndex + 1])
                        thresholdIndex++;
                    startScreen(3);
                    setColorBand(-2389082, -4037499);
                    String message;
                    // Index 14 means the next goal is 99999, so the final message is shown instead
                    // of naming a target.
                    if (thresholdIndex == scoreThresholds.length - 2) {
                        message = getString(114);
                    } else {
                        message = (new StringBuffer()).append(getString(112)).append("\n")
                                        .append(getString(113)).append(scoreThresholds[thresholdIndex + 1])
                                        .toString();
                    }
                    setMessageText(message);
                    measureBandHeight();
                    saveOnClose = true;
                    setItemDelay(28);
                    // Recomputed against the new goal so the bar restarts from the level just
                    // reached.
                    barTarget = roundScore * 1000 / scoreThresholds[thresholdIndex + 1];
                }
            }
            // Drops the 0x8000 mark set in step 2 from every cell.
            for (int cell = 0; cell < 56; cell++)
                board[cell] &= 0xFFFF7FFF;
            // Special tiles come only from the first cascade (cascadeLevel 1) of a move that was not a colour conversion.
            if (cascadeLevel == 1 && !colorConversionMove) {
                for (int comboIdx = 0; comboIdx < comboTotal; comboIdx++) {
                    int len = comboLengths[comboIdx];
                    // With autoCharge each combo adds its length to energy, at most 10 per combo,
                    // clamped to energyMax.
                    if (autoCharge) {
                        if (len > 10) {
                            energy += 10;
                        } else {
                            energy += len;
                        }
                        if (energy > energyMax)
                            energy = energyMax;
                    }
                    if (len >= 4) {
                        // Search outward from the middle of the combo for a plain tile.
                        int mid = len / 2;
                        int dir = -1;
                        int pos;
                        do {
                            if (comboTypes[comboIdx] == 2) {
                                pos = comboPositions[comboIdx] + mid;
                            } else {
                                pos = comboPositions[comboIdx] + mid * 8;
                            }
                            // Only whole values 0 to 5 count as plain; cells with flags or other
                            // values are skipped.
                            if (board[pos] < 0 || board[pos] >= 6) {
                                pos = -1;
                                mid += dir;
                                // The step alternates -1, +2, -3, +4, so a length 5 combo tries
                                // offsets 2, 1, 3, 0, 4 and gives up once the offset leaves 0 to
                                // len - 1.
                                if (dir < 0) {
                                    dir = 1 - dir;
                                } else {
                                    dir = -1 - dir;
                                }
                            }
                        } while (mid >= 0 && mid < len && pos == -1);
                        if (pos != -1) {
                            // Length 4 sets bit 0x1000 and length 5 or more sets 0x80, each with
                            // its own sound; the kind in the low byte is kept.
                            int flag = 4096;
                            if (len >= 5)
                                flag = 128;
                            if (flag == 4096) {
                                playSound(24);
                            } else {
                                playSound(26);
                            }
                            board[pos] = board[pos] & 0xFF | flag;
                            cellFlags2[pos] = 0;
                            queueHint(board[pos]);
                        }
                    }
                }
                // With several combos, one plain tile among all combo cells becomes tile 21. The
                // scan starts at a random combo and offset, wraps through every combo, and gives
                // up after one full lap.
                if (gameMode != 4 && comboTotal > 1) {
                    int combo = randomInt(comboTotal);
                    int offset = randomInt(comboLengths[combo]);
                    int startCombo = combo;
                    int startOffset = offset;
                    while (true) {
                        int cellIdx;
                        if (comboTypes[combo] == 2) {
                            cellIdx = comboPositions[combo] + offset;
                        } else {
                            cellIdx = comboPositions[combo] + offset * 8;
                        }
                        int inRange;
                        if ((inRange = board[cellIdx] >= 0 && board[cellIdx] < 6 ? 1 : 0) == 0) {
                            offset++;
                            if (offset >= comboLengths[combo]) {
                                offset = 0;
                                combo++;
                                if (combo >= comboTotal)
                                    combo = 0;
                            }
                            if (offset != startOffset || combo != startCombo)
                                continue;
                        }
                        if (inRange != 0) {
                            board[cellIdx] = 21;
                            cellFlags2[cellIdx] = 0;
                            queueHint(board[cellIdx]);
                        }
                        break;
                    }
                }
            }
            // Cells still flagged after the payout become tile 25.
            for (int cell = 0; cell < 56; cell++) {
                if (cellFlags2[cell] != 0)
                    board[cell] = 25;
            }
            // stepCounter 0 makes the next resolve start at step 1.
            colorConversionMove = false;
            stepCounter = 0;
            screenState = 4;
        }
        // Runs on every tick that is neither paused nor one of the mode 9 exits, which return
        // early.
        easeTiles(2);
    }

    /**
     * Clears one cell for the end wipe: a plain kind gets its clear sprite, and the cell becomes
     * 25. A tile 26 cell is left alone unless its cellPickups is an item 0 to 4; then it is reset to
     * kind 0 and cleared like one.
     */
    private static void clearCell(int cell) {
        if (board[cell] == 26) {
            if (cellPickups[cell] < 0 || cellPickups[cell] >= 5)
                return;
            board[cell] = 0;
        }
        int kind;
        if ((kind = board[cell] & 0xFF) < 6) {
            int x = boardOffsetX + cellX[cell] + 7;
            int y = boardOffsetY + cellY[cell] + 7;
            addOverlay(new SpriteObject(1, new int[] { 0 }, sprites[31 + kind], x, y));
        }
        board[cell] = 25;
    }

    /**
     * Adds a marker sprite delayed by 10 ticks; cells left at 26, the ones clearCell skipped, get
     * none.
     */
    private static void drawCellMarker(int cell) {
        if (board[cell] == 26)
            return;
        int x = boardOffsetX + cellX[cell];
        int y = boardOffsetY + cellY[cell];
        SpriteObject sprite;
        (sprite = new SpriteObject(1, new int[] { 2 }, sprites[27], x, y)).delay = 10;
        addOverlay(sprite);
    }

    /**
     * Plays the end of a round. Step 1 records and saves, then the board is wiped two cells per
     * tick from opposite corners. After a wait comes the result screen, and control returns to
     * finishRound.
     */
    private static void advanceEndSequence() {
        stepCounter++;
        if (stepCounter == 1)
            firstSelectedCell = -1;
        if (stepCounter == 1)
            playSound(19);
        // Only quick-play mode 1 updates bestScoreRound and saves here.
        if (stepCounter == 1 && gameMode == 1 && !careerMode) {
            if (roundScore > bestScoreRound)
                bestScoreRound = roundScore;
            persistState(true);
        }
        if (stepCounter < 2)
            return;
        if (stepCounter < 100) {
            // Clears the board from both ends towards the middle.
            int step;
            // With boardWidth 8, left equals step and right equals 55 - step. Step 0 pairs cells 0
            // and 55, step 27 pairs 27 and 28, and from step 28 nothing more is cleared.
            int col = (step = stepCounter - 2) % boardWidth;
            int row = step / boardWidth;
            int left = col + row * 8;
            int right = boardWidth - col - 1 + (boardHeight - row - 1) * 8;
            if (left <= right) {
                clearCell(left);
                clearCell(right);
                drawCellMarker(left);
                drawCellMarker(right);
            }
            int rest;
            // A second pass trails 18 ticks behind, zeroing charges and resetting drawnCellValues on the same pairs.
            // When it passes the middle at stepCounter 48, the counter jumps to 195, leaving five
            // idle ticks before 201.
            if ((rest = stepCounter - 2 - 18) >= 0) {
                int col2 = rest % boardWidth;
                int row2 = rest / boardWidth;
                int leftIdx = col2 + row2 * 8;
                int rightIdx;
                if ((rightIdx = boardWidth - col2 - 1 + (boardHeight - row2 - 1) * 8) < leftIdx) {
                    stepCounter = 195;
                    return;
                }
                cellCharges[leftIdx] = 0;
                cellCharges[rightIdx] = 0;
                drawnCellValues[leftIdx] = -1;
                drawnCellValues[rightIdx] = -1;
                return;
            }
        } else if (stepCounter == 201) {
            // The result screen is shown only for a cleared board; otherwise step 201 does
            // nothing.
            if (goalReached) {
                // The base is 344 to 348, plus 0 or 1 below. Career mode uses a per-mode base
                // instead, so mode 1 gives 96 or 97. Modes outside 0 to 5 keep the normal range.
                int msgIndex = 344 + randomInt(5);
                if (careerMode)
                    switch (gameMode) {
                    case 0:
                        msgIndex = 92;
                        break;
                    case 1:
                        msgIndex = 96;
                        break;
                    case 2:
                        msgIndex = 98;
                        break;
                    case 3:
                        msgIndex = 100;
                        break;
                    case 4:
                        msgIndex = 90;
                        break;
                    case 5:
                        msgIndex = 94;
                        break;
                    default:
                        break;
                    }
                startScreen(1);
                setMessageText(getString(msgIndex + randomInt(2)));
                setSubtitle(getString(85));
                if (randomInt(2) == 0) {
                    portraitKind = 1;
                } else {
                    portraitKind = 2;
                    portraitOnLeft = false;
                }
                setColorBand(-2389082, -4037499);
                measureBandHeight();
                return;
            }
        } else if (stepCounter == 202) {
            // Forces a full redraw and restarts the counter before handing back to
            // finishRound.
            screenDirty = -1;
            backBufferDirty = -1;
            stepCounter = 0;
            finishRound();
        }
    }

    /**
     * Reveals item cells in mode 0, then shows a result screen, saves and moves on; other modes go
     * straight to the screen.
     */
    private static void advanceRevealSequence() {
        stepCounter++;
        if (stepCounter == 1)
            if (gameMode == 0) {
                for (int cell = 0; cell < 56; cell++) {
                    // Cells whose cellPickups is not -1 and below 5 become tile 26, push nearby tiles
                    // away through applyRepulsion at their pixel position, and get a marker.
                    if (cellPickups[cell] != -1 && cellPickups[cell] < 5) {
                        board[cell] = 26;
                        int x = 15 * (cell % 8);
                        int y = 15 * (cell / 8);
                        applyRepulsion(x, y, 200);
                        int sx = x + boardOffsetX;
                        int sy = y + boardOffsetY;
                        addOverlay(new SpriteObject(1, new int[] { 0 }, sprites[27], sx, sy));
                    }
                }
                drawBoardCells();
            } else {
                // Jumping to 30 lets the step 30 block below run in this same call.
                stepCounter = 30;
            }
        // Step 4 puts an item sprite, layer 90, over the centre of each such cell.
        if (stepCounter == 4) {
            for (int cell = 0; cell < 56; cell++) {
                if (cellPickups[cell] != -1 && cellPickups[cell] < 5) {
                    int x = 15 * (cell % 8);
                    int y = 15 * (cell / 8);
                    int sx = x + (boardOffsetX + 7);
                    int sy = y + (boardOffsetY + 7);
                    addOverlayAt(new SpriteObject(5, new int[] { sx, sy, cellPickups[cell], 100, 0 }, sprites[25], sx, sy), 90);
                }
            }
        }
        if (stepCounter == 30) {
            startScreen(1);
            setSubtitle(getString(84));
            // Title 88 or 89 in mode 0, and 86 or 87 otherwise.
            setMessageText(getString(((gameMode == 0) ? 88 : 86) + randomInt(2)));
            portraitKind = 0;
            setColorBand(-2389082, -4037499);
            measureBandHeight();
        }
        // Step 35 saves; career mode then continues through endCareerGame, while quick play resets
        // and opens the menu built from mainMenu.
        if (stepCounter == 35) {
            persistState(true);
            if (careerMode) {
                endCareerGame();
            } else {
                resetState();
                setState(2);
                pushMenu(mainMenu);
            }
        }
        easeTiles(2);
    }

  /*
   * Runs the per-frame states of a match-three board game drawn on a MIDP Canvas, with all state
   * held in shared static fields. The board is 56 ints indexed col + row * 8, with boardWidth 8
   * columns and boardHeight 7 rows. Each state method is called once per frame, advances
   * stepCounter and picks the next state by writing screenState: the play state reads keys and
   * selects a piece, the move state trial-swaps on a copy of the board, and the match states loop
   * while chains keep forming. The layout, shuffle and repulsion code only moves targetOffsetX/targetOffsetY, and
   * easeTiles then glides cellX/cellY towards those targets over later frames.
   */


    /**
     * Shuffle state (status 17). Step 1 sends every tile off the board, step 10 rebuilds the board
     * while the tiles are still away, and step 20 returns to play. The tiles keep easing towards
     * their targets every frame in between.
     */
    private static void animateShuffle() {
        stepCounter++;

        if (stepCounter == 1) {
            // scatter the tiles off the board edges
            for (int i = 0; i < 56; i++) {
                // A random side is chosen per tile. The tile's target is pushed beyond that edge
                // and jittered by -31..32 along the other axis.
                switch (randomInt(4)) {
                    case 0:
                        targetOffsetX[i] = -boardOffsetX - 15;
                        targetOffsetY[i] += 32 - randomInt(64);
                        break;
                    case 1:
                        targetOffsetX[i] = 143;
                        targetOffsetY[i] += 32 - randomInt(64);
                        break;
                    case 2:
                        targetOffsetY[i] = -boardOffsetY - 15;
                        targetOffsetX[i] += 32 - randomInt(64);
                        break;
                    case 3:
                        targetOffsetY[i] = 164;
                        targetOffsetX[i] += 32 - randomInt(64);
                        break;
                    default:
                        break;
                }
            }
        }

        if (stepCounter == 10) {
            // Save the scattered screen positions, because regenerating the board may move them.
            final int[] backupX = new int[56];
            final int[] backupY = new int[56];
            for (int i = 0; i < 56; i++) {
                backupX[i] = cellX[i];
                backupY[i] = cellY[i];
            }
            // Keep the old board so pieces of type 6 or above can be put back in their cells.
            final int[] pieces = new int[56];
            System.arraycopy(board, 0, pieces, 0, 56);
            boolean valid;
            // regenerate until the kept special pieces make no match
            do {
                valid = true;

                fillBoard();

                // These are reassigned after every fillBoard call, so the shuffle resumes in
                // state 17 at step 10 whatever that call leaves in them.
                screenState = 17;
                stepCounter = 10;

                for (int j = 0, k = 0; j < boardHeight; j++, k += 8)
                    for (int i = 0; i < boardWidth; i++) {
                        final int p = pieces[k + i];
                        // Only special pieces (type 6 or higher) are carried over. If any of them
                        // now forms a match, valid turns false and the whole board is generated
                        // again.
                        if (p >= 6) {
                            board[k + i] = p;
                            if (hasMatchAt(i, j)) valid = false;
                        }
                    }

            } while (!valid);
            drawBoardCells();

            // Put the tiles back at their off-board spots so they fly in to the new layout rather
            // than appearing in place.
            for (int i = 0; i < 56; i++) {
                cellX[i] = backupX[i];
                cellY[i] = backupY[i];
            }
        }

        if (stepCounter == 20) {
            stepCounter = 0;
            screenState = 0;
        }

        easeTiles(2);
    }

    /**
     * Rejected-swap animation. At step 0 the two tiles aim at each other's cells, at step 5 they
     * aim back at their own, and from step 11 play resumes with the drag offsets cleared. Because
     * the tiles ease only a little each frame, they move part way towards each other and then
     * return. The board itself is never changed here.
     */
    private static void animateReset() {
        if (stepCounter == 0) {
            int cellColumn = secondSelectedCell % 8;
            int cellRow = secondSelectedCell / 8;

            targetOffsetX[firstSelectedCell] = columnX[cellColumn];
            targetOffsetY[firstSelectedCell] = rowY[cellRow];

            cellColumn = firstSelectedCell % 8;
            cellRow = firstSelectedCell / 8;

            targetOffsetX[secondSelectedCell] = columnX[cellColumn];
            targetOffsetY[secondSelectedCell] = rowY[cellRow];

            playSound(7);
        }

        if (stepCounter == 5) {
            int cellColumn = secondSelectedCell % 8;
            int cellRow = secondSelectedCell / 8;

            targetOffsetX[secondSelectedCell] = columnX[cellColumn];
            targetOffsetY[secondSelectedCell] = rowY[cellRow];

            cellColumn = firstSelectedCell % 8;
            cellRow = firstSelectedCell / 8;

            targetOffsetX[firstSelectedCell] = columnX[cellColumn];
            targetOffsetY[firstSelectedCell] = rowY[cellRow];
        }

        if (stepCounter > 10) {
            keyBufferHead = 0;
            keyBufferCount = 0;

            screenState = 0;
            stepCounter = 0;
        }

        easeTiles(2);
        stepCounter++;
    }

    /**
     * Colour-swap animation for a flagged piece (bit 0x80). The tiles trade places visually, then
     * every tile of one type is turned into the other type. The state is then handed on as 4, the
     * same state a matching swap enters.
     */
    private static void animateSwap() {
        if (stepCounter == 0) {
            int cellColumn = secondSelectedCell % 8;
            int cellRow = secondSelectedCell / 8;

            targetOffsetX[firstSelectedCell] = columnX[cellColumn];
            targetOffsetY[firstSelectedCell] = rowY[cellRow];

            cellColumn = firstSelectedCell % 8;
            cellRow = firstSelectedCell / 8;

            targetOffsetX[secondSelectedCell] = columnX[cellColumn];
            targetOffsetY[secondSelectedCell] = rowY[cellRow];

            playSound(27);
        }

        if (stepCounter == 5) {
            // If the selected piece carries the flag, the target's type becomes swapFrom and the
            // selected piece's own type becomes replacementTile. Example: selected 0x83 and target 1 give
            // swapFrom 1 and replacementTile 3, and the selected cell becomes plain 3. Otherwise the roles
            // are mirrored and the target cell loses its flag.
            if ((selectedTile & 128) != 0) {
                swapFrom = board[secondSelectedCell] & 255;
                replacementTile = (selectedTile & 255) - 128;

                board[firstSelectedCell] = replacementTile;
            } else {
                swapFrom = selectedTile & 255;
                replacementTile = (board[secondSelectedCell] & 255) - 128;

                board[secondSelectedCell] = replacementTile;
            }
        }

        if (stepCounter == 15) {
            // snap both tiles to their cells
            targetOffsetX[firstSelectedCell] = columnX[firstSelectedCell % 8];
            cellX[firstSelectedCell] = targetOffsetX[firstSelectedCell];
            targetOffsetY[firstSelectedCell] = columnX[firstSelectedCell / 8];
            cellY[firstSelectedCell] = targetOffsetY[firstSelectedCell];

            targetOffsetX[secondSelectedCell] = columnX[secondSelectedCell % 8];
            cellX[secondSelectedCell] = targetOffsetX[secondSelectedCell];
            targetOffsetY[secondSelectedCell] = columnX[secondSelectedCell / 8];
            cellY[secondSelectedCell] = targetOffsetY[secondSelectedCell];

            // turn every tile of the old type into the new type
            for (int i = 0; i < 56; i++)
                if ((board[i] & 255) == swapFrom) {
                    // & -256 keeps every bit above the low byte. For example, 0x102 with swapFrom
                    // 2 and replacementTile 4 becomes 0x104. The cell rewritten at step 5 already holds
                    // replacementTile, so it is not counted again.
                    board[i] = replacementTile + (board[i] & -256);
                    colorCounts[swapFrom]--;
                    colorCounts[replacementTile]++;
                }

            cascadeLevel = 0;
            stepCounter = 1;
            screenState = 4;
        }

        easeTiles(2);
        stepCounter++;
    }

    /**
     * Marks the picked tile with a sprite offset 5 pixels into its cell and enters state 1. The
     * caller must already have set selectedTile and firstSelectedCell.
     */
    private static void selectTile(final int pt) {
        addOverlay(new SpriteObject(1, new int[]{2}, ballSprite, boardOffsetX + targetOffsetX[pt] + 5,
                boardOffsetY + targetOffsetY[pt] + 5));
        stepCounter = 0;
        screenState = 1;
    }

    /**
     * Idle play state (status 0). In order, it checks for a cleared board or a finished level, the
     * one-time final-score message, pause, a fire press, the lack of any move, and the idle hint
     * timer. It then eases the tiles and handles cheatEntered according to gameMode.
     */
    private static void updatePlayState() {
        // Cleared every frame and set again only when fire picks a cell below.
        firstSelectedCell = -1;

        if (undoSnapshotDue) {
            pushUndo();
            drawUndoBar(screenGraphics);
            // A board holding nothing but 25 and 26 values is treated as complete.
            boolean cleared = true;
            for (int i = 0; i < 56; i++)
                if (board[i] != 25 && board[i] != 26) {
                    cleared = false;
                    break;
                }

            if (cleared) {
                goalReached = true;
                barShownValue = 1000;
                barTarget = 1000;
            }
        }

        if (goalReached) {
            stepCounter = 0;
            hintWobbleTicks = 0;
            setScreenState(6);
            if (gameMode == 4)
                drawUndoBar(screenGraphics);

            return;
        }

        // is the last score threshold reached?
        if (gameMode == 8
                && thresholdIndex == scoreThresholds.length - 2 && (specialAwards & 1) == 0) {
            specialAwards |= 1;

            startScreen(1);
            setColorBand(-2389082, -4037499);
            setMessageText(getString(160));
            saveOnClose = true;
            bonusIcon = 1000;
            measureBandHeight();
            return;
        }

        //---------------- pause mode ----------------
        final boolean gamePaused = (heldKeys & 1) != 0;
        if (paused != gamePaused) {
            paused = gamePaused;

            // forget the drawn cell values
            for (int i = 0; i < 56; i++)
                drawnCellValues[i] = -1;
        }
        if (paused) {
            keyBufferHead = 0;
            keyBufferCount = 0;
            clearOverlays();
            return;
        }
        //-----------end of pause mode----------

        if (flushKeyRepeat()) return;

        //------------fire pressed-------------
        if ((justPressedKeys & 0x4020) != 0 && cursorGlideSteps == 0) {
            final int pt = cursorCol + cursorRow * 8;

            chainCount = 0;

            selectedTile = board[pt];
            firstSelectedCell = pt;
            // forget this drawn cell value
            drawnCellValues[pt] = -1;

            if (selectedTile == 21) {
                // choose another random piece
                wildGemKind = candidateIds[(frameCounter - 1) / 4 % activeKindCount];
                board[pt] = wildGemKind;
                actionCount++;

                setScreenState(13);
                wildGemUseCount++;
                stepCounter = 0;
                clearOverlays();
                playSound(28);
                return;
            }
            if (selectedTile != 26 && selectedTile != 25)
                playSound(4);

            // Pieces that cannot move, or are 25, are not selected. Play simply continues.
            final boolean movable = isMovable(selectedTile) & selectedTile != 25;
            if (movable) {
                selectTile(pt);
                return;
            }
        }
        //-------end of fire pressed-------

        if (!possibleMovesCounted) countPossibleMoves();

        // no moves left
        if (gameMode != 4 && possibleMovesCounted && possibleMoveScore == 0 && !goalReached) {
            setScreenState(17);
            stepCounter = 0;
            startScreen(3);

            setColorBand(-2389082, -4037499);
            setMessageText(getString(83));
            measureBandHeight();

            setItemDelay(28);
            return;
        }
        ++stepCounter;

        // After about 150 idle frames a hint is chosen. The scan starts at a random cell and a
        // random direction and wraps around all 56 cells. It uses the first set swapHintBits bit it
        // finds.
        if (stepCounter > 150) {
            stepCounter = 0;
            // show a hint for a random possible move
            if (gameMode != 4 && possibleMovesCounted && possibleMoveScore > 0) {
                final int start = randomInt(56);
                for (int i = 0; i < 56; i++) {
                    final int cell = (start + i) % 56;
                    final int dirStart = randomInt(4);
                    for (int step = 0; step < 4; step++) {
                        final int dir = (dirStart + step) % 4;
                        if ((swapHintBits[cell] & 1 << dir) != 0) {
                            hintWobbleTicks = 16;
                            hintHorizontal = true;
                            // The direction number maps to a pair of cells. For example, cell 19
                            // with bit 2 set means direction 3 (up), which gives the pair 11 → 19
                            // shown vertically.
                            switch (dir + 1) {
                                case 1:
                                    hintFromIndex = cell - 1;
                                    hintToIndex = cell;
                                    break;
                                case 2:
                                    hintFromIndex = cell;
                                    hintToIndex = cell + 1;
                                    break;
                                case 3:
                                    hintFromIndex = cell - 8;
                                    hintToIndex = cell;
                                    hintHorizontal = false;
                                    break;
                                case 4:
                                    hintFromIndex = cell;
                                    hintToIndex = cell + 8;
                                    hintHorizontal = false;
                                    break;
                                default:
                                    break;
                            }
                            // Forcing both counters to their limits ends the two nested loops
                            // after the first hint is found.
                            step = 4;
                            i = 56;
                            final int pt = cursorCol + cursorRow * 8;
                            if (hintFromIndex != pt && hintToIndex != pt)
                                playSound(3);
                            else
                                hintWobbleTicks = 0; // the hinted tile is selected
                        }
                    }
                }
            }
        }
        easeTiles(2);

        if (cheatEntered) {
            cheatStep = 0;

            if (gameMode == 4) {
                goalReached = true;
                barShownValue = 1000;
                barTarget = 1000;

                for (int j = 0; j < 5; j++)
                    cooldowns[j] = 1;
            } else if (gameMode == 9) {
                setScreenState(2);
                stepCounter = 2;
                goalReached = true;
            } else if (gameMode == 8) {
                // The roundScore jumps to the next threshold and thresholdIndex climbs past every threshold
                // the roundScore now meets. Example: thresholdIndex 3 gives roundScore = scoreThresholds[4] = 100, which
                // passes index 4 and stops at level 4 because 100 < 250. barTarget then becomes
                // 100 * 1000 / 250 = 400.
                if (thresholdIndex < scoreThresholds.length - 2) {
                    roundScore = scoreThresholds[thresholdIndex + 1];
                    endlessScore = roundScore;

                    barTarget = roundScore * 1000 / scoreThresholds[thresholdIndex + 1];

                    // pass to the next threshold
                    while (roundScore >= scoreThresholds[thresholdIndex + 1])
                        thresholdIndex++;

                    startScreen(3);
                    setColorBand(-2389082, -4037499);
                    setMessageText((thresholdIndex == scoreThresholds.length - 2) ? getString(114)
                        : (getString(112) + "\n" + getString(113) + scoreThresholds[thresholdIndex + 1]));
                    measureBandHeight();

                    saveOnClose = true;
                    setItemDelay(28);

                    // Recomputed against the new threshold. The first assignment above always
                    // gives 1000, and this line overwrites it.
                    barTarget = roundScore * 1000 / scoreThresholds[thresholdIndex + 1];
                }
            } else {
                goalReached = true;
                barShownValue = 1000;
                barTarget = 1000;

                for (int j = 0; j < 5; j++)
                    cooldowns[j] = 1;
            }
        }
        undoRedo();
    }

    /**
     * Selection state, in which a piece is picked and waits for a direction. Fire cancels the
     * selection. A direction either becomes a rejected colour pairing (status 14), a committed
     * swap that matches (status 4), or a swap with no match (status 10).
     */
    private static void handleMoveInput() {
        keyBufferHead = 0;
        keyBufferCount = 0;

        if (!possibleMovesCounted) countPossibleMoves();

        easeTiles(2);

        if ((justPressedKeys & 0x4020) != 0) {
            final int pt = cursorCol + cursorRow * 8;
            targetOffsetX[pt] = columnX[cursorCol];
            targetOffsetY[pt] = rowY[cursorRow];
            stepCounter = 0;
            screenState = 0;
            return;
        }

        stepCounter++;
        // The selection marker sprite is added again every 20 frames while waiting.
        if (stepCounter == 20) {
            stepCounter = 0;
            final int pt = cursorCol + cursorRow * 8;
            addOverlay(new SpriteObject(1, new int[]{2}, ballSprite, boardOffsetX + targetOffsetX[pt] + 5,
                    boardOffsetY + targetOffsetY[pt] + 5));
        }
        // Each mask combines two keys for one direction. A direction is accepted only if the
        // cursor can step that way, so the edge checks in the switch always pass.
        swapDirection = 0;
        if ((justPressedKeys & 0x1010) != 0 && cursorCol > 0)
            swapDirection = 1;
        else if ((justPressedKeys & 0x2040) != 0 && cursorCol < boardWidth - 1)
            swapDirection = 2;
        else if ((justPressedKeys & 0x404) != 0 && cursorRow > 0)
            swapDirection = 3;
        else if ((justPressedKeys & 0x900) != 0 && cursorRow < boardHeight - 1) swapDirection = 4;
        if (swapDirection != 0) {
            final int pt = cursorCol + cursorRow * 8;
            targetOffsetX[pt] = columnX[cursorCol];
            targetOffsetY[pt] = rowY[cursorRow];
            // The target is the selected cell moved one column (±1) or one row (±8).
            secondSelectedCell = firstSelectedCell;
            switch (swapDirection) {
                case 1:
                    if (cursorCol > 0) --secondSelectedCell;
                    break;
                case 2:
                    if (cursorCol < boardWidth - 1) ++secondSelectedCell;
                    break;
                case 3:
                    if (cursorRow > 0) secondSelectedCell -= 8;
                    break;
                case 4:
                    if (cursorRow < boardHeight - 1) secondSelectedCell += 8;
                    break;
                default:
                    break;
            }
            // A target holding 26 cannot be swapped with, so the key press is ignored.
            if (board[secondSelectedCell] == 26) return;
            boolean convertsColors = false;
            // A flagged piece may only pair with a plain piece (type below 6) of its own type, in
            // either order. Any other such pairing counts as a failed swap and still uses up a
            // move.
            if ((selectedTile & 0x80) != 0 && board[secondSelectedCell] < 6 && board[secondSelectedCell] != (selectedTile - 128)) convertsColors = true;

            if ((board[secondSelectedCell] & 0x80) != 0 && selectedTile < 6 && selectedTile != (board[secondSelectedCell] - 128)) convertsColors = true;

            if (convertsColors) {
                stepCounter = 0;
                screenState = 14;

                swapFrom = -1;
                replacementTile = -1;

                colorConversionCount++;
                actionCount++;
                if (gameMode == 4) undoSnapshotDue = true;
                clearOverlays();
                colorConversionMove = true;
            } else {
                // save the current board
                for (int i = 0; i < 56; i++)
                    tilesBackup[i] = board[i];

                boolean combo = false;
                // A match counts if it forms at either the moved piece's old cell or its
                // neighbour. If swapTile returns false, combo stays false and no check is made.
                if (swapTile(swapDirection, cursorCol, cursorRow, false) && !(combo = isComboAt(cursorCol, cursorRow))) {
                    int nextCol = cursorCol;
                    int nextRow = cursorRow;
                    switch (swapDirection) {
                        case 1:
                            nextCol--;
                            break;
                        case 2:
                            nextCol++;
                            break;
                        case 3:
                            nextRow--;
                            break;
                        case 4:
                            nextRow++;
                            break;
                        default:
                            break;
                    }
                    combo = isComboAt(nextCol, nextRow);
                }
                for (int i = 0; i < 56; i++)
                    board[i] = tilesBackup[i];

                // The board has already been restored from the backup, so the swap is now done for
                // real with commit set to true.
                if (combo) {
                    if (gameMode == 4) undoSnapshotDue = true;

                    cellX[pt] = targetOffsetX[pt];
                    cellY[pt] = targetOffsetY[pt];
                    swapTile(swapDirection, cursorCol, cursorRow, true);

                    cascadeLevel = 0;
                    stepCounter = 1;
                    screenState = 4;

                    actionCount++;

                    clearOverlays();
                    colorConversionMove = false;
                } else {
                    stepCounter = 0;
                    screenState = 10;
                }
            }
        }
        undoRedo();
    }

    /**
     * Effect start after a piece 21 is replaced. It marks every cell whose type equals wildGemKind,
     * places an effect sprite on the picked tile, resets the combo counters and switches to mode
     * 2.
     */
    private static void startWildGemClear() {
        flushKeyRepeat();

        // With autoCharge on, energy gains 5 per effect and is capped at energyMax.
        if (autoCharge) {
            energy += 5;
            if (energy > energyMax) energy = energyMax;
        }

        sweepStamp = 7;

        // mark the tiles of the matching type
        for (int j = 0, k = 0; j < boardHeight; ++j, k += 8)
            for (int i = 0; i < boardWidth; ++i) {
                if ((board[k + i] & 255) != wildGemKind)
                    cellFlags2[k + i] = 0;
                else
                    cellFlags2[k + i] = 1;
            }
        addOverlay(new SpriteObject(1, 10, ballSprite, 3, boardOffsetX + cellX[firstSelectedCell] + 7, boardOffsetY + cellY[firstSelectedCell] + 7));

        cascadeLevel = 1;
        comboTotal = 0;
        comboCellCount = 0;

        comboIndex = 0;
        colorConversionMove = false;

        setScreenState(2);
        idleTimer = 0;
        stepCounter = 0;
    }

    /**
     * Checks the board after tiles settle. If countCombos leaves comboCellCount at 3 or more, the pending
     * marks become the cleared set, the best-chain records are updated, and the chain continues in
     * state 2. Otherwise the chain ends.
     */
    private static void resolveMatches() {
        easeTiles(2);
        flushKeyRepeat();
        countCombos();

        if (comboCellCount >= 3) {
            for (int i = 0; i < 56; i++)
                cellFlags2[i] = comboFlags[i];

            if (roundBestCascade < cascadeLevel) roundBestCascade = cascadeLevel;
            if (bestCascade < cascadeLevel) bestCascade = cascadeLevel;

            cascadeLevel++;
            stepCounter = 0;
            idleTimer = 0;
            screenState = 2;

            advanceGameLogic();
            return;
        }
        // no combos
        possibleMovesCounted = false;
        stepCounter = 0;
        screenState = 0;
    }

    /**
     * Drop state. Gems are settled on the first frame, and tiles slide at a speed that grows with
     * the chain. cascadeLevel 1 gives 14 and cascadeLevel 3 gives 18. When slideTiles returns false,
     * the next state is 3.
     */
    private static void animateDrop() {
        flushKeyRepeat();

        stepCounter++;
        if (stepCounter == 1) settleGems();

        if (slideTiles(12 + 2 * cascadeLevel)) {
            if (stepCounter == 1 && cascadeLevel == 1) {
                playSound(18);
                return;
            }
        } else {
            screenState = 3;
        }
    }

    /**
     * Pushes every tile's target away from (x, y) by strength × offset / distance². The push
     * therefore falls off with distance: dx 10 and dy 0 with strength 200 move the target 20 in x.
     * A tile exactly at the point is skipped to avoid division by zero, and far tiles round down
     * to no push.
     */
    private static void applyRepulsion(final int x, final int y, final int strength) {
        for (int i = 0; i < 56; i++) {
            int dx = cellX[i] - x;
            int dy = cellY[i] - y;
            int d;
            if ((d = dx * dx + dy * dy) != 0) {
                targetOffsetX[i] += strength * dx / d;
                targetOffsetY[i] += strength * dy / d;
            }
        }
    }

    /**
     * Once easeTiles returns false, the tiles are set back to the regular grid and control passes
     * to fallbackState.
     */
    private static void waitForEasing() {
        if (!easeTiles(2)) {
            pieceInit(-1);
            stepCounter = 0;
            screenState = fallbackState;
        }
    }

    /**
     * Attract loop. Each time easing finishes, the next formation is started. Any held key except
     * 0x40000 stops the demo and returns to play.
     */
    private static void animateDemo() {
        if ((heldKeys & ~0x40000) != 0) {
            pieceInit(-1);

            stepCounter = 0;
            screenState = 0;
            return;
        }
        if (!easeTiles(2)) {
            demoIndex++;
            // Indices without a case in pieceInit (odd values and 25) fall to the regular grid.
            // Most formations are therefore separated by a return to the grid.
            if (demoIndex >= 26) demoIndex = 0;
            pieceInit(demoIndex);
        }
    }

    /**
     * Sets only targetOffsetX/targetOffsetY for a formation on a 15-pixel cell pitch, where (52, 45) is the centre
     * of the 8×7 grid. An unknown formationId, including -1, gives the regular grid.
     */
    private static void pieceInit(final int formationId) {
        int i, j, k;

        switch (formationId) {
            case 0:// random
                for (i = 0; i < 56; i++) {
                    // Random targets range from -150 to 269 in x and from -150 to 254 in y.
                    targetOffsetX[i] = randomInt(420) - 150;
                    targetOffsetY[i] = randomInt(405) - 150;
                }
                break;
            case 2:
                for (i = 0; i < 56; i++) {
                    // Tiles form one diagonal line through the centre, where index 28 lands at
                    // (52, 45).
                    targetOffsetX[i] = (i - 28) * 15 + 52;
                    targetOffsetY[i] = (i - 28) * 15 + 45;
                }
                break;
            case 4:// all in the center
                for (i = 0; i < 56; i++) {
                    targetOffsetX[i] = 52;
                    targetOffsetY[i] = 45;
                }
                break;
            case 6:// diagonals
                for (j = 0; j < 7; j++)
                    for (i = 0; i < 8; i++) {
                        k = i + j * 8;
                        // Each grid diagonal collapses to one point, so the layout becomes a
                        // diamond-shaped lattice.
                        targetOffsetX[k] = (i - j + 7 - 1) * 15 / 2;
                        targetOffsetY[k] = (j - i + 8 - 1) * 15 / 2;
                    }
                break;
            case 8:
                for (j = 0; j < 7; j++)
                    for (i = 0; i < 8; i++) {
                        k = i + j * 8;
                        // Tiles with equal i + j share a point, so everything lies on the main
                        // diagonal.
                        targetOffsetX[k] = (i + j) * 15 / 2;
                        targetOffsetY[k] = (i + j) * 15 / 2;
                    }
                break;
            case 10:// spread out
                for (j = 0; j < 7; j++)
                    for (i = 0; i < 8; i++) {
                        k = i + j * 8;
                        // Double spacing centred on the board, so the layout spans -52..158 by
                        // -45..135.
                        targetOffsetX[k] = i * 15 * 2 - 52;
                        targetOffsetY[k] = j * 15 * 2 - 45;
                    }
                break;
            case 12:// compressed state
                for (i = 0; i < 56; i++) {
                    // Random targets inside the area a cell's corner can occupy, which is 7 × 15
                    // by 6 × 15.
                    targetOffsetX[i] = randomInt(105);
                    targetOffsetY[i] = randomInt(90);
                }
                break;
            case 14:// one row
                for (j = 0; j < 7; j++)
                    for (i = 0; i < 8; i++) {
                        k = i + j * 8;
                        // All seven rows stack on row 3, so each column's tiles overlap.
                        targetOffsetX[k] = i * 15;
                        targetOffsetY[k] = 45;
                    }
                break;
            case 16:// one column
                for (j = 0; j < 7; j++)
                    for (i = 0; i < 8; i++) {
                        k = i + j * 8;
                        targetOffsetX[k] = 52;
                        targetOffsetY[k] = j * 15;
                    }
                break;
            case 18:
                for (j = 0; j < 7; j++)
                    for (i = 0; i < 8; i++) {
                        k = i + j * 8;
                        // The regular grid shifted 128 pixels right. Case 20 shifts it 128 pixels
                        // left.
                        targetOffsetX[k] = i * 15 + 128;
                        targetOffsetY[k] = j * 15;
                    }
                break;
            case 20:
                for (j = 0; j < 7; j++)
                    for (i = 0; i < 8; i++) {
                        k = i + j * 8;
                        targetOffsetX[k] = i * 15 - 128;
                        targetOffsetY[k] = j * 15;
                    }
                break;
            case 22:// rotated
                for (j = 0; j < 7; j++)
                    for (i = 0; i < 8; i++) {
                        k = i + j * 8;
                        // A quarter turn, in which row j becomes column 6 - j.
                        targetOffsetX[k] = (6 - j) * 15;
                        targetOffsetY[k] = i * 15;
                    }
                break;
            case 23:// flipped
                for (j = 0; j < 7; j++)
                    for (i = 0; i < 8; i++) {
                        k = i + j * 8;
                        // Both axes are mirrored, which is a half turn.
                        targetOffsetX[k] = (7 - i) * 15;
                        targetOffsetY[k] = (6 - j) * 15;
                    }
                break;
            case 24:
                for (j = 0; j < 7; j++)
                    for (i = 0; i < 8; i++) {
                        k = i + j * 8;
                        // A quarter turn the other way, in which column i becomes row 7 - i.
                        targetOffsetX[k] = j * 15;
                        targetOffsetY[k] = (7 - i) * 15;
                    }
                break;
            default:// regular grid
                for (j = 0; j < 7; j++)
                    for (i = 0; i < 8; i++) {
                        k = i + j * 8;
                        targetOffsetX[k] = i * 15;
                        targetOffsetY[k] = j * 15;
                    }
                break;
        }
    }

  /*
   * Sets up and runs a tile board of up to 8 by 7 cells, stored in flat 56-element arrays indexed x
   * + (y << 3), with nearly all state held in public static fields shared across the game.
   * startGame, or restartCurrentGame, resets counters and applies the rules for gameMode. It fills the
   * board through fillBoard or loadLevel, places the tiles for an entry animation and switches to
   * mode 19, with fallbackState holding where to return afterwards. showLevelMessage and updateIntro
   * are stepped once per tick through stepCounter, and drawFrame paints the board, the HUD, a
   * central band and the overlays. Clearing runs from clearTile into blastLine, which can
   * recurse along crossing lines, and into scoreTile, which updates per-kind counters and goal
   * flags.
   */
// Game canvas: level loading and setup, board filling, match propagation, scoring
// and the overlay effects drawn on the play screen.


    /**
     * Builds cellPickups for levelIndex, then clears the five cooldown slots and fills the board.
     * From index 11 up the layout is random; below that it comes from record levelIndex of
     * resource /d8. In the random branch, five distinct empty cells receive the values 0 to 4. The
     * do-while re-rolls until it lands on a cell still at -1, and one always exists because only
     * five of the 56 cells are taken.
     */
    private static void loadLevel() {
        int levelNumber = levelIndex;

        if (levelNumber >= 11) {
            boardWidth = 8;
            boardHeight = 7;
            setFocus(boardWidth / 2, boardHeight / 2);

            activeKindCount = 6;
            for (int i = 0; i < 56; i++) {
                cellPickups[i] = -1;
            }

            for (int i = 0; i < 5; i++) {
                int tile;
                do {
                    tile = randomInt(boardWidth) + (randomInt(boardHeight) << 3);
                } while (cellPickups[tile] != -1);
                cellPickups[tile] = i;
            }

            placeBonusTiles();
        } else {
            openResource("/d8", true);
            // Record layout: a width byte, a height byte, an activeKindCount byte, then width*height
            // cell bytes row by row, for example 3 + 30 bytes for a 6 by 5 level.
            byte[] data = getResourceData(levelNumber, false);
            closeResource();

            int offset = 0;
            boardWidth = data[offset++];
            boardHeight = data[offset++];
            setFocus(boardWidth / 2, boardHeight / 2);

            activeKindCount = data[offset++];

            for (int y = 0; y < boardHeight; y++) {
                for (int x = 0; x < boardWidth; x++) {
                    // Cell bytes are packed per row but written at stride 8. For width 6, the
                    // seventh cell byte (row 1, column 0) lands at index 8.
                    int tile = x + (y << 3);
                    // Masking with 0xff reads the byte as 0 to 255, so the value 255 can be
                    // recognised below and turned into -1.
                    cellPickups[tile] = data[offset++] & 0xff;

                    if (cellPickups[tile] == 5) {
                        cellPickups[tile] = 256;
                    }
                    if (cellPickups[tile] == 6) {
                        cellPickups[tile] = 512;
                    }
                    if (cellPickups[tile] == 7) {
                        cellPickups[tile] = 768;
                    }
                    if (cellPickups[tile] == 255) {
                        cellPickups[tile] = -1;
                    }
                }
            }
        }

        // The per-slot cooldowns and drawn icon frames start cleared for every loaded level.
        for (int i = 0; i < 5; i++) {
            cooldowns[i] = 0;
            drawnIconFrames[i] = -1;
        }

        fillBoard();
    }

    /**
     * Makes one attempt each to put 256, 512 and 768 on a random cell. A pick that lands on a cell
     * not at -1, including one placed a moment earlier, is skipped, so zero to three of them
     * appear.
     */
    private static void placeBonusTiles() {
        int tile = randomInt(boardWidth) + (randomInt(boardHeight) << 3);
        if (cellPickups[tile] == -1) {
            cellPickups[tile] = 256;
        }

        tile = randomInt(boardWidth) + (randomInt(boardHeight) << 3);
        if (cellPickups[tile] == -1) {
            cellPickups[tile] = 512;
        }

        tile = randomInt(boardWidth) + (randomInt(boardHeight) << 3);
        if (cellPickups[tile] == -1) {
            cellPickups[tile] = 768;
        }
    }


    /**
     * Full reset for a new game in gameMode. It shuffles the kinds, clears counters and flags,
     * applies the mode rules, fills the board and sets the tiles' entry positions before switching
     * to mode 19.
     */
    private static void startGame() {
        chooseSymbols();
        if (gameMode != 5 && bigImage != null) {
            bigImage = null;
            System.gc();
        }
        hintsSeenThisGame = 0;
        queuedHintCount = 0;
        firstSelectedCell = -1;
        secondSelectedCell = -1;
        persistState(true);
        screenDirty = -1;
        backBufferDirty = -1;
        drawnScore = -1;
        roundScore = 0;
        resetTileCounts();
        goalReached = false;
        boardWidth = 8;
        boardHeight = 7;
        setFocus(boardWidth / 2, boardHeight / 2);
        animating = true;
        playTickCount = 0;
        frameTicks = 0;
        drainTicks = 0;
        autoCharge = true;
        drainInterval = 12;
        actionCount = 0;
        gameStartPlayTime = playTimeSeconds;
        pendingChapterAwards = 0;
        pendingGemMedals = 0;
        pendingSpecialAwards = 0;
        unlockedPicture = -1;
        unlockedSlot = -1;
        unlockedRow = -1;
        unlockedModeId = -1;
        paused = false;
        undoSnapshotDue = false;
        energy = 120;
        lastClockValue = -1;
        // The bar starts full at 1000; mode 8 below replaces both values.
        barShownValue = 1000;
        barTarget = 1000;
        playTickCount = 0;
        activeKindCount = 6;
        stepCounter = 0;
        setScreenState(0);
        clearOverlays();


        // cellPickups is cleared before the mode switch, so modes that call fillBoard directly find
        // no leftover layout.
        for (int i = 0; i < 56; i++) {
            cellPickups[i] = -1;
        }
        switch (gameMode) {
            case 0:
                loadLevel();
                break;
            case 1:
                if (careerMode) {
                    energy = 120;
                    // levelTargetScores has 12 entries, so this branch needs levelIndex within 0 to 11.
                    targetScore = levelTargetScores[levelIndex];
                } else {
                    energy = 300;
                }
                barShownValue = 1000;
                barTarget = 1000;
                fillBoard();
                placeBonusTiles();
                break;
            case 2:
                energy = 120;
                activeKindCount = 4;
                boardWidth = 7;
                // The board is 7 by 7 by default. In career mode, levelIndex 0 to 11 picks a size,
                // and from 6 upward 5 kinds are used instead of 4. Any other levelIndex keeps 7 by
                // 7.
                boardHeight = boardWidth;
                if (careerMode) {
                    switch (levelIndex) {
                        case 0:
                            boardWidth = 4;
                            boardHeight = boardWidth;
                            break;
                        case 1:
                            boardWidth = 5;
                            boardHeight = 4;
                            break;
                        case 2:
                            boardWidth = 5;
                            boardHeight = 5;
                            break;
                        case 3:
                            boardWidth = 6;
                            boardHeight = 5;
                            break;
                        case 4:
                            boardWidth = 5;
                            boardHeight = 6;
                            break;
                        case 5:
                            boardWidth = 6;
                            boardHeight = 6;
                            break;
                        case 6:
                            boardWidth = 5;
                            boardHeight = 6;
                            activeKindCount = 5;
                            break;
                        case 7:
                            boardWidth = 6;
                            boardHeight = 5;
                            activeKindCount = 5;
                            break;
                        case 8:
                            boardWidth = 6;
                            boardHeight = 6;
                            activeKindCount = 5;
                            break;
                        case 9:
                            boardWidth = 7;
                            boardHeight = 6;
                            activeKindCount = 5;
                            break;
                        case 10:
                            boardWidth = 7;
                            boardHeight = 7;
                            activeKindCount = 5;
                            break;
                        case 11:
                            boardWidth = 8;
                            boardHeight = 7;
                            activeKindCount = 5;
                            break;
                    }
                }
                // Shifting right by 1 halves the sizes, as the division does elsewhere; a 5 by 6
                // board centers on 2, 3.
                setFocus(boardWidth >> 1, boardHeight >> 1);
                chargesToClear = boardWidth * boardHeight;
                chargesCleared = 0;
                shownChargesCleared = 0;
                fillBoard();
                placeBonusTiles();
                animating = true;
                counterAnimFrame = 0;
                break;
            case 3:
                energy = 120;
                activeKindCount = 6;
                fillBoard();
                placeBonusTiles();
                animating = true;
                // The target kind is always one in play, because it is drawn from the first
                // activeKindCount shuffled ids. targetKindGoal is how many of that kind scoreTile must count
                // before goalReached is set.
                targetKind = candidateIds[randomInt(activeKindCount)];
                targetKindGoal = levelGemGoals[levelIndex];
                shownTargetKindCount = 0;
                counterAnimFrame = 0;
                break;
            case 4:
                loadPuzzle(levelIndex);
                setFocus(boardWidth / 2, boardHeight / 2);
                animating = false;
                break;
            case 5:
                setScreenState(35);
                restartCardRound();
                autoCharge = false;
                if (!careerMode) {
                    energy = 0;
                }
                break;
            case 8:
                barShownValue = 0;
                activeKindCount = 6;
                roundScore = endlessScore;
                // Progress out of 1000 toward the next threshold. For example, endlessScore 30 with
                // thresholdIndex 2 divides by 50 and gives 600.
                barTarget = roundScore * 1000 / scoreThresholds[thresholdIndex + 1];
                fillBoard();
                animating = false;
                break;
            case 9:
                activeKindCount = 6;
                fillBoard();
                // Picks a cell away from the border, with x in 1 to boardWidth-2 and y in 1 to
                // boardHeight-2, and gives it layout value 30 after the board is filled.
                int tilePos = 1 + randomInt(boardWidth - 2);
                int tilePosY = 1 + randomInt(boardHeight - 2);
                cellPickups[tilePos + (tilePosY << 3)] = 30;
        }
        roundGemsCleared = 0;
        multiComboClears = 0;
        roundBestCascade = 0;
        roundBestCombos = 0;
        resetInput(0);

        // The entry animation setup is skipped when screenState is 35.
        if (screenState != 35) {
            if (levelIndex <= 4) {
                // tiles drop in from above, lower rows first, columns staggered
                int tileIndex = 0;

                for (int y = 0; y < boardHeight; y++) {
                    // Lower rows wait less. On a 7-row board, row 6 waits 2 and row 0 waits 14.
                    int fallDelay = 2 * (boardHeight - y);
                    for (int x = 0; x < 8; x++) {
                        cellY[tileIndex] = -15;
                        GameEngine.fallDelayArr[tileIndex] = fallDelay;
                        tileIndex++;
                    }
                }

                // Each whole column is raised by the same random 0 to 14 pixels, so columns land
                // out of step while their rows stay in order.
                for (int x = 0; x < 8; x++) {
                    int stagger = randomInt(15);

                    for (int y = 0; y < boardHeight; y++) {
                        cellY[x + (y << 3)] -= stagger;
                    }
                }
            } else {
                // pieceInit is passed an even value from 0 to 22.
                pieceInit(2 * randomInt(12));

                // After the swap, tiles start where targetOffsetX/Y pointed and head for the
                // positions fillBoard gave them, and showLevelMessage's easeTiles phase waits for
                // that motion.
                for (int tileIndex = 0; tileIndex < 56; tileIndex++) {
                    //swap x's
                    int temp = cellX[tileIndex];
                    cellX[tileIndex] = targetOffsetX[tileIndex];
                    targetOffsetX[tileIndex] = temp;
                    //swap y's
                    temp = cellY[tileIndex];
                    cellY[tileIndex] = targetOffsetY[tileIndex];
                    targetOffsetY[tileIndex] = temp;
                }
            }
        }
        // Taken after the mode switch, so each mode's starting energy becomes the cap that
        // blastLine uses.
        energyMax = energy;

        // Stored so that updateIntro can return to it once its overlay finishes.
        fallbackState = screenState;
        setScreenState(19);
    }

    // Shuffles the kind ids 0 to 5 into candidateIds (also used by the card game's setupCardBoard).
    private static void chooseSymbols() {
        for (int i = 0; i < 6; i++) {
            candidateIds[i] = i;
        }
        // Makes 100 random pair swaps. When a and b coincide, that step changes nothing.
        for (int i = 0; i < 100; i++) {
            int a = randomInt(6);
            int b = randomInt(6);
            int temp = candidateIds[a];
            candidateIds[a] = candidateIds[b];
            candidateIds[b] = temp;
        }
    }


    /**
     * Zeros the per-kind counters and recounts colorCounts from the low byte of each board cell.
     * Values of 6 and above, such as 25 and 26, are not counted.
     */
    private static void resetTileCounts() {
        for (int i = 0; i < 6; i++) {
            colorCounts[i] = 0;
            kindSnapshot[i] = 0;
            kindCleared[i] = 0;
            kindScored[i] = 0;
        }
        for (int i = 0; i < 56; i++) {

            if ((board[i] & 255) < 6) {
                colorCounts[board[i] & 255]++;
            }
        }
        roundComboCount = 0;
    }


    // Fills the board with random gems, removing ready-made matches, until a move is possible.
    private static void fillBoard() {
        // The outer loop rebuilds the whole board until countPossibleMoves leaves possibleMoveScore
        // nonzero. possibleMoveScore is reset at the end, so it serves only as this loop's exit signal.
        do {
            for (int i = 0; i < 6; i++) {
                colorCounts[i] = 0;
            }
            maxCellHits = 0;
            int tile = 0;

            for (int y = 0; y < 7; y++) {
                for (int x = 0; x < 8; x++) {

                    // Cells outside the playable size, and cells whose layout value is 26, become
                    // 26 and are not counted as any kind.
                    if (x >= boardWidth || y >= boardHeight) {
                        board[tile] = 26;
                    } else if (cellPickups[tile] == 26) {
                        board[tile] = 26;
                    } else {
                        board[tile] = candidateIds[randomInt(activeKindCount)];
                        colorCounts[board[tile]]++;
                    }
                    tile++;
                }
            }
            // For each combo isComboAt reports, seedRunCellCount is added to comboCellCount and cellFlags2
            // is summed into comboFlags, so a cell covered by two combos is still removed once.
            // The pass repeats after settleGems until comboCellCount stays 0.
            do {
                for (int i = 0; i < 56; i++) {
                    comboFlags[i] = 0;
                }
                comboCellCount = 0;

                for (int y = 0; y < boardHeight; y++) {
                    for (int x = 0; x < boardWidth; x++) {
                        // Cells already marked in comboFlags are skipped as starting points for
                        // another combo check.
                        if (comboFlags[x + (y << 3)] == 0 && isComboAt(x, y)) {
                            comboCellCount += seedRunCellCount;
                            for (int j = 0; j < 56; j++) {
                                comboFlags[j] += cellFlags2[j];
                            }
                        }
                    }
                }
                // Removed cells are uncounted in colorCounts and set to 25 before settleGems runs.
                for (int i = 0; i < 56; i++) {
                    if (comboFlags[i] != 0) {
                        colorCounts[board[i]]--;
                        board[i] = 25;
                    }
                }

                settleGems();
            } while (comboCellCount != 0);
            countPossibleMoves();

        } while (possibleMoveScore == 0);
        // Every cell, playable or not, gets its grid position as both its current and its target
        // position, so nothing is in motion after filling.
        for (int y = 0; y < 7; y++) {
            for (int x = 0; x < 8; x++) {
                int index = x + (y << 3);
                cellX[index] = columnX[x];
                cellY[index] = rowY[y];
                targetOffsetX[index] = columnX[x];
                targetOffsetY[index] = rowY[y];
            }
        }
        for (int i = 0; i < 56; i++) {
            drawnCellValues[i] = board[i];
            cellDirty[i] = 2;
            fallDelayArr[i] = 0;

            // While screenState is 17, the per-cell charges and hit counts are kept.
            if (screenState != 17) {
                cellCharges[i] = 1;
                cellHits[i] = 0;
            }
        }
        // chargesCleared is kept only in mode 2 while screenState is 17.
        if (gameMode != 2 || screenState != 17) {
            chargesCleared = 0;
        }
        possibleMovesCounted = false;
        possibleMoveScore = 0;
    }

    /**
     * Called once per tick. Phase 0 runs the tile entry until it returns false. The counter then
     * counts up on later calls, shows the mode's message at 5 and switches to mode 20 at 6.
     */
    private static void showLevelMessage() {

        if (stepCounter == 0) {

            // Follows startGame's choice: levels up to 4 drop tiles from above, and later levels
            // move them from the swapped layout positions.
            if (levelIndex <= 4) {
                if (!slideTiles(15)) {
                    stepCounter = 1;
                    return;
                }
            } else {
                if (!easeTiles(2)) {
                    stepCounter = 1;
                    return;
                }
            }
        } else {
            stepCounter++;

            if (stepCounter == 5) {
                int messageId = -1;
                int subtitleId = -1;

                switch (gameMode) {
                    case 0:
                        // Mode 0 shows a title only in career mode or on level 0. When messageId stays
                        // -1, no message screen opens, but the switch to mode 20 still happens at
                        // step 6.
                        if (careerMode || levelIndex == 0) {
                            messageId = 139;
                        }
                        subtitleId = 8;
                        break;
                    case 1:
                        if (careerMode) {
                            messageId = 141;
                            subtitleId = 9;
                        } else {
                            messageId = 140;
                            subtitleId = 13;
                        }
                        break;
                    case 2:
                        messageId = 146;
                        subtitleId = 10;
                        break;
                    case 3:
                        messageId = 145;
                        subtitleId = 11;
                        break;
                    case 4:
                        if (careerMode) {
                            messageId = 143;
                        }
                        subtitleId = 12;
                        break;
                    case 5:
                        if (careerMode) {
                            messageId = 148;
                        } else {
                            messageId = 147;
                        }
                        subtitleId = 14;
                        break;
                    case 8:
                        messageId = 142;
                        subtitleId = 15;
                        break;
                    case 9:
                        messageId = 144;
                        subtitleId = 16;
                }

                if (messageId != -1) {
                    startScreen(1);

                    String str = getString(messageId);

                    // '*' in the text is replaced by the level's number
                    if (careerMode && gameMode == 1) {
                        // The inserted value here is targetScore; at levelIndex 2 the '*' becomes
                        // 1000. Only the first '*' is replaced.
                        int pos = str.indexOf('*');
                        str = str.substring(0, pos) + targetScore + str.substring(pos + 1);
                    }
                    if (gameMode == 3) {
                        // Mode 3 tints text color slot [3][1] with the target kind's palette entry
                        // and inserts targetKindGoal, the number of that kind to clear.
                        textRenderer.colorTable[3][1] = colorPalette[targetKind];
                        int pos = str.indexOf('*');
                        str = str.substring(0, pos) + targetKindGoal + str.substring(pos + 1);
                        bandTile = targetKind;
                    }
                    setMessageText(str);
                    setSubtitle(getString(subtitleId));
                    setColorBand(-2389082, -4037499);
                    measureBandHeight();
                }
            }

            // One tick after the message, play begins in mode 20 and the counter is free for the
            // next phase.
            if (stepCounter == 6) {
                setScreenState(20);
                stepCounter = 0;
                playSound(31);
            }
        }
    }

    /**
     * On the first tick, creates the sprites[19] overlay centered at 64, 78. A key press moves it
     * forward, and once activeSpriteCount drops to zero the mode returns to fallbackState.
     */
    private static void updateIntro() {
        stepCounter++;

        if (stepCounter == 1) {
            SpriteObject effect = new SpriteObject(1, new int[]{0}, sprites[19], 64, 78);
            addOverlay(effect);
            activateOverlay(effect);
        }
        // a key press skips the intro animation to its last frames
        if (justPressedKeys != 0) {
            for (int i = 0; i < effectCount; i++) {
                if (effects[i] != null && effects[i].type == 1 && effects[i].animSet == sprites[19]) {
                    // This is two frames before the end of sequence 0. Overlays already past it
                    // are left alone, so repeated presses never move one backwards.
                    int maxFrame = effects[i].animSet.getFrameCount(0) - 2;

                    if (effects[i].frameIndex < maxFrame) {
                        effects[i].frameIndex = maxFrame;
                    }
                }
            }
        }
        // Waits for every active sprite, not only this overlay, before leaving.
        if (activeSpriteCount == 0) {
            setScreenState(fallbackState);
            stepCounter = 0;
        }
    }

    private static void drawFrame(Graphics g) {

        // Changed cells are redrawn into screenGraphics first. backBufferDirty is then cleared, so
        // later frames skip that work until cells are marked again.
        if (backBufferDirty != 0) {
            redrawChangedCells(screenGraphics);
        }
        drawHud();
        backBufferDirty = 0;

        g.drawImage(backgroundImage, 0, 0, 0);
        drawCells(g);

        // Half-height of the black band around y 78: 8 per step, capped at 17. Step 1 covers y 70
        // to 85, and step 3 covers y 61 to 94.
        int openAmount = 8 * stepCounter;

        if (openAmount > 17) {
            openAmount = 17;
        }
        g.setColor(0);
        g.fillRect(0, 78 - openAmount, 128, 2 * openAmount);
        // Once the band is at least 2 pixels on each side, an edge line is drawn just inside each
        // side of it.
        if (openAmount >= 2) {
            g.setColor(-601386);
            g.drawLine(0, 78 - openAmount + 1, 128, 78 - openAmount + 1);
            g.drawLine(0, 78 + openAmount - 2, 128, 78 + openAmount - 2);
        }
        paintOverlays(g);
    }

    /**
     * When screenState is 35, the level is rebuilt through setupCardBoard and the state goes to mode
     * 19, as at the end of startGame. Any other state starts a full new game.
     */
    private static void restartCurrentGame() {
        switch (screenState) {
            case 35:
                setupCardBoard();
                fallbackState = screenState;
                setScreenState(19);
                break;
            default:
                startGame();
        }
    }

    /**
     * Raises the stamp only while animating. When not animating, every cell cleared in a sweep
     * gets the same sweepStamp.
     */
    private static void advanceStep() {

        if (!animating) {
            return;
        }
        sweepStamp++;
    }

    /**
     * Counts one cleared tile by its low-byte kind. Kinds 6 and above return right after the mode
     * 3 check, so they change no counters.
     */
    private static void scoreTile(int index) {
        int kind = (board[index]) & 255;

        if (gameMode == 3 && kind == targetKind) {
            int px = boardOffsetX + cellX[index] + 7;
            int py = boardOffsetY + cellY[index] + 7;
            // The flying sprite starts 7 pixels in from the cell's corner, offset by the board
            // origin, with 118 and 7 passed as its further arguments.
            addOverlay(new SpriteObject(1, sprites[31 + kind], 0, px, py, 118, 7));
        }

        if (kind >= 6) {
            return;
        }
        chainCount++;
        roundGemsCleared++;
        totalGemsCleared++;
        kindCleared[kind]++;
        kindClearedTotal[kind]++;

        if (gameMode == 8) {
            pendingValue++;
        } else if (gameMode == 3 && kind == targetKind && kindCleared[targetKind] >= targetKindGoal) {
            goalReached = true;
        }
        // Testing for equality rather than >= sets the bit once, on the 5000th tile of that kind.
        if (kindClearedTotal[kind] == ACHIEVEMENT_THRESHOLD) {
            pendingGemMedals |= 1 << kind;
        }
    }

    // Clears a whole row (horizontal) or column; a tile with bit 0x1000 set also clears its crossing line.
    private static void blastLine(int startX, int startY, boolean horizontal, int clearDelay) {
        // Each sweep counts as one event. It adds 5 energy, capped at energyMax, when autoCharge
        // is on, and outside mode 8 adds 5 times multiplier to pendingValue. Chained crossing
        // sweeps repeat all of this.
        lineBlastCount++;

        if (autoCharge) {
            energy += 5;

            if (energy > energyMax) {
                energy = energyMax;
            }
        }

        if (gameMode != 8) {
            pendingValue += 5 * multiplier;
        }

        if (horizontal) {
            // The touched span becomes the whole row.
            clearedMinX = 0;
            clearedMaxX = boardWidth - 1;

            for (int x = 0; x < boardWidth; x++) {
                int index = x + (startY << 3);

                if (board[index] == 25 || isHole(board[index])) {
                    continue;
                }

                // A cell is scored only the first time a sweep reaches it, while its cooldown is
                // still 0.
                if (cellCooldowns[index] == 0) {
                    scoreTile(index);
                }

                // Keeps the smallest clearDelay. A cell reached first by a chain at 6 and then
                // directly at 1 ends at 1.
                if (cellDelays[index] == 0 || cellDelays[index] > clearDelay) {
                    cellDelays[index] = (byte) clearDelay;
                }

                // The stamp is written when unset or when larger than the current sweepStamp. Only
                // then is the cell marked, 2 for horizontal and 1 for vertical, and allowed to
                // chain, which limits repeated chaining from the same cell.
                if (cellCooldowns[index] == 0 || cellCooldowns[index] > sweepStamp) {
                    cellCooldowns[index] = sweepStamp;
                    advanceStep();
                    cellFlags2[index] = 2;

                    if ((board[index] & 4096) != 0) {
                        // The crossing column is swept with clearDelay raised by 5, so each level
                        // of chaining adds 5: 1, 6, 11.
                        blastLine(x, startY, false, clearDelay + 5);
                    }
                }
            }
        } else {
            // Mirror of the horizontal sweep over column startX; it marks cells with 1 and chains
            // into rows.
            clearedMinY = 0;
            clearedMaxY = boardHeight - 1;

            for (int y = 0; y < boardHeight; y++) {
                int index = startX + (y << 3);

                if (board[index] == 25 || isHole(board[index])) {
                    continue;
                }

                if (cellCooldowns[index] == 0) {
                    scoreTile(index);
                }

                if (cellDelays[index] == 0 || cellDelays[index] > clearDelay) {
                    cellDelays[index] = (byte) clearDelay;
                }

                if (cellCooldowns[index] == 0 || cellCooldowns[index] > sweepStamp) {
                    cellCooldowns[index] = sweepStamp;
                    advanceStep();
                    cellFlags2[index] = 1;

                    if ((board[index] & 4096) != 0) {
                        blastLine(startX, y, true, clearDelay + 5);
                    }
                }
            }
        }
    }

    /**
     * Clears one cell that is already marked in cellFlags2, still unstamped and not a hole. It
     * scores the cell and widens the touched bounds.
     */
    private static void clearTile(int index) {
        if (cellFlags2[index] != 0 && cellCooldowns[index] == 0 && !isHole(board[index])) {
            int x = index & 7;
            int y = index >> 3;

            // A cell cleared directly defaults to delay 1 unless a sweep has already set one.
            if (cellDelays[index] == 0) {
                cellDelays[index] = 1;
            }
            // The stamp is written before the row sweep below. When it is nonzero, that sweep
            // skips scoring this cell, and the scoreTile call after it counts the cell once.
            cellCooldowns[index] = sweepStamp;
            advanceStep();

            if ((board[index] & 4096) != 0) {
                blastLine(x, y, true, 5);
            }
            scoreTile(index);

            // The bounds grow to include the cell, with clearedMaxX/Y kept one past it; x 3
            // raises clearedMaxX to at least 4.
            if (x < clearedMinX) {
                clearedMinX = x;
            }
            if (x + 1 > clearedMaxX) {
                clearedMaxX = x + 1;
            }
            if (y < clearedMinY) {
                clearedMinY = y;
            }
            if (y + 1 > clearedMaxY) {
                clearedMaxY = y + 1;
            }
        }
    }

    /**
     * Multiplies pickupMultiplier by amount and shows frame amount - 2 of sprites[30]. For example,
     * amount 3 triples it and shows frame 1, and amount must be at least 2 for the frame to be
     * nonnegative.
     */
    private static void applyMultiplier(int amount, int x, int y) {
        playSound(5);
        pickupMultiplier *= amount;
        addOverlay(new SpriteObject(1, new int[]{amount - 2}, sprites[30], x, y));
    }

    /**
     * Adds points to roundScore and shows them in a type 2 popup added with 100 as the overlay
     * argument. Zero or negative points do nothing at all.
     */
    private static void addPointsPopup(int points, int x, int y) {
        if (points <= 0) {
            return;
        }
        addOverlayAt(new SpriteObject(2, new int[]{points, 0}, effectSheet, x, y), 100);
        roundScore += points;
    }

  /*
   * Runs a canvas's pop-up message and menu screens, keeps an ordered list of sprite overlays, and
   * saves and loads progress in the device record store, all through static fields shared by every
   * method. A screen is opened with initScreen or startScreen, given a title or a list of pages,
   * sized with measureBandHeight and given enter and exit motions with setSlide. After that,
   * updateTransition runs once per tick and drawMessageBand once per frame, until endTransition sets
   * bandView back to -1. Overlays are inserted in priority order, updated and culled by
   * removeDeadOverlays, and painted in that order. persistState writes or reads every saved field in
   * one fixed byte layout.
   */
// Menu and text layout, transitions, sprite overlays, and saving and loading of game records


    /**
     * Resets every per-screen setting to its default: no icons, centred text, the INSTANT motion
     * both ways, an empty title and the band resting at y 78. bandFullHeight is zeroed before
     * setSlide, so the band begins with no height. Callers are expected to set text and size
     * afterwards.
     */
    private static void initScreen(int view) {
        saveOnClose = false;
        phase      = PHASE_SHOWING;
        bandView  = view;
        phaseTick  = 0;
        portraitKind   = -1;
        portraitOnLeft = true;
        overlaysRunUnderBand    = false;

        bandFullHeight = 0;
        homeY = slideY = 78;

        setSlide(TR_INSTANT, TR_INSTANT);

        title    = "";
        subtitle = null;

        // Only views 1 and 2, the ones closed by a key, get the footer string 102.
        if (view != 1 && view != 2) {
            footer = null;
        } else {
            footer = getString(102);
        }

        bandTile = -1;
        bonusIcon   = -1;

        textAlign  = 3;

        // Band colours carry a high byte, but MIDP's Graphics.setColor ignores it, so only the low
        // 24 bits matter.
        colorBottom = colorTop = 0xffff66aa;

        itemDelay  = 0;
        textLayout = null;

        resetInput(0);
    }

    /**
     * Same as initScreen but leaves overlaysRunUnderBand true, since initScreen always clears it.
     */
    private static void startScreen(int view) {
        initScreen(view);
        overlaysRunUnderBand = true;
    }

    private static void setColorBand(int top, int bottom) {
        colorTop    = top;
        colorBottom = bottom;
    }

    /**
     * Sets both the countdown and its reload value. Views 3 and 4 close the page or advance when
     * the countdown reaches zero.
     */
    private static void setItemDelay(int ticks) {
        itemDelay = itemDelayReset = ticks;
        resetInput(0);
    }

    private static void setMessageText(String text) {
        title = text;
    }

    private static void setItems(String[] lines) {
        items     = lines;
        itemIndex = 0;
    }

    /**
     * Wraps the current page (views 2 and 4) or the title into the text width and caches the
     * result in textLayout. The width starts at 126 and loses iconColumnWidth once for a side or tile
     * icon, and once more for a bonus icon, so computeLayout must have set iconColumnWidth first.
     */
    private static void layoutText() {
        int width = 126;

        if (portraitKind != -1 || bandTile != -1) {
            width -= iconColumnWidth;
        }

        if (bonusIcon != -1) {
            width -= iconColumnWidth;
        }

        if (bandView == 4 || bandView == 2) {
            textLayout = textRenderer.wrapText(items[itemIndex], width);
        } else {
            textLayout = textRenderer.wrapText(title, width);
        }
    }

    // Works out icon space, alignment and band heights from the current screen settings
    private static void computeLayout() {
        iconColumnWidth = 0;
        if (bandTile != -1) {
            iconColumnWidth = 28;
        }
        if (bonusIcon != -1) {
            iconColumnWidth = 60;
            textAlign  = 6;
        }

        if (portraitKind == -1) {
            topStripHeight = 12;
        } else {
            if (portraitOnLeft) {
                textAlign = 6;
            } else {
                textAlign = 10;
            }
            topStripHeight = 20;

            // portraitKind values outside 0 to 3 leave iconIndex unchanged.
            switch (portraitKind) {
                case 0:
                    iconIndex = 3;
                    break;
                case 1:
                    iconIndex = 4;
                    break;
                case 2:
                    iconIndex = 5;
                    break;
                case 3:
                    iconIndex = 3;
                    break;
            }

            iconColumnWidth = portraitOnLeft ? 54 : 59;
        }

        bottomStripHeight = 12;
    }

    /**
     * Sets bandFullHeight to the tallest wrapped text plus the top strip (topStripHeight), bottom strip
     * (bottomStripHeight) and 16 pixels of border. In paged views every item is measured, so the band
     * keeps one height from page to page. Example: line height 10, 3 lines, no side icon gives 9 +
     * 30 + 12 + 12 + 16 = 79. setSlide copies bandFullHeight into currentBandHeight, so this must run before
     * setSlide for any kind other than INSTANT.
     */
    private static void measureBandHeight() {
        computeLayout();
        bandFullHeight = 0;

        int height;
        textRenderer.lineSpacing = 1;

        if (bandView == 4 || bandView == 2) {
            int width = 126;
            if (portraitKind != -1 || bandTile != -1) {
                width = 126 - iconColumnWidth;
            }

            if (bonusIcon != -1) {
                width -= iconColumnWidth;
            }

            int i = 0;
            do {
                if (i >= items.length) {
                    break;
                }

                // Only the line count is used from this call, read from wrapLines[0] afterwards
                // and masked to 0..255.
                textRenderer.wrapText(items[i], width);
                height = textRenderer.moduleHeights[0] * 0 +
                        (textRenderer.moduleHeights[0] - 1) * 1 +
                        textRenderer.moduleHeights[0] * (textRenderer.wrapLines[0] & 255) +
                        topStripHeight + bottomStripHeight + 8 + 8;

                if (height > bandFullHeight) {
                    bandFullHeight = height;
                }

                i++;
            } while (true);
        } else {
            layoutText();
            height = textRenderer.moduleHeights[0] * 0 +
                    (textRenderer.moduleHeights[0] - 1) * 1 +
                    textRenderer.moduleHeights[0] * (textRenderer.wrapLines[0] & 255) +
                    topStripHeight + bottomStripHeight + 8 + 8;

            if (height > bandFullHeight) {
                bandFullHeight = height;
            }
        }
    }

    private static void setSubtitle(String text) {
        subtitle = text;
    }

    /**
     * Places the band at its starting point for the entering motion and stores the exit kind for
     * later. INSTANT starts 4 pixels tall and doubles, with portraitOffsetX at -64 for the icon ramp.
     * PUSH kinds start 128 pixels off to one side. CENTERED kinds start above the band's rest
     * position (-74) or below it (223).
     */
    private static void setSlide(int kindIn, int kindOut) {
        slideOffsetX  = 0;
        portraitOffsetX    = 0;

        switch (transitionKind = kindIn) {
            case TR_INSTANT:
                currentBandHeight       = 4;
                slideOffsetX = 0;
                portraitOffsetX   = -64;
                slideY       = homeY;
                break;
            case TR_PUSH_NEXT:
                slideOffsetX = -128;
                portraitOffsetX   = slideOffsetX;
                slideY       = homeY;
                currentBandHeight       = bandFullHeight;
                break;
            case TR_PUSH_PREV:
                slideOffsetX = 128;
                portraitOffsetX   = slideOffsetX;
                currentBandHeight       = bandFullHeight;
                break;
            case TR_CENTERED_NEXT:
                currentBandHeight = bandFullHeight;
                slideY = -74;
                break;
            case TR_CENTERED_PREV:
                slideY = 223;
                currentBandHeight = bandFullHeight;
                break;
            case TR_STEADY:
                slideY = homeY;
                currentBandHeight = bandFullHeight;
                break;
        }

        transitionKindOut = kindOut;
    }

    /**
     * Advances the open screen by one tick. Entering motions end in the waiting phase, and exit
     * motions end in endTransition. phaseTick is reset on every phase change, so it counts ticks
     * within the current phase.
     */
    private static void updateTransition() {
        phaseTick++;

        switch (phase) {
            case PHASE_SHOWING:           // ---- slide in -------------------------------
                // The first tick of the showing phase refreshes layout and wrapping, so text set
                // after initScreen is picked up.
                if (phaseTick == 1) {
                    computeLayout();
                    layoutText();
                }

                switch (transitionKind) {
                    case TR_INSTANT:
                        // Doubling from 4 toward bandFullHeight 70 gives 8, 16, 32, 64, 128, which is
                        // clamped to 70 on the fifth tick. With an icon, portraitOffsetX then climbs
                        // -64, -32, 0 before waiting begins.
                        currentBandHeight *= 2;
                        if (currentBandHeight >= bandFullHeight) {
                            currentBandHeight = bandFullHeight;

                            portraitOffsetX += 32;
                            if (portraitOffsetX >= 0 || portraitKind == -1) {
                                portraitOffsetX = 0;
                                phaseTick  = 0;
                                phase      = PHASE_WAITING;
                            }
                        }
                        break;

                    case TR_PUSH_NEXT:
                        // From -128, nine steps of 15 pass zero (-128 + 135 = 7), which is clamped
                        // to 0. The band enters from the left.
                        slideOffsetX += 15;
                        if (slideOffsetX >= 0) {
                            slideOffsetX = 0;
                            phaseTick    = 0;
                            phase        = PHASE_WAITING;
                        }
                        break;

                    case TR_PUSH_PREV:
                        slideOffsetX -= 15;
                        if (slideOffsetX <= 0) {
                            slideOffsetX = 0;
                            phaseTick    = 0;
                            phase        = PHASE_WAITING;
                        }
                        break;

                    case TR_CENTERED_NEXT:
                        // From -74, eleven steps reach 91, which is clamped to homeY 78.
                        slideY += 15;
                        if (slideY >= homeY) {
                            slideY    = homeY;
                            phaseTick = 0;
                            phase     = PHASE_WAITING;
                        }
                        break;

                    case TR_CENTERED_PREV:
                        slideY -= 15;
                        if (slideY <= homeY) {
                            slideY    = homeY;
                            phaseTick = 0;
                            phase     = PHASE_WAITING;
                        }
                        break;

                    case TR_STEADY:
                        phaseTick = 0;
                        phase     = PHASE_WAITING;
                        break;
                }
                break;
            case PHASE_WAITING:           // ---- waiting for input ----------------------
                switch (bandView) {
                    case 1:               // single page, closed by a key
                        if (justPressedKeys != 0) {
                            phaseTick = 0;
                            phase     = PHASE_ENDING;
                        }
                        break;

                    case 2:               // pages advanced by a key
                        if (justPressedKeys != 0) {
                            textLayout = null;

                            // Past the last page, the index is stepped back so items[itemIndex]
                            // stays valid while the band leaves.
                            if (++itemIndex == items.length) {
                                itemIndex--;
                                phaseTick = 0;
                                phase     = PHASE_ENDING;
                            }
                        }
                        break;

                    case 3:               // single page, closed by a key or timeout
                        // The countdown only runs in views 3 and 4, and a key press ends the page
                        // at once. A set saveOnClose makes closing this view write the save record.
                        if (--itemDelay <= 0 || justPressedKeys != 0) {
                            phaseTick = 0;
                            phase     = PHASE_ENDING;

                            if (saveOnClose) {
                                persistState(true);
                            }
                        }
                        break;

                    case 4:               // pages advanced by a key or timeout
                        if (--itemDelay <= 0 || justPressedKeys != 0) {
                            // The countdown reloads for each new page, and clearing textLayout
                            // forces the next page to be rewrapped.
                            itemDelay  = itemDelayReset;
                            textLayout = null;

                            if (++itemIndex == items.length) {
                                itemIndex--;
                                phaseTick = 0;
                                phase     = PHASE_ENDING;
                            }
                        }
                        break;
                }
                break;
            case PHASE_ENDING:           // ---- slide out ------------------------------
                switch (transitionKindOut) {
                    case TR_INSTANT:
                        // The icon's portraitOffsetX first drops by 32 per tick to -64, and only then
                        // does the height halve. For example 70 gives 35, 17, 8, 4, 2, and the
                        // screen ends at 2.
                        if (portraitKind == -1 || portraitOffsetX <= -64) {
                            currentBandHeight /= 2;
                            if (currentBandHeight < 4) {
                                endTransition();
                            }
                            break;
                        }

                        portraitOffsetX -= 32;
                        break;

                    case TR_PUSH_NEXT:
                        // PUSH_NEXT leaves by continuing to the right until fully off the
                        // 128-pixel width, so it enters and exits in the same direction.
                        slideOffsetX += 15;
                        if (slideOffsetX >= 128) {
                            endTransition();
                        }
                        break;

                    case TR_PUSH_PREV:
                        slideOffsetX -= 15;
                        if (slideOffsetX <= -128) {
                            endTransition();
                        }
                        break;

                    case TR_CENTERED_NEXT:
                        slideY += 15;
                        if (slideY >= 223) {
                            endTransition();
                        }
                        break;

                    case TR_CENTERED_PREV:
                        slideY -= 15;
                        if (slideY <= -74) {
                            endTransition();
                        }
                        break;

                    case TR_STEADY:
                        endTransition();
                        break;
                }
                break;
        }
    }

    /**
     * Draws a 128-wide band of the given height centred on y. It has a colorTop edge line and top
     * strip, a colorBottom edge line and bottom strip, a white line inside each edge and a white
     * middle fill. The middle is white because the last setColor call chose white. Example from
     * drawLoadingBand, y 74, height 64, strips 12: top line at 42, top strip 44 to 55, middle 56 to
     * 91, bottom strip 92 to 103, bottom line at 105.
     */
    private static void drawBand(Graphics g, int x, int y, int topFill, int bottomFill, int height) {
        int half = height / 2;

        g.setColor(colorTop);
        g.drawLine( x,         y - half,              x + 128,       y - half);
        if (topFill > 0) {
            g.fillRect(x,      y - half + 2,          128,           topFill);
        }

        g.setColor(colorBottom);
        g.drawLine(x,          y + height - half - 1, x + 128,       y + height - half - 1);
        if (bottomFill > 0) {
            g.fillRect(x,      y + height - half - 2 - bottomFill, 128, bottomFill);
        }

        g.setColor(0xffffff);
        g.drawLine(x,          y - half + 1,          x + 128,       y - half + 1);
        g.drawLine(x,          y + height - half - 2, x + 128,       y + height - half - 2);

        // Four rows go to the two edge lines and the two white lines. A band too short for its
        // strips skips the middle fill.
        int fillLeft = height - topFill - bottomFill - 4;
        if (fillLeft > 0) {
            g.fillRect(x, y - half + 2 + topFill, 128, fillLeft);
        }
    }

    /**
     * Draws a fixed pink band at the band's rest height with string 115 centred. Its colours are
     * left in colorTop and colorBottom afterwards.
     */
    private static void drawLoadingBand() {
        setColorBand(0xffdb8ba6, 0xffdb8ba6);

        drawBand(screenGraphics, 0, 74, 12, 12, 64);

        textRenderer.setPalette(11);
        textRenderer.drawString(screenGraphics, getString(115), 64, 74, 3);
    }

    /**
     * Paints the band at its current motion state, its text clipped to the white middle, the
     * subtitle in the top strip, a blinking footer in the bottom strip, and then the icons.
     */
    private static void drawMessageBand(Graphics g) {
        int half = currentBandHeight / 2;

        // Each strip is capped at half the current height minus the 2 edge rows, so a growing band
        // shows shrunken strips instead of overlapping ones.
        int topFill = half - 2;
        if (topFill > topStripHeight) {
            topFill = topStripHeight;
        }

        int bottomFill = half - 2;
        if (bottomFill > bottomStripHeight) {
            bottomFill = bottomStripHeight;
        }

        int midHeight = currentBandHeight - topFill - bottomFill - 4;
        drawBand(g, slideOffsetX, slideY, topFill, bottomFill, currentBandHeight);

        int width  = 126;
        if (portraitKind != -1 || bandTile != -1) {
            width -= iconColumnWidth;
        }

        if (bonusIcon != -1) {
            width -= iconColumnWidth;
        }

        // Bit 4 (left) places text just past the icon space, bit 8 (right) ends it before the
        // icon, and otherwise it is centred in the text width.
        int textX;
        if ((textAlign & 4) != 0) {
            textX = slideOffsetX + 126 - width;
        } else if ((textAlign & 8) != 0) {
            textX = slideOffsetX + width;
        } else {
            textX = slideOffsetX + width / 2;
        }

        int subX = textX;
        if (portraitKind == -1) {
            if ((textAlign & 4) == 0) {
                subX = slideOffsetX + 128 / 2;
            }
        }

        if (bandTile != -1) {
            textX += iconColumnWidth;
        }

        textRenderer.setPalette(10);

        if (midHeight > 0) {
            String text;
            if (bandView == 4 || bandView == 2) {
                text = items[itemIndex];
                if (textLayout == null) {
                    layoutText();
                }
            } else {
                text = title;
            }

            // The text clip matches drawBand's middle fill, so wrapped lines never spill onto the
            // strips or edges.
            g.setClip(slideOffsetX, slideY - half + 2 + topFill, 128, midHeight);
            textRenderer.lineSpacing = 1;
            textRenderer.drawWrapped(g, text, textLayout, textX,
                    slideY + (topFill - bottomFill) / 2, 0, -1, textAlign);

            if (bandTile != -1) {
                drawTile(g, bandTile, iconColumnWidth / 2, slideY, false);
                drawTileOverlay(g, bandTile, iconColumnWidth / 2, slideY);
            }
        }

        if (subtitle != null) {
            g.setClip(0, slideY - half + 2, 128, topFill);
            textRenderer.setPalette(0);
            textRenderer.drawString(g, subtitle, subX, slideY - half + 2 + topFill / 2, textAlign);
        }

        // frameCounter % 4 < 2 shows the footer on two frames out of every four.
        if (footer != null && frameCounter % 4 < 2) {
            g.setClip(slideOffsetX, slideY + half - 2 - bottomFill, 128, bottomFill);
            textRenderer.setPalette(0);

            if (portraitOnLeft || portraitKind == -1) {
                textRenderer.drawString(g, footer, subX, slideY + (currentBandHeight - bottomFill) / 2 - 2, textAlign);
            } else {
                textRenderer.drawString(g, footer, subX / 2, slideY + half - 2 - bottomFill / 2, 3);
            }
        }

        // The clip is widened back to 128 by 149 before the icons, which may sit outside the
        // band's middle.
        g.setClip(0, 0, 128, 149);

        if (portraitKind != -1) {
            // The side icon's x follows portraitOffsetX, so on the left it moves from -64 to 0 as the
            // INSTANT ramp runs. On the right it is mirrored from 128.
            sprites[iconIndex].drawFrame(g, 0, portraitOnLeft ? portraitOffsetX : 128 - portraitOffsetX, slideY + bandFullHeight / 2 - 2, 0, 0, 0);
        }

        // Bonus icons appear only while the screen is waiting, not during the motions.
        if (bonusIcon != -1 && phase == PHASE_WAITING) {
            if (bonusIcon == 1000) {
                sprites[14].drawFrame(g, 0, iconColumnWidth / 2, slideY, 0, 0, 0);
            } else {
                sprites[12].drawFrame(g, bonusIcon, iconColumnWidth / 2, slideY, 0, 0, 0);
            }
        }
    }

    /**
     * Closing sets bandView to -1, so isBandOpen turns false and paintOverlays goes back to its
     * cursor layering.
     */
    private static void endTransition() {
        bandView = -1;
        resetInput(0);
    }

    private static boolean isBandOpen() {
        return bandView != -1;
    }

    private static void addOverlay(SpriteObject obj) {
        addOverlayAt(obj, 0);
    }

    /**
     * Insertion sort by priority, stored in obj.priority. The scan stops at the first equal or lower
     * priority, so equal priorities keep arrival order. Example: priorities [0, 10, 60] and a new
     * 50 moves 60 to slot 3 and puts the object in slot 2.
     */
    private static void addOverlayAt(SpriteObject obj, int priority) {
        if (effectCount == MAX_OVERLAYS) {
            System.out.println("Too many overlays!");
            return;
        }

        obj.priority = priority;
        int insertAt = effectCount;
        while (insertAt > 0 && effects[insertAt - 1].priority > priority) {
            insertAt--;
        }

        for (int i = effectCount; i > insertAt; i--) {
            effects[i] = effects[i - 1];
        }
        effects[insertAt] = obj;
        effectCount++;
    }

    /**
     * activateOverlay and deactivateOverlay only change activeSpriteCount when the flag actually
     * flips, so repeated calls do not miscount.
     */
    private static void activateOverlay(SpriteObject obj) {
        if (!obj.active) {
            obj.active = true;
            activeSpriteCount++;
        }
    }

    public static void deactivateOverlay(SpriteObject obj) {
        if (obj.active) {
            obj.active = false;
            activeSpriteCount--;
        }
    }

    /**
     * Objects with type 0 count as dead and are dropped, along with their share of
     * activeSpriteCount. Every other object gets one update call per pass.
     */
    private static void removeDeadOverlays() {
        int deadCount = 0;
        for (int i = 0; i < effectCount; i++) {
            SpriteObject obj = effects[i];
            if (obj.type == 0) {
                if (obj.active) {
                    activeSpriteCount--;
                }
                effects[i] = null;
                deadCount++;
            } else {
                obj.update();
            }
        }

        // compact the array (remove nulls)
        if (deadCount > 0) {
            // Each null slot is filled from the next non-null slot after it, found by j, so
            // survivors keep their relative order and the priority sort holds. Example: [A, null,
            // null, B] becomes [A, B] and effectCount drops by 2.
            int j = 0;
            for (int i = 0; i < effectCount; i++) {
                if (effects[i] != null) {
                    continue;
                }
                if (j <= i) {
                    j = i + 1;
                }
                while (j < effectCount && effects[j] == null) {
                    j++;
                }
                if (j == effectCount) {
                    break;
                }
                effects[i] = effects[j];
                effects[j] = null;
            }
            effectCount -= deadCount;
        }
    }

    /**
     * Relies on effects being sorted by priority, so the first loop stops at the first overlay above
     * the ceiling.
     */
    private static void paintOverlays(Graphics g) {
        if (cursorShown && !paused && !isBandOpen()) {
            // paint objects with priority <= 50
            int i = 0;
            while (i < effectCount && effects[i].priority <= OVERLAY_GAME_CEILING) {
                effects[i].paint(g);
                i++;
            }
            // cursor is drawn between layers
            drawCursor(g);
            // paint remaining objects
            while (i < effectCount) {
                effects[i].paint(g);
                i++;
            }
        } else {
            // otherwise just paint everything in order
            for (int i = 0; i < effectCount; i++) {
                effects[i].paint(g);
            }
        }
    }

    /**
     * Empties the list and resets both active counters without calling deactivateOverlay on each
     * object.
     */
    private static void clearOverlays() {
        for (int i = 0; i < effectCount; i++) {
            effects[i] = null;
        }
        activeSpriteCount = 0;
        hintWobbleTicks    = 0;
        effectCount       = 0;
    }

// ========================================================================
    // SERIALIZATION HELPERS
    // ========================================================================

    /** Writes a 32-bit little-endian integer into a byte array. */
    private static int writeInt(byte[] dst, int pos, int value) {
        // Little-endian order. Example: 300 (0x12C) is written as 0x2C, 0x01, 0x00, 0x00. The
        // returned position is always pos + 4.
        dst[pos++] = (byte)( value         & 0xFF);
        dst[pos++] = (byte)((value >>> 8)  & 0xFF);
        dst[pos++] = (byte)((value >>> 16) & 0xFF);
        dst[pos++] = (byte)((value >>> 24) & 0xFF);
        return pos;
    }

    /** Reads a 32-bit little-endian integer from a byte array. */
    private static int readInt(byte[] src, int pos) {
        // Masking each byte with 0xFF stops sign extension, so a byte 0xFF adds 255, not -1. The
        // caller advances its own position by 4, since only the value is returned.
        return  (src[pos++] & 0xFF)
                | ((src[pos++] & 0xFF) <<  8)
                | ((src[pos++] & 0xFF) << 16)
                | ((src[pos]   & 0xFF) << 24);
    }

    /**
     * Saves or loads the entire game state to RMS.
     *
     * @param save  {@code true} = write current state; {@code false} = read back.
     */
    private static void persistState(boolean save) {
        RecordStore    store      = null;
        RecordEnumeration recEnum = null;

        try {
            System.out.println("Try to open...");
            // The second argument creates the store if it does not yet exist, so saving works on
            // first run.
            store   = RecordStore.openRecordStore(recordStoreName, true);

            System.out.println("Enumerate records...");
            recEnum = store.enumerateRecords(null, null, false);

            if (save) {
                // ---- SAVE ----
                System.out.println("#" + frameCounter + " SAVE");
                byte[] data = new byte[recordSize];
                int pos = 0;

                pos = writeInt(data, pos, playTimeSeconds);
                pos = writeInt(data, pos, totalGemsCleared);
                pos = writeInt(data, pos, bestCombos);
                pos = writeInt(data, pos, bestCascade);
                pos = writeInt(data, pos, bestScoreRound);
                pos = writeInt(data, pos, endlessScore);
                // thresholdIndex, the hint values, unlockedCells, markerSlot and the trailing masks are
                // saved as single bytes, so only their low 8 bits survive.
                data[pos++] = (byte) thresholdIndex;
                pos = writeInt(data, pos, bestTime);
                pos = writeInt(data, pos, bestPercent);
                data[pos++] = readingFirstPhrase;
                data[pos++] = readingSecondPhrase;
                data[pos++] = readingThirdPhrase;

                // packed boolean flags + hintMode in bits 2-3
                byte flags = 0;
                if (soundOn)     flags |= 1;
                if (vibrationOn)      flags |= 2;
                // Example: vibrationOn set with hintMode 2 and the other flags clear packs as 2 |
                // (2 << 2) = 0x0A. Loading gives (0x0A >> 2) & 3 = 2.
                flags |= (hintMode & 0x3) << 2;
                if (linksVisited)    flags |= 0x10;
                if (tutorialSeen)  flags |= 0x20;
                data[pos++] = flags;

                pos = writeInt(data, pos, hintsSeenEver);
                pos = writeInt(data, pos, hintsSeenThisGame);
                data[pos++] = unlockedPictures;

                for (int i = 0; i < 6; i++) {
                    pos = writeInt(data, pos, kindClearedTotal[i]);
                }

                pos = writeInt(data, pos, lineBlastCount);
                pos = writeInt(data, pos, colorConversionCount);
                pos = writeInt(data, pos, wildGemUseCount);
                pos = writeInt(data, pos, bestChain);
                pos = writeInt(data, pos, threeCount);
                pos = writeInt(data, pos, fourCount);
                pos = writeInt(data, pos, fiveCount);
                pos = writeInt(data, pos, score);
                data[pos++] = (byte) unlockedCells;
                data[pos++] = (byte) markerSlot;

                // cell data — packed nibbles (done in low, stars in high)
                for (int j = 0; j < 60; j++) {
                    // Example: done 1 and stars 3 pack into 0x31. On load, & 0xF gives 1 and >> 4
                    // gives 3.
                    data[pos++] = (byte)(cellDone[j] + (cellStars[j] << 4));
                }

                for (int i = 0; i < 4; i++) {
                    data[pos++] = bonusGameStates[i];
                }

                for (int i = 0; i < 12; i++) {
                    data[pos++] = rowUnlockBursts[i];
                }

                data[pos++] = (byte) achievedBits;
                data[pos++] = (byte) chapterAwards;
                data[pos++] = (byte) specialAwards;
                data[pos++] = (byte) gemMedals;
                data[pos]   = (byte) languageIndex;

                // write to store
                if (recEnum.hasNextElement()) {
                    store.setRecord(recEnum.nextRecordId(), data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }

                System.out.println("#" + frameCounter + " SAVE OK");

            } else {
                // ---- LOAD ----
                resetGameState();
                loadedOk = true;

                if (recEnum.hasNextElement()) {
                    // Cleared during parsing, so an exception partway through leaves loadedOk
                    // false while the fields read so far are kept.
                    loadedOk = false;
                    System.out.println("#" + frameCounter + " LOAD");
                    byte[] data = store.getRecord(recEnum.nextRecordId());
                    int p = 0;

                    // read in exact order written above
                    playTimeSeconds  = readInt(data, p); p += 4;
                    totalGemsCleared     = readInt(data, p); p += 4;
                    bestCombos      = readInt(data, p); p += 4;
                    bestCascade   = readInt(data, p); p += 4;
                    bestScoreRound  = readInt(data, p); p += 4;
                    endlessScore      = readInt(data, p); p += 4;
                    thresholdIndex = data[p++];
                    bestTime       = readInt(data, p); p += 4;
                    bestPercent    = readInt(data, p); p += 4;
                    readingFirstPhrase          = data[p++];
                    readingSecondPhrase          = data[p++];
                    readingThirdPhrase          = data[p++];

                    byte flags = data[p++];
                    soundOn     = (flags & 0x01) != 0;
                    vibrationOn      = (flags & 0x02) != 0;
                    hintMode    = (flags >> 2) & 0x3;
                    linksVisited    = (flags & 0x10) != 0;
                    tutorialSeen  = (flags & 0x20) != 0;

                    hintsSeenEver   = readInt(data, p); p += 4;
                    hintsSeenThisGame   = readInt(data, p); p += 4;
                    unlockedPictures      = data[p++];

                    for (int i = 0; i < 6; i++) {
                        kindClearedTotal[i] = readInt(data, p); p += 4;
                    }

                    lineBlastCount    = readInt(data, p); p += 4;
                    colorConversionCount    = readInt(data, p); p += 4;
                    wildGemUseCount     = readInt(data, p); p += 4;
                    bestChain     = readInt(data, p); p += 4;
                    threeCount    = readInt(data, p); p += 4;
                    fourCount     = readInt(data, p); p += 4;
                    fiveCount   = readInt(data, p); p += 4;
                    score         = readInt(data, p); p += 4;
                    unlockedCells    = data[p++];
                    markerSlot      = data[p++];

                    for (int j = 0; j < 60; j++) {
                        cellDone[j]  = (byte)(data[p] & 0xF);
                        cellStars[j] = (byte)(data[p++] >> 4);
                    }

                    for (int i = 0; i < 4; i++) {
                        bonusGameStates[i] = data[p++];
                    }

                    for (int i = 0; i < 12; i++) {
                        rowUnlockBursts[i] = data[p++];
                    }

                    achievedBits = data[p++];
                    chapterAwards       = data[p++];
                    specialAwards       = data[p++];
                    gemMedals   = data[p++];
                    languageIndex   = data[p];

                    loadedOk = true;
                    System.out.println("#" + frameCounter + " LOAD OK");
                }
            }

            // Reached only when no exception occurred. The store is closed separately below, so it
            // closes even after a failure.
            recEnum.destroy();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // close store
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        System.gc();
    }


	private static boolean recordCareerResult() {
        boolean wasCompleted = false;
        unlockedSlot = -1;
        unlockedRow = -1;
        unlockedModeId = -1;
        unlockedPicture = -1;
        if (gameMode == 5) {
            wasCompleted = true;
            if (bonusGameStates[levelIndex] == 0) {
                bonusGameStates[levelIndex] = 1;
                if (levelIndex < 3) {
                    unlockedCells += 5;
                    int idx = (unlockedCells / 5) - 1;
                    if (rowUnlockBursts[idx] == 0) rowUnlockBursts[idx] = 1;
                    unlockedSlot = 2  * (levelIndex+1);
                    unlockedPicture = 1 + 2  * levelIndex;
                } else {
                    unlockedPicture = 1 + 2  * levelIndex;
                    gameCompleted = true;
                }
            }
        } else {
            if (earnedStars > cellStars[currentCell]) cellStars[currentCell] = earnedStars;
            if (goalReached && cellDone[currentCell] == 0) {
                cellDone[currentCell] = 1;
                int done = 0;
                for (int i = pageFirstCell; i < pageEndCell; i++) {
                    if (i <= unlockedCells && cellDone[i] == 1) done++;
                }
                if (done == 15) {
                    int tier = currentCell / 15;
                    int bit = 1 << tier;
                    if ((chapterAwards & bit) == 0) pendingChapterAwards |= bit;
                    wasCompleted = true;
                    if (bonusGameStates[tier] == 2) {
                        bonusGameStates[tier] = 0;
                        unlockedSlot = 2 * tier + 1;
                    }
                } else if (done % 5 == 0) {
                    unlockedCells += 5;
                    unlockedRow = (unlockedCells / 5) - 1;
                    if (rowUnlockBursts[unlockedRow] == 0) rowUnlockBursts[unlockedRow] = 1;
                    switch (unlockedRow) {
                        case 1:  unlockedModeId = 13; achievedBits |= 1; break;
                        case 2:  unlockedPicture   = 0; break;
                        case 4:  unlockedModeId = 16; achievedBits |= 2; break;
                        case 5:  unlockedPicture   = 2; break;
                        case 7:  unlockedModeId = 15; achievedBits |= 4; break;
                        case 8:  unlockedPicture   = 4; break;
                        case 10: unlockedModeId = 14; achievedBits |= 8; break;
                        case 11: unlockedPicture   = 6; break;
                    }
                }
            }
        }
        if (unlockedCells > 60) unlockedCells = 60;
        if (unlockedPicture != -1) unlockedPictures |= 1 << unlockedPicture;
        return wasCompleted;
    }

	private static void endCareerGame() {
        if (unlockedRow != -1 || unlockedModeId != -1 || unlockedPicture != -1 || unlockedSlot != -1 || gameCompleted) {
            screenDirty = -1;
            backBufferDirty = -1;
            setState(17);
        } else {
            returnFromCareerGame(finished);
        }
    }

	private static void moveCursor() {
        screenDirty = -1;
        int oldCell = currentCell;
        if ((justPressedKeys & 0x900) != 0) {
            currentCell += 5;
            if (currentCell >= pageEndCell || currentCell >= unlockedCells) {
                currentCell =currentCell-5;
            }
        }
        if ((justPressedKeys & 0x404) != 0) {
            currentCell-=5;
            if (currentCell < pageFirstCell) currentCell+=5;
        }
        if ((justPressedKeys & 0x1010) != 0) {
            currentCell--;
            if (currentCell < pageFirstCell) {
                currentCell = pageEndCell - 1;
                if (currentCell >= unlockedCells) currentCell = unlockedCells - 1;
            }
        }
        if ((justPressedKeys & 0x2040) != 0) {
            currentCell++;
            if (currentCell >= pageEndCell || currentCell >= unlockedCells) currentCell = pageFirstCell;
        }
        if (oldCell != currentCell) drawGameTypeLabel((currentCell - pageFirstCell) % 5);
        if ((justPressedKeys & 0x14020) != 0) {
            clearOverlays();
            startCurrentCell();
            return;
        } else if ((justPressedKeys & 0x8000) != 0) {
            clearOverlays();
            backBufferDirty = -1;
            screenDirty = -1;
            popState();
        }
        removeDeadOverlays();
    }

	private static void paintCareerIntro(Graphics g) {
        if (backBufferDirty != 0) {
            backBufferDirty = 0;
            drawPanel(-1, false);
            String str;
            if (guidedCareer) str = getString(1);
            else str = getString(2);
            bigText.drawString(screenGraphics, str, 64, 12, 3);
            sprites[6].drawFrame(screenGraphics, 0, 0, 139, 0, 0, 0);
            str = getString(199);
            textRenderer.lineSpacing = 0;
            textRenderer.setPalette(12);
            textRenderer.drawWrapped(screenGraphics, str, textRenderer.wrapText(str, 70), 48, 81, 0, -1, 6);
            drawSoftKeyLabels(screenGraphics, 70, 65);
        }
        if (screenDirty != 0) {
            screenDirty = 0;
            g.drawImage(backgroundImage, 0, 0, 20);
        }
    }

	private static void handleStart() {
        if ((justPressedKeys & 0x14020) != 0) {
            if (guidedCareer) {
                advanceCell();
            } else {
                unlockedCells = 5;
                rowUnlockBursts[0] = 1;
                backBufferDirty = -1;
                screenDirty = -1;
                setState(14);
            }
        }
    }

	private static void paintMapBackground() {
        drawPanel(0, false);
        bigText.drawString(screenGraphics, getString(2), 64, 12, 3);
        sprites[8].drawFrame(screenGraphics, 0, 0, 24, 0, 0, 0);
        textRenderer.setPalette(5);
        textRenderer.drawString(screenGraphics, new StringBuffer().append(getString(137)).append(" ").append(score).toString(), 64, 24, 17);
        for (int i = 0; i < 8; i++) {
            if (isSlotOpen(i)) {
                sprites[37].setPalette(0);
                if (i > 0) sprites[37].drawFrame(screenGraphics, 9 + i - 1, 0, 24, 0, 0, 0);
            } else {
                sprites[37].setPalette(1);
            }
            sprites[37].drawFrame(screenGraphics, 1 + i, 0, 24, 0, 0, 0);
        }
    }

	private static void paintFooter() {
        screenGraphics.setColor(-601386);
        screenGraphics.fillRect(0, 123, 128, 16);
        if (isSlotOpen(1)) {
            cursorSprite.drawFrame(screenGraphics,1, 0, 131, 0, 0 , 0);
            cursorSprite.drawFrame(screenGraphics,2, 127, 131, 0, 0, 0);
        }
        textRenderer.setPalette(4);
        String str = new StringBuffer().append(getString(171 + 2 * mapSlot)).append(" - ").append(getString(171 + 2 * mapSlot + 1)).toString();
        short[] boxes = textRenderer.wrapText(str, 112);
        textRenderer.lineSpacing = 1;
        textRenderer.drawWrapped(screenGraphics, str, boxes, 64, 131, 0, -1, 3);
    }

	private static void paintCareerMap(Graphics g) {
        if (backBufferDirty != 0) {
            backBufferDirty = 0;
            paintMapBackground();
            paintFooter();
            drawSoftKeyLabels(screenGraphics, 63, 64);
        }
        g.drawImage(backgroundImage, 0, 0, 20);
        sprites[37].setPalette(2);
        sprites[37].drawFrame(g, 1 + mapSlot, 0, 24, 0, 0, 0);
        int fx = 0 + slotX[markerSlot];
        int fy = 24 + slotY[markerSlot];
        int tx = 0 + slotX[mapSlot];
        int ty = 24 + slotY[mapSlot];
        if (mapSlot != markerSlot) {
            SpriteRenderer.drawDashedLine(g, tx, ty, fx, fy, -39254, 2, frameCounter % 6);
        }
        sprites[37].drawFrame(g, 16, fx, fy, 0, 0, 0);
    }

	private static void handleMapInput() {
        int dpadBits = 0;
        if ((justPressedKeys & 0x1010) != 0) dpadBits = 4112;
        if ((justPressedKeys & 0x2040) != 0) dpadBits = 8256;
        if ((justPressedKeys & 0x404) != 0) {
            if (mapSlot >= 3 && mapSlot <= 5) dpadBits = 8256;
            else dpadBits = 4112;
        }
        if ((justPressedKeys & 0x900) != 0) {
            if (mapSlot >= 3 && mapSlot <= 5) dpadBits = 4112;
            else dpadBits = 8256;
        }
        if (dpadBits == 4112) {
            screenDirty = -1;
            do {
                mapSlot--;
                if (mapSlot < 0) mapSlot = 7;
            } while (!isSlotOpen(mapSlot));
        }
        if (dpadBits == 8256) {
            screenDirty = -1;
            do {
                mapSlot++;
                if (mapSlot >= 8) mapSlot = 0;
            } while (!isSlotOpen(mapSlot));
        }
        if (dpadBits != 0) paintFooter();
        if ((justPressedKeys & 0x8000) != 0) {
            backBufferDirty = -1;
            screenDirty = -1;
            popState();
        }
        if ((justPressedKeys & 0x14020) != 0) startCursorMove(mapSlot);
        if (cheatEntered) {
            // Marks every cell up to the highest open chapter as done.
            cheatStep = 0;
            screenDirty = -1;
            backBufferDirty = -1;
            int chapterIndex = 0;
            for (int ch = 0; ch < 4; ch++) {
                if (isSlotOpen(ch * 2)) chapterIndex = ch;
            }
            chapterAwards |= 1 << chapterIndex;
            chapterIndex++;
            for (int i = 0; i < chapterIndex * 15; i++) {
                currentCell = i;
                gameMode = currentCell % 5;
                levelIndex = currentCell / 5;
                goalReached = true;
                pageFirstCell = i - (i % 15);
                pageEndCell = pageFirstCell + 15;
                earnedStars = 0;
                recordCareerResult();
                if (i % 15 == 14) {
                    levelIndex = i / 15;
                    gameMode = 5;
                    recordCareerResult();
                }
            }
            gameCompleted = false;
            persistState(true);
        }
    }

	private static void startCursorMove(int targetSlot) {
        screenDirty = -1;
        backBufferDirty = -1;
        mapSlot = targetSlot;
        if (markerSlot == -1) {
            mapMarkerX = 16384;
            mapMarkerY = 6144;
        } else {
            mapMarkerX = 0 + slotX[markerSlot] << 8;
            mapMarkerY = 24 + slotY[markerSlot] << 8;
        }
        mapMarkerTargetX = 0 + slotX[targetSlot] << 8;
        mapMarkerTargetY = 24 + slotY[targetSlot] << 8;
        int totalDist = Math.abs(mapMarkerTargetX - mapMarkerX) + Math.abs(mapMarkerTargetY - mapMarkerY);
        int steps = (totalDist / 10) >> 8;
        if (steps == 0) steps = 1;
        mapMarkerStepX = (mapMarkerTargetX - mapMarkerX) / steps;
        mapMarkerStepY = (mapMarkerTargetY - mapMarkerY) / steps;
        pushState();
        setState(15);
    }

	private static void stepCursor() {
        screenDirty = -1;
        if (mapMarkerX == mapMarkerTargetX && mapMarkerY == mapMarkerTargetY) {
            markerSlot = mapSlot;
            if (mapSlot % 2 == 0) {
                pickCell();
            } else {
                gameMode = 5;
                roundScore = 0;
                resetTileCounts();
                setState(4);
                levelIndex = mapSlot / 2;
                careerMode = true;
                startGame();
            }
        }
        if (Math.abs(mapMarkerX - mapMarkerTargetX) > Math.abs(mapMarkerStepX)) mapMarkerX += mapMarkerStepX;
        else mapMarkerX = mapMarkerTargetX;
        if (Math.abs(mapMarkerY - mapMarkerTargetY) > Math.abs(mapMarkerStepY)) mapMarkerY += mapMarkerStepY;
        else mapMarkerY = mapMarkerTargetY;
    }

	private static void paintCursor(Graphics g) {
        if (backBufferDirty != 0) {
            backBufferDirty = 0;
            paintMapBackground();
            paintFooter();
        }
        if (screenDirty != 0) {
            screenDirty = 0;
            g.drawImage(backgroundImage, 0, 0, 20);
            int sx = mapMarkerX >> 8;
            int sy = mapMarkerY >> 8;
            sprites[37].drawFrame(g, 16, sx, sy, 0, 0, 0);
        }
    }

	private static boolean isSlotOpen(int slotIndex) {
        if (slotIndex % 2 == 0) {
            if (slotIndex / 2 * 15 < unlockedCells) return true;
        } else {
            if (bonusGameStates[slotIndex / 2] != 2) return true;
        }
        return false;
    }

	private static void returnFromCareerGame(boolean completed) {
        if (unlockedSlot != -1) {
            mapSlot = unlockedSlot;
        }
        if (guidedCareer) {
            advanceCell();
        } else if (completed) {
            backBufferDirty = -1;
            screenDirty = -1;
            popState();
            if (gameCompleted) popState();
        } else {
            pickCell();
        }
    }

	private static void updateSummary() {
        if (stateStep == 0) playSound(30);
        if (justPressedKeys != 0) {
            stopSounds();
            returnFromCareerGame(unlockedSlot != -1 || gameCompleted);
            if (gameCompleted) gameCompleted = false;
        }
    }

	private static void paintSummary(Graphics g) {
        if (backBufferDirty != 0) {
            backBufferDirty = 0;
            textRenderer.lineSpacing = 0;
            drawPanel(-1, false);
            bigText.drawString(screenGraphics, getString(2), 64, 12, 3);
            String str;
            short[] boxes;
            if (gameCompleted) {
                sprites[6].drawFrame(screenGraphics, 0, 0, 139, 0, 0, 0);
                str = getString(200);
                textRenderer.setPalette(12);
                boxes = textRenderer.wrapText(str, 70);
                textRenderer.drawWrapped(screenGraphics, str, boxes, 48, 74, 0, -1, 6);
            } else if (unlockedSlot != -1) {
                str = new StringBuffer().append(getString(214)).append("\u0001\f").append(getString(171 + 2 * unlockedSlot)).append("\u0001\u00ff").toString();
                boxes = textRenderer.wrapText(str, 114);
                textRenderer.setPalette(1);
                textRenderer.drawWrapped(screenGraphics, str, boxes, 64, 81, 0, -1, 3);
            } else {
                str = "";
                if (unlockedRow != -1) {
                    str = new StringBuffer().append(str).append(getString(213)).append("\u0001\f").append(getString(187 + unlockedRow)).append("\u0001\u00ff\n\n").toString();
                }
                if (unlockedModeId != -1) {
                    str = new StringBuffer().append(str).append(getString(211)).append("\u0001\f").append(getString(unlockedModeId)).append("\u0001\u00ff\n").toString();
                }
                boxes = textRenderer.wrapText(str, 114);
                textRenderer.setPalette(1);
                textRenderer.drawWrapped(screenGraphics, str, boxes, 64, 81, 0, -1, 3);
            }
            textRenderer.setPalette(5);
            textRenderer.drawString(screenGraphics, getString(102), 64, 144, 3);
        }
        if (screenDirty != 0) {
            screenDirty = 0;
            g.drawImage(backgroundImage, 0, 0, 0);
        }
    }

	private static void setScreenState(int mode) {
        screenState = mode;
    }

	private static void updateCooldowns() {
        if (gameMode == 0) {
            goalReached = true;
            for (int i = 0; i < 5; i++) {
                if (cooldowns[i] > 1) cooldowns[i]--;
                if (cooldowns[i] == 0) goalReached = false;
            }
        }
    }

	private static boolean canOpenGameMenu() {
        boolean canOpen = true;
        if (gameState != 4) {
            canOpen = false;
        } else if (isBandOpen()) {
            canOpen = false;
        } else if (screenState == 8 || screenState == 36 || (screenState == 35 && goalReached) || screenState == 18 || screenState == 17 || screenState == 21) {
            canOpen = false;
        } else if (screenState == 6 && stepCounter >=200) {
            canOpen = false;
        }
        return canOpen;
    }

	private static boolean tryOpenGameMenu() {
        int menuOpened;
        if (!canOpenGameMenu()) {
            menuOpened = 0;
            if (isBandOpen()) {
                for (int i = 0; i < 56; i++) drawnCellValues[i] = -1;
            }
        } else {
            menuOpened = -1;
            stopSounds();
            System.gc();
            for (int i = 1; i <= inGameMenu.length - 3; i++) {
                int itemId;
                if ((itemId = inGameMenu[i] & ~(FLAG_DISABLED | FLAG_NO_COUNTER)) == 32) {
                    if (careerMode && !guidedCareer) inGameMenu[i] &= ~FLAG_NO_COUNTER;
                    else inGameMenu[i] |= FLAG_NO_COUNTER;
                }
                if (itemId == 31) {
                    if (gameMode == 8 || gameMode == 9) inGameMenu[i] |= FLAG_NO_COUNTER;
                    else inGameMenu[i] &= ~FLAG_NO_COUNTER;
                }
            }
            pushState();
            setMenu(inGameMenu, 1);
            setState(5);
            drawCells(screenGraphics);
            paintOverlays(screenGraphics);
        }
        return menuOpened!=0;
    }

	private static void updateState() {
        if (hintWobbleTicks > 0) hintWobbleTicks--;
        removeDeadOverlays();
        updateCooldowns();
        if (pauseMenuCountdown >= 0) pauseMenuCountdown--;
        if ((heldKeys & 65536) != 0 || pauseMenuCountdown == 0) {
            if (tryOpenGameMenu()) return;
        }
        if (screenState == 2 || screenState == 4) {
            if (queuedHintCount > 0) {
                showNextHint();
                return;
            }
        }
        switch (screenState) {
            case 0:
                updatePlayState();
                break;
            case 1:
                handleMoveInput();
                break;
            case 2:
                advanceGameLogic();
                break;
            case 3:
                resolveMatches();
                break;
            case 4:
                animateDrop();
                break;
            case 5:
                animateDemo();
                break;
            case 6:
                advanceEndSequence();
                return;
            case 7:
                advanceRevealSequence();
                return;
            case 8:
                updateResults();
                break;
            case 10:
                animateReset();
                break;
            case 12:
                waitForEasing();
                break;
            case 13:
                startWildGemClear();
                break;
            case 14:
                animateSwap();
                break;
            case 15:
                waitAndOpenMainMenu();
                return;
            case 16:
                waitAndRestart();
                return;
            case 17:
                animateShuffle();
                break;
            case 18:
                updateTipScreen();
                break;
            case 19:
                showLevelMessage();
                return;
            case 20:
                updateIntro();
                break;
            case 21:
                updateNotifications();
                return;
            case 35:
                updateCardGame();
                break;
            case 36:
                updateResults();
                break;
            default:
                break;
        }
        switch (screenState) {
            case 0:
            case 1:
                if (energy == 0) {
                    if (gameMode == 1 && !careerMode) {
                        setScreenState(6);
                        stepCounter = 0;
                        hintWobbleTicks = 0;
                        return;
                    }
                    if (!(goalReached || (gameMode != 0 && gameMode != 2 && gameMode != 1 && gameMode != 3))) {
                        setScreenState(7);
                        if (gameMode == 4) drawUndoBar(screenGraphics);
                        stepCounter = 0;
                        hintWobbleTicks = 0;
                        playSound(20);
                        return;
                    }
                }
                // falls through to the timer update
            case 2:
            case 3:
            case 4:
                if (!goalReached) {
                    frameTicks++;
                    if (frameTicks >= 12) {
                        frameTicks = 0;
                        playTimeSeconds++;
                        if (!autoCharge) {
                            energy--;
                            if (energy < 0) {
                                energy = 0;
                            }
                        }
                    }
                    if (autoCharge) {
                        drainTicks++;
                        if (drainTicks >= drainInterval) {
                            drainTicks = 0;
                            drainInterval = 12 - (playTimeSeconds - gameStartPlayTime) / 60;
                            if (drainInterval < 1) drainInterval = 1;
                            energy--;
                            if (energy < 0) {
                                energy = 0;
                            }
                        }
                    }
                    playTickCount++;
                }
                break;
            default:
                break;
        }
    }

	private static void handleKeys(int keys) {
        if ((keys & 0x1010) != 0) {
            cursorGlideSteps = 2;
            cursorCol--;
            if (cursorCol < 0) setFocus(boardWidth - 1, cursorRow);
        }
        if ((keys & 0x2040) != 0) {
            cursorGlideSteps = 2;
            cursorCol++;
            if (cursorCol >= boardWidth) setFocus(0, cursorRow);
        }
        if ((keys & 0x404) != 0) {
            cursorGlideSteps = 2;
            cursorRow--;
            if (cursorRow < 0) setFocus(cursorCol, boardHeight - 1);
        }
        if ((keys & 0x900) != 0) {
            cursorGlideSteps = 2;
            cursorRow++;
            if (cursorRow >= boardHeight) setFocus(cursorCol, 0);
        }
    }

	private static boolean flushKeyRepeat() {
        for (int i = 0; i < keyBufferCount; i++) {
            keyRepeatCountdown = 12;
            heldKey = keyBuffer[(i + keyBufferHead - keyBufferCount + 32) & 31];
            handleKeys(heldKey);
        }
        if (heldKey != 0) {
            if ((heldKeys & heldKey) == 0) {
                heldKey = 0;
            } else {
                keyRepeatCountdown--;
                if (keyRepeatCountdown == 0) {
                    keyRepeatCountdown = 2;
                    handleKeys(heldKey);
                }
            }
        }
        keyBufferCount = keyBufferHead = 0;
        return false;
    }

	private static void waitAndOpenMainMenu() {
        stepCounter++;
        if (stepCounter == 10) {
            resetState();
            setState(2);
            pushMenu(mainMenu);
        }
    }

	private static void waitAndRestart() {
        stepCounter++;
        if (stepCounter == 10) {
            screenState = fallbackState;
            restartCurrentGame();
        }
    }

  /*
   * Holds the shared engine state of a MIDP canvas game: a gem puzzle board with round statistics, a
   * key-bit input layer, a string-pack reader, a resource-archive reader, sound and vibration
   * triggers, a hint queue and a links screen. Canvas key callbacks only queue key bits, and
   * updateInput folds them once per frame into held and newly pressed masks that the update methods
   * read. The links screen is entered through initLinksScreen, built step by step by loadLinksStep
   * as stateStep advances, then driven by updateLinksScreen and paintLinksScreen, which coordinate
   * through the screenDirty and backBufferDirty flags. Assets come from archives opened with openResource
   * and read with getResourceData until closeResource, and strings come from packs installed by
   * loadStringPack.
   */


    private static void initLinksScreen() {
        // Both redraw flags start non-zero so the first paintLinksScreen rebuilds the page and
        // repaints the overlay.
        screenDirty = -1;
        backBufferDirty = -1;
        selectionChanged = false;
        stopSounds();
        selectedIndex = 0;
        linksVisited = true;
        persistState(true);
        drawLoadingBand();
        // The bar starts at 0 of 8, the same scale paintLoadingStep uses while loadLinksStep runs.
        drawProgressBar(screenGraphics, 82, 0, 8);
        drawBottomBar();
        setState(9);
    }

    /**
     * Performs one step of loading the game assets; it must be called once per stateStep value
     * from 0 to 20, because the archive opened at step 0 stays open until step 20 closes it.
     * loadingProgress counts calls for paintLoadingProgress.
     */
    private static void loadGameStep() {
        loadingProgress++;
        switch (stateStep) {
            case 0:
                {
                    // Drops the links screen assets so their memory can be collected before the
                    // game archive is read.
                    linkArrowSprite = null;
                    urls = null;
                    labels = null;
                    System.gc();
                    openResource("/d4", false);
                    return;
                }
            case 20:
                // Pops every menu so the stack is empty (top -1) when play starts.
                while (stackTop >= 0) {
                    popState();
                }
                closeResource();
                break;
            default:
                // Steps 8 to 19 each load one sprite: slot stateStep gets archive entry
                // stateStep - 8, so step 8 reads entry 0 and step 19 reads entry 11; a slot
                // already filled is kept.
                if (stateStep >= 8 && stateStep < 20 && sprites[stateStep] == null) {
                    sprites[stateStep] = new SpriteRenderer();
                    sprites[stateStep].load(getResourceData(stateStep - 8, false), 0);
                    return;
                }
                break;
        }
    }

    /**
     * Performs one step of loading the links screen, called with stateStep from 0 up; only steps
     * 0, 2, 4, 6, 8 and 9 do work, and step 9 switches to state 10. The "/a" archive is opened at
     * step 2 and closed at step 4, and entry 0 of it is the arrow sprite, so the per-link images
     * in paintLinksScreen use entries 1 to 3.
     */
    private static void loadLinksStep() {
        switch (stateStep) {
            case 0:
                // Frees the game sprites in slots 8 to 19, the same range loadGameStep fills, to
                // make room for the links assets.
                for (int i = 8; i < 20; i++) {
                    sprites[i] = null;
                }
                break;
            case 2:
                {
                    openResource("/a", false);
                    break;
                }
            case 4:
                linkArrowSprite = new SpriteRenderer();
                linkArrowSprite.load(getResourceData(0, false), 0);
                closeResource();
                break;
            case 6:
                linkArrowSprite.buildCache(0, 0, -1, -1);
                // Once the frames are cached the raw sprite data is no longer needed, so it is
                // released.
                linkArrowSprite.releaseData();
                break;
            case 8:
                // Four links: indices 0 to 2 read their URL and label from application properties
                // and string ids 79 to 81, index 3 from the operator property and string 82; a
                // property missing from the descriptor leaves its URL null, which the fire check
                // treats as no link.
                urls = new String[4];
                labels = new String[4];
                urls[0] = GloftPH.getInstance().getAppProperty("URL-BBRK");
                urls[1] = GloftPH.getInstance().getAppProperty("URL-NYN");
                urls[2] = GloftPH.getInstance().getAppProperty("URL-PPTT");
                urls[3] = GloftPH.getInstance().getAppProperty("URL-OPERATOR");
                labels[0] = getString(79);
                labels[1] = getString(80);
                labels[2] = getString(81);
                labels[3] = getString(82);
                break;
            case 9:
                setState(10);
                break;
            default:
                break;
        }
        System.gc();
    }

    private static void updateLinksScreen() {
        // Setting screenDirty on every update makes the overlay (arrows, blinking label) repaint
        // each frame.
        screenDirty = -1;
        // Fire: open the selected link
        if ((justPressedKeys & 0x4020) != 0) {
            // A URL must be longer than two characters to be opened; shorter or missing ones make
            // fire do nothing.
            if (urls[selectedIndex] != null && urls[selectedIndex].length() > 2) {
                System.out.println("->" + urls[selectedIndex]);
                try {
                    GloftPH.getInstance().platformRequest(urls[selectedIndex]);
                    return;
                } catch (Exception e) {
                    ErrorLog.logError(e, "paint");
                    return;
                }
            }
            return;
        }
        // Right soft key: back to the menu
        if ((justPressedKeys & 0x10000) != 0) {
            pushState();
            setMenu(linksPauseMenu, 1);
            setState(2);
            return;
        }
        // Left: previous link
        if ((justPressedKeys & 0x1010) != 0) {
            screenDirty = -1;
            backBufferDirty = -1;
            selectionChanged = true;
            selectedIndex--;
            if (selectedIndex < 0) {
                selectedIndex = 3;
            }
            // Clearing the input means one press moves one link, and also zeroes justPressedKeys so
            // the next-link check below cannot fire in the same frame.
            resetInput(0);
        }
        // Right: next link
        if ((justPressedKeys & 0x2040) != 0) {
            screenDirty = -1;
            backBufferDirty = -1;
            selectionChanged = true;
            selectedIndex++;
            if (selectedIndex >= 4) {
                selectedIndex = 0;
            }
            resetInput(0);
        }
    }

    private static void paintLoadingProgress(Graphics graphics) {
        // Draws the bar into the back buffer on a scale of 20 steps using the call count from
        // loadGameStep, then blits the buffer to the screen.
        drawProgressBar(screenGraphics, 82, loadingProgress, 20);
        graphics.drawImage(backgroundImage, 0, 0, 20);
    }

    private static void paintLoadingStep(Graphics graphics) {
        drawProgressBar(screenGraphics, 82, stateStep, 8);
        graphics.drawImage(backgroundImage, 0, 0, 20);
    }

    /**
     * Rebuilds the back buffer page only when backBufferDirty is non-zero and repaints the overlay on
     * top only when screenDirty is non-zero. After a link change the first pass just shows a
     * cleared buffer and returns with backBufferDirty still set, so the slow page load happens on the
     * next paint.
     */
    private static void paintLinksScreen(Graphics graphics) {
        textRenderer.setPalette(13);
        textRenderer.lineSpacing = 1;
        if (backBufferDirty != 0) {
            if (selectionChanged) {
                drawLoadingBand();
                selectionChanged = false;
                graphics.drawImage(backgroundImage, 0, 0, 20);
                return;
            }
            backBufferDirty = 0;
            // Background gradient, mirrored top and bottom
            for (int line = 0; line < 75; line++) {
                screenGraphics.setColor(line * 255 / 74);
                screenGraphics.drawLine(0, line, 128, line);
                screenGraphics.drawLine(0, 149 - line, 128, 149 - line);
            }
            // The last link uses the standalone image "/g" and a label wrapped to 80 pixels
            // instead of a sprite from the "/a" archive.
            if (selectedIndex == 3) {
                try {
                    logoImage = Image.createImage("/g");
                } catch (Exception e) {}
                screenGraphics.drawImage(logoImage, 64, 40, 3);
                short[] lines = textRenderer.wrapText(labels[selectedIndex], 80);
                textRenderer.drawWrapped(screenGraphics, labels[selectedIndex], lines, 64, 74, 0, -1, 3);
                // The image is dropped right after drawing; it is loaded again on each rebuild.
                logoImage = null;
            } else {
                // Links 0 to 2 read their picture from entry selectedIndex + 1, since entry 0 holds
                // the arrow sprite.
                openResource("/a", false);
                SpriteRenderer linkSprite = new SpriteRenderer();
                linkSprite.load(getResourceData(selectedIndex + 1, false), 0);
                closeResource();
                linkSprite.drawFrame(screenGraphics, 0, 64, 66, 0, 0, 0);
                System.gc();
                if (labels[selectedIndex] != null) {
                    textRenderer.drawString(screenGraphics, labels[selectedIndex], 64, 136, 3);
                }
            }
            // Locks input for two frames after the slow page build.
            resetInput(2);
        }
        if (screenDirty != 0) {
            screenDirty = 0;
            graphics.drawImage(backgroundImage, 0, 0, 20);
            cursorSprite.drawFrame(graphics, 0, 127, 147, 0, 0, 0);
            // Both arrows share one of four animation frames taken from the frame counter; they
            // sit at the left and right edges (x 0 and 128) at y 74.
            int arrowFrame = frameCounter % 4;
            linkArrowSprite.drawAnimationFrame(graphics, 0, arrowFrame, 0, 74, 0, 0, 0);
            linkArrowSprite.drawAnimationFrame(graphics, 1, arrowFrame, 128, 74, 0, 0, 0);
            // Blinking label on a red box
            if (frameCounter % 8 < 4 && urls[selectedIndex] != null && urls[selectedIndex].length() > 2) {
                if (selectedIndex == 3) {
                    String label = getString(77);
                    textRenderer.measureString(label);
                    int boxWidth = SpriteRenderer.textWidth + 2 * textRenderer.moduleWidths[0] & 0xff;
                    int boxHeight = SpriteRenderer.textHeight + 1 * textRenderer.moduleHeights[0] & 0xff;
                    graphics.setColor(16711680);
                    // The red box is centred horizontally on the 128-pixel width and vertically on
                    // 149, shifted down 50 so it lies under the text drawn at y 124 (74 + 50).
                    graphics.fillRect((128 - boxWidth) / 2, (149 - boxHeight) / 2 + 50, boxWidth, boxHeight);
                    textRenderer.drawString(graphics, label, 64, 124, 3);
                    return;
                }
                String label = getString(78);
                textRenderer.measureString(label);
                int boxWidth = SpriteRenderer.textWidth + 2 * textRenderer.moduleWidths[0] & 0xff;
                int boxHeight = SpriteRenderer.textHeight + 1 * textRenderer.moduleHeights[0] & 0xff;
                graphics.setColor(16711680);
                // Same box without the shift, behind the text at y 73.
                graphics.fillRect((128 - boxWidth) / 2, (149 - boxHeight) / 2, boxWidth, boxHeight);
                textRenderer.drawString(graphics, label, 64, 73, 3);
            }
        }
    }

    /**
     * Queues at most one hint for a trigger, tested in this order: trigger 21 gives hint 4, bit
     * 0x80 gives hint 8, bit 0x1000 gives hint 16. A hint already shown in the chosen set, or
     * already queued, is ignored.
     */
    private static void queueHint(int trigger) {
        if (hintMode == 0) {
            return;
        }
        int hint = 0;
        int shown;
        if (hintMode == 1) {
            shown = hintsSeenEver;
        } else {
            shown = hintsSeenThisGame;
        }
        if (trigger == 21) {
            if ((shown & 4) == 0) {
                hint = 4;
            }
        } else if ((trigger & 0x80) != 0) {
            if ((shown & 8) == 0) {
                hint = 8;
            }
        } else if ((trigger & 0x1000) != 0 && (shown & 0x10) == 0) {
            hint = 16;
        }
        if (hint == 0) {
            return;
        }
        // Already queued
        for (int i = 0; i < queuedHintCount; i++) {
            if (pendingBits[i] == hint) {
                return;
            }
        }
        pendingBits[queuedHintCount] = hint;
        pendingHintTriggers[queuedHintCount] = trigger;
        queuedHintCount++;
    }

    /**
     * Requires queuedHintCount > 0; it takes the most recently queued hint (last in, first out),
     * fills a dialog with its two lines and title, and records it as shown in both the session and
     * saved sets.
     */
    private static void showNextHint() {
        int titleId = -1;
        queuedHintCount--;
        String[] lines = new String[2];
        if (pendingBits[queuedHintCount] == 4) {
            lines[0] = getString(231);
            lines[1] = getString(232);
            titleId = 230;
        } else if (pendingBits[queuedHintCount] == 8) {
            lines[0] = getString(228);
            lines[1] = getString(229);
            titleId = 227;
        } else if (pendingBits[queuedHintCount] == 16) {
            lines[0] = getString(225);
            lines[1] = getString(226);
            titleId = 224;
        }
        startScreen(2);
        // bandTile keeps the trigger that queued this hint.
        bandTile = pendingHintTriggers[queuedHintCount];
        setItems(lines);
        setSubtitle(getString(titleId));
        measureBandHeight();
        hintsSeenEver |= pendingBits[queuedHintCount];
        hintsSeenThisGame |= pendingBits[queuedHintCount];
        setColorBand(-2389082, -4037499);
        setSlide(TR_CENTERED_NEXT, TR_CENTERED_NEXT);
    }

    public static final int randomInt(int bound) {
        return Math.abs(random.nextInt()) % bound;
    }

    // Picks a gem type for the cell that makes no match and keeps the type counts balanced
    private static int pickRandomGem(int x, int y) {
        if (gameMode == 4) {
            return 25;
        }
        // Hard-coded stride of 8, matching the board layout x + y * 8.
        int cell = x + y * 8;
        int maxPerType = boardHeight * boardWidth / activeKindCount;
        int tries = 0;
        int[] counts = new int[6];
        // Works on a copy so halving the favoured type's count below does not change
        // colorCounts.
        System.arraycopy(colorCounts, 0, counts, 0, 6);
        if (gameMode == 3) {
            // With a halved count, for example 8 becoming 4, the favoured type stays under the
            // limit longer and so appears more often.
            counts[targetKind] /= 2;
        }
        int gem;
        boolean accepted;
        do {
            gem = candidateIds[randomInt(activeKindCount)];
            int previous = board[cell];
            board[cell] = gem;
            // Non-short-circuit & evaluates both tests on every try.
            accepted = !hasMatchAt(x, y) & counts[gem] < maxPerType;
            board[cell] = previous;
            tries++;
        } while (!accepted && tries < 7);
        return gem;
    }

    private static void setClip(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    private static void resetGameState() {
        for (int i = 0; i < 6; i++) {
            kindClearedTotal[i] = 0;
        }
        playTimeSeconds = 0;
        totalGemsCleared = 0;
        lineBlastCount = 0;
        colorConversionCount = 0;
        wildGemUseCount = 0;
        bestCombos = 0;
        bestCascade = 0;
        bestScoreRound = 0;
        bestChain = 0;
        chainCount = 0;
        threeCount = 0;
        fourCount = 0;
        fiveCount = 0;
        thresholdIndex = 0;
        endlessScore = 0;
        score = 0;
        hintsSeenEver = 0;
        hintsSeenThisGame = 0;
        achievedBits = 0;
        bestPercent = 0;
        bestTime = -1;
        unlockedPictures = 0;
        readingFirstPhrase = -1;
        readingSecondPhrase = -1;
        readingThirdPhrase = -1;
        tutorialSeen = false;
        chapterAwards = 0;
        specialAwards = 0;
        gemMedals = 0;
        unlockedCells = 0;
        for (int i = 0; i < 60; i++) {
            cellDone[i] = 0;
            cellStars[i] = 0;
        }
        for (int i = 0; i < 4; i++) {
            bonusGameStates[i] = 2;
        }
        for (int i = 0; i < 12; i++) {
            rowUnlockBursts[i] = 0;
        }
    }

    private static void startSoundPlayer() {
        // Creates the player and its thread only once; later calls do nothing while soundPlayer is
        // set.
        if (soundPlayer == null) {
            soundPlayer = new SoundManager();
            SoundManager.init(3);
            new Thread(soundPlayer).start();
        }
    }

    private static int getPlayingSound() {
        if (SoundManager.isPlaying()) {
            return SoundManager.currentSound;
        }
        return -1;
    }

    private static boolean isSoundPlaying() {
        return SoundManager.isPlaying();
    }

    private static void playSound(int sound) {
        playSoundRepeated(sound, 1);
    }

    /** Sound -1 means vibration. */
    private static void playSoundRepeated(int sound, int loops) {
        System.out.println("Play sound " + sound);
        // Sound 18 never plays when gameMode is 4.
        if (sound == 18 && gameMode == 4) {
            return;
        }
        if (sound == -1) {
            // Vibration lasts 500 ms and is ignored if less than 500 ms have passed since the last
            // one.
            if (vibrationOn && System.currentTimeMillis() - lastVibrateTime > 500L) {
                Display.getDisplay(GloftPH.getInstance()).vibrate(500);
                lastVibrateTime = System.currentTimeMillis();
            }
            return;
        }
        // Negative ids other than -1 play nothing.
        if (soundOn && sound >= 0) {
            SoundManager.requestSound(sound, loops);
        }
    }

    private static void stopSounds() {
        SoundManager.stopCurrent();
    }

    /**
     * Clears every key mask, the pending queues and the key buffer, and blocks new presses for
     * lockFrames calls of updateInput.
     */
    private static void resetInput(int lockFrames) {
        inputLockTicks = lockFrames;
        heldKeys = 0;
        justPressedKeys = 0;
        previousHeldKeys = 0;
        keysDown = 0;
        keysUp = 0;
        keyBufferHead = 0;
        keyBufferCount = 0;
    }

    public final void keyPressed(int keyCode) {
        // While input is locked, presses and repeats are dropped entirely rather than delayed.
        if (inputLockTicks > 0) {
            return;
        }
        int key = mapKey(keyCode);
        keysDown |= key;
        keyBuffer[keyBufferHead] = key;
        // The head wraps with & 0x1f, so slot 31 is followed by slot 0; once the count reaches 32
        // the oldest key is overwritten.
        keyBufferHead = keyBufferHead + 1 & 0x1f;
        if (keyBufferCount < 32) {
            keyBufferCount++;
        }
    }

    public final void keyRepeated(int keyCode) {
        if (inputLockTicks > 0) {
            return;
        }
        keysDown |= mapKey(keyCode);
    }

    public final void keyReleased(int keyCode) {
        // Releases are always recorded, even while input is locked, so a key held across a lock is
        // still cleared.
        keysUp |= mapKey(keyCode);
    }

    /** Maps a device key code to the game's key bit. */
    private static int mapKey(int keyCode) {
        // Negative device codes are folded to their positive value before lookup.
        if (keyCode < 0) {
            keyCode = -keyCode;
        }
        // Codes 48 to 57 are the MIDP number keys 0 to 9 and map to bits 1 to 512; 42 and 35 are
        // star and pound; unknown codes give 0 and so set no bit.
        switch (keyCode) {
            case 1:
                return 1024;
            case 2:
                return 4096;
            case 5:
                return 8192;
            case 6:
                return 2048;
            case 10:
                return 1048576;
            case 11:
                return 2097152;
            case 20:
                return 16384;
            case 21:
                return 32768;
            case 22:
                return 65536;
            case 23:
                return 131072;
            case 35:
                return 524288;
            case 42:
                return 262144;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            default:
                return 0;
        }
    }

    /**
     * Must run once per frame before the update methods read heldKeys and justPressedKeys. Example: a
     * key pressed this frame with previousHeldKeys 0 appears in justPressedKeys for this frame only,
     * because previousHeldKeys holds it on the next call.
     */
    private static void updateInput() {
        if (inputLockTicks > 0) {
            inputLockTicks--;
        }
        heldKeys &= ~keysUp;
        heldKeys |= keysDown;
        // A key both pressed and released before this call stays in keysUp, so it counts as
        // held for this frame and is removed on the next one; a tap shorter than a frame is not
        // lost.
        keysUp &= keysDown;
        keysDown = 0;
        justPressedKeys = heldKeys & ~previousHeldKeys;
        previousHeldKeys = heldKeys;
    }

    /**
     * The pack slot must be empty (unloadStringPack first). The optional index file starts with a
     * two-byte little-endian count followed by one two-byte little-endian end offset per string;
     * without it the index is rebuilt by scanning the data.
     */
    private static void loadStringPack(int pack, byte[] data, byte[] indexData) {
        ErrorLog.checkAssert(pack >= 0 && pack < 2, "LoadStrPack: pack");
        ErrorLog.checkAssert(data != null, "LoadStrPack: data");
        ErrorLog.checkAssert(stringPacks[pack] == null, "LoadStrPack: sp not unloaded");

        // Set pointer to pack data
        stringPacks[pack] = data;

        // Set pointer to string pack index table
        if (indexData != null) {
            int strCnt = (indexData[0] & 0xff) | ((indexData[1] & 0xff) << 8);

            // Allocate index table
            stringOffsets[pack] = new short[strCnt];

            // Read index table
            for (int i = 0; i < strCnt; i++) {
                stringOffsets[pack][i] = (short)((indexData[(i * 2) + 2] & 0xff) + ((indexData[(i * 2) + 3] & 0xff) << 8));
            }
        } else {
            buildStringPackIndex(pack);
        }
    }

    private static void unloadStringPack(int pack) {
        stringOffsets[pack] = null;
        stringPacks[pack] = null;
        System.gc();
    }

    /** Builds the index table from pack data when the file provides none. */
    private static void buildStringPackIndex(int pack) {
        // Count strings in string pack
        int strCnt = 0;

        // Bytes 1 and 2 escape the following byte, so an escaped zero is not taken as a string
        // end; each unescaped zero ends one string.
        for (int i = 0; i < stringPacks[pack].length; i++) {
            if (stringPacks[pack][i] == 1 || stringPacks[pack][i] == 2) {
                // Skip next ASCII char
                i++;
            } else if (stringPacks[pack][i] == 0) {
                // End of string
                strCnt++;
            }
        }

        // Allocate index table
        stringOffsets[pack] = new short[strCnt];

        // Build index table
        strCnt = 0;

        // Second pass with the same scan; each entry stores the position just after the zero.
        // Example: data "ab\0c\0" gives entries 3 and 5.
        for (int i = 0; i < stringPacks[pack].length; i++) {
            if (stringPacks[pack][i] == 1 || stringPacks[pack][i] == 2) {
                // Skip next ASCII char
                i++;
            } else if (stringPacks[pack][i] == 0) {
                // End of string
                stringOffsets[pack][strCnt++] = (short)(i + 1);
            }
        }
    }

    private static String getString(int id) {
        return getPackString(0, id);
    }

    /**
     * An out-of-range pack or id, or an unloaded pack, gives "???" and a console message instead
     * of failing.
     */
    private static String getPackString(int pack, int id) {
        // Check if string pack is available
        if (pack >= 0 && pack < 2 && stringPacks[pack] != null && id >= 0 && id < stringOffsets[pack].length) {
            // Start of string (end of the previous one)
            int stringStart = (id == 0) ? 0 : (stringOffsets[pack][id - 1] & 0xffff);
            // Masks with 0xffff so offsets up to 65535 read as unsigned; the minus one leaves out
            // the terminating zero. Example: entries 3 and 5, id 1, gives start 3 and length 1,
            // the string "c".
            int len = (stringOffsets[pack][id] & 0xffff) - stringStart - 1;

            // Get string
            if (len == 0) {
                return "";
            } else {
                // Bytes are decoded with the platform default character encoding.
                return new String(stringPacks[pack], stringStart, len);
            }
        } else {
            // Error. Return dummy string
            System.out.println("ERROR: GetString(" + pack + ", " + id + ")");
            return "???";
        }
    }

    // Resource system.
    public static boolean openResource(String archivePath, boolean keepAll) {
        // Reads the archive header, a two-byte little-endian entry count followed by one four-byte
        // little-endian offset per entry, into memory; with keepAll it also reads every entry.
        // Returns false and logs if reading fails.
        int i;
        InputStream input;
        int size;

        // Close a previously opened archive.
        closeResource();

        // Store archive path.
        openedResourcePath = archivePath;

        try {
            // Garbage collect before opening an archive.
            System.gc();

            // Open archive (no caching).
            input = "a".getClass().getResourceAsStream(archivePath);

            // Garbage collect after opening an archive.
            System.gc();

            // Read number of entries.
            resourceCount = (input.read()) & 0xFF;
            resourceCount += ((input.read()) & 0xFF) << 8;

            // Allocate memory for offsets table.
            resourceOffsets = new int[resourceCount];

            // Read offsets table.
            for (i = 0; i < resourceCount; i++) {
                // Offsets count from the end of the header (2 + 4 * count bytes); the last entry
                // only marks where the data ends, so valid entries run from 0 to count - 2.
                resourceOffsets[i] = (input.read()) & 0xFF;
                resourceOffsets[i] += ((input.read()) & 0xFF) << 8;
                resourceOffsets[i] += ((input.read()) & 0xFF) << 16;
                resourceOffsets[i] += ((input.read()) & 0xFF) << 24;
            }

            // Read archive.
            if (keepAll == true) {
                resourceData = new byte[resourceCount][];

                // Entries are read one after another straight after the header, which assumes they
                // are stored in order and contiguous; an entry with size 0 is left null.
                for (i = 0; i < resourceCount - 1; i++) {
                    // Calculate size of entry.
                    size = resourceOffsets[i + 1] - resourceOffsets[i];

                    // Allocate memory for entry.
                    if (size > 0) {
                        resourceData[i] = new byte[size];

                        input.read(resourceData[i]);
                    }
                }
            }

            // Close archive.
            input.close();

            // Garbage collect after closing an archive
            System.gc();

        } catch (Exception e) {
            ErrorLog.logError(e, "Lib_Open(" + archivePath + ")");

            return false;
        }

        return true;
    }

    // Resource system.
    public static void closeResource() {

        // Reset archive's path.
        openedResourcePath = null;

        // Free memory of offsets table
        resourceOffsets = null;

        // Free memory of whole archive
        resourceData = null;

        // Reset number of entries.
        resourceCount = 0;

        // After this resourceCount is 0, so getResourceData returns null for every index until
        // an archive is opened again.
        System.gc();

    }

    // Resource system.
    public static byte[] getResourceData(int index, boolean createNew) {
        // Entry count - 1 is excluded because its offset only serves as the end of the entry
        // before it.
        if (index < 0 || index >= resourceCount - 1) {
            return null;
        }

        // Calculate size of entry
        int size = resourceOffsets[index + 1] - resourceOffsets[index];

        if (size == 0) {
            return null;
        } else {
            if (resourceData != null) {
                // Archive kept in memory
                if (createNew == true) {
                    // Keep a copy
                    byte[] data = new byte[size];

                    System.arraycopy(resourceData[index], 0, data, 0, size);

                    return data;
                } else {

                    return resourceData[index];
                }
            } else {
                // Read the entry from the archive file

                InputStream input;
                byte[] data = null;

                try {
                    int offset;

                    // Open archive.
                    input = "a".getClass().getResourceAsStream(openedResourcePath);

                    // Set file's pointer to beginning of entry.
                    offset = 2 + (4 * resourceCount);
                    offset += resourceOffsets[index];
                    input.skip(offset);

                    // Allocate memory for an entry.
                    data = new byte[size];

                    // Read entry from the archive.
                    input.read(data);

                    // Close archive.
                    input.close();

                } catch (Exception e) {
                    // On failure the error is logged and data is returned as it stands: null if
                    // the failure came before allocation.
                    ErrorLog.logError(e, "Lib[" + openedResourcePath + "]->GetData(" + index + ", " + createNew + ")");
                }

                System.gc();

                return data;
            }
        }
    }

  /*
   * Runs a card-matching game on a MIDP Canvas, with all board, roundScore, timer and screen state held
   * in static fields that every method reads and writes. setupCardBoard deals shuffled pairs into
   * cellFlags2 while board shows what each cell currently displays, and updateCardGame moves a
   * selection through a fixed frame timeline: reveal, compare, then hide or clear. The result, tip
   * and summary screens draw their static content into backgroundImage only when backBufferDirty is
   * nonzero, then copy it to the screen when screenDirty is nonzero. Undo snapshots of the board
   * and statistics are kept for game mode 4 only.
   */


    /**
     * Leaves the results screen: a career game stops the sounds and moves to the next career step,
     * while any other game pops back to the menu it was started from (state 2).
     */
    private static void leaveResults() {
        if (careerMode) {
            stopSounds();
            endCareerGame();
            return;
        }
        popState();
        setState(2);
    }

    /**
     * Ends a round in state 8; in a career game the roundScore is added to score before the
     * totals are updated. New category bits are merged into gemMedals before
     * persistState(true), so they are saved with this call.
     */
    private static void finishRound() {
        setScreenState(8);
        if (careerMode) {
            score += roundScore;
            computeBonus();
            finished = recordCareerResult();
        }
        // For example, a mode 1 roundScore of 21000 outside a career game sets bit 4 of pendingSpecialAwards, unless
        // that award was already unlocked.
        if (gameMode == 1 && roundScore >= 20000 && !careerMode && (specialAwards & 4) == 0) {
            pendingSpecialAwards |= 4;
        }
        // one award bit per category once its kindClearedTotal entry reaches 5000
        for (int category = 0; category < 6; category++) {
            int bit = 1 << category;
            if (kindClearedTotal[category] >= ACHIEVEMENT_THRESHOLD && (gemMedals & bit) == 0) {
                pendingGemMedals |= bit;
            }
        }
        gemMedals |= pendingGemMedals;
        persistState(true);
    }

    private static void updateResults() {
        stepCounter++;
        screenDirty = -1;
        // The career result sound plays once, on the first frame of the screen, and only if starBonusPoints
        // remain.
        if (careerMode && stepCounter == 1 && starBonusPoints > 0) {
            playSound(29);
        }
        // Key presses are ignored for the first 14 frames, so the screen cannot be dismissed on
        // the first frames it is shown.
        if (stepCounter >= 15 && justPressedKeys != 0) {
            stopSounds();
            resetTileCounts();
            // A new award of any kind, or unlockedPicture other than -1, leads to the award screen
            // (state 21) with a full redraw; otherwise the results screen is left at once.
            if (pendingChapterAwards != 0 || pendingGemMedals != 0 || pendingSpecialAwards != 0 || unlockedPicture != -1) {
                screenDirty = -1;
                backBufferDirty = -1;
                stepCounter = 0;
                popNextNotification();
                setScreenState(21);
                return;
            }
            leaveResults();
        }
    }

    private static void drawResults(Graphics graphics) {
        // The buffer is rebuilt only once per request; the symbol icons are drawn afterwards
        // straight onto the screen at each repaint.
        if (backBufferDirty != 0) {
            backBufferDirty = 0;
            if (starBonusPoints > 0) {
                kindIconY = 117;
                listY = 76;
            } else {
                kindIconY = 117;
                listY = 76;
            }
            for (int i = 0; i < 6; i++) {
                kindOrder[i] = i;
            }
            // sort categories by count, highest first
            int sorted;
            do {
                sorted = 1;
                // The swap is on a strict less-than, so categories with equal counts keep their
                // index order. For counts {3,0,5,0,0,1} the order becomes 2,0,5,1,3,4.
                for (int i = 0; i < 5; i++) {
                    if (kindScored[kindOrder[i]] < kindScored[kindOrder[i + 1]]) {
                        sorted = 0;
                        int swap = kindOrder[i];
                        kindOrder[i] = kindOrder[i + 1];
                        kindOrder[i + 1] = swap;
                    }
                }
            } while (sorted == 0);
            listCount = 6;
            // Trailing categories with a count of zero are dropped from the display; in the
            // example above listCount ends at 3.
            while (listCount > 0 && kindScored[kindOrder[listCount - 1]] == 0) {
                listCount--;
            }
            drawPanel(-1, false);
            bigText.drawString(screenGraphics, getString(118), 64, 12, 3);
            textRenderer.setPalette(12);
            for (int i = 0; i < listCount; i++) {
                // Spreads the shown categories evenly across the 128-pixel width: with three of
                // them, x is 32, 64 and 96.
                int x = (i + 1) * 128 / (listCount + 1);
                textRenderer.drawString(screenGraphics, Integer.toString(kindScored[kindOrder[i]]), x, kindIconY + 7 + 2, 17);
            }
            drawStatLine(listY + 0, 135, Integer.toString(roundGemsCleared));
            drawStatLine(listY + 8, 138, Integer.toString(multiComboClears));
            // A dash replaces a combo below 2 or a streak below 1.
            drawStatLine(listY + 16, 120, roundBestCombos < 2 ? "-" : Integer.toString(roundBestCombos));
            drawStatLine(listY + 24, 121, roundBestCascade < 1 ? "-" : Integer.toString(roundBestCascade));
            if (careerMode) {
                if (gameMode != 4) {
                    drawStatLine(33, 136, Integer.toString(roundScore));
                }
                if (starBonusPoints > 0) {
                    drawStatLine(41, 116, Integer.toString(starBonusPoints));
                    // The frame style is picked from earnedStars as 3 - earnedStars.
                    sprites[10].setPalette(3 - earnedStars);
                    sprites[10].drawFrame(screenGraphics, 1, 64, 55, 0, 0, 0);
                } else {
                    textRenderer.drawString(screenGraphics, getString(117), 64, 49, 17);
                }
                // Anchor 20 is TOP|LEFT and 24 is TOP|RIGHT, so the total label sits at the left
                // margin and the number ends at the right margin.
                textRenderer.drawString(screenGraphics, getString(137), 15, 65, 20);
                textRenderer.setPalette(10);
                textRenderer.drawString(screenGraphics, Integer.toString(score), 113, 65, 24);
            } else {
                drawStatLine(40, 136, Integer.toString(roundScore));
                drawStatLine(48, 106, Integer.toString(bestScoreRound));
            }
            textRenderer.setPalette(5);
            textRenderer.drawString(screenGraphics, getString(102), 64, 144, 3);
        }
        if (screenDirty != 0) {
            screenDirty = 0;
            graphics.drawImage(backgroundImage, 0, 0, 0);
            // Icons reuse the x positions computed for the counts, so each count sits under its
            // symbol.
            for (int i = 0; i < listCount; i++) {
                int x = (i + 1) * 128 / (listCount + 1);
                drawTile(graphics, kindOrder[i], x, kindIconY, true);
            }
        }
    }

    private static void updateTipScreen() {
        stepCounter++;
        screenDirty = -1;
        // Any key after the first 14 frames pops back to the menu it was opened from (state 2).
        if (stepCounter >= 15 && justPressedKeys != 0) {
            popState();
            setState(2);
        }
    }

    private static void drawTipScreen(Graphics graphics) {
        if (backBufferDirty != 0) {
            backBufferDirty = 0;
            drawPanel(2, false);
            bigText.drawString(screenGraphics, getString(210), 64, 12, 3);
            String first = getString(258 + readingFirstPhrase);
            String second = getString(288 + readingSecondPhrase);
            String third = getString(318 + readingThirdPhrase);
            textRenderer.setPalette(12);
            textRenderer.lineSpacing = 0;
            // measure the three wrapped paragraphs to centre them vertically
            textRenderer.wrapText(first, 122);
            // The (moduleHeights[0] - 1) * 0 term is always zero, so the height is moduleHeights[0] times
            // the line count that wrapText left in wrapLines[0].
            int firstHeight = (textRenderer.moduleHeights[0] - 1) * 0 + textRenderer.moduleHeights[0] * (textRenderer.wrapLines[0] & 0xff);
            textRenderer.wrapText(second, 122);
            int secondHeight = (textRenderer.moduleHeights[0] - 1) * 0 + textRenderer.moduleHeights[0] * (textRenderer.wrapLines[0] & 0xff);
            textRenderer.wrapText(third, 122);
            // Centres the block on y 81 with 3-pixel gaps between paragraphs. With moduleHeights[0] 9
            // and 2, 3 and 1 lines, the heights are 18, 27 and 9, top is 81 - 27 - 3 = 51 and the
            // paragraphs start at 51, 72 and 102.
            int top = 81 - (firstHeight + secondHeight + ((textRenderer.moduleHeights[0] - 1) * 0 + textRenderer.moduleHeights[0] * (textRenderer.wrapLines[0] & 0xff))) / 2 - 3;
            // Each paragraph is wrapped again just before it is drawn, because every wrapText call
            // replaces the line data of the previous one.
            short[] firstLines = textRenderer.wrapText(first, 122);
            // Anchor 17 is TOP|HCENTER, so each paragraph is centred on x 64.
            textRenderer.drawWrapped(screenGraphics, first, firstLines, 64, top, 0, -1, 17);
            short[] secondLines = textRenderer.wrapText(second, 122);
            textRenderer.drawWrapped(screenGraphics, second, secondLines, 64, top + firstHeight + 3, 0, -1, 17);
            short[] thirdLines = textRenderer.wrapText(third, 122);
            textRenderer.drawWrapped(screenGraphics, third, thirdLines, 64, top + firstHeight + secondHeight + 6, 0, -1, 17);
            textRenderer.setPalette(5);
            textRenderer.drawString(screenGraphics, getString(102), 64, 144, 3);
        }
        if (screenDirty != 0) {
            screenDirty = 0;
            graphics.drawImage(backgroundImage, 0, 0, 0);
        }
    }

    /**
     * Reads puzzle entry index from the "/d7" resource: byte 0 is the column count, byte 1 the row
     * count, then one byte per in-grid cell in row order. Undo history, roundScore and tile counters
     * are reset, so the puzzle starts with no snapshots.
     */
    private static void loadPuzzle(int index) {
        openResource("/d7", true);
        byte[] data = getResourceData(index, false);
        closeResource();
        boardWidth = data[0];
        boardHeight = data[1];
        activeKindCount = 6;
        int offset = 2;
        maxCellHits = 0;
        int cell = 0;
        // Walks all 7 rows by 8 columns, so cell always equals column + row * 8 even for cells
        // outside the puzzle.
        for (int row = 0; row < 7; row++) {
            int column = 0;
            while (column < 8) {
                fallDelayArr[cell] = 0;
                cellCharges[cell] = 1;
                cellHits[cell] = 0;
                if (column < boardWidth && row < boardHeight) {
                    // The mask turns the signed byte into 0 to 255 before the flag bits are
                    // tested.
                    board[cell] = data[offset++] & 0xff;
                    // Bit 0x40 keeps the low six bits and adds 0x1000, so 0x45 becomes 0x1005. A
                    // byte with both 0x40 and 0x80 set, such as 0xC3, gives 0x1003 and no longer
                    // has 0x80 when the next test runs.
                    if ((board[cell] & 0x40) != 0) {
                        board[cell] = board[cell] & 0x3f | 0x1000;
                    }
                    if ((board[cell] & 0x80) != 0) {
                        board[cell] = board[cell] & 0x3f | 0x80;
                    }
                } else {
                    board[cell] = 26;
                }
                cellX[cell] = column * 15;
                cellY[cell] = row * 15;
                targetOffsetX[cell] = column * 15;
                targetOffsetY[cell] = row * 15;
                drawnCellValues[cell] = board[cell];
                cellDirty[cell] = 2;
                column++;
                cell++;
            }
        }
        undoHead = -1;
        undoMark = -1;
        undoSnapshotDue = true;
        possibleMovesCounted = false;
        possibleMoveScore = 0;
        roundScore = 0;
    }

    /**
     * Steps back or forward through the snapshots in mode 4 only: key bit 2 undoes while undoHead
     * is above 0, so snapshot 0 is never left behind, and key bit 8 redoes up to undoMark. The
     * board and all statistics are restored from the same slots pushUndo fills, then the board is
     * rebuilt and the undo bar redrawn.
     */
    private static void undoRedo() {
        if (gameMode != 4) {
            return;
        }
        if ((justPressedKeys & 2) != 0) {
            System.out.println(new StringBuffer().append("undo: ").append(undoHead).toString());
            if (undoHead <= 0) {
                return;
            }
            // actionCount follows the direction of the step, so it stays in line with the snapshot
            // shown.
            actionCount--;
            undoHead--;
        } else {
            if ((justPressedKeys & 8) == 0) {
                return;
            }
            System.out.println(new StringBuffer().append("undo: ").append(undoHead).toString());
            if (undoHead == undoMark) {
                return;
            }
            actionCount++;
            undoHead++;
        }
        for (int i = 0; i < 56; i++) {
            board[i] = undoBoards[undoHead][i];
        }
        totalGemsCleared = undoStates[undoHead][0];
        bestCombos = undoStates[undoHead][1];
        bestCascade = undoStates[undoHead][2];
        lineBlastCount = undoStates[undoHead][3];
        colorConversionCount = undoStates[undoHead][4];
        bestChain = undoStates[undoHead][5];
        threeCount = undoStates[undoHead][6];
        fourCount = undoStates[undoHead][7];
        fiveCount = undoStates[undoHead][8];
        roundGemsCleared = undoStates[undoHead][9];
        chainCount = undoStates[undoHead][10];
        multiComboClears = undoStates[undoHead][11];
        roundBestCombos = undoStates[undoHead][12];
        roundBestCascade = undoStates[undoHead][13];
        for (int i = 0; i < 6; i++) {
            kindClearedTotal[i] = undoStates[undoHead][14 + i];
            kindScored[i] = undoStates[undoHead][20 + i];
        }
        stepCounter = 0;
        screenState = 0;
        countPossibleMoves();
        drawUndoBar(screenGraphics);
    }

    /**
     * Saves the current board and statistics as the next snapshot. Setting undoMark to the new
     * index drops any redo entries left after an undo.
     */
    private static void pushUndo() {
        undoHead++;
        for (int i = 0; i < 56; i++) {
            undoBoards[undoHead][i] = board[i];
        }
        undoStates[undoHead][0] = totalGemsCleared;
        undoStates[undoHead][1] = bestCombos;
        undoStates[undoHead][2] = bestCascade;
        undoStates[undoHead][3] = lineBlastCount;
        undoStates[undoHead][4] = colorConversionCount;
        undoStates[undoHead][5] = bestChain;
        undoStates[undoHead][6] = threeCount;
        undoStates[undoHead][7] = fourCount;
        undoStates[undoHead][8] = fiveCount;
        undoStates[undoHead][9] = roundGemsCleared;
        undoStates[undoHead][10] = chainCount;
        undoStates[undoHead][11] = multiComboClears;
        undoStates[undoHead][12] = roundBestCombos;
        undoStates[undoHead][13] = roundBestCascade;
        for (int i = 0; i < 6; i++) {
            undoStates[undoHead][14 + i] = kindClearedTotal[i];
            undoStates[undoHead][20 + i] = kindScored[i];
        }
        undoMark = undoHead;
        undoSnapshotDue = false;
    }

    private static void drawUndoBar(Graphics graphics) {
        graphics.setColor(-1);
        if (screenState != 7 && screenState != 6) {
            String label = getString(108);
            textRenderer.measureString(label);
            // Subtraction binds tighter than the shift, so x is (64 - width) / 2; with a 30-pixel
            // label x is 17 and the redo label ends at 128 - 17 = 111, mirroring it.
            int x = 64 - SpriteRenderer.textWidth >> 1;
            int y = 149 - SpriteRenderer.textHeight - 3;
            // greyed out when there is nothing to undo or redo
            textRenderer.setPalette(undoHead <= 0 ? 6 : 4);
            // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, placing the two labels in the
            // bottom corners above y 146 minus the text height.
            textRenderer.drawString(graphics, label, x, y, 36);
            textRenderer.setPalette(undoHead == undoMark ? 6 : 4);
            textRenderer.drawString(graphics, getString(109), 128 - x, y, 40);
        }
    }

    /**
     * Renders the board into the back buffer, copies it to the screen, and then draws the chosen
     * cards on top, centred by adding 7 to the 15-pixel cell offset.
     */
    private static void drawCardGame(Graphics graphics) {
        drawHud();
        if (goalReached) {
            textRenderer.setPalette(5);
            textRenderer.drawString(screenGraphics, getString(102), 64, 144, 3);
        }
        graphics.drawImage(backgroundImage, 0, 0, 0);
        if (firstSelectedCell != -1) {
            drawTile(graphics, board[firstSelectedCell], boardOffsetX + cellX[firstSelectedCell] + 7, boardOffsetY + cellY[firstSelectedCell] + 7, false);
        }
        if (secondSelectedCell != -1) {
            drawTile(graphics, board[secondSelectedCell], boardOffsetX + cellX[secondSelectedCell] + 7, boardOffsetY + cellY[secondSelectedCell] + 7, false);
        }
        if (cardsLeft == 0) {
            cursorShown = false;
        } else {
            cursorShown = true;
        }
        paintOverlays(graphics);
        backBufferDirty = 0;
    }

    private static void updateCardGame() {
        // The timeout message was shown on the tick that reached 0; this next call ends the round
        // and hands over to the career flow with finished set.
        if (careerMode && energy == 0) {
            screenDirty = -1;
            backBufferDirty = -1;
            finished = true;
            endCareerGame();
            return;
        }
        // After the board is cleared, input and the clock stop and only stepCounter advances
        // toward the finish.
        if (!goalReached) {
            // 12 ticks make one second
            frameTicks++;
            if (frameTicks >= 12) {
                frameTicks = 0;
                playTimeSeconds++;
                if (careerMode) {
                    energy--;
                    if (energy == 0) {
                        startScreen(1);
                        setSubtitle(getString(84));
                        setMessageText(getString(86 + randomInt(2)));
                        portraitKind = 0;
                        setColorBand(-2389082, -4037499);
                        measureBandHeight();
                        playSound(20);
                        return;
                    }
                } else {
                    energy++;
                }
            }
            stepCounter++;
            flushKeyRepeat();
            // Mask 0x4020 covers the select keys. Only a face-down card (state 25) that is not
            // already chosen can be picked, and picking restarts the frame timeline at 0.
            if ((justPressedKeys & 0x4020) != 0) {
                if (firstSelectedCell == -1 || secondSelectedCell == -1) {
                    int cell = cursorCol + cursorRow * 8;
                    if (board[cell] == 25 && cell != firstSelectedCell && cell != secondSelectedCell) {
                        playSound(4);
                        stepCounter = 0;
                        addOverlay(new SpriteObject(1, new int[]{4}, sprites[27], boardOffsetX + cellX[cell], boardOffsetY + cellY[cell]));
                        if (firstSelectedCell == -1) {
                            firstSelectedCell = cell;
                        } else {
                            secondSelectedCell = cell;
                        }
                        if (firstSelectedCell == secondSelectedCell) {
                            firstSelectedCell = -1;
                            secondSelectedCell = -1;
                        }
                    }
                }
                // pairAttempts grows on each select press that leaves both cards chosen.
                if (firstSelectedCell != -1 && secondSelectedCell != -1) {
                    pairAttempts++;
                }
            }
            // With cheatEntered, the board is treated as cleared with one attempt per pair, and
            // frame 10 then marks the round complete.
            if (cheatEntered) {
                cheatStep = 0;
                stepCounter = 10;
                cardsLeft = 0;
                cardsMatched = boardWidth * boardHeight;
                pairAttempts = boardWidth * boardHeight / 2;
            }
        } else {
            stepCounter++;
        }
        // Timeline after a pick: frame 2 reveals the chosen cards, frame 6 compares them, and
        // frame 10 turns a mismatch face down again or finishes the round.
        if (stepCounter == 2) {
            if (firstSelectedCell != -1) {
                board[firstSelectedCell] = cellFlags2[firstSelectedCell];
            }
            if (secondSelectedCell != -1) {
                board[secondSelectedCell] = cellFlags2[secondSelectedCell];
            }
        }
        if (stepCounter == 6 && firstSelectedCell != -1 && secondSelectedCell != -1) {
            if (cellFlags2[firstSelectedCell] == cellFlags2[secondSelectedCell]) {
                playSound(13);
                addOverlay(new SpriteObject(1, new int[]{0}, sprites[31 + cellFlags2[firstSelectedCell]], boardOffsetX + cellX[firstSelectedCell] + 7, boardOffsetY + cellY[firstSelectedCell] + 7));
                addOverlay(new SpriteObject(1, new int[]{0}, sprites[31 + cellFlags2[secondSelectedCell]], boardOffsetX + cellX[secondSelectedCell] + 7, boardOffsetY + cellY[secondSelectedCell] + 7));
                // A matched pair keeps its symbol and gains bit 0x8000; clearing both picks here
                // means frame 10 has nothing to turn back.
                board[firstSelectedCell] |= 0x8000;
                board[secondSelectedCell] |= 0x8000;
                sprites[27].drawFrame(screenGraphics, 11, boardOffsetX + cellX[firstSelectedCell], boardOffsetY + cellY[firstSelectedCell], 0, 0, 0);
                sprites[27].drawFrame(screenGraphics, 11, boardOffsetX + cellX[secondSelectedCell], boardOffsetY + cellY[secondSelectedCell], 0, 0, 0);
                if (bigImage != null) {
                    // uncover the matching tiles of the hidden picture
                    int firstTile = firstSelectedCell % 8 + firstSelectedCell / 8 * boardWidth;
                    bigImage.drawModule(screenGraphics, firstTile, boardOffsetX + cellX[firstSelectedCell], boardOffsetY + cellY[firstSelectedCell], 0);
                    int secondTile = secondSelectedCell % 8 + secondSelectedCell / 8 * boardWidth;
                    bigImage.drawModule(screenGraphics, secondTile, boardOffsetX + cellX[secondSelectedCell], boardOffsetY + cellY[secondSelectedCell], 0);
                }
                cardsLeft -= 2;
                cardsMatched += 2;
                firstSelectedCell = -1;
                secondSelectedCell = -1;
            } else {
                playSound(7);
            }
        }
        if (stepCounter == 10) {
            if (cardsLeft == 0) {
                playSound(19);
                goalReached = true;
                return;
            }
            if (firstSelectedCell != -1 && secondSelectedCell != -1 && cellFlags2[firstSelectedCell] != cellFlags2[secondSelectedCell]) {
                board[firstSelectedCell] = 25;
                board[secondSelectedCell] = 25;
                // drawnCellValues is set to -1 for the two cards turned back face down.
                drawnCellValues[firstSelectedCell] = -1;
                drawnCellValues[secondSelectedCell] = -1;
                firstSelectedCell = -1;
                secondSelectedCell = -1;
            }
        }
        if (cardsLeft == 0) {
            // Holds stepCounter between 10 and 11 until a key is pressed; the press lets it reach
            // 12, where the round ends.
            if (stepCounter == 11 && justPressedKeys == 0) {
                stepCounter = 10;
            }
            if (stepCounter == 12) {
                if (careerMode) {
                    // Marks the completed levelIndex, bit 2 * levelIndex + 1, so levelIndex 2 sets
                    // bit 5 (0x20). The displayed time then becomes the seconds since setupCardBoard,
                    // as playTimeSeconds rises once per 12 calls.
                    unlockedPictures |= 1 << levelIndex * 2 + 1;
                    energy = playTimeSeconds - gameStartPlayTime;
                } else {
                    if (bestTime == -1 || energy < bestTime) {
                        bestTime = energy;
                    }
                    // Outside a career game, finishing in under 120 seconds earns award bit 8 once.
                    if (energy < 120 && (specialAwards & 8) == 0) {
                        pendingSpecialAwards |= 8;
                    }
                }
                if (bigImage != null) {
                    bigImage = null;
                    System.gc();
                }
                finished = recordCareerResult();
                persistState(true);
                setScreenState(36);
                stepCounter = 0;
                backBufferDirty = -1;
                screenDirty = -1;
            }
        }
    }

    /**
     * Prepares a new round: a 6 by 6 board with 6 symbol types by default, or a size set by
     * levelIndex in career mode, where a 180-second countdown and a picture resource are also
     * set up. Every cell starts face down with its symbol hidden in cellFlags2.
     */
    private static void setupCardBoard() {
        backBufferDirty = -1;
        gameStartPlayTime = playTimeSeconds;
        resetInput(0);
        stepCounter = 0;
        setScreenState(35);
        boardWidth = 6;
        boardHeight = 6;
        activeKindCount = 6;
        firstSelectedCell = -1;
        secondSelectedCell = -1;
        starBonusPoints = 0;
        chooseSymbols();
        if (careerMode) {
            energy = 180;
            switch (levelIndex) {
                case 0:
                    boardWidth = 4;
                    boardHeight = 4;
                    activeKindCount = 3;
                    break;
                case 1:
                    boardWidth = 4;
                    boardHeight = 6;
                    activeKindCount = 4;
                    break;
                case 2:
                    boardWidth = 6;
                    boardHeight = 6;
                    activeKindCount = 4;
                    break;
                case 3:
                    boardWidth = 6;
                    boardHeight = 6;
                    activeKindCount = 5;
                    break;
                default:
                    break;
            }
            bigImage = null;
            System.gc();
            if (levelIndex <= 3) {
                // Builds the name from the levelIndex, so levelIndex 0 loads "/i1" and levelIndex
                // 2 loads "/i5".
                openResource(new StringBuffer().append("/i").append(2 * levelIndex + 1).toString(), true);
                bigImage = new SpriteRenderer();
                bigImage.load(getResourceData(0, false), 0);
                closeResource();
            }
        } else {
            energy = 0;
        }
        setFocus(0, 0);
        frameTicks = 0;
        goalReached = false;
        pairAttempts = 0;
        int cardCount;
        // Board sizes here are all even, so the cards always form whole pairs.
        cardsLeft = cardCount = boardWidth * boardHeight;
        cardsMatched = 0;
        for (int i = 0; i < 56; i++) {
            board[i] = 25;
            cellFlags2[i] = 0;
            cellX[i] = 15 * (i % 8);
            cellY[i] = 15 * (i / 8);
            targetOffsetX[i] = cellX[i];
            targetOffsetY[i] = cellY[i];
        }
        // lay out the pairs in order, then shuffle them
        for (int i = 0; i < cardCount; i += 2) {
            // Symbols cycle through the first activeKindCount entries of candidateIds: a 4 by 4 board with
            // 3 types deals 8 pairs as symbols 0,1,2,0,1,2,0,1, so some symbols have two pairs.
            int symbol = candidateIds[i / 2 % activeKindCount];
            int column = i % boardWidth;
            int row = i / boardWidth;
            cellFlags2[column + row * 8] = symbol;
            int nextColumn = (i + 1) % boardWidth;
            int nextRow = (i + 1) / boardWidth;
            cellFlags2[nextColumn + nextRow * 8] = symbol;
        }
        // Performs 2 * cardCount random swaps, 32 on a 4 by 4 board, picking both positions inside
        // the active columns and rows so no card moves off the board.
        for (int i = 2 * cardCount; i > 0; i--) {
            int from = randomInt(boardWidth) + randomInt(boardHeight) * 8;
            int to = randomInt(boardWidth) + randomInt(boardHeight) * 8;
            int swap = cellFlags2[from];
            cellFlags2[from] = cellFlags2[to];
            cellFlags2[to] = swap;
        }
        for (int i = 0; i < 56; i++) {
            cellCharges[i] = 1;
            cellDirty[i] = 2;
        }
    }

    /**
     * The board must be set up before play begins; the roundScore is cleared in between so the new
     * round starts from 0.
     */
    private static void restartCardRound() {
        setupCardBoard();
        roundScore = 0;
        drawBoardFrame();
    }

    private static void drawRoundSummary(Graphics graphics) {
        if (backBufferDirty != 0) {
            backBufferDirty = 0;
            int accuracy;
            if (pairAttempts == 0) {
                accuracy = 0;
            } else {
                // Evaluated left to right as pairs * 100 / pairAttempts: a 6 by 6 board has 18 pairs,
                // so 24 pairAttempts gives 75%; zero pairAttempts gives 0 instead of a division by zero.
                accuracy = boardWidth * boardHeight / 2 * 100 / pairAttempts;
            }
            // Only games outside career mode can raise bestPercent.
            if (!careerMode && accuracy > bestPercent) {
                bestPercent = accuracy;
            }
            // rating bracket by time taken
            int rating = 5;
            // For example, 130 seconds gives rating 2, and 240 seconds or more keeps rating 5.
            if (energy < 90) {
                rating = 0;
            } else if (energy < 120) {
                rating = 1;
            } else if (energy < 150) {
                rating = 2;
            } else if (energy < 180) {
                rating = 3;
            } else if (energy < 240) {
                rating = 4;
            }
            drawPanel(-1, false);
            bigText.drawString(screenGraphics, getString(118), 64, 12, 3);
            textRenderer.setPalette(12);
            textRenderer.drawString(screenGraphics, getString(218), 15, 60, 20);
            textRenderer.drawString(screenGraphics, new StringBuffer().append(accuracy).append("%").toString(), 113, 60, 24);
            textRenderer.drawString(screenGraphics, getString(219), 15, 75, 20);
            textRenderer.drawString(screenGraphics, formatTime(energy, false), 113, 75, 24);
            if (!careerMode) {
                // Each rating has two comment texts, chosen at random: rating 2 gives text 353 or
                // 354.
                String comment = getString(349 + 2 * rating + randomInt(2));
                short[] lines = textRenderer.wrapText(comment, 104);
                textRenderer.lineSpacing = 0;
                textRenderer.drawWrapped(screenGraphics, comment, lines, 64, 100, 0, -1, 17);
            }
            textRenderer.setPalette(5);
            textRenderer.drawString(screenGraphics, getString(102), 64, 144, 3);
        }
        if (screenDirty != 0) {
            screenDirty = 0;
            graphics.drawImage(backgroundImage, 0, 0, 0);
        }
    }

}
