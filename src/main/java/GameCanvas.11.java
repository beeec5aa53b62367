/*
 * Runs a pair-matching card game and its result screens, with all state held in static fields that
 * every method reads and writes. startNewRound deals shuffled pairs into a 56-cell grid stored 8
 * cells wide, and loadLevel reads a grid layout from a resource. updateGameplay then runs the
 * flip-two-cards loop on the stateTicks counter and leads on to the summary, ranking and result
 * screens. The draw methods rebuild the backBuffer through screenGraphics when dirtyFlags is
 * nonzero, then copy it to the screen when backgroundDirty is nonzero. saveHistoryState and
 * stepUndoRedo store and restore board snapshots for stepping back and forth in gameMode 4.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static int[] slotX = new int[8];
    public static int[] slotY = new int[8];
    public static final int[] frameColors = {4037322, 10733026, 4037322};
    public static final int[] frameFillColors = {16375779, 16176095, 16176095};
    public static final int[] altFrameColors = {4049562, 10740421, 4049562};
    public static final int[] altFrameFillColors = {16376799, 16179155, 16179155};
    public static int pendingSelection = -1;
    public static Image backBuffer;
    public static Graphics screenGraphics;
    public static int[] mainMenuItems = {4, 17, 18, 19, 20, 21, 63, 64};
    public static int[] settingsMenuItems = {70, 30, 5, 29, 31, 32, 0, 7, 63, 64};
    public static int[] pauseMenuItems = {36, 37, 38, 39, 40, 41, 42, 63, 64};
    public static int[] pauseMenuItemsAlt = {36, 37, 38, 39, 40, 41, 42, 70, 64};
    public static int[] soundMenuItems = {49, 50, 51, 63, 64};
    public static int[] helpMenuItems = {33, 34, 35, 63, 64};
    public static int[] modeMenuItems = {52, 53, 54, 63, 64};
    public static int[] currentMenuItems;
    public static int[] slotTypes = new int[8];
    public static int[][] slotFrames = new int[8][];
    public static int[] slotTimers = new int[8];
    public static boolean musicEnabled;
    public static Sprite titleSprite;
    public static int achievementMask = 0;
    public static int achievedMask = 0;
    public static int comboCount = 0;
    public static int clearedMask = 0;
    public static int achievementFlags = 0;
    public static int frameCounter;
    public static byte clearedMask2 = 0;
    public static int coins2 = 0;
    public static boolean isTimedMode;
    public static byte bonusTier;
    public static int bonusGain;
    public static int hoverCol;
    public static boolean jumping;
    public static int scrollOffset;
    public static int menuCursor;
    /**
     * Logical board size. Storage stays 8 columns wide (56 = 8 x 7 cells), so a cell at column c
     * and row r is always at index c + r * 8, whatever boardCols is.
     */
    public static int boardCols = 8;
    public static int boardRows = 7;
    /**
     * Visible face of each cell: 25 is face down, 26 marks a cell outside the board in loadLevel,
     * and bit 0x8000 marks a matched card.
     */
    public static int[] cellTypes = new int[56];
    /**
     * Hidden value of each card, copied into cellTypes when the card is turned over.
     */
    public static int[] cardAnswers = new int[56];
    public static int[] cardStates = new int[56];
    public static byte[] cardLocked = new byte[56];
    public static int[] cardFlags = new int[56];
    public static int comboCount2;
    public static int[] animStates = new int[56];
    public static int[] cellStates = new int[56];
    public static int[] cellOffsetX = new int[56];
    public static int[] cellOffsetY = new int[56];
    public static int[] tileTargetX = new int[56];
    public static int[] tileTargetY = new int[56];
    public static int cursorCol2;
    public static int cursorRow;
    public static int boardOriginX;
    public static int boardOriginY;
    /**
     * How many leading entries of cycleTypes are dealt before the values repeat.
     */
    public static int cycleLength = 6;
    public static int currentScreen;
    /**
     * Frame counter for the current state; updateGameplay acts on a pick at ticks 2, 6, 10 and 12.
     */
    public static int stateTicks;
    public static int gameMode;
    /**
     * Cell index of the first picked card, or -1 when none is picked.
     */
    public static int cameraX;
    /**
     * Cell index of the second picked card, or -1 when none is picked.
     */
    public static int auxCounter;
    public static int tickCounter;
    public static int blinkTimer;
    public static int lastKey = -1;
    public static int difficulty;
    public static int actionCount;
    public static int displayScore;
    public static int levelIndex;
    public static int levelCount;
    public static int selectionTimer;
    public static int roundCounter;
    public static boolean boardDone;
    public static boolean eventRunning = false;
    public static int animCounter = 0;
    public static int cheatLevel;
    public static int resourceHandle;
    /**
     * Round time in units of 12 gameplay ticks. It counts down from 180 in timed mode and up from
     * 0 otherwise.
     */
    public static int energy;
    /**
     * moveCount at round start, so moveCount minus this value gives the units used in the round.
     */
    public static int hpBarLength;
    public static int[] cycleTypes = new int[6];
    public static byte bestCellIndex = -1;
    public static byte hoverPiece = -1;
    public static byte lastHelmet = -1;
    public static int[] partyDefense = new int[6];
    public static int escapeCount;
    public static int missCount;
    public static int actionType;
    public static int actionTarget;
    public static int[] actionDamage = new int[6];
    public static int moveCount = 0;
    public static int bonusCount = 0;
    public static int hintCount2 = 0;
    public static int failCount = 0;
    public static int bestStreak = 0;
    public static int bestMatches = 0;
    public static int bestScoreSnapshot = 0;
    public static int bestWin = 0;
    public static int idleFrames = 0;
    public static int freeSpins = 0;
    public static int bestCombo = 0;
    public static int fiveCellCount = 0;
    public static int[] commandQueue = new int[6];
    public static int listX;
    public static int listY;
    public static int listCount;
    /**
     * Up to 16 board snapshots, indexed by cursorX2; cursorY2 is the newest one that can be
     * stepped forward to.
     */
    public static int[][] boardHistory = new int[16][56];
    /**
     * Counters saved with each snapshot: 14 single values in slots 0 to 13, then actionDamage in
     * slots 14 to 19 and partyDefense in slots 20 to 25.
     */
    public static int[][] eventMap = new int[16][26];
    public static int cursorX2;
    public static int cursorY2;
    public static boolean cursorVisible;
    public static int bestRatio = 0;
    /**
     * Cards not yet matched on the board; completedTasks counts the matched ones.
     */
    public static int remainingTasks;
    public static int completedTasks;
    /**
     * Fewest time units in a finished untimed round, or -1 until one is finished.
     */
    public static int bestRoundLength = -1;
    /**
     * Counts select presses that leave two cards picked; drawSummaryScreen uses it as the divisor
     * for efficiency.
     */
    public static int flipCounter;
    public static Sprite cachedLevel;
    public static int fontLines;
    public static boolean drawBoardFlag;
    public static int pressedKeys;
    /**
     * When nonzero, the next draw copies backBuffer to the screen; -1 is used as a set-all value.
     */
    public static int backgroundDirty;
    /**
     * When nonzero, the next draw rebuilds the backBuffer contents first.
     */
    public static int dirtyFlags;
    public static Sprite smallFont;
    public static Sprite largeFont;
    public static Sprite[] sprites;
    public static boolean isHighScoreRun;
    public static int idleCounter;

    /**
     * Collects the end-of-round awards. Each of the 6 actionDamage entries at 5000 or more sets
     * its bit in clearedMask only if achievedMask lacks that bit, and the merge below then stops
     * it being awarded again. Example: actionDamage[2] = 6000 with achievedMask = 0 sets bit 4 in
     * both masks; a later call leaves clearedMask unchanged for that entry.
     */
    private static void checkAchievements() {
        setSoundIndex(8);

        if (isTimedMode) {
            coins2 += displayScore;
            awardBonus();
            jumping = isJumpReady();
        }

        // Flag 0x4 needs gameMode 1, an untimed round, a score of at least 20000 and the bit not
        // already set in achievementMask.
        if (gameMode == 1 && displayScore >= 20000 && !isTimedMode && (achievementMask & 0x4) == 0) {
            achievementFlags |= 0x4;
        }

        for (int i = 0; i < 6; i++) {
            int bit = 1 << i;
            if (actionDamage[i] >= 5000 && (achievedMask & bit) == 0) {
                clearedMask |= bit;
            }
        }

        achievedMask |= clearedMask;
        setBoardRedraw(true);
    }

    /**
     * Forces a copy to the screen every tick and waits until at least 10 ticks have passed and a
     * key is down. While a combo, newly cleared bits, achievement flags or a hoverCol value are
     * still pending, it restarts the wait with a full redraw and selects the next action. Only
     * when none of these remain does it go on to startLevelIntro.
     */
    private static void advanceRoundEnd() {
        stateTicks++;
        backgroundDirty = -1;

        // Plays the sound only on the first tick, so it is played once per entry to this state.
        if (isTimedMode && stateTicks == 1 && bonusGain > 0) {
            playSound(29);
        }

        if (stateTicks < 10 || pressedKeys == 0) {
            return;
        }

        pauseMusic();
        countTypes();

        if (comboCount != 0 || clearedMask != 0 || achievementFlags != 0 || hoverCol != -1) {
            backgroundDirty = -1;
            dirtyFlags = -1;
            stateTicks = 0;
            selectNextAction();
            setSoundIndex(21);
        } else {
            startLevelIntro();
        }
    }

    /**
     * Rebuilds the ranking screen in the back buffer when dirtyFlags is set. The six partyDefense
     * bars are drawn on top at every copy, so they are not part of the buffered image.
     */
    private static void drawRankingScreen(Graphics graphics) {
        int i;

        if (dirtyFlags != 0) {
            dirtyFlags = 0;
            int nextX;

            if (bonusGain > 0) {
                listX = 152;
                listY = 100;
            } else {
                listX = 152;
                listY = 100;
            }

            int tmp;
            for (i = 0; i < 6; i++) {
                commandQueue[i] = i;
            }

            // Order entries by value, highest first
            do {
                nextX = 1;

                for (i = 0; i < 5; i++) {
                    if (partyDefense[commandQueue[i]] < partyDefense[commandQueue[i + 1]]) {
                        nextX = 0;
                        tmp = commandQueue[i];
                        commandQueue[i] = commandQueue[i + 1];
                        commandQueue[i + 1] = tmp;
                    }
                }
            } while (nextX == 0);

            listCount = 6;

            // Entries are now in descending order, so dropping trailing zeros removes every zero
            // value. Example: defenses {0,7,3,0,0,9} sort to indices 5,1,2 first, which gives
            // listCount 3.
            while (listCount > 0) {
                if (partyDefense[commandQueue[listCount - 1]] != 0) {
                    break;
                }
                listCount--;
            }

            drawFrame(-1, false);
            largeFont.drawString(screenGraphics, getText2(118), 88, 18, 3);
            smallFont.setPalette(12);

            for (i = 0; i < listCount; i++) {
                // Spreads the entries evenly across the 176-pixel width. With listCount 3 the
                // columns fall at 44, 88 and 132. listX is used as the y position here.
                nextX = ((i + 1) * 176) / (listCount + 1);

                int x = partyDefense[commandQueue[i]];
                smallFont.drawString(screenGraphics, Integer.toString(x), nextX, listX + 11 + 2, 17);
            }

            drawStatRow(listY + 0, 135, Integer.toString(escapeCount));
            drawStatRow(listY + 10, 138, Integer.toString(missCount));
            // A dash replaces actionType below 2 and actionTarget below 1.
            drawStatRow(listY + 20, 120, actionType < 2 ? "-" : Integer.toString(actionType));
            drawStatRow(listY + 30, 121, actionTarget < 1 ? "-" : Integer.toString(actionTarget));

            if (isTimedMode) {
                if (gameMode != 4) {
                    drawStatRow(45, 136, Integer.toString(displayScore));
                }

                if (bonusGain > 0) {
                    drawStatRow(55, 116, Integer.toString(bonusGain));
                    // The badge palette goes down as bonusTier goes up: tier 0 uses palette 3 and
                    // tier 2 uses palette 1.
                    sprites[10].setPalette(3 - bonusTier);
                    sprites[10].paint(screenGraphics, 1, 88, 73, 0, 0, 0);
                } else {
                    smallFont.drawString(screenGraphics, getText2(117), 88, 65, 17);
                }

                smallFont.drawString(screenGraphics, getText2(137), 15, 85, 20);
                smallFont.setPalette(10);
                smallFont.drawString(screenGraphics, Integer.toString(coins2), 161, 85, 24);
            } else {
                drawStatRow(62, 136, Integer.toString(displayScore));
                drawStatRow(72, 106, Integer.toString(bestScoreSnapshot));
            }

            smallFont.setPalette(5);
            smallFont.drawString(screenGraphics, getText2(102), 88, 192, 3);
        }

        if (backgroundDirty != 0) {
            backgroundDirty = 0;
            graphics.drawImage(backBuffer, 0, 0, 0);

            for (i = 0; i < listCount; i++) {
                int x = ((i + 1) * 176) / (listCount + 1);
                drawBar(graphics, commandQueue[i], x, listX, true);
            }
        }
    }

    /**
     * Ignores keys for the first 10 ticks, then a press leaves this state for screen 2.
     */
    private static void tickMenuWait() {
        stateTicks++;
        backgroundDirty = -1;

        if (stateTicks >= 10 && pressedKeys != 0) {
            popState();
            setScreen(2);
        }
    }

    /**
     * Stacks three text blocks, chosen by bestCellIndex, hoverPiece and lastHelmet, vertically
     * around y = 109. Each block is laid out once to measure it and again to draw it.
     */
    private static void drawResultScreen(Graphics graphics) {
        int width1;
        int width2;
        int width3;

        if (dirtyFlags != 0) {
            dirtyFlags = 0;
            drawFrame(-1, false);
            largeFont.drawStringOutlined(screenGraphics, getText2(210), 88, 18, 3);

            String text1 = getText2(258 + bestCellIndex);
            String text2 = getText2(288 + hoverPiece);
            String text3 = getText2(318 + lastHelmet);

            smallFont.setPalette(12);
            smallFont.extraSpacing = 0;

            smallFont.layoutText(text1, 156);
            // Block height is glyphSizes[0] times the first byte of glyphData that layoutText
            // leaves behind. The first term is multiplied by zero and adds nothing.
            width1 = (Sprite.glyphSizes[0] - 1) * 0 + Sprite.glyphSizes[0] * (smallFont.glyphData[0] & 0xff);

            smallFont.layoutText(text2, 156);
            width2 = (Sprite.glyphSizes[0] - 1) * 0 + Sprite.glyphSizes[0] * (smallFont.glyphData[0] & 0xff);

            smallFont.layoutText(text3, 156);
            width3 = (Sprite.glyphSizes[0] - 1) * 0 + Sprite.glyphSizes[0] * (smallFont.glyphData[0] & 0xff);

            // Centres the three heights plus two 8-pixel gaps on y = 109. Example: heights 20, 10
            // and 10 give y = 81, with the blocks at 81, 109 and 127, spanning 81 to 137.
            int y = 109 - (width1 + width2 + width3) / 2;
            int niceLine = 8;
            y -= niceLine;

            short[] layout = smallFont.layoutText(text1, 156);
            smallFont.drawLaidOutText(screenGraphics, text1, layout, 88, y, 0, -1, 17);

            layout = smallFont.layoutText(text2, 156);
            smallFont.drawLaidOutText(screenGraphics, text2, layout, 88, y + width1 + niceLine, 0, -1, 17);

            layout = smallFont.layoutText(text3, 156);
            smallFont.drawLaidOutText(screenGraphics, text3, layout, 88, y + width1 + width2 + niceLine * 2, 0, -1, 17);

            smallFont.setPalette(5);
            smallFont.drawString(screenGraphics, getText2(102), 88, 192, 3);
        }

        if (backgroundDirty != 0) {
            backgroundDirty = 0;
            graphics.drawImage(backBuffer, 0, 0, 0);
        }
    }

    /**
     * Reads the board from entry levelId of the resource table. The first two bytes are the column
     * and row counts, followed by one byte per in-board cell in row order. The bytes are parsed
     * after releaseResources, so the array returned by readResource must still be valid at that
     * point.
     */
    private static void loadLevel(int levelId) {
        int index;
        loadResourceTable("/d7", true);
        byte[] data = readResource(levelId, false);
        releaseResources();

        boardCols = data[0];
        boardRows = data[1];
        cycleLength = 6;

        index = 2;
        comboCount2 = 0;

        int cellIndex = 0;

        for (int y = 0; y < 7; y++) {
            for (int x = 0; x < 8; x++) {
                cardStates[cellIndex] = 0;
                cardLocked[cellIndex] = 1;
                cardFlags[cellIndex] = 0;

                if (x < boardCols && y < boardRows) {
                    cellTypes[cellIndex] = data[index++] & 0xff;

                    // Flag bits are tested in order. A byte with 0x40 keeps its low 6 bits plus
                    // 0x1000. That clears 0x80, so the second test then fails. Example: 0xC5
                    // becomes 0x1005.
                    if ((cellTypes[cellIndex] & 0x40) != 0) {
                        cellTypes[cellIndex] = (cellTypes[cellIndex] & 0x3f) | 0x1000;
                    }

                    if ((cellTypes[cellIndex] & 0x80) != 0) {
                        cellTypes[cellIndex] = (cellTypes[cellIndex] & 0x3f) | 0x80;
                    }
                } else {
                    cellTypes[cellIndex] = 26;
                }

                // Cells sit 22 pixels apart. Current and target positions start equal, so no tile
                // is in motion.
                cellOffsetX[cellIndex] = x * 22;
                cellOffsetY[cellIndex] = y * 22;
                tileTargetX[cellIndex] = x * 22;
                tileTargetY[cellIndex] = y * 22;
                animStates[cellIndex] = cellTypes[cellIndex];
                cellStates[cellIndex] = 2;
                cellIndex++;
            }
        }

        cursorX2 = -1;
        cursorY2 = -1;
        cursorVisible = true;
        eventRunning = false;
        animCounter = 0;
        displayScore = 0;
    }

    /**
     * Works only in gameMode 4. Key bit 0x2 steps back one snapshot if there is one, and bit 0x8
     * steps forward until reaching cursorY2; when both are down, the back step wins. The chosen
     * snapshot is then restored into the board and counters, using the same slot layout
     * saveHistoryState writes.
     */
    private static void stepUndoRedo() {
        int i;

        if (gameMode != 4) {
            return;
        }

        if ((pressedKeys & 0x2) != 0) {
            if (cursorX2 <= 0) {
                return;
            }
            actionCount--;
            cursorX2--;
        } else {
            if ((pressedKeys & 0x8) == 0) {
                return;
            }
            if (cursorX2 == cursorY2) {
                return;
            }
            actionCount++;
            cursorX2++;
        }

        for (i = 0; i < 56; i++) {
            cellTypes[i] = boardHistory[cursorX2][i];
        }

        bonusCount = eventMap[cursorX2][0];
        bestStreak = eventMap[cursorX2][1];
        bestMatches = eventMap[cursorX2][2];
        hintCount2 = eventMap[cursorX2][3];
        failCount = eventMap[cursorX2][4];
        bestWin = eventMap[cursorX2][5];
        freeSpins = eventMap[cursorX2][6];
        bestCombo = eventMap[cursorX2][7];
        fiveCellCount = eventMap[cursorX2][8];
        escapeCount = eventMap[cursorX2][9];
        idleFrames = eventMap[cursorX2][10];
        missCount = eventMap[cursorX2][11];
        actionType = eventMap[cursorX2][12];
        actionTarget = eventMap[cursorX2][13];

        for (i = 0; i < 6; i++) {
            actionDamage[i] = eventMap[cursorX2][14 + i];
            partyDefense[i] = eventMap[cursorX2][20 + i];
        }

        // After the restore, stateTicks and currentScreen are reset, the possible moves are
        // recomputed and the arrow bar is redrawn to match the new position.
        stateTicks = 0;
        currentScreen = 0;
        computePossibleMoves();
        drawHistoryBar(screenGraphics);
    }

    /**
     * Advances cursorX2 before writing, so slot 0 is only filled by a direct write elsewhere.
     * cursorX2 must stay below 16 for the row index to be valid.
     */
    private static void saveHistoryState() {
        cursorX2++;

        for (int i = 0; i < 56; i++) {
            boardHistory[cursorX2][i] = cellTypes[i];
        }

        eventMap[cursorX2][0] = bonusCount;
        eventMap[cursorX2][1] = bestStreak;
        eventMap[cursorX2][2] = bestMatches;
        eventMap[cursorX2][3] = hintCount2;
        eventMap[cursorX2][4] = failCount;
        eventMap[cursorX2][5] = bestWin;
        eventMap[cursorX2][6] = freeSpins;
        eventMap[cursorX2][7] = bestCombo;
        eventMap[cursorX2][8] = fiveCellCount;
        eventMap[cursorX2][9] = escapeCount;
        eventMap[cursorX2][10] = idleFrames;
        eventMap[cursorX2][11] = missCount;
        eventMap[cursorX2][12] = actionType;
        eventMap[cursorX2][13] = actionTarget;

        for (int i = 0; i < 6; i++) {
            eventMap[cursorX2][14 + i] = actionDamage[i];
            eventMap[cursorX2][20 + i] = partyDefense[i];
        }

        // Making this snapshot the newest drops any forward history. Example: at snapshot 3 with
        // newest 5, a save writes slot 4 and the newest becomes 4.
        cursorY2 = cursorX2;
        cursorVisible = false;
    }

    /**
     * Clears the bottom strip from y 187 to 197 and, except on screens 6 and 7, draws the back and
     * forward labels. A label uses palette 6 when there is no snapshot in its direction and
     * palette 4 otherwise.
     */
    private static void drawHistoryBar(Graphics graphics) {
        int leftPalette;
        int rightPalette;

        graphics.setColor(-1);
        graphics.fillRect(0, 187, 176, 11);

        if (currentScreen == 7 || currentScreen == 6) {
            return;
        }

        leftPalette = cursorX2 <= 0 ? 6 : 4;
        smallFont.setPalette(leftPalette);
        smallFont.drawString(graphics, getText2(108), 30, 197, 36);

        rightPalette = cursorX2 == cursorY2 ? 6 : 4;
        smallFont.setPalette(rightPalette);
        smallFont.drawString(graphics, getText2(109), 146, 197, 40);
    }

    /**
     * Builds the HUD in the back buffer and copies it to the screen. The picked cards are then
     * drawn directly on the screen at their cell centres, 11 pixels in from the cell corner.
     */
    private static void drawBoardFrame(Graphics graphics) {
        drawHud();

        if (boardDone) {
            smallFont.setPalette(5);
            smallFont.drawString(screenGraphics, getText2(102), 88, 192, 3);
        }

        graphics.drawImage(backBuffer, 0, 0, 0);

        if (cameraX != -1) {
            drawBar(graphics, cellTypes[cameraX], boardOriginX + cellOffsetX[cameraX] + 11, boardOriginY + cellOffsetY[cameraX] + 11, false);
        }

        if (auxCounter != -1) {
            drawBar(graphics, cellTypes[auxCounter], boardOriginX + cellOffsetX[auxCounter] + 11, boardOriginY + cellOffsetY[auxCounter] + 11, false);
        }

        if (remainingTasks == 0) {
            drawBoardFlag = false;
        } else {
            drawBoardFlag = true;
        }

        drawPause(graphics);
        dirtyFlags = 0;
    }

    /**
     * Runs one frame of a round. Every 12 frames it advances the time unit, and each select press
     * picks a face-down card. A pick then follows a timeline based on stateTicks: turn the cards
     * over at 2, compare them at 6, turn a mismatch back or finish the board at 10, and finalize
     * at 12 after a key press.
     */
    private static void updateGameplay() {
        if (isTimedMode && energy == 0) {
            backgroundDirty = -1;
            dirtyFlags = -1;
            jumping = true;
            endGame();
            return;
        }

        if (!boardDone) {
            cheatLevel++;
            if (cheatLevel >= 12) {
                cheatLevel = 0;
                moveCount++;

                if (isTimedMode) {
                    energy--;
                    // When timed mode reaches zero, a message is shown and the method returns. The
                    // next call then sees energy 0 and ends the game.
                    if (energy == 0) {
                        setEvent(1);
                        showMessage(getText2(84));
                        queueMessage(getText2(86 + nextRandom(2)));
                        fontLines = 0;
                        setSize(-2389082, -4037499);
                        clearSelection();
                        playSound(20);
                        return;
                    }
                } else {
                    energy++;
                }
            }

            stateTicks++;
            canContinue();

            // Key bits 0x4020 select the card under the cursor. Only face-down cells (25) not
            // already picked are taken. Each pick resets stateTicks, so the timeline counts from
            // the latest pick.
            if ((pressedKeys & 0x4020) != 0) {
                int tmp;
                if (cameraX == -1 || auxCounter == -1) {
                    tmp = cursorCol2 + cursorRow * 8;

                    if (cellTypes[tmp] == 25 && tmp != cameraX && tmp != auxCounter) {
                        playSound(-2);
                        stateTicks = 0;

                        spawnActor(new Actor(1, new int[] {4}, sprites[27], boardOriginX + cellOffsetX[tmp], boardOriginY + cellOffsetY[tmp]));

                        if (cameraX == -1) {
                            cameraX = tmp;
                        } else {
                            auxCounter = tmp;
                        }

                        if (cameraX == auxCounter) {
                            cameraX = -1;
                            auxCounter = -1;
                        }
                    }
                }

                if (cameraX != -1 && auxCounter != -1) {
                    flipCounter++;
                }
            }

            // Marks the board complete at tick 10, so the next frames take the finish path.
            if (isHighScoreRun) {
                idleCounter = 0;
                stateTicks = 10;
                remainingTasks = 0;
                completedTasks = boardCols * boardRows;
                flipCounter = (boardCols * boardRows) / 2;
            }
        } else {
            stateTicks++;
        }

        if (stateTicks == 2) {
            if (cameraX != -1) {
                cellTypes[cameraX] = cardAnswers[cameraX];
            }

            if (auxCounter != -1) {
                cellTypes[auxCounter] = cardAnswers[auxCounter];
            }
        }

        if (stateTicks == 6 && cameraX != -1 && auxCounter != -1) {
            // On a match, the 0x8000 flag marks both cells, and frame 11 plus any picture tile are
            // painted into the back buffer. The picture tile maps the 8-wide index onto the
            // picture's boardCols-wide grid. Example: cell 13 with boardCols 6 is column 5, row 1,
            // which gives tile 11.
            if (cardAnswers[cameraX] == cardAnswers[auxCounter]) {
                playSound(18);

                spawnActor(new Actor(1, new int[] {0}, sprites[31 + cardAnswers[cameraX]], boardOriginX + cellOffsetX[cameraX] + 11, boardOriginY + cellOffsetY[cameraX] + 11));
                spawnActor(new Actor(1, new int[] {0}, sprites[31 + cardAnswers[auxCounter]], boardOriginX + cellOffsetX[auxCounter] + 11, boardOriginY + cellOffsetY[auxCounter] + 11));

                cellTypes[cameraX] |= 0x8000;
                cellTypes[auxCounter] |= 0x8000;

                sprites[27].paint(screenGraphics, 11, boardOriginX + cellOffsetX[cameraX], boardOriginY + cellOffsetY[cameraX], 0, 0, 0);
                sprites[27].paint(screenGraphics, 11, boardOriginX + cellOffsetX[auxCounter], boardOriginY + cellOffsetY[auxCounter], 0, 0, 0);

                if (cachedLevel != null) {
                    int tile = (cameraX % 8) + (cameraX / 8) * boardCols;
                    cachedLevel.paintTile(screenGraphics, tile, boardOriginX + cellOffsetX[cameraX], boardOriginY + cellOffsetY[cameraX], 0);

                    tile = (auxCounter % 8) + (auxCounter / 8) * boardCols;
                    cachedLevel.paintTile(screenGraphics, tile, boardOriginX + cellOffsetX[auxCounter], boardOriginY + cellOffsetY[auxCounter], 0);
                }

                remainingTasks -= 2;
                completedTasks += 2;
                cameraX = -1;
                auxCounter = -1;
            } else {
                playSound(7);
            }
        }

        if (stateTicks == 10) {
            if (remainingTasks == 0) {
                playSound(19);
                boardDone = true;
                return;
            }

            if (cameraX != -1 && auxCounter != -1 && cardAnswers[cameraX] != cardAnswers[auxCounter]) {
                cellTypes[cameraX] = 25;
                cellTypes[auxCounter] = 25;
                animStates[cameraX] = -1;
                animStates[auxCounter] = -1;
                cameraX = -1;
                auxCounter = -1;
            }
        }

        // Once the board is done, each frame at 11 with no key down is pulled back to 10. The
        // count only reaches 12 after a key is pressed.
        if (remainingTasks == 0) {
            if (stateTicks == 11 && pressedKeys == 0) {
                stateTicks = 10;
            }

            if (stateTicks == 12) {
                if (isTimedMode) {
                    clearedMask2 |= 1 << (difficulty * 2 + 1);
                    // In timed mode energy becomes the units used this round. Example: hpBarLength
                    // 40 and moveCount 95 give 55.
                    energy = moveCount - hpBarLength;
                } else {
                    if (bestRoundLength == -1 || energy < bestRoundLength) {
                        bestRoundLength = energy;
                    }

                    if (energy < 120 && (achievementMask & 0x8) == 0) {
                        achievementFlags |= 0x8;
                    }
                }

                if (cachedLevel != null) {
                    cachedLevel = null;
                    System.gc();
                }

                jumping = isJumpReady();
                setBoardRedraw(true);
                setSoundIndex(36);

                stateTicks = 0;
                dirtyFlags = -1;
                backgroundDirty = -1;
            }
        }
    }

    /**
     * Sets the board size and values from difficulty in timed mode, or 6 by 6 with 6 values
     * otherwise. It then fills all 56 cells face down and deals consecutive positions in pairs.
     * For difficulty 0 (4 by 4, 3 values), the 8 pairs take cycleTypes[0,1,2,0,1,2,0,1], so some
     * values make up more than one pair.
     */
    private static void startNewRound() {
        dirtyFlags = -1;
        hpBarLength = moveCount;
        resetInput(0);
        stateTicks = 0;

        setSoundIndex(35);

        boardCols = 6;
        boardRows = 6;
        cycleLength = 6;

        cameraX = -1;
        auxCounter = -1;
        bonusGain = 0;

        resetRoundState();

        if (isTimedMode) {
            energy = 180;

            switch (difficulty) {
                case 0:
                    boardCols = 4;
                    boardRows = 4;
                    cycleLength = 3;
                    break;

                case 1:
                    boardCols = 4;
                    boardRows = 6;
                    cycleLength = 4;
                    break;

                case 2:
                    boardCols = 6;
                    boardRows = 6;
                    cycleLength = 4;
                    break;

                case 3:
                    boardCols = 6;
                    boardRows = 6;
                    cycleLength = 5;
                    break;
            }

            cachedLevel = null;
            System.gc();

            if (difficulty <= 3) {
                // Loads the picture named after difficulty; for example, difficulty 2 loads "/i5".
                loadResourceTable(new StringBuffer().append("/i").append(2 * difficulty + 1).toString(), true);
                cachedLevel = new Sprite();
                cachedLevel.loadData(readResource(0, false), 0);
                releaseResources();
            }
        } else {
            energy = 0;
        }

        setFocus(0, 0);
        cheatLevel = 0;
        boardDone = false;
        flipCounter = 0;
        int totalCells = boardCols * boardRows;
        remainingTasks = totalCells;
        completedTasks = 0;

        for (int i = 0; i < 56; i++) {
            cellTypes[i] = 25;
            cardAnswers[i] = 0;
            cellOffsetX[i] = 22 * (i % 8);
            cellOffsetY[i] = 22 * (i / 8);
            tileTargetX[i] = cellOffsetX[i];
            tileTargetY[i] = cellOffsetY[i];
        }

        for (int i = 0; i < totalCells; i += 2) {
            int value = cycleTypes[(i / 2) % cycleLength];

            // Pair positions run in row order over the logical board and are mapped to the 8-wide
            // storage index.
            int col = i % boardCols;
            int row = i / boardCols;
            int index = col + row * 8;

            cardAnswers[index] = value;

            col = (i + 1) % boardCols;
            row = (i + 1) / boardCols;
            index = col + row * 8;

            cardAnswers[index] = value;
        }

        // Shuffle the card pairs
        for (int i = totalCells * 2; i > 0; i--) {
            int first = nextRandom(boardCols) + 8 * nextRandom(boardRows);
            int second = nextRandom(boardCols) + 8 * nextRandom(boardRows);

            int temp = cardAnswers[first];
            cardAnswers[first] = cardAnswers[second];
            cardAnswers[second] = temp;
        }

        for (int i = 0; i < 56; i++) {
            cardLocked[i] = 1;
            cellStates[i] = 2;
        }
    }

    private static void restartLevel() {
        startNewRound();
        displayScore = 0;
        layoutBoard();
    }

    /**
     * Builds the summary screen. Efficiency is pairs times 100 divided by flipCounter; for
     * example, 18 pairs over 24 flips gives 75%. The rank is set by time thresholds at 90, 120,
     * 150, 180 and 240 units, and 240 or more gives rank 5.
     */
    private static void drawSummaryScreen(Graphics graphics) {
        if (dirtyFlags != 0) {
            dirtyFlags = 0;

            int efficiency;

            if (flipCounter == 0) {
                efficiency = 0;
            } else {
                efficiency = (((boardCols * boardRows) / 2) * 100) / flipCounter;
            }

            if (!isTimedMode && efficiency > bestRatio) {
                bestRatio = efficiency;
            }

            int rank = 5;
            if (energy < 90) {
                rank = 0;
            } else if (energy < 120) {
                rank = 1;
            } else if (energy < 150) {
                rank = 2;
            } else if (energy < 180) {
                rank = 3;
            } else if (energy < 240) {
                rank = 4;
            }

            drawFrame(-1, false);
            largeFont.drawString(screenGraphics, getText2(118), 88, 18, 3);

            smallFont.setPalette(12);
            smallFont.drawString(screenGraphics, getText2(218), 15, 80, 20);
            smallFont.drawString(screenGraphics, new StringBuffer().append(efficiency).append("%").toString(), 161, 80, 24);
            smallFont.drawString(screenGraphics, getText2(219), 15, 95, 20);
            smallFont.drawString(screenGraphics, formatTime(energy, false), 161, 95, 24);

            if (!isTimedMode) {
                // Each rank has two message ids next to each other, and nextRandom(2) offsets
                // between them.
                String message = getText2(349 + 2 * rank + nextRandom(2));
                short[] layout = smallFont.layoutText(message, 152);
                smallFont.extraSpacing = 0;
                smallFont.drawLaidOutText(screenGraphics, message, layout, 88, 120, 0, -1, 17);
            }

            smallFont.setPalette(5);
            smallFont.drawString(screenGraphics, getText2(102), 88, 192, 3);
        }

        if (backgroundDirty != 0) {
            backgroundDirty = 0;
            graphics.drawImage(backBuffer, 0, 0, 0);
        }
    }
}
