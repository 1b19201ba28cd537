// Stand-in for Minecraft's ToastManager: a handle for adding toasts; toasts are printed, not queued.
package net.minecraft.client.gui.components.toasts;

public class ToastManager {
}
