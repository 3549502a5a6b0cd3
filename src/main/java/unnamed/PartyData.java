package unnamed;

//队伍与剧情数据
public final class PartyData {
    public static byte[] storyFlags = new byte[32];   // 剧情变量，对话的 if 与 Switch 使用
    public static byte[] worldFlags = new byte[8];    // 世界地图区域是否开放
    public static byte[] npcFlags = new byte[32];     // NPC 显示标志，0 显示
    public static byte[] ids;                         // 参战成员
    public static byte size;

    public static int[] expTable = new int[100];      // 升到下一级所需经验，按等级
    public static byte[] growthA = {4};               // 成员 0、1、2 升级时的成长
    public static byte[] growthB = {3};
    public static byte[] growthC = {5};
    public static byte[] learnable = new byte[100];   // 非 0 的等级学会下一个技能

    static {
        for (int i = 0; i < expTable.length; i++) {
            expTable[i] = i * i * 20;
        }
        learnable[3] = 1;
        learnable[5] = 1;
    }
}
