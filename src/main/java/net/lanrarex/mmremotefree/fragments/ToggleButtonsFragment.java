/*
 * Drives the shuffle, auto DJ and continuous playback toggles, a centre-balance button, and
 * vertical sliders for balance, player volume and system volume. Taps and slider moves send
 * commands through MmRemoteController and update the shared Status right away, then redraw from
 * that Status. The fragment also listens to Status under the key "toggleButtonFragment", so
 * changes reported by the controller redraw it too. It registers in onActivityCreated and
 * deregisters in onDestroy.
 */
package net.lanrarex.mmremotefree.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import java.util.HashMap;

import net.lanrarex.mmremotefree.Log;
import net.lanrarex.mmremotefree.R;
import net.lanrarex.mmremotefree.activities.MediaMonkeyRemoteActivity;
import net.lanrarex.mmremotefree.base.FragmentBase;
import net.lanrarex.mmremotefree.communication.AServer;
import net.lanrarex.mmremotefree.communication.Commands;
import net.lanrarex.mmremotefree.communication.NetworkRequest;
import net.lanrarex.mmremotefree.controls.VerticalSeekBar;
import net.lanrarex.mmremotefree.gui.SeekbarEventSender;
import net.lanrarex.mmremotefree.listeners.IDataListener;
import net.lanrarex.mmremotefree.listeners.INetworkCommandListener;
import net.lanrarex.mmremotefree.listeners.IVerticalOnSeekBarChangeListener;
import net.lanrarex.mmremotefree.mediamonkey.MmRemoteController;
import net.lanrarex.mmremotefree.models.Status;
import net.lanrarex.mmremotefree.models.StatusChangeReport;

public class ToggleButtonsFragment extends FragmentBase implements
        View.OnClickListener, IVerticalOnSeekBarChangeListener, IDataListener, android.view.View.OnLongClickListener {
	private static final String Label = "ToggleButtons";

    MediaMonkeyRemoteActivity _activity;
    ImageButton btnShuffle;
	ImageButton btnAutoDJ;
	ImageButton btnContinuous;
	Button btnCenter;
	
	VerticalSeekBar prgBalance;
	VerticalSeekBar prgMMVolume;
	VerticalSeekBar prgSysVolume;
	
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_player_settings, container, false);
        logCreateView();

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		btnShuffle = getView().findViewById(R.id.btnShuffle);
		btnAutoDJ = getView().findViewById(R.id.btnAutoDJ);
		btnContinuous = getView().findViewById(R.id.btnContinuous);
        btnCenter = getView().findViewById(R.id.btnCenterBalance);

        btnShuffle.setOnClickListener(this);
        btnAutoDJ.setOnClickListener(this);
        btnContinuous.setOnClickListener(this);
        btnCenter.setOnClickListener(this);
		
		prgBalance = getView().findViewById(R.id.prgBalance);
		prgMMVolume = getView().findViewById(R.id.prgMMVolume);
		prgSysVolume = getView().findViewById(R.id.prgSysVolume);

        prgBalance.setVerticalOnSeekBarChangeListener(this);
        prgMMVolume.setVerticalOnSeekBarChangeListener(this);
        prgSysVolume.setVerticalOnSeekBarChangeListener(this);

        btnShuffle.setLongClickable(true);
        btnAutoDJ.setLongClickable(true);
        btnContinuous.setLongClickable(true);
        btnCenter.setLongClickable(true);
		btnShuffle.setOnLongClickListener(this);
		btnAutoDJ.setOnLongClickListener(this);
		btnContinuous.setOnLongClickListener(this);
        btnCenter.setOnLongClickListener(this);

        // This key must match the one passed to removeListener in onDestroy.
        MmRemoteController.status().setStatusChangeListener("toggleButtonFragment", this);
    }

	@Override
	public void onDestroy() {
        super.onDestroy();
		
		// The listener is only removed while the controller is not destroyed.
		if(!MmRemoteController.isDestroyed())
            MmRemoteController.status().removeListener("toggleButtonFragment");

		btnAutoDJ.setOnClickListener(null);
		prgBalance.setOnClickListener(null);
		prgBalance.setOnSeekBarChangeListener(null);
		prgMMVolume.setOnSeekBarChangeListener(null);
		prgSysVolume.setOnSeekBarChangeListener(null);
	}
	
	@Override
	public void onAttach(Activity activity) {
        super.onAttach(activity);
		_activity = (MediaMonkeyRemoteActivity)activity;
	}

	@Override
	public void onClick(View arg0) {
        Log.trackAction("ToggleButtonsFragment, onClick, " + arg0.getId());
        // With no connection, a message is shown and neither the server nor the local Status is
        // changed.
        AServer com = MmRemoteController.getComOrShowMessage();
        if(com == null) return;

		int id = arg0.getId();
		if(id == R.id.btnCenterBalance) {
            // The value 100 is what this button sends for the centred position, and the same value
            // is written to Status.
            com.sendRequestAsync(NetworkRequest.Create(Commands.SetBalance, 100));
            MmRemoteController.status().setBalance(100);
		} else if(id == R.id.btnShuffle) {
	        MmRemoteController.controller().toggleShuffle();
            // Status is flipped locally without waiting for the server, so the icon updates at
            // once through the onStatusChanged call below.
            MmRemoteController.status().toggleShuffle();
		} else if(id == R.id.btnAutoDJ) {
	        MmRemoteController.controller().toggleAutoDj();
            MmRemoteController.status().toggleAutoDj();
		} else if(id == R.id.btnContinuous) {
	        MmRemoteController.controller().toggleContinuousPlayback();
            MmRemoteController.status().toggleContinuousPlayback();
		}
        // The report argument is not read; the redraw takes everything from the current Status.
        onStatusChanged(null);
	}
	
	private INetworkCommandListener _callback = response -> {
        // Only a non-empty Exception text is shown. A null response or an empty error is silently
        // ignored.
        if(response != null && response.Exception != null && response.Exception.length() > 0)
            MmRemoteController.get().showLongMessage(response.Exception);
    };
	
	/**
	 * There is one sender per slider command, so throttled updates for one slider never interfere
	 * with another.
	 */
	SeekbarEventSender _balanceSender = new SeekbarEventSender(Commands.SetBalance);
	SeekbarEventSender _mmVolumeSender = new SeekbarEventSender(Commands.MMVolume);
	SeekbarEventSender _sysVolumeSender = new SeekbarEventSender(Commands.SystemVolume);
	/**
	 * The double-brace initializer runs as part of the field initializers in declaration order. It
	 * therefore sees the three senders above already built; moving it above them would store
	 * nulls.
	 */
	HashMap<Commands, SeekbarEventSender> _senderLookup = new HashMap<Commands, SeekbarEventSender>() {{
	    put(Commands.SetBalance, _balanceSender);
	    put(Commands.MMVolume, _mmVolumeSender);
        put(Commands.SystemVolume, _sysVolumeSender);
    }};
	
	@Override
    public void onValueChanged(View seekbar, int value, boolean isFinal) {
        Log.trackAction("ToggleButtonsFragment, onValueChanged, " + seekbar.getId() + ", " + value);
	    // Returns before touching Status, so with no connection a slider move changes nothing
	    // locally either.
	    if(MmRemoteController.getComOrShowMessage() == null) return;

		// If isFinal: send directly
		// If !isFinal: send delayed/filtered
	    Commands requestCommand = null;
	    int id = seekbar.getId();
	    if(id == R.id.prgBalance) {
            requestCommand = Commands.SetBalance;
            MmRemoteController.status().setBalance(value);
        } else if(id == R.id.prgMMVolume) {
            requestCommand = Commands.MMVolume;
            MmRemoteController.status().setMediaMonkeyVolume(value);
        } else if(id == R.id.prgSysVolume) {
            requestCommand = Commands.SystemVolume;
            MmRemoteController.status().setSystemVolume(value);
        } else {
            return;
        }

		if(isFinal)
			MmRemoteController.sendRequestAsyncOrShowMessage(NetworkRequest.Create(requestCommand, true, value), _callback);
		else
			_senderLookup.get(requestCommand).set(value);

        onStatusChanged(null);
    }

	@Override
	public void onStatusChanged(StatusChangeReport report) {
        Status status = MmRemoteController.status();
	    // Status can be null, and then nothing is drawn.
	    if(status == null) return;

	    Activity a = getActivity();
		// The callback can fire while no activity is attached, so there is no UI thread to post
		// to.
		if(a == null) {
            MmRemoteController.get().showLongMessage("Something weird happened. If this happens a lot, please let Sam know.");
            return;
        }
		// View updates are posted to the UI thread because this method is also called as a Status
		// listener, not only from click handlers.
		a.runOnUiThread(() -> {
            btnShuffle.setImageResource(status.isShuffle() ? R.drawable.shuffle_pressed : R.drawable.shuffle);
            btnAutoDJ.setImageResource(status.isAutoDJ() ? R.drawable.autodj_pressed : R.drawable.autodj);
            btnContinuous.setImageResource(status.isContinuousPlayback() ? R.drawable.continuous_pressed : R.drawable.continuous);

            // A slider the user is pressing is left alone, so incoming status does not pull the
            // thumb away from the finger during a drag.
            if (!prgBalance.isPressed()) prgBalance.setProgressSilently(status.getBalance());
            if (!prgMMVolume.isPressed()) prgMMVolume.setProgressSilently(status.getMediaMonkeyVolume());
            if (!prgSysVolume.isPressed()) prgSysVolume.setProgressSilently(status.getSystemVolume());
        });
	}

	@Override
	public boolean onLongClick(View view) {
        Log.trackAction("ToggleButtonsFragment, onLongClick, " + view.getId());
		int id = view.getId();
		// Long-pressing a button shows a short description of what that button does.
		if(id == R.id.btnShuffle) MmRemoteController.get().showLongMessage("Toggle shuffle");
		else if(id == R.id.btnAutoDJ) MmRemoteController.get().showLongMessage("Toggle auto DJ");
		else if(id == R.id.btnContinuous) MmRemoteController.get().showLongMessage("Toggle continuous playback");
		else if(id == R.id.btnCenterBalance) MmRemoteController.get().showLongMessage("Center the speaker balance");
		// Returning true consumes the press, so no onClick follows on release and the setting is
		// left as it was.
		return true;
	}

    @Override
    protected String getFragmentId() {
        return "ToggleButtonsFragment";
    }
}
