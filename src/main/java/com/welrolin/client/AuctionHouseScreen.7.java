package com.welrolin.client;

import com.welrolin.db.AHDatabaseManager;
import com.welrolin.inventory.AuctionHouseMenu;
import com.rpgwarehouse.storage.client.ClientAveragePriceCache;
import com.rpgwarehouse.storage.client.ClientCurrencyCache;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

public class AuctionHouseScreen extends AbstractContainerScreen<AuctionHouseMenu> {

    // ── Fields ────────────────────────────────────────────────────────
    private int currentTab = 0;
    private int activeOverlay = 0;

    /**
     * All lists start empty, never null, so the isEmpty checks in the hover code are safe before
     * any data arrives.
     */
    private List<AHDatabaseManager.Listing>        browseListings    = new ArrayList<>();
    private List<AHDatabaseManager.Listing>        myListings        = new ArrayList<>();
    private List<AHDatabaseManager.BuyOrder>       myBuyOrders       = new ArrayList<>();
    private List<AHDatabaseManager.InboxMessage>   inboxMessages     = new ArrayList<>();
    /**
     * Server orders are kept as raw strings and parsed again on every hover.
     */
    private List<String>         serverOrders      = new ArrayList<>();
    private List<String>         adminAuditLogs    = new ArrayList<>();

    private List<AHDatabaseManager.AuctionListing> activeAuctionsList = new ArrayList<>();
    private List<AHDatabaseManager.AuctionListing> myAuctions         = new ArrayList<>();
    private List<AHDatabaseManager.AuctionListing> myBids             = new ArrayList<>();

    private int adminSubTab    = 0;
    private int adminScrollIndex = 0;
    private String adminSelectedCategory = "Weapons";

    private int warehouseWidth;
    private int ahWidth = 240;
    private int warehouseResizeMode = 0;
    private int preferredAhCols = 0; // 0 = auto

    // Scroll offsets (row-based)
    private int browseScrollIndex    = 0;
    private int myListingsScrollIndex = 0;
    private int inboxScrollIndex     = 0;

    // Parsed form of a server order entry
    private static class ServerOrderEntry {
        String id = "";
        String itemId = "minecraft:air";
        String type = "SELL";
        long price = 0L;
        String currency = "c";
        String admin = "";
        ItemStack stack = ItemStack.EMPTY;
    }

    @Override
    protected void extractTooltip(@NotNull GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
        // A nonzero activeOverlay means an overlay is open, and no tooltips are shown beneath it.
        if (activeOverlay != 0) return;

        int x = leftPos;
        int y = topPos;

        // ── Currency balance tabs (left side tabs) ───────────────────
        java.util.Map<String, ClientCurrencyCache.Entry> balances = ClientCurrencyCache.getBalances();
        // Currency tabs exist only when the cache holds balances, so an empty map skips this hit
        // area entirely.
        if (!balances.isEmpty()) {
            int tabW = 75;
            int tabH = 26;
            int tabX = x - tabW;
            int tabY = y + 16;
            int idx = 0;
            for (java.util.Map.Entry<String, ClientCurrencyCache.Entry> entry : balances.entrySet()) {
                String groupName = entry.getKey();
                ClientCurrencyCache.Entry bal = entry.getValue();
                // Tabs are 26 px tall, starting 20 px below the panel top and hanging 75 px to its
                // left. For example, idx 2 covers y+72 to y+98. The bounds are inclusive, so a
                // shared edge pixel goes to the earlier tab, because the loop returns on the first
                // match.
                int iy = tabY + 4 + idx * tabH;
                if (mouseX >= tabX && mouseX <= x && mouseY >= iy && mouseY <= iy + tabH) {
                    List<Component> tooltip = new ArrayList<>();
                    tooltip.add(Component.translatable("welrolin.gui.tooltip.currency_group", groupName.toUpperCase()));
                    tooltip.add(Component.translatable("welrolin.gui.tooltip.warehouse", formatFullBalance(bal.warehouse)));
                    tooltip.add(Component.translatable("welrolin.gui.tooltip.inventory", formatFullBalance(bal.inventory)));
                    tooltip.add(Component.translatable("welrolin.gui.tooltip.total", formatFullBalance(bal.total())));
                    guiGraphics.setComponentTooltipForNextFrame(this.font, tooltip, mouseX, mouseY);
                    return;
                }
                idx++;
            }
        }

        int ahX      = leftPos + warehouseWidth;
        int rowRight = ahX + ahWidth - 12;
        int startY   = topPos + 36;
        int cols     = getEffectiveAhCols();
        int CARD_GAP = 4;
        // Card width assumes cols is at least 1, or this divides by zero. For example, ahWidth 240
        // and cols 3 give (240 - 20 - 8) / 3 = 70, with the remainder of 2 px dropped.
        int cardCardW = (ahWidth - 20 - (cols - 1) * CARD_GAP) / cols;

        // ── Warehouse panel tooltips ──────────────────────────────────────
        if (warehouseResizeMode == 2) {
            if (mouseX >= x && mouseX < x + warehouseWidth && mouseY >= y && mouseY <= y + imageHeight) {
                guiGraphics.setComponentTooltipForNextFrame(this.font,
                        java.util.List.of(Component.translatable("welrolin.gui.tooltip.expand_warehouse")), mouseX, mouseY);
                return;
            }
        } else {
            // Minimize/restore button
            int resizeBtnX = x + warehouseWidth - 18;
            int resizeBtnY = y + 4;
            if (mouseX >= resizeBtnX && mouseX <= resizeBtnX + 12 && mouseY >= resizeBtnY && mouseY <= resizeBtnY + 11) {
                // Mode 0 with more than 5 columns offers the compact resize. Every other case
                // offers minimize.
                String tipKey = (warehouseResizeMode == 0 && menu.columns > 5)
                        ? "welrolin.gui.tooltip.resize_warehouse_compact"
                        : "welrolin.gui.tooltip.minimize_warehouse";
                guiGraphics.setComponentTooltipForNextFrame(this.font,
                        java.util.List.of(Component.translatable(tipKey)), mouseX, mouseY);
                return;
            }
            // Warehouse column scroll buttons (only when not all columns are visible)
            int whVisCols = getVisibleWarehouseCols();
            // Column scroll buttons sit in the 24 px left of the resize button and are hit-tested
            // only when some, but not all, warehouse columns are visible.
            if (whVisCols > 0 && whVisCols < menu.columns) {
                if (mouseX >= resizeBtnX - 24 && mouseX <= resizeBtnX - 1 && mouseY >= resizeBtnY && mouseY <= resizeBtnY + 11) {
                    guiGraphics.setComponentTooltipForNextFrame(this.font,
                            java.util.List.of(Component.translatable("welrolin.gui.tooltip.scroll_warehouse_cols")), mouseX, mouseY);
                    return;
                }
            }
        }

        // AH column-count +/- buttons tooltip (in the AH panel header)
        int colBtnX = ahX + ahWidth - 34, colBtnY = topPos + 4;
        if (mouseX >= colBtnX && mouseX <= colBtnX + 26 && mouseY >= colBtnY && mouseY <= colBtnY + 11) {
            String tipKey = (preferredAhCols == 0)
                    ? "welrolin.gui.tooltip.ah_cols_auto"
                    : "welrolin.gui.tooltip.ah_cols_custom";
            guiGraphics.setComponentTooltipForNextFrame(this.font,
                    java.util.List.of(Component.translatable(tipKey, cols)), mouseX, mouseY);
            return;
        }

        // Vanilla warehouse slot tooltips
        if (hoveredSlot != null && hoveredSlot.hasItem()) {
            ItemStack stack = hoveredSlot.getItem();
            List<Component> tooltip = new ArrayList<>(
                    getTooltipFromContainerItem(stack));

            // Lock markers apply only to warehouse slots, keyed as "activeTab:slotIndex". For
            // example, tab 1, slot 7 gives "1:7".
            if (hoveredSlot.index < menu.totalWarehouseSlots) {
                String key = menu.activeTab + ":" + hoveredSlot.index;
                if (menu.clientLockedSlots.containsKey(key)) {
                    String typ = menu.clientLockedSlots.get(key);
                    tooltip.add(Component.translatable("welrolin.gui.tooltip.listed_on_ah", typ));
                }
            }

            // Admin right-click hints
            if (currentTab == 4 && isAdmin()) {
                if (adminSubTab == 0) {
                    tooltip.add(Component.translatable("welrolin.gui.tooltip.admin_right_click_server_order"));
                } else if (adminSubTab == 2) {
                    tooltip.add(Component.translatable("welrolin.gui.tooltip.admin_right_click_assign_cat", adminSelectedCategory));
                }
            }

            ClientAveragePriceCache.appendAveragePriceTooltip(stack, tooltip);

            guiGraphics.setComponentTooltipForNextFrame(
                    this.font, tooltip, mouseX, mouseY);
            return;
        }

        // ── Custom card tooltips ─────────────────────────────────────

        // 1) AH Browse cards tooltip
        if (currentTab == 0 && !browseListings.isEmpty()) {
            int CARD_H = 36;
            int visRows  = 4;
            int visCards = visRows * cols;
            int total    = browseListings.size();
            
            for (int k = 0; k < visCards; k++) {
                // The scroll index counts rows, so the first visible card is browseScrollIndex *
                // cols. For example, with cols 3, scroll 2 and k 4, ci is 10, drawn at row 1,
                // column 1, 38 px below startY.
                int ci = browseScrollIndex * cols + k;
                if (ci >= total) break;
                int row  = k / cols, col = k % cols;
                int cx   = ahX + 6 + col * (cardCardW + CARD_GAP);
                int cy   = startY + row * (CARD_H + 2);

                if (mouseX >= cx && mouseX <= cx + cardCardW && mouseY >= cy && mouseY <= cy + CARD_H) {
                    AHDatabaseManager.Listing l = browseListings.get(ci);
                    ItemStack stack = l.getItemStack();
                    // An empty stack sets no tooltip and does not return, so hit-testing carries
                    // on to the later blocks.
                    if (!stack.isEmpty()) {
                        List<Component> tooltip = new ArrayList<>(getTooltipFromContainerItem(stack));
                        
                        tooltip.add(Component.translatable("welrolin.gui.tooltip.listing_id", l.id));
                        tooltip.add(Component.translatable("welrolin.gui.tooltip.price_each", l.priceEach, l.currencyGroup.toUpperCase()));
                        
                        // The role key is picked from two flags: server orders become server_buys
                        // or server_sells, and player entries become buyer or seller.
                        String rolekey = l.isServerOrder ? (l.isBuyOrder ? "server_buys" : "server_sells") : (l.isBuyOrder ? "buyer" : "seller");
                        Component roleComp = Component.translatable("welrolin.role." + rolekey);
                        Component nameComp = l.anonymous 
                                ? Component.translatable("welrolin.name.anonymous")
                                : (l.isServerOrder ? Component.translatable("welrolin.name.server") : Component.literal(l.sellerName));

                        tooltip.add(Component.translatable("welrolin.gui.tooltip.role_name", roleComp, nameComp));
                        
                        // Only admins see the stored seller name behind an anonymous listing, and
                        // only when it is non-empty.
                        if (isAdmin() && l.anonymous && l.sellerName != null && !l.sellerName.isEmpty()) {
                            tooltip.add(Component.translatable("welrolin.gui.tooltip.admin_real_seller", l.sellerName));
                        }

                        // A null time or a time of zero or less is treated as unset, and its line
                        // is left out.
                        if (l.startTime != null && l.startTime.getTime() > 0) {
                            tooltip.add(Component.translatable("welrolin.gui.tooltip.order_age", formatOrderAge(l.startTime.getTime())));
                        }
                        // Finish dates are shown only for player sell listings. Buy orders and
                        // server orders have none here.
                        if (!l.isServerOrder && !l.isBuyOrder && l.endTime != null && l.endTime.getTime() > 0) {
                            tooltip.add(Component.translatable("welrolin.gui.tooltip.finish_date", formatFinishDate(l.endTime.getTime())));
                        }

                        if (isAdmin()) {
                            tooltip.add(Component.translatable("welrolin.gui.tooltip.admin_right_click_mod"));
                        }

                        ClientAveragePriceCache.appendAveragePriceTooltip(stack, tooltip);
                        guiGraphics.setComponentTooltipForNextFrame(this.font, tooltip, mouseX, mouseY);
                        return;
                    }
                }
            }
        }

        // 2) AH Auctions cards tooltip
        if (currentTab == 1 && !activeAuctionsList.isEmpty()) {
            int CARD_H = 36;
            int visRows  = 4;
            int visCards = visRows * cols;
            int total    = activeAuctionsList.size();
            
            for (int k = 0; k < visCards; k++) {
                int ci = browseScrollIndex * cols + k;
                if (ci >= total) break;
                int row  = k / cols, col = k % cols;
                int cx   = ahX + 6 + col * (cardCardW + CARD_GAP);
                int cy   = startY + row * (CARD_H + 2);

                if (mouseX >= cx && mouseX <= cx + cardCardW && mouseY >= cy && mouseY <= cy + CARD_H) {
                    AHDatabaseManager.AuctionListing a = activeAuctionsList.get(ci);
                    ItemStack stack = a.getItemStack();
                    if (!stack.isEmpty()) {
                        List<Component> tooltip = new ArrayList<>(getTooltipFromContainerItem(stack));
                        
                        tooltip.add(Component.translatable("welrolin.gui.tooltip.auction_id", a.id));
                        // A currentBid of 0 is taken to mean no bids yet, so the start price is
                        // shown in its place.
                        long curP = a.currentBid > 0 ? a.currentBid : a.startPrice;
                        tooltip.add(Component.translatable("welrolin.gui.tooltip.current_bid", curP, a.currencyGroup.toUpperCase()));
                        
                        if (a.buyoutPrice > 0) {
                            tooltip.add(Component.translatable("welrolin.gui.tooltip.buyout_price", a.buyoutPrice, a.currencyGroup.toUpperCase()));
                        }
                        long rem = a.getSecondsRemaining();
                        // Time left is shown as whole hours and minutes, and leftover seconds are
                        // dropped. For example, 7384 s gives 2 h 3 min (7384 % 3600 = 184, and 184
                        // / 60 = 3). Zero or negative time shows the ended text instead.
                        String timeStr = rem <= 0 ? Component.translatable("welrolin.gui.ended").getString() : Component.translatable("welrolin.gui.time_left", (rem/3600), (rem%3600)/60).getString();
                        tooltip.add(Component.translatable("welrolin.gui.tooltip.time_remaining", timeStr));

                        Component sellerComp = a.anonymous ? Component.translatable("welrolin.name.anonymous") : Component.literal(a.sellerName);
                        tooltip.add(Component.translatable("welrolin.gui.tooltip.seller", sellerComp));
                        
                        if (isAdmin() && a.anonymous && a.sellerName != null && !a.sellerName.isEmpty()) {
                            tooltip.add(Component.translatable("welrolin.gui.tooltip.admin_real_seller", a.sellerName));
                        }

                        if (a.startTime != null && a.startTime.getTime() > 0) {
                            tooltip.add(Component.translatable("welrolin.gui.tooltip.order_age", formatOrderAge(a.startTime.getTime())));
                        }
                        if (a.endTime != null && a.endTime.getTime() > 0) {
                            tooltip.add(Component.translatable("welrolin.gui.tooltip.finish_date", formatFinishDate(a.endTime.getTime())));
                        }

                        if (isAdmin()) {
                            tooltip.add(Component.translatable("welrolin.gui.tooltip.admin_right_click_mod"));
                        }

                        ClientAveragePriceCache.appendAveragePriceTooltip(stack, tooltip);
                        guiGraphics.setComponentTooltipForNextFrame(this.font, tooltip, mouseX, mouseY);
                        return;
                    }
                }
            }
        }

        // 3) "Listings" Tab tooltip (listings, buy orders, auctions, bids)
        if (currentTab == 2 && mouseX >= ahX + 6 && mouseX <= rowRight) {
            int idx = 0;
            int visRowIdx = 0;
            
            // active listings
            for (AHDatabaseManager.Listing l : myListings) {
                // Skipped and overflow entries still bump idx, so later lists keep the right
                // global position. Rows are 30 px apart but only 28 px are hit-tested, so the 2 px
                // gap shows no tooltip.
                if (idx < myListingsScrollIndex || visRowIdx >= 5) { idx++; continue; }
                int iy = startY + visRowIdx * 30;
                if (mouseY >= iy && mouseY <= iy + 28) {
                    ItemStack stack = l.getItemStack();
                    List<Component> tooltip = new ArrayList<>(getTooltipFromContainerItem(stack));
                    
                    tooltip.add(Component.translatable("welrolin.gui.tooltip.listing_id", l.id));
                    tooltip.add(Component.translatable("welrolin.gui.tooltip.progress_sold", l.soldQuantity, l.quantity));
                    tooltip.add(Component.translatable("welrolin.gui.tooltip.earnings", (long)(l.soldQuantity * l.priceEach), l.currencyGroup.toUpperCase()));
                    
                    if (l.startTime != null && l.startTime.getTime() > 0) {
                        tooltip.add(Component.translatable("welrolin.gui.tooltip.order_age", formatOrderAge(l.startTime.getTime())));
                    }
                    if (l.endTime != null && l.endTime.getTime() > 0) {
                        tooltip.add(Component.translatable("welrolin.gui.tooltip.finish_date", formatFinishDate(l.endTime.getTime())));
                    }

                    ClientAveragePriceCache.appendAveragePriceTooltip(stack, tooltip);
                    guiGraphics.setComponentTooltipForNextFrame(this.font, tooltip, mouseX, mouseY);
                    return;
                }
                visRowIdx++;
                idx++;
            }

            // buy orders
            for (AHDatabaseManager.BuyOrder o : myBuyOrders) {
                if (idx < myListingsScrollIndex || visRowIdx >= 5) { idx++; continue; }
                int iy = startY + visRowIdx * 30;
                if (mouseY >= iy && mouseY <= iy + 28) {
                    // Buy orders hold only an item id, so the tooltip and average price use a
                    // default instance with none of the original stack's data.
                    Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(o.itemId));
                    ItemStack dummy = item.getDefaultInstance();
                    
                    List<Component> tooltip = new ArrayList<>();
                    tooltip.add(Component.translatable("welrolin.gui.tooltip.buy_order_id", o.id));
                    tooltip.add(dummy.getHoverName());
                    tooltip.add(Component.translatable("welrolin.gui.tooltip.progress_bought", o.filledQuantity, o.quantity));
                    tooltip.add(Component.translatable("welrolin.gui.tooltip.bid_price", o.priceEach, o.currencyGroup.toUpperCase()));
                    
                    if (o.createdAt != null && o.createdAt.getTime() > 0) {
                        tooltip.add(Component.translatable("welrolin.gui.tooltip.order_age", formatOrderAge(o.createdAt.getTime())));
                    }

                    ClientAveragePriceCache.appendAveragePriceTooltip(dummy, tooltip);
                    guiGraphics.setComponentTooltipForNextFrame(this.font, tooltip, mouseX, mouseY);
                    return;
                }
                visRowIdx++;
                idx++;
            }

            // active auctions list
            for (AHDatabaseManager.AuctionListing a : myAuctions) {
                if (idx < myListingsScrollIndex || visRowIdx >= 5) { idx++; continue; }
                int iy = startY + visRowIdx * 30;
                if (mouseY >= iy && mouseY <= iy + 28) {
                    ItemStack stack = a.getItemStack();
                    List<Component> tooltip = new ArrayList<>(getTooltipFromContainerItem(stack));
                    
                    tooltip.add(Component.translatable("welrolin.gui.tooltip.auction_id", a.id));
                    long curP = a.currentBid > 0 ? a.currentBid : a.startPrice;
                    tooltip.add(Component.translatable("welrolin.gui.tooltip.current_bid", curP, a.currencyGroup.toUpperCase()));
                    if (a.buyoutPrice > 0) {
                        tooltip.add(Component.translatable("welrolin.gui.tooltip.buyout_price", a.buyoutPrice, a.currencyGroup.toUpperCase()));
                    }
                    
                    long rem = a.getSecondsRemaining();
                    String timeStr = rem <= 0 ? Component.translatable("welrolin.gui.ended").getString() : Component.translatable("welrolin.gui.time_left", (rem/3600), (rem%3600)/60).getString();
                    tooltip.add(Component.translatable("welrolin.gui.tooltip.time_remaining", timeStr));
                    
                    if (a.startTime != null && a.startTime.getTime() > 0) {
                        tooltip.add(Component.translatable("welrolin.gui.tooltip.order_age", formatOrderAge(a.startTime.getTime())));
                    }
                    if (a.endTime != null && a.endTime.getTime() > 0) {
                        tooltip.add(Component.translatable("welrolin.gui.tooltip.finish_date", formatFinishDate(a.endTime.getTime())));
                    }

                    ClientAveragePriceCache.appendAveragePriceTooltip(stack, tooltip);
                    guiGraphics.setComponentTooltipForNextFrame(this.font, tooltip, mouseX, mouseY);
                    return;
                }
                visRowIdx++;
                idx++;
            }

            // bids list
            for (AHDatabaseManager.AuctionListing a : myBids) {
                if (idx < myListingsScrollIndex || visRowIdx >= 5) { idx++; continue; }
                int iy = startY + visRowIdx * 30;
                if (mouseY >= iy && mouseY <= iy + 28) {
                    ItemStack stack = a.getItemStack();
                    List<Component> tooltip = new ArrayList<>(getTooltipFromContainerItem(stack));
                    
                    tooltip.add(Component.translatable("welrolin.gui.tooltip.auction_id", a.id));
                    // The bids list shows currentBid as it is, with no fallback to the start
                    // price.
                    tooltip.add(Component.translatable("welrolin.gui.tooltip.current_bid", a.currentBid, a.currencyGroup.toUpperCase()));
                    if (a.buyoutPrice > 0) {
                        tooltip.add(Component.translatable("welrolin.gui.tooltip.buyout_price", a.buyoutPrice, a.currencyGroup.toUpperCase()));
                    }
                    
                    // The status is "highest" only when the stored top bidder equals the local
                    // player's UUID. A null bidder always counts as outbid.
                    boolean isHighest = a.currentBidderUuid != null && a.currentBidderUuid.equals(Minecraft.getInstance().player.getUUID());
                    tooltip.add(Component.translatable(isHighest ? "welrolin.gui.tooltip.status_highest" : "welrolin.gui.tooltip.status_outbid"));
                    
                    long rem = a.getSecondsRemaining();
                    String timeStr = rem <= 0 ? Component.translatable("welrolin.gui.ended").getString() : Component.translatable("welrolin.gui.time_left", (rem/3600), (rem%3600)/60).getString();
                    tooltip.add(Component.translatable("welrolin.gui.tooltip.time_remaining", timeStr));
                    
                    if (a.startTime != null && a.startTime.getTime() > 0) {
                        tooltip.add(Component.translatable("welrolin.gui.tooltip.order_age", formatOrderAge(a.startTime.getTime())));
                    }
                    if (a.endTime != null && a.endTime.getTime() > 0) {
                        tooltip.add(Component.translatable("welrolin.gui.tooltip.finish_date", formatFinishDate(a.endTime.getTime())));
                    }

                    ClientAveragePriceCache.appendAveragePriceTooltip(stack, tooltip);
                    guiGraphics.setComponentTooltipForNextFrame(this.font, tooltip, mouseX, mouseY);
                    return;
                }
                visRowIdx++;
                idx++;
            }
        }

        // 4) Inbox Claim tooltip
        if (currentTab == 3 && !inboxMessages.isEmpty() && mouseX >= ahX + 6 && mouseX <= rowRight) {
            int ROW_H = 30;
            int maxV = 5;
            for (int k = 0; k < maxV; k++) {
                int idx = inboxScrollIndex + k;
                if (idx >= inboxMessages.size()) break;
                int iy = startY + k * ROW_H;
                if (mouseY >= iy && mouseY <= iy + 28) {
                    AHDatabaseManager.InboxMessage m = inboxMessages.get(idx);
                    // An item attachment takes priority over a currency reward. A message with
                    // neither an item nor a positive amount gets no tooltip.
                    if (m.itemSnbt != null && !m.itemSnbt.isEmpty()) {
                        ItemStack stack = AHDatabaseManager.snbtToItem(m.itemSnbt);
                        List<Component> tooltip = new ArrayList<>(getTooltipFromContainerItem(stack));
                        
                        if (m.isClaimed) {
                            tooltip.add(Component.translatable("welrolin.gui.claimed"));
                        } else {
                            tooltip.add(Component.translatable("welrolin.gui.click_to_claim"));
                            // Relist details appear only on unclaimed item messages whose relist
                            // price is positive.
                            if (m.relistPrice > 0) {
                                tooltip.add(Component.translatable("welrolin.gui.tooltip.relist_info", m.relistPrice, m.relistCurrency.toUpperCase(), m.relistDuration));
                            }
                        }
                        ClientAveragePriceCache.appendAveragePriceTooltip(stack, tooltip);
                        guiGraphics.setComponentTooltipForNextFrame(this.font, tooltip, mouseX, mouseY);
                        return;
                    } else if (m.currencyAmount > 0) {
                        List<Component> tooltip = new ArrayList<>();
                        tooltip.add(Component.translatable("welrolin.gui.reward", m.currencyAmount, m.currencyGroup));
                        if (m.isClaimed) {
                            tooltip.add(Component.translatable("welrolin.gui.claimed"));
                        } else {
                            tooltip.add(Component.translatable("welrolin.gui.click_to_claim"));
                        }
                        guiGraphics.setComponentTooltipForNextFrame(this.font, tooltip, mouseX, mouseY);
                        return;
                    }
                }
            }
        }

        // 5) Server order rows tooltip
        if (currentTab == 4 && (!isAdmin() || adminSubTab == 0)) {
            if (!serverOrders.isEmpty() && mouseX >= ahX + 6 && mouseX <= rowRight) {
                int startYAdmin = topPos + 34;
                int maxVis = 5;
                for (int i = 0; i < maxVis; i++) {
                    int index = adminScrollIndex + i;
                    if (index >= serverOrders.size()) break;
                    // Server order rows start 2 px higher than the other tabs and use a 28 px
                    // pitch with a 26 px hit height. adminScrollIndex is shared with the log view.
                    int iy = startYAdmin + i * 28;
                    if (mouseY >= iy && mouseY <= iy + 26) {
                        String raw = serverOrders.get(index);
                        ServerOrderEntry so = parseServerOrder(raw);
                        // An entry whose parsed stack stays empty gets no tooltip.
                        if (!so.stack.isEmpty()) {
                            List<Component> tooltip = new ArrayList<>(getTooltipFromContainerItem(so.stack));
                            tooltip.add(Component.translatable("welrolin.gui.tooltip.listing_id", so.id));
                            tooltip.add(Component.translatable("welrolin.gui.tooltip.price_each", so.price, so.currency.toUpperCase()));
                            ClientAveragePriceCache.appendAveragePriceTooltip(so.stack, tooltip);
                            guiGraphics.setComponentTooltipForNextFrame(this.font, tooltip, mouseX, mouseY);
                            return;
                        }
                    }
                }
            }
        }

        // 5.1) Admin Logs tooltips
        if (currentTab == 4 && isAdmin() && adminSubTab == 3 && !adminAuditLogs.isEmpty() && mouseX >= ahX + 6 && mouseX <= rowRight) {
            int startYAdmin = topPos + 34;
            int maxVis = 7;
            for (int i = 0; i < maxVis; i++) {
                int index = adminScrollIndex + i;
                if (index >= adminAuditLogs.size()) break;
                int iy = startYAdmin + i * 20;
                if (mouseY >= iy && mouseY <= iy + 18) {
                    List<Component> tooltip = new ArrayList<>();
                    tooltip.add(Component.literal(adminAuditLogs.get(index)));
                    guiGraphics.setComponentTooltipForNextFrame(this.font, tooltip, mouseX, mouseY);
                    return;
                }
            }
        }

        // This is reached only when no custom area matched the cursor.
        super.extractTooltip(guiGraphics, mouseX, mouseY);
    }

}
