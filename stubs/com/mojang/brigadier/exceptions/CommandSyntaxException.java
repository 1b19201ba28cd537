// Stand-in for Brigadier's CommandSyntaxException: a message plus, when known, where in the input it happened.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.input = input;
        this.cursor = cursor;
    }

    /** The message, followed by up to 10 characters of input before the error position. */
    @Override
    public String getMessage() {
        String message = super.getMessage();
        if (input == null || cursor < 0) {
            return message;
        }
        int at = Math.min(cursor, input.length());
        int from = Math.max(0, at - 10);
        String before = (from > 0 ? "..." : "") + input.substring(from, at);
        return message + " at position " + at + ": " + before + "<--[HERE]";
    }
}
