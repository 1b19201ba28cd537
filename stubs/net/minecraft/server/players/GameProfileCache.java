// Stand-in for Minecraft's profile cache: the profiles of players the server has seen.
package net.minecraft.server.players;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

public class GameProfileCache {
    private final Map<UUID, GameProfile> byId = new LinkedHashMap<>();

    /** Remembers a profile; a later one with the same id replaces it. */
    public void add(GameProfile profile) {
        byId.put(profile.getId(), profile);
    }

    public Optional<GameProfile> get(UUID id) {
        return Optional.ofNullable(byId.get(id));
    }

    /** Looks a profile up by name, ignoring case. */
    public Optional<GameProfile> get(String name) {
        for (GameProfile profile : byId.values()) {
            if (profile.getName().equalsIgnoreCase(name)) {
                return Optional.of(profile);
            }
        }
        return Optional.empty();
    }
}
