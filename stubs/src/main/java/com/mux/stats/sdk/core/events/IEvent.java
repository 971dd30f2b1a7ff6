/* Stand-in for Mux's IEvent (com.mux.stats.sdk): only the members this project uses. */
package com.mux.stats.sdk.core.events;

/** Marker for anything an EventBus dispatches. */
public interface IEvent {
}
