/*
 * Callback contract that receives the NetworkResponse of a completed request.
 */
package net.lanrarex.mmremotefree.listeners;

import net.lanrarex.mmremotefree.communication.NetworkResponse;

public interface INetworkCommandListener
{
    void onRequestCompleted(NetworkResponse response);
}
