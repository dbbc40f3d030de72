// Stand-in for Firebase Crashlytics (crash reporting), which is not served here. It sends nothing:
// what it is given goes to the app's own log. Only the members the app calls.
package com.google.firebase.crashlytics;

import net.lanrarex.mmremotefree.Log;

public class FirebaseCrashlytics {
    private static final String Label = "Crashlytics";
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();
    private volatile boolean enabled = true;

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void recordException(Throwable throwable) {
        if (enabled) Log.e(Label, "Recorded exception.", throwable);
    }

    public void setCustomKey(String key, String value) {
        if (enabled) Log.d(Label, key + " = " + value);
    }

    public void setCustomKey(String key, int value) {
        setCustomKey(key, Integer.toString(value));
    }

    public void setCustomKey(String key, boolean value) {
        setCustomKey(key, Boolean.toString(value));
    }
}
