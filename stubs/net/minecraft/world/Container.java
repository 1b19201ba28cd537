// Stand-in for Minecraft's Container: a fixed number of item slots.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container {
    int getContainerSize();

    /** The stack in the slot, ItemStack.EMPTY when empty or out of range. */
    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack stack);
}
