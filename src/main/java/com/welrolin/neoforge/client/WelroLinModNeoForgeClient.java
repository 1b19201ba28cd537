package com.welrolin.neoforge.client;

import com.welrolin.client.AHPacketsClient;

/**
 * Client-side setup helper for the NeoForge engine.
 */
public class WelroLinModNeoForgeClient {

    /**
     * Registers client-side packet handlers. It is called from the client-only branch of the mod
     * bootstrap.
     */
    public static void initClient() {
        AHPacketsClient.registerClient();
    }
}
