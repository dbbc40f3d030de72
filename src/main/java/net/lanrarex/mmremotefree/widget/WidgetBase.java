/*
 * Shared base for the widget providers. It defines the broadcast action strings, builds the tap
 * and button PendingIntents, and turns received button broadcasts into controller commands. A
 * subclass's onUpdate calls checkWidgetId, which drops ids of other providers and ids whose cached
 * text summary is unchanged. Button broadcasts are addressed to LargeWidget and reach onReceive,
 * which revives the controller if needed and dispatches the command. Rating and update actions
 * then redraw every class in WidgetClasses on a background thread. The summary map and the
 * request-code counter are static, so all provider instances in the process share them.
 */
package net.lanrarex.mmremotefree.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.lanrarex.mmremotefree.Log;
import net.lanrarex.mmremotefree.R;
import net.lanrarex.mmremotefree.activities.MediaMonkeyRemoteActivity;
import net.lanrarex.mmremotefree.communication.Commands;
import net.lanrarex.mmremotefree.communication.NetworkRequest;
import net.lanrarex.mmremotefree.bitmapcache.Utils;
import net.lanrarex.mmremotefree.mediamonkey.MmRemoteController;
import net.lanrarex.mmremotefree.mediamonkey.RemoteState;
import net.lanrarex.mmremotefree.models.LibraryNode;
import net.lanrarex.mmremotefree.models.Status;
import net.lanrarex.mmremotefree.picasso.PicUri;

/**
 * Implementation of App Widget functionality.
 */
public abstract class WidgetBase extends AppWidgetProvider {

    public static final String MEDIA_PLAY = "net.lanrarex.mmremotefree.widget.WidgetBase.MEDIA_PLAY";
    public static final String MEDIA_PAUSE = "net.lanrarex.mmremotefree.widget.WidgetBase.MEDIA_PAUSE";
    public static final String MEDIA_PLAYPAUSE = "net.lanrarex.mmremotefree.widget.WidgetBase.MEDIA_PLAYPAUSE";

    public static final String MEDIA_NEXT = "net.lanrarex.mmremotefree.widget.WidgetBase.MEDIA_NEXT";
    public static final String MEDIA_PREV = "net.lanrarex.mmremotefree.widget.WidgetBase.MEDIA_PREV";
    public static final String MEDIA_STOP = "net.lanrarex.mmremotefree.widget.WidgetBase.MEDIA_STOP";

    public static final String MEDIA_RATING_UP = "net.lanrarex.mmremotefree.widget.WidgetBase.MEDIA_RATING_UP";
    public static final String MEDIA_RATING_DOWN = "net.lanrarex.mmremotefree.widget.WidgetBase.MEDIA_RATING_DOWN";

    public static final String MEDIA_RATING_UP_SILENT = "net.lanrarex.mmremotefree.widget.WidgetBase.MEDIA_RATING_UP_SILENT";
    public static final String MEDIA_RATING_DOWN_SILENT = "net.lanrarex.mmremotefree.widget.WidgetBase.MEDIA_RATING_DOWN_SILENT";
    public static final String MEDIA_VOLUME_UP = "net.lanrarex.mmremotefree.widget.WidgetBase.MEDIA_VOLUME_UP";
    public static final String MEDIA_VOLUME_DOWN = "net.lanrarex.mmremotefree.widget.WidgetBase.MEDIA_VOLUME_DOWN";
    public static final String MEDIA_PLAY_LIBRARY_NODE = "net.lanrarex.mmremotefree.widget.WidgetBase.MEDIA_PLAY_LIBRARY_NODE";

    /**
     * The tiny and super-tiny strings carry other class names in their text, but they are handled
     * by the same switch in onReceive as the plain actions.
     */
    public static final String MEDIA_NEXT_TINY = "net.lanrarex.mmremotefree.widget.TinyWidget.MEDIA_NEXT";
    public static final String MEDIA_PREV_TINY = "net.lanrarex.mmremotefree.widget.TinyWidget.MEDIA_PREV";
    public static final String MEDIA_PLAYPAUSE_TINY = "net.lanrarex.mmremotefree.widget.TinyWidget.MEDIA_PLAYPAUSE";

    public static final String MEDIA_NEXT_SUPER_TINY = "net.lanrarex.mmremotefree.widget.SuperTinyWidget.MEDIA_NEXT";
    public static final String MEDIA_PLAYPAUSE_SUPER_TINY = "net.lanrarex.mmremotefree.widget.SuperTinyWidget.MEDIA_PLAYPAUSE";

    public static boolean talkToMe = true;
    private static final String Label = "WidgetBase";

    /**
     * updateNow refreshes only the providers listed here, so a new widget class needs an entry to
     * be redrawn after rating and update actions.
     */
    public static Class[] WidgetClasses = new Class[]{
            LargeWidget.class,
            TinyWidget.class,
            SuperTinyWidget.class
    };

    /**
     * Maps each widget id to the summary it was last drawn with, which is either a song summary or
     * a state name.
     */
    private static HashMap<Integer, String> _widgetSummaries = new HashMap<>();
    /**
     * Joins cover URI, title, artist, album artist, album, rating and play flag with ";", for
     * example "uri;Song;Artist;AlbumArtist;Album;50;true". If the status or the song is missing,
     * the result is the literal "null".
     */
    public static String getNotificationSummary(Status st, LibraryNode song){
        if(st == null || song == null)
            return "null";

        return PicUri.create(song)
                + ";" + song.Title
                + ";" + song.Artist
                + ";" + song.AlbumArtist
                + ";" + song.Album
                + ";" + song.Rating
                + ";" + st.isPlaying();
    }

    public static boolean hasWidgetSummaryChanged(int appWidgetId, RemoteState remoteState, Status st, LibraryNode song) {
        // An id seen for the first time is compared with an empty string, so a regular-state
        // summary, which contains ";" or is "null", counts as a change.
        String last = _widgetSummaries.containsKey(appWidgetId) ? _widgetSummaries.get(appWidgetId) : "";

        // Outside the regular state only the state name is stored, so a song change while in such
        // a state does not redraw, while each switch into or out of the state does.
        if(remoteState != RemoteState.Regular){
            _widgetSummaries.put(appWidgetId, remoteState.toString());
            return !Objects.equals(last, remoteState.toString());
        }

        String current = getNotificationSummary(st, song);
        _widgetSummaries.put(appWidgetId, current);

        return !Objects.equals(last, current);
    }

    /**
     * Every non-regular layout still opens the main activity when tapped.
     */
    protected RemoteViews getNonRegularView(Context context, String label, RemoteState remoteState){
        RemoteViews views = new RemoteViews(context.getPackageName(), getNonRegularLayout(remoteState));
        setActivityLaunchIntent(context, views, MediaMonkeyRemoteActivity.class);

        Log.d(label, "Creating views for state " + remoteState);

        return views;
    }

    /**
     * NoExtra and NotLoaded have their own layouts, and every other value falls to the error
     * layout.
     */
    private int getNonRegularLayout(RemoteState remoteState){
        switch(remoteState){
            case NoExtra: return R.layout.widget_buy;
            case NotLoaded: return R.layout.widget_not_loaded;
            default: return R.layout.widget_error;
        }
    }

    /**
     * Binds one activity PendingIntent to the cover, title, album and artist views. SINGLE_TOP
     * reuses the activity when it is already on top. Request code 0 with the same intent makes
     * repeated calls produce matching PendingIntents.
     */
    protected void setActivityLaunchIntent(Context context, RemoteViews views, Class<?> classToStart){
        Intent widgetIntent = new Intent(context, classToStart);
        widgetIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent;
        // When Utils.hasSnowCone() is true, the PendingIntent is created immutable; otherwise it
        // is created with no flags.
        if(Utils.hasSnowCone()){
            pendingIntent = PendingIntent.getActivity(context, 0, widgetIntent, PendingIntent.FLAG_IMMUTABLE);
        }else {
            pendingIntent = PendingIntent.getActivity(context, 0, widgetIntent, 0);
        }

        views.setOnClickPendingIntent(R.id.imgAlbumArt, pendingIntent);
        views.setOnClickPendingIntent(R.id.txtTitle, pendingIntent);
        views.setOnClickPendingIntent(R.id.txtAlbum, pendingIntent);
        views.setOnClickPendingIntent(R.id.txtArtist, pendingIntent);
    }

    /**
     * Returns true only when the id has provider info, belongs to the provider named by label, and
     * its summary differs from the stored one. The summary check comes last because it overwrites
     * the stored value: a second call with the same data returns false.
     */
    protected static boolean checkWidgetId(String label, int appWidgetId, AppWidgetManager appWidgetManager, Status st, LibraryNode song){
        if(appWidgetManager == null
                || appWidgetManager.getAppWidgetInfo(appWidgetId) == null
                || appWidgetManager.getAppWidgetInfo(appWidgetId).provider == null
        ){
            if(talkToMe)
                Log.d(label, "Empty AppWidgetManager");
            return false;
        }

        // The leading dot stops a partial match. A provider ending in "SuperTinyWidget" has "r"
        // before "TinyWidget", so it fails the label "TinyWidget".
        if (!appWidgetManager.getAppWidgetInfo(appWidgetId).provider.getClassName().endsWith("." + label)){
            return false;
        }

        RemoteState remoteState = MmRemoteController.getWidgetState();
        if(talkToMe)
            Log.d(label, "Refreshing widget with state " + remoteState);

        if(!hasWidgetSummaryChanged(appWidgetId, remoteState, st, song)){
            if(talkToMe)
                net.lanrarex.mmremotefree.Log.d(label, "No change in widget " + appWidgetId);
            return false;
        }
        return true;
    }

    /**
     * Raised on every getPendingIntent call, so each button PendingIntent gets a distinct request
     * code instead of matching, and cancelling, an earlier one with the same action.
     */
    private static int _requestCode = 0;

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if(intent != null) {
            String action = intent.getAction();
            if(action == null){
                net.lanrarex.mmremotefree.Log.d(Label, "Got empty action");
                return;
            }

            // Any action other than the update broadcast may come from a button. The controller is
            // recreated if destroyed and its data client is started before the switch calls
            // MmRemoteController.get().
            if(!AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)){
                // Make sure the controller and its data client are running before handling a button click.
                if(MmRemoteController.isDestroyed()){
                    net.lanrarex.mmremotefree.Log.d(Label, "Controller destroyed, recreating: " + action);
                    MmRemoteController.create(context);
                }
                MmRemoteController.get().getDataClient().ensureRunning(context);
            }

            if(talkToMe)
                net.lanrarex.mmremotefree.Log.d(Label, "Got media action: " + action);

            MmRemoteController c;
            // Widget-size variants share a case with the plain action, so all sizes run the same
            // command.
            switch (action) {
                case MEDIA_NEXT_SUPER_TINY:
                case MEDIA_NEXT_TINY:
                case MEDIA_NEXT:
                    c = MmRemoteController.get();
                    c.getController().nextTrack();
                    break;
                case MEDIA_PREV_TINY:
                case MEDIA_PREV:
                    c = MmRemoteController.get();
                    c.getController().previousTrack();
                    break;
                case MEDIA_STOP:
                    c = MmRemoteController.get();
                    c.getController().stopPlayback();
                    break;
                case MEDIA_PLAY:
                    // Play and pause go out as network requests through the static sender instead
                    // of through getController().
                    MmRemoteController.sendRequestAsyncOrStaySilent(NetworkRequest.Create(Commands.Play, true));
                    break;
                case MEDIA_PAUSE:
                    MmRemoteController.sendRequestAsyncOrStaySilent(NetworkRequest.Create(Commands.Pause, true));
                    break;
                case MEDIA_PLAYPAUSE_SUPER_TINY:
                case MEDIA_PLAYPAUSE_TINY:
                case MEDIA_PLAYPAUSE:
                    c = MmRemoteController.get();
                    c.getController().togglePlay();
                    break;
                // The non-silent rating actions redraw every widget after the change, while the
                // silent ones below only change the rating.
                case MEDIA_RATING_UP:
                    ratingUp();
                    updateNow(context);
                    break;
                case MEDIA_RATING_DOWN:
                    ratingDown();
                    updateNow(context);
                    break;
                case MEDIA_RATING_UP_SILENT:
                    ratingUp();
                    break;
                case MEDIA_RATING_DOWN_SILENT:
                    ratingDown();
                    break;
                case MEDIA_VOLUME_DOWN:
                    c = MmRemoteController.get();
                    c.getController().decreaseVolume(10);
                    break;
                case MEDIA_VOLUME_UP:
                    c = MmRemoteController.get();
                    c.getController().increaseVolume(10);
                    break;
                // Update broadcasts redraw the ids of all classes in WidgetClasses instead of
                // going to the default handler.
                case AppWidgetManager.ACTION_APPWIDGET_UPDATE:
                    updateNow(context);
                    break;
                // Remaining actions, such as enable, disable and delete, go to the framework's
                // default handling.
                default:
                    super.onReceive(context, intent);
                    break;
            }
        }else{
            super.onReceive(context, intent);
        }
    }

    /**
     * Binds a broadcast for the action to the view id, and logs the pending intent when talkToMe
     * is set.
     */
    public static void setActionIntent(Context context, RemoteViews views, String action, int id){
        PendingIntent intent = getPendingIntent(context, action);
        if(talkToMe)
            Log.d("WidgetBase", "Set pending intent for " + id + ": " + intent.toString() + ", " + action);
        views.setOnClickPendingIntent(id, intent);
    }

    public static PendingIntent getPendingIntent(Context context, String action) {
        // The broadcast is always addressed to LargeWidget, whichever widget set it, so every
        // button press is handled by a LargeWidget instance's onReceive.
        Intent intent = new Intent(context.getApplicationContext(), LargeWidget.class)
                .setPackage(context.getPackageName())
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .setAction(action);

        // From Android 12 (S), a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is
        // added there. FLAG_CANCEL_CURRENT is set on all versions.
        int flags = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S
                ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT
                : PendingIntent.FLAG_CANCEL_CURRENT;

        return PendingIntent.getBroadcast(context, _requestCode++, intent, flags);
    }

    /**
     * Steps the current song's rating up by 10 and wraps past the top to unrated (-1). For
     * example, -1 gives 9 and becomes 0, 50 becomes 60, and 100 gives 110 and becomes -1. Nothing
     * happens when no status or no song is present.
     */
    private void ratingUp(){
        if(MmRemoteController.status() != null && MmRemoteController.status().currentlyPlaying() != null) {
            int rating = MmRemoteController.status().currentlyPlaying().Rating + 10;
            if (rating == 9) // Going up from -1 (unrated) lands on 0
                rating = 0;

            if (rating > 100)
                rating = -1;

            MmRemoteController.status().setRatingGlobally(MmRemoteController.status().currentlyPlaying(), rating);
        }
    }
    /**
     * Steps the rating down by 10 and wraps below unrated to the top. For example, 30 becomes 20,
     * 0 gives -10 and becomes -1, and -1 gives -11 and becomes 100.
     */
    private void ratingDown(){
        if(MmRemoteController.status() != null && MmRemoteController.status().currentlyPlaying() != null) {
            int rating = MmRemoteController.status().currentlyPlaying().Rating - 10;
            if (rating == -10) // Going down from 0 lands on -1 (unrated)
                rating = -1;

            if (rating < -1)
                rating = 100;

            MmRemoteController.status().setRatingGlobally(MmRemoteController.status().currentlyPlaying(), rating);
        }
    }

    /**
     * Runs onUpdate on this instance for every widget class's ids, on a new single-thread executor
     * so the receiver thread is not held. Any exception is logged.
     */
    private void updateNow(Context context){
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                AppWidgetManager manager = AppWidgetManager.getInstance(context);
                for(Class widgetClass : WidgetClasses){
                    // The ids of each class go to this instance's onUpdate. The provider-name
                    // check in checkWidgetId lets an onUpdate ignore ids that belong to another
                    // class.
                    onUpdate(context, manager, manager.getAppWidgetIds(new ComponentName(context, widgetClass)));
                }
            } catch (Exception ex) {
                Log.e("WidgetBase", "Failed to update widgets", ex);
            }
        });
        // shutdown lets the queued task run to completion, after which the thread ends.
        executor.shutdown();
    }
}
