/*
 * Shows lyrics for one track, passed as the "trackId" extra, inside a LyricsFragment. Without
 * bonus features it opens the purchase page for the Lyrics feature and finishes, and without
 * extras it finishes at once. The lyrics load in onResume, so they are fetched again each time the
 * activity returns to the foreground.
 */
package net.lanrarex.mmremotefree.activities;

import android.app.FragmentTransaction;
import android.os.Bundle;

import net.lanrarex.mmremotefree.Log;
import net.lanrarex.mmremotefree.R;
import net.lanrarex.mmremotefree.base.ActivityBase;
import net.lanrarex.mmremotefree.fragments.LyricsFragment;
import net.lanrarex.mmremotefree.listeners.ICloseListener;
import net.lanrarex.mmremotefree.mediamonkey.MmRemoteController;
import net.lanrarex.mmremotefree.models.BonusFeature;

public class LyricsActivity extends ActivityBase implements ICloseListener {

    private LyricsFragment fragment;
    private String _trackId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        Log.track("last_activity_onCreate", "LyricsActivity");

        // Checked before the extras are read, so users without bonus features never reach the
        // lyrics view.
        if(!MmRemoteController.settings().hasBonusFeatures()) {
            MmRemoteController.controller().showBuyBonus(this, BonusFeature.Lyrics);
            finish();
            return;
        }

        Bundle extras = getIntent().getExtras();

        if (extras == null) {
            finish();
            return;
        }
        _trackId = extras.getString("trackId");

        fragment = new LyricsFragment();
        fragment.setCloseListener(this);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.pnlFragment, fragment);
        transaction.commit();

        showHomeButton("Lyrics");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Calling finish() inside onCreate makes Android skip onResume, so fragment is always set
        // by the time this runs.
        fragment.loadLyrics(_trackId);
    }

    @Override
    public void onClose() {
        finish();
    }
}
