import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It makes the one GameCanvas, whose thread runs the game, and shows
 * it; leaving saves the game.
 */
public final class cMIDlet extends MIDlet {
    static cMIDlet midlet;
    private GameCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            midlet = this;
            canvas = new GameCanvas();
        }
        canvas.showCanvas();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            GameCanvas.saveGame();
        }
    }
}
