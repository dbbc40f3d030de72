/*
 * Hosts a TrackDetailsFragment for the track id passed in the trackId extra and finishes when the
 * fragment reports close. onCreate places the fragment in the container, and onResume asks it to
 * load the details, so they reload each time the activity comes back to the front.
 */
package net.lanrarex.mmremotefree.activities;

import android.app.FragmentTransaction;
import android.os.Bundle;

import net.lanrarex.mmremotefree.R;
import net.lanrarex.mmremotefree.base.ActivityBase;
import net.lanrarex.mmremotefree.fragments.TrackDetailsFragment;
import net.lanrarex.mmremotefree.listeners.ICloseListener;

public class TrackDetailsActivity extends ActivityBase implements ICloseListener {
    private TrackDetailsFragment fragment;
    private String _trackId;

    @Override protected void onCreate(final Bundle savedInstanceState) {
        initialize("TrackDetailsActivity");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment_container);
        Bundle extras = getIntent().getExtras();
        // Without extras there is no track to show, so the activity finishes at once; a missing
        // trackId key alone does not stop it and leaves _trackId null.
        if(extras == null) {
            this.finish();
            return;
        }

        _trackId = extras.getString("trackId");

        // Create new fragment and transaction
        fragment = new TrackDetailsFragment();
        // Lets the fragment call onClose, which finishes this activity.
        fragment.setCloseListener(this);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        // Replace whatever is in the fragment container view with this fragment
        transaction.replace(R.id.pnlFragment, fragment);

        // Commit the transaction
        transaction.commit();

        showHomeButton("Track details");
    }

    @Override protected void onResume() {
        super.onResume();
        fragment.loadDetails(_trackId);
    }

    @Override public void onClose() {
        this.finish();
    }
}
