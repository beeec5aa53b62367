/*
 * Background thread that plays the sound Game requests. Game sets index, loopCount and
 * playPending; run() polls that flag, builds a player for the indexed source with a fixed volume
 * and loop count, starts it and clears the flag; stop() ends the loop.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements Runnable {
    /**
     * Set true by run() itself, so a stop() called before the thread starts is overwritten.
     */
    public static boolean running = false;

    public SoundPlayer() {
        new Thread(this).start();
    }

    public static void stop() { running = false; }

    public final void run() {
        running = true;
        while (running) {
            if (!Game.playPending) { Thread.yield(); continue; }

            int toPlay = Game.index;
            int loops = Game.loopCount;

            // If Game is not ready or the index is negative, playPending stays set and the request
            // is retried on the next pass.
            if (Game.ready && toPlay >= 0) {
                Game.prepare();
                try {
                    // Index into the MIME type table; every branch past the guard above picks 2
                    int fmt = 2;
                    if (toPlay >= 0) {
                        fmt = 2;
                    } else if (toPlay >= 0) {
                        fmt = 1;
                    } else if (toPlay >= 0) {
                        fmt = 0;
                    }
                    // Rewinds the reused stream so playback starts from its beginning.
                    Game.sources[toPlay].reset();
                    Game.player = Manager.createPlayer(Game.sources[toPlay], Game.mimeTypes[fmt]);
                    Game.player.realize();
                    Thread.yield();
                    Game.player.prefetch();
                    Thread.yield();
                    ((VolumeControl) Game.player
                        .getControl("VolumeControl"))
                        .setLevel(60);
                    Game.player.setLoopCount(loops);
                    Thread.yield();
                    Game.player.start();
                    System.currentTimeMillis();
                } catch (Exception e) {
                }
                // Cleared even if setup threw, so a failed request is dropped rather than retried.
                Game.playPending = false;
            }
        }
    }
}
