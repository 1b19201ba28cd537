// Stand-in for Minecraft's ElytraItem: marks an item as an elytra (used for categories only).
package net.minecraft.world.item;

public class ElytraItem extends Item {
    public ElytraItem(Item.Properties properties) {
        super(properties);
    }
}
