/*
 * A MIDlet whose lifecycle hooks forward to GameCanvas: starting restores its display, pausing
 * pauses the game, and destroying calls maybeResume before notifying the platform.
 */
import javax.microedition.midlet.MIDlet;

public class GloftPHBJ extends MIDlet
{
    public GloftPHBJ()
    {
        // Set before the canvas is built, so getInstance returns this instance from then on.
        app = this;
        gc = new GameCanvas();
    }
    
    public final void startApp()
    {
        gc.restoreDisplay();
    }

    public final void pauseApp()
    {
            GameCanvas.pauseGame();
    }

    public final void destroyApp(boolean unconditional)
    {
        GameCanvas.maybeResume();
        notifyDestroyed();
    }

    public static GloftPHBJ getInstance()
    {
            return app;
    }

    public static GloftPHBJ app;
    public GameCanvas gc;
    public static final long _id = -1L;
}
