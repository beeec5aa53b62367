/*
 * Runs the frame-by-frame logic of a tile-matching board of 8 columns by 7 rows, held in static
 * arrays indexed as column + row * 8 and drawn as 22-pixel cells. updatePlaying scores the current
 * set of matches, steps per-cell delays and counters on successive frames, resolves the items
 * under cleared cells and finally sets currentState to 4. updateGameOver sweeps the board from
 * both ends with clearCell and markCell2 before showing a result text, and updateLevelEnd and
 * startLevelIntro lead on to the next screen. Each update method adds one to stateTicks per call
 * and picks its stage from that value, so a state starts at its first stage only when stateTicks
 * is 0 on entry.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Indexed by a collectible item id 0 to 4; a collected item's number actor heads for x = 176
     * minus this entry, so item 0 targets x 123.
     */
    public static final int[] DISPLAY_NUMBER_OFFSET = {53, 42, 27, 15, 6};
    public static int[] menuSelection = new int[8];
    public static int[] menuScroll = new int[8];
    public static final int[] blueBarColors = {4037322, 10733026, 4037322};
    public static final int[] pinkBarColors = {16375779, 16176095, 16176095};
    public static final int[] greenBarColors = {4049562, 10740421, 4049562};
    public static final int[] peachBarColors = {16376799, 16179155, 16179155};
    public static final int[] barOffsets = {56, 62, 56, 110, 116, 110};

    public static Graphics GFX_MAIN;
    public static int frameCounter;

    /**
     * Lists of menu entry ids, handed as a whole to pushMenu; items is the list pushed when an
     * untimed level ends.
     */
    public static int[] items = {0, 1, 2, 3, 4, 5, 74, 29, 6, 7, 70, 64};
    public static int[] options = {3, 13, 16, 15, 14, 63, 64};
    public static int[] arcadeMens = {70, 30, 5, 29, 31, 32, 0, 7, 63, 64};
    public static int[] arcadeQuizzes = {70, 75, 76, 63, 64};
    public static int[] arcadeBattle = {36, 37, 38, 39, 40, 41, 42, 63, 64};
    public static int[] battleLevels = {36, 37, 38, 39, 40, 41, 42, 70, 64};

    /**
     * One entry list and one length per menu level, with the selection and scroll arrays above
     * sharing the same eight slots.
     */
    public static int[][] menus = new int[8][];
    public static int[] menuLengths = new int[8];

    public static boolean slide;
    public static boolean isTimedMode;
    public static int backContinue;
    public static int boardCols = 8;
    public static int boardRows = 7;
    /**
     * Per-cell tile code: the low byte is the tile type, where 0 to 5 are plain tiles; bit 0x1000
     * and the value 128 mark specials, bit 0x8000 marks a cell resolved this round, 21 is the
     * bonus tile, 25 a cleared cell and 26 a collected item cell.
     */
    public static int[] wallStyle = new int[56];
    public static int[] wallDirty = new int[56];
    /**
     * Item hidden under each cell, -1 for none; 0 to 4 are collectibles and 20, 30, 256, 512 and
     * 768 trigger their own effects in updatePlaying.
     */
    public static int[] wallRoofId = new int[56];
    /**
     * Hits left before a cell's cover is gone; a hit on a cell with nothing left plays frame 1 of
     * the hit sprite instead.
     */
    public static byte[] fireCounter = new byte[56];
    /**
     * Frames left before a cell is resolved in the third stage of updatePlaying; a key press cuts
     * every positive value to 1.
     */
    public static byte[] wallCounter = new byte[56];
    /**
     * Frames left before a cell's break effect spawns in the second stage of updatePlaying.
     */
    public static byte[] cellTickDelay = new byte[56];
    public static int[] wallLevelHeight = new int[56];
    public static int wallRotIndex;
    public static int[] cellOverlay = new int[56];
    public static int[] cellState = new int[56];
    public static int[] cellOffsetX = new int[56];
    public static int[] cellOffsetY = new int[56];
    /**
     * One flag per collectible item 0 to 4; nonzero once that item has been collected, and all
     * five nonzero ends the level.
     */
    public static int[] cellFirstTick = new int[5];
    /**
     * Score thresholds for the levels of mode 8; the last entry, 99999, also caps the score check
     * so levelIndex + 1 stays inside the array.
     */
    public static int[] levelScores = {0, 10, 25, 50, 100, 250, 500, 750, 1000, 1500, 2500, 3000, 5000, 7500, 10000, 99999};
    public static int boardOriginX;
    public static int boardOriginY;
    public static int currentState;
    public static int stateTicks;
    public static int gameMode;
    public static int stateParam;
    public static int fadeTimer;
    public static int screenTimer;
    public static int statusValue;
    /**
     * Parallel arrays describing up to 32 matches, of which the first matchCount are valid: start
     * cell, length, and direction, where 2 steps along a row and any other value steps down a
     * column.
     */
    public static int[] matchLength = new int[32];
    public static int[] matchStart = new int[32];
    public static byte[] matchDirection = new byte[32];
    public static int difficulty;
    public static int furnitureState;
    public static int score;
    public static int comboMode;
    public static int matchCount;
    public static int bestScore;
    public static int clearedCount;
    public static int clearTarget;
    public static boolean finishedFlag;
    public static int furnitureIndex;
    public static int wallMaxX = 1;
    public static boolean demoMode;
    public static int hintCellX;
    public static int basePoints;
    public static int roundPoints;
    /**
     * Bounding box of the changed area in board columns and rows; it is reset to an empty box
     * (origin past the far edge, maximum 0) before each round, and its middle places the score
     * popup.
     */
    public static int dirtyOriginX;
    public static int dirtyMaxX;
    public static int dirtyOriginY;
    public static int dirtyMaxY;
    public static byte wallStateMask;
    public static int pointsMultiplier;
    public static byte wallDepth = -1;
    public static byte wallSwing = -1;
    public static byte wallVariant = -1;
    public static boolean gameInitFlag;
    public static boolean specialClear;
    /**
     * While positive, updatePlaying only counts it down and skips the rest of the frame, so
     * effects can play out before play goes on.
     */
    public static int cooldownTimer = 0;
    public static int[] partyAgility = new int[6];
    public static int[] tileTypeScore = new int[6];
    public static int[] partyDefense = new int[6];
    public static int totalMatchedCards;
    public static int missCount;
    public static int actionType;
    public static int bestStreak = 0;
    public static int bestScoreSnapshot = 0;
    public static int bestIdleTotalWin = 0;
    public static int bestIdleStreak = 0;
    public static int freeSpins = 0;
    public static int bestCombo = 0;
    public static int fiveCellCount = 0;
    public static int levelIndex = 0;
    public static int bestLevel = 0;
    /**
     * One 56-cell board per entry of levelScores.
     */
    public static int[][] levelBoards = new int[16][56];
    public static int fontLines;
    public static boolean fontBold;
    public static boolean levelUpShown;
    public static int pendingAnimations;
    public static int keys;
    public static int backgroundDirty;
    public static int dirtyFlags;
    public static Sprite[] sprites;
    public static Sprite reelGfx;

    /**
     * Works through stages keyed on stateTicks. Stage 1 scores the round and marks cells, stage 2
     * repeats while any cell delay runs, stage 3 repeats while any wall counter runs, and once
     * nothing is pending the round is finished and currentState moves to 4. It holds each stage by
     * setting stateTicks one below the stage, so the increment at the top brings it back. A
     * positive cooldownTimer freezes the whole method for that frame, settleTileAnimation
     * included.
     */
    private static void updatePlaying() {
        // Divides by 3 with integer rounding: difficulty 0 to 2 gives 1, difficulty 5 gives 2.
        int difficultyFactor = difficulty / 3 + 1;
        canContinue();
        if (cooldownTimer > 0) {
            cooldownTimer--;
            return;
        }
        stateTicks++;
        // In mode 9, once the finish flag is set, normal scoring stops. The third tick shows an
        // end text and every other tick draws new wall values and resets stateTicks to 0.
        if (gameMode == 9 && finishedFlag) {
            if (stateTicks == 3) {
                // Text id depends on furnitureState: up to 1 gives 202, up to 10 gives 204, up to
                // 30 gives 206, anything higher gives 208, then nextRandom(2) is added.
                int textId = 208;
                if (furnitureState <= 1) {
                    textId = 202;
                } else if (furnitureState <= 10) {
                    textId = 204;
                } else if (furnitureState <= 30) {
                    textId = 206;
                }
                setEvent(1);
                showText(getText2(textId + nextRandom(2)));
                setSize(-2389082, -4037499);
                if (nextRandom(2) == 0) {
                    fontLines = 1;
                } else {
                    fontLines = 2;
                    fontBold = false;
                }
                refreshMenu();
                return;
            }
            // pick the tile types with the highest and lowest score
            int best = 0;
            int worst = 0;
            // Both comparisons are strict, so on a tie the lower type index is kept; with all
            // scores equal both best and worst stay 0.
            for (int type = 1; type < 6; type++) {
                if (tileTypeScore[best] < tileTypeScore[type]) {
                    best = type;
                }
                if (tileTypeScore[worst] > tileTypeScore[type]) {
                    worst = type;
                }
            }
            // Each value is five times a tile type plus nextRandom(5), so best type 3 gives 15
            // plus that random part.
            wallDepth = (byte) (5 * best + nextRandom(5));
            wallSwing = (byte) (5 * worst + nextRandom(5));
            wallVariant = (byte) nextRandom(26);
            markBoardChanged(true);
            dirtyFlags = -1;
            stateTicks = 0;
            setSoundIndex(18);
            return;
        }
        // Stage 1 runs once per round. It moves straight to stage 2 so the delay pass below runs
        // in this same call.
        if (stateTicks == 1) {
            stateTicks = 2;
            for (int cell = 0; cell < 56; cell++) {
                wallCounter[cell] = 0;
                cellTickDelay[cell] = 0;
            }
            // Starts the box inverted so the first cell marked can grow it in both directions.
            dirtyOriginX = boardCols;
            dirtyMaxX = 0;
            dirtyOriginY = boardRows;
            dirtyMaxY = 0;
            wallStateMask = 7;
            basePoints = 0;
            roundPoints = 0;
            pointsMultiplier = 1;
            // Tallies matches of length 3, 4 and 5 into their own counters; longer matches are not
            // counted.
            for (int match = 0; match < matchCount; match++) {
                switch (matchLength[match]) {
                    case 3:
                        freeSpins++;
                        break;
                    case 4:
                        bestCombo++;
                        break;
                    case 5:
                        fiveCellCount++;
                        break;
                    default:
                        break;
                }
            }
            if (matchCount > 1) {
                missCount++;
            }
            if (actionType < matchCount) {
                actionType = matchCount;
            }
            if (bestStreak < matchCount) {
                bestStreak = matchCount;
            }
            if (gameMode == 0 || gameMode == 1 || gameMode == 2 || gameMode == 3) {
                if (isTimedMode) {
                    // Timed play scales with difficulty, e.g. difficulty 5 gives 20 points per
                    // unit; untimed play always uses 50.
                    basePoints = 10 * difficultyFactor;
                } else {
                    basePoints = 50;
                }
                // With no matches the round scores four units plus one unit per dirty cell, e.g. 3
                // dirty cells at base 50 give 350.
                if (matchCount == 0) {
                    roundPoints = 4 * basePoints;
                    for (int cell = 0; cell < 56; cell++) {
                        if (wallDirty[cell] != 0) {
                            roundPoints += basePoints;
                        }
                    }
                } else if (specialClear) {
                    int dirtyCount = 0;
                    for (int cell = 0; cell < 56; cell++) {
                        if (wallDirty[cell] != 0) {
                            dirtyCount++;
                        }
                    }
                    roundPoints = dirtyCount * basePoints;
                } else {
                    // every cell beyond three in a match multiplies its weight by four
                    int weight = 0;
                    for (int match = 0; match < matchCount; match++) {
                        int factor = 1;
                        for (int extra = matchLength[match] - 3; extra > 0; extra--) {
                            factor *= 4;
                        }
                        weight += factor;
                    }
                    roundPoints = (matchCount * weight + comboMode - 1) * basePoints;
                }
            }
            // Matched cells are marked first, walking by 1 for a row match or by 8 for a column
            // match (start 10, length 3 down a column gives cells 10, 18, 26), and then every cell
            // is passed to markCell.
            for (int match = 0; match < matchCount; match++) {
                int length = matchLength[match];
                if (matchDirection[match] == 2) {
                    for (int k = 0; k < length; k++) {
                        markCell(matchStart[match] + k);
                    }
                } else {
                    for (int k = 0; k < length; k++) {
                        markCell(matchStart[match] + k * 8);
                    }
                }
            }
            for (int cell = 0; cell < 56; cell++) {
                markCell(cell);
            }
            if (bestIdleStreak > bestIdleTotalWin) {
                bestIdleTotalWin = bestIdleStreak;
            }
            totalMatchedCards += matchCount;
            // Credits each match to the tile type at its start cell, skipping non-plain types so
            // the six-entry array is not overrun.
            for (int match = 0; match < matchCount; match++) {
                int type = wallStyle[matchStart[match]];
                if (type < 6) {
                    partyDefense[type]++;
                }
            }
            if (matchCount == 1) {
                playSound(18);
            } else if (matchCount > 1) {
                playSound(18);
            }
        }
        // Stage 2 counts down the delay of each cell that also has a wall counter. While any delay
        // is still running, stateTicks drops back to 1 so the next call returns to this stage.
        if (stateTicks == 2) {
            for (int cell = 0; cell < 56; cell++) {
                if (wallCounter[cell] != 0 && cellTickDelay[cell] > 0) {
                    cellTickDelay[cell]--;
                    stateTicks = 1;
                    if (cellTickDelay[cell] == 0) {
                        // Pixel centre of the cell: 22 pixels per cell plus 11, so cell 10 (column
                        // 2, row 1) sits at origin + 55, origin + 33.
                        int column = cell % 8;
                        int row = cell / 8;
                        int centerX = boardOriginX + column * 22 + 11;
                        int centerY = boardOriginY + row * 22 + 11;
                        int type = wallStyle[cell] & 0xff;
                        if (type < 6) {
                            spawnActor(new Actor(1, new int[]{0}, sprites[31 + type], centerX, centerY), 1);
                        } else {
                            int frame = 2;
                            // Non-plain tiles use the reel graphic, frame 0 for a 0x1000 special
                            // and frame 2 otherwise.
                            if ((wallStyle[cell] & 0x1000) != 0) {
                                frame = 0;
                            }
                            addActor(new Actor(1, new int[]{frame}, reelGfx, centerX, centerY));
                        }
                        if (wallDirty[cell] != 0) {
                            // A dirty 0x1000 special plays a two-frame effect, frames 0 and 1 when
                            // wallDirty is 1 and frames 2 and 3 for any other nonzero value.
                            if ((wallStyle[cell] & 0x1000) != 0) {
                                int frame = wallDirty[cell] == 1 ? 0 : 2;
                                addActor(new Actor(1, new int[]{frame}, sprites[23], centerX, centerY));
                                addActor(new Actor(1, new int[]{frame + 1}, sprites[23], centerX, centerY));
                                playSound(25);
                            }
                            if (type < 6) {
                                partyAgility[type]--;
                            }
                            // Flags the cell as resolved this round; the flag is removed from
                            // every cell when the round finishes.
                            wallStyle[cell] |= 0x8000;
                        }
                    }
                }
            }
            // Whenever a match's first cell has no delay left, a reel effect is spawned halfway
            // between the pixel offsets of its first and last cells.
            for (int match = 0; match < matchCount; match++) {
                int first = matchStart[match];
                if (cellTickDelay[first] == 0) {
                    int last;
                    if (matchDirection[match] == 2) {
                        // The last cell is start + length - 1 along a row, or start + 8 * (length
                        // - 1) down a column.
                        last = first + matchLength[match] - 1;
                    } else {
                        last = first + 8 * (matchLength[match] - 1);
                    }
                    int midX = boardOriginX + 11 + (cellOffsetX[first] + cellOffsetX[last]) / 2;
                    int midY = boardOriginY + 11 + (cellOffsetY[first] + cellOffsetY[last]) / 2;
                    spawnActor(new Actor(1, 5, reelGfx, 3, midX, midY), 1);
                }
            }
        }
        // Stage 3 runs down the wall counters; while any is still positive, stateTicks drops back
        // to 2 so this stage repeats.
        if (stateTicks == 3) {
            // a key press shortens all pending delays
            if ((keys & 0x4020) != 0) {
                for (int cell = 0; cell < 56; cell++) {
                    if (wallCounter[cell] > 0) {
                        wallCounter[cell] = 1;
                    }
                }
            }
            for (int cell = 0; cell < 56; cell++) {
                if (wallCounter[cell] > 0) {
                    stateTicks = 2;
                    wallCounter[cell]--;
                    // A counter reaching zero counts as a hit only when gameInitFlag is set; it
                    // raises the cell's level and wallRotIndex keeps the highest level seen.
                    if (gameInitFlag && wallCounter[cell] == 0) {
                        int column = cell % 8;
                        int row = cell / 8;
                        int x = boardOriginX + column * 22;
                        int y = boardOriginY + row * 22;
                        wallLevelHeight[cell]++;
                        if (wallLevelHeight[cell] > wallRotIndex) {
                            wallRotIndex = wallLevelHeight[cell];
                        }
                        if (fireCounter[cell] > 0) {
                            Actor hit = new Actor(1, new int[]{0}, sprites[27], x, y);
                            addActor(hit);
                            trackActor(hit);
                            fireCounter[cell]--;
                            if (fireCounter[cell] == 0) {
                                // When the cover is fully broken, an empty cell outside modes 4, 8
                                // and 9 may gain item 20 if nextRandom(100) is below 5, and only
                                // while furnitureIndex is under half of wallMaxX.
                                if (wallRoofId[cell] == -1 && gameMode != 4 && gameMode != 9 && gameMode != 8
                                        && furnitureIndex < wallMaxX / 2 && nextRandom(100) < 5) {
                                    wallRoofId[cell] = 20;
                                }
                                // Mode 2 finishes when the number of fully broken cells equals
                                // clearTarget.
                                if (gameMode == 2) {
                                    clearedCount++;
                                    if (clearedCount == clearTarget) {
                                        finishedFlag = true;
                                    }
                                }
                                sprites[27].draw(GFX_MAIN, 4, x, y, 0, 0, 0);
                            }
                        } else {
                            Actor hit = new Actor(1, new int[]{1}, sprites[27], x, y);
                            addActor(hit);
                            trackActor(hit);
                        }
                        playSound(-2);
                        // Resolves the item under the hit cell at its centre; every branch except
                        // the collectible one clears wallRoofId so the item fires once.
                        if (wallRoofId[cell] >= 0) {
                            int item = wallRoofId[cell];
                            x += 11;
                            y += 11;
                            if (item == 20) {
                                // Adds a quarter of wallMaxX, capped at wallMaxX: with wallMaxX 40
                                // and furnitureIndex 35, the result is 40, not 45.
                                furnitureIndex += wallMaxX / 4;
                                if (furnitureIndex > wallMaxX) {
                                    furnitureIndex = wallMaxX;
                                }
                                playSound(-2);
                                Actor effect = new Actor(1, new int[]{0}, sprites[28], x, y);
                                effect.tileRegion = 3;
                                addActor(effect);
                                trackActor(effect);
                                cooldownTimer = 5;
                                wallRoofId[cell] = -1;
                            } else if (item == 768) {
                                addBonus(4, x, y);
                                cooldownTimer = 5;
                                wallRoofId[cell] = -1;
                            } else if (item == 512) {
                                addBonus(3, x, y);
                                cooldownTimer = 5;
                                wallRoofId[cell] = -1;
                            } else if (item == 256) {
                                addBonus(2, x, y);
                                cooldownTimer = 5;
                                wallRoofId[cell] = -1;
                            } else if (item == 30) {
                                playSound(-2);
                                Actor effect = new Actor(1, new int[]{0}, sprites[29], x, y);
                                effect.tileMaxFrame = 65536;
                                effect.tileRegion = 3;
                                addActor(effect);
                                addActor(new Actor(0, 20, sprites[22], 0, x, y));
                                addActor(new Actor(0, 20, reelGfx, 3, x, y));
                                cooldownTimer = 20;
                                wallRoofId[cell] = -1;
                                finishedFlag = true;
                            } else {
                                // Any other id is a collectible and must be 0 to 4, since it
                                // indexes the five-entry offset and first-tick arrays.
                                playSound(-2);
                                int targetX = 176 - DISPLAY_NUMBER_OFFSET[item];
                                int targetOffset = 0;
                                int highlight = -1;
                                // Only the first pickup of a given item sets its flag to 30 and
                                // gives the number actor highlight 10; later pickups pass -1.
                                if (cellFirstTick[item] == 0) {
                                    cellFirstTick[item] = 30;
                                    highlight = 10;
                                }
                                Actor number = new Actor(5, new int[]{targetX, 8, item, 9, highlight}, sprites[25], x, y);
                                number.tileRegion = 3;
                                spawnActor(number, 90);
                                trackActor(number);
                                addActor(new Actor(0, 10, sprites[22], 0, x, y));
                                addActor(new Actor(0, 10, reelGfx, 3, x, y));
                                boolean allCollected = true;
                                for (int k = 0; k < 5; k++) {
                                    if (cellFirstTick[k] == 0) {
                                        allCollected = false;
                                    }
                                }
                                // The cell becomes a collected item cell with no dirt and is
                                // redrawn at once.
                                wallStyle[cell] = 26;
                                wallDirty[cell] = 0;
                                cellState[cell] = 2;
                                drawCell(GFX_MAIN, cell, boardOriginX + cellOffsetX[cell], boardOriginY + cellOffsetY[cell]);
                                // Collecting the fifth distinct item ends the level with a
                                // 50-frame cooldown and one burst per tile type at random spots in
                                // the play area.
                                if (allCollected) {
                                    cooldownTimer = 50;
                                    finishedFlag = true;
                                    for (int type = 0; type < 6; type++) {
                                        int burstX = 20 + nextRandom(136);
                                        int burstY = 40 + nextRandom(125);
                                        Actor burst = new Actor(0, 5, sprites[31 + type], 0, burstX, burstY);
                                        burst.tileRegion = 10 + type * 5;
                                        addActor(burst);
                                    }
                                    playSound(23);
                                } else {
                                    cooldownTimer = 5;
                                }
                            }
                        }
                    }
                }
            }
        }
        // The round finishes only after stage 3 and once no animations are pending; until then
        // stateTicks stays at 3 or above and this check repeats each frame.
        if (stateTicks >= 3 && pendingAnimations == 0) {
            roundPoints *= pointsMultiplier;
            // The popup goes to the middle of the changed box: dirty columns 2 to 5 give x =
            // boardOriginX + 7 * 22 / 2 = boardOriginX + 77.
            addScorePopup(roundPoints, boardOriginX + (dirtyOriginX + dirtyMaxX) * 22 / 2,
                    boardOriginY + (dirtyOriginY + dirtyMaxY) * 22 / 2);
            if (gameMode == 1 && isTimedMode && score >= bestScore) {
                finishedFlag = true;
            }
            if (gameMode == 8) {
                bestLevel = score;
                // Progress towards the next threshold in thousandths: score 30 with threshold 50
                // gives 600.
                hintCellX = score * 1000 / levelScores[levelIndex + 1];
                // Scores at or above 99999 are handled first, so the level-up loop never indexes
                // past the last threshold.
                if (score >= 99999) {
                    hintCellX = 1000;
                } else if (score >= levelScores[levelIndex + 1]) {
                    // Advances past every threshold crossed at once, so a large score can skip
                    // several levels.
                    while (score >= levelScores[levelIndex + 1]) {
                        levelIndex++;
                    }
                    setEvent(3);
                    setSize(-2389082, -4037499);
                    String message;
                    // Reaching index length - 2 means only the final threshold is left, so a
                    // different text is shown instead of the next target.
                    if (levelIndex == levelScores.length - 2) {
                        message = getText2(114);
                    } else {
                        message = new StringBuffer().append(getText2(112)).append("\n").append(getText2(113))
                                .append(levelScores[levelIndex + 1]).toString();
                    }
                    showText(message);
                    refreshMenu();
                    levelUpShown = true;
                    setMusic(28);
                    hintCellX = score * 1000 / levelScores[levelIndex + 1];
                }
            }
            for (int cell = 0; cell < 56; cell++) {
                wallStyle[cell] &= ~0x8000;
            }
            // Specials come only when comboMode is 1 and the round was not a special clear.
            if (comboMode == 1 && !specialClear) {
                for (int match = 0; match < matchCount; match++) {
                    int length = matchLength[match];
                    // In demo mode each match adds its length, at most 10, to furnitureIndex,
                    // capped at wallMaxX.
                    if (demoMode) {
                        if (length > 10) {
                            furnitureIndex += 10;
                        } else {
                            furnitureIndex += length;
                        }
                        if (furnitureIndex > wallMaxX) {
                            furnitureIndex = wallMaxX;
                        }
                    }
                    if (length >= 4) {
                        // search outwards from the middle of the match for a plain tile
                        int offset = length / 2;
                        int step = -1;
                        int target;
                        do {
                            if (matchDirection[match] == 2) {
                                target = matchStart[match] + offset;
                            } else {
                                target = matchStart[match] + offset * 8;
                            }
                            // Only plain tiles 0 to 5 can become specials; a cell already special
                            // or cleared is skipped.
                            if (wallStyle[target] < 0 || wallStyle[target] >= 6) {
                                target = -1;
                                offset += step;
                                if (step < 0) {
                                    step = 1 - step;
                                } else {
                                    step = -1 - step;
                                }
                            }
                        } while (offset >= 0 && offset < length && target == -1);
                        if (target != -1) {
                            int special = 0x1000;
                            // A match of 4 gives a 0x1000 special and 5 or more gives value 128;
                            // either way the low byte keeps the tile type.
                            if (length >= 5) {
                                special = 128;
                            }
                            if (special == 0x1000) {
                                playSound(-2);
                            } else {
                                playSound(-2);
                            }
                            int type = wallStyle[target] & 0xff;
                            wallStyle[target] = type | special;
                            wallDirty[target] = 0;
                            queuePopup(wallStyle[target]);
                        }
                    }
                }
                // With more than one match outside mode 4, one random cell of the matches becomes
                // bonus tile 21. The search walks forward from a random match and offset, wrapping
                // to the next match and back to the first, and gives up when it returns to its
                // starting point.
                if (gameMode != 4 && matchCount > 1) {
                    int pickMatch = nextRandom(matchCount);
                    int pickOffset = nextRandom(matchLength[pickMatch]);
                    int startMatch = pickMatch;
                    int startOffset = pickOffset;
                    while (true) {
                        int target;
                        if (matchDirection[pickMatch] == 2) {
                            target = matchStart[pickMatch] + pickOffset;
                        } else {
                            target = matchStart[pickMatch] + pickOffset * 8;
                        }
                        boolean plain = wallStyle[target] >= 0 && wallStyle[target] < 6;
                        if (!plain) {
                            pickOffset++;
                            if (pickOffset >= matchLength[pickMatch]) {
                                pickOffset = 0;
                                pickMatch++;
                                if (pickMatch >= matchCount) {
                                    pickMatch = 0;
                                }
                            }
                            if (pickOffset != startOffset || pickMatch != startMatch) {
                                continue;
                            }
                        }
                        if (plain) {
                            wallStyle[target] = 21;
                            wallDirty[target] = 0;
                            queuePopup(wallStyle[target]);
                        }
                        break;
                    }
                }
            }
            // Every cell still dirty is turned into a cleared cell before control goes to state 4.
            for (int cell = 0; cell < 56; cell++) {
                if (wallDirty[cell] != 0) {
                    wallStyle[cell] = 25;
                }
            }
            specialClear = false;
            stateTicks = 0;
            currentState = 4;
        }
        settleTileAnimation(2);
    }

    /**
     * Spawns the tile's break effect and leaves the cell as cleared code 25. A collected item cell
     * is left alone unless its item id is 0 to 4, in which case it is first reset to type 0 so the
     * type-0 effect is shown.
     */
    private static void clearCell(int cell) {
        if (wallStyle[cell] == 26) {
            if (wallRoofId[cell] < 0 || wallRoofId[cell] >= 5) {
                return;
            }
            wallStyle[cell] = 0;
        }
        int type = wallStyle[cell] & 0xff;
        if (type < 6) {
            int centerX = boardOriginX + cellOffsetX[cell] + 11;
            int centerY = boardOriginY + cellOffsetY[cell] + 11;
            addActor(new Actor(1, new int[]{0}, sprites[31 + type], centerX, centerY));
        }
        wallStyle[cell] = 25;
    }

    /**
     * Plays frame 2 of the hit sprite at the cell's top-left corner, with tileRegion 10; collected
     * item cells get no flash.
     */
    private static void markCell2(int cell) {
        if (wallStyle[cell] == 26) {
            return;
        }
        int x = boardOriginX + cellOffsetX[cell];
        int y = boardOriginY + cellOffsetY[cell];
        Actor flash = new Actor(1, new int[]{2}, sprites[27], x, y);
        flash.tileRegion = 10;
        addActor(flash);
    }

    /**
     * Game-over sequence. Tick 1 stops the fade and records the best untimed score in mode 1. From
     * tick 2 the board is cleared from both ends towards the middle, with a second sweep 18 ticks
     * behind; when that sweep meets, stateTicks jumps to 195, tick 201 shows the result text and
     * tick 202 resets stateTicks to 0.
     */
    private static void updateGameOver() {
        stateTicks++;
        if (stateTicks == 1) {
            fadeTimer = -1;
        }
        if (stateTicks == 1) {
            playSound(19);
        }
        if (stateTicks == 1 && gameMode == 1 && !isTimedMode) {
            if (score > bestScoreSnapshot) {
                bestScoreSnapshot = score;
            }
            markBoardChanged(true);
        }
        if (stateTicks < 2) {
            return;
        }
        if (stateTicks < 100) {
            // clear the board from both ends towards the middle
            int step = stateTicks - 2;
            int column = step % boardCols;
            int row = step / boardCols;
            int front = column + row * 8;
            int back = boardCols - column - 1 + (boardRows - row - 1) * 8;
            if (front <= back) {
                clearCell(front);
                clearCell(back);
                markCell2(front);
                markCell2(back);
            }
            // The trailing sweep uses the same order 18 steps later and empties hit counters and
            // overlays. It returns early so nothing later in the method runs on those ticks.
            int trailing = stateTicks - 2 - 18;
            if (trailing >= 0) {
                int trailColumn = trailing % boardCols;
                int trailRow = trailing / boardCols;
                int trailFront = trailColumn + trailRow * 8;
                int trailBack = boardCols - trailColumn - 1 + (boardRows - trailRow - 1) * 8;
                // Once the trailing sweep crosses the middle (step 28, tick 48) the sequence jumps
                // to 195, and ticks 196 to 200 pass with no action.
                if (trailBack < trailFront) {
                    stateTicks = 195;
                    return;
                }
                fireCounter[trailFront] = 0;
                fireCounter[trailBack] = 0;
                cellOverlay[trailFront] = -1;
                cellOverlay[trailBack] = -1;
                return;
            }
        } else if (stateTicks == 201) {
            // The result text is shown only when the finish flag is set; otherwise tick 201 does
            // nothing and tick 202 follows.
            if (finishedFlag) {
                // Default text id is 344 plus nextRandom(5); in timed mode, modes 0 to 5 replace
                // it with their own base id, and nextRandom(2) is added in either case.
                int textId = 344 + nextRandom(5);
                if (isTimedMode) {
                    switch (gameMode) {
                        case 0:
                            textId = 92;
                            break;
                        case 1:
                            textId = 96;
                            break;
                        case 2:
                            textId = 98;
                            break;
                        case 3:
                            textId = 100;
                            break;
                        case 4:
                            textId = 90;
                            break;
                        case 5:
                            textId = 94;
                            break;
                        default:
                            break;
                    }
                }
                setEvent(1);
                showText(getText2(textId + nextRandom(2)));
                showTitle(getText2(85));
                if (nextRandom(2) == 0) {
                    fontLines = 1;
                } else {
                    fontLines = 2;
                    fontBold = false;
                }
                setSize(-2389082, -4037499);
                refreshMenu();
                return;
            }
        } else if (stateTicks == 202) {
            backgroundDirty = -1;
            dirtyFlags = -1;
            stateTicks = 0;
            checkAchievements();
        }
    }

    /**
     * Level-end sequence. In mode 0 it collects the items left under the board at tick 1 and sends
     * them off as number actors at tick 4. Every mode shows the end text at tick 30 and leaves the
     * level at tick 35.
     */
    private static void updateLevelEnd() {
        stateTicks++;
        if (stateTicks == 1) {
            if (gameMode == 0) {
                for (int cell = 0; cell < 56; cell++) {
                    // Only cells holding a collectible, item id 0 to 4, are turned into collected
                    // cells, each with a 200 drawn at its board offset and a hit effect.
                    if (wallRoofId[cell] != -1 && wallRoofId[cell] < 5) {
                        wallStyle[cell] = 26;
                        int cellX = 22 * (cell % 8);
                        int cellY = 22 * (cell / 8);
                        drawNumber(cellX, cellY, 200);
                        int x = cellX + boardOriginX;
                        int y = cellY + boardOriginY;
                        addActor(new Actor(1, new int[]{0}, sprites[27], x, y));
                    }
                }
                drawBoardCells();
            } else {
                // Other modes skip the item pass and jump to 30, so the text block below runs in
                // this same call.
                stateTicks = 30;
            }
        }
        if (stateTicks == 4) {
            for (int cell = 0; cell < 56; cell++) {
                if (wallRoofId[cell] != -1 && wallRoofId[cell] < 5) {
                    int item = wallRoofId[cell];
                    int cellX = 22 * (cell % 8);
                    int cellY = 22 * (cell / 8);
                    int x = cellX + (boardOriginX + 11);
                    int y = cellY + (boardOriginY + 11);
                    spawnActor(new Actor(5, new int[]{x, y, item, 100, 0}, sprites[25], x, y), 90);
                }
            }
        }
        if (stateTicks == 30) {
            setEvent(1);
            showTitle(getText2(84));
            // Mode 0 uses text 88 and other modes 86, each plus nextRandom(2).
            int textId = gameMode == 0 ? 88 : 86;
            showText(getText2(textId + nextRandom(2)));
            fontLines = 0;
            setSize(-2389082, -4037499);
            refreshMenu();
        }
        if (stateTicks == 35) {
            markBoardChanged(true);
            // Timed play restarts through resetRun; untimed play clears the stack and opens screen
            // 2 with the items menu.
            if (isTimedMode) {
                resetRun();
            } else {
                resetStack();
                setScreen(2);
                pushMenu(items);
            }
        }
        settleTileAnimation(2);
    }

    /**
     * Timed play pauses the music and restarts through resetRun. Otherwise the previous state is
     * popped and screen 2 is shown.
     */
    private static void startLevelIntro() {
        if (isTimedMode) {
            pauseMusic();
            resetRun();
            return;
        }
        popState();
        setScreen(2);
    }
}
