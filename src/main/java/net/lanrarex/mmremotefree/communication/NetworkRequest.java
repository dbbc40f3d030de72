/*
 * Describes one command for the server and turns it into a JSON string. Every Create overload ends
 * in Create(command, requestNewStatus, String...), and int arguments are turned into strings
 * first. Callers may then attach named data with setData or setJsonArgs and mark the request with
 * setNoReply. Serialize comes last and yields the text to send.
 */
package net.lanrarex.mmremotefree.communication;

import java.util.ArrayList;
import java.util.Arrays;

import net.lanrarex.mmremotefree.Settings;
import net.lanrarex.mmremotefree.mediamonkey.MmRemoteController;
import net.lanrarex.utilities.ArrayTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkRequest
{
	/**
	 * Read timeout in milliseconds. TcpSocket also uses it for its sockets, and setNoReply(false)
	 * restores it.
	 */
	public static final int DefaultTimeout = 10000;
	public static boolean talkToMe = true;

	public String[] Arguments;
	public boolean RequestNewStatus;

	public int Timeout = DefaultTimeout;

	private final JSONObject json = new JSONObject();

	/**
	 * Named data sent under key "j". It is not final because setJsonArgs swaps in a whole new
	 * object.
	 */
	private JSONObject jsonArgs = new JSONObject();

	private boolean _noReply = false;
	public boolean needsNoReply(){return _noReply;}

	public Commands Command;

	private NetworkRequest(Commands command)
	{
		this.Command = command;

		// Any command other than GetStatus counts as an action and resets the controller's last
		// action time, so status polling alone leaves that time alone.
		if(command != Commands.GetStatus)
		{
			MmRemoteController.get().invalidateLastActionTime();
		}
	}

	public static NetworkRequest Create(Commands command, String... arguments)
	{
		return Create(command, false, arguments);
	}

	public static NetworkRequest Create(Commands command, boolean requestNewStatus, String... arguments)
	{
		NetworkRequest r = new NetworkRequest(command);
		r.Arguments = arguments;
		r.RequestNewStatus = requestNewStatus;

		return r;
	}

	private static NetworkRequest CreateInt(Commands c, boolean rns, int... param)
	{
		return Create(c, rns, ArrayTools.toStringArray(param));
	}

	public static NetworkRequest Create(Commands commands, int a)
	{
		return CreateInt(commands, false, a);
	}

	public static NetworkRequest Create(Commands commands, int a, int b)
	{
		return CreateInt(commands, false, a, b);
	}

	public static NetworkRequest Create(Commands commands, int a, int b, int c)
	{
		return CreateInt(commands, false, a, b, c);
	}

	public static NetworkRequest Create(Commands commands, boolean rns, int a)
	{
		return CreateInt(commands, rns, a);
	}

	public static NetworkRequest Create(Commands commands, boolean rns, int a, int b)
	{
		return CreateInt(commands, rns, a, b);
	}

	public static NetworkRequest Create(Commands commands, boolean rns, int a, int b, int c)
	{
		return CreateInt(commands, rns, a, b, c);
	}

	public static NetworkRequest Create(Commands commands, ArrayList<String> args)
	{
		return Create(commands, ArrayTools.toArray(args));
	}

	public static NetworkRequest Create(Commands commands, boolean rns, ArrayList<String> args)
	{
		return Create(commands, rns, ArrayTools.toArray(args));
	}

	/**
	 * Adds to the current argument object. A later setJsonArgs call replaces that object, which
	 * discards anything added here. Returns this for chaining.
	 */
	public NetworkRequest setData(String key, Object data) throws JSONException
	{
		jsonArgs.put(key, data);
		return this;
	}

	public String Serialize() throws JSONException
	{
		json.put("cv", Settings.CommunicationVersion);
		json.put("av", Settings.AppVersion);
		// The command goes out as its enum position, so reordering Commands changes the number the
		// server receives.
		json.put("c", Command.ordinal());
		json.put("ns", RequestNewStatus);
		json.put("id", MmRemoteController.settings().getUniqueID());
		json.put("j", jsonArgs);

		// Stamped on each call, so serializing the same request twice gives two different "t"
		// values.
		json.put("t", System.currentTimeMillis());

		if(_noReply)
			json.put("nr", _noReply);

		JSONArray args = new JSONArray();
		// Arguments must be non-null. An empty array is sent as [] under "a".
		for (String arg : Arguments)
		{
			args.put(arg);
		}
		json.put("a", args);

		return json.toString();
	}

	public String toString()
	{
		return Command + " (" + Arrays.toString(Arguments) + "), rns: " + RequestNewStatus;
	}

	public NetworkRequest setJsonArgs(JSONObject jsonArgs)
	{
		this.jsonArgs = jsonArgs;
		return this;
	}

    /**
     * A no-reply request gets a Timeout of zero. Turning it off puts back DefaultTimeout and
     * overwrites any custom Timeout set earlier.
     */
    public void setNoReply(boolean noReply) {
		if(noReply)
			Timeout = 0;
		else
			Timeout = DefaultTimeout;

		this._noReply = noReply;
    }
}
