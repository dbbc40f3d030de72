/*
 * Tracks which activity types are open and decides when the app may shut down, and at startup sets
 * up image loading, crash reporting, the notification channel and the remote controller.
 * readyToQuit combines the open set kept by activate and deactivate with the controller's
 * destroyed and playing state and the time since the last recorded action.
 */
package net.lanrarex.mmremotefree;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;
import java.util.Iterator;

import net.lanrarex.mmremotefree.mediamonkey.MmRemoteController;
import net.lanrarex.mmremotefree.picasso.PicassoExtender;

public class MMRApplication extends Application {

    private HashMap<String, Boolean> _activeActivities = new HashMap<>();
    private final Object _listLock = new Object();

    public void activate(String type){
        synchronized (_listLock){
            // Activating the same type twice keeps one entry, so a single deactivate clears it.
            _activeActivities.put(type, true);
        }
    }

    public void deactivate(String type){
        synchronized (_listLock){
            _activeActivities.remove(type);
        }

        // With no activities left open, update the last action time
        // that readyToQuit compares against:
        if (!areAnyActivitiesOpen() && !MmRemoteController.isDestroyed()){
            MmRemoteController.get().invalidateLastActionTime();
        }
    }

    /**
     * Checks run in order: a destroyed controller allows quitting at once, then open activities or
     * playback block it, and finally any action within 900000 ms (1000*60*15) blocks it; for
     * example 600000 ms since the last action returns false, and 960000 ms returns true.
     */
    public boolean readyToQuit(){
        if(MmRemoteController.isDestroyed()) return true;

        if(areAnyActivitiesOpen()) return false;
        if(MmRemoteController.status().isPlaying()) return false;

        // If the user has done anything within
        // the last 15 minutes, don't quit
        return !(System.currentTimeMillis() - MmRemoteController.get().getLastActionTime() <= 1000*60*15);
    }

    public boolean areAnyActivitiesOpen(){
        synchronized (_listLock){
            for(Boolean b : _activeActivities.values()){
                if(b) return true;
            }
        }

        return false;
    }

    @Override
    public void onCreate(){
        super.onCreate();

        PicassoExtender.initialize(this);

        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCrashlyticsCollectionEnabled(true);

        createNotificationChannel();

        MmRemoteController.create(this);
        // A null key runs the settings listeners once without naming any changed preference.
        MmRemoteController.settings().onSettingsChanged(null);
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;

        NotificationChannel channel = new NotificationChannel("playback_status_notification", "Permanent Notification", NotificationManager.IMPORTANCE_DEFAULT);
        // A null sound makes notifications on this channel silent; posts must use the same channel
        // id string.
        channel.setSound(null, null);
        channel.setDescription("A permanent notification showing current playback status. Can be enabled/disabled in the app settings.");
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }
}
