/*
 * A server reached over TCP at a host and port. It wraps a TcpSocketConnection that does the
 * actual sending. connect creates that connection and hands it the stored listener, and disconnect
 * destroys it. Every send method passes the request to handleRequest and then forwards it to the
 * connection, so connect must be called before sending. When no connection exists, ping and
 * refreshInfo open one just for their own call and close it afterwards, which leaves the earlier
 * state unchanged.
 */
package net.lanrarex.mmremotefree.communication.Tcp;

import net.lanrarex.mmremotefree.Log;
import net.lanrarex.mmremotefree.communication.AServer;
import net.lanrarex.mmremotefree.communication.Commands;
import net.lanrarex.mmremotefree.communication.NetworkRequest;
import net.lanrarex.mmremotefree.communication.NetworkResponse;
import net.lanrarex.mmremotefree.communication.ServerType;
import net.lanrarex.mmremotefree.listeners.IConnectionListener;
import net.lanrarex.mmremotefree.listeners.INetworkCommandListener;
import net.lanrarex.utilities.ArrayTools;
import net.lanrarex.utilities.StringTools;

import org.json.JSONException;
import org.json.JSONObject;

public class TcpServer extends AServer
{
	public String getIp() { return _ip.trim(); }
	public void setIp(String value) { _ip = value; }
	private String _ip;
	public int getPort() { return _port; }
	public void setPort(int value) { _port = value; }
	private int _port;

	/**
	 * Null means not connected. isConnected checks only this field, not whether the socket is
	 * actually up.
	 */
	TcpSocketConnection _connector;

	public TcpServer(String name, String ip, int port)
	{
		super(name);

		_ip = ip;
		_port = port;
	}

	public void connect()
	{
		// Each call builds a fresh connection and drops the reference to any existing one. Only
		// disconnect calls onDestroy.
		_connector = new TcpSocketConnection(_ip, _port);
		_connector.setConnectionListener(_connectionListener);
	}

	public void disconnect()
	{
		if(_connector != null)
		{
			_connector.onDestroy();
			_connector = null;
		}
	}

	@Override
	public boolean isConnected()
	{
		return _connector != null;
	}

	public void reconnect()
	{
		if(_connector == null) {
			connect();
			return;
		}

		_connector.setConnection(_ip, _port);
		_connector.reconnect();
	}

	public boolean timedOut()
	{
		// Requires a connection. Calling this before connect throws NullPointerException.
		return _connector.timedOut();
	}

	private IConnectionListener _connectionListener;

	public void setConnectionListener(IConnectionListener connectionListener)
	{
		// Stored so that later connect calls pass it on, and also applied at once to a live
		// connection.
		_connectionListener = connectionListener;

		if (_connector != null) {
			_connector.setConnectionListener(connectionListener);
		}
	}

	public boolean ping()
	{
		boolean open = isConnected();

		// Opened only for this check and closed again below.
		if (!open)
			connect();

		NetworkResponse response = _connector.sendRequest(NetworkRequest.Create(Commands.GetVersion));
		boolean result = response != null && response.Success();

		if (!open)
			disconnect();

		return result;
	}

	/**
	 * A key missing from "d" is skipped and the others are still read; result is true whenever
	 * the server answered.
	 */
	public boolean refreshInfo() {
		boolean open = isConnected();

		if (!open)
			connect();

		NetworkResponse response = _connector.sendRequest(NetworkRequest.Create(Commands.GetServerInfo));

		boolean result;
		if(response != null && response.Success())
		{
			try
			{
				JSONObject d = response.getJson("d");

				if(!StringTools.isNullOrEmpty(d.optString("Version")))
					setVersion(d.getString("Version"));

				// A ComVersion or SimpleVersion that is present but not numeric throws, and the
				// keys after it are not read.
				if(!StringTools.isNullOrEmpty(d.optString("ComVersion")))
					setCommunicationVersion(d.getInt("ComVersion"));

				if(!StringTools.isNullOrEmpty(d.optString("SimpleVersion")))
					setSimpleVersion(d.getInt("SimpleVersion"));

				if(!StringTools.isNullOrEmpty(d.optString("UUID")))
					setUuid(d.getString("UUID"));

				if(!StringTools.isNullOrEmpty(d.optString("Mac")))
					setMac(d.getString("Mac"));

				if(!StringTools.isNullOrEmpty(d.optString("Security")))
					setSecurity(d.getString("Security"));

				if(!StringTools.isNullOrEmpty(d.optString("Name"))) {
					// The server's name replaces only the default name "My server", so any other
					// name is kept.
					if (getName().equals("My server"))
						setName(d.getString("Name"));
				}
			}
			catch (JSONException e) {
				Log.e("TcpServer", "Failed to read JSON response", e);
			}

			result = true;
		}
		else {
			// Falls back to a version ping. The connection opened above is still up, so ping
			// reuses it, and the result tells whether the server answers at all.
			result = ping();
		}

		if (!open)
			disconnect();

		return result;
	}

	@Override
	public ServerType getServerType() {
		return ServerType.TCP;
	}

	@Override
	protected String getCustomDataString() {
		// Stored as ip;port, the form that create reads back.
		return ArrayTools.join(";", sanitize(_ip), _port);
	}

	public static AServer create(String[] cd) {
		// Inverse of getCustomDataString: cd[0] is the ip and cd[1] the port. A non-numeric port
		// throws NumberFormatException, and the name starts out empty.
		return new TcpServer("", cd[0], Integer.parseInt(cd[1]));
	}

	@Override
	public String summary() {
		return null;
	}

	@Override
	public NetworkResponse sendRequest(NetworkRequest request)
	{
		handleRequest(request);
		return _connector.sendRequest(request);
	}

	@Override
	public void sendRequestAsync(NetworkRequest request, INetworkCommandListener listener)
	{
		handleRequest(request);
		_connector.sendRequestAsync(request, listener);
	}

	@Override
	public void sendQuickRequest(NetworkRequest request)
	{
		handleRequest(request);

		// Marking the request as no-reply sets its Timeout to zero before the async send.
		request.setNoReply(true);
		_connector.sendRequestAsync(request);
	}

	@Override
	public NetworkResponse sendRequestRaw(NetworkRequest request)
	{
		handleRequest(request);
		return _connector.sendRequestRaw(request);
	}

	@Override
	public boolean equals(Object other) {
		if (other == null) return false;
		if (!(other instanceof TcpServer)) return false;

		TcpServer o = (TcpServer)other;

		// If both have UUIDs, compare those.
		boolean hasUUIDs = !StringTools.isNullOrEmpty(_uuid) && !StringTools.isNullOrEmpty(o._uuid);
		// Two servers with the same UUID are equal even at different addresses. If either lacks a
		// UUID, ip and port decide.
		if (hasUUIDs)
			return _uuid.equals(o._uuid);

		// If one or both are missing UUIDs, compare IPs and ports.
		return (o._ip.equals(_ip) && o._port == _port);
	}
}
