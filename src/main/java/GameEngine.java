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

/**
 * Only one instance is expected; the constructor stores it in instance so static code can reach
 * the canvas.
 */
public final class GameEngine extends Canvas implements Runnable {
  public static final int[] iconOffsets = {47, 37, 25, 14, 6};

  public static int[] slotX = new int[8];
  public static int[] colHeights = new int[8];
  public static final int[] barColorsDone = {4037322, 10733026, 4037322};
  public static final int[] highlightColors = {16375779, 16176095, 16176095};
  public static final int[] barColorsTarget = {6167730, 11430655, 6167730};
  public static final int[] shadowColors = {4049562, 10740421, 4049562};
  public static final int[] altHighlightColors = {16376799, 16179155, 16179155};
  public static final int[] accentColors = {6205980, 11468650, 6205980};
  public static final int[] colorPalette = {-65536, -8421505, -1470459, -16746752,
                                            -16776961, -65281};
  public static final int[] cornerOffsets = {96, 32, 0, 64};
  public static final int[] frameColorsA = {20, 63, 107, 22, 63, 107};
  public static final int[] frameColorsB = {42, 46, 42, 88, 92, 88};
  public static GameEngine instance;
  /**
   * While true, run's loop only yields and skips update and paint entirely, so this flag is what
   * holds the game still; pause sets it and showNotify clears it.
   */
  public static boolean debugMode = false;
  public static int menuIndex = -1;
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
  public static int animStep;
  public static int gameState;
  /**
   * Menu layout: entry 0 is a header, entries 1 to length-3 are items whose low 16 bits are a
   * string id, and the last two are the left and right soft-key commands; for frameSetA (12
   * entries) that is items 1 to 9 with soft keys 70 and 64.
   */
  public static int[] frameSetA = {0, 1, 2, 3, 4, 5, 74, 29, 6, 7, 70, 64};
  public static int[] frameSetB = {3, 13, 16, 15, 14, 63, 64};
  public static int[] frameSetC = {4, 17, 18, 19, 20, 21, 63, 64};
  public static int[] frameSetD = {5, 22, 24, 26, 36, 63, 64};
  public static int[] frameSetDown = {70, 30, 5, 29, 31, 32, 0, 7, 63, 64};
  public static int[] frameSetD2 = {70, 75, 76, 63, 64};
  public static int[] enemyTileIds = {36, 37, 38, 39, 40, 41, 42, 63, 64};
  public static int[] doorTileIds = {36, 37, 38, 39, 40, 41, 42, 70, 64};
  public static int[] frameSetE = {49, 50, 51, 63, 64};
  public static int[] aboutMenu = {21, 44, 45, 63, 64};
  public static int[] creditsMenu = {46, 47, 48, 63, 64};
  public static int[] frameSetF = {33, 34, 35, 63, 64};
  public static int[] frameSetB2 = {52, 53, 54, 63, 64};
  /**
   * Always one of the static menu arrays, so menus are compared by reference (as in pause and
   * showNotify) and setMenu's flag updates on frameSetB change the shared array itself.
   */
  public static int[] currentMenu;
  /**
   * Index into currentMenu of the selected item, kept in 1..length-3 and moved off skipped or
   * hidden entries by setMenu.
   */
  public static int cursorIndex2;
  /**
   * Cumulative count of extra wrapped lines up to each item; entry 0 stays 0 as the base for item
   * 1.
   */
  public static byte[] itemOffsets = new byte[20];
  public static byte itemSpacing = 0;
  public static int maxWidth = 0;
  /**
   * Items not flagged 0x20000; selectionActive below further excludes 0x80000 items, so it counts
   * only items that can be selected.
   */
  public static int itemCount2;
  public static int selectionActive;
  public static int actionDelay = 0;
  /**
   * State stack: this array holds saved gameState values, cachedBoards the saved menus and
   * cellFlags the saved cursors, all indexed by activeSoundId, which is -1 when the stack is
   * empty; eight slots limit the depth to eight.
   */
  public static int[] comboCounts = new int[8];
  public static int[][] cachedBoards = new int[8][];
  public static int[] cellFlags = new int[8];
  public static int activeSoundId = -1;
  /**
   * True when any saved state on the stack is state 4; recomputed on every setMenu call.
   */
  public static boolean inMenuStack;
  public static int flashTimer = 0;
  public static int fallDelay;
  /**
   * Copied from the last two menu entries by setMenu; drawItemLabels treats 70 as no command on
   * that side.
   */
  public static int leftCommand;
  public static int rightCommand;
  public static int extraState = -1;
  public static final String[] languageCodes = {"en", "fr", "es", "de", "it", "pt"};
  public static long stageStartTime;
  public static Image logoImage;
  public static Image gemImage2;
  public static SpriteRenderer dataLoader;
  public static int stepCounter2 = -1;
  public static int pageIndex2;
  public static int[] cellValues;
  public static int scrollLimit;
  public static int scrollPos;
  public static int lastLine;
  public static int lineCursor;
  public static int scrollSpeed;
  public static int lineCount;
  public static int flagsA = 0;
  public static int flagsB = 0;
  public static int earnedMask = 0;
  public static int earnedFlagsA;
  public static int achievedMask = 0;
  public static int bonusCount = 0;
  public static int nextAction;
  public static int cellCount;
  public static int dialogueLength;
  public static int dialogueTimer;
  public static int currentScreenId;
  public static int stepCount = 0;
  public static byte fillMode = 0;
  public static boolean dirty = false;
  public static final int[] idPairs = {233, 0, 234, 361, 234, 362, 235, 224, 235, 227, 235, 230, 235, 222, 235, 220, 236,
          8, 236, 9, 236, 10, 236, 11, 236, 12, 236, 14};
  public static boolean dialogueActive;
  public static byte[] levelDone = new byte[4];
  public static byte[] extraBytes = new byte[12];
  public static int score = 0;
  public static byte[] cellDone = new byte[60];
  public static byte[] cellStars = new byte[60];
  public static int cellCount2 = 0;
  public static int currentCell;
  public static boolean hardMode;
  public static boolean gameWon;
  public static int lastCell = -1;
  public static int pendingRow = -1;
  public static int fromTile;
  public static int pageIndex;
  public static int cursorX;
  public static int cursorY;
  public static byte difficulty2;
  public static int boardX;
  public static int boardY;
  public static int dragStartY;
  public static int dragEndX;
  public static int dragEndY;
  public static boolean finished;
  public static int animX;
  public static int animY;
  public static int penaltyTimer;
  public static int hintTimer;
  public static int comboCount;
  public static int bestCombo;
  public static boolean extraFlag1 = false;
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
  public static int[] cellData = new int[56];
  public static byte[] cellCharges = new byte[56];
  public static byte[] cellCooldowns = new byte[56];
  public static byte[] cellDelays = new byte[56];
  public static int[] cellHits = new int[56];
  public static int maxCellHits;
  public static int[] cellLinks = new int[56];
  public static int[] cellDirty = new int[56];
  public static int[] cellX = new int[56];
  public static int[] cellY = new int[56];
  public static int[] targetOffsetX = new int[56];
  public static int[] targetOffsetY = new int[56];
  public static int cursorCol;
  public static int cursorRow;
  public static int[] cooldowns = new int[5];
  public static int[] lastMatchKind = new int[5];
  public static int playTicks;
  /**
   * Ascending score limits with 16 entries, ending at 99999.
   */
  public static int[] scoreThresholds = {0, 10, 25, 50, 100, 250, 500, 750, 1000, 1500,
                                         2500, 3000, 5000, 7500, 10000, 99999};
  public static int boardOffsetX;
  public static int boardOffsetY;
  public static int animFrames = 6;
  public static int screenState;
  public static int fallbackState;
  public static int stepCounter;
  public static int dropRow;
  public static int achievedBits = 0;
  public static int gameMode;
  public static int pendingAction;
  public static int cursorIndex;
  public static int hoverY;
  public static int idleTicks2;
  public static int lastInput;
  public static int[] comboStarts = new int[32];
  public static int[] comboPositions = new int[32];
  public static byte[] comboTypes = new byte[32];
  public static int comboIndex = -1;
  public static int levelIndex;
  public static int actionCount;
  public static int score2;
  public static int menuTicks;
  public static int groupCount;
  public static int comboTotal;
  public static int comboPoints;
  public static int targetScore;
  public static int maxMoves;
  public static int menuBottom;
  public static int allowedMoves;
  public static int dirtyFlagA;
  public static int animPhase;
  public static int ammoCount;
  public static int bonusTimer;
  public static boolean flipPending;
  public static int[] cellFlags3 = new int[56];
  public static boolean boardCleared = false;
  public static int menuMoveCount = 0;
  public static int activeOverlays = 0;
  public static int hintFromIndex;
  public static int hintToIndex;
  public static boolean hintVertical = false;
  public static int energyMax = 1;
  public static int frameTicks;
  public static int dragMarkY;
  public static int timeLimit;
  public static int energy;
  public static int difficulty = 1;
  public static int lastTile;
  public static boolean autoCharge;
  public static int idleTicks;
  public static int comboStep;
  public static int heldKey;
  public static int swapFrom;
  public static int replacementTile;
  public static int demoIndex = -1;
  public static boolean paused = false;
  public static int barDisplayX;
  public static int barDisplayY;
  public static int barSlideSteps = 0;
  public static int barShownValue;
  public static int barTarget;
  public static boolean warningShown = false;
  public static boolean lastWarning;
  public static int lastBarTarget;
  public static int lastBarValue;
  public static int clockX;
  public static boolean hintsEnabled = false;
  public static int spriteFrame;
  public static byte[] dataBytes;
  /**
   * levelRewards and levelCosts each hold twelve entries, the same count as rowLimits.
   */
  public static final int[] levelRewards = {500, 750, 1000, 1250, 1500, 2000, 2500, 3000,
                                            3500, 4000, 4500, 5000};
  public static final int[] levelCosts = {10, 15, 20, 20, 25, 30, 30, 35, 40, 40, 45, 50};
  public static int bonusBaseTime;
  public static int[] candidateIds = new int[6];
  public static int multiplier;
  public static int pendingValue;
  public static int cursorStartX;
  public static int cursorDeltaX;
  public static int cursorStartY;
  public static int cursorDeltaY;
  public static byte animSpeed;
  public static int accumulator;
  public static byte hintA = -1;
  public static byte hintB = -1;
  public static byte hintC = -1;
  public static boolean animating;
  public static boolean skipAnim;
  public static int idleTimer = 0;
  public static int[] colorCounts = new int[6];
  public static int[] kindSnapshot = new int[6];
  public static int[] kindCleared = new int[6];
  public static int[] kindScored = new int[6];
  public static int comboStep2;
  public static int totalMoves;
  public static int roundsPlayed;
  public static int bonusA;
  public static int bestRound;
  public static int[] highScores = new int[6];
  public static int bonusA2 = 0;
  public static int coinsCollected = 0;
  public static int itemCount = 0;
  public static int eventCount = 0;
  public static int deathCount = 0;
  public static int bestGroups = 0;
  public static int bestRoundEver = 0;
  public static int bestScoreRound = 0;
  public static int bestChain = 0;
  public static int chainCount = 0;
  public static int savedUndoL = 0;
  public static int fourCount = 0;
  public static int comboCount2 = 0;
  public static int thresholdIndex = 0;
  public static int bestScore = 0;
  public static int[] pairOrder = new int[6];
  public static int listX;
  public static int listY;
  public static int listCount;
  public static final int[] rowLimits = {2, 3, 4, 5, 2, 3, 5, 6, 6, 4, 3, 6};
  public static int[][] stringTable = new int[16][56];
  public static int[][] undoStates = new int[16][26];
  public static int undoHead;
  public static int undoMark;
  public static boolean gameOver;
  public static int bestPercent = 0;
  public static int remainingLevels;
  public static int clearedLevels;
  public static int bestTime = -1;
  public static int totalTicks;
  public static SpriteRenderer bigImage;
  public static int menuState = -1;
  public static int phase;
  public static int transitionKind;
  public static int transitionKindOut;
  public static int fadeStep;
  public static int iconIndex;
  public static boolean leftAligned;
  public static boolean started = false;
  public static int lastKindHit = -1;
  public static int bonusIcon = -1;
  public static int phaseTick;
  public static String title;
  public static String subtitle;
  public static String footer;
  public static String[] items;
  public static int itemIndex;
  public static int itemDelay;
  public static int itemDelayReset;
  public static boolean finished2;
  public static int menuHeight;
  public static int slideX;
  public static int slideOffsetX;
  public static int homeY;
  public static int slideY;
  public static int textAlign;
  public static int slideAlpha;
  public static int colorTop;
  public static int colorBottom;
  public static short[] textLayout;
  public static int iconWidth;
  public static int maxTextWidth;
  public static int itemOffset;
  /**
   * Fixed pool of 64 effect slots; effectCount tracks how many are in use.
   */
  public static SpriteObject[] effects = new SpriteObject[64];
  public static int effectCount = 0;
  public static int activeSpriteCount;
  public static boolean boardDirty;
  public static int recordSize = 189;
  public static boolean loadedOk = false;
  public static boolean musicOn = true;
  public static int selectedIndex;
  public static String[] urls;
  public static String[] labels;
  public static boolean hintsShown = false;
  public static boolean selectionChanged = false;
  public static int savedCoinsC = 0;
  public static int savedCoinsD = 0;
  public static int[] pendingBits = new int[3];
  public static int[] pendingIds = new int[3];
  public static int bonusTicks;
  public static Random random = new Random();
  public static boolean firstPass = true;
  public static boolean musicOn2 = true;
  public static boolean extraFlag2 = false;
  public static long lastVibrateTime = 0L;
  public static SoundManager soundPlayer = null;
  public static int transitionTimer;
  public static int heldKeys;
  public static int keyState;
  public static int previousHeldKeys;
  private static int keysDown;
  private static int keysUp;
  public static int[] keyBuffer = new int[32];
  public static int dragStartX = 0;
  public static int dragStartY2 = 0;
  public static byte[][] stringPacks = new byte[2][];
  public static short[][] stringOffsets = new short[2][];
  public static String openedResourcePath;
  public static int resourceCount;
  public static int[] resourceOffsets;
  public static byte[][] resourceData;
  public static int dirtyFlag;
  public static int dirtyFlags;
  public static SpriteRenderer textRenderer;
  public static SpriteRenderer effectSheet;
  public static SpriteRenderer bigText;
  public static SpriteRenderer[] sprites;
  public static SpriteRenderer cursorSprite;
  public static SpriteRenderer ballSprite;
  public static SpriteRenderer menuPanel;
  /**
   * Becomes true once holdTicks reaches 5 in run and stays true, because no shown code resets
   * holdTicks after that.
   */
  public static boolean confirmPending;
  public static int holdTicks;

  public static String versionString = "x.x.x";
  /**
   * Name of the standard MIDlet manifest attribute that holds the suite version; versionString
   * keeps its placeholder until it is replaced.
   */
  private static String manifestVersionKey = "MIDlet-Version";
  private static String appName = "ParisHiltonDQ";

  /**
   * Sets instance before the thread starts, so run and every static helper can rely on it from the
   * first frame.
   */
  public GameEngine() {
    instance = this;
    Display.getDisplay(GloftPH.getInstance()).setCurrent(this);
    ((Canvas)this).setFullScreenMode(true);
    new Thread(this).start();
  }

  /**
   * Resumes after the canvas becomes visible: clearing debugMode lets run's loop work again, and
   * the looping sound 0 restarts only in state 1 or while state 2 shows frameSetA with no pending
   * actionDelay.
   */
  public final void showNotify() {
    Thread.yield();
    debugMode = false;
    resetInput(5);
    if ((getState() == 2 && currentMenu == frameSetA && actionDelay == 0) || getState() == 1) {
      playSoundRepeated(0, -1);
    }
  }

  /**
   * The system hides the canvas, so the game goes through the same pause path as any other
   * interruption.
   */
  public final void hideNotify() {
    Thread.yield();
    pause();
  }

  public final void refreshDisplay() {
    Display.getDisplay(GloftPH.getInstance()).setCurrent(this);
  }

  /**
   * Setting debugMode freezes run's loop, and dirtyFlag -1 together with the input reset keeps
   * stale keys and partial redraws from carrying over. What follows depends on the state being
   * paused.
   */
  public static void pause() {
    debugMode = true;
    dirtyFlag = -1;
    stopSounds();
    resetInput(0);
    actionDelay = 0;
    switch (getState()) {
    case 2:
    case 5:
      if ((currentMenu == frameSetE) || (currentMenu == aboutMenu) ||
          (currentMenu == frameSetB2) || (currentMenu == frameSetF) ||
          (currentMenu == creditsMenu)) {
        // Lays out the same submenu again with the cursor on item 2 instead of keeping the old
        // selection.
        setMenu(currentMenu, 2);
        break;
      }
      break;
    case 10:
      // Only once state 10 has run at least one frame: state 10 is pushed so it can be restored
      // later, frameSetD2 opens with item 1 selected, and control moves to state 2.
      if (animStep > 0) {
        pushState();
        setMenu(frameSetD2, 1);
        setState(2);
      }
      break;
    case 4:
      if (canAutoSave()) {
        // In state 4, pause records menuIndex 2 only when canAutoSave allows it; paint uses the
        // same check to draw the cursorSprite marker.
        menuIndex = 2;
      }
    }
  }

  /**
   * Calls persistState(true) only when both loadedOk and musicOn are set; otherwise it does
   * nothing.
   */
  public static void tryResume() {
    if (loadedOk && musicOn) {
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
      if (debugMode) continue;
      updateInput();
      needsPaint = false;
      update();
      needsPaint = true;
      ((Canvas)this).repaint();
      ((Canvas)this).serviceRepaints();
      // States 9 and 11, state 0 except when animStep is 1, and state 1 until stepCounter2 reaches
      // -2 all skip the wait, so these stages run their frames back to back.
      int sleepNeeded = 1;
      if ((gameState == 9) || (gameState == 11)) {
        sleepNeeded = 0;
      }
      if ((gameState == 0) && (animStep != 1)) {
        sleepNeeded = 0;
      }
      if ((gameState == 1) && (stepCounter2 != -2)) {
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
      // Steps through a packed five-key sequence; once complete, confirmPending is set
      if (holdTicks < 5) {
        // Counts as pending only once the whole sequence has been matched.
        confirmPending = false;
        // Frames with no keys keep the progress made so far; only a wrong key resets it.
        if (keyState != 0) {
          // For step holdTicks the shift is 8*(4-holdTicks), so step 0 reads the highest of the
          // five packed bytes and step 4 the lowest; that byte is a bit index tested against
          // keyState.
          if ((keyState & 1 << (int)(77326780163L >> 8 * (5 - holdTicks - 1) & 0xFF)) != 0) {
            holdTicks += 1;
            continue;
          }
          // A key outside the expected one starts the sequence over from step 0.
          holdTicks = 0;
        }
      } else {
        confirmPending = true;
      }
    }
    GloftPH.getInstance().destroyApp(true);
  }

  /**
   * When a menu overlay is active outside states 2 and 5 and started is set, only the transition,
   * overlay cleanup and (in state 4) cooldowns advance; the state handler and animStep are skipped
   * for that frame. Any exception is logged with the tag update and the loop carries on.
   */
  private static synchronized void update() {
    try {
      frameCounter += 1;
      if ((isMenuActive()) && (gameState != 2) && (gameState != 5)) {
        updateTransition();
        if (started) {
          removeDeadOverlays();
          if (gameState == 4) {
            updateCooldowns();
          }
          return;
        }
      }
      // Incremented before dispatch so a state entered through setState (animStep -1) sees 0 on
      // its first frame.
      animStep += 1;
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
          resumeGame();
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
          handleInput2();
          break;
        case 13:
          handleStart();
          break;
        case 14:
          handleInput();
          break;
        case 15:
          stepCursor();
          break;
        case 16:
          moveCursor();
          break;
        case 17:
          updateFrame();
          break;
        case 18:
          // States 12 and 18 share handleInput2 but are painted differently in paint.
          handleInput2();
      }
    } catch (Exception ex) {
      ErrorLog.logError(ex, "update");
    }
  }

  /**
   * Draws only when update has just finished, using the same state numbering as update. The menu
   * overlay is drawn on top under the same condition that update uses to advance it, and the error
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
          if ((canAutoSave())) {
            // Drawn only while canAutoSave holds, the same check pause uses for state 4.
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
          drawModeScreen(graphics);
          break;
        case 13:
          paintResult(graphics);
          break;
        case 14:
          paintBoard2(graphics);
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
      if ((isMenuActive()) && (gameState != 2) && (gameState != 5)) {
        drawMenu(graphics);
      }
    } catch (Exception ex) {
      ErrorLog.logError(ex, "paint");
    }
    ErrorLog.drawErrorOverlay(graphics);
  }

  /**
   * animStep -1 makes update's next increment yield 0 for the new state.
   */
  private static void setState(int newState) {
      gameState = newState;
      animStep = -1;
  }

  private static int getState() {
      return gameState;
  }

  /**
   * Saves gameState, currentMenu and cursorIndex2 in the next stack slot, then resets the cursor
   * to item 1. Callers such as pushMenu set the new menu afterwards, so setMenu's scan already
   * includes this entry; pushing from state 4 therefore sets inMenuStack.
   */
  private static void pushState() {
    // Back up current state to the stack
    activeSoundId += 1;
    comboCounts[activeSoundId] = gameState;
    cachedBoards[activeSoundId] = currentMenu;
    cellFlags[activeSoundId] = cursorIndex2;
    // Reset state
    cursorIndex2 = 1;
    // Unlike setState, this sets animStep to 0 directly, so the next update sees 1.
    animStep = 0;
    // Debug message
    System.out.print("PushState");
    for (int i = 0; i <= activeSoundId; i += 1) {
        // Debug trace prints each saved state with the header entry of its menu, from the bottom
        // of the stack to the top.
        System.out.print(" (" + comboCounts[i] + ", " + cachedBoards[i][0] + ")");
    }
    System.out.println(".");
  }

  /**
   * Restores the top entry without calling setState, so animStep goes to 0 rather than -1. setMenu
   * runs before the entry is removed, so its inMenuStack scan still counts the popped entry:
   * popping a saved state 4 leaves inMenuStack true.
   */
  private static void popState() {
    // Restore last state
    gameState = comboCounts[activeSoundId];
    setMenu(cachedBoards[activeSoundId], cellFlags[activeSoundId]);
    // Remove last state
    activeSoundId -= 1;
    animStep = 0;
    // Debug message
    System.out.print("PopState");
    for (int i = 0; i <= activeSoundId; i += 1) {
        System.out.print(" (" + comboCounts[i] + ", " + cachedBoards[i][0] + ")");
    }
    System.out.println(".");
  }

  private static void resetState() {
    // Reset state
    activeSoundId = -1;
    animStep = 0;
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
    inMenuStack = false;

    // Loop through each stacked state
    for (int i = 0; i <= activeSoundId; i += 1) {
        // Check whether the stacked state is 4
        if (comboCounts[i] == 4) {
            inMenuStack = true;
            break;
        }
    }

    // Items of this menu are flagged according to achievedBits
    if (items == frameSetB) {
        // Bits 0 to 3 of achievedBits map to items 1 to 4 of frameSetB. For example, achievedBits
        // 5 clears the 0x10000 flag on items 13 and 15 and sets it on 16 and 14.
        for (int i = 0; i < frameSetB.length - 3; i += 1) {
            // Check whether bit is not set
            if ((achievedBits & 1 << i) == 0) {
                // Set the 0x10000 flag on the item
                frameSetB[i + 1] |= 65536;
            } else {
                // Clear the 0x10000 flag on the item
                frameSetB[i + 1] &= 0xFFFEFFFF;
            }
        }
    }
    // Reset menu item offsets array
    itemOffsets[0] = 0;
    // Starts at 0 and ends equal to the last laid-out item's offset, that is, the total number of
    // extra wrapped lines.
    itemSpacing = 0;
    // Scratch buffer for line wrapping
    int[] lineBuffer = new int[20];
    // Reset the widest menu item width
    maxWidth = 0;
    // Set the current menu
    currentMenu = items;
    // Set the currently selected menu item index
    cursorIndex2 = selectIndex;
    // Reset the item count
    itemCount2 = 0;
    // Reset the visible (non-hidden) item count
    selectionActive = 0;
    // Loop through each menu item
    for (int i = 1; i <= currentMenu.length - 3; i += 1) {
        // Skip items flagged 0x20000
        if ((currentMenu[i] & 0x20000) == 0) {
            // Increment the item count
            itemCount2 += 1;
            // Check whether item is not hidden
            if ((currentMenu[i] & 0x80000) == 0) {
                // Increment the visible (non-hidden) item count
                selectionActive += 1;
                // Get the item name
                String text = getLabel(currentMenu[i] & 0xFFFF);
                // Set the menu item offset to the previous menu item offset plus the wrapping offset
                itemOffsets[i] = (byte)(itemOffsets[i - 1] + (SpriteRenderer.wrapText(text, 0, text.length(), '\n', lineBuffer) - 1));
                // An item that wraps to two lines adds 1, so if items 1 and 2 wrap to 2 and 1
                // lines, offsets become 1 and 1 and itemSpacing ends at 1.
                itemSpacing = itemOffsets[i];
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
    if (selectionActive > 0) {
        // While menu item at selected index has flags 0x20000 or 0x80000
        while ((currentMenu[cursorIndex2] & 0xA0000) != 0) {
            // Shift selection to next item
            cursorIndex2 += 1;
            // Check whether we are past the last item
            if (cursorIndex2 > currentMenu.length - 3) {
                // Reset selection to first item
                cursorIndex2 = 1;
            }
        }
    }
    // The last two entries of the menu are the left and right soft key commands
    leftCommand = currentMenu[currentMenu.length - 2];
    // Each menu carries its own soft-key pair; drawItemLabels shows these commands, with 70
    // meaning that side is blank.
    rightCommand = currentMenu[currentMenu.length - 1];
  }

  /**
   * Maps the soft-key commands 63, 7, 64 and 65 to icon frames 20, 23, 21 and 22; any other
   * command returns -1, so drawItemLabels draws text with no icon.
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
   * drawItemLabels puts the soft-key labels.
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
  private static void drawItemLabels(Graphics graphics, int leftKey, int rightKey) {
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

}
