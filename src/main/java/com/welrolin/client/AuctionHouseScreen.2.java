package com.welrolin.client;

import com.welrolin.db.AHDatabaseManager;
import com.welrolin.inventory.AuctionHouseMenu;
import com.rpgwarehouse.storage.utils.SearchUtils;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class AuctionHouseScreen extends AbstractContainerScreen<AuctionHouseMenu> {

    private int currentTab = 0;

    private EditBox searchField;
    private Button btnCategoryFilter;
    private Button btnSortCycle;
    private Button btnBuyNow;
    private Button btnPlaceBid;
    private Button btnBuyoutAuction;

    private final java.util.List<String> categories = new java.util.ArrayList<>();
    private int activeCategoryIndex = 0;

    private int activeSortIndex = 0;
    private boolean sortAscending = false;


    private Button btnClaimInbox;
    private Button btnClaimAllInbox;
    private Button btnClearClaimedInbox;
    private Button btnRelistInbox;

    /**
     * 0 means no overlay. Codes 11 to 14 are set by the admin overlays below: moderation, create
     * server order, create category and assign category.
     */
    private int activeOverlay = 0;
    private AHDatabaseManager.Listing selectedListing = null;
    private Slot selectedListingSlot = null;

    private EditBox priceInput;
    private EditBox buyoutInput;
    private EditBox buyOrderItemField;
    private EditBox buyOrderQtyField;
    private EditBox buyOrderPriceField;
    private EditBox purchaseQtyField;

    private java.util.List<AHDatabaseManager.Listing> browseListings = new java.util.ArrayList<>();
    private java.util.List<AHDatabaseManager.Listing> myListings = new java.util.ArrayList<>();
    private java.util.List<AHDatabaseManager.BuyOrder> myBuyOrders = new java.util.ArrayList<>();
    private java.util.List<AHDatabaseManager.AuctionListing> activeAuctionsList = new java.util.ArrayList<>();
    private java.util.List<AHDatabaseManager.AuctionListing> myAuctions = new java.util.ArrayList<>();
    private java.util.List<AHDatabaseManager.AuctionListing> myBids = new java.util.ArrayList<>();

    private AHDatabaseManager.AuctionListing selectedAuction = null;

    private String adminSelectedCategory = "Weapons";
    private String adminModOrderId = "";
    private String adminModOrderLabel = "";
    private boolean adminServerOrderBuyType = false;
    private int warehouseWidth;
    private String selectedCurrency = "c";
    private boolean currencyDropdownOpen = false;

    @Override
    protected void init() {
        super.init();
        // The panel's x origin below is leftPos + warehouseWidth, so this first call has to come
        // before any widget is placed.
        applyWarehouseLayout();

        int ahX = this.leftPos + warehouseWidth;

        this.searchField = new EditBox(this.font, ahX + 8, this.topPos + 18, 100, 12,Component.translatable("welrolin.gui.search_placeholder"));
        this.searchField.setMaxLength(32);
        this.searchField.setBordered(true);
        this.searchField.setValue("");
        this.searchField.setTextColor(0xFFFFFF);
        this.addRenderableWidget(this.searchField);

        this.btnCategoryFilter = Button.builder(Component.translatable("welrolin.gui.category_filter_all"), b -> toggleCategoryDropdown())
                .bounds(ahX + 112, this.topPos + 18, 60, 12)
                .build();
        this.addRenderableWidget(this.btnCategoryFilter);

        this.btnSortCycle = Button.builder(Component.translatable("welrolin.gui.sort_recent"), b->cycleSort())
                .bounds(ahX + 176, this.topPos + 18, 56, 12)
                .build();
        this.addRenderableWidget(this.btnSortCycle);
        this.btnBuyNow = Button.builder(Component.translatable("welrolin.gui.buy_now"), b -> openConfirmPurchaseOverlay())
                .bounds(ahX + 60, this.topPos + imageHeight - 22, 120, 14)
                .build();
        // Every action button starts inactive.
        this.btnBuyNow.active = false;
        this.addRenderableWidget(this.btnBuyNow);

        this.btnPlaceBid = Button.builder(Component.translatable("welrolin.gui.place_bid"), b -> openPlaceBidOverlay())
                .bounds(ahX + 15, this.topPos + imageHeight - 22, 100, 14)
                .build();
        this.btnPlaceBid.active = false;
        this.addRenderableWidget(this.btnPlaceBid);

        this.btnBuyoutAuction = Button.builder(Component.translatable("welrolin.gui.buyout"), b -> buyoutAuction())
                .bounds(ahX + 125, this.topPos + imageHeight - 22, 100, 14)
                .build();
        this.btnBuyoutAuction.active = false;
        this.addRenderableWidget(this.btnBuyoutAuction);

        this.btnClaimInbox = Button.builder(Component.translatable("welrolin.gui.claim_selection"), b -> claimInboxMessage())
                .bounds(ahX + 6, this.topPos + imageHeight - 22, 54, 14)
                .build();
        this.btnClaimInbox.active = false;
        this.addRenderableWidget(this.btnClaimInbox);

        this.btnClaimAllInbox = Button.builder(Component.translatable("welrolin.gui.claim_all"), b -> claimAllInbox())
                .bounds(ahX + 63, this.topPos + imageHeight - 22, 54, 14)
                .build();
        this.btnClaimAllInbox.active = false;
        this.addRenderableWidget(this.btnClaimAllInbox);

        this.btnRelistInbox = Button.builder(Component.translatable("welrolin.gui.relist"), b -> relistInboxMessage())
                .bounds(ahX + 120, this.topPos + imageHeight - 22, 54, 14)
                .build();
        this.btnRelistInbox.active = false;
        this.addRenderableWidget(this.btnRelistInbox);

        this.btnClearClaimedInbox = Button.builder( Component.translatable("welrolin.gui.clear_claimed"), b -> clearClaimedInbox())
                .bounds(ahX + 177, this.topPos + imageHeight - 22, 57, 14)
                .build();
        this.btnClearClaimedInbox.active = false;
        this.addRenderableWidget(this.btnClearClaimedInbox);

        // Overlay inputs are added with addWidget, not addRenderableWidget, so they take input but
        // are not drawn by the default widget pass. They start hidden at 0,0.
        this.priceInput = new EditBox(this.font, 0, 0, 80, 12, Component.translatable("welrolin.gui.price_each_placeholder"));
        // Nine characters caps a typed price at 999,999,999, well inside long range.
        this.priceInput.setMaxLength(9);
        this.priceInput.setBordered(true);
        this.priceInput.setValue("");
        this.priceInput.setVisible(false);
        this.addWidget(this.priceInput);

        this.buyoutInput = new EditBox(this.font, 0, 0, 80, 12, Component.translatable("welrolin.gui.buyout_placeholder"));
        this.buyoutInput.setMaxLength(9);
        this.buyoutInput.setBordered(true);
        this.buyoutInput.setValue("");
        this.buyoutInput.setVisible(false);
        this.addWidget(this.buyoutInput);

        this.buyOrderItemField = new EditBox(this.font, 0, 0, 120, 12, Component.translatable("welrolin.gui.item_id_placeholder"));
        this.buyOrderItemField.setMaxLength(64);
        this.buyOrderItemField.setBordered(true);
        this.buyOrderItemField.setValue("");
        this.buyOrderItemField.setVisible(false);
        this.addWidget(this.buyOrderItemField);

        this.buyOrderQtyField = new EditBox(this.font, 0, 0, 40, 12, Component.translatable("welrolin.gui.qty_placeholder"));
        // Four characters caps the quantity at 9999.
        this.buyOrderQtyField.setMaxLength(4);
        this.buyOrderQtyField.setBordered(true);
        this.buyOrderQtyField.setValue("1");
        this.buyOrderQtyField.setVisible(false);
        this.addWidget(this.buyOrderQtyField);

        this.buyOrderPriceField = new EditBox(this.font, 0, 0, 60, 12, Component.translatable("welrolin.gui.price_placeholder"));
        this.buyOrderPriceField.setMaxLength(9);
        this.buyOrderPriceField.setBordered(true);
        this.buyOrderPriceField.setValue("");
        this.buyOrderPriceField.setVisible(false);
        this.addWidget(this.buyOrderPriceField);

        this.purchaseQtyField = new EditBox(this.font, 0, 0, 40, 12, Component.translatable("welrolin.gui.qty_placeholder"));
        this.purchaseQtyField.setMaxLength(4);
        this.purchaseQtyField.setBordered(true);
        this.purchaseQtyField.setValue("1");
        this.purchaseQtyField.setVisible(false);
        this.addWidget(this.purchaseQtyField);

        // Called again now that every widget exists.
        applyWarehouseLayout();
        requestDataSync();
    }


    private boolean isAdmin() {
        // Needs a client player; with none, the user is never treated as admin.
        return Minecraft.getInstance().player != null
                && Commands.LEVEL_GAMEMASTERS.check(Minecraft.getInstance().player.permissions());
    }

    private void sendAdminAction(String actionType, String targetId, String extraStr, long numericVal) {
        // Fields are joined with '|', so none may contain one or the fields after it shift.
        // Example: "ACTION|CATEGORY_CREATE|Gems||0".
        String data = "ACTION|" + actionType + "|" + targetId + "|" + extraStr + "|" + numericVal;
        AHPacketsClient.requestAdminRemoveServerOrder(data);
        playClickSound();
    }

    private static class ServerOrderEntry {
        String id = "";
        String itemId = "minecraft:air";
        String type = "SELL";
        long price = 0L;
        String currency = "c";
        String admin = "";
        ItemStack stack = ItemStack.EMPTY;
    }


    /**
     * Parses a pipe-separated line such as "ID: 5 | Item: minecraft:diamond | Price: 100 c". Price
     * keeps the text before the first space as the amount (100) and the rest as currency ("c").
     * Any exception, such as a non-numeric price, returns the fields parsed so far plus the
     * defaults.
     */
    private ServerOrderEntry parseServerOrder(String raw) {
        ServerOrderEntry e = new ServerOrderEntry();
        try {
            String[] parts = raw.split("\\|");
            for (String p : parts) {
                String t = p.trim();
                if (t.startsWith("ID:"))    e.id = t.substring(3).trim();
                else if (t.startsWith("Item:")) e.itemId = t.substring(5).trim();
                else if (t.startsWith("Type:")) e.type = t.substring(5).trim();
                else if (t.startsWith("Price:")) { String[] pp = t.substring(6).trim().split(" ", 2); e.price = Long.parseLong(pp[0].trim()); if (pp.length > 1) e.currency = pp[1].trim(); }
                else if (t.startsWith("Admin:")) e.admin = t.substring(6).trim();
            }
            Identifier rl = Identifier.tryParse(e.itemId);
            Item item = rl != null ? BuiltInRegistries.ITEM.getValue(rl) : Items.AIR;
            // An unparsable or air id leaves stack as ItemStack.EMPTY.
            if (item != null && item != Items.AIR) e.stack = new ItemStack(item);
        } catch (Exception ignored) {}
        return e;
    }


    private static class AdminModEntry {
        String id; ItemStack stack; String title; String subtitle; long price; String currency;
    }
    private List<AdminModEntry> getAdminModEntries() {
        List<AdminModEntry> entries = new ArrayList<>();
        for (AHDatabaseManager.Listing l : browseListings) {
            // Server orders are left out of moderation entries; only player listings and auctions
            // appear.
            if (l.isServerOrder) continue;
            AdminModEntry me = new AdminModEntry();
            me.id       = l.id;
            me.stack    = l.getItemStack();
            // The § codes are Minecraft formatting codes that colour the prefix and reset the text
            // to white.
            String prefix = l.isBuyOrder ? "§b[BUY] §f" : "§6[SELL] §f";
            me.title    = prefix + me.stack.getHoverName().getString();
            String sellerInfo = (l.sellerName != null ? l.sellerName : "?");
            if (l.anonymous) sellerInfo += " §d(Anon)§7";
            me.subtitle = "§7" + l.id + " • " + sellerInfo + " • " + l.priceEach + " " + l.currencyGroup;
            me.price    = l.priceEach;
            me.currency = l.currencyGroup;
            entries.add(me);
        }
        for (AHDatabaseManager.AuctionListing a : activeAuctionsList) {
            AdminModEntry me = new AdminModEntry();
            me.id       = a.id;
            me.stack    = a.getItemStack();
            me.title    = "§e[AUC] §f" + me.stack.getHoverName().getString();
            String sellerInfo = (a.sellerName != null ? a.sellerName : "?");
            if (a.anonymous) sellerInfo += " §d(Anon)§7";
            // An auction with no bid yet (currentBid 0) shows its start price. For example,
            // currentBid 0 and startPrice 50 shows 50.
            long curPrice = a.currentBid > 0 ? a.currentBid : a.startPrice;
            me.subtitle = "§7" + a.id + " • " + sellerInfo + " • " + curPrice + " " + a.currencyGroup;
            me.price    = curPrice;
            me.currency = a.currencyGroup;
            entries.add(me);
        }
        return entries;
    }

    private List<String> getAdminCategoriesList() {
        // "All" and "Uncategorized" are left out as targets for admin assignment.
        List<String> list = new ArrayList<>();
        for (String c : categories)
            if (!"All".equals(c) && !"Uncategorized".equals(c))
                list.add(c);
        return list;
    }

    /**
     * True for the fixed built-in category names, including "All" and "Uncategorized".
     */
    private boolean isDefaultCategory(String cat) {
        return "All".equals(cat) || "Weapons".equals(cat) || "Armor".equals(cat)
                || "Tools".equals(cat) || "Resources".equals(cat) || "Blocks".equals(cat)
                || "Uncategorized".equals(cat);
    }

    private void openAdminModerateOverlay(String id, String label, long currentPrice) {
        this.adminModOrderId    = id;
        this.adminModOrderLabel = label;
        this.activeOverlay      = 11;
        // The moderation overlay reuses priceInput, prefilled with the current price.
        this.priceInput.setValue(String.valueOf(currentPrice));
        this.priceInput.setVisible(true);
        this.priceInput.setFocused(true);
        playClickSound();
    }

    private void openAdminCreateServerOrderOverlay(String prefillItemId) {
        this.activeOverlay = 12;
        // Prefill order: the explicit id, then the selected slot's item, then a fixed fallback
        // item.
        if (prefillItemId != null && !prefillItemId.isEmpty()) {
            this.buyOrderItemField.setValue(prefillItemId);
        } else if (this.selectedListingSlot != null && !this.selectedListingSlot.getItem().isEmpty()) {
            this.buyOrderItemField.setValue(
                    BuiltInRegistries.ITEM.getKey(selectedListingSlot.getItem().getItem()).toString());
        } else {
            this.buyOrderItemField.setValue("minecraft:diamond");
        }
        this.buyOrderItemField.setVisible(true);
        this.priceInput.setValue("100");
        this.priceInput.setVisible(true);
        List<String> list = getCurrencyTypes();
        // Assumes getCurrencyTypes returns at least one entry; an empty list throws here.
        this.selectedCurrency = list.get(0);
        this.currencyDropdownOpen = false;
        playClickSound();
    }

    private void confirmAdminCreateServerOrder() {
        String itemId = this.buyOrderItemField.getValue().trim();
        long   price;
        try { price = Long.parseLong(this.priceInput.getValue().trim()); }
        catch (NumberFormatException e) { return; }
        // A non-numeric, zero or negative price returns silently and leaves the overlay open.
        if (itemId.isEmpty() || price <= 0) return;

        Identifier parsedId = Identifier.tryParse(itemId);
        // Only a registered, non-air item is sent, always with quantity 1. Anything else reports
        // the id to the player and keeps the overlay open.
        if (parsedId != null && BuiltInRegistries.ITEM.containsKey(parsedId)
                && BuiltInRegistries.ITEM.getValue(parsedId) != Items.AIR) {
            AHPacketsClient.requestAdminCreateServerOrder(itemId, 1, price, selectedCurrency, adminServerOrderBuyType);
            cancelOverlay();
            return;
        }
        if (Minecraft.getInstance().player != null)
            Minecraft.getInstance().player.sendSystemMessage(
                    Component.translatable("welrolin.msg.admin_invalid_item", itemId));
    }


    private void openAdminCreateCategoryOverlay() {
        this.activeOverlay = 13;
        this.buyOrderItemField.setValue("");
        this.buyOrderItemField.setVisible(true);
        this.buyOrderItemField.setFocused(true);
        playClickSound();
    }

    private void confirmAdminCreateCategory() {
        String name = this.buyOrderItemField.getValue().trim();
        if (name.isEmpty()) return;
        sendAdminAction("CATEGORY_CREATE", name, "", 0L);
        // Set before the server answers, so the new name is preselected for assignment right away.
        this.adminSelectedCategory = name;
        cancelOverlay();
    }


    private void openAdminAssignCategoryOverlay(String prefillItemId) {
        this.activeOverlay = 14;
        if (prefillItemId != null && !prefillItemId.isEmpty()) {
            this.buyOrderItemField.setValue(prefillItemId);
        } else if (this.selectedListingSlot != null && !this.selectedListingSlot.getItem().isEmpty()) {
            this.buyOrderItemField.setValue(
                    BuiltInRegistries.ITEM.getKey(selectedListingSlot.getItem().getItem()).toString());
        } else {
            this.buyOrderItemField.setValue("");
        }
        this.buyOrderItemField.setVisible(true);
        this.buyOrderItemField.setFocused(true);
        playClickSound();
    }

    private void confirmAdminAssignCategory() {
        String itemId = this.buyOrderItemField.getValue().trim();
        // Both an item id and a chosen category are required; otherwise nothing is sent.
        if (itemId.isEmpty() || adminSelectedCategory.isEmpty()) return;
        sendAdminAction("CATEGORY_ASSIGN", itemId, adminSelectedCategory, 0L);
        cancelOverlay();
    }



    private void requestDataSync() {
        String search = searchField != null ? searchField.getValue() : "";
        // Throws unless categories is non-empty and activeCategoryIndex is in range.
        String category = categories.get(activeCategoryIndex);
        // Sort index 0 (or any value other than 1 or 2) means start_time, 1 means price, and 2
        // means time.
        String sortBy = "start_time";
        if (activeSortIndex == 1) sortBy = "price";
        if (activeSortIndex == 2) sortBy = "time";

        AHPacketsClient.requestBrowse(search, category, sortBy, sortAscending);
        AHPacketsClient.requestAuctions(search, category, sortBy, sortAscending);
        AHPacketsClient.requestMyListings();
        AHPacketsClient.requestInbox();
        AHPacketsClient.requestAdminRequestServerOrders();
    }

    public void receiveBrowseListings(java.util.List<AHDatabaseManager.Listing> listings) {
        this.browseListings = new java.util.ArrayList<>();
        String searchVal = searchField != null ? searchField.getValue().trim().toLowerCase() : "";

        for (AHDatabaseManager.Listing l : listings) {
            net.minecraft.world.item.ItemStack stack = l.getItemStack();
            if (stack == null || stack.isEmpty()) continue;

            boolean itemMatches = SearchUtils.matchesSearch(stack, searchVal);
            // An anonymous seller's name matches the search only for admins, and a server order
            // never matches by seller. An empty search keeps every listing, because contains("")
            // would match anyway.
            boolean sellerMatches = (!l.anonymous || isAdmin()) && !l.isServerOrder && l.sellerName != null && l.sellerName.toLowerCase().contains(searchVal);
            if (searchVal.isEmpty() || itemMatches || sellerMatches) {
                this.browseListings.add(l);
            }
        }

        // Server-order selections are only rechecked on tab 0; on other tabs they are kept as they
        // are. A kept selection is swapped for the fresh object with the same id so it shows
        // updated data. A missing one is cleared and Buy Now disabled.
        if (this.selectedListing != null && (!this.selectedListing.isServerOrder || this.currentTab == 0)) {
            boolean exists = false;
            for (AHDatabaseManager.Listing l : this.browseListings) {
                if (l.id.equals(this.selectedListing.id)) {
                    this.selectedListing = l;
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                this.selectedListing = null;
                this.btnBuyNow.active = false;
            }
        }
    }



    public void receiveMyListings(java.util.List<AHDatabaseManager.Listing> listings,
                                   java.util.List<AHDatabaseManager.BuyOrder> buyOrders,
                                   java.util.List<AHDatabaseManager.AuctionListing> playerAuctions,
                                   java.util.List<AHDatabaseManager.AuctionListing> playerBids) {
        // The given lists are stored as they are, with no client-side search filtering, unlike the
        // browse and auction results.
        this.myListings    = listings;
        this.myBuyOrders   = buyOrders;
        this.myAuctions    = playerAuctions;
        this.myBids        = playerBids;
    }

    public void receiveAuctionsings(java.util.List<AHDatabaseManager.AuctionListing> auctions) {
        this.activeAuctionsList = new java.util.ArrayList<>();
        String searchVal = searchField != null ? searchField.getValue().trim().toLowerCase() : "";

        for (AHDatabaseManager.AuctionListing a : auctions) {
            net.minecraft.world.item.ItemStack stack = a.getItemStack();
            if (stack == null || stack.isEmpty()) continue;

            boolean itemMatches = SearchUtils.matchesSearch(stack, searchVal);
            // Unlike browse listings, auctions have no server-order exclusion; anonymity still
            // hides the seller from non-admins.
            boolean sellerMatches = (!a.anonymous || isAdmin()) && a.sellerName != null && a.sellerName.toLowerCase().contains(searchVal);
            if (searchVal.isEmpty() || itemMatches || sellerMatches) {
                this.activeAuctionsList.add(a);
            }
        }

        // Same rebinding as for browse listings, matched by id. A vanished auction is cleared, but
        // no button state is touched here.
        if (this.selectedAuction != null) {
            boolean exists = false;
            for (AHDatabaseManager.AuctionListing a : this.activeAuctionsList) {
                if (a.id.equals(this.selectedAuction.id)) {
                    this.selectedAuction = a;
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                this.selectedAuction = null;
            }
        }
    }

}
