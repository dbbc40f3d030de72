package net.lanrarex.mmremotefree.lockscreen;

/**
 * canDuck true means playback may continue at lowered volume.
 */
public interface MusicFocusable {
    /** Signals that audio focus was gained. */
    public void onGainedAudioFocus();

    /** Signals that audio focus was lost. */
    public void onLostAudioFocus(boolean canDuck);
}
