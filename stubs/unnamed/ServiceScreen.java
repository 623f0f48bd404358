/*
 * Stand-in for the carrier's service portal (start portal, "more games" page, exit page), which is
 * the carrier's, not the game's, and is not rebuilt. It only draws a plain page saying which portal
 * page was asked for; any key closes it. Closing the exit page (7) ends the app.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import game.CMIDlet;

public final class ServiceScreen {
    /** Portal page ids the game asks for; the third one, 11, is the "more games" page. */
    private static final short START = 3;
    private static final short EXIT = 7;

    private static short pageId;
    private static boolean showing;

    private ServiceScreen() {
    }

    /**
     * Only called in extraMode, with CMIDlet.instance, which keyPressed uses itself: nothing to keep.
     */
    public static void init(CMIDlet owner) {
    }

    /**
     * Opens portal page id over the game. While it shows, GameCanvas hands it the screen and the keys.
     */
    public static void open(short id) {
        pageId = id;
        showing = true;
    }

    public static boolean isShowing() {
        return showing;
    }

    /**
     * Called with true when the game resumes from pause while the page shows. Nothing ever makes
     * the page inactive, so there is nothing to change.
     */
    public static void setActive(boolean on) {
    }

    /**
     * Any key closes the page. Closing the exit page ends the app.
     */
    public static void keyPressed(int keyCode) {
        if (!showing) {
            return;
        }
        showing = false;
        if (pageId == EXIT) {
            CMIDlet.instance.destroyApp(true);
        }
    }

    public static void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 240, 320);
        Font font = Fonts.plain;
        Font bold = Fonts.large;
        int line = font.getHeight() + 4;
        g.setColor(0x000000);
        g.setFont(bold);
        g.drawString(title(pageId), 120, 60, Graphics.HCENTER | Graphics.TOP);
        g.setFont(font);
        int y = 60 + bold.getHeight() + 30;
        g.drawString("运营商服务页面", 120, y, Graphics.HCENTER | Graphics.TOP);
        y += line;
        g.drawString("本版本不提供此服务", 120, y, Graphics.HCENTER | Graphics.TOP);
        y += line;
        g.drawString("（页面编号 " + pageId + "）", 120, y, Graphics.HCENTER | Graphics.TOP);
        String hint = pageId == EXIT ? "按任意键退出游戏" : "按任意键返回";
        g.drawString(hint, 120, 300, Graphics.HCENTER | Graphics.BOTTOM);
    }

    private static String title(short id) {
        switch (id) {
            case START:
                return "运营商门户";
            case EXIT:
                return "退出页";
            default:
                return "更多游戏";
        }
    }
}
