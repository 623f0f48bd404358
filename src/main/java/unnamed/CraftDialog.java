package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Animation player: plays one animation of an AnimData at x, y (the foot point), frame by frame.
 * flip is 1, or -1 to mirror. layer 1 plays once and holds the last frame; any other layer loops.
 * Flag 4 is set when the last frame has been shown and stays until cleared or the animation
 * changes. box and attackBox are the current frame's body and attack boxes relative to x, y,
 * already mirrored for flip; they are refreshed whenever the frame, animation or position changes
 * and on every draw. The art is blank, so a frame draws as its body box in the image set's colour.
 */
public final class CraftDialog {
    public int x;
    public int y;
    public int animation;
    public int frame;
    public int flip = 1;
    public int layer;
    public AnimData info;
    public short[] box = new short[4];
    public short[] attackBox = new short[4];
    public int flags;
    /** Ticks the current frame has been shown. */
    private int tick;
    /** A one-shot animation has reached its end and holds its last frame. */
    private boolean held;

    public CraftDialog(AnimData a, int x, int y, int animId) {
        this.info = a;
        this.x = x;
        this.y = y;
        this.setAnimation(animId);
    }

    public CraftDialog(AnimData a, int x, int y) {
        this(a, x, y, 0);
    }

    /**
     * Restarts at frame 0 of animation a and clears flag 4. An id the sheet lacks is clamped.
     */
    public void setAnimation(int a) {
        this.animation = a;
        this.frame = 0;
        this.tick = 0;
        this.held = false;
        this.clearFlag(4);
        this.refreshBoxes();
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        this.refreshBoxes();
    }

    /**
     * One tick: the frame advances once its duration has passed. After the last frame a looping
     * animation starts again and a one-shot one holds; both set flag 4. A held one-shot whose
     * flag 4 was cleared starts again.
     */
    public void nextFrame() {
        byte[] d = this.durations();
        if (d == null || d.length == 0) {
            return;
        }
        if (this.held) {
            if (!this.hasFlag(4)) {
                this.frame = 0;
                this.tick = 0;
                this.held = false;
                this.refreshBoxes();
            }
            return;
        }
        if (this.frame >= d.length) {
            this.frame = d.length - 1;
        }
        if (++this.tick < d[this.frame]) {
            return;
        }
        this.tick = 0;
        if (this.frame + 1 < d.length) {
            ++this.frame;
        } else if (this.layer == 1) {
            this.held = true;
            this.setFlag(4);
        } else {
            this.frame = 0;
            this.setFlag(4);
        }
        this.refreshBoxes();
    }

    /**
     * Draws at x, y in screen coordinates with the bound image set.
     */
    public void paint(Graphics g) {
        this.drawAt(g, this.x, this.y, null);
    }

    /**
     * Draws at x, y in world coordinates (the camera is subtracted). images is the Palette to
     * draw with (AnimData.getPalette()), or null for the bound set.
     */
    public void draw(Graphics g, Object images) {
        this.drawAt(g, this.x - Camera.x, this.y - Camera.y, images instanceof Palette ? (Palette) images : null);
    }

    private void drawAt(Graphics g, int sx, int sy, Palette p) {
        this.refreshBoxes();
        if (this.info == null || this.durations() == null) {
            return;
        }
        if (p == null) {
            Palette[] set = ResourceLoader.palettes;
            p = set != null && this.info.id < set.length && set[this.info.id] != null ? set[this.info.id] : this.info.palette;
        }
        if (p == null || p.color < 0) {
            return;
        }
        int l = sx + this.box[0];
        int t = sy + this.box[1];
        int w = this.box[2] - this.box[0];
        int h = this.box[3] - this.box[1];
        g.setColor(p.color);
        g.drawRect(l, t, w - 1, h - 1);
        // A bar that moves down the box with the frame number shows the animation playing.
        int frames = this.durations().length;
        int bar = frames > 1 ? (h - 4) * this.frame / (frames - 1) : 0;
        g.fillRect(l + 2, t + 2 + bar, w - 4, 2);
        // A tick on the facing side.
        g.fillRect(this.flip < 0 ? l - 3 : l + w, t + (h >> 2), 3, 3);
    }

    /** Event code of the frame shown, 0 = none. */
    public int event() {
        byte[] d = this.durations();
        if (d == null || this.info.events == null) {
            return 0;
        }
        return this.info.events[this.clampedAnimation()][this.frame < d.length ? this.frame : d.length - 1];
    }

    public void setFlag(int m) {
        this.flags |= m;
    }

    public void clearFlag(int m) {
        this.flags &= ~m;
    }

    public boolean hasFlag(int m) {
        return (this.flags & m) != 0;
    }

    public void release() {
        this.info = null;
    }

    private byte[] durations() {
        if (this.info == null || this.info.durations == null || this.info.durations.length == 0) {
            return null;
        }
        return this.info.durations[this.clampedAnimation()];
    }

    private int clampedAnimation() {
        int n = this.info.durations.length;
        return this.animation < 0 ? 0 : (this.animation >= n ? n - 1 : this.animation);
    }

    private void refreshBoxes() {
        if (this.info == null || this.info.bodyBoxes == null || this.info.bodyBoxes.length == 0) {
            return;
        }
        int a = this.clampedAnimation();
        short[][] bodies = this.info.bodyBoxes[a];
        if (bodies.length == 0) {
            return;
        }
        int f = this.frame < bodies.length ? this.frame : bodies.length - 1;
        mirror(bodies[f], this.box, this.flip);
        mirror(this.info.attackBoxes[a][f], this.attackBox, this.flip);
    }

    private static void mirror(short[] src, short[] dst, int flip) {
        if (flip < 0) {
            dst[0] = (short) -src[2];
            dst[2] = (short) -src[0];
        } else {
            dst[0] = src[0];
            dst[2] = src[2];
        }
        dst[1] = src[1];
        dst[3] = src[3];
    }
}
