import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet entry point. Creates the game engine,
 * starts it on invoking startApp(), and shuts it down
 * on invoking destroyApp().
 */
public class GloftPH extends MIDlet
{		
	
	public static final long _id = -1;
	
	/** Reference to the MIDlet instance, a singleton */
	private static GloftPH instance;
	
	/** Handle to the game engine */
	private GameEngine engine;
	
	/** Creates a new GloftPH app and instantiates the game engine */
	public GloftPH() {
		super();
		// Set before the engine is built, so getInstance() already returns this MIDlet while
		// GameEngine's constructor runs.
		instance = this;
		this.engine = new GameEngine();
	}	
	
	public final void startApp() {
		engine.refreshDisplay();
	}
	
	public final void pauseApp() {
		GameEngine.pause();
	}
	
	public final void destroyApp( boolean unconditional )	{
		// The engine shuts down first; notifyDestroyed() then tells the platform the MIDlet has
		// ended.
		GameEngine.saveOnExit();
		notifyDestroyed();
	}

	/** @return the running MIDlet instance */
	public static GloftPH getInstance() { return GloftPH.instance; }

}
