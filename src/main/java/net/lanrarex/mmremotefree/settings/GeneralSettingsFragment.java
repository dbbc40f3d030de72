/*
 * Shows the general preferences and applies keep-alive and fullscreen changes to the running
 * activity as soon as they are toggled.
 */
package net.lanrarex.mmremotefree.settings;

import android.os.Bundle;
import android.preference.Preference;

import net.lanrarex.mmremotefree.Log;
import net.lanrarex.mmremotefree.R;
import net.lanrarex.mmremotefree.base.PreferenceFragmentBase;
import net.lanrarex.mmremotefree.mediamonkey.MmRemoteController;

public class GeneralSettingsFragment extends PreferenceFragmentBase
        implements Preference.OnPreferenceChangeListener {
    @Override
    protected String getFragmentId() { return "GeneralSettingsFragment"; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_general);

        findPreference("pref_keep_alive").setOnPreferenceChangeListener(this);
        findPreference("pref_fullscreen").setOnPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        Log.trackAction("GeneralSettingsFragment, onPreferenceClick, " + preference.getKey());

        // Each branch stores the new value and then has the settings enforced again on the host
        // activity, so the change shows without restarting it.
        if (preference.getKey().equals("pref_keep_alive")) {
            MmRemoteController.settings().setKeepAlive((Boolean) newValue);
            MmRemoteController.settings().enforceActivitySettings(getActivity());
        }else if (preference.getKey().equals("pref_fullscreen")) {
            MmRemoteController.settings().setFullscreen((Boolean) newValue);
            MmRemoteController.settings().enforceActivitySettings(getActivity());
        }else return false;

        return true;
    }
}
