// Stand-in for Minecraft's LocalPlayer: the client's copy of a player, sharing an Inventory.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import com.rpgwarehouse.storage.RPGWarehouseMod;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class LocalPlayer extends Player {
    /** Uses inventory (e.g. the server player's) instead of a new one, so both sides see the same items. */
    public LocalPlayer(Level level, GameProfile profile, Inventory inventory) {
        super(level, profile, inventory);
    }

    /**
     * Closes the client's menu and, as the game's close packet would, the same player's menu on the
     * server the client is connected to (RPGWarehouseMod.currentServer, as for sent payloads).
     */
    @Override
    public void closeContainer() {
        super.closeContainer();
        MinecraftServer server = RPGWarehouseMod.currentServer;
        ServerPlayer serverPlayer = server != null ? server.getPlayerList().getPlayer(getUUID()) : null;
        if (serverPlayer != null) {
            serverPlayer.closeContainer();
        }
    }
}
