package unnamed;

/**
 * A menu hot area, built by GameCanvas from a short[4] {x, y, width, height}. Nothing reads the
 * areas back, so none of the values is kept.
 */
public final class MenuRect {
    public MenuRect(short[] r) {
    }
}
