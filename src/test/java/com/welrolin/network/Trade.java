package com.welrolin.network;

import com.rpgwarehouse.storage.RPGWarehouseMod;
import com.rpgwarehouse.storage.db.DatabaseManager;
import com.welrolin.db.AHDatabaseManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Steps and look-ups shared by the trading tests; steps run inside a HostScript.play run. */
public final class Trade {
    private Trade() {
    }

    /** The UUID the host gives a player of that name. */
    public static UUID id(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public static Runnable step(Runnable r) {
        return r;
    }

    /** Records what the supplier gives at this point of the run. */
    public static Runnable note(Map<String, Object> seen, String key, Supplier<Object> value) {
        return () -> seen.put(key, value.get());
    }

    public static ServerPlayer player(String name) {
        return RPGWarehouseMod.currentServer.getPlayerList().getPlayerByName(name);
    }

    public static long gold(String name) {
        return DatabaseManager.getBalance(id(name), "gold");
    }

    /** "COUNT item" of a warehouse slot, with " locked" when it is locked. */
    public static String slot(String name, int tab, int slot) {
        return DatabaseManager.getItemInSlot(id(name), tab, slot) + (DatabaseManager.isSlotLocked(id(name), tab, slot) ? " locked" : "");
    }

    public static String listing(String seller) {
        return AHDatabaseManager.getPlayerActiveListings(id(seller)).get(0).id;
    }

    public static String order(String buyer) {
        return AHDatabaseManager.getPlayerActiveBuyOrders(id(buyer)).get(0).id;
    }

    /** The seller's newest active auction. */
    public static String auction(String seller) {
        return AHDatabaseManager.getPlayerAuctions(id(seller)).get(0).id;
    }

    /** The active server order for the item. */
    public static String serverOrder(String itemId) {
        return AHDatabaseManager.getActiveListings("", "All", "", false).stream()
                .filter(l -> l.isServerOrder && l.itemSnbt.contains(itemId)).findFirst().orElseThrow().id;
    }

    /**
     * Each inbox message, oldest first, as "text|currency amount" with "|claimed" when claimed;
     * listing, order and auction ids read "#".
     */
    public static List<String> inbox(String name) {
        return AHDatabaseManager.getInboxMessages(id(name)).stream()
                .sorted((a, b) -> Integer.compare(a.id, b.id))
                .map(m -> m.messageText.replaceAll("\\b[PA]S[A-Z0-9]{6}\\b", "#") + "|" + m.currencyAmount
                        + (m.isClaimed ? "|claimed" : "")).toList();
    }

    /** The id of the player's first inbox message whose text contains the given text. */
    public static int message(String name, String text) {
        return AHDatabaseManager.getInboxMessages(id(name)).stream().filter(m -> m.messageText.contains(text))
                .findFirst().orElseThrow().id;
    }

    /** Fills every empty slot of the player's unlocked warehouse tabs with dirt. */
    public static Runnable fillWarehouse(String name) {
        return () -> {
            for (int tab = 0; tab < DatabaseManager.getUnlockedTabs(id(name)); tab++) {
                for (int s = 0; s < 54; s++) {
                    if (DatabaseManager.getItemInSlot(id(name), tab, s).isEmpty()) {
                        DatabaseManager.setItemInSlot(id(name), tab, s, new ItemStack(Items.DIRT, 1));
                    }
                }
            }
        };
    }

    /** Runs an update on the world's auction database, e.g. to let time pass. */
    public static Runnable sql(Path world, String update) {
        return () -> {
            try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + world.resolve("rpg_auction_house/auction_db.db"));
                    Statement st = c.createStatement()) {
                st.executeUpdate(update);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        };
    }
}
