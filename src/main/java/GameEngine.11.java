/*
 * Runs a canvas's pop-up message and menu screens, keeps an ordered list of sprite overlays, and
 * saves and loads progress in the device record store, all through static fields shared by every
 * method. A screen is opened with initScreen or startScreen, given a title or a list of pages,
 * sized with measureMenuHeight and given enter and exit motions with setSlide. After that,
 * updateTransition runs once per tick and drawMenu once per frame, until endTransition sets
 * menuState back to -1. Overlays are inserted in priority order, updated and culled by
 * removeDeadOverlays, and painted in that order. persistState writes or reads every saved field in
 * one fixed byte layout.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

// Menu and text layout, transitions, sprite overlays, and saving and loading of game records
public final class GameEngine extends Canvas implements Runnable {

    public static int[]    stateValues    = new int[8];
    public static final int[] palette     = {16375779, 16176095, 16176095};
    public static boolean  enabledFlag    = false;
    public static Graphics screenGraphics;
    public static int      frameCounter;
    public static int[]    startMenuIds   = {5, 22, 24, 26, 36, 63, 64};
    public static int[]    mainMenuIds    = {70, 30, 5, 29, 31, 32, 0, 7, 63, 64};
    public static int[]    pauseMenuIds   = {70, 75, 76, 63, 64};
    public static int[]    endMenuIds     = {49, 50, 51, 63, 64};
    /**
     * Stored as the last byte of the save record, so only its low 8 bits survive a save. The
     * default -1 reads back as -1 because the stored byte is sign-extended on load.
     */
    public static int      extraState     = -1;
    public static int[]    levelData;
    public static int      flagsA         = 0;
    public static int      flagsB         = 0;
    public static int      earnedMask     = 0;
    public static int      selectedValue;
    public static byte     fillMode       = 0;
    public static boolean  pendingFlag    = false;
    /**
     * Copied byte for byte into the save record, after the packed cell bytes.
     */
    public static byte[]   levelDone      = new byte[4];
    public static byte[]   extraBytes     = new byte[12];
    public static int      score          = 0;
    /**
     * cellDone and cellStars are indexed together, and each cell's pair is saved as one byte, one
     * value per nibble.
     */
    public static byte[]   cellDone       = new byte[60];
    public static byte[]   cellStars      = new byte[60];
    public static int      cellCount2     = 0;
    public static int      fromTile;
    public static int      achievedBits   = 0;
    public static int      boundsLeft;
    public static int      boundsTop;
    public static int      boundsRight;
    public static int      boundsBottom;
    public static int      areaLeft;
    public static int      areaTop;
    public static int      areaRight;
    public static int      areaBottom;
    public static int      activeOverlays = 0;
    public static int      auxValue;
    /**
     * Saved in two bits of the packed flags byte, so only values 0 to 3 come back unchanged after
     * a load.
     */
    public static int      difficulty     = 1;
    public static boolean  paused         = false;
    public static boolean  hintsEnabled   = false;
    /**
     * hintA, hintB and hintC are each saved as one raw byte, with -1 as their default.
     */
    public static byte     hintA          = -1;
    public static byte     hintB          = -1;
    public static byte     hintC          = -1;
    /**
     * Six scores, saved and loaded in index order as 4-byte integers.
     */
    public static int[]    highScores     = new int[6];
    public static int      coinsCollected = 0;
    public static int      itemCount      = 0;
    public static int      eventCount     = 0;
    public static int      deathCount     = 0;
    public static int      gemCountF      = 0;
    public static int      bestGroups     = 0;
    public static int      bestRoundEver  = 0;
    public static int      bestScoreRound = 0;
    public static int      bestChain      = 0;
    public static int      savedUndoL     = 0;
    public static int      fourCount      = 0;
    public static int      comboCount2    = 0;
    public static int      thresholdIndex = 0;
    public static int      bestScore      = 0;
    public static int[][]  levelTable     = new int[16][56];
    public static int      bestPercent    = 0;
    public static int      bestTime       = -1;

    /**
     * Motion kinds for setSlide, one for entering and one for leaving. INSTANT grows or shrinks
     * the band's height. PUSH kinds slide the band sideways 15 pixels per tick. CENTERED kinds
     * slide it vertically 15 pixels per tick. STEADY has no motion.
     */
    private static final int TR_INSTANT            = 0;
    private static final int TR_PUSH_NEXT          = 1;
    private static final int TR_PUSH_PREV          = 2;
    private static final int TR_CENTERED_NEXT      = 3;
    private static final int TR_CENTERED_PREV      = 4;
    private static final int TR_STEADY             = 5;

    /**
     * Screen life cycle used by updateTransition: showing means entering, waiting means holding
     * for a key or timeout, ending means leaving.
     */
    private static final int PHASE_SHOWING         = 1;
    private static final int PHASE_WAITING         = 2;
    private static final int PHASE_ENDING          = 3;

    /**
     * -1 means no screen is open. Values 1 to 4 decide how the waiting phase ends, and 2 and 4
     * page through items instead of showing title.
     */
    public static int   menuState       = -1;
    public static int   phase;
    public static int   phaseTick;

    public static int   transitionKind;
    public static int   transitionKindOut;
    /**
     * -1 means no side icon. Values 0 to 3 are mapped by computeLayout to a sprite index in
     * iconIndex and switch on the wider icon layout.
     */
    public static int   fadeStep;
    public static int   iconIndex;

    public static boolean leftAligned;
    public static boolean started        = false;
    /**
     * lastKindHit and bonusIcon use -1 for "none". For bonusIcon, 1000 picks a separate sprite
     * instead of a frame number.
     */
    public static int     lastKindHit    = -1;
    public static int     bonusIcon      = -1;
    public static String  title;
    public static String  subtitle;
    public static String  footer;
    public static String[] items;
    public static int     itemIndex;
    public static int     itemDelay;
    public static int     itemDelayReset;
    public static boolean finished2;

    /**
     * menuHeight is the band's full height once open, and slideX is its current height while it
     * grows or shrinks.
     */
    public static int  menuHeight;
    public static int  slideX;
    public static int  slideOffsetX;
    /**
     * homeY is the vertical centre where the band rests, and slideY is its current centre during
     * vertical motion.
     */
    public static int  homeY;
    public static int  slideY;
    public static int  textAlign;
    public static int  slideAlpha;
    public static int  colorTop;
    public static int  colorBottom;
    /**
     * Null means the wrapped lines are out of date, and drawMenu rewraps before drawing paged
     * text.
     */
    public static short[] textLayout;
    public static int  iconWidth;
    public static int  maxTextWidth;
    public static int  itemOffset;

    /**
     * Fixed capacity of effects. addOverlayAt drops new objects once it is full.
     */
    private static final int MAX_OVERLAYS   = 64;
    /**
     * Overlays with priority at or below this value are painted before the cursor, the rest after
     * it.
     */
    private static final int  OVERLAY_GAME_CEILING = 50;
    /**
     * The first effectCount slots are non-null and sorted by ascending extra, equal priorities
     * kept in insertion order.
     */
    public static SpriteObject[] effects         = new SpriteObject[MAX_OVERLAYS];
    public static int         effectCount     = 0;
    public static int         activeSpriteCount;

    public static boolean boardDirty;
    /**
     * The save layout fills 185 bytes: 6 ints, a byte, 2 ints, 4 bytes, 2 ints, a byte, 14 ints, 2
     * bytes, 60 cell bytes, 4, 12 and 5 bytes. The remaining bytes stay zero.
     */
    public static int     recordSize     = 189;
    public static boolean loadedOk       = false;
    public static boolean hintsShown     = false;
    public static int     savedCoinsC    = 0;
    public static int     savedCoinsD    = 0;
    public static boolean firstPass      = true;
    public static boolean musicOn2       = true;
    public static int     keyState;
    public static SpriteRenderer   textRenderer;
    public static SpriteRenderer[] sprites;
    /**
     * A single record in this store holds the whole save.
     */
    private static String recordStoreName = "PlayerDataDQ";

    /**
     * Resets every per-screen setting to its default: no icons, centred text, the INSTANT motion
     * both ways, an empty title and the band resting at y 78. menuHeight is zeroed before
     * setSlide, so the band begins with no height. Callers are expected to set text and size
     * afterwards.
     */
    private static void initScreen(int view) {
        finished2 = false;
        phase      = PHASE_SHOWING;
        menuState  = view;
        phaseTick  = 0;
        fadeStep   = -1;
        leftAligned = true;
        started    = false;

        menuHeight = 0;
        homeY = slideY = 78;

        setSlide(TR_INSTANT, TR_INSTANT);

        title    = "";
        subtitle = null;

        // Only views 1 and 2, the ones closed by a key, get the footer string 102.
        if (view != 1 && view != 2) {
            footer = null;
        } else {
            footer = getString(102);
        }

        lastKindHit = -1;
        bonusIcon   = -1;

        textAlign  = 3;

        // Band colours carry a high byte, but MIDP's Graphics.setColor ignores it, so only the low
        // 24 bits matter.
        colorBottom = colorTop = 0xffff66aa;

        itemDelay  = 0;
        textLayout = null;

        resetInputState(0);
    }

    /**
     * Same as initScreen but leaves started true, since initScreen always clears it.
     */
    private static void startScreen(int view) {
        initScreen(view);
        started = true;
    }

    private static void setColorBand(int top, int bottom) {
        colorTop    = top;
        colorBottom = bottom;
    }

    /**
     * Sets both the countdown and its reload value. Views 3 and 4 close the page or advance when
     * the countdown reaches zero.
     */
    private static void setItemDelay(int ticks) {
        itemDelay = itemDelayReset = ticks;
        resetInputState(0);
    }

    private static void setTitle(String text) {
        title = text;
    }

    private static void setItems(String[] lines) {
        items     = lines;
        itemIndex = 0;
    }

    /**
     * Wraps the current page (views 2 and 4) or the title into the text width and caches the
     * result in textLayout. The width starts at 126 and loses itemOffset once for a side or tile
     * icon, and once more for a bonus icon, so computeLayout must have set itemOffset first.
     */
    private static void layoutText() {
        int width = 126;

        if (fadeStep != -1 || lastKindHit != -1) {
            width -= itemOffset;
        }

        if (bonusIcon != -1) {
            width -= itemOffset;
        }

        if (menuState == 4 || menuState == 2) {
            textLayout = textRenderer.wrapText(items[itemIndex], width);
        } else {
            textLayout = textRenderer.wrapText(title, width);
        }
    }

    // Works out icon space, alignment and band heights from the current screen settings
    private static void computeLayout() {
        itemOffset = 0;
        if (lastKindHit != -1) {
            itemOffset = 28;
        }
        if (bonusIcon != -1) {
            itemOffset = 60;
            textAlign  = 6;
        }

        if (fadeStep == -1) {
            iconWidth = 12;
        } else {
            if (leftAligned) {
                textAlign = 6;
            } else {
                textAlign = 10;
            }
            iconWidth = 20;

            // fadeStep values outside 0 to 3 leave iconIndex unchanged.
            switch (fadeStep) {
                case 0:
                    iconIndex = 3;
                    break;
                case 1:
                    iconIndex = 4;
                    break;
                case 2:
                    iconIndex = 5;
                    break;
                case 3:
                    iconIndex = 3;
                    break;
            }

            itemOffset = leftAligned ? 54 : 59;
        }

        maxTextWidth = 12;
    }

    /**
     * Sets menuHeight to the tallest wrapped text plus the top strip (iconWidth), bottom strip
     * (maxTextWidth) and 16 pixels of border. In paged views every item is measured, so the band
     * keeps one height from page to page. Example: line height 10, 3 lines, no side icon gives 9 +
     * 30 + 12 + 12 + 16 = 79. setSlide copies menuHeight into slideX, so this must run before
     * setSlide for any kind other than INSTANT.
     */
    private static void measureMenuHeight() {
        computeLayout();
        menuHeight = 0;

        int height;
        textRenderer.lineSpacing = 1;

        if (menuState == 4 || menuState == 2) {
            int width = 126;
            if (fadeStep != -1 || lastKindHit != -1) {
                width = 126 - itemOffset;
            }

            if (bonusIcon != -1) {
                width -= itemOffset;
            }

            int i = 0;
            do {
                if (i >= items.length) {
                    break;
                }

                // Only the line count is used from this call, read from lineCounts[0] afterwards
                // and masked to 0..255.
                textRenderer.wrapText(items[i], width);
                height = SpriteRenderer.lineHeights[0] * 0 +
                        (SpriteRenderer.lineHeights[0] - 1) * 1 +
                        SpriteRenderer.lineHeights[0] * (int)(textRenderer.lineCounts[0] & 255) +
                        iconWidth + maxTextWidth + 8 + 8;

                if (height > menuHeight) {
                    menuHeight = height;
                }

                i++;
            } while (true);
        } else {
            layoutText();
            height = SpriteRenderer.lineHeights[0] * 0 +
                    (SpriteRenderer.lineHeights[0] - 1) * 1 +
                    SpriteRenderer.lineHeights[0] * (int)(textRenderer.lineCounts[0] & 255) +
                    iconWidth + maxTextWidth + 8 + 8;

            if (height > menuHeight) {
                menuHeight = height;
            }
        }
    }

    private static void setSubtitle(String text) {
        subtitle = text;
    }

    /**
     * Places the band at its starting point for the entering motion and stores the exit kind for
     * later. INSTANT starts 4 pixels tall and doubles, with slideAlpha at -64 for the icon ramp.
     * PUSH kinds start 128 pixels off to one side. CENTERED kinds start above the band's rest
     * position (-74) or below it (223).
     */
    private static void setSlide(int kindIn, int kindOut) {
        slideOffsetX  = 0;
        slideAlpha    = 0;

        switch (transitionKind = kindIn) {
            case TR_INSTANT:
                slideX       = 4;
                slideOffsetX = 0;
                slideAlpha   = -64;
                slideY       = homeY;
                break;
            case TR_PUSH_NEXT:
                slideOffsetX = -128;
                slideAlpha   = slideOffsetX;
                slideY       = homeY;
                slideX       = menuHeight;
                break;
            case TR_PUSH_PREV:
                slideOffsetX = 128;
                slideAlpha   = slideOffsetX;
                slideX       = menuHeight;
                break;
            case TR_CENTERED_NEXT:
                slideX = menuHeight;
                slideY = -74;
                break;
            case TR_CENTERED_PREV:
                slideY = 223;
                slideX = menuHeight;
                break;
            case TR_STEADY:
                slideY = homeY;
                slideX = menuHeight;
                break;
        }

        transitionKindOut = kindOut;
    }

    /**
     * Advances the open screen by one tick. Entering motions end in the waiting phase, and exit
     * motions end in endTransition. phaseTick is reset on every phase change, so it counts ticks
     * within the current phase.
     */
    private static void updateTransition() {
        phaseTick++;

        switch (phase) {
            case PHASE_SHOWING:           // ---- slide in -------------------------------
                // The first tick of the showing phase refreshes layout and wrapping, so text set
                // after initScreen is picked up.
                if (phaseTick == 1) {
                    computeLayout();
                    layoutText();
                }

                switch (transitionKind) {
                    case TR_INSTANT:
                        // Doubling from 4 toward menuHeight 70 gives 8, 16, 32, 64, 128, which is
                        // clamped to 70 on the fifth tick. With an icon, slideAlpha then climbs
                        // -64, -32, 0 before waiting begins.
                        slideX *= 2;
                        if (slideX >= menuHeight) {
                            slideX = menuHeight;

                            slideAlpha += 32;
                            if (slideAlpha >= 0 || fadeStep == -1) {
                                slideAlpha = 0;
                                phaseTick  = 0;
                                phase      = PHASE_WAITING;
                            }
                        }
                        break;

                    case TR_PUSH_NEXT:
                        // From -128, nine steps of 15 pass zero (-128 + 135 = 7), which is clamped
                        // to 0. The band enters from the left.
                        slideOffsetX += 15;
                        if (slideOffsetX >= 0) {
                            slideOffsetX = 0;
                            phaseTick    = 0;
                            phase        = PHASE_WAITING;
                        }
                        break;

                    case TR_PUSH_PREV:
                        slideOffsetX -= 15;
                        if (slideOffsetX <= 0) {
                            slideOffsetX = 0;
                            phaseTick    = 0;
                            phase        = PHASE_WAITING;
                        }
                        break;

                    case TR_CENTERED_NEXT:
                        // From -74, eleven steps reach 91, which is clamped to homeY 78.
                        slideY += 15;
                        if (slideY >= homeY) {
                            slideY    = homeY;
                            phaseTick = 0;
                            phase     = PHASE_WAITING;
                        }
                        break;

                    case TR_CENTERED_PREV:
                        slideY -= 15;
                        if (slideY <= homeY) {
                            slideY    = homeY;
                            phaseTick = 0;
                            phase     = PHASE_WAITING;
                        }
                        break;

                    case TR_STEADY:
                        phaseTick = 0;
                        phase     = PHASE_WAITING;
                        break;
                }
                break;
            case PHASE_WAITING:           // ---- waiting for input ----------------------
                switch (menuState) {
                    case 1:               // single page, closed by a key
                        if (keyState != 0) {
                            phaseTick = 0;
                            phase     = PHASE_ENDING;
                        }
                        break;

                    case 2:               // pages advanced by a key
                        if (keyState != 0) {
                            textLayout = null;

                            // Past the last page, the index is stepped back so items[itemIndex]
                            // stays valid while the band leaves.
                            if (++itemIndex == items.length) {
                                itemIndex--;
                                phaseTick = 0;
                                phase     = PHASE_ENDING;
                            }
                        }
                        break;

                    case 3:               // single page, closed by a key or timeout
                        // The countdown only runs in views 3 and 4, and a key press ends the page
                        // at once. A set finished2 makes closing this view write the save record.
                        if (--itemDelay <= 0 || keyState != 0) {
                            phaseTick = 0;
                            phase     = PHASE_ENDING;

                            if (finished2) {
                                persistState(true);
                            }
                        }
                        break;

                    case 4:               // pages advanced by a key or timeout
                        if (--itemDelay <= 0 || keyState != 0) {
                            // The countdown reloads for each new page, and clearing textLayout
                            // forces the next page to be rewrapped.
                            itemDelay  = itemDelayReset;
                            textLayout = null;

                            if (++itemIndex == items.length) {
                                itemIndex--;
                                phaseTick = 0;
                                phase     = PHASE_ENDING;
                            }
                        }
                        break;
                }
                break;
            case PHASE_ENDING:           // ---- slide out ------------------------------
                switch (transitionKindOut) {
                    case TR_INSTANT:
                        // The icon's slideAlpha first drops by 32 per tick to -64, and only then
                        // does the height halve. For example 70 gives 35, 17, 8, 4, 2, and the
                        // screen ends at 2.
                        if (fadeStep == -1 || slideAlpha <= -64) {
                            slideX /= 2;
                            if (slideX < 4) {
                                endTransition();
                            }
                            break;
                        }

                        slideAlpha -= 32;
                        break;

                    case TR_PUSH_NEXT:
                        // PUSH_NEXT leaves by continuing to the right until fully off the
                        // 128-pixel width, so it enters and exits in the same direction.
                        slideOffsetX += 15;
                        if (slideOffsetX >= 128) {
                            endTransition();
                        }
                        break;

                    case TR_PUSH_PREV:
                        slideOffsetX -= 15;
                        if (slideOffsetX <= -128) {
                            endTransition();
                        }
                        break;

                    case TR_CENTERED_NEXT:
                        slideY += 15;
                        if (slideY >= 223) {
                            endTransition();
                        }
                        break;

                    case TR_CENTERED_PREV:
                        slideY -= 15;
                        if (slideY <= -74) {
                            endTransition();
                        }
                        break;

                    case TR_STEADY:
                        endTransition();
                        break;
                }
                break;
        }
    }

    /**
     * Draws a 128-wide band of the given height centred on y. It has a colorTop edge line and top
     * strip, a colorBottom edge line and bottom strip, a white line inside each edge and a white
     * middle fill. The middle is white because the last setColor call chose white. Example from
     * drawTitleBar, y 74, height 64, strips 12: top line at 42, top strip 44 to 55, middle 56 to
     * 91, bottom strip 92 to 103, bottom line at 105.
     */
    private static void drawBand(Graphics g, int x, int y, int topFill, int bottomFill, int height) {
        int half = height / 2;

        g.setColor(colorTop);
        g.drawLine( x,         y - half,              x + 128,       y - half);
        if (topFill > 0) {
            g.fillRect(x,      y - half + 2,          128,           topFill);
        }

        g.setColor(colorBottom);
        g.drawLine(x,          y + height - half - 1, x + 128,       y + height - half - 1);
        if (bottomFill > 0) {
            g.fillRect(x,      y + height - half - 2 - bottomFill, 128, bottomFill);
        }

        g.setColor(0xffffff);
        g.drawLine(x,          y - half + 1,          x + 128,       y - half + 1);
        g.drawLine(x,          y + height - half - 2, x + 128,       y + height - half - 2);

        // Four rows go to the two edge lines and the two white lines. A band too short for its
        // strips skips the middle fill.
        int fillLeft = height - topFill - bottomFill - 4;
        if (fillLeft > 0) {
            g.fillRect(x, y - half + 2 + topFill, 128, fillLeft);
        }
    }

    /**
     * Draws a fixed pink band at the band's rest height with string 115 centred. Its colours are
     * left in colorTop and colorBottom afterwards.
     */
    private static void drawTitleBar() {
        setColorBand(0xffdb8ba6, 0xffdb8ba6);

        drawBand(screenGraphics, 0, 74, 12, 12, 64);

        textRenderer.setFont(11);
        textRenderer.drawString(screenGraphics, getString(115), 64, 74, 3);
    }

    /**
     * Paints the band at its current motion state, its text clipped to the white middle, the
     * subtitle in the top strip, a blinking footer in the bottom strip, and then the icons.
     */
    private static void drawMenu(Graphics g) {
        int half = slideX / 2;

        // Each strip is capped at half the current height minus the 2 edge rows, so a growing band
        // shows shrunken strips instead of overlapping ones.
        int topFill = half - 2;
        if (topFill > iconWidth) {
            topFill = iconWidth;
        }

        int bottomFill = half - 2;
        if (bottomFill > maxTextWidth) {
            bottomFill = maxTextWidth;
        }

        int midHeight = slideX - topFill - bottomFill - 4;
        drawBand(g, slideOffsetX, slideY, topFill, bottomFill, slideX);

        int width  = 126;
        if (fadeStep != -1 || lastKindHit != -1) {
            width -= itemOffset;
        }

        if (bonusIcon != -1) {
            width -= itemOffset;
        }

        // Bit 4 (left) places text just past the icon space, bit 8 (right) ends it before the
        // icon, and otherwise it is centred in the text width.
        int textX;
        if ((textAlign & 4) != 0) {
            textX = 126 - width;
        } else if ((textAlign & 8) != 0) {
            textX = slideOffsetX + width;
        } else {
            textX = slideOffsetX + width / 2;
        }

        int subX = textX;
        if (fadeStep == -1) {
            if ((textAlign & 4) == 0) {
                subX = slideOffsetX + 128 / 2;
            }
        }

        if (lastKindHit != -1) {
            textX += itemOffset;
        }

        textRenderer.setFont(10);

        if (midHeight > 0) {
            String text;
            if (menuState == 4 || menuState == 2) {
                text = items[itemIndex];
                if (textLayout == null) {
                    layoutText();
                }
            } else {
                text = title;
            }

            // The text clip matches drawBand's middle fill, so wrapped lines never spill onto the
            // strips or edges.
            g.setClip(slideOffsetX, slideY - half + 2 + topFill, 128, midHeight);
            textRenderer.lineSpacing = 1;
            textRenderer.drawWrappedText(g, text, textLayout, textX,
                    slideY + (topFill - bottomFill) / 2, 0, -1, textAlign);

            if (lastKindHit != -1) {
                drawTile(g, lastKindHit, itemOffset / 2, slideY, false);
                drawTileOverlay(g, lastKindHit, itemOffset / 2, slideY);
            }
        }

        if (subtitle != null) {
            g.setClip(0, slideY - half + 2, 128, topFill);
            textRenderer.setFont(0);
            textRenderer.drawString(g, subtitle, subX, slideY - half + 2 + topFill / 2, textAlign);
        }

        // frameCounter % 4 < 2 shows the footer on two frames out of every four.
        if (footer != null && frameCounter % 4 < 2) {
            g.setClip(slideOffsetX, slideY + half - 2 - bottomFill, 128, bottomFill);
            textRenderer.setFont(0);

            if (leftAligned || fadeStep == -1) {
                textRenderer.drawString(g, footer, subX, slideY + (slideX - bottomFill) / 2 - 2, textAlign);
            } else {
                textRenderer.drawString(g, footer, subX / 2, slideY + half - 2 - bottomFill / 2, 3);
            }
        }

        // The clip is widened back to 128 by 149 before the icons, which may sit outside the
        // band's middle.
        g.setClip(0, 0, 128, 149);

        if (fadeStep != -1) {
            // The side icon's x follows slideAlpha, so on the left it moves from -64 to 0 as the
            // INSTANT ramp runs. On the right it is mirrored from 128.
            sprites[iconIndex].drawFrame(g, 0, leftAligned ? slideAlpha : 128 - slideAlpha, slideY + menuHeight / 2 - 2, 0, 0, 0);
        }

        // Bonus icons appear only while the screen is waiting, not during the motions.
        if (bonusIcon != -1 && phase == PHASE_WAITING) {
            if (bonusIcon == 1000) {
                sprites[14].drawFrame(g, 0, itemOffset / 2, slideY, 0, 0, 0);
            } else {
                sprites[12].drawFrame(g, bonusIcon, itemOffset / 2, slideY, 0, 0, 0);
            }
        }
    }

    /**
     * Closing sets menuState to -1, so isMenuActive turns false and paintOverlays goes back to its
     * cursor layering.
     */
    private static void endTransition() {
        menuState = -1;
        resetInputState(0);
    }

    private static boolean isMenuActive() {
        return menuState != -1;
    }

    private static void addOverlay(SpriteObject obj) {
        addOverlayAt(obj, 0);
    }

    /**
     * Insertion sort by priority, stored in obj.extra. The scan stops at the first equal or lower
     * priority, so equal priorities keep arrival order. Example: priorities [0, 10, 60] and a new
     * 50 moves 60 to slot 3 and puts the object in slot 2.
     */
    private static void addOverlayAt(SpriteObject obj, int priority) {
        if (effectCount == MAX_OVERLAYS) {
            System.out.println("Too many overlays!");
            return;
        }

        obj.extra = priority;
        int insertAt = effectCount;
        while (insertAt > 0 && effects[insertAt - 1].extra > priority) {
            insertAt--;
        }

        for (int i = effectCount; i > insertAt; i--) {
            effects[i] = effects[i - 1];
        }
        effects[insertAt] = obj;
        effectCount++;
    }

    /**
     * activateOverlay and deactivateOverlay only change activeSpriteCount when the flag actually
     * flips, so repeated calls do not miscount.
     */
    private static void activateOverlay(SpriteObject obj) {
        if (!obj.active) {
            obj.active = true;
            activeSpriteCount++;
        }
    }

    public static void deactivateOverlay(SpriteObject obj) {
        if (obj.active) {
            obj.active = false;
            activeSpriteCount--;
        }
    }

    /**
     * Objects with type 0 count as dead and are dropped, along with their share of
     * activeSpriteCount. Every other object gets one update call per pass.
     */
    private static void removeDeadOverlays() {
        int deadCount = 0;
        for (int i = 0; i < effectCount; i++) {
            SpriteObject obj = effects[i];
            if (obj.type == 0) {
                if (obj.active) {
                    activeSpriteCount--;
                }
                effects[i] = null;
                deadCount++;
            } else {
                obj.update();
            }
        }

        // compact the array (remove nulls)
        if (deadCount > 0) {
            // Each null slot is filled from the next non-null slot after it, found by j, so
            // survivors keep their relative order and the priority sort holds. Example: [A, null,
            // null, B] becomes [A, B] and effectCount drops by 2.
            int j = 0;
            for (int i = 0; i < effectCount; i++) {
                if (effects[i] != null) {
                    continue;
                }
                if (j <= i) {
                    j = i + 1;
                }
                while (j < effectCount && effects[j] == null) {
                    j++;
                }
                if (j == effectCount) {
                    break;
                }
                effects[i] = effects[j];
                effects[j] = null;
            }
            effectCount -= deadCount;
        }
    }

    /**
     * Relies on effects being sorted by extra, so the first loop stops at the first overlay above
     * the ceiling.
     */
    private static void paintOverlays(Graphics g) {
        if (boardDirty && !paused && !isMenuActive()) {
            // paint objects with priority <= 50
            int i = 0;
            while (i < effectCount && effects[i].extra <= OVERLAY_GAME_CEILING) {
                effects[i].paint(g);
                i++;
            }
            // cursor is drawn between layers
            drawCursor(g);
            // paint remaining objects
            while (i < effectCount) {
                effects[i].paint(g);
                i++;
            }
        } else {
            // otherwise just paint everything in order
            for (int i = 0; i < effectCount; i++) {
                effects[i].paint(g);
            }
        }
    }

    /**
     * Empties the list and resets both active counters without calling deactivateOverlay on each
     * object.
     */
    private static void clearOverlays() {
        for (int i = 0; i < effectCount; i++) {
            effects[i] = null;
        }
        activeSpriteCount = 0;
        activeOverlays    = 0;
        effectCount       = 0;
    }

// ========================================================================
    // SERIALIZATION HELPERS
    // ========================================================================

    /** Writes a 32-bit little-endian integer into a byte array. */
    private static int writeInt(byte[] dst, int pos, int value) {
        // Little-endian order. Example: 300 (0x12C) is written as 0x2C, 0x01, 0x00, 0x00. The
        // returned position is always pos + 4.
        dst[pos++] = (byte)( value         & 0xFF);
        dst[pos++] = (byte)((value >>> 8)  & 0xFF);
        dst[pos++] = (byte)((value >>> 16) & 0xFF);
        dst[pos++] = (byte)((value >>> 24) & 0xFF);
        return pos;
    }

    /** Reads a 32-bit little-endian integer from a byte array. */
    private static int readInt(byte[] src, int pos) {
        // Masking each byte with 0xFF stops sign extension, so a byte 0xFF adds 255, not -1. The
        // caller advances its own position by 4, since only the value is returned.
        return  (src[pos++] & 0xFF)
                | ((src[pos++] & 0xFF) <<  8)
                | ((src[pos++] & 0xFF) << 16)
                | ((src[pos]   & 0xFF) << 24);
    }

    /**
     * Saves or loads the entire game state to RMS.
     *
     * @param save  {@code true} = write current state; {@code false} = read back.
     */
    private static void persistState(boolean save) {
        RecordStore    store      = null;
        RecordEnumeration recEnum = null;

        try {
            System.out.println("Try to open...");
            // The second argument creates the store if it does not yet exist, so saving works on
            // first run.
            store   = RecordStore.openRecordStore(recordStoreName, true);

            System.out.println("Enumerate records...");
            recEnum = store.enumerateRecords(null, null, false);

            if (save) {
                // ---- SAVE ----
                System.out.println("#" + frameCounter + " SAVE");
                byte[] data = new byte[recordSize];
                int pos = 0;

                pos = writeInt(data, pos, coinsCollected);
                pos = writeInt(data, pos, itemCount);
                pos = writeInt(data, pos, bestGroups);
                pos = writeInt(data, pos, bestRoundEver);
                pos = writeInt(data, pos, bestScoreRound);
                pos = writeInt(data, pos, bestScore);
                // thresholdIndex, the hint values, cellCount2, fromTile and the trailing masks are
                // saved as single bytes, so only their low 8 bits survive.
                data[pos++] = (byte) thresholdIndex;
                pos = writeInt(data, pos, bestTime);
                pos = writeInt(data, pos, bestPercent);
                data[pos++] = hintA;
                data[pos++] = hintB;
                data[pos++] = hintC;

                // packed boolean flags + difficulty in bits 2-3
                byte flags = 0;
                if (firstPass)     flags |= 1;
                if (musicOn2)      flags |= 2;
                // Example: musicOn2 set with difficulty 2 and the other flags clear packs as 2 |
                // (2 << 2) = 0x0A. Loading gives (0x0A >> 2) & 3 = 2.
                flags |= (difficulty & 0x3) << 2;
                if (hintsShown)    flags |= 0x10;
                if (hintsEnabled)  flags |= 0x20;
                data[pos++] = flags;

                pos = writeInt(data, pos, savedCoinsC);
                pos = writeInt(data, pos, savedCoinsD);
                data[pos++] = fillMode;

                for (int i = 0; i < 6; i++) {
                    pos = writeInt(data, pos, highScores[i]);
                }

                pos = writeInt(data, pos, eventCount);
                pos = writeInt(data, pos, deathCount);
                pos = writeInt(data, pos, gemCountF);
                pos = writeInt(data, pos, bestChain);
                pos = writeInt(data, pos, savedUndoL);
                pos = writeInt(data, pos, fourCount);
                pos = writeInt(data, pos, comboCount2);
                pos = writeInt(data, pos, score);
                data[pos++] = (byte) cellCount2;
                data[pos++] = (byte) fromTile;

                // cell data — packed nibbles (done in low, stars in high)
                for (int j = 0; j < 60; j++) {
                    // Example: done 1 and stars 3 pack into 0x31. On load, & 0xF gives 1 and >> 4
                    // gives 3.
                    data[pos++] = (byte)(cellDone[j] + (cellStars[j] << 4));
                }

                for (int i = 0; i < 4; i++) {
                    data[pos++] = levelDone[i];
                }

                for (int i = 0; i < 12; i++) {
                    data[pos++] = extraBytes[i];
                }

                data[pos++] = (byte) achievedBits;
                data[pos++] = (byte) flagsA;
                data[pos++] = (byte) flagsB;
                data[pos++] = (byte) earnedMask;
                data[pos]   = (byte) extraState;

                // write to store
                if (recEnum.hasNextElement()) {
                    store.setRecord(recEnum.nextRecordId(), data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }

                System.out.println("#" + frameCounter + " SAVE OK");

            } else {
                // ---- LOAD ----
                resetGameState();
                loadedOk = true;

                if (recEnum.hasNextElement()) {
                    // Cleared during parsing, so an exception partway through leaves loadedOk
                    // false while the fields read so far are kept.
                    loadedOk = false;
                    System.out.println("#" + frameCounter + " LOAD");
                    byte[] data = store.getRecord(recEnum.nextRecordId());
                    int p = 0;

                    // read in exact order written above
                    coinsCollected  = readInt(data, p); p += 4;
                    itemCount     = readInt(data, p); p += 4;
                    bestGroups      = readInt(data, p); p += 4;
                    bestRoundEver   = readInt(data, p); p += 4;
                    bestScoreRound  = readInt(data, p); p += 4;
                    bestScore      = readInt(data, p); p += 4;
                    thresholdIndex = data[p++];
                    bestTime       = readInt(data, p); p += 4;
                    bestPercent    = readInt(data, p); p += 4;
                    hintA          = data[p++];
                    hintB          = data[p++];
                    hintC          = data[p++];

                    byte flags = data[p++];
                    firstPass     = (flags & 0x01) != 0;
                    musicOn2      = (flags & 0x02) != 0;
                    difficulty    = (flags >> 2) & 0x3;
                    hintsShown    = (flags & 0x10) != 0;
                    hintsEnabled  = (flags & 0x20) != 0;

                    savedCoinsC   = readInt(data, p); p += 4;
                    savedCoinsD   = readInt(data, p); p += 4;
                    fillMode      = data[p++];

                    for (int i = 0; i < 6; i++) {
                        highScores[i] = readInt(data, p); p += 4;
                    }

                    eventCount    = readInt(data, p); p += 4;
                    deathCount    = readInt(data, p); p += 4;
                    gemCountF     = readInt(data, p); p += 4;
                    bestChain     = readInt(data, p); p += 4;
                    savedUndoL    = readInt(data, p); p += 4;
                    fourCount     = readInt(data, p); p += 4;
                    comboCount2   = readInt(data, p); p += 4;
                    score         = readInt(data, p); p += 4;
                    cellCount2    = data[p++];
                    fromTile      = data[p++];

                    for (int j = 0; j < 60; j++) {
                        cellDone[j]  = (byte)(data[p] & 0xF);
                        cellStars[j] = (byte)(data[p++] >> 4);
                    }

                    for (int i = 0; i < 4; i++) {
                        levelDone[i] = data[p++];
                    }

                    for (int i = 0; i < 12; i++) {
                        extraBytes[i] = data[p++];
                    }

                    achievedBits = data[p++];
                    flagsA       = data[p++];
                    flagsB       = data[p++];
                    earnedMask   = data[p++];
                    extraState   = data[p];

                    loadedOk = true;
                    System.out.println("#" + frameCounter + " LOAD OK");
                }
            }

            // Reached only when no exception occurred. The store is closed separately below, so it
            // closes even after a failure.
            recEnum.destroy();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // close store
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        System.gc();
    }

}
