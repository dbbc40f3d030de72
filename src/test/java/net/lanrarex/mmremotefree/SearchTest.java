/*
 * Drives the search form from end to end against the player that the base class starts. It opens
 * search from the drawer, switches the search type, adds and removes fields, runs searches and
 * reads the hits in the library list and on the search node. The private helpers read the form
 * back from the table of search rows. Each row's first child is its caption, child 1 is its input
 * and child 2 removes the row, so the tests find fields by caption rather than by position. Each
 * test sets the activity field before calling any helper, because every helper looks its views up
 * on it.
 */
package net.lanrarex.mmremotefree;

import static net.lanrarex.mmremotefree.LibraryTest.await;
import static net.lanrarex.mmremotefree.LibraryTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.lanrarex.mmremotefree.activities.MainTab;
import net.lanrarex.mmremotefree.activities.MediaMonkeyRemoteActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPopupMenu;

/** Job 27: the search form, its fields and lists, and its results in the library list. */
public class SearchTest extends AppTestBase {

    /**
     * Built by each test before the helpers are used, so it must be set before calling type(),
     * list(), fields() or field().
     */
    private MediaMonkeyRemoteActivity activity;

    @Test
    public void searchesWithFieldsListsAndTypesAndKeepsTheForm() throws Exception {
        startPlayer();
        connectToPlayer();
        activity = Robolectric.buildActivity(MediaMonkeyRemoteActivity.class).setup().get();
        ListView drawer = activity.findViewById(R.id.lstDrawerMenu);
        // Item 0 of the drawer opens the search form, which at first holds a single "Query:" row
        // under the "Everything" type.
        drawer.performItemClick(drawer.getAdapter().getView(0, null, drawer), 0, 0);
        await("the search form", () -> fields().equals(List.of("Query:")));
        assertEquals("Everything", type().getSelectedItem());

        // Position 0 of the type spinner lays out four text fields plus the "Add a field" row.
        type().setSelection(0);
        await("the track fields", () -> fields().equals(List.of("Title:", "Album:", "Artist:", "Comment:", "Add a field")));
        assertTrue(player.received().contains("GetListsFromDB"));
        activity.findViewById(R.id.btnAdd).performClick();
        PopupMenu add = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem mood = null;
        // The Mood item is found by its title; if no item has that title, mood stays null and the
        // listener below gets null.
        for (int i = 0; i < add.getMenu().size(); i++) if (add.getMenu().getItem(i).getTitle().equals("Mood")) mood = add.getMenu().getItem(i);
        // The listener is called directly because the shadow popup is never shown; the new Mood
        // row goes in just before "Add a field".
        shadowOf(add).getOnMenuItemClickListener().onMenuItemClick(mood);
        assertEquals(List.of("Title:", "Album:", "Artist:", "Comment:", "Mood:", "Add a field"), fields());
        Spinner moods = (Spinner) field("Mood:").getChildAt(1);
        assertEquals(List.of("Any", "Calm", "Happy", "Melancholic", "Energetic"), entries(moods));
        // Position 1 is "Calm", going by the entries just checked, and the saved form must bring
        // it back later.
        moods.setSelection(1);
        // Clicking child 2 of the Comment row removes that row and leaves the others in their
        // order.
        field("Comment:").getChildAt(2).performClick();
        assertEquals(List.of("Title:", "Album:", "Artist:", "Mood:", "Add a field"), fields());
        ((EditText) field("Artist:").getChildAt(1)).setText("Mira");
        activity.findViewById(R.id.btnSearch).performClick();
        // Artist "Mira" with mood "Calm" must give exactly these two titles, and the library path
        // then reads "Search".
        await("the hits", () -> rows(list()).equals(List.of("Blue Hours", "Quiet Piano Interlude")));
        assertEquals("Search", ((TextView) activity.findViewById(R.id.txtLibraryPath)).getText().toString());
        // At the root the search node shows the count of the last search, here 2.
        option(R.id.mnuRoot);
        await("the hit count on the search node", () -> texts(list()).contains("Hits: 2"));

        // The menu's search opens the form as it was left.
        option(R.id.mnuLibrarySearch);
        await("the saved form", () -> fields().equals(List.of("Title:", "Album:", "Artist:", "Mood:", "Add a field")));
        assertEquals("Mira", ((EditText) field("Artist:").getChildAt(1)).getText().toString());
        assertEquals("Calm", ((Spinner) field("Mood:").getChildAt(1)).getSelectedItem());
        // Type position 5 also has a single query field, so the saved track fields are replaced.
        type().setSelection(5);
        await("the query field", () -> fields().equals(List.of("Query:")));
        ((EditText) field("Query:").getChildAt(1)).setText("no such words");
        activity.findViewById(R.id.btnSearch).performClick();
        await("no hits", () -> texts(list()).contains("Looks like there's nothing here!"));
        // Runs about a second of main-looper time, with real sleeps for background work, so that
        // any repeated request would arrive before the count below; 2 means one GetLibraryContents
        // for each of the two searches.
        for (int i = 0; i < 20; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(20); }
        assertEquals("one request a search", 2, Collections.frequency(player.received(), "GetLibraryContents"));
        option(R.id.mnuRoot);
        await("no hits on the search node", () -> texts(list()).contains("Hits: 0"));
        // The search and the return to the root both keep the app on the Library tab.
        assertEquals(MainTab.Library, activity.getCurrentTab());
    }

    /** A root the player cannot list (it is not running) is reloaded for a search, not without end, and loading ends. */
    @Test
    public void searchOnAnUnlistedRootReloadsItNotWithoutEnd() throws Exception {
        // With the player reported as not running, its root cannot be listed.
        startPlayer().setPlayerRunning(false);
        connectToPlayer();
        activity = Robolectric.buildActivity(MediaMonkeyRemoteActivity.class).setup().get();
        ListView drawer = activity.findViewById(R.id.lstDrawerMenu);
        drawer.performItemClick(drawer.getAdapter().getView(0, null, drawer), 0, 0);
        await("the search form", () -> fields().equals(List.of("Query:")));
        ((EditText) field("Query:").getChildAt(1)).setText("Mira");
        // The count before the search lets the wait below detect the reload as an increase.
        int roots = Collections.frequency(player.received(), "GetRootLibraryNodes");
        activity.findViewById(R.id.btnSearch).performClick();
        await("the reload", () -> Collections.frequency(player.received(), "GetRootLibraryNodes") > roots);
        runFor(500);
        // The count after one quiet half second must still hold after another, showing the failed
        // reload does not start a loop.
        int reloaded = Collections.frequency(player.received(), "GetRootLibraryNodes");
        runFor(500);
        assertEquals("no reload after the failed one", reloaded, Collections.frequency(player.received(), "GetRootLibraryNodes"));
        // The library's progress bar is hidden again once the reload has failed.
        assertEquals(View.GONE, activity.findViewById(R.id.prgLoadingLibrary).getVisibility());
    }

    private Spinner type() {
        return activity.findViewById(R.id.comSearchType);
    }

    private ListView list() {
        return activity.findViewById(R.id.lstLibrary);
    }

    /** The form's rows, by the text each starts with. */
    private List<String> fields() {
        // The table is null while the form is not shown; the list is then empty, so await
        // conditions stay false instead of throwing.
        List<String> r = new ArrayList<>();
        TableLayout table = activity.findViewById(R.id.tblSearchItems);
        for (int i = 0; table != null && i < table.getChildCount(); i++)
            r.add(((TextView) ((ViewGroup) table.getChildAt(i)).getChildAt(0)).getText().toString());
        return r;
    }

    private TableRow field(String caption) {
        // An absent caption gives index -1, for which getChildAt returns null.
        return (TableRow) ((TableLayout) activity.findViewById(R.id.tblSearchItems)).getChildAt(fields().indexOf(caption));
    }

    private static List<Object> entries(Spinner spinner) {
        List<Object> r = new ArrayList<>();
        // Reads the adapter's items by position, so the list holds the spinner's data objects and
        // can be compared to strings.
        for (int i = 0; i < spinner.getCount(); i++) r.add(spinner.getItemAtPosition(i));
        return r;
    }

    private void option(int id) {
        // Delegates to LibraryTest's option with this test's activity.
        LibraryTest.option(activity, id);
    }
}
