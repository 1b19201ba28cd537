// Stand-in for the warehouse mod's client cache of the local player's currency balances, filled by the server's balance packet.
package com.rpgwarehouse.storage.client;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import com.rpgwarehouse.storage.config.ModConfig;

import net.minecraft.client.Minecraft;

public final class ClientCurrencyCache {

    /** One currency group's balance: what the warehouse holds and what the inventory holds. */
    public static final class Entry {
        public final long warehouse;
        public final long inventory;
        /** Item id used as the group's icon, or null. */
        public final String iconItem;

        public Entry(long warehouse, long inventory, String iconItem) {
            this.warehouse = warehouse;
            this.inventory = inventory;
            this.iconItem = iconItem;
        }

        public long total() {
            return warehouse + inventory;
        }
    }

    private static Map<String, Entry> balances = new LinkedHashMap<>();
    /** The local player the balances were received for. */
    private static UUID owner;

    private ClientCurrencyCache() {
    }

    /** Stores the balances the server sent to the local player (the stand-in currency lives only in the warehouse). */
    public static void update(Map<String, Long> received) {
        Map<String, Entry> next = new LinkedHashMap<>();
        for (Map.Entry<String, Long> entry : received.entrySet()) {
            next.put(entry.getKey(), new Entry(entry.getValue(), 0, ModConfig.get().currencyGroups.get(entry.getKey())));
        }
        balances = next;
        owner = localPlayerId();
    }

    /** Group -> balance of the local player, in display order; empty until the server has sent them. */
    public static Map<String, Entry> getBalances() {
        UUID local = localPlayerId();
        if (local == null || !local.equals(owner)) {
            return Collections.emptyMap();
        }
        return Collections.unmodifiableMap(balances);
    }

    private static UUID localPlayerId() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft == null || minecraft.player == null ? null : minecraft.player.getUUID();
    }
}
