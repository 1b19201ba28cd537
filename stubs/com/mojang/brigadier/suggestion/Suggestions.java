// Stand-in for Brigadier's Suggestions: the completions for the word that starts at `start`, sorted, no duplicates.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

public class Suggestions {
    private final List<Suggestion> list;

    public Suggestions(int start, Collection<String> texts) {
        TreeSet<String> sorted = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        sorted.addAll(texts);
        List<Suggestion> out = new ArrayList<>();
        for (String text : sorted) {
            out.add(new Suggestion(text));
        }
        this.list = List.copyOf(out);
    }

    public List<Suggestion> getList() {
        return list;
    }
}
