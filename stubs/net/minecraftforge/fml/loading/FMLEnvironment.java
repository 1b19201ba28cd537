// Stand-in for Forge's FMLEnvironment: the physical side, set by the host before it loads the mod.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    // A dedicated server until the host says it is a client.
    public static Dist dist = Dist.DEDICATED_SERVER;
}
