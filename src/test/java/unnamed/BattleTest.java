/*
 * Drives battles through the running game and checks screen text and stats. Each test puts the
 * party in a field, fixes DrawUtil.random so every roll is known, starts a BattleScene as a step
 * would, and presses keys. battle and fight set up the fight, commands waits for the command menu,
 * and command chooses an entry for the next member.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

public class BattleTest extends Play {

    /** Dice that always roll v, or the highest face below it. */
    static Random fixed(int v) {
        // Only nextInt(int) is overridden, returning min(v, n-1): fixed(2) gives 1 for nextInt(2)
        // and 2 for nextInt(6).
        return new Random() {
            public int nextInt(int n) {
                return Math.min(v, n - 1);
            }
        };
    }

    /** A battle in the forest as a step there starts it, with the dice at roll. */
    static void battle(int roll) {
        field(2, 3, 1, 1);
        fight(roll);
    }

    /** A battle in the field as it is, as a step there starts it, with the dice at roll. */
    static void fight(int roll) {
        DrawUtil.random = fixed(roll);
        // Holding game's monitor keeps this assignment out of any code that also synchronizes on
        // game.
        synchronized (game) {
            game.battle = new BattleScene(game, 3, game.session.resources, game.session.battleImage);
        }
        commands();
    }

    static void commands() {
        // The menu counts as ready only when a battle exists and is no longer suspended.
        waitFor("the command menu", () -> game.battle != null && !game.battle.suspended);
    }

    /** The command at index for the next member, on the first target where one is asked for. */
    static void command(int index) {
        for (int i = 0; i < index; i++) {
            press(DOWN);
        }
        press(OK, OK);
    }

    @Test
    public void walkingWhereEnemiesLiveStartsABattle() {
        field(2, 3, 1, 1);
        // The dice are set before the step, so the encounter it starts has the single enemy
        // asserted below.
        DrawUtil.random = fixed(0);
        press(DOWN);
        see("加载中……");
        commands();
        assertTrue("one enemy", screen().contains("#8,30|") && !screen().contains("#48,14|"));
        assertTrue(screen().contains("@-22,102|") && screen().contains("阿青<52|60<100|"));
    }

    @Test
    public void attacksHitForAttackLessDefenseAndEnemiesStrikeBack() {
        battle(2);
        assertTrue("three enemies", screen().contains("#8,30|") && screen().contains("#48,14|") && screen().contains("#88,30|"));
        // At 5 HP enemy 1 dies to one hit, so its dropping out of the list can be checked later.
        game.battle.enemies[1].hp = 5;
        press(OK);
        see("山贼<42|山贼<42|山贼<42|");
        press(DOWN, OK);
        game.memberStats[1].strength = 2;
        game.memberStats[1].refresh();
        command(0);
        command(0);
        waitFor("the enemies' turn", () -> game.memberStats[2].hp < 80);
        assertFalse(game.battle.enemies[1].alive);
        // 40 - 1 - 9 = 30: member 1's weakened blow is floored at 1, and another hits for 14
        // attack less 5 defense.
        assertEquals("a floor of 1, then 14 less 5", 40 - 1 - 9, game.battle.enemies[0].hp);
        pressUntil(OK, "山贼<42|");
        assertEquals("the dead one dropped out", 2, screen().split("山贼<42").length - 1);
    }

    @Test
    public void skillsCostMpAndHitForMagicPlusPower() {
        battle(2);
        // Two MP makes the second skill fail with the MP-short message; ten MP then lets it go
        // through.
        game.memberStats[0].mp = 2;
        game.memberStats[0].skillCount = 2;
        press(DOWN, DOWN, OK);
        see("斩击<8|3<104|");
        press(DOWN, OK);
        see("MP不足,无法使用");
        game.memberStats[0].mp = 10;
        press(OK, OK);
        see("山贼<42|");
        press(OK);
        // the next member's look at the skills moves the list's cursor back to the first
        press(DOWN, DOWN, OK, BACK, DOWN, OK);
        command(3);
        waitFor("the skill", () -> game.battle.enemies[0].hp < 40);
        // 4 magic + 16 power - 5 defense = 15, so enemy 0 drops from 40 to 25, and MP falls from
        // 10 to 4.
        assertEquals("the chosen 回旋斩", 40 - (4 + 16 - 5), game.battle.enemies[0].hp);
        assertEquals(4, game.memberStats[0].mp);
    }

    @Test
    public void itemsAreUsedUpAndRestoreTheMember() {
        battle(2);
        game.memberStats[1].hp = 5;
        press(DOWN, OK);
        see("药草<8|3<104|");
        press(OK);
        see("阿青<42|小雨<42|石头<42|");
        press(DOWN, OK);
        // The herb is counted off when its target is chosen, before the turn plays.
        assertEquals(2, game.keyItems[0].count);
        command(3);
        command(3);
        waitFor("the item", () -> game.memberStats[1].hp >= 35);
    }

    @Test
    public void aFailedEscapePassesTheTurnAndASuccessfulOneLeaves() {
        // With roll 1 the escape fails, and with roll 0 in the second battle it succeeds.
        battle(1);
        command(3);
        command(0);
        command(3);
        see("逃跑失败");
        waitFor("the next member's attack", () -> game.battle.enemies[0].hp == 28 - 3);
        battle(0);
        command(3);
        command(3);
        command(3);
        see("逃跑成功");
        waitFor("the field", () -> game.battle == null);
        see("#64,48|");
    }

    @Test
    public void victoryGivesExpGoldLootAndOneLevel() {
        battle(0);
        // Member 0 is one exp short of level 3, so this win levels it; member 1's huge exp still
        // yields only one level.
        game.memberStats[0].level = 2;
        game.memberStats[0].exp = 79;
        game.memberStats[0].nextExp = 80;
        game.memberStats[1].exp = 10000;
        command(0);
        command(0);
        command(0);
        see("战斗胜利");
        press(OK);
        see("经验值:  6");
        press(OK);
        see("金钱:  8");
        press(OK);
        see("战利品<64|药草<64|");
        press(OK);
        see("阿青升级了");
        press(OK);
        see("阿青习得回旋斩");
        press(OK);
        see("小雨升级了");
        pressUntil(OK, "#64,48|");
        assertNull(game.battle);
        assertEquals(2, game.memberStats[0].skillCount);
        assertEquals("one level per battle", 2, game.memberStats[1].level);
        press(BACK);
        see("角色状态");
        press(OK, OK);
        see("阿青<6|");
        assertTrue(screen().contains("3<102|") && screen().contains("85<86|") && screen().contains("308<54|"));
        assertEquals(4, game.keyItems[0].count);
    }

    @Test
    public void theLevelGoesToTheMemberWhoGainedTheExp() {
        field(2, 3, 1, 1);
        // With two fighters ordered 0, 2, member 2 stands in slot 1, so the exp and the level must
        // go to it and not to member 1.
        GameVars.partySize = 2;
        GameVars.partyOrder = new byte[]{0, 2, 1};
        game.memberStats[2].level = 2;
        game.memberStats[2].exp = 79;
        game.memberStats[2].nextExp = 80;
        fight(0);
        command(0);
        command(0);
        see("战斗胜利");
        pressUntil(OK, "石头升级了");
        assertEquals(3, game.memberStats[2].level);
        assertEquals("石头's growth", 85, game.memberStats[2].maxHp);
        assertEquals(1, game.memberStats[1].level);
    }

    @Test
    public void defeatEndsAtTheTitleAfterDownedTargetsAreSwitched() {
        battle(2);
        for (BattleStats m : game.memberStats) {
            m.hp = 1;
        }
        command(3);
        command(3);
        command(3);
        // The dice change mid-fight, and the assert shows the last enemy then striking member 1
        // once the others are down.
        DrawUtil.random = fixed(1);
        see("逃跑失败");
        see("战斗失败");
        assertEquals("the last enemy turned on member 1", 0, game.memberStats[1].hp);
        press(OK);
        waitFor("the title", () -> game.battle == null && screen().contains("@15,100|"));
    }

    @Test
    public void setFightFightsOneEnemyAndTheScriptGoesOnAfterTheWin() {
        field(3, 3, 3, 0);
        PartyData.storyFlags[1] = 1;
        // Cutting template 4 to 10 HP lets the three attacks win the scripted fight.
        EnemyTable.templates[4].hp = 10;
        DrawUtil.random = fixed(0);
        press(OK);
        readUntil("哪来的小子");
        waitFor("the fight", () -> {
            // Confirming while that mark is shown pages the dialog on until the script starts the
            // battle.
            if (screen().contains("#106,119|")) {
                press(OK);
            }
            return game.battle != null;
        });
        commands();
        command(0);
        command(0);
        command(0);
        see("战斗胜利");
        assertEquals(1, game.battle.enemies.length);
        assertEquals("山大王", game.battle.enemies[0].name);
        pressUntil(OK, "好汉饶命");
    }
}
