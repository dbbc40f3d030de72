/*
 * Checks the bonus-gated controls outside the app: the permanent notification, the lock-screen
 * remote control client and hardware media buttons. openApp sets the test billing result, connects
 * to the player and waits until the controller has recorded the bonus state and a current track,
 * so each test starts from a known state. Settings change either by tapping preferences by
 * reflection on the settings screens, or by writing shared preferences before the app opens.
 * Results are read from the notification manager's shadow, the remote control client's private
 * fields and the player's record of received commands.
 */
package net.lanrarex.mmremotefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.anjlab.android.iab.v3.TestPurchases;

import java.util.List;

import net.lanrarex.mmremotefree.activities.BuyBonusActivity;
import net.lanrarex.mmremotefree.activities.MediaMonkeyRemoteActivity;
import net.lanrarex.mmremotefree.lockscreen.MusicIntentReceiver;
import net.lanrarex.mmremotefree.mediamonkey.MmRemoteController;
import net.lanrarex.mmremotefree.settings.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Jobs 33 and 34: the permanent notification, the lock-screen controls and the hardware media buttons. */
public class NotificationTest extends AppTestBase {

    private MediaMonkeyRemoteActivity main;

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static List<Notification> notifications() {
        // Robolectric's notification manager shadow keeps every posted notification, so the tests
        // wait for the count to reach 1.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Starts the player stand-in, connects to it and opens the app (whose billing check records the bonus state). */
    private void openApp(boolean paid) throws Exception {
        TestPurchases.setPaid(paid);
        startPlayer();
        connectToPlayer();
        main = Robolectric.buildActivity(MediaMonkeyRemoteActivity.class).setup().get();
        // The billing check answers asynchronously; until then hasBonusFeatures can still hold the
        // value it had before.
        waitFor("the bonus state", 5000, () -> MmRemoteController.settings().hasBonusFeatures() == paid);
        waitFor("the status", 5000, () -> MmRemoteController.status().currentlyPlaying() != null);
    }

    /** Settings from the drawer, then "Bonus features". */
    private Activity openBonusSettings() {
        ((ListView) main.findViewById(R.id.lstDrawerMenu)).performItemClick(null, 4, 4);
        // Drawer position 4 opens settings; its btnBuy preference then starts a second
        // SettingsActivity showing the bonus preferences, built here from the Intent it started.
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        tapPreference(settings, "btnBuy");
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
    }

    private static void tapPreference(Activity settings, String key) {
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.pnlFragment);
        Preference preference = fragment.findPreference(key);
        // Preference.performClick(PreferenceScreen) is not public, so it is called by reflection;
        // it runs the preference's own click handling, which toggles a checkbox preference.
        ReflectionHelpers.callInstanceMethod(preference, "performClick",
                ClassParameter.from(PreferenceScreen.class, fragment.getPreferenceScreen()));
    }

    @Test
    public void paidPermanentNotificationShowsTrackAndControlsPlayer() throws Exception {
        openApp(true);
        Activity bonus = openBonusSettings();
        tapPreference(bonus, "pref_show_permanent_notification");
        // Turning the notification on first asks for the POST_NOTIFICATIONS runtime permission;
        // granting it afterwards lets the notification be posted.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(bonus).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

        waitFor("the notification", 5000, () -> notifications().size() == 1);
        Notification n = notifications().get(0);
        // The remote views are inflated under a throwaway parent, so their text can be read and
        // their buttons clicked.
        View big = n.bigContentView.apply(app(), new FrameLayout(app()));
        String title = player.currentTitle();
        // Both the big and the normal layout put the track title first, followed by a newline.
        assertTrue(texts(big).startsWith(title + "\n"));
        assertTrue(texts(n.contentView.apply(app(), new FrameLayout(app()))).startsWith(title + "\n"));
        assertEquals(MediaMonkeyRemoteActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        big.findViewById(R.id.btnNext).performClick();
        // Next from the notification moves the player's current index from 0 to 1.
        waitFor("next from the notification", 5000, () -> player.currentIndex() == 1);
    }

    @Test
    public void unpaidPermanentNotificationOpensBuyScreen() throws Exception {
        // Writing the preference before openApp makes the app post the notification at start
        // without visiting settings; with no purchase it shows the bonus prompt instead.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("pref_show_permanent_notification", true).commit();
        openApp(false);
        waitFor("the notification", 5000, () -> notifications().size() == 1);
        Notification n = notifications().get(0);
        assertEquals("This is a bonus feature", n.extras.getString(Notification.EXTRA_TITLE));
        // The notification's tap Intent opens the buy screen, whose text names this feature.
        Intent buy = shadowOf(n.contentIntent).getSavedIntent();
        BuyBonusActivity screen = Robolectric.buildActivity(BuyBonusActivity.class, buy).setup().get();
        assertTrue(texts(screen.findViewById(R.id.txtWhat)).contains("the permanent notification"));
    }

    /** Before Android N the notification carries the chosen pair of buttons beside play/pause. */
    @Test
    public void chosenNotificationButtonsAreShown() throws Exception {
        // SDK_INT is saved and restored in finally, so later tests in the same JVM see the real
        // level.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        try {
            PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("pref_show_permanent_notification", true)
                    .putString("pref_permanent_notification_buttons", "1").commit(); // "Volume down / up"
            openApp(true);
            waitFor("the notification", 5000, () -> notifications().size() == 1);
            Notification.Action[] actions = notifications().get(0).actions;
            // Three actions: the chosen pair around play/pause, so index 0 is volume down and
            // index 2 is volume up.
            assertEquals(3, actions.length);
            assertEquals("net.lanrarex.mmremotefree.widget.WidgetBase.MEDIA_VOLUME_DOWN", shadowOf(actions[0].actionIntent).getSavedIntent().getAction());
            assertEquals("net.lanrarex.mmremotefree.widget.WidgetBase.MEDIA_VOLUME_UP", shadowOf(actions[2].actionIntent).getSavedIntent().getAction());
            int volume = player.volume();
            actions[2].actionIntent.send();
            // Volume up adds 10 and is capped at 100, so from 95 the player ends at 100.
            waitFor("volume up from the notification", 5000, () -> player.volume() == Math.min(100, volume + 10));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void lockScreenControlsAndMediaButtonsReachPlayer() throws Exception {
        openApp(true);
        Activity bonus = openBonusSettings();
        tapPreference(bonus, "pref_lockscreencontrols");
        waitFor("the lock-screen controls", 5000, () -> MmRemoteController.get().getLockScreenControls().isActive());
        // The lock-screen controls wrap the framework client in a compat object; both the wrapper
        // field and its getter are reached by reflection.
        RemoteControlClient client = ReflectionHelpers.callInstanceMethod(
                ReflectionHelpers.getField(MmRemoteController.get().getLockScreenControls(), "mRemoteControlClientCompat"),
                "getActualRemoteControlClient");
        // The client keeps its metadata in a private Bundle keyed by the string form of
        // METADATA_KEY_TITLE, which must match the player's current title.
        waitFor("the lock-screen title", 5000, () -> player.currentTitle().equals(ReflectionHelpers.<Bundle>getField(client, "mMetadata")
                .getString(String.valueOf(MediaMetadataRetriever.METADATA_KEY_TITLE))));
        // Not playing, the lock screen offers a play key.
        assertTrue((ReflectionHelpers.<Integer>getField(client, "mTransportControlFlags") & RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE) != 0);

        // The lock screen sends the registered media-button intent with the pressed key.
        PendingIntent lockScreen = client.getRcMediaIntent();
        // Sends the key the way the lock screen would; PLAY_PAUSE while not playing starts
        // playback.
        lockScreen.send(app(), 0, new Intent().putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        waitFor("play from the lock screen", 5000, () -> player.playState().equals("playing"));
        // Its pause button sends the pause key.
        lockScreen.send(app(), 0, new Intent().putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE)));
        waitFor("pause from the lock screen", 5000, () -> player.playState().equals("paused"));

        // A headset's keys: each press sends its command once, on key down.
        for (int[] key : new int[][]{{KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT}, {KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT},
                {KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS}})
            app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(app(), MusicIntentReceiver.class)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(key[0], key[1])));
        // Next-down, next-up and previous-down are sent in that order, so once PreviousSong
        // arrives the next key's events have been handled; exactly one NextSong shows the up event
        // sent nothing.
        waitFor("previous from the media button", 5000, () -> player.received().contains("PreviousSong"));
        assertEquals(1, player.received().stream().filter("NextSong"::equals).count());

        // Turned off, the controls give the media buttons back: the system holds no session for the receiver.
        PendingIntent mediaButtons = PendingIntent.getBroadcast(app(), 0, new Intent(Intent.ACTION_MEDIA_BUTTON)
                .setClass(app(), MusicIntentReceiver.class), PendingIntent.FLAG_IMMUTABLE);
        // The legacy helper tracks media-button sessions by PendingIntent; the Intent built above
        // matches the receiver's registration, so getSession would find a session still held for
        // it.
        Object sessions = ReflectionHelpers.callStaticMethod(Class.forName("android.media.session.MediaSessionLegacyHelper"),
                "getHelper", ClassParameter.from(Context.class, app()));
        tapPreference(bonus, "pref_lockscreencontrols");
        waitFor("the lock-screen controls off", 5000, () -> !MmRemoteController.get().getLockScreenControls().isActive());
        // Null means turning the controls off released the receiver's media-button session.
        assertNull(ReflectionHelpers.<Object>callInstanceMethod(sessions, "getSession", ClassParameter.from(PendingIntent.class, mediaButtons)));
    }
}
