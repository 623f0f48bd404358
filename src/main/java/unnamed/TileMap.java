package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The loaded map's 16x16 tile grid, drawn as plain coloured blocks. Codes: 0 empty, 10 solid,
 * 8/9/12 ground edges, 13 hazard, 17 one-way platform.
 */
public final class TileMap {
    public static final int TILE = 16;
    private static final int BUF_W = 256;
    private static final int BUF_H = 336;
    private static final int SKY = 0x203048;

    /** The current map (the same object as GameCanvas.map). */
    public static TileMap map;
    /** Forces a full redraw at the next update. */
    public static boolean needsRedraw = true;

    /** Fill colour per tile code, 0 for none; set up by init(). */
    private static int[] colors;
    /** Pre-drawn tile images per code, made by loadScenes(); null until then. */
    private static Image[] tileImages;

    public int width;
    public int height;
    private int cols;
    private int rows;
    private byte[] tiles;
    /** Off-screen copy of the tiles around the view, its top-left tile in bufCol, bufRow. */
    private Image buffer;
    private int bufCol;
    private int bufRow;

    public TileMap(LevelInfo info) {
        cols = info.cols;
        rows = info.rows;
        tiles = info.tiles;
        width = cols * TILE;
        height = rows * TILE;
        map = this;
        Camera.defaultBounds = new short[]{0, 0, (short) (width - 1), (short) (height - 1)};
        Camera.bounded = false;
        needsRedraw = true;
    }

    /**
     * Sets up the tile colour table; GameCanvas calls it once, when it loads.
     */
    public static void init() {
        colors = new int[32];
        colors[8] = 0x7A5530;
        colors[9] = 0x7A5530;
        colors[10] = 0x6B4A2B;
        colors[12] = 0x7A5530;
        colors[13] = 0xC02020;
        colors[17] = 0x9A7A40;
    }

    /**
     * Pre-draws one 16x16 image per tile code in use (the map's "scenes"), so paint() blits
     * instead of building each tile from rects.
     */
    public static void loadScenes(int mapId) {
        tileImages = new Image[colors.length];
        if (map == null || map.tiles == null) {
            return;
        }
        int i = 0;
        while (i < map.tiles.length) {
            int code = map.tiles[i] & 0xFF;
            if (code < colors.length && colors[code] != 0 && tileImages[code] == null) {
                Image img = Image.createImage(TILE, TILE);
                drawTile(img.getGraphics(), code, 0, 0);
                tileImages[code] = img;
            }
            ++i;
        }
        needsRedraw = true;
    }

    /**
     * Tile code at (col, row); 0 outside the map.
     */
    public int tileAt(int col, int row) {
        if (tiles == null || col < 0 || row < 0 || col >= cols || row >= rows) {
            return 0;
        }
        return tiles[row * cols + col] & 0xFF;
    }

    /**
     * Brings the off-screen buffer up to the view at (camX, camY): the buffer holds the tiles
     * from the view's top-left tile on, and is redrawn when the view enters another tile, when
     * full is set or when needsRedraw was requested.
     */
    public void update(int camX, int camY, boolean full) {
        int col = camX >> 4;
        int row = camY >> 4;
        if (buffer == null) {
            buffer = Image.createImage(BUF_W, BUF_H);
            full = true;
        }
        if (!full && !needsRedraw && col == bufCol && row == bufRow) {
            return;
        }
        needsRedraw = false;
        bufCol = col;
        bufRow = row;
        Graphics g = buffer.getGraphics();
        g.setColor(SKY);
        g.fillRect(0, 0, BUF_W, BUF_H);
        if (tiles == null) {
            return;
        }
        int r = 0;
        while (r < BUF_H / TILE) {
            int c = 0;
            while (c < BUF_W / TILE) {
                int code = tileAt(col + c, row + r);
                if (code != 0) {
                    if (tileImages != null && code < tileImages.length && tileImages[code] != null) {
                        g.drawImage(tileImages[code], c * TILE, r * TILE, Graphics.TOP | Graphics.LEFT);
                    } else {
                        drawTile(g, code, c * TILE, r * TILE);
                    }
                }
                ++c;
            }
            ++r;
        }
    }

    /**
     * Draws the visible map for a view whose top-left is (camX, camY).
     */
    public void paint(Graphics g, int camX, int camY) {
        update(camX, camY, false);
        g.setClip(0, 0, Camera.WIDTH, Camera.HEIGHT);
        g.drawImage(buffer, -(camX & 15), -(camY & 15), Graphics.TOP | Graphics.LEFT);
    }

    private static void drawTile(Graphics g, int code, int x, int y) {
        int color = code < colors.length ? colors[code] : 0;
        if (color == 0) {
            color = 0x808080;
        }
        if (code == 17) {
            // One-way platform: a thin slab at the tile top, the rest see-through sky.
            g.setColor(SKY);
            g.fillRect(x, y, TILE, TILE);
            g.setColor(color);
            g.fillRect(x, y, TILE, 5);
            g.setColor(0xC8A868);
            g.drawLine(x, y, x + TILE - 1, y);
            return;
        }
        g.setColor(color);
        g.fillRect(x, y, TILE, TILE);
        if (code == 13) {
            // Hazard: light spikes on the red block.
            g.setColor(0xFFD0A0);
            int i = 0;
            while (i < TILE) {
                g.drawLine(x + i, y + 6, x + i + 2, y);
                g.drawLine(x + i + 2, y, x + i + 4, y + 6);
                i += 4;
            }
            return;
        }
        g.setColor(0x4A3018);
        g.drawRect(x, y, TILE - 1, TILE - 1);
    }

    /**
     * Drops the tile data. all also drops the level's parsed copy.
     */
    public void release(boolean all) {
        tiles = null;
        buffer = null;
        tileImages = null;
        if (all) {
            LevelInfo.getInstance().tiles = null;
        }
    }
}
