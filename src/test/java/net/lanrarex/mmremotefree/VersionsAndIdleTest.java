package net.lanrarex.mmremotefree;

import static net.lanrarex.mmremotefree.ServerEditorTest.rowText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

import net.lanrarex.mmremotefree.activities.ErrorActivity;
import net.lanrarex.mmremotefree.activities.HelpActivity;
import net.lanrarex.mmremotefree.activities.MediaMonkeyRemoteActivity;
import net.lanrarex.mmremotefree.activities.ServersActivity;
import net.lanrarex.mmremotefree.mediamonkey.MmRemoteController;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import playerstub.PlayerServer;

/** Servers of other versions or without permissions (jobs 2, 6, 9) and the idle shutdown (job 22). */
public class VersionsAndIdleTest extends AppTestBase {

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private interface Edit { void apply(JSONObject data) throws Exception; }

    /** A copy of the stand-in's data with one change, beside a link to its art. */
    private File data(Edit edit) throws Exception {
        File dir = folder.newFolder();
        Files.createSymbolicLink(new File(dir, "art").toPath(), new File("stubs/player/art").getAbsoluteFile().toPath());
        JSONObject d = new JSONObject(new String(Files.readAllBytes(DATA.toPath()), StandardCharsets.UTF_8));
        edit.apply(d);
        File f = new File(dir, "data.json");
        Files.write(f.toPath(), d.toString().getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private File communicationVersion(int version) throws Exception {
        return data(d -> d.getJSONObject("server").put("communicationVersion", version));
    }

    /** Replaces the running stand-in by one on the same port with other data. */
    private void restartPlayer(File data) throws Exception {
        int port = player.port();
        player.stop();
        // Its UDP port is freed once its reading thread has left receive().
        for (long end = System.currentTimeMillis() + 2000; ; Thread.sleep(50)) {
            try {
                player = PlayerServer.start("127.0.0.1", port, data);
                return;
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) throw e;
            }
        }
    }

    @Test
    public void versionAndPermissionErrorsShowTheirPanels() throws Exception {
        player = PlayerServer.start("127.0.0.1", 0, communicationVersion(11));
        connectToPlayer();
        MediaMonkeyRemoteActivity main = Robolectric.buildActivity(MediaMonkeyRemoteActivity.class).setup().get();
        TextView error = main.findViewById(R.id.txtError);
        // Errors show after a 7 s grace period (real time) after resuming.
        run("the error panel", 10000, 100, () -> main.findViewById(R.id.pnlError).getVisibility() == View.VISIBLE);
        assertEquals("Error: The server on the computer is outdated.\nTap for more information.", error.getText().toString());
        error.performClick();
        Activity errors = Robolectric.buildActivity(ErrorActivity.class, started(main, ErrorActivity.class)).setup().get();
        waitFor("the panels", 1000, () -> visible(errors, R.id.pnlErrorOutdatedServer));
        assertTrue(!visible(errors, R.id.pnlErrorOutdatedApp) && !visible(errors, R.id.pnlErrorNoPermissions));
        // The server list tells of it too.
        ListView list = Robolectric.buildActivity(ServersActivity.class).setup().get().findViewById(R.id.lstServers);
        waitFor("the row", 5000, () -> rowText(list).contains("Ready"));
        assertTrue(rowText(list), rowText(list).contains("5.0.4.1\nMust be updated!\n"));

        // A server newer than the app.
        restartPlayer(communicationVersion(13));
        run("the outdated app", 5000, 1000, () -> visible(errors, R.id.pnlErrorOutdatedApp));
        assertTrue(!visible(errors, R.id.pnlErrorOutdatedServer) && !visible(errors, R.id.pnlErrorNoPermissions));
        errors.findViewById(R.id.btnOpenGooglePlay).performClick();
        assertEquals("market://details?id=net.example.mmremotefree", started(errors, i -> Intent.ACTION_VIEW.equals(i.getAction())).getDataString());

        // The same server, now giving this device no permissions.
        restartPlayer(data(d -> {
            d.getJSONObject("server").put("communicationVersion", 13);
            JSONArray perms = d.getJSONArray("permissions");
            for (int i = 0; i < perms.length(); i++) perms.getJSONObject(i).put("Value", false);
        }));
        run("no permissions", 5000, 1000, () -> visible(errors, R.id.pnlErrorNoPermissions));
        assertTrue(error.getText().toString(), error.getText().toString().endsWith("Error: This device has no permissions on the server.\nTap for more information."));

        // The server goes away while the phone's Wi-Fi is not connected.
        player.stop();
        run("the Wi-Fi error", 5000, 1000, () -> visible(errors, R.id.pnlErrorWifiDisconnected));
        assertTrue(!visible(errors, R.id.pnlErrorNoPermissions) && !visible(errors, R.id.pnlErrorConnection));
        errors.findViewById(R.id.btnOpenWifi2).performClick();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, started(errors, i -> Settings.ACTION_WIRELESS_SETTINGS.equals(i.getAction())).getAction());
    }

    @Test
    public void autoDetectTellsOfServerForAnotherVersion() throws Exception {
        player = PlayerServer.start("0.0.0.0", 12512, communicationVersion(101));
        MediaMonkeyRemoteActivity main = Robolectric.buildActivity(MediaMonkeyRemoteActivity.class).create().get();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, started(main, HelpActivity.class)).setup().get();
        waitFor("the dialog", 5000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Wrong app/server combination", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Found a server, but it was of the wrong version."));
        waitFor("the question", 1000, () -> visible(help, R.id.pnlServerQuestion));
        assertEquals("No server detected.", ((TextView) help.findViewById(R.id.txtFoundServer)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(player.received().contains("GetConnectionString"));
        assertEquals(Collections.emptyList(), MmRemoteController.get().getServers());

        // The server list's search says so in its message.
        ServersActivity servers = Robolectric.buildActivity(ServersActivity.class).setup().get();
        servers.findViewById(R.id.btnAutodetect2).performClick();
        waitFor("the search", 5000, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Found no suitable servers. Saw another"));
        assertEquals(Collections.emptyList(), MmRemoteController.get().getServers());
    }

    @Test
    public void serverListShowsUpdateNotice() throws Exception {
        player = PlayerServer.start("127.0.0.1", 0, data(d -> d.getJSONObject("server").put("updateAvailable", true)));
        ActivityController<MediaMonkeyRemoteActivity> main = Robolectric.buildActivity(MediaMonkeyRemoteActivity.class).setup();
        // The user goes to the server list and adds the server (as the editor does), then returns to the list.
        main.pause();
        ActivityController<ServersActivity> servers = Robolectric.buildActivity(ServersActivity.class).setup();
        servers.pause();
        connectToPlayer();
        run("the status", 5000, 250, () -> MmRemoteController.status().isServerUpdateAvailable());
        servers.resume();
        ListView list = servers.get().findViewById(R.id.lstServers);
        waitFor("the row", 5000, () -> rowText(list).contains("Ready"));
        assertTrue(rowText(list), rowText(list).contains("5.0.4.1\nUpdate available!\n"));
        // Back on the main screen, a message tells of it.
        servers.pause();
        main.resume();
        assertTrue(ShadowToast.showedToast("There is an update available for your server!"));
    }

    /**
     * The app reads the wall clock with System.currentTimeMillis; instrumenting the two classes that
     * read it for the idle rule makes them read Robolectric's clock, which the test moves on.
     */
    @Test
    @Config(instrumentedPackages = {"net.lanrarex.mmremotefree.MMRApplication", "net.lanrarex.mmremotefree.mediamonkey.MmRemoteController"})
    public void idleAppStopsPollingAfterFifteenMinutesUnlessPlaying() throws Exception {
        startPlayer();
        connectToPlayer();
        ActivityController<MediaMonkeyRemoteActivity> main = Robolectric.buildActivity(MediaMonkeyRemoteActivity.class).setup();
        run("the status", 5000, 250, () -> MmRemoteController.status().isLoaded());
        main.pause().stop(); // the user leaves the app

        later(Duration.ofMinutes(14));
        assertPolling(true);
        later(Duration.ofMinutes(2));
        assertPolling(false);

        // Opened again, it polls again; left while playing, it keeps polling.
        main = Robolectric.buildActivity(MediaMonkeyRemoteActivity.class).setup();
        main.get().findViewById(R.id.btnPlay).performClick();
        run("playing", 5000, 250, () -> MmRemoteController.status().isPlaying());
        main.pause().stop();
        later(Duration.ofMinutes(16));
        assertPolling(true);
    }

    private int polls() {
        return Collections.frequency(player.received(), "GetStatus");
    }

    /**
     * Moves the app's clock on at once and runs the one poll then due (not one per interval); its
     * request, sent unless the app stops polling at that tick, is given a second to arrive.
     */
    private void later(Duration d) throws Exception {
        int before = polls();
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + d.toMillis());
        shadowOf(Looper.getMainLooper()).idle();
        for (long end = System.currentTimeMillis() + 1000; polls() == before && System.currentTimeMillis() < end; ) Thread.sleep(20);
    }

    /** Whether the stand-in is asked for the status again in the next 30 s of the app's clock. */
    private void assertPolling(boolean expected) throws Exception {
        int before = polls();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        if (expected) waitFor("a status poll", 3000, () -> polls() > before);
        else for (long end = System.currentTimeMillis() + 500; System.currentTimeMillis() < end; Thread.sleep(50))
            assertEquals(before, polls());
    }

    private static boolean visible(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
