package com.welrolin.client;

import com.welrolin.db.AHDatabaseManager;
import com.welrolin.inventory.AuctionHouseMenu;
import com.rpgwarehouse.storage.client.ClientCurrencyCache;
import com.rpgwarehouse.storage.client.WarehouseTheme;
import com.rpgwarehouse.storage.config.ModConfig;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

import org.jetbrains.annotations.NotNull;

public class AuctionHouseScreen extends AbstractContainerScreen<AuctionHouseMenu> {
    // Tabs: 0 = Browse, 1 = Auctions, 2 = My Listings, 3 = Inbox, 4 = Server Orders / Admin
    private int currentTab = 0;
    private EditBox searchField;

    // 0 = no overlay open
    private int activeOverlay = 0;

    private EditBox priceInput;
    private EditBox buyoutInput;
    private int listingDurationHours = 24;

    // Buy Order setup inputs
    private EditBox buyOrderItemField;
    private EditBox buyOrderQtyField;
    private EditBox buyOrderPriceField;

    // Purchasing quantity input
    private EditBox purchaseQtyField;

    private List<AHDatabaseManager.Listing> browseListings = new ArrayList<>();
    private List<AHDatabaseManager.Listing> myListings = new ArrayList<>();
    private List<AHDatabaseManager.BuyOrder> myBuyOrders = new ArrayList<>();
    private List<AHDatabaseManager.InboxMessage> inboxMessages = new ArrayList<>();
    private List<String> serverOrders = new ArrayList<>();

    private List<String> adminAuditLogs = new ArrayList<>();

    private List<AHDatabaseManager.AuctionListing> activeAuctionsList = new ArrayList<>();
    private List<AHDatabaseManager.AuctionListing> myAuctions = new ArrayList<>();
    private List<AHDatabaseManager.AuctionListing> myBids = new ArrayList<>();

    private int adminSubTab = 0; // 0: None/Regular View, 1: Mod Items, 2: Categories, 3: Audit Log

    /**
     * Shared by server orders and every admin sub-tab; each view clamps against its own row count
     * when scrolling.
     */
    private int adminScrollIndex = 0;
    private int warehouseWidth;
    private int ahWidth = 240;

    // 2 = auction house only (warehouse labels hidden)
    private int warehouseResizeMode = 0;
    private int warehouseColOffset = 0;

    /**
     * Shared by Browse and Auctions, so switching between them keeps the same row offset.
     */
    private int browseScrollIndex = 0;
    private int myListingsScrollIndex = 0;
    private int inboxScrollIndex = 0;

    private void cycleListingDuration() {
        // Cycles 1 → 4 → 6 → 12 → 24 → 72 → 168 → 1. Any value outside this set restarts at 1.
        if (listingDurationHours == 1) listingDurationHours = 4;
        else if (listingDurationHours == 4) listingDurationHours = 6;
        else if (listingDurationHours == 6) listingDurationHours = 12;
        else if (listingDurationHours == 12) listingDurationHours = 24;
        else if (listingDurationHours == 24) listingDurationHours = 72;
        else if (listingDurationHours == 72) listingDurationHours = 168;
        else listingDurationHours = 1;
    }
    @Override
    public boolean keyPressed(KeyEvent event) {
        int keyCode = event.key();
        // While an overlay is open, no key reaches the default container handling. Escape closes
        // the overlay, not the screen.
        if (activeOverlay != 0) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                cancelOverlay();
                return true;
            }
            // The buyout field gets keys first when focused; otherwise the price field below would
            // take them.
            if (activeOverlay == 8 && ModConfig.get().allowAuctionBuyout && buyoutInput != null && buyoutInput.isFocused()) {
                if (buyoutInput.keyPressed(event)) return true;
            }
            if (activeOverlay == 1 || activeOverlay == 8 || activeOverlay == 10 || activeOverlay == 11) {
                if (priceInput.keyPressed(event)) return true;
            }
            // Overlay 12 also has buy-order fields, so its price field receives keys only while
            // focused.
            if (activeOverlay == 12 && priceInput.isFocused()) {
                if (priceInput.keyPressed(event)) return true;
            }
            if (activeOverlay == 3 || activeOverlay == 7) {
                if (purchaseQtyField.keyPressed(event)) return true;
            } else if (activeOverlay == 4 || activeOverlay == 12 || activeOverlay == 13 || activeOverlay == 14) {
                if (buyOrderItemField.keyPressed(event)) return true;
                if (buyOrderQtyField.keyPressed(event)) return true;
                if (buyOrderPriceField.keyPressed(event)) return true;
            }
            return false;
        }

        if (currentTab == 0 || currentTab == 1) {
            // While the search field is focused, Escape only unfocuses it. Unconsumed keys return
            // false instead of reaching super, so keys such as the inventory key do not close the
            // screen mid-typing.
            if (searchField.isFocused()) {
                if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                    searchField.setFocused(false);
                    return true;
                }
                // Every key the field consumes re-requests data with the current search text.
                if (searchField.keyPressed(event)) {
                    requestDataSync();
                    return true;
                }
                return false;
            }
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        int codePoint = event.codepoint();
        if (activeOverlay == 8 && ModConfig.get().allowAuctionBuyout && buyoutInput != null && buyoutInput.isFocused()) {
            // Numeric fields accept digits only; any other character is swallowed, not passed on.
            if (Character.isDigit(codePoint)) return buyoutInput.charTyped(event);
            return false;
        }
        if (activeOverlay == 1 || activeOverlay == 8 || activeOverlay == 10 || activeOverlay == 11) {
            if (Character.isDigit(codePoint)) return priceInput.charTyped(event);
            return false;
        }
        if (activeOverlay == 12 && priceInput.isFocused()) {
            if (Character.isDigit(codePoint)) return priceInput.charTyped(event);
            return false;
        }
        if (activeOverlay == 3 || activeOverlay == 7) {
            if (purchaseQtyField.isFocused() && Character.isDigit(codePoint)) {
                return purchaseQtyField.charTyped(event);
            }
            return false;
        }
        if (activeOverlay == 4 || activeOverlay == 12 || activeOverlay == 13 || activeOverlay == 14) {
            // The item field accepts any character; quantity and price take digits only.
            if (buyOrderItemField.isFocused()) return buyOrderItemField.charTyped(event);
            if (buyOrderQtyField.isFocused() && Character.isDigit(codePoint)) return buyOrderQtyField.charTyped(event);
            if (buyOrderPriceField.isFocused() && Character.isDigit(codePoint)) return buyOrderPriceField.charTyped(event);
            return false;
        }

        if ((currentTab == 0 || currentTab == 1) && searchField.isFocused()) {
            if (searchField.charTyped(event)) {
                requestDataSync();
                return true;
            }
        }
        return super.charTyped(event);
    }

    /**
     * Inside a 1 px border: a highlight on the top and left, a shadow on the bottom and right.
     */
    private void drawMinecraftPanel(GuiGraphicsExtractor graphics, int x, int y, int w, int h) {
        var t = WarehouseTheme.activeTheme;
        graphics.fill(x, y, x + w, y + h, t.panelBg);
        drawOutline(graphics, x, y, w, h, t.panelBorder);
        graphics.fill(x + 1, y + 1, x + w - 1, y + 2, t.panelHighlight);
        graphics.fill(x + 1, y + 1, x + 2, y + h - 1, t.panelHighlight);
        graphics.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, t.panelShadow);
        graphics.fill(x + w - 2, y + 1, x + w - 1, y + h - 1, t.panelShadow);
    }

    /**
     * Shading is the reverse of a panel, so the 18x18 slot looks inset.
     */
    private void drawMinecraftSlot(GuiGraphicsExtractor graphics, int x, int y) {
        var t = WarehouseTheme.activeTheme;
        graphics.fill(x, y, x + 18, y + 18, t.slotBg);
        graphics.fill(x, y, x + 18, y + 1, t.slotShadow);
        graphics.fill(x, y + 1, x + 1, y + 18, t.slotShadow);
        graphics.fill(x, y + 17, x + 18, y + 18, t.slotHighlight);
        graphics.fill(x + 17, y, x + 18, y + 18, t.slotHighlight);
    }

    private void drawMinecraftButton(GuiGraphicsExtractor graphics, int x, int y, int w, int h, boolean enabled) {
        var t = WarehouseTheme.activeTheme;
        graphics.fill(x, y, x + w, y + h, enabled ? t.buttonBg : t.buttonDisabledBg);
        drawOutline(graphics, x, y, w, h, t.panelBorder);

        if (enabled) {
            graphics.fill(x + 1, y + 1, x + w - 1, y + 2, t.panelHighlight);
            graphics.fill(x + 1, y + 1, x + 2, y + h - 1, t.panelHighlight);
            graphics.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, t.panelShadow);
            graphics.fill(x + w - 2, y + 1, x + w - 1, y + h - 1, t.panelShadow);
        } else {
            // A disabled button swaps highlight and shadow so it looks pressed in.
            graphics.fill(x + 1, y + 1, x + w - 1, y + 2, t.panelShadow);
            graphics.fill(x + 1, y + 1, x + 2, y + h - 1, t.panelShadow);
            graphics.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, t.panelHighlight);
            graphics.fill(x + w - 2, y + 1, x + w - 1, y + h - 1, t.panelHighlight);
        }
    }

    private void drawMinecraftTab(GuiGraphicsExtractor graphics, int x, int y, int w, int h, boolean active) {
        var t = WarehouseTheme.activeTheme;
        if (active) {
            graphics.fill(x, y, x + w, y + h, t.panelBg);
            drawOutline(graphics, x, y, w, h, t.panelBorder);
            graphics.fill(x + 1, y + 1, x + w - 1, y + 2, t.panelHighlight);
            graphics.fill(x + 1, y + 1, x + 2, y + h - 1, t.panelHighlight);
            graphics.fill(x + w - 2, y + 1, x + w - 1, y + h - 1, t.panelShadow);
            // Paints one pixel past the tab's bottom in the panel colour, covering the border
            // below, so the active tab joins the panel.
            graphics.fill(x + 1, y + h - 1, x + w - 1, y + h + 1, t.panelBg);
        } else {
            // Inactive tabs start 2 px lower and look sunken, using slot-style shading.
            graphics.fill(x, y + 2, x + w, y + h, t.buttonDisabledBg);
            drawOutline(graphics, x, y + 2, w, h - 2, t.panelBorder);
            graphics.fill(x + 1, y + 3, x + w - 1, y + 4, t.slotShadow);
            graphics.fill(x + 1, y + 3, x + 2, y + h - 1, t.slotShadow);
            graphics.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, t.panelHighlight);
            graphics.fill(x + w - 2, y + 3, x + w - 1, y + h - 1, t.panelHighlight);
        }
    }

    /**
     * The vertical edges skip the corner pixels already drawn by the horizontal edges.
     */
    private void drawOutline(GuiGraphicsExtractor graphics, int x, int y, int w, int h, int color) {
        graphics.fill(x, y, x + w, y + 1, color);
        graphics.fill(x, y + h - 1, x + w, y + h, color);
        graphics.fill(x, y + 1, x + 1, y + h - 1, color);
        graphics.fill(x + w - 1, y + 1, x + w, y + h - 1, color);
    }

    private void drawScrollingButtonString(GuiGraphicsExtractor guiGraphics, Component text, int btnX, int btnY, int btnW, int textY, int color) {
        drawScrollingButtonString(guiGraphics, text.getString(), btnX, btnY, btnW, textY, color);
    }

    private void drawScrollingButtonString(GuiGraphicsExtractor guiGraphics, String text, int btnX, int btnY, int btnW, int textY, int color) {
        int minX = btnX + 3;
        int maxX = btnX + btnW - 3;
        int availW = maxX - minX;
        int textW = this.font.width(text);

        // Boxes 4 px or narrower inside the 3 px margins are not scrolled; their text is centred
        // and may spill past the edges.
        if (textW <= availW || availW <= 4) {
            guiGraphics.centeredText(this.font, text, btnX + btnW / 2, textY, color);
            return;
        }

        int overflow = textW - availW;
        // Driven by the wall clock rather than per-button state, so every scrolling label on
        // screen moves in phase.
        double seconds = System.currentTimeMillis() / 1000.0;
        double period = Math.max(overflow * 0.5, 3.0);
        double cosine = Math.cos(2.0 * Math.PI * seconds / period);
        // The cosine sweeps -1..1, the sine of it eases the turnarounds, and the final /2+0.5 maps
        // the result to 0..1. So the offset swings smoothly between 0 and overflow, pausing at
        // each end. A 20 px overflow gives a 10 s period; anything under 6 px uses the 3 s
        // minimum.
        double wave = Math.sin((Math.PI / 2.0) * cosine) / 2.0 + 0.5;
        int offset = (int) Math.round(wave * overflow);

        // Clips to the inner area so the shifted text cannot draw over the border; textY + 11
        // leaves room for one line of the font.
        guiGraphics.enableScissor(minX, btnY + 1, maxX, textY + 11);
        guiGraphics.text(this.font, text, minX - offset, textY, color, true);
        guiGraphics.disableScissor();
    }

    /**
     * Each unit is truncated and only the two largest are shown. For example, 90 061 000 ms is "1d
     * 1h", with the minutes dropped. Zero or negative gives "Expired".
     */
    private String formatRemainingTime(long ms) {
        if (ms <= 0) return "Expired";
        long secs = ms / 1000;
        long mins = secs / 60;
        long hours = mins / 60;
        long days = hours / 24;

        if (days > 0) return days + "d " + (hours % 24) + "h";
        else if (hours > 0) return hours + "h " + (mins % 60) + "m";
        else if (mins > 0) return mins + "m";
        else return secs + "s";
    }

    private String formatOrderAge(long createdAtMs) {
        // A creation time in the future counts as zero elapsed.
        long elapsed = Math.max(0L, System.currentTimeMillis() - createdAtMs);
        return formatRemainingTime(elapsed) + " ago";
    }

    private String formatFinishDate(long expiresAtMs) {
        long remaining = expiresAtMs - System.currentTimeMillis();
        // Formatted in the JVM default time zone, with no year.
        String dateStr = new SimpleDateFormat("MM-dd HH:mm").format(new Date(expiresAtMs));
        if (remaining <= 0) {
            return dateStr + " (Ended)";
        }
        return dateStr + " (in " + formatRemainingTime(remaining) + ")";
    }

    protected void  extractLabels(@NotNull GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
        if (warehouseResizeMode != 2) {
            String whTitle = Component.translatable("welrolin.gui.warehouse_storage").getString();
            // Narrower title when not all warehouse columns fit
            int maxWhTitleW = getVisibleWarehouseCols() < menu.columns
                    ? Math.max(30, warehouseWidth - 52)
                    : Math.max(40, warehouseWidth - 28);
            guiGraphics.text(this.font, this.font.plainSubstrByWidth(whTitle, maxWhTitleW), 8, 6, WarehouseTheme.activeTheme.textColor, false);
            // Placed below the warehouse grid. For example, 6 rows puts it at y = 130.
            guiGraphics.text(this.font, Component.translatable("welrolin.gui.inventory"), 8, 18 + menu.rows * 18 + 4, WarehouseTheme.activeTheme.textColor, false);
        }

        String ahTitle = Component.translatable("welrolin.gui.title").getString();
        guiGraphics.text(this.font, this.font.plainSubstrByWidth(ahTitle, Math.max(40, ahWidth - 46)), warehouseWidth + 8, 6, WarehouseTheme.activeTheme.textColor, false);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // While an overlay is open, the lists behind it do not scroll.
        if (activeOverlay != 0) {
            return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
        }

        int visibleCols = getVisibleWarehouseCols();
        int totalCols = menu.columns;

        // Columns scroll only while some are hidden and the pointer is over the warehouse part.
        // The event is consumed even at either end, so it never falls through to the list
        // scrolling.
        if (visibleCols > 0 && visibleCols < totalCols &&
                mouseX >= this.leftPos && mouseX < this.leftPos + warehouseWidth &&
                mouseY >= this.topPos && mouseY <= this.topPos + this.imageHeight) {
            // Scrolling up shifts the visible columns left. Scrolling down stops once the last
            // column is visible, keeping offset + visible <= columns.
            if (verticalAmount > 0) {
                if (warehouseColOffset > 0) {
                    warehouseColOffset--;
                    applyWarehouseLayout();
                }
            } else if (verticalAmount < 0) {
                if (warehouseColOffset + visibleCols < totalCols) {
                    warehouseColOffset++;
                    applyWarehouseLayout();
                }
            }
            return true;
        }

        if (currentTab == 0 || currentTab == 1) {
            int totalItems = currentTab == 0 ? browseListings.size() : activeAuctionsList.size();
            int visibleRows = 4;
            int cols = getEffectiveAhCols();
            // Rounds the item count up to whole rows of cols. For example, 13 items in 3 columns
            // make 5 rows, and with 4 visible rows that gives a maxScroll of 1.
            int maxScroll = Math.max(0, (totalItems + cols - 1) / cols - visibleRows);
            if (verticalAmount > 0) {
                if (browseScrollIndex > 0) browseScrollIndex--;
            } else if (verticalAmount < 0) {
                if (browseScrollIndex < maxScroll) browseScrollIndex++;
            }
            return true;
        } else if (currentTab == 2) {
            // My Listings shows listings, buy orders, auctions and bids as one list, one entry per
            // row.
            int totalItems = myListings.size() + myBuyOrders.size() + myAuctions.size() + myBids.size();
            int visibleRows = 5;
            int maxScroll = Math.max(0, totalItems - visibleRows);
            if (verticalAmount > 0) {
                if (myListingsScrollIndex > 0) myListingsScrollIndex--;
            } else if (verticalAmount < 0) {
                if (myListingsScrollIndex < maxScroll) myListingsScrollIndex++;
            }
            return true;
        } else if (currentTab == 3) {
            int totalItems = inboxMessages.size();
            int visibleRows = 5;
            int maxScroll = Math.max(0, totalItems - visibleRows);
            if (verticalAmount > 0) {
                if (inboxScrollIndex > 0) inboxScrollIndex--;
            } else if (verticalAmount < 0) {
                if (inboxScrollIndex < maxScroll) inboxScrollIndex++;
            }
            return true;
        } else if (currentTab == 4) {
            int totalItems;
            int visibleRows = 5;
            if (isAdmin() && adminSubTab != 0) {
                if (adminSubTab == 1) {
                    totalItems = getAdminModEntries().size();
                    visibleRows = 5;
                } else if (adminSubTab == 2) {
                    totalItems = getAdminCategoriesList().size();
                    visibleRows = 6;
                } else {
                    totalItems = adminAuditLogs.size();
                    visibleRows = 7;
                }
            } else {
                totalItems = serverOrders.size();
                visibleRows = 5;
            }

            int maxScroll = Math.max(0, totalItems - visibleRows);
            if (verticalAmount > 0) {
                if (adminScrollIndex > 0) adminScrollIndex--;
            } else if (verticalAmount < 0) {
                if (adminScrollIndex < maxScroll) adminScrollIndex++;
            }
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    private void renderSideCurrencyTab(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
        int x = this.leftPos;
        int y = this.topPos;

        java.util.Map<String, ClientCurrencyCache.Entry> balances = ClientCurrencyCache.getBalances();
        if (balances.isEmpty()) return;

        int tabWidth = 75;
        int rowHeight = 26;
        // 4 px padding top and bottom plus 26 px per currency; 3 currencies give 86.
        int tabHeight = 8 + balances.size() * rowHeight;

        // Drawn to the left of leftPos, outside the main image.
        int tabX = x - tabWidth;
        int tabY = y + 16;

        drawMinecraftPanel(guiGraphics, tabX, tabY, tabWidth, tabHeight);
        // Fills the one-pixel seam at the main panel's left edge with a fixed colour, not a theme
        // colour.
        guiGraphics.fill(x - 1, tabY + 1, x, tabY + tabHeight - 1, 0xFFC6C6C6);

        int idx = 0;
        for (java.util.Map.Entry<String, ClientCurrencyCache.Entry> entry : balances.entrySet()) {
            String groupName = entry.getKey();
            ClientCurrencyCache.Entry bal = entry.getValue();

            // Skipped currencies still advance idx, so their rows stay blank and the rows keep the
            // height computed from balances.size().
            if (bal.iconItem == null || bal.iconItem.isEmpty()) {
                idx++;
                continue;
            }

            net.minecraft.world.item.Item item = net.minecraft.core.registries.BuiltInRegistries.ITEM.getValue(net.minecraft.resources.Identifier.parse(bal.iconItem));
            if (item == null || item == net.minecraft.world.item.Items.AIR) {
                idx++;
                continue;
            }
            net.minecraft.world.item.ItemStack iconStack = new net.minecraft.world.item.ItemStack(item);

            int iy = tabY + 4 + idx * rowHeight;
            guiGraphics.fakeItem(iconStack, tabX + 4, iy + 4);

            // §7 is the legacy gray formatting code and overrides the passed colour.
            guiGraphics.text(this.font, "§7" + groupName.toUpperCase(), tabX + 24, iy + 3, WarehouseTheme.activeTheme.textColor, false);
            String balText = formatBalance(bal.total());
            guiGraphics.text(this.font, balText, tabX + 24, iy + 13, WarehouseTheme.activeTheme.textColor, false);
            idx++;
        }
    }
    private String formatBalance(long amount) {
        // Uses one decimal, e.g. 1 234 567 gives "1.2M". Negative amounts fall through to plain
        // digits. String.format uses the default locale, so the decimal mark may be a comma.
        if (amount >= 1000000000L) {
            return String.format("%.1fB", amount / 1000000000.0);
        }
        if (amount >= 1000000L) {
            return String.format("%.1fM", amount / 1000000.0);
        }
        if (amount >= 1000L) {
            return String.format("%.1fk", amount / 1000.0);
        }
        return String.valueOf(amount);
    }

    private String formatFullBalance(long amount) {
        // Locale grouping, e.g. "1,234,567" in an English locale.
        return java.text.NumberFormat.getInstance().format(amount);
    }

}
