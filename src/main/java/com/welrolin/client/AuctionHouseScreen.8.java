package com.welrolin.client;

import com.welrolin.db.AHDatabaseManager;
import com.welrolin.inventory.AuctionHouseMenu;
import com.rpgwarehouse.storage.config.ModConfig;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;

/**
 * Auction house screen drawn beside the warehouse slots. Click handling runs in priority order:
 * category dropdown, overlays, top bar, tabs, slot right clicks, list rows, admin content, search
 * field, then the container itself.
 */
public class AuctionHouseScreen extends AbstractContainerScreen<AuctionHouseMenu> {

    private int currentTab = 0; // 0=Browse, 1=Auctions, 2=My Listings, 3=Inbox, 4=Server/Admin

    private EditBox searchField;
    private Button btnCategoryFilter;
    private Button btnPlaceBid;
    private Button btnBuyoutAuction;

    private final List<String> categories = new ArrayList<>();
    private int activeCategoryIndex = 0;

    private Button btnClaimInbox;
    private Button btnRelistInbox;

    /**
     * Which modal overlay is open; 0 means none. As handled in mouseClicked: 1 sell setup, 2
     * confirm listing, 3 purchase quantity, 4 buy order form, 5 confirm buy order, 6 listing
     * choice, 7 fulfill buy order quantity, 8 auction setup, 9 confirm auction, 10 place bid, 11
     * moderate entry, 12 create server order, 13 new category, 14 assign category.
     */
    private int activeOverlay = 0;
    private AHDatabaseManager.Listing selectedListing;
    private AHDatabaseManager.InboxMessage selectedInboxMessage;
    private Slot selectedListingSlot;

    /**
     * Shared by overlays 1, 8, 10, 11 and 12; its value means whatever price the open overlay asks
     * for.
     */
    private EditBox priceInput;
    private EditBox buyoutInput;
    private boolean listAnonymously = false;
    /**
     * One field, reused by overlays 12, 13 and 14 as item id or category name, depending on which
     * overlay is open.
     */
    private EditBox buyOrderItemField;
    private EditBox buyOrderQtyField;
    private EditBox buyOrderPriceField;
    /**
     * Shared by the purchase (3) and fulfill buy order (7) overlays.
     */
    private EditBox purchaseQtyField;

    private List<AHDatabaseManager.Listing> browseListings = new ArrayList<>();
    private List<AHDatabaseManager.Listing> myListings = new ArrayList<>();
    private List<AHDatabaseManager.BuyOrder> myBuyOrders = new ArrayList<>();
    private List<AHDatabaseManager.InboxMessage> inboxMessages = new ArrayList<>();
    private List<String> serverOrders = new ArrayList<>(); // Raw entries, parsed by parseServerOrder

    private List<AHDatabaseManager.AuctionListing> activeAuctionsList = new ArrayList<>();
    private List<AHDatabaseManager.AuctionListing> myAuctions = new ArrayList<>();
    private List<AHDatabaseManager.AuctionListing> myBids = new ArrayList<>();
    private AHDatabaseManager.AuctionListing selectedAuction;

    private boolean autoRefill = false;

    // Admin state
    private int adminSubTab = 0; // 0=Server Orders, 1=Moderate, 2=Categories, 3=Utilities
    private int adminScrollIndex = 0;
    /**
     * Also the fallback when the selected category is deleted.
     */
    private String adminSelectedCategory = "Weapons";
    private String adminModOrderId = "";
    private boolean adminServerOrderBuyType = false; // false=Sell, true=Buy

    private int tabScrollOffset = 0;
    private int maxVisibleTabs;
    private int warehouseWidth;
    private int ahWidth = 240;
    private int warehouseResizeMode = 0; // 2 = collapsed
    /**
     * Kept between 0 and total columns minus visible columns by the scroll arrows.
     */
    private int warehouseColOffset = 0; // First visible column when scrolling horizontally
    private int tabWidth0, tabWidth1, tabWidth2, tabWidth3;
    private int tabX0, tabX1, tabX2, tabX3;

    // Pagination indices
    private int browseScrollIndex = 0;
    /**
     * Indexes the combined sequence of listings, buy orders, auctions and bids shown on My
     * Listings, not any one of those lists.
     */
    private int myListingsScrollIndex = 0;
    private int inboxScrollIndex = 0;

    // Currency choice
    private String selectedCurrency = "c";
    private boolean currencyDropdownOpen = false;
    private boolean categoryDropdownOpen = false;

    // Parse helper for server orders
    private static class ServerOrderEntry {
        String id = "";
        String itemId = "minecraft:air";
        String type = "SELL";
        long price = 0;
        String currency = "c";
        String admin = "";
        net.minecraft.world.item.ItemStack stack = net.minecraft.world.item.ItemStack.EMPTY;
    }

    // Parse helper for admin moderation
    private static class AdminModEntry {
        String id;
        net.minecraft.world.item.ItemStack stack;
        String title;
        String subtitle;
        long price;
        String currency;
    }

    @Override
    public boolean mouseClicked(net.minecraft.client.input.MouseButtonEvent event, boolean doubleClick) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();
        int ahX = leftPos + warehouseWidth;

        // Handle Category Dropdown
        if (categoryDropdownOpen && activeOverlay == 0 && (currentTab == 0 || currentTab == 1)) {
            int width = getCategoryDropdownWidth();
            int dropdownX = btnCategoryFilter != null
                ? btnCategoryFilter.getX()
                : leftPos + warehouseWidth + 112;
            // Keeps the list inside the panel's right edge but never left of the AH panel.
            // Example: panel right edge minus 4 at 396, width 100, button at 320: 420 > 396, so
            // the list moves to 296.
            if (dropdownX + width > leftPos + imageWidth - 4) {
                dropdownX = Math.max(leftPos + warehouseWidth + 4, (leftPos + imageWidth - 4) - width);
            }
            int dropdownY = topPos + 30; // Below the category filter button
            int itemHeight = 12;
            // The list has 2 px padding above and below the rows, matching the +2 offset of the
            // first row.
            int height = categories.size() * itemHeight + 4;

            if (mouseX >= dropdownX && mouseX <= dropdownX + width && mouseY >= dropdownY && mouseY <= dropdownY + height) {
                // Check which item was clicked
                for (int i = 0; i < categories.size(); i++) {
                    int itemY = dropdownY + 2 + i * itemHeight;
                    // Bounds are inclusive, so a Y on a shared border selects the upper item
                    // first.
                    if (mouseY >= itemY && mouseY <= itemY + itemHeight) {
                        activeCategoryIndex = i;
                        String catName = categories.get(i);
                        // Only the built-in category names have translation keys, formed from the
                        // lowercased name. Admin-created names are shown as typed.
                        Component displayName = (catName.equals("All") || catName.equals("Weapons") || catName.equals("Armor") || catName.equals("Tools") || catName.equals("Resources") || catName.equals("Blocks") || catName.equals("Uncategorized"))
                            ? Component.translatable("welrolin.category." + catName.toLowerCase())
                            : Component.literal(catName);
                        btnCategoryFilter.setMessage(Component.translatable("welrolin.gui.category_filter", displayName));
                        // The button label changes width, so layouts depend on it. The data sync
                        // refetches listings for the new filter.
                        updateDynamicButtonLayouts();
                        requestDataSync();
                        categoryDropdownOpen = false;
                        break;
                    }
                }
                return true;
            } else {
                // If clicking outside the dropdown list, check if they clicked the toggle button
                // If they clicked the toggle button, let the button handle it (toggles it closed).
                // Otherwise, just close the popup.
                int btnX = btnCategoryFilter != null ? btnCategoryFilter.getX() : dropdownX;
                int btnW = btnCategoryFilter != null ? btnCategoryFilter.getWidth() : 60;
                // Assumes the toggle button sits at topPos + 18 and is 12 px tall. If the button
                // moves, this check must move with it, or a click on the button closes the list
                // and the button reopens it.
                boolean clickedButton = mouseX >= btnX && mouseX <= btnX + btnW && mouseY >= topPos + 18 && mouseY <= topPos + 18 + 12;
                
                if (!clickedButton) {
                    categoryDropdownOpen = false;
                }
            }
        }

        // 1. Handle Active Overlays
        if (activeOverlay != 0) {
            // Default origin for a 200x100 box centred on the screen. Overlays 4, 11 and 12 are a
            // different size, so they compute their own origin, and their hit boxes must use it.
            int x = leftPos + imageWidth / 2 - 100;
            int y = topPos + imageHeight / 2 - 50;

            // Currency Dropdown Clicks
            if (currencyDropdownOpen && (activeOverlay == 1 || activeOverlay == 4 || activeOverlay == 8 || activeOverlay == 12)) {
                int dropdownX, dropdownY;
                if (activeOverlay == 4) {
                    int w_buy = 230;
                    int h_buy = 100;
                    int x_buy = leftPos + imageWidth / 2 - w_buy / 2;
                    int y_buy = topPos + imageHeight / 2 - h_buy / 2;
                    dropdownX = x_buy + 157;
                    dropdownY = y_buy + 55;
                } else if (activeOverlay == 12) {
                    int w_srv = 230;
                    int h_srv = 110;
                    int x_srv = leftPos + imageWidth / 2 - w_srv / 2;
                    int y_srv = topPos + imageHeight / 2 - h_srv / 2;
                    dropdownX = x_srv + 155;
                    dropdownY = y_srv + 56;
                } else {
                    dropdownX = x + 135;
                    dropdownY = activeOverlay == 8 ? (y + 55) : (y + 60);
                }
                List<String> currencies = getCurrencyTypes();
                int width = 60;
                int itemHeight = 12;

                // Only the X range and the row bands are tested. A click below the last row still
                // closes the list without changing the currency.
                if (mouseX >= dropdownX && mouseX <= dropdownX + width) {
                    for (int i = 0; i < currencies.size(); i++) {
                        int itemY = dropdownY + 2 + i * itemHeight;
                        if (mouseY >= itemY && mouseY <= itemY + itemHeight) {
                            selectedCurrency = currencies.get(i);
                            currencyDropdownOpen = false;
                            return true;
                        }
                    }
                }
                currencyDropdownOpen = false;
                return true;
            }

            if (activeOverlay == 1) {
                // Sell Setup Overlay
                if (priceInput.mouseClicked(event, doubleClick)) {
                    priceInput.setFocused(true);
                    return true;
                }
                priceInput.setFocused(false);

                if (mouseX >= x + 135 && mouseX <= x + 185 && mouseY >= y + 48 && mouseY <= y + 60) {
                    currencyDropdownOpen = true;
                    return true;
                }
                if (mouseX >= x + 15 && mouseX <= x + 95 && mouseY >= y + 82 && mouseY <= y + 96) {
                    cycleListingDuration();
                    return true;
                }
                if (mouseX >= x + 100 && mouseX <= x + 180 && mouseY >= y + 82 && mouseY <= y + 96) {
                    listAnonymously = !listAnonymously;
                    return true;
                }
                if (mouseX >= x + 15 && mouseX <= x + 180 && mouseY >= y + 98 && mouseY <= y + 112) {
                    autoRefill = !autoRefill;
                    return true;
                }
                if (mouseX >= x + 15 && mouseX <= x + 95 && mouseY >= y + 116 && mouseY <= y + 128) {
                    openConfirmListingOverlay();
                    return true;
                }
                if (mouseX >= x + 100 && mouseX <= x + 180 && mouseY >= y + 116 && mouseY <= y + 128) {
                    cancelOverlay();
                    return true;
                }
            } else if (activeOverlay == 2) {
                // Confirm Listing
                if (mouseX >= x + 15 && mouseX <= x + 95 && mouseY >= y + 78 && mouseY <= y + 92) {
                    confirmListing();
                    return true;
                }
                if (mouseX >= x + 105 && mouseX <= x + 185 && mouseY >= y + 78 && mouseY <= y + 92) {
                    cancelOverlay();
                    return true;
                }
            } else if (activeOverlay == 3 || activeOverlay == 7) {
                // Quantity Selector Overlays (Purchase / Fulfill Buy Order)
                if (purchaseQtyField.mouseClicked(event, doubleClick)) {
                    purchaseQtyField.setFocused(true);
                    return true;
                }
                purchaseQtyField.setFocused(false);

                if (mouseX >= x + 15 && mouseX <= x + 95 && mouseY >= y + 78 && mouseY <= y + 92) {
                    if (activeOverlay == 7) confirmFulfillBuyOrder();
                    else confirmPurchase();
                    return true;
                }
                if (mouseX >= x + 105 && mouseX <= x + 185 && mouseY >= y + 78 && mouseY <= y + 92) {
                    cancelOverlay();
                    return true;
                }
            } else if (activeOverlay == 4) {
                // Buy Order Form Overlay
                int w_buy = 230;
                int h_buy = 100;
                int x_buy = leftPos + imageWidth / 2 - w_buy / 2;
                int y_buy = topPos + imageHeight / 2 - h_buy / 2;

                if (buyOrderQtyField.mouseClicked(event, doubleClick)) {
                    buyOrderQtyField.setFocused(true);
                    return true;
                }
                buyOrderQtyField.setFocused(false);

                if (buyOrderPriceField.mouseClicked(event, doubleClick)) {
                    buyOrderPriceField.setFocused(true);
                    return true;
                }
                buyOrderPriceField.setFocused(false);

                if (mouseX >= x_buy + 182 && mouseX <= x_buy + 217 && mouseY >= y_buy + 43 && mouseY <= y_buy + 55) {
                    currencyDropdownOpen = true;
                    return true;
                }

                if (mouseX >= x_buy + 15 && mouseX <= x_buy + 110 && mouseY >= y_buy + 75 && mouseY <= y_buy + 89) {
                    openConfirmBuyOrderOverlay();
                    return true;
                }
                if (mouseX >= x_buy + 120 && mouseX <= x_buy + 215 && mouseY >= y_buy + 75 && mouseY <= y_buy + 89) {
                    cancelOverlay();
                    return true;
                }
            } else if (activeOverlay == 5) {
                // Confirm Buy Order
                if (mouseX >= x + 15 && mouseX <= x + 95 && mouseY >= y + 78 && mouseY <= y + 92) {
                    confirmBuyOrder();
                    return true;
                }
                if (mouseX >= x + 105 && mouseX <= x + 185 && mouseY >= y + 78 && mouseY <= y + 92) {
                    cancelOverlay();
                    return true;
                }
            } else if (activeOverlay == 6) {
                // Listing Choice Overlay
                if (mouseX >= x + 10 && mouseX <= x + 95 && mouseY >= y + 68 && mouseY <= y + 82) {
                    openListingSetupOverlay(selectedListingSlot);
                    return true;
                }
                if (mouseX >= x + 105 && mouseX <= x + 190 && mouseY >= y + 68 && mouseY <= y + 82) {
                    openBuyOrderSetupOverlay(selectedListingSlot);
                    return true;
                }
                if (mouseX >= x + 10 && mouseX <= x + 95 && mouseY >= y + 86 && mouseY <= y + 100) {
                    openAuctionSetupOverlay(selectedListingSlot);
                    return true;
                }
                if (mouseX >= x + 105 && mouseX <= x + 190 && mouseY >= y + 86 && mouseY <= y + 100) {
                    cancelOverlay();
                    return true;
                }
            } else if (activeOverlay == 8) {
                // Auction Setup Overlay
                if (priceInput.mouseClicked(event, doubleClick)) {
                    priceInput.setFocused(true);
                    // The price and buyout fields are never focused at the same time.
                    if (buyoutInput != null) buyoutInput.setFocused(false);
                    return true;
                }
                priceInput.setFocused(false);

                // The buyout field only takes clicks when auction buyout is enabled. Otherwise it
                // stays unfocused even if it exists.
                if (ModConfig.get().allowAuctionBuyout && buyoutInput != null && buyoutInput.mouseClicked(event, doubleClick)) {
                    buyoutInput.setFocused(true);
                    return true;
                }
                if (buyoutInput != null) buyoutInput.setFocused(false);

                if (mouseX >= x + 135 && mouseX <= x + 185 && mouseY >= y + 43 && mouseY <= y + 55) {
                    currencyDropdownOpen = true;
                    return true;
                }
                if (mouseX >= x + 15 && mouseX <= x + 95 && mouseY >= y + 92 && mouseY <= y + 106) {
                    cycleListingDuration();
                    return true;
                }
                if (mouseX >= x + 100 && mouseX <= x + 180 && mouseY >= y + 92 && mouseY <= y + 106) {
                    listAnonymously = !listAnonymously;
                    return true;
                }
                if (mouseX >= x + 15 && mouseX <= x + 95 && mouseY >= y + 114 && mouseY <= y + 126) {
                    openConfirmAuctionOverlay();
                    return true;
                }
                if (mouseX >= x + 100 && mouseX <= x + 180 && mouseY >= y + 114 && mouseY <= y + 126) {
                    cancelOverlay();
                    return true;
                }
            } else if (activeOverlay == 9) {
                // Confirm Auction
                if (mouseX >= x + 15 && mouseX <= x + 95 && mouseY >= y + 86 && mouseY <= y + 100) {
                    confirmAuction();
                    return true;
                }
                if (mouseX >= x + 105 && mouseX <= x + 185 && mouseY >= y + 86 && mouseY <= y + 100) {
                    cancelOverlay();
                    return true;
                }
            } else if (activeOverlay == 10) {
                // Place Bid Overlay
                if (priceInput.mouseClicked(event, doubleClick)) {
                    priceInput.setFocused(true);
                    return true;
                }
                priceInput.setFocused(false);

                if (mouseX >= x + 15 && mouseX <= x + 95 && mouseY >= y + 80 && mouseY <= y + 94) {
                    confirmPlaceBid();
                    return true;
                }
                if (mouseX >= x + 105 && mouseX <= x + 185 && mouseY >= y + 80 && mouseY <= y + 94) {
                    cancelOverlay();
                    return true;
                }
            } else if (activeOverlay == 11) {
                // Moderate Listing overlay
                int w_mod = 210;
                int h_mod = 112;
                int x_mod = leftPos + imageWidth / 2 - w_mod / 2;
                int y_mod = topPos + imageHeight / 2 - h_mod / 2;

                if (priceInput.mouseClicked(event, doubleClick)) {
                    priceInput.setFocused(true);
                    return true;
                }
                priceInput.setFocused(false);

                // Applies the typed price only if it parses as a whole number above 0. Otherwise
                // the overlay stays open, and the click is still consumed.
                if (mouseX >= x_mod + 142 && mouseX <= x_mod + 198 && mouseY >= y_mod + 39 && mouseY <= y_mod + 53) {
                    try {
                        long newPrice = Long.parseLong(priceInput.getValue().trim());
                        if (newPrice > 0) {
                            sendAdminAction("MOD_PRICE", adminModOrderId, "", newPrice);
                            cancelOverlay();
                        }
                    } catch (NumberFormatException ignored) {}
                    return true;
                }
                if (mouseX >= x_mod + 12 && mouseX <= x_mod + 102 && mouseY >= y_mod + 62 && mouseY <= y_mod + 76) {
                    sendAdminAction("MOD_COMPLETE", adminModOrderId, "", 0L);
                    cancelOverlay();
                    return true;
                }
                if (mouseX >= x_mod + 108 && mouseX <= x_mod + 198 && mouseY >= y_mod + 62 && mouseY <= y_mod + 76) {
                    sendAdminAction("MOD_CANCEL", adminModOrderId, "", 0L);
                    cancelOverlay();
                    return true;
                }
                if (mouseX >= x_mod + 65 && mouseX <= x_mod + 145 && mouseY >= y_mod + 86 && mouseY <= y_mod + 100) {
                    cancelOverlay();
                    return true;
                }
            } else if (activeOverlay == 12) {
                // Admin Create Server Order overlay
                int w_srv = 230;
                int h_srv = 110;
                int x_srv = leftPos + imageWidth / 2 - w_srv / 2;
                int y_srv = topPos + imageHeight / 2 - h_srv / 2;

                // Here the shared item field holds the item id and priceInput holds the price.
                // Focus is kept exclusive between the two.
                if (buyOrderItemField.mouseClicked(event, doubleClick)) {
                    buyOrderItemField.setFocused(true);
                    priceInput.setFocused(false);
                    return true;
                }
                buyOrderItemField.setFocused(false);

                if (priceInput.mouseClicked(event, doubleClick)) {
                    priceInput.setFocused(true);
                    return true;
                }
                priceInput.setFocused(false);

                if (mouseX >= x_srv + 155 && mouseX <= x_srv + 215 && mouseY >= y_srv + 44 && mouseY <= y_srv + 56) {
                    currencyDropdownOpen = true;
                    return true;
                }

                // Toggles the new server order between sell and buy.
                if (mouseX >= x_srv + 10 && mouseX <= x_srv + 215 && mouseY >= y_srv + 64 && mouseY <= y_srv + 78) {
                    adminServerOrderBuyType = !adminServerOrderBuyType;
                    playClickSound();
                    return true;
                }

                if (mouseX >= x_srv + 15 && mouseX <= x_srv + 110 && mouseY >= y_srv + 86 && mouseY <= y_srv + 100) {
                    confirmAdminCreateServerOrder();
                    return true;
                }
                if (mouseX >= x_srv + 120 && mouseX <= x_srv + 215 && mouseY >= y_srv + 86 && mouseY <= y_srv + 100) {
                    cancelOverlay();
                    return true;
                }
            } else if (activeOverlay == 13) {
                // Admin New Category overlay
                if (buyOrderItemField.mouseClicked(event, doubleClick)) {
                    buyOrderItemField.setFocused(true);
                    return true;
                }
                buyOrderItemField.setFocused(false);

                if (mouseX >= x + 15 && mouseX <= x + 95 && mouseY >= y + 66 && mouseY <= y + 80) {
                    confirmAdminCreateCategory();
                    return true;
                }
                if (mouseX >= x + 105 && mouseX <= x + 185 && mouseY >= y + 66 && mouseY <= y + 80) {
                    cancelOverlay();
                    return true;
                }
            } else if (activeOverlay == 14) {
                // Admin Assign Category overlay
                if (buyOrderItemField.mouseClicked(event, doubleClick)) {
                    buyOrderItemField.setFocused(true);
                    return true;
                }
                buyOrderItemField.setFocused(false);

                if (mouseX >= x + 15 && mouseX <= x + 95 && mouseY >= y + 68 && mouseY <= y + 82) {
                    confirmAdminAssignCategory();
                    return true;
                }
                if (mouseX >= x + 105 && mouseX <= x + 185 && mouseY >= y + 68 && mouseY <= y + 82) {
                    cancelOverlay();
                    return true;
                }
            }
            return true; // Consume all clicks while overlay is open
        }

        // 2. Top Bar Buttons
        int tabY = topPos - 14;
        int rowW = ahWidth - 20;
        int rowRight = ahX + 6 + rowW;

        // Multi-column card layout constants
        int cols = getEffectiveAhCols();
        int cardGap = 4;
        int cardW = (ahWidth - 20 - (cols - 1) * cardGap) / cols;

        // Warehouse resize button and scroll arrows (top-right of warehouse)
        if (warehouseResizeMode == 2) {
            // Collapsed mode: click anywhere on warehouse slot area to expand
            if (mouseX >= leftPos && mouseX < leftPos + warehouseWidth
                    && mouseY >= topPos && mouseY <= topPos + imageHeight) {
                cycleWarehouseResizeMode();
                return true;
            }
        } else {
            int resizeBtnX = leftPos + warehouseWidth - 18;
            int resizeBtnY = topPos + 4;
            if (mouseY >= resizeBtnY && mouseY <= resizeBtnY + 11) {
                if (mouseX >= resizeBtnX && mouseX <= resizeBtnX + 12) {
                    cycleWarehouseResizeMode();
                    return true;
                }
                // Horizontal scroll arrows (only visible when not showing all columns)
                int visibleCols = getVisibleWarehouseCols();
                int totalCols = ((AuctionHouseMenu) menu).columns;
                // The arrows exist only while some columns are hidden. A click on an arrow at its
                // limit is still consumed.
                if (visibleCols > 0 && visibleCols < totalCols) {
                    // Left arrow (◄)
                    if (mouseX >= resizeBtnX - 24 && mouseX <= resizeBtnX - 13) {
                        if (warehouseColOffset > 0) {
                            warehouseColOffset--;
                            applyWarehouseLayout();
                            playClickSound();
                        }
                        return true;
                    }
                    // Right arrow (►)
                    if (mouseX >= resizeBtnX - 12 && mouseX <= resizeBtnX - 1) {
                        // Keeps the last visible column within range. Example: 9 columns with 6
                        // visible allow offsets 0 to 3.
                        if (warehouseColOffset + visibleCols < totalCols) {
                            warehouseColOffset++;
                            applyWarehouseLayout();
                            playClickSound();
                        }
                        return true;
                    }
                }
            }
        }

        // Column count toggle (top-right of the AH panel)
        int colBtnX = ahX + ahWidth - 34;
        int colBtnY = topPos + 4;
        if (mouseX >= colBtnX && mouseX <= colBtnX + 26 && mouseY >= colBtnY && mouseY <= colBtnY + 11) {
            cyclePreferredAhCols();
            return true;
        }

        // Tab navigation bar (only when not collapsed)
        if (warehouseResizeMode != 2 && maxVisibleTabs > 0) {
            if (mouseY >= tabY && mouseY <= tabY + 14) {
                // Left scroll arrow
                if (mouseX >= leftPos + 6 && mouseX <= leftPos + 18) {
                    if (tabScrollOffset > 0) {
                        tabScrollOffset--;
                        playClickSound();
                    }
                    return true;
                }
                // Right scroll arrow
                int rightArrowX = leftPos + warehouseWidth - 18;
                if (mouseX >= rightArrowX && mouseX <= rightArrowX + 12) {
                    // Stops scrolling once the last unlocked tab is visible.
                    if (tabScrollOffset + maxVisibleTabs < ((AuctionHouseMenu) menu).unlockedTabs) {
                        tabScrollOffset++;
                        playClickSound();
                    }
                    return true;
                }
                // Individual tab clicks
                int tabStartX = leftPos + 20;
                int visibleCount = Math.min(((AuctionHouseMenu) menu).unlockedTabs - tabScrollOffset, maxVisibleTabs);
                for (int i = 0; i < visibleCount; i++) {
                    // Tabs sit 36 px apart and are 34 px wide. A click in the 2 px gap falls
                    // through to the checks below.
                    int tx = tabStartX + i * 36;
                    if (mouseX >= tx && mouseX <= tx + 34) {
                        int clickedTab = tabScrollOffset + i;
                        // The tab change is requested from the server, and no local state changes
                        // here.
                        com.rpgwarehouse.storage.network.ModPackets.sendChangeTab(clickedTab);
                        playClickSound();
                        return true;
                    }
                }
            }
        }

        // Admin tab, drawn above the main tab row
        {
            net.minecraft.network.chat.Component adminLabel = net.minecraft.network.chat.Component.translatable("welrolin.gui.tab_admin");
            // Width follows the label plus padding, at least 52 px but never wider than the panel
            // minus 16.
            int adminTabW = Math.min(ahWidth - 16, Math.max(52, this.font.width(adminLabel) + 12));
            int adminTabX = tabX0 + 4; // Indented from left
            int adminTabY = topPos - 27;
            if (mouseX >= adminTabX && mouseX <= adminTabX + adminTabW
                    && mouseY >= adminTabY && mouseY <= adminTabY + 13) {
                changeTab(4);
                return true;
            }
        }

        // Standard tab row clicks
        if (mouseY >= tabY && mouseY <= tabY + 14) {
            if (mouseX >= tabX0 && mouseX <= tabX0 + tabWidth0) {
                changeTab(0);
                return true;
            }
            if (mouseX >= tabX1 && mouseX <= tabX1 + tabWidth1) {
                changeTab(1);
                return true;
            }
            if (mouseX >= tabX2 && mouseX <= tabX2 + tabWidth2) {
                changeTab(2);
                return true;
            }
            if (mouseX >= tabX3 && mouseX <= tabX3 + tabWidth3) {
                changeTab(3);
                return true;
            }
        }

        // Right-click on a warehouse or player inventory slot
        boolean isWarehouseSlot = (hoveredSlot != null && hoveredSlot.index < ((AuctionHouseMenu) menu).totalWarehouseSlots + 36);
        if (button == 1 && isWarehouseSlot) {
            if (hoveredSlot.getItem().isEmpty()) {
                return true; // Consume empty slot right clicks to prevent fall-through opening overlay
            }

            // Admin: right clicking a slot with an item opens the matching admin form for it
            if (currentTab == 4 && isAdmin()) {
                String itemId = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(hoveredSlot.getItem().getItem()).toString();
                if (adminSubTab == 0) {
                    // Create server order form with item
                    openAdminCreateServerOrderOverlay(itemId);
                    return true;
                } else if (adminSubTab == 2) {
                    // Open assign category overlay with this item
                    openAdminAssignCategoryOverlay(itemId);
                    return true;
                }
            }

            // Locked slots consume the click without opening the listing overlay
            if (hoveredSlot.index < ((AuctionHouseMenu) menu).totalWarehouseSlots) {
                // Lock keys are "activeTab:slotIndex" and apply only to warehouse slots, never to
                // the player inventory.
                String key = ((AuctionHouseMenu) menu).activeTab + ":" + hoveredSlot.index;
                if (((AuctionHouseMenu) menu).clientLockedSlots.containsKey(key)) {
                    return true;
                }
            }

            // The slot is kept so the choice overlay (6) can pass it to whichever setup form is
            // picked.
            selectedListingSlot = hoveredSlot;
            activeOverlay = 6; // Open setup selection
            return true;
        }

        // 3. Content list row clicks
        int startY = topPos + 36;

        // Four rows of cards, 38 px apart and 36 px tall. A left click selects the listing. An
        // admin right click also opens moderation for it.
        if (currentTab == 0 && !browseListings.isEmpty()) {
            int visibleRows = 4;
            int totalVisible = visibleRows * cols;
            int totalItems = browseListings.size();
            for (int k = 0; k < totalVisible; k++) {
                int itemIdx = browseScrollIndex * cols + k;
                if (itemIdx >= totalItems) break;
                int row = k / cols;
                int col = k % cols;
                int cardX = ahX + 6 + col * (cardW + cardGap);
                int cardY = startY + row * 38;
                if (mouseX >= cardX && mouseX <= cardX + cardW && mouseY >= cardY && mouseY <= cardY + 36) {
                    AHDatabaseManager.Listing l = browseListings.get(itemIdx);
                    selectedListing = l;
                    playClickSound();
                    // Admin right-click: open moderation overlay
                    if (button == 1 && isAdmin()) {
                        net.minecraft.world.item.ItemStack st = l.getItemStack();
                        String itemName = st.isEmpty() ? l.id : st.getHoverName().getString();
                        openAdminModerateOverlay(l.id, itemName + " (" + l.sellerName + ")", l.priceEach);
                    }
                    return true;
                }
            }
        }

        // Uses the same grid and scroll index as Browse. Bidding needs time remaining and an
        // auction the player does not own. Buyout also needs the config flag and a buyout price
        // above 0.
        if (currentTab == 1 && !activeAuctionsList.isEmpty()) {
            int visibleRows = 4;
            int totalVisible = visibleRows * cols;
            int totalItems = activeAuctionsList.size();
            for (int k = 0; k < totalVisible; k++) {
                int itemIdx = browseScrollIndex * cols + k;
                if (itemIdx >= totalItems) break;
                int row = k / cols;
                int col = k % cols;
                int cardX = ahX + 6 + col * (cardW + cardGap);
                int cardY = startY + row * 38;
                if (mouseX >= cardX && mouseX <= cardX + cardW && mouseY >= cardY && mouseY <= cardY + 36) {
                    AHDatabaseManager.AuctionListing a = activeAuctionsList.get(itemIdx);
                    selectedAuction = a;
                    boolean canAct = selectedAuction != null
                        && selectedAuction.getSecondsRemaining() > 0
                        && !selectedAuction.sellerUuid.equals(net.minecraft.client.Minecraft.getInstance().player.getUUID());
                    btnPlaceBid.active = canAct;
                    if (btnBuyoutAuction != null) {
                        boolean canBuyout = ModConfig.get().allowAuctionBuyout && canAct && selectedAuction.buyoutPrice > 0;
                        btnBuyoutAuction.active = canBuyout;
                    }
                    playClickSound();
                    if (button == 1 && isAdmin()) {
                        net.minecraft.world.item.ItemStack st = a.getItemStack();
                        String itemName = st.isEmpty() ? a.id : st.getHoverName().getString();
                        // Moderation is seeded with the current bid if one exists, otherwise with
                        // the start price.
                        long price = a.currentBid > 0 ? a.currentBid : a.startPrice;
                        openAdminModerateOverlay(a.id, itemName + " (" + a.sellerName + ")", price);
                    }
                    return true;
                }
            }
        }

        // Only the cancel-button column reacts on this tab. Rows come from listings, then buy
        // orders, then auctions, then bids, as one sequence. The rendering must use the same order
        // and scroll index, or a click cancels the wrong entry.
        if (currentTab == 2 && mouseX >= rowRight - 34 && mouseX <= rowRight - 4) {
            int idx = 0;
            int visibleIdx = 0;
            for (AHDatabaseManager.Listing l : myListings) {
                if (idx >= myListingsScrollIndex && visibleIdx < 5) {
                    int rowY = startY + visibleIdx * 30;
                    if (mouseY >= rowY + 6 && mouseY <= rowY + 22) {
                        cancelListing(l.id);
                        return true;
                    }
                    visibleIdx++;
                }
                idx++;
            }
            for (AHDatabaseManager.BuyOrder o : myBuyOrders) {
                if (idx >= myListingsScrollIndex && visibleIdx < 5) {
                    int rowY = startY + visibleIdx * 30;
                    if (mouseY >= rowY + 6 && mouseY <= rowY + 22) {
                        cancelBuyOrder(o.id);
                        return true;
                    }
                    visibleIdx++;
                }
                idx++;
            }
            for (AHDatabaseManager.AuctionListing a : myAuctions) {
                if (idx >= myListingsScrollIndex && visibleIdx < 5) {
                    int rowY = startY + visibleIdx * 30;
                    if (mouseY >= rowY + 6 && mouseY <= rowY + 22) {
                        // An auction can only be cancelled while it has no bid and time is left.
                        // Otherwise the click is still consumed, so nothing behind the row reacts.
                        if (a.currentBid == 0 && a.getSecondsRemaining() > 0) {
                            cancelAuction(a.id);
                        }
                        return true;
                    }
                    visibleIdx++;
                }
                idx++;
            }
            for (AHDatabaseManager.AuctionListing a : myBids) {
                if (idx >= myListingsScrollIndex && visibleIdx < 5) {
                    visibleIdx++;
                }
                idx++;
            }
        }

        // Claimed messages cannot be selected; a click on a claimed row falls through. Relist is
        // enabled only when there is a relist price above 0 and stored item data.
        if (currentTab == 3 && !inboxMessages.isEmpty() && mouseX >= ahX + 6 && mouseX <= rowRight) {
            int maxRows = 5;
            for (int rowIdx = 0; rowIdx < maxRows; rowIdx++) {
                int i = inboxScrollIndex + rowIdx;
                if (i >= inboxMessages.size()) break;
                int rowY = startY + rowIdx * 30;

                if (mouseY >= rowY && mouseY <= rowY + 28) {
                    AHDatabaseManager.InboxMessage m = inboxMessages.get(i);
                    if (!m.isClaimed) {
                        selectedInboxMessage = m;
                        btnClaimInbox.active = true;
                        if (btnRelistInbox != null) {
                            boolean canRelist = m.relistPrice > 0 && m.itemSnbt != null && !m.itemSnbt.isEmpty();
                            btnRelistInbox.active = canRelist;
                        }
                        playClickSound();
                        return true;
                    }
                }
            }
        }

        // Admin tab content handling
        if (currentTab == 4) {
            // Sub-tab bar click handling
            int subY = topPos + 18;
            // Each entry of getAdminSubTabBounds is {x, width} for one of the four sub-tabs.
            // Switching resets the scroll and resyncs data for the new sub-tab.
            if (isAdmin()) {
                int[][] subBounds = getAdminSubTabBounds(ahX);
                if (mouseY >= subY && mouseY <= subY + 13) {
                    for (int s = 0; s < 4; s++) {
                        int sx = subBounds[s][0];
                        int subW = subBounds[s][1];
                        if (mouseX >= sx && mouseX <= sx + subW) {
                            adminSubTab = s;
                            adminScrollIndex = 0;
                            playClickSound();
                            requestDataSync();
                            return true;
                        }
                    }
                }
            } else {
                adminSubTab = 0; // Force Server Orders sub-tab for non-admins
            }

            // Admin content starts below the 13 px sub-tab bar.
            int contentY = topPos + 34;

            if (adminSubTab == 0) {
                // Click handling for server orders list
                int maxRows = 5;
                for (int rowIdx = 0; rowIdx < maxRows; rowIdx++) {
                    int idx = adminScrollIndex + rowIdx;
                    if (idx >= serverOrders.size()) break;
                    ServerOrderEntry so = parseServerOrder(serverOrders.get(idx));
                    int rowY = contentY + rowIdx * 28;

                    if (isAdmin()) {
                        // Mod button: open moderation overlay
                        if (mouseY >= rowY + 5 && mouseY <= rowY + 21) {
                            if (mouseX >= rowRight - 42 && mouseX <= rowRight - 24) {
                                String itemName = so.stack.isEmpty() ? so.itemId : so.stack.getHoverName().getString();
                                openAdminModerateOverlay(so.id, itemName + " (" + so.type + ")", so.price);
                                return true;
                            }
                            // Del button
                            if (mouseX >= rowRight - 21 && mouseX <= rowRight - 3) {
                                // Removal is requested at once, with no confirmation overlay.
                                AHPacketsClient.requestAdminRemoveServerOrder(so.id);
                                playClickSound();
                                return true;
                            }
                        }
                        // Click anywhere else on the row (except the action buttons) opens trade/fulfill overlay
                        if (mouseY >= rowY && mouseY <= rowY + 26 && mouseX >= ahX + 6 && mouseX < rowRight - 44) {
                            openServerOrderPurchaseOrFulfill(so);
                            return true;
                        }
                    } else {
                        // Non-admin row clicked: open trade/fulfill overlay
                        if (mouseY >= rowY && mouseY <= rowY + 26 && mouseX >= ahX + 6 && mouseX <= rowRight) {
                            openServerOrderPurchaseOrFulfill(so);
                            return true;
                        }
                    }
                }

                // Bottom buttons: Add Order & Refresh
                int btnY = topPos + imageHeight - 25;
                if (mouseY >= btnY && mouseY <= btnY + 16) {
                    net.minecraft.network.chat.Component refreshLabel = net.minecraft.network.chat.Component.translatable("welrolin.gui.admin_refresh");
                    if (isAdmin()) {
                        // Shrink button widths proportionally when they don't fit
                        net.minecraft.network.chat.Component addOrderLabel = net.minecraft.network.chat.Component.translatable("welrolin.gui.admin_new_server_order");
                        // If both buttons don't fit, the width is split by their natural widths,
                        // with minimums of 70 and 50. Example: 200 px available, 130 + 90 wanted
                        // gives 118 and 82.
                        int availBottomW = rowRight - (ahX + 8) - 6;
                        int addW = Math.max(100, this.font.width(addOrderLabel) + 12);
                        int refW = Math.max(70, this.font.width(refreshLabel) + 12);
                        if (addW + refW > availBottomW) {
                            int sumB = addW + refW;
                            addW = Math.max(70, availBottomW * addW / sumB);
                            refW = Math.max(50, availBottomW - addW);
                        }

                        if (mouseX >= ahX + 8 && mouseX <= ahX + 8 + addW) {
                            openAdminCreateServerOrderOverlay(null);
                            return true;
                        }
                        if (mouseX >= rowRight - refW && mouseX <= rowRight) {
                            requestDataSync();
                            playClickSound();
                            return true;
                        }
                    } else {
                        // Non-admins get only a centred refresh button, at least 90 px wide but no
                        // wider than the panel minus 20.
                        int refW = Math.min(ahWidth - 20, Math.max(90, this.font.width(refreshLabel) + 16));
                        int refX = ahX + (ahWidth - refW) / 2;
                        if (mouseX >= refX && mouseX <= refX + refW) {
                            requestDataSync();
                            playClickSound();
                            return true;
                        }
                    }
                }
            } else if (isAdmin() && adminSubTab == 1) {
                // Click handling for Moderate tab list
                List<AdminModEntry> modEntries = getAdminModEntries();
                int maxRows = 5;
                for (int rowIdx = 0; rowIdx < maxRows; rowIdx++) {
                    int idx = adminScrollIndex + rowIdx;
                    if (idx >= modEntries.size()) break;
                    AdminModEntry me = modEntries.get(idx);
                    int rowY = contentY + rowIdx * 28;
                    // Three 18 px buttons per row: moderate, complete and cancel. Complete and
                    // cancel are sent at once, without confirmation.
                    if (mouseY >= rowY + 5 && mouseY <= rowY + 21) {
                        if (mouseX >= rowRight - 60 && mouseX <= rowRight - 42) {
                            openAdminModerateOverlay(me.id, me.title, me.price);
                            return true;
                        }
                        if (mouseX >= rowRight - 40 && mouseX <= rowRight - 22) {
                            sendAdminAction("MOD_COMPLETE", me.id, "", 0);
                            return true;
                        }
                        if (mouseX >= rowRight - 20 && mouseX <= rowRight - 2) {
                            sendAdminAction("MOD_CANCEL", me.id, "", 0);
                            return true;
                        }
                    }
                }
                int btnY = topPos + imageHeight - 25;
                net.minecraft.network.chat.Component refreshLabel = net.minecraft.network.chat.Component.translatable("welrolin.gui.admin_refresh");
                // The refresh button width is the label plus padding, clamped between 66 and 110
                // px.
                int refW = Math.min(110, Math.max(66, this.font.width(refreshLabel) + 12));
                if (mouseX >= rowRight - refW && mouseX <= rowRight && mouseY >= btnY && mouseY <= btnY + 16) {
                    requestDataSync();
                    playClickSound();
                    return true;
                }
            } else if (isAdmin() && adminSubTab == 2) {
                // Click handling for Categories tab
                List<String> catList = getAdminCategoriesList();
                // Six rows, 23 px apart. The delete box is hit-tested before the row-select click,
                // so it wins inside its area.
                int maxRows = 6;
                for (int rowIdx = 0; rowIdx < maxRows; rowIdx++) {
                    int idx = adminScrollIndex + rowIdx;
                    if (idx >= catList.size()) break;
                    String cat = catList.get(idx);
                    int rowY = contentY + rowIdx * 23;
                    if (mouseY >= rowY && mouseY <= rowY + 21 && mouseX >= ahX + 6 && mouseX <= rowRight) {
                        // Default categories have no delete button. Deleting the selected category
                        // falls back to "Weapons".
                        if (!isDefaultCategory(cat) && mouseX >= rowRight - 24 && mouseX <= rowRight - 4 && mouseY >= rowY + 3 && mouseY <= rowY + 17) {
                            sendAdminAction("CATEGORY_DELETE", cat, "", 0);
                            if (cat.equals(adminSelectedCategory)) adminSelectedCategory = "Weapons";
                            return true;
                        }
                        adminSelectedCategory = cat;
                        playClickSound();
                        return true;
                    }
                }
                int btnY = topPos + imageHeight - 25;
                if (mouseY >= btnY && mouseY <= btnY + 16) {
                    net.minecraft.network.chat.Component addCatLabel = net.minecraft.network.chat.Component.translatable("welrolin.gui.admin_new_category");
                    net.minecraft.network.chat.Component assignLabel = net.minecraft.network.chat.Component.translatable("welrolin.gui.admin_assign_item");
                    // Same proportional shrink as the server-order buttons, with a 60 px minimum
                    // each.
                    int availCatW = rowRight - (ahX + 8) - 6;
                    int addCatW = Math.max(96, this.font.width(addCatLabel) + 12);
                    int assignW = Math.max(96, this.font.width(assignLabel) + 12);
                    if (addCatW + assignW > availCatW) {
                        int sumC = addCatW + assignW;
                        addCatW = Math.max(60, availCatW * addCatW / sumC);
                        assignW = Math.max(60, availCatW - addCatW);
                    }

                    if (mouseX >= ahX + 8 && mouseX <= ahX + 8 + addCatW) {
                        openAdminCreateCategoryOverlay();
                        return true;
                    }
                    if (mouseX >= rowRight - assignW && mouseX <= rowRight) {
                        openAdminAssignCategoryOverlay(null);
                        return true;
                    }
                }
            } else if (isAdmin() && adminSubTab == 3) {
                // Click handling for utility buttons
                int btnY = topPos + imageHeight - 25;
                if (mouseY >= btnY && mouseY <= btnY + 16) {
                    net.minecraft.network.chat.Component b1Label = net.minecraft.network.chat.Component.translatable("welrolin.gui.admin_util_backup");
                    net.minecraft.network.chat.Component b2Label = net.minecraft.network.chat.Component.translatable("welrolin.gui.admin_util_expire");
                    net.minecraft.network.chat.Component b3Label = net.minecraft.network.chat.Component.translatable("welrolin.gui.admin_util_maint");
                    int uGap = 4;
                    // Three buttons share the panel width minus margins and two gaps. If there is
                    // room, spare width is split and the third takes the remainder. Example:
                    // ahWidth 240 gives 220; natural widths 54, 60 and 70 become 66, 72 and 82.
                    int uAvail = ahWidth - 12 - uGap * 2;
                    int un1 = Math.max(54, this.font.width(b1Label) + 10);
                    int un2 = Math.max(54, this.font.width(b2Label) + 10);
                    int un3 = Math.max(54, this.font.width(b3Label) + 10);
                    int uSum = un1 + un2 + un3;
                    int uw1, uw2, uw3;
                    if (uSum <= uAvail) {
                        int uExtra = uAvail - uSum;
                        uw1 = un1 + uExtra / 3;
                        uw2 = un2 + uExtra / 3;
                        uw3 = uAvail - uw1 - uw2;
                    } else {
                        // Too narrow: the split is proportional with a 36 px minimum. If the
                        // minimums still overflow, the width is split into equal thirds.
                        uw1 = Math.max(36, uAvail * un1 / uSum);
                        uw2 = Math.max(36, uAvail * un2 / uSum);
                        uw3 = Math.max(36, uAvail - uw1 - uw2);
                        if (uw1 + uw2 + uw3 > uAvail) {
                            uw1 = uAvail / 3;
                            uw2 = uAvail / 3;
                            uw3 = uAvail - uw1 - uw2;
                        }
                    }
                    int ux1 = ahX + 6, ux2 = ux1 + uw1 + uGap, ux3 = ux2 + uw2 + uGap;

                    if (mouseX >= ux1 && mouseX <= ux1 + uw1) {
                        sendAdminAction("UTIL_BACKUP", "", "", 0);
                        return true;
                    }
                    if (mouseX >= ux2 && mouseX <= ux2 + uw2) {
                        sendAdminAction("UTIL_FORCE_EXPIRE", "", "", 0);
                        return true;
                    }
                    if (mouseX >= ux3 && mouseX <= ux3 + uw3) {
                        sendAdminAction("UTIL_MAINTENANCE", "", "", 5);
                        return true;
                    }
                }
            }
        }

        // The search field is checked last, so any earlier hit area takes priority. It is
        // unfocused on every other click, even on tabs where it is not used.
        if ((currentTab == 0 || currentTab == 1) && searchField.mouseClicked(event, doubleClick)) {
            searchField.setFocused(true);
            return true;
        }
        searchField.setFocused(false);

        // Anything not handled above, such as normal slot clicks, goes to the container screen.
        return super.mouseClicked(event, doubleClick);
    }

}
