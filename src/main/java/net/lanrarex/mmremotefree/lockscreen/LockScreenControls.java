package net.lanrarex.mmremotefree.lockscreen;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;

import net.lanrarex.mmremotefree.bitmapcache.Utils;
import net.lanrarex.mmremotefree.mediamonkey.MmRemoteController;
import net.lanrarex.mmremotefree.models.LibraryNode;
import net.lanrarex.mmremotefree.models.Status;

/**
 * Keeps the lock-screen media controls in step with the settings and the current playback status.
 * The UI thread and the status thread both call in, so the methods that change the controls are
 * synchronized.
 */
public class LockScreenControls implements MusicFocusable {
    public boolean isActive() {
        // A non-null client is the only marker of being active, so deactivation must null it.
        return mRemoteControlClientCompat != null;
    }

    public synchronized void check() {
        // Once the controller is destroyed, the controls are torn down whatever the settings say.
        if (MmRemoteController.isDestroyed()) {
            deactivateLockScreenControls();
            return;
        }

        boolean shouldBeActive = MmRemoteController.settings().getLockScreenControls();

        if (shouldBeActive && !isActive()) {
            // Should be active, but is not => activate
            activateLockScreenControls();
        } else if (!shouldBeActive && isActive()) {
            // Should not be active, but is => deactivate
            deactivateLockScreenControls();
        }
    }

    /** Represents the audio focus state. */
    enum AudioFocus {
        NoFocusNoDuck,    // we don't have audio focus, and can't duck
        NoFocusCanDuck,   // we don't have focus, but can play at a low volume
        // ("ducking")
        Focused           // we have full audio focus
    }
    /**
     * Only the focus callbacks change this. A granted requestFocus return leaves it as it is, so
     * refresh asks again.
     */
    AudioFocus mAudioFocus = AudioFocus.NoFocusNoDuck;
    @Override
    public void onGainedAudioFocus() {
        mAudioFocus = AudioFocus.Focused;
    }

    @Override
    public void onLostAudioFocus(boolean canDuck) {
        mAudioFocus = canDuck ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck;
    }

    private AudioFocusHelper mAudioFocusHelper;

    private AudioManager mAudioManager;
    private ComponentName mMediaButtonReceiverComponent;
    private RemoteControlClientCompat mRemoteControlClientCompat;

    public synchronized void activateLockScreenControls()
    {
        Context context = MmRemoteController.get().getContext();

        // Lock screen controls are a bonus feature. We show a message if the user does not have access to bonus features.
        if (!MmRemoteController.settings().hasBonusFeatures())
        {
            // Returns before the client is created, so isActive stays false and every later check
            // tries again.
            MmRemoteController.get().showLongMessage("Sorry, the lock screen control is a bonus feature. Please deactivate it in General settings, or donate.");
            return;
        }

        mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        mMediaButtonReceiverComponent = new ComponentName(context, MusicIntentReceiver.class);

        mAudioFocusHelper = new AudioFocusHelper(context, this);

        // request audio focus for playback
        mAudioFocusHelper.requestFocus();

        // Register ourselves for media button events
        MediaButtonHelper.registerMediaButtonEventReceiverCompat(mAudioManager, mMediaButtonReceiverComponent);

        // Use the remote control APIs to set the playback state

        if (mRemoteControlClientCompat == null)
        {
            Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);

            intent.setComponent(mMediaButtonReceiverComponent);

            // From Snow Cone on, a mutability flag is required; earlier versions get no flags.
            if(Utils.hasSnowCone())
                mRemoteControlClientCompat = new RemoteControlClientCompat(PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE));
            else
                mRemoteControlClientCompat = new RemoteControlClientCompat(PendingIntent.getBroadcast(context, 0, intent, 0 /* flags */));

            // Registered once per client. Deactivation nulls the client, so the next activation
            // registers a new one.
            RemoteControlHelper.registerRemoteControlClient(mAudioManager, mRemoteControlClientCompat);
        }

        // refresh calls check, which does not reactivate because the client now exists.
        refreshLockScreenControls();
    }

    /**
     * Removes the lockscreen controls
     */
    public synchronized void deactivateLockScreenControls()
    {
        if (mAudioFocusHelper != null)
            mAudioFocusHelper.abandonFocus();
        // The client and the media button receiver are unregistered only if activation got as far
        // as obtaining the AudioManager.
        if (mAudioManager != null) {
            RemoteControlHelper.unregisterRemoteControlClient(mAudioManager, mRemoteControlClientCompat);
            MediaButtonHelper.unregisterMediaButtonEventReceiverCompat(mAudioManager, mMediaButtonReceiverComponent);
        }

        mAudioFocusHelper = null;
        mAudioManager = null;
        mMediaButtonReceiverComponent = null;
        mRemoteControlClientCompat = null;
    }

    /**
     * Updates the controls / metadata in the lockscreen widget.
     */
    public synchronized void refreshLockScreenControls()
    {
        Status status = MmRemoteController.status();

        // check may deactivate, so the null test on the client must come after it.
        check();

        // A missing or unloaded status tears the controls down entirely.
        if (status == null || !status.isLoaded() || mRemoteControlClientCompat == null)
        {
            deactivateLockScreenControls();
            return;
        }

        LibraryNode now = status.currentlyPlaying();
        // With no current track, the controls stay active and keep their previous metadata.
        if (now == null) return;

        // request audio focus for playback
        if (mAudioFocus != AudioFocus.Focused && !mAudioFocusHelper.requestFocus())
            MmRemoteController.get().showLongMessage("Unable to activate lock screen controls! (Reply: " + mAudioFocusHelper.getLastReply() + ")");

        // Any status that is not playing, stopped included, is shown as paused.
        mRemoteControlClientCompat.setPlaybackState(status.isPlaying() ? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_PAUSED);
        mRemoteControlClientCompat.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS | RemoteControlClient.FLAG_KEY_MEDIA_PLAY | RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_STOP | RemoteControlClient.FLAG_KEY_MEDIA_NEXT);

        // Update the remote controls
        mRemoteControlClientCompat.editMetadata(true)
                .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, now.Artist)
                .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, now.Album)
                .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, now.Title)
                .putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, null)
                .apply();
    }
}
