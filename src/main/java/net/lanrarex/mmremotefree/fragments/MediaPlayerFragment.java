/*
 * Shows the track that is currently playing on the remote player and sends playback commands back
 * to it. Status-change and details-loaded callbacks both lead to updateCurrentlyPlaying, which
 * repaints on the UI thread and uses a DisplayCache so that only changed fields are redrawn.
 * Clicks, long presses and touches on the progress panel build NetworkRequests. Several of them
 * also write the expected result into the shared Status before the server replies. The calls must
 * run in order: onAttach stores the activity, onActivityCreated binds the views, and onResume and
 * onPause add and remove the "mp" listeners.
 */
package net.lanrarex.mmremotefree.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;

import net.lanrarex.mmremotefree.Log;
import net.lanrarex.mmremotefree.R;
import net.lanrarex.mmremotefree.Utilities;
import net.lanrarex.mmremotefree.activities.MediaMonkeyRemoteActivity;
import net.lanrarex.mmremotefree.base.FragmentBase;
import net.lanrarex.mmremotefree.communication.AServer;
import net.lanrarex.mmremotefree.communication.Commands;
import net.lanrarex.mmremotefree.communication.NetworkRequest;
import net.lanrarex.mmremotefree.controls.FastImageView;
import net.lanrarex.mmremotefree.controls.StarLine;
import net.lanrarex.mmremotefree.gui.SeekbarEventSender;
import net.lanrarex.mmremotefree.listeners.IDataListener;
import net.lanrarex.mmremotefree.listeners.IListDetailsLoaderListener;
import net.lanrarex.mmremotefree.mediamonkey.MmRemoteController;
import net.lanrarex.mmremotefree.models.DisplayCache;
import net.lanrarex.mmremotefree.models.LibraryNode;
import net.lanrarex.mmremotefree.models.LongPressPrevNextAction;
import net.lanrarex.mmremotefree.models.LongPressPrevNextType;
import net.lanrarex.mmremotefree.models.PlaylistDetailsLoader;
import net.lanrarex.mmremotefree.models.SearchQuery;
import net.lanrarex.mmremotefree.models.SearchQueryType;
import net.lanrarex.mmremotefree.models.Status;
import net.lanrarex.mmremotefree.models.StatusChangeReport;
import net.lanrarex.mmremotefree.picasso.FastImageViewTarget;
import net.lanrarex.mmremotefree.picasso.PicUri;
import net.lanrarex.utilities.CalendarTools;
import net.lanrarex.utilities.StringTools;

import org.json.JSONException;

public class MediaPlayerFragment extends FragmentBase
        implements IDataListener, View.OnClickListener, View.OnLongClickListener, IListDetailsLoaderListener, View.OnTouchListener {

    /**
     * Tag used for this fragment's debug and error log lines.
     */
    private static final String Label = "MP";

    /**
     * Global switch for the verbose debug logging in this class; it is public and static, so every
     * instance shares one value.
     */
    public static boolean talkToMe = true;
    MediaMonkeyRemoteActivity _activity;
    TextView txtPlaylistStatus;
    TextView txtPlaybackStatus;
    RelativeLayout pnlPlaybackContainer;
    View pnlPlayback;
    View pnlPlaybackInverse;
    TextView txtDuration;

    ImageButton btnPlay;
    ImageButton btnStop;
    ImageButton btnPrev;
    ImageButton btnNext;
    ImageButton btnSound;
    StarLine starLine;
    TextView txtTitle;
    TextView txtAlbum;
    TextView txtArtist;
    FastImageView imgArt;
    FastImageViewTarget _fastTarget;

    /**
     * Set while updateCurrentlyPlaying moves the progress bar. While it is set, onTouch consumes
     * events without seeking.
     */
    boolean dontSendSeekEvent = false;
    /**
     * Volume restored when unmuting. The default of 50 applies only if no nonzero volume has been
     * seen before the first unmute.
     */
    int volumeBeforeMute = 50;
    private View pnlControllerContainer;
    /**
     * Lets the first loaded status make the controller panel visible exactly once.
     */
    private boolean hasBeenLoadedFirstTime = false;
    /**
     * Holds the values last drawn. A null cache is replaced by a fresh one, so every field counts
     * as changed on the next update.
     */
    DisplayCache _lastUpdate;
    /**
     * Receives the seek fraction during drag moves, while down and up events send their Playback
     * request directly from onTouch.
     */
    SeekbarEventSender _playbackProgressSender = new SeekbarEventSender(Commands.Playback, 100);
    private PlaylistDetailsLoader mLoader;

    /**
     * The details loader is taken once, here, and later used by updateCurrentlyPlaying to request
     * details for the playing track.
     */
    public MediaPlayerFragment() {
        mLoader = MmRemoteController.safePlaylist().loader();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The controls are bound here rather than in onCreateView because getView() returns the
        // inflated root only after onCreateView has returned.
        super.onActivityCreated(savedInstanceState);

        findControls(getView());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_controller, container, false);

        logCreateView();

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        // The cast throws ClassCastException if the fragment is attached to any other activity
        // type. Button handlers depend on _activity for drawers, messages and refresh callbacks.
        super.onAttach(activity);
        _activity = (MediaMonkeyRemoteActivity) activity;
    }

    private Status status() {
        return MmRemoteController.status();
    }

    /**
     * Looks up every view and wires this fragment as click, long-click and touch listener. It must
     * run before updateCurrentlyPlaying can touch any view.
     */
    private void findControls(View rootView) {

        pnlControllerContainer = rootView.findViewById(R.id.pnlControllerContainer);
        // The panel stays hidden until the status reports loaded. updateCurrentlyPlaying shows it
        // later.
        if (!MmRemoteController.status().isLoaded()) {
            pnlControllerContainer.setVisibility(View.GONE);
        }
        pnlPlaybackContainer = rootView.findViewById(R.id.pnlPlaybackContainer);
        pnlPlayback = rootView.findViewById(R.id.pnlPlayback);
        pnlPlaybackInverse = rootView.findViewById(R.id.pnlPlaybackInverse);

        txtPlaybackStatus = rootView.findViewById(R.id.txtPlaybackStatus);
        txtPlaylistStatus = rootView.findViewById(R.id.txtPlaylistStatus);
        txtDuration = rootView.findViewById(R.id.txtDuration);

        btnPlay = rootView.findViewById(R.id.btnPlay);
        btnStop = rootView.findViewById(R.id.btnStop);

        starLine = new StarLine(rootView.findViewById(R.id.imgStars));
        txtTitle = rootView.findViewById(R.id.txtTitle);
        txtAlbum = rootView.findViewById(R.id.txtAlbum);
        txtArtist = rootView.findViewById(R.id.txtArtist);

        imgArt = rootView.findViewById(R.id.imgArt);
        // The art view reports its vertical margin each time its bitmap changes, so the star line
        // is placed again for every new picture.
        imgArt.OnBitmapUpdatedCallback = verticalMargin -> repositionStarLine(verticalMargin);
        _fastTarget = new FastImageViewTarget(imgArt, false, false);

        txtTitle.setLongClickable(true);
        txtAlbum.setLongClickable(true);
        txtArtist.setLongClickable(true);
        imgArt.setLongClickable(true);
        txtTitle.setOnLongClickListener(this);
        txtAlbum.setOnLongClickListener(this);
        txtArtist.setOnLongClickListener(this);
        imgArt.setOnLongClickListener(this);

        pnlPlaybackContainer.setOnTouchListener(this);

        btnPlay.setOnClickListener(this);
        btnPrev = rootView.findViewById(R.id.btnPrevious);
        btnPrev.setLongClickable(true);
        btnPrev.setOnLongClickListener(this);
        btnPrev.setOnClickListener(this);
        btnNext = rootView.findViewById(R.id.btnNext);
        btnNext.setLongClickable(true);
        btnNext.setOnLongClickListener(this);
        btnNext.setOnClickListener(this);
        btnSound = rootView.findViewById(R.id.btnSound);
        btnSound.setLongClickable(true);
        btnSound.setOnClickListener(this);
        btnSound.setOnLongClickListener(this);

        btnStop.setLongClickable(true);
        btnStop.setOnClickListener(this);
        btnStop.setOnLongClickListener(this);

        // The star line is placed once at once, for the margin the art view has before any bitmap
        // arrives.
        repositionStarLine(imgArt.getVerticalMargin());
    }

    /**
     * Sets 10dp side margins and a bottom margin of verticalMargin minus 28dp, then makes the
     * stars visible. For example, a margin of 100px at density 2 gives 100 - 56 = 44px. It does
     * nothing when detached or before starLine exists.
     */
    private void repositionStarLine(Integer verticalMargin) {
        Activity a = getActivity();
        View starLineView = starLine == null ? null : starLine.getView();
        if (a != null && starLineView != null) {
            RelativeLayout.LayoutParams lp = ((RelativeLayout.LayoutParams) starLineView.getLayoutParams());
            lp.setMargins((int) Utilities.dpsToPixels(10, a), 0, (int) Utilities.dpsToPixels(10, a), verticalMargin - (int) Utilities.dpsToPixels(28, a));
            starLineView.setVisibility(View.VISIBLE);
            starLineView.requestLayout();
        }
    }

    /**
     * Returns whether there is no status or no currently playing track.
     */
    private boolean invalidStatus() {
        return status() == null || status().currentlyPlaying() == null;
    }

    /**
     * Toggles between silent and the remembered volume. A volume below 1 counts as muted: at
     * volume 40 it stores 40 and sends 0, and the next call sees 0 and sends 40. It does nothing
     * when there is no connection.
     */
    private void toggleMute() {
        AServer com = MmRemoteController.getComOrShowMessage();
        if (com == null) {
            return;
        }

        Status s = status();
        boolean muted = false;
        if (s != null) {
            muted = s.getMediaMonkeyVolume() < 1;
            if (!muted) {
                volumeBeforeMute = s.getMediaMonkeyVolume();
            }
        }

        // The icon is switched to the state after the toggle, before any status report arrives.
        // With no status it is treated as unmuted and switches to muted.
        btnSound.setImageResource(muted ? R.drawable.control_button_sound : R.drawable.control_button_sound_muted);
        int volume = muted ? volumeBeforeMute : 0;
        com.sendRequestAsync(NetworkRequest.Create(Commands.MMVolume, true, volume), _activity);
        if (s != null) {
            // The new volume is written to the local status at once, so the next toggle reads it
            // without waiting for the server.
            s.setMediaMonkeyVolume(volume);
        }
    }

    /**
     * Repaints all player fields from the shared status. It returns early with no status or no
     * activity; otherwise it posts the real work to the UI thread.
     */
    public void updateCurrentlyPlaying() {
        if (talkToMe)
            Log.d(Label, "updateCurrentlyPlaying");

        final Status status = status();
        if (status == null) {
            Log.d(Label, "Status was null");
            return;
        }
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(() -> {
            // The fragment can be detached between posting and running, and then the views must
            // not be touched.
            if (!isAdded()) {
                return;
            }
            if (!hasBeenLoadedFirstTime && MmRemoteController.status().isLoaded()) {
                hasBeenLoadedFirstTime = true;
                if (pnlControllerContainer == null) {
                    Log.d(Label, "Weird null!");
                    return;
                }
                pnlControllerContainer.setVisibility(View.VISIBLE);
            }
            // Shows the panel again whenever the status is loaded but the panel is hidden, not
            // only on the first load.
            if (pnlControllerContainer.getVisibility() == View.GONE && MmRemoteController.status().isLoaded()) {
                pnlControllerContainer.setVisibility(View.VISIBLE);
            }
            if (txtTitle == null) {
                Log.d(Label, "No txtTitle!");
                return;
            }

            final LibraryNode currentlyPlaying = status.currentlyPlaying();

            // With no current track the fields are blanked and the method returns before
            // _lastUpdate.update, so the cache keeps its old values.
            if (currentlyPlaying == null) {
                txtTitle.setText(R.string.no_track_selected);
                txtAlbum.setText("");
                txtArtist.setText("");
                setNoArt();
                if (talkToMe)
                    Log.d(Label, "No curr!");
                return;
            }
            if (!currentlyPlaying.DetailsLoaded) {
                // If the track still lacks details, this asks the loader for them. onDetailsLoaded
                // then calls this method again, so the fields fill in on a second pass.
                mLoader.loadDetailsFor(status.getCurrentlyPlayingIndex());
            }

            // After the "no track" text, the cache is rebuilt. Otherwise a track whose values
            // equal the cached ones would never overwrite the placeholder.
            if (_lastUpdate == null || txtTitle.getText().equals(getString(R.string.no_track_selected))) {
                _lastUpdate = new DisplayCache();
            }

            if (_lastUpdate.titleChanged(currentlyPlaying)) {
                if (StringTools.isNullOrEmpty(currentlyPlaying.Title)) {
                    txtTitle.setText(R.string.untitled_brackets);
                } else {
                    txtTitle.setText(currentlyPlaying.Title);
                }
            }
            if (_lastUpdate.albumChanged(currentlyPlaying)) {
                txtAlbum.setText(currentlyPlaying.Album);
            }
            if (_lastUpdate.artistChanged(currentlyPlaying)) {
                // The artist line follows the global LibraryNode.UseAlbumArtist switch.
                txtArtist.setText(LibraryNode.UseAlbumArtist ? currentlyPlaying.AlbumArtist : currentlyPlaying.Artist);
            }
            // Art is reloaded when the art ID changed or when the view has no bitmap yet.
            if (_lastUpdate.artIDChanged(currentlyPlaying) || !imgArt.hasBitmap()) {
                if (currentlyPlaying.hasArt()) {
                    // The tag holds the art ID that was last requested, which avoids a second
                    // Picasso load for the same art.
                    if (imgArt.getTag() == null || !imgArt.getTag().toString().equals(currentlyPlaying.ArtID)) {
                        if (talkToMe)
                            Log.d(Label, "New art; " + (imgArt.getTag() == null ? "NULL" : imgArt.getTag().toString()) + " != " + currentlyPlaying.ArtID);

                        Picasso.with(_activity)
                                .load(PicUri.create(currentlyPlaying))
                                .into(_fastTarget);
                        // The art helper is told the new art ID at the same time as the load is
                        // started.
                        MmRemoteController.get().getArtHelper().updateCurrentArt(currentlyPlaying.ArtID);
                    }
                } else {
                    setNoArt();
                }
            }
            if (_lastUpdate.numericLengthChanged(currentlyPlaying))
                txtDuration.setText(CalendarTools.parseTime(currentlyPlaying.NumericLength));
            if (_lastUpdate.currentlyPlayingIndexChanged(status) || _lastUpdate.playlistSizeChanged(status))
                txtPlaylistStatus.setText(status.getCurrentlyPlayingIndex() + 1 + " / " + status.getPlaylistCount());
            if (_lastUpdate.isPlayingChanged(status)) {
                btnPlay.setImageResource(status.isPlaying() ? R.drawable.control_button_pause : R.drawable.control_button_play);
            }
            if (_lastUpdate.stopAfterCurrentChanged(status)) {
                btnStop.setImageResource(status.isStopAfterCurrent() ? R.drawable.control_button_stop_ac : R.drawable.control_button_stop);
            }
            if (_lastUpdate.mediaMonkeyVolumeChanged(status)) {
                btnSound.setImageResource(status.getMediaMonkeyVolume() == 0 ? R.drawable.control_button_sound_muted : R.drawable.control_button_sound);
            }
            if (_lastUpdate.ratingChanged(currentlyPlaying))
                starLine.setRating(currentlyPlaying.Rating);
            if (_lastUpdate.currentlyPlayingProgressChanged(status)) {
                // The flag brackets the programmatic progress change so that onTouch, while it is
                // set, ignores touches instead of seeking.
                dontSendSeekEvent = true;
                txtPlaybackStatus.setText(CalendarTools.parseTime(status.getCurrentlyPlayingProgress()));
                setPlaybackProgress(status.getFractionPlayed());
                dontSendSeekEvent = false;
            }
            // Stores the drawn values only after every comparison above, so each comparison saw
            // the previous state.
            _lastUpdate.update(currentlyPlaying, status);
        });
    }

    /**
     * Splits the bar by layout weight. For a fraction of 0.25, pnlPlayback gets a weight of 0.75
     * and pnlPlaybackInverse gets 0.25.
     */
    private void setPlaybackProgress(double percentage) {
        pnlPlayback.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, (float) (1 - percentage)));
        pnlPlaybackInverse.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, (float) percentage));
    }

    /**
     * Shows the placeholder image and resets the tag, so the tag comparison no longer matches the
     * ID of art loaded earlier.
     */
    private void setNoArt() {
        if (imgArt == null) {
            return;
        }
        imgArt.setBitmapFromImageResource(R.drawable.no_album_art, true, false);
        imgArt.setTag("");
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!MmRemoteController.isDestroyed()) {
            // The key "mp" must equal the key used in onResume, or the listener stays registered.
            MmRemoteController.status().removeListener("mp");
            MmRemoteController.safePlaylist().loader().removeListener("mp");
        }
    }

    @Override
    public void onDestroy() {
        if (!MmRemoteController.isDestroyed()) {
            // Only the status listener is removed again here. The loader listener was already
            // removed in onPause.
            MmRemoteController.status().removeListener("mp");
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listeners are registered on every resume under the fixed key "mp". This pairs with the
        // removals in onPause.
        MmRemoteController.status().setStatusChangeListener("mp", this);
        MmRemoteController.safePlaylist().loader().setDetailsLoadedListener("mp", this);
    }

    @Override
    public void onStatusChanged(StatusChangeReport report) {
        updateCurrentlyPlaying();
    }

    @Override
    public void onDetailsLoaded() {
        updateCurrentlyPlaying();
    }

    /**
     * A short press sends Toggle, Stop, PreviousSong or NextSong, and the request helper shows a
     * message when it cannot send. The sound button opens the right drawer instead of muting.
     */
    @Override
    public void onClick(View v) {
        Log.trackAction("MediaPlayerFragment, onClick, " + v.getId());

        int id = v.getId();
        if (id == R.id.btnPlay) {
            MmRemoteController.sendRequestAsyncOrShowMessage(NetworkRequest.Create(Commands.Toggle, true), _activity);
        } else if (id == R.id.btnStop) {
            MmRemoteController.sendRequestAsyncOrShowMessage(NetworkRequest.Create(Commands.Stop, true), _activity);
        } else if (id == R.id.btnPrevious) {
            MmRemoteController.sendRequestAsyncOrShowMessage(NetworkRequest.Create(Commands.PreviousSong, true), _activity);
        } else if (id == R.id.btnNext) {
            MmRemoteController.sendRequestAsyncOrShowMessage(NetworkRequest.Create(Commands.NextSong, true), _activity);
        } else if (id == R.id.btnSound) {
            _activity.showRightDrawer();
        } else if (id == R.id.btnNodeMenu) {
            showNodeMenu(v);
        }
    }

    /**
     * Opens the track actions menu anchored at the tapped view. Every choice goes through
     * menuItemClicked.
     */
    private void showNodeMenu(View view) {
        PopupMenu popup = new PopupMenu(getActivity(), view);

        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.librarynodelist_single_click, popup.getMenu());

        popup.setOnMenuItemClickListener(item -> {
            menuItemClicked(item.getItemId());
            return true;
        });

        popup.show();

    }

    /**
     * Runs one menu action on the playing track. It returns true only when a branch matched and
     * did not throw. It returns false when there is no track, no connection, an unknown id or an
     * exception, and for no track or an exception it also shows a message.
     */
    public boolean menuItemClicked(int itemId) {
        final LibraryNode node = MmRemoteController.status().currentlyPlaying();
        if (node == null) {
            MmRemoteController.get().showLongMessage("Oops, the track was gone. Could you please try again?");
            return false;
        }

        AServer com = MmRemoteController.getComOrShowMessage();
        if (com == null) {
            return false;
        }

        try {
            if (itemId == R.id.btnAddToPlaylist) {
                MmRemoteController.get().getController().showAddToPlaylistPopup(getActivity(), node);
                return true;
            } else if (itemId == R.id.btnPlaySingleNow) {
                MmRemoteController.get().getController().playSingleTrackFromPlaylist(node, _activity.refreshResponse, false);
                return true;
            } else if (itemId == R.id.btnPlaySingleNext) {
                MmRemoteController.get().getController().playSingleTrackFromPlaylistNext(node, _activity.refreshResponse, false);
                return true;
            } else if (itemId == R.id.btnPlaySingleLast) {
                MmRemoteController.get().getController().playSingleTrackFromPlaylistLast(node, _activity.refreshResponse, false);
                return true;
            } else if (itemId == R.id.btnDetails) {
                MmRemoteController.controller().showTrackDetails(getActivity(), node.ID);
                return true;
            } else if (itemId == R.id.btnDuplicate) {
                MmRemoteController.get().getController().duplicateSingleTrackFromPlaylist(node, _activity.refreshResponse);
                return true;
            } else if (itemId == R.id.btnRemoveSingle) {
                MmRemoteController.get().getController().removeSingleTrackFromPlaylist(node, _activity.refreshResponse);
                return true;
            } else if (itemId == R.id.btnShowLyrics) {
                MmRemoteController.get().getController().showLyrics(getActivity(), node);
                return true;
            } else if (itemId == R.id.btnCreateShortcut) {
                MmRemoteController.get().getController().createShortCutTo(getActivity(), node);
                return true;
            }
        } catch (Exception ex) {
            Log.e(Label, "Failed to execute command.", ex);
            MmRemoteController.get().showLongMessage("Failed to execute command: " + ex.getMessage());
        }
        return false;
    }

    @Override
    public boolean onLongClick(View v) {
        Log.trackAction("MediaPlayerFragment, onLongClick, " + v.getId());

        int id = v.getId();
        if (id == R.id.btnPrevious) {
            longPressPrevNext(false);
            return true;
        } else if (id == R.id.btnNext) {
            longPressPrevNext(true);
            return true;
        } else if (id == R.id.btnSound) {
            toggleMute();
            return true;
        } else if (id == R.id.btnStop) {
            // wasStopAfterCurrent is the setting before the toggle; a missing status counts as off.
            // The icon flips before the request is sent.
            boolean wasStopAfterCurrent = status() != null && status().isStopAfterCurrent();
            btnStop.setImageResource(wasStopAfterCurrent ? R.drawable.control_button_stop : R.drawable.control_button_stop_ac);
            // The request parameter is "0" to clear the flag and "1" to set it, chosen from the
            // status before the change.
            if (MmRemoteController.sendRequestAsyncOrShowMessage(
                    NetworkRequest.Create(Commands.StopAfterCurrent, true, status().isStopAfterCurrent() ? "0" : "1"), _activity)) {
                // The local flag changes only when the request was dispatched; otherwise the
                // method returns false.
                Status status = status();
                if (status != null) {
                    status.setStopAfterCurrent(!wasStopAfterCurrent);
                }
                return true;
            }
            return false;
        } else if (id == R.id.txtTitle || id == R.id.txtAlbum || id == R.id.txtArtist || id == R.id.imgArt) {
            // The menu is anchored to the artist line whatever view was pressed.
            PopupMenu popup = new PopupMenu(getActivity(), txtArtist);

            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.media_search_from_current, popup.getMenu());

            popup.setOnMenuItemClickListener(item -> {
                // The track is checked again when an item is chosen, because the popup can still
                // be open after playback has moved on.
                if (MmRemoteController.status().currentlyPlaying() == null) {
                    MmRemoteController.get().showLongMessage("No track to launch search for!");
                    return false;
                }
                try {
                    int itemId = item.getItemId();
                    if (itemId == R.id.mnuSearchAlbum) {
                        _activity.onSearchRequested(SearchQuery.create(SearchQueryType.Albums, MmRemoteController.status().currentlyPlaying().Album));
                    } else if (itemId == R.id.mnuSearchArtist) {
                        _activity.onSearchRequested(SearchQuery.create(SearchQueryType.Artists, MmRemoteController.status().currentlyPlaying().Artist));
                    }
                } catch (JSONException e) {
                    Log.e(Label, "Failed to perform search from art long press.", e);
                    MmRemoteController.get().showLongMessage("Failed to search: " + e.getMessage());
                }
                return true;
            });

            popup.show();
            return false;
        }
        return false;
    }

    /**
     * Does nothing unless a track is playing. The configured action either reports the
     * neighbouring track's title or seeks by action.Increment.
     */
    private void longPressPrevNext(boolean next) {
        if (invalidStatus()) {
            return;
        }

        try {
            LongPressPrevNextAction action = MmRemoteController.settings().getLongpressActionPrevNext();
            if (action.Type == LongPressPrevNextType.TrackInfo) {
                // While shuffle is on, the order is not known locally, so no neighbour is looked
                // up.
                if (status().isShuffle()) {
                    _activity.showLongMessage("Shuffle is activated. Don't know the " + (next ? "next" : "previous") + " track.");
                } else {
                    LibraryNode track = next ? MmRemoteController.safePlaylist().getNextTrack() : MmRemoteController.safePlaylist().getPreviousTrack();
                    if (track != null) {
                        _activity.showLongMessage((next ? "Next" : "Previous") + " track: " + track.Title);
                    } else {
                        _activity.showLongMessage("There is no " + (next ? "next" : "previous") + " track.");
                    }
                }
            } else {
                // The result stays between 0 and the track length. With progress 100, increment 10
                // and length 105, next gives 105 and previous gives 90.
                int newProgress = next
                        ? Math.min(status().currentlyPlaying().NumericLength, status().getCurrentlyPlayingProgress() + action.Increment)
                        : Math.max(0, status().getCurrentlyPlayingProgress() - action.Increment);
                // The local progress moves first, then a relative seek is sent: "p" forward or "m"
                // back, with the increment.
                status().setCurrentlyPlayingProgress(newProgress);
                MmRemoteController.getComOrThrow().sendRequestAsync(
                        NetworkRequest.Create(Commands.Playback, true, next ? "p" : "m", Integer.toString(action.Increment)), _activity);
            }
        } catch (Exception ex) {
            // Any failure, including a missing connection from getComOrThrow, is reported to
            // Crashlytics and shown as a message.
            FirebaseCrashlytics.getInstance().recordException(ex);
            _activity.showLongMessage("Something strange happened: " + ex.getMessage());
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if (dontSendSeekEvent) {
            if (talkToMe)
                Log.d("MC", "Shouldn't send seek event, you said!");
            return true;
        }

        // The action values 0, 1 and 2 are DOWN, UP and MOVE, so the test lets only those three
        // through for the progress panel.
        if (v == pnlPlaybackContainer && event.getAction() <= MotionEvent.ACTION_MOVE) {
            // The fraction comes from the touch position. x = 150 on a 600px-wide panel gives
            // 0.25, which sets progress to a quarter of NumericLength and sends 25.
            double percentage = event.getX() / v.getWidth();
            boolean send = event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_DOWN;
            if (status().currentlyPlaying() != null) {
                status().setCurrentlyPlayingProgress((int) (status().currentlyPlaying().NumericLength * percentage));
            }
            // Repaints at once so the bar and time follow the finger before the server replies.
            updateCurrentlyPlaying();
            if (send) {
                // Down and up send the integer percent immediately, while moves only update the
                // sender.
                MmRemoteController.sendRequestAsyncOrShowMessage(NetworkRequest.Create(Commands.Playback, true, (int) (percentage * 100)), _activity);
            } else {
                _playbackProgressSender.set(percentage);
            }
            return true;
        }
        return false;
    }

    @Override
    protected String getFragmentId() {
        return "MediaPlayerFragment";
    }
}
