package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base of every actor on a map (player, enemies, NPCs, mechanisms, companions, shots, sparks).
 * Positions and speeds are 8.8 fixed point in world pixels; posX/posY is the foot point (bottom
 * centre). A table actor is read from its record in ItemTable.actorData: field 0 template, 1
 * animation sheet, 2 flag bits, 3 state, 4 first action, 5 layer, 7 facing, 8/9 x/y in pixels,
 * 10-13 bounds, and field n is getParam(0x4000 + n).
 *
 * Flags: a mask m tests, sets or clears the bits m & 0x3FFFFFFF. The low byte mirrors table field
 * 2 (2 skip auto-spawn, 4 static, 16 persist, 0x40 drop 2 out of view); bit 0 = facing left,
 * 0x8 = visible and hittable, 0x80 = disabled; events: 0x80000 init, 0x100000 hit, 0x400000
 * landed, 0x1000000 set by reset.
 */
public class Sprite {
    /** Fall speed is capped at 12 pixels per tick. */
    public static final int MAX_FALL = 12 << 8;
    /** Gravity used by applyGravity when accelY is 0. */
    public static final int GRAVITY = 96;

    public static final short[] hitBox = new short[4];
    public static final short[] targetBox = new short[4];
    public static final short[] tempBounds = new short[4];
    private static final short[] ownBox = new short[4];
    private static final short[] otherBox = new short[4];

    /** Number of actors made by spawn since the map was entered. */
    public static int counter;
    /** While false and exitActive is set, the player is put at exitX (PlayerSprite). */
    public static boolean lockedExit;
    public static boolean exitActive;
    public static int exitX;
    /** Table record used as template by the next activate of a non-table actor (spawn). */
    private static int pendingTemplate = -1;

    public int posX;
    public int posY;
    public int vx;
    public int vy;
    public int accelX;
    public int accelY;
    /** Added to posX on every move, set by the platform being ridden. */
    public int platformSpeed;
    public int flags;
    public int[] stats = new int[48];
    public int[] params = new int[8];
    public int currentState;
    public int action;
    public CraftDialog anim;
    public int typeId;
    public int objectId = -1;
    public short slot = -1;
    public int layer;
    public int lifeTimer;
    public Sprite grabbed;
    public int elapsed;
    public int facing = 1;
    public int hurtTimer;
    public int originX;
    public int originY;
    /** -1 normal physics; 1 free mover (no tile collision in applyVelocity). */
    public int motion = -1;
    /** An effect actor attached to this one; stopped when this one is released. */
    public Sprite effect;
    /** Shot launched by another actor (its stats were copied from the shooter). */
    public boolean fallen;
    public int pendingAnim;
    /** Region script: index into ItemTable.regionData[region], -1 none; step = byte offset. */
    public int scriptIndex = -1;
    public int scriptStep;
    private int scriptWait;
    public boolean inEvent;
    public boolean inCutscene;
    /** Set by tile collision in applyVelocity / checkCollision. */
    public boolean blockedUp;
    public boolean blockedDown;
    public boolean blockedLeft;
    public boolean blockedRight;
    /** On the ground (or a platform) after the last step. */
    public boolean onGround;
    /** Head hit a solid tile while rising in the last step. */
    public boolean hitCeiling;
    /** The velocity was already applied this frame (by the actor's own update). */
    private boolean stepped;
    /** Offset of this actor's record (or template record) in ItemTable.actorData, -1 none. */
    private int recordOffset = -1;
    private int recordEnd = -1;

    public Sprite() {
    }

    /**
     * Reads the actor from its table record (id >= 0) or from the template set by spawn (id < 0),
     * raises the init event 0x40080000 and runs resetState. Refuses a table actor with field-2
     * bit 2 when checkId is false, and a non-table actor without checkId.
     */
    public boolean activate(short slot, int id, boolean checkId) {
        int rec = id >= 0 ? id : pendingTemplate;
        pendingTemplate = -1;
        if (id < 0 && !checkId) {
            return false;
        }
        if (id >= 0 && !checkId && (ItemTable.actorData[2 + ItemTable.actorOffsets[id]] & 2) != 0) {
            return false;
        }
        this.slot = slot;
        this.objectId = id;
        if (rec >= 0 && rec < ItemTable.actorCount) {
            recordOffset = ItemTable.actorOffsets[rec];
            recordEnd = rec + 1 < ItemTable.actorCount ? ItemTable.actorOffsets[rec + 1] : ItemTable.actorData.length;
        } else {
            recordOffset = -1;
            recordEnd = -1;
        }
        typeId = field(0) < 0 ? 0 : field(0);
        int f = field(2) & 0xFF;
        if (id < 0) {
            f &= ~(2 | 4 | 16 | 0x40);
        }
        flags = f | 8;
        currentState = Math.max(0, field(3));
        posX = field(8) << 8;
        posY = field(9) << 8;
        originX = posX;
        originY = posY;
        vx = vy = accelX = accelY = 0;
        platformSpeed = 0;
        elapsed = 0;
        hurtTimer = 0;
        lifeTimer = 0;
        grabbed = null;
        scriptIndex = -1;
        scriptStep = 0;
        inEvent = false;
        inCutscene = false;
        fallen = false;
        pendingAnim = 0;
        stepped = false;
        layer = Math.max(0, field(5));
        action = Math.max(0, field(4));
        int sheet = field(1);
        // The player keeps its sheet across maps, unless resetWorld(true) unloaded it (back to
        // the menu, continue after death): a stale sheet never advances nor draws.
        if (anim == null || this != GameCanvas.player || anim.info == null || anim.info.durations == null) {
            anim = null;
            if (sheet >= 0 && ItemTable.animations != null && sheet < ItemTable.animations.length
                    && ItemTable.animations[sheet] != null) {
                anim = new CraftDialog(ItemTable.animations[sheet], posX >> 8, posY >> 8, action);
            }
        }
        setFlag(0x40080000);
        resetState();
        setFacing(field(7) < 0 ? -1 : 1);
        return true;
    }

    /** Table field n of this actor's record, -1 past the record. */
    private int field(int n) {
        if (recordOffset < 0 || recordOffset + n >= recordEnd) {
            return -1;
        }
        return ItemTable.actorData[recordOffset + n];
    }

    /** Base part of the init hook: clears the timers. Subclasses call it last. */
    public void resetState() {
        elapsed = 0;
        hurtTimer = 0;
        lifeTimer = 0;
        scriptWait = 0;
    }

    /**
     * Per-frame tick. False while disabled (0x80000080) or when the life timer ran out and the
     * actor was removed; subclasses run their behaviour only after true.
     */
    public boolean update() {
        if (hasFlag(0x80000080)) {
            return false;
        }
        if (hurtTimer > 0) {
            --hurtTimer;
        }
        if (lifeTimer > 0 && --lifeTimer == 0) {
            remove(false);
            return false;
        }
        return true;
    }

    public boolean release() {
        return true;
    }

    /** Teardown after GameCanvas.releaseActor. */
    public void onRelease() {
        if (effect != null) {
            effect.stop();
            effect = null;
        }
        if (GameCanvas.player != null && GameCanvas.player.grabbed == this) {
            GameCanvas.player.grabbed = null;
        }
        grabbed = null;
        scriptIndex = -1;
        // Released: a later remove() or stop() must not free the slot a second time.
        slot = -1;
        if (inEvent || inCutscene) {
            // The script that waits for this actor's EVENT or CUTSCENE goes on without it.
            SaveSlots.resume();
            GameCanvas.setScene(16);
        }
        inEvent = false;
        inCutscene = false;
    }

    /** Ends an attached effect actor: releases it from the active list. */
    public void stop() {
        if (slot >= 0 && GameCanvas.actors[slot] == this && GameCanvas.releaseActor(slot) != null) {
            onRelease();
        }
    }

    /**
     * Takes the actor off the map. Table bit 2 is set so the actor is not spawned again
     * automatically (updateActors clears it again, once out of view, for actors with bit 0x40):
     * picked-up items and dead enemies, which all call remove(false), stay gone. A kept actor (4
     * and 16, whose table fields saveActors stores) is also marked disabled (0x80), which
     * restoreActors restores as setEnabled(false): it stays gone after a map change or continue.
     */
    public void remove(boolean permanent) {
        if (objectId >= 0) {
            int f = ItemTable.actorData[2 + ItemTable.actorOffsets[objectId]] | 2;
            setParam(objectId, (short) 2, (f & 20) == 20 ? f | 0x80 : f);
        }
        flags &= ~8;
        if (slot >= 0 && GameCanvas.actors[slot] == this && GameCanvas.releaseActor(slot) != null) {
            slot = -1;
        }
    }

    /** Hides and freezes the actor (0x80, no 0x8), or shows it again. */
    public void setEnabled(boolean on) {
        if (on) {
            flags = (flags & ~0x80) | 8;
        } else {
            flags = (flags | 0x80) & ~8;
            vx = vy = 0;
        }
    }

    /** Enters state s; Enemy and PlayerSprite add their own part. */
    public boolean setState(int s) {
        currentState = s;
        elapsed = 0;
        return true;
    }

    public boolean setState(int s, boolean applyAnim) {
        return performAction(s, -1, applyAnim);
    }

    /** Enters state s. Every caller passes particle -1 (no anim flag); PlayerSprite overrides it. */
    public boolean performAction(int s, int particle, boolean applyAnim) {
        return setState(s);
    }

    /** Plays animation a of the actor's sheet from its first frame. */
    public void setAction(int a) {
        action = a;
        if (anim != null) {
            anim.setAnimation(a);
            anim.clearFlag(4);
        }
    }

    /** Dialog speakers show expression e as their animation. */
    public void setExpression(int e) {
        if (e >= 0) {
            setAction(e);
        }
    }

    public void animate() {
        if (anim != null) {
            anim.nextFrame();
        }
    }

    /** Event code of the animation's current frame (the banks carry one per frame), 0 = none. */
    public int frameEvent() {
        return anim == null ? 0 : anim.event();
    }

    /** Ticks added to elapsed per call. */
    public int tickLength() {
        return Settings.getDelay();
    }

    public boolean hasFlag(int m) {
        // In the 0x80000000 group bit 0 is "facing left"; the plain bit 0 of flags is
        // PlayerSprite.setState's own, so the facing is read from facing.
        if (m < 0 && (m & 1) != 0 && facing > 0) {
            return false;
        }
        m &= m < 0 ? 0x3FFFFFFE : 0x3FFFFFFF;
        return (flags & m) == m;
    }

    public void setFlag(int m) {
        flags |= m & 0x3FFFFFFF;
    }

    public void clearFlag(int m) {
        flags &= ~(m & 0x3FFFFFFF);
    }

    /** Template type flags (ItemTable.typeFlags): 1 hittable by the player, 8 reset pose, 32 solid. */
    public boolean hasTrait(int m) {
        return ItemTable.typeFlags != null && typeId < ItemTable.typeFlags.length && (ItemTable.typeFlags[typeId] & m) != 0;
    }

    /** Record field id - 0x4000, -1 when the record has no such field. */
    public short getParam(int id) {
        return (short) field(id - 16384);
    }

    public static void setParam(int objectId, short field, int value) {
        if (objectId < 0) {
            return;
        }
        ItemTable.actorData[ItemTable.actorOffsets[objectId] + field] = (short) value;
    }

    /** Table fields saved across maps (first list) and params indices (second list). */
    public static byte[][] getSavedParams() {
        return new byte[][] {{2, 3, 7, 8, 9}, null};
    }

    /**
     * Body (kind 1) or attack (kind 2) box of the current frame in world pixels {l, t, r, b},
     * mirrored when facing left. Without an animation the box is empty, at the foot point.
     */
    public short[] getBounds(int kind, short[] out) {
        int px = posX >> 8;
        int py = posY >> 8;
        if (anim == null) {
            out[0] = out[2] = (short) px;
            out[1] = out[3] = (short) py;
            return out;
        }
        if (anim.flip != facing) {
            anim.flip = facing;
            anim.setPosition(anim.x, anim.y);
        }
        short[] b = kind == 2 ? anim.attackBox : anim.box;
        out[0] = (short) (px + b[0]);
        out[2] = (short) (px + b[2]);
        out[1] = (short) (py + b[1]);
        out[3] = (short) (py + b[3]);
        return out;
    }

    /** Own attack box overlaps the other's body. */
    public boolean touches(Sprite other) {
        getBounds(2, ownBox);
        if (ownBox[0] == ownBox[2] || ownBox[1] == ownBox[3]) {
            return false;
        }
        return DrawUtil.intersects(ownBox, other.getBounds(1, otherBox));
    }

    /** Bodies overlap. */
    public boolean overlaps(Sprite other) {
        return DrawUtil.intersects(getBounds(1, ownBox), other.getBounds(1, otherBox));
    }

    public int getFacing() {
        return facing;
    }

    /** f < 0 faces left (flag bit 0 set), otherwise right. */
    public void setFacing(int f) {
        facing = f < 0 ? -1 : 1;
        if (facing < 0) {
            flags |= 1;
        } else {
            flags &= ~1;
        }
    }

    public void turnAround() {
        setFacing(-facing);
    }

    /** Motion reset. */
    public void reset() {
        vx = vy = 0;
        accelX = accelY = 0;
        platformSpeed = 0;
    }

    public void restoreOrigin() {
        posX = originX;
        posY = originY;
    }

    public void setPhysicsMode(int m) {
        motion = m;
    }

    public void applyGravity() {
        vy += accelY != 0 ? accelY : GRAVITY;
        if (vy > MAX_FALL) {
            vy = MAX_FALL;
        }
    }

    /** Engine step after update: applies the velocity unless the actor already did this frame. */
    public void move() {
        posX += platformSpeed;
        if (!stepped && !hasFlag(0x80000080)) {
            applyVelocity();
        }
        stepped = false;
    }

    /**
     * posX += vx, posY += vy with collision against TileMap.map (free movers in motion 1 skip it):
     * walls are tile 10; a fall lands on 10, 13, 8, 9, 12, and on 17 only when the foot was at or
     * above its top. Sets blocked*, onGround (standing) and hitCeiling (head hit) and raises the
     * landed event 0x40400000.
     */
    public void applyVelocity() {
        stepped = true;
        blockedUp = blockedDown = blockedLeft = blockedRight = false;
        hitCeiling = false;
        TileMap m = TileMap.map;
        if (motion == 1 || m == null) {
            posX += vx;
            posY += vy;
            return;
        }
        getBounds(1, ownBox);
        int height = ownBox[3] - ownBox[1];
        if (height <= 0) {
            height = 16;
        }
        int halfW = (ownBox[2] - ownBox[0]) >> 1;
        int foot = posY >> 8;
        if (vx != 0) {
            int nx = (posX + vx) >> 8;
            int edge = vx > 0 ? nx + halfW : nx - halfW;
            int col = edge >> 4;
            boolean wall = false;
            int y = foot - 1;
            while (y > foot - height && !wall) {
                wall = m.tileAt(col, y >> 4) == 10;
                y -= TileMap.TILE;
            }
            if (!wall) {
                wall = m.tileAt(col, (foot - height + 1) >> 4) == 10;
            }
            if (wall) {
                if (vx > 0) {
                    blockedRight = true;
                    posX = ((col << 4) - 1 - halfW) << 8;
                } else {
                    blockedLeft = true;
                    posX = (((col + 1) << 4) + halfW) << 8;
                }
                vx = 0;
            } else {
                posX += vx;
            }
        }
        int col = (posX >> 8) >> 4;
        if (vy > 0) {
            int newFoot = (posY + vy) >> 8;
            int row = foot >> 4;
            boolean landed = false;
            while (row <= newFoot >> 4 && !landed) {
                int top = row << 4;
                int t = m.tileAt(col, row);
                if (top >= foot && top <= newFoot && (isSolid(t) || t == 17)) {
                    posY = top << 8;
                    vy = 0;
                    landed = true;
                }
                ++row;
            }
            if (!landed) {
                posY += vy;
            } else {
                blockedDown = true;
                setFlag(0x40400000);
            }
        } else if (vy < 0) {
            int head = ((posY + vy) >> 8) - height;
            if (m.tileAt(col, head >> 4) == 10) {
                blockedUp = true;
                hitCeiling = true;
                vy = 0;
            } else {
                posY += vy;
            }
        }
        int under = m.tileAt(col, (posY >> 8) >> 4);
        onGround = ((posY >> 8) & 15) == 0 && (isSolid(under) || under == 17);
        if (onGround) {
            blockedDown = true;
        }
    }

    /**
     * Tests the box {l, t, r, b} (pixels) against solid tiles: top row, bottom row, left and right
     * columns. Sets blocked* and returns them as bits 1 up, 2 down, 4 left, 8 right. dir is the
     * facing (a box edge on the facing side counts first); mode 1 also counts one-way platforms
     * under the bottom edge.
     */
    public int checkCollision(short[] box, int dir, int mode) {
        TileMap m = TileMap.map;
        blockedUp = blockedDown = blockedLeft = blockedRight = false;
        if (m == null) {
            return 0;
        }
        int c0 = box[0] >> 4;
        int c1 = (box[2] - 1) >> 4;
        int r0 = box[1] >> 4;
        int r1 = (box[3] - 1) >> 4;
        int c = c0;
        while (c <= c1) {
            if (m.tileAt(c, r0) == 10) {
                blockedUp = true;
            }
            int t = m.tileAt(c, r1);
            if (isSolid(t) || mode == 1 && t == 17) {
                blockedDown = true;
            }
            ++c;
        }
        int r = r0;
        while (r <= r1) {
            if (m.tileAt(c0, r) == 10) {
                blockedLeft = true;
            }
            if (m.tileAt(c1, r) == 10) {
                blockedRight = true;
            }
            ++r;
        }
        if (dir < 0 && blockedLeft && blockedRight) {
            blockedRight = false;
        } else if (dir > 0 && blockedLeft && blockedRight) {
            blockedLeft = false;
        }
        return (blockedUp ? 1 : 0) | (blockedDown ? 2 : 0) | (blockedLeft ? 4 : 0) | (blockedRight ? 8 : 0);
    }

    /** Ground tiles: solid 10, hazard 13 and the edges 8, 9, 12. */
    public static boolean isSolid(int tile) {
        return tile == 10 || tile == 13 || tile == 8 || tile == 9 || tile == 12;
    }

    /** Tiles that can be stood on without harm. */
    public static boolean isSafeTile(int tile) {
        return tile != 0 && tile != 13;
    }

    /**
     * Attack value n less defence (stats[5]), at least 1, taken from health while the actor is
     * alive, hittable (0x8) and not in its hurt time. Raises the hit event 0x40100000.
     */
    public boolean takeDamage(int n) {
        if (stats[0] <= 0 || hurtTimer > 0 || !hasFlag(0x80000008)) {
            return false;
        }
        int dmg = n - stats[5];
        if (dmg < 1) {
            dmg = 1;
        }
        stats[0] -= dmg;
        if (stats[0] < 0) {
            stats[0] = 0;
        }
        hurtTimer = 10;
        setFlag(0x40100000);
        return true;
    }

    /**
     * The player's hit on target: attack stats[4] within a tenth either way, less the target's
     * defence, at least 1. A kill gives the attacker the target's stats[35] experience. True when
     * the hit killed the target.
     */
    public boolean resolveHit(Sprite target, PlayerSprite attacker) {
        int atk = attacker.stats[4];
        int dmg = atk + DrawUtil.random(-atk / 10, atk / 10) - target.stats[5];
        if (dmg < 1) {
            dmg = 1;
        }
        boolean alive = target.stats[0] > 0;
        target.stats[0] -= dmg;
        target.setFlag(0x40100000);
        if (alive && target.stats[0] <= 0) {
            target.stats[0] = 0;
            attacker.stats[35] += target.stats[35];
            return true;
        }
        return false;
    }

    /**
     * stats[19] = level, stats[11] = experience the next level needs (5 * l * l). Each level
     * gained above 1 raises max health +50, max energy +10, attack +3, defence +1, spends the
     * needed experience and refills health and energy.
     */
    public void setLevel(int level) {
        int old = stats[19];
        while (old >= 1 && old < level) {
            stats[35] -= 5 * old * old;
            if (stats[35] < 0) {
                stats[35] = 0;
            }
            stats[1] += 50;
            stats[3] += 10;
            stats[4] += 3;
            stats[5] += 1;
            stats[0] = stats[1];
            stats[2] = stats[3];
            ++old;
        }
        stats[19] = level;
        stats[11] = 5 * level * level;
        if (stats[11] <= 0) {
            stats[11] = 5;
        }
    }

    public boolean hasLevelUp() {
        return stats[11] > 0 && stats[35] >= stats[11] && stats[19] < 99;
    }

    /**
     * Spawns a non-table actor of template tid (a table actor whose class and record are
     * copied) at the 8.8 position (x, y), facing left when flip.
     */
    public static Sprite spawn(int tid, int x, int y, boolean flip) {
        if (tid < 0 || tid >= ItemTable.actorCount) {
            return null;
        }
        GameCanvas.setPendingClass(tid);
        pendingTemplate = tid;
        Sprite s = GameCanvas.spawnActor(-1, true);
        pendingTemplate = -1;
        if (s == null) {
            return null;
        }
        s.posX = s.originX = x;
        s.posY = s.originY = y;
        s.setFacing(flip ? -1 : 1);
        ++counter;
        return s;
    }

    /** Draws the animation at the foot point, relative to the camera. */
    public void draw(Graphics g) {
        if (anim == null) {
            return;
        }
        anim.flip = facing;
        anim.setPosition(posX >> 8, posY >> 8);
        anim.draw(g, null);
    }

    public void trackCamera() {
        Camera.targetX = posX >> 8;
        Camera.targetY = (posY >> 8) - 32;
    }

    /**
     * One step of the region script ItemTable.regionData[GameCanvas.regionIndex][scriptIndex]:
     * commands of 3 bytes {op, a, b}: 0 end, 1 wait a steps, 2 action a (facing b when not 0),
     * 3 speed a, b pixels per tick, 4 state a, 5 move by a, b pixels, 6 slow motion on (a != 0) or
     * off; leaveRegion turns it off. The actor moves and animates each step, then runs commands
     * until a wait.
     */
    public void runScript() {
        if (scriptIndex < 0 || GameCanvas.regionIndex < 0 || ItemTable.regionData == null) {
            return;
        }
        byte[][] region = ItemTable.regionData[GameCanvas.regionIndex];
        if (region == null || scriptIndex >= region.length || region[scriptIndex] == null) {
            return;
        }
        byte[] code = region[scriptIndex];
        move();
        animate();
        if (scriptWait > 0) {
            --scriptWait;
            return;
        }
        while (scriptStep + 2 < code.length) {
            int op = code[scriptStep];
            int a = code[scriptStep + 1];
            int b = code[scriptStep + 2];
            scriptStep += 3;
            switch (op) {
                case 0:
                    endScript();
                    return;
                case 1:
                    scriptWait = a;
                    return;
                case 2:
                    setAction(a);
                    if (b != 0) {
                        setFacing(b);
                    }
                    break;
                case 3:
                    vx = a << 8;
                    vy = b << 8;
                    break;
                case 4:
                    setState(a);
                    break;
                case 5:
                    posX += a << 8;
                    posY += b << 8;
                    break;
                case 6:
                    Effects.slowMotion = a != 0;
                    break;
                default:
                    break;
            }
        }
    }

    public void endScript() {
        scriptIndex = -1;
        scriptStep = 0;
        scriptWait = 0;
        vx = vy = 0;
    }

    /** Event actors move and animate until their animation ends. */
    public void updateEvent() {
        move();
        animate();
        if (anim == null || anim.hasFlag(4)) {
            inEvent = false;
        }
    }

    /** Cutscene actors are moved and animated only, until their animation ends. */
    public void updateCutscene() {
        move();
        animate();
        if (anim == null || anim.hasFlag(4)) {
            inCutscene = false;
        }
    }
}
