// Stand-in for the warehouse mod's item search: case-insensitive match on the item's name or id.
package com.rpgwarehouse.storage.utils;

import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

public final class SearchUtils {

    private SearchUtils() {
    }

    /** True for a blank search, or when the display name or the registry id contains the search text. */
    public static boolean matchesSearch(ItemStack stack, String search) {
        if (search == null || search.isBlank()) {
            return true;
        }
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        String query = search.trim().toLowerCase(Locale.ROOT);
        String name = stack.getHoverName().getString().toLowerCase(Locale.ROOT);
        String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().toLowerCase(Locale.ROOT);
        return name.contains(query) || id.contains(query);
    }
}
