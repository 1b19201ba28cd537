// Stand-in for the warehouse mod's client cache of average auction prices, filled by the server's price packet.
package com.rpgwarehouse.storage.client;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class ClientAveragePriceCache {

    /** Item id -> (currency group -> average unit price). */
    private static Map<String, Map<String, Double>> prices = new HashMap<>();

    private ClientAveragePriceCache() {
    }

    /** Replaces the cache with what the server sent. */
    public static void update(Map<String, Map<String, Double>> received) {
        prices = new HashMap<>(received);
    }

    /** The average unit price of the item in that group, or 0 when there is none. */
    public static double getAveragePrice(String itemId, String currencyGroup) {
        Map<String, Double> byGroup = prices.get(itemId);
        if (byGroup == null) {
            return 0;
        }
        Double price = byGroup.get(currencyGroup);
        return price == null ? 0 : price;
    }

    /** Adds one line per currency group with a known average, e.g. "Avg. price: 12.5 gold". */
    public static void appendAveragePriceTooltip(ItemStack stack, List<Component> tooltip) {
        if (stack == null || stack.isEmpty()) {
            return;
        }
        Map<String, Double> byGroup = prices.get(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
        if (byGroup == null) {
            return;
        }
        byGroup.entrySet().stream()
                .filter(entry -> entry.getValue() > 0)
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> tooltip.add(Component.literal(
                        String.format(Locale.ROOT, "Avg. price: %.1f %s", entry.getValue(), entry.getKey()))));
    }
}
