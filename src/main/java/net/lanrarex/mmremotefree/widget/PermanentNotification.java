/*
 * Keeps one ongoing playback notification in step with the remote controller. updateNotification
 * runs its work on a background executor. It removes the notification when the setting is off, the
 * app is quitting or nothing is playing; otherwise it builds a full playback notification or a
 * bonus-feature prompt, chosen by the widget state. Both builders compare a summary string with
 * the last one posted and return null when it is unchanged, so repeated updates skip the rebuild.
 * removeNotification clears that summary, and every post and cancel uses one fixed id, so each
 * notify replaces the previous notification.
 */
package net.lanrarex.mmremotefree.widget;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.widget.RemoteViews;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.lanrarex.mmremotefree.Log;
import net.lanrarex.mmremotefree.MMRApplication;
import net.lanrarex.mmremotefree.R;
import net.lanrarex.mmremotefree.activities.BuyBonusActivity;
import net.lanrarex.mmremotefree.activities.MediaMonkeyRemoteActivity;
import net.lanrarex.mmremotefree.bitmapcache.Utils;
import net.lanrarex.mmremotefree.mediamonkey.MmRemoteController;
import net.lanrarex.mmremotefree.models.BonusFeature;
import net.lanrarex.mmremotefree.models.LibraryNode;
import net.lanrarex.mmremotefree.models.PermanentNotificationButtonChoice;
import net.lanrarex.mmremotefree.models.Status;

public class PermanentNotification {

    // region XXX Fields

    private final int                       NOTIFICATION_ID = 2349829;
    /**
     * Filled on first use by getNotificationManager and reused afterwards.
     */
    NotificationManager                     _manager = null;
    public static boolean                   talkToMe = true;
    private static final String             Label = "PermanentNotification";
    /**
     * Summary of the last posted notification: null after removal, "no-bonus" for the prompt,
     * otherwise the value from WidgetBase.getNotificationSummary.
     */
    private String                          _currentNotificationSummary;
    /**
     * Channel id given to the builder on Android O and later, where a notification is only shown
     * if a channel with this id exists.
     */
    public static final String              ChannelId = "playback_status_notification";

    // endregion

    /**
     * Can be called from a background thread
     * @param ctx The context
     */
    public void updateNotification(Context ctx){
        // Each call runs on a new single-thread executor, so callers on any thread return at once.
        // Any exception is caught and logged, never propagated. Updates run one at a time, so the
        // summary check and the notify or cancel that follows it are not interleaved.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> { synchronized (this) {
            try {
                // Return if user wants permanent notification to be removed
                if (MmRemoteController.isDestroyed() || MmRemoteController.settings() == null || !MmRemoteController.settings().getPermanentNotification()) {
                    if (talkToMe) Log.d(Label, "Notification not updated; controller destroyed or notification disabled.");
                    // Removing also clears the stored summary, so turning the setting back on
                    // posts the notification at once.
                    removeNotification(ctx);
                    return;
                }

                // Dont't update or create the notification if the application prepares for destruction
                if (((MMRApplication) ctx.getApplicationContext()).readyToQuit()) {
                    Log.d(Label, "Ready to quit; removing notification.");
                    removeNotification(ctx);
                    return;
                }

                if (talkToMe) Log.d(Label, "Refreshing notification.");

                Status s = MmRemoteController.status();
                // A stopped player or a missing current track also removes the notification rather
                // than leaving stale details up.
                if(s==null || s.getWasStopped() || s.currentlyPlaying() == null || ctx == null){
                    Log.d(Label, "Notification not updated; status null.");
                    removeNotification(ctx);
                    return;
                }

                Notification n = null;
                // Error cancels through the controller's own context, and NoExtra and Regular
                // build notifications. Any other state leaves n null, so nothing is posted.
                switch(MmRemoteController.getWidgetState()){
                    case Error:
                        removeNotification();
                        return;
                    case NoExtra:
                        n = getNoBonusFeaturesNotification(ctx);
                        break;

                    case Regular:
                        n = getNotification(ctx);
                        break;
                }

                // Null means the builder saw no change since the last post, or no case built a
                // notification.
                if(n == null)
                    return;

                // The fixed NOTIFICATION_ID updates the existing notification in place instead of
                // adding another.
                getNotificationManager(ctx).notify(NOTIFICATION_ID, n);
            } catch (Exception e){
                Log.e(Label, "Failed to update notification", e);
            }
        }});
        // shutdown lets the queued task finish and then ends the thread, so the executor created
        // for each call does not linger.
        executor.shutdown();
    }

    // region XXX Helper methods

    private Notification getNotification(Context ctx) throws IOException {
        Status s = MmRemoteController.status();
        LibraryNode l = s.currentlyPlaying();

        // When the summary matches the last posted one, returning null skips decoding cover art
        // and rebuilding.
        String newSummary = WidgetBase.getNotificationSummary(s, l);
        if(Objects.equals(_currentNotificationSummary, newSummary)){
            if(talkToMe) Log.d(Label, "Not updating notification; no changes.");
            return null;
        }

        // SINGLE_TOP keeps a tap from stacking a second main activity on top of one already in
        // front.
        Notification.Builder builder = getBuilder(ctx, new Intent(ctx, MediaMonkeyRemoteActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));

        int playImage = s.isPlaying() ? R.drawable.control_button_pause : R.drawable.control_button_play;
        // Decoded once and shared by both custom layouts, or used as the large icon on older
        // versions.
        Bitmap coverArt = l.loadCoverImage(ctx);
        // From Android N the notification uses custom views. The collapsed layout shows title,
        // artist and album, the play icon and art; the expanded layout is filled by the large
        // widget's code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            RemoteViews tinyNotification = new RemoteViews(ctx.getPackageName(), R.layout.notification_tiny);
            RemoteViews largeNotification = new RemoteViews(ctx.getPackageName(), R.layout.notification_large);

            builder.setStyle(new Notification.DecoratedCustomViewStyle())
                    .setCustomContentView(tinyNotification)
                    .setCustomBigContentView(largeNotification);

            LargeWidget.PopulateViews(ctx, largeNotification, s, l, coverArt);

            tinyNotification.setTextViewText(R.id.txtTitle, l.Title);
            // For example, with album-artist mode off, artist A and album B, the line reads "A -
            // B".
            tinyNotification.setTextViewText(R.id.txtArtist, (LibraryNode.UseAlbumArtist ? l.AlbumArtist : l.Artist) + " - " + l.Album);
            tinyNotification.setImageViewResource(R.id.btnPlay, playImage);
            tinyNotification.setImageViewBitmap(R.id.imgAlbumArt, coverArt);
        } else {
            // Before N, standard actions are used, and the button setting chooses the controls on
            // each side of play.
            PermanentNotificationButtonChoice buttons = MmRemoteController.settings().getPermanentNotificationButtons();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                builder.setVisibility(Notification.VISIBILITY_PUBLIC);

                // The compact-view index points at the play action. With None no left action is
                // added, so play is action 0. With PrevNext, VolumeUpDown or RatingUpDown a left
                // action is added first, so play is action 1.
                if(buttons == PermanentNotificationButtonChoice.None){
                    builder.setStyle(new Notification.MediaStyle().setShowActionsInCompactView(0));
                }
                else {
                    builder.setStyle(new Notification.MediaStyle().setShowActionsInCompactView(1));
                }
            }

            PermanentNotificationButton leftButton = getLeftButton();
            PermanentNotificationButton rightButton = getRightButton();

            if (leftButton != null) {
                builder.addAction(leftButton.IconResId, "", WidgetBase.getPendingIntent(ctx, leftButton.Action));
            }

            builder.addAction(playImage, "", WidgetBase.getPendingIntent(ctx, "net.lanrarex.mmremotefree.widget.WidgetBase.MEDIA_PLAYPAUSE"));
            if (rightButton != null) {
                builder.addAction(rightButton.IconResId, "", WidgetBase.getPendingIntent(ctx, rightButton.Action));
            }

            builder.setLargeIcon(coverArt);
        }

        // (no "When")
        builder.setWhen(0);

        Notification n = builder.build();
        // Assigning replaces any flags set by build() and leaves FLAG_ONGOING_EVENT, which stops
        // the user from swiping the notification away.
        n.flags = Notification.FLAG_ONGOING_EVENT;

        // Stored only after a successful build, so an exception above keeps the old summary and
        // the next call tries again.
        _currentNotificationSummary = newSummary;

        return n;
    }

    private Notification.Builder getBuilder(Context ctx, Intent resultIntent){
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(ctx, ChannelId);
        }
        else{
            builder = new Notification.Builder(ctx);
        }

        PendingIntent contentIntent;
        // Android 12 and later require an explicit mutability flag on a PendingIntent; earlier
        // versions get none.
        if (MmRemoteController.getAndroidVersion() >= Build.VERSION_CODES.S)
            contentIntent = PendingIntent.getActivity(ctx, 0, resultIntent, PendingIntent.FLAG_MUTABLE);
        else
            contentIntent = PendingIntent.getActivity(ctx, 0, resultIntent, 0);

        // Auto-cancel is off, so tapping opens the app without dismissing the notification.
        builder
                .setPriority(Notification.PRIORITY_MAX)
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.icon_white)
                .setAutoCancel(false);

        // Show full content on the lock screen
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        return builder;
    }

    /**
     * The left and right buttons come in pairs from the same setting: previous/next, volume
     * down/up or rating down/up. Any other choice gives null, so only play is shown.
     */
    private PermanentNotificationButton getLeftButton(){
        PermanentNotificationButtonChoice buttons = MmRemoteController.settings().getPermanentNotificationButtons();
        if(buttons == PermanentNotificationButtonChoice.PrevNext) return new PermanentNotificationButton(R.drawable.control_button_previous, "net.lanrarex.mmremotefree.widget.WidgetBase.MEDIA_PREV");
        else if(buttons == PermanentNotificationButtonChoice.VolumeUpDown) return new PermanentNotificationButton(R.drawable.volume_down, "net.lanrarex.mmremotefree.widget.WidgetBase.MEDIA_VOLUME_DOWN");
        else if(buttons == PermanentNotificationButtonChoice.RatingUpDown) return new PermanentNotificationButton(R.drawable.rating_down, "net.lanrarex.mmremotefree.widget.WidgetBase.MEDIA_RATING_DOWN_SILENT");
        else return null;
    }

    private PermanentNotificationButton getRightButton(){
        PermanentNotificationButtonChoice buttons = MmRemoteController.settings().getPermanentNotificationButtons();
        if(buttons == PermanentNotificationButtonChoice.PrevNext) return new PermanentNotificationButton(R.drawable.control_button_next, "net.lanrarex.mmremotefree.widget.WidgetBase.MEDIA_NEXT");
        else if(buttons == PermanentNotificationButtonChoice.VolumeUpDown) return new PermanentNotificationButton(R.drawable.volume_up, "net.lanrarex.mmremotefree.widget.WidgetBase.MEDIA_VOLUME_UP");
        else if(buttons == PermanentNotificationButtonChoice.RatingUpDown) return new PermanentNotificationButton(R.drawable.rating_up, "net.lanrarex.mmremotefree.widget.WidgetBase.MEDIA_RATING_UP_SILENT");
        else return null;
    }

    private Notification getNoBonusFeaturesNotification(Context ctx) {
        // A fixed summary unlike any track summary, so switching between Regular and NoExtra
        // always rebuilds, while repeated NoExtra updates do not.
        String newSummary = "no-bonus";
        if(Objects.equals(_currentNotificationSummary, newSummary)){
            Log.d(Label, "Not updating bonus notification; no changes.");
            return null;
        }

        Intent resultIntent = new Intent(ctx, BuyBonusActivity.class);
        // The feature travels as its enum ordinal, so the receiving activity must map it back with
        // the same ordering.
        resultIntent.putExtra("feature", BonusFeature.Notification.ordinal());
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        Notification.Builder builder =  getBuilder(ctx, resultIntent)
                .setContentTitle("This is a bonus feature")
                .setContentText("Please donate to use this feature.");

        // The error drawable is scaled to the platform's large-icon width and height before it is
        // used.
        Bitmap coverArt = Utils.bitmapFromResource(ctx, R.drawable.library_error);
        int sz = (int)ctx.getResources().getDimension(android.R.dimen.notification_large_icon_height);
        coverArt = Utils.resizeBitmap(coverArt, (int)ctx.getResources().getDimension(android.R.dimen.notification_large_icon_width), sz);
        builder.setLargeIcon(coverArt);

        Notification n = builder.build();

        n.flags = Notification.FLAG_ONGOING_EVENT;

        _currentNotificationSummary = newSummary;

        return n;
    }

    /**
     * Can be called from a background thread
     */
    public void removeNotification()
    {
        // Uses the controller's context, for callers that have none at hand.
        removeNotification(MmRemoteController.get().getContext());
    }

    /**
     * Can be called from a background thread
     */
    public void removeNotification(Context ctx){
        // Without a context nothing is cancelled and the stored summary is kept.
        if(ctx == null){
            Log.d(Label, "Failed to cancel notification; empty context!");
            return;
        }
        if(talkToMe) Log.d(Label, "Cancelling notification!");
        getNotificationManager(ctx).cancel(NOTIFICATION_ID);
        // Clearing the summary makes the next update post again instead of treating the same track
        // as unchanged.
        _currentNotificationSummary = null;
    }

    private NotificationManager getNotificationManager(Context ctx){
        // With a null context and no cached manager this returns null.
        if(_manager==null&&ctx!=null)
            _manager = (NotificationManager)ctx.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        return _manager;
    }

    // endregion

    // region XXX Subtypes

    private static class PermanentNotificationButton {
        /**
         * Icon and broadcast action for one optional button beside play.
         */
        public int IconResId;
        public String Action;

        public PermanentNotificationButton(int iconResId, String action) {
            this.IconResId = iconResId;
            this.Action = action;
        }
    }

    // endregion
}
