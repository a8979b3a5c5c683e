// Stand-in for the Google Cast framework library: a session with a cast receiver and its media channel.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastSession extends Session {
    private final RemoteMediaClient mRemoteMediaClient = new RemoteMediaClient(this);

    CastSession(String deviceName) {
        super(deviceName);
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return mRemoteMediaClient;
    }
}
