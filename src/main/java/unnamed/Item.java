package unnamed;

/**
 * An entry of an item table. type: 0 weapon, 1 armor, 2 shoes, 3 accessory (the equipment slot it
 * goes in), 4 important, 5 restores HP, 6 restores MP.
 */
public final class Item {
    public static final int MAX_COUNT = 99;

    public byte id;            // 在所属道具表中的下标
    public String name;
    public String description;
    public int price;
    public int count;          // 拥有的数目
    public byte type;
    public int value;          // 装备加的攻击或防御，或恢复的数值
    public byte job;           // 可装备的职业，-1 不限

    public Item(int id, String name, String description, int price, int type, int value, int job, int count) {
        this.id = (byte) id;
        this.name = name;
        this.description = description;
        this.price = price;
        this.type = (byte) type;
        this.value = value;
        this.job = (byte) job;
        this.count = count;
    }

    /** 0 when the gold is short, 1 when the count is at its maximum, else buys one and returns 2. */
    public int buy() {
        if (Wallet.gold < this.price) {
            return 0;
        }
        if (this.count >= MAX_COUNT) {
            return 1;
        }
        Wallet.gold -= this.price;
        this.count++;
        return 2;
    }

    /** 以半价卖出一个 */
    public void sell() {
        this.count--;
        Wallet.gold += this.price / 2;
    }

    /** Equipment goes on in its slot, taking off what was there; anything else restores and is used up. */
    public void use(BattleStats member) {
        if (this.type == 4) {
            return;
        }
        if (this.type < 4) {
            Item worn = member.worn(this.type);
            if (worn != null) {
                worn.unequip(member, this.type);
            }
            member.wear(this.type, this.id);
        } else {
            this.restore(member);
        }
        this.count--;
    }

    /** Takes this item off the member's slot and back into the bag. */
    public void unequip(BattleStats member, int slot) {
        member.wear(slot, -1);
        this.count++;
    }

    /** 恢复生命或法力，不超过上限 */
    public void restore(BattleStats member) {
        if (this.type == 5) {
            member.hp = Math.min(member.maxHp, member.hp + this.value);
        } else if (this.type == 6) {
            member.mp = Math.min(member.maxMp, member.mp + this.value);
        }
    }
}
