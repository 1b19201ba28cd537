// Stand-in for Minecraft's SwordItem: marks an item as a sword (used for categories only).
package net.minecraft.world.item;

public class SwordItem extends Item {
    public SwordItem(Item.Properties properties) {
        super(properties);
    }
}
