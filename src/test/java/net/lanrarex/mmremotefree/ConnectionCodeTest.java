/*
 * Adds a server from a connection code, either typed into the servers screen's menu dialog or
 * carried in a QR link, and checks that the app resolves the code over https through a local web
 * service on which the test player has published itself. The static block points host-name lookup
 * and TLS trust at files that WebServiceStandIn provides. startServices checks that the hosts file
 * is in effect, then starts the player and the web service. Each test then enters or opens a code
 * and polls until the server is in MmRemoteController's list, is the active connection and shows
 * in the list view.
 */
package net.lanrarex.mmremotefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.net.InetAddress;

import net.lanrarex.mmremotefree.activities.MediaMonkeyRemoteActivity;
import net.lanrarex.mmremotefree.activities.ServersActivity;
import net.lanrarex.mmremotefree.communication.AServer;
import net.lanrarex.mmremotefree.communication.Tcp.TcpServer;
import net.lanrarex.mmremotefree.mediamonkey.MmRemoteController;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import playerstub.WebServiceStandIn;

/** Job 7: a server added from a connection code (menu dialog) or a QR link, looked up through the web stand-in. */
public class ConnectionCodeTest extends AppTestBase {
    static {
        // The app's https addresses reach the web stand-in on 127.0.0.1, which it trusts.
        System.setProperty("jdk.net.hosts.file", WebServiceStandIn.HOSTS.getAbsolutePath());
        // Using the service's keystore as the trust store lets the app's https calls accept the
        // local service's certificate.
        System.setProperty("javax.net.ssl.trustStore", WebServiceStandIn.KEYSTORE.getAbsolutePath());
    }

    /**
     * Set in startServices; stays null when a test fails before that point, which is why stopWeb
     * checks for null.
     */
    private WebServiceStandIn web;

    @After
    public void stopWeb() {
        if (web != null) web.stop();
    }

    private void startServices() throws Exception {
        // Fails early with the needed JVM flag when the hosts file is not in effect: the
        // assertion's own message says the property must be set before the JVM's first name
        // lookup.
        assertEquals("the JVM needs -Djdk.net.hosts.file=" + WebServiceStandIn.HOSTS + " before its first name lookup",
                "127.0.0.1", InetAddress.getByName("www.app-service.example").getHostAddress());
        startPlayer();
        // Port 443 lets the app's https addresses reach the service without a port in the URL.
        web = WebServiceStandIn.start(443);
        // Publishing the player lets the service answer a lookup of the player's connection code
        // with that player's details.
        web.publish(player);
    }

    /** The player stand-in's entry in the app's server list, once it is there. */
    private TcpServer added() {
        // Matches a TcpServer by the player's port and returns null until the code lookup has
        // added it, which is the condition the tests poll for.
        for (AServer s : MmRemoteController.get().getServers())
            if (s instanceof TcpServer && ((TcpServer) s).getPort() == player.port()) return (TcpServer) s;
        return null;
    }

    /**
     * Searches the view tree depth first and returns the first EditText it meets, so the test
     * needs no layout ids from the dialog; it gives null when the tree has none.
     */
    private static EditText editText(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = editText(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        return null;
    }

    private void enterCode(ServersActivity servers, String code) {
        // Calls the menu handler directly instead of opening the options menu; the dialog it shows
        // is then fetched as the latest AlertDialog.
        servers.onOptionsItemSelected(new RoboMenuItem(R.id.mnuEnterConnectionString));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        editText(dialog.getWindow().getDecorView()).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void connectionCodeFromMenuAddsServer() throws Exception {
        startServices();
        MediaMonkeyRemoteActivity main = Robolectric.buildActivity(MediaMonkeyRemoteActivity.class).setup().get();
        ListView drawer = main.findViewById(R.id.lstDrawerMenu);
        drawer.performItemClick(null, 2, 2);
        // Skips other activities the drawer click may have started until the ServersActivity
        // Intent turns up; if none comes, getNextStartedActivity returns null and the loop fails
        // on getComponent.
        Intent started;
        do started = shadowOf(main).getNextStartedActivity();
        while (!started.getComponent().getClassName().equals(ServersActivity.class.getName()));
        ServersActivity servers = Robolectric.buildActivity(ServersActivity.class, started).setup().get();

        // An unknown code must produce both the general locate failure and a message naming the
        // code, and the lookup must still have reached the service with the code as its guid.
        enterCode(servers, "ZZZZZZ");
        waitFor("the unknown code's error", 5000, () -> ShadowToast.showedToast("Couldn't locate this server. Are you sure it's running?"));
        assertTrue(ShadowToast.showedToast("No server has shown the connection code 'ZZZZZZ'."));
        assertTrue(web.received().contains("/Tools/RetrieveConnectionString?guid=ZZZZZZ"));

        enterCode(servers, player.connectionCode());
        waitFor("the server from the code", 5000, () -> added() != null);
        waitFor("the message", 5000, () -> ShadowToast.showedToast("Added your server, and connected to it."));
        assertEquals("Living Room PC", added().getName());
        // The added server must also become the current connection, which the status request
        // reaching the player confirms.
        assertEquals(added(), MmRemoteController.com());
        waitFor("the list", 5000, () -> texts(servers.findViewById(R.id.lstServers)).contains("Living Room PC"));
        waitFor("a status request", 5000, () -> player.received().contains("GetStatus"));
    }

    @Test
    public void qrLinkAddsServer() throws Exception {
        startServices();
        // The QR link carries the code in its cs query parameter; setClass sends it straight to
        // ServersActivity, as if the system had resolved the link.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-service.example/qr/server/?cs=" + player.connectionCode()));
        link.setClass(RuntimeEnvironment.getApplication(), ServersActivity.class);
        ServersActivity servers = Robolectric.buildActivity(ServersActivity.class, link).setup().get();
        waitFor("the server from the QR link", 5000, () -> added() != null);
        // A progress dialog is up while the lookup runs; this reference is kept so the next wait
        // can check that it closes once the server is added.
        Dialog working = ShadowDialog.getLatestDialog();
        assertTrue(working instanceof ProgressDialog);
        waitFor("the dialog to close", 5000, () -> !working.isShowing());
        assertTrue(web.received().contains("/Tools/RetrieveConnectionString?guid=" + player.connectionCode()));
        waitFor("the list", 5000, () -> texts(servers.findViewById(R.id.lstServers)).contains("Living Room PC"));
        assertEquals("Living Room PC", added().getName());
    }
}
