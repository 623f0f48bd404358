/*
 * Plays map 0, and map 1 through ScriptTest, frame by frame to check the hero's walking, jumps,
 * one-way platforms, death, combat, skills, flight, potions and camera. Positions have 8 fraction
 * bits, so a pixel distance d is compared as d << 8, and the floor of map 0 is at y 288. Two
 * helpers find a spawned enemy by class and read the current message. Tests on map 1 set
 * Activation.record to pass the purchase gate and clear it in finally.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class PlayTest {
    @Test
    public void walkRightThenTurnLeft() throws Exception {
        Game.newGame();
        PlayerSprite h = GameCanvas.player;
        int x = h.posX;
        Game.hold(Game.RIGHT, 10);
        // More than 20 px in 10 held frames; the first three frames after release let the walk
        // stop before the position is sampled.
        assertTrue("walked right", h.posX > x + (20 << 8));
        Game.frames(3);
        x = h.posX;
        Game.frames(3);
        assertEquals("stops on release", x, h.posX);
        Game.hold(Game.LEFT, 10);
        assertEquals(-1, h.getFacing());
        assertTrue("walked left", h.posX < x);
    }

    @Test
    public void jumpAndDiagonalJumpLandOnTheGround() throws Exception {
        Game.newGame();
        PlayerSprite h = GameCanvas.player;
        int x = h.posX, y = h.posY, top = y;
        GameCanvas.pressKey(Game.UP);
        for (int i = 0; i < 40; i++) {
            Game.frame();
            // The smallest posY over the 40 held frames is the peak, since y grows downward.
            top = Math.min(top, h.posY);
        }
        GameCanvas.releaseKey(Game.UP);
        Game.frames(30);
        assertTrue("rose", top < y - (16 << 8));
        assertEquals("back on the ground", y, h.posY);
        assertEquals(x, h.posX);
        // KEY3 is a diagonal jump: it lands at the same height, more than 32 px further right.
        Game.tap(Game.KEY3);
        Game.frames(40);
        assertEquals(y, h.posY);
        assertTrue("forward", h.posX > x + (32 << 8));
    }

    @Test
    public void crouchDropsThroughOneWayPlatform() throws Exception {
        Game.newGame();
        PlayerSprite h = GameCanvas.player;
        h.posX = (22 * 16 + 8) << 8; // under the tile-17 ledge (row 15, columns 20-27)
        Game.hold(Game.UP, 8);
        Game.frames(40);
        // 240 px is the top of row 15 (15 * 16), the ledge's top, reached by jumping up through it
        // from the floor at 288.
        assertEquals("lands on the ledge from below", 240 << 8, h.posY);
        GameCanvas.pressKey(Game.DOWN);
        Game.frames(3);
        assertEquals("crouch", 9, h.currentState);
        GameCanvas.releaseKey(Game.DOWN);
        // Holding DOWN only crouches, in state 9, as checked above; the drop through the ledge
        // comes after a fresh DOWN tap.
        Game.tap(Game.DOWN);
        Game.frames(20);
        assertEquals("dropped to the floor", 288 << 8, h.posY);
    }

    @Test
    public void deathLeadsToContinuePromptAndBackToMenu() throws Exception {
        Game.newGame();
        GameCanvas.player.stats[0] = 0;
        // With health already 0, performAction(4) leads to the continue prompt in scene 23, and
        // SOFT_RIGHT there goes back to the menu.
        GameCanvas.player.performAction(4, -1, true);
        assertTrue("continue prompt", Game.until(23, 100));
        Game.tap(Game.SOFT_RIGHT);
        assertTrue("main menu", Game.until(2, 50));
    }

    @Test
    public void aDrainInHurtOrAHitDuringFlightsBlinkStillKills() throws Exception {
        Game.newGame();
        PlayerSprite h = GameCanvas.player;
        h.stats[0] = 0;                         // class 1's touch takes health without a hit
        h.performAction(5, -1, true);
        assertTrue("hurt ends in dying, then the prompt", Game.until(23, 60));
        Game.newGame();
        h = GameCanvas.player;
        SaveSlots.flags[7] = 1;                 // the wings' flight
        Game.frames(20);
        h.takeDamage(10);                       // the blink starts
        Game.frames(2);
        // Clearing hurtTimer lets the second, lethal hit land while the blink from the first is
        // still showing.
        h.hurtTimer = 0;
        h.takeDamage(100000);
        assertTrue("the blink's end does not fly on", Game.until(23, 60));
    }

    /** The enemy with this class id spawned on map 0, once the hero stands near it. */
    private static Enemy enemy(int cls, int heroX) {
        // Places the hero in fixed-point units and waits for spawning, then walks the live actor
        // list from firstActor through nextActor, matching on the class id table rather than the
        // raw typeId.
        GameCanvas.player.posX = heroX << 8;
        Game.frames(20); // the camera catches up, the actors in view spawn
        for (int c = GameCanvas.firstActor; c >= 0; c = GameCanvas.nextActor[c]) {
            Sprite a = GameCanvas.actors[c];
            if (a instanceof Enemy && ItemTable.classIds[a.typeId] == cls) {
                return (Enemy) a;
            }
        }
        throw new AssertionError("no enemy of class " + cls);
    }

    private static String message() throws Exception {
        java.lang.reflect.Field f = PlayerSprite.class.getDeclaredField("message");
        f.setAccessible(true);
        // Reads the private message field by reflection and gives null whenever no message is
        // active, so stale text is not returned.
        return PlayerSprite.messageActive ? (String) f.get(GameCanvas.player) : null;
    }

    @Test
    public void comboKillsTheWolfAndItsExpLevelsUp() throws Exception {
        Game.newGame();
        PlayerSprite h = GameCanvas.player;
        Enemy wolf = enemy(2012, 600);
        assertNotNull("wolf king on map 0", enemy(100, 900));
        // The wolf is looked up again after the hero comes back from x 900, so the hits below go
        // to the actor that is live now.
        wolf = enemy(2012, 600);
        int hp = wolf.stats[0], exp = wolf.stats[35];
        // The hero's exp is set so that the wolf's exp exactly reaches stats[11]: with stats[11]
        // at 100 and a wolf worth 12, exp 88 plus 12 gives 100, and level 2 follows.
        h.stats[35] = h.stats[11] - exp;
        Game.tap(Game.FIRE);
        assertTrue("hurt", wolf.stats[0] < hp);
        for (int i = 0; i < 30 && wolf.stats[0] > 0; i++) {
            Game.tap(Game.FIRE);
        }
        assertTrue("dead", wolf.stats[0] <= 0);
        Game.frames(60);
        assertFalse("gone", wolf.hasFlag(8));
        assertEquals("level up", 2, h.stats[19]);
        assertTrue(h.stats[11] > 0);
    }

    @Test
    public void frameEventsFireTheArchersShotAndTheBossSpecialsEffects() throws Exception {
        Activation.record = Boolean.TRUE;
        try {
            ScriptTest.onMapOne(810);
            Game.frames(5);                         // the archer has spawned and picked a state
            PlayerSprite h = GameCanvas.player;
            // A rise in Sprite.counter is taken as the shot being created.
            int hp = h.stats[0], n = Sprite.counter;
            PlayerSprite.messageActive = false;
            ScriptTest.actorOfClass(100).setState(3, true);
            for (int i = 0; i < 12 && Sprite.counter == n; i++) {
                Game.frame();
            }
            assertTrue("the open action's shot frame fires", Sprite.counter > n);
            assertNotNull(ScriptTest.actorOfClass(2004));
            Game.frames(2);
            assertTrue("the shot hurts", h.stats[0] < hp);
            h.stats[0] = h.stats[1];
            h.setPosition(385, 288);               // its blast pushes him, short of the countdown
            Game.frames(10);
            Sprite boss = ScriptTest.actorOfClass(802);
            boolean highlighted = false;
            // The boss is pushed back into state 7 with action 6 on each frame it leaves it, for
            // at most 100 frames, until highlight mode appears.
            for (int i = 0; i < 100 && !highlighted; i++) {
                if (boss.currentState != 7) {
                    boss.setState(7);
                    boss.setAction(6);
                }
                Game.frame();
                highlighted = Effects.highlightMode;
            }
            assertTrue("the special's frames turn highlight mode on", highlighted);
            Game.frames(8);
            assertFalse("and off", Effects.highlightMode);
        } finally {
            Activation.record = null;
        }
    }

    @Test
    public void mapOneFoesPushAwayReleaseKilledMinionsAndStandBesideAnEdge() throws Exception {
        Activation.record = Boolean.TRUE;
        try {
            ScriptTest.toMapOne();
            PlayerSprite h = GameCanvas.player;
            // Health is set far above any hit, so the pushes and blasts cannot end the test in
            // death.
            h.stats[0] = h.stats[1] = 100000;
            h.setPosition(385, 288);               // short of the countdown's trigger once pushed
            Game.frames(10);
            Sprite spawner = ScriptTest.actorOfClass(802), blast = null;
            for (int i = 0; i < 60 && blast == null; i++) {
                if (spawner.currentState != 7) {
                    spawner.setState(7);
                    spawner.setAction(6);
                }
                Game.frame();
                blast = ScriptTest.actorOfClass(2009);
            }
            // 12800 is 50 px in fixed-point units.
            assertEquals("802's special brings the blast in, 50 px ahead", spawner.posX + 12800, blast.posX);
            int x = h.posX;
            Game.frames(3);
            assertTrue("it pushes the hero away, to the left", h.posX < x);
            Game.frames(20);
            assertNull("gone once its animation has played", ScriptTest.actorOfClass(2009));
            spawner.remove(false);                  // its next blast would push the hero into the mist
            h.setPosition(400, 288);
            Game.frames(10);
            Sprite boss = ScriptTest.actorOfClass(801);
            boss.setState(7);
            boss.setAction(6);
            // Waits up to 40 frames for actorSlot[5] to fill; slots 5 to 8 then hold the four
            // summoned minions.
            for (int i = 0; i < 40 && GameCanvas.actorSlot[5] < 0; i++) {
                Game.frame();
            }
            for (int id = 5; id <= 8; id++) {
                GameCanvas.actors[GameCanvas.actorSlot[id]].stats[0] = 0;
            }
            Game.frames(3);
            assertTrue("all four minions dead: the summon ends early", boss.currentState != 3);
            int n = 0;
            // Counts the live list, then the free list, each capped at 200 steps so a cycle cannot
            // hang the loop; 80 is the total number of actor slots.
            for (int i = GameCanvas.firstActor; i >= 0 && n < 200; i = GameCanvas.nextActor[i]) {
                n++;
            }
            for (int i = GameCanvas.freeActor; i >= 0 && n < 200; i = GameCanvas.nextActor[i]) {
                n++;
            }
            assertEquals("each slot is live or free, once: none is freed twice", 80, n);
            h.setPosition(200, 288);
            Game.frames(30);
            Sprite walker = ScriptTest.actorOfClass(98);
            LevelInfo map = LevelInfo.getInstance();
            // This is the index in row 18 at the walker's column: the floor tile under it and the
            // next are cleared, and the tile to its left becomes edge 9.
            int at = 18 * map.cols + (walker.posX >> 8) / 16;
            map.tiles[at] = map.tiles[at + 1] = 0;
            map.tiles[at - 1] = 9;
            Game.frame();
            assertTrue("ground edge 9 on its left holds it", walker.currentState != 6);
        } finally {
            Activation.record = null;
        }
    }

    @Test
    public void specialSkillCostsStaminaAndShoots() throws Exception {
        Game.newGame();
        PlayerSprite h = GameCanvas.player;
        int n = Sprite.counter;
        h.stats[2] = 40;
        Game.tap(Game.KEY0);
        // 40 minus a cost of 30 leaves 10, below 20; with 20 left later, the second use is refused
        // with a message.
        assertTrue("costs 30", h.stats[2] < 20);
        Game.frames(10);
        assertTrue("projectile", Sprite.counter > n);
        Game.frames(20);
        h.stats[2] = 20;
        Game.tap(Game.KEY0);
        assertEquals("\u4f53\u529b\u4e0d\u8db3", message());
    }

    @Test
    public void airDashAttack() throws Exception {
        Game.newGame();
        PlayerSprite h = GameCanvas.player;
        Game.tap(Game.UP);
        Game.frames(3);
        Game.tap(Game.FIRE);
        // FIRE while airborne starts the air attack, action [6][9] of the table.
        assertEquals(ActionIds.actionIds[6][9], h.action);
        Game.frames(60);
        assertEquals("landed", 288 << 8, h.posY);
    }

    @Test
    public void flightNeedsWingsAndStaminaMovesAndLands() throws Exception {
        Game.newGame();
        PlayerSprite h = GameCanvas.player;
        Game.tap(Game.POUND);
        // Without flying set, POUND only shows a message; 50 stamina is refused and 100 is enough,
        // so the cost lies between.
        assertEquals("\u98de\u884c\u5c1a\u672a\u5f00\u542f", message());
        PlayerSprite.flying = true;
        h.stats[2] = 50;
        Game.frames(15);
        Game.tap(Game.POUND);
        assertEquals("\u4f53\u529b\u4e0d\u8db3", message());
        h.stats[2] = 100;
        Game.tap(Game.POUND);
        Game.frames(5);
        assertEquals("flying", 19, h.currentState);
        int x = h.posX, y = h.posY;
        Game.hold(Game.UP, 10);
        Game.hold(Game.RIGHT, 10);
        assertTrue("up", h.posY < y);
        assertTrue("right", h.posX > x);
        // A second POUND ends the flight: the hero falls back to the floor at 288 and leaves state
        // 19.
        Game.tap(Game.POUND);
        Game.frames(60);
        assertEquals("landed", 288 << 8, h.posY);
        assertTrue(h.currentState != 19);
    }

    @Test
    public void transformPotionCountsDownAndTurnsBack() throws Exception {
        Game.newGame();
        PlayerSprite h = GameCanvas.player;
        CraftDialog before = h.anim;
        h.addToBag(ItemDef.create(1, 11));
        assertTrue(h.useBagItem(h.findItemOfType(11)));
        assertTrue("new sheet", h.anim != before && h.stats[37] == 3);
        int e = h.energy;
        Game.frames(10);
        // Energy falls by one each frame, so e more frames are ample for the phase to return to 0.
        assertEquals(e - 10, h.energy);
        Game.frames(e);
        assertEquals("back", 0, h.stats[37]);
        h.addToBag(ItemDef.create(1, 14));
        assertTrue(h.useBagItem(h.findItemOfType(14)));
        assertEquals("phase 6 has its sheet too", 6, h.stats[37]);
    }

    @Test
    public void autoPotionBelowThirtyPercent() throws Exception {
        Game.newGame();
        PlayerSprite h = GameCanvas.player;
        h.addToBag(ItemDef.create(1, 8));
        h.addToBag(ItemDef.create(1, 8));
        // A quarter of max health is below the 30% line, and one frame uses one potion of id 8:
        // with max 100, health goes from 25 to 75.
        h.stats[0] = h.stats[1] / 4;
        Game.frame();
        assertEquals(h.stats[1] * 3 / 4, h.stats[0]);
        assertEquals("\u4f7f\u7528\u4e86\u751f\u547d\u836f\u5242", message());
        assertEquals(1, h.getItemCount(h.findItemOfType(8)));
    }

    @Test
    public void cameraFollowsTheHero() throws Exception {
        Game.newGame();
        int cx = Camera.x;
        Game.hold(Game.RIGHT, 60);
        assertTrue("scrolled", Camera.x > cx);
        // The hero's screen x, its fixed-point position less Camera.x, must lie well inside the
        // 240 px wide screen.
        int sx = (GameCanvas.player.posX >> 8) - Camera.x;
        assertTrue("hero on screen", sx > 40 && sx < 200);
    }
}
