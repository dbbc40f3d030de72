/*
 * Draws the tiny widget for each widget id it is given. For each id it reads the current status
 * and playing song from the controller and asks checkWidgetId whether the id belongs to this
 * provider and whether its summary has changed. It then builds one of two layouts: a track layout
 * with title, artist and album, a play or pause icon, the cover, and three button broadcasts; or a
 * layout for the controller's other states, taken from WidgetBase. The result is pushed to the
 * AppWidgetManager.
 */
package net.lanrarex.mmremotefree.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.widget.RemoteViews;

import net.lanrarex.mmremotefree.R;
import net.lanrarex.mmremotefree.activities.MediaMonkeyRemoteActivity;
import net.lanrarex.mmremotefree.mediamonkey.MmRemoteController;
import net.lanrarex.mmremotefree.mediamonkey.RemoteState;
import net.lanrarex.mmremotefree.models.LibraryNode;
import net.lanrarex.mmremotefree.models.Status;

/**
 * Implementation of App Widget functionality.
 */
public class TinyWidget extends WidgetBase {

    public static boolean talkToMe = true;
    /**
     * Must equal the simple class name, because checkWidgetId keeps only ids whose provider class
     * name ends with "." plus this label.
     */
    private static final String Label = "TinyWidget";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Context appContext = context.getApplicationContext();
        // There may be multiple widgets active, so update all of them
        super.onUpdate(appContext, appWidgetManager, appWidgetIds);
        for (int appWidgetId : appWidgetIds) {
            Status st = MmRemoteController.status();
            LibraryNode song = st == null ? null : st.currentlyPlaying();

            // This call also stores the new summary for the id, so an unchanged song and play
            // state skips the redraw on the next pass.
            if(!checkWidgetId(Label, appWidgetId, appWidgetManager, st, song))
                continue;

            RemoteState remoteState = MmRemoteController.getWidgetState();

            RemoteViews views = null;

            if(remoteState == RemoteState.Regular){
                // Construct the RemoteViews object
                views = new RemoteViews(appContext.getPackageName(), R.layout.widget_tiny);

                views.setTextViewText(R.id.txtTitle, song == null ? "[Unknown track]" : song.Title);
                // The second line reads "Artist - Album", with the album artist instead when
                // LibraryNode.UseAlbumArtist is set, and is blank when nothing is playing.
                views.setTextViewText(R.id.txtArtist, song == null ? "" : (LibraryNode.UseAlbumArtist ? song.AlbumArtist : song.Artist) + " - " + song.Album);
                views.setImageViewResource(R.id.btnPlay, MmRemoteController.status() != null && MmRemoteController.status().isPlaying() ? R.drawable.control_button_pause : R.drawable.control_button_play);
                views.setImageViewBitmap(R.id.imgAlbumArt, song == null ? null : song.loadCoverImage(context));

                // These are the TINY action strings, which WidgetBase.onReceive maps to the same
                // controller calls as the plain MEDIA_ actions.
                setActionIntent(appContext, views, MEDIA_PLAYPAUSE_TINY, R.id.btnPlay);
                setActionIntent(appContext, views, MEDIA_PREV_TINY, R.id.btnPrevious);
                setActionIntent(appContext, views, MEDIA_NEXT_TINY, R.id.btnNext);
                setActivityLaunchIntent(appContext, views, MediaMonkeyRemoteActivity.class);
            }else{
                views = getNonRegularView(appContext, Label, remoteState);
            }

            if(views != null)
                appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
