/*
 * Checks the world map: the cursor opens on the stage's region, moves with wrap and restarts the
 * scrolling description on each move. A closed region only shows a hint, a set world flag plays a
 * movie, and an open region leads to its scene.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WorldTest extends Play {
    static final String VILLAGE = "宁静的小村庄，村长住在这里。", FOREST = "林中常有妖物出没。", CAMP = "山贼盘踞的营寨。";

    @Test
    public void mapOpensOnTheStageRegionAndMovesWithWrap() {
        world(1);
        see("加载中……");
        see(FOREST);
        // Region 1's cursor sprite draws at 64,64, and region 2's at 96,16.
        assertTrue("cursor on region 1", screen().contains("#64,64|"));
        assertTrue(screen().contains("黑松林"));
        pause(300);
        // The description starts at x 112 and has moved away after 300 ms.
        assertFalse("the text scrolls", screen().contains(FOREST + "<112|"));
        press(RIGHT);
        assertTrue(screen().contains("山寨<"));
        assertTrue("cursor on region 2", screen().contains("#96,16|"));
        press(-5);
        see(VILLAGE);
        press(LEFT);
        see(CAMP);
        synchronized (game) {
            game.keyPressed(-2);
            // Checked under game's lock right after the key, before the scroll can move the text
            // away from 112.
            assertTrue("restarts on each move", screen().contains(FOREST + "<112|"));
        }
    }

    @Test
    public void aClosedRegionShowsItsHintAndStays() {
        world(2);
        see(CAMP);
        press(OK);
        see("场景未开放");
        waitFor("the hint to go", () -> !screen().contains("场景未开放"));
        press(OK);
        see("场景未开放");
        press(LEFT);
        assertFalse(screen().contains("场景未开放"));
        assertTrue("the key only cleared the hint", screen().contains(CAMP));
    }

    @Test
    public void aRegionWithAMovieLinkInRangePlaysIt() {
        world(2);
        see(CAMP);
        // Setting world flag 2 to 1 makes the camp play its movie instead of showing the hint.
        PartyData.worldFlags[2] = 1;
        press(OK);
        see("夜色中，山寨");
    }

    @Test
    public void anOpenRegionLeadsToItsSceneInTheField() {
        world(0);
        see(VILLAGE);
        press(OK);
        waitFor("the field", () -> screen().contains("#32,32|"));
        assertEquals(1, game.session.sceneId);
        assertEquals(1, game.stage.scene.sceneId);
        assertEquals(3, game.stage.scene.startX);
        assertEquals(3, game.stage.scene.startY);
        assertEquals(1, game.stage.scene.direction);
        waitFor("the player at 3,3", () -> screen().contains("#48,48|"));
    }
}
