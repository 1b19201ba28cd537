// Stand-in for Forge's TickEvent: only the server's end-of-tick event.
package net.minecraftforge.event;

import net.minecraftforge.eventbus.api.bus.EventBus;

public class TickEvent {
    public static class ServerTickEvent {
        // Fired after each server tick.
        public static class Post {
            public static final EventBus<Post> BUS = new EventBus<>();
        }
    }
}
