// Stand-in for the warehouse mod's packets: tab change (client to server), average prices and balances (server to client).
package com.rpgwarehouse.storage.network;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Supplier;

import com.rpgwarehouse.storage.RPGWarehouseMod;
import com.rpgwarehouse.storage.api.TabSwitchable;
import com.rpgwarehouse.storage.client.ClientAveragePriceCache;
import com.rpgwarehouse.storage.client.ClientCurrencyCache;
import com.rpgwarehouse.storage.config.ModConfig;
import com.rpgwarehouse.storage.db.DatabaseManager;
import com.rpgwarehouse.storage.platform.Platform;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public final class ModPackets {

    /** Client asks to show another warehouse tab in its open menu. */
    private record ChangeTabPayload(int tab) implements CustomPacketPayload {
        static final Type<ChangeTabPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("rpgwarehouse", "change_tab"));
        static final StreamCodec<RegistryFriendlyByteBuf, ChangeTabPayload> CODEC = new StreamCodec<RegistryFriendlyByteBuf, ChangeTabPayload>() {
            @Override
            public ChangeTabPayload decode(RegistryFriendlyByteBuf buf) {
                return new ChangeTabPayload(buf.readInt());
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buf, ChangeTabPayload msg) {
                buf.writeInt(msg.tab());
            }
        };

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Item id -> (currency group -> average unit price). */
    private record AveragePricesPayload(Map<String, Map<String, Double>> prices) implements CustomPacketPayload {
        static final Type<AveragePricesPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("rpgwarehouse", "average_prices"));
        static final StreamCodec<RegistryFriendlyByteBuf, AveragePricesPayload> CODEC = new StreamCodec<RegistryFriendlyByteBuf, AveragePricesPayload>() {
            @Override
            public AveragePricesPayload decode(RegistryFriendlyByteBuf buf) {
                Map<String, Map<String, Double>> prices = new LinkedHashMap<>();
                int items = buf.readInt();
                for (int i = 0; i < items; i++) {
                    String itemId = buf.readUtf();
                    Map<String, Double> byGroup = new LinkedHashMap<>();
                    int groups = buf.readInt();
                    for (int g = 0; g < groups; g++) {
                        String group = buf.readUtf();
                        byGroup.put(group, Double.longBitsToDouble(buf.readLong()));
                    }
                    prices.put(itemId, byGroup);
                }
                return new AveragePricesPayload(prices);
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buf, AveragePricesPayload msg) {
                buf.writeInt(msg.prices().size());
                for (Map.Entry<String, Map<String, Double>> item : msg.prices().entrySet()) {
                    buf.writeUtf(item.getKey());
                    buf.writeInt(item.getValue().size());
                    for (Map.Entry<String, Double> group : item.getValue().entrySet()) {
                        buf.writeUtf(group.getKey());
                        buf.writeLong(Double.doubleToLongBits(group.getValue()));
                    }
                }
            }
        };

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Currency group -> the player's balance. */
    private record BalancesPayload(Map<String, Long> balances) implements CustomPacketPayload {
        static final Type<BalancesPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("rpgwarehouse", "balances"));
        static final StreamCodec<RegistryFriendlyByteBuf, BalancesPayload> CODEC = new StreamCodec<RegistryFriendlyByteBuf, BalancesPayload>() {
            @Override
            public BalancesPayload decode(RegistryFriendlyByteBuf buf) {
                Map<String, Long> balances = new LinkedHashMap<>();
                int size = buf.readInt();
                for (int i = 0; i < size; i++) {
                    String group = buf.readUtf();
                    balances.put(group, buf.readLong());
                }
                return new BalancesPayload(balances);
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buf, BalancesPayload msg) {
                buf.writeInt(msg.balances().size());
                for (Map.Entry<String, Long> entry : msg.balances().entrySet()) {
                    buf.writeUtf(entry.getKey());
                    buf.writeLong(entry.getValue());
                }
            }
        };

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    // Both sides run in this process, so the warehouse's own packets are registered once, on first use.
    static {
        Platform platform = Platform.get();
        platform.registerServerReceiver(ChangeTabPayload.TYPE, ChangeTabPayload.CODEC, (payload, player) -> {
            if (player.containerMenu instanceof TabSwitchable menu) {
                menu.switchTab(player, payload.tab());
            }
        });
        platform.registerS2CPayload(AveragePricesPayload.TYPE, AveragePricesPayload.CODEC);
        platform.registerS2CPayload(BalancesPayload.TYPE, BalancesPayload.CODEC);
        platform.registerClientReceiver(AveragePricesPayload.TYPE, payload -> ClientAveragePriceCache.update(payload.prices()));
        platform.registerClientReceiver(BalancesPayload.TYPE, payload -> ClientCurrencyCache.update(payload.balances()));
    }

    private ModPackets() {
    }

    /** Client side: asks the server to switch the open menu to that warehouse tab. */
    public static void sendChangeTab(int tab) {
        Platform.get().sendToServer(new ChangeTabPayload(tab));
    }

    /**
     * Sends the player the average prices of every item in their warehouse (unlocked tabs) and
     * inventory, as the auction house's provider reports them.
     */
    public static void sendAveragePrices(ServerPlayer player) {
        UUID id = player.getUUID();
        Set<String> itemIds = new TreeSet<>();
        int slotsPerTab = ModConfig.get().columns * ModConfig.get().rows;
        int tabs = DatabaseManager.getUnlockedTabs(id);
        for (int tab = 0; tab < tabs; tab++) {
            for (int slot = 0; slot < slotsPerTab; slot++) {
                addItemId(itemIds, DatabaseManager.getItemInSlot(id, tab, slot));
            }
        }
        Inventory inventory = player.getInventory();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            addItemId(itemIds, inventory.getItem(i));
        }

        Supplier<Map<String, Map<String, Double>>> provider = RPGWarehouseMod.averagePriceProvider;
        Map<String, Map<String, Double>> prices = new LinkedHashMap<>();
        if (provider != null && !itemIds.isEmpty()) {
            Map<String, Map<String, Double>> all = provider.get();
            // Only the asked-for items are sent, whatever the provider returns.
            for (String itemId : itemIds) {
                if (all != null && all.get(itemId) != null && !all.get(itemId).isEmpty()) {
                    prices.put(itemId, all.get(itemId));
                }
            }
        }
        Platform.get().sendToPlayer(player, new AveragePricesPayload(prices));
    }

    private static void addItemId(Set<String> itemIds, ItemStack stack) {
        if (!stack.isEmpty()) {
            itemIds.add(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
        }
    }

    /** Sends the player's balances to them, if they are online. */
    public static void sendBalances(UUID playerId) {
        if (RPGWarehouseMod.currentServer == null) {
            return;
        }
        ServerPlayer player = RPGWarehouseMod.currentServer.getPlayerList().getPlayer(playerId);
        if (player != null) {
            Platform.get().sendToPlayer(player, new BalancesPayload(DatabaseManager.getBalances(playerId)));
        }
    }
}
