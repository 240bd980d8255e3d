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
     * From the main menu, opens stage level of its world the way the world map does (the trial
     * notice already shown), skips the story that a world's first stage tells, and waits for the
     * stage's dialog.
     */
    static void stage(int level) {
        GameCanvas.levelNumber = level;
        GameCanvas.gameMode = level / 10;
        GameCanvas.trialNoticeShown = true;
        open();
        frames(2);
        while (GameCanvas.gameState == 33) {
            frames(10);
            press(RIGHT_SOFT);
        }
        frames(2);
    }

    /**
     * Goes through the splash (state 14) into the stage that the fields name, and waits until it
     * has started.
     */
    static void open() {
        GameCanvas.previousState = 0;
        GameCanvas.gameState = 14;
        boolean started = new Phone() {
            boolean holds() {
                return GameCanvas.previousState == 14 && GameCanvas.gameState != 14;
            }
        }.within(5000);
        if (!started) {
            throw new AssertionError("the stage does not open");
        }
    }

    /**
     * Reads a story (state 33) to its end, page by page.
     */
    static void pages() {
        while (GameCanvas.gameState == 33) {
            frames(10);
            press(FIRE);
        }
    }

    /**
     * Answers the stage's dialogs and the start prompt with fire, which also launches the ball
     * (reading a story that comes first).
     */
    static void launch() {
        for (int i = 0; i < 8 && GameCanvas.roundStep < 2; i++) {
            if (GameCanvas.gameState == 33) {
                pages();
            } else {
                press(FIRE);
            }
        }
        if (GameCanvas.roundStep < 2) {
            throw new AssertionError("the stage does not start");
        }
    }

    /**
     * Sends the first ball up into cell (col, row) of the stage's grid from just below it, as if
     * it had come from the paddle (from the left or right side with a sideways push).
     */
    static void shoot(int col, int row, int side) {
        Level ball = GameCanvas.balls[0];
        if (GameCanvas.player.heldBall == ball) {
            GameCanvas.player.heldBall = null;
        }
        ball.x = (col + Level2.originX) * 2560 + 2304 + 1280 + side * 1536;
        ball.y = (row + Level2.originY + 1) * 1280 + 3328 + ball.height + 256;
        ball.vx = -side * 256;
        ball.vy = -768;
    }

    /**
     * Waits up to n frames for the cell to hold another tile than it does now.
     */
    static boolean changes(final int col, final int row, int n) {
        final byte tile = GameCanvas.currentLevel.tileGrid[col][row];
        return new Phone() {
            boolean holds() {
                follow();
                return GameCanvas.currentLevel.tileGrid[col][row] != tile;
            }
        }.within(n * 60L);
    }

    /**
     * Keeps the paddle under the first ball, as a good player does.
     */
    static void follow() {
        if (GameCanvas.ballCount > 0 && GameCanvas.player.heldBall == null) {
            GameCanvas.player.x = GameCanvas.balls[0].x;
        }
    }

    /**
     * Empties the stage's grid but for one plain brick in the top right corner, which keeps the
     * stage from ending, and puts the given tiles in: col, row, tile, ...
     */
    static void layout(int... cells) {
        Level2 level = GameCanvas.currentLevel;
        for (int x = 0; x < Level2.mapWidth; x++) {
            for (int y = 0; y < Level2.mapHeight; y++) {
                level.tileGrid[x][y] = 0;
                level.itemGrid[x][y] = 0;
            }
        }
        level.tileGrid[Level2.mapWidth - 1][0] = 1;
        for (int i = 0; i < cells.length; i += 3) {
            level.tileGrid[cells[i]][cells[i + 1]] = (byte) cells[i + 2];
            Level2.hitPoints[cells[i]][cells[i + 1]] = (byte) (cells[i + 2] == 4 ? 25 : 0);
        }
    }

    /**
     * Pauses play and takes the pause menu's Main menu item.
     */
    static void quitToMenu() {
        press(LEFT_SOFT);
        press(DOWN);
        press(DOWN);
        press(FIRE);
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
