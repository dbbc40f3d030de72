package net.lanrarex.mmremotefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import net.lanrarex.mmremotefree.activities.MediaMonkeyRemoteActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Status polling: the Media tab shows what the player stand-in plays. */
public class StatusPollingTest extends AppTestBase {

    @Test
    public void mediaTabShowsPlayingTrack() throws Exception {
        startPlayer();
        connectToPlayer();
        MediaMonkeyRemoteActivity activity = Robolectric.buildActivity(MediaMonkeyRemoteActivity.class).setup().get();
        TextView title = activity.findViewById(R.id.txtTitle);
        waitFor("the current title", 5000, () -> player.currentTitle().equals(title.getText().toString()));
        System.out.println(texts(activity.getWindow().getDecorView()));
        assertTrue(player.received().contains("GetStatus"));
        assertEquals("1 / 8", ((TextView) activity.findViewById(R.id.txtPlaylistStatus)).getText().toString());
    }
}
