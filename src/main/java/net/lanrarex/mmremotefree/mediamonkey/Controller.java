package net.lanrarex.mmremotefree.mediamonkey;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.PopupMenu;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import java.util.Random;

import net.lanrarex.mmremotefree.R;
import net.lanrarex.mmremotefree.activities.BuyBonusActivity;
import net.lanrarex.mmremotefree.activities.ErrorActivity;
import net.lanrarex.mmremotefree.activities.LyricsActivity;
import net.lanrarex.mmremotefree.activities.MediaMonkeyRemoteActivity;
import net.lanrarex.mmremotefree.activities.TrackDetailsActivity;
import net.lanrarex.mmremotefree.communication.AServer;
import net.lanrarex.mmremotefree.communication.Commands;
import net.lanrarex.mmremotefree.communication.NetworkRequest;
import net.lanrarex.mmremotefree.communication.NetworkResponse;
import net.lanrarex.mmremotefree.dialogs.AddToPlaylistDialog;
import net.lanrarex.mmremotefree.dialogs.PickEqualizerPresetDialog;
import net.lanrarex.mmremotefree.listeners.IGeneralCallback;
import net.lanrarex.mmremotefree.listeners.INetworkCommandListener;
import net.lanrarex.mmremotefree.models.BonusFeature;
import net.lanrarex.mmremotefree.models.LibraryNode;
import net.lanrarex.mmremotefree.models.Status;
import net.lanrarex.utilities.NumberTools;

import org.json.JSONException;

/**
 * Handles common functions that are triggered in different contexts, such as when a button is clicked in any of the views.
 */
@SuppressWarnings("UnusedReturnValue")
public class Controller {

    /**
     * Sends a request asynchronously, or shows a message if that is not possible.
     * @param request The request.
     */
    public void sendRequestAsync(NetworkRequest request) {
        MmRemoteController.sendRequestAsyncOrShowMessage(request);
    }

    /**
     * Will return true if the option parameter is not null. If it is null, a long message will be shown to the user and false is returned.
     * @param currentServer A server that needs to be non-null.
     * @return True if the parameter is not null, otherwise false.
     */
    public static Boolean checkCom(AServer currentServer) {
        if (currentServer == null) {
            MmRemoteController.get().showLongMessage("Please make sure you are connected to a server before retrying this.");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Toggles the playback.
     */
    public void togglePlay() {
        sendRequestAsync(NetworkRequest.Create(Commands.Toggle, true));
    }

    /**
     * Increases the volume. Does nothing if the status is not available.
     * @param amount The amount (in percents) to increase the volume with.
     */
    public void increaseVolume(int amount){
        if(MmRemoteController.status() == null)
            return;

        // The sum is passed to NumberTools.crop with bounds 0 and 100. decreaseVolume depends on
        // this by passing a negative amount, so a volume of 3 lowered by 10 asks crop for -7.
        sendRequestAsync(NetworkRequest.Create(Commands.MMVolume, true, NumberTools.crop(0, 100, MmRemoteController.status().getMediaMonkeyVolume() + amount)));
    }

    /**
     * Decreases the volume. Does nothing if the status is not available.
     * @param amount The amount (in percents) to decrease the volume with.
     */
    public void decreaseVolume(int amount) {
        increaseVolume(-amount);
    }

    /**
     * Forces the player to play the next track, if it exists.
     */
    public void nextTrack() {
        sendRequestAsync(NetworkRequest.Create(Commands.NextSong, true));
    }

    /**
     * Forces the player to play the previous track, if it exists.
     */
    public void previousTrack() {
        sendRequestAsync(NetworkRequest.Create(Commands.PreviousSong, true));
    }

    /**
     * Stops the playback and sets the status.wasStopped field to true.
     */
    public void stopPlayback() {
        sendRequestAsync(NetworkRequest.Create(Commands.Stop, true));
        // The stop request is queued before the flag is set. A missing status only skips the local
        // flag, not the request.
        Status s = MmRemoteController.getStatusSafely();
        if (s == null) return;
        s.setWasStopped(true);
    }

    /**
     * Plays the specified node from the current playlist.
     * @param node The node to play.
     * @param callback Code to run when the result is available.
     * @param shuffle Whether playback should be shuffled.
     */
    public void playSingleTrackFromPlaylist(LibraryNode node, INetworkCommandListener callback, boolean shuffle) {
        AServer currentServer = MmRemoteController.getComOrShowMessage();
        if (currentServer == null) return;

        int position = MmRemoteController.safePlaylist().getIndexOf(node);
        // The playlist position is sent as a string next to the node type and ID.
        NetworkRequest request = NetworkRequest.Create(Commands.PlayLibraryNode, node.getDataTypeString(), node.ID, Integer.toString(position));

        if (shuffle) {
            try {
                request.setData("shuffle", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        currentServer.sendRequestAsync(request, callback);

        //The new index is set locally without waiting for the server to respond.
        NetworkRequest playReq = NetworkRequest.Create(Commands.Play, true);
        currentServer.sendRequestAsync(playReq, callback);
        // The local index and redraw assume the server accepts the request. The next status update
        // from the server overwrites them.
        MmRemoteController.status().setCurrentlyPlayingIndex(position);
        MmRemoteController.safePlaylist().onNotifyChanged();
    }

    /**
     * Moves the specified track in the playlist to one step after the currently playing index (e.g. CurrentIndex + 1).
     * If the track is the currently playing one, it is replaced instead.
     * @param node The node to play.
     * @param callback Code to run when the result is available.
     *  @param shuffle Whether playback should be shuffled.
     */
    public void playSingleTrackFromPlaylistNext(LibraryNode node, INetworkCommandListener callback, boolean shuffle) {
        AServer currentServer = MmRemoteController.getComOrShowMessage();
        if (currentServer == null) return;

        int position = MmRemoteController.safePlaylist().getIndexOf(node);
        Status s = MmRemoteController.status();
        NetworkRequest request;

        //First, check if we need to move anything at all
        if (position == s.getCurrentlyPlayingIndex()) {
            //The item is already in the correct location, so it is replaced.
            request = NetworkRequest.Create(Commands.PlayLibraryNodeNext, node.getDataTypeString(), node.ID);
        } else {
            if(position < s.getCurrentlyPlayingIndex()){
                //Moving an item from before the currently playing track shifts the playing index one step earlier.
                s.setCurrentlyPlayingIndex(s.getCurrentlyPlayingIndex() - 1);
            }
            // The target is one past the (possibly adjusted) playing index. If the current index
            // is 5 and the item sits at 2, taking it out moves the playing track to 4, so
            // MoveTo(2, 5) puts the item right after it.
            request = NetworkRequest.Create(Commands.MoveTo, true, position, s.getCurrentlyPlayingIndex() + 1);
        }

        if (shuffle) {
            try {
                request.setData("shuffle", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        currentServer.sendRequestAsync(request, callback);
        MmRemoteController.safePlaylist().invalidate();
    }

    /**
     * Moves the specified track to the end of the playlist.
     * If the track is the currently playing one, it is replaced instead.
     * @param node The node to play.
     * @param callback Code to run when the result is available.
     *  @param shuffle Whether playback should be shuffled.
     */
    public void playSingleTrackFromPlaylistLast(LibraryNode node, INetworkCommandListener callback, boolean shuffle) {
        AServer currentServer = MmRemoteController.getComOrShowMessage();
        if (currentServer == null) return;

        int position = MmRemoteController.safePlaylist().getIndexOf(node);
        Status s = MmRemoteController.status();
        NetworkRequest request;

        //First, check if we need to move anything at all
        if (position == s.getCurrentlyPlayingIndex()) {
            //The item is the currently playing one, so it is replaced.
            request = NetworkRequest.Create(Commands.PlayLibraryNodeLast, true, node.getDataTypeString(), node.ID);
        } else {
            //Moving an item from before the currently playing track shifts the playing index one step earlier.
            if(position < s.getCurrentlyPlayingIndex()){
                s.setCurrentlyPlayingIndex(s.getCurrentlyPlayingIndex() - 1);
            }
            // The last valid index is the playlist count minus one, so a 10-track playlist moves
            // the item to index 9.
            request = NetworkRequest.Create(Commands.MoveTo, position, s.getPlaylistCount() - 1);
        }

        if (shuffle) {
            try {
                request.setData("shuffle", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        currentServer.sendRequestAsync(request, callback);
        MmRemoteController.safePlaylist().invalidate();
    }

    /**
     * Removes a single node from the playlist. Executes the callback when the action completes.
     * @param node The track that should be removed.
     * @param callback A callback to run when the action completes.
     */
    public void removeSingleTrackFromPlaylist(LibraryNode node, INetworkCommandListener callback){
        AServer currentServer = MmRemoteController.getComOrShowMessage();
        if(currentServer == null) return;

        int index = MmRemoteController.safePlaylist().getIndexOf(node);
        currentServer.sendRequestAsync(MmRemoteController.status().removeFromPlaylist(index), callback);
        MmRemoteController.safePlaylist().invalidate();
    }

    /**
     * Duplicates a single node from the playlist. Executes the callback when the action completes.
     * Does nothing if the node is not in the playlist.
     *
     * @param node The track that should be duplicated.
     * @param callback A callback to run when the action completes.
     */
    public void duplicateSingleTrackFromPlaylist(LibraryNode node, INetworkCommandListener callback){
        AServer currentServer = MmRemoteController.getComOrShowMessage();
        if(currentServer == null) return;

        int index = MmRemoteController.safePlaylist().getIndexOf(node);
        // A node that is not in the playlist gives a negative index, and nothing is sent.
        if(index < 0) return;
        Status s = MmRemoteController.status();
        // The copy is inserted directly after the original, and the index is sent as a string.
        NetworkRequest request = NetworkRequest.Create(Commands.Duplicate, true, node.ID, Integer.toString(index + 1));

        // The cached playlist is invalidated before the request is sent, so a redraw does not show
        // the old order as current.
        MmRemoteController.safePlaylist().invalidate();
        // A copy inserted before the playing track pushes it one step later. With current index 5
        // and the original at 2, the copy lands at 3 and playing moves to 6. When the original is
        // the playing track, the copy goes after it and the index stays.
        if(index < s.getCurrentlyPlayingIndex()) {
            s.setCurrentlyPlayingIndex(s.getCurrentlyPlayingIndex() + 1);
        }
        currentServer.sendRequestAsync(request, callback);
    }

    /**
     * Shows a popup menu for rating the specified track with 0-5 stars.
     * @param c A context.
     * @param node The track that should be rated.
     * @param anchor An anchor view for the popup menu.
     */
    public void showRatingPopup(Context c, LibraryNode node, View anchor) {
        showRatingPopup(c, result -> {
            node.Rating = result;
            MmRemoteController.status().setRatingGlobally(node, result);
        }, anchor);
    }

    /**
     * Shows a popup menu for rating the specified track with 0-5 stars.
     * @param c A context.
     * @param callback A callback to run when the user selects a rating.
     * @param anchor An anchor view for the popup menu.
     */
    public void showRatingPopup(Context c, IGeneralCallback<Integer> callback, View anchor) {
        PopupMenu popupMenu = new PopupMenu(c, anchor);
        popupMenu.getMenuInflater().inflate(R.menu.library_rating, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(item -> {
            String rating = item.getTitle().toString();
            //Rating is 0-100 in the program, but here in the menu that becomes 0-5 (and rating=-1 becomes "Unrated")
            callback.completed(rating.equals("Unrated") ? -1 : (Integer.parseInt(rating.subSequence(0,1).toString()) * 20 + (rating.contains(".5") ? 10 : 0)));
            return true;
        });
        popupMenu.show();
    }

    /**
     * Create a dialog box for adding the track to a different playlist.
     * @param activity An activity that will be the parent of the dialog.
     * @param node The node.
     * @return A dialog.
     */
    public Dialog showAddToPlaylistPopup(Activity activity, LibraryNode node) {
        return showAddToPlaylistPopup(activity, new LibraryNode[]{node});
    }

    /**
     * Create a dialog box for adding several tracks to a different playlist.
     * @param activity An activity that will be the parent of the dialog.
     * @param nodes Some nodes.
     * @return A dialog.
     */
    public Dialog showAddToPlaylistPopup(Activity activity, LibraryNode[] nodes){
        Dialog d = new AddToPlaylistDialog(activity, nodes);
        d.show();
        return d;
    }

    /**
     * Shows a dialog for picking an equalizer preset on the computer.
     * @param activity An activity that will be the parent of the popup.
     * @return Null if the feature is not available, otherwise a popup.
     */
    public Dialog showPickEqualizerPresetPopup(Activity activity) {
        MmRemoteController c = MmRemoteController.get();
        // Without bonus features, the user sees a message, the buy screen opens, and null is
        // returned instead of a dialog.
        if(!c.getSettings().hasBonusFeatures()) {
            c.showLongMessage("This feature is a bonus feature!");
            MmRemoteController.controller().showBuyBonus(activity, BonusFeature.Equalizer);
            return null;
        }

        // Servers reporting a simple version below 71 get a message instead of the dialog.
        if (NetworkResponse.LastSimpleServerVersion < 71) {
            c.showLongMessage("Server needs an update for the equalizer presets to work. See the server application on your computer.");
            return null;
        }

        Dialog d = new PickEqualizerPresetDialog(activity);
        d.show();
        return d;
    }

    /**
     * Creates and starts the lyrics activity.
     * @param context A context.
     * @param node The library node.
     */
    public void showLyrics(Context context, LibraryNode node){
        showLyrics(context, node.ID);
    }

    /**
     * Creates and starts the lyrics activity.
     * @param context A context.
     * @param nodeId The library trackId of the track to look up.
     */
    public void showLyrics(Context context, String nodeId){
        Intent lyricsIntent = new Intent(context, LyricsActivity.class);
        lyricsIntent.putExtra("trackId", nodeId);
        context.startActivity(lyricsIntent);
    }

    /**
     * Shows the track details activity.
     * @param context A context.
     * @param nodeId The library trackId of the wanted track.
     */
    public void showTrackDetails(Context context, String nodeId) {
        Intent detailsIntent = new Intent(context, TrackDetailsActivity.class);
        detailsIntent.putExtra("trackId", nodeId);
        context.startActivity(detailsIntent);
    }

    /**
     * Shows the track details activity.
     * @param context A context.
     * @param node The library node of the track to view.
     */
    public void showTrackDetails(Context context, LibraryNode node) {
        showTrackDetails(context, node.ID);
    }

    /**
     * Shows the last occured error.
     * @param context A context.
     */
    public void showErrorFragment(Context context) {
        context.startActivity(new Intent(context, ErrorActivity.class));
    }

    /**
     * Starts an activity that lets the user buy bonus features.
     * @param context A context for the activity.
     * @param feature The feature that the user needs to buy to unlock.
     */
    public void showBuyBonus(Context context, BonusFeature feature) {
        Intent detailsIntent = new Intent(context, BuyBonusActivity.class);
        // CLEAR_TOP reuses an existing buy screen in the task instead of stacking another on top.
        detailsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The feature is passed by ordinal, so reordering BonusFeature changes which feature the
        // buy screen receives.
        detailsIntent.putExtra("feature", feature.ordinal());
        context.startActivity(detailsIntent);
    }

    /**
     * Creates a shortcut to a node.
     * @param libraryNode The node to create a shortcut to.
     */
    public void createShortCutTo(Context context, LibraryNode libraryNode) {
        if(!MmRemoteController.settings().hasBonusFeatures()) {
            showBuyBonus(context, BonusFeature.Shortcuts);
            return;
        }

        try {
            Intent intent = new Intent(context.getApplicationContext(), MediaMonkeyRemoteActivity.class);
            intent.putExtra("ACTION", "net.lanrarex.mmremotefree.widget.WidgetBase.MEDIA_PLAY_LIBRARY_NODE");
            intent.putExtra("LIBRARYNODE_TYPE", libraryNode.getDataTypeString());
            intent.putExtra("LIBRARYNODE_ID", libraryNode.ID);
            // The time-stamped data URI makes each shortcut intent differ from earlier ones,
            // because intent equality compares data.
            intent.setData(ContentUris.withAppendedId(Uri.parse(MediaMonkeyRemoteActivity.class.getName()), System.currentTimeMillis()));
            // NEW_TASK is needed because the launcher starts this intent from outside the app's
            // task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Shortcut intents must carry an action; the builder rejects one without it.
            intent.setAction(Intent.ACTION_VIEW);

            String shortLabel = "Play '" + libraryNode.Title + "'";

            // A random ID makes each pin request a new shortcut instead of replacing one with the
            // same ID.
            ShortcutInfoCompat pinShortcutInfo = new ShortcutInfoCompat.Builder(context, Long.toString(new Random().nextLong()))
                    .setIntent(intent)
                    .setIcon(IconCompat.createWithResource(context, R.drawable.ic_launcher))
                    .setShortLabel(shortLabel)
                    .setLongLabel(shortLabel)
                    .build();

            // A launcher without pinned shortcuts returns false instead of throwing.
            if(ShortcutManagerCompat.requestPinShortcut(context, pinShortcutInfo, null))
                MmRemoteController.get().showLongMessage("Shortcut created and sent to the launcher.");
            else
                MmRemoteController.get().showLongMessage("Failed to create shortcut: the launcher does not support pinned shortcuts.");
        } catch (Exception e) {
            // Any failure while building or pinning is reported to the user instead of being
            // thrown.
            MmRemoteController.get().showLongMessage("Failed to create shortcut: " + e.getMessage());
        }
    }

    /**
     * Toggles the shuffle mode.
     */
    public void toggleShuffle() {
        sendRequestAsync(NetworkRequest.Create(Commands.ToggleShuffle, true));
    }


    /**
     * Toggles the AutoDJ mode.
     */
    public void toggleAutoDj() {
        sendRequestAsync(NetworkRequest.Create(Commands.ToggleAutoDJ, true));
    }

    /**
     * Toggles the continuous play mode.
     */
    public void toggleContinuousPlayback() {
        sendRequestAsync(NetworkRequest.Create(Commands.ToggleContinuous, true));
    }
}
