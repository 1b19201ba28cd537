// Stand-in for Brigadier's ParseResults: how far a command line got through the tree, made by CommandDispatcher.parse.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ParseResults<S> {
    /** One matched node and where its token sits in the input (end is exclusive). */
    record Step<S>(CommandNode<S> node, int start, int end, Object value) {
    }

    final S source;
    final List<Step<S>> path;
    final StringReader reader; // positioned after the last matched token; anything left is unparsed
    final Map<CommandNode<S>, CommandSyntaxException> exceptions;

    ParseResults(S source, List<Step<S>> path, StringReader reader,
                 Map<CommandNode<S>, CommandSyntaxException> exceptions) {
        this.source = source;
        this.path = List.copyOf(path);
        this.reader = reader;
        this.exceptions = exceptions;
    }

    /** A context with the source and the arguments of the first `steps` matched nodes. */
    CommandContext<S> contextOf(int steps) {
        Map<String, Object> arguments = new LinkedHashMap<>();
        for (Step<S> step : path.subList(0, steps)) {
            if (!step.node().isLiteral()) {
                arguments.put(step.node().getName(), step.value());
            }
        }
        return new CommandContext<>(source, arguments);
    }

    /** Whole input consumed beats leftovers; then no errors beats errors. */
    boolean isBetterThan(ParseResults<S> other) {
        if (reader.canRead() != other.reader.canRead()) {
            return !reader.canRead();
        }
        return exceptions.isEmpty() && !other.exceptions.isEmpty();
    }
}
