/*
 * Entry point of the mod: it runs the shared setup, registers the server event listeners and, on
 * the physical client only, adds the client setup.
 */
package com.welrolin.forge;

import com.welrolin.WelroLinMod;
import com.welrolin.forge.client.WelroLinModForgeClient;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

@Mod("welrolin")
public class WelroLinModForge {

    public WelroLinModForge() {
        // Initialize common mod logic
        WelroLinMod.init();

        // Register event listeners
        ForgeEvents.register();

        // Client-only setup
        if (FMLEnvironment.dist == Dist.CLIENT) {
            // The client's screen and packet registration hang off the mod bus group, not the
            // per-event buses that ForgeEvents uses.
            BusGroup modBus = FMLJavaModLoadingContext.get().getModBusGroup();
            WelroLinModForgeClient.registerClient(modBus);
        }
    }
}
