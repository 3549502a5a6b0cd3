/*
 * Runs an enemy's battle actions one frame per call: the battle calls stepAction each tick, and it
 * returns 0 while the action plays and 1 on the tick it finishes, resetting frame and actionState
 * to 0. A strike lasts four calls with the battle's shake offsets set; a hit lasts six calls, with
 * the HP loss and number shown on the first and, on death, exp, gold and the drop added to the
 * battle's totals on the last. draw hides the sprite on alternate hit frames to make it blink. All
 * enemies share one static image that release drops.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An enemy in battle, and an EnemyTable template. stepAction: 5 picks a living member to strike, 6
 * strikes the kept one (actionKind 1 attack, 3 magic), 2 takes pendingDamage and drops out at 0 HP.
 */
public final class Enemy {
    // 三个位置的坐标
    public static final short[] spriteX = {8, 48, 88};
    public static final short[] spriteY = {30, 14, 30};

    private final GameState game;
    /**
     * Static, so release on any enemy clears it for every enemy, and the next draw loads it again.
     */
    private static Image image;    // enemy.png, loaded once for all enemies of a battle
    /**
     * Counts calls within the current action; it is back at 0 when each action ends, so the next
     * one runs its first-frame setup.
     */
    private int frame;

    public String name;
    public int hp, attack, defense, agility, speed, gold, magic;
    public int exp;            // 打倒后得到的经验
    public byte kind;          // enemy.png 中的图块
    public byte rewardItem;    // 掉落的道具表 5 道具，-1 无
    public byte available;     // 0 的模板不会随机出现
    public boolean alive;
    public byte slot;
    public short x, y;
    public byte actionState, actionKind, targetIndex;
    public int pendingDamage;

    public Enemy(GameState game) {
        this.game = game;
    }

    public int stepAction() {
        BattleScene battle = this.game.battle;
        switch (this.actionState) {
            case 5, 6 -> {
                if (this.frame == 0) {
                    if (this.actionState == 5) {
                        // The target comes from the battle's list of active members;
                        // activePartyCount must be above 0, since randomBelow cannot take 0.
                        this.targetIndex = battle.activePartyIdx[DrawUtil.randomBelow(battle.activePartyCount)];
                    }
                    // An enemy with magic 0 always makes a plain attack (1); otherwise it has one
                    // chance in two of using magic (3).
                    this.actionKind = (byte) (this.magic > 0 && DrawUtil.randomBelow(2) == 0 ? 3 : 1);
                    battle.animating = true;
                    battle.offsetX = 2;
                    battle.offsetY = 1;
                }
                // frame goes 1, 2, 3 returning 0, and the fourth call reaches 4 and falls through
                // to finish.
                if (++this.frame < 4) {
                    return 0;
                }
                battle.animating = false;
                battle.offsetX = battle.offsetY = 0;
                this.frame = 0;
                this.actionState = 0;
                return 1;
            }
            case 2 -> {
                if (this.frame == 0) {
                    // HP is clamped at 0, so 10 damage against 6 HP leaves 0 rather than -4.
                    this.hp = Math.max(0, this.hp - this.pendingDamage);
                    PartyMember.showNumber(battle, this.pendingDamage, this.x + 8, this.y);
                }
                // Six calls in all: the first applies the damage and the sixth ends the hit.
                if (++this.frame < 6) {
                    return 0;
                }
                battle.showNumbers = false;
                this.frame = 0;
                this.actionState = 0;
                if (this.hp <= 0) {
                    this.alive = false;
                    battle.expGain += this.exp;
                    battle.goldGain += this.gold;
                    // The drop is stored at the enemy's position, so each position holds one drop
                    // and a template's -1 marks none.
                    battle.lootItems[this.slot] = this.rewardItem;
                }
                return 1;
            }
        }
        // Any other actionState leaves the enemy unchanged and reports the action as still
        // running.
        return 0;
    }

    /** 绘制敌人；受击时闪烁 */
    public void draw(Graphics g) {
        // During a hit, odd frames skip drawing, so the sprite blinks every other tick.
        if (!this.alive || (this.actionState == 2 && this.frame % 2 == 1)) {
            return;
        }
        try {
            if (image == null) {
                image = DrawUtil.loadImage("/image/enemy.png");
            }
            // kind selects a 32-pixel-wide column of enemy.png.
            DrawUtil.drawSprite(g, this.x, this.y, 32, 32, this.kind * 32, 0, image);
        } catch (Exception e) {
            System.out.println("绘制敌人失败" + e.toString());
        }
    }

    public void release() {
        image = null;
    }
}
