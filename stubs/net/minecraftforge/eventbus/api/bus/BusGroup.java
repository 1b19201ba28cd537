// Stand-in for Forge's BusGroup: a set of event buses, one per event type (the mod bus group).
package net.minecraftforge.eventbus.api.bus;

import java.util.HashMap;
import java.util.Map;

public class BusGroup {
    private final Map<Class<?>, EventBus<?>> buses = new HashMap<>();

    // The bus of this group for the given event type, created on first use.
    @SuppressWarnings("unchecked")
    public <T> EventBus<T> busFor(Class<T> eventType) {
        return (EventBus<T>) buses.computeIfAbsent(eventType, t -> new EventBus<>());
    }
}
