/*
 * Hosts a ComputerMenuFragment in the shared fragment container and finishes when onClose is
 * called.
 */
package net.lanrarex.mmremotefree.activities;

import android.app.FragmentTransaction;
import android.os.Bundle;

import net.lanrarex.mmremotefree.R;
import net.lanrarex.mmremotefree.base.ActivityBase;
import net.lanrarex.mmremotefree.fragments.ComputerMenuFragment;
import net.lanrarex.mmremotefree.listeners.ICloseListener;

public class ComputerMenuActivity extends ActivityBase implements ICloseListener {

    private ComputerMenuFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        initialize("ComputerMenuActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        fragment = new ComputerMenuFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // replace removes any fragment already in pnlFragment, such as one restored after a
        // configuration change, before adding the new one.
        transaction.replace(R.id.pnlFragment, fragment);
        transaction.commit();

        showHomeButton("Computer menu");
    }

    @Override
    public void onClose() {
        finish();
    }
}
