// Stand-in for Minecraft's ArmorItem: marks an item as armour (used for categories only).
package net.minecraft.world.item;

public class ArmorItem extends Item {
    public ArmorItem(Item.Properties properties) {
        super(properties);
    }
}
