/*
 * Keeps the latest playback state reported by the remote player: volumes, balance, play flags,
 * current index and progress, playlist identity and size, sleep timer and permission count. A
 * fresh instance is built by fromJson from a server JSON object, then passed to update on the
 * long-lived instance. update compares old and new state through StatusChangeReport, copies the
 * fields, reloads track details around the current index when the playlist or index changed,
 * refreshes the playlist and notifies listeners. Track details are cached by playlist index and
 * the cache is emptied whenever the playlist GUID changes. moveTrack and removeFromPlaylist shift
 * the local current index themselves rather than waiting for the next server status.
 */
package net.lanrarex.mmremotefree.models;

import java.util.ArrayList;
import java.util.HashMap;

import net.lanrarex.mmremotefree.Log;
import net.lanrarex.mmremotefree.communication.AServer;
import net.lanrarex.mmremotefree.communication.Commands;
import net.lanrarex.mmremotefree.communication.NetworkRequest;
import net.lanrarex.mmremotefree.communication.NetworkResponse;
import net.lanrarex.mmremotefree.listeners.IDataListener;
import net.lanrarex.mmremotefree.listeners.INetworkCommandListener;
import net.lanrarex.mmremotefree.mediamonkey.MmRemoteController;
import net.lanrarex.utilities.ArrayTools;
import net.lanrarex.utilities.StringTools;

import org.json.JSONException;
import org.json.JSONObject;

public class Status {
    public static boolean talkToMe;
    /**
     * Half-width of the window loaded by loadTrackDetailsAroundCurrent: with current index 50,
     * indexes 30 through 69 are requested.
     */
    public static final int FirstLoadRadius = 20;
    public static final int LoadRadius = 10;
    public static final int PreloadRadius = 100;
    private final String Label = "Status";
    /**
     * Set true before update copies fields and loads track details, and back to false once that is
     * done, so readers can see that the state is mid-change.
     */
    public boolean WaitImWorking;
    private int mediaMonkeyVolume;
    private int systemVolume;
    private boolean isPlaying;
    /**
     * update clears this whenever the incoming status is playing; otherwise only setWasStopped
     * changes it.
     */
    private boolean wasStopped;
    private boolean stopAfterCurrent;
    private boolean isShuffle;
    private boolean isContinuousPlayback;
    private boolean isAutoDJ;
    private int currentlyPlayingIndex;
    private int currentlyPlayingProgress;
    private int balance;
    /**
     * Starts empty so the equals check in update has a non-null receiver, and the first server
     * status with a different GUID is handled as a new playlist.
     */
    private String playlistGUID = "";
    /**
     * update copies this only inside the GUID-changed branch, so a count change under the same
     * GUID is not taken over there.
     */
    private int playlistCount;
    /**
     * Track details keyed by playlist index, filled by loadTrackDetailsAroundCurrent and cleared
     * whenever the playlist GUID changes.
     */
    private final HashMap<Integer, LibraryNode> _libraryNodeCache = new HashMap<>();
    private boolean _isLoaded = false;
    public boolean isServerUpdateAvailable() {return _serverUpdateAvailable;}
    private boolean _serverUpdateAvailable = false;

    /**
     * Forces the data client to reload and marks this state as not loaded until the next update
     * completes.
     */
    public void invalidate() {
        MmRemoteController.get().getDataClient().forceReload(true);
        _isLoaded = false;
    }

    public boolean isLoaded() {
        return _isLoaded;
    }

    public LibraryNode currentlyPlaying() {
        return MmRemoteController.safePlaylist().currentlyPlaying();
    }

    public double getFractionPlayed()
    {
        if(currentlyPlaying() == null)return 0;
        // Progress and length are both in milliseconds, so 30000 of 120000 gives 0.25; float
        // division means a zero length yields infinity or NaN, not an exception.
        return (float)currentlyPlayingProgress/currentlyPlaying().NumericLength;
    }

    /**
     * Synchronized so two status updates cannot interleave their field copies and cache changes; a
     * null status is ignored.
     */
    public synchronized void update(Status s) throws Exception {
        if (s == null)
            return;

        // Built before any field is copied, because it compares this (still old) state against the
        // incoming one.
        StatusChangeReport r = new StatusChangeReport(this, s);

        WaitImWorking = true;

        mediaMonkeyVolume = s.mediaMonkeyVolume;
        systemVolume = s.systemVolume;
        // Assigns isPlaying and, when the new value is true, also clears wasStopped.
        if ((isPlaying = s.isPlaying))
            wasStopped = false;
        stopAfterCurrent = s.stopAfterCurrent;
        isShuffle = s.isShuffle;
        isContinuousPlayback = s.isContinuousPlayback;
        currentlyPlayingIndex = s.currentlyPlayingIndex;
        currentlyPlayingProgress = s.currentlyPlayingProgress;
        isAutoDJ = s.isAutoDJ;
        balance = s.balance;
        currentlyPlayingSongID = s.currentlyPlayingSongID;
        permissionCount = s.permissionCount;
        _serverUpdateAvailable = s.isServerUpdateAvailable();

        currentSleepTimerTime = s.currentSleepTimerTime;
        currentSleepTimerAction = s.currentSleepTimerAction;

        boolean forcePlaylistUpdate = false;
        // A different GUID means a different playlist, so the count is taken over and the
        // index-keyed cache no longer applies.
        if (!playlistGUID.equals(s.playlistGUID)) {
            playlistGUID = s.playlistGUID;
            playlistCount = s.playlistCount;

            // Since we have a new playlist, we have to empty the list cache.
            _libraryNodeCache.clear();

            // Also, we should load some songs in the new playlist, starting
            // from the current song.
            loadTrackDetailsAroundCurrent();

            forcePlaylistUpdate = true;
        } else if (r.TrackIndexChanged) {
            // This is not a new playlist, but we still need to check that
            // current song is loaded.

            loadTrackDetailsAroundCurrent();
        }

        _isLoaded = true;
        WaitImWorking = false;

        // Merging forces PlaylistChanged whenever the cache was rebuilt above; each flag is ORed,
        // so nothing already set is lost.
        r = r.merge(new StatusChangeReport(false, false, forcePlaylistUpdate, false));

        // The playlist is also refreshed when nothing changed but it was invalidated elsewhere,
        // for example by removeFromPlaylist.
        if (r.any() || MmRemoteController.safePlaylist().isInvalidated())
            MmRemoteController.safePlaylist().refresh();

        onStatusChanged(r);
    }

    private void loadTrackDetailsAroundCurrent() throws Exception {
        StringBuilder temp = new StringBuilder();
        // Builds a comma-separated list for indexes from current-20 up to current+19, skipping
        // those outside 0 to playlistCount-1; with current 3 and count 10 the list is 0 through 9.
        for (int i = currentlyPlayingIndex - Status.FirstLoadRadius; i < currentlyPlayingIndex + Status.FirstLoadRadius; i++) {
            if (i < 0 || i >= playlistCount)
                continue;

            temp.append(temp.length() == 0 ? "" : ",").append(i);
        }

        // No request is sent when no index survives, such as for an empty playlist.
        if (temp.length() > 0) {
            ArrayList<LibraryNode> r = getTrackDetailsByIndex(temp.toString());

            for (LibraryNode n : r)
                _libraryNodeCache.put(n.Index, n);
        }
    }

    /**
     * Returns a placeholder from createEmptySong for indexes not yet cached, so callers always get
     * a node.
     */
    public LibraryNode fromCacheOrEmpty(int index) {
        if (_libraryNodeCache.containsKey(index))
            return _libraryNodeCache.get(index);

        return LibraryNode.createEmptySong(index);
    }

    /**
     * Takes a comma-separated index string, hands the fetched nodes to the playlist handler and
     * returns the requested indexes parsed from the input; returns null for an empty string or
     * after logging any exception.
     */
    public Integer[] loadTrackDetailsByIndex(String indexes) {
        try {
            if(indexes.length() < 1)return null;
            ArrayList<LibraryNode> r = getTrackDetailsByIndex(indexes);
            Integer[] loaded = ArrayTools.toIntArray(StringTools.split(indexes, ","));
            MmRemoteController.get().getSafePlaylistHandler().trackDetailsLoaded(r);
            return loaded;
        } catch (Exception e) {
            Log.e(Label, "Failed to load track details", e);
            return null;
        }
    }

    private ArrayList<LibraryNode> getTrackDetailsByIndex(String indexes) throws Exception
    {
        NetworkResponse r = MmRemoteController.getComOrThrow().sendRequest(NetworkRequest.Create(Commands.GetMultipleSongDetailsByIndex, indexes));
        ArrayList<LibraryNode> result = new ArrayList<>();
        // A failed response leaves the result as an empty list; on success every returned node is
        // flagged DetailsLoaded.
        if (r.Success()) {
            result = LibraryNode.listFromArray(r.getArray("d"));
            for (LibraryNode n : result)
                n.DetailsLoaded = true;
        }
        return result;
    }

    /**
     * One listener per source string, so registering again under the same source replaces the
     * previous one.
     */
    private final HashMap<String, IDataListener> _statusChangeListeners = new HashMap<>();

    public void setStatusChangeListener(String source, IDataListener listener) {
        _statusChangeListeners.put(source, listener);

        // Every listener except the "service" source gets an all-flags report right away so it can
        // draw the full current state.
        if(listener != null && !source.equals("service")){
            listener.onStatusChanged(StatusChangeReport.all());
        }
    }

    public void removeListener(String source) {
        _statusChangeListeners.remove(source);
    }

    private void onStatusChanged(StatusChangeReport s) {

        // Album art is updated before listeners run, and only when the index changed and a current
        // node exists.
        if (s.TrackIndexChanged && currentlyPlaying() != null) {
            // Make sure the album art matches the new current song.
            MmRemoteController.get().getArtHelper().updateCurrentArt(currentlyPlaying().ArtID);
        }

        // Notify all listeners.
        for (IDataListener l : _statusChangeListeners.values())
            l.onStatusChanged(s);

        MmRemoteController.get().updateExternalDisplays(s);
    }

    public void moveTrack(int originalPosition, int newPosition, INetworkCommandListener listener) {
        // Positions outside 0 to playlistCount-1 are ignored without changing anything.
        if (originalPosition < 0 || originalPosition > playlistCount-1 || newPosition < 0 || newPosition > playlistCount-1)
            return;

        AServer com = MmRemoteController.getComOrShowMessage();
        // Without a connection the method returns before touching the local index.
        if(com == null)return;

        // Adjust the local current index to match the move.
        if (originalPosition == currentlyPlayingIndex) {
            currentlyPlayingIndex = newPosition;
        } else if (originalPosition > currentlyPlayingIndex && newPosition <= currentlyPlayingIndex) {
            currentlyPlayingIndex = currentlyPlayingIndex + 1;
        } else if (originalPosition < currentlyPlayingIndex && newPosition >= currentlyPlayingIndex) {
            currentlyPlayingIndex = currentlyPlayingIndex - 1;
        }

        // The request is sent asynchronously and the local playlist is moved right after, without
        // waiting for the server's answer.
        com.sendRequestAsync(NetworkRequest.Create(Commands.MoveTo, true, originalPosition, newPosition), listener);

        // Also, move the track in the local playlist.
        MmRemoteController.safePlaylist().moveTrack(originalPosition, newPosition);
    }

    /**
     * Builds the removal request but does not send it; the caller must. The current index becomes
     * -1 if the playing track is removed, or drops by one for an earlier position (removing 2 with
     * current 5 gives 4).
     */
    public NetworkRequest removeFromPlaylist(int position) {
        if (position == currentlyPlayingIndex)
            currentlyPlayingIndex = -1;
        else if (position < currentlyPlayingIndex)
            currentlyPlayingIndex = currentlyPlayingIndex - 1;

        LibraryNode song = MmRemoteController.safePlaylist().get(position);
        // The playlist is invalidated even when no song is found at the position and null is
        // returned.
        MmRemoteController.safePlaylist().invalidate();
        if (song != null)
            return NetworkRequest.Create(Commands.RemoveByIndex, true, song.ID, Integer.toString(position));
        else
            return null;
    }

    public void invalidatePlaylist() {
        // A sentinel value, so the next update sees a GUID mismatch and rebuilds the cache, unless
        // the server's GUID is the same text.
        playlistGUID = "forced";
    }

    public int getMediaMonkeyVolume() {
        return mediaMonkeyVolume;
    }

    public void setMediaMonkeyVolume(int mediaMonkeyVolume) {
        this.mediaMonkeyVolume = mediaMonkeyVolume;
    }

    public int getSystemVolume() {
        return systemVolume;
    }

    public void setSystemVolume(int systemVolume) {
        this.systemVolume = systemVolume;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public void setPlaying(boolean isPlaying) {
        this.isPlaying = isPlaying;
    }

    public boolean isStopAfterCurrent() {
        return stopAfterCurrent;
    }

    public void setStopAfterCurrent(boolean stopAfterCurrent) {
        this.stopAfterCurrent = stopAfterCurrent;
    }

    public boolean isShuffle() {
        return isShuffle;
    }

    public void setShuffle(boolean isShuffle) {
        this.isShuffle = isShuffle;
    }

    public boolean isContinuousPlayback() {
        return isContinuousPlayback;
    }

    public void setContinuousPlayback(boolean isContinuousPlayback) {
        this.isContinuousPlayback = isContinuousPlayback;
    }

    public boolean isAutoDJ() {
        return isAutoDJ;
    }

    public void setAutoDJ(boolean isAutoDJ) {
        this.isAutoDJ = isAutoDJ;
    }

    public int getCurrentlyPlayingIndex() {
        return currentlyPlayingIndex;
    }

    public void setCurrentlyPlayingIndex(int playlistPosition) {
        this.currentlyPlayingIndex = playlistPosition;
    }

    public int getCurrentlyPlayingProgress() {
        return currentlyPlayingProgress;
    }

    public void setCurrentlyPlayingProgress(int currentlyPlayingProgress) {
        this.currentlyPlayingProgress = currentlyPlayingProgress;
    }

    public String getPlaylistGUID() {
        return playlistGUID;
    }

    public void setPlaylistGUID(String playlistGUID) {
        this.playlistGUID = playlistGUID;
    }

    public int getPlaylistCount() {
        return playlistCount;
    }

    public void setPlaylistCount(int playlistCount) {
        this.playlistCount = playlistCount;
    }

    /**
     * Set to -1 by fromJson when the server omits the "cid" key.
     */
    private int currentlyPlayingSongID;

    public int getCurrentlyPlayingSongID() {
        return currentlyPlayingSongID;
    }

    public void setCurrentlyPlayingSongID(int id) {
        currentlyPlayingSongID = id;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public int getBalance() {
        return balance;
    }

    public void toggleContinuousPlayback() {
        setContinuousPlayback(!isContinuousPlayback());
    }

    public void toggleShuffle() {
        setShuffle(!isShuffle());
    }

    public void toggleAutoDj() {
        setAutoDJ(!isAutoDJ());
    }

    public void incrementSecond() {
        // Progress is held in milliseconds, so one tick adds 1000.
        currentlyPlayingProgress += 1000;
    }

    public boolean soonFinishedWithCurrentSong() {
        LibraryNode l = currentlyPlaying();
        // True in the last five seconds of a loaded track: with a length of 200000 it turns true
        // once progress reaches 195000.
        return l != null && l.DetailsLoaded && currentlyPlayingProgress >= l.NumericLength - 5 * 1000;
    }

    public void setRatingGlobally(LibraryNode song, int rating)
    {
        // Nothing changes locally unless the request could be sent; afterwards the node, the
        // library and the playlist handler all get the new rating.
        if(!MmRemoteController.sendRequestAsyncOrShowMessage(NetworkRequest.Create(Commands.SetRating, true, Integer.toString(rating), song.ID)))return;

        song.Rating = rating;

        MmRemoteController.get().getLibrary().setRating(song, rating);
        MmRemoteController.get().getSafePlaylistHandler().setRating(song, rating);

        // Reports only a list change so listeners redraw the rating.
        onStatusChanged(StatusChangeReport.listOnly());
    }

    /**
     * Flags are set by key presence alone, so "p" present with any value means playing; the
     * required integer keys and "pg" throw JSONException when absent.
     */
    public static Status fromJson(JSONObject object) throws JSONException {
        Status s = new Status();

        s.setMediaMonkeyVolume(object.getInt("mv"));
        s.setSystemVolume(object.getInt("sv"));
        s.setPlaying(object.has("p"));
        s.setCurrentlyPlayingIndex(object.getInt("cpi"));
        s.setCurrentlyPlayingProgress(object.getInt("cpt"));
        s.setStopAfterCurrent(object.has("sac"));
        s.setShuffle(object.has("s"));
        s.setContinuousPlayback(object.has("cp"));
        s.setPlaylistCount(object.getInt("pc"));
        s.setCurrentlyPlayingSongID(object.has("cid") ? object.getInt("cid") : -1);
        s.setPlaylistGUID(object.getString("pg"));
        s.setAutoDJ(object.has("dj"));
        s.setBalance(object.getInt("b"));

        if(object.has("u")){
            s._serverUpdateAvailable = true;
        }

        if (object.has("st")) {
            // "a" is an ordinal into Commands.values(), so an index outside that array throws
            // ArrayIndexOutOfBoundsException.
            s.setSleepTimer(object.getJSONObject("st").getString("t"), Commands.values()[object.getJSONObject("st").getInt("a")]);
        } else {
            // An empty time and null action make hasSleepTimer return false.
            s.setSleepTimer("", null);
        }

        // A missing "sc" key leaves the count at -1.
        if (object.has("sc"))
            s.setPermissionCount(object.getInt("sc"));
        else
            s.setPermissionCount(-1);

        return s;
    }

    private void setPermissionCount(int requestCount) {
        permissionCount = requestCount;
    }

    public int getPermissionCount() {
        return permissionCount;
    }
    /**
     * -1 when the server reported no count.
     */
    private int permissionCount = -1;

    private void setSleepTimer(String currentSleepTimerTime, Commands currentSleepTimerAction) {
        this.currentSleepTimerTime = currentSleepTimerTime;
        this.currentSleepTimerAction = currentSleepTimerAction;
    }

    public boolean hasSleepTimer() {
        return currentSleepTimerTime != null && currentSleepTimerTime.length() > 0 && currentSleepTimerAction != null;
    }

    public String getSleepTimerTime() {
        return currentSleepTimerTime;
    }

    public String getSleepTimerActionName() {
        // Switching on a null action throws NullPointerException, so call this only when
        // hasSleepTimer is true, as getTimerMessage does; other actions fall back to their
        // constant name.
        switch (currentSleepTimerAction) {
            case Stop:
                return "Stop playback";
            case StopAfterCurrent:
                return "Stop playback after current song is finished";
            case Play:
                return "Start playback";
            case Pause:
                return "Pause playback";
            case ComputerShutDown:
                return "Shut down the computer";
            case ComputerHibernate:
                return "Hibernate the computer";
            case ComputerLock:
                return "Lock the computer";
            case ComputerSleep:
                return "Put the computer to sleep";
            default:
                return currentSleepTimerAction.name();
        }
    }

    private String currentSleepTimerTime;
    private Commands currentSleepTimerAction;

    public String getTimerMessage() {
        if (!hasSleepTimer()) {
            return "No sleep timer is set.";
        } else {
            // With action Pause and time "23:00" this gives "The sleep timer will pause playback
            // at 23:00".
            return "The sleep timer will " + getSleepTimerActionName().toLowerCase() + " at " + getSleepTimerTime();
        }
    }

    public void setWasStopped(boolean b) {
        wasStopped = b;
    }

    public boolean getWasStopped() {
        return wasStopped;
    }
}
