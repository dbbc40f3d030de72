/*
 * Common base for the remote servers the app talks to: it holds identity and version fields,
 * declares the request and connection methods that concrete transports implement, and persists the
 * server list to a private file. save writes a header line of "###" plus the selected server's
 * index, then one semicolon-separated line per server. load reads the file back and turns each
 * line into a server through fromDataString. That parser understands the current "v3" layout, an
 * older "v2" layout and an untagged legacy layout. Only the TCP server type can be rebuilt, with
 * the transport-specific fields handed to TcpServer.create.
 */
package net.lanrarex.mmremotefree.communication;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import net.lanrarex.mmremotefree.Log;
import net.lanrarex.mmremotefree.Settings;
import net.lanrarex.mmremotefree.communication.Tcp.TcpServer;
import net.lanrarex.mmremotefree.listeners.IConnectionListener;
import net.lanrarex.mmremotefree.listeners.INetworkCommandListener;
import net.lanrarex.utilities.ArrayTools;

public abstract class AServer {
    public static String FILENAME = "servers2";
    private static final String Label = "AServer";
    /**
     * Static switch for extra debug logging while loading.
     */
    public static boolean talkToMe = false;

    /**
     * Both start at -1, meaning no version is known yet; getUpdateStatus treats any value of zero
     * or below as unknown.
     */
    private int _communicationVersion, _simpleVersion;
    private String _name, _mac, _version, _security;
    protected String _uuid;
    private boolean updateAvailable;

    private ServerStatus _status;

    public boolean isSelected;

    /**
     * A null or blank name becomes "[No name]"; setName makes no such substitution.
     */
    public AServer(String name) {
        _communicationVersion = -1;
        _simpleVersion = -1;
        _status = ServerStatus.Unavailable;
        isSelected = false;
        _name = name;
        if(name == null || name.trim().equals("")){
            _name = "[No name]";
        }
    }

    public ServerStatus getStatus() {
        return _status;
    }

    public void setStatus(ServerStatus status) {
        _status = status;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public String getMac(){
        return _mac;
    }

    public void setMac(String mac){
        _mac = mac;
    }

    public String getUuid(){
        return _uuid;
    }

    public void setUuid(String uuid){
        _uuid = uuid;
    }

    public String getVersion(){
        return _version;
    }

    public void setVersion(String version){
        _version = version;
    }

    public int getCommunicationVersion(){
        return _communicationVersion;
    }

    public void setCommunicationVersion(int version) { _communicationVersion = version;}

    public int getSimpleVersion(){
        return _simpleVersion;
    }

    public void setSimpleVersion(int simpleVersion){
        _simpleVersion = simpleVersion;
    }

    public String getSecurity(){
        return _security;
    }

    public void setSecurity(String security){
        _security = security;
    }

    /**
     * Only this overload runs handleRequest first, which connects if needed; the Commands overload
     * that takes a listener goes straight to the abstract method.
     */
    public void sendRequestAsync(NetworkRequest request){
        handleRequest(request);
        sendRequestAsync(request, null);
    }

    public void sendRequestAsync(Commands commands) {
        sendRequestAsync(NetworkRequest.Create(commands));
    }

    public void sendRequestAsync(Commands commands, INetworkCommandListener listener) {
        sendRequestAsync(NetworkRequest.Create(commands), listener);
    }

    public static void save(Context context, ArrayList<AServer> servers) throws IOException {
        // If several servers are marked selected, the last one's index is stored; with none, -1 is
        // written and load selects nothing.
        int selectedIndex = -1;
        for (int i = 0; i < servers.size(); i++)
            if (servers.get(i).isSelected)
                selectedIndex = i;

        // The header is never empty, so each server line is preceded by a newline. Example: three
        // servers with the second selected give "###1" followed by three server lines.
        String allServerStrings = "###" + selectedIndex;
        for (AServer server : servers)
            allServerStrings += (allServerStrings.equals("") ? "" : "\n") + server.getDataString() + ";" + server.getCustomDataString();

        // MODE_PRIVATE replaces any previous file, so the whole list is rewritten each time.
        FileOutputStream fos = context.openFileOutput(FILENAME, Context.MODE_PRIVATE);
        fos.write(allServerStrings.getBytes());
        fos.close();
    }

    private static boolean fileExists(Context context, String fileName) {
        String[] files = context.fileList();
        for (String file : files) {
            if (file.equals(fileName)) {
                return true;
            }
        }
        return false;
    }

    public static ArrayList<AServer> load(Context context) throws IOException {
        // A missing file yields an empty list rather than an error.
        if (!fileExists(context, FILENAME))
            return new ArrayList<>();

        FileInputStream fis = context.openFileInput(FILENAME);
        InputStreamReader isr = new InputStreamReader(fis);
        BufferedReader bufferedReader = new BufferedReader(isr);

        ArrayList<AServer> servers = new ArrayList<>();

        String line;
        int selIndex = -1;
        while ((line = bufferedReader.readLine()) != null) {
            if (line.startsWith("###")) {
                try {
                    // If parsing the header fails, selIndex stays -1 and no server is selected.
                    selIndex = Integer.parseInt(line.substring(3));
                } catch (Exception e) {
                    Log.e(Label, "Failed to parse selectedIndex:", e);
                }
                continue;
            }

            // Unparseable lines give null and are dropped; the header index is then applied to
            // positions in this filtered list.
            AServer server = fromDataString(line);
            if (server != null)
                servers.add(server);
        }
        bufferedReader.close();
        if (talkToMe)
            Log.d(Label, "Loaded " + servers.size() + " servers, selIndex: "+selIndex+".");
        // An index outside the loaded list is ignored.
        if (selIndex > -1 && selIndex < servers.size())
            servers.get(selIndex).isSelected = true;

        return servers;
    }

    private static AServer fromDataString(String dataString) {
        String[] split = dataString.split(";");
        // v2 layout: type ordinal at 1, name at 2, MAC at 3, with ArrayTools.skip(split, 5)
        // supplying the transport fields.
        if(split[0].equals("v2")){
            try{
                ServerType serverType = ServerType.values()[Integer.parseInt(split[1])];
                String[] customData = ArrayTools.skip(split, 5);

                AServer server;
                // Any type other than TCP leaves server null, so the name assignment throws and
                // the catch returns null.
                switch (serverType) {
                    case TCP:
                        server = TcpServer.create(customData);
                        break;
                    default:
                        server = null;
                        break;
                }
                server._name = split[2];
                server._mac = split[3];

                return server;
            } catch (Exception ex) {
                Log.e(Label, "Failed to parse server: '" + dataString + "'.", ex);
                return null;
            }
        }
        // v3 layout as written by getDataString: 0 "v3", 1 type ordinal, 2 name, 3 MAC, 4 fixed
        // filler, 5 uuid, 6 version, 7 security, 8 communication version, 9 simple version, 10 to
        // 19 "-" fillers, then the transport fields. Too few fields or a non-numeric version lands
        // in the catch and returns null.
        if(split[0].equals("v3")){
            try {
                ServerType serverType = ServerType.values()[Integer.parseInt(split[1])];
                String[] customData = ArrayTools.skip(split, 20);

                AServer server;
                switch (serverType) {
                    case TCP:
                        server = TcpServer.create(customData);
                        break;
                    default:
                        server = null;
                        break;
                }
                server._name = split[2];
                server._mac = split[3];
                server._uuid = split[5];
                server._version = split[6];
                server._security = split[7];
                server._communicationVersion = Integer.parseInt(split[8]);
                server._simpleVersion = Integer.parseInt(split[9]);
                return server;
            }catch(Exception ex){
                Log.e(Label, "Failed to parse server: '" + dataString + "'.", ex);
                return null;
            }
        }else {
            // Legacy lines carry no tag: type ordinal at 0, name at 1, MAC at 2, with transport
            // fields following those three.
            try {
                ServerType serverType = ServerType.values()[Integer.parseInt(split[0])];
                String[] customData = ArrayTools.skip(split, 3);

                AServer server;
                switch (serverType) {
                    case TCP:
                        server = TcpServer.create(customData);
                        break;
                    default:
                        server = null;
                        break;
                }
                server._name = split[1];
                server._mac = split[2];

                return server;
            } catch (Exception ex) {
                Log.e(Label, "Failed to parse server: '" + dataString + "'.", ex);
                return null;
            }
        }
    }

    /**
     * Default behaviour connects lazily before a request is sent.
     */
    protected void handleRequest(NetworkRequest request){
        if(!isConnected())
            connect();
    }

    protected abstract String getCustomDataString();

    /**
     * Always twenty fixed fields, matching the skip of 20 in the v3 parser; save appends
     * getCustomDataString after a further ";".
     */
    private String getDataString(){
        return ArrayTools.join(";", "v3", Integer.toString(getServerType().ordinal()), _name, _mac, "pw was here",
                _uuid, _version, _security, _communicationVersion, _simpleVersion, "-", "-", "-", "-",
                "-", "-", "-", "-", "-", "-");
    }

    /**
     * Strips the semicolons and line breaks that would split a value across fields or lines of the
     * saved file, also removes tabs, then trims.
     */
    public static String sanitize(String input){
        return input.replace("\n", "").replace("\r", "").replace("\t", "").replace(";", "").trim();
    }

    /**
     * Example: if Settings.CommunicationVersion were 3, a server reporting 2 gets "Must be
     * updated!", one reporting 3 with the update flag set gets "Update available!", and 0 or -1
     * (unknown) gets "".
     */
    public String getUpdateStatus(){
        if(_communicationVersion <= 0)
            return "";

        if(_communicationVersion < Settings.CommunicationVersion)
            return "Must be updated!";

        if(isUpdateAvailable())
            return "Update available!";

        return "";
    }

    @Override
    public boolean equals(Object o){
        // An argument that is not a TcpServer is unequal; otherwise the comparison is made by
        // equals on this object viewed as a TcpServer.
        if(o instanceof TcpServer)
            return ((TcpServer)this).equals(o);
        return false;
    }

    public void setUpdateAvailable(boolean updateAvailable) {
        this.updateAvailable = updateAvailable;
    }

    public boolean isUpdateAvailable() {
        return updateAvailable;
    }

    /**
     * True only for a security string whose first character is "0"; a null string gives false.
     */
    public boolean hasNoPermissions() {
        return getSecurity() != null && getSecurity().startsWith("0");
    }

    public abstract ServerType getServerType();
    public abstract String summary();
    public abstract boolean ping();
    public abstract boolean timedOut();
    public abstract boolean refreshInfo();
    public abstract boolean isConnected();
    public abstract void setConnectionListener(IConnectionListener listener);
    public abstract void reconnect();
    public abstract void connect();
    public abstract void disconnect();

    public abstract void sendRequestAsync(NetworkRequest request, INetworkCommandListener listener);
    public abstract NetworkResponse sendRequest(NetworkRequest request);
    public abstract NetworkResponse sendRequestRaw(NetworkRequest request);
    public abstract void sendQuickRequest(NetworkRequest networkRequest);
}
