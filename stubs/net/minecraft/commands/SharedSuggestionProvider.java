// Stand-in for Minecraft's SharedSuggestionProvider: only the helper that offers the candidates matching what is typed.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;

public interface SharedSuggestionProvider {
    /**
     * Suggests each candidate whose lower-case form starts with the typed text, or contains it right
     * after a ':' or '_' (so "dia" finds "minecraft:diamond").
     */
    static CompletableFuture<Suggestions> suggest(Iterable<String> candidates, SuggestionsBuilder builder) {
        String typed = builder.getRemainingLowerCase();
        for (String candidate : candidates) {
            String lower = candidate.toLowerCase(Locale.ROOT);
            if (lower.startsWith(typed) || lower.contains(":" + typed) || lower.contains("_" + typed)) {
                builder.suggest(candidate);
            }
        }
        return builder.buildFuture();
    }
}
