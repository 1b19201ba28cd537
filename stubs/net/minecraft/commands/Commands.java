// Stand-in for Minecraft's Commands: builder shortcuts typed to CommandSourceStack and the operator check.
package net.minecraft.commands;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import net.minecraft.server.permissions.PermissionCheck;

public class Commands {
    /** Operators of level 2 or more ("game masters"). */
    public static final PermissionCheck LEVEL_GAMEMASTERS = set -> set.level() >= 2;

    /** Which server kinds a command is registered for. */
    public enum CommandSelection { INTEGRATED }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }
}
