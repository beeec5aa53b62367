import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends Canvas implements Runnable {

    public static int[] colHeights = new int[8];
    public static final int[] barColorsDone = {4037322, 10733026, 4037322};
    public static final int[] highlightColors = {16375779, 16176095, 16176095};
    public static final int[] shadowColors = {4049562, 10740421, 4049562};
    public static final int[] altHighlightColors = {16376799, 16179155, 16179155};
    public static final int[] accentColors = {6205980, 11468650, 6205980};
    public static final int[] colorPalette = {-65536, -8421505, -1470459, -16746752, -16776961, -65281};
    public static final int[] cornerOffsets = {96, 32, 0, 64};

    public static final int[] frameColorsA = {20, 63, 107, 22, 63, 107};
    public static final int[] frameColorsB = {42, 46, 42, 88, 92, 88};

    public static boolean debugMode = false;
    public static boolean exitRequested = false;

    public static Image backgroundImage;
    public static Graphics screenGraphics;

    public static int frameCounter;
    public static int animStep;

    // Low 16 bits of a menu entry hold its text id, the high bits hold flags
    private static final int ID_MASK = 0xFFFF;

    private static final int FLAG_DISABLED = 0x10000;

    private static final int FLAG_NO_COUNTER = 0x20000;

    private static final int FLAG_FOCUSED = 0x40000;

    // Menus: [title, entries..., left command, right command]
    public static int[] frameSetA = {0, 1, 2, 3, 4, 5, 74, 29, 6, 7, 70, 64};

    public static int[] frameSetB = {3, 13, 16, 15, 14, 63, 64};
    public static int[] doorTileIds = {4, 17, 18, 19, 20, 21, 63, 64};
    public static int[] frameSetB2 = {5, 22, 24, 26, 36, 63, 64};
    public static int[] frameSetC = {70, 30, 5, 29, 31, 32, 0, 7, 63, 64};
    public static int[] enemyTileIds = {36, 37, 38, 39, 40, 41, 42, 63, 64};
    public static int[] frameSetD2 = {36, 37, 38, 39, 40, 41, 42, 70, 64};
    public static int[] aboutMenu = {49, 50, 51, 63, 64};
    public static int[] frameSetDown = {21, 44, 45, 63, 64};
    public static int[] creditsMenu = {46, 47, 48, 63, 64};
    public static int[] frameSetE = {33, 34, 35, 63, 64};
    public static int[] frameSetF = {52, 53, 54, 63, 64};

    public static int[] currentMenu;
    public static int cursorIndex2;
    public static byte[] itemOffsets = new byte[20];
    public static byte itemSpacing = 0;
    public static int maxWidth = 0;
    public static int itemCount2;
    public static int selectionActive;
    public static int actionDelay = 0;
    public static int[] cellFlags = new int[8];
    public static int activeSoundId = -1;
    public static boolean inMenuStack;
    public static int flashTimer = 0;
    public static int highlightY;
    public static int leftCommand;
    public static int rightCommand;
    public static int extraState = -1;
    public static final String[] languageCodes = {"en", "fr", "es", "de", "it", "pt"};
    public static SpriteRenderer dataLoader;

    public static int stepCounter2 = -1;
    public static int cellCount;
    public static int dialogueLength;
    public static int dialogueTimer;
    public static final int[] dialogueScript = {233, 0, 234, 361, 234, 362, 235, 224, 235, 227, 235, 230, 235, 222, 235, 220, 236,
            8, 236, 9, 236, 10, 236, 11, 236, 12, 236, 14};
    public static boolean dialogueActive;

    public static byte[] levelDone = new byte[4];

    public static int cellCount2 = 0;
    public static boolean hardMode;
    public static boolean gameWon;
    public static int fromTile;
    public static int pageIndex;
    public static int maxCellHits;
    public static int[] cellStates = new int[56];
    public static int cursorRow;
    public static int stepCounter;
    public static int dropRow;
    public static int achievedBits = 0;
    public static int gameMode;
    public static int menuBottom;
    public static int animPhase;
    public static int ammoCount;
    public static int hintToIndex;
    public static int pendingValue;

    public static int difficulty = 1;

    public static boolean hintsEnabled = false;
    public static byte hintA = -1;

    public static int[][] stringTable = new int[16][56];

    public static boolean musicOn = true;
    public static boolean hintsShown = false;
    public static boolean firstPass = true;
    public static boolean musicOn2 = true;

    public static int keyState;
    public static int cellDirty;
    public static int dirtyFlags;

    public static SpriteRenderer textRenderer;
    public static SpriteRenderer bigText;
    public static SpriteRenderer[] sprites;

    public static SpriteRenderer cursorSprite;

    public static SpriteRenderer ballSprite;
    public static boolean confirmPending;

    public static int holdTicks;

    private static void drawMenuItems(Graphics gr, boolean flag) {

        int startX = (flag) ? 106 : (128 - maxWidth) / 2 + 4;

        textRenderer.charSpacing = 2;

        int height = (itemCount2 - 1) * 10 + itemSpacing * (textRenderer.charSpacing + (textRenderer.charWidths[0] & 0xFF));
        int startY = 81 - height / 2 - 10;

        if (currentMenu[0] == 3) {
            startY = 81 - height / 2 - 10;
        }

        if ((currentMenu[0] & ID_MASK) != 70) {
            if (inMenuStack) {
                textRenderer.setIndex(0);
                textRenderer.charSpacing = 1;
                textRenderer.drawAt(gr, getLabel(currentMenu[0] & ID_MASK), 64, 24, Graphics.HCENTER | Graphics.VCENTER);
            } else {

                int posY = 12;
                String text;
                if ((text = getLabel(currentMenu[0] & ID_MASK)).indexOf("\n") != -1) {
                    posY = 18;
                }
                bigText.drawAt(gr, text, 64, posY, Graphics.HCENTER | Graphics.VCENTER);
            }
        }

        int n = currentMenu.length - 3;
        int sp = 10;
        int x = startX;

        // counts only the entries that are drawn
        int skipped = 1;
        for (int i = 1; i <= n; i++) {
            int xi = x;

            if (currentMenu == frameSetA) {
                if (!hintsShown && (currentMenu[i] & ID_MASK) == 74) {
                    xi -= 7;
                }
            }

            int entry;
            if (((entry = currentMenu[i]) & FLAG_NO_COUNTER) != 0) {
                continue;
            }
            int idx;
            if ((entry & FLAG_DISABLED) != 0) {
                idx = 6;
            } else if ((entry & ID_MASK) == 74) {
                idx = 8;
            } else if ((entry & FLAG_FOCUSED) != 0) {
                idx = 10;
            } else {
                idx = 4;
            }
            textRenderer.setIndex(idx);

            int delta;
            if ((delta = itemOffsets[i] - itemOffsets[i - 1]) == 0) {
                textRenderer.draw(gr,
                        getLabel(entry & ID_MASK),
                        xi,
                        startY + sp * skipped
                        + itemOffsets[i]
                        * (textRenderer.charSpacing + textRenderer.charWidths[0] & 0xFF),
                        (flag) ? Graphics.RIGHT | Graphics.VCENTER : Graphics.LEFT | Graphics.VCENTER);

            } else {
                textRenderer.drawAt(gr,
                        getLabel(entry & ID_MASK),
                        xi,
                        startY + sp * skipped
                        + itemOffsets[i - 1]
                        * (textRenderer.charSpacing + textRenderer.charWidths[0] & 0xFF)
                        + delta * (textRenderer.charSpacing + textRenderer.charWidths[0] & 0xFF) / 2,
                        (flag) ? Graphics.RIGHT | Graphics.VCENTER : Graphics.LEFT | Graphics.VCENTER);
            }

            if (entry == 74) {
                highlightY = startY + sp * skipped
                    + itemOffsets[i - 1]
                    * (textRenderer.charSpacing + textRenderer.charWidths[0] & 0xFF)
                    + delta * (textRenderer.charSpacing + textRenderer.charWidths[0] & 0xFF) / 2;
            }

            skipped++;
        }

        if (currentMenu == frameSetDown) {
            String selectUser = getString(43);
            textRenderer.setIndex(12);
            textRenderer.charSpacing = 1;
            textRenderer.wrapText(selectUser, 116);
            textRenderer.draw(
                    screenGraphics,
                    selectUser,
                    SpriteRenderer.anchorCenter,
                    64,
                    81 - height - 10,
                    0, -1, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    private static void drawSelectedItem(Graphics gr, boolean flag) {

        if (selectionActive <= 0) {
            return;
        }

        int x;
        int arrowX = x = (flag) ? 106 : (128 - maxWidth) / 2 + 4;

        if (currentMenu == frameSetA && !hintsShown) {
            arrowX -= 7;
            if (currentMenu[cursorIndex2] == 74) {
                x = arrowX;
            }
        }

        textRenderer.charSpacing = 2;

        int height = (itemCount2 - 1) * 10 + itemSpacing * (textRenderer.charSpacing + textRenderer.charWidths[0] & 0xFF);
        int startY = 81 - height / 2 - 10;

        if (currentMenu[0] == 3) {
            startY = 81 - height / 2 - 10;
        }

        int entry = currentMenu[cursorIndex2];

        // row of the cursor among the drawn entries
        int skipped = cursorIndex2;
        for (int j = 1; j < cursorIndex2; j++) {
            if ((currentMenu[j] & FLAG_NO_COUNTER) != 0) {
                skipped--;
            }
        }

        int delta = itemOffsets[skipped] - itemOffsets[skipped - 1];
        int y = 0;
        if (delta > 0) {
            y = startY + skipped * 10
                + itemOffsets[skipped - 1]
                * (textRenderer.charSpacing + textRenderer.charWidths[0] & 0xFF)
                + delta * (textRenderer.charSpacing + textRenderer.charWidths[0] & 0xFF) / 2;
        } else {
            y = startY + skipped * 10
                + itemOffsets[skipped]
                * (textRenderer.charSpacing + textRenderer.charWidths[0] & 0xFF);
        }

        String str = getLabel(entry & ID_MASK);
        textRenderer.setText(str);

        int idx;
        if (actionDelay > 0) {
            idx = 7;
        } else if ((entry & ID_MASK) == 74) {
            idx = 9;
        } else if ((entry & FLAG_DISABLED) != 0) {
            idx = 7;
        } else {
            idx = 5;
        }
        textRenderer.setIndex(idx);

        int sx = x - 7;
        if (flag) {
            sx -= SpriteRenderer.LINE_HEIGHT;
        }
        if (delta > 0) {
            textRenderer.drawAt(gr, str, x, y,
                    (flag) ? Graphics.RIGHT | Graphics.VCENTER : Graphics.LEFT | Graphics.VCENTER);
        } else {
            textRenderer.draw(gr, str, x, y,
                    (flag) ? Graphics.RIGHT | Graphics.VCENTER : Graphics.LEFT | Graphics.VCENTER);
        }

        sprites[26].drawAt(gr, 1, frameCounter % 8, sx, y, 0, 0, 0);
        if (flashTimer > 0) {

            ballSprite.drawAt(gr, 2, (6 - flashTimer) % 6, sx - 4, y - 4, 0, 0, 0);

            flashTimer--;
        }

        if (currentMenu == frameSetA && !hintsShown && frameCounter % 8 < 4) {
            cursorSprite.draw(gr, 19, arrowX, highlightY, 0, 0, 0);
        }

        if (currentMenu == frameSetB && (entry & FLAG_DISABLED) != 0) {

            String hint = getString(215);
            textRenderer.setIndex(12);
            textRenderer.charSpacing = 1;

            textRenderer.wrapText(hint, 116);
            textRenderer.draw(
                    gr,
                    hint,
                    SpriteRenderer.anchorCenter,
                    64,
                    129,
                    0,
                    -1,
                    Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    private static String getLabel(int id) {
        if (id == 22) {
            return getString(firstPass ? id : id + 1);
        }
        if (id == 24) {
            return getString(musicOn2 ? id : id + 1);
        }
        if (id == 26) {
            return getString(id + difficulty);
        }
        return getString(id);
    }

    private static void updateCursor() {

        leftCommand = currentMenu[currentMenu.length - 2];
        rightCommand = currentMenu[currentMenu.length - 1];

        if ((currentMenu[cursorIndex2] & FLAG_DISABLED) != 0) {
            if (leftCommand == 64) {
                leftCommand = 70;
            }
            if (rightCommand == 64) {
                rightCommand = 70;
            }
        }

        drawBottomBar();
        drawItemLabels(screenGraphics, leftCommand, rightCommand);
    }

    private static void processInput() {

        if (actionDelay > 0) {
            actionDelay--;
            if (actionDelay == 0) {
                executeCommand(currentMenu[cursorIndex2]);
            }
            return;
        }

        if (confirmPending && currentMenu == frameSetB) {

            achievedBits = 255;
            dirtyFlags = -1;
            cellDirty = -1;

            setMenu(frameSetB, 1);

            holdTicks = 0;
            return;
        }

        if (selectionActive > 0) {

            int initialIndex = cursorIndex2;

            if ((keyState & 0x404) != 0) {
                flashTimer = 6;
                do {
                    cursorIndex2--;
                    if (cursorIndex2 <= 0) {
                        cursorIndex2 = currentMenu.length - 3;
                    }
                } while ((currentMenu[cursorIndex2] & 0xA0000) != 0);
            } else if ((keyState & 0x900) != 0) {
                flashTimer = 6;
                do {
                    cursorIndex2++;
                    if (cursorIndex2 > currentMenu.length - 3) {
                        cursorIndex2 = 1;
                    }
                } while ((currentMenu[cursorIndex2] & 0xA0000) != 0);
            }

            if (initialIndex != cursorIndex2) {
                updateCursor();
            }
        }

        if ((keyState & 0x8000) != 0) {
            if (leftCommand != 70) {
                executeCommand(leftCommand);
                return;
            }
        } else if ((keyState & 0x10000) != 0) {
            if (rightCommand != 70) {
                executeCommand(rightCommand);
                return;
            }
        } else if ((keyState & 0x4020) != 0 && (currentMenu[cursorIndex2] & FLAG_DISABLED) == 0 && selectionActive > 0) {
            checkAction(currentMenu[cursorIndex2] & ID_MASK);
            actionDelay = 3;
        }
    }

    private static void checkAction(int cmd) {
        if (cmd != 64 && cmd != 22 && cmd != 56 && cmd != 57) {
            playSound(2);
        }
    }

    private static void executeCommand(int cmd) {

        if ((cmd & FLAG_DISABLED) != 0) {
            return;
        }

        int id;
        switch (id = cmd & ID_MASK) {

            case 0:
            case 67:
                endTransition();
                pushMenu(creditsMenu);
                cursorIndex2 = 2;
                return;

            case 1:
                pushState();
                gameWon = true;
                if (cellCount2 == 0) {
                    setState(13);
                    cellDirty = -1;
                    dirtyFlags = -1;
                } else {
                    clearOverlays();
                }
                if (!hintsEnabled) {
                    resetGame();
                    return;
                }
                break;

            case 2:
                pushState();
                gameWon = false;
                dirtyFlags = -1;
                cellDirty = -1;
                if (cellCount2 == 0) {
                    fromTile = 0;
                    pageIndex = 0;
                    setState(13);
                } else {
                    pageIndex = fromTile;
                    setState(14);
                }
                if (!hintsEnabled) {
                    resetGame();
                    return;
                }
                break;

            case 3:
                pushMenu(frameSetB);
                return;

            case 4:
                pushMenu(doorTileIds);
                for (int i = 0; i < doorTileIds.length; i++) {
                    if ((doorTileIds[i] & ID_MASK) == 18) {
                        if (hintA == -1) {
                            doorTileIds[i] |= 0x90000;
                        } else {
                            doorTileIds[i] &= ~0x90000;
                        }
                    }
                }
                break;

            case 5:
                pushMenu(frameSetB2);
                return;

            case 6:
                pushState();
                initScroll();
                return;

            case 7:
                ErrorLog.clearError();
                pushMenu(frameSetE);
                cursorIndex2 = 2;
                return;

            case 8:
                gameMode = 0;
                initGameMode();
                setState(4);
                return;

            case 10:
                gameMode = 2;
                initGameMode();
                setState(4);
                return;

            case 11:
                gameMode = 3;
                initGameMode();
                setState(4);
                return;

            case 13:
                pushState();
                gameMode = 1;
                initGameMode();
                setState(4);
                return;

            case 14:
                pushState();
                gameMode = 5;
                hardMode = false;
                initGameMode();
                setState(4);
                return;

            case 15:
                pushState();
                gameMode = 8;
                initGameMode();
                setState(4);
                return;

            case 16:
                pushState();
                gameMode = 9;
                initGameMode();
                setState(4);
                return;

            case 17:
                initMenu(1, 3, 17);
                return;

            case 18:
                pushState();
                dirtyFlags = -1;
                stepCounter = 0;
                setMode(18);
                setState(4);
                return;

            case 19:
                initMenu(2, 8, 19);
                return;

            case 20:
                initMenu(4, 6, 20);
                return;

            case 21:
                pushMenu(frameSetDown);
                cursorIndex2 = 2;
                return;

            case 22:
                firstPass = !firstPass;
                if (firstPass) {
                    playSound(2);
                }
                animStep = 0;
                return;

            case 24:
                musicOn2 = !musicOn2;
                animStep = 0;
                return;

            case 26:
                difficulty = (difficulty + 1) % 3;
                animStep = 0;
                return;

            case 29:
                if (inMenuStack) {
                    pushState();
                    cellCount = 0;
                    cellDirty = -1;
                    dirtyFlags = -1;
                    dialogueTimer = 5;
                    dialogueActive = true;
                    setState(18);
                    dialogueLength = dialogueScript.length / 2;
                    return;
                }

                initMenu(0, dialogueScript.length / 2, 29);
                return;

            case 30:
                resetInputState(0);
                popState();
                cellDirty = -1;
                dirtyFlags = -1;
                for (int i = 0; i < 56; i++) {
                    cellStates[i] = 2;
                }
                break;

            case 31:
                pushMenu(frameSetF);
                cursorIndex2 = 2;
                return;

            case 32:
                pushMenu(aboutMenu);
                cursorIndex2 = 2;
                return;

            case 34:
                exitRequested = true;
                return;

            case 35:
            case 63:
                if (currentMenu == frameSetB2) {
                    persistState(true);
                }
                resetInputState(2);
                popState();
                cellDirty = -1;
                dirtyFlags = -1;
                for (int i = 0; i < 56; i++) {
                    cellStates[i] = 2;
                }
                break;

            case 36:
                for (int i = 1; i <= enemyTileIds.length - 3; i++) {
                    enemyTileIds[i] &= ~FLAG_DISABLED;
                }
                enemyTileIds[extraState + 1] |= FLAG_DISABLED;
                pushMenu(enemyTileIds);
                cursorIndex2 = 1 + extraState;
                return;

            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
                if (id - 37 != extraState) {
                    loadLevel(id - 37);
                    cellDirty = -1;
                    dirtyFlags = -1;
                }

                if (currentMenu == frameSetD2) {
                    musicOn = true;
                    persistState(true);
                    popState();
                    return;
                }
                for (int i = 1; i <= enemyTileIds.length - 3; i++) {
                    enemyTileIds[i] &= ~FLAG_DISABLED;
                }
                enemyTileIds[extraState + 1] |= FLAG_DISABLED;
                return;

            case 44:
                {
                    resetGameState();
                    persistState(true);
                    int savedCursor = cellFlags[activeSoundId];
                    popState();
                    popState();
                    executeCommand(4);
                    cursorIndex2 = savedCursor;
                    cellDirty = -1;
                    resetInputState(0);
                    return;
                }

            case 45:
                popState();
                cellDirty = -1;
                resetInputState(0);
                return;

            case 47:
                persistState(true);
                endSession();
                while (activeSoundId >= 0) {
                    popState();
                }
                break;

            case 48:
            case 51:
            case 54:
                popState();
                cellDirty = -1;
                resetInputState(0);
                return;

            case 50:
                dirtyFlags = -1;
                cellDirty = -1;
                popState();
                popState();
                if (gameMode == 5) {
                    popState();
                } else {
                    pickCell();
                }
                endTransition();
                return;

            case 53:
                commitSelection();
                popState();
                popState();
                return;

            case 56:
                firstPass = true;
                persistState(true);
                drawSelectedItem(screenGraphics, false);
                setState(1);
                return;

            case 57:
                firstPass = false;
                persistState(true);
                drawSelectedItem(screenGraphics, false);
                setState(1);
                break;

            case 64:
                if (selectionActive > 0) {
                    checkAction(currentMenu[cursorIndex2] & ID_MASK);
                    actionDelay = 3;
                    return;
                }
                break;

            case 74:
                pushState();
                openExtraMenu();
                return;

            case 75:
                popState();
                cellDirty = -1;
                dirtyFlags = -1;
                return;

            case 76:
                stepCounter2 = 0;

                drawTitleBar();
                drawProgressBar(screenGraphics, 82, stepCounter2, 20);
                drawBottomBar();
                setState(11);
                return;

            default:
                break;
        }
    }

    private static void drawPanel(int imgId, boolean statusBar) {

        setClipRect(screenGraphics, 0, 0, 128, 149);

        screenGraphics.setColor(255, 255, 255);
        screenGraphics.fillRect(0, 0, 128, 149);

        screenGraphics.setColor(-601386);
        screenGraphics.fillRect(0, 129, 128, 139);

        if (imgId == -1) {
            sprites[0].setIndex(3);
            sprites[0].draw(screenGraphics, 1, 0, 24, 0, 0, 0);
            sprites[0].setIndex(2);
            sprites[0].draw(screenGraphics, 2, 0, 24, 0, 0, 0);

            screenGraphics.setColor(-680514);
            screenGraphics.drawRect(4, 28, 119, 106);
        } else {
            sprites[0].setIndex(imgId);
            sprites[0].draw(screenGraphics, 0, 0, 24, 0, 0, 0);
        }

        sprites[1].draw(screenGraphics, 0, 0, 0, 0, 0, 0);

        screenGraphics.setColor(-1);
        screenGraphics.fillRect(0, 139, 128, 10);

        if (statusBar) {
            sprites[7].draw(screenGraphics, 0, 0, 139, 0, 0, 0);
        }
    }

    private static void pollInput() {

        if (animStep == 1 && currentMenu == frameSetA && getCurrentSoundId() != 0) {
            playSoundLooped(0, -1);
        }

        processInput();
    }

    private static void tick() {

        processInput();
    }

    private static void paintFrame(Graphics gr) {

        if (animStep == -1) {
            animStep = 0;
        }

        if (dirtyFlags != 0 || animStep == 0) {
            if (inMenuStack) {
                setColorBand(-2389082, -4037499);
                drawBand(screenGraphics, 0, 77, 22, 12, 130);
            } else {
                drawPanel(-1, currentMenu == frameSetA);
            }

            if (currentMenu == frameSetC) {
                if (hardMode) {
                    String rope;
                    if (gameWon) {
                        rope = getString(1);
                    } else {
                        rope = getString(2);
                    }

                    String rehearse = rope
                            + "\n\u0001\u0002"
                            + getString(171 + 2 * pageIndex);

                    textRenderer.charSpacing = 1;
                    textRenderer.setIndex(0);
                    textRenderer.drawAt(screenGraphics,
                            rehearse,
                            64, 24,
                            Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    int text = 0;
                    switch (gameMode) {
                        case 1:
                            text = 13;
                            break;
                        case 5:
                            text = 14;
                            break;
                        case 8:
                            text = 15;
                            break;
                        case 9:
                            text = 16;
                            break;
                        default:
                            break;
                    }

                    textRenderer.setIndex(0);
                    textRenderer.draw(screenGraphics,
                            getString(text),
                            64, 24,
                            Graphics.HCENTER | Graphics.VCENTER);
                }
            }
            drawMenuItems(screenGraphics, currentMenu == frameSetA);

            updateCursor();
            dirtyFlags = 0;
        }

        gr.drawImage(backgroundImage, 0, 0, 20);
        drawSelectedItem(gr, currentMenu == frameSetA);
    }

    private static void detectLanguage() {

        extraState = 0;
        String locale = System.getProperty("microedition.locale");
        if (locale != null && locale.length() >= 2) {
            locale = locale.substring(0, 2);
            for (int i = 0; i < languageCodes.length; i++) {
                if (locale.compareTo(languageCodes[i]) == 0) {
                    extraState = i;
                }
            }
        }
        System.out.println("Detected language: " + languageCodes[extraState]);
    }

    private static void loadLevel(int lang) {
        extraState = lang;
        unloadStringPack(0);
        openResource("/s" + lang, false);
        loadStringPack(0,
                readResourceBytes(0, false),
                readResourceBytes(1, false));
        sprites[37] = new SpriteRenderer();
        sprites[37].load(readResourceBytes(2, false), 0);
        closeResource();
    }

}
