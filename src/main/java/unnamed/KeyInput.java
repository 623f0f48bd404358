package unnamed;

/**
 * Key state as bit masks. The event thread feeds the raw mask of keys down through update();
 * the game thread calls poll() once per frame, which publishes the presses latched since the
 * last poll as this frame's presses.
 */
public final class KeyInput {
    /** Raw mask of keys currently down; GameCanvas.pressKey/releaseKey edit it. */
    public static int state;
    private static int held;
    private static int latched;
    private static int pressed;

    private KeyInput() {
    }

    /**
     * Maps a phone key code to its mask; unknown keys give 0.
     */
    public static int toMask(int keyCode) {
        switch (keyCode) {
            case -1:
            case 50:
                return 1;
            case -2:
            case 56:
                return 2;
            case -3:
            case 52:
                return 4;
            case -4:
            case 54:
                return 8;
            case 48:
                return 16;
            case 49:
                return 32;
            case 51:
                return 64;
            case 55:
                return 256;
            case 57:
                return 512;
            case 42:
                return 1024;
            case 35:
                return 2048;
            case -6:
                return 4096;
            case -7:
                return 8192;
            case -5:
            case 53:
                return 16384;
            default:
                return 0;
        }
    }

    /**
     * Called on the event thread with the new raw mask: bits not held before are latched as
     * presses until the next poll().
     */
    public static synchronized void update(int s) {
        latched |= s & ~held;
        held = s;
    }

    /**
     * Once per frame: the latched presses become this frame's presses.
     */
    public static synchronized void poll() {
        pressed = latched;
        latched = 0;
    }

    /**
     * True for one frame when any bit of mask was newly pressed.
     */
    public static boolean isPressed(int mask) {
        return (pressed & mask) != 0;
    }

    /**
     * True while any bit of mask is down.
     */
    public static boolean isHeld(int mask) {
        return (held & mask) != 0;
    }

    public static boolean anyPressed() {
        return pressed != 0;
    }

    /**
     * Drops this frame's presses only, so later code in the same frame ignores them.
     */
    public static void consume() {
        pressed = 0;
    }

    /**
     * Drops presses and held keys.
     */
    public static synchronized void clear() {
        pressed = 0;
        latched = 0;
        held = 0;
        state = 0;
    }
}
