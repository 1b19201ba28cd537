// Stand-in for Minecraft's FishingRodItem: marks an item as a fishing rod (used for categories only).
package net.minecraft.world.item;

public class FishingRodItem extends Item {
    public FishingRodItem(Item.Properties properties) {
        super(properties);
    }
}
