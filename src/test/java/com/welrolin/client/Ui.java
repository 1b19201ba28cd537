package com.welrolin.client;

import com.welrolin.HostScript;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays host lines as the start command does, and finds where to act in the screen's own dump:
 * "@click TEXT", "@rclick TEXT" (right button), "@hover TEXT", "@scrolldown TEXT" and
 * "@scrollup TEXT" first take a "screen" dump, then act 2 px inside the first drawn text or item
 * ("minecraft:diamond" or "minecraft:diamond x4") equal to TEXT. "TEXT#2" is the second one;
 * "TEXT at 70,2" acts 70 px right and 2 px down of its corner (an empty field beside a label).
 */
final class Ui {
    private static final Pattern DRAWN = Pattern.compile("^(text|item) (-?\\d+) (-?\\d+) (?:\"(.*)\"|((\\S+) x\\d+))$");
    private static final Pattern STEP = Pattern.compile("^@(\\w+) (.*?)(?:#(\\d+))?(?: at (-?\\d+),(-?\\d+))?$");

    /** What was printed (without the dumps taken to find texts) and each "screen" dump asked for. */
    record Run(String out, List<String> dumps) {
        String last() {
            return dumps.get(dumps.size() - 1);
        }
    }

    private Ui() {
    }

    static Run play(String loader, Path world, String... lines) {
        Deque<String> steps = new ArrayDeque<>(List.of(lines));
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        StringBuilder kept = new StringBuilder();
        List<String> dumps = new ArrayList<>();
        int[] mark = {0};
        BufferedReader in = new BufferedReader(new StringReader("")) {
            private String pending;
            private boolean asked;

            @Override
            public String readLine() {
                String fresh = new String(buffer.toByteArray(), mark[0], buffer.size() - mark[0], StandardCharsets.UTF_8);
                mark[0] = buffer.size();
                if (pending != null) {
                    String step = pending;
                    pending = null;
                    return act(step, fresh, kept);
                }
                kept.append(fresh);
                if (asked) {
                    dumps.add(fresh);
                }
                String step = steps.poll();
                asked = "screen".equals(step);
                if (step != null && step.startsWith("@")) {
                    pending = step;
                    return "screen";
                }
                return step;
            }
        };
        HostScript.runInto(loader, world, in, buffer);
        kept.append(new String(buffer.toByteArray(), mark[0], buffer.size() - mark[0], StandardCharsets.UTF_8));
        System.out.print(kept);
        return new Run(kept.toString(), dumps);
    }

    /** The host line for "@verb TEXT[#n][ at dx,dy]", aimed at that text in the dump. */
    private static String act(String step, String dump, CharSequence before) {
        Matcher m = STEP.matcher(step);
        if (!m.matches()) {
            throw new IllegalArgumentException(step);
        }
        int[] at = find(dump, m.group(2), m.group(3) != null ? Integer.parseInt(m.group(3)) : 1);
        if (at == null) {
            throw new AssertionError("\"" + m.group(2) + "\" is not drawn:\n" + dump + "\nafter:\n"
                    + before.subSequence(Math.max(0, before.length() - 4000), before.length()));
        }
        int x = at[0] + (m.group(4) != null ? Integer.parseInt(m.group(4)) : 2);
        int y = at[1] + (m.group(5) != null ? Integer.parseInt(m.group(5)) : 2);
        return switch (m.group(1)) {
            case "click" -> "click " + x + " " + y;
            case "rclick" -> "click " + x + " " + y + " 1";
            case "scrolldown" -> "scroll " + x + " " + y + " -1";
            case "scrollup" -> "scroll " + x + " " + y + " 1";
            default -> "hover " + x + " " + y;
        };
    }

    /** {x, y} of the nth text (or item icon) equal to label in the dump, or null. */
    static int[] find(String dump, String label, int nth) {
        for (String line : dump.split("\n")) {
            Matcher m = DRAWN.matcher(line);
            if (m.matches() && (label.equals(m.group(4)) || label.equals(m.group(5)) || label.equals(m.group(6))) && --nth == 0) {
                return new int[]{Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))};
            }
        }
        return null;
    }
}
