// Stand-in for Minecraft's TridentItem: marks an item as a trident (used for categories only).
package net.minecraft.world.item;

public class TridentItem extends Item {
    public TridentItem(Item.Properties properties) {
        super(properties);
    }
}
