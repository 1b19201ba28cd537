/*
 * Checks the commands and the auction house block under the "neoforge" host as end-to-end scripts
 * whose text output is searched: announcements, placing and removing the block, audit pages,
 * listing changes, categories, server orders, backups and maintenance. Some tests run two sessions
 * on the same world and carry ids or a backup file from the first into the second. offline
 * rebuilds the UUID a joined player has, and count gives how often a text occurs in the output.
 */
package com.welrolin.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrolin.HostScript;
import com.welrolin.WelroLinMod;
import com.welrolin.client.AHPacketsClient;
import com.welrolin.db.AHDatabaseManager;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The command jobs and the block, through the NeoForge start as the host loads it. */
class NeoForgeServerJobsTest {

    private static UUID offline(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private static int count(String out, String text) {
        // The text is quoted so brackets in chat markers are literal, and the limit of -1 keeps
        // trailing empties so a match at the very end is counted.
        return out.split(Pattern.quote(text), -1).length - 1;
    }

    @Test
    void listingAnnouncementsFollowThePlayersChoice(@TempDir Path dir) {
        // Bob turns announcements off before the stick listing and back on before the paper one,
        // so Ann hears both and Bob only the paper.
        String out = HostScript.play("neoforge", dir.resolve("world"), "join Ann", "join Bob", "money Ann gold 10",
                "client Bob", "/rpg_auctionhouse disable-listing-messages",
                "client Ann", "wh Ann 0 0 minecraft:stick 2",
                (Runnable) () -> AHPacketsClient.requestCreateListing(0, 0, 3, "gold", 1, false, false, false),
                "client Bob", "/rpg_auctionhouse enable-listing-messages",
                "client Ann", "wh Ann 0 1 minecraft:paper 2",
                (Runnable) () -> AHPacketsClient.requestCreateListing(0, 1, 3, "gold", 1, false, false, false));
        assertEquals(2, count(out, "[chat Ann] [AH] Ann is selling"), out);
        assertEquals(1, count(out, "[chat Bob] [AH] Ann is selling"), out);
        // Bob's one announcement must come after his enable message.
        assertTrue(out.indexOf("[chat Bob] [AH] Ann is selling Paper") > out.indexOf("[chat Bob] Listing announcements enabled."), out);
    }

    @Test
    void theBlockIsPlacedFacingTheAdminOpensTheScreenAndIsRemovedOnlyWithinReach(@TempDir Path dir) {
        // The block takes Op1's position and facing, 10 64 10 east. Two removals are refused: from
        // 10 64 12 facing south the plain block set at 10 64 14 is in view, and from 3 64 10 the
        // house is 7 blocks away. From 4 64 10, 6 blocks away, it is removed.
        String out = HostScript.play("neoforge", dir.resolve("world"), "join Op1 op",
                "at Op1 10 64 10 east", "/rpg_auctionhouse admin create-auction-house",
                "use Op1 10 64 10", "screen", "key 256",
                (Runnable) () -> WelroLinMod.currentServer.overworld().setBlock(new BlockPos(10, 64, 14),
                        new Block(BlockBehaviour.Properties.of()).defaultBlockState(), 3),
                "at Op1 10 64 12 south", "/rpg_auctionhouse admin remove-auction-house",
                "at Op1 3 64 10 east", "/rpg_auctionhouse admin remove-auction-house",
                "at Op1 4 64 10 east", "/rpg_auctionhouse admin remove-auction-house",
                "use Op1 10 64 10");
        assertTrue(out.contains("[chat Op1] Auction house placed at 10, 64, 10 facing EAST.\n"), out);
        assertTrue(out.contains("\"Warehouse Storage\""), out);
        assertEquals(2, count(out, "[chat Op1] Look at an auction house block within 6 blocks.\n"), out);
        // The final use finds nothing at the old position.
        assertTrue(out.contains("[chat Op1] Auction house removed at 10, 64, 10.\n[host] nothing to use at 10 64 10\n"), out);
    }

    @Test
    void auditShowsTenEntriesAPageAndOnePlayersEntries(@TempDir Path dir) {
        // Both players are operators; 11 category creations by Op1 and one maintenance broadcast
        // by Bob make 12 entries.
        List<String> lines = new ArrayList<>(List.of("join Op1 op", "join Bob op"));
        for (int i = 1; i <= 11; i++) {
            lines.add("/rpg_auctionhouse admin category create \"Audit " + i + "\"");
        }
        lines.addAll(List.of("client Bob", "/rpg_auctionhouse admin broadcast-maintenance 3", "client Op1",
                "/rpg_auctionhouse admin audit", "/rpg_auctionhouse admin audit 2", "/rpg_auctionhouse admin audit 1 Bob",
                "/rpg_auctionhouse admin audit 3"));
        String out = HostScript.run("neoforge", dir.resolve("world"), lines.toArray(String[]::new));
        // Splitting on the header gives the text before page 1, page 1, page 2 and Bob's page; the
        // page 3 request prints no header, so its answer lands in the last part.
        String[] pages = out.split("\\[chat Op1\\] --- Audit log");
        assertEquals(4, pages.length, out);
        // 12 entries at 10 a page: 10 on page 1, then 2.
        assertEquals(10, count(pages[1], "[chat Op1] ["));
        assertEquals(2, count(pages[2], "[chat Op1] ["));
        // Bob's filter finds only his own broadcast.
        assertTrue(pages[3].startsWith(" for Bob, page 1 ---\n[chat Op1] [") && count(pages[3], "[chat Op1] [") == 1
                && pages[3].contains("Admin Bob: Broadcasted maintenance warning: 3 minutes."), pages[3]);
        assertTrue(pages[3].contains("[chat Op1] No audit entries on page 3.\n"), pages[3]);
    }

    @Test
    void modifyListingActsOnLiveListingsAndRefusesUnknownIds(@TempDir Path dir) {
        Path world = dir.resolve("world");
        List<String> ids = new ArrayList<>();
        // The first session creates a diamond and a stick listing and records their ids for the
        // second.
        HostScript.play("neoforge", world, "join Sel", "money Sel gold 100",
                "wh Sel 0 0 minecraft:diamond 5", "wh Sel 0 1 minecraft:stick 8",
                (Runnable) () -> {
                    AHPacketsClient.requestCreateListing(0, 0, 10, "gold", 24, false, false, false);
                    AHPacketsClient.requestCreateListing(0, 1, 2, "gold", 24, false, false, false);
                    for (String item : List.of("diamond", "stick")) {
                        ids.add(AHDatabaseManager.getPlayerActiveListings(offline("Sel")).stream()
                                .filter(l -> l.itemSnbt.contains(item)).findFirst().orElseThrow().id);
                    }
                });
        String a = ids.get(0), b = ids.get(1);
        String ml = "/rpg_auctionhouse admin modify-listing ";
        // A second session on the same world. Viewing names the owner's UUID; the price change to
        // 12 applies to the completion, which sells all 5 diamonds for 60; once b is cancelled its
        // price cannot change.
        String out = HostScript.run("neoforge", world, "join Op1 op", "join Sel", ml + a + " view", ml + a + " price 12", ml + a + " complete",
                ml + b + " cancel", ml + b + " price 3", "/rpg_auctionhouse admin audit 1 Sel",
                ml + "PSNONE22 cancel", ml + "PSNONE22 complete", ml + "PSNONE22 price 5", ml + "PSNONE22 view");
        assertTrue(out.contains("[chat Op1] Listing " + a + " belongs to " + offline("Sel") + ".\n[chat Op1] Changed the price of " + a
                + " to 12.\n[chat Op1] Completed " + a + ".\n[chat Op1] Cancelled " + b + ".\n[chat Op1] Could not change the price.\n"), out);
        assertTrue(out.contains("bought 5 x minecraft:diamond from Sel for 60 gold"), out);
        // Each action on the unknown id is refused, and the session ends with the store closing.
        assertTrue(out.endsWith("[chat Op1] Could not cancel PSNONE22.\n[chat Op1] Could not complete PSNONE22.\n"
                + "[chat Op1] Could not change the price.\n[chat Op1] Listing not found.\n"
                + "[RPG Auction House] SQLite Database connection closed.\n"), out);
    }

    @Test
    void categoriesAreCreatedAssignedListedAndDeletedByQuotedName(@TempDir Path dir) {
        String cat = "/rpg_auctionhouse admin category ";
        // The second create and the second delete of the same name fail; Rare Gems shows in the
        // first list only and the seeded Weapons in both.
        String out = HostScript.run("neoforge", dir.resolve("world"), "join Op1 op",
                cat + "create \"Rare Gems\"", cat + "create \"Rare Gems\"", cat + "assign minecraft:emerald \"Rare Gems\"",
                cat + "list", cat + "delete \"Rare Gems\"", cat + "delete \"Rare Gems\"", cat + "list");
        assertTrue(out.contains("[chat Op1] Created category Rare Gems.\n[chat Op1] Could not create category Rare Gems.\n"
                + "[chat Op1] Assigned minecraft:emerald to category Rare Gems.\n"), out);
        assertEquals(1, count(out, "[chat Op1] - Rare Gems\n"), out);
        assertEquals(2, count(out, "[chat Op1] - Weapons\n"), "a seeded category");
        assertTrue(out.contains("[chat Op1] Deleted category Rare Gems.\n[chat Op1] Could not delete category Rare Gems.\n"), out);
    }

    @Test
    void serverOrdersAreAddedListedRemovedAndEditedWithSuggestions(@TempDir Path dir) {
        String sa = "/rpg_auctionhouse admin server-auction ";
        // The first hand order is refused with an empty hand; once iron ingots are given, hand
        // orders use the held item. Buy-hand completion offers the currencies; remove completion
        // offers each item with an order once, and drops diamond after its order goes. Removing a
        // buy order for emerald, which has only a sell order, fails.
        String out = HostScript.run("neoforge", dir.resolve("world"), "join Op1 op",
                sa + "buy infinite minecraft:diamond 50 gold", sa + "sell infinite minecraft:emerald 80 gold",
                sa + "buy hand gold 5", "give Op1 minecraft:iron_ingot 3", sa + "buy hand gold 5", sa + "sell hand silver 9",
                "suggest " + sa + "buy hand ", "suggest " + sa + "remove ", sa + "remove minecraft:diamond buy",
                sa + "remove minecraft:emerald buy", "suggest " + sa + "remove ", sa + "list", sa + "edit", "screen");
        assertTrue(out.contains("[chat Op1] The server now buys minecraft:diamond for 50 gold.\n"
                + "[chat Op1] The server now sells minecraft:emerald for 80 gold.\n[chat Op1] Hold an item in your main hand.\n"
                + "[chat Op1] The server now buys minecraft:iron_ingot for 5 gold.\n"
                + "[chat Op1] The server now sells minecraft:iron_ingot for 9 silver.\n[suggest] gold\n[suggest] silver\n"
                + "[suggest] minecraft:diamond\n[suggest] minecraft:emerald\n[suggest] minecraft:iron_ingot\n"
                + "[chat Op1] Removed the server BUY order for minecraft:diamond.\n"
                + "[chat Op1] No server BUY order for minecraft:emerald.\n"
                + "[suggest] minecraft:emerald\n[suggest] minecraft:iron_ingot\n"), out);
        // Three orders remain, and each is listed with its admin.
        assertEquals(3, count(out, "| Admin: Op1\n"), out);
        // Infinite orders show ∞ as their available amount on the edit screen.
        assertTrue(out.contains("\"Avail: ∞\"") && !out.contains("server economy"), out);
    }

    private static Path backupOf(String name) throws Exception {
        // Picks the greatest file name, by path ordering, that starts with the name and a dash;
        // the try block closes the directory stream.
        try (Stream<Path> files = Files.list(Path.of("RPG Auction House Backups"))) {
            return files.filter(f -> f.getFileName().toString().startsWith(name + "-")).max(Path::compareTo).orElseThrow();
        }
    }

    @Test
    void backupsAreWrittenAndImportedForTheirOwnerOrForcedOntoAnother(@TempDir Path dir) throws Exception {
        Path world = dir.resolve("world");
        // The first session writes a complete backup and one for Kit, whose single listing is in
        // it.
        String made = HostScript.play("neoforge", world, "join Kit", "money Kit gold 50", "wh Kit 0 0 minecraft:diamond 5",
                (Runnable) () -> AHPacketsClient.requestCreateListing(0, 0, 10, "gold", 24, false, false, false),
                "join Op1 op", "client Op1", "/rpg_auctionhouse admin backup complete", "/rpg_auctionhouse admin backup player Kit");
        assertTrue(made.contains("[chat Op1] Database backup created.\n[chat Op1] Backed up the auction data of Kit.\n"), made);
        Path file = backupOf("Kit");
        String arg = " \"" + file.getFileName() + "\"";
        List<Integer> listings = new ArrayList<>();
        // Importing Kit's file for Bob is refused without force; importing it for Kit works and
        // leaves one listing.
        String same = HostScript.play("neoforge", world, "join Op1 op", "join Kit", "join Bob",
                "/rpg_auctionhouse admin import Bob" + arg, "/rpg_auctionhouse admin import Kit" + arg,
                (Runnable) () -> listings.add(AHDatabaseManager.getPlayerActiveListings(offline("Kit")).size()));
        // On a fresh world, force-import writes Kit's listing to Bob, who then has one.
        String fresh = HostScript.play("neoforge", dir.resolve("world2"), "join Op1 op", "join Bob",
                "/rpg_auctionhouse admin force-import Bob" + arg,
                (Runnable) () -> listings.add(AHDatabaseManager.getPlayerActiveListings(offline("Bob")).size()));
        // The backup folder lies outside the temporary directory, so the file is removed here.
        Files.delete(file);
        assertTrue(same.contains("[chat Op1] The file belongs to another player; use force-import.\n"
                + "[chat Op1] Imported the auction data of Kit.\n"), same);
        assertTrue(fresh.contains("[chat Op1] Imported the auction data of Bob.\n"), fresh);
        assertEquals(List.of(1, 1), listings);
    }

    @Test
    void maintenanceIsToldToEveryone(@TempDir Path dir) {
        String out = HostScript.run("neoforge", dir.resolve("world"), "join Op1 op", "join Bob",
                "/rpg_auctionhouse admin broadcast-maintenance 5");
        // Both the operator and the plain player get the same notice.
        assertTrue(out.contains("[chat Op1] [AH] Server maintenance in 5 minutes!\n[chat Bob] [AH] Server maintenance in 5 minutes!\n"), out);
    }
}
