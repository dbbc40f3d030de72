/*
 * Tests server auto-detection from the server list, the first-run help and the network help pages,
 * plus one direct check of duplicate answers. Each test that expects a find starts the player
 * server on the wildcard address and fixed port 12512, so the app's broadcast reaches it.
 * assertFoundAndSaved checks three things: the player server was asked by UDP, the controller
 * holds exactly one server that is also the current one, and the stored list has the expected
 * entry. The player server is stopped by the base class after each test.
 */
package net.lanrarex.mmremotefree;

import static net.lanrarex.mmremotefree.ServerEditorTest.rowText;
import static net.lanrarex.mmremotefree.ServerEditorTest.savedServers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.lanrarex.mmremotefree.activities.HelpActivity;
import net.lanrarex.mmremotefree.activities.MediaMonkeyRemoteActivity;
import net.lanrarex.mmremotefree.activities.NetworkHelpActivity;
import net.lanrarex.mmremotefree.activities.ServersActivity;
import net.lanrarex.mmremotefree.communication.AServer;
import net.lanrarex.mmremotefree.communication.AutoDetect;
import net.lanrarex.mmremotefree.communication.Tcp.TcpServer;
import net.lanrarex.mmremotefree.mediamonkey.MmRemoteController;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import playerstub.PlayerServer;

/**
 * Auto-detect by UDP broadcast. Inside the test's network namespace the app's subnet broadcast is
 * 127.0.0.255, which reaches a stand-in bound to 0.0.0.0.
 */
public class AutoDetectTest extends AppTestBase {

    /**
     * The expected start of the stored server entry after a find; assertFoundAndSaved checks that
     * the saved list is "###0" and a newline followed by this text.
     */
    private static final String SAVED = "v3;0;Living Room PC;02-00-5E-10-20-30;pw was here;7d3f2a10-5c4b-4e8a-9b21-3f6c0d9e8a41;";

    @Test
    public void serverListSearchesByButtonAndMenu() throws Exception {
        // No player server is running yet, so the search that starts on opening ends empty and the
        // empty panel shows.
        ServersActivity activity = Robolectric.buildActivity(ServersActivity.class).setup().get();
        View spinner = activity.findViewById(R.id.prgLoading);
        ListView list = activity.findViewById(R.id.lstServers);
        waitFor("the search on opening", 5000, () -> spinner.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pnlEmpty).getVisibility());

        // Started only after the empty search, so this button press is what finds it.
        startDetectablePlayer();
        activity.findViewById(R.id.btnAutodetect2).performClick();
        // The spinner shows as soon as the click returns, before any answer arrives.
        assertEquals(View.VISIBLE, spinner.getVisibility());
        waitFor("the found server", 5000, () -> spinner.getVisibility() == View.GONE && rowText(list).contains("5.0.4.1"));
        assertTrue(rowText(list), rowText(list).startsWith("Living Room PC\nReady\n5.0.4.1\nFull"));
        assertEquals(View.GONE, activity.findViewById(R.id.pnlEmpty).getVisibility());
        assertFoundAndSaved();

        // Searching again from the menu finds the same server and keeps one entry.
        int asks = Collections.frequency(player.received(), "GetConnectionString");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.mnuAutodetect));
        waitFor("the second search", 5000, () -> spinner.getVisibility() == View.GONE
                && Collections.frequency(player.received(), "GetConnectionString") > asks);
        // A second find of the same server must not add a second entry.
        assertFoundAndSaved();

        // With no current server, finding the stored server selects its stored entry.
        MmRemoteController.get().setCurrentServer(null);
        activity.findViewById(R.id.btnAutodetect2).performClick();
        waitFor("the third search", 5000, () -> spinner.getVisibility() == View.GONE);
        assertFoundAndSaved();
    }

    @Test
    public void serverListOpensWithOneSearch() throws Exception {
        // Started before the activity, so the search made on opening finds it; exactly one ask
        // shows that opening searches only once.
        startDetectablePlayer();
        ServersActivity activity = Robolectric.buildActivity(ServersActivity.class).setup().get();
        waitFor("the found server", 5000, () -> activity.findViewById(R.id.prgLoading).getVisibility() == View.GONE);
        assertEquals(1, Collections.frequency(player.received(), "GetConnectionString"));
        assertFoundAndSaved();
    }

    @Test
    public void firstRunHelpFindsServer() throws Exception {
        startDetectablePlayer();
        // Only created, not set up: on first run the main activity starts HelpActivity, which the
        // test then builds from that intent.
        MediaMonkeyRemoteActivity main = Robolectric.buildActivity(MediaMonkeyRemoteActivity.class).create().get();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), intent.getComponent().getClassName());
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        View next = help.findViewById(R.id.btnNext);
        TextView found = help.findViewById(R.id.txtFoundServer);
        // Next only becomes visible once a server has been found.
        waitFor("the found server", 5000, () -> next.getVisibility() == View.VISIBLE);
        assertEquals("Server detected. Click Next to continue.", found.getText().toString());
        assertEquals(View.GONE, help.findViewById(R.id.pnlServerQuestion).getVisibility());
        assertEquals(View.GONE, help.findViewById(R.id.prgLookingForServer).getVisibility());
        assertFoundAndSaved();
        next.performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    public void networkHelpPagesSearchAgainUntilFound() throws Exception {
        // Opened without a page (as from the error screen), it searches at once.
        NetworkHelpActivity help = Robolectric.buildActivity(NetworkHelpActivity.class).setup().get();
        ViewGroup pages = help.findViewById(R.id.pnlTutorial);
        // Page 0 is shown while searching; a failed search moves to page 1, and runFor then checks
        // that no further search moves it on.
        assertEquals(0, page(pages));
        waitFor("the install page", 5000, () -> page(pages) != 0);
        runFor(500);
        assertEquals(1, page(pages));

        // Going back to page 0 starts a new search; when that search fails too, the last page
        // shows.
        help.findViewById(R.id.btnItsInstalled).performClick();
        assertEquals(0, page(pages));
        waitFor("the last page", 5000, () -> page(pages) == 2);

        startDetectablePlayer();
        help.findViewById(R.id.btnAutoDetect).performClick();
        // The help activity finishes itself once a server is found.
        waitFor("the found server", 5000, help::isFinishing);
        assertFoundAndSaved();
    }

    /** The subnet and the limited broadcast reach the same server, and both answers are handled at once. */
    @Test
    public void serverAnsweringTwoBroadcastsAtOnceIsFoundOnce() throws Exception {
        startPlayer();
        AtomicInteger found = new AtomicInteger();
        // The callback counts how many times a server is reported found.
        AutoDetect detect = new AutoDetect(server -> found.incrementAndGet());
        // Without a version in the answer, each handling asks the server for it.
        String answer = player.port() + "?Test PC?127.0.0.1?02-00-5E-10-20-30";
        // Two threads handle the same answer at once; one stored server and one callback show that
        // the duplicate is merged.
        Thread other = new Thread(() -> detect.parseConnectionString(answer));
        other.start();
        detect.parseConnectionString(answer);
        other.join();
        assertEquals(1, detect.getServers().size());
        assertEquals(1, found.get());
    }

    private void startDetectablePlayer() throws Exception {
        // The wildcard address lets the broadcast reach it; port 12512 is the one the saved entry
        // must end with.
        player = PlayerServer.start("0.0.0.0", 12512, DATA);
    }

    /** The stand-in was asked by UDP, and the server it announced is the current and saved one. */
    private void assertFoundAndSaved() throws Exception {
        assertTrue(player.received().contains("GetConnectionString"));
        List<AServer> servers = MmRemoteController.get().getServers();
        assertEquals(1, servers.size());
        TcpServer server = (TcpServer) servers.get(0);
        // The found server must be the very object the controller now uses as its current
        // connection.
        assertSame(server, MmRemoteController.com());
        assertEquals("127.0.0.1:12512", server.getIp() + ":" + server.getPort());
        assertTrue(savedServers(), savedServers().startsWith("###0\n" + SAVED));
        assertTrue(savedServers(), savedServers().endsWith(";127.0.0.1;12512"));
    }

    /**
     * Returns the index of the only visible help page, or -1 when none is visible.
     */
    private static int page(ViewGroup pages) {
        for (int i = 0; i < pages.getChildCount(); i++)
            if (pages.getChildAt(i).getVisibility() == View.VISIBLE) return i;
        return -1;
    }
}
