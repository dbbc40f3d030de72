/*
 * Exercises the TCP server editor: entering a server by hand from the servers screen's menu, the
 * validation messages, the saved server file, editing through a row's menu, and looking up a MAC.
 * openEditor turns the intent the servers screen started into a real editor activity and pauses
 * the servers screen under it. sc.resume() afterwards plays the return, so the list probes and
 * shows the server. save fills the four fields, clicks Save and runs 100 ms. rowText and
 * savedServers are static so the server list tests can use them too.
 */
package net.lanrarex.mmremotefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

import net.lanrarex.mmremotefree.activities.ServersActivity;
import net.lanrarex.mmremotefree.activities.servereditors.EditTcpServerActivity;
import net.lanrarex.mmremotefree.communication.AServer;
import net.lanrarex.mmremotefree.mediamonkey.MmRemoteController;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import playerstub.PlayerServer;

/** The server editor: add a server by hand, edit it, and look up its MAC. */
public class ServerEditorTest extends AppTestBase {

    /**
     * Dash-separated form, the one the editor accepts; the same bytes with colons are rejected
     * below.
     */
    private static final String MAC = "02-00-5E-10-20-30";

    @Test
    public void addsServerByHandChecksFieldsAndEditsIt() throws Exception {
        startPlayer();
        String port = String.valueOf(player.port());
        ActivityController<ServersActivity> sc = Robolectric.buildActivity(ServersActivity.class).setup();
        ServersActivity servers = sc.get();
        // The servers screen searches on opening; the test waits until its progress bar is hidden
        // before using the menu.
        waitFor("the search on opening", 5000, () -> servers.findViewById(R.id.prgLoading).getVisibility() == View.GONE);

        servers.onOptionsItemSelected(new RoboMenuItem(R.id.mnuEnterDetails));
        EditTcpServerActivity editor = openEditor(sc);
        // An empty host, a port of "12x" and a colon-separated MAC each give their own message,
        // leave the editor open and add no server.
        save(editor, "Study PC", "", port, "");
        assertEquals("Please enter a valid IP or host name.", ShadowToast.getTextOfLatestToast());
        save(editor, "Study PC", "127.0.0.1", "12x", "");
        assertEquals("Invalid port number.", ShadowToast.getTextOfLatestToast());
        save(editor, "Study PC", "127.0.0.1", port, "02:00:5E:10:20:30");
        assertEquals("Invalid mac address. Please format it like this: XX-XX-XX-XX-XX-XX.", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        assertTrue(MmRemoteController.get().getServers().isEmpty());

        // A valid save finishes the editor, adds the server first in the list and makes it the
        // current connection.
        save(editor, "Study PC", "127.0.0.1", port, MAC);
        assertTrue(editor.isFinishing());
        AServer added = MmRemoteController.get().getServers().get(0);
        assertSame(added, MmRemoteController.com());
        // The file starts with a "###0" line and then one line per server: "v3;0;", the name and
        // the MAC, ending with the host and the port.
        assertTrue(savedServers(), savedServers().startsWith("###0\nv3;0;Study PC;" + MAC + ";"));
        assertTrue(savedServers(), savedServers().endsWith(";127.0.0.1;" + port));

        // Back in the list the new server is probed and shown.
        sc.resume();
        ListView list = servers.findViewById(R.id.lstServers);
        waitFor("the new server's row", 5000, () -> rowText(list).contains("Ready"));
        // The row shows the name, the status, the server version and "Full", one per line.
        assertTrue(rowText(list), rowText(list).contains("Study PC\nReady\n5.0.4.1\nFull"));

        // Edit it from its row menu: the editor gets its index as "EDIT".
        shadowOf(list).populateItems();
        // Laying out the list first makes row 0 exist so its menu button can be clicked.
        list.getChildAt(0).findViewById(R.id.btnMenu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.mnuEdit));
        // Peeking leaves the intent in place, so openEditor below still receives it.
        Intent edit = shadowOf(servers).peekNextStartedActivity();
        // The editor is told which server to edit by its index in the list, here 0.
        assertEquals(0, edit.getIntExtra("EDIT", -1));
        editor = openEditor(sc);
        // The editor is filled from the saved server, as shown by the joined field values.
        assertEquals("Study PC|127.0.0.1|" + port + "|" + MAC, fields(editor));
        // On edit an empty MAC is accepted and saved as an empty field, as the ";;" after the name
        // shows.
        save(editor, "Office PC", "localhost", port, "");
        assertTrue(editor.isFinishing());
        assertEquals(1, MmRemoteController.get().getServers().size());
        // The edit changes the existing server object in place; the list keeps one entry, and the
        // earlier reference sees the new name.
        assertEquals("Office PC", added.getName());
        assertTrue(savedServers(), savedServers().startsWith("###0\nv3;0;Office PC;;"));
        assertTrue(savedServers(), savedServers().endsWith(";localhost;" + port));
        sc.resume();
        waitFor("the edited row", 5000, () -> rowText(list).startsWith("Office PC\nReady"));
    }

    @Test
    public void getsMacByUdpElseAsksCurrentServer() throws Exception {
        player = PlayerServer.start("127.0.0.1", 12512, DATA);
        connectToPlayer();
        EditTcpServerActivity editor = Robolectric.buildActivity(EditTcpServerActivity.class).setup().get();
        EditText mac = editor.findViewById(R.id.txtMac);
        View button = editor.findViewById(R.id.btnGetMac);

        ((EditText) editor.findViewById(R.id.txtCustom1)).setText("127.0.0.1");
        button.performClick();
        // The progress bar shows right after the click, and the wait below shows the lookup
        // finishes later.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.prgGetMac).getVisibility());
        waitFor("the MAC", 5000, () -> MAC.equals(mac.getText().toString()));
        assertTrue(player.received().contains("getmac"));
        assertEquals(View.VISIBLE, button.getVisibility());
        // When the lookup ends the button is shown again and the progress bar is hidden.
        assertEquals(View.GONE, editor.findViewById(R.id.prgGetMac).getVisibility());

        // Where the datagram cannot be sent, the current server is asked over TCP; it knows no MAC
        // for that address.
        mac.setText("");
        ((EditText) editor.findViewById(R.id.txtCustom1)).setText("255.255.255.255");
        button.performClick();
        // The failure is reported by a toast, and the MAC field stays empty.
        waitFor("the failure", 5000, () -> "Failed to fetch MAC address.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(player.received().contains("GetMacAddress"));
        assertEquals("", mac.getText().toString());
        assertEquals(View.VISIBLE, button.getVisibility());
    }

    /** Opens the editor that the servers screen started, with that screen paused under it. */
    private static EditTcpServerActivity openEditor(ActivityController<ServersActivity> sc) {
        // Taking the next started intent consumes it, so each call opens the intent started most
        // recently and not yet used.
        Intent intent = shadowOf(sc.get()).getNextStartedActivity();
        assertEquals(EditTcpServerActivity.class.getName(), intent.getComponent().getClassName());
        // Pausing the servers screen before building the editor mirrors the activity stack, so a
        // later resume behaves like a return from the editor.
        sc.pause();
        return Robolectric.buildActivity(EditTcpServerActivity.class, intent).setup().get();
    }

    private static void save(EditTcpServerActivity editor, String name, String ip, String port, String mac) {
        ((EditText) editor.findViewById(R.id.txtDisplayName)).setText(name);
        ((EditText) editor.findViewById(R.id.txtCustom1)).setText(ip);
        ((EditText) editor.findViewById(R.id.txtCustom2)).setText(port);
        ((EditText) editor.findViewById(R.id.txtMac)).setText(mac);
        editor.findViewById(R.id.btnSave).performClick();
        // Running 100 ms lets the click's toast or save finish before the caller asserts.
        runFor(100);
    }

    private static String fields(EditTcpServerActivity editor) {
        // Joins the four fields with "|" so the editor's contents can be checked in one
        // comparison.
        return ((EditText) editor.findViewById(R.id.txtDisplayName)).getText() + "|"
                + ((EditText) editor.findViewById(R.id.txtCustom1)).getText() + "|"
                + ((EditText) editor.findViewById(R.id.txtCustom2)).getText() + "|"
                + ((EditText) editor.findViewById(R.id.txtMac)).getText();
    }

    /** The texts of the first row of the server list. */
    static String rowText(ListView list) {
        // Laying out the list creates its row views; an empty list gives "".
        shadowOf(list).populateItems();
        return list.getChildCount() == 0 ? "" : texts(list.getChildAt(0));
    }

    /** The private file the app keeps its servers in. */
    static String savedServers() throws Exception {
        // Reads the whole file as UTF-8 and throws if the app has not written it.
        try (FileInputStream in = RuntimeEnvironment.getApplication().openFileInput(AServer.FILENAME)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
