/*
 * Holds one party member's base stats, the ids of the items worn in four slots and the learned
 * skills, and derives combat values from them. refresh first sets attack, defense, magic and
 * magicDefense from the base stats, then adds each worn item's value and caches the slot names.
 * worn resolves a slot id through the game's item tables. recalcDerived adds onto what
 * recalcAttributes set, so it only gives correct totals right after it, as refresh calls them.
 */
package unnamed;

/** A party member's stats, equipment and skills. */
public final class BattleStats {
    /**
     * Supplies the weapon, armor and accessory tables that worn indexes into.
     */
    private final GameState game;

    public String name, jobName;
    public byte jobId;
    public byte level = 1;
    public int hp, maxHp, mp, maxMp, exp, nextExp;
    public int strength, intellect, wisdom, speed;
    public int attack, defense, magic, magicDefense;
    public byte canUseItem = 1;
    /**
     * Each slot holds an index into a game table (weapons for slot 0, armors for slots 1 and 2,
     * accessories for slot 3); -1 means nothing is worn.
     */
    public byte weaponSlot = -1, armorSlot = -1, shoeSlot = -1, accessorySlot = -1;
    public String weaponName, armorName, shoesName, accessoryName;
    public byte[] skillIds;    // 按学会的顺序
    public byte skillCount;    // 已学会的技能数

    public BattleStats(GameState game) {
        this.game = game;
    }

    /** 由基础属性算出攻防 */
    public void recalcAttributes() {
        this.attack = this.strength;
        // Integer halving, so speed 7 gives defense 3 and speed 8 gives 4.
        this.defense = this.speed / 2;
        this.magic = this.intellect;
        this.magicDefense = this.wisdom / 2;
    }

    /** Adds what the member wears and names the slots. */
    public void recalcDerived() {
        String[] names = new String[4];
        // Slot 0 adds to attack and every other slot adds to defense; for example strength 12 with
        // a weapon of value 5 gives attack 17.
        for (int slot = 0; slot < 4; slot++) {
            Item item = this.worn(slot);
            names[slot] = item == null ? "没有" : item.name;
            if (item != null && slot == 0) {
                // The values are added, not assigned, so a second call without recalcAttributes
                // first counts the equipment twice.
                this.attack += item.value;
            } else if (item != null) {
                this.defense += item.value;
            }
        }
        this.weaponName = names[0];
        this.armorName = names[1];
        this.shoesName = names[2];
        this.accessoryName = names[3];
    }

    public void refresh() {
        this.recalcAttributes();
        this.recalcDerived();
    }

    /** 睡眠：恢复全部生命与法力 */
    public void recover() {
        this.hp = this.maxHp;
        this.mp = this.maxMp;
    }

    /** The item in slot 0-3, or null when the slot is empty. */
    public Item worn(int slot) {
        int id = slot == 0 ? this.weaponSlot : slot == 1 ? this.armorSlot : slot == 2 ? this.shoeSlot : this.accessorySlot;
        if (id < 0) {
            return null;
        }
        // Slots 1 and 2 both read the armors table, so shoes are armor entries.
        return slot == 0 ? this.game.weapons[id] : slot == 3 ? this.game.accessories[id] : this.game.armors[id];
    }

    /** Puts item id (-1 for none) in slot 0-3. */
    public void wear(int slot, int id) {
        switch (slot) {
            // The id is narrowed to a byte, so -1 stays -1 and any id above 127 wraps to a
            // negative value that worn then treats as empty.
            case 0 -> this.weaponSlot = (byte) id;
            case 1 -> this.armorSlot = (byte) id;
            case 2 -> this.shoeSlot = (byte) id;
            default -> this.accessorySlot = (byte) id;
        }
    }
}
