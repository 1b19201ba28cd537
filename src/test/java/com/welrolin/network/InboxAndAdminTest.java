/*
 * Checks claiming and relisting inbox items, the operator expiry action, and the sync payloads,
 * all through a scripted NeoForge host using the client request calls. The scripts switch the
 * acting client, run requests and capture snapshots into `seen`, and the output text is searched
 * for chat, sound and toast lines. The sync test registers client receivers that gather every
 * payload into a list. Its snapshot of the database is then compared with the last payload of each
 * type, using the recursive `same` walk and the `last` picker. Config changes are undone in
 * `finally` blocks.
 */
package com.welrolin.network;

import static com.welrolin.network.Trade.gold;
import static com.welrolin.network.Trade.inbox;
import static com.welrolin.network.Trade.listing;
import static com.welrolin.network.Trade.message;
import static com.welrolin.network.Trade.note;
import static com.welrolin.network.Trade.slot;
import static com.welrolin.network.Trade.step;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rpgwarehouse.storage.config.ModConfig;
import com.rpgwarehouse.storage.db.DatabaseManager;
import com.welrolin.HostScript;
import com.welrolin.client.AHPacketsClient;
import com.welrolin.db.AHDatabaseManager;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** G8, G9 and the sync payloads, through the packets the screen sends. */
class InboxAndAdminTest {

    @Test
    void claimingPaysTheBalanceAndAFullWarehouseIsToldAsAFailure(@TempDir Path dir) {
        Map<String, Object> seen = new HashMap<>();
        // Sam's buy order for 4 diamonds matches Rae's listing, and Rae then cancels the remaining
        // 6. After her warehouse is filled, the first claim has nowhere to put the items, while
        // the second claim only moves money.
        String out = HostScript.play("neoforge", dir.resolve("world"),
                "join Rae", "join Sam", "wh Rae 0 0 minecraft:diamond 10", "money Rae gold 10", "money Sam gold 100",
                step(() -> AHPacketsClient.requestCreateListing(0, 0, 5, "gold", 1, false, false, false)),
                "client Sam", step(() -> AHPacketsClient.requestCreateBuyOrder("minecraft:diamond", 4, 5, "gold")),
                "client Rae", step(() -> AHPacketsClient.requestCancelListing(listing("Rae"))),
                Trade.fillWarehouse("Rae"), step(() -> System.out.println("# full")),
                step(() -> AHPacketsClient.requestClaimInbox(message("Rae", "Returned Diamond"))),
                step(() -> AHPacketsClient.requestClaimInbox(message("Rae", "Sold"))),
                note(seen, "one", () -> gold("Rae") + " " + inbox("Rae")));
        // The marker is printed just before the claim, so the failure sound must follow it
        // directly to be tied to that claim.
        assertTrue(out.contains("# full\n[sound Rae] minecraft:entity.creeper.primed\n"), "WAREHOUSE_FULL is told as a failure");
        // 10 gold − 1 gold listing fee + 20 gold from the sale = 29. The returned diamonds stay
        // unclaimed because the warehouse was full.
        assertEquals("29 [Sold Diamond x4 to player for 20 gold.|20|claimed, Cancelled listing #. Returned Diamond x6 to inbox.|0]",
                seen.get("one"));
    }

    @Test
    void returnedListingsAndAuctionsAreRelistedOnTheMessagesTermsOrRefused(@TempDir Path dir) {
        Map<String, Object> seen = new HashMap<>();
        String out;
        try {
            // Gold trace: 3 − 2 (listing fee) leaves 1, too little to pay the 2-gold relist fee.
            // After 10 more, the fee leaves 9. The later relists first hit a full tab, then the
            // listing limit of 0, and succeed only once slots 53 and 52 have been emptied.
            out = HostScript.play("neoforge", dir.resolve("world"),
                    "join Uma", "wh Uma 0 0 minecraft:diamond 5", "wh Uma 0 1 minecraft:emerald 2", "money Uma gold 3", "money Uma silver 1",
                    step(() -> AHPacketsClient.requestCreateListing(0, 0, 4, "gold", 2, true, false, true)),
                    step(() -> AHPacketsClient.requestCancelListing(listing("Uma"))),
                    step(() -> AHPacketsClient.requestCreateAuction(0, 1, 30, 90, "silver", 1, false, false)),
                    step(() -> AHPacketsClient.requestCancelAuction(Trade.auction("Uma"))),
                    step(() -> AHPacketsClient.requestRelistInbox(message("Uma", "Returned Diamond"))),
                    "money Uma gold 10", "money Uma silver 1", Trade.fillWarehouse("Uma"),
                    step(() -> AHPacketsClient.requestRelistInbox(message("Uma", "Returned Diamond"))),
                    step(() -> DatabaseManager.setItemInSlot(Trade.id("Uma"), 2, 53, ItemStack.EMPTY)),
                    step(() -> ModConfig.get().maxAuctionHouseListings = 0),
                    step(() -> AHPacketsClient.requestRelistInbox(message("Uma", "Returned Diamond"))),
                    step(() -> ModConfig.get().maxAuctionHouseListings = 10),
                    step(() -> AHPacketsClient.requestRelistInbox(message("Uma", "Returned Diamond"))),
                    step(() -> DatabaseManager.setItemInSlot(Trade.id("Uma"), 2, 52, ItemStack.EMPTY)),
                    step(() -> AHPacketsClient.requestRelistInbox(message("Uma", "Returned Emerald"))),
                    note(seen, "relisted", () -> gold("Uma") + " " + slot("Uma", 2, 53) + " " + slot("Uma", 2, 52) + " " + inbox("Uma")
                            + AHDatabaseManager.getPlayerActiveListings(Trade.id("Uma")).stream().map(l -> l.priceEach + " "
                                    + l.currencyGroup + " " + hours(l.startTime, l.endTime) + " " + l.anonymous + " " + l.autoRefill).toList()
                            + AHDatabaseManager.getPlayerAuctions(Trade.id("Uma")).stream().map(a -> a.startPrice + " " + a.currencyGroup
                                    + " " + hours(a.startTime, a.endTime) + " " + a.buyoutPrice).toList()));
        } finally {
            // The config object comes from a static getter, so without this reset the limit of 0
            // could outlive this test.
            ModConfig.get().maxAuctionHouseListings = 10;
        }
        assertTrue(out.contains("[chat Uma] You cannot pay the listing fee to relist.\n"));
        assertTrue(out.contains("[chat Uma] Your warehouse tab has no empty slot.\n"));
        assertTrue(out.contains("[chat Uma] You have reached your limit of active listings and auctions.\n"));
        // Splitting on the message with limit −1 keeps trailing empty pieces, so pieces minus one
        // counts the occurrences: exactly two relists succeed.
        assertEquals(2, out.split("\\[chat Uma\\] Relisted\\.\n", -1).length - 1);
        // Both returns are marked claimed and sit in the freed slots. The relisted listing reads 4
        // gold over 2 hours with both flags false, even though the original passed true for them.
        // The relisted auction keeps 30 silver over 1 hour with a buyout of 0, where the original
        // had 90.
        assertEquals("9 5 minecraft:diamond locked 2 minecraft:emerald locked [Cancelled listing #. Returned Diamond x5 to inbox.|0|claimed, "
                + "Cancelled auction #. Returned Emerald x2 to inbox.|0|claimed][4 gold 2 false false][30 silver 1 0]", seen.get("relisted"));
    }

    /**
     * Returns the length of a span rounded to whole hours, so a 2-hour listing whose timestamps
     * differ by a few milliseconds still reads 2.
     */
    private static long hours(java.sql.Timestamp start, java.sql.Timestamp end) {
        return Math.round((end.getTime() - start.getTime()) / 3600000.0);
    }

    @Test
    void theExpiryCheckReturnsEndedListingsAndAuctionsAtOnce(@TempDir Path dir) {
        Path world = dir.resolve("world");
        Map<String, Object> seen = new HashMap<>();
        // Both end times are forced to 0 and the operator action string is sent at once. No tick
        // runs, so the two returns can only come from the expiry check this request triggers.
        String out = HostScript.play("neoforge", world,
                "join Xia op", "wh Xia 0 0 minecraft:diamond 2", "wh Xia 0 1 minecraft:emerald 3", "money Xia gold 10",
                step(() -> AHPacketsClient.requestCreateListing(0, 0, 5, "gold", 1, false, false, false)),
                step(() -> AHPacketsClient.requestCreateAuction(0, 1, 5, 0, "gold", 1, false, false)),
                Trade.sql(world, "UPDATE listings SET end_time = 0"), Trade.sql(world, "UPDATE auctions SET end_time = 0"),
                step(() -> AHPacketsClient.requestAdminRemoveServerOrder("ACTION|UTIL_FORCE_EXPIRE|||0")),
                note(seen, "expired", () -> inbox("Xia")));
        // The listing return carries 0 as its amount, the same as the expired auction.
        assertEquals(List.of("Your listing # (Diamond x2) expired. Claim it here.|0",
                "Your auction # expired with no bids. Returned Emerald x3.|0"), seen.get("expired"));
        assertTrue(out.contains("[chat Xia] Checked for expired listings and auctions.\n"));
    }

    @Test
    void everySyncPayloadArrivesAtTheClientAsTheServerStateIs(@TempDir Path dir) {
        Map<String, Object> seen = new HashMap<>();
        List<Object> got = new java.util.ArrayList<>();
        // Zed, an operator, sets up a coal server order, an emerald listing and a stone auction.
        // Abe lists diamonds and coal and bids on Zed's auction. Zed then opens the auction house,
        // so the buy order below is made with the menu open.
        String out = HostScript.play("neoforge", dir.resolve("world"),
                "join Zed op", "join Abe", "wh Abe 0 0 minecraft:diamond 10", "wh Abe 0 1 minecraft:coal 2", "wh Zed 0 0 minecraft:emerald 5",
                "wh Zed 0 1 minecraft:stone 3", "money Zed gold 100", "money Abe gold 100",
                step(() -> AHPacketsClient.requestAdminCreateServerOrder("minecraft:coal", 1, 9, "gold", true)),
                step(() -> AHPacketsClient.requestCreateListing(0, 0, 8, "gold", 2, true, false, true)),
                step(() -> AHPacketsClient.requestCreateAuction(0, 1, 5, 50, "gold", 1, false, false)),
                "client Abe", step(() -> AHPacketsClient.requestCreateListing(0, 0, 4, "gold", 1, false, false, false)),
                step(() -> AHPacketsClient.requestCreateListing(0, 1, 10, "gold", 1, false, false, false)),
                step(() -> AHPacketsClient.requestPlaceBid(Trade.auction("Zed"), 5)),
                "client Zed", "/rpg_auctionhouse open",
                step(() -> {
                    // Each payload type is routed into `got`. This lets the test read what reached
                    // the client instead of relying on printed host output.
                    com.rpgwarehouse.storage.platform.Platform platform = com.rpgwarehouse.storage.platform.Platform.get();
                    platform.registerClientReceiver(AHPackets.SyncBrowsePayload.TYPE, got::add);
                    platform.registerClientReceiver(AHPackets.SyncAuctionsPayload.TYPE, got::add);
                    platform.registerClientReceiver(AHPackets.SyncMyListingsPayload.TYPE, got::add);
                    platform.registerClientReceiver(AHPackets.SyncInboxPayload.TYPE, got::add);
                    platform.registerClientReceiver(AHPackets.SyncServerOrdersPayload.TYPE, got::add);
                    platform.registerClientReceiver(AHPackets.UpdateAHWarehousePayload.TYPE, got::add);
                    platform.registerClientReceiver(AHPackets.ShowToastPayload.TYPE, got::add);
                }),
                // Fills 10 of 12 from Abe's listing: a toast, then every list is sent again to the open menu.
                step(() -> AHPacketsClient.requestCreateBuyOrder("minecraft:diamond", 12, 6, "gold")),
                note(seen, "sent", () -> {
                    java.util.UUID zed = Trade.id("Zed");
                    // The server-orders list is copied into a mutable list so the audit lines can
                    // be appended, matching what the orders payload is expected to carry for an
                    // operator.
                    List<String> orders = new java.util.ArrayList<>(AHDatabaseManager.getServerOrdersList());
                    AHDatabaseManager.getAuditLogs(1, 50).forEach(log -> orders.add("LOG|" + log));
                    return List.of(
                            AHDatabaseManager.getActiveListings("", "All", "start_time", false),
                            AHDatabaseManager.getActiveAuctions("", "All", "start_time", false),
                            List.of(AHDatabaseManager.getPlayerActiveListings(zed), AHDatabaseManager.getPlayerActiveBuyOrders(zed),
                                    AHDatabaseManager.getPlayerAuctions(zed), AHDatabaseManager.getPlayerActiveBids(zed)),
                            AHDatabaseManager.getInboxMessages(zed), orders, DatabaseManager.getLockedSlots(zed),
                            AHDatabaseManager.getCategories(), Trade.slot("Zed", 0, 0));
                }),
                step(AHPacketsClient::registerClient));
        // The snapshot's positions follow the order of the list built above: browse, auctions, own
        // lists, inbox, orders, locked slots, categories, slot text.
        List<?> sent = (List<?>) seen.get("sent");
        List<String> differences = new java.util.ArrayList<>();
        // Only the last payload of each type is compared, because the buy order makes the server
        // send every list again after earlier syncs.
        same(sent.get(0), last(got, AHPackets.SyncBrowsePayload.class).listings(), "browse", differences);
        same(sent.get(1), last(got, AHPackets.SyncAuctionsPayload.class).auctions(), "auctions", differences);
        AHPackets.SyncMyListingsPayload mine = last(got, AHPackets.SyncMyListingsPayload.class);
        same(sent.get(2), List.of(mine.listings(), mine.buyOrders(), mine.playerAuctions(), mine.playerBids()), "mine", differences);
        same(sent.get(3), last(got, AHPackets.SyncInboxPayload.class).messages(), "inbox", differences);
        same(sent.get(4), last(got, AHPackets.SyncServerOrdersPayload.class).orders(), "orders", differences);
        AHPackets.UpdateAHWarehousePayload warehouse = last(got, AHPackets.UpdateAHWarehousePayload.class);
        // The lock marker is appended to the payload's first item so that it reads like the slot
        // text of Zed's listed emerald slot.
        same(List.of(sent.get(5), sent.get(6), sent.get(7)), List.of(warehouse.lockedSlots(), warehouse.categories(),
                warehouse.items().get(0) + " locked"), "warehouse", differences);
        // Gathering all mismatches before asserting shows every differing field in one failure,
        // not just the first.
        assertEquals(List.of(), differences);
        // `same` skips sellerName, so it is checked here on its own: the browse list names both
        // players and the server order's seller.
        assertEquals(List.of("Abe", "Server", "Zed"), last(got, AHPackets.SyncBrowsePayload.class).listings().stream()
                .map(l -> l.sellerName).distinct().sorted().toList());
        assertEquals("Zed", last(got, AHPackets.SyncAuctionsPayload.class).auctions().get(0).sellerName);
        assertTrue(((List<?>) sent.get(4)).stream().anyMatch(o -> o.toString().startsWith("LOG|")), "an operator gets the audit lines");
        AHPackets.ShowToastPayload toast = last(got, AHPackets.ShowToastPayload.class);
        // The title starts with a colour formatting code. The icon is the filled stack of 10
        // diamonds, not the 12 ordered.
        assertEquals("\u00a7aBuy Order Filled: Diamond x10: 10 minecraft:diamond", toast.title().getString() + ": "
                + toast.description().getString() + ": " + toast.icon());
        // The registered receiver took the toast, so the host did not print it.
        assertFalse(out.contains("[toast Zed]"), "the toast went to the capture");
    }

    private static <T> T last(List<Object> got, Class<T> type) {
        // `reduce` keeps the later element at each step, so the result is the last payload of that
        // type. `orElseThrow` fails the test when none arrived.
        return got.stream().filter(type::isInstance).map(type::cast).reduce((a, b) -> b).orElseThrow();
    }

    /**
     * Compares field by field; sellerName is checked on its own, times to the second, and a null
     * text travels as "".
     */
    private static void same(Object sent, Object got, String path, List<String> differences) {
        // Lists are compared position by position, with the index added to the path, e.g.
        // "mine[2][0].startPrice".
        if (sent instanceof List<?> a && got instanceof List<?> b) {
            // On a length mismatch the lists are not walked, so one size line stands for the whole
            // subtree.
            if (a.size() != b.size()) {
                differences.add(path + ": " + a.size() + " sent, " + b.size() + " got");
                return;
            }
            for (int i = 0; i < a.size(); i++) {
                same(a.get(i), b.get(i), path + "[" + i + "]", differences);
            }
        } else if (sent instanceof java.util.Date a && got instanceof java.util.Date b) {
            // `java.sql.Timestamp` is a Date, so database times fall here. Anything within 1000 ms
            // counts as equal, e.g. 12:00:00.900 against 12:00:01.400.
            if (Math.abs(a.getTime() - b.getTime()) > 1000) {
                differences.add(path + ": " + a + " sent, " + b + " got");
            }
        } else if (sent instanceof AHDatabaseManager.Listing || sent instanceof AHDatabaseManager.BuyOrder
                || sent instanceof AHDatabaseManager.AuctionListing || sent instanceof AHDatabaseManager.InboxMessage) {
            // `getFields` returns only public fields, inherited ones included. Each field is read
            // from both objects and compared recursively.
            for (java.lang.reflect.Field field : sent.getClass().getFields()) {
                try {
                    if (!field.getName().equals("sellerName")) {
                        same(field.get(sent), field.get(got), path + "." + field.getName(), differences);
                    }
                } catch (IllegalAccessException e) {
                    // A public field should be readable, so an access failure is treated as a
                    // broken test setup rather than a difference.
                    throw new IllegalStateException(e);
                }
            }
        } else if (!java.util.Objects.equals(sent == null ? "" : sent.toString(), got == null ? "" : got.toString())) {
            // The fallback compares text forms, with null read as "", so a null sent value matches
            // an empty received string.
            differences.add(path + ": " + sent + " sent, " + got + " got");
        }
    }
}
