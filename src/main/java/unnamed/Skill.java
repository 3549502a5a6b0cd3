/*
 * Holds one skill's data, with id and target narrowed to bytes.
 */
package unnamed;

//技能
public final class Skill {
    public byte id;
    public String name;
    /**
     * PartyMember subtracts this from the user's MP on the first frame of the skill's blow.
     */
    public int mpCost;
    public int power;
    public byte target;        // 0 敌人
    public String description;

    public Skill(int id, String name, int mpCost, int power, int target, String description) {
        this.id = (byte) id;
        this.name = name;
        this.mpCost = mpCost;
        this.power = power;
        this.target = (byte) target;
        this.description = description;
    }
}
