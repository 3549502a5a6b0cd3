/*
 * Drives the shop through the shopkeeper's talk. shop walks the choice prompts by row number until
 * the buy, sell and cancel menu shows. The tests then buy, sell, scroll and leave, reading prices,
 * counts and gold off the screen string. buyAndSellRules calls Item.buy and sell directly.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShopTest extends Play {

    /** Talks to the shopkeeper and takes the choice rows given, up to the shop menu. */
    static void shop(int... rows) {
        field(1, 6, 3, 0);
        press(OK);
        for (int row : rows) {
            // Waits for the pointer on the first choice row, then moves down row times and
            // confirms.
            readUntil("^8,110|");
            for (int i = 0; i < row; i++) {
                press(DOWN);
            }
            press(OK);
        }
        see("购买<64|");
    }

    @Test
    public void theShopkeeperOpensTheShopMenu() {
        shop(0, 0);
        assertTrue(screen().contains("贩卖<64|取消<64|^36,54|"));
        press(DOWN);
        assertTrue(screen().contains("^36,74|"));
        press(-6, DOWN);
        assertTrue(screen().contains("^36,54|"));
        // Menu rows are 20 pixels apart, at 54, 74 and 94, and UP from the first wraps to the
        // last.
        press(UP);
        assertTrue(screen().contains("^36,94|"));
    }

    @Test
    public void buyingAddsOneForItsPriceOrSaysWhyNot() {
        shop(0, 0);
        press(OK);
        see("铁剑<5|60<60|1<100|");
        assertTrue(screen().contains("300<55|"));
        press(OK);
        assertTrue(screen().contains("铁剑<5|60<60|2<100|") && screen().contains("240<55|"));
        // The next weapon costs 150, so 240 - 150 = 90 gold is left, and a second buy at 90 is
        // refused.
        press(DOWN, OK, OK);
        see("金钱不足");
        assertEquals(90, Wallet.gold);
        assertEquals(1, game.weapons[1].count);
        press(UP);
        assertFalse(screen().contains("金钱不足"));
        assertTrue("the key only closed the message", screen().contains("^-4,49|"));
        game.weapons[2].count = Item.MAX_COUNT;
        press(DOWN, OK);
        see("数目已满");
        assertEquals(90, Wallet.gold);
        press(OK);
        assertFalse(screen().contains("数目已满"));
    }

    @Test
    public void aListOfMoreThanFourScrollsAndWraps() {
        shop(0, 1, 0);
        press(OK);
        see("布衣<5|");
        assertFalse(screen().contains("皮靴"));
        press(DOWN, DOWN, DOWN, DOWN);
        assertTrue(screen().contains("皮靴<5|") && !screen().contains("布衣<5|"));
        press(DOWN);
        // Only four rows show, with the pointer at y 29 to 89. Reaching the fifth scrolls the
        // first off, and DOWN from the fifth wraps to the top.
        assertTrue(screen().contains("布衣<5|") && screen().contains("^-4,29|"));
        assertFalse(screen().contains("皮靴"));
        press(UP);
        assertTrue(screen().contains("皮靴<5|") && screen().contains("^-4,89|"));
        for (Item armor : game.armors) {
            armor.count = 1;
        }
        press(BACK, DOWN, OK, DOWN, DOWN, DOWN, DOWN, OK);
        assertEquals(0, game.armors[4].count);
        // Selling the last armor drops its row, so the pointer at 89 now sits on armors[3], which
        // the next OK sells.
        assertTrue("the highlight stays on what a sale takes", screen().contains("防御+1<5|^-4,89|"));
        press(OK);
        assertEquals(0, game.armors[3].count);
        assertEquals(1, game.armors[2].count);
    }

    @Test
    public void sellingPaysHalfAndASoldOutEntryLeavesTheList() {
        shop(1, 0);
        game.consumables[1].count = 1;
        press(DOWN, OK);
        see("面包<5|5<60|2<100|清水<5|7<60|1<100|");
        press(OK);
        // Bread sells for 5, so 300 becomes 305, and the water below sells for 7, giving 312.
        assertEquals(305, Wallet.gold);
        assertEquals(1, game.consumables[0].count);
        press(DOWN, OK);
        assertEquals(312, Wallet.gold);
        assertFalse(screen().contains("清水"));
        assertTrue("the cursor stays on the list", screen().contains("^-4,29|") && screen().contains("恢复生命20<5|"));
        press(OK, OK, UP, OK);
        assertEquals("an empty list sells nothing", 317, Wallet.gold);
        assertEquals(0, game.consumables[0].count);
        assertTrue(screen().contains("^-4,29|"));
    }

    @Test
    public void backReturnsToTheMenuAndLeavingLetsTheScriptGoOn() {
        shop(1, 1);
        // BACK from a list returns to the shop menu, and BACK there ends the shop so the script
        // reaches its farewell.
        press(OK);
        see("药草<5|");
        press(BACK);
        see("购买<64|");
        press(BACK);
        readUntil("欢迎再来");
        readToEnd();
        press(OK);
        readUntil("^8,110|");
        press(OK);
        readUntil("^8,110|");
        press(OK);
        see("购买<64|");
        press(UP, OK);
        readUntil("欢迎再来");
    }

    @Test
    public void buyAndSellRules() {
        // The item costs 20. Against 19 gold, buy returns 0. Exactly 20 gold buys one, returns 2
        // and leaves 0 gold. At MAX_COUNT, buy returns 1 and charges nothing.
        Item item = new Item(0, "药草", "", 20, 5, 30, -1, 0);
        Wallet.gold = 19;
        assertEquals("short of gold", 0, item.buy());
        Wallet.gold = 20;
        assertEquals(2, item.buy());
        assertEquals(0, Wallet.gold);
        assertEquals(1, item.count);
        Wallet.gold = 100;
        item.count = Item.MAX_COUNT;
        assertEquals("at the maximum", 1, item.buy());
        assertEquals(100, Wallet.gold);
        item.count = 1;
        item.price = 15;
        // Half of 15 rounds down, so 100 + 7 = 107.
        item.sell();
        assertEquals("the last one, for half the price", 0, item.count);
        assertEquals(107, Wallet.gold);
    }
}
