package com.welrolin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.minecraft.server.HostExample;

/** Runs host actions through the host example, as the start command does, and returns what it printed. */
public final class HostScript {
    private HostScript() {
    }

    public static String run(String loader, Path world, String... lines) {
        return play(loader, world, (Object[]) lines);
    }

    /**
     * Like run, in one host run, but a step may also be a Runnable: it runs on the host's thread
     * after the lines before it were played and before the next (e.g. the client sending a payload
     * through AHPacketsClient). Keep assertions out of the steps; assert on what they recorded.
     */
    public static String play(String loader, Path world, Object... steps) {
        java.util.Iterator<Object> next = java.util.List.of(steps).iterator();
        BufferedReader in = new BufferedReader(new StringReader("")) {
            @Override
            public String readLine() {
                while (next.hasNext()) {
                    Object step = next.next();
                    if (step instanceof Runnable r) {
                        r.run();
                    } else {
                        return (String) step;
                    }
                }
                return null;
            }
        };
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        runInto(loader, world, in, buffer);
        String printed = buffer.toString(StandardCharsets.UTF_8);
        System.out.print(printed);
        return printed;
    }

    /** Runs the host on the lines of in, with what it prints going into buffer. */
    public static void runInto(String loader, Path world, BufferedReader in, ByteArrayOutputStream buffer) {
        PrintStream out = System.out;
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            HostExample.run(loader, world, in);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            System.setOut(out);
        }
    }
}
