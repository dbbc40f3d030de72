package net.lanrarex.mmremotefree;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.anjlab.android.iab.v3.TestPurchases;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.lanrarex.mmremotefree.communication.Tcp.TcpServer;
import net.lanrarex.mmremotefree.mediamonkey.MmRemoteController;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import playerstub.PlayerServer;

/**
 * Shared by the app's tests: runs the app under Robolectric and waits on the main looper for what
 * the app's background threads deliver.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static final File DATA = new File("stubs/player/data.json");

    /** The player stand-in, when a test started one. */
    protected PlayerServer player;

    /** Starts the player stand-in on a free loopback port. */
    protected PlayerServer startPlayer() throws Exception {
        player = PlayerServer.start("127.0.0.1", 0, DATA);
        return player;
    }

    /** Adds the running stand-in as a server, as the server editor does; the first one becomes current. */
    protected TcpServer connectToPlayer() {
        TcpServer server = new TcpServer("Test PC", "127.0.0.1", player.port());
        MmRemoteController.get().addServer(server);
        return server;
    }

    /** Runs the main looper until the condition holds; fails after the timeout. */
    protected static void waitFor(String what, long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Like waitFor, but also moves the main looper's clock on by stepMs a round, so polling and delayed refreshes run. */
    protected static void run(String what, long timeoutMs, long stepMs, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs));
        }
    }

    /** The next activity that this one started and that matches (skipping others, such as first-run help). */
    protected static Intent started(Activity activity, Predicate<Intent> wanted) {
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; )
            if (wanted.test(i)) return i;
        throw new AssertionError("not started");
    }

    /** The next activity that this one started of the given class. */
    protected static Intent started(Activity activity, Class<?> c) {
        return started(activity, i -> i.getComponent() != null && i.getComponent().getClassName().equals(c.getName()));
    }

    /** Runs the main looper for a while, for checks that nothing more happens. */
    protected static void runFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) waitFor("the main looper", 1000, () -> true);
    }

    /** The visible texts of a view tree, one per line. */
    protected static String texts(View v) {
        if (v == null || v.getVisibility() != View.VISIBLE) return "";
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /** The app's singletons outlive a test in Robolectric's shared class loader: end them. */
    @After
    public void destroyController() throws Exception {
        TestPurchases.setPaid(false);
        if (player != null) player.stop();
        if (!MmRemoteController.isDestroyed())
            MmRemoteController.get().onDestroy(RuntimeEnvironment.getApplication());
        Field picasso = Picasso.class.getDeclaredField("singleton");
        picasso.setAccessible(true);
        Picasso p = (Picasso) picasso.get(null);
        picasso.set(null, null);
        if (p != null) p.shutdown();
    }
}
