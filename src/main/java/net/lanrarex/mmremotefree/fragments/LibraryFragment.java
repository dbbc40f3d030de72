/*
 * Shows the remote media library as a list the user can browse, and turns taps and menu picks into
 * play, queue and navigation requests. The library object comes from MmRemoteController and is
 * shared. The fragment registers as its listener, and the library's callbacks drive the screen:
 * onStartedWorking shows progress, onDirectoryChanged re-lists through listDir, and
 * onFinishedWorking hides progress. Row taps, taps on the path text, the row popup, the options
 * menu and the multi-choice action mode all go to clicked or menuItemClicked, which navigate the
 * library or send NetworkRequests. onAttach runs before the views exist, onActivityCreated binds
 * them and registers the listener, and onDestroy nulls the list view, which the later null checks
 * treat as disposed.
 */
package net.lanrarex.mmremotefree.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

import net.lanrarex.mmremotefree.Log;
import net.lanrarex.mmremotefree.R;
import net.lanrarex.mmremotefree.activities.MediaMonkeyRemoteActivity;
import net.lanrarex.mmremotefree.activityparts.Abstract.LibraryNodeListBase;
import net.lanrarex.mmremotefree.communication.Commands;
import net.lanrarex.mmremotefree.communication.NetworkRequest;
import net.lanrarex.mmremotefree.communication.NetworkResponse;
import net.lanrarex.mmremotefree.gui.arrayadapters.LibraryNodeArrayAdapter;
import net.lanrarex.mmremotefree.gui.arrayadapters.LibraryNodeArrayAdapterBase;
import net.lanrarex.mmremotefree.listeners.ILibraryListener;
import net.lanrarex.mmremotefree.listeners.INetworkCommandListener;
import net.lanrarex.mmremotefree.mediamonkey.MmRemoteController;
import net.lanrarex.mmremotefree.models.Library;
import net.lanrarex.mmremotefree.models.LibraryNode;
import net.lanrarex.mmremotefree.models.SearchQuery;

import org.json.JSONException;
import org.json.JSONObject;

public class LibraryFragment extends LibraryNodeListBase implements INetworkCommandListener, ILibraryListener, View.OnClickListener
{
    /**
     * Static, so it switches debug logging on or off for every instance at once.
     */
    public static boolean talkToMe = false;
    private static final String Label = "Library";

    /**
     * Pending query that doSearch stores; onAttach runs it once and then clears it.
     */
    private SearchQuery _search;

    /**
     * Node and view whose per-row menu button was tapped last; the single-node actions in
     * menuItemClicked act on these, and they stay set after the popup closes.
     */
    private LibraryNode _clickedNode;
    private View _clickedView;

    /**
     * Node shown by the last listDir that built an adapter; listDir compares against it to tell a
     * re-list of the same node from a move to another node.
     */
    private LibraryNode _previousCurrent;

    ListView lstLibrary;
    LinearLayout pnlEmpty;
    ProgressBar prgLoading;
    LinearLayout pnlLibraryInfo;
    TextView txtLibraryPath;

    MediaMonkeyRemoteActivity _activity;

    /**
     * Non-null once prepare has run for the current action mode; endSelectionMode clears it so the
     * next mode prepares its menu again.
     */
    private ActionMode _selectionMode;

    /**
     * Taken when the fragment is constructed, so each fragment instance works on the same library
     * object as the rest of the app.
     */
    Library lib = MmRemoteController.library();

    /**
     * Only stores the query; the search runs in the next onAttach, so this has an effect only when
     * called before the fragment is attached.
     */
    public void doSearch(SearchQuery query)
    {
        _search = query;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_library, container, false);
        logCreateView();

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Views are looked up here, not in onCreateView, because getView() returns the inflated
        // root only after onCreateView has returned.
        lstLibrary = getView().findViewById(R.id.lstLibrary);
        pnlEmpty = getView().findViewById(R.id.pnlEmptyLibrary);

        prgLoading = getView().findViewById(R.id.prgLoadingLibrary);
        pnlLibraryInfo = getView().findViewById(R.id.pnlLibraryInfo);
        txtLibraryPath = getView().findViewById(R.id.txtLibraryPath);

        setHasOptionsMenu(true);

        // Maps the lift of a touch to a character offset in the path text, which pathClicked turns
        // into a move up the tree; returning true consumes every touch event on the text.
        txtLibraryPath.setOnTouchListener((view, motionEvent) -> {
            int action = motionEvent.getActionMasked();
            if(action == MotionEvent.ACTION_UP) {
                pathClicked(txtLibraryPath.getOffsetForPosition(motionEvent.getX(),motionEvent.getY()));
            }
            return true;
        });

        lstLibrary.setOnItemClickListener((adapterView, view, i, l) -> {
            Log.trackAction("LibraryFragment, lstLibrary, onItemClick");
            clicked(i);
        });

        getView().findViewById(R.id.btnRefreshLibrary).setOnClickListener(this);

        lstLibrary.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        lstLibrary.setMultiChoiceModeListener(selectionCallback);

        lstLibrary.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            // Reports the visible row range to the current node on every scroll; end is -1 while
            // no rows are laid out, and that case is skipped.
            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                int start = lstLibrary.getFirstVisiblePosition();
                int end = lstLibrary.getLastVisiblePosition();
                if(end == -1)
                    return;

                lib.getCurrent().onScroll(start, end);
            }
        });

        // Only reload the library if it has no root yet
        if(lib.getRoot() == null)
            lib.reload();

        lib.addListener("libFragment", this);

        // Relies on _activity, which onAttach sets before this callback runs.
        initializeSelectionBase(_activity);
    }

    private final AbsListView.MultiChoiceModeListener selectionCallback = new AbsListView.MultiChoiceModeListener() {

        // Running count of checked rows, shown in the action mode title and reset each time a mode
        // is created.
        private int nr = 0;

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {

            Log.trackAction("LibraryFragment, onItemCheckedStateChanged, " + position + ", " + checked);

            //If the library has been disposed, we get a null pointer if these are not cancelled.
            if(lib == null || lib.getCurrent() == null || lib.getCurrent().Contents.size() == 0) {
                MmRemoteController.get().showLongMessage("Something weird happened. If this happens a lot, please let Mika know.");
                return;
            }

            // The count comes from check and uncheck events, not from a recount of the list, so it
            // depends on the list reporting every change.
            if(checked) nr++;
            else nr--;

            mode.setTitle(nr + " selected");

            _adapter.notifyDataSetChanged();

            LibraryNode clickedNode = lib.getElementAt(position);

            // Selection is ended at once in the root list or when a non-playable node is checked,
            // so multi-select only lasts among playable rows below the root.
            if(lib.isInRoot() || (clickedNode != null && !clickedNode.isPlayable()))
                endSelectionMode();
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            Log.trackAction("LibraryFragment, onCreateActionMode");

            nr = 0;
            getActivity().getMenuInflater().inflate(R.menu.library_selection, menu);

            // Both onCreateActionMode and onPrepareActionMode can reach this, and the null check
            // keeps prepare to once per mode.
            if(_selectionMode == null)
                prepare(mode, menu);

            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            Log.trackAction("LibraryFragment, onActionItemClicked, " + item.getItemId());
            menuItemClicked(item.getItemId());
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

            if(_selectionMode == null)
                prepare(mode, menu);

            return false;
        }

        // Records the mode, adjusts the menu for the current node and enters selection mode in the
        // base class.
        private void prepare(ActionMode mode, Menu menu) {
            _selectionMode = mode;

            boolean isFileNode = false;

            if(lib.getCurrent() != null && (lib.getCurrent().DataType == LibraryNode.DataTypes.ComputerFile || lib.getCurrent().DataType == LibraryNode.DataTypes.ComputerFolder))
                isFileNode = true;

            // Same visibility rules as the node menu in onClick: hide
            // items that do not apply to the current node
            MenuItem menuItem = menu.findItem(R.id.PlaySelectionContainer);
            if(menuItem != null) {
                SubMenu playSelectionMenu = menuItem.getSubMenu();
                if(playSelectionMenu != null) {
                    MenuItem item;
                    item = playSelectionMenu.findItem(R.id.btnPlaySelectionNext);
                    if(item != null)
                        item.setVisible(!isFileNode);
                }
            }

            // The select container is shown when the current node's ID is not "-1", or when the
            // current node is a Search node whatever its ID.
            boolean isSelectable = lib.getCurrent() != null && (!lib.getCurrent().ID.equals("-1") || lib.getCurrent().DataType == LibraryNode.DataTypes.Search);
            menuItem = menu.findItem(R.id.btnSelectContainer);
            if(menuItem != null)
                menuItem.setVisible(isSelectable);

            startSelectionMode();
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            endSelectionMode();
        }
    };

    /**
     * Ends any selection on pause so the action mode does not stay open while the fragment is off
     * screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        endSelectionMode();
    }

    /**
     * Single dispatcher for the options menu, the action mode and the row popup. Single-node
     * actions use _clickedNode and _clickedView, and selection actions go to playSelected in the
     * base class. Any exception from a branch is logged and shown as a long message, not thrown.
     */
    private void menuItemClicked(int itemId)
    {
        try
        {
            if(itemId == R.id.btnSelectAll)
            {
                selectAll();
                _adapter.notifyDataSetChanged();
            }
            else if(itemId == R.id.btnSelectNone)
            {
                selectNone();
                _adapter.notifyDataSetChanged();
            }
            else if(itemId == R.id.btnAddToPlaylist)
                MmRemoteController.controller().showAddToPlaylistPopup(getActivity(), _clickedNode);
            else if(itemId == R.id.btnPlaySingleNow)
                playSingle(Commands.PlayLibraryNode, _clickedNode, false);
            else if(itemId == R.id.btnPlaySingleNext)
                playSingle(Commands.PlayLibraryNodeNext, _clickedNode, false);
            else if(itemId == R.id.btnPlaySingleLast)
                playSingle(Commands.PlayLibraryNodeLast, _clickedNode, false);
            else if(itemId == R.id.btnPlayShuffledNow)
                playSingle(Commands.PlayLibraryNode, _clickedNode, true);
            else if(itemId == R.id.btnPlayShuffledNext)
                playSingle(Commands.PlayLibraryNodeNext, _clickedNode, true);
            else if(itemId == R.id.btnPlayShuffledLast)
                playSingle(Commands.PlayLibraryNodeLast, _clickedNode, true);
            else if(itemId == R.id.btnDetails)
                MmRemoteController.controller().showTrackDetails(getActivity(), _clickedNode);
            else if(itemId == R.id.btnRate)
                showRatingPopup(_clickedNode, _clickedView);
            else if(itemId == R.id.mnuBack)
                lib.navigateUp();
            else if(itemId == R.id.mnuRoot)
                lib.navigateToRoot();
            else if(itemId == R.id.btnPlaySelectionNow)
                playSelected(Commands.PlayLibraryNodes, false);
            else if(itemId == R.id.btnPlaySelectionNext)
                playSelected(Commands.PlayLibraryNodesNext, false);
            else if(itemId == R.id.btnPlaySelectionLast)
                playSelected(Commands.PlayLibraryNodesLast, false);
            else if(itemId == R.id.btnPlaySelectionShuffledNow)
                playSelected(Commands.PlayLibraryNodes, true);
            else if(itemId == R.id.btnPlaySelectionShuffledNext)
                playSelected(Commands.PlayLibraryNodesNext, true);
            else if(itemId == R.id.btnPlaySelectionShuffledLast)
                playSelected(Commands.PlayLibraryNodesLast, true);
            else if(itemId == R.id.btnShowLyrics)
            {
                // Lyrics are shown only for nodes that report having them; for others a message is
                // shown instead.
                if(_clickedNode.hasLyrics())
                    MmRemoteController.get().getController().showLyrics(getActivity(), _clickedNode);
                else
                    MmRemoteController.get().showShortMessage("Can only show lyrics for single tracks.");
            }
            else if(itemId == R.id.btnCreateShortcut)
                MmRemoteController.get().getController().createShortCutTo(getActivity(), _clickedNode);
        }
        catch (Exception ex)
        {
            Log.e(Label, "Failed to execute command.", ex);
            MmRemoteController.get().showLongMessage("Failed to execute command: " + ex.getMessage());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Log.trackAction("LibraryFragment, onOptionsItemSelected, " + item.getTitle());
        menuItemClicked(item.getItemId());

        // Handles the item first and then returns the superclass result, so the click is not
        // reported as consumed here.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stores the host activity, then either applies a pending search or retries a failed load. A
     * pending search returns early, so in that case the error retry does not run.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        _activity = (MediaMonkeyRemoteActivity) activity;

        // Apply a pending search, if any
        if(_search != null)
        {
            try
            {
                // JSON and illegal-state failures get separate messages; in both cases the query
                // is still cleared below, so it is not run again.
                lib.search(_search);
            }
            catch (JSONException ex)
            {
                Log.e(Label, "Failed to perform search.", ex);
                MmRemoteController.get().showLongMessage("Failed to perform search: " + ex.getMessage());
            }
            catch(IllegalStateException ex)
            {
                Log.e(Label, "Failed to perform search.", ex);
                MmRemoteController.get().showLongMessage("Failed to perform search. Please try again, and let Mika know if this happens a lot.");
            }

            _search = null;
            return;
        }

        // If a previous load failed with an error, try again when the
        // fragment is attached to the activity.
        if(lib.hasError())
            retryError();
    }

    /**
     * A null view here means the views are not bound yet or onDestroy has run, so nothing is
     * shown.
     */
    public void showProgress()
    {
        if(prgLoading == null || lstLibrary == null)
        {
            if(talkToMe)
                Log.d(Label, "Cancelled because disposed.");
            return;
        }

        if(talkToMe)
            Log.d(Label, "Showing progress bar.");

        // This method may be called from a background thread, so it needs to run on the UI thread
        _activity.runOnUiThread(() -> {
            prgLoading.setVisibility(View.VISIBLE);
            lstLibrary.setVisibility(View.GONE);
            pnlEmpty.setVisibility(View.GONE);
        });
    }

    /**
     * Unlike showProgress, this changes the views directly on the calling thread and also
     * refreshes the path and options menu.
     */
    public void hideProgress()
    {
        if(prgLoading == null || lstLibrary == null)
        {
            if(talkToMe)
                Log.d(Label, "Cancelled because disposed.");
            return;
        }

        if(talkToMe)
            Log.d(Label, "Hiding progress bar.");

        prgLoading.setVisibility(View.GONE);
        lstLibrary.setVisibility(View.VISIBLE);
        refreshMenu();
        pnlEmpty.setVisibility(View.GONE);
    }

    private void clicked(int i) {
        if(talkToMe)
            Log.d(Label, "Clicked a library node. " + lib.isInRoot() + ", " + i);

        clicked(getNode(i));
    }

    /**
     * Pixel top of the first visible row, zero or negative when that row is partly scrolled off.
     * Together with getFirstVisiblePosition it is what setSelectionFromTop takes to restore the
     * position.
     */
    public int getScrollY() {
        if(lstLibrary == null)
        {
            if(talkToMe) Log.d(Label, "Cancelled because disposed.");
            return 0;
        }
        View c = lstLibrary.getChildAt(0);
        return c == null ? 0 : c.getTop();
    }

    /**
     * Saves the current node's scroll before acting, so coming back to this list puts the same
     * rows in view.
     */
    private void clicked(LibraryNode node)
    {
        if(node == null)
        {
            if(talkToMe)
                Log.d(Label, "The clicked node was NULL!");
            return;
        }

        lib.saveScroll(lstLibrary.getFirstVisiblePosition(), getScrollY());

        if(talkToMe)
            Log.d(Label, "Saved scroll position: " + lib.getCurrent().ScrollPosition + ", " + lib.getCurrent().ScrollY);

        if(talkToMe)
            Log.d(Label, "Clicked " + node.DataType + ", " + node.ID + ", " + node.Title);

        // Container types navigate into the node. An empty Search opens the search screen, the
        // "newSearch" Information row does the same, and Error rows retry. Tracks and files either
        // toggle a check or run the click action chosen in settings.
        switch(node.DataType)
        {
            case Folder:
            case Genre:
            case Artist:
            case AlbumArtist:
            case GenreArtist:
            case Album:
            case ArtistAlbum:
            case GenreArtistAlbum:
            case Year:
            case Rating:
            case AllTracks:
            case Playlist:
            case Collection:
            case Tempo:
            case ComputerFolder:
            case Quality:
            case Occasion:
            case Mood:
            case Classification:
                lib.navigateTo(node);
                break;

            case Search:
                if(node.isEmptySearch())
                    _activity.openSearch();
                else
                    lib.navigateTo(node);
                break;

            case Information:
                if(node.ID.equals("newSearch"))
                    _activity.openSearch();
                break;

            case Error:
                retryError();
                break;

            case Song:
            case ComputerFile:
                // The node's index in the current contents, used as the ListView position because
                // the adapter is built over that same Contents list.
                int itemPos = lib.getCurrent().getIndexOf(node);

                if(_adapter.inSelectionMode)
                {
                    lstLibrary.setItemChecked(itemPos, !lstLibrary.isItemChecked(itemPos));
                    break;
                }

                switch (MmRemoteController.settings().getLibraryClickAction())
                {
                    case PlayNow:
                        playSingle(Commands.PlayLibraryNode, node, false);
                        break;
                    case PlayNext:
                        playSingle(Commands.PlayLibraryNodeNext, node, false);
                        break;
                    case PlayLast:
                        playSingle(Commands.PlayLibraryNodeLast, node, false);
                        break;
                    case PlayFolderStartThis:
                        addParentPlayThis(lib.getCurrent(), node);
                        break;
                    case Select:
                        // Starts the action mode first, then checks the row, so
                        // onItemCheckedStateChanged counts it and the title reads "1 selected".
                        lstLibrary.startActionMode(selectionCallback);
                        lstLibrary.setItemChecked(itemPos, true);
                        break;
                    case ShowDetails:
                        MmRemoteController.controller().showTrackDetails(getActivity(), node);
                        break;
                }
                break;
        }

        // Runs after every branch, so the path text and the options menu match the node after
        // navigation.
        refreshMenu();
    }

    /**
     * Sends the parent node and the start node together in one request; the response goes to the
     * activity's refreshResponse handler.
     */
    private void addParentPlayThis(LibraryNode parent, LibraryNode startWith) {

        try
        {
            NetworkRequest req = NetworkRequest.Create(Commands.AddParentStartPlayingThis, true);
            req.setJsonArgs(new JSONObject()
                    .put("parent", parent.getJson())
                    .put("start", startWith.getJson()));
            MmRemoteController.sendRequestAsyncOrShowMessage(req,  _activity.refreshResponse);
        }
        catch (JSONException ex)
        {
            FirebaseCrashlytics.getInstance().recordException(ex);
            MmRemoteController.get().showLongMessage("Failed to play this selection: " + ex.getMessage());
        }
    }

    /**
     * A failure in the root reloads the whole library; anywhere else only the current node is
     * reloaded.
     */
    private void retryError()
    {
        if(lib.isInRoot()) lib.reload();
        else lib.reloadCurrent();
    }

    /**
     * Returns null for a position the library does not accept, which clicked(LibraryNode) ignores.
     */
    private LibraryNode getNode(int i)
    {
        if(!lib.isValidPosition(i))
            return null;
        return lib.getCurrent().Contents.get(i);
    }

    public void reload()
    {
        if(talkToMe)
            Log.d(Label, "Reloading library.");

        lib.reload();
    }

    /**
     * Builds the list for the current node, or starts loading it when it is not loaded yet. All
     * exceptions are logged and swallowed.
     */
    private void listDir()
    {
        try
        {
            if(lstLibrary == null)
            {
                if(talkToMe) Log.d(Label, "Cancelled because disposed.");
                return;
            }

            if(talkToMe) Log.d(Label, "Initiating listing of contents.");

            // Progress is shown first; a node that starts loading leaves it showing until the
            // library's callbacks hide it.
            showProgress();
            if(lib.getCurrent() == null)
                lib.navigateToRoot();

            if(lib.getCurrent() == null)//After trying to navigate to the root the library may still be null - then we should reload the library.
            {
                MmRemoteController.get().showShortMessage("Whoa, something strange happened. Reloading!");
                reload();
                return;
            }
            // An unloaded node triggers a load. The list is filled later, when the library reports
            // back through its listener callbacks. A failed load's error row is listed instead, so
            // a tap on it retries, rather than the load being repeated at once without end.
            final boolean failed = !lib.getCurrent().Contents.isEmpty() && lib.getCurrent().Contents.get(0).DataType == LibraryNode.DataTypes.Error;
            if(!lib.getCurrent().ContentsLoaded() && !failed)
                lib.loadCurrent();
            else
            {
                if(!lib.getCurrent().ContentsLoaded() && !failed)
                {
                    MmRemoteController.get().showShortMessage("Whoa, something strange happened. Reloading!");
                    reload();
                    return;
                }

                // Re-listing the same node, for example after a refresh, keeps the user's current
                // position. A move to a new node keeps the position saved for it earlier, since
                // clicked saved it before navigating away.
                if(_previousCurrent == lib.getCurrent())
                    lib.saveScroll(lstLibrary.getFirstVisiblePosition(), getScrollY());
                _previousCurrent = lib.getCurrent();

                // A new adapter is built over the node's live Contents list on every listing;
                // onItemMoreClicked routes each row's menu button to onClick.
                _adapter = new LibraryNodeArrayAdapter(_activity, lstLibrary, lib.getCurrent().Contents, lib.getCurrent());
                _adapter.onItemMoreClicked = this;
                lstLibrary.setAdapter(_adapter);

                if(talkToMe)
                    Log.d(Label, "Setting scroll position: " + lib.getCurrent().ScrollPosition + ", " + lib.getCurrent().ScrollY);

                lstLibrary.setSelectionFromTop(lib.getCurrent().ScrollPosition, lib.getCurrent().ScrollY);

                refreshMenu();
                hideProgress();
            }

            if(talkToMe) Log.d(Label, "Listed contents (" + lib.getCurrent().Title + ", " + (lib.getCurrent().ContentsLoaded() ? lib.getCurrent().Contents.size() : "null") + ").");
        }
        catch (Exception ex)
        {
            Log.e(Label, "Failed to list directory contents: ", ex);
        }
    }

    /**
     * Shows the path panel, adds the placeholder row below, and asks the activity to rebuild the
     * options menu.
     */
    protected void refreshMenu()
    {
        final LibraryNode current = lib.getCurrent();

        setPathAndInfo();

        // When the current node has no contents at all, a "No matches." navigation node with ID
        // "-1" is added to its Contents, once.
        if(current != null && current.Contents.isEmpty())
            current.Contents.add(LibraryNode.createNavigationNode("No matches.", "-1"));

        getActivity().invalidateOptionsMenu();
    }

    /**
     * Finds which path part holds the tapped character and navigates up to it. For "Artists > Abba
     * > Gold", offset 11 lies in "Abba": 7 < 11 gives pos 7, i 8 and index 1, then 4 < 1 fails, so
     * backCount = 2 - 1 = 1. Tapping "Gold" gives backCount 0, which does nothing.
     */
    private void pathClicked(int i)
    {
        try
        {
            final String path = txtLibraryPath.getText().toString();
            if(i < 0 || i >= path.length())
                return;

            final String[] parts = path.split(" > ");
            String accumulated = parts[0];

            int pos = 0;
            int index = 0;
            // Find the path part under the clicked offset, skipping the " > " separators
            while(accumulated.length() < i - pos)
            {
                pos += accumulated.length();
                // Drops the three characters of the " > " separator that came before the next
                // part.
                i -= 3;

                if(parts.length <= ++index)
                    return;
                accumulated = parts[index];
            }

            final int backCount = (parts.length - 1) - index;
            if(backCount > 0)
                lib.navigateUp(backCount);
        }
        catch (Exception ex)
        {
            MmRemoteController.get().showLongMessage("Oops, please try again.");
            Log.e(Label, "Failed to navigate to path.", ex);
        }
    }

    /**
     * In the root the path is empty, which hides the info panel.
     */
    private void setPathAndInfo() {
        final LibraryNode node = lib == null ? null : lib.getCurrent();

        txtLibraryPath.setText(node != null && !lib.isInRoot() ? node.getPath() : "");

        refreshInfoPanel();
    }

    private void refreshInfoPanel()
    {
        pnlLibraryInfo.setVisibility(txtLibraryPath.getText().length() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Forces the activity to reload before it handles the response itself; responses that arrive
     * while detached are dropped.
     */
    @Override
    public void onRequestCompleted(NetworkResponse response)
    {
        if(_activity == null) return;

        _activity.forceReload(true);
        _activity.onRequestCompleted(response);
    }

    /**
     * Does nothing unless the base class is in selection mode. Otherwise it leaves selection mode,
     * closes any open action mode and redraws the rows without checks.
     */
    @Override
    public void endSelectionMode()
    {
        if(!isInSelectionMode())
            return;

        super.endSelectionMode();
        if(_selectionMode != null)
            _selectionMode.finish();

        _selectionMode = null;
        _adapter.notifyDataSetChanged();
    }

    /**
     * Saves the scroll, detaches the click listener and nulls lstLibrary, which the null checks
     * elsewhere read as disposed. It then unregisters under the same key used in
     * onActivityCreated.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if(lstLibrary != null)
        {
            if(lib != null)
                lib.saveScroll(lstLibrary.getFirstVisiblePosition(), getScrollY());
            lstLibrary.setOnItemClickListener(null);
        }
        lstLibrary = null;

        lib.removeListener("libFragment");
    }

    /**
     * Clears any selection before listing, because checked positions refer to the previous node's
     * rows.
     */
    @Override
    public void onDirectoryChanged() {
        endSelectionMode();
        refreshMenu();
        listDir();
    }

    @Override
    public void onStartedWorking() {
        showProgress();
    }

    @Override
    public void onFinishedWorking()
    {
        hideProgress();

        // Warns the user when the loaded node shows only tracks that match a genre or artist
        // filter.
        if(lib.getCurrent() != null && lib.getCurrent().isFiltered())
            MmRemoteController.get().showLongMessage("Only showing tracks that match selected genre and/or artist.");
    }

    @Override
    public void onRefreshRequested() {
        if(_adapter != null)
            _adapter.notifyDataSetChanged();
    }

    /**
     * Only the position is used; the row is placed at the top of the list with no offset.
     */
    @Override
    public void onScrollRequested(LibraryNode node, int position) {
        lstLibrary.setSelectionFromTop(position, 0);
    }

    /**
     * Sends the node's data type string and ID with the command. If setting the shuffle flag
     * throws, the trace is printed and the request is sent without it.
     */
    @Override
    public void playSingle(Commands command, LibraryNode node, boolean shuffled) {
        NetworkRequest request = NetworkRequest.Create(command, true, node.getDataTypeString(), node.ID);
        if(shuffled) try { request.setData("shuffle", true); } catch (JSONException e) { e.printStackTrace(); }
        MmRemoteController.sendRequestAsyncOrShowMessage(request, _activity.refreshResponse);
    }

    /**
     * Handles the refresh button and each row's menu button, whose tag carries that row's node.
     * The popup's picks go to menuItemClicked.
     */
    @Override
    public void onClick(View v) {

        Log.trackAction("LibraryFragment, onClick, " + v.getId());

        if(v.getId() == R.id.btnRefreshLibrary)
        {
            reload();
            return;
        }

        if(v.getId() == R.id.btnNodeMenu)
        {
            if(v.getTag() == null)
            {
                _activity.showLongMessage("Something weird happened.");
                return;
            }

            _clickedNode = (LibraryNode)v.getTag();
            _clickedView = v;
            PopupMenu mnu = new PopupMenu(getActivity(), v);
            mnu.getMenuInflater().inflate(R.menu.librarynodelist_single_click, mnu.getMenu());

            // Remove and duplicate are always hidden here. Play-next is hidden for files and
            // folders, details and rating show only for songs, and lyrics only for nodes that
            // report having them.
            mnu.getMenu().findItem(R.id.btnRemoveSingle).setVisible(false);
            mnu.getMenu().findItem(R.id.btnDuplicate).setVisible(false);
            mnu.getMenu().findItem(R.id.btnPlaySingleNext).setVisible(_clickedNode.DataType != LibraryNode.DataTypes.ComputerFile && _clickedNode.DataType != LibraryNode.DataTypes.ComputerFolder);
            mnu.getMenu().findItem(R.id.btnAddToPlaylist).setVisible(_clickedNode.canBeAddedToPlaylist());
            mnu.getMenu().findItem(R.id.btnDetails).setVisible(_clickedNode.DataType == LibraryNode.DataTypes.Song);
            mnu.getMenu().findItem(R.id.btnRate).setVisible(_clickedNode.DataType == LibraryNode.DataTypes.Song);
            mnu.getMenu().findItem(R.id.btnShowLyrics).setVisible(_clickedNode.hasLyrics());

            mnu.setOnMenuItemClickListener(item -> {
                menuItemClicked(item.getItemId());
                return true;
            });
            mnu.show();
        }
    }

    /**
     * Returns false in the root, or on any exception, so the activity handles back itself;
     * otherwise it moves up one level and reports back as handled.
     */
    public boolean backButtonPressed() {
        try
        {
            if(lib.isInRoot())
                return false;

            lib.navigateUp();
        }
        catch (Exception ex) { return false; }

        return true;
    }

    public void setContentFilter(char c) {
        lib.setContentFilter(c);
    }

    /**
     * The letter filter is offered only below the root, on non-search nodes with more than 20
     * entries: 21 rows show it, 20 do not.
     */
    public boolean showLetterFilter() {
        if(lib == null || lib.isInRoot())
            return false;

        LibraryNode node = lib.getCurrent();
        if(node == null || node.DataType == LibraryNode.DataTypes.Search || node.Contents.size() <= 20) return false;

        return true;
    }

    @Override
    protected ListView getListView() {
        return lstLibrary;
    }

    @Override
    protected LibraryNodeArrayAdapterBase getAdapter() {
        return _adapter;
    }

    /**
     * Reads the current node's contents directly, so it expects a current node to exist when the
     * base class calls it.
     */
    @Override
    protected ArrayList<LibraryNode> getList() {
        return lib.getCurrent().Contents;
    }

    @Override
    protected String getFragmentId() {
        return "LibraryFragment";
    }
}
