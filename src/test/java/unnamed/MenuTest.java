/*
 * Drives the main menu in scene 2 with taps through Game and checks which scene each item opens
 * and how it returns. select starts from a fresh menu via Game.toMenu, steps RIGHT until
 * menuCursor equals the item and then presses FIRE. The menu has seven items, 0 to 6.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The main menu's items, driven with keys from the main menu. */
public class MenuTest {
    static void select(int item) throws Exception {
        Game.toMenu();
        while (GameCanvas.menuCursor != item) {
            Game.tap(Game.RIGHT);
        }
        Game.tap(Game.FIRE);
    }

    @Test
    public void settingsItemTurnsMusicOffAndOn() throws Exception {
        select(2);
        assertEquals(21, GameCanvas.nextSceneId);
        Game.tap(Game.SOFT_RIGHT);
        assertEquals(2, GameCanvas.nextSceneId);
        // SOFT_RIGHT on the settings page turns music off and SOFT_LEFT turns it on; both return
        // to the menu, and the test ends with music on.
        assertFalse(Music.enabled);
        select(2);
        Game.tap(Game.SOFT_LEFT);
        assertEquals(2, GameCanvas.nextSceneId);
        assertTrue(Music.enabled);
    }

    @Test
    public void menuCursorCyclesBothWaysOverSevenItems() throws Exception {
        Game.toMenu();
        GameCanvas.menuCursor = 0;
        // LEFT and UP move back while RIGHT and DOWN move forward, wrapping at both ends: LEFT
        // from 0 gives 6 and DOWN from 6 gives 0, and the scene stays 2.
        Game.tap(Game.LEFT);
        assertEquals(6, GameCanvas.menuCursor);
        Game.tap(Game.DOWN);
        assertEquals(0, GameCanvas.menuCursor);
        for (int i = 1; i <= 6; i++) {
            Game.tap(Game.RIGHT);
            assertEquals(i, GameCanvas.menuCursor);
        }
        Game.tap(Game.UP);
        assertEquals(5, GameCanvas.menuCursor);
        assertEquals(2, GameCanvas.nextSceneId);
    }

    @Test
    public void moreGamesOpensThePortalPageAndAnyKeyClosesIt() throws Exception {
        select(3);
        assertTrue(ServiceScreen.isShowing());
        // The raw key code goes straight to the canvas rather than through the pressKey mask; any
        // key closes the page and leaves the cursor on item 3.
        Game.canvas.keyPressed(-7);
        Game.canvas.keyReleased(-7);
        Game.frames(2);
        assertFalse(ServiceScreen.isShowing());
        assertEquals(2, GameCanvas.nextSceneId);
        assertEquals(3, GameCanvas.menuCursor);
    }

    @Test
    public void helpShowsEightLinesAPageAndTurnsWithoutWrapping() throws Exception {
        select(4);
        assertEquals(9, GameCanvas.nextSceneId);
        // Pages round up at eight lines each: 17 lines give 16 / 8 + 1 = 3 pages. One RIGHT past
        // the last page stays on it.
        int pages = (GameCanvas.pageLines.length - 1) / 8 + 1;
        assertTrue("help has pages", pages >= 2);
        for (int i = 0; i < pages + 1; i++) {
            Game.tap(Game.RIGHT);
        }
        assertEquals(pages - 1, GameCanvas.pageIndex);
        Game.tap(Game.LEFT);
        assertEquals(pages - 2, GameCanvas.pageIndex);
        Game.tap(Game.SOFT_RIGHT);
        assertEquals(2, GameCanvas.nextSceneId);
    }

    @Test
    public void aboutShowsTheStringsOf80bin() throws Exception {
        select(5);
        assertEquals(10, GameCanvas.nextSceneId);
        assertEquals("\u5173\u4e8e", GameCanvas.pageLines[0]);
        assertEquals("strings from /bin/80.bin", "\u7248\u672c\uff1a1.0", GameCanvas.pageLines[2]);
        Game.tap(Game.RIGHT);
        assertEquals(1, GameCanvas.pageIndex);
        Game.tap(Game.SOFT_RIGHT);
        assertEquals(2, GameCanvas.nextSceneId);
    }

    /** The test thread runs the frames, so running=false here cannot reach exitApp/destroyApp. */
    @Test
    public void exitPromptCancelsAndConfirmStopsTheLoop() throws Exception {
        select(6);
        assertEquals(8, GameCanvas.nextSceneId);
        Game.tap(Game.SOFT_RIGHT);
        assertEquals(2, GameCanvas.nextSceneId);
        assertTrue(GameCanvas.running);
        Game.tap(Game.FIRE);
        assertEquals(8, GameCanvas.nextSceneId);
        try {
            // SOFT_LEFT confirms the exit and clears running; finally sets it back, as Game.start
            // left it true for the tests that follow.
            Game.tap(Game.SOFT_LEFT);
            assertFalse(GameCanvas.running);
        } finally {
            GameCanvas.running = true;
        }
    }

    @Test
    public void hideNotifyPausesUntilTheCentreKey() throws Exception {
        Game.toMenu();
        int cursor = GameCanvas.menuCursor;
        // After hideNotify, keys other than FIRE leave the cursor alone, and FIRE lifts the pause
        // without leaving the menu.
        Game.canvas.hideNotify();
        Game.tap(Game.RIGHT);
        assertTrue(GameCanvas.paused);
        assertEquals(cursor, GameCanvas.menuCursor);
        Game.tap(Game.FIRE);
        assertFalse(GameCanvas.paused);
        assertEquals(2, GameCanvas.nextSceneId);
        Game.tap(Game.RIGHT);
        assertEquals((cursor + 1) % 7, GameCanvas.menuCursor);
    }
}
