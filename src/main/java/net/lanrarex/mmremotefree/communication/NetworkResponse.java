/*
 * Holds a server reply and reads fields out of it. The byte constructor parses a UTF-8 JSON body
 * and sets networkStatus from its "s" code. As side effects it updates the shared Status,
 * dispatches any server command and records the server version in static fields seen by the whole
 * app. The other constructor only carries a given status and an empty body. Parse failures are
 * caught and become NetworkError, TooOldServer or ParseError, and the get methods then read keys
 * from the parsed body.
 */
package net.lanrarex.mmremotefree.communication;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.UnsupportedEncodingException;

import net.lanrarex.mmremotefree.Log;
import net.lanrarex.mmremotefree.mediamonkey.MmRemoteController;
import net.lanrarex.mmremotefree.models.Status;
import net.lanrarex.utilities.StringTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkResponse
{
	public static boolean talkToMe = true;
	
	private final static String Label = "NetworkResponse";
	/**
	 * These three hold the last server's values and are updated whenever cv is read from a reply.
	 * Until the first reply, the initial values stay.
	 */
	public static int LastServerCommunicationVersion = 9;
	public static String LastServerVersion = "N/A";
	public static int LastSimpleServerVersion = 0;

	public NetworkStatus networkStatus;
	private JSONObject json;
	public String Exception;
	public String Message;
	
	public int CommunicationVersion = -1;
	public NetworkRequest Request;
	public Commands Command;
	public String ServerVersion = "";
	public int SimpleServerVersion = 0;

	public NetworkResponse(NetworkRequest request, NetworkStatus status)
	{
		networkStatus = NetworkStatus.Success;
		Request = request;
		networkStatus = status;
		json = new JSONObject();
	}

	public NetworkResponse(NetworkRequest request, byte[] result)
	{
		networkStatus = NetworkStatus.Success;
		Request = request;

		// An empty body stops here with json still null. toString then gives "null", and the get
		// methods can't be used on this response.
		if (result.length == 0) // No data received.
		{
			networkStatus = NetworkStatus.NetworkError;
			Exception = "Nothing returned.";
			if(talkToMe)
				Log.d(Label, "Empty result.");
			return;
		}

		try
		{
			parseJson(result);
		}
		catch (Exception e)
		{
			FirebaseCrashlytics.getInstance().recordException(e);

			// This could mean that we read the wrong kind of data (the old, byte string one).
			if(result.length > 1 && result[0] == 118 && result[1] == -30)
			{
				// Server is too old.
				networkStatus = NetworkStatus.TooOldServer;
				CommunicationVersion = 5;
				return;
			}

			networkStatus = NetworkStatus.ParseError;

			String data = "";
			try
			{
				// The bytes are decoded only for the log line. If decoding fails as well, an empty
				// string is logged.
				data = new String(result, "UTF-8");
			}
			catch (Exception ignored)
			{
				FirebaseCrashlytics.getInstance().recordException(ignored);
			}

			Log.e(Label, "Error parsing. '" + data + "'", e);

			Exception = "Error parsing response.";
		}
	}

	public boolean Success()
	{
		// InvalidElevation still counts as success here. ActualSuccess is the strict check.
		return networkStatus == NetworkStatus.Success || networkStatus == NetworkStatus.InvalidElevation;
	}

	public boolean ActualSuccess()
	{
		return networkStatus == NetworkStatus.Success;
	}

	public boolean hasMessage()
	{
		return !StringTools.isNullOrEmpty(Message);
	}

	private void parseJson(byte[] result) throws UnsupportedEncodingException, JSONException
	{
		String data = new String(result, "UTF-8");
		json = new JSONObject(data);

		// cv and sv are required, and a missing one throws so the constructor reports ParseError.
		// By then cv may already have updated the static version.
		CommunicationVersion = json.getInt("cv");

		LastServerCommunicationVersion = CommunicationVersion;
		LastServerVersion = ServerVersion = json.getString("sv");
		LastSimpleServerVersion = SimpleServerVersion = json.has("ssv") ? json.getInt("ssv") : 0;

		int statusCode = json.getInt("s");
		// The status code indexes NetworkStatus by position. A code past the last value throws and
		// ends as ParseError.
		networkStatus = NetworkStatus.values()[statusCode];

		if(json.has("ns"))
		{
			// Failures while updating the status are only logged, so a bad "ns" does not fail the
			// response.
			try {
				Status st = MmRemoteController.status();
				if(st != null)
				{
					st.update(Status.fromJson(json.getJSONObject("ns")));
				}
			}
			catch(Exception e)
			{
				Log.e(Label, "Failed to update NewStatus.", e);
			}
		}

		if(json.has("c"))
		{
			// This also needs "scid". If it is missing, the exception ends as ParseError, after
			// any status update above has already been applied.
			ServerCommand c = ServerCommand.values()[json.getInt("c")];
			MmRemoteController.get().handleServerCommand(c, json.getString("scid"));
		}

		if(json.has("e"))
		{
			Exception = json.getString("e");
		}

		if(json.has("m"))
		{
			Message = json.getString("m");
		}
	}

	public String toString()
	{
		return json == null ? "null" : json.toString();
	}

   public JSONArray getArray(String key) throws JSONException
   {
	   return json.getJSONArray(key);
   }

   public Bitmap getBitmap(String key) throws JSONException
   {
	   // The Base64 text is decoded into an image. BitmapFactory returns null when the bytes are
	   // not an image.
	   byte[] decodedString = Base64.decode(json.getString(key), Base64.DEFAULT);
	   return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
   }

   public JSONObject getJson(String key) throws JSONException {
	   return json.getJSONObject(key);
   }

	public int getJsonInt(String key, int defaultValue) {
		try {
			// getString coerces the value, so either 12 or "12" gives 12. Anything parseInt
			// rejects is recorded and returns defaultValue.
			return json.has(key) ? Integer.parseInt(json.getString(key)) : defaultValue;
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}
		return defaultValue;
	}

   public Status getStatusObject() throws JSONException
   {
	   // Returns null rather than throwing when the reply carries no status.
	   if(!json.has("ns"))
		   return null;

	   return Status.fromJson(getJson("ns"));
   }

	public String getDataString() throws JSONException
	{
		return json.getString("d");
	}

	public String[] getStringArray(String key) throws JSONException
	{
		JSONArray array = json.getJSONArray(key);
		String[] outputArray = new String[array.length()];
		for(int i = 0; i < outputArray.length; i++)
		{
			outputArray[i] = array.getString(i);
		}
		return outputArray;
	}

	public int getInt(String key) throws JSONException
	{
		return json.getInt(key);
	}
}
