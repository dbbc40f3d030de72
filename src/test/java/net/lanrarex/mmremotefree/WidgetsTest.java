package net.lanrarex.mmremotefree;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;

import com.anjlab.android.iab.v3.TestPurchases;

import java.util.Map;
import java.util.Objects;

import net.lanrarex.mmremotefree.activities.MediaMonkeyRemoteActivity;
import net.lanrarex.mmremotefree.mediamonkey.MmRemoteController;
import net.lanrarex.mmremotefree.widget.LargeWidget;
import net.lanrarex.mmremotefree.widget.SuperTinyWidget;
import net.lanrarex.mmremotefree.widget.TinyWidget;
import net.lanrarex.mmremotefree.widget.WidgetBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

/** Job 32: the Large, Tiny and SuperTiny widgets, drawn from the status the app broadcasts. */
public class WidgetsTest extends AppTestBase {

    private ShadowAppWidgetManager widgets;
    private int large, tiny, superTiny;

    @Before
    public void forgetDrawnWidgets() {
        // Widget ids start at 1 in every test, while the app keeps what it drew per id statically.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(WidgetBase.class, "_widgetSummaries")).clear();
    }

    /** Opens the app once (its billing check records the bonus state), then places one widget of each kind. */
    private void openAppAndPlaceWidgets(boolean paid) {
        TestPurchases.setPaid(paid);
        Robolectric.buildActivity(MediaMonkeyRemoteActivity.class).setup();
        waitFor("the bonus state", 5000, () -> MmRemoteController.settings().hasBonusFeatures() == paid);
        widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        large = place(1, LargeWidget.class);
        tiny = place(2, TinyWidget.class);
        superTiny = place(3, SuperTinyWidget.class);
    }

    /** As a launcher does: binds the id to the provider and sends the provider its first update. */
    private int place(int id, Class<?> provider) {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(RuntimeEnvironment.getApplication(), provider);
        widgets.addBoundWidget(id, info);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(info.provider).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        return id;
    }

    private String shown(int id) {
        return texts(widgets.getViewFor(id));
    }

    private void press(int id, int button) {
        widgets.getViewFor(id).findViewById(button).performClick();
    }

    private void waitForAll(String what, String text) {
        waitFor(what, 8000, () -> shown(large).contains(text) && shown(tiny).contains(text) && shown(superTiny).contains(text));
    }

    @Test
    public void paidWidgetsShowTrackAndDriveThePlayer() throws Exception {
        startPlayer();
        connectToPlayer();
        openAppAndPlaceWidgets(true);
        String first = player.currentTitle();
        waitForAll("the widgets to show the track", first);

        press(large, R.id.btnPlay);
        waitFor("play", 5000, () -> player.playState().equals("playing"));
        press(tiny, R.id.btnNext);
        waitFor("next from the tiny widget", 5000, () -> player.currentIndex() == 1);
        press(superTiny, R.id.btnNext);
        waitFor("next from the super tiny widget", 5000, () -> player.currentIndex() == 2);
        press(large, R.id.btnPrevious);
        waitFor("previous", 5000, () -> player.currentIndex() == 1);
        String second = player.currentTitle();
        waitForAll("the widgets to show the new track", second);
        Integer rating = player.rating(second);
        press(large, R.id.imgRatingUp);
        waitFor("rating up", 5000, () -> !Objects.equals(rating, player.rating(second)));
        press(large, R.id.btnStop);
        waitFor("stop", 5000, () -> player.playState().equals("stopped"));
    }

    @Test
    public void unpaidWidgetsShowBuyLayout() {
        openAppAndPlaceWidgets(false);
        waitForAll("the buy layout", "Widgets are a bonus feature. Tap to open the app.");
    }

    @Test
    public void paidWidgetsWithoutServerShowErrorLayout() {
        openAppAndPlaceWidgets(true);
        waitForAll("the error layout", "Cannot reach the server. Tap to open the app.");
    }
}
