/*
 * Shows the performance preference screen and makes this fragment the click listener for its
 * clear-cache entry. A click logs the preference key. For btnClearArtCache it clears the Picasso
 * cache and shows a long message; on failure it reports the exception to Crashlytics and shows the
 * error text instead.
 */
package net.lanrarex.mmremotefree.settings;

import android.os.Bundle;
import android.preference.Preference;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoTools;

import net.lanrarex.mmremotefree.Log;
import net.lanrarex.mmremotefree.R;
import net.lanrarex.mmremotefree.base.PreferenceFragmentBase;
import net.lanrarex.mmremotefree.mediamonkey.MmRemoteController;

public class PerformanceSettingsFragment extends PreferenceFragmentBase implements Preference.OnPreferenceClickListener {
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.settings_performance);

        Preference btnClearArtCache = findPreference("btnClearArtCache");
        // The key must match the entry declared in settings_performance, because findPreference
        // looks it up by that key.
        btnClearArtCache.setOnPreferenceClickListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Log.trackAction("PerformanceSettingsFragment, onPreferenceClick, " + preference.getKey());

        // True marks the click as handled; every other key returns false so the default handling
        // still runs.
        if(preference.getKey().equals("btnClearArtCache")){
            clearArtCache();
            return true;
        }

        return false;
    }

    private void clearArtCache(){
        try
        {
            PicassoTools.clearCache(Picasso.with(getActivity()));
            MmRemoteController.get().showLongMessage("Removed all cached album art files.");
        }
        catch (Exception ex)
        {
            // Failures are recorded and shown but not rethrown, so the settings screen stays open.
            FirebaseCrashlytics.getInstance().recordException(ex);
            MmRemoteController.get().showLongMessage("Failed to clear cache: " + ex.getMessage());
        }
    }

    @Override
    protected String getFragmentId() {
        return "PerformanceSettingsFragment";
    }
}
