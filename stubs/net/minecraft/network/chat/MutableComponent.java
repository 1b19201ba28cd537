// Stand-in for Minecraft's MutableComponent: text content plus a style and appended siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;

/**
 * Holds only literal or translatable content; Minecraft's MutableComponent also allows keybind,
 * score, selector and NBT contents.
 */
public class MutableComponent implements Component {
    // Content: literal text, or (when literal is null) a translation key with args and an optional fallback.
    final String literal;
    final String key;
    final Object[] args;
    final String fallback;
    Style style = Style.EMPTY;
    final List<Component> siblings = new ArrayList<>();

    MutableComponent(String literal, String key, Object[] args, String fallback) {
        this.literal = literal;
        this.key = key;
        this.args = args;
        this.fallback = fallback;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    /** Changes this component's style in place and returns it. */
    public MutableComponent withStyle(UnaryOperator<Style> change) {
        style = change.apply(style);
        return this;
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(literal, key, args, fallback);
        copy.style = style;
        copy.siblings.addAll(siblings);
        return copy;
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(literal != null ? literal : Translations.translate(key, fallback, args));
        for (Component sibling : siblings) {
            sb.append(sibling.getString());
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent other && Objects.equals(literal, other.literal)
                && Objects.equals(key, other.key) && Arrays.equals(args, other.args)
                && Objects.equals(fallback, other.fallback) && style.equals(other.style)
                && siblings.equals(other.siblings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(literal, key, Arrays.hashCode(args), fallback, style, siblings);
    }
}
