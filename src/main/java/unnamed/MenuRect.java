package unnamed;

/**
 * A menu hot area built from a short[4] {x, y, width, height}; the values are copied.
 */
public final class MenuRect {
    public short[] rect;

    public MenuRect(short[] r) {
        this.rect = new short[]{r[0], r[1], r[2], r[3]};
    }
}
