/*
 * Runs the mod under the "forge" host to check its server life: the store opens on start and
 * closes on stop, plus commands, the 1200-tick sweep and logout. offline rebuilds the name-based
 * UUID from "OfflinePlayer:" plus the name, which the tests use to find joined players' rows.
 * HostScript.run takes plain script lines, while play also takes Runnables that run between them;
 * endAuctionsNow writes to the SQLite file directly through JDBC during a session.
 */
package com.welrolin.forge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rpgwarehouse.storage.RPGWarehouseMod;
import com.welrolin.HostScript;
import com.welrolin.client.AHPacketsClient;
import com.welrolin.db.AHDatabaseManager;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Server life through the Forge start: its events for start/stop, commands, ticks and logout. */
class ForgeServerJobsTest {

    private static UUID offline(String name) {
        // nameUUIDFromBytes builds a type 3 UUID from these bytes, so the same name gives the same
        // id in every run.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void startOpensTheStoreStopClosesItAndASecondStartKeepsTheData(@TempDir Path dir) {
        Path world = dir.resolve("world");
        HostScript.run("forge", world, "join Op1 op", "/rpg_auctionhouse admin category create \"Kept Goods\"");
        // The first run leaves its database file inside the world folder.
        assertTrue(Files.isRegularFile(world.resolve("rpg_auction_house/auction_db.db")));
        // Once the host has stopped, the store reports that it is not ready.
        assertFalse(AHDatabaseManager.isReady());
        String again = HostScript.run("forge", world, "join Op1 op", "/rpg_auctionhouse admin category list");
        // The second start on the same world reads back the category made in the first run, next
        // to the seeded Weapons.
        assertTrue(again.contains("[chat Op1] - Kept Goods\n") && again.contains("[chat Op1] - Weapons\n"), again);
    }

    @Test
    void openShowsTheScreenToAPlayerAndIsRefusedForTheConsole(@TempDir Path dir) {
        String out = HostScript.run("forge", dir.resolve("world"), "join Ann",
                "/rpg_auctionhouse open", "screen", "console rpg_auctionhouse open");
        // The player gets the warehouse screen, while the same command from the console is
        // refused.
        assertTrue(out.contains("\"Warehouse Storage\""), out);
        assertTrue(out.contains("[console] Only players can use this command.\n"), out);
    }

    /** The auction with a standing bid is ended by moving its end time (no path ends it sooner). */
    private static void endAuctionsNow(Path world) {
        // Opens the world's database file directly and moves the end of every ACTIVE auction to
        // one second in the past, so the next sweep finds it over.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + world.resolve("rpg_auction_house/auction_db.db"));
                PreparedStatement ps = c.prepareStatement("UPDATE auctions SET end_time = ? WHERE status = 'ACTIVE'")) {
            ps.setTimestamp(1, new Timestamp(System.currentTimeMillis() - 1000));
            ps.executeUpdate();
        } catch (Exception e) {
            // Wrapped unchecked so the Runnable in the script can call this method.
            throw new IllegalStateException(e);
        }
    }

    private static List<String> inbox(String name) {
        return AHDatabaseManager.getInboxMessages(offline(name)).stream().map(m -> m.messageText).toList();
    }

    @Test
    void every1200thTickReturnsExpiredListingsSettlesAuctionsAndFeedsTheAveragePrice(@TempDir Path dir) {
        Path world = dir.resolve("world");
        List<Object> seen = new ArrayList<>();
        String out = HostScript.play("forge", world, "join Sel", "join Bid",
                "wh Sel 0 0 minecraft:gold_nugget 4", "wh Sel 0 1 minecraft:emerald 3", "wh Sel 0 2 minecraft:apple 2",
                "money Sel gold 100", "money Bid gold 100",
                (Runnable) () -> {
                    AHPacketsClient.requestCreateListing(0, 0, 7, "gold", 0, false, false, false); // ends at once
                    AHPacketsClient.requestCreateAuction(0, 2, 5, 0, "gold", 0, false, false); // ends at once, no bid
                    AHPacketsClient.requestCreateAuction(0, 1, 20, 0, "gold", 1, false, false);
                },
                "client Bid",
                (Runnable) () -> AHPacketsClient.requestPlaceBid(AHDatabaseManager.getPlayerAuctions(offline("Sel")).stream()
                        .filter(a -> a.itemSnbt.contains("emerald")).findFirst().orElseThrow().id, 20),
                (Runnable) () -> endAuctionsNow(world),
                "client Sel", "tick 1199",
                (Runnable) () -> {
                    // A marker in the output, so the assertion below can check that no toast came
                    // before the 1200th tick.
                    System.out.println("-- tick 1199");
                    // The emerald's gold average before the sweep, while the bid is still
                    // standing.
                    seen.add(RPGWarehouseMod.averagePriceProvider.get().get("minecraft:emerald").get("gold"));
                },
                "tick",
                (Runnable) () -> {
                    seen.add(RPGWarehouseMod.averagePriceProvider.get().get("minecraft:emerald").get("gold"));
                    seen.add(inbox("Sel"));
                    seen.add(inbox("Bid"));
                });
        int mark = out.indexOf("-- tick 1199");
        // The first toast comes only after the marker: the sweep runs on tick 1200 and not before.
        assertTrue(mark > 0 && out.indexOf("[toast Sel]") > mark, out);
        for (String toast : List.of("Listing Expired: Gold Nugget", "Auction Expired", "Auction Sold")) {
            assertTrue(out.contains(toast), toast);
        }
        assertEquals(20.0 / 3, (Double) seen.get(0), 1e-9); // the standing bid, for the lot of 3
        assertEquals(6.0, (Double) seen.get(1), 1e-9); // the settled trade: 20 / 3 each, in whole units
        String sellerInbox = seen.get(2).toString();
        // The seller's inbox holds one message per outcome: the expired nuggets, the auction with
        // no bids and the 20 gold from the sold emeralds.
        assertTrue(sellerInbox.contains("Gold Nugget x4) expired") && sellerInbox.contains("expired with no bids")
                && sellerInbox.contains("sold! Received 20 gold"), sellerInbox);
        assertTrue(seen.get(3).toString().contains("Won auction"), seen.get(3).toString());
    }

    @Test
    void logoutDropsThePlayersCachedAnnouncementPreference(@TempDir Path dir) throws Exception {
        // The cache is a private static field, so it is read by reflection with a null instance.
        Field field = AHDatabaseManager.class.getDeclaredField("announcementsPreferenceCache");
        field.setAccessible(true);
        Map<?, ?> cache = (Map<?, ?>) field.get(null);
        List<Boolean> cached = new ArrayList<>();
        // Both players turn announcements off, which puts both in the cache; after Lou leaves only
        // Max should remain.
        HostScript.play("forge", dir.resolve("world"), "join Lou", "join Max",
                "/rpg_auctionhouse disable-listing-messages", "client Max", "/rpg_auctionhouse disable-listing-messages",
                (Runnable) () -> cached.add(cache.containsKey(offline("Lou"))),
                "leave Lou",
                (Runnable) () -> {
                    cached.add(cache.containsKey(offline("Lou")));
                    cached.add(cache.containsKey(offline("Max")));
                });
        assertEquals(List.of(true, false, true), cached);
    }
}
