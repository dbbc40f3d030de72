/*
 * Lets the user choose a playlist on the server, or name a new one, and sends the nodes passed to
 * the constructor to it. The constructor fills the list from the static buffer of the last loaded
 * playlists, or calls reload, whose async callback passes the parsed result through setNodes into
 * the adapter. Row 0 is always a create-new entry, so list rows sit one position after their
 * entries in mNodes. Picking a row dismisses the dialog and sends an AddToPlaylist request with
 * either a playlist ID or a new name, then shows the server's reply as a message.
 */
package net.lanrarex.mmremotefree.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

import net.lanrarex.mmremotefree.Log;
import net.lanrarex.mmremotefree.R;
import net.lanrarex.mmremotefree.communication.AServer;
import net.lanrarex.mmremotefree.communication.Commands;
import net.lanrarex.mmremotefree.communication.NetworkRequest;
import net.lanrarex.mmremotefree.mediamonkey.MmRemoteController;
import net.lanrarex.mmremotefree.models.LibraryNode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddToPlaylistDialog extends Dialog
{
    /**
     * Playlists behind the list rows, so row i maps to mNodes.get(i - 1).
     */
    private ArrayList<LibraryNode> mNodes;
    /**
     * The adapter wraps this same list object, so it is cleared and refilled in place rather than
     * replaced.
     */
    private ArrayList<String> mList;
    private ArrayAdapter<String> mAdapter;

    private ListView mListView;
    private ProgressBar mProgressBar;

    private final LibraryNode[] mNodesToAdd;

    private Activity mContext;

    // Playlists from the last successful load, shared between dialog instances
    private static ArrayList<LibraryNode> mPlaylistBuffer;

    public AddToPlaylistDialog(Activity ctx, LibraryNode[] nodesToAdd)
    {
        super(ctx);

        mContext = ctx;

        setTitle("Add to playlist");

        mNodes = new ArrayList<>();
        mList = new ArrayList<>();

        mAdapter = new ArrayAdapter<>(mContext, android.R.layout.simple_spinner_dropdown_item, mList);

        // Requiring at least one entry means a previously loaded empty result triggers a new
        // request on every open. This reload can run before onCreate, when setLoading finds no
        // views and does nothing.
        if(mPlaylistBuffer != null && mPlaylistBuffer.size() >= 1) setNodes(mPlaylistBuffer);
        else reload();

        // Assigned after the possible reload, which is safe because only addToPlaylist reads it.
        mNodesToAdd = nodesToAdd;
    }

    private void setNodes(ArrayList<LibraryNode> nodes)
    {
        // The buffer and mNodes become the same list object, so later dialogs reuse exactly this
        // result.
        mPlaylistBuffer = nodes;
        mNodes = nodes;

        mList.clear();

        // This placeholder at index 0 is what makes the position - 1 offset in the click handler
        // necessary.
        mList.add("[Create a new playlist]");

        for(LibraryNode playlist : nodes) mList.add(playlist.Title);

        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_add_to_playlist);

        mListView = findViewById(R.id.listView);
        mProgressBar = findViewById(R.id.prgLoading);

        mListView.setAdapter(mAdapter);

        ((TextView)findViewById(R.id.dialog_label)).setText("Select which playlist to add " + (mNodesToAdd.length == 1 ? "this track" : "these tracks") + " to:");

        // Tapping row 3, for example, adds the tracks to mNodes.get(2). Row 0 opens the name
        // prompt instead.
        mListView.setOnItemClickListener((parent, view, position, id) -> {
            dismiss();
            if(position == 0)
            {
                showCreateNewPlaylistPrompt();
            }
            else
            {
                addToPlaylist(mNodes.get(position-1).ID, false);
            }
        });

        Button btnSave = findViewById(R.id.dialogOK);
        Button btnCancel = findViewById(R.id.dialogCancel);
        // The OK button fetches the playlists again rather than confirming a choice.
        btnSave.setOnClickListener(v -> reload());
        btnCancel.setOnClickListener(v -> dismiss());
    }

    /**
     * playlistName is a playlist ID when createNew is false (sent as "pId") and a new playlist
     * name when true (sent as "new"). Any node failing JSON conversion stops the whole request and
     * is reported.
     */
    private void addToPlaylist(String playlistName, boolean createNew)
    {
        try
        {
            JSONArray jsonNodes = new JSONArray();
            for(LibraryNode node : mNodesToAdd)
                jsonNodes.put(LibraryNode.getPlaySelectedNode(node, -1));

            JSONObject args = new JSONObject().put("nodes", jsonNodes);
            args.put(createNew ? "new" : "pId", playlistName);

            AServer server = MmRemoteController.getComOrShowMessage();
            // With no server connection the method returns before sending anything.
            if(server == null) return;
            server.sendRequestAsync(NetworkRequest.Create(Commands.AddToPlaylist).setJsonArgs(args), response -> {
                if(response.ActualSuccess()) MmRemoteController.get().showLongMessage(response.Message);
                else MmRemoteController.get().showLongMessage("Failed to add to playlist: " + response.Exception);
            });
        }
        catch(JSONException ex)
        {
            FirebaseCrashlytics.getInstance().recordException(ex);
            MmRemoteController.get().showLongMessage("Failed to add to playlist: " + ex.getMessage());
        }
    }

    private void showCreateNewPlaylistPrompt()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        builder.setTitle("Create new playlist");
        builder.setMessage("Please enter a name for the new playlist:");

        final EditText input = new EditText(mContext);
        builder.setView(input);

        builder.setPositiveButton("Save", (dialog, which) -> {
            // Trimming happens last, so a name of only spaces, € or µ ends up empty and is
            // rejected below.
            String name = input.getText().toString().replace("€", "").replace("µ", "").trim();

            // Logs the name after cleaning, so the tracked value matches what would be sent.
            Log.trackAction("AddToPlaylistDialog, showCreateNewPlaylistPrompt, " + name);

            if(name.equals("")) MmRemoteController.get().showLongMessage("Invalid playlist name.");
            else addToPlaylist(name, true);
        });
        // Cancel only records the action; no request is made.
        builder.setNegativeButton("Cancel", (dialog, which) -> Log.trackAction("PlaylistFragment, showSavePlaylistPrompt.cancel"));

        builder.show();
    }

    private void reload()
    {
        // Without a server the list keeps its current entries and no loading state is shown.
        AServer server = MmRemoteController.getComOrShowMessage();
        if(server == null) return;

        setLoading(true);
        server.sendRequestAsync(Commands.GetPlaylists, response -> {
            try
            {
                // Any failure, including a missing or malformed "d" array, lands in the catch,
                // leaving the list and the shared buffer unchanged.
                ArrayList<LibraryNode> nodes = LibraryNode.listFromArray(response.getArray("d"));
                setNodes(nodes);
            }
            catch (Exception e)
            {
                Log.e("AddToPlaylistDialog", "Failed to load playlists.", e);
                MmRemoteController.get().showLongMessage("Failed to load playlists: " + e.getMessage());
            }

            // Runs after both success and failure, so the list always becomes visible again.
            setLoading(false);
        });
    }

    private void setLoading(boolean loading)
    {
        // Both views are null until onCreate has run, so a load started from the constructor shows
        // no progress bar.
        if(mProgressBar == null || mListView == null) return;

        // Visibility changes are posted to the UI thread because this is called from the request
        // callback.
        mContext.runOnUiThread(() -> {
            mProgressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
            mListView.setVisibility(loading ? View.GONE : View.VISIBLE);
        });
    }
}
