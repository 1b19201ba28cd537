// Stand-in for Minecraft's DiggerItem: marks an item as a digging tool such as a pickaxe (used for categories only).
package net.minecraft.world.item;

public class DiggerItem extends Item {
    public DiggerItem(Item.Properties properties) {
        super(properties);
    }
}
