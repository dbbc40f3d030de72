/*
 * Drives the Playlist tab's now-playing list under Robolectric and checks that each user action
 * reaches the player's queue and that the shown rows then match it. Each test starts the player
 * and connects. The UI steps also build the main activity through openPlaylist, whose activity
 * field list() and option() read, so openPlaylist must run before either of them. Row lookups,
 * taps and menus come from the LibraryTest helpers, and await polls a condition until it holds.
 * Most checks compare the shown rows with the head of the player's title list rather than with the
 * whole list.
 */
package net.lanrarex.mmremotefree;

import static net.lanrarex.mmremotefree.LibraryTest.await;
import static net.lanrarex.mmremotefree.LibraryTest.nodeMenu;
import static net.lanrarex.mmremotefree.LibraryTest.row;
import static net.lanrarex.mmremotefree.LibraryTest.rows;
import static net.lanrarex.mmremotefree.LibraryTest.selectionMenu;
import static net.lanrarex.mmremotefree.LibraryTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;

import java.util.Collections;
import java.util.List;

import net.lanrarex.mmremotefree.activities.MainTab;
import net.lanrarex.mmremotefree.activities.MediaMonkeyRemoteActivity;
import net.lanrarex.mmremotefree.communication.Commands;
import net.lanrarex.mmremotefree.communication.NetworkRequest;
import net.lanrarex.mmremotefree.mediamonkey.MmRemoteController;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 25 and 26: the now-playing list on the Playlist tab and its bulk actions. */
public class NowPlayingTest extends AppTestBase {

    /**
     * Set only by openPlaylist; list() and option() dereference it, so calling them before
     * openPlaylist fails with a null pointer.
     */
    private MediaMonkeyRemoteActivity activity;

    @Test
    public void loadsRowsPlaysMovesRemovesAndDuplicates() throws Exception {
        startPlayer();
        connectToPlayer();
        // On the computer, now playing holds all 24 tracks: more than the status loads around the current one.
        assertTrue(MmRemoteController.com().sendRequest(NetworkRequest.Create(Commands.PlayLibraryNode, "21", "all")).ActualSuccess());
        // A second ask for a row whose details are being fetched joins that fetch.
        await("the list of 24", () -> MmRemoteController.safePlaylist().playlist.size() == 24);
        // Counts the detail fetches sent so far, so the two identical loadDetailsFor calls below
        // can be shown to add exactly one more.
        int asked = Collections.frequency(player.received(), "GetMultipleSongDetailsByIndex");
        MmRemoteController.safePlaylist().loader().loadDetailsFor(23);
        MmRemoteController.safePlaylist().loader().loadDetailsFor(23);
        await("row 24's details", () -> MmRemoteController.safePlaylist().get(23).DetailsLoaded);
        // Gives a second, separate fetch time to arrive before counting; without this wait a late
        // duplicate request could slip past the check.
        runFor(300);
        // If 3 fetches had gone out before, 4 are expected now, because the second call for index
        // 23 joined the first fetch instead of sending its own.
        assertEquals(asked + 1, Collections.frequency(player.received(), "GetMultipleSongDetailsByIndex"));
        openPlaylist();
        await("24 rows", () -> list().getCount() == 24);
        // Scrolling to index 23 brings the last rows into view; the await passes once one of their
        // titles is shown.
        list().setSelection(23);
        await("the last rows' details", () -> rows(list()).contains("Seaside Arcade"));
        list().setSelection(0);
        await("the top", () -> rows(list()).contains("Salt and Static"));

        tap(list(), "Salt and Static");
        // The player's index is zero-based, so the third row, "Salt and Static", is index 2.
        await("track 3 playing", () -> player.currentIndex() == 2 && "playing".equals(player.playState()));
        // The current row is marked by a yellow title, which shows only after the list redraws
        // with the new status.
        await("its row marked", () -> ((TextView) row(list(), "Salt and Static").findViewById(R.id.txtTitle)).getCurrentTextColor() == Color.YELLOW);

        // A drag from row 1 to row 2 ends in the drop listener; a swipe ends in the remove listener.
        ReflectionHelpers.<DragSortListView.DropListener>getField(list(), "mDropListener").drop(0, 1);
        // drop(0, 1) moves the first row below the second, so "Night Ferry" and "Paper Moon
        // Rising" swap places and the playing track stays third.
        await("the move", () -> player.nowPlayingTitles().subList(0, 3).equals(List.of("Paper Moon Rising", "Night Ferry", "Salt and Static")));
        // Reordering rows above the playing track must not change which track plays.
        assertEquals("Salt and Static", player.currentTitle());
        await("the moved rows", () -> rows(list()).equals(player.nowPlayingTitles().subList(0, 3)));
        // remove(0) drops the new first row, "Paper Moon Rising", which leaves 23 of the 24
        // tracks.
        ReflectionHelpers.<DragSortListView.RemoveListener>getField(list(), "mRemoveListener").remove(0);
        await("the removal", () -> player.nowPlayingTitles().size() == 23 && !player.nowPlayingTitles().contains("Paper Moon Rising"));
        await("the rows without it", () -> rows(list()).equals(player.nowPlayingTitles().subList(0, 3)));

        // The copy is inserted right after the original, so the head of the list reads "Night
        // Ferry" twice.
        nodeMenu(list(), "Night Ferry", R.id.btnDuplicate);
        await("the duplicate", () -> player.nowPlayingTitles().subList(0, 3).equals(List.of("Night Ferry", "Night Ferry", "Salt and Static")));
        await("the duplicate row", () -> rows(list()).equals(player.nowPlayingTitles().subList(0, 3)));
        // Play next moves one of the two copies to just after the playing "Salt and Static".
        nodeMenu(list(), "Night Ferry", R.id.btnPlaySingleNext);
        await("play next", () -> player.nowPlayingTitles().subList(0, 3).equals(List.of("Night Ferry", "Salt and Static", "Night Ferry")));
        // Play next only reorders the queue, so the current track is unchanged.
        assertEquals("Salt and Static", player.currentTitle());
    }

    @Test
    public void savesRandomizesRemovesKeepsAndClears() throws Exception {
        startPlayer();
        connectToPlayer();
        openPlaylist();
        // The starting queue of eight titles, kept to compare with the saved playlist and with the
        // shuffled queue.
        List<String> eight = player.nowPlayingTitles();

        option(R.id.btnPlaylistSave);
        // A name made only of spaces is rejected with the toast checked below.
        savePrompt("  ");
        assertEquals("Invalid playlist name.", ShadowToast.getTextOfLatestToast());
        option(R.id.btnPlaylistSave);
        savePrompt("Road Trip");
        // The saved playlist must hold all eight titles in the queue's order.
        await("the saved playlist", () -> eight.equals(player.playlists().get("Road Trip")));
        await("the message", () -> "Playlist saved.".equals(ShadowToast.getTextOfLatestToast()));

        option(R.id.btnRandomize);
        // Waits both for the command to reach the player and for the rows to match the head of the
        // reshuffled queue, because the list refreshes only after the command.
        await("the shuffled order shown", () -> player.received().contains("RandomizeNowPlaying")
                && rows(list()).equals(player.nowPlayingTitles().subList(0, rows(list()).size())));
        // Shuffling only reorders, so every original title is still queued.
        assertTrue(player.nowPlayingTitles().containsAll(eight));

        // Takes the second and third shown rows; subList(1, 3) stops before index 3.
        List<String> two = rows(list()).subList(1, 3);
        selectionMenu(list(), R.id.btnRemoveSelected, two.toArray(new String[0]));
        // Removing two of eight tracks leaves six.
        await("the removal", () -> player.nowPlayingTitles().size() == 6);
        assertFalse(player.nowPlayingTitles().contains(two.get(0)) || player.nowPlayingTitles().contains(two.get(1)));
        await("the rows", () -> list().getCount() == 6 && !rows(list()).contains(two.get(0)));

        // Keep selected must leave exactly these first two rows, in this order.
        List<String> kept = rows(list()).subList(0, 2);
        selectionMenu(list(), R.id.btnKeepSelected, kept.toArray(new String[0]));
        await("only the kept ones", () -> player.nowPlayingTitles().equals(kept));
        await("two rows", () -> rows(list()).equals(kept));

        option(R.id.btnRemoveAll);
        await("an empty list", () -> player.nowPlayingTitles().isEmpty() && list().getCount() == 0);
    }

    /** With no server to ask, a row's details fail to load once, not again and again at once. */
    @Test
    public void aFailedDetailsFetchIsNotRetriedAtOnce() throws Exception {
        startPlayer();
        connectToPlayer();
        assertTrue(MmRemoteController.com().sendRequest(NetworkRequest.Create(Commands.PlayLibraryNode, "21", "all")).ActualSuccess());
        openPlaylist();
        // With no current server, the details fetch below cannot succeed.
        MmRemoteController.get().setCurrentServer(null);
        MmRemoteController.safePlaylist().loader().loadDetailsFor(23);
        runFor(500);
        // Counts the failure logs after the first half second; the next half second must add none,
        // which shows that the failed row is not requested again at once.
        long failed = ShadowLog.getLogsForTag("Status").stream().filter(l -> l.msg.equals("Failed to load track details")).count();
        runFor(500);
        assertEquals(failed, ShadowLog.getLogsForTag("Status").stream().filter(l -> l.msg.equals("Failed to load track details")).count());
    }

    /** Opens the main screen on the Playlist tab and waits for the rows' details. */
    private void openPlaylist() {
        // setup() runs create, start and resume, so the tabs exist before setCurrentTab is called.
        activity = Robolectric.buildActivity(MediaMonkeyRemoteActivity.class).setup().get();
        activity.setCurrentTab(MainTab.Playlist);
        await("the now-playing rows", () -> rows(list()).contains("Night Ferry"));
    }

    private ListView list() {
        return activity.findViewById(R.id.lstNowPlaying);
    }

    private void option(int id) {
        LibraryTest.option(activity, id);
    }

    /** Types a name into the open save prompt and presses Save. */
    private void savePrompt(String name) {
        // Takes the dialog the save option just opened, so option(R.id.btnPlaylistSave) must be
        // called first.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(prompt).getView()).setText(name);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waiting for the prompt to close lets the save request or the invalid-name toast happen
        // before the caller asserts.
        await("the prompt closed", () -> !prompt.isShowing());
    }
}
