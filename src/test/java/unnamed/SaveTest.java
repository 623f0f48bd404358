/*
 * Checks saving and continuing as a player would do them. The chief's dialog and option 3 write
 * the save, and the record stores are inspected directly. Continuing goes back through the main
 * menu. The continue test changes the player's stats, bag, item records and position after saving,
 * then checks that continuing restores each of them. It also checks that an actor taken before the
 * save does not come back.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Saving through the chief's 存档 option, and continuing from the main menu. */
public class SaveTest {
    /** Saves at the chief: talk, option 3, then closes the "saved" dialog. */
    static void saveAtTheChief() {
        ScriptTest.talk();
        ScriptTest.choose(3);
        // Scene 15 is the dialog; the save reports itself there within 10 frames.
        assertTrue("saved dialog", Game.until(15, 10));
        // Forty frames let the dialog text finish before select closes it and play, scene 4,
        // resumes.
        Game.frames(40);
        Game.tap(Game.FIRE);
        assertTrue(Game.until(4, 10));
    }

    @Test
    public void savingWritesBothStores() throws Exception {
        Game.newGame();
        // A fresh game starts with no save, so the later check shows that this save wrote it.
        assertFalse(SaveStore.hasSave());
        saveAtTheChief();
        assertTrue(SaveStore.hasSave());
        // Lists the record stores through the MIDP RMS API to confirm the named store exists.
        String[] stores = javax.microedition.rms.RecordStore.listRecordStores();
        assertTrue(java.util.Arrays.asList(stores).contains("SZWW"));
        Game.newGame();                             // confirms "新游戏将删除存档！"
        assertFalse("new game deleted the save", SaveStore.hasSave());
    }

    @Test
    public void continuePutsThePlayerBackAsSaved() throws Exception {
        Game.newGame();
        PlayerSprite p = GameCanvas.player;
        // Attack, the bag and record 1's status are set to recognisable values so the restore can
        // be told apart from defaults.
        p.stats[4] = 77;
        p.addToBag(ItemDef.create(1, 7));
        ItemRecord.all[1].status = 1;
        p.setPosition(260, 288);                    // takes the herb, a kept actor
        Game.frames(30);
        saveAtTheChief();
        // The position at save time, compared after continuing.
        int x = p.posX;
        assertTrue(SaveStore.loadRecord("SAII", 1));
        // The loaded player owns its own stats array, so changes to the live player below cannot
        // alter the saved copy.
        assertNotSame("fresh stats", p.stats, SaveStore.savedPlayer.stats);
        // Each value is changed away from its saved state; continuing must put every one back.
        p.stats[4] = 5;
        PlayerSprite.bag.clear();
        ItemRecord.all[1].status = 0;
        p.setPosition(900, 288);
        Game.frames(2);
        GameCanvas.setScene(5);                     // the in-game menu's "main menu"
        Game.tap(Game.FIRE);
        // Scene 2 is the main menu, where the cursor starts on continue because a save exists.
        assertEquals(2, GameCanvas.nextSceneId);
        assertEquals("continue preselected", 1, GameCanvas.menuCursor);
        Game.tap(Game.FIRE);
        Game.tap(Game.FIRE);
        // Loading back into play may take up to 600 frames.
        assertTrue("back in play", Game.until(4, 600));
        // The player object is read again because continuing can replace it.
        p = GameCanvas.player;
        assertEquals(0, GameCanvas.mapId);
        assertEquals(x, p.posX);
        assertEquals(77, p.stats[4]);
        // data[2] is the item count, here item 7's single copy from the bag.
        assertEquals(1, ((ItemDef) PlayerSprite.bag.get("7")).data[2]);
        assertEquals(1, ItemRecord.all[1].status);
        p.setPosition(260, 288);
        Game.frames(30);
        // The herb's kept state came back with the save, so standing on its spot again adds
        // nothing and the count stays 1.
        assertEquals("the herb stays taken", 1, ((ItemDef) PlayerSprite.bag.get("1")).data[2]);
    }
}
