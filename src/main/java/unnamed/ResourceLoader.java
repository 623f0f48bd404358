package unnamed;

import java.io.DataInputStream;

/**
 * Loads animation banks (/bin/amn.bin, /bin/uires.bin) into an AnimData[] and a Palette[] by id,
 * and keeps the bound image set that frames are drawn with. Bank format (tools/anims.py):
 * short n ids; short t descriptions; t x {byte A; A x {byte F; F x {byte ticks; byte event;
 * short body[4]; short attack[4]}}}; n x {byte description; int colour}.
 */
public final class ResourceLoader {
    /** The image set frames are drawn with when no set is passed. */
    public static Palette[] palettes;

    /**
     * Fills anims[id] and imgs[id] for every id in ids from file. Ids already loaded, negative or
     * out of range are skipped, so reloading a shared id costs nothing.
     */
    public static void load(String file, int[] ids, AnimData[] anims, Palette[] imgs) {
        if (ids == null || anims == null) {
            return;
        }
        boolean needed = false;
        for (int i = 0; i < ids.length; ++i) {
            if (ids[i] >= 0 && ids[i] < anims.length && anims[ids[i]] == null) {
                needed = true;
            }
        }
        if (!needed) {
            return;
        }
        try {
            DataInputStream in = ItemTable.open(file);
            int count = in.readShort();
            int descCount = in.readShort();
            byte[][][] durations = new byte[descCount][][];
            byte[][][] events = new byte[descCount][][];
            short[][][][] bodies = new short[descCount][][][];
            short[][][][] attacks = new short[descCount][][][];
            for (int d = 0; d < descCount; ++d) {
                int animCount = in.readByte();
                durations[d] = new byte[animCount][];
                events[d] = new byte[animCount][];
                bodies[d] = new short[animCount][][];
                attacks[d] = new short[animCount][][];
                for (int a = 0; a < animCount; ++a) {
                    int frames = in.readByte();
                    durations[d][a] = new byte[frames];
                    events[d][a] = new byte[frames];
                    bodies[d][a] = new short[frames][4];
                    attacks[d][a] = new short[frames][4];
                    for (int f = 0; f < frames; ++f) {
                        durations[d][a][f] = in.readByte();
                        events[d][a][f] = in.readByte();
                        for (int k = 0; k < 4; ++k) {
                            bodies[d][a][f][k] = in.readShort();
                        }
                        for (int k = 0; k < 4; ++k) {
                            attacks[d][a][f][k] = in.readShort();
                        }
                    }
                }
            }
            for (int id = 0; id < count; ++id) {
                int desc = in.readByte();
                int color = in.readInt();
                if (id >= anims.length || anims[id] != null || !contains(ids, id)) {
                    continue;
                }
                Palette p = new Palette(color);
                anims[id] = new AnimData(id, durations[desc], events[desc], bodies[desc], attacks[desc], p);
                if (imgs != null && id < imgs.length) {
                    imgs[id] = p;
                }
            }
            in.close();
        } catch (Exception e) {
            System.out.println("ResourceLoader: " + file + " " + e);
        }
    }

    /**
     * Unloads and disposes every id in ids and clears both slots.
     */
    public static void unload(int[] ids, AnimData[] anims, Palette[] imgs) {
        if (ids == null) {
            return;
        }
        for (int i = 0; i < ids.length; ++i) {
            int id = ids[i];
            if (id < 0) {
                continue;
            }
            if (anims != null && id < anims.length && anims[id] != null) {
                anims[id].unload();
                anims[id] = null;
            }
            if (imgs != null && id < imgs.length && imgs[id] != null) {
                imgs[id].dispose();
                imgs[id] = null;
            }
        }
    }

    public static void bind(Palette[] p) {
        palettes = p;
    }

    /**
     * Sheet ids map mapId needs: its list in ItemTable.mapAnims plus ItemTable.commonAnim.
     */
    public static int[] requiredIds(int mapId) {
        short[] list = null;
        if (ItemTable.mapAnims != null && mapId >= 0 && mapId < ItemTable.mapAnims.length) {
            list = ItemTable.mapAnims[mapId];
        }
        int n = list == null ? 0 : list.length;
        boolean addCommon = ItemTable.commonAnim >= 0;
        for (int i = 0; i < n; ++i) {
            if (list[i] == ItemTable.commonAnim) {
                addCommon = false;
            }
        }
        int[] ids = new int[addCommon ? n + 1 : n];
        for (int i = 0; i < n; ++i) {
            ids[i] = list[i];
        }
        if (addCommon) {
            ids[n] = ItemTable.commonAnim;
        }
        return ids;
    }

    /**
     * Sheet ids of prevMapId that the current GameCanvas.mapId does not need; shared ids stay.
     */
    public static int[] releasableIds(int prevMapId) {
        int[] old = requiredIds(prevMapId);
        int[] keep = requiredIds(GameCanvas.mapId);
        int n = 0;
        for (int i = 0; i < old.length; ++i) {
            if (!contains(keep, old[i])) {
                old[n++] = old[i];
            }
        }
        int[] out = new int[n];
        System.arraycopy(old, 0, out, 0, n);
        return out;
    }

    private static boolean contains(int[] ids, int id) {
        for (int i = 0; i < ids.length; ++i) {
            if (ids[i] == id) {
                return true;
            }
        }
        return false;
    }
}
