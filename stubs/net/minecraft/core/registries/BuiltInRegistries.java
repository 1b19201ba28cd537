// Stand-in for Minecraft's BuiltInRegistries: only the item registry (vanilla items plus mod items).
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class BuiltInRegistries {
    public static final Registry<Item> ITEM = new Registry<>(Identifier.fromNamespaceAndPath("minecraft", "air"));

    static {
        loadVanillaItems();
    }

    private BuiltInRegistries() {
    }

    /** Reading a field of Items runs its initialiser, which registers the vanilla items in ITEM. */
    private static void loadVanillaItems() {
        Item air = Items.AIR;
    }
}
