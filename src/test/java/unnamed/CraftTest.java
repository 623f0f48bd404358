/*
 * Exercises the in-game menu, bag, quest summary, forge and upgrade screens, bag capacity and the
 * map-1 purchase gate by tapping keys through Game and checking GameCanvas.nextSceneId and
 * CraftScreen's static fields after each step. Each test starts from Game.newGame, which leaves
 * map 0 playing in scene 4. Bag tests first empty the shared static bag, so counts start from
 * zero. Tests that change a quest status or Activation.record restore them in finally blocks.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** In-game screens of CraftScreen, the purchase check and their rules. */
public class CraftTest {
    static PlayerSprite hero() {
        return GameCanvas.player;
    }

    /**
     * Adds n separate kind-1 items one at a time, so stacking and the bag-full check run for each
     * item; the result of addToBag is ignored, so a refused item is simply not added.
     */
    static void give(int id, int n) {
        for (int i = 0; i < n; i++) {
            hero().addToBag(ItemDef.create(1, id));
        }
    }

    @Test
    public void inGameMenuOpensSettingsHelpAndMainMenu() throws Exception {
        Game.newGame();
        // SOFT_LEFT during play opens the in-game menu, scene 20 in CraftScreen state 3; each DOWN
        // then FIRE below goes one item further, opening 21, then 9, then 5.
        Game.tap(Game.SOFT_LEFT);
        assertEquals(20, GameCanvas.nextSceneId);
        assertEquals(3, CraftScreen.currentState);
        Game.tap(Game.DOWN);
        Game.tap(Game.FIRE);
        assertEquals(21, GameCanvas.nextSceneId);
        Game.tap(Game.SOFT_LEFT);
        assertEquals(20, GameCanvas.nextSceneId);
        Game.tap(Game.DOWN);
        Game.tap(Game.FIRE);
        assertEquals(9, GameCanvas.nextSceneId);
        Game.tap(Game.SOFT_RIGHT);
        assertEquals(20, GameCanvas.nextSceneId);
        Game.tap(Game.DOWN);
        Game.tap(Game.FIRE);
        assertEquals(5, GameCanvas.nextSceneId);
        Game.tap(Game.SOFT_RIGHT);
        assertEquals(20, GameCanvas.nextSceneId);
        // Leaving a sub-page with SOFT_RIGHT puts the cursor back on item 0, whose FIRE resumes
        // play in scene 4.
        assertEquals(0, CraftScreen.menuCursor);
        Game.tap(Game.FIRE);
        assertEquals(4, GameCanvas.nextSceneId);
        Game.tap(Game.SOFT_LEFT);
        // UP from item 0 reaches the main-menu item; after its FIRE, a SOFT_LEFT is still needed
        // before scene 2.
        Game.tap(Game.UP);
        Game.tap(Game.FIRE);
        Game.tap(Game.SOFT_LEFT);
        assertEquals(2, GameCanvas.nextSceneId);
    }

    @Test
    public void bagListsMaterialsAndPotionsAndUsesAPotionOnlyWhenAllowed() throws Exception {
        Game.newGame();
        PlayerSprite.bag.clear();
        give(1, 1);
        give(8, 1);
        // The two potions of id 11 stack into one entry, so RIGHT lists 8 and 11 while LEFT lists
        // only material 1.
        give(11, 2);
        Game.tap(Game.SOFT_RIGHT);
        assertEquals(6, CraftScreen.currentState);
        assertEquals(1, Inventory.LEFT.size());
        assertEquals(2, Inventory.RIGHT.size());
        Game.tap(Game.FIRE);
        Game.tap(Game.FIRE);
        assertEquals("materials are only shown", 1, hero().getItemCount(1));
        Game.tap(Game.RIGHT);
        assertEquals(11, Inventory.RIGHT.selected().getItemId());
        // With energy 10 the potion is refused and both stay; at energy 0 the same two FIREs use
        // one.
        hero().energy = 10;
        Game.tap(Game.FIRE);
        Game.tap(Game.FIRE);
        assertEquals("目前不能变身: not used", 2, hero().getItemCount(11));
        Game.tap(Game.FIRE);
        hero().energy = 0;
        Game.tap(Game.FIRE);
        Game.tap(Game.FIRE);
        assertEquals(1, hero().getItemCount(11));
        // Potion 11 sets stats[37] to 3, the same phase PlayTest checks for, and the bag closes
        // back to play.
        assertEquals(3, hero().stats[37]);
        assertEquals(4, GameCanvas.nextSceneId);
    }

    @Test
    public void questKeyShowsTheAcceptedMainQuest() throws Exception {
        Game.newGame();
        ItemRecord q = ItemRecord.all[0];
        assertEquals(0, q.type);
        q.status = 1;
        try {
            Game.tap(Game.STAR);
            assertEquals(20, GameCanvas.nextSceneId);
            assertEquals(2, CraftScreen.currentState);
            assertEquals(q.title + "(\u672a\u5b8c\u6210)", CraftScreen.summaryLabels[0]);
            assertEquals(q.description, CraftScreen.summaryLabels[1]);
            Game.tap(Game.SOFT_RIGHT);
            assertEquals(4, GameCanvas.nextSceneId);
        } finally {
            q.status = 0;
        }
    }

    @Test
    public void forgeNeedsBothMaterialsAndSpendsThem() throws Exception {
        Game.newGame();
        PlayerSprite.bag.clear();
        give(1, 1);
        // Setting flags[9] to 1 opens the forge variant within two frames; the upgrade test's
        // value 2 opens the non-forge one.
        SaveSlots.flags[9] = 1;
        Game.frames(2);
        assertEquals(1, CraftScreen.currentState);
        assertTrue(CraftScreen.isForge);
        Game.tap(Game.FIRE);
        // Only material 1 is held, so FIRE shows the shortage note; the next FIRE dismisses it
        // before material 2 is added.
        assertTrue(CraftScreen.showNoMaterials);
        Game.tap(Game.FIRE);
        give(2, 1);
        Game.tap(Game.FIRE);
        assertTrue(CraftScreen.askConfirm);
        Game.tap(Game.FIRE);
        assertTrue(CraftScreen.crafting);
        Game.frames(30);
        assertFalse(CraftScreen.crafting);
        // Both materials are spent whatever the outcome; item 8 comes only on success, which is
        // random, so the asserts branch on succeeded.
        assertEquals(0, hero().getItemCount(1) + hero().getItemCount(2));
        assertEquals(CraftScreen.succeeded ? 1 : 0, hero().getItemCount(8));
        assertTrue(CraftScreen.succeeded ? CraftScreen.progressPercent >= 100 : CraftScreen.showFailure);
    }

    @Test
    public void upgradeSpendsMaterialsEachTryAndStopsAtLevelTen() throws Exception {
        Game.newGame();
        PlayerSprite.bag.clear();
        give(2, 300);
        give(7, 300);
        hero().stats[20] = 0;
        SaveSlots.flags[9] = 2;
        Game.frames(2);
        assertFalse(CraftScreen.isForge);
        Game.tap(Game.FIRE);
        Game.tap(Game.FIRE);                        // asked, confirmed: at level 0 only a roll of 100 fails
        Game.frames(26);
        assertEquals(CraftScreen.showFailure ? 0 : 1, hero().stats[20]);
        int maxHp = hero().stats[1];
        // The level is set by hand after maxHp was read, so stats[1] can differ from maxHp only by
        // what the tries up to level 10 add.
        hero().stats[20] = 8;
        int tries = 0;
        while (hero().stats[20] < 10 && tries < 250) {
            Game.tap(Game.FIRE);
            Game.frames(26);
            // Tries are counted from the spent material 7 and checked against material 2, so each
            // try, failed or not, costs one of each.
            tries = 300 - hero().getItemCount(7);
            assertEquals(300 - tries, hero().getItemCount(2));
        }
        assertEquals(10, hero().stats[20]);
        assertEquals(maxHp + 100, hero().stats[1]);
        Game.tap(Game.FIRE);
        Game.tap(Game.FIRE);
        Game.frames(26);
        assertEquals(10, hero().stats[20]);
        assertEquals(300 - tries, hero().getItemCount(7));
        // A failed try whose random stop is 30 (the lowest) must not give the bonus either.
        CraftScreen.progressPercent = 0;
        // Forcing the crafting state with target 30 replays the end of a failed try without any
        // taps.
        CraftScreen.progressTarget = 30;
        CraftScreen.crafting = true;
        Game.frames(26);
        assertEquals(maxHp + 100, hero().stats[1]);
    }

    @Test
    public void bagStacksTo999AndRefusesANewKindWhenFull() throws Exception {
        Game.newGame();
        PlayerSprite.bag.clear();
        give(8, 2);
        assertEquals(1, PlayerSprite.bag.size());
        ((ItemDef) PlayerSprite.bag.get("8")).data[2] = 998;
        give(8, 2);
        // 998 + 2 stops at 999 rather than 1000.
        assertEquals(999, hero().getItemCount(8));
        for (int id = 1; id <= 15; id++) {
            if (id != 9) {
                give(id, 1);
            }
        }
        // item.bin has 15 bag items; gear (kinds 0 and 2, with ids as the game gives them) fills the rest
        for (int k = 0; PlayerSprite.bag.size() < 17; k++) {
            // For k = 0, 1, 2, this creates kinds 0, 0, 2 with second arguments 0, 1, 0 and ids 1,
            // 2, 3; the loop stops once 17 kinds are held.
            ItemDef gear = ItemDef.create(k / 2 * 2, k % 2);
            gear.setId(k + 1);
            hero().addToBag(gear);
        }
        PlayerSprite.messageActive = false;
        // With 17 kinds, a new kind is refused: addToBag returns false and raises a message.
        assertFalse(hero().addToBag(ItemDef.create(1, 9)));
        assertTrue("背包已经满了", PlayerSprite.messageActive);
        assertEquals(0, hero().getItemCount(9));
        ((ItemDef) PlayerSprite.bag.get("8")).data[2] = 5;
        assertTrue("a held kind still stacks", hero().addToBag(ItemDef.create(1, 8)));
        assertEquals(6, hero().getItemCount(8));
        PlayerSprite.bag.clear();
    }

    @Test
    public void mapOneNeedsThePurchaseRecord() throws Exception {
        try {
            Game.newGame();
            // Loading map 1 without a purchase record ends in scene 24 with the Activation page on
            // the display; loading runs in wall time, hence up to 600 frames.
            GameCanvas.beginLoad(1, 40, 200, 0, false);
            assertTrue(Game.until(24, 600));
            Object page = Game.shown(Activation.class);
            assertTrue("not-purchased page shown", page instanceof Activation);
            ((Activation) page).keyPressed(-5);
            // A key on that page returns to the main menu and gives the display back to the game
            // canvas.
            assertEquals(2, GameCanvas.nextSceneId);
            assertSame(Game.canvas, Game.shown(GameCanvas.class));
            Activation.record = Boolean.TRUE;
            Game.newGame();
            GameCanvas.beginLoad(1, 40, 200, 0, false);
            assertTrue(Game.until(4, 600));
            Game.frames(20);
            assertEquals(4, GameCanvas.nextSceneId);
            assertEquals(1, GameCanvas.mapId);
        } finally {
            Activation.record = null;
        }
    }
}
