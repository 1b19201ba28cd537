package com.welrolin.client;

import com.welrolin.db.AHDatabaseManager;
import com.welrolin.inventory.AuctionHouseMenu;
import com.rpgwarehouse.storage.config.ModConfig;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;

import org.jetbrains.annotations.NotNull;

/**
 * Screen with the warehouse panel on the left (warehouseWidth wide) and the auction panel on the
 * right (ahWidth wide). Both share one menu, so slot indexes below totalWarehouseSlots are
 * warehouse slots and the ones after are player slots.
 */
public class AuctionHouseScreen extends AbstractContainerScreen<AuctionHouseMenu> {
    private final List<Slot> tempSlots = new ArrayList<>();
    
    private int currentTab = 0; // 0: Browse, 1: Auctions, 2: My Listings, 3: Inbox, 4: Admin
    private EditBox searchField;
    private Button btnCategoryFilter;
    private Button btnSortCycle;
    private Button btnBuyNow;
    private Button btnPlaceBid;
    private Button btnBuyoutAuction;
    private Button btnClaimInbox;
    private Button btnClaimAllInbox;
    private Button btnClearClaimedInbox;
    private Button btnRelistInbox;
    
    private int activeOverlay = 0; // 0: none
    private AHDatabaseManager.Listing selectedListing;
    private AHDatabaseManager.InboxMessage selectedInboxMessage;
    private Slot selectedListingSlot;
    private EditBox purchaseQtyField;
    private List<AHDatabaseManager.Listing> browseListings = new ArrayList<>();
    private List<AHDatabaseManager.InboxMessage> inboxMessages = new ArrayList<>();
    private List<AHDatabaseManager.AuctionListing> activeAuctionsList = new ArrayList<>();
    private AHDatabaseManager.AuctionListing selectedAuction;
    private int tabScrollOffset = 0;
    private int maxVisibleTabs;

    private int warehouseWidth;
    private int ahWidth = 240;
    
    private int warehouseResizeMode = 0; // 2 = warehouse collapsed, AH panel wide
    private int warehouseColOffset = 0;  // column scroll offset for narrow warehouse view

    private int preferredAhCols = 0; // 0 = Auto
    private int tabWidth0;
    private int tabWidth1;
    private int tabWidth2;
    private int tabWidth3;
    private int tabX0;
    private int tabX1;
    private int tabX2;
    private int tabX3;
    private int browseScrollIndex = 0;
    private int inboxScrollIndex = 0;
    private boolean categoryDropdownOpen = false;

    /**
     * Sends a request to fill the selected buy order from the selected slot, then closes the
     * overlay. Does nothing unless both a listing and a slot are selected.
     */
    private void confirmFulfillBuyOrder() {
        if (selectedListing != null && selectedListingSlot != null) {
            int qtyToFulfill = 1;
            try {
                // Only non-numeric text falls back to 1. Zero or negative numbers are sent as
                // typed.
                qtyToFulfill = Integer.parseInt(purchaseQtyField.getValue());
            } catch (NumberFormatException e) {
                qtyToFulfill = 1;
            }
            AHPacketsClient.requestFulfillBuyOrder(selectedListing.id, selectedListing.isServerOrder,
                    menu.activeTab, selectedListingSlot.getContainerSlot(),
                    selectedListingSlot.index >= menu.totalWarehouseSlots, qtyToFulfill);
            cancelOverlay();
        }
    }

    private void cancelListing(String listingId) {
        AHPacketsClient.requestCancelListing(listingId);
    }

    private void cancelBuyOrder(String orderId) {
        AHPacketsClient.requestCancelBuyOrder(orderId);
    }

    /**
     * Does nothing when no inbox message is selected.
     */
    private void claimInboxMessage() {
        if (selectedInboxMessage == null) return;
        AHPacketsClient.requestClaimInbox(selectedInboxMessage.id);
    }

    @Override
    public void extractRenderState(@NotNull GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        if (activeOverlay != 0) {
            // While an overlay is open, the slots are moved out of the menu so the base render
            // draws no slots, items or hover over the overlay. They must be restored right after
            // the super call, or the menu stays empty and tempSlots keeps growing each frame.
            tempSlots.addAll(menu.slots);
            menu.slots.clear();
        }
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
        if (activeOverlay != 0) {
            menu.slots.addAll(tempSlots);
            tempSlots.clear();
        }
        int ahX = leftPos + warehouseWidth;
        int cols = getEffectiveAhCols();
        int cardGap = 4;
        // Card width splits the panel minus 20 px of padding and the gaps. With ahWidth 240 and 3
        // columns: (240 - 20 - 8) / 3 = 70. cols must be at least 1.
        int cardW = (ahWidth - 20 - (cols - 1) * cardGap) / cols;

        // Draw selection highlight for selected listing in grid
        if (currentTab == 0 && selectedListing != null) {
            int idx = browseListings.indexOf(selectedListing);
            if (idx >= 0) {
                // browseScrollIndex counts rows, and 4 rows are visible. With 3 columns and scroll
                // 2, the visible indexes run from 6 up to but not including 18.
                int visibleStart = browseScrollIndex * cols;
                int visibleEnd = visibleStart + 4 * cols;
                if (idx >= visibleStart && idx < visibleEnd) {
                    int k = idx - visibleStart;
                    int row = k / cols;
                    int col = k % cols;
                    int cardX = ahX + 6 + col * (cardW + cardGap);
                    // Rows sit 38 px apart, and each card is 36 px tall, which leaves a 2 px gap.
                    int cardY = topPos + 36 + row * 38;
                    guiGraphics.fill(cardX, cardY, cardX + cardW, cardY + 36, 0x30FFFFFF); // semi-transparent highlight
                }
            }
        }

        // Draw selection highlight for selected auction in grid
        if (currentTab == 1 && selectedAuction != null) {
            int idx = activeAuctionsList.indexOf(selectedAuction);
            if (idx >= 0) {
                // The auctions grid uses the same row scroll index as the browse grid.
                int visibleStart = browseScrollIndex * cols;
                int visibleEnd = visibleStart + 4 * cols;
                if (idx >= visibleStart && idx < visibleEnd) {
                    int k = idx - visibleStart;
                    int row = k / cols;
                    int col = k % cols;
                    int cardX = ahX + 6 + col * (cardW + cardGap);
                    int cardY = topPos + 36 + row * 38;
                    guiGraphics.fill(cardX, cardY, cardX + cardW, cardY + 36, 0x30FFFFFF);
                }
            }
        }

        // Draw selection highlight for selected inbox message row
        if (currentTab == 3 && selectedInboxMessage != null) {
            int idx = inboxMessages.indexOf(selectedInboxMessage);
            // If the message is not in the list, indexOf gives -1, relIdx is negative and nothing
            // is highlighted. Only 5 rows, 30 px apart, are visible.
            int relIdx = idx - inboxScrollIndex;
            if (relIdx >= 0 && relIdx < 5) {
                int rowY = topPos + 36 + relIdx * 30;
                guiGraphics.fill(ahX + 6, rowY, ahX + ahWidth - 12, rowY + 28, 0x30FFFFFF);
            }
        }

        searchField.setVisible((currentTab == 0 || currentTab == 1) && activeOverlay == 0);
        btnCategoryFilter.visible = (currentTab == 0 || currentTab == 1) && activeOverlay == 0;
        btnSortCycle.visible = (currentTab == 0 || currentTab == 1) && activeOverlay == 0;

        btnBuyNow.visible = currentTab == 0 && activeOverlay == 0;
        btnPlaceBid.visible = currentTab == 1 && activeOverlay == 0;
        btnBuyoutAuction.visible = currentTab == 1 && activeOverlay == 0 && ModConfig.get().allowAuctionBuyout;

        if (btnBuyNow.visible) {
            if (selectedListing != null) {
                if (selectedListing.isBuyOrder) {
                    btnBuyNow.setMessage(Component.translatable("welrolin.gui.fulfill_order"));
                    // Filling an order is only offered when a matching item is found in a slot.
                    btnBuyNow.active = findMatchingItemSlot(selectedListing.getItemStack()) != null;
                } else {
                    btnBuyNow.setMessage(Component.translatable("welrolin.gui.buy_now"));
                    btnBuyNow.active = true;
                }
            } else {
                btnBuyNow.setMessage(Component.translatable("welrolin.gui.buy_now"));
                btnBuyNow.active = false;
            }
            updateDynamicButtonLayouts();
        }
        if (btnPlaceBid.visible) {
            // Bidding needs time left on the auction and is blocked on the player's own auctions.
            btnPlaceBid.active = selectedAuction != null && selectedAuction.getSecondsRemaining() > 0
                    && !selectedAuction.sellerUuid.equals(Minecraft.getInstance().player.getUUID());
        }
        if (btnBuyoutAuction.visible) {
            // Buyout also needs a positive buyout price. It is shown only when the config allows
            // it.
            btnBuyoutAuction.active = selectedAuction != null && selectedAuction.buyoutPrice > 0
                    && selectedAuction.getSecondsRemaining() > 0
                    && !selectedAuction.sellerUuid.equals(Minecraft.getInstance().player.getUUID());
        }

        btnClaimInbox.visible = currentTab == 3 && activeOverlay == 0;
        btnClaimAllInbox.visible = currentTab == 3 && activeOverlay == 0;
        btnRelistInbox.visible = currentTab == 3 && activeOverlay == 0;
        btnClearClaimedInbox.visible = currentTab == 3 && activeOverlay == 0;
        // All four inbox buttons share one visibility rule, so this one check covers their enabled
        // state.
        if (btnClaimAllInbox.visible) {
            boolean hasUnclaimed = false;
            boolean hasClaimed = false;
            for (AHDatabaseManager.InboxMessage m : inboxMessages) {
                if (!m.isClaimed) hasUnclaimed = true;
                else hasClaimed = true;
            }
            btnClaimAllInbox.active = hasUnclaimed;
            btnClearClaimedInbox.active = hasClaimed;
            // Relisting needs an unclaimed message with a positive relist price and a non-empty
            // item SNBT.
            btnRelistInbox.active = selectedInboxMessage != null && !selectedInboxMessage.isClaimed
                    && selectedInboxMessage.relistPrice > 0 && selectedInboxMessage.itemSnbt != null
                    && !selectedInboxMessage.itemSnbt.isEmpty();
        }

        // Draw overlays on top
        if (activeOverlay != 0 || categoryDropdownOpen) {
            renderOverlays(guiGraphics, mouseX, mouseY, partialTick);
        }
    }

    @Override
    public void extractBackground(@NotNull GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(guiGraphics, mouseX, mouseY, partialTick);
        int x = (this.leftPos);
        int y = (this.topPos);

        // Draw warehouse panel (left side)
        drawMinecraftPanel(guiGraphics, x, y, warehouseWidth, this.imageHeight);

        // Draw slot boxes for Warehouse Slots and Player Inventory
        for (Slot slot : menu.slots) {
            // Boxes are drawn only for warehouse slots and the 36 player inventory slots after
            // them.
            if (slot.isActive() && slot.index < menu.totalWarehouseSlots + 36) {
                // Shifted by 1 px so the box frames the 16 px item area.
                int sx = x + slot.x - 1;
                int sy = y + slot.y - 1;
                drawMinecraftSlot(guiGraphics, sx, sy);
            }
        }

        // Draw Auction Panel (right half)
        drawMinecraftPanel(guiGraphics, (x + warehouseWidth), (y), (this.ahWidth), (this.imageHeight));

        // Draw the auction house tabs above the right panel
        renderRightTabs(guiGraphics);

        // Draw warehouse tabs above the left panel
        renderLeftWarehouseTabs(guiGraphics);

        // Draw warehouse resize button (vertical >> when warehouse is hidden)
        if (warehouseResizeMode == 2) {
            // In AH-wide mode: show >> to restore dual view, larger
            drawMinecraftButton(guiGraphics, x + 3, y + 4, 12, 14, true);
            guiGraphics.centeredText(this.font, "»", x + 9, y + 7, 0xFFFFD700);
            guiGraphics.centeredText(this.font, "»", x + 9, y + (this.imageHeight / 2) - 4, 0xBBBBBB);
        } else {
            // Warehouse visible: show « collapse button + optional column scroll arrows
            int resizeBtnX = x + warehouseWidth - 18;
            int resizeBtnY = y + 4;
            drawMinecraftButton(guiGraphics, resizeBtnX, resizeBtnY, 12, 11, true);
            guiGraphics.centeredText(this.font, "«", resizeBtnX + 6, resizeBtnY + 1, 0xFFFFD700);
            // Column scroll arrows when in compact view
            int visibleCols = getVisibleWarehouseCols();
            int totalCols = menu.columns;
            // Column arrows appear only when the compact warehouse shows fewer columns than exist.
            // A visible count of 0 shows none.
            if (visibleCols > 0 && visibleCols < totalCols) {
                int colLeftX = resizeBtnX - 24;
                int colRightX = resizeBtnX - 12;
                boolean canColLeft = warehouseColOffset > 0;
                // For example, with 9 columns, 5 visible and offset 4, the right arrow is disabled
                // (4 + 5 = 9).
                boolean canColRight = warehouseColOffset + visibleCols < totalCols;
                drawMinecraftButton(guiGraphics, colLeftX, resizeBtnY, 11, 11, canColLeft);
                guiGraphics.centeredText(this.font, "<", colLeftX + 5, resizeBtnY + 1, canColLeft ? 0xFFFFFF : 0x7A7A7A);
                drawMinecraftButton(guiGraphics, colRightX, resizeBtnY, 11, 11, canColRight);
                guiGraphics.centeredText(this.font, ">", colRightX + 5, resizeBtnY + 1, canColRight ? 0xFFFFFF : 0x7A7A7A);
            }
        }

        // AH Columns toggle button on right panel top-right corner
        int colBtnX = x + warehouseWidth + ahWidth - 34;
        int colBtnY = y + 4;
        drawMinecraftButton(guiGraphics, colBtnX, colBtnY, 26, 11, true);
        // Auto mode is marked with an "A:" prefix, for example "A:3c".
        String colLabel = (preferredAhCols == 0 ? "A:" : "") + getEffectiveAhCols() + "c";
        guiGraphics.centeredText(this.font, colLabel, colBtnX + 13, colBtnY + 1, preferredAhCols == 0 ? 0xDDDDDD : 0xFFFFD700);

        // Draw locked overlay on locked warehouse slots
        for (Slot slot : menu.slots) {
            if (slot.isActive() && slot.index < menu.totalWarehouseSlots) {
                // Lock keys have the form "tab:slotIndex", so the same slot index can be locked on
                // one tab but not on another.
                String key = menu.activeTab + ":" + slot.index;
                if (menu.clientLockedSlots.containsKey(key)) {
                    int sx = x + slot.x;
                    int sy = y + slot.y;
                    guiGraphics.fill(sx, sy, sx + 16, sy + 16, 0x90000000);
                    guiGraphics.text(this.font, "🔒", sx + 4, sy + 4, 0xFFFFFFFF, true);
                }
            }
        }

        // Content per tab is rendered in the background pass so rows/cards stay behind slots & overlays
        renderTabContent(guiGraphics, mouseX, mouseY);

        // Side currency tab is drawn last
        renderSideCurrencyTab(guiGraphics, mouseX, mouseY);
    }

    /**
     * Draws the admin tab in its own row above, then the four main tabs at topPos - 14.
     */
    private void renderRightTabs(GuiGraphicsExtractor guiGraphics) {
        int tabY = topPos - 14;

        Component browseFull = Component.translatable("welrolin.gui.tab_browse");
        Component auctionsFull = Component.translatable("welrolin.gui.tab_auctions");
        Component myFull = Component.translatable("welrolin.gui.tab_my_listings");
        Component inboxFull = Component.translatable("welrolin.gui.tab_inbox");
        Component adminFull = Component.translatable("welrolin.gui.tab_admin");

        // Admin tab width is the label width + 12, at least 52 and at most ahWidth - 16. With
        // ahWidth 240, a 30 px label gives 52 and a 70 px label gives 82.
        int adminTabW = Math.min(ahWidth - 16, Math.max(52, font.width(adminFull) + 12));
        int adminTabX = tabX0 + 4;
        // The admin tab is 13 px tall from topPos - 27, so it ends exactly where the main tab row
        // starts.
        int adminTabY = topPos - 27;
        boolean adminActive = currentTab == 4;
        drawMinecraftButton(guiGraphics, adminTabX, adminTabY, adminTabW, 13, adminActive);
        if (adminActive) {
            guiGraphics.fill(adminTabX + 1, adminTabY + 1, adminTabX + adminTabW - 1, adminTabY + 2, 0xFFFFAA00);
        }
        drawScrollingButtonString(guiGraphics, adminFull, adminTabX, adminTabY, adminTabW, adminTabY + 2,
                adminActive ? 0xFFFFAA00 : 0xDDDDDD);

        // Tab 0: Browse
        drawMinecraftTab(guiGraphics, tabX0, tabY, tabWidth0, 14, currentTab == 0);
        // The active tab's label sits 2 px higher (offset 3 instead of 5).
        drawScrollingButtonString(guiGraphics, browseFull, tabX0, tabY, tabWidth0, tabY + (currentTab == 0 ? 3 : 5), currentTab == 0 ? 0xFFFFFF : 0x555555);

        // Tab 1: Auctions
        drawMinecraftTab(guiGraphics, tabX1, tabY, tabWidth1, 14, currentTab == 1);
        drawScrollingButtonString(guiGraphics, auctionsFull, tabX1, tabY, tabWidth1, tabY + (currentTab == 1 ? 3 : 5), currentTab == 1 ? 0xFFFFFF : 0x555555);

        // Tab 2: My Listings
        drawMinecraftTab(guiGraphics, tabX2, tabY, tabWidth2, 14, currentTab == 2);
        drawScrollingButtonString(guiGraphics, myFull, tabX2, tabY, tabWidth2, tabY + (currentTab == 2 ? 3 : 5), currentTab == 2 ? 0xFFFFFF : 0x555555);

        // Tab 3: Inbox
        drawMinecraftTab(guiGraphics, tabX3, tabY, tabWidth3, 14, currentTab == 3);
        drawScrollingButtonString(guiGraphics, inboxFull, tabX3, tabY, tabWidth3, tabY + (currentTab == 3 ? 3 : 5), currentTab == 3 ? 0xFFFFFF : 0x555555);
    }

    /**
     * Draws the scrollable warehouse tab strip. It shows nothing when the warehouse is collapsed
     * or no tab fits.
     */
    private void renderLeftWarehouseTabs(GuiGraphicsExtractor guiGraphics) {
        if (warehouseResizeMode == 2) return; // hide tabs when warehouse is collapsed
        if (maxVisibleTabs <= 0) return;
        int tabStartX = leftPos + 20;
        int tabY = topPos - 14;

        // Draw left arrow to scroll tabs back
        boolean canScrollLeft = tabScrollOffset > 0;
        drawMinecraftButton(guiGraphics, leftPos + 6, tabY, 12, 12, canScrollLeft);
        guiGraphics.centeredText(this.font, "<", leftPos + 12, tabY + 2, canScrollLeft ? 0xFFFFFF : 0x7A7A7A);

        // The tabs left after the scroll offset, capped at the number that fits. With 7 unlocked,
        // offset 5 and room for 4, this gives 2.
        int visibleCount = Math.min(menu.unlockedTabs - tabScrollOffset, maxVisibleTabs);
        for (int i = 0; i < visibleCount; i++) {
            int tIndex = tabScrollOffset + i;
            // Tabs are 34 px wide on a 36 px pitch.
            int tx = tabStartX + i * 36;
            boolean active = (tIndex == menu.activeTab);
            drawMinecraftTab(guiGraphics, tx, tabY, 34, 14, active);
            String name = menu.tabNames[tIndex];
            // A tab without a name falls back to the default label, numbered from 1.
            if (name == null) {
                name = Component.translatable("rpgwarehouse.gui.tab_default", tIndex + 1).getString();
            }
            drawScrollingButtonString(guiGraphics, name, tx, tabY, 34, tabY + (active ? 3 : 5), active ? 0xFFFFFF : 0x555555);
        }

        // Draw right arrow to scroll tabs forward
        int rightArrowX = leftPos + warehouseWidth - 18;
        // Enabled while unlocked tabs remain beyond the visible window.
        boolean canScrollRight = (tabScrollOffset + maxVisibleTabs) < menu.unlockedTabs;
        drawMinecraftButton(guiGraphics, rightArrowX, tabY, 12, 12, canScrollRight);
        guiGraphics.centeredText(this.font, ">", rightArrowX + 6, tabY + 2, canScrollRight ? 0xFFFFFF : 0x7A7A7A);
    }

}
