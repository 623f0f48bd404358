package unnamed;

/**
 * The 240x320 view over the map. x, y is the view's top-left in map pixels; targetX, targetY is
 * the centre the view aims at (set by Sprite.trackCamera, the region script or moveTo).
 */
public final class Camera {
    public static final int WIDTH = 240;
    public static final int HEIGHT = 320;

    public static int x;
    public static int y;
    public static int targetX;
    public static int targetY;
    /** Written by the arena behaviours; not read by the camera. */
    public static int scrollY;
    /** When non-null GameCanvas tracks this actor instead of the player. */
    public static Sprite target;
    /** Set with target by the script (SaveSlots.CAMERA): the hero's strikes reach the target. */
    public static boolean follow;
    /** Only ever cleared (setLocked(false)); not read by the camera. */
    public static boolean locked;
    /** When set, the view is kept inside bounds instead of defaultBounds. */
    public static boolean bounded;
    /** Left, top, right, bottom in pixels (right and bottom are edges). */
    public static short[] viewRect = new short[4];
    public static short[] bounds = new short[4];
    public static short[] defaultBounds = new short[]{0, 0, WIDTH - 1, HEIGHT - 1};

    /** Shake offset added to x/y at the last step; taken off again before the next one. */
    private static int shakeX;
    private static int shakeY;

    private Camera() {
    }

    public static void setLocked(boolean b) {
        locked = b;
    }

    /**
     * One camera step towards targetX/targetY (the view centre). With smooth the view eases half
     * the distance per step, otherwise it snaps. The result is clamped to bounds when bounded,
     * else to defaultBounds; the shake of Effects is then added on top.
     */
    public static void follow(boolean smooth) {
        int bx = x - shakeX;
        int by = y - shakeY;
        int wantX = targetX - WIDTH / 2;
        int wantY = targetY - HEIGHT / 2;
        if (smooth) {
            bx += ease(wantX - bx);
            by += ease(wantY - by);
        } else {
            bx = wantX;
            by = wantY;
        }
        place(bx, by, Effects.offsetX, Effects.offsetY);
    }

    /**
     * Puts the view centre on (cx, cy) at once and makes that the target.
     */
    public static void moveTo(int cx, int cy) {
        targetX = cx;
        targetY = cy;
        place(cx - WIDTH / 2, cy - HEIGHT / 2, 0, 0);
    }

    private static int ease(int d) {
        if (d > -2 && d < 2) {
            return d;
        }
        return d / 2;
    }

    private static void place(int bx, int by, int sx, int sy) {
        short[] b = bounded ? bounds : defaultBounds;
        int maxX = b[2] + 1 - WIDTH;
        int maxY = b[3] + 1 - HEIGHT;
        if (bx > maxX) {
            bx = maxX;
        }
        if (bx < b[0]) {
            bx = b[0];
        }
        if (by > maxY) {
            by = maxY;
        }
        if (by < b[1]) {
            by = b[1];
        }
        viewRect[0] = (short) bx;
        viewRect[1] = (short) by;
        viewRect[2] = (short) (bx + WIDTH - 1);
        viewRect[3] = (short) (by + HEIGHT - 1);
        shakeX = sx;
        shakeY = sy;
        x = bx + sx;
        y = by + sy;
    }
}
