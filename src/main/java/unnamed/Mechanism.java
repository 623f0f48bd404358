package unnamed;

/**
 * Map mechanisms. Class 5 is a script trigger over its table bounds (fields 10-13): when the
 * player's body enters them (param 16400 == 0) or the player presses select inside them
 * (param 16400 != 0), script param 16399 starts. Class 998 is a damage zone that hurts the
 * player inside its bounds by param 16399 per hit. Class 2008 is a switch: an attack on it
 * sets script flag param 16399 to 1 and plays its animation 1.
 */
public class Mechanism extends Sprite {
    private final short[] area = new short[4];
    /** The player was inside the bounds on the previous tick. */
    private boolean inside;

    public void resetState() {
        inside = false;
        super.resetState();
    }

    public boolean update() {
        if (!super.update() || objectId < 0) {
            return false;
        }
        PlayerSprite p = GameCanvas.player;
        if (p == null) {
            return false;
        }
        GameCanvas.copyActorBounds(objectId, area);
        boolean now = DrawUtil.intersects(area, p.getBounds(1, Sprite.targetBox));
        switch (ItemTable.classIds[typeId]) {
            case 5:
                // Dialog and choice scenes tick actors too: a trigger starts scripts only in play (4).
                if (now && GameCanvas.nextSceneId == 4 && (getParam(16400) == 0 && !inside || getParam(16400) != 0 && KeyInput.isPressed(16384))) {
                    SaveSlots.start(getParam(16399));
                }
                break;
            case 998:
                if (now && p.takeDamage(getParam(16399))) {
                    p.setAction(0);
                }
                break;
            case 2008:
                if (action == 0 && p.touches(this)) {
                    int flag = getParam(16399);
                    if (flag >= 0 && flag < SaveSlots.flags.length) {
                        SaveSlots.flags[flag] = 1;
                    }
                    setAction(1);
                }
                break;
            default:
                break;
        }
        inside = now;
        return true;
    }
}
