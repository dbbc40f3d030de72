package net.lanrarex.mmremotefree;

import static net.lanrarex.mmremotefree.PlayerControlsTest.image;
import static net.lanrarex.mmremotefree.PlayerControlsTest.openPlayer;
import static net.lanrarex.mmremotefree.PlayerControlsTest.setPref;
import static net.lanrarex.mmremotefree.PlayerControlsTest.settle;
import static net.lanrarex.mmremotefree.PlayerControlsTest.toast;
import static net.lanrarex.mmremotefree.PlayerControlsTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import androidx.drawerlayout.widget.DrawerLayout;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.IntSupplier;

import net.lanrarex.mmremotefree.activities.MediaMonkeyRemoteActivity;
import net.lanrarex.mmremotefree.mediamonkey.MmRemoteController;

import org.junit.Test;

/** The right drawer (volumes, balance, toggles), mute and the hardware volume keys (jobs 14, 15). */
public class PlayerSettingsTest extends AppTestBase {

    private MediaMonkeyRemoteActivity activity;

    /** Opens the Media tab and the right drawer by a tap on the sound button, as a user does. */
    private void openDrawer() throws Exception {
        activity = openPlayer(this);
        activity.findViewById(R.id.btnSound).performClick();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        for (int i = 0; i < 3; i++) { // the drawer slides in as frames are drawn
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(drawer.getWidth(), drawer.getHeight(), Bitmap.Config.ARGB_8888)));
        }
        assertTrue(drawer.isDrawerOpen(Gravity.END));
    }

    /** Drags a bar from one place to another and lets go; returns the value the bar takes there. */
    private int drag(int id, float from, float to, IntSupplier serverValue) {
        SeekBar bar = activity.findViewById(id);
        int h = bar.getHeight(), max = bar.getMax();
        float y1 = h * from, y2 = h * to;
        int value = Math.max(0, max - (int) (max * y2 / h));
        touch(bar, MotionEvent.ACTION_DOWN, 5, y1);
        touch(bar, MotionEvent.ACTION_MOVE, 5, y2);
        // While dragging, the value goes out in a quick send after a short pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        waitFor("the dragged value", 3000, () -> serverValue.getAsInt() == value);
        touch(bar, MotionEvent.ACTION_UP, 5, y2);
        waitFor("the released value", 3000, () -> serverValue.getAsInt() == value && bar.getProgress() == value && !bar.isPressed());
        return value;
    }

    @Test
    public void volumesBalanceAndMute() throws Exception {
        openDrawer();
        int volume = drag(R.id.prgMMVolume, 0.5f, 0.7f, player::volume);
        assertTrue(volume != 70);
        drag(R.id.prgSysVolume, 0.5f, 0.2f, player::systemVolume);
        // Let go below the bar's bottom: the volume is 0, never below.
        drag(R.id.prgSysVolume, 0.5f, 1.2f, player::systemVolume);
        assertEquals(0, MmRemoteController.status().getSystemVolume());
        drag(R.id.prgBalance, 0.5f, 0.9f, player::balance);
        activity.findViewById(R.id.btnCenterBalance).performClick();
        SeekBar balance = activity.findViewById(R.id.prgBalance);
        // The release's late reply may show the old balance until the next status poll.
        settle("the centred balance", () -> player.balance() == 100 && balance.getProgress() == 100);

        // A long press on the sound button mutes, the next one brings the volume back.
        View sound = activity.findViewById(R.id.btnSound);
        SeekBar bar = activity.findViewById(R.id.prgMMVolume);
        sound.performLongClick();
        waitFor("muted", 3000, () -> player.volume() == 0 && image(sound) == R.drawable.control_button_sound_muted && bar.getProgress() == 0);
        sound.performLongClick();
        waitFor("unmuted", 3000, () -> player.volume() == volume && image(sound) == R.drawable.control_button_sound && bar.getProgress() == volume);
    }

    @Test
    public void hardwareVolumeKeysFollowTheSetting() throws Exception {
        activity = openPlayer(this);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
        activity.dispatchKeyEvent(up);
        waitFor("the hint", 2000, () -> toast().startsWith("If you want to control the volume with the hardware buttons"));
        assertEquals(70, player.volume());

        setPref("pref_override_volume", "1");
        activity.dispatchKeyEvent(up);
        waitFor("the player volume up", 3000, () -> player.volume() == 80 && toast().endsWith(" volume set to 80."));
        setPref("pref_override_volume", "2");
        setPref("pref_hw_volume_interval", "5");
        activity.dispatchKeyEvent(down);
        waitFor("the system volume down", 3000, () -> player.systemVolume() == 50 && toast().equals("System volume set to 50."));
        assertEquals(80, player.volume());
    }

    @Test
    public void shuffleAutoDjContinuousToggles() throws Exception {
        openDrawer();
        // A long press shows the hint and toggles nothing.
        View shuffle = activity.findViewById(R.id.btnShuffle);
        touch(shuffle, MotionEvent.ACTION_DOWN, 5, 5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(shuffle, MotionEvent.ACTION_UP, 5, 5);
        waitFor("the hint", 2000, () -> toast().equals("Toggle shuffle"));
        assertEquals(R.drawable.shuffle, image(shuffle));
        int[][] toggles = {{R.id.btnShuffle, R.drawable.shuffle, R.drawable.shuffle_pressed},
                {R.id.btnAutoDJ, R.drawable.autodj, R.drawable.autodj_pressed},
                {R.id.btnContinuous, R.drawable.continuous, R.drawable.continuous_pressed}};
        for (int on = 1; on >= 0; on--) {
            for (int[] t : toggles) activity.findViewById(t[0]).performClick();
            boolean want = on == 1;
            waitFor("the toggles " + want, 3000, () -> player.shuffle() == want && player.autoDJ() == want && player.continuous() == want
                    && Arrays.stream(toggles).allMatch(t -> image(activity.findViewById(t[0])) == t[want ? 2 : 1]));
        }
    }
}
