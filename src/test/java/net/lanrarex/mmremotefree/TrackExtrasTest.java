package net.lanrarex.mmremotefree;

import static net.lanrarex.mmremotefree.LibraryTest.await;
import static net.lanrarex.mmremotefree.LibraryTest.nodeMenu;
import static net.lanrarex.mmremotefree.LibraryTest.rows;
import static net.lanrarex.mmremotefree.LibraryTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.anjlab.android.iab.v3.TestPurchases;

import java.util.ArrayList;
import java.util.List;

import net.lanrarex.mmremotefree.activities.BuyBonusActivity;
import net.lanrarex.mmremotefree.activities.LyricsActivity;
import net.lanrarex.mmremotefree.activities.MainTab;
import net.lanrarex.mmremotefree.activities.MediaMonkeyRemoteActivity;
import net.lanrarex.mmremotefree.activities.TrackDetailsActivity;
import net.lanrarex.mmremotefree.models.BonusFeature;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 28 to 31 from a library row's menu: add to playlist, lyrics, track details, home-screen shortcut. */
public class TrackExtrasTest extends AppTestBase {

    /**
     * Set by openAllTracks; null until then, which would make list() and started() fail.
     */
    private MediaMonkeyRemoteActivity activity;

    @Test
    public void addsToAnExistingAndANewPlaylist() throws Exception {
        openAllTracks();
        nodeMenu(list(), "Salt and Static", R.id.btnAddToPlaylist);
        ListView playlists = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        // Position 0 is the create entry, so existing playlists start at 1; position 2 is "Evening
        // Calm".
        await("the playlists", () -> items(playlists).equals(List.of("[Create a new playlist]", "Favourites", "Evening Calm")));
        playlists.performItemClick(null, 2, 2);
        // "Evening Calm" held five tracks, so the added track is the sixth, at index 5.
        await("the track in Evening Calm", () -> player.playlists().get("Evening Calm").size() == 6);
        assertEquals("Salt and Static", player.playlists().get("Evening Calm").get(5));
        await("the message", () -> "Added 1 track(s) to Evening Calm.".equals(ShadowToast.getTextOfLatestToast()));

        // The blank name " " is tried first and must be refused with a toast. "Road Songs" then
        // creates a playlist; position 0 picks the create entry both times.
        for (String name : new String[]{" ", "Road Songs"}) {
            nodeMenu(list(), "Night Ferry", R.id.btnAddToPlaylist);
            ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView)).performItemClick(null, 0, 0);
            AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(prompt).getView()).setText(name);
            // Pressing the positive button submits whatever name was set in the prompt's text
            // field.
            prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            if (name.isBlank()) await("the refusal", () -> "Invalid playlist name.".equals(ShadowToast.getTextOfLatestToast()));
        }
        await("the new playlist", () -> List.of("Night Ferry").equals(player.playlists().get("Road Songs")));
        // Three playlists means the two old ones plus "Road Songs"; the blank name created none.
        assertEquals(3, player.playlists().size());
    }

    @Test
    public void showsTrackDetailRows() throws Exception {
        openAllTracks();
        nodeMenu(list(), "Night Ferry", R.id.btnDetails);
        // started() checks the intent's target and builds the details screen with that intent;
        // setup() runs its whole lifecycle.
        Activity details = started(TrackDetailsActivity.class).setup().get();
        ListView rows = details.findViewById(R.id.listDetails);
        // Rows are filled in asynchronously, so the test waits until the adapter is set and holds
        // all 14 rows.
        await("the details", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 14);
        assertEquals(List.of("Length", "3:34"), detail(rows, 0));
        assertEquals(List.of("Path", "Music/The Paper Lanterns/Night Ferry"), detail(rows, 1));
        assertEquals(List.of("Title", "Night Ferry"), detail(rows, 2));
        // Index 13 is the last of the 14 rows.
        assertEquals(List.of("Quality", "Good"), detail(rows, 13));
        details.findViewById(R.id.btnClose).performClick();
        assertTrue(details.isFinishing());
    }

    @Test
    public void lyricsAndShortcutsSendAnUnpaidUserToBuyBonus() throws Exception {
        openAllTracks();
        nodeMenu(list(), "Night Ferry", R.id.btnShowLyrics);
        // Only create() is run, because for an unpaid user the lyrics screen must already be
        // finishing after it.
        Activity lyrics = started(LyricsActivity.class).create().get();
        assertTrue(lyrics.isFinishing());
        // The buy screen is started by the lyrics screen, so its intent is read from that
        // activity.
        assertEquals(BonusFeature.Lyrics.ordinal(), buyBonus(lyrics));
        nodeMenu(list(), "Night Ferry", R.id.btnCreateShortcut);
        // For shortcuts, the main activity starts the buy screen itself.
        assertEquals(BonusFeature.Shortcuts.ordinal(), buyBonus(activity));
        assertTrue(activity.getSystemService(ShortcutManager.class).getPinnedShortcuts().isEmpty());
        assertFalse(player.received().contains("GetLyrics"));
    }

    @Test
    public void showsLyricsAndClosesForATrackWithout() throws Exception {
        TestPurchases.setPaid(true);
        openAllTracks();
        nodeMenu(list(), "Night Ferry", R.id.btnShowLyrics);
        Activity lyrics = started(LyricsActivity.class).setup().get();
        TextView text = lyrics.findViewById(R.id.txtLyrics);
        // The lyrics arrive asynchronously, so the test waits for their opening lines.
        await("the lyrics", () -> text.getText().toString().startsWith("The last boat leaves at nine\nand I am on the pier"));
        lyrics.findViewById(R.id.btnClose).performClick();
        assertTrue(lyrics.isFinishing());

        nodeMenu(list(), "Paper Moon Rising", R.id.btnShowLyrics);
        Activity none = started(LyricsActivity.class).setup().get();
        await("the closed screen", none::isFinishing);
        assertEquals("Failed to load lyrics: No lyrics found for Paper Moon Rising.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pinsAShortcutWhoseIntentPlaysTheNode() throws Exception {
        TestPurchases.setPaid(true);
        openAllTracks();
        // Back leaves "All tracks" for the library's root list.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        await("the root", () -> rows(list()).contains("Albums"));
        tap(list(), "Albums");
        await("the albums", () -> rows(list()).contains("Blue Hours"));
        nodeMenu(list(), "Blue Hours", R.id.btnCreateShortcut);
        await("the message", () -> "Shortcut created and sent to the launcher.".equals(ShadowToast.getTextOfLatestToast()));
        List<ShortcutInfo> pinned = activity.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals("Play 'Blue Hours'", pinned.get(0).getShortLabel().toString());
        Intent intent = pinned.get(0).getIntent();
        // The shortcut's intent carries the node type as a string extra.
        assertEquals("10", intent.getStringExtra("LIBRARYNODE_TYPE"));

        // The main activity is started with the shortcut's intent, as a launcher would start it.
        Robolectric.buildActivity(MediaMonkeyRemoteActivity.class, intent).setup();
        List<String> album = List.of("Blue Hours", "Velvet Stairs", "Smoke Ring Samba", "Late Tram", "Quiet Piano Interlude");
        // The whole album must be queued in order and playing.
        await("the album playing", () -> player.nowPlayingTitles().equals(album) && "playing".equals(player.playState()));
        assertTrue(player.received().contains("PlayLibraryNode"));
    }

    /** Connects, opens the main screen's Library tab and its "All tracks" node. */
    private void openAllTracks() throws Exception {
        startPlayer();
        connectToPlayer();
        activity = Robolectric.buildActivity(MediaMonkeyRemoteActivity.class).setup().get();
        // Only the Library tab lists nodes, so it is selected before waiting for rows.
        activity.setCurrentTab(MainTab.Library);
        await("the root", () -> rows(list()).contains("All tracks"));
        tap(list(), "All tracks");
        await("all tracks", () -> rows(list()).contains("Paper Moon Rising"));
    }

    private ListView list() {
        return activity.findViewById(R.id.lstLibrary);
    }

    /** The activity the main screen started last, ready to be created as Android would. */
    private <T extends Activity> ActivityController<T> started(Class<T> type) {
        // getNextStartedActivity removes the intent from the queue, so each started activity is
        // read once.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        // Nothing is run yet; the caller picks create() or setup().
        return Robolectric.buildActivity(type, next);
    }

    /** The feature that the buy screen, started by this activity, is asked to explain. */
    private static int buyBonus(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(BuyBonusActivity.class.getName(), next.getComponent().getClassName());
        // If the extra is absent, -1 is returned, which matches no feature ordinal.
        return next.getIntExtra("feature", -1);
    }

    private static List<Object> items(ListView list) {
        List<Object> r = new ArrayList<>();
        // The adapter is checked on every pass, so a list without an adapter yet gives an empty
        // list and await keeps polling.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) r.add(list.getAdapter().getItem(i));
        return r;
    }

    /** The name and value a details row shows. */
    private static List<String> detail(ListView list, int i) {
        // Passing null as the convertView makes the adapter inflate a fresh row, whose two text
        // views are then read.
        View row = list.getAdapter().getView(i, null, list);
        return List.of(((TextView) row.findViewById(R.id.txtLineOne)).getText().toString(),
                ((TextView) row.findViewById(R.id.txtLineTwo)).getText().toString());
    }
}
