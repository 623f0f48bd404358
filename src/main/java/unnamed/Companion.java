package unnamed;

/**
 * Companions (classes 60, 61, 62) that fly beside the player. While state is 1 they follow it:
 * 40 px behind and 80 px above, closing a quarter of the distance per tick and facing the way
 * the player faces. Any other state leaves them where the map put them.
 */
public class Companion extends Sprite {
    /** 1 = companions follow the player. */
    public static int state;

    public boolean update() {
        if (!super.update()) {
            return false;
        }
        // They follow while the scripts have called them (flag 54), on this map and after a load.
        state = SaveSlots.flags[54] > 0 ? 1 : 0;
        PlayerSprite p = GameCanvas.player;
        if (state != 1 || p == null) {
            return true;
        }
        int goalX = p.posX - p.getFacing() * 10240;
        int goalY = p.posY - 20480;
        vx = (goalX - posX) >> 2;
        vy = (goalY - posY) >> 2;
        posX += vx;
        posY += vy;
        if (p.getFacing() != getFacing()) {
            setFacing(p.getFacing());
        }
        vx = vy = 0;
        return true;
    }
}
