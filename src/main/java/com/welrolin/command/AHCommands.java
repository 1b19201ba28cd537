/*
 * Registers the rpg_auctionhouse command tree with Brigadier and implements each handler as a
 * static method that returns 1 on success and 0 on failure. The player subcommands open the
 * auction house menu or toggle listing announcements. The admin subcommands place or remove the
 * block, page through audit logs, act on single listings, and manage categories and server orders.
 * They also back up and import data, and broadcast a maintenance warning. The handlers hand the
 * real work to static AHDatabaseManager calls and report results with translated feedback. Most
 * admin handlers that change something write a logAudit entry naming the acting admin, and only
 * after the change reports success. The class keeps no state of its own; each call reads what it
 * needs from the command context.
 */
package com.welrolin.command;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.welrolin.db.AHDatabaseManager;
import com.welrolin.inventory.AuctionHouseMenu;
import com.welrolin.registry.AHModRegistry;
import com.rpgwarehouse.storage.config.ModConfig;

import dev.architectury.registry.menu.ExtendedMenuProvider;

import net.minecraft.world.item.ItemStack;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.HitResult;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Holds only static members, so it is used without an instance. register must be called with the
 * server's dispatcher before any of the private handlers can be reached.
 */
public class AHCommands {

    /**
     * The three player subcommands have no requirement. Everything under "admin" sits behind the
     * single requires(source.hasPermission(2)) check, so a node added inside that branch inherits it
     * and a node added beside it does not. The argument order differs between the server-order
     * forms: "infinite" takes itemID, price, currency, while "hand" takes currency, then price.
     * Currency suggestions come from ModConfig currencyGroups, but suggestions don't restrict
     * input, so any typed string reaches addServerOrder. The argument types already bound the
     * numbers: page and minutes are at least 1, and every price is at least 1. String arguments
     * use StringArgumentType.string(), so a category name containing spaces must be quoted.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Every subcommand hangs off this one root literal. Which argument depths are runnable
        // depends on where executes is attached. For example, "audit" alone runs with page 1, and
        // "audit 2 Steve" filters by player. "audit Steve" does not reach the target branch,
        // because target only follows page. Under modify-listing the listingID comes before the
        // action literal, as in "modify-listing abc cancel". The remove branch asks
        // getActiveServerOrderItems for its suggestions each time the client requests completions.
        dispatcher.register(Commands.literal("rpg_auctionhouse")
                .then(Commands.literal("open")
                        .executes(AHCommands::openSelfAH))
                .then(Commands.literal("disable-listing-messages")
                        .executes(AHCommands::disableListingMessages))
                .then(Commands.literal("enable-listing-messages")
                        .executes(AHCommands::enableListingMessages))


                .then(Commands.literal("admin")
                        .requires(source -> source.hasPermission(2))
                        
                        .then(Commands.literal("create-auction-house")
                                .executes(AHCommands::adminCreateAH))
                        
                        .then(Commands.literal("remove-auction-house")
                                .executes(AHCommands::adminRemoveAH))
                        

                        
                        .then(Commands.literal("audit")
                                .executes(ctx -> adminAudit(ctx, 1, null))
                                .then(Commands.argument("page", IntegerArgumentType.integer(1))
                                        .executes(ctx -> adminAudit(ctx, IntegerArgumentType.getInteger(ctx, "page"), null))
                                        .then(Commands.argument("target", GameProfileArgument.gameProfile())
                                                .executes(ctx -> adminAudit(ctx, IntegerArgumentType.getInteger(ctx, "page"), GameProfileArgument.getGameProfiles(ctx, "target")))
                                        )
                                )
                        )

                        .then(Commands.literal("modify-listing")
                                .then(Commands.argument("listingID", StringArgumentType.string())
                                        .then(Commands.literal("cancel")
                                                .executes(AHCommands::adminCancelListing))
                                        .then(Commands.literal("complete")
                                                .executes(AHCommands::adminCompleteListing))
                                        .then(Commands.literal("price")
                                                .then(Commands.argument("newPrice", LongArgumentType.longArg(1))
                                                        .executes(AHCommands::adminChangePrice)))
                                        .then(Commands.literal("view")
                                                .executes(AHCommands::adminViewSeller))
                                )
                        )

                        .then(Commands.literal("category")
                                .then(Commands.literal("create")
                                        .then(Commands.argument("name", StringArgumentType.string())
                                                .executes(AHCommands::adminCreateCategory)))
                                .then(Commands.literal("delete")
                                        .then(Commands.argument("name", StringArgumentType.string())
                                                .executes(AHCommands::adminDeleteCategory)))
                                .then(Commands.literal("assign")
                                        .then(Commands.argument("itemID", IdentifierArgument.id())
                                                .then(Commands.argument("categoryName", StringArgumentType.string())
                                                        .executes(AHCommands::adminAssignCategory))))
                                .then(Commands.literal("list")
                                        .executes(AHCommands::adminListCategories))
                        )

                        .then(Commands.literal("server-auction")
                                .then(Commands.literal("buy")
                                        .then(Commands.literal("infinite")
                                                .then(Commands.argument("itemID", IdentifierArgument.id())
                                                        .then(Commands.argument("price", LongArgumentType.longArg(1))
                                                                .then(Commands.argument("currency", StringArgumentType.string())
                                                                        .executes(AHCommands::adminAddServerBuyOrder)))))
                                        .then(Commands.literal("hand")
                                                .then(Commands.argument("currency", StringArgumentType.string())
                                                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(ModConfig.get().currencyGroups.keySet(), builder))
                                                        .then(Commands.argument("price", LongArgumentType.longArg(1))
                                                                .executes(AHCommands::adminAddServerBuyOrderHand))))
                                )
                                .then(Commands.literal("sell")
                                        .then(Commands.literal("infinite")
                                                .then(Commands.argument("itemID", IdentifierArgument.id())
                                                        .then(Commands.argument("price", LongArgumentType.longArg(1))
                                                                .then(Commands.argument("currency", StringArgumentType.string())
                                                                        .executes(AHCommands::adminAddServerSellOrder)))))
                                        .then(Commands.literal("hand")
                                                .then(Commands.argument("currency", StringArgumentType.string())
                                                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(ModConfig.get().currencyGroups.keySet(), builder))
                                                        .then(Commands.argument("price", LongArgumentType.longArg(1))
                                                                .executes(AHCommands::adminAddServerSellOrderHand))))
                                )
                                .then(Commands.literal("remove")
                                        .then(Commands.argument("itemID", IdentifierArgument.id())
                                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(AHDatabaseManager.getActiveServerOrderItems(), builder))
                                                .then(Commands.literal("buy")
                                                        .executes(ctx -> adminRemoveServerOrder(ctx, "BUY")))
                                                .then(Commands.literal("sell")
                                                        .executes(ctx -> adminRemoveServerOrder(ctx, "SELL")))
                                        )
                                )
                                .then(Commands.literal("list")
                                        .executes(AHCommands::adminListServerOrders))
                                .then(Commands.literal("edit")
                                        .executes(AHCommands::adminEditServerOrders))
                        )

                        .then(Commands.literal("backup")
                                .then(Commands.literal("complete")
                                        .executes(AHCommands::adminBackupComplete))
                                .then(Commands.literal("player")
                                        .then(Commands.argument("target", GameProfileArgument.gameProfile())
                                                .executes(AHCommands::adminBackupPlayer)))
                        )
                        
                        .then(Commands.literal("import")
                                .then(Commands.argument("target", GameProfileArgument.gameProfile())
                                        .then(Commands.argument("backup_file", StringArgumentType.string())
                                                .executes(ctx -> adminImportPlayer(ctx, false)))))
                                
                        .then(Commands.literal("force-import")
                                .then(Commands.argument("target", GameProfileArgument.gameProfile())
                                        .then(Commands.argument("backup_file", StringArgumentType.string())
                                                .executes(ctx -> adminImportPlayer(ctx, true)))))
                                                
                        
                        .then(Commands.literal("broadcast-maintenance")
                                .then(Commands.argument("minutes", IntegerArgumentType.integer(1))
                                        .executes(AHCommands::adminBroadcastMaintenance)))
                )
        );
    }

    /**
     * Sends one chat broadcast to every online player, records who sent it, and always returns 1
     * because nothing here reports failure.
     */
    private static int adminBroadcastMaintenance(CommandContext<CommandSourceStack> context) {
        // The integer(1) bound on the argument means minutes is at least 1 by the time it is read
        // here.
        int minutes = IntegerArgumentType.getInteger(context, "minutes");
        String message = "[Auction House] WARNING: The Auction House will undergo maintenance in " + minutes + " minute(s). Listings will be paused.";
        
        // The minutes value travels as a translation argument, so each client renders the warning
        // in its own language. With false as the second argument it goes to chat rather than to
        // the action-bar overlay.
        context.getSource().getServer().getPlayerList().broadcastSystemMessage(Component.translatable("welrolin.msg.maintenance_broadcast", minutes), false);
        
        // When the source has no entity, getEntity returns null and the audit entry is
        // attributed to "Server". Every admin handler that logs repeats this same fallback.
        String adminName = context.getSource().getEntity() != null ? context.getSource().getEntity().getScoreboardName() : "Server";
        // The audit text is stored in plain English regardless of the players' languages.
        AHDatabaseManager.logAudit(adminName, "Broadcasted maintenance warning: " + minutes + " minutes.");
        
        return 1;
    }

    /**
     * Checks run in a fixed order: player first, database readiness second, then the menu open. A
     * console caller therefore gets only_players even while the database is still starting.
     */
    private static int openSelfAH(CommandContext<CommandSourceStack> context) {
        ServerPlayer player;
        try {
            // getPlayerOrException throws when the source isn't a player. The catch turns that into the
            // only_players message rather than a command error.
            player = context.getSource().getPlayerOrException();
        } catch (Exception e) {
            context.getSource().sendFailure(Component.translatable("welrolin.msg.only_players"));
            return 0;
        }
        // Opening the menu needs the database, so it is refused until isReady reports true.
        // Nothing is opened on the client in that case.
        if (!AHDatabaseManager.isReady()) {
            context.getSource().sendFailure(Component.translatable("welrolin.msg.db_not_ready"));
            return 0;
        }
        try {
            // Any exception raised while building or opening the menu is caught below, so a broken
            // open never escapes the command.
            AuctionHouseMenu.open(player);
            return 1;
        } catch (Exception e) {
            // The exception message is passed as a translation argument so the player sees the
            // cause. The full stack trace is printed for the server log.
            context.getSource().sendFailure(Component.translatable("welrolin.msg.open_fail", e.getMessage()));
            e.printStackTrace();
            return 0;
        }
    }


    /**
     * Places an auction house block at the admin's own position, facing the way the admin is
     * looking, and audits the coordinates. Only a player source can run it, because both the
     * position and the facing come from the entity.
     */
    private static int adminCreateAH(CommandContext<CommandSourceStack> context) {
        ServerPlayer admin;
        try {
            admin = context.getSource().getPlayerOrException();
        } catch (Exception e) {
            context.getSource().sendFailure(Component.translatable("welrolin.msg.only_players"));
            return 0;
        }
        try {
            // blockPosition is the block the player's feet are in. The new block replaces whatever
            // occupies that cell.
            BlockPos pos = admin.blockPosition();
            // getDirection yields a horizontal direction, which is what the FACING property
            // receives here.
            Direction facing = admin.getDirection();

            net.minecraft.world.level.block.state.BlockState state = AHModRegistry.AUCTION_HOUSE.get().defaultBlockState()
                    .setValue(com.welrolin.block.AuctionHouseBlock.FACING, facing);

            // Flag 3 combines block update (1) with sending the change to clients (2), so
            // neighbours react and players see the block at once.
            admin.level().setBlock(pos, state, 3);
            // Passing true for the second argument also echoes the success message to other
            // operators.
            context.getSource().sendSuccess(
                    () -> Component.translatable("welrolin.msg.chest_create_success", pos.getX(), pos.getY(), pos.getZ(), facing.name()),
                    true
            );
            
            // Logged only after setBlock returned without throwing. A failure jumps to the catch
            // and leaves no audit entry.
            AHDatabaseManager.logAudit(admin.getScoreboardName(), "Created Auction House Block at " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ());
            return 1;
        } catch (Exception e) {
            context.getSource().sendFailure(Component.translatable("welrolin.msg.chest_create_fail", e.getMessage()));
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Removes an auction house block only if the admin is looking at one within reach. Any other
     * target leaves the world unchanged.
     */
    private static int adminRemoveAH(CommandContext<CommandSourceStack> context) {
        ServerPlayer admin;
        try {
            admin = context.getSource().getPlayerOrException();
        } catch (Exception e) {
            context.getSource().sendFailure(Component.translatable("welrolin.msg.only_players"));
            return 0;
        }
        
        try {
            // The reach is 6 blocks from the eye. A block at 7 blocks counts as a miss and ends at
            // the chest_remove_look message.
            double maxDist = 6.0;
            // The arguments are distance, partial tick and includeFluids. With includeFluids
            // false, the ray passes through water and lava to the solid block behind them.
            HitResult hit = admin.pick(maxDist, 1.0f, false);

            // The cast to BlockHitResult is only valid once the hit type is BLOCK, so this check
            // must stay in front of the cast.
            if (hit.getType() == HitResult.Type.BLOCK) {
                BlockPos pos = ((BlockHitResult) hit).getBlockPos();
                net.minecraft.world.level.block.state.BlockState state = admin.level().getBlockState(pos);
                
                // Only blocks that are AuctionHouseBlock instances may be removed. Looking at any
                // other block falls through to the same failure as a miss.
                if (state.getBlock() instanceof com.welrolin.block.AuctionHouseBlock) {
                    // The false argument means the block drops no item when destroyed.
                    admin.level().destroyBlock(pos, false);
                    context.getSource().sendSuccess(
                            () -> Component.translatable("welrolin.msg.chest_remove_success", pos.getX(), pos.getY(), pos.getZ()),
                            true
                    );
                    AHDatabaseManager.logAudit(admin.getScoreboardName(), "Removed Auction House Block at " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ());
                    return 1;
                }
            }
            
            // One message covers three cases: no hit, a hit that is not a block, and a block of
            // another type.
            context.getSource().sendFailure(Component.translatable("welrolin.msg.chest_remove_look"));
            return 0;
        } catch (Exception e) {
            // The exception message reaches the admin here, but no stack trace is printed.
            context.getSource().sendFailure(Component.translatable("welrolin.msg.chest_remove_fail", e.getMessage()));
            return 0;
        }
    }

    /**
     * Shows one page of the global audit log at 10 entries per page, with the page number handed
     * to getAuditLogs unchanged. A page past the end yields an empty list and the audit_no_logs
     * message. That still returns 1, because an empty page is a valid answer.
     */
    private static int adminAuditLog(CommandContext<CommandSourceStack> context, int page) {
        java.util.List<String> logs = AHDatabaseManager.getAuditLogs(page, 10);
        if (logs.isEmpty()) {
            context.getSource().sendSuccess(() -> Component.translatable("welrolin.msg.audit_no_logs", page), false);
            return 1;
        }
        
        context.getSource().sendSuccess(() -> Component.translatable("welrolin.msg.audit_header", page), false);
        for (String log : logs) {
            // Each entry goes out as its own literal, untranslated chat line beneath the
            // translated header.
            context.getSource().sendSuccess(() -> Component.literal(log), false);
        }
        return 1;
    }

    /**
     * Same paging as the global log, but filtered by the profile's name rather than its UUID. The
     * name is also echoed in both the header and the empty-page message.
     */
    private static int adminAuditLogPlayer(CommandContext<CommandSourceStack> context, GameProfile profile, int page) {
        String playerName = profile.getName();
        java.util.List<String> logs = AHDatabaseManager.getPlayerAuditLogs(playerName, page, 10);
        if (logs.isEmpty()) {
            context.getSource().sendSuccess(() -> Component.translatable("welrolin.msg.audit_player_no_logs", playerName, page), false);
            return 1;
        }
        
        context.getSource().sendSuccess(() -> Component.translatable("welrolin.msg.audit_player_header", playerName, page), false);
        for (String log : logs) {
            context.getSource().sendSuccess(() -> Component.literal(log), false);
        }
        return 1;
    }

    /**
     * Dispatches between the global and per-player views. A null target comes from the forms
     * without a target argument. If the selector resolves several profiles, only the first one the
     * collection's iterator returns is used. Exceptions from either view, including database
     * errors, become error_fetching_audit.
     */
    private static int adminAudit(CommandContext<CommandSourceStack> context, int page, java.util.Collection<GameProfile> targets) {
        try {
            if (targets == null || targets.isEmpty()) {
                return adminAuditLog(context, page);
            }
            
            GameProfile profile = targets.iterator().next();
            return adminAuditLogPlayer(context, profile, page);
        } catch (Exception e) {
            context.getSource().sendFailure(Component.translatable("welrolin.msg.error_fetching_audit", e.getMessage()));
            return 0;
        }
    }

    /**
     * The listing ID is an arbitrary string from the command. forceCancelListingAdmin decides
     * whether it exists and whether it can be cancelled, and it reports that as a boolean. An
     * audit entry is written only when it returns true.
     */
    private static int adminCancelListing(CommandContext<CommandSourceStack> context) {
        String listingId = StringArgumentType.getString(context, "listingID");
        if (AHDatabaseManager.forceCancelListingAdmin(listingId)) {
            // The true flag echoes the cancellation to other operators, so the action is visible
            // beyond the caller.
            context.getSource().sendSuccess(() -> Component.translatable("welrolin.msg.cancel_success", listingId), true);
            String adminName = context.getSource().getEntity() != null ? context.getSource().getEntity().getScoreboardName() : "Server";
            AHDatabaseManager.logAudit(adminName, "Force Cancel Listing " + listingId);
            return 1;
        } else {
            context.getSource().sendFailure(Component.translatable("welrolin.msg.cancel_fail", listingId));
            return 0;
        }
    }

    /**
     * Mirrors the cancel handler, calling forceCompleteListingAdmin with its own message keys and
     * audit text.
     */
    private static int adminCompleteListing(CommandContext<CommandSourceStack> context) {
        String listingId = StringArgumentType.getString(context, "listingID");
        if (AHDatabaseManager.forceCompleteListingAdmin(listingId)) {
            context.getSource().sendSuccess(() -> Component.translatable("welrolin.msg.complete_success", listingId), true);
            String adminName = context.getSource().getEntity() != null ? context.getSource().getEntity().getScoreboardName() : "Server";
            AHDatabaseManager.logAudit(adminName, "Force Complete Listing " + listingId);
            return 1;
        } else {
            context.getSource().sendFailure(Component.translatable("welrolin.msg.complete_fail", listingId));
            return 0;
        }
    }

    /**
     * The longArg(1) bound guarantees newPrice is at least 1 before changeListingPriceAdmin sees
     * it. The failure message carries no arguments, so it cannot name the listing or the price.
     */
    private static int adminChangePrice(CommandContext<CommandSourceStack> context) {
        String listingId = StringArgumentType.getString(context, "listingID");
        long newPrice = LongArgumentType.getLong(context, "newPrice");
        if (AHDatabaseManager.changeListingPriceAdmin(listingId, newPrice)) {
            context.getSource().sendSuccess(() -> Component.translatable("welrolin.msg.change_price_success", listingId, newPrice), true);
            String adminName = context.getSource().getEntity() != null ? context.getSource().getEntity().getScoreboardName() : "Server";
            AHDatabaseManager.logAudit(adminName, "Change Listing " + listingId + " price to " + newPrice);
            return 1;
        } else {
            context.getSource().sendFailure(Component.translatable("welrolin.msg.change_price_fail"));
            return 0;
        }
    }

    /**
     * A read-only lookup: a null UUID means the listing was not found. The seller is shown as a
     * raw UUID, not a player name, and no audit entry is written because nothing changed.
     */
    private static int adminViewSeller(CommandContext<CommandSourceStack> context) {
        String listingId = StringArgumentType.getString(context, "listingID");
        java.util.UUID sellerUuid = AHDatabaseManager.getListingSellerAdmin(listingId);
        if (sellerUuid != null) {
            context.getSource().sendSuccess(() -> Component.translatable("welrolin.msg.view_seller_success", listingId, sellerUuid), true);
            return 1;
        } else {
            context.getSource().sendFailure(Component.translatable("welrolin.msg.listing_not_found"));
            return 0;
        }
    }

    /**
     * Success depends entirely on createCategory's boolean. The same name is echoed back in both
     * the success and failure messages.
     */
    private static int adminCreateCategory(CommandContext<CommandSourceStack> context) {
        String name = StringArgumentType.getString(context, "name");
        if (AHDatabaseManager.createCategory(name)) {
            context.getSource().sendSuccess(() -> Component.translatable("welrolin.msg.category_create_success", name), true);
            String adminName = context.getSource().getEntity() != null ? context.getSource().getEntity().getScoreboardName() : "Server";
            AHDatabaseManager.logAudit(adminName, "Created Category '" + name + "'");
            return 1;
        } else {
            context.getSource().sendFailure(Component.translatable("welrolin.msg.category_create_fail", name));
            return 0;
        }
    }

    /**
     * Mirrors category creation through deleteCategory. The audit entry names the category in
     * quotes, so names with spaces stay readable in the log.
     */
    private static int adminDeleteCategory(CommandContext<CommandSourceStack> context) {
        String name = StringArgumentType.getString(context, "name");
        if (AHDatabaseManager.deleteCategory(name)) {
            context.getSource().sendSuccess(() -> Component.translatable("welrolin.msg.category_delete_success", name), true);
            String adminName = context.getSource().getEntity() != null ? context.getSource().getEntity().getScoreboardName() : "Server";
            AHDatabaseManager.logAudit(adminName, "Deleted Category '" + name + "'");
            return 1;
        } else {
            context.getSource().sendFailure(Component.translatable("welrolin.msg.category_delete_fail", name));
            return 0;
        }
    }

    /**
     * Links an item id to a category by name. The try/catch turns any exception from argument
     * lookup or the database into category_assign_error.
     */
    private static int adminAssignCategory(CommandContext<CommandSourceStack> context) {
        try {
            // IdentifierArgument only parses the namespace:path syntax. An id that names no
            // registered item still reaches assignCategory.
            Identifier itemId = IdentifierArgument.getId(context, "itemID");
            String catName = StringArgumentType.getString(context, "categoryName");
            // The id is stored in its string form, for example "minecraft:diamond" when the
            // command was typed as "diamond" with the default namespace filled in.
            if (AHDatabaseManager.assignCategory(itemId.toString(), catName)) {
                context.getSource().sendSuccess(() -> Component.translatable("welrolin.msg.category_assign_success", itemId, catName), true);
                String adminName = context.getSource().getEntity() != null ? context.getSource().getEntity().getScoreboardName() : "Server";
                AHDatabaseManager.logAudit(adminName, "Assigned Item '" + itemId + "' to Category '" + catName + "'");
                return 1;
            } else {
                context.getSource().sendFailure(Component.translatable("welrolin.msg.category_assign_fail"));
                return 0;
            }
        } catch (Exception e) {
            context.getSource().sendFailure(Component.translatable("welrolin.msg.category_assign_error", e.getMessage()));
            return 0;
        }
    }

    /**
     * Lists every category name, each prefixed with "- ". An empty list gets its own message and
     * still returns 1.
     */
    private static int adminListCategories(CommandContext<CommandSourceStack> context) {
        java.util.List<String> list = AHDatabaseManager.getCategories();
        if (list.isEmpty()) {
            context.getSource().sendSuccess(() -> Component.translatable("welrolin.msg.categories_empty"), false);
            return 1;
        }

        context.getSource().sendSuccess(() -> Component.translatable("welrolin.msg.categories_header"), false);
        for (String cat : list) {
            context.getSource().sendSuccess(() -> Component.literal("- " + cat), false);
        }
        return 1;
    }

    /**
     * Creates a server BUY order for a typed item id at a fixed price in the given currency. The
     * same adminName is both stored with the order and written to the audit log.
     */
    private static int adminAddServerBuyOrder(CommandContext<CommandSourceStack> context) {
        try {
            Identifier itemId = IdentifierArgument.getId(context, "itemID");
            long price = LongArgumentType.getLong(context, "price");
            String currency = StringArgumentType.getString(context, "currency");
            // The admin name is resolved before the database call because addServerOrder takes it
            // as an argument. Most other handlers resolve it only after success.
            String adminName = context.getSource().getEntity() != null ? context.getSource().getEntity().getScoreboardName() : "Server";

            // The order type is passed as the upper-case string "BUY". adminRemoveServerOrder uses
            // the same spelling, so the two strings must stay identical.
            if (AHDatabaseManager.addServerOrder(itemId.toString(), "BUY", price, currency, adminName)) {
                context.getSource().sendSuccess(() -> Component.translatable("welrolin.msg.server_buy_order_success", itemId, price, currency), true);
                AHDatabaseManager.logAudit(adminName, "Created Server BUY Order: " + itemId + " @ " + price + " " + currency);
                return 1;
            } else {
                context.getSource().sendFailure(Component.translatable("welrolin.msg.server_order_fail"));
                return 0;
            }
        } catch (Exception e) {
            context.getSource().sendFailure(Component.translatable("welrolin.msg.server_order_error", e.getMessage()));
            return 0;
        }
    }

    /**
     * Same flow as the buy variant, except the type string is "SELL" and the success message key
     * differs.
     */
    private static int adminAddServerSellOrder(CommandContext<CommandSourceStack> context) {
        try {
            Identifier itemId = IdentifierArgument.getId(context, "itemID");
            long price = LongArgumentType.getLong(context, "price");
            String currency = StringArgumentType.getString(context, "currency");
            String adminName = context.getSource().getEntity() != null ? context.getSource().getEntity().getScoreboardName() : "Server";

            if (AHDatabaseManager.addServerOrder(itemId.toString(), "SELL", price, currency, adminName)) {
                context.getSource().sendSuccess(() -> Component.translatable("welrolin.msg.server_sell_order_success", itemId, price, currency), true);
                AHDatabaseManager.logAudit(adminName, "Created Server SELL Order: " + itemId + " @ " + price + " " + currency);
                return 1;
            } else {
                context.getSource().sendFailure(Component.translatable("welrolin.msg.server_order_fail"));
                return 0;
            }
        } catch (Exception e) {
            context.getSource().sendFailure(Component.translatable("welrolin.msg.server_order_error", e.getMessage()));
            return 0;
        }
    }

    /**
     * The type comes from the "buy" or "sell" literal and is mapped to "BUY" or "SELL", matching
     * the strings used when orders are created. Removing an order that does not exist returns
     * false and sends server_remove_order_fail naming both values.
     */
    private static int adminRemoveServerOrder(CommandContext<CommandSourceStack> context, String type) {
        try {
            Identifier itemId = IdentifierArgument.getId(context, "itemID");
            if (AHDatabaseManager.removeServerOrder(itemId.toString(), type)) {
                context.getSource().sendSuccess(() -> Component.translatable("welrolin.msg.server_remove_order_success", type, itemId), true);
                String adminName = context.getSource().getEntity() != null ? context.getSource().getEntity().getScoreboardName() : "Server";
                AHDatabaseManager.logAudit(adminName, "Removed Server " + type + " Order for " + itemId);
                return 1;
            } else {
                context.getSource().sendFailure(Component.translatable("welrolin.msg.server_remove_order_fail", type, itemId));
                return 0;
            }
        } catch (Exception e) {
            context.getSource().sendFailure(Component.translatable("welrolin.msg.server_remove_order_error", e.getMessage()));
            return 0;
        }
    }

    /**
     * Prints each entry from getServerOrdersList as a literal line beneath a translated header. An
     * empty list returns 1 with its own message.
     */
    private static int adminListServerOrders(CommandContext<CommandSourceStack> context) {
        java.util.List<String> list = AHDatabaseManager.getServerOrdersList();
        if (list.isEmpty()) {
            context.getSource().sendSuccess(() -> Component.translatable("welrolin.msg.server_orders_empty"), false);
            return 1;
        }

        context.getSource().sendSuccess(() -> Component.translatable("welrolin.msg.server_orders_header"), false);
        for (String order : list) {
            context.getSource().sendSuccess(() -> Component.literal(order), false);
        }
        return 1;
    }

    /**
     * Opens the regular AuctionHouseMenu with a fixed owner UUID and the label "Server Economy"
     * rather than the player's own identity, so the admin edits server orders through the normal
     * screen.
     */
    private static int adminEditServerOrders(CommandContext<CommandSourceStack> context) {
        ServerPlayer player;
        try {
            player = context.getSource().getPlayerOrException();
        } catch (Exception e) {
            context.getSource().sendFailure(Component.translatable("welrolin.msg.only_players"));
            return 0;
        }

        // The same UUID value is used in the extra data sent to the client and in the server-side
        // menu, so both ends build the menu for one owner.
        java.util.UUID serverUuid = java.util.UUID.fromString("00000000-0000-0000-0000-000000000000");
        try {
            // openExtendedMenu asks the provider for the menu on the server and writes
            // saveExtraData into the open packet for the client side.
            dev.architectury.registry.menu.MenuRegistry.openExtendedMenu(player, new ExtendedMenuProvider() {
                @Override
                public void saveExtraData(net.minecraft.network.FriendlyByteBuf buf) {
                    // The write order is UUID then string. The client-side menu constructor must
                    // read them back in that same order, or the data is misread.
                    buf.writeUUID(serverUuid);
                    buf.writeUtf("Server Economy");
                }

                @Override
                public net.minecraft.network.chat.Component getDisplayName() {
                    return net.minecraft.network.chat.Component.translatable("welrolin.msg.server_economy_title");
                }

                // Runs on the server. It receives the sync id chosen by the server so that the
                // client's copy and this instance pair up.
                public net.minecraft.world.inventory.AbstractContainerMenu createMenu(int syncId, net.minecraft.world.entity.player.Inventory inventory, net.minecraft.world.entity.player.Player player) {
                    return new AuctionHouseMenu(syncId, inventory, serverUuid, "Server Economy");
                }
            });
            // As AuctionHouseMenu.open does: the client's copy starts empty (warehouse, categories).
            if (player.containerMenu instanceof AuctionHouseMenu menu) com.welrolin.network.AHPackets.sendUpdateAHWarehouse(player, menu);
            // Success means only that the menu opened. Nothing here is audited, because opening
            // the editor changes no orders.
            return 1;
        } catch (Exception e) {
            context.getSource().sendFailure(Component.translatable("welrolin.msg.server_economy_fail", e.getMessage()));
            return 0;
        }
    }

    /**
     * Stamps the backup with the server's local time in yyyyMMdd-HHmmss form: eight date digits, a
     * hyphen, then six digits of 24-hour time. backupCompleteDatabase receives that stamp and
     * reports success as a boolean.
     */
    private static int adminBackupComplete(CommandContext<CommandSourceStack> context) {
        String serverTime = new java.text.SimpleDateFormat("yyyyMMdd-HHmmss").format(new java.util.Date());
        boolean success = AHDatabaseManager.backupCompleteDatabase(serverTime);
        
        if (success) {
            context.getSource().sendSuccess(() -> Component.translatable("welrolin.msg.backup_db_success"), true);
            String adminName = context.getSource().getEntity() != null ? context.getSource().getEntity().getScoreboardName() : "Server";
            AHDatabaseManager.logAudit(adminName, "Backup Complete Database");
            return 1;
        } else {
            context.getSource().sendFailure(Component.translatable("welrolin.msg.backup_db_fail"));
            return 0;
        }
    }

    /**
     * Backs up one player's auction data. The profile's UUID and name are both passed, so the
     * backup can be identified by either. The timestamp uses the same pattern as the full database
     * backup.
     */
    private static int adminBackupPlayer(CommandContext<CommandSourceStack> context) {
        try {
            java.util.Collection<GameProfile> targets = GameProfileArgument.getGameProfiles(context, "target");
            // A selector that matches nobody yields an empty collection. That case is reported as
            // player_not_found before any backup starts.
            if (targets.isEmpty()) {
                context.getSource().sendFailure(Component.translatable("welrolin.msg.player_not_found"));
                return 0;
            }
            // When the selector matches several profiles, only the first from the iterator is
            // backed up.
            GameProfile profile = targets.iterator().next();
            java.util.UUID uuid = profile.getId();
            String name = profile.getName();
            
            String serverTime = new java.text.SimpleDateFormat("yyyyMMdd-HHmmss").format(new java.util.Date());
            boolean success = AHDatabaseManager.backupPlayerAH(uuid, name, serverTime);
            
            if (success) {
                context.getSource().sendSuccess(() -> Component.translatable("welrolin.msg.backup_player_success", name), true);
                String adminName = context.getSource().getEntity() != null ? context.getSource().getEntity().getScoreboardName() : "Server";
                AHDatabaseManager.logAudit(adminName, "Backup Player AH data: " + name);
                return 1;
            } else {
                context.getSource().sendFailure(Component.translatable("welrolin.msg.backup_player_fail"));
                return 0;
            }
        } catch (Exception e) {
            context.getSource().sendFailure(Component.translatable("welrolin.msg.error", e.getMessage()));
            return 0;
        }
    }
    
    /**
     * Restores one player's data from a backup file. The force flag comes from the literal used:
     * false for "import" and true for "force-import". Both paths pass it straight to
     * importPlayerAH.
     */
    private static int adminImportPlayer(CommandContext<CommandSourceStack> context, boolean force) {
        try {
            java.util.Collection<GameProfile> targets = GameProfileArgument.getGameProfiles(context, "target");
            if (targets.isEmpty()) {
                context.getSource().sendFailure(Component.translatable("welrolin.msg.player_not_found"));
                return 0;
            }
            GameProfile profile = targets.iterator().next();
            java.util.UUID uuid = profile.getId();
            String name = profile.getName();
            String fileName = StringArgumentType.getString(context, "backup_file");
            
            // The relative folder name resolves against the server process's working directory.
            // The typed file name is then joined onto it exactly as given.
            java.io.File backupDir = new java.io.File("RPG Auction House Backups");
            java.io.File backupFile = new java.io.File(backupDir, fileName);
            
            // The result is a status string rather than a boolean. "SUCCESS" and "UUID_MISMATCH"
            // get dedicated messages, and any other value is shown to the admin as-is inside
            // import_player_fail.
            String result = AHDatabaseManager.importPlayerAH(uuid, backupFile, force);
            if (result.equals("SUCCESS")) {
                context.getSource().sendSuccess(() -> Component.translatable("welrolin.msg.import_player_success", name), true);
                String adminName = context.getSource().getEntity() != null ? context.getSource().getEntity().getScoreboardName() : "Server";
                // The audit entry records whether force was used, for example "(Force: true)" for
                // force-import.
                AHDatabaseManager.logAudit(adminName, "Imported Player AH data: " + name + " (Force: " + force + ")");
                return 1;
            } else if (result.equals("UUID_MISMATCH")) {
                // The import path produces UUID_MISMATCH and the force path passes force as true,
                // so force-import is the route left to the admin after this message.
                context.getSource().sendFailure(Component.translatable("welrolin.msg.uuid_mismatch"));
                return 0;
            } else {
                context.getSource().sendFailure(Component.translatable("welrolin.msg.import_player_fail", result));
                return 0;
            }
        } catch (Exception e) {
            context.getSource().sendFailure(Component.translatable("welrolin.msg.import_player_error", e.getMessage()));
            return 0;
        }
    }

    /**
     * Buy order for the item in the stack from getMainHandItem. Only the item's registry id is stored,
     * so count and any other stack data are ignored. A non-player source fails in getPlayerOrException
     * inside this try and gets server_order_error, not only_players.
     */
    private static int adminAddServerBuyOrderHand(CommandContext<CommandSourceStack> context) {
        try {
            ServerPlayer player = context.getSource().getPlayerOrException();
            ItemStack stack = player.getMainHandItem();
            if (stack.isEmpty()) {
                context.getSource().sendFailure(Component.translatable("welrolin.msg.must_hold_item"));
                return 0;
            }
            // The key is the registry id of the held item's type, for example "minecraft:diamond".
            // Name, enchantments and other stack data play no part in the order.
            Identifier itemId = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem());
            long price = LongArgumentType.getLong(context, "price");
            String currency = StringArgumentType.getString(context, "currency");
            // Unlike the typed-id variant, the name always comes from the player, since this path
            // cannot run without one.
            String adminName = player.getScoreboardName();

            if (AHDatabaseManager.addServerOrder(itemId.toString(), "BUY", price, currency, adminName)) {
                context.getSource().sendSuccess(() -> Component.translatable("welrolin.msg.server_buy_order_success", itemId, price, currency), true);
                AHDatabaseManager.logAudit(adminName, "Created Server BUY Order: " + itemId + " @ " + price + " " + currency);
                return 1;
            } else {
                context.getSource().sendFailure(Component.translatable("welrolin.msg.server_order_fail"));
                return 0;
            }
        } catch (Exception e) {
            context.getSource().sendFailure(Component.translatable("welrolin.msg.server_order_error", e.getMessage()));
            return 0;
        }
    }

    /**
     * Identical to the buy-from-hand handler except for the "SELL" type string and the success
     * message key. It likewise fails with server_order_error rather than only_players for a
     * non-player source.
     */
    private static int adminAddServerSellOrderHand(CommandContext<CommandSourceStack> context) {
        try {
            ServerPlayer player = context.getSource().getPlayerOrException();
            ItemStack stack = player.getMainHandItem();
            if (stack.isEmpty()) {
                context.getSource().sendFailure(Component.translatable("welrolin.msg.must_hold_item"));
                return 0;
            }
            Identifier itemId = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem());
            long price = LongArgumentType.getLong(context, "price");
            String currency = StringArgumentType.getString(context, "currency");
            String adminName = player.getScoreboardName();

            if (AHDatabaseManager.addServerOrder(itemId.toString(), "SELL", price, currency, adminName)) {
                context.getSource().sendSuccess(() -> Component.translatable("welrolin.msg.server_sell_order_success", itemId, price, currency), true);
                AHDatabaseManager.logAudit(adminName, "Created Server SELL Order: " + itemId + " @ " + price + " " + currency);
                return 1;
            } else {
                context.getSource().sendFailure(Component.translatable("welrolin.msg.server_order_fail"));
                return 0;
            }
        } catch (Exception e) {
            context.getSource().sendFailure(Component.translatable("welrolin.msg.server_order_error", e.getMessage()));
            return 0;
        }
    }

    /**
     * Per-player opt-out from listing announcements, keyed by getUUID. Passing true means
     * disabled. The two feedback texts here are literal English, not translation keys.
     */
    private static int disableListingMessages(CommandContext<CommandSourceStack> context) {
        ServerPlayer player;
        try {
            player = context.getSource().getPlayerOrException();
        } catch (Exception e) {
            context.getSource().sendFailure(Component.literal("Only players can use this command."));
            return 0;
        }
        // The opt-out is stored through the database manager, so the command is refused until it
        // is ready. No preference is written in that case.
        if (!AHDatabaseManager.isReady()) {
            context.getSource().sendFailure(Component.translatable("welrolin.msg.db_not_ready"));
            return 0;
        }
        // Keyed by the player's UUID, so the setting follows the account across name changes.
        AHDatabaseManager.setListingAnnouncementsDisabled(player.getUUID(), true);
        context.getSource().sendSuccess(() -> Component.literal("Listing announcements disabled."), false);
        return 1;
    }

    /**
     * The counterpart of disableListingMessages, passing false to clear the opt-out. The player
     * and readiness checks and the literal English feedback are the same.
     */
    private static int enableListingMessages(CommandContext<CommandSourceStack> context) {
        ServerPlayer player;
        try {
            player = context.getSource().getPlayerOrException();
        } catch (Exception e) {
            context.getSource().sendFailure(Component.literal("Only players can use this command."));
            return 0;
        }
        if (!AHDatabaseManager.isReady()) {
            context.getSource().sendFailure(Component.translatable("welrolin.msg.db_not_ready"));
            return 0;
        }
        // Calling it when announcements are already enabled still writes false and reports
        // success.
        AHDatabaseManager.setListingAnnouncementsDisabled(player.getUUID(), false);
        context.getSource().sendSuccess(() -> Component.literal("Listing announcements enabled."), false);
        return 1;
    }
}
