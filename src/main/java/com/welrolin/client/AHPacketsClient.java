/*
 * Wires the client end of the auction house network. registerClient installs one receiver per
 * server-to-client payload. Most receivers forward the payload's lists to the open
 * AuctionHouseScreen, found through openScreen. The warehouse update also rewrites the open
 * AuctionHouseMenu's client-side fields. The request methods go the other way: each one wraps its
 * arguments in the matching AHPackets payload and sends it to the server through the Platform
 * abstraction.
 */
package com.welrolin.client;

import com.welrolin.inventory.AuctionHouseMenu;
import com.welrolin.network.AHPackets;
import com.rpgwarehouse.storage.platform.Platform;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.world.item.ItemStack;

/**
 * Client side of AHPackets: the handlers for what the server sends, and one request method per
 * action the screen sends.
 */
public class AHPacketsClient {

    /**
     * Each synced list goes to the open AuctionHouseScreen; anything arriving while another
     * screen is open is dropped, and the screen asks again when it opens.
     */
    public static void registerClient() {
        // The payload's list is handed over as it arrived. Nothing is merged on this side.
        Platform.get().registerClientReceiver(AHPackets.SyncBrowsePayload.TYPE, payload -> {
            AuctionHouseScreen screen = openScreen();
            if (screen != null) screen.receiveBrowseListings(payload.listings());
        });

        // One payload carries all four My Listings collections, so the screen gets them together
        // in a single call.
        Platform.get().registerClientReceiver(AHPackets.SyncMyListingsPayload.TYPE, payload -> {
            AuctionHouseScreen screen = openScreen();
            if (screen != null) {
                screen.receiveMyListings(payload.listings(), payload.buyOrders(), payload.playerAuctions(), payload.playerBids());
            }
        });

        Platform.get().registerClientReceiver(AHPackets.SyncInboxPayload.TYPE, payload -> {
            AuctionHouseScreen screen = openScreen();
            if (screen != null) screen.receiveInboxMessages(payload.messages());
        });

        Platform.get().registerClientReceiver(AHPackets.SyncServerOrdersPayload.TYPE, payload -> {
            AuctionHouseScreen screen = openScreen();
            if (screen != null) screen.receiveServerOrders(payload.orders());
        });

        Platform.get().registerClientReceiver(AHPackets.SyncAuctionsPayload.TYPE, payload -> {
            AuctionHouseScreen screen = openScreen();
            if (screen != null) screen.receiveAuctions(payload.auctions());
        });

        // The menu and the screen are checked separately. The menu fields are updated whenever an
        // AuctionHouseMenu is the open container, even if the current screen is not an
        // AuctionHouseScreen. The categories only reach an open AuctionHouseScreen.
        Platform.get().registerClientReceiver(AHPackets.UpdateAHWarehousePayload.TYPE, payload -> {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player != null && mc.player.containerMenu instanceof AuctionHouseMenu menu) {
                menu.activeTab = payload.activeTab();
                menu.unlockedTabs = payload.unlockedTabs();
                // Missing names travel as "", which goes back to null so the screen shows its
                // numbered default.
                for (int i = 0; i < menu.tabNames.length; i++) {
                    // A payload shorter than the menu's 64 names leaves the rest null. For
                    // example, with three names sent, indices 3 to 63 fall back to the screen's
                    // numbered default.
                    String name = i < payload.tabNames().length ? payload.tabNames()[i] : null;
                    menu.tabNames[i] = name == null || name.isEmpty() ? null : name;
                }
                // The map is cleared first, so a lock the server no longer reports disappears.
                // Calling putAll alone would keep stale entries.
                menu.clientLockedSlots.clear();
                menu.clientLockedSlots.putAll(payload.lockedSlots());
                List<ItemStack> items = payload.items();
                // The container's own size bounds the loop, and missing items become EMPTY. For
                // example, 10 items sent into a 45-slot container fill slots 0 to 9 and clear
                // slots 10 to 44, so nothing from the previous tab lingers.
                for (int i = 0; i < menu.warehouseContainer.getContainerSize(); i++) {
                    menu.warehouseContainer.setItem(i, i < items.size() ? items.get(i) : ItemStack.EMPTY);
                }
            }
            AuctionHouseScreen screen = openScreen();
            if (screen != null) screen.updateCategories(payload.categories());
        });

        Platform.get().registerClientReceiver(AHPackets.ShowToastPayload.TYPE, payload -> {
            // A system toast has no icon, so the payload's icon is not shown.
            SystemToast.add(Minecraft.getInstance().getToastManager(), SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
                    payload.title(), payload.description());
        });
    }

    /**
     * Returns null for any other screen, or none at all, which is why every receiver checks for
     * null first.
     */
    private static AuctionHouseScreen openScreen() {
        return Minecraft.getInstance().screen instanceof AuctionHouseScreen screen ? screen : null;
    }

    // --- Requests (client to server), arguments in the payloads' field order ---

    public static void requestBrowse(String search, String category, String sortBy, boolean ascending) {
        // The screen's current search text, category and sort go to the server, which answers with
        // SyncBrowsePayload.
        Platform.get().sendToServer(new AHPackets.RequestBrowsePayload(search, category, sortBy, ascending));
    }

    public static void requestAuctions(String search, String category, String sortBy, boolean ascending) {
        // Same shape as requestBrowse, but the answer comes back as SyncAuctionsPayload.
        Platform.get().sendToServer(new AHPackets.RequestAuctionsPayload(search, category, sortBy, ascending));
    }

    public static void requestMyListings() {
        // The payload has no fields; the server works out the player from the connection.
        Platform.get().sendToServer(new AHPackets.RequestMyListingsPayload());
    }

    public static void requestInbox() {
        Platform.get().sendToServer(new AHPackets.RequestInboxPayload());
    }

    /**
     * The price is a long and is passed along untouched; no range check happens on this side.
     */
    public static void requestCreateListing(int tab, int slot, long price, String currency, int duration, boolean anonymous, boolean isFromInventory, boolean autoRefill) {
        Platform.get().sendToServer(new AHPackets.CreateListingPayload(tab, slot, price, currency, duration, anonymous, isFromInventory, autoRefill));
    }

    public static void requestCreateBuyOrder(String itemId, int quantity, long price, String currency) {
        // The item is sent as a string id, not an ItemStack.
        Platform.get().sendToServer(new AHPackets.CreateBuyOrderPayload(itemId, quantity, price, currency));
    }

    public static void requestFulfillBuyOrder(String orderId, boolean isServerOrder, int tab, int slot, boolean isFromInventory, int qty) {
        // qty is how much of the order this fulfilment covers. isServerOrder picks which kind of
        // order orderId refers to.
        Platform.get().sendToServer(new AHPackets.FulfillBuyOrderPayload(orderId, isServerOrder, tab, slot, isFromInventory, qty));
    }

    public static void requestCancelListing(String listingId) {
        Platform.get().sendToServer(new AHPackets.CancelListingPayload(listingId));
    }

    public static void requestCancelBuyOrder(String orderId) {
        Platform.get().sendToServer(new AHPackets.CancelBuyOrderPayload(orderId));
    }

    public static void requestClaimInbox(int messageId) {
        // Inbox messages are addressed by an int id, while listings, orders and auctions use
        // string ids.
        Platform.get().sendToServer(new AHPackets.ClaimInboxPayload(messageId));
    }

    public static void requestClaimAllInbox() {
        // Like the other no-field requests, the server decides the target from the sending player.
        Platform.get().sendToServer(new AHPackets.ClaimAllInboxPayload());
    }

    public static void requestClearClaimedInbox() {
        Platform.get().sendToServer(new AHPackets.ClearClaimedInboxPayload());
    }

    public static void requestRelistInbox(int messageId) {
        Platform.get().sendToServer(new AHPackets.RelistInboxPayload(messageId));
    }

    public static void requestCreateAuction(int tab, int slot, long startPrice, long buyoutPrice, String currency, int duration, boolean anonymous, boolean isFromInventory) {
        // buyoutPrice travels next to startPrice; any comparison between the two happens after
        // sending.
        Platform.get().sendToServer(new AHPackets.CreateAuctionPayload(tab, slot, startPrice, buyoutPrice, currency, duration, anonymous, isFromInventory));
    }

    public static void requestPlaceBid(String auctionId, long bidAmount) {
        // The bid amount is sent as typed; no minimum is applied in this method.
        Platform.get().sendToServer(new AHPackets.PlaceBidPayload(auctionId, bidAmount));
    }

    public static void requestBuyoutAuction(String auctionId) {
        Platform.get().sendToServer(new AHPackets.BuyoutAuctionPayload(auctionId));
    }

    public static void requestCancelAuction(String auctionId) {
        Platform.get().sendToServer(new AHPackets.CancelAuctionPayload(auctionId));
    }

    public static void requestAdminCreateServerOrder(String itemId, int quantity, long price, String currency, boolean isBuyOrder) {
        // isBuyOrder chooses between a server buy order and a server sell order in a single
        // payload type.
        Platform.get().sendToServer(new AHPackets.AdminCreateServerOrderPayload(itemId, quantity, price, currency, isBuyOrder));
    }

    /**
     * Also carries the screen's "ACTION|…" admin commands, which the server tells apart by that
     * prefix.
     */
    public static void requestAdminRemoveServerOrder(String orderId) {
        Platform.get().sendToServer(new AHPackets.AdminRemoveServerOrderPayload(orderId));
    }

    public static void requestAdminRequestServerOrders() {
        // The answer arrives as SyncServerOrdersPayload and goes to the screen's
        // receiveServerOrders.
        Platform.get().sendToServer(new AHPackets.AdminRequestServerOrdersPayload());
    }
}
