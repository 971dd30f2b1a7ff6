/*
 * Where the video currently goes, as the MediaRouter's selected live video route tells it: the
 * route name, whether it is a remote (cast) route, and the display it presents on, with its id
 * and whether it is secure (protected output) and a presentation display (not a mirror). Video on
 * the device's own screen has the default display id and is no secondary display.
 */
package com.branovex.android.player;

import android.view.Display;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The display the video is shown on.
 */
public final class DisplayInfo {

    @Nullable
    public final String routeName;
    /**
     * Id of the presentation display, Display.DEFAULT_DISPLAY for the device's own screen.
     */
    public final int displayId;
    @Nullable
    public final String displayName;
    /**
     * True for a remote route such as a cast device.
     */
    public final boolean remote;
    /**
     * True when the display's output is protected (Display.FLAG_SECURE).
     */
    public final boolean secure;
    /**
     * True for a presentation display that shows its own content rather than a mirror.
     */
    public final boolean presentation;

    public DisplayInfo(@Nullable String routeName, int displayId, @Nullable String displayName,
                       boolean remote, boolean secure, boolean presentation) {
        this.routeName = routeName;
        this.displayId = displayId;
        this.displayName = displayName;
        this.remote = remote;
        this.secure = secure;
        this.presentation = presentation;
    }

    /**
     * True when the video goes elsewhere than the device's own screen.
     */
    public boolean isSecondaryDisplay() {
        return remote || displayId != Display.DEFAULT_DISPLAY;
    }

    @NonNull
    @Override
    public String toString() {
        return "DisplayInfo{route=" + routeName + ", displayId=" + displayId + ", display=" + displayName
                + ", remote=" + remote + ", secure=" + secure + ", presentation=" + presentation + "}";
    }
}
