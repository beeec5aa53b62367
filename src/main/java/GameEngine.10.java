/*
 * Runs a card-matching game on a MIDP Canvas, with all board, score, timer and screen state held
 * in static fields that every method reads and writes. setupBoard deals shuffled pairs into
 * cellValue while cellState shows what each cell currently displays, and updatePlay moves a
 * selection through a fixed frame timeline: reveal, compare, then hide or clear. The result, tip
 * and summary screens draw their static content into backBuffer only when rebuildBuffer is
 * nonzero, then copy it to the screen when repaintScreen is nonzero. Undo snapshots of the board
 * and statistics are kept for game mode 4 only.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends Canvas implements Runnable {
    public static int[] menuHistory = new int[8];
    public static final int[] blueGradient = {4037322, 10733026, 4037322};
    public static final int[] pinkGradient = {16375779, 16176095, 16176095};
    public static final int[] tealGradient = {4049562, 10740421, 4049562};
    public static final int[] peachGradient = {16376799, 16179155, 16179155};
    public static int activeIndex = -1;
    /**
     * Off-screen image that the screens draw into; backGraphics is its drawing context, and each
     * draw method copies it to the real Graphics at 0,0.
     */
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static int[] mainMenuItems = {4, 17, 18, 19, 20, 21, 63, 64};
    public static int[] optionsMenuItems = {70, 30, 5, 29, 31, 32, 0, 7, 63, 64};
    public static int[] levelMenuItems = {36, 37, 38, 39, 40, 41, 42, 63, 64};
    public static int[] levelMenuItemsAlt = {36, 37, 38, 39, 40, 41, 42, 70, 64};
    public static int[] modeMenuItems = {49, 50, 51, 63, 64};
    public static int[] sizeMenuItems = {33, 34, 35, 63, 64};
    public static int[] themeMenuItems = {52, 53, 54, 63, 64};
    public static int[] currentMenuItems;
    public static int[] menuSelection = new int[8];
    public static int[][] menuStack = new int[8][];
    public static int[] menuScroll = new int[8];
    public static boolean settingFlag;
    public static SpriteSheet auxSprite;
    public static int unlockedAwards = 0;
    public static int unlockedCategoryAwards = 0;
    public static int newBonusAwards = 0;
    public static int newCategoryAwards = 0;
    public static int newAwards = 0;
    public static int levelCount;
    public static byte completedFlags = 0;
    public static int totalScore = 0;
    public static boolean challengeMode;
    public static byte rankLevel;
    public static int lives;
    public static int newRecordIndex;
    public static boolean canContinue;
    public static int viewOffsetX;
    public static int viewOffsetY;
    /**
     * Active board size. Cell storage is always 56 entries with a row stride of 8, so a cell index
     * is column + row * 8 no matter how many columns are in use.
     */
    public static int gridColumns = 8;
    public static int gridRows = 7;
    /**
     * What each cell currently shows: 25 for a face-down card, 26 for a cell outside the loaded
     * grid, the symbol once revealed, and bit 0x8000 added when the card has been matched.
     */
    public static int[] cellState = new int[56];
    /**
     * Hidden symbol dealt to each cell by setupBoard; updatePlay copies it into cellState to
     * reveal a card and compares these values to test a pair.
     */
    public static int[] cellValue = new int[56];
    public static int[] cellTimer = new int[56];
    public static byte[] cellVisible = new byte[56];
    public static int[] cellAnim = new int[56];
    public static int moveCounter;
    public static int[] cellPrevState = new int[56];
    public static int[] cellPhase = new int[56];
    /**
     * Pixel offsets of each cell, 15 pixels per column or row, measured from boardX and boardY.
     */
    public static int[] cellX = new int[56];
    public static int[] cellY = new int[56];
    public static int[] cellTargetX = new int[56];
    public static int[] cellTargetY = new int[56];
    public static int cursorColumn;
    public static int cursorRow;
    public static int boardX;
    public static int boardY;
    public static int pairTypes = 6;
    public static int gameState;
    public static int frameCounter;
    public static int gameMode;
    /**
     * Indices of the first and second chosen cards, or -1 when that slot is empty.
     */
    public static int firstPick;
    public static int secondPick;
    public static int animStep;
    public static int animPhase;
    public static int pendingSelection = -1;
    public static int difficulty;
    public static int moveCount;
    public static int score;
    public static int displayScore;
    public static int comboCount;
    public static int fadeLevel;
    public static int fadeTimer;
    public static boolean roundComplete;
    public static boolean boardChanged = false;
    public static int tileCounter = 0;
    public static int tickCounter;
    /**
     * Counts down from 180 in challenge mode and up from 0 otherwise, changing once every 12 calls
     * to updatePlay.
     */
    public static int timeSeconds;
    public static int startTick;
    public static int[] symbolSet = new int[6];
    /**
     * Offsets into three text ranges starting at 258, 288 and 318, chosen together to build the
     * tip screen.
     */
    public static byte phraseStart = -1;
    public static byte phraseMiddle = -1;
    public static byte phraseEnd = -1;
    public static int[] categoryCounts = new int[6];
    public static int statMoves;
    public static int statMisses;
    public static int statCombo;
    public static int statStreak;
    public static int[] categoryScores = new int[6];
    public static int totalTicks = 0;
    public static int comboCounter = 0;
    public static int comboBest = 0;
    public static int lastMatchType = 0;
    public static int bonusMultiplier = 0;
    public static int bonusTimer = 0;
    public static int bestScore = 0;
    public static int specialCount = 0;
    public static int specialTimer = 0;
    public static int streakCounter = 0;
    public static int streakBest = 0;
    public static int streakBonus = 0;
    public static int[] rankingOrder = new int[6];
    public static int resultIconY;
    public static int resultStatsY;
    public static int rankingCount;
    /**
     * Undo storage: each snapshot keeps the 56 cell states plus 26 statistics, namely 14 scalar
     * counters in slots 0 to 13, six category scores in 14 to 19 and six category counts in 20 to
     * 25.
     */
    public static int[][] undoBoards = new int[16][56];
    public static int[][] undoStats = new int[16][26];
    /**
     * undoIndex is the snapshot now shown and undoTop the newest one; both are -1 after
     * loadPuzzle, before any snapshot exists.
     */
    public static int undoIndex;
    public static int undoTop;
    public static boolean undoEmpty;
    public static int bestAccuracy = 0;
    public static int cardsRemaining;
    public static int cardsCleared;
    /**
     * -1 means no finishing time has been recorded yet, so the first finished round always sets
     * it.
     */
    public static int bestTime = -1;
    public static int attempts;
    public static SpriteSheet pictureSprite;
    public static int messageScroll;
    public static boolean boardActive;
    public static int keysPressed;
    /**
     * Redraw flags: a draw method acts when the flag is nonzero and sets it back to 0, so setting
     * -1 asks for one more redraw.
     */
    public static int repaintScreen;
    public static int rebuildBuffer;
    public static SpriteSheet smallFont;
    public static SpriteSheet titleFont;
    public static SpriteSheet[] sprites;
    public static boolean autoComplete;
    public static int cheatStep;

    /**
     * Leaves the results screen: a challenge saves records and moves to the next challenge step,
     * while any other game clears the menu stack and opens menu 2.
     */
    private static void leaveResults() {
        if (challengeMode) {
            updateRecords();
            advanceChallenge();
            return;
        }
        clearMenu();
        enterMenu(2);
    }

    /**
     * Ends a round in state 8; in a challenge the round score is added to totalScore before the
     * totals are updated. New category bits are merged into unlockedCategoryAwards before
     * persist(true), so they are saved with this call.
     */
    private static void finishRound() {
        setGameState(8);
        if (challengeMode) {
            totalScore += score;
            updateTotals();
            canContinue = checkUnlock();
        }
        // For example, a mode 1 score of 21000 outside a challenge sets bit 4 of newAwards, unless
        // that award was already unlocked.
        if (gameMode == 1 && score >= 20000 && !challengeMode && (unlockedAwards & 4) == 0) {
            newAwards |= 4;
        }
        // one award bit per category once its score reaches 5000
        for (int category = 0; category < 6; category++) {
            int bit = 1 << category;
            if (categoryScores[category] >= 5000 && (unlockedCategoryAwards & bit) == 0) {
                newCategoryAwards |= bit;
            }
        }
        unlockedCategoryAwards |= newCategoryAwards;
        persist(true);
    }

    private static void updateResults() {
        frameCounter++;
        repaintScreen = -1;
        // The challenge sound plays once, on the first frame of the screen, and only if lives
        // remain.
        if (challengeMode && frameCounter == 1 && lives > 0) {
            playSound(29);
        }
        // Key presses are ignored for the first 14 frames, so the screen cannot be dismissed on
        // the first frames it is shown.
        if (frameCounter >= 15 && keysPressed != 0) {
            updateRecords();
            buildAwardList();
            // A new award of any kind, or newRecordIndex other than -1, leads to the award screen
            // (state 21) with a full redraw; otherwise the results screen is left at once.
            if (newBonusAwards != 0 || newCategoryAwards != 0 || newAwards != 0 || newRecordIndex != -1) {
                repaintScreen = -1;
                rebuildBuffer = -1;
                frameCounter = 0;
                prepareAwards();
                setGameState(21);
                return;
            }
            leaveResults();
        }
    }

    private static void drawResults(Graphics graphics) {
        // The buffer is rebuilt only once per request; the symbol icons are drawn afterwards
        // straight onto the screen at each repaint.
        if (rebuildBuffer != 0) {
            rebuildBuffer = 0;
            if (lives > 0) {
                resultIconY = 117;
                resultStatsY = 76;
            } else {
                resultIconY = 117;
                resultStatsY = 76;
            }
            for (int i = 0; i < 6; i++) {
                rankingOrder[i] = i;
            }
            // sort categories by count, highest first
            int sorted;
            do {
                sorted = 1;
                // The swap is on a strict less-than, so categories with equal counts keep their
                // index order. For counts {3,0,5,0,0,1} the order becomes 2,0,5,1,3,4.
                for (int i = 0; i < 5; i++) {
                    if (categoryCounts[rankingOrder[i]] < categoryCounts[rankingOrder[i + 1]]) {
                        sorted = 0;
                        int swap = rankingOrder[i];
                        rankingOrder[i] = rankingOrder[i + 1];
                        rankingOrder[i + 1] = swap;
                    }
                }
            } while (sorted == 0);
            rankingCount = 6;
            // Trailing categories with a count of zero are dropped from the display; in the
            // example above rankingCount ends at 3.
            while (rankingCount > 0 && categoryCounts[rankingOrder[rankingCount - 1]] == 0) {
                rankingCount--;
            }
            drawBackground(-1, false);
            titleFont.drawString(backGraphics, getText(118), 64, 12, 3);
            smallFont.setStyle(12);
            for (int i = 0; i < rankingCount; i++) {
                // Spreads the shown categories evenly across the 128-pixel width: with three of
                // them, x is 32, 64 and 96.
                int x = (i + 1) * 128 / (rankingCount + 1);
                int count = categoryCounts[rankingOrder[i]];
                smallFont.drawString(backGraphics, Integer.toString(count), x, resultIconY + 7 + 2, 17);
            }
            drawStatLine(resultStatsY + 0, 135, Integer.toString(statMoves));
            drawStatLine(resultStatsY + 8, 138, Integer.toString(statMisses));
            // A dash replaces a combo below 2 or a streak below 1.
            drawStatLine(resultStatsY + 16, 120, statCombo < 2 ? "-" : Integer.toString(statCombo));
            drawStatLine(resultStatsY + 24, 121, statStreak < 1 ? "-" : Integer.toString(statStreak));
            if (challengeMode) {
                if (gameMode != 4) {
                    drawStatLine(33, 136, Integer.toString(score));
                }
                if (lives > 0) {
                    drawStatLine(41, 116, Integer.toString(lives));
                    // The frame style is picked from rankLevel as 3 - rankLevel.
                    sprites[10].setStyle(3 - rankLevel);
                    sprites[10].drawFrame(backGraphics, 1, 64, 55, 0, 0, 0);
                } else {
                    smallFont.drawString(backGraphics, getText(117), 64, 49, 17);
                }
                // Anchor 20 is TOP|LEFT and 24 is TOP|RIGHT, so the total label sits at the left
                // margin and the number ends at the right margin.
                smallFont.drawString(backGraphics, getText(137), 15, 65, 20);
                smallFont.setStyle(10);
                smallFont.drawString(backGraphics, Integer.toString(totalScore), 113, 65, 24);
            } else {
                drawStatLine(40, 136, Integer.toString(score));
                drawStatLine(48, 106, Integer.toString(bestScore));
            }
            smallFont.setStyle(5);
            smallFont.drawString(backGraphics, getText(102), 64, 144, 3);
        }
        if (repaintScreen != 0) {
            repaintScreen = 0;
            graphics.drawImage(backBuffer, 0, 0, 0);
            // Icons reuse the x positions computed for the counts, so each count sits under its
            // symbol.
            for (int i = 0; i < rankingCount; i++) {
                int x = (i + 1) * 128 / (rankingCount + 1);
                drawSymbol(graphics, rankingOrder[i], x, resultIconY, true);
            }
        }
    }

    private static void updateTipScreen() {
        frameCounter++;
        repaintScreen = -1;
        // Any key after the first 14 frames returns to menu 2 with a cleared menu stack.
        if (frameCounter >= 15 && keysPressed != 0) {
            clearMenu();
            enterMenu(2);
        }
    }

    private static void drawTipScreen(Graphics graphics) {
        if (rebuildBuffer != 0) {
            rebuildBuffer = 0;
            drawBackground(2, false);
            titleFont.drawStringShadowed(backGraphics, getText(210), 64, 12, 3);
            String first = getText(258 + phraseStart);
            String second = getText(288 + phraseMiddle);
            String third = getText(318 + phraseEnd);
            smallFont.setStyle(12);
            smallFont.startLine = 0;
            // measure the three wrapped paragraphs to centre them vertically
            smallFont.wrapText(first, 122);
            // The (lineSpacing - 1) * 0 term is always zero, so the height is lineSpacing times
            // the line count that wrapText left in lineCounts[0].
            int firstHeight = (SpriteSheet.lineSpacing[0] - 1) * 0 + SpriteSheet.lineSpacing[0] * (smallFont.lineCounts[0] & 0xff);
            smallFont.wrapText(second, 122);
            int secondHeight = (SpriteSheet.lineSpacing[0] - 1) * 0 + SpriteSheet.lineSpacing[0] * (smallFont.lineCounts[0] & 0xff);
            smallFont.wrapText(third, 122);
            // Centres the block on y 81 with 3-pixel gaps between paragraphs. With lineSpacing 9
            // and 2, 3 and 1 lines, the heights are 18, 27 and 9, top is 81 - 27 - 3 = 51 and the
            // paragraphs start at 51, 72 and 102.
            int top = 81 - (firstHeight + secondHeight + ((SpriteSheet.lineSpacing[0] - 1) * 0 + SpriteSheet.lineSpacing[0] * (smallFont.lineCounts[0] & 0xff))) / 2 - 3;
            // Each paragraph is wrapped again just before it is drawn, because every wrapText call
            // replaces the line data of the previous one.
            short[] firstLines = smallFont.wrapText(first, 122);
            // Anchor 17 is TOP|HCENTER, so each paragraph is centred on x 64.
            smallFont.drawWrapped(backGraphics, first, firstLines, 64, top, 0, -1, 17);
            short[] secondLines = smallFont.wrapText(second, 122);
            smallFont.drawWrapped(backGraphics, second, secondLines, 64, top + firstHeight + 3, 0, -1, 17);
            short[] thirdLines = smallFont.wrapText(third, 122);
            smallFont.drawWrapped(backGraphics, third, thirdLines, 64, top + firstHeight + secondHeight + 6, 0, -1, 17);
            smallFont.setStyle(5);
            smallFont.drawString(backGraphics, getText(102), 64, 144, 3);
        }
        if (repaintScreen != 0) {
            repaintScreen = 0;
            graphics.drawImage(backBuffer, 0, 0, 0);
        }
    }

    /**
     * Reads puzzle entry index from the "/d7" resource: byte 0 is the column count, byte 1 the row
     * count, then one byte per in-grid cell in row order. Undo history, score and tile counters
     * are reset, so the puzzle starts with no snapshots.
     */
    private static void loadPuzzle(int index) {
        openResource("/d7", true);
        byte[] data = readResource(index, false);
        closeResource();
        gridColumns = data[0];
        gridRows = data[1];
        pairTypes = 6;
        int offset = 2;
        moveCounter = 0;
        int cell = 0;
        // Walks all 7 rows by 8 columns, so cell always equals column + row * 8 even for cells
        // outside the puzzle.
        for (int row = 0; row < 7; row++) {
            int column = 0;
            while (column < 8) {
                cellTimer[cell] = 0;
                cellVisible[cell] = 1;
                cellAnim[cell] = 0;
                if (column < gridColumns && row < gridRows) {
                    // The mask turns the signed byte into 0 to 255 before the flag bits are
                    // tested.
                    cellState[cell] = data[offset++] & 0xff;
                    // Bit 0x40 keeps the low six bits and adds 0x1000, so 0x45 becomes 0x1005. A
                    // byte with both 0x40 and 0x80 set, such as 0xC3, gives 0x1003 and no longer
                    // has 0x80 when the next test runs.
                    if ((cellState[cell] & 0x40) != 0) {
                        cellState[cell] = cellState[cell] & 0x3f | 0x1000;
                    }
                    if ((cellState[cell] & 0x80) != 0) {
                        cellState[cell] = cellState[cell] & 0x3f | 0x80;
                    }
                } else {
                    cellState[cell] = 26;
                }
                cellX[cell] = column * 15;
                cellY[cell] = row * 15;
                cellTargetX[cell] = column * 15;
                cellTargetY[cell] = row * 15;
                cellPrevState[cell] = cellState[cell];
                cellPhase[cell] = 2;
                column++;
                cell++;
            }
        }
        undoIndex = -1;
        undoTop = -1;
        undoEmpty = true;
        boardChanged = false;
        tileCounter = 0;
        score = 0;
    }

    /**
     * Steps back or forward through the snapshots in mode 4 only: key bit 2 undoes while undoIndex
     * is above 0, so snapshot 0 is never left behind, and key bit 8 redoes up to undoTop. The
     * board and all statistics are restored from the same slots pushUndo fills, then the board is
     * rebuilt and the undo bar redrawn.
     */
    private static void undoRedo() {
        if (gameMode != 4) {
            return;
        }
        if ((keysPressed & 2) != 0) {
            System.out.println(new StringBuffer().append("undo: ").append(undoIndex).toString());
            if (undoIndex <= 0) {
                return;
            }
            // moveCount follows the direction of the step, so it stays in line with the snapshot
            // shown.
            moveCount--;
            undoIndex--;
        } else {
            if ((keysPressed & 8) == 0) {
                return;
            }
            System.out.println(new StringBuffer().append("undo: ").append(undoIndex).toString());
            if (undoIndex == undoTop) {
                return;
            }
            moveCount++;
            undoIndex++;
        }
        for (int i = 0; i < 56; i++) {
            cellState[i] = undoBoards[undoIndex][i];
        }
        comboCounter = undoStats[undoIndex][0];
        bonusMultiplier = undoStats[undoIndex][1];
        bonusTimer = undoStats[undoIndex][2];
        comboBest = undoStats[undoIndex][3];
        lastMatchType = undoStats[undoIndex][4];
        specialCount = undoStats[undoIndex][5];
        streakCounter = undoStats[undoIndex][6];
        streakBest = undoStats[undoIndex][7];
        streakBonus = undoStats[undoIndex][8];
        statMoves = undoStats[undoIndex][9];
        specialTimer = undoStats[undoIndex][10];
        statMisses = undoStats[undoIndex][11];
        statCombo = undoStats[undoIndex][12];
        statStreak = undoStats[undoIndex][13];
        for (int i = 0; i < 6; i++) {
            categoryScores[i] = undoStats[undoIndex][14 + i];
            categoryCounts[i] = undoStats[undoIndex][20 + i];
        }
        frameCounter = 0;
        gameState = 0;
        rebuildBoard();
        drawUndoBar(backGraphics);
    }

    /**
     * Saves the current board and statistics as the next snapshot. Setting undoTop to the new
     * index drops any redo entries left after an undo.
     */
    private static void pushUndo() {
        undoIndex++;
        for (int i = 0; i < 56; i++) {
            undoBoards[undoIndex][i] = cellState[i];
        }
        undoStats[undoIndex][0] = comboCounter;
        undoStats[undoIndex][1] = bonusMultiplier;
        undoStats[undoIndex][2] = bonusTimer;
        undoStats[undoIndex][3] = comboBest;
        undoStats[undoIndex][4] = lastMatchType;
        undoStats[undoIndex][5] = specialCount;
        undoStats[undoIndex][6] = streakCounter;
        undoStats[undoIndex][7] = streakBest;
        undoStats[undoIndex][8] = streakBonus;
        undoStats[undoIndex][9] = statMoves;
        undoStats[undoIndex][10] = specialTimer;
        undoStats[undoIndex][11] = statMisses;
        undoStats[undoIndex][12] = statCombo;
        undoStats[undoIndex][13] = statStreak;
        for (int i = 0; i < 6; i++) {
            undoStats[undoIndex][14 + i] = categoryScores[i];
            undoStats[undoIndex][20 + i] = categoryCounts[i];
        }
        undoTop = undoIndex;
        undoEmpty = false;
    }

    private static void drawUndoBar(Graphics graphics) {
        graphics.setColor(-1);
        if (gameState != 7 && gameState != 6) {
            String label = getText(108);
            smallFont.measure(label);
            // Subtraction binds tighter than the shift, so x is (64 - width) / 2; with a 30-pixel
            // label x is 17 and the redo label ends at 128 - 17 = 111, mirroring it.
            int x = 64 - SpriteSheet.textWidth >> 1;
            int y = 149 - SpriteSheet.textHeight - 3;
            // greyed out when there is nothing to undo or redo
            smallFont.setStyle(undoIndex <= 0 ? 6 : 4);
            // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, placing the two labels in the
            // bottom corners above y 146 minus the text height.
            smallFont.drawString(graphics, label, x, y, 36);
            smallFont.setStyle(undoIndex == undoTop ? 6 : 4);
            smallFont.drawString(graphics, getText(109), 128 - x, y, 40);
        }
    }

    /**
     * Renders the board into the back buffer, copies it to the screen, and then draws the chosen
     * cards on top, centred by adding 7 to the 15-pixel cell offset.
     */
    private static void drawPlay(Graphics graphics) {
        renderBoard();
        if (roundComplete) {
            smallFont.setStyle(5);
            smallFont.drawString(backGraphics, getText(102), 64, 144, 3);
        }
        graphics.drawImage(backBuffer, 0, 0, 0);
        if (firstPick != -1) {
            drawSymbol(graphics, cellState[firstPick], boardX + cellX[firstPick] + 7, boardY + cellY[firstPick] + 7, false);
        }
        if (secondPick != -1) {
            drawSymbol(graphics, cellState[secondPick], boardX + cellX[secondPick] + 7, boardY + cellY[secondPick] + 7, false);
        }
        if (cardsRemaining == 0) {
            boardActive = false;
        } else {
            boardActive = true;
        }
        drawOverlay(graphics);
        rebuildBuffer = 0;
    }

    private static void updatePlay() {
        // The timeout message was shown on the tick that reached 0; this next call ends the round
        // and hands over to the challenge flow with canContinue set.
        if (challengeMode && timeSeconds == 0) {
            repaintScreen = -1;
            rebuildBuffer = -1;
            canContinue = true;
            advanceChallenge();
            return;
        }
        // After the board is cleared, input and the clock stop and only frameCounter advances
        // toward the finish.
        if (!roundComplete) {
            // 12 ticks make one second
            tickCounter++;
            if (tickCounter >= 12) {
                tickCounter = 0;
                totalTicks++;
                if (challengeMode) {
                    timeSeconds--;
                    if (timeSeconds == 0) {
                        setMessageMode(1);
                        setMessageTitle(getText(84));
                        setMessageBody(getText(86 + random(2)));
                        messageScroll = 0;
                        setMessageColors(-2389082, -4037499);
                        showMessage();
                        playSound(20);
                        return;
                    }
                } else {
                    timeSeconds++;
                }
            }
            frameCounter++;
            updateInput();
            // Mask 0x4020 covers the select keys. Only a face-down card (state 25) that is not
            // already chosen can be picked, and picking restarts the frame timeline at 0.
            if ((keysPressed & 0x4020) != 0) {
                if (firstPick == -1 || secondPick == -1) {
                    int cell = cursorColumn + cursorRow * 8;
                    if (cellState[cell] == 25 && cell != firstPick && cell != secondPick) {
                        playSound(4);
                        frameCounter = 0;
                        addEffect(new AnimEffect(1, new int[]{4}, sprites[27], boardX + cellX[cell], boardY + cellY[cell]));
                        if (firstPick == -1) {
                            firstPick = cell;
                        } else {
                            secondPick = cell;
                        }
                        if (firstPick == secondPick) {
                            firstPick = -1;
                            secondPick = -1;
                        }
                    }
                }
                // attempts grows on each select press that leaves both cards chosen.
                if (firstPick != -1 && secondPick != -1) {
                    attempts++;
                }
            }
            // With autoComplete, the board is treated as cleared with one attempt per pair, and
            // frame 10 then marks the round complete.
            if (autoComplete) {
                cheatStep = 0;
                frameCounter = 10;
                cardsRemaining = 0;
                cardsCleared = gridColumns * gridRows;
                attempts = gridColumns * gridRows / 2;
            }
        } else {
            frameCounter++;
        }
        // Timeline after a pick: frame 2 reveals the chosen cards, frame 6 compares them, and
        // frame 10 turns a mismatch face down again or finishes the round.
        if (frameCounter == 2) {
            if (firstPick != -1) {
                cellState[firstPick] = cellValue[firstPick];
            }
            if (secondPick != -1) {
                cellState[secondPick] = cellValue[secondPick];
            }
        }
        if (frameCounter == 6 && firstPick != -1 && secondPick != -1) {
            if (cellValue[firstPick] == cellValue[secondPick]) {
                playSound(13);
                addEffect(new AnimEffect(1, new int[]{0}, sprites[31 + cellValue[firstPick]], boardX + cellX[firstPick] + 7, boardY + cellY[firstPick] + 7));
                addEffect(new AnimEffect(1, new int[]{0}, sprites[31 + cellValue[secondPick]], boardX + cellX[secondPick] + 7, boardY + cellY[secondPick] + 7));
                // A matched pair keeps its symbol and gains bit 0x8000; clearing both picks here
                // means frame 10 has nothing to turn back.
                cellState[firstPick] |= 0x8000;
                cellState[secondPick] |= 0x8000;
                sprites[27].drawFrame(backGraphics, 11, boardX + cellX[firstPick], boardY + cellY[firstPick], 0, 0, 0);
                sprites[27].drawFrame(backGraphics, 11, boardX + cellX[secondPick], boardY + cellY[secondPick], 0, 0, 0);
                if (pictureSprite != null) {
                    // uncover the matching tiles of the hidden picture
                    int firstTile = firstPick % 8 + firstPick / 8 * gridColumns;
                    pictureSprite.drawTile(backGraphics, firstTile, boardX + cellX[firstPick], boardY + cellY[firstPick], 0);
                    int secondTile = secondPick % 8 + secondPick / 8 * gridColumns;
                    pictureSprite.drawTile(backGraphics, secondTile, boardX + cellX[secondPick], boardY + cellY[secondPick], 0);
                }
                cardsRemaining -= 2;
                cardsCleared += 2;
                firstPick = -1;
                secondPick = -1;
            } else {
                playSound(7);
            }
        }
        if (frameCounter == 10) {
            if (cardsRemaining == 0) {
                playSound(19);
                roundComplete = true;
                return;
            }
            if (firstPick != -1 && secondPick != -1 && cellValue[firstPick] != cellValue[secondPick]) {
                cellState[firstPick] = 25;
                cellState[secondPick] = 25;
                // cellPrevState is set to -1 for the two cards turned back face down.
                cellPrevState[firstPick] = -1;
                cellPrevState[secondPick] = -1;
                firstPick = -1;
                secondPick = -1;
            }
        }
        if (cardsRemaining == 0) {
            // Holds frameCounter between 10 and 11 until a key is pressed; the press lets it reach
            // 12, where the round ends.
            if (frameCounter == 11 && keysPressed == 0) {
                frameCounter = 10;
            }
            if (frameCounter == 12) {
                if (challengeMode) {
                    // Marks the completed difficulty, bit 2 * difficulty + 1, so difficulty 2 sets
                    // bit 5 (0x20). The displayed time then becomes the seconds since setupBoard,
                    // as totalTicks rises once per 12 calls.
                    completedFlags |= 1 << difficulty * 2 + 1;
                    timeSeconds = totalTicks - startTick;
                } else {
                    if (bestTime == -1 || timeSeconds < bestTime) {
                        bestTime = timeSeconds;
                    }
                    // Outside a challenge, finishing in under 120 seconds earns award bit 8 once.
                    if (timeSeconds < 120 && (unlockedAwards & 8) == 0) {
                        newAwards |= 8;
                    }
                }
                if (pictureSprite != null) {
                    pictureSprite = null;
                    System.gc();
                }
                canContinue = checkUnlock();
                persist(true);
                setGameState(36);
                frameCounter = 0;
                rebuildBuffer = -1;
                repaintScreen = -1;
            }
        }
    }

    /**
     * Prepares a new round: a 6 by 6 board with 6 symbol types by default, or a size set by
     * difficulty in challenge mode, where a 180-second countdown and a picture resource are also
     * set up. Every cell starts face down with its symbol hidden in cellValue.
     */
    private static void setupBoard() {
        rebuildBuffer = -1;
        startTick = totalTicks;
        setScroll(0);
        frameCounter = 0;
        setGameState(35);
        gridColumns = 6;
        gridRows = 6;
        pairTypes = 6;
        firstPick = -1;
        secondPick = -1;
        lives = 0;
        chooseSymbols();
        if (challengeMode) {
            timeSeconds = 180;
            switch (difficulty) {
                case 0:
                    gridColumns = 4;
                    gridRows = 4;
                    pairTypes = 3;
                    break;
                case 1:
                    gridColumns = 4;
                    gridRows = 6;
                    pairTypes = 4;
                    break;
                case 2:
                    gridColumns = 6;
                    gridRows = 6;
                    pairTypes = 4;
                    break;
                case 3:
                    gridColumns = 6;
                    gridRows = 6;
                    pairTypes = 5;
                    break;
                default:
                    break;
            }
            pictureSprite = null;
            System.gc();
            if (difficulty <= 3) {
                // Builds the name from the difficulty, so difficulty 0 loads "/i1" and difficulty
                // 2 loads "/i5".
                openResource(new StringBuffer().append("/i").append(2 * difficulty + 1).toString(), true);
                pictureSprite = new SpriteSheet();
                pictureSprite.load(readResource(0, false), 0);
                closeResource();
            }
        } else {
            timeSeconds = 0;
        }
        setCursor(0, 0);
        tickCounter = 0;
        roundComplete = false;
        attempts = 0;
        int cardCount;
        // Board sizes here are all even, so the cards always form whole pairs.
        cardsRemaining = cardCount = gridColumns * gridRows;
        cardsCleared = 0;
        for (int i = 0; i < 56; i++) {
            cellState[i] = 25;
            cellValue[i] = 0;
            cellX[i] = 15 * (i % 8);
            cellY[i] = 15 * (i / 8);
            cellTargetX[i] = cellX[i];
            cellTargetY[i] = cellY[i];
        }
        // lay out the pairs in order, then shuffle them
        for (int i = 0; i < cardCount; i += 2) {
            // Symbols cycle through the first pairTypes entries of symbolSet: a 4 by 4 board with
            // 3 types deals 8 pairs as symbols 0,1,2,0,1,2,0,1, so some symbols have two pairs.
            int symbol = symbolSet[i / 2 % pairTypes];
            int column = i % gridColumns;
            int row = i / gridColumns;
            cellValue[column + row * 8] = symbol;
            int nextColumn = (i + 1) % gridColumns;
            int nextRow = (i + 1) / gridColumns;
            cellValue[nextColumn + nextRow * 8] = symbol;
        }
        // Performs 2 * cardCount random swaps, 32 on a 4 by 4 board, picking both positions inside
        // the active columns and rows so no card moves off the board.
        for (int i = 2 * cardCount; i > 0; i--) {
            int from = random(gridColumns) + random(gridRows) * 8;
            int to = random(gridColumns) + random(gridRows) * 8;
            int swap = cellValue[from];
            cellValue[from] = cellValue[to];
            cellValue[to] = swap;
        }
        for (int i = 0; i < 56; i++) {
            cellVisible[i] = 1;
            cellPhase[i] = 2;
        }
    }

    /**
     * The board must be set up before play begins; the score is cleared in between so the new
     * round starts from 0.
     */
    private static void startGame() {
        setupBoard();
        score = 0;
        beginPlay();
    }

    private static void drawRoundSummary(Graphics graphics) {
        if (rebuildBuffer != 0) {
            rebuildBuffer = 0;
            int accuracy;
            if (attempts == 0) {
                accuracy = 0;
            } else {
                // Evaluated left to right as pairs * 100 / attempts: a 6 by 6 board has 18 pairs,
                // so 24 attempts gives 75%; zero attempts gives 0 instead of a division by zero.
                accuracy = gridColumns * gridRows / 2 * 100 / attempts;
            }
            // Only games outside challenge mode can raise bestAccuracy.
            if (!challengeMode && accuracy > bestAccuracy) {
                bestAccuracy = accuracy;
            }
            // rating bracket by time taken
            int rating = 5;
            // For example, 130 seconds gives rating 2, and 240 seconds or more keeps rating 5.
            if (timeSeconds < 90) {
                rating = 0;
            } else if (timeSeconds < 120) {
                rating = 1;
            } else if (timeSeconds < 150) {
                rating = 2;
            } else if (timeSeconds < 180) {
                rating = 3;
            } else if (timeSeconds < 240) {
                rating = 4;
            }
            drawBackground(-1, false);
            titleFont.drawString(backGraphics, getText(118), 64, 12, 3);
            smallFont.setStyle(12);
            smallFont.drawString(backGraphics, getText(218), 15, 60, 20);
            smallFont.drawString(backGraphics, new StringBuffer().append(accuracy).append("%").toString(), 113, 60, 24);
            smallFont.drawString(backGraphics, getText(219), 15, 75, 20);
            smallFont.drawString(backGraphics, formatTime(timeSeconds, false), 113, 75, 24);
            if (!challengeMode) {
                // Each rating has two comment texts, chosen at random: rating 2 gives text 353 or
                // 354.
                String comment = getText(349 + 2 * rating + random(2));
                short[] lines = smallFont.wrapText(comment, 104);
                smallFont.startLine = 0;
                smallFont.drawWrapped(backGraphics, comment, lines, 64, 100, 0, -1, 17);
            }
            smallFont.setStyle(5);
            smallFont.drawString(backGraphics, getText(102), 64, 144, 3);
        }
        if (repaintScreen != 0) {
            repaintScreen = 0;
            graphics.drawImage(backBuffer, 0, 0, 0);
        }
    }
}
