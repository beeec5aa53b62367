import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
   public static int[] barCurrent = new int[8];
   public static int[] barTarget = new int[8];
   public static final int[] barColorsFull = new int[]{4037322, 10733026, 4037322};
   public static final int[] barBackColors = new int[]{6167730, 11430655, 6167730};
   public static final int[] accentColors = new int[]{4049562, 10740421, 4049562};
   public static final int[] barEmptyColors = new int[]{16376799, 16179155, 16179155};
   public static final int[] accentColors2 = new int[]{6205980, 11468650, 6205980};
   public static final int[] alertColors = new int[]{-65536, -8421505, -1470459, -16746752, -16776961, -65281};
   public static final int[] bonusValues = new int[]{133, 45, 1, 89};
   public static final int[] animFramesA = new int[]{29, 88, 146, 30, 88, 146};
   public static final int[] animFramesB = new int[]{56, 62, 56, 110, 116, 110};
   public static boolean isBusy = false;
   public static int lastInput = -1;
   public static boolean painted;
   public static Image backBuffer;
   public static Graphics screenGraphics;
   public static int frameCounter;
   public static int actionLock;
   public static int menuCount;
   public static int[] mainMenu = new int[]{0, 1, 2, 3, 4, 5, 74, 29, 6, 7, 70, 64};
   public static int[] blueTileIds = new int[]{5, 22, 24, 26, 36, 63, 64};
   public static int[] crateTileIds = new int[]{70, 30, 5, 29, 31, 32, 0, 7, 63, 64};
   public static int[] altLevelMenuIds = new int[]{36, 37, 38, 39, 40, 41, 42, 70, 64};
   public static int[] layoutG = new int[]{33, 34, 35, 63, 64};
   public static int[] gameOverFrameIds = new int[]{52, 53, 54, 63, 64};
   public static int[] currentMenu;
   public static int[] bonusScores = new int[8];
   public static boolean paused;
   public static int[] labelOffsets;
   public static int doneFlagsA = 0;
   public static int comboCount = 0;
   public static int activeTab;
   public static int deaths;
   public static int hits;
   public static int currentCommand;
   public static int ammo;
   public static byte clearedMask2 = 0;
   public static boolean isNight = false;
   public static byte[] keyBuf4 = new byte[4];
   public static byte[] cellStates2 = new byte[12];
   public static int coins2 = 0;
   public static byte[] cellFlags = new byte[60];
   public static byte[] cellMarks2 = new byte[60];
   public static int cellCount = 0;
   public static int cursorCell;
   public static boolean isTimedMode;
   public static boolean isWinResult;
   public static int lastCell = -1;
   public static int lastSubSlot = -1;
   public static int gridLeft;
   public static int currentRow;
   public static int cellWidth;
   public static int rowEnd;
   public static byte bonusTier;
   public static int bonusGain;
   public static int cursorX;
   public static int cursorY;
   public static int hoverRow;
   public static int hoverCol;
   public static boolean jumping;
   public static int hitX;
   public static int hitY;
   public static int hitW;
   public static int animFrame;
   public static int attackPower;
   public static int bestScore2;
   public static boolean battleOver = false;
   public static int boardCols = 8;
   public static int boardRows = 7;
   public static int[] animStates = new int[56];
   public static int cursorCol2;
   public static int cursorRow;
   public static int[] matchCounts = new int[5];
   public static int boardOriginY;
   public static int cycleLength = 6;
   public static int currentScreen;
   public static int fallbackState;
   public static int stateTicks;
   public static int lockedColumn;
   public static int bonusTimer = 0;
   public static int gameMode;
   public static int fadeTimer;
   public static int cameraX;
   public static int lastTurn;
   public static int currentMap = -1;
   public static int difficulty;
   public static int displayScore;
   public static int bonusIndex;
   public static int animStep;
   public static boolean boardDone;
   public static int dialogPage = 0;
   public static int animFromCell;
   public static int cheatLevel;
   public static int dirtyFlag;
   public static int fallSpeed;
   public static int energy;
   public static boolean bossFlag;
   public static int bossHp;
   public static int bossPhase;
   public static int bossTimer;
   public static int isTouch = 0;
   public static int hpBarLength;
   public static int moveCount = 0;
   public static int[][] boardHistory = new int[16][56];
   public static int fadeIndex;
   public static int heldKeys;
   public static int pressedKeys;
   public static int[] keyQueue = new int[32];
   public static int dragX = 0;
   public static int dragY = 0;
   public static int backgroundDirty;
   public static int dirtyFlags;
   public static int idleCounter;
   public static Sprite smallFont;
   public static Sprite largeFont;
   public static Sprite[] sprites;
   public static Sprite cursorSprite;
   public static boolean isHighScoreRun;

    private static boolean evaluateCell() {
      boolean changed = false;
      cursorX = -1;
      cursorY = -1;
      hoverRow = -1;
      hoverCol = -1;
      if (gameMode == 5) {
         changed = true;
         if (keyBuf4[difficulty] == 0) {
            keyBuf4[difficulty] = 1;
            if (difficulty < 3) {
               cellCount += 5;
               int index = cellCount / 5 - 1;
               if (cellStates2[index] == 0) {
                  cellStates2[index] = 1;
               }

               cursorX = 2 + 2 * difficulty;
               hoverCol = 1 + 2 * difficulty;
            } else {
               hoverCol = 1 + 2 * difficulty;
               battleOver = true;
            }
         }
      } else {
         if (bonusTier > cellMarks2[cursorCell]) {
            cellMarks2[cursorCell] = bonusTier;
         }

         if (boardDone && cellFlags[cursorCell] == 0) {
            cellFlags[cursorCell] = 1;
            int count = 0;

            int group;
            for(group = cellWidth; group < rowEnd; ++group) {
               if (group <= cellCount && cellFlags[group] == 1) {
                  ++count;
               }
            }

            if (count == 15) {
               group = cursorCell / 15;
               int bit = 1 << group;
               if ((doneFlagsA & bit) == 0) {
                  comboCount |= bit;
               }

               changed = true;
               if (keyBuf4[group] == 2) {
                  keyBuf4[group] = 0;
                  cursorX = 1 + 2 * group;
               }
            } else if (count % 5 == 0) {
               cellCount += 5;
               cursorY = cellCount / 5 - 1;
               if (cellStates2[cursorY] == 0) {
                  cellStates2[cursorY] = 1;
               }

               switch(cursorY) {
               case 1:
                  hoverRow = 13;
                  bonusTimer |= 1;
                  break;
               case 2:
                  hoverCol = 0;
                  break;
               case 4:
                  hoverRow = 16;
                  bonusTimer |= 2;
                  break;
               case 5:
                  hoverCol = 2;
                  break;
               case 6:
               case 9:
               default:
                  break;
               case 7:
                  hoverRow = 15;
                  bonusTimer |= 4;
                  break;
               case 8:
                  hoverCol = 4;
                  break;
               case 10:
                  hoverRow = 14;
                  bonusTimer |= 8;
                  break;
               case 11:
                  hoverCol = 6;
               }
            }
         }
      }

      if (cellCount > 60) {
         cellCount = 60;
      }

      if (hoverCol != -1) {
         clearedMask2 |= (byte)(1 << hoverCol);
      }

      return changed;
   }

    private static void finishTurn() {
      if (cursorY == -1 && hoverRow == -1 && hoverCol == -1 && cursorX == -1 && !battleOver) {
         resolveMove(jumping);
      } else {
         backgroundDirty = -1;
         dirtyFlags = -1;
         setScreen(17);
      }

   }

    private static void updateHelp() {
      backgroundDirty = -1;
      int previousCell = cursorCell;
      if ((pressedKeys & 2304) != 0) {
         cursorCell += 5;
         if (cursorCell >= rowEnd || cursorCell >= cellCount) {
            cursorCell -= 5;
         }
      }

      if ((pressedKeys & 1028) != 0) {
         cursorCell -= 5;
         if (cursorCell < cellWidth) {
            cursorCell += 5;
         }
      }

      if ((pressedKeys & 4112) != 0) {
         --cursorCell;
         if (cursorCell < cellWidth) {
            cursorCell = rowEnd - 1;
            if (cursorCell >= cellCount) {
               cursorCell = cellCount - 1;
            }
         }
      }

      if ((pressedKeys & 8256) != 0) {
         ++cursorCell;
         if (cursorCell >= rowEnd || cursorCell >= cellCount) {
            cursorCell = cellWidth;
         }
      }

      if (previousCell != cursorCell) {
         drawBottomBar((cursorCell - cellWidth) % 5);
      }

      if ((pressedKeys & 81952) != 0) {
         clearPressedKeys();
         moveCursorToCell();
      } else {
         if ((pressedKeys & 0x8000) != 0) {
            clearPressedKeys();
            dirtyFlags = -1;
            backgroundDirty = -1;
            popState();
         }

         applyPause();
      }
   }

    private static void drawSkills(Graphics g) {
      if (dirtyFlags != 0) {
         dirtyFlags = 0;
         drawFrame(-1, false);
         String title;
         if (isWinResult) {
            title = getText2(1);
         } else {
            title = getText2(2);
         }

         largeFont.drawString(screenGraphics, title, 88, 18, 3);
         sprites[6].paintFrame(screenGraphics, 0, 0, 186, 0, 0, 0);
         String text = getText2(199);
         smallFont.alignment = 0;
         smallFont.setMode(12);
         short[] lines = smallFont.wrapText(text, 96);
         smallFont.drawWrappedText(screenGraphics, text, lines, 70, 109, 0, -1, 6);
         drawItemIcons(screenGraphics, 70, 65);
      }

      if (backgroundDirty != 0) {
         backgroundDirty = 0;
         g.drawImage(backBuffer, 0, 0, 20);
      }

   }

    private static void updateCredits() {
      if ((pressedKeys & 81952) != 0) {
         if (isWinResult) {
            advanceRow();
         } else {
            cellCount = 5;
            cellStates2[0] = 1;
            dirtyFlags = -1;
            backgroundDirty = -1;
            setScreen(14);
         }
      }

   }

    private static void updateLogo() {
      drawFrame(0, false);
      largeFont.drawString(screenGraphics, getText2(2), 88, 18, 3);
      sprites[8].paintFrame(screenGraphics, 0, 58, 112, 0, 0, 0);
      smallFont.setMode(5);
      smallFont.drawString(screenGraphics, (new StringBuffer()).append(getText2(137)).append(" ").append(coins2).toString(), 88, 40, 17);

      for(int i = 0; i < 8; ++i) {
         if (isUnlocked(i)) {
            sprites[37].setMode(0);
            if (i > 0) {
               sprites[37].paintFrame(screenGraphics, 9 + i - 1, 58, 112, 0, 0, 0);
            }
         } else {
            sprites[37].setMode(1);
         }

         sprites[37].paintFrame(screenGraphics, 1 + i, 58, 112, 0, 0, 0);
      }

   }

    private static void updateSplash() {
      screenGraphics.setColor(-601386);
      screenGraphics.fillRect(0, 163, 176, 23);
      if (isUnlocked(1)) {
         cursorSprite.paintFrame(screenGraphics, 1, 0, 174, 0, 0, 0);
         cursorSprite.paintFrame(screenGraphics, 2, 175, 174, 0, 0, 0);
      }

      smallFont.setMode(4);
      String text = (new StringBuffer()).append(getText2(171 + 2 * currentRow)).append(" - ").append(getText2(171 + 2 * currentRow + 1)).toString();
      short[] lines = smallFont.wrapText(text, 160);
      smallFont.alignment = 1;
      smallFont.drawWrappedText(screenGraphics, text, lines, 88, 174, 0, -1, 3);
   }

    private static void drawHelp(Graphics g) {
      if (dirtyFlags != 0) {
         dirtyFlags = 0;
         updateLogo();
         updateSplash();
         drawItemIcons(screenGraphics, 63, 64);
      }

      g.drawImage(backBuffer, 0, 0, 20);
      sprites[37].setMode(2);
      sprites[37].paintFrame(g, 1 + currentRow, 58, 112, 0, 0, 0);
      int fromX = 58 + barCurrent[gridLeft];
      int fromY = 112 + barTarget[gridLeft];
      int toX = 58 + barCurrent[currentRow];
      int toY = 112 + barTarget[currentRow];
      if (currentRow != gridLeft) {
         Sprite.drawAnimatedLine(g, toX, toY, fromX, fromY, -39254, 2, frameCounter % 6);
      }

      sprites[37].paintFrame(g, 16, fromX, fromY, 0, 0, 0);
   }

    private static void updateStatus() {
      int direction = 0;
      if ((pressedKeys & 4112) != 0) {
         direction = 4112;
      }

      if ((pressedKeys & 8256) != 0) {
         direction = 8256;
      }

      if ((pressedKeys & 1028) != 0) {
         if (currentRow >= 3 && currentRow <= 5) {
            direction = 8256;
         } else {
            direction = 4112;
         }
      }

      if ((pressedKeys & 2304) != 0) {
         if (currentRow >= 3 && currentRow <= 5) {
            direction = 4112;
         } else {
            direction = 8256;
         }
      }

      if (direction == 4112) {
         backgroundDirty = -1;

         do {
            --currentRow;
            if (currentRow < 0) {
               currentRow = 7;
            }
         } while(!isUnlocked(currentRow));
      }

      if (direction == 8256) {
         backgroundDirty = -1;

         do {
            ++currentRow;
            if (currentRow >= 8) {
               currentRow = 0;
            }
         } while(!isUnlocked(currentRow));
      }

      if (direction != 0) {
         updateSplash();
      }

      if ((pressedKeys & 0x8000) != 0) {
         dirtyFlags = -1;
         backgroundDirty = -1;
         popState();
      }

      if ((pressedKeys & 81952) != 0) {
         setVolume(currentRow);
      }

      if (isHighScoreRun) {
         idleCounter = 0;
         backgroundDirty = -1;
         dirtyFlags = -1;
         int lastUnlocked = 0;

         int i;
         for(i = 0; i < 4; ++i) {
            if (isUnlocked(i * 2)) {
               lastUnlocked = i;
            }
         }

         doneFlagsA |= 1 << lastUnlocked;
         lastUnlocked = lastUnlocked + 1;

         for(i = 0; i < lastUnlocked * 15; ++i) {
            cursorCell = i;
            gameMode = cursorCell % 5;
            difficulty = cursorCell / 5;
            boardDone = true;
            cellWidth = i - i % 15;
            rowEnd = cellWidth + 15;
            bonusTier = 0;
            evaluateCell();
            if (i % 15 == 14) {
               difficulty = i / 15;
               gameMode = 5;
               evaluateCell();
            }
         }

         battleOver = false;
         endBoardPass(true);
      }

   }

    private static void setVolume(int row) {
      backgroundDirty = -1;
      dirtyFlags = -1;
      currentRow = row;
      // marker start and target positions are kept in 8.8 fixed point
      if (gridLeft == -1) {
         hitX = 22528;
         hitY = 8192;
      } else {
         hitX = 58 + barCurrent[gridLeft] << 8;
         hitY = 112 + barTarget[gridLeft] << 8;
      }

      hitW = 58 + barCurrent[row] << 8;
      animFrame = 112 + barTarget[row] << 8;
      int steps;
      if ((steps = (Math.abs(hitW - hitX) + Math.abs(animFrame - hitY)) / 10 >> 8) == 0) {
         steps = 1;
      }

      attackPower = (hitW - hitX) / steps;
      bestScore2 = (animFrame - hitY) / steps;
      pushState();
      setScreen(15);
   }

    private static void updateItems() {
      backgroundDirty = -1;
      if (hitX == hitW && hitY == animFrame) {
         gridLeft = currentRow;
         if (currentRow % 2 == 0) {
            pickRowRange();
         } else {
            gameMode = 5;
            displayScore = 0;
            countTypes();
            setScreen(4);
            difficulty = currentRow / 2;
            isTimedMode = true;
            startGame2();
         }
      }

      if (Math.abs(hitX - hitW) > Math.abs(attackPower)) {
         hitX += attackPower;
      } else {
         hitX = hitW;
      }

      if (Math.abs(hitY - animFrame) > Math.abs(bestScore2)) {
         hitY += bestScore2;
      } else {
         hitY = animFrame;
      }

   }

    private static void drawCredits(Graphics g) {
      if (dirtyFlags != 0) {
         dirtyFlags = 0;
         updateLogo();
         updateSplash();
      }

      if (backgroundDirty != 0) {
         backgroundDirty = 0;
         g.drawImage(backBuffer, 0, 0, 20);
         int x = hitX >> 8;
         int y = hitY >> 8;
         sprites[37].paintFrame(g, 16, x, y, 0, 0, 0);
      }

   }

    private static boolean isUnlocked(int index) {
      if (index % 2 == 0) {
         if (index / 2 * 15 < cellCount) {
            return true;
         } else {
            return false;
         }
      } else if (keyBuf4[index / 2] != 2) {
         return true;
      } else {
         return false;
      }
   }

    private static void resolveMove(boolean finish) {
      if (cursorX != -1) {
         currentRow = cursorX;
      }

      if (isWinResult) {
         advanceRow();
      } else if (finish) {
         dirtyFlags = -1;
         backgroundDirty = -1;
         popState();
         if (battleOver) {
            popState();
         }
      } else {
         pickRowRange();
      }

   }

    private static void updateClock() {
      if (actionLock == 0) {
         playSound(30);
      }

      if (pressedKeys != 0) {
         pauseMusic();
         resolveMove(cursorX != -1 || battleOver);
         if (battleOver) {
            battleOver = false;
         }
      }

   }

    private static void drawSplash(Graphics g) {
      if (dirtyFlags != 0) {
         dirtyFlags = 0;
         smallFont.alignment = 0;
         drawFrame(-1, false);
         largeFont.drawString(screenGraphics, getText2(2), 88, 18, 3);
         String text;
         short[] lines;
         if (battleOver) {
            sprites[6].paintFrame(screenGraphics, 0, 0, 186, 0, 0, 0);
            text = getText2(200);
            smallFont.setMode(12);
            lines = smallFont.wrapText(text, 96);
            smallFont.drawWrappedText(screenGraphics, text, lines, 70, 102, 0, -1, 6);
         } else if (cursorX != -1) {
            text = (new StringBuffer()).append(getText2(214)).append("\u0001\f").append(getText2(171 + 2 * cursorX)).append("\u0001\u00ff").toString();
            lines = smallFont.wrapText(text, 156);
            smallFont.setMode(1);
            smallFont.drawWrappedText(screenGraphics, text, lines, 88, 109, 0, -1, 3);
         } else {
            text = "";
            if (cursorY != -1) {
               text = (new StringBuffer()).append(text).append(getText2(213)).append("\u0001\f").append(getText2(187 + cursorY)).append("\u0001\u00ff\n\n").toString();
            }

            if (hoverRow != -1) {
               text = (new StringBuffer()).append(text).append(getText2(211)).append("\u0001\f").append(getText2(hoverRow)).append("\u0001\u00ff\n").toString();
            }

            lines = smallFont.wrapText(text, 156);
            smallFont.setMode(1);
            smallFont.drawWrappedText(screenGraphics, text, lines, 88, 109, 0, -1, 3);
         }

         smallFont.setMode(5);
         smallFont.drawString(screenGraphics, getText2(102), 88, 192, 3);
      }

      if (backgroundDirty != 0) {
         backgroundDirty = 0;
         g.drawImage(backBuffer, 0, 0, 0);
      }

   }

    private static void setSoundIndex(int state) {
      currentScreen = state;
   }

    private static void updateSound() {
      if (gameMode == 0) {
         boardDone = true;

         for(int i = 0; i < 5; ++i) {
            if (matchCounts[i] > 1) {
               --matchCounts[i];
            }

            if (matchCounts[i] == 0) {
               boardDone = false;
            }
         }
      }

   }

    private static boolean hasDialog() {
      if (menuCount != 4) {
         return false;
      } else if (isPaused()) {
         return false;
      } else if (currentScreen != 8 && currentScreen != 36 && (currentScreen != 35 || !boardDone) && currentScreen != 18 && currentScreen != 17 && currentScreen != 21) {
         return currentScreen == 6 && stateTicks >= 200 ? false : true;
      } else {
         return false;
      }
   }

    private static boolean prepareAndRedraw() {
      if (!hasDialog()) {
         if (isPaused()) {
            for(int i = 0; i < 56; ++i) {
               animStates[i] = -1;
            }
         }

         return false;
      } else {
         pauseMusic();
         System.gc();

         for(int i = 1; i <= crateTileIds.length - 3; ++i) {
            int code;
            if ((code = crateTileIds[i] & -196609) == 32) {
               if (isTimedMode && !isWinResult) {
                  crateTileIds[i] &= -131073;
               } else {
                  crateTileIds[i] |= 131072;
               }
            }

            if (code == 31) {
               if (gameMode != 8 && gameMode != 9) {
                  crateTileIds[i] &= -131073;
               } else {
                  crateTileIds[i] |= 131072;
               }
            }
         }

         pushState();
         setMenu(crateTileIds, 1);
         setScreen(5);
         drawBoard(screenGraphics);
         drawPause(screenGraphics);
         return true;
      }
   }

    private static void updateMusic() {
      if (dialogPage > 0) {
         --dialogPage;
      }

      applyPause();
      updateSound();
      if (lastInput >= 0) {
         --lastInput;
      }

      if ((heldKeys & 65536) == 0 && lastInput != 0 || !prepareAndRedraw()) {
         if ((currentScreen == 2 || currentScreen == 4) && fadeIndex > 0) {
            showPopup();
         } else {
            switch(currentScreen) {
            case 0:
               updateStart();
               break;
            case 1:
               updateMove();
               break;
            case 2:
               updatePlaying();
               break;
            case 3:
               updateCheck();
               break;
            case 4:
               updateWait();
               break;
            case 5:
               updateIdle();
               break;
            case 6:
               updateGameOver();
               return;
            case 7:
               updateLevelEnd();
               return;
            case 8:
               advanceRoundEnd();
               break;
            case 9:
            case 11:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            default:
               break;
            case 10:
               runSlideAnimation();
               break;
            case 12:
               updateFail();
               break;
            case 13:
               startHint();
               break;
            case 14:
               runSwapAnimation();
               break;
            case 15:
               tickReset();
               return;
            case 16:
               tickTransition();
               return;
            case 17:
               runOpeningAnimation();
               break;
            case 18:
               tickMenuWait();
               break;
            case 19:
               updateIntro();
               return;
            case 20:
               updateTransition();
               break;
            case 21:
               updateMenu();
               return;
            case 35:
               updateGameplay();
               break;
            case 36:
               advanceRoundEnd();
            }

            switch(currentScreen) {
            case 0:
            case 1:
               if (energy == 0) {
                  if (gameMode == 1 && !isTimedMode) {
                     setSoundIndex(6);
                     stateTicks = 0;
                     dialogPage = 0;
                     return;
                  }

                  if (!boardDone && (gameMode == 0 || gameMode == 2 || gameMode == 1 || gameMode == 3)) {
                     setSoundIndex(7);
                     if (gameMode == 4) {
                        drawHistoryBar(screenGraphics);
                     }

                     stateTicks = 0;
                     dialogPage = 0;
                     playSound(20);
                     return;
                  }
               }
            case 2:
            case 3:
            case 4:
               if (!boardDone) {
                  ++cheatLevel;
                  if (cheatLevel >= 12) {
                     cheatLevel = 0;
                     ++moveCount;
                     if (!bossFlag) {
                        --energy;
                        if (energy < 0) {
                           energy = 0;
                        }
                     }
                  }

                  if (bossFlag) {
                     ++dirtyFlag;
                     if (dirtyFlag >= fallSpeed) {
                        dirtyFlag = 0;
                        fallSpeed = 12 - (moveCount - hpBarLength) / 60;
                        if (fallSpeed < 1) {
                           fallSpeed = 1;
                        }

                        --energy;
                        if (energy < 0) {
                           energy = 0;
                        }
                     }
                  }

                  ++bossHp;
               }
            default:
            }
         }
      }
   }

    // key masks: 4112 left, 8256 right, 1028 up, 2304 down; the cursor wraps around the board
    private static void setFade(int keys) {
      if ((keys & 4112) != 0) {
         GameCanvas.isTouch = 2;
         --GameCanvas.cursorCol2;
         if (GameCanvas.cursorCol2 < 0) {
            setFocus(GameCanvas.boardCols - 1, GameCanvas.cursorRow);
         }
      }

      if ((keys & 8256) != 0) {
         GameCanvas.isTouch = 2;
         ++GameCanvas.cursorCol2;
         if (GameCanvas.cursorCol2 >= GameCanvas.boardCols) {
            setFocus(0, GameCanvas.cursorRow);
         }
      }

      if ((keys & 1028) != 0) {
         GameCanvas.isTouch = 2;
         --GameCanvas.cursorRow;
         if (GameCanvas.cursorRow < 0) {
            setFocus(GameCanvas.cursorCol2, GameCanvas.boardRows - 1);
         }
      }

      if ((keys & 2304) != 0) {
         GameCanvas.isTouch = 2;
         ++GameCanvas.cursorRow;
         if (GameCanvas.cursorRow >= GameCanvas.boardRows) {
            setFocus(GameCanvas.cursorCol2, 0);
         }
      }

   }

    private static boolean canContinue() {
      for(int i = 0; i < GameCanvas.dragY; ++i) {
         GameCanvas.bossPhase = 12;
         GameCanvas.bossTimer = GameCanvas.keyQueue[GameCanvas.dragX - GameCanvas.dragY + i + 32 & 31];
         setFade(GameCanvas.bossTimer);
      }

      // repeat a held key: first after 12 ticks, then every 2 ticks
      if (GameCanvas.bossTimer != 0) {
         if ((GameCanvas.heldKeys & GameCanvas.bossTimer) == 0) {
            GameCanvas.bossTimer = 0;
         } else {
            --GameCanvas.bossPhase;
            if (GameCanvas.bossPhase == 0) {
               GameCanvas.bossPhase = 2;
               setFade(GameCanvas.bossTimer);
            }
         }
      }

      GameCanvas.dragX = 0;
      GameCanvas.dragY = 0;
      return false;
   }

    private static void tickReset() {
      ++GameCanvas.stateTicks;
      if (GameCanvas.stateTicks == 10) {
         resetStack();
         setScreen(2);
         pushMenu(GameCanvas.mainMenu);
      }

   }

    private static void tickTransition() {
      ++GameCanvas.stateTicks;
      if (GameCanvas.stateTicks == 10) {
         GameCanvas.currentScreen = GameCanvas.fallbackState;
         onLevelEnd();
      }

   }
}
