/*
 * Keeps the library tree the remote browses: a root node rebuilt on each reload, the directory now
 * shown, and named listeners told when work starts and ends, when the directory changes, and when
 * a redraw or a scroll is wanted. Public calls move the current node or start an async load on a
 * LibraryNode. Each load reports back through one of three callback fields, which move the current
 * node or notify listeners and then end the working state. Search needs a loaded root with at
 * least five children and switches to its first Search child. Listeners sit in a HashMap keyed by
 * name, so they are notified in map order, not the order they were added.
 */
package net.lanrarex.mmremotefree.models;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;

import net.lanrarex.mmremotefree.Log;
import net.lanrarex.mmremotefree.listeners.IDetailsLoadedListener;
import net.lanrarex.mmremotefree.listeners.ILibraryListener;

import org.json.JSONException;

public class Library {

    private final static String LogLabel = "Library";
    public static boolean talkToMe = false;
    private LibraryNode _currentDir;
    private LibraryNode _libraryRoot;
    /**
     * Keyed by name: adding under a name already in use replaces the old listener. One listener
     * object may sit under several names, and it then gets each notice once per name.
     */
    HashMap<String, ILibraryListener> _listeners = new HashMap<>();
    /**
     * Callback for full folder loads. It makes the loaded node the current directory even if the
     * user moved elsewhere while it loaded, then ends the working state.
     */
    private final IDetailsLoadedListener _contentsLoaded = (content, position, count) ->
    {
        navigateTo(content);
        onFinishedWorking();
    };
    /**
     * Callback for a letter jump. count carries the Index of the first node the batch returned, or
     * 0 when there was none, and listeners are asked to scroll the loaded node to it after
     * redrawing.
     */
    private final IDetailsLoadedListener _charBatchLoaded = (content, position, count) ->
    {
        onRefresh();
        onScrollRequested(content, count);
        onFinishedWorking();
    };

    /**
     * Used after the current folder is reloaded in place. The current node does not change, but
     * listeners rebuild their view from its new contents.
     */
    private final IDetailsLoadedListener _finishedWorkingRefresh = (content, position, count) ->
    {
        onDirChanged();
        onFinishedWorking();
    };

    /**
     * A listener object not yet registered under any name is told at once to show the current
     * directory. Registering the same object again, even under another name, skips that call.
     */
    public void addListener(String name, ILibraryListener listener) {
        if(!_listeners.containsValue(listener)) {
            listener.onDirectoryChanged();
        }
        _listeners.put(name, listener);
    }
    public void removeListener(String removeByName) {
        _listeners.remove(removeByName);
    }

    public LibraryNode getRoot() {
        return _libraryRoot;
    }

    public void reload() {
        reload(_contentsLoaded);
    }

    /**
     * Emptying Contents makes ContentsLoaded() false. Without it, the background task would see
     * the old list and skip the request.
     */
    public void reloadCurrent() {
        if(_currentDir == null) {
            return;
        }

        onStartedWorking();
        _currentDir.DetailsLoaded = false;
        _currentDir.Contents.clear();
        _currentDir.loadFolderContentsAsync(_finishedWorkingRefresh);
    }

    /**
     * The title "[root]" makes LibraryNode request root nodes instead of folder contents, and it
     * ends getPath walks. Current points at the new root right away, so the old tree is dropped
     * while the load still runs.
     */
    private void reload(IDetailsLoadedListener contentsLoaded) {
        onStartedWorking();
        _libraryRoot = new LibraryNode();
        _libraryRoot.Title = "[root]";
        _libraryRoot.DataType = LibraryNode.DataTypes.Folder;
        _libraryRoot.loadFolderContentsAsync(contentsLoaded);
        _currentDir = _libraryRoot;
    }

    private void onStartedWorking() {
        for(ILibraryListener libraryListener : _listeners.values()) {
            libraryListener.onStartedWorking();
        }
    }

    private void onFinishedWorking() {
        for(ILibraryListener libraryListener : _listeners.values()) {
            libraryListener.onFinishedWorking();
        }
    }

    /**
     * The char is widened to its int code and sent as the start of a ten-item batch of the current
     * folder; for example, 'B' is sent as 66.
     */
    public void setContentFilter(char query) {
        LibraryNode current = getCurrent();
        if(current == null) {
            return;
        }

        onStartedWorking();
        current.loadCharBatchAsync(query, _charBatchLoaded);
    }

    /**
     * Only the upper bound is checked, so position must be non-negative.
     */
    public boolean isValidPosition(int position) {
        return _currentDir != null && _currentDir.Contents.size() > position;
    }

    public LibraryNode getCurrent() {
        return _currentDir;
    }
    /**
     * Matches by ID, not by object, so every child of the current folder with that ID gets the
     * rating, including copies made by duplicate(). Nothing changes, and no redraw is asked for,
     * while the folder is not loaded.
     */
    public void setRating(LibraryNode node, int rating) {
        if(getCurrent() == null || !getCurrent().ContentsLoaded()) {
            return;
        }

        for(int i = 0; i < getCurrent().Contents.size(); i++) {
            LibraryNode current = getCurrent().Contents.get(i);
            if (current.ID.equals(node.ID)) {
                current.Rating = rating;
            }
        }
        onRefresh();
    }

    public void resetScroll() {
        _currentDir.ScrollPosition = 0;
        _currentDir.ScrollY = 0;
    }
    public void navigateToRoot() {
        navigateTo(_libraryRoot);
    }

    public void navigateUp() {
        navigateTo(_currentDir.Parent);
    }

    /**
     * Walks up levelsUp parents from the current folder, and nothing changes if the walk passes
     * the top. For example, 2 from an album under an artist under the root lands on the root, and
     * 0 announces the current folder again.
     */
    public void navigateUp(int levelsUp) {
        if(_currentDir == null) {
            return;
        }

        LibraryNode node = _currentDir;
        for(int i = 0; i < levelsUp; i++) {
            node = node.Parent;
            if(node == null) {
                return;
            }
        }

        navigateTo(node);
    }

    public void navigateTo(LibraryNode node) {
        _currentDir = node;
        onDirChanged();
    }

    public boolean isInRoot() {
        return _libraryRoot == _currentDir;
    }

    public void saveScroll(int index, int scrollY) {
        if(_currentDir == null) {
            return;
        }

        _currentDir.ScrollPosition = index;
        _currentDir.ScrollY = scrollY;
    }

    private void onDirChanged() {
        for(ILibraryListener listener : _listeners.values()) {
            listener.onDirectoryChanged();
        }
    }

    public void onRefresh() {
        for(ILibraryListener listener : _listeners.values()) {
            listener.onRefreshRequested();
        }
    }

    private void onScrollRequested(LibraryNode content, int position) {
        for(ILibraryListener listener : _listeners.values()) {
            listener.onScrollRequested(content, position);
        }
    }

    /**
     * Reports an error when there is no current folder, when the current node is an Error, when
     * contents are not loaded (which covers an Error first child or an app-made message), or when
     * any check throws.
     */
    public boolean hasError() {
        try {
            if (_currentDir == null) {
                return true;
            }

            if (_currentDir.DataType == LibraryNode.DataTypes.Error) {
                return true;
            }

            if (!_currentDir.ContentsLoaded()) {
                return true;
            }

            if (_currentDir.Contents.get(0).DataType == LibraryNode.DataTypes.Error) {
                return true;
            }

            return false;
        } catch (Exception e) {
            Log.e(LogLabel, "Failed to check hasError", e);
            return true;
        }
    }

    /**
     * Needs a root with at least five loaded children. Otherwise it reloads the root once and
     * retries from the reload's callback.
     */
    public void search(final SearchQuery query) throws JSONException {
        if(getRoot() == null || !getRoot().ContentsLoaded() || getRoot().Contents.size() < 5) {
            reload((content, position, count) -> {
                // A root that is still unusable after this reload becomes current as it is, and loading
                // ends; searching again would reload it without end.
                if(!getRoot().ContentsLoaded() || getRoot().Contents.size() < 5) {
                    _contentsLoaded.onDetailsLoaded(content, position, count);
                    return;
                }
                // Ends the reload's working state before the retry, since a search that succeeds
                // does not start one of its own.
                onFinishedWorking();
                try {
                    search(query);
                } catch (JSONException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            });
            return;
        }

        if(_libraryRoot == null || !_libraryRoot.ContentsLoaded()) {
            throw new IllegalStateException("Empty library root when searching.");
        }

        LibraryNode searchContainer = null;

        // The first Search child of the root is used. setSearchQuery stores the query and clears
        // old hits, so the folder reads as not loaded when listeners hear of the change.
        for(LibraryNode node : _libraryRoot.Contents) {
            if(node.DataType == LibraryNode.DataTypes.Search) {
                searchContainer = node;
                break;
            }
        }

        if(searchContainer == null) {
            throw new IllegalStateException("Couldn't find search node when searching.");
        }

        searchContainer.setSearchQuery(query);
        _currentDir = searchContainer;
        onDirChanged();
    }

    /**
     * Starts a load only for a current folder that is not loaded. When it completes,
     * _contentsLoaded makes that node current and ends the working state.
     */
    public void loadCurrent() {
        if(getCurrent() == null) {
            return;
        }

        if(getCurrent().ContentsLoaded()) {
            return;
        }

        getCurrent().loadFolderContentsAsync(_contentsLoaded);
    }

    public void refresh() {
        onRefresh();
    }

    /**
     * Marks only the first child with that ID, and after that its hasArt() is false. Null or empty
     * IDs and unloaded folders are ignored.
     */
    public void nodeHasNoArt(String id) {
        if(_currentDir == null || id == null || !_currentDir.ContentsLoaded()) {
            return;
        }

        if(id.length() < 1) {
            return;
        }

        for (LibraryNode n : _currentDir.Contents) {
            if(n.ID.equals(id)) {
                n.setEmptyArt();
                break;
            }
        }
    }

    /**
     * Returns null instead of throwing for a negative or too large index, when there is no current
     * folder, or when reading the list fails.
     */
    public LibraryNode getElementAt(int index) {
        if(index < 0) {
            return null;
        }

        try {
            LibraryNode current = getCurrent();
            if(current == null) {
                return null;
            }

            if (index >= current.Contents.size()) {
                return null;
            }

            return current.Contents.get(index);
        }
        catch (Exception e) {
            Log.e(LogLabel, "Failed to fetch element at " + index, e);
            return null;
        }
    }
}
