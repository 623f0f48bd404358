package unnamed;

/**
 * The image set of one animation bank id. The art is blank, so the set holds only the colour the
 * bank gives the id (0xRRGGBB); frames are drawn in it. A disposed set (colour -1) draws nothing.
 */
public final class Palette {
    public int color;

    public Palette(int color) {
        this.color = color;
    }

    public void dispose() {
        this.color = -1;
    }
}
