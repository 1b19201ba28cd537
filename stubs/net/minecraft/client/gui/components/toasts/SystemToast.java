// Stand-in for Minecraft's SystemToast: prints "[toast NAME] title: body" for the local player.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

public class SystemToast {
    private SystemToast() {
    }

    /** Shows a toast; a null body prints the title alone. */
    public static void add(ToastManager manager, SystemToastId id, Component title, Component body) {
        LocalPlayer player = Minecraft.getInstance().player;
        String name = player != null ? player.getScoreboardName() : "?";
        String text = title.getString() + (body != null ? ": " + body.getString() : "");
        System.out.println("[toast " + name + "] " + text);
    }

    /** Kind of system toast; only the one the mod uses. */
    public enum SystemToastId {
        PERIODIC_NOTIFICATION
    }
}
