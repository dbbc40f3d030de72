/*
 * Checks two ways the app reports back to the server. The first is commands the server attaches to
 * its poll replies, which the app answers with JSON carrying the command's scid. The second is the
 * client info the app sends again after the device name is edited in the general settings. The
 * player queues the commands, advancing the main looper makes the app poll, and the answer helper
 * picks each reply out by its scid.
 */
package net.lanrarex.mmremotefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import net.lanrarex.mmremotefree.activities.MediaMonkeyRemoteActivity;
import net.lanrarex.mmremotefree.mediamonkey.MmRemoteController;
import net.lanrarex.mmremotefree.settings.SettingsActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Commands the server puts into its replies, and the client info sent when the device name changes. */
public class ServerCommandTest extends AppTestBase {

    @Test
    public void answersServerCommandsAndSendsNewClientName() throws Exception {
        startPlayer();
        connectToPlayer();
        MediaMonkeyRemoteActivity main = Robolectric.buildActivity(MediaMonkeyRemoteActivity.class).setup().get();
        TextView title = main.findViewById(R.id.txtTitle);
        // Waiting until the shown title matches the player's makes sure polling is running before
        // commands are queued.
        waitFor("the status", 5000, () -> player.currentTitle().equals(title.getText().toString()));

        // The next poll's reply carries a command, and the reply to the answer the next one.
        player.queueServerCommand("ClientInfo", "scid-1");
        player.queueServerCommand("GetLog", "scid-2");
        // Five seconds of looper time lets the scheduled polls fire, so both queued commands are
        // delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor("the answers", 5000, () -> player.answers().size() == 2);
        String id = MmRemoteController.settings().getUniqueID();
        JSONObject info = answer("scid-1"), log = answer("scid-2");
        // Each answer repeats its command number: 1 for ClientInfo with the settings' unique ID
        // and client name, 2 for GetLog, whose log text names the main activity.
        assertEquals(1, info.getInt("ServerCommand"));
        assertEquals(id, info.getString("Uuid"));
        assertEquals(MmRemoteController.settings().getClientName(), info.getString("Name"));
        assertEquals(2, log.getInt("ServerCommand"));
        assertTrue(log.getString("log").contains("MediaMonkeyRemoteActivity"));

        // The device name is changed in the general settings.
        Intent general = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                .putExtra("title", "General settings").putExtra("type", "general");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, general).setup().get();
        // The preference is looked up in the fragment shown in the settings pane.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.pnlFragment);
        EditTextPreference name = (EditTextPreference) fragment.findPreference("pref_client_name");
        ListView list = fragment.getView().findViewById(android.R.id.list);
        // The list is laid out first so its adapter has items to search.
        shadowOf(list).populateItems();
        int position = 0;
        while (list.getAdapter().getItem(position) != name) position++;
        // Clicking the preference's position opens its edit dialog.
        shadowOf(list).performItemClick(position);
        // The positive button of that dialog stores the new name, which should make the app send
        // its client info again.
        name.getEditText().setText("Kitchen tablet");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The player stores client info per ID, so the wait checks the entry for this device's ID.
        waitFor("the new client info", 5000, () -> player.clientInfo(id) != null
                && "Kitchen tablet".equals(player.clientInfo(id).optString("Name")));
    }

    private JSONObject answer(String scid) throws Exception {
        // Each raw answer is parsed to read its scid, and the matching one is parsed again to
        // return it.
        for (String a : player.answers())
            if (new JSONObject(a).getString("scid").equals(scid)) return new JSONObject(a);
        // The failure lists every answer received, so a missing scid shows what did arrive.
        throw new AssertionError("no answer for " + scid + " in " + player.answers());
    }
}
