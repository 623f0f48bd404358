package unnamed;

/**
 * One animation bank id: per animation its frames, each with a duration in ticks, an event code, a
 * body box and an attack box ({left, top, right, bottom} from the foot point, unmirrored). Ids
 * that share a description in the bank file share these arrays.
 */
public final class AnimData {
    public int id;
    /** [animation][frame] ticks the frame is shown. */
    public byte[][] durations;
    /** [animation][frame] frame event code (Sprite.frameEvent), 0 = none. */
    public byte[][] events;
    /** [animation][frame][4] body box. */
    public short[][][] bodyBoxes;
    /** [animation][frame][4] attack box. */
    public short[][][] attackBoxes;
    /** The image set loaded with this id. */
    public Palette palette;

    public AnimData(int id, byte[][] durations, byte[][] events, short[][][] bodyBoxes, short[][][] attackBoxes, Palette palette) {
        this.id = id;
        this.durations = durations;
        this.events = events;
        this.bodyBoxes = bodyBoxes;
        this.attackBoxes = attackBoxes;
        this.palette = palette;
    }

    /**
     * The image set this sheet draws with, whatever set is bound at draw time; CraftDialog.draw
     * takes it as its second argument.
     */
    public Palette getPalette() {
        return this.palette;
    }

    public void unload() {
        this.durations = null;
        this.events = null;
        this.bodyBoxes = null;
        this.attackBoxes = null;
        this.palette = null;
    }
}
