/*
 * Checks the party menu opened with BACK in the village: its cursor, the status, equipment, item
 * and skill screens, and the return to the title, all read off the screen string. equipAndUseRules
 * calls the session and item methods directly, with no screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest extends Play {

    /** The party menu opened in the village. */
    static void menu() {
        field(1, 3, 3, 1);
        press(BACK);
        see("角色状态<33|");
    }

    @Test
    public void theSoftKeyOpensTheMenuWhichMovesWrapsAndCloses() {
        menu();
        // Menu rows are 20 pixels apart, with the pointer at y 27 marking the first of five rows.
        // UP from the first wraps to the last, at 107.
        assertTrue(screen().contains("武具装备<33|使用物品<33|使用魔法<33|系统菜单<33|^22,27|"));
        press(UP);
        assertTrue(screen().contains("^22,107|"));
        press(DOWN, -6);
        assertTrue(screen().contains("^22,47|"));
        press(BACK);
        assertFalse(screen().contains("角色状态"));
        press(DOWN);
        assertTrue("the player walks again", screen().contains("#48,64|"));
    }

    @Test
    public void statusShowsThePickedMember() {
        menu();
        press(OK);
        assertTrue("one row per member", screen().contains("剑客<41|法师<41|武僧<41|"));
        press(DOWN, OK);
        String s = screen();
        assertTrue(s, s.contains("小雨<6|法师<54|等级<54|1<102|") && s.contains("40<67|40<89|") && s.contains("30<67|30<89|"));
        assertTrue(s, s.contains("经验<38|0<86|金钱<6|300<54|") && s.contains("#12,22|@-28,22|"));
        press(BACK);
        assertTrue("back reopens the picker", screen().contains("剑客<41|法师<41|"));
    }

    @Test
    public void equipmentListsWhatTheJobMayWearAndSwaps() {
        menu();
        press(DOWN, OK, OK);
        // Splitting on the empty-slot label gives one more piece than its count, since each label
        // is followed by '|', so 4 means four empty slots.
        assertEquals(4, screen().split("没有<64").length - 1);
        press(OK);
        assertTrue(screen().contains("卸载") && screen().contains("铁剑<20|") && !screen().contains("木杖"));
        int attack = game.memberStats[0].attack;
        press(DOWN, OK);
        see("铁剑<64|");
        // Equipping the iron sword adds 5 to attack and takes the one copy out of weapons[0].
        // Unequipping it below reverses both.
        assertEquals(attack + 5, game.memberStats[0].attack);
        assertEquals(0, game.weapons[0].count);
        press(OK, OK);
        see("没有<64|没有<64|没有<64|没有<64|");
        assertEquals(attack, game.memberStats[0].attack);
        assertEquals(1, game.weapons[0].count);
        press(BACK, DOWN, OK, OK);
        assertTrue("the mage's list differs", screen().contains("木杖<20|") && !screen().contains("铁剑"));
    }

    @Test
    public void itemsRestoreThePickedMemberAndImportantOnesRefuse() {
        menu();
        game.memberStats[2].hp = 10;
        press(DOWN, DOWN, OK);
        see("面包<20|");
        press(OK, DOWN, DOWN, OK);
        // The third member, set to 10 hp, is back at 30 after the bread, and the bread count drops
        // from 2 to 1.
        assertEquals(30, game.memberStats[2].hp);
        assertEquals(1, game.consumables[0].count);
        game.consumables[2].count = 1;
        press(BACK, OK);
        see("旧地图<20|");
        press(DOWN, OK);
        see("重要道具，无法使用");
        waitFor("the message to go", () -> !screen().contains("重要道具"));
        press(DOWN, DOWN, OK, OK);
        assertEquals("魔水 used up", 0, game.keyItems[2].count);
        // Using the last 魔水 removes its row, so the cursor moves to the row that is now last, at y
        // 48.
        assertTrue("the cursor moved onto the new last row", screen().contains("恢复生命30<8|^12,48|"));
        press(OK, OK);
        assertEquals(2, game.keyItems[0].count);
        assertEquals(1, game.consumables[0].count);
    }

    @Test
    public void skillsListWithCostsAndRefuseOutsideBattle() {
        menu();
        press(UP, UP, OK, OK);
        see("斩击<20|3<100|");
        assertTrue(screen().contains("用剑重击一个敌人<8|"));
        press(OK);
        see("非战斗中无法使用");
        game.memberStats[0].skillCount = 3;
        waitFor("the message to go", () -> !screen().contains("非战斗中"));
        press(DOWN, DOWN, BACK, DOWN, OK);
        // Opening the next member's skills puts the pointer on its first row at y 8, whatever row
        // the previous list was left on.
        assertTrue("the next member's list starts at its top", screen().contains("火焰烧灼敌人<8|^12,8|"));
    }

    @Test
    public void returnToTitleBringsBackAWorkingTitle() {
        menu();
        press(UP, OK);
        see("保存进度<32|");
        press(UP, OK);
        // Waits for the start prompt image at 15,100. OK then opens the options, and DOWN must
        // reach option 1, which proves the title takes keys.
        waitFor("the title", () -> screen().contains("@15,100|"));
        press(OK, DOWN);
        assertTrue(screen().contains(TitleTest.option(1)));
    }

    @Test
    public void equipAndUseRules() {
        newGame();
        BattleStats fighter = game.memberStats[0];
        GameSession field = game.session;
        // weaponsFor(1) fills inventoryCount and inventoryIndices. The mage gets one entry, weapon
        // index 2.
        field.weaponsFor(1);
        assertEquals("no sword for a mage", 1, field.inventoryCount);
        assertEquals(2, field.inventoryIndices[0]);
        game.weapons[1].count = 1;
        game.weapons[0].use(fighter);
        game.weapons[1].use(fighter);
        fighter.refresh();
        assertEquals("the swap puts the old one back", 1, game.weapons[0].count);
        assertEquals(0, game.weapons[1].count);
        assertEquals("钢剑", fighter.weaponName);
        // With 钢剑 equipped, attack is strength plus 10, where the iron sword gave plus 5.
        assertEquals(fighter.strength + 10, fighter.attack);
        fighter.hp = fighter.maxHp - 5;
        game.keyItems[0].use(fighter);
        assertEquals("restore capped at the maximum", fighter.maxHp, fighter.hp);
        assertEquals(2, game.keyItems[0].count);
    }
}
