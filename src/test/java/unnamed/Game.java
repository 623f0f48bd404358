package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.CMIDlet;

/**
 * Test driver: starts the real MIDlet once in the headless emulator, stops the game's own
 * 50 ms thread, and then runs frames one at a time the way GameCanvas.run does (poll, paint),
 * so that tests are not at the mercy of timing.
 */
final class Game {
    static final int UP = 1, DOWN = 2, LEFT = 4, RIGHT = 8, KEY0 = 16, KEY1 = 32, KEY3 = 64,
            STAR = 1024, POUND = 2048, SOFT_LEFT = 4096, SOFT_RIGHT = 8192, FIRE = 16384;

    static GameCanvas canvas;
    static boolean sawMusicPrompt, sawMenu;
    static Image screen;
    static Graphics g;

    private Game() {
    }

    static synchronized GameCanvas start() throws Exception {
        if (canvas != null) {
            return canvas;
        }
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--resizableDevice", "240", "320",
                "--rms", "memory", "--appclassloader", "system", "game.CMIDlet"});
        for (int i = 0; i < 200 && (CMIDlet.instance == null
                || !(Display.getDisplay(CMIDlet.instance).getCurrent() instanceof GameCanvas)); i++) {
            Thread.sleep(50);
        }
        canvas = (GameCanvas) Display.getDisplay(CMIDlet.instance).getCurrent();
        // Stop the game's thread at a frame boundary; from here on the tests run the frames. The
        // thread ends by calling destroyApp, which must not end the MIDlet the tests go on using.
        java.lang.reflect.Field destroyed = CMIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        destroyed.setBoolean(CMIDlet.instance, true);
        GameCanvas.running = false;
        Thread.sleep(300);
        GameCanvas.running = true;
        screen = Image.createImage(240, 320);
        g = screen.getGraphics();
        KeyInput.clear();
        // Splash, then the music prompt: answer yes.
        sawMusicPrompt = until(21, 200);
        tap(SOFT_LEFT);
        sawMenu = until(2, 50);
        return canvas;
    }

    /** One frame of GameCanvas.run: publish the key presses, then paint (which updates). */
    static void frame() {
        KeyInput.poll();
        canvas.paint(g);
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** Press a key mask for one frame, release it, and run a few frames. */
    static void tap(int mask) {
        GameCanvas.pressKey(mask);
        frame();
        GameCanvas.releaseKey(mask);
        frames(2);
    }

    static void hold(int mask, int n) {
        GameCanvas.pressKey(mask);
        frames(n);
        GameCanvas.releaseKey(mask);
    }

    /** Runs frames until the scene is the one asked for, at most n frames. */
    static boolean until(int scene, int n) {
        for (int i = 0; i < n && GameCanvas.nextSceneId != scene; i++) {
            frame();
            if (GameCanvas.nextSceneId == 3) {
                // The map loads on its own thread, in wall time.
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return GameCanvas.nextSceneId == scene;
    }

    /** Back to the main menu the way the in-game menu's "main menu" item does it. */
    static void toMenu() throws Exception {
        start();
        KeyInput.clear();
        GameCanvas.resetWorld(true);
        GameCanvas.setScene(2);
        frames(2);
    }

    /** From the main menu: 新游戏 (confirming the delete prompt when a save exists), skip the
     *  intro, and run until map 0 is being played. */
    static void newGame() throws Exception {
        toMenu();
        while (GameCanvas.menuCursor != 0) {
            tap(UP);
        }
        tap(FIRE);
        if (GameCanvas.nextSceneId == 2) {
            tap(FIRE);
        }
        if (!until(1, 20)) {
            throw new AssertionError("no intro, scene " + GameCanvas.nextSceneId);
        }
        tap(SOFT_RIGHT);
        if (!until(4, 600)) {
            throw new AssertionError("map 0 not reached, scene " + GameCanvas.nextSceneId);
        }
        frames(5);
    }

    /** What the display shows once it is a `type` (Display.setCurrent takes effect on the
     *  emulator's event thread), waiting at most 2 s. */
    static Object shown(Class type) throws InterruptedException {
        Object current = null;
        for (int i = 0; i < 200; i++) {
            current = Display.getDisplay(CMIDlet.instance).getCurrent();
            if (type.isInstance(current)) {
                break;
            }
            Thread.sleep(10);
        }
        return current;
    }
}
