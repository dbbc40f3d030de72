/*
 * Sends each NetworkRequest as one UDP datagram to the stored address and port and turns the reply
 * packet into a NetworkResponse, with status bookkeeping like the TCP path. sendRequest is the
 * hub: sendRequestAsync, sendQuickRequest and sendRequestRaw all end there, each calling
 * handleRequest first. Every request opens a fresh DatagramSocket, sends, waits for one packet and
 * closes it, so there is no connection to manage: connect, disconnect and reconnect do nothing,
 * and isConnected returns true. The static sendUDPCommand sends a plain string and collects up to
 * five replies.
 */
package net.lanrarex.mmremotefree.communication.Udp;

import android.os.AsyncTask;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;

import net.lanrarex.mmremotefree.Log;
import net.lanrarex.mmremotefree.communication.AServer;
import net.lanrarex.mmremotefree.communication.NetworkRequest;
import net.lanrarex.mmremotefree.communication.NetworkResponse;
import net.lanrarex.mmremotefree.communication.NetworkStatus;
import net.lanrarex.mmremotefree.communication.ServerType;
import net.lanrarex.mmremotefree.listeners.IConnectionListener;
import net.lanrarex.mmremotefree.listeners.INetworkCommandListener;
import net.lanrarex.utilities.ArrayTools;
import net.lanrarex.utilities.ByteTools;

public class UdpServer extends AServer {

	private static final String Label = "UdpServer";
	private String _ip;
	private int _port;

	/**
	 * True by default, so each sendRequest logs its progress and response.
	 */
	public static boolean talkToMe = true;

	private IConnectionListener _connectionListener;

	public long LastSuccess = 0L;
	private int consecutiveErrors = -1;

	private boolean _isDestroyed = false;

	public UdpServer(String name, String ip, int port){
		super(name);
		this._ip = ip;
		this._port = port;
	}

	@Override
	public boolean ping()
	{
		return false;
	}

	/**
	 * Only this getter trims; sendAndReceiveBytes and equals use _ip exactly as set.
	 */
	public String getIP()
	{
		return this._ip.trim();
	}

	public void setIp(String ip)
	{
		this._ip = ip;
	}

	public int getPort()
	{
		return this._port;
	}

	public void setPort(int port)
	{
		this._port = port;
	}

	@Override
	public void setConnectionListener(IConnectionListener connectionListener){
		this._connectionListener = connectionListener;
	}

	/**
	 * Because this returns false, the error branch of sendRequest never reports a disconnect.
	 */
	@Override
	public boolean timedOut(){
		return false;
	}

	@Override
	public boolean refreshInfo()
	{
		return false;
	}

	private void onMediaMonkeyChanged(boolean isRunning){
		if(this._connectionListener != null)
			this._connectionListener.onMediaMonkeyChanged(isRunning);
	}

	private void onPasswordStatusChanged(NetworkRequest request, NetworkResponse response, boolean invalidPassword){
		if(this._connectionListener != null)
			this._connectionListener.onPasswordStatusChanged(request, response, invalidPassword);
	}

	private void onVersionChecked(int version){
		if(talkToMe) {
			Log.d(Label, "Server status: " + version + ", sending to " + (_connectionListener == null ? 0 : 1) + " listeners.");
		}
		if(this._connectionListener != null)
			this._connectionListener.onVersionChecked(version);
	}

	private void onConnectionUpdated(boolean isConnected){
		if(talkToMe) {
			Log.d(Label, "Connection status: " + Boolean.toString(isConnected) + ", sending to " + (_connectionListener == null ? 0 : 1) + " listeners.");
		}
		if(this._connectionListener != null)
			this._connectionListener.onStatusChanged(isConnected);
	}

	@Override
	public ServerType getServerType()
	{
		return ServerType.UDP;
	}

	@Override
	public void connect()
	{
		// This type of server doesn't need connecting.
	}

	@Override
	public void disconnect()
	{
		// This type of server doesn't need disconnecting.
	}

	@Override
	public void reconnect()
	{
		// This type of server doesn't need reconnecting.
	}

	@Override
	public boolean isConnected()
	{
		// This type of server doesn't get connected.
		return true;
	}

	public void onDestroy() {
		this._isDestroyed = true;
	}

	/**
	 * Holds the response from the latest sendRequest call.
	 */
	private NetworkResponse resp;
	/**
	 * Blocks for up to NetworkRequest.DefaultTimeout waiting for the reply.
	 */
	@Override
	public NetworkResponse sendRequest(NetworkRequest req)
	{
		handleRequest(req);
		resp = null;

		try{
			if (_isDestroyed) throw new Exception("Object destroyed.");

			// sendAndReceiveBytes returns network failures as a NetworkError response instead of
			// throwing, so the catch below mostly handles the destroyed case.
			resp = sendAndReceiveBytes(req, NetworkRequest.DefaultTimeout);


			if (resp.networkStatus != NetworkStatus.ParseError && resp.networkStatus != NetworkStatus.NetworkError) {
				onVersionChecked(resp.CommunicationVersion);
			}


			if (talkToMe) Log.d(Label, "Got message: '" + resp + "'");

		} catch (Exception e) {
			Log.e(Label, "Error reading message.", e);
			resp = new NetworkResponse(req, NetworkStatus.NetworkError);
		}

		onPasswordStatusChanged(req, resp, resp.networkStatus == NetworkStatus.InvalidElevation);
		onMediaMonkeyChanged(resp.networkStatus != NetworkStatus.NoMediaMonkey);

		if (resp.networkStatus == NetworkStatus.NetworkError) {
			if (talkToMe)
				Log.d(Label, "6. Error, " + consecutiveErrors + ", " + (System.currentTimeMillis() - LastSuccess));
			consecutiveErrors++;
			// timedOut is always false here, so an error only increments the counter and never
			// notifies the listener.
			if (timedOut())
				onConnectionUpdated(false);
		} else {
			if (talkToMe) Log.d(Label, "6. Success.");
			LastSuccess = System.currentTimeMillis();
			consecutiveErrors = 0;
			onConnectionUpdated(true);
		}

		if (talkToMe) Log.d(Label, "7. Done. Returning: " + resp);

		return resp;
	}

	/**
	 * Runs on a background thread; the callback, if any, gets the response on the UI thread.
	 */
	@Override
	public void sendRequestAsync(NetworkRequest req, INetworkCommandListener callback)
	{
		// handleRequest runs here and runs again inside sendRequest on the background thread.
		handleRequest(req);
		new AsyncTask<String, Void, NetworkResponse>() {
			@Override
			protected NetworkResponse doInBackground(String... params) {
				return sendRequest(req);
			}

			@Override
			protected void onPostExecute(NetworkResponse response) {
				if(callback != null) callback.onRequestCompleted(response);
			}
		}.execute();
	}

	@Override
	public void sendQuickRequest(NetworkRequest req)
	{
		// No callback is passed, but the background thread still waits for a reply and updates the
		// status.
		sendRequestAsync(req, null);
	}


	@Override
	public NetworkResponse sendRequestRaw(final NetworkRequest request)
	{
		handleRequest(request);
		return sendRequest(request);
	}

	/**
	 * Uses 500 ms as the wait for each receive attempt.
	 */
	public static ArrayList<String> sendUDPCommand(String host, int port, String message) throws IOException
	{
		return sendUDPCommand(host, port, 500, message);
	}

    public static ArrayList<String> sendUDPCommand(String host, int port, int timeoutMilliseconds, String message) throws IOException
    {
        DatagramSocket socket = new DatagramSocket();
        try {
            InetAddress address = InetAddress.getByName(host);
            byte[] messageBytes = message.getBytes();
            socket.send(new DatagramPacket(messageBytes, messageBytes.length, address, port));
        } catch (IOException e) {
            // The socket is closed here because the close after the loop is not reached when the
            // send throws.
            socket.close();
            throw e;
        }

		// Try to receive data several times.
		ArrayList<String> strings = new ArrayList<>();
		// Exactly five receive attempts are made, each waiting up to the timeout. With no replies,
		// the default call blocks about 5 × 500 = 2500 ms, and any replies after the fifth are
		// ignored.
		for(int i=0;i<5;i++)
		{
			try
			{
				byte[] buffer = new byte[512];
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.setSoTimeout(timeoutMilliseconds);
				socket.receive(packet);
				// Each reply is read into a 512-byte buffer, so longer datagrams are truncated.
				// Replies are decoded with the platform default charset.
				strings.add(new String(buffer, 0, packet.getLength()));
			}catch(Exception e)
			{
				// The receive call throws when the socket times out.
			}
		}

		socket.close();
		return strings;
    }

	/**
	 * The reply buffer holds 2048 bytes, and longer datagrams are cut to that length. A timeout of
	 * 0 makes receive wait indefinitely.
	 */
	public NetworkResponse sendAndReceiveBytes(NetworkRequest request, int timeoutMilliseconds) throws IOException
	{
		byte[] result = new byte[2048];
		DatagramPacket packet = new DatagramPacket(result, 2048);

		DatagramSocket socket = null;
		try
		{
			socket = new DatagramSocket();
			InetAddress address = InetAddress.getByName(_ip);
			byte[] serializedData = request.Serialize().getBytes();
			socket.send(new DatagramPacket(serializedData, serializedData.length, address, this._port));
			socket.setSoTimeout(timeoutMilliseconds);
			socket.receive(packet);
		}catch(Exception e)
		{
			FirebaseCrashlytics.getInstance().recordException(e);
			return new NetworkResponse(request, NetworkStatus.NetworkError);
		}finally
		{
			// Runs on both the success and error paths, so each request's socket is closed.
			if(socket != null) socket.close();
		}

		// Only the first packet.getLength() bytes of the fixed buffer hold the reply.
		return new NetworkResponse(request, ByteTools.subset(result, 0, packet.getLength()));
	}

	@Override
	protected String getCustomDataString()
	{
		// Joins the sanitized IP and the port with ";".
		return ArrayTools.join(";", sanitize(this._ip), this._port);
	}

	@Override
	public String summary()
	{
		return null;
	}

	@Override
	public boolean equals(Object other)
	{
		// Two servers are equal when the IP string and port match; the name is ignored.
		if(!(other instanceof UdpServer)) return false;
		UdpServer udpService = (UdpServer) other;
		return udpService._ip.equals(_ip) && udpService._port ==_port;
	}
}
