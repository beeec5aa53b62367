/*
 * Runs the board logic and part of the screen drawing for a tile-matching game on an 8-by-7 grid
 * held in cellTypes, indexed col + row * 8. moveTile swaps neighbours, computePossibleMoves
 * trial-swaps every adjacent pair to count moves and flag swappable edges, and scanMatches with
 * checkMatchAt and markRunsAt records each run of three or more into the cellIndices, cellShapes
 * and cellWidths lists. dropColumn pulls tiles down past gaps and blockers and, outside game modes
 * 4 and 6, refills from above. advanceTileAnimation or settleTileAnimation then move each cell's
 * pixel offsets towards its target after a per-cell delay. The HUD helpers redraw the progress
 * bar, timer and score when their values change, restoring background through a temporary clip,
 * and dirtyFlags and backgroundDirty force full repaints; all shared state is in static fields.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Cell value for an immovable blocker. isBlocker compares the whole value, while isSwappable
     * compares only the low byte.
     */
    private static final int TILE_BLOCK = 0x1A;
    /**
     * Cell value for an empty cell. dropColumn fills gaps with it, and match tests never start a
     * run on it.
     */
    private static final int TILE_EMPTY = 25;
    /**
     * Key mask tested against pressedKeys in handleInputFlags; any matching bit leaves the screen.
     */
    private static final int MSG_ENTER_FLAGS = 0x14020;

    /**
     * Bar geometry: fill starts at x 16, spans 152 pixels and is centred on y 192, so the coloured
     * rows are y 191 to 193.
     */
    private static final int BAR_LEFT = 16;
    private static final int BAR_WIDTH = 152;
    private static final int BAR_BOT = 192;
    private static final int FADE_Y = 20;
    private static final int SCORE_Y = 3;

    /**
     * Pixel pitch of one board cell; offsets, swaps and drops all move in steps of this size.
     */
    private static final int TILE_PX = 22;

    public static int[] sync = new int[8];
    public static int[] syncCopy = new int[8];

    /**
     * Three colours, one per pixel row of the bar, for the filled part up to barPosition.
     */
    public static final int[] isize_open = {
        4037322, 10733026, 4037322
    };

    /**
     * Row colours for the unfilled part of the bar to the right of barPosition.
     */
    public static final int[] isize_off = {
        16375779, 16176095, 16176095
    };

    /**
     * Row colours for the gap between barPosition and barTargetValue, drawn only while the bar is
     * rising.
     */
    public static final int[] isize_knob = {
        6167730, 11430655, 6167730
    };

    public static final int[] isize_pill = {
        4049562, 10740421, 4049562
    };

    /**
     * Off-screen buffer; drawClipRegion, drawScore and drawFlash paint into screenGraphics and
     * drawFlash blits this image to the display.
     */
    public static Image screenImage;
    public static Graphics screenGraphics;

    public static int frameCounter;
    public static int actionLock;
    public static int menuCount;

    public static int[] altLevelMenuIds = {
        36, 37, 38, 39, 40, 41, 42, 70, 64
    };

    public static int[] helpMenu = {
        49, 50, 51, 63, 64
    };

    public static int[] creditsMenu = {
        21, 44, 45, 63, 64
    };

    public static int itemsCount;
    public static byte[] itemYOffsets = new byte[20];
    public static byte itemSpacing = 0;
    public static int clearGraphics = 0;

    public static final String[] languageCodes = {
        "en", "fr", "es", "de", "it", "pt"
    };

    public static Image backgroundImage;
    public static Image foregroundImage;

    public static byte clearedMask2 = 0;
    public static boolean compactLayout;
    public static boolean isTimedMode;
    public static int bestScore;
    public static int bestScore2;

    /**
     * Cell indexing always uses a row stride of 8, and several loops use the literals 8 and 7, so
     * these must stay at 8 and 7.
     */
    public static int boardCols = 8;
    public static int boardRows = 7;

    /**
     * Cell contents. The low byte is the kind: 0 to 5 are plain pieces counted in kindCounts, 21
     * and anything with bit 0x80 never start a match, 25 is empty and 26 blocks.
     */
    public static int[] cellTypes = new int[56];
    /**
     * Scratch marks for one checkMatchAt call: bit 1 is set on every cell of a run found from the
     * start cell.
     */
    public static int[] cardAnswers = new int[56];
    /**
     * Sum of cardAnswers over all start cells in scanMatches; a cell covered by runs from two
     * start cells ends up at 2.
     */
    public static int[] cellMarks = new int[56];
    /**
     * Per-cell delay in animation calls; while above zero the cell is counted down and not moved.
     */
    public static int[] cardStates = new int[56];

    public static int cursorCol;
    /**
     * Current pixel position of each cell's tile; dropColumn sets x to col * 22 and y to row * 22
     * at rest.
     */
    public static int[] cellOffsetX = new int[56];
    public static int[] cellOffsetY = new int[56];

    /**
     * Rest position each offset is animated towards.
     */
    public static int[] tileTargetX = new int[56];
    public static int[] tileTargetY = new int[56];

    public static int cursorCol2;
    public static int cursorRow;
    public static int boardOriginY;

    public static int cycleLength = 6;
    public static int menuState;
    public static int stateTicks;
    public static int lockedColumn;
    public static int gameMode;

    /**
     * Runs found by the last checkMatchAt call. Since a horizontal run marks the start cell and so
     * skips the vertical test, this is 0 or 1 per call.
     */
    public static int mapWidth;
    public static int lastTurn;

    /**
     * Parallel run lists filled by markRunsAt at slot currentMap: first cell index, shape 2 for
     * horizontal or 4 for vertical, and length.
     */
    public static int[] cellWidths = new int[32];
    public static int[] cellIndices = new int[32];
    public static byte[] cellShapes = new byte[32];
    /**
     * Next free slot in the run lists while scanMatches is active; -1 turns recording off.
     */
    public static int currentMap = -1;
    public static int difficulty;
    public static int displayScore;
    /**
     * Score value last drawn by drawScore, used to skip redraws and to size the area to clear.
     */
    public static int lastSelectedRow;
    public static int matchCount;
    public static int hintCount;

    public static boolean allReady;
    /**
     * Bits set by computePossibleMoves on cells that can be swapped into a match: 1 left partner,
     * 2 right partner, 4 upper partner, 8 lower partner.
     */
    public static int[] edgeFlags = new int[56];

    public static boolean eventRunning = false;

    /**
     * Move count from computePossibleMoves; each matching swap adds 2, one for each cell of the
     * pair.
     */
    public static int animCounter = 0;

    public static int energy;
    /**
     * Timer value last drawn by drawFade; the redraw is skipped while energy equals it.
     */
    public static int lastDrawnSeconds;

    /**
     * Shown bar value that steps by 10 per frame towards barTargetValue, both on a 0 to 1000
     * scale.
     */
    public static int barPosition;
    public static int barTargetValue;
    /**
     * Latch so the low-bar sound plays only once until the target climbs back to 142.
     */
    public static boolean helpOpen = false;

    public static boolean flashOn;
    public static int lastBarTarget;
    /**
     * Bar value and target from the previous frame; with flashOn they detect changes that need a
     * redraw.
     */
    public static int holdTicks;
    public static int repeatTicks;

    public static boolean isSoundOn = false;

    public static int animFrame2;
    /**
     * Intro animation records read by drawIntroFrame; animFrame2 is the current record number.
     */
    public static byte[] animData;

    /**
     * Number of cells holding each plain kind 0 to 5, kept in step by setPosition.
     */
    public static int[] kindCounts = new int[6];

    public static int[][] boardHistory = new int[16][56];

    public static Sprite cachedLevel;
    public static int bonusTicks = 0;

    public static int pressedKeys;
    /**
     * Non-zero means the buffered screen must be blitted again; -1 sets every bit.
     */
    public static int backgroundDirty;
    /**
     * Bit 2 forces the progress bar to repaint; any non-zero value makes drawFlash rebuild the
     * buffer.
     */
    public static int dirtyFlags;

    public static Sprite smallFont;
    public static Sprite numberRenderer;
    public static Sprite largeFont;

    public static Sprite[] sprites;

    /**
     * Draws the bottom progress bar, repainting the frame only when it is dirty or its colour
     * changes, and the fill only when the value or target changes.
     */
    private static void drawProgressBar2(Graphics graphics) {
        boolean blink = false;

        // Below 142 of 1000 (21 pixels of fill) the frame warns: red for 3 of every 6 frames, or
        // steadily red when allReady is set or menuState is 6 or 7.
        if (barTargetValue < 142) {
            if (frameCounter % 6 < 3 || allReady || menuState == 7 || menuState == 6) {
                blink = true;
            }

            // The warning sound plays once when the bar drops low with no music running; helpOpen
            // holds it off until the target reaches 142 again.
            if ((!allReady) && (menuState != 7) && (!isMusicPlaying()) && (!helpOpen)) {
                helpOpen = true;
                playSound(-1);
            }
        } else {
            helpOpen = false;
        }

        // The target is clamped after the warning test, so a value over 1000 still counts as high
        // there.
        if (barTargetValue > 1000) {
            barTargetValue = 1000;
        }

        // The shown value moves towards the target by 10 per frame
        if (barPosition < barTargetValue) {
            barPosition += 10;

            if (barPosition > barTargetValue) {
                barPosition = barTargetValue;
            }
        }

        if (barPosition > barTargetValue) {
            barPosition -= 10;

            if (barPosition < barTargetValue) {
                barPosition = barTargetValue;
            }
        }

        // A change of frame colour also sets bit 2, so the fill below is redrawn over the fresh
        // frame.
        if (((dirtyFlags & 0x2) != 0) || (blink != flashOn)) {
            dirtyFlags |= 2;

            if (blink) {
                graphics.setColor(0xFF0000);
                graphics.fillRect(0, 187, 176, 11);
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(BAR_LEFT - 1, 190, 154, 5);
            } else {
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 187, 176, 11);
            }

            sprites[28].draw(graphics, 3, BAR_LEFT, BAR_BOT, 0, 0, 0);
            graphics.setColor(0xCA7B77);
            graphics.drawLine(BAR_LEFT - 1, BAR_BOT - 3, BAR_LEFT + BAR_WIDTH, BAR_BOT - 3);
            graphics.drawLine(BAR_LEFT - 1, BAR_BOT + 3, BAR_LEFT + BAR_WIDTH, BAR_BOT + 3);
            graphics.drawLine(BAR_LEFT - 2, BAR_BOT - 2, BAR_LEFT - 2, BAR_BOT + 2);
            graphics.drawLine(BAR_LEFT + BAR_WIDTH + 1, BAR_BOT - 2, BAR_LEFT + BAR_WIDTH + 1, BAR_BOT + 2);
        }

        // Bit 2 stays set for the rest of this call and is not cleared here, so every later frame
        // repaints the fill until another part of the code clears it.
        if ((holdTicks != barPosition) || (barTargetValue != lastBarTarget)) {
            dirtyFlags |= 2;
        }

        if ((dirtyFlags & 2) != 0) {
            int filled;
            // Fill width scales 0 to 1000 onto 152 pixels; for example barPosition 500 gives 500 *
            // 152 / 1000 = 76 pixels.
            if ((filled = barPosition * 152 / 1000) > 0) {
                for (int i = 0; i < 3; i++) {
                    graphics.setColor(isize_open[i]);
                    graphics.drawLine(BAR_LEFT, 191 + i, BAR_LEFT - 1 + filled, 191 + i);
                }
            }

            if (filled < BAR_WIDTH) {
                for (int i = 0; i < 3; i++) {
                    graphics.setColor(isize_off[i]);
                    graphics.drawLine(BAR_LEFT + filled, 191 + i, BAR_LEFT + BAR_WIDTH - 1, 191 + i);
                }
            }

            // While rising, the span from the shown value to the target is painted in the knob
            // colours over the unfilled part; target2 is capped at the bar width.
            if (barPosition < barTargetValue) {
                int target2;
                if ((target2 = barTargetValue * 152 / 1000) > BAR_WIDTH) {
                    target2 = BAR_WIDTH;
                }

                for (int j = 0; j < 3; j++) {
                    graphics.setColor(isize_knob[j]);
                    graphics.drawLine(BAR_LEFT + filled, 191 + j, BAR_LEFT - 1 + target2, 191 + j);
                }
            }
        }

        // Remember this frame's values so the next call redraws only on change.
        holdTicks = barPosition;
        lastBarTarget = barTargetValue;
        flashOn = blink;
    }

    /**
     * Draws energy as minutes and zero-padded seconds, for example 125 becomes 2, a colon and 05,
     * and skips all work when the value is unchanged.
     */
    private static void drawFade(Graphics graphics) {
        if (energy == lastDrawnSeconds) {
            return;
        }

        lastDrawnSeconds = energy;

        int minutes = energy / 60;
        int seconds = energy % 60;
        // Clears the old text by repainting background over a strip repeatTicks wide and 11 high.
        drawClipRegion(0, FADE_Y, repeatTicks, 11);
        smallFont.setFontSize(10);
        smallFont.drawText(graphics, Integer.toString(minutes), 19, FADE_Y + 6, 10);
        smallFont.drawText(graphics, ":", 20, FADE_Y + 6, 3);

        String prefix = "";

        if (seconds < 10) {
            prefix = prefix + "0";
        }

        String text = prefix + Integer.toString(seconds);
        smallFont.drawText(graphics, text, 21, FADE_Y + 6, 6);
    }

    /**
     * Repaints background sprite 1 inside one rectangle of the buffer, then restores the previous
     * clip so later drawing is not confined to it.
     */
    private static void drawClipRegion(int x, int y, int width, int height) {
        int clipX = screenGraphics.getClipX();
        int clipY = screenGraphics.getClipY();
        int clipWidth = screenGraphics.getClipWidth();
        int clipHeight = screenGraphics.getClipHeight();
        screenGraphics.setClip(x, y, width, height);
        sprites[1].draw(screenGraphics, 0, 0, 0, 0, 0, 0);
        screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Redraws the score on the buffer only when it changed, clearing exactly the width of the old
     * text so a shorter new value leaves no digits behind.
     */
    private static void drawScore() {
        if (displayScore == lastSelectedRow) {
            return;
        }

        numberRenderer.setFontSize(0);
        // Measure the previously drawn score to clear only its area
        numberRenderer.setText(new StringBuffer().append("$").append(lastSelectedRow).toString());
        // Clears a 17-pixel-high strip from y 3, as wide as the measured old text.
        drawClipRegion(1, SCORE_Y, Sprite.lastWidth, 17);
        numberRenderer.drawText(screenGraphics, new StringBuffer().append("$").append(displayScore).toString(), 1, SCORE_Y + 8, 6);
        lastSelectedRow = displayScore;
    }

    /**
     * Finds every run of three or more on the board, adding the runs to matchCount and their cells
     * to hintCount, and records each run into the run lists.
     */
    private static void scanMatches() {
        for (int k = 0; k < 56; k++) {
            cellMarks[k] = 0;
        }

        matchCount = 0;
        hintCount = 0;
        // Setting currentMap to 0 switches on run recording in markRunsAt for this scan only.
        currentMap = 0;

        int row = 0;
        int index = 0;

        while (row < boardRows) {
            int col = 0;
            int cell = index;

            while (col < boardCols) {
                // Cells already covered by an earlier run are not used as start cells, so a run is
                // not found twice from its own members.
                if ((cellMarks[cell] == 0) && (checkMatchAt(col, row))) {
                    matchCount += mapWidth;
                    hintCount += lastTurn;

                    // cardAnswers was refilled by checkMatchAt for this start cell; adding it
                    // marks that run's cells.
                    for (int k = 0; k < 56; k++) {
                        cellMarks[k] += cardAnswers[k];
                    }
                }

                col++;
                cell++;
            }

            row++;
            index += 8;
        }

        // Recording is switched off again so other callers of markRunsAt do not write to the
        // lists.
        currentMap = -1;
    }

    /**
     * Moves every tile by a fixed step towards its target, or counts down its delay, and returns
     * true while any tile still has to move.
     */
    private static boolean advanceTileAnimation(int step) {
        boolean moving = false;

        int row = 0;
        int index = 0;

        while (row < boardRows) {
            int col = 0;
            int cell = index;

            while (col < boardCols) {
                // A delayed cell neither moves nor snaps this call; it only counts towards the
                // result.
                if (cardStates[cell] > 0) {
                    cardStates[cell]--;
                    moving = true;
                } else {
                    int x = cellOffsetX[cell];
                    int targetX = tileTargetX[cell];

                    if (x != targetX) {
                        // Within one step the tile snaps to its target without marking movement;
                        // for example step 6 from x 10 to 0 goes 10, 4, then snaps to 0.
                        if (Math.abs(x - targetX) < step) {
                            cellOffsetX[cell] = targetX;
                        } else {
                            moving = true;

                            if (x < targetX) {
                                cellOffsetX[cell] += step;
                            } else {
                                cellOffsetX[cell] -= step;
                            }
                        }
                    }

                    int y = cellOffsetY[cell];
                    int targetY = tileTargetY[cell];

                    if (y != targetY) {
                        if (Math.abs(y - targetY) < step) {
                            cellOffsetY[cell] = targetY;
                        } else {
                            moving = true;

                            if (y < targetY) {
                                cellOffsetY[cell] += step;
                            } else {
                                cellOffsetY[cell] -= step;
                            }
                        }
                    }
                }

                col++;
                cell++;
            }

            row++;
            index += 8;
        }

        return moving;
    }

    /**
     * Eases tiles by halving the remaining distance each call instead of stepping, with the same
     * delay handling and result as advanceTileAnimation.
     */
    private static boolean settleTileAnimation(int step) {
        boolean moving = false;

        int row = 0;
        int index = 0;

        while (row < boardRows) {
            int col = 0;
            int cell = index;

            while (col < boardCols) {
                if (cardStates[cell] > 0) {
                    cardStates[cell]--;
                    moving = true;
                } else {
                    int x = cellOffsetX[cell];
                    int targetX = tileTargetX[cell];

                    if (x != targetX) {
                        // Once closer than step, x is set to the target so the average below lands
                        // exactly on it; for example 40 towards 0 with step 4 goes 20, 10, 5, 2,
                        // 0.
                        if (Math.abs(x - targetX) < step) {
                            x = targetX;
                        } else {
                            moving = true;
                        }

                        cellOffsetX[cell] = (x + targetX) / 2;
                    }

                    int y = cellOffsetY[cell];
                    int targetY = tileTargetY[cell];

                    if (y != targetY) {
                        if (Math.abs(y - targetY) < step) {
                            y = targetY;
                        } else {
                            moving = true;
                        }

                        cellOffsetY[cell] = (y + targetY) / 2;
                    }
                }

                col++;
                cell++;
            }

            row++;
            index += 8;
        }

        return moving;
    }

    /**
     * dropColumn only acts when its first argument is 4, so lockedColumn is set to 4 before being
     * passed as the mode for all 8 columns.
     */
    private static void resetLockedColumn() {
        lockedColumn = 4;

        for (int col = 0; col < 8; col++) {
            dropColumn(lockedColumn, col, 6, true);
        }
    }

    /**
     * Swaps the tile at (col, row) with its neighbour in direction 1 left, 2 right, 3 up or 4
     * down, returning false at the edge or when the neighbour's low byte is a blocker.
     */
    private static boolean moveTile(int direction, int col, int row, boolean animate) {
        int index = col + row * 8;
        int kind = cellTypes[index];

        switch (direction) {
            case 1:
                if (col == 0) {
                    return false;
                }

                int other = index - 1;

                // Only the neighbour is tested; the tile at (col, row) itself can be of any kind.
                if (!isSwappable(cellTypes[other])) {
                    return false;
                }

                cellTypes[index] = cellTypes[other];
                cellTypes[other] = kind;

                if (animate) {
                    // Each tile's offset moves to the pixel column it came from, so the animation
                    // shows the two tiles sliding past each other to their new cells.
                    cellOffsetX[index] -= TILE_PX;
                    cellOffsetX[other] += TILE_PX;
                }

                break;

            case 2:
                if (col == boardCols - 1) {
                    return false;
                }

                other = index + 1;

                if (!isSwappable(cellTypes[other])) {
                    return false;
                }

                cellTypes[index] = cellTypes[other];
                cellTypes[other] = kind;

                if (animate) {
                    cellOffsetX[index] += TILE_PX;
                    cellOffsetX[other] -= TILE_PX;
                }

                break;

            case 3:
                if (row == 0) {
                    return false;
                }

                other = index - 8;

                if (!isSwappable(cellTypes[other])) {
                    return false;
                }

                cellTypes[index] = cellTypes[other];
                cellTypes[other] = kind;

                if (animate) {
                    cellOffsetY[index] -= TILE_PX;
                    cellOffsetY[other] += TILE_PX;
                }

                break;

            case 4:
                if (row == boardRows - 1) {
                    return false;
                }

                other = index + 8;

                if (!isSwappable(cellTypes[other])) {
                    return false;
                }

                cellTypes[index] = cellTypes[other];
                cellTypes[other] = kind;

                if (animate) {
                    cellOffsetY[index] += TILE_PX;
                    cellOffsetY[other] -= TILE_PX;
                }

                break;

        }

        // Any other direction value swaps nothing yet still returns true.
        return true;
    }

    private static boolean isBlocker(int t) {
        if (t == TILE_BLOCK) {
            return true;
        }

        return false;
    }

    /**
     * Unlike isBlocker, only the low byte is compared, so flag bits above it do not matter.
     */
    private static boolean isSwappable(int cell) {
        if ((cell & 0xFF) != TILE_BLOCK) {
            return true;
        }

        return false;
    }

    /**
     * Writes a new value into a cell and keeps kindCounts right: the old kind is decremented and
     * the new one incremented, each only when it is below 6.
     */
    private static void setPosition(int index, int value) {
        int oldKind;

        if ((oldKind = cellTypes[index] & 0xFF) < 6) {
            kindCounts[oldKind]--;
        }

        cellTypes[index] = value;
        int newKind;

        if ((newKind = cellTypes[index] & 0xFF) < 6) {
            kindCounts[newKind]++;
        }
    }

    /**
     * For mode 4 only, compacts one column from bottomRow upwards by moving each tile down into
     * the lowest gap, with blockers staying in place and tiles falling past them.
     */
    private static void dropColumn(int mode, int col, int bottomRow, boolean animate) {
        int bottomEmpty = 1;

        // In game modes 4 and 6 the column is not refilled from above.
        if ((gameMode == 4) || (gameMode == 6)) {
            bottomEmpty = 0;
        }

        // Lowest empty row still waiting for a tile, or -1 while no gap has been met.
        int gapRow = -1;

        switch (mode) {
            case 4:

                for (int row = bottomRow; row >= 0; row--) {
                    int kind;

                    // Example with blockers: empty at row 6, blocker at row 5 and a tile at row 4;
                    // the tile moves to row 6 and gapRow then steps past the blocker to row 4.
                    if (!isBlocker(kind = cellTypes[col + row * 8])) {
                        if (kind == TILE_EMPTY) {
                            gapRow = row;

                            // Skips the whole run of empty and blocker cells above the gap; row++
                            // cancels the for loop's decrement so the next pass lands on the first
                            // tile above.
                            while (row >= 0 && ((kind = cellTypes[col + row * 8]) == TILE_EMPTY || isBlocker(kind))) {
                                row--;
                            }

                            row++;
                        }
                        else if (gapRow != -1) {
                            // Plain assignment is enough because the kind only changes cells, so
                            // kindCounts stays the same.
                            cellTypes[col + gapRow * 8] = cellTypes[col + row * 8];
                            cellTypes[col + row * 8] = TILE_EMPTY;

                            if (animate) {
                                // The moved tile starts at its old pixel row: from row 2 into row
                                // 5 the offset drops by 66, so a destination at rest at 110 now
                                // sits at 44 and falls from there.
                                cellOffsetY[col + gapRow * 8] += TILE_PX * (row - gapRow);
                                cellOffsetY[col + row * 8] = row * TILE_PX;
                            }

                            // The next gap is the cell above, skipping blockers, which never move.
                            gapRow--;

                            while (gapRow >= 0 && isBlocker(cellTypes[col + gapRow * 8])) {
                                gapRow--;
                            }

                            while (row >= 0 && ((kind = cellTypes[col + row * 8]) == TILE_EMPTY || isBlocker(kind))) {
                                row--;
                            }

                            row++;
                        }
                    }
                }

                // Refill or clearing happens only when animating and a gap remains; gapRow is then
                // the highest cell left empty by compaction.
                if (animate && (gapRow != -1)) {
                    if (bottomEmpty != 0) {
                        // Refill the emptied top cells with new pieces dropping in from above
                        for (int row = gapRow; row >= 0; row--) {
                            int cell = col + row * 8;

                            if (!isBlocker(cellTypes[cell])) {
                                setPosition(cell, pickPieceKind(col, row));
                                cellOffsetX[cell] = col * TILE_PX;
                                // New pieces are stacked above the board with the same 22-pixel
                                // spacing; for gapRow 2, rows 2, 1 and 0 start at -22, -44 and
                                // -66.
                                cellOffsetY[cell] = (-1 - gapRow + row) * TILE_PX;
                            }
                        }

                        // Moving cells get extra delay counted from the bottom up, 0, 1, 2 and so
                        // on, so lower tiles start falling before the ones above them.
                        int fall = 0;

                        for (int row = boardRows - 1; row >= 0; row--) {
                            int cell = col + row * 8;

                            if (cellOffsetY[cell] != tileTargetY[cell]) {
                                cardStates[cell] += fall;
                                fall++;
                            }
                        }
                    } else {
                        // Without refill only the cell at gapRow is set empty; cells above it stay
                        // as compaction left them.
                        cellTypes[col + gapRow * 8] = TILE_EMPTY;
                    }
                }

                break;
        }
    }

    /**
     * Tests whether the cell at (col, row) sits in a horizontal or vertical run of at least three
     * equal low-byte kinds, counting the cell itself.
     */
    private static boolean hasMatchAt(int col, int row) {
        int index = col + row * 8;
        int kind;

        // Empty cells, blockers, kind 21 and kinds with bit 0x80 never form a match.
        if (((kind = cellTypes[index] & 0xFF) == TILE_EMPTY) || ((kind & 0x80) != 0) || (kind == 21) || (isBlocker(kind))) {
            return false;
        }

        int run = 1;
        int left = col - 1;

        for (int i = index - 1;
                left >= 0 && (cellTypes[i] & 0xFF) == kind; i--, left--) {
            run++;
        }

        int right = col + 1;

        for (int i = index + 1;
                right < 8 && (cellTypes[i] & 0xFF) == kind; i++, right++) {
            run++;
        }

        // The horizontal run is tested first and returns early; for example matches at columns 2
        // and 3 beside the cell give 3.
        if (run >= 3) {
            return true;
        }

        int vertical = 1;
        int up = row - 1;

        for (int i = index - 8; up >= 0 && (cellTypes[i] & 0xFF) == kind; i -= 8, up--) {
            vertical++;
        }

        int down = row + 1;

        for (int i = index + 8; down < 7 && (cellTypes[i] & 0xFF) == kind; i += 8, down++) {
            vertical++;
        }

        if (vertical >= 3) {
            return true;
        }

        return false;
    }

    /**
     * Clears the scratch marks and tests one start cell through markRunsAt, returning true when it
     * found a run.
     */
    private static boolean checkMatchAt(int col, int row) {
        int kind;

        if (((kind = cellTypes[col + row * 8] & 0xFF) == TILE_EMPTY) || ((kind & 0x80) != 0) || (kind == 21) || (isBlocker(kind))) {
            return false;
        }

        for (int k = 0; k < 56; k++) {
            cardAnswers[k] = 0;
        }

        lastTurn = 0;
        mapWidth = 0;
        markRunsAt(col, row);

        if (mapWidth > 0) {
            return true;
        }

        return false;
    }

    /**
     * Looks for a run of three or more through (col, row), marking its cells in cardAnswers,
     * counting it in mapWidth and lastTurn, and recording it when currentMap is 0 or more.
     */
    private static void markRunsAt(int col, int row) {
        if ((col < 0) || (col >= 8)) {
            return;
        }

        if ((row < 0) || (row >= 7)) {
            return;
        }

        int index = col + row * 8;
        int kind = cellTypes[index] & 0xFF;

        // The horizontal test runs only if this cell is not marked yet.
        if ((cardAnswers[index] & 0x1) == 0) {
            int start;

            for (start = col;
                    start >= 0 && kind == (cellTypes[start + row * 8] & 0xFF); start--) {
            }

            int end;

            for (end = col;
                    end < 8 && kind == (cellTypes[end + row * 8] & 0xFF); end++) {
            }

            // start and end stop one past each end of the run, so its length is end - start - 1;
            // kind at columns 2 to 4 gives start 1, end 5, length 3.
            if (end - start > 3) {
                for (int k = start + 1; k < end; k++) {
                    cardAnswers[k + row * 8] |= 1;
                }

                lastTurn += end - start - 1;
                mapWidth++;

                // The recorded index is the first cell of the run, start + 1 on this row.
                if (currentMap >= 0) {
                    cellIndices[currentMap] = start + row * 8 + 1;
                    cellShapes[currentMap] = 2;
                    cellWidths[currentMap++] = end - start - 1;
                }
            }
        }

        // A horizontal run found above marks this cell, so the vertical test is skipped and at
        // most one run is found per call.
        if ((cardAnswers[index] & 0x3) == 0) {
            int start;

            for (start = row;
                    start >= 0 && kind == (cellTypes[col + start * 8] & 0xFF); start--) {
            }

            int end;

            for (end = row;
                    end < 7 && kind == (cellTypes[col + end * 8] & 0xFF); end++) {
            }

            if (end - start > 3) {
                for (int k = start + 1; k < end; k++) {
                    cardAnswers[col + k * 8] |= 1;
                }

                lastTurn += end - start - 1;
                mapWidth++;

                if (currentMap >= 0) {
                    // For a vertical run the first cell is the top one, at row start + 1.
                    cellIndices[currentMap] = col + (start + 1) * 8;
                    cellShapes[currentMap] = 4;
                    cellWidths[currentMap++] = end - start - 1;
                }
            }
        }
    }

    /**
     * True when the cell at index holds a plain kind 0 to 5 other than kind - 128; for example
     * with kind 130 a neighbour of kind 2 does not count but kind 3 does.
     */
    private static boolean isSwapTarget(int kind, int index) {
        if ((cellTypes[index] >= 0) && (cellTypes[index] < 6) && (cellTypes[index] != kind - 128)) {
            return true;
        }
        return false;
    }

    // Counts the available moves and marks which neighbours can be swapped into a match
    private static void computePossibleMoves() {
        // Counts and marks are rebuilt from scratch each call.
        animCounter = 0;

        for (int k = 0; k < 56; k++) {
            edgeFlags[k] = 0;
        }

        int index = -1;

        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 8; col++) {
                index++;

                // A cell with bit 0x80 set counts once for each in-bounds neighbour that
                // isSwapTarget accepts.
                if ((cellTypes[index] & 0x80) != 0) {
                    if ((col > 0) && (isSwapTarget(cellTypes[index], index - 1))) {
                        animCounter++;
                    }

                    if ((col < boardCols - 1) && (isSwapTarget(cellTypes[index], index + 1))) {
                        animCounter++;
                    }

                    if ((row > 0) && (isSwapTarget(cellTypes[index], index - 8))) {
                        animCounter++;
                    }

                    if ((row < boardRows - 1) && (isSwapTarget(cellTypes[index], index + 8))) {
                        animCounter++;
                    }
                }

                // Every cell holding exactly 21 counts as one move.
                if (cellTypes[index] == 21) {
                    animCounter++;
                }

                // Trial swap of each horizontal pair; a match at either cell after the swap means
                // the swap is a valid move.
                if ((col != 7) && (isSwappable(cellTypes[index])) && (isSwappable(cellTypes[index + 1]))) {
                    int tmp = cellTypes[index];
                    cellTypes[index] = cellTypes[index + 1];
                    cellTypes[index + 1] = tmp;

                    if ((hasMatchAt(col, row)) || (hasMatchAt(col + 1, row))) {
                        edgeFlags[index] |= 2;
                        edgeFlags[index + 1] |= 1;
                        animCounter += 2;
                    }

                    // The swap is undone at once, so the board is unchanged when the method
                    // returns.
                    cellTypes[index + 1] = cellTypes[index];
                    cellTypes[index] = tmp;
                }
            }

        }

        int vIndex = -1;

        // Rows 0 to 5 only, since each vertical pair also uses the row below.
        for (int row = 0; row < 6; row++) {
            for (int col = 0; col < 8; col++) {
                vIndex++;

                if ((isSwappable(cellTypes[vIndex])) && (isSwappable(cellTypes[(vIndex + 8)]))) {
                    int tmp = cellTypes[vIndex];
                    cellTypes[vIndex] = cellTypes[(vIndex + 8)];
                    cellTypes[(vIndex + 8)] = tmp;

                    if ((hasMatchAt(col, row)) || (hasMatchAt(col, row + 1))) {
                        edgeFlags[vIndex] |= 8;
                        edgeFlags[(vIndex + 8)] |= 4;
                        animCounter += 2;
                    }

                    cellTypes[(vIndex + 8)] = cellTypes[vIndex];
                    cellTypes[vIndex] = tmp;
                }
            }

        }

        // Set after the counts are complete.
        eventRunning = true;
    }

    /**
     * Enters screen 7 with loading shown and the current state pushed, then forces a full repaint.
     */
    private static void startGame() {
        isSoundOn = true;
        setLoading(true);
        pushState();
        setScreen(7);
        stateTicks = 0;
        // Setting both to -1 sets every dirty bit, so each draw routine repaints everything once.
        backgroundDirty = -1;
        dirtyFlags = -1;
    }

    /**
     * Leaves the screen when any key in the mask is down; otherwise only requests a blit so the
     * intro animation advances.
     */
    private static void handleInputFlags() {
        int mask = pressedKeys;

        if ((mask & MSG_ENTER_FLAGS) != 0) {
            popState();

            stateTicks = 0;
            backgroundDirty = -1;
            dirtyFlags = -1;
            resetInput(0);
            return;
        }

        // Setting this every call makes drawFlash blit and draw the next animation frame on every
        // frame.
        backgroundDirty = -1;
    }

    /**
     * Rebuilds the buffer with frame, title, wrapped text and item icons when dirtyFlags is set,
     * then blits it and overlays the current animation frame when backgroundDirty is set.
     */
    private static void drawFlash(Graphics graphics) {
        if (dirtyFlags != 0) {
            dirtyFlags = 0;
            drawFrame(-1, false);
            largeFont.drawText(screenGraphics, getText2(61), 88, 18, 3);
            drawIntroFrame(screenGraphics, true);
            drawItemIcons(screenGraphics, 70, 65);
        }

        // The blit comes after the rebuild so a frame never shows a half-built buffer, and the
        // animation is drawn onto the display and never into the buffer.
        if (backgroundDirty != 0) {
            backgroundDirty = 0;
            graphics.drawImage(screenImage, 0, 0, 0);
            drawIntroFrame(graphics, false);
        }
    }

    /**
     * With reset, restarts the animation and draws the wrapped text; otherwise draws the sprites
     * of record animFrame2 from animData.
     */
    private static void drawIntroFrame(Graphics graphics, boolean reset) {
        if (reset) {
            animFrame2 = 0;

            String text = getText2(149);
            short[] lines = smallFont.layout(text, 150);
            smallFont.setFontSize(12);
            smallFont.textAlign = 0;
            smallFont.drawWrapped(graphics, text, lines, 88, compactLayout ? 140 : 155, 0, -1, 3);
            return;
        }

        // Each frame record is a count followed by four bytes per sprite
        int offset = 0;

        // Records have variable length, so each call walks from the start to reach record
        // animFrame2.
        for (int i = 0; i < animFrame2; i++) {
            offset += 1 + 4 * animData[offset];
        }

        byte count = animData[(offset++)];

        for (int i = 0; i < count; i++) {
            byte spriteIndex = animData[(offset++)];
            byte frame = animData[(offset++)];
            // Stored offsets are scaled by 22 / 100; for example 50 gives 11 pixels and -128 gives
            // -28.
            int dx = animData[(offset++)] * 22 / 100;
            int dy = animData[(offset++)] * 22 / 100;
            sprites[31 + spriteIndex].draw(graphics, frame, 88 + dx, (compactLayout ? 86 : 96) + dy, 0, 0, 0);
        }

        // The animation advances every second frame and wraps to the first record after the last
        // one has been shown.
        if (frameCounter % 2 == 0) {
            if (offset >= animData.length) {
                animFrame2 = 0;
                return;
            }

            animFrame2++;
        }
    }

    /**
     * Resets score, difficulty and bonus state and starts a new game, first dropping cachedLevel.
     */
    private static void resetSession() {
        if (cachedLevel != null) {
            cachedLevel = null;
            // Garbage collection is requested only when a cached level was actually released.
            System.gc();
        }

        bonusTicks = 0;
        difficulty = 0;
        displayScore = 0;
        countTypes();
        startGame2();
        // Cleared after startGame2 returns, so startGame2 still sees the previous value.
        isTimedMode = false;
    }
}
