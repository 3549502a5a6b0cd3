package unnamed;

/**
 * Integrity seal: the values the classes' keys pair with. Entries 0-7 pair with
 * BattleScene.checkSeed0..7, 14-17 with DialogPlayer.stateKeyA..D and 18-19 with
 * CharacterMenu.sealKeyA/B; 8-13 pair with nothing here.
 */
public final class GuardTable {
    public static final int[] checks = {
            49958, 62683, 54730, 51198, 33881, 30809, 37578, 23252,
            0, 0, 0, 0, 0, 0,
            52456, 5666, 59893, 17932,
            0xc0c2, 0xa083
    };
    public static final int[] values = checks;
}
