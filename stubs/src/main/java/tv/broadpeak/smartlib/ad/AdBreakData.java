/* Stand-in for Broadpeak SmartLib's AdBreakData (tv.broadpeak.smartlib): only the members this project uses. */
package tv.broadpeak.smartlib.ad;

import java.util.ArrayList;
import java.util.List;

/** An ad break holding the ads it is given; positions in milliseconds of the stream. */
public class AdBreakData {
    private final String id;
    private final long startPosition;
    private final long duration;
    public final List<AdData> ads;

    public AdBreakData(String id, long startPosition, long duration, List<AdData> ads) {
        this.id = id;
        this.startPosition = startPosition;
        this.duration = duration;
        this.ads = new ArrayList<>(ads);
    }

    public String getId() {
        return id;
    }

    public long getStartPosition() {
        return startPosition;
    }

    public long getDuration() {
        return duration;
    }

    public int getAdCount() {
        return ads.size();
    }
}
