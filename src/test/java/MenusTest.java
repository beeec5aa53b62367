/*
 * Checks the branches of the main menu on one game, started in start and shared by every test.
 * Each test picks items by string id through choose, and reads static fields and labels, the
 * labels through the game's private methods. Some tests read record 1 of the save store to confirm
 * that a setting was written. The After hook taps left soft until the main menu is back, so a
 * failing test does not strand the next one deep in a submenu.
 */
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The jobs reached from the main menu: options, language, help, credits, extras, links, cheat. */
public class MenusTest extends GameTest {

    @BeforeClass
    public static void start() throws Exception {
        startToMainMenu();
    }

    @After
    public void backToMainMenu() throws Exception {
        // At most six taps, 300 ms apart, stopping early once the main menu is current. The wait
        // below fails after 20 seconds if the menu is still not back.
        for (int i = 0; i < 6 && (GameEngine.gameState != 2 || GameEngine.currentMenu != GameEngine.mainMenu); i++) {
            press(LEFT_SOFT);
            Thread.sleep(300);
        }
        waitFor("the main menu", () -> GameEngine.gameState == 2 && GameEngine.currentMenu == GameEngine.mainMenu);
    }

    @Test
    public void startShowsTheMainMenuWithItsTexts() throws Exception {
        // getLabel is a private game method reached by reflection; item 1's label reads Career in
        // English.
        assertEquals("1.0.0", GameEngine.versionString);
        assertEquals("Career", call("getLabel", 1));
        assertEquals(-1, GameEngine.stackTop);
    }

    @Test
    public void optionsToggleAndAreSavedOnLeaving() throws Exception {
        choose(5);
        waitFor("options", () -> GameEngine.currentMenu == GameEngine.optionsMenu);
        boolean sound = GameEngine.soundOn;
        // Each choice changes one option and rebuilds its label: item 22 flips sound, 24 turns
        // vibration off, and 26 moves tips to mode 2, every game.
        choose(22);
        assertEquals(!sound, GameEngine.soundOn);
        assertEquals(sound ? "Sound: off" : "Sound: on", call("getLabel", 22));
        choose(24);
        assertFalse(GameEngine.vibrationOn);
        assertEquals("Vibration: off", call("getLabel", 24));
        choose(26);
        assertEquals(2, GameEngine.hintMode);
        assertEquals("Tips: every game", call("getLabel", 26));
        // Leaving options writes the save. If sound was off before the toggle, the expected low
        // nibble is 1 | 2 << 2 = 9.
        press(LEFT_SOFT);
        waitFor("the main menu", () -> GameEngine.currentMenu == GameEngine.mainMenu);
        // flags byte: bit 0 sound, bit 1 vibration, bits 2-3 hint mode
        assertEquals((sound ? 0 : 1) | 2 << 2, savedRecord()[36] & 0x0F);
    }

    @Test
    public void languageIsChosenAndSaved() throws Exception {
        choose(5);
        // Item 36 in options opens the language list, where the current language's entry carries
        // the disabled bit 0x10000.
        choose(36);
        waitFor("the language list", () -> GameEngine.currentMenu == GameEngine.languageMenu);
        assertTrue("the current language is disabled", (GameEngine.languageMenu[1] & 0x10000) != 0);
        // Item 39 sets language index 2, and the disabled bit moves from entry 1 to entry 3.
        choose(39);
        waitFor("Spanish", () -> GameEngine.languageIndex == 2 && (GameEngine.languageMenu[3] & 0x10000) != 0);
        assertFalse((GameEngine.languageMenu[1] & 0x10000) != 0);
        assertEquals("Options", call("getString", 5));
        // Two left-soft taps climb from the list through options to the main menu. On the way,
        // language index 2 is saved at byte 184.
        press(LEFT_SOFT);
        press(LEFT_SOFT);
        waitFor("the main menu", () -> GameEngine.currentMenu == GameEngine.mainMenu);
        assertEquals(2, savedRecord()[184]);
    }

    @Test
    public void helpPagesTurnAndWrap() throws Exception {
        // Help is a page browser (state 12) of 14 pages. Two RIGHTs from page 0 reach page 2, and
        // three LEFTs from 2 wrap through 1 and 0 to 13.
        choose(29);
        waitFor("help", () -> GameEngine.gameState == 12);
        assertEquals(14, GameEngine.browserPageCount);
        press(RIGHT);
        press(RIGHT);
        assertEquals(2, GameEngine.browserPage);
        press(LEFT);
        press(LEFT);
        press(LEFT);
        assertEquals(13, GameEngine.browserPage);
    }

    @Test
    public void creditsScrollAndReturn() throws Exception {
        // Credits run in state 6. scrollPos must change over one second of frames with no key
        // pressed.
        choose(6);
        waitFor("credits", () -> GameEngine.gameState == 6);
        int start = GameEngine.scrollPos;
        Thread.sleep(1000);
        assertTrue("the credits scroll", GameEngine.scrollPos != start);
        press(LEFT_SOFT);
        waitFor("the main menu", () -> GameEngine.gameState == 2);
    }

    @Test
    public void extrasShowStatisticsGalleryAwardsAndTheLastReading() throws Exception {
        // Until a reading exists, entry 2 of extras carries the hide bit 0x80000, so item 18 is
        // not shown.
        choose(4);
        waitFor("extras", () -> GameEngine.currentMenu == GameEngine.extrasMenu);
        assertTrue("no reading yet: item 18 hidden", (GameEngine.extrasMenu[2] & 0x80000) != 0);
        choose(17);
        // Each extras page is a browser told apart by its page count: 3 for statistics, 8 for the
        // gallery, 6 for the awards.
        waitFor("statistics", () -> GameEngine.gameState == 12 && GameEngine.browserPageCount == 3);
        press(LEFT_SOFT);
        choose(19);
        waitFor("the gallery", () -> GameEngine.gameState == 12 && GameEngine.browserPageCount == 8);
        press(LEFT_SOFT);
        choose(20);
        waitFor("the awards", () -> GameEngine.gameState == 12 && GameEngine.browserPageCount == 6);
        press(LEFT_SOFT);
        press(LEFT_SOFT);
        waitFor("the main menu", () -> GameEngine.currentMenu == GameEngine.mainMenu);

        // Setting all three phrases makes a reading exist. On reopening extras, neither the hide
        // bit nor the disabled bit is set, since the mask 0x90000 covers both.
        GameEngine.readingFirstPhrase = 3;
        GameEngine.readingSecondPhrase = 4;
        GameEngine.readingThirdPhrase = 5;
        choose(4);
        waitFor("extras", () -> GameEngine.currentMenu == GameEngine.extrasMenu);
        assertEquals("a reading exists: item 18 shown", 0, GameEngine.extrasMenu[2] & 0x90000);
        choose(18);
        // The reading plays inside the play state at screen 18. After 1.5 seconds a FIRE returns
        // to extras, not to the main menu.
        waitFor("the last reading", () -> GameEngine.gameState == 4 && GameEngine.screenState == 18);
        Thread.sleep(1500);
        press(FIRE);
        waitFor("extras again", () -> GameEngine.gameState == 2 && GameEngine.currentMenu == GameEngine.extrasMenu);
    }

    @Test
    public void resetDataClearsProgressAndStatistics() throws Exception {
        // Progress is set by hand so the reset has something to clear. Item 21 asks the question
        // and 44 confirms it.
        GameEngine.score = 1234;
        GameEngine.unlockedCells = 10;
        GameEngine.playTimeSeconds = 99;
        GameEngine.achievedBits = 3;
        choose(4);
        choose(21);
        waitFor("the reset question", () -> GameEngine.currentMenu == GameEngine.resetConfirmMenu);
        choose(44);
        waitFor("extras", () -> GameEngine.currentMenu == GameEngine.extrasMenu);
        assertEquals(0, GameEngine.score);
        assertEquals(0, GameEngine.unlockedCells);
        assertEquals(0, GameEngine.playTimeSeconds);
        assertEquals(0, GameEngine.achievedBits);
        // Byte 102 of the record holds unlockedCells, so this shows the reset was also written
        // out.
        assertEquals(0, savedRecord()[102]);
    }

    @Test
    public void linksScreenPagesAndLeavesThroughItsMenu() throws Exception {
        // Item 74 opens the links screen (state 10) and sets linksVisited.
        choose(74);
        waitFor("the links screen", () -> GameEngine.gameState == 10);
        assertTrue("visited", GameEngine.linksVisited);
        assertEquals("http://localhost/bbrk", GameEngine.urls[0]);
        int link = GameEngine.selectedIndex;
        // RIGHT steps through four links and wraps to 0 after the last, as (link + 1) % 4 expects.
        pressUntil(RIGHT, "the next link", () -> GameEngine.selectedIndex == (link + 1) % 4);
        pressUntil(RIGHT_SOFT, "the links menu", () -> GameEngine.currentMenu == GameEngine.linksPauseMenu);
        // In the links menu, item 75 returns to the screen and item 76 leaves for the main menu,
        // after which sprite 8 is loaded again.
        choose(75);
        waitFor("the links screen", () -> GameEngine.gameState == 10);
        pressUntil(RIGHT_SOFT, "the links menu", () -> GameEngine.currentMenu == GameEngine.linksPauseMenu);
        choose(76);
        waitFor("the main menu", () -> GameEngine.gameState == 2 && GameEngine.currentMenu == GameEngine.mainMenu);
        assertTrue("sprites reloaded", GameEngine.sprites[8] != null);
    }

    @Test
    public void cheatSequenceUnlocksEveryQuickPlayMode() throws Exception {
        // achievedBits is cleared first, so the unlock can only come from the sequence star, 1, 9,
        // 7, 3 typed at the main menu.
        GameEngine.achievedBits = 0;
        for (int key : new int[] {STAR, '1', '9', '7', '3'}) {
            press(key);
        }
        assertTrue(GameEngine.cheatEntered);
        choose(3);
        waitFor("quick play", () -> GameEngine.currentMenu == GameEngine.quickPlayMenu);
        // Entries 1 and 4 must lose the disabled bit 0x10000. RulesTest ties each such entry to an
        // achievedBits bit.
        waitFor("every mode unlocked", () -> (GameEngine.quickPlayMenu[1] & 0x10000) == 0
                && (GameEngine.quickPlayMenu[4] & 0x10000) == 0);
    }
}
