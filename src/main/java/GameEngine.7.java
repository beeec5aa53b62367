/*
 * Runs an 8-column by 7-row match-three board and draws its status bar (timer bar, clock and
 * score) on a 128-pixel-wide canvas. All state is static and shared: every 56-slot array is
 * indexed row-major as col + row * 8. Swaps, falls and refills change board and shift each tile's
 * pixel position, and slideTiles or easeTiles then move those positions back toward their targets
 * frame by frame. countCombos and countPossibleMoves scan the board through markMatches and
 * hasMatchAt. The status bar drawers compare each value with the last one drawn, so they repaint
 * only on change or when dirtyFlags asks for it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends Canvas implements Runnable {

	public static int[] colHeights = new int[8];
	/**
	 * One colour per pixel row of the 3-pixel-high timer bar, indexed by the loop counter in
	 * drawTimerBar; this set fills the part up to barShownValue.
	 */
	public static final int[] barColorsDone = { 4037322, 10733026, 4037322 };
	/**
	 * Colours for the part of the bar beyond the shown value.
	 */
	public static final int[] highlightColors = { 16375779, 16176095, 16176095 };
	/**
	 * Colours for the segment between the shown value and a higher target, drawn while the bar is
	 * still rising.
	 */
	public static final int[] barColorsTarget = { 6167730, 11430655, 6167730 };
	public static final int[] shadowColors = { 4049562, 10740421, 4049562 };
	public static Image backgroundImage;
	public static Graphics screenGraphics;
	public static int frameCounter;
	public static int animStep;
	public static int gameState;

	public static int[] frameSetD2 = {36, 37, 38, 39, 40, 41, 42, 70, 64};

	public static int[] aboutMenu = {49, 50, 51, 63, 64};

	public static int[] frameSetDown = {21, 44, 45, 63, 64};

	public static int cursorIndex2;
	public static byte[] itemOffsets = new byte[20];
	public static byte itemSpacing = 0;

	public static int maxWidth = 0;
	public static final String[] languageCodes = {  "en",  "fr", "es","de", "it", "pt" };
	public static Image logoImage;
	public static Image gemImage2;
	public static byte fillMode = 0;

	public static boolean dialogueActive;
	public static boolean hardMode;

	public static int comboCount;

	public static int bestCombo;

	public static int boardWidth = 8;

	public static int boardHeight = 7;

	/**
	 * Low byte holds the tile type: 0 to 5 are colours counted in colorCounts, 25 is an empty
	 * cell, 26 is a hole, and bit 128 keeps a tile out of every match scan.
	 */
	public static int[] board = new int[56];

	/**
	 * Scratch marks for one seed cell, cleared by isComboAt; markMatches sets bit 1 on every cell
	 * of a run it finds.
	 */
	public static int[] cellFlags2 = new int[56];

	/**
	 * Sum of cellFlags2 over all seeds in countCombos; a nonzero entry means the cell is already
	 * in a counted run and is not used as a seed again.
	 */
	public static int[] comboFlags = new int[56];

	/**
	 * Frames a tile waits before it starts moving; fallColumn staggers these and the two animators
	 * count them down.
	 */
	public static int[] fallDelay = new int[56];

	public static int maxCellHits;

	/**
	 * Current drawing positions in pixels. Cells are 15 pixels apart, so column 3 rests at x 45.
	 */
	public static int[] cellX = new int[56];

	public static int[] cellY = new int[56];

	public static int[] targetOffsetX = new int[56];

	public static int[] targetOffsetY = new int[56];

	public static int cursorCol;

	public static int cursorRow;

	public static int boardOffsetY;

	public static int animFrames = 6;

	public static int screenState;

	public static int stepCounter;

	public static int dropRow;

	public static int gameMode;

	public static int idleTicks2;

	public static int lastInput;

	/**
	 * When comboIndex is 0 or more, markMatches records one run per slot: its length here, its
	 * first cell index in comboPositions, and 2 (horizontal) or 4 (vertical) in comboTypes.
	 */
	public static int[] comboStarts = new int[32];

	public static int[] comboPositions = new int[32];

	public static byte[] comboTypes = new byte[32];

	/**
	 * -1 turns the recording off. countCombos sets it to 0 only for the length of its scan.
	 */
	public static int comboIndex = -1;

	public static int levelIndex;

	public static int score2;

	public static int menuTicks;

	public static int comboTotal;

	public static int comboPoints;

	public static boolean boardCleared;

	/**
	 * Hint bits from countPossibleMoves: 2 and 1 mark the left and right cells of a matching
	 * horizontal swap, 8 and 4 the upper and lower cells of a vertical one.
	 */
	public static int[] cellFlags3 = new int[56];

	public static boolean boardBusy = false;

	public static int flipPending = 0;

	/**
	 * Seconds shown by drawClock as m:ss; lastTile holds the value last drawn.
	 */
	public static int energy;

	public static int lastTile;

	// Store current bar value
	public static int barShownValue;

	// The threshold showed by the bar
	public static int barTarget;

	public static boolean warningShown = false;

	public static boolean lastWarning;

	public static int lastBarTarget;

	public static int lastBarValue;

	public static int clockX;

	public static boolean hintsEnabled = false;

	public static int spriteFrame;
	public static byte[] dataBytes;

	public static int[] colorCounts = new int[6];

	public static int[][] stringTable = new int[16][56];

	public static SpriteRenderer bigImage;

	public static int savedCoinsD = 0;

	public static int keyState;

	// redraw flags
	public static int dirtyFlag;
	/**
	 * Bit 2 forces a full repaint of the timer bar; -1 forces every part to repaint.
	 */
	public static int dirtyFlags;

	public static SpriteRenderer textRenderer;

	public static SpriteRenderer effectSheet;

	public static SpriteRenderer bigText;

	public static SpriteRenderer[] sprites;

	private static void drawTimerBar(Graphics graphics) //draws the timer bar
	{
		boolean flash = false;//for a blinking effect when time is running out

		//start flashing red when the bar is low
		if (barTarget < 142) {
			// With an odd frame count the bar flashes on frames 0 to 2 of each 6-frame cycle; a
			// cleared board or states 6 and 7 keep it lit.
			if (frameCounter % 6 < 3 || boardCleared || screenState == 7 || screenState == 6) {
				flash = true;
			}
			// The warning sound plays once each time the bar enters the low zone; warningShown
			// resets only after the target rises back to 142 or more.
			if ((!boardCleared) && (screenState != 7) && (!isSoundPlaying()) && (!warningShown)) {
				warningShown = true;
				playSound(-1);
			}
		} else warningShown = false;

		if (barTarget > 1000) barTarget = 1000;

		//bar increment/decrement
		if (barShownValue < barTarget) {
			// The shown value moves at most 10 units per call and is clamped onto the target. For
			// example, 995 rising to 1000 becomes 1005 and is then clamped to 1000.
			barShownValue += 10;
			if (barShownValue > barTarget) barShownValue = barTarget;
		}
		if (barShownValue > barTarget) {
			barShownValue -= 10;
			if (barShownValue < barTarget) barShownValue = barTarget;
		}

		// The frame fill below erases the bar, so bit 2 is set here to make the value section
		// repaint in the same call.
		if (((dirtyFlags & 2) != 0) || (flash != lastWarning))//if new board or flash boolean triggered
		{
			dirtyFlags |= 2;
			if (flash) {
				// Draw the frame background
				graphics.setColor(0xFF0000); //red
				graphics.fillRect(0, 132, 128, 11);

				// Draw the bar background
				graphics.setColor(0xFFFFFF); //white
				graphics.fillRect(15, 135, 100, 5);
			} else {
				// Draw the frame background
				graphics.setColor(0xFFFFFF);
				graphics.fillRect(0, 132, 128, 11);
			}

			sprites[28].drawFrame(graphics, 3, 16, 137, 0, 0, 0);

			// Draw the border
			graphics.setColor(0xCA7B77);

			graphics.drawLine(15, 134, 114, 134);
			graphics.drawLine(15, 140, 114, 140);
			graphics.drawLine(14, 135, 14, 139);
			graphics.drawLine(115, 135, 115, 139);

		}

		// Calculate the dimension of bar
		int i;
		// Any change since the last call also forces the value section to repaint.
		if ((lastBarValue != barShownValue) || (barTarget != lastBarTarget)) {
			dirtyFlags |= 2;
		}
		if ((dirtyFlags & 2) != 0) {
			// Draw the current value

			//The width of the bar showing current value, value ranges 0 to 1000
			int l = 98 * barShownValue / 1000;

			// l is the filled width out of 98 pixels. A value of 500 gives 49, so the line runs
			// from x 16 to x 64.
			if (l > 0) {
				for (i = 0; i < 3; i++) {
					graphics.setColor(barColorsDone[i]);
					graphics.drawLine(16, 136 + i, 15 + l, 136 + i);
				}
			}

			// Draw the remaining background
			if (l < 98) {
				for (i = 0; i < 3; i++) {
					graphics.setColor(highlightColors[i]);
					graphics.drawLine(16 + l, 136 + i, 113, 136 + i);
				}
			}

			// Draw the target value
			if (barShownValue < barTarget) {

				//The width of the bar showing target value
				int k = 98 * barTarget / 1000;
				if (k > 98) k = 98;

				// The target segment starts where the shown value ends. Shown 300 and target 600
				// give l 29 and k 58, so it covers x 45 to x 73.
				for (i = 0; i < 3; i++) {
					graphics.setColor(barColorsTarget[i]);
					graphics.drawLine(16 + l, 136 + i, 15 + k, 136 + i);
				}
			}
		}

		// update previous state
		lastBarValue = barShownValue;
		// Cached so the next call can tell whether anything changed.
		lastBarTarget = barTarget;
		lastWarning = flash;
	}

	private static void drawClock(Graphics graphics) //draw the remaining time
	{
		// Nothing is drawn unless the time has changed since the last call.
		if (energy == lastTile) {
			return;
		}
		lastTile = energy;
		// Splits the time into minutes and seconds. For 125 this draws "2", ":" and "05".
		int ty = energy / 60;
		int tn = energy % 60;
		//clears up old time number
		drawClipped(0, 15, clockX, 8);

		//draws the time number
		textRenderer.setStyle(10);
		textRenderer.drawString(graphics, Integer.toString(ty), 9, 20, 10);
		textRenderer.drawString(graphics, ":", 10, 20, 3);

		String s = "";
		if (tn < 10) s = s + "0";
		s = s + Integer.toString(tn);

		textRenderer.drawString(graphics, s, 11, 20, 6);
	}

	/**
	 * Restores the background in one rectangle by drawing sprite 1 at the origin with the clip
	 * narrowed. The old clip is then put back so later drawing is not confined to the rectangle.
	 * It always draws on screenGraphics.
	 */
	private static void drawClipped(int px, int py, int width, int height) {
		int clipX = screenGraphics.getClipX();
		int clipY = screenGraphics.getClipY();
		int clipWidth = screenGraphics.getClipWidth();
		int clipHeight = screenGraphics.getClipHeight();

		//redraw the background sprite inside the given area only
		screenGraphics.setClip(px, py, width, height);
		sprites[1].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
		screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	private static void drawScore() {
		// menuTicks holds the score last drawn. The old text is measured so that exactly its width
		// is erased before the new score is drawn.
		if (score2 == menuTicks) {
			return;
		}
		effectSheet.setStyle(0);
		// measure the previous score text to know how much to clear
		effectSheet.measureString(new StringBuffer().append("$").append(menuTicks).toString());

		drawClipped(0 + 1, 3, SpriteRenderer.measuredWidth, 8);

		effectSheet.drawString(screenGraphics, new StringBuffer().append("$").append(score2).toString(), 1, 7, 6);
		menuTicks = score2;
	}

	/**
	 * Counts every run of three or more on the board. Each cell not yet in a counted run is used
	 * as a seed for isComboAt, and the seed's run marks are added into comboFlags. While the scan
	 * runs, comboIndex is 0, so markMatches records each run. Each recorded run adds one to both
	 * comboIndex and comboTotal, so a mismatch prints a diagnostic. The recording arrays hold 32
	 * runs.
	 */
	private static void countCombos()    //mark all combos present on the board
	{
		for (int i = 0; i < 56; i++) {
			comboFlags[i] = 0;
		}

		comboTotal = 0;
		comboPoints = 0;
		comboIndex = 0;
		int cellIndex = 0;

		for (int y = 0; y < boardHeight; y++) {
			// cellIndex steps by the fixed stride of 8, not by boardWidth, to stay in line with
			// the col + row * 8 indexing.
			int x = cellIndex;

			for (int j = 0; j < boardWidth; j++) {
				if ((comboFlags[x] == 0) && isComboAt(j, y)) {
					comboTotal += idleTicks2;
					comboPoints += lastInput;

					for (int k = 0; k < 56; k++) {
						comboFlags[k] += cellFlags2[k];
					}
				}

				x++;
			}
			cellIndex += 8;
		}

		if (comboIndex != comboTotal) {
			System.out.println(new StringBuffer().append("ERROR: _combo=").append(comboTotal).
					append(" _combo_index=").
					append(comboIndex).toString());
		}

		comboIndex = -1;
	}

	/**
	 * Moves each tile a fixed offset pixels per call toward its target and snaps it there once it
	 * is closer than one step. Stepping 0 toward 15 by 6 gives 6, then 12, then 15. Returns true
	 * while any tile moved or was still waiting, and a waiting tile does not move on the frame its
	 * delay is decremented.
	 */
	private static boolean slideTiles(int offset)    //moves tiles towards their target offsets by a fixed step
	{
		boolean flag = false;
		int index = 0;
		int totalCells = 0;
		for (int y = 0; y < boardHeight; y++) {
			index = totalCells;
			for (int x = 0; x < boardWidth; x++) {
				if (fallDelay[index] > 0) {
					fallDelay[index]--;
					flag = true;
				} else {
					int pos = cellX[index];

					int off = targetOffsetX[index];

					if (pos != off) {
						if (Math.abs(pos - off) < offset) {
							cellX[index] = off;
						} else {
							flag = true;

							if (pos < off) {
								cellX[index] += offset;
							} else {
								cellX[index] -= offset;
							}
						}
					}

					pos = cellY[index];
					off = targetOffsetY[index];

					if (pos != off) {
						if (Math.abs(pos - off) < offset) {
							cellY[index] = off;
						} else {
							flag = true;
							if (pos < off)//decide whether to increment or decrement
							{
								cellY[index] += offset;
							} else {
								cellY[index] -= offset;
							}
						}
					}
				}
				//each tile in each row is inspected
				index++;
			}

			totalCells += 8;
		}

		return flag;
	}

	/**
	 * Halves the gap to the target on each call and snaps the tile once it is closer than offset.
	 * With offset 2, -45 goes to -22, -11, -5, -2, -1 and then 0. The call that snaps does not set
	 * the flag, so it can return false on a frame where a tile still moved.
	 */
	private static boolean easeTiles(int offset)    //moves tiles halfway towards their target offsets
	{
		boolean flag = false;
		int index = 0;
		int totalCells = 0;
		for (int y = 0; y < boardHeight; y++) {
			index = totalCells;

			for (int x = 0; x < boardWidth; x++) {
				if (fallDelay[index] > 0) {
					fallDelay[index]--;
					flag = true;
				} else {
					int pos = cellX[index];
					int off = targetOffsetX[index];

					if (pos != off) {
						if (Math.abs(pos - off) < offset) {
							pos = off;
						} else {
							flag = true;
						}

						cellX[index] = (pos + off) / 2;
					}

					pos = cellY[index];
					off = targetOffsetY[index];

					if (pos != off) {
						if (Math.abs(pos - off) < offset) {
							pos = off;
						} else {
							flag = true;
						}

						cellY[index] = (pos + off) / 2;
					}
				}
				index++;
			}

			totalCells += 8;
		}

		return flag;
	}

	/**
	 * Runs the state-4 fall on every column, starting from the bottom row, 6.
	 */
	private static void settleGems()  //let the tiles of every column fall into place
	{
		dropRow = 4;

		for (int c = 0; c < 8; c++)
			fallColumn(dropRow, c, 6, true);
	}

	/**
	 * Directions 1 to 4 are left, right, up and down. Returns false at the board edge or when the
	 * neighbour is a hole; the tile at col and row is not checked, and any other direction returns
	 * true without a swap. With initial set, both tiles are shifted one cell (15 pixels) back, so
	 * they are drawn where they were and then animate into their new cells.
	 */
	private static boolean swapTile(int direction, int col, int row, boolean initial) //swap the tile with its neighbour in the given direction
	{
		int t1 = col + row * 8;
		int t2 = -1;
		int temp = board[t1];


		switch (direction) {
			case 1:

				if (col == 0) {
					return false;
				}
				t2 = t1 - 1;

				if (!isMovable(board[t2])) {
					return false;
				}

				board[t1] = board[t2];
				board[t2] = temp;

				if (initial) {
					cellX[t1] -= 15;
					cellX[t2] += 15;
				}

				break;

			case 2:
				if (col == boardWidth - 1) {
					return false;
				}

				t2 = t1 + 1;
				if (!isMovable(board[t2])) {
					return false;
				}

				board[t1] = board[t2];
				board[t2] = temp;

				if (initial) {
					cellX[t1] += 15;
					cellX[t2] -= 15;
				}

				break;

			case 3:
				if (row == 0) {
					return false;
				}

				t2 = t1 - 8;
				if (!isMovable(board[t2])) {
					return false;
				}

				board[t1] = board[t2];
				board[t2] = temp;

				if (initial) {
					cellY[t1] -= 15;
					cellY[t2] += 15;
				}
				break;

			case 4:
				if (row == boardHeight - 1) {
					return false;
				}

				t2 = t1 + 8;
				if (!isMovable(board[t2])) {
					return false;
				}

				board[t1] = board[t2];
				board[t2] = temp;


				if (initial) {
					cellY[t1] += 15;
					cellY[t2] -= 15;
				}

				break;

			default:
				break;
		}

		return true;
	}

	/**
	 * Compares the whole value, while isMovable looks only at the low byte.
	 */
	private static boolean isHole(int type) //a board value of 26 marks a hole
	{
		if (type == 26) {
			return true;
		} else {
			return false;
		}
	}

	private static boolean isMovable(int type) {
		//a tile can be moved unless it is a hole
		if ((type & 255) != 26) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Keeps colorCounts equal to the number of cells whose low byte is a colour from 0 to 5.
	 * Writing 5 over 3 decrements count 3 and increments count 5; types 25 and 26 are not counted.
	 */
	private static void setCell(int cell, int type) //set a board cell and keep the per-colour counts up to date
	{
		int old = -1;
		if (((old = (board[cell] & 255)) < 6 ? true : false)) {
			colorCounts[old]--;
		}

		board[cell] = type;

		if (((old = (board[cell] & 255)) < 6 ? true : false)) {
			colorCounts[old]++;
		}
	}

	/**
	 * Scans one column upward from row top. hole tracks the lowest empty (25) cell still to fill,
	 * and hole cells (26) stay where they are and are skipped. Each tile found above an empty cell
	 * is moved down into it, and hole then climbs past any holes to the next cell to fill.
	 */
	private static void fallColumn(int state, int column, int top, boolean markFall) //manage the behaviour of the tile fall for the given column
	{
		int opacity = 1;

		// in modes 4 and 6 emptied cells are not refilled
		if (gameMode == 4 || gameMode == 6) {
			opacity = 0;
		}

		int hole = -1;

		switch (state) {
			case 4:
				for (int y = top; y >= 0; y--) {
					int tile = board[column + y * 8];

					if (!isHole(tile)) {
						if (tile == 25) //if its a space
						{
							hole = y;

							while ((y >= 0) && ((tile = board[column + y * 8]) == 25 || isHole(tile))) {
								y--;
							}
							y++;
						} else if (hole != -1) {
							board[column + hole * 8] = board[column + y * 8];
							board[column + y * 8] = 25;
							//new pos
							if (markFall) {
								// Keeps the tile drawn at its old row. Falling from row 2 to row 5
								// adds 15 * (2 - 5) = -45.
								cellY[column + hole * 8] += 15 * (y - hole);
								cellY[column + y * 8] = y * 15;
							}

							hole--;

							while ((hole >= 0) && (isHole(board[column + hole * 8])))
								hole--;

							while ((y >= 0) && ((tile = board[column + y * 8]) == 25 || isHole(tile)))
								y--;
							y++;
						}
					}
				}

				// Once the scan ends, hole is the highest row still empty. In the refill branch,
				// rows from hole up to 0 get new tiles stacked above the board. With hole 2, row 2
				// starts at y -15, row 1 at -30 and row 0 at -45.
				if ((markFall) && (hole != -1)) {
					if (opacity != 0) {
						// refill the emptied cells with new tiles dropping in from above
						for (int y = hole; y >= 0; y--) {
							int index = column + y * 8;
							if (!isHole(board[index])) {
								int type = pickCandidate(column, y);

								setCell(index, type);

								cellX[index] = (column * 15);
								cellY[index] = ((-1 - hole + y) * 15);
							}
						}

						int waitFrameIndex = 0;

						// Moving tiles get delays growing from the bottom up, so lower tiles start
						// falling first.
						for (int y = boardHeight - 1; y >= 0; y--) {
							int index = column + y * 8;

							if (cellY[index] != targetOffsetY[index]) {
								fallDelay[index] += waitFrameIndex;
								waitFrameIndex++;
							}

						}

					} else {
						board[column + hole * 8] = 25;
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Counts the run of equal types through the cell, first along its row and then along its
	 * column; the loop variable k only bounds the walk. Empty, flagged, 21 and hole cells never
	 * match. Used on trial swaps by countPossibleMoves. For example, A A [A] B in a row gives 3
	 * and returns true.
	 */
	private static boolean hasMatchAt(int newCol, int newRow)   //scan surrounding
	{
		int index = newCol + newRow * 8;
		int type = board[index] & 255;

		if ((type != 25) && ((type & 128) == 0) && (type != 21) && (!isHole(type))) {
			int count = 1;
			for (int k = newCol - 1; k >= 0; k--) {
				if (type != (board[index - 1] & 255))
					break;
				count++;

				index--;
			}
			index = newCol + newRow * 8;
			for (int k = newCol + 1; k < 8; k++) {
				if (type != (board[index + 1] & 255))
					break;

				count++;

				index++;
			}

			if (count >= 3) {
				return true;
			}

			index = newCol + newRow * 8;
			count = 1;
			for (int k = newRow - 1; k >= 0; k--) {
				if (type != (board[index - 8] & 255))
					break;
				count++;

				index -= 8;
			}
			index = newCol + newRow * 8;
			for (int k = newRow + 1; k < 7; k++) {
				if (type != (board[index + 8] & 255))
					break;
				count++;

				index += 8;
			}

			if (count >= 3) {
				return true;
			}
		} else {
			return false;
		}
		return false;
	}

	/**
	 * Clears the scratch marks and counters, then lets markMatches fill them for this seed.
	 * Returns true when at least one run was found; idleTicks2 counts the runs and lastInput
	 * counts their cells.
	 */
	private static boolean isComboAt(int cellX, int cellY)
	{
		int tile = board[cellX + cellY * 8] & 255;

		if ((tile != 25) && ((tile & 128) == 0) && (tile != 21) && (!isHole(tile))) {
			for (int i = 0; i < 56; i++) {
				cellFlags2[i] = 0;
			}

			lastInput = 0;
			idleTicks2 = 0;

			markMatches(cellX, cellY);
			return idleTicks2 > 0;
		}

		return false;
	}

	/**
	 * Cells outside the board are ignored.
	 */
	private static void markMatches(int cellX, int cellY) {
		if ((cellX < 0) || (cellX >= 8)) return;
		if ((cellY < 0) || (cellY >= 7)) return;

		int cellIndex = cellX + cellY * 8;
		int tile = board[cellIndex] & 255;
		int cursor = -1;

		// horizontal run
		if ((cellFlags2[cellIndex] & 0x1) == 0) {
			// cursor stops one cell before the run and l one cell past it, so the run length is l
			// - cursor - 1. Seed 3 in a run over columns 2 to 4 gives cursor 1 and l 5, so the
			// length is 3.
			for (cursor = cellX; cursor >= 0 && tile == (board[(cursor + cellY * 8)] & 255); cursor--);

			int l;
			for (l = cellX; l < 8 && tile == (board[(l + cellY * 8)] & 255); l++);

			if (l - cursor > 3) {
				for (int i1 = cursor + 1; i1 < l; i1++)
					cellFlags2[(i1 + cellY * 8)] |= 1;
				lastInput += l - cursor - 1;
				idleTicks2 += 1;

				if (comboIndex >= 0) {
					comboPositions[comboIndex] = (cursor + cellY * 8 + 1);
					comboTypes[comboIndex] = 2;

					comboStarts[(comboIndex++)] = (l - cursor - 1);
				}
			}
		}

		// vertical run
		if ((cellFlags2[cellIndex] & 0x3) == 0) {
			for (cursor = cellY; cursor >= 0 && tile == (board[(cellX + cursor * 8)] & 255); cursor--);

			int j;
			for (j = cellY; j < 7 && tile == (board[(cellX + j * 8)] & 255); j++);
			if (j - cursor > 3) {
				for (int i1 = cursor + 1; i1 < j; i1++)
					cellFlags2[(cellX + i1 * 8)] |= 1;
				lastInput += j - cursor - 1;
				idleTicks2 += 1;
				if (comboIndex >= 0) {
					comboPositions[comboIndex] = (cellX + (cursor + 1) * 8);
					comboTypes[comboIndex] = 4;
					comboStarts[(comboIndex++)] = (j - cursor - 1);
				}
			}
		}
	}

	/**
	 * True when the neighbour holds a plain colour from 0 to 5 that differs from tile - 128.
	 */
	private static boolean isSameNeighbor(int tile, int where) {
		if ((board[where] >= 0) && (board[where] < 6) && (board[where] != tile - 128))
			return true;
		return false;
	}


	/**
	 * Scores how much the player can still do. flipPending gains 1 for each differing colour
	 * neighbour of a flagged (bit 128) cell, 1 for each cell equal to 21, and 2 for each adjacent
	 * swap that would form a match. Every swap is tried in place on board and undone, so the board
	 * is the same on return.
	 */
	private static void countPossibleMoves() {
		flipPending = 0;
		for (int i = 0; i < 56; i++)
			cellFlags3[i] = 0;

		// Starts at -1 and is pre-incremented, so it equals x + y * 8.
		int cellIndex = -1;

		for (int y = 0; y < 7; y++) {
			for (int x = 0; x < 8; x++) {
				cellIndex++;

				if ((board[cellIndex] & 128) != 0) {
					if (x > 0) if (isSameNeighbor(board[cellIndex], (cellIndex - 1)))
						flipPending++;

					if (x < boardWidth - 1) if (isSameNeighbor(board[cellIndex], (cellIndex + 1)))
						flipPending++;

					if (y > 0) if (isSameNeighbor(board[cellIndex], (cellIndex - 8)))
						flipPending++;

					if (y < boardHeight - 1) if (isSameNeighbor(board[cellIndex], (cellIndex + 8)))
						flipPending++;
				}

				if (board[cellIndex] == 21) {
					flipPending += 1;
				}

				// Column 7 has no right neighbour, and cellIndex + 1 there would reach the next
				// row.
				if ((x == 7) || (!isMovable(board[cellIndex])) || (!isMovable(board[(cellIndex + 1)])))
					continue;
				// try a horizontal swap and look for a resulting match
				int temp = board[cellIndex];
				board[cellIndex] = board[(cellIndex + 1)];
				board[(cellIndex + 1)] = temp;

				if ((hasMatchAt(x, y)) || (hasMatchAt(x + 1, y))) {
					cellFlags3[cellIndex] |= 2;
					cellFlags3[(cellIndex + 1)] |= 1;
					flipPending += 2;
				}
				board[(cellIndex + 1)] = board[cellIndex];
				board[cellIndex] = temp;
			}
		}

		cellIndex = -1;
		// Only rows 0 to 5 are tried, because each compares with the row below.
		for (int y = 0; y < 6; y++)
			for (int x = 0; x < 8; x++) {
				cellIndex++;

				if ((!isMovable(board[cellIndex])) || (!isMovable(board[(cellIndex + 8)])))

					continue;
				// try a vertical swap and look for a resulting match
				int temp = board[cellIndex];
				board[cellIndex] = board[(cellIndex + 8)];
				board[(cellIndex + 8)] = temp;
				if ((hasMatchAt(x, y)) || (hasMatchAt(x, y + 1))) {
					cellFlags3[cellIndex] |= 8;
					cellFlags3[(cellIndex + 8)] |= 4;
					flipPending += 2;
				}
				board[(cellIndex + 8)] = board[cellIndex];
				board[cellIndex] = temp;
			}

		boardBusy = true;
	}

	/**
	 * Saves and pushes the current state before switching to state 7, then forces a full redraw.
	 */
	private static void resetGame() {
		hintsEnabled = true;
		persistState(true);
		pushState();
		setState(7);

		stepCounter = 0;
		dirtyFlag = dirtyFlags = -1;
	}

	private static void resumeGame() {
		// Any key bit in the mask pops the saved state and forces a full redraw. Otherwise only
		// dirtyFlag is set, which keeps drawHintScreen repainting its animation every frame.
		if ((keyState & 0x14020) != 0) {
			popState();
			stepCounter = 0;
			dirtyFlag = dirtyFlags = -1;
			resetInputState(0);
		} else {
			dirtyFlag = -1;
		}
	}

	private static void drawHintScreen(Graphics graphics) {
		// The first stage builds the static panel into screenGraphics once. The second copies
		// backgroundImage to the target and draws the animated overlay on top.
		if (dirtyFlags != 0) {
			dirtyFlags = 0;
			drawPanel(-1, false);
			bigText.drawString(screenGraphics, getString(61), 64, 12, 3);
			drawOverlay(screenGraphics, true);
			drawItemLabels(screenGraphics, 70, 65);
		}

		if (dirtyFlag != 0) {
			dirtyFlag = 0;
			graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			drawOverlay(graphics, false);
		}
	}

	private static void drawOverlay(Graphics graphics, boolean initial) {
		int boxw = 104;
		String label;
		short[] linepos;
		int y2 = 70;
		int y1 = 106;

		// The initial pass resets the animation and draws the wrapped text centred at x 64 in a
		// 104-pixel box.
		if (initial) {
			spriteFrame = 0;
			label = getString(149);
			linepos = textRenderer.wrapText(label, boxw);
			textRenderer.setStyle(12);
			textRenderer.startLine = 0;

			textRenderer.drawWrapped(graphics, label, linepos, 64, (dialogueActive ? y1 : y1), 0, -1, 3);
		} else {
			int p = 0;
			int num;

			// skip to the current animation frame: a count followed by 4 bytes per sprite
			for (num = 0; num < spriteFrame; num++) p += 1 + 4 * dataBytes[p];
			num = dataBytes[p++];

			for (int i = 0; i < num; i++) {
				byte spng = dataBytes[p++];
				byte n = dataBytes[p++];
				// Offsets are stored in hundredths of one 15-pixel cell, so a byte of 50 gives 7
				// pixels.
				int x = 15 * dataBytes[p++] / 100;
				int y = 15 * dataBytes[p++] / 100;
				sprites[31 + spng].drawFrame(graphics, n, 64 + x, (dialogueActive ? y2 : y2) + y, 0, 0, 0);
			}

			// The animation advances every other frame and wraps to its first frame after the last
			// one.
			if (frameCounter % 2 == 0) {
				if (p >= dataBytes.length) {
					spriteFrame = 0;
				} else spriteFrame++;
			}
		}

	}

	private static void cleanup()    //clear out the game data set
	{

		// System.gc is called only when an image was actually released.
		if (bigImage != null) {
			bigImage = null;
			System.gc();
		}

		savedCoinsD = 0;
		levelIndex = 0;
		score2 = 0;

		resetTileCounts();
		startGame();
		// hardMode is cleared after startGame, so startGame still sees the previous value.
		hardMode = false;
	}

}
