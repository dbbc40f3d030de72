/*
 * Shows the lyrics of a song fetched from the server. loadLyrics sends a GetLyrics request with
 * the song id and switches to the loading panel. onRequestCompleted then switches to the details
 * panel on the UI thread and fills in the text, or reports the failure and closes through the
 * close listener. loadLyrics uses the panels looked up in onActivityCreated, so it has to be
 * called after that.
 */
package net.lanrarex.mmremotefree.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import net.lanrarex.mmremotefree.Log;
import net.lanrarex.mmremotefree.R;
import net.lanrarex.mmremotefree.base.FragmentBase;
import net.lanrarex.mmremotefree.communication.Commands;
import net.lanrarex.mmremotefree.communication.NetworkRequest;
import net.lanrarex.mmremotefree.communication.NetworkResponse;
import net.lanrarex.mmremotefree.listeners.ICloseListener;
import net.lanrarex.mmremotefree.listeners.INetworkCommandListener;
import net.lanrarex.mmremotefree.mediamonkey.MmRemoteController;

import org.json.JSONException;

public class LyricsFragment extends FragmentBase implements View.OnClickListener, INetworkCommandListener
{
    private static final String Label = "Lyrics";

    Activity _activity;

    /**
     * The two panels are switched as a pair: loading while a request is outstanding, details once
     * a reply has arrived.
     */
    LinearLayout pnlLoading;
    ScrollView pnlDetails;

    ICloseListener closeListener;

    public void setCloseListener(ICloseListener listener)
    {
        closeListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View vw = inflater.inflate(R.layout.fragment_lyrics, container, false);

        logCreateView();

        return vw;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        pnlLoading = getView().findViewById(R.id.pnlLoading);
        pnlDetails = getView().findViewById(R.id.pnlDetails);
        getView().findViewById(R.id.btnClose).setOnClickListener(this);

        ((TextView)getView().findViewById(R.id.txtWrongLyrics)).setMovementMethod(LinkMovementMethod.getInstance());
        ((TextView)getView().findViewById(R.id.txtWrongLyrics)).setText(Html.fromHtml(getResources().getString(R.string.wrongLyricsLink)));
    }

    @Override
    public void onAttach(Activity context)
    {
        super.onAttach(context);
        _activity = context;
    }

    @Override
    public void onClick(View view)
    {
        Log.trackAction("LyricsFragment, onClick, " +view.getId());
        if(view.getId() == R.id.btnClose)
        {
            onClose();
        }
    }

    private void onClose()
    {
        if(closeListener != null)
            closeListener.onClose();
    }

    public void loadLyrics(String songId)
    {
        // When the request cannot be sent, the fragment closes at once and the panels are left as
        // they are.
        if(!MmRemoteController.sendRequestAsyncOrShowMessage(NetworkRequest.Create(Commands.GetLyrics, false, new String[]{songId}), this))
        {
            onClose();
            return;
        }

        // Runs only after the request was handed off, so the loading panel always has a reply
        // pending.
        pnlLoading.setVisibility(View.VISIBLE);
        pnlDetails.setVisibility(View.GONE);
    }

    @Override
    public void onRequestCompleted(NetworkResponse response)
    {
        // getActivity returns null once the fragment is detached. In that case a message is shown
        // and the reply is dropped.
        Activity activity = getActivity();
        if(activity == null)
        {
            MmRemoteController.get().showLongMessage("Something weird happened. If this happens a lot, please let Sigurd know.");
            return;
        }

        activity.runOnUiThread(() ->
        {
            pnlLoading.setVisibility(View.GONE);
            pnlDetails.setVisibility(View.VISIBLE);

            // A JSON error while reading the data is shown in place of the lyrics and the fragment
            // stays open, while a failed response closes it after showing the exception text.
            if(response.Success())
            {
                try
                {
                    ((TextView)getView().findViewById(R.id.txtLyrics)).setText(response.getDataString());
                }
                catch (JSONException e)
                {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    ((TextView)getView().findViewById(R.id.txtLyrics)).setText("Oops, failed to load lyrics: " + e.getMessage());
                }
            }
            else
            {
                MmRemoteController.get().showLongMessage("Failed to load lyrics: " + response.Exception);
                onClose();
            }
        });
    }

    /**
     * Returns the fixed id string for this fragment.
     */
    @Override
    protected String getFragmentId()
    {
        return "LyricsFragment";
    }
}
