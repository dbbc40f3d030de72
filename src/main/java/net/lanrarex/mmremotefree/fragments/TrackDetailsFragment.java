/*
 * Shows the detail rows of a single track, fetched from the server, with a close button. A caller
 * sets a close listener and then calls loadDetails, which sends the request with this fragment as
 * its listener and shows the loading panel. onRequestCompleted later swaps the panel for the list
 * and fills it from the response. A failed send, an unsuccessful response or a parse error all end
 * in the close listener, the last two after showing a message.
 */
package net.lanrarex.mmremotefree.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

import net.lanrarex.mmremotefree.Log;
import net.lanrarex.mmremotefree.R;
import net.lanrarex.mmremotefree.base.FragmentBase;
import net.lanrarex.mmremotefree.communication.Commands;
import net.lanrarex.mmremotefree.communication.NetworkRequest;
import net.lanrarex.mmremotefree.communication.NetworkResponse;
import net.lanrarex.mmremotefree.gui.arrayadapters.TrackDetailsAdapter;
import net.lanrarex.mmremotefree.listeners.ICloseListener;
import net.lanrarex.mmremotefree.listeners.INetworkCommandListener;
import net.lanrarex.mmremotefree.mediamonkey.MmRemoteController;
import net.lanrarex.mmremotefree.models.TrackDetail;

import org.json.JSONArray;

public class TrackDetailsFragment extends FragmentBase implements View.OnClickListener, INetworkCommandListener {

    Activity _activity;
    LinearLayout pnlLoading;
    ListView lstDetails;
    private static final String Label = "TrackDetails";

    /**
     * Without a listener, onClose does nothing, so the close button and the failure paths leave
     * the fragment open.
     */
    public void setCloseListener(ICloseListener closeListener) {
        this.closeListener = closeListener;
    }

    ICloseListener closeListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_track_details, container, false);
        logCreateView();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The views are looked up here, once the layout exists; loadDetails and onRequestCompleted
        // use these fields, so they must not run before this.
        pnlLoading = getView().findViewById(R.id.pnlLoading);
        lstDetails = getView().findViewById(R.id.listDetails);
        getView().findViewById(R.id.btnClose).setOnClickListener(this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        _activity = activity;
    }

    @Override
    public void onClick(View v) {
        Log.trackAction("TrackDetailsFragment, onClick, " + v.getId());
        if (v.getId() == R.id.btnClose) {
            onClose();
        }
    }

    private void onClose() {
        if(closeListener != null)
            closeListener.onClose();
    }

    public void loadDetails(String trackId) {
        // A false return means the request was not sent, and the fragment closes at once;
        // otherwise the loading panel replaces the list until onRequestCompleted runs.
        if(!MmRemoteController.sendRequestAsyncOrShowMessage(NetworkRequest.Create(Commands.GetTrackDetails, false, new String[]{trackId}), this)) {
            // Close since network request couldn't be sent.
            onClose();
        }else {
            pnlLoading.setVisibility(View.VISIBLE);
            lstDetails.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRequestCompleted(NetworkResponse response) {
        Activity currentActivity = getActivity();
        // getActivity() is null once the fragment is detached; the response is then dropped with
        // only a message, and the views are left as they were.
        if(currentActivity == null){
            MmRemoteController.get().showLongMessage("Something weird happened. If this happens a lot, please let Jonas know.");
            return;
        }

        // The views are changed only inside runOnUiThread, since Android views may only be touched
        // from the UI thread and this callback is not assumed to run on it.
        currentActivity.runOnUiThread(()->{
            // The loading panel is hidden before the result is checked, so the failure paths below
            // also leave it hidden.
            pnlLoading.setVisibility(View.GONE);
            lstDetails.setVisibility(View.VISIBLE);

            if(response.Success()){
                try {
                    // Each entry of the "d" array is itself an array; only entries with exactly
                    // three elements become TrackDetail rows and the rest are skipped, so
                    // [["a","b","c"],["x"]] gives one row.
                    JSONArray data = response.getArray("d");
                    ArrayList<TrackDetail> details = new ArrayList<>();
                    for (int i = 0; i < data.length(); i++) {
                        JSONArray item = data.getJSONArray(i);
                        if (item.length() == 3)
                            details.add(new TrackDetail(item));
                    }
                    TrackDetail[] items = new TrackDetail[details.size()];
                    for (int i = 0; i < details.size(); i++)
                        items[i] = details.get(i);

                    lstDetails.setAdapter(new TrackDetailsAdapter(getActivity(), items));
                } catch (Exception ex) {
                    // Any exception while reading the array or building a row is logged, its
                    // message is shown and the fragment closes, with no partial list set.
                    Log.e("Details", "Failed to load details.", ex);
                    MmRemoteController.get().showLongMessage("Failed to load details: " + ex.getMessage());
                    onClose();
                    return;
                }
            }else{
                // An unsuccessful response shows its Exception text and closes without setting an
                // adapter.
                MmRemoteController.get().showLongMessage("Failed to load details: " + response.Exception);
                onClose();
            }
        });
    }

    @Override
    protected String getFragmentId() {
        return "TrackDetailsFragment";
    }

}
