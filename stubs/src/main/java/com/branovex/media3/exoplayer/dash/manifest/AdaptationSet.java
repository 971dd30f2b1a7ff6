/* Stand-in for the media3 fork's AdaptationSet (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.dash.manifest;

import java.util.Collections;
import java.util.List;

/** A DASH AdaptationSet: switchable representations of one track type with their descriptors. */
public class AdaptationSet {

    /** The id of an adaptation set that has none. */
    public static final long ID_UNSET = -1;

    public final long id;
    /** One of the C.TRACK_TYPE_* constants. */
    public final int type;
    public final List<Representation> representations;
    public final List<Descriptor> accessibilityDescriptors;
    public final List<Descriptor> essentialProperties;
    public final List<Descriptor> supplementalProperties;
    public final List<Descriptor> roleDescriptors;
    public final List<Descriptor> viewpointDescriptors;
    public final List<Descriptor> ratingDescriptors;
    public final List<Descriptor> inbandEventStreams;

    public AdaptationSet(long id, int type, List<Representation> representations,
            List<Descriptor> accessibilityDescriptors, List<Descriptor> essentialProperties,
            List<Descriptor> supplementalProperties, List<Descriptor> roleDescriptors,
            List<Descriptor> viewpointDescriptors, List<Descriptor> ratingDescriptors,
            List<Descriptor> inbandEventStreams) {
        this.id = id;
        this.type = type;
        this.representations = Collections.unmodifiableList(representations);
        this.accessibilityDescriptors = Collections.unmodifiableList(accessibilityDescriptors);
        this.essentialProperties = Collections.unmodifiableList(essentialProperties);
        this.supplementalProperties = Collections.unmodifiableList(supplementalProperties);
        this.roleDescriptors = Collections.unmodifiableList(roleDescriptors);
        this.viewpointDescriptors = Collections.unmodifiableList(viewpointDescriptors);
        this.ratingDescriptors = Collections.unmodifiableList(ratingDescriptors);
        this.inbandEventStreams = Collections.unmodifiableList(inbandEventStreams);
    }
}
