/*
 * Runs a modal dialog, a layer-sorted actor list and a single save record, all held in static
 * fields that the whole class shares. A dialog is opened with to or setEvent and sized by
 * layoutItem and measureText. loadSaveSlot then advances it one tick per call through slide-in,
 * wait and slide-out phases, drawSaveSlots draws it over a three-band frame from drawSplitBar, and
 * closeScreen ends it by setting fontIndex to -1, which isPaused tests. Actors are inserted in
 * layer order so drawPause can draw layers up to 50 beneath the cursor, while applyPause ticks
 * them and compacts out expired ones. syncRecord packs the game's counters, flags and cell arrays
 * into one little-endian byte record and reads them back in the same order.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Sentinel meaning "absent" for fontLines, lastBonusType and lastAction; every layout, wrap
     * and draw branch compares against it.
     */
    private static final int MSGOFF_NONE = -1;
    /**
     * Used as the dialog and band width, the clip width, the horizontal slide distance and the
     * right edge where a left-to-right slide-out ends.
     */
    private static final int DIRTY_HEIGHT = 176;
    /**
     * Used only as the clip height when drawSaveSlots restores the full-screen clip.
     */
    private static final int DIRTY_WIDTH = 205;
    /**
     * Capacity of actorList; insertActor returns without adding anything once actorCount reaches
     * it.
     */
    private static final int MAX_ACTORS = 256;

    public static int[] scoreTargetBarValue = new int[8];
    public static int[] scoreBarValue = new int[8];
    public static final int[] barColorsFull = {16375779, 16176095, 16176095};
    public static final int[] barBackColors = {6167730, 11430655, 6167730};
    public static boolean noCombosForBonus = false;
    public static Graphics screenGraphics;
    public static int frameCounter;
    public static int[] fruitTypesInit = {5, 22, 24, 26, 36, 63, 64};
    public static int[] crystalTypesInit = {70, 30, 5, 29, 31, 32, 0, 7, 63, 64};
    public static int[] confirmMenuTilesInit = {70, 75, 76, 63, 64};
    public static int[] helpMenuTilesInit = {49, 50, 51, 63, 64};
    public static int languageIndex = -1;
    public static int[] tileTable;
    public static int achievementMask = 0;
    public static int achievedMask = 0;
    public static int doneFlagsA = 0;
    public static int roundCounter;
    public static byte clearedMask2 = 0;
    public static boolean resumeGame = false;
    public static byte[] keyBuf4 = new byte[4];
    public static byte[] cellStates2 = new byte[12];
    public static int coins = 0;
    public static byte[] cellFlags = new byte[60];
    public static byte[] cellMarks2 = new byte[60];
    public static int cellCount = 0;
    public static int gridLeft;
    public static int bonusTimer = 0;
    public static int totalClicks;
    public static int autoSolvesUsed;
    public static int bonusItemUses;
    public static int emptyCellClicks;
    public static int noMoveRounds;
    public static int autoSolveStreak;
    public static int maxAutoSolves;
    public static int maxConsecutiveAutoSolves;
    public static int animStep = 0;
    public static int pendingState;
    public static int activeSlot = 1;
    public static boolean paused2 = false;
    public static boolean boardDirty = false;
    public static byte bestCellIndex = -1;
    public static byte hoverPiece = -1;
    public static byte lastHelmet = -1;
    public static int[] actionDamage = new int[6];
    public static int moveCount = 0;
    public static int bonusCount = 0;
    public static int hintCount2 = 0;
    public static int failCount = 0;
    public static int cascadeCount = 0;
    public static int bestStreak = 0;
    public static int bestMatches = 0;
    public static int bestScoreSnapshot = 0;
    public static int chainCount = 0;
    public static int freeSpins = 0;
    public static int comboCount = 0;
    public static int fiveCellCount = 0;
    public static int levelIndex = 0;
    public static int bestLevel = 0;
    public static int[][] cellGrid = new int[16][56];
    public static int bestRatio = 0;
    public static int bestRoundLength = -1;
    public static int fontIndex = -1;
    public static int transitionState;
    public static int transitionDir;
    public static int transitionKind;
    public static int fontLines;
    public static int fontFlags;
    public static boolean fontBold;
    public static boolean useCard = false;
    public static int lastBonusType = -1;
    public static int lastAction = -1;
    public static int phaseTicks;
    public static String titleText;
    public static String subtitleText;
    public static String footerText;
    public static String[] helpLines;
    public static int helpCount;
    public static int helpScroll;
    public static int helpSelect;
    public static boolean finishedFlag;
    public static int creditIndex;
    public static int creditTimer;
    public static int creditSpeed;
    public static int logoIndex;
    public static int logoTimer;
    public static int splashIndex;
    public static int iconOffset;
    public static int startFrame;
    public static int endFrame;
    public static short[] soundData;
    public static int soundLength;
    public static int soundPos;
    public static int soundRate;
    /**
     * Only the first actorCount entries are live, and they stay in ascending layer order, which
     * drawPause relies on.
     */
    public static Actor[] actorList = new Actor[256];
    public static int actorCount = 0;
    public static int itemSelect;
    public static boolean drawBoardFlag;
    /**
     * The write layout fills offsets 0 to 184, which is 185 bytes, so the last 4 bytes of each
     * record stay zero.
     */
    public static int recordSize = 189;
    /**
     * Ends up false only when a record exists but reading it throws before the last field, because
     * syncRecord clears it before parsing and sets it again at the end.
     */
    public static boolean recordLoaded = false;
    public static boolean cheatMode = false;
    public static int bestCombo = 0;
    public static int bestWin = 0;
    public static boolean firstRun = true;
    public static boolean creditsVisible = true;
    public static int pressedKeys;
    public static Sprite smallFont;
    public static Sprite[] sprites;
    /**
     * Name of the record store; syncRecord only ever reads or overwrites the first record the
     * enumeration returns.
     */
    private static String recordName = "GemQuestSave";

    /**
     * Opens dialog kind screen and resets every dialog field to its defaults: phase 1 (slide in),
     * no portrait, bonus or action icon, empty title and resting centre y 109. A non-negative
     * fontIndex is what makes isPaused report true until closeScreen runs.
     */
    private static void to(int screen) {
        finishedFlag = false;
        transitionState = 1;
        fontIndex = screen;
        phaseTicks = 0;
        fontLines = MSGOFF_NONE;
        fontBold = true;
        useCard = false;
        // creditIndex is zeroed here, so the dialog has no height until measureText recomputes it.
        creditIndex = 0;
        logoTimer = 109;
        logoIndex = logoTimer;
        // Called while creditIndex is 0, so the default is a grow-in from height 4 with a
        // shrink-out; callers wanting another transition must call setItem again after
        // measureText, since directions 1 to 5 copy creditIndex into creditTimer.
        setItem(0, 0);
        titleText = "";
        subtitleText = null;
        // Only dialog kinds 1 and 2, which wait for a key press in loadSaveSlot, get a footer
        // line.
        if (screen == 1 || screen == 2) {
            footerText = getText(102);
        } else {
            footerText = null;
        }
        lastBonusType = MSGOFF_NONE;
        lastAction = MSGOFF_NONE;
        splashIndex = 3;
        // Both frame bands start in the same colour; setSize can change them afterwards.
        startFrame = -39254;
        endFrame = -39254;
        helpScroll = 0;
        // A null soundData forces the text to be wrapped again before it is drawn.
        soundData = null;
        resetInput(0);
    }

    /**
     * Same as to, but also sets useCard.
     */
    private static void setEvent(int screen) {
        to(screen);
        useCard = true;
    }

    /**
     * Sets the colours drawSplitBar uses for the top and bottom bands.
     */
    private static void setSize(int colorTop, int colorBottom) {
        startFrame = colorTop;
        endFrame = colorBottom;
    }

    /**
     * helpScroll is the live countdown and helpSelect the reload value; kind 3 closes when the
     * countdown expires, and kind 4 turns the page and reloads it from helpSelect.
     */
    private static void setRepeatDelay(int delay) {
        helpScroll = delay;
        helpSelect = delay;
        resetInput(0);
    }

    private static void setTitle(String title2) {
        titleText = title2;
    }

    /**
     * Restarts paging at the first line; kinds 2 and 4 show helpLines[helpCount] instead of
     * titleText.
     */
    private static void setHelpLines(String[] lines) {
        helpLines = lines;
        helpCount = 0;
    }

    /**
     * Wraps the current page or title into soundData using the text width left after the side
     * icons. It reads soundRate, so layoutItem must run first. Example: a bold portrait gives
     * soundRate 75 and width 99; with an action icon as well, a second 75 is taken off, leaving
     * 24.
     */
    private static void wrapTitle() {
        int width = 174;
        if (fontLines != MSGOFF_NONE || lastBonusType != MSGOFF_NONE) {
            width = 174 - soundRate;
        }
        if (lastAction != MSGOFF_NONE) {
            width -= soundRate;
        }
        if (fontIndex == 2 || fontIndex == 4) {
            soundData = smallFont.wrapText(helpLines[helpCount], width);
        } else {
            soundData = smallFont.wrapText(titleText, width);
        }
    }

    /**
     * Derives the side-icon width (soundRate), top band height (soundLength), bottom band height
     * (soundPos), text anchor flags (splashIndex) and portrait sprite index (fontFlags). Later
     * branches override earlier ones, so a portrait's 75 or 80 replaces the 40 for a bonus or the
     * 66 for an action.
     */
    private static void layoutItem() {
        soundRate = 0;
        if (lastBonusType != MSGOFF_NONE) {
            soundRate = 40;
        }
        if (lastAction != MSGOFF_NONE) {
            soundRate = 66;
            splashIndex = 6;
        }
        if (fontLines == MSGOFF_NONE) {
            soundLength = 13;
        } else {
            if (fontBold) {
                splashIndex = 6;
            } else {
                splashIndex = 10;
            }
            soundLength = 21;
            // Maps fontLines 0 to 3 onto sprite indexes 3, 4, 5 and 3; any other value leaves
            // fontFlags as it was.
            switch (fontLines) {
                case 0:
                    fontFlags = 3;
                    break;
                case 1:
                    fontFlags = 4;
                    break;
                case 2:
                    fontFlags = 5;
                    break;
                case 3:
                    fontFlags = 3;
                    break;
                default:
                    break;
            }
            soundRate = fontBold ? 75 : 80;
        }
        // The bottom band height is always 13, whatever the dialog shows.
        soundPos = 13;
    }

    /**
     * Sets creditIndex to the full dialog height, which the grow and slide transitions use as
     * their target. For paged kinds it measures every page and keeps the tallest, so the box does
     * not change size between pages.
     */
    private static void measureText() {
        layoutItem();
        creditIndex = 0;
        smallFont.wrapMode = 1;
        if (fontIndex == 2 || fontIndex == 4) {
            int width = 174;
            if (fontLines != MSGOFF_NONE || lastBonusType != MSGOFF_NONE) {
                width = 174 - soundRate;
            }
            if (lastAction != MSGOFF_NONE) {
                width -= soundRate;
            }
            // Each wrapText call leaves its measure in glyphWidths[0], which the next line reads
            // before the following call overwrites it.
            for (int i = 0; i < helpLines.length; i++) {
                smallFont.wrapText(helpLines[i], width);
                // Height is (fontMetrics[0]-1) plus fontMetrics[0] times the low byte of
                // glyphWidths[0], plus both band heights and 16. Example: with fontMetrics[0] 10,
                // low byte 3 and bands of 13 and 13, this gives 9+30+13+13+16 = 81.
                int dialogHeight = ((Sprite.fontMetrics[0] - 1) * 1) + (Sprite.fontMetrics[0] * (smallFont.glyphWidths[0] & 255)) + soundLength + soundPos + 16;
                if (dialogHeight > creditIndex) {
                    creditIndex = dialogHeight;
                }
            }
            // The paged path does not store a wrap in soundData, so drawSaveSlots wraps the
            // current page the first time it draws it.
            return;
        }
        wrapTitle();
        int dialogHeight2 = ((Sprite.fontMetrics[0] - 1) * 1) + (Sprite.fontMetrics[0] * (smallFont.glyphWidths[0] & 255)) + soundLength + soundPos + 16;
        if (dialogHeight2 > creditIndex) {
            creditIndex = dialogHeight2;
        }
    }

    private static void setSubtitle(String text) {
        subtitleText = text;
    }

    /**
     * Chooses the slide-in (inDir) and slide-out (outDir) motion and sets the start position of
     * the in motion: creditTimer is the live height, creditSpeed the x offset, logoTimer the
     * centre y and iconOffset the portrait offset.
     */
    private static void setItem(int inDir, int outDir) {
        transitionDir = inDir;
        transitionKind = outDir;
        creditSpeed = 0;
        iconOffset = 0;
        switch (transitionDir) {
            case 0:
                // Direction 0 grows from height 4 by doubling, with the portrait starting 88
                // pixels out of view.
                creditTimer = 4;
                creditSpeed = 0;
                iconOffset = -88;
                logoTimer = logoIndex;
                return;
            case 1:
                // Direction 1 starts one full width to the left at full height and moves right 22
                // pixels per tick, which takes 8 ticks.
                creditTimer = creditIndex;
                creditSpeed = -176;
                iconOffset = creditSpeed;
                logoTimer = logoIndex;
                return;
            case 2:
                creditTimer = creditIndex;
                // Direction 2 starts one full width to the right; logoTimer is left as it is.
                creditSpeed = DIRTY_HEIGHT;
                iconOffset = creditSpeed;
                return;
            case 3:
                creditTimer = creditIndex;
                // Direction 3 drops from y -102 to the resting logoIndex, 22 pixels per tick; from
                // -102 to 109 that takes 10 ticks.
                logoTimer = -102;
                return;
            case 4:
                creditTimer = creditIndex;
                // Direction 4 rises from y 307; to reach 109 it needs 9 ticks.
                logoTimer = 307;
                return;
            case 5:
                creditTimer = creditIndex;
                logoTimer = logoIndex;
                break;
            default:
                break;
        }
    }

    // Advances the dialog through its phases: 1 slides in, 2 waits for input or timeout, 3 slides out.
    private static void loadSaveSlot() {
        // phaseTicks counts ticks within the current phase and is reset to 0 at every phase
        // change.
        phaseTicks++;
        switch (transitionState) {
            case 1:
                // Layout and wrap run once at the first slide-in tick, so the text uses the icon
                // widths in force when the dialog opens.
                if (phaseTicks == 1) {
                    layoutItem();
                    wrapTitle();
                }
                switch (transitionDir) {
                    case 0:
                        // Example: with creditIndex 81, the height goes 4, 8, 16, 32, 64 and then
                        // clamps to 81. The portrait then needs two more 44-pixel steps from -88
                        // before phase 2 begins, unless there is no portrait, in which case phase
                        // 2 begins at once.
                        creditTimer *= 2;
                        if (creditTimer >= creditIndex) {
                            creditTimer = creditIndex;
                            iconOffset += 44;
                            if (iconOffset >= 0 || fontLines == MSGOFF_NONE) {
                                iconOffset = 0;
                                phaseTicks = 0;
                                transitionState = 2;
                            }
                        }
                        break;
                    case 1:
                        creditSpeed += 22;
                        if (creditSpeed >= 0) {
                            creditSpeed = 0;
                            phaseTicks = 0;
                            transitionState = 2;
                        }
                        break;
                    case 2:
                        creditSpeed -= 22;
                        if (creditSpeed <= 0) {
                            creditSpeed = 0;
                            phaseTicks = 0;
                            transitionState = 2;
                        }
                        break;
                    case 3:
                        logoTimer += 22;
                        if (logoTimer >= logoIndex) {
                            logoTimer = logoIndex;
                            phaseTicks = 0;
                            transitionState = 2;
                        }
                        break;
                    case 4:
                        logoTimer -= 22;
                        if (logoTimer <= logoIndex) {
                            logoTimer = logoIndex;
                            phaseTicks = 0;
                            transitionState = 2;
                        }
                        break;
                    case 5:
                        phaseTicks = 0;
                        transitionState = 2;
                        break;
                    default:
                        break;
                }
                return;
            case 2:
                // In phase 2, dialog kind decides how it ends; kinds not listed here stay in phase
                // 2 for as long as this method controls them.
                switch (fontIndex) {
                    case 1:
                        if (pressedKeys != 0) {
                            phaseTicks = 0;
                            transitionState = 3;
                        }
                        break;
                    case 2:
                        if (pressedKeys != 0) {
                            // Each key press moves to the next page and drops the cached wrap.
                            helpCount++;
                            soundData = null;
                            if (helpCount == helpLines.length) {
                                // Stepping back to the last page keeps helpLines[helpCount] a
                                // valid index while the dialog slides out.
                                helpCount--;
                                phaseTicks = 0;
                                transitionState = 3;
                            }
                        }
                        break;
                    case 3:
                        // Kind 3 closes on timeout or any key; if finishedFlag is set, the save
                        // record is written at that moment.
                        helpScroll--;
                        if (helpScroll <= 0 || pressedKeys != 0) {
                            phaseTicks = 0;
                            transitionState = 3;
                            if (finishedFlag) {
                                syncRecord(true);
                            }
                        }
                        break;
                    case 4:
                        helpScroll--;
                        if (helpScroll <= 0 || pressedKeys != 0) {
                            // Kind 4 turns the page automatically every helpSelect ticks, or
                            // sooner on a key press.
                            helpScroll = helpSelect;
                            helpCount++;
                            soundData = null;
                            if (helpCount == helpLines.length) {
                                helpCount--;
                                phaseTicks = 0;
                                transitionState = 3;
                            }
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 3:
                // Phase 3 runs the out motion chosen by setItem's outDir; each branch calls
                // closeScreen once it is fully off screen or collapsed.
                switch (transitionKind) {
                    case 0:
                        // The portrait slides out first, 44 pixels per tick, then the height
                        // halves each tick until it drops below 4.
                        if (fontLines == MSGOFF_NONE || iconOffset <= -88) {
                            creditTimer /= 2;
                            if (creditTimer < 4) {
                                closeScreen();
                                return;
                            }
                            return;
                        }
                        iconOffset -= 44;
                        return;
                    case 1:
                        creditSpeed += 22;
                        if (creditSpeed >= DIRTY_HEIGHT) {
                            closeScreen();
                            return;
                        }
                        return;
                    case 2:
                        creditSpeed -= 22;
                        if (creditSpeed <= -176) {
                            closeScreen();
                            return;
                        }
                        return;
                    case 3:
                        logoTimer += 22;
                        if (logoTimer >= 307) {
                            closeScreen();
                            return;
                        }
                        return;
                    case 4:
                        logoTimer -= 22;
                        if (logoTimer <= -102) {
                            closeScreen();
                            return;
                        }
                        return;
                    case 5:
                        closeScreen();
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    /**
     * Draws a horizontal frame centred vertically on y and totalH tall: an edge line and a topH
     * band in startFrame, a white middle, then a bottomH band and an edge line in endFrame, with a
     * white one-pixel line between each band and the middle.
     */
    private static void drawSplitBar(Graphics g, int x, int y, int topH, int bottomH, int totalH) {
        int top = totalH / 2;
        g.setColor(startFrame);
        g.drawLine(x, y - top, x + DIRTY_HEIGHT, y - top);
        if (topH > 0) {
            g.fillRect(x, (y - top) + 2, DIRTY_HEIGHT, topH);
        }
        g.setColor(endFrame);
        g.drawLine(x, ((y + totalH) - top) - 1, x + DIRTY_HEIGHT, ((y + totalH) - top) - 1);
        if (bottomH > 0) {
            g.fillRect(x, (((y + totalH) - top) - 2) - bottomH, DIRTY_HEIGHT, bottomH);
        }
        // setColor uses only the low 24 bits of its RGB argument, so -1 is white.
        g.setColor(-1);
        g.drawLine(x, (y - top) + 1, x + DIRTY_HEIGHT, (y - top) + 1);
        g.drawLine(x, ((y + totalH) - top) - 2, x + DIRTY_HEIGHT, ((y + totalH) - top) - 2);
        // The four one-pixel lines take 4 of the height. Example: drawWaitIcon's 64 tall with
        // 13-pixel bands leaves a middle of 64-13-13-4 = 34, spanning from y 70 to 134.
        int middleH = ((totalH - topH) - bottomH) - 4;
        if (middleH > 0) {
            g.fillRect(x, (y - top) + 2 + topH, DIRTY_HEIGHT, middleH);
        }
    }

    private static void drawWaitIcon() {
        // Draws a fixed frame of the same colour top and bottom, centred at y 102, with
        // getText(115) drawn at x 88, half the frame width.
        setSize(-2389082, -2389082);
        drawSplitBar(screenGraphics, 0, 102, 13, 13, 64);
        smallFont.setFontStyle(11);
        smallFont.drawText(screenGraphics, getText(115), 88, 102, 3);
    }

    private static void drawSaveSlots(Graphics g) {
        // dialogW is half the live height. Both bands are clamped to dialogW-2, so they shrink
        // while the box grows from 4 and the frame never draws past its own height.
        int dialogW = creditTimer / 2;
        int topH = dialogW - 2;
        if (topH > soundLength) {
            topH = soundLength;
        }
        int bottomH = dialogW - 2;
        if (bottomH > soundPos) {
            bottomH = soundPos;
        }
        // While middleH is 0 or less, which happens early in the grow-in, no body text or bonus
        // icon is drawn.
        int middleH = ((creditTimer - topH) - bottomH) - 4;
        drawSplitBar(g, creditSpeed, logoTimer, topH, bottomH, creditTimer);
        int textWidth2 = 174;
        if (fontLines != MSGOFF_NONE || lastBonusType != MSGOFF_NONE) {
            textWidth2 = 174 - soundRate;
        }
        if (lastAction != MSGOFF_NONE) {
            textWidth2 -= soundRate;
        }
        int textCenterX;
        // splashIndex bit 4 places the text anchor at 174 minus the text width, and bit 8 places
        // it at the right end of the text area; otherwise the anchor is the area's centre.
        if ((splashIndex & 4) != 0) {
            textCenterX = 174 - textWidth2;
        } else if ((splashIndex & 8) != 0) {
            textCenterX = creditSpeed + textWidth2;
        } else {
            textCenterX = creditSpeed + (textWidth2 / 2);
        }
        int captionX;
        if (fontLines == MSGOFF_NONE) {
            if ((splashIndex & 4) != 0) {
                captionX = textCenterX;
            } else {
                captionX = creditSpeed + 88;
            }
        } else {
            captionX = textCenterX;
        }
        // A bonus icon takes the left column, so the text anchor moves right by that column's
        // width.
        if (lastBonusType != MSGOFF_NONE) {
            textCenterX += soundRate;
        }
        smallFont.setFontStyle(10);
        if (middleH > 0) {
            String text = titleText;
            if (fontIndex == 2 || fontIndex == 4) {
                text = helpLines[helpCount];
                // Rewraps lazily after a page turn or after to() has cleared soundData.
                if (soundData == null) {
                    wrapTitle();
                }
            }
            // Clips to the white middle band so wrapped text never draws over the coloured bands.
            g.setClip(creditSpeed, ((logoTimer - dialogW) + 2) + topH, DIRTY_HEIGHT, middleH);
            smallFont.wrapMode = 1;
            smallFont.drawWrapped(g, text, soundData, textCenterX, logoTimer + ((topH - bottomH) / 2), 0, -1, splashIndex);
            if (lastBonusType != MSGOFF_NONE) {
                // Bonus graphics are centred in the reserved left column at soundRate/2.
                drawBar(g, lastBonusType, soundRate / 2, logoTimer, false);
                drawCellOverlay(g, lastBonusType, soundRate / 2, logoTimer);
            }
        }
        if (subtitleText != null) {
            g.setClip(0, (logoTimer - dialogW) + 2, DIRTY_HEIGHT, topH);
            smallFont.setFontStyle(0);
            smallFont.drawText(g, subtitleText, captionX, ((logoTimer - dialogW) + 2) + (topH / 2), splashIndex);
        }
        // The footer is drawn on 2 of every 4 frames, so it blinks.
        if (footerText != null && frameCounter % 4 < 2) {
            g.setClip(creditSpeed, ((logoTimer + dialogW) - 2) - bottomH, DIRTY_HEIGHT, bottomH);
            smallFont.setFontStyle(0);
            if (fontBold || fontLines == MSGOFF_NONE) {
                smallFont.drawText(g, footerText, captionX, (logoTimer + ((creditTimer - bottomH) / 2)) - 2, splashIndex);
            } else {
                smallFont.drawText(g, footerText, captionX / 2, ((logoTimer + dialogW) - 2) - (bottomH / 2), 3);
            }
        }
        // Restores the full-screen clip before the sprites, which may lie outside the frame.
        g.setClip(0, 0, DIRTY_HEIGHT, DIRTY_WIDTH);
        if (fontLines != MSGOFF_NONE) {
            // A bold portrait slides in from the left at x iconOffset; otherwise it is mirrored to
            // x 176 minus iconOffset on the right.
            sprites[fontFlags].draw(g, 0, fontBold ? iconOffset : 176 - iconOffset, (logoTimer + (creditIndex / 2)) - 2, 0, 0, 0);
        }
        // The action icon appears only while the dialog waits in phase 2; the value 1000 selects
        // sprite 14, and any other value is used as a frame of sprite 12.
        if (lastAction != MSGOFF_NONE && transitionState == 2) {
            if (lastAction == 1000) {
                sprites[14].draw(g, 0, soundRate / 2, logoTimer, 0, 0, 0);
            } else {
                sprites[12].draw(g, lastAction, soundRate / 2, logoTimer, 0, 0, 0);
            }
        }
    }

    /**
     * Marks that no dialog is open, which makes isPaused return false and ends loadSaveSlot's
     * phases.
     */
    private static void closeScreen() {
        fontIndex = -1;
        resetInput(0);
    }

    private static boolean isPaused() {
        return fontIndex != -1;
    }

    /**
     * Adds at layer 0, which places the actor after any existing layer-0 actors and before all
     * higher layers.
     */
    private static void addActor(Actor a) {
        insertActor(a, 0);
    }

    // Inserts the actor keeping the list sorted by layer.
    private static void insertActor(Actor a, int layer) {
        if (actorCount == MAX_ACTORS) {
            return;
        }
        a.layer = layer;
        int i = actorCount;
        // Stops at the first actor whose layer is not greater, so ties keep insertion order.
        // Example: with layers [0,10,50], a new layer-10 actor lands at index 2.
        while (i > 0 && actorList[i - 1].layer > layer) {
            i--;
        }
        for (int j = actorCount; j > i; j--) {
            actorList[j] = actorList[j - 1];
        }
        actorList[i] = a;
        actorCount++;
    }

    /**
     * itemSelect counts loaded actors; lock and unlock change it only when isLoaded actually
     * flips, so repeated calls do not drift the count.
     */
    private static void lockActor(Actor a) {
        if (!a.isLoaded) {
            a.isLoaded = true;
            itemSelect++;
        }
    }

    public static void unlockActor(Actor a) {
        if (a.isLoaded) {
            a.isLoaded = false;
            itemSelect--;
        }
    }

    /**
     * Ticks every live actor and removes those whose lifeTicks already reads 0, so an actor is
     * dropped on the update after it reaches 0. Removed actors that were loaded are subtracted
     * from itemSelect.
     */
    private static void applyPause() {
        int removedCount = 0;
        for (int i = 0; i < actorCount; i++) {
            if (actorList[i].lifeTicks == 0) {
                if (actorList[i].isLoaded) {
                    itemSelect--;
                }
                actorList[i] = null;
                removedCount++;
            } else {
                actorList[i].tick();
            }
        }
        // Compacts the array in order, so the layer sort survives. Example: [A,-,B,-,C] becomes
        // [A,B,-,-,C] and then [A,B,C,-,-]; i is kept ahead of j and scans past the gaps.
        if (removedCount > 0) {
            int i = 0;
            for (int j = 0; j < actorCount; j++) {
                if (actorList[j] == null) {
                    if (i <= j) {
                        i = j + 1;
                    }
                    while (i < actorCount && actorList[i] == null) {
                        i++;
                    }
                    if (i == actorCount) {
                        break;
                    }
                    actorList[j] = actorList[i];
                    actorList[i] = null;
                }
            }
            actorCount -= removedCount;
        }
    }

    /**
     * During normal play, actors up to layer 50 are drawn under the cursor and the rest over it;
     * while paused or while a dialog is open, all actors are drawn and the cursor is left out.
     */
    private static void drawPause(Graphics g) {
        if (drawBoardFlag && !paused2 && !isPaused()) {
            int i;
            for (i = 0; i < actorCount && actorList[i].layer <= 50; i++) {
                actorList[i].draw(g);
            }
            drawCursor2(g);
            while (i < actorCount) {
                actorList[i].draw(g);
                i++;
            }
            return;
        }
        for (int i2 = 0; i2 < actorCount; i2++) {
            actorList[i2].draw(g);
        }
    }

    /**
     * Drops all actor references and resets the loaded count and animStep along with actorCount.
     */
    private static void clearActors() {
        for (int i = 0; i < actorCount; i++) {
            actorList[i] = null;
        }
        itemSelect = 0;
        animStep = 0;
        actorCount = 0;
    }

    /**
     * Writes value little-endian and returns the next offset. Example: 258 becomes the bytes 2, 1,
     * 0, 0.
     */
    private static int writeInt(byte[] data, int offset, int value) {
        data[offset++] = (byte) (value & 255);
        data[offset++] = (byte) ((value >>> 8) & 255);
        data[offset++] = (byte) ((value >>> 16) & 255);
        data[offset++] = (byte) ((value >>> 24) & 255);
        return offset;
    }

    /**
     * Reads four little-endian bytes without advancing the caller's offset, so each read in
     * syncRecord is followed by offset += 4.
     */
    private static int readInt(byte[] data, int offset) {
        return (data[offset++] & 255) | ((data[offset++] & 255) << 8) | ((data[offset++] & 255) << 16) | ((data[offset] & 255) << 24);
    }

    // Writes the save record when isWrite is true, otherwise resets the state and loads it.
    private static void syncRecord(boolean isWrite) {
        RecordStore rs = null;
        try {
            // The true argument creates the store if it does not exist, so a first save adds a
            // record.
            rs = RecordStore.openRecordStore(recordName, true);
            // With no filter or comparator, the enumeration order is unspecified; only its first
            // record is used.
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            if (isWrite) {
                byte[] saveData = new byte[recordSize];
                int offset = 0;
                offset = writeInt(saveData, offset, moveCount);
                offset = writeInt(saveData, offset, bonusCount);
                offset = writeInt(saveData, offset, bestStreak);
                offset = writeInt(saveData, offset, bestMatches);
                offset = writeInt(saveData, offset, bestScoreSnapshot);
                offset = writeInt(saveData, offset, bestLevel);
                // levelIndex is stored as one byte, so it only round-trips within -128 to 127.
                saveData[offset++] = (byte) levelIndex;
                offset = writeInt(saveData, offset, bestRoundLength);
                offset = writeInt(saveData, offset, bestRatio);
                saveData[offset++] = bestCellIndex;
                saveData[offset++] = hoverPiece;
                saveData[offset++] = lastHelmet;

                // Bit 0 is firstRun, bit 1 creditsVisible, bits 2 and 3 activeSlot (masked to 0 to
                // 3), bit 4 cheatMode and bit 5 boardDirty. Example: firstRun with activeSlot 1
                // gives 1|4 = 5.
                byte flagsA = 0;
                if (firstRun) {
                    flagsA = (byte) (flagsA | 1);
                }
                if (creditsVisible) {
                    flagsA = (byte) (flagsA | 2);
                }
                flagsA = (byte) (flagsA | ((activeSlot & 3) << 2));
                if (cheatMode) {
                    flagsA = (byte) (flagsA | 16);
                }
                if (boardDirty) {
                    flagsA = (byte) (flagsA | 32);
                }
                saveData[offset++] = flagsA;
                offset = writeInt(saveData, offset, bestCombo);
                offset = writeInt(saveData, offset, bestWin);
                saveData[offset++] = clearedMask2;
                for (int i = 0; i < 6; i++) {
                    offset = writeInt(saveData, offset, actionDamage[i]);
                }

                offset = writeInt(saveData, offset, hintCount2);
                offset = writeInt(saveData, offset, failCount);
                offset = writeInt(saveData, offset, cascadeCount);
                offset = writeInt(saveData, offset, chainCount);
                offset = writeInt(saveData, offset, freeSpins);
                offset = writeInt(saveData, offset, comboCount);
                offset = writeInt(saveData, offset, fiveCellCount);
                offset = writeInt(saveData, offset, coins);

                saveData[offset++] = (byte) cellCount;
                saveData[offset++] = (byte) gridLeft;

                // Two 4-bit values per cell share one byte.
                for (int i = 0; i < 60; i++) {
                    // The low four bits hold cellFlags and the high four bits hold cellMarks2.
                    saveData[offset++] = (byte) (cellFlags[i] + (cellMarks2[i] << 4));
                }

                for (int i = 0; i < 4; i++) {
                    saveData[offset++] = keyBuf4[i];
                }

                for (int i = 0; i < 12; i++) {
                    saveData[offset++] = cellStates2[i];
                }

                saveData[offset++] = (byte) bonusTimer;
                saveData[offset++] = (byte) achievementMask;
                saveData[offset++] = (byte) achievedMask;
                saveData[offset++] = (byte) doneFlagsA;
                // The last written byte sits at offset 184.
                saveData[offset] = (byte) languageIndex;

                // Overwrites the existing record in place, so the store keeps a single save.
                if (re.hasNextElement()) {
                    rs.setRecord(re.nextRecordId(), saveData, 0, saveData.length);
                } else {
                    rs.addRecord(saveData, 0, saveData.length);
                }
            } else {
                // State is reset before reading, so on a fresh install the defaults stand and
                // recordLoaded stays true.
                resetGameState();
                recordLoaded = true;
                if (re.hasNextElement()) {
                    // recordLoaded is false only while parsing; if getRecord or a read throws, it
                    // stays false and the remaining fields keep their reset values.
                    recordLoaded = false;
                    byte[] loadedData = rs.getRecord(re.nextRecordId());
                    int offset = 0;
                    moveCount = readInt(loadedData, offset);
                    offset += 4;
                    bonusCount = readInt(loadedData, offset);
                    offset += 4;
                    bestStreak = readInt(loadedData, offset);
                    offset += 4;
                    bestMatches = readInt(loadedData, offset);
                    offset += 4;
                    bestScoreSnapshot = readInt(loadedData, offset);
                    offset += 4;
                    bestLevel = readInt(loadedData, offset);
                    offset += 4;
                    // Single-byte fields are sign-extended, so the stored -1 for languageIndex
                    // reads back as -1.
                    levelIndex = loadedData[offset++];
                    bestRoundLength = readInt(loadedData, offset);
                    offset += 4;
                    bestRatio = readInt(loadedData, offset);
                    offset += 4;
                    bestCellIndex = loadedData[offset++];
                    hoverPiece = loadedData[offset++];
                    lastHelmet = loadedData[offset++];

                    byte flagsA = loadedData[offset++];
                    firstRun = (flagsA & 1) != 0;
                    creditsVisible = (flagsA & 2) != 0;
                    // Reverses the packing: a shift and a 2-bit mask recover activeSlot from bits
                    // 2 and 3.
                    activeSlot = ((flagsA >> 2) & 3);
                    cheatMode = (flagsA & 16) != 0;
                    boardDirty = (flagsA & 32) != 0;

                    bestCombo = readInt(loadedData, offset);
                    offset += 4;
                    bestWin = readInt(loadedData, offset);
                    offset += 4;
                    clearedMask2 = loadedData[offset++];

                    for (int i = 0; i < 6; i++) {
                        actionDamage[i] = readInt(loadedData, offset);
                        offset += 4;
                    }

                    hintCount2 = readInt(loadedData, offset);
                    offset += 4;
                    failCount = readInt(loadedData, offset);
                    offset += 4;
                    cascadeCount = readInt(loadedData, offset);
                    offset += 4;
                    chainCount = readInt(loadedData, offset);
                    offset += 4;
                    freeSpins = readInt(loadedData, offset);
                    offset += 4;
                    comboCount = readInt(loadedData, offset);
                    offset += 4;
                    fiveCellCount = readInt(loadedData, offset);
                    offset += 4;
                    coins = readInt(loadedData, offset);
                    offset += 4;

                    cellCount = loadedData[offset++];
                    gridLeft = loadedData[offset++];

                    for (int i = 0; i < 60; i++) {
                        // The mask recovers the low nibble for cellFlags and the shift recovers
                        // the high nibble for cellMarks2.
                        cellFlags[i] = (byte) (loadedData[offset] & 15);
                        cellMarks2[i] = (byte) (loadedData[offset++] >> 4);
                    }

                    for (int i = 0; i < 4; i++) {
                        keyBuf4[i] = loadedData[offset++];
                    }

                    for (int i = 0; i < 12; i++) {
                        cellStates2[i] = loadedData[offset++];
                    }

                    bonusTimer = loadedData[offset++];
                    achievementMask = loadedData[offset++];
                    achievedMask = loadedData[offset++];
                    doneFlagsA = loadedData[offset++];
                    languageIndex = loadedData[offset];
                    recordLoaded = true;
                }
            }
            // Releases the enumeration only on the success path; if an exception is thrown,
            // control jumps straight to the catch.
            re.destroy();
        } catch (Exception e) {
        }
        // Closing is in its own try so the store is still closed after a failed read or write.
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
        System.gc();
    }
}
