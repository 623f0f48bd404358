package unnamed;

import javax.microedition.lcdui.Font;

/**
 * The fonts, the layout metrics the screens assume, the text style colours and the help text.
 * Font.getFont needs no Display, so this class can initialise from GameCanvas's static fields.
 */
public final class Fonts {
    public static final Font plain = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final Font bold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static final Font large = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    /** Line step of the text screens. */
    public static final int lineHeight = 16;
    /** Width assumed for one Chinese character. */
    public static final int charWidth = 12;
    /** Text style colours; index 0 is replaced by the dialog colour in GameCanvas.colorFor. */
    public static final int[] colors = new int[]{6362122, 0xFFFFFF, 0xFF3030, 0x30FF30, 0xFFE040, 0x40E0FF, 0xFF9020, 0xC080FF};
    /** Text sizes by style index. */
    public static final int[] sizes = new int[]{20, 16, 24};
    /** The help pages, '&' between lines. */
    public static final String helpText = "【操作说明】&"
            + "4键/6键或左右键：行走&"
            + "2键或上键：跳跃&"
            + "8键或下键：下蹲，从平台跳下&"
            + "1键/3键：向左上/右上跳&"
            + "5键或中键：攻击、确定&"
            + "0键：特殊技能，消耗30点体力&"
            + "#键：开启/关闭飞行&"
            + "*键：查看任务&"
            + "左软键：游戏菜单&"
            + "右软键：打开背包、返回&"
            + "&"
            + "【游戏指南】&"
            + "击败敌人可获得经验和材料。&"
            + "与人物对话可以接受任务。&"
            + "收集材料可以锻造和升级。&"
            + "小心地上的尖刺。&"
            + "体力不足时无法使用特殊技能。";
}
