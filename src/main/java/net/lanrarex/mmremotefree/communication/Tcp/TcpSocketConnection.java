/*
 * Wraps a TcpSocket to send NetworkRequests, either blocking on the caller's thread or on
 * AsyncTask background threads, and tracks connection health from the outcomes. Every send ends in
 * sendAndReceiveBytes, which writes the serialized request and reads the reply into a byte buffer,
 * closing and retrying when nothing comes back. sendAndReceiveMessage adds status bookkeeping on
 * top: it updates LastSuccess and consecutiveErrors, calls reconnect on exceptions, and reports
 * version, password, onMediaMonkeyChanged and connection state to the one registered listener. The
 * raw send methods skip that bookkeeping. Both core methods are synchronized, so requests on one
 * instance run one at a time and share the bytes and resp fields.
 */
package net.lanrarex.mmremotefree.communication.Tcp;

import android.os.AsyncTask;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.RejectedExecutionException;

import net.lanrarex.mmremotefree.Log;
import net.lanrarex.mmremotefree.communication.NetworkRequest;
import net.lanrarex.mmremotefree.communication.NetworkResponse;
import net.lanrarex.mmremotefree.communication.NetworkStatus;
import net.lanrarex.mmremotefree.listeners.IConnectionListener;
import net.lanrarex.mmremotefree.listeners.INetworkCommandListener;
import net.lanrarex.utilities.StopWatch;

import org.json.JSONException;

public class TcpSocketConnection {

    /**
     * Set to null only by onDestroy. timedOut treats null as timed out, and reconnect's background
     * task creates a new socket when it finds null.
     */
    private TcpSocket tcpSocket;

    private IConnectionListener connectionListener;

    private String ip;
    private int port;

    private static final String Label = "COM";
    public static String serverVersion = "error";
    public static boolean talkToMe = false;
    public static boolean tcpTalkToMe = false;
    public static boolean stackTrace = false;

    private NetworkResponse resp;

    /**
     * Wall-clock milliseconds of the last reply in sendAndReceiveMessage that was not a
     * NetworkError. The value 0 means there has been no success yet, and timedOut always counts
     * that as timed out.
     */
    public long LastSuccess = 0L;
    /**
     * Starts at -1 and is reset to 0 on each success. It is incremented before timedOut is
     * checked, so after a success the first error makes it 1, which is not above 1, and the second
     * error makes it 2.
     */
    private int consecutiveErrors = -1;

    ByteArrayOutputStream bytes;
    byte[] result;
    private boolean _isDestroyed = false;

    public TcpSocketConnection(String ip, int port){
        this.ip = ip;
        this.port = port;
        tcpSocket = new TcpSocket(ip, port);
    }

    public void setConnection(String ip, int port)
    {
        this.ip = ip;
        this.port = port;
        tcpSocket.setConnection(ip, port);
    }

    /**
     * Example: after a success, two errors at least 500 ms later make this true. One error alone
     * stays false unless the last success is over two minutes old.
     */
    public boolean timedOut(){
        if(tcpSocket == null) return true;
        boolean timedOut = consecutiveErrors > 1 && System.currentTimeMillis() - LastSuccess > 500L;
        // 120000 ms is two minutes. Either that gap or the absence of any success forces true,
        // whatever the error count.
        if(System.currentTimeMillis() - LastSuccess > 120000L || LastSuccess == 0L) timedOut = true;
        if(talkToMe)
            Log.d(Label, "Checking timeout status; " + consecutiveErrors + ", " + (System.currentTimeMillis()-LastSuccess) + ", to: " + timedOut);
        return timedOut;
    }

    /**
     * Blocks the caller and goes through the full status bookkeeping and listener notifications.
     */
    public NetworkResponse sendRequest(final NetworkRequest request) {
        return sendAndReceiveMessage(request);
    }

    public void sendRequestAsync(final NetworkRequest request){
        sendRequestAsync(request, null);
    }

    /**
     * The callback runs in onPostExecute on the UI thread, after sendAndReceiveMessage has
     * finished on a background thread.
     */
    public void sendRequestAsync(final NetworkRequest request, final INetworkCommandListener callback){
        try {
            new AsyncTask<String, Void, NetworkResponse>() {
                @Override
                protected NetworkResponse doInBackground(String... params) {
                    return sendAndReceiveMessage(request);
                }

                @Override
                protected void onPostExecute(NetworkResponse response) {
                    if(response == null) response = new NetworkResponse(request, NetworkStatus.NetworkError);
                    if(callback != null) callback.onRequestCompleted(response);
                }
            }.execute();
        }catch(RejectedExecutionException e){
            Log.e(Label, "Failed to async: ", e);
            if(callback != null) callback.onRequestCompleted(new NetworkResponse(request, NetworkStatus.ParseError));
        }
    }


    /**
     * Calls sendAndReceiveBytes directly, so LastSuccess and consecutiveErrors are not touched, no
     * listener is notified and no reconnect happens. Any IOException or JSONException becomes a
     * NetworkError response.
     */
    public void sendRequestRawAsync(final NetworkRequest request, final INetworkCommandListener callback){
        try {
            new AsyncTask<String, Void, NetworkResponse>() {
                @Override
                protected NetworkResponse doInBackground(String... params) {
                    try {
                        return sendAndReceiveBytes(request, 0);
                    } catch (IOException e) {
                        Log.e(Label, "Error Raw.", e);
                    } catch (JSONException e) {
                        Log.e(Label, "Error Raw Json.", e);
                    }
                    return new NetworkResponse(request, NetworkStatus.NetworkError);
                }

                @Override
                protected void onPostExecute(NetworkResponse response) {
                    if(callback != null) callback.onRequestCompleted(response);
                }
            }.execute();
        }catch(RejectedExecutionException e){
            Log.e(Label, "Failed async", e);
            if(callback != null) callback.onRequestCompleted(new NetworkResponse(request, NetworkStatus.ParseError));
        }
    }


    /**
     * Blocking counterpart of sendRequestRawAsync, with the same bypass of bookkeeping. Exceptions
     * are recorded to Crashlytics and returned as NetworkError.
     */
    public NetworkResponse sendRequestRaw(final NetworkRequest request) {
        try {
            return sendAndReceiveBytes(request, 0);
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return new NetworkResponse(request, NetworkStatus.NetworkError);
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return new NetworkResponse(request, NetworkStatus.NetworkError);
        }

    }

    private synchronized NetworkResponse sendAndReceiveMessage(NetworkRequest request){
        resp = null;

        try{
            // After onDestroy, every call lands in the catch block below and returns NetworkError;
            // reconnect then returns immediately.
            if(_isDestroyed) throw new Exception("Object destroyed.");
            resp = sendAndReceiveBytes(request, 0);
            // Requests that need no reply return the Success response right away, skipping the
            // listener calls and the error and timeout tracking below.
            if(request.needsNoReply()) return resp;

            // Only replies that parsed and arrived carry a usable CommunicationVersion.
            if(resp.networkStatus != NetworkStatus.ParseError && resp.networkStatus != NetworkStatus.NetworkError){
                onVersionChecked(resp.CommunicationVersion);
            }
        }catch(Exception e){
            Log.e(Label, "Error reading message.", e);
            resp = new NetworkResponse(request, NetworkStatus.NetworkError);
            // Any failure closes the socket and reopens it in the background, unless onDestroy ran.
            reconnect();
        }

        // Listeners hear about every outcome, including the NetworkError built in the catch block.
        // For that case invalidPassword is false and onMediaMonkeyChanged gets true.
        onPasswordStatusChanged(request, resp, resp.networkStatus == NetworkStatus.InvalidElevation);
        onMediaMonkeyChanged(resp.networkStatus != NetworkStatus.NoMediaMonkey);

        if(resp.networkStatus == NetworkStatus.NetworkError) {
            if(talkToMe)
                Log.d(Label, "Error, " + consecutiveErrors + ", " + (System.currentTimeMillis()-LastSuccess));
            consecutiveErrors++;
            // A lost connection is reported only once timedOut agrees, so an isolated failure
            // after a recent success does not flip the status. Every success reports connected
            // again.
            if(timedOut())
                onConnectionUpdated(false);
        }else{
            LastSuccess = System.currentTimeMillis();
            consecutiveErrors = 0;
            onConnectionUpdated(true);
        }

        return resp;
    }


    /**
     * retries counts recursive attempts. It is 0 from every caller and rises by one per empty
     * read.
     */
    private synchronized NetworkResponse sendAndReceiveBytes(NetworkRequest request, int retries) throws IOException, JSONException {
        if(talkToMe)
            Log.d(Label, "Preparing to send " + request + ", BYTES");
        if(!tcpSocket.checkSocket()){
            // When checkSocket fails, the result is a response built from an empty byte array, not
            // an explicit error status.
            return new NetworkResponse(request, new byte[0]);
        }
        bytes = new ByteArrayOutputStream();
        tcpSocket.checkStreams();

        tcpSocket.clean(request.Timeout);

        StopWatch watch = new StopWatch("Sending request.", true);
        tcpSocket.write(request.Serialize());

        if(request.needsNoReply()){
            if(tcpTalkToMe)
                Log.d(Label, "No reply");
            bytes.close();
            return new NetworkResponse(request, NetworkStatus.Success);
        }

        tcpSocket.read(bytes);
        if(tcpTalkToMe)
            Log.d(Label, "Done byting after " + watch.elapsed() + "! Asked for: " + request + ", GOT: " + bytes.toString());
        // An empty read closes the socket before the recursive retry. Calls run with retries 0
        // through 16, so up to 17 attempts are made before NetworkError is returned.
        if (bytes.size() == 0) {
            tcpSocket.close();
            bytes.close();
            if (retries > 15)
                return new NetworkResponse(request, NetworkStatus.NetworkError);
            else
                return sendAndReceiveBytes(request, retries + 1);
        } else {
            // This local array is the one handed to the response; the field of the same name is
            // not involved.
            byte[] result = bytes.toByteArray();
            bytes.close();
            return new NetworkResponse(request, result);
        }
    }

    /**
     * Closes the socket on the calling thread, then reopens it through checkSocket on a background
     * thread. The method returns before the reopen finishes.
     */
    public void reconnect(){
        if(_isDestroyed) return;
        if(talkToMe)
            Log.d(Label, "Reconnecting; " + ip + ", " + port + " (" + this + ")");
        if(tcpSocket != null)
            tcpSocket.close();

        try {
            new AsyncTask<String, Void, Integer>() {
                @Override
                protected Integer doInBackground(String... params) {
                    if(tcpSocket == null) tcpSocket = new TcpSocket(ip, port);
                    tcpSocket.checkSocket();
                    return 1;
                }

                @Override
                protected void onPostExecute(Integer a) {

                }
            }.execute();
        }catch(RejectedExecutionException e){
            Log.e(Label, "Failed async", e);
        }
    }

    private void onMediaMonkeyChanged(boolean isRunning){
        if(connectionListener != null)
            connectionListener.onMediaMonkeyChanged(isRunning);
    }

    private void onPasswordStatusChanged(NetworkRequest request, NetworkResponse response, boolean invalidPassword){
        if(connectionListener != null)
            connectionListener.onPasswordStatusChanged(request, response, invalidPassword);
    }

    private void onVersionChecked(int version){
        if(talkToMe) {
            Log.d(Label, "Server status: " + version + ", sending to " + (connectionListener == null ? 0 : 1) + " listeners.");
        }
        if(connectionListener != null)
            connectionListener.onVersionChecked(version);
    }

    private void onConnectionUpdated(boolean isConnected){
        if(talkToMe) {
            Log.d(Label, "Connection status: " + Boolean.toString(isConnected) + ", sending to " + (connectionListener == null ? 0 : 1) + " listeners.");
        }
        if(connectionListener != null)
            connectionListener.onStatusChanged(isConnected);
    }

    /**
     * Replaces any earlier listener, because only one is held, and passes the same listener down
     * to the socket.
     */
    public void setConnectionListener(IConnectionListener connectionListener){
        if(talkToMe) {
            Log.d(Label, "Added a listener to " + TcpSocketConnection.this.toString());
        }

        this.connectionListener = connectionListener;
        tcpSocket.setConnectionListener(connectionListener);
    }

    public void onDestroy() {
        // The flag is set first so that sendAndReceiveMessage and reconnect bail out before
        // touching the socket, which is then destroyed and set to null.
        _isDestroyed = true;
        this.connectionListener = null;
        tcpSocket.onDestroy();
	    tcpSocket = null;
        resp = null;

        try {
            if(bytes != null) bytes.close();
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        bytes = null;
	    result = null;
    }
}
