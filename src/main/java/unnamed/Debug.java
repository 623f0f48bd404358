package unnamed;

/**
 * Debug switches, assertion output and the active-actor count.
 */
public final class Debug {
    public static boolean enabled = false;
    public static boolean logKeys = false;
    public static int activeCount;

    private Debug() {
    }

    /**
     * Prints message when ok is false; the game goes on.
     */
    public static void check(boolean ok, String message) {
        if (!ok) {
            System.out.println("ASSERT: " + message);
        }
    }

    public static void log(String message) {
        System.out.println(message);
    }

    public static void actorActivated() {
        ++activeCount;
        if (enabled) {
            log(" ++ _active_actors_count " + activeCount);
        }
    }
}
