/*
 * Checks the main screen's message and error panels against the connection state. With no servers,
 * the no-servers panel shows and its button opens the server list; once a connected player has an
 * empty now-playing list, the no-music panel replaces it. A second test has the player report its
 * music program as not running, follows the error text to ErrorActivity and its buttons, then
 * stops the player so both screens switch to the connection error. Panel changes come from the
 * app's background polling, so each check waits instead of asserting at once.
 */
package net.lanrarex.mmremotefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import net.lanrarex.mmremotefree.activities.ErrorActivity;
import net.lanrarex.mmremotefree.activities.MediaMonkeyRemoteActivity;
import net.lanrarex.mmremotefree.activities.NetworkHelpActivity;
import net.lanrarex.mmremotefree.activities.ServersActivity;
import net.lanrarex.mmremotefree.communication.Commands;
import net.lanrarex.mmremotefree.communication.NetworkRequest;
import net.lanrarex.mmremotefree.mediamonkey.MmRemoteController;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The main screen's message panel (no servers, no music, errors) and the error screen. */
public class ErrorsTest extends AppTestBase {

    @Test
    public void messagePanelShowsNoServersThenNoMusic() throws Exception {
        MediaMonkeyRemoteActivity main = Robolectric.buildActivity(MediaMonkeyRemoteActivity.class).setup().get();
        View noServers = main.findViewById(R.id.pnlNoServers), noMusic = main.findViewById(R.id.pnlNoMusic);
        // The panel appears once the controller finds it has no servers, which takes a moment
        // after setup, hence the 2 s wait.
        waitFor("the panel", 2000, () -> main.findViewById(R.id.pnlMessage).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, noServers.getVisibility());
        assertEquals(View.GONE, noMusic.getVisibility());
        main.findViewById(R.id.btnToServers).performClick();
        started(main, ServersActivity.class);

        // A server is added whose now playing list is empty.
        startPlayer();
        // The player is connected only after the main screen exists, so the same activity must
        // switch panels on its own.
        connectToPlayer();
        // Clearing the playlist through the app's own connection makes the next status poll see an
        // empty list, which brings up the no-music panel.
        assertTrue(MmRemoteController.com().sendRequest(NetworkRequest.Create(Commands.ClearPlaylist)).Success());
        run("the no-music panel", 5000, 100, () -> noMusic.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, noServers.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.pnlLoadingStatus).getVisibility());

        main.findViewById(R.id.btnToLibrary).performClick();
        run("the library", 2000, 100, () -> main.findViewById(R.id.pnlMessage).getVisibility() == View.GONE);
        // The library button selects navigation index 2, the library tab, which hides the message
        // panel.
        assertEquals(2, main.getActionBar().getSelectedNavigationIndex());
    }

    @Test
    public void playerNotRunningThenServerStopped() throws Exception {
        // The phone is on Wi-Fi.
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Robolectric's connectivity shadow makes the app see a connected Wi-Fi network.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        startPlayer();
        // The player still answers requests but reports that its music program is stopped, which
        // the app shows as this specific error rather than a connection error.
        player.setPlayerRunning(false);
        connectToPlayer();
        MediaMonkeyRemoteActivity main = Robolectric.buildActivity(MediaMonkeyRemoteActivity.class).setup().get();
        TextView error = main.findViewById(R.id.txtError);

        // Errors show only after a 7 s grace period (real time) after resuming.
        run("the error panel", 10000, 100, () -> main.findViewById(R.id.pnlError).getVisibility() == View.VISIBLE);
        // The error text ends with a tap hint; tapping it opens ErrorActivity below.
        assertEquals("Error: The music player on the computer is not running.\nTap for more information.", error.getText().toString());

        error.performClick();
        Activity errors = Robolectric.buildActivity(ErrorActivity.class, started(main, ErrorActivity.class)).setup().get();
        // The error screen shows only the panel matching this error: the music-program panel, with
        // the connection panel hidden.
        assertEquals(View.VISIBLE, errors.findViewById(R.id.pnlErrorMediaMonkey).getVisibility());
        assertEquals(View.GONE, errors.findViewById(R.id.pnlErrorConnection).getVisibility());
        errors.findViewById(R.id.btnStartUpdate).performClick();
        // The update button sends LaunchUpdate to the server, which the player records among its
        // actions.
        waitFor("the update request", 5000, () -> player.actions().contains("LaunchUpdate"));
        errors.findViewById(R.id.btnOpenServerSettings).performClick();
        started(errors, ServersActivity.class);
        errors.findViewById(R.id.btnOpenNetworkTutorial).performClick();
        started(errors, NetworkHelpActivity.class);

        // The server goes away: two failed polls make it a connection error on both screens.
        player.stop();
        // Checks once a second for up to 5 s, giving the app's polling time to fail twice; the
        // error screen then swaps panels and the main screen's text changes too.
        run("the connection error", 5000, 1000, () -> errors.findViewById(R.id.pnlErrorConnection).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, errors.findViewById(R.id.pnlErrorMediaMonkey).getVisibility());
        assertEquals("Error: Cannot connect to the server on the computer.\nTap for more information.", error.getText().toString());
    }
}
