// Stand-in for Minecraft's Player: profile, inventory, open menu, permission level and chat.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Player extends Entity {
    private final GameProfile gameProfile;
    private final Inventory inventory;
    /** The player's own inventory menu, open whenever no other menu is. */
    public final InventoryMenu inventoryMenu;
    /** The menu currently open; inventoryMenu when none is. */
    public AbstractContainerMenu containerMenu;
    /** 0 for a normal player, 4 for an operator. */
    public int permissionLevel;

    public Player(Level level, GameProfile gameProfile) {
        this(level, gameProfile, null);
    }

    /** With a given inventory, e.g. the client's copy of a player sharing the server player's. */
    protected Player(Level level, GameProfile gameProfile, Inventory sharedInventory) {
        super(level);
        this.gameProfile = gameProfile;
        this.uuid = gameProfile.getId();
        this.inventory = sharedInventory != null ? sharedInventory : new Inventory(this);
        this.inventoryMenu = new InventoryMenu(inventory);
        this.containerMenu = inventoryMenu;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    @Override
    public String getScoreboardName() {
        return gameProfile.getName();
    }

    public Inventory getInventory() {
        return inventory;
    }

    public ItemStack getMainHandItem() {
        return inventory.getItem(0);
    }

    public PermissionSet permissions() {
        return PermissionSet.ofLevel(permissionLevel);
    }

    /** Tells the player something: printed as "[chat NAME] text". */
    public void sendSystemMessage(Component message) {
        System.out.println("[chat " + getScoreboardName() + "] " + message.getString());
    }

    /** Closes the open menu and goes back to the inventory menu. */
    public void closeContainer() {
        if (containerMenu != inventoryMenu) {
            containerMenu.removed(this);
            containerMenu = inventoryMenu;
        }
    }
}
