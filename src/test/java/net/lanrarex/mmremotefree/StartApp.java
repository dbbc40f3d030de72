package net.lanrarex.mmremotefree;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import net.lanrarex.mmremotefree.activities.MediaMonkeyRemoteActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import playerstub.PlayerServer;

/**
 * The README's start command (not part of the test suite): starts the player stand-in on port
 * 12512, then the app, which auto-detects it; prints what the main screen shows and saves a
 * screenshot to target/main-screen.png. Run inside a network namespace with only loopback.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        player = PlayerServer.start("0.0.0.0", 12512, DATA);
        MediaMonkeyRemoteActivity activity = Robolectric.buildActivity(MediaMonkeyRemoteActivity.class).setup().get();
        TextView title = activity.findViewById(R.id.txtTitle);
        try {
            waitFor("the playing track", 20000, () -> title.getText().toString().equals(player.currentTitle()));
        } finally {
            View root = activity.getWindow().getDecorView();
            System.out.println("Main screen shows:\n" + texts(root));
            Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bmp));
            File file = new File("target/main-screen.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot saved to " + file.getAbsolutePath());
        }
    }
}
