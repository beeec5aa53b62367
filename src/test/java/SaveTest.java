/*
 * Drives the game to its main menu through menu choices, writes progress values into the running
 * engine, then restarts and checks that the new start loaded them along with the chosen options.
 * The restarted game is reached only through its Class, so every check reads a field by
 * reflection.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Progress and options are saved and continue after the game is left and started again. */
public class SaveTest extends GameTest {

    /**
     * Reads a public static field; values come back boxed, hence the casts and boxed expectations
     * below.
     */
    static Object field(Class game, String name) throws Exception {
        return game.getField(name).get(null);
    }

    @Test
    public void progressAndOptionsAreKeptAfterARestart() throws Exception {
        startToMainMenu();
        choose(5);
        choose(24);
        choose(26);
        press(LEFT_SOFT);
        waitFor("the main menu", () -> GameEngine.currentMenu == GameEngine.mainMenu);
        frozen(() -> {
            GameEngine.unlockedCells = 10;
            for (int i = 0; i < 7; i++) {
                GameEngine.cellDone[i] = 1;
                GameEngine.cellStars[i] = (byte) (i % 4);
            }
            GameEngine.score = 7777;
            GameEngine.achievedBits = 1;
            GameEngine.unlockedPictures = 5;
            GameEngine.playTimeSeconds = 321;
        });

        // The new start's statics live on the returned class, not on GameEngine.
        Class game = restartGame();
        waitFor("the sound prompt of the new start",
                () -> ((Integer) field(game, "gameState")) == 2 && ((int[]) field(game, "currentMenu"))[0] == 55);
        assertEquals(Boolean.TRUE, field(game, "loadedOk"));
        assertEquals("no language question: it was saved", -1, field(game, "stackTop"));
        assertEquals(Boolean.FALSE, field(game, "vibrationOn"));
        assertEquals(2, field(game, "hintMode"));
        assertEquals(10, field(game, "unlockedCells"));
        assertEquals(7777, field(game, "score"));
        assertEquals(1, field(game, "achievedBits"));
        // The field boxes to Byte, so the expected value must be a byte to compare equal.
        assertEquals((byte) 5, field(game, "unlockedPictures"));
        assertEquals(321, field(game, "playTimeSeconds"));
        for (int i = 0; i < 7; i++) {
            assertEquals(1, ((byte[]) field(game, "cellDone"))[i]);
            // Stars cycle 0 to 3, so cell 5 expects 1.
            assertEquals(i % 4, ((byte[]) field(game, "cellStars"))[i]);
        }
    }
}
