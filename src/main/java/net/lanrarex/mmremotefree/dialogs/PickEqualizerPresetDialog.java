/*
 * Fetches the equalizer preset file names from the server, shows them without extensions, and asks
 * the server to load the one the user picks. The constructor reuses the static list from the last
 * successful load, or calls reload, whose callback passes the names through setPresetFiles. That
 * method stores the full names in the static array and the shortened labels in mList at the same
 * indexes. A click dismisses the dialog and sends SetEqualizerPreset with the full file name at
 * the clicked position.
 */
package net.lanrarex.mmremotefree.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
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

import org.json.JSONArray;

public class PickEqualizerPresetDialog extends Dialog
{
    /**
     * Display labels, index-aligned with the static mPresetFiles array.
     */
    private ArrayList<String> mList;
    private ArrayAdapter<String> mAdapter;

    // Preset file names from the last successful load, shared between dialog instances
    private static String[] mPresetFiles;

    private ListView mListView;
    private ProgressBar mProgressBar;

    private Activity mContext;

    public PickEqualizerPresetDialog(Activity ctx)
    {
        super(ctx);

        mContext = ctx;

        setTitle("Pick an equalizer preset");

        mList = new ArrayList<>();

        mAdapter = new ArrayAdapter<>(mContext, android.R.layout.simple_spinner_dropdown_item, mList);

        // An empty earlier result does not count as cached, so it is requested again.
        if(mPresetFiles != null && mPresetFiles.length >= 1) setPresetFiles(mPresetFiles);
        else reload();
    }

    private void setPresetFiles(String[] presetFiles)
    {
        mPresetFiles = presetFiles;

        mList.clear();

        for(String presetFile : presetFiles)
        {
            // Keeps only the text before the first dot: "Rock.eq" shows as "Rock", and
            // "My.Jazz.eq" shows as "My".
            mList.add(presetFile.split("\\.")[0]);
        }

        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reuses the playlist dialog's layout, so the same view IDs are looked up below.
        setContentView(R.layout.dialog_add_to_playlist);

        mListView = findViewById(R.id.listView);
        mProgressBar = findViewById(R.id.prgLoading);

        mListView.setAdapter(mAdapter);

        ((TextView)findViewById(R.id.dialog_label)).setText("Select equalizer preset to load (you can make more in MediaMonkey on your computer):");

        mListView.setOnItemClickListener((parent, view, position, id) -> {
            dismiss();
            // Positions map straight to mPresetFiles because no placeholder row is added;
            // setPresetFiles keeps both arrays in the same order.
            loadPreset(mPresetFiles[position]);
        });

        Button btnSave = findViewById(R.id.dialogOK);
        Button btnCancel = findViewById(R.id.dialogCancel);
        btnSave.setOnClickListener(v -> reload());
        btnCancel.setOnClickListener(v -> dismiss());
    }

    private void loadPreset(String presetFile)
    {
        try
        {
            AServer server = MmRemoteController.getComOrShowMessage();
            if(server == null) return;
            // The full file name, extension included, is sent as the single argument.
            server.sendRequestAsync(NetworkRequest.Create(Commands.SetEqualizerPreset, new String[]{presetFile}), response -> {
                if(response.ActualSuccess()) MmRemoteController.get().showLongMessage(response.Message);
                else MmRemoteController.get().showLongMessage("Failed to load preset: " + response.Exception);
            });
        }
        catch(Exception ex)
        {
            FirebaseCrashlytics.getInstance().recordException(ex);
            MmRemoteController.get().showLongMessage("Failed to load preset: " + ex.getMessage());
        }
    }

    private void reload()
    {
        AServer server = MmRemoteController.getComOrShowMessage();
        if(server == null) return;

        setLoading(true);
        // On failure the previous list stays shown and the error is reported as a message.
        server.sendRequestAsync(Commands.GetEqualizerPresets, response -> {
            try
            {
                JSONArray filesArray = response.getArray("d");
                // Each element is read as a string; a non-string element makes getString throw,
                // and the whole load is abandoned.
                String[] files = new String[filesArray.length()];
                for (int i = 0; i < files.length; i++) {
                    files[i] = filesArray.getString(i);
                }
                setPresetFiles(files);
            }
            catch (Exception e)
            {
                Log.e("PickEqualizerPresetDialog", "Failed to load presets.", e);
                MmRemoteController.get().showLongMessage("Failed to load presets: " + e.getMessage());
            }

            // Reached after success or failure, so the list is never left hidden.
            setLoading(false);
        });
    }

    private void setLoading(boolean loading)
    {
        // Views exist only after onCreate, so a load started by the constructor changes nothing
        // here.
        if(mProgressBar == null || mListView == null) return;

        mContext.runOnUiThread(() -> {
            mProgressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
            mListView.setVisibility(loading ? View.GONE : View.VISIBLE);
        });
    }
}
