/*
 * Wires the shared mod into NeoForge when the loader constructs it. Server start stores the
 * server, opens the auction database under the world root and hands its average prices to the
 * warehouse mod; server stop undoes the first two. While running, quitting players lose their
 * cached data, a tick counter triggers expiry sweeps, and commands are registered. On the client,
 * the auction house menu is bound to its screen and client packets are set up.
 */
package com.welrolin.neoforge;

import com.welrolin.WelroLinMod;
import com.welrolin.client.AuctionHouseScreen;
import com.welrolin.command.AHCommands;
import com.welrolin.db.AHDatabaseManager;
import com.welrolin.neoforge.client.WelroLinModNeoForgeClient;
import com.welrolin.registry.AHModRegistry;
import com.rpgwarehouse.storage.RPGWarehouseMod;

import dev.architectury.event.events.common.CommandRegistrationEvent;
import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.event.events.common.TickEvent;

import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/**
 * WelroLin NeoForge engine bootstrap.
 */
@Mod("welrolin")
public class WelroLinModNeoForge {

    /**
     * Static and reset only when it reaches 1200, so a partial count carries over from one server
     * run to the next.
     */
    private static int tickCounter = 0;

    public WelroLinModNeoForge(IEventBus modEventBus) {
        // Run shared initialization
        WelroLinMod.init();

        // Lifecycle hooks
        LifecycleEvent.SERVER_STARTING.register((server) -> {
            WelroLinMod.currentServer = server;
            AHDatabaseManager.init(server.getWorldPath(LevelResource.ROOT));
            
            // Provide average auction prices to the warehouse mod
            RPGWarehouseMod.averagePriceProvider = AHDatabaseManager::getAveragePrices;
        });
        LifecycleEvent.SERVER_STOPPING.register((server) -> {
            WelroLinMod.currentServer = null;
            AHDatabaseManager.close();
        });

        // Drops only the quitting player's cache entries, keyed by UUID.
        PlayerEvent.PLAYER_QUIT.register(player -> AHDatabaseManager.clearCache(player.getUUID()));

        // Tick event for listing expiry
        TickEvent.SERVER_POST.register((server) -> {
            tickCounter++;
            if (tickCounter >= 1200) { // 60 seconds = 1200 ticks
                // Reset before sweeping, so a sweep runs on every 1200th post-tick, i.e. ticks
                // 1200, 2400 and so on.
                tickCounter = 0;
                AHDatabaseManager.checkExpiredListings();
                AHDatabaseManager.checkExpiredAuctions();
            }
        });

        // Command Registration
        CommandRegistrationEvent.EVENT.register((dispatcher, registryAccess, selection) -> {
            AHCommands.register(dispatcher);
        });

        // Client screen registration
        if (FMLEnvironment.getDist() == Dist.CLIENT) {
            // Inside the client check, so a dedicated server never binds the screen.
            modEventBus.addListener(RegisterMenuScreensEvent.class, event -> {
                event.register(
                        AHModRegistry.AUCTION_HOUSE_MENU.get(),
                        (menu, inventory, title) -> new AuctionHouseScreen(menu, inventory, title)
                );
            });
            
            WelroLinModNeoForgeClient.initClient();
        }
    }
}
