/*
 * Runs a background loop that polls request fields on SoundManager, copies the sound index and
 * loop count, and plays the indexed stream through a media player at volume 60. Creating an
 * instance starts the thread, and stop() ends the loop after its current pass.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;

public final class PlaybackThread implements Runnable {
    /**
     * Static, so stop() ends the loop of every instance.
     */
    public static boolean running;

    public PlaybackThread() {
        running = true;
        new Thread(this).start();
    }

    public static void stop() {
        running = false;
    }

    public final void run() {
        while (running) {
            if (SoundManager.requested) {
                int index = SoundManager.soundIndex;
                int loops = SoundManager.loopCount;
                // Cleared right after the copy, so a request made during player setup is picked up
                // on the next pass.
                SoundManager.requested = false;

                if (SoundManager.enabled && index >= 0) {
                    SoundManager.clearPlayer();
                    try {
                        int fmt = 2;
                        if (index >= 0) fmt = 2;
                        else if (index >= 0) fmt = 1;
                        else if (index >= 0) fmt = 0;

                        // Rewinds the stream so a sound played before is read again from its
                        // start.
                        SoundManager.sources[index].reset();
                        SoundManager.player = Manager.createPlayer(
                                SoundManager.sources[index], SoundManager.mediaTypes[fmt]);
                        SoundManager.player.realize();
                        Thread.yield();
                        SoundManager.player.prefetch();
                        Thread.yield();
                        ((VolumeControl) SoundManager.player.getControl("VolumeControl")).setLevel(60);
                        SoundManager.player.setLoopCount(loops);
                        Thread.yield();
                        SoundManager.player.start();
                    } catch (Exception e) {
                    }
                }
            } else {
                // Yields instead of sleeping, so the idle loop keeps polling.
                Thread.yield();
            }
        }
    }
}
