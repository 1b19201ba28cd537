// Stand-in for Minecraft's SoundManager: "plays" a sound by printing it for the local player.
package net.minecraft.client.sounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    /** Prints "[sound NAME] id" with the local player's name. */
    public void play(SoundInstance sound) {
        LocalPlayer player = Minecraft.getInstance().player;
        String name = player != null ? player.getScoreboardName() : "?";
        System.out.println("[sound " + name + "] " + sound.getIdentifier());
    }
}
