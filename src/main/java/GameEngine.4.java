/*
 * Runs the game's menu and progress screens on a MIDP Canvas, and keeps all their state in static
 * fields. Pending reward bits are turned into one notification at a time (popNextAction,
 * tickTimer, drawActionScreen). A paged item browser is set up by initMenu, stepped by
 * handleInput2 and drawn by the draw*Screen helpers. The 60-cell level grid is drawn, and
 * advanceCell/pickCell choose the next cell, which setCurrentCellTile starts. computeBonus awards
 * stars and score after a cell is played. Every screen follows one redraw protocol: isDirty
 * non-zero rebuilds the offscreen image through offscreenGraphics, and dirtyFlag non-zero copies
 * it to the screen; both are cleared once used.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends Canvas implements Runnable {
    public static int[] counters = new int[8];

    public static final int[] barColorsDone = new int[]{4037322, 10733026, 4037322};

    public static final int[] highlightColors = new int[]{16375779, 16176095, 16176095};

    public static final int[] shadowColors = new int[]{4049562, 10740421, 4049562};

    public static final int[] altHighlightColors = new int[]{16376799, 16179155, 16179155};

    public static final int[] accentColors = new int[]{6205980, 11468650, 6205980};

    public static boolean debugMode = false;

    public static int menuIndex = -1;

    public static Image backgroundImage;

    public static Graphics offscreenGraphics;

    public static int frameCounter;

    public static int[] pauseMenuItems = {70, 75, 76, 63, 64};
    public static int[] settingsMenuItems = {36, 37, 38, 39, 40, 41, 42, 63, 64};
    public static int[] settingsMenuItemsAlt = {36, 37, 38, 39, 40, 41, 42, 70, 64};
    public static int[] soundMenuItems = {49, 50, 51, 63, 64};
    public static int[] helpMenuItems = {21, 44, 45, 63, 64};
    public static int[] scoreMenuItems = {46, 47, 48, 63, 64};
    public static int[] aboutMenuItems = {33, 34, 35, 63, 64};
    public static int[] extraMenuItems = {52, 53, 54, 63, 64};
    public static int[] activeMenuItems;
    public static int[] menuCursorStack = new int[8];
    public static int[][] menuItemStack = new int[8][];

    public static boolean stateFlag;

    public static SpriteRenderer spriteSheet;

    /**
     * Four bits: one is set as each earnedFlagsA bit is announced, and handleInput2 can set all
     * four at once (value 15).
     */
    public static int flagsA = 0;

    /**
     * Four bits: one is set as each bonusCount bit is announced, and handleInput2 can set one bit
     * directly.
     */
    public static int flagsB = 0;

    /**
     * handleInput2 sets six bits here (63) at once.
     */
    public static int earnedMask = 0;

    /**
     * Pending four-bit queue: popNextAction drains it lowest bit first into nextAction 7..10 and
     * moves each bit into flagsA.
     */
    public static int earnedFlagsA = 0;

    /**
     * Pending six-bit queue drained into nextAction 1..6; unlike the other queues, no record of
     * the announced bit is kept.
     */
    public static int achievedMask = 0;

    /**
     * Used as a four-bit mask, not a count: bits become nextAction 11..14, and computeBonus sets
     * bit 1.
     */
    public static int bonusCount = 0;

    /**
     * Notification code: 0 none, 1..6 achievement, 7..10 earned flag, 11..14 bonus, 15 and up is
     * 15 plus an image index.
     */
    public static int nextAction;

    /**
     * Index of the shown item in the paged browser; drawCellPrompt also uses it as the image
     * number and fillMode bit.
     */
    public static int cellCount;

    /**
     * Number of pages in the browser; handleInput2 wraps cellCount within 0..dialogueLength-1.
     */
    public static int dialogueLength;

    /**
     * Content mode of the browser (0, 1, 2 or 4 are handled); it picks the panel, the content
     * drawer, the arrow height and the confirm action.
     */
    public static int dialogueTimer;

    /**
     * String id of the browser title; in mode 0 it is reloaded from dialogueScript on every
     * redraw.
     */
    public static int currentScreenId;

    /**
     * Horizontal inset of the left/right arrows; drawCellPrompt moves them aside around an image,
     * or to -10 to hide them.
     */
    public static int arrowInset;

    /**
     * One bit per item index, set when that item's image has been confirmed; drawCellPrompt shows
     * the image only when its bit is set.
     */
    public static byte fillMode = 0;

    /**
     * Two-pass image load: while set, drawCellPrompt draws only the bars and clears it, so the
     * image loads on the following redraw.
     */
    public static boolean needsFullRedraw = false;

    // pairs of (screen id, entry id)
    public static final int[] dialogueScript = new int[] {
            233, 0,
            234, 361,
            234, 362,
            235, 224,
            235, 227,
            235, 230,
            235, 222,
            235, 220,
            236, 8,
            236, 9,
            236, 10,
            236, 11,
            236, 12,
            236, 14};

    /**
     * Selects the wider text layout (wrap width 126 instead of 104) and higher y positions for
     * titles, icons and descriptions.
     */
    public static boolean dialogueActive;

    /**
     * Element 3 equal to 1, together with all 60 cells unlocked, lets advanceCell pick random
     * cells near the end.
     */
    public static byte[] levelDone = new byte[4];

    /**
     * Per-level state: value 1 makes drawGridScreen spawn a five-ball overlay once and then store
     * 2.
     */
    public static byte[] extraBytes = new byte[12];

    public static int score = 0;

    /**
     * One entry per cell, 1 meaning completed; the 60 cells form 12 levels of five (levelIndex =
     * cell / 5) and 4 pages of 15.
     */
    public static byte[] cellDone = new byte[60];

    /**
     * Best star count (0..3) per cell; computeBonus pays only the gain over this value.
     */
    public static byte[] cellStars = new byte[60];

    /**
     * Number of unlocked cells; grid rows whose first cell index is at or beyond it are drawn as
     * locked.
     */
    public static int cellCount2 = 0;

    public static int currentCell;

    public static boolean hardMode;

    /**
     * Cell chosen last time, so advanceCell can avoid repeating it; -1 means none.
     */
    public static int lastCell = -1;

    /**
     * Page whose bonus game was just started; -1 when no bonus cell is owed.
     */
    public static int bonusRow = -1;

    public static int fromTile;

    /**
     * Twice the 15-cell page number, plus one while a page's mode 5 bonus game runs, so pageIndex
     * / 2 is always the page.
     */
    public static int pageIndex;

    /**
     * First cell index of the current page (page * 15), set by pickCell.
     */
    public static int cursorX;

    public static int rowEnd;

    /**
     * Stars earned in the last play (0..3), computed by computeBonus.
     */
    public static byte difficulty2;

    /**
     * Score added by the last computeBonus call; 0 when the stars did not improve.
     */
    public static int boardX;

    /**
     * Image index queued for announcement, or -1; popNextAction turns it into nextAction 15 +
     * index.
     */
    public static int pendingImage;

    public static int gameCounter;

    public static int levelParam = 6;

    /**
     * Frames spent on the current notification; see tickTimer.
     */
    public static int nextActionCount;

    /**
     * Game variant: the cell's column 0..4, or 5 for the page bonus game started by advanceCell.
     */
    public static int gameMode;

    public static int stateTicks;

    public static int levelIndex;

    public static int actionCount;

    public static int score2;

    public static int timerValue;

    public static int overlayCount;

    public static int currentSound;

    public static int energy;

    /**
     * initMenu fills this with 0..5.
     */
    public static int[] candidateIds = new int[6];

    /**
     * Per-level action targets (12 levels) used by computeBonus in game mode 4.
     */
    public static final int[] rowLimits = new int[] {2, 3, 4, 5, 2, 3, 5, 6, 6, 4, 3, 6};

    public static int[][] stringTable = new int[16][56];

    public static boolean boardDirty;

    /**
     * Bitmask of keys for this frame; handleInput2 tests groups 0x1010 (previous), 0x2040 (next)
     * and 0x8000 (back).
     */
    public static int keyState;

    /**
     * Set to -1 to request copying backgroundImage to the screen on the next draw.
     */
    public static int dirtyFlag;

    /**
     * Set to -1 to request rebuilding backgroundImage through offscreenGraphics on the next draw.
     */
    public static int isDirty;

    public static SpriteRenderer textRenderer;

    public static SpriteRenderer bigText;

    public static SpriteRenderer[] sprites;

    public static SpriteRenderer cursorSprite;

    public static SpriteRenderer ballSprite;

    public static boolean confirmPending;

    public static int holdTicks;

    /**
     * Takes one notification per call, in fixed priority: earnedFlagsA, then achievedMask, then
     * bonusCount, then pendingImage; within a mask the lowest set bit goes first. For example,
     * earnedFlagsA = 6 (bits 1 and 2) gives nextAction 8 and leaves 4 for the next call. If
     * everything is empty, nextAction stays 0.
     */
    private static void popNextAction() {
        nextAction = 0;
        if (earnedFlagsA != 0) {
            for (int i1 = 0; i1 < 4; i1++) {
                if ((earnedFlagsA & (1 << i1)) != 0) {
                    nextAction = 7 + i1;
                    // Clearing the pending bit while recording it in flagsA means each bit is
                    // announced exactly once.
                    earnedFlagsA &= ~(1 << i1);
                    flagsA |= (1 << i1);
                    return;
                }
            }
        }
        if (achievedMask != 0) {
            for (int i1 = 0; i1 < 6; i1++) {
                if ((achievedMask & (1 << i1)) != 0) {
                    nextAction = 1 + i1;
                    achievedMask &= ~(1 << i1);
                    return;
                }
            }
        }
        if (bonusCount != 0) {
            for (int i1 = 0; i1 < 4; i1++) {
                if ((bonusCount & (1 << i1)) != 0) {
                    nextAction = 11 + i1;
                    bonusCount &= ~(1 << i1);
                    flagsB |= (1 << i1);
                    return;
                }
            }
        }
        // Image notifications need needsFullRedraw so that drawCellPrompt first paints the frame
        // and only loads the image on a later redraw.
        if (pendingImage != -1) {
            nextAction = 15 + pendingImage;
            needsFullRedraw = true;
            pendingImage = -1;
        }
    }

    /**
     * Runs once per frame while a notification is shown. The first tick plays sound 30 and saves
     * state. After 15 ticks any key moves on: the next queued notification resets the counter to
     * 0, so its first tick again plays and saves, and an empty queue returns to the menu.
     */
    private static void tickTimer() {
        nextActionCount++;
        if (nextActionCount == 1) {
            playSound(30);
            persistState(true);
        }
        if (nextActionCount >= 15 && keyState != 0) {
            stopAllSounds();
            popNextAction();
            if (nextAction == 0) {
                returnToMenu();
            } else {
                nextActionCount = 0;
                dirtyFlag = -1;
                isDirty = -1;
            }
        }
    }

    /**
     * Draws the current notification. nextAction is tested from the highest range down, so each
     * else-if branch covers exactly one code or range. The caption is wrapped to 116 px and
     * centered in the strip above the bottom prompt.
     */
    private static void drawActionScreen(Graphics g) {
        if (isDirty != 0) {
            boolean var2 = true;
            isDirty = 0;
            drawPanel(2, false);
            bigText.drawText(offscreenGraphics, getString(20), 64, 12, 3);
            String var3 = null;
            if (nextAction >= 15) {
                // On the first pass of an image notification needsFullRedraw is still true, so the
                // bottom prompt is left out; drawCellPrompt then asks for another redraw, which
                // draws it.
                var2 = !needsFullRedraw;
                // For example, nextAction 17 selects image 2, loaded by drawCellPrompt from
                // resource "/i2".
                cellCount = nextAction - 15;
                drawCellPrompt(81);
                var3 = getString(212);
                offscreenGraphics.setColor(-601386);
                offscreenGraphics.fillRect(0, 112, 128, 24);
            } else if (nextAction >= 14) {
                sprites[17].drawSprite(offscreenGraphics, 0, 64, 70, 0, 0, 0);
                var3 = getString(155);
            } else if (nextAction >= 13) {
                sprites[16].drawSprite(offscreenGraphics, 0, 64, 70, 0, 0, 0);
                var3 = getString(153);
            } else if (nextAction >= 12) {
                sprites[15].drawSprite(offscreenGraphics, 0, 64, 70, 0, 0, 0);
                var3 = getString(151);
            } else if (nextAction >= 11) {
                sprites[14].drawSprite(offscreenGraphics, 0, 64, 70, 0, 0, 0);
                var3 = getString(160);
            } else if (nextAction >= 7) {
                // Earned flag n (nextAction 7 + n) uses string 167 + n and frame 4 + n; nextAction
                // 9, for instance, gives string 169 and frame 6.
                int var4 = nextAction - 7;
                var3 = getString(167 + var4);
                sprites[12].drawSprite(offscreenGraphics, 4 + var4, 64, 70, 0, 0, 0);
            } else {
                sprites[13].drawSprite(offscreenGraphics, 0, 64, 70, 0, 0, 0);
                // Achievement k (nextAction 1..6) draws its own sprite, sprites[31] to
                // sprites[36], over the common sprites[13] backdrop.
                sprites[31 + nextAction - 1].drawSprite(offscreenGraphics, 0, 64, 70, 0, 0, 0);
                var3 = getString(158);
            }

            if (var2) {
                textRenderer.setFrame(5);
                textRenderer.drawText(offscreenGraphics, getString(102), 64, 144, 3);
            }

            short[] var5 = textRenderer.wrapText(var3, 116);
            textRenderer.setFrame(12);
            textRenderer.align = 0;
            textRenderer.drawWrapped(offscreenGraphics, var3, var5, 64, 123, 0, -1, 3);
        }
        if (dirtyFlag != 0) {
            dirtyFlag = 0;
            // 0x14 is Graphics.TOP | Graphics.LEFT, so the offscreen image is copied with its
            // top-left corner at the origin.
            g.drawImage(backgroundImage, 0, 0, 0x14);
        }
    }

    /**
     * Opens the paged browser on item 0: cursor becomes the content mode (dialogueTimer),
     * itemCount the page count and titleId the title. pushState runs before setState(12) so that
     * the back key in handleInput2 can popState to the caller's screen. candidateIds is reset to
     * 0..5 and overlays are cleared.
     */
    private static void initMenu(int cursor, int itemCount, int titleId) {
        int k;
        for (k = 0; k < 6; k++) {
            candidateIds[k] = k;
        }
        clearOverlays();
        pushState();
        dialogueActive = false;
        dirtyFlag = -1;
        isDirty = -1;
        setState(12);
        cellCount = 0;
        dialogueLength = itemCount;
        dialogueTimer = cursor;
        currentScreenId = titleId;
        needsFullRedraw = true;
    }

    private static void handleInput2() {
        // Previous page with wrap-around: with 5 pages, going back from page 0 lands on page 4.
        if ((keyState & 0x1010) != 0) {
            dirtyFlag = -1;
            isDirty = -1;
            cellCount--;
            if (cellCount < 0) {
                cellCount = dialogueLength - 1;
            }
            needsFullRedraw = true;
        }
        if ((keyState & 0x2040) != 0) {
            dirtyFlag = -1;
            isDirty = -1;
            cellCount++;
            if (cellCount >= dialogueLength) {
                cellCount = 0;
            }
            needsFullRedraw = true;
        }
        // In image mode, confirming sets the fillMode bit for the shown item, so drawCellPrompt
        // shows its image on the redraw this requests.
        if (dialogueTimer == 2 && confirmPending) {
            holdTicks = 0;
            fillMode |= (1 << cellCount);
            dirtyFlag = -1;
            isDirty = -1;
        }
        // In mode 4 the page decides the grant: page 0 sets all four flagsA bits, pages 1..4 set
        // flagsB bit page-1 (page 3 sets bit 2), and any later page fills earnedMask.
        if (dialogueTimer == 4 && confirmPending) {
            if (cellCount == 0) {
                flagsA = 15;
            } else if (cellCount >= 1 && cellCount < 5) {
                flagsB |= (1 << cellCount - 1);
            } else {
                earnedMask = 63;
            }
            holdTicks = 0;
            dirtyFlag = -1;
            isDirty = -1;
        }
        if ((keyState & 0x8000) != 0) {
            dirtyFlag = -1;
            isDirty = -1;
            popState();
        }
        // Mode 0 is copied to the screen every frame, because drawModeScreen draws animated hint
        // and overlay graphics straight onto the screen after the copy.
        if (dialogueTimer == 0) {
            dirtyFlag = -1;
        }
    }

    /**
     * Rebuilds the browser page when isDirty is set: panel, title, item labels, mode-specific
     * content, the "< n / total >" counter and two arrows. Modes 2 and 4 ask drawPanel for variant
     * 2, the others for -1. When copying in mode 0, animated parts for screens 233 and 235 are
     * drawn directly on g, so they sit over the copied image.
     */
    private static void drawModeScreen(Graphics g) {
        if (isDirty != 0) {
            isDirty = 0;
            int overlayHeight = -1;
            if (dialogueTimer == 2) {
                overlayHeight = 2;
            }
            if (dialogueTimer == 4) {
                overlayHeight = 2;
            }
            drawPanel(overlayHeight, false);
            if (dialogueTimer == 0) {
                // dialogueScript holds (screen id, entry id) pairs, so page n reads its screen id
                // at index 2n.
                currentScreenId = dialogueScript[cellCount * 2];
            }
            bigText.drawText(offscreenGraphics, getString(currentScreenId), 64, 12, 3);
            drawItemLabels(offscreenGraphics, 63, 70);
            textRenderer.align = 0;
            textRenderer.setFrame(12);
            arrowInset = 1;
            switch (dialogueTimer) {
                case 0:
                    drawHeaderText();
                    break;

                case 1:
                    paintStats2();
                    break;

                case 2:
                    drawCellPrompt(81);
                    break;

                case 4:
                    paintMenu2(offscreenGraphics);
                    break;
            }

            textRenderer.setFrame(5);
            // For example, page index 2 of 14 shows "< 3 / 14 >".
            textRenderer.drawText(offscreenGraphics, "< " + (cellCount + 1) + " / " + dialogueLength + " >", 64, 144, 3);
            int var5 = 81;
            if (dialogueTimer == 4) {
                var5 = 123;
            }
            if (dialogueTimer == 2) {
                var5 = 81;
            }
            cursorSprite.drawSprite(offscreenGraphics, 1, arrowInset, var5, 0, 0, 0);
            // The right arrow mirrors the left one; with arrowInset 1 it sits at x 126.
            cursorSprite.drawSprite(offscreenGraphics, 2, 128 - arrowInset - 1, var5, 0, 0, 0);
        }
        if (dirtyFlag != 0) {
            dirtyFlag = 0;
            g.drawImage(backgroundImage, 0, 0, 0x14);
            if (dialogueTimer == 0) {
                if (currentScreenId == 233) {
                    drawOverlay(g, false);
                } else if (currentScreenId == 235) {
                    drawHintScreen(g, false);
                }
            }
        }
    }

    /**
     * Draws image item cellCount centered on height py, or a wrapped "locked" message if its
     * fillMode bit is clear. The image path needs two calls: the first, with needsFullRedraw set,
     * only draws the bars, hides the arrows and requests another redraw; the second loads the
     * image and frames it.
     */
    private static void drawCellPrompt(int py) {
        if ((fillMode & (1 << cellCount)) == 0) {
            String var2 = getString(216);
            textRenderer.setFrame(10);
            textRenderer.align = 0;
            textRenderer.wrapText(var2, 104);
            textRenderer.drawWrapped(offscreenGraphics, var2, SpriteRenderer.fontData, 64, py, 0, -1, 3);

        } else {
            if (needsFullRedraw) {
                needsFullRedraw = false;
                isDirty = -1;
                dirtyFlag = -1;
                drawTitleBar();
                drawBottomBar();
                arrowInset = -10;
                return;
            }

            dirtyFlag = -1;
            // Garbage collection is requested before the image is loaded and again after drawing,
            // so memory is released around each image load.
            System.gc();
            openResource("/i" + cellCount, false);
            SpriteRenderer var5 = new SpriteRenderer();
            var5.load(readResourceBytes(0x0, false), 0);

            closeResource();
            int[] var6 = new int[4];
            var5.fillBounds(var6, 0, 0, 0, 0, 0, 0);
            // The bounds from fillBounds are scaled by 256, and the subtraction binds before the
            // shift: a width of 0x5000 gives 80 px.
            int var4 = var6[2] - var6[0] >> 8;
            int var7 = var6[3] - var6[1] >> 8;
            // The arrows are placed 16 px left of the image edge, but never left of the screen: an
            // 80 px image gives (128 - 80) / 2 - 16 = 8.
            arrowInset = (128 - var4) / 2 - 16;
            if (arrowInset < 0) {
                arrowInset = 0;
            }
            var5.drawSprite(offscreenGraphics, 0, (128 - var4) / 2, py - var7 / 2, 0, 0, 0);
            offscreenGraphics.setColor(10371440);
            // Three nested rectangles, 1, 2 and 3 px outside the image, form a frame whose
            // outermost line is white.
            offscreenGraphics.drawRect((128 - var4) / 2 - 1, py - var7 / 2 - 1, var4 + 1, var7 + 1);
            offscreenGraphics.drawRect((128 - var4) / 2 - 2, py - var7 / 2 - 2, var4 + 3, var7 + 3);
            offscreenGraphics.setColor(0xFFFFFF);
            offscreenGraphics.drawRect((128 - var4) / 2 - 3, py - var7 / 2 - 3, var4 + 5, var7 + 5);
            System.gc();
            resetInputState(2);
        }
    }

    /**
     * Fullscreen variant of a mode 0 browser page. It rebuilds the offscreen image only when
     * isDirty is set, but copies it and draws the animated hint or overlay on every call.
     */
    private static void drawDetailScreen(Graphics g) {
        if (isDirty != 0) {
            isDirty = 0;
            setColorBand(-2389082, -4037499);
            drawBand(offscreenGraphics, 0, 77, 12, 12, 130);
            currentScreenId = dialogueScript[cellCount * 2];
            textRenderer.align = 0;
            textRenderer.setFrame(12);
            drawHeaderText();
            textRenderer.setFrame(0);
            textRenderer.drawText(offscreenGraphics, getString(currentScreenId), 64, 20, 3);
            textRenderer.setFrame(5);
            textRenderer.drawText(offscreenGraphics, "< " + (cellCount + 1) + " / " + dialogueLength + " >", 64, 133, 3);
            drawBottomBar();
            drawItemLabels(offscreenGraphics, 63, 70);
        }
        g.drawImage(backgroundImage, 0, 0, 0x14);
        if (currentScreenId == 233) {
            drawOverlay(g, false);
        } else if (currentScreenId == 235) {
            drawHintScreen(g, false);
        }
    }

    /**
     * Dispatches on the page's screen id: 236 reward icons, 235 hint, 234 plain text (the entry id
     * is used as the string id), 233 overlay. Any other id draws nothing.
     */
    private static void drawHeaderText() {
        int scriptIndex;
        String text;
        short[] wrappedLines;
        switch (currentScreenId) {
            case 236:
                drawRewardIcons();
                return;
            case 235:
                drawHintScreen(offscreenGraphics, true);
                return;
            case 234:
                scriptIndex = dialogueScript[cellCount * 2 + 1];
                text = getString(scriptIndex);
                int lp2 = dialogueActive ? 126 : 104;
                wrappedLines = textRenderer.wrapText(text, lp2);
                textRenderer.drawWrapped(offscreenGraphics, text, wrappedLines, 64, 78, 0, -1, 3);
                return;
            case 233:
                drawOverlay(offscreenGraphics, true);
                return;
        }
        return;
    }

    /**
     * Describes hint entries 220..230 from dialogueScript. With inline true it draws the title and
     * wrapped description; otherwise it draws only the picture at hintY, so callers use both
     * passes. Entries 220 and 222 use animated sprites (codes -1 and -2); the rest pass their code
     * to drawTile and drawTileOverlay. An unlisted entry gets empty text and code 0.
     */
    private static void drawHintScreen(Graphics g, boolean inline) {
        int scriptIndex = dialogueScript[cellCount * 2 + 1];
        String desc = "";
        int code = 0;
        switch (scriptIndex) {
            case 220:
                desc = getString(221);
                code = -1;
                break;
            case 222:
                desc = getString(223);
                code = -2;
                break;
            case 224:
                desc = getString(225) + "\n" + getString(226);
                code = 4096;
                break;
            case 227:
                desc = getString(228) + "\n" + getString(229);
                code = 128;
                break;
            case 230:
                desc = getString(231) + "\n" + getString(232);
                code = 21;
                break;
        }

        int hintY;
        if (inline) {
            textRenderer.setFrame(10);
            textRenderer.drawText(g, getString(scriptIndex), 64, dialogueActive ? 28 : 40, 0x11);
            textRenderer.setFrame(12);
            int header = dialogueActive ? 126 : 104;
            short[] lines = textRenderer.wrapText(desc, header);
            textRenderer.align = 0;
            textRenderer.drawWrapped(g, desc, lines, 64, dialogueActive ? 96 : 100, 0, -1, 3);
            return;
        }

        hintY = dialogueActive ? 50 : 62;
        if (code == -1) {
            // frameCounter % 8 cycles the animation through frames 0..7, advancing once per frame.
            sprites[28].drawSpriteAlt(g, 0, frameCounter % 8, 64, hintY, 0, 0, 0);
            return;
        }
        if (code == -2) {
            sprites[30].drawSpriteAlt(g, 2, frameCounter % 8, 64, hintY, 0, 0, 0);
            return;
        }

        drawTile(g, code, 64, hintY, false);
        drawTileOverlay(g, code, 64, hintY);
    }

    /**
     * Draws a reward page: entries 8..12 and 14 map to texts 237..242. Entry 14 is built from two
     * sprites[27] and two sprites[31]; the others draw frame entry - 8 of sprites[9], so entry 10
     * draws frame 2.
     */
    private static void drawRewardIcons() {
        int j = dialogueScript[cellCount * 2 + 1];
        int textIdx = 0;

        // pick the text entry for this item
        switch (j) {
            case 8:
                textIdx = 237;
                break;
            case 9:
                textIdx = 238;
                break;
            case 10:
                textIdx = 239;
                break;
            case 11:
                textIdx = 240;
                break;
            case 12:
                textIdx = 241;
                break;
            case 14:
                textIdx = 242;
                break;
        }

        // draw title text
        textRenderer.setFrame(10);
        textRenderer.drawText(offscreenGraphics, getString(j), 64,
                dialogueActive ? 28 : 40, 0x11);

        textRenderer.setFrame(12);

        int iconY = dialogueActive ? 50 : 62;
        if (j == 14) {
            sprites[27].drawSprite(offscreenGraphics, 0, 49, iconY - 7, 0, 0, 0);
            sprites[27].drawSprite(offscreenGraphics, 0, 64, iconY - 7, 0, 0, 0);
            sprites[31].drawSprite(offscreenGraphics, 0, 57, iconY, 0, 0, 0);
            sprites[31].drawSprite(offscreenGraphics, 0, 71, iconY, 0, 0, 0);
        } else {
            sprites[9].setFrame(0);
            sprites[9].drawSprite(offscreenGraphics, j - 8, 54, iconY - 9, 0, 0, 0);
        }

        String desc = getString(textIdx);
        short[] lines = textRenderer.wrapText(desc, dialogueActive ? 126 : 104);
        textRenderer.drawWrapped(offscreenGraphics, desc, lines, 64,
                dialogueActive ? 96 : 100, 0, -1, 0x03);
    }

    /**
     * Draws cell idx with its top-left at (bx, by) and the icon 14 px down. Completed cells use
     * frame set 4 instead of 0, and their stars appear under the icon. With spin, the frame offset
     * runs 1, 2, 3, 2 as (frameCounter / 2) % 4 goes 0..3 (3 is folded back to 1), changing every
     * second frame.
     */
    private static void drawCellIcon(Graphics g, int idx, int bx, int by, boolean spin) {
        // check if this cell is completed
        boolean done = (cellDone[idx] == 1);
        int frame = done ? 4 : 0;

        if (spin) {
            int anim = (frameCounter / 2) % 4;
            if (anim >= 3) anim = 4 - anim;
            frame += 1 + anim;
        }

        sprites[9].setFrame(frame);
        sprites[9].drawSprite(g, idx % 5, bx, by + 14, 0, 0, 0);

        if (!done) return;

        int stars = cellStars[idx];

        // Zero stars draws a placeholder from sprites[20]; otherwise sprites[10] frame 3 - stars
        // is drawn, so 3 stars uses frame 0.
        if (stars == 0) {
            sprites[20].drawSprite(g, 24, bx + 20 - 10, by + 14 + 18 + 0, 0, 0, 0);
        } else {
            sprites[10].setFrame(3 - stars);
            sprites[10].drawSprite(g, 0, bx + 20 + 0, by + 14 + 18 + 0, 0, 0, 0);
        }
    }

    /**
     * Fills the bottom strip, then writes string 8 + pos for the cell's column (0..4 gives strings
     * 8..12) between two arrows at x 5 and 122.
     */
    private static void drawProgressBar(int pos) {
        offscreenGraphics.setColor(-601386);
        offscreenGraphics.fillRect(5, 123, 118, 11);

        textRenderer.setFrame(12);
        textRenderer.drawText(offscreenGraphics, getString(8 + pos), 64, 128, 0x03);

        cursorSprite.drawSprite(offscreenGraphics, 1, 5, 128, 0, 0, 0);
        cursorSprite.drawSprite(offscreenGraphics, 2, 122, 128, 0, 0, 0);
    }

    /**
     * Draws one 15-cell page as three levels of five cells: rows at y 26, 57 and 89, cells at x 9,
     * 31, 54, 77 and 100. The rebuild pass draws every cell still, or a grey locked bar when the
     * row is not unlocked. The copy pass draws only the current cell spinning, directly on the
     * screen, then the overlays. Example: currentCell 22 with cursorX 15 is offset 7, so row 1,
     * column 2, drawn at (54, 57).
     */
    private static void drawGridScreen(Graphics g) {
        if (isDirty != 0) {
            isDirty = 0;
            clearOverlays();
            boardDirty = false;
            drawPanel(-1, false);

            int page = cursorX / 15;  // identify current level page
            bigText.drawText(offscreenGraphics, getString(171 + page * 4), 64, 12, 3);

            int idx = cursorX;

            for (int n = 0; n < 3; n++) {
                // This local levelIndex shadows the static field, so drawing the grid never
                // changes the level being played.
                int levelIndex = pageIndex / 2 * 3 + n;
                String header = "\"" + getString(187 + levelIndex) + "\"";

                int py = 26 + n * 95 / 3;

                // The ball burst plays only once per level, because the marker moves from 1 to 2.
                if (extraBytes[levelIndex] == 1) {
                    extraBytes[levelIndex] = 2;
                    for (int k = 0; k < 5; k++) {
                        int cx = 9 + k * 114 / 5 + 10;
                        SpriteObject b;
                        addOverlay(b = new SpriteObject(0, 5, ballSprite, 3, cx, py + 14 + 9));
                        activateOverlay(b);
                    }
                }

                textRenderer.setFrame(10);
                textRenderer.drawText(offscreenGraphics, header, 64, py + 4, 0x11);

                if (idx < cellCount2) {
                    for (int k = 0; k < 5; k++) {
                        int cx = 9 + k * 114 / 5;
                        drawCellIcon(offscreenGraphics, idx + k, cx, py, false);
                    }
                } else {
                    offscreenGraphics.setColor(-5592406);
                    offscreenGraphics.fillRect(9, py + 14, 110, 18);
                    offscreenGraphics.drawRect(7, py + 14 - 2, 113, 21);

                    sprites[9].setFrame(0);
                    sprites[9].drawSprite(offscreenGraphics, 5, 64, py + 14 + 9, 0, 0, 0);
                }

                idx += 5;
            }

            drawProgressBar((currentCell - cursorX) % 5);
            drawItemLabels(offscreenGraphics, 63, 64);
        }

        if (dirtyFlag != 0) {
            dirtyFlag = 0;
            g.drawImage(backgroundImage, 0, 0, 0x14);

            int tileRow = (currentCell - cursorX) / 5;
            int tileX = 9 + (currentCell - cursorX) % 5 * 114 / 5;
            int tileY = 26 + tileRow * 95 / 3;

            drawCellIcon(g, currentCell, tileX, tileY, true);
            paintOverlays(g);
        }
    }

    /**
     * Chooses and starts the next cell after progress changes. The page comes from cellCount2: 20
     * unlocked cells gives (20 - 1) / 15 * 2 = 2, which is page 1. A fresh save unlocks the first
     * five cells and starts cell 0. Otherwise the first cell (in unlocked order) that is not
     * completed is looked for, and if every unlocked cell is done one of three end-of-page
     * branches runs.
     */
    private static void advanceCell() {
        pageIndex = (cellCount2 - 1) / 15 * 2;
        if (cellCount2 == 0) {
            pageIndex = 0;
            cellCount2 = 5;
            extraBytes[0] = 1;

            pickCell();
            currentCell = 0;

            setCurrentCellTile();
            lastCell = currentCell;

        } else {
            int i = 0;
            while (i < cellCount2 && cellDone[i] != 0) {
                i++;
            }
            if (i == cellCount2) {
                // Endgame: repeatedly draws random cells counted back from the last one until one
                // differs from the previous pick.
                if (cellCount2 == 60 && levelDone[3] == 1) {
                    fromTile = 6;
                    pageIndex = fromTile;

                    do {
                        currentCell = (60 - randomInt(4) - 2);
                    } while (currentCell == lastCell);

                    lastCell = currentCell;
                    bonusRow = -1;
                    setCurrentCellTile();
                } else if (bonusRow == pageIndex / 2) {
                    currentCell = (bonusRow + 1) * 15 - randomInt(5) - 1;
                    lastCell = currentCell;
                    bonusRow = -1;
                    setCurrentCellTile();
                } else {
                    // All unlocked cells on this page are done: a mode 5 bonus game starts for the
                    // page. bonusRow remembers the page so that the next call hands out one of its
                    // cells.
                    gameMode = 5;
                    pageIndex++;
                    score2 = 0;
                    resetTileCounts();
                    setState(4);
                    levelIndex = pageIndex / 2;
                    hardMode = true;
                    lastCell = -1;
                    bonusRow = levelIndex;
                    startGame();
                }
            } else {
                pickCell();

                // pickCell returned the cell just played, so it is redrawn from its own row of
                // five. If exactly four of the row are done, any other cell is accepted, even a
                // finished one; otherwise only an unfinished one.
                if (currentCell == lastCell) {
                    // avoid picking the same cell twice in a row within its row of five
                    int rowStart = currentCell / 5 * 5;

                    int m = 0;
                    for (int m2 = 0; m2 < 5; m2++) {
                        if (cellDone[rowStart + m2] == 1) {
                            m++;
                        }
                    }
                    boolean flag = false;
                    for (; !flag;) {
                        if (m == 4) {
                            currentCell = rowStart + randomInt(5);
                            flag = currentCell != lastCell;
                        }
                        else {
                            currentCell = rowStart + randomInt(5);
                            flag = currentCell != lastCell && cellDone[currentCell] != 1;
                        }
                    }
                }

                lastCell = currentCell;
                bonusRow = -1;
                setCurrentCellTile();
            }
        }
        // Records the page used, after every branch.
        fromTile = pageIndex;
    }

    /**
     * Sets the page window from pageIndex (cursorX and rowEnd, 15 cells) and selects its first
     * cell that is not done. If all 15 are done it falls back to the page's last cell. It also
     * requests a grid redraw.
     */
    private static void pickCell() {
        cursorX = pageIndex / 2 * 15;
        rowEnd = cursorX + 15;
        currentCell = rowEnd - 1;
        for (int i = cursorX; i < rowEnd; i++) {
            if (cellDone[i] == 0) {
                currentCell = i;
                break;
            }
        }
        dirtyFlag = -1;
        isDirty = -1;
        setState(16);
    }

    /**
     * Starts cell currentCell: its column picks the game variant and its row of five the level.
     * For example, cell 37 gives gameMode 2 and levelIndex 7.
     */
    private static void setCurrentCellTile() {
        gameMode = currentCell % 5;
        score2 = 0;
        resetTileCounts();
        setState(4);
        levelIndex = currentCell / 5;
        hardMode = true;
        startGame();
    }

    /**
     * Rates the finished play as 0..3 stars. Every mode except 4 rates by energy: below 15 is 0
     * stars, 15..34 is 1, 35..49 is 2, 50 and up is 3. Mode 4 rates by actionCount against the
     * level's rowLimits entry plus 2, 4 or 6: at level 0, limit 2, five actions earn 2 stars. Only
     * an improvement over cellStars[currentCell] scores, and cellStars itself is left unchanged
     * here.
     */
    private static void computeBonus() {
        int lvl = levelIndex / 3 + 1;
        // level scaling function
        //     levelIndex=5  → lvl=2
        //     levelIndex=8  → lvl=3
        //     levelIndex=11 → lvl=4
        int[] starThresholds = {0, 500 * lvl, 1500 * lvl, 2500 * lvl};

        difficulty2 = 0;
        boardX = 0;
        switch (gameMode) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 5:
                if (energy >= 15) {
                    if (energy >= 35) {
                        if (energy >= 50) {
                            difficulty2 = 3;
                        } else {
                            difficulty2 = 2;
                        }
                    } else {
                        difficulty2 = 1;
                    }
                } else {
                    difficulty2 = 0;
                }
                break;

            case 4:
                if (actionCount <= rowLimits[levelIndex] + 2) {
                    difficulty2 = 3;
                    break;
                }

                if (actionCount <= rowLimits[levelIndex] + 4) {
                    difficulty2 = 2;
                    break;
                }
                if (actionCount <= rowLimits[levelIndex] + 6) {
                    difficulty2 = 1;
                    break;
                }
                break;
        }
        if (difficulty2 > cellStars[currentCell]) {
            // Pays the gap between threshold levels. At lvl 2, going from 1 to 3 stars adds 5000 -
            // 1000 = 4000.
            boardX = starThresholds[difficulty2] - starThresholds[cellStars[currentCell]];
            score += boardX;
            if (difficulty2 == 3) {
                boolean tutorialDone = true;
                for (int i = 0; i < cellStars.length; i++) {
                    // The current cell is skipped because its 3 stars are not yet stored; when
                    // every other cell already has 3, bonusCount bit 1 queues notification 12.
                    if (cellStars[i] != 3 && i != currentCell) {
                        tutorialDone = false;
                        break;
                    }
                }
                if (tutorialDone) {
                    bonusCount |= 2;
                }
            }
        }
    }
}
