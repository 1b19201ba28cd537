// Stand-in for Minecraft's Style: a text colour and a hover event, both only carried along.
package net.minecraft.network.chat;

import java.util.Objects;

import net.minecraft.ChatFormatting;

/**
 * Only colour and hover; Minecraft's Style also has bold, italic, click events and fonts.
 */
public final class Style {
    static final Style EMPTY = new Style(null, null);

    final ChatFormatting color;
    final HoverEvent hoverEvent;

    Style(ChatFormatting color, HoverEvent hoverEvent) {
        this.color = color;
        this.hoverEvent = hoverEvent;
    }

    public Style withColor(ChatFormatting color) {
        return new Style(color, hoverEvent);
    }

    public Style withHoverEvent(HoverEvent hoverEvent) {
        return new Style(color, hoverEvent);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Style other && color == other.color && Objects.equals(hoverEvent, other.hoverEvent);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, hoverEvent);
    }
}
