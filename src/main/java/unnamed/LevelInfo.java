package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Tile data of one map, read from /bin/map.bin. The file holds all maps (big-endian):
 * u16 count, then per map u8 id, u16 cols, u16 rows and cols*rows tile codes (u8, row by row).
 * The raw file stays in cache until GameCanvas.releaseAssets(true) drops it.
 */
public final class LevelInfo {
    /** The raw bytes of the map file (a byte[]), or null. */
    public static Object cache;
    /** Highest tile column and row of the loaded map. */
    public static int maxCol;
    public static int maxRow;

    private static LevelInfo instance;

    public int cols;
    public int rows;
    public byte[] tiles;

    private LevelInfo() {
    }

    public static LevelInfo getInstance() {
        if (instance == null) {
            instance = new LevelInfo();
        }
        return instance;
    }

    /**
     * Loads map mapId from /bin/file.
     */
    public void load(int mapId, String file) {
        tiles = null;
        try {
            byte[] data = readFile(file);
            int pos = 2;
            int count = (data[0] & 0xFF) << 8 | data[1] & 0xFF;
            int n = 0;
            while (n < count) {
                int id = data[pos] & 0xFF;
                int c = (data[pos + 1] & 0xFF) << 8 | data[pos + 2] & 0xFF;
                int r = (data[pos + 3] & 0xFF) << 8 | data[pos + 4] & 0xFF;
                pos += 5;
                if (id == mapId) {
                    cols = c;
                    rows = r;
                    tiles = new byte[c * r];
                    System.arraycopy(data, pos, tiles, 0, c * r);
                    break;
                }
                pos += c * r;
                ++n;
            }
        } catch (Exception e) {
            System.out.println("LevelInfo: " + file + " " + e);
        }
        if (tiles == null) {
            System.out.println("LevelInfo: no map " + mapId + " in " + file);
        }
        maxCol = cols - 1;
        maxRow = rows - 1;
    }

    private static byte[] readFile(String file) throws IOException {
        if (cache instanceof byte[]) {
            return (byte[]) cache;
        }
        DataInputStream din = ItemTable.open(file);
        try {
            byte[] buf = new byte[4096];
            int len = 0;
            int got;
            while ((got = din.read(buf, len, buf.length - len)) > 0) {
                len += got;
                if (len == buf.length) {
                    byte[] bigger = new byte[buf.length * 2];
                    System.arraycopy(buf, 0, bigger, 0, len);
                    buf = bigger;
                }
            }
            byte[] data = new byte[len];
            System.arraycopy(buf, 0, data, 0, len);
            cache = data;
            return data;
        } finally {
            din.close();
        }
    }
}
