/*
 * Draws the smallest home-screen widget. For each id that checkWidgetId accepts, in the Regular
 * state it shows the current title, a play/pause button, a next button and a launch intent for the
 * main activity; any other state uses the base class's view for that state.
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
 * Minimal widget showing the current title with play/pause and next buttons
 */
public class SuperTinyWidget extends WidgetBase {

    // region XXX Fields

    public static boolean talkToMe = true;
    private static final String Label = "SuperTinyWidget";

    // endregion

    // region XXX Public methods

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Swapped for the application context before the base update, so the views and intents
        // below are built from it.
        context = context.getApplicationContext();

        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // There is no early return here; an empty id array simply runs the loop zero times.
        for (int widgetId : appWidgetIds) {
            Status s = MmRemoteController.status();
            // Status and track are fetched for each id, so each widget reflects the state at the
            // moment it is drawn.
            LibraryNode l = s == null ? null : s.currentlyPlaying();

            if(!checkWidgetId(Label, widgetId, appWidgetManager, s, l))
                continue;

            RemoteViews remoteViews;
            RemoteState remoteState = MmRemoteController.getWidgetState();

            if(remoteState == RemoteState.Regular) {
                remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_supertiny);

                // A missing track shows "[Unknown track]" in place of a title.
                remoteViews.setTextViewText(R.id.txtTitle, l == null ? "[Unknown track]" : l.Title);
                // Shows the pause icon only when a status exists and reports playing; otherwise
                // the play icon.
                remoteViews.setImageViewResource(R.id.btnPlay, MmRemoteController.status() != null && MmRemoteController.status().isPlaying() ? R.drawable.control_button_pause : R.drawable.control_button_play);

                // Only play/pause and next are bound to actions in this layout.
                setActionIntent(context, remoteViews, "net.lanrarex.mmremotefree.widget.SuperTinyWidget.MEDIA_PLAYPAUSE", R.id.btnPlay);
                setActionIntent(context, remoteViews, "net.lanrarex.mmremotefree.widget.SuperTinyWidget.MEDIA_NEXT", R.id.btnNext);

                setActivityLaunchIntent(context, remoteViews, MediaMonkeyRemoteActivity.class);
            }
            else{
                remoteViews = getNonRegularView(context, Label, remoteState);
            }

            // A null view is skipped without logging, leaving the widget as it was.
            if(remoteViews != null)
                appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }
    }

    // endregion

}
