/* Stand-in for Nielsen AppSdk's IAppNotifier (com.nielsen.app.sdk): only the members this project uses. */
package com.nielsen.app.sdk;

/** Told of AppSdk events. */
public interface IAppNotifier {
    void onAppSdkEvent(long timestamp, int eventCode, String description);
}
