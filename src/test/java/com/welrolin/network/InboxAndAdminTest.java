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
    void claimingMovesItemsIntoTheWarehouseAndMoneyToTheBalanceUnlessTheWarehouseIsFull(@TempDir Path dir) {
        Map<String, Object> seen = new HashMap<>();
        String out = HostScript.play("neoforge", dir.resolve("world"),
                "join Rae", "join Sam", "wh Rae 0 0 minecraft:diamond 10", "money Rae gold 10", "money Sam gold 100",
                step(() -> AHPacketsClient.requestCreateListing(0, 0, 5, "gold", 1, false, false, false)),
                "client Sam", step(() -> AHPacketsClient.requestCreateBuyOrder("minecraft:diamond", 4, 5, "gold")),
                "client Rae", step(() -> AHPacketsClient.requestCancelListing(listing("Rae"))),
                Trade.fillWarehouse("Rae"), step(() -> System.out.println("# full")),
                step(() -> AHPacketsClient.requestClaimInbox(message("Rae", "Returned Diamond"))),
                step(() -> AHPacketsClient.requestClaimInbox(message("Rae", "Sold"))),
                note(seen, "one", () -> gold("Rae") + " " + inbox("Rae")),
                step(() -> DatabaseManager.setItemInSlot(Trade.id("Rae"), 2, 53, ItemStack.EMPTY)),
                step(AHPacketsClient::requestClaimAllInbox),
                note(seen, "all", () -> slot("Rae", 2, 53) + " " + inbox("Rae")),
                step(AHPacketsClient::requestClearClaimedInbox),
                note(seen, "cleared", () -> inbox("Rae")));
        assertTrue(out.contains("# full\n[sound Rae] minecraft:entity.creeper.primed\n"), "WAREHOUSE_FULL is told as a failure");
        assertEquals("29 [Sold Diamond x4 to player for 20 gold.|20|claimed, Cancelled listing #. Returned Diamond x6 to inbox.|0]",
                seen.get("one"));
        assertEquals("6 minecraft:diamond [Sold Diamond x4 to player for 20 gold.|20|claimed, "
                + "Cancelled listing #. Returned Diamond x6 to inbox.|0|claimed]", seen.get("all"));
        assertTrue(out.contains("[chat Rae] Cleared 2 claimed messages.\n"));
        assertEquals(List.of(), seen.get("cleared"));
    }

    @Test
    void returnedListingsAndAuctionsAreRelistedOnTheirOldTermsOrRefused(@TempDir Path dir) {
        Map<String, Object> seen = new HashMap<>();
        String out;
        try {
            out = HostScript.play("neoforge", dir.resolve("world"),
                    "join Uma", "wh Uma 0 0 minecraft:diamond 5", "wh Uma 0 1 minecraft:emerald 2", "money Uma gold 3",
                    step(() -> AHPacketsClient.requestCreateListing(0, 0, 4, "gold", 2, true, false, true)),
                    step(() -> AHPacketsClient.requestCancelListing(listing("Uma"))),
                    step(() -> AHPacketsClient.requestCreateAuction(0, 1, 30, 90, "gold", 1, false, false)),
                    step(() -> AHPacketsClient.requestCancelAuction(Trade.auction("Uma"))),
                    step(() -> AHPacketsClient.requestRelistInbox(message("Uma", "Returned Diamond"))),
                    "money Uma gold 10", Trade.fillWarehouse("Uma"),
                    step(() -> AHPacketsClient.requestRelistInbox(message("Uma", "Returned Diamond"))),
                    step(() -> DatabaseManager.setItemInSlot(Trade.id("Uma"), 2, 53, ItemStack.EMPTY)),
                    step(() -> ModConfig.get().maxAuctionHouseListings = 0),
                    step(() -> AHPacketsClient.requestRelistInbox(message("Uma", "Returned Diamond"))),
                    step(() -> ModConfig.get().maxAuctionHouseListings = 10),
                    step(() -> AHPacketsClient.requestRelistInbox(message("Uma", "Returned Diamond"))),
                    step(() -> DatabaseManager.setItemInSlot(Trade.id("Uma"), 2, 52, ItemStack.EMPTY)),
                    step(() -> AHPacketsClient.requestRelistInbox(message("Uma", "Returned Emerald"))),
                    note(seen, "relisted", () -> gold("Uma") + " " + slot("Uma", 2, 53) + " " + slot("Uma", 2, 52) + " " + inbox("Uma")
                            + AHDatabaseManager.getPlayerActiveListings(Trade.id("Uma")).stream()
                                    .map(l -> l.priceEach + " " + l.anonymous + " " + l.autoRefill).toList()
                            + AHDatabaseManager.getPlayerAuctions(Trade.id("Uma")).stream().map(a -> a.startPrice + "/" + a.buyoutPrice).toList()));
        } finally {
            ModConfig.get().maxAuctionHouseListings = 10;
        }
        assertTrue(out.contains("[chat Uma] You cannot pay the listing fee to relist.\n"));
        assertTrue(out.contains("[chat Uma] Your warehouse tab has no empty slot.\n"));
        assertTrue(out.contains("[chat Uma] You have reached your limit of active listings and auctions.\n"));
        assertEquals(2, out.split("\\[chat Uma\\] Relisted\\.\n", -1).length - 1);
        assertEquals("7 5 minecraft:diamond locked 2 minecraft:emerald locked [Cancelled listing #. Returned Diamond x5 to inbox.|0|claimed, "
                + "Cancelled auction #. Returned Emerald x2 to inbox.|0|claimed][4 true true][30/90]", seen.get("relisted"));
    }

    @Test
    void operatorsCreateAndRemoveServerOrdersAndModerateListings(@TempDir Path dir) {
        Map<String, Object> seen = new HashMap<>();
        String out = HostScript.play("neoforge", dir.resolve("world"),
                "join Vic op", "join Wes", "wh Wes 0 0 minecraft:diamond 5", "wh Wes 0 1 minecraft:emerald 5",
                "wh Wes 0 2 minecraft:stone 5", "money Wes gold 10",
                step(() -> AHPacketsClient.requestAdminCreateServerOrder("minecraft:coal", 1, 9, "gold", true)),
                step(() -> AHPacketsClient.requestAdminCreateServerOrder("minecraft:coal", 1, 12, "gold", false)),
                step(() -> AHPacketsClient.requestAdminRemoveServerOrder("minecraft:coal:SELL")),
                note(seen, "orders", AHDatabaseManager::getServerOrdersList),
                "client Wes",
                step(() -> AHPacketsClient.requestCreateListing(0, 0, 5, "gold", 1, false, false, false)),
                note(seen, "diamonds", () -> listing("Wes")),
                step(() -> AHPacketsClient.requestCreateListing(0, 1, 5, "gold", 1, false, false, false)),
                note(seen, "emeralds", () -> listing("Wes")),
                step(() -> AHPacketsClient.requestCreateListing(0, 2, 5, "gold", 1, false, false, false)),
                note(seen, "stone", () -> listing("Wes")),
                "client Vic",
                step(() -> AHPacketsClient.requestAdminRemoveServerOrder("ACTION|MOD_PRICE|" + seen.get("diamonds") + "||7")),
                step(() -> AHPacketsClient.requestAdminRemoveServerOrder("ACTION|MOD_COMPLETE|" + seen.get("diamonds") + "||0")),
                step(() -> AHPacketsClient.requestAdminRemoveServerOrder("ACTION|MOD_CANCEL|" + seen.get("emeralds") + "||0")),
                step(() -> AHPacketsClient.requestAdminRemoveServerOrder((String) seen.get("stone"))),
                note(seen, "Wes", () -> slot("Wes", 0, 0) + " " + slot("Wes", 0, 1) + " " + slot("Wes", 0, 2) + " " + inbox("Wes")
                        + " " + AHDatabaseManager.getPlayerActiveListings(Trade.id("Wes")).size()));
        assertEquals(1, ((List<?>) seen.get("orders")).size());
        assertTrue(((List<?>) seen.get("orders")).get(0).toString().endsWith("| Item: minecraft:coal | Type: BUY | Price: 9 gold | Admin: Vic"));
        assertTrue(out.contains("[chat Vic] Removed the server order for minecraft:coal.\n"));
        assertTrue(out.contains("[chat Vic] Changed the price of " + seen.get("diamonds") + " to 7.\n"));
        assertEquals("0 minecraft:air 0 minecraft:air 0 minecraft:air [Admin force-completed listing #. Sold remaining Diamond x5 to Server "
                + "for 35 gold.|35, Admin cancelled listing #. Returned Emerald x5 to inbox.|0, "
                + "Admin cancelled listing #. Returned Stone x5 to inbox.|0] 0", seen.get("Wes"));
    }

    @Test
    void operatorsManageCategoriesAndRunTheUtilities(@TempDir Path dir) throws Exception {
        Path world = dir.resolve("world");
        Map<String, Object> seen = new HashMap<>();
        String out = HostScript.play("neoforge", world,
                "join Xia op", "join Yan", "wh Xia 0 0 minecraft:diamond 2", "money Xia gold 10",
                step(() -> AHPacketsClient.requestAdminRemoveServerOrder("ACTION|CATEGORY_CREATE|Gems||0")),
                step(() -> AHPacketsClient.requestAdminRemoveServerOrder("ACTION|CATEGORY_ASSIGN|minecraft:diamond|Gems|0")),
                note(seen, "assigned", () -> AHDatabaseManager.getItemCategory(new ItemStack(net.minecraft.world.item.Items.DIAMOND))),
                step(() -> AHPacketsClient.requestAdminRemoveServerOrder("ACTION|CATEGORY_DELETE|Gems||0")),
                note(seen, "deleted", () -> AHDatabaseManager.getItemCategory(new ItemStack(net.minecraft.world.item.Items.DIAMOND))
                        + " " + AHDatabaseManager.getCategories().contains("Gems")),
                step(() -> AHPacketsClient.requestCreateAuction(0, 0, 5, 0, "gold", 1, false, false)),
                Trade.sql(world, "UPDATE auctions SET end_time = 0"),
                step(() -> AHPacketsClient.requestAdminRemoveServerOrder("ACTION|UTIL_FORCE_EXPIRE|||0")),
                note(seen, "expired", () -> inbox("Xia")),
                step(() -> AHPacketsClient.requestAdminRemoveServerOrder("ACTION|UTIL_MAINTENANCE|||10")),
                step(() -> AHPacketsClient.requestAdminRemoveServerOrder("ACTION|UTIL_BACKUP|||0")));
        assertTrue(out.contains("[chat Xia] Created category Gems.\n[sound Xia] minecraft:entity.experience_orb.pickup\n"));
        assertEquals("Gems", seen.get("assigned"));
        assertEquals("Resources false", seen.get("deleted"));
        assertEquals(List.of("Your auction # expired with no bids. Returned Diamond x2.|0"), seen.get("expired"));
        assertTrue(out.contains("[chat Xia] Checked for expired listings and auctions.\n"));
        assertTrue(out.contains("[chat Yan] [AH] Server maintenance in 10 minutes!\n"));
        java.util.regex.Matcher backup = java.util.regex.Pattern.compile("\\[chat Xia\\] Database backup created \\((.+)\\)\\.\n").matcher(out);
        assertTrue(backup.find(), out);
        // The backup goes to the working directory; this run's file is removed again.
        assertTrue(java.nio.file.Files.deleteIfExists(Path.of("RPG Auction House Backups", "Player-AH-Backup-complete-" + backup.group(1) + ".db")));
        assertFalse(out.contains("creeper"), out);
    }

    @Test
    void everySyncPayloadArrivesAtTheClientAsTheServerStateIs(@TempDir Path dir) {
        Map<String, Object> seen = new HashMap<>();
        List<Object> got = new java.util.ArrayList<>();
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
        List<?> sent = (List<?>) seen.get("sent");
        List<String> differences = new java.util.ArrayList<>();
        same(sent.get(0), last(got, AHPackets.SyncBrowsePayload.class).listings(), "browse", differences);
        same(sent.get(1), last(got, AHPackets.SyncAuctionsPayload.class).auctions(), "auctions", differences);
        AHPackets.SyncMyListingsPayload mine = last(got, AHPackets.SyncMyListingsPayload.class);
        same(sent.get(2), List.of(mine.listings(), mine.buyOrders(), mine.playerAuctions(), mine.playerBids()), "mine", differences);
        same(sent.get(3), last(got, AHPackets.SyncInboxPayload.class).messages(), "inbox", differences);
        same(sent.get(4), last(got, AHPackets.SyncServerOrdersPayload.class).orders(), "orders", differences);
        AHPackets.UpdateAHWarehousePayload warehouse = last(got, AHPackets.UpdateAHWarehousePayload.class);
        same(List.of(sent.get(5), sent.get(6), sent.get(7)), List.of(warehouse.lockedSlots(), warehouse.categories(),
                warehouse.items().get(0) + " locked"), "warehouse", differences);
        assertEquals(List.of(), differences);
        assertEquals(List.of("Abe", "Server", "Zed"), last(got, AHPackets.SyncBrowsePayload.class).listings().stream()
                .map(l -> l.sellerName).distinct().sorted().toList());
        assertEquals("Zed", last(got, AHPackets.SyncAuctionsPayload.class).auctions().get(0).sellerName);
        assertTrue(((List<?>) sent.get(4)).stream().anyMatch(o -> o.toString().startsWith("LOG|")), "an operator gets the audit lines");
        AHPackets.ShowToastPayload toast = last(got, AHPackets.ShowToastPayload.class);
        assertEquals("\u00a7aBuy Order Filled: Diamond x10: 10 minecraft:diamond", toast.title().getString() + ": "
                + toast.description().getString() + ": " + toast.icon());
        assertFalse(out.contains("[toast Zed]"), "the toast went to the capture");
    }

    private static <T> T last(List<Object> got, Class<T> type) {
        return got.stream().filter(type::isInstance).map(type::cast).reduce((a, b) -> b).orElseThrow();
    }

    /**
     * Compares field by field; sellerName is checked on its own, times to the second, and a null
     * text travels as "".
     */
    private static void same(Object sent, Object got, String path, List<String> differences) {
        if (sent instanceof List<?> a && got instanceof List<?> b) {
            if (a.size() != b.size()) {
                differences.add(path + ": " + a.size() + " sent, " + b.size() + " got");
                return;
            }
            for (int i = 0; i < a.size(); i++) {
                same(a.get(i), b.get(i), path + "[" + i + "]", differences);
            }
        } else if (sent instanceof java.util.Date a && got instanceof java.util.Date b) {
            if (Math.abs(a.getTime() - b.getTime()) > 1000) {
                differences.add(path + ": " + a + " sent, " + b + " got");
            }
        } else if (sent instanceof AHDatabaseManager.Listing || sent instanceof AHDatabaseManager.BuyOrder
                || sent instanceof AHDatabaseManager.AuctionListing || sent instanceof AHDatabaseManager.InboxMessage) {
            for (java.lang.reflect.Field field : sent.getClass().getFields()) {
                try {
                    if (!field.getName().equals("sellerName")) {
                        same(field.get(sent), field.get(got), path + "." + field.getName(), differences);
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        } else if (!java.util.Objects.equals(sent == null ? "" : sent.toString(), got == null ? "" : got.toString())) {
            differences.add(path + ": " + sent + " sent, " + got + " got");
        }
    }

    @Test
    void theScreenShowsTheSellerAndKeepsItsFilterWhenTheListsAreSentAgain(@TempDir Path dir) {
        String out = HostScript.play("neoforge", dir.resolve("world"),
                "join Pat", "join Quin", "wh Quin 0 0 minecraft:stone 10", "wh Quin 0 1 minecraft:diamond 10",
                "money Quin gold 10", "money Pat gold 10", "client Quin",
                step(() -> AHPacketsClient.requestCreateListing(0, 0, 5, "gold", 1, false, false, false)),
                step(() -> AHPacketsClient.requestCreateListing(0, 1, 6, "gold", 1, false, false, false)),
                "client Pat", "/rpg_auctionhouse open",
                // What the category dropdown sends, then a buy order, after which the server sends the lists again.
                step(() -> AHPacketsClient.requestBrowse("", "Blocks", "start_time", false)),
                step(() -> AHPacketsClient.requestCreateBuyOrder("minecraft:emerald", 1, 1, "gold")),
                "hover 299 114", "screen");
        String screen = out.substring(out.lastIndexOf("[sound Pat]"));
        assertTrue(screen.contains("\"Stone\"") && !screen.contains("\"Diamond\"") && !screen.contains("\"Emerald\""), screen);
        assertTrue(screen.contains("tooltip: Seller: Quin\n"), screen);
    }
}
