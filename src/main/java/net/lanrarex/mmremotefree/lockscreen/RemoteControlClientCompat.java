/*
 * Holds one platform RemoteControlClient built from a media-button intent and passes playback
 * state, transport flags and metadata edits straight through to it.
 */
package net.lanrarex.mmremotefree.lockscreen;

import android.app.PendingIntent;
import android.media.RemoteControlClient;

/**
 * Wraps the platform's RemoteControlClient, which every supported Android version has.
 */
@SuppressWarnings("deprecation")
public class RemoteControlClientCompat {
    /**
     * Created once in the constructor and never replaced, so every call on this wrapper reaches
     * the same client.
     */
    private final RemoteControlClient _client;

    /**
     * The system sends this pending intent when a media button is pressed while the client is
     * registered.
     */
    public RemoteControlClientCompat(PendingIntent mediaButtonIntent) {
        _client = new RemoteControlClient(mediaButtonIntent);
    }

    public RemoteControlClient getActualRemoteControlClient() {
        return _client;
    }

    public void setPlaybackState(int state) {
        _client.setPlaybackState(state);
    }

    public void setTransportControlFlags(int transportControlFlags) {
        _client.setTransportControlFlags(transportControlFlags);
    }

    /**
     * With startEmpty true, the editor starts from cleared metadata; edits only take effect when
     * the editor's apply() is called.
     */
    public RemoteControlClient.MetadataEditor editMetadata(boolean startEmpty) {
        return _client.editMetadata(startEmpty);
    }
}
