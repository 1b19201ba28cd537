package com.welrolin.client;

import com.welrolin.inventory.AuctionHouseMenu;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;

public class AuctionHouseScreen extends AbstractContainerScreen<AuctionHouseMenu> {
    
    /**
     * Defaults for one server order entry: an empty stack, the SELL type and the "c" currency.
     */
    private static class ServerOrderEntry {
        String id = "";
        String itemId = "minecraft:air";
        String type = "SELL";
        long price = 0;
        String currency = "c";
        String admin = "";
        net.minecraft.world.item.ItemStack stack = net.minecraft.world.item.ItemStack.EMPTY;
    }
    
    private int currentTab = 0;
    private net.minecraft.client.gui.components.Button btnCategoryFilter;
    private net.minecraft.client.gui.components.Button btnSortCycle;
    
    // Categories list
    private final java.util.List<String> categories = new java.util.ArrayList<>();
    private int activeCategoryIndex = 0; // Default "All"
    private int activeSortIndex = 0; // 0 = Recent, 1 = Price, 2 = Expiry
    private boolean sortAscending = false;
    private net.minecraft.client.gui.components.Button btnClaimInbox;
    private net.minecraft.client.gui.components.Button btnRelistInbox;
    
    // Overlays state
    // 0 = None, 1 = Listing Setup, 2 = Confirm Listing, 3 = Confirm Purchase, 4 = Buy Order Setup, 5 = Confirm Buy Order, 7 = Confirm Fulfill, 8 = Auction Setup, 9 = Confirm Auction, 10 = Place Bid
    private int activeOverlay = 0; 
    private com.welrolin.db.AHDatabaseManager.Listing selectedListing;
    private com.welrolin.db.AHDatabaseManager.InboxMessage selectedInboxMessage;
    private Slot selectedListingSlot;
    
    // Inputs for setup overlays
    private EditBox priceInput;
    private EditBox buyoutInput;
    private int listingDurationHours = 24;
    private boolean listAnonymously = false;
    
    // Inputs for buy order overlays
    private EditBox buyOrderItemField;
    private EditBox buyOrderQtyField;
    private EditBox buyOrderPriceField;
    private EditBox purchaseQtyField;
    
    // Lists cached from server sync
    private java.util.List<com.welrolin.db.AHDatabaseManager.InboxMessage> inboxMessages = new java.util.ArrayList<>();
    private java.util.List<String> serverOrders = new java.util.ArrayList<>();
    private java.util.List<String> adminAuditLogs = new java.util.ArrayList<>();
    
    private com.welrolin.db.AHDatabaseManager.AuctionListing selectedAuction;
    private boolean autoRefill = false;
    private String selectedCurrency = "c";
    private boolean currencyDropdownOpen = false;
    private boolean categoryDropdownOpen = false;
    
    public void receiveInboxMessages(java.util.List<com.welrolin.db.AHDatabaseManager.InboxMessage> messages) {
        // The selected message is swapped for the freshly received copy with the same id, so the
        // details panel shows current server state. If the message is gone or is now claimed, the
        // selection is dropped and its action buttons are disabled.
        this.inboxMessages = messages;
        // Refresh details panel if applicable
        if (selectedInboxMessage != null) {
            boolean exists = false;
            for (com.welrolin.db.AHDatabaseManager.InboxMessage m : messages) {
                if (m.id == selectedInboxMessage.id) {
                    selectedInboxMessage = m;
                    exists = true;
                    break;
                }
            }
            if (!exists || selectedInboxMessage.isClaimed) {
                selectedInboxMessage = null;
                btnClaimInbox.active = false;
                if (btnRelistInbox != null) btnRelistInbox.active = false;
            }
        }
    }
    
    public void receiveServerOrders(java.util.List<String> orders) {
        this.serverOrders = new java.util.ArrayList<>();
        this.adminAuditLogs = new java.util.ArrayList<>();
        for (String entry : orders) {
            // Entries prefixed "LOG|" are admin audit lines. The 4-character prefix is stripped
            // before storing. Both lists are rebuilt on every sync, so entries missing from the
            // new batch disappear.
            if (entry.startsWith("LOG|")) {
                adminAuditLogs.add(entry.substring(4));
            } else {
                serverOrders.add(entry);
            }
        }
    }
    
    private void toggleCategoryDropdown() {
        categoryDropdownOpen = !categoryDropdownOpen;
    }
    
    public void updateCategories(java.util.List<String> dbCategories) {
        // The selected category is captured by name before the list is rebuilt. That way the
        // selection survives when database categories shift the indices. If the name no longer
        // exists, it falls back to "All".
        String currentSelection = activeCategoryIndex >= 0 && activeCategoryIndex < categories.size() ? categories.get(activeCategoryIndex) : "All";
        categories.clear();
        categories.add("All");
        categories.add("Weapons");
        categories.add("Armor");
        categories.add("Tools");
        categories.add("Resources");
        categories.add("Blocks");
        // The built-in categories keep a fixed order at the front. Database categories are
        // appended without duplicates, and "Uncategorized" goes last unless the database already
        // supplied it.
        for (String cat : dbCategories) {
            if (!categories.contains(cat)) {
                categories.add(cat);
            }
        }
        if (!categories.contains("Uncategorized")) {
            categories.add("Uncategorized");
        }
        
        // Re-evaluate active index
        int newIndex = categories.indexOf(currentSelection);
        if (newIndex != -1) {
            activeCategoryIndex = newIndex;
        } else {
            activeCategoryIndex = 0; // Default "All"
        }
        
        // Update button display labels
        String catName = categories.get(activeCategoryIndex);
        net.minecraft.network.chat.Component displayName;
        // Built-in categories use translation keys. For example, "Weapons" becomes
        // "welrolin.category.weapons". Any other category name is shown literally.
        if (!catName.equals("All") && !catName.equals("Weapons") && !catName.equals("Armor") && !catName.equals("Tools") && !catName.equals("Resources") && !catName.equals("Blocks") && !catName.equals("Uncategorized")) {
            displayName = net.minecraft.network.chat.Component.literal(catName);
        } else {
            displayName = net.minecraft.network.chat.Component.translatable("welrolin.category." + catName.toLowerCase());
        }
        btnCategoryFilter.setMessage(net.minecraft.network.chat.Component.translatable("welrolin.gui.category_filter", displayName));
        updateDynamicButtonLayouts();
    }
    
    private void cycleSort() {
        // Cycles Recent -> Price -> Expiry -> Recent. Recent sorts descending, while Price and
        // Expiry sort ascending. A new order needs fresh data, so a sync is requested.
        activeSortIndex = (activeSortIndex + 1) % 3;
        if (activeSortIndex == 0) {
            btnSortCycle.setMessage(net.minecraft.network.chat.Component.translatable("welrolin.gui.sort_recent"));
            sortAscending = false;
        } else if (activeSortIndex == 1) {
            btnSortCycle.setMessage(net.minecraft.network.chat.Component.translatable("welrolin.gui.sort_price"));
            sortAscending = true;
        } else {
            btnSortCycle.setMessage(net.minecraft.network.chat.Component.translatable("welrolin.gui.sort_expiry"));
            sortAscending = true;
        }
        updateDynamicButtonLayouts();
        requestDataSync();
    }
    
    private void playClickSound() {
        net.minecraft.client.Minecraft.getInstance().getSoundManager().play(net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK, 1.0F));
    }
    
    private void changeTab(int tabIndex) {
        // Switching tabs closes any overlay and hides every input box. It also clears all
        // selections, so none carry over to the new tab's data.
        this.currentTab = tabIndex;
        this.activeOverlay = 0;
        this.categoryDropdownOpen = false;
        this.priceInput.setVisible(false);
        this.buyoutInput.setVisible(false);
        this.buyOrderItemField.setVisible(false);
        this.buyOrderQtyField.setVisible(false);
        this.buyOrderPriceField.setVisible(false);
        this.purchaseQtyField.setVisible(false);
        this.selectedListing = null;
        this.selectedInboxMessage = null;
        this.selectedAuction = null;
        this.playClickSound();
        requestDataSync();
    }
    
    private void openListingSetupOverlay(Slot slot) {
        // Empty slots cannot be listed. Each new setup resets the duration to 24 hours, turns off
        // anonymous listing, and selects the first available currency.
        if (slot.getItem().isEmpty()) return;
        this.selectedListingSlot = slot;
        this.activeOverlay = 1;
        this.priceInput.setValue("");
        this.priceInput.setVisible(true);
        this.listAnonymously = false;
        this.listingDurationHours = 24;
        java.util.List<String> list = getCurrencyTypes();
        this.selectedCurrency = list.get(0);
        this.currencyDropdownOpen = false;
    }
    
    private void openConfirmListingOverlay() {
        long price;
        try {
            price = Long.parseLong(this.priceInput.getValue());
        } catch (NumberFormatException e) {
            return;
        }
        // On rejection the overlay stays open so the price can be corrected. The chat message is
        // sent only when a player exists.
        if (price <= 0) return;
        
        net.minecraft.world.item.ItemStack stack = this.selectedListingSlot.getItem();
        String itemId = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        double avgPrice = com.rpgwarehouse.storage.client.ClientAveragePriceCache.getAveragePrice(itemId, this.selectedCurrency);
        if (avgPrice > 0) {
            // The accepted band is half to one and a half times the average, and the lower end is
            // never below 1. With avg 10 the range is 5..15. With avg 1.5 it is 1..3, since
            // floor(0.75) is 0 and gets raised to 1. When there is no average (avgPrice <= 0), any
            // positive price passes.
            long minPrice = Math.max(1L, (long) Math.floor(avgPrice * 0.5));
            long maxPrice = (long) Math.ceil(avgPrice * 1.5);
            if (price < minPrice || price > maxPrice) {
                if (net.minecraft.client.Minecraft.getInstance().player != null) {
                    net.minecraft.client.Minecraft.getInstance().player.sendSystemMessage(net.minecraft.network.chat.Component.literal("§cPrice must be between " + minPrice + " and " + maxPrice + " (" + this.selectedCurrency + ") for +/- 50% of the average going price (" + String.format("%.1f", avgPrice) + ")."));
                }
                return;
            }
        }
        
        this.priceInput.setVisible(false);
        this.activeOverlay = 2;
    }
    
    private void openConfirmPurchaseOverlay() {
        if (this.selectedListing == null) return;
        // Buy order listings go to the fulfill flow, where the player supplies the item instead of
        // paying.
        if (this.selectedListing.isBuyOrder) {
            // For Buy Order: Find matching items in warehouse / inventory and go to Fulfill Confirmation
            this.openConfirmFulfillOverlay();
        } else {
            this.activeOverlay = 3;
            // Server orders prefill a quantity of 1. Player listings prefill everything still
            // unsold.
            int maxQty = this.selectedListing.isServerOrder ? 1 : (this.selectedListing.quantity - this.selectedListing.soldQuantity);
            this.purchaseQtyField.setValue(String.valueOf(maxQty));
            this.purchaseQtyField.setVisible(true);
        }
    }
    
    private void openServerOrderPurchaseOrFulfill(ServerOrderEntry so) {
        if (so == null || so.stack.isEmpty()) return;
        boolean isBuyOrder = "BUY".equalsIgnoreCase(so.type);
        String snbt = com.welrolin.db.AHDatabaseManager.makeSimpleItemSnbt(so.itemId);
        // The server order becomes a synthetic listing so it can reuse the normal purchase and
        // fulfill overlays. The quantity is Integer.MAX_VALUE for buy orders and 999999 for sell
        // orders, so the remaining quantity never caps what the player enters.
        com.welrolin.db.AHDatabaseManager.Listing l = new com.welrolin.db.AHDatabaseManager.Listing(
            so.id,
            new java.util.UUID(0, 0),
            false,
            snbt,
            isBuyOrder ? Integer.MAX_VALUE : 999999,
            0,
            so.price,
            so.currency,
            new java.sql.Timestamp(System.currentTimeMillis()),
            new java.sql.Timestamp(System.currentTimeMillis() + 3650L * 86400L * 1000L),
            "ACTIVE",
            -1,
            -1,
            false
        );
        l.isBuyOrder = isBuyOrder;
        l.isServerOrder = true;
        l.sellerName = "Server";
        this.selectedListing = l;
        
        this.openConfirmPurchaseOverlay();
        this.playClickSound();
    }
    
    private void openBuyOrderSetupOverlay(Slot slot) {
        if (slot.getItem().isEmpty()) return;
        this.selectedListingSlot = slot;
        this.activeOverlay = 4;
        this.buyOrderQtyField.setValue("1");
        this.buyOrderQtyField.setVisible(true);
        this.buyOrderPriceField.setValue("");
        this.buyOrderPriceField.setVisible(true);
        java.util.List<String> list = getCurrencyTypes();
        this.selectedCurrency = list.get(0);
        this.currencyDropdownOpen = false;
    }
    
    private void openConfirmBuyOrderOverlay() {
        int qty;
        long price;
        try {
            qty = Integer.parseInt(this.buyOrderQtyField.getValue());
            price = Long.parseLong(this.buyOrderPriceField.getValue());
        } catch (NumberFormatException e) { return; }
        // Both quantity and price must parse and be positive, or the setup overlay stays open.
        if (qty <= 0 || price <= 0) return;
        this.buyOrderQtyField.setVisible(false);
        this.buyOrderPriceField.setVisible(false);
        this.activeOverlay = 5;
    }
    
    // ==========================================
    // Fulfill Buy Order functions
    // ==========================================
    private void openConfirmFulfillOverlay() {
        if (this.selectedListing == null) return;
        
        // Find matching item in warehouse or inventory slots
        Slot matchSlot = findMatchingItemSlot(this.selectedListing.getItemStack());
        if (matchSlot == null) {
            net.minecraft.client.Minecraft.getInstance().player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("welrolin.message.no_item_to_sell"));
            return;
        }
        
        this.selectedListingSlot = matchSlot; // Slot supplying the item
        this.activeOverlay = 7;
        // A server buy order is limited only by the matching stack's size. A player order is also
        // limited by its remaining quantity. For example, a stack of 64 against 10 remaining gives
        // 10.
        int maxAvailable = this.selectedListing.isServerOrder ? matchSlot.getItem().getCount() : Math.min(matchSlot.getItem().getCount(), this.selectedListing.quantity - this.selectedListing.soldQuantity);
        this.purchaseQtyField.setValue(String.valueOf(maxAvailable));
        this.purchaseQtyField.setVisible(true);
    }
    
    private Slot findMatchingItemSlot(net.minecraft.world.item.ItemStack target) {
        // First check warehouse slots (excluding locked)
        for (Slot slot : this.menu.slots) {
            // Warehouse slots are searched first. Slots locked for the current tab are skipped,
            // using the key "activeTab:slotIndex".
            if (slot.index < this.menu.totalWarehouseSlots) { // Warehouse Slots
                net.minecraft.world.item.ItemStack stack = slot.getItem();
                if (!stack.isEmpty() && net.minecraft.world.item.ItemStack.isSameItemSameComponents(stack, target)) {
                    String key = this.menu.activeTab + ":" + slot.index;
                    if (!this.menu.clientLockedSlots.containsKey(key)) {
                        return slot;
                    }
                }
            }
        }
        // Then check player inventory slots
        for (Slot slot : this.menu.slots) {
            // The 36 player inventory slots come directly after the warehouse slots. A match must
            // have the same item and the same components, not just the same item type.
            if (slot.index >= this.menu.totalWarehouseSlots && slot.index < this.menu.totalWarehouseSlots + 36) { 
                net.minecraft.world.item.ItemStack stack = slot.getItem();
                if (!stack.isEmpty() && net.minecraft.world.item.ItemStack.isSameItemSameComponents(stack, target)) {
                    return slot;
                }
            }
        }
        return null;
    }
    
    private java.util.List<String> getCurrencyTypes() {
        // Currencies come from the client's balances first, then from the configured currency
        // groups, and finally "c". The list is therefore never empty, and callers take get(0) as
        // the default.
        java.util.List<String> list = new java.util.ArrayList<>(com.rpgwarehouse.storage.client.ClientCurrencyCache.getBalances().keySet());
        if (list.isEmpty()) {
            list.addAll(com.rpgwarehouse.storage.config.ModConfig.get().currencyGroups.keySet());
        }
        if (list.isEmpty()) list.add("c");
        return list;
    }
    
    // ==========================================
    // Auction Setup and overlays handlers
    // ==========================================
    private void openAuctionSetupOverlay(Slot slot) {
        if (slot.getItem().isEmpty()) return;
        this.selectedListingSlot = slot;
        this.activeOverlay = 8;
        this.priceInput.setValue("");
        this.priceInput.setVisible(true);
        this.buyoutInput.setValue("");
        // The buyout field appears only when the configuration allows auction buyouts.
        this.buyoutInput.setVisible(com.rpgwarehouse.storage.config.ModConfig.get().allowAuctionBuyout);
        this.listAnonymously = false;
        this.listingDurationHours = 24;
        java.util.List<String> list = getCurrencyTypes();
        this.selectedCurrency = list.get(0);
        this.currencyDropdownOpen = false;
    }
    
    private void openConfirmAuctionOverlay() {
        long price;
        try {
            price = Long.parseLong(this.priceInput.getValue());
        } catch (NumberFormatException e) {
            return;
        }
        if (price <= 0) return;
        
        long buyout = 0;
        if (com.rpgwarehouse.storage.config.ModConfig.get().allowAuctionBuyout && !this.buyoutInput.getValue().trim().isEmpty()) {
            try {
                buyout = Long.parseLong(this.buyoutInput.getValue().trim());
            } catch (NumberFormatException e) {
                return;
            }
            // A positive buyout must be at least the starting price. For example, start 100 with
            // buyout 80 is rejected. A blank buyout stays 0 and is not compared.
            if (buyout > 0 && buyout < price) {
                if (net.minecraft.client.Minecraft.getInstance().player != null) {
                    net.minecraft.client.Minecraft.getInstance().player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("welrolin.msg.buyout_lower_than_start"));
                }
                return;
            }
        }
        
        net.minecraft.world.item.ItemStack stack = this.selectedListingSlot.getItem();
        String itemId = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        double avgPrice = com.rpgwarehouse.storage.client.ClientAveragePriceCache.getAveragePrice(itemId, this.selectedCurrency);
        if (avgPrice > 0) {
            // This is the same band as for fixed-price listings, applied to the starting price
            // only. The buyout is not checked against it.
            long minPrice = Math.max(1L, (long) Math.floor(avgPrice * 0.5));
            long maxPrice = (long) Math.ceil(avgPrice * 1.5);
            if (price < minPrice || price > maxPrice) {
                if (net.minecraft.client.Minecraft.getInstance().player != null) {
                    net.minecraft.client.Minecraft.getInstance().player.sendSystemMessage(net.minecraft.network.chat.Component.literal("§cPrice must be between " + minPrice + " and " + maxPrice + " (" + this.selectedCurrency + ") for +/- 50% of the average going price (" + String.format("%.1f", avgPrice) + ")."));
                }
                return;
            }
        }
        
        this.priceInput.setVisible(false);
        this.buyoutInput.setVisible(false);
        this.activeOverlay = 9;
    }
    
    private void openPlaceBidOverlay() {
        if (this.selectedAuction == null) return;
        this.activeOverlay = 10;
        // The bid field is prefilled with the lowest sensible bid. That is the current bid plus
        // the configured increment (for example, 100 + 5 = 105), or the starting price if there
        // are no bids yet.
        long minBid = this.selectedAuction.currentBid > 0 ?
            this.selectedAuction.currentBid + com.rpgwarehouse.storage.config.ModConfig.get().minBidIncrement :
            this.selectedAuction.startPrice;
        this.priceInput.setValue(String.valueOf(minBid));
        this.priceInput.setVisible(true);
    }

    /**
     * Hides every input and closes the currency dropdown. The selected listing, auction and slot
     * are kept.
     */
    private void cancelOverlay() {
        this.activeOverlay = 0;
        this.priceInput.setVisible(false);
        this.buyoutInput.setVisible(false);
        this.buyOrderItemField.setVisible(false);
        this.buyOrderQtyField.setVisible(false);
        this.buyOrderPriceField.setVisible(false);
        this.purchaseQtyField.setVisible(false);
        this.currencyDropdownOpen = false;
    }
    
    private void confirmListing() {
        if (this.selectedListingSlot == null) return;
        // This is only reachable from the confirm overlay, which opens only after the price parsed
        // as a positive number.
        long price = Long.parseLong(this.priceInput.getValue());
        AHPacketsClient.requestCreateListing(
            this.menu.activeTab, this.selectedListingSlot.getContainerSlot(),
            price, this.selectedCurrency, this.listingDurationHours,
            this.listAnonymously, this.selectedListingSlot.index >= this.menu.totalWarehouseSlots,
            this.autoRefill
        );
        this.cancelOverlay();
    }

    private void confirmAuction() {
        if (this.selectedListingSlot == null) return;
        long price = Long.parseLong(this.priceInput.getValue());
        long buyout = 0;
        if (com.rpgwarehouse.storage.config.ModConfig.get().allowAuctionBuyout && !this.buyoutInput.getValue().trim().isEmpty()) {
            try {
                // Unlike the confirm step, an unparseable buyout here falls back to 0 (no buyout).
                buyout = Long.parseLong(this.buyoutInput.getValue().trim());
            } catch (NumberFormatException ignored) {}
        }
        AHPacketsClient.requestCreateAuction(
            this.menu.activeTab, this.selectedListingSlot.getContainerSlot(),
            price, buyout, this.selectedCurrency, this.listingDurationHours,
            this.listAnonymously, this.selectedListingSlot.index >= this.menu.totalWarehouseSlots
        );
        this.cancelOverlay();
    }

    private void confirmPlaceBid() {
        if (this.selectedAuction == null) return;
        long bidAmount;
        try {
            bidAmount = Long.parseLong(this.priceInput.getValue());
        } catch (NumberFormatException e) {
            return;
        }
        AHPacketsClient.requestPlaceBid(this.selectedAuction.id, bidAmount);
        this.cancelOverlay();
    }

    private void buyoutAuction() {
        // Only auctions with a buyout price can be bought out directly.
        if (this.selectedAuction == null || this.selectedAuction.buyoutPrice <= 0) return;
        AHPacketsClient.requestBuyoutAuction(this.selectedAuction.id);
    }

    private void claimAllInbox() {
        AHPacketsClient.requestClaimAllInbox();
    }

    private void clearClaimedInbox() {
        AHPacketsClient.requestClearClaimedInbox();
    }

    private void relistInboxMessage() {
        // Only unclaimed messages that carry a relist price can be relisted.
        if (this.selectedInboxMessage == null || this.selectedInboxMessage.isClaimed || this.selectedInboxMessage.relistPrice <= 0) return;
        AHPacketsClient.requestRelistInbox(this.selectedInboxMessage.id);
    }

    private void cancelAuction(String auctionId) {
        AHPacketsClient.requestCancelAuction(auctionId);
    }

    private void confirmPurchase() {
        if (this.selectedListing == null) return;
        
        // The quantity is clamped into 1..remaining, and unparseable input counts as 1. For a
        // server sell order the remaining amount is 999999.
        int qtyToBuy = 1;
        try {
            qtyToBuy = Integer.parseInt(this.purchaseQtyField.getValue());
        } catch (NumberFormatException e) {
            qtyToBuy = 1;
        }
        
        int maxAvailable = this.selectedListing.quantity - this.selectedListing.soldQuantity;
        if (qtyToBuy > maxAvailable) qtyToBuy = maxAvailable;
        if (qtyToBuy < 1) qtyToBuy = 1;
        
        // The purchase is placed as a buy order at the listing's price
        String registryId = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(this.selectedListing.getItemStack().getItem()).toString();
        AHPacketsClient.requestCreateBuyOrder(
            registryId, qtyToBuy, this.selectedListing.priceEach, this.selectedListing.currencyGroup
        );
        this.cancelOverlay();
    }
    
    private void confirmBuyOrder() {
        if (this.selectedListingSlot == null) return;
        String itemId = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(this.selectedListingSlot.getItem().getItem()).toString();
        // Both values were parsed and checked as positive before overlay 5 was opened.
        int qty = Integer.parseInt(this.buyOrderQtyField.getValue());
        long price = Long.parseLong(this.buyOrderPriceField.getValue());
        AHPacketsClient.requestCreateBuyOrder(itemId, qty, price, this.selectedCurrency);
        this.cancelOverlay();
    }
}
