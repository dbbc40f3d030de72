/*
 * Opens the settings screens from the main activity's drawer and checks what their entries do. The
 * submenus open with their titles and expected preferences, and the advanced entry clears the art
 * cache. The help entries give about text, mail and crash report intents, the tutorial and a log
 * export, and the bonus screen's e-mail check is refused by a local web service. Each screen is a
 * real activity built from the intent the previous screen started: open picks TutorialActivity or
 * SettingsActivity by the intent's class name. tap runs a preference's click through reflection,
 * passing the fragment's preference screen.
 */
package net.lanrarex.mmremotefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.webkit.WebView;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.lanrarex.mmremotefree.activities.MediaMonkeyRemoteActivity;
import net.lanrarex.mmremotefree.activities.TutorialActivity;
import net.lanrarex.mmremotefree.mediamonkey.MmRemoteController;
import net.lanrarex.mmremotefree.settings.SettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import playerstub.WebServiceStandIn;

/** Job 35: the settings screens and what their entries do. */
public class SettingsScreensTest extends AppTestBase {
    static {
        // The donation check's https address reaches the web stand-in on 127.0.0.1, which it trusts.
        System.setProperty("jdk.net.hosts.file", WebServiceStandIn.HOSTS.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStore", WebServiceStandIn.KEYSTORE.getAbsolutePath());
    }

    /**
     * Kept so the status wait and the drawer click act on the same main activity.
     */
    private MediaMonkeyRemoteActivity main;
    private WebServiceStandIn web;

    @After
    public void stopWeb() {
        // Only the donation test starts the web service, so other tests leave it null.
        if (web != null) web.stop();
    }

    /** Connects to the player stand-in and opens Settings from the app's drawer. */
    private Activity openSettings() throws Exception {
        startPlayer();
        connectToPlayer();
        main = Robolectric.buildActivity(MediaMonkeyRemoteActivity.class).setup().get();
        // Waiting for the current track ensures the connection is up; drawer item 4 then opens
        // Settings.
        waitFor("the status", 5000, () -> MmRemoteController.status().currentlyPlaying() != null);
        ((ListView) main.findViewById(R.id.lstDrawerMenu)).performItemClick(null, 4, 4);
        return open(main);
    }

    /** Builds the settings screen the given activity started last. */
    private static Activity open(Activity from) {
        // Consumes the newest unused started intent, so each call follows the screen most recently
        // opened.
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> screen = intent.getComponent().getClassName().equals(TutorialActivity.class.getName())
                ? TutorialActivity.class : SettingsActivity.class;
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static Preference preference(Activity settings, String key) {
        return ((PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.pnlFragment)).findPreference(key);
    }

    private static void tap(Activity settings, String key) {
        // The preference's click entry point is called by reflection with the owning screen, so
        // the preference acts as if it had been tapped, starting its intent or opening its dialog.
        ReflectionHelpers.callInstanceMethod(preference(settings, key), "performClick", ClassParameter.from(PreferenceScreen.class,
                ((PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.pnlFragment)).getPreferenceScreen()));
    }

    private static Activity openEntry(Activity settings, String key) {
        tap(settings, key);
        return open(settings);
    }

    @Test
    public void everySettingsScreenOpens() throws Exception {
        Activity settings = openSettings();
        assertEquals("Settings", settings.getActionBar().getTitle());
        // Each row holds the entry's key, the title the opened screen must show, and the key of a
        // preference that must be on it.
        String[][] screens = {{"btnSettingsGeneral", "General settings", "pref_fullscreen"},
                {"btnSettingsAdvanced", "Advanced settings", "btnClearArtCache"},
                {"btnSettingsHelp", "Help settings", "btnAbout"},
                {"btnBuy", "Bonus feature settings", "pref_nonplay_donationemail"}};
        for (String[] screen : screens) {
            Activity sub = openEntry(settings, screen[0]);
            assertEquals(screen[1], sub.getActionBar().getTitle());
            assertTrue(screen[2], preference(sub, screen[2]) != null);
        }
        // The licences screen opens from the help screen and must list at least one entry.
        Activity licences = openEntry(openEntry(settings, "btnSettingsHelp"), "btnLicenses");
        assertEquals("Libraries and licenses", licences.getActionBar().getTitle());
        assertTrue(((PreferenceFragment) licences.getFragmentManager().findFragmentById(R.id.pnlFragment)).getPreferenceScreen().getPreferenceCount() > 0);
    }

    @Test
    public void advancedSettingsClearArtCache() throws Exception {
        tap(openEntry(openSettings(), "btnSettingsAdvanced"), "btnClearArtCache");
        // The message comes after the cache is cleared, so the test waits for it.
        waitFor("the message", 2000, () -> ShadowToast.showedToast("Removed all cached album art files."));
    }

    @Test
    public void helpEntriesDoTheirWork() throws Exception {
        Activity help = openEntry(openSettings(), "btnSettingsHelp");
        String about = preference(help, "btnAbout").getSummary().toString();
        // The about summary carries the app version, the server version from the player and the
        // remote ID.
        assertTrue(about, about.contains("\nApp version: v2.25\nServer version: 5.0.4.1\nRemoteID: "));

        tap(help, "btnSendEmail");
        // The started intent wraps the send intent in EXTRA_INTENT, so it is unwrapped before
        // checking.
        Intent mail = shadowOf(help).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        tap(help, "btnSendCrash");
        Intent report = shadowOf(help).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(report.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(" Error Report"));
        // The crash report's text includes the app version line.
        assertTrue(report.getStringExtra(Intent.EXTRA_TEXT).contains("App version: v2.25, 91, 12"));

        Activity tutorial = openEntry(help, "btnStartTutorial");
        assertEquals("https://www.tutorial-host.example/Tutorial",
                shadowOf((WebView) tutorial.findViewById(R.id.webView)).getLastLoadedUrl());
        // A bad title moves to the backup once; the backup is then left to load, however slowly.
        WebView view = tutorial.findViewById(R.id.webView);
        shadowOf(view).getWebChromeClient().onReceivedTitle(view, "Not Found");
        shadowOf(view).getWebViewClient().onPageStarted(view, "https://backup-host.example/Tutorial", null);
        int toasts = ShadowToast.shownToastCount();
        // No new toast within 5.5 s shows the backup page is left loading rather than abandoned.
        runFor(5500);
        assertEquals(toasts, ShadowToast.shownToastCount());

        tap(help, "btnExportLog");
        String prefix = "Exported to ";
        waitFor("the export message", 2000, () -> ShadowToast.getTextOfLatestToast().startsWith(prefix));
        // The export path is read from the toast after its prefix, and the file must contain the
        // logged click.
        File log = new File(ShadowToast.getTextOfLatestToast().substring(prefix.length()));
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("HelpSettingsFragment, onPreferenceClick, btnExportLog"));
    }

    @Test
    public void donationEmailCheckIsRefused() throws Exception {
        // Listening on 443 lets the donation check's https address reach it on 127.0.0.1.
        web = WebServiceStandIn.start(443);
        Activity bonus = openEntry(openSettings(), "btnBuy");
        tap(bonus, "pref_nonplay_donationemail");
        // Tapping the e-mail preference opens its edit dialog, the latest alert dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditTextPreference) preference(bonus, "pref_nonplay_donationemail")).getEditText().setText("Fan@Example.com");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor("the donation check", 5000, () -> !web.received().isEmpty());
        String uuid = MmRemoteController.settings().getUniqueID();
        assertTrue(web.received().get(0), web.received().get(0).startsWith("/Bonus/ValidateSafe?e=fan_example_com&u=" + uuid));
        waitFor("the verdict", 5000, () -> "Bonus features are not acquired.\nClick to refresh."
                .equals(String.valueOf(preference(bonus, "btnStatus").getSummary())));
        assertFalse(MmRemoteController.settings().hasBonusFeatures());
        assertTrue(ShadowToast.showedToast("Couldn't activate bonus features. See the 'Status' field at the top of this screen for details."));
    }
}
