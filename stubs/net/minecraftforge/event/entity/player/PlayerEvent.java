// Stand-in for Forge's PlayerEvent: only the logout event.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.bus.EventBus;

public class PlayerEvent {
    // Fired when a player leaves the server.
    public static class PlayerLoggedOutEvent {
        public static final EventBus<PlayerLoggedOutEvent> BUS = new EventBus<>();

        private final Player player;

        public PlayerLoggedOutEvent(Player player) {
            this.player = player;
        }

        public Player getEntity() {
            return player;
        }
    }
}
