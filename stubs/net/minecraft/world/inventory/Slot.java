// Stand-in for Minecraft's Slot: one container slot placed at a screen position in a menu.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Slot {
    private final Container container;
    private final int slot;
    /** Position of this slot in its menu's slot list; set by addSlot. */
    public int index;
    /** Final in the game; mutable here as META-INF/accesstransformer.cfg makes them for AuctionHouseMenu. */
    public int x;
    public int y;

    public Slot(Container container, int slot, int x, int y) {
        this.container = container;
        this.slot = slot;
        this.x = x;
        this.y = y;
    }

    /** Index of this slot inside its container. */
    public int getContainerSlot() {
        return slot;
    }

    public ItemStack getItem() {
        return container.getItem(slot);
    }

    public boolean hasItem() {
        return !getItem().isEmpty();
    }

    public void set(ItemStack stack) {
        container.setItem(slot, stack);
    }

    /** Whether the slot is shown and usable; always true here. */
    public boolean isActive() {
        return true;
    }
}
