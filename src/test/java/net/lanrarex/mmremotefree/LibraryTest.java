/*
 * Exercises the Library tab against the test player's library tree. openLibrary connects, opens
 * the main screen on that tab and waits for the root rows; taps, menu picks and key presses then
 * move through folders while the row titles and breadcrumb are read back. The shared helpers take
 * the list or activity as a parameter, and the private one-argument overloads bind them to this
 * test's activity, which openLibrary sets. Playback checks read the player's now-playing titles
 * and play state, and the failure checks count the requests the player received, to show that
 * error rows and notices cause no repeated loads. Every wait goes through await, which moves the
 * main looper's clock forward so paging and delayed updates run.
 */
package net.lanrarex.mmremotefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.lanrarex.mmremotefree.activities.MainTab;
import net.lanrarex.mmremotefree.activities.MediaMonkeyRemoteActivity;
import net.lanrarex.mmremotefree.mediamonkey.MmRemoteController;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 23 and 24: browsing the library tree and playing from it, on the Library tab. */
public class LibraryTest extends AppTestBase {

    /**
     * Set by openLibrary or directly by a test; the private helpers all read through it, so it
     * must be set before any of them is used.
     */
    private MediaMonkeyRemoteActivity activity;

    @Test
    public void browsesTreeWithPagingBreadcrumbUpBackRootRefreshAndLetterFilter() throws Exception {
        openLibrary();
        // The root shows 8 rows, the first three fixed; path() gives "" here because the
        // breadcrumb is absent or hidden at the root.
        assertEquals(8, list().getCount());
        assertEquals(List.of("Search", "All tracks", "Artists"), rows().subList(0, 3));
        assertEquals("", path());

        tap("All tracks");
        await("the first page", () -> rows().contains("Night Ferry"));
        // The first page shows 24 rows; selecting the last one, index 23, brings the list's end
        // into view, which asks for the next page.
        assertEquals(24, list().getCount());
        assertEquals("All tracks", path());
        list().setSelection(23);
        await("the second page", () -> rows().contains("Seaside Arcade"));

        // Letter filter: the letter goes out as the start of a batch; the stand-in answers from the first title with it.
        list().setSelection(0);
        // Scrolling back to the top first means the jump can be seen as the first page's title
        // disappearing.
        await("the top", () -> rows().contains("Night Ferry"));
        Menu menu = optionsMenu(activity);
        assertTrue(menu.findItem(R.id.mnuLetterFilter).isVisible());
        // The letter is picked by position and its title then checked, so a change in the letter
        // list fails here instead of silently jumping to another letter.
        MenuItem g = menu.findItem(R.id.mnuLetterFilter).getSubMenu().getItem(7);
        assertEquals("G", g.getTitle().toString());
        // Routed as the window would route an options item, so the activity's own dispatch to the
        // tab fragment runs.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, g);
        await("the jump to G", () -> rows().contains("Glasshouse") && !rows().contains("Night Ferry"));

        option(R.id.mnuRoot);
        await("the root", () -> rows().contains("Artists") && path().isEmpty());
        tap("Artists");
        await("the artists", () -> rows().contains("Mira Solen"));
        tap("Mira Solen");
        await("her albums", () -> rows().contains("Summer Mix"));
        tap("Blue Hours");
        await("the album", () -> rows().contains("Velvet Stairs"));
        assertEquals("Artists > Mira Solen > Blue Hours", path());
        // Opening an album through an artist shows this notice, because that folder lists only
        // tracks matching the artist or genre chosen on the way.
        assertEquals("Only showing tracks that match selected genre and/or artist.", ShadowToast.getTextOfLatestToast());

        // Touching the breadcrumb's first part jumps straight to that level, two levels up from
        // the album.
        touchPathStart();
        await("the breadcrumb", () -> path().equals("Artists") && rows().contains("Neon Orchard"));
        tap("Mira Solen");
        await("her albums", () -> path().equals("Artists > Mira Solen") && rows().contains("Blue Hours"));
        // mnuBack goes up one level; the hardware back key below does the same, and onKeyDown
        // returns true to show it consumed the key.
        option(R.id.mnuBack);
        await("up", () -> path().equals("Artists") && rows().contains("Kettle & Drum"));
        tap("Neon Orchard");
        await("his albums", () -> path().equals("Artists > Neon Orchard") && rows().contains("Circuit Bloom"));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        await("back", () -> path().equals("Artists"));

        // The refresh button must reload the root from the player: exactly one more
        // GetRootLibraryNodes request than before.
        int roots = Collections.frequency(player.received(), "GetRootLibraryNodes");
        activity.findViewById(R.id.btnRefreshLibrary).performClick();
        await("the reloaded root", () -> path().isEmpty() && rows().contains("All tracks"));
        assertEquals(roots + 1, Collections.frequency(player.received(), "GetRootLibraryNodes"));
    }

    @Test
    public void playsByClickActionNodeMenuAndSelection() throws Exception {
        openLibrary();
        tap("All tracks");
        await("all tracks", () -> rows().contains("Salt and Static"));

        // Default click action: the folder plays from the tapped track.
        tap("Salt and Static");
        // By default a tap plays the whole 24-track folder, starting at the tapped track.
        await("the folder playing", () -> player.nowPlayingTitles().size() == 24 && "Salt and Static".equals(player.currentTitle()));
        assertEquals("playing", player.playState());
        // Click action "3" makes a tap append the track instead: 24 + 1 = 25 titles, with the new
        // one last at index 24.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("pref_single_click_library", "3").commit();
        tap("Night Ferry");
        await("the track added last", () -> player.nowPlayingTitles().size() == 25);
        assertEquals("Night Ferry", player.nowPlayingTitles().get(24));

        option(R.id.mnuRoot);
        await("the root", () -> rows().contains("Artists"));
        tap("Artists");
        await("the artists", () -> rows().contains("Kettle & Drum"));
        List<String> kettle = List.of("Old Roads", "Miller's Daughter", "Chimney Smoke", "Wayfarer's Reel");
        // Each node menu item is one play mode; this artist has 4 tracks, so play now replaces the
        // list with exactly those 4.
        nodeMenu("Kettle & Drum", R.id.btnPlaySingleNow);
        await("play now", () -> player.nowPlayingTitles().equals(kettle) && "playing".equals(player.playState()));
        // Play next inserts after the current track: 4 + 5 = 9 titles, with the new artist's first
        // track at index 1; play last then adds 6 more, 9 + 6 = 15, so the last one sits at index
        // 14.
        nodeMenu("Neon Orchard", R.id.btnPlaySingleNext);
        await("play next", () -> player.nowPlayingTitles().size() == 9);
        assertEquals("Circuit Bloom", player.nowPlayingTitles().get(1));
        nodeMenu("Mira Solen", R.id.btnPlaySingleLast);
        await("play last", () -> player.nowPlayingTitles().size() == 15);
        assertEquals("Sunlit Terrace", player.nowPlayingTitles().get(14));
        // Shuffled now replaces the list with the 4 tracks in any order; shuffled next and last
        // each add the same 4, giving 8 and then 12.
        nodeMenu("Kettle & Drum", R.id.btnPlayShuffledNow);
        await("shuffled now", () -> player.nowPlayingTitles().size() == 4);
        assertTrue(player.nowPlayingTitles().containsAll(kettle));
        nodeMenu("Kettle & Drum", R.id.btnPlayShuffledNext);
        await("shuffled next", () -> player.nowPlayingTitles().size() == 8);
        nodeMenu("Kettle & Drum", R.id.btnPlayShuffledLast);
        await("shuffled last", () -> player.nowPlayingTitles().size() == 12);

        // Multi-select: checking a row starts the selection mode, its Play menu sends the checked rows.
        selectionMenu(list(), R.id.btnPlaySelectionNow, "Kettle & Drum", "Neon Orchard");
        // Selection now replaces the list with both checked artists: 4 + 5 = 9 titles, the first
        // artist's tracks at 0 to 3 and the second's from index 4.
        await("selection now", () -> player.nowPlayingTitles().size() == 9);
        assertEquals("Old Roads", player.nowPlayingTitles().get(0));
        assertEquals("Circuit Bloom", player.nowPlayingTitles().get(4));
        // Play next of a 6-track artist gives 9 + 6 = 15 with its first track at index 1; play
        // last of the 4-track artist then gives 15 + 4 = 19, its last track at index 18.
        selectionMenu(list(), R.id.btnPlaySelectionNext, "Mira Solen");
        await("selection next", () -> player.nowPlayingTitles().size() == 15);
        assertEquals("Blue Hours", player.nowPlayingTitles().get(1));
        selectionMenu(list(), R.id.btnPlaySelectionLast, "Kettle & Drum");
        await("selection last", () -> player.nowPlayingTitles().size() == 19);
        assertEquals("Wayfarer's Reel", player.nowPlayingTitles().get(18));

        // Play selection with nothing checked sends nothing.
        int plays = Collections.frequency(player.received(), "PlayLibraryNodes");
        // Calls the tab fragment's handler with nothing checked: it must only show a toast, so the
        // PlayLibraryNodes count grows by one, from the selection that follows, which replaces the
        // list with 6 tracks.
        activity.getFragmentManager().findFragmentById(R.id.pnlTabContent).onOptionsItemSelected(new RoboMenuItem(R.id.btnPlaySelectionNow));
        await("the message", () -> ShadowToast.showedToast("Nothing selected."));
        selectionMenu(list(), R.id.btnPlaySelectionNow, "Mira Solen");
        await("the next selection", () -> player.nowPlayingTitles().size() == 6);
        assertEquals(plays + 1, Collections.frequency(player.received(), "PlayLibraryNodes"));
    }

    @Test
    public void aFailedFolderListsItsRetryRowOnce() throws Exception {
        openLibrary();
        player.setPlayerRunning(false);
        tap("All tracks");
        // A failed load leaves one retry row; after 500 ms more only one GetLibraryContents has
        // been sent, so the failure is not retried on its own.
        await("the error row", () -> rows().contains("Contents could not be loaded."));
        runFor(500);
        assertEquals(1, Collections.frequency(player.received(), "GetLibraryContents"));
        player.setPlayerRunning(true);
        // Tapping the retry row loads the folder again, which now succeeds because the player is
        // running.
        tap("Contents could not be loaded.");
        await("the retried folder", () -> rows().contains("Night Ferry"));
    }

    @Test
    public void withoutAServerTheRootGetsOnePlaceholder() throws Exception {
        // No player is connected here, so the root cannot load.
        activity = Robolectric.buildActivity(MediaMonkeyRemoteActivity.class).setup().get();
        activity.setCurrentTab(MainTab.Library);
        await("the error row", () -> rows().contains("Contents could not be loaded."));
        // Running on for 500 ms must show no further toasts and leave the root with exactly one
        // child, the placeholder row.
        int toasts = ShadowToast.shownToastCount();
        runFor(500);
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals(1, MmRemoteController.get().getLibrary().getRoot().Contents.size());
    }

    /** A folder the player lists with a notice first is kept as loaded: its rows show and its next page loads. */
    @Test
    public void listsAndPagesAFolderThatStartsWithANotice() throws Exception {
        openLibrary();
        player.setNotice("Only shared tracks are listed.");
        tap("All tracks");
        await("the first page", () -> rows().contains("Night Ferry") && rows().contains("Only shared tracks are listed."));
        // The notice takes the first row, so the 24-track page ends at position 24 and selecting
        // it asks for the next page.
        list().setSelection(24);
        await("the second page", () -> rows().contains("Seaside Arcade"));
        // Once the second page is in, the request count must hold steady; a notice that kept the
        // folder looking unloaded would cause repeated loads.
        runFor(300);
        int asked = Collections.frequency(player.received(), "GetLibraryContents");
        runFor(500);
        assertEquals(asked, Collections.frequency(player.received(), "GetLibraryContents"));
    }

    /** Connects, opens the main screen, selects the Library tab and waits for the root nodes. */
    private void openLibrary() throws Exception {
        startPlayer();
        connectToPlayer();
        activity = Robolectric.buildActivity(MediaMonkeyRemoteActivity.class).setup().get();
        activity.setCurrentTab(MainTab.Library);
        await("the root nodes", () -> rows().contains("All tracks"));
    }

    /** Runs the main looper, letting its clock move on, until the condition holds. */
    static void await(String what, BooleanSupplier condition) {
        // Each poll idles the main looper for 50 ms of its clock, so posted and delayed tasks run;
        // waitFor ends the wait after 5000 ms.
        waitFor(what, 5000, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    private ListView list() {
        return activity.findViewById(R.id.lstLibrary);
    }

    /** Titles of the rows on screen. */
    static List<String> rows(ListView list) {
        List<String> r = new ArrayList<>();
        // Counts only attached child views, so it returns what is on screen rather than the whole
        // adapter; a missing or hidden list gives an empty list.
        for (int i = 0; list != null && list.getVisibility() == View.VISIBLE && i < list.getChildCount(); i++)
            r.add(((TextView) list.getChildAt(i).findViewById(R.id.txtTitle)).getText().toString());
        return r;
    }

    private List<String> rows() {
        return rows(list());
    }

    /** The row on screen with this title. */
    static View row(ListView list, String title) {
        int i = rows(list).indexOf(title);
        // Fails with the missing title instead of letting getChildAt(-1) pass null on.
        assertTrue(title + " is not on screen", i >= 0);
        return list.getChildAt(i);
    }

    /** Taps the row on screen with this title. */
    static void tap(ListView list, String title) {
        View row = row(list, title);
        // Adding the first visible position to the child index gives the adapter position the
        // click handler expects; the id is passed as 0.
        list.performItemClick(row, list.getFirstVisiblePosition() + list.indexOfChild(row), 0);
    }

    private void tap(String title) {
        tap(list(), title);
    }

    /** Opens the row's menu and picks a visible item. */
    static void nodeMenu(ListView list, String title, int item) {
        row(list, title).findViewById(R.id.btnNodeMenu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(popup.getMenu().findItem(item).isVisible());
        // Calls the popup's item listener with the item, as a tap on that menu entry would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    private void nodeMenu(String title, int item) {
        nodeMenu(list(), title, item);
    }

    /** Checks rows (the first check starts the selection mode) and picks an item of the mode's menu. */
    static void selectionMenu(ListView list, int item, String... titles) {
        // Checking a row in multi-choice modal mode starts the action mode on the first check;
        // each position is converted from the child index as in tap.
        for (String t : titles) list.setItemChecked(list.getFirstVisiblePosition() + list.indexOfChild(row(list, t)), true);
        // ListView keeps its action mode in a private field, read by reflection to reach the
        // mode's menu.
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(item, 0);
    }

    /** The options menu as the activity fills it, in a framework menu. */
    static Menu optionsMenu(MediaMonkeyRemoteActivity activity) {
        // The PopupMenu only supplies an empty framework Menu; create and then prepare fill it, so
        // item visibility reflects the current state.
        Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Picks an item of the options menu, as the window hands it on. */
    static void option(MediaMonkeyRemoteActivity activity, int id) {
        // The menu is rebuilt on each pick, so the item comes with the visibility and state the
        // activity sets at that moment.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, optionsMenu(activity).findItem(id));
    }

    private void option(int id) {
        option(activity, id);
    }

    private String path() {
        TextView t = activity.findViewById(R.id.txtLibraryPath);
        // Returns "" when the breadcrumb view is absent or not shown, so the root compares equal
        // to "".
        return t == null || !t.isShown() ? "" : t.getText().toString();
    }

    /** Touches the start of the breadcrumb, its first part. */
    private void touchPathStart() {
        TextView t = activity.findViewById(R.id.txtLibraryPath);
        // An ACTION_UP at x = 1, halfway down the view, lands on the breadcrumb's first part; the
        // view's own touch handling works out which part was hit.
        t.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, t.getHeight() / 2f, 0));
    }
}
