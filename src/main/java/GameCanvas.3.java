/*
 * Drives the startup screens and several static pages of a 176x205 MIDP canvas. runLoadStep and
 * advanceState are two staged loaders. Each call runs the one step chosen by actionLock, and a
 * step can lower or reset actionLock to ask for itself again. Both bump pendingItem, which
 * drawSplash and drawMap turn into a progress bar out of 10 and 65. The back buffer made by
 * runLoadStep case 3 is then reused by the later screens: loadLabels lays out a tall text column
 * that drawBattle scrolls through a ring of row slots in it, and drawStats and drawMenu draw the
 * page picked by activeTab.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
    /**
     * Filled in advanceState case 8 from points 1..8 of sprites[37]: barCurrent gets (ai[0] +
     * ai[2]) >> 9 and barTarget gets ai[1] >> 8.
     */
    public static int[] barCurrent = new int[8];
    public static int[] barTarget = new int[8];
    public static final int[] blueGradient = {4037322, 10733026, 4037322};
    public static final int[] pinkGradient = {16375779, 16176095, 16176095};
    public static final int[] purpleGradient = {6167730, 11430655, 6167730};
    public static final int[] greenGradient = {4049562, 10740421, 4049562};
    /**
     * drawMenu uses these as the x positions of the four bonus panels on tab 0, not as amounts, so
     * panel 0 sits at the right and panel 2 at the left edge.
     */
    public static final int[] bonusValues = {133, 45, 1, 89};
    /**
     * drawMenu's default page reads animFramesA and animFramesB as the x and y positions of the
     * six badges, paired by index.
     */
    public static final int[] animFramesA = {29, 88, 146, 30, 88, 146};
    public static final int[] animFramesB = {56, 62, 56, 110, 116, 110};
    public static GameCanvas instance;
    public static boolean isSuspended = false;
    public static int nextState = -1;
    public static Image backBuffer;
    public static Graphics screenGraphics;
    public static int frameCounter;
    /**
     * Step counter switched on by runLoadStep and advanceState; a step that lowers it or sets it
     * back asks to be run again.
     */
    public static int actionLock;
    public static int[] mainMenu = {0, 1, 2, 3, 4, 5, 74, 29, 6, 7, 70, 64};
    public static int[] optionsMenu = {3, 13, 16, 15, 14, 63, 64};
    public static int[] soundMenu = {4, 17, 18, 19, 20, 21, 63, 64};
    public static int[] helpMenu = {5, 22, 24, 26, 36, 63, 64};
    public static int[] pauseMenu = {70, 30, 5, 29, 31, 32, 0, 7, 63, 64};
    public static int[] confirmMenu = {70, 75, 76, 63, 64};
    public static int[] altLevelMenuIds = {36, 37, 38, 39, 40, 41, 42, 70, 64};
    public static int[][] menuStack = new int[8][];
    public static int languageIndex = -1;
    public static long startTime;
    public static Image backImage;
    public static Image frameImage;
    public static Sprite bgSprite;
    /**
     * Progress count for drawProgressBar; -1 hides the bar, and -2 also turns on drawMap's
     * blinking key prompt.
     */
    public static int pendingItem = -1;
    public static int activeSlot;
    /**
     * Per-label y offset inside the text column, or -1 for spacer lines; real offsets rise with
     * the index, which lets drawBattle stop early.
     */
    public static int[] labelOffsets;
    /**
     * scrollLimit is where scrollPos wraps; dragX2 is the last row index rendered (-1 forces a
     * render), dragY2 the ring slot 0..7 in backBuffer, and fadeLevel the scroll speed in 1/256
     * pixel per drawBattle call.
     */
    public static int scrollLimit;
    public static int scrollPos;
    public static int dragX2;
    public static int dragY2;
    public static int fadeLevel;
    public static int labelCount;
    /**
     * Bits 0..3 mark the four bonus panels drawMenu shows; 15 means all four are set.
     */
    public static int doneFlagsA = 0;
    /**
     * drawMenu ORs bits 0, 2 and 3 into achievementMask from the level, score and round-length
     * records, while bit 1 is read but not set by these methods; achievedMask bit i is set once
     * actionDamage[i] reaches 5000.
     */
    public static int achievementMask = 0;
    public static int achievedMask = 0;
    /**
     * Page selector: drawStats uses 0..2, drawMenu 0..4 with any other value giving the badge
     * page.
     */
    public static int activeTab;
    public static int coins2 = 0;
    public static int[] columnOffsets = new int[10];
    public static int[] rowOffsets = new int[9];
    /**
     * Sized for 56 cells, but the splash here uses only the first seven entries of cellTypes,
     * cellOffsetX and cellOffsetY, one per 22-pixel column.
     */
    public static int[] cellTypes = new int[56];
    public static int[] cellOffsetX = new int[56];
    public static int[] cellOffsetY = new int[56];
    /**
     * drawMenu uses only the length: a levelIndex of 14 or more (length minus 2) sets achievement
     * bit 0.
     */
    public static int[] scoreThresholds = {0, 10, 25, 50, 100, 250, 500, 750, 1000, 1500, 2500, 3000, 5000, 7500, 10000, 99999};
    public static int soundLevel = 1;
    public static int resourceIndex;
    /**
     * Set in advanceState case 2 to 20 plus Sprite.lastWidth as left by setText(":00").
     */
    public static int repeatTicks;
    public static byte[] animData;
    public static int[] actionDamage = new int[6];
    public static int totalPlayTime = 0;
    public static int bonusCount = 0;
    public static int hintCount2 = 0;
    public static int failCount = 0;
    public static int cascadeCount = 0;
    public static int bestStreak = 0;
    public static int bestMatches = 0;
    public static int bestScoreSnapshot = 0;
    public static int bestWin = 0;
    public static int freeSpins = 0;
    public static int bestCombo = 0;
    public static int fiveCellCount = 0;
    public static int levelIndex = 0;
    public static int[][] boardHistory = new int[16][56];
    public static int bestRatio = 0;
    /**
     * -1 means no round recorded: formatTime prints "-:--" and drawMenu skips the under-120 check.
     */
    public static int bestRoundLength = -1;
    public static boolean isBusy = true;
    public static boolean firstRun = true;
    public static int heldKeys;
    public static int pressedKeys;
    public static int redrawBoard;
    public static int redrawScreen;
    public static Sprite smallFont;
    public static Sprite numberRenderer;
    public static Sprite largeFont;
    public static Sprite[] sprites;
    public static Sprite cursorSprite;
    public static Sprite tileSprite;
    public static String versionString = "x.x.x";
    /**
     * Application property read in advanceState case 1 into versionString, which drawBattle
     * appends to label 2.
     */
    private static String VERSION_KEY = "MIDlet-Version";

    /**
     * Loads the first assets one step per call. It animates the falling-tile splash, builds the
     * back buffer, then loads fonts and the first sprites from packed resource tables. Each
     * loadResourceTable is read by index through readResource and ended by releaseResources before
     * the next table is opened.
     */
    private static void runLoadStep()
    {
        switch(actionLock)
        {
        case 0:
            return;

        case 1:
            // A failed image load is swallowed; drawSplash then skips the tiles while frameImage
            // is null.
            try
            {
                backImage = Image.createImage("/g");
                frameImage = Image.createImage("/p");
            }
            catch(Exception exception) { }
            // Seven columns at x = 11, 33, ..., 143 start above the top edge, staggered by
            // nextRandom(44), each with a tile type from nextRandom(6).
            for(int j = 0; j < 7; j++)
            {
                cellTypes[j] = nextRandom(6);
                cellOffsetY[j] = -22 - nextRandom(44);
                cellOffsetX[j] = 11 + j * 22;
            }

            break;

        case 2:
            // keep dropping the tiles until every column has left the screen
            for(int k = 0; k < 7; k++)
            {
                // Offsets move 16 pixels per call, so a tile starting at -40 is still below 205
                // after 15 moves (200) and clears it on the 16th (216).
                if(cellOffsetY[k] < 205)
                    actionLock = 1;
                cellOffsetY[k] += 16;
            }

            break;

        case 3:
            // The tile strip is dropped before the 176x205 buffer is allocated, with gc on both
            // sides, so the two are not held at once.
            frameImage = null;
            try
            {
                System.gc();
                backBuffer = Image.createImage(176, 205);
                screenGraphics = backBuffer.getGraphics();
                screenGraphics.setClip(0, 0, 176, 205);
                System.gc();
            }
            catch(Exception exception1) { }
            // Anchor 3 is HCENTER|VCENTER, so the background is centred at (88, 102) and stays as
            // the backdrop the progress bar is drawn over.
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 176, 205);
            screenGraphics.drawImage(backImage, 88, 102, 3);
            backImage = null;
            System.gc();
            // Starts the minimum splash time that the default step checks.
            startTime = System.currentTimeMillis();
            break;

        case 4:
            // Progress restarts at 0; cases 5 to 14 each add one, reaching 10, the total
            // drawSplash passes to drawProgressBar.
            pendingItem = 0;
            prepareLoading(false);
            break;

        case 5:
            pendingItem++;
            loadResourceTable("/d1", true);
            break;

        case 6:
            pendingItem++;
            smallFont = new Sprite();
            smallFont.load(readResource(0, false), 0);
            break;

        case 7:
            pendingItem++;
            numberRenderer = new Sprite();
            numberRenderer.load(readResource(1, false), 0);
            break;

        case 8:
            pendingItem++;
            largeFont = new Sprite();
            largeFont.load(readResource(2, false), 0);
            // The same readResource(3) result is shared by all three fonts through their isLoaded
            // field.
            smallFont.isLoaded = readResource(3, false);
            numberRenderer.isLoaded = smallFont.isLoaded;
            largeFont.isLoaded = smallFont.isLoaded;
            animData = readResource(4, false);
            releaseResources();
            largeFont.alignment = 2;
            break;

        case 9:
            pendingItem++;
            // 38 slots: advanceState fills 0..36 from /d3, /d4 and /d5, skipping any slot already
            // set in /d3 and /d5, so the early loads of 0, 1, 20, 21 and 26 here are kept.
            sprites = new Sprite[38];
            loadResourceTable("/d3", true);
            break;

        case 10:
            pendingItem++;
            sprites[0] = new Sprite();
            sprites[0].load(readResource(0, false), 0);
            break;

        case 11:
            pendingItem++;
            sprites[1] = new Sprite();
            sprites[1].load(readResource(1, false), 0);
            releaseResources();
            sprites[1].setBounds(0, 0, -1, -1);
            break;

        case 12:
            pendingItem++;
            loadResourceTable("/d5", true);
            sprites[20] = new Sprite();
            sprites[20].load(readResource(0, false), 0);
            sprites[26] = new Sprite();
            // Slot 26 takes /d5 entry 6, matching advanceState's rule that slot n comes from /d5
            // entry n - 20.
            sprites[26].load(readResource(6, false), 0);
            sprites[21] = new Sprite();
            sprites[21].load(readResource(1, false), 0);
            tileSprite = sprites[21];
            releaseResources();
            break;

        case 13:
            pendingItem++;
            loadResourceTable("/d2", true);
            break;

        case 14:
            pendingItem++;
            bgSprite = new Sprite();
            bgSprite.load(readResource(0, false), 0);
            releaseResources();
            break;

        default:
            {
                // the splash stays for at least three seconds
                long l;
                // A clock that reads earlier than startTime ends the wait at once instead of
                // stalling.
                if((l = System.currentTimeMillis()) >= startTime && l - startTime <= 3000L)
                    break;
                // -1 hides the progress bar from here on.
                pendingItem = -1;
                boolean flag;
                // flag records that no language was set yet, so the language menu is pushed over
                // the first menu with entry 1 + languageIndex selected.
                if(flag = languageIndex == -1)
                {
                    isBusy = false;
                    detectLanguage();
                }
                loadStage(languageIndex);
                // The first launch opens this menu with entry 1 selected, later passes with entry
                // 2.
                setMenu(new int[] {
                    55, 56, 57, 70, 64
                }, firstRun ? 1 : 2);
                firstRun = false;
                setScreen(2);
                if(flag)
                {
                    pushState();
                    setMenu(altLevelMenuIds, 1 + languageIndex);
                    setScreen(2);
                }
                break;
            }
        }
    }

    /**
     * Before case 3 creates backBuffer, paints the falling tiles straight to the screen;
     * afterwards, draws the progress bar into backBuffer and copies it out.
     */
    private static void drawSplash(Graphics graphics)
    {
        if(backBuffer == null)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 205);
            if(frameImage != null)
            {
                for(int i = 0; i < 7; i++)
                    if(cellOffsetY[i] > 0)
                    {
                        // The first clip covers the column from the top to the tile's middle and
                        // reveals the background there, so each falling tile uncovers its column;
                        // the second clip is the 22x22 tile cell.
                        graphics.setClip(cellOffsetX[i], 0, 22, cellOffsetY[i] + 11);
                        graphics.drawImage(backImage, 88, 102, 3);
                        graphics.setClip(cellOffsetX[i], cellOffsetY[i], 22, 22);
                        // frameImage holds tile faces side by side 22 pixels apart; shifting it
                        // left by type * 22 puts that face in the cell, e.g. type 3 in column x 77
                        // draws the image at 11, showing its pixels 66..87.
                        graphics.drawImage(frameImage, cellOffsetX[i] - cellTypes[i] * 22, cellOffsetY[i], 0);
                    }

            }
        } else
        {
            // Total 10 matches the ten increments of runLoadStep cases 5 to 14.
            drawProgressBar(screenGraphics, 189, pendingItem, 10);
            graphics.drawImage(backBuffer, 0, 0, 20);
        }
    }

    /**
     * Second loader, stepped by actionLock like runLoadStep but counting progress out of 65 for
     * drawMap. It draws the title backdrop, reads the version and sound, loads the remaining
     * sprites slot by slot, then waits for a key before the main menu.
     */
    private static void advanceState()
    {
        // Counted before the switch, so repeated steps also advance the bar; case 9 overrides it
        // with -2.
        pendingItem++;
        switch(actionLock)
        {
        case 0:
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 176, 205);
            bgSprite.paint(screenGraphics, 0, 0, 96, 0, 0, 0);
            bgSprite = null;
            System.gc();
            smallFont.setFrame(10);
            // Anchor 40 is BOTTOM|RIGHT, so text 371 sits in the bottom-right corner.
            smallFont.drawText(screenGraphics, getText2(371), 176, 204, 40);
            break;

        case 1:
            versionString = GloftPH.getInstance().getAppProperty(VERSION_KEY);
            loadSoundBuffers();
            queueSound(0, -1);
            break;

        case 2:
            smallFont.reset();
            smallFont.setBounds(0, 0, -1, -1);
            smallFont.setBounds(10, 0, -1, -1);
            smallFont.setText(":00");
            // Sprite.lastWidth is read right after setText(":00"), so repeatTicks is 20 plus
            // whatever that call left there.
            repeatTicks = 20 + Sprite.lastWidth;
            numberRenderer.reset();
            numberRenderer.setBounds(0, 0, -1, -1);
            largeFont.alignment = 2;
            break;

        case 3:
            loadResourceTable("/d3", true);
            activeSlot = 0;
            break;

        case 4:
            // one sprite per call; stepping back repeats this step
            if(activeSlot < 8)
            {
                if(sprites[activeSlot] == null)
                {
                    sprites[activeSlot] = new Sprite();
                    sprites[activeSlot].load(readResource(activeSlot, false), 0);
                }
                activeSlot++;
                actionLock--;
                break;
            }
            releaseResources();
            loadResourceTable("/d4", true);
            break;

        case 5:
            // Slots 8..19 come from /d4 entries 0..11 with no null check, as no earlier step fills
            // them.
            if(activeSlot < 20)
            {
                sprites[activeSlot] = new Sprite();
                sprites[activeSlot].load(readResource(activeSlot - 8, false), 0);
                activeSlot++;
                actionLock--;
                break;
            }
            releaseResources();
            loadResourceTable("/d5", true);
            break;

        case 6:
            // Slots 20..36 come from /d5 entries 0..16; 20, 21 and 26 already exist from
            // runLoadStep.
            if(activeSlot < 37)
            {
                if(sprites[activeSlot] == null)
                {
                    sprites[activeSlot] = new Sprite();
                    sprites[activeSlot].load(readResource(activeSlot - 20, false), 0);
                }
                activeSlot++;
                actionLock--;
                break;
            }
            releaseResources();
            cursorSprite = sprites[20];
            tileSprite = sprites[21];
            // Restarts at 20 so case 7 walks the same /d5 slots.
            activeSlot = 20;
            break;

        case 7:
            if(activeSlot < 37)
            {
                sprites[activeSlot].setBounds(0, 0, -1, -1);
                sprites[activeSlot].update();
                activeSlot++;
                actionLock--;
                break;
            }
            break;

        case 8:
            sprites[1].setBounds(0, 0, -1, -1);
            sprites[1].update();
            // (ai[0] + ai[2]) >> 9 halves the sum and drops 8 fraction bits, so 2560 and 5120 give
            // 7680 >> 9 = 15; ai[1] >> 8 keeps the whole part of the second value.
            for(int i = 0; i < barCurrent.length; i++)
            {
                int ai[] = new int[4];
                sprites[37].getPoint(ai, 1 + i, 0);
                int j = ai[0] + ai[2] >> 9;
                int k = ai[1] >> 8;
                barCurrent[i] = j;
                barTarget[i] = k;
            }

            // Grid origins 22 pixels apart: ten columns at 0..198 and nine rows at 0..176.
            for(int l = 0; l < 10; l++)
                columnOffsets[l] = l * 22;

            for(int i1 = 0; i1 < 9; i1++)
                rowOffsets[i1] = i1 * 22;

            break;

        case 9:
            // wait here until a key is pressed
            pendingItem = -2;
            // Stays here while pressedKeys is 0; any key moves on to the main menu in case 10.
            if(pressedKeys == 0)
                actionLock--;
            break;

        case 10:
            setMenu(mainMenu, 1);
            setScreen(2);
            break;

        default:
            break;
        }
    }

    /**
     * Draws a 160-pixel bar at height i whose fill is j/k of the width, capped at full, e.g. j =
     * 13, k = 65 fills 32 pixels. A negative j draws nothing, which is how -1 and -2 hide it; k
     * must not be 0.
     */
    private static void drawProgressBar(Graphics graphics, int i, int j, int k)
    {
        if(j < 0)
            return;
        graphics.setColor(-7323806);
        graphics.fillRect(7, i - 1, 162, 6);
        // -1 sets white, since setColor keeps only the low 24 bits.
        graphics.setColor(-1);
        graphics.drawRect(6, i - 2, 163, 7);
        int l;
        if((l = 160 * j / k) > 160)
            l = 160;
        graphics.setColor(-3509617);
        graphics.fillRect(8, i, l, 4);
    }

    private static void drawMap(Graphics graphics)
    {
        graphics.drawImage(backBuffer, 0, 0, 20);
        if(actionLock >= 0)
            drawProgressBar(graphics, 189, pendingItem, 65);
        // frameCounter % 10 < 5 shows text 102 for five frames and hides it for five.
        if(pendingItem == -2 && frameCounter % 10 < 5)
        {
            smallFont.setFrame(5);
            smallFont.drawText(graphics, getText2(102), 88, 189, 3);
        }
    }

    /**
     * Lays out texts 363..435 as one tall column and opens screen 6 for drawBattle to scroll. The
     * back buffer is cleared to the page colour because drawBattle reuses its top 176 rows as
     * eight 22-pixel row slots.
     */
    private static void loadLabels()
    {
        getText2(363);
        labelCount = 73;
        labelOffsets = new int[labelCount];
        int j = 0;
        for(int i = 0; i < labelCount; i++)
        {
            labelOffsets[i] = -1;
            String s;
            // empty and "*" lines leave a large gap, "-" a small one
            if((s = getText2(363 + i)).compareTo("") == 0)
                j += 33;
            else
            if(s.compareTo("*") == 0)
                j += 33;
            else
            if(s.compareTo("-") == 0)
            {
                j += 4;
            } else
            {
                // Only real lines get an offset, each 11 pixels tall.
                labelOffsets[i] = j;
                j += 11;
            }
        }

        // Adds 102 pixels of tail and rounds down to whole 22-pixel rows: j = 500 gives 602 / 22 =
        // 27 rows, so 594.
        scrollLimit = (102 + j) / 22 * 22;
        scrollPos = 0;
        // -1 matches no row index, so the first drawBattle renders row 0; fadeLevel 512 is 2
        // pixels per call.
        dragX2 = -1;
        dragY2 = 0;
        fadeLevel = 512;
        setScreen(6);
        // A non-zero redrawBoard makes drawBattle repaint its static frame on the next call.
        redrawBoard = -1;
        redrawScreen = -1;
        screenGraphics.setClip(0, 0, 176, 205);
        screenGraphics.setColor(-601386);
        screenGraphics.fillRect(0, 0, 176, 205);
    }

    /**
     * Key bit 0x8000 leaves the scrolling screen, dropping the offsets array before popState.
     */
    private static void releaseLabelsIfFlagged()
    {
        if((pressedKeys & 0x8000) != 0)
        {
            labelOffsets = null;
            System.gc();
            popState();
        }
    }

    /**
     * Scrolls the text laid out by loadLabels through a 154-pixel window from y 32 to 186. The
     * speed eases toward a target set by held keys, and each new 22-pixel row is rendered once
     * into a ring of eight slots in backBuffer.
     */
    private static void drawBattle(Graphics graphics)
    {
        // The static frame (background sprite, footer bands and title text 6) is painted only when
        // redrawBoard is non-zero.
        if(redrawBoard != 0)
        {
            redrawBoard = 0;
            graphics.setClip(0, 0, 176, 205);
            sprites[1].paint(graphics, 0, 0, 0, 0, 0, 0);
            graphics.setColor(-601386);
            graphics.fillRect(0, 198, 176, 7);
            graphics.setColor(-1);
            graphics.fillRect(0, 186, 176, 12);
            largeFont.drawText(graphics, getText2(6), 88, 18, 3);
            drawBorder(graphics, 63, 70);
        }
        // Target speed in 1/256 pixel: 512 is 2 pixels per call, 2048 with keys 0x900 held, halved
        // by keys 0x404; both together give 1024.
        int i = 512;
        if((heldKeys & 0x900) != 0)
            i = 2048;
        if((heldKeys & 0x404) != 0)
            i >>= 1;
        // Moves a quarter of the way to the target, e.g. 512 toward 2048 gives (1536 + 2048) >> 2
        // = 896; the shift rounds down and can stall short (2045 stays 2045), hence the snap
        // within 4.
        fadeLevel = 3 * fadeLevel + i >> 2;
        if(Math.abs(fadeLevel - i) < 4)
            fadeLevel = i;
        scrollPos += fadeLevel >> 8;
        // Wrapping to 0 and resetting dragX2 restarts from the top and forces row 0 to be rendered
        // again.
        if(scrollPos >= scrollLimit)
        {
            dragX2 = -1;
            scrollPos = 0;
        }
        // j is the top row index, k the pixel offset inside it.
        int j = scrollPos / 22;
        int k = scrollPos % 22;
        if(j != dragX2)
        {
            // render the newly visible row into the ring buffer
            dragX2 = j;
            dragY2++;
            if(dragY2 == 8)
                dragY2 = 0;
            int l;
            // The new row goes into the slot before dragY2, wrapping slot -1 to y 154; that slot
            // is the last one in the window, so new text enters at the bottom.
            if((l = (dragY2 - 1) * 22) < 0)
                l += 176;
            screenGraphics.setClip(0, l, 176, 22);
            screenGraphics.setColor(-601386);
            screenGraphics.fillRect(0, l, 176, 22);
            // Only labels overlapping this row are drawn, shifted into the slot and cut by its
            // clip; the loop stops at the first label below the row since offsets rise.
            int i1 = j * 22;
            for(int l1 = 0; l1 < labelCount; l1++)
            {
                int i2;
                if((i2 = labelOffsets[l1]) < 0)
                    continue;
                if(i2 + 11 < i1)
                    continue;
                if(i2 > i1 + 22)
                    break;
                smallFont.setFrame(12);
                if(l1 == 2)
                {
                    // Label 2 is followed by versionString.
                    String s = new StringBuffer().append(getText2(363 + l1)).append(versionString).append(" ").toString();
                    smallFont.drawText(screenGraphics, s, 88, l + i2 - i1, 17);
                } else
                {
                    smallFont.drawText(screenGraphics, getText2(363 + l1), 88, l + i2 - i1, 17);
                }
            }

        }
        // The window starts at slot dragY2 plus k pixels; j2 is how much fits before the ring's
        // end at row 176, e.g. dragY2 = 3, k = 10 gives j1 = 66 and j2 = 100, so buffer rows
        // 76..175 show at y 32..131.
        int j1 = dragY2 * 22;
        int j2;
        if((j2 = 176 - j1 - k) > 0)
        {
            if(j2 > 154)
                j2 = 154;
            graphics.setClip(0, 32, 176, j2);
            graphics.drawImage(backBuffer, 0, 32 - k - j1, 20);
        }
        // The rest wraps to the ring's top: in that example buffer rows 0..53 fill y 132..185.
        if(j2 < 154)
        {
            graphics.setClip(0, 32 + j2, 176, 154 - j2);
            graphics.drawImage(backBuffer, 0, 32 + j2, 20);
        }
        graphics.setClip(0, 0, 176, 205);
    }

    /**
     * Seconds to text; -1 gives "-:--". With flag it is h:mm:ss, e.g. 3725 gives 1:02:05; without
     * it minutes are not folded into hours, so 3725 gives 62:05.
     */
    private static String formatTime(int i, boolean flag)
    {
        if(i == -1)
            return "-:--";
        int j = i / 3600;
        if(flag)
            i -= j * 3600;
        int k = i / 60;
        int l = i % 60;
        String s = "";
        if(flag)
        {
            s = new StringBuffer().append(s).append(j).toString();
            s = new StringBuffer().append(s).append(":").toString();
            if(k < 10)
                s = new StringBuffer().append(s).append("0").toString();
        }
        s = new StringBuffer().append(s).append(k).toString();
        s = new StringBuffer().append(s).append(":").toString();
        if(l < 10)
            s = new StringBuffer().append(s).append("0").toString();
        s = new StringBuffer().append(s).append(l).toString();
        return s;
    }

    /**
     * Label text j on the left at x 15 (TOP|LEFT) and value s right-aligned at x 161 (anchor 24,
     * TOP|RIGHT), both at y i.
     */
    private static void drawStatRow(int i, int j, String s)
    {
        smallFont.setFrame(12);
        smallFont.drawText(screenGraphics, getText2(j), 15, i, 20);
        smallFont.drawText(screenGraphics, s, 161, i, 24);
    }

    /**
     * Section heading in frame 5 at x 10.
     */
    private static void drawStatLabel(int i, int j)
    {
        smallFont.setFrame(5);
        smallFont.drawText(screenGraphics, getText2(j), 10, i, 20);
    }

    /**
     * Draws one of three stat pages into backBuffer, chosen by activeTab; rows are 13 pixels apart
     * from y 50.
     */
    private static void drawStats()
    {
        switch(activeTab)
        {
        case 0:
            drawStatRow(50, 119, formatTime(totalPlayTime, true));
            // A streak below 2 or zero matches is shown as "-".
            drawStatRow(63, 120, bestStreak < 2 ? "-" : Integer.toString(bestStreak));
            drawStatRow(76, 121, bestMatches < 1 ? "-" : Integer.toString(bestMatches));
            drawStatRow(89, 122, Integer.toString(hintCount2));
            drawStatRow(102, 123, Integer.toString(failCount));
            drawStatRow(115, 124, Integer.toString(cascadeCount));
            drawStatRow(128, 125, Integer.toString(freeSpins));
            drawStatRow(141, 126, Integer.toString(bestCombo));
            drawStatRow(154, 127, Integer.toString(fiveCellCount));
            break;

        case 1:
            drawStatLabel(50, 128);
            drawStatRow(63, 129, Integer.toString(bonusCount));
            for(int i = 0; i < 6; i++)
            {
                // Six counters in a 2 x 3 grid: icons at x 20 or 108, values at 73 or 161 with
                // anchor 10 (VCENTER|RIGHT), rows at y 89, 116 and 143.
                int j = i % 2 * 176 / 2 + 20;
                int l = (i % 2 + 1) * 176 / 2 - 15;
                int n = 89 + (i >> 1) * 27;
                sprites[31 + i].paint(screenGraphics, 0, j, n, 0, 0, 0);
                smallFont.drawText(screenGraphics, Integer.toString(actionDamage[i]), l, n, 10);
            }

            drawStatRow(160, 130, Integer.toString(bestWin));
            break;

        case 2:
            drawStatLabel(50, 2);
            drawStatRow(63, 137, Integer.toString(coins2));
            drawStatLabel(78, 13);
            drawStatRow(91, 131, Integer.toString(bestScoreSnapshot));
            drawStatLabel(106, 15);
            // The level name is text 243 + levelIndex.
            drawStatRow(119, 132, getText2(243 + levelIndex));
            drawStatLabel(134, 14);
            // Without hours, so -1 shows as "-:--".
            drawStatRow(147, 133, formatTime(bestRoundLength, false));
            drawStatRow(160, 134, new StringBuffer().append(bestRatio).append("%").toString());
            break;

        default:
            break;
        }
    }

    /**
     * Updates the achievement bits from the stored records, then draws the page for activeTab: tab
     * 0 the four bonus panels, tabs 1 to 4 one achievement each, any other value the six badges.
     * Bits are only ORed in here, never cleared.
     */
    private static void drawMenu(Graphics graphics)
    {
        short aword[] = null;
        // levelIndex 14 or more sets bit 0, a best score of 20000 bit 2, and a recorded round
        // under 120 bit 3.
        if(levelIndex >= scoreThresholds.length - 2)
            achievementMask |= 1;
        if(bestScoreSnapshot >= 20000)
            achievementMask |= 4;
        if(bestRoundLength != -1 && bestRoundLength < 120)
            achievementMask |= 8;
        for(int i = 0; i < 6; i++)
            if(actionDamage[i] >= 5000)
                achievedMask |= 1 << i;

        smallFont.setFrame(12);
        smallFont.alignment = 0;
        switch(activeTab)
        {
        case 0:
            // Sprite 11 frame 1 marks a done panel; a second pass overlays sprite 12 frame k on
            // each done panel.
            for(int j = 0; j < 4; j++)
            {
                sprites[11].setFrame((doneFlagsA & 1 << j) == 0 ? 0 : 1);
                sprites[11].paint(graphics, 0, bonusValues[j], 40, 0, 0, 0);
                graphics.setColor(0xffffff);
                graphics.drawRect(bonusValues[j] - 1, 39, 43, 97);
                smallFont.drawText(graphics, getText2(163 + j), bonusValues[j] + 21, 141, 3);
            }

            for(int k = 0; k < 4; k++)
                if((doneFlagsA & 1 << k) != 0)
                    sprites[12].paint(graphics, k, bonusValues[k], 40, 0, 0, 0);

            String s;
            // 15 means bits 0..3 are all set.
            if(doneFlagsA == 15)
                s = getText2(162);
            else
                s = getText2(161);
            // Text is wrapped to 160 pixels and centred under the picture at (88, 166); every page
            // ends this way.
            aword = smallFont.wrapText(s, 160);
            smallFont.drawLines(graphics, s, aword, 88, 166, 0, -1, 3);
            break;

        case 1:
            String s1;
            // Tabs 1 to 4 test bits 1, 2, 4 and 8 and show sprites 14 to 17 when set, else locked
            // sprite 18 with the other text.
            if((achievementMask & 1) != 0)
            {
                sprites[14].paint(graphics, 0, 88, 96, 0, 0, 0);
                s1 = getText2(160);
            } else
            {
                sprites[18].paint(graphics, 0, 88, 96, 0, 0, 0);
                s1 = getText2(159);
            }
            aword = smallFont.wrapText(s1, 160);
            smallFont.drawLines(graphics, s1, aword, 88, 166, 0, -1, 3);
            break;

        case 2:
            String s2;
            if((achievementMask & 2) != 0)
            {
                sprites[15].paint(graphics, 0, 88, 96, 0, 0, 0);
                s2 = getText2(151);
            } else
            {
                sprites[18].paint(graphics, 0, 88, 96, 0, 0, 0);
                s2 = getText2(150);
            }
            aword = smallFont.wrapText(s2, 160);
            smallFont.drawLines(graphics, s2, aword, 88, 166, 0, -1, 3);
            break;

        case 3:
            String s3;
            if((achievementMask & 4) != 0)
            {
                sprites[16].paint(graphics, 0, 88, 96, 0, 0, 0);
                s3 = getText2(153);
            } else
            {
                sprites[18].paint(graphics, 0, 88, 96, 0, 0, 0);
                s3 = getText2(152);
            }
            aword = smallFont.wrapText(s3, 160);
            smallFont.drawLines(graphics, s3, aword, 88, 166, 0, -1, 3);
            break;

        case 4:
            String s4;
            if((achievementMask & 8) != 0)
            {
                sprites[17].paint(graphics, 0, 88, 96, 0, 0, 0);
                s4 = getText2(155);
            } else
            {
                sprites[18].paint(graphics, 0, 88, 96, 0, 0, 0);
                s4 = getText2(154);
            }
            aword = smallFont.wrapText(s4, 160);
            smallFont.drawLines(graphics, s4, aword, 88, 166, 0, -1, 3);
            break;

        default:
            // An unlocked badge l is sprite 13 with icon 31 + l on it; locked ones show sprite 18.
            for(int l = 0; l < 6; l++)
                if((achievedMask & 1 << l) != 0)
                {
                    sprites[13].paint(graphics, 0, animFramesA[l], animFramesB[l], 0, 0, 0);
                    sprites[31 + l].paint(graphics, 0, animFramesA[l], animFramesB[l], 0, 0, 0);
                } else
                {
                    sprites[18].paint(graphics, 0, animFramesA[l] + 0, animFramesB[l] + 0, 0, 0, 0);
                }

            int i1 = 0;
            for(int j1 = 0; j1 < 6; j1++)
                if((achievedMask & 1 << j1) != 0)
                    i1++;

            String s5;
            // Text 157 only when all six badges are unlocked.
            if(i1 == 6)
                s5 = getText2(157);
            else
                s5 = getText2(156);
            aword = smallFont.wrapText(s5, 160);
            smallFont.drawLines(graphics, s5, aword, 88, 166, 0, -1, 3);
            break;
        }
    }
}
