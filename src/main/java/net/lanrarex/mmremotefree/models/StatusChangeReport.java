/*
 * Records which groups of playback state differ between two Status snapshots as four immutable
 * flags: volumes or balance, current index, playlist, and the other play flags together with
 * sleep-timer presence. Status.update builds one from old and new state, ORs in its own flags
 * through merge, and passes the result to listeners, which can redraw only what changed.
 */
package net.lanrarex.mmremotefree.models;

public class StatusChangeReport {
    public final boolean VolumesOrBalanceChanged;
    public final boolean TrackIndexChanged;
    public final boolean PlaylistChanged;
    public final boolean StuffChanged;

    public StatusChangeReport(Status oldStatus, Status newStatus)
    {
        VolumesOrBalanceChanged = oldStatus.getMediaMonkeyVolume() != newStatus.getMediaMonkeyVolume()
                || oldStatus.getSystemVolume() != newStatus.getSystemVolume()
                || oldStatus.getBalance() != newStatus.getBalance();
        TrackIndexChanged = newStatus.getCurrentlyPlayingIndex() != oldStatus.getCurrentlyPlayingIndex();
        StuffChanged = newStatus.isAutoDJ() != oldStatus.isAutoDJ()
            || newStatus.isContinuousPlayback() != oldStatus.isContinuousPlayback()
            || newStatus.isPlaying() != oldStatus.isPlaying()
            || newStatus.isShuffle() != oldStatus.isShuffle()
            || newStatus.hasSleepTimer() != oldStatus.hasSleepTimer()
            || newStatus.isStopAfterCurrent() != oldStatus.isStopAfterCurrent();

        LibraryNode newCurrent = newStatus.currentlyPlaying();
        LibraryNode oldCurrent = oldStatus.currentlyPlaying();
        // Besides a new GUID or count, the playlist counts as changed when the same index now
        // holds different details, compared only when both current nodes exist, both have loaded
        // details and the index did not move.
        PlaylistChanged = !oldStatus.getPlaylistGUID().equals(newStatus.getPlaylistGUID())
                || newStatus.getPlaylistCount() != oldStatus.getPlaylistCount()
                || (newCurrent != null && oldCurrent != null && !newCurrent.everything().equals(oldCurrent.everything()) && newCurrent.DetailsLoaded && oldCurrent.DetailsLoaded && !TrackIndexChanged)
        ;
    }

    /**
     * Parameter order is track index, volume, playlist, stuff, which differs from the field
     * declaration order; keep it in mind when adding calls.
     */
    StatusChangeReport(boolean trackIndexChanged, boolean volumeChanged, boolean playlistChanged, boolean stuffChanged){
        VolumesOrBalanceChanged = volumeChanged;
        TrackIndexChanged = trackIndexChanged;
        PlaylistChanged = playlistChanged;
        StuffChanged = stuffChanged;
    }

    public static StatusChangeReport all(){
        return new StatusChangeReport(true, true, true, true);
    }

    public StatusChangeReport none(){
        return new StatusChangeReport(false, false, false, false);
    }

    /**
     * ORs each flag pair into a new report, so merging can set flags but never clear them.
     */
    public StatusChangeReport merge(StatusChangeReport secondReport){
        return new StatusChangeReport(TrackIndexChanged || secondReport.TrackIndexChanged, VolumesOrBalanceChanged || secondReport.VolumesOrBalanceChanged, PlaylistChanged || secondReport.PlaylistChanged, StuffChanged || secondReport.StuffChanged);
    }

    @Override
    public String toString(){
        return "Playlist: " + PlaylistChanged + ", TrackIndex: " + TrackIndexChanged + ",  Volume: " + VolumesOrBalanceChanged + ", Stuff: " + StuffChanged;
    }

    public boolean any(){
        return VolumesOrBalanceChanged || TrackIndexChanged || PlaylistChanged || StuffChanged;
    }

    /**
     * Only PlaylistChanged set, as used after a rating change.
     */
    public static StatusChangeReport listOnly() {
        return new StatusChangeReport(false, false, true, false);
    }
}
