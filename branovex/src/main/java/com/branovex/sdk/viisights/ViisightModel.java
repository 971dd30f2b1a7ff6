/*
 * The scenes of one parsed Viisights document. getScenes answers the scenes whose span holds a
 * playback position: a scene covers its start and ends just before its end.
 */
package com.branovex.sdk.viisights;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class ViisightModel {
    @NonNull
    private final List<Scene> scenes;

    ViisightModel(@NonNull List<Scene> scenes) {
        this.scenes = scenes;
    }

    @NonNull
    public List<Scene> getScenes(long positionMs) {
        List<Scene> result = new ArrayList<>();
        for (Scene scene : scenes) {
            if (positionMs >= scene.startMs && positionMs < scene.endMs) {
                result.add(scene);
            }
        }
        return result;
    }
}
