/*
 * Stand-in for the carrier's purchase check (the paid unlock of the full game past map 0), which is
 * the carrier's, not the game's, and is not rebuilt. It always answers "not purchased": nothing in
 * this class, in a setting, a date or another class records a purchase. Only a test may put a paid
 * record into `record` (Boolean.TRUE).
 *
 * `new Activation()` (GameCanvas scene 24) shows a plain page saying the full game is not purchased;
 * any key takes the player back to the main menu.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import game.CMIDlet;

public final class Activation extends Canvas {
    /** The purchase record. Null means not purchased; only tests set it to Boolean.TRUE. */
    public static Object record;

    private final Display display;
    private final Displayable previous;
    private boolean closed;

    /**
     * True only when the record says paid; level is the part of the game asked for (1 = past map 0),
     * and one purchase covers all of it.
     */
    public static boolean isUnlocked(Object record, int level) {
        return record == Boolean.TRUE;
    }

    /**
     * Shows the not-purchased page over the game canvas.
     */
    public Activation() {
        this.setFullScreenMode(true);
        this.display = Display.getDisplay(CMIDlet.instance);
        this.previous = this.display.getCurrent();
        this.display.setCurrent(this);
    }

    protected void paint(Graphics g) {
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        Font font = Fonts.plain;
        Font bold = Fonts.large;
        int cx = this.getWidth() / 2;
        int line = font.getHeight() + 4;
        g.setColor(0x000000);
        g.setFont(bold);
        g.drawString("尚未购买完整游戏", cx, 60, Graphics.HCENTER | Graphics.TOP);
        g.setFont(font);
        int y = 60 + bold.getHeight() + 30;
        g.drawString("免费部分只有第一张地图。", cx, y, Graphics.HCENTER | Graphics.TOP);
        y += line;
        g.drawString("本版本无法购买。", cx, y, Graphics.HCENTER | Graphics.TOP);
        g.drawString("按任意键返回主菜单", cx, this.getHeight() - 20, Graphics.HCENTER | Graphics.BOTTOM);
    }

    protected void keyPressed(int keyCode) {
        this.close();
    }

    /**
     * Leaves as the pause menu does: world released, main menu, the game canvas back on the
     * display and out of its pause screen.
     */
    private void close() {
        if (this.closed) {
            return;
        }
        this.closed = true;
        GameCanvas.resetWorld(true);
        GameCanvas.setScene(2);
        this.display.setCurrent(this.previous);
        GameCanvas.resumeGame();
    }
}
