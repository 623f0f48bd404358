package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * UI layout and UI sheets. A form is a screen layout; its slots are rectangles {x, y, w, h} in
 * screen pixels (offsetX/offsetY is the layout origin, 0 on a 240x320 screen). Forms: 1 forge,
 * 2 quest detail, 3 craft menu, 4 dialog (1, 2 panels; 3 portrait; 5-8 text boxes; 9-11 page
 * markers), 5 HUD, 6 bag transfer, 13 help. The UI art is blank, so frames are drawn as plain
 * boxes, bars and labels in fixed colours.
 */
public final class Sprites {
    public static AnimData[] uiAnimations = new AnimData[16];
    public static Palette[] uiImages = new Palette[16];
    public static CraftDialog introAnim;
    public static CraftDialog loadingAnim;
    public static CraftDialog panel;
    public static CraftDialog iconSheet;
    public static CraftDialog barSheet;
    public static CraftDialog cursor;
    public static CraftDialog skillIcons;
    public static int offsetX;
    public static int offsetY;
    /** Row of the quest text shown at the top of its slot; -1 before the first selectRow. */
    public static int selectedRow = -1;
    /** Ticks since the last key press; drives the blinking markers. */
    public static int blinkTick;

    private static final short[] NONE = new short[]{-100, -100, 0, 0};
    private static short[][][] forms;
    private static final String[] MENU_ITEMS = new String[]{"返回游戏", "音乐设置", "游戏帮助", "返回主菜单"};

    /**
     * Builds the form tables and loads the UI sheets (uires.bin ids 0-2): panel and cursor use
     * id 0, iconSheet and skillIcons id 1, barSheet id 2.
     */
    public Sprites() {
        forms = new short[14][][];
        short[][] f = new short[6][];
        f[1] = r(20, 50, 200, 220);
        for (int i = 0; i < 4; ++i) {
            f[2 + i] = r(40, 90 + 45 * i, 160, 36);
        }
        forms[1] = f;
        forms[2] = new short[][]{null, r(10, 40, 220, 240), r(20, 50, 200, 20), r(20, 50, 200, 20), r(20, 80, 200, 190)};
        forms[3] = new short[][]{null, r(60, 100, 120, 120)};
        forms[4] = new short[][]{null, r(0, 228, 240, 92), r(0, 118, 240, 112), r(8, 220, 44, 40), null,
            r(56, 236, 184, 76), r(0, 236, 184, 76), r(0, 236, 240, 76), r(10, 124, 220, 90),
            r(224, 302, 10, 10), r(168, 302, 10, 10), r(214, 202, 10, 10)};
        forms[5] = new short[][]{null, r(32, 2, 92, 30), r(2, 2, 30, 30), r(36, 6, 84, 6), r(36, 15, 84, 5),
            r(36, 23, 84, 4), r(17, 10, 0, 0), r(130, 3, 0, 0), r(130, 18, 0, 0), r(200, 3, 0, 0),
            r(200, 18, 36, 16), r(2, 36, 20, 20), null, r(2, 36, 20, 20), r(24, 44, 50, 4)};
        f = new short[34][];
        f[1] = r(0, 0, 240, 290);
        for (int k = 0; k < 8; ++k) {
            f[2 + k] = r(10, 30 + 31 * k, 24, 24);
            f[10 + k] = r(126, 30 + 31 * k, 24, 24);
            f[18 + k] = r(38, 36 + 31 * k, 80, 24);
            f[26 + k] = r(154, 36 + 31 * k, 80, 24);
        }
        forms[6] = f;
        forms[13] = new short[][]{r(4, 70, 232, 192)};
        ResourceLoader.load("uires.bin", new int[]{0, 1, 2}, uiAnimations, uiImages);
        panel = new CraftDialog(uiAnimations[0], 120, 160, 0);
        cursor = new CraftDialog(uiAnimations[0], 0, 0, 1);
        iconSheet = new CraftDialog(uiAnimations[1], 0, 0, 0);
        skillIcons = new CraftDialog(uiAnimations[1], 0, 0, 0);
        barSheet = new CraftDialog(uiAnimations[2], 0, 0, 0);
    }

    private static short[] r(int x, int y, int w, int h) {
        return new short[]{(short) x, (short) y, (short) w, (short) h};
    }

    /** {x, y, w, h} of a slot; an off-screen empty rect when the form has no such slot. */
    public static short[] slotRect(int form, int slot) {
        if (findSlot(form, slot) < 0) {
            return NONE;
        }
        return forms[form][slot];
    }

    /** The slot index when the form has it, else -1. */
    public static int findSlot(int form, int slot) {
        if (forms == null || form < 0 || form >= forms.length || forms[form] == null || slot < 0
                || slot >= forms[form].length || forms[form][slot] == null) {
            return -1;
        }
        return slot;
    }

    /** Puts the panel sheet on the slot (foot point at its bottom centre) to play its opening there. */
    public static void placePanel(int form, int slot) {
        short[] s = slotRect(form, slot);
        panel.setPosition(s[0] + s[2] / 2 - offsetX, s[1] + s[3] - offsetY);
    }

    /** Top y of a text slot, scrolled up by the selected row. */
    public static int slotY(int form, int slot) {
        return slotRect(form, slot)[1] + 2 - (selectedRow > 0 ? selectedRow * Fonts.lineHeight : 0);
    }

    public static void selectRow(int row) {
        selectedRow = row;
        blinkTick = 0;
    }

    /** Draws slot variant of form as a panel; the dialog screens wait for this first draw. */
    public static void drawPanel(Graphics g, int form, int variant) {
        short[] s = slotRect(form, variant);
        // Variant 1 is the talk box, whose text is dark; variant 2 holds the light choice text.
        box(g, s[0] - offsetX, s[1] - offsetY, s[2], s[3], variant == 1 ? 0xF0F4E8C8 : 0xC0102040, 0xE0C070);
        CraftScreen.initialized = true;
    }

    /** The bag transfer background: slot variant as the panel, then every item slot outlined. */
    public static void drawTransferBg(Graphics g, int form, int variant) {
        short[] s = slotRect(form, variant);
        box(g, s[0] - offsetX, s[1] - offsetY, s[2], s[3], 0xE0101828, 0xE0C070);
        g.setColor(0x4060A0);
        g.drawLine(120 - offsetX, s[1] + 6 - offsetY, 120 - offsetX, s[1] + s[3] - 6 - offsetY);
        for (int slot = variant + 1; findSlot(form, slot) >= 0; ++slot) {
            short[] t = forms[form][slot];
            if (slot < 18) {
                g.drawRect(t[0] - offsetX, t[1] - offsetY, t[2] - 1, t[3] - 1);
            }
        }
    }

    /** A page marker (form 4 slots 9-11): a small blinking arrow pointing down. */
    public static void drawFrame(Graphics g, int form, int slot, boolean flip) {
        if (findSlot(form, slot) < 0 || (++blinkTick & 4) != 0) {
            return;
        }
        short[] s = forms[form][slot];
        int x = s[0] - offsetX;
        int y = s[1] - offsetY;
        g.setColor(0xFFE040);
        g.fillTriangle(x, y, x + s[2], y, x + s[2] / 2, y + s[3]);
    }

    /** Slot (form, slot) drawn as a panel whose centre is at x, y. */
    public static void drawFrameAt(Graphics g, int form, int slot, int x, int y, boolean flip) {
        short[] s = slotRect(form, slot);
        box(g, x - s[2] / 2, y - s[3] / 2, s[2], s[3], 0x60FFFFFF, 0x806040);
    }

    /** A highlight (sheet animation anim) on slot (form, slot), e.g. the chosen forge option. */
    public static void drawFrame(CraftDialog sheet, Graphics g, int anim, int form, int slot) {
        short[] s = slotRect(form, slot);
        g.setColor(sheetColor(sheet, anim));
        g.drawRect(s[0] - offsetX - 2, s[1] - offsetY - 2, s[2] + 3, s[3] + 3);
        g.drawRect(s[0] - offsetX - 1, s[1] - offsetY - 1, s[2] + 1, s[3] + 1);
    }

    /**
     * Frame frame of animation anim of a UI sheet, filling slot (form, slot): the HUD parts of
     * barSheet (0 bar panel with full bars, 1 level badge frame, others status icons; frame 5 is the
     * still frame, other frames blink) and the panels of panel (2 quest page, 3 forge frame 1 /
     * upgrade frame 0).
     */
    public static void drawFrame(CraftDialog sheet, Graphics g, int anim, int frame, int form, int slot) {
        short[] s = slotRect(form, slot);
        int x = s[0] - offsetX;
        int y = s[1] - offsetY;
        int edge = frame == 5 || (frame & 1) == 0 ? 0xE0C070 : 0xFFFFFF;
        if (sheet == barSheet && anim == 0) {
            box(g, x, y, s[2], s[3], 0xC0000000, edge);
            fillSlot(g, form, 3, 0xE03030);
            fillSlot(g, form, 4, 0x3080F0);
            fillSlot(g, form, 5, 0xF0D040);
        } else if (sheet == panel && anim == 3) {
            box(g, x, y, s[2], s[3], 0xD0102040, edge);
            DrawUtil.drawOutlined(g, frame == 1 ? "锻造" : "升级", x + s[2] / 2, y + 6, Graphics.HCENTER | Graphics.TOP, 0xFFE040, 0);
            for (int opt = 2; findSlot(form, opt) >= 0; ++opt) {
                short[] o = forms[form][opt];
                g.setColor(0x6080C0);
                g.drawRect(o[0] - offsetX, o[1] - offsetY, o[2] - 1, o[3] - 1);
                DrawUtil.drawOutlined(g, String.valueOf(opt - 1), o[0] - offsetX + 6, o[1] - offsetY + 4, Graphics.TOP | Graphics.LEFT, 0xFFFFFF, 0);
            }
        } else if (sheet == panel) {
            box(g, x, y, s[2], s[3], 0xD0102040, edge);
            g.setColor(frame == 0 ? 0xFFE040 : 0x40E0FF);
            g.fillRect(x + 4, y + 4, 6, 6);
        } else if (sheet == barSheet && anim == 1) {
            box(g, x, y, s[2], s[3], 0xC0000000, edge);
        } else {
            box(g, x, y, s[2], s[3], 0xA0000000, sheetColor(sheet, anim));
            g.setColor(sheetColor(sheet, anim));
            g.fillRect(x + s[2] / 4, y + s[3] / 4 + (frame & 1), s[2] / 2, s[3] / 2);
        }
    }

    /**
     * Frame of animation anim centred at x, y: panel animation 1 is the item cursor, any other
     * sheet an icon box (skillIcons: the tutorial key icon).
     */
    public static void drawFrame(CraftDialog sheet, Graphics g, int anim, int frame, int x, int y, boolean flip) {
        if (sheet == panel && anim == 1) {
            g.setColor((blinkTick & 4) == 0 ? 0xFFE040 : 0xFFFFFF);
            g.drawRect(x - 15, y - 15, 29, 29);
            g.drawRect(x - 14, y - 14, 27, 27);
            return;
        }
        int c = sheetColor(sheet, anim);
        box(g, x - 20, y - 20, 40, 40, 0xA0000000, c);
        g.setColor(c);
        g.fillRect(x - 10, y - 10 + (frame & 1), 20, 20);
    }

    /**
     * Frame of animation anim centred at x, y in colour style k: panel animations 8-11 are the
     * game menu with item anim - 8 selected; the other caller's iconSheet animation 15 the
     * soft-key labels (frame 0 confirm, 1 back).
     */
    public static void drawFrame(CraftDialog sheet, Graphics g, int anim, int frame, int k, int x, int y, boolean flip) {
        int c = Fonts.colors[k % Fonts.colors.length];
        if (sheet == panel) {
            int h = MENU_ITEMS.length * 24 + 16;
            box(g, x - 60, y - h / 2, 120, h, 0xD0102040, 0xE0C070);
            for (int i = 0; i < MENU_ITEMS.length; ++i) {
                int ty = y - h / 2 + 8 + i * 24;
                if (i == anim - 8) {
                    g.setColor(c);
                    g.fillRect(x - 54, ty - 2, 108, 22);
                }
                DrawUtil.drawOutlined(g, MENU_ITEMS[i], x, ty, Graphics.HCENTER | Graphics.TOP, i == anim - 8 ? 0xFFFF00 : 0xFFFFFF, 0);
            }
        } else {
            DrawUtil.drawOutlined(g, frame == 0 ? "确定" : "返回", x, y - g.getFont().getHeight() / 2, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0);
        }
    }

    /** One line of s in rect area, left aligned and clipped to it; anchor is 0 at every caller. */
    public static void drawText(Graphics g, String s, Rect area, int color, int outline, int anchor) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(area.x - offsetX, area.y - offsetY, area.w, area.h);
        DrawUtil.drawOutlined(g, s, area.x - offsetX + 2, area.y - offsetY + 2, Graphics.LEFT | Graphics.TOP, color, outline);
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * s inside slot (form, slot) from height y, left aligned, wrapped over as many lines as needed
     * and clipped to the slot. Every caller passes anchor 0 and mode 1.
     */
    public static void drawText(Graphics g, String s, int form, int slot, int y, int color, int outline, int anchor, int mode) {
        if (s == null) {
            return;
        }
        short[] r = slotRect(form, slot);
        String[] lines = DrawUtil.wrapText(s, g.getFont(), r[2] - 4);
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(r[0] - offsetX, r[1] - offsetY, r[2], r[3]);
        for (int i = 0; i < lines.length; ++i) {
            DrawUtil.drawOutlined(g, lines[i], r[0] - offsetX + 2, y - offsetY + i * (Fonts.lineHeight + 2), Graphics.LEFT | Graphics.TOP, color, outline);
        }
        g.setClip(cx, cy, cw, ch);
    }

    private static void fillSlot(Graphics g, int form, int slot, int color) {
        short[] s = slotRect(form, slot);
        g.setColor(color);
        g.fillRect(s[0] - offsetX, s[1] - offsetY, s[2], s[3]);
    }

    /** A translucent box (argb fill) with a 1 px border. */
    private static void box(Graphics g, int x, int y, int w, int h, int fill, int edge) {
        if (w <= 0 || h <= 0) {
            return;
        }
        DrawUtil.fillAlpha(g, x, y, w, h, fill);
        g.setColor(edge);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /** The colour of sheet animation anim: its image set's colour, shifted per animation. */
    private static int sheetColor(CraftDialog sheet, int anim) {
        int c = 0xFFE040;
        if (sheet != null && sheet.info != null && sheet.info.palette != null && sheet.info.palette.color >= 0) {
            c = sheet.info.palette.color;
        }
        return anim <= 0 ? c : (c ^ (anim * 0x3A5F17)) | 0x404040;
    }
}
