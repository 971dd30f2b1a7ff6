/*
 * One scene of a Viisights scene document: the time span it covers on the content timeline, in
 * milliseconds, and the scene's entry of the document as it was read, for the metadata the app
 * shows for it.
 */
package com.branovex.sdk.viisights;

import androidx.annotation.NonNull;

import org.json.JSONObject;

public class Scene {
    public final long startMs;
    public final long endMs;
    @NonNull
    public final JSONObject data;

    Scene(long startMs, long endMs, @NonNull JSONObject data) {
        this.startMs = startMs;
        this.endMs = endMs;
        this.data = data;
    }
}
