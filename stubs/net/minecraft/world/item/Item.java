// Stand-in for Minecraft's Item: an item type with its translation key (and English name for vanilla items).
package net.minecraft.world.item;

import java.util.Objects;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class Item {
    private final String descriptionId;
    private final String englishName;

    public Item(Properties properties) {
        Identifier id = Objects.requireNonNull(properties.id, "Item id not set").identifier();
        String kind = properties.blockDescriptionPrefix ? "block" : "item";
        this.descriptionId = kind + "." + id.getNamespace() + "." + id.getPath().replace('/', '.');
        this.englishName = properties.englishName;
    }

    public ItemStack getDefaultInstance() {
        return new ItemStack(this);
    }

    /** The translated name; vanilla items fall back to their built-in English name. */
    Component getName() {
        return englishName != null
                ? Component.translatableWithFallback(descriptionId, englishName)
                : Component.translatable(descriptionId);
    }

    @Override
    public String toString() {
        return BuiltInRegistries.ITEM.getKey(this).toString();
    }

    public static class Properties {
        ResourceKey<Item> id;
        boolean blockDescriptionPrefix;
        String englishName;

        /** The item's id; its translation key is made from it. */
        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        /** The translation key starts with "block." instead of "item.". */
        public Properties useBlockDescriptionPrefix() {
            this.blockDescriptionPrefix = true;
            return this;
        }
    }
}
