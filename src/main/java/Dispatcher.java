import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays MIDI sounds on a background thread, stopping all players
 * before starting a new one.
 */
public final class Dispatcher implements Runnable {

    /**
     * While set, playSound drops new requests; run never reads this flag, so requests already
     * queued still play.
     */
    static boolean locked = false;
    // incoming events queue
    private static Vector queue;
    // cached players, indexed by sound number
    private static Player players[] = new Player[12];
    // singleton holder object
    private static Dispatcher instance = null;
    //  thread control
    boolean stopped;
    // set when a queued sound may be played
    private static boolean started = false;
    // static sync object
    private static Integer lock = new Integer(0);

////////////////////////////////////////////////////////////////////////////////////////////////////

    public Dispatcher() {
        stopped = false;
        queue = new Vector(6);
        // The worker thread reads queue as soon as it runs, so queue has to be assigned before the
        // thread starts.
        new Thread(this).start();
    }
////////////////////////////////////////////////////////////////////////////////////////////////////

    public final static void start() {
        if (instance == null) {
            instance = new Dispatcher();
        }
        // Every sound that plays clears this flag, so start must be called again before the next
        // queued sound plays.
        started = true;
    }
////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Thread event loop
     */
    public final void run() {
        int toPlay = -1;

        while (stopped == false) {
            // get next event to play, if queue is not empty and playback is started
            synchronized (queue) {
                if (queue.size() > 0) {
                    if(started) {
                        // Only the oldest entry plays; anything queued behind it is discarded
                        // along with it.
                        toPlay = ((Integer) queue.firstElement()).intValue();
                        queue.removeAllElements();
                    }
                }
            }

            // process required event
            if (toPlay >= 0 && toPlay < 6) {
                try {
                    if (players[toPlay] == null) {
                        loadPlayer(toPlay);
                    }
                    // Stopping and deallocating every cached player keeps only one sound audible.
                    // Each start afterwards acquires the player's resources again.
                    stopAll();
                    // safe to start now
                    // sound 3 loops indefinitely
                    if (toPlay == 3) {
                        players[toPlay].setLoopCount(-1);

                    }
                    players[toPlay].start();
                } catch (Exception e) {
                    // some problem with playing sound occurred
                    // note that depending on state, state transition may
                    // not be valid and cause an exception
                    System.out.println(e);
                    System.out.println("PlaySound Error: " + toPlay);
                    e.printStackTrace();
                    // reload the player so it can be used again
                    synchronized (lock) {
                        // A fresh player replaces the one left in an unknown state, which is
                        // closed first. If that load also fails, the slot keeps the closed player.
                        if (players[toPlay] != null) {
                            players[toPlay].close();
                        }
                        loadPlayer(toPlay);
                    }
                }
                started = false;
                toPlay = -1;
            } else {
                // Numbers outside 0..5 are never played. With nothing to play, the loop keeps
                // running and yields instead of blocking.
                Thread.yield();
            }
        }
    }


    public final static void stopAll() {
        // create instance if it does not exist
        if (instance == null) {
            instance = new Dispatcher();
        }
        // Stop playback and free resources
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                try {
                    players[i].stop();
                    // The player stays cached in the array after deallocation and is reused on its
                    // next play.
                    players[i].deallocate();
                } catch (Exception e) {
                    System.out.println("StopSound Error!");
                }
            }
        }
    }


    public final static void playSound(int nr, int loop) {

        if (!GameCanvas.soundEnabled) {
            // if sound is disabled, do nothing
            return;
        }

        // create instance if it does not exist
        if (instance == null) {
            instance = new Dispatcher();
        }

        // enqueue the required event
        Integer j = new Integer(nr);
        synchronized (queue) {
            if (queue.size() < 2) { // do not allow more than two messages at a time
                // While locked, requests are dropped, not delayed.
                if(!locked)
                    queue.addElement(j);
            }
        }
    }

    private static void loadPlayer(int toPlay) {
        try {

            String nr = "/" + toPlay + ".mid";
            // Sound n is read from the resource /n.mid, e.g. sound 3 loads /3.mid.
            InputStream is = "".getClass().getResourceAsStream(nr);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int b; (b = is.read()) != -1; ) {
                out.write(b);
            }
            // The resource is copied into memory up to its end. The player then reads that copy,
            // so the resource stream can be closed.
            ByteArrayInputStream bais = new ByteArrayInputStream(out.toByteArray());
            // create player
            players[toPlay] = Manager.createPlayer(bais, "audio/midi");
            is.close();
            bais.close();

            System.gc();
        } catch (Exception e) {
            System.out.println(e);
            System.out.println("InitSound Error: " + toPlay);
            e.printStackTrace();
        }
    }
}
