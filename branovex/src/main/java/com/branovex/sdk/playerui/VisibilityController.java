package com.branovex.sdk.playerui;

/**
 * A generic interface to implement basic interaction with this Visibility Controller.
 */
public interface VisibilityController {

    /**
     * Show the view owned by this Controller.
     */
    void show(boolean userInteraction);

    /**
     * Hide the view owned by this Controller.
     */
    void hide(boolean userInteraction);

    /**
     * The visibility of the view.
     */
    boolean isVisible();

    /**
     * Notification that a user interaction has started.
     */
    void interactionStarted();

    /**
     * Notification that a user interaction has stopped.
     */
    void interactionStopped();

}
