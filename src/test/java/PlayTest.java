/*
 * Plays real rounds through the emulator's key input. Each test enters a quick-play mode with
 * quickPlay, which passes the title screen, then taps or waits and checks the board, score and
 * mode fields. setBoard lays a known board while the frame loop is held, so the outcome of a
 * tapped swap is fixed. start unlocks the modes once for the shared game. The After hook, from
 * play or the in-game menu, confirms the quit and waits for the main menu.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Quick play in every mode, moves on the board, the in-game menu, pause and resume. */
public class PlayTest extends GameTest {

    @BeforeClass
    public static void start() throws Exception {
        startToMainMenu();
        // 15 enables every quick-play item these tests choose.
        GameEngine.achievedBits = 15;
    }

    @After
    public void quitToMainMenu() throws Exception {
        // A test may end in play, in the in-game menu or elsewhere, so each step runs only in its
        // own state.
        if (GameEngine.gameState == 4) {
            pressUntil(RIGHT_SOFT, "the in-game menu", () -> GameEngine.gameState == 5);
        }
        if (GameEngine.gameState == 5) {
            choose(0);
            waitFor("the quit question", () -> GameEngine.currentMenu == GameEngine.quitToMainConfirmMenu);
            choose(47);
        }
        waitFor("the main menu", () -> GameEngine.gameState == 2 && GameEngine.currentMenu == GameEngine.mainMenu);
    }

    /** Starts a quick-play mode from the main menu and waits until it can be played. */
    static void quickPlay(int item) throws Exception {
        // Item 3 of the main menu opens quick play. The item argument is the mode's string id,
        // such as 13 for timed or 14 for cards.
        choose(3);
        waitFor("quick play", () -> GameEngine.currentMenu == GameEngine.quickPlayMenu);
        choose(item);
        waitFor("the level title", () -> GameEngine.gameState == 4 && GameEngine.screenState == 19);
        // The play screen is 0, or 35 in card mode.
        pressUntil(FIRE, "play", () -> GameEngine.screenState == 0 || GameEngine.screenState == 35);
    }

    /** A board of four kinds with no line of three, where swapping cells (2,0) and (3,0) lines up three 1s. */
    static void setBoard() throws InterruptedException {
        frozen(() -> {
            // Rows alternate 0 1 0 1 ... and 2 3 2 3 ..., so there is no run of three anywhere. A
            // dirty value of 2 makes each cell redraw.
            for (int i = 0; i < 56; i++) {
                int column = i % 8;
                int row = i / 8;
                GameEngine.board[i] = row % 2 == 0 ? column % 2 : 2 + column % 2;
                GameEngine.cellDirty[i] = 2;
            }
            // Row 0 becomes 1 1 0 1 .... Swapping (2,0) with (3,0) then gives 1 1 1 0, a run at
            // cells 0 to 2. possibleMovesCounted false makes the game count moves on the new
            // board, and the cursor starts on (2,0).
            GameEngine.board[0] = 1;
            GameEngine.possibleMovesCounted = false;
            GameEngine.cursorCol = 2;
            GameEngine.cursorRow = 0;
        });
    }

    @Test
    public void timedScoreModeMatchesScoresCascadesAndRefills() throws Exception {
        quickPlay(13);
        assertEquals(1, GameEngine.gameMode);
        assertFalse(GameEngine.careerMode);
        setBoard();
        press(FIRE);
        // Screen 1 means a gem is selected; RIGHT then swaps it with (3,0).
        waitFor("a gem selected", () -> GameEngine.screenState == 1);
        press(RIGHT);
        waitFor("points", () -> GameEngine.roundScore > 0);
        waitFor("the board settled", () -> GameEngine.screenState == 0);
        // Kind 25 marks an empty cell, as RulesTest's puzzle test shows, and none may remain once
        // the board settles.
        for (int i = 0; i < 56; i++) {
            assertTrue("cell " + i + " refilled", GameEngine.board[i] != 25);
        }
        assertTrue("gems cleared are counted", GameEngine.totalGemsCleared >= 3);
    }

    @Test
    public void aLineGemMadeInPlayShowsItsTip() throws Exception {
        quickPlay(13);
        setBoard();
        // With 1s at cells 3 and 10, swapping (2,0) down lines up four 1s in row 0, which makes a
        // line gem. hintsSeenEver 0 lets its tip show.
        frozen(() -> {
            GameEngine.board[3] = 1;
            GameEngine.board[10] = 1;
            GameEngine.hintsSeenEver = 0;
        });
        press(FIRE);
        waitFor("a gem selected", () -> GameEngine.screenState == 1);
        press(DOWN);
        // The tip opens as a band view with subtitle Line gem, and bit 16 of hintsSeenEver records
        // that it was shown.
        waitFor("the tip", () -> GameEngine.bandView != -1 && "Line gem".equals(GameEngine.subtitle));
        assertEquals("Made by lining up four gems.", GameEngine.items[0]);
        assertEquals("shown once", 16, GameEngine.hintsSeenEver & 16);
        // FIRE closes the band, which sets bandView back to -1.
        pressUntil(FIRE, "play", () -> GameEngine.bandView == -1);
    }

    @Test
    public void aSwapThatMatchesNothingIsUndone() throws Exception {
        quickPlay(13);
        setBoard();
        // Swapping (2,0) down puts 2 in row 0 and 0 in row 1, and neither lines up three. The game
        // swaps back, restoring board[2] to 0 and board[10] to 2 with no points.
        press(FIRE);
        waitFor("a gem selected", () -> GameEngine.screenState == 1);
        press(DOWN);
        waitFor("the swap undone", () -> GameEngine.screenState == 0);
        assertEquals(0, GameEngine.roundScore);
        assertEquals(0, GameEngine.board[2]);
        assertEquals(2, GameEngine.board[10]);
    }

    @Test
    public void cardModeTurnsCardsAndCountsTimeUp() throws Exception {
        // Item 14 is card mode 5 on screen 35. Its energy is a clock, which must rise over 2.5
        // seconds.
        quickPlay(14);
        assertEquals(5, GameEngine.gameMode);
        assertEquals(35, GameEngine.screenState);
        int time = GameEngine.energy;
        Thread.sleep(2500);
        assertTrue("the clock counts up", GameEngine.energy > time);
    }

    @Test
    public void endlessModeKeepsItsScoreAcrossSessions() throws Exception {
        // An endlessScore set before starting is carried into roundScore when mode 8 begins.
        GameEngine.endlessScore = 40;
        quickPlay(15);
        assertEquals(8, GameEngine.gameMode);
        assertEquals(40, GameEngine.roundScore);
    }

    @Test
    public void readingModeHidesTheBoardClearCell() throws Exception {
        // Item 16 is mode 9. Exactly one cell holds pickup 30, and never on the border: it lies in
        // columns 1 to 6 and rows 1 to 5.
        quickPlay(16);
        assertEquals(9, GameEngine.gameMode);
        int found = 0;
        for (int i = 0; i < 56; i++) {
            if (GameEngine.cellPickups[i] == 30) {
                found++;
                assertTrue("away from the border", i % 8 > 0 && i % 8 < 7 && i / 8 > 0 && i / 8 < 6);
            }
        }
        assertEquals(1, found);
    }

    @Test
    public void inGameMenuResumesAndRestarts() throws Exception {
        quickPlay(13);
        // In quick play, entry 5 of the in-game menu has the 0x20000 bit, which leaves out the
        // level map item.
        press(RIGHT_SOFT);
        waitFor("the in-game menu", () -> GameEngine.gameState == 5 && GameEngine.currentMenu == GameEngine.inGameMenu);
        assertTrue("no level map item in quick play", (GameEngine.inGameMenu[5] & 0x20000) != 0);
        // Item 30 resumes play. Energy is then lowered to 100, so the restart through 31 and 53
        // can be seen to put it back to 300 on a new title screen.
        choose(30);
        waitFor("play again", () -> GameEngine.gameState == 4);
        GameEngine.energy = 100;
        press(RIGHT_SOFT);
        waitFor("the in-game menu", () -> GameEngine.gameState == 5);
        choose(31);
        waitFor("the restart question", () -> GameEngine.currentMenu == GameEngine.restartConfirmMenu);
        choose(53);
        waitFor("a new board", () -> GameEngine.gameState == 4 && GameEngine.screenState == 19);
        assertEquals(300, GameEngine.energy);
    }

    @Test
    public void hidingTheGamePausesItAndShowingItOpensTheInGameMenu() throws Exception {
        quickPlay(13);
        // Showing another Displayable hides the game canvas. The game then sets suspended, and
        // energy must not change for a second.
        Display display = Display.getDisplay(midlet);
        display.setCurrent(new Form("call"));
        waitFor("paused", () -> GameEngine.suspended);
        int energy = GameEngine.energy;
        Thread.sleep(1000);
        assertEquals("the game stands still", energy, GameEngine.energy);
        // Showing the canvas again lifts the pause and opens the in-game menu instead of going
        // straight back to play.
        display.setCurrent(GameEngine.instance);
        waitFor("the in-game menu", () -> GameEngine.gameState == 5 && GameEngine.currentMenu == GameEngine.inGameMenu);
        assertFalse(GameEngine.suspended);
    }
}
