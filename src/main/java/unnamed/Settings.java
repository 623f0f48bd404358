package unnamed;

/**
 * Runtime settings. getDelay() is the tick length that timers advance by each frame: 3 normally,
 * 1 in slow motion (the same steps as GameCanvas.stepRegion).
 */
public final class Settings {
    public static boolean needRefresh;
    public static boolean enabled = true;

    private Settings() {
    }

    public static int getDelay() {
        return Effects.slowMotion ? 1 : 3;
    }
}
