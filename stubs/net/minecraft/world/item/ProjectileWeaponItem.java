// Stand-in for Minecraft's ProjectileWeaponItem: marks an item as a bow or crossbow (used for categories only).
package net.minecraft.world.item;

public class ProjectileWeaponItem extends Item {
    public ProjectileWeaponItem(Item.Properties properties) {
        super(properties);
    }
}
