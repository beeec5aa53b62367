/*
 * Sets up and runs a tile-matching board on an MIDP Canvas, with all game state held in static
 * fields shared by every method. startGame2 resets that state, sizes the board for the current
 * gameMode and difficulty, and fills it through loadLevel or fillBoard; fillBoard rerolls tiles
 * until no match is left. updateIntro and updateTransition advance per-tick screen phases through
 * stateTicks, and paintTransition draws the closing band. Clearing runs through markCell and
 * floodMark, which stamp cells with the equipFlags tick and pass each first clear to
 * recordCellCleared for counting. Every per-cell array is indexed x + y * 8, whatever the active
 * board size.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static int[] barCurrent = new int[8];
    public static int[] barTarget = new int[8];
    public static final int[] barColorsEmpty = {0xF9DFE3, 0xF6D3DF, 0xF6D3DF};
    public static final int[] barEmptyColors = {0xF9E3DF, 0xF6DFD3, 0xF6DFD3};
    public static final int[] accentColors2 = {0x5EB21C, 0xAEFF6A, 0x5EB21C};
    /**
     * Indexed by bonusIndex when the mode 3 intro tints smallFont, so its six entries cover the
     * six tile kinds 0..5.
     */
    public static final int[] alertColors = {0xFFFF0000, 0xFF7F7F7F, 0xFFE99005, 0xFF007700, 0xFF0000FF, 0xFFFF00FF};
    public static final int[] bonusValues = {133, 45, 1, 89};
    public static final int[] animFramesA = {29, 88, 146, 30, 88, 146};
    public static final int[] animFramesB = {56, 62, 56, 110, 116, 110};
    public static GameCanvas instance;
    public static Image backBuffer;
    public static Graphics screenGraphics;
    public static int actionLock;
    public static int menuCount;
    public static int[] mainMenu = {0, 1, 2, 3, 4, 5, 74, 29, 6, 7, 70, 64};
    public static int[] greenTileIds = {4, 17, 18, 19, 20, 21, 63, 64};
    public static int[] blueTileIds = {5, 22, 24, 26, 36, 63, 64};
    public static int[] crateTileIds = {70, 30, 5, 29, 31, 32, 0, 7, 63, 64};
    public static int[] altLevelMenuIds = {36, 37, 38, 39, 40, 41, 42, 70, 64};
    public static int[] helpMenu = {49, 50, 51, 63, 64};
    public static int[] creditMenuIds = {46, 47, 48, 63, 64};
    public static int[][] frameTable = new int[8][];
    public static Image backImage;
    public static Sprite bgSprite;
    public static int comboCount = 0;
    public static int clearedMask = 0;
    public static int achievementFlags = 0;
    public static int activeTab;
    public static byte clearedMask2 = 0;
    public static boolean isTimedMode;
    public static int lastEventType;
    public static int cursorX;
    public static int cursorY;
    public static int hoverRow;
    public static int hoverCol;
    /**
     * fillBoard copies columnOffsets[x] and rowOffsets[y] into each cell's current and target
     * offsets, so these hold the pixel position of each grid column and row.
     */
    public static int[] columnOffsets = new int[10];
    public static int[] rowOffsets = new int[9];
    public static int boardCols = 8;
    public static int boardRows = 7;
    /**
     * Per-cell arrays hold 56 entries for a fixed 8×7 grid stored row by row with stride 8, so
     * cell (x, y) is always index x + y * 8. Slots outside boardCols×boardRows still exist and
     * fillBoard gives them KIND_WILDCARD.
     */
    public static int[] cellTypes = new int[8 * 7];
    public static int[] cardAnswers = new int[8 * 7];
    public static int[] cellMarks = new int[8 * 7];
    public static int[] cardStates = new int[8 * 7];
    public static int[] cellData = new int[8 * 7];
    public static byte[] cardLocked = new byte[8 * 7];
    /**
     * Holds the equipFlags value at which the cell was cleared, and 0 while the cell is unstamped;
     * floodMark keeps the earliest nonzero stamp.
     */
    public static byte[] cellRevealDelays = new byte[8 * 7];
    /**
     * Holds the smallest chain depth that reached the cell: markCell writes 1, floodMark writes
     * its depth argument, and 0 means unset.
     */
    public static byte[] cellFirstTick = new byte[8 * 7];
    public static int[] cardFlags = new int[8 * 7];
    public static int comboCount2;
    public static int[] animStates = new int[8 * 7];
    public static int[] cellStates = new int[8 * 7];
    public static int[] cellOffsetX = new int[8 * 7];
    public static int[] cellOffsetY = new int[8 * 7];
    public static int[] tileTargetX = new int[8 * 7];
    public static int[] tileTargetY = new int[8 * 7];
    public static int[] matchCounts = new int[5];
    public static int[] matchKinds = new int[5];
    public static int hintKind;
    /**
     * Sixteen ascending score steps; mode 8 divides by scoreThresholds[levelIndex + 1], so
     * levelIndex must stay at 14 or below.
     */
    public static int[] scoreThresholds = {0, 10, 25, 50, 100, 250, 500, 750, 1000, 1500, 2500, 3000, 5000, 7500, 10000, 99999};
    public static int boardOriginX;
    public static int boardOriginY;
    public static int cycleLength = 6;
    public static int currentScreen;
    public static int fallbackState;
    public static int stateTicks;
    /**
     * Named values for gameMode 0 to 2; startGame2 and updateIntro also handle the literal modes
     * 3, 4, 5, 8 and 9.
     */
    static final int MODE_SCROLL = 0;
    static final int MODE_FIT = 1;
    static final int MODE_FILL = 2;

    /**
     * fillBoard writes KIND_BLOCKER into a cell whose match it removed, and floodMark skips such
     * cells. Both kinds are 6 or above, so countTypes and recordCellCleared leave them out of the
     * per-kind counts.
     */
    static final int KIND_BLOCKER = 25;
    static final int KIND_WILDCARD = 26;

    // cellData fg marks

    static final int CELL_EMPTY = 0xffffffff; // normal empty cell
    /**
     * These marks start at 0x100, above the 0..255 range that loadLevel reads from level bytes, so
     * they can never equal a raw file value.
     */
    static final int FG_BOMB = 0x100;
    static final int FG_CLEAN = 0x200;
    static final int FG_MAGIC = 0x300;

    // cellData values in level data files

    static final int CELL_BLOCKER = 255;
    /**
     * Level-file codes that loadLevel rewrites to the FG_BOMB, FG_CLEAN and FG_MAGIC marks as it
     * reads each cell.
     */
    static final int CELL_FAKE_FG_BOMB = 5;
    static final int CELL_FAKE_FG_CLEAN = 6;
    static final int CELL_FAKE_FG_MAGIC = 7;

    /**
     * Bit tested on cellTypes by markCell and floodMark: a cleared cell with this bit set also
     * floods the line crossing it.
     */
    static final int CELL_LINE_SHIFT_H = 0x1000;

    public static int lockedColumn;
    public static int currentStage = 0;

    public static int gameMode;
    public static int cameraX;
    public static int auxCounter;
    public static int lastTurn;
    public static int difficulty;
    public static int actionCount;
    public static int displayScore;
    public static int lastSelectedRow;
    public static int comboMode;

    public static int hintCount;
    public static int bestScore;

    public static int hintCellX;

    public static int cursorCol;
    public static int boardCellCount;
    public static int bonusIndex;
    public static int animStep;
    public static int hintRow;
    public static int animTicks;
    public static boolean boardDone;
    public static boolean eventRunning = false;
    public static int animCounter = 0;

    public static int cheatLevel;
    public static int dirtyFlag;
    public static int fallSpeed;
    public static int energy;
    public static int maxEnergy = 1;
    public static int lastDrawnSeconds;
    public static boolean bossFlag;
    public static int bossHp;

    public static boolean paused2 = false;

    public static int barPosition;
    public static int barTargetValue;
    /**
     * Both tables have twelve entries indexed by difficulty, so difficulty 0..11 is the valid
     * range wherever they are read.
     */
    public static final int[] levelGoals = {500, 750, 1000, 1250, 1500, 2000, 2500, 3000, 3500, 4000, 4500, 5000};
    public static final int[] levelTimes = {10, 15, 20, 20, 25, 30, 30, 35, 40, 40, 45, 50};
    public static int hpBarLength;

    /**
     * Holds a shuffled permutation of the kinds 0..5; the first cycleLength entries are the kinds
     * fillBoard draws from.
     */
    public static int[] cycleTypes = new int[6];

    public static int baseReward;
    public static int bonusPoints;
    public static int accessoryIndex;
    public static int dirtyMaxX;
    public static int armorIndex;
    public static int dirtyMaxY;
    /**
     * A byte tick counter that tickTimer advances while animating. Past 127 it wraps to -128,
     * which changes how floodMark's "earlier stamp" comparison orders cells.
     */
    public static byte equipFlags;

    public static int curseTimer;

    public static boolean animating;

    public static int[] kindCounts = new int[6];

    public static int[] partyAttack = new int[6];
    public static int[] partyDefense = new int[6];
    public static int[] partyAgility = new int[6];

    public static int fleeChance;
    public static int escapeCount;
    public static int missCount;

    public static int actionType;
    public static int actionTarget;
    public static int[] actionDamage = new int[6];

    public static int moveCount = 0;
    public static int bonusCount = 0;
    public static int hintCount2 = 0;
    public static int idleFrames = 0;

    public static int levelIndex = 0;
    public static int bestLevel = 0;

    public static int[][] boardHistory = new int[16][8 * 7];
    public static boolean cursorVisible;
    public static Sprite cachedLevel;

    public static int lastBonusType = -1;

    /**
     * Fixed capacity of 256 actors; updateTransition scans only the first effectCount slots and
     * skips null ones.
     */
    public static Actor[] effects = new Actor[256];
    public static int effectCount = 0;

    public static int itemSelect;
    public static int bonusTicks = 0;
    public static int fadeIndex;

    public static int pressedKeys;
    public static int backgroundDirty;

    public static int dirtyFlags;
    public static Sprite smallFont;
    public static Sprite numberRenderer;

    public static Sprite[] sprites;

    /**
     * Builds cellData for mode 0 and then calls fillBoard. Difficulties below 11 read a level
     * record from resource pack "/d8"; difficulty 11 and up build a random 8×7 layout instead.
     */
    private static void loadLevel() {
        if (difficulty < 11) {
            int pack = 8;
            loadResourceTable("/d" + pack, true);
            byte[] level = readResource(difficulty, false);
            releaseResources();
            // The record starts with column count, row count and cycleLength, followed by cols ×
            // rows cell bytes in row order. For example, in a 3×2 level cell (2,1) is read from
            // level[3 + 5] and stored at cellData[2 + 8].
            boardCols = level[0];
            boardRows = level[1];
            setFocus(boardCols / 2, boardRows / 2);
            cycleLength = level[2];
            int i = 3;
            for (int y = 0; y < boardRows; y++) {
                for (int x = 0; x < boardCols; x++) {
                    // Masking with 0xff turns a negative Java byte into 0..255, so the blocker
                    // code 255 compares correctly against CELL_BLOCKER.
                    cellData[x + y * 8] = level[i++] & 0xff;
                    if (cellData[x + y * 8] == CELL_FAKE_FG_BOMB) {
                        cellData[x + y * 8] = FG_BOMB;
                    }
                    if (cellData[x + y * 8] == CELL_FAKE_FG_CLEAN) {
                        cellData[x + y * 8] = FG_CLEAN;
                    }
                    if (cellData[x + y * 8] == CELL_FAKE_FG_MAGIC) {
                        cellData[x + y * 8] = FG_MAGIC;
                    }
                    if (cellData[x + y * 8] == CELL_BLOCKER) {
                        cellData[x + y * 8] = CELL_EMPTY;
                    }
                }
            }
        } else {
            boardCols = 8;
            boardRows = 7;
            setFocus(boardCols / 2, boardRows / 2);
            cycleLength = 6;
            for (int i = 0; i < 8 * 7; i++) {
                cellData[i] = CELL_EMPTY;
            }
            for (int i = 0; i < 5; i++) { // put values 0..4 into five distinct free cells
                int j;
                do {
                    // Retries until it hits a still-empty cell, so the five values 0..4 always
                    // land in five different cells.
                    j = nextRandom(boardCols) + nextRandom(boardRows) * 8;
                } while (cellData[j] != CELL_EMPTY);
                cellData[j] = i;
            }
            placeSpecialCells();
        }
        // Resets the five match slots, with count 0 and kind -1, before the board is filled.
        for (int i = 0; i < 5; i++) {
            matchCounts[i] = 0;
            matchKinds[i] = -1;
        }
        fillBoard();
    }

    /**
     * Makes three independent random picks. A pick that lands on an occupied cell places nothing,
     * so one board can get anywhere from zero to three of the bomb, clean and magic marks.
     */
    private static void placeSpecialCells() {
        int i = nextRandom(boardCols) + nextRandom(boardRows) * 8;
        if (cellData[i] == CELL_EMPTY) {
            cellData[i] = FG_BOMB;
        }
        i = nextRandom(boardCols) + nextRandom(boardRows) * 8;
        if (cellData[i] == CELL_EMPTY) {
            cellData[i] = FG_CLEAN;
        }
        i = nextRandom(boardCols) + nextRandom(boardRows) * 8;
        if (cellData[i] == CELL_EMPTY) {
            cellData[i] = FG_MAGIC;
        }
    }

    /**
     * Resets all per-game state and builds the board for gameMode. It must run after gameMode,
     * difficulty, isTimedMode and currentScreen are set, because every branch below reads them.
     */
    private static void startGame2() {
        for (int i = 0; i < 6; i++) {
            cycleTypes[i] = i;
        }
        // One hundred random swaps of a 0..5 identity array always leave a permutation, so each
        // kind still appears exactly once in cycleTypes.
        for (int i = 0; i < 100; i++) {
            int first = nextRandom(6);
            int second = nextRandom(6);
            int t = cycleTypes[first];
            cycleTypes[first] = cycleTypes[second];
            cycleTypes[second] = t;
        }
        // Mode 5 keeps cachedLevel; every other mode drops it and asks for garbage collection.
        if (gameMode != 5) {
            if (cachedLevel != null) {
                cachedLevel = null;
                System.gc();
            }
        }
        bonusTicks = 0;
        fadeIndex = 0;
        cameraX = -1;
        auxCounter = -1;
        markDirty(true);
        backgroundDirty = -1;
        dirtyFlags = -1;
        lastSelectedRow = -1;
        displayScore = 0;
        // Counts kinds from cellTypes as the previous board left them; fillBoard rebuilds
        // kindCounts later for the new board.
        countTypes();
        boardDone = false;
        boardCols = 8;
        boardRows = 7;
        setFocus(boardCols / 2, boardRows / 2);
        animating = true;
        bossHp = 0;
        cheatLevel = 0;
        dirtyFlag = 0;
        bossFlag = true;
        fallSpeed = 12;
        actionCount = 0;
        hpBarLength = moveCount;
        comboCount = 0;
        clearedMask = 0;
        achievementFlags = 0;
        hoverRow = -1;
        lastEventType = -1;
        cursorX = -1;
        cursorY = -1;
        paused2 = false;
        cursorVisible = false;
        energy = 120;
        lastDrawnSeconds = -1;
        barPosition = 1000;
        barTargetValue = 1000;
        bossHp = 0;
        cycleLength = 6;
        stateTicks = 0;
        setSoundIndex(0);

        resetSelection();
        // cellData is cleared before the mode switch, so loadLevel's random branch and
        // placeSpecialCells both start from an all-empty grid.
        for (int i = 0; i < 8 * 7; i++) {
            cellData[i] = CELL_EMPTY;
        }
        switch (gameMode) {
            case MODE_SCROLL:
                loadLevel();
                break;
            case MODE_FIT:
                // In timed fit mode the goal is levelGoals[difficulty] with 120 energy, for
                // example 1000 at difficulty 2; untimed play gets 300 energy and no goal.
                if (isTimedMode) {
                    energy = 120;
                    bestScore = levelGoals[difficulty];
                } else {
                    energy = 300;
                }
                barPosition = 1000;
                barTargetValue = 1000;
                fillBoard();
                placeSpecialCells();
                break;
            case MODE_FILL:
                energy = 120;
                cycleLength = 4;
                boardCols = 7;
                boardRows = 7;
                // Timed fill mode sizes the board by difficulty. For example, difficulty 6 gives
                // 5×6 with five kinds, and difficulty 11 gives the full 8×7. Any other difficulty
                // keeps the 7×7, four-kind default.
                if (isTimedMode) {
                    switch (difficulty) {
                        case 0:
                            boardCols = 4;
                            boardRows = 4;
                            break;
                        case 1:
                            boardCols = 5;
                            boardRows = 4;
                            break;
                        case 2:
                            boardCols = 5;
                            boardRows = 5;
                            break;
                        case 3:
                            boardCols = 6;
                            boardRows = 5;
                            break;
                        case 4:
                            boardCols = 5;
                            boardRows = 6;
                            break;
                        case 5:
                            boardCols = 6;
                            boardRows = 6;
                            break;
                        case 6:
                            boardCols = 5;
                            boardRows = 6;
                            cycleLength = 5;
                            break;
                        case 7:
                            boardCols = 6;
                            boardRows = 5;
                            cycleLength = 5;
                            break;
                        case 8:
                            boardCols = 6;
                            boardRows = 6;
                            cycleLength = 5;
                            break;
                        case 9:
                            boardCols = 7;
                            boardRows = 6;
                            cycleLength = 5;
                            break;
                        case 10:
                            boardCols = 7;
                            boardRows = 7;
                            cycleLength = 5;
                            break;
                        case 11:
                            boardCols = 8;
                            boardRows = 7;
                            cycleLength = 5;
                            break;
                        default:
                            break;
                    }
                }
                setFocus(boardCols / 2, boardRows / 2);
                // Set after the size switch so it matches the final board, for example 5 × 6 = 30.
                boardCellCount = boardCols * boardRows;
                hintCellX = 0;
                cursorCol = 0;
                fillBoard();
                placeSpecialCells();
                animating = true;
                animTicks = 0;
                break;
            case 3:
                energy = 120;
                cycleLength = 6;
                fillBoard();
                placeSpecialCells();
                animating = true;
                // The target kind is drawn from the kinds actually in play, and the clear count
                // comes from levelTimes. At difficulty 2, clearing 20 tiles of that kind sets
                // boardDone in recordCellCleared.
                bonusIndex = cycleTypes[nextRandom(cycleLength)];
                animStep = levelTimes[difficulty];
                hintRow = 0;
                animTicks = 0;
                break;
            case 4:
                // Mode 4 takes its board from loadPuzzleLevel rather than fillBoard, then
                // re-centres the focus on whatever size that left.
                loadPuzzleLevel(difficulty);
                setFocus(boardCols / 2, boardRows / 2);
                animating = false;
                break;
            case 5:
                setSoundIndex(35);
                restartLevel();
                bossFlag = false;
                // Untimed mode 5 starts with zero energy, and maxEnergy below copies that zero.
                if (!isTimedMode) {
                    energy = 0;
                }
                break;
            case 8:
                barPosition = 0;
                cycleLength = 6;
                displayScore = bestLevel;
                // The bar target is the score as a per-mille share of the next threshold. For
                // example, displayScore 30 at levelIndex 2 gives 30 * 1000 / 50 = 600.
                barTargetValue = displayScore * 1000 / scoreThresholds[levelIndex + 1];
                fillBoard();
                animating = false;
                break;
            case 9: {
                cycleLength = 6;
                fillBoard();
                // The 1 + offset keeps the marked cell out of column 0 and row 0.
                int x = 1 + nextRandom(boardCols - 2);
                int y = 1 + nextRandom(boardRows - 2);
                cellData[x + y * 8] = 30;
                break;
            }
            default:
                break;
        }
        escapeCount = 0;
        missCount = 0;
        actionTarget = 0;
        actionType = 0;
        resetInput(0);
        // Screen 35 skips the opening tile animation setup entirely.
        if (currentScreen != 35) {
            if (difficulty <= 4) {
                int index = 0;
                for (int y = 0; y < boardRows; y++) {
                    // Lower rows get smaller values. With 7 rows, row 0 gets 14 and row 6 gets 2,
                    // while every cell starts 22 pixels above its place.
                    int bonus = 2 * (boardRows - y);
                    for (int x = 0; x < 8; x++, index++) {
                        cellOffsetY[index] = -22;
                        cardStates[index] = bonus;
                    }
                }
                for (int x = 0; x < 8; x++) {
                    // One random extra lift per column staggers the columns, so they drop in at
                    // different times.
                    int bonus = nextRandom(22);
                    for (int y = 0; y < boardRows; y++) {
                        cellOffsetY[x + y * 8] -= bonus;
                    }
                }
            } else {
                // Exchanging each cell's current and target offsets plays whatever positions
                // layoutTiles produced in the opposite direction.
                layoutTiles(2 * nextRandom(12));
                for (int i = 0; i < 8 * 7; i++) { // swap current and target positions
                    int t = cellOffsetX[i];
                    cellOffsetX[i] = tileTargetX[i];
                    tileTargetX[i] = t;
                    t = cellOffsetY[i];
                    cellOffsetY[i] = tileTargetY[i];
                    tileTargetY[i] = t;
                }
            }
        }
        // Captures the starting energy as the cap that floodMark's refill respects.
        maxEnergy = energy;
        fallbackState = currentScreen;
        setSoundIndex(19);
    }

    /**
     * Zeroes the per-kind tallies and recounts kindCounts from the low byte of each cellTypes
     * entry, ignoring kinds 6 and above.
     */
    private static void countTypes() {
        for (int i = 0; i < 6; i++) {
            kindCounts[i] = 0;
            partyAttack[i] = 0;
            partyDefense[i] = 0;
            partyAgility[i] = 0;
        }
        for (int i = 0; i < 8 * 7; i++) {
            if ((cellTypes[i] & 0xff) < 6) {
                kindCounts[cellTypes[i] & 0xff]++;
            }
        }
        fleeChance = 0;
    }

    /**
     * Fills every playable cell with a random kind from the first cycleLength entries of
     * cycleTypes. It strips out matches until none remain, and repeats the whole fill while
     * animCounter is still zero after computePossibleMoves.
     */
    private static void fillBoard() {
        do {
            for (int i = 0; i < 6; i++) {
                kindCounts[i] = 0;
            }
            comboCount2 = 0;

            // Walks the full 8×7 grid so that slots outside the active board are written as
            // KIND_WILDCARD rather than left stale.
            for (int i = 0, y = 0; y < 7; y++) {
                for (int x = 0; x < 8; x++, i++) {
                    if (x >= boardCols || y >= boardRows) {
                        cellTypes[i] = KIND_WILDCARD;
                        continue;
                    }
                    if (cellData[i] == KIND_WILDCARD) {
                        cellTypes[i] = KIND_WILDCARD;
                        continue;
                    }
                    // cycleTypes values are 0..5, so the kindCounts increment stays inside its six
                    // slots.
                    cellTypes[i] = cycleTypes[nextRandom(cycleLength)];
                    kindCounts[cellTypes[i]]++;
                }
            }
            // regenerate matched cells until the board has no match left
            do {
                for (int i = 0; i < 8 * 7; i++) {
                    cellMarks[i] = 0;
                }
                hintCount = 0;
                for (int y = 0; y < boardRows; y++) {
                    for (int x = 0; x < boardCols; x++) {
                        if (cellMarks[x + y * 8] != 0) {
                            continue;
                        }
                        // After each match found from an unmarked start, cardAnswers is added into
                        // cellMarks and lastTurn into hintCount. Cells already marked are not used
                        // as new starts in this pass.
                        if (checkMatchAt(x, y)) {
                            hintCount += lastTurn;
                            for (int i = 0; i < 8 * 7; i++) {
                                cellMarks[i] += cardAnswers[i];
                            }
                        }
                    }
                }
                // Every marked cell becomes KIND_BLOCKER and its kind count drops. The loop runs
                // again while the last scan found any match, so the board ends with none.
                for (int i = 0; i < 8 * 7; i++) {
                    if (cellMarks[i] != 0) {
                        kindCounts[cellTypes[i]]--;
                        cellTypes[i] = KIND_BLOCKER; // used as an empty marker
                    }
                }

                resetLockedColumn();
            } while (hintCount != 0);
            // Runs once per finished fill. animCounter is reset to 0 at the end of this method, so
            // the next call starts the same test from zero.
            computePossibleMoves();
        } while (animCounter == 0);

        // Current and target offsets are set to the same grid spot, so no tile is mid-move after a
        // fill.
        for (int y = 0; y < 7; y++) {
            for (int x = 0; x < 8; x++) {
                cellOffsetX[x + y * 8] = columnOffsets[x];
                cellOffsetY[x + y * 8] = rowOffsets[y];
                tileTargetX[x + y * 8] = columnOffsets[x];
                tileTargetY[x + y * 8] = rowOffsets[y];
            }
        }
        for (int i = 0; i < 8 * 7; i++) {
            animStates[i] = cellTypes[i];
            cellStates[i] = 2;
            cardStates[i] = 0;
            // On screen 17 the existing cardLocked and cardFlags are kept; on every other screen
            // they are reset.
            if (currentScreen != 17) {
                cardLocked[i] = 1;
                cardFlags[i] = 0;
            }
        }
        // hintCellX survives a refill only in mode 2 on screen 17.
        if (gameMode != 2 || currentScreen != 17) {
            hintCellX = 0;
        }
        eventRunning = false;
        animCounter = 0;
    }

    /**
     * Runs the opening in two phases keyed on stateTicks. Phase 0 plays the tile animation until
     * it reports done; after that, ticks count up, tick 5 shows the mode's title and info texts,
     * and tick 6 ends the intro.
     */
    private static void updateIntro() {
        if (stateTicks == 0) {
            if (difficulty <= 4) {
                // Mirrors startGame2: difficulty 4 and below uses the drop animation set up there,
                // and higher difficulties settle the swapped layoutTiles offsets.
                if (!advanceTileAnimation(22)) {
                    stateTicks = 1;
                    return;
                }
            } else {
                if (!settleTileAnimation(2)) {
                    stateTicks = 1;
                    return;
                }
            }
        } else {
            stateTicks++;
            if (stateTicks == 5) {
                int titleId = -1, infoId = -1;
                switch (gameMode) {
                    case MODE_SCROLL:
                        if (isTimedMode || difficulty == 0) {
                            titleId = 139;
                        }
                        infoId = 8;
                        break;
                    case MODE_FIT:
                        if (isTimedMode) {
                            titleId = 141;
                            infoId = 9;
                        } else {
                            titleId = 140;
                            infoId = 13;
                        }
                        break;
                    case MODE_FILL:
                        titleId = 146;
                        infoId = 10;
                        break;
                    case 3:
                        titleId = 145;
                        infoId = 11;
                        break;
                    case 4:
                        if (isTimedMode) {
                            titleId = 143;
                        }
                        infoId = 12;
                        break;
                    case 5:
                        if (isTimedMode) {
                            titleId = 148;
                        } else {
                            titleId = 147;
                        }
                        infoId = 14;
                        break;
                    case 8:
                        titleId = 142;
                        infoId = 15;
                        break;
                    case 9:
                        titleId = 144;
                        infoId = 16;
                        break;
                    default:
                        break;
                }
                if (titleId != -1) {
                    setEvent(1);
                    int indexOf;
                    String s = getText2(titleId);
                    // '*' in the title is replaced by the mode's target value
                    if (isTimedMode && gameMode == MODE_FIT) {
                        indexOf = s.indexOf('*');
                        s = s.substring(0, indexOf) + bestScore + s.substring(indexOf + 1);
                    }
                    if (gameMode == 3) {
                        // Tints one smallFont colour slot to the target kind's alert colour and
                        // remembers that kind in lastBonusType.
                        smallFont.backgroundImage[3][1] = alertColors[bonusIndex];
                        indexOf = s.indexOf('*');
                        s = s.substring(0, indexOf) + animStep + s.substring(indexOf + 1);
                        lastBonusType = bonusIndex;
                    }
                    showText(s);
                    showSubText(getText2(infoId));
                    setSize(-2389082, -4037499);
                    refreshMenu();
                }
            }
            // Resets stateTicks to 0 so that a later entry into this state starts again from the
            // animation phase.
            if (stateTicks == 6) {
                setSoundIndex(20);
                stateTicks = 0;
                playSound(31);
            }
        }
    }

    /**
     * Spawns the sprites[19] actor on the first tick. It stays in this state until itemSelect
     * reaches 0, and then passes the saved fallbackState to setSoundIndex.
     */
    private static void updateTransition() {
        stateTicks++;
        if (stateTicks == 1) {
            Actor entity;
            addEntity(entity = new Actor(1, new int[]{0}, sprites[19], 88, 109));
            insertEntity(entity);
        }
        // While any key is pressed, each matching actor is pushed down to at least its frame
        // height minus 2.
        if (pressedKeys != 0) {
            for (int i = 0; i < effectCount; i++) {
                if (effects[i] == null || effects[i].kind != 1 || effects[i].sprite != sprites[19]) {
                    continue;
                }
                int bottom = effects[i].sprite.getFrameHeight(0) - 2;
                if (effects[i].y < bottom) {
                    effects[i].y = bottom;
                }
            }
        }
        if (itemSelect == 0) {
            setSoundIndex(fallbackState);
            stateTicks = 0;
        }
    }

    /**
     * Redraws changed cells into the back buffer only when dirtyFlags is set, then clears that
     * flag. It copies the buffer to the screen and overlays a black band that grows from row 109.
     */
    private static void paintTransition(Graphics g) {
        if (dirtyFlags != 0) {
            drawChangedCells(screenGraphics);
        }
        drawHud();
        dirtyFlags = 0;
        g.drawImage(backBuffer, 0, 0, 0);
        drawBoard(g);
        // The half-height is 8 per tick and stops at 24. Tick 1 covers rows 101 to 116, and from
        // tick 3 on it covers 85 to 132, with light edge lines inside.
        int v = 8 * stateTicks;
        if (v > 24) {
            v = 24;
        }
        g.setColor(0);
        g.fillRect(0, 109 - v, 176, v * 2);
        if (v >= 2) {
            g.setColor(0xFFF6D2D6);
            g.drawLine(0, 109 - v + 1, 176, 109 - v + 1);
            g.drawLine(0, 109 + v - 2, 176, 109 + v - 2);
        }
        drawPause(g);
    }

    /**
     * Screen 35 starts a new round and records itself as the fallback. Every other screen restarts
     * through startGame2, which also sets the fallback.
     */
    private static void onLevelEnd() {
        switch (currentScreen) {
            default:
                startGame2();
                break;
            case 35:
                startNewRound();
                fallbackState = currentScreen;
                setSoundIndex(19);
                break;
        }
    }

    /**
     * Advances the equipFlags stamp only while the board is animating; otherwise every cell
     * cleared in one pass gets the same stamp.
     */
    private static void tickTimer() {
        if (!animating) {
            return;
        }
        equipFlags++;
    }

    /**
     * Counts one cleared tile using the low byte of its type. Kinds 6 and above return early, so
     * they never touch the per-kind arrays.
     */
    private static void recordCellCleared(int index) {
        int value = cellTypes[index] & 0xff;
        // In mode 3 a cleared target-kind tile spawns an actor at the cell centre, 11 pixels in
        // from its offset, before any counting.
        if (gameMode == 3 && value == bonusIndex) {
            int x = boardOriginX + cellOffsetX[index] + 11;
            int y = boardOriginY + cellOffsetY[index] + 11;
            addEntity(new Actor(1, sprites[31 + value], 0, x, y, 163, 11));
        }
        if (value >= 6) {
            return;
        }
        idleFrames++;
        escapeCount++;
        bonusCount++;
        partyDefense[value]++;
        actionDamage[value]++;
        if (gameMode == 8) {
            bonusPoints++;
        } else if (gameMode == 3 && value == bonusIndex && partyDefense[bonusIndex] >= animStep) {
            boardDone = true;
        }
        // The equality test means the kind's bit in clearedMask is set only once, when its count
        // reaches exactly 5000.
        if (actionDamage[value] == 5000) {
            clearedMask |= 1 << value;
        }
    }

    /**
     * Clears a whole row (horizontal) or column of the active board. It stamps each cell with the
     * current equipFlags and its chain depth, and recurses into the crossing line, five depth
     * steps deeper, for any cell carrying CELL_LINE_SHIFT_H.
     */
    private static void floodMark(int x, int y, boolean horizontal, int depth) {
        hintCount2++;
        // Each call, including each recursive one, refills 5 energy up to maxEnergy when bossFlag
        // is set.
        if (bossFlag) {
            energy += 5;
            if (energy > maxEnergy) {
                energy = maxEnergy;
            }
        }
        // Outside mode 8, each flood adds 5 × baseReward points; for example, baseReward 3 adds
        // 15.
        if (gameMode != 8) {
            bonusPoints += 5 * baseReward;
        }

        if (horizontal) { // clear the whole row y
            // A row flood widens the horizontal dirty bounds to the whole row, and a column flood
            // below does the same vertically.
            accessoryIndex = 0;
            dirtyMaxX = boardCols - 1;

            for (int col = 0; col < boardCols; ++col) {
                int idx = col + y * 8;
                if (cellTypes[idx] == KIND_BLOCKER || isBlocker(cellTypes[idx])) {
                    continue;
                }

                if (cellRevealDelays[idx] == 0) {
                    recordCellCleared(idx);
                }
                // Keeps the smallest nonzero depth, so a cell reached both directly and through a
                // chain records the shorter path.
                if ((cellFirstTick[idx] == 0) || (cellFirstTick[idx] > depth)) {
                    cellFirstTick[idx] = (byte) depth;
                }
                // A cell is re-stamped only when it is unstamped or stamped later than the current
                // tick. Because tickTimer moves equipFlags on after each stamp, a cell already hit
                // in this chain does not trigger its crossing line again.
                if ((cellRevealDelays[idx] == 0) || ((cellRevealDelays[idx] > equipFlags))) {
                    cellRevealDelays[idx] = equipFlags;
                    tickTimer();

                    cardAnswers[idx] = 2;

                    if ((cellTypes[idx] & CELL_LINE_SHIFT_H) != 0) {
                        floodMark(col, y, false, depth + 5); // flagged cell also clears its column
                    }
                }
            }
        } else { // clear the whole column x
            armorIndex = 0;
            dirtyMaxY = boardRows - 1;

            for (int row = 0; row < boardRows; ++row) {
                int idx = x + row * 8;
                if (cellTypes[idx] == KIND_BLOCKER || isBlocker(cellTypes[idx])) {
                    continue;
                }
                if (cellRevealDelays[idx] == 0) {
                    recordCellCleared(idx);
                }
                if (cellFirstTick[idx] == 0 || (cellFirstTick[idx] > depth)) {
                    cellFirstTick[idx] = (byte) depth;
                }
                if (cellRevealDelays[idx] == 0 || (cellRevealDelays[idx] > equipFlags)) {
                    cellRevealDelays[idx] = equipFlags;
                    tickTimer();

                    // Column clears record 1 here and row clears record 2, so cardAnswers keeps
                    // the direction that last stamped the cell.
                    cardAnswers[idx] = 1;

                    if ((cellTypes[idx] & CELL_LINE_SHIFT_H) != 0) {
                        floodMark(x, row, true, depth + 5); // flagged cell also clears its row
                    }
                }
            }
        }
    }

    /**
     * Clears one cell already chosen through cardAnswers. It skips cells already stamped and
     * blockers, stamps the cell, floods its row if it is flagged, counts the cell, and widens the
     * dirty bounds to cover it.
     */
    private static void markCell(int idx) {
        if (cardAnswers[idx] == 0 || cellRevealDelays[idx] != 0 || isBlocker(cellTypes[idx])) {
            return;
        }
        int x = idx % 8;
        int y = idx / 8;
        if (cellFirstTick[idx] == 0) {
            cellFirstTick[idx] = 1;
        }
        cellRevealDelays[idx] = equipFlags;
        tickTimer();

        // The cell is stamped before the flood, so the row flood does not count it a second time;
        // it is counted once by the recordCellCleared call below.
        if ((cellTypes[idx] & CELL_LINE_SHIFT_H) != 0) {
            floodMark(x, y, true, 5);
        }
        recordCellCleared(idx);

        // accessoryIndex and armorIndex track the lowest column and row touched, and dirtyMaxX and
        // dirtyMaxY track one past the highest.
        if (x < accessoryIndex) {
            accessoryIndex = x;
        }
        if (x + 1 > dirtyMaxX) {
            dirtyMaxX = x + 1;
        }
        if (y < armorIndex) {
            armorIndex = y;
        }
        if (y + 1 > dirtyMaxY) {
            dirtyMaxY = y + 1;
        }
    }

    /**
     * Plays the bonus sound, multiplies curseTimer by score, and shows frame score - 2 of
     * sprites[30]. A score of 2 shows frame 0, so scores below 2 would ask for a negative frame.
     */
    private static void addBonus(int score, int x, int y) {
        playSound(-2);
        curseTimer *= score;

        Actor entity;
        addEntity(entity = new Actor(1, new int[]{score - 2}, sprites[30], x, y));
    }

    /**
     * Zero and negative scores are ignored entirely. Otherwise it shows a number popup timed at
     * 100 and adds the score to displayScore at the same moment.
     */
    private static void addScorePopup(int score, int x, int y) {
        if (score <= 0) {
            return;
        }
        Actor entity;
        addEntityTimed(entity = new Actor(2, new int[]{score, 0}, numberRenderer, x, y), 100);
        displayScore += score;
    }
}
