/*
 * Hosts an ErrorFragment in the shared fragment container under the title "Error information". The
 * fragment gets this activity as its close listener, so its close request ends in finish().
 */
package net.lanrarex.mmremotefree.activities;

import android.app.FragmentTransaction;
import android.os.Bundle;

import net.lanrarex.mmremotefree.R;
import net.lanrarex.mmremotefree.base.ActivityBase;
import net.lanrarex.mmremotefree.fragments.ErrorFragment;
import net.lanrarex.mmremotefree.listeners.ICloseListener;

public class ErrorActivity extends ActivityBase implements ICloseListener {

    private ErrorFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        initialize("ErrorActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        fragment = new ErrorFragment();
        fragment.setCloseListener(this);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // replace swaps out any fragment already in pnlFragment, so a recreated activity still
        // holds a single ErrorFragment.
        transaction.replace(R.id.pnlFragment, fragment);
        transaction.commit();

        showHomeButton("Error information");
    }

    @Override
    public void onClose() {
        finish();
    }
}
