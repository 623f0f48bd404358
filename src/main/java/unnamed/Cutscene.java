package unnamed;

/**
 * playing is set while a cutscene owns the input.
 */
public final class Cutscene {
    public static boolean playing;

    private Cutscene() {
    }
}
