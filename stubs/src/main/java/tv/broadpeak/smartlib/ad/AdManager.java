/* Stand-in for Broadpeak SmartLib's AdManager (tv.broadpeak.smartlib): only the members this project uses. */
package tv.broadpeak.smartlib.ad;

import java.util.ArrayList;

/** Holder of the ad listener types a streaming session calls. */
public class AdManager {
    public interface AdEventsListener {
        void onPrepareAdBreak(AdBreakData adBreakData);

        void onAdBreakBegin(AdBreakData adBreakData);

        void onPrepareAd(AdData adData, AdBreakData adBreakData);

        void onAdBegin(AdData adData, AdBreakData adBreakData);

        void onAdSkippable(AdData adData, AdBreakData adBreakData, long skipPosition, long adEndPosition, long adBreakEndPosition);

        void onAdEnd(AdData adData, AdBreakData adBreakData);

        void onAdBreakEnd(AdBreakData adBreakData);
    }

    public interface AdDataListener {
        void onAdData(ArrayList<AdBreakData> adBreaks);
    }
}
