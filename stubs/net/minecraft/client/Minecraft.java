// Stand-in for Minecraft's client: the local player, open screen, font, sounds and toasts; no window.
package net.minecraft.client;

import java.io.File;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.sounds.SoundManager;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    /** The local client's player; null until the host sets one. */
    public LocalPlayer player;
    /** The run folder; the host sets it. */
    public File gameDirectory = new File(".");
    public final Font font = new Font();
    /** The open screen, or null. */
    public Screen screen;
    /** GUI-scaled window size a screen is laid out for when it is set; the host may change it. */
    public int guiWidth = 640;
    public int guiHeight = 360;

    private final SoundManager soundManager = new SoundManager();
    private final ToastManager toastManager = new ToastManager();

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** Opens screen (laid out for the window size) or closes the open one with null. */
    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) {
            screen.init(guiWidth, guiHeight);
        }
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public ToastManager getToastManager() {
        return toastManager;
    }
}
