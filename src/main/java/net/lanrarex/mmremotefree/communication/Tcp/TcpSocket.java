/*
 * A reusable TCP socket that sends JSON lines and reads replies ending in an <EOF> marker.
 * checkSocket opens the socket lazily and checkStreams builds a UTF-8 writer over it; both must
 * succeed before write is called. read gathers bytes until the marker, and clean drains leftover
 * input. close drops the socket and the writer so the next checkSocket and checkStreams rebuild
 * them. onDestroy also releases the buffer and the listener. A successful connect notifies the
 * listener and invalidates the shared Status.
 */
package net.lanrarex.mmremotefree.communication.Tcp;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

import net.lanrarex.mmremotefree.Log;
import net.lanrarex.mmremotefree.communication.NetworkRequest;
import net.lanrarex.mmremotefree.listeners.IConnectionListener;
import net.lanrarex.mmremotefree.mediamonkey.MmRemoteController;
import net.lanrarex.mmremotefree.models.Status;
import net.lanrarex.utilities.ByteTools;

public class TcpSocket {
    public static boolean talkToMe = false;
    public static boolean tcpTalkToMe = false;

    private Socket socket;
    private final static String Label = "TcpSocket";

    private IConnectionListener connectionListener;

    private String ip;
    private int port;

    /**
     * Five-byte marker that ends every reply. read strips it from the output.
     */
    private final byte[] EOF;

    private PrintWriter out;

    public TcpSocket(String ip, int port) {
        EOF = "<EOF>".getBytes();

        this.ip = ip;
        this.port = port;
    }

    public void setConnection(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    private void onSocketCreated(String address){
        if(connectionListener != null){
            connectionListener.onConnectionEstablished("Connected to " + address);
        }

        Status st = MmRemoteController.status();
        if(st != null)
            st.invalidate();
    }

    /**
     * Keep-alive is on and reads time out after DefaultTimeout (10 s), while connecting gives up
     * after 500 ms. Any failure returns null instead of throwing.
     */
    private synchronized Socket connect(InetAddress address, int port) {
        Socket s = null;
        try {
            s = new Socket();

            s.setKeepAlive(true);
            s.setSoTimeout(NetworkRequest.DefaultTimeout);

            s.connect(new InetSocketAddress(address, port), 500);
            onSocketCreated(address.getHostAddress());
            return s;
        } catch (Exception se) {
            if (tcpTalkToMe)
                Log.e("SC", "4. Returning NULL (SE), " + address.getHostName() + ":" + port + " ...", se);
            return null;
        }
    }

    public synchronized boolean checkSocket() {
        if (socket == null || socket.isClosed()) {
            if (tcpTalkToMe)
                Log.d(Label, "Creating new socket.");
            Socket s;
            try {
                // socket takes the result directly, so a failed connect leaves it null and the
                // next call tries again.
                s = socket = connect(InetAddress.getByName(ip), port);
            } catch (UnknownHostException ignored) {
                socket = null;
                return false;
            }
            if (s == null) {
                if (tcpTalkToMe)
                    Log.d(Label, "No connection!");
                return false;
            }
        }
        return true;
    }

    public void checkStreams() throws IOException {
        // Created once per socket. close nulls it, so a new socket gets a new writer. Autoflush
        // makes each println go out at once.
        if (out == null) {
            if (talkToMe)
                Log.d(Label, "Creating new streams.");
            out = new PrintWriter(
                    new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"), 512), true);
        }
    }

    /**
     * Buffer shared by read and clean. A single read takes at most 2048 bytes.
     */
    byte[] byteChunk = new byte[2048];

    // Drains any pending input, then restores the given read timeout.
    public void clean(int oldTimeout) {
        if(this.socket == null)
            return;

        try
        {
            if(!this.socket.isConnected())
                return;

            // 1 ms is the timeout this method sets while draining. If it is already set, the
            // method returns without restoring any timeout.
            if(this.socket.getSoTimeout() == 1)
                return;

            this.socket.setSoTimeout(1);

            int total = 0;
            try {
                // Each read waits at most 1 ms. A timeout exception or end of stream ends the
                // loop, so only input that has already arrived is thrown away.
                while(true)
                {
                    int read = this.socket.getInputStream().read(byteChunk);
                    if(read <= 0)
                        break;

                    total += read;
                }
            }
            catch(Exception ignored)
            {
            }

            if(total > 0 && tcpTalkToMe)
                Log.d(Label, "God rid of stuff (" + total + " bytes).");

            // Reached even when the loop ended by exception, because that exception is caught
            // inside.
            this.socket.setSoTimeout(oldTimeout);
        }
        catch(Exception ignored)
        {
        }
    }

    public void close() {
        try {
            if(socket != null)
                socket.close();
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // Nulled whether or not close failed, so checkSocket will open a fresh socket.
        socket = null;

        try
        {
            if(out != null)
                out.close();
        }
        catch (Exception e)
        {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        out = null;
    }

    public void write(String json) {
        // println adds a line separator after the JSON. PrintWriter reports write errors only
        // through checkError, not by throwing.
        out.println(json);
    }

    /**
     * Returns at end of stream without error. A read timeout throws SocketTimeoutException. The
     * marker is found at the end of a read, or across reads when the last read is shorter than it.
     */
    public void read(ByteArrayOutputStream byteStream) throws IOException {
        boolean eof;
        int chunkSize;
        do {
            eof = false;
            chunkSize = socket.getInputStream().read(byteChunk);

            if(chunkSize <= 0)
                return;

            // Example: a 12-byte read ending in <EOF> writes its first 7 bytes, and the loop
            // stops.
            if(ByteTools.endsWith(byteChunk, EOF, chunkSize))
            {
                chunkSize -= EOF.length;
                eof = true;
            }
            else if(chunkSize < EOF.length)
            {
                // A marker split across reads is looked for in all that was read so far.
                byteStream.write(byteChunk, 0, chunkSize);
                // Example: a previous read ended with <EO and this one returns F>. The joined
                // bytes end with the marker, which is cut off before the loop ends.
                byte[] all = byteStream.toByteArray();
                eof = ByteTools.endsWith(all, EOF, all.length);
                byteStream.reset();
                byteStream.write(all, 0, all.length - (eof ? EOF.length : 0));
                chunkSize = 0;
            }
            if(chunkSize > 0)
                byteStream.write(byteChunk, 0, chunkSize);
        } while(!eof);
    }

    public int getTimeout() throws SocketException {
        return socket.getSoTimeout();
    }

    public void setConnectionListener(IConnectionListener connectionListener)
    {
        this.connectionListener = connectionListener;

        if(socket != null) {
            // A listener set after connecting still gets the established event, using the stored
            // ip.
            onSocketCreated(ip);
        }
    }

    public void onDestroy()
    {
        close();

        this.socket = null;
        // After this, read and clean would fail on the null buffer, so the object can't be reused.
        this.byteChunk = null;
        this.connectionListener = null;
    }
}
