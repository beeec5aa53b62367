/*
 * Runs a background loop that polls GameCanvas for a sound request and starts the requested
 * player. Constructing an instance starts the thread, and stop clears the shared running flag that
 * the loop checks on each pass.
 */
import javax.microedition.media.control.VolumeControl;

public final class SoundThread
	implements Runnable
{
	public static boolean running;
	public static int currentIndex;
	
	public SoundThread()
	{
		new Thread(this).start();
	}

	public static void stop()
	{
		running = false;
	}

	public final void run()
	{
		running = true;
		while (running)
		{
			if (GameCanvas.soundRequested)
			{
				// If sound is disabled or no index is set, the request stays pending and is
				// checked again on every pass.
				if(GameCanvas.soundEnabled && GameCanvas.soundIndex >= 0)
				{
					GameCanvas.playPending();
					GameCanvas.soundRequested = false;
					try
					{
						Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
						Thread.yield();
						((VolumeControl)GameCanvas.players[GameCanvas.soundIndex].getControl("VolumeControl")).setLevel(90);
						GameCanvas.players[GameCanvas.soundIndex].setLoopCount(GameCanvas.loopCount);
						Thread.yield();
						GameCanvas.players[GameCanvas.soundIndex].start();
						System.currentTimeMillis();
						currentIndex = GameCanvas.soundIndex;
						// A muted game still starts the player, then stops it at once.
						if(GameCanvas.muted) GameCanvas.players[currentIndex].stop();
					}catch(java.lang.Exception ex){ }
				}
			}
			else Thread.yield();
		}
	}
}
