// Stand-in for Brigadier's CommandDispatcher: holds the command tree, parses a command line (without the
// leading '/') through it, runs the matched command and lists completions for the word being typed.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = CommandNode.root();

    /** Adds (or merges) a top-level command. */
    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return root.getChild(node.getName());
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    /** Runs the command of the last matched node, or throws why the line is not a complete command. */
    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.reader;
        if (reader.canRead()) {
            if (parse.exceptions.size() == 1) {
                throw parse.exceptions.values().iterator().next();
            }
            String message = parse.path.isEmpty() ? "Unknown or incomplete command" : "Incorrect argument for command";
            throw reader.error(message, reader.getCursor());
        }
        Command<S> command = parse.path.isEmpty() ? null : parse.path.get(parse.path.size() - 1).node().getCommand();
        if (command == null) {
            throw reader.error("Unknown or incomplete command", reader.getCursor());
        }
        return command.run(parse.contextOf(parse.path.size()));
    }

    public ParseResults<S> parse(String command, S source) {
        return parseNodes(root, new StringReader(command), source, new ArrayList<>());
    }

    /** Tries each usable child at the reader's position and keeps the best outcome. */
    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader reader, S source,
                                       List<ParseResults.Step<S>> path) {
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        ParseResults<S> best = null;
        for (CommandNode<S> child : relevantChildren(node, reader)) {
            if (!child.canUse(source)) {
                continue; // a node the source may not use is invisible
            }
            StringReader childReader = new StringReader(reader);
            int start = childReader.getCursor();
            Object value;
            try {
                value = child.parse(childReader);
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                continue;
            }
            List<ParseResults.Step<S>> childPath = new ArrayList<>(path);
            childPath.add(new ParseResults.Step<>(child, start, childReader.getCursor(), value));
            ParseResults<S> result;
            if (childReader.canRead(2)) {
                childReader.skip(); // the space after the token
                result = parseNodes(child, childReader, source, childPath);
            } else {
                result = new ParseResults<>(source, childPath, childReader, Map.of());
            }
            if (best == null || result.isBetterThan(best)) {
                best = result;
            }
        }
        return best != null ? best : new ParseResults<>(source, path, reader, errors);
    }

    /** A literal child named exactly like the next word wins; otherwise the argument children are tried. */
    private List<CommandNode<S>> relevantChildren(CommandNode<S> node, StringReader reader) {
        String rest = reader.getRemaining();
        int space = rest.indexOf(' ');
        String word = space < 0 ? rest : rest.substring(0, space);
        CommandNode<S> literal = node.getChild(word);
        if (literal != null && literal.isLiteral()) {
            return List.of(literal);
        }
        List<CommandNode<S>> arguments = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.isLiteral()) {
                arguments.add(child);
            }
        }
        return arguments;
    }

    /**
     * Completions for the last word of the parsed line: the children of the last node whose token is
     * followed by a space, asked with the text typed after that space.
     */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        String input = parse.reader.getString();
        CommandNode<S> parent = root;
        int start = 0;
        int steps = 0;
        for (ParseResults.Step<S> step : parse.path) {
            if (step.end() >= input.length()) {
                break; // this token is the one still being typed
            }
            parent = step.node();
            start = step.end() + 1;
            steps++;
        }
        List<String> texts = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            if (!child.canUse(parse.source)) {
                continue;
            }
            try {
                Suggestions found = child.listSuggestions(parse.contextOf(steps), new SuggestionsBuilder(input, start)).join();
                for (Suggestion suggestion : found.getList()) {
                    texts.add(suggestion.getText());
                }
            } catch (CommandSyntaxException e) {
                // a provider that fails offers nothing
            }
        }
        return CompletableFuture.completedFuture(new Suggestions(start, texts));
    }
}
