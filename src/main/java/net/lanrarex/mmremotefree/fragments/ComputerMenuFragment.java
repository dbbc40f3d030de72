/*
 * Sends power, screen and MediaMonkey control commands to the connected computer from a grid of
 * buttons, and can wake that computer over the network. Every click goes through onClick: the wake
 * button goes to wakeOnLan, and any other button id is turned into a Commands value by getCommand
 * and sent asynchronously with this fragment as the reply listener. A message built with getName
 * confirms the request at once. When the reply comes back, onRequestCompleted passes it to
 * replyReceived, which picks a status message and shows it on the UI thread through the activity
 * saved in onAttach.
 */
package net.lanrarex.mmremotefree.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import net.lanrarex.mmremotefree.Log;
import net.lanrarex.mmremotefree.R;
import net.lanrarex.mmremotefree.activities.MediaMonkeyRemoteActivity;
import net.lanrarex.mmremotefree.base.FragmentBase;
import net.lanrarex.mmremotefree.communication.AServer;
import net.lanrarex.mmremotefree.communication.Commands;
import net.lanrarex.mmremotefree.communication.NetworkResponse;
import net.lanrarex.mmremotefree.communication.NetworkStatus;
import net.lanrarex.mmremotefree.communication.Tcp.TcpServer;
import net.lanrarex.mmremotefree.communication.Udp.WakeOnLan;
import net.lanrarex.mmremotefree.listeners.INetworkCommandListener;
import net.lanrarex.mmremotefree.mediamonkey.MmRemoteController;

public class ComputerMenuFragment extends FragmentBase implements View.OnClickListener, INetworkCommandListener
{
    private static final String Label = "ComputerMenu";
    public static boolean talkToMe = false;

    /**
     * Set in onAttach and used by replyReceived to post to the UI thread, so replies must not
     * arrive before the fragment is attached.
     */
    private Activity _activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View vw = inflater.inflate(R.layout.fragment_computer_menu, container, false);

        logCreateView();

        return vw;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // All buttons share this fragment as their listener and onClick tells them apart by view
        // id, so a new button also needs a branch in onClick or getCommand.
        getView().findViewById(R.id.btnStartMediaMonkey).setOnClickListener(this);
        getView().findViewById(R.id.btnKillMediaMonkey).setOnClickListener(this);
        getView().findViewById(R.id.btnHibernate).setOnClickListener(this);
        getView().findViewById(R.id.btnSleep).setOnClickListener(this);
        getView().findViewById(R.id.btnLock).setOnClickListener(this);
        getView().findViewById(R.id.btnScreenOn).setOnClickListener(this);
        getView().findViewById(R.id.btnScreenOff).setOnClickListener(this);
        getView().findViewById(R.id.btnScreenSaver).setOnClickListener(this);
        getView().findViewById(R.id.btnScreenBlack).setOnClickListener(this);
        getView().findViewById(R.id.btnShutDown).setOnClickListener(this);
        getView().findViewById(R.id.btnRestart).setOnClickListener(this);
        getView().findViewById(R.id.btnWake).setOnClickListener(this);
    }

    @Override
    public void onAttach(Activity context)
    {
        super.onAttach(context);
        _activity = context;
    }

    /**
     * The message starts from Success() and is then overridden in order: NetworkError and
     * ServerError replace it, and InvalidElevation returns with no message at all. For example, a
     * ServerError response shows "Computer couldn't do that." whatever Success() returned.
     */
    private void replyReceived(final NetworkResponse commandResponse)
    {
        _activity.runOnUiThread(() -> {
            String msg = commandResponse.Success() ? "Computer did as it was told." : "Computer didn't recognize command. Too old server?";
            if(commandResponse.networkStatus == NetworkStatus.NetworkError)
                msg = "Couldn't connect to computer. Check network.";

            if(commandResponse.networkStatus == NetworkStatus.ServerError)
                msg = "Computer couldn't do that.";

            if (commandResponse.networkStatus == NetworkStatus.InvalidElevation)
                return;

            MmRemoteController.get().showLongMessage(msg);
        });
    }

    /**
     * Returns a phrase that reads after "Asked the computer to "; a command not listed here gets
     * the bracketed placeholder instead of throwing.
     */
    private String getName(Commands command)
    {
        switch (command)
        {
            case ComputerHibernate:         return "hibernate";
            case ComputerLock:              return "lock itself";
            case ComputerRestart:           return "restart";
            case ComputerScreenOff:         return "turn the screen off";
            case ComputerScreenOn:          return "turn the screen on";
            case ComputerShutDown:          return "shut down";
            case ComputerSleep:             return "go to sleep";
            case StartMediaMonkey:          return "open MediaMonkey";
            case KillMediaMonkey:           return "close MediaMonkey";
            case ComputerBlackScreen:       return "darken the screen";
            case ComputerScreenSaver:       return "start the screensaver";

            default:                        return "[Invalid command]";
        }
    }

    /**
     * There is no mapping for btnWake because onClick handles it first; any unknown id throws, and
     * onClick catches that and shows "Invalid command.".
     */
    private Commands getCommand(int id) throws Exception
    {
        if(id == R.id.btnStartMediaMonkey)
            return Commands.StartMediaMonkey;
        if(id == R.id.btnKillMediaMonkey)
            return Commands.KillMediaMonkey;
        if(id == R.id.btnHibernate)
            return Commands.ComputerHibernate;
        if(id == R.id.btnSleep)
            return Commands.ComputerSleep;
        if(id == R.id.btnLock)
            return Commands.ComputerLock;
        if(id == R.id.btnScreenOn)
            return Commands.ComputerScreenOn;
        if(id == R.id.btnScreenOff)
            return Commands.ComputerScreenOff;
        if(id == R.id.btnScreenSaver)
            return Commands.ComputerScreenSaver;
        if(id == R.id.btnScreenBlack)
            return Commands.ComputerBlackScreen;
        if(id == R.id.btnShutDown)
            return Commands.ComputerShutDown;
        if(id == R.id.btnRestart)
            return Commands.ComputerRestart;

        throw new Exception("Invalid command.");
    }

    @Override
    public void onClick(View view)
    {
        Log.trackAction("ComputerMenuFragment, onClick, " +view.getId());
        try
        {
            // This check has to come before getCommand, which would throw for the wake button.
            if(view.getId() == R.id.btnWake)
            {
                wakeOnLan();
                return;
            }

            Commands command = getCommand(view.getId());

            if(MediaMonkeyRemoteActivity.talkToMe)
                Log.d(Label, "Creating computer command: " + command.name());

            // If getComOrThrow or sendRequestAsync throws, the confirmation below is skipped and
            // the catch shows the exception's message instead.
            MmRemoteController.getComOrThrow().sendRequestAsync(command, this);
            // Shown right away, before any reply; replyReceived follows later with the outcome.
            MmRemoteController.get().showLongMessage("Asked the computer to " + getName(command) + ".");
        }
        catch (Exception e)
        {
            FirebaseCrashlytics.getInstance().recordException(e);
            MmRemoteController.get().showLongMessage(e.getMessage());
        }
    }

    private void wakeOnLan()
    {
        // A null server ends the attempt here, and this method shows no message of its own.
        AServer server = MmRemoteController.getComOrShowMessage();
        if(server == null)
            return;

        // Wake-on-LAN is only offered for TcpServer, and the cast in the Wake call below depends
        // on this check.
        if(!(server instanceof TcpServer))
        {
            MmRemoteController.get().showLongMessage("Wake on lan only works on TCP servers.");
            return;
        }

        // A blank or whitespace-only MAC is rejected before any packet is built.
        if(server.getMac().trim().equals(""))
        {
            MmRemoteController.get().showLongMessage("You need to input the server's MAC for WoL to work. Do so in the server list.");
            return;
        }

        // Failures from Wake are recorded and reported here, so they never reach the catch in
        // onClick.
        try
        {
            WakeOnLan.Wake(((TcpServer) server));
            MmRemoteController.get().showLongMessage("Sent wake-on-lan packet ...");
        }
        catch (Exception e)
        {
            FirebaseCrashlytics.getInstance().recordException(e);
            MmRemoteController.get().showLongMessage("Failed to wake server: " + e.getMessage());
        }
    }

    /**
     * Called for requests sent from onClick, because this fragment was passed there as the
     * listener.
     */
    @Override
    public void onRequestCompleted(NetworkResponse response)
    {
        replyReceived(response);
    }

    @Override
    protected String getFragmentId()
    {
        return "ComputerMenuFragment";
    }
}
