import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	public static int[] barCurrent = new int[8];

	public static int[] barTarget = new int[8];

	public static final int[] slotColorsA = {
			4037322, 10733026, 4037322
	};

	public static final int[] gradientTop = {
			16375779, 16176095, 16176095
	};

	public static final int[] gradientBottom = {
			6167730, 11430655, 6167730
	};

	public static final int[] slotColorsC = {
			4049562, 10740421, 4049562
	};

	public static final int[] slotColorsD = {
			16376799, 16179155, 16179155
	};

	public static final int[] slotColorsE = {
			6205980, 11468650, 6205980
	};

	public static final int[] rainbowColors = {
			-65536, -8421505, -1470459, -16746752, -16776961, -65281
	};

	public static final int[] hintIndices = {
			0x85, 0x2d, 0x1, 0x59
	};

	public static final int[] gateColors = {
			0x1d, 0x58, 0x92, 0x1e, 0x58, 0x92
	};

	public static final int[] gateLimits = {
			0x38, 0x3e, 0x38, 0x6e, 0x74, 0x6e
	};

	public static boolean isLoaded = false;

	public static boolean launchPending = false;

	public static Image backgroundImage;

	public static Graphics screenGraphics;

	public static int blinkTick;

	public static int actionLock;

	public static int[] menuSequenceMain = {0, 1, 2, 3, 4, 5, 74, 29, 6, 7, 70, 64};

	public static int[] optionsMenu = {3, 13, 16, 15, 14, 63, 64};

	public static int[] modeMenu = {4, 17, 18, 19, 20, 21, 63, 64};

	public static int[] settingsMenu = {5, 22, 24, 26, 36, 63, 64};

	public static int[] pauseMenu = {70, 30, 5, 29, 31, 32, 0, 7, 63, 64};

	public static int[] languageMenu = {36, 37, 38, 39, 40, 41, 42, 63, 64};

	public static int[] initialLanguageMenu = {36, 37, 38, 39, 40, 41, 42, 70, 64};

	public static int[] abandonConfirmMenu = {49, 50, 51, 63, 64};

	public static int[] restartConfirmMenu = {21, 44, 45, 63, 64};

	public static int[] resetConfirmMenu = {46, 47, 48, 63, 64};

	public static int[] exitConfirmMenu = {33, 34, 35, 63, 64};

	public static int[] leaveConfirmMenu = {52, 53, 54, 63, 64};

	public static int[] currentMenu;

	public static int cursorPos;

	public static byte[] itemYOffsets = new byte[20];

	public static byte extraLines = 0;

	public static int menuWidth = 0;

	public static int itemCount;

	public static int selectableCount;

	public static int repeatTimer = 0;

	public static int[] savedCursors = new int[8];

	public static int menuDepth = -1;

	public static boolean compactMenu;

	public static int animFrame3 = 0;

	public static int specialItemY;

	public static int layoutArg1;

	public static int layoutArg2;

	public static int languageIndex = -1;

	public static final String[] languageCodes = {
			"en", "fr", "es", "de", "it", "pt"
	};

	public static Sprite saturnSprite;

	public static int pendingItem = -1;

	public static int listTop;

	public static int listCount;

	public static int listVisibleRows;

	public static final int[] commandTable = {
			0xe9, 0, 0xea, 0x169, 0xea, 0x16a, 0xeb, 0xe0, 0xeb, 0xe3,
			0xeb, 0xe6, 0xeb, 0xde, 0xeb, 0xdc, 0xec, 8, 0xec, 9,
			0xec, 0xa, 0xec, 0xb, 0xec, 0xc, 0xec, 0xe
	};

	public static boolean compactMode;

	public static byte[] checksumA = new byte[4];

	public static int savedProgress = 0;

	public static boolean showStageTitle;

	public static boolean continueChosen;

	public static int highestStage;

	public static int selectedStage;

	public static int stateTimer;

	public static int[] cellStates = new int[56];

	public static int pendingAction;

	public static int stateTicks;

	public static int bonusTimer;

	public static int achievementMask = 0;

	public static int cursorKind;

	public static int bonusCount;

	public static int comboCount;

	public static int streakCount;

	public static int moveCount;

	public static int roundCount;

	public static int difficulty = 1;

	public static int hintCount;

	public static boolean isSoundOn = false;

	public static byte keyMapA = -1;

	public static int[][] tileGrid = new int[16][56];

	public static boolean autoPlay = true;

	public static boolean hasMusic = false;

	public static boolean flagSfx = true;

	public static boolean flagVibrate = true;

	public static int pendingInput;

	public static int redrawBoard;

	public static int redrawScreen;

	public static Sprite fontRenderer;

	public static Sprite titleText2;

	public static Sprite[] spriteSheets;

	public static Sprite navArrows;

	public static Sprite selectFlash;

	public static boolean returnToModes;

	public static int selectionStep;

	private static void drawBorder(Graphics graphics, boolean rightAligned) {
		int startX = rightAligned ? 161 : (176 - menuWidth) / 2 + 4;
		fontRenderer.charSpacing = 1;
		int itemsWidth = (itemCount - 1) * 13 + extraLines * (fontRenderer.charSpacing + (fontRenderer.charWidths[0] & 0xff));
		int top = 109 - itemsWidth / 2 - 13;
		if (currentMenu[0] == 3) {
			top = 93 - itemsWidth / 2 - 13;
		}
		if ((currentMenu[0] & 0xffff) != 70) {
			if (compactMenu) {
				fontRenderer.setFace(0);
				fontRenderer.charSpacing = 1;
				fontRenderer.drawTextShadow(graphics, getText(currentMenu[0] & 0xffff), 88, 47, 3);
			} else {
				String label;
				(label = getText(currentMenu[0] & 0xffff)).indexOf("\n");
				titleText2.drawTextShadow(graphics, label, 88, 18, 3);
			}
		}
		int count = currentMenu.length - 3;
		int x = startX;
		int row = 1;
		for (int idx = 1; idx <= count; idx++) {
			int x2 = x;
			if (currentMenu == menuSequenceMain && !hasMusic && (currentMenu[idx] & 0xffff) == 74) {
				x2 -= 7;
			}
			int item;
			// entries flagged 0x20000 are not drawn
			if (((item = currentMenu[idx]) & 0x20000) == 0) {
				int fontSize;
				if ((item & 0x10000) != 0) {
					fontSize = 6;
				} else if ((item & 0xffff) == 74) {
					fontSize = 8;
				} else if ((item & 0x40000) != 0) {
					fontSize = 10;
				} else{
					fontSize = 4;
					}
				fontRenderer.setFace(fontSize);
				int diff;
				if ((diff = itemYOffsets[idx] - itemYOffsets[idx - 1]) == 0) {
					fontRenderer.drawText(graphics, getText(item & 0xffff), x2, top + row * 13 + itemYOffsets[idx] * (fontRenderer.charSpacing + fontRenderer.charWidths[0] & 0xff),
							rightAligned ? 10 : 6);
				} else {
					fontRenderer.drawTextShadow(graphics, getText(item & 0xffff), x2, top + row * 13 + itemYOffsets[idx - 1] * (fontRenderer.charSpacing + fontRenderer.charWidths[0] & 0xff) +
							diff * (fontRenderer.charSpacing + fontRenderer.charWidths[0] & 0xff) / 2, rightAligned ? 10 : 6);
				}
				if (item == 74) {
					specialItemY = top + row * 13 + itemYOffsets[idx - 1] * (fontRenderer.charSpacing + fontRenderer.charWidths[0] & 0xff) +
							diff * (fontRenderer.charSpacing + fontRenderer.charWidths[0] & 0xff) / 2;
				}
				row++;
			}
		}
		if (currentMenu == restartConfirmMenu) {
			String label = readText(0x2b);
			fontRenderer.setFace(0xc);
			fontRenderer.charSpacing = 1;
			fontRenderer.setWidth(label, 158);
			fontRenderer.drawAligned(screenGraphics, label, Sprite.anchorCenter, 88, 109 - itemsWidth - 13, 0, -1, 33);
		}
	}

	private static void drawFooter(Graphics graphics, boolean rightAligned) {
		if (selectableCount <= 0) {
			return;
		}
		int x;
		int left = x = rightAligned ? 161 : (176 - menuWidth) / 2 + 4;
		if (currentMenu == menuSequenceMain && !hasMusic) {
			left -= 7;
			if (currentMenu[cursorPos] == 74) {
				x = left;
			}
		}
		fontRenderer.charSpacing = 1;
		int itemsWidth = (itemCount - 1) * 13 + extraLines * (fontRenderer.charSpacing + fontRenderer.charWidths[0] & 0xff);
		int top = 109 - itemsWidth / 2 - 13;
		if (currentMenu[0] == 3) {
			top = 93 - itemsWidth / 2 - 13;
		}
		int item = currentMenu[cursorPos];
		int cursorIdx = cursorPos;
		for (int i = 1; i < cursorPos; i++) {
			if ((currentMenu[i] & 0x20000) != 0) {
				cursorIdx--;
			}
		}
		int diff = itemYOffsets[cursorIdx] - itemYOffsets[cursorIdx - 1];
		int shift = 0;
		int y;
		if (diff > 0) {
			y = top + cursorIdx * 13 + itemYOffsets[cursorIdx - 1] * (fontRenderer.charSpacing + fontRenderer.charWidths[0] & 0xff) +
					diff * (fontRenderer.charSpacing + fontRenderer.charWidths[0] & 0xff) / 2;
		} else {
			y = top + cursorIdx * 13 + itemYOffsets[cursorIdx] * (fontRenderer.charSpacing + fontRenderer.charWidths[0] & 0xff);
		}
		String label = getText(item & 0xffff);
		fontRenderer.setText(label);
		int fontSize;
		if (repeatTimer > 0) {
			fontSize = 7;
		} else if ((item & 0xffff) == 74) {
			fontSize = 9;
		} else if ((item & 0x10000) != 0) {
			fontSize = 7;
		} else{
			fontSize = 5;
			}
		fontRenderer.setFace(fontSize);
		int markX = x - 10;
		if (rightAligned) {
			markX -= Sprite.lastWidth;
		}
		if (diff > 0) {
			fontRenderer.drawTextShadow(graphics, label, x, y, rightAligned ? 10 : 6);
		} else {
			fontRenderer.drawText(graphics, label, x, y, rightAligned ? 10 : 6);
		}
		spriteSheets[26].paintAnimated(graphics, 1, blinkTick % 8, markX, y, 0, 0, 0);
		if (animFrame3 > 0) {
			selectFlash.paintAnimated(graphics, 2, (6 - animFrame3) % 6, markX - 4, y - 4, 0, 0, 0);
			animFrame3--;
		}
		if (currentMenu == menuSequenceMain && !hasMusic && blinkTick % 8 < 4) {
			navArrows.paint(graphics, 19, left, specialItemY, 0, 0, 0);
		}
		if (currentMenu == optionsMenu && (item & 0x10000) != 0) {
			String hint = readText(0xd7);
			fontRenderer.setFace(0xc);
			fontRenderer.charSpacing = 1;
			fontRenderer.setWidth(hint, 158);
			fontRenderer.drawAligned(graphics, hint, Sprite.anchorCenter, 88, 173, 0, -1, 33);
		}
	}

	private static String getText(int id) {
		if (id == 0x16) {
			return readText(flagSfx ? id : id + 1);
		}
		if (id == 0x18) {
			return readText(flagVibrate ? id : id + 1);
		}
		if (id == 0x1a) {
			return readText(id + difficulty);
		}
		return readText(id);
	}

	private static void refreshButtons() {
		layoutArg1 = currentMenu[currentMenu.length - 2];
		layoutArg2 = currentMenu[currentMenu.length - 1];
		if ((currentMenu[cursorPos] & 0x10000) != 0) {
			if (layoutArg1 == 64) {
				layoutArg1 = 70;
			}
			if (layoutArg2 == 64) {
				layoutArg2 = 70;
			}
		}
		drawHealthBars();
		drawItemIcons(screenGraphics, layoutArg1, layoutArg2);
	}

	private static void clearBuffers() {
		if (repeatTimer > 0) {
			repeatTimer--;
			if (repeatTimer == 0) {
				executeAction(currentMenu[cursorPos]);
			}
			return;
		}
		if (returnToModes && currentMenu == optionsMenu) {
			achievementMask = 0xff;
			redrawScreen = -1;
			redrawBoard = -1;
			setMenu(optionsMenu, 1);
			selectionStep = 0;
			return;
		}
		if (selectableCount > 0) {
			int prevCursor = cursorPos;
			if ((pendingInput & 0x404) != 0) {
				animFrame3 = 6;
				do {
					cursorPos--;
					if (cursorPos <= 0) {
						cursorPos = currentMenu.length - 3;
					}
				} while ((currentMenu[cursorPos] & 0xa0000) != 0);
			} else if ((pendingInput & 0x900) != 0) {
				animFrame3 = 6;
				do {
					cursorPos++;
					if (cursorPos > currentMenu.length - 3) {
						cursorPos = 1;
					}
				} while ((currentMenu[cursorPos] & 0xa0000) != 0);
			}
			if (prevCursor != cursorPos) {
				refreshButtons();
			}
		}
		if ((pendingInput & 0x8000) != 0) {
			if (layoutArg1 != 70) {
				executeAction(layoutArg1);
				return;
			}
		} else if ((pendingInput & 0x10000) != 0) {
			if (layoutArg2 != 70) {
				executeAction(layoutArg2);
				return;
			}
		} else if ((pendingInput & 0x4020) != 0) {
			if ((currentMenu[cursorPos] & 0x10000) == 0 &&
					selectableCount > 0) {
				checkMenuAction(currentMenu[cursorPos] & 0xffff);
				repeatTimer = 3;
			}
		}
	}

	private static void checkMenuAction(int id) {
		if (id != 64 && id != 22 && id != 56 && id != 57) {
			playSound(2);
		}
	}

	private static void executeAction(int code) {
		if ((code & 0x10000) != 0) {
			return;
		}
		int action;
		switch (action = code & 0xffff) {
		case 0:
		case 67:
			resetLayout();
			pushMenu(resetConfirmMenu);
			cursorPos = 2;
			return;

		case 1:
			pushState();
			continueChosen = true;
			if (savedProgress == 0) {
				setScreen(13);
				redrawBoard = -1;
				redrawScreen = -1;
			} else {
				advanceRow();
			}
			if (!isSoundOn) {
				startGame();
				return;
			}
			break;

		case 2:
			pushState();
			continueChosen = false;
			redrawScreen = -1;
			redrawBoard = -1;
			if (savedProgress == 0) {
				highestStage = 0;
				selectedStage = 0;
				setScreen(13);
			} else {
				selectedStage = highestStage;
				setScreen(14);
			}
			if (!isSoundOn) {
				startGame();
				return;
			}
			break;

		case 3:
			pushMenu(optionsMenu);
			return;

		case 4:
			pushMenu(modeMenu);
			for (int i = 0; i < modeMenu.length; i++) {
				if ((modeMenu[i] & 0xffff) == 18) {
					if (keyMapA == -1) {
						modeMenu[i] |= 0x90000;
					} else {
						modeMenu[i] &= ~0x90000;
					}
				}
			}
			break;

		case 5:
			pushMenu(settingsMenu);
			return;

		case 6:
			pushState();
			popState();
			return;

		case 7:
			pushMenu(exitConfirmMenu);
			cursorPos = 2;
			return;

		case 8:
			cursorKind = 0;
			resetSession();
			setScreen(4);
			return;

		case 0xa:
			cursorKind = 2;
			resetSession();
			setScreen(4);
			return;

		case 0xb:
			cursorKind = 3;
			resetSession();
			setScreen(4);
			return;

		case 0xd:
			pushState();
			cursorKind = 1;
			resetSession();
			setScreen(4);
			return;

		case 0xe:
			pushState();
			cursorKind = 5;
			showStageTitle = false;
			resetSession();
			setScreen(4);
			return;

		case 0xf:
			pushState();
			cursorKind = 8;
			resetSession();
			setScreen(4);
			return;

		case 0x10:
			pushState();
			cursorKind = 9;
			resetSession();
			setScreen(4);
			return;

		case 0x11:
			openMenu(1, 3, 17);
			return;

		case 0x12:
			pushState();
			redrawScreen = -1;
			stateTicks = 0;
			setSoundIndex(18);
			setScreen(4);
			return;

		case 0x13:
			openMenu(2, 8, 19);
			return;

		case 0x14:
			openMenu(4, 6, 20);
			return;

		case 0x15:
			pushMenu(restartConfirmMenu);
			cursorPos = 2;
			return;

		case 0x16:
			flagSfx = !flagSfx;
			if (flagSfx) {
				playSound(2);
			}
			actionLock = 0;
			return;

		case 0x18:
			flagVibrate = !flagVibrate;
			actionLock = 0;
			return;

		case 0x1a:
			difficulty = (difficulty + 1) % 3;
			actionLock = 0;
			return;

		case 0x1d:
			if (compactMenu) {
				pushState();
				listTop = 0;
				redrawBoard = -1;
				redrawScreen = -1;
				listVisibleRows = 5;
				compactMode = true;
				setScreen(18);
				listCount = commandTable.length / 2;
				return;
			}
			openMenu(0, commandTable.length / 2, 29);
			return;

		case 0x1e:
			setInput(0);
			resetStack();
			redrawBoard = -1;
			redrawScreen = -1;
			for (int i = 0; i < 56; i++) {
				cellStates[i] = 2;
			}
			break;

		case 0x1f:
			pushMenu(leaveConfirmMenu);
			cursorPos = 2;
			return;

		case 0x20:
			pushMenu(abandonConfirmMenu);
			cursorPos = 2;
			return;

		case 0x22:
			launchPending = true;
			return;

		case 0x23:
		case 0x3f:
			if (currentMenu == settingsMenu) {
				resetBoard(true);
			}
			setInput(2);
			resetStack();
			redrawBoard = -1;
			redrawScreen = -1;
			for (int i = 0; i < 56; i++) {
				cellStates[i] = 2;
			}
			break;

		case 0x24:
			for (int i = 1; i <= languageMenu.length - 3; i++) {
				languageMenu[i] &= ~0x10000;
			}
			languageMenu[languageIndex + 1] |= 0x10000;
			pushMenu(languageMenu);
			cursorPos = 1 + languageIndex;
			return;

		case 0x25:
		case 0x26:
		case 0x27:
		case 0x28:
		case 0x29:
		case 0x2a:
			if (action - 37 != languageIndex) {
				loadStage(action - 37);
				redrawBoard = -1;
				redrawScreen = -1;
			}
			if (currentMenu == initialLanguageMenu) {
				autoPlay = true;
				resetBoard(true);
				resetStack();
				return;
			}
			for (int i = 1; i <= languageMenu.length - 3; i++) {
				languageMenu[i] &= ~0x10000;
			}
			languageMenu[languageIndex + 1] |= 0x10000;
			return;

		case 0x2c:
			{
				resetGameState();
				resetBoard(true);
				int saved = savedCursors[menuDepth];
				resetStack();
				resetStack();
				executeAction(4);
				cursorPos = saved;
				redrawBoard = -1;
				setInput(0);
				return;
			}

		case 0x2d:
			resetStack();
			redrawBoard = -1;
			setInput(0);
			return;

		case 0x2f:
			resetBoard(true);
			clearLastInput();
			while (menuDepth >= 0) {
				resetStack();
			}
			break;

		case 0x30:
		case 0x33:
		case 0x36:
			resetStack();
			redrawBoard = -1;
			setInput(0);
			return;

		case 0x32:
			redrawScreen = -1;
			redrawBoard = -1;
			resetStack();
			resetStack();
			if (cursorKind == 5) {
				resetStack();
			} else {
				pickRowRange();
			}
			resetLayout();
			return;

		case 0x35:
			onLevelEnd();
			resetStack();
			resetStack();
			return;

		case 0x38:
			flagSfx = true;
			resetBoard(true);
			drawFooter(screenGraphics, false);
			setScreen(1);
			return;

		case 0x39:
			flagSfx = false;
			resetBoard(true);
			drawFooter(screenGraphics, false);
			setScreen(1);
			break;

		case 0x40:
			if (selectableCount > 0) {
				checkMenuAction(currentMenu[cursorPos] & 0xffff);
				repeatTimer = 3;
				return;
			}
			break;

		case 0x4a:
			pushState();
			initGameScreen();
			return;

		case 0x4b:
			resetStack();
			redrawBoard = -1;
			redrawScreen = -1;
			return;

		case 0x4c:
			pendingItem = 0;
			clearMenuLayout();
			drawProgressBar(screenGraphics, 110, pendingItem, 20);
			drawHealthBars();
			setScreen(11);
			return;
		}
	}

	private static void drawFrame(int frame, boolean withBadge) {
		setClipRect(screenGraphics, 0, 0, 176, 205);
		spriteSheets[1].paint(screenGraphics, 0, 0, 0, 0, 0, 0);
		drawHealthBars();
		if (frame == -1) {
			spriteSheets[0].setFace(3);
			spriteSheets[0].paint(screenGraphics, 1, 58, 112, 0, 0, 0);
			spriteSheets[0].setFace(2);
			spriteSheets[0].paint(screenGraphics, 2, 58, 112, 0, 0, 0);
			screenGraphics.setColor(-680514);
			screenGraphics.drawRect(7, 39, 161, 139);
		} else {
			spriteSheets[0].setFace(frame);
			spriteSheets[0].paint(screenGraphics, 0, 58, 112, 0, 0, 0);
		}
		if (withBadge) {
			spriteSheets[7].paint(screenGraphics, 0, 0, 186, 0, 0, 0);
		}
	}

	private static void update() {
		if (actionLock == 1 && currentMenu == menuSequenceMain && currentCodeStatus() != 0) {
			queueSound(0, -1);
		}
		clearBuffers();
	}

	private static void tick() {
		clearBuffers();
	}

	private static void drawScreen(Graphics graphics) {
		if (actionLock == -1) {
			actionLock = 0;
		}
		if (GameCanvas.redrawScreen != 0 || actionLock == 0) {
			if (compactMenu) {
				fillGradient(-2389082, -4037499);
				drawPanel(screenGraphics, 0, 105, 22, 13, 140);
			} else {
				drawFrame(-1, currentMenu == menuSequenceMain);
			}
			if (currentMenu == pauseMenu) {
				if (showStageTitle) {
					String top;
					if (continueChosen) {
						top = readText(1);
					} else {
						top = readText(2);
					}
					String text = new StringBuffer().append(top).append("\n\u0001\u0002").append(readText(0xab + 2 * selectedStage))
							.toString();
					fontRenderer.charSpacing = 1;
					fontRenderer.setFace(0);
					fontRenderer.drawTextShadow(screenGraphics, text, 88, 47, 3);
				} else {
					int id = 0;
					switch (cursorKind) {
					case 1:
						id = 13;
						break;

					case 5:
						id = 14;
						break;

					case 8:
						id = 15;
						break;

					case 9:
						id = 16;
						break;

					default:
						break;
					}
					fontRenderer.setFace(0);
					fontRenderer.drawText(screenGraphics, readText(id), 88, 47, 3);
				}
			}
			drawBorder(screenGraphics, currentMenu == menuSequenceMain);
			refreshButtons();
			GameCanvas.redrawScreen = 0;
		}
		graphics.drawImage(backgroundImage, 0, 0, 20);
		drawFooter(graphics, currentMenu == menuSequenceMain);
	}

	private static void detectLanguage() {
		languageIndex = 0;
		String locale = System.getProperty("microedition.locale");
		if (locale != null && locale.length() >= 2) {
			locale = locale.substring(0, 2);
			for (int i = 0; i < languageCodes.length; i++) {
				if (locale.compareTo(languageCodes[i]) == 0) {
					languageIndex = i;
				}
			}
		}
	}

	private static void loadStage(int index) {
		languageIndex = index;
		setVibration(0);
		loadResourceTable("/s" + index, false);
		loadLevelData(0, readResource(0, false), readResource(1, false));
		spriteSheets[37] = new Sprite();
		spriteSheets[37].load(readResource(2, false), 0);
		releaseResources();
	}

}
