// Stand-in for NeoForge's FMLEnvironment: the physical side, always CLIENT for the host.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

/** The host always runs as the physical client (with its integrated server). */
public class FMLEnvironment {
    public static Dist getDist() {
        return Dist.CLIENT;
    }
}
