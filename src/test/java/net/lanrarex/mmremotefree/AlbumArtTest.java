package net.lanrarex.mmremotefree;

import static net.lanrarex.mmremotefree.PlayerControlsTest.openPlayer;
import static net.lanrarex.mmremotefree.PlayerControlsTest.settle;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.widget.TextView;

import net.lanrarex.mmremotefree.activities.MediaMonkeyRemoteActivity;
import net.lanrarex.mmremotefree.controls.FastImageView;

import org.junit.Test;

/** Album art through the app's "mmr://" image handler, and the placeholder (job 21). */
public class AlbumArtTest extends AppTestBase {

    /** The colour in the middle of the art view, as it is drawn. */
    private static int shownColour(FastImageView art) {
        Bitmap b = Bitmap.createBitmap(art.getWidth(), art.getHeight(), Bitmap.Config.ARGB_8888);
        art.draw(new Canvas(b));
        return b.getPixel(art.getWidth() / 2, art.getHeight() / 2);
    }

    @Test
    public void artOfPlayingTrackAndPlaceholder() throws Exception {
        MediaMonkeyRemoteActivity activity = openPlayer(this);
        FastImageView art = activity.findViewById(R.id.imgArt);
        // "Night Ferry" has the red picture; its bytes come through the app's image handler.
        int red = BitmapFactory.decodeFile("stubs/player/art/red.png").getPixel(32, 32);
        settle("the art", () -> player.received().contains("GetAlbumArtAsBytes") && shownColour(art) == red);

        // The tracks of "Old Roads" have no art: the placeholder shows.
        TextView title = activity.findViewById(R.id.txtTitle);
        for (int i = 1; i < 8; i++) {
            activity.findViewById(R.id.btnNext).performClick();
            int index = i;
            waitFor("track " + i, 3000, () -> player.currentIndex() == index && title.getText().toString().equals(player.currentTitle()));
        }
        assertEquals("Old Roads", ((TextView) activity.findViewById(R.id.txtAlbum)).getText().toString());
        Bitmap none = BitmapFactory.decodeResource(activity.getResources(), R.drawable.no_album_art);
        waitFor("the placeholder", 3000, () -> shownColour(art) == none.getPixel(none.getWidth() / 2, none.getHeight() / 2));
    }
}
