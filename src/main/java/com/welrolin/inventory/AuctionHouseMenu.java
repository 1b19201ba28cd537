package com.welrolin.inventory;

import com.welrolin.network.AHPackets;
import com.welrolin.registry.AHModRegistry;
import com.rpgwarehouse.storage.RPGWarehouseMod;
import com.rpgwarehouse.storage.api.TabSwitchable;
import com.rpgwarehouse.storage.config.ModConfig;
import com.rpgwarehouse.storage.db.DatabaseManager;
import com.rpgwarehouse.storage.network.ModPackets;

import dev.architectury.registry.menu.ExtendedMenuProvider;
import dev.architectury.registry.menu.MenuRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Menu behind the auction house screen: one warehouse tab of the owner (columns x rows slots)
 * followed by the viewer's 36 inventory slots. Nothing is moved by clicking; every action goes
 * through AHPackets.
 * <p>
 * On the server, warehouseContainer reads and writes the owner's warehouse tab activeTab through
 * the warehouse API. On the client it is a plain container that UpdateAHWarehousePayload fills.
 */
public class AuctionHouseMenu extends AbstractContainerMenu implements TabSwitchable {

    /** Slot positions, relative to the screen's left and top, as AuctionHouseScreen lays them out. */
    private static final int SLOT_LEFT = 8;
    private static final int WAREHOUSE_TOP = 18;
    private static final int SLOT_SIZE = 18;
    /** Hidden slots are also moved out of reach, far left of the screen. */
    private static final int HIDDEN_X = -2000;

    public final int columns;
    public final int rows;
    public final int totalWarehouseSlots;
    public final Container warehouseContainer;

    public int activeTab = 0;
    public int unlockedTabs = 1;
    /** Custom tab names; null means the screen shows its numbered default. */
    public final String[] tabNames = new String[64];
    /** Client copy of the locks, "tab:slot" -> listing id, as sent by the server. */
    public final Map<String, String> clientLockedSlots = new HashMap<>();

    // Browse filters used when the server refreshes open menus.
    public String searchText = "";
    public String category = "All";
    public String sortBy = "start_time";
    public boolean sortAscending = false;

    /** Whose warehouse is shown. */
    private final UUID owner;
    private final boolean serverSide;

    private final List<LayoutSlot> warehouseSlots = new ArrayList<>();
    private final List<LayoutSlot> inventorySlots = new ArrayList<>();

    /**
     * Client copy, built from the extra data open() (or the server economy command) writes: the
     * owner's UUID, then the label.
     */
    public AuctionHouseMenu(int syncId, Inventory inventory, FriendlyByteBuf buf) {
        this(syncId, inventory, readOwner(buf), false);
    }

    /**
     * Server menu over the warehouse of the given owner. The name is the house's label, which only
     * the opener's extra data carries.
     */
    public AuctionHouseMenu(int syncId, Inventory inventory, UUID owner, String name) {
        this(syncId, inventory, owner, true);
    }

    private AuctionHouseMenu(int syncId, Inventory inventory, UUID owner, boolean serverSide) {
        super(AHModRegistry.AUCTION_HOUSE_MENU.get(), syncId);
        this.owner = owner;
        this.serverSide = serverSide;
        this.columns = ModConfig.get().columns;
        this.rows = ModConfig.get().rows;
        this.totalWarehouseSlots = columns * rows;

        if (serverSide) {
            this.warehouseContainer = new WarehouseTabContainer();
            readTabs();
        } else {
            this.warehouseContainer = new SimpleContainer(totalWarehouseSlots);
        }

        for (int i = 0; i < totalWarehouseSlots; i++) {
            LayoutSlot slot = new LayoutSlot(warehouseContainer, i, 0, 0);
            warehouseSlots.add(slot);
            addSlot(slot);
        }
        // Player inventory in the game's order: the three main rows (9-35), then the hotbar (0-8).
        for (int i = 9; i < 36; i++) {
            LayoutSlot slot = new LayoutSlot(inventory, i, 0, 0);
            inventorySlots.add(slot);
            addSlot(slot);
        }
        for (int i = 0; i < 9; i++) {
            LayoutSlot slot = new LayoutSlot(inventory, i, 0, 0);
            inventorySlots.add(slot);
            addSlot(slot);
        }
        applyColumnLayout(columns, 0);
    }

    /** Reads the extra data in the order it was written: the owner's UUID, then the label. */
    private static UUID readOwner(FriendlyByteBuf buf) {
        UUID owner = buf.readUUID();
        buf.readUtf();
        return owner;
    }

    /**
     * Opens the player's own auction house, on the server and for the player's client.
     */
    public static void open(ServerPlayer player) {
        UUID owner = player.getUUID();
        String name = player.getScoreboardName();
        // saveExtraData writes the UUID and then the name, the order the client constructor reads
        // them in.
        MenuRegistry.openExtendedMenu(player, new ExtendedMenuProvider() {
            @Override
            public void saveExtraData(FriendlyByteBuf buf) {
                buf.writeUUID(owner);
                buf.writeUtf(name);
            }

            @Override
            public Component getDisplayName() {
                return Component.translatable("welrolin.gui.title");
            }

            @Override
            public AbstractContainerMenu createMenu(int syncId, Inventory inventory, Player menuPlayer) {
                return new AuctionHouseMenu(syncId, inventory, owner, name);
            }
        });

        // The client's copy starts empty: it gets the warehouse tab, the locks and categories,
        // the average prices and the balances.
        if (player.containerMenu instanceof AuctionHouseMenu menu) {
            AHPackets.sendUpdateAHWarehouse(player, menu);
            ModPackets.sendAveragePrices(player);
            RPGWarehouseMod.getAPI().syncOpenMenusForPlayer(owner);
        }
    }

    /**
     * Shows warehouse columns colOffset to colOffset + visibleCols - 1 from the panel's left edge
     * and hides the others. The inventory follows the same window (inventory column c sits under
     * warehouse column c), so it stays inside the visible warehouse panel; visibleCols 0 hides
     * every slot.
     */
    public void applyColumnLayout(int visibleCols, int colOffset) {
        for (int i = 0; i < warehouseSlots.size(); i++) {
            place(warehouseSlots.get(i), i % columns, visibleCols, colOffset, WAREHOUSE_TOP + (i / columns) * SLOT_SIZE);
        }
        // The screen draws the inventory label at 18 + rows * 18 + 4; the main rows start 11 px
        // under it and the hotbar 4 px below them, which ends 9 px above the screen's bottom.
        int inventoryTop = WAREHOUSE_TOP + rows * SLOT_SIZE + 15;
        for (int i = 0; i < inventorySlots.size(); i++) {
            int y = i < 27 ? inventoryTop + (i / 9) * SLOT_SIZE : inventoryTop + 3 * SLOT_SIZE + 4;
            place(inventorySlots.get(i), i % 9, visibleCols, colOffset, y);
        }
    }

    private static void place(LayoutSlot slot, int column, int visibleCols, int colOffset, int y) {
        int shownColumn = column - colOffset;
        slot.shown = shownColumn >= 0 && shownColumn < visibleCols;
        slot.x = slot.shown ? SLOT_LEFT + shownColumn * SLOT_SIZE : HIDDEN_X;
        slot.y = y;
    }

    /**
     * Server side: shows another unlocked tab of the owner's warehouse and sends it to the
     * viewer.
     */
    @Override
    public void switchTab(ServerPlayer player, int tab) {
        if (!serverSide) return;
        readTabs();
        if (tab < 0 || tab >= unlockedTabs) return;
        activeTab = tab;
        AHPackets.sendUpdateAHWarehouse(player, this);
    }

    /** Reads the owner's unlocked tab count and tab names from the warehouse. */
    private void readTabs() {
        unlockedTabs = Math.max(1, Math.min(tabNames.length, DatabaseManager.getUnlockedTabs(owner)));
        for (int t = 0; t < tabNames.length; t++) {
            tabNames[t] = DatabaseManager.getTabName(owner, t);
        }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Moving items is done by packets, never by shift-clicks.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    /**
     * A slot the column layout can hide.
     */
    private static class LayoutSlot extends Slot {
        private boolean shown = true;

        LayoutSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean isActive() {
            return shown;
        }
    }

    /**
     * The owner's warehouse slots of the active tab, read and written through the warehouse API.
     */
    private class WarehouseTabContainer implements Container {
        @Override
        public int getContainerSize() {
            return totalWarehouseSlots;
        }

        @Override
        public ItemStack getItem(int slot) {
            if (slot < 0 || slot >= totalWarehouseSlots) return ItemStack.EMPTY;
            return RPGWarehouseMod.getAPI().getItemInSlot(owner, activeTab, slot);
        }

        @Override
        public void setItem(int slot, ItemStack stack) {
            if (slot < 0 || slot >= totalWarehouseSlots) return;
            RPGWarehouseMod.getAPI().setItemInSlot(owner, activeTab, slot, stack == null ? ItemStack.EMPTY : stack);
        }
    }
}
