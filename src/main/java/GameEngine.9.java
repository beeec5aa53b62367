/*
 * Runs the per-tick phases of an 8-by-7 tile-matching board drawn on a MIDP Canvas. It turns
 * matched combos into points, clear animations, pickups and special tiles; wipes the board at the
 * end of a round; and reveals item cells before a result screen. All state lives in static fields
 * shared by every method. Each advance method is called once per tick, increments stepCounter
 * first and acts only on certain step values. It holds a phase by writing stepCounter back below
 * that value until its countdowns or sprites finish.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameEngine extends Canvas implements Runnable {

    /**
     * Subtracted from 128 to form the first parameter of the item sprite for links 0 to 4; link 0
     * gives 128 - 47 = 81.
     */
    public static final int[] iconOffsets = { 47, 37, 25, 14, 6 };
    public static int[] colHeights = new int[8];
    public static final int[] barColorsDone = { 4037322, 10733026, 4037322 };
    public static final int[] highlightColors = { 16375779, 16176095, 16176095 };
    public static final int[] shadowColors = { 4049562, 10740421, 4049562 };
    public static final int[] altHighlightColors = { 16376799, 16179155, 16179155 };
    public static final int[] frameColorsB = { 42, 46, 42, 88, 92, 88 };
    public static Graphics screenGraphics;
    public static int animStep;
    /**
     * Frame list handed to pushMenu when a non-hard reveal finishes.
     */
    public static int[] frameSetA = { 0, 1, 2, 3, 4, 5, 74, 29, 6, 7, 70, 64 };
    public static int[] frameSetB = { 3, 13, 16, 15, 14, 63, 64 };
    public static int[] frameSetC = { 70, 30, 5, 29, 31, 32, 0, 7, 63, 64 };
    public static int[] frameSetD = { 70, 75, 76, 63, 64 };
    public static int[] enemyTileIds = { 36, 37, 38, 39, 40, 41, 42, 63, 64 };
    public static int[] frameSetD2 = { 36, 37, 38, 39, 40, 41, 42, 70, 64 };
    public static int[][] cachedBoards = new int[8][];
    public static int[] cellFlags = new int[8];
    /**
     * Hard mode scales the multiplier with the level, adds a score win check in mode 1, picks
     * per-mode end messages and ends the reveal through resolveTurn.
     */
    public static boolean hardMode;
    public static int animY;
    public static int boardWidth = 8;
    public static int boardHeight = 7;
    // Board cells are indexed as row * 8 + column.
    public static int[] board = new int[56];
    /**
     * Non-zero marks a flagged cell; flagged cells feed the score, get a burst when cleared, and
     * any still flagged after the payout become tile 25.
     */
    public static int[] cellFlags2 = new int[56];
    public static int[] cellData = new int[56];
    /**
     * Hits left on a cell; each finished cooldown spends one, and the last one may count a move in
     * mode 2 or seed an energy pickup.
     */
    public static byte[] cellCharges = new byte[56];
    /**
     * Per-cell tick countdown for step 3; zeroed for every cell when a resolve starts.
     */
    public static byte[] cellCooldowns = new byte[56];
    /**
     * Per-cell countdown for step 2; it only runs while the same cell's cooldown is non-zero, and
     * the clear sprite appears when it reaches zero.
     */
    public static byte[] cellDelays = new byte[56];
    /**
     * Counts finished cooldowns per cell; maxCellHits keeps the highest count of any cell.
     */
    public static int[] cellHits = new int[56];
    public static int maxCellHits;
    public static int[] cellLinks = new int[56];
    public static int[] cellDirty = new int[56];
    /**
     * Pixel offsets of each cell from boardOffsetX and boardOffsetY, used for redraws and combo
     * midpoints.
     */
    public static int[] cellX = new int[56];
    public static int[] cellY = new int[56];
    /**
     * One entry per item link 0 to 4, set to 30 when that item is first collected; once all five
     * are non-zero the board counts as cleared.
     */
    public static int[] cooldowns = new int[5];
    /**
     * In mode 8, thresholdIndex + 1 selects the next goal; the final 99999 also caps the bar, so
     * the index stays at most 14 while the score is below it.
     */
    public static int[] scoreThresholds = { 0, 10, 25, 50, 100, 250, 500, 750, 1000, 1500, 2500, 3000, 5000, 7500, 10000, 99999 };
    public static int boardOffsetX;
    public static int boardOffsetY;
    public static int screenState;
    /**
     * Phase counter shared by all three advance methods; a phase repeats by setting the counter
     * one below its own value, which the next call's increment restores.
     */
    public static int stepCounter;
    public static int gameMode;
    public static int pendingAction;
    public static int cursorIndex;
    public static int idleTicks2;
    /**
     * For each of the first comboTotal combos: its length, its first cell, and its direction,
     * where type 2 runs along a row (step 1) and any other type down a column (step 8).
     */
    public static int[] comboStarts = new int[32];
    public static int[] comboPositions = new int[32];
    public static byte[] comboTypes = new byte[32];
    public static int levelIndex;
    /**
     * In mode 9 this picks the tier of the end message.
     */
    public static int actionCount;
    public static int score2;
    /**
     * Chooses the sound tier, adds groupCount - 1 to the combo score, and only a value of exactly
     * 1 lets special tiles be made.
     */
    public static int groupCount;
    public static int comboTotal;
    public static int targetScore;
    public static int maxMoves;
    public static int allowedMoves;
    public static boolean boardCleared;
    public static int energy;
    /**
     * Starts at 1, so while it stays 1 the half-energy test needs energy 0 and an energy pickup
     * adds 1 / 4 = 0.
     */
    public static int energyMax = 1;
    public static boolean autoCharge;
    public static int barTarget;
    public static int multiplier;
    /**
     * Points for the resolve in progress; multiplied by accumulator and shown as a popup when the
     * resolve completes.
     */
    public static int pendingValue;
    /**
     * Start plus delta, halved and scaled by 15 pixels, gives the popup position within the board.
     */
    public static int cursorStartX;
    public static int cursorDeltaX;
    public static int cursorStartY;
    public static int cursorDeltaY;
    public static byte animSpeed;
    public static int accumulator;
    /**
     * Stay -1 until mode 9 ends; then hintA and hintB are 5 * kind + 0..4 for the most and least
     * cleared kinds and hintC is 0 to 25.
     */
    public static byte hintA = -1;
    public static byte hintB = -1;
    public static byte hintC = -1;
    public static boolean animating;
    /**
     * When set, the score is a flat count of flagged cells and no special tiles are made; reset
     * after each payout.
     */
    public static boolean skipAnim;
    /**
     * While positive, advanceGameLogic only counts it down, freezing the resolve so pickup effects
     * can play; pickups set 5, 20 or 50 ticks.
     */
    public static int idleTimer = 0;
    /**
     * colorCounts drops for each cleared flagged cell of a plain kind, kindCleared feeds the mode
     * 9 hints, and kindScored counts combos by the kind at their first cell.
     */
    public static int[] colorCounts = new int[6];
    public static int[] kindCleared = new int[6];
    public static int[] kindScored = new int[6];
    public static int comboStep;
    public static int roundsPlayed;
    public static int bonusA;
    public static int bestGroups = 0;
    public static int bestScoreRound = 0;
    public static int bestChain = 0;
    public static int chainCount = 0;
    /**
     * These three count combos of length 3, 4 and 5 across all resolves.
     */
    public static int savedUndoL = 0;
    public static int fourCount = 0;
    public static int comboCount2 = 0;
    public static int thresholdIndex = 0;
    public static int bestScore = 0;
    public static int[][] stringTable = new int[16][56];
    public static int fadeStep;
    public static boolean leftAligned;
    public static boolean finished2;
    /**
     * The payout waits until this reaches zero.
     */
    public static int activeSpriteCount;
    /**
     * Keys in mask 0x4020 cut step 3 cooldowns short.
     */
    public static int heldKeys;
    public static int dirtyFlag;
    public static int dirtyFlags;
    public static SpriteSheet[] sprites;
    public static SpriteSheet ballSprite;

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
        if (gameMode == 9 && boardCleared) {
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
                setTitle(getString(msgBase + randomInt(2)));
                setColorBand(-2389082, -4037499);
                // Half the time fadeStep is 1; otherwise it is 2 and leftAligned is cleared.
                if (randomInt(2) == 0) {
                    fadeStep = 1;
                } else {
                    fadeStep = 2;
                    leftAligned = false;
                }
                measureMenuHeight();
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
            hintA = (byte)(5 * bestKind + randomInt(5));
            hintB = (byte)(5 * worstKind + randomInt(5));
            hintC = (byte)randomInt(26);
            persistState(true);
            dirtyFlags = -1;
            stepCounter = 0;
            setMode(18);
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
            cursorStartX = boardWidth;
            cursorDeltaX = 0;
            cursorStartY = boardHeight;
            cursorDeltaY = 0;
            animSpeed = 7;
            multiplier = 0;
            pendingValue = 0;
            accumulator = 1;
            // Tallies combo lengths 3, 4 and 5; other lengths are not counted.
            for (int comboIdx = 0; comboIdx < comboTotal; comboIdx++) {
                switch (comboStarts[comboIdx]) {
                case 3:
                    savedUndoL++;
                    break;
                case 4:
                    fourCount++;
                    break;
                case 5:
                    comboCount2++;
                    break;
                default:
                    break;
                }
            }
            // bonusA and bestGroups both keep the largest comboTotal seen, and roundsPlayed counts
            // resolves with more than one combo.
            if (comboTotal > 1)
                roundsPlayed++;
            if (bonusA < comboTotal)
                bonusA = comboTotal;
            if (bestGroups < comboTotal)
                bestGroups = comboTotal;
            // Only modes 0 to 3 score here; other modes leave pendingValue at 0.
            if (gameMode == 0 || gameMode == 1 || gameMode == 2 || gameMode == 3) {
                if (hardMode) {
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
                } else if (skipAnim) {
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
                        // five. Combos of 3 and 4 with groupCount 1 at multiplier 50 give (2 * 5 +
                        // 0) * 50 = 500.
                        for (int shift = comboStarts[comboIdx] - 3; shift > 0; shift--)
                            shiftBase *= 4;
                        sum += shiftBase;
                    }
                    pendingValue = (comboTotal * sum + groupCount - 1) * multiplier;
                }
            }
            // Clears each combo's tiles, stepping 1 along a row combo or 8 down a column combo,
            // then passes over every cell.
            for (int comboIdx = 0; comboIdx < comboTotal; comboIdx++) {
                int comboLen = comboStarts[comboIdx];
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
            comboStep += comboTotal;
            for (int comboIdx = 0; comboIdx < comboTotal; comboIdx++) {
                int kind;
                // Uses the tile at the combo's first cell; values of 6 and above are not counted.
                if ((kind = board[comboPositions[comboIdx]]) < 6)
                    kindScored[kind]++;
            }
            int tier;
            // tier is groupCount - 1, and values from 4 upward all fall to the default sound.
            if ((tier = groupCount - 1) >= 5)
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
                            SpriteObject sprite;
                            addOverlayAt(sprite = new SpriteObject(1, new int[] { 0 }, sprites[31 + kind], x, y), 1);
                        } else {
                            int variant = 2;
                            if ((board[cell] & 0x1000) != 0)
                                variant = 0;
                            SpriteObject sprite;
                            addOverlay(sprite = new SpriteObject(1, new int[] { variant }, ballSprite, x, y));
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
                        other = pos + comboStarts[comboIdx] - 1;
                    } else {
                        other = pos + 8 * (comboStarts[comboIdx] - 1);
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
                                if (cellData[cell] == -1 && gameMode != 4 && gameMode != 9 && gameMode != 8 && energy < energyMax / 2 && randomInt(100) < 5)
                                    cellData[cell] = 20;
                                if (gameMode == 2) {
                                    // In mode 2 each emptied cell counts as a move, and reaching
                                    // allowedMoves ends the board.
                                    maxMoves++;
                                    if (maxMoves == allowedMoves)
                                        boardCleared = true;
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
                        // cellData holds the cell's pickup. 20 is energy, 256, 512 and 768 are
                        // effects 2, 3 and 4, and 30 clears the board; each is consumed by setting
                        // it to -1. Any other value is an item that turns the cell into tile 26.
                        if (cellData[cell] >= 0) {
                            int link = cellData[cell];
                            x += 7;
                            y += 7;
                            if (link == 20) {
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
                                cellData[cell] = -1;
                            } else if (link == 768) {
                                addEffect(4, x, y);
                                idleTimer = 5;
                                cellData[cell] = -1;
                            } else if (link == 512) {
                                addEffect(3, x, y);
                                idleTimer = 5;
                                cellData[cell] = -1;
                            } else if (link == 256) {
                                addEffect(2, x, y);
                                idleTimer = 5;
                                cellData[cell] = -1;
                            } else if (link == 30) {
                                playSound(22);
                                SpriteObject sprite;
                                (sprite = new SpriteObject(1, new int[] { 0 }, sprites[29], x, y)).flags =
                                                65536;
                                sprite.delay = 3;
                                addOverlay(sprite);
                                addOverlay(new SpriteObject(0, 20, sprites[22], 0, x, y));
                                addOverlay(new SpriteObject(0, 20, ballSprite, 3, x, y));
                                idleTimer = 20;
                                cellData[cell] = -1;
                                boardCleared = true;
                            } else {
                                playSound(22);
                                // Any other non-negative value indexes the five-entry arrays, so
                                // it must lie in 0 to 4.
                                int value = 128 - iconOffsets[link];
                                int spare = 0;
                                int unlockTimer = -1;
                                // Only the first pickup of an item starts its cooldown at 30 and
                                // gives the sprite an unlock timer of 10; repeats pass -1.
                                if (cooldowns[link] == 0) {
                                    cooldowns[link] = 30;
                                    unlockTimer = 10;
                                }
                                SpriteObject sprite;
                                (sprite = new SpriteObject(5, new int[] { value, 8, link, 9, unlockTimer }, sprites[25], x, y)).delay =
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
                                    boardCleared = true;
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
            pendingValue *= accumulator;
            // With step 1's defaults the popup lands at 8 * 15 / 2 = 60 and 7 * 15 / 2 = 52 pixels
            // into the board.
            addPointsPopup(pendingValue, boardOffsetX + (cursorStartX + cursorDeltaX) * 15 / 2,
                            boardOffsetY + (cursorStartY + cursorDeltaY) * 15 / 2);
            if (gameMode == 1 && hardMode && score2 >= targetScore)
                boardCleared = true;
            if (gameMode == 8) {
                bestScore = score2;
                // barTarget is progress in thousandths toward the next threshold; 30 points toward
                // 50 gives 600.
                barTarget = score2 * 1000 / scoreThresholds[thresholdIndex + 1];
                if (score2 >= 99999) {
                    barTarget = 1000;
                } else if (score2 >= scoreThresholds[thresholdIndex + 1]) {
                    // A large payout can pass several thresholds, so the index steps until the
                    // next goal is above the score; the 99999 check above keeps it inside the
                    // table.
                    while (score2 >= scoreThresholds[thresholdIndex + 1])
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
                    setTitle(message);
                    measureMenuHeight();
                    finished2 = true;
                    setItemDelay(28);
                    // Recomputed against the new goal so the bar restarts from the level just
                    // reached.
                    barTarget = score2 * 1000 / scoreThresholds[thresholdIndex + 1];
                }
            }
            // Drops the 0x8000 mark set in step 2 from every cell.
            for (int cell = 0; cell < 56; cell++)
                board[cell] &= 0xFFFF7FFF;
            // Special tiles come only from an animated resolve with exactly one group.
            if (groupCount == 1 && !skipAnim) {
                for (int comboIdx = 0; comboIdx < comboTotal; comboIdx++) {
                    int len = comboStarts[comboIdx];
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
                            int kind = board[pos] & 0xFF;
                            board[pos] = kind | flag;
                            cellFlags2[pos] = 0;
                            queueUnlockItem(board[pos]);
                        }
                    }
                }
                // With several combos, one plain tile among all combo cells becomes tile 21. The
                // scan starts at a random combo and offset, wraps through every combo, and gives
                // up after one full lap.
                if (gameMode != 4 && comboTotal > 1) {
                    int combo = randomInt(comboTotal);
                    int offset = randomInt(comboStarts[combo]);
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
                            if (offset >= comboStarts[combo]) {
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
                            queueUnlockItem(board[cellIdx]);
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
            skipAnim = false;
            stepCounter = 0;
            screenState = 4;
        }
        // Runs on every tick that is neither paused nor one of the mode 9 exits, which return
        // early.
        easeTiles(2);
    }

    /**
     * Clears one cell for the end wipe: a plain kind gets its clear sprite, and the cell becomes
     * 25. A tile 26 cell is left alone unless its cellData is an item 0 to 4; then it is reset to
     * kind 0 and cleared like one.
     */
    private static void clearCell(int cell) {
        if (board[cell] == 26) {
            if (cellData[cell] < 0 || cellData[cell] >= 5)
                return;
            board[cell] = 0;
        }
        int kind;
        if ((kind = board[cell] & 0xFF) < 6) {
            int x = boardOffsetX + cellX[cell] + 7;
            int y = boardOffsetY + cellY[cell] + 7;
            SpriteObject sprite;
            addOverlay(sprite = new SpriteObject(1, new int[] { 0 }, sprites[31 + kind], x, y));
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
     * updateGameLogic.
     */
    private static void advanceEndSequence() {
        stepCounter++;
        if (stepCounter == 1)
            cursorIndex = -1;
        if (stepCounter == 1)
            playSound(19);
        // Only normal-difficulty mode 1 updates bestScoreRound and saves here.
        if (stepCounter == 1 && gameMode == 1 && !hardMode) {
            if (score2 > bestScoreRound)
                bestScoreRound = score2;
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
            // A second pass trails 18 ticks behind, zeroing charges and links on the same pairs.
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
                cellLinks[leftIdx] = -1;
                cellLinks[rightIdx] = -1;
                return;
            }
        } else if (stepCounter == 201) {
            // The result screen is shown only for a cleared board; otherwise step 201 does
            // nothing.
            if (boardCleared) {
                // The base is 344 to 348, plus 0 or 1 below. Hard mode uses a per-mode base
                // instead, so mode 1 gives 96 or 97. Modes outside 0 to 5 keep the normal range.
                int msgIndex = 344 + randomInt(5);
                if (hardMode)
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
                setTitle(getString(msgIndex + randomInt(2)));
                setSubtitle(getString(85));
                if (randomInt(2) == 0) {
                    fadeStep = 1;
                } else {
                    fadeStep = 2;
                    leftAligned = false;
                }
                setColorBand(-2389082, -4037499);
                measureMenuHeight();
                return;
            }
        } else if (stepCounter == 202) {
            // Forces a full redraw and restarts the counter before handing back to
            // updateGameLogic.
            dirtyFlag = -1;
            dirtyFlags = -1;
            stepCounter = 0;
            updateGameLogic();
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
                    // Cells whose cellData is not -1 and below 5 become tile 26, push nearby tiles
                    // away through applyRepulsion at their pixel position, and get a marker.
                    if (cellData[cell] != -1 && cellData[cell] < 5) {
                        board[cell] = 26;
                        int x = 15 * (cell % 8);
                        int y = 15 * (cell / 8);
                        applyRepulsion(x, y, 200);
                        int sx = x + boardOffsetX;
                        int sy = y + boardOffsetY;
                        SpriteObject sprite;
                        addOverlay(
                                        sprite = new SpriteObject(1, new int[] { 0 }, sprites[27], sx, sy));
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
                if (cellData[cell] != -1 && cellData[cell] < 5) {
                    int link = cellData[cell];
                    int x = 15 * (cell % 8);
                    int y = 15 * (cell / 8);
                    int sx = x + (boardOffsetX + 7);
                    int sy = y + (boardOffsetY + 7);
                    SpriteObject sprite;
                    addOverlayAt(
                                    sprite = new SpriteObject(5, new int[] { sx, sy, link, 100, 0 }, sprites[25], sx, sy),
                                    90);
                }
            }
        }
        if (stepCounter == 30) {
            startScreen(1);
            setSubtitle(getString(84));
            int base;
            // Title 88 or 89 in mode 0, and 86 or 87 otherwise.
            setTitle(getString((base = (gameMode == 0) ? 88 : 86) + randomInt(2)));
            fadeStep = 0;
            setColorBand(-2389082, -4037499);
            measureMenuHeight();
        }
        // Step 35 saves; hard mode then continues through resolveTurn, while normal mode resets
        // and opens the menu built from frameSetA.
        if (stepCounter == 35) {
            persistState(true);
            if (hardMode) {
                resolveTurn();
            } else {
                resetState();
                setState(2);
                pushMenu(frameSetA);
            }
        }
        easeTiles(2);
    }

}
