import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends Canvas implements Runnable {

	private static boolean revealCell() {
        boolean wasCompleted = false;
        dragStartY = -1;
        dragStartX = -1;
        dragEndX = -1;
        dragEndY = -1;
        if (gameMode == 5) {
            wasCompleted = true;
            if (levelDone[levelIndex] == 0) {
                levelDone[levelIndex] = 1;
                if (levelIndex < 3) {
                    cellCount2 += 5;
                    int idx = (cellCount2 / 5) - 1;
                    if (extraBytes[idx] == 0) extraBytes[idx] = 1;
                    dragStartY = 2  * (levelIndex+1);
                    dragEndY = 1 + 2  * levelIndex;
                } else {
                    dragEndY = 1 + 2  * levelIndex;
                    pendingPenalty = true;
                }
            }
        } else {
            if (difficulty2 > (int)cellStars[currentCell]) cellStars[currentCell] = difficulty2;
            if (boardCleared && cellDone[currentCell] == 0) {
                cellDone[currentCell] = 1;
                int done = 0;
                for (int i = cursorX; i < rowEnd; i++) {
                    if (i <= cellCount2 && cellDone[i] == 1) done++;
                }
                if (done == 15) {
                    int tier = currentCell / 15;
                    int bit = 1 << tier;
                    if ((flagsA & bit) == 0) earnedFlagsA |= bit;
                    wasCompleted = true;
                    if (levelDone[tier] == 2) {
                        levelDone[tier] = 0;
                        dragStartY = 2 * tier + 1;
                    }
                } else if (done % 5 == 0) {
                    cellCount2 += 5;
                    dragStartX = (cellCount2 / 5) - 1;
                    if (extraBytes[dragStartX] == 0) extraBytes[dragStartX] = 1;
                    switch (dragStartX) {
                        case 1:  dragEndX = 13; achievedBits |= 1; break;
                        case 2:  dragEndY   = 0; break;
                        case 4:  dragEndX = 16; achievedBits |= 2; break;
                        case 5:  dragEndY   = 2; break;
                        case 7:  dragEndX = 15; achievedBits |= 4; break;
                        case 8:  dragEndY   = 4; break;
                        case 10: dragEndX = 14; achievedBits |= 8; break;
                        case 11: dragEndY   = 6; break;
                    }
                }
            }
        }
        if (cellCount2 > 60) cellCount2 = 60;
        if (dragEndY != -1) fillMode |= 1 << dragEndY;
        return wasCompleted;
    }

	private static void resolveTurn() {
        if (dragStartX != -1 || dragEndX != -1 || dragEndY != -1 || dragStartY != -1 || pendingPenalty) {
            dirtyFlag = -1;
            dirtyFlags = -1;
            setState(17);
        } else {
            finishTurn(finished);
        }
    }

	private static void moveCursor() {
        dirtyFlag = -1;
        int oldCell = currentCell;
        if ((keyState & 0x900) != 0) {
            currentCell += 5;
            if (currentCell >= rowEnd || currentCell >= cellCount2) {
                currentCell =currentCell-5;
            }
        }
        if ((keyState & 0x404) != 0) {
            currentCell-=5;
            if (currentCell < cursorX) currentCell+=5;
        }
        if ((keyState & 0x1010) != 0) {
            currentCell--;
            if (currentCell < cursorX) {
                currentCell = rowEnd - 1;
                if (currentCell >= cellCount2) currentCell = cellCount2 - 1;
            }
        }
        if ((keyState & 0x2040) != 0) {
            currentCell++;
            if (currentCell >= rowEnd || currentCell >= cellCount2) currentCell = cursorX;
        }
        if (oldCell != currentCell) drawProgressBar((currentCell - cursorX) % 5);
        if ((keyState & 0x14020) != 0) {
            clearOverlays();
            setCurrentCellTile();
            return;
        } else if ((keyState & 0x8000) != 0) {
            clearOverlays();
            dirtyFlags = -1;
            dirtyFlag = -1;
            popState();
        }
        removeDeadOverlays();
    }

	private static void paintResult(Graphics g) {
        if (dirtyFlags != 0) {
            dirtyFlags = 0;
            drawPanel(-1, false);
            String str;
            if (gameWon) str = getString(1);
            else str = getString(2);
            bigText.drawText(screenGraphics, str, 64, 12, 3);
            sprites[6].drawFrame(screenGraphics, 0, 0, 139, 0, 0, 0);
            str = getString(199);
            textRenderer.textAlign = 0;
            textRenderer.setFrame(12);
            short[] boxes = textRenderer.wrapText(str, 70);
            textRenderer.drawWrappedText(screenGraphics, str, boxes, 48, 81, 0, -1, 6);
            drawItemLabels(screenGraphics, 70, 65);
        }
        if (dirtyFlag != 0) {
            dirtyFlag = 0;
            g.drawImage(backgroundImage, 0, 0, 20);
        }
    }

	private static void handleStart() {
        if ((keyState & 0x14020) != 0) {
            if (gameWon) {
                advanceCell();
            } else {
                cellCount2 = 5;
                extraBytes[0] = 1;
                dirtyFlags = -1;
                dirtyFlag = -1;
                setState(14);
            }
        }
    }

	private static void paintStats() {
        drawPanel(0, false);
        bigText.drawText(screenGraphics, getString(2), 64, 12, 3);
        sprites[8].drawFrame(screenGraphics, 0, 0, 24, 0, 0, 0);
        textRenderer.setFrame(5);
        textRenderer.drawText(screenGraphics, new StringBuffer().append(getString(137)).append(" ").append(score).toString(), 64, 24, 17);
        for (int i = 0; i < 8; i++) {
            if (isLevelOpen(i)) {
                sprites[37].setFrame(0);
                if (i > 0) sprites[37].drawFrame(screenGraphics, 9 + i - 1, 0, 24, 0, 0, 0);
            } else {
                sprites[37].setFrame(1);
            }
            sprites[37].drawFrame(screenGraphics, 1 + i, 0, 24, 0, 0, 0);
        }
    }

	private static void paintFooter() {
        screenGraphics.setColor(-601386);
        screenGraphics.fillRect(0, 123, 128, 16);
        if (isLevelOpen(1)) {
            cursorSprite.drawFrame(screenGraphics,1, 0, 131, 0, 0 , 0);
            cursorSprite.drawFrame(screenGraphics,2, 127, 131, 0, 0, 0);
        }
        textRenderer.setFrame(4);
        String str = new StringBuffer().append(getString(171 + 2 * pageIndex)).append(" - ").append(getString(171 + 2 * pageIndex + 1)).toString();
        short[] boxes = textRenderer.wrapText(str, 112);
        textRenderer.textAlign = 1;
        textRenderer.drawWrappedText(screenGraphics, str, boxes, 64, 131, 0, -1, 3);
    }

	private static void paintBoard2(Graphics g) {
        if (dirtyFlags != 0) {
            dirtyFlags = 0;
            paintStats();
            paintFooter();
            drawItemLabels(screenGraphics, 63, 64);
        }
        g.drawImage(backgroundImage, 0, 0, 20);
        sprites[37].setFrame(2);
        sprites[37].drawFrame(g, 1 + pageIndex, 0, 24, 0, 0, 0);
        int fx = 0 + slotX[fromTile];
        int fy = 24 + colHeights[fromTile];
        int tx = 0 + slotX[pageIndex];
        int ty = 24 + colHeights[pageIndex];
        if (pageIndex != fromTile) {
            SpriteRenderer.drawDashedLine(g, tx, ty, fx, fy, -39254, 2, frameCounter % 6);
        }
        sprites[37].drawFrame(g, 16, fx, fy, 0, 0, 0);
    }

	private static void handleInput() {
        int dpadBits = 0;
        if ((keyState & 0x1010) != 0) dpadBits = 4112;
        if ((keyState & 0x2040) != 0) dpadBits = 8256;
        if ((keyState & 0x404) != 0) {
            if (pageIndex >= 3 && pageIndex <= 5) dpadBits = 8256;
            else dpadBits = 4112;
        }
        if ((keyState & 0x900) != 0) {
            if (pageIndex >= 3 && pageIndex <= 5) dpadBits = 4112;
            else dpadBits = 8256;
        }
        if (dpadBits == 4112) {
            dirtyFlag = -1;
            do {
                pageIndex--;
                if (pageIndex < 0) pageIndex = 7;
            } while (!isLevelOpen(pageIndex));
        }
        if (dpadBits == 8256) {
            dirtyFlag = -1;
            do {
                pageIndex++;
                if (pageIndex >= 8) pageIndex = 0;
            } while (!isLevelOpen(pageIndex));
        }
        if (dpadBits != 0) paintFooter();
        if ((keyState & 0x8000) != 0) {
            dirtyFlags = -1;
            dirtyFlag = -1;
            popState();
        }
        if ((keyState & 0x14020) != 0) startCursorMove(pageIndex);
        if (confirmPending) {
            // Marks every cell up to the highest open chapter as done.
            holdTicks = 0;
            dirtyFlag = -1;
            dirtyFlags = -1;
            int chapterIndex = 0;
            for (int ch = 0; ch < 4; ch++) {
                if (isLevelOpen(ch * 2)) chapterIndex = ch;
            }
            flagsA |= 1 << chapterIndex;
            chapterIndex++;
            for (int i = 0; i < chapterIndex * 15; i++) {
                currentCell = i;
                gameMode = currentCell % 5;
                levelIndex = currentCell / 5;
                boardCleared = true;
                cursorX = i - (i % 15);
                rowEnd = cursorX + 15;
                difficulty2 = 0;
                revealCell();
                if (i % 15 == 14) {
                    levelIndex = i / 15;
                    gameMode = 5;
                    revealCell();
                }
            }
            pendingPenalty = false;
            persistState(true);
        }
    }

	private static void startCursorMove(int targetSlot) {
        dirtyFlag = -1;
        dirtyFlags = -1;
        pageIndex = targetSlot;
        if (fromTile == -1) {
            animX = 16384;
            animY = 6144;
        } else {
            animX = 0 + slotX[fromTile] << 8;
            animY = 24 + colHeights[fromTile] << 8;
        }
        penaltyTimer = 0 + slotX[targetSlot] << 8;
        hintTimer = 24 + colHeights[targetSlot] << 8;
        int totalDist = Math.abs(penaltyTimer - animX) + Math.abs(hintTimer - animY);
        int steps = (totalDist / 10) >> 8;
        if (steps == 0) steps = 1;
        comboCount = (penaltyTimer - animX) / steps;
        bestCombo = (hintTimer - animY) / steps;
        pushState();
        setState(15);
    }

	private static void stepCursor() {
        dirtyFlag = -1;
        if (animX == penaltyTimer && animY == hintTimer) {
            fromTile = pageIndex;
            if (pageIndex % 2 == 0) {
                pickCell();
            } else {
                gameMode = 5;
                score2 = 0;
                resetTileCounts();
                setState(4);
                levelIndex = pageIndex / 2;
                hardMode = true;
                startGame();
            }
        }
        if (Math.abs(animX - penaltyTimer) > Math.abs(comboCount)) animX += comboCount;
        else animX = penaltyTimer;
        if (Math.abs(animY - hintTimer) > Math.abs(bestCombo)) animY += bestCombo;
        else animY = hintTimer;
    }

	private static void paintCursor(Graphics g) {
        if (dirtyFlags != 0) {
            dirtyFlags = 0;
            paintStats();
            paintFooter();
        }
        if (dirtyFlag != 0) {
            dirtyFlag = 0;
            g.drawImage(backgroundImage, 0, 0, 20);
            int sx = animX >> 8;
            int sy = animY >> 8;
            sprites[37].drawFrame(g, 16, sx, sy, 0, 0, 0);
        }
    }

	private static boolean isLevelOpen(int idx) {
        if (idx % 2 == 0) {
            if (idx / 2 * 15 < cellCount2) return true;
        } else {
            if (levelDone[idx / 2] != 2) return true;
        }
        return false;
    }

	private static void finishTurn(boolean completed) {
        if (dragStartY != -1) {
            pageIndex = dragStartY;
        }
        if (gameWon) {
            advanceCell();
        } else if (completed) {
            dirtyFlags = -1;
            dirtyFlag = -1;
            popState();
            if (pendingPenalty) popState();
        } else {
            pickCell();
        }
    }

	private static void updateFrame() {
        if (animStep == 0) playSound(30);
        if (keyState != 0) {
            stopAllSounds();
            finishTurn(dragStartY != -1 || pendingPenalty);
            if (pendingPenalty) pendingPenalty = false;
        }
    }

	private static void paintSummary(Graphics g) {
        if (dirtyFlags != 0) {
            dirtyFlags = 0;
            textRenderer.textAlign = 0;
            drawPanel(-1, false);
            bigText.drawText(screenGraphics, getString(2), 64, 12, 3);
            String str;
            short[] boxes;
            if (pendingPenalty) {
                sprites[6].drawFrame(screenGraphics, 0, 0, 139, 0, 0, 0);
                str = getString(200);
                textRenderer.setFrame(12);
                boxes = textRenderer.wrapText(str, 70);
                textRenderer.drawWrappedText(screenGraphics, str, boxes, 48, 74, 0, -1, 6);
            } else if (dragStartY != -1) {
                str = new StringBuffer().append(getString(214)).append("\u0001\f").append(getString(171 + 2 * dragStartY)).append("\u0001\u00ff").toString();
                boxes = textRenderer.wrapText(str, 114);
                textRenderer.setFrame(1);
                textRenderer.drawWrappedText(screenGraphics, str, boxes, 64, 81, 0, -1, 3);
            } else {
                str = "";
                if (dragStartX != -1) {
                    str = new StringBuffer().append(str).append(getString(213)).append("\u0001\f").append(getString(187 + dragStartX)).append("\u0001\u00ff\n\n").toString();
                }
                if (dragEndX != -1) {
                    str = new StringBuffer().append(str).append(getString(211)).append("\u0001\f").append(getString(dragEndX)).append("\u0001\u00ff\n").toString();
                }
                boxes = textRenderer.wrapText(str, 114);
                textRenderer.setFrame(1);
                textRenderer.drawWrappedText(screenGraphics, str, boxes, 64, 81, 0, -1, 3);
            }
            textRenderer.setFrame(5);
            textRenderer.drawText(screenGraphics, getString(102), 64, 144, 3);
        }
        if (dirtyFlag != 0) {
            dirtyFlag = 0;
            g.drawImage(backgroundImage, 0, 0, 0);
        }
    }

	private static void setMode(int mode) {
        screenState = mode;
    }

	private static void updateCooldowns() {
        if (gameMode == 0) {
            boardCleared = true;
            for (int i = 0; i < 5; i++) {
                if (cooldowns[i] > 1) cooldowns[i]--;
                if (cooldowns[i] == 0) boardCleared = false;
            }
        }
    }

	private static boolean canAutoSave() {
        boolean canSave = true;
        if (gameState != 4) {
            canSave = false;
        } else if (isMenuActive()) {
            canSave = false;
        } else if (screenState == 8 || screenState == 36 || (screenState == 35 && boardCleared) || screenState == 18 || screenState == 17 || screenState == 21) {
            canSave = false;
        } else if (screenState == 6 && stepCounter >=200) {
            canSave = false;
        }
        return canSave;
    }

	private static boolean tryAutoSave() {
        int autoSave;
        if (!canAutoSave()) {
            autoSave = 0;
            if (isMenuActive()) {
                for (int i = 0; i < 56; i++) cellLinks[i] = -1;
            }
        } else {
            autoSave = -1;
            stopAllSounds();
            System.gc();
            for (int i = 1; i <= frameSetC.length - 3; i++) {
                int item = frameSetC[i];
                int itemSaves;
                if ((itemSaves = item & ~0x30000) == 32) {
                    if (hardMode && !gameWon) frameSetC[i] &= -131073;
                    else frameSetC[i] |= 131072;
                }
                if (itemSaves == 31) {
                    if (gameMode == 8 || gameMode == 9) frameSetC[i] |= 131072;
                    else frameSetC[i] &= -131073;
                }
            }
            pushState();
            setMenu(frameSetC, 1);
            setState(5);
            drawCells(screenGraphics);
            paintOverlays(screenGraphics);
        }
        return autoSave!=0;
    }

	private static void updateState() {
        if (activeOverlays > 0) activeOverlays--;
        removeDeadOverlays();
        updateCooldowns();
        if (menuIndex >= 0) menuIndex--;
        if ((heldKeys & 65536) != 0 || menuIndex == 0) {
            if (tryAutoSave()) return;
        }
        if (screenState == 2 || screenState == 4) {
            if (bonusTicks > 0) {
                tickBonus();
                return;
            }
        }
        switch (screenState) {
            case 0:
                updateMainMenu();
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
                animateWait();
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
                tickPause();
                break;
            case 10:
                animateReset();
                break;
            case 12:
                waitForInput();
                break;
            case 13:
                startLevel();
                break;
            case 14:
                animateSwap();
                break;
            case 15:
                waitAndLoad();
                return;
            case 16:
                waitAndReturn();
                return;
            case 17:
                animateShuffle();
                break;
            case 18:
                tickIdleReturn();
                break;
            case 19:
                showLevelMessage();
                return;
            case 20:
                updateIntro();
                break;
            case 21:
                tickTimer();
                return;
            case 35:
                updateBoard();
                break;
            case 36:
                tickPause();
                break;
            default:
                break;
        }
        switch (screenState) {
            case 0:
            case 1:
                if (energy == 0) {
                    if (gameMode == 1 && !hardMode) {
                        setMode(6);
                        stepCounter = 0;
                        activeOverlays = 0;
                        return;
                    }
                    if (!(boardCleared || (gameMode != 0 && gameMode != 2 && gameMode != 1 && gameMode != 3))) {
                        setMode(7);
                        if (gameMode == 4) paintUndoButtons(screenGraphics);
                        stepCounter = 0;
                        activeOverlays = 0;
                        playSound(20);
                        return;
                    }
                }
                // falls through to the timer update
            case 2:
            case 3:
            case 4:
                if (!boardCleared) {
                    frameTicks++;
                    if (frameTicks >= 12) {
                        frameTicks = 0;
                        coinsCollected++;
                        if (!autoCharge) {
                            energy--;
                            if (energy < 0) {
                                energy = 0;
                            }
                        }
                    }
                    if (autoCharge) {
                        dragMarkY++;
                        if (dragMarkY >= timeLimit) {
                            dragMarkY = 0;
                            timeLimit = 12 - (coinsCollected - bonusBaseTime) / 60;
                            if (timeLimit < 1) timeLimit = 1;
                            energy--;
                            if (energy < 0) {
                                energy = 0;
                            }
                        }
                    }
                    idleTicks++;
                }
                break;
            default:
                break;
        }
    }

	private static void handleKeys(int keys) {
        if ((keys & 0x1010) != 0) {
            barSlideSteps = 2;
            cursorCol--;
            if (cursorCol < 0) setFocus(boardWidth - 1, cursorRow);
        }
        if ((keys & 0x2040) != 0) {
            barSlideSteps = 2;
            cursorCol++;
            if (cursorCol >= boardWidth) setFocus(0, cursorRow);
        }
        if ((keys & 0x404) != 0) {
            barSlideSteps = 2;
            cursorRow--;
            if (cursorRow < 0) setFocus(cursorCol, boardHeight - 1);
        }
        if ((keys & 0x900) != 0) {
            barSlideSteps = 2;
            cursorRow++;
            if (cursorRow >= boardHeight) setFocus(cursorCol, 0);
        }
    }

	private static boolean flushKeyRepeat() {
        for (int i = 0; i < dragStartY2; i++) {
            repeatDelay = 12;
            heldKey = keyBuffer[(i + keyBufferHead - dragStartY2 + 32) & 31];
            handleKeys(heldKey);
        }
        if (heldKey != 0) {
            if ((heldKeys & heldKey) == 0) {
                heldKey = 0;
            } else {
                repeatDelay--;
                if (repeatDelay == 0) {
                    repeatDelay = 2;
                    handleKeys(heldKey);
                }
            }
        }
        dragStartY2 = keyBufferHead = 0;
        return false;
    }

	private static void waitAndLoad() {
        stepCounter++;
        if (stepCounter == 10) {
            resetState();
            setState(2);
            pushMenu(frameSetA);
        }
    }

	private static void waitAndReturn() {
        stepCounter++;
        if (stepCounter == 10) {
            screenState = fallbackState;
            handleState();
        }
    }

	public static int slotX[] = new int[8];

	public static int colHeights[] = new int[8];

	public static final int barColorsDone[] = {
		4037322, 10733026, 4037322
	};

	public static final int highlightColors[] = {
		16375779, 16176095, 16176095
	};

	public static final int shadowColors[] = {
		4049562, 10740421, 4049562
	};

	public static final int altHighlightColors[] = {
		16376799, 16179155, 16179155
	};

	public static final int accentColors[] = {
		6205980, 11468650, 6205980
	};

	public static final int colorPalette[] = {
		-65536, -8421505, -1470459, -16746752, -16776961, -65281
	};

	public static final int cornerOffsets[] = {
		96, 32, 0, 64
	};

	public static final int frameColorsA[] = {
		20, 63, 107, 22, 63, 107
	};

	public static final int frameColorsB[] = {
		42, 46, 42, 88, 92, 88
	};

	public static int menuIndex = -1;

	public static boolean needsPaint;

	public static int frameCounter;

	public static int animStep;
	public static int gameState;
	public static int frameSetA[] = {
		0, 1, 2, 3, 4, 5,
		74, 29, 6, 7, 70, 64
	};

	public static int frameSetB2[] = {
		5, 22, 24, 26, 36, 63, 64
	};
	public static int frameSetC[] = {
		70, 30, 5, 29, 31, 32, 0, 7, 63, 64
	};
	public static int frameSetD2[] = {
		36, 37, 38, 39, 40, 41, 42, 70, 64
	};
	public static int frameSetE[] = {
		33, 34, 35, 63, 64
	};
	public static int frameSetF[] = {
		52, 53, 54, 63, 64
	};
	public static int currentMenu[];
    public static int cellFlags[] = new int[8];
    public static int cellValues[];
    public static int flagsA = 0;
	public static int earnedFlagsA = 0;
	public static int cellCount;
	public static int dialogueLength;
	public static int dialogueTimer;
	public static int currentScreenId;
	public static int stepCount;
    public static byte fillMode = 0;
    public static boolean dirty = false;
    public static byte levelDone[] = new byte[4];
    public static byte extraBytes[] = new byte[12];
    public static int  score = 0;
    public static byte cellDone[] = new byte[60];
    public static byte cellStars[] = new byte[60];
    public static int cellCount2 = 0;
	public static int currentCell;
	public static boolean hardMode;
	public static boolean gameWon;
	public static int lastCell = -1;

	public static int pendingRow = -1;
	public static int fromTile;
	public static int pageIndex;
	public static int cursorX;
	public static int rowEnd;
    public static byte difficulty2;
    public static int boardX;
    public static int dragStartY;
    public static int dragStartX;
    public static int dragEndX;
    public static int dragEndY;

    public static boolean finished;
    public static int animX;
	public static int animY;
	public static int penaltyTimer;
	public static int hintTimer;
	public static int comboCount;
	public static int bestCombo;
	public static boolean pendingPenalty = false;
	public static int boardWidth = 8;
	public static int boardHeight = 7;
	public static int cellLinks[] = new int[56];
	public static int cursorCol;
	public static int cursorRow;
	public static int cooldowns[] = new int[5];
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
	public static int lastInput;
	public static int comboIndex = -1;
	public static int levelIndex;
	public static int score2;
	public static int dirtyFlagA;
	public static int animPhase;
	public static boolean boardCleared;
	public static int activeOverlays = 0;

	public static int hintFromIndex;

	public static int frameTicks;
	public static int dragMarkY;
	public static int timeLimit;
    public static int energy;
    public static boolean autoCharge;
	public static int idleTicks;
	public static int repeatDelay;
	public static int heldKey;
	public static int barSlideSteps = 0;
	public static int bonusBaseTime;
	public static int coinsCollected = 0;
	public static int stringTable[][] = new int[16][56];
	public static int bonusTicks;
	public static int heldKeys;
	public static int keyState;
	public static int keyBuffer[] = new int[32];
	public static int keyBufferHead = 0;
	public static int dragStartY2 = 0;
	public static int dirtyFlag;
	public static int dirtyFlags;
	public static SpriteRenderer textRenderer;
	public static SpriteRenderer bigText;
	public static SpriteRenderer sprites[];
	public static SpriteRenderer cursorSprite;
	public static boolean confirmPending;
	public static int holdTicks;

	public static Image backgroundImage;
    public static Graphics screenGraphics;
}
