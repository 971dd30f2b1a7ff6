/* Stand-in for Mux's event listener (com.mux.stats.sdk): only the members this project uses. */
package com.mux.stats.sdk.core.events;

/** Receives the events an EventBus dispatches; MuxStats is one. */
public interface IEventListener {
    void handle(IEvent event);
}
