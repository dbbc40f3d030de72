/*
 * Shows the remote player's current playlist in a drag-and-sort list and turns taps, drags,
 * swipe-removals and menu choices into requests to the server. onActivityCreated wires everything
 * up: the adapter, a multi-choice action mode for selecting rows, click, drop, remove and scroll
 * listeners, and registration as a change listener on the shared playlist. Single-row menus record
 * the tapped node in _clickedNode before menuItemClicked dispatches the chosen action, and
 * menuItemClicked then clears it. Playlist changes reach onSafePlaylistChange and are redrawn on
 * the UI thread. onDestroy detaches the listeners and unregisters from the shared playlist.
 */
package net.lanrarex.mmremotefree.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;

import net.lanrarex.mmremotefree.Log;
import net.lanrarex.mmremotefree.R;
import net.lanrarex.mmremotefree.activities.MediaMonkeyRemoteActivity;
import net.lanrarex.mmremotefree.activityparts.Abstract.LibraryNodeListBase;
import net.lanrarex.mmremotefree.bitmapcache.Utils;
import net.lanrarex.mmremotefree.communication.AServer;
import net.lanrarex.mmremotefree.communication.Commands;
import net.lanrarex.mmremotefree.communication.NetworkRequest;
import net.lanrarex.mmremotefree.communication.NetworkStatus;
import net.lanrarex.mmremotefree.gui.arrayadapters.LibraryNodeArrayAdapterBase;
import net.lanrarex.mmremotefree.gui.arrayadapters.PlaylistArrayAdapter;
import net.lanrarex.mmremotefree.listeners.ISafePlaylistListener;
import net.lanrarex.mmremotefree.mediamonkey.MmRemoteController;
import net.lanrarex.mmremotefree.models.LibraryNode;
import net.lanrarex.mmremotefree.models.PlaylistDetailsLoader;
import net.lanrarex.mmremotefree.models.Status;

/**
 * Acts as the click listener both for the refresh button and for each row's menu button, because
 * the adapter's onItemMoreClicked is set to this. It also receives change notifications from the
 * shared playlist.
 */
public class PlaylistFragment extends LibraryNodeListBase implements View.OnClickListener, ISafePlaylistListener {

    private final static String Label = "PlaylistFragment";
    /**
     * Node of the row whose menu button was last tapped. showNodeMenu sets it, the single-item
     * actions in menuItemClicked read it, and it is reset to null once an action finishes.
     */
    private LibraryNode _clickedNode;
    /**
     * Row view kept with _clickedNode so the rating popup can anchor to it.
     */
    private View _clickedView;

    DragSortListView lstNowPlaying;
    Button btnRefreshPlaylist;
    /**
     * Wall-clock milliseconds of the latest scroll callback; it holds -1 until the first scroll.
     */
    private long _lastScroll = -1;

    /**
     * Set in onAttach by a cast, so attaching this fragment to any other activity type throws
     * ClassCastException.
     */
    private MediaMonkeyRemoteActivity _activity;

    /**
     * Static switch that only gates the debug log line for drops.
     */
    public static boolean talkToMe = false;

    public PlaylistFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        _activity = (MediaMonkeyRemoteActivity)activity;
    }

    /**
     * Action mode currently shown for multi-select, or null. It is assigned only when null, so
     * startSelectionMode runs once per mode. endSelectionMode finishes it and clears it.
     */
    private ActionMode _selectionMode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_playlist, container, false);
        logCreateView();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are looked up here because getView() only returns the layout after onCreateView
        // has returned it.
        btnRefreshPlaylist = getView().findViewById(R.id.btnRefreshPlaylist);

        lstNowPlaying = getView().findViewById(R.id.lstNowPlaying);
        _adapter = new PlaylistArrayAdapter(_activity, lstNowPlaying);

        // Registers under the key "playlist"; onDestroy removes the same key, so the two strings
        // must match.
        MmRemoteController.safePlaylist().addListener("playlist", this);

        lstNowPlaying.setAdapter(_adapter);
        _adapter.onItemMoreClicked = this;
        btnRefreshPlaylist.setOnClickListener(this);

        lstNowPlaying.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        lstNowPlaying.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener(){

            // Running count of checked rows, reset when a new action mode is created. Checking
            // three rows and unchecking one gives a title of "2 selected".
            private int nr = 0;

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                Log.trackAction(Label + ", onItemCheckedStateChanged, " + position + ", " + checked);

                if(checked)
                    nr++;
                else
                    nr--;

                mode.setTitle(nr+" selected");
                // Redraws the rows so their checked state shows at once.
                _adapter.notifyDataSetChanged();
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {

                nr = 0;
                MenuInflater inflater = getActivity().getMenuInflater();
                inflater.inflate(R.menu.playlist_selection, menu);

                // Both onCreateActionMode and onPrepareActionMode may run for one mode; the null
                // check keeps startSelectionMode from running twice.
                if(_selectionMode == null) {
                    _selectionMode = mode;
                    startSelectionMode();
                }

                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                Log.trackAction(Label + ", onActionItemClicked, " + item.getTitle());

                menuItemClicked(item.getItemId());
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {


                if(_selectionMode == null){
                    _selectionMode = mode;
                    startSelectionMode();
                }

                // Returning false tells the framework the menu was not changed.
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

                // endSelectionMode returns at once when isInSelectionMode is false, so it does
                // nothing if a menu action already ended selection.
                endSelectionMode();
            }
        });

        lstNowPlaying.setOnItemClickListener((adapterView, clickedView, i, l) -> {
            Log.trackAction(Label + ", lstNowPlaying, onItemClick, " + i);
            try {
                // List position i is used directly as the playlist index. An out-of-range index
                // throws inside get and is caught below with a message.
                LibraryNode track = MmRemoteController.get().getSafePlaylistHandler().playlist.get(i);

                // While selecting, a tap toggles the row's check instead of playing it.
                if(_adapter.inSelectionMode){
                    lstNowPlaying.setItemChecked(i, !lstNowPlaying.isItemChecked(i));
                }else{
                    AServer com = MmRemoteController.getComOrShowMessage();
                    if(com == null) return;

                    // Two requests are sent: PlayLibraryNode with the node's type, ID and index,
                    // then Play. The local playing index is updated before any reply arrives, so
                    // the highlight moves immediately.
                    com.sendRequestAsync(NetworkRequest.Create(Commands.PlayLibraryNode, new String[]{track.getDataTypeString(), track.ID, Integer.toString(i)}), null);
                    com.sendRequestAsync(NetworkRequest.Create(Commands.Play, true, new String[]{}), _activity);
                    getStatus().setCurrentlyPlayingIndex(i);
                    _adapter.notifyDataSetChanged();
                }
            }catch(Exception e){
                _activity.showShortMessage("Something strange happened. Please try again.");
                Log.e(Label, "Failed to handle playlist click.", e);
            }
        });

        // `which` is the removed row's position. Status builds the removal request, and the
        // activity's refresh callback handles the reply.
        lstNowPlaying.setRemoveListener(which -> {
            Log.trackAction(Label + ", lstNowPlaying, remove, " + which);

            Status status = getStatus();
            if(status == null) return;

            try {
                MmRemoteController.sendRequestAsyncOrShowMessage(status.removeFromPlaylist(which), _activity.refreshResponse);
            }catch(Exception e){
                Log.e(Label, "Failed to remove track.", e);
                MmRemoteController.get().showLongMessage("Failed to remove track. Something wrong with your playlist?");
            }
        });

        // The loader is fetched once. Each scroll hands it the visible range, for example
        // positions 20 and 35, read from the list itself rather than from the callback arguments.
        final PlaylistDetailsLoader mLoader = MmRemoteController.safePlaylist().loader();

        lstNowPlaying.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                _lastScroll = System.currentTimeMillis();
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i2, int i3) {
                _lastScroll = System.currentTimeMillis();

                int mFirstVisibleItem = lstNowPlaying.getFirstVisiblePosition();
                int mLastVisibleItem = lstNowPlaying.getLastVisiblePosition();

                mLoader.onScroll(mFirstVisibleItem, mLastVisibleItem);
            }
        });

        lstNowPlaying.setDropListener((from, to) -> {
            Log.trackAction(Label + ", lstNowPlaying, drop, " + from + ", " + to);
            if(talkToMe) Log.d("MC", "Got drop: " + from + " => " + to);

            // Dropping a row back where it started sends nothing.
            if(from == to) return;

            Status status = getStatus();
            if(status != null && _activity != null)
                status.moveTrack(from, to, _activity);
        });

        // getListView and getAdapter return lstNowPlaying and _adapter, so both are assigned
        // before this call.
        initializeSelectionBase(_activity);
        scrollPlaylistToPlayingSong();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.trackAction(Label + ", onOptionsItemSelected, " + item.getTitle());

        menuItemClicked(item.getItemId());
        return true;
    }

    @Override
    public void playSingle(Commands command, LibraryNode track, boolean shuffled){
        try {
            // Maps the three single-track play commands to the matching controller calls. Any
            // other command throws and ends up as a long message. menuItemClicked always passes
            // shuffled as false.
            if(command == Commands.PlayLibraryNode){
                MmRemoteController.get().getController().playSingleTrackFromPlaylist(track, _activity.refreshResponse, shuffled);
            }else if(command == Commands.PlayLibraryNodeNext){
                MmRemoteController.get().getController().playSingleTrackFromPlaylistNext(track, _activity.refreshResponse, shuffled);
            }else if(command == Commands.PlayLibraryNodeLast){
                MmRemoteController.get().getController().playSingleTrackFromPlaylistLast(track, _activity.refreshResponse, shuffled);
            }else{
                throw new Exception("Invalid play command! Must be now, next or last.");
            }
        }catch(Exception e){
            Log.e(Label, "Failed to execute command.", e);
            MmRemoteController.get().showLongMessage("Failed to execute command: " +e.getMessage());
        }
    }

    /**
     * Asks the controller to remove this one node; failures are logged and shown as a long
     * message.
     */
    public void removeSingle(LibraryNode track){
        try {
            MmRemoteController.get().getController().removeSingleTrackFromPlaylist(track, _activity.refreshResponse);
        }catch(Exception e){
            Log.e(Label, "Failed to execute command.", e);
            MmRemoteController.get().showLongMessage("Failed to execute command: " +e.getMessage());
        }
    }
    
    /**
     * Asks the controller to duplicate this node in the playlist, with the same error handling as
     * removeSingle.
     */
    public void duplicateSingle(LibraryNode track){
        try {
            MmRemoteController.get().getController().duplicateSingleTrackFromPlaylist(track, _activity.refreshResponse);
        }catch(Exception e){
            Log.e(Label, "Failed to execute command.", e);
            MmRemoteController.get().showLongMessage("Failed to execute command: " +e.getMessage());
        }
    }

    /**
     * Select all and Select none keep selection mode open and return early. Every other recognised
     * id falls through to endSelectionMode and clears _clickedNode, even when the action threw. An
     * unrecognised id returns without ending selection.
     */
    public void menuItemClicked(int itemID){

        try{
            if(itemID == R.id.btnSelectAll){
                selectAll();
                _adapter.notifyDataSetChanged();
                _clickedNode = null;
                return;
            }
            if(itemID == R.id.btnSelectNone){
                selectNone();
                _adapter.notifyDataSetChanged();
                _clickedNode = null;
                return;
            }

            if(itemID == R.id.btnAddToPlaylist){
                MmRemoteController.controller().showAddToPlaylistPopup(getActivity(), _clickedNode);
            }else if(itemID == R.id.btnPlaySingleNow){
                playSingle(Commands.PlayLibraryNode, _clickedNode, false);
            }else if(itemID == R.id.btnPlaySingleNext){
                playSingle(Commands.PlayLibraryNodeNext, _clickedNode, false);
            }else if(itemID == R.id.btnPlaySingleLast){
                playSingle(Commands.PlayLibraryNodeLast, _clickedNode, false);
            }else if(itemID == R.id.btnDetails){
                MmRemoteController.controller().showTrackDetails(getActivity(), _clickedNode);
            }else if(itemID == R.id.btnDuplicate){
                duplicateSingle(_clickedNode);
            }else if(itemID == R.id.btnRemoveSingle){
                removeSingle(_clickedNode);
            }else if(itemID == R.id.btnRate) {
                showRatingPopup(_clickedNode, _clickedView);
            }else if(itemID == R.id.btnPlaySelectionNow){
                // The selection play items differ only in the command; the "Shuffled" ids pass
                // true.
                playSelected(Commands.PlayLibraryNodes, false);
            }else if(itemID == R.id.btnPlaySelectionNext){
                playSelected(Commands.PlayLibraryNodesNext, false);
            }else if(itemID == R.id.btnPlaySelectionLast){
                playSelected(Commands.PlayLibraryNodesLast, false);
            }else if(itemID == R.id.btnPlaySelectionShuffledNow){
                playSelected(Commands.PlayLibraryNodes, true);
            }else if(itemID == R.id.btnPlaySelectionShuffledNext){
                playSelected(Commands.PlayLibraryNodesNext, true);
            }else if(itemID == R.id.btnPlaySelectionShuffledLast){
                playSelected(Commands.PlayLibraryNodesLast, true);
            }else if(itemID == R.id.btnRemoveAll){
                clearPlaylist();
            }else if(itemID == R.id.btnRemoveSelected){
                clearSelected();
            }else if(itemID == R.id.btnKeepSelected){
                keepSelected();
            }else if(itemID == R.id.btnPlaylistSave){
                showSavePlaylistPrompt();
            }else if(itemID == R.id.btnShowLyrics){
                MmRemoteController.get().getController().showLyrics(getActivity(), _clickedNode);
            }else if(itemID == R.id.btnCreateShortcut){
                MmRemoteController.get().getController().createShortCutTo(getActivity(), _clickedNode);
            }else{
                return;
            }
        }catch(Exception e){
            Log.e(Label, "Failed to execute command.", e);
            MmRemoteController.get().showLongMessage("Failed to execute command: " +e.getMessage());
        }

        endSelectionMode();
        _clickedNode = null;
    }

    private void showSavePlaylistPrompt() {
        AlertDialog.Builder alert = new AlertDialog.Builder(_activity);
        alert.setTitle("Save playlist");
        alert.setMessage("Please enter a name for the new playlist:");

        final EditText input = new EditText(_activity);
        alert.setView(input);

        alert.setPositiveButton("Save", (dialog, whichButton) -> {
            String value = input.getText().toString().trim();
            // These two characters are stripped out, then the name is trimmed again. A name that
            // is empty after trimming and stripping is rejected below.
            value = value.replace("€", "");
            value = value.replace("µ", "").trim();

            Log.trackAction(Label + ", showSavePlaylistPrompt, " + value);

            // A name such as "  €  " is reduced to "" above and rejected here without sending
            // anything.
            if(value.equals("")){
                _activity.showLongMessage("Invalid playlist name.");
            }else{
                NetworkRequest r = NetworkRequest.Create(Commands.SavePlaylist, false, new String[]{value});
                // The reply callback is marshalled onto the UI thread before touching the
                // activity. Success needs both r1.Success() and a Success network status. On
                // failure the message comes from, in order of priority, the exception, missing
                // elevation, the server's message, or a generic text.
                MmRemoteController.sendRequestAsyncOrShowMessage(r, r1 -> _activity.runOnUiThread(() -> {
                    if(r1.Success() && r1.networkStatus == NetworkStatus.Success){
                        _activity.showShortMessage("Playlist saved.");
                    }else{
                        if(r1.Exception != null)
                            _activity.showLongMessage("Failed to save playlist: " + r1.Exception);
                        else if(r1.networkStatus == NetworkStatus.InvalidElevation)
                            _activity.showLongMessage("Missing permission. See 'Permissions' in the 'Remotes' tab in the server.");
                        else if(r1.Message != null)
                            _activity.showLongMessage("Failed to save playlist: " + r1.Message);
                        else
                            _activity.showLongMessage("Failed to save playlist.");
                    }
                }));
            }
        });

        alert.setNegativeButton("Cancel", (dialog, whichButton) ->
                Log.trackAction(Label + ", showSavePlaylistPrompt.cancel"));

        alert.show();
    }

    /**
     * Sends the indices of the unchecked rows for removal, so only the checked rows remain. With
     * five rows and rows 1 and 3 checked, it sends "0", "2" and "4". Checked states are read
     * before endSelectionMode runs.
     */
    public void keepSelected() {
        AServer com = MmRemoteController.getComOrShowMessage();
        if(com == null) return;

        ArrayList<String> nrs = new ArrayList<>();
        for(int i=0; i<MmRemoteController.get().getSafePlaylistHandler().playlist.size(); i++){
            if(!lstNowPlaying.isItemChecked(i))
                nrs.add(Integer.toString(i));
        }
        com.sendRequestAsync(NetworkRequest.Create(Commands.RemoveMultipleFromPlaylist, true, nrs), _activity);
        endSelectionMode();

        // The request is asynchronous, so the local copy is invalidated before the server has
        // answered.
        MmRemoteController.safePlaylist().invalidate();
    }

    /**
     * The inverse of keepSelected: it sends only the checked indices, for example "1" and "3" in
     * the same five-row case.
     */
    public void clearSelected() {
        AServer com = MmRemoteController.getComOrShowMessage();
        if(com == null) return;

        ArrayList<String> nrs = new ArrayList<>();
        for(int i=0; i<MmRemoteController.get().getSafePlaylistHandler().playlist.size(); i++){
            if(lstNowPlaying.isItemChecked(i))
                nrs.add(Integer.toString(i));
        }
        com.sendRequestAsync(NetworkRequest.Create(Commands.RemoveMultipleFromPlaylist, true, nrs), _activity);

        endSelectionMode();

        MmRemoteController.safePlaylist().invalidate();
    }

    public void clearPlaylist() {
        // When sending fails the method returns before invalidating, so the cached status and
        // playlist are kept.
        if(!MmRemoteController.sendRequestAsyncOrShowMessage(NetworkRequest.Create(Commands.ClearPlaylist, true, new String[]{}), _activity)) return;

        MmRemoteController.status().invalidatePlaylist();
        MmRemoteController.safePlaylist().invalidate();
    }

    @Override
    protected ListView getListView() {
        return lstNowPlaying;
    }

    @Override
    protected LibraryNodeArrayAdapterBase getAdapter() {
        return _adapter;
    }

    /**
     * Dragging is turned off while selecting, so a long press or drag on a row cannot start a
     * reorder in the middle of a selection.
     */
    @Override
    protected void startSelectionMode() {
        super.startSelectionMode();
        lstNowPlaying.setDragEnabled(false);
    }

    @Override
    public void endSelectionMode() {
        // The early return makes repeated calls do nothing. Dragging, the action mode and the
        // redraw are only touched when selection was active.
        if(!isInSelectionMode()) return;
        super.endSelectionMode();
        lstNowPlaying.setDragEnabled(true);

        if(_selectionMode != null)
            _selectionMode.finish();
        _selectionMode = null;
        _adapter.notifyDataSetChanged();
    }

    @Override
    protected ArrayList<LibraryNode> getList() {
        return MmRemoteController.safePlaylist().playlist;
    }

    protected Status getStatus(){
        return MmRemoteController.status();
    }

    /**
     * Does nothing until the list exists and a status is available; otherwise it centres the
     * playing index.
     */
    public void scrollPlaylistToPlayingSong(){
        Status status = getStatus();
        if(lstNowPlaying != null && status != null)
            centerItemAt(status.getCurrentlyPlayingIndex());
    }

    public void centerItemAt(int position){
        // Scrolling is skipped entirely unless Utils.hasLollipop() is true.
        if(!Utils.hasLollipop()) return;

        // Offsetting the item from the top by half the list height puts it mid-list. An 800 px
        // list gives an offset of 400.
        int targetHeight = lstNowPlaying.getHeight()/2;

        // List not laid out yet: estimate from the display height instead.
        if(targetHeight < 1){
            WindowManager wm = (WindowManager) _activity.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();

            // A 1920 px display gives (1920 - 150) / 2 = 885.
            targetHeight = (display.getHeight()-150)/2;
        }

        lstNowPlaying.setSelectionFromTop(position, targetHeight);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Ending selection on pause stops an action mode from outliving the visible fragment.
        endSelectionMode();
    }

    @Override
    public void onDestroy() {

        // Listeners are detached before the views are dropped.
        btnRefreshPlaylist.setOnClickListener(null);
        lstNowPlaying.setOnScrollListener(null);
        lstNowPlaying.setOnItemClickListener(null);
        lstNowPlaying.setDropListener(null);
        lstNowPlaying.setRemoveListener(null);

        // The shared playlist is only touched while the controller still exists.
        if(!MmRemoteController.isDestroyed()) {
            MmRemoteController.safePlaylist().removeListener("playlist");
        }

        btnRefreshPlaylist.setOnClickListener(null);
        btnRefreshPlaylist = null;

        lstNowPlaying = null;

        _adapter = null;

        btnRefreshPlaylist = null;

        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        Log.trackAction(Label + ", onClick, " + view.getId());

        int id = view.getId();

        // Every row's menu button shares the id btnNodeMenu; the refresh button forces a full data
        // reload.
        if(id == R.id.btnNodeMenu)
            showNodeMenu(view);
        else if(id == R.id.btnRefreshPlaylist)
            MmRemoteController.get().getDataClient().forceReload(true);
    }

    private void showNodeMenu(View v){
        // The row's node is read from the button's tag. Without a tag there is no node to act on,
        // so only a message is shown.
        if(v.getTag() == null) {
            MmRemoteController.get().showLongMessage("Something weird happened.");
            return;
        }

        _clickedNode = (LibraryNode)v.getTag();
        _clickedView = v;

        PopupMenu popup = new PopupMenu(getActivity(), v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.librarynodelist_single_click, popup.getMenu());

        // menuItemClicked has no branch for these three ids, so they are hidden rather than left
        // as items that do nothing.
        popup.getMenu().findItem(R.id.btnPlayShuffledNow).setVisible(false);
        popup.getMenu().findItem(R.id.btnPlayShuffledNext).setVisible(false);
        popup.getMenu().findItem(R.id.btnPlayShuffledLast).setVisible(false);

        popup.setOnMenuItemClickListener(item -> {
            menuItemClicked(item.getItemId());
            return true;
        });
        popup.show();
    }

    @Override
    public void onSafePlaylistChange() {
        // The notification may arrive off the UI thread. _adapter is null after onDestroy, hence
        // the check.
        _activity.runOnUiThread(() -> {
            if(_adapter != null) _adapter.notifyDataSetChanged();
        });
    }

    @Override
    protected String getFragmentId() {
        return Label;
    }
}
