/*
 * Shows the libraries and licenses list from the settings_licences preference XML; it sets no
 * listeners and does nothing beyond loading that list.
 */
package net.lanrarex.mmremotefree.settings;

import android.os.Bundle;

import net.lanrarex.mmremotefree.R;
import net.lanrarex.mmremotefree.base.PreferenceFragmentBase;

public class LicenseSettingsFragment extends PreferenceFragmentBase {
    @Override
    protected String getFragmentId() { return "LicenseSettingsFragment"; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_licences);
    }
}
