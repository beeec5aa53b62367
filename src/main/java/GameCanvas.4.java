/*
 * Runs several screens from shared static state: a reward screen that shows queued unlocks one at
 * a time, a paged viewer for help, pictures and unlocks, and a level grid of 60 cells, laid out in
 * rows of five with three rows on each 15-cell page. Update methods read pressedKeys and set
 * backgroundDirty and dirtyFlags to -1. The draw methods then rebuild the off-screen picture
 * through screenGraphics only while dirtyFlags is nonzero, and copy backBuffer to the real
 * Graphics when backgroundDirty is nonzero. advanceRow chooses the next cell to play, and
 * awardBonus grades a finished cell into a tier from 0 to 3 and pays out the rise in tier.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static int[] slotValues = new int[8];

    public static int[] slotCounts = new int[8];

    public static final int[] blueFrameColors = { 4037322, 10733026, 4037322 };

    public static final int[] pinkFrameColors = { 16375779, 16176095, 16176095 };

    public static final int[] purpleFrameColors = { 6167730, 11430655, 6167730 };

    public static final int[] tealFrameColors = { 4049562, 10740421, 4049562 };

    public static final int[] peachFrameColors = { 16376799, 16179155, 16179155 };

    public static final int[] greenFrameColors = { 6205980, 11468650, 6205980 };

    public static boolean optionEnabled = false;

    /**
     * Off-screen image, copied to the real Graphics at 0,0 with anchor 20 (TOP|LEFT) whenever
     * backgroundDirty is set.
     */
    public static Image backBuffer;

    public static Graphics screenGraphics;

    /**
     * Drives animation: frameCounter % 8 selects animation frames, and frameCounter / 2 % 4 drives
     * the cursor pulse in drawCell.
     */
    public static int frameCounter;

    public static int[] pauseMenuItems = { 70, 75, 76, 63, 64 };

    public static int[] mainMenuItems = { 36, 37, 38, 39, 40, 41, 42, 63, 64 };

    public static int[] mainMenuItemsAlt = { 36, 37, 38, 39, 40, 41, 42, 70, 64 };

    public static int[] settingsMenuItems = { 49, 50, 51, 63, 64 };

    public static int[] soundMenuItems = { 21, 44, 45, 63, 64 };

    public static int[] difficultyMenuItems = { 46, 47, 48, 63, 64 };

    public static int[] confirmMenuItems = { 33, 34, 35, 63, 64 };

    public static int[] helpMenuItems = { 52, 53, 54, 63, 64 };

    public static int[] currentMenuItems;

    public static int[] menuCursorStack = new int[8];

    public static int[][] menuItemStack = new int[8][];

    public static boolean menuRedraw;

    public static Sprite mainSprite;

    /**
     * Four-bit mask of granted bonuses; takeNextReward sets a bit as it shows that bonus, and the
     * unlock page sets all four (15).
     */
    public static int bonusUnlocks = 0;

    public static int achievementUnlocks = 0;

    /**
     * Six-bit mask of characters; in this code only the unlock viewer writes it, setting all six
     * (63).
     */
    public static int characterUnlocks = 0;

    /**
     * Queued bonus bits still to be shown; takeNextReward clears the lowest set bit each time it
     * shows one.
     */
    public static int pendingBonusUnlocks = 0;

    public static int pendingCharacterUnlocks = 0;

    /**
     * Queued achievement bits; awardBonus sets bit 1 (value 2), and takeNextReward moves each bit
     * into achievementUnlocks as it is shown.
     */
    public static int achievementFlags = 0;

    /**
     * Code of the reward now on screen: 0 none, 1–6 character, 7–10 bonus, 11–14 achievement, 15
     * and up picture number plus 15.
     */
    public static int coins;

    /**
     * Current page in the viewer; on picture screens it is also the picture index used for the
     * resource path and the badgeBitMask bit.
     */
    public static int activeTab;

    public static int selectedItemB;

    /**
     * Viewer layout: 0 command pages from commandTable, 1 info page, 2 pictures, 4 unlock page.
     */
    public static int viewerMode;

    public static int selectedItemD;

    /**
     * X of the left navigation arrow; the right arrow is mirrored at 176 - selectedItemE - 1.
     */
    public static int selectedItemE;

    /**
     * One bit per picture page; setTimer shows the picture only when the bit for activeTab is set.
     */
    public static byte badgeBitMask = 0;

    /**
     * One-shot flag for picture pages: while true, setTimer resets the layout and asks for another
     * full redraw instead of loading the picture.
     */
    public static boolean gameOver = false;

    /**
     * Fourteen pairs indexed by activeTab * 2 (title text id) and activeTab * 2 + 1 (body id); the
     * title id picks the renderer in drawCommandText: 233 intro, 234 wrapped text, 235 option
     * info, 236 item icon.
     */
    public static final int[] commandTable = { 233, 0, 234, 361, 234, 362, 235, 224, 235, 227, 235, 230, 235, 222, 235, 220, 236, 8, 236,
            9, 236, 10, 236, 11, 236, 12, 236, 14 };

    /**
     * Selects the wider 174-pixel wrap width and slightly higher y offsets for text and previews.
     */
    public static boolean compactLayout;

    public static byte[] progressFlags = new byte[4];

    /**
     * One entry per row of five (12 rows); 1 means the row was just unlocked and should spawn
     * actors, and drawItems sets it to 2 once it has done so.
     */
    public static byte[] pairTimers = new byte[12];

    /**
     * Total earned by awardBonus; it grows only by the gain between the old and the new tier.
     */
    public static int coins2 = 0;

    /**
     * Per-cell state for the 60 cells: 0 means not yet played, and 1 is drawn with the highlight
     * palette and a grade mark.
     */
    public static byte[] gridCells = new byte[60];

    /**
     * Best grade per cell, 0–3; it sets the mark palette in drawCell and the baseline that
     * awardBonus pays against.
     */
    public static byte[] cellMarks2 = new byte[60];

    /**
     * Number of unlocked cells, grown in steps of five (a full row) up to 60.
     */
    public static int cellCount = 0;

    public static int cursorIndex;

    public static boolean isMoving;

    /**
     * Cell chosen last time, or -1; advanceRow uses it to avoid picking the same cell twice in a
     * row.
     */
    public static int lastMenuIndex = -1;

    /**
     * Page whose special stage has been played, so the next pick comes from that page's last five
     * cells; -1 when none.
     */
    public static int pendingMenuIndex = -1;

    public static int fromCell;

    /**
     * Twice the current page index; it becomes odd while the page's special stage is running.
     */
    public static int currentRow;

    /**
     * First cell index of the current page (page * 15); rowEnd is the exclusive end.
     */
    public static int cellWidth;

    public static int rowEnd;

    public static byte bonusTier;

    public static int bonusGain;

    public static int pendingPicture;

    public static int stageCounter;

    public static int stageLimit = 6;

    public static int rewardTicks;

    /**
     * Kind of stage being played: the cell's column 0–4, or 5 for a page's special stage.
     */
    public static int cursorKind;

    public static int stageTimer;

    /**
     * Row of five of the selected cell (cursorIndex / 5), or the page index for a special stage.
     */
    public static int currentSlot;

    public static int actionCount;

    public static int fadeTicks;

    public static int scrollOffset;

    public static int animationTicks;

    public static int resourceCount;

    public static int energy;

    public static int[] pictureOrder = new int[6];

    /**
     * One entry per row of five, read by awardBonus as the base action count for kind-4 cells.
     */
    public static final int[] mapTileCost = { 2, 3, 4, 5, 2, 3, 5, 6, 6, 4, 3, 6 };

    public static int[][] levelGrid = new int[16][56];

    public static boolean drawBoardFlag;

    public static int pressedKeys;

    /**
     * backgroundDirty requests a copy of backBuffer to the screen; dirtyFlags requests a full
     * redraw of backBuffer. Both are set to -1 and cleared to 0 by the draw methods.
     */
    public static int backgroundDirty;

    public static int dirtyFlags;

    public static Sprite smallFont;

    public static Sprite largeFont;

    public static Sprite[] sprites;

    public static Sprite navArrows;

    public static Sprite tileSprite;

    public static boolean selectPressed;

    public static int selectHoldTime;

    // Picks the next pending reward to show, in order of priority
    private static void takeNextReward() {
        // Clears the code first, so a return with nothing queued leaves 0, which
        // updateRewardScreen reads as the end of the queue.
        coins = 0;
        // Priority is bonuses, then characters, then achievements, then a picture, taking the
        // lowest set bit each time; e.g. pending bonuses 0b0110 give code 8 and leave 0b0100.
        if (pendingBonusUnlocks != 0) {
            for (int i = 0; i < 4; i++) {
                if ((pendingBonusUnlocks & 1 << i) != 0) {
                    coins = 7 + i;
                    pendingBonusUnlocks &= ~(1 << i);
                    bonusUnlocks |= 1 << i;
                    return;
                }
            }
        }
        if (pendingCharacterUnlocks != 0) {
            for (int i = 0; i < 6; i++) {
                if ((pendingCharacterUnlocks & 1 << i) != 0) {
                    // Unlike the bonus and achievement branches, this one only clears the pending
                    // bit and does not add to a granted mask.
                    coins = 1 + i;
                    pendingCharacterUnlocks &= ~(1 << i);
                    return;
                }
            }
        }
        if (achievementFlags != 0) {
            for (int i = 0; i < 4; i++) {
                if ((achievementFlags & 1 << i) != 0) {
                    coins = 11 + i;
                    achievementFlags &= ~(1 << i);
                    achievementUnlocks |= 1 << i;
                    return;
                }
            }
        }
        if (pendingPicture != -1) {
            // gameOver is set so the picture page first runs the layout-reset pass in setTimer
            // before loading the image.
            coins = 15 + pendingPicture;
            gameOver = true;
            pendingPicture = -1;
            return;
        }
    }

    private static void updateRewardScreen() {
        rewardTicks++;
        // The first tick sets the repaint timing once. Keys are then ignored until tick 10, so a
        // key pressed in the first nine ticks cannot skip the reward.
        if (rewardTicks == 1) {
            setRepaintDelay(30);
            setFullRepaint(true);
        }
        if (rewardTicks >= 10 && pressedKeys != 0) {
            resetKeyState();
            takeNextReward();
            if (coins == 0) {
                leaveRewardScreen();
                return;
            }
            // Restarting the counter gives each later reward the same ten-tick guard.
            rewardTicks = 0;
            backgroundDirty = -1;
            dirtyFlags = -1;
        }
    }

    private static void drawStatus(Graphics graphics) {
        if (dirtyFlags != 0) {
            int showFlag = 1;
            dirtyFlags = 0;
            int oy = 166;
            drawFrame(2, false);
            largeFont.drawString(screenGraphics, getText2(20), 88, 18, 3);
            String text;
            // Branches from the highest code down: 15+ picture, 11–14 one achievement sprite each,
            // 7–10 frames 4–7 of sprites[12], and 1–6 a character sprite (sprites[31]..[36]) over
            // sprites[13].
            if (coins >= 15) {
                // The continue prompt (text 102) is hidden while gameOver is still true. On the
                // first picture pass setTimer clears it and forces a redraw, so the prompt appears
                // on the second pass.
                showFlag = !gameOver ? 1 : 0;
                activeTab = coins - 15;
                setTimer(109);
                text = getText2(212);
                screenGraphics.setColor(-601386);
                // Picture rewards draw a filled strip from y 163 to 186, and their caption moves
                // down to y 174 inside it.
                screenGraphics.fillRect(0, 163, 176, 24);
                oy = 174;
            } else if (coins >= 14) {
                sprites[17].paint(screenGraphics, 0, 88, 96, 0, 0, 0);
                text = getText2(155);
            } else if (coins >= 13) {
                sprites[16].paint(screenGraphics, 0, 88, 96, 0, 0, 0);
                text = getText2(153);
            } else if (coins >= 12) {
                sprites[15].paint(screenGraphics, 0, 88, 96, 0, 0, 0);
                text = getText2(151);
            } else if (coins >= 11) {
                sprites[14].paint(screenGraphics, 0, 88, 96, 0, 0, 0);
                text = getText2(160);
            } else if (coins >= 7) {
                int i = coins - 7;
                text = getText2(167 + i);
                sprites[12].paint(screenGraphics, 4 + i, 88, 90, 0, 0, 0);
            } else {
                sprites[13].paint(screenGraphics, 0, 88, 96, 0, 0, 0);
                sprites[31 + coins - 1].paint(screenGraphics, 0, 88, 96, 0, 0, 0);
                text = getText2(158);
            }
            if (showFlag != 0) {
                smallFont.setPalette(5);
                smallFont.drawString(screenGraphics, getText2(102), 88, 192, 3);
            }
            // Wraps the caption to 160 pixels and draws it centred at x 88, using the line breaks
            // that wrapText returns.
            final short[] pos = smallFont.wrapText(text, 160);
            smallFont.setPalette(12);
            smallFont.textMode = 0;
            smallFont.drawWrappedText(screenGraphics, text, pos, 88, oy, 0, -1, 3);
        }
        if (backgroundDirty != 0) {
            backgroundDirty = 0;
            graphics.drawImage(backBuffer, 0, 0, 20);
        }
    }

    private static void openViewer(int mode, int count, int titleId) {
        // Resets the picture order to identity 0..5 each time the viewer opens.
        for (int i = 0; i < 6; i++) {
            pictureOrder[i] = i;
        }
        resetAnimation();
        clearScreenState();
        compactLayout = false;
        backgroundDirty = -1;
        dirtyFlags = -1;
        setScreen(12);
        activeTab = 0;
        // count is the number of pages and bounds paging in updateViewer; titleId is the heading,
        // which mode 0 replaces per page.
        selectedItemB = count;
        viewerMode = mode;
        selectedItemD = titleId;
        gameOver = true;
    }

    private static void updateViewer() {
        // Key mask 0x1010 pages back and 0x2040 pages forward, both wrapping; e.g. with 14 pages,
        // back from page 0 lands on 13.
        if ((pressedKeys & 0x1010) != 0) {
            backgroundDirty = -1;
            dirtyFlags = -1;
            activeTab--;
            if (activeTab < 0) {
                activeTab = selectedItemB - 1;
            }
            // Each page change sets gameOver again, so a picture page always runs setTimer's reset
            // pass before loading.
            gameOver = true;
        }
        if ((pressedKeys & 0x2040) != 0) {
            backgroundDirty = -1;
            dirtyFlags = -1;
            activeTab++;
            if (activeTab >= selectedItemB) {
                activeTab = 0;
            }
            gameOver = true;
        }
        // On picture pages, select marks the current picture's bit in badgeBitMask so it is shown
        // from then on.
        if (viewerMode == 2 && selectPressed) {
            selectHoldTime = 0;
            badgeBitMask |= 1 << activeTab;
            backgroundDirty = -1;
            dirtyFlags = -1;
        }
        if (viewerMode == 4 && selectPressed) {
            // Unlock page: page 0 grants all four bonuses, pages 1–4 grant one achievement bit
            // each (page 3 sets bit 2), and any later page grants all six characters.
            if (activeTab == 0) {
                bonusUnlocks = 15;
            } else if (activeTab >= 1 && activeTab < 5) {
                achievementUnlocks |= 1 << activeTab - 1;
            } else {
                characterUnlocks = 63;
            }
            selectHoldTime = 0;
            backgroundDirty = -1;
            dirtyFlags = -1;
        }
        if ((pressedKeys & 0x8000) != 0) {
            backgroundDirty = -1;
            dirtyFlags = -1;
            goBack();
        }
        // Command pages copy the back buffer every tick, so drawViewer can redraw the animated
        // preview over it each frame.
        if (viewerMode == 0) {
            backgroundDirty = -1;
        }
    }

    private static void drawViewer(Graphics graphics) {
        if (dirtyFlags != 0) {
            dirtyFlags = 0;
            int frameStyle = -1;
            if (viewerMode == 2) {
                frameStyle = 2;
            }
            if (viewerMode == 4) {
                frameStyle = 2;
            }
            drawFrame(frameStyle, false);
            if (viewerMode == 0) {
                // In mode 0 the heading comes from the page's commandTable entry, which also
                // chooses the renderer in drawCommandText.
                selectedItemD = commandTable[activeTab * 2];
            }
            largeFont.drawString(screenGraphics, getText2(selectedItemD), 88, 18, 3);
            setClipRect(screenGraphics, 63, 70);
            smallFont.textMode = 1;
            smallFont.setPalette(12);
            // Arrows default to x 1 and 174; setTimer may move them beside a loaded picture or to
            // -10 during its reset pass.
            selectedItemE = 1;
            switch (viewerMode) {
                case 0 -> drawCommandText();
                case 1 -> drawInfoPage();
                case 2 -> setTimer(109);
                case 4 -> drawUnlockPage(screenGraphics);
            }
            smallFont.setPalette(5);
            smallFont.drawString(screenGraphics,
                    new StringBuffer().append("< ").append(activeTab + 1).append(" / ").append(selectedItemB).append(" >").toString(), 88,
                    viewerMode != 4 && viewerMode != 2 ? 192 : 192, 3);
            int arrowY = 109;
            if (viewerMode == 4) {
                arrowY = 166;
            }
            if (viewerMode == 2) {
                arrowY = 109;
            }
            navArrows.paint(screenGraphics, 1, selectedItemE, arrowY, 0, 0, 0);
            navArrows.paint(screenGraphics, 2, 176 - selectedItemE - 1, arrowY, 0, 0, 0);
        }
        if (backgroundDirty != 0) {
            backgroundDirty = 0;
            graphics.drawImage(backBuffer, 0, 0, 20);
            if (viewerMode == 0) {
                // The intro preview returns early because only one of the two animated overlays
                // applies to a page.
                if (selectedItemD == 233) {
                    drawIntroFrame(graphics, false);
                    return;
                }
                if (selectedItemD == 235) {
                    drawOptionInfo(graphics, false);
                }
            }
        }
    }

    private static void setTimer(int y) {
        // Pictures without their badge bit show only the locked text 216, wrapped to 150 pixels
        // and centred at y.
        if ((badgeBitMask & 1 << activeTab) == 0) {
            String text = getText2(216);
            smallFont.setPalette(10);
            smallFont.textMode = 0;
            smallFont.wrapText(text, 150);
            smallFont.drawWrappedText(screenGraphics, text, Sprite.lastLineBreaks, 88, y, 0, -1, 3);
        } else {
            // First pass for a picture: clears gameOver and asks for another redraw, so the image
            // is loaded on the next draw. The arrows sit at x -10 and 185 until then.
            if (gameOver) {
                gameOver = false;
                dirtyFlags = -1;
                backgroundDirty = -1;

                resetLayout();

                drawHealthBars();

                selectedItemE = -10;
            } else {
                backgroundDirty = -1;
                System.gc();
                // Loads resource "/i" plus the page number, builds a Sprite from its first entry
                // and releases the table, with garbage collection on both sides of the load.
                loadResourceTable("/i" + activeTab, false);
                Sprite picture;
                (picture = new Sprite()).load(readResource(0, false), 0);
                releaseResources();

                int[] bounds = new int[4];
                picture.getBounds(bounds, 0, 0, 0, 0, 0, 0);

                // The bounds are fixed-point with 8 fraction bits, so a shift right by 8 gives
                // pixels.
                int w = bounds[2] - bounds[0];
                w >>= 8;
                int h = bounds[3] - bounds[1];
                h >>= 8;

                // Puts the arrows 16 pixels outside the picture, clamped at 0; e.g. a width of 100
                // gives 22, so the arrows sit at 22 and 153.
                selectedItemE = (176 - w) / 2 - 16;
                if (selectedItemE < 0) {
                    selectedItemE = 0;
                }

                int x = (176 - w) / 2;
                // Centres the picture on y vertically and horizontally in the 176-pixel width.
                y -= h / 2;

                picture.paint(screenGraphics, 0, x, y, 0, 0, 0);

                // Draws a three-pixel frame: two inner rectangles in one colour and an outer white
                // one, each one pixel larger than the last.
                screenGraphics.setColor(10371440);
                screenGraphics.drawRect(x - 1, y - 1, w + 1, h + 1);

                screenGraphics.drawRect(x - 2, y - 2, w + 3, h + 3);

                screenGraphics.setColor(16777215);
                screenGraphics.drawRect(x - 3, y - 3, w + 5, h + 5);
                System.gc();

                resetInput(2);
            }
        }
    }

    private static void drawHud(Graphics graphics) {
        if (dirtyFlags != 0) {
            dirtyFlags = 0;
            // Redraws the fixed panel only when dirtyFlags is set, but copies the buffer and draws
            // the animated overlay on every call.
            setSize(-2389082, -4037499);
            drawPanel(screenGraphics, 0, 105, 13, 13, 140);
            // Reads the heading from commandTable for the current page, as the mode-0 viewer does.
            selectedItemD = commandTable[activeTab * 2];
            smallFont.textMode = 1;
            smallFont.setPalette(12);
            drawCommandText();
            smallFont.setPalette(0);
            smallFont.drawString(screenGraphics, getText2(selectedItemD), 88, 43, 3);
            smallFont.setPalette(5);
            smallFont.drawString(screenGraphics,
                    new StringBuffer(16).append("< ").append(activeTab + 1).append(" / ").append(selectedItemB).append(" >").toString(), 88,
                    166, 3);
            drawHealthBars();
            setClipRect(screenGraphics, 63, 70);
        }

        graphics.drawImage(backBuffer, 0, 0, 20);
        if (selectedItemD == 233) {
            drawIntroFrame(graphics, false);
        } else if (selectedItemD == 235) {
            drawOptionInfo(graphics, false);
        }
    }

    private static void drawCommandText() {
        // Dispatches on the page's title id. The intro and option cases return at once, and case
        // 236 draws the item icon and its text.
        switch (selectedItemD) {
            case 233 -> {
                drawIntroFrame(screenGraphics, true);
                return;
            }
            case 234 -> {
                String text = getText2(commandTable[2 * activeTab + 1]);

                short[] pos = smallFont.wrapText(text, compactLayout ? 174 : 150);
                smallFont.drawWrappedText(screenGraphics, text, pos, 88, 109, 0, -1, 3);
                return;
            }
            case 235 -> {
                drawOptionInfo(screenGraphics, true);
                return;
            }
            case 236 -> drawItemIcon();
        }
    }

    private static void drawOptionInfo(Graphics graphics, boolean flag) {
        // The body id selects the message and the preview: -1 and -2 pick one of two sprite
        // animations, and any other value is passed to drawBar and drawCellOverlay.
        int id = commandTable[activeTab * 2 + 1];

        String msg = "";
        int animValue = 0;
        switch (id) {
            case 220 -> {
                msg = getText2(221);
                animValue = -1;
            }
            case 222 -> {
                msg = getText2(223);
                animValue = -2;
            }
            case 224 -> {
                msg = new StringBuffer(64).append(getText2(225)).append("\n").append(getText2(226)).toString();
                animValue = 4096;
            }
            case 227 -> {
                msg = new StringBuffer(64).append(getText2(228)).append("\n").append(getText2(229)).toString();
                animValue = 128;
            }
            case 230 -> {
                msg = new StringBuffer(64).append(getText2(231)).append("\n").append(getText2(232)).toString();
                animValue = 21;
            }
        }

        // flag true draws the static text into the back buffer. false draws only the animated
        // preview on the given Graphics, at the frame given by frameCounter % 8.
        if (flag) {
            smallFont.setPalette(10);
            smallFont.drawString(graphics, getText2(id), 88, compactLayout ? 52 : 53, 17);

            smallFont.setPalette(12);
            short[] pos = smallFont.wrapText(msg, compactLayout ? 174 : 150);
            smallFont.textMode = 1;
            smallFont.drawWrappedText(graphics, msg, pos, 88, compactLayout ? 124 : 130, 0, -1, 3);
        } else {
            int y = compactLayout ? 74 : 75;
            if (animValue == -1) {
                sprites[28].paintAnimation(graphics, 0, frameCounter % 8, 88, y, 0, 0, 0);
            } else if (animValue == -2) {
                sprites[30].paintAnimation(graphics, 2, frameCounter % 8, 88, y, 0, 0, 0);
            } else {
                drawBar(graphics, animValue, 88, y, false);
                drawCellOverlay(graphics, animValue, 88, y);
            }
        }
    }

    private static void drawItemIcon() {
        int id = commandTable[2 * activeTab + 1];

        int animValue = 0;
        // Maps item ids 8–12 and 14 to description texts 237–242. Any other id leaves animValue at
        // 0, which is then used as a text id.
        switch (id) {
            case 8 -> animValue = 237;
            case 9 -> animValue = 238;
            case 10 -> animValue = 239;
            case 11 -> animValue = 240;
            case 12 -> animValue = 241;
            case 14 -> animValue = 242;
        }
        smallFont.setPalette(10);
        smallFont.drawString(screenGraphics, getText2(id), 88, compactLayout ? 52 : 53, 17);

        smallFont.setPalette(12);

        int y = compactLayout ? 74 : 75;
        // Item 14 draws two pairs of sprites side by side; ids 8–12 use frames 0–4 of sprites[9].
        if (id == 14) {
            sprites[27].paint(screenGraphics, 0, 66, y - 11, 0, 0, 0);
            sprites[27].paint(screenGraphics, 0, 88, y - 11, 0, 0, 0);
            sprites[31].paint(screenGraphics, 0, 77, y, 0, 0, 0);
            sprites[31].paint(screenGraphics, 0, 99, y, 0, 0, 0);
        } else {
            sprites[9].setPalette(0);

            sprites[9].paint(screenGraphics, id - 8, 75, y - 12, 0, 0, 0);
        }

        String msg = getText2(animValue);
        short[] pos = smallFont.wrapText(msg, compactLayout ? 174 : 150);
        smallFont.drawWrappedText(screenGraphics, msg, pos, 88, compactLayout ? 124 : 130, 0, -1, 3);
    }

    private static void drawCell(Graphics graphics, int cellIndex, int x, int y, boolean cursorVisible) {
        int anim;
        // Palette base is 4 for a cell marked 1 and 0 otherwise. The cursor adds 1 to 3 on top.
        int isActive = (anim = (gridCells[cellIndex] == 1 ? 1 : 0)) != 0 ? 4 : 0;

        if (cursorVisible) {
            int cursorAnim;
            // frameCounter / 2 % 4 gives 0,1,2,3, and the fold turns 3 into 1, so the pulse runs
            // 0,1,2,1.
            if ((cursorAnim = frameCounter / 2 % 4) >= 3) {
                cursorAnim = 4 - cursorAnim;
            }
            isActive += 1 + cursorAnim;
        }

        sprites[9].setPalette(isActive);

        // The frame is the cell's column (cellIndex % 5); the cell body is drawn 14 pixels below
        // the row's label.
        sprites[9].paint(graphics, cellIndex % 5, x, y + 14, 0, 0, 0);

        if (anim != 0) {
            // Grade 0 shows frame 24 of sprites[20]. Grades 1–3 show sprites[10] with palette 3 -
            // grade, so grade 3 uses palette 0.
            if (cellMarks2[cellIndex] == 0) {
                sprites[20].paint(graphics, 24, x + 26 + 0, y + 14 + 24 + 0, 0, 0, 0);
            } else {
                sprites[10].setPalette(3 - cellMarks2[cellIndex]);
                sprites[10].paint(graphics, 0, x + 26 + 0, y + 14 + 24 + 0, 0, 0, 0);
            }
        }
    }

    private static void drawBottomBar(int selectedCell) {
        screenGraphics.setColor(-680514);
        screenGraphics.drawLine(8, 162, 168, 162);

        screenGraphics.setColor(-601386);
        screenGraphics.fillRect(8, 163, 160, 15);

        smallFont.setPalette(12);
        // Labels the selected column with text 8 + column, between the two arrows.
        smallFont.drawString(screenGraphics, getText2(8 + selectedCell), 88, 170, 3);

        navArrows.paint(screenGraphics, 1, 8, 170, 0, 0, 0);
        navArrows.paint(screenGraphics, 2, 167, 170, 0, 0, 0);
    }

    private static void drawItems(Graphics graphics) {
        if (dirtyFlags != 0) {
            dirtyFlags = 0;
            resetAnimation();
            drawBoardFlag = false;

            drawFrame(-1, false);
            // cellWidth / 15 is the page index, so each page title is 4 text ids after the
            // previous one.
            int rowIndex = cellWidth / 15;
            largeFont.drawString(screenGraphics, getText2(171 + rowIndex * 4), 88, 18, 3);
            int idx = cellWidth;
            for (int i = 0; i < 3; i++) {
                // currentRow / 2 is the page, so hintIndex names the row of five; rows sit at y
                // 40, 79 and 119.
                int hintIndex = currentRow / 2 * 3 + i;
                String hint = new StringBuffer(32).append("\"").append(getText2(187 + hintIndex)).append("\"").toString();
                int cellY = 40 + i * 119 / 3;
                // A newly unlocked row spawns five actors, one over each cell, only once, because
                // the timer then moves from 1 to 2.
                if (pairTimers[hintIndex] == 1) {
                    pairTimers[hintIndex] = 2;
                    for (int z = 0; z < 5; z++) {
                        int cellX = 12 + z * 156 / 5 + 13;
                        Actor actor;
                        addActor(actor = new Actor(0, 5, tileSprite, 3, cellX, cellY + 14 + 12));

                        initActor(actor);
                    }
                }

                smallFont.setPalette(10);
                smallFont.drawString(screenGraphics, hint, 88, cellY + 3, 17);

                // Rows below cellCount draw five cells at x 12, 43, 74, 105 and 136; later rows
                // draw a grey locked box with frame 5 of sprites[9].
                if (idx < cellCount) {
                    for (int j = 0; j < 5; j++) {
                        int cellX = 12 + j * 156 / 5;
                        drawCell(screenGraphics, idx + j, cellX, cellY, false);
                    }
                } else {
                    screenGraphics.setColor(-5592406);
                    screenGraphics.fillRect(13, cellY + 14 + 1, 150, 22);
                    screenGraphics.drawRect(11, cellY + 14 - 1, 153, 25);

                    sprites[9].setPalette(0);
                    sprites[9].paint(screenGraphics, 5, 88, cellY + 14 + 12, 0, 0, 0);
                }
                idx += 5;
            }
            drawBottomBar((cursorIndex - cellWidth) % 5);
            setClipRect(screenGraphics, 63, 64);
        }
        if (backgroundDirty != 0) {
            backgroundDirty = 0;
            graphics.drawImage(backBuffer, 0, 0, 20);
            // The selected cell is drawn again over the copied buffer with the pulsing cursor
            // palette, so only the blit and this cell change per frame.
            int i = (cursorIndex - cellWidth) / 5;
            int cellX = 12 + (cursorIndex - cellWidth) % 5 * 156 / 5;
            int cellY = 40 + i * 119 / 3;
            drawCell(graphics, cursorIndex, cellX, cellY, true);

            drawPause(graphics);
        }
    }

    private static void advanceRow() {
        // Page of the last unlocked cell, doubled; e.g. 30 cells gives 2 * (29 / 15) = 2.
        currentRow = 2 * ((cellCount - 1) / 15);
        // No cells unlocked: unlock the first row, flag it for the unlock effect and start with
        // cell 0.
        if (cellCount == 0) {
            currentRow = 0;
            cellCount = 5;
            pairTimers[0] = 1;
            pickRowRange();
            cursorIndex = 0;
            moveCursorToCell();
            lastMenuIndex = cursorIndex;
        } else {
            int i;
            // Finds the first unplayed cell among the unlocked ones; i equals cellCount when every
            // unlocked cell has been played.
            for (i = 0; i < cellCount && gridCells[i] != 0; i++) {
            }
            if (i == cellCount) {
                // All 60 cells played with progressFlags[3] set: pick a random cell near the end,
                // other than the last one picked; e.g. nextRandom(4) giving 1 selects 57.
                if (cellCount == 60 && progressFlags[3] == 1) {
                    fromCell = 6;

                    currentRow = fromCell;
                    do {
                        cursorIndex = 60 - nextRandom(4) - 2;
                    } while (cursorIndex == lastMenuIndex);
                    lastMenuIndex = cursorIndex;

                    pendingMenuIndex = -1;
                    moveCursorToCell();
                } else if (pendingMenuIndex == currentRow / 2) {
                    cursorIndex = (pendingMenuIndex + 1) * 15 - nextRandom(5) - 1;
                    lastMenuIndex = cursorIndex;

                    pendingMenuIndex = -1;
                    moveCursorToCell();
                } else {
                    // Otherwise the page's special stage (kind 5) starts. currentRow turns odd,
                    // and pendingMenuIndex is set to this page so the next call takes the branch
                    // above.
                    cursorKind = 5;
                    currentRow++;
                    fadeTicks = 0;
                    countTypes();
                    setScreen(4);
                    currentSlot = currentRow / 2;
                    isMoving = true;
                    lastMenuIndex = -1;
                    pendingMenuIndex = currentSlot;
                    startGame2();
                }
            } else {
                pickRowRange();
                // Same cell as last time: pick again within its row of five. If four cells are
                // already marked 1, any other cell will do; otherwise it must also not be marked
                // 1.
                if (cursorIndex == lastMenuIndex) {
                    int z = cursorIndex / 5 * 5;
                    int tmp = 0;
                    for (int w = 0; w < 5; w++) {
                        if (gridCells[z + w] == 1) {
                            tmp++;
                        }
                    }
                    for (int found = 0; found == 0;) {
                        if (tmp == 4) {
                            cursorIndex = z + nextRandom(5);
                            found = cursorIndex != lastMenuIndex ? 1 : 0;
                        } else {
                            cursorIndex = z + nextRandom(5);
                            found = cursorIndex != lastMenuIndex && gridCells[cursorIndex] != 1 ? 1 : 0;
                        }
                    }
                }

                lastMenuIndex = cursorIndex;
                pendingMenuIndex = -1;
                moveCursorToCell();
            }
        }
        fromCell = currentRow;
    }

    private static void pickRowRange() {
        // The cursor falls back to the page's last cell when the whole page is played, else goes
        // to its first unplayed cell.
        cellWidth = currentRow / 2 * 15;
        rowEnd = cellWidth + 15;
        cursorIndex = rowEnd - 1;
        for (int i = cellWidth; i < rowEnd; i++) {
            if (gridCells[i] == 0) {
                cursorIndex = i;
                break;
            }
        }
        backgroundDirty = -1;
        dirtyFlags = -1;
        setScreen(16);
    }

    private static void moveCursorToCell() {
        // Column and row come from the cell index; e.g. cell 23 gives kind 3 in row 4.
        cursorKind = cursorIndex % 5;
        fadeTicks = 0;
        countTypes();
        setScreen(4);
        currentSlot = cursorIndex / 5;
        isMoving = true;
        startGame2();
    }

    private static void awardBonus() {
        // Three rows per page, so the unit is page + 1; e.g. row 4 gives unit 2 and thresholds 0,
        // 1000, 3000, 5000.
        int unit = currentSlot / 3 + 1;
        int[] thresholds = { 0, 500 * unit, 1500 * unit, 2500 * unit };
        bonusTier = 0;
        bonusGain = 0;
        switch (cursorKind) {
            // Kinds 0–3 and the special kind 5 are graded on energy: below 15 tier 0, below 35
            // tier 1, below 50 tier 2, otherwise tier 3.
            case 0, 1, 2, 3, 5 -> {
                if (energy < 15) {
                    bonusTier = 0;
                } else if (energy < 35) {
                    bonusTier = 1;
                } else if (energy < 50) {
                    bonusTier = 2;
                } else {
                    bonusTier = 3;
                }
            }
            case 4 -> {
                // Kind 4 is graded on actions against the row's base cost: within base + 2 gives
                // tier 3, + 4 tier 2, + 6 tier 1, and beyond that stays 0.
                if (actionCount <= mapTileCost[currentSlot] + 2) {
                    bonusTier = 3;
                } else if (actionCount <= mapTileCost[currentSlot] + 4) {
                    bonusTier = 2;
                } else if (actionCount <= mapTileCost[currentSlot] + 6) {
                    bonusTier = 1;
                }
            }
        }

        // Only an improvement pays, and only the difference; e.g. unit 2 going from grade 1 to
        // tier 3 pays 5000 - 1000 = 4000. cellMarks2 itself is not changed here.
        if (bonusTier > cellMarks2[cursorIndex]) {
            bonusGain = thresholds[bonusTier] - thresholds[cellMarks2[cursorIndex]];
            coins2 += bonusGain;

            if (bonusTier == 3) {
                // Reaching tier 3 queues achievement bit 1 when every other cell is already graded
                // 3.
                int q = 1;
                for (int i = 0; i < cellMarks2.length; i++) {
                    if (cellMarks2[i] != 3 && i != cursorIndex) {
                        q = 0;
                        break;
                    }
                }
                if (q != 0) {
                    achievementFlags |= 2;
                }
            }
        }
    }
}
