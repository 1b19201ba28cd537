/*
 * Defines the auction house's network traffic: request payloads sent by the client, sync payloads
 * sent back by the server, and the byte codecs for both. register() installs the server-to-client
 * types and one server handler per client request. Each handler checks the input, moves items and
 * currency through the warehouse API, and records the change through AHDatabaseManager. After most
 * successful changes, refreshAllOpenAHMenus pushes fresh data to every player whose open container
 * is an AuctionHouseMenu. That refresh reads the search and sort filters that browse requests
 * store on each menu, and every encode helper must write fields in exactly the order its decode
 * partner reads them.
 */
package com.welrolin.network;

import com.welrolin.db.AHDatabaseManager;
import com.welrolin.inventory.AuctionHouseMenu;
import com.rpgwarehouse.storage.RPGWarehouseMod;
import com.rpgwarehouse.storage.api.IWarehouseAPI;
import com.rpgwarehouse.storage.config.ModConfig;
import com.rpgwarehouse.storage.db.DatabaseManager;
import com.rpgwarehouse.storage.network.ModPackets;
import com.rpgwarehouse.storage.platform.Platform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public class AHPackets {

    /**
     * Installs every payload type this class uses, so it must run before any of them are sent or
     * received. The server-to-client types go first, so the send helpers below can deliver them.
     * Then comes one receiver per client request. A handler gets the decoded payload and the
     * sending ServerPlayer, and it reports failure to that player with the creeper priming sound.
     */
    public static void register() {
        // S2C
        Platform.get().registerS2CPayload(SyncBrowsePayload.TYPE, SyncBrowsePayload.CODEC);
        Platform.get().registerS2CPayload(SyncMyListingsPayload.TYPE, SyncMyListingsPayload.CODEC);
        Platform.get().registerS2CPayload(SyncInboxPayload.TYPE, SyncInboxPayload.CODEC);
        Platform.get().registerS2CPayload(SyncServerOrdersPayload.TYPE, SyncServerOrdersPayload.CODEC);
        Platform.get().registerS2CPayload(UpdateAHWarehousePayload.TYPE, UpdateAHWarehousePayload.CODEC);
        Platform.get().registerS2CPayload(ShowToastPayload.TYPE, ShowToastPayload.CODEC);
        Platform.get().registerS2CPayload(SyncAuctionsPayload.TYPE, SyncAuctionsPayload.CODEC);

        // C2S
        Platform.get().registerServerReceiver(FulfillBuyOrderPayload.TYPE, FulfillBuyOrderPayload.CODEC, (payload, player) -> {
            // Buy-order fulfilment, including taking the item from the inventory or a warehouse
            // slot and the quantity checks, is left entirely to AHDatabaseManager. This handler
            // only turns its boolean result into a broadcast refresh or a failure sound.
            if (AHDatabaseManager.fulfillBuyOrder(player, payload.orderId(), payload.isServerOrder(), payload.tab(), payload.slot(), payload.isFromInventory(), payload.qty())) {
                refreshAllOpenAHMenus();
            } else {
                // The creeper priming sound at full volume and pitch is the failure cue used
                // across these handlers. Some failures also send a translated chat message first,
                // and some send only the sound.
                AHDatabaseManager.playNotifySound(player, net.minecraft.sounds.SoundEvents.CREEPER_PRIMED, net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);
            }
        });

        // Creates a fixed-price listing from one warehouse slot, or from an inventory slot that is
        // first moved into the warehouse. Checks run in this order: database ready, non-negative
        // inputs, slot content and lock, listing cap, then fee balance. The fee is taken only
        // after every check has passed.
        Platform.get().registerServerReceiver(CreateListingPayload.TYPE, CreateListingPayload.CODEC, (payload, player) -> {
            // When the database is not ready the request is dropped with no message and no sound,
            // so the client gets no feedback.
            if (!AHDatabaseManager.isReady()) return;
            // The player's current scoreboard name is stored under their UUID before any
            // validation, so it is recorded even when the listing is later rejected.
            AHDatabaseManager.savePlayerName(player.getUUID(), player.getScoreboardName());
            IWarehouseAPI whApi = RPGWarehouseMod.getAPI();

            // Zero is accepted for both price and duration. A duration of zero makes the listing
            // fee zero.
            if (payload.price() < 0 || payload.duration() < 0) {
                AHDatabaseManager.playNotifySound(player, net.minecraft.sounds.SoundEvents.CREEPER_PRIMED, net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);
                return;
            }

            // For a warehouse listing, payload.slot is the warehouse slot index. For an inventory
            // listing, it is the inventory slot index, and targetSlot is replaced with the
            // warehouse slot the item is moved into.
            int targetSlot = payload.slot();
            if (payload.isFromInventory()) {
                // The scan covers columns times rows slots of the tab named in the payload and
                // stops at the first empty one. For example, with 9 columns and 6 rows, slots 0 to
                // 53 are checked in order.
                int totalWarehouseSlots = ModConfig.get().columns * ModConfig.get().rows;
                int firstEmpty = -1;
                for (int s = 0; s < totalWarehouseSlots; s++) {
                    if (whApi.getItemInSlot(player.getUUID(), payload.tab(), s).isEmpty()) {
                        firstEmpty = s;
                        break;
                    }
                }

                // Staying at -1 means every slot in the tab holds an item, so the inventory item
                // is not moved at all.
                if (firstEmpty == -1) {
                    player.sendSystemMessage(Component.translatable("welrolin.msg.warehouse_full"));
                    AHDatabaseManager.playNotifySound(player, net.minecraft.sounds.SoundEvents.CREEPER_PRIMED, net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);
                    return;
                }

                // The inventory slot is read only after a free warehouse slot is known. An empty
                // inventory slot therefore fails here without anything being touched.
                ItemStack invStack = player.getInventory().getItem(payload.slot());
                if (invStack.isEmpty()) {
                    player.sendSystemMessage(Component.translatable("welrolin.msg.inventory_empty"));
                    AHDatabaseManager.playNotifySound(player, net.minecraft.sounds.SoundEvents.CREEPER_PRIMED, net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);
                    return;
                }

                // Move to warehouse
                whApi.setItemInSlot(player.getUUID(), payload.tab(), firstEmpty, invStack.copy());
                // A copy is written into the warehouse and the inventory slot is then cleared, so
                // the two containers never share one stack object. This move happens before the
                // cap and fee checks below, so a rejection after this point leaves the item in the
                // warehouse slot, not in the inventory.
                player.getInventory().setItem(payload.slot(), ItemStack.EMPTY);
                targetSlot = firstEmpty;
            }

            // The slot is read again through the API for both paths. For an inventory listing this
            // returns the stack just written; for a warehouse listing it is the player's own slot.
            ItemStack stack = whApi.getItemInSlot(player.getUUID(), payload.tab(), targetSlot);
            // A locked slot already backs another listing or auction, so this check stops one
            // stack from being offered twice.
            if (stack.isEmpty() || whApi.isSlotLocked(player.getUUID(), payload.tab(), targetSlot)) {
                player.sendSystemMessage(Component.translatable("welrolin.msg.slot_empty_locked"));
                AHDatabaseManager.playNotifySound(player, net.minecraft.sounds.SoundEvents.CREEPER_PRIMED, net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);
                return;
            }

            // Fixed-price listings and auctions share one cap. With maxAuctionHouseListings at 10,
            // a player holding 6 listings and 4 auctions has 10 in total, so the request is
            // rejected because 10 >= 10.
            int activeListings = AHDatabaseManager.activeListingsCount(player.getUUID());
            int activeAuctions = AHDatabaseManager.activeAuctionsCount(player.getUUID());
            int maxAHListings = ModConfig.get().maxAuctionHouseListings;

            if (activeListings + activeAuctions >= maxAHListings) {
                player.sendSystemMessage(Component.translatable("welrolin.msg.listing_cap"));
                AHDatabaseManager.playNotifySound(player, net.minecraft.sounds.SoundEvents.CREEPER_PRIMED, net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);
                return;
            }

            // The fee is duration times the configured per-hour fee, rounded up to a whole
            // currency unit. For example, a per-hour fee of 2.5 and a duration of 3 give 7.5,
            // which is charged as 8.
            long listingFee = (long)Math.ceil(payload.duration() * ModConfig.get().listingFeePerHour);
            long balance = whApi.countCurrency(player.getUUID(), payload.currency());
            // The balance is checked in the payload's currency before spending, so the player gets
            // a message that names the required fee. A spend that still fails gets its own message
            // below.
            if (balance < listingFee) {
                player.sendSystemMessage(Component.translatable("welrolin.msg.insufficient_funds_fee", listingFee, payload.currency()));
                AHDatabaseManager.playNotifySound(player, net.minecraft.sounds.SoundEvents.CREEPER_PRIMED, net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);
                return;
            }

            if (!whApi.spendCurrency(player.getUUID(), payload.currency(), listingFee)) {
                player.sendSystemMessage(Component.translatable("welrolin.msg.spend_fee_fail"));
                AHDatabaseManager.playNotifySound(player, net.minecraft.sounds.SoundEvents.CREEPER_PRIMED, net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);
                return;
            }

            // The ID is generated before the slot is locked because the lock stores the ID. That
            // ties the warehouse slot to this listing record.
            String listingId = AHDatabaseManager.generateUniqueId("PS");
            whApi.lockSlot(player.getUUID(), payload.tab(), targetSlot, listingId);

            // The anonymous flag is honoured only when the server config allows anonymous
            // auctions. Otherwise the listing is public even if the client asked otherwise.
            boolean finalAnonymous = payload.anonymous() && ModConfig.get().allowAnonymousAuctions;
            // The whole stack in the slot is listed. Its current count becomes the quantity, and
            // the price is passed on unchanged.
            if (AHDatabaseManager.createListing(listingId, player.getUUID(), finalAnonymous, stack, stack.getCount(), payload.price(), payload.currency(), payload.duration(), payload.tab(), targetSlot, payload.autoRefill())) {
                player.sendSystemMessage(Component.translatable("welrolin.msg.list_success", stack.getHoverName(), payload.price(), payload.currency()));
                AHDatabaseManager.playNotifySound(player, net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK.value(), net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);
                // For an anonymous listing, the announcement shows this fixed English phrase
                // instead of the player's display name.
                Component senderComponent = finalAnonymous ? Component.literal("A seller") : player.getDisplayName();
                broadcastListingAnnouncement(player.level().getServer(), senderComponent, stack, payload.price(), payload.currency(), "sell");
                
                // Matching runs after the listing is stored and before the refresh, so the
                // refreshed views already include any trades the new listing triggered.
                com.welrolin.db.AHDatabaseManager.matchListing(listingId);
                refreshAllOpenAHMenus();
            } else {
                // DB failure, refund
                whApi.unlockSlot(player.getUUID(), payload.tab(), targetSlot);
                // This rollback undoes both earlier side effects: the slot is unlocked and the fee
                // is paid back. An item moved from the inventory stays in its warehouse slot.
                whApi.giveCurrency(player.getUUID(), payload.currency(), listingFee);
                player.sendSystemMessage(Component.translatable("welrolin.msg.db_error_listing"));
                AHDatabaseManager.playNotifySound(player, net.minecraft.sounds.SoundEvents.CREEPER_PRIMED, net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);
            }
        });

        // Creates a buy order whose full cost is taken from the buyer when the order is placed.
        // Failing to store the order refunds that cost.
        Platform.get().registerServerReceiver(CreateBuyOrderPayload.TYPE, CreateBuyOrderPayload.CODEC, (payload, player) -> {
            if (!AHDatabaseManager.isReady()) return;
            AHDatabaseManager.savePlayerName(player.getUUID(), player.getScoreboardName());

            int activeBuy = AHDatabaseManager.activeBuyOrdersCount(player.getUUID());
            // The limit of five active buy orders is written into the code here. It is not read
            // from ModConfig, unlike the listing cap.
            if (activeBuy >= 5) {
                player.sendSystemMessage(Component.translatable("welrolin.msg.buy_order_cap"));
                AHDatabaseManager.playNotifySound(player, net.minecraft.sounds.SoundEvents.CREEPER_PRIMED, net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);
                return;
            }

            // Zero-price orders are allowed, but the quantity must be at least one. These
            // rejections send no chat message, only the sound.
            if (payload.quantity() <= 0 || payload.price() < 0) {
                AHDatabaseManager.playNotifySound(player, net.minecraft.sounds.SoundEvents.CREEPER_PRIMED, net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);
                return;
            }

            long totalCost;
            try {
                // multiplyExact throws instead of silently wrapping when the product does not fit
                // in a long. For example, 64 items at 10 each cost 640, while a huge price times a
                // large quantity lands in the catch and is rejected before any currency moves.
                totalCost = Math.multiplyExact(payload.quantity(), payload.price());
            } catch (ArithmeticException e) {
                AHDatabaseManager.playNotifySound(player, net.minecraft.sounds.SoundEvents.CREEPER_PRIMED, net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);
                return;
            }
            // Unlike the listing handler, the warehouse API is fetched only after the cheap checks
            // have passed.
            IWarehouseAPI whApi = RPGWarehouseMod.getAPI();
            long balance = whApi.countCurrency(player.getUUID(), payload.currency());
            if (balance < totalCost) {
                player.sendSystemMessage(Component.translatable("welrolin.msg.insufficient_funds_buy", totalCost, payload.currency()));
                AHDatabaseManager.playNotifySound(player, net.minecraft.sounds.SoundEvents.CREEPER_PRIMED, net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);
                return;
            }

            // The whole cost is spent now and held while the order is open. The database layer is
            // then responsible for paying it out or giving it back.
            if (!whApi.spendCurrency(player.getUUID(), payload.currency(), totalCost)) {
                player.sendSystemMessage(Component.translatable("welrolin.msg.spend_buy_fail"));
                AHDatabaseManager.playNotifySound(player, net.minecraft.sounds.SoundEvents.CREEPER_PRIMED, net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);
                return;
            }

            String orderId = AHDatabaseManager.generateUniqueId("PO");
            // The order stores only the item ID string from the payload, so any item of that ID
            // can fill it.
            if (AHDatabaseManager.createBuyOrder(orderId, player.getUUID(), payload.itemId(), payload.quantity(), payload.price(), payload.currency())) {
                // A stack is built from the registry entry for the item ID only to get a display
                // name and an announcement icon. It is not stored anywhere.
                ItemStack dummy = new ItemStack(BuiltInRegistries.ITEM.getValue(net.minecraft.resources.Identifier.parse(payload.itemId())));
                player.sendSystemMessage(Component.translatable("welrolin.msg.buy_order_success", payload.quantity(), dummy.getHoverName(), payload.price(), payload.currency()));
                AHDatabaseManager.playNotifySound(player, net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK.value(), net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);
                // Buy orders have no anonymous option, so the announcement always shows the
                // player's display name and the price per item.
                broadcastListingAnnouncement(player.level().getServer(), player.getDisplayName(), dummy, payload.price(), payload.currency(), "buy");
                
                // Matching runs right after the order is stored and before the refresh, as with
                // new listings.
                com.welrolin.db.AHDatabaseManager.matchBuyOrder(orderId);
                refreshAllOpenAHMenus();
            } else {
                // Fail, refund
                whApi.giveCurrency(player.getUUID(), payload.currency(), totalCost);
                // The spent cost was handed back in the line above, so a database failure leaves
                // the player's balance unchanged.
                player.sendSystemMessage(Component.translatable("welrolin.msg.db_error_buy"));
                AHDatabaseManager.playNotifySound(player, net.minecraft.sounds.SoundEvents.CREEPER_PRIMED, net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);
            }
        });

        // The player's UUID is passed with the listing ID so the database call can decide whether
        // this player may cancel it. Any false result only plays the failure sound.
        Platform.get().registerServerReceiver(CancelListingPayload.TYPE, CancelListingPayload.CODEC, (payload, player) -> {
            if (AHDatabaseManager.cancelListing(payload.listingId(), player.getUUID())) {
                refreshAllOpenAHMenus();
            } else {
                AHDatabaseManager.playNotifySound(player, net.minecraft.sounds.SoundEvents.CREEPER_PRIMED, net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);
            }
        });

        // This works like listing cancellation, but the order ID comes first and the UUID second.
        Platform.get().registerServerReceiver(CancelBuyOrderPayload.TYPE, CancelBuyOrderPayload.CODEC, (payload, player) -> {
            if (AHDatabaseManager.cancelBuyOrder(payload.orderId(), player.getUUID())) {
                refreshAllOpenAHMenus();
            } else {
                AHDatabaseManager.playNotifySound(player, net.minecraft.sounds.SoundEvents.CREEPER_PRIMED, net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);
            }
        });

        // claimInboxMessage returns a status string, and only the exact value "SUCCESS" counts. On
        // success only this player's inbox is re-sent, not every open menu.
        Platform.get().registerServerReceiver(ClaimInboxPayload.TYPE, ClaimInboxPayload.CODEC, (payload, player) -> {
            String result = AHDatabaseManager.claimInboxMessage(payload.messageId(), player);
            if ("SUCCESS".equals(result)) {
                sendInbox(player);
            } else {
                AHDatabaseManager.playNotifySound(player, net.minecraft.sounds.SoundEvents.CREEPER_PRIMED, net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);
            }
        });

        // Every message is claimed one by one, skipping those already marked as claimed. The inbox
        // is re-sent if at least one claim succeeds, and the failure sound plays if none do,
        // including when the inbox is empty.
        Platform.get().registerServerReceiver(ClaimAllInboxPayload.TYPE, ClaimAllInboxPayload.CODEC, (payload, player) -> {
            java.util.List<AHDatabaseManager.InboxMessage> messages = AHDatabaseManager.getInboxMessages(player.getUUID());
            boolean anySuccess = false;
            for (AHDatabaseManager.InboxMessage msg : messages) {
                if (!msg.isClaimed) {
                    String result = AHDatabaseManager.claimInboxMessage(msg.id, player);
                    if ("SUCCESS".equals(result)) {
                        anySuccess = true;
                    }
                }
            }
            if (anySuccess) {
                sendInbox(player);
            } else {
                AHDatabaseManager.playNotifySound(player, net.minecraft.sounds.SoundEvents.CREEPER_PRIMED, net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);
            }
        });

        // The inbox is always re-sent, even when nothing was deleted. The chat message and click
        // sound appear only when the delete count is above zero.
        Platform.get().registerServerReceiver(ClearClaimedInboxPayload.TYPE, ClearClaimedInboxPayload.CODEC, (payload, player) -> {
            int deleted = AHDatabaseManager.clearClaimedInboxMessages(player.getUUID());
            if (deleted > 0) {
                player.sendSystemMessage(Component.translatable("welrolin.msg.cleared_claimed", deleted));
                AHDatabaseManager.playNotifySound(player, net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK.value(), net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);
            }
            sendInbox(player);
        });

        // Relists an inbox item through AHDatabaseManager, which returns a status string. Success
        // refreshes every open menu; failure re-sends only this player's inbox so the message list
        // is current again.
        Platform.get().registerServerReceiver(RelistInboxPayload.TYPE, RelistInboxPayload.CODEC, (payload, player) -> {
            AHDatabaseManager.savePlayerName(player.getUUID(), player.getScoreboardName());
            String result = AHDatabaseManager.relistFromInbox(payload.messageId(), player);
            if ("SUCCESS".equals(result)) {
                player.sendSystemMessage(Component.translatable("welrolin.msg.relist_success"));
                AHDatabaseManager.playNotifySound(player, net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK.value(), net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);
                refreshAllOpenAHMenus();
            } else {
                // Three failure codes get a translated explanation. Any other non-success result
                // gets only the sound.
                if ("WAREHOUSE_FULL".equals(result)) {
                    player.sendSystemMessage(Component.translatable("welrolin.msg.warehouse_full"));
                } else if ("LISTING_CAP".equals(result)) {
                    player.sendSystemMessage(Component.translatable("welrolin.msg.listing_cap"));
                } else if ("INSUFFICIENT_FUNDS".equals(result)) {
                    player.sendSystemMessage(Component.translatable("welrolin.msg.relist_no_funds"));
                }
                AHDatabaseManager.playNotifySound(player, net.minecraft.sounds.SoundEvents.CREEPER_PRIMED, net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);
                sendInbox(player);
            }
        });

        // Auction Handlers
        Platform.get().registerServerReceiver(CreateAuctionPayload.TYPE, CreateAuctionPayload.CODEC, (payload, player) -> {
            // Auction creation runs the same checks, inventory move, fee charge and slot lock as
            // fixed-price listing creation. The differences are a start price and buyout price
            // instead of one price, and no matching step afterwards.
            if (!AHDatabaseManager.isReady()) return;
            AHDatabaseManager.savePlayerName(player.getUUID(), player.getScoreboardName());
            IWarehouseAPI whApi = RPGWarehouseMod.getAPI();

            // Zero is accepted for the start price, the buyout price and the duration.
            if (payload.startPrice() < 0 || payload.buyoutPrice() < 0 || payload.duration() < 0) {
                AHDatabaseManager.playNotifySound(player, net.minecraft.sounds.SoundEvents.CREEPER_PRIMED, net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);
                return;
            }

            // This is the same slot choice as for listings: payload.slot is a warehouse slot
            // unless isFromInventory is set, in which case it is an inventory slot and the item
            // moves to the first empty warehouse slot.
            int targetSlot = payload.slot();
            if (payload.isFromInventory()) {
                int totalWarehouseSlots = ModConfig.get().columns * ModConfig.get().rows;
                int firstEmpty = -1;
                for (int s = 0; s < totalWarehouseSlots; s++) {
                    if (whApi.getItemInSlot(player.getUUID(), payload.tab(), s).isEmpty()) {
                        firstEmpty = s;
                        break;
                    }
                }

                if (firstEmpty == -1) {
                    player.sendSystemMessage(Component.translatable("welrolin.msg.warehouse_full"));
                    AHDatabaseManager.playNotifySound(player, net.minecraft.sounds.SoundEvents.CREEPER_PRIMED, net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);
                    return;
                }

                ItemStack invStack = player.getInventory().getItem(payload.slot());
                if (invStack.isEmpty()) {
                    player.sendSystemMessage(Component.translatable("welrolin.msg.inventory_empty"));
                    AHDatabaseManager.playNotifySound(player, net.minecraft.sounds.SoundEvents.CREEPER_PRIMED, net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);
                    return;
                }

                // Move to warehouse
                whApi.setItemInSlot(player.getUUID(), payload.tab(), firstEmpty, invStack.copy());
                player.getInventory().setItem(payload.slot(), ItemStack.EMPTY);
                targetSlot = firstEmpty;
            }

            ItemStack stack = whApi.getItemInSlot(player.getUUID(), payload.tab(), targetSlot);
            if (stack.isEmpty() || whApi.isSlotLocked(player.getUUID(), payload.tab(), targetSlot)) {
                player.sendSystemMessage(Component.translatable("welrolin.msg.slot_empty_locked"));
                AHDatabaseManager.playNotifySound(player, net.minecraft.sounds.SoundEvents.CREEPER_PRIMED, net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);
                return;
            }

            // The same shared cap as for listings applies, so an auction counts against the limit
            // exactly like a fixed-price listing.
            int activeListings = AHDatabaseManager.activeListingsCount(player.getUUID());
            int activeAuctions = AHDatabaseManager.activeAuctionsCount(player.getUUID());
            int maxAHListings = ModConfig.get().maxAuctionHouseListings;

            if (activeListings + activeAuctions >= maxAHListings) {
                player.sendSystemMessage(Component.translatable("welrolin.msg.listing_cap"));
                AHDatabaseManager.playNotifySound(player, net.minecraft.sounds.SoundEvents.CREEPER_PRIMED, net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);
                return;
            }

            long listingFee = (long)Math.ceil(payload.duration() * ModConfig.get().listingFeePerHour);
            long balance = whApi.countCurrency(player.getUUID(), payload.currency());
            if (balance < listingFee) {
                player.sendSystemMessage(Component.translatable("welrolin.msg.insufficient_funds_fee", listingFee, payload.currency()));
                AHDatabaseManager.playNotifySound(player, net.minecraft.sounds.SoundEvents.CREEPER_PRIMED, net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);
                return;
            }

            if (!whApi.spendCurrency(player.getUUID(), payload.currency(), listingFee)) {
                player.sendSystemMessage(Component.translatable("welrolin.msg.spend_fee_fail"));
                AHDatabaseManager.playNotifySound(player, net.minecraft.sounds.SoundEvents.CREEPER_PRIMED, net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);
                return;
            }

            // Auction IDs take the "PA" prefix where listings take "PS", and the slot lock stores
            // this ID.
            String auctionId = AHDatabaseManager.generateUniqueId("PA");
            whApi.lockSlot(player.getUUID(), payload.tab(), targetSlot, auctionId);

            boolean finalAnonymous = payload.anonymous() && ModConfig.get().allowAnonymousAuctions;
            // The whole stack is auctioned with both prices. No match call follows, because bids
            // arrive later through PlaceBidPayload.
            if (AHDatabaseManager.createAuction(auctionId, player.getUUID(), finalAnonymous, stack, stack.getCount(), payload.startPrice(), payload.buyoutPrice(), payload.currency(), payload.duration(), payload.tab(), targetSlot)) {
                player.sendSystemMessage(Component.translatable("welrolin.msg.auction_started", stack.getHoverName(), payload.startPrice(), payload.currency()));
                AHDatabaseManager.playNotifySound(player, net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK.value(), net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);
                Component senderComponent = finalAnonymous ? Component.literal("A seller") : player.getDisplayName();
                // The announcement quotes the start price. The buyout price is not shown.
                broadcastListingAnnouncement(player.level().getServer(), senderComponent, stack, payload.startPrice(), payload.currency(), "auction");
                refreshAllOpenAHMenus();
            } else {
                // DB failure, refund
                whApi.unlockSlot(player.getUUID(), payload.tab(), targetSlot);
                whApi.giveCurrency(player.getUUID(), payload.currency(), listingFee);
                player.sendSystemMessage(Component.translatable("welrolin.msg.db_error_auction"));
                AHDatabaseManager.playNotifySound(player, net.minecraft.sounds.SoundEvents.CREEPER_PRIMED, net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);
            }
        });

        // Three result strings count as success. Plain "SUCCESS" refreshes menus without a chat
        // message, "SUCCESS_EXTENDED" reports the configured anti-snipe extension in seconds, and
        // "BUYOUT_SUCCESS" means the bid reached the buyout.
        Platform.get().registerServerReceiver(PlaceBidPayload.TYPE, PlaceBidPayload.CODEC, (payload, player) -> {
            AHDatabaseManager.savePlayerName(player.getUUID(), player.getScoreboardName());
            String bidResult = AHDatabaseManager.placeBid(player, payload.auctionId(), payload.bidAmount());
            if ("SUCCESS".equals(bidResult) || "SUCCESS_EXTENDED".equals(bidResult) || "BUYOUT_SUCCESS".equals(bidResult)) {
                if ("SUCCESS_EXTENDED".equals(bidResult)) {
                    player.sendSystemMessage(Component.translatable("welrolin.msg.bid_extended", ModConfig.get().antiSnipeExtendSeconds));
                } else if ("BUYOUT_SUCCESS".equals(bidResult)) {
                    player.sendSystemMessage(Component.translatable("welrolin.msg.buyout_success", payload.auctionId()));
                }
                refreshAllOpenAHMenus();
            } else {
                AHDatabaseManager.playNotifySound(player, net.minecraft.sounds.SoundEvents.CREEPER_PRIMED, net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);
            }
        });

        // Only "BUYOUT_SUCCESS" counts as success here. Two known failure codes get chat
        // explanations, and every other result gets only the sound.
        Platform.get().registerServerReceiver(BuyoutAuctionPayload.TYPE, BuyoutAuctionPayload.CODEC, (payload, player) -> {
            AHDatabaseManager.savePlayerName(player.getUUID(), player.getScoreboardName());
            String buyoutResult = AHDatabaseManager.buyoutAuction(player, payload.auctionId());
            if ("BUYOUT_SUCCESS".equals(buyoutResult)) {
                player.sendSystemMessage(Component.translatable("welrolin.msg.buyout_success", payload.auctionId()));
                refreshAllOpenAHMenus();
            } else {
                if ("INSUFFICIENT_FUNDS".equals(buyoutResult)) {
                    player.sendSystemMessage(Component.translatable("welrolin.msg.insufficient_funds_buyout"));
                } else if ("CANNOT_BID_ON_OWN".equals(buyoutResult)) {
                    player.sendSystemMessage(Component.translatable("welrolin.msg.cannot_bid_own"));
                }
                AHDatabaseManager.playNotifySound(player, net.minecraft.sounds.SoundEvents.CREEPER_PRIMED, net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);
            }
        });

        // The argument order here is UUID first, then auction ID, which is the reverse of
        // cancelListing.
        Platform.get().registerServerReceiver(CancelAuctionPayload.TYPE, CancelAuctionPayload.CODEC, (payload, player) -> {
            if (AHDatabaseManager.cancelAuction(player.getUUID(), payload.auctionId())) {
                refreshAllOpenAHMenus();
            } else {
                AHDatabaseManager.playNotifySound(player, net.minecraft.sounds.SoundEvents.CREEPER_PRIMED, net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);
            }
        });

        // Filters are stored only when the player's open container is an AuctionHouseMenu. With
        // any other container open, the browse list is still sent but later refreshes will not
        // reuse these filters.
        Platform.get().registerServerReceiver(RequestBrowsePayload.TYPE, RequestBrowsePayload.CODEC, (payload, player) -> {
            // Kept on the menu, so refreshAllOpenAHMenus sends the lists under the same filters.
            if (player.containerMenu instanceof AuctionHouseMenu menu) {
                menu.searchText = payload.search();
                menu.category = payload.category();
                menu.sortBy = payload.sortBy();
                menu.sortAscending = payload.ascending();
            }
            // The reply uses the payload's filters directly rather than the stored fields, so the
            // result is the same either way.
            sendBrowse(player, payload.search(), payload.category(), payload.sortBy(), payload.ascending());
        });

        Platform.get().registerServerReceiver(RequestMyListingsPayload.TYPE, RequestMyListingsPayload.CODEC, (payload, player) -> {
            sendMyListings(player);
        });

        Platform.get().registerServerReceiver(RequestInboxPayload.TYPE, RequestInboxPayload.CODEC, (payload, player) -> {
            sendInbox(player);
        });

        // Auction filters are not stored on the menu. A later refreshAllOpenAHMenus sends auctions
        // using the browse filters stored by RequestBrowsePayload.
        Platform.get().registerServerReceiver(RequestAuctionsPayload.TYPE, RequestAuctionsPayload.CODEC, (payload, player) -> {
            sendAuctions(player, payload.search(), payload.category(), payload.sortBy(), payload.ascending());
        });

        // Admin Server Orders actions
        Platform.get().registerServerReceiver(AdminCreateServerOrderPayload.TYPE, AdminCreateServerOrderPayload.CODEC, (payload, player) -> {
            // Only players who pass the game-master permission level can create server orders.
            // Anyone else is ignored without a message or sound.
            if (Commands.LEVEL_GAMEMASTERS.check(player.permissions())) {
                // The boolean from the client becomes the type string "BUY" or "SELL". The same
                // string is passed to the database and written into the audit entry.
                String type = payload.isBuyOrder() ? "BUY" : "SELL";
                String adminName = player.getScoreboardName();
                if (AHDatabaseManager.addServerOrder(payload.itemId(), type, payload.price(), payload.currency(), adminName)) {
                    AHDatabaseManager.logAudit(adminName, "Created Server " + type + " Order for " + payload.itemId() + " at " + payload.price() + " " + payload.currency());
                    player.sendSystemMessage(Component.translatable("welrolin.msg.admin_server_order_created", type, payload.itemId(), payload.price(), payload.currency()));
                    AHDatabaseManager.playNotifySound(player, net.minecraft.sounds.SoundEvents.EXPERIENCE_ORB_PICKUP, net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);
                    refreshAllOpenAHMenus();
                } else {
                    AHDatabaseManager.playNotifySound(player, net.minecraft.sounds.SoundEvents.CREEPER_PRIMED, net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);
                }
            }
        });

        Platform.get().registerServerReceiver(AdminRemoveServerOrderPayload.TYPE, AdminRemoveServerOrderPayload.CODEC, (payload, player) -> {
            if (Commands.LEVEL_GAMEMASTERS.check(player.permissions())) {
                // This one payload carries three kinds of request: "ACTION|..." admin commands,
                // "itemId:TYPE" server-order removals, and plain listing or order IDs.
                String raw = payload.orderId();
                if (raw.startsWith("ACTION|")) {
                    handleAdminAction(player, raw);
                    return;
                }

                String adminName = player.getScoreboardName();
                // The last colon is used so that namespaced item IDs survive the split. For
                // example, "minecraft:diamond:BUY" gives the item ID "minecraft:diamond" and the
                // type "BUY". A string with no colon, or with one only at index 0, goes to the
                // else branch.
                int lastColon = raw.lastIndexOf(':');
                if (lastColon > 0) {
                    String itemId = raw.substring(0, lastColon);
                    String type = raw.substring(lastColon + 1);
                    if (AHDatabaseManager.removeServerOrder(itemId, type)) {
                        AHDatabaseManager.logAudit(adminName, "Removed Server " + type + " Order for " + itemId);
                        player.sendSystemMessage(Component.translatable("welrolin.msg.admin_server_order_removed", itemId));
                        AHDatabaseManager.playNotifySound(player, net.minecraft.sounds.SoundEvents.EXPERIENCE_ORB_PICKUP, net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);
                        refreshAllOpenAHMenus();
                    }
                } else {
                    // Otherwise treat the raw value as a listing or order ID
                    if (AHDatabaseManager.forceCancelListingAdmin(raw)) {
                        AHDatabaseManager.logAudit(adminName, "Removed Server Order ID " + raw);
                        AHDatabaseManager.playNotifySound(player, net.minecraft.sounds.SoundEvents.EXPERIENCE_ORB_PICKUP, net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);
                        refreshAllOpenAHMenus();
                    }
                }
            }
        });

        // This handler does no permission check of its own. sendServerOrders adds audit log lines
        // only for game masters, so other players receive just the order list.
        Platform.get().registerServerReceiver(AdminRequestServerOrdersPayload.TYPE, AdminRequestServerOrdersPayload.CODEC, (payload, player) -> {
            sendServerOrders(player);
        });
    }

    /**
     * Runs one admin command encoded as "ACTION|type|target|extra|number". The permission check
     * has already been done by the AdminRemoveServerOrderPayload handler, which is the only caller
     * shown. Each case sets success, and the end of the method turns that into a sound plus a menu
     * refresh.
     */
    private static void handleAdminAction(ServerPlayer player, String rawAction) {
        // A limit of 5 keeps any further '|' characters inside the last field. For example,
        // "ACTION|MOD_PRICE|abc|x|500" gives the type "MOD_PRICE", target "abc", extra "x" and
        // number "500". Fewer than five parts ends the method with no feedback at all.
        String[] parts = rawAction.split("\\|", 5);
        if (parts.length < 5) return;

        String actionType = parts[1];
        String targetId = parts[2];
        String extraStr = parts[3];
        long numericVal = 0;
        try {
            // A missing or non-numeric last field leaves numericVal at 0. That makes MOD_PRICE do
            // nothing and makes UTIL_MAINTENANCE use its default.
            numericVal = Long.parseLong(parts[4]);
        } catch (NumberFormatException e) {}

        String adminName = player.getScoreboardName();
        boolean success = false;

        // An unknown action type falls to default with success still false, so the admin hears
        // only the failure sound.
        switch (actionType) {
            case "MOD_CANCEL":
                success = AHDatabaseManager.forceCancelListingAdmin(targetId);
                if (success) {
                    AHDatabaseManager.logAudit(adminName, "Force-cancelled order/listing " + targetId);
                    player.sendSystemMessage(Component.translatable("welrolin.msg.admin_mod_cancelled", targetId));
                }
                break;
            case "MOD_COMPLETE":
                success = AHDatabaseManager.forceCompleteListingAdmin(targetId);
                if (success) {
                    AHDatabaseManager.logAudit(adminName, "Force-completed order/listing " + targetId);
                    player.sendSystemMessage(Component.translatable("welrolin.msg.admin_mod_completed", targetId));
                }
                break;
            case "MOD_PRICE":
                // Prices of zero or below, including an unparsable number, skip the database call
                // and end as a failure.
                if (numericVal > 0) {
                    success = AHDatabaseManager.changeListingPriceAdmin(targetId, numericVal);
                    if (success) {
                        AHDatabaseManager.logAudit(adminName, "Changed price of " + targetId + " to " + numericVal);
                        player.sendSystemMessage(Component.translatable("welrolin.msg.admin_mod_price_changed", targetId, numericVal));
                    }
                }
                break;
            case "CATEGORY_CREATE":
                // The target is trimmed before the emptiness check, the database call, the audit
                // entry and the chat message, so padded input still names the same category.
                if (!targetId.trim().isEmpty()) {
                    success = AHDatabaseManager.createCategory(targetId.trim());
                    if (success) {
                        AHDatabaseManager.logAudit(adminName, "Created custom category '" + targetId.trim() + "'");
                        player.sendSystemMessage(Component.translatable("welrolin.msg.admin_category_created", targetId.trim()));
                    }
                }
                break;
            case "CATEGORY_DELETE":
                if (!targetId.trim().isEmpty()) {
                    success = AHDatabaseManager.deleteCategory(targetId.trim());
                    if (success) {
                        AHDatabaseManager.logAudit(adminName, "Deleted custom category '" + targetId.trim() + "'");
                        player.sendSystemMessage(Component.translatable("welrolin.msg.admin_category_deleted", targetId.trim()));
                    }
                }
                break;
            case "CATEGORY_ASSIGN":
                // Assigning needs both the item ID, taken from the target field, and the category
                // name, taken from the extra field, after trimming. If either is blank the action
                // fails.
                if (!targetId.trim().isEmpty() && !extraStr.trim().isEmpty()) {
                    success = AHDatabaseManager.assignCategory(targetId.trim(), extraStr.trim());
                    if (success) {
                        AHDatabaseManager.logAudit(adminName, "Assigned item " + targetId.trim() + " to category '" + extraStr.trim() + "'");
                        player.sendSystemMessage(Component.translatable("welrolin.msg.admin_category_assigned", targetId.trim(), extraStr.trim()));
                    }
                }
                break;
            case "UTIL_BACKUP":
                // The timestamp comes from the server's local clock in the form
                // year-month-day_hour-minute-second. The same string is passed to the backup call
                // and echoed in the audit entry and chat message.
                String timestamp = new java.text.SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new java.util.Date());
                success = AHDatabaseManager.backupCompleteDatabase(timestamp);
                if (success) {
                    AHDatabaseManager.logAudit(adminName, "Created complete AH database backup (" + timestamp + ")");
                    player.sendSystemMessage(Component.translatable("welrolin.msg.admin_backup_success", timestamp));
                }
                break;
            case "UTIL_FORCE_EXPIRE":
                // The two expiry sweeps run in this order, one for listings and one for auctions,
                // and the action always counts as a success whatever they find.
                AHDatabaseManager.checkExpiredListings();
                AHDatabaseManager.checkExpiredAuctions();
                AHDatabaseManager.logAudit(adminName, "Triggered manual expired listings & auctions check");
                player.sendSystemMessage(Component.translatable("welrolin.msg.admin_expire_checked"));
                success = true;
                break;
            case "UTIL_MAINTENANCE":
                MinecraftServer server = RPGWarehouseMod.currentServer;
                if (server != null) {
                    // A positive number is cast to int and used as the minutes count; zero, a
                    // negative number or an unparsable one falls back to 5. For example, "15"
                    // gives 15 minutes and "0" gives 5.
                    int mins = numericVal > 0 ? (int) numericVal : 5;
                    Component broadcast = Component.translatable("welrolin.msg.admin_maintenance_broadcast", mins);
                    for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                        p.sendSystemMessage(broadcast);
                        // Every online player, the admin included, hears the orb pickup sound at
                        // pitch 0.8, lower than the normal 1.0 used for the admin's own success
                        // sound.
                        AHDatabaseManager.playNotifySound(p, net.minecraft.sounds.SoundEvents.EXPERIENCE_ORB_PICKUP, net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 0.8f);
                    }
                    AHDatabaseManager.logAudit(adminName, "Broadcasted " + mins + "m maintenance warning");
                    success = true;
                }
                break;
            default:
                break;
        }

        // Every successful action refreshes all open auction house menus, even broadcasts that
        // changed no data. Failures play only the sound.
        if (success) {
            AHDatabaseManager.playNotifySound(player, net.minecraft.sounds.SoundEvents.EXPERIENCE_ORB_PICKUP, net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);
            refreshAllOpenAHMenus();
        } else {
            AHDatabaseManager.playNotifySound(player, net.minecraft.sounds.SoundEvents.CREEPER_PRIMED, net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);
        }
    }

    /**
     * Re-syncs every online player whose open container is an AuctionHouseMenu. Browse and auction
     * lists are queried again with the search text, category and sort fields stored on that
     * player's menu. Without a running server, tracked through RPGWarehouseMod.currentServer,
     * nothing is sent.
     */
    public static void refreshAllOpenAHMenus() {
        MinecraftServer server = RPGWarehouseMod.currentServer;
        if (server == null) return;

        for (ServerPlayer onlinePlayer : server.getPlayerList().getPlayers()) {
            if (onlinePlayer.containerMenu instanceof AuctionHouseMenu menu) {
                // Seven separate packets go to each player with the menu open. Each send helper
                // runs its own database query, so the cost grows with the number of such players.
                sendUpdateAHWarehouse(onlinePlayer, menu);
                sendMyListings(onlinePlayer);
                sendInbox(onlinePlayer);
                sendBrowse(onlinePlayer, menu.searchText, menu.category, menu.sortBy, menu.sortAscending);
                sendAuctions(onlinePlayer, menu.searchText, menu.category, menu.sortBy, menu.sortAscending);
                sendServerOrders(onlinePlayer);
                // Average prices come from the warehouse mod's own packet helper. This class does
                // not encode them.
                ModPackets.sendAveragePrices(onlinePlayer);
            }
        }
    }

    /**
     * Collects four lists for one player and sends them as a single packet: their active listings,
     * active buy orders, auctions, and auctions they are bidding on. They are decoded in that same
     * order.
     */
    public static void sendMyListings(ServerPlayer player) {
        List<AHDatabaseManager.Listing> listings = AHDatabaseManager.getPlayerActiveListings(player.getUUID());
        List<AHDatabaseManager.BuyOrder> buyOrders = AHDatabaseManager.getPlayerActiveBuyOrders(player.getUUID());
        List<AHDatabaseManager.AuctionListing> playerAuctions = AHDatabaseManager.getPlayerAuctions(player.getUUID());
        List<AHDatabaseManager.AuctionListing> playerBids = AHDatabaseManager.getPlayerActiveBids(player.getUUID());
        Platform.get().sendToPlayer(player, new SyncMyListingsPayload(listings, buyOrders, playerAuctions, playerBids));
    }

    /**
     * Sends the player's whole inbox, claimed messages included. The client gets a full
     * replacement list, not a change list.
     */
    public static void sendInbox(ServerPlayer player) {
        List<AHDatabaseManager.InboxMessage> messages = AHDatabaseManager.getInboxMessages(player.getUUID());
        Platform.get().sendToPlayer(player, new SyncInboxPayload(messages));
    }

    /**
     * The server-order list is copied first so that log lines can be appended without changing the
     * list returned by AHDatabaseManager.
     */
    public static void sendServerOrders(ServerPlayer player) {
        List<String> orders = new ArrayList<>(AHDatabaseManager.getServerOrdersList());
        if (Commands.LEVEL_GAMEMASTERS.check(player.permissions())) {
            List<String> logs = AHDatabaseManager.getAuditLogs(1, 50);
            for (String log : logs) {
                // The "LOG|" prefix is what lets the receiver tell audit lines from order entries,
                // since both travel in the same list of strings.
                orders.add("LOG|" + log);
            }
        }
        Platform.get().sendToPlayer(player, new SyncServerOrdersPayload(orders));
    }

    /**
     * Sends the menu's active tab, unlocked-tab count, tab names, the player's locked slots from
     * the warehouse database, every stack in the menu's warehouse container, and the category
     * names. The tabNames array must have at least 64 entries, because the codec writes exactly
     * 64.
     */
    public static void sendUpdateAHWarehouse(ServerPlayer player, AuctionHouseMenu menu) {
        Map<String, String> lockedMap = DatabaseManager.getLockedSlots(player.getUUID());
        List<ItemStack> items = new ArrayList<>();
        // Stacks are added in container slot order, so list index i on the client matches
        // container slot i.
        for (int i = 0; i < menu.warehouseContainer.getContainerSize(); i++) {
            items.add(menu.warehouseContainer.getItem(i));
        }
        List<String> categories = AHDatabaseManager.getCategories();
        Platform.get().sendToPlayer(player, new UpdateAHWarehousePayload(
            menu.activeTab, menu.unlockedTabs, menu.tabNames, lockedMap, items, categories
        ));
    }

    /**
     * Queries active listings with the given filters and sends them. The same listing codec with
     * the extra order flags is used for every entry.
     */
    public static void sendBrowse(ServerPlayer player, String search, String category, String sortBy, boolean ascending) {
        List<AHDatabaseManager.Listing> listings = AHDatabaseManager.getActiveListings(search, category, sortBy, ascending);
        Platform.get().sendToPlayer(player, new SyncBrowsePayload(listings));
    }

    /**
     * Works like sendBrowse, but for active auctions, with the auction record codec.
     */
    public static void sendAuctions(ServerPlayer player, String search, String category, String sortBy, boolean ascending) {
        List<AHDatabaseManager.AuctionListing> auctions = AHDatabaseManager.getActiveAuctions(search, category, sortBy, ascending);
        Platform.get().sendToPlayer(player, new SyncAuctionsPayload(auctions));
    }

    /**
     * Sends a toast with a title, description and icon. The icon may be an empty stack, because
     * the codec accepts empty stacks.
     */
    public static void sendToast(ServerPlayer player, Component title, Component description, ItemStack icon) {
        Platform.get().sendToPlayer(player, new ShowToastPayload(title, description, icon));
    }

    /**
     * The server argument is not used in the lookup; only the UUID is passed to
     * AHDatabaseManager's name lookup.
     */
    public static String resolvePlayerName(MinecraftServer server, java.util.UUID uuid) {
        return AHDatabaseManager.resolvePlayerName(uuid);
    }

    /**
     * Builds one chat line for a new listing, buy order or auction and sends it to every online
     * player who has not turned announcements off. The type must be "sell", "buy" or "auction";
     * any other value sends nothing.
     */
    public static void broadcastListingAnnouncement(MinecraftServer server, Component senderName, ItemStack stack, long amount, String currency, String type) {
        // The empty-stack check must come first, because the hover event below builds a template
        // from the stack and that template requires a non-empty stack.
        if (server == null || stack.isEmpty()) return;

        // The item name is copied before styling, so colouring it aqua and adding the item tooltip
        // on hover does not change the stack's own hover name.
        net.minecraft.network.chat.MutableComponent itemHover = stack.getHoverName().copy()
                .withStyle(style -> style.withColor(net.minecraft.ChatFormatting.AQUA)
                .withHoverEvent(new net.minecraft.network.chat.HoverEvent.ShowItem(net.minecraft.world.item.ItemStackTemplate.fromNonEmptyStack(stack))));

        net.minecraft.network.chat.MutableComponent message;
        // The amount and currency are joined as plain text into an English sentence. Only the
        // sender and item parts are components.
        if ("sell".equals(type)) {
            message = Component.literal("[AH] ").append(senderName).append(" is selling ").append(itemHover).append(" for " + amount + " " + currency + "!");
        } else if ("buy".equals(type)) {
            message = Component.literal("[AH] ").append(senderName).append(" is buying ").append(itemHover).append(" for " + amount + " " + currency + "!");
        } else if ("auction".equals(type)) {
            message = Component.literal("[AH] ").append(senderName).append(" has started an auction for ").append(itemHover).append(" (starting at " + amount + " " + currency + ")!");
        } else {
            return;
        }

        for (ServerPlayer onlinePlayer : server.getPlayerList().getPlayers()) {
            // This opt-out is looked up per recipient on every broadcast. The same message
            // component is sent to each remaining player.
            if (!AHDatabaseManager.isListingAnnouncementsDisabled(onlinePlayer.getUUID())) {
                onlinePlayer.sendSystemMessage(message);
            }
        }
    }

    // --- Encoding Helpers ---
    public static void encodeListing(RegistryFriendlyByteBuf buf, AHDatabaseManager.Listing l, boolean full) {
        // Writes one Listing field by field; decodeListing must read the same fields in the same
        // order. Null strings become "", so a decoded listing never has null strings even if the
        // original did.
        buf.writeUtf(l.id != null ? l.id : "");
        // A missing seller UUID is replaced with a freshly generated random UUID, so a decoded
        // listing always has a seller UUID, but it may match no real player.
        buf.writeUUID(l.sellerUuid != null ? l.sellerUuid : java.util.UUID.randomUUID());
        buf.writeBoolean(l.anonymous);
        buf.writeUtf(l.itemSnbt != null ? l.itemSnbt : "");
        buf.writeInt(l.quantity);
        buf.writeInt(l.soldQuantity);
        buf.writeLong(l.priceEach);
        buf.writeUtf(l.currencyGroup != null ? l.currencyGroup : "");
        // Null timestamps are written as 0. On decode that becomes a Timestamp at the epoch, not
        // null.
        buf.writeLong(l.startTime != null ? l.startTime.getTime() : 0);
        buf.writeLong(l.endTime != null ? l.endTime.getTime() : 0);
        buf.writeUtf(l.status != null ? l.status : "");
        buf.writeInt(l.tabIndex);
        buf.writeInt(l.slotIndex);
        buf.writeBoolean(l.autoRefill);
        // The two order flags are written only when full is true. SyncBrowsePayload passes true
        // and SyncMyListingsPayload passes false, and each decoder passes the same value its
        // encoder used.
        if (full) {
            buf.writeBoolean(l.isBuyOrder);
            buf.writeBoolean(l.isServerOrder);
        }
        // The seller name is looked up during encoding, through the same call for every listing.
        // It travels after the optional flags, so it is read last.
        buf.writeUtf(AHDatabaseManager.resolvePlayerName(l.sellerUuid));
    }

    /**
     * Rebuilds a Listing from the fields written by encodeListing, in the same order. The order
     * flags and seller name are set after construction because the constructor takes neither.
     */
    public static AHDatabaseManager.Listing decodeListing(RegistryFriendlyByteBuf buf, boolean full) {
        String id = buf.readUtf();
        java.util.UUID sellerUuid = buf.readUUID();
        boolean anonymous = buf.readBoolean();
        String itemSnbt = buf.readUtf();
        int quantity = buf.readInt();
        int soldQuantity = buf.readInt();
        long priceEach = buf.readLong();
        String currencyGroup = buf.readUtf();
        // Timestamps travel as milliseconds since the epoch, as returned by getTime on the
        // encoding side.
        java.sql.Timestamp startTime = new java.sql.Timestamp(buf.readLong());
        java.sql.Timestamp endTime = new java.sql.Timestamp(buf.readLong());
        String status = buf.readUtf();
        int tabIndex = buf.readInt();
        int slotIndex = buf.readInt();
        boolean autoRefill = buf.readBoolean();

        AHDatabaseManager.Listing l = new AHDatabaseManager.Listing(
                id, sellerUuid, anonymous, itemSnbt, quantity, soldQuantity, priceEach, currencyGroup, startTime, endTime, status, tabIndex, slotIndex, autoRefill
        );
        // This must match the full value used when encoding, or every later field in the buffer is
        // read at the wrong offset.
        if (full) {
            l.isBuyOrder = buf.readBoolean();
            l.isServerOrder = buf.readBoolean();
        }
        l.sellerName = buf.readUtf();
        return l;
    }

    /**
     * Writes the nine BuyOrder fields in constructor order, with the same null fallbacks as the
     * listing encoder.
     */
    public static void encodeBuyOrder(RegistryFriendlyByteBuf buf, AHDatabaseManager.BuyOrder o) {
        buf.writeUtf(o.id != null ? o.id : "");
        buf.writeUUID(o.buyerUuid != null ? o.buyerUuid : java.util.UUID.randomUUID());
        buf.writeUtf(o.itemId != null ? o.itemId : "");
        buf.writeInt(o.quantity);
        buf.writeInt(o.filledQuantity);
        buf.writeLong(o.priceEach);
        buf.writeUtf(o.currencyGroup != null ? o.currencyGroup : "");
        buf.writeLong(o.createdAt != null ? o.createdAt.getTime() : 0);
        buf.writeUtf(o.status != null ? o.status : "");
    }

    /**
     * Java evaluates arguments left to right, so the reads here happen in the order encodeBuyOrder
     * wrote the fields. Reordering the constructor's parameters would break decoding.
     */
    public static AHDatabaseManager.BuyOrder decodeBuyOrder(RegistryFriendlyByteBuf buf) {
        return new AHDatabaseManager.BuyOrder(
                buf.readUtf(), buf.readUUID(), buf.readUtf(), buf.readInt(), buf.readInt(), buf.readLong(), buf.readUtf(), new java.sql.Timestamp(buf.readLong()), buf.readUtf()
        );
    }

    /**
     * Writes one auction record. The current bidder is optional, and the seller name is written
     * last.
     */
    public static void encodeAuctionListing(RegistryFriendlyByteBuf buf, AHDatabaseManager.AuctionListing a) {
        buf.writeUtf(a.id != null ? a.id : "");
        buf.writeUUID(a.sellerUuid != null ? a.sellerUuid : java.util.UUID.randomUUID());
        buf.writeBoolean(a.anonymous);
        buf.writeUtf(a.itemSnbt != null ? a.itemSnbt : "");
        buf.writeInt(a.quantity);
        buf.writeLong(a.startPrice);
        buf.writeLong(a.buyoutPrice);
        buf.writeUtf(a.currencyGroup != null ? a.currencyGroup : "");
        buf.writeLong(a.currentBid);
        // A boolean saying whether a bidder follows comes before the UUID. An auction with no bids
        // writes only false and no UUID bytes.
        buf.writeBoolean(a.currentBidderUuid != null);
        if (a.currentBidderUuid != null) {
            buf.writeUUID(a.currentBidderUuid);
        }
        buf.writeLong(a.startTime != null ? a.startTime.getTime() : 0);
        buf.writeLong(a.endTime != null ? a.endTime.getTime() : 0);
        buf.writeUtf(a.status != null ? a.status : "");
        buf.writeInt(a.tabIndex);
        buf.writeInt(a.slotIndex);
        // As with listings, the seller name is looked up at encode time and comes after the slot
        // index.
        buf.writeUtf(AHDatabaseManager.resolvePlayerName(a.sellerUuid));
    }

    /**
     * Reads the fields in the order encodeAuctionListing wrote them, returning a null bidder when
     * the presence flag is false.
     */
    public static AHDatabaseManager.AuctionListing decodeAuctionListing(RegistryFriendlyByteBuf buf) {
        String id = buf.readUtf();
        java.util.UUID seller = buf.readUUID();
        boolean anonymous = buf.readBoolean();
        String itemSnbt = buf.readUtf();
        int qty = buf.readInt();
        long startPrice = buf.readLong();
        long buyoutPrice = buf.readLong();
        String currency = buf.readUtf();
        long currentBid = buf.readLong();
        java.util.UUID bidder = null;
        if (buf.readBoolean()) {
            bidder = buf.readUUID();
        }
        java.sql.Timestamp startTime = new java.sql.Timestamp(buf.readLong());
        java.sql.Timestamp endTime = new java.sql.Timestamp(buf.readLong());
        String status = buf.readUtf();
        int tab = buf.readInt();
        int slot = buf.readInt();
        AHDatabaseManager.AuctionListing a = new AHDatabaseManager.AuctionListing(
                id, seller, anonymous, itemSnbt, qty, startPrice, currency, currentBid, bidder, startTime, endTime, status, tab, slot
        );
        // The buyout price is read earlier but set only after construction, because the
        // constructor takes no buyout argument.
        a.buyoutPrice = buyoutPrice;
        a.sellerName = buf.readUtf();
        return a;
    }

    /**
     * Writes the seven base inbox fields followed by four relist fields. The relist fields are the
     * ones the decoder sets after constructing the message.
     */
    public static void encodeInboxMessage(RegistryFriendlyByteBuf buf, AHDatabaseManager.InboxMessage m) {
        buf.writeInt(m.id);
        buf.writeUtf(m.messageText != null ? m.messageText : "");
        buf.writeUtf(m.itemSnbt != null ? m.itemSnbt : "");
        buf.writeLong(m.currencyAmount);
        buf.writeUtf(m.currencyGroup != null ? m.currencyGroup : "");
        buf.writeBoolean(m.isClaimed);
        buf.writeLong(m.createdAt != null ? m.createdAt.getTime() : 0);
        buf.writeLong(m.relistPrice);
        buf.writeUtf(m.relistCurrency != null ? m.relistCurrency : "");
        buf.writeInt(m.relistDuration);
        buf.writeBoolean(m.relistIsAuction);
    }

    /**
     * The constructor arguments are read left to right in write order. The relist fields come
     * after the creation time in the buffer, so they are assigned afterwards.
     */
    public static AHDatabaseManager.InboxMessage decodeInboxMessage(RegistryFriendlyByteBuf buf) {
        AHDatabaseManager.InboxMessage m = new AHDatabaseManager.InboxMessage(
                buf.readInt(), buf.readUtf(), buf.readUtf(), buf.readLong(), buf.readUtf(), buf.readBoolean(), new java.sql.Timestamp(buf.readLong())
        );
        m.relistPrice = buf.readLong();
        m.relistCurrency = buf.readUtf();
        m.relistDuration = buf.readInt();
        m.relistIsAuction = buf.readBoolean();
        return m;
    }

    // --- Payload Records ---
    public record CreateListingPayload(int tab, int slot, long price, String currency, int duration, boolean anonymous, boolean isFromInventory, boolean autoRefill) implements CustomPacketPayload {
        /**
         * The "welrolin" namespace with the path "create_listing" identifies this payload type,
         * and register() binds its receiver to this TYPE.
         */
        public static final Type<CreateListingPayload> TYPE = new Type<>(net.minecraft.resources.Identifier.fromNamespaceAndPath("welrolin", "create_listing"));
        /**
         * A hand-written codec is used because the record has eight fields. Ints and longs are
         * written at fixed width, and the encode and decode sides must list the fields in the same
         * order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, CreateListingPayload> CODEC = new StreamCodec<RegistryFriendlyByteBuf, CreateListingPayload>() {
            @Override
            public CreateListingPayload decode(RegistryFriendlyByteBuf buf) {
                // Arguments are evaluated left to right, so this line reads tab, slot, price,
                // currency, duration, then the three flags, in the same order encode writes them.
                return new CreateListingPayload(buf.readInt(), buf.readInt(), buf.readLong(), buf.readUtf(), buf.readInt(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean());
            }
            @Override
            public void encode(RegistryFriendlyByteBuf buf, CreateListingPayload msg) {
                buf.writeInt(msg.tab());
                buf.writeInt(msg.slot());
                buf.writeLong(msg.price());
                buf.writeUtf(msg.currency());
                buf.writeInt(msg.duration());
                buf.writeBoolean(msg.anonymous());
                buf.writeBoolean(msg.isFromInventory());
                buf.writeBoolean(msg.autoRefill());
            }
        };
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record FulfillBuyOrderPayload(String orderId, boolean isServerOrder, int tab, int slot, boolean isFromInventory, int qty) implements CustomPacketPayload {
        public static final Type<FulfillBuyOrderPayload> TYPE = new Type<>(net.minecraft.resources.Identifier.fromNamespaceAndPath("welrolin", "fulfill_buy_order"));
        /**
         * Composite codecs read and write the listed fields in order and then build the record
         * with its constructor. The order of the pairs must follow the record's components.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, FulfillBuyOrderPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, FulfillBuyOrderPayload::orderId,
            ByteBufCodecs.BOOL, FulfillBuyOrderPayload::isServerOrder,
            ByteBufCodecs.INT, FulfillBuyOrderPayload::tab,
            ByteBufCodecs.INT, FulfillBuyOrderPayload::slot,
            ByteBufCodecs.BOOL, FulfillBuyOrderPayload::isFromInventory,
            ByteBufCodecs.INT, FulfillBuyOrderPayload::qty,
            FulfillBuyOrderPayload::new
        );
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record CreateBuyOrderPayload(String itemId, int quantity, long price, String currency) implements CustomPacketPayload {
        public static final Type<CreateBuyOrderPayload> TYPE = new Type<>(net.minecraft.resources.Identifier.fromNamespaceAndPath("welrolin", "create_buy_order"));
        /**
         * The price uses a variable-length long, unlike the fixed-width longs in the hand-written
         * codecs, so both sides must use this exact codec.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, CreateBuyOrderPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, CreateBuyOrderPayload::itemId,
            ByteBufCodecs.INT, CreateBuyOrderPayload::quantity,
            ByteBufCodecs.VAR_LONG, CreateBuyOrderPayload::price,
            ByteBufCodecs.STRING_UTF8, CreateBuyOrderPayload::currency,
            CreateBuyOrderPayload::new
        );
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record CancelListingPayload(String listingId) implements CustomPacketPayload {
        public static final Type<CancelListingPayload> TYPE = new Type<>(net.minecraft.resources.Identifier.fromNamespaceAndPath("welrolin", "cancel_listing"));
        public static final StreamCodec<RegistryFriendlyByteBuf, CancelListingPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, CancelListingPayload::listingId,
            CancelListingPayload::new
        );
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record CancelBuyOrderPayload(String orderId) implements CustomPacketPayload {
        public static final Type<CancelBuyOrderPayload> TYPE = new Type<>(net.minecraft.resources.Identifier.fromNamespaceAndPath("welrolin", "cancel_buy_order"));
        public static final StreamCodec<RegistryFriendlyByteBuf, CancelBuyOrderPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, CancelBuyOrderPayload::orderId,
            CancelBuyOrderPayload::new
        );
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record ClaimInboxPayload(int messageId) implements CustomPacketPayload {
        public static final Type<ClaimInboxPayload> TYPE = new Type<>(net.minecraft.resources.Identifier.fromNamespaceAndPath("welrolin", "claim_inbox"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ClaimInboxPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.INT, ClaimInboxPayload::messageId,
            ClaimInboxPayload::new
        );
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record ClaimAllInboxPayload() implements CustomPacketPayload {
        public static final Type<ClaimAllInboxPayload> TYPE = new Type<>(net.minecraft.resources.Identifier.fromNamespaceAndPath("welrolin", "claim_all_inbox"));
        /**
         * A unit codec writes no bytes and always decodes to this one shared empty instance.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ClaimAllInboxPayload> CODEC = StreamCodec.unit(new ClaimAllInboxPayload());
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record ClearClaimedInboxPayload() implements CustomPacketPayload {
        public static final Type<ClearClaimedInboxPayload> TYPE = new Type<>(net.minecraft.resources.Identifier.fromNamespaceAndPath("welrolin", "clear_claimed_inbox"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ClearClaimedInboxPayload> CODEC = StreamCodec.unit(new ClearClaimedInboxPayload());
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record RelistInboxPayload(int messageId) implements CustomPacketPayload {
        public static final Type<RelistInboxPayload> TYPE = new Type<>(net.minecraft.resources.Identifier.fromNamespaceAndPath("welrolin", "relist_inbox"));
        public static final StreamCodec<RegistryFriendlyByteBuf, RelistInboxPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.INT, RelistInboxPayload::messageId,
            RelistInboxPayload::new
        );
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record CreateAuctionPayload(int tab, int slot, long startPrice, long buyoutPrice, String currency, int duration, boolean anonymous, boolean isFromInventory) implements CustomPacketPayload {
        public static final Type<CreateAuctionPayload> TYPE = new Type<>(net.minecraft.resources.Identifier.fromNamespaceAndPath("welrolin", "create_auction"));
        /**
         * Hand-written for the same reason as the listing codec. The start price and then the
         * buyout price are written as two fixed-width longs after the slot.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, CreateAuctionPayload> CODEC = new StreamCodec<RegistryFriendlyByteBuf, CreateAuctionPayload>() {
            @Override
            public CreateAuctionPayload decode(RegistryFriendlyByteBuf buf) {
                return new CreateAuctionPayload(buf.readInt(), buf.readInt(), buf.readLong(), buf.readLong(), buf.readUtf(), buf.readInt(), buf.readBoolean(), buf.readBoolean());
            }
            @Override
            public void encode(RegistryFriendlyByteBuf buf, CreateAuctionPayload msg) {
                buf.writeInt(msg.tab());
                buf.writeInt(msg.slot());
                buf.writeLong(msg.startPrice());
                buf.writeLong(msg.buyoutPrice());
                buf.writeUtf(msg.currency());
                buf.writeInt(msg.duration());
                buf.writeBoolean(msg.anonymous());
                buf.writeBoolean(msg.isFromInventory());
            }
        };
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record PlaceBidPayload(String auctionId, long bidAmount) implements CustomPacketPayload {
        public static final Type<PlaceBidPayload> TYPE = new Type<>(net.minecraft.resources.Identifier.fromNamespaceAndPath("welrolin", "place_bid"));
        public static final StreamCodec<RegistryFriendlyByteBuf, PlaceBidPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, PlaceBidPayload::auctionId,
            ByteBufCodecs.VAR_LONG, PlaceBidPayload::bidAmount,
            PlaceBidPayload::new
        );
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record BuyoutAuctionPayload(String auctionId) implements CustomPacketPayload {
        public static final Type<BuyoutAuctionPayload> TYPE = new Type<>(net.minecraft.resources.Identifier.fromNamespaceAndPath("welrolin", "buyout_auction"));
        public static final StreamCodec<RegistryFriendlyByteBuf, BuyoutAuctionPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, BuyoutAuctionPayload::auctionId,
            BuyoutAuctionPayload::new
        );
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record CancelAuctionPayload(String auctionId) implements CustomPacketPayload {
        public static final Type<CancelAuctionPayload> TYPE = new Type<>(net.minecraft.resources.Identifier.fromNamespaceAndPath("welrolin", "cancel_auction"));
        public static final StreamCodec<RegistryFriendlyByteBuf, CancelAuctionPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, CancelAuctionPayload::auctionId,
            CancelAuctionPayload::new
        );
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record RequestAuctionsPayload(String search, String category, String sortBy, boolean ascending) implements CustomPacketPayload {
        public static final Type<RequestAuctionsPayload> TYPE = new Type<>(net.minecraft.resources.Identifier.fromNamespaceAndPath("welrolin", "request_auctions"));
        public static final StreamCodec<RegistryFriendlyByteBuf, RequestAuctionsPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, RequestAuctionsPayload::search,
            ByteBufCodecs.STRING_UTF8, RequestAuctionsPayload::category,
            ByteBufCodecs.STRING_UTF8, RequestAuctionsPayload::sortBy,
            ByteBufCodecs.BOOL, RequestAuctionsPayload::ascending,
            RequestAuctionsPayload::new
        );
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record RequestBrowsePayload(String search, String category, String sortBy, boolean ascending) implements CustomPacketPayload {
        public static final Type<RequestBrowsePayload> TYPE = new Type<>(net.minecraft.resources.Identifier.fromNamespaceAndPath("welrolin", "request_browse"));
        public static final StreamCodec<RegistryFriendlyByteBuf, RequestBrowsePayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, RequestBrowsePayload::search,
            ByteBufCodecs.STRING_UTF8, RequestBrowsePayload::category,
            ByteBufCodecs.STRING_UTF8, RequestBrowsePayload::sortBy,
            ByteBufCodecs.BOOL, RequestBrowsePayload::ascending,
            RequestBrowsePayload::new
        );
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record RequestMyListingsPayload() implements CustomPacketPayload {
        public static final Type<RequestMyListingsPayload> TYPE = new Type<>(net.minecraft.resources.Identifier.fromNamespaceAndPath("welrolin", "request_my_listings"));
        public static final StreamCodec<RegistryFriendlyByteBuf, RequestMyListingsPayload> CODEC = StreamCodec.unit(new RequestMyListingsPayload());
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record RequestInboxPayload() implements CustomPacketPayload {
        public static final Type<RequestInboxPayload> TYPE = new Type<>(net.minecraft.resources.Identifier.fromNamespaceAndPath("welrolin", "request_inbox"));
        public static final StreamCodec<RegistryFriendlyByteBuf, RequestInboxPayload> CODEC = StreamCodec.unit(new RequestInboxPayload());
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record AdminCreateServerOrderPayload(String itemId, int quantity, long price, String currency, boolean isBuyOrder) implements CustomPacketPayload {
        public static final Type<AdminCreateServerOrderPayload> TYPE = new Type<>(net.minecraft.resources.Identifier.fromNamespaceAndPath("welrolin", "admin_create_server_order"));
        /**
         * The quantity travels in the packet, but the receiver passes only the item ID, type,
         * price, currency and admin name to addServerOrder.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, AdminCreateServerOrderPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, AdminCreateServerOrderPayload::itemId,
            ByteBufCodecs.INT, AdminCreateServerOrderPayload::quantity,
            ByteBufCodecs.VAR_LONG, AdminCreateServerOrderPayload::price,
            ByteBufCodecs.STRING_UTF8, AdminCreateServerOrderPayload::currency,
            ByteBufCodecs.BOOL, AdminCreateServerOrderPayload::isBuyOrder,
            AdminCreateServerOrderPayload::new
        );
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * The single string carries an action command, an "itemId:TYPE" pair or a plain ID, and the
     * receiver tells them apart by prefix and colon position.
     */
    public record AdminRemoveServerOrderPayload(String orderId) implements CustomPacketPayload {
        public static final Type<AdminRemoveServerOrderPayload> TYPE = new Type<>(net.minecraft.resources.Identifier.fromNamespaceAndPath("welrolin", "admin_remove_server_order"));
        public static final StreamCodec<RegistryFriendlyByteBuf, AdminRemoveServerOrderPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, AdminRemoveServerOrderPayload::orderId,
            AdminRemoveServerOrderPayload::new
        );
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record AdminRequestServerOrdersPayload() implements CustomPacketPayload {
        public static final Type<AdminRequestServerOrdersPayload> TYPE = new Type<>(net.minecraft.resources.Identifier.fromNamespaceAndPath("welrolin", "admin_request_server_orders"));
        public static final StreamCodec<RegistryFriendlyByteBuf, AdminRequestServerOrdersPayload> CODEC = StreamCodec.unit(new AdminRequestServerOrdersPayload());
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    // --- S2C Payloads ---
    public record SyncBrowsePayload(List<AHDatabaseManager.Listing> listings) implements CustomPacketPayload {
        /**
         * Carries the browse tab's listing list to the client as an int count followed by the full
         * listing records.
         */
        public static final Type<SyncBrowsePayload> TYPE = new Type<>(net.minecraft.resources.Identifier.fromNamespaceAndPath("welrolin", "sync_browse"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SyncBrowsePayload> CODEC = new StreamCodec<RegistryFriendlyByteBuf, SyncBrowsePayload>() {
            @Override
            public SyncBrowsePayload decode(RegistryFriendlyByteBuf buf) {
                // The count is a fixed-width int. A count of zero or below leaves the list empty.
                int size = buf.readInt();
                List<AHDatabaseManager.Listing> list = new ArrayList<>();
                // True here matches the encoder below, so the two order flags are read for every
                // listing.
                for (int i = 0; i < size; i++) list.add(decodeListing(buf, true));
                return new SyncBrowsePayload(list);
            }
            @Override
            public void encode(RegistryFriendlyByteBuf buf, SyncBrowsePayload msg) {
                buf.writeInt(msg.listings.size());
                for (AHDatabaseManager.Listing l : msg.listings) encodeListing(buf, l, true);
            }
        };
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record SyncMyListingsPayload(List<AHDatabaseManager.Listing> listings, List<AHDatabaseManager.BuyOrder> buyOrders, List<AHDatabaseManager.AuctionListing> playerAuctions, List<AHDatabaseManager.AuctionListing> playerBids) implements CustomPacketPayload {
        public static final Type<SyncMyListingsPayload> TYPE = new Type<>(net.minecraft.resources.Identifier.fromNamespaceAndPath("welrolin", "sync_my_listings"));
        /**
         * Four lists travel one after another, each preceded by its size. The decoder must read
         * them in the same order: listings, buy orders, own auctions, then bids.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, SyncMyListingsPayload> CODEC = new StreamCodec<RegistryFriendlyByteBuf, SyncMyListingsPayload>() {
            @Override
            public SyncMyListingsPayload decode(RegistryFriendlyByteBuf buf) {
                int listingsSize = buf.readInt();
                List<AHDatabaseManager.Listing> listings = new ArrayList<>();
                // False means these listings carry no order flags, which matches encodeListing
                // being called with false below.
                for (int i = 0; i < listingsSize; i++) listings.add(decodeListing(buf, false));
                
                int buyOrdersSize = buf.readInt();
                List<AHDatabaseManager.BuyOrder> buyOrders = new ArrayList<>();
                for (int i = 0; i < buyOrdersSize; i++) buyOrders.add(decodeBuyOrder(buf));

                int auctionsSize = buf.readInt();
                List<AHDatabaseManager.AuctionListing> auctions = new ArrayList<>();
                for (int i = 0; i < auctionsSize; i++) auctions.add(decodeAuctionListing(buf));

                int bidsSize = buf.readInt();
                List<AHDatabaseManager.AuctionListing> bids = new ArrayList<>();
                for (int i = 0; i < bidsSize; i++) bids.add(decodeAuctionListing(buf));

                return new SyncMyListingsPayload(listings, buyOrders, auctions, bids);
            }
            @Override
            public void encode(RegistryFriendlyByteBuf buf, SyncMyListingsPayload msg) {
                buf.writeInt(msg.listings.size());
                for (AHDatabaseManager.Listing l : msg.listings) encodeListing(buf, l, false);
                buf.writeInt(msg.buyOrders.size());
                for (AHDatabaseManager.BuyOrder o : msg.buyOrders) encodeBuyOrder(buf, o);
                buf.writeInt(msg.playerAuctions.size());
                for (AHDatabaseManager.AuctionListing a : msg.playerAuctions) encodeAuctionListing(buf, a);
                buf.writeInt(msg.playerBids.size());
                for (AHDatabaseManager.AuctionListing b : msg.playerBids) encodeAuctionListing(buf, b);
            }
        };
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record SyncInboxPayload(List<AHDatabaseManager.InboxMessage> messages) implements CustomPacketPayload {
        public static final Type<SyncInboxPayload> TYPE = new Type<>(net.minecraft.resources.Identifier.fromNamespaceAndPath("welrolin", "sync_inbox"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SyncInboxPayload> CODEC = new StreamCodec<RegistryFriendlyByteBuf, SyncInboxPayload>() {
            @Override
            public SyncInboxPayload decode(RegistryFriendlyByteBuf buf) {
                int size = buf.readInt();
                List<AHDatabaseManager.InboxMessage> list = new ArrayList<>();
                for (int i = 0; i < size; i++) list.add(decodeInboxMessage(buf));
                return new SyncInboxPayload(list);
            }
            @Override
            public void encode(RegistryFriendlyByteBuf buf, SyncInboxPayload msg) {
                buf.writeInt(msg.messages.size());
                for (AHDatabaseManager.InboxMessage m : msg.messages) encodeInboxMessage(buf, m);
            }
        };
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record SyncServerOrdersPayload(List<String> orders) implements CustomPacketPayload {
        public static final Type<SyncServerOrdersPayload> TYPE = new Type<>(net.minecraft.resources.Identifier.fromNamespaceAndPath("welrolin", "sync_server_orders"));
        /**
         * A count followed by that many UTF strings. Order entries and "LOG|" audit lines are
         * mixed in one list.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, SyncServerOrdersPayload> CODEC = new StreamCodec<RegistryFriendlyByteBuf, SyncServerOrdersPayload>() {
            @Override
            public SyncServerOrdersPayload decode(RegistryFriendlyByteBuf buf) {
                int size = buf.readInt();
                List<String> list = new ArrayList<>();
                for (int i = 0; i < size; i++) list.add(buf.readUtf());
                return new SyncServerOrdersPayload(list);
            }
            @Override
            public void encode(RegistryFriendlyByteBuf buf, SyncServerOrdersPayload msg) {
                buf.writeInt(msg.orders.size());
                for (String o : msg.orders) buf.writeUtf(o);
            }
        };
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Carries warehouse state for the auction house screen. Tab names always take exactly 64
     * slots, while locked slots, items and categories are each preceded by a count.
     */
    public record UpdateAHWarehousePayload(int activeTab, int unlockedTabs, String[] tabNames, Map<String, String> lockedSlots, List<ItemStack> items, List<String> categories) implements CustomPacketPayload {
        public static final Type<UpdateAHWarehousePayload> TYPE = new Type<>(net.minecraft.resources.Identifier.fromNamespaceAndPath("welrolin", "update_ah_warehouse"));
        public static final StreamCodec<RegistryFriendlyByteBuf, UpdateAHWarehousePayload> CODEC = new StreamCodec<RegistryFriendlyByteBuf, UpdateAHWarehousePayload>() {
            @Override
            public UpdateAHWarehousePayload decode(RegistryFriendlyByteBuf buf) {
                int activeTab = buf.readInt();
                int unlockedTabs = buf.readInt();
                // The decoder always builds a 64-entry array, so the client receives 64 names
                // whatever the server's array length is.
                String[] names = new String[64];
                for (int i = 0; i < 64; i++) names[i] = buf.readUtf();
                int lockedSize = buf.readInt();
                Map<String, String> locked = new HashMap<>();
                for (int i = 0; i < lockedSize; i++) locked.put(buf.readUtf(), buf.readUtf());
                int size = buf.readInt();
                List<ItemStack> list = new ArrayList<>();
                for (int i = 0; i < size; i++) list.add(ItemStack.OPTIONAL_STREAM_CODEC.decode(buf));
                List<String> cats = new ArrayList<>();
                // Categories are read only when bytes remain after the item list. A buffer that
                // ends there decodes with an empty category list, not an error.
                if (buf.isReadable()) {
                    int catSize = buf.readInt();
                    for (int i = 0; i < catSize; i++) cats.add(buf.readUtf());
                }
                return new UpdateAHWarehousePayload(activeTab, unlockedTabs, names, locked, list, cats);
            }
            @Override
            public void encode(RegistryFriendlyByteBuf buf, UpdateAHWarehousePayload msg) {
                buf.writeInt(msg.activeTab);
                buf.writeInt(msg.unlockedTabs);
                // Null names are written as "" so that all 64 entries are always present on the
                // wire.
                for (int i = 0; i < 64; i++) buf.writeUtf(msg.tabNames[i] != null ? msg.tabNames[i] : "");
                buf.writeInt(msg.lockedSlots.size());
                for (Map.Entry<String, String> entry : msg.lockedSlots.entrySet()) {
                    buf.writeUtf(entry.getKey());
                    buf.writeUtf(entry.getValue());
                }
                buf.writeInt(msg.items.size());
                // The optional stack codec is used so that empty container slots can be encoded
                // and keep their place in the list.
                for (ItemStack s : msg.items) ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, s);
                buf.writeInt(msg.categories.size());
                for (String c : msg.categories) buf.writeUtf(c);
            }
        };
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record ShowToastPayload(Component title, Component description, ItemStack icon) implements CustomPacketPayload {
        public static final Type<ShowToastPayload> TYPE = new Type<>(net.minecraft.resources.Identifier.fromNamespaceAndPath("welrolin", "show_toast"));
        /**
         * Both text parts go through the component stream codec, and the icon uses the optional
         * stack codec, so an empty icon is allowed.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ShowToastPayload> CODEC = StreamCodec.composite(
            ComponentSerialization.TRUSTED_STREAM_CODEC, ShowToastPayload::title,
            ComponentSerialization.TRUSTED_STREAM_CODEC, ShowToastPayload::description,
            ItemStack.OPTIONAL_STREAM_CODEC, ShowToastPayload::icon,
            ShowToastPayload::new
        );
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record SyncAuctionsPayload(List<AHDatabaseManager.AuctionListing> auctions) implements CustomPacketPayload {
        public static final Type<SyncAuctionsPayload> TYPE = new Type<>(net.minecraft.resources.Identifier.fromNamespaceAndPath("welrolin", "sync_auctions"));
        /**
         * Carries the auction tab's list as a count followed by records from encodeAuctionListing.
         * The same format is used for the auction lists inside SyncMyListingsPayload.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, SyncAuctionsPayload> CODEC = new StreamCodec<RegistryFriendlyByteBuf, SyncAuctionsPayload>() {
            @Override
            public SyncAuctionsPayload decode(RegistryFriendlyByteBuf buf) {
                int size = buf.readInt();
                List<AHDatabaseManager.AuctionListing> list = new ArrayList<>();
                for (int i = 0; i < size; i++) list.add(decodeAuctionListing(buf));
                return new SyncAuctionsPayload(list);
            }
            @Override
            public void encode(RegistryFriendlyByteBuf buf, SyncAuctionsPayload msg) {
                buf.writeInt(msg.auctions.size());
                for (AHDatabaseManager.AuctionListing a : msg.auctions) encodeAuctionListing(buf, a);
            }
        };
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
