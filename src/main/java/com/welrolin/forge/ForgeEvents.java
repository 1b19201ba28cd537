/*
 * Ties the auction-house backend to the server's life. On start it stores the running server,
 * opens the database under the world's root folder and gives the warehouse mod a way to look up
 * average prices. On stop it clears that server and closes the database. While the server runs, it
 * drops a player's cache when they log out and checks for expired listings and auctions.
 */
package com.welrolin.forge;

import com.welrolin.WelroLinMod;
import com.welrolin.command.AHCommands;
import com.welrolin.db.AHDatabaseManager;
import com.rpgwarehouse.storage.RPGWarehouseMod;

import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;

public class ForgeEvents {
    /**
     * Counts ticks since the last expiry check; it lives on the one instance made in register, so
     * every tick adds to the same count.
     */
    private int tickCounter = 0;
    public static void register() {
        ForgeEvents events = new ForgeEvents();
        RegisterCommandsEvent.BUS.addListener(events::onCommandsRegister);
        ServerStartingEvent.BUS.addListener(events::onServerStarting);
        ServerStoppingEvent.BUS.addListener(events::onServerStopping);
        PlayerEvent.PlayerLoggedOutEvent.BUS.addListener(events::onPlayerLoggedOut);
        TickEvent.ServerTickEvent.Post.BUS.addListener(events::onServerTick);
    }

    public void onCommandsRegister(RegisterCommandsEvent event) {
        AHCommands.register(event.getDispatcher());
    }

    public void onServerStarting(ServerStartingEvent event) {
        WelroLinMod.currentServer = event.getServer();
        AHDatabaseManager.init(event.getServer().getWorldPath(LevelResource.ROOT));
        // This is set after init, so the warehouse's price lookups go to the database opened for
        // this world.
        RPGWarehouseMod.averagePriceProvider = AHDatabaseManager::getAveragePrices;
    }

    public void onServerStopping(ServerStoppingEvent event) {
        WelroLinMod.currentServer = null;
        AHDatabaseManager.close();
    }

    public void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        AHDatabaseManager.clearCache(event.getEntity().getUUID());
    }

    public void onServerTick(TickEvent.ServerTickEvent.Post event) {
        tickCounter++;
        // Expiry checks run once every 1200 ticks
        if (tickCounter >= 1200) {
            // The count is reset before the checks, so the next check is again 1200 ticks later;
            // the checks run on ticks 1200, 2400 and so on.
            tickCounter = 0;
            AHDatabaseManager.checkExpiredListings();
            AHDatabaseManager.checkExpiredAuctions();
        }
    }
}
