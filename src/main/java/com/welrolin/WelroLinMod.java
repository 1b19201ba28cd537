package com.welrolin;

import com.welrolin.network.AHPackets;
import com.welrolin.registry.AHModRegistry;

import net.minecraft.server.MinecraftServer;

/**
 * Common entry point shared by the Forge and NeoForge starts.
 */
public class WelroLinMod {

    /**
     * The running server, set on server start and cleared on stop by the loader classes.
     */
    public static MinecraftServer currentServer;

    /**
     * The registries come first: the packet handlers refer to the menu type.
     */
    public static void init() {
        AHModRegistry.init();
        AHPackets.register();
    }
}
