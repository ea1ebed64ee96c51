import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: builds the one GameCanvas, shows it and starts its game loop. pauseApp and startApp
 * keep the paused flag that GameCanvas.hideNotify reads.
 */
public final class Main extends MIDlet {
    static Main midlet;
    boolean paused;
    private GameCanvas canvas;
    private boolean destroyed;

    public Main() {
        midlet = this;
    }

    // The options screen keeps no setting beyond the sound volume, so there is nothing to apply.
    static void applySettings() {
    }

    protected void startApp() {
        paused = false;
        if (canvas == null) {
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            canvas.startThread();
        }
    }

    protected void pauseApp() {
        paused = true;
    }

    // Ends the game loop (it stops once quitRequested is set) and the program, once.
    protected void destroyApp(final boolean unconditional) {
        GameCanvas.quitRequested = true;
        if (!destroyed) {
            destroyed = true;
            notifyDestroyed();
        }
    }
}
