/*
 * Static wrappers that hand a receiver component straight to the AudioManager's deprecated
 * media-button calls, with no API level checks and no null handling.
 */
package net.lanrarex.mmremotefree.lockscreen;

import android.content.ComponentName;
import android.media.AudioManager;

/**
 * Routes the hardware media buttons to a receiver.
 */
@SuppressWarnings("deprecation")
public class MediaButtonHelper {

    /**
     * The receiver becomes the target of hardware media-button presses until it is unregistered.
     */
    public static void registerMediaButtonEventReceiverCompat(AudioManager audioManager, ComponentName receiver) {
        audioManager.registerMediaButtonEventReceiver(receiver);
    }

    public static void unregisterMediaButtonEventReceiverCompat(AudioManager audioManager, ComponentName receiver) {
        audioManager.unregisterMediaButtonEventReceiver(receiver);
    }
}
