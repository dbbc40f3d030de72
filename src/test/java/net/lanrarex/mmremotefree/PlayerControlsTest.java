/*
 * Exercises the Media tab's playback buttons, progress bar, rating stars, long presses and menus
 * under Robolectric, and checks both the player's state and what the screen shows. openPlayer
 * connects and builds the activity. Each test then acts through clicks, synthetic touch events or
 * menu handlers, and uses waitFor until the player and the views agree. The static helpers here
 * are imported by the settings tests as well, so changing how they behave changes those tests too.
 */
package net.lanrarex.mmremotefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import net.lanrarex.mmremotefree.activities.MediaMonkeyRemoteActivity;
import net.lanrarex.mmremotefree.mediamonkey.MmRemoteController;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** The Media tab's buttons, touches and menus against the player stand-in (jobs 11-13, 16, 17, 22). */
public class PlayerControlsTest extends AppTestBase {

    /**
     * Set by each test from openPlayer; text() and click() read it.
     */
    private MediaMonkeyRemoteActivity activity;

    /** Starts the stand-in and the app on the Media tab; returns once the current track shows with its length. */
    static MediaMonkeyRemoteActivity openPlayer(AppTestBase t) throws Exception {
        // Starts the player only when the caller has not already started it.
        if (t.player == null) t.startPlayer();
        t.connectToPlayer();
        MediaMonkeyRemoteActivity a = Robolectric.buildActivity(MediaMonkeyRemoteActivity.class).setup().get();
        TextView title = a.findViewById(R.id.txtTitle), length = a.findViewById(R.id.txtDuration);
        // Waits until the shown title equals the player's current track and the duration has text,
        // which means the first status reply has been applied.
        waitFor("the current track", 5000, () -> t.player.currentTitle().equals(title.getText().toString()) && length.length() > 0);
        return a;
    }

    /** As waitFor, but lets the app's clock run, so its status polls come in. */
    static void settle(String what, BooleanSupplier condition) {
        waitFor(what, 5000, () -> {
            // Each attempt advances the main looper by 250 ms before testing the condition, so
            // timers the app posted fire between attempts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return condition.getAsBoolean();
        });
    }

    /** The main menu as it is built when the user opens it. */
    static Menu mainMenu(Activity a) {
        // The PopupMenu only supplies an empty Menu for onCreateOptionsMenu to fill.
        Menu m = new PopupMenu(a, a.getWindow().getDecorView()).getMenu(); // a framework menu
        a.onCreateOptionsMenu(m);
        // onPrepareOptionsMenu sets item visibility, so the menu() helper sees what the user would
        // see.
        a.onPrepareOptionsMenu(m);
        return m;
    }

    /** Picks a visible item of the main menu, or of its "Current track" submenu. */
    static void menu(Activity a, int id) {
        Menu m = mainMenu(a);
        // When the top-level lookup returns null, the item is taken from the Current track
        // submenu; an id found in neither fails with a null pointer.
        MenuItem item = m.findItem(id) != null ? m.findItem(id) : m.findItem(R.id.mnuCurrent).getSubMenu().findItem(id);
        // Refuses hidden items, so a test cannot pick an item the user could not.
        assertTrue(item.getTitle() + " is shown", item.isVisible());
        a.onOptionsItemSelected(item);
    }

    static void setPref(String key, Object value) {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        // Only Boolean and String values are written; any other type fails the String cast.
        if (value instanceof Boolean) e.putBoolean(key, (Boolean) value); else e.putString(key, (String) value);
        // commit writes synchronously, so the app reads the new value the next time it looks.
        e.commit();
    }

    static int image(View v) {
        // Gives the resource id the ImageView's drawable was created from, so tests can compare
        // icons by id.
        return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
    }

    static String toast() {
        // Returns an empty string when no toast has been shown yet, so callers can use equals or
        // startsWith on the result.
        return ShadowToast.getTextOfLatestToast() == null ? "" : ShadowToast.getTextOfLatestToast().toString();
    }

    static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are equal, no modifier keys are set, and the event goes
        // straight to the view.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    @Test
    public void playPauseStopPreviousNext() throws Exception {
        activity = openPlayer(this);
        click(R.id.btnPlay);
        // The play button toggles between play and pause, and its icon shows pause while the
        // player is playing.
        waitFor("playing", 3000, () -> player.playState().equals("playing") && image(activity.findViewById(R.id.btnPlay)) == R.drawable.control_button_pause);
        click(R.id.btnPlay);
        waitFor("paused", 3000, () -> player.playState().equals("paused") && image(activity.findViewById(R.id.btnPlay)) == R.drawable.control_button_play);
        click(R.id.btnNext);
        waitFor("the next track", 3000, () -> player.currentIndex() == 1 && text(R.id.txtTitle).equals("Paper Moon Rising"));
        // Shows the position in the eight-track queue as one-based position over length.
        assertEquals("2 / 8", text(R.id.txtPlaylistStatus));
        click(R.id.btnPrevious);
        waitFor("the previous track", 3000, () -> player.currentIndex() == 0 && text(R.id.txtTitle).equals("Night Ferry"));
        click(R.id.btnPlay);
        waitFor("playing again", 3000, () -> player.playState().equals("playing"));
        click(R.id.btnStop);
        // After stop, the button shows the play icon again.
        waitFor("stopped", 3000, () -> player.playState().equals("stopped") && image(activity.findViewById(R.id.btnPlay)) == R.drawable.control_button_play);
    }

    @Test
    public void seekByTouchAndDragAndLongPress() throws Exception {
        activity = openPlayer(this);
        click(R.id.btnPlay);
        waitFor("playing", 3000, () -> player.playState().equals("playing"));
        click(R.id.btnPlay);
        waitFor("paused", 3000, () -> player.playState().equals("paused"));
        View bar = activity.findViewById(R.id.pnlPlaybackContainer);
        // Touch positions are fractions of the bar's laid-out width, so the test needs a real
        // width.
        int w = bar.getWidth();
        assertTrue("the progress bar is laid out", w > 0);
        // A touch seeks to its place on the bar: half of 3:34 is 1:47.
        touch(bar, MotionEvent.ACTION_DOWN, w / 2f, 5);
        // The text changes at the touch itself, before the server answers; the seek is checked
        // next.
        assertEquals("01:47", text(R.id.txtPlaybackStatus));
        waitFor("the seek", 3000, () -> player.positionMs() == 107000 && text(R.id.txtPlaybackStatus).equals("01:47"));
        // While dragging, the quick no-reply sends move the position after a short pause; the release seeks with a reply.
        touch(bar, MotionEvent.ACTION_MOVE, w / 4f, 5);
        // Idling 60 ms lets the delayed quick send after the move go out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        // A quarter of the 214 s track is 53.5 s, which is 53500 ms.
        waitFor("the dragged position", 3000, () -> player.positionMs() == 53500);
        touch(bar, MotionEvent.ACTION_MOVE, w * 3 / 4f, 5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        // Three quarters of 214 s is 160.5 s, which is 160500 ms.
        waitFor("the dragged position", 3000, () -> player.positionMs() == 160500);
        touch(bar, MotionEvent.ACTION_UP, w / 4f, 5);
        // The release at a quarter seeks back to 53500 ms, shown cut down to whole seconds as
        // 00:53.
        waitFor("the released position", 3000, () -> player.positionMs() == 53500 && text(R.id.txtPlaybackStatus).equals("00:53"));

        // Long-press with the default setting tells the neighbouring titles.
        activity.findViewById(R.id.btnNext).performLongClick();
        waitFor("the next title", 2000, () -> toast().equals("Next track: Paper Moon Rising"));
        activity.findViewById(R.id.btnPrevious).performLongClick();
        // At the first track there is no previous one, so the long press shows this notice instead
        // of a title.
        waitFor("no previous title", 2000, () -> toast().equals("There is no previous track."));
        // Jumping by 30 s instead.
        setPref("pref_longpress_prevnext", "1-30");
        activity.findViewById(R.id.btnNext).performLongClick();
        waitFor("30 s on", 3000, () -> player.positionMs() == 83500 && text(R.id.txtPlaybackStatus).equals("01:23"));
        activity.findViewById(R.id.btnPrevious).performLongClick();
        waitFor("30 s back", 3000, () -> player.positionMs() == 53500 && text(R.id.txtPlaybackStatus).equals("00:53"));
    }

    @Test
    public void stopAfterCurrentByLongPress() throws Exception {
        activity = openPlayer(this);
        View stop = activity.findViewById(R.id.btnStop);
        stop.performLongClick();
        // While stop after current is set, the stop button has its own icon; a second long press
        // clears the setting.
        waitFor("stop after current", 3000, () -> player.stopAfterCurrent() && image(stop) == R.drawable.control_button_stop_ac);
        stop.performLongClick();
        waitFor("stop after current off", 3000, () -> !player.stopAfterCurrent() && image(stop) == R.drawable.control_button_stop);
    }

    @Test
    public void rateByStarLineAndByPopup() throws Exception {
        activity = openPlayer(this);
        View stars = activity.findViewById(R.id.imgStars);
        // The first track starts rated 80, shown as the matching flat star image.
        assertEquals(Utilities.getFlatRatingImage(80), image(stars));
        // A drag that a parent takes over (cancelled) rates nothing.
        touch(stars, MotionEvent.ACTION_DOWN, 20, 5);
        touch(stars, MotionEvent.ACTION_MOVE, stars.getWidth() - 20, 5);
        // The cancel must leave the rating that the move reached unapplied.
        touch(stars, MotionEvent.ACTION_CANCEL, stars.getWidth() - 20, 5);
        assertEquals(Utilities.getFlatRatingImage(80), image(stars));
        // A tap in the middle of the five stars gives two and a half.
        touch(stars, MotionEvent.ACTION_DOWN, stars.getWidth() / 2f, 5);
        touch(stars, MotionEvent.ACTION_UP, stars.getWidth() / 2f, 5);
        // Two and a half stars is 50 on the player's 0 to 100 scale.
        waitFor("the new rating", 3000, () -> Integer.valueOf(50).equals(player.rating("Night Ferry")));
        assertEquals(Utilities.getFlatRatingImage(50), image(stars));
        // Exactly one SetRating arrived, so the cancelled drag sent none.
        assertEquals(1, Collections.frequency(player.received(), "SetRating"));

        // Any track of now playing: its row's menu, "Rate…", then "3 stars".
        activity.getActionBar().selectTab(activity.getActionBar().getTabAt(1));
        waitFor("the row", 3000, () -> row("Salt and Static") != null);
        row("Salt and Static").findViewById(R.id.btnNodeMenu).performClick();
        // Rate opens a second popup, now the latest one, with the ratings as items.
        pick(R.id.btnRate);
        PopupMenu ratings = ShadowPopupMenu.getLatestPopupMenu();
        // The ratings are found by title, not by id; "3 stars" is 60 on the player's scale.
        for (int i = 0; i < ratings.getMenu().size(); i++)
            if (ratings.getMenu().getItem(i).getTitle().toString().equals("3 stars")) shadowOf(ratings).getOnMenuItemClickListener().onMenuItemClick(ratings.getMenu().getItem(i));
        waitFor("the rated row", 3000, () -> Integer.valueOf(60).equals(player.rating("Salt and Static"))
                && image(row("Salt and Static").findViewById(R.id.imgStars)) == Utilities.getFlatRatingImageWithoutOutline(60));
    }

    /** The visible now-playing row with this title, or null. */
    private View row(String title) {
        ListView list = activity.findViewById(R.id.lstNowPlaying);
        // Only laid-out children are scanned, so a row scrolled out of view is not found; the list
        // is null while the tab has no layout.
        for (int i = 0; list != null && i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.txtTitle)).getText().toString().equals(title)) return list.getChildAt(i);
        return null;
    }

    /** Picks an item of the popup menu that is showing. */
    private static void pick(int id) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the listener directly without showing the popup; an id that is not in the popup
        // gives a null item.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
    }

    @Test
    public void quickSearchFromPlayingTrack() throws Exception {
        activity = openPlayer(this);
        // Each pair is the view to long-press and the search item to pick from its popup: the
        // album text searches by album and the artwork searches by artist.
        int[][] touched = {{R.id.txtAlbum, R.id.mnuSearchAlbum}, {R.id.imgArt, R.id.mnuSearchArtist}};
        // The single result each search must return, in the same order as the pairs above.
        String[] found = {"Night Ferry", "The Paper Lanterns"};
        for (int k = 0; k < 2; k++) {
            activity.findViewById(touched[k][0]).performLongClick();
            pick(touched[k][1]);
            String hit = found[k];
            waitFor("the results list", 3000, () -> activity.findViewById(R.id.lstLibrary) != null
                    && texts(activity.findViewById(R.id.lstLibrary)).contains(hit));
            ListView list = activity.findViewById(R.id.lstLibrary);
            assertEquals(1, list.getCount());
            // Tab 0 is the Media tab; going back lets the next round long-press its views again.
            activity.getActionBar().selectTab(activity.getActionBar().getTabAt(0));
            waitFor("the Media tab", 3000, () -> activity.findViewById(R.id.txtTitle) != null && text(R.id.txtTitle).equals("Night Ferry"));
        }
    }

    @Test
    public void currentTrackMenuPlaysAndAddsWithoutDuplicating() throws Exception {
        activity = openPlayer(this);
        // "Add to playlist" opens the dialog and leaves now playing as it is.
        menu(activity, R.id.btnAddToPlaylist);
        ListView lists = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        // Three playlists are listed; position 1 is the one named "Favourites".
        waitFor("the playlists", 3000, () -> lists.getCount() == 3);
        shadowOf(lists).performItemClick(1);
        waitFor("the added track", 3000, () -> player.playlists().get("Favourites").contains("Night Ferry")
                && toast().equals("Added 1 track(s) to Favourites."));
        // Adding to a playlist must leave now playing at eight tracks and must send no Duplicate.
        assertEquals(8, player.nowPlayingTitles().size());
        assertFalse(player.received().contains("Duplicate"));
        // "Play now" (hidden in this menu; it reaches the same handler) plays the current track.
        activity.onOptionsItemSelected(mainMenu(activity).findItem(R.id.mnuCurrent).getSubMenu().findItem(R.id.btnPlaySingleNow));
        waitFor("playing", 3000, () -> player.playState().equals("playing") && image(activity.findViewById(R.id.btnPlay)) == R.drawable.control_button_pause);
        assertEquals(8, player.nowPlayingTitles().size());
        // The current track plays from its own place, 1 of 8, instead of being added again.
        assertEquals("1 / 8", text(R.id.txtPlaylistStatus));
    }

    @Test
    public void quitFromMenuWhenTheSettingShowsIt() throws Exception {
        activity = openPlayer(this);
        // Quit stays hidden until pref_show_quit is turned on.
        assertFalse(mainMenu(activity).findItem(R.id.mnuQuit).isVisible());
        setPref("pref_show_quit", true);
        menu(activity, R.id.mnuQuit);
        assertTrue(activity.isFinishing());
        // Quit also tears down the controller, not only the activity.
        assertTrue(MmRemoteController.isDestroyed());
    }
}
