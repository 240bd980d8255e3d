import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts cMIDlet in MicroEmulator without a window, in the test's JVM (one game per JVM), and
 * drives it the way a player does: keys go in through the emulator's display.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    private static boolean started;

    static synchronized void start() {
        if (!started) {
            started = true;
            Headless.main(new String[] {"--appclassloader", "system", "cMIDlet", "--propertiesjad",
                "src/main/jad/BlockBreaker.jad"});
        }
    }

    static boolean waitFor(java.util.function.BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(5);
        }
        return true;
    }

    static boolean waitState(int state, long millis) {
        return waitFor(() -> GameCanvas.gameState == state, millis);
    }

    /**
     * Presses and releases a key, each held over at least one painted frame.
     */
    static void press(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        frames(2);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        frames(2);
    }

    /**
     * Waits until the game has painted n more frames.
     */
    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            int flicker = GameCanvas.flickerCount;
            waitFor(() -> GameCanvas.flickerCount != flicker, 2000);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
