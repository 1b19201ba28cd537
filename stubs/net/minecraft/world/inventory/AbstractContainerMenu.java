// Stand-in for Minecraft's AbstractContainerMenu: a menu's id, type and slot list; no network sync.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    public final int containerId;
    private final MenuType<?> menuType;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    /** The type this menu was made from; null for the player's own inventory menu. */
    public MenuType<?> getType() {
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    /** Shift-click on a slot: returns what was moved, or EMPTY. */
    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    /**
     * Sends slot changes to the client. Server and client share the same containers in this
     * stand-in, so there is nothing to send.
     */
    public void broadcastChanges() {
    }

    /** Called when the menu is closed for the player. */
    public void removed(Player player) {
    }
}
