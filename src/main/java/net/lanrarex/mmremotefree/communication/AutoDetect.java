/*
 * Finds remote servers on the local network. search sends a connection-string query over UDP to
 * four broadcast and multicast targets in parallel and blocks until every query task finishes.
 * Each reply is parsed into one candidate TcpServer per advertised address, which is kept only if
 * a TCP connect succeeds. Kept servers are de-duplicated, checked for a usable communication
 * version, then handed to the listener and added to the returned list. A positive maximum stops
 * the scan early once that many servers have been returned.
 */
package net.lanrarex.mmremotefree.communication;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.lanrarex.mmremotefree.Log;
import net.lanrarex.mmremotefree.Settings;
import net.lanrarex.mmremotefree.communication.Tcp.TcpServer;
import net.lanrarex.mmremotefree.communication.Tcp.TcpUtils;
import net.lanrarex.mmremotefree.communication.Udp.UdpServer;
import net.lanrarex.mmremotefree.interfaces.IAutodetectListener;

public class AutoDetect {

    private static final String Label = "AutoDetect";
    /**
     * Static switch for extra debug logging.
     */
    public static boolean talkToMe = false;

    private final ArrayList<AServer> _returned;
    private final int _maxReturned;
    private final IAutodetectListener _listener;
    /**
     * Set when a reachable server was dropped for its communication version, so callers can tell
     * "none found" apart from "found but incompatible".
     */
    private boolean _foundWrongServer = false;

    /**
     * A maxReturn of zero or below means no limit, since isFinished only stops on a positive
     * maximum; a value of 1 stops after the first accepted server.
     */
    public AutoDetect(int maxReturn, IAutodetectListener listener){
        _maxReturned = maxReturn;
        _listener = listener;
        _returned = new ArrayList<>();
    }

    public AutoDetect(){
        // Uses a listener that ignores each server, for callers that only read getServers
        // afterwards.
        this(-1, server -> {});
    }

    public AutoDetect(IAutodetectListener listener){
        this(-1, listener);
    }

    public AutoDetect search() {
        ArrayList<String> ips = new ArrayList<>();
        // The first target is a multicast address derived from this device's IPv4 address; the
        // rest are fixed broadcast and multicast targets.
        ips.add(TcpUtils.generateIPv4Multicast(TcpUtils.getLocalIpv4Address()));
        ips.add("255.255.255.255");
        ips.add("ff02:1");
        ips.add("ff02::1");

        // The latch counts one per target, and each task counts down after queryIP returns, so
        // await waits for all queries; an interrupt ends the wait early and returns whatever was
        // found so far.
        CountDownLatch latch = new CountDownLatch(ips.size());
        ExecutorService executor = Executors.newCachedThreadPool();

        for(final String ip: ips)
            executor.execute(() -> {
                Log.d(Label, "Auto detecting " + ip);
                queryIP(ip);
                latch.countDown();
            });

        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.d(Label, "Auto detect returned: " + _returned.size() + " servers");

        return this;
    }

    private boolean hasReturned(AServer server){
        for(AServer returned : _returned){
            if(server.equals(returned)){
                Log.d(Label, " > Already found and returned, skipping");
                return true;
            }
        }
        return false;
    }

    /**
     * Synchronized because the query threads call it concurrently; the duplicate check, version
     * fetch, list add and listener call all happen under this lock.
     */
    private synchronized void returnServer(AServer server){
        if(hasReturned(server))
            return;

        // Zero means the connection string carried no communication version, so the server is
        // asked directly with GetVersion.
        if(server.getCommunicationVersion() == 0){
            Log.d(Label, " > Fetching version info");
            NetworkResponse response = server.sendRequest(NetworkRequest.Create(Commands.GetVersion));
            server.setCommunicationVersion(response.CommunicationVersion);
            server.setSimpleVersion(response.SimpleServerVersion);
        }

        if(Settings.isCommunicationVersionWrong(server.getCommunicationVersion())){
            _foundWrongServer = true;
            Log.d(Label, " > Not returning; wrong version");
            return;
        }

        Log.d(Label, " > Returning");

        _returned.add(server);
        _listener.serverFound(server);
    }

    private boolean isFinished(){
        // Example: with a maximum of 2, this returns true once the list holds two servers.
        boolean max = _maxReturned > 0 && _returned.size() >= _maxReturned;
        if(max)
            Log.d(Label, "Breaking, only wanted "+_maxReturned);
        return max;
    }

    private void queryIP(String ip) {
        if(talkToMe)
            Log.d(Label, "Trying to autodetect server at "+ip);

        try {
            String cmd = Commands.GetConnectionString.ordinal() + "?v2";

            int[] ports = new int[] { 12512, 12514, 24512, 24514 };
            for(int port : ports){
                // Each port gets up to three attempts. A batch of replies read without throwing
                // ends the attempts for that port, while any exception, UnknownHostException
                // included, moves on to the next attempt.
                for(int attempts = 0; attempts < 3; attempts++){
                    try {
                        for (String response : UdpServer.sendUDPCommand(ip, port, 40, cmd)) {
                            Log.d(Label, "Got UDP: "+response);
                            // A malformed reply is skipped, so the others in the batch are still read.
                            try {
                                parseConnectionString(response);
                            }catch(Exception ex){
                                FirebaseCrashlytics.getInstance().recordException(ex);
                            }
                        }
                        break;
                    }catch(UnknownHostException ignored) {
                    }catch(Exception ex){
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                }
                // Checked after each port, so no further ports are tried once enough servers were
                // returned.
                if(isFinished())
                    return;
            }
        }catch (Exception e){
            if(talkToMe)
                Log.d(Label, "Error detecting IP: " + ip);
            else
                FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Fields are separated by "?": port, name, addresses joined by "!", MACs joined by "!", then
     * optional uuid, simple version and communication version. Example: "12512?Den?a!b?m1?u7?5?4"
     * gives port 12512, name Den, candidates a and b, MAC m1 for a only, uuid u7, simple version 5
     * and communication version 4. Fewer than four fields or a non-numeric port throws to the
     * caller, which records the exception and reads the next reply.
     */
    public void parseConnectionString(String connectionString){
        String[] parts = connectionString.split("\\?");
        String[] ips = parts[2].split("!");
        String[] macs = parts[3].split("!");
        int port = Integer.parseInt(parts[0]);
        String serverName = parts[1];

        String serverUuid = (parts.length > 4 ? parts[4] : "");

        // Missing or non-numeric version fields stay 0, which makes returnServer fetch the
        // communication version itself.
        int simpleServerVersion = 0;
        if(parts.length > 5) {
            try{
                simpleServerVersion = Integer.parseInt(parts[5]);
            }catch(Exception ignored){}
        }

        int communicationVersion = 0;
        if(parts.length > 6) {
            try {
                communicationVersion = Integer.parseInt(parts[6]);
            }catch(Exception ignored){}
        }

        Log.d("TcpServer", "Found server name: "+serverName);

        for (int i = 0; i < ips.length; i++) {
            if(testTcpConnection(ips[i], port)) {
                TcpServer server = new TcpServer(serverName, ips[i], port);
                if(macs.length > i)
                    server.setMac(macs[i]);
                server.setUuid(serverUuid);
                server.setCommunicationVersion(communicationVersion);
                server.setSimpleVersion(simpleServerVersion);
                Log.d("AutoDetect", "Found server " + ips[i]+":"+port+": "+server.getName() + ", " + server.getSimpleVersion() + ", " + server.getCommunicationVersion() + " ("+server.getUuid()+")");
                returnServer(server);
            }else{
                Log.d("AutoDetect", "Failed TCP connection to " + ips[i] + ":" + port);
            }
            // Checked after each address, so reaching the limit leaves later addresses in the
            // reply untested.
            if(isFinished())
                return;
        }
    }

    /**
     * Reachability probe: a connect that completes within 250 ms counts as success, and any
     * exception, including a timeout or an unresolvable host, gives false.
     */
    public static boolean testTcpConnection(String ip, int port){
        try {
            Socket sock = new Socket();
            sock.setSoTimeout(250);
            sock.connect(new InetSocketAddress(InetAddress.getByName(ip), port), 250);
            sock.close();
            if(talkToMe)
                Log.d("AutoDetect", "Ip successful: " + ip);
            return true;
        } catch (Exception e) {
            if(talkToMe)
                Log.d("AutoDetect", "Ip failed: " + ip);
            return false;
        }
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public ArrayList<AServer> getServers(){
        return _returned;
    }

    public boolean hasFoundWrongServer() {
        return _foundWrongServer;
    }
}
