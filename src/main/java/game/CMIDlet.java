package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/**
 * The MIDlet: makes the one GameCanvas and puts it on the Display. The canvas loads everything and
 * starts its own 50 ms thread in its constructor.
 */
public class CMIDlet extends MIDlet {
    /** Set before the canvas is made: GameCanvas uses it while it is being built. */
    public static CMIDlet instance;

    private GameCanvas canvas;
    private boolean destroyed;

    public CMIDlet() {
        instance = this;
    }

    /**
     * First call makes the canvas; a later call (after pauseApp) shows the same canvas again, and the
     * game stays on its pause screen until the resume key.
     */
    protected void startApp() {
        if (this.canvas == null) {
            this.canvas = new GameCanvas();
        }
        if (!this.destroyed) {
            Display.getDisplay(this).setCurrent(this.canvas);
        }
    }

    protected void pauseApp() {
    }

    /**
     * Called by the game itself (GameCanvas.exitApp) and by the AMS. Stops the game loop and ends
     * the MIDlet once.
     */
    public void destroyApp(boolean unconditional) {
        GameCanvas.running = false;
        if (this.destroyed) {
            return;
        }
        this.destroyed = true;
        this.notifyDestroyed();
    }
}
