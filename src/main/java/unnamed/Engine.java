package unnamed;

/**
 * busy is set while the engine runs a step that must not be interrupted by item pick-ups.
 */
public final class Engine {
    public static boolean busy;

    private Engine() {
    }
}
