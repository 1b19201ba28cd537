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

import net.minecraft.class_1799;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2191;
import net.minecraft.class_2232;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_239;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3965;

/**
 * Brigadier command tree for /rpg_auctionhouse and its handlers. Every handler returns 1 when the
 * action went through and 0 when it was refused or failed, after telling the source why. Storage
 * and the audit log both go through AHDatabaseManager.
 */
public class AHCommands {

    /**
     * The three player subcommands have no requirement. Everything under "admin" sits behind the
     * single requires(source.method_9259(2)) check, so a node added inside that branch inherits it
     * and a node added beside it does not. The argument order differs between the server-order
     * forms: "infinite" takes itemID, price, currency, while "hand" takes currency, then price.
     * Currency suggestions come from ModConfig currencyGroups, but suggestions don't restrict
     * input, so any typed string reaches addServerOrder. The argument types already bound the
     * numbers: page and minutes are at least 1, and every price is at least 1. String arguments
     * use StringArgumentType.string(), so a category name containing spaces must be quoted.
     */
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("rpg_auctionhouse")
                .then(class_2170.method_9247("open")
                        .executes(AHCommands::openSelfAH))
                .then(class_2170.method_9247("disable-listing-messages")
                        .executes(AHCommands::disableListingMessages))
                .then(class_2170.method_9247("enable-listing-messages")
                        .executes(AHCommands::enableListingMessages))


                .then(class_2170.method_9247("admin")
                        .requires(source -> source.method_9259(2))
                        
                        .then(class_2170.method_9247("create-auction-house")
                                .executes(AHCommands::adminCreateAH))
                        
                        .then(class_2170.method_9247("remove-auction-house")
                                .executes(AHCommands::adminRemoveAH))
                        

                        
                        .then(class_2170.method_9247("audit")
                                .executes(ctx -> adminAudit(ctx, 1, null))
                                .then(class_2170.method_9244("page", IntegerArgumentType.integer(1))
                                        .executes(ctx -> adminAudit(ctx, IntegerArgumentType.getInteger(ctx, "page"), null))
                                        .then(class_2170.method_9244("target", class_2191.method_9329())
                                                .executes(ctx -> adminAudit(ctx, IntegerArgumentType.getInteger(ctx, "page"), class_2191.method_9330(ctx, "target")))
                                        )
                                )
                        )

                        .then(class_2170.method_9247("modify-listing")
                                .then(class_2170.method_9244("listingID", StringArgumentType.string())
                                        .then(class_2170.method_9247("cancel")
                                                .executes(AHCommands::adminCancelListing))
                                        .then(class_2170.method_9247("complete")
                                                .executes(AHCommands::adminCompleteListing))
                                        .then(class_2170.method_9247("price")
                                                .then(class_2170.method_9244("newPrice", LongArgumentType.longArg(1))
                                                        .executes(AHCommands::adminChangePrice)))
                                        .then(class_2170.method_9247("view")
                                                .executes(AHCommands::adminViewSeller))
                                )
                        )

                        .then(class_2170.method_9247("category")
                                .then(class_2170.method_9247("create")
                                        .then(class_2170.method_9244("name", StringArgumentType.string())
                                                .executes(AHCommands::adminCreateCategory)))
                                .then(class_2170.method_9247("delete")
                                        .then(class_2170.method_9244("name", StringArgumentType.string())
                                                .executes(AHCommands::adminDeleteCategory)))
                                .then(class_2170.method_9247("assign")
                                        .then(class_2170.method_9244("itemID", class_2232.method_9441())
                                                .then(class_2170.method_9244("categoryName", StringArgumentType.string())
                                                        .executes(AHCommands::adminAssignCategory))))
                                .then(class_2170.method_9247("list")
                                        .executes(AHCommands::adminListCategories))
                        )

                        .then(class_2170.method_9247("server-auction")
                                .then(class_2170.method_9247("buy")
                                        .then(class_2170.method_9247("infinite")
                                                .then(class_2170.method_9244("itemID", class_2232.method_9441())
                                                        .then(class_2170.method_9244("price", LongArgumentType.longArg(1))
                                                                .then(class_2170.method_9244("currency", StringArgumentType.string())
                                                                        .executes(AHCommands::adminAddServerBuyOrder)))))
                                        .then(class_2170.method_9247("hand")
                                                .then(class_2170.method_9244("currency", StringArgumentType.string())
                                                        .suggests((ctx, builder) -> class_2172.method_9265(ModConfig.get().currencyGroups.keySet(), builder))
                                                        .then(class_2170.method_9244("price", LongArgumentType.longArg(1))
                                                                .executes(AHCommands::adminAddServerBuyOrderHand))))
                                )
                                .then(class_2170.method_9247("sell")
                                        .then(class_2170.method_9247("infinite")
                                                .then(class_2170.method_9244("itemID", class_2232.method_9441())
                                                        .then(class_2170.method_9244("price", LongArgumentType.longArg(1))
                                                                .then(class_2170.method_9244("currency", StringArgumentType.string())
                                                                        .executes(AHCommands::adminAddServerSellOrder)))))
                                        .then(class_2170.method_9247("hand")
                                                .then(class_2170.method_9244("currency", StringArgumentType.string())
                                                        .suggests((ctx, builder) -> class_2172.method_9265(ModConfig.get().currencyGroups.keySet(), builder))
                                                        .then(class_2170.method_9244("price", LongArgumentType.longArg(1))
                                                                .executes(AHCommands::adminAddServerSellOrderHand))))
                                )
                                .then(class_2170.method_9247("remove")
                                        .then(class_2170.method_9244("itemID", class_2232.method_9441())
                                                .suggests((ctx, builder) -> class_2172.method_9265(AHDatabaseManager.getActiveServerOrderItems(), builder))
                                                .then(class_2170.method_9247("buy")
                                                        .executes(ctx -> adminRemoveServerOrder(ctx, "BUY")))
                                                .then(class_2170.method_9247("sell")
                                                        .executes(ctx -> adminRemoveServerOrder(ctx, "SELL")))
                                        )
                                )
                                .then(class_2170.method_9247("list")
                                        .executes(AHCommands::adminListServerOrders))
                                .then(class_2170.method_9247("edit")
                                        .executes(AHCommands::adminEditServerOrders))
                        )

                        .then(class_2170.method_9247("backup")
                                .then(class_2170.method_9247("complete")
                                        .executes(AHCommands::adminBackupComplete))
                                .then(class_2170.method_9247("player")
                                        .then(class_2170.method_9244("target", class_2191.method_9329())
                                                .executes(AHCommands::adminBackupPlayer)))
                        )
                        
                        .then(class_2170.method_9247("import")
                                .then(class_2170.method_9244("target", class_2191.method_9329())
                                        .then(class_2170.method_9244("backup_file", StringArgumentType.string())
                                                .executes(ctx -> adminImportPlayer(ctx, false)))))
                                
                        .then(class_2170.method_9247("force-import")
                                .then(class_2170.method_9244("target", class_2191.method_9329())
                                        .then(class_2170.method_9244("backup_file", StringArgumentType.string())
                                                .executes(ctx -> adminImportPlayer(ctx, true)))))
                                                
                        
                        .then(class_2170.method_9247("broadcast-maintenance")
                                .then(class_2170.method_9244("minutes", IntegerArgumentType.integer(1))
                                        .executes(AHCommands::adminBroadcastMaintenance)))
                )
        );
    }

    /**
     * Announces a maintenance countdown to every player and records it in the audit log. Nothing
     * in this method schedules or pauses anything.
     */
    private static int adminBroadcastMaintenance(CommandContext<class_2168> context) {
        int minutes = IntegerArgumentType.getInteger(context, "minutes");
        String message = "[Auction House] WARNING: The Auction House will undergo maintenance in " + minutes + " minute(s). Listings will be paused.";
        
        ((class_2168) context.getSource()).method_9211().method_3760().method_43514(class_2561.method_43469("welrolin.msg.maintenance_broadcast", new Object[]{minutes}), false);
        
        // When the source has no entity, method_9228 returns null and the audit entry is
        // attributed to "Server". Every admin handler that logs repeats this same fallback.
        String adminName = ((class_2168) context.getSource()).method_9228() != null ? ((class_2168) context.getSource()).method_9228().method_5820() : "Server";
        AHDatabaseManager.logAudit(adminName, "Broadcasted maintenance warning: " + minutes + " minutes.");
        
        return 1;
    }

    /**
     * Opens the caller's auction house. The player check runs first, so a non-player source gets
     * only_players even while the database is not ready.
     */
    private static int openSelfAH(CommandContext<class_2168> context) {
        class_3222 player;
        try {
            // method_9207 throws when the source isn't a player. The catch turns that into the
            // only_players message rather than a command error.
            player = ((class_2168) context.getSource()).method_9207();
        } catch (Exception e) {
            ((class_2168) context.getSource()).method_9213(class_2561.method_43471("welrolin.msg.only_players"));
            return 0;
        }
        // Refuses before touching AuctionHouseMenu while AHDatabaseManager reports it is not
        // ready.
        if (!AHDatabaseManager.isReady()) {
            ((class_2168) context.getSource()).method_9213(class_2561.method_43471("welrolin.msg.db_not_ready"));
            return 0;
        }
        try {
            AuctionHouseMenu.open(player);
            return 1;
        } catch (Exception e) {
            ((class_2168) context.getSource()).method_9213(class_2561.method_43469("welrolin.msg.open_fail", new Object[]{e.getMessage()}));
            // The stack trace goes to the log in addition to the short open_fail message sent to
            // the caller.
            e.printStackTrace();
            return 0;
        }
    }


    /**
     * Places an auction house block at the admin's own position, turned to the admin's facing
     * direction. Whatever occupied that position is replaced.
     */
    private static int adminCreateAH(CommandContext<class_2168> context) {
        class_3222 admin;
        try {
            admin = ((class_2168) context.getSource()).method_9207();
        } catch (Exception e) {
            ((class_2168) context.getSource()).method_9213(class_2561.method_43471("welrolin.msg.only_players"));
            return 0;
        }
        try {
            class_2338 pos = admin.method_24515();
            class_2350 facing = admin.method_5735();

            // Starts from the block's default state and overrides only FACING, so every other
            // property keeps its default.
            net.minecraft.class_2680 state = AHModRegistry.AUCTION_HOUSE.get().method_9564()
                    .method_11657(com.welrolin.block.AuctionHouseBlock.FACING, facing);

            admin.method_37908().method_8652(pos, state, 3);
            ((class_2168) context.getSource()).method_9226(
                    () -> class_2561.method_43469("welrolin.msg.chest_create_success", new Object[]{pos.method_10263(), pos.method_10264(), pos.method_10260(), facing.name()}),
                    true
            );
            
            // The audit entry is written only after the block was set. An exception skips both the
            // success message and the log entry.
            AHDatabaseManager.logAudit(admin.method_5820(), "Created Auction House Block at " + pos.method_10263() + ", " + pos.method_10264() + ", " + pos.method_10260());
            return 1;
        } catch (Exception e) {
            ((class_2168) context.getSource()).method_9213(class_2561.method_43469("welrolin.msg.chest_create_fail", new Object[]{e.getMessage()}));
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Removes the auction house block the admin is looking at. Looking at nothing, at a block
     * beyond reach, or at any other block gives chest_remove_look and returns 0.
     */
    private static int adminRemoveAH(CommandContext<class_2168> context) {
        class_3222 admin;
        try {
            admin = ((class_2168) context.getSource()).method_9207();
        } catch (Exception e) {
            ((class_2168) context.getSource()).method_9213(class_2561.method_43471("welrolin.msg.only_players"));
            return 0;
        }
        
        try {
            // Reach for the look-up. A block farther than 6.0 away counts as a miss.
            double maxDist = 6.0;
            class_239 hit = admin.method_5745(maxDist, 1.0f, false);

            // The cast to class_3965 is only valid once the hit type is field_1332, so this check
            // must stay in front of the cast.
            if (hit.method_17783() == class_239.class_240.field_1332) {
                class_2338 pos = ((class_3965) hit).method_17777();
                net.minecraft.class_2680 state = admin.method_37908().method_8320(pos);
                
                // Uses instanceof, so any subclass of AuctionHouseBlock is removed as well.
                if (state.method_26204() instanceof com.welrolin.block.AuctionHouseBlock) {
                    admin.method_37908().method_22352(pos, false);
                    ((class_2168) context.getSource()).method_9226(
                            () -> class_2561.method_43469("welrolin.msg.chest_remove_success", new Object[]{pos.method_10263(), pos.method_10264(), pos.method_10260()}),
                            true
                    );
                    AHDatabaseManager.logAudit(admin.method_5820(), "Removed Auction House Block at " + pos.method_10263() + ", " + pos.method_10264() + ", " + pos.method_10260());
                    return 1;
                }
            }
            
            ((class_2168) context.getSource()).method_9213(class_2561.method_43471("welrolin.msg.chest_remove_look"));
            return 0;
        } catch (Exception e) {
            ((class_2168) context.getSource()).method_9213(class_2561.method_43469("welrolin.msg.chest_remove_fail", new Object[]{e.getMessage()}));
            // Unlike adminCreateAH, failures here send only the message and print no stack trace.
            return 0;
        }
    }

    /**
     * Shows one page of the global audit log, 10 entries per page. An empty page, including one
     * past the end, still returns 1, with audit_no_logs naming the page.
     */
    private static int adminAuditLog(CommandContext<class_2168> context, int page) {
        java.util.List<String> logs = AHDatabaseManager.getAuditLogs(page, 10);
        if (logs.isEmpty()) {
            ((class_2168) context.getSource()).method_9226(() -> class_2561.method_43469("welrolin.msg.audit_no_logs", new Object[]{page}), false);
            return 1;
        }
        
        ((class_2168) context.getSource()).method_9226(() -> class_2561.method_43469("welrolin.msg.audit_header", new Object[]{page}), false);
        for (String log : logs) {
            ((class_2168) context.getSource()).method_9226(() -> class_2561.method_43470(log), false);
        }
        return 1;
    }

    /**
     * Same paging as adminAuditLog, but filtered by the profile's name string, not its UUID.
     */
    private static int adminAuditLogPlayer(CommandContext<class_2168> context, GameProfile profile, int page) {
        String playerName = profile.getName();
        java.util.List<String> logs = AHDatabaseManager.getPlayerAuditLogs(playerName, page, 10);
        if (logs.isEmpty()) {
            ((class_2168) context.getSource()).method_9226(() -> class_2561.method_43469("welrolin.msg.audit_player_no_logs", new Object[]{playerName, page}), false);
            return 1;
        }
        
        ((class_2168) context.getSource()).method_9226(() -> class_2561.method_43469("welrolin.msg.audit_player_header", new Object[]{playerName, page}), false);
        for (String log : logs) {
            ((class_2168) context.getSource()).method_9226(() -> class_2561.method_43470(log), false);
        }
        return 1;
    }

    /**
     * With no target argument, targets is null and the global log is shown. The target argument
     * can resolve to several profiles, and only the first one from the iterator is used. The
     * target is resolved inside the registering lambda before this try, so an exception there
     * reaches the dispatcher rather than error_fetching_audit.
     */
    private static int adminAudit(CommandContext<class_2168> context, int page, java.util.Collection<GameProfile> targets) {
        try {
            if (targets == null || targets.isEmpty()) {
                return adminAuditLog(context, page);
            }
            
            GameProfile profile = targets.iterator().next();
            return adminAuditLogPlayer(context, profile, page);
        } catch (Exception e) {
            ((class_2168) context.getSource()).method_9213(class_2561.method_43469("welrolin.msg.error_fetching_audit", new Object[]{e.getMessage()}));
            return 0;
        }
    }

    /**
     * Force-cancels by the listing id string, and AHDatabaseManager decides whether the id exists.
     * An audit entry is written only on success. On failure the caller gets cancel_fail with the
     * id and nothing is logged.
     */
    private static int adminCancelListing(CommandContext<class_2168> context) {
        String listingId = StringArgumentType.getString(context, "listingID");
        if (AHDatabaseManager.forceCancelListingAdmin(listingId)) {
            ((class_2168) context.getSource()).method_9226(() -> class_2561.method_43469("welrolin.msg.cancel_success", new Object[]{listingId}), true);
            String adminName = ((class_2168) context.getSource()).method_9228() != null ? ((class_2168) context.getSource()).method_9228().method_5820() : "Server";
            AHDatabaseManager.logAudit(adminName, "Force Cancel Listing " + listingId);
            return 1;
        } else {
            ((class_2168) context.getSource()).method_9213(class_2561.method_43469("welrolin.msg.cancel_fail", new Object[]{listingId}));
            return 0;
        }
    }

    /**
     * Same flow as adminCancelListing: success feedback first, audit only on success, and
     * complete_fail with the id otherwise.
     */
    private static int adminCompleteListing(CommandContext<class_2168> context) {
        String listingId = StringArgumentType.getString(context, "listingID");
        if (AHDatabaseManager.forceCompleteListingAdmin(listingId)) {
            ((class_2168) context.getSource()).method_9226(() -> class_2561.method_43469("welrolin.msg.complete_success", new Object[]{listingId}), true);
            String adminName = ((class_2168) context.getSource()).method_9228() != null ? ((class_2168) context.getSource()).method_9228().method_5820() : "Server";
            AHDatabaseManager.logAudit(adminName, "Force Complete Listing " + listingId);
            return 1;
        } else {
            ((class_2168) context.getSource()).method_9213(class_2561.method_43469("welrolin.msg.complete_fail", new Object[]{listingId}));
            return 0;
        }
    }

    /**
     * newPrice is already at least 1 through longArg(1). change_price_fail carries no id, so an
     * unknown listing and any other refusal read the same to the caller.
     */
    private static int adminChangePrice(CommandContext<class_2168> context) {
        String listingId = StringArgumentType.getString(context, "listingID");
        long newPrice = LongArgumentType.getLong(context, "newPrice");
        if (AHDatabaseManager.changeListingPriceAdmin(listingId, newPrice)) {
            ((class_2168) context.getSource()).method_9226(() -> class_2561.method_43469("welrolin.msg.change_price_success", new Object[]{listingId, newPrice}), true);
            String adminName = ((class_2168) context.getSource()).method_9228() != null ? ((class_2168) context.getSource()).method_9228().method_5820() : "Server";
            AHDatabaseManager.logAudit(adminName, "Change Listing " + listingId + " price to " + newPrice);
            return 1;
        } else {
            ((class_2168) context.getSource()).method_9213(class_2561.method_43471("welrolin.msg.change_price_fail"));
            return 0;
        }
    }

    /**
     * Read-only, so no audit entry is written. A null seller UUID is reported as
     * listing_not_found.
     */
    private static int adminViewSeller(CommandContext<class_2168> context) {
        String listingId = StringArgumentType.getString(context, "listingID");
        java.util.UUID sellerUuid = AHDatabaseManager.getListingSellerAdmin(listingId);
        if (sellerUuid != null) {
            ((class_2168) context.getSource()).method_9226(() -> class_2561.method_43469("welrolin.msg.view_seller_success", new Object[]{listingId, sellerUuid}), true);
            return 1;
        } else {
            ((class_2168) context.getSource()).method_9213(class_2561.method_43471("welrolin.msg.listing_not_found"));
            return 0;
        }
    }

    /**
     * The name is passed exactly as typed. A false result from createCategory becomes
     * category_create_fail naming it, with no audit entry.
     */
    private static int adminCreateCategory(CommandContext<class_2168> context) {
        String name = StringArgumentType.getString(context, "name");
        if (AHDatabaseManager.createCategory(name)) {
            ((class_2168) context.getSource()).method_9226(() -> class_2561.method_43469("welrolin.msg.category_create_success", new Object[]{name}), true);
            String adminName = ((class_2168) context.getSource()).method_9228() != null ? ((class_2168) context.getSource()).method_9228().method_5820() : "Server";
            AHDatabaseManager.logAudit(adminName, "Created Category '" + name + "'");
            return 1;
        } else {
            ((class_2168) context.getSource()).method_9213(class_2561.method_43469("welrolin.msg.category_create_fail", new Object[]{name}));
            return 0;
        }
    }

    /**
     * Mirrors adminCreateCategory. Only a successful delete is audited.
     */
    private static int adminDeleteCategory(CommandContext<class_2168> context) {
        String name = StringArgumentType.getString(context, "name");
        if (AHDatabaseManager.deleteCategory(name)) {
            ((class_2168) context.getSource()).method_9226(() -> class_2561.method_43469("welrolin.msg.category_delete_success", new Object[]{name}), true);
            String adminName = ((class_2168) context.getSource()).method_9228() != null ? ((class_2168) context.getSource()).method_9228().method_5820() : "Server";
            AHDatabaseManager.logAudit(adminName, "Deleted Category '" + name + "'");
            return 1;
        } else {
            ((class_2168) context.getSource()).method_9213(class_2561.method_43469("welrolin.msg.category_delete_fail", new Object[]{name}));
            return 0;
        }
    }

    /**
     * The item id is stored through toString(), so whatever assignCategory matches on is that
     * string form. A false result and an exception give different messages: category_assign_fail
     * and category_assign_error.
     */
    private static int adminAssignCategory(CommandContext<class_2168> context) {
        try {
            class_2960 itemId = class_2232.method_9443(context, "itemID");
            String catName = StringArgumentType.getString(context, "categoryName");
            if (AHDatabaseManager.assignCategory(itemId.toString(), catName)) {
                ((class_2168) context.getSource()).method_9226(() -> class_2561.method_43469("welrolin.msg.category_assign_success", new Object[]{itemId, catName}), true);
                String adminName = ((class_2168) context.getSource()).method_9228() != null ? ((class_2168) context.getSource()).method_9228().method_5820() : "Server";
                AHDatabaseManager.logAudit(adminName, "Assigned Item '" + itemId + "' to Category '" + catName + "'");
                return 1;
            } else {
                ((class_2168) context.getSource()).method_9213(class_2561.method_43471("welrolin.msg.category_assign_fail"));
                return 0;
            }
        } catch (Exception e) {
            ((class_2168) context.getSource()).method_9213(class_2561.method_43469("welrolin.msg.category_assign_error", new Object[]{e.getMessage()}));
            return 0;
        }
    }

    /**
     * An empty list still returns 1. Each category is sent as its own line with a "- " prefix.
     */
    private static int adminListCategories(CommandContext<class_2168> context) {
        java.util.List<String> list = AHDatabaseManager.getCategories();
        if (list.isEmpty()) {
            ((class_2168) context.getSource()).method_9226(() -> class_2561.method_43471("welrolin.msg.categories_empty"), false);
            return 1;
        }

        ((class_2168) context.getSource()).method_9226(() -> class_2561.method_43471("welrolin.msg.categories_header"), false);
        for (String cat : list) {
            ((class_2168) context.getSource()).method_9226(() -> class_2561.method_43470("- " + cat), false);
        }
        return 1;
    }

    /**
     * Creates a BUY server order from typed arguments. The "BUY" and "SELL" literals here must
     * match the type strings that adminRemoveServerOrder passes, or removal won't find the order.
     * The admin name is also handed to addServerOrder, in addition to the audit log.
     */
    private static int adminAddServerBuyOrder(CommandContext<class_2168> context) {
        try {
            class_2960 itemId = class_2232.method_9443(context, "itemID");
            long price = LongArgumentType.getLong(context, "price");
            String currency = StringArgumentType.getString(context, "currency");
            String adminName = ((class_2168) context.getSource()).method_9228() != null ? ((class_2168) context.getSource()).method_9228().method_5820() : "Server";

            if (AHDatabaseManager.addServerOrder(itemId.toString(), "BUY", price, currency, adminName)) {
                ((class_2168) context.getSource()).method_9226(() -> class_2561.method_43469("welrolin.msg.server_buy_order_success", new Object[]{itemId, price, currency}), true);
                AHDatabaseManager.logAudit(adminName, "Created Server BUY Order: " + itemId + " @ " + price + " " + currency);
                return 1;
            } else {
                ((class_2168) context.getSource()).method_9213(class_2561.method_43471("welrolin.msg.server_order_fail"));
                return 0;
            }
        } catch (Exception e) {
            ((class_2168) context.getSource()).method_9213(class_2561.method_43469("welrolin.msg.server_order_error", new Object[]{e.getMessage()}));
            return 0;
        }
    }

    /**
     * SELL counterpart of adminAddServerBuyOrder. Only the type literal and the message keys
     * differ.
     */
    private static int adminAddServerSellOrder(CommandContext<class_2168> context) {
        try {
            class_2960 itemId = class_2232.method_9443(context, "itemID");
            long price = LongArgumentType.getLong(context, "price");
            String currency = StringArgumentType.getString(context, "currency");
            String adminName = ((class_2168) context.getSource()).method_9228() != null ? ((class_2168) context.getSource()).method_9228().method_5820() : "Server";

            if (AHDatabaseManager.addServerOrder(itemId.toString(), "SELL", price, currency, adminName)) {
                ((class_2168) context.getSource()).method_9226(() -> class_2561.method_43469("welrolin.msg.server_sell_order_success", new Object[]{itemId, price, currency}), true);
                AHDatabaseManager.logAudit(adminName, "Created Server SELL Order: " + itemId + " @ " + price + " " + currency);
                return 1;
            } else {
                ((class_2168) context.getSource()).method_9213(class_2561.method_43471("welrolin.msg.server_order_fail"));
                return 0;
            }
        } catch (Exception e) {
            ((class_2168) context.getSource()).method_9213(class_2561.method_43469("welrolin.msg.server_order_error", new Object[]{e.getMessage()}));
            return 0;
        }
    }

    /**
     * type is "BUY" or "SELL", taken from the literal branch chosen. Removal is keyed by item id
     * plus type, so a buy order and a sell order for the same item are removed separately.
     */
    private static int adminRemoveServerOrder(CommandContext<class_2168> context, String type) {
        try {
            class_2960 itemId = class_2232.method_9443(context, "itemID");
            if (AHDatabaseManager.removeServerOrder(itemId.toString(), type)) {
                ((class_2168) context.getSource()).method_9226(() -> class_2561.method_43469("welrolin.msg.server_remove_order_success", new Object[]{type, itemId}), true);
                String adminName = ((class_2168) context.getSource()).method_9228() != null ? ((class_2168) context.getSource()).method_9228().method_5820() : "Server";
                AHDatabaseManager.logAudit(adminName, "Removed Server " + type + " Order for " + itemId);
                return 1;
            } else {
                ((class_2168) context.getSource()).method_9213(class_2561.method_43469("welrolin.msg.server_remove_order_fail", new Object[]{type, itemId}));
                return 0;
            }
        } catch (Exception e) {
            ((class_2168) context.getSource()).method_9213(class_2561.method_43469("welrolin.msg.server_remove_order_error", new Object[]{e.getMessage()}));
            return 0;
        }
    }

    /**
     * Read-only, and an empty list still returns 1. Each entry string is sent verbatim as its own
     * line.
     */
    private static int adminListServerOrders(CommandContext<class_2168> context) {
        java.util.List<String> list = AHDatabaseManager.getServerOrdersList();
        if (list.isEmpty()) {
            ((class_2168) context.getSource()).method_9226(() -> class_2561.method_43471("welrolin.msg.server_orders_empty"), false);
            return 1;
        }

        ((class_2168) context.getSource()).method_9226(() -> class_2561.method_43471("welrolin.msg.server_orders_header"), false);
        for (String order : list) {
            ((class_2168) context.getSource()).method_9226(() -> class_2561.method_43470(order), false);
        }
        return 1;
    }

    /**
     * Opens AuctionHouseMenu for a fixed server UUID and the label "Server Economy" instead of the
     * player's own house. Only a player source can use it.
     */
    private static int adminEditServerOrders(CommandContext<class_2168> context) {
        class_3222 player;
        try {
            player = ((class_2168) context.getSource()).method_9207();
        } catch (Exception e) {
            ((class_2168) context.getSource()).method_9213(class_2561.method_43471("welrolin.msg.only_players"));
            return 0;
        }

        java.util.UUID serverUuid = java.util.UUID.fromString("00000000-0000-0000-0000-000000rpgah01");
        try {
            // saveExtraData writes the UUID and then the string, so whatever reads this extra data
            // must consume them in that order. createMenu passes the same pair, so both sides
            // refer to the same house.
            dev.architectury.registry.menu.MenuRegistry.openExtendedMenu(player, new ExtendedMenuProvider() {
                @Override
                public void saveExtraData(net.minecraft.class_2540 buf) {
                    buf.method_10797(serverUuid);
                    buf.method_10814("Server Economy");
                }

                @Override
                public net.minecraft.class_2561 method_5476() {
                    return net.minecraft.class_2561.method_43471("welrolin.msg.server_economy_title");
                }

                public net.minecraft.class_1703 createMenu(int syncId, net.minecraft.class_1661 inventory, net.minecraft.class_1657 player) {
                    return new AuctionHouseMenu(syncId, inventory, serverUuid, "Server Economy");
                }
            });
            return 1;
        } catch (Exception e) {
            ((class_2168) context.getSource()).method_9213(class_2561.method_43469("welrolin.msg.server_economy_fail", new Object[]{e.getMessage()}));
            return 0;
        }
    }

    /**
     * Stamps the backup with yyyyMMdd-HHmmss in the JVM's default time zone. That is 8 date
     * digits, a hyphen and 6 time digits, 15 characters in all. Two backups within the same second
     * get identical stamps.
     */
    private static int adminBackupComplete(CommandContext<class_2168> context) {
        String serverTime = new java.text.SimpleDateFormat("yyyyMMdd-HHmmss").format(new java.util.Date());
        boolean success = AHDatabaseManager.backupCompleteDatabase(serverTime);
        
        if (success) {
            ((class_2168) context.getSource()).method_9226(() -> class_2561.method_43471("welrolin.msg.backup_db_success"), true);
            String adminName = ((class_2168) context.getSource()).method_9228() != null ? ((class_2168) context.getSource()).method_9228().method_5820() : "Server";
            AHDatabaseManager.logAudit(adminName, "Backup Complete Database");
            return 1;
        } else {
            ((class_2168) context.getSource()).method_9213(class_2561.method_43471("welrolin.msg.backup_db_fail"));
            return 0;
        }
    }

    /**
     * Backs up one player's data, keyed by UUID with the name passed alongside. Only the first
     * resolved profile is used, and an empty result gives player_not_found.
     */
    private static int adminBackupPlayer(CommandContext<class_2168> context) {
        try {
            java.util.Collection<GameProfile> targets = class_2191.method_9330(context, "target");
            if (targets.isEmpty()) {
                ((class_2168) context.getSource()).method_9213(class_2561.method_43471("welrolin.msg.player_not_found"));
                return 0;
            }
            GameProfile profile = targets.iterator().next();
            java.util.UUID uuid = profile.getId();
            String name = profile.getName();
            
            String serverTime = new java.text.SimpleDateFormat("yyyyMMdd-HHmmss").format(new java.util.Date());
            boolean success = AHDatabaseManager.backupPlayerAH(uuid, name, serverTime);
            
            if (success) {
                ((class_2168) context.getSource()).method_9226(() -> class_2561.method_43469("welrolin.msg.backup_player_success", new Object[]{name}), true);
                String adminName = ((class_2168) context.getSource()).method_9228() != null ? ((class_2168) context.getSource()).method_9228().method_5820() : "Server";
                AHDatabaseManager.logAudit(adminName, "Backup Player AH data: " + name);
                return 1;
            } else {
                ((class_2168) context.getSource()).method_9213(class_2561.method_43471("welrolin.msg.backup_player_fail"));
                return 0;
            }
        } catch (Exception e) {
            ((class_2168) context.getSource()).method_9213(class_2561.method_43469("welrolin.msg.error", new Object[]{e.getMessage()}));
            return 0;
        }
    }
    
    /**
     * Shared by import and force-import. force is only passed through to importPlayerAH and
     * written into the audit text. backup_file is resolved under a "RPG Auction House Backups"
     * directory relative to the working directory.
     */
    private static int adminImportPlayer(CommandContext<class_2168> context, boolean force) {
        try {
            java.util.Collection<GameProfile> targets = class_2191.method_9330(context, "target");
            if (targets.isEmpty()) {
                ((class_2168) context.getSource()).method_9213(class_2561.method_43471("welrolin.msg.player_not_found"));
                return 0;
            }
            GameProfile profile = targets.iterator().next();
            java.util.UUID uuid = profile.getId();
            String name = profile.getName();
            String fileName = StringArgumentType.getString(context, "backup_file");
            
            java.io.File backupDir = new java.io.File("RPG Auction House Backups");
            java.io.File backupFile = new java.io.File(backupDir, fileName);
            
            String result = AHDatabaseManager.importPlayerAH(uuid, backupFile, force);
            // Result codes: "SUCCESS" is audited, "UUID_MISMATCH" gets its own message, and any
            // other string is shown verbatim inside import_player_fail.
            if (result.equals("SUCCESS")) {
                ((class_2168) context.getSource()).method_9226(() -> class_2561.method_43469("welrolin.msg.import_player_success", new Object[]{name}), true);
                String adminName = ((class_2168) context.getSource()).method_9228() != null ? ((class_2168) context.getSource()).method_9228().method_5820() : "Server";
                AHDatabaseManager.logAudit(adminName, "Imported Player AH data: " + name + " (Force: " + force + ")");
                return 1;
            } else if (result.equals("UUID_MISMATCH")) {
                ((class_2168) context.getSource()).method_9213(class_2561.method_43471("welrolin.msg.uuid_mismatch"));
                return 0;
            } else {
                ((class_2168) context.getSource()).method_9213(class_2561.method_43469("welrolin.msg.import_player_fail", new Object[]{result}));
                return 0;
            }
        } catch (Exception e) {
            ((class_2168) context.getSource()).method_9213(class_2561.method_43469("welrolin.msg.import_player_error", new Object[]{e.getMessage()}));
            return 0;
        }
    }

    /**
     * Buy order for the item in the stack from method_6047. Only the item's registry id is stored,
     * so count and any other stack data are ignored. A non-player source fails in method_9207
     * inside this try and gets server_order_error, not only_players.
     */
    private static int adminAddServerBuyOrderHand(CommandContext<class_2168> context) {
        try {
            class_3222 player = ((class_2168) context.getSource()).method_9207();
            class_1799 stack = player.method_6047();
            // An empty stack is refused before any registry lookup or order is made.
            if (stack.method_7960()) {
                ((class_2168) context.getSource()).method_9213(class_2561.method_43471("welrolin.msg.must_hold_item"));
                return 0;
            }
            class_2960 itemId = net.minecraft.class_7923.field_41178.method_10221(stack.method_7909());
            long price = LongArgumentType.getLong(context, "price");
            String currency = StringArgumentType.getString(context, "currency");
            // Always a player here, so no "Server" fallback is needed for the name.
            String adminName = player.method_5820();

            if (AHDatabaseManager.addServerOrder(itemId.toString(), "BUY", price, currency, adminName)) {
                ((class_2168) context.getSource()).method_9226(() -> class_2561.method_43469("welrolin.msg.server_buy_order_success", new Object[]{itemId, price, currency}), true);
                AHDatabaseManager.logAudit(adminName, "Created Server BUY Order: " + itemId + " @ " + price + " " + currency);
                return 1;
            } else {
                ((class_2168) context.getSource()).method_9213(class_2561.method_43471("welrolin.msg.server_order_fail"));
                return 0;
            }
        } catch (Exception e) {
            ((class_2168) context.getSource()).method_9213(class_2561.method_43469("welrolin.msg.server_order_error", new Object[]{e.getMessage()}));
            return 0;
        }
    }

    /**
     * SELL counterpart of adminAddServerBuyOrderHand, with the same empty-hand check and the same
     * id-only storage.
     */
    private static int adminAddServerSellOrderHand(CommandContext<class_2168> context) {
        try {
            class_3222 player = ((class_2168) context.getSource()).method_9207();
            class_1799 stack = player.method_6047();
            if (stack.method_7960()) {
                ((class_2168) context.getSource()).method_9213(class_2561.method_43471("welrolin.msg.must_hold_item"));
                return 0;
            }
            class_2960 itemId = net.minecraft.class_7923.field_41178.method_10221(stack.method_7909());
            long price = LongArgumentType.getLong(context, "price");
            String currency = StringArgumentType.getString(context, "currency");
            String adminName = player.method_5820();

            if (AHDatabaseManager.addServerOrder(itemId.toString(), "SELL", price, currency, adminName)) {
                ((class_2168) context.getSource()).method_9226(() -> class_2561.method_43469("welrolin.msg.server_sell_order_success", new Object[]{itemId, price, currency}), true);
                AHDatabaseManager.logAudit(adminName, "Created Server SELL Order: " + itemId + " @ " + price + " " + currency);
                return 1;
            } else {
                ((class_2168) context.getSource()).method_9213(class_2561.method_43471("welrolin.msg.server_order_fail"));
                return 0;
            }
        } catch (Exception e) {
            ((class_2168) context.getSource()).method_9213(class_2561.method_43469("welrolin.msg.server_order_error", new Object[]{e.getMessage()}));
            return 0;
        }
    }

    /**
     * Per-player opt-out from listing announcements, keyed by method_5667. Passing true means
     * disabled. The two feedback texts here are literal English, not translation keys.
     */
    private static int disableListingMessages(CommandContext<class_2168> context) {
        class_3222 player;
        try {
            player = ((class_2168) context.getSource()).method_9207();
        } catch (Exception e) {
            ((class_2168) context.getSource()).method_9213(class_2561.method_43470("Only players can use this command."));
            return 0;
        }
        if (!AHDatabaseManager.isReady()) {
            ((class_2168) context.getSource()).method_9213(class_2561.method_43471("welrolin.msg.db_not_ready"));
            return 0;
        }
        AHDatabaseManager.setListingAnnouncementsDisabled(player.method_5667(), true);
        ((class_2168) context.getSource()).method_9226(() -> class_2561.method_43470("Listing announcements disabled."), false);
        return 1;
    }

    /**
     * Mirror of disableListingMessages that passes false to clear the opt-out. The same order
     * holds: player check first, then isReady.
     */
    private static int enableListingMessages(CommandContext<class_2168> context) {
        class_3222 player;
        try {
            player = ((class_2168) context.getSource()).method_9207();
        } catch (Exception e) {
            ((class_2168) context.getSource()).method_9213(class_2561.method_43470("Only players can use this command."));
            return 0;
        }
        if (!AHDatabaseManager.isReady()) {
            ((class_2168) context.getSource()).method_9213(class_2561.method_43471("welrolin.msg.db_not_ready"));
            return 0;
        }
        AHDatabaseManager.setListingAnnouncementsDisabled(player.method_5667(), false);
        ((class_2168) context.getSource()).method_9226(() -> class_2561.method_43470("Listing announcements enabled."), false);
        return 1;
    }
}
