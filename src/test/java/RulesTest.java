/*
 * Tests the game's rules directly on one quick-play game held still. start reaches timed play and
 * then sets the suspended flag, so the game's own loop stops updating. Each test writes the board
 * and fields it needs and steps frames itself: frames calls the private updateInput and update in
 * the loop's order, and tap feeds key events between frames. idlePlay resets state, mode, board
 * size and overlays before each test. settle steps frames until the board is at rest, closing any
 * tip band with FIRE.
 */
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules the jobs rest on, on a game held still: the frame loop is frozen by the game's own pause
 * flag and frames are stepped here, input then update, as the loop does.
 */
public class RulesTest extends GameTest {

    @BeforeClass
    public static void start() throws Exception {
        startToMainMenu();
        GameEngine.achievedBits = 15;
        choose(3);
        choose(13);
        waitFor("the level title", () -> GameEngine.gameState == 4 && GameEngine.screenState == 19);
        pressUntil(FIRE, "play", () -> GameEngine.screenState == 0);
        // From here the loop stays held for the whole class, and frames runs updates on the test
        // thread. The 200 ms sleep matches the one frozen uses.
        GameEngine.suspended = true;
        Thread.sleep(200);
    }

    @Before
    public void idlePlay() {
        // Tests leave state behind, so each one starts in play (4) at rest (0), in timed mode 1 on
        // an 8x7 board, with no goal, no tip band and no queued hints.
        GameEngine.gameState = 4;
        GameEngine.screenState = 0;
        GameEngine.gameMode = 1;
        GameEngine.boardWidth = 8;
        GameEngine.boardHeight = 7;
        GameEngine.goalReached = false;
        GameEngine.bandView = -1;
        GameEngine.queuedHintCount = 0;
    }

    static void frames(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            call("updateInput");
            call("update");
        }
    }

    static void tap(int keyCode) throws Exception {
        // The press and the release each get a frame, so updateInput sees the key down in one
        // frame and up in the next.
        GameEngine.instance.keyPressed(keyCode);
        frames(1);
        GameEngine.instance.keyReleased(keyCode);
        frames(1);
    }

    /** Sets the 8x7 board from kinds(column, row) and lets the moves be counted again. */
    interface Kinds {
        int at(int column, int row);
    }

    static void setBoard(Kinds kinds) {
        for (int i = 0; i < 56; i++) {
            // Cell i is column i % 8, row i / 8. Pickups are cleared to -1, and resetting
            // possibleMovesCounted makes the next update count moves on the new board.
            GameEngine.board[i] = kinds.at(i % 8, i / 8);
            GameEngine.cellPickups[i] = -1;
        }
        GameEngine.possibleMovesCounted = false;
    }

    static void settle() throws Exception {
        // Steps at most 400 frames. A tip band (bandView not -1) holds the board, so it is closed
        // with FIRE as soon as it opens.
        for (int i = 0; i < 400 && (GameEngine.screenState != 0 || GameEngine.bandView != -1); i++) {
            frames(1);
            if (GameEngine.bandView != -1) {
                tap(FIRE);
            }
        }
        assertEquals("the board settles", 0, GameEngine.screenState);
    }

    @Test
    public void runsOfThreeOrMoreAreFoundInBothDirections() throws Exception {
        // (c + r) % 3 has no runs. Cells 0 to 2 set to 5 make a row run of three, and column 7,
        // rows 2 to 6, set to 4 makes a column run of five: 2 combos over 3 + 5 cells.
        setBoard((c, r) -> (c + r) % 3);
        GameEngine.board[0] = GameEngine.board[1] = GameEngine.board[2] = 5;
        for (int r = 2; r < 7; r++) {
            GameEngine.board[7 + 8 * r] = 4;
        }
        call("countCombos");
        assertEquals(2, GameEngine.comboTotal);
        assertEquals(3 + 5, GameEngine.comboCellCount);
        for (int i = 0; i < 56; i++) {
            // Only those eight cells may carry a combo flag.
            boolean inRun = i < 3 || (i % 8 == 7 && i / 8 >= 2);
            assertEquals("cell " + i, inRun, GameEngine.comboFlags[i] != 0);
        }
    }

    @Test
    public void fourInALineMakesALineGemAndFiveAColourConverter() throws Exception {
        // row 0: 1 1 x 1 1 with a 1 under x; swapping them down lines up five 1s
        setBoard((c, r) -> r % 2 == 0 ? c % 2 : 2 + c % 2);
        GameEngine.board[0] = GameEngine.board[1] = GameEngine.board[3] = GameEngine.board[4] = 1;
        GameEngine.board[10] = 1;
        // Cell 5 is 1 in the base pattern; setting it to 0 keeps the run after the swap at exactly
        // five, for bit 0x80.
        GameEngine.board[5] = 0;
        assertTrue("a colour converter", swapMakes(0x80));

        // The board is laid again so that the first swap's results do not carry over. The swap now
        // lines up four 1s, for bit 0x1000.
        setBoard((c, r) -> r % 2 == 0 ? c % 2 : 2 + c % 2);
        GameEngine.board[0] = GameEngine.board[1] = GameEngine.board[3] = 1;
        GameEngine.board[10] = 1;
        assertTrue("a line gem", swapMakes(0x1000));
    }

    static void swap(int column, int row, int direction) throws Exception {
        GameEngine.cursorCol = column;
        GameEngine.cursorRow = row;
        tap(FIRE);
        // The swap needs the gem to be selected first (screen 1).
        assertEquals("selected", 1, GameEngine.screenState);
        tap(direction);
        settle();
    }

    /** Swaps cell (2,0) down and steps frames until a gem with the bit appears (a cascade may clear it later). */
    static boolean swapMakes(int bit) throws Exception {
        GameEngine.cursorCol = 2;
        GameEngine.cursorRow = 0;
        tap(FIRE);
        tap(DOWN);
        // Steps up to 100 frames and stops as soon as a gem with the bit exists, since a later
        // cascade could clear it before settle ends.
        for (int i = 0; i < 100 && !hasSpecial(bit); i++) {
            frames(1);
        }
        boolean made = hasSpecial(bit);
        // Settling after the check leaves the board at rest for the next swap.
        settle();
        return made;
    }

    static boolean hasSpecial(int bit) {
        for (int i = 0; i < 56; i++) {
            // Special gems are bits on the kind value, found by masking each cell.
            if ((GameEngine.board[i] & bit) != 0) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aFullRedrawBakesTheSettledTilesAgain() throws Exception {
        setBoard((c, r) -> (c + r) % 3);
        GameEngine.board[9] = 7; // a kind without art, drawn as a red square
        // Every cell starts dirty at 2; two paints are needed to bring cell 9 down to 1, meaning
        // baked into the background.
        java.util.Arrays.fill(GameEngine.cellDirty, 2);
        screen();
        screen();
        assertEquals("baked into the background", 1, GameEngine.cellDirty[9]);
        // backBufferDirty -1 forces the full redraw. The pixel sampled 17 past the board offset on
        // both axes must show cell 9's red, so the baked tile is drawn again.
        GameEngine.backBufferDirty = -1;
        int[] pixel = new int[1];
        screen().getRGB(pixel, 0, 1, GameEngine.boardOffsetX + 17, GameEngine.boardOffsetY + 17, 1, 1);
        assertEquals(0xFF0000, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void aBoardWithoutMovesIsShuffledIntoOneWithMoves() throws Exception {
        // This board has no swap that makes a line, so possibleMoveScore is 0, and one frame
        // brings screen 17, no more moves.
        setBoard((c, r) -> (c + r) % 3);
        call("countPossibleMoves");
        assertEquals(0, GameEngine.possibleMoveScore);
        frames(1);
        assertEquals("no more moves", 17, GameEngine.screenState);
        // settle runs the shuffle to rest. The new board must have a move and, as countCombos
        // shows, no ready line.
        settle();
        call("countPossibleMoves");
        assertTrue(GameEngine.possibleMoveScore > 0);
        call("countCombos");
        assertEquals("no line left after the shuffle", 0, GameEngine.comboTotal);
    }

    @Test
    public void starsComeFromEnergyLeftOrPuzzleMovesAndOnlyImprovementsPay() throws Exception {
        // Cell 40 on level 8 already has one star, so bonus points are paid only for stars above
        // that.
        GameEngine.currentCell = 40;
        GameEngine.levelIndex = 8;
        GameEngine.cellStars[40] = 1;
        // In mode 2 these pairs mark the bounds: below 15 energy no stars, 15 to 34 one, 35 to 49
        // two, and 50 and up three.
        int[][] energyStars = {{14, 0}, {15, 1}, {34, 1}, {35, 2}, {49, 2}, {50, 3}};
        GameEngine.gameMode = 2;
        for (int[] row : energyStars) {
            GameEngine.energy = row[0];
            call("computeBonus");
            assertEquals("energy " + row[0], row[1], GameEngine.earnedStars);
        }
        // The last call raised the stars from 1 to 3; the expected bonus at level 8 is 2500 * 3 -
        // 500 * 3 = 6000.
        assertEquals("from 1 to 3 stars at level 8", 2500 * 3 - 500 * 3, GameEngine.starBonusPoints);
        GameEngine.gameMode = 4;
        // In puzzle mode 4, stars come from the move count against rowLimits[8]: up to limit + 2
        // gives three, limit + 3 to + 5 two, + 6 one, and + 7 none.
        int limit = GameEngine.rowLimits[8];
        int[][] moveStars = {{limit + 2, 3}, {limit + 3, 2}, {limit + 6, 1}, {limit + 7, 0}};
        for (int[] row : moveStars) {
            GameEngine.actionCount = row[0];
            call("computeBonus");
            assertEquals(row[0] + " moves", row[1], GameEngine.earnedStars);
        }
        // The last call earned no stars, so no points are paid.
        assertEquals("no improvement, no points", 0, GameEngine.starBonusPoints);
    }

    @Test
    public void puzzleMovesAreUndoneAndRedone() throws Exception {
        GameEngine.gameMode = 4;
        // loadPuzzle 5 lays a fixed board, and one frame runs before the snapshot.
        call("loadPuzzle", 5);
        frames(1);
        int[] before = GameEngine.board.clone();
        swap(2, 0, RIGHT);
        frames(1);
        int[] after = GameEngine.board.clone();
        // Puzzle boards do not refill, so cell 0 stays empty (kind 25) after the swap clears row
        // 0.
        assertEquals("the first row is cleared and nothing falls in", 25, after[0]);
        // Key 1 undoes once, and a second tap finds no earlier move; key 3 redoes the move.
        tap('1');
        assertArrayEquals("undo", before, GameEngine.board);
        tap('1');
        assertArrayEquals("nothing more to undo", before, GameEngine.board);
        tap('3');
        assertArrayEquals("redo", after, GameEngine.board);
    }

    @Test
    public void cardsOfOnePairStayTurnedAndOthersTurnBack() throws Exception {
        GameEngine.gameMode = 5;
        GameEngine.careerMode = false;
        // cellFlags2 holds each card's face. The search looks for a matching card and a
        // non-matching card among rows 0 to 5, columns 0 to 5.
        call("setupCardBoard");
        int first = 0;
        int pair = -1;
        int other = -1;
        for (int i = 1; i < 48; i++) {
            if (i % 8 < 6 && GameEngine.cellFlags2[i] == GameEngine.cellFlags2[first] && pair < 0) {
                pair = i;
            } else if (i % 8 < 6 && GameEngine.cellFlags2[i] != GameEngine.cellFlags2[first] && other < 0) {
                other = i;
            }
        }
        pick(first);
        pick(other);
        // Twelve frames let the two turned cards resolve. A mismatch turns both back to 25; a
        // match sets bit 0x8000 on both and lowers cardsLeft by 2.
        frames(12);
        assertEquals("turned back", 25, GameEngine.board[first]);
        assertEquals(25, GameEngine.board[other]);
        int left = GameEngine.cardsLeft;
        pick(first);
        pick(pair);
        frames(12);
        assertEquals(0x8000, GameEngine.board[first] & 0x8000);
        assertEquals(0x8000, GameEngine.board[pair] & 0x8000);
        assertEquals(left - 2, GameEngine.cardsLeft);
    }

    static void pick(int cell) throws Exception {
        GameEngine.cursorCol = cell % 8;
        GameEngine.cursorRow = cell / 8;
        tap(FIRE);
    }

    @Test
    public void theSaveRecordHoldsEachValueAtItsPlaceAndReadsBack() throws Exception {
        // Distinct byte patterns reveal the byte order: both ints are stored low byte first, at
        // offsets 0 and 98.
        GameEngine.playTimeSeconds = 0x01020304;
        GameEngine.score = 0x11121314;
        GameEngine.unlockedCells = 25;
        GameEngine.cellDone[3] = 1;
        GameEngine.cellStars[3] = 2;
        GameEngine.bonusGameStates[2] = 1;
        GameEngine.kindClearedTotal[5] = 4444;
        GameEngine.specialAwards = 6;
        GameEngine.languageIndex = 3;
        GameEngine.hintMode = 2;
        // persistState true writes the 189-byte record; false reads it back.
        call("persistState", true);
        byte[] record = savedRecord();
        assertEquals(189, record.length);
        assertArrayEquals(new byte[] {4, 3, 2, 1}, java.util.Arrays.copyOfRange(record, 0, 4));
        assertArrayEquals(new byte[] {0x14, 0x13, 0x12, 0x11}, java.util.Arrays.copyOfRange(record, 98, 102));
        assertEquals(2 << 2, record[36] & 0x0C);
        // kindClearedTotal entry 5 is stored in two bytes, low byte first, at offsets 66 and 67.
        assertEquals(4444, (record[66] & 0xFF) | (record[67] & 0xFF) << 8);
        assertEquals(25, record[102]);
        assertEquals(1 | 2 << 4, record[104 + 3]);
        assertEquals(1, record[164 + 2]);
        assertEquals(6, record[182]);
        assertEquals(3, record[184]);

        // resetGameState zeroes the score, so the read-back can be seen to restore each value.
        // loadedOk reports the load.
        call("resetGameState");
        assertEquals(0, GameEngine.score);
        call("persistState", false);
        assertEquals(0x11121314, GameEngine.score);
        assertEquals(0x01020304, GameEngine.playTimeSeconds);
        assertEquals(2, GameEngine.cellStars[3]);
        assertEquals(4444, GameEngine.kindClearedTotal[5]);
        assertEquals(3, GameEngine.languageIndex);
        assertTrue(GameEngine.loadedOk);
    }

    @Test
    public void menuItemsAreDisabledHiddenOrLeftOutByTheirFlags() throws Exception {
        // achievedBits 5 sets bits 0 and 2. Quick-play entries 1 and 3 are therefore enabled,
        // while 2 and 4 carry 0x10000.
        GameEngine.achievedBits = 5;
        call("setMenu", GameEngine.quickPlayMenu, 1);
        assertEquals(0, GameEngine.quickPlayMenu[1] & 0x10000);
        assertEquals(0x10000, GameEngine.quickPlayMenu[2] & 0x10000);
        assertEquals(0, GameEngine.quickPlayMenu[3] & 0x10000);
        assertEquals(0x10000, GameEngine.quickPlayMenu[4] & 0x10000);
        int depth = GameEngine.stackTop;
        // Running a disabled entry's command must not push a state.
        call("executeCommand", GameEngine.quickPlayMenu[2]);
        assertEquals("a disabled item does nothing", depth, GameEngine.stackTop);

        // The last two values become the left and right soft commands. Item 5, with 0x20000, is
        // not counted; 29, with 0x80000, is counted but not laid out. That leaves 30 and 7
        // selectable, so a cursor asked for at index 2 lands on index 4.
        int[] menu = {70, 30, 5 | 0x20000, 29 | 0x80000, 7, 63, 64};
        call("setMenu", menu, 2);
        assertEquals("0x20000 items are not counted", 3, GameEngine.menuItemCount);
        assertEquals("0x80000 items are counted but not laid out", 2, GameEngine.selectableCount);
        assertEquals("the cursor moves off both", 4, GameEngine.menuCursor);
        assertEquals(63, GameEngine.leftCommand);
        assertEquals(64, GameEngine.rightCommand);
        // achievedBits goes back to 15, as start set it, because later tests share the game.
        GameEngine.achievedBits = 15;
    }

    @Test
    public void theStateStackRestoresStateMenuAndCursor() throws Exception {
        int depth = GameEngine.stackTop;
        call("setMenu", GameEngine.inGameMenu, 3);
        // pushState saves the state, menu and cursor. Since play (4) is saved, gameOnStack reports
        // true afterwards.
        call("pushState");
        assertEquals(depth + 1, GameEngine.stackTop);
        call("setMenu", GameEngine.exitConfirmMenu, 2);
        assertTrue("a play state is on the stack", GameEngine.gameOnStack);
        // State and menu change after the push. popState brings back state 4, inGameMenu and
        // cursor 3, and resetState empties the stack to -1.
        call("setState", 2);
        call("popState");
        assertEquals(4, GameEngine.gameState);
        assertTrue(GameEngine.currentMenu == GameEngine.inGameMenu);
        assertEquals(3, GameEngine.menuCursor);
        assertEquals(depth, GameEngine.stackTop);
        call("resetState");
        assertEquals(-1, GameEngine.stackTop);
    }
}
