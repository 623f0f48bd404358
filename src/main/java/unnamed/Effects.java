package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Screen effects, all time based on Effects.time (set by GameCanvas.paint every frame): shake,
 * white flash, timed fades, the script fades (fading/fadingIn), cinematic bars, weather and the
 * translucent menu windows.
 */
public final class Effects {
    private static final int MAX_WINDOWS = 8;
    private static final int BAR_HEIGHT = 30;
    private static final int DROPS = 40;

    public static long time;

    /** Shake offset, added to the view by Camera.follow. */
    public static int offsetX;
    public static int offsetY;

    /** Script fade to black; fadeTimer counts its frames. */
    public static boolean fading;
    /** Script fade back in from black; fadeTimer counts its frames. */
    public static boolean fadingIn;
    /** While set, update() freezes the timed effects. */
    public static boolean paused;
    public static int fadeTimer;
    public static boolean slowMotion;
    /** Set and cleared by frame events 6 and 10: only enemies, the player and NPCs are painted. */
    public static boolean highlightMode;

    /** Window handles kept by the menus; -1 is none. */
    public static int mainWindow = -1;
    public static int listWindow = -1;
    public static int detailWindow = -1;
    public static int windowColor = 0xC0102038;
    /** True when no window is still opening or closing. */
    public static boolean windowsReady = true;

    private static long shakeStart;
    private static int shakeLength;
    private static int shakeSize;
    private static int shakeStrength;

    private static long flashStart;
    private static int flashLength;

    private static byte fadeType = -1;
    private static int fadeFrom;
    private static long fadeStart;
    private static int fadeLength;

    private static boolean barsOn;
    private static int barHeight;

    private static int[] winHandle = new int[MAX_WINDOWS];
    private static short[][] winBox = new short[MAX_WINDOWS][4];
    private static int[] winStyle = new int[MAX_WINDOWS];
    private static int[] winColor = new int[MAX_WINDOWS];
    private static int[] winSteps = new int[MAX_WINDOWS];
    private static int[] winStep = new int[MAX_WINDOWS];
    /** 0 free, 1 opening or open, 2 closing. */
    private static byte[] winState = new byte[MAX_WINDOWS];
    private static int serial;

    private static int[] dropX = new int[DROPS];
    private static int[] dropY = new int[DROPS];
    private static int[] dropSpeed = new int[DROPS];
    private static long weatherTime;


    private Effects() {
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    /**
     * Per frame: shake offsets, script fade counters and the bar slide, unless paused.
     */
    public static void update() {
        if (paused) {
            return;
        }
        long t = time - shakeStart;
        if (shakeLength > 0 && t < shakeLength) {
            int left = shakeLength - (int) t;
            int size = (shakeSize * left + shakeLength - 1) / shakeLength;
            int sign = (t / 40) % 2 == 0 ? 1 : -1;
            offsetX = sign * size;
            offsetY = -sign * (size * shakeStrength / 20);
        } else {
            shakeLength = 0;
            offsetX = 0;
            offsetY = 0;
        }
        if (fadingIn) {
            fading = false;
            ++fadeTimer;
            if (fadeTimer >= 10) {
                fadingIn = false;
                fadeTimer = 0;
            }
        } else if (fading && fadeTimer < 10) {
            ++fadeTimer;
        }
        if (barsOn && barHeight < BAR_HEIGHT) {
            barHeight += 6;
        } else if (!barsOn && barHeight > 0) {
            barHeight -= 6;
        }
        if (barHeight < 0) {
            barHeight = 0;
        } else if (barHeight > BAR_HEIGHT) {
            barHeight = BAR_HEIGHT;
        }
    }

    /**
     * Screen shake for ms milliseconds. strength sets the vertical part (20 gives the full size),
     * size is the horizontal swing in pixels, doubled.
     */
    public static void shake(int strength, int ms, int size) {
        shakeStart = time;
        shakeLength = ms;
        shakeSize = size * 2;
        shakeStrength = strength;
    }

    /**
     * A boss fight begins: a short white flash and a shake scaled by the boss's health.
     */
    public static void startBossIntro(int maxHp) {
        flashStart = time;
        flashLength = 300;
        int size = 1 + maxHp / 500;
        if (size > 4) {
            size = 4;
        }
        shake(20, 400, size);
    }

    /**
     * Timed fade to black: from alpha from up to black over ms milliseconds. The game only asks
     * for type 1 (darken); type -1 marks no fade.
     */
    public static void fade(byte type, int from, int ms) {
        fadeType = type;
        fadeFrom = from;
        fadeStart = now();
        fadeLength = ms;
    }

    public static void stopFade() {
        fadeType = -1;
        fading = false;
        fadingIn = false;
        fadeTimer = 0;
    }

    public static void setPaused(boolean b) {
        paused = b;
    }

    /** The game only sets mode 0, the plain map, so nothing is kept. */
    public static void setMode(byte m) {
    }

    /**
     * 0 slides the cinematic bars in, any other value slides them out.
     */
    public static void setBars(int m) {
        barsOn = m == 0;
    }

    /**
     * Per map entry: no shake, flash, script fade, bars or pause.
     */
    public static void reset() {
        shakeLength = 0;
        flashLength = 0;
        offsetX = 0;
        offsetY = 0;
        fading = false;
        fadingIn = false;
        fadeTimer = 0;
        paused = false;
        highlightMode = false;
        barsOn = false;
        barHeight = 0;
    }

    public static void clearAll() {
        reset();
        stopFade();
        clearWindows();
    }

    public static void clearWindows() {
        int i = 0;
        while (i < MAX_WINDOWS) {
            winState[i] = 0;
            ++i;
        }
        mainWindow = -1;
        listWindow = -1;
        detailWindow = -1;
        windowsReady = true;
    }

    /**
     * Opens a translucent window that grows to full size over steps frames. Returns its handle,
     * or -1 when all slots are in use.
     */
    public static int createWindow(int x, int y, int w, int h, int style, int argb, int steps) {
        int i = 0;
        while (i < MAX_WINDOWS && winState[i] != 0) {
            ++i;
        }
        if (i == MAX_WINDOWS) {
            return -1;
        }
        ++serial;
        winHandle[i] = (serial << 3) | i;
        winBox[i][0] = (short) x;
        winBox[i][1] = (short) y;
        winBox[i][2] = (short) w;
        winBox[i][3] = (short) h;
        winStyle[i] = style;
        winColor[i] = argb;
        winSteps[i] = steps;
        winStep[i] = 0;
        winState[i] = 1;
        windowsReady = false;
        return winHandle[i];
    }

    private static int slotOf(int handle) {
        if (handle < 0) {
            return -1;
        }
        int i = handle & 7;
        if (winState[i] == 0 || winHandle[i] != handle) {
            return -1;
        }
        return i;
    }

    /**
     * Removes the window at once.
     */
    public static void closeWindow(int handle) {
        int i = slotOf(handle);
        if (i >= 0) {
            winState[i] = 0;
        }
    }

    /**
     * Shrinks the window away over its step count, then frees it.
     */
    public static void hideWindow(int handle) {
        int i = slotOf(handle);
        if (i >= 0) {
            winState[i] = 2;
        }
    }

    /**
     * Called before the actors are drawn; mode 0, the only one set, tints nothing.
     */
    public static void paintBackground(Graphics g) {
    }

    /**
     * Over the actors: cinematic bars, script fades, the timed fade and the white flash.
     */
    public static void paintForeground(Graphics g) {
        g.setClip(0, 0, Camera.WIDTH, Camera.HEIGHT);
        if (barHeight > 0) {
            g.setColor(0);
            g.fillRect(0, 0, Camera.WIDTH, barHeight);
            g.fillRect(0, Camera.HEIGHT - barHeight, Camera.WIDTH, barHeight);
        }
        int alpha = 0;
        if (fadingIn) {
            alpha = 255 - fadeTimer * 255 / 10;
        } else if (fading) {
            alpha = fadeTimer * 255 / 10;
        }
        alpha = Math.max(alpha, fadeAlpha());
        if (alpha > 0) {
            DrawUtil.fillAlpha(g, 0, 0, Camera.WIDTH, Camera.HEIGHT, alpha << 24);
        }
        if (flashLength > 0) {
            long t = time - flashStart;
            if (t >= 0 && t < flashLength) {
                int a = 200 - (int) (200 * t / flashLength);
                DrawUtil.fillAlpha(g, 0, 0, Camera.WIDTH, Camera.HEIGHT, a << 24 | 0xFFFFFF);
            } else {
                flashLength = 0;
            }
        }
    }

    private static int fadeAlpha() {
        if (fadeType < 0) {
            return 0;
        }
        long t = now() - fadeStart;
        if (t > fadeLength) {
            t = fadeLength;
        }
        return fadeFrom + (int) ((255 - fadeFrom) * t / fadeLength);
    }

    /**
     * Draws every open window, advancing the open and close animations by one step, and sets
     * windowsReady when none is still moving.
     */
    public static void paintWindows(Graphics g) {
        boolean ready = true;
        int i = 0;
        while (i < MAX_WINDOWS) {
            if (winState[i] != 0) {
                if (winState[i] == 1 && winStep[i] < winSteps[i]) {
                    ++winStep[i];
                    ready = ready && winStep[i] >= winSteps[i];
                } else if (winState[i] == 2) {
                    --winStep[i];
                    if (winStep[i] <= 0) {
                        winState[i] = 0;
                    } else {
                        ready = false;
                    }
                }
                if (winState[i] != 0) {
                    drawWindow(g, i);
                }
            }
            ++i;
        }
        windowsReady = ready;
    }

    private static void drawWindow(Graphics g, int i) {
        short[] b = winBox[i];
        int w = b[2] * winStep[i] / winSteps[i];
        int h = b[3] * winStep[i] / winSteps[i];
        int x = b[0] + (b[2] - w) / 2;
        int y = b[1] + (b[3] - h) / 2;
        if (w <= 0 || h <= 0) {
            return;
        }
        g.setClip(0, 0, Camera.WIDTH, Camera.HEIGHT);
        DrawUtil.fillAlpha(g, x, y, w, h, winColor[i]);
        g.setColor(0xE0C080);
        g.drawRect(x, y, w - 1, h - 1);
        if (winStyle[i] == 6 && w > 6 && h > 6) {
            g.setColor(0x806040);
            g.drawRect(x + 2, y + 2, w - 5, h - 5);
        }
    }

    /**
     * Rain: drops fall by the time since the last call, wrapping at the bottom.
     */
    public static void paintWeather(Graphics g) {
        long t = now();
        int dt = (int) (t - weatherTime);
        if (weatherTime == 0L || dt > 200 || dt < 0) {
            dt = 50;
        }
        weatherTime = t;
        g.setClip(0, 0, Camera.WIDTH, Camera.HEIGHT);
        g.setColor(0x9090C0);
        int i = 0;
        while (i < DROPS) {
            if (dropSpeed[i] == 0) {
                dropX[i] = DrawUtil.random(0, 259);
                dropY[i] = DrawUtil.random(0, 319);
                dropSpeed[i] = DrawUtil.random(6, 11);
            }
            if (!paused) {
                dropY[i] += dropSpeed[i] * dt / 20;
                dropX[i] -= dropSpeed[i] * dt / 80;
            }
            if (dropY[i] >= Camera.HEIGHT || dropX[i] < -10) {
                dropY[i] -= 330;
                dropX[i] = DrawUtil.random(0, 259);
            }
            g.drawLine(dropX[i], dropY[i], dropX[i] + 2, dropY[i] + 8);
            ++i;
        }
    }
}
