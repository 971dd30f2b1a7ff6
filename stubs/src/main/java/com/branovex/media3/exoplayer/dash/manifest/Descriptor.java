/* Stand-in for the media3 fork's Descriptor (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.dash.manifest;

import androidx.annotation.Nullable;

import java.util.Objects;

/**
 * A DASH descriptor element (Role, Accessibility, EssentialProperty, SupplementalProperty,
 * Viewpoint, Rating, InbandEventStream, AssetIdentifier): its schemeIdUri, value and id.
 */
public final class Descriptor {

    public final String schemeIdUri;
    @Nullable
    public final String value;
    @Nullable
    public final String id;

    public Descriptor(String schemeIdUri, @Nullable String value, @Nullable String id) {
        this.schemeIdUri = schemeIdUri;
        this.value = value;
        this.id = id;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Descriptor)) {
            return false;
        }
        Descriptor other = (Descriptor) obj;
        return schemeIdUri.equals(other.schemeIdUri) && Objects.equals(value, other.value)
                && Objects.equals(id, other.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(schemeIdUri, value, id);
    }

    @Override
    public String toString() {
        return "Descriptor(" + schemeIdUri + ", " + value + ", " + id + ")";
    }
}
