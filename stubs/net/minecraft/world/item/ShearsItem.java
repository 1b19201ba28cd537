// Stand-in for Minecraft's ShearsItem: marks an item as shears (used for categories only).
package net.minecraft.world.item;

public class ShearsItem extends Item {
    public ShearsItem(Item.Properties properties) {
        super(properties);
    }
}
