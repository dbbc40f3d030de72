package net.lanrarex.mmremotefree.lockscreen;

import android.content.Context;
import android.media.AudioManager;

/** Requests and abandons audio focus, and relays focus changes to a {@link MusicFocusable}. */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    MusicFocusable mFocusable; // Focusable to pause/resume upon audio focus gain/loss
    AudioManager mAM;
    /**
     * Stays -1 until requestFocus is first called, then holds the raw AudioManager reply.
     */
    private int _lastReply = -1;

    /**
     * Constructs an instance of this class.
     *
     * @param ctx Your Context.
     * @param focusable The MusicFocusable object that you want to control (the media player object
     *                  or something else that has to react to the audio focus conditions
     *                  characterized by a MusicFocusable object).
     */
    public AudioFocusHelper(Context ctx, MusicFocusable focusable) {
        mAM = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
        mFocusable = focusable;
    }

    public int getLastReply()
    {
        return _lastReply;
    }

    /** Requests audio focus. Returns whether request was successful or not. */
    public boolean requestFocus() {
        // The reply is kept so callers can report the exact code when focus is refused.
        _lastReply = mAM.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == _lastReply;
    }

    public boolean abandonFocus() {
        // abandonAudioFocus must be given the same listener instance that requestFocus passed.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAM.abandonAudioFocus(this);
    }

    /**
     * Called by AudioManager on audio focus changes. We implement this by calling our
     * MusicFocusable appropriately to relay the message.
     */
    public void onAudioFocusChange(int focusChange) {
        // Without a focusable, focus changes are ignored.
        if (mFocusable == null) return;
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                mFocusable.onGainedAudioFocus();
                break;
            // Permanent and transient loss are treated alike; only duckable loss passes true.
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                mFocusable.onLostAudioFocus(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                mFocusable.onLostAudioFocus(true);
                break;
        }
    }
}
