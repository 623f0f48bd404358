package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * One list of the bag screen, built from PlayerSprite.bag: LEFT holds the materials (type 1),
 * RIGHT the usable potions (type 4), each sorted by item id.
 */
public class Inventory {
    public static final Inventory LEFT = new Inventory(1);
    public static final Inventory RIGHT = new Inventory(4);

    public int cursor = -1;
    private final int type;
    private final Vector entries = new Vector();

    private Inventory(int type) {
        this.type = type;
    }

    /** Rebuilds the list from the bag. The argument (3 left, 2 right) is the caller's phase. */
    public void reset(int phase) {
        entries.removeAllElements();
        Enumeration e = PlayerSprite.bag.elements();
        while (e.hasMoreElements()) {
            ItemDef item = (ItemDef) e.nextElement();
            if (item.getType() != type || item.data[2] <= 0) {
                continue;
            }
            int i = 0;
            while (i < entries.size() && ((ItemDef) entries.elementAt(i)).data[1] < item.data[1]) {
                i++;
            }
            entries.insertElementAt(item, i);
        }
        if (cursor >= entries.size()) {
            cursor = entries.size() - 1;
        }
    }

    public int size() {
        return entries.size();
    }

    public ItemDef itemAt(int i) {
        if (i < 0 || i >= entries.size()) {
            return null;
        }
        return (ItemDef) entries.elementAt(i);
    }

    public ItemDef selected() {
        return itemAt(cursor);
    }

    /** After the selected entry was used: drops it when its stack is gone, clamps the cursor. */
    public void remove() {
        ItemDef item = selected();
        if (item != null && item.data[2] <= 0) {
            entries.removeElementAt(cursor);
        }
        if (cursor >= entries.size()) {
            cursor = entries.size() - 1;
        }
    }
}
