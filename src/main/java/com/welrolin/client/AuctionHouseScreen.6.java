package com.welrolin.client;

import com.welrolin.db.AHDatabaseManager;
import com.welrolin.inventory.AuctionHouseMenu;
import com.rpgwarehouse.storage.client.ClientAveragePriceCache;
import com.rpgwarehouse.storage.client.WarehouseTheme;
import com.rpgwarehouse.storage.config.ModConfig;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * A container screen for the auction house. This part draws the modal dialogs and the dropdown
 * lists over the main view.
 */
public class AuctionHouseScreen extends AbstractContainerScreen<AuctionHouseMenu> {

    private int currentTab = 0;
    private Button btnCategoryFilter;
    private final List<String> categories = new ArrayList<>();

    /**
     * Zero means no overlay. Values 1 to 14 each select one dialog drawn by renderOverlays.
     */
    private int activeOverlay = 0;

    private AHDatabaseManager.Listing selectedListing;
    private Slot selectedListingSlot;
    private EditBox priceInput;
    private EditBox buyoutInput;

    /**
     * The duration is shown on the listing dialogs and multiplied by the per-hour fee on the
     * confirm screens.
     */
    private int listingDurationHours = 24;
    private boolean listAnonymously = false;

    private EditBox buyOrderItemField;
    private EditBox buyOrderQtyField;
    private EditBox buyOrderPriceField;

    private EditBox purchaseQtyField;
    private AHDatabaseManager.AuctionListing selectedAuction;

    private boolean autoRefill = false;

    private String adminSelectedCategory = "Weapons";
    private String adminModOrderLabel = "";
    private boolean adminServerOrderBuyType = false;

    /**
     * This is the width of the warehouse area, used as the left bound when placing the category
     * list.
     */
    private int warehouseWidth;

    /**
     * This currency code is shown on the currency buttons and passed to the average-price lookup
     * and the confirm texts.
     */
    private String selectedCurrency = "c";
    private boolean currencyDropdownOpen = false;
    private boolean categoryDropdownOpen = false;

    /**
     * Draws the popup overlays (listing, purchase, bid, buy order and admin dialogs)
     * and the category and currency dropdowns on top of the auction screen.
     */
    private void renderOverlays(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        // This push must be matched by the pop at the end of the method. A return added in between
        // would leave the pose stack unbalanced.
        guiGraphics.pose().pushMatrix();
        guiGraphics.nextStratum(); // Draw the overlays above the screen's items

        // This origin centres a 200 × 100 panel. Taller panels (up to 138) keep the same top and
        // extend further down. Overlays 4, 11 and 12 compute their own origin because their width
        // differs.
        int x = leftPos + imageWidth / 2 - 100;
        int y = topPos + imageHeight / 2 - 50;

        // Zero means no dialog. Any other value dims the whole screen behind the panel.
        if (activeOverlay != 0) {
            guiGraphics.fill(0, 0, this.width, this.height, 0xD0000000);
        }

        if (activeOverlay == 1) {
            drawMinecraftPanel(guiGraphics, x, y, 200, 135);
            guiGraphics.centeredText(font, Component.translatable("welrolin.gui.list_item_market"), x + 100, y + 8, WarehouseTheme.activeTheme.textColor);

            // Overlays 1, 2, 4, 5, 8 and 9 dereference selectedListingSlot directly, so it must be
            // set before any of them is made active. Only overlays 6 and 7 tolerate it being null.
            ItemStack stack = selectedListingSlot.getItem();
            guiGraphics.fakeItem(stack, x + 15, y + 25);
            guiGraphics.itemDecorations(font, stack, x + 15, y + 25);
            guiGraphics.text(font, stack.getHoverName().getString(), x + 38, y + 29, WarehouseTheme.activeTheme.textColor, false);

            guiGraphics.text(font, Component.translatable("welrolin.gui.price_each"), x + 15, y + 50, WarehouseTheme.activeTheme.textColor, false);
            // priceInput is shared by overlays 1, 8, 10, 11 and 12 with different positions and
            // widths. It is therefore repositioned every frame just before it is drawn.
            priceInput.setX(x + 80); priceInput.setY(y + 48); priceInput.setWidth(50);
            priceInput.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);

            drawMinecraftButton(guiGraphics, x + 135, y + 48, 50, 12, true);
            guiGraphics.centeredText(font, selectedCurrency, x + 160, y + 50, 0xFFFFFF);

            String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
            double avgPrice = ClientAveragePriceCache.getAveragePrice(itemId, selectedCurrency);
            if (avgPrice > 0) {
                // The hinted range is 50% to 150% of the cached average, with the lower bound
                // never below 1. An average of 10.0 gives 5 to 15, and an average of 1.5 gives
                // floor(0.75) = 0, raised to 1, up to ceil(2.25) = 3.
                long minPrice = Math.max(1, (long) Math.floor(avgPrice * 0.50));
                long maxPrice = (long) Math.ceil(avgPrice * 1.50);
                String avgText = Component.translatable("welrolin.gui.avg_price_range",
                        avgPrice, minPrice, maxPrice).getString();
                guiGraphics.text(font, avgText, x + 15, y + 68, 0x664400, false);
            } else {
                guiGraphics.text(font, Component.translatable("welrolin.gui.avg_price_none"), x + 15, y + 68, WarehouseTheme.activeTheme.textInactiveColor, false);
            }

            drawMinecraftButton(guiGraphics, x + 15, y + 82, 80, 14, true);
            drawScrollingButtonString(guiGraphics, Component.translatable("welrolin.gui.hours", listingDurationHours), x + 15, y + 82, 80, y + 85, 0xFFFFFF);

            drawMinecraftButton(guiGraphics, x + 100, y + 82, 80, 14, true);
            drawScrollingButtonString(guiGraphics, Component.translatable(listAnonymously ? "welrolin.gui.anonymous" : "welrolin.gui.public"), x + 100, y + 82, 80, y + 85, 0xFFFFFF);

            drawMinecraftButton(guiGraphics, x + 15, y + 98, 165, 14, true);
            drawScrollingButtonString(guiGraphics, Component.translatable(autoRefill ? "welrolin.gui.auto_refill_on" : "welrolin.gui.auto_refill_off"), x + 15, y + 98, 165, y + 101, autoRefill ? 0xFF55FF55 : 0xFFFF5555);

            drawMinecraftButton(guiGraphics, x + 15, y + 116, 80, 12, true);
            drawScrollingButtonString(guiGraphics, Component.translatable("welrolin.gui.next"), x + 15, y + 116, 80, y + 118, 0xFFFFFF);

            drawMinecraftButton(guiGraphics, x + 100, y + 116, 80, 12, true);
            drawScrollingButtonString(guiGraphics, Component.translatable("welrolin.gui.cancel"), x + 100, y + 116, 80, y + 118, 0xFFFFFF);

        } else if (activeOverlay == 2) {
            drawMinecraftPanel(guiGraphics, x, y, 200, 100);
            guiGraphics.centeredText(font, Component.translatable("welrolin.gui.confirm_listing_title"), x + 100, y + 8, WarehouseTheme.activeTheme.textColor);

            ItemStack stack = selectedListingSlot.getItem();
            // Long.parseLong throws NumberFormatException on empty or non-numeric text, so this
            // dialog relies on priceInput holding a valid whole number whenever overlay 2 is
            // shown.
            long price = Long.parseLong(priceInput.getValue());
            // The fee is hours times the configured per-hour rate, rounded up to a whole amount.
            // For example, 24 h at 0.5 gives 12, and 24 h at 0.3 gives about 7.2, which becomes 8.
            long fee = (long) Math.ceil(listingDurationHours * com.rpgwarehouse.storage.config.ModConfig.get().listingFeePerHour);

            List<String> text = new java.util.ArrayList<>();
            text.add(Component.translatable("welrolin.gui.confirm_listing_question", stack.getHoverName(), stack.getCount()).getString());
            text.add(Component.translatable("welrolin.gui.confirm_listing_price", price, selectedCurrency).getString());
            text.add(Component.translatable("welrolin.gui.confirm_listing_duration", listingDurationHours).getString());
            text.add(Component.translatable("welrolin.gui.confirm_listing_fee", fee, selectedCurrency).getString());

            for (int i = 0; i < text.size(); i++) {
                // Four lines at 11 px spacing from y + 25 end near y + 58, clear of the buttons at
                // y + 78.
                guiGraphics.centeredText(font, text.get(i), x + 100, y + 25 + (i * 11), WarehouseTheme.activeTheme.textColor);
            }

            drawMinecraftButton(guiGraphics, x + 15, y + 78, 80, 14, true);
            drawScrollingButtonString(guiGraphics, Component.translatable("welrolin.gui.confirm"), x + 15, y + 78, 80, y + 81, 0xFF55FF55);

            drawMinecraftButton(guiGraphics, x + 105, y + 78, 80, 14, true);
            drawScrollingButtonString(guiGraphics, Component.translatable("welrolin.gui.cancel"), x + 105, y + 78, 80, y + 81, 0xFFFF5555);

        } else if (activeOverlay == 3) {
            drawMinecraftPanel(guiGraphics, x, y, 200, 100);
            guiGraphics.centeredText(font, Component.translatable("welrolin.gui.confirm_purchase_title"), x + 100, y + 8, WarehouseTheme.activeTheme.textColor);

            // Without a selected listing, only the frame and the buttons are drawn.
            if (selectedListing != null) {
                ItemStack stack = selectedListing.getItemStack();
                int qtyToBuy = 1;
                try { qtyToBuy = Integer.parseInt(purchaseQtyField.getValue()); } catch (NumberFormatException ignored) {}
                int maxAvailable = selectedListing.quantity - selectedListing.soldQuantity;
                // Server sell orders (server-owned, not buy orders) have no stock limit, so the
                // remaining-quantity cap is skipped for them and the "/ max" hint is not drawn.
                boolean isInfinite = selectedListing.isServerOrder && !selectedListing.isBuyOrder;
                // The clamp writes the capped value back into the field while rendering, so typed
                // text above the limit is replaced on the next frame. Values below 1 and
                // unparsable text fall back to 1 for display, but the field keeps what was typed.
                // If nothing remains, maxAvailable is 0, so the quantity and total shown are 0.
                if (!isInfinite && qtyToBuy > maxAvailable) { qtyToBuy = maxAvailable; purchaseQtyField.setValue(String.valueOf(maxAvailable)); }
                else if (qtyToBuy < 1) { qtyToBuy = 1; }
                // qtyToBuy is promoted to long before multiplying, so the product is not limited
                // to the int range. For example, 3 at 250 each gives 750.
                long total = qtyToBuy * selectedListing.priceEach;

                guiGraphics.centeredText(font, Component.translatable("welrolin.gui.confirm_purchase_item", stack.getHoverName()), x + 100, y + 22, WarehouseTheme.activeTheme.textColor);
                guiGraphics.centeredText(font, Component.translatable("welrolin.gui.confirm_purchase_price", selectedListing.priceEach, selectedListing.currencyGroup), x + 100, y + 33, WarehouseTheme.activeTheme.textColor);

                // The label is cut to 76 px so it ends before the quantity field at x + 95 (15 +
                // 76 = 91).
                String qtyBuyLabel = font.plainSubstrByWidth(Component.translatable("welrolin.gui.qty_to_buy").getString(), 76);
                if (selectedListing.isServerOrder && !selectedListing.isBuyOrder) {
                    // Infinite server sell order: wider field, no "/ max" shown
                    guiGraphics.text(font, qtyBuyLabel, x + 15, y + 48, WarehouseTheme.activeTheme.textColor, false);
                    purchaseQtyField.setX(x + 95); purchaseQtyField.setY(y + 46); purchaseQtyField.setWidth(65);
                    purchaseQtyField.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
                } else {
                    guiGraphics.text(font, qtyBuyLabel, x + 15, y + 48, WarehouseTheme.activeTheme.textColor, false);
                    purchaseQtyField.setX(x + 95); purchaseQtyField.setY(y + 46); purchaseQtyField.setWidth(40);
                    purchaseQtyField.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
                    guiGraphics.text(font, "/ " + maxAvailable, x + 140, y + 48, 0x606060, false);
                }

                guiGraphics.centeredText(font, Component.translatable("welrolin.gui.confirm_purchase_total", total, selectedListing.currencyGroup), x + 100, y + 64, WarehouseTheme.activeTheme.textColor);
            }

            drawMinecraftButton(guiGraphics, x + 15, y + 78, 80, 14, true);
            drawScrollingButtonString(guiGraphics, Component.translatable("welrolin.gui.buy_now"), x + 15, y + 78, 80, y + 81, 0xFF55FF55);

            drawMinecraftButton(guiGraphics, x + 105, y + 78, 80, 14, true);
            drawScrollingButtonString(guiGraphics, Component.translatable("welrolin.gui.cancel"), x + 105, y + 78, 80, y + 81, 0xFFFF5555);

        } else if (activeOverlay == 4) {
            int w_buy = 230;
            int h_buy = 100;
            int x_buy = leftPos + imageWidth / 2 - w_buy / 2;
            int y_buy = topPos + imageHeight / 2 - h_buy / 2;

            drawMinecraftPanel(guiGraphics, x_buy, y_buy, w_buy, h_buy);
            guiGraphics.centeredText(font, Component.translatable("welrolin.gui.place_buy_order_title"), x_buy + (w_buy / 2), y_buy + 8, WarehouseTheme.activeTheme.textColor);

            ItemStack stack = selectedListingSlot.getItem();
            guiGraphics.fakeItem(stack, x_buy + 15, y_buy + 22);
            guiGraphics.itemDecorations(font, stack, x_buy + 15, y_buy + 22);
            guiGraphics.text(font, stack.getHoverName().getString(), x_buy + 38, y_buy + 26, WarehouseTheme.activeTheme.textColor, false);

            guiGraphics.text(font, Component.translatable("welrolin.gui.qty"), x_buy + 15, y_buy + 45, WarehouseTheme.activeTheme.textColor, false);
            buyOrderQtyField.setX(x_buy + 40); buyOrderQtyField.setY(y_buy + 43); buyOrderQtyField.setWidth(30);
            buyOrderQtyField.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);

            guiGraphics.text(font, Component.translatable("welrolin.gui.price_each"), x_buy + 76, y_buy + 45, WarehouseTheme.activeTheme.textColor, false);
            buyOrderPriceField.setX(x_buy + 132); buyOrderPriceField.setY(y_buy + 43); buyOrderPriceField.setWidth(45);
            buyOrderPriceField.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);

            drawMinecraftButton(guiGraphics, x_buy + 182, y_buy + 43, 35, 12, true);
            guiGraphics.centeredText(font, selectedCurrency, x_buy + 200, y_buy + 45, 0xFFFFFF);

            drawMinecraftButton(guiGraphics, x_buy + 15, y_buy + 75, 95, 14, true);
            drawScrollingButtonString(guiGraphics, Component.translatable("welrolin.gui.next"), x_buy + 15, y_buy + 75, 95, y_buy + 78, 0xFFFFFF);

            drawMinecraftButton(guiGraphics, x_buy + 120, y_buy + 75, 95, 14, true);
            drawScrollingButtonString(guiGraphics, Component.translatable("welrolin.gui.cancel"), x_buy + 120, y_buy + 75, 95, y_buy + 78, 0xFFFFFF);

        } else if (activeOverlay == 5) {
            drawMinecraftPanel(guiGraphics, x, y, 200, 100);
            guiGraphics.centeredText(font, Component.translatable("welrolin.gui.confirm_buy_order_title"), x + 100, y + 8, WarehouseTheme.activeTheme.textColor);

            ItemStack stack = selectedListingSlot.getItem();
            // Both fields are parsed without a fallback, so overlay 5 relies on them holding valid
            // numbers. A bad value throws out of the render call.
            int qty = Integer.parseInt(buyOrderQtyField.getValue());
            long price = Long.parseLong(buyOrderPriceField.getValue());
            // Here qty is an int and price is a long, so the multiplication is done in long
            // arithmetic.
            long total = qty * price;

            List<String> text = new java.util.ArrayList<>();
            text.add(Component.translatable("welrolin.gui.confirm_buy_order_question", stack.getHoverName()).getString());
            text.add(Component.translatable("welrolin.gui.confirm_buy_order_details", qty, price, selectedCurrency).getString());
            text.add(Component.translatable("welrolin.gui.confirm_buy_order_total", total, selectedCurrency).getString());

            for (int i = 0; i < text.size(); i++) {
                guiGraphics.centeredText(font, text.get(i), x + 100, y + 28 + (i * 12), WarehouseTheme.activeTheme.textColor);
            }

            drawMinecraftButton(guiGraphics, x + 15, y + 78, 80, 14, true);
            drawScrollingButtonString(guiGraphics, Component.translatable("welrolin.gui.place_order"), x + 15, y + 78, 80, y + 81, 0xFF55FF55);

            drawMinecraftButton(guiGraphics, x + 105, y + 78, 80, 14, true);
            drawScrollingButtonString(guiGraphics, Component.translatable("welrolin.gui.cancel"), x + 105, y + 78, 80, y + 81, 0xFFFF5555);

        } else if (activeOverlay == 6) {
            // The gray frame is 2 px wider than the panel on every side, giving this chooser a
            // border that the other dialogs lack.
            guiGraphics.fill(x - 2, y - 2, x + 200 + 2, y + 120 + 2, 0xFF8B8B8B);
            drawMinecraftPanel(guiGraphics, x, y, 200, 120);

            guiGraphics.centeredText(font, Component.translatable("welrolin.gui.new_order_title"), x + 100, y + 8, WarehouseTheme.activeTheme.textColor);

            // This chooser may open with no slot selected. In that case, the item icon and name
            // are omitted.
            ItemStack stack = selectedListingSlot != null ? selectedListingSlot.getItem() : ItemStack.EMPTY;
            if (!stack.isEmpty()) {
                guiGraphics.fakeItem(stack, x + 92, y + 22);
                String itemName = stack.getHoverName().getString();
                String truncItemName = font.plainSubstrByWidth(itemName, 160);
                // The ellipsis is added only when the name was actually shortened to fit 160 px.
                if(truncItemName.length() < itemName.length()) truncItemName += "...";
                guiGraphics.centeredText(font, truncItemName, x + 100, y + 42, WarehouseTheme.activeTheme.textColor);
            }

            guiGraphics.centeredText(font, Component.translatable("welrolin.gui.choose_listing_type"), x + 100, y + 55, WarehouseTheme.activeTheme.textInactiveColor);

            drawMinecraftButton(guiGraphics, x + 10, y + 68, 85, 14, true);
            drawScrollingButtonString(guiGraphics, Component.translatable("welrolin.gui.sell_listing_btn"), x + 10, y + 68, 85, y + 71, 0xFFFF9900);

            drawMinecraftButton(guiGraphics, x + 105, y + 68, 85, 14, true);
            drawScrollingButtonString(guiGraphics, Component.translatable("welrolin.gui.buy_order_btn"), x + 105, y + 68, 85, y + 71, 0xFF55FF55);

            drawMinecraftButton(guiGraphics, x + 10, y + 86, 85, 14, true);
            drawScrollingButtonString(guiGraphics, Component.translatable("welrolin.gui.auction_btn"), x + 10, y + 86, 85, y + 89, 0xFFFFD700);

            drawMinecraftButton(guiGraphics, x + 105, y + 86, 85, 14, true);
            drawScrollingButtonString(guiGraphics, Component.translatable("welrolin.gui.cancel_btn"), x + 105, y + 86, 85, y + 89, 0xFFFF5555);

        } else if (activeOverlay == 7) {
            drawMinecraftPanel(guiGraphics, x, y, 200, 100);
            guiGraphics.centeredText(font, Component.translatable("welrolin.gui.fulfill_buy_order_title"), x + 100, y + 8, WarehouseTheme.activeTheme.textColor);

            if (selectedListing != null && selectedListingSlot != null) {
                ItemStack stack = selectedListingSlot.getItem();
                long price = selectedListing.priceEach;
                String currency = selectedListing.currencyGroup;

                // A server buy order has no remaining-quantity limit, so only the stack in the
                // selected slot caps the amount. For a player order the cap is also what is left,
                // e.g. a 64 stack against quantity 20 with 5 sold gives min(64, 15) = 15.
                int maxAvailable = selectedListing.isServerOrder ? stack.getCount() : Math.min(stack.getCount(), selectedListing.quantity - selectedListing.soldQuantity);

                int qtyToFulfill = 1;
                try { qtyToFulfill = Integer.parseInt(purchaseQtyField.getValue()); } catch (NumberFormatException ignored) {}

                // The same write-back clamp as the purchase dialog applies. Unparsable or sub-1
                // input is shown as 1, and an empty slot makes maxAvailable 0.
                if (qtyToFulfill > maxAvailable) { qtyToFulfill = maxAvailable; purchaseQtyField.setValue(String.valueOf(maxAvailable)); }
                else if (qtyToFulfill < 1) { qtyToFulfill = 1; }

                long totalEarnings = qtyToFulfill * price;

                // The label is cut to 76 px so it does not run under the field at x + 95.
                String qtySellLabel = font.plainSubstrByWidth(Component.translatable("welrolin.gui.qty_to_sell").getString(), 76);
                guiGraphics.text(font, qtySellLabel, x + 15, y + 42, WarehouseTheme.activeTheme.textColor, false);

                purchaseQtyField.setX(x + 95); purchaseQtyField.setY(y + 40); purchaseQtyField.setWidth(40);
                purchaseQtyField.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);

                guiGraphics.text(font, "/ " + maxAvailable, x + 140, y + 42, 0x606060, false);
                guiGraphics.centeredText(font, Component.translatable("welrolin.gui.fulfill_buy_order_earnings", totalEarnings, currency), x + 100, y + 60, WarehouseTheme.activeTheme.textColor);
            }

            drawMinecraftButton(guiGraphics, x + 15, y + 78, 80, 14, true);
            drawScrollingButtonString(guiGraphics, Component.translatable("welrolin.gui.fulfill"), x + 15, y + 78, 80, y + 81, 0xFF55FF55);

            drawMinecraftButton(guiGraphics, x + 105, y + 78, 80, 14, true);
            drawScrollingButtonString(guiGraphics, Component.translatable("welrolin.gui.cancel"), x + 105, y + 78, 80, y + 81, 0xFFFF5555);

        } else if (activeOverlay == 8) {
            drawMinecraftPanel(guiGraphics, x, y, 200, 138);
            guiGraphics.centeredText(font, Component.translatable("welrolin.gui.list_item_auction"), x + 100, y + 8, WarehouseTheme.activeTheme.textColor);

            ItemStack stack = selectedListingSlot.getItem();
            guiGraphics.fakeItem(stack, x + 15, y + 23);
            guiGraphics.itemDecorations(font, stack, x + 15, y + 23);
            guiGraphics.text(font, stack.getHoverName().getString(), x + 38, y + 27, WarehouseTheme.activeTheme.textColor, false);

            // Start Price row
            guiGraphics.text(font, Component.translatable("welrolin.gui.start_price"), x + 15, y + 45, WarehouseTheme.activeTheme.textColor, false);
            priceInput.setX(x + 80); priceInput.setY(y + 43); priceInput.setWidth(50);
            priceInput.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
            drawMinecraftButton(guiGraphics, x + 135, y + 43, 50, 12, true);
            guiGraphics.centeredText(font, selectedCurrency, x + 160, y + 45, 0xFFFFFF);

            // Buyout Price row is rowY=61
            if (com.rpgwarehouse.storage.config.ModConfig.get().allowAuctionBuyout && buyoutInput != null) {
                guiGraphics.text(font, Component.translatable("welrolin.gui.buyout_price"), x + 15, y + 61, WarehouseTheme.activeTheme.textColor, false);
                buyoutInput.setX(x + 80); buyoutInput.setY(y + 59); buyoutInput.setWidth(50);
                buyoutInput.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
                // The formatting code inside the string sets its colour, so the colour argument
                // does not decide how the hint looks.
                guiGraphics.text(font, "§7(Opt)", x + 135, y + 61, 0x888888, false);
            }

            // Avg market price is rowY=77
            String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
            double avgPrice = ClientAveragePriceCache.getAveragePrice(itemId, selectedCurrency);
            if (avgPrice > 0) {
                long minPrice = Math.max(1, (long) Math.floor(avgPrice * 0.50));
                long maxPrice = (long) Math.ceil(avgPrice * 1.50);
                String avgText = Component.translatable("welrolin.gui.avg_price_range",
                        avgPrice, minPrice, maxPrice).getString();
                guiGraphics.text(font, avgText, x + 15, y + 77, 0x664400, false);
            } else {
                guiGraphics.text(font, Component.translatable("welrolin.gui.avg_price_none"), x + 15, y + 77, WarehouseTheme.activeTheme.textInactiveColor, false);
            }

            // Bottom buttons rowY=92 and 114
            drawMinecraftButton(guiGraphics, x + 15, y + 92, 80, 14, true);
            drawScrollingButtonString(guiGraphics, Component.translatable("welrolin.gui.hours", listingDurationHours), x + 15, y + 92, 80, y + 95, 0xFFFFFF);
            drawMinecraftButton(guiGraphics, x + 100, y + 92, 80, 14, true);
            drawScrollingButtonString(guiGraphics, Component.translatable(listAnonymously ? "welrolin.gui.anonymous" : "welrolin.gui.public"), x + 100, y + 92, 80, y + 95, 0xFFFFFF);
            drawMinecraftButton(guiGraphics, x + 15, y + 114, 80, 12, true);
            drawScrollingButtonString(guiGraphics, Component.translatable("welrolin.gui.next"), x + 15, y + 114, 80, y + 116, 0xFFFFFF);
            drawMinecraftButton(guiGraphics, x + 100, y + 114, 80, 12, true);
            drawScrollingButtonString(guiGraphics, Component.translatable("welrolin.gui.cancel"), x + 100, y + 114, 80, y + 116, 0xFFFFFF);

        } else if (activeOverlay == 9) {
            drawMinecraftPanel(guiGraphics, x, y, 200, 110);
            guiGraphics.centeredText(font, Component.translatable("welrolin.gui.confirm_auction_title"), x + 100, y + 8, WarehouseTheme.activeTheme.textColor);

            ItemStack stack = selectedListingSlot.getItem();
            // The start price is parsed without a fallback, as in overlay 2. The buyout below is
            // optional and is guarded separately.
            long price = Long.parseLong(priceInput.getValue());
            long buyoutPrice = 0;
            // The same two conditions as the input row apply, so a value typed earlier is ignored
            // once buyouts are disabled.
            if (com.rpgwarehouse.storage.config.ModConfig.get().allowAuctionBuyout && buyoutInput != null
                    && !buyoutInput.getValue().trim().isEmpty()) {
                // A blank or unparsable buyout stays 0, and a negative one is clamped to 0. The
                // buyout line is then left out of the summary.
                try { buyoutPrice = Math.max(0, Long.parseLong(buyoutInput.getValue().trim())); } catch (NumberFormatException ignored) {}
            }
            long fee = (long) Math.ceil(listingDurationHours * com.rpgwarehouse.storage.config.ModConfig.get().listingFeePerHour);

            List<String> text = new java.util.ArrayList<>();
            text.add(Component.translatable("welrolin.gui.confirm_auction_question", stack.getHoverName(), stack.getCount()).getString());
            text.add(Component.translatable("welrolin.gui.confirm_auction_price", price, selectedCurrency).getString());
            // A buyout line is added only for a positive buyout. That shifts the duration and fee
            // lines down by one row.
            if (buyoutPrice > 0) {
                text.add(Component.translatable("welrolin.gui.confirm_auction_buyout", buyoutPrice, selectedCurrency).getString());
            }
            text.add(Component.translatable("welrolin.gui.confirm_listing_duration", listingDurationHours).getString());
            text.add(Component.translatable("welrolin.gui.confirm_listing_fee", fee, selectedCurrency).getString());

            for (int i = 0; i < text.size(); i++) {
                // Lines are spaced 11 px from y + 22, so five lines end near y + 66, above the
                // buttons at y + 86.
                guiGraphics.centeredText(font, text.get(i), x + 100, y + 22 + (i * 11), WarehouseTheme.activeTheme.textColor);
            }

            drawMinecraftButton(guiGraphics, x + 15, y + 86, 80, 14, true);
            drawScrollingButtonString(guiGraphics, Component.translatable("welrolin.gui.confirm"), x + 15, y + 86, 80, y + 89, 0xFF55FF55);

            drawMinecraftButton(guiGraphics, x + 105, y + 86, 80, 14, true);
            drawScrollingButtonString(guiGraphics, Component.translatable("welrolin.gui.cancel"), x + 105, y + 86, 80, y + 89, 0xFFFF5555);
        } else if (activeOverlay == 10) {
            drawMinecraftPanel(guiGraphics, x, y, 200, 100);
            guiGraphics.centeredText(font, Component.translatable("welrolin.gui.place_bid_title"), x + 100, y + 8, WarehouseTheme.activeTheme.textColor);

            if (selectedAuction != null) {
                ItemStack stack = selectedAuction.getItemStack();
                guiGraphics.fakeItem(stack, x + 15, y + 22);
                guiGraphics.itemDecorations(font, stack, x + 15, y + 22);
                guiGraphics.text(font, stack.getHoverName().getString(), x + 38, y + 26, WarehouseTheme.activeTheme.textColor, false);

                // With no bids yet, the start price is both the current value and the minimum bid.
                // Once a bid exists, the minimum is that bid plus the configured increment, e.g.
                // 100 + 5 = 105.
                long current = selectedAuction.currentBid > 0 ? selectedAuction.currentBid : selectedAuction.startPrice;
                long minBid = selectedAuction.currentBid > 0 ? current + com.rpgwarehouse.storage.config.ModConfig.get().minBidIncrement : selectedAuction.startPrice;
                guiGraphics.text(font, Component.translatable("welrolin.gui.place_bid_current", current, selectedAuction.currencyGroup), x + 15, y + 42, WarehouseTheme.activeTheme.textColor, false);
                guiGraphics.text(font, Component.translatable("welrolin.gui.place_bid_min", minBid, selectedAuction.currencyGroup), x + 15, y + 54, WarehouseTheme.activeTheme.textColor, false);

                guiGraphics.text(font, Component.translatable("welrolin.gui.your_bid"), x + 15, y + 68, WarehouseTheme.activeTheme.textColor, false);
                priceInput.setX(x + 75); priceInput.setY(y + 66); priceInput.setWidth(60);
                priceInput.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
                guiGraphics.text(font, selectedAuction.currencyGroup, x + 140, y + 68, WarehouseTheme.activeTheme.textColor, false);
            }

            drawMinecraftButton(guiGraphics, x + 15, y + 80, 80, 14, true);
            drawScrollingButtonString(guiGraphics, Component.translatable("welrolin.gui.bid"), x + 15, y + 80, 80, y + 83, 0xFF55FF55);

            drawMinecraftButton(guiGraphics, x + 105, y + 80, 80, 14, true);
            drawScrollingButtonString(guiGraphics, Component.translatable("welrolin.gui.cancel"), x + 105, y + 80, 80, y + 83, 0xFFFF5555);
        } else if (activeOverlay == 11) {
            int w_mod = 210;
            int h_mod = 112;
            int x_mod = leftPos + imageWidth / 2 - w_mod / 2;
            int y_mod = topPos + imageHeight / 2 - h_mod / 2;

            drawMinecraftPanel(guiGraphics, x_mod, y_mod, w_mod, h_mod);
            guiGraphics.centeredText(font, Component.translatable("welrolin.gui.admin_set_price_title"), x_mod + (w_mod / 2), y_mod + 8, 0xFFFFFF);

            // Order label line
            guiGraphics.text(font, font.plainSubstrByWidth(adminModOrderLabel, w_mod - 24), x_mod + 12, y_mod + 24, WarehouseTheme.activeTheme.textColor, false);

            // [ Price: [____________] [ Set Price ] ] row at +40
            guiGraphics.text(font, Component.translatable("welrolin.gui.price_each"), x_mod + 12, y_mod + 42, WarehouseTheme.activeTheme.textColor, false);
            priceInput.setX(x_mod + 72); priceInput.setY(y_mod + 40); priceInput.setWidth(66);
            priceInput.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
            drawMinecraftButton(guiGraphics, x_mod + 142, y_mod + 39, 56, 14, true);
            drawScrollingButtonString(guiGraphics, Component.translatable("welrolin.gui.admin_btn_set_price"), x_mod + 142, y_mod + 39, 56, y_mod + 42, 0xFFFFFF55);

            // [ Complete Order ] [ Force Cancel ] row at +62
            drawMinecraftButton(guiGraphics, x_mod + 12, y_mod + 62, 90, 14, true);
            drawScrollingButtonString(guiGraphics, Component.translatable("welrolin.gui.admin_btn_complete"), x_mod + 12, y_mod + 62, 90, y_mod + 65, 0xFF55FF55);

            drawMinecraftButton(guiGraphics, x_mod + 108, y_mod + 62, 90, 14, true);
            drawScrollingButtonString(guiGraphics, Component.translatable("welrolin.gui.admin_btn_force_cancel"), x_mod + 108, y_mod + 62, 90, y_mod + 65, 0xFFFF5555);

            // [ Cancel ] row at +86
            drawMinecraftButton(guiGraphics, x_mod + 65, y_mod + 86, 80, 14, true);
            drawScrollingButtonString(guiGraphics, Component.translatable("welrolin.gui.cancel"), x_mod + 65, y_mod + 86, 80, y_mod + 89, 0xFFFFFF);
        } else if (activeOverlay == 12) {
            int w_srv = 230;
            int h_srv = 110;
            int x_srv = leftPos + imageWidth / 2 - w_srv / 2;
            int y_srv = topPos + imageHeight / 2 - h_srv / 2;

            drawMinecraftPanel(guiGraphics, x_srv, y_srv, w_srv, h_srv);
            guiGraphics.centeredText(font, Component.translatable("welrolin.gui.admin_create_server_order_title"), x_srv + (w_srv / 2), y_srv + 8, 0xFFFFFF);

            // Row 1: [ Item ID: [__________________________] ]
            guiGraphics.text(font, Component.translatable("welrolin.gui.item_id"), x_srv + 10, y_srv + 26, WarehouseTheme.activeTheme.textColor, false);
            buyOrderItemField.setX(x_srv + 60); buyOrderItemField.setY(y_srv + 24); buyOrderItemField.setWidth(155);
            buyOrderItemField.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);

            // Row 2: [ Price: [___________] [ c v ] ]
            guiGraphics.text(font, Component.translatable("welrolin.gui.price_each"), x_srv + 10, y_srv + 46, WarehouseTheme.activeTheme.textColor, false);
            priceInput.setX(x_srv + 75); priceInput.setY(y_srv + 44); priceInput.setWidth(75);
            priceInput.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
            drawMinecraftButton(guiGraphics, x_srv + 155, y_srv + 44, 60, 12, true);
            // The " v" suffix marks the button as a dropdown. The list itself is drawn later, in
            // the currency block.
            guiGraphics.centeredText(font, selectedCurrency + " v", x_srv + 185, y_srv + 46, 0xFFFFFF);

            // Row 3: [ Type: [ Sell ] ]
            drawMinecraftButton(guiGraphics, x_srv + 10, y_srv + 64, 205, 14, true);
            net.minecraft.network.chat.Component typeLabel = Component.translatable(adminServerOrderBuyType ? "welrolin.gui.admin_order_type_buy" : "welrolin.gui.admin_order_type_sell");
            drawScrollingButtonString(guiGraphics, typeLabel, x_srv + 10, y_srv + 64, 205, y_srv + 67, adminServerOrderBuyType ? 0xFF55FFFF : 0xFF55FF55);

            // Row 4: [ Confirm ] [ Cancel ]
            drawMinecraftButton(guiGraphics, x_srv + 15, y_srv + 86, 95, 14, true);
            drawScrollingButtonString(guiGraphics, Component.translatable("welrolin.gui.confirm"), x_srv + 15, y_srv + 86, 95, y_srv + 89, 0xFF55FF55);

            drawMinecraftButton(guiGraphics, x_srv + 120, y_srv + 86, 95, 14, true);
            drawScrollingButtonString(guiGraphics, Component.translatable("welrolin.gui.cancel"), x_srv + 120, y_srv + 86, 95, y_srv + 89, 0xFFFF5555);

        } else if (activeOverlay == 13) {
            drawMinecraftPanel(guiGraphics, x, y, 200, 92);
            guiGraphics.centeredText(font, Component.translatable("welrolin.gui.admin_new_category_title"), x + 100, y + 8, 0xFFFFFF);

            guiGraphics.text(font, Component.translatable("welrolin.gui.admin_category_name"), x + 15, y + 28, WarehouseTheme.activeTheme.textColor, false);
            // buyOrderItemField is shared by overlays 12, 13 and 14 and is placed per frame. Any
            // text left in it is shown in whichever of these dialogs opens next, unless it is
            // cleared.
            buyOrderItemField.setX(x + 15); buyOrderItemField.setY(y + 42); buyOrderItemField.setWidth(170);
            buyOrderItemField.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);

            drawMinecraftButton(guiGraphics, x + 15, y + 66, 80, 14, true);
            drawScrollingButtonString(guiGraphics, Component.translatable("welrolin.gui.confirm"), x + 15, y + 66, 80, y + 69, 0xFF55FF55);

            drawMinecraftButton(guiGraphics, x + 105, y + 66, 80, 14, true);
            drawScrollingButtonString(guiGraphics, Component.translatable("welrolin.gui.cancel"), x + 105, y + 66, 80, y + 69, 0xFFFF5555);
        } else if (activeOverlay == 14) {
            drawMinecraftPanel(guiGraphics, x, y, 200, 96);
            guiGraphics.centeredText(font, Component.translatable("welrolin.gui.admin_assign_category_title", adminSelectedCategory), x + 100, y + 8, 0xFFFFFF);

            guiGraphics.text(font, Component.translatable("welrolin.gui.item_id"), x + 15, y + 28, WarehouseTheme.activeTheme.textColor, false);
            buyOrderItemField.setX(x + 15); buyOrderItemField.setY(y + 42); buyOrderItemField.setWidth(170);
            buyOrderItemField.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);

            drawMinecraftButton(guiGraphics, x + 15, y + 68, 80, 14, true);
            drawScrollingButtonString(guiGraphics, Component.translatable("welrolin.gui.confirm"), x + 15, y + 68, 80, y + 71, 0xFF55FF55);

            drawMinecraftButton(guiGraphics, x + 105, y + 68, 80, 14, true);
            drawScrollingButtonString(guiGraphics, Component.translatable("welrolin.gui.cancel"), x + 105, y + 68, 80, y + 71, 0xFFFF5555);
        }

        // --- Category dropdown (only while no overlay is open) ---
        if (categoryDropdownOpen && activeOverlay == 0 && (currentTab == 0 || currentTab == 1)) {
            int width = getCategoryDropdownWidth();
            // If the category button does not exist, a fixed offset from the warehouse area is
            // used instead.
            int dropdownX = btnCategoryFilter != null ? btnCategoryFilter.getX() : (leftPos + warehouseWidth + 112);
            // If the list would run past the screen's right edge (4 px margin), it is shifted
            // left. It is never moved left of the warehouse area plus 4 px. For example, a 90 px
            // list at leftPos + 350 with imageWidth 400 moves to leftPos + 306.
            if (dropdownX + width > leftPos + imageWidth - 4) {
                dropdownX = Math.max(leftPos + warehouseWidth + 4, leftPos + imageWidth - 4 - width);
            }
            int dropdownY = topPos + 30;
            int itemHeight = 12;
            // Each entry is 12 px, plus 2 px of padding above and below. Seven categories give 7 ×
            // 12 + 4 = 88 px.
            int height = categories.size() * itemHeight + 4;
            WarehouseTheme theme = WarehouseTheme.activeTheme;

            drawMinecraftPanel(guiGraphics, dropdownX, dropdownY, width, height);
            for (int i = 0; i < categories.size(); i++) {
                String cat = categories.get(i);
                int itemY = dropdownY + 2 + i * itemHeight;
                boolean hovered = mouseX >= dropdownX && mouseX <= dropdownX + width
                        && mouseY >= itemY && mouseY <= itemY + itemHeight;
                if (hovered) {
                    guiGraphics.fill(dropdownX + 2, itemY, dropdownX + width - 2, itemY + itemHeight, theme.panelShadow);
                }
                // Only these built-in names have translation keys, built from the lowercased name.
                // Categories added by admins are shown exactly as stored.
                Component displayName = (cat.equals("All") || cat.equals("Weapons") || cat.equals("Armor")
                        || cat.equals("Tools") || cat.equals("Resources") || cat.equals("Blocks")
                        || cat.equals("Uncategorized"))
                        ? Component.translatable("welrolin.category." + cat.toLowerCase())
                        : Component.literal(cat);
                int textColor = hovered ? theme.textActiveColor : theme.textColor;
                guiGraphics.text(font, displayName, dropdownX + 6, itemY + 2, textColor, false);
            }
        }

        // --- Currency dropdown (listing, auction, buy order or server order overlay) ---
        if (currencyDropdownOpen && (activeOverlay == 1 || activeOverlay == 4 || activeOverlay == 8 || activeOverlay == 12)) {
            int dropdownX, dropdownY;
            if (activeOverlay == 4) {
                int w_buy = 230;
                int h_buy = 100;
                int x_buy = leftPos + imageWidth / 2 - w_buy / 2;
                int y_buy = topPos + imageHeight / 2 - h_buy / 2;
                // This position puts the list directly under the currency button drawn in overlay
                // 4 (x_buy + 182, 12 px tall at y_buy + 43). If that button moves, this offset has
                // to move with it.
                dropdownX = x_buy + 157;
                dropdownY = y_buy + 55;
            } else if (activeOverlay == 12) {
                int w_srv = 230;
                int h_srv = 110;
                int x_srv = leftPos + imageWidth / 2 - w_srv / 2;
                int y_srv = topPos + imageHeight / 2 - h_srv / 2;
                dropdownX = x_srv + 155;
                // The list sits just below the overlay 12 currency button, which is 12 px tall at
                // y_srv + 44.
                dropdownY = y_srv + 56;
            } else {
                dropdownX = x + 135;
                // The overlay 8 currency button is at y + 43 rather than y + 48, so its list
                // starts 5 px higher. Both values are the button's top plus its 12 px height.
                dropdownY = (activeOverlay == 8) ? y + 55 : y + 60;
            }
            List<String> currencies = getCurrencyTypes();
            int itemHeight = 12;
            int height = currencies.size() * itemHeight + 4;
            int width = 60;

            drawMinecraftPanel(guiGraphics, dropdownX, dropdownY, width, height);
            for (int i = 0; i < currencies.size(); i++) {
                String curr = currencies.get(i);
                int itemY = dropdownY + 2 + i * itemHeight;
                boolean hovered = mouseX >= dropdownX && mouseX <= dropdownX + width && mouseY >= itemY && mouseY <= itemY + itemHeight;
                // Every row is filled, not just the hovered one, so the list covers whatever lies
                // behind it.
                guiGraphics.fill(dropdownX + 2, itemY, dropdownX + width - 2, itemY + itemHeight, hovered ? 0xFF5555FF : 0xFFC6C6C6);
                guiGraphics.text(font, curr, dropdownX + 6, itemY + 2, hovered ? 0xFFFFFF : 0x303030, false);
            }
        }

        // This pops the matrix pushed at the start. Every branch has to fall through to here.
        guiGraphics.pose().popMatrix();
    }

}
