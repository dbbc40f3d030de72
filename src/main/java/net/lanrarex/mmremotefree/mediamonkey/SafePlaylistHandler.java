package net.lanrarex.mmremotefree.mediamonkey;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.HashMap;

import net.lanrarex.mmremotefree.listeners.ISafePlaylistListener;
import net.lanrarex.mmremotefree.models.LibraryNode;
import net.lanrarex.mmremotefree.models.PlaylistDetailsLoader;
import net.lanrarex.mmremotefree.models.Status;

// Safe access to the playlist through the status object
public class SafePlaylistHandler {
    /**
     * The list is cleared and refilled in place and never replaced, so the loader built in the
     * constructor always works on the same instance.
     */
    public final ArrayList<LibraryNode> playlist = new ArrayList<>();
    private final Status status;
    /**
     * Reset to "" by invalidate(); isInvalidated() treats both "" and "forced" as having no loaded
     * playlist.
     */
    private String lastGUID = "";
    private int lastSelectedIndex = -1;
    private final HashMap<String,ISafePlaylistListener> listeners = new HashMap<>();
    private final PlaylistDetailsLoader mLoader;

    public SafePlaylistHandler(Status status){
        this.status = status;
        this.mLoader = new PlaylistDetailsLoader(playlist);
    }

    public void addListener(String ID, ISafePlaylistListener listener) {
        this.listeners.put(ID, listener);

        // Notify the new listener immediately
        listener.onSafePlaylistChange();
    }

    public void removeListener(String ID){
        this.listeners.remove(ID);
    }

    public void onNotifyChanged() {
        for(ISafePlaylistListener listener : listeners.values()) {
            listener.onSafePlaylistChange();
        }
    }

    public void refresh() {
        // If we're waiting for MM
        if(status.WaitImWorking)
            return;

        // If the active playlist has changed
        boolean updated = false;
        if(!lastGUID.equals(status.getPlaylistGUID())) {
            updated = true;
            lastGUID = status.getPlaylistGUID();

            // Update the saved library nodes
            playlist.clear();
            // One entry is added per playlist position, so a list index equals the track index
            // used by getCurrentlyPlayingIndex() and by LibraryNode.Index.
            playlist.ensureCapacity(status.getPlaylistCount());
            for (int i = 0; i < status.getPlaylistCount(); i++)
                playlist.add(status.fromCacheOrEmpty(i));
        }

        // If the current track has changed
        if (lastSelectedIndex != status.getCurrentlyPlayingIndex()) {
            updated = true;
            lastSelectedIndex = status.getCurrentlyPlayingIndex();
        }

        // If we have detected any changes
        if (updated)
            onNotifyChanged();
    }

    /**
     * The next refresh() rebuilds the list and notifies listeners. The index also fires a change
     * unless the current index is itself -1.
     */
    public void invalidate() {
        lastGUID = "";
        lastSelectedIndex = -1;
    }

    // Finds and returns the index of the given instance (not ID) in the saved playlist data
    public int getIndexOf(LibraryNode node) {
        // Compares references, so a node that trackDetailsLoaded has since replaced gives -1.
        for (int i = 0; i < playlist.size(); i++)
            if (playlist.get(i) == node)
                return i;
        return -1;
    }

    /**
     * Matches by ID, so every copy of the same track gets the rating. Listeners are notified even
     * when nothing matched.
     */
    public void setRating(LibraryNode node, int rating) {
        for (LibraryNode nd : playlist)
            if (nd.ID.equals(node.ID))
                nd.Rating = rating;
        onNotifyChanged();
    }

    // Used when the requested details are received from MM
    public void trackDetailsLoaded(ArrayList<LibraryNode> details){

        // The "details" available in this context are the parsed LibraryNode instances of the track details loaded
        for(LibraryNode node : details){

            // Check if the loaded node is valid
            if(node.Index < 0 || node.Index >= playlist.size())
                continue;

            // Update the existing node
            playlist.set(node.Index, node);
        }

        // Notify all listeners
        onNotifyChanged();
    }

    /**
     * Null when nothing is playing or the index lies beyond the loaded list.
     */
    public LibraryNode currentlyPlaying(){
        int pos = status.getCurrentlyPlayingIndex();

        if(pos < 0 || pos >= playlist.size())
            return null;

        return playlist.get(pos);
    }

    public LibraryNode get(int trackIndex) {
        if(trackIndex < 0 || trackIndex >= playlist.size())
            return null;

        return playlist.get(trackIndex);
    }

    public boolean isInvalidated() {
        return lastGUID.equals("") || lastGUID.equals("forced");
    }

    public PlaylistDetailsLoader loader(){
        return mLoader;
    }

    public LibraryNode getNextTrack() {
        try{
            int index = status.getCurrentlyPlayingIndex();
            // An index of -1 gives the first track. The last index wraps to 0 only with continuous
            // playback. An empty list throws inside the try and returns null.
            if(index < playlist.size() - 1) // not at end
                return playlist.get(index + 1);
            else if(status.isContinuousPlayback())
                return playlist.get(0);
            else
                return null;
        }catch(Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }

    }

    public LibraryNode getPreviousTrack() {
        try {
            int index = status.getCurrentlyPlayingIndex();
            // Index 0 or -1 wraps to the last track when playback is continuous. On an empty list
            // get(-1) throws and null is returned.
            if (index > 0) // not at start
                return playlist.get(index - 1);
            else if (status.isContinuousPlayback())
                return playlist.get(playlist.size() - 1);
            else
                return null;
        }catch(Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }
    }

    /**
     * newPosition counts in the list after removal. Moving 0 to 2 in [a,b,c] gives [b,c,a].
     * Failures are reported and listeners are not notified.
     */
    public void moveTrack(int currentPosition, int newPosition) {
        try{
            LibraryNode node = playlist.get(currentPosition);
            playlist.remove(currentPosition);
            playlist.add(newPosition, node);
            onNotifyChanged();
        }catch(Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
