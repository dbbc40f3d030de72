/*
 * Hands the platform client inside a RemoteControlClientCompat to the AudioManager's deprecated
 * registration calls.
 */
package net.lanrarex.mmremotefree.lockscreen;

import android.media.AudioManager;

/**
 * Registers a {@link RemoteControlClientCompat} with the AudioManager.
 */
@SuppressWarnings("deprecation")
public class RemoteControlHelper {

    public static void registerRemoteControlClient(AudioManager audioManager, RemoteControlClientCompat client) {
        audioManager.registerRemoteControlClient(client.getActualRemoteControlClient());
    }

    /**
     * Accepts a null client, so teardown can call it before any client was made; registration has
     * no such check.
     */
    public static void unregisterRemoteControlClient(AudioManager audioManager, RemoteControlClientCompat client) {
        if (client != null)
            audioManager.unregisterRemoteControlClient(client.getActualRemoteControlClient());
    }
}
