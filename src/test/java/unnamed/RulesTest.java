/*
 * Checks three groups of core rules by driving the game from static state. Key codes map to bit
 * masks, and a press counts for exactly one poll while a hold lasts until release. Tile collision
 * covers the solid floor, one-way platforms and a hazard that sends the hero back to the
 * checkpoint. Damage, level-up and death are checked through the player's stats array. Positions
 * are fixed point with 8 fractional bits, so pixel p is stored as p << 8.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class RulesTest {
    @Test
    public void keyMasksAndOneFramePresses() throws Exception {
        Game.start();
        // Clearing first keeps key state from an earlier test out of the poll results below.
        KeyInput.clear();
        assertEquals(16384, KeyInput.toMask(53));
        // Two different key codes can share one mask bit.
        assertEquals(KeyInput.toMask(-5), KeyInput.toMask(53));
        assertEquals(2048, KeyInput.toMask(35));
        assertEquals(16, KeyInput.toMask(48));
        GameCanvas.pressKey(Game.LEFT);
        // The press registers on the next poll, not when pressKey is called.
        KeyInput.poll();
        // isPressed tests whether any bit of its argument is pressed, so 5 matches LEFT's bit 4
        // and 10 does not.
        assertTrue("any bit of 5", KeyInput.isPressed(5));
        assertFalse(KeyInput.isPressed(10));
        KeyInput.poll();
        assertFalse("pressed for one frame only", KeyInput.isPressed(4));
        assertTrue("still held", KeyInput.isHeld(4));
        GameCanvas.releaseKey(Game.LEFT);
        // Press and release both land before the next poll, yet the poll still reports the press
        // once while the held state is already clear.
        GameCanvas.pressKey(Game.FIRE);
        GameCanvas.releaseKey(Game.FIRE);
        KeyInput.poll();
        assertTrue("a tap between two frames is not lost", KeyInput.isPressed(Game.FIRE));
        assertFalse(KeyInput.isHeld(Game.FIRE));
        KeyInput.clear();
    }

    @Test
    public void tilesFloorPlatformAndHazard() throws Exception {
        Game.newGame();
        PlayerSprite h = GameCanvas.player;
        // Start 200 px up; forty frames are enough to settle on the floor at y 288 (73728 in fixed
        // point).
        h.posY = 200 << 8;
        Game.frames(40);
        assertEquals("falls onto the solid floor", 288 << 8, h.posY);
        // Tile 72 at 16 px per tile is x 1152, where a one-way platform catches the fall at y 240.
        h.posX = (72 * 16) << 8;
        h.posY = 200 << 8;
        Game.frames(40);
        assertEquals("one-way platform holds from above", 240 << 8, h.posY);
        h.posX = (60 * 16) << 8;
        Game.frames(40);
        assertEquals("no platform there", 288 << 8, h.posY);
        // In the normal form a landing on hazard tile 13 sends the hero back to the checkpoint.
        PlayerSprite.savedX = 100 << 8;
        PlayerSprite.savedY = 288 << 8;
        // Tile 51 plus 8 px puts the hero over the centre of the hazard tile, x 824.
        h.posX = (51 * 16 + 8) << 8;
        h.posY = 200 << 8;
        Game.frames(40);
        assertEquals("back at the checkpoint", 100 << 8, h.posX);
        assertEquals(288 << 8, h.posY);
    }

    @Test
    public void damageDeathAndLevelRules() throws Exception {
        Game.newGame();
        PlayerSprite h = GameCanvas.player;
        // Index 0 is current HP and index 5 is defence.
        int hp = h.stats[0], def = h.stats[5];
        // Damage is attack minus defence, so def + 7 removes 7 HP; the call returns true when the
        // hit lands.
        assertTrue(h.takeDamage(def + 7));
        assertEquals("attack less defence", hp - 7, h.stats[0]);
        assertFalse("invulnerable just after a hit", h.takeDamage(100));
        h.hurtTimer = 0;
        // An attack of 1 is below defence, yet it still takes 1 HP.
        assertTrue(h.takeDamage(1));
        assertEquals("at least 1", hp - 8, h.stats[0]);
        // Experience for two levels: one level per tick, the rest kept.
        int atk = h.stats[4], max = h.stats[1];
        // Experience is index 35; 28 pays for two levels at 5 and 20 and leaves 3.
        h.stats[35] = 5 + 20 + 3;
        Game.frames(3);
        assertEquals(3, h.stats[19]);
        assertEquals(3, h.stats[35]);
        // Index 11 holds 45 after the two level-ups, and index 19 is the level.
        assertEquals(45, h.stats[11]);
        assertEquals(atk + 6, h.stats[4]);
        assertEquals("healed to the new max", max + 100, h.stats[0]);
        h.hurtTimer = 0;
        h.takeDamage(100000);
        assertEquals("never below 0", 0, h.stats[0]);
        // Scene 23 is the continue prompt that a death opens, reached within 100 frames.
        assertTrue("dies", Game.until(23, 100));
    }
}
