import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static int frameIndex;
    public static short[] scratchShorts = new short[100];
    public static int selectedIndex2 = -1;
    public static int[] pixelBuffer = new int[4096];
    public static final int[] pieceOffsets = {47, 37, 25, 14, 6};
    public static int[] slots = new int[8];
    public static final int[] shadowColors = {4037322, 10733026, 4037322};
    public static final int[] bluePalette = {16375779, 16176095, 16176095};
    public static final int[] borderColors = {6167730, 11430655, 6167730};
    public static final int[] accentColorsDark = {4049562, 10740421, 4049562};
    public static final int[] fillColors = {16376799, 16179155, 16179155};
    public static final int[] outlineColors = {6205980, 11468650, 6205980};
    public static final int[] accentColors = {-65536, -8421505, -1470459, -16746752, -16776961, -65281};
    public static final int[] alphaLevels = {96, 32, 0, 64};
    public static final int[] coordTable = {20, 63, 107, 22, 63, 107};
    public static GameCanvas instance;
    public static int currentScreen;
    public static boolean exitRequested2;
    public static Image backgroundImage;
    public static Graphics offscreenGraphics;
    public static int frameCounter;
    public static int delayTimer;
    public static int[] cellKinds;
    public static int[] activeTiles;
    public static int[] optionsMenu;
    public static int[] cellPosY;
    public static int[] cellLinks;
    public static int[] aboutMenu2;
    public static int[] levelMenu;
    public static int[] bossSpritesB;
    public static int[] cellLinks2;
    public static int[] cellGroups;
    public static int[] aboutMenu;
    public static int[] cellAngles;
    public static int[] exitMenu;
    public static int[] currentMenu;
    public static int cursorIndex2;
    public static byte[] itemOffsets;
    public static byte currentRow;
    public static int panelHeight;
    public static int cursorY2;
    public static int menuDepth;
    public static int repeatDelay;
    public static int[] focusStack;
    public static int historyDepth;
    public static boolean gameActive;
    public static int blinkCount;
    public static int coins;
    public static int firstOption;
    public static int ammo;
    public static int lastFlag;
    public static final String[] labelStrings;
    public static long randomSeed;
    public static Image iconImage;
    public static Image logoImage;
    public static Object[] dataStack;
    public static int animPhase2;
    public static int bonusPoints;
    public static int levelCount;
    public static int difficulty;
    public static final int[] creditLines;
    public static boolean inputLocked;
    public static byte[] cardFlipped;
    public static int gameMode;
    public static boolean hardMode;
    public static boolean isNewGame;
    public static int effectTimer;
    public static int currentPage;
    public static int boardCols;
    public static int[] boardCells;
    public static int dropCount;
    public static int[] cellRotation;
    public static int[] tileX;
    public static int[] tileY;
    public static int flashTimer;
    public static int stateTimer;
    public static int alpha;
    public static int gameType;
    public static int bonusCount;
    public static int boardCellCount;
    public static int targetType;
    public static int hintCount;
    public static int bonusTimer;
    public static int comboCount;
    public static int bossHp;
    public static int localeVariant;
    public static boolean forceRedraw;
    public static byte[] introBytes;
    public static byte keyNone;
    public static int[][] levelData2;
    public static boolean allowRestart;
    public static boolean exitRequested;
    public static boolean optionA;
    public static boolean optionB;
    public static byte[][] levelBlobs;
    public static int keyState;
    public static int hoverIndex;
    public static int dirtyFlag;
    public static Object[] fontData;
    public static Object[] buttonData;
    public static Object[] buttonResources;
    public static Object[][] spriteSets;
    public static Object[] cursorSprite;
    public static Object[] boardElements;
    public static boolean comboDone;
    public static int advanceTick;

    private static void drawMenuPanel(Graphics g, boolean hasText) {
        int textX, markerX, dataInt, lineCount, rawIdx, i0, lineOffset, iconId;
        String caption;
        if (menuDepth <= 0) {
            return;
        }
        markerX = textX = hasText ? 106 : (128 - panelHeight) / 2 + 5;
        if (currentMenu == activeTiles && !exitRequested) {
            markerX -= 7;
            if (currentMenu[cursorIndex2] == 77) {
                textX = markerX;
            }
        }
        setPosition(fontData, 2);
        int panelHeightPx = (cursorY2 - 1) * 9 + currentRow * (getPosition(fontData) + ((byte[]) fontData[7])[0] & 0xff);
        int baseY = 76 - panelHeightPx / 2 - 9;
        if (currentMenu[0] == 3) {
            baseY = 76 - panelHeightPx / 2 - 9;
        }
        dataInt = currentMenu[cursorIndex2];
        rawIdx = cursorIndex2;
        // entries flagged 0x20000 take no line of their own
        for (i0 = 1; i0 < cursorIndex2; i0++) {
            if ((currentMenu[i0] & 0x20000) != 0) {
                rawIdx--;
            }
        }
        lineCount = itemOffsets[rawIdx] - itemOffsets[rawIdx - 1];
        if (lineCount > 0) {
            lineOffset = baseY + rawIdx * 9 + itemOffsets[rawIdx - 1] * (getPosition(fontData) + ((byte[]) fontData[7])[0] & 0xff) + lineCount * (getPosition(fontData) + ((byte[]) fontData[7])[0] & 0xff) / 2;
        } else {
            lineOffset = baseY + rawIdx * 9 + itemOffsets[rawIdx] * (getPosition(fontData) + ((byte[]) fontData[7])[0] & 0xff);
        }
        caption = getItemLabel(dataInt & 0xFFFF);
        layoutText(fontData, caption);
        if (repeatDelay > 0) {
            iconId = 7;
        } else if ((dataInt & 0xFFFF) == 77) {
            iconId = 9;
        } else if ((dataInt & 0x10000) != 0) {
            iconId = 7;
        } else {
            iconId = 5;
        }
        setIndexClamped(fontData, iconId);
        int leftX = textX - 7;
        if (hasText) {
            leftX -= frameIndex;
        }
        if (lineCount > 0) {
            drawTextBlock(fontData, g, caption, textX, lineOffset, hasText ? 10 : 6);
        } else {
            drawText(fontData, g, caption, textX, lineOffset, hasText ? 10 : 6);
        }
        drawAnimFrame(spriteSets[26], g, 1, frameCounter % 8, leftX, lineOffset, 0, 0, 0);
        if (blinkCount > 0) {
            drawAnimFrame(boardElements, g, 2, (6 - blinkCount) % 6, leftX - 4, lineOffset - 4, 0, 0, 0);
            blinkCount--;
        }
        if (currentMenu == activeTiles && !exitRequested && frameCounter % 8 < 4) {
            drawSprite(cursorSprite, g, 19, markerX, coins, 0, 0, 0);
        }
        if (currentMenu == optionsMenu && (dataInt & 0x10000) != 0) {
            String desc = getString(230);
            setIndexClamped(fontData, 12);
            setPosition(fontData, 1);
            computeLineBreaks(fontData, desc, 116);
            drawWrappedLines(fontData, g, desc, scratchShorts, 64, 124, 0, -1, 33);
        }
    }

    private static String getItemLabel(int id) {
        if (id == 22) {
            return getString(optionA ? id : id + 1);
        }
        if (id == 24) {
            return getString(optionB ? id : id + 1);
        }
        if (id == 26) {
            return getString(id + localeVariant);
        }
        return getString(id);
    }

    private static void updateSoftKeys() {
        firstOption = currentMenu[currentMenu.length - 2];
        ammo = currentMenu[currentMenu.length - 1];
        if ((currentMenu[cursorIndex2] & 0x10000) != 0) {
            if (firstOption == 67) {
                firstOption = 73;
            }
            if (ammo == 67) {
                ammo = 73;
            }
        }
        prepareOffscreen();
        drawSoftKeys(offscreenGraphics, firstOption, ammo);
    }

    private static void handleMenuInput() {
        if (currentMenu == cellKinds && (keyState & 0x4020) != 0) {
            if (GameMidlet.resumeAvailable) {
                selectMenuItem(64);
                return;
            }
            selectMenuItem(65);
            return;
        }
        if (repeatDelay > 0) {
            repeatDelay--;
            if (repeatDelay == 0) {
                selectMenuItem(currentMenu[cursorIndex2]);
            }
            return;
        }
        if (comboDone && currentMenu == optionsMenu) {
            alpha = 255;
            dirtyFlag = -1;
            hoverIndex = -1;
            openMenuAt(optionsMenu, 1);
            advanceTick = 0;
            return;
        }
        if (menuDepth > 0) {
            int previous = cursorIndex2;
            if ((keyState & 0x404) != 0) {
                blinkCount = 6;
                // skip entries that cannot be selected
                do {
                    cursorIndex2--;
                    if (cursorIndex2 <= 0) {
                        cursorIndex2 = currentMenu.length - 3;
                    }
                } while ((currentMenu[cursorIndex2] & 0xa0000) != 0);
            } else if ((keyState & 0x900) != 0) {
                blinkCount = 6;
                do {
                    cursorIndex2++;
                    if (cursorIndex2 > currentMenu.length - 3) {
                        cursorIndex2 = 1;
                    }
                } while ((currentMenu[cursorIndex2] & 0xa0000) != 0);
            }
            if (previous != cursorIndex2) {
                updateSoftKeys();
            }
        }
        if ((keyState & 0x8000) != 0) {
            if (firstOption != 73) {
                selectMenuItem(firstOption);
                return;
            }
        } else if ((keyState & 0x10000) != 0) {
            if (ammo != 73) {
                selectMenuItem(ammo);
                return;
            }
        } else if ((keyState & 0x4020) != 0 && (currentMenu[cursorIndex2] & 0x10000) == 0 && menuDepth > 0) {
            playItemSound(currentMenu[cursorIndex2] & 0xffff);
            repeatDelay = 3;
        }
    }

    private static void playItemSound(int id) {
        if (id != 67 && id != 22 && id != 56 && id != 57) {
            playSound(2);
            return;
        }
    }

    private static void selectMenuItem(int item) {
        if ((item & 0x10000) != 0) {
            return;
        }
        int id;
        switch (id = item & 0xffff) {
            case 0:
            case 70:
                resetSelection();
                openMenu(aboutMenu);
                cursorIndex2 = 2;
                return;
            case 1:
                stopAudio();
                isNewGame = true;
                if (gameMode == 0) {
                    setState(13);
                    hoverIndex = -1;
                    dirtyFlag = -1;
                } else {
                    continueGame();
                }
                if (!forceRedraw) {
                    showIntro();
                    return;
                }
                break;
            case 2:
                stopAudio();
                isNewGame = false;
                dirtyFlag = -1;
                hoverIndex = -1;
                if (gameMode == 0) {
                    effectTimer = 0;
                    currentPage = 0;
                    setState(13);
                } else {
                    currentPage = effectTimer;
                    setState(14);
                }
                if (!forceRedraw) {
                    showIntro();
                    return;
                }
                break;
            case 3:
                openMenu(optionsMenu);
                return;
            case 4:
                openMenu(cellPosY);
                for (int k = 0; k < cellPosY.length; k++) {
                    if ((cellPosY[k] & 0xffff) == 18) {
                        if (keyNone == -1) {
                            cellPosY[k] |= 0x90000;
                        } else {
                            cellPosY[k] &= ~0x90000;
                        }
                    }
                }
                break;
            case 5:
                openMenu(cellLinks);
                return;
            case 6:
                openTextScreen(3, 0, 6);
                return;
            case 7:
                openMenu(cellAngles);
                cursorIndex2 = 2;
                return;
            case 8:
                gameType = 0;
                initGame();
                setState(4);
                return;
            case 10:
                gameType = 2;
                initGame();
                setState(4);
                return;
            case 11:
                gameType = 3;
                initGame();
                setState(4);
                return;
            case 13:
                stopAudio();
                gameType = 1;
                initGame();
                setState(4);
                return;
            case 14:
                stopAudio();
                gameType = 5;
                hardMode = false;
                initGame();
                setState(4);
                return;
            case 15:
                stopAudio();
                gameType = 8;
                initGame();
                setState(4);
                return;
            case 16:
                stopAudio();
                gameType = 9;
                initGame();
                setState(4);
                return;
            case 17:
                openTextScreen(1, 3, 17);
                return;
            case 18:
                stopAudio();
                dirtyFlag = -1;
                stateTimer = 0;
                initMode(18);
                setState(4);
                return;
            case 19:
                openTextScreen(2, 8, 19);
                return;
            case 20:
                openTextScreen(4, 6, 20);
                return;
            case 21:
                openMenu(cellGroups);
                cursorIndex2 = 2;
                return;
            case 22:
                optionA = !optionA;
                if (optionA) {
                    playSound(2);
                }
                delayTimer = 0;
                return;
            case 24:
                optionB = !optionB;
                delayTimer = 0;
                return;
            case 26:
                localeVariant = (localeVariant + 1) % 3;
                delayTimer = 0;
                return;
            case 29:
                if (gameActive) {
                    stopAudio();
                    bonusPoints = 0;
                    hoverIndex = -1;
                    dirtyFlag = -1;
                    difficulty = 5;
                    inputLocked = true;
                    setState(18);
                    levelCount = creditLines.length / 2;
                    return;
                }
                openTextScreen(0, creditLines.length / 2, 29);
                return;
            case 30:
                setTransition(0);
                popMenu();
                hoverIndex = -1;
                dirtyFlag = -1;
                for (int k = 0; k < 56; k++) {
                    cellRotation[k] = 2;
                }
                break;
            case 31:
                openMenu(exitMenu);
                cursorIndex2 = 2;
                return;
            case 32:
                openMenu(cellLinks2);
                cursorIndex2 = 2;
                return;
            case 34:
                exitRequested2 = true;
                return;
            case 35:
            case 66:
                if (currentMenu == cellLinks) {
                    storeSettings(true);
                }
                setTransition(2);
                popMenu();
                hoverIndex = -1;
                dirtyFlag = -1;
                for (int k = 0; k < 56; k++) {
                    cellRotation[k] = 2;
                }
                break;
            case 36:
                for (int k = 1; k <= levelMenu.length - 3; k++) {
                    levelMenu[k] &= ~0x10000;
                }
                levelMenu[lastFlag + 1] |= 0x10000;
                openMenu(levelMenu);
                cursorIndex2 = 1 + lastFlag;
                return;
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
                if (id - 37 != lastFlag) {
                    loadLanguage(id - 37);
                    hoverIndex = -1;
                    dirtyFlag = -1;
                }
                if (currentMenu == bossSpritesB) {
                    allowRestart = true;
                    storeSettings(true);
                    popMenu();
                    return;
                }
                for (int k = 1; k <= levelMenu.length - 3; k++) {
                    levelMenu[k] &= ~0x10000;
                }
                levelMenu[lastFlag + 1] |= 0x10000;
                return;
            case 44:
                {
                    commitEntry();
                    storeSettings(true);
                    int savedCursor = focusStack[historyDepth];
                    popMenu();
                    popMenu();
                    selectMenuItem(4);
                    cursorIndex2 = savedCursor;
                    hoverIndex = -1;
                    setTransition(0);
                    return;
                }
            case 45:
                popMenu();
                hoverIndex = -1;
                setTransition(0);
                return;
            case 47:
                storeSettings(true);
                resetProgress();
                while (historyDepth >= 0) {
                    popMenu();
                }
                break;
            case 48:
            case 51:
            case 54:
                popMenu();
                hoverIndex = -1;
                setTransition(0);
                return;
            case 50:
                dirtyFlag = -1;
                hoverIndex = -1;
                popMenu();
                popMenu();
                if (gameType == 5) {
                    popMenu();
                } else {
                    restartLevel();
                }
                resetSelection();
                return;
            case 53:
                applyOption();
                popMenu();
                popMenu();
                return;
            case 56:
                optionA = true;
                storeSettings(true);
                drawMenuPanel(offscreenGraphics, false);
                setState(1);
                return;
            case 57:
                optionA = false;
                storeSettings(true);
                drawMenuPanel(offscreenGraphics, false);
                setState(1);
                return;
            case 64:
                setState(9);
                return;
            case 65:
                popMenu();
                openMenuAt(activeTiles, 1);
                setState(2);
                break;
            case 67:
                if (menuDepth > 0) {
                    playItemSound(currentMenu[cursorIndex2] & 0xffff);
                    repeatDelay = 3;
                    return;
                }
                break;
            case 77:
                stopAudio();
                runExtraAction();
                return;
            case 78:
                popMenu();
                hoverIndex = -1;
                dirtyFlag = -1;
                return;
            case 79:
                resetScores();
                while (historyDepth >= 0) {
                    popMenu();
                }
                break;
            default:
                break;
        }
    }

    private static void drawMenuBackground(int titleFrame) {
        offscreenGraphics.setClip(0, 0, 128, 160);
        drawSprite(spriteSets[1], offscreenGraphics, 0, 0, 0, 0, 0, 0);
        prepareOffscreen();
        if (titleFrame == -1) {
            setIndexClamped(spriteSets[0], 3);
            drawSprite(spriteSets[0], offscreenGraphics, 1, 0, 24, 0, 0, 0);
            setIndexClamped(spriteSets[0], 2);
            drawSprite(spriteSets[0], offscreenGraphics, 2, 0, 24, 0, 0, 0);
            offscreenGraphics.setColor(-680514);
            offscreenGraphics.drawRect(4, 28, 119, 96);
            return;
        }
        setIndexClamped(spriteSets[0], titleFrame);
        drawSprite(spriteSets[0], offscreenGraphics, 0, 0, 24, 0, 0, 0);
    }

    private static void updateMainMenu() {
        if (delayTimer == 1 && currentMenu == activeTiles && !isPlaying()) {
            startPlayback(0, 255);
        }
        handleMenuInput();
    }

    private static void updateMenu() {
        handleMenuInput();
    }

    private static void paintMenu(Graphics graphics) {
        if (delayTimer == -1) {
            delayTimer = 0;
        }
        if (dirtyFlag != 0 || delayTimer == 0) {
            if (gameActive) {
                fillGradient(-2389082, -4037499);
                drawPanel(offscreenGraphics, 0, 75, 20, 9, 106);
            } else {
                drawMenuBackground(-1);
            }
            if (currentMenu == aboutMenu2) {
                if (hardMode) {
                    String title;
                    if (isNewGame) {
                        title = getString(1);
                    } else {
                        title = getString(2);
                    }
                    String text = new StringBuffer().append(title).append("\n\u0001\u0002").append(getString(186 + 2 * currentPage))
                            .toString();
                    setPosition(fontData, 1);
                    setIndexClamped(fontData, 0);
                    drawTextBlock(fontData, offscreenGraphics, text, 64, 33, 3);
                } else {
                    int titleId = 0;
                    switch (gameType) {
                        case 1:
                            titleId = 13;
                            break;
                        case 5:
                            titleId = 14;
                            break;
                        case 8:
                            titleId = 15;
                            break;
                        case 9:
                            titleId = 16;
                            break;
                        default:
                            break;
                    }
                    setIndexClamped(fontData, 0);
                    drawText(fontData, offscreenGraphics, getString(titleId), 64, 33, 3);
                }
            }
            drawMenuItems(offscreenGraphics, currentMenu == activeTiles);
            updateSoftKeys();
            dirtyFlag = 0;
        }
        graphics.drawImage(backgroundImage, 0, 0, 20);
        drawMenuPanel(graphics, currentMenu == activeTiles);
    }

    private static void detectLocale() {
        lastFlag = 0;
        String language = System.getProperty("microedition.locale");
        if (language != null && language.length() >= 2) {
            language = language.substring(0, 2);
            for (int k = 0; k < labelStrings.length; k++) {
                if (language.compareTo(labelStrings[k]) == 0) {
                    lastFlag = k;
                }
            }
        }
    }

    private static void loadLanguage(int language) {
        lastFlag = language;
        unloadResources(0);
        openPack("/s", false);
        loadStrings(0, readEntry(3 * language, false), readEntry(3 * language + 1, false));
        spriteSets[37] = createSpriteSet();
        loadSpriteSet(spriteSets[37], readEntry(3 * language + 2, false), 0);
        closePack();
    }

    // runs one loading step per call
    private static void updateLoading() {
        switch (delayTimer) {
            case 0:
                return;
            case 1:
                try {
                    iconImage = Image.createImage("/g");
                    logoImage = Image.createImage("/p");
                } catch (Exception e1) {}
                for (int k = 0; k < 7; k++) {
                    boardCells[k] = randomInt(6);
                    tileY[k] = -15 - randomInt(30);
                    tileX[k] = 11 + k * 15;
                }
                break;
            case 2:
                for (int k = 0; k < 7; k++) {
                    if (tileY[k] < 160) {
                        delayTimer = 1;
                    }
                    tileY[k] += 10;
                }
                break;
            case 3:
                logoImage = null;
                try {
                    System.gc();
                    backgroundImage = Image.createImage(128, 160);
                    offscreenGraphics = backgroundImage.getGraphics();
                    offscreenGraphics.setClip(0, 0, 128, 160);
                    System.gc();
                } catch (Exception e1) {}
                offscreenGraphics.setColor(0);
                offscreenGraphics.fillRect(0, 0, 128, 160);
                offscreenGraphics.drawImage(iconImage, 64, 80, 3);
                iconImage = null;
                System.gc();
                randomSeed = System.currentTimeMillis();
                return;
            case 4:
                animPhase2 = 0;
                storeSettings(false);
                return;
            case 5:
                {
                    animPhase2++;
                    openPack("/d1", true);
                    return;
                }
            case 6:
                animPhase2++;
                fontData = createSpriteSet();
                loadSpriteSet(fontData, readEntry(0, false), 0);
                return;
            case 7:
                animPhase2++;
                buttonData = createSpriteSet();
                loadSpriteSet(buttonData, readEntry(1, false), 0);
                return;
            case 8:
                animPhase2++;
                buttonResources = createSpriteSet();
                loadSpriteSet(buttonResources, readEntry(2, false), 0);
                fontData[3] = readEntry(3, false);
                buttonData[3] = (byte[]) fontData[3];
                buttonResources[3] = (byte[]) fontData[3];
                introBytes = readEntry(4, false);
                closePack();
                setPosition(buttonResources, -2);
                return;
            case 9:
                {
                    animPhase2++;
                    spriteSets = new Object[38][];
                    openPack("/d3", true);
                    return;
                }
            case 10:
                animPhase2++;
                spriteSets[0] = createSpriteSet();
                loadSpriteSet(spriteSets[0], readEntry(0, false), 0);
                return;
            case 11:
                animPhase2++;
                spriteSets[1] = createSpriteSet();
                loadSpriteSet(spriteSets[1], readEntry(1, false), 0);
                closePack();
                setFrameRange(spriteSets[1], 0, 0, -1, -1);
                return;
            case 12:
                {
                    animPhase2++;
                    openPack("/d5", true);
                    spriteSets[20] = createSpriteSet();
                    loadSpriteSet(spriteSets[20], readEntry(0, false), 0);
                    spriteSets[26] = createSpriteSet();
                    loadSpriteSet(spriteSets[26], readEntry(6, false), 0);
                    spriteSets[21] = createSpriteSet();
                    loadSpriteSet(spriteSets[21], readEntry(1, false), 0);
                    boardElements = spriteSets[21];
                    closePack();
                    return;
                }
            case 13:
                {
                    animPhase2++;
                    loadLevels();
                    openPack("/d2", true);
                    return;
                }
            case 14:
                animPhase2++;
                dataStack = createSpriteSet();
                loadSpriteSet(dataStack, readEntry(0, false), 0);
                closePack();
                return;
            default:
                {
                    // keep the splash screen up for three seconds
                    long currentTimeMillis;
                    if ((currentTimeMillis = System.currentTimeMillis()) >= randomSeed && currentTimeMillis - randomSeed <= 3000L) {
                        break;
                    }
                    animPhase2 = -1;
                    boolean firstRun = lastFlag == -1;
                    if (firstRun) {
                        allowRestart = false;
                        detectLocale();
                    }
                    loadLanguage(lastFlag);
                    int cursor = optionA ? 1 : 2;
                    openMenuAt(new int[]{55, 56, 57, 73, 67}, cursor);
                    optionA = false;
                    setState(2);
                    hoverIndex = -1;
                    dirtyFlag = -1;
                    if (firstRun) {
                        stopAudio();
                        openMenuAt(bossSpritesB, 1 + lastFlag);
                        setState(2);
                    }
                    break;
                }
        }
    }

    private static void paintLoading(Graphics graphics) {
        if (backgroundImage == null) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 160);
            if (logoImage != null) {
                for (int k = 0; k < 7; k++) {
                    if (tileY[k] > 0) {
                        graphics.setClip(tileX[k], 0, 15, tileY[k] + 7);
                        graphics.drawImage(iconImage, 64, 80, 3);
                        graphics.setClip(tileX[k], tileY[k], 15, 15);
                        graphics.drawImage(logoImage, tileX[k] - boardCells[k] * 15, tileY[k], 0);
                    }
                }
            }
        } else {
            drawProgress(offscreenGraphics, 150, animPhase2, 10);
            graphics.drawImage(backgroundImage, 0, 0, 20);
        }
    }
}
