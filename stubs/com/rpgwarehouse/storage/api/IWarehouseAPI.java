// Stand-in for the warehouse mod's public API: per-player slots, slot locks and currency balances.
package com.rpgwarehouse.storage.api;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public interface IWarehouseAPI {

    /** A copy of the stack in that slot, or ItemStack.EMPTY. */
    ItemStack getItemInSlot(UUID player, int tab, int slot);

    /** Stores a copy of the stack; an empty stack clears the slot. */
    void setItemInSlot(UUID player, int tab, int slot, ItemStack stack);

    boolean isSlotLocked(UUID player, int tab, int slot);

    /** Locks the slot for the listing or auction with that id. */
    void lockSlot(UUID player, int tab, int slot, String listingId);

    void unlockSlot(UUID player, int tab, int slot);

    /** Puts the stack into the first empty, unlocked slot of the unlocked tabs: returns tab * slotsPerTab + slot, or -1 when full. */
    int depositItemToWarehouse(ServerPlayer player, ItemStack stack);

    long countCurrency(UUID player, String currencyGroup);

    /** Takes the amount if the balance covers it; false (and nothing taken) otherwise. */
    boolean spendCurrency(UUID player, String currencyGroup, long amount);

    void giveCurrency(UUID player, String currencyGroup, long amount);

    /** Re-sends the player's warehouse state (balances) to them if they are online. */
    void syncOpenMenusForPlayer(UUID player);
}
