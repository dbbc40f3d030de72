/*
 * Throttles seek bar changes into network requests: each set call stores the newest value and
 * restarts a 50 ms timer, so a rapid drag sends one quick request with the value current when the
 * timer finally fires.
 */
package net.lanrarex.mmremotefree.gui;

import android.os.Handler;

import net.lanrarex.mmremotefree.communication.AServer;
import net.lanrarex.mmremotefree.communication.Commands;
import net.lanrarex.mmremotefree.communication.NetworkRequest;
import net.lanrarex.mmremotefree.mediamonkey.MmRemoteController;

public class SeekbarEventSender {
    double value = 0;
    Handler handler = new Handler();
    private final Commands command;
    private final int valueMultiplier;

    Runnable task;

    public SeekbarEventSender(Commands command){
        this(command, 1);
    }

    public SeekbarEventSender(Commands command, int valueMultiplier){
        this.command = command;
        this.valueMultiplier = valueMultiplier;
        task = () -> {
            AServer server = MmRemoteController.com();
            if(server == null)
                return;

            // The value is scaled and truncated to int, e.g. 0.375 with multiplier 100 becomes 37;
            // nothing is sent when there is no server.
            server.sendQuickRequest(NetworkRequest.Create(command, true, (int)(value*valueMultiplier)));
        };
    }

    public void set(double value){
        this.value = value;
        handler.removeCallbacks(task);
        handler.postDelayed(task, 50);
    }
}
