/* Stand-in for Yospace's event listener (com.yospace.admanagement): only the members this project uses. */
package com.yospace.admanagement;

/** Receives the outcome of SessionVOD.create / SessionDVRLive.create. */
public interface EventListener<T> {
    void handle(Event<T> event);
}
