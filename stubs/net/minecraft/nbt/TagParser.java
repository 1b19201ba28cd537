// Stand-in for Minecraft's TagParser: reads SNBT compounds of strings, bytes, ints and nested compounds.
package net.minecraft.nbt;

public final class TagParser {
    private final String text;
    private int pos;

    private TagParser(String text) {
        this.text = text;
    }

    /** Parses one SNBT compound; throws IllegalArgumentException on malformed text. */
    public static CompoundTag parseTag(String text) {
        // Malformed text throws IllegalArgumentException here; Minecraft's parser throws
        // CommandSyntaxException instead.
        TagParser parser = new TagParser(text);
        CompoundTag tag = parser.readCompound();
        parser.skipSpace();
        if (parser.pos != text.length()) {
            throw parser.error("Trailing data");
        }
        return tag;
    }

    private CompoundTag readCompound() {
        skipSpace();
        expect('{');
        CompoundTag tag = new CompoundTag();
        skipSpace();
        if (peek() == '}') {
            pos++;
            return tag;
        }
        while (true) {
            skipSpace();
            String key = peek() == '"' || peek() == '\'' ? readQuoted() : readPlain();
            if (key.isEmpty()) {
                throw error("Expected key");
            }
            skipSpace();
            expect(':');
            tag.put(key, readValue());
            skipSpace();
            char c = next();
            if (c == '}') {
                return tag;
            }
            if (c != ',') {
                throw error("Expected ',' or '}'");
            }
        }
    }

    private Object readValue() {
        skipSpace();
        char c = peek();
        if (c == '{') {
            return readCompound();
        }
        if (c == '"' || c == '\'') {
            return readQuoted();
        }
        if (c == '[') {
            // Lists are rejected here, while Minecraft's SNBT reader parses lists and typed
            // arrays.
            throw error("Lists are not supported");
        }
        String token = readPlain();
        if (token.isEmpty()) {
            throw error("Expected value");
        }
        return plainValue(token);
    }

    /** Numbers like 5 and 1b become int and byte, true/false become bytes; anything else stays a string. */
    private static Object plainValue(String token) {
        try {
            if (token.matches("[-+]?\\d+[bB]")) {
                return Byte.parseByte(token.substring(0, token.length() - 1));
            }
            if (token.matches("[-+]?\\d+")) {
                return Integer.parseInt(token);
            }
        } catch (NumberFormatException e) {
            return token;
        }
        if (token.equals("true") || token.equals("false")) {
            return (byte) (token.equals("true") ? 1 : 0);
        }
        // Tokens such as 3L, 2s, 1.5 or 1.5f stay strings here, whereas Minecraft reads them as
        // long, short, double and float tags.
        return token;
    }

    private String readQuoted() {
        char quote = next();
        StringBuilder sb = new StringBuilder();
        while (true) {
            char c = next();
            if (c == quote) {
                return sb.toString();
            }
            if (c == '\\') {
                c = next();
            }
            sb.append(c);
        }
    }

    private String readPlain() {
        int start = pos;
        while (pos < text.length() && CompoundTag.isPlainChar(text.charAt(pos))) {
            pos++;
        }
        return text.substring(start, pos);
    }

    private void skipSpace() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private char peek() {
        return pos < text.length() ? text.charAt(pos) : '\0';
    }

    private char next() {
        if (pos >= text.length()) {
            throw error("Unexpected end");
        }
        return text.charAt(pos++);
    }

    private void expect(char c) {
        if (next() != c) {
            pos--;
            throw error("Expected '" + c + "'");
        }
    }

    private IllegalArgumentException error(String message) {
        return new IllegalArgumentException(message + " at position " + pos + ": " + text);
    }
}
