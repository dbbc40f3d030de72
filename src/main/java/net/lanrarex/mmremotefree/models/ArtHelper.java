/*
 * Tracks which art ID the currently playing track uses and tells registered listeners when it
 * changes. Callers pass an art ID to updateCurrentArt, which fires the listeners only for a new ID
 * that matches the current track's ArtID.
 */
package net.lanrarex.mmremotefree.models;

import java.util.HashMap;

import net.lanrarex.mmremotefree.listeners.ICurrentArtListener;
import net.lanrarex.mmremotefree.mediamonkey.MmRemoteController;

public class ArtHelper {

    public static boolean talkToMe = true;
    private final HashMap<String, ICurrentArtListener> _listeners;
    private String _currentID;

    public ArtHelper() {
        this._listeners = new HashMap<>();
    }

    /**
     * _currentID starts null, so the first matching ID gets past the first check. A non-matching
     * ID leaves _currentID untouched, so that ID can still fire later.
     */
    public void updateCurrentArt(String ID) {

        // Only do stuff if id has changed
        if (ID.equals(_currentID))
            return;

        // Only do stuff if ID matches current track
        LibraryNode playing = MmRemoteController.status().currentlyPlaying();
        if (playing == null || !playing.ArtID.equals(ID))
            return;

        // Update tracking variable
        _currentID = ID;

        // Notify
        onCurrentArtChanged();

    }

    private void onCurrentArtChanged() {
        for(ICurrentArtListener listener : _listeners.values())
            listener.onCurrentArtUpdated();
    }

    public void addArtListener(String ID, ICurrentArtListener listener){
        _listeners.put(ID, listener);
    }
    public void removeArtListener(String ID){
        _listeners.remove(ID);
    }
}
