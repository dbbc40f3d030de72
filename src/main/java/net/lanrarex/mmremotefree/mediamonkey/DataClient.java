/*
 * Polls the connected server for status on a Handler loop and merges each result into the shared
 * Status. start posts the runnable after 100 ms. Each run queues a tick on a fresh background
 * thread, then re-posts itself every refreshInterval seconds until the application reports it is
 * ready to quit, when external displays are updated and polling stops. tick sends a GetStatus
 * request with the current playlist GUID, then records whether a server update is available and
 * updates the status. The isActive flag gates both the loop and each tick.
 */
package net.lanrarex.mmremotefree.mediamonkey;

import android.content.Context;
import android.os.Handler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import net.lanrarex.mmremotefree.Log;
import net.lanrarex.mmremotefree.MMRApplication;
import net.lanrarex.mmremotefree.communication.AServer;
import net.lanrarex.mmremotefree.communication.Commands;
import net.lanrarex.mmremotefree.communication.NetworkRequest;
import net.lanrarex.mmremotefree.communication.NetworkResponse;
import net.lanrarex.mmremotefree.communication.NetworkStatus;
import net.lanrarex.mmremotefree.models.Status;
import net.lanrarex.utilities.StringTools;

@SuppressWarnings("unused")
public class DataClient {

    private static final String Label = "DataClient";

    /**
     * Seconds between ticks, multiplied by 1000 when re-posting, so 10 gives 10000 ms. Assigning
     * it directly does not reschedule; setInterval restarts the loop.
     */
    public int refreshInterval = 10;
    /**
     * Kept as a field, so a failed response leaves the previous tick's value in place, and the
     * null log check at the end of tick also reflects earlier ticks.
     */
    private Status tempStatus = null;
    private boolean isActive = false;

    Handler mHandler = new Handler();
    Runnable mHandlerTask = new Runnable()
    {
        @Override
        public void run()
        {
            // The tick is queued before the quit check, so even the run that stops polling still
            // sends one last status request.
            asyncTick();

            MmRemoteController controller = MmRemoteController.get();
            if (controller == null) return;
            Context c = controller.getContext();
            if (c == null) return;
            MMRApplication app = (MMRApplication) c.getApplicationContext();

            // When quitting, displays outside the app are refreshed once before the loop ends, and
            // nothing is re-posted.
            if(app.readyToQuit()) {
                controller.updateExternalDisplays(c);
                stop();
                Log.d(Label, "Stopped data client periodic tick due to inactivity.");
            }else {
                mHandler.postDelayed(mHandlerTask, refreshInterval * 1000);
            }
        }
    };

    /**
     * Turns on extra debug logging in this class.
     */
    public static boolean talkToMe = false;

    public DataClient() {
        if(talkToMe)
            Log.d(Label, "Creating new DC.");
    }

    public void start(Context c){
        // Removing any pending post first means a restart never leaves two loops running.
        stop();

        Log.d(Label, "Starting alarm manager.");
        isActive = true;

        mHandler.postDelayed(mHandlerTask, 100);
    }

    public void stop(){
        Log.d(Label, "Stopping alarm manager.");
        isActive = false;
        mHandler.removeCallbacks(mHandlerTask);
    }

    public void asyncTick(){
        if(!isActive)
            return;

        try {
            // Each tick gets a new executor, shut down once the tick is queued so its thread ends
            // after it. Overlapping ticks still run one at a time because tick is synchronized.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(this::tick);
            executor.shutdown();
        }catch (RejectedExecutionException e) {
            Log.e(Label, "Failed to async: ", e);
        }
    }

    private synchronized void tick(){
        // Checked again here because stop may run between queueing a tick and the tick actually
        // running.
        if(!MmRemoteController.isConnectedToServer() || !isActive)
            return;

        if(talkToMe)
            Log.d(Label, "Tick started.");

        try {
            String playlistGUID = MmRemoteController.status().getPlaylistGUID();
            // An empty GUID is never sent; the literal "forced" is sent in its place.
            if(playlistGUID.equals("")){
                playlistGUID = "forced";
            }

            NetworkRequest request = NetworkRequest.Create(Commands.GetStatus, playlistGUID);
            NetworkResponse response = MmRemoteController.getComOrThrow().sendRequest(request);

            if(talkToMe)
                Log.d(Label, "Tick response: " + response);

            if(response.Success()) {
                tempStatus = response.getStatusObject();
                if (tempStatus != null) {
                    AServer s = MmRemoteController.get().getCurrentServer();
                    if(s != null){
                        s.setUpdateAvailable(tempStatus.isServerUpdateAvailable());
                    }

                    Status status = MmRemoteController.status();
                    if (status != null)
                        status.update(tempStatus);
                }
            } else {
                //Network errors are not shown here, and a missing MediaMonkey is not reported again if the error handler already knows about it.
                if(response.networkStatus != NetworkStatus.NetworkError && !StringTools.isNullOrEmpty(response.Exception) && !(response.networkStatus == NetworkStatus.NoMediaMonkey && MmRemoteController.get().getErrorHandler().hasErrorMediaMonkey()))
                    MmRemoteController.get().showLongMessage(response.Exception);
            }

            if(tempStatus == null && talkToMe)
                Log.d(Label, "tempStatus null, exiting.");
        } catch (Exception e) {
            Log.e(Label, "Tick exception!", e);
        }
    }

    /**
     * Invalidating the playlist first means the immediate tick sees the invalidated state. The
     * tick runs outside the timer schedule, and asyncTick still does nothing if polling is
     * inactive.
     */
    public void forceReload(boolean forceUpdatePlaylist){
        if(talkToMe)
            Log.d(Label, "Forcing reload of status (" + forceUpdatePlaylist + ").");
        if(forceUpdatePlaylist)
            MmRemoteController.status().invalidatePlaylist();
        asyncTick();
    }

    public void reload(){
        forceReload(false);
    }

    /**
     * An unchanged interval returns early. Otherwise the loop restarts, so the next tick comes
     * after 100 ms and later ticks use the new interval.
     */
    public void setInterval(Context c, int newInterval) {
        if(refreshInterval == newInterval)
            return;

        refreshInterval = newInterval;
        start(c);
    }

    /**
     * An active loop keeps its current schedule and is not restarted.
     */
    public void ensureRunning(Context c) {
        if(isActive)
            return;
        start(c);
    }
}
