/*
 * Shows the support page that unlocks bonus features, letting the user pick an amount and pay
 * through Google Play billing or a PayPal donation link. onCreate fills the explanation from an
 * optional feature extra, binds the amount spinner and wires the buttons; the spinner listener
 * keeps selectedPayment in sync, and both payment paths read it. The billing controller reports
 * back through onBonusFeatureStatusChanged, which reveals the price panel and, when Play billing
 * is supported, removes amounts already owned from the spinner. A delayed hint after a Play
 * purchase is cancelled in onPause, and the billing object is released in onDestroy.
 */
package net.lanrarex.mmremotefree.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.List;

import net.lanrarex.mmremotefree.Log;
import net.lanrarex.mmremotefree.R;
import net.lanrarex.mmremotefree.base.ActivityBase;
import net.lanrarex.mmremotefree.listeners.IBillingListener;
import net.lanrarex.mmremotefree.mediamonkey.MmRemoteController;
import net.lanrarex.mmremotefree.models.BillingController;
import net.lanrarex.mmremotefree.models.BonusFeature;
import net.lanrarex.mmremotefree.models.BonusFeatureStatus;
import net.lanrarex.mmremotefree.settings.BonusSettingsActivity;

public class BuyBonusActivity extends ActivityBase implements IBillingListener {

    private final static String Label = "Billing";
    private BillingController _billing;
    Spinner comPayment;
    public static boolean talkToMe;
    /**
     * Amount as a plain number string, starting at "2" and replaced each time the spinner reports
     * a selection; it feeds the Play product id and the PayPal amount.
     */
    String selectedPayment = "2";
    /**
     * Each label must start with "$", the amount and a space, because the selectedPayment parsing
     * and the owned-item filter both rely on that shape.
     */
    String[] _defaultSpinnerArray = {"$2 - Appreciated!", "$3 - Much appreciated!", "$4 - Thank you very much!", "$5 - Thank you very much indeed!", "$6 - Great!", "$7 - Fantastic!", "$8 - Kind of you!", "$9 - Very kind of you!", "$10 - Super!", "$15 - Splendid!", "$20 - Awesome!", "$25 - I love you!", "$30 - Super awesome!", "$40 - Brilliant!", "$50 - Whoa, you're rich!", "$100 - Yeah, I'm optimistic!"};

    private final Handler handler = new Handler();
    /**
     * Reveals txtStrange; it is posted 3 seconds after a Play purchase starts and removed in
     * onPause, so it appears only if this activity has not paused by then.
     */
    private final Runnable runnable = () -> runOnUiThread(() -> findViewById(R.id.txtStrange).setVisibility(View.VISIBLE));

    /**
     * Keeps the post-initialization refresh in onBonusFeatureStatusChanged to once per activity
     * instance.
     */
    private boolean hasRunAfterInitialization = false;

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        initialize( "BuyBonusActivity");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_buy_bonus);

        // This activity is passed as the listener, so billing status changes arrive in
        // onBonusFeatureStatusChanged.
        _billing = MmRemoteController.get().createBilling(this, this);

        Intent i = getIntent();
        if(i != null && i.getExtras() != null)
        {
            // The extra is an ordinal into BonusFeature; when it is missing the default -1 leaves
            // the layout's own text in place.
            int feature = i.getExtras().getInt("feature", -1);
            if(feature >= 0)
            {
                BonusFeature bonusFeature = BonusFeature.values()[feature];
                if(bonusFeature != BonusFeature.None) {
                    // Features not named in the switch keep the generic word "this".
                    String featureName = "this";
                    switch (bonusFeature) {
                        case SleepTimer:
                            featureName = "the sleep timer";
                            break;
                        case Lyrics:
                            featureName = "song lyrics";
                            break;
                        case LockControls:
                            featureName = "the lock screen controls";
                            break;
                        case Widget:
                            featureName = "the widgets";
                            break;
                        case Equalizer:
                            featureName = "the equalizer presets";
                            break;
                        case Notification:
                            featureName = "the permanent notification";
                            break;
                        case ComputerMenu:
                            featureName = "the computer menu";
                            break;
                        case Shortcuts:
                            featureName = "the homescreen shortcuts";
                            break;
                    }

                    String text = "Some additional functionality, such as " + featureName + ", is activated if you support the development.";
                    ((TextView)findViewById(R.id.txtWhat)).setText(text);
                }
            }
        }

        comPayment = findViewById(R.id.comPayment);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.listitem_simple_1line, _defaultSpinnerArray);
        comPayment.setAdapter(adapter);
        comPayment.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
                Log.trackAction("BuyBonusActivity, comPayment.onItemSelected");
                // Turns a label into its number: "$3 - Much appreciated!" loses "$" to become "3 -
                // Much appreciated!", and the first space-separated token is "3".
                selectedPayment = parent.getItemAtPosition(position).toString().replace("$", "").split(" ")[0];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Log.trackAction("BuyBonusActivity, comPayment.onNothingSelected");
            }
        });

        // Preselects the second label, "$3 ...", so once the listener reports it the default
        // amount becomes "3".
        comPayment.setSelection(1);

        findViewById(R.id.btnAlreadyDonated).setOnClickListener((View v) -> {
            Log.trackAction("BuyBonusActivity, btnAlreadyDonated.onClick");
            Intent intent = new Intent(this, BonusSettingsActivity.class);
            // CLEAR_TOP reuses an existing BonusSettingsActivity in the task and finishes the
            // activities above it instead of stacking a new copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        });

        findViewById(R.id.btnDonateNow).setOnClickListener(v -> {
            Log.trackAction("BuyBonusActivity, btnDonateNow.onClick");
            // Reveals the payment choices and hides both entry buttons, leaving only the donate
            // panel.
            findViewById(R.id.pnlDonateNow).setVisibility(View.VISIBLE);
            findViewById(R.id.btnDonateNow).setVisibility(View.GONE);
            findViewById(R.id.btnAlreadyDonated).setVisibility(View.GONE);
        });

        findViewById(R.id.btnBuyWithPlay).setOnClickListener(v -> {
            Log.trackAction("BuyBonusActivity, btnBuyWithPlay.onClick");
            // The product id is built from the amount, so a selection of "$3" requests
            // "mmremote_extra_3".
            _billing.purchase("mmremote_extra_" + selectedPayment);
            MmRemoteController.get().showShortMessage("Opening Google Play ...");

            handler.postDelayed(runnable, 3000);
        });

        findViewById(R.id.btnBuyWithPayPal).setOnClickListener(v -> {
            Log.trackAction("BuyBonusActivity, btnBuyWithPayPal.onClick");
            launchDonation();
        });

        showHomeButton("Bonus features");
    }

    private void launchDonation() {
        // The amount gets ".00" appended, so a selection of "5" sends 5.00 with the currency set
        // to USD.
        String url = "https://www.paypal.com/cgi-bin/webscr?cmd=_donations&business=donations@remote-dev.example&lc=EN&item_name=MediaMonkey%20Remote%20(App%20Developer)&currency_code=USD&amount=" + selectedPayment + ".00&bn=PP%2dDonationsBF";
        Intent i = new Intent("android.intent.action.VIEW", Uri.parse(url));
        startActivity(i);
    }

    /**
     * Shows the already-bought notice and rebuilds the spinner without the amounts the user owns.
     */
    private void updateOwnedItems() {
        List<String> items = _billing.getOwnedItems();

        if(items.size() > 0){
            findViewById(R.id.txtBonusAlreadyBought).setVisibility(View.VISIBLE);

            try {
                // Remove the price options that have already been bought
                String[] newItems = _defaultSpinnerArray.clone();
                for (String item : items) {
                    for (int i = 0; i < newItems.length; i++) {
                        // Owned ids are split on "_" and the third part taken: "mmremote_extra_5"
                        // gives "5", matched against the prefix "$5 ", whose trailing space keeps
                        // "$50" from being removed too. An id with fewer than three parts throws
                        // and is logged by the catch below.
                        if (newItems[i].startsWith("$" + item.split("_")[2] + " "))
                            newItems[i] = "";
                    }
                }

                // Matched entries were blanked above; here the rest are counted, then copied into
                // a compact array in their original order.
                int length = 0;
                for (String i : newItems)
                    if (!i.equals(""))
                        length++;

                String[] arraySpinner = new String[length];
                int index = 0;
                for (String i : newItems) {
                    if (!i.equals("")) {
                        arraySpinner[index] = i;
                        index++;
                    }
                }

                ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, arraySpinner);
                comPayment.setAdapter(adapter);
                // Selects index 1 when the "$2" entry survived, keeping the second entry as
                // default as in onCreate, and index 0 when it was removed.
                if (length > 0)
                    comPayment.setSelection(newItems[0].equals("") ? 0 : 1);
            } catch (Exception e) {
                Log.e(Label, "Failed to update list.", e);
            }
        }

        // The notice also shows when settings already report bonus features, even if no owned Play
        // items were found.
        if(MmRemoteController.settings().hasBonusFeatures())
            findViewById(R.id.txtBonusAlreadyBought).setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        // Hides the hint and cancels its pending post so it does not pop up after the user
        // returns.
        findViewById(R.id.txtStrange).setVisibility(View.GONE);
        try{
            handler.removeCallbacks(runnable);
        }
        catch(Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Releases the billing controller before the activity goes away.
        _billing.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onBonusFeatureStatusChanged(BonusFeatureStatus status)
    {
        // Any status report ends the checking phase and shows the price chooser, whether or not
        // Play billing is supported.
        findViewById(R.id.pnlCheckingBilling).setVisibility(View.GONE);
        findViewById(R.id.pnlChoosePrice).setVisibility(View.VISIBLE);

        if(_billing.isSupported())
        {
            updateOwnedItems();
            findViewById(R.id.txtBuyNotSupported).setVisibility(View.GONE);
            findViewById(R.id.btnBuyWithPlay).setVisibility(View.VISIBLE);
        }
        else
        {
            findViewById(R.id.txtBuyNotSupported).setVisibility(View.VISIBLE);
            findViewById(R.id.btnBuyWithPlay).setVisibility(View.GONE);
        }

        // The first report after billing has initialized forces a refresh and another pass over
        // owned items; later reports skip this.
        if(_billing.isInitialized() && !hasRunAfterInitialization)
        {
            hasRunAfterInitialization = true;
            _billing.refresh(true);
            updateOwnedItems();
        }
    }
}
