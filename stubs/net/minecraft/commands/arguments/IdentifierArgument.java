// Stand-in for Minecraft's IdentifierArgument: reads "namespace:path" (namespace defaults to minecraft).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.resources.Identifier;

/**
 * Reads the longest run of digits, lower-case letters and the characters _ : / . - then lets
 * Identifier.parse check it; an empty run or rejected text throws a syntax error placed at the
 * run's start.
 */
public class IdentifierArgument implements ArgumentType<Identifier> {
    private IdentifierArgument() {
    }

    public static IdentifierArgument id() {
        return new IdentifierArgument();
    }

    public static Identifier getId(CommandContext<?> context, String name) {
        return context.getArgument(name, Identifier.class);
    }

    /** Reads the characters an identifier may contain, then lets Identifier.parse validate them. */
    @Override
    public Identifier parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && isIdentifierChar(reader.peek())) {
            reader.skip();
        }
        String text = reader.getString().substring(start, reader.getCursor());
        if (text.isEmpty()) {
            throw reader.error("Expected an identifier", start);
        }
        try {
            return Identifier.parse(text);
        } catch (RuntimeException e) {
            reader.setCursor(start);
            throw reader.error("Invalid identifier '" + text + "'", start);
        }
    }

    private static boolean isIdentifierChar(char c) {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'z')
                || c == '_' || c == ':' || c == '/' || c == '.' || c == '-';
    }
}
