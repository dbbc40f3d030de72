/*
 * Base for the app's activities: each lifecycle step records a tracking entry under the id a
 * subclass passes to initialize. The remote controller singleton is recreated whenever it reports
 * itself destroyed, which is checked in onCreate, initialize and onResume. onCreate also styles
 * the status bar and the action bar. onOptionsItemSelected turns the action-bar home button into
 * either finishing this activity or returning to the main activity, as chosen through
 * setHomeAction. Subclasses call initialize in their own onCreate so that onResume and onPause
 * report a real id to the application.
 */
package net.lanrarex.mmremotefree.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import net.lanrarex.mmremotefree.Log;
import net.lanrarex.mmremotefree.MMRApplication;
import net.lanrarex.mmremotefree.R;
import net.lanrarex.mmremotefree.activities.HomeActions;
import net.lanrarex.mmremotefree.activities.MediaMonkeyRemoteActivity;
import net.lanrarex.mmremotefree.mediamonkey.MmRemoteController;

@SuppressLint("Registered")
public abstract class ActivityBase extends Activity {

    private static final String Label = "ActivityBase";

    /**
     * Stays null until initialize runs; tracking and the application's activate and deactivate
     * calls receive whatever it holds.
     */
    private String _activityId;

    /**
     * Defaults to Up, so without a call to setHomeAction the home button simply finishes the
     * activity.
     */
    private HomeActions _homeAction = HomeActions.Up;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The controller is recreated before super.onCreate, so it already exists when the
        // framework's own creation work runs.
        if (MmRemoteController.isDestroyed())
            MmRemoteController.create(this);

        super.onCreate(savedInstanceState);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();

            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // finally change the color
            window.setStatusBarColor(getResources().getColor(R.color.statusBarColor));
        }

        // The cropped foreground icon is tried first. If that throws, the plain launcher icon is
        // tried, and a second failure is only logged so creation continues.
        try {
            this.getActionBar().setIcon(R.drawable.ic_launcher_foreground_cropped);
        }catch(Exception e1){
            Log.e(Label, "Error setting icon to ic_launcher_foreground_cropped.", e1);
            try {
                this.getActionBar().setIcon(R.drawable.ic_launcher);
            }catch(Exception e2){
                Log.e(Label, "Error setting icon to ic_launcher.", e2);
            }
        }
        getActionBar().setTitle(R.string.app_name);
    }

    /**
     * Also turns on the up arrow; what tapping it does depends on the HomeActions value set with
     * setHomeAction.
     */
    protected void showHomeButton(String title){
        getActionBar().setTitle(title);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onResume() {
        if (MmRemoteController.isDestroyed())
            MmRemoteController.create(this);
        super.onResume();
        Log.track("last_activity_onResume", _activityId);
        // Settings are applied again on every resume, and the application is told this id is
        // active; onPause reverses the latter with deactivate.
        MmRemoteController.settings().enforceActivitySettings(this);
        ((MMRApplication)getApplication()).activate(_activityId);
    }

    @Override
    protected void onPause() {
        Log.track("last_activity_onPause", _activityId);
        ((MMRApplication)getApplication()).deactivate(_activityId);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Log.d(Label, "Activity destroyed");
        Log.track("last_activity_onDestroy", _activityId);
        super.onDestroy();
    }

    protected void initialize(String activityId) {
        if (MmRemoteController.isDestroyed())
            MmRemoteController.create(this);

        _activityId = activityId;
        Log.track("last_activity_onCreate", activityId);
    }

    protected void setHomeAction(HomeActions action){
        _homeAction = action;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            Log.trackAction(_activityId+", onOptionsItemSelected, android.R.id.home");
            switch(_homeAction){
                // Home starts the main activity with FLAG_ACTIVITY_CLEAR_TOP, so if it is already
                // on the back stack the activities above it are closed instead of a new copy being
                // stacked.
                case Home:
                    Intent intent = new Intent(this, MediaMonkeyRemoteActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    break;
                case Up:
                    finish();
                    break;
            }
        }
        // The superclass result is returned even when home was handled here, so the event is not
        // reported as consumed by this method.
        return super.onOptionsItemSelected(item);
    }
}
