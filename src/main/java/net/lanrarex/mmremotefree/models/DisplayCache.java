/*
 * Remembers the track and player values last pushed to the display, so callers can redraw only
 * what changed. Each check method compares one field from the current track or Status against the
 * saved copy, and all of them report a change until update has run once. Callers are expected to
 * run the checks first and then call update with the same track and status, which snapshots every
 * field and clears the first-run flag.
 */
package net.lanrarex.mmremotefree.models;

public class DisplayCache {
    /**
     * These start empty, but the initial values are never compared because first short-circuits
     * every check until update fills them.
     */
    private String Title = "", Album = "", Artist = "", ArtID = "";
    private int NumericLength;
    private int currentlyPlayingIndex;
    private int playlistSize;
    private boolean isPlaying;
    private boolean stopAfterCurrent;
    private int mediaMonkeyVolume;
    private int systemVolume;
    private boolean isShuffle;
    private int rating;
    private boolean isAutoDJ;
    private boolean isContinuousPlayback;
    private int currentlyPlayingProgress;
    /**
     * While true, every Changed method returns true, so a fresh cache forces a full redraw.
     */
    private boolean first = true;

    /**
     * Example: after update with Title "Song A", a track titled "Song B" gives true and one titled
     * "Song A" gives false; the comparison is case-sensitive.
     */
    public boolean titleChanged(LibraryNode currentTrack) {
        if (first) return true;
        return !currentTrack.Title.equals(Title);
    }

    public boolean artIDChanged(LibraryNode currentTrack) {
        if (first) return true;
        return !currentTrack.ArtID.equals(ArtID);
    }

    public boolean albumChanged(LibraryNode currentTrack) {
        if (first) return true;
        return !currentTrack.Album.equals(Album);
    }

    public boolean artistChanged(LibraryNode currentTrack) {
        if (first) return true;
        return !currentTrack.Artist.equals(Artist);
    }

    public boolean numericLengthChanged(LibraryNode currentTrack) {
        if (first) return true;
        return currentTrack.NumericLength != NumericLength;
    }

    /**
     * Uses the Status index rather than the track, so moving to a different index counts as a
     * change even if the track data is identical.
     */
    public boolean currentlyPlayingIndexChanged(Status status) {
        if (first) return true;
        return currentlyPlayingIndex != status.getCurrentlyPlayingIndex();
    }

    public boolean playlistSizeChanged(Status status) {
        if(first) return true;
        return playlistSize != status.getPlaylistCount();
    }

    public boolean isPlayingChanged(Status status) {
        if(first) return true;
        return this.isPlaying != status.isPlaying();
    }

    public boolean stopAfterCurrentChanged(Status status) {
        if(first) return true;
        return this.stopAfterCurrent != status.isStopAfterCurrent();
    }

    public boolean mediaMonkeyVolumeChanged(Status status) {
        if(first) return true;
        return this.mediaMonkeyVolume != status.getMediaMonkeyVolume();
    }

    public boolean isShuffleChanged(Status status) {
        if(first) return true;
        return this.isShuffle != status.isShuffle();
    }
    public boolean isAutoDJChanged(Status status) {
        if(first) return true;
        return this.isAutoDJ != status.isAutoDJ();
    }
    public boolean isContinuousPlaybackChanged(Status status) {
        if(first) return true;
        return this.isContinuousPlayback != status.isContinuousPlayback();
    }

    public boolean ratingChanged(LibraryNode currentTrack) {
        if(first) return true;
        return this.rating != currentTrack.Rating;
    }

    /**
     * True if either volume differs. systemVolume is compared only here, so a system-only change
     * shows up here but not in mediaMonkeyVolumeChanged.
     */
    public boolean anyVolumesChanged(Status status) {
        if(first) return true;
        return this.mediaMonkeyVolume != status.getMediaMonkeyVolume() || this.systemVolume != status.getSystemVolume();
    }

    public boolean currentlyPlayingProgressChanged(Status status) {
        if(first) return true;
        return this.currentlyPlayingProgress != status.getCurrentlyPlayingProgress();
    }

    /**
     * Copies every compared field at once; calling it before the checks would make them all return
     * false for these values.
     */
    public void update(LibraryNode currentTrack, Status status) {
        this.Title = currentTrack.Title;
        this.Album = currentTrack.Album;
        this.Artist = currentTrack.Artist;
        this.NumericLength = currentTrack.NumericLength;
        this.currentlyPlayingIndex = status.getCurrentlyPlayingIndex();
        this.playlistSize = status.getPlaylistCount();
        this.isPlaying = status.isPlaying();
        this.stopAfterCurrent = status.isStopAfterCurrent();
        this.mediaMonkeyVolume = status.getMediaMonkeyVolume();
        this.systemVolume = status.getSystemVolume();
        this.isShuffle = status.isShuffle();
        this.isAutoDJ = status.isAutoDJ();
        this.isContinuousPlayback = status.isContinuousPlayback();
        this.rating = currentTrack.Rating;
        this.currentlyPlayingProgress = status.getCurrentlyPlayingProgress();
        this.ArtID = currentTrack.ArtID;
        this.first = false;
    }
}
