/*
 * Shows the first-run help screen while it looks for a server in the background, then tells the
 * user whether one was found. attemptAsyncAutodetect hides Next and runs up to 10 detection
 * attempts on one worker thread; each outcome is handed back to the UI thread, where
 * autoDetectCompleted shows Next and picks the message. Yes and No open NetworkHelpActivity at
 * page 2 or 1 and close this screen.
 */
package net.lanrarex.mmremotefree.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.lanrarex.mmremotefree.Log;
import net.lanrarex.mmremotefree.R;
import net.lanrarex.mmremotefree.Settings;
import net.lanrarex.mmremotefree.base.ActivityBase;
import net.lanrarex.mmremotefree.communication.AutoDetect;
import net.lanrarex.mmremotefree.mediamonkey.MmRemoteController;

public class HelpActivity extends ActivityBase {
	
    public static boolean talkToMe;
    
	@Override
	public void onCreate(android.os.Bundle savedInstanceState)
	{
        initialize("HelpActivity");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);

        btnNext = findViewById(R.id.btnNext);
        btnNext.setOnClickListener((View arg0) -> {
            Log.trackAction("HelpActivity, btnNext.onClick");
            finish();
        });

        findViewById(R.id.btnYes).setOnClickListener(v -> {
            Log.trackAction("HelpActivity, btnYes.onClick");
            // Yes opens page 2 and No opens page 1; startNetworkHelp finishes this activity right
            // after launching.
            startNetworkHelp(2);
        });

        findViewById(R.id.btnNo).setOnClickListener(v -> {
            Log.trackAction("HelpActivity, btnNo.onClick");
            startNetworkHelp(1);
        });

        attemptAsyncAutodetect();

        showHomeButton(Settings.getAppName());
	}

	Button btnNext;

    private void startNetworkHelp(int page)
    {
        Intent i = new Intent(HelpActivity.this, NetworkHelpActivity.class);
        i.putExtra("page", page);
        startActivityForResult(i, 0);
        finish();
    }

    private void attemptAsyncAutodetect() {
        btnNext.setVisibility(View.GONE);

        try {
            // Retry detection up to 10 times before giving up
            ExecutorService executor = Executors.newSingleThreadExecutor();
            // Success is judged by the controller's server list, not by the returned object. A
            // wrong-version server ends the search early with a dialog and a failure result, and
            // an exception in one attempt is recorded before the next attempt runs.
            executor.execute(() -> {
                for (int i = 0; i < 10; i++) {
                    try {
                        AutoDetect auto = MmRemoteController.get().autoDetectServers(true);
                        if (MmRemoteController.get().getServers().size() >= 1) {
                            // View changes must happen on the UI thread, so each outcome is posted
                            // through runOnUiThread.
                            runOnUiThread(() -> autoDetectCompleted(true));
                            return;
                        }
                        if (auto.hasFoundWrongServer()) {
                            runOnUiThread(() -> { NetworkHelpActivity.showWrongVersionServer(HelpActivity.this, () -> {}); autoDetectCompleted(false); });
                            return;
                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }

                // Reached only when all 10 attempts found neither a server nor a wrong-version
                // server.
                runOnUiThread(() -> autoDetectCompleted(false));
            });
            // shutdown lets the submitted task finish and then frees the thread; it does not wait
            // for the task.
            executor.shutdown();
        }catch(Exception e){
            Log.e("Help", "Failed async", e);
            MmRemoteController.get().showLongMessage("Failed to auto detect. Please try again in a little while.");
        }
    }

    /**
     * On success the server question panel is hidden, on failure it is shown so the user can
     * answer Yes or No; the progress indicator is hidden either way.
     */
    private void autoDetectCompleted(boolean success)
    {
        btnNext.setVisibility(View.VISIBLE);
        findViewById(R.id.pnlServerQuestion).setVisibility(success ? View.GONE : View.VISIBLE);
        findViewById(R.id.prgLookingForServer).setVisibility(View.GONE);
        ((TextView)findViewById(R.id.txtFoundServer)).setText(getString(success ? R.string.server_detected_click_next_to_continue_ : R.string.serverNotDetected));
    }
}
