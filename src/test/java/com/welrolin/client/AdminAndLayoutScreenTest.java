/*
 * Runs whole sessions of joins, commands, clicks, hovers and screen dumps against the Forge start,
 * then checks the dumped screens and the printed chat lines. The tests cover the admin sub-tabs,
 * server orders, moderation, categories, logs and the saved warehouse layout. Each test gets its
 * own temporary world directory, so state never carries over between tests.
 */
package com.welrolin.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** G9 and G10 (with the layout buttons' tooltips) through the Forge start. */
class AdminAndLayoutScreenTest {

    /**
     * The same two clicks are made by a plain player and then by an operator, so the difference
     * between the two dumps shows which sub-tabs only operators get.
     */
    @Test
    void adminSubTabsAreForOperatorsOnly(@TempDir Path dir) {
        // The console creates two server orders before anyone opens the house, so the operator's
        // Shop view has rows with price and remove buttons.
        Ui.Run run = Ui.play("forge", dir.resolve("world"),
                "join Max1", "join Op1 op",
                "console rpg_auctionhouse admin server-auction sell infinite minecraft:apple 5 gold",
                "console rpg_auctionhouse admin server-auction buy infinite minecraft:emerald 2 gold",
                "/rpg_auctionhouse open", "@click Admin", "screen",
                "client Op1", "/rpg_auctionhouse open", "@click Admin", "screen");
        String player = run.dumps().get(0);
        String op = run.dumps().get(1);
        assertTrue(player.contains("\"Buy Now\"") && player.contains("\"Fulfill Order\""), player);
        // Each of the four sub-tab labels must be absent for the player and present for the
        // operator. The quotes around the label stop a match on longer text.
        for (String subTab : List.of("Shop", "Moderate", "Categories", "Logs")) {
            assertFalse(player.contains("\"" + subTab + "\""), player);
            assertTrue(op.contains("\"" + subTab + "\""), op);
        }
        assertTrue(op.contains("\"$\"") && op.contains("\"X\"") && op.contains("\"+ New Server Order\""), op);
    }

    @Test
    void serverOrdersAreCreatedAndRemovedInTheServerEconomyHouse(@TempDir Path dir) {
        // The order form is confirmed twice. The first time uses its prefilled item with silver
        // chosen and the type toggled. The second time the item comes from right-clicking a
        // warehouse stack, and the currency is back at gold.
        Ui.Run run = Ui.play("forge", dir.resolve("world"),
                "join Op2 op", "give Op2 minecraft:apple 3", "/rpg_auctionhouse admin category create Gems",
                "/rpg_auctionhouse admin server-auction edit", "@click Admin", "@click Categories", "screen", "@click Shop",
                "@click + New Server Order", "screen", "@click gold v", "@click silver", "@click Type: SELL", "@click Confirm",
                "@rclick minecraft:apple x3", "screen", "@click Confirm", "screen", "@click X", "screen");
        List<String> d = run.dumps();
        // The house's client copy gets the categories when it opens.
        assertTrue(d.get(0).contains("\"Gems (Custom)\""), d.get(0));
        // This dump is the untouched new-order form, so the diamond id and 100 are its defaults.
        assertTrue(d.get(1).contains("\"minecraft:diamond\"") && d.get(1).contains("\"100\""), d.get(1));
        assertTrue(run.out().contains("[chat Op2] Created server BUY order for minecraft:diamond at 100 silver."), run.out());
        assertTrue(d.get(2).contains("\"minecraft:apple\""), "a right-clicked slot fills in its item");
        assertTrue(run.out().contains("[chat Op2] Created server BUY order for minecraft:apple at 100 gold."), run.out());
        assertEquals(2, d.get(3).split("\"X\"").length - 1, d.get(3));
        assertTrue(run.out().contains("[chat Op2] Removed the server order for minecraft:"), run.out());
        assertEquals(1, d.get(4).split("\"X\"").length - 1, d.get(4));
    }

    @Test
    void moderationSetsThePriceCompletesAndCancels(@TempDir Path dir) {
        // Two listings, at 50 and 7 each, give the moderation view two rows. The operator then
        // edits the first one's price, completes one entry and cancels another.
        Ui.Run run = Ui.play("forge", dir.resolve("world"),
                "join Op3 op", "join Ann3", "money Ann3 gold 1000", "wh Ann3 0 0 minecraft:diamond 10", "wh Ann3 0 1 minecraft:emerald 10",
                "client Ann3", "/rpg_auctionhouse open",
                "@rclick minecraft:diamond", "@click Sell Listing", "@click Price each: at 70,2", "type 50", "@click Next", "@click Confirm",
                "@rclick minecraft:emerald", "@click Sell Listing", "@click Price each: at 70,2", "type 7", "@click Next", "@click Confirm",
                "client Op3", "/rpg_auctionhouse open", "@click Admin", "@click Moderate", "@click $", "screen",
                "key 269", "key 259", "type 40", "@click Set Price", "@click ✓", "@click X", "screen");
        assertTrue(run.dumps().get(0).contains("\"Moderate Entry\"") && run.dumps().get(0).contains("\"7\""), run.dumps().get(0));
        String out = run.out();
        // The listing ids are matched as PS followed by word characters, so the test does not
        // depend on the generated id.
        assertTrue(out.matches("(?s).*\\[chat Op3] Changed the price of PS\\w+ to 40\\..*"), out);
        assertTrue(out.matches("(?s).*\\[chat Op3] Completed PS\\w+\\..*"), out);
        assertTrue(out.matches("(?s).*\\[chat Op3] Cancelled PS\\w+\\..*"), out);
        // No "$" left on the last screen means no entry remains to moderate after the complete and
        // the cancel.
        assertFalse(run.last().contains("\"$\""), run.last());
    }

    @Test
    void categoriesAndLogsWithTheirUtilities(@TempDir Path dir) {
        // The category is created, given an item and deleted in one run, so its absence from the
        // first dump shows the delete took effect on screen too.
        Ui.Run run = Ui.play("forge", dir.resolve("world"),
                "join Op4 op", "join Bea4", "/rpg_auctionhouse open", "@click Admin", "@click Categories",
                "@click + New Category", "type Gems", "@click Confirm", "@click Gems (Custom)", "@click Assign Item",
                "type minecraft:diamond", "@click Confirm", "@click X", "screen",
                "@click Logs", "@hover Logs at 0,20", "screen",
                "@click Backup DB", "@click Run Expiry Check", "@click Maintenance Warning");
        String out = run.out();
        assertTrue(out.contains("[chat Op4] Created category Gems."), out);
        assertTrue(out.contains("[chat Op4] Assigned minecraft:diamond to category Gems."), out);
        assertTrue(out.contains("[chat Op4] Deleted category Gems."), out);
        assertFalse(run.dumps().get(0).contains("Gems"), run.dumps().get(0));
        // A log tooltip must start with a bracketed stamp made only of digits, dashes, spaces and
        // colons, then "Admin" and the operator's name.
        assertTrue(run.dumps().get(1).matches("(?s).*\ntooltip: \\[[-0-9 :]+] Admin Op4: \\w.*"), run.dumps().get(1));
        assertTrue(out.contains("[chat Op4] Database backup created ("), out);
        assertTrue(out.contains("[chat Op4] Checked for expired listings and auctions."), out);
        // The maintenance warning has to reach the second, non-operator player's chat, not just
        // the operator's.
        assertTrue(out.contains("[chat Bea4] [AH] Server maintenance in 5 minutes!"), out);
    }

    @Test
    void layoutIsCycledScrolledSavedAndReadBack(@TempDir Path dir) throws IOException {
        // Items sit in warehouse column 0 and column 8 of tab 1, and in column 8 of tab 2, so
        // hiding and scrolling columns can be seen by which ids appear.
        Ui.Run run = Ui.play("forge", dir.resolve("world"),
                "join Ned5", "wh Ned5 0 0 minecraft:diamond 1", "wh Ned5 0 8 minecraft:emerald 2", "wh Ned5 1 8 minecraft:apple 3",
                "/rpg_auctionhouse open", "@hover «", "screen", "@click «", "@hover >#2", "screen",
                "@scrolldown minecraft:diamond", "@click >#2", "@click >#2", "@click >#2", "screen",
                "@click >", "@click Tab 2", "screen", "@hover A:3c", "screen", "@click A:3c",
                "/rpg_auctionhouse open", "screen");
        List<String> d = run.dumps();
        assertTrue(d.get(0).contains("tooltip: Show only 5 warehouse columns"), d.get(0));
        // Five of nine columns are shown; the column arrows scroll them to the last one.
        assertTrue(d.get(1).contains("tooltip: Scroll the warehouse columns") && d.get(1).contains("\"Warehouse\"")
                && d.get(1).contains("minecraft:diamond") && !d.get(1).contains("minecraft:emerald"), d.get(1));
        // With five of nine columns visible, the last offset is 4. Column 8 then shows at position
        // 8 - 4 = 4, which is below 5, while column 0 falls at -4 and is hidden.
        assertTrue(d.get(2).contains("minecraft:emerald") && !d.get(2).contains("minecraft:diamond"), d.get(2));
        // One tab fits now: the strip scrolls to the second, which shows that warehouse tab.
        assertTrue(d.get(3).contains("\"Tab 2\"") && !d.get(3).contains("\"Tab 1\"") && d.get(3).contains("minecraft:apple x3"), d.get(3));
        assertTrue(d.get(4).contains("tooltip: Auction columns: automatic (3)"), d.get(4));
        // Reopened: the compact warehouse and the 2 auction columns were read back.
        assertTrue(d.get(5).contains("\"Warehouse\"") && d.get(5).contains("\"2c\""), d.get(5));
        Properties saved = new Properties();
        // Properties files are read as ISO-8859-1, the encoding Properties.store writes.
        try (Reader in = Files.newBufferedReader(dir.resolve("config/welrolin_layout.properties"), StandardCharsets.ISO_8859_1)) {
            saved.load(in);
        }
        // The keys are per player, built from the offline-mode UUID of the name.
        String key = UUID.nameUUIDFromBytes("OfflinePlayer:Ned5".getBytes(StandardCharsets.UTF_8)).toString();
        assertEquals(List.of("1", "2"), List.of(saved.getProperty(key + ".mode"), saved.getProperty(key + ".cols")));
    }
}
