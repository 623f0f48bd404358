package unnamed;
import org.junit.Test;
public class DbgD1bTest {
    @Test public void a() throws Exception {
        Game.newGame();
        PlayerSprite h = GameCanvas.player;
        h.stats[2] = 40;
        System.out.println("DBG c=" + Sprite.counter);
        GameCanvas.pressKey(Game.KEY0);
        for (int i = 0; i < 12; i++) { Game.frame(); if (i == 0) GameCanvas.releaseKey(Game.KEY0);
          System.out.println("DBG st=" + h.currentState + " act=" + h.action + " sta=" + h.stats[2] + " c=" + Sprite.counter + " pressed=" + KeyInput.isPressed(16)); }
    }
}
