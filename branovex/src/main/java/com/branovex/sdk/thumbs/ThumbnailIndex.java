package com.branovex.sdk.thumbs;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The thumbnail index.
 */
class ThumbnailIndex {

    private final List<ThumbnailEntry> entries;

    ThumbnailIndex() {
        entries = new ArrayList<>();
    }

    ThumbnailEntry getByIndex(int index) {
        synchronized (entries) {
            return entries.get(index);
        }
    }

    /**
     * Resolves the corresponding thumbnail index for the given time.
     * @param timeUs The time to resolve
     * @param thumbnailSelectionPolicy The policy to use if the time is not an exact match:
     *                                 <ul>
     *                                     <li>0 : Pick the entry before the given time</li>
     *                                     <li>1 : Pick the entry after the given time</li>
     *                                     <li>2 : Pick the closest entry to the given time</li>
     *                                 </ul>
     * @return The index of the thumbnail entry or -1 if no entry is found
     */
    int getThumbnailIndex(long timeUs, int thumbnailSelectionPolicy) {
        synchronized (entries) {
            ThumbnailEntry target = new ThumbnailEntry();
            target.timestampUs = timeUs;
            int index = Collections.binarySearch(entries, target);
            boolean exactMatch = index >= 0;
            if (index == -1) {
                // The time lies before the first entry (or the index is empty)
                return -1;
            }
            if (index < 0) {
                index = -index;
                index = index - 2;
            }
            if (!exactMatch && index < entries.size() - 1) {
                // We have two candidates now
                if (thumbnailSelectionPolicy == 1) {
                    index += 1;
                } else if (thumbnailSelectionPolicy == 2) {
                    // Find the closest one
                    long diff1 = Math.abs(entries.get(index).timestampUs - timeUs);
                    long diff2 = Math.abs(entries.get(index + 1).timestampUs - timeUs);
                    if (diff1 > diff2) {
                        index += 1;
                    }
                }
            }
            return index;
        }
    }

    /**
     * Resolves the corresponding thumbnail for the given time.
     * @param timeUs The time to resolve
     * @param thumbnailIndex The policy to use if the time is not an exact match:
     *                                 <ul>
     *                                     <li>0 : Pick the entry before the given time</li>
     *                                     <li>1 : Pick the entry after the given time</li>
     *                                     <li>2 : Pick the closest entry to the given time</li>
     *                                 </ul>
     * @param requireImageData If true, the entry will only be returned if the image data has been loaded
     * @param requiredAccuracyUs The required accuracy for the returned entry
     *                           <ul>
     *                               <li>if != 0: The returned entry time must be within this delta to the requested time</li>
     *                               <li>if == 0: A specific entry needs to be returned (e.g. for the given trigger time)</li>
     *                           </ul>
     * @return a thumbnailEntry or null if no entry within the given accuracy can be found
     */
    @Nullable
    ThumbnailEntry get(long timeUs, int thumbnailIndex, boolean requireImageData, long requiredAccuracyUs) {
        synchronized (entries) {
            int index = getThumbnailIndex(timeUs, thumbnailIndex);
            if (index == -1) {
                return null;
            }
            ThumbnailEntry exactResult = entries.get(index);
            if (exactResult.isDataLoaded()) {
                // Return the exact match
                return exactResult;
            }

            boolean onlyBackward = thumbnailIndex == 0;
            boolean onlyForward = thumbnailIndex == 1;
            boolean forwardAndBackward = thumbnailIndex == 2;

            ThumbnailEntry resolved = exactResult;
            // try to resolve using the next/previous thumbnails
            int max = Math.max(entries.size() - index, index) -1;
            for (int i = 0; i <= max; i++) {
                // Look ahead
                if (index + i <= entries.size() - 1 && (onlyForward || forwardAndBackward || i == 0)) {
                    ThumbnailEntry nextResult = entries.get(index + i);
                    long diff = Math.abs(nextResult.timestampUs - timeUs);
                    if (diff > requiredAccuracyUs) {
                        // The neighbour is too far away, we can't resolve any better result than resolved
                        return resolved;
                    }
                    if ((!requireImageData && requiredAccuracyUs == 0) || nextResult.isDataLoaded()) {
                        resolved = nextResult;
                        break;
                    }
                }
                // Look backwards
                if (index - 1 - i >= 0 && (onlyBackward || forwardAndBackward)) {
                    ThumbnailEntry previousResult = entries.get(index - 1 - i);
                    long diff = Math.abs(previousResult.timestampUs - timeUs);
                    if (diff > requiredAccuracyUs) {
                        // The neighbour is too far away, we can't resolve any better result than resolved
                        break;
                    }
                    if ((!requireImageData && requiredAccuracyUs == 0) || previousResult.isDataLoaded()) {
                        resolved = previousResult;
                        break;
                    }
                }
            }
            return resolved;
        }
    }

    void add(ThumbnailEntry thumbnailEntry) {
        synchronized (entries) {
            if (entries.isEmpty() || entries.get(entries.size() - 1).timestampUs < thumbnailEntry.timestampUs) {
                entries.add(thumbnailEntry);
            } else {
                // Insert the entry in timestamp order
                int insertionPoint = Collections.binarySearch(entries, thumbnailEntry);
                if (insertionPoint < 0) {
                    insertionPoint = -insertionPoint - 1;
                }
                entries.add(insertionPoint, thumbnailEntry);
            }
        }
    }

    int size() {
        synchronized (entries) {
            return entries.size();
        }
    }

    void clear() {
        synchronized (entries) {
            entries.clear();
        }
    }

    ThumbnailIndex copy() {
        ThumbnailIndex thumbnailIndex = new ThumbnailIndex();
        synchronized (entries) {
            thumbnailIndex.entries.addAll(this.entries);
        }
        return thumbnailIndex;
    }
}
