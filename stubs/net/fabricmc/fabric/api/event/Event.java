/* Stand-in for Fabric's Event: listeners called in registration order through one invoker. */
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class Event<T> {
    private final List<T> listeners = new ArrayList<>();
    private final T invoker;

    private Event(Function<List<T>, T> combine) {
        this.invoker = combine.apply(listeners);
    }

    /** An event whose invoker is built over the live listener list. */
    public static <T> Event<T> create(Function<List<T>, T> combine) {
        return new Event<>(combine);
    }

    public void register(T listener) { listeners.add(listener); }

    public T invoker() { return invoker; }
}
