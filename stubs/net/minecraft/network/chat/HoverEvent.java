// Stand-in for Minecraft's HoverEvent: what a chat text shows on hover (only the item kind is used).
package net.minecraft.network.chat;

import net.minecraft.world.item.ItemStackTemplate;

public interface HoverEvent {
    record ShowItem(ItemStackTemplate item) implements HoverEvent {
    }
}
