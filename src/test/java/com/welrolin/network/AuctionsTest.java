/*
 * Drives the auction part of the trade network end to end through a scripted Forge host, with the
 * same request calls the screen makes. Each test builds players, warehouse slots and balances with
 * script lines, then switches the acting client before each request. Each `note` stores a snapshot
 * in `seen` at the moment it runs, so the assertions check the state at that point in the script
 * and not at the end. The host's printed output is also searched for chat and toast lines.
 */
package com.welrolin.network;

import static com.welrolin.network.Trade.auction;
import static com.welrolin.network.Trade.gold;
import static com.welrolin.network.Trade.inbox;
import static com.welrolin.network.Trade.note;
import static com.welrolin.network.Trade.slot;
import static com.welrolin.network.Trade.step;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrolin.HostScript;
import com.welrolin.client.AHPacketsClient;
import com.welrolin.db.AHDatabaseManager;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** G6 and G7 through the packets the screen sends, loaded through Forge: cancelling and settling auctions. */
class AuctionsTest {

    @Test
    void anAuctionCanBeCancelledOnlyBeforeItsFirstBid(@TempDir Path dir) {
        Map<String, Object> seen = new HashMap<>();
        // Ned's first cancel comes before any bid, so it goes through. The second auction receives
        // Oli's 20-gold bid, which equals its start price, before Ned tries to cancel it.
        HostScript.play("forge", dir.resolve("world"),
                "join Ned", "join Oli", "wh Ned 0 0 minecraft:diamond 4", "wh Ned 0 1 minecraft:emerald 2",
                "money Ned gold 10", "money Oli gold 100",
                step(() -> AHPacketsClient.requestCreateAuction(0, 0, 20, 0, "gold", 1, false, false)),
                step(() -> AHPacketsClient.requestCancelAuction(auction("Ned"))),
                step(() -> AHPacketsClient.requestCreateAuction(0, 1, 20, 0, "gold", 1, false, false)),
                "client Oli", step(() -> AHPacketsClient.requestPlaceBid(auction("Ned"), 20)),
                "client Ned", step(() -> AHPacketsClient.requestCancelAuction(auction("Ned"))),
                note(seen, "Ned", () -> slot("Ned", 0, 0) + " " + slot("Ned", 0, 1) + " " + inbox("Ned") + " "
                        + AHDatabaseManager.getPlayerAuctions(Trade.id("Ned")).size()));
        // The cancelled diamonds went to the inbox rather than back to slot 0, so that slot reads
        // air. The emeralds stay locked and one auction stays active because the bid blocked the
        // second cancel.
        assertEquals("0 minecraft:air 2 minecraft:emerald locked [Cancelled auction #. Returned Diamond x4 to inbox.|0] 1", seen.get("Ned"));
    }

    @Test
    void endedAuctionsAreSettledOnTheTickOrReturnedWhenNobodyBid(@TempDir Path dir) {
        Path world = dir.resolve("world");
        Map<String, Object> seen = new HashMap<>();
        // The diamond auction's id is stored before the second auction is created, so Quy's bid
        // can name it even though Pia then has two auctions.
        String out = HostScript.play("forge", world,
                "join Pia", "join Quy", "wh Pia 0 0 minecraft:diamond 10", "wh Pia 0 1 minecraft:emerald 10",
                "money Pia gold 10", "money Quy gold 500",
                step(() -> AHPacketsClient.requestCreateAuction(0, 0, 100, 0, "gold", 1, false, false)),
                note(seen, "diamonds", () -> auction("Pia")),
                step(() -> AHPacketsClient.requestCreateAuction(0, 1, 50, 0, "gold", 1, false, false)),
                "client Quy", step(() -> AHPacketsClient.requestPlaceBid((String) seen.get("diamonds"), 120)),
                "client Pia", Trade.sql(world, "UPDATE auctions SET end_time = 0"), "tick 1200",
                note(seen, "Pia", () -> slot("Pia", 0, 0) + " " + slot("Pia", 0, 1) + " " + inbox("Pia") + " "
                        + AHDatabaseManager.getInboxMessages(Trade.id("Pia")).stream().mapToLong(m -> m.relistPrice).sum()),
                note(seen, "Quy", () -> gold("Quy") + " " + inbox("Quy")));
        // The diamonds sold for Quy's 120-gold bid. The emeralds had no bid, so they were
        // returned. The relist-price sum of 50 matches the emerald auction's start price.
        assertEquals("0 minecraft:air 0 minecraft:air [Your auction # sold! Received 120 gold.|120, "
                + "Your auction # expired with no bids. Returned Emerald x10.|0] 50", seen.get("Pia"));
        // Quy paid his winning bid: 500 − 120 = 380.
        assertEquals("380 [Won auction #! Received Diamond x10.|0]", seen.get("Quy"));
        assertTrue(out.contains("[toast Pia] Auction Sold: Auction "), out);
        assertTrue(out.contains("[toast Pia] Auction Expired: Auction "), out);
    }
}
