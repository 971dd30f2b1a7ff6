/* Stand-in for Yospace's Event (com.yospace.admanagement): only the members this project uses. */
package com.yospace.admanagement;

/** What a session creation reports: the session, or null if none could be made. */
public class Event<T> {
    private final T payload;

    public Event(T payload) {
        this.payload = payload;
    }

    public T getPayload() {
        return payload;
    }
}
