/*
 * Plays the field through keys and the screen string, where each sprite cell shows as #x,y at 16
 * pixels per tile, so tile 3,3 draws at 48,48. The tests cover walking and blocking, a talk whose
 * script branches, and script commands that change party data or switch scenes and the world map.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FieldTest extends Play {

    @Test
    public void theSceneShowsItsNpcsAndThePlayerWhoWalksUntilBlocked() {
        field(1, 3, 3, 1);
        String s = screen();
        assertTrue(s.contains("#32,32|") && s.contains("#96,32|") && s.contains("#16,96|") && s.contains("#48,48|"));
        assertFalse("the traveller is hidden", s.contains("#96,96|"));
        // DOWN moves one tile, from 48,48 to 48,64, and the two keys after it bring the player two
        // tiles up to 48,32.
        press(DOWN);
        assertTrue(screen().contains("#48,64|"));
        press(UP, -1);
        assertTrue(screen().contains("#48,32|"));
        press(LEFT);
        assertTrue("the elder stops the player, who faces left", screen().contains("#48,32|@16,32|"));
        press(UP, UP, UP);
        // From 48,32 two UPs reach row 0, and the edge refuses the third.
        assertTrue("the top edge stops the player", screen().contains("#48,0|@48,0|"));
        press(-2, -2, -2, -2);
        assertTrue(screen().contains("#0,0|"));
    }

    @Test
    public void talkingPlaysTheScriptAndItsChosenBranch() {
        field(1, 1, 5, 1);
        press(OK);
        see("你们累了吧，");
        assertTrue("the girl faces the player", screen().contains("#16,96|@16,96|"));
        press(DOWN);
        // The player at 1,5 draws at 16,80 and the girl below at 16,96. DOWN leaves the player
        // there because the dialog has the keys.
        assertTrue("keys go to the dialog", screen().contains("#16,80|"));
        readUntil("送面包");
        press(OK);
        see("四周一片漆黑");
        assertFalse("CleanView hides the map", screen().contains("#16,96|"));
        assertEquals(1, PartyData.storyFlags[4]);
        readUntil("有位旅人来到");
        assertTrue("SetNpc shows the traveller", screen().contains("#96,96|"));
        readToEnd();
        assertTrue("the girl faces her old way", screen().contains("#16,96|@-32,96|"));
        press(LEFT);
        assertTrue("the player walks again", screen().contains("#0,80|"));
    }

    @Test
    public void scriptsChangeItemsLevelsHpAndRegions() {
        field(1, 1, 5, 1);
        game.memberStats[1].hp = 1;
        press(OK);
        readUntil("送面包");
        press(DOWN, OK);
        readUntil("谢谢你的面包");
        assertEquals("Sleep", game.memberStats[1].maxHp, game.memberStats[1].hp);
        assertEquals("DelItem", 1, game.consumables[0].count);
        assertEquals("SetPlayer", 5, game.memberStats[0].level);
        readToEnd();
        press(UP, UP, RIGHT, UP, OK);
        readUntil("要去<");
        press(OK);
        readToEnd();
        assertEquals("SetWorld", 1, PartyData.worldFlags[1]);
        assertEquals("SetItem", 1, game.consumables[2].count);
    }

    @Test
    public void scriptsAndWaysOutLeadToOtherScenesAndTheMap() {
        // Every nextInt call now returns its bound minus one, so random choices in the scripts are
        // fixed.
        DrawUtil.random = new java.util.Random() {
            public int nextInt(int n) {
                return n - 1;
            }
        };
        field(1, 5, 6, 3);
        PartyData.npcFlags[5] = 0;
        press(OK);
        // Ends once the forest's sprites draw, with its player cell at 48,16, which is tile 3,1.
        readUntil("#64,48|");
        assertTrue("NextScene then ToScene: the forest at 3,1", screen().contains("#48,16|"));
        press(DOWN, RIGHT, DOWN, OK);
        readUntil("回村");
        press(OK);
        readUntil("#32,32|");
        assertTrue("SkipScene: the village at 3,5", screen().contains("#48,80|"));
        press(DOWN, DOWN, DOWN);
        see("宁静的小村庄，村长住在这里。");
        field(2, 4, 2, 1);
        press(OK);
        readUntil("去山寨");
        press(DOWN, OK);
        readUntil("山贼盘踞的营寨。");
        assertEquals("SetWorld", 1, PartyData.worldFlags[2]);
    }
}
