/*
 * Covers the server list screen against a live player: a saved server's status, refreshing it, the
 * context and row popup menus acting on row 0, selecting, showing permissions, reconnecting and
 * removing, plus a UDP server's async send to a local socket. Request counts taken before an
 * action prove that a new request was made rather than an old one counted. openRowMenu lays out
 * the list, clicks row 0's menu button and returns the latest popup. click then calls that popup's
 * listener with the item for an id.
 */
package net.lanrarex.mmremotefree;

import static net.lanrarex.mmremotefree.ServerEditorTest.rowText;
import static net.lanrarex.mmremotefree.ServerEditorTest.savedServers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Collections;

import net.lanrarex.mmremotefree.activities.ServersActivity;
import net.lanrarex.mmremotefree.activities.servereditors.EditTcpServerActivity;
import net.lanrarex.mmremotefree.communication.Commands;
import net.lanrarex.mmremotefree.communication.NetworkRequest;
import net.lanrarex.mmremotefree.communication.NetworkResponse;
import net.lanrarex.mmremotefree.communication.Tcp.TcpServer;
import net.lanrarex.mmremotefree.communication.Udp.UdpServer;
import net.lanrarex.mmremotefree.mediamonkey.MmRemoteController;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** The server list: statuses, select, permissions, reconnect, remove. */
public class ServersTest extends AppTestBase {

    @Test
    public void managesServersInTheList() throws Exception {
        startPlayer();
        // A saved server that is not selected.
        TcpServer server = new TcpServer("Test PC", "127.0.0.1", player.port());
        // Added straight to the controller's list before the screen opens, so the screen loads it
        // from there.
        MmRemoteController.get().getServers().add(server);
        ServersActivity activity = Robolectric.buildActivity(ServersActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.lstServers);
        waitFor("the statuses", 5000, () -> activity.findViewById(R.id.prgLoading).getVisibility() == View.GONE
                && rowText(list).contains("Ready"));
        assertTrue(rowText(list), rowText(list).startsWith("Test PC\nReady\n5.0.4.1\nFull"));

        // The count before the refresh lets the wait detect a new GetServerInfo.
        int infos = count("GetServerInfo");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.mnuRefreshStatuses));
        waitFor("the refreshed status", 5000, () -> count("GetServerInfo") > infos && rowText(list).contains("Ready"));

        // The context menu acts on its own row, though no row's popup was opened yet.
        assertTrue(activity.onContextItemSelected(new RoboMenuItem(R.id.mnuEdit) {
            // The stub item supplies context menu info for position 0 with no view, which is where
            // the activity reads the row from.
            @Override public ContextMenu.ContextMenuInfo getMenuInfo() { return new AdapterView.AdapterContextMenuInfo(null, 0, 0); }
        }));
        // Edit from the context menu starts the editor with the row index under "EDIT".
        assertEquals(0, started(activity, EditTcpServerActivity.class).getIntExtra("EDIT", -1));

        // Select: it becomes the current server and is saved as selected.
        shadowOf(list).performItemClick(0);
        // Selecting row 0 makes its server current and connected, and the file's header then
        // starts with "###0".
        assertSame(server, MmRemoteController.com());
        assertTrue(server.isConnected());
        assertTrue(savedServers(), savedServers().startsWith("###0\n"));

        PopupMenu menu = openRowMenu(list);
        // Once the server is selected, its Select item reads "Reconnect".
        assertEquals("Reconnect", menu.getMenu().findItem(R.id.mnuSelect).getTitle().toString());
        click(menu, R.id.mnuShowPermissions);
        // The dialog appears only after the GetPermissions round trip, hence the wait.
        waitFor("the permissions", 5000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.startsWith("You have these permissions:\n - Read status and library\n"));
        assertTrue(message, message.endsWith("You DO NOT have these permissions:\n - No permissions here."));
        assertTrue(player.received().contains("GetPermissions"));

        // A connection accepted after this count shows that Reconnect opened a new one.
        int connections = player.connectionsAccepted();
        click(openRowMenu(list), R.id.mnuSelect);
        waitFor("a new connection", 5000, () -> player.connectionsAccepted() > connections);

        // Removing the only server empties the list, clears the current server and writes "###-1"
        // as the whole file.
        click(openRowMenu(list), R.id.mnuRemove);
        waitFor("the server removed", 5000, () -> MmRemoteController.get().getServers().isEmpty());
        assertEquals(Collections.emptyList(), MmRemoteController.get().getServers());
        assertNull(MmRemoteController.com());
        assertEquals("###-1", savedServers());
        // With no servers the empty panel replaces the list, and a search for servers starts whose
        // progress bar must end.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pnlEmpty).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        waitFor("the search for servers", 5000, () -> activity.findViewById(R.id.prgLoading).getVisibility() == View.GONE);
    }

    private int count(String command) {
        return Collections.frequency(player.received(), command);
    }

    private static PopupMenu openRowMenu(ListView list) {
        shadowOf(list).populateItems();
        list.getChildAt(0).findViewById(R.id.btnMenu).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private static void click(PopupMenu menu, int id) {
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(id));
    }

    /** A UDP server's async send, made on the main thread, sends in the background and hands the reply to its callback. */
    @Test
    public void udpServerAsyncSendCallsBack() throws Exception {
        try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // The one-element array lets the callback lambda store the response for the test
            // thread.
            NetworkResponse[] got = new NetworkResponse[1];
            // The request goes to the peer socket on loopback; the callback is checked later.
            new UdpServer("PC", "127.0.0.1", peer.getLocalPort()).sendRequestAsync(NetworkRequest.Create(Commands.GetVersion), r -> got[0] = r);
            DatagramPacket request = new DatagramPacket(new byte[2048], 2048);
            peer.setSoTimeout(5000);
            peer.receive(request);
            byte[] reply = "{\"cv\":12,\"sv\":\"5.0.4.1\",\"s\":0}".getBytes();
            // The reply goes back to the request's source address, which is where the server is
            // waiting for it.
            peer.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
            waitFor("the callback", 5000, () -> got[0] != null);
            // The response parsed from the reply reports success and communication version 12.
            assertTrue(got[0].Success());
            assertEquals(12, got[0].CommunicationVersion);
        }
    }
}
