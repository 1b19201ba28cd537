// Stand-in for Minecraft's CommandSourceStack: who runs a command (a player entity, or the console when the
// entity is null), on which server, at which permission level; feedback goes to the player's chat or the console.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import java.util.function.Supplier;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final Entity entity;
    private final int permissionLevel;

    /** entity null = the server console, which always has level 4. */
    public CommandSourceStack(MinecraftServer server, Entity entity, int permissionLevel) {
        this.server = server;
        this.entity = entity;
        this.permissionLevel = entity == null ? 4 : permissionLevel;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public Entity getEntity() {
        return entity;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) {
            return player;
        }
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    /** Tells the source about a success. allowLogging (telling other operators) is not modelled. */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        tell(message.get());
    }

    public void sendFailure(Component message) {
        tell(message);
    }

    private void tell(Component message) {
        if (entity == null) {
            System.out.println("[console] " + message.getString());
        } else if (entity instanceof Player player) {
            player.sendSystemMessage(message);
        }
        // other entities have nobody to read the feedback
    }
}
