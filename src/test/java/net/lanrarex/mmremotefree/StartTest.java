package net.lanrarex.mmremotefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.lanrarex.mmremotefree.activities.HelpActivity;
import net.lanrarex.mmremotefree.activities.MediaMonkeyRemoteActivity;
import net.lanrarex.mmremotefree.communication.Commands;
import net.lanrarex.mmremotefree.communication.NetworkRequest;
import net.lanrarex.mmremotefree.communication.Tcp.TcpServer;
import net.lanrarex.mmremotefree.mediamonkey.DataClient;
import net.lanrarex.mmremotefree.mediamonkey.MmRemoteController;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The program starts as Android starts it: the application, then the launcher activity. */
public class StartTest extends AppTestBase {

    @Test
    public void startsMainScreenAndFirstRunHelp() throws Exception {
        // No activity has been built yet, so the application's own start-up must already have made
        // the controller.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MMRApplication);
        assertNotNull(MmRemoteController.get());

        // setup() runs the lifecycle up to a resumed, visible activity, so the tabs, drawer and
        // fragment all exist by now.
        ActivityController<MediaMonkeyRemoteActivity> ac = Robolectric.buildActivity(MediaMonkeyRemoteActivity.class).setup();
        MediaMonkeyRemoteActivity activity = ac.get();

        ActionBar bar = activity.getActionBar();
        assertEquals(3, bar.getTabCount());
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        assertNotNull(drawer.findViewById(R.id.lstDrawerMenu));
        // The drawer layout is expected to hold exactly three child views.
        assertEquals(3, drawer.getChildCount());
        assertNotNull(activity.getFragmentManager().findFragmentById(R.id.fragPlayerSettings));

        // No server is saved, so the first-run help opens.
        Intent next = shadowOf(activity).getNextStartedActivity();
        // The next started intent is taken from the activity's queue, and its target class is
        // compared by name.
        assertEquals(HelpActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void restartLoadsSavedServerAndShowsPolledStatus() throws Exception {
        startPlayer();
        connectToPlayer();
        // The app's process ends and starts again: the controller is made anew from "servers2".
        MmRemoteController.get().onDestroy(RuntimeEnvironment.getApplication());
        MmRemoteController.create(RuntimeEnvironment.getApplication());
        assertEquals(1, MmRemoteController.get().getServers().size());
        assertEquals(player.port(), ((TcpServer) MmRemoteController.com()).getPort());

        MediaMonkeyRemoteActivity activity = Robolectric.buildActivity(MediaMonkeyRemoteActivity.class).setup().get();
        TextView title = activity.findViewById(R.id.txtTitle);
        // Status polling: the Media tab shows what the stand-in plays.
        waitFor("the current title", 5000, () -> player.currentTitle().equals(title.getText().toString()));
        assertTrue(player.received().contains("GetStatus"));
        assertEquals("1 / 8", ((TextView) activity.findViewById(R.id.txtPlaylistStatus)).getText().toString());
    }

    @Test
    public void replyIsReadWhenItsEndMarkerComesInTwoReads() throws Exception {
        startPlayer().splitMarker = true;
        // A TcpServer is built directly, without the controller, so only the reply reading is
        // tested.
        assertTrue(new TcpServer("PC", "127.0.0.1", player.port()).sendRequest(NetworkRequest.Create(Commands.GetVersion)).Success());
    }

    /** Each status poll runs on a thread of its own, which ends after the poll. */
    @Test
    public void pollThreadsEndAfterTheirPoll() throws Exception {
        DataClient data = MmRemoteController.get().getDataClient();
        List<Thread> polls = new ArrayList<>();
        synchronized (data) { // the polls wait for this lock, so their threads can be found
            // Each reload starts a poll on a new thread, which then blocks on the data client's
            // lock held here.
            for (int i = 0; i < 3; i++) data.reload();
            waitFor("the polls", 5000, () -> {
                polls.clear();
                // Threads are matched by a stack frame in DataClient.tick, so they must be found
                // while they are blocked.
                Thread.getAllStackTraces().forEach((t, s) -> { if (Arrays.toString(s).contains("DataClient.tick")) polls.add(t); });
                return polls.size() >= 3;
            });
        }
        // Once the lock is released, the three polls run, and each of their threads must have
        // ended within 5 s.
        waitFor("the poll threads to end", 5000, () -> polls.stream().noneMatch(Thread::isAlive));
    }
}
