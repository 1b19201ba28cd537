package com.welrolin.client;

import com.welrolin.db.AHDatabaseManager;
import com.welrolin.inventory.AuctionHouseMenu;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Container screen for the auction house. It draws the tab selected by currentTab inside a panel
 * of width ahWidth that starts warehouseWidth to the right of leftPos.
 */
public class AuctionHouseScreen extends AbstractContainerScreen<AuctionHouseMenu> {
    // Tabs: 0=Browse, 1=Active Auctions, 2=My Listings, 3=Inbox, 4=Admin
    private int currentTab = 0;

    private List<AHDatabaseManager.Listing> browseListings = new ArrayList<>();
    private List<AHDatabaseManager.Listing> myListings = new ArrayList<>();
    private List<AHDatabaseManager.BuyOrder> myBuyOrders = new ArrayList<>();
    private List<AHDatabaseManager.InboxMessage> inboxMessages = new ArrayList<>();
    private List<String> serverOrders = new ArrayList<>();
    private List<String> adminAuditLogs = new ArrayList<>();
    private List<AHDatabaseManager.AuctionListing> activeAuctionsList = new ArrayList<>();
    private List<AHDatabaseManager.AuctionListing> myAuctions = new ArrayList<>();
    private List<AHDatabaseManager.AuctionListing> myBids = new ArrayList<>();

    /**
     * Holds the admin sub-tab: 0 shop, 1 moderate, 2 categories, 3 logs.
     */
    private int adminSubTab = 0;
    private int adminScrollIndex = 0;
    private String adminSelectedCategory = "Weapons";

    // Layout
    private int warehouseWidth;
    /**
     * Most widths, card sizes and button positions in renderTabContent are derived from this panel
     * width.
     */
    private int ahWidth = 240;

    // Scroll
    private int browseScrollIndex = 0;
    /**
     * This offset counts rows across the combined My Listings view, not within one of its four
     * lists.
     */
    private int myListingsScrollIndex = 0;
    private int inboxScrollIndex = 0;

    /**
     * The parsed form of one serverOrders string. When a field isn't set, the defaults give an
     * empty stack, type SELL and a price of 0.
     */
    private static class ServerOrderEntry {
        String id = "";
        String itemId = "minecraft:air";
        String type = "SELL"; // "SELL" or "BUY"
        long price = 0;
        String currency = "c";
        String admin = "";
        ItemStack stack = ItemStack.EMPTY;
    }

    /**
     * Row data for the Item Moderator sub-tab, holding the icon stack, two text lines and price
     * details.
     */
    private static class AdminModEntry {
        String id;
        ItemStack stack;
        String title;
        String subtitle;
        long price;
        String currency;
    }

    /**
     * Draws the body of the current tab: 0 Browse, 1 Active Auctions, 2 My Listings, 3 Inbox, 4
     * Admin. Each list clamps its scroll offset here, so this method also changes scroll state.
     */
    private void renderTabContent(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
        int ahX = leftPos + warehouseWidth;
        int startY = topPos + 36;
        int rowW = ahWidth - 20;
        int rowRight = ahX + 6 + rowW;
        int scrollbarX = ahX + ahWidth - 10;
        int centerX = ahX + ahWidth / 2;

        int cols = getEffectiveAhCols();
        int cardGap = 4;
        // cols must be at least 1, or this divides by zero. With ahWidth 240 and 2 columns, each
        // card is (240 - 20 - 4) / 2 = 108 px wide, and the text area is 108 - 36 = 72 px.
        int cardW = (ahWidth - 20 - (cols - 1) * cardGap) / cols;
        // The 36 px subtracted covers the item icon and its margin on the left of the card. The
        // text width never drops below 36 px.
        int cardTextW = Math.max(36, cardW - 36);

        if (currentTab == 0) {
            if (browseListings.isEmpty()) {
                // An empty list shows only the message and returns before the scrollbar is drawn.
                guiGraphics.centeredText(font, Component.translatable("welrolin.gui.no_listings"), centerX, topPos + 100, 0x888888);
                return;
            }
            int visibleRows = 4;
            int totalVisible = visibleRows * cols;
            int totalItems = browseListings.size();
            int totalRows = (totalItems + cols - 1) / cols;
            int maxScroll = Math.max(0, totalRows - visibleRows);
            // The scroll index counts rows, not items, and is clamped during rendering so that a
            // shorter list after a refresh never leaves the view past its end. For example, 5
            // items in 2 columns make 3 rows, which fit in 4 visible rows, so maxScroll is 0.
            if (browseScrollIndex > maxScroll) browseScrollIndex = maxScroll;

            for (int k = 0; k < totalVisible; k++) {
                // This maps the k-th visible card to a list index. With 2 columns and a scroll
                // offset of 3 rows, the first card shown is item 6.
                int itemIdx = browseScrollIndex * cols + k;
                if (itemIdx >= totalItems) break;
                AHDatabaseManager.Listing l = browseListings.get(itemIdx);
                int row = k / cols;
                int col = k % cols;
                int cardX = ahX + 6 + col * (cardW + cardGap);
                // Each card is 36 px tall with a 2 px gap, a 38 px stride. Four rows take exactly
                // 152 px, the browse scrollbar height.
                int cardY = startY + row * 38;
                
                guiGraphics.fill(cardX, cardY, cardX + cardW, cardY + 36, 0x90000000);
                drawOutline(guiGraphics, cardX, cardY, cardW, 36, 0xFF606060);

                ItemStack stack = l.getItemStack();
                guiGraphics.fakeItem(stack, cardX + 4, cardY + 10);
                // Only show decorations (count/durability) for player listings and buy orders, not server orders
                if (!l.isServerOrder || l.isBuyOrder) {
                    guiGraphics.itemDecorations(font, stack, cardX + 4, cardY + 10);
                }

                String name = stack.getHoverName().getString();
                String truncName = font.plainSubstrByWidth(name, cardTextW);
                // Cards are narrow, so a single "." marks a cut name. List rows use "..." instead.
                // The mark is added after cutting and can run slightly past the width.
                if (truncName.length() < name.length()) truncName += ".";
                guiGraphics.text(font, truncName, cardX + 26, cardY + 4, 0xFFFFFF, false);

                // Server sell orders are unlimited and show the infinite label. Buy orders show
                // how many are still wanted, and player listings show how many are still
                // available, both as quantity minus soldQuantity.
                String qtyText = (l.isServerOrder && !l.isBuyOrder)
                        ? Component.translatable("welrolin.gui.avail_infinite").getString()
                        : (l.isBuyOrder ? Component.translatable("welrolin.gui.wanted", l.quantity - l.soldQuantity).getString() : Component.translatable("welrolin.gui.avail", l.quantity - l.soldQuantity).getString());
                guiGraphics.text(font, font.plainSubstrByWidth(qtyText, cardTextW), cardX + 26, cardY + 14, 0xDDDDDD, false);

                String priceText = l.priceEach + " " + l.currencyGroup;
                guiGraphics.text(font, font.plainSubstrByWidth(priceText, cardTextW), cardX + 26, cardY + 24, 0xFFFFA500, false);
            }
            int scrollbarY = startY;
            int scrollbarHeight = 152;
            guiGraphics.fill(scrollbarX, scrollbarY, scrollbarX + 4, scrollbarY + scrollbarHeight, 0xFF373737);
            if (maxScroll > 0) {
                // The thumb height is proportional to the visible share and at least 10 px. For
                // example, 10 rows give 152 * 4 / 10 = 60 px. The maxScroll > 0 check guarantees
                // that the division on the next line has a non-zero divisor.
                int thumbHeight = Math.max(10, (scrollbarHeight * visibleRows) / totalRows);
                // The thumb moves over the free track in proportion to the offset. A 60 px thumb
                // with maxScroll 6 at offset 3 sits (152 - 60) * 3 / 6 = 46 px down.
                int thumbY = scrollbarY + ((scrollbarHeight - thumbHeight) * browseScrollIndex) / maxScroll;
                guiGraphics.fill(scrollbarX, thumbY, scrollbarX + 4, thumbY + thumbHeight, 0xFFC6C6C6);
            }
        } else if (currentTab == 1) {
            if (activeAuctionsList.isEmpty()) {
                guiGraphics.centeredText(font, Component.translatable("welrolin.gui.no_auctions"), centerX, topPos + 100, 0x888888);
                return;
            }
            int visibleRows = 4;
            int totalVisible = visibleRows * cols;
            int totalItems = activeAuctionsList.size();
            int totalRows = (totalItems + cols - 1) / cols;
            int maxScroll = Math.max(0, totalRows - visibleRows);
            // The Active Auctions tab reuses browseScrollIndex, so the Browse row offset carries
            // over. It is clamped again here against the auction count.
            if (browseScrollIndex > maxScroll) browseScrollIndex = maxScroll;

            for (int k = 0; k < totalVisible; k++) {
                int itemIdx = browseScrollIndex * cols + k;
                if (itemIdx >= totalItems) break;
                AHDatabaseManager.AuctionListing a = activeAuctionsList.get(itemIdx);
                int row = k / cols;
                int col = k % cols;
                int cardX = ahX + 6 + col * (cardW + cardGap);
                int cardY = startY + row * 38;
                
                guiGraphics.fill(cardX, cardY, cardX + cardW, cardY + 36, 0x90000000);
                drawOutline(guiGraphics, cardX, cardY, cardW, 36, 0xFF606060);

                ItemStack stack = a.getItemStack();
                guiGraphics.fakeItem(stack, cardX + 4, cardY + 10);
                guiGraphics.itemDecorations(font, stack, cardX + 4, cardY + 10);

                String name = stack.getHoverName().getString();
                String truncName = font.plainSubstrByWidth(name, cardTextW);
                if (truncName.length() < name.length()) truncName += ".";
                guiGraphics.text(font, truncName, cardX + 26, cardY + 4, 0xFFFFFF, false);

                // Countdown to end
                long secs = a.getSecondsRemaining();
                // The remaining time shows only whole hours and minutes. For example, 3725 seconds
                // gives 1 h 2 min. Zero or negative seconds show the ended label.
                String timeStr = secs <= 0 ? Component.translatable("welrolin.gui.ended").getString() : Component.translatable("welrolin.gui.time_left", secs / 3600, (secs % 3600) / 60).getString();
                guiGraphics.text(font, font.plainSubstrByWidth("⏱ " + timeStr, cardTextW), cardX + 26, cardY + 14, 0xDDDDDD, false);

                // A current bid of 0 counts as no bid, and the start price is shown instead.
                long price = a.currentBid > 0 ? a.currentBid : a.startPrice;
                String priceText = price + " " + a.currencyGroup;
                guiGraphics.text(font, font.plainSubstrByWidth(priceText, cardTextW), cardX + 26, cardY + 24, 0xFFFFA500, false);
                
                if (a.currentBidderUuid != null && a.currentBidderUuid.equals(Minecraft.getInstance().player.getUUID())) {
                    // The highest-bidder tag starts 4 px after the price text. It is drawn only if
                    // at least 20 px remain inside the card.
                    int highestX = cardX + 30 + font.width(priceText);
                    if (highestX + 20 < cardX + cardW) {
                        guiGraphics.text(font, Component.translatable("welrolin.gui.highest").getString(), highestX, cardY + 24, 0xFF55FF55, false);
                    }
                }
            }
            int scrollbarY = startY;
            int scrollbarHeight = 152;
            guiGraphics.fill(scrollbarX, scrollbarY, scrollbarX + 4, scrollbarY + scrollbarHeight, 0xFF373737);
            if (maxScroll > 0) {
                int thumbHeight = Math.max(10, (scrollbarHeight * visibleRows) / totalRows);
                int thumbY = scrollbarY + ((scrollbarHeight - thumbHeight) * browseScrollIndex) / maxScroll;
                guiGraphics.fill(scrollbarX, thumbY, scrollbarX + 4, thumbY + thumbHeight, 0xFFC6C6C6);
            }
        } else if (currentTab == 2) {
            // The empty message appears only when all four of the player's lists are empty.
            if (myListings.isEmpty() && myBuyOrders.isEmpty() && myAuctions.isEmpty() && myBids.isEmpty()) {
                guiGraphics.centeredText(font, Component.translatable("welrolin.gui.no_active_listings"), centerX, topPos + 100, 0x888888);
                return;
            }
            
            // Tab 2 is one scrolling list made of four lists in a fixed order: listings, buy
            // orders, auctions, bids. idx keeps counting across all four loops, so a scroll offset
            // of 3 with two listings starts the view at the second buy order.
            int totalRows = myListings.size() + myBuyOrders.size() + myAuctions.size() + myBids.size();
            int visibleRows = 5;
            int maxScroll = Math.max(0, totalRows - visibleRows);
            if (myListingsScrollIndex > maxScroll) myListingsScrollIndex = maxScroll;

            int idx = 0;
            for (AHDatabaseManager.Listing l : myListings) {
                // Every entry advances idx, but only the five rows inside the scroll window are
                // drawn, so row positions stay consistent across the four loops.
                if (idx >= myListingsScrollIndex && idx < myListingsScrollIndex + visibleRows) {
                    // Rows are 28 px tall with a 2 px gap, a 30 px stride, so five rows take 150
                    // px next to a 148 px scrollbar.
                    int rowY = startY + (idx - myListingsScrollIndex) * 30;
                    guiGraphics.fill(ahX + 6, rowY, rowRight, rowY + 28, 0x90000000);
                    drawOutline(guiGraphics, ahX + 6, rowY, rowW, 28, 0xFF606060);

                    ItemStack stack = l.getItemStack();
                    guiGraphics.fakeItem(stack, ahX + 10, rowY + 6);
                    guiGraphics.itemDecorations(font, stack, ahX + 10, rowY + 6);

                    String name = stack.getHoverName().getString();
                    String truncName = font.plainSubstrByWidth(name, Math.max(100, rowW - 120));
                    if (truncName.length() < name.length()) truncName += "...";
                    guiGraphics.text(font, truncName + Component.translatable("welrolin.gui.sell_suffix").getString(), ahX + 32, rowY + 4, 0xFFFFFF, false);

                    int barWidth = Math.max(80, rowW - 140);
                    int barX = ahX + 32;
                    int barY = rowY + 14;
                    guiGraphics.fill(barX, barY, barX + barWidth, barY + 6, 0xFF555555);
                    // This uses floating-point division, so a quantity of 0 yields NaN for 0/0
                    // instead of throwing, and NaN casts to a fill width of 0. For example, 3 of 8
                    // sold on an 80 px bar fills 30 px.
                    double progress = (double) l.soldQuantity / (double) l.quantity;
                    int fillWidth = (int) (progress * barWidth);
                    // The bar turns green only once the whole quantity is sold or filled.
                    int fillColor = progress >= 1.0 ? 0xFF00FF00 : 0xFFFFA500;
                    if (fillWidth > 0) guiGraphics.fill(barX, barY, barX + fillWidth, barY + 6, fillColor);
                    guiGraphics.text(font, l.soldQuantity + "/" + l.quantity, barX + barWidth + 6, rowY + 14, 0xBBBBBB, false);

                    // The 26 px button starts at rowRight - 31, so its center is rowRight - 18,
                    // where the X is centered.
                    drawMinecraftButton(guiGraphics, rowRight - 31, rowY + 6, 26, 16, true);
                    guiGraphics.centeredText(font, "X", rowRight - 18, rowY + 10, 0xFFFF2222);
                }
                idx++;
            }
            
            for (AHDatabaseManager.BuyOrder o : myBuyOrders) {
                if (idx >= myListingsScrollIndex && idx < myListingsScrollIndex + visibleRows) {
                    int rowY = startY + (idx - myListingsScrollIndex) * 30;
                    guiGraphics.fill(ahX + 6, rowY, rowRight, rowY + 28, 0x90000000);
                    drawOutline(guiGraphics, ahX + 6, rowY, rowW, 28, 0xFF606060);

                    // A buy order carries only an item id, so its icon is the default instance
                    // from the item registry and no count or durability decorations are drawn.
                    ItemStack dummy = net.minecraft.core.registries.BuiltInRegistries.ITEM.getValue(net.minecraft.resources.Identifier.parse(o.itemId)).getDefaultInstance();
                    guiGraphics.fakeItem(dummy, ahX + 10, rowY + 6);

                    String name = dummy.getHoverName().getString();
                    String truncName = font.plainSubstrByWidth(name, Math.max(100, rowW - 120));
                    if (truncName.length() < name.length()) truncName += "...";
                    guiGraphics.text(font, truncName + Component.translatable("welrolin.gui.buy_suffix").getString(), ahX + 32, rowY + 4, 0xFFFFFF, false);

                    int barWidth = Math.max(80, rowW - 140);
                    int barX = ahX + 32;
                    int barY = rowY + 14;
                    guiGraphics.fill(barX, barY, barX + barWidth, barY + 6, 0xFF555555);
                    double progress = (double) o.filledQuantity / (double) o.quantity;
                    int fillWidth = (int) (progress * barWidth);
                    int fillColor = progress >= 1.0 ? 0xFF00FF00 : 0xFFFFA500;
                    if (fillWidth > 0) guiGraphics.fill(barX, barY, barX + fillWidth, barY + 6, fillColor);
                    guiGraphics.text(font, o.filledQuantity + "/" + o.quantity, barX + barWidth + 6, rowY + 14, 0xBBBBBB, false);

                    drawMinecraftButton(guiGraphics, rowRight - 31, rowY + 6, 26, 16, true);
                    guiGraphics.centeredText(font, "X", rowRight - 18, rowY + 10, 0xFFFF2222);
                }
                idx++;
            }

            for (AHDatabaseManager.AuctionListing a : myAuctions) {
                if (idx >= myListingsScrollIndex && idx < myListingsScrollIndex + visibleRows) {
                    int rowY = startY + (idx - myListingsScrollIndex) * 30;
                    guiGraphics.fill(ahX + 6, rowY, rowRight, rowY + 28, 0x90000000);
                    drawOutline(guiGraphics, ahX + 6, rowY, rowW, 28, 0xFF606060);

                    ItemStack stack = a.getItemStack();
                    guiGraphics.fakeItem(stack, ahX + 10, rowY + 6);
                    guiGraphics.itemDecorations(font, stack, ahX + 10, rowY + 6);

                    String name = stack.getHoverName().getString();
                    String truncName = font.plainSubstrByWidth(name, Math.max(90, rowW - 130));
                    if (truncName.length() < name.length()) truncName += "...";
                    guiGraphics.text(font, truncName + Component.translatable("welrolin.gui.auction_suffix").getString(), ahX + 32, rowY + 4, 0xFFFFFF, false);

                    long secs = a.getSecondsRemaining();
                    String timeStr = secs <= 0 ? Component.translatable("welrolin.gui.ended").getString() : Component.translatable("welrolin.gui.time_left", secs / 3600, (secs % 3600) / 60).getString();
                    long price = a.currentBid > 0 ? a.currentBid : a.startPrice;
                    String descText = Component.translatable("welrolin.gui.my_listing_auction_desc", price, a.currencyGroup, timeStr).getString();
                    guiGraphics.text(font, descText, ahX + 32, rowY + 14, 0xBBBBBB, false);
                    
                    // Cancel button only while no bids are placed and the auction is still running
                    boolean canCancel = (a.currentBid == 0 && secs > 0);
                    drawMinecraftButton(guiGraphics, rowRight - 31, rowY + 6, 26, 16, canCancel);
                    guiGraphics.centeredText(font, "X", rowRight - 18, rowY + 10, canCancel ? 0xFFFF2222 : 0xFF7A7A7A);
                }
                idx++;
            }

            for (AHDatabaseManager.AuctionListing a : myBids) {
                if (idx >= myListingsScrollIndex && idx < myListingsScrollIndex + visibleRows) {
                    int rowY = startY + (idx - myListingsScrollIndex) * 30;
                    guiGraphics.fill(ahX + 6, rowY, rowRight, rowY + 28, 0x90000000);
                    drawOutline(guiGraphics, ahX + 6, rowY, rowW, 28, 0xFF606060);

                    ItemStack stack = a.getItemStack();
                    guiGraphics.fakeItem(stack, ahX + 10, rowY + 6);
                    guiGraphics.itemDecorations(font, stack, ahX + 10, rowY + 6);

                    String name = stack.getHoverName().getString();
                    String truncName = font.plainSubstrByWidth(name, Math.max(90, rowW - 130));
                    if (truncName.length() < name.length()) truncName += "...";
                    // A bid row is marked highest in green only when the leading bidder's UUID
                    // matches the local player. Otherwise it is marked outbid in red.
                    boolean isHighest = a.currentBidderUuid != null && a.currentBidderUuid.equals(Minecraft.getInstance().player.getUUID());
                    String titleSuffix = isHighest ? Component.translatable("welrolin.gui.bid_highest_suffix").getString() : Component.translatable("welrolin.gui.bid_outbid_suffix").getString();
                    int titleColor = isHighest ? 0xFF55FF55 : 0xFFFF5555;
                    guiGraphics.text(font, truncName + titleSuffix, ahX + 32, rowY + 4, titleColor, false);

                    long secs = a.getSecondsRemaining();
                    String timeStr = secs <= 0 ? Component.translatable("welrolin.gui.ended").getString() : Component.translatable("welrolin.gui.time_left", secs / 3600, (secs % 3600) / 60).getString();
                    // Bid rows show the current leading bid, not the start price.
                    String descText = Component.translatable("welrolin.gui.my_listing_bid_desc", a.currentBid, a.currencyGroup, timeStr).getString();
                    guiGraphics.text(font, descText, ahX + 32, rowY + 14, 0xBBBBBB, false);
                }
                idx++;
            }
            
            int scrollbarY = startY;
            // The 148 px track sits next to five 30 px rows.
            int scrollbarHeight = 148;
            guiGraphics.fill(scrollbarX, scrollbarY, scrollbarX + 4, scrollbarY + scrollbarHeight, 0xFF373737);
            if (maxScroll > 0) {
                int thumbHeight = Math.max(10, (scrollbarHeight * visibleRows) / totalRows);
                int thumbY = scrollbarY + ((scrollbarHeight - thumbHeight) * myListingsScrollIndex) / maxScroll;
                guiGraphics.fill(scrollbarX, thumbY, scrollbarX + 4, thumbY + thumbHeight, 0xFFC6C6C6);
            }
        } else if (currentTab == 3) {
            if (inboxMessages.isEmpty()) {
                guiGraphics.centeredText(font, Component.translatable("welrolin.gui.inbox_empty"), centerX, topPos + 100, 0x888888);
                return;
            }
            int totalRows = inboxMessages.size();
            int visibleRows = 5;
            int maxScroll = Math.max(0, totalRows - visibleRows);
            if (inboxScrollIndex > maxScroll) inboxScrollIndex = maxScroll;

            for (int i = 0; i < visibleRows; i++) {
                int msgIdx = inboxScrollIndex + i;
                if (msgIdx >= totalRows) break;
                AHDatabaseManager.InboxMessage m = inboxMessages.get(msgIdx);
                int rowY = startY + i * 30;

                guiGraphics.fill(ahX + 6, rowY, rowRight, rowY + 28, 0x90000000);
                drawOutline(guiGraphics, ahX + 6, rowY, rowW, 28, m.isClaimed ? 0xFF555555 : 0xFF606060); // Brighter if unclaimed

                // If item snbt exists, render it
                if (m.itemSnbt != null && !m.itemSnbt.isEmpty()) {
                    ItemStack stack = AHDatabaseManager.snbtToItem(m.itemSnbt);
                    guiGraphics.fakeItem(stack, ahX + 10, rowY + 6);
                } else if (m.currencyAmount > 0) {
                    ItemStack coin = new ItemStack(net.minecraft.world.item.Items.EMERALD);
                    guiGraphics.fakeItem(coin, ahX + 10, rowY + 6);
                }

                String msgText = font.plainSubstrByWidth(m.messageText, rowW - 32);
                if (msgText.length() < m.messageText.length()) msgText += "...";
                guiGraphics.text(font, msgText, ahX + 32, rowY + 6, m.isClaimed ? 0x888888 : 0xFFFFFF, false);
                
                // A new formatter is created for each row. It formats in the client's default time
                // zone and shows month, day, hour and minute, without a year.
                java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("MM-dd HH:mm");
                String dateStr = sdf.format(new java.util.Date(m.createdAt.getTime()));
                // The re-listable hint appears only on unclaimed messages with a positive relist
                // price. §e switches the text to yellow.
                if (!m.isClaimed && m.relistPrice > 0) {
                    dateStr += " §e[Re-listable]";
                }
                guiGraphics.text(font, dateStr, ahX + 32, rowY + 16, 0x888888, false);
            }
            
            int scrollbarY = startY;
            int scrollbarHeight = 148;
            guiGraphics.fill(scrollbarX, scrollbarY, scrollbarX + 4, scrollbarY + scrollbarHeight, 0xFF373737);
            if (maxScroll > 0) {
                int thumbHeight = Math.max(10, (scrollbarHeight * visibleRows) / totalRows);
                int thumbY = scrollbarY + ((scrollbarHeight - thumbHeight) * inboxScrollIndex) / maxScroll;
                guiGraphics.fill(scrollbarX, thumbY, scrollbarX + 4, thumbY + thumbHeight, 0xFFC6C6C6);
            }
        } else if (currentTab == 4) {
            int subY = topPos + 18;
            if (isAdmin()) {
                int[][] subBounds = getAdminSubTabBounds(ahX);
                String[] subKeys = {"welrolin.gui.admin_sub_shop", "welrolin.gui.admin_sub_moderate", "welrolin.gui.admin_sub_categories", "welrolin.gui.admin_sub_logs"};

                for (int st = 0; st < 4; st++) {
                    // Each entry of subBounds holds the x position and the width of one sub-tab
                    // button.
                    int sx = subBounds[st][0], subW = subBounds[st][1];
                    boolean active = adminSubTab == st;
                    drawMinecraftButton(guiGraphics, sx, subY, subW, 13, active);
                    Component label = Component.translatable(subKeys[st]);
                    drawScrollingButtonString(guiGraphics, label, sx, subY, subW, subY + 2, active ? 0xFFFFAA00 : 0xCCCCCC);
                }
            } else {
                // This runs every frame, so a non-admin can never stay on any sub-tab other than
                // the shop.
                adminSubTab = 0; // Force shop for non-admins
                drawMinecraftButton(guiGraphics, ahX + 6, subY, ahWidth - 12, 13, false);
                drawScrollingButtonString(guiGraphics, Component.translatable("welrolin.gui.tab_admin"), ahX + 6, subY, ahWidth - 12, subY + 2, 0xFFFFAA00);
            }

            int contentY = topPos + 34;
            if (adminSubTab == 0) {
                // Sub-tab 0: Server Order Management
                int totalRows = serverOrders.size();
                int visibleRows = 5;
                int maxScroll = Math.max(0, totalRows - visibleRows);
                // All four admin sub-tabs share adminScrollIndex, so each one clamps it against
                // its own row count.
                if (adminScrollIndex > maxScroll) adminScrollIndex = maxScroll;

                // Unlike the main tabs, the admin sub-tabs still draw the scrollbar and bottom
                // buttons when their list is empty.
                if (!serverOrders.isEmpty()) {
                    for (int i = 0; i < visibleRows; i++) {
                        int idx = adminScrollIndex + i;
                        if (idx >= totalRows) break;
                        // Server orders are stored as strings and parsed for each visible row on
                        // every frame.
                        ServerOrderEntry so = parseServerOrder(serverOrders.get(idx));
                        // Admin rows are 26 px tall with a 2 px gap, a 28 px stride, so five rows
                        // take 140 px beside a 138 px scrollbar.
                        int rowY = contentY + i * 28;

                        guiGraphics.fill(ahX + 6, rowY, rowRight, rowY + 26, 0x90000000);
                        drawOutline(guiGraphics, ahX + 6, rowY, rowW, 26, 0xFF606060);

                        // If the parsed stack is empty, no icon is drawn and the raw item id is
                        // shown as the name.
                        if (!so.stack.isEmpty()) {
                            guiGraphics.fakeItem(so.stack, ahX + 10, rowY + 5);
                        }

                        // The type is compared ignoring case, and any value other than BUY is
                        // drawn as a SELL order.
                        boolean isBuy = "BUY".equalsIgnoreCase(so.type);
                        String typeBadge = isBuy ? "§b[BUY] §f" : "§a[SELL] §f";
                        String itemName = so.stack.isEmpty() ? so.itemId : so.stack.getHoverName().getString();

                        if (isAdmin()) {
                            // The 76 px held back leaves room for the two 18 px buttons at the
                            // right of the row.
                            String titleLine = font.plainSubstrByWidth(typeBadge + itemName, Math.max(100, rowW - 76));
                            guiGraphics.text(font, titleLine, ahX + 30, rowY + 4, 0xFFFFFF, false);
                            String subLine = "§6" + so.price + " " + so.currency + " §7(ID: " + so.id + ")";
                            guiGraphics.text(font, font.plainSubstrByWidth(subLine, Math.max(100, rowW - 76)), ahX + 30, rowY + 14, 0xCCCCCC, false);

                            // Edit price (enabled)
                            drawMinecraftButton(guiGraphics, rowRight - 42, rowY + 5, 18, 16, true);
                            // The $ is centered on its button: rowRight - 42 + 9.
                            guiGraphics.centeredText(font, "$", rowRight - 33, rowY + 9, 0xFFFFFF55);

                            // Remove (X) (enabled)
                            drawMinecraftButton(guiGraphics, rowRight - 21, rowY + 5, 18, 16, true);
                            guiGraphics.centeredText(font, "X", rowRight - 12, rowY + 9, 0xFFFF5555);
                        } else {
                            Component actionBtnLabel = Component.translatable(isBuy ? "welrolin.gui.fulfill_order" : "welrolin.gui.buy_now");
                            // The action button is sized to its label plus padding and clamped
                            // between 46 and 72 px.
                            int actBtnW = Math.min(72, Math.max(46, font.width(actionBtnLabel) + 10));
                            // The text gets the row width minus the button and about 36 px of icon
                            // and margins, and never less than 70 px.
                            int maxTextW = Math.max(70, rowW - actBtnW - 36);
                            String titleLine = font.plainSubstrByWidth(typeBadge + itemName, maxTextW);
                            guiGraphics.text(font, titleLine, ahX + 30, rowY + 4, 0xFFFFFF, false);
                            String subLine = "§6" + so.price + " " + so.currency + " §7• " + Component.translatable("welrolin.gui.avail_infinite").getString();
                            guiGraphics.text(font, font.plainSubstrByWidth(subLine, maxTextW), ahX + 30, rowY + 14, 0xCCCCCC, false);

                            int actBtnX = rowRight - actBtnW - 3;
                            drawMinecraftButton(guiGraphics, actBtnX, rowY + 5, actBtnW, 16, true);
                            drawScrollingButtonString(guiGraphics, actionBtnLabel, actBtnX, rowY + 5, actBtnW, rowY + 9, isBuy ? 0xFF55FFFF : 0xFF55FF55);
                        }
                    }
                } else {
                    guiGraphics.centeredText(font, Component.translatable("welrolin.gui.admin_no_server_orders"), centerX, topPos + 95, 0x888888);
                }

                int scrollbarHeight = 138;
                guiGraphics.fill(scrollbarX, contentY, scrollbarX + 4, contentY + scrollbarHeight, 0xFF373737);
                if (maxScroll > 0) {
                    int thumbHeight = Math.max(10, (scrollbarHeight * visibleRows) / totalRows);
                    int thumbY = contentY + ((scrollbarHeight - thumbHeight) * adminScrollIndex) / maxScroll;
                    guiGraphics.fill(scrollbarX, thumbY, scrollbarX + 4, thumbY + thumbHeight, 0xFFC6C6C6);
                }

                // Admin Action Buttons
                int btnY = topPos + imageHeight - 25;
                Component refreshLabel = Component.translatable("welrolin.gui.admin_refresh");
                if (isAdmin()) {
                    Component addOrderLabel = Component.translatable("welrolin.gui.admin_new_server_order");

                    // Add button on the left, refresh button right-anchored; shrink both proportionally if they don't fit
                    int availBottomW = rowRight - (ahX + 8) - 6;
                    int addW = Math.max(100, font.width(addOrderLabel) + 12);
                    int refW = Math.max(70, font.width(refreshLabel) + 12);
                    if (addW + refW > availBottomW) {
                        int sumB = addW + refW;
                        // When the two buttons don't fit, they are scaled by their share of the
                        // combined width. For example, 140 + 100 in 212 px gives 212 * 140 / 240 =
                        // 123 px for the add button and 89 px for refresh.
                        addW = Math.max(70, (availBottomW * addW) / sumB);
                        refW = Math.max(50, availBottomW - addW);
                    }
                    drawMinecraftButton(guiGraphics, ahX + 8, btnY, addW, 16, true);
                    drawScrollingButtonString(guiGraphics, addOrderLabel, ahX + 8, btnY, addW, btnY + 4, 0xFF55FF55);

                    drawMinecraftButton(guiGraphics, rowRight - refW, btnY, refW, 16, true);
                    drawScrollingButtonString(guiGraphics, refreshLabel, rowRight - refW, btnY, refW, btnY + 4, 0xFFFFFF);
                } else {
                    // Non-admins get only a centered refresh button, capped at the row width.
                    int refW = Math.min(ahWidth - 20, Math.max(90, font.width(refreshLabel) + 16));
                    int refX = ahX + (ahWidth - refW) / 2;
                    drawMinecraftButton(guiGraphics, refX, btnY, refW, 16, true);
                    drawScrollingButtonString(guiGraphics, refreshLabel, refX, btnY, refW, btnY + 4, 0xFFFFFF);
                }
            } else if (adminSubTab == 1) {
                // Sub-tab 1: Item Moderator
                java.util.List<AdminModEntry> modEntries = getAdminModEntries();
                int totalRows = modEntries.size();
                int visibleRows = 5;
                int maxScroll = Math.max(0, totalRows - visibleRows);
                if (adminScrollIndex > maxScroll) adminScrollIndex = maxScroll;

                if (!modEntries.isEmpty()) {
                    for (int i = 0; i < visibleRows; i++) {
                        int idx = adminScrollIndex + i;
                        if (idx >= totalRows) break;
                        AdminModEntry me = modEntries.get(idx);
                        int rowY = contentY + i * 28;

                        guiGraphics.fill(ahX + 6, rowY, rowRight, rowY + 26, 0x90000000);
                        drawOutline(guiGraphics, ahX + 6, rowY, rowW, 26, 0xFF606060);

                        guiGraphics.fakeItem(me.stack, ahX + 10, rowY + 5);

                        // The 90 px held back leaves room for the three 18 px buttons on the
                        // right.
                        guiGraphics.text(font, font.plainSubstrByWidth(me.title, Math.max(130, rowW - 90)), ahX + 30, rowY + 4, 0xFFFFFF, false);
                        guiGraphics.text(font, font.plainSubstrByWidth(me.subtitle, Math.max(130, rowW - 90)), ahX + 30, rowY + 14, 0xCCCCCC, false);

                        // Edit price (enabled)
                        drawMinecraftButton(guiGraphics, rowRight - 60, rowY + 5, 18, 16, true);
                        guiGraphics.centeredText(font, "$", rowRight - 51, rowY + 9, 0xFFFFFF55);

                        // Approve (enabled and green)
                        drawMinecraftButton(guiGraphics, rowRight - 40, rowY + 5, 18, 16, true);
                        guiGraphics.centeredText(font, "✓", rowRight - 31, rowY + 9, 0xFF55FF55);

                        // Remove (X) (enabled)
                        drawMinecraftButton(guiGraphics, rowRight - 20, rowY + 5, 18, 16, true);
                        guiGraphics.centeredText(font, "X", rowRight - 11, rowY + 9, 0xFFFF5555);
                    }
                } else {
                    guiGraphics.centeredText(font, Component.translatable("welrolin.gui.no_active_listings"), centerX, topPos + 95, 0x888888);
                }

                int scrollbarHeight = 138;
                guiGraphics.fill(scrollbarX, contentY, scrollbarX + 4, contentY + scrollbarHeight, 0xFF373737);
                if (maxScroll > 0) {
                    int thumbHeight = Math.max(10, (scrollbarHeight * visibleRows) / totalRows);
                    int thumbY = contentY + ((scrollbarHeight - thumbHeight) * adminScrollIndex) / maxScroll;
                    guiGraphics.fill(scrollbarX, thumbY, scrollbarX + 4, thumbY + thumbHeight, 0xFFC6C6C6);
                }
                
                // Helper text
                int btnY = topPos + imageHeight - 25;
                
                Component refreshLabel = Component.translatable("welrolin.gui.admin_refresh");
                int refW = Math.min(110, Math.max(66, font.width(refreshLabel) + 12));
                String modHint = Component.translatable("welrolin.gui.admin_mod_hint").getString();
                // The hint gets the space left of the refresh button and is cut to at least 40 px.
                int maxHintW = Math.max(40, rowRight - refW - (ahX + 12));
                guiGraphics.text(font, font.plainSubstrByWidth(modHint, maxHintW), ahX + 8, btnY + 4, 0xAAAAAA, false);
                
                drawMinecraftButton(guiGraphics, rowRight - refW, btnY, refW, 16, true);
                drawScrollingButtonString(guiGraphics, refreshLabel, rowRight - refW, btnY, refW, btnY + 4, 0xFFFFFF);
            } else if (adminSubTab == 2) {
                // Sub-tab 2: Categories Editor
                java.util.List<String> cats = getAdminCategoriesList();
                int totalRows = cats.size();
                // Category rows are 21 px tall with a 2 px gap, a 23 px stride, so six rows take
                // exactly the 138 px scrollbar height.
                int visibleRows = 6;
                int maxScroll = Math.max(0, totalRows - visibleRows);
                if (adminScrollIndex > maxScroll) adminScrollIndex = maxScroll;

                for (int i = 0; i < visibleRows; i++) {
                    int idx = adminScrollIndex + i;
                    if (idx >= totalRows) break;
                    String cat = cats.get(idx);
                    // Rows are 23 px apart, which is tighter than the 28 px used on the other
                    // admin sub-tabs.
                    int rowY = contentY + i * 23;

                    // The category equal to adminSelectedCategory is drawn with a yellow fill,
                    // outline and text.
                    boolean selected = cat.equals(adminSelectedCategory);
                    guiGraphics.fill(ahX + 6, rowY, rowRight, rowY + 21, selected ? 0x90444400 : 0x90000000);
                    drawOutline(guiGraphics, ahX + 6, rowY, rowW, 21, selected ? 0xFFFFAA00 : 0xFF606060);

                    boolean isDefault = isDefaultCategory(cat);
                    String badge = isDefault ? " §7(Default)" : " §e(Custom)";
                    guiGraphics.text(font, cat + badge, ahX + 12, rowY + 6, selected ? 0xFFFFAA00 : 0xFFFFFF, false);

                    // Default categories never get a remove button. Only custom ones do.
                    if (!isDefault) {
                        // Remove (X) button (enabled)
                        drawMinecraftButton(guiGraphics, rowRight - 24, rowY + 3, 20, 14, true);
                        guiGraphics.centeredText(font, "X", rowRight - 14, rowY + 6, 0xFFFF5555);
                    }
                }
                int scrollbarHeight = 138;
                guiGraphics.fill(scrollbarX, contentY, scrollbarX + 4, contentY + scrollbarHeight, 0xFF373737);
                if (maxScroll > 0) {
                    int thumbHeight = Math.max(10, (scrollbarHeight * visibleRows) / totalRows);
                    int thumbY = contentY + ((scrollbarHeight - thumbHeight) * adminScrollIndex) / maxScroll;
                    guiGraphics.fill(scrollbarX, thumbY, scrollbarX + 4, thumbY + thumbHeight, 0xFFC6C6C6);
                }

                // Buttons
                int btnY = topPos + imageHeight - 25;
                Component addCatLabel = Component.translatable("welrolin.gui.admin_new_category");
                Component assignLabel = Component.translatable("welrolin.gui.admin_assign_item");

                int availCatW = rowRight - (ahX + 8) - 6;
                int addCatW = Math.max(96, font.width(addCatLabel) + 12);
                int assignW = Math.max(96, font.width(assignLabel) + 12);
                if (addCatW + assignW > availCatW) {
                    int sumC = addCatW + assignW;
                    addCatW = Math.max(60, (availCatW * addCatW) / sumC);
                    assignW = Math.max(60, availCatW - addCatW);
                }

                drawMinecraftButton(guiGraphics, ahX + 8, btnY, addCatW, 16, true);
                drawScrollingButtonString(guiGraphics, addCatLabel, ahX + 8, btnY, addCatW, btnY + 4, 0xFF55FF55);

                drawMinecraftButton(guiGraphics, rowRight - assignW, btnY, assignW, 16, true);
                drawScrollingButtonString(guiGraphics, assignLabel, rowRight - assignW, btnY, assignW, btnY + 4, 0xFFFFAA00);
            } else if (adminSubTab == 3) {
                // Sub-tab 3: System Activity Logs
                int totalRows = adminAuditLogs.size();
                // Log rows are 18 px tall with a 2 px gap, a 20 px stride, so seven rows take 140
                // px.
                int visibleRows = 7;
                int maxScroll = Math.max(0, totalRows - visibleRows);
                if (adminScrollIndex > maxScroll) adminScrollIndex = maxScroll;

                if (!adminAuditLogs.isEmpty()) {
                    for (int i = 0; i < visibleRows; i++) {
                        int idx = adminScrollIndex + i;
                        if (idx >= totalRows) break;
                        String logLine = adminAuditLogs.get(idx);
                        int rowY = contentY + i * 20;

                        guiGraphics.fill(ahX + 6, rowY, rowRight, rowY + 18, 0x90000000);
                        drawOutline(guiGraphics, ahX + 6, rowY, rowW, 18, 0xFF454545);

                        // Format log line (timestamp part in gray, message in white)
                        String shortLog = logLine;
                        // Only lines that start with "[" and are longer than 21 characters are
                        // reformatted. Characters 12 to 19 are shown in gray and the message from
                        // index 21 on in white, so index 20 is dropped. The length check keeps
                        // both substring calls in range; any other line is shown unchanged.
                        if (shortLog.startsWith("[") && shortLog.length() > 21) {
                            shortLog = "§7" + shortLog.substring(12, 20) + " §f" + shortLog.substring(21);
                        }
                        guiGraphics.text(font, font.plainSubstrByWidth(shortLog, rowW - 8), ahX + 10, rowY + 5, 0xDDDDDD, false);
                    }
                } else {
                    guiGraphics.centeredText(font, Component.translatable("welrolin.gui.admin_no_logs"), centerX, topPos + 90, 0x888888);
                }

                int scrollbarHeight = 138;
                guiGraphics.fill(scrollbarX, contentY, scrollbarX + 4, contentY + scrollbarHeight, 0xFF373737);
                if (maxScroll > 0) {
                    int thumbHeight = Math.max(10, (scrollbarHeight * visibleRows) / totalRows);
                    int thumbY = contentY + ((scrollbarHeight - thumbHeight) * adminScrollIndex) / maxScroll;
                    guiGraphics.fill(scrollbarX, thumbY, scrollbarX + 4, thumbY + thumbHeight, 0xFFC6C6C6);
                }

                // Utility Buttons for Logs
                int btnY = topPos + imageHeight - 25;
                Component b1Label = Component.translatable("welrolin.gui.admin_util_backup");
                Component b2Label = Component.translatable("welrolin.gui.admin_util_expire");
                Component b3Label = Component.translatable("welrolin.gui.admin_util_maint");

                int uGap = 4;
                // The width spans the row minus margins and two gaps between the three buttons:
                // 240 - 12 - 8 = 220 px.
                int uAvail = ahWidth - 12 - uGap * 2;
                int un1 = Math.max(54, font.width(b1Label) + 10);
                int un2 = Math.max(54, font.width(b2Label) + 10);
                int un3 = Math.max(54, font.width(b3Label) + 10);
                int uSum = un1 + un2 + un3;
                int uw1, uw2, uw3;
                // When all three fit, the spare width is split into thirds and the last button
                // takes the remainder, so the widths add up exactly. For example, 60 px each with
                // 40 px spare gives 73, 73 and 74.
                if (uSum <= uAvail) {
                    int uExtra = uAvail - uSum;
                    uw1 = un1 + uExtra / 3;
                    uw2 = un2 + uExtra / 3;
                    uw3 = uAvail - uw1 - uw2;
                } else {
                    // When they don't fit, the buttons are scaled by their share with a 36 px
                    // floor. If the floors push the total past the available width, all three fall
                    // back to equal thirds.
                    uw1 = Math.max(36, (uAvail * un1) / uSum);
                    uw2 = Math.max(36, (uAvail * un2) / uSum);
                    uw3 = Math.max(36, uAvail - uw1 - uw2);
                    if (uw1 + uw2 + uw3 > uAvail) {
                        uw1 = uAvail / 3;
                        uw2 = uAvail / 3;
                        uw3 = uAvail - uw1 - uw2;
                    }
                }

                int ux1 = ahX + 6;
                // Buttons are placed left to right with a gap of uGap between them.
                int ux2 = ux1 + uw1 + uGap;
                int ux3 = ux2 + uw2 + uGap;

                drawMinecraftButton(guiGraphics, ux1, btnY, uw1, 16, true);
                drawScrollingButtonString(guiGraphics, b1Label, ux1, btnY, uw1, btnY + 4, 0xFF55FF55);

                drawMinecraftButton(guiGraphics, ux2, btnY, uw2, 16, true);
                drawScrollingButtonString(guiGraphics, b2Label, ux2, btnY, uw2, btnY + 4, 0xFFFFAA00);

                drawMinecraftButton(guiGraphics, ux3, btnY, uw3, 16, true);
                drawScrollingButtonString(guiGraphics, b3Label, ux3, btnY, uw3, btnY + 4, 0xFFFF5555);
            }
        }
    }

}
