// Stand-in for Minecraft's (defaulted) Registry: id <-> value maps with a default for unknown ids.
package net.minecraft.core;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class Registry<T> {
    private final Map<Identifier, T> byId = new HashMap<>();
    private final Map<T, Identifier> byValue = new IdentityHashMap<>();
    private final Identifier defaultId;

    /** defaultId names the entry given for unknown ids and values (e.g. minecraft:air). */
    public Registry(Identifier defaultId) {
        this.defaultId = defaultId;
    }

    /** Adds a value under an id; an id can only be taken once. */
    public synchronized <V extends T> V register(Identifier id, V value) {
        if (byId.containsKey(id)) {
            throw new IllegalStateException("Duplicate registration: " + id);
        }
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    /** The id of a value; the default id for an unregistered value. */
    public synchronized Identifier getKey(T value) {
        return byValue.getOrDefault(value, defaultId);
    }

    /** The value with this id; the default entry when the id is unknown. */
    public synchronized T getValue(Identifier id) {
        T value = id == null ? null : byId.get(id);
        return value != null ? value : byId.get(defaultId);
    }

    public synchronized boolean containsKey(Identifier id) {
        return byId.containsKey(id);
    }
}
