/*
 * Shows the main settings menu and routes clicks on its five entries to the SettingsActivity
 * supplied through setListener.
 */
package net.lanrarex.mmremotefree.settings;

import android.os.Bundle;

import net.lanrarex.mmremotefree.R;
import net.lanrarex.mmremotefree.base.PreferenceFragmentBase;

public class SettingsFragment extends PreferenceFragmentBase {

    private SettingsActivity activity;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.settings_main);

        findPreference("btnSettingsServer").setOnPreferenceClickListener(activity);
        findPreference("btnSettingsGeneral").setOnPreferenceClickListener(activity);
        findPreference("btnSettingsAdvanced").setOnPreferenceClickListener(activity);
        findPreference("btnSettingsHelp").setOnPreferenceClickListener(activity);
        findPreference("btnBuy").setOnPreferenceClickListener(activity);
    }

    /**
     * Must be called before onCreate, which hands this field to each entry; called later, the
     * entries get a null listener.
     */
    public void setListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    protected String getFragmentId() {
        return "SettingsFragment";
    }
}
