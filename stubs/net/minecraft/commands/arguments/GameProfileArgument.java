// Stand-in for Minecraft's GameProfileArgument: a player name, resolved (case-insensitively) against the online
// players and then the server's profile cache when the command runs. No @-selectors.
package net.minecraft.commands.arguments;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

public class GameProfileArgument implements ArgumentType<String> {
    private GameProfileArgument() {
    }

    public static GameProfileArgument gameProfile() {
        return new GameProfileArgument();
    }

    /** The profile named by the argument; throws "Unknown player" if nobody by that name is known. */
    public static Collection<GameProfile> getGameProfiles(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        String playerName = context.getArgument(name, String.class);
        MinecraftServer server = context.getSource().getServer();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.getGameProfile().getName().equalsIgnoreCase(playerName)) {
                return List.of(player.getGameProfile());
            }
        }
        Optional<GameProfile> cached = server.getProfileCache().get(playerName);
        if (cached.isPresent()) {
            return List.of(cached.get());
        }
        throw new CommandSyntaxException("Unknown player");
    }

    /** Reads the name as one word (letters, digits, '_' and the like). */
    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String playerName = reader.readUnquotedString();
        if (playerName.isEmpty()) {
            throw reader.error("Expected a player name", start);
        }
        return playerName;
    }

    /** Suggests the names of the online players. */
    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        if (!(context.getSource() instanceof CommandSourceStack source)) {
            return builder.buildFuture();
        }
        List<String> names = new ArrayList<>();
        for (ServerPlayer player : source.getServer().getPlayerList().getPlayers()) {
            names.add(player.getGameProfile().getName());
        }
        return SharedSuggestionProvider.suggest(names, builder);
    }
}
