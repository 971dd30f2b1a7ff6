/* Stand-in for Mux's BandwidthMetricData (com.mux.stats.sdk): only the members this project uses. */
package com.mux.stats.sdk.core.model;

import java.util.Hashtable;

/** Facts about one network request; each setter stores its value as text under its property name. */
public class BandwidthMetricData extends BaseQueryData {
    public void setRequestStart(long value) { set("requestStart", value); }
    public void setRequestResponseStart(long value) { set("requestResponseStart", value); }
    public void setRequestResponseEnd(long value) { set("requestResponseEnd", value); }
    public void setRequestBytesLoaded(long value) { set("requestBytesLoaded", value); }
    public void setRequestType(String value) { set("requestType", value); }
    public void setRequestUrl(String value) { set("requestUrl", value); }
    public void setRequestHostName(String value) { set("requestHostName", value); }
    public void setRequestId(String value) { set("requestId", value); }
    public void setRequestResponseHeaders(Hashtable<String, String> value) { set("requestResponseHeaders", value); }
    public void setRequestMediaStartTime(long value) { set("requestMediaStartTime", value); }
    public void setRequestMediaDuration(long value) { set("requestMediaDuration", value); }
    public void setRequestVideoWidth(Integer value) { set("requestVideoWidth", value); }
    public void setRequestVideoHeight(Integer value) { set("requestVideoHeight", value); }
    public void setRequestError(String value) { set("requestError", value); }
    public void setRequestErrorCode(Integer value) { set("requestErrorCode", value); }
    public void setRequestErrorText(String value) { set("requestErrorText", value); }
}
