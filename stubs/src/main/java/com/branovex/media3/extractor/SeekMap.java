/* Stand-in for the media3 fork's SeekMap (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.extractor;

/** Maps times to byte positions of the input. */
public interface SeekMap {

    /** The seek point(s) around a time: first at or before it, second at or after it. */
    final class SeekPoints {
        public final SeekPoint first;
        public final SeekPoint second;

        public SeekPoints(SeekPoint point) {
            this(point, point);
        }

        public SeekPoints(SeekPoint first, SeekPoint second) {
            this.first = first;
            this.second = second;
        }
    }

    /** A seek map that can only start from the beginning. */
    class Unseekable implements SeekMap {
        private final long durationUs;
        private final SeekPoints startSeekPoints;

        public Unseekable(long durationUs) {
            this(durationUs, 0);
        }

        public Unseekable(long durationUs, long startPosition) {
            this.durationUs = durationUs;
            this.startSeekPoints = new SeekPoints(startPosition == 0 ? SeekPoint.START
                    : new SeekPoint(0, startPosition));
        }

        @Override
        public boolean isSeekable() {
            return false;
        }

        @Override
        public long getDurationUs() {
            return durationUs;
        }

        @Override
        public SeekPoints getSeekPoints(long timeUs) {
            return startSeekPoints;
        }
    }

    boolean isSeekable();

    /** Duration of the media, or C.TIME_UNSET. */
    long getDurationUs();

    SeekPoints getSeekPoints(long timeUs);
}
