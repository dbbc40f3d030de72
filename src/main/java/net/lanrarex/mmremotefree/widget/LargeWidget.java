/*
 * Draws the large home-screen widget and provides the view filler that the expanded notification
 * also uses. For each widget id, onUpdate reads the controller's status and current track and
 * skips ids that checkWidgetId rejects. In the Regular state it inflates widget_large, fills it
 * through PopulateViews and attaches a launch intent for the main activity; any other state gets
 * its view from the base class. PopulateViews sets the track text, play, stop and rating images
 * and cover art, and binds six controls to broadcast actions.
 */
package net.lanrarex.mmremotefree.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import net.lanrarex.mmremotefree.Log;
import net.lanrarex.mmremotefree.R;
import net.lanrarex.mmremotefree.Utilities;
import net.lanrarex.mmremotefree.activities.MediaMonkeyRemoteActivity;
import net.lanrarex.mmremotefree.mediamonkey.MmRemoteController;
import net.lanrarex.mmremotefree.mediamonkey.RemoteState;
import net.lanrarex.mmremotefree.models.LibraryNode;
import net.lanrarex.mmremotefree.models.Status;

/**
 * Widget showing all possible information
 */
public class LargeWidget extends WidgetBase {

    // region XXX Fields

    public static boolean talkToMe = true;
    /**
     * Tag for log output, also passed to the base-class checks and view builder.
     */
    private static final String Label = "LargeWidget";

    // endregion

    // region XXX Public methods

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The application context replaces the caller's first, so the base update and every view
        // and intent built below use it.
        context = context.getApplicationContext();

        super.onUpdate(context, appWidgetManager, appWidgetIds);

        if(appWidgetIds.length == 0)
            return;

        // Builds a comma-joined id list only for the log line; for example, ids {3, 7} give "3,
        // 7".
        String arrayAsString = "";
        for (int i : appWidgetIds)
            arrayAsString += (arrayAsString.length() == 0 ? "" : ", ") + i;

        if(talkToMe) Log.d(Label, "Entering LargeWidget onUpdate(,,[" + arrayAsString + "])");

        for (int widgetId : appWidgetIds) {
            // Status and track are read again for each id, so each widget is drawn from the state
            // at that moment.
            Status s = MmRemoteController.status();
            LibraryNode l = s == null ? null : s.currentlyPlaying();

            if(!checkWidgetId(Label, widgetId, appWidgetManager, s, l))
                continue;

            RemoteViews remoteViews;
            RemoteState remoteState = MmRemoteController.getWidgetState();

            // Only Regular gets the full layout; other states come from getNonRegularView, whose
            // result may be null.
            if(remoteState == RemoteState.Regular){
                remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_large);
                LargeWidget.PopulateViews(context, remoteViews, MmRemoteController.status(), l, null);
                setActivityLaunchIntent(context, remoteViews, MediaMonkeyRemoteActivity.class);
            }
            else remoteViews = getNonRegularView(context, Label, remoteState);

            // A null view is logged and the widget is left unchanged.
            if(remoteViews != null)
                appWidgetManager.updateAppWidget(widgetId, remoteViews);
            else
                Log.d(Label, "Warning: Empty views!");
        }
    }

    /**
     * Also fills the expanded notification layout, so any layout passed in must contain every view
     * id set here. l is read without checks, so it must be non-null; a null status shows the play
     * and stop icons. A null coverArt is loaded from the track.
     */
    public static void PopulateViews(Context context, RemoteViews views, Status status, LibraryNode l, Bitmap coverArt){
        if(l == null)
            coverArt = null;

        // Art is loaded from the track only when none is passed, which lets the notification
        // decode one bitmap and share it with its small layout.
        if(coverArt==null && l != null) {
            coverArt = l.loadCoverImage(context);
        }
        // Shows the pause icon while playing and the play icon otherwise, including when status is
        // null.
        int playImage = status != null && status.isPlaying() ? R.drawable.control_button_pause : R.drawable.control_button_play;

        views.setTextViewText(R.id.txtTitle, l.Title);
        views.setTextViewText(R.id.txtArtist, LibraryNode.UseAlbumArtist ? l.AlbumArtist : l.Artist);
        views.setTextViewText(R.id.txtAlbum, l.Album);
        views.setImageViewResource(R.id.btnPlay, playImage);
        // The stop icon reads the controller's current status rather than the status argument, and
        // switches to the stop-after-current variant when that is set.
        views.setImageViewResource(R.id.btnStop, MmRemoteController.status() != null && MmRemoteController.status().isStopAfterCurrent() ?
                R.drawable.control_button_stop_ac : R.drawable.control_button_stop);
        views.setImageViewResource(R.id.imgRating, Utilities.getFlatRatingImageWithoutOutline(l.Rating, true));
        views.setImageViewBitmap(R.id.imgAlbumArt, coverArt);

        // Each control is bound to an action string through setActionIntent, so changing a string
        // changes what that click sends.
        setActionIntent(context, views, "net.lanrarex.mmremotefree.widget.WidgetBase.MEDIA_PLAYPAUSE", R.id.btnPlay);
        setActionIntent(context, views, "net.lanrarex.mmremotefree.widget.WidgetBase.MEDIA_PREV", R.id.btnPrevious);
        setActionIntent(context, views, "net.lanrarex.mmremotefree.widget.WidgetBase.MEDIA_NEXT", R.id.btnNext);
        setActionIntent(context, views, "net.lanrarex.mmremotefree.widget.WidgetBase.MEDIA_STOP", R.id.btnStop);
        setActionIntent(context, views, "net.lanrarex.mmremotefree.widget.WidgetBase.MEDIA_RATING_UP", R.id.imgRatingUp);
        setActionIntent(context, views, "net.lanrarex.mmremotefree.widget.WidgetBase.MEDIA_RATING_DOWN", R.id.imgRatingDown);
    }

    // endregion

}
