// Stand-in for Brigadier's command tree node: either a literal word or a named argument, with children,
// an optional command, a requirement and (for arguments) optional custom suggestions.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

public class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type; // null for a literal (and for the root)
    private final SuggestionProvider<S> customSuggestions;
    private final Predicate<S> requirement;
    private Command<S> command;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();

    public CommandNode(String name, ArgumentType<?> type, SuggestionProvider<S> customSuggestions,
                       Predicate<S> requirement, Command<S> command) {
        this.name = name;
        this.type = type;
        this.customSuggestions = customSuggestions;
        this.requirement = requirement;
        this.command = command;
    }

    /** The root of a dispatcher: no name, always usable. */
    public static <S> CommandNode<S> root() {
        return new CommandNode<>("", null, null, s -> true, null);
    }

    public String getName() {
        return name;
    }

    public boolean isLiteral() {
        return type == null;
    }

    public Command<S> getCommand() {
        return command;
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    public Collection<CommandNode<S>> getChildren() {
        return children.values();
    }

    public CommandNode<S> getChild(String childName) {
        return children.get(childName);
    }

    /** Adds a child; a second child of the same name is merged into the first (its command and children). */
    public void addChild(CommandNode<S> node) {
        CommandNode<S> existing = children.get(node.name);
        if (existing == null) {
            children.put(node.name, node);
            return;
        }
        if (node.command != null) {
            existing.command = node.command;
        }
        for (CommandNode<S> grandChild : node.getChildren()) {
            existing.addChild(grandChild);
        }
    }

    /**
     * Reads this node's token. A literal returns its name, an argument its parsed value.
     * The token must be followed by a space or the end of the input.
     */
    public Object parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        Object value;
        if (isLiteral()) {
            int end = start + name.length();
            if (!reader.canRead(name.length()) || !reader.getString().startsWith(name, start)) {
                throw reader.error("Expected literal " + name, start);
            }
            reader.setCursor(end);
            value = name;
        } else {
            value = type.parse(reader);
        }
        if (reader.canRead() && reader.peek() != ' ') {
            CommandSyntaxException e = reader.error(
                    "Expected whitespace to end one argument, but found trailing data", reader.getCursor());
            reader.setCursor(start);
            throw e;
        }
        return value;
    }

    /** Completions for this node when the word being typed starts at builder's start. */
    public CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder)
            throws CommandSyntaxException {
        if (isLiteral()) {
            if (name.toLowerCase(Locale.ROOT).startsWith(builder.getRemainingLowerCase())) {
                builder.suggest(name);
            }
            return builder.buildFuture();
        }
        if (customSuggestions != null) {
            return customSuggestions.getSuggestions(context, builder);
        }
        return type.listSuggestions(context, builder);
    }
}
