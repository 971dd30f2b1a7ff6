/* Stand-in for the media3 fork's ShuffleOrder (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.source;

/** The order a playlist is played in when shuffling (only the natural order is used here). */
public interface ShuffleOrder {

    /** The natural order. */
    final class UnshuffledShuffleOrder implements ShuffleOrder {
        private final int length;

        public UnshuffledShuffleOrder(int length) {
            this.length = length;
        }

        @Override
        public int getLength() {
            return length;
        }

        @Override
        public ShuffleOrder cloneAndInsert(int insertionIndex, int insertionCount) {
            return new UnshuffledShuffleOrder(length + insertionCount);
        }

        @Override
        public ShuffleOrder cloneAndRemove(int indexFrom, int indexToExclusive) {
            return new UnshuffledShuffleOrder(length - indexToExclusive + indexFrom);
        }

        @Override
        public ShuffleOrder cloneAndClear() {
            return new UnshuffledShuffleOrder(0);
        }
    }

    int getLength();

    ShuffleOrder cloneAndInsert(int insertionIndex, int insertionCount);

    ShuffleOrder cloneAndRemove(int indexFrom, int indexToExclusive);

    ShuffleOrder cloneAndClear();
}
