/*
 * Tests the bonus features of the player screen: the sleep timer, equalizer presets, the computer
 * menu's commands and wake on LAN. An unpaid user is checked to reach the buy screen for each
 * feature instead. Paid tests set the purchase before opening the player, and the base class
 * resets it after each test. Every feature is driven through the app's own views and dialogs, and
 * the result is checked both in the toast and in what the player server recorded.
 */
package net.lanrarex.mmremotefree;

import static net.lanrarex.mmremotefree.PlayerControlsTest.menu;
import static net.lanrarex.mmremotefree.PlayerControlsTest.openPlayer;
import static net.lanrarex.mmremotefree.PlayerControlsTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.anjlab.android.iab.v3.TestPurchases;

import java.util.List;

import net.lanrarex.mmremotefree.activities.BuyBonusActivity;
import net.lanrarex.mmremotefree.activities.ComputerMenuActivity;
import net.lanrarex.mmremotefree.activities.MediaMonkeyRemoteActivity;
import net.lanrarex.mmremotefree.dialogs.PickEqualizerPresetDialog;
import net.lanrarex.mmremotefree.dialogs.SetSleepDialog;
import net.lanrarex.mmremotefree.mediamonkey.MmRemoteController;
import net.lanrarex.mmremotefree.models.BonusFeature;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import playerstub.PlayerServer;

/** Sleep timer, equalizer presets, the computer menu and wake on LAN, behind the bonus gate (jobs 18-20). */
public class BonusPlayerTest extends AppTestBase {

    private static final String MAC = "02-00-5E-10-20-30";
    private MediaMonkeyRemoteActivity activity;

    /**
     * Must run before the player opens, so the settings already report the bonus features as
     * bought.
     */
    private void openPaid() throws Exception {
        TestPurchases.setPaid(true);
        activity = openPlayer(this);
        assertTrue(MmRemoteController.settings().hasBonusFeatures());
    }

    /** Picks the computer menu in the left drawer's list. */
    private void openComputerMenu() {
        ListView drawerMenu = activity.findViewById(R.id.lstDrawerMenu);
        shadowOf(drawerMenu).performItemClick(1);
    }

    private void expectBuyScreen(BonusFeature feature) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BuyBonusActivity.class.getName(), next.getComponent().getClassName());
        // The buy screen gets the feature as its ordinal in the "feature" extra; a missing extra
        // gives -1 and fails the lookup.
        assertEquals(feature, BonusFeature.values()[next.getIntExtra("feature", -1)]);
    }

    @Test
    public void unpaidUserIsSentToTheBuyScreen() throws Exception {
        // Left unpaid, so each gated menu pick starts the buy screen for its own feature, checked
        // in order.
        activity = openPlayer(this);
        menu(activity, R.id.mnuSleep);
        expectBuyScreen(BonusFeature.SleepTimer);
        menu(activity, R.id.mnuEqualizer);
        expectBuyScreen(BonusFeature.Equalizer);
        openComputerMenu();
        expectBuyScreen(BonusFeature.ComputerMenu);
        // No dialog was shown and no preset list was requested from the player server.
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof SetSleepDialog || d instanceof PickEqualizerPresetDialog));
        assertFalse(player.received().contains("GetEqualizerPresets"));
    }

    @Test
    public void sleepTimerSetAndAborted() throws Exception {
        openPaid();
        menu(activity, R.id.mnuSleep);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TimePicker time = dialog.findViewById(R.id.dialog_time_picker);
        ((Spinner) dialog.findViewById(R.id.dialog_spinner)).setSelection(0); // "Pause immediately"
        // The picker's preset time as HH:mm; the same text must appear in the timer sent and in
        // the toast.
        String at = String.format("%02d:%02d", time.getHour(), time.getMinute());
        dialog.findViewById(R.id.dialogOK).performClick();
        // The player server records the timer as the time followed by the chosen action.
        waitFor("the timer", 3000, () -> (at + " Pause").equals(player.sleepTimer())
                && toast().equals("The sleep timer will pause playback at " + at));

        // With a timer already set, the menu shows the current timer instead of the picker; its
        // negative button cancels the timer.
        menu(activity, R.id.mnuSleep);
        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("The sleep timer will pause playback at " + at, shadowOf(shown).getMessage().toString());
        shown.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor("no timer", 3000, () -> player.sleepTimer() == null && toast().equals("No sleep timer is set."));
    }

    @Test
    public void equalizerPresetPicked() throws Exception {
        openPaid();
        menu(activity, R.id.mnuEqualizer);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView presets = dialog.findViewById(R.id.listView);
        // The presets arrive asynchronously; the player server's data holds five of them.
        waitFor("the presets", 3000, () -> presets.getCount() == 5);
        assertEquals("Jazz", presets.getItemAtPosition(2));
        // Picking "Jazz" sends its preset file name, which the player server records as
        // "Jazz.xml".
        shadowOf(presets).performItemClick(2);
        waitFor("the preset", 3000, () -> player.equalizerPreset().equals("Jazz.xml") && toast().equals("Equalizer preset: Jazz"));
    }

    @Test
    public void computerMenuCommandsAndWakeOnLan() throws Exception {
        // Magic packets are caught on port 9 of every address in the test's own network namespace.
        player = PlayerServer.start("0.0.0.0", 0, DATA, 9);
        // The last start argument is the port where magic packets are caught.
        assertEquals(9, player.wolPort());
        openPaid();
        MmRemoteController.get().getCurrentServer().setMac(MAC); // as typed in the server editor
        openComputerMenu();
        // The computer menu opens as its own activity, so the test builds it from the started
        // intent.
        Intent next = shadowOf(activity).getNextStartedActivity();
        ComputerMenuActivity menu = Robolectric.buildActivity(ComputerMenuActivity.class, next).setup().get();

        // Buttons and expected commands are in matching order, so index i pairs each button with
        // its command.
        int[] buttons = {R.id.btnKillMediaMonkey, R.id.btnStartMediaMonkey, R.id.btnHibernate, R.id.btnSleep, R.id.btnLock,
                R.id.btnScreenOn, R.id.btnScreenOff, R.id.btnScreenSaver, R.id.btnScreenBlack, R.id.btnShutDown, R.id.btnRestart};
        List<String> expected = List.of("KillPlayer", "StartPlayer", "ComputerHibernate", "ComputerSleep", "ComputerLock",
                "ComputerScreenOn", "ComputerScreenOff", "ComputerScreenSaver", "ComputerBlackScreen", "ComputerShutDown", "ComputerRestart");
        for (int i = 0; i < buttons.length; i++) {
            menu.findViewById(buttons[i]).performClick();
            // The "asked" toast shows at once, before the server replies.
            assertTrue(toast(), toast().startsWith("Asked the computer to "));
            int done = i + 1;
            // Each reply is awaited before the next click, so the recorded actions can be checked
            // one at a time and in order.
            waitFor(expected.get(i), 3000, () -> player.actions().size() == done && toast().equals("Computer did as it was told."));
        }
        assertEquals(expected, player.actions());
        // StartPlayer came after KillPlayer, so the player ends up running.
        assertTrue(player.playerRunning());

        menu.findViewById(R.id.btnWake).performClick();
        // This toast shows on the click itself, without waiting for the packet to arrive.
        assertEquals("Sent wake-on-lan packet ...", toast());
        // The packet must carry the MAC address that was set on the server above.
        waitFor("the magic packet", 3000, () -> player.wakes().contains(MAC));
    }
}
