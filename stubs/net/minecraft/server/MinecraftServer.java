// Stand-in for Minecraft's MinecraftServer: a world folder, one level, the players and their profiles.
package net.minecraft.server;

import java.nio.file.Path;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    private final Path worldDir;
    private final ServerLevel overworld;
    private final PlayerList playerList;
    private final GameProfileCache profileCache = new GameProfileCache();

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
        this.overworld = new ServerLevel(this);
        this.playerList = new PlayerList(this);
    }

    /** A place inside the world folder; ROOT is the folder itself. */
    public Path getWorldPath(LevelResource resource) {
        return resource == LevelResource.ROOT ? worldDir : worldDir.resolve(resource.getId());
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public GameProfileCache getProfileCache() {
        return profileCache;
    }
}
