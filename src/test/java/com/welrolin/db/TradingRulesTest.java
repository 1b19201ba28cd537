/*
 * Drives whole trading flows through scripted host sessions under the "neoforge" host: script
 * lines join players (an "op" suffix makes an operator), fill warehouse slots, set balances and
 * switch the acting client, step runs a client request, and note stores a value in a map once the
 * steps before it have run. Assertions then compare those stored strings, in which, as the
 * expected values show, inbox entries read as text|amount with ids written as #. Tests that change
 * ModConfig fields set them back in a finally block because the config object outlives the test.
 * Each test uses its own temporary world.
 */
package com.welrolin.db;

import static com.welrolin.network.Trade.gold;
import static com.welrolin.network.Trade.id;
import static com.welrolin.network.Trade.inbox;
import static com.welrolin.network.Trade.message;
import static com.welrolin.network.Trade.note;
import static com.welrolin.network.Trade.player;
import static com.welrolin.network.Trade.slot;
import static com.welrolin.network.Trade.step;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rpgwarehouse.storage.config.ModConfig;
import com.rpgwarehouse.storage.platform.Platform;
import com.welrolin.HostScript;
import com.welrolin.client.AHPacketsClient;
import com.welrolin.network.AHPackets;
import com.welrolin.network.Trade;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The trading rules that can break: prices, fees, caps, bids, refill, inbox codes and the operator check. */
class TradingRulesTest {

    @Test
    void aBuyOrderPaysTheRoundedDownMidpointOfListingsAndTheServerPriceAndGetsTheRestBack(@TempDir Path dir) {
        Map<String, Object> seen = new HashMap<>();
        // Op creates the server's iron order before any player trades, so Bo's iron orders meet
        // it.
        HostScript.play("neoforge", dir.resolve("world"),
                "join Op op", "join Ada", "join Bo",
                step(() -> AHPacketsClient.requestAdminCreateServerOrder("minecraft:iron_ingot", 1, 2, "gold", false)),
                "wh Ada 0 0 minecraft:diamond 3", "wh Ada 0 1 minecraft:emerald 3", "money Ada gold 10", "money Bo gold 100",
                "money Bo silver 14", "client Ada",
                step(() -> AHPacketsClient.requestCreateListing(0, 0, 5, "gold", 1, false, false, false)),
                step(() -> AHPacketsClient.requestCreateListing(0, 1, 5, "gold", 1, false, false, false)),
                "client Bo", step(() -> AHPacketsClient.requestCreateBuyOrder("minecraft:diamond", 3, 8, "gold")),
                step(() -> AHPacketsClient.requestCreateBuyOrder("minecraft:emerald", 3, 4, "gold")),
                step(() -> AHPacketsClient.requestCreateBuyOrder("minecraft:iron_ingot", 2, 7, "gold")),
                step(() -> AHPacketsClient.requestCreateBuyOrder("minecraft:iron_ingot", 2, 7, "silver")),
                note(seen, "Bo", () -> gold("Bo") + " " + inbox("Bo") + " " + AHDatabaseManager.getPlayerActiveBuyOrders(id("Bo")).stream()
                        .map(o -> o.itemId + " " + o.currencyGroup).sorted().toList()),
                note(seen, "Ada", () -> inbox("Ada") + " " + slot("Ada", 0, 1)));
        // Diamond: Bo locks 8 x 3 = 24; the midpoint of the ask of 5 and the bid of 8 rounds down
        // to 6, so Ada gets 18 and 6 comes back. Iron: Bo locks 7 x 2 = 14, pays 4 at the server's
        // price and gets 10 back. Bo's 50 is 100 less 24, 12 for the emerald order and 14, because
        // both refunds still wait in his inbox. The emerald order (4, under the ask of 5) and the
        // silver iron order stay active.
        assertEquals("50 [Buy order # filled: Received Diamond x3.|0, Buy order # matched at a lower price. Refunded 6 gold.|6, "
                + "Buy order # filled: Bought Iron Ingot x2 from Server Sell Order #.|0, "
                + "Buy order # matched at server ceiling. Refunded 10 gold.|10] [minecraft:emerald gold, minecraft:iron_ingot silver]",
                seen.get("Bo"), "the gold server order does not sell for silver");
        // Ada's emerald listing keeps its 3 items in the slot, marked locked, while the lower bid
        // waits.
        assertEquals("[Sold Diamond x3 to player for 18 gold.|18] 3 minecraft:emerald locked", seen.get("Ada"), "a bid under the ask waits");
    }

    @Test
    void theListingFeeIsTheHoursTimesTheHourlyFeeRoundedUp(@TempDir Path dir) {
        Map<String, Object> seen = new HashMap<>();
        try {
            HostScript.play("neoforge", dir.resolve("world"),
                    "join Cy", "wh Cy 0 0 minecraft:diamond 1", "wh Cy 0 1 minecraft:emerald 1", "money Cy gold 20",
                    step(() -> ModConfig.get().listingFeePerHour = 1.5),
                    step(() -> AHPacketsClient.requestCreateListing(0, 0, 5, "gold", 3, false, false, false)),
                    note(seen, "listing", () -> gold("Cy")),
                    step(() -> AHPacketsClient.requestCreateAuction(0, 1, 5, 0, "gold", 1, false, false)),
                    note(seen, "auction", () -> gold("Cy")));
        } finally {
            // Restored in finally, so a failing run cannot leave the fee of 1.5 for later tests.
            ModConfig.get().listingFeePerHour = 1.0;
        }
        // 1.5 per hour x 3 hours = 4.5, rounded up to 5, so 20 - 5 = 15.
        assertEquals(15L, seen.get("listing"));
        // The one-hour auction costs 1.5, rounded up to 2, so 15 - 2 = 13.
        assertEquals(13L, seen.get("auction"));
    }

    @Test
    void listingsAndAuctionsShareOneCapAndBuyOrdersStopAtFiveOrAtTheBalance(@TempDir Path dir) {
        String out;
        Map<String, Object> seen = new HashMap<>();
        try {
            out = HostScript.play("neoforge", dir.resolve("world"),
                    "join Di", "wh Di 0 0 minecraft:diamond 1", "wh Di 0 1 minecraft:emerald 1", "wh Di 0 2 minecraft:stone 1",
                    "money Di gold 40", step(() -> ModConfig.get().maxAuctionHouseListings = 2),
                    step(() -> AHPacketsClient.requestCreateListing(0, 0, 5, "gold", 1, false, false, false)),
                    step(() -> AHPacketsClient.requestCreateAuction(0, 1, 5, 0, "gold", 1, false, false)),
                    step(() -> AHPacketsClient.requestCreateListing(0, 2, 5, "gold", 1, false, false, false)),
                    step(() -> AHPacketsClient.requestCreateAuction(0, 2, 5, 0, "gold", 1, false, false)),
                    step(() -> AHPacketsClient.requestCreateBuyOrder("minecraft:coal", 40, 1, "gold")),
                    step(() -> {
                        for (int i = 0; i < 6; i++) {
                            AHPacketsClient.requestCreateBuyOrder("minecraft:coal", 1, 1, "gold");
                        }
                    }),
                    note(seen, "Di", () -> gold("Di") + " " + slot("Di", 0, 2) + " " + AHDatabaseManager.activeBuyOrdersCount(id("Di"))));
        } finally {
            // Restored in finally so the cap of 2 cannot leak into later tests.
            ModConfig.get().maxAuctionHouseListings = 10;
        }
        // With a cap of 2 the first listing and auction go through and both tries on the stone,
        // one listing and one auction, are refused, giving two messages; the limit of -1 also
        // counts a match at the very end of the output.
        assertEquals(2, out.split("\\[chat Di\\] You have reached your limit of active listings and auctions\\.\n", -1).length - 1);
        // 40 coal at 1 gold needs 40, but the two one-hour fees have left 38.
        assertTrue(out.contains("[chat Di] You need 40 gold to place this buy order.\n"));
        // Of the six one-gold orders, five go through and the sixth hits the limit.
        assertTrue(out.contains("[chat Di] You already have the maximum of 5 active buy orders.\n"));
        // 40 - 2 fees - 5 orders = 33; the stone slot stays unlocked with its item, and 5 buy
        // orders are active.
        assertEquals("33 1 minecraft:stone 5", seen.get("Di"));
    }

    @Test
    void aBidNeedsTheStartPriceThenTheIncrementAnotherBidderAndTheMoney(@TempDir Path dir) {
        List<Long> bids = new ArrayList<>();
        // Records the current bid of Ed's first auction after each attempt.
        Runnable bid = () -> bids.add(AHDatabaseManager.getPlayerAuctions(id("Ed")).get(0).currentBid);
        // Gil holds 115 gold, so his 120 is over his balance, while 110, the standing 100 plus the
        // increment of 10, is accepted.
        String out = HostScript.play("neoforge", dir.resolve("world"),
                "join Ed", "join Flo", "join Gil", "wh Ed 0 0 minecraft:diamond 1", "money Ed gold 10", "money Flo gold 500", "money Gil gold 115",
                step(() -> AHPacketsClient.requestCreateAuction(0, 0, 100, 0, "gold", 1, false, false)),
                step(() -> AHPacketsClient.requestPlaceBid(Trade.auction("Ed"), 100)), bid,
                "client Flo", step(() -> AHPacketsClient.requestPlaceBid(Trade.auction("Ed"), 99)), bid,
                step(() -> AHPacketsClient.requestPlaceBid(Trade.auction("Ed"), 100)), bid,
                step(() -> AHPacketsClient.requestPlaceBid(Trade.auction("Ed"), 150)), bid,
                "client Gil", step(() -> AHPacketsClient.requestPlaceBid(Trade.auction("Ed"), 109)), bid,
                step(() -> AHPacketsClient.requestPlaceBid(Trade.auction("Ed"), 120)), bid,
                step(() -> AHPacketsClient.requestPlaceBid(Trade.auction("Ed"), 110)), bid);
        // own, below start, start, already highest, below the increment, above the balance, the increment
        assertEquals(List.of(0L, 0L, 100L, 100L, 100L, 100L, 110L), bids);
        // When Gil outbids, Flo's 100 goes back through the inbox, and the seller Ed is told the
        // raise of 10 and the new total.
        assertTrue(out.matches("(?s).*\\[chat Flo] You were outbid on auction \\w+\\. Your bid of 100 gold was returned to your inbox\\..*"), out);
        assertTrue(out.contains("[chat Ed] [AH] Gil has outbid Flo for Diamond by 10 gold, for a total of 110 gold!\n"), out);
    }

    @Test
    void equalTopBidsGoToTheMostBidsThenTheEarliestAndOnlyTheWinnerPays(@TempDir Path dir) {
        Path world = dir.resolve("world");
        Map<String, Object> seen = new HashMap<>();
        try {
            // With the increment at 0 an equal bid is accepted. On the diamond auction ("most")
            // Cat bids 90 and 100 against Bob's single 100, so Cat has more bids at the top price;
            // on the emerald ("earliest") each bids 100 once and Bob bids first. The bid_time
            // update spaces the bids a second apart in id order, and an end time of 0 plus 1200
            // ticks settles both auctions.
            HostScript.play("neoforge", world,
                    "join Hu", "join Bob", "join Cat", "wh Hu 0 0 minecraft:diamond 1", "wh Hu 0 1 minecraft:emerald 1",
                    "money Hu gold 10", "money Bob gold 1000", "money Cat gold 1000", step(() -> ModConfig.get().minBidIncrement = 0),
                    step(() -> AHPacketsClient.requestCreateAuction(0, 0, 90, 0, "gold", 1, false, false)),
                    note(seen, "most", () -> Trade.auction("Hu")),
                    step(() -> AHPacketsClient.requestCreateAuction(0, 1, 100, 0, "gold", 1, false, false)),
                    note(seen, "earliest", () -> Trade.auction("Hu")),
                    "client Cat", step(() -> AHPacketsClient.requestPlaceBid((String) seen.get("most"), 90)),
                    "client Bob", step(() -> AHPacketsClient.requestPlaceBid((String) seen.get("most"), 100)),
                    "client Cat", step(() -> AHPacketsClient.requestPlaceBid((String) seen.get("most"), 100)),
                    "client Bob", step(() -> AHPacketsClient.requestPlaceBid((String) seen.get("earliest"), 100)),
                    "client Cat", step(() -> AHPacketsClient.requestPlaceBid((String) seen.get("earliest"), 100)),
                    Trade.sql(world, "UPDATE auction_bids SET bid_time = datetime('2000-01-01', '+' || id || ' seconds')"),
                    Trade.sql(world, "UPDATE auctions SET end_time = 0"), "tick 1200",
                    note(seen, "Bob", () -> gold("Bob") + " " + inbox("Bob")), note(seen, "Cat", () -> gold("Cat") + " " + inbox("Cat")),
                    note(seen, "Hu", () -> inbox("Hu")));
        } finally {
            // Restored in finally so the zero increment cannot leak into later tests.
            ModConfig.get().minBidIncrement = 10;
        }
        // Bob ends on 700: 1000 less his two bids of 100 and another 100 for the emerald he won,
        // since his escrow for it had gone to his inbox when Cat matched; both refunds of 100 wait
        // there.
        assertEquals("700 [You were outbid on auction #. Refunded 100 gold.|100, You were outbid on auction #. Refunded 100 gold.|100, "
                + "Won auction #! Received Emerald x1.|0]", seen.get("Bob"));
        // Cat ends on 710: 1000 less 90, 100 and 100. The 90 is refunded when Bob's 100 tops it,
        // and the 100 on the emerald comes back after losing the tie-break.
        assertEquals("710 [You were outbid on auction #. Refunded 90 gold.|90, Won auction #! Received Diamond x1.|0, "
                + "Auction # went to an equal bid on the tie-break. Refunded 100 gold.|100]", seen.get("Cat"));
        // Hu is paid 100 once per auction, so only the winner's money reaches the seller.
        assertEquals(List.of("Your auction # sold! Received 100 gold.|100", "Your auction # sold! Received 100 gold.|100"), seen.get("Hu"));
    }

    @Test
    void autoRefillRestocksTheSoldCountFromUnlockedSlotsOfTheSameItem(@TempDir Path dir) {
        Map<String, Object> seen = new HashMap<>();
        // Slot 1 is listed without refill at 9, above Jo's bid of 5; slots 0, 3 and 5 are listed
        // with refill. The server buys emeralds without limit at 3, which fills the emerald
        // listing, and an operator force-completes the iron listing.
        HostScript.play("neoforge", dir.resolve("world"),
                "join Ida", "join Jo", "wh Ida 0 0 minecraft:diamond 5", "wh Ida 0 1 minecraft:diamond 3", "wh Ida 0 2 minecraft:diamond 2",
                "wh Ida 0 3 minecraft:emerald 2", "wh Ida 0 4 minecraft:emerald 4", "wh Ida 0 5 minecraft:iron_ingot 2",
                "wh Ida 0 6 minecraft:iron_ingot 3", "money Ida gold 20", "money Jo gold 100",
                "console rpg_auctionhouse admin server-auction buy infinite minecraft:emerald 3 gold",
                step(() -> AHPacketsClient.requestCreateListing(0, 1, 9, "gold", 1, false, false, false)),
                step(() -> AHPacketsClient.requestCreateListing(0, 0, 5, "gold", 1, false, false, true)),
                step(() -> AHPacketsClient.requestCreateListing(0, 3, 3, "gold", 1, false, false, true)),
                step(() -> AHPacketsClient.requestCreateListing(0, 5, 4, "gold", 1, false, false, true)),
                step(() -> AHDatabaseManager.forceCompleteListingAdmin(AHDatabaseManager.getPlayerActiveListings(id("Ida")).stream()
                        .filter(l -> l.itemSnbt.contains("iron_ingot")).findFirst().orElseThrow().id)),
                "client Jo", step(() -> AHPacketsClient.requestCreateBuyOrder("minecraft:diamond", 4, 5, "gold")),
                note(seen, "Ida", () -> slot("Ida", 0, 0) + ", " + slot("Ida", 0, 1) + ", " + slot("Ida", 0, 2) + ", "
                        + AHDatabaseManager.getPlayerActiveListings(id("Ida")).stream().map(l -> l.soldQuantity + "/" + l.quantity).sorted().toList()),
                note(seen, "refilled", () -> slot("Ida", 0, 3) + ", " + slot("Ida", 0, 4) + ", " + slot("Ida", 0, 5) + ", " + slot("Ida", 0, 6)));
        // Jo takes 4 of the 5 diamonds at 5. Slot 1 is locked by its own listing, so only slot 2's
        // two diamonds can restock: slot 0 holds 1 + 2 = 3, slot 2 is empty, and the listing shows
        // 4 - 2 = 2 of 5 sold.
        assertEquals("3 minecraft:diamond locked, 3 minecraft:diamond locked, 0 minecraft:air, [0/2, 0/2, 0/3, 2/5]", seen.get("Ida"));
        // A server buy order and an operator's completion sell the whole listing; the restocked slot stays on offer.
        assertEquals("2 minecraft:emerald locked, 2 minecraft:emerald, 2 minecraft:iron_ingot locked, 1 minecraft:iron_ingot", seen.get("refilled"));
    }

    @Test
    void claimAndRelistAnswerWithTheirResultCodes(@TempDir Path dir) {
        List<String> codes = new ArrayList<>();
        // Lu's order buys one of Kai's two diamonds, which leaves Kai a Sold money message and Lu
        // a filled message; cancelling returns the other diamond as an item message, and then
        // Kai's warehouse is filled so no item can go back.
        HostScript.play("neoforge", dir.resolve("world"),
                "join Kai", "join Lu", "wh Kai 0 0 minecraft:diamond 2", "money Kai gold 10", "money Lu gold 10",
                step(() -> AHPacketsClient.requestCreateListing(0, 0, 5, "gold", 1, false, false, false)),
                "client Lu", step(() -> AHPacketsClient.requestCreateBuyOrder("minecraft:diamond", 1, 5, "gold")),
                "client Kai", step(() -> AHPacketsClient.requestCancelListing(Trade.listing("Kai"))), Trade.fillWarehouse("Kai"),
                step(() -> {
                    int item = message("Kai", "Returned");
                    int money = message("Kai", "Sold");
                    // Claiming Lu's message as Kai answers MESSAGE_NOT_FOUND rather than claiming
                    // it.
                    codes.add(AHDatabaseManager.claimInboxMessage(message("Lu", "filled"), player("Kai")));
                    codes.add(AHDatabaseManager.claimInboxMessage(item, player("Kai")));
                    // A money message has no item to relist.
                    codes.add(AHDatabaseManager.relistFromInbox(money, player("Kai")));
                    // Money needs no warehouse room, so this claim succeeds with the warehouse
                    // full.
                    codes.add(AHDatabaseManager.claimInboxMessage(money, player("Kai")));
                    codes.add(AHDatabaseManager.claimInboxMessage(money, player("Kai")));
                    // Once the message is claimed, relisting answers ALREADY_CLAIMED instead of
                    // the NOT_RELISTABLE it gave earlier.
                    codes.add(AHDatabaseManager.relistFromInbox(money, player("Kai")));
                    // Relisting the returned item also answers WAREHOUSE_FULL while there is no
                    // room.
                    codes.add(AHDatabaseManager.relistFromInbox(item, player("Kai")));
                }));
        assertEquals(List.of("MESSAGE_NOT_FOUND", "WAREHOUSE_FULL", "NOT_RELISTABLE", "SUCCESS", "ALREADY_CLAIMED", "ALREADY_CLAIMED",
                "WAREHOUSE_FULL"), codes);
    }

    @Test
    void adminPayloadsFromAPlayerWhoIsNoOperatorChangeNothing(@TempDir Path dir) {
        List<AHPackets.SyncServerOrdersPayload> got = new ArrayList<>();
        Map<String, Object> seen = new HashMap<>();
        // Mo is the operator and Ny is not. After Mo's coal order, every admin request in this run
        // comes from Ny: creating a server order, removing one, removing Ny's own listing, and
        // action strings for creating a category and announcing maintenance.
        String out = HostScript.play("neoforge", dir.resolve("world"),
                "join Mo op", "join Ny", "wh Ny 0 0 minecraft:diamond 1", "money Ny gold 10",
                step(() -> AHPacketsClient.requestAdminCreateServerOrder("minecraft:coal", 1, 9, "gold", true)),
                "client Ny", step(() -> AHPacketsClient.requestCreateListing(0, 0, 5, "gold", 1, false, false, false)),
                step(() -> AHPacketsClient.requestAdminCreateServerOrder("minecraft:coal", 1, 12, "gold", false)),
                step(() -> AHPacketsClient.requestAdminRemoveServerOrder("minecraft:coal:BUY")),
                step(() -> AHPacketsClient.requestAdminRemoveServerOrder(Trade.listing("Ny"))),
                step(() -> AHPacketsClient.requestAdminRemoveServerOrder("ACTION|CATEGORY_CREATE|Loot||0")),
                step(() -> AHPacketsClient.requestAdminRemoveServerOrder("ACTION|UTIL_MAINTENANCE|||5")),
                step(() -> Platform.get().registerClientReceiver(AHPackets.SyncServerOrdersPayload.TYPE, got::add)),
                step(AHPacketsClient::requestAdminRequestServerOrders),
                step(AHPacketsClient::registerClient),
                note(seen, "state", () -> AHDatabaseManager.getServerOrdersList().size() + " "
                        + AHDatabaseManager.getPlayerActiveListings(id("Ny")).size() + " " + AHDatabaseManager.getCategories().contains("Loot")));
        // One server order, Ny's listing still live and no Loot category: none of Ny's admin
        // requests changed the store.
        assertEquals("1 1 false", seen.get("state"));
        // No maintenance notice reached the output.
        assertFalse(out.contains("maintenance"), out);
        // Ny still receives a server order list, and it holds only the one order.
        assertEquals(1, got.get(0).orders().size(), "the server order without the operators' audit lines");
    }
}
