/*
 * Reads a Viisights scene document: a JSON object whose "scenes" array holds one object per scene
 * with its "start" and "end" in milliseconds; everything else in a scene's object is kept with the
 * scene. A document that is not of this form throws JSONException.
 */
package com.branovex.sdk.viisights;

import androidx.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

final class ViisightsParser {
    private ViisightsParser() {
    }

    @NonNull
    static ViisightModel parse(@NonNull String data) throws JSONException {
        JSONArray array = new JSONObject(data).getJSONArray("scenes");
        List<Scene> scenes = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject scene = array.getJSONObject(i);
            scenes.add(new Scene(scene.getLong("start"), scene.getLong("end"), scene));
        }
        return new ViisightModel(scenes);
    }
}
