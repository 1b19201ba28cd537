// Stand-in for Minecraft's SoundSource: the sound category (only the one the mod uses).
package net.minecraft.sounds;

public enum SoundSource {
    PLAYERS
}
