/*
 * Lists items and fills orders through the sell and buy-order forms on the Forge loader, opening
 * the screen both from the auction house block and by command. Each test fills a form, checks its
 * preview in a "screen" dump, confirms it, and then checks the chat, the toasts and the slot or
 * card that changed. Form options are toggles clicked by their current label, so each click must
 * name the label shown at that moment.
 */
package com.welrolin.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** G3 to G5 through the Forge start (its screen comes from MenuScreens in the client setup). */
class SellScreenTest {

    @Test
    void sellFromAWarehouseSlotOfTheBlockWithEveryOption(@TempDir Path dir) {
        // Each option click names its current label and moves it on: gold to silver, 24 hours to
        // 72 hours, Public to Anonymous, Auto Refill off to on. The "#2" in the last hover picks
        // the second icon of a ten-diamond stack, whose tooltip names the listing.
        Ui.Run run = Ui.play("forge", dir.resolve("world"),
                "join Op1 op", "join Dee1", "wh Dee1 0 0 minecraft:diamond 10",
                "money Dee1 gold 1000", "money Dee1 silver 1000",
                "at Op1 0 64 0 north", "/rpg_auctionhouse admin create-auction-house",
                "client Dee1", "at Dee1 0 64 2 south", "use Dee1 0 64 0", "@hover SILVER", "screen",
                "@rclick minecraft:diamond", "@click Sell Listing",
                "@click Price each: at 70,2", "type 40",
                "@click gold", "@click silver", "@click 24 hours", "@click Public", "@click Auto Refill: OFF", "screen",
                "@click Next", "screen", "@click Confirm", "@hover minecraft:diamond x10#2", "screen");
        // The first dump is the currency tooltip, so the rest are renumbered from zero to follow
        // the form's steps.
        List<String> d = run.dumps().subList(1, run.dumps().size());
        // The currency tab tells the balance where it is kept.
        assertTrue(run.dumps().get(0).contains("tooltip: Currency: SILVER\ntooltip: Warehouse: "), run.dumps().get(0));
        assertTrue(d.get(0).contains("\"silver\"") && d.get(0).contains("\"72 hours\"") && d.get(0).contains("\"Anonymous\"")
                && d.get(0).contains("\"Auto Refill: ON\""), d.get(0));
        // The confirm step shows the price in the chosen currency, together with the fee.
        assertTrue(d.get(1).contains("\"Price each: 40 silver\"") && d.get(1).contains("\"Listing fee: 72 silver\""), d.get(1));
        assertTrue(run.out().contains("[chat Dee1] Listed Diamond for 40 silver each."), run.out());
        // Another player hears of the listing without the seller's name.
        assertTrue(run.out().contains("[chat Op1] [AH] A seller is selling Diamond for 40 silver!"), run.out());
        // The slot is now locked, and its tooltip names the listing.
        assertTrue(d.get(2).contains("\"🔒\"") && d.get(2).contains("tooltip: Listed on the auction house (PS"), d.get(2));
    }

    @Test
    void sellFromAnInventorySlotWithinThePriceBand(@TempDir Path dir) {
        // One apple is bought from the server order at 10 gold first, so the apple average is 10
        // and the band is 5 to 15. The six apples come from Eve2's inventory through give, not
        // from the warehouse. Next is then pressed with an empty price, with 0, with 20 and with
        // 15, and the field is cleared between tries.
        Ui.Run run = Ui.play("forge", dir.resolve("world"),
                "join Eve2", "money Eve2 gold 100", "give Eve2 minecraft:apple 6",
                "console rpg_auctionhouse admin server-auction sell infinite minecraft:apple 10 gold",
                "/rpg_auctionhouse open", "@click Apple", "@click Buy Now", "@click Buy Now",
                "@hover minecraft:apple x6", "screen",
                "@rclick minecraft:apple x6", "@click Sell Listing", "@click Next", "screen",
                "@click Price each: at 70,2", "type 0", "@click Next", "screen",
                "@click Price each: at 70,2", "key 269", "key 259", "type 20", "@click Next", "screen",
                "@click Price each: at 70,2", "key 269", "key 259", "key 259", "type 15", "@click Next", "@click Confirm", "screen");
        List<String> d = run.dumps();
        assertTrue(d.get(0).contains("tooltip: Avg. price: 10.0 gold"), d.get(0));
        // An empty or zero price keeps the form open without a word.
        assertTrue(d.get(1).contains("\"List Item on Market\"") && d.get(1).contains("\"Average: 10.0 (allowed 5 - 15)\""), d.get(1));
        assertTrue(d.get(2).contains("\"List Item on Market\"") && d.get(2).contains("\"0\""), d.get(2));
        // Price 20 lies above 15, so it is refused with the chat message checked below.
        assertTrue(d.get(3).contains("\"List Item on Market\""), d.get(3));
        assertTrue(run.out().contains("[chat Eve2] §cPrice must be between 5 and 15 (gold) for +/- 50% of the average going price (10.0)."), run.out());
        assertTrue(run.out().contains("[chat Eve2] Listed Apple for 15 gold each."), run.out());
        // The stack left the inventory for a locked warehouse slot and is on offer.
        assertTrue(d.get(4).contains("\"Avail: 6\"") && d.get(4).contains("\"🔒\""), d.get(4));
        // Confirming the listing also closes its form.
        assertFalse(d.get(4).contains("\"List Item on Market\""), d.get(4));
    }

    @Test
    void buyOrderFormThenFulfilledFromAMatchingSlot(@TempDir Path dir) {
        // Fay3 holds only 10 gold but 500 silver, and the order is switched to silver before Next.
        // Right-clicking her single emerald opens the buy-order form for that item, and Gus3's
        // seven emeralds fill it. The quantity 1 becomes 5, and the price field, 58 px right of
        // its label here, gets 12.
        Ui.Run run = Ui.play("forge", dir.resolve("world"),
                "join Fay3", "join Gus3", "money Fay3 gold 10", "money Fay3 silver 500",
                "wh Fay3 0 3 minecraft:emerald 1", "wh Gus3 0 5 minecraft:emerald 7",
                "/rpg_auctionhouse open", "@rclick minecraft:emerald", "@click Buy Order",
                "@click 1", "key 269", "key 259", "type 5", "@click Price each: at 58,2", "type 12",
                "@click gold", "@click silver", "@click Next", "screen", "@click Place Order",
                "client Gus3", "/rpg_auctionhouse open", "@click Emerald", "@click Fulfill Order", "screen",
                "@click 5", "key 269", "key 259", "type 3", "screen", "@click Fulfill");
        List<String> d = run.dumps();
        // The amount held is quantity times price: 5 × 12 = 60 silver.
        assertTrue(d.get(0).contains("\"5 x at 12 silver each\"") && d.get(0).contains("\"Total held: 60 silver\""), d.get(0));
        assertTrue(run.out().contains("[chat Fay3] Buy order placed: 5 x Emerald at 12 silver each."), run.out());
        // The matching slot holds 7, the order wants 5: the quantity starts at 5.
        assertTrue(d.get(1).contains("\"/ 5\"") && d.get(1).contains("\"You earn: 60 silver\""), d.get(1));
        // Three of the five pay 3 × 12 = 36 silver.
        assertTrue(d.get(2).contains("\"You earn: 36 silver\""), d.get(2));
        assertTrue(run.out().contains("[chat Gus3] Sold 3 x Emerald to the buyer."), run.out());
        assertTrue(run.out().contains("[toast Gus3] Listing Sold: Emerald x3 sold"), run.out());
    }
}
