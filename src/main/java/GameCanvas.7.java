/*
 * Draws the puzzle board screen on a 176-pixel-wide canvas. Board state lives in static 56-element
 * arrays indexed col + row * 8, of which BD_GRID_W by BD_GRID_H cells of 22 pixels are shown.
 * layoutBoard paints the frame into the back buffer through screenGraphics, and drawChangedCells
 * bakes settled pieces into it. drawBossBar then blits the back buffer to the real Graphics, and
 * drawBoard paints moving, animated and swapping pieces live on top. A nonzero dirtyFlags forces a
 * full relayout and HUD repaint; it must be cleared only after the HUD has read it, or the HUD
 * stays half drawn.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
  extends Canvas
  implements Runnable
{
  /**
   * Distances from the right edge at which drawCursor places its five indicators; for example
   * index 0 lands at x = 176 - 53 = 123.
   */
  public static final int[] CURSOR_OFFSETS = { 53, 42, 27, 15, 6 };
  public static int[] PROGRESS_BAR_CUR = new int[8];
  public static int[] PROGRESS_BAR_TARGET = new int[8];
  public static final int[] PROGRESS_BAR_DARK_COLORS = { 6167730, 11430655, 6167730 };
  /**
   * One colour per pixel row of the three-row progress bar fill, in top-to-bottom order; the LIGHT
   * and FLASH arrays below follow the same row order.
   */
  public static final int[] PROGRESS_BAR_FILL_COLORS = { 4049562, 10740421, 4049562 };
  public static final int[] PROGRESS_BAR_LIGHT_COLORS = { 16376799, 16179155, 16179155 };
  public static final int[] PROGRESS_BAR_FLASH_COLORS = { 6205980, 11468650, 6205980 };
  public static int lastInput = -1;
  public static Image backBuffer;
  public static Graphics screenGraphics;
  public static int frameCounter;
  public static int[] title = { 0, 1, 2, 3, 4, 5, 74, 29, 6, 7, 70, 64 };
  public static int[] opt = { 3, 13, 16, 15, 14, 63, 64 };
  public static int[] modeMenu = { 4, 17, 18, 19, 20, 21, 63, 64 };
  public static int[] moreMenu = { 5, 22, 24, 26, 36, 63, 64 };
  public static int[] io = { 70, 30, 5, 29, 31, 32, 0, 7, 63, 64 };
  public static int[] hihuadd = { 70, 75, 76, 63, 64 };
  public static int[] hi2 = { 36, 37, 38, 39, 40, 41, 42, 63, 64 };
  public static int[] hi3 = { 36, 37, 38, 39, 40, 41, 42, 70, 64 };
  public static int[] help = { 49, 50, 51, 63, 64 };
  public static int[] hi6 = { 46, 47, 48, 63, 64 };
  public static int[] hi7 = { 33, 34, 35, 63, 64 };
  public static int[] hi8 = { 52, 53, 54, 63, 64 };
  public static int[] currentMenu;
  public static int[] hi9 = new int[8];
  public static int[] hi10 = new int[8];
  public static int ff;
  public static boolean isTimedMode;
  public static int fz;
  public static int attackPower;
  public static int auxValue;
  public static int auxCount;
  /**
   * Resting pixel offset of each column and row from the board origin; a piece is settled when its
   * cellOffsetX/Y equal these.
   */
  public static int[] columnOffsets = new int[10];
  public static int[] rowOffsets = new int[9];
  public static int BD_GRID_W = 8;
  public static int BD_GRID_H = 7;
  /**
   * Low byte is the piece type (0-5 normal, 128-133 alternate frame, 21 cycling). Bit 0x8000 marks
   * an empty cell and bit 0x1000 adds an animated overlay. The whole value 26 is a marker cell
   * whose cellData (0-4) picks a sprites[25] frame.
   */
  public static int[] cellTypes = new int[56];
  public static int[] cellData = new int[56];
  /**
   * Chooses the cell background frame in drawCellBackground: positive gives frame 0, zero gives
   * frame 4, negative keeps frame 11.
   */
  public static byte[] cardLocked = new byte[56];
  /**
   * Type last baked into the back buffer for each cell; -1 forces drawChangedCells to treat the
   * cell as stale.
   */
  public static int[] drawnCellTypes = new int[56];
  /**
   * 1 means the piece is baked into the back buffer; 2 means only the background is there and
   * drawBoard must paint the piece live each frame.
   */
  public static int[] cellStates = new int[56];
  /**
   * Current pixel offset of each cell's piece, which differs from columnOffsets/rowOffsets while
   * the piece is moving.
   */
  public static int[] cellOffsetX = new int[56];
  public static int[] cellOffsetY = new int[56];
  public static int cursorCol2;
  public static int cursorRow;
  public static int[] matchCounts = new int[5];
  public static int[] matchKinds = new int[5];
  /**
   * Score needed for each level, read at levelIndex + 1 as the next target in the mode 8 HUD.
   */
  public static int[] scoreThresholds = { 0, 10, 25, 50, 100, 250, 500, 750, 1000, 1500, 2500, 3000, 5000, 7500, 10000, 99999 };
  /**
   * Top-left of the board on screen, recomputed by layoutBoard on every dirty frame.
   */
  public static int BD_ORIGIN_X;
  public static int BD_ORIGIN_Y;
  /**
   * Number of levelTypes entries a type 21 piece cycles through; it must stay between 1 and the
   * length of levelTypes (6).
   */
  public static int cycleLength = 6;
  public static int currentScreen;
  public static int gameMode;
  public static int selectedCellIndex;
  public static int displayScore;
  public static int lastSelectedRow;
  public static int bestScore;
  public static int hintCellX;
  public static int shownMoves;
  public static int boardCellCount;
  public static int bonusIndex;
  public static int animStep;
  public static int hintRow;
  public static int animTicks;
  public static boolean boardDone;
  /**
   * Swap animation counter; only its low three bits shape the slide offset in drawBoard, and a
   * value of 0 or less disables the swap drawing.
   */
  public static int wait = 0;
  public static int swapSource;
  public static int swapTarget;
  public static boolean swapHorizontal = false;
  public static int energy;
  public static int maxEnergy = 1;
  public static int lastDrawnSeconds;
  public static int BD_BLINK_BASE;
  public static int BD_BLINK_OPT;
  public static boolean paused2 = false;
  public static int cursorX;
  public static int cursorY;
  /**
   * Frames left for the cursor to ease into its cell; 0 makes drawCursor2 jump straight there.
   */
  public static int isTouch = 0;
  /**
   * Both bar values are per-mille (0-1000); barPosition steps towards barTargetValue by 10 per
   * frame.
   */
  public static int barPosition;
  public static int barTargetValue;
  public static int[] levelTypes = new int[6];
  public static int[] partyDefense = new int[6];
  public static int bestScoreSnapshot = 0;
  public static int levelIndex = 0;
  public static int[][] boardHistory = new int[16][56];
  public static int remainingTasks;
  public static int completedTasks;
  public static int bestRoundLength = -1;
  public static Sprite boardBackground;
  public static boolean drawBoardFlag;
  public static int lastDrawnCount;
  /**
   * Nonzero forces full repaints of layout and HUD on the next frame; each frame path resets it to
   * 0.
   */
  public static int dirtyFlags;
  public static Sprite smallFont;
  public static Sprite numberRenderer;
  public static Sprite[] sprites;
  public static Sprite cursorSprite;
  public static Sprite tileSprite;

  /**
   * Paints each cell's outline and background into the back buffer. Marker cells (type 26 with
   * cellData 0-4) get their marker sprite, while empty cells on screen 35 are skipped entirely so
   * whatever is beneath shows.
   */
  private static void drawGridCells() {
    int row = 0;
    int y = BD_ORIGIN_Y;
    while (row < BD_GRID_H) {
      int col = 0;
      int x = BD_ORIGIN_X;
      while (col < BD_GRID_W) {
        int cell = col + row * 8;
        if (cellTypes[cell] == 26) {
          if ((cellData[cell] >= 0) && (cellData[cell] < 5)) {
            drawCellBackground(screenGraphics, cell, x, y);
            sprites[25].drawFrame(screenGraphics, cellData[cell], x + 11, y + 11, 0, 0, 0);
          }
        } else if ((currentScreen != 35) || ((cellTypes[cell] & 0x8000) == 0)) {
          screenGraphics.setColor(-9211021);
          screenGraphics.drawRect(x, y, 22, 22);
          drawCellBackground(screenGraphics, cell, x, y);
        }
        col++;
        x += 22;
      }
      row++;
      y += 22;
    }
  }

  /**
   * With an 8x7 grid the origin is (88 - 88, 109 - 77) = (0, 32), centring the board on point (88,
   * 109). A mode-specific backdrop sprite sits at the top and two separator lines are drawn at y
   * 31 and 186.
   */
  private static void layoutBoard() {
    BD_ORIGIN_X = 88 - BD_GRID_W * 22 / 2;
    BD_ORIGIN_Y = 109 - BD_GRID_H * 22 / 2;
    drawBackground(0, false);
    int backgroundX = 64;
    switch (gameMode) {
    case 0:
      backgroundX = 60;
      break;
    case 1:
      backgroundX = isTimedMode ? 88 : 99;
      break;
    case 2:
      backgroundX = 72;
      break;
    case 3:
      backgroundX = 68;
      break;
    case 4:
      backgroundX = 68;
      break;
    case 5:
      backgroundX = 64;
      break;
    case 8:
      backgroundX = 104;
      // Mode 8 keeps the board below the taller header, so the origin is never above y 44.
      if (BD_ORIGIN_Y < 44) {
        BD_ORIGIN_Y = 44;
      }
      break;
    default:
      break;
    }
    sprites[2].drawFrame(screenGraphics, 0, backgroundX, 0, 0, 0, 0);
    screenGraphics.setColor(-601386);
    screenGraphics.drawLine(0, 31, 176, 31);
    screenGraphics.drawLine(0, 186, 176, 186);
    // In mode 5 a full board image, when present, shows through the empty cells: those skip their
    // frame-11 tile, and three outline rectangles frame the image.
    if (gameMode == 5) {
      if (boardBackground != null) {
        int width = BD_GRID_W * 22;
        int height = BD_GRID_H * 22;
        boardBackground.drawFrame(screenGraphics, 0, 88 - width / 2, 109 - height / 2, 0, 0, 0);
        screenGraphics.setColor(10371440);
        screenGraphics.drawRect(BD_ORIGIN_X - 1, BD_ORIGIN_Y - 1, width + 1, height + 1);
        screenGraphics.drawRect(BD_ORIGIN_X - 2, BD_ORIGIN_Y - 2, width + 3, height + 3);
        screenGraphics.setColor(16777215);
        screenGraphics.drawRect(BD_ORIGIN_X - 3, BD_ORIGIN_Y - 3, width + 5, height + 5);
      }
      int row = 0;
      int y = BD_ORIGIN_Y;
      while (row < BD_GRID_H) {
        int col = 0;
        int x = BD_ORIGIN_X;
        while (col < BD_GRID_W) {
          int frame = (cellTypes[col + row * 8] & 0x8000) != 0 ? 11 : 0;
          if (boardBackground == null || frame != 11) {
            sprites[27].drawFrame(screenGraphics, frame, x, y, 0, 0, 0);
          }
          col++;
          x += 22;
        }
        row++;
        y += 22;
      }
    } else {
      drawGridCells();
    }
  }

  /**
   * Syncs the back buffer with piece movement. A settled, unchanged cell in state 2 gets its piece
   * stamped in and moves to state 1. A moved or changed cell in state 1 has its background
   * repainted and drops to state 2, so drawBoard paints it live until it settles.
   */
  private static void drawChangedCells(Graphics g) {
    int row = 0;
    int rowStart = 0;
    while (row < BD_GRID_H) {
      int col = 0;
      int cell = rowStart;
      while (col < BD_GRID_W) {
        if ((cellOffsetX[cell] == columnOffsets[col]) && (cellOffsetY[cell] == rowOffsets[row]) && (drawnCellTypes[cell] == cellTypes[cell])) {
          if (cellStates[cell] == 2) {
            int x = BD_ORIGIN_X + columnOffsets[col] + 11;
            int y = BD_ORIGIN_Y + rowOffsets[row] + 11;
            if ((cellTypes[cell] == 26) && (cellData[cell] >= 0) && (cellData[cell] < 5)) {
              sprites[25].drawFrame(screenGraphics, cellData[cell], x, y, 0, 0, 0);
            }
            // The selected cell stays in state 2 so it keeps being drawn live by drawBoard instead
            // of frozen in the back buffer.
            if (cell != selectedCellIndex) {
              drawBar(g, cellTypes[cell], x, y, false);
              cellStates[cell] = 1;
            }
          }
        } else if ((cellStates[cell] == 1) && (cellTypes[cell] != 26)) {
          drawCellBackground(g, cell, BD_ORIGIN_X + columnOffsets[col], BD_ORIGIN_Y + rowOffsets[row]);
          cellStates[cell] = 2;
        }
        col++;
        cell++;
      }
      row++;
      rowStart += 8;
    }
  }

  /**
   * Frame path for screen 17: like the default path of drawBossBar but without HUD drawing, and it
   * always sets drawBoardFlag.
   */
  private static void drawBoardScreen(Graphics g) {
    drawChangedCells(screenGraphics);
    g.drawImage(backBuffer, 0, 0, 0);
    drawBoard(g);
    drawBoardFlag = true;
    drawPause(g);
    dirtyFlags = 0;
  }

  /**
   * Dispatches the frame by currentScreen. On a dirty frame it first relays the board and sets the
   * HUD caches (matchKinds, lastSelectedRow and the other last-drawn values) to -1 so every
   * indicator repaints.
   */
  private static void drawBossBar(Graphics g) {
    if (dirtyFlags != 0) {
      layoutBoard();
      lastDrawnCount = -1;
      for (int i = 0; i < 5; i++) matchKinds[i] = -1;
    }
    if (dirtyFlags != 0) {
      lastSelectedRow = -1;
      lastDrawnSeconds = -1;
    }
    switch (currentScreen) {
    case 18:
      drawResultScreen(g);
      break;
    case 35:
      drawBoardFrame(g);
      break;
    case 17:
      drawBoardScreen(g);
      break;
    case 8:
      drawScoreScreen(g);
      break;
    case 20:
      paintTransition(g);
      break;
    case 36:
      drawSummaryScreen(g);
      break;
    case 21:
      drawShop(g);
      break;
    default:
      // Order matters: bake cells and HUD into the back buffer, clear dirtyFlags only after
      // drawHud has read it, then blit and draw live pieces over the blitted image.
      drawChangedCells(screenGraphics);
      drawHud();
      dirtyFlags = 0;
      g.drawImage(backBuffer, 0, 0, 0);
      drawBoard(g);
      switch (currentScreen) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 14:
        drawBoardFlag = true;
        break;
      default:
        drawBoardFlag = false;
      }
      drawPause(g);
      break;
    }
  }

  /**
   * Updates the HUD area of the back buffer for the current gameMode; static parts are drawn only
   * on dirty frames, counters only when their value changes.
   */
  private static void drawHud() {
    switch (gameMode) {
    case 0:
      drawCursor(screenGraphics);
      drawScore();
      // Converts energy to per-mille for the bar; maxEnergy must be nonzero, e.g. 3 of 4 gives
      // 750.
      barTargetValue = energy * 1000 / maxEnergy;
      drawProgressBar2(screenGraphics);
      break;
    case 1:
      if (dirtyFlags != 0) {
        smallFont.setColor(10);
        if (isTimedMode) {
          smallFont.drawString(screenGraphics, new StringBuffer().append(getText2(105)).append("$").append(bestScore).toString(), 1, 31, 36);
        } else {
          smallFont.drawString(screenGraphics, new StringBuffer().append(getText2(106)).append("$").append(bestScoreSnapshot).toString(), 1, 31, 36);
        }
      }
      // Clamping keeps the bar target at or below 1000.
      if (energy > maxEnergy) energy = maxEnergy;
      barTargetValue = energy * 1000 / maxEnergy;
      drawProgressBar2(screenGraphics);
      drawScore();
      break;
    case 2: {
      smallFont.setColor(10);
      if (dirtyFlags != 0) smallFont.drawString(screenGraphics, getText2(110), 175, 31, 40);
      // On a dirty frame animTicks is raised to 0 so one animation frame paints the cleared area.
      if (dirtyFlags != 0 && animTicks < 0) animTicks = 0;
      boolean bool = false;
      if (animTicks >= 0) {
        bool = true;
        drawClipRegion(150, 0, 26, 22);
        // animTicks counts down, so frames play forward: with 4 frames, animTicks 3 shows frame 0
        // and 0 shows frame 3.
        sprites[27].drawAnimFrame(screenGraphics, 1, sprites[27].getFrameCount(1) - 1 - animTicks, 152, 0, 0, 0, 0);
        animTicks--;
      }
      // shownMoves catches up to hintCellX one step per finished animation: each step restarts
      // animTicks, so with a 4-frame animation the counter advances every 4 frames.
      if (shownMoves != hintCellX || bool) {
        if (shownMoves < hintCellX && animTicks == -1) {
          shownMoves++;
          animTicks = sprites[27].getFrameCount(1) - 1;
        }
        numberRenderer.drawString(screenGraphics, Integer.toString(boardCellCount - shownMoves), 163, 11, 3);
      }
      barTargetValue = energy * 1000 / maxEnergy;
      drawProgressBar2(screenGraphics);
      drawScore();
      break;
    }
    case 3:
      smallFont.setColor(10);
      if (dirtyFlags != 0 && animTicks < 0) animTicks = 0;
      // Here the piece sprite animation is drawn with animTicks as the frame index, so it plays in
      // reverse over a fixed backdrop frame.
      if (animTicks >= 0) {
        sprites[27].drawFrame(screenGraphics, 0, 152, 0, 0, 0, 0);
        sprites[31 + bonusIndex].drawAnimFrame(screenGraphics, 1, animTicks, 163, 11, 0, 0, 0);
        animTicks--;
      }
      if (hintRow != partyDefense[bonusIndex] || dirtyFlags != 0) {
        // hintRow climbs by one on every even frame until it reaches partyDefense[bonusIndex] or
        // animStep, restarting the animation only when idle.
        if (hintRow < partyDefense[bonusIndex] && hintRow < animStep && frameCounter % 2 == 0) {
          hintRow++;
          if (animTicks == -1) animTicks = sprites[31 + bonusIndex].getFrameCount(1) - 1;
        }
        drawClipRegion(140, 22, 35, 9);
        smallFont.drawString(screenGraphics, new StringBuffer().append(hintRow).append("/").append(animStep).toString(), 175, 31, 40);
      }
      barTargetValue = energy * 1000 / maxEnergy;
      drawProgressBar2(screenGraphics);
      drawScore();
      break;
    case 4:
      if (dirtyFlags != 0) {
        drawHistoryBar(screenGraphics);
      }
      break;
    case 5:
      // The best round time is drawn only on dirty frames, placed to the right of the icon's frame
      // width; the task counter below is cleared and redrawn every frame.
      if (dirtyFlags != 0 && !isTimedMode) {
        sprites[10].setColor(0);
        sprites[10].drawFrame(screenGraphics, 1, 18, 10, 0, 0, 0);
        smallFont.setColor(2);
        smallFont.drawString(screenGraphics, formatTime(bestRoundLength, false), 14 + sprites[10].frameWidths[0], 10, 6);
      }
      drawClipRegion(132, 20, 44, 11);
      smallFont.setColor(10);
      smallFont.drawString(screenGraphics, new StringBuffer().append(completedTasks).append("/").append(remainingTasks + completedTasks).toString(), 174, 26, 10);
      drawFade(screenGraphics);
      break;
    case 8:
      // lastSelectedRow caches the shown score here, so text is redrawn only when displayScore
      // changes or a dirty frame resets the cache to -1.
      if (lastSelectedRow != displayScore) {
        lastSelectedRow = displayScore;
        drawClipRegion(0, 0, 104, 32);
        smallFont.setColor(10);
        // At levelIndex 14 the next entry would be the 99999 end value, so only the score is
        // shown; otherwise e.g. levelIndex 2 shows "score/50".
        if (levelIndex == scoreThresholds.length - 2) {
          smallFont.drawString(screenGraphics, Integer.toString(displayScore), 1, 19, 36);
        } else {
          smallFont.drawString(screenGraphics, new StringBuffer().append(displayScore).append("/").append(scoreThresholds[(levelIndex + 1)]).toString(), 1, 19, 36);
        }
        smallFont.drawString(screenGraphics, new StringBuffer().append(getText2(103)).append(getText2(243 + levelIndex)).toString(), 1, 26, 6);
      }
      drawProgressBar(screenGraphics);
    }
  }

  /**
   * Draws the piece of a cell value centred at the given point; the flag selects the looping
   * animation (frameCounter % 12) used for the cursor cell.
   */
  private static void drawBar(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, boolean paramBoolean)
  {
    if (paramInt1 == 26) return;
    // bit 0x8000 marks an empty cell
    if ((paramInt1 & 0x8000) != 0) {
      return;
    }
    int tt = paramInt1 & 0xff;
    // On screen 14 the BD_BLINK_BASE type shows as BD_BLINK_OPT on two of every four frames.
    if ((currentScreen == 14) && (tt == BD_BLINK_BASE) && (frameCounter % 4 < 2)) {
      tt = BD_BLINK_OPT;
    }
    // Type 21 steps through levelTypes every four frames: frameCounter 25 with cycleLength 6 gives
    // index 25 / 4 % 6 = 0.
    if (tt == 21) tt = levelTypes[(frameCounter / 4 % cycleLength)];
    if ((tt >= 0) && (tt < 6))
    {
      if (paramBoolean)
      {
        sprites[(31 + tt)].drawAnimFrame(paramGraphics, 1, frameCounter % 12, paramInt2, paramInt3, 0, 0, 0);
        return;
      }
      sprites[(31 + tt)].drawFrame(paramGraphics, 0, paramInt2, paramInt3, 0, 0, 0);
      return;
    }
    // Types outside 0-5 and 128-133 draw a filled square with the number printed, except 25, which
    // draws nothing.
    if ((tt < 128) || (tt >= 134))
    {
      if (tt != 25)
      {
        paramGraphics.setColor(16711680);
        paramGraphics.fillRect(paramInt2 - 11, paramInt3 - 11, 22, 22);
        smallFont.drawString(paramGraphics, new StringBuffer().append("").append(tt).toString(), paramInt2, paramInt3, 3);
      }
      return;
    }
    // Types 128-133 reuse the same six sprites as 0-5 but show frame 1.
    tt -= 128;
    sprites[(31 + tt)].drawFrame(paramGraphics, 1, paramInt2, paramInt3, 0, 0, 0);
  }

  /**
   * Draws the looping decoration over a piece: a 14-frame effect for types 0-5 with bit 0x1000, a
   * 6-frame effect shifted 4 pixels up-left for types 128-133.
   */
  private static void drawCellOverlay(Graphics g, int v, int x, int y) {
    if (v == 26) return;
    if ((v & 0x8000) != 0) {
      return;
    }

    int type = v & 0xFF;
    if ((type >= 0) && type < 6) {
      if ((v & 0x1000) != 0) {
        sprites[24].drawAnimFrame(g, 0, frameCounter % 14, x, y, 0, 0, 0);
      }
    } else if ((type >= 128) && (type < 134)) {
      tileSprite.drawAnimFrame(g, 2, frameCounter % 6, x - 4, y - 4, 0, 0, 0);
    }
  }

  private static void drawCellBackground(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3)
  {
    int i = 11;
    // Marker cells with a valid cellData always use frame 11; other cells pick their frame from
    // cardLocked.
    if ((cellTypes[paramInt1] != 26) || (cellData[paramInt1] < 0) || (cellData[paramInt1] >= 5)) {
      if (cardLocked[paramInt1] > 0) {
        i = 0;
      } else if (cardLocked[paramInt1] == 0) {
        i = 4;
      }
    }
    sprites[27].drawFrame(paramGraphics, i, paramInt2, paramInt3, 0, 0, 0);
  }

  /**
   * Paints moving, animated and cursor pieces directly on screen, clipped to the board, then any
   * swap in progress; overlays are drawn for every cell each frame.
   */
  private static void drawBoard(Graphics g) {
    if (paused2) return;
    g.setClip(BD_ORIGIN_X, BD_ORIGIN_Y, BD_GRID_W * 22, BD_GRID_H * 22);
    int focusIdx = cursorCol2 + cursorRow * 8;
    int rowStart = 0;
    for (int y = 0; y < BD_GRID_H; y++) {
      int i = rowStart;
      for (int x = 0; x < BD_GRID_W; x++) {
        int offX = BD_ORIGIN_X + cellOffsetX[i] + 11;
        int offY = BD_ORIGIN_Y + cellOffsetY[i] + 11;
        int redraw = 0;
        boolean reset = cellTypes[i] == 21;

        // Type 21 cells change look every frame. Clearing the drawn type makes drawChangedCells
        // treat them as stale, so they are drawn live here and never stamped into screenGraphics.
        // A blinking cell is cleared the same way on the frames it shows BD_BLINK_OPT.
        if (cellTypes[i] == 21) drawnCellTypes[i] = -1;
        if ((currentScreen == 14) && ((cellTypes[i] & 0xFF) == BD_BLINK_BASE) && (frameCounter % 4 < 2)) {
          drawnCellTypes[i] = -1;
          redraw = 1;
          reset = true;
        }

        // Only the cursor cell on screen 1 gets the animated piece.
        boolean isCur = (i == focusIdx) && (currentScreen == 1);
        if ((cellStates[i] == 2) || (isCur)) redraw = 1;

        if (redraw != 0) {
          drawBar(g, cellTypes[i], offX, offY, isCur);
          // Recording the drawn type lets drawChangedCells see the cell as settled and bake it;
          // cycling and blinking cells skip this so they stay live.
          if (!reset) drawnCellTypes[i] = cellTypes[i];
        }
        drawCellOverlay(g, cellTypes[i], offX, offY);
        i++;
      }
      rowStart += 8;
    }

    // two cells sliding towards each other while being swapped
    if (wait > 0) {
      // sw = (wait & 7) * 2 folded above 8: wait 1..7 gives 2, 4, 6, 8, 6, 4, 2, so the pieces
      // slide up to 8 pixels and return.
      int sw = wait & 7;
      sw <<= 1;
      if (sw > 8) sw = 16 - sw;
      int s1x = BD_ORIGIN_X + cellOffsetX[swapSource];
      int s1y = BD_ORIGIN_Y + cellOffsetY[swapSource];
      int d1x = BD_ORIGIN_X + cellOffsetX[swapTarget];
      int d1y = BD_ORIGIN_Y + cellOffsetY[swapTarget];
      // Rest-position backgrounds are repainted first to erase the pieces drawn there by the loop
      // above.
      drawCellBackground(g, swapSource, s1x, s1y);
      drawCellBackground(g, swapTarget, d1x, d1y);
      // The source piece moves by +sw and the target by -sw along the swap axis.
      if (swapHorizontal) {
        s1x += sw; d1x -= sw;
      } else {
        s1y += sw; d1y -= sw;
      }
      drawBar(g, cellTypes[swapSource], s1x + 11, s1y + 11, false);
      drawCellOverlay(g, cellTypes[swapSource], s1x + 11, s1y + 11);
      drawBar(g, cellTypes[swapTarget], d1x + 11, d1y + 11, false);
      drawCellOverlay(g, cellTypes[swapTarget], d1x + 11, d1y + 11);
    }
    // Restores the full-screen clip so later drawing is not limited to the board.
    g.setClip(0, 0, 176, 205);
  }

  /**
   * Draws five indicators in the top right, frame i when matchCounts[i] is 1 and i + 5 otherwise.
   * When boardDone they blink, each offset by one frame from the previous. A frame is drawn only
   * when it differs from the matchKinds cache.
   */
  private static void drawCursor(Graphics g) {
    for (int i = 0; i < 5; i++) {
      int type;
      if (boardDone) {
        if (((frameCounter - i) % 5 != 0) && ((frameCounter - i) % 5 != 1)) type = i;
        else type = i + 5;
      } else {
        if (matchCounts[i] == 1) type = i;
        else type = i + 5;
      }
      if (type != matchKinds[i]) {
        matchKinds[i] = type;
        int pPos = 176 - CURSOR_OFFSETS[i];
        sprites[25].drawFrame(g, type, pPos, 8, 0, 0, 0);
      }
    }
  }

  /**
   * Jumps the focus and the cursor pixel position together, cancelling any easing.
   */
  private static void setFocus(int col, int row)
  {
    cursorCol2 = col;
    cursorRow = row;
    cursorX = columnOffsets[cursorCol2] + 11;
    cursorY = rowOffsets[cursorRow] + 11;
    isTouch = 0;
  }

  /**
   * The cursor position is relative to the board origin; the cell overlay is drawn last so it sits
   * above the cursor.
   */
  private static void drawCursor2(Graphics g) {
    int adjustedX = columnOffsets[cursorCol2] + 11;
    int adjustedY = rowOffsets[cursorRow] + 11;
    int cursorDeltaX = adjustedX - cursorX;
    int cursorDeltaY = adjustedY - cursorY;
    // ease the cursor towards the focused cell
    if (isTouch > 1) {
      cursorDeltaX /= isTouch;
      cursorDeltaY /= isTouch;
    }
    cursorX += cursorDeltaX;
    cursorY += cursorDeltaY;
    if (isTouch > 0) isTouch -= 1;
    int screenX = BD_ORIGIN_X + cursorX;
    int screenY = BD_ORIGIN_Y + cursorY;
    int cellIndex = cursorCol2 + cursorRow * 8;
    if (gameMode == 5) {
      cursorSprite.drawAnimFrame(g, 0, frameCounter / 2 % 4, screenX, screenY, 0, 0, 0);
    } else if (currentScreen == 0) {
      int cellType = cellTypes[cellIndex];
      int baseType = cellType & 0xFF;
      // The piece highlight appears only once the cursor has settled on its cell, the game is not
      // paused, and the cell is not part of a running swap.
      if ((baseType >= 0) && (baseType < 6) &&
        (!paused2) && (cursorX == cursorCol2 * 22 + 11) && (cursorY == cursorRow * 22 + 11) && (
        (wait <= 0) || ((swapSource != cellIndex) && (swapTarget != cellIndex)))) {
        sprites[(31 + baseType)].drawAnimFrame(g, 2, frameCounter / 2 % 4, screenX, screenY, 0, 0, 0);
      }
      cursorSprite.drawAnimFrame(g, 0, frameCounter / 2 % 4, screenX, screenY, 0, 0, 0);
    } else if (currentScreen == 1) {
      // This cursor animation is anchored at the cell's top-left corner rather than its centre.
      cursorSprite.drawAnimFrame(g, 1, frameCounter % 4, screenX - 11, screenY - 11, 0, 0, 0);
    } else {
      cursorSprite.drawFrame(g, 10, screenX, screenY, 0, 0, 0);
    }
    drawCellOverlay(g, cellTypes[cellIndex], BD_ORIGIN_X + adjustedX, BD_ORIGIN_Y + adjustedY);
  }

  /**
   * Moves barPosition 10 per-mille per frame towards the target without overshoot (0 to 35 goes
   * 10, 20, 30, 35). It then draws the bar over x 8-167 in three rows.
   */
  private static void drawProgressBar(Graphics g) {
    if (barTargetValue > 1000)
      barTargetValue = 1000;
    if (barPosition < barTargetValue) {
      barPosition += 10;
      if (barPosition > barTargetValue)
        barPosition = barTargetValue;
    }
    if (barPosition > barTargetValue) {
      barPosition -= 10;
      if (barPosition < barTargetValue)
        barPosition = barTargetValue;
    }
    // The trough and outline are repainted only on dirty frames; the fill rows are redrawn every
    // frame.
    if (dirtyFlags != 0) {
      g.setColor(-601386);
      g.fillRect(0, 32, 176, 12);
      g.setColor(-3507337);
      g.drawLine(7, 34, 168, 34);
      g.drawLine(7, 40, 168, 40);
      g.drawLine(6, 35, 6, 39);
      g.drawLine(169, 35, 169, 39);
    }
    // Per-mille maps to 0-160 pixels: 500 gives 80, filling x 8-87, with the light colour from 88
    // to 167.
    int curFillX = barPosition * 160 / 1000;
    if (curFillX > 0) {
      for (int k = 0; k < 3; k++) {
        g.setColor(PROGRESS_BAR_FILL_COLORS[k]);
        g.drawLine(8, 36 + k, 7 + curFillX, 36 + k);
      }
    }
    if (curFillX < 160) {
      for (int k = 0; k < 3; k++) {
        g.setColor(PROGRESS_BAR_LIGHT_COLORS[k]);
        g.drawLine(8 + curFillX, 36 + k, 167, 36 + k);
      }
    }
    // While moving, the span between current and target is painted in the flash colours in either
    // direction; 500 to 700 flashes x 88-119.
    if (barPosition != barTargetValue) {
      int targetFillX = barTargetValue * 160 / 1000;
      if (targetFillX > 160) {
        targetFillX = 160;
      }
      for (int k = 0; k < 3; k++) {
        g.setColor(PROGRESS_BAR_FLASH_COLORS[k]);
        g.drawLine(8 + curFillX, 36 + k, 7 + targetFillX, 36 + k);
      }
    }
  }

}
