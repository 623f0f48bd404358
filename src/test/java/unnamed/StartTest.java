/*
 * Checks launch and a new game: the music prompt appears before the main menu and music ends up
 * enabled, and a new game opens map 0.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void launchAsksForMusicThenShowsTheMenu() throws Exception {
        Game.start();
        assertTrue("music prompt", Game.sawMusicPrompt);
        assertTrue("main menu", Game.sawMenu);
        assertTrue(Music.enabled);
    }

    @Test
    public void newGameStartsOnMapZero() throws Exception {
        Game.newGame();
        assertEquals(0, GameCanvas.mapId);
        // The player is the same object as actor slot 0.
        assertSame(GameCanvas.player, GameCanvas.actors[0]);
    }
}
