/* Stand-in for Mux's EventBus (com.mux.stats.sdk): only the members this project uses. */
package com.mux.stats.sdk.core.events;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Hands every dispatched event to the added listeners, in the order they were added, on the calling thread. */
public class EventBus {
    private final List<IEventListener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(IEventListener listener) {
        listeners.add(listener);
    }

    public void dispatch(IEvent event) {
        for (IEventListener listener : listeners) {
            listener.handle(event);
        }
    }
}
