/*
 * Common base of the player model's tracks (video, audio, subtitle): the track id, the position
 * of the track in the model list (trackIndex) and the group and track indices it came from in the
 * player's track groups (originalGroupIndex, originalTrackIndex), plus the DASH descriptors read
 * from its adaptation set. All indices start unset at -1.
 */
package com.branovex.android.player.models;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.DashDescriptor;

import java.util.Collections;
import java.util.List;

/**
 * Base class of the tracks in a {@link PlayerModel}.
 */
public abstract class Track {

    /**
     * Value of an index that was never set.
     */
    public static final int INDEX_UNSET = -1;

    @Nullable
    private String id;
    private int trackIndex = INDEX_UNSET;
    private int originalGroupIndex = INDEX_UNSET;
    private int originalTrackIndex = INDEX_UNSET;
    @NonNull
    private List<DashDescriptor> descriptors = Collections.emptyList();

    /**
     * The id of this track. Subclasses built from a format fall back to the format id when no id
     * was set.
     */
    @Nullable
    public String getId() {
        return id;
    }

    public void setId(@Nullable String id) {
        this.id = id;
    }

    /**
     * The position of this track in its model list; -1 until set. The player model assigns the
     * list position to tracks added with an unset index.
     */
    public int getTrackIndex() {
        return trackIndex;
    }

    public void setTrackIndex(int trackIndex) {
        this.trackIndex = trackIndex;
    }

    /**
     * The index of the track group (DASH adaptation set) this track was built from.
     */
    public int getOriginalGroupIndex() {
        return originalGroupIndex;
    }

    public void setOriginalGroupIndex(int originalGroupIndex) {
        this.originalGroupIndex = originalGroupIndex;
    }

    /**
     * The index of the format (representation) within its original group.
     */
    public int getOriginalTrackIndex() {
        return originalTrackIndex;
    }

    public void setOriginalTrackIndex(int originalTrackIndex) {
        this.originalTrackIndex = originalTrackIndex;
    }

    /**
     * DASH descriptors (role, accessibility, essential and supplemental properties, ...) of the
     * adaptation set this track came from; empty for other manifests.
     */
    @NonNull
    public List<DashDescriptor> getDescriptors() {
        return descriptors;
    }

    public void setDescriptors(@Nullable List<DashDescriptor> descriptors) {
        this.descriptors = descriptors == null
                ? Collections.<DashDescriptor>emptyList()
                : Collections.unmodifiableList(descriptors);
    }
}
