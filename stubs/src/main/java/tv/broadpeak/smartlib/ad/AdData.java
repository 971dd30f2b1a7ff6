/* Stand-in for Broadpeak SmartLib's AdData (tv.broadpeak.smartlib): only the members this project uses. */
package tv.broadpeak.smartlib.ad;

/** One ad of a break; positions in milliseconds of the stream. A test builds it. */
public class AdData {
    private final String adId;
    private final int index;
    private final long startPosition;
    private final long duration;
    /** -1: not skippable. */
    public long skipPosition = -1;
    public String clickURL;
    public String creativeId;

    public AdData(String adId, int index, long startPosition, long duration) {
        this.adId = adId;
        this.index = index;
        this.startPosition = startPosition;
        this.duration = duration;
    }

    public String getAdId() {
        return adId;
    }

    public int getIndex() {
        return index;
    }

    public long getStartPosition() {
        return startPosition;
    }

    public long getDuration() {
        return duration;
    }

    public long getSkipPosition() {
        return skipPosition;
    }

    public String getClickURL() {
        return clickURL;
    }

    public String getCreativeId() {
        return creativeId;
    }
}
