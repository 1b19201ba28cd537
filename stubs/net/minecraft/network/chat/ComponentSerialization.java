// Stand-in for Minecraft's ComponentSerialization: sends a Component over the wire (keys stay keys).
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStackTemplate;

/**
 * The byte layout is this stub's own; Minecraft sends components as NBT and keeps every style
 * attribute, while here only content, colour, item hover and siblings survive a round trip.
 */
public final class ComponentSerialization {
    /** Content (literal text, or key + fallback + args), colour, hover item, then the siblings. */
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> TRUSTED_STREAM_CODEC =
            StreamCodec.of(ComponentSerialization::write, ComponentSerialization::read);

    private ComponentSerialization() {
    }

    private static void write(RegistryFriendlyByteBuf buf, Component component) {
        // Another Component implementation is sent as its plain text.
        MutableComponent c = component instanceof MutableComponent m ? m : Component.literal(component.getString());
        buf.writeBoolean(c.literal != null);
        if (c.literal != null) {
            buf.writeUtf(c.literal);
        } else {
            buf.writeUtf(c.key);
            writeOptional(buf, c.fallback);
            buf.writeVarInt(c.args.length);
            for (Object arg : c.args) {
                // Arguments that are not Components are sent as their text.
                buf.writeBoolean(arg instanceof Component);
                if (arg instanceof Component argComponent) {
                    write(buf, argComponent);
                } else {
                    buf.writeUtf(String.valueOf(arg));
                }
            }
        }
        writeOptional(buf, c.style.color == null ? null : c.style.color.name());
        // Hover events other than ShowItem are not written and decode as no hover event.
        buf.writeBoolean(c.style.hoverEvent instanceof HoverEvent.ShowItem);
        if (c.style.hoverEvent instanceof HoverEvent.ShowItem show) {
            buf.writeUtf(BuiltInRegistries.ITEM.getKey(show.item().item()).toString());
            buf.writeVarInt(show.item().count());
        }
        buf.writeVarInt(c.siblings.size());
        for (Component sibling : c.siblings) {
            write(buf, sibling);
        }
    }

    private static MutableComponent read(RegistryFriendlyByteBuf buf) {
        MutableComponent c;
        if (buf.readBoolean()) {
            c = Component.literal(buf.readUtf());
        } else {
            String key = buf.readUtf();
            String fallback = readOptional(buf);
            Object[] args = new Object[buf.readVarInt()];
            for (int i = 0; i < args.length; i++) {
                args[i] = buf.readBoolean() ? read(buf) : buf.readUtf();
            }
            c = new MutableComponent(null, key, args, fallback);
        }
        String color = readOptional(buf);
        Style style = Style.EMPTY.withColor(color == null ? null : ChatFormatting.valueOf(color));
        if (buf.readBoolean()) {
            Identifier itemId = Identifier.parse(buf.readUtf());
            style = style.withHoverEvent(new HoverEvent.ShowItem(
                    new ItemStackTemplate(BuiltInRegistries.ITEM.getValue(itemId), buf.readVarInt())));
        }
        c.style = style;
        int siblings = buf.readVarInt();
        for (int i = 0; i < siblings; i++) {
            c.append(read(buf));
        }
        return c;
    }

    private static void writeOptional(RegistryFriendlyByteBuf buf, String s) {
        buf.writeBoolean(s != null);
        if (s != null) {
            buf.writeUtf(s);
        }
    }

    private static String readOptional(RegistryFriendlyByteBuf buf) {
        return buf.readBoolean() ? buf.readUtf() : null;
    }
}
