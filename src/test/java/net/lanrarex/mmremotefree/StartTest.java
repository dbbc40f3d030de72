package net.lanrarex.mmremotefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import java.io.File;
import java.io.FileOutputStream;

import net.lanrarex.mmremotefree.activities.HelpActivity;
import net.lanrarex.mmremotefree.activities.MediaMonkeyRemoteActivity;
import net.lanrarex.mmremotefree.mediamonkey.MmRemoteController;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program starts as Android starts it: the application, then the launcher activity. Also the
 * README's start command: it prints what the main screen shows and saves a screenshot.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTestBase {

    @Test
    public void startsMainScreenAndFirstRunHelp() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MMRApplication);
        assertNotNull(MmRemoteController.get());

        ActivityController<MediaMonkeyRemoteActivity> ac = Robolectric.buildActivity(MediaMonkeyRemoteActivity.class).setup();
        MediaMonkeyRemoteActivity activity = ac.get();

        ActionBar bar = activity.getActionBar();
        assertEquals(3, bar.getTabCount());
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        assertNotNull(drawer.findViewById(R.id.lstDrawerMenu));
        assertEquals(3, drawer.getChildCount());
        assertNotNull(activity.getFragmentManager().findFragmentById(R.id.fragPlayerSettings));

        // No server is saved, so the first-run help opens.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), next.getComponent().getClassName());

        waitFor("the main screen", 2000, () -> true);
        View root = activity.getWindow().getDecorView();
        System.out.println("Main screen shows:\n" + texts(root) + "tabs: " + bar.getTabCount()
                + ", selected " + bar.getSelectedNavigationIndex());
        saveScreenshot(root, new File("target/main-screen.png"));
    }

    static void saveScreenshot(View root, File file) throws Exception {
        Bitmap bmp = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot saved to " + file.getAbsolutePath());
    }
}
