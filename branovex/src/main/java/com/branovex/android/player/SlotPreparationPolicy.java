/*
 * Answers scheduling questions about a list of playlist slots: how many count as loaded, whether
 * any release is in flight, which slot to evict, and whether a slot must finish releasing before
 * it is prepared again. It keeps no state of its own. Every answer is computed from the slots'
 * fields and the two target sets at call time, so callers can reuse one instance or build a new
 * one per decision.
 */
package com.branovex.android.player;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Set;

/**
 * Stateless decisions that drive slot preparation scheduling: how many slots
 * currently count as loaded, which slot (if any) should be released to free
 * budget for the next preparation, and whether a slot must complete its pending
 * release before it may be prepared again.
 */
final class SlotPreparationPolicy {

    /** Playlist slots considered by the policy. */
    @NonNull
    private final List<PlaylistItemSlot> playlistItems;

    /** Slots that must not be evicted. */
    @NonNull
    private final Set<PlaylistItemSlot> protectedTargets;

    /** Slots spared from eviction when planned items are to be kept. */
    @NonNull
    private final Set<PlaylistItemSlot> preloadTargets;

    SlotPreparationPolicy(@NonNull List<PlaylistItemSlot> playlistItems,
                          @NonNull Set<PlaylistItemSlot> protectedTargets,
                          @NonNull Set<PlaylistItemSlot> preloadTargets) {
        // Stores references rather than copies, so changes the caller makes to the list or sets
        // later show up in every answer.
        this.playlistItems = playlistItems;
        this.protectedTargets = protectedTargets;
        this.preloadTargets = preloadTargets;
    }

    /**
     * Number of slots that currently count as loaded.
     */
    int loadedSlotCount() {
        int count = 0;
        for (PlaylistItemSlot slot : playlistItems) {
            // Which slots count is left wholly to each slot's countsAsLoaded.
            if (slot.countsAsLoaded()) count++;
        }
        return count;
    }

    /**
     * True when at least one slot is awaiting its period drain or is being released.
     */
    boolean hasScheduledRelease() {
        for (PlaylistItemSlot slot : playlistItems) {
            // Returns on the first matching slot, so an empty list yields false.
            if (slot.isAwaitingPeriodDrain()
                    || slot.preparationState == PlaylistItemSlot.PreparationState.RELEASING) {
                return true;
            }
        }
        return false;
    }

    /**
     * LRU victim pick. Returns the slot with the smallest
     * {@link PlaylistItemSlot#lastAccessedNs}, skipping the three slots passed in,
     * any slot in {@link #protectedTargets}, any slot in {@link #preloadTargets}
     * when {@code sparePlannedItems} is true, any slot that still has active
     * periods, and any slot that is unprepared or already releasing.
     * Returns null when no slot qualifies.
     */
    @Nullable
    PlaylistItemSlot findEvictionCandidate(@Nullable PlaylistItemSlot slotBeingPrepared,
                                           @Nullable PlaylistItemSlot currentSlot,
                                           @Nullable PlaylistItemSlot pendingSelectionSlot,
                                           boolean sparePlannedItems) {
        PlaylistItemSlot oldest = null;
        for (PlaylistItemSlot slot : playlistItems) {
            // The three exempt slots are compared by identity. A null argument exempts nothing.
            if (slot == slotBeingPrepared || slot == currentSlot || slot == pendingSelectionSlot) continue;
            if (protectedTargets.contains(slot)) continue;
            if (sparePlannedItems && preloadTargets.contains(slot)) continue;
            // Skip slots that still have active periods.
            if (slot.activePeriodCount() > 0) continue;
            // Skip slots that are unprepared or already being released.
            if (slot.preparationState == PlaylistItemSlot.PreparationState.UNPREPARED
                    || slot.preparationState == PlaylistItemSlot.PreparationState.RELEASING) continue;
            // The strict comparison means that on a tie the earlier slot in list order is kept.
            // Example: with lastAccessedNs values 50, 20 and 20, the second slot is chosen.
            if (oldest == null
                    || slot.lastAccessedNs < oldest.lastAccessedNs) {
                oldest = slot;
            }
        }
        // Null when the list is empty or every slot was skipped.
        return oldest;
    }

    /**
     * True when the given slot must complete its pending release before it may be
     * prepared again: always when a rebuild was requested, and under playlist
     * preload mode 2 unless the slot is the current or the pending selection slot.
     *
     * @param slot                 the slot to check
     * @param currentSlot          the currently playing slot, exempted from the preload mode arm
     * @param pendingSelectionSlot the pending selection slot, exempted from the preload mode arm
     */
    boolean mustCompletePendingRelease(@NonNull PlaylistItemSlot slot,
                                       @Nullable PlaylistItemSlot currentSlot,
                                       @Nullable PlaylistItemSlot pendingSelectionSlot) {
        // A rebuild request outranks the exemptions below, so even the current slot must finish
        // its release.
        if (slot.isRebuildRequested()) {
            return true;
        }
        // Any preload mode other than 2 without a rebuild request needs no wait.
        if (slot.config.playlistPreloadMode != 2) {
            return false;
        }
        // Example: in mode 2, a slot that is neither current nor pending returns true, while the
        // current slot returns false.
        return slot != currentSlot
                && slot != pendingSelectionSlot;
    }
}
