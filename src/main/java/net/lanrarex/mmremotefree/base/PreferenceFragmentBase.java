/*
 * Preference-screen counterpart of FragmentBase: records the same six lifecycle events under the
 * same tracking keys, each before the PreferenceFragment callback, so preference screens appear in
 * the same last-fragment trail as ordinary fragments.
 */
package net.lanrarex.mmremotefree.base;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.lanrarex.mmremotefree.Log;

public abstract class PreferenceFragmentBase extends PreferenceFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // There is no separate logCreateView helper here, so a subclass that skips
        // super.onCreateView records nothing for this event.
        Log.track("last_fragment_onCreateView", getFragmentId());
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDetach() {
        Log.track("last_fragment_onDetach", getFragmentId());
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        Log.track("last_fragment_onDestroy", getFragmentId());
        super.onDestroy();
    }

    @Override
    public void onAttach(Activity activity) {
        Log.track("last_fragment_onAttach", getFragmentId());
        super.onAttach(activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.track("last_fragment_onActivityCreated", getFragmentId());
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        Log.track("last_fragment_onStart", getFragmentId());
        super.onStart();
    }

    /**
     * Used from onAttach before super.onAttach, so it must not depend on the fragment being
     * attached.
     */
    protected abstract String getFragmentId();
}
