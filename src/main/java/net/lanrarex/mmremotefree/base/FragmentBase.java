/*
 * Base fragment that writes a tracking entry for each of onAttach, onCreateView,
 * onActivityCreated, onStart, onDetach and onDestroy, keyed by the id each subclass supplies
 * through getFragmentId. Each record is made before the superclass callback runs.
 */
package net.lanrarex.mmremotefree.base;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.lanrarex.mmremotefree.Log;

public abstract class FragmentBase extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logCreateView();
        
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Public so that subclasses which override onCreateView without calling super can still record
     * the event.
     */
    public void logCreateView(){
        Log.track("last_fragment_onCreateView", getFragmentId());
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
     * Called from onAttach before super.onAttach, so it must return an id without relying on the
     * fragment being attached.
     */
    protected abstract String getFragmentId();
}
