/*
 * Sets up and runs a tile board of up to 8 by 7 cells, stored in flat 56-element arrays indexed x
 * + (y << 3), with nearly all state held in public static fields shared across the game.
 * startGame, or handleState, resets counters and applies the rules for gameMode. It fills the
 * board through fillBoard or loadLevel, places the tiles for an entry animation and switches to
 * mode 19, with fallbackState holding where to return afterwards. showLevelMessage and updateIntro
 * are stepped once per tick through stepCounter, and drawFrame paints the board, the HUD, a
 * central band and the overlays. Clearing runs from clearTile into propagateMatch, which can
 * recurse along crossing lines, and into scoreTile, which updates per-kind counters and goal
 * flags.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game canvas: level loading and setup, board filling, match propagation, scoring
// and the overlay effects drawn on the play screen.
public final class GameEngine extends Canvas implements Runnable {

    /**
     * Set from levelRewards[levelIndex] in hard mode 1, and written into the level message text in
     * place of '*'.
     */
    public static int targetScore;

    /**
     * Defaults for the full grid. The flat arrays always use a row stride of 8, so on a narrower
     * board fillBoard writes 26 into columns boardWidth to 7 of every row.
     */
    public static int boardWidth = 8;
    public static int boardHeight = 7;

    /**
     * Mode 2 sets this to the playable cell count boardWidth * boardHeight, for example 36 on a 6
     * by 6 board.
     */
    public static int allowedMoves;
    public static int maxMoves;
    public static int menuBottom;

    public static int[] doorTileIds = {4, 17, 18, 19, 20, 21, 63, 64};
    public static int[] frameSetA = {0, 1, 2, 3, 4, 5, 74, 29, 6, 7, 70, 64};
    public static int[] frameSetB2 = {5, 22, 24, 26, 36, 63, 64};
    public static int[] frameSetC = {70, 30, 5, 29, 31, 32, 0, 7, 63, 64};
    public static int[] frameSetD2 = {36, 37, 38, 39, 40, 41, 42, 70, 64};
    public static int[] creditsMenu = {46, 47, 48, 63, 64};
    public static int[] aboutMenu = {49, 50, 51, 63, 64};

    /**
     * Per-kind tile counts for kinds 0 to 5. fillBoard keeps them in step as it places and removes
     * tiles, and resetTileCounts recounts them from board.
     */
    public static int[] colorCounts = new int[6];
    public static int[] kindSnapshot = new int[6];
    /**
     * Incremented per kind by scoreTile. In mode 3 the entry for the target kind dirtyFlagA is
     * compared with animPhase.
     */
    public static int[] kindCleared = new int[6];
    public static int[] kindScored = new int[6];

    public static int[] colHeights = new int[8];
    /**
     * Per-kind running totals raised by scoreTile and not cleared by resetTileCounts. Reaching
     * exactly 5000 sets that kind's bit in achievedMask.
     */
    public static int[] highScores = new int[6];

    public static boolean gameOver;

    public static boolean animating;

    public static int[][] stringTable = new int[16][56];

    public static int bonusBaseTime;

    public static int eventCount = 0;
    public static int actionCount;

    public static int earnedFlagsA = 0;

    public static int comboPoints;

    public static Image backgroundImage;

    public static SpriteRenderer dataLoader;

    public static int energy;

    public static int levelIndex;

    public static int score2;

    public static int savedCoinsD = 0;

    public static int barTarget;
    public static int barShownValue;

    /**
     * Copied from energy at the end of startGame, so it becomes the cap that propagateMatch
     * applies when it adds charge.
     */
    public static int energyMax = 1;

    public static int bestScore = 0;
    public static int bestRound;
    public static int totalMoves;
    public static int chainCount = 0;

    public static int bonusA;

    public static int roundsPlayed;

    public static int lastTile;

    public static int bonusCount = 0;

    public static int animFrames = 6;

    public static int achievedMask = 0;

    public static int itemCount = 0;

    public static int idleTicks;

    public static int menuTicks;

    public static int coinsCollected = 0;

    /**
     * Stamp written into cellCooldowns. advanceStep raises it only while animating, and because it
     * is a byte it wraps from 127 to -128.
     */
    public static byte animSpeed;

    public static int accumulator;

    public static int frameTicks;

    public static int lastKindHit = -1;

    public static final int[] titleColors = {4037322, 10733026, 4037322};
    public static final int[] highlightColors = {16375779, 16176095, 16176095};
    public static final int[] shadeColors = {16376799, 16179155, 16179155};
    /**
     * Indexed by tile kind 0 to 5. showLevelMessage uses the entry for the mode 3 target kind as a
     * text color.
     */
    public static final int[] colorPalette = {-65536, -8421505, -1470459, -16746752, -16776961, -65281};
    public static final int[] frameOffsets = {96, 32, 0, 64};
    public static final int[] buttonX = {20, 63, 107, 22, 63, 107};
    public static final int[] buttonY = {42, 46, 42, 88, 92, 88};
    public static Graphics screenGraphics;
    public static int viewX;
    public static int viewY;
    public static int[][] menuTables = new int[8][];
    public static boolean optionEnabled;
    public static Image overlayImage;
    public static int elapsedTicks;
    public static byte pendingAction = 0;
    public static boolean hardMode;
    public static int boardY;
    public static int dragStartY;
    public static int dragEndX;
    public static int dragEndY;
    public static int hudValue;
    public static int[] columnX = new int[10];
    public static int[] rowY = new int[9];
    /**
     * One tile per cell at index x + (y << 3). The low byte holds the kind, below 6 for ordinary
     * kinds, and bit 4096 makes propagateMatch also sweep the cell's crossing line.
     */
    public static int[] board = new int[56];
    public static int[] cellFlags2 = new int[56];
    /**
     * Sum of the cellFlags2 marks from every combo found in one fillBoard pass. Cells that end up
     * nonzero are removed before settling.
     */
    public static int[] comboFlags = new int[56];
    public static int[] fallDelay = new int[56];
    /**
     * Per-cell layout values used before filling: -1 is empty, 26 is copied into board by
     * fillBoard, and level-file values 5, 6 and 7 are stored as 256, 512 and 768.
     */
    public static int[] cellData = new int[56];
    public static byte[] cellCharges = new byte[56];
    /**
     * Per-cell animSpeed stamp. Zero means no sweep has cleared the cell yet, and scoreTile is
     * only called while it is zero.
     */
    public static byte[] cellCooldowns = new byte[56];
    /**
     * Lowest nonzero listIndex that reached the cell, so a cell hit both directly and through a
     * chained crossing keeps the lower value.
     */
    public static byte[] cellDelays = new byte[56];
    public static int[] cellHits = new int[56];
    public static int maxCellHits;
    public static int[] cellLinks = new int[56];
    public static int[] cellDirty = new int[56];
    public static int[] cellX = new int[56];
    public static int[] cellY = new int[56];
    public static int[] targetOffsetX = new int[56];
    public static int[] targetOffsetY = new int[56];
    public static int[] cooldowns = new int[5];
    public static int[] lastMatchKind = new int[5];
    public static int hintTimer;
    /**
     * Indexed by rankLevel + 1 as the divisor for the mode 8 progress bar, which is measured out
     * of 1000.
     */
    public static int[] scoreThresholds = {0, 10, 25, 50, 100, 250, 500, 750, 1000, 1500, 2500, 3000, 5000, 7500, 10000, 99999};
    public static int boardOffsetX;
    public static int boardOffsetY;
    public static int screenState;
    public static int fallbackState;
    /**
     * Tick counter shared by showLevelMessage, updateIntro and the band height in drawFrame. Each
     * phase sets it back to 0 when it hands over.
     */
    public static int stepCounter;
    public static int subState;
    public static int menuIndex = 0;
    public static int gameMode;
    public static int cursorIndex;
    public static int hoverY;
    public static int lastInput;
    public static int menuSelection;
    public static int dirtyFlagA;
    public static int animPhase;
    public static int ammoCount;
    public static int bonusTimer;
    public static boolean boardCleared;
    public static boolean boardBusy = false;
    public static int flipPending = 0;
    public static int dragMarkY;
    public static int timeLimit;
    public static boolean autoCharge;
    public static boolean paused = false;
    /**
     * Both tables hold 12 entries indexed by levelIndex, so levelIndex must stay within 0 to 11
     * where they are read: rewards in hard mode 1, costs in mode 3.
     */
    public static final int[] levelRewards = {500, 750, 1000, 1250, 1500, 2000, 2500, 3000, 3500, 4000, 4500, 5000};
    public static final int[] levelCosts = {10, 15, 20, 20, 25, 30, 30, 35, 40, 40, 45, 50};
    /**
     * Shuffled permutation of kinds 0 to 5. fillBoard draws only from its first animFrames
     * entries, so the set of kinds in play changes from game to game.
     */
    public static int[] candidateIds = new int[6];
    public static int multiplier;
    public static int pendingValue;
    /**
     * Bounds of the area touched by the current clear. propagateMatch sets a full row or column
     * span, and clearTile widens the bounds cell by cell.
     */
    public static int cursorStartX;
    public static int cursorDeltaX;
    public static int cursorStartY;
    public static int cursorDeltaY;
    public static int comboStep;
    public static int rankLevel = 0;
    public static SpriteRenderer bigImage;
    public static SpriteObject[] effects = new SpriteObject[64];
    public static int effectCount = 0;
    public static int activeSpriteCount;
    public static int bonusTicks;
    public static int keyState;
    public static int dirtyFlag;
    public static int dirtyFlags;
    public static SpriteRenderer textRenderer;
    public static SpriteRenderer effectSheet;
    public static SpriteRenderer[] sprites;

    /**
     * Builds cellData for levelIndex, then clears the five cooldown slots and fills the board.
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

            animFrames = 6;
            for (int i = 0; i < 56; i++) {
                cellData[i] = -1;
            }

            for (int i = 0; i < 5; i++) {
                int tile;
                do {
                    tile = randomInt(boardWidth) + (randomInt(boardHeight) << 3);
                } while (cellData[tile] != -1);
                cellData[tile] = i;
            }

            placeBonusTiles();
        } else {
            openResource("/d8", true);
            // Record layout: a width byte, a height byte, an animFrames byte, then width*height
            // cell bytes row by row, for example 3 + 30 bytes for a 6 by 5 level.
            byte[] data = readResourceBytes(levelNumber, false);
            closeResource();

            int offset = 0;
            boardWidth = data[offset++];
            boardHeight = data[offset++];
            setFocus(boardWidth / 2, boardHeight / 2);

            animFrames = data[offset++];

            for (int y = 0; y < boardHeight; y++) {
                for (int x = 0; x < boardWidth; x++) {
                    // Cell bytes are packed per row but written at stride 8. For width 6, the
                    // seventh cell byte (row 1, column 0) lands at index 8.
                    int tile = x + (y << 3);
                    // Masking with 0xff reads the byte as 0 to 255, so the value 255 can be
                    // recognised below and turned into -1.
                    cellData[tile] = data[offset++] & 0xff;

                    if (cellData[tile] == 5) {
                        cellData[tile] = 256;
                    }
                    if (cellData[tile] == 6) {
                        cellData[tile] = 512;
                    }
                    if (cellData[tile] == 7) {
                        cellData[tile] = 768;
                    }
                    if (cellData[tile] == 255) {
                        cellData[tile] = -1;
                    }
                }
            }
        }

        // The per-slot cooldowns and last matched kinds start cleared for every loaded level.
        for (int i = 0; i < 5; i++) {
            cooldowns[i] = 0;
            lastMatchKind[i] = -1;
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
        if (cellData[tile] == -1) {
            cellData[tile] = 256;
        }

        tile = randomInt(boardWidth) + (randomInt(boardHeight) << 3);
        if (cellData[tile] == -1) {
            cellData[tile] = 512;
        }

        tile = randomInt(boardWidth) + (randomInt(boardHeight) << 3);
        if (cellData[tile] == -1) {
            cellData[tile] = 768;
        }
    }


    /**
     * Full reset for a new game in gameMode. It shuffles the kinds, clears counters and flags,
     * applies the mode rules, fills the board and sets the tiles' entry positions before switching
     * to mode 19.
     */
    private static void startGame() {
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
        if (gameMode != 5 && bigImage != null) {
            bigImage = null;
            System.gc();
        }
        savedCoinsD = 0;
        bonusTicks = 0;
        cursorIndex = -1;
        hoverY = -1;
        persistState(true);
        dirtyFlag = -1;
        dirtyFlags = -1;
        menuTicks = -1;
        score2 = 0;
        resetTileCounts();
        boardCleared = false;
        boardWidth = 8;
        boardHeight = 7;
        setFocus(boardWidth / 2, boardHeight / 2);
        animating = true;
        idleTicks = 0;
        frameTicks = 0;
        dragMarkY = 0;
        autoCharge = true;
        timeLimit = 12;
        actionCount = 0;
        bonusBaseTime = coinsCollected;
        earnedFlagsA = 0;
        achievedMask = 0;
        bonusCount = 0;
        dragEndY = -1;
        boardY = -1;
        dragStartY = -1;
        dragEndX = -1;
        paused = false;
        gameOver = false;
        energy = 120;
        lastTile = -1;
        // The bar starts full at 1000; mode 8 below replaces both values.
        barShownValue = 1000;
        barTarget = 1000;
        idleTicks = 0;
        animFrames = 6;
        stepCounter = 0;
        setMode(0);
        clearOverlays();


        // cellData is cleared before the mode switch, so modes that call fillBoard directly find
        // no leftover layout.
        for (int i = 0; i < 56; i++) {
            cellData[i] = -1;
        }
        switch (gameMode) {
            case 0:
                loadLevel();
                break;
            case 1:
                if (hardMode) {
                    energy = 120;
                    // levelRewards has 12 entries, so this branch needs levelIndex within 0 to 11.
                    targetScore = levelRewards[levelIndex];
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
                animFrames = 4;
                boardWidth = 7;
                // The board is 7 by 7 by default. In hard mode, levelIndex 0 to 11 picks a size,
                // and from 6 upward 5 kinds are used instead of 4. Any other levelIndex keeps 7 by
                // 7.
                boardHeight = boardWidth;
                if (hardMode) {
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
                            animFrames = 5;
                            break;
                        case 7:
                            boardWidth = 6;
                            boardHeight = 5;
                            animFrames = 5;
                            break;
                        case 8:
                            boardWidth = 6;
                            boardHeight = 6;
                            animFrames = 5;
                            break;
                        case 9:
                            boardWidth = 7;
                            boardHeight = 6;
                            animFrames = 5;
                            break;
                        case 10:
                            boardWidth = 7;
                            boardHeight = 7;
                            animFrames = 5;
                            break;
                        case 11:
                            boardWidth = 8;
                            boardHeight = 7;
                            animFrames = 5;
                            break;
                    }
                }
                // Shifting right by 1 halves the sizes, as the division does elsewhere; a 5 by 6
                // board centers on 2, 3.
                setFocus(boardWidth >> 1, boardHeight >> 1);
                allowedMoves = boardWidth * boardHeight;
                maxMoves = 0;
                menuBottom = 0;
                fillBoard();
                placeBonusTiles();
                animating = true;
                bonusTimer = 0;
                break;
            case 3:
                energy = 120;
                animFrames = 6;
                fillBoard();
                placeBonusTiles();
                animating = true;
                // The target kind is always one in play, because it is drawn from the first
                // animFrames shuffled ids. animPhase is how many of that kind scoreTile must count
                // before boardCleared is set.
                dirtyFlagA = candidateIds[randomInt(animFrames)];
                animPhase = levelCosts[levelIndex];
                ammoCount = 0;
                bonusTimer = 0;
                break;
            case 4:
                loadLevel2(levelIndex);
                setFocus(boardWidth / 2, boardHeight / 2);
                animating = false;
                break;
            case 5:
                setMode(35);
                restartLevel();
                autoCharge = false;
                if (!hardMode) {
                    energy = 0;
                }
                break;
            case 8:
                barShownValue = 0;
                animFrames = 6;
                score2 = bestScore;
                // Progress out of 1000 toward the next threshold. For example, bestScore 30 with
                // rankLevel 2 divides by 50 and gives 600.
                barTarget = score2 * 1000 / scoreThresholds[rankLevel + 1];
                fillBoard();
                animating = false;
                break;
            case 9:
                animFrames = 6;
                fillBoard();
                // Picks a cell away from the border, with x in 1 to boardWidth-2 and y in 1 to
                // boardHeight-2, and gives it layout value 30 after the board is filled.
                int tilePos = 1 + randomInt(boardWidth - 2);
                int tilePosY = 1 + randomInt(boardHeight - 2);
                cellData[tilePos + (tilePosY << 3)] = 30;
        }
        totalMoves = 0;
        roundsPlayed = 0;
        bestRound = 0;
        bonusA = 0;
        resetInputState(0);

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
                        GameEngine.fallDelay[tileIndex] = fallDelay;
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
                // layoutTiles is passed an even value from 0 to 22.
                layoutTiles(2 * randomInt(12));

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
        // propagateMatch uses.
        energyMax = energy;

        // Stored so that updateIntro can return to it once its overlay finishes.
        fallbackState = screenState;
        setMode(19);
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
                int tile = board[i] & 255;
                colorCounts[tile]++;
            }
        }
        comboStep = 0;
    }


    // Fills the board with random gems, removing ready-made matches, until a move is possible.
    private static void fillBoard() {
        // The outer loop rebuilds the whole board until countPossibleMoves leaves flipPending
        // nonzero. flipPending is reset at the end, so it serves only as this loop's exit signal.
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
                    } else if (cellData[tile] == 26) {
                        board[tile] = 26;
                    } else {
                        board[tile] = candidateIds[randomInt(animFrames)];
                        colorCounts[board[tile]]++;
                    }
                    tile++;
                }
            }
            // For each combo isComboAt reports, lastInput is added to comboPoints and cellFlags2
            // is summed into comboFlags, so a cell covered by two combos is still removed once.
            // The pass repeats after settleGems until comboPoints stays 0.
            do {
                for (int i = 0; i < 56; i++) {
                    comboFlags[i] = 0;
                }
                comboPoints = 0;

                for (int y = 0; y < boardHeight; y++) {
                    for (int x = 0; x < boardWidth; x++) {
                        // Cells already marked in comboFlags are skipped as starting points for
                        // another combo check.
                        if (comboFlags[x + (y << 3)] == 0 && isComboAt(x, y)) {
                            comboPoints += lastInput;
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
            } while (comboPoints != 0);
            countPossibleMoves();

        } while (flipPending == 0);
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
            cellLinks[i] = board[i];
            cellDirty[i] = 2;
            fallDelay[i] = 0;

            // While screenState is 17, the per-cell charges and hit counts are kept.
            if (screenState != 17) {
                cellCharges[i] = 1;
                cellHits[i] = 0;
            }
        }
        // maxMoves is kept only in mode 2 while screenState is 17.
        if (gameMode != 2 || screenState != 17) {
            maxMoves = 0;
        }
        boardBusy = false;
        flipPending = 0;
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
                int index = -1;
                int msg = -1;

                switch (gameMode) {
                    case 0:
                        // Mode 0 shows a title only in hard mode or on level 0. When index stays
                        // -1, no message screen opens, but the switch to mode 20 still happens at
                        // step 6.
                        if (hardMode || levelIndex == 0) {
                            index = 139;
                        }
                        msg = 8;
                        break;
                    case 1:
                        if (hardMode) {
                            index = 141;
                            msg = 9;
                        } else {
                            index = 140;
                            msg = 13;
                        }
                        break;
                    case 2:
                        index = 146;
                        msg = 10;
                        break;
                    case 3:
                        index = 145;
                        msg = 11;
                        break;
                    case 4:
                        if (hardMode) {
                            index = 143;
                        }
                        msg = 12;
                        break;
                    case 5:
                        if (hardMode) {
                            index = 148;
                        } else {
                            index = 147;
                        }
                        msg = 14;
                        break;
                    case 8:
                        index = 142;
                        msg = 15;
                        break;
                    case 9:
                        index = 144;
                        msg = 16;
                }

                if (index != -1) {
                    startScreen(1);

                    String str = getString(index);

                    // '*' in the text is replaced by the level's number
                    if (hardMode && gameMode == 1) {
                        // The inserted value here is targetScore; at levelIndex 2 the '*' becomes
                        // 1000. Only the first '*' is replaced.
                        int pos = str.indexOf('*');
                        str = str.substring(0, pos) + targetScore + str.substring(pos + 1);
                    }
                    if (gameMode == 3) {
                        // Mode 3 tints text color slot [3][1] with the target kind's palette entry
                        // and inserts animPhase, the number of that kind to clear.
                        textRenderer.colorTable[3][1] = colorPalette[dirtyFlagA];
                        int pos = str.indexOf('*');
                        str = str.substring(0, pos) + animPhase + str.substring(pos + 1);
                        lastKindHit = dirtyFlagA;
                    }
                    setTitle(str);
                    setSubtitle(getString(msg));
                    setColorBand(-2389082, -4037499);
                    measureMenuHeight();
                }
            }

            // One tick after the message, play begins in mode 20 and the counter is free for the
            // next phase.
            if (stepCounter == 6) {
                setMode(20);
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
        if (keyState != 0) {
            for (int i = 0; i < effectCount; i++) {
                if (effects[i] != null && effects[i].type == 1 && effects[i].animSet == sprites[19]) {
                    // This is two frames before the end of sequence 0. Overlays already past it
                    // are left alone, so repeated presses never move one backwards.
                    int maxFrame = effects[i].animSet.getFrameSize(0) - 2;

                    if (effects[i].frameIndex < maxFrame) {
                        effects[i].frameIndex = maxFrame;
                    }
                }
            }
        }
        // Waits for every active sprite, not only this overlay, before leaving.
        if (activeSpriteCount == 0) {
            setMode(fallbackState);
            stepCounter = 0;
        }
    }

    private static void drawFrame(Graphics g) {

        // Changed cells are redrawn into screenGraphics first. dirtyFlags is then cleared, so
        // later frames skip that work until cells are marked again.
        if (dirtyFlags != 0) {
            redrawChangedCells(screenGraphics);
        }
        drawHud();
        dirtyFlags = 0;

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
     * When screenState is 35, the level is rebuilt through setupLevel and the state goes to mode
     * 19, as at the end of startGame. Any other state starts a full new game.
     */
    private static void handleState() {
        switch (screenState) {
            case 35:
                setupLevel();
                fallbackState = screenState;
                setMode(19);
                break;
            default:
                startGame();
        }
    }

    /**
     * Raises the stamp only while animating. When not animating, every cell cleared in a sweep
     * gets the same animSpeed stamp.
     */
    private static void advanceStep() {

        if (!animating) {
            return;
        }
        animSpeed++;
    }

    /**
     * Counts one cleared tile by its low-byte kind. Kinds 6 and above return right after the mode
     * 3 check, so they change no counters.
     */
    private static void scoreTile(int index) {
        int kind = (board[index]) & 255;

        if (gameMode == 3 && kind == dirtyFlagA) {
            int px = boardOffsetX + cellX[index] + 7;
            int py = boardOffsetY + cellY[index] + 7;
            // The flying sprite starts 7 pixels in from the cell's corner, offset by the board
            // origin, with 118 and 7 passed as its further arguments.
            SpriteObject effect = new SpriteObject(1, sprites[31 + kind], 0, px, py, 118, 7);
            addOverlay(effect);
        }

        if (kind >= 6) {
            return;
        }
        chainCount++;
        totalMoves++;
        itemCount++;
        kindCleared[kind]++;
        highScores[kind]++;

        if (gameMode == 8) {
            pendingValue++;
        } else if (gameMode == 3 && kind == dirtyFlagA && kindCleared[dirtyFlagA] >= animPhase) {
            boardCleared = true;
        }
        // Testing for equality rather than >= sets the bit once, on the 5000th tile of that kind.
        if (highScores[kind] == 5000) {
            achievedMask |= 1 << kind;
        }
    }

    // Clears a whole row (horizontal) or column; a tile with bit 0x1000 set also clears its crossing line.
    private static void propagateMatch(int startX, int startY, boolean horizontal, int listIndex) {
        // Each sweep counts as one event. It adds 5 energy, capped at energyMax, when autoCharge
        // is on, and outside mode 8 adds 5 times multiplier to pendingValue. Chained crossing
        // sweeps repeat all of this.
        eventCount++;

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
            cursorStartX = 0;
            cursorDeltaX = boardWidth - 1;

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

                // Keeps the smallest listIndex. A cell reached first by a chain at 6 and then
                // directly at 1 ends at 1.
                if (cellDelays[index] == 0 || cellDelays[index] > listIndex) {
                    cellDelays[index] = (byte) listIndex;
                }

                // The stamp is written when unset or when larger than the current animSpeed. Only
                // then is the cell marked, 2 for horizontal and 1 for vertical, and allowed to
                // chain, which limits repeated chaining from the same cell.
                if (cellCooldowns[index] == 0 || cellCooldowns[index] > animSpeed) {
                    cellCooldowns[index] = (byte) animSpeed;
                    advanceStep();
                    cellFlags2[index] = 2;

                    if ((board[index] & 4096) != 0) {
                        // The crossing column is swept with listIndex raised by 5, so each level
                        // of chaining adds 5: 1, 6, 11.
                        propagateMatch(x, startY, false, listIndex + 5);
                    }
                }
            }
        } else {
            // Mirror of the horizontal sweep over column startX; it marks cells with 1 and chains
            // into rows.
            cursorStartY = 0;
            cursorDeltaY = boardHeight - 1;

            for (int y = 0; y < boardHeight; y++) {
                int index = startX + (y << 3);

                if (board[index] == 25 || isHole(board[index])) {
                    continue;
                }

                if (cellCooldowns[index] == 0) {
                    scoreTile(index);
                }

                if (cellDelays[index] == 0 || cellDelays[index] > listIndex) {
                    cellDelays[index] = (byte) listIndex;
                }

                if (cellCooldowns[index] == 0 || cellCooldowns[index] > animSpeed) {
                    cellCooldowns[index] = (byte) animSpeed;
                    advanceStep();
                    cellFlags2[index] = 1;

                    if ((board[index] & 4096) != 0) {
                        propagateMatch(startX, y, true, listIndex + 5);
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
            cellCooldowns[index] = (byte) animSpeed;
            advanceStep();

            if ((board[index] & 4096) != 0) {
                propagateMatch(x, y, true, 5);
            }
            scoreTile(index);

            // The bounds grow to include the cell, with cursorDeltaX/Y kept one past it; x 3
            // raises cursorDeltaX to at least 4.
            if (x < cursorStartX) {
                cursorStartX = x;
            }
            if (x + 1 > cursorDeltaX) {
                cursorDeltaX = x + 1;
            }
            if (y < cursorStartY) {
                cursorStartY = y;
            }
            if (y + 1 > cursorDeltaY) {
                cursorDeltaY = y + 1;
            }
        }
    }

    /**
     * Multiplies accumulator by amount and shows frame amount - 2 of sprites[30]. For example,
     * amount 3 triples it and shows frame 1, and amount must be at least 2 for the frame to be
     * nonnegative.
     */
    private static void addEffect(int amount, int x, int y) {
        playSound(5);
        accumulator *= amount;
        SpriteObject effect = new SpriteObject(1, new int[]{amount - 2}, sprites[30], x, y);
        addOverlay(effect);
    }

    /**
     * Adds points to score2 and shows them in a type 2 popup added with 100 as the overlay
     * argument. Zero or negative points do nothing at all.
     */
    private static void addPointsPopup(int points, int x, int y) {
        if (points <= 0) {
            return;
        }
        SpriteObject effect = new SpriteObject(2, new int[]{points, 0}, effectSheet, x, y);
        addOverlayAt(effect, 100);
        score2 += points;
    }

}
