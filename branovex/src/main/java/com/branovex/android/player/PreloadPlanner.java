/*
 * Chooses which playlist slots around the current index to preload and which already-loaded slots
 * to keep. Both queries walk backward and then forward through collect, adding to an
 * insertion-ordered set. A slot reached from both sides while looping therefore appears once, and
 * backward slots come first, in playlist order.
 */
package com.branovex.android.player;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class PreloadPlanner {
    @NonNull
    private final List<PlaylistItemSlot> playlistItems;

    PreloadPlanner(@NonNull List<PlaylistItemSlot> playlistItems) {
        this.playlistItems = playlistItems;
    }

    @NonNull
    Set<PlaylistItemSlot> plan(int currentIndex, int backwardCount, int forwardCount, boolean shouldLooping) {
        Set<PlaylistItemSlot> targets = new LinkedHashSet<>();
        collect(targets, currentIndex, -1, backwardCount, shouldLooping, false);
        collect(targets, currentIndex, 1, forwardCount, shouldLooping, false);
        return targets;
    }

    @NonNull
    Set<PlaylistItemSlot> protectedTargets(int currentIndex, int backwardCount, int forwardCount, boolean shouldLooping) {
        Set<PlaylistItemSlot> protectedSlots = new LinkedHashSet<>();
        collect(protectedSlots, currentIndex, -1, backwardCount, shouldLooping, true);
        collect(protectedSlots, currentIndex, 1, forwardCount, shouldLooping, true);
        return protectedSlots;
    }

    private void collect(@NonNull Set<PlaylistItemSlot> targets, int currentIndex, int step,
                         int maxCount, boolean shouldLooping, boolean includeLoadedSlots) {
        if (maxCount <= 0 || playlistItems.size() <= 1) {
            return;
        }

        // Preload mode can skip ineligible slots and keep walking up to size - 1 steps. Protect
        // mode counts every visited position, so it examines exactly the nearest maxCount
        // positions. For example, with size 5, current 2, backward 2 and no looping, it visits 1
        // then 0.
        int loopLimit = includeLoadedSlots ? Math.min(maxCount, playlistItems.size() - 1) : playlistItems.size() - 1;
        List<PlaylistItemSlot> slots = new ArrayList<>(maxCount);
        int index = currentIndex;
        int accepted = 0;
        for (int i = 0; i < loopLimit && accepted < maxCount; i++) {
            index += step;
            if (index < 0 || index >= playlistItems.size()) {
                if (!shouldLooping) {
                    break;
                }
                // One step past either end wraps around: with size 4, -1 becomes 3 and 4 becomes
                // 0.
                index = (index + playlistItems.size()) % playlistItems.size();
            }
            // The walk stops once it returns to the current item, which is never a target.
            if (index == currentIndex) {
                break;
            }
            PlaylistItemSlot slot = playlistItems.get(index);
            if (includeLoadedSlots) {
                if (slot.countsAsLoaded() && !targets.contains(slot)) {
                    slots.add(slot);
                }
                accepted++;
            } else if (slot.config.playlistPreloadMode == 0 &&
                       !targets.contains(slot)) {
                slots.add(slot);
                accepted++;
            }
        }
        // Backward slots were gathered nearest first. Reversing them gives playlist order, so 1, 0
        // becomes 0, 1.
        if (step < 0) {
            Collections.reverse(slots);
        }
        targets.addAll(slots);
    }
}
