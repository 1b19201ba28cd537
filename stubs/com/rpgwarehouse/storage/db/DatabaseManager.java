// Stand-in for the warehouse mod's storage: warehouse slots, locks, unlocked tabs and balances per player, kept in memory.
package com.rpgwarehouse.storage.db;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import com.rpgwarehouse.storage.config.ModConfig;

import net.minecraft.world.item.ItemStack;

public final class DatabaseManager {

    /** Tab count the warehouse can hold (the menus carry 64 tab names). */
    private static final int MAX_TABS = 64;
    /** Tabs every player starts with. */
    private static final int STARTING_TABS = 3;

    /** One player's warehouse. Slot and lock keys are "tab:slot". */
    private static final class Warehouse {
        final Map<String, ItemStack> slots = new HashMap<>();
        final Map<String, String> locks = new LinkedHashMap<>();
        final Map<String, Long> balances = new LinkedHashMap<>();
        final String[] tabNames = new String[MAX_TABS];
        int unlockedTabs = STARTING_TABS;
    }

    private static final Map<UUID, Warehouse> WAREHOUSES = new HashMap<>();

    private DatabaseManager() {
    }

    /** Loads the SQLite JDBC driver (the auction house opens its own database file under the world). */
    public static void ensureDriverLoaded(Path worldPath) throws ClassNotFoundException {
        Class.forName("org.sqlite.JDBC");
    }

    private static synchronized Warehouse of(UUID player) {
        return WAREHOUSES.computeIfAbsent(player, id -> new Warehouse());
    }

    private static boolean inRange(int tab, int slot) {
        ModConfig config = ModConfig.get();
        return tab >= 0 && tab < MAX_TABS && slot >= 0 && slot < config.columns * config.rows;
    }

    private static String key(int tab, int slot) {
        return tab + ":" + slot;
    }

    public static synchronized ItemStack getItemInSlot(UUID player, int tab, int slot) {
        ItemStack stack = of(player).slots.get(key(tab, slot));
        return stack == null ? ItemStack.EMPTY : stack.copy();
    }

    /** Out-of-range slots are ignored; an empty stack clears the slot. */
    public static synchronized void setItemInSlot(UUID player, int tab, int slot, ItemStack stack) {
        if (!inRange(tab, slot)) {
            return;
        }
        if (stack == null || stack.isEmpty()) {
            of(player).slots.remove(key(tab, slot));
        } else {
            of(player).slots.put(key(tab, slot), stack.copy());
        }
    }

    public static synchronized boolean isSlotLocked(UUID player, int tab, int slot) {
        return of(player).locks.containsKey(key(tab, slot));
    }

    public static synchronized void lockSlot(UUID player, int tab, int slot, String listingId) {
        if (inRange(tab, slot)) {
            of(player).locks.put(key(tab, slot), listingId);
        }
    }

    public static synchronized void unlockSlot(UUID player, int tab, int slot) {
        of(player).locks.remove(key(tab, slot));
    }

    /** Every lock of the player: "tab:slot" -> listing id. A copy. */
    public static synchronized Map<String, String> getLockedSlots(UUID player) {
        return new LinkedHashMap<>(of(player).locks);
    }

    public static synchronized int getUnlockedTabs(UUID player) {
        return of(player).unlockedTabs;
    }

    /** The tab's custom name, or null when it has none (screens then show a numbered default). */
    public static synchronized String getTabName(UUID player, int tab) {
        return tab >= 0 && tab < MAX_TABS ? of(player).tabNames[tab] : null;
    }

    /** A configured group's own spelling when the name matches one ignoring case, else the name as given. */
    private static String groupKey(String group) {
        for (String configured : ModConfig.get().currencyGroups.keySet()) {
            if (configured.equalsIgnoreCase(group)) {
                return configured;
            }
        }
        return group.toLowerCase(Locale.ROOT);
    }

    public static synchronized long getBalance(UUID player, String group) {
        return of(player).balances.getOrDefault(groupKey(group), 0L);
    }

    public static synchronized void setBalance(UUID player, String group, long amount) {
        of(player).balances.put(groupKey(group), amount);
    }

    /** Every configured group (0 when never credited), then any other group the player holds. A copy. */
    public static synchronized Map<String, Long> getBalances(UUID player) {
        Map<String, Long> result = new LinkedHashMap<>();
        for (String group : ModConfig.get().currencyGroups.keySet()) {
            result.put(group, 0L);
        }
        result.putAll(of(player).balances);
        return result;
    }
}
