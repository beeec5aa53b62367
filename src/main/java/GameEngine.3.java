/*
 * Runs the game's start-up and the screens around it on a Canvas, with all state held in static
 * fields. updateLoading and updateResourceLoad each run one step per call, chosen by animStep. A
 * step that sets animStep back by one runs again on the next call, so the caller must advance
 * animStep between calls. Resource packs are read in a fixed order: openResource, then
 * readResourceBytes by entry index, then closeResource, and one pack can stay open across several
 * calls. Drawing goes into backgroundImage through screenGraphics, and the paint methods copy that
 * image to the screen. stepCounter2 drives the progress bar and the key prompt.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameEngine
extends Canvas
implements Runnable {
	/**
	 * Filled in updateResourceLoad step 8 from the positions of sprite 37, one entry per slot.
	 */
	public static int[] slotX = new int[8];
	public static int[] colHeights = new int[8];
	public static final int[] barColorsDone = new int[]{0x3D9ACA, 0xA3C5E2, 0x3D9ACA};
	public static final int[] highlightColors = new int[]{0xF9DFE3, 0xF6D3DF, 0xF6D3DF};
	public static final int[] shadowColors = new int[]{0x3DCA9A, 0xA3E2C5, 0x3DCA9A};
	/**
	 * Each highScores entry at or above this value sets its bit in earnedMask when paintAwards
	 * runs.
	 */
	public static final int ACHIEVEMENT_THRESHOLD = 5000;
	/**
	 * X positions of the four panels on award page 0; each frame is drawn one pixel left of its
	 * offset and is 32 pixels wide.
	 */
	public static final int[] cornerOffsets = new int[]{96, 32, 0, 64};
	/**
	 * Used by paintAwards as the x coordinates of the six medal icons; frameColorsB holds the
	 * matching y coordinates.
	 */
	public static final int[] frameColorsA = new int[]{20, 63, 107, 22, 63, 107};
	public static final int[] frameColorsB = new int[]{42, 46, 42, 88, 92, 88};
	public static boolean stateFlag = false;
	public static int pendingIndex = -1;
	public static Image backgroundImage;
	public static Graphics screenGraphics;
	public static int frameCounter;
	public static int animStep;
	public static int[] frameSetA = new int[]{0, 1, 2, 3, 4, 5, 74, 29, 6, 7, 70, 64};
	public static int[] frameSetB = new int[]{3, 13, 16, 15, 14, 63, 64};
	public static int[] doorTileIds = new int[]{4, 17, 18, 19, 20, 21, 63, 64};
	public static int[] frameSetB2 = new int[]{5, 22, 24, 26, 36, 63, 64};
	public static int[] frameSetC = new int[]{70, 30, 5, 29, 31, 32, 0, 7, 63, 64};
	public static int[] frameSetD = new int[]{70, 75, 76, 63, 64};
	public static int[] frameSetD2 = new int[]{36, 37, 38, 39, 40, 41, 42, 70, 64};
	public static int[][] cachedBoards = new int[8][];
	public static boolean activeFlag;
	/**
	 * A value of -1 takes the first-launch path at the end of updateLoading: debugMode off,
	 * detectLanguage, and a second menu pushed on top.
	 */
	public static int extraState = -1;
	/**
	 * Set once the splash is drawn; updateLoading waits until 3000 ms after this time.
	 */
	public static long stageStartTime;
	public static Image logoImage;
	public static Image gemImage2;
	public static SpriteRenderer dataLoader;
	/**
	 * Progress count for the loading bar; a negative value hides the bar, and -2 also shows the
	 * blinking key prompt.
	 */
	public static int stepCounter2 = -1;
	/**
	 * Sprite slot cursor while updateResourceLoad walks through slots 0 to 36.
	 */
	public static int pageIndex2;
	/**
	 * Per credit line, its y offset within the credits, or -1 for gap lines that draw no text.
	 */
	public static int[] cellValues;
	public static int scrollLimit;
	public static int scrollPos;
	public static int lastLine;
	public static int lineCursor;
	public static int scrollSpeed;
	public static int lineCount;
	public static int flagsA = 0;
	public static int flagsB = 0;
	public static int earnedMask = 0;
	/**
	 * Selects the page drawn by drawStatsPage and paintAwards.
	 */
	public static int cellCount;
	public static int score = 0;
	public static int[] columnX = new int[10];
	public static int[] rowY = new int[9];
	public static int[] board = new int[56];
	public static int[] cellX = new int[56];
	public static int[] cellY = new int[56];
	/**
	 * paintAwards sets bit 0 of flagsB once thresholdIndex reaches length - 2, which is 14.
	 */
	public static int[] scoreThresholds = new int[]{0, 10, 25, 50, 100, 250, 500, 750, 1000, 1500, 2500, 3000, 5000, 7500, 10000, 99999};
	public static int levelNumber = 1;
	public static int clockX;
	public static byte[] dataBytes;
	public static int[] highScores = new int[6];
	public static int totalPlayTime = 0;
	public static int itemCount = 0;
	public static int eventCount = 0;
	public static int deathCount = 0;
	public static int gemCountF = 0;
	public static int bestGroups = 0;
	public static int bestRoundEver = 0;
	public static int bestScoreRound = 0;
	public static int bestChain = 0;
	public static int savedUndoL = 0;
	public static int fourCount = 0;
	public static int comboCount2 = 0;
	public static int thresholdIndex = 0;
	public static int[][] boardHistory = new int[16][56];
	public static int bestPercent = 0;
	/**
	 * -1 means no time is recorded; formatTime shows it as "-:--" and paintAwards ignores it.
	 */
	public static int bestTime = -1;
	public static boolean debugMode = true;
	public static boolean firstPass = true;
	public static int heldKeys;
	public static int keyState;
	public static int dirtyFlag;
	public static int dirtyFlags;
	public static SpriteRenderer textRenderer;
	public static SpriteRenderer effectSheet;
	public static SpriteRenderer bigText;
	public static SpriteRenderer[] sprites;
	public static SpriteRenderer cursorSprite;
	public static SpriteRenderer ballSprite;
	public static String versionString = "x.x.x";
	private static String versionProperty = "MIDlet-Version";

	// Loads the start-up resources one step per call, then waits for the splash to finish.
	private static void updateLoading() {
		// Cases 0 to 14 return at once; any higher animStep falls through to the splash wait and
		// the switch to the menus below.
		switch (animStep) {
			case 0: {
				return;
			}
			case 1: {
				try {
					logoImage = Image.createImage("/g");
					gemImage2 = Image.createImage("/p");
				}
				catch (Exception exception) {
					Exception exception2 = exception;
					ErrorLog.logError(exception, "studio");
				}
				// Seeds seven falling gems for the splash: frame from randomInt(6), start above
				// the top edge, and columns 15 pixels apart at x = 11, 26, ..., 101.
				for (int i2 = 0; i2 < 7; ++i2) {
					board[i2] = GameEngine.randomInt(6);
					cellY[i2] = -15 - GameEngine.randomInt(30);
					cellX[i2] = 11 + i2 * 15;
				}
				return;
			}
			case 2: {
				// The test reads each gem's y before it moves 16 pixels, so the step repeats until
				// a call starts with every gem at 149 or lower. A gem starting at -30 reaches 146
				// after 11 moves, forces a 12th call, and then ends the step on the 13th call.
				for (int i3 = 0; i3 < 7; ++i3) {
					if (cellY[i3] < 149) {
						animStep = 1;
					}
					cellY[i3] = cellY[i3] + 16;
				}
				return;
			}
			case 3: {
				// The gem strip is released before the 128x149 off-screen image is allocated, with
				// collections on both sides to free memory for it.
				gemImage2 = null;
				try {
					System.gc();
					backgroundImage = Image.createImage(128, 149);
					screenGraphics = backgroundImage.getGraphics();
					screenGraphics.setClip(0, 0, 128, 149);
					System.gc();
				}
				catch (Exception exception) {
					Exception exception3 = exception;
					ErrorLog.logError(exception, "bb");
				}
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 0, 128, 149);
				// The logo is baked into backgroundImage (anchor 3 centers it), so its own
				// reference can be dropped and the splash timer starts.
				screenGraphics.drawImage(GameEngine.logoImage, 64, 74, 3);
				logoImage = null;
				System.gc();
				stageStartTime = System.currentTimeMillis();
				return;
			}
			case 4: {
				// Turning on the bar: steps 5 to 14 each add one, which fills paintLoading's scale
				// of 10.
				stepCounter2 = 0;
				GameEngine.persistState(false);
				return;
			}
			case 5: {
				++stepCounter2;
				// /d1 stays open across steps 5 to 8, which read entries 0 to 4 from it and close
				// it in step 8.
				openResource("/d1", true);
				return;
			}
			case 6: {
				++stepCounter2;
				textRenderer = new SpriteRenderer();
				textRenderer.load(readResourceBytes(0, false), 0);
				return;
			}
			case 7: {
				++stepCounter2;
				effectSheet = new SpriteRenderer();
				effectSheet.load(readResourceBytes(1, false), 0);
				return;
			}
			case 8: {
				++stepCounter2;
				bigText = new SpriteRenderer();
				bigText.load(readResourceBytes(2, false), 0);
				// One palette array is shared by all three text renderers.
				textRenderer.palette = readResourceBytes(3, false);
				effectSheet.palette = textRenderer.palette;
				bigText.palette = textRenderer.palette;
				GameEngine.dataBytes = GameEngine.readResourceBytes(4, false);
				GameEngine.closeResource();
				bigText.anchor = -2;
				return;
			}
			case 9: {
				++stepCounter2;
				// Only some of the 38 slots are filled here; updateResourceLoad fills the rest and
				// skips slots that are already set.
				GameEngine.sprites = new SpriteRenderer[38];
				openResource("/d3", true);
				return;
			}
			case 10: {
				++stepCounter2;
				sprites[0] = new SpriteRenderer();
				sprites[0].load(readResourceBytes(0, false), 0);
				return;
			}
			case 11: {
				++stepCounter2;
				sprites[1] = new SpriteRenderer();
				sprites[1].load(readResourceBytes(1, false), 0);
				closeResource();
				sprites[1].setWindow(0, 0, -1, -1);
				return;
			}
			case 12: {
				++stepCounter2;
				openResource("/d5", true);
				// /d5 entry numbers equal slot minus 20 (slot 26 is entry 6, slot 21 is entry 1),
				// matching the mapping that updateResourceLoad step 6 uses.
				sprites[20] = new SpriteRenderer();
				sprites[20].load(readResourceBytes(0, false), 0);
				sprites[26] = new SpriteRenderer();
				sprites[26].load(readResourceBytes(6, false), 0);
				sprites[21] = new SpriteRenderer();
				sprites[21].load(readResourceBytes(1, false), 0);
				ballSprite = sprites[21];
				closeResource();
				return;
			}
			case 13: {
				++stepCounter2;
				openResource("/d2", true);
				return;
			}
			case 14: {
				++stepCounter2;
				dataLoader = new SpriteRenderer();
				dataLoader.load(readResourceBytes(0, false), 0);
				closeResource();
				return;
			}
		}
		// Keep the splash on screen for up to three seconds
		long l3 = System.currentTimeMillis();
		// Requiring l3 >= stageStartTime ends the wait at once if the clock reads earlier than the
		// start time.
		if (l3 >= stageStartTime && l3 - stageStartTime <= 3000L) {
			return;
		}

		// Hides the progress bar.
		GameEngine.stepCounter2 = -1;
		boolean bl = extraState == -1;
		if (bl) {
			GameEngine.debugMode = false;
			GameEngine.detectLanguage();
		}
		loadLevel(extraState);
		int new_state = firstPass ? 1 : 2;
		GameEngine.setMenu(new int[] { 55, 56, 57, 70, 64 }, new_state);
		firstPass = false;
		GameEngine.setState(2);
		// On first launch frameSetD2 is shown over the pushed main menu, with menu argument 1 +
		// extraState, which is 0 since extraState is -1.
		if (bl) {
			GameEngine.pushState();
			GameEngine.setMenu(frameSetD2, 1 + extraState);
			GameEngine.setState(2);
		}
	}

	private static void paintLoading(Graphics g) {
		// Until backgroundImage exists, the falling gems are painted straight to the screen.
		if (backgroundImage == null) {
			g.setColor(0);
			g.fillRect(0, 0, 128, 149);
			if (gemImage2 != null) {
				for (int i = 0; i < 7; ++i) {
					if (cellY[i] <= 0) continue;
					// The first clip reveals the logo in the gem's column from the top down to 7
					// pixels below the gem's top, so the logo appears behind each gem's trail.
					g.setClip(cellX[i], 0, 15, cellY[i] + 7);
					g.drawImage(logoImage, 64, 74, 3);
					g.setClip(cellX[i], cellY[i], 15, 15);
					// gemImage2 is a strip of 15-pixel frames; shifting left by board[i] * 15 puts
					// frame board[i] inside the clip. Frame 3 in column 11 is drawn at x = 11 - 45
					// = -34.
					g.drawImage(gemImage2, cellX[i] - board[i] * 15, cellY[i], 0);
				}
			}
		} else {
			drawProgressBar(screenGraphics, 143, stepCounter2, 10);
			g.drawImage(backgroundImage, 0, 0, 20);
		}
	}

	// Loads the game resources one step per call, then waits for a key press.
	private static void updateResourceLoad() {
		// Counts every call, repeated steps included, toward the bar's scale of 65 in
		// paintResourceLoad.
		++stepCounter2;
		switch (animStep) {
			case 0: {
				screenGraphics.setColor(0xFFFFFF);
				screenGraphics.fillRect(0, 0, 128, 149);
				// The title art is drawn once into backgroundImage, and its renderer is then
				// released.
				GameEngine.dataLoader.draw(screenGraphics, 0, 0, 64, 0, 0, 0);
				GameEngine.dataLoader = null;
				System.gc();
				textRenderer.setPalette(10);
				textRenderer.drawString(screenGraphics, getString(371), 63, 1, 20);
				return;
			}
			case 1: {
				GameEngine.versionString = ((MIDlet)GloftPH.getInstance()).getAppProperty(versionProperty);
				GameEngine.initSoundPlayer();
				GameEngine.playSoundLooped(0, -1);
				return;
			}
			case 2: {
				textRenderer.clear();
				textRenderer.setWindow(0, 0, -1, -1);
				textRenderer.setWindow(10, 0, -1, -1);
				textRenderer.setText(":00");
				GameEngine.clockX = 10 + SpriteRenderer.lineHeight;
				effectSheet.clear();
				effectSheet.setWindow(0, 0, -1, -1);
				bigText.anchor = -2;
				return;
			}
			case 3: {
				GameEngine.openResource("/d3", true);
				// Cases 4 to 6 move pageIndex2 from 0 to 37 across /d3, /d4 and /d5, one sprite
				// per call.
				pageIndex2 = 0;
				return;
			}
			case 4: {
				// Slot i comes from /d3 entry i; slots 0 and 1, already loaded by updateLoading,
				// are skipped.
				if (pageIndex2 < 8) {
					if (sprites[pageIndex2] == null) {
						GameEngine.sprites[pageIndex2] = new SpriteRenderer();
						GameEngine.sprites[pageIndex2].load(GameEngine.readResourceBytes(pageIndex2, false), 0);
					}
					++pageIndex2;
					--animStep;
					return;
				}
				GameEngine.closeResource();
				GameEngine.openResource("/d4", true);
				return;
			}
			case 5: {
				// Slots 8 to 19 come from /d4 entries 0 to 11 and are always loaded here.
				if (pageIndex2 < 20) {
					GameEngine.sprites[pageIndex2] = new SpriteRenderer();
					GameEngine.sprites[pageIndex2].load(GameEngine.readResourceBytes(pageIndex2 - 8, false), 0);
					++pageIndex2;
					--animStep;
					return;
				}
				GameEngine.closeResource();
				GameEngine.openResource("/d5", true);
				return;
			}
			case 6: {
				// Slots 20 to 36 come from /d5 entry slot - 20; slots 20, 21 and 26 were loaded
				// during updateLoading and are kept.
				if (pageIndex2 < 37) {
					if (GameEngine.sprites[pageIndex2] == null) {
						GameEngine.sprites[pageIndex2] = new SpriteRenderer();
						GameEngine.sprites[pageIndex2].load(GameEngine.readResourceBytes(pageIndex2 - 20, false), 0);
					}
					++pageIndex2;
					--animStep;
					return;
				}
				GameEngine.closeResource();
				GameEngine.cursorSprite = GameEngine.sprites[20];
				GameEngine.ballSprite = GameEngine.sprites[21];
				// Rewinds the cursor so step 7 can reset slots 20 to 36.
				pageIndex2 = 20;
				return;
			}
			case 7: {
				if (pageIndex2 < 37) {
					GameEngine.sprites[pageIndex2].setWindow(0, 0, -1, -1);
					GameEngine.sprites[pageIndex2].update();
					++pageIndex2;
					--animStep;
					return;
				}
				break;
			}
			case 8: {
				GameEngine.sprites[1].setWindow(0, 0, -1, -1);
				GameEngine.sprites[1].update();
				// getPosition fills four values. x is the sum of the first and third values
				// shifted right by 9 (halved, then divided by 256); y is the second value shifted
				// right by 8. Values {2560, 3840, 5120, ...} give x = 15 and y = 15.
				for (int i = 0; i < slotX.length; ++i) {
					int[] arrn = new int[4];
					GameEngine.sprites[37].getPosition(arrn, 1 + i, 0);
					int j = arrn[0] + arrn[2] >> 9;
					int k = arrn[1] >> 8;
					GameEngine.slotX[i] = j;
					GameEngine.colHeights[i] = k;
				}
				// A grid of 15-pixel cells: column x from 0 to 135, row y from 0 to 120.
				for (int i2 = 0; i2 < 10; ++i2) {
					columnX[i2] = i2 * 15;
				}
				for (int i3 = 0; i3 < 9; ++i3) {
					GameEngine.rowY[i3] = i3 * 15;
				}
				return;
			}
			case 9: {
				// Shows the prompt and repeats this step until keyState is nonzero.
				stepCounter2 = -2;
				if (keyState == 0) {
					--animStep;
				}
				return;
			}
			case 10: {
				GameEngine.setMenu(frameSetA, 1);
				GameEngine.setState(2);
				return;
			}
		}
	}

	private static void drawProgressBar(Graphics g, int i, int i2, int i3) {
		if (i2 < 0) {
			return;
		}
		g.setColor(-7323806);
		g.fillRect(5, i - 1, 117, 5);
		g.setColor(-1);
		g.drawRect(4, i - 2, 118, 6);
		// The fill is scaled to 115 pixels and capped there; progress 5 of 10 gives 57 pixels.
		int i4 = 115 * i2 / i3;
		if (i4 > 115) {
			i4 = 115;
		}
		g.setColor(-3509617);
		g.fillRect(6, i, i4, 3);
	}

	private static void paintResourceLoad(Graphics g) {
		g.drawImage(backgroundImage, 0, 0, 20);
		if (animStep >= 0) {
			drawProgressBar(g, 143, stepCounter2, 65);
		}
		// Blinks the prompt: visible on 5 of every 10 frames.
		if (stepCounter2 == -2 && frameCounter % 10 < 5) {
			textRenderer.setPalette(5);
			textRenderer.drawString(g, GameEngine.getString(102), 64, 144, 3);
		}
	}

	// Lays out the credit lines: empty and "*" lines leave a gap, "-" a small one.
	private static void initCredits() {
		GameEngine.getString(363);
		// Credit lines are the strings with ids 363 to 428.
		lineCount = 66;
		cellValues = new int[lineCount];
		int l_2 = 0;
		for (int i2 = 0; i2 < lineCount; ++i2) {
			cellValues[i2] = -1;
			String string = GameEngine.getString(363 + i2);
			if (string.compareTo("") == 0) {
				l_2 += 45;
				continue;
			}
			if (string.compareTo("*") == 0) {
				l_2 += 45;
				continue;
			}
			if (string.compareTo("-") == 0) {
				l_2 += 4;
				continue;
			}
			cellValues[i2] = l_2;
			l_2 += 15;
		}
		// Total height plus 74, rounded down to a multiple of 10; a height of 1000 gives 1070.
		scrollLimit = (l_2 + 74) / 10 * 10;
		scrollPos = 0;
		lastLine = -1;
		lineCursor = 0;
		// Speed is in 1/256 pixel, so 512 scrolls 2 pixels per frame.
		scrollSpeed = 512;
		GameEngine.setState(6);
		// -1 forces paintCredits to redraw the static frame.
		GameEngine.dirtyFlag = -1;
		GameEngine.dirtyFlags = -1;
		// backgroundImage is cleared because it is reused as the credits ring buffer.
		screenGraphics.setClip(0, 0, 128, 149);
		screenGraphics.setColor(-601386);
		screenGraphics.fillRect(0, 0, 128, 149);
	}

	private static void updateCredits() {
		// Bit 0x8000 of keyState leaves the credits and frees the line table.
		if ((GameEngine.keyState & 0x8000) != 0) {
			cellValues = null;
			System.gc();
			GameEngine.popState();
			return;
		}
	}

	// Scrolls the credits through a 13-row ring buffer drawn into the background image.
	private static void paintCredits(Graphics g) {
		// The static frame is redrawn only while dirtyFlag is set.
		if (dirtyFlag != 0) {
			dirtyFlag = 0;
			g.setClip(0, 0, 128, 149);
			sprites[1].draw(g, 0, 0, 0, 0, 0, 0);
			g.setColor(-601386);
			g.fillRect(0, 149, 128, 0);
			g.setColor(-1);
			g.fillRect(0, 139, 128, 10);
			bigText.drawString(g, GameEngine.getString(6), 64, 12, 3);
			drawItemLabels(g, 63, 70);
		}
		// Target speed is 512, or 2048 while a 0x900 key is held, and is halved while a 0x404 key
		// is held, so both together give 1024.
		int i = 512;
		if ((heldKeys & 0x900) != 0) {
			i = 2048;
		}
		if ((heldKeys & 0x404) != 0) {
			i >>= 1;
		}
		// Eases toward the target by a quarter of the gap each frame and snaps once within 4; from
		// 512 toward 2048 it goes 896, then 1280.
		scrollSpeed = 3 * scrollSpeed + i >> 2;
		if (Math.abs(scrollSpeed - i) < 4) {
			scrollSpeed = i;
		}
		// Wrapping back to the start resets lastLine so that the first row is repainted.
		scrollPos += scrollSpeed >> 8;
		if (scrollPos >= scrollLimit) {
			lastLine = -1;
			scrollPos = 0;
		}
		// i2 is the 10-pixel row index and i3 is the offset within that row.
		int i2 = scrollPos / 10;
		int i3 = scrollPos % 10;
		// On a new row, the ring slot advances through 0 to 12, and the row is painted into slot
		// lineCursor - 1; when lineCursor is 0 this wraps to y 120.
		if (i2 != lastLine) {
			lastLine = i2;
			++lineCursor;
			if (lineCursor == 13) {
				lineCursor = 0;
			}
			int i4 = (lineCursor - 1) * 10;
			if (i4 < 0) {
				i4 += 130;
			}
			screenGraphics.setClip(0, i4, 128, 10);
			screenGraphics.setColor(-601386);
			screenGraphics.fillRect(0, i4, 128, 10);
			// Draws every credit line that overlaps rows i5 to i5 + 10; offsets only grow, so the
			// loop stops at the first line below them. The clip trims the overflow.
			int i5 = i2 * 10;
			int i6 = 0;
			for (int i7 = 0; i7 < lineCount; ++i7) {
				i6 = cellValues[i7];
				if (i6 < 0 || i6 + 15 < i5) continue;
				if (i6 > i5 + 10) break;
				textRenderer.setPalette(12);
				if (i7 == 2) {
					String string = GameEngine.getString(363 + i7) + versionString + " ";
					textRenderer.drawString(screenGraphics, string, 64, i4 + i6 - i5, 17);
					continue;
				}
				textRenderer.drawString(screenGraphics, GameEngine.getString(363 + i7), 64, i4 + i6 - i5, 17);
			}
		}
		// The ring is copied in two parts to the 120-pixel window from y 20: first from slot
		// lineCursor to the end of the ring, shifted up by i3, then from the ring's top for the
		// remaining height.
		i = lineCursor * 10;
		int i8 = 130 - i;
		int i9 = i8 - i3;
		if (i9 > 0) {
			if (i9 > 120) {
				i9 = 120;
			}
			g.setClip(0, 20, 128, i9);
			g.drawImage(backgroundImage, 0, 20 - i3 - i, 20);
		}
		if (i9 < 120) {
			g.setClip(0, 20 + i9, 128, 120 - i9);
			g.drawImage(backgroundImage, 0, 20 + i9, 20);
		}
		g.setClip(0, 0, 128, 149);
	}

	private static String formatTime(int i, boolean bl) {
		// i is in seconds. With bl, 3725 gives "1:02:05"; without bl, minutes are not wrapped, so
		// it gives "62:05".
		if (i == -1) {
			return "-:--";
		}
		int n = i / 3600;
		if (bl) {
			i -= n * 3600;
		}
		int n2 = i / 60;
		int n3 = i % 60;
		String string = "";
		if (bl) {
			string = string + n;
			string = string + ":";
			if (n2 < 10) {
				string = string + "0";
			}
		}
		string = string + n2;
		string = string + ":";
		if (n3 < 10) {
			string = string + "0";
		}
		string = string + n3;
		return string;
	}

	private static void drawStatLine(int y, int labelId, String text) {
		textRenderer.setPalette(12);
		// The label goes at x 15 and the value at x 113.
		textRenderer.drawString(screenGraphics, GameEngine.getString(labelId), 15, y, 20);
		textRenderer.drawString(screenGraphics, text, 113, y, 24);
	}

	private static void drawStatHeader(int y, int labelId) {
		textRenderer.setPalette(5);
		textRenderer.drawString(screenGraphics, GameEngine.getString(labelId), 10, y, 20);
	}

	private static void drawStatsPage() {
		// Pages 0 to 2; any other cellCount draws nothing.
		switch (cellCount) {
			case 0: {
				drawStatLine(39, 119, formatTime(totalPlayTime, true));
				drawStatLine(48, 120, bestGroups < 2 ? "-" : Integer.toString(bestGroups));
				drawStatLine(57, 121, bestRoundEver < 1 ? "-" : Integer.toString(bestRoundEver));
				drawStatLine(66, 122, Integer.toString(eventCount));
				drawStatLine(75, 123, Integer.toString(deathCount));
				drawStatLine(84, 124, Integer.toString(gemCountF));
				drawStatLine(93, 125, Integer.toString(savedUndoL));
				drawStatLine(102, 126, Integer.toString(fourCount));
				drawStatLine(111, 127, Integer.toString(comboCount2));
				return;
			}
			case 1: {
				drawStatHeader(41, 128);
				drawStatLine(50, 129, Integer.toString(itemCount));
				for (int i = 0; i < 6; ++i) {
					// Two columns: icons at x 20 and 84, counts at x 49 and 113, and rows at y 68,
					// 88 and 108.
					int j = i % 2 * 128 / 2 + 20;
					int k = (i % 2 + 1) * 128 / 2 - 15;
					int l = 68 + (i >> 1) * 20;
					sprites[31 + i].draw(screenGraphics, 0, j, l, 0, 0, 0);
					textRenderer.drawString(screenGraphics, Integer.toString(highScores[i]), k, l, 10);
				}
				drawStatLine(121, 130, Integer.toString(bestChain));
				return;
			}
			case 2: {
				drawStatHeader(43, 2);
				drawStatLine(52, 137, Integer.toString(score));
				drawStatHeader(63, 13);
				drawStatLine(72, 131, Integer.toString(bestScoreRound));
				drawStatHeader(83, 15);
				// The rank name is the string at id 243 + thresholdIndex.
				drawStatLine(92, 132, GameEngine.getString(243 + thresholdIndex));
				drawStatHeader(103, 14);
				drawStatLine(112, 133, formatTime(bestTime, false));
				drawStatLine(121, 134, bestPercent + "%");
				break;
			}
		}
	}

	private static void paintAwards(Graphics g) {
		String string;
		int i;
		// Bits are only ever set here: 4 for a best round of 20000 or more, and 8 for a recorded
		// best time under 120 seconds.
		if (thresholdIndex >= scoreThresholds.length - 2) {
			flagsB |= 1;
		}
		if (bestScoreRound >= 20000) {
			flagsB |= 4;
		}
		if (bestTime != -1 && bestTime < 120) {
			flagsB |= 8;
		}
		for (i = 0; i < 6; ++i) {
			if (highScores[i] < ACHIEVEMENT_THRESHOLD) continue;
			GameEngine.earnedMask |= 1 << i;
		}
		textRenderer.setPalette(12);
		textRenderer.anchor = 0;
		switch (cellCount) {
			case 0: {
				for (i = 0; i < 4; ++i) {
					// Palette 1 marks panels whose flagsA bit is set; those panels also get frame
					// i of sprite 12 drawn over them.
					sprites[11].setPalette((GameEngine.flagsA & 1 << i) != 0 ? 1 : 0);
					sprites[11].draw(g, 0, cornerOffsets[i], 27, 0, 0, 0);
					g.setColor(0xFFFFFF);
					g.drawRect(cornerOffsets[i] - 1, 26, 32, 72);
					textRenderer.drawString(g, GameEngine.getString(163 + i), cornerOffsets[i] + 15, 106, 3);
				}
				for (i = 0; i < 4; ++i) {
					if ((GameEngine.flagsA & 1 << i) == 0) continue;
					sprites[12].draw(g, i, cornerOffsets[i], 27, 0, 0, 0);
				}
				// The message changes once all four flagsA bits are set (15).
				string = GameEngine.flagsA == 15 ? GameEngine.getString(162) : GameEngine.getString(161);
				break;
			}
			case 1: {
				// Pages 1 to 4 show either an earned picture or locked sprite 18, chosen by one
				// flagsB bit each.
				if ((GameEngine.flagsB & 1) != 0) {
					sprites[14].draw(g, 0, 64, 70, 0, 0, 0);
					string = GameEngine.getString(160);
				} else {
					sprites[18].draw(g, 0, 64, 70, 0, 0, 0);
					string = GameEngine.getString(159);
				}
				break;
			}
			case 2: {
				if ((GameEngine.flagsB & 2) != 0) {
					sprites[15].draw(g, 0, 64, 70, 0, 0, 0);
					string = GameEngine.getString(151);
				} else {
					sprites[18].draw(g, 0, 64, 70, 0, 0, 0);
					string = GameEngine.getString(150);
				}
				break;
			}
			case 3: {
				if ((GameEngine.flagsB & 4) != 0) {
					sprites[16].draw(g, 0, 64, 70, 0, 0, 0);
					string = GameEngine.getString(153);
				} else {
					sprites[18].draw(g, 0, 64, 70, 0, 0, 0);
					string = GameEngine.getString(152);
				}
				break;
			}
			case 4: {
				if ((GameEngine.flagsB & 8) != 0) {
					sprites[17].draw(g, 0, 64, 70, 0, 0, 0);
					string = GameEngine.getString(155);
				} else {
					sprites[18].draw(g, 0, 64, 70, 0, 0, 0);
					string = GameEngine.getString(154);
				}
				break;
			}
			default: {
				int n = 0;
				for (i = 0; i < 6; ++i) {
					if ((GameEngine.earnedMask & 1 << i) != 0) {
						// Medals sit at (20,42), (63,46), (107,42), (22,88), (63,92) and (107,88).
						sprites[13].draw(g, 0, frameColorsA[i], frameColorsB[i], 0, 0, 0);
						sprites[31 + i].draw(g, 0, frameColorsA[i], frameColorsB[i], 0, 0, 0);
						++n;
					} else {
						sprites[18].draw(g, 0, frameColorsA[i] + 0, frameColorsB[i] + 0, 0, 0, 0);
					}
				}
				string = n == 6 ? GameEngine.getString(157) : GameEngine.getString(156);
				break;
			}
		}
		// Wraps the message to 116 pixels, then draws it centered on x 64 near the bottom.
		short[] arrs = textRenderer.measure(string, 116);
		textRenderer.drawWrapped(g, string, arrs, 64, 123, 0, -1, 3);
		return;
	}

}
