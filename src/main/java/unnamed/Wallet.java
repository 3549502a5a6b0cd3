/*
 * Holds the party's gold; Item.buy and Item.sell change it.
 */
package unnamed;

//钱包
public final class Wallet {
    public static int gold;
}
