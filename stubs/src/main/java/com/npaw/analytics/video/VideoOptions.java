/* Stand-in for NPAW's VideoOptions (com.npaw.analytics): only the members this project uses. */
package com.npaw.analytics.video;

import android.os.Bundle;

/** Options of a video view, kept in a Bundle under "npaw.*" keys. */
public class VideoOptions {
    protected final Bundle values;

    protected VideoOptions(Bundle values) {
        this.values = values;
    }

    public String getContentLanguage() {
        return values.getString("npaw.content.language");
    }

    public void setContentLanguage(String language) {
        values.putString("npaw.content.language", language);
    }

    public String getContentSubtitles() {
        return values.getString("npaw.content.subtitles");
    }

    public void setContentSubtitles(String subtitles) {
        values.putString("npaw.content.subtitles", subtitles);
    }

    public String getContentDrm() {
        return values.getString("npaw.content.drm");
    }

    public void setContentDrm(String drm) {
        values.putString("npaw.content.drm", drm);
    }
}
