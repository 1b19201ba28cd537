// Stand-in for Architectury's Event: the listeners of one event, fired through invoker().
package dev.architectury.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** invoker() is a listener that calls every registered one in order; the loader fires the event with it. */
public class Event<T> {
    private final List<T> listeners = new ArrayList<>();
    private final T invoker;

    // invokerFactory builds the listener that loops over the (live) listener list.
    public Event(Function<List<T>, T> invokerFactory) {
        this.invoker = invokerFactory.apply(listeners);
    }

    public void register(T listener) {
        listeners.add(listener);
    }

    public T invoker() {
        return invoker;
    }
}
