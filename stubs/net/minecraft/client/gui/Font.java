// Stand-in for Minecraft's Font: every character is 6 px wide, "§x" formatting codes take no width.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Font {
    private static final int ADVANCE = 6;

    public final int lineHeight = 9;

    public int width(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i = next(text, i)) {
            if (!isFormatting(text, i)) {
                width += ADVANCE;
            }
        }
        return width;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    /** The longest start of text that is at most maxWidth wide. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int width = 0;
        int i = 0;
        while (i < text.length()) {
            if (!isFormatting(text, i)) {
                if (width + ADVANCE > maxWidth) {
                    break;
                }
                width += ADVANCE;
            }
            i = next(text, i);
        }
        return text.substring(0, i);
    }

    /** Whether a "§x" code starts at index i. */
    private static boolean isFormatting(String text, int i) {
        return text.charAt(i) == '§' && i + 1 < text.length();
    }

    /** Index after the character (or "§x" code) at i. */
    private static int next(String text, int i) {
        if (isFormatting(text, i)) {
            return i + 1 + Character.charCount(text.codePointAt(i + 1));
        }
        return i + Character.charCount(text.codePointAt(i));
    }
}
