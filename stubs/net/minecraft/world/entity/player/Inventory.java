// Stand-in for Minecraft's player Inventory: 36 main slots, slot 0 is the main hand.
package net.minecraft.world.entity.player;

import net.minecraft.world.SimpleContainer;

public class Inventory extends SimpleContainer {
    public static final int INVENTORY_SIZE = 36;

    public Inventory(Player player) {
        super(INVENTORY_SIZE);
    }
}
