/*
 * Hosts BonusSettingsFragment as the screen content and receives the runtime notification
 * permission result, because the fragment asks for that permission through this activity.
 */
package net.lanrarex.mmremotefree.settings;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;

import net.lanrarex.mmremotefree.R;
import net.lanrarex.mmremotefree.base.ActivityBase;
import net.lanrarex.mmremotefree.mediamonkey.MmRemoteController;

public class BonusSettingsActivity extends ActivityBase {

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // initialize gets the screen name before super.onCreate runs.
        initialize("BonusSettingsActivity");
        super.onCreate(savedInstanceState);

        // Display the fragment as the main content.
        setContentView(R.layout.activity_fragment_container);
        FragmentManager f = getFragmentManager();
        FragmentTransaction t = f.beginTransaction();
        // replace rather than add, so the container holds a single fragment.
        t.replace(R.id.pnlFragment, new BonusSettingsFragment());
        t.commit();
        showHomeButton("Bonus feature settings");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 101 is the request code BonusSettingsFragment uses for POST_NOTIFICATIONS; only the base
        // class sees other codes.
        if(requestCode == 101) {
            // Request for notifications permission result.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission is granted.
                MmRemoteController.settings().setPermanentNotification(true);
                // Pushes the newly enabled notification out to the external displays.
                MmRemoteController.get().updateExternalDisplays(this);
            } else {
                // An empty result array from a cancelled dialog also lands here. The setting the
                // fragment switched on earlier is then turned back off.
                Toast.makeText(this, "Notification permission denied. Find the app in Android settings to give it permission again.", Toast.LENGTH_SHORT).show();
                MmRemoteController.settings().setPermanentNotification(false);
            }
        }
    }
}
