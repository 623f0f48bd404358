package unnamed;

/**
 * Starting values; columns 3 and 5 are the starting gear ids (ItemDef kind 2). Rows 0 and 1 are
 * alike, as the player reset reads row 0 and the new-game reset reads row 1.
 */
public class InitialData {
    public static short[][] values;

    public static void load() {
        values = new short[][] {
            {0, 0, 0, 0, 0, 1},
            {0, 0, 0, 0, 0, 1}
        };
    }
}
