/*
 * Keeps the shared static state and helpers for a phone game's canvas. Key callbacks fill buffered
 * bitmasks, and updateInput folds them once per frame into held and newly pressed keys. Resource
 * packs are opened by loadResourceTable, read entry by entry with readResource and dropped with
 * releaseResources; zero-terminated string tables back getText2. Staged loaders keyed on
 * actionLock build sprites and menu data one step per call, and a four-entry menu screen rebuilds
 * its picture into screenGraphics and blits backBuffer. Unlock popups are queued and shown later,
 * and sound requests either vibrate or record a sound id.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {

    public static int[] stackSelections = new int[8];
    public static int[] stackOffsets = new int[8];

    public static final int[] pinkGradient = new int[]{16375779, 16176095, 16176095};
    public static final int[] purpleGradient = new int[]{6167730, 11430655, 6167730};
    public static final int[] tealGradient = new int[]{4049562, 10740421, 4049562};
    public static final int[] greenGradient = new int[]{6205980, 11468650, 6205980};

    public static Image backBuffer;
    public static Graphics screenGraphics;

    public static int frameCounter;
    public static int actionLock;

    public static int[] crateTileIds = new int[]{70, 30, 5, 29, 31, 32, 0, 7, 63, 64};
    public static int[] confirmMenu = new int[]{70, 75, 76, 63, 64};
    public static int[] battleMenu = new int[]{36, 37, 38, 39, 40, 41, 42, 63, 64};
    public static int[] altLevelMenuIds = new int[]{36, 37, 38, 39, 40, 41, 42, 70, 64};
    public static int[] helpMenu = new int[]{49, 50, 51, 63, 64};
    public static int[] creditsMenu = new int[]{21, 44, 45, 63, 64};
    public static int[] creditMenuIds = new int[]{46, 47, 48, 63, 64};

    public static byte itemSpacing;

    public static int menuCursor = 0;

    public static int[][] frameTable = new int[8][];
    /**
     * advanceTransition calls popState while this is zero or more, so popState must eventually
     * drive it below zero.
     */
    public static int pendingLoad = -1;

    public static boolean menuVisible;

    public static final String[] languageCodes = new String[]{"en", "fr", "es", "de", "it", "pt"};

    public static long startTime;

    public static Sprite mainSprite;

    /**
     * Incremented once per advanceTransition call and passed by drawDialog to drawProgressBar, so
     * it tracks loading steps done.
     */
    public static int pendingItem = -1;

    public static int doneFlagsA = 0;
    public static int achievementMask = 0;
    public static int achievedMask = 0;

    public static int deaths;
    public static int hits;

    public static int currentCommand;

    public static byte clearedMask2;

    public static byte[] keyBuf4 = new byte[4];
    public static byte[] cellStates2 = new byte[12];

    public static int coins2;

    public static byte[] cellFlags = new byte[60];
    public static byte[] cellMarks2 = new byte[60];
    public static int cellCount = 0;

    /**
     * Board size; 8 columns times 7 rows gives the 56 cells of cellTypes.
     */
    public static int boardCols = 8;
    public static int boardRows = 7;

    public static int[] cellTypes = new int[56];

    /**
     * Number of leading cycleTypes entries pickPieceKind draws from; it also divides the cell
     * count, so 56 / 6 gives a cap of 9 per kind.
     */
    public static int cycleLength = 6;

    public static int bonusTimer;

    public static int gameMode;
    public static int bestScore;
    public static int cursorCol;
    public static int bonusIndex;
    public static int hintRow;

    public static int animTicks;

    public static int animFromCell;
    public static int animToCell;
    public static int cheatLevel;
    public static int dirtyFlag;
    public static int activeSlot = 1;
    public static int animSpeed;
    public static int animDelay;

    public static boolean boardDirty = false;

    public static int[] cycleTypes = new int[6];
    public static byte bestCellIndex = -1;
    public static byte hoverPiece = -1;
    public static byte lastHelmet = -1;

    public static int[] kindCounts = new int[6];

    public static int[] actionDamage = new int[6];
    public static int moveCount;
    public static int bonusCount;
    public static int hintCount2;
    public static int failCount;
    public static int cascadeCount;
    public static int bestStreak;
    public static int bestMatches;
    public static int bestScoreSnapshot;
    public static int bestWin;
    public static int idleFrames;
    public static int freeSpins;
    public static int bestCombo;
    public static int fiveCellCount;
    public static int levelIndex;
    public static int bestLevel;
    public static int bestRatio;
    public static int bestRoundLength = -1;
    public static int lastBonusType = -1;
    public static int menuIndex;
    /**
     * Both hold four entries, filled by loadScreenResources step 8 and indexed by menuIndex.
     */
    public static String[] menuLabels;
    public static String[] menuHints;
    public static boolean paused = false;
    public static boolean menuDirty;
    /**
     * Per-slot masks of popups already shown, using bits 4, 8 and 16; queuePopup reads one of them
     * and showPopup sets the bit in both.
     */
    public static int unlockFlagsA;
    public static int bonusTicks;

    public static int fadeIndex;

    public static boolean firstRun = true;
    public static boolean creditsVisible = true;
    public static boolean demoMode;
    public static int lastResult;

    public static Player musicPlayer;

    public static long lastVibrateTime;

    /**
     * While positive, keyPressed and keyRepeated are ignored; updateInput lowers it by one per
     * frame.
     */
    public static int inputLockFrames;
    public static int heldKeys;
    public static int pressedKeys;
    public static int prevKeys;
    private static int keysDownBuffer;
    private static int keysUpBuffer;
    /**
     * Ring buffer of mapped key bits; keyHistoryHead wraps through 0..31 and keyHistoryCount stops
     * at 32.
     */
    public static int[] keyQueue = new int[32];
    public static int keyHistoryHead = 0;
    public static int keyHistoryCount = 0;

    /**
     * Two string tables; each index entry holds the offset just past an entry's terminating zero.
     */
    public static byte[][] levelDataBytes = new byte[2][];
    public static short[][] levelDataIndex = new short[2][];

    public static int resourceCount;

    public static byte[][] resourceCache;

    public static int backgroundDirty;
    public static int dirtyFlags;
    public static Sprite smallFont;
    public static Sprite[] sprites;
    public static Sprite cursorSprite;
    public static Sprite cursorSprite2;
    /**
     * Forces a full redraw (-1 sets every dirty bit), closes any music player and starts at entry
     * 0, paused, before switching to screen 9.
     */
    private static void initGameScreen() {
        backgroundDirty = -1;
        dirtyFlags = -1;
        menuDirty = false;
        pauseMusic();
        menuIndex = 0;
        paused = true;
        setDirty(true);
        clearCursor();
        drawProgressBar(screenGraphics, 110, 0, 8);
        drawHealthBars();
        setScreen(9);
    }

    /**
     * Performs one loading step per call, chosen by actionLock. Step 0 drops the menu sprite and
     * strings and opens pack "/d4"; step 20 unwinds saved states and closes the pack; steps 8 to
     * 19 each fill one sprite slot.
     */
    private static void advanceTransition() {
        pendingItem++;
        switch (actionLock) {
            case 0:
                cursorSprite2 = null;
                menuLabels = null;
                menuHints = null;
                // Frees the dropped menu data before the new pack header is read.
                System.gc();
                loadResourceTable("/d4", false);
                break;

            case 20:
                while (pendingLoad >= 0) {
                    popState();
                }

                releaseResources();
                break;

            default:
                // Slot actionLock takes pack entry actionLock - 8, e.g. step 11 reads entry 3 into
                // sprites[11]; slots already loaded are kept. With no pack open resourceCount is
                // 0, so readResource yields null.
                if (actionLock >= 8 && actionLock < 20 && sprites[actionLock] == null) {
                    sprites[actionLock] = new Sprite();
                    sprites[actionLock].load(readResource(actionLock - 8, false), 0);
                }
                break;
        }
    }

    /**
     * Runs the menu screen's load steps by actionLock value; other values only collect garbage.
     * Step 2 must run before step 4, because step 4 reads entry 0 of "/a" and then closes the
     * pack.
     */
    private static void loadScreenResources() {
        switch (actionLock) {
            case 0:
                // Drops the slots that advanceTransition fills, so they are rebuilt after the
                // menu.
                for (int i = 8; i < 20; i++) {
                    sprites[i] = null;
                }

                break;

            case 2:
                loadResourceTable("/a", false);
                break;

            case 4:
                cursorSprite2 = new Sprite();
                cursorSprite2.load(readResource(0, false), 0);
                releaseResources();
                break;

            case 6:
                cursorSprite2.setBounds(0, 0, -1, -1);
                cursorSprite2.update();
                break;

            case 8:
                menuLabels = new String[4];
                menuHints = new String[4];
                // Labels come from application properties and hints from string table 0, entries
                // 79 to 82; handleMenuInput and drawBattleScreen treat a label of two characters
                // or less as absent.
                menuLabels[0] = GloftPH.getInstance().getAppProperty("URL-BBRK");
                menuLabels[1] = GloftPH.getInstance().getAppProperty("URL-NYN");
                menuLabels[2] = GloftPH.getInstance().getAppProperty("URL-PPTT");
                menuLabels[3] = GloftPH.getInstance().getAppProperty("URL-OPERATOR");
                menuHints[0] = getText2(79);
                menuHints[1] = getText2(80);
                menuHints[2] = getText2(81);
                menuHints[3] = getText2(82);
                break;

            case 9:
                setScreen(10);
                break;
        }

        System.gc();
    }

    /**
     * Masks combine the bits mapKeyCode returns: 16416 is codes 20 and 53, 65536 is code 22, 4112
     * is codes 2 and 52, and 8256 is codes 5 and 54. backgroundDirty is set on every call, so the
     * blinking label is redrawn each frame.
     */
    private static void handleMenuInput() {
        backgroundDirty = -1;
        if ((pressedKeys & 16416) != 0) {
            // Selecting an entry with no usable label does nothing, but still returns before the
            // movement keys are checked.
            if (menuLabels[menuIndex] != null && menuLabels[menuIndex].length() > 2) {
                GloftPH.launchUrl = menuLabels[menuIndex];
                launchPending = true;
            }

            return;
        }

        if ((pressedKeys & 65536) != 0) {
            pushState();
            setMenu(confirmMenu, 1);
            setScreen(2);
            return;
        }

        if ((pressedKeys & 4112) != 0) {
            backgroundDirty = -1;
            dirtyFlags = -1;
            menuDirty = true;
            // Wraps within 0..3, e.g. 0 moves to -1 and then to 3. resetInput then clears
            // pressedKeys, so if both directions arrive in one frame only this one acts.
            menuIndex--;
            if (menuIndex < 0) {
                menuIndex = 3;
            }

            resetInput(0);
        }

        if ((pressedKeys & 8256) != 0) {
            backgroundDirty = -1;
            dirtyFlags = -1;
            menuDirty = true;
            menuIndex++;
            if (menuIndex >= 4) {
                menuIndex = 0;
            }

            resetInput(0);
        }
    }

    /**
     * Passes pendingItem with 20, where drawLoadingFade passes actionLock with 8.
     */
    private static void drawDialog(Graphics graphics) {
        drawProgressBar(screenGraphics, 110, pendingItem, 20);
        graphics.drawImage(backBuffer, 0, 0, 20);
    }

    private static void drawLoadingFade(Graphics graphics) {
        drawProgressBar(screenGraphics, 110, actionLock, 8);
        graphics.drawImage(backBuffer, 0, 0, 20);
    }

    public static Image backImage;

    /**
     * Redraws in two levels. A nonzero dirtyFlags rebuilds the picture on screenGraphics, and a
     * nonzero backgroundDirty blits backBuffer and draws the animated overlay on top.
     */
    private static void drawBattleScreen(Graphics graphics) {
        smallFont.setFont(13);
        smallFont.spacing = 1;
        if (dirtyFlags != 0) {
            // A menu move only clears the cursor and shows the old buffer. dirtyFlags stays set,
            // so the full rebuild happens on the next frame.
            if (menuDirty) {
                clearCursor();
                menuDirty = false;
                graphics.drawImage(backBuffer, 0, 0, 20);
                return;
            }

            dirtyFlags = 0;

            // setColor with 0..255 sets only the blue channel. Mirrored rows fade from black at
            // rows 0 and 205 to full blue at rows 102 and 103, e.g. row 51 gets 51 * 255 / 102 =
            // 127.
            for (int y = 0; y < 103; y++) {
                screenGraphics.setColor(y * 255 / 102);
                screenGraphics.drawLine(0, y, 176, y);
                screenGraphics.drawLine(0, 205 - y, 176, 205 - y);
            }

            if (menuIndex == 3) {
                try {
                    backImage = Image.createImage("/g");
                } catch (Exception e) {
                }

                screenGraphics.drawImage(backImage, 88, 40, 3);
                // Hint text wraps at 128 pixels and is centred under the image.
                short[] breaks = smallFont.wrapText(menuHints[menuIndex], 128);
                smallFont.drawWrapped(screenGraphics, menuHints[menuIndex], breaks, 88, 102, 0, -1, 3);
                backImage = null;
            } else {
                // Opens "/a" only long enough to read entry menuIndex + 1, so entry 2 shows sprite
                // 3; the pack is closed again before drawing.
                loadResourceTable("/a", false);
                Sprite logo;
                (logo = new Sprite()).load(readResource(menuIndex + 1, false), 0);
                releaseResources();
                logo.draw(screenGraphics, 0, 88, 89, 0, 0, 0);
                System.gc();
                if (menuHints[menuIndex] != null) {
                    smallFont.drawText(screenGraphics, menuHints[menuIndex], 88, 191, 3);
                }
            }

            // Ignores keys for two frames after the costly rebuild.
            resetInput(2);
        }

        if (backgroundDirty != 0) {
            backgroundDirty = 0;
            graphics.drawImage(backBuffer, 0, 0, 20);
            cursorSprite.draw(graphics, 0, 175, 203, 0, 0, 0);
            // frameCounter % 8 picks one of eight animation frames for both edge sprites.
            int phase = frameCounter % 8;
            cursorSprite2.paint(graphics, 0, phase, 0, 102, 0, 0, 0);
            cursorSprite2.paint(graphics, 1, phase, 176, 102, 0, 0, 0);
            // The label shows for frames 0 to 3 of every eight, giving a blink, and only for
            // entries with a label longer than two characters.
            if (frameCounter % 8 < 4 && menuLabels[menuIndex] != null && menuLabels[menuIndex].length() > 2) {
                String label;
                int textW;
                int textH;
                if (menuIndex == 3) {
                    label = getText2(77);
                    smallFont.measure(label);
                    // Addition binds tighter than &, so the box width is (text width + two glyph
                    // widths) & 255; e.g. 60 gives x = (176 - 60) / 2 = 58.
                    textW = Sprite.lastWidth + 2 * smallFont.charWidths[0] & 255;
                    textH = Sprite.lastHeight + 1 * smallFont.charHeights[0] & 255;
                    graphics.setColor(16711680);
                    // Entry 3's box sits 50 pixels below the centre, matching its text baseline at
                    // 152.
                    graphics.fillRect((176 - textW) / 2, (205 - textH) / 2 + 50, textW, textH);
                    smallFont.drawText(graphics, label, 88, 152, 3);
                } else {
                    label = getText2(78);
                    smallFont.measure(label);
                    textW = Sprite.lastWidth + 2 * smallFont.charWidths[0] & 255;
                    textH = Sprite.lastHeight + 1 * smallFont.charHeights[0] & 255;
                    graphics.setColor(16711680);
                    graphics.fillRect((176 - textW) / 2, (205 - textH) / 2, textW, textH);
                    smallFont.drawText(graphics, label, 88, 101, 3);
                }
            }
        }
    }

    /**
     * Turns a popup id into a flag: exactly 21 gives 4, any id with bit 128 gives 8, and any with
     * bit 4096 gives 16. Slot 0 disables popups; slot 1 checks unlockFlagsA and other slots check
     * bonusTicks, so a flag already shown is skipped. For example, id 130 yields 8 if bit 8 is
     * clear.
     */
    private static void queuePopup(int popupId) {
        if (activeSlot == 0) {
            return;
        }

        int flag = 0;
        int flagBits;
        if (activeSlot == 1) {
            flagBits = unlockFlagsA;
        } else {
            flagBits = bonusTicks;
        }

        if (popupId == 21) {
            if ((flagBits & 4) == 0) {
                flag = 4;
            }
        } else if ((popupId & 128) != 0) {
            if ((flagBits & 8) == 0) {
                flag = 8;
            }
        } else if ((popupId & 4096) != 0 && (flagBits & 16) == 0) {
            flag = 16;
        }

        if (flag == 0) {
            return;
        }

        // Skips a flag already waiting in the queue.
        for (int j = 0; j < fadeIndex; j++) {
            if (fadeSteps[j] == flag) {
                return;
            }
        }

        fadeSteps[fadeIndex] = flag;
        fadeCounts[fadeIndex] = popupId;
        ++fadeIndex;
    }

    /**
     * Takes the most recently queued popup, so the queue acts as a stack; fadeIndex must be above
     * zero. Each flag picks a title and two lines from string table 0.
     */
    private static void showPopup() {
        int titleId = -1;
        --fadeIndex;
        String[] lines = new String[2];
        if (fadeSteps[fadeIndex] == 4) {
            lines[0] = getText2(231);
            lines[1] = getText2(232);
            titleId = 230;
        } else if (fadeSteps[fadeIndex] == 8) {
            lines[0] = getText2(228);
            lines[1] = getText2(229);
            titleId = 227;
        } else if (fadeSteps[fadeIndex] == 16) {
            lines[0] = getText2(225);
            lines[1] = getText2(226);
            titleId = 224;
        }

        setEvent(2);
        lastBonusType = fadeCounts[fadeIndex];
        setMessage(lines);
        setTitle(getText2(titleId));
        refreshMenu();
        // Marks the flag shown in both slot masks, so neither slot queues it again.
        unlockFlagsA |= fadeSteps[fadeIndex];
        bonusTicks |= fadeSteps[fadeIndex];
        setSize(-2389082, -4037499);
        setScroll(3, 3);
    }

    public static int[][] boardHistory = new int[16][56];

    /**
     * Popup queue of flag values and popup ids; queuePopup stores each of the three flags at most
     * once, so three slots always suffice.
     */
    public static int[] fadeSteps = new int[3];

    public static int[] fadeCounts = new int[3];

    public static Random random = new Random();

    /**
     * -2 means no sound; currentSoundStatus also reports -2 whenever nothing counts as playing.
     */
    public static int currentSoundId = -2;
    public static ByteArrayInputStream[] soundBuffers;

    /**
     * bound must be nonzero, or the remainder throws ArithmeticException.
     */
    public static final int nextRandom(int bound) {
        return Math.abs(random.nextInt()) % bound;
    }

    /**
     * Mode 4 always yields kind 25. Otherwise it tries up to seven random kinds and accepts one
     * that forms no match at the cell and is under its cap. After seven rejections the last kind
     * drawn is returned anyway.
     */
    private static int pickPieceKind(int col, int row) {
        if (gameMode == 4) {
            return 25;
        } else {
            // Uses a fixed stride of 8, matching the default boardCols.
            int index = col + row * 8;
            int maxCount = boardRows * boardCols / cycleLength;
            int tries = 0;
            boolean ok;
            int[] counts = new int[6];
            System.arraycopy(kindCounts, 0, counts, 0, 6);
            if (gameMode == 3) {
                // Halving the bonus kind's count in mode 3 lets that kind pass the cap more often.
                counts[bonusIndex] /= 2;
            }

            int kind;
            do {
                kind = cycleTypes[nextRandom(cycleLength)];
                // Writes the candidate into the cell just for hasMatchAt and restores the old
                // value, leaving the board unchanged.
                int saved = cellTypes[index];
                cellTypes[index] = kind;
                int free = !hasMatchAt(col, row) ? 1 : 0;
                // Kinds index counts, so cycleTypes values must lie in 0..5.
                ok = (free & (counts[kind] < maxCount ? 1 : 0)) != 0;
                cellTypes[index] = saved;
                ++tries;
            } while (!ok && tries < 7);

            return kind;
        }
    }

    private static void setClipRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    private static void resetGameState() {
        for (int i = 0; i < 6; i++) {
            actionDamage[i] = 0;
        }

        moveCount = 0;
        bonusCount = 0;
        hintCount2 = 0;
        failCount = 0;
        cascadeCount = 0;
        bestStreak = 0;
        bestMatches = 0;
        bestScoreSnapshot = 0;
        bestWin = 0;
        idleFrames = 0;
        freeSpins = 0;
        bestCombo = 0;
        fiveCellCount = 0;
        levelIndex = 0;
        bestLevel = 0;
        coins2 = 0;
        unlockFlagsA = 0;
        bonusTicks = 0;
        bonusTimer = 0;
        bestRatio = 0;
        // -1 marks these values as unset.
        bestRoundLength = -1;
        clearedMask2 = 0;
        bestCellIndex = -1;
        hoverPiece = -1;
        lastHelmet = -1;
        boardDirty = false;
        doneFlagsA = 0;
        achievementMask = 0;
        achievedMask = 0;
        cellCount = 0;

        int i;
        for (i = 0; i < 60; i++) {
            cellFlags[i] = 0;
            cellMarks2[i] = 0;
        }

        for (i = 0; i < 4; i++) {
            // Key buffer entries start at 2 rather than 0.
            keyBuf4[i] = 2;
        }

        for (i = 0; i < 12; i++) {
            cellStates2[i] = 0;
        }
    }

    /**
     * Caches the whole "/snd" pack and wraps each of its first 32 entries in a stream. An entry
     * whose read or wrapping throws is left null.
     */
    private static void loadSounds() {
        loadResourceTable("/snd", true);
        soundBuffers = new ByteArrayInputStream[32];
        for (int i = 0; i < 32; i++) {
            try {
                byte[] data = readResource(i, false);
                soundBuffers[i] = new ByteArrayInputStream(data);
            } catch (Exception e) {
            }
            System.gc();
        }
        // Drops the pack's table once the streams are made.
        releaseResources();
    }

    /**
     * demoMode is set by queueSound, so a recorded sound counts as playing; any exception from the
     * player counts as stopped.
     */
    private static boolean isMusicPlaying() {
        if (demoMode) {
            return true;
        }
        if (musicPlayer != null) {
            try {
                // 400 is Player.STARTED
                if (musicPlayer.getState() != 400) {
                    return false;
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    private static int currentSoundStatus() {
        if (isMusicPlaying()) {
            return currentSoundId;
        } else {
            return -2;
        }
    }

    private static void playSound(int soundId) {
        queueSound(soundId, 1);
    }

    private static void queueSound(int soundId, int repeat) {
        // Sound 18 is muted in mode 4.
        if (soundId == 18 && gameMode == 4) {
            return;
        }

        // -1 requests a vibration instead of a sound
        if (soundId == -1) {
            if (isMusicPlaying()) {
                return;
            }

            // Vibrates for 500 ms at most once per second; e.g. calls at 0 ms and 800 ms give one
            // vibration.
            if (creditsVisible && System.currentTimeMillis() - lastVibrateTime > 1000L) {
                Display.getDisplay(GloftPH.getInstance()).vibrate(500);
                lastVibrateTime = System.currentTimeMillis();
            }
        } else if (firstRun && soundId >= 0 && soundBuffers != null) {
            lastResult = repeat;
            currentSoundId = soundId;
            demoMode = true;
        }
    }

    public static void pauseMusic() {
        if (musicPlayer != null) {
            // If close throws, the player stays referenced.
            try {
                musicPlayer.close();
                musicPlayer = null;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Clears every key mask and the history ring, then ignores new presses for lockFrames calls of
     * updateInput.
     */
    private static void resetInput(int lockFrames) {
        inputLockFrames = lockFrames;
        heldKeys = pressedKeys = prevKeys = keysDownBuffer = keysUpBuffer = keyHistoryHead = keyHistoryCount = 0;
    }

    public final void keyPressed(int keyCode) {
        if (inputLockFrames > 0) {
            return;
        }

        int bit = mapKeyCode(keyCode);
        keysDownBuffer |= bit;
        // Unmapped keys store 0; once 32 entries are stored, the oldest is overwritten.
        keyQueue[keyHistoryHead] = bit;
        keyHistoryHead = keyHistoryHead + 1 & 31;
        if (keyHistoryCount < 32) {
            ++keyHistoryCount;
        }
    }

    public final void keyRepeated(int keyCode) {
        if (inputLockFrames <= 0) {
            keysDownBuffer |= mapKeyCode(keyCode);
        }
    }

    public final void keyReleased(int keyCode) {
        // Releases are not gated by the lock, so a key let go during a lock still leaves heldKeys.
        keysUpBuffer |= mapKeyCode(keyCode);
    }

    // Maps a device key code (sign ignored) to its input bit flag
    private static int mapKeyCode(int keyCode) {
        if (keyCode < 0) {
            keyCode = -keyCode;
        }

        // Each key gets its own bit so several can be held; character codes '0' to '9' (48 to 57)
        // map to bits 1 to 512, digit n to bit 2^n.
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

    private static void updateInput() {
        if (inputLockFrames > 0) {
            --inputLockFrames;
        }

        // Releases are removed before presses are added. A key pressed and released between frames
        // is held for one frame, and its release is kept for the next frame by the masking below.
        // For example, bit 4 down and up gives pressed 4 now and clears it from heldKeys next
        // frame.
        heldKeys &= ~keysUpBuffer;
        heldKeys |= keysDownBuffer;
        keysUpBuffer &= keysDownBuffer;
        keysDownBuffer = 0;
        // Only keys that went down since the previous call count as pressed.
        pressedKeys = heldKeys & ~prevKeys;
        prevKeys = heldKeys;
    }

    private static void loadLevelData(int index, byte[] data, byte[] offsets) {
        levelDataBytes[index] = data;
        int count;
        int j;
        if (offsets != null) {
            // A given offsets array starts with a 2-byte little-endian count followed by that many
            // 16-bit little-endian end offsets; e.g. bytes 3, 0 give three entries.
            count = offsets[0] & 255 | (offsets[1] & 255) << 8;
            levelDataIndex[index] = new short[count];

            for (j = 0; j < count; j++) {
                levelDataIndex[index][j] = (short) ((offsets[j * 2 + 2] & 255) + ((offsets[j * 2 + 3] & 255) << 8));
            }
        } else {
            buildLevelIndex(index);
        }

    }

    private static void setVibration(int index) {
        levelDataIndex[index] = null;
        levelDataBytes[index] = null;
        System.gc();
    }

    // Records the end offset of every zero-terminated entry; bytes 1 and 2 escape the following byte
    private static void buildLevelIndex(int index) {
        // Two passes: the first counts terminators to size the array, the second stores them. For
        // bytes 'A', 0, 'B', 1, 0, 0 the escape skips the middle zero, giving end offsets 2 and 6.
        int length = levelDataBytes[index].length;
        int count = 0;

        for (int i = 0; i < length; i++) {
            byte value;
            if ((value = levelDataBytes[index][i]) == 1 || value == 2) {
                ++i;
            } else if (value == 0) {
                ++count;
            }
        }

        levelDataIndex[index] = new short[count];
        int k = 0;

        for (int j = 0; j < length; j++) {
            byte value;
            if ((value = levelDataBytes[index][j]) == 1 || value == 2) {
                ++j;
            } else if (value == 0) {
                levelDataIndex[index][k++] = (short) (j + 1);
            }
        }

    }

    private static String getText2(int index) {
        return getStringEntry(0, index);
    }

    private static String getStringEntry(int group, int index) {
        int start = index == 0 ? 0 : levelDataIndex[group][index - 1] & '\uffff';
        int len;
        // The length excludes the terminator, e.g. ends 2 and 6 give entry 1 as 6 - 2 - 1 = 3 raw
        // bytes, escapes included.
        if ((len = (levelDataIndex[group][index] & '\uffff') - start - 1) == 0) {
            return "";
        } else {
            return new String(levelDataBytes[group], start, len);
        }
    }

    public static boolean launchPending;
    public static String resourcePath;
    public static int[] resourceOffsets;

    // Pack layout: 2-byte entry count, then 4-byte little-endian offsets, then the entry data
    private static boolean loadResourceTable(String path, boolean cacheAll) {
        // Only one pack is open at a time; the path is kept so readResource can reopen it.
        releaseResources();
        resourcePath = path;

        try {
            System.gc();
            InputStream stream = "a".getClass().getResourceAsStream(path);
            System.gc();
            // getResourceAsStream returns null for a missing path, so the exception path returns
            // false with resourcePath already set.
            resourceCount = stream.read() & 255;
            resourceCount += (stream.read() & 255) << 8;
            resourceOffsets = new int[resourceCount];

            int size;
            for (int i = 0; i < resourceCount; i++) {
                resourceOffsets[i] = stream.read() & 255;
                resourceOffsets[i] += (stream.read() & 255) << 8;
                resourceOffsets[i] += (stream.read() & 255) << 16;
                resourceOffsets[i] += (stream.read() & 255) << 24;
            }

            if (cacheAll) {
                resourceCache = new byte[resourceCount][];

                // The last offset only marks the end of the data, so a pack lists count - 1
                // entries; zero-size entries stay null.
                for (int i = 0; i < resourceCount - 1; i++) {
                    if ((size = resourceOffsets[i + 1] - resourceOffsets[i]) > 0) {
                        resourceCache[i] = new byte[size];
                        // read may return fewer bytes than asked, so it is repeated until the
                        // entry is full or the stream ends
                        int got = 0, n;
                        while (got < size && (n = stream.read(resourceCache[i], got, size - got)) > 0)
                            got += n;
                    }
                }
            }

            stream.close();
            System.gc();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void releaseResources() {
        resourcePath = null;
        resourceOffsets = null;
        resourceCache = (byte[][]) null;
        resourceCount = 0;
        System.gc();
    }

    /**
     * Valid indices are 0 to resourceCount - 2, and an empty entry gives null. A cached entry is
     * returned as the shared array unless copy asks for a fresh one.
     */
    private static byte[] readResource(int index, boolean copy) {
        if (index >= 0 && index < resourceCount - 1) {
            int size;
            if ((size = resourceOffsets[index + 1] - resourceOffsets[index]) == 0) {
                return null;
            } else {
                if (resourceCache != null) {
                    if (copy) {
                        byte[] bytes = new byte[size];
                        System.arraycopy(resourceCache[index], 0, bytes, 0, size);
                        return bytes;
                    }

                    return resourceCache[index];
                } else {
                    byte[] bytes = null;

                    try {
                        Object placeholder = null;
                        InputStream stream;
                        // Skip the header (count and offset table) and the preceding entries. skip
                        // and read may stop short, so each is repeated until its count is reached; a
                        // skip of nothing reads one byte instead, ending at the end of the stream.
                        stream = "a".getClass().getResourceAsStream(resourcePath);
                        // For example, with 5 entries and an entry at offset 100, the stream skips
                        // 2 + 20 + 100 = 122 bytes.
                        long left = (long) (2 + 4 * resourceCount + resourceOffsets[index]);
                        while (left > 0) {
                            long skipped = stream.skip(left);
                            if (skipped <= 0) {
                                if (stream.read() < 0)
                                    break;
                                skipped = 1;
                            }
                            left -= skipped;
                        }
                        // The array is allocated before reading, so a read that fails later
                        // returns it partly filled; a failure earlier returns null.
                        bytes = new byte[size];
                        int got = 0, n;
                        while (got < size && (n = stream.read(bytes, got, size - got)) > 0)
                            got += n;
                        stream.close();
                    } catch (Exception e) {
                    }

                    System.gc();
                    return bytes;
                }
            }
        } else {
            return null;
        }
    }

}
