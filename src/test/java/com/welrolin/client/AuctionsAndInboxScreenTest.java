/*
 * Drives auction creation and bidding, the My Listings tab and the inbox through the NeoForge
 * start. Each test checks the dumped screens and the chat and toast lines printed during one run.
 * Items are placed straight into warehouse slots and given money beforehand, so every action
 * starts from a known stock.
 */
package com.welrolin.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** G6 to G8 through the NeoForge start. */
class AuctionsAndInboxScreenTest {

    @Test
    void auctionsAreCreatedBidOnWithTheMinimumAndBoughtOut(@TempDir Path dir) {
        // The first auction form gets a buyout of 50 under a start of 100, which is refused. The
        // buyout field is then retyped as 500 before Next is pressed again.
        Ui.Run run = Ui.play("neoforge", dir.resolve("world"),
                "join Hal1", "join Ivy1", "money Hal1 gold 1000", "money Ivy1 gold 1000",
                "wh Hal1 0 0 minecraft:diamond 3", "wh Hal1 0 1 minecraft:emerald 4",
                "/rpg_auctionhouse open", "@rclick minecraft:diamond", "@click Auction",
                "@click Start price: at 70,2", "type 100", "@click Buyout price: at 70,2", "type 50", "@click Next", "screen",
                "@click 50", "key 269", "key 259", "key 259", "type 500", "@click Next", "screen", "@click Confirm",
                "@rclick minecraft:emerald", "@click Auction", "@click Start price: at 70,2", "type 20", "@click Next", "screen", "@click Confirm",
                "client Ivy1", "/rpg_auctionhouse open", "@click Auctions", "@click Diamond", "@click Place Bid", "screen",
                "@click Bid", "@click Place Bid", "screen", "key 256", "@click Buyout");
        List<String> d = run.dumps();
        // The refusal arrives as a chat line to the seller, and the form stays open; dump 0 still
        // shows its title.
        assertTrue(run.out().contains("[chat Hal1] The buyout price must be higher than the start price."), run.out());
        assertTrue(d.get(0).contains("\"List Item as Auction\""), d.get(0));
        assertTrue(d.get(1).contains("\"Buyout: 500 gold\"") && d.get(1).contains("\"Start price: 100 gold\""), d.get(1));
        // The emerald auction was given no buyout, so its confirmation shows no buyout line at
        // all.
        assertTrue(d.get(2).contains("\"Start price: 20 gold\"") && !d.get(2).contains("Buyout:"), d.get(2));
        assertTrue(run.out().contains("[chat Hal1] Auction started for Diamond at 100 gold."), run.out());
        assertTrue(run.out().contains("[chat Hal1] Auction started for Emerald at 20 gold."), run.out());
        // No bid yet: the start price is the minimum and prefilled; after one, the increment is added.
        assertTrue(d.get(3).contains("\"Minimum bid: 100 gold\"") && d.get(3).contains("\"100\""), d.get(3));
        // After one bid of 100, both the shown minimum and the prefilled amount are 110, which is
        // 10 above the current bid.
        assertTrue(d.get(4).contains("\"Current: 100 gold\"") && d.get(4).contains("\"Minimum bid: 110 gold\"")
                && d.get(4).contains("\"110\""), d.get(4));
        // The buyout ends the auction at once: the bidder gets the win toast for the whole stack
        // of three.
        assertTrue(run.out().contains("[toast Ivy1] Auction Won: Diamond x3"), run.out());
        assertTrue(run.out().contains("[chat Ivy1] You bought out auction"), run.out());
    }

    @Test
    void myListingsShowsTheFourKindsAndCancelsEach(@TempDir Path dir) {
        // The second player holds a bid, a sell listing, a buy order and an auction, one of each
        // kind, so My Listings has four rows.
        Ui.Run run = Ui.play("neoforge", dir.resolve("world"),
                "join Jo2", "join Kim2", "money Jo2 gold 1000", "money Kim2 gold 1000",
                "wh Jo2 0 0 minecraft:diamond 3", "wh Kim2 0 0 minecraft:paper 2",
                "wh Kim2 0 1 minecraft:emerald 5", "wh Kim2 0 2 minecraft:apple 5",
                "/rpg_auctionhouse open", "@rclick minecraft:diamond", "@click Auction", "@click Start price: at 70,2", "type 100",
                "@click Next", "@click Confirm",
                "client Kim2", "/rpg_auctionhouse open", "@click Auctions", "@click Diamond", "@click Place Bid", "@click Bid",
                "@rclick minecraft:paper", "@click Sell Listing", "@click Price each: at 70,2", "type 30", "@click Next", "@click Confirm",
                "@rclick minecraft:emerald", "@click Buy Order", "@click Price each: at 58,2", "type 4", "@click Next", "@click Place Order",
                "@rclick minecraft:apple", "@click Auction", "@click Start price: at 70,2", "type 30", "@click Next", "@click Confirm",
                "@click My Listings", "screen", "@click X", "@click X", "@click X", "screen", "@click Inbox", "screen");
        List<String> d = run.dumps();
        for (String row : List.of("Paper (Selling)", "Emerald (Buying)", "Apple (Auction)", "Diamond (Highest Bid)")) {
            assertTrue(d.get(0).contains("\"" + row + "\""), row + "\n" + d.get(0));
        }
        // Four rows but only three "X" buttons, since the bid row cannot be cancelled.
        assertEquals(3, d.get(0).split("\"X\"").length - 1, "the bid has no cancel button");
        // After the three cancels, only the bid row is left.
        assertTrue(d.get(1).contains("\"Diamond (Highest Bid)\"") && !d.get(1).contains("(Selling)")
                && !d.get(1).contains("(Buying)") && !d.get(1).contains("(Auction)"), d.get(1));
        // The listing and the auction came back through the inbox.
        assertTrue(d.get(2).contains("minecraft:paper x2") && d.get(2).contains("minecraft:apple x5"), d.get(2));
    }

    @Test
    void inboxSelectsClaimsRelistsClaimsAllAndClearsClaimed(@TempDir Path dir) {
        // Two sell listings and one auction are created and all cancelled at once, so the inbox
        // starts with three re-listable messages.
        Ui.Run run = Ui.play("neoforge", dir.resolve("world"),
                "join Lee3", "money Lee3 gold 1000", "wh Lee3 0 0 minecraft:diamond 2",
                "wh Lee3 0 1 minecraft:emerald 5", "wh Lee3 0 2 minecraft:apple 5", "/rpg_auctionhouse open",
                "@rclick minecraft:diamond", "@click Sell Listing", "@click Price each: at 70,2", "type 30", "@click Next", "@click Confirm",
                "@rclick minecraft:emerald", "@click Sell Listing", "@click Price each: at 70,2", "type 3", "@click Next", "@click Confirm",
                "@rclick minecraft:apple", "@click Auction", "@click Start price: at 70,2", "type 30", "@click Next", "@click Confirm",
                "@click My Listings", "@click X", "@click X", "@click X", "@click Inbox", "@hover minecraft:diamond x2", "screen",
                "@click Claim", "screen", "@click minecraft:diamond x2", "@click Claim", "screen",
                "@click minecraft:apple x5", "@click Relist", "@click Claim All", "screen",
                "@click Claim All", "@click Clear Claimed", "screen");
        List<String> d = run.dumps();
        // The hover lists the relist terms: the original price of 30 and a 24-hour duration.
        assertTrue(d.get(0).contains("tooltip: Click to select, then Claim\ntooltip: Relist: 30 GOLD for 24 hours"), d.get(0));
        assertEquals(3, count(d.get(0), "[Re-listable]"));
        // Claim does nothing without a selection; with one, that message is claimed into the warehouse.
        assertEquals(3, count(d.get(1), "[Re-listable]"));
        assertEquals(2, count(d.get(2), "[Re-listable]"));
        // The diamond stack's count rises from 1 to 2 only after it is selected and claimed, which
        // shows the claim took effect.
        assertEquals(List.of(1, 2), List.of(count(d.get(1), "minecraft:diamond x2"), count(d.get(2), "minecraft:diamond x2")));
        assertTrue(run.out().contains("[chat Lee3] Relisted."), run.out());
        assertEquals(0, count(d.get(3), "[Re-listable]"));
        assertEquals(2, count(d.get(3), "minecraft:emerald x5"), "claimed into the warehouse");
        // Claim All is off once nothing is left to claim: the server is not asked (no refusal sound).
        assertFalse(run.out().contains("creeper"), run.out());
        // Clear Claimed removes all three claimed messages: the two claimed listings and the
        // relisted auction's message.
        assertTrue(run.out().contains("[chat Lee3] Cleared 3 claimed messages."), run.out());
        assertTrue(d.get(4).contains("\"Your inbox is empty.\""), d.get(4));
    }

    private static int count(String text, String part) {
        // The -1 limit keeps trailing empty pieces, so a match at the very end still counts. For
        // example, splitting "a|b|" on "|" gives 3 pieces, which means 2 matches.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }
}
