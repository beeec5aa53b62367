/*
 * Holds the shared engine state of a MIDP canvas game: a gem puzzle board with round statistics, a
 * key-bit input layer, a string-pack reader, a resource-archive reader, sound and vibration
 * triggers, a hint queue and a links screen. Canvas key callbacks only queue key bits, and
 * updateInput folds them once per frame into held and newly pressed masks that the update methods
 * read. The links screen is entered through initLinksScreen, built step by step by loadLinksStep
 * as loadingStep advances, then driven by updateLinksScreen and paintLinksScreen, which coordinate
 * through the overlayDirty and pageDirty flags. Assets come from archives opened with openResource
 * and read with getResourceData until closeResource, and strings come from packs installed by
 * loadStringPack.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends Canvas implements Runnable {

    public static final int[] PINK_COLORS = {16375779, 16176095, 16176095};
    public static final int[] TEAL_COLORS = {4049562, 10740421, 4049562};
    public static final int[] GREEN_COLORS = {6205980, 11468650, 6205980};

    // Shared back buffer
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    public static int frameCounter;
    public static int loadingStep;

    // Menu item string ids
    public static int[] mainMenuItems = {70, 30, 5, 29, 31, 32, 0, 7, 63, 64};
    public static int[] playMenuItems = {70, 75, 76, 63, 64};
    public static int[] optionsMenuItems = {36, 37, 38, 39, 40, 41, 42, 63, 64};
    public static int[] pauseMenuItems = {36, 37, 38, 39, 40, 41, 42, 70, 64};
    public static int[] helpMenuItems = {49, 50, 51, 63, 64};
    public static int[] soundMenuItems = {21, 44, 45, 63, 64};
    public static int[] confirmMenuItems = {46, 47, 48, 63, 64};

    public static byte gameMode = 0;
    public static int menuSelection = 0;
    /**
     * Stack of up to eight menu item arrays; menuStackTop is the index of the top entry, and -1
     * means the stack is empty, which the loop in loadGameStep pops down to.
     */
    public static int[][] menuStack = new int[8][];
    public static int menuStackTop = -1;
    public static boolean suspended;
    public static final String[] LANGUAGE_CODES = {"en", "fr", "es", "de", "it", "pt"};
    public static long lastFrameTime;
    public static Image logoImage;
    public static Sprite mainSprite;
    public static int loadProgress = -1;
    public static int score = 0;
    public static int bestCombo = 0;
    public static int levelScore = 0;
    public static int levelNumber;
    public static int levelGoal;
    public static int levelTime;
    public static byte roundState = 0;
    /**
     * Every slot is refilled with 2 by resetGameState at the start of a round.
     */
    public static byte[] powerUpStock = new byte[4];
    public static byte[] levelFlags = new byte[12];
    public static int bonusPoints = 0;
    /**
     * Parallel arrays with 60 slots: effectTypes and effectTimers share an index, and
     * resetGameState zeroes both along with effectCount.
     */
    public static byte[] effectTypes = new byte[60];
    public static byte[] effectTimers = new byte[60];
    public static int effectCount = 0;

    // Puzzle board (columns x rows, cell index x + y * 8), values are gem types
    public static int boardWidth = 8;
    public static int boardHeight = 7;
    public static int[] board = new int[56];
    public static int gemTypeCount = 6;
    public static int moveCount = 0;
    public static int levelType;
    public static int cursorX;
    public static int cursorY;
    public static int favoredGemType;
    public static int dragX;
    public static int dragY;
    public static int swapOffsetX = 0;
    public static int swapOffsetY = 0;
    public static int swapTargetX;
    public static int swapTargetY;

    /** 0 = hints off, 1 = once per session, other = once ever */
    public static int hintMode = 1;
    public static int fallOffset;
    public static int fallSpeed;
    public static boolean boardLocked = false;
    public static int[] gemTypes = new int[6];
    public static byte selectionX = -1;
    public static byte selectionY = -1;
    public static byte selectionGem = -1;
    public static int[] gemTypeCounts = new int[6];
    public static int[] gemsClearedByType = new int[6];

    // Round statistics
    public static int matchCount = 0;
    public static int comboCount = 0;
    public static int chainCount = 0;
    public static int maxChain = 0;
    public static int bonusCount = 0;
    public static int hintCount = 0;
    public static int swapCount = 0;
    public static int invalidSwapCount = 0;
    public static int specialCount = 0;
    public static int bombCount = 0;
    public static int lineCount = 0;
    public static int crossCount = 0;
    public static int starCount = 0;
    public static int levelUpCount = 0;
    public static int timeBonus = 0;

    /**
     * Sixteen snapshots, each the size of the 8 x 7 board (56 cells).
     */
    public static int[][] boardHistory = new int[16][56];
    public static int idleTimer = 0;
    public static int highlightIndex = -1;
    public static int hintTrigger = -1;

    // Links screen
    public static int linkIndex;
    public static String[] linkUrls;
    public static String[] linkLabels;
    public static boolean linksActive = false;
    public static boolean linkPageChanged = false;

    // Hint bitmasks and pending hint queue
    public static int hintsShownSession = 0;
    public static int hintsShownSaved = 0;
    /**
     * Three slots is enough because queueHint rejects an id that is already queued and only three
     * distinct ids exist.
     */
    public static int[] pendingHintIds = new int[3];
    public static int[] pendingHintTriggers = new int[3];
    public static int pendingHintCount;

    public static Random random = new Random();

    // Sound and vibration
    public static boolean soundEnabled = true;
    public static boolean vibrationEnabled = true;
    public static long lastVibrationTime = 0L;
    public static SoundPlayer soundPlayer = null;

    // Input state
    public static int inputLockFrames;
    public static int keysHeld;
    public static int keysPressed;
    public static int keysPrevious;
    /**
     * Written by the canvas key callbacks and consumed by updateInput, so key events between
     * frames collect here rather than changing keysHeld directly.
     */
    private static int keysDownQueued;
    private static int keysUpQueued;
    /**
     * Ring buffer of the last 32 key bits in press order; keyBufferHead is the next write slot and
     * keyBufferCount stops growing at 32.
     */
    public static int[] keyBuffer = new int[32];
    public static int keyBufferHead = 0;
    public static int keyBufferCount = 0;

    // String packs
    public static byte[][] stringPackData = new byte[2][];
    /**
     * Per pack, each entry is the offset one past the terminating zero of that string, so string i
     * runs from entry i-1 (or 0) up to entry i minus one.
     */
    public static short[][] stringPackIndex = new short[2][];

    /** Name of loaded archive path (null if closed) */
    public static String archivePath;

    /** Number of entries in loaded archive */
    public static int archiveEntryCount;

    /** Offsets table */
    public static int[] archiveOffsets;

    /** Whole file in memory (keepAll option) */
    public static byte[][] archiveData;

    // Redraw flags of the links screen (non-zero means redraw)
    public static int overlayDirty;
    public static int pageDirty;

    public static Sprite font;
    public static Sprite[] sprites;
    public static Sprite softkeySprite;
    public static Sprite arrowSprite;

    private static void initLinksScreen() {
        // Both redraw flags start non-zero so the first paintLinksScreen rebuilds the page and
        // repaints the overlay.
        overlayDirty = -1;
        pageDirty = -1;
        linkPageChanged = false;
        stopSounds();
        linkIndex = 0;
        linksActive = true;
        setLoading(true);
        clearBuffer();
        // The bar starts at 0 of 8, the same scale paintLoadingStep uses while loadLinksStep runs.
        paintLoadingBar(bufferGraphics, 82, 0, 8);
        refreshScreen();
        setState(9);
    }

    /**
     * Performs one step of loading the game assets; it must be called once per loadingStep value
     * from 0 to 20, because the archive opened at step 0 stays open until step 20 closes it.
     * loadProgress counts calls for paintLoadingProgress.
     */
    private static void loadGameStep() {
        loadProgress++;
        switch (loadingStep) {
            case 0:
                {
                    // Drops the links screen assets so their memory can be collected before the
                    // game archive is read.
                    arrowSprite = null;
                    linkUrls = null;
                    linkLabels = null;
                    System.gc();
                    openResource("/d4", false);
                    return;
                }
            case 20:
                // Pops every menu so the stack is empty (top -1) when play starts.
                while (menuStackTop >= 0) {
                    popMenu();
                }
                closeResource();
                break;
            default:
                // Steps 8 to 19 each load one sprite: slot loadingStep gets archive entry
                // loadingStep - 8, so step 8 reads entry 0 and step 19 reads entry 11; a slot
                // already filled is kept.
                if (loadingStep >= 8 && loadingStep < 20 && sprites[loadingStep] == null) {
                    sprites[loadingStep] = new Sprite();
                    sprites[loadingStep].load(getResourceData(loadingStep - 8, false), 0);
                    return;
                }
                break;
        }
    }

    /**
     * Performs one step of loading the links screen, called with loadingStep from 0 up; only steps
     * 0, 2, 4, 6, 8 and 9 do work, and step 9 switches to state 10. The "/a" archive is opened at
     * step 2 and closed at step 4, and entry 0 of it is the arrow sprite, so the per-link images
     * in paintLinksScreen use entries 1 to 3.
     */
    private static void loadLinksStep() {
        switch (loadingStep) {
            case 0:
                // Frees the game sprites in slots 8 to 19, the same range loadGameStep fills, to
                // make room for the links assets.
                for (int i = 8; i < 20; i++) {
                    sprites[i] = null;
                }
                break;
            case 2:
                {
                    openResource("/a", false);
                    break;
                }
            case 4:
                arrowSprite = new Sprite();
                arrowSprite.load(getResourceData(0, false), 0);
                closeResource();
                break;
            case 6:
                arrowSprite.buildCache(0, 0, -1, -1);
                // Once the frames are cached the raw sprite data is no longer needed, so it is
                // released.
                arrowSprite.releaseData();
                break;
            case 8:
                // Four links: indices 0 to 2 read their URL and label from application properties
                // and string ids 79 to 81, index 3 from the operator property and string 82; a
                // property missing from the descriptor leaves its URL null, which the fire check
                // treats as no link.
                linkUrls = new String[4];
                linkLabels = new String[4];
                linkUrls[0] = GloftPH.getInstance().getAppProperty("URL-BBRK");
                linkUrls[1] = GloftPH.getInstance().getAppProperty("URL-NYN");
                linkUrls[2] = GloftPH.getInstance().getAppProperty("URL-PPTT");
                linkUrls[3] = GloftPH.getInstance().getAppProperty("URL-OPERATOR");
                linkLabels[0] = getString(79);
                linkLabels[1] = getString(80);
                linkLabels[2] = getString(81);
                linkLabels[3] = getString(82);
                break;
            case 9:
                setState(10);
                break;
            default:
                break;
        }
        System.gc();
    }

    private static void updateLinksScreen() {
        // Setting overlayDirty on every update makes the overlay (arrows, blinking label) repaint
        // each frame.
        overlayDirty = -1;
        // Fire: open the selected link
        if ((keysPressed & 0x4020) != 0) {
            // A URL must be longer than two characters to be opened; shorter or missing ones make
            // fire do nothing.
            if (linkUrls[linkIndex] != null && linkUrls[linkIndex].length() > 2) {
                System.out.println("->" + linkUrls[linkIndex]);
                try {
                    GloftPH.getInstance().platformRequest(linkUrls[linkIndex]);
                    return;
                } catch (Exception e) {
                    ErrorLog.log(e, "paint");
                    return;
                }
            }
            return;
        }
        // Right soft key: back to the menu
        if ((keysPressed & 0x10000) != 0) {
            clearMenuStack();
            showMenu(playMenuItems, 1);
            setState(2);
            return;
        }
        // Left: previous link
        if ((keysPressed & 0x1010) != 0) {
            overlayDirty = -1;
            pageDirty = -1;
            linkPageChanged = true;
            linkIndex--;
            if (linkIndex < 0) {
                linkIndex = 3;
            }
            // Clearing the input means one press moves one link, and also zeroes keysPressed so
            // the next-link check below cannot fire in the same frame.
            resetInput(0);
        }
        // Right: next link
        if ((keysPressed & 0x2040) != 0) {
            overlayDirty = -1;
            pageDirty = -1;
            linkPageChanged = true;
            linkIndex++;
            if (linkIndex >= 4) {
                linkIndex = 0;
            }
            resetInput(0);
        }
    }

    private static void paintLoadingProgress(Graphics graphics) {
        // Draws the bar into the back buffer on a scale of 20 steps using the call count from
        // loadGameStep, then blits the buffer to the screen.
        paintLoadingBar(bufferGraphics, 82, loadProgress, 20);
        graphics.drawImage(bufferImage, 0, 0, 20);
    }

    private static void paintLoadingStep(Graphics graphics) {
        paintLoadingBar(bufferGraphics, 82, loadingStep, 8);
        graphics.drawImage(bufferImage, 0, 0, 20);
    }

    /**
     * Rebuilds the back buffer page only when pageDirty is non-zero and repaints the overlay on
     * top only when overlayDirty is non-zero. After a link change the first pass just shows a
     * cleared buffer and returns with pageDirty still set, so the slow page load happens on the
     * next paint.
     */
    private static void paintLinksScreen(Graphics graphics) {
        font.setPalette(13);
        font.textMode = 1;
        if (pageDirty != 0) {
            if (linkPageChanged) {
                clearBuffer();
                linkPageChanged = false;
                graphics.drawImage(bufferImage, 0, 0, 20);
                return;
            }
            pageDirty = 0;
            // Background gradient, mirrored top and bottom
            for (int line = 0; line < 75; line++) {
                bufferGraphics.setColor(line * 255 / 74);
                bufferGraphics.drawLine(0, line, 128, line);
                bufferGraphics.drawLine(0, 149 - line, 128, 149 - line);
            }
            // The last link uses the standalone image "/g" and a label wrapped to 80 pixels
            // instead of a sprite from the "/a" archive.
            if (linkIndex == 3) {
                try {
                    logoImage = Image.createImage("/g");
                } catch (Exception e) {}
                bufferGraphics.drawImage(logoImage, 64, 40, 3);
                short[] lines = font.wrapText(linkLabels[linkIndex], 80);
                font.drawWrappedText(bufferGraphics, linkLabels[linkIndex], lines, 64, 74, 0, -1, 3);
                // The image is dropped right after drawing; it is loaded again on each rebuild.
                logoImage = null;
            } else {
                // Links 0 to 2 read their picture from entry linkIndex + 1, since entry 0 holds
                // the arrow sprite.
                openResource("/a", false);
                Sprite linkSprite = new Sprite();
                linkSprite.load(getResourceData(linkIndex + 1, false), 0);
                closeResource();
                linkSprite.paintFrame(bufferGraphics, 0, 64, 66, 0, 0, 0);
                System.gc();
                if (linkLabels[linkIndex] != null) {
                    font.drawString(bufferGraphics, linkLabels[linkIndex], 64, 136, 3);
                }
            }
            // Locks input for two frames after the slow page build.
            resetInput(2);
        }
        if (overlayDirty != 0) {
            overlayDirty = 0;
            graphics.drawImage(bufferImage, 0, 0, 20);
            softkeySprite.paintFrame(graphics, 0, 127, 147, 0, 0, 0);
            // Both arrows share one of four animation frames taken from the frame counter; they
            // sit at the left and right edges (x 0 and 128) at y 74.
            int arrowFrame = frameCounter % 4;
            arrowSprite.paintAnimFrame(graphics, 0, arrowFrame, 0, 74, 0, 0, 0);
            arrowSprite.paintAnimFrame(graphics, 1, arrowFrame, 128, 74, 0, 0, 0);
            // Blinking label on a red box
            if (frameCounter % 8 < 4 && linkUrls[linkIndex] != null && linkUrls[linkIndex].length() > 2) {
                if (linkIndex == 3) {
                    String label = getString(77);
                    font.measureString(label);
                    int boxWidth = Sprite.textWidth + 2 * font.moduleWidths[0] & 0xff;
                    int boxHeight = Sprite.textHeight + 1 * font.moduleHeights[0] & 0xff;
                    graphics.setColor(16711680);
                    // The red box is centred horizontally on the 128-pixel width and vertically on
                    // 149, shifted down 50 so it lies under the text drawn at y 124 (74 + 50).
                    graphics.fillRect((128 - boxWidth) / 2, (149 - boxHeight) / 2 + 50, boxWidth, boxHeight);
                    font.drawString(graphics, label, 64, 124, 3);
                    return;
                }
                String label = getString(78);
                font.measureString(label);
                int boxWidth = Sprite.textWidth + 2 * font.moduleWidths[0] & 0xff;
                int boxHeight = Sprite.textHeight + 1 * font.moduleHeights[0] & 0xff;
                graphics.setColor(16711680);
                // Same box without the shift, behind the text at y 73.
                graphics.fillRect((128 - boxWidth) / 2, (149 - boxHeight) / 2, boxWidth, boxHeight);
                font.drawString(graphics, label, 64, 73, 3);
            }
        }
    }

    /**
     * Queues at most one hint for a trigger, tested in this order: trigger 21 gives hint 4, bit
     * 0x80 gives hint 8, bit 0x1000 gives hint 16. A hint already shown in the chosen set, or
     * already queued, is ignored.
     */
    private static void queueHint(int trigger) {
        if (hintMode == 0) {
            return;
        }
        int hint = 0;
        int shown;
        if (hintMode == 1) {
            shown = hintsShownSession;
        } else {
            shown = hintsShownSaved;
        }
        if (trigger == 21) {
            if ((shown & 4) == 0) {
                hint = 4;
            }
        } else if ((trigger & 0x80) != 0) {
            if ((shown & 8) == 0) {
                hint = 8;
            }
        } else if ((trigger & 0x1000) != 0 && (shown & 0x10) == 0) {
            hint = 16;
        }
        if (hint == 0) {
            return;
        }
        // Already queued
        for (int i = 0; i < pendingHintCount; i++) {
            if (pendingHintIds[i] == hint) {
                return;
            }
        }
        pendingHintIds[pendingHintCount] = hint;
        pendingHintTriggers[pendingHintCount] = trigger;
        pendingHintCount++;
    }

    /**
     * Requires pendingHintCount > 0; it takes the most recently queued hint (last in, first out),
     * fills a dialog with its two lines and title, and records it as shown in both the session and
     * saved sets.
     */
    private static void showNextHint() {
        int titleId = -1;
        pendingHintCount--;
        String[] lines = new String[2];
        if (pendingHintIds[pendingHintCount] == 4) {
            lines[0] = getString(231);
            lines[1] = getString(232);
            titleId = 230;
        } else if (pendingHintIds[pendingHintCount] == 8) {
            lines[0] = getString(228);
            lines[1] = getString(229);
            titleId = 227;
        } else if (pendingHintIds[pendingHintCount] == 16) {
            lines[0] = getString(225);
            lines[1] = getString(226);
            titleId = 224;
        }
        openDialog(2);
        // hintTrigger keeps the trigger that queued this hint.
        hintTrigger = pendingHintTriggers[pendingHintCount];
        setDialogLines(lines);
        setDialogTitle(getString(titleId));
        layoutDialog();
        hintsShownSession |= pendingHintIds[pendingHintCount];
        hintsShownSaved |= pendingHintIds[pendingHintCount];
        setDialogColors(-2389082, -4037499);
        setDialogButtons(3, 3);
    }

    public static final int randomInt(int bound) {
        return Math.abs(random.nextInt()) % bound;
    }

    // Picks a gem type for the cell that makes no match and keeps the type counts balanced
    private static int pickRandomGem(int x, int y) {
        if (levelType == 4) {
            return 25;
        }
        // Hard-coded stride of 8, matching the board layout x + y * 8.
        int cell = x + y * 8;
        int maxPerType = boardHeight * boardWidth / gemTypeCount;
        int tries = 0;
        int[] counts = new int[6];
        // Works on a copy so halving the favoured type's count below does not change
        // gemTypeCounts.
        System.arraycopy(gemTypeCounts, 0, counts, 0, 6);
        if (levelType == 3) {
            // With a halved count, for example 8 becoming 4, the favoured type stays under the
            // limit longer and so appears more often.
            counts[favoredGemType] /= 2;
        }
        int gem;
        boolean accepted;
        do {
            gem = gemTypes[randomInt(gemTypeCount)];
            int previous = board[cell];
            board[cell] = gem;
            // Non-short-circuit & evaluates both tests on every try.
            accepted = !hasMatchAt(x, y) & counts[gem] < maxPerType;
            board[cell] = previous;
            tries++;
        } while (!accepted && tries < 7);
        return gem;
    }

    private static void setClip(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    private static void resetGameState() {
        for (int i = 0; i < 6; i++) {
            gemsClearedByType[i] = 0;
        }
        matchCount = 0;
        comboCount = 0;
        chainCount = 0;
        maxChain = 0;
        bonusCount = 0;
        hintCount = 0;
        swapCount = 0;
        invalidSwapCount = 0;
        specialCount = 0;
        bombCount = 0;
        lineCount = 0;
        crossCount = 0;
        starCount = 0;
        levelUpCount = 0;
        timeBonus = 0;
        bonusPoints = 0;
        hintsShownSession = 0;
        hintsShownSaved = 0;
        moveCount = 0;
        idleTimer = 0;
        highlightIndex = -1;
        roundState = 0;
        selectionX = -1;
        selectionY = -1;
        selectionGem = -1;
        boardLocked = false;
        score = 0;
        bestCombo = 0;
        levelScore = 0;
        effectCount = 0;
        for (int i = 0; i < 60; i++) {
            effectTypes[i] = 0;
            effectTimers[i] = 0;
        }
        for (int i = 0; i < 4; i++) {
            powerUpStock[i] = 2;
        }
        for (int i = 0; i < 12; i++) {
            levelFlags[i] = 0;
        }
    }

    private static void startSoundPlayer() {
        // Creates the player and its thread only once; later calls do nothing while soundPlayer is
        // set.
        if (soundPlayer == null) {
            soundPlayer = new SoundPlayer();
            SoundPlayer.init(3);
            new Thread(soundPlayer).start();
        }
    }

    private static int getPlayingSound() {
        if (SoundPlayer.isPlaying()) {
            return SoundPlayer.currentSound;
        }
        return -1;
    }

    private static boolean isSoundPlaying() {
        return SoundPlayer.isPlaying();
    }

    private static void playSound(int sound) {
        playSoundRepeated(sound, 1);
    }

    /** Sound -1 means vibration. */
    private static void playSoundRepeated(int sound, int loops) {
        System.out.println("Play sound " + sound);
        // Sound 18 never plays when levelType is 4.
        if (sound == 18 && levelType == 4) {
            return;
        }
        if (sound == -1) {
            // Vibration lasts 500 ms and is ignored if less than 500 ms have passed since the last
            // one.
            if (vibrationEnabled && System.currentTimeMillis() - lastVibrationTime > 500L) {
                Display.getDisplay(GloftPH.getInstance()).vibrate(500);
                lastVibrationTime = System.currentTimeMillis();
            }
            return;
        }
        // Negative ids other than -1 play nothing.
        if (soundEnabled && sound >= 0) {
            SoundPlayer.play(sound, loops);
        }
    }

    private static void stopSounds() {
        SoundPlayer.stopAll();
    }

    /**
     * Clears every key mask, the pending queues and the key buffer, and blocks new presses for
     * lockFrames calls of updateInput.
     */
    private static void resetInput(int lockFrames) {
        inputLockFrames = lockFrames;
        keysHeld = 0;
        keysPressed = 0;
        keysPrevious = 0;
        keysDownQueued = 0;
        keysUpQueued = 0;
        keyBufferHead = 0;
        keyBufferCount = 0;
    }

    public final void keyPressed(int keyCode) {
        // While input is locked, presses and repeats are dropped entirely rather than delayed.
        if (inputLockFrames > 0) {
            return;
        }
        int key = mapKey(keyCode);
        keysDownQueued |= key;
        keyBuffer[keyBufferHead] = key;
        // The head wraps with & 0x1f, so slot 31 is followed by slot 0; once the count reaches 32
        // the oldest key is overwritten.
        keyBufferHead = keyBufferHead + 1 & 0x1f;
        if (keyBufferCount < 32) {
            keyBufferCount++;
        }
    }

    public final void keyRepeated(int keyCode) {
        if (inputLockFrames > 0) {
            return;
        }
        keysDownQueued |= mapKey(keyCode);
    }

    public final void keyReleased(int keyCode) {
        // Releases are always recorded, even while input is locked, so a key held across a lock is
        // still cleared.
        keysUpQueued |= mapKey(keyCode);
    }

    /** Maps a device key code to the game's key bit. */
    private static int mapKey(int keyCode) {
        // Negative device codes are folded to their positive value before lookup.
        if (keyCode < 0) {
            keyCode = -keyCode;
        }
        // Codes 48 to 57 are the MIDP number keys 0 to 9 and map to bits 1 to 512; 42 and 35 are
        // star and pound; unknown codes give 0 and so set no bit.
        switch (keyCode) {
            case 1:
                return 1024;
            case 2:
                return 4096;
            case 5:
                return 8192;
            case 6:
                return 2048;
            case 10:
                return 1048576;
            case 11:
                return 2097152;
            case 20:
                return 16384;
            case 21:
                return 32768;
            case 22:
                return 65536;
            case 23:
                return 131072;
            case 35:
                return 524288;
            case 42:
                return 262144;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            default:
                return 0;
        }
    }

    /**
     * Must run once per frame before the update methods read keysHeld and keysPressed. Example: a
     * key pressed this frame with keysPrevious 0 appears in keysPressed for this frame only,
     * because keysPrevious holds it on the next call.
     */
    private static void updateInput() {
        if (inputLockFrames > 0) {
            inputLockFrames--;
        }
        keysHeld &= ~keysUpQueued;
        keysHeld |= keysDownQueued;
        // A key both pressed and released before this call stays in keysUpQueued, so it counts as
        // held for this frame and is removed on the next one; a tap shorter than a frame is not
        // lost.
        keysUpQueued &= keysDownQueued;
        keysDownQueued = 0;
        keysPressed = keysHeld & ~keysPrevious;
        keysPrevious = keysHeld;
    }

    /**
     * The pack slot must be empty (unloadStringPack first). The optional index file starts with a
     * two-byte little-endian count followed by one two-byte little-endian end offset per string;
     * without it the index is rebuilt by scanning the data.
     */
    private static void loadStringPack(int pack, byte[] data, byte[] indexData) {
        ErrorLog.check(pack >= 0 && pack < 2, "LoadStrPack: pack");
        ErrorLog.check(data != null, "LoadStrPack: data");
        ErrorLog.check(stringPackData[pack] == null, "LoadStrPack: sp not unloaded");

        // Set pointer to pack data
        stringPackData[pack] = data;

        // Set pointer to string pack index table
        if (indexData != null) {
            int strCnt = (indexData[0] & 0xff) | ((indexData[1] & 0xff) << 8);

            // Allocate index table
            stringPackIndex[pack] = new short[strCnt];

            // Read index table
            for (int i = 0; i < strCnt; i++) {
                stringPackIndex[pack][i] = (short)((indexData[(i * 2) + 2] & 0xff) + ((indexData[(i * 2) + 3] & 0xff) << 8));
            }
        } else {
            buildStringPackIndex(pack);
        }
    }

    private static void unloadStringPack(int pack) {
        stringPackIndex[pack] = null;
        stringPackData[pack] = null;
        System.gc();
    }

    /** Builds the index table from pack data when the file provides none. */
    private static void buildStringPackIndex(int pack) {
        // Count strings in string pack
        int strCnt = 0;

        // Bytes 1 and 2 escape the following byte, so an escaped zero is not taken as a string
        // end; each unescaped zero ends one string.
        for (int i = 0; i < stringPackData[pack].length; i++) {
            if (stringPackData[pack][i] == 1 || stringPackData[pack][i] == 2) {
                // Skip next ASCII char
                i++;
            } else if (stringPackData[pack][i] == 0) {
                // End of string
                strCnt++;
            }
        }

        // Allocate index table
        stringPackIndex[pack] = new short[strCnt];

        // Build index table
        strCnt = 0;

        // Second pass with the same scan; each entry stores the position just after the zero.
        // Example: data "ab\0c\0" gives entries 3 and 5.
        for (int i = 0; i < stringPackData[pack].length; i++) {
            if (stringPackData[pack][i] == 1 || stringPackData[pack][i] == 2) {
                // Skip next ASCII char
                i++;
            } else if (stringPackData[pack][i] == 0) {
                // End of string
                stringPackIndex[pack][strCnt++] = (short)(i + 1);
            }
        }
    }

    private static String getString(int id) {
        return getPackString(0, id);
    }

    /**
     * An out-of-range pack or id, or an unloaded pack, gives "???" and a console message instead
     * of failing.
     */
    private static String getPackString(int pack, int id) {
        // Check if string pack is available
        if (pack >= 0 && pack < 2 && stringPackData[pack] != null && id >= 0 && id < stringPackIndex[pack].length) {
            // Start of string (end of the previous one)
            int strlen = (id == 0) ? 0 : (stringPackIndex[pack][id - 1] & 0xffff);
            // Masks with 0xffff so offsets up to 65535 read as unsigned; the minus one leaves out
            // the terminating zero. Example: entries 3 and 5, id 1, gives start 3 and length 1,
            // the string "c".
            int len = (stringPackIndex[pack][id] & 0xffff) - strlen - 1;

            // Get string
            if (len == 0) {
                return "";
            } else {
                // Bytes are decoded with the platform default character encoding.
                return new String(stringPackData[pack], strlen, len);
            }
        } else {
            // Error. Return dummy string
            System.out.println("ERROR: GetString(" + pack + ", " + id + ")");
            return "???";
        }
    }

    // Resource system.
    public static boolean openResource(String arz, boolean keepAll) {
        // Reads the archive header, a two-byte little-endian entry count followed by one four-byte
        // little-endian offset per entry, into memory; with keepAll it also reads every entry.
        // Returns false and logs if reading fails.
        int i;
        InputStream input;
        int size;

        // Close a previously opened archive.
        closeResource();

        // Store archive path.
        archivePath = arz;

        try {
            // Garbage collect before opening an archive.
            System.gc();

            // Open archive (no caching).
            input = "a".getClass().getResourceAsStream(arz);

            // Garbage collect after opening an archive.
            System.gc();

            // Read number of entries.
            archiveEntryCount = (input.read()) & 0xFF;
            archiveEntryCount += ((input.read()) & 0xFF) << 8;

            // Allocate memory for offsets table.
            archiveOffsets = new int[archiveEntryCount];

            // Read offsets table.
            for (i = 0; i < archiveEntryCount; i++) {
                // Offsets count from the end of the header (2 + 4 * count bytes); the last entry
                // only marks where the data ends, so valid entries run from 0 to count - 2.
                archiveOffsets[i] = (input.read()) & 0xFF;
                archiveOffsets[i] += ((input.read()) & 0xFF) << 8;
                archiveOffsets[i] += ((input.read()) & 0xFF) << 16;
                archiveOffsets[i] += ((input.read()) & 0xFF) << 24;
            }

            // Read archive.
            if (keepAll == true) {
                archiveData = new byte[archiveEntryCount][];

                // Entries are read one after another straight after the header, which assumes they
                // are stored in order and contiguous; an entry with size 0 is left null.
                for (i = 0; i < archiveEntryCount - 1; i++) {
                    // Calculate size of entry.
                    size = archiveOffsets[i + 1] - archiveOffsets[i];

                    // Allocate memory for entry.
                    if (size > 0) {
                        archiveData[i] = new byte[size];

                        input.read(archiveData[i]);
                    }
                }
            }

            // Close archive.
            input.close();

            // Garbage collect after closing an archive
            System.gc();

        } catch (Exception e) {
            ErrorLog.log(e, "Lib_Open(" + arz + ")");

            return false;
        }

        return true;
    }

    // Resource system.
    public static void closeResource() {

        // Reset archive's path.
        archivePath = null;

        // Free memory of offsets table
        archiveOffsets = null;

        // Free memory of whole archive
        archiveData = null;

        // Reset number of entries.
        archiveEntryCount = 0;

        // After this archiveEntryCount is 0, so getResourceData returns null for every index until
        // an archive is opened again.
        System.gc();

    }

    // Resource system.
    public static byte[] getResourceData(int index, boolean createNew) {
        // Entry count - 1 is excluded because its offset only serves as the end of the entry
        // before it.
        if (index < 0 || index >= archiveEntryCount - 1) {
            return null;
        }

        // Calculate size of entry
        int size = archiveOffsets[index + 1] - archiveOffsets[index];

        if (size == 0) {
            return null;
        } else {
            if (archiveData != null) {
                // Archive kept in memory
                if (createNew == true) {
                    // Keep a copy
                    byte[] data = new byte[size];

                    System.arraycopy(archiveData[index], 0, data, 0, size);

                    return data;
                } else {

                    return archiveData[index];
                }
            } else {
                // Read the entry from the archive file

                InputStream input;
                byte[] data = null;

                try {
                    int offset;

                    // Open archive.
                    input = "a".getClass().getResourceAsStream(archivePath);

                    // Set file's pointer to beginning of entry.
                    offset = 2 + (4 * archiveEntryCount);
                    offset += archiveOffsets[index];
                    input.skip(offset);

                    // Allocate memory for an entry.
                    data = new byte[size];

                    // Read entry from the archive.
                    input.read(data);

                    // Close archive.
                    input.close();

                } catch (Exception e) {
                    // On failure the error is logged and data is returned as it stands: null if
                    // the failure came before allocation.
                    ErrorLog.log(e, "Lib[" + archivePath + "]->GetData(" + index + ", " + createNew + ")");
                }

                System.gc();

                return data;
            }
        }
    }
}
