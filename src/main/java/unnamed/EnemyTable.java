/*
 * Static enemy templates, each built with no game attached, so they carry data only and not battle
 * state.
 */
package unnamed;

//敌人模板
public final class EnemyTable {
    public static final Enemy[] templates = {
            template("妖鼠", 20, 9, 2, 3, 4, 8, 0, 6, 0, 0, 1),
            template("毒蛇", 28, 11, 3, 5, 6, 12, -1, 9, 1, 0, 1),
            template("山贼", 40, 13, 5, 4, 5, 30, 2, 15, 2, 0, 1),
            template("狐妖", 34, 10, 4, 8, 8, 20, -1, 12, 3, 6, 0),
            template("山大王", 120, 16, 6, 6, 6, 150, 4, 60, 2, 8, 0),
    };

    /**
     * Arguments follow the column order of the table above, with the byte fields narrowed from
     * int.
     */
    private static Enemy template(String name, int hp, int attack, int defense, int agility, int speed, int gold,
                                  int rewardItem, int exp, int kind, int magic, int available) {
        Enemy e = new Enemy(null);
        e.name = name;
        e.hp = hp;
        e.attack = attack;
        e.defense = defense;
        e.agility = agility;
        e.speed = speed;
        e.gold = gold;
        e.rewardItem = (byte) rewardItem;
        e.exp = exp;
        e.kind = (byte) kind;
        e.magic = magic;
        e.available = (byte) available;
        return e;
    }
}
