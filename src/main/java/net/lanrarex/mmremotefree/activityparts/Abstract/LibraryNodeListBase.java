/*
 * Base fragment for lists of library nodes that support multi-selection and playing. The checked
 * rows of the ListView hold the selection, while the adapter's inSelectionMode flag tells whether
 * selection mode is on; starting or ending the mode clears all checks. playSelected turns the
 * checked rows into JSON and sends a request with an optional shuffle flag and parent node. On the
 * response it refreshes the adapter and notifies the activity given to initializeSelectionBase,
 * which must be set first. Subclasses supply the adapter, node list and ListView.
 */
package net.lanrarex.mmremotefree.activityparts.Abstract;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

import net.lanrarex.mmremotefree.Log;
import net.lanrarex.mmremotefree.activities.MediaMonkeyRemoteActivity;
import net.lanrarex.mmremotefree.base.FragmentBase;
import net.lanrarex.mmremotefree.communication.AServer;
import net.lanrarex.mmremotefree.communication.Commands;
import net.lanrarex.mmremotefree.communication.NetworkRequest;
import net.lanrarex.mmremotefree.fragments.PlaylistFragment;
import net.lanrarex.mmremotefree.gui.arrayadapters.LibraryNodeArrayAdapterBase;
import net.lanrarex.mmremotefree.mediamonkey.MmRemoteController;
import net.lanrarex.mmremotefree.models.LibraryNode;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class LibraryNodeListBase extends FragmentBase {

    private MediaMonkeyRemoteActivity _activity;
    protected LibraryNodeArrayAdapterBase _adapter;

    public void initializeSelectionBase(MediaMonkeyRemoteActivity activity)
    {
        this._activity = activity;
    }

    /**
     * Marks all items in the library with the same value
     * indicated by 'select'
     *
     * @param select Select all = true, select none = false
     * @return Did it work (true) or not (false)
     */
    protected boolean setSelection(boolean select) {
        try {
            ArrayList<LibraryNode> list = getList();

            // An empty or null list returns false without touching the view.
            if (list == null || list.size() == 0)
                return false;

            // Checks by list index, so ListView rows must line up with positions in getList().
            for (int i = 0; i < list.size(); i++)
                getListView().setItemChecked(i, select);

            return true;
        } catch (Exception e) {
            Log.e("Library", "Failed to select all/none", e);
            return false;
        }
    }

    public int getSelectionCount() {
        ArrayList<LibraryNode> list = getList();
        if (list == null)
            return 0;

        int sum = 0;
        for (int i = 0; i < list.size(); i++) {
            if (getListView().isItemChecked(i))
                sum++;
        }
        return sum;
    }

    public boolean isInSelectionMode() {
        // With no adapter yet, the fragment is treated as not being in selection mode.
        if(getAdapter() == null)
            return false;
        return getAdapter().inSelectionMode;
    }

    public void selectNone() {
        if (!isInSelectionMode())
            startSelectionMode();
        setSelection(false);
    }

    public void selectAll() {
        if (!isInSelectionMode())
            startSelectionMode();
        setSelection(true);
    }

    protected void startSelectionMode() {
        getAdapter().inSelectionMode = true;
        setSelection(false);
    }

    public void endSelectionMode() {
        getAdapter().inSelectionMode = false;
        setSelection(false);
    }

    protected void playSelected(Commands command, boolean shuffle) throws JSONException {

        AServer com = MmRemoteController.getComOrShowMessage();
        if (com == null)
            return;

        NetworkRequest request = NetworkRequest.Create(command, true);
        JSONArray selection = getSelectedParameters();
        // Nothing selected means no request; getSelectedParameters has already told the user.
        if (selection.length() == 0)
            return;
        request.setData("selection", selection);

        if(shuffle)
            request.setData("shuffle", true);

        // Playlist items are sent with a NowPlaying parent; otherwise the first node's parent is
        // used. The list is non-empty at that point, because at least one row was selected.
        if(this instanceof PlaylistFragment) {
            LibraryNode nowPlaying = new LibraryNode();
            nowPlaying.DataType = LibraryNode.DataTypes.NowPlaying;
            request.setData("parent", nowPlaying.getJson());
        }
        else if(getList().get(0) != null && getList().get(0).Parent != null)
            request.setData("parent", getList().get(0).Parent.getJson());

        request.Timeout = 30000;

        // The callback refreshes the list and passes the response to the activity once the server
        // answers.
        com.sendRequestAsync(request, response -> {
            _adapter.notifyDataSetChanged();
            _activity.onRequestCompleted(response);
        });

        // These run right after sending, without waiting for the response.
        MmRemoteController.status().invalidatePlaylist();
        endSelectionMode();
    }

    public abstract void playSingle(Commands command, final LibraryNode node, boolean shuffle);

    protected void showRatingPopup(LibraryNode node, View cellview)
    {
        Activity activity = getActivity();
        // getActivity returns null when the fragment is not attached, so the popup cannot be
        // shown.
        if(activity == null){
            MmRemoteController.get().showLongMessage("Something weird happened. If this happens a lot, please let Sam know.");
            return;
        }
        MmRemoteController.get().getController().showRatingPopup(activity, node, cellview);
    }

    public JSONArray getSelectedParameters() throws JSONException {
        JSONArray jsonArray = new JSONArray();
        ArrayList<LibraryNode> list = getList();

        for (int i = 0; i < list.size(); i++) {
            LibraryNode node = list.get(i);
            // Each checked row is encoded together with its list index.
            if (getListView().isItemChecked(i))
                jsonArray.put(LibraryNode.getPlaySelectedNode(node, i));
        }

        // The empty array is still returned after the message; playSelected then sends nothing.
        if (jsonArray.length() == 0)
            _activity.showLongMessage("Nothing selected.");

        return jsonArray;
    }

    protected abstract LibraryNodeArrayAdapterBase getAdapter();

    protected abstract ArrayList<LibraryNode> getList();

    protected abstract ListView getListView();

}
