/*
 * Draws a 128-pixel-wide playfield of up to 8×7 tiles, the mode-specific HUD above it, an easing
 * cursor and an easing progress bar, all from shared static state. Tiles are painted in two
 * layers. Settled tiles are drawn once into the off-screen backgroundImage through screenGraphics.
 * Moving, animated or selected tiles are drawn each frame onto the canvas graphics after that
 * image is blitted. paintScreen drives each frame: a nonzero dirtyFlags first rebuilds the frame
 * and resets the draw caches, then each screen state picks its painter. The cellDirty, cellLinks
 * and cellX/cellY arrays pass each cell's state between the two layers from frame to frame.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends Canvas implements Runnable {
    /**
     * Icon i of the top bar is drawn at x = 128 - iconOffsets[i], so icon 0 lands at 81 and icon 4
     * at 122.
     */
    public static final int[] iconOffsets = {47, 37, 25, 14, 6};
    public static int[] colHeights = new int[8];
    public static final int[] highlightColors = {16375779, 16176095, 16176095};
    public static final int[] shadowColors = {4049562, 10740421, 4049562};
    public static final int[] altHighlightColors = {16376799, 16179155, 16179155};
    public static final int[] accentColors = {6205980, 11468650, 6205980};
    public static int menuIndex = -1;
    public static Image backgroundImage;
    public static Graphics screenGraphics;
    public static int frameCounter;
    public static int[] frameSetA = {0, 1, 2, 3, 4, 5, 74, 29, 6, 7, 70, 64};
    public static int[] frameSetB = {3, 13, 16, 15, 14, 63, 64};
    public static int[] doorTileIds = {4, 17, 18, 19, 20, 21, 63, 64};
    public static int[] frameSetB2 = {5, 22, 24, 26, 36, 63, 64};
    public static int[] frameSetC = {70, 30, 5, 29, 31, 32, 0, 7, 63, 64};
    public static int[] frameSetD = {70, 75, 76, 63, 64};
    public static int[] enemyTileIds = {36, 37, 38, 39, 40, 41, 42, 63, 64};
    public static int[] frameSetD2 = {36, 37, 38, 39, 40, 41, 42, 70, 64};
    public static int[] aboutMenu = {49, 50, 51, 63, 64};
    public static int[] creditsMenu = {46, 47, 48, 63, 64};
    public static int[] frameSetE = {33, 34, 35, 63, 64};
    public static int[] frameSetF = {52, 53, 54, 63, 64};
    public static int[] currentMenu;
    public static int[] comboCounts = new int[8];
    public static int[] cellFlags = new int[8];
    public static int cellCount;
    public static boolean hardMode;
    public static int animY;
    public static int penaltyTimer;
    public static int hintTimer;
    public static int comboCount;
    public static int[] columnX = new int[10];
    public static int[] rowY = new int[9];
    public static int boardWidth = 8;
    public static int boardHeight = 7;
    /**
     * One entry per cell with stride 8 (index = col + row * 8) whatever boardWidth is. The low
     * byte holds the tile kind, bit 0x8000 hides the cell and bit 0x1000 adds the animated
     * overlay.
     */
    public static int[] board = new int[56];
    /**
     * Read only for cells whose board value is 26, where a value from 0 to 4 selects the frame of
     * sprites[25] drawn in that cell.
     */
    public static int[] cellData = new int[56];
    /**
     * Picks the background frame in drawCellBackground: positive gives frame 0, zero gives frame
     * 4, and a negative value keeps the default frame 11.
     */
    public static byte[] cellCharges = new byte[56];
    /**
     * The board value last drawn on the live layer for a cell. A cell only counts as settled when
     * this equals the current board value, and -1 forces the cell to count as unsettled.
     */
    public static int[] cellLinks = new int[56];
    /**
     * Two-state flag per cell. A value of 2 means the tile still has to be painted, and drawCells
     * draws it on the live layer. A value of 1 means it has been baked into backgroundImage.
     */
    public static int[] cellDirty = new int[56];
    /**
     * Current pixel position of each cell's tile relative to the board origin. Where it differs
     * from columnX/rowY of the cell's slot, the tile counts as still moving.
     */
    public static int[] cellX = new int[56];
    public static int[] cellY = new int[56];
    public static int cursorCol;
    public static int cursorRow;
    public static int[] cooldowns = new int[5];
    /**
     * Caches the frame last drawn for each top-bar icon so drawIconBar only repaints changes.
     * paintScreen fills it with -1 on a full redraw so every icon is drawn again.
     */
    public static int[] lastMatchKind = new int[5];
    /**
     * In game mode 8, thresholdIndex + 1 selects the next score shown as the target. At index 14
     * (length - 2) only the bare score is shown, so the final entry is never printed.
     */
    public static int[] scoreThresholds = {0, 10, 25, 50, 100, 250, 500, 750, 1000, 1500, 2500, 3000, 5000, 7500, 10000, 99999};
    public static int boardOffsetX;
    public static int boardOffsetY;
    public static int animFrames = 6;
    public static int screenState;
    public static int gameMode;
    public static int cursorIndex;
    public static int score2;
    public static int menuTicks;
    public static int targetScore;
    public static int maxMoves;
    public static int menuBottom;
    public static int allowedMoves;
    public static int dirtyFlagA;
    public static int animPhase;
    public static int ammoCount;
    public static int bonusTimer;
    public static boolean boardCleared;
    public static int activeOverlays = 0;
    public static int hintFromIndex;
    public static int hintToIndex;
    public static boolean hintVertical = false;
    public static int energy;
    /**
     * Divisor of every energy-to-bar conversion (energy * 1000 / energyMax). It starts at 1
     * because a zero would throw ArithmeticException.
     */
    public static int energyMax = 1;
    public static int lastTile;
    public static int swapFrom;
    public static int replacementTile;
    public static boolean paused = false;
    public static int barDisplayX;
    public static int barDisplayY;
    /**
     * Number of frames left for the cursor to glide to its cell. drawCursor divides the remaining
     * distance by it, and 0 or 1 makes the cursor snap.
     */
    public static int barSlideSteps = 0;
    public static int barShownValue;
    public static int barTarget;
    /**
     * Kind-21 tiles cycle through the first animFrames entries here, advancing one entry every 4
     * frames.
     */
    public static int[] candidateIds = new int[6];
    public static int[] kindCleared = new int[6];
    public static int bestScoreRound = 0;
    public static int thresholdIndex = 0;
    public static int[][] stringTable = new int[16][56];
    public static int remainingLevels;
    public static int clearedLevels;
    public static int bestTime = -1;
    public static SpriteRenderer bigImage;
    public static boolean boardDirty;
    public static int dirtyFlag;
    public static int dirtyFlags;
    public static SpriteRenderer textRenderer;
    public static SpriteRenderer effectSheet;
    public static SpriteRenderer[] sprites;
    public static SpriteRenderer cursorSprite;
    public static SpriteRenderer ballSprite;

    /**
     * Paints every static cell background into the off-screen image. Cells with value 26 are drawn
     * only when their cellData is 0–4, using that value as a sprites[25] frame offset by 7 px to
     * the cell centre. On screen state 35, cells carrying bit 0x8000 are skipped entirely.
     */
    private static void drawBoardCells() {
        int row = 0;
        int rowTop = boardOffsetY;
        while (row < boardHeight) {
            int col = 0;
            int colX = boardOffsetX;
            while (col < boardWidth) {
                // Rows always advance by 8 entries even when boardWidth is smaller, matching the
                // fixed 56-entry arrays.
                int index = col + row * 8;
                if (board[index] == 26) {
                    if (cellData[index] >= 0 && cellData[index] < 5) {
                        drawCellBackground(screenGraphics, index, colX, rowTop);
                        sprites[25].drawSprite(screenGraphics, cellData[index], colX + 7, rowTop + 7, 0, 0, 0);
                    }
                } else if (screenState != 35 || (board[index] & 0x8000) == 0) {
                    screenGraphics.setColor(-9211021);
                    screenGraphics.drawRect(colX, rowTop, 15, 15);
                    drawCellBackground(screenGraphics, index, colX, rowTop);
                }
                col++;
                colX += 15;
            }
            row++;
            rowTop += 15;
        }
    }

    /**
     * Rebuilds the static frame in backgroundImage: centres the 15-px grid on (64, 78), places the
     * mode's title sprite and draws two divider lines. The board is then drawn either as picture
     * tiles (mode 5) or as ordinary cells. Example: width 8 and height 7 give offsets 64 - 60 = 4
     * and 78 - 52 = 26, since 105 / 2 truncates to 52.
     */
    private static void drawBoardFrame() {
        boardOffsetX = 64 - boardWidth * 15 / 2;
        boardOffsetY = 78 - boardHeight * 15 / 2;
        drawPanel(0, false);
        int titleY = 46;
        switch (gameMode) {
            case 0:
                titleY = 35;
                break;
            case 1:
                titleY = hardMode ? 55 : 71;
                break;
            case 2:
                titleY = 51;
                break;
            case 3:
                titleY = 49;
                break;
            case 4:
                titleY = 49;
                break;
            case 5:
                titleY = 46;
                break;
            case 8:
                titleY = 75;
                // In mode 8 the board is kept at or below y = 34, so the default 7-row board moves
                // down from 26 to 34.
                if (boardOffsetY < 34) {
                    boardOffsetY = 34;
                }
                break;
            default:
                break;
        }
        sprites[2].drawSprite(screenGraphics, 0, titleY, 0, 0, 0, 0);
        screenGraphics.setColor(-601386);
        screenGraphics.drawLine(0, 23, 128, 23);
        screenGraphics.drawLine(0, 139, 128, 139);
        // Mode 5 draws a picture centred behind the grid with a three-rectangle border. Cells
        // flagged 0x8000 get frame 11 of sprites[27] only when there is no picture, so with a
        // picture loaded those cells leave it visible.
        if (gameMode == 5) {
            if (bigImage != null) {
                int boardW = boardWidth * 15;
                int boardH = boardHeight * 15;
                bigImage.drawSprite(screenGraphics, 0, 64 - boardW / 2, 78 - boardH / 2, 0, 0, 0);
                screenGraphics.setColor(10371440);
                screenGraphics.drawRect(boardOffsetX - 1, boardOffsetY - 1, boardW + 1, boardH + 1);
                screenGraphics.drawRect(boardOffsetX - 2, boardOffsetY - 2, boardW + 3, boardH + 3);
                screenGraphics.setColor(16777215);
                screenGraphics.drawRect(boardOffsetX - 3, boardOffsetY - 3, boardW + 5, boardH + 5);
            }
            int row = 0;
            int rowTop = boardOffsetY;
            while (row < boardHeight) {
                int col = 0;
                int colX = boardOffsetX;
                while (col < boardWidth) {
                    int cellIcon = (board[col + row * 8] & 0x8000) != 0 ? 11 : 0;
                    if (bigImage == null || cellIcon != 11) {
                        sprites[27].drawSprite(screenGraphics, cellIcon, colX, rowTop, 0, 0, 0);
                    }
                    col++;
                    colX += 15;
                }
                row++;
                rowTop += 15;
            }
        } else {
            drawBoardCells();
        }
    }

    /**
     * Moves tiles between the live layer and backgroundImage. A settled cell (at its slot position
     * and with cellLinks equal to board) still marked 2 is baked into the image and marked 1. The
     * cursor cell is left at 2 so it keeps being drawn live. An unsettled cell marked 1 has its
     * background repainted over the baked tile and is marked 2, so drawCells draws it live again.
     */
    private static void redrawChangedCells(Graphics graphics) {
        int row = 0;
        int baseIndex = 0;
        while (row < boardHeight) {
            int col = 0;
            int index = baseIndex;
            while (col < boardWidth) {
                if (cellX[index] == columnX[col] && cellY[index] == rowY[row] && cellLinks[index] == board[index]) {
                    if (cellDirty[index] == 2) {
                        int px = boardOffsetX + columnX[col] + 7;
                        int py = boardOffsetY + rowY[row] + 7;
                        if (board[index] == 26 && cellData[index] >= 0 && cellData[index] < 5) {
                            sprites[25].drawSprite(screenGraphics, cellData[index], px, py, 0, 0, 0);
                        }
                        if (index != cursorIndex) {
                            drawTile(graphics, board[index], px, py, false);
                            cellDirty[index] = 1;
                        }
                    }
                } else if (cellDirty[index] == 1 && board[index] != 26) {
                    drawCellBackground(graphics, index, boardOffsetX + columnX[col], boardOffsetY + rowY[row]);
                    cellDirty[index] = 2;
                }
                col++;
                index++;
            }
            row++;
            baseIndex += 8;
        }
    }

    /**
     * Full repaint for screen state 17: it does what the default branch of paintScreen does but
     * skips the HUD, and it always sets boardDirty.
     */
    private static void redrawAll(Graphics graphics) {
        redrawChangedCells(screenGraphics);
        graphics.drawImage(backgroundImage, 0, 0, 0);
        drawCells(graphics);
        boardDirty = true;
        paintOverlays(graphics);
        dirtyFlags = 0;
    }

    /**
     * Entry point for one frame. A nonzero dirtyFlags rebuilds the frame and invalidates the
     * caches: lastMatchKind, menuTicks and lastTile go to -1 so the icon bar and score text are
     * redrawn. Listed screen states go to their own painters. All other states update the
     * background, blit it and draw the live tiles on top.
     */
    private static void paintScreen(Graphics graphics) {
        if (dirtyFlags != 0) {
            drawBoardFrame();
            dirtyFlag = -1;
            for (int i = 0; i < 5; i++) {
                lastMatchKind[i] = -1;
            }
        }
        if (dirtyFlags != 0) {
            menuTicks = -1;
            lastTile = -1;
        }
        switch (screenState) {
            case 8:
                paintHighScores(graphics);
                return;
            case 17:
                redrawAll(graphics);
                return;
            case 18:
                paintTitleText(graphics);
                return;
            case 20:
                drawFrame(graphics);
                return;
            case 21:
                drawActionScreen(graphics);
                return;
            case 35:
                paintBoard(graphics);
                return;
            case 36:
                paintResultScreen(graphics);
                return;
            default:
                // Order matters here. Baking and HUD drawing write into backgroundImage before it
                // is blitted. dirtyFlags is cleared only after drawHud, which reads it to decide
                // whether to redraw its static labels.
                redrawChangedCells(screenGraphics);
                drawHud();
                dirtyFlags = 0;
                graphics.drawImage(backgroundImage, 0, 0, 0);
                drawCells(graphics);
                switch (screenState) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 14:
                        boardDirty = true;
                        break;
                    default:
                        boardDirty = false;
                        break;
                }
                paintOverlays(graphics);
                return;
        }
    }

    /**
     * Draws the per-mode HUD into backgroundImage. Most modes finish by converting energy to the
     * 0–1000 bar scale and drawing the timer bar and score. Static labels are painted only while
     * dirtyFlags is nonzero, and short animations are stepped through bonusTimer, which is -1 when
     * idle.
     */
    private static void drawHud() {
        switch (gameMode) {
            case 0:
                drawIconBar(screenGraphics);
                drawScore();
                // Example: energy 30 of energyMax 120 gives barTarget 250, a quarter of the bar.
                barTarget = energy * 1000 / energyMax;
                drawTimerBar(screenGraphics);
                return;
            case 1:
                if (dirtyFlags != 0) {
                    textRenderer.setFontSize(10);
                    if (hardMode) {
                        textRenderer.drawText(screenGraphics, new StringBuffer().append(getString(105)).append("$").append(targetScore).toString(), 1, 23, 36);
                    } else {
                        textRenderer.drawText(screenGraphics, new StringBuffer().append(getString(106)).append("$").append(bestScoreRound).toString(), 1, 23, 36);
                    }
                }
                if (energy > energyMax) {
                    energy = energyMax;
                }
                barTarget = energy * 1000 / energyMax;
                drawTimerBar(screenGraphics);
                drawScore();
                return;
            case 2:
                {
                    textRenderer.setFontSize(10);
                    if (dirtyFlags != 0) {
                        textRenderer.drawText(screenGraphics, getString(110), 127, 23, 40);
                    }
                    // On a full redraw, an idle bonusTimer is set to 0 so the last frame of the
                    // counter animation is painted once to restore the area.
                    if (dirtyFlags != 0 && bonusTimer < 0) {
                        bonusTimer = 0;
                    }
                    int drawn = 0;
                    if (bonusTimer >= 0) {
                        drawn = 1;
                        drawClipped(109, 0, 19, 15);
                        // The frame index is frameCount - 1 - bonusTimer, so the countdown of
                        // bonusTimer plays the animation forwards and ends on its last frame.
                        sprites[27].drawSpriteAlt(screenGraphics, 1, sprites[27].getFrameCount(1) - 1 - bonusTimer, 111, 0, 0, 0, 0);
                        bonusTimer--;
                    }
                    if (menuBottom != maxMoves || drawn != 0) {
                        // menuBottom catches up with maxMoves one step per finished animation.
                        // Each step restarts the animation, and the counter shows allowedMoves -
                        // menuBottom.
                        if (menuBottom < maxMoves && bonusTimer == -1) {
                            menuBottom++;
                            bonusTimer = sprites[27].getFrameCount(1) - 1;
                        }
                        effectSheet.drawText(screenGraphics, Integer.toString(allowedMoves - menuBottom), 118, 7, 3);
                    }
                    barTarget = energy * 1000 / energyMax;
                    drawTimerBar(screenGraphics);
                    drawScore();
                    return;
                }
            case 3:
                textRenderer.setFontSize(10);
                if (dirtyFlags != 0 && bonusTimer < 0) {
                    bonusTimer = 0;
                }
                if (bonusTimer >= 0) {
                    sprites[27].drawSprite(screenGraphics, 0, 111, 0, 0, 0, 0);
                    sprites[31 + dirtyFlagA].drawSpriteAlt(screenGraphics, 1, bonusTimer, 118, 7, 0, 0, 0);
                    bonusTimer--;
                }
                if (ammoCount != kindCleared[dirtyFlagA] || dirtyFlags != 0) {
                    // The counter climbs by one on even frames only, stopping at the smaller of
                    // kindCleared[dirtyFlagA] and animPhase. Each step replays that tile's
                    // animation if none is running.
                    if (ammoCount < kindCleared[dirtyFlagA] && ammoCount < animPhase && frameCounter % 2 == 0) {
                        ammoCount++;
                        if (bonusTimer == -1) {
                            bonusTimer = sprites[31 + dirtyFlagA].getFrameCount(1) - 1;
                        }
                    }
                    drawClipped(102, 15, 25, 8);
                    textRenderer.drawText(screenGraphics, new StringBuffer().append(ammoCount).append("/").append(animPhase).toString(), 127, 23, 40);
                }
                barTarget = energy * 1000 / energyMax;
                drawTimerBar(screenGraphics);
                drawScore();
                return;
            case 4:
                if (dirtyFlags != 0) {
                    paintUndoButtons(screenGraphics);
                    return;
                }
                break;
            case 5:
                if (dirtyFlags != 0 && !hardMode) {
                    sprites[10].setFontSize(0);
                    sprites[10].drawSprite(screenGraphics, 1, 10, 8, 0, 0, 0);
                    textRenderer.setFontSize(2);
                    textRenderer.drawText(screenGraphics, formatTime(bestTime, false), 6 + sprites[10].frameOffsets[0], 8, 6);
                }
                drawClipped(96, 15, 32, 8);
                textRenderer.setFontSize(10);
                textRenderer.drawText(screenGraphics, new StringBuffer().append(clearedLevels).append("/").append(remainingLevels + clearedLevels).toString(), 126, 20, 10);
                drawClock(screenGraphics);
                break;
            case 8:
                // The score text is repainted only when score2 differs from the cached menuTicks.
                // paintScreen resets menuTicks to -1 on a full redraw to force a repaint.
                if (menuTicks != score2) {
                    menuTicks = score2;
                    drawClipped(0, 0, 75, 24);
                    textRenderer.setFontSize(10);
                    if (thresholdIndex == scoreThresholds.length - 2) {
                        textRenderer.drawText(screenGraphics, Integer.toString(score2), 1, 14, 36);
                    } else {
                        textRenderer.drawText(screenGraphics, new StringBuffer().append(score2).append("/").append(scoreThresholds[thresholdIndex + 1]).toString(), 1, 14, 36);
                    }
                    textRenderer.drawText(screenGraphics, new StringBuffer().append(getString(103)).append(getString(243 + thresholdIndex)).toString(), 1, 20, 6);
                }
                drawScoreBar(screenGraphics);
                return;
            default:
                break;
        }
    }

    /**
     * Draws one tile centred on (x, y) unless it is 26 or hidden by 0x8000. Kinds 0–5 use
     * sprites[31 + kind]: frame 0, or animation 1 when selected. Kinds 128–133 use frame 1 of the
     * matching sprite. Kind 25 draws nothing, and any other kind is shown as a red 22-px box with
     * its number.
     */
    private static void drawTile(Graphics graphics, int tile, int x, int y, boolean selected) {
        if (tile != 26 && (tile & 0x8000) == 0) {
            int kind = tile & 0xff;
            // On screen state 14, tiles of kind swapFrom show replacementTile for 2 frames out of
            // every 4, so they blink between the two kinds.
            if (screenState == 14 && kind == swapFrom && frameCounter % 4 < 2) {
                kind = replacementTile;
            }
            if (kind == 21) {
                // Example: with animFrames 6, frameCounter 37 gives 37 / 4 = 9 and 9 % 6 = 3, so
                // candidateIds[3] is drawn.
                kind = candidateIds[frameCounter / 4 % animFrames];
            }
            if (kind >= 0 && kind < 6) {
                if (selected) {
                    sprites[31 + kind].drawSpriteAlt(graphics, 1, frameCounter % 12, x, y, 0, 0, 0);
                    return;
                }
                sprites[31 + kind].drawSprite(graphics, 0, x, y, 0, 0, 0);
                return;
            }
            if (kind >= 128 && kind < 134) {
                kind -= 128;
                sprites[31 + kind].drawSprite(graphics, 1, x, y, 0, 0, 0);
                return;
            }
            if (kind != 25) {
                graphics.setColor(16711680);
                graphics.fillRect(x - 11, y - 11, 22, 22);
                textRenderer.drawText(graphics, new StringBuffer().append("").append(kind).toString(), x, y, 3);
            }
            return;
        }
    }

    /**
     * Adds the animated extras drawn over a tile. Kinds 0–5 flagged 0x1000 loop sprites[24] over
     * 10 frames, and kinds 128–133 loop ballSprite set 2 over 6 frames, shifted 4 px up and left.
     */
    private static void drawTileOverlay(Graphics graphics, int tile, int x, int y) {
        if (tile != 26 && (tile & 0x8000) == 0) {
            int kind;
            if ((kind = tile & 0xff) >= 0 && kind < 6) {
                if ((tile & 0x1000) != 0) {
                    sprites[24].drawSpriteAlt(graphics, 0, frameCounter % 10, x, y, 0, 0, 0);
                    return;
                }
            } else if (kind >= 128 && kind < 134) {
                ballSprite.drawSpriteAlt(graphics, 2, frameCounter % 6, x - 4, y - 4, 0, 0, 0);
            }
            return;
        }
    }

    /**
     * Chooses the cell's base frame in sprites[27]. It defaults to 11 and is overridden by
     * cellCharges, except for value-26 cells with cellData 0–4, which always keep frame 11.
     */
    private static void drawCellBackground(Graphics graphics, int index, int x, int y) {
        int icon = 11;
        if (board[index] != 26 || cellData[index] < 0 || cellData[index] >= 5) {
            if (cellCharges[index] > 0) {
                icon = 0;
            } else if (cellCharges[index] == 0) {
                icon = 4;
            }
        }
        sprites[27].drawSprite(graphics, icon, x, y, 0, 0, 0);
    }

    /**
     * Draws the live layer onto the canvas, clipped to the board rectangle. Each tile sits at its
     * current cellX/cellY, so moving tiles appear between slots. Tiles are drawn when marked 2,
     * when under the cursor on screen state 1, or while blinking on state 14. Overlays are drawn
     * for every cell. Drawing a tile records its value in cellLinks.
     */
    private static void drawCells(Graphics graphics) {
        if (paused) {
            return;
        }
        graphics.setClip(boardOffsetX, boardOffsetY, boardWidth * 15, boardHeight * 15);
        int cursorIdx = cursorCol + cursorRow * 8;
        int row = 0;
        int baseIndex = 0;
        while (row < boardHeight) {
            int col = 0;
            int index = baseIndex;
            while (col < boardWidth) {
                int px = boardOffsetX + cellX[index] + 7;
                int py = boardOffsetY + cellY[index] + 7;
                int flag = 0;
                if (board[index] == 21) {
                    // Kind-21 and blinking tiles get cellLinks -1 so redrawChangedCells never
                    // treats them as settled. They keep passing between the baked and live layers,
                    // so their changing frame is repainted.
                    cellLinks[index] = -1;
                }
                if (screenState == 14 && (board[index] & 0xff) == swapFrom && frameCounter % 4 < 2) {
                    cellLinks[index] = -1;
                    flag = 1;
                }
                boolean isCursor = index == cursorIdx && screenState == 1;
                if (cellDirty[index] == 2 || isCursor) {
                    flag = 1;
                }
                if (flag != 0) {
                    drawTile(graphics, board[index], px, py, isCursor);
                    cellLinks[index] = board[index];
                }
                drawTileOverlay(graphics, board[index], px, py);
                col++;
                index++;
            }
            row++;
            baseIndex += 8;
        }
        // Wobble the two hinted tiles towards each other
        if (activeOverlays > 0) {
            int step;
            // activeOverlays & 7 from 0 to 7 gives steps 0, 2, 4, 6, 8, 6, 4, 2: a triangle wave
            // of up to 8 px. The two tiles are shifted by it in opposite directions, along x when
            // hintVertical is set and along y otherwise.
            if ((step = (activeOverlays & 7) << 1) > 8) {
                step = 16 - step;
            }
            int x1 = boardOffsetX + cellX[hintFromIndex];
            int y1 = boardOffsetY + cellY[hintFromIndex];
            int x2 = boardOffsetX + cellX[hintToIndex];
            int y2 = boardOffsetY + cellY[hintToIndex];
            // Both hinted cells have their background repainted first so the shifted tiles are not
            // drawn over copies of themselves at the original position.
            drawCellBackground(graphics, hintFromIndex, x1, y1);
            drawCellBackground(graphics, hintToIndex, x2, y2);
            if (hintVertical) {
                x1 += step;
                x2 -= step;
            } else {
                y1 += step;
                y2 -= step;
            }
            x1 += 7;
            x2 += 7;
            y1 += 7;
            y2 += 7;
            drawTile(graphics, board[hintFromIndex], x1, y1, false);
            drawTileOverlay(graphics, board[hintFromIndex], x1, y1);
            drawTile(graphics, board[hintToIndex], x2, y2, false);
            drawTileOverlay(graphics, board[hintToIndex], x2, y2);
        }
        // Restores the full 128×149 clip so later painting is not confined to the board.
        graphics.setClip(0, 0, 128, 149);
    }

    /**
     * Updates the five icons at the top, each using frame i or frame i + 5 from sprites[25].
     * Normally frame i means cooldowns[i] is 1. While boardCleared is set, each icon shows frame i
     * + 5 for 2 frames out of every 5, staggered by its index.
     */
    private static void drawIconBar(Graphics graphics) {
        for (int i = 0; i < 5; i++) {
            int state;
            if (boardCleared) {
                // Java's % keeps the sign, so when frameCounter < i the remainder is negative and
                // the icon stays on frame i.
                if ((frameCounter - i) % 5 != 0 && (frameCounter - i) % 5 != 1) {
                    state = i;
                } else {
                    state = i + 5;
                }
            } else if (cooldowns[i] == 1) {
                state = i;
            } else {
                state = i + 5;
            }
            if (state != lastMatchKind[i]) {
                lastMatchKind[i] = state;
                int x = 128 - iconOffsets[i];
                sprites[25].drawSprite(graphics, state, x, 8, 0, 0, 0);
            }
        }
    }

    /**
     * Moves the cursor and snaps its shown position straight to the new cell. Setting
     * barSlideSteps to 0 means drawCursor makes no gliding step.
     */
    private static void setFocus(int column, int row) {
        cursorCol = column;
        cursorRow = row;
        barDisplayX = columnX[cursorCol] + 7;
        barDisplayY = rowY[cursorRow] + 7;
        barSlideSteps = 0;
    }

    /**
     * Glides the shown cursor position towards the cursor's cell and draws a cursor style that
     * depends on mode and state. Example: a distance of 30 with barSlideSteps 3 moves 30/3 = 10,
     * then 20/2 = 10, then the final 10 once steps reach 1, arriving exactly on the third frame.
     */
    private static void drawCursor(Graphics graphics) {
        int targetX = columnX[cursorCol] + 7;
        int targetY = rowY[cursorRow] + 7;
        int dx = targetX - barDisplayX;
        int dy = targetY - barDisplayY;
        if (barSlideSteps > 1) {
            dx /= barSlideSteps;
            dy /= barSlideSteps;
        }
        barDisplayX += dx;
        barDisplayY += dy;
        if (barSlideSteps > 0) {
            barSlideSteps--;
        }
        int drawX = boardOffsetX + barDisplayX;
        int drawY = boardOffsetY + barDisplayY;
        int index = cursorCol + cursorRow * 8;
        if (gameMode == 5) {
            cursorSprite.drawSpriteAlt(graphics, 0, frameCounter / 2 % 4, drawX, drawY, 0, 0, 0);
        } else if (screenState == 0) {
            int tile;
            int kind;
            // The tile under the cursor plays its animation only on screen state 0, when it is
            // kind 0–5, the game is not paused and the cursor has fully arrived at the cell. It is
            // skipped while that cell is one of the two wobbling hint tiles. The arrival test uses
            // cursorCol * 15 + 7, matching columnX only while slots are 15 px apart.
            if ((kind = (tile = board[index]) & 0xff) >= 0 && kind < 6 && !paused && barDisplayX == cursorCol * 15 + 7 && barDisplayY == cursorRow * 15 + 7
                    && (activeOverlays <= 0 || hintFromIndex != index && hintToIndex != index)) {
                sprites[31 + kind].drawSpriteAlt(graphics, 2, frameCounter / 2 % 4, drawX, drawY, 0, 0, 0);
            }
            cursorSprite.drawSpriteAlt(graphics, 0, frameCounter / 2 % 4, drawX, drawY, 0, 0, 0);
        } else if (screenState == 1) {
            cursorSprite.drawSpriteAlt(graphics, 1, frameCounter % 4, drawX - 7, drawY - 7, 0, 0, 0);
        } else {
            cursorSprite.drawSprite(graphics, 10, drawX, drawY, 0, 0, 0);
        }
        drawTileOverlay(graphics, board[index], boardOffsetX + targetX, boardOffsetY + targetY);
    }

    /**
     * Draws a 112-px, three-line progress bar whose shown value (0–1000) eases towards barTarget
     * by 10 per frame. Left of the shown value is drawn in shadowColors and the rest in
     * altHighlightColors. The span between shown and target is drawn in accentColors while the two
     * differ. The outline is painted only on a full redraw.
     */
    private static void drawScoreBar(Graphics graphics) {
        if (barTarget > 1000) {
            barTarget = 1000;
        }
        // Move the shown value towards the target by 10 per frame
        if (barShownValue < barTarget) {
            barShownValue += 10;
            if (barShownValue > barTarget) {
                barShownValue = barTarget;
            }
        }
        if (barShownValue > barTarget) {
            barShownValue -= 10;
            if (barShownValue < barTarget) {
                barShownValue = barTarget;
            }
        }
        if (dirtyFlags != 0) {
            graphics.setColor(-601386);
            graphics.fillRect(0, 24, 128, 10);
            graphics.setColor(-3507337);
            graphics.drawLine(7, 25, 120, 25);
            graphics.drawLine(7, 31, 120, 31);
            graphics.drawLine(6, 26, 6, 30);
            graphics.drawLine(121, 26, 121, 30);
        }
        int filled;
        // Example: a shown value of 500 gives 500 * 112 / 1000 = 56, so x 8 to 63 is filled and 64
        // to 119 is left empty.
        if ((filled = barShownValue * 112 / 1000) > 0) {
            for (int i = 0; i < 3; i++) {
                graphics.setColor(shadowColors[i]);
                graphics.drawLine(8, 27 + i, 7 + filled, 27 + i);
            }
        }
        if (filled < 112) {
            for (int i = 0; i < 3; i++) {
                graphics.setColor(altHighlightColors[i]);
                graphics.drawLine(8 + filled, 27 + i, 119, 27 + i);
            }
        }
        if (barShownValue != barTarget) {
            int targetFill;
            // barTarget was clamped to 1000 above, so this cap does not change the result for
            // targets up to 1000.
            if ((targetFill = barTarget * 112 / 1000) > 112) {
                targetFill = 112;
            }
            for (int i = 0; i < 3; i++) {
                graphics.setColor(accentColors[i]);
                graphics.drawLine(8 + filled, 27 + i, 7 + targetFill, 27 + i);
            }
        }
    }
}
