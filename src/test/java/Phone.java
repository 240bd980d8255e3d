/**
 * Drives the game that OnPhone started the way a player does: keys go in through the emulator's
 * display, and the tests wait for the frames the game paints. (The classes that OnPhone has the
 * MIDlet's class loader load are read by MicroEmulator's old bytecode tools: no lambdas here.)
 */
abstract class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /**
     * A condition to wait for.
     */
    abstract boolean holds();

    boolean within(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!holds()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(5);
        }
        return true;
    }

    static boolean waitState(final int state, long millis) {
        return new Phone() {
            boolean holds() {
                return GameCanvas.gameState == state;
            }
        }.within(millis);
    }

    static GameCanvas canvas() {
        return (GameCanvas) javax.microedition.lcdui.Display.getDisplay(cMIDlet.midlet).getCurrent();
    }

    /**
     * Waits out loading and answers the sound prompt with confirm: the main menu.
     */
    static void toMenu() {
        if (!waitState(75, 20000)) {
            throw new AssertionError("no sound prompt after loading");
        }
        press(FIRE);
        if (!waitState(20, 5000)) {
            throw new AssertionError("no main menu");
        }
    }

    /**
     * Moves the menu cursor down to item n and confirms it.
     */
    static void select(int n) {
        for (int i = 0; i < 8 && GameCanvas.ballSpeed != n; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /**
     * Presses and releases a key, each held over painted frames, as a player's press is.
     */
    static void press(int key) {
        OnPhone.key(key, true);
        frames(2);
        OnPhone.key(key, false);
        frames(2);
    }

    static void hold(int key, int frames) {
        OnPhone.key(key, true);
        frames(frames);
        OnPhone.key(key, false);
    }

    /**
     * Waits until the game has painted n more frames.
     */
    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            final int flicker = GameCanvas.flickerCount;
            new Phone() {
                boolean holds() {
                    return GameCanvas.flickerCount != flicker;
                }
            }.within(2000);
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
