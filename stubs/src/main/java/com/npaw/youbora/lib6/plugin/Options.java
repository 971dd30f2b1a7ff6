/* Stand-in for NPAW Youbora's Options (com.npaw.youbora.lib6): only the members this project uses. */
package com.npaw.youbora.lib6.plugin;

import android.os.Bundle;

import com.npaw.analytics.video.VideoOptions;

/** Youbora options, kept in a Bundle under "npaw.*" keys; toBundle and Options(Bundle) round-trip. */
public class Options extends VideoOptions {
    public Options() {
        this(null);
    }

    /** Takes a copy of the given values (null: none). */
    public Options(Bundle bundle) {
        super(bundle == null ? new Bundle() : new Bundle(bundle));
    }

    public Bundle toBundle() {
        return new Bundle(values);
    }

    public void setAccountCode(String accountCode) {
        values.putString("npaw.accountCode", accountCode);
    }

    public void setUsername(String username) {
        values.putString("npaw.username", username);
    }

    public boolean isOffline() {
        return values.getBoolean("npaw.offline");
    }

    public void setOffline(boolean offline) {
        values.putBoolean("npaw.offline", offline);
    }

    public void setContentIsLive(Boolean live) {
        values.putSerializable("npaw.content.isLive", live);
    }

    /** The content metadata; an empty Bundle when none was set. */
    public Bundle getContentMetadata() {
        Bundle metadata = values.getBundle("npaw.content.metadata");
        return metadata == null ? new Bundle() : metadata;
    }

    public void setContentMetadata(Bundle metadata) {
        values.putBundle("npaw.content.metadata", metadata);
    }

    public Double getContentDuration() {
        return values.containsKey("npaw.content.duration") ? values.getDouble("npaw.content.duration") : null;
    }

    public void setContentDuration(Double duration) {
        if (duration == null) {
            values.remove("npaw.content.duration");
        } else {
            values.putDouble("npaw.content.duration", duration);
        }
    }

    public String getContentResource() {
        return values.getString("npaw.content.resource");
    }

    public void setContentResource(String resource) {
        values.putString("npaw.content.resource", resource);
    }
}
