/* Stand-in for Yospace's LinearCreative (com.yospace.admanagement): only the members this project uses. */
package com.yospace.admanagement;

/** The linear creative of an advert; counts the click-throughs it is told of. */
public class LinearCreative {
    private final String clickThroughUrl;
    public volatile int clickThroughCount;

    public LinearCreative(String clickThroughUrl) {
        this.clickThroughUrl = clickThroughUrl;
    }

    public String getClickThroughUrl() {
        return clickThroughUrl;
    }

    public void onClickThrough() {
        clickThroughCount++;
    }
}
