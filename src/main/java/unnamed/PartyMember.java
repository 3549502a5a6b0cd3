package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A party member in battle. stepAction plays the action in actionState and returns 1 when it is
 * done: 1 attack, 3 skill, 4 item, 10 escape, 2 being hit; 6 is down, 7 waits for a command.
 */
public final class PartyMember {
    private final GameState game;
    private int frame;

    public BattleStats stats;
    public byte memberId, slot;
    public byte actionState, pendingAction, nextState, returnState, actionKind;
    public byte targetIndex;   // 敌人下标
    public byte usedItem;      // 道具表 5 中的道具
    public byte itemTarget;    // 用道具的目标成员
    public byte skillId;
    public int pendingDamage;

    public PartyMember(GameState game) {
        this.game = game;
    }

    public int stepAction() {
        BattleScene battle = this.game.battle;
        switch (this.actionState) {
            case 1, 3 -> {
                // The blow's effect plays over the target enemy for four updates.
                if (this.frame == 0) {
                    if (this.actionState == 3) {
                        this.stats.mp -= this.game.skills[this.skillId].mpCost;
                    }
                    try {
                        if (battle.effectImage == null) {
                            battle.effectImage = DrawUtil.loadImage("/image/effect.png");
                        }
                    } catch (Exception e) {
                        System.out.println("读取特效失败" + e.toString());
                    }
                    battle.effectX = battle.enemies[this.targetIndex].x;
                    battle.effectY = battle.enemies[this.targetIndex].y;
                    battle.showEffect = true;
                }
                battle.effectFrame = (byte) this.frame;
                if (++this.frame < 4) {
                    return 0;
                }
                battle.showEffect = false;
                return this.done(this.actionState);
            }
            case 4 -> {
                this.game.items[this.usedItem].restore(battle.party[this.itemTarget].stats);
                return this.done(4);
            }
            case 10 -> {
                battle.escapeResult = (byte) DrawUtil.randomBelow(2);
                battle.escaping = true;
                return this.done(10);
            }
            case 2 -> {
                if (this.frame == 0) {
                    this.stats.hp = Math.max(0, this.stats.hp - this.pendingDamage);
                    showNumber(battle, this.pendingDamage, 52, 104 + this.slot * 15);
                }
                if (++this.frame < 6) {
                    return 0;
                }
                battle.showNumbers = false;
                this.frame = 0;
                this.actionState = (byte) (this.stats.hp <= 0 ? 6 : 0);
                return 1;
            }
        }
        return 0;
    }

    /** Ends an action of the given kind. */
    private int done(int kind) {
        this.frame = 0;
        this.actionKind = (byte) kind;
        this.actionState = 0;
        return 1;
    }

    /** Shows damage as digits of the battle's number strip at (x, y). */
    static void showNumber(BattleScene battle, int damage, int x, int y) {
        String digits = String.valueOf(damage);
        battle.effectFrames = new int[digits.length()];
        for (int i = 0; i < digits.length(); i++) {
            battle.effectFrames[i] = digits.charAt(i) - '0';
        }
        battle.effectWidth = 8;
        battle.effectX = (short) x;
        battle.effectY = (short) y;
        battle.showNumbers = true;
    }

    /** The member's row in the panel: name and HP, grey when down, marked while choosing. */
    public void draw(Graphics g) {
        int y = 104 + this.slot * 15;
        g.setColor(this.actionState == 6 ? 0x808080 : this.actionState == 7 ? 0xc00000 : 0);
        g.drawString(this.stats.name, 52, y, 20);
        g.drawString(String.valueOf(this.stats.hp), 100, y, 20);
    }

    public void release() {
        this.stats = null;
    }
}
