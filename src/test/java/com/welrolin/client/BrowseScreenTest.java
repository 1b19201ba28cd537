/*
 * Drives the browse tab through scripted host lines on the NeoForge loader, each test first
 * building a world of players, warehouse stacks, money and market orders. Ui.play runs the lines
 * in order and returns the printed chat and toasts plus one dump per "screen" step. Assertions
 * index those dumps in the order of the "screen" steps, so adding or removing a "screen" shifts
 * every later index. The sell and concat helpers assemble scripts, and cards pulls the server
 * orders' item icons out of a dump.
 */
package com.welrolin.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** G1 and G2 through the NeoForge start: the browse tab driven by the host's mouse and keys. */
class BrowseScreenTest {

    /** The lines that put one item of a warehouse slot on the market at a price. */
    private static String[] sell(String item, String price, String... options) {
        // The price field has no text of its own, so the click lands 70 px right and 2 px down of
        // the "Price each:" label. Extra options are clicked after the price is typed and before
        // Next and Confirm finish the form.
        List<String> lines = new java.util.ArrayList<>(List.of("@rclick " + item, "@click Sell Listing", "@click Price each: at 70,2", "type " + price));
        lines.addAll(List.of(options));
        lines.addAll(List.of("@click Next", "@click Confirm"));
        return lines.toArray(String[]::new);
    }

    /**
     * Flattens a mix of single lines and line arrays, such as the result of sell, into one script
     * in argument order. Any part that is neither a String nor a String[] fails the cast.
     */
    private static String[] concat(Object... parts) {
        List<String> lines = new java.util.ArrayList<>();
        for (Object part : parts) {
            lines.addAll(part instanceof String[] array ? List.of(array) : List.of((String) part));
        }
        return lines.toArray(String[]::new);
    }

    @Test
    void searchFindsItemsAndSellersAnonymousOnesOnlyForOperators(@TempDir Path dir) {
        // Ann1 lists with Public clicked, which turns the seller anonymous, and Bo1 lists openly.
        // A click 4,14 from the "Auction House" title hits the search field. The four and then
        // three key 259 presses match the letters of "ann1" and "bo1", emptying the field before
        // the next term. Op1 then repeats the "ann1" search and hovers the Diamond card.
        Ui.Run run = Ui.play("neoforge", dir.resolve("world"), concat(
                "join Ann1", "join Bo1", "join Op1 op",
                "wh Ann1 0 0 minecraft:diamond 10", "wh Bo1 0 0 minecraft:emerald 20",
                "money Ann1 gold 1000", "money Bo1 gold 1000",
                "/rpg_auctionhouse open", sell("minecraft:diamond", "50", "@click Public"),
                "client Bo1", "/rpg_auctionhouse open", sell("minecraft:emerald", "7"),
                "@click Auction House at 4,14", "type ann1", "screen",
                "key 259", "key 259", "key 259", "key 259", "type bo1", "screen",
                "key 259", "key 259", "key 259", "type diam", "screen",
                "client Op1", "/rpg_auctionhouse open", "@click Auction House at 4,14", "type ann1", "screen",
                "@hover Diamond", "screen"));
        // The broadcast that reaches another player leaves the anonymous seller's name out.
        assertTrue(run.out().contains("[chat Bo1] [AH] A seller is selling Diamond for 50 gold!"), run.out());
        List<String> d = run.dumps();
        assertFalse(d.get(0).contains("\"Diamond\""), "an anonymous seller is not searchable by a player");
        // A search for "bo1" matches a seller name, while "diam" below matches an item name.
        assertTrue(d.get(1).contains("\"Emerald\"") && !d.get(1).contains("\"Diamond\""), d.get(1));
        assertTrue(d.get(2).contains("\"Diamond\"") && !d.get(2).contains("\"Emerald\""), d.get(2));
        assertTrue(d.get(3).contains("\"Diamond\"") && !d.get(3).contains("\"Emerald\""), "an operator finds it");
        // The operator's tooltip shows the public label and the real seller together.
        assertTrue(d.get(4).contains("tooltip: Seller: Anonymous\ntooltip: Real seller: Ann1\n"), d.get(4));
    }

    @Test
    void categoryDropdownAndSortCycleRefetchAndBuyNowKeepsTheFilter(@TempDir Path dir) {
        // The prices 5 and 70 differ, so the price sort has a clear order. The quantity field
        // first shows 10, the whole stack, and key 269 followed by two key 259 presses empties it
        // before 3 is typed.
        Ui.Run run = Ui.play("neoforge", dir.resolve("world"), concat(
                "join Op2 op", "join Ann2", "join Bo2",
                "/rpg_auctionhouse admin category create Gems",
                "/rpg_auctionhouse admin category assign minecraft:diamond Gems",
                "wh Ann2 0 0 minecraft:diamond 10", "wh Bo2 0 0 minecraft:emerald 20",
                "money Ann2 gold 1000", "money Bo2 gold 1000", "money Op2 gold 1000",
                "client Ann2", "/rpg_auctionhouse open", sell("minecraft:diamond", "5"),
                "client Bo2", "/rpg_auctionhouse open", sell("minecraft:emerald", "70"),
                "client Op2", "/rpg_auctionhouse open", "screen",
                "@click Sort: Recent", "screen",
                "@click Category: All", "screen", "@click Gems", "screen",
                "@click Diamond", "@click Buy Now", "@click 10", "key 269", "key 259", "key 259", "type 3", "screen",
                "@click Buy Now", "screen"));
        List<String> d = run.dumps();
        assertTrue(d.get(0).indexOf("\"Emerald\"") < d.get(0).indexOf("\"Diamond\""), "newest first");
        assertTrue(d.get(1).contains("\"Sort: Price\"") && d.get(1).indexOf("\"Diamond\"") < d.get(1).indexOf("\"Emerald\""), d.get(1));
        assertTrue(d.get(2).contains("\"Gems\"") && d.get(2).contains("\"Uncategorized\""), d.get(2));
        assertTrue(d.get(3).contains("\"Category: Gems\"") && !d.get(3).contains("\"Emerald\""), d.get(3));
        // The total is quantity times unit price: 3 × 5 = 15 gold.
        assertTrue(d.get(4).contains("\"3\"") && d.get(4).contains("\"Total: 15 gold\""), d.get(4));
        assertTrue(run.out().contains("[chat Op2] Buy order placed: 3 x Diamond at 5 gold each."), run.out());
        // The fill leaves 10 − 3 = 7 diamonds on offer, which the last dump checks.
        assertTrue(run.out().contains("[toast Op2] §aBuy Order Filled: Diamond x3"), run.out());
        // The refresh after the trade keeps the chosen category.
        assertTrue(d.get(5).contains("\"Avail: 7\"") && !d.get(5).contains("\"Emerald\""), d.get(5));
    }

    @Test
    void scrollingMovesTheGridByRows(@TempDir Path dir) {
        // Ten infinite server sell orders at 5 gold, one per item, fill more than one screen of
        // cards. Every card carries the same "Avail: ∞" label, so the wheel events aim at the
        // first of them.
        List<String> lines = new java.util.ArrayList<>(List.of("join Op3 op"));
        for (String item : List.of("apple", "bread", "paper", "coal", "diamond", "emerald", "redstone", "gold_ingot", "iron_ingot", "stick")) {
            lines.add("console rpg_auctionhouse admin server-auction sell infinite minecraft:" + item + " 5 gold");
        }
        lines.addAll(List.of("/rpg_auctionhouse open", "screen", "@scrolldown Avail: ∞", "screen", "@scrollup Avail: ∞", "screen"));
        List<String> d = Ui.play("neoforge", dir.resolve("world"), lines.toArray(String[]::new)).dumps();
        List<String> before = cards(d.get(0));
        List<String> after = cards(d.get(1));
        // Eight cards are drawn at once: four rows of two.
        assertEquals(8, before.size());
        // Ten orders in two columns: one row further down shows the last two instead of the first two.
        assertEquals(before.subList(2, 8), after.subList(0, 6));
        assertFalse(after.contains(before.get(0)) || after.contains(before.get(1)));
        // Scrolling back up one row restores exactly the first view.
        assertEquals(before, cards(d.get(2)));
    }

    @Test
    void serverSellOrderIsBoughtFromTheBrowseListOfTheBlock(@TempDir Path dir) {
        // Op4 stands at the origin facing north to place the block by command. Cy4 stands two
        // blocks away and opens the browse tab by using the block at 0 64 0 rather than by
        // command. The quantity 1 is then replaced by 4, as in the other buy forms.
        Ui.Run run = Ui.play("neoforge", dir.resolve("world"),
                "join Op4 op", "join Cy4", "money Cy4 gold 100",
                "console rpg_auctionhouse admin server-auction sell infinite minecraft:apple 5 gold",
                "at Op4 0 64 0 north", "/rpg_auctionhouse admin create-auction-house",
                "client Cy4", "at Cy4 0 64 2 north", "use Cy4 0 64 0",
                "@click Apple", "@click Buy Now", "@click 1", "key 269", "key 259", "type 4", "screen", "@click Buy Now");
        // An endless order stays at "Avail: ∞" after the buy, and the total is 4 × 5 = 20 gold.
        assertTrue(run.last().contains("\"Avail: ∞\"") && run.last().contains("\"Total: 20 gold\""), run.last());
        assertTrue(run.out().contains("[chat Cy4] Buy order placed: 4 x Apple at 5 gold each."), run.out());
        assertTrue(run.out().contains("[toast Cy4] §aBuy Order Filled: Apple x4 from the server"), run.out());
    }

    /** The item icons of the browse cards (the server orders' endless stacks), in drawing order. */
    private static List<String> cards(String dump) {
        List<String> items = new java.util.ArrayList<>();
        // Only icons with the x9999 count match. The matches come in the dump's order, so two
        // dumps of the same view give equal lists.
        Matcher m = Pattern.compile("item \\d+ \\d+ (\\S+) x9999").matcher(dump);
        while (m.find()) {
            items.add(m.group(1));
        }
        return items;
    }
}
