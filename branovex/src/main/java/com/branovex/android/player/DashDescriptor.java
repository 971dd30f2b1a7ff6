/*
 * A DASH descriptor (role, accessibility, essential or supplemental property, viewpoint, rating,
 * in-band event stream, asset identifier) copied from an adaptation set or a period of the MPD
 * into the player model. The type tells which list it came from.
 */
package com.branovex.android.player;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * An MPD descriptor of a track or period.
 */
public final class DashDescriptor {

    public static final int TYPE_ROLE = 0;
    public static final int TYPE_ESSENTIAL_PROPERTY = 1;
    public static final int TYPE_SUPPLEMENTAL_PROPERTY = 2;
    public static final int TYPE_ACCESSIBILITY = 3;
    public static final int TYPE_VIEWPOINT = 4;
    public static final int TYPE_RATING = 5;
    public static final int TYPE_INBAND_EVENT_STREAM = 6;
    public static final int TYPE_ASSET_IDENTIFIER = 7;

    /**
     * One of the TYPE_ constants.
     */
    public final int type;
    @Nullable
    public final String schemeIdUri;
    @Nullable
    public final String value;
    @Nullable
    public final String id;

    public DashDescriptor(int type, @Nullable String schemeIdUri, @Nullable String value, @Nullable String id) {
        this.type = type;
        this.schemeIdUri = schemeIdUri;
        this.value = value;
        this.id = id;
    }

    @NonNull
    @Override
    public String toString() {
        return "DashDescriptor{type=" + type + ", schemeIdUri=" + schemeIdUri + ", value=" + value + ", id=" + id + "}";
    }
}
