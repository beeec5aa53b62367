/*
 * Runs the step methods of a tile-matching board that is 8 columns by 7 rows, stored row by row in
 * 56-entry arrays where a cell's index is col + row * 8. The steps hand control to each other only
 * by setting currentScreen and resetting stateTicks, which counts calls within a step. Tiles move
 * when a step writes tileTargetX/tileTargetY and settleTileAnimation eases them there. The idle
 * step reads keys to pick a tile, fire a clear, or show a hint. The move step turns a direction
 * into a trial swap and routes the result to the swap, failed-swap or clear steps. All state is
 * static and shared, and a cell's low byte is its kind, with bit 0x80 marking a special tile.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static int[] barCurrent = new int[8];
    public static int[] barTarget = new int[8];
    public static final int[] barColorsFull = {4037322, 10733026, 4037322};
    public static final int[] barColorsEmpty = {16375779, 16176095, 16176095};
    public static final int[] barEmptyColors = {16376799, 16179155, 16179155};
    public static final int[] alertColors = {-65536, -8421505, -1470459, -16746752, -16776961, -65281};
    public static final int[] bonusValues = {0x85, 0x2D, 0x01, 0x59};
    public static Graphics screenGraphics;
    public static int frameCounter;
    public static int selectItem;
    public static int[] crateTileIds = {70, 30, 5, 29, 31, 32, 0, 7, 63, 64};
    public static int[] confirmMenu = {70, 75, 76, 63, 64};
    public static int[] altLevelMenuIds
            = {0x24, 0x25, 0x26, 0x27, 0x28, 0x29, 0x2A, 70, 0x40};
    public static int[] currentMenu;
    public static int cursorPos;
    public static byte type_selectingWhich = 0;
    public static int[][] frameTable = new int[8][];
    public static Image backImage;
    public static int achievementMask = 0;
    public static byte clearedMask2 = 0;
    public static int spGot;
    public static int scoreGain;
    public static int levelGain;
    public static int trade;
    public static int bonusGain;
    public static int cursorX;
    public static int cursorY;
    public static int posX;
    public static int poxY;
    public static int money;
    public static int maxMoney;
    public static int damage;
    /**
     * Indexed by column 0..7 here to give a cell's x offset; rowOffsets gives the y offset for
     * rows 0..6.
     */
    public static int[] columnOffsets = new int[10];
    public static int[] rowOffsets = new int[9];
    public static int boardCols = 8;
    public static int boardRows = 7;
    /**
     * Low byte is the kind and bit 0x80 marks a special tile. Kinds below 6 are the ordinary ones
     * counted in kindCounts. Type 21 fires a clear when selected, 26 cannot be swapped into, and
     * with cursorVisible the board counts as won once every cell is 25 or 26.
     */
    public static int[] cellTypes = new int[56];
    /**
     * Scratch copy that ingame_hld_move fills before a trial swap and restores from afterwards,
     * whatever the result.
     */
    public static int[] cellBackup = new int[56];
    /**
     * 1 marks a cell for the current clear and 0 leaves it; clean fills it from clearType, and
     * ingame_select copies it from nextClearMarks.
     */
    public static int[] clearMarks = new int[56];
    public static int[] nextClearMarks = new int[56];
    public static int[] cellMarks = new int[56];
    public static int[] cellOffsetX = new int[56];
    public static int[] cellOffsetY = new int[56];
    /**
     * Positions the animation moves tiles toward, relative to boardOriginX/boardOriginY, since
     * drawing code adds the origin to them.
     */
    public static int[] tileTargetX = new int[56];
    public static int[] tileTargetY = new int[56];
    public static int cursorCol2;
    public static int cursorRow;
    public static int[] matchCounts = new int[5];
    public static int clearType;
    /**
     * Ascending level bounds. levelIndex moves past every bound that displayScore has reached, and
     * index length - 2 (14) is treated as the final level.
     */
    public static int[] scoreThresholds = {0, 10, 25, 50, 100, 250, 500, 750, 1000, 1500, 2500, 3000, 5000, 7500, 10000, 99999};
    public static int boardOriginX;
    public static int boardOriginY;
    public static int cycleLength = 6;
    public static int currentScreen;
    public static int returnScreen;
    public static int stateTicks;
    public static int moveDirection;
    public static int gameMode;
    public static int tile;
    public static int selected;
    public static int bound;
    public static int chainStep = -1;
    public static int turnCount;
    public static int actionCount;
    public static int displayScore;
    public static int comboMode;
    public static int matchCount;
    public static int matchLength;
    public static int dialogState;
    public static int inputState;
    public static boolean boardDone;
    /**
     * Per cell, bit d marks a swap usable as a hint: bit 0 with the left neighbour (k-1), bit 1
     * with the right (k+1), bit 2 with the cell above (k-8), bit 3 with the cell below (k+8).
     */
    public static int[] edgeFlags = new int[56];
    public static boolean eventRunning = false;
    public static int animCounter = 0;
    public static int dialogPage = 0;
    public static int animFromCell;
    public static int animToCell;
    public static boolean animVertical = false;
    public static int energy;
    public static int maxEnergy = 1;
    public static boolean energyEnabled;
    public static int swapFromType;
    public static int swapToType;
    public static int currentMap = -1;
    public static boolean isLoading = false;
    public static int isTouch = 0;
    public static int barPosition;
    public static int barTargetValue;
    public static int[] cycleTypes = new int[6];
    public static byte armorInfo;
    public static boolean allowCombo;
    public static int clearTick = 0;
    public static int[] kindCounts = new int[6];
    public static int actionTarget;
    public static int failCount = 0;
    public static int bombCount = 0;
    public static int bestMatches = 0;
    public static int idleFrames = 0;
    public static int levelIndex = 0;
    public static int bestLevel = 0;
    public static int[][] boardHistory = new int[16][56];
    public static boolean cursorVisible;
    public static int lastAction = -1;
    public static boolean hasPendingSave;
    public static int keyBits;
    public static int keyInputs;
    public static int xDragBegin = 0;
    public static int yDragBegin = 0;
    public static SpriteSet tileSprite;
    public static boolean isSelecting;
    public static int idleCounter;

    /**
     * Shuffle step. On tick 1 it throws every tile toward a random screen edge. On tick 10 it
     * refills the board, keeping each old tile of type 6 or more, and repeats the refill until no
     * kept tile forms a match. On tick 20 it returns to screen 0.
     */
    private static void TileStep() {
        stateTicks += 1;
        if (stateTicks == 1) {
            for (int n = 0; n < 56; n++) {
                // Picks the edge. The coordinate along that edge gets a jitter of 32 minus
                // nextRandom(64); for example, a draw of 10 shifts the tile by +22.
                switch (nextRandom(4)) {
                    case 0:
                        // Screen x is boardOriginX plus the offset, so this target lands at screen
                        // x -22, one 22-pixel tile past the left edge; the top edge uses
                        // boardOriginY the same way.
                        tileTargetX[n] = -boardOriginX - 22;
                        tileTargetY[n] += 32 - nextRandom(64);
                        break;
                    case 1:
                        tileTargetX[n] = 198;
                        tileTargetY[n] += 32 - nextRandom(64);
                        break;
                    case 2:
                        tileTargetY[n] = -boardOriginY - 22;
                        tileTargetX[n] += 32 - nextRandom(64);
                        break;
                    case 3:
                        tileTargetY[n] = 227;
                        tileTargetX[n] += 32 - nextRandom(64);
                        break;
                }

            }
        }
        if (stateTicks == 10) {
            // Current offsets are saved here and written back after drawBoardCells, so the refill
            // does not change where tiles are drawn while they fly.
            int[] x = new int[56];
            int[] y = new int[56];
            for (int n = 0; n < 56; n++) {
                x[n] = cellOffsetX[n];
                y[n] = cellOffsetY[n];
            }
            int[] iBak = new int[56];
            // Old board, so special tiles can be put back into the freshly filled cells.
            System.arraycopy(cellTypes, 0, iBak, 0, 56);
            boolean flag;
            do {

                flag = true;
                fillBoard();

                // Set again on each pass so the step stays at tick 10 whatever the refill leaves
                // in these fields.
                currentScreen = 17;
                stateTicks = 10;

                // Base index of the current row: 0, 8, 16 and so on, matching the col + row * 8
                // layout.
                int row = 0;
                for (int y0 = 0; y0 < boardRows; y0++) {
                    int n = row;
                    for (int x0 = 0; x0 < boardCols; x0++) {
                        if (iBak[n] >= 6) {
                            cellTypes[n] = iBak[n];

                            // a kept special tile must not form a match on the refilled board
                            if (hasMatchAt(x0, y0)) {
                                // One kept tile in a match sends the whole refill round again.
                                flag = false;
                            }
                        }
                        n++;
                    }
                    row += 8;
                }
            } while (!flag);
            drawBoardCells();

            for (int n2 = 0; n2 < 56; n2++) {
                cellOffsetX[n2] = x[n2];
                cellOffsetY[n2] = y[n2];
            }
        }
        // Reached on the tenth call after the refill, because the refill pass left stateTicks at
        // 10.
        if (stateTicks == 20) {
            stateTicks = 0;
            currentScreen = 0;
        }
        settleTileAnimation(3 - 1);
    }


    /**
     * Failed-swap animation. On tick 0 the two tiles head to each other's cells, on tick 5 they
     * head back, and after tick 10 control returns to screen 0. The counter is raised after
     * settling, so the first call sees tick 0.
     */
    private static void Change() {
        if (stateTicks == 0) {
            // Column and row of bound; for example, bound 19 gives column 3, row 2, and so target
            // (columnOffsets[3], rowOffsets[2]).
            int xStart = bound % 8;
            int yStart = bound / 8;
            tileTargetX[selected] = columnOffsets[xStart];
            tileTargetY[selected] = rowOffsets[yStart];
            xStart = selected % 8;
            yStart = selected / 8;
            tileTargetX[bound] = columnOffsets[xStart];
            tileTargetY[bound] = rowOffsets[yStart];
            playSound(7);
        }
        if (stateTicks == 5) {
            int xStart = bound % 8;
            int yStart = bound / 8;
            tileTargetX[bound] = columnOffsets[xStart];
            tileTargetY[bound] = rowOffsets[yStart];
            xStart = selected % 8;
            yStart = selected / 8;
            tileTargetX[selected] = columnOffsets[xStart];
            tileTargetY[selected] = rowOffsets[yStart];
        }
        if (stateTicks > 10) {
            xDragBegin = 0;
            yDragBegin = 0;
            currentScreen = 0;
            stateTicks = 0;
        }
        settleTileAnimation(3 - 1);
        stateTicks += 1;
    }

    /**
     * Special-tile swap. Tick 0 exchanges the two tiles' targets. Tick 5 decides which kind is
     * replaced and by what. Tick 15 snaps both tiles and recolours the board, then enters screen 4
     * with stateTicks 1 and comboMode 0, the same entry a matched normal swap uses.
     */
    private static void SwapStep() {
        if (stateTicks == 0) {
            int xStart = bound % 8;
            int yStart = bound / 8;
            tileTargetX[selected] = columnOffsets[xStart];
            tileTargetY[selected] = rowOffsets[yStart];
            xStart = selected % 8;
            yStart = selected / 8;
            tileTargetX[bound] = columnOffsets[xStart];
            tileTargetY[bound] = rowOffsets[yStart];
            playSound(27);
        }
        if (stateTicks == 5) {
            // the special tile (flag 0x80) turns every tile of the other kind into its own kind
            if ((tile & 0x80) != 0) {
                // Example: tile 0x82 swapped onto a kind-4 cell gives swapFromType 4 and
                // swapToType 2. The selected cell becomes a plain kind 2, and at tick 15 every
                // kind-4 cell turns into kind 2.
                swapFromType = cellTypes[bound] & 0xff;
                swapToType = (tile & 0xff) - 128;
                cellTypes[selected] = swapToType;
            } else {
                // Mirror case: the selected tile is ordinary and the cell it moves onto is the
                // special one, which becomes plain here.
                swapFromType = tile & 0xff;
                swapToType = (cellTypes[bound] & 0xff) - 128;
                cellTypes[bound] = swapToType;
            }
        }
        // Offsets are set equal to targets, so both tiles jump into place with no further easing.
        if (stateTicks == 5 * 3) {
            int xStart = selected % 8;
            tileTargetX[selected] = columnOffsets[xStart];
            cellOffsetX[selected] = tileTargetX[selected];
            xStart = selected / 8;
            tileTargetY[selected] = columnOffsets[xStart];
            cellOffsetY[selected] = tileTargetY[selected];
            xStart = bound % 8;
            tileTargetX[bound] = columnOffsets[xStart];
            cellOffsetX[bound] = tileTargetX[bound];
            xStart = bound / 8;
            tileTargetY[bound] = columnOffsets[xStart];
            cellOffsetY[bound] = tileTargetY[bound];
            for (int n = 0; n < 56; n++) {
                if ((cellTypes[n] & 0xff) == swapFromType) {
                    // Only the low byte is replaced; bits above it are kept.
                    cellTypes[n] = swapToType + (cellTypes[n] & ~0xff);
                    // swapFromType and swapToType index the 6-entry kindCounts, so both must be
                    // kinds below 6.
                    kindCounts[swapFromType]--;
                    kindCounts[swapToType]++;
                }
            }
            comboMode = 0;
            stateTicks = 1;
            currentScreen = 4;
        }
        settleTileAnimation(2);
        stateTicks += 1;
    }

    /**
     * Spawns the selection marker 7 pixels inside the cell's drawn corner, then switches to screen
     * 1 with a fresh tick count.
     */
    private static void setCursor(int cell) {
        spawnActor(new Actor(1, new int[]{2}, tileSprite,
                boardOriginX + tileTargetX[cell] + 7,
                boardOriginY + tileTargetY[cell] + 7));
        stateTicks = 0;
        currentScreen = 1;
    }

    /**
     * Idle play step. In order it checks for a won board, handles a finished board, grants the
     * final-level achievement once, lets key bit 0 pause input, starts a selection or clear on the
     * select keys, refreshes possible moves and shows a hint every 150 ticks. It then applies the
     * isSelecting outcome for the current gameMode and finishes with updatePlaying.
     */
    private static void ingame_hld_cycle() {
        selected = -1;

        if (cursorVisible) {
            stepUndoRedo();
            drawHistoryBar(screenGraphics);
            // The board is won only when the scan finds no cell other than 25 or 26; the first
            // other cell stops the scan.
            boolean won = true;
            for (int n = 0; n < 56; n++) {
                if (cellTypes[n] != 25
                        && cellTypes[n] != 26) {
                    won = false;

                    break;
                }
            }
            if (won) {
                boardDone = true;
                barPosition = 1000;
                barTargetValue = 1000;
            }
        }


        if (boardDone) {
            stateTicks = 0;
            dialogPage = 0;
            changeScreen(6);
            if (gameMode == 4) {
                drawHistoryBar(screenGraphics);
            }

            return;
        }
        // Fires at the final level (index 14) only while bit 0 of achievementMask is clear, and
        // the bit is set at once, so it happens a single time.
        if (gameMode == 8 && levelIndex == scoreThresholds.length - 1 - 1
                && (achievementMask & 1) == 0) {
            achievementMask |= 1;
            setEvent(1);
            setSize(-2389082, -4037499);
            showMessage(getText2(160));
            hasPendingSave = true;
            lastAction = 1000;
            showEndScreen();
            return;
        }
        // Only a change of this key state resets cellMarks; while the key is held, the step clears
        // input and does nothing else.
        boolean rMenu = (keyBits & 1) != 0;
        if ((isLoading) != (rMenu)) {
            isLoading = (rMenu);
            for (int n = 0; n < 56; n++) {
                cellMarks[n] = -1;
            }
        }
        if (isLoading) {
            xDragBegin = 0;
            yDragBegin = 0;
            clearInput();

            return;
        }
        if (canContinue()) {
            return;
        }
        // Select keys start an action only when not in touch mode.
        if ((keyInputs & 0x4020) != 0 && isTouch == 0) {
            // Cursor cell index; for example, column 3, row 2 gives 19.
            int pos = cursorCol2 + cursorRow * 8;
            idleFrames = 0;
            tile = cellTypes[pos];
            selected = pos;
            cellMarks[pos] = -1;

            // A type-21 tile becomes a clear of one kind. The kind comes from cycleTypes at
            // ((frameCounter - 1) / 4) % cycleLength, so it changes every 4 frames; frameCounter
            // 13 gives index 3.
            if (tile == 21) {
                clearType = cycleTypes[((frameCounter - 1) / 4) % cycleLength];
                cellTypes[pos] = clearType;
                actionCount++;
                changeScreen(13);
                bombCount++;
                stateTicks = 0;
                clearInput();
                playSound(28);
                return;
            }
            if (tile != 26 && tile != 25)
                playSound(-2);
            // Non-short-circuit &, so isSwappable is called even for tile 25, which is never
            // selected.
            if ((isSwappable(tile)) & (tile != 25)) {
                setCursor(pos);
                return;
            }
        }
        if (!eventRunning) {
            computePossibleMoves();
        }
        // Outside mode 4, once eventRunning holds with animCounter at 0 on a board not yet done,
        // message 83 is shown and play moves to screen 17.
        if ((gameMode != 4) && eventRunning && animCounter == 0
                && !boardDone) {
            changeScreen(17);
            stateTicks = 0;
            setEvent(3);
            setSize(-2389082, -4037499);
            showMessage(getText2(83));
            showEndScreen();
            queueSound(28);
            return;
        }
        stateTicks++;
        // Hint search. It starts at a random cell and wraps modulo 56 (start 50, n 10 gives k 4),
        // tries the four directions from a random one, and takes the first edgeFlags bit it finds.
        if (stateTicks > 150) {
            stateTicks = 0;
            if ((gameMode != 4) && eventRunning && animCounter > 0) {
                int startCell = nextRandom(56);
                for (int n = 0; n < 56; n++) {
                    int k = (startCell + n) % 56;
                    int startDir = nextRandom(4);
                    for (int direction = 0; direction < 4; direction++) {
                        int done = (startDir + direction) % 4;
                        if ((edgeFlags[k] & (1 << done)) != 0) {
                            dialogPage = 16;
                            animVertical = true;
                            switch (done + 1) {
                                case 1:
                                    animFromCell = k - 1;
                                    animToCell = k;
                                    break;
                                case 2:
                                    animFromCell = k;
                                    animToCell = k + 1;
                                    break;
                                case 3:
                                    animFromCell = k - 8;
                                    animToCell = k;
                                    animVertical = false;
                                    break;
                                case 4:
                                    animFromCell = k;
                                    animToCell = k + 8;
                                    animVertical = false;
                                    break;
                            }
                            // stop both loops after the first hint
                            direction = 4;
                            n = 56;
                            int cursorCell = cursorCol2 + cursorRow * 8;
                            // No hint sound and no hint shown when either hinted cell is the
                            // cursor cell.
                            if (animFromCell != cursorCell
                                    && animToCell != cursorCell) {
                                playSound(3);
                            } else {
                                dialogPage = 0;
                            }
                        }
                    }
                }
            }
        }

        settleTileAnimation(3 - 1);
        // A selection result ends the board with a full bar in mode 4 and in the default case.
        // Mode 9 goes to screen 2 with stateTicks 2, and mode 8 advances levels.
        if (isSelecting) {
            idleCounter = 0;
            if (gameMode == 4) {
                boardDone = true;
                barPosition = 1000;
                barTargetValue = 1000;
                for (int n = 0; n < 5; n++) {
                    matchCounts[n] = 1;
                }
            } else if (gameMode == 9) {
                changeScreen(2);
                stateTicks = 2;
                boardDone = true;
            } else if (gameMode == 8) {
                // Below the final level, displayScore jumps to the next bound. The loop then moves
                // past every bound reached: from levelIndex 3, displayScore becomes 100, 100 >=
                // 100 gives level 4, and 100 < 250 stops it.
                if (levelIndex < scoreThresholds.length - 1 - 1) {

                    displayScore = scoreThresholds[levelIndex + 1];
                    bestLevel = displayScore;
                    // Equals 1000 here, since displayScore is the divisor itself.
                    barTargetValue = displayScore
                            * 1000 / scoreThresholds[levelIndex + 1];
                    while (displayScore >= scoreThresholds[levelIndex + 1]) {
                        levelIndex++;
                    }
                    setEvent(3);
                    setSize(-2389082, -4037499);
                    String msg;
                    // From level 13, displayScore 10000 reaches index 14 but not 99999, so the
                    // final-level text is chosen.
                    if (levelIndex == scoreThresholds.length - 1 - 1) {
                        msg = getText2(114);
                    } else {
                        msg = getText2(112)
                                + "\n" + getText2(113)
                                + scoreThresholds[levelIndex + 1];
                    }
                    showMessage(msg);
                    showEndScreen();
                    hasPendingSave = true;
                    queueSound(28);
                    // Recomputed against the new level's bound; in the level 3 example, 100 * 1000
                    // / 250 gives 400.
                    barTargetValue = displayScore
                            * 1000 / scoreThresholds[levelIndex + 1];
                }

            } else {
                boardDone = true;
                barPosition = 1000;
                barTargetValue = 1000;
                for (int n = 0; n < 5; n++) {
                    matchCounts[n] = 1;
                }
            }
        }
        updatePlaying();
    }

    /**
     * Step for a tile already picked up. The select keys drop it back to its cell and return to
     * screen 0. Every 20 ticks the marker is spawned again. A direction key sets bound to the
     * neighbouring cell, then routes to a special swap, a matched swap or a failed swap.
     */
    private static void ingame_hld_move() {
        xDragBegin = 0;
        yDragBegin = 0;
        if (!eventRunning) {
            computePossibleMoves();
        }
        settleTileAnimation(2);
        if ((keyInputs & 0x4020) != 0) {
            int i = cursorCol2 + cursorRow * 8;
            tileTargetX[i] = columnOffsets[cursorCol2];
            tileTargetY[i] = rowOffsets[cursorRow];
            stateTicks = 0;
            currentScreen = 0;
            return;
        }
        stateTicks++;
        if (stateTicks == 20) {
            stateTicks = 0;
            int i = cursorCol2 + cursorRow * 8;
            spawnActor(new Actor(1,
                    new int[]{2}, tileSprite,
                    boardOriginX + tileTargetX[i] + 7,
                    boardOriginY + tileTargetY[i] + 7));
        }
        moveDirection = 0;

        // Directions are 1 left, 2 right, 3 up and 4 down, each allowed only when the neighbour is
        // on the board. bound then becomes selected -1, +1, -8 or +8.
        if ((keyInputs & 0x1010) != 0
                && cursorCol2 > 0) {
            moveDirection = 1;
        } else if ((keyInputs & 0x2040) != 0
                && cursorCol2 < boardCols - 1) {
            moveDirection = 2;
        } else if ((keyInputs & 0x404) != 0
                && cursorRow > 0) {
            moveDirection = 3;
        } else if ((keyInputs & 0x900) != 0
                && cursorRow < boardRows - 1) {
            moveDirection = 4;
        }
        if (moveDirection != 0) {
            int i = cursorCol2 + cursorRow * 8;
            tileTargetX[i] = columnOffsets[cursorCol2];
            tileTargetY[i] = rowOffsets[cursorRow];
            bound = selected;

            switch (moveDirection) {
                case 1:
                    if (cursorCol2 > 0) {
                        bound--;
                    }
                    break;
                case 2:
                    if (cursorCol2 < boardCols - 1) {
                        bound++;
                    }
                    break;
                case 3:
                    if (cursorRow > 0) {
                        bound -= 8;
                    }
                    break;
                case 4:
                    if (cursorRow < boardRows - 1) {
                        bound += 8;
                    }
                    break;
            }

            // A type-26 cell cannot be swapped into; the tile stays picked up.
            if (cellTypes[bound] == 26) {
                return;
            }
            // A special swap happens when one tile is special and the other is an ordinary kind
            // different from the special's own kind. For example, 0x83 against 1 qualifies, 0x83
            // against 3 does not, and two specials go to the normal test.
            boolean flag = false;
            if ((tile & 0x80) != 0 && cellTypes[bound] < 6
                    && cellTypes[bound] != tile - 0x80) {
                flag = true;
            }
            if ((cellTypes[bound] & 0x80) != 0 && tile < 6
                    && tile != cellTypes[bound] - 0x80) {
                flag = true;
            }

            if (flag) {
                stateTicks = 0;
                currentScreen = 14;
                swapFromType = -1;
                swapToType = -1;
                failCount++;
                actionCount++;
                if (gameMode == 4) {
                    cursorVisible = true;
                }
                clearInput();
                allowCombo = true;
            } else {
                // Full copy, because moveTile changes cellTypes during the trial and the loop
                // below restores every cell.
                for (int n = 0; n < 56; n++) {
                    cellBackup[n] = cellTypes[n];
                }
                int col = cursorCol2;
                int row = cursorRow;
                boolean hasMatch = false;
                // try the swap on the board, check both cells for a match, then restore the board
                if (moveTile(moveDirection, col, row, false)) {
                    // The cursor cell is tested first, and the cell it swapped with is tested only
                    // if that finds no match; if moveTile returns false, neither is tested.
                    hasMatch = checkMatchAt(col, row);
                    if (!hasMatch) {
                        switch (moveDirection) {
                            case 1:
                                col--;
                                break;
                            case 2:
                                col++;
                                break;
                            case 3:
                                row--;
                                break;
                            case 4:
                                row++;
                                break;
                        }
                        hasMatch = checkMatchAt(col, row);
                    }
                }
                for (int n = 0; n < 56; n++) {
                    cellTypes[n] = cellBackup[n];
                }
                // Only a real match commits the move: the cursor tile is snapped to its target,
                // the swap is redone for real, and the clear chain starts at screen 4, tick 1.
                if (hasMatch) {
                    if (gameMode == 4) {
                        cursorVisible = true;
                    }

                    cellOffsetX[i] = tileTargetX[i];
                    cellOffsetY[i] = tileTargetY[i];
                    moveTile(moveDirection, cursorCol2, cursorRow, true);
                    comboMode = 0;
                    stateTicks = 1;
                    currentScreen = 4;
                    actionCount++;
                    clearInput();
                    allowCombo = false;

                } else {
                    // No match leads to screen 10 and leaves the board as the backup restored it.
                    stateTicks = 0;
                    currentScreen = 10;

                }
            }
        }
        updatePlaying();
    }

    /**
     * Clear of one kind. It marks every cell whose low byte equals clearType, spawns an effect on
     * the selected cell and adds 5 energy up to maxEnergy when enabled. It then resets the combo
     * counters and enters screen 2 with ticks zeroed.
     */
    private static void clean() {
        canContinue();
        if (energyEnabled) {
            energy += 5;

            if (energy > maxEnergy) {
                energy = maxEnergy;
            }

        }
        armorInfo = 7;


        // iBase steps by 8 per row, so n is always iBase + x, the cell at column x of row y.
        for (int y = 0, iBase = 0; y < boardRows; y++, iBase += 8) {
            for (int x = 0, n = iBase; x < boardCols; x++, n++) {
                if ((cellTypes[n] & 0xFF) != clearType) {
                    clearMarks[n] = 0;
                    continue;
                }
                clearMarks[n] = 1;
            }
        }
        // The offset of 11 is half the 22-pixel cell spacing, which puts the effect at the cell's
        // centre.
        spawnActor(new Actor(1, 10,
                tileSprite, 3, boardOriginX + cellOffsetX[selected] + 0xb,
                boardOriginY + cellOffsetY[selected] + 0xb));
        comboMode = 1;
        matchCount = 0;
        matchLength = 0;
        chainStep = 0;
        allowCombo = false;
        changeScreen(2);
        clearTick = 0;
        stateTicks = 0;

    }

    /**
     * Checks for chained matches after a clear. A run of 3 or more copies the new marks, raises
     * actionTarget and bestMatches to the current comboMode, bumps comboMode and clears again.
     * Otherwise eventRunning ends and play returns to screen 0.
     */
    private static void ingame_select() {
        settleTileAnimation(2);
        canContinue();
        scanMatches();
        if (matchLength >= 3) {
            for (int n = 0; n < 56; n++) {
                clearMarks[n] = nextClearMarks[n];
            }
            if (actionTarget < comboMode) {
                actionTarget = comboMode;
            }
            if (bestMatches < comboMode) {
                bestMatches = comboMode;
            }
            comboMode++;
            stateTicks = 0;
            clearTick = 0;
            currentScreen = 2;
            updateGameplay();
        } else {
            eventRunning = false;
            stateTicks = 0;
            currentScreen = 0;
        }
    }

    /**
     * Clear effect. It runs resetLockedColumn on the first tick, then keeps going while
     * updateClearEffect returns true, and moves to screen 3 when it returns false. The length
     * grows with the chain: comboMode 3 gives 12 + 6 = 18.
     */
    private static void ingame_hld_clean() {
        canContinue();
        stateTicks++;
        if (stateTicks == 1) {
            resetLockedColumn();
        }
        if (updateClearEffect(12 + 2 * comboMode)) {
            if (stateTicks == 1 && comboMode == 1) {
                playSound(-2);
                return;
            }
        } else {
            currentScreen = 3;
        }
    }

    /**
     * Pushes each tile's target away from the point (cx, cy) by factor * d / distance squared, so
     * nearer tiles move more. With factor 484, a tile 22 pixels to the right moves 22 and one 44
     * pixels away moves 11. Integer division truncates, and a tile exactly on the point is skipped
     * to avoid dividing by zero.
     */
    private static void drawNumber(int cx, int cy, int factor) {
        for (int n = 0; n < 56; n++) {
            int dx = cellOffsetX[n] - cx;
            int dy = cellOffsetY[n] - cy;
            int d2 = dx * dx + dy * dy;
            if (d2 != 0) {
                tileTargetX[n] += factor * dx / d2;
                tileTargetY[n] += factor * dy / d2;
            }
        }
    }

    /**
     * Waits until settleTileAnimation returns false, then puts the tiles back on the normal grid
     * and resumes returnScreen.
     */
    private static void revert() {
        if (!settleTileAnimation(2)) {
            layoutTiles(-1);
            stateTicks = 0;
            currentScreen = returnScreen;
        }
    }

    /**
     * Attract cycle. Any key bit other than 0x40000 drops back to the grid on screen 0; otherwise,
     * once tiles settle, the next layout in 0..25 is applied. Odd numbers other than 23 fall to
     * the default grid, so most patterns are followed by a return to the grid.
     */
    private static void loop() {
        if ((keyBits & ~0x40000) != 0) {
            layoutTiles(-1);
            stateTicks = 0;
            currentScreen = 0;
            return;
        }
        if (settleTileAnimation(2)) {
            return;
        }
        currentMap++;
        if (currentMap >= 26) {
            currentMap = 0;
        }
        layoutTiles(currentMap);
    }

    /**
     * Sets targets for one layout pattern on a 22-pixel cell spacing. The normal grid spans x
     * 0..154 and y 0..132, so (77, 66) is its centre, and -1 or any unlisted value gives that
     * grid.
     */
    private static void layoutTiles(int i) {
        switch (i) {
            case 0:
                for (int n = 0; n < 56; n++) {
                    tileTargetX[n] = nextRandom(616) - 220;
                    tileTargetY[n] = nextRandom(594) - 220;
                }
                break;
            case 2:
                for (int n = 0; n < 56; n++) {
                    // A diagonal line through the centre: cell 28 sits at (77, 66) and cell 29 at
                    // (99, 88).
                    tileTargetX[n] = (n - 28) * 22 + 77;
                    tileTargetY[n] = (n - 28) * 22 + 66;
                }
                break;
            case 4:
                for (int n = 0; n < 56; n++) {
                    tileTargetX[n] = 77;
                    tileTargetY[n] = 66;
                }
                break;
            case 6:
                for (int row = 0; row < 7; row++) {
                    for (int col = 0; col < 8; col++) {
                        int n = col + row * 8;
                        // Turns the grid into a diamond on half-cell steps; cell (0, 0) lands at
                        // (66, 77).
                        tileTargetX[n] = (col - row + 7 - 1) * 22 / 2;
                        tileTargetY[n] = (row - col + 8 - 1) * 22 / 2;
                    }
                }
                break;
            case 8:
                for (int row = 0; row < 7; row++) {
                    for (int col = 0; col < 8; col++) {
                        int n = col + row * 8;
                        // Cells with the same col + row share one point, so tiles stack along a
                        // diagonal.
                        tileTargetX[n] = (col + row) * 22 / 2;
                        tileTargetY[n] = (col + row) * 22 / 2;
                    }
                }
                break;
            case 10:
                for (int row = 0; row < 7; row++) {
                    for (int col = 0; col < 8; col++) {
                        int n = col + row * 8;
                        // Doubles the spacing about the centre: column 0 goes to -77 and column 7
                        // to 231, whose midpoint is still 77.
                        tileTargetX[n] = col * 22 * 2 - 77;
                        tileTargetY[n] = row * 22 * 2 - 66;
                    }
                }
                break;
            case 12:
                for (int n = 0; n < 56; n++) {
                    // Random scatter, drawn from nextRandom(154) and nextRandom(132) in the grid's
                    // own width and height.
                    tileTargetX[n] = nextRandom(154);
                    tileTargetY[n] = nextRandom(132);
                }
                break;
            case 14:
                for (int row = 0; row < 7; row++) {
                    for (int col = 0; col < 8; col++) {
                        int n = col + row * 8;
                        tileTargetX[n] = col * 22;
                        tileTargetY[n] = 66;
                    }
                }
                break;
            case 16:
                for (int row = 0; row < 7; row++) {
                    for (int col = 0; col < 8; col++) {
                        int n = col + row * 8;
                        tileTargetX[n] = 77;
                        tileTargetY[n] = row * 22;
                    }
                }
                break;
            case 18:
                for (int row = 0; row < 7; row++) {
                    for (int col = 0; col < 8; col++) {
                        int n = col + row * 8;
                        // Shifted by 176, eight cells or one board width; case 20 shifts the other
                        // way.
                        tileTargetX[n] = col * 22 + 176;
                        tileTargetY[n] = row * 22;
                    }
                }
                break;
            case 20:
                for (int row = 0; row < 7; row++) {
                    for (int col = 0; col < 8; col++) {
                        int n = col + row * 8;
                        tileTargetX[n] = col * 22 - 176;
                        tileTargetY[n] = row * 22;
                    }
                }
                break;
            case 22:
                for (int row = 0; row < 7; row++) {
                    for (int col = 0; col < 8; col++) {
                        int n = col + row * 8;
                        // Quarter turn: a cell's row picks its column from the right and its
                        // column picks its row.
                        tileTargetX[n] = (6 - row) * 22;
                        tileTargetY[n] = col * 22;
                    }
                }
                break;
            case 23:
                for (int row = 0; row < 7; row++) {
                    for (int col = 0; col < 8; col++) {
                        int n = col + row * 8;
                        // Half turn: the grid mirrored on both axes.
                        tileTargetX[n] = (7 - col) * 22;
                        tileTargetY[n] = (6 - row) * 22;
                    }
                }
                break;
            case 24:
                for (int row = 0; row < 7; row++) {
                    for (int col = 0; col < 8; col++) {
                        int n = col + row * 8;
                        tileTargetX[n] = row * 22;
                        tileTargetY[n] = (7 - col) * 22;
                    }
                }
                break;
            default:
                for (int row = 0; row < 7; row++) {
                    for (int col = 0; col < 8; col++) {
                        int n = col + row * 8;
                        tileTargetX[n] = col * 22;
                        tileTargetY[n] = row * 22;
                    }
                }
                break;
        }
    }
}
