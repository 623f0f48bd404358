package unnamed;

import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static helpers: random numbers, rectangle overlap, integer trigonometry, images and text.
 * Rectangles for intersects are {left, top, right, bottom}. Angles are whole degrees, 0 along +x,
 * 90 along +y (y points down).
 */
public final class DrawUtil {
    private static final Random rnd = new Random();
    /** sin of 0..90 degrees times 4096. */
    private static final int[] SIN = new int[91];
    private static int[] rowBuffer;

    static {
        for (int i = 0; i <= 90; ++i) {
            SIN[i] = (int) (Math.sin(Math.toRadians(i)) * 4096.0 + 0.5);
        }
    }

    /** A random int from lo to hi, both included. */
    public static int random(int lo, int hi) {
        if (hi < lo) {
            int t = lo;
            lo = hi;
            hi = t;
        }
        return lo + (rnd.nextInt() >>> 1) % (hi - lo + 1);
    }

    /** True with pct percent probability. */
    public static boolean chance(int pct) {
        return random(0, 99) < pct;
    }

    /** Overlap of {l, t, r, b} rectangles; touching edges do not count. */
    public static boolean intersects(short[] a, short[] b) {
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    /** Direction of (dx, dy) in degrees, 0..359. */
    public static int angle(int dx, int dy) {
        long ax = Math.abs((long) dx);
        long ay = Math.abs((long) dy);
        if (ax == 0 && ay == 0) {
            return 0;
        }
        // smallest a in 0..90 with tan(a) >= ay / ax
        int a = 0;
        while (a < 90 && ay * SIN[90 - a] > ax * SIN[a]) {
            ++a;
        }
        // a - 1 when it is the nearer whole degree
        if (a > 0 && Math.abs(ay * SIN[91 - a] - ax * SIN[a - 1]) < Math.abs(ay * SIN[90 - a] - ax * SIN[a])) {
            --a;
        }
        if (dx >= 0) {
            return dy >= 0 ? a : (360 - a) % 360;
        }
        return dy >= 0 ? 180 - a : 180 + a;
    }

    /** r * cos(a), a in degrees. */
    public static int cos(int r, int a) {
        return sin(r, a + 90);
    }

    /** r * sin(a), a in degrees (positive is down). */
    public static int sin(int r, int a) {
        a %= 360;
        if (a < 0) {
            a += 360;
        }
        int s;
        if (a <= 90) {
            s = SIN[a];
        } else if (a <= 180) {
            s = SIN[180 - a];
        } else if (a <= 270) {
            s = -SIN[a - 180];
        } else {
            s = -SIN[360 - a];
        }
        return (int) ((long) r * s / 4096);
    }

    /** Length of (dx, dy), rounded down. */
    public static int distance(int dx, int dy) {
        long n = (long) dx * dx + (long) dy * dy;
        if (n == 0) {
            return 0;
        }
        long x = n;
        long y = (x + 1) / 2;
        while (y < x) {
            x = y;
            y = (x + n / x) / 2;
        }
        return (int) x;
    }

    /** Loads /img/<name>.png; null when it is missing or unreadable. */
    public static Image loadImage(String name) {
        try {
            InputStream in = GameCanvas.class.getResourceAsStream("/img/" + name + ".png");
            Image img = Image.createImage(in);
            in.close();
            return img;
        } catch (Exception e) {
            System.out.println("loadImage: no /img/" + name + ".png");
            return null;
        }
    }

    /** Splits s into lines at every '&' and wherever the next character would pass maxW. */
    public static String[] wrapText(String s, Font font, int maxW) {
        Vector lines = new Vector();
        if (s != null) {
            int start = 0;
            int width = 0;
            for (int i = 0; i < s.length(); ++i) {
                char c = s.charAt(i);
                if (c == '&') {
                    lines.addElement(s.substring(start, i));
                    start = i + 1;
                    width = 0;
                    continue;
                }
                int cw = font.charWidth(c);
                if (width + cw > maxW && i > start) {
                    lines.addElement(s.substring(start, i));
                    start = i;
                    width = 0;
                }
                width += cw;
            }
            if (start < s.length()) {
                lines.addElement(s.substring(start));
            }
        }
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }

    /** Draws lines 20 px apart on GameCanvas.graphics, the first at x, y. */
    public static void drawLines(String[] lines, int x, int y, int color, int outline, int anchor) {
        Graphics g = GameCanvas.graphics;
        if (g == null || lines == null) {
            return;
        }
        for (int i = 0; i < lines.length; ++i) {
            drawOutlined(g, lines[i], x, y + i * (Fonts.lineHeight + 4), anchor, color, outline);
        }
    }

    /** Draws s in color; outline >= 0 adds a 1 px outline in that colour. */
    public static void drawOutlined(Graphics g, String s, int x, int y, int anchor, int color, int outline) {
        if (s == null) {
            return;
        }
        if (outline >= 0) {
            g.setColor(outline);
            g.drawString(s, x + 1, y, anchor);
            g.drawString(s, x - 1, y, anchor);
            g.drawString(s, x, y + 1, anchor);
            g.drawString(s, x, y - 1, anchor);
        }
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    /**
     * A message box centred on the screen: text broken at '&' and at the box width, in color,
     * with a border in color. left and right (or null) are the soft-key labels, drawn in the
     * bottom corners of the screen. offsetY moves the box down.
     */
    public static void drawPrompt(Graphics g, String text, String left, String right, int color, int offsetY) {
        Font font = g.getFont();
        String[] lines = wrapText(text, font, 190);
        int lh = font.getHeight() + 2;
        int w = 210;
        int h = lines.length * lh + 16;
        int x = (Camera.WIDTH - w) / 2;
        int y = (Camera.HEIGHT - h) / 2 + offsetY;
        fillAlpha(g, x, y, w, h, 0xD0000000);
        g.setColor(color);
        g.drawRect(x, y, w - 1, h - 1);
        g.drawRect(x + 2, y + 2, w - 5, h - 5);
        for (int i = 0; i < lines.length; ++i) {
            drawOutlined(g, lines[i], Camera.WIDTH / 2, y + 8 + i * lh, Graphics.HCENTER | Graphics.TOP, color, 0);
        }
        if (left != null) {
            drawOutlined(g, left, 4, 318, Graphics.LEFT | Graphics.BOTTOM, 0xFFFFFF, 0);
        }
        if (right != null) {
            drawOutlined(g, right, 236, 318, Graphics.RIGHT | Graphics.BOTTOM, 0xFFFFFF, 0);
        }
    }

    /** Fills a rectangle with argb, blending by its top byte. */
    public static void fillAlpha(Graphics g, int x, int y, int w, int h, int argb) {
        if (x < 0) {
            w += x;
            x = 0;
        }
        if (y < 0) {
            h += y;
            y = 0;
        }
        w = Math.min(w, Camera.WIDTH - x);
        h = Math.min(h, Camera.HEIGHT - y);
        if (w <= 0 || h <= 0) {
            return;
        }
        if ((argb >>> 24) == 0xFF) {
            g.setColor(argb & 0xFFFFFF);
            g.fillRect(x, y, w, h);
            return;
        }
        if (rowBuffer == null || rowBuffer.length < w) {
            rowBuffer = new int[Camera.WIDTH];
        }
        for (int i = 0; i < w; ++i) {
            rowBuffer[i] = argb;
        }
        for (int row = 0; row < h; ++row) {
            g.drawRGB(rowBuffer, 0, w, x, y + row, w, 1, true);
        }
    }

    /**
     * Image-font text: font holds the digits 0-9 side by side, glyphWidth wide each. Other
     * characters use the current Font, outlined. spacing px separate the glyphs. anchor is the
     * usual LEFT/HCENTER/RIGHT with TOP/BOTTOM combination.
     */
    public static void drawText(Graphics g, Image font, String s, int x, int y, int anchor, int glyphWidth, int spacing) {
        if (s == null || s.length() == 0) {
            return;
        }
        Font f = g.getFont();
        int h = font != null ? font.getHeight() : f.getHeight();
        int total = 0;
        for (int i = 0; i < s.length(); ++i) {
            total += advance(font, f, s.charAt(i), glyphWidth) + (i > 0 ? spacing : 0);
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= total / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= total;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            if (font != null && c >= '0' && c <= '9' && (c - '0' + 1) * glyphWidth <= font.getWidth()) {
                g.drawRegion(font, (c - '0') * glyphWidth, 0, glyphWidth, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
            } else {
                drawOutlined(g, String.valueOf(c), x, y + h - f.getHeight(), Graphics.TOP | Graphics.LEFT, 0xFFFFFF, 0);
            }
            x += advance(font, f, c, glyphWidth) + spacing;
        }
    }

    private static int advance(Image font, Font f, char c, int glyphWidth) {
        return font != null && c >= '0' && c <= '9' ? glyphWidth : f.charWidth(c);
    }

    /** One text row of a list: s at x + 4, clipped to the w x h box. */
    public static void drawTextBox(Graphics g, String s, int x, int y, int w, int h, int color, int outline) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(x, y, w, h + 2);
        drawOutlined(g, s, x + 4, y, Graphics.TOP | Graphics.LEFT, color, outline);
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * s wrapped to the width of xywh {x, y, w, h} and drawn from its top, centred, lines
     * lineHeight + spacing apart, as many as fit. anchor is HCENTER | TOP at the one caller.
     */
    public static void drawTextInRect(Graphics g, String s, int spacing, short[] xywh, int anchor, int color, int outline) {
        String[] lines = wrapText(s, g.getFont(), xywh[2]);
        int x = xywh[0] + xywh[2] / 2;
        int step = Fonts.lineHeight + spacing;
        for (int i = 0; i < lines.length && (i + 1) * step <= xywh[3] + spacing; ++i) {
            drawOutlined(g, lines[i], x, xywh[1] + i * step, anchor, color, outline);
        }
    }
}
