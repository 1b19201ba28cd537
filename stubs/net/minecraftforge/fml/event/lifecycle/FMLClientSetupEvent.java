// Stand-in for Forge's FMLClientSetupEvent: the client setup on the mod bus, with its deferred work.
package net.minecraftforge.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.eventbus.api.bus.EventBus;

/** Work enqueued by listeners runs after the event, when the host calls runEnqueuedWork(). */
public class FMLClientSetupEvent {
    private final List<Runnable> work = new ArrayList<>();

    public static EventBus<FMLClientSetupEvent> getBus(BusGroup group) {
        return group.busFor(FMLClientSetupEvent.class);
    }

    public void enqueueWork(Runnable task) {
        work.add(task);
    }

    // Used by the host after posting the event.
    public void runEnqueuedWork() {
        for (Runnable task : work) {
            task.run();
        }
        work.clear();
    }
}
