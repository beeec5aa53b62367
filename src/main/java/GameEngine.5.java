/*
 * Runs the per-frame states of a match-three board game drawn on a MIDP Canvas, with all state
 * held in shared static fields. The board is 56 ints indexed col + row * 8, with gridWidth 8
 * columns and gridHeight 7 rows. Each state method is called once per frame, advances
 * animationStep and picks the next state by writing gameStatus: the play state reads keys and
 * selects a piece, the move state trial-swaps on a copy of the board, and the match states loop
 * while chains keep forming. The layout, shuffle and repulsion code only moves destX/destY, and
 * easeTiles then glides posX/posY towards those targets over later frames.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends Canvas implements Runnable {
    /**
     * Scratch counters, one slot per index 0..7.
     */
    public static int[] counters = new int[8];
    public static final int[] BAR_COLORS_DONE = {4037322, 10733026, 4037322};
    public static final int[] HIGHLIGHT_COLORS = {16375779, 16176095, 16176095};
    public static final int[] ALT_HUD_BASE = {16376799, 16179155, 16179155};
    public static final int[] TILE_TYPE_COLORS = {-65536, -8421505, -1470459, -16746752, -16776961, -65281};
    public static final int[] FRAME_OFFSETS = {96, 32, 0, 64};
    public static Graphics gg;
    public static int arrowFrame;
    public static int animationTick;
    public static int[] FADE_IN_FRAMES = {70, 30, 5, 29, 31, 32, 0, 7, 63, 64};
    public static int[] FADE_OUT_FRAMES = {70, 75, 76, 63, 64};
    public static int[] PAUSE_MENU_CHOICES = {36, 37, 38, 39, 40, 41, 42, 70, 64};
    public static int[] currentMenu;
    public static int menuSelection;
    public static byte levelMode = 0;
    public static int[][] animationTables = new int[8][];
    public static Image fontImage;
    /**
     * Bit 0 is set the first time the last score threshold is reached in gameMode 8, so that
     * message is shown only once.
     */
    public static int unlockFlags = 0;
    public static byte gameVariant = 0;
    public static int hudX;
    public static int hudY;
    public static int hudWidth;
    public static int hudHeight;
    public static int barX;
    public static int barY;
    public static int barWidth;
    public static int barHeight;
    public static int infoX;
    public static int infoY;
    public static int infoWidth;
    public static int infoHeight;
    // screen position of each column and row of the board
    public static int[] columnX = new int[10];
    public static int[] rowY = new int[9];
    public static int gridWidth = 8;
    public static int gridHeight = 7;
    /**
     * Cell value per board index col + row * 8. The low byte holds the piece type and bit 0x80
     * marks a colour-changing piece. Bits above the low byte survive a colour swap. Value 26
     * blocks a swap, and the board counts as cleared when every cell holds 25 or 26.
     */
    public static int[] gameBoard = new int[56];
    /**
     * Copy taken before a trial swap in handleMoveInput and copied back afterwards, so testing a
     * move never changes the live board.
     */
    public static int[] gameBoardBack = new int[56];
    /**
     * 1 for cells taking part in the current effect, 0 otherwise. It is filled by startLevel or
     * copied from pendingMarks in resolveMatches.
     */
    public static int[] markedCells = new int[56];
    public static int[] pendingMarks = new int[56];
    /**
     * -1 means no link. Cells are reset to -1 when picked with fire, and the whole board is reset
     * when pause toggles.
     */
    public static int[] gameLinks = new int[56];
    // current tile positions, eased towards destX/destY
    public static int[] posX = new int[56];
    public static int[] posY = new int[56];
    /**
     * Target position of each tile relative to boardX/boardY. Only easeTiles moves posX/posY
     * towards these values.
     */
    public static int[] destX = new int[56];
    public static int[] destY = new int[56];
    public static int cursorCol;
    public static int cursorRow;
    public static int[] currentBest = new int[5];
    public static int mixTiles;
    /**
     * Score thresholds for gameMode 8, indexed by scoreLevel. They rise strictly, so the
     * level-advance loop in updatePlayState always stops before the last entry.
     */
    public static int[] scores = {0, 10, 25, 50, 100, 250, 500, 750, 1000, 1500, 2500, 3000, 5000, 7500, 10000, 99999};
    public static int boardX;
    public static int boardY;
    /**
     * How many leading entries of randomEntityId the piece-21 replacement chooses from.
     */
    public static int selectedItemCount = 6;
    /**
     * Number of the state whose handler runs each frame. Handlers set it to hand control on, for
     * example 1 after a selection, 4 after a committed swap and 0 back to play.
     */
    public static int gameStatus;
    public static int nextScreen;
    /**
     * Per-state frame counter. Each handler counts it up and acts on particular values, and every
     * state change resets it.
     */
    public static int animationStep;
    /**
     * 1 = left, 2 = right, 3 = up, 4 = down. This is the same numbering as the hint directions,
     * which are the moveFlags bit plus one.
     */
    public static int moveDir;
    public static int gameMode;
    public static int selectedPiece;
    public static int selectedIndex;
    public static int targetIndex;
    public static int highlightIndex = -1;
    public static int bonusScore;
    public static int moveCount;
    public static int score;
    public static int comboCount;
    public static int comboTotal;
    public static int comboPoints;
    public static int menuHeight;
    public static int overlayCount;
    public static boolean levelComplete;
    // per cell, bit n set when a move in direction n+1 makes a match
    public static int[] moveFlags = new int[56];
    public static boolean movesCounted = false;
    public static int possibleMoves = 0;
    public static int hintTimer = 0;
    public static int hintFromIndex;
    public static int hintToIndex;
    public static boolean hintHorizontal = false;
    public static int energyLevel;
    public static int maxEnergy = 1;
    public static boolean autoCharge;
    public static int swapFrom;
    public static int swapTo;
    /**
     * -1 before the demo starts. animateDemo cycles it through 0..25.
     */
    public static int demoIndex = -1;
    public static boolean paused = false;
    public static int inputLock = 0;
    /**
     * Bars use a 0..1000 scale, and 1000 is written when a level completes.
     */
    public static int timeBar;
    public static int progressBar;
    /**
     * Piece types a piece 21 can turn into when fired, chosen by the arrow animation frame.
     */
    public static int[] randomEntityId = new int[6];
    public static byte animSpeed;
    public static boolean skipAnim;
    public static int chainTimer = 0;
    /**
     * Count of tiles of each type. The colour swap in animateSwap moves counts from swapFrom to
     * swapTo.
     */
    public static int[] capacity = new int[6];
    public static int bestCombo;
    public static int failedSwaps = 0;
    public static int mixCount = 0;
    public static int bestComboOverall = 0;
    public static int totalCombos = 0;
    public static int scoreLevel = 0;
    public static int levelScore = 0;
    public static int[][] savedBoards = new int[16][56];
    public static boolean boardChanged;
    public static int messageDelay = -1;
    public static boolean spawnFX;
    /**
     * Bitmask of keys held this frame. Bit 0 is the pause flag read in updatePlayState, and
     * pressedKeys uses the same bit layout.
     */
    public static int heldKeys;
    public static int pressedKeys;
    public static int dragOffsetX = 0;
    public static int dragOffsetY = 0;
    public static BoxSprite spr_licdata;
    public static boolean goalReached;
    public static int goalTimer;

    /**
     * Shuffle state (status 17). Step 1 sends every tile off the board, step 10 rebuilds the board
     * while the tiles are still away, and step 20 returns to play. The tiles keep easing towards
     * their targets every frame in between.
     */
    private static void animateShuffle() {
        animationStep++;

        if (animationStep == 1) {
            // scatter the tiles off the board edges
            for (int i = 0; i < 56; i++) {
                // A random side is chosen per tile. The tile's target is pushed beyond that edge
                // and jittered by -31..32 along the other axis.
                switch (randomInt(4)) {
                    case 0:
                        destX[i] = -boardX - 15;
                        destY[i] += 32 - randomInt(64);
                        break;
                    case 1:
                        destX[i] = 143;
                        destY[i] += 32 - randomInt(64);
                        break;
                    case 2:
                        destY[i] = -boardY - 15;
                        destX[i] += 32 - randomInt(64);
                        break;
                    case 3:
                        destY[i] = 164;
                        destX[i] += 32 - randomInt(64);
                        break;
                    default:
                        break;
                }
            }
        }

        if (animationStep == 10) {
            // Save the scattered screen positions, because regenerating the board may move them.
            final int[] backupX = new int[56];
            final int[] backupY = new int[56];
            for (int i = 0; i < 56; i++) {
                backupX[i] = posX[i];
                backupY[i] = posY[i];
            }
            // Keep the old board so pieces of type 6 or above can be put back in their cells.
            final int[] pieces = new int[56];
            System.arraycopy(gameBoard, 0, pieces, 0, 56);
            boolean valid;
            // regenerate until the kept special pieces make no match
            do {
                valid = true;

                generateBoard();

                // These are reassigned after every generateBoard call, so the shuffle resumes in
                // state 17 at step 10 whatever that call leaves in them.
                gameStatus = 17;
                animationStep = 10;

                for (int j = 0, k = 0; j < gridHeight; j++, k += 8)
                    for (int i = 0; i < gridWidth; i++) {
                        final int p = pieces[k + i];
                        // Only special pieces (type 6 or higher) are carried over. If any of them
                        // now forms a match, valid turns false and the whole board is generated
                        // again.
                        if (p >= 6) {
                            gameBoard[k + i] = p;
                            if (hasMatchAt(i, j)) valid = false;
                        }
                    }

            } while (!valid);
            drawBoardCells();

            // Put the tiles back at their off-board spots so they fly in to the new layout rather
            // than appearing in place.
            for (int i = 0; i < 56; i++) {
                posX[i] = backupX[i];
                posY[i] = backupY[i];
            }
        }

        if (animationStep == 20) {
            animationStep = 0;
            gameStatus = 0;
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
        if (animationStep == 0) {
            int t = targetIndex % 8;
            int k = targetIndex / 8;

            destX[selectedIndex] = columnX[t];
            destY[selectedIndex] = rowY[k];

            t = selectedIndex % 8;
            k = selectedIndex / 8;

            destX[targetIndex] = columnX[t];
            destY[targetIndex] = rowY[k];

            playSound(7);
        }

        if (animationStep == 5) {
            int t = targetIndex % 8;
            int k = targetIndex / 8;

            destX[targetIndex] = columnX[t];
            destY[targetIndex] = rowY[k];

            t = selectedIndex % 8;
            k = selectedIndex / 8;

            destX[selectedIndex] = columnX[t];
            destY[selectedIndex] = rowY[k];
        }

        if (animationStep > 10) {
            dragOffsetX = 0;
            dragOffsetY = 0;

            gameStatus = 0;
            animationStep = 0;
        }

        easeTiles(2);
        animationStep++;
    }

    /**
     * Colour-swap animation for a flagged piece (bit 0x80). The tiles trade places visually, then
     * every tile of one type is turned into the other type. The state is then handed on as 4, the
     * same state a matching swap enters.
     */
    private static void animateSwap() {
        if (animationStep == 0) {
            int t = targetIndex % 8;
            int k = targetIndex / 8;

            destX[selectedIndex] = columnX[t];
            destY[selectedIndex] = rowY[k];

            t = selectedIndex % 8;
            k = selectedIndex / 8;

            destX[targetIndex] = columnX[t];
            destY[targetIndex] = rowY[k];

            playSound(27);
        }

        if (animationStep == 5) {
            // If the selected piece carries the flag, the target's type becomes swapFrom and the
            // selected piece's own type becomes swapTo. Example: selected 0x83 and target 1 give
            // swapFrom 1 and swapTo 3, and the selected cell becomes plain 3. Otherwise the roles
            // are mirrored and the target cell loses its flag.
            if ((selectedPiece & 128) != 0) {
                swapFrom = gameBoard[targetIndex] & 255;
                swapTo = (selectedPiece & 255) - 128;

                gameBoard[selectedIndex] = swapTo;
            } else {
                swapFrom = selectedPiece & 255;
                swapTo = (gameBoard[targetIndex] & 255) - 128;

                gameBoard[targetIndex] = swapTo;
            }
        }

        if (animationStep == 15) {
            // snap both tiles to their cells
            destX[selectedIndex] = columnX[selectedIndex % 8];
            posX[selectedIndex] = destX[selectedIndex];
            destY[selectedIndex] = columnX[selectedIndex / 8];
            posY[selectedIndex] = destY[selectedIndex];

            destX[targetIndex] = columnX[targetIndex % 8];
            posX[targetIndex] = destX[targetIndex];
            destY[targetIndex] = columnX[targetIndex / 8];
            posY[targetIndex] = destY[targetIndex];

            // turn every tile of the old type into the new type
            for (int i = 0; i < 56; i++)
                if ((gameBoard[i] & 255) == swapFrom) {
                    // & -256 keeps every bit above the low byte. For example, 0x102 with swapFrom
                    // 2 and swapTo 4 becomes 0x104. The cell rewritten at step 5 already holds
                    // swapTo, so it is not counted again.
                    gameBoard[i] = swapTo + (gameBoard[i] & -256);
                    capacity[swapFrom]--;
                    capacity[swapTo]++;
                }

            comboCount = 0;
            animationStep = 1;
            gameStatus = 4;
        }

        easeTiles(2);
        animationStep++;
    }

    /**
     * Marks the picked tile with a sprite offset 5 pixels into its cell and enters state 1. The
     * caller must already have set selectedPiece and selectedIndex.
     */
    private static void showTileInfo(final int pt) {
        addOverlay(new SpriteObject(1, new int[]{2}, spr_licdata, boardX + destX[pt] + 5,
                boardY + destY[pt] + 5));
        animationStep = 0;
        gameStatus = 1;
    }

    /**
     * Idle play state (status 0). In order, it checks for a cleared board or a finished level, the
     * one-time final-score message, pause, a fire press, the lack of any move, and the idle hint
     * timer. It then eases the tiles and handles goalReached according to gameMode.
     */
    private static void updatePlayState() {
        // Cleared every frame and set again only when fire picks a cell below.
        selectedIndex = -1;

        if (boardChanged) {
            saveUndoState();
            paintUndoButtons(gg);
            // A board holding nothing but 25 and 26 values is treated as complete.
            boolean cleared = true;
            for (int i = 0; i < 56; i++)
                if (gameBoard[i] != 25 && gameBoard[i] != 26) {
                    cleared = false;
                    break;
                }

            if (cleared) {
                levelComplete = true;
                timeBar = 1000;
                progressBar = 1000;
            }
        }

        if (levelComplete) {
            animationStep = 0;
            hintTimer = 0;
            setMode(6);
            if (gameMode == 4)
                paintUndoButtons(gg);

            return;
        }

        // is the last score threshold reached?
        if (gameMode == 8
                && scoreLevel == scores.length - 2 && (unlockFlags & 1) == 0) {
            unlockFlags |= 1;

            startScreen(1);
            setColorBand(-2389082, -4037499);
            setTitle(getString(160));
            spawnFX = true;
            messageDelay = 1000;
            measureMenuHeight();
            return;
        }

        //---------------- pause mode ----------------
        final boolean gamePaused = (heldKeys & 1) != 0;
        if (paused != gamePaused) {
            paused = gamePaused;

            // reset board links
            for (int i = 0; i < 56; i++)
                gameLinks[i] = -1;
        }
        if (paused) {
            dragOffsetX = 0;
            dragOffsetY = 0;
            clearOverlays();
            return;
        }
        //-----------end of pause mode----------

        if (flushKeyRepeat()) return;

        //------------fire pressed-------------
        if ((pressedKeys & 0x4020) != 0 && inputLock == 0) {
            final int pt = cursorCol + cursorRow * 8;

            totalCombos = 0;

            selectedPiece = gameBoard[pt];
            selectedIndex = pt;
            // delete this link
            gameLinks[pt] = -1;

            if (selectedPiece == 21) {
                // choose another random piece
                mixTiles = randomEntityId[(arrowFrame - 1) / 4 % selectedItemCount];
                gameBoard[pt] = mixTiles;
                moveCount++;

                setMode(13);
                mixCount++;
                animationStep = 0;
                clearOverlays();
                playSound(28);
                return;
            }
            if (selectedPiece != 26 && selectedPiece != 25)
                playSound(4);

            // Pieces that cannot move, or are 25, are not selected. Play simply continues.
            final boolean movable = isMovable(selectedPiece) & selectedPiece != 25;
            if (movable) {
                showTileInfo(pt);
                return;
            }
        }
        //-------end of fire pressed-------

        if (!movesCounted) countPossibleMoves();

        // no moves left
        if (gameMode != 4 && movesCounted && possibleMoves == 0 && !levelComplete) {
            setMode(17);
            animationStep = 0;
            startScreen(3);

            setColorBand(-2389082, -4037499);
            setTitle(getString(83));
            measureMenuHeight();

            setItemDelay(28);
            return;
        }
        ++animationStep;

        // After about 150 idle frames a hint is chosen. The scan starts at a random cell and a
        // random direction and wraps around all 56 cells. It uses the first set moveFlags bit it
        // finds.
        if (animationStep > 150) {
            animationStep = 0;
            // show a hint for a random possible move
            if (gameMode != 4 && movesCounted && possibleMoves > 0) {
                final int start = randomInt(56);
                for (int i = 0; i < 56; i++) {
                    final int cell = (start + i) % 56;
                    final int dirStart = randomInt(4);
                    for (int step = 0; step < 4; step++) {
                        final int dir = (dirStart + step) % 4;
                        if ((moveFlags[cell] & 1 << dir) != 0) {
                            hintTimer = 16;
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
                                hintTimer = 0; // the hinted tile is selected
                        }
                    }
                }
            }
        }
        easeTiles(2);

        if (goalReached) {
            goalTimer = 0;

            if (gameMode == 4) {
                levelComplete = true;
                timeBar = 1000;
                progressBar = 1000;

                for (int j = 0; j < 5; j++)
                    currentBest[j] = 1;
            } else if (gameMode == 9) {
                setMode(2);
                animationStep = 2;
                levelComplete = true;
            } else if (gameMode == 8) {
                // The score jumps to the next threshold and scoreLevel climbs past every threshold
                // the score now meets. Example: scoreLevel 3 gives score = scores[4] = 100, which
                // passes index 4 and stops at level 4 because 100 < 250. progressBar then becomes
                // 100 * 1000 / 250 = 400.
                if (scoreLevel < scores.length - 2) {
                    score = scores[scoreLevel + 1];
                    levelScore = score;

                    progressBar = score * 1000 / scores[scoreLevel + 1];

                    // pass to the next threshold
                    while (score >= scores[scoreLevel + 1])
                        scoreLevel++;

                    startScreen(3);
                    setColorBand(-2389082, -4037499);
                    final String message = (scoreLevel == scores.length - 2) ? getString(114)
                        : (getString(112) + "\n" + getString(113) + scores[scoreLevel + 1]);
                    setTitle(message);
                    measureMenuHeight();

                    spawnFX = true;
                    setItemDelay(28);

                    // Recomputed against the new threshold. The first assignment above always
                    // gives 1000, and this line overwrites it.
                    progressBar = score * 1000 / scores[scoreLevel + 1];
                }
            } else {
                levelComplete = true;
                timeBar = 1000;
                progressBar = 1000;

                for (int j = 0; j < 5; j++)
                    currentBest[j] = 1;
            }
        }
        undoMove();
    }

    /**
     * Selection state, in which a piece is picked and waits for a direction. Fire cancels the
     * selection. A direction either becomes a rejected colour pairing (status 14), a committed
     * swap that matches (status 4), or a swap with no match (status 10).
     */
    private static void handleMoveInput() {
        dragOffsetX = 0;
        dragOffsetY = 0;

        if (!movesCounted) countPossibleMoves();

        easeTiles(2);

        if ((pressedKeys & 0x4020) != 0) {
            final int pt = cursorCol + cursorRow * 8;
            destX[pt] = columnX[cursorCol];
            destY[pt] = rowY[cursorRow];
            animationStep = 0;
            gameStatus = 0;
            return;
        }

        animationStep++;
        // The selection marker sprite is added again every 20 frames while waiting.
        if (animationStep == 20) {
            animationStep = 0;
            final int pt = cursorCol + cursorRow * 8;
            addOverlay(new SpriteObject(1, new int[]{2}, spr_licdata, boardX + destX[pt] + 5,
                    boardY + destY[pt] + 5));
        }
        // Each mask combines two keys for one direction. A direction is accepted only if the
        // cursor can step that way, so the edge checks in the switch always pass.
        moveDir = 0;
        if ((pressedKeys & 0x1010) != 0 && cursorCol > 0)
            moveDir = 1;
        else if ((pressedKeys & 0x2040) != 0 && cursorCol < gridWidth - 1)
            moveDir = 2;
        else if ((pressedKeys & 0x404) != 0 && cursorRow > 0)
            moveDir = 3;
        else if ((pressedKeys & 0x900) != 0 && cursorRow < gridHeight - 1) moveDir = 4;
        if (moveDir != 0) {
            final int pt = cursorCol + cursorRow * 8;
            destX[pt] = columnX[cursorCol];
            destY[pt] = rowY[cursorRow];
            // The target is the selected cell moved one column (±1) or one row (±8).
            targetIndex = selectedIndex;
            switch (moveDir) {
                case 1:
                    if (cursorCol > 0) --targetIndex;
                    break;
                case 2:
                    if (cursorCol < gridWidth - 1) ++targetIndex;
                    break;
                case 3:
                    if (cursorRow > 0) targetIndex -= 8;
                    break;
                case 4:
                    if (cursorRow < gridHeight - 1) targetIndex += 8;
                    break;
                default:
                    break;
            }
            // A target holding 26 cannot be swapped with, so the key press is ignored.
            if (gameBoard[targetIndex] == 26) return;
            boolean mismatch = false;
            // A flagged piece may only pair with a plain piece (type below 6) of its own type, in
            // either order. Any other such pairing counts as a failed swap and still uses up a
            // move.
            if ((selectedPiece & 0x80) != 0 && gameBoard[targetIndex] < 6 && gameBoard[targetIndex] != (selectedPiece - 128)) mismatch = true;

            if ((gameBoard[targetIndex] & 0x80) != 0 && selectedPiece < 6 && selectedPiece != (gameBoard[targetIndex] - 128)) mismatch = true;

            if (mismatch) {
                animationStep = 0;
                gameStatus = 14;

                swapFrom = -1;
                swapTo = -1;

                failedSwaps++;
                moveCount++;
                if (gameMode == 4) boardChanged = true;
                clearOverlays();
                skipAnim = true;
            } else {
                // save the current board
                for (int i = 0; i < 56; i++)
                    gameBoardBack[i] = gameBoard[i];

                boolean combo = false;
                // A match counts if it forms at either the moved piece's old cell or its
                // neighbour. If swapTile returns false, combo stays false and no check is made.
                if (swapTile(moveDir, cursorCol, cursorRow, false) && !(combo = isComboAt(cursorCol, cursorRow))) {
                    int nextCol = cursorCol;
                    int nextRow = cursorRow;
                    switch (moveDir) {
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
                    gameBoard[i] = gameBoardBack[i];

                // The board has already been restored from the backup, so the swap is now done for
                // real with commit set to true.
                if (combo) {
                    if (gameMode == 4) boardChanged = true;

                    posX[pt] = destX[pt];
                    posY[pt] = destY[pt];
                    swapTile(moveDir, cursorCol, cursorRow, true);

                    comboCount = 0;
                    animationStep = 1;
                    gameStatus = 4;

                    moveCount++;

                    clearOverlays();
                    skipAnim = false;
                } else {
                    animationStep = 0;
                    gameStatus = 10;
                }
            }
        }
        undoMove();
    }

    /**
     * Effect start after a piece 21 is replaced. It marks every cell whose type equals mixTiles,
     * places an effect sprite on the picked tile, resets the combo counters and switches to mode
     * 2.
     */
    private static void startLevel() {
        flushKeyRepeat();

        // With autoCharge on, energy gains 5 per effect and is capped at maxEnergy.
        if (autoCharge) {
            energyLevel += 5;
            if (energyLevel > maxEnergy) energyLevel = maxEnergy;
        }

        animSpeed = 7;

        // mark the tiles of the matching type
        for (int j = 0, k = 0; j < gridHeight; ++j, k += 8)
            for (int i = 0; i < gridWidth; ++i) {
                int type = gameBoard[k + i] & 255;
                if (type != mixTiles)
                    markedCells[k + i] = 0;
                else
                    markedCells[k + i] = 1;
            }
        addOverlay(new SpriteObject(1, 10, spr_licdata, 3, boardX + posX[selectedIndex] + 7, boardY + posY[selectedIndex] + 7));

        comboCount = 1;
        comboTotal = 0;
        comboPoints = 0;

        highlightIndex = 0;
        skipAnim = false;

        setMode(2);
        chainTimer = 0;
        animationStep = 0;
    }

    /**
     * Checks the board after tiles settle. If countCombos finds 3 or more comboPoints, the pending
     * marks become the cleared set, the best-chain records are updated, and the chain continues in
     * state 2. Otherwise the chain ends.
     */
    private static void resolveMatches() {
        easeTiles(2);
        flushKeyRepeat();
        countCombos();

        if (comboPoints >= 3) {
            for (int i = 0; i < 56; i++)
                markedCells[i] = pendingMarks[i];

            if (bestCombo < comboCount) bestCombo = comboCount;
            if (bestComboOverall < comboCount) bestComboOverall = comboCount;

            comboCount++;
            animationStep = 0;
            chainTimer = 0;
            gameStatus = 2;

            advanceGameLogic();
            return;
        }
        // no combos
        movesCounted = false;
        animationStep = 0;
        gameStatus = 0;
    }

    /**
     * Drop state. Gems are settled on the first frame, and tiles slide at a speed that grows with
     * the chain. comboCount 1 gives 14 and comboCount 3 gives 18. When slideTiles returns false,
     * the next state is 3.
     */
    private static void animateWait() {
        flushKeyRepeat();

        animationStep++;
        if (animationStep == 1) settleGems();

        if (slideTiles(12 + 2 * comboCount)) {
            if (animationStep == 1 && comboCount == 1) {
                playSound(18);
                return;
            }
        } else {
            gameStatus = 3;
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
            int dx = posX[i] - x;
            int dy = posY[i] - y;
            int d;
            if ((d = dx * dx + dy * dy) != 0) {
                destX[i] += strength * dx / d;
                destY[i] += strength * dy / d;
            }
        }
    }

    /**
     * Once easeTiles returns false, the tiles are set back to the regular grid and control passes
     * to nextScreen.
     */
    private static void waitForInput() {
        if (!easeTiles(2)) {
            pieceInit(-1);
            animationStep = 0;
            gameStatus = nextScreen;
        }
    }

    /**
     * Attract loop. Each time easing finishes, the next formation is started. Any held key except
     * 0x40000 stops the demo and returns to play.
     */
    private static void animateDemo() {
        if ((heldKeys & ~0x40000) != 0) {
            pieceInit(-1);

            animationStep = 0;
            gameStatus = 0;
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
     * Sets only destX/destY for a formation on a 15-pixel cell pitch, where (52, 45) is the centre
     * of the 8×7 grid. An unknown tp, including -1, gives the regular grid.
     */
    private static void pieceInit(final int tp) {
        int i, j, k;

        switch (tp) {
            case 0:// random
                for (i = 0; i < 56; i++) {
                    // Random targets range from -150 to 269 in x and from -150 to 254 in y.
                    destX[i] = randomInt(420) - 150;
                    destY[i] = randomInt(405) - 150;
                }
                break;
            case 2:
                for (i = 0; i < 56; i++) {
                    // Tiles form one diagonal line through the centre, where index 28 lands at
                    // (52, 45).
                    destX[i] = (i - 28) * 15 + 52;
                    destY[i] = (i - 28) * 15 + 45;
                }
                break;
            case 4:// all in the center
                for (i = 0; i < 56; i++) {
                    destX[i] = 52;
                    destY[i] = 45;
                }
                break;
            case 6:// diagonals
                for (j = 0; j < 7; j++)
                    for (i = 0; i < 8; i++) {
                        k = i + j * 8;
                        // Each grid diagonal collapses to one point, so the layout becomes a
                        // diamond-shaped lattice.
                        destX[k] = (i - j + 7 - 1) * 15 / 2;
                        destY[k] = (j - i + 8 - 1) * 15 / 2;
                    }
                break;
            case 8:
                for (j = 0; j < 7; j++)
                    for (i = 0; i < 8; i++) {
                        k = i + j * 8;
                        // Tiles with equal i + j share a point, so everything lies on the main
                        // diagonal.
                        destX[k] = (i + j) * 15 / 2;
                        destY[k] = (i + j) * 15 / 2;
                    }
                break;
            case 10:// spread out
                for (j = 0; j < 7; j++)
                    for (i = 0; i < 8; i++) {
                        k = i + j * 8;
                        // Double spacing centred on the board, so the layout spans -52..158 by
                        // -45..135.
                        destX[k] = i * 15 * 2 - 52;
                        destY[k] = j * 15 * 2 - 45;
                    }
                break;
            case 12:// compressed state
                for (i = 0; i < 56; i++) {
                    // Random targets inside the area a cell's corner can occupy, which is 7 × 15
                    // by 6 × 15.
                    destX[i] = randomInt(105);
                    destY[i] = randomInt(90);
                }
                break;
            case 14:// one row
                for (j = 0; j < 7; j++)
                    for (i = 0; i < 8; i++) {
                        k = i + j * 8;
                        // All seven rows stack on row 3, so each column's tiles overlap.
                        destX[k] = i * 15;
                        destY[k] = 45;
                    }
                break;
            case 16:// one column
                for (j = 0; j < 7; j++)
                    for (i = 0; i < 8; i++) {
                        k = i + j * 8;
                        destX[k] = 52;
                        destY[k] = j * 15;
                    }
                break;
            case 18:
                for (j = 0; j < 7; j++)
                    for (i = 0; i < 8; i++) {
                        k = i + j * 8;
                        // The regular grid shifted 128 pixels right. Case 20 shifts it 128 pixels
                        // left.
                        destX[k] = i * 15 + 128;
                        destY[k] = j * 15;
                    }
                break;
            case 20:
                for (j = 0; j < 7; j++)
                    for (i = 0; i < 8; i++) {
                        k = i + j * 8;
                        destX[k] = i * 15 - 128;
                        destY[k] = j * 15;
                    }
                break;
            case 22:// rotated
                for (j = 0; j < 7; j++)
                    for (i = 0; i < 8; i++) {
                        k = i + j * 8;
                        // A quarter turn, in which row j becomes column 6 - j.
                        destX[k] = (6 - j) * 15;
                        destY[k] = i * 15;
                    }
                break;
            case 23:// flipped
                for (j = 0; j < 7; j++)
                    for (i = 0; i < 8; i++) {
                        k = i + j * 8;
                        // Both axes are mirrored, which is a half turn.
                        destX[k] = (7 - i) * 15;
                        destY[k] = (6 - j) * 15;
                    }
                break;
            case 24:
                for (j = 0; j < 7; j++)
                    for (i = 0; i < 8; i++) {
                        k = i + j * 8;
                        // A quarter turn the other way, in which column i becomes row 7 - i.
                        destX[k] = j * 15;
                        destY[k] = (7 - i) * 15;
                    }
                break;
            default:// regular grid
                for (j = 0; j < 7; j++)
                    for (i = 0; i < 8; i++) {
                        k = i + j * 8;
                        destX[k] = i * 15;
                        destY[k] = j * 15;
                    }
                break;
        }
    }
}
