// Stand-in for the warehouse mod's main class: the running server, the auction house's price provider and the API.
package com.rpgwarehouse.storage;

import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import com.rpgwarehouse.storage.api.IWarehouseAPI;
import com.rpgwarehouse.storage.config.ModConfig;
import com.rpgwarehouse.storage.db.DatabaseManager;
import com.rpgwarehouse.storage.network.ModPackets;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class RPGWarehouseMod {

    /** The running server; set by whoever starts it, null when stopped. */
    public static MinecraftServer currentServer;

    /** Item id -> (currency group -> average unit price); installed by the auction house. */
    public static Supplier<Map<String, Map<String, Double>>> averagePriceProvider;

    private static final IWarehouseAPI API = new WarehouseApi();

    private RPGWarehouseMod() {
    }

    public static IWarehouseAPI getAPI() {
        return API;
    }

    /** The API over the in-memory store; balance changes are pushed to the player's client. */
    private static final class WarehouseApi implements IWarehouseAPI {

        @Override
        public ItemStack getItemInSlot(UUID player, int tab, int slot) {
            return DatabaseManager.getItemInSlot(player, tab, slot);
        }

        @Override
        public void setItemInSlot(UUID player, int tab, int slot, ItemStack stack) {
            DatabaseManager.setItemInSlot(player, tab, slot, stack);
        }

        @Override
        public boolean isSlotLocked(UUID player, int tab, int slot) {
            return DatabaseManager.isSlotLocked(player, tab, slot);
        }

        @Override
        public void lockSlot(UUID player, int tab, int slot, String listingId) {
            DatabaseManager.lockSlot(player, tab, slot, listingId);
        }

        @Override
        public void unlockSlot(UUID player, int tab, int slot) {
            DatabaseManager.unlockSlot(player, tab, slot);
        }

        @Override
        public int depositItemToWarehouse(ServerPlayer player, ItemStack stack) {
            UUID id = player.getUUID();
            int slotsPerTab = ModConfig.get().columns * ModConfig.get().rows;
            int tabs = DatabaseManager.getUnlockedTabs(id);
            for (int tab = 0; tab < tabs; tab++) {
                for (int slot = 0; slot < slotsPerTab; slot++) {
                    if (!DatabaseManager.isSlotLocked(id, tab, slot)
                            && DatabaseManager.getItemInSlot(id, tab, slot).isEmpty()) {
                        DatabaseManager.setItemInSlot(id, tab, slot, stack);
                        return tab * slotsPerTab + slot;
                    }
                }
            }
            return -1;
        }

        @Override
        public long countCurrency(UUID player, String currencyGroup) {
            return DatabaseManager.getBalance(player, currencyGroup);
        }

        @Override
        public boolean spendCurrency(UUID player, String currencyGroup, long amount) {
            long balance = DatabaseManager.getBalance(player, currencyGroup);
            if (amount < 0 || balance < amount) {
                return false;
            }
            DatabaseManager.setBalance(player, currencyGroup, balance - amount);
            ModPackets.sendBalances(player);
            return true;
        }

        @Override
        public void giveCurrency(UUID player, String currencyGroup, long amount) {
            if (amount <= 0) {
                return;
            }
            DatabaseManager.setBalance(player, currencyGroup, DatabaseManager.getBalance(player, currencyGroup) + amount);
            ModPackets.sendBalances(player);
        }

        @Override
        public void syncOpenMenusForPlayer(UUID player) {
            ModPackets.sendBalances(player);
        }
    }
}
