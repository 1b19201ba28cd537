/*
 * Checks store rules directly against a fresh database: audit paging and its player filter, how an
 * item's category is chosen, per-player backup and import with rollback, and which command sources
 * reach the admin branch. Each test runs between open and close, so the store is initialised under
 * that test's own temporary world and no rows carry over. The backup helper writes into a folder
 * relative to the working directory rather than the temporary one, so the import test deletes its
 * files itself.
 */
package com.welrolin.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.welrolin.command.AHCommands;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the server jobs rest on, against the store of a temporary world. */
class ServerRulesTest {

    @TempDir
    Path dir;

    @BeforeEach
    void open() {
        // Runs before each test, so every test starts from an empty store inside its own temporary
        // world.
        AHDatabaseManager.init(dir.resolve("world"));
    }

    @AfterEach
    void close() {
        // JUnit runs this after each test, failed ones included, so the store opened by init is
        // closed every time.
        AHDatabaseManager.close();
    }

    @Test
    void auditPagesHoldTenAndThePlayerFilterMatchesNameOrActionIgnoringCase() {
        // These 23 entries by Op1 plus the three below make 26, so pages of 10 hold 10, 10 and 6,
        // and page 4 is empty.
        for (int i = 0; i < 23; i++) {
            AHDatabaseManager.logAudit("Op1", "entry " + i);
        }
        // Of these three, Zed matches by name and the trade line by the lower-case word in its
        // action; Zeddy must not match, so a longer name that starts with the query does not
        // count.
        AHDatabaseManager.logAudit("Zed", "Created Category 'Z'");
        AHDatabaseManager.logAudit("AHSystem", "Trade: zed bought 1 x minecraft:stick");
        AHDatabaseManager.logAudit("Zeddy", "Backup Complete Database");
        assertEquals(List.of(10, 10, 6, 0), List.of(AHDatabaseManager.getAuditLogs(1, 10).size(),
                AHDatabaseManager.getAuditLogs(2, 10).size(), AHDatabaseManager.getAuditLogs(3, 10).size(),
                AHDatabaseManager.getAuditLogs(4, 10).size()));
        List<String> zed = AHDatabaseManager.getPlayerAuditLogs("ZED", 1, 10);
        assertEquals(2, zed.size(), zed.toString());
        // A filtered line ends with "Admin <name>: <action>".
        assertTrue(zed.stream().anyMatch(l -> l.endsWith("Admin Zed: Created Category 'Z'")), zed.toString());
        // Two matches at one per page: page 2 holds the second and page 3 holds nothing.
        assertEquals(1, AHDatabaseManager.getPlayerAuditLogs("zed", 2, 1).size());
        assertEquals(0, AHDatabaseManager.getPlayerAuditLogs("zed", 3, 1).size());
    }

    /**
     * The category of a one-item stack of the given item.
     */
    private static String category(Item item) {
        return AHDatabaseManager.getItemCategory(new ItemStack(item));
    }

    @Test
    void itemCategoryTakesTheAssignmentThenTheItemTypeThenTheIdWords() {
        // The type decides before the words in the id: a diamond sword is a weapon, not a resource.
        assertEquals(List.of("Weapons", "Weapons", "Armor", "Armor", "Tools", "Tools", "Blocks", "Resources", "Resources", "Uncategorized"),
                List.of(category(Items.DIAMOND_SWORD), category(Items.BOW), category(Items.DIAMOND_CHESTPLATE), category(Items.ELYTRA),
                        category(Items.DIAMOND_PICKAXE), category(Items.SHEARS), category(Items.DIAMOND_BLOCK),
                        category(Items.DIAMOND), category(Items.AMETHYST_SHARD), category(Items.APPLE)));
        // An empty stack has no item to look up and falls to Uncategorized.
        assertEquals("Uncategorized", AHDatabaseManager.getItemCategory(ItemStack.EMPTY));
        AHDatabaseManager.assignCategory("minecraft:diamond_sword", "Relics");
        AHDatabaseManager.assignCategory("minecraft:apple", "Relics");
        // The later assignment replaces the earlier one, so the apple reads Food rather than
        // Relics.
        AHDatabaseManager.assignCategory("minecraft:apple", "Food");
        assertEquals(List.of("Relics", "Food"), List.of(category(Items.DIAMOND_SWORD), category(Items.APPLE)));
        // Deleting the category drops the sword's assignment, so it falls back to its type.
        AHDatabaseManager.deleteCategory("Relics");
        assertEquals("Weapons", category(Items.DIAMOND_SWORD));
    }

    /**
     * The test fails at once if the backup reports false; the file name is rebuilt as
     * name-uuid-Player-AH-Backup-<tag>.json inside a folder relative to the working directory.
     */
    private static File backup(UUID id, String name) {
        assertTrue(AHDatabaseManager.backupPlayerAH(id, name, "rules"));
        return new File("RPG Auction House Backups", name + "-" + id + "-Player-AH-Backup-rules.json");
    }

    /**
     * A listing count plus each inbox message as text/item; two equal snapshots show that an
     * import left the rows as they were.
     */
    private static String rows(UUID id) {
        return AHDatabaseManager.getPlayerActiveListings(id).size() + " listing, "
                + AHDatabaseManager.getInboxMessages(id).stream().map(m -> m.messageText + "/" + m.itemSnbt).toList();
    }

    @Test
    void importRestoresTheRowsNullsIncludedAndRollsBackAFailedFile() throws Exception {
        UUID ann = UUID.randomUUID();
        AHDatabaseManager.createListing("PSRULE22", ann, false, new ItemStack(Items.DIAMOND, 3), 3, 10, "gold", 24, 0, 0, false);
        // The message carries an empty stack, whose item reads back as null; the expected
        // "paid/null" shows that the null survives export and import.
        AHDatabaseManager.addInboxMessage(ann, "paid", ItemStack.EMPTY, 5, "gold");
        File annFile = backup(ann, "RuleAnn");
        // Kept next to the backup so the finally block removes both files.
        File broken = new File(annFile.getParentFile(), "RuleAnn-broken.json");
        try {
            String before = rows(ann);
            // The file's own player gets its rows back once, nulls included.
            assertEquals("SUCCESS", AHDatabaseManager.importPlayerAH(ann, annFile, false));
            assertEquals(before, rows(ann));
            // Still one listing after importing over the existing rows: the old rows were
            // replaced, not doubled.
            assertEquals("1 listing, [paid/null]", before);
            // A listing without its quantity fails after the old rows were deleted: all is rolled back.
            JsonObject json = JsonParser.parseString(Files.readString(annFile.toPath())).getAsJsonObject();
            // A deep copy, so removing quantity leaves the original listing in the array intact;
            // the new id keeps the two listings apart.
            JsonObject bad = json.getAsJsonArray("listings").get(0).getAsJsonObject().deepCopy();
            bad.addProperty("id", "PSRULE33");
            bad.remove("quantity");
            json.getAsJsonArray("listings").add(bad);
            Files.writeString(broken.toPath(), json.toString());
            // The equal snapshot after the error shows that the deletion which ran before the
            // failing listing was undone as well.
            assertTrue(AHDatabaseManager.importPlayerAH(ann, broken, false).startsWith("Error reading/applying backup"));
            assertEquals(before, rows(ann));
        } finally {
            // The backup folder lies outside the temporary directory, so nothing else deletes
            // these files.
            for (File f : List.of(annFile, broken)) {
                Files.deleteIfExists(f.toPath());
            }
        }
    }

    @Test
    void onlyLevelTwoAndTheConsoleReachTheAdminBranch() throws Exception {
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        AHCommands.register(dispatcher);
        MinecraftServer server = new MinecraftServer(dir.resolve("world"));
        ServerPlayer player = new ServerPlayer(server, new GameProfile(UUID.randomUUID(), "Lev"));
        // The same player at permission levels 0, 1 and 2.
        Map<Integer, CommandSourceStack> sources = Map.of(0, new CommandSourceStack(server, player, 0),
                1, new CommandSourceStack(server, player, 1), 2, new CommandSourceStack(server, player, 2));
        String admin = "rpg_auctionhouse admin category list";
        // Below level 2 the admin node is not in the tree at all, so parsing fails with a syntax
        // error instead of giving a refusal message.
        assertThrows(CommandSyntaxException.class, () -> dispatcher.execute(admin, sources.get(1)));
        assertEquals(1, dispatcher.execute(admin, sources.get(2)));
        // A source with no player reaches the admin branch even at level 0, as the console does.
        assertEquals(1, dispatcher.execute(admin, new CommandSourceStack(server, null, 0)));
        // Commands outside the admin branch run at level 0.
        assertEquals(1, dispatcher.execute("rpg_auctionhouse enable-listing-messages", sources.get(0)));
        for (int level = 0; level < 3; level++) {
            // Completions for the root followed by a space, that is, its first-level children.
            List<String> offered = dispatcher.getCompletionSuggestions(dispatcher.parse("rpg_auctionhouse ", sources.get(level)))
                    .join().getList().stream().map(s -> s.getText()).toList();
            // admin is offered only at level 2; open is offered at each of the three levels.
            assertEquals(level == 2, offered.contains("admin"), offered.toString());
            assertTrue(offered.contains("open"), offered.toString());
        }
    }
}
