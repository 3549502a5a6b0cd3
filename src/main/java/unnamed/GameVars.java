package unnamed;

//新游戏变量
public final class GameVars {
    public static byte[] partyOrder = {0, 1, 2};
    public static byte partySize = 3;

    /** Sets the variables a new game starts with. */
    public static void refresh() {
        partyOrder = new byte[]{0, 1, 2};
        partySize = 3;
        PartyData.storyFlags = new byte[32];
        PartyData.worldFlags = new byte[8];
        PartyData.worldFlags[0] = 1;
        PartyData.npcFlags = new byte[32];
        PartyData.npcFlags[5] = 1;                    // 旅人起初不在
    }
}
