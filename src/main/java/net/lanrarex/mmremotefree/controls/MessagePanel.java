package net.lanrarex.mmremotefree.controls;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.lanrarex.mmremotefree.R;
import net.lanrarex.mmremotefree.activities.MainTab;
import net.lanrarex.mmremotefree.activities.MediaMonkeyRemoteActivity;
import net.lanrarex.mmremotefree.mediamonkey.MmRemoteController;

/**
 * Chooses which overlaid message panel is visible (error, no music, loading, no servers) from the
 * controller state. The rules below run in order, and later ones override earlier ones.
 */
public class MessagePanel
{
    private final MediaMonkeyRemoteActivity activity;
    LinearLayout pnlMessage;
    LinearLayout pnlNoMusic;
    LinearLayout pnlNoServers;
    LinearLayout pnlLoading;
    LinearLayout pnlError;
    TextView txtError;
    TextView txtLoading;
    /**
     * Starts at construction, so the 7-second grace period also applies on first start.
     */
    long lastResume = System.currentTimeMillis();

    public MessagePanel(MediaMonkeyRemoteActivity activity) {

        this.activity = activity;

        pnlMessage = activity.findViewById(R.id.pnlMessage);
        pnlNoMusic = activity.findViewById(R.id.pnlNoMusic);
        pnlNoServers = activity.findViewById(R.id.pnlNoServers);
        pnlLoading = activity.findViewById(R.id.pnlLoadingStatus);
        pnlError = activity.findViewById(R.id.pnlError);
        txtError = activity.findViewById(R.id.txtError);
        txtLoading = activity.findViewById(R.id.txtLoadingStatus);

        activity.findViewById(R.id.btnToLibrary).setOnClickListener(activity);
        activity.findViewById(R.id.btnToServers).setOnClickListener(activity);
        activity.findViewById(R.id.imgError).setOnClickListener(activity);
        txtError.setOnClickListener(activity);
    }

    public void resumed() {
        lastResume = System.currentTimeMillis();
    }

    /**
     * Unhooks the activity as click listener and drops the view references. refresh checks
     * pnlError for null, so later calls do nothing.
     */
    public void onDestroy() {
        activity.findViewById(R.id.btnToLibrary).setOnClickListener(null);
        activity.findViewById(R.id.btnToServers).setOnClickListener(null);
        activity.findViewById(R.id.imgError).setOnClickListener(null);
        txtError.setOnClickListener(null);

        txtError = null;
        pnlError = null;
        pnlMessage = null;
        pnlLoading = null;
        pnlNoMusic = null;
        pnlNoServers = null;
    }

    public void refresh() {

        // refresh may be called from any thread; all view work is posted to the UI thread.
        activity.runOnUiThread(()->{

            if(pnlError != null && !MmRemoteController.isDestroyed()) {

                MainTab current = activity.getCurrentTab();

                boolean showNoMusic = !MmRemoteController.errorHandler().hasError() && MmRemoteController.safePlaylist().playlist.size() < 1 && current != MainTab.Library;

                boolean statusLoaded = MmRemoteController.status().isLoaded();
                // The playlist counts as loaded only when the local entry count matches the count
                // reported in the status.
                boolean playlistLoaded = MmRemoteController.safePlaylist().playlist.size() == MmRemoteController.status().getPlaylistCount();
                boolean playlistInvalidated = MmRemoteController.safePlaylist().isInvalidated();

                // The Library tab ignores missing status or playlist, but an invalidated playlist
                // shows loading on every tab.
                boolean showLoading = ((!statusLoaded || !playlistLoaded) && current != MainTab.Library) || playlistInvalidated;

                boolean showError = MmRemoteController.errorHandler().hasError();

                // A server list with entries but no current server is treated the same as no
                // servers.
                boolean showNoServers = MmRemoteController.get().getServers().size() < 1 || MmRemoteController.get().getCurrentServer() == null;


                //If no error message was shown for the first 7 seconds
                //of running next track, the interface would be locked.
                //Even if we don't show any error message, we want to show
                //it so that the user can use the interface to manually reconnect.
                if(showError && System.currentTimeMillis() - this.lastResume < 7000)
                {
                    showError = false;
                    showLoading = true;
                }


                //If no servers have been configured, don't show the "error" message, only the "no servers" message.
                if(showNoServers)
                {
                    showError = false;
                }

                //If no servers are configured or a connection error is shown, don't show the loading message.
                if(showNoServers || (showError && MmRemoteController.errorHandler().hasConnectionError()))
                    showLoading = false;

                //If any error at all is shown, don't show the "no music" message.
                if(showNoServers || showError || showLoading)
                    showNoMusic = false;

                //Never show both loading and error as they would overlap
                if(showLoading && showError)
                    showLoading = false;

                //Show any error that has occurred
                if(showError)
                    txtError.setText(MmRemoteController.errorHandler().getShortErrorString(activity));

                if(showLoading)
                {
                    // The text names the first unmet condition, checked in the same order as the
                    // flags were computed.
                    if(!statusLoaded)
                        txtLoading.setText(R.string.loadingStatus);
                    else if(!playlistLoaded)
                        txtLoading.setText(R.string.loadingPlaylist);
                    else if(playlistInvalidated)
                        txtLoading.setText(R.string.loadingInvalidPlaylist);
                    else
                        txtLoading.setText(R.string.loading);
                }

                //Assign visibility to all panels and to the panel wrapper.
                pnlError.setVisibility(showError ? View.VISIBLE : View.GONE);
                pnlNoMusic.setVisibility(showNoMusic ? View.VISIBLE : View.GONE);
                pnlLoading.setVisibility(showLoading ? View.VISIBLE : View.GONE);
                pnlNoServers.setVisibility(showNoServers ? View.VISIBLE : View.GONE);

                // The wrapper is visible exactly when at least one child panel was just made
                // visible.
                if(pnlError.getVisibility() == View.VISIBLE || pnlNoMusic.getVisibility() == View.VISIBLE || pnlLoading.getVisibility() == View.VISIBLE || pnlNoServers.getVisibility() == View.VISIBLE)
                    pnlMessage.setVisibility(View.VISIBLE);
                else
                    pnlMessage.setVisibility(View.GONE);
            }
        });
    }
}
