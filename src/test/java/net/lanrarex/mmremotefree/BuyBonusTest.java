/*
 * Drives the bonus purchase flow under Robolectric. Picking a bonus entry in the main screen's
 * drawer shows a toast and launches the buy screen with the feature's ordinal as its "feature"
 * extra, and that Intent is fed into a freshly built BuyBonusActivity. Once the asynchronous
 * billing check reveals the price panel, the test follows each button (already donated, store
 * purchase, PayPal) and checks that a refused purchase leaves bonus features off. The remaining
 * tests check the amount list for a paid user, the vote entry opening a view Intent, and that the
 * test screen's button has a click listener.
 */
package net.lanrarex.mmremotefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.anjlab.android.iab.v3.TestPurchases;

import net.lanrarex.mmremotefree.activities.BuyBonusActivity;
import net.lanrarex.mmremotefree.activities.MediaMonkeyRemoteActivity;
import net.lanrarex.mmremotefree.activities.TestActivity;
import net.lanrarex.mmremotefree.mediamonkey.MmRemoteController;
import net.lanrarex.mmremotefree.models.BonusFeature;
import net.lanrarex.mmremotefree.settings.BonusSettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Jobs 36-38: the buy screen, the vote and store links, and the test screen. */
public class BuyBonusTest extends AppTestBase {

    /**
     * The click goes through the list's item-click listener with a null view, so the drawer
     * handler must work from the position alone; the position doubles as the row id.
     */
    private static void pickDrawerItem(MediaMonkeyRemoteActivity main, int position) {
        ((ListView) main.findViewById(R.id.lstDrawerMenu)).performItemClick(null, position, position);
    }

    @Test
    public void buyScreenNamesFeatureAndPurchaseStaysUnpaid() {
        MediaMonkeyRemoteActivity main = Robolectric.buildActivity(MediaMonkeyRemoteActivity.class).setup().get();
        pickDrawerItem(main, 1); // "Computer menu", a bonus feature
        assertTrue(ShadowToast.showedToast("This feature is a bonus feature!"));
        Intent intent = started(main, BuyBonusActivity.class);
        // The buy screen learns from this int extra which feature sent the user there; the -1
        // default makes a missing extra fail the comparison.
        assertEquals(BonusFeature.ComputerMenu.ordinal(), intent.getIntExtra("feature", -1));
        BuyBonusActivity buy = Robolectric.buildActivity(BuyBonusActivity.class, intent).setup().get();
        assertEquals("Some additional functionality, such as the computer menu, is activated if you support the development.",
                ((TextView) buy.findViewById(R.id.txtWhat)).getText().toString());
        // The price panel only becomes visible after the billing check answers, and that answer
        // arrives off the test thread, so the spinner is read only after this wait.
        waitFor("the billing check", 5000, () -> buy.findViewById(R.id.pnlChoosePrice).getVisibility() == View.VISIBLE);
        Spinner amounts = buy.findViewById(R.id.comPayment);
        // An unpaid user gets 16 price entries; the paid-user test below expects 15 once the
        // bought amount is removed.
        assertEquals(16, amounts.getCount());
        assertEquals("$3 - Much appreciated!", amounts.getSelectedItem());

        // "Already donated" leads to the bonus settings screen; building that screen from the
        // started Intent shows the Intent resolves to a working activity with that title.
        buy.findViewById(R.id.btnAlreadyDonated).performClick();
        Activity bonusSettings = Robolectric.buildActivity(BonusSettingsActivity.class,
                started(buy, BonusSettingsActivity.class)).setup().get();
        assertEquals("Bonus feature settings", bonusSettings.getActionBar().getTitle());

        buy.findViewById(R.id.btnDonateNow).performClick();
        assertEquals(View.VISIBLE, buy.findViewById(R.id.pnlDonateNow).getVisibility());
        buy.findViewById(R.id.btnBuyWithPlay).performClick();
        // The test billing library refuses this purchase with error code 3, so the app must report
        // the failure and hasBonusFeatures must stay false.
        waitFor("the store's refusal", 5000, () -> ShadowToast.showedToast("Something went wrong with your purchase. (Error code 3)"));
        assertFalse(MmRemoteController.settings().hasBonusFeatures());

        // Entry 3 is the one whose PayPal link carries amount 5.00, as checked below; idling the
        // main looper lets the spinner's selection listener run before the click reads the chosen
        // amount.
        amounts.setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        buy.findViewById(R.id.btnBuyWithPayPal).performClick();
        // The PayPal button opens a browser Intent, so it is found by its ACTION_VIEW action
        // rather than by an activity class.
        Intent payPal = started(buy, i -> Intent.ACTION_VIEW.equals(i.getAction()));
        assertTrue(payPal.getDataString(), payPal.getDataString().startsWith("https://www.paypal.com/cgi-bin/webscr?cmd=_donations&"));
        assertTrue(payPal.getDataString(), payPal.getDataString().contains("&amount=5.00&"));
    }

    @Test
    public void paidUsersListLacksTheBoughtAmount() {
        // When the billing library reports a purchase, the buy screen drops the amount already
        // bought, so the count falls from 16 to 15 and no remaining entry starts with "$5 ".
        TestPurchases.setPaid(true);
        BuyBonusActivity buy = Robolectric.buildActivity(BuyBonusActivity.class).setup().get();
        Spinner amounts = buy.findViewById(R.id.comPayment);
        waitFor("the bought amount's removal", 5000, () -> amounts.getCount() == 15);
        assertEquals(View.VISIBLE, buy.findViewById(R.id.txtBonusAlreadyBought).getVisibility());
        for (int i = 0; i < amounts.getCount(); i++)
            assertFalse(amounts.getItemAtPosition(i).toString().startsWith("$5 "));
    }

    @Test
    public void voteLinkStartsItsPage() throws Exception {
        startPlayer();
        connectToPlayer();
        MediaMonkeyRemoteActivity main = Robolectric.buildActivity(MediaMonkeyRemoteActivity.class).setup().get();
        // The vote entry is drawer position 3; it opens its page as a view Intent, so the
        // assertion reads the data URI of the first ACTION_VIEW Intent started.
        pickDrawerItem(main, 3); // "Vote for features"
        assertEquals("http://feedback.example/", started(main, i -> Intent.ACTION_VIEW.equals(i.getAction())).getDataString());
    }

    @Test
    public void testScreenOpens() {
        TestActivity test = Robolectric.buildActivity(TestActivity.class).setup().get();
        View button = test.findViewById(R.id.button1);
        assertTrue(button.isShown());
        // performClick returns true only when a click listener is attached, so this checks that
        // the button is wired up and not just drawn.
        assertTrue(button.performClick());
    }
}
