// Stand-in for Minecraft's Component: chat text (literal or translatable) whose getString() gives the English text.
package net.minecraft.network.chat;

public interface Component {
    /** The plain English text, with translations filled in from the en_us language files. */
    String getString();

    /** A new component with the same content, style and (shallow-copied) siblings. */
    MutableComponent copy();

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0], null);
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(null, key, new Object[0], null);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args, null);
    }

    /** Like translatable(key), but shows fallback instead of the key when no language file has it. */
    static MutableComponent translatableWithFallback(String key, String fallback) {
        return new MutableComponent(null, key, new Object[0], fallback);
    }
}
