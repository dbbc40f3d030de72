/*
 * Reports one key/value usage pair per call to a web service on a background task, identifying the
 * device by the settings' unique ID. The int and Boolean overloads turn their values into strings
 * ("1" or "0" for Booleans) and pass them to the String version.
 */
package net.lanrarex.mmremotefree;

import android.os.AsyncTask;

import java.net.URLEncoder;
import java.util.concurrent.RejectedExecutionException;

import net.lanrarex.mmremotefree.mediamonkey.MmRemoteController;
import net.lanrarex.mmremotefree.models.UUID;
import net.lanrarex.mmremotefree.models.WebHelper;

/**
 * Sends statistics about app use to a web service.
 */
public class Statistics {
    public static final String KEY_NAVIGATION = "nav";

    public static void Save(String key, int value) {
        Save(key, Integer.toString(value));
    }
    public static void Save(String key, Boolean value) {
        // A null Boolean throws NullPointerException when it is unboxed here.
        Save(key, value ? "1" : "0");
    }

    public static void Save(String key, String value) {
        try {
            new AsyncTask<String, Void, Integer>() {
                @Override
                protected Integer doInBackground(String... params) {
                    try {
                        String id = MmRemoteController.settings().getUniqueID();
                        // The ID is followed by UUID.uniqueIDControl(id), and the key and value
                        // are URL-encoded as UTF-8 so characters such as & or spaces cannot break
                        // the query.
                        String url = "http://stats.example/Statistics/Save?i=" + id + UUID.uniqueIDControl(id) + "&k=" + URLEncoder.encode(params[0], "UTF-8") + "&v=" + URLEncoder.encode(params[1], "UTF-8");
                        Log.d("Test2", "Stats: " + url);
                        WebHelper.get(url);
                    }
                    catch (Exception e){
                        Log.e("Test2", "Failed to save statistics.", e);
                    }
                    // Errors have already been logged, so the result is always 1 and onPostExecute
                    // does nothing with it.
                    return 1;
                }
                @Override
                protected void onPostExecute(Integer result) {

                }
            }.execute(key, value);
        }
        catch(RejectedExecutionException ex){
            // Thrown when the task executor refuses the new task; the value is then dropped after
            // logging.
            Log.e("Stats", "Failed async", ex);
        }
    }
}
