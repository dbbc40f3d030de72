/*
 * Guides the user to a working server connection by running autodetection on a background thread
 * and closing the screen once a server is found. After each failed attempt it shows the next child
 * of pnlTutorial, stopping at the third. If a server of the wrong version is found, it also shows
 * a warning dialog, one at a time. Buttons retry autodetection, exit, or open the server list.
 * After the user returns from that list, onResume sends a version request and finishes the screen
 * if it succeeds.
 */
package net.lanrarex.mmremotefree.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.lanrarex.mmremotefree.Log;
import net.lanrarex.mmremotefree.R;
import net.lanrarex.mmremotefree.Settings;
import net.lanrarex.mmremotefree.base.ActivityBase;
import net.lanrarex.mmremotefree.communication.AutoDetect;
import net.lanrarex.mmremotefree.communication.Commands;
import net.lanrarex.mmremotefree.communication.NetworkResponse;
import net.lanrarex.mmremotefree.listeners.ICloseListener;
import net.lanrarex.mmremotefree.listeners.INetworkCommandListener;
import net.lanrarex.mmremotefree.mediamonkey.MmRemoteController;

public class NetworkHelpActivity extends ActivityBase implements View.OnClickListener, INetworkCommandListener {

    public static boolean talkToMe;

    public NetworkHelpActivity(){
    }

    /**
     * Index of the tutorial panel shown after the next failed autodetect; panel 0 is shown while
     * detecting, so the first failure shows 1, the second shows 2, and later ones stay at 2
     * through the clamp in page.
     */
    int autoDetectAttemptCount = 1;
    RelativeLayout pnlTutorial;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        initialize("NetworkHelpActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_networkhelp);

        Linkify.addLinks((TextView)findViewById(R.id.txtPleaseInstall), Linkify.WEB_URLS);

        findViewById(R.id.btnItsInstalled).setOnClickListener(this);
        findViewById(R.id.btnExit).setOnClickListener(this);
        findViewById(R.id.btnAutoDetect).setOnClickListener(this);
        findViewById(R.id.btnServerList).setOnClickListener(this);

        // Another activity may ask to open a specific page directly, skipping the autodetect.
        int page = getIntent().getIntExtra("page", 0);

        pnlTutorial = findViewById(R.id.pnlTutorial);

        // When another screen requests a page, the counter is set to 2 so any later failed
        // autodetect lands on the last panel.
        if(page == 0) autoDetect();
        else {
            autoDetectAttemptCount = 2;
            page(page);
        }

        showHomeButton("Network tutorial");
    }

    /**
     * Set once the server list has been opened and never cleared, so every later resume re-checks
     * the connection.
     */
    private boolean hasEnteredManual;

    private void autoDetect() {
        page(0);

        try {
            // Each call creates its own executor, and shutdown lets the queued task finish before
            // its thread ends; repeated clicks can therefore run several detections at once.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> {
                try {
                    AutoDetect autoDetect = MmRemoteController.get().autoDetectServers(true);

                    runOnUiThread(() -> {
                        // Any detected server counts as success and closes the screen.
                        if(autoDetect.getServers().size() > 0) finish();
                        else {
                            if(autoDetect.hasFoundWrongServer()){
                                // Repeated autodetects would otherwise stack dialogs; the flag is
                                // cleared when the dialog is closed.
                                if(!_alertIsShowing) {
                                    _alertIsShowing = true;
                                    showWrongVersionServer(this, () -> _alertIsShowing = false);
                                }
                            }
                            page(autoDetectAttemptCount++);
                        }
                    });
                } catch (Exception e){
                    FirebaseCrashlytics.getInstance().recordException(e);
                    // A detection failure still advances the tutorial; the page change is posted
                    // to the UI thread because it touches views.
                    runOnUiThread(() -> page(autoDetectAttemptCount++));
                }
            });
            executor.shutdown();
        }
        catch (Exception e) {
            // Catches failures that occur while starting the background task, not failures inside
            // the detection itself.
            Log.e("NetworkHelp", "Failed async", e);
            MmRemoteController.get().showLongMessage("Failed to autodetect. Please try again in a little while.");
        }
    }
    /**
     * Read and written only inside runOnUiThread callbacks, so it needs no synchronization.
     */
    private boolean _alertIsShowing = false;

    /**
     * This is static so other screens can show it too; the listener runs on Ok, back or an outside tap.
     */
    public static void showWrongVersionServer(Context context, ICloseListener listener){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Wrong app/server combination");

        String text = "Found a server, but it was of the wrong version. This app is " + Settings.getAppName() + ", while the server is " + Settings.getOtherAppName() + ".\n\n";
        text += "Please identify which version of MediaMonkey you have, and ensure that you use the MMRemote4 app and server for MediaMonkey 4, or the MMRemote5 app and server for MediaMonkey 5.";

        builder.setMessage(text);
        builder.setPositiveButton("Ok", (dialog, which) -> listener.onClose());
        // The cancel listener covers back presses and outside taps, so the listener also runs when
        // the dialog closes without Ok.
        builder.setOnCancelListener(dialog -> listener.onClose());
        builder.show();
    }

    private void page(int number){
        // Clamps to the last panel index, for example a counter of 5 shows panel 2.
        if(number > 2) number = 2;

        // Shows only the child at the given index and hides every other child.
        for(int i = 0; i < pnlTutorial.getChildCount(); i++)
            pnlTutorial.getChildAt(i).setVisibility(i == number ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // After returning from the server list, check whether a server now responds
        if(hasEnteredManual) MmRemoteController.sendRequestAsyncOrStaySilent(Commands.GetVersion, this);

        MmRemoteController.settings().enforceActivitySettings(this);

        Log.track("last_activity_onResume", "NetworkHelpActivity");
    }

    @Override protected void onPause() {
        Log.track("last_activity_onPause", "NetworkHelpActivity");
        super.onPause();
    }
    @Override protected void onDestroy() {
        Log.track("last_activity_onDestroy", "NetworkHelpActivity");
        super.onDestroy();
    }

    @Override
    public void onBackPressed(){
        // Back navigation is disabled on this screen.
    }

    @Override
    public void onClick(View view) {
        Log.trackAction("NetworkHelpActivity, onClick, " + view.getId());
        int id = view.getId();
        if (id == R.id.btnItsInstalled || id == R.id.btnAutoDetect) {
            autoDetect();
        } else if (id == R.id.btnExit) {
            finish();
        } else if (id == R.id.btnServerList) {
            hasEnteredManual = true;
            // The connection check happens in onResume when this screen returns, using the
            // hasEnteredManual flag.
            startActivityForResult(new Intent(this, ServersActivity.class), 0);
        }
    }

    @Override
    public void onRequestCompleted(NetworkResponse res) {
        // A failed response leaves the screen on its current panel.
        if(res.Success()){
            finish();
        }
    }

}
