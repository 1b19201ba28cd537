/*
 * Exercises listings, buy orders, fulfilment and cancelling through a scripted NeoForge host, with
 * the same request calls the screen makes. Each script gives players warehouse or inventory items
 * and balances, switches the acting client and sends requests. `note` lambdas record snapshots
 * that are asserted after the script ends, and the printed chat lines are searched for
 * announcements and refusals. The config flag changed in the first test is restored in `finally`.
 */
package com.welrolin.network;

import static com.welrolin.network.Trade.gold;
import static com.welrolin.network.Trade.inbox;
import static com.welrolin.network.Trade.listing;
import static com.welrolin.network.Trade.note;
import static com.welrolin.network.Trade.order;
import static com.welrolin.network.Trade.serverOrder;
import static com.welrolin.network.Trade.slot;
import static com.welrolin.network.Trade.step;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rpgwarehouse.storage.config.ModConfig;
import com.welrolin.HostScript;
import com.welrolin.client.AHPacketsClient;
import com.welrolin.db.AHDatabaseManager;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** G2 to G5 and G7 through the packets the screen sends: listings, buy orders, fulfilling, cancelling. */
class ListingsAndOrdersTest {

    @Test
    void listingFromWarehouseOrInventoryChargesTheFeeLocksTheSlotAndIsAnnounced(@TempDir Path dir) {
        Map<String, Object> seen = new HashMap<>();
        String out;
        try {
            // Ann pays 3 gold for an anonymous diamond listing. She then tries the same slot again
            // and an empty slot 5, and lists inventory emeralds for 2. With 5 gold left, she
            // cannot pay 6 for the stone, and finally lists it as anonymous with anonymity
            // switched off.
            out = HostScript.play("neoforge", dir.resolve("world"),
                    "join Ann", "join Ben", "wh Ann 0 0 minecraft:diamond 10", "wh Ann 0 2 minecraft:stone 4",
                    "give Ann minecraft:emerald 3", "money Ann gold 10", "client Ann",
                    step(() -> AHPacketsClient.requestCreateListing(0, 0, 5, "gold", 3, true, false, false)),
                    note(seen, "warehouse", () -> gold("Ann") + " " + slot("Ann", 0, 0)),
                    step(() -> AHPacketsClient.requestCreateListing(0, 0, 5, "gold", 1, false, false, false)),
                    step(() -> AHPacketsClient.requestCreateListing(0, 5, 5, "gold", 1, false, false, false)),
                    step(() -> AHPacketsClient.requestCreateListing(0, 0, 5, "gold", 2, false, true, false)),
                    note(seen, "inventory", () -> gold("Ann") + " " + slot("Ann", 0, 1)),
                    step(() -> AHPacketsClient.requestCreateListing(0, 2, 5, "gold", 6, false, false, false)),
                    step(() -> ModConfig.get().allowAnonymousAuctions = false),
                    step(() -> AHPacketsClient.requestCreateListing(0, 2, 5, "gold", 1, true, false, false)),
                    note(seen, "listings", () -> AHDatabaseManager.getPlayerActiveListings(Trade.id("Ann")).stream()
                            .map(l -> l.getItemStack() + (l.anonymous ? " anonymous" : "")).toList()));
        } finally {
            // The config is reached through a static getter, so the flag is set back even when the
            // script throws.
            ModConfig.get().allowAnonymousAuctions = true;
        }
        // 10 − 3 = 7 gold, and the diamonds stay in their slot, marked locked.
        assertEquals("7 10 minecraft:diamond locked", seen.get("warehouse"));
        assertTrue(out.contains("[chat Ann] [AH] A seller is selling Diamond for 5 gold!\n"), out);
        // Both the already-listed slot 0 and the empty slot 5 get the same refusal, so it must
        // appear twice.
        assertEquals(2, out.split("\\[chat Ann\\] That slot is empty or already listed.", -1).length - 1);
        // 7 − 2 = 5 gold. The inventory emeralds now sit locked in warehouse slot 1.
        assertEquals("5 3 minecraft:emerald locked", seen.get("inventory"));
        assertTrue(out.contains("[chat Ann] [AH] Ann is selling Emerald for 5 gold!\n"));
        // With 5 gold left, the 6-gold fee is refused and no stone listing is made.
        assertTrue(out.contains("[chat Ann] You need 6 gold for the listing fee.\n"));
        assertTrue(out.contains("[chat Ann] [AH] Ann is selling Stone for 5 gold!\n"), "anonymity off in the config");
        // The stone listing was sent as anonymous but is not marked so, because anonymity was off.
        // The diamond listing keeps its mark.
        assertEquals(List.of("4 minecraft:stone", "3 minecraft:emerald", "10 minecraft:diamond anonymous"), seen.get("listings"));
    }

    @Test
    void newListingMatchesAStandingBuyOrderAtTheMidpointAndAServerBuyOrderOfItsCurrencyInFull(@TempDir Path dir) {
        Map<String, Object> seen = new HashMap<>();
        // Dee's order holds 4 × 8 = 32 gold. Cid's diamonds at 5 meet it, the silver emeralds find
        // no gold order, and the gold emeralds go to the server order, which pays 9 each.
        HostScript.play("neoforge", dir.resolve("world"),
                "join Op op", "join Cid", "join Dee",
                step(() -> AHPacketsClient.requestAdminCreateServerOrder("minecraft:emerald", 1, 9, "gold", true)),
                "wh Cid 0 0 minecraft:diamond 10", "wh Cid 0 1 minecraft:emerald 5", "wh Cid 0 2 minecraft:emerald 3",
                "money Cid gold 10", "money Cid silver 10", "money Dee gold 100",
                "client Dee", step(() -> AHPacketsClient.requestCreateBuyOrder("minecraft:diamond", 4, 8, "gold")),
                note(seen, "held", () -> gold("Dee")),
                "client Cid", step(() -> AHPacketsClient.requestCreateListing(0, 0, 5, "gold", 1, false, false, false)),
                note(seen, "diamonds", () -> slot("Cid", 0, 0) + ", sold " + AHDatabaseManager.getPlayerActiveListings(Trade.id("Cid")).get(0).soldQuantity),
                step(() -> AHPacketsClient.requestCreateListing(0, 2, 5, "silver", 1, false, false, false)),
                step(() -> AHPacketsClient.requestCreateListing(0, 1, 5, "gold", 1, false, false, false)),
                note(seen, "emeralds", () -> slot("Cid", 0, 1) + ", listings " + AHDatabaseManager.getPlayerActiveListings(Trade.id("Cid")).size()),
                note(seen, "Cid", () -> inbox("Cid")), note(seen, "Dee", () -> inbox("Dee")));
        // 100 − 32 held for the order leaves 68.
        assertEquals(68L, seen.get("held"));
        // Four of the ten diamonds sold to Dee's order. The remaining six stay locked in the slot,
        // and the listing stays active.
        assertEquals("6 minecraft:diamond locked, sold 4", seen.get("diamonds"));
        // The five gold emeralds sold in full, so their slot is empty. The two remaining listings
        // are the diamond remainder and the silver emeralds.
        assertEquals("0 minecraft:air, listings 2", seen.get("emeralds"), "the silver listing waits");
        // The midpoint of 5 and 8 comes out at 6 each: 4 × 6 = 24. The server order takes all 5
        // emeralds at 9, for 45.
        assertEquals(List.of("Sold Diamond x4 to player for 24 gold.|24", "Sold Emerald x5 to Server Buy Order # for 45 gold.|45"),
                seen.get("Cid"));
        // Dee held 32 but paid 24, so the 8 difference comes back as a refund.
        assertEquals(List.of("Buy order # filled: Received Diamond x4.|0", "Buy order # matched at a lower price. Refunded 8 gold.|8"),
                seen.get("Dee"));
    }

    @Test
    void fulfillingSellsIntoAPlayerOrderOrAServerOrderFromWarehouseOrInventory(@TempDir Path dir) {
        Map<String, Object> seen = new HashMap<>();
        // Hal's order wants 5 diamonds at 4 gold. Gus first offers the emerald slot, then the 3
        // warehouse diamonds, then inventory diamonds for the remaining 2. He tries the order id
        // captured earlier, and finally sells 4 iron to the server order at 3 each.
        String out = HostScript.play("neoforge", dir.resolve("world"),
                "join Op op", "join Gus", "join Hal",
                step(() -> AHPacketsClient.requestAdminCreateServerOrder("minecraft:iron_ingot", 1, 3, "gold", true)),
                "money Hal gold 100", "client Hal", step(() -> AHPacketsClient.requestCreateBuyOrder("minecraft:diamond", 5, 4, "gold")),
                "wh Gus 0 0 minecraft:diamond 3", "give Gus minecraft:diamond 4", "wh Gus 0 1 minecraft:iron_ingot 10",
                "wh Gus 0 2 minecraft:emerald 1", "client Gus",
                step(() -> AHPacketsClient.requestFulfillBuyOrder(order("Hal"), false, 0, 2, false, 5)),
                step(() -> AHPacketsClient.requestFulfillBuyOrder(order("Hal"), false, 0, 0, false, 5)),
                note(seen, "order", () -> order("Hal")),
                step(() -> AHPacketsClient.requestFulfillBuyOrder(order("Hal"), false, 0, 0, true, 5)),
                step(() -> AHPacketsClient.requestFulfillBuyOrder((String) seen.get("order"), false, 0, 0, true, 5)),
                step(() -> AHPacketsClient.requestFulfillBuyOrder(serverOrder("minecraft:iron_ingot"), true, 0, 1, false, 4)),
                note(seen, "Gus", () -> slot("Gus", 0, 0) + ", " + Trade.player("Gus").getInventory().getItem(0) + ", " + slot("Gus", 0, 1)
                        + " " + inbox("Gus")),
                note(seen, "Hal", () -> inbox("Hal") + " " + AHDatabaseManager.getPlayerActiveBuyOrders(Trade.id("Hal")).size()));
        assertTrue(out.contains("[chat Gus] That item does not match the buy order.\n"));
        assertTrue(out.contains("[chat Gus] That buy order is no longer active.\n"), "a filled order");
        // 3 × 4 = 12 and 2 × 4 = 8 gold, while the inventory keeps 4 − 2 = 2 diamonds. The iron
        // slot drops to 6 after 4 × 3 = 12 gold.
        assertEquals("0 minecraft:air, 2 minecraft:diamond, 6 minecraft:iron_ingot [Sold Diamond x3 for 12 gold.|12, "
                + "Sold Diamond x2 for 8 gold.|8, Sold Iron Ingot x4 for 12 gold.|12]", seen.get("Gus"));
        // Hal's order was filled in two parts and is no longer active.
        assertEquals("[Buy order # filled: Received Diamond x3.|0, Buy order # filled: Received Diamond x2.|0] 0", seen.get("Hal"));
    }

    @Test
    void cancellingAListingOrABuyOrderReturnsTheRemainderOrTheRefundToTheInbox(@TempDir Path dir) {
        Map<String, Object> seen = new HashMap<>();
        // Jon's diamond order fills 4 from Ivy's listing, and he cancels his emerald order. His
        // attempt to cancel Ivy's listing comes before hers, yet the snapshot shows only one
        // cancellation.
        HostScript.play("neoforge", dir.resolve("world"),
                "join Ivy", "join Jon", "wh Ivy 0 0 minecraft:diamond 10", "money Ivy gold 10", "money Jon gold 100",
                step(() -> AHPacketsClient.requestCreateListing(0, 0, 5, "gold", 1, false, false, false)),
                "client Jon", step(() -> AHPacketsClient.requestCreateBuyOrder("minecraft:diamond", 4, 5, "gold")),
                step(() -> AHPacketsClient.requestCreateBuyOrder("minecraft:emerald", 3, 10, "gold")),
                step(() -> AHPacketsClient.requestCancelBuyOrder(order("Jon"))),
                step(() -> AHPacketsClient.requestCancelListing(listing("Ivy"))),
                "client Ivy", step(() -> AHPacketsClient.requestCancelListing(listing("Ivy"))),
                note(seen, "Ivy", () -> slot("Ivy", 0, 0) + " " + inbox("Ivy")),
                note(seen, "Jon", () -> gold("Jon") + " " + inbox("Jon")));
        assertEquals("0 minecraft:air [Sold Diamond x4 to player for 20 gold.|20, Cancelled listing #. Returned Diamond x6 to inbox.|0]",
                seen.get("Ivy"));
        // 100 − 20 paid − 30 held = 50. The 30 refund waits in the inbox instead of returning to
        // the balance.
        assertEquals("50 [Buy order # filled: Received Diamond x4.|0, Cancelled buy order #. Refunded 30 gold.|30]", seen.get("Jon"));
    }
}
