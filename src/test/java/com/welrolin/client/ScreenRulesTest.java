/*
 * Pushes the screen's input rules to their edges on the NeoForge loader: field lengths, quantity
 * clamping, the allowed price band around an average trade price, saved layout choices, category
 * labels and the routing of keys. Each test plays one script through Ui.play, then checks the
 * "screen" dumps in step order and the printed chat. Averages come from buys earlier in the same
 * script, so those buys must come before the listing attempts they limit.
 */
package com.welrolin.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The screen's rules that can break, reached through its input (NeoForge start). */
class ScreenRulesTest {

    @Test
    void fieldsTakeDigitsUpToTheirLengthAndQuantitiesAreClamped(@TempDir Path dir) {
        // The first form gets a thirteen-character price and is closed with key 256 without
        // confirming. The diamond is then listed for real at 5 gold so that Bo1 has something to
        // buy. Typing 9 after key 269 turns the shown 10 into 109 before the clamp applies.
        Ui.Run run = Ui.play("neoforge", dir.resolve("world"),
                "join Ann1", "join Bo1", "money Ann1 gold 1000", "money Bo1 gold 1000", "wh Ann1 0 0 minecraft:diamond 10", "wh Bo1 0 0 minecraft:emerald 1",
                "/rpg_auctionhouse open", "@rclick minecraft:diamond", "@click Sell Listing",
                "@click Price each: at 70,2", "type 12a3456789012", "@click Next", "screen", "key 256",
                "@rclick minecraft:diamond", "@click Sell Listing", "@click Price each: at 70,2", "type 5", "@click Next", "@click Confirm",
                "client Bo1", "/rpg_auctionhouse open", "@click Diamond", "@click Buy Now",
                "@click 10", "key 269", "type 9", "screen", "key 259", "key 259", "type 0", "screen", "@click Buy Now",
                "@rclick minecraft:emerald", "@click Buy Order", "@click 1", "key 269", "key 259", "type 0",
                "@click Price each: at 58,2", "type 3", "@click Next", "screen");
        // The last dump follows a buy-order form whose quantity was set to 0 and whose price
        // field, 58 px right of its label in this form, got 3.
        List<String> d = run.dumps();
        // Digits only, nine at most.
        assertTrue(d.get(0).contains("\"Price each: 123456789 gold\""), d.get(0));
        // 109 of 10 left is cut to 10 while typing; 0 is shown (and bought) as 1.
        assertTrue(d.get(1).contains("\"10\"") && d.get(1).contains("\"Total: 50 gold\""), d.get(1));
        // Quantity 0 still totals 5 gold, the price of one diamond.
        assertTrue(d.get(2).contains("\"0\"") && d.get(2).contains("\"Total: 5 gold\""), d.get(2));
        assertTrue(run.out().contains("[chat Bo1] Buy order placed: 1 x Diamond at 5 gold each."), run.out());
        // A buy order for 0 keeps its form open.
        assertTrue(d.get(3).contains("\"Place Buy Order\""), d.get(3));
    }

    @Test
    void priceBandIsHalfToOneAndAHalfTimesTheAverageAndNeverBelowOne(@TempDir Path dir) {
        // Each pair of Buy Now clicks opens the buy form and confirms it. The apple trades at 1
        // and then, after its order is replaced, at 2, which gives the average (1 + 2) / 2 = 1.5.
        // Bread trades at 10. The "x5" in the right-clicks picks the five-stack icon.
        Ui.Run run = Ui.play("neoforge", dir.resolve("world"),
                "join Cy2", "money Cy2 gold 100", "wh Cy2 0 0 minecraft:apple 5", "wh Cy2 0 1 minecraft:bread 5",
                "console rpg_auctionhouse admin server-auction sell infinite minecraft:apple 1 gold",
                "console rpg_auctionhouse admin server-auction sell infinite minecraft:bread 10 gold",
                "/rpg_auctionhouse open", "@click Apple", "@click Buy Now", "@click Buy Now",
                "@click Bread", "@click Buy Now", "@click Buy Now",
                "console rpg_auctionhouse admin server-auction remove minecraft:apple sell",
                "console rpg_auctionhouse admin server-auction sell infinite minecraft:apple 2 gold",
                "/rpg_auctionhouse open", "@click Apple", "@click Buy Now", "@click Buy Now",
                "@rclick minecraft:apple x5", "@click Sell Listing", "screen", "@click Price each: at 70,2", "type 4", "@click Next",
                "@click Price each: at 70,2", "key 269", "key 259", "type 3", "@click Next", "screen", "key 256",
                "@rclick minecraft:bread x5", "@click Sell Listing", "@click Price each: at 70,2", "type 4", "@click Next",
                "@click Price each: at 70,2", "key 269", "key 259", "type 5", "@click Next", "screen", "key 256",
                "@rclick minecraft:bread x5", "@click Auction", "@click Start price: at 70,2", "type 16", "@click Next", "screen");
        List<String> d = run.dumps();
        // Average 1.5: floor(0.75) is raised to 1, ceil(2.25) is 3.
        assertTrue(d.get(0).contains("\"Average: 1.5 (allowed 1 - 3)\""), d.get(0));
        // Price 4 lies above the apple band of 1 to 3, so it is refused and the form stays open; 3
        // then passes and reaches the confirm step.
        assertTrue(run.out().contains("[chat Cy2] §cPrice must be between 1 and 3 (gold) for +/- 50% of the average going price (1.5)."), run.out());
        assertTrue(d.get(1).contains("\"Confirm Listing\""), d.get(1));
        // A bread average of 10 gives a band of 5 to 15. Price 4 is refused, and 5, the lower
        // edge, is accepted.
        assertTrue(run.out().contains("[chat Cy2] §cPrice must be between 5 and 15 (gold)"), run.out());
        assertTrue(d.get(2).contains("\"Confirm Listing\""), d.get(2));
        // The same band holds for an auction's start price.
        assertEquals(2, run.out().split("Price must be between 5 and 15").length - 1, run.out());
        // Splitting the output on the message and subtracting one counts its occurrences, because
        // text follows each of them. One comes from the bread listing at 4, the other from the
        // start price 16, one above the edge, which leaves the auction form open.
        assertTrue(d.get(3).contains("\"List Item as Auction\""), d.get(3));
    }

    @Test
    void layoutStopsAtItsEdgesAndReadsBackOnlyValidChoices(@TempDir Path dir) throws IOException {
        // The layout file keys settings by player UUID. This is the name-based UUID of
        // "OfflinePlayer:Dee3", the id offline-mode Minecraft gives that player, so the entries
        // below apply to Dee3.
        String key = UUID.nameUUIDFromBytes("OfflinePlayer:Dee3".getBytes(StandardCharsets.UTF_8)).toString();
        Files.createDirectories(dir.resolve("config"));
        // Both stored values lie outside what the screen accepts, so the first dump shows its
        // fallbacks.
        Files.writeString(dir.resolve("config/welrolin_layout.properties"), key + ".mode=9\n" + key + ".cols=7\n");
        // "«" and "»" toggle the warehouse pane, and the column button steps through its labels.
        // "<#2" and ">#2" are the second arrow of each kind drawn. The diamond and emerald slots
        // are placed so that the first and the last column views each show only one of them. The
        // final three clicks go from "A:3c" through 2c and 3c to 4c.
        Ui.Run run = Ui.play("neoforge", dir.resolve("world"),
                "join Dee3", "wh Dee3 0 0 minecraft:diamond 1", "wh Dee3 0 8 minecraft:emerald 1",
                "/rpg_auctionhouse open", "screen", "@click »", "screen",
                "@click A:2c", "@click 2c", "@click 3c", "screen", "@click 3c", "screen",
                "@click «", "@click <#2", "screen",
                "@click >#2", "@click >#2", "@click >#2", "@click >#2", "@scrolldown minecraft:emerald", "@click >#2", "screen",
                "@click >", "@click >", "@click >", "screen", "@click A:3c", "@click 2c", "@click 3c", "screen");
        List<String> d = run.dumps();
        // Mode 9 is read as 2 (warehouse hidden), columns 7 as automatic.
        assertTrue(d.get(0).contains("\"»\"") && d.get(0).contains("\"A:3c\"") && !d.get(0).contains("minecraft:diamond"), d.get(0));
        // With the pane shown again, the automatic choice falls from 3 to 2 columns.
        assertTrue(d.get(1).contains("\"«\"") && d.get(1).contains("\"A:2c\"") && d.get(1).contains("minecraft:emerald"), d.get(1));
        // Auto, 2, 3, then 4, which a 240 px panel still draws as 3; then back to auto.
        assertTrue(d.get(2).contains("\"3c\"") && !d.get(2).contains("\"A:"), d.get(2));
        // The fourth click wraps back to automatic, which again reads 2 columns.
        assertTrue(d.get(3).contains("\"A:2c\""), d.get(3));
        // Five columns: the left arrow stops at the first, the right one (and the wheel) at the last.
        assertTrue(d.get(4).contains("minecraft:diamond") && !d.get(4).contains("minecraft:emerald"), d.get(4));
        // Four presses of the second right arrow, a wheel step down and a fifth press go past the
        // last column, yet the view still holds at the emerald.
        assertTrue(d.get(5).contains("minecraft:emerald") && !d.get(5).contains("minecraft:diamond"), d.get(5));
        // Three tabs and room for one: the strip stops at the third.
        assertTrue(d.get(6).contains("\"Tab 3\"") && !d.get(6).contains("\"Tab 2\""), d.get(6));
        // A wider panel draws 4 columns.
        assertTrue(d.get(7).contains("\"4c\""), d.get(7));
    }

    @Test
    void categoryLabelsAreTranslatedOrLiteralAndTheChoiceSurvivesNewCategories(@TempDir Path dir) {
        // Gems is created and given to diamonds by command, but no step sets up Weapons, and the
        // iron sword still appears under it. The dropdown label shows the pick after each choice.
        // The operator then adds "Alpha" through the admin tab before going back to Browse.
        Ui.Run run = Ui.play("neoforge", dir.resolve("world"),
                "join Op4 op", "join Eve4", "money Eve4 gold 1000", "wh Eve4 0 0 minecraft:diamond 4", "wh Eve4 0 1 minecraft:iron_sword 1",
                "/rpg_auctionhouse admin category create Gems", "/rpg_auctionhouse admin category assign minecraft:diamond Gems",
                "client Eve4", "/rpg_auctionhouse open",
                "@rclick minecraft:diamond", "@click Sell Listing", "@click Price each: at 70,2", "type 5", "@click Next", "@click Confirm",
                "@rclick minecraft:iron_sword", "@click Sell Listing", "@click Price each: at 70,2", "type 5", "@click Next", "@click Confirm",
                "client Op4", "/rpg_auctionhouse open", "@click Category: All", "@click Weapons", "screen",
                "@click Category: Weapons", "@click Gems", "screen",
                "@click Admin", "@click Categories", "@click + New Category", "type Alpha", "@click Confirm", "@click Browse", "screen");
        List<String> d = run.dumps();
        assertTrue(d.get(0).contains("\"Category: Weapons\"") && d.get(0).contains("\"Iron Sword\"") && !d.get(0).contains("\"Diamond\""), d.get(0));
        assertTrue(d.get(1).contains("\"Category: Gems\"") && d.get(1).contains("\"Diamond\"") && !d.get(1).contains("\"Iron Sword\""), d.get(1));
        // "Alpha" sorts before "Gems": the choice is kept by name, not by its place in the list.
        assertTrue(d.get(2).contains("\"Category: Gems\"") && d.get(2).contains("\"Diamond\""), d.get(2));
    }

    @Test
    void escapeClosesAnOverlayAndKeysTypedIntoAFieldStayThere(@TempDir Path dir) {
        // Key 69 and a typed "e" go first into the focused price field of the sell form, and later
        // into the focused search field.
        Ui.Run run = Ui.play("neoforge", dir.resolve("world"),
                "join Fin5", "wh Fin5 0 0 minecraft:diamond 1", "/rpg_auctionhouse open",
                "@rclick minecraft:diamond", "@click Sell Listing", "@click Price each: at 70,2", "key 69", "type e", "screen",
                "key 256", "screen",
                "@click Auction House at 4,14", "type e", "key 69", "screen", "key 256", "screen", "key 69", "screen");
        List<String> d = run.dumps();
        assertTrue(d.get(0).contains("\"List Item on Market\""), d.get(0));
        // One key 256 closes the sell form and returns to the browse tab beneath it.
        assertTrue(!d.get(1).contains("\"List Item on Market\"") && d.get(1).contains("\"Browse\""), d.get(1));
        assertTrue(d.get(2).contains("\"e\""), d.get(2));
        // Escape only leaves the field; then the inventory key closes the screen.
        assertTrue(d.get(3).contains("\"Browse\""), d.get(3));
        // Once nothing is open, the host's own line is the whole dump.
        assertEquals("[host] no screen open\n", d.get(4));
    }
}
