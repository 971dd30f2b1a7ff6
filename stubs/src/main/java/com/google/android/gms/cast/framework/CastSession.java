/* Stand-in for Google Cast's CastSession: a session with one RemoteMediaClient and no device; only the members this project uses. */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

/** A Cast session; its RemoteMediaClient records what it is told. */
public class CastSession {
    private final RemoteMediaClient remoteMediaClient = new RemoteMediaClient();

    public RemoteMediaClient getRemoteMediaClient() {
        return remoteMediaClient;
    }
}
