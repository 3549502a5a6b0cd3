/*
 * Saves and loads through the MIDP record store. noSave empties it, and saveInTheVillage saves
 * from the system menu after changing gold, an item, a story flag and experience. After a load,
 * assertAsSaved checks those values and the player's tile. The load tests first meet the
 * empty-store message, then overwrite the values and load from the menu or the title.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveTest extends Play {

    /**
     * Deleting a store that does not exist throws, and that is ignored, so each test starts with
     * no save.
     */
    static void noSave() throws Exception {
        try {
            RecordStore.deleteRecordStore(GameState.recordStoreName);
        } catch (Exception absent) {
        }
    }

    /** Saves in the village at 3,4 with 280 gold, one 面包 used and story flag 3 at 1. */
    static void saveInTheVillage() throws Exception {
        noSave();
        field(1, 3, 3, 1);
        press(DOWN, BACK);
        see("系统菜单");
        press(UP, OK);
        see("保存进度");
        Wallet.gold = 280;
        game.consumables[0].count = 1;
        PartyData.storyFlags[3] = 1;
        game.memberStats[0].exp = 12;
        synchronized (game) {
            // The key and the check share game's lock, so the saving message is read before
            // anything else taking that lock can run.
            game.keyPressed(OK);
            assertTrue(screen().contains("进度保存中"));
        }
        waitFor("the save", () -> !screen().contains("进度保存中"));
        press(BACK, BACK);
    }

    /** The game as saved: scene 1 with the player at 3,4, and what was changed before the save. */
    static void assertAsSaved() {
        waitFor("the village", () -> game.session.loadingScreen == null && game.session.sceneId == 1);
        // Tile 3,4 draws at 48,64, at sixteen pixels per tile.
        see("#48,64|");
        assertEquals(280, Wallet.gold);
        assertEquals(1, game.consumables[0].count);
        assertEquals(1, PartyData.storyFlags[3]);
        assertEquals(12, game.memberStats[0].exp);
    }

    @Test
    public void saveWritesTheGameToTheRecordStore() throws Exception {
        saveInTheVillage();
        RecordStore rs = RecordStore.openRecordStore(GameState.recordStoreName, false);
        assertEquals(1, rs.getNumRecords());
        rs.closeRecordStore();
        // After the save and two BACKs the field takes keys again: DOWN moves the player from
        // 48,64 to 48,80.
        press(DOWN);
        assertTrue("the menu takes keys again", screen().contains("#48,80|"));
    }

    @Test
    public void loadInTheMenuPutsTheGameBackOrSaysThereIsNone() throws Exception {
        noSave();
        field(1, 3, 3, 1);
        press(BACK);
        see("系统菜单");
        press(UP, OK, DOWN, OK);
        see("无效存档");
        saveInTheVillage();
        Wallet.gold = 5;
        game.consumables[0].count = 0;
        PartyData.storyFlags[3] = 2;
        // Moves to scene 2, so the load must also restore the scene and the tile.
        field(2, 3, 1, 1);
        Wallet.gold = 5;
        press(BACK);
        see("系统菜单");
        press(UP, OK, DOWN);
        synchronized (game) {
            game.keyPressed(OK);
            assertTrue(screen(), screen().contains("进度读取中"));
        }
        assertAsSaved();
        assertFalse("the menu closed", screen().contains("保存进度"));
    }

    @Test
    public void loadGameOnTheTitleGoesToTheSavedField() throws Exception {
        noSave();
        title();
        press(DOWN, OK);
        see("无效记录");
        waitFor("the message to go", () -> !screen().contains("无效记录"));
        press(OK);
        see("无效记录");
        // UP only clears the message, and the title cursor stays on option 1.
        press(UP);
        assertFalse(screen().contains("无效记录"));
        assertTrue("the key only cleared it", screen().contains(TitleTest.option(1)));
        saveInTheVillage();
        Wallet.gold = 5;
        game.consumables[0].count = 0;
        title();
        press(DOWN, OK);
        see("加载中……");
        assertAsSaved();
    }
}
