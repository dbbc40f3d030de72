/*
 * Shows panels that explain the current connection or compatibility errors, with buttons that help
 * fix them. In onActivityCreated it registers with the controller's error handler under the key
 * "errorFragment", and it unregisters in onDestroy. Each status change calls refresh, which runs
 * on the UI thread: it closes the fragment through the close listener once no error remains, or
 * else shows or hides each error panel to match the handler's flags. Button clicks start an update
 * on the server, or open the store page, the server list, the Wi-Fi settings or the network help
 * screen.
 */
package net.lanrarex.mmremotefree.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import net.lanrarex.mmremotefree.Log;
import net.lanrarex.mmremotefree.R;
import net.lanrarex.mmremotefree.activities.NetworkHelpActivity;
import net.lanrarex.mmremotefree.activities.ServersActivity;
import net.lanrarex.mmremotefree.base.FragmentBase;
import net.lanrarex.mmremotefree.communication.AServer;
import net.lanrarex.mmremotefree.communication.Commands;
import net.lanrarex.mmremotefree.communication.NetworkResponse;
import net.lanrarex.mmremotefree.listeners.ICloseListener;
import net.lanrarex.mmremotefree.listeners.IErrorStatusListener;
import net.lanrarex.mmremotefree.mediamonkey.MmRemoteController;

public class ErrorFragment extends FragmentBase implements View.OnClickListener, IErrorStatusListener
{
    private static final String Label = "ErrorFragment";

    /**
     * Set in onAttach; refresh posts through it, so refresh can only run once the fragment is
     * attached.
     */
    Activity _activity;

    /**
     * Optional. When it is unset, onClose does nothing and the fragment stays on screen after the
     * errors clear.
     */
    ICloseListener closeListener;

    public void setCloseListener(ICloseListener listener)
    {
        closeListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View vw = inflater.inflate(R.layout.fragment_error, container, false);

        logCreateView();

        // Decided once, when the view is created: with a last known server communication version
        // of 8 the update button is GONE, and from 9 up it is VISIBLE. Later calls to refresh do
        // not change it.
        vw.findViewById(R.id.btnStartUpdate).setVisibility(NetworkResponse.LastServerCommunicationVersion < 9 ? View.GONE : View.VISIBLE);

        vw.findViewById(R.id.btnStartUpdate).setOnClickListener(this);
        vw.findViewById(R.id.btnOpenGooglePlay).setOnClickListener(this);
        vw.findViewById(R.id.btnOpenServerSettings).setOnClickListener(this);
        vw.findViewById(R.id.btnOpenWifi).setOnClickListener(this);
        vw.findViewById(R.id.btnOpenWifi2).setOnClickListener(this);
        vw.findViewById(R.id.btnOpenWifi3).setOnClickListener(this);
        vw.findViewById(R.id.btnOpenNetworkTutorial).setOnClickListener(this);

        return vw;
    }

    /**
     * The hasError check comes before getView, so the close path still runs after the view is
     * gone. Each panel is toggled on its own flag, so several panels can be visible at the same
     * time.
     */
    public void refresh()
    {
        _activity.runOnUiThread(() ->
        {
            if(!MmRemoteController.errorHandler().hasError())
            {
                onClose();
                return;
            }

            View vw = getView();
            if(vw == null) return;

            // An exception here is logged and leaves the panels in their previous state.
            try
            {
                vw.findViewById(R.id.pnlErrorOutdatedServer).setVisibility(MmRemoteController.errorHandler().hasErrorOldServer() ? View.VISIBLE : View.GONE);

                vw.findViewById(R.id.pnlErrorOutdatedApp).setVisibility(MmRemoteController.errorHandler().hasErrorNewServer() ? View.VISIBLE : View.GONE);

                vw.findViewById(R.id.pnlErrorMM5Server).setVisibility(MmRemoteController.errorHandler().hasErrorMM5Server() ? View.VISIBLE : View.GONE);

                vw.findViewById(R.id.pnlErrorWifiDisabled).setVisibility(MmRemoteController.errorHandler().hasErrorWifiDisabled() ? View.VISIBLE : View.GONE);

                vw.findViewById(R.id.pnlErrorWifiDisconnected).setVisibility(MmRemoteController.errorHandler().hasErrorWifiDisconnected() ? View.VISIBLE : View.GONE);

                vw.findViewById(R.id.pnlErrorConnection).setVisibility(MmRemoteController.errorHandler().hasErrorConnection() ? View.VISIBLE : View.GONE);

                vw.findViewById(R.id.pnlErrorMediaMonkey).setVisibility(MmRemoteController.errorHandler().hasErrorMediaMonkey() ? View.VISIBLE : View.GONE);

                vw.findViewById(R.id.pnlErrorNoPermissions).setVisibility(MmRemoteController.errorHandler().hasErrorNoPermissions() ? View.VISIBLE : View.GONE);

            }
            catch (Exception e)
            {
                Log.e(Label, "Failed to refresh", e);
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The key must match the one used in onDestroy. The immediate refresh shows errors that
        // already exist instead of waiting for the next change.
        MmRemoteController.errorHandler().addErrorStatusListener("errorFragment", this);
        refresh();
    }

    @Override
    public void onDestroy()
    {
        // Unregistering here stops the handler from calling refresh on a destroyed fragment.
        MmRemoteController.errorHandler().removeErrorStatusListener("errorFragment");
        super.onDestroy();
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
        Log.trackAction("ErrorFragment, onClick, " +view.getId());
        int id = view.getId();

        // With no server to talk to, the user is asked to update manually. Otherwise LaunchUpdate
        // is sent without a listener, so no reply is handled here.
        if(id == R.id.btnStartUpdate)
        {
            AServer server = MmRemoteController.com();
            if(server == null)
                MmRemoteController.get().showLongMessage("Couldn't connect to server. Please go to the server to update manually.");
            else
            {
                server.sendRequestAsync(Commands.LaunchUpdate);
                MmRemoteController.get().showLongMessage("You'll probably need to go to your computer and allow the updater to run.");
            }
        }
        else if(id == R.id.btnOpenGooglePlay)
        {
            try
            {
                // Starting the store may throw if nothing on the device handles the link; the
                // error is recorded and the user is told to open the store manually.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=net.example.mmremotefree")));
            }
            catch (Exception e)
            {
                FirebaseCrashlytics.getInstance().recordException(e);
                MmRemoteController.get().showLongMessage("Failed to open Google Play. Please do it manually.");
            }
        }
        else if(id == R.id.btnOpenServerSettings)
        {
            startActivity(new Intent(getActivity(), ServersActivity.class));
        }
        else if(id == R.id.btnOpenWifi || id == R.id.btnOpenWifi2 || id == R.id.btnOpenWifi3)
        {
            // All three Wi-Fi buttons lead to the same action. If the general wireless settings
            // screen cannot be started, the code tries the Wi-Fi settings component directly, and
            // only when both fail does it show a message.
            try
            {
                startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
            }
            catch (Exception e)
            {
                FirebaseCrashlytics.getInstance().recordException(e);
                try
                {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.setClassName("com.android.settings","com.android.settings.wifi.WifiSettings");
                    startActivity(intent);
                }
                catch (Exception e2)
                {
                    FirebaseCrashlytics.getInstance().recordException(e2);
                    MmRemoteController.get().showLongMessage("Failed to open Wifi settings. Please do it manually.");
                }
            }
        }
        else if(id == R.id.btnOpenNetworkTutorial)
        {
            startActivity(new Intent(getActivity(), NetworkHelpActivity.class));
        }
    }

    /**
     * Does nothing when no close listener was set.
     */
    private void onClose()
    {
        if(closeListener != null)
            closeListener.onClose();
    }

    /**
     * Called by the error handler after registration in onActivityCreated.
     */
    @Override
    public void onErrorStatusChanged()
    {
        refresh();
    }

    @Override
    protected String getFragmentId()
    {
        return "ErrorFragment";
    }
}
