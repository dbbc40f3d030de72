/*
 * Runs the bonus feature preference screen. It shows the billing status, opens the purchase flow,
 * and enables or disables the lock screen and notification options depending on whether the bonus
 * features are owned. onCreate creates a billing controller that reports back through
 * onBonusFeatureStatusChanged, and registers this fragment as the "bonus" settings listener;
 * onDestroy releases both. A status change posts _setSummaryRunnable to the UI thread, which
 * rewrites the status summary and applies feature availability again. Turning the permanent
 * notification on can start a permission request, and BonusSettingsActivity handles its result.
 */
package net.lanrarex.mmremotefree.settings;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import net.lanrarex.mmremotefree.Log;
import net.lanrarex.mmremotefree.R;
import net.lanrarex.mmremotefree.Settings;
import net.lanrarex.mmremotefree.base.PreferenceFragmentBase;
import net.lanrarex.mmremotefree.bitmapcache.Utils;
import net.lanrarex.mmremotefree.listeners.IBillingListener;
import net.lanrarex.mmremotefree.listeners.ISettingsListener;
import net.lanrarex.mmremotefree.mediamonkey.MmRemoteController;
import net.lanrarex.mmremotefree.models.BillingController;
import net.lanrarex.mmremotefree.models.BonusFeature;
import net.lanrarex.mmremotefree.models.BonusFeatureStatus;
import net.lanrarex.utilities.StringTools;

public class BonusSettingsFragment
        extends PreferenceFragmentBase
        implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener, IBillingListener, ISettingsListener {

    /**
     * Created in onCreate and released in onDestroy; refresh and the summary runnable use it
     * between those two calls.
     */
    private BillingController billingController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_bonus);
        billingController = MmRemoteController.get().createBilling(getActivity(), this);
        // Registered under "bonus" so that onDestroy can remove it with the same key.
        MmRemoteController.settings().setSettingsListener("bonus", this);

        findPreference("btnStatus").setOnPreferenceClickListener(this);
        findPreference("btnBuy").setOnPreferenceClickListener(this);

        findPreference("pref_show_permanent_notification").setOnPreferenceChangeListener(this);

        // When Utils.hasLollipop() is true, the lock screen summary gains a note that the
        // notification must be enabled as well.
        if (Utils.hasLollipop()) {
            Preference p = findPreference("pref_lockscreencontrols");
            if (p != null) p.setSummary("Show media controls on the lock screen. \nNOTE: On Android Lollipop, you need to enable the notification too if you want lock screen controls.");
        }

        // Applied at creation, so the options are greyed out before any billing reply arrives.
        updateFeatureAvailability();

    }

    private void updateFeatureAvailability() {
        Preference lockscreencontrols = findPreference("pref_lockscreencontrols");
        Preference permanentNotification = findPreference("pref_show_permanent_notification");
        Preference permanentNotificationButtons = findPreference("pref_permanent_notification_buttons");

        // Without bonus features the three options are disabled, and the lock screen and permanent
        // notification settings are forced off. The notification buttons setting keeps its stored
        // value.
        if(!MmRemoteController.settings().hasBonusFeatures()) {
            lockscreencontrols.setEnabled(false);
            lockscreencontrols.setSummary(lockscreencontrols.getSummary() + "");
            MmRemoteController.settings().setLockScreenControls(false);

            permanentNotification.setEnabled(false);
            permanentNotification.setSummary(permanentNotification.getSummary() + "");
            MmRemoteController.settings().setPermanentNotification(false);

            permanentNotificationButtons.setEnabled(false);
            permanentNotificationButtons.setSummary(permanentNotificationButtons.getSummary() + "");
        } else if (MmRemoteController.settings().hasBonusFeatures()) {
            lockscreencontrols.setEnabled(true);

            permanentNotification.setEnabled(true);

            permanentNotificationButtons.setEnabled(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The key removed here must match the one registered in onCreate.
        billingController.onDestroy();
        MmRemoteController.settings().removeSettingsListener("bonus");
    }

    private void refreshStatus() {
        // Only a missing purchase triggers a billing check; an owned one just shows a
        // confirmation.
        if (!MmRemoteController.settings().hasBonusFeatures()) {
            refresh();
        }else {
            MmRemoteController.get().showLongMessage("You have bought the bonus features. They are activated");
        }
    }

    @Override
    protected String getFragmentId() {
        return "BonusSettingsFragment";
    }

    private void refresh() {
        try {
            // Any exception from the billing check is caught and shown as a message, so it does
            // not crash the screen.
            billingController.refresh(true);
        }catch(Exception e){
            Log.e("BonusSettingsFrag","Failed to refresh billing.",e);
            MmRemoteController.get().showLongMessage("Failed to refresh billing status: " + e.getMessage());
        }
    }

    @Override
    public void onBonusFeatureStatusChanged(BonusFeatureStatus status) {
        if(MmRemoteController.settings().hasBonusFeatures()) {
            MmRemoteController.get().showLongMessage("You have bought the bonus features. They are now activated");
        }else{
            MmRemoteController.get().showLongMessage("Couldn't activate bonus features. See the 'Status' field at the top of this screen for details.");
        }
        Activity activity = getActivity();

        // The callback can arrive after the fragment is detached. In that case only the message is
        // shown and the summary is left as it was.
        if (activity == null) return;

        activity.runOnUiThread(_setSummaryRunnable);
    }

    Runnable _setSummaryRunnable = new Runnable() {
        @Override
        public void run() {
            // Removes both spellings of the HTML line break from the last billing reply.
            // Afterwards "ok" and "nope" count as no error.
            String error = billingController == null ? "" : billingController.getLastNonPdResponse().replace("<br/>", "").replace("<br />", "");
            if(error.equals("ok") || error.equals("nope")) error ="";

            // The refresh hint is added only when the features are not owned. Example: a reply of
            // "ok<br/>" becomes "ok" and then "", which gives "Bonus features are not
            // acquired.\nClick to refresh."
            String summary = MmRemoteController.settings().hasBonusFeatures() ? "Bonus features are activated. Thank you!" : (StringTools.isNullOrEmpty(error) ? "Bonus features are not acquired." : error) + "\nClick to refresh.";
            findPreference("btnStatus").setSummary(summary);

            updateFeatureAvailability();
        }
    };
    @Override
    public boolean onPreferenceClick(Preference preference) {

        Log.trackAction("BonusSettingsFragment, onPreferenceClick, " + preference.getKey());

        // Returning true marks the click as handled; other keys return false.
        if (preference.getKey().equals("btnStatus")) {
            refreshStatus();

            return true;
        }

        if (preference.getKey().equals("btnBuy")) {
            MmRemoteController.controller().showBuyBonus(getActivity(), BonusFeature.None);
            return true;
        }

        return false;
    }

    @Override
    public void onSettingsChanged(Settings settings, String key) {
        // Changes to this screen's own keys are ignored; a change to any other setting triggers a
        // billing refresh.
        if(key.equals("btnStatus") || key.equals("btnBuy") || key.equals("btnRedeem") || key.equals("pref_lockscreencontrols") || key.equals("pref_show_permanent_notification") || key.equals("pref_permanent_notification_buttons") || key.equals("pref_all_buttons_compact")) return;

        refresh();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference.getKey().equals("pref_show_permanent_notification")) {
            // The setting is switched on at once, before any answer to the permission request;
            // BonusSettingsActivity undoes it if permission is denied later.
            Boolean on = (Boolean)newValue;

            // Request a system permission request, if needed.
            if(on) check_notifications_permission();

            MmRemoteController.settings().setPermanentNotification(on);
            // Pushes the new value to the external displays right away; returning true lets the
            // preference store it.
            MmRemoteController.get().updateExternalDisplays(getActivity());

            return true;
        }

        return false;
    }

    private void check_notifications_permission() {
        // Earlier Android versions need no request, so nothing happens on them.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            // On Android 13 and up, the POST_NOTIFICATIONS permission must be granted at runtime.
            if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.POST_NOTIFICATIONS)!= PackageManager.PERMISSION_GRANTED) {
                // The request goes through the activity, so the answer arrives in
                // BonusSettingsActivity with request code 101.
                ActivityCompat.requestPermissions(
                        getActivity(),
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        101);
            }
        }
    }
}
