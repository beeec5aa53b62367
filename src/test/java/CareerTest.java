/*
 * Drives the career through the running emulator: each test enters from the main menu, plays or
 * forces a level's end, and checks the static fields and the saved record the game updates. The
 * helpers follow play order: startCareer passes the tutorial and intro, passLevelTitle taps past
 * the title, and winAndShowResults forces a win with the frame loop held, then taps to the
 * results. All tests share one game started once in start, so the After hook must bring it back to
 * the main menu. Tests also write game fields directly to reach late states quickly.
 */
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The career: guided play, the map and level grid, level end with results, awards and unlocks, the bonus card game. */
public class CareerTest extends GameTest {

    @BeforeClass
    public static void start() throws Exception {
        // Runs once for the class, so every test begins at the main menu with English chosen and
        // sound off.
        startToMainMenu();
    }

    @After
    public void quitToMainMenu() throws Exception {
        // Taps right soft only while in play (state 4). From the in-game menu (state 5) it quits
        // through items 0 and 47. Any other screen goes straight to the left-soft loop below.
        pressUntil(RIGHT_SOFT, "the in-game menu", () -> GameEngine.gameState != 4);
        // Only the in-game menu needs the quit question. Screens such as the map or the level grid
        // are left with the left soft key.
        if (GameEngine.gameState == 5) {
            choose(0);
            choose(47);
        }
        // Left soft is tapped until the main menu is current, so a test may end several screens
        // deep. pressUntil fails the hook after 20 seconds if the menu never comes back.
        pressUntil(LEFT_SOFT, "the main menu",
                () -> GameEngine.gameState == 2 && GameEngine.currentMenu == GameEngine.mainMenu);
    }

    /** Main menu item 1 (or 2): through the first-time tutorial and the intro, up to play. */
    static void startCareer(int item) throws Exception {
        // The tests show that item 1 enters guided play and item 2 the map. Tapping FIRE
        // repeatedly skips the tutorial and intro pages, however many there are.
        choose(item);
        // Stops on play (4) or the map (14), so one helper serves both entry items.
        pressUntil(FIRE, "a level", () -> GameEngine.gameState == 4 || GameEngine.gameState == 14);
    }

    static void passLevelTitle() throws Exception {
        // Waits for the title (19) before tapping. It then taps until play (0), or until screen
        // 35, which the card mode plays on.
        waitFor("the level title", () -> GameEngine.screenState == 19);
        pressUntil(FIRE, "play", () -> GameEngine.screenState == 0 || GameEngine.screenState == 35);
    }

    /** Ends the running level as won: all items found in mode 0, goalReached otherwise. */
    static void winAndShowResults() throws Exception {
        // The flags are written while the frame loop is held, so the game never runs a frame with
        // only some of them set.
        frozen(() -> {
            for (int i = 0; i < 5; i++) {
                GameEngine.cooldowns[i] = 1;
            }
            GameEngine.goalReached = true;
        });
        // Screen 6 is the level end. FIRE then leads to the results, which are screen 8, or 36 for
        // the card game's round summary.
        waitFor("the end of the level", () -> GameEngine.screenState == 6);
        pressUntil(FIRE, "the results", () -> GameEngine.screenState == 8 || GameEngine.screenState == 36);
    }

    @Test
    public void guidedCareerPlaysTheNextCellAfterAWin() throws Exception {
        startCareer(1);
        assertTrue(GameEngine.careerMode);
        assertTrue(GameEngine.guidedCareer);
        assertTrue("the tutorial was shown", GameEngine.tutorialSeen);
        // The cell number packs mode and row. For example, cell 7 is mode 7 % 5 = 2 on level row 7
        // / 5 = 1.
        int cell = GameEngine.currentCell;
        assertEquals(cell % 5, GameEngine.gameMode);
        assertEquals(cell / 5, GameEngine.levelIndex);
        passLevelTitle();
        // Energy is fixed at 40 before the win, so the star count is known: two, as asserted
        // below.
        GameEngine.energy = 40;
        int score = GameEngine.score;
        winAndShowResults();
        assertEquals(1, GameEngine.cellDone[cell]);
        assertEquals("40 energy left is two stars", 2, GameEngine.cellStars[cell]);
        assertTrue(GameEngine.score > score);
        // The cell's save byte keeps done in bit 0 and stars from bit 4 up: 1 | 2 << 4 = 33, at
        // offset 104 + cell of record 1.
        assertEquals(1 | 2 << 4, savedRecord()[104 + cell]);
        // FIRE leads past the results to play (4) on a different cell, which must still be
        // unplayed.
        pressUntil(FIRE, "the next cell", () -> GameEngine.gameState == 4 && GameEngine.currentCell != cell);
        assertEquals(0, GameEngine.cellDone[GameEngine.currentCell]);
    }

    @Test
    public void finishingARowShowsTheAwardsAndUnlocksTheNextRow() throws Exception {
        startCareer(1);
        int cell = GameEngine.currentCell;
        // Marks every other cell of the first row done, so winning this one completes the row.
        for (int i = 0; i < 5; i++) {
            GameEngine.cellDone[i] = (byte) (i == cell ? 0 : 1);
        }
        // A large cleared count for kind 0 makes the first gem medal, checked below, due at the
        // results.
        GameEngine.kindClearedTotal[0] = 5000;
        passLevelTitle();
        winAndShowResults();
        // Screen 21 is the award. Notification 1 and bit 0 of gemMedals stand for the first gem
        // medal.
        pressUntil(FIRE, "the award", () -> GameEngine.screenState == 21);
        assertEquals("the first gem medal", 1, GameEngine.notificationId);
        assertEquals(1, GameEngine.gemMedals & 1);
        pressUntil(FIRE, "the unlock report", () -> GameEngine.gameState == 17);
        // Completing row 0 raises unlockedCells from 5 to 10 (two rows of five) and sets bit 0 of
        // achievedBits.
        assertEquals(10, GameEngine.unlockedCells);
        assertEquals("the second level row", 1, GameEngine.unlockedRow);
        assertEquals("quick play's timed mode", 13, GameEngine.unlockedModeId);
        assertEquals(1, GameEngine.achievedBits & 1);
        pressUntil(FIRE, "the next row's cell", () -> GameEngine.gameState == 4);
        // Play continues on cell 5, the first cell of the second row.
        assertEquals(5, GameEngine.currentCell);
    }

    @Test
    public void mapLeadsToTheLevelGridAndBack() throws Exception {
        startCareer(2);
        waitFor("the map", () -> GameEngine.gameState == 14);
        assertFalse(GameEngine.guidedCareer);
        press(FIRE);
        waitFor("the level grid", () -> GameEngine.gameState == 16);
        int cell = GameEngine.currentCell;
        // RIGHT moves to the next cell, or wraps to 0 at the end of the grid; the wait accepts
        // both.
        press(RIGHT);
        waitFor("the next cell", () -> GameEngine.currentCell == cell + 1 || GameEngine.currentCell == 0);
        int chosen = GameEngine.currentCell;
        press(FIRE);
        waitFor("the chosen cell", () -> GameEngine.gameState == 4);
        assertEquals(chosen % 5, GameEngine.gameMode);
        passLevelTitle();
        press(RIGHT_SOFT);
        waitFor("the in-game menu", () -> GameEngine.gameState == 5);
        // Bit 0x20000 leaves an item out. It is clear here, so the level map item is offered in
        // career play; PlayTest shows it is left out in quick play.
        assertEquals("the level map item is shown", 0, GameEngine.inGameMenu[5] & 0x20000);
        // Item 32 asks before going back. Item 50 answers the question and returns to the level
        // grid (16).
        choose(32);
        waitFor("the question", () -> GameEngine.currentMenu == GameEngine.backToMapConfirmMenu);
        choose(50);
        waitFor("the level grid", () -> GameEngine.gameState == 16);
        // Left soft from the grid goes up to the map (14).
        press(LEFT_SOFT);
        waitFor("the map", () -> GameEngine.gameState == 14);
    }

    @Test
    public void bonusCardGameIsWonAndOpensTheNextChapter() throws Exception {
        // Fifteen unlocked cells and an unplayed bonus game 0 are set before entering, so the map
        // offers the bonus slot.
        GameEngine.unlockedCells = 15;
        GameEngine.bonusGameStates[0] = 0;
        startCareer(2);
        waitFor("the map", () -> GameEngine.gameState == 14);
        // RIGHT moves along the map until slot 1, the bonus game.
        pressUntil(RIGHT, "the bonus slot", () -> GameEngine.mapSlot == 1);
        press(FIRE);
        waitFor("the card game", () -> GameEngine.gameState == 4 && GameEngine.gameMode == 5);
        passLevelTitle();
        assertEquals(35, GameEngine.screenState);
        assertNotNull("the picture", GameEngine.bigImage);
        // Energy reads about 180 here, within a tolerance of 3.
        assertEquals(180, GameEngine.energy, 3);
        // Star, 1, 9, 7, 3 are tapped in the card game. The test then expects the round won and
        // bonus game 0 marked 1.
        for (int key : new int[] {STAR, '1', '9', '7', '3'}) {
            press(key);
        }
        pressUntil(FIRE, "the round summary", () -> GameEngine.screenState == 36 || GameEngine.gameState == 17);
        pressUntil(FIRE, "the unlock report", () -> GameEngine.gameState == 17);
        assertEquals(1, GameEngine.bonusGameStates[0]);
        // Winning the bonus game opens a fifth row (15 to 20 cells) and slot 2 as chapter 2, where
        // the map cursor lands.
        assertEquals(20, GameEngine.unlockedCells);
        assertEquals("chapter 2", 2, GameEngine.unlockedSlot);
        pressUntil(FIRE, "the map", () -> GameEngine.gameState == 14);
        assertEquals(2, GameEngine.mapSlot);
    }
}
