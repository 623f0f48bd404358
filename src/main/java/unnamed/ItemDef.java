package unnamed;

/**
 * One item. data[0] kind (0 gear, 1 bag item, 2 starting gear), data[1] item id, data[2] stack
 * count, data[3] unique id given by setId (gear only; bag items keep 0, so their key is fixed).
 */
public class ItemDef {
    /** Material item ids per recipe: rows 0-2 forge, rows 3-6 upgrade. */
    public static short[][] recipeMaterials;
    /** [row][0] description / prompt, [row][1] name. */
    public static String[][] texts;
    /** [kind][id] = {type, slot, textIndex, stat, value, stat, value, ...}; null = no such item. */
    static short[][][] defs;

    public short[] data = new short[4];

    public static ItemDef create(int kind, int id) {
        if (defs == null || kind < 0 || kind >= defs.length || id < 0 || id >= defs[kind].length
                || defs[kind][id] == null) {
            return null;
        }
        ItemDef item = new ItemDef();
        item.data[0] = (short) kind;
        item.data[1] = (short) id;
        item.data[2] = 0;
        item.data[3] = 0;
        return item;
    }

    public static boolean sameKind(ItemDef a, ItemDef b) {
        if (a == null || b == null) {
            return false;
        }
        return a.data[0] == b.data[0] && a.data[1] == b.data[1];
    }

    private short[] def() {
        return defs[data[0]][data[1]];
    }

    /** Unique id in the high bits, item id in the low 12 bits. */
    public int getKey() {
        return data[3] << 12 | data[1];
    }

    public void setId(int id) {
        data[3] = (short) id;
    }

    public String getName() {
        return texts[textIndex()][1];
    }

    /** 1 material (left bag list), 4 usable potion (right bag list), 0 gear. */
    public int getType() {
        return def()[0];
    }

    /** Equipment slot 0..4 (stats[20..24]). */
    public int getSlot() {
        return def()[1];
    }

    public int textIndex() {
        return def()[2];
    }

    /** Icon frame; for bag items also the use kind (id - 8). */
    public int getItemId() {
        return data[1];
    }

    /** Bonus per stats index. */
    public int[] getBonuses() {
        short[] d = def();
        int len = 0;
        for (int i = 3; i + 1 < d.length; i += 2) {
            if (d[i] + 1 > len) {
                len = d[i] + 1;
            }
        }
        int[] bonus = new int[len];
        for (int i = 3; i + 1 < d.length; i += 2) {
            bonus[d[i]] += d[i + 1];
        }
        return bonus;
    }
}
