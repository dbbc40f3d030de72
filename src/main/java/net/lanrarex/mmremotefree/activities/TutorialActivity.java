/*
 * Shows an online tutorial page in a WebView and switches once to a backup page when the first
 * page has not finished loading within five seconds or its title lacks "Tutorial". The
 * WebViewClient keeps the first navigation inside the view and hands each later link to an
 * external ACTION_VIEW intent. The timeout path resets isFirst before loading the backup, so that
 * load also stays in the view. hasTriedBackup is shared by the timeout thread and the chrome
 * client and allows one fallback only; a second bad title closes the activity.
 */
package net.lanrarex.mmremotefree.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import net.lanrarex.mmremotefree.R;
import net.lanrarex.mmremotefree.base.ActivityBase;
import net.lanrarex.mmremotefree.mediamonkey.MmRemoteController;

public class TutorialActivity extends ActivityBase {

    /**
     * Set once the backup URL has been requested, so a later bad title closes the activity and a
     * later timeout is ignored, instead of retrying.
     */
    private boolean hasTriedBackup = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        initialize("TutorialActivity");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tutorial);

        MmRemoteController.get().showLongMessage("Loading tutorial. May take a couple of seconds.");
        WebView webview = findViewById(R.id.webView);

        class TimedWebViewClient extends WebViewClient {

            /**
             * Stays true until onPageFinished runs; the thread started on each page start reads it
             * after five seconds to decide whether to fall back.
             */
            boolean timeout = true;

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The first navigation returns false so the WebView loads it itself; every later
                // one is sent to an outside app and returns true so the WebView does not load it.
                if(isFirst) {
                    isFirst = false;
                    return false;
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    view.getContext().startActivity(intent);
                    return true;
                }

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Falls back to the backup host if the page hasn't finished loading within five seconds
                new Thread(() -> {
                    try {
                        // Sleeps on a separate thread so the UI is not blocked; if interrupted,
                        // the exception is recorded and the timeout check still runs straight
                        // away.
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    if(timeout && !hasTriedBackup) {
                        // WebView calls must run on the UI thread, so the backup load is posted
                        // there rather than made from the sleeping thread.
                        runOnUiThread(() -> {
                            webview.stopLoading();
                            isFirst = true;
                            webview.loadUrl("https://backup-host.example/Tutorial");
                            MmRemoteController.get().showLongMessage("Humm, problems with web host. Trying backup at backup-host.example.");
                            hasTriedBackup = true;
                        });
                    }
                }).start();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                timeout = false;
            }
        }

        webview.setWebViewClient(new TimedWebViewClient());
        webview.setWebChromeClient(new WebChromeClient() {
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Any title containing "Tutorial" counts as a good page, and nothing else is done.
                if(title.contains("Tutorial"))
                    return;

                if(!hasTriedBackup) {
                    view.stopLoading();
                    webview.loadUrl("https://backup-host.example/Tutorial");
                    MmRemoteController.get().showLongMessage("Humm, problems with web host. Trying backup at backup-host.example.");
                    hasTriedBackup = true;
                } else {
                    MmRemoteController.get().showLongMessage("There's something wrong with the tutorial web page! Please try again later.");
                    finish();
                }
            }
        });
        webview.loadUrl("https://www.tutorial-host.example/Tutorial");
        showHomeButton("Tutorial");
    }

    /**
     * Starts true so the initial page load from onCreate is handled inside the WebView rather than
     * opened externally.
     */
    private boolean isFirst = true;
}
