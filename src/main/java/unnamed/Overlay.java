package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A black cover over the game frame that opens after a map was (re)entered: clear() restarts it
 * and paint() thins it out over a few frames.
 */
public final class Overlay {
    private static final int FRAMES = 8;
    private static int frame = FRAMES;

    private Overlay() {
    }

    public static void clear() {
        frame = 0;
    }

    public static void paint(Graphics g) {
        if (frame >= FRAMES) {
            return;
        }
        // The cover opens out to both sides as the frames pass.
        int w = Camera.WIDTH / 2 * (FRAMES - frame) / FRAMES;
        g.setClip(0, 0, Camera.WIDTH, Camera.HEIGHT);
        g.setColor(0);
        g.fillRect(0, 0, w, Camera.HEIGHT);
        g.fillRect(Camera.WIDTH - w, 0, w, Camera.HEIGHT);
        ++frame;
    }
}
