// Stand-in for Minecraft's ServerPlayer: a player connected to a server, living in its overworld.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public ServerPlayer(MinecraftServer server, GameProfile gameProfile) {
        super(server.overworld(), gameProfile);
    }

    /** Plays a sound to this player only: printed as "[sound NAME] sound-id". */
    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {
        System.out.println("[sound " + getScoreboardName() + "] " + sound.location());
    }
}
