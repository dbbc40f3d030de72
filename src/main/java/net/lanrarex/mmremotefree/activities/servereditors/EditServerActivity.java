/*
 * Base editor screen for one server entry, extended by transport-specific editors. onCreate reads
 * an optional "EDIT" index from the intent extras, looks that server up in the controller's list
 * and fills the name and MAC fields. It then calls setUp with that server, or with null for a new
 * one, wires the buttons, and calls onPostCreate last. On save, the MAC is validated and
 * createServer is asked for a new or updated instance. The name and MAC are applied, a connected
 * server is reconnected, and a new server is added and may become current. The whole list is then
 * saved.
 */
package net.lanrarex.mmremotefree.activities.servereditors;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import net.lanrarex.mmremotefree.Log;
import net.lanrarex.mmremotefree.R;
import net.lanrarex.mmremotefree.base.ActivityBase;
import net.lanrarex.mmremotefree.communication.AServer;
import net.lanrarex.mmremotefree.mediamonkey.MmRemoteController;

public abstract class EditServerActivity extends ActivityBase {

    private final String Label = "EditServer";

    /**
     * Index into the controller's server list; -1 means a new server is being created.
     */
    int edit = -1;

    public static boolean talkToMe;

    Button btnSave;
    Button btnCancel;
    Button btnGetMac;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        initialize("EditServerActivity");
        setContentView(R.layout.activity_server_editor);
        super.onCreate(savedInstanceState);

        showHomeButton("Edit server");

        Bundle extras = getIntent().getExtras();
        AServer server = null;
        if (extras != null) {
            // If extras exist but hold no "EDIT" key, getInt yields 0, so the first server in the
            // list is edited.
            edit = extras.getInt("EDIT");

            EditText txtDisplayName = findViewById(R.id.txtDisplayName);
            EditText txtMac = findViewById(R.id.txtMac);

            try {
                // An out-of-range index throws here; server then stays null and the activity
                // finishes below.
                server = MmRemoteController.get().getServers().get(edit);
            } catch (Exception e) {
                Log.e(Label, "Failed to find server " + edit, e);
                MmRemoteController.get().showLongMessage("Oops, something weird happened. If this happens a lot, please let Sam know.");
            }

            if (server == null) {
                finish();
                return;
            }

            txtDisplayName.setText(server.getName());
            txtMac.setText(server.getMac());

            setUp(server);
        } else setUp(null);

        btnSave = findViewById(R.id.btnSave);
        btnCancel = findViewById(R.id.btnCancel);
        btnGetMac = findViewById(R.id.btnGetMac);

        btnCancel.setOnClickListener(view -> {
            Log.trackAction("EditServerActivity, btnCancel, onClick");
            finish();
        });

        btnGetMac.setOnClickListener(view -> {
            Log.trackAction("EditServerActivity, btnGetMac, onClick");
            getMac();
        });

        btnSave.setOnClickListener(view -> {
            Log.trackAction("EditServerActivity, btnSave, onClick");
            try {
                EditText txtDisplayName = findViewById(R.id.txtDisplayName);
                EditText txtMac = findViewById(R.id.txtMac);

                String displayName = txtDisplayName.getText().toString().trim();
                String mac = txtMac.getText().toString().trim();

                // A valid MAC has 17 characters with '-' at positions 2, 5, 8, 11 and 14. For
                // example, "00-1A-2B-3C-4D-5E" passes, while "00:1A:2B:3C:4D:5E" fails at position
                // 2. The other characters are not checked.
                boolean hasProperMacLength = mac.length() == 17;
                boolean hasMissingDetails = false;
                if (hasProperMacLength) {
                    for (int i = 2; i < 16; i += 3) {
                        if (mac.charAt(i) != '-') {
                            hasMissingDetails = true;
                            break;
                        }
                    }
                }

                // An empty MAC is accepted and saved as empty; only a non-empty, badly formatted
                // one blocks the save.
                boolean isEmpty = mac.length() == 0;
                if (!isEmpty && (!hasProperMacLength || hasMissingDetails)) {
                    showMessageToast("Invalid mac address. Please format it like this: XX-XX-XX-XX-XX-XX.");
                    return;
                }

                AServer editedServer = createServer(edit);
                // A null from createServer aborts the save and leaves the editor open so the user
                // can correct the input.
                if (editedServer == null) return;

                editedServer.setName(displayName);
                editedServer.setMac(mac);

                // Reconnects so that changed settings take effect on the live connection.
                if (editedServer.isConnected()) {
                    Log.d(Label, "The currently edited server was the active. Reconnecting it.");
                    editedServer.reconnect();
                }

                if (edit == -1) {
                    MmRemoteController.get().addServer(editedServer);

                    AServer existing = MmRemoteController.com();

                    // A new server becomes the current one only when there is no current server or
                    // it is not connected.
                    if (existing == null || !existing.isConnected())
                        MmRemoteController.get().setCurrentServer(editedServer);
                }

                // Runs for both new and edited servers, because edits change list entries in
                // place.
                MmRemoteController.get().saveServers();

                finish();
            } catch (Exception e) {
                showMessageToast("Failed to save server. Error: " + e.getMessage());
                Log.e(Label, "Failed to save server.", e);
            }
        });

        onPostCreate();
    }

    /**
     * A single Toast is reused so that a newer message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast messageToast;

    public void showMessageToast(final String message)
    {
        // Posted to the UI thread so it can be called from background work such as the MAC lookup.
        runOnUiThread(() -> {
            if (messageToast == null)
                messageToast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
            else {
                messageToast.setDuration(Toast.LENGTH_SHORT);
                messageToast.setText(message);
            }
            messageToast.show();
        });
    }

    /**
     * Gets called after setUp(), if this editor needs to do things after the standard
     * controls are given functionality.
     * */
    protected void onPostCreate() {

    }

    /**
     * Receives the server being edited, or null when creating; it binds the subclass's own fields
     * before the buttons are wired.
     */
    protected abstract void setUp(AServer server);

    /**
     * Receives the edit index (-1 for new) and returns the server to save, or null to cancel the
     * save.
     */
    protected abstract AServer createServer(int editIndex);

    protected abstract void getMac();
}
