/*
 * Walks the whole way out in one JVM: it starts a quick-play game and quits it through the in-game
 * menu's confirmation. It then checks that the state stack is unwound and the picture released.
 * Finally it exits from the main menu and waits until no thread is inside GameEngine.run.
 */
import org.junit.Test;

import static org.junit.Assert.assertTrue;

/** Leaving a game for the main menu, then leaving the application. */
public class ExitTest extends GameTest {

    @Test
    public void quitToTheMainMenuThenExit() throws Exception {
        startToMainMenu();
        // Setting achievedBits to 15 enables the quick-play items, so item 15 can be chosen.
        GameEngine.achievedBits = 15;
        choose(3);
        choose(15);
        waitFor("a game", () -> GameEngine.gameState == 4);
        pressUntil(RIGHT_SOFT, "the in-game menu", () -> GameEngine.gameState == 5);
        choose(0);
        waitFor("the quit question", () -> GameEngine.currentMenu == GameEngine.quitToMainConfirmMenu);
        assertTrue("No is preselected", GameEngine.menuCursor == 2);
        choose(47);
        waitFor("the main menu", () -> GameEngine.gameState == 2 && GameEngine.currentMenu == GameEngine.mainMenu);
        assertTrue("the stack is unwound", GameEngine.stackTop == -1);
        assertTrue("the picture is released", GameEngine.bigImage == null);
        choose(7);
        waitFor("the exit question", () -> GameEngine.currentMenu == GameEngine.exitConfirmMenu);
        choose(34);
        waitFor("the application to end", () -> !isRunning());
        assertTrue(GameEngine.exitRequested);
    }
}
