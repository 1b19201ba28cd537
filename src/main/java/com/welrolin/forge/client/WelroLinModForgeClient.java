/*
 * During client setup it binds the auction-house menu type to its screen and registers the client
 * packet handlers.
 */
package com.welrolin.forge.client;

import com.welrolin.client.AHPacketsClient;
import com.welrolin.client.AuctionHouseScreen;
import com.welrolin.inventory.AuctionHouseMenu;
import com.welrolin.registry.AHModRegistry;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

public class WelroLinModForgeClient {

    public static void registerClient(BusGroup modBus) {
        FMLClientSetupEvent.getBus(modBus).addListener(WelroLinModForgeClient::onClientSetup);
    }

    private static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork defers both registrations to the main thread, because setup events may run
        // in parallel with other mods.
        event.enqueueWork(() -> {
            // The cast pins the constructor's generic types, so the lambda builds an
            // AuctionHouseScreen for an AuctionHouseMenu.
            MenuScreens.register(AHModRegistry.AUCTION_HOUSE_MENU.get(),
                    (MenuScreens.ScreenConstructor<AuctionHouseMenu, AuctionHouseScreen>)
                    (menu, playerInventory, title) -> new AuctionHouseScreen(menu, playerInventory, title));

            AHPacketsClient.registerClient();
        });
    }
}
