/*
 * Callback contract for connection events: status and MediaMonkey connect flags, the message sent
 * when a connection is established, password results with their request and response, and the
 * server API version.
 */
package net.lanrarex.mmremotefree.listeners;

import net.lanrarex.mmremotefree.communication.NetworkRequest;
import net.lanrarex.mmremotefree.communication.NetworkResponse;

public interface IConnectionListener
{
    void onStatusChanged(boolean status);

    void onMediaMonkeyChanged(boolean isConnect);

    void onConnectionEstablished(String responseMessage);

    void onPasswordStatusChanged(NetworkRequest request, NetworkResponse response, boolean resetDueToWrongPassword);

    void onVersionChecked(int serverApiVersion);
}
