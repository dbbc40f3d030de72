// Stand-in for the desktop music player's remote-control server, which cannot be had here.
package playerstub;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the desktop music player's remote-control server, for tests and manual runs of the app.
 * TCP: one JSON request per line, each answered with JSON followed by "<EOF>" (no answer when the
 * request carries "nr"), a thread per connection. UDP on the same port: "12?v2" gets the connection
 * string, "getmac?<ip>" the MAC. An optional UDP port records wake-on-LAN magic packets. The player
 * itself is an in-memory Player loaded from a data file. Computer commands and starting or killing
 * the player are only recorded and printed. It answers loopback senders only and sends nowhere else.
 */
public final class PlayerServer {
    /** Command names by protocol ordinal (the app's Commands order). */
    static final String[] COMMANDS = {"Play", "Pause", "Toggle", "Stop", "NextSong", "PreviousSong", "SystemVolume",
            "PlayerVolume", "Playback", "StopAfterCurrent", "ToggleShuffle", "ToggleContinuous", "GetConnectionString",
            "SetRating", "MoveTo", "GetVersion", "GetAlbumArtAsBytes", "ComputerHibernate", "ComputerSleep",
            "ComputerLock", "ComputerScreenOff", "ComputerScreenOn", "ComputerShutDown", "ComputerRestart",
            "GetRootLibraryNodes", "GetLibraryContents", "PlayLibraryNode", "PlayLibraryNodeNext", "PlayLibraryNodeLast",
            "RemoveByIndex", "Duplicate", "StartPlayer", "KillPlayer", "ClearPlaylist", "GetStatus",
            "GetMultipleSongDetails", "SetBalance", "LaunchUpdate", "GetListsFromDB", "GetTrackDetails", "SavePlaylist",
            "RemoveMultipleFromPlaylist", "PlayLibraryNodes", "PlayLibraryNodesNext", "PlayLibraryNodesLast",
            "ToggleAutoDJ", "GetMacAddress", "GetLyrics", "ComputerBlackScreen", "ComputerScreenSaver",
            "GetMultipleSongDetailsByIndex", "GetServerInfo", "AnswerServerCommand", "SetSleepTimer",
            "GetEqualizerPresets", "SetEqualizerPreset", "TooOldClient", "InvalidClient", "UpdateClientInfo",
            "GetPlaylists", "AddToPlaylist", "GetPermissions", "AddParentStartPlayingThis", "RandomizeNowPlaying"};
    /** Actions on the computer or the player program: recorded, never carried out. */
    private static final Set<Integer> ACTIONS = Set.of(17, 18, 19, 20, 21, 22, 23, 31, 32, 37, 48, 49);
    /** Answered by the server itself, whatever the permissions. */
    private static final Set<Integer> OPEN = Set.of(15, 51, 52, 58, 61);
    private static final List<String> SERVER_COMMANDS = List.of("None", "ClientInfo", "GetLog");

    private final Player player;
    private final ServerSocket tcp;
    private final DatagramSocket udp;
    private DatagramSocket wol;
    private final String address;
    private volatile boolean open = true;
    private volatile int accepted;
    /** When set, each TCP reply goes out in two writes 100 ms apart, split inside its "<EOF>". */
    public volatile boolean splitMarker;
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
    private final Queue<String[]> serverCommands = new ConcurrentLinkedQueue<>();
    private final Map<String, JSONObject> clients = new ConcurrentHashMap<>();
    private final List<String> received = new CopyOnWriteArrayList<>(), actions = new CopyOnWriteArrayList<>(),
            answers = new CopyOnWriteArrayList<>(), wakes = new CopyOnWriteArrayList<>();

    private PlayerServer(Player player, ServerSocket tcp, DatagramSocket udp, int wolPort) {
        this.player = player;
        this.tcp = tcp;
        this.udp = udp;
        String bound = tcp.getInetAddress().getHostAddress();
        address = tcp.getInetAddress().isAnyLocalAddress() ? "127.0.0.1" : bound;
        player.computer = this::action;
        daemon(this::acceptLoop, "tcp");
        daemon(this::udpLoop, "udp");
        daemon(this::tickLoop, "clock");
        log("connection code " + connectionCode());
        if (wolPort >= 0) {
            try {
                wol = new DatagramSocket(new InetSocketAddress(tcp.getInetAddress(), wolPort));
                daemon(this::wolLoop, "wol");
            } catch (IOException e) {
                System.out.println("wake-on-LAN port " + wolPort + " unavailable: " + e.getMessage());
            }
        }
    }

    /** Starts a server on bindAddress:port (0 = a free port) without a wake-on-LAN listener. */
    public static PlayerServer start(String bindAddress, int port, File dataFile) throws IOException {
        return start(bindAddress, port, dataFile, -1);
    }

    /** As above, also listening for magic packets on wolPort (0 = a free port, negative = none). */
    public static PlayerServer start(String bindAddress, int port, File dataFile, int wolPort) throws IOException {
        Player player;
        try {
            player = new Player(dataFile);
        } catch (Exception e) {
            throw new IOException("Cannot load " + dataFile + ": " + e.getMessage(), e);
        }
        InetAddress bind = InetAddress.getByName(bindAddress);
        for (int attempt = 0; ; attempt++) {
            ServerSocket tcp = new ServerSocket(port, 50, bind);
            try {
                return new PlayerServer(player, tcp, new DatagramSocket(new InetSocketAddress(bind, tcp.getLocalPort())), wolPort);
            } catch (BindException e) { // the UDP side of a free TCP port may be taken
                tcp.close();
                if (port != 0 || attempt > 20) throw e;
            }
        }
    }

    public int port() { return tcp.getLocalPort(); }

    public int wolPort() { return wol == null ? -1 : wol.getLocalPort(); }

    public void stop() {
        open = false;
        try { tcp.close(); } catch (IOException ignored) { }
        udp.close();
        if (wol != null) wol.close();
        for (Socket s : connections) try { s.close(); } catch (IOException ignored) { }
    }

    /** false = the player program is not running: player commands are answered with status 3. */
    public void setPlayerRunning(boolean running) {
        synchronized (player) {
            player.running = running;
            if (!running) player.stop();
        }
    }

    /** Folders other than the root list an information node with this text first (null: none). */
    public void setNotice(String text) {
        synchronized (player) { player.notice = text; }
    }

    /** Puts a server command (None, ClientInfo or GetLog) with the given scid into the next reply. */
    public void queueServerCommand(String type, String scid) {
        if (!SERVER_COMMANDS.contains(type)) throw new IllegalArgumentException("Unknown server command " + type);
        serverCommands.add(new String[]{type, scid});
    }

    public List<String> received() { return received; }
    /** TCP connections accepted so far. */
    public int connectionsAccepted() { return accepted; }
    public List<String> actions() { return actions; }
    /** The "j" objects of AnswerServerCommand requests, as JSON text. */
    public List<String> answers() { return answers; }
    /** MACs of received magic packets, as "AA-BB-CC-DD-EE-FF". */
    public List<String> wakes() { return wakes; }
    /** The last UpdateClientInfo object sent by the client with this unique id, or null. */
    public JSONObject clientInfo(String id) { return clients.get(id); }

    // ---- player state for tests ----

    private <T> T read(Supplier<T> getter) {
        synchronized (player) {
            player.tick();
            return getter.get();
        }
    }

    public boolean playerRunning() { return read(() -> player.running); }
    public String currentTitle() { return read(() -> player.current() == null ? null : player.current().optString("title")); }
    public int currentIndex() { return read(() -> player.cur); }
    /** "playing", "paused" or "stopped". */
    public String playState() { return read(() -> new String[]{"stopped", "playing", "paused"}[player.state]); }
    public long positionMs() { return read(player::position); }
    public int volume() { return read(() -> player.mv); }
    public boolean muted() { return read(() -> player.mv < 1); }
    public int systemVolume() { return read(() -> player.sv); }
    public int balance() { return read(() -> player.balance); }
    public boolean shuffle() { return read(() -> player.shuffle); }
    public boolean continuous() { return read(() -> player.continuous); }
    public boolean autoDJ() { return read(() -> player.autoDj); }
    public boolean stopAfterCurrent() { return read(() -> player.stopAfterCurrent); }
    public String equalizerPreset() { return read(() -> player.preset); }
    /** "HH:MM <action command name>", or null when no sleep timer is set. */
    public String sleepTimer() { return read(() -> player.sleepAt == 0 ? null : player.sleepTime() + " " + COMMANDS[player.sleepAction]); }
    public List<String> nowPlayingTitles() { return read(() -> titles(player.np)); }
    /** Rating of the track with this title (-1 unrated, 0-100), or null if there is none. */
    public Integer rating(String title) {
        return read(() -> player.tracks.stream().filter(t -> t.optString("title").equals(title)).map(t -> t.optInt("rating")).findFirst().orElse(null));
    }
    /** Saved playlists: name to track titles. */
    public Map<String, List<String>> playlists() {
        return read(() -> {
            Map<String, List<String>> r = new HashMap<>();
            player.playlists.forEach((id, ids) -> r.put(player.playlistNames.get(id), titles(ids)));
            return r;
        });
    }

    private List<String> titles(List<String> ids) {
        List<String> r = new ArrayList<>();
        for (String id : ids) r.add(player.byId.get(id).optString("title"));
        return r;
    }

    // ---- TCP ----

    private static void daemon(Runnable r, String name) {
        Thread t = new Thread(r, "playerstub-" + name);
        t.setDaemon(true);
        t.start();
    }

    private void acceptLoop() {
        while (open) {
            try {
                Socket s = tcp.accept();
                accepted++;
                connections.add(s);
                if (open) daemon(() -> serve(s), "client");
                else s.close(); // stop() ran meanwhile
            } catch (IOException e) {
                if (open) System.out.println("accept failed: " + e.getMessage());
            }
        }
    }

    private void serve(Socket s) {
        try (s; BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            OutputStream out = s.getOutputStream();
            for (String line; (line = in.readLine()) != null; ) {
                if (line.isBlank()) continue;
                String reply = handle(line);
                if (reply != null) {
                    byte[] bytes = (reply + "<EOF>").getBytes(StandardCharsets.UTF_8);
                    int first = splitMarker ? bytes.length - 2 : bytes.length;
                    out.write(bytes, 0, first);
                    out.flush();
                    if (first < bytes.length) {
                        try { Thread.sleep(100); } catch (InterruptedException e) { return; }
                        out.write(bytes, first, bytes.length - first);
                        out.flush();
                    }
                }
            }
        } catch (IOException ignored) {
            // the client went away
        } finally {
            connections.remove(s);
        }
    }

    /** Answers one request line; null when no reply is to be sent. */
    String handle(String line) {
        JSONObject req, reply;
        try {
            req = new JSONObject(line);
        } catch (Exception e) {
            received.add("(not JSON)");
            log("request (not JSON)");
            return envelope(2, "The request is not JSON.").toString();
        }
        int c = req.optInt("c", -1);
        String name = c >= 0 && c < COMMANDS.length ? COMMANDS[c] : "#" + c;
        received.add(name);
        log("request " + name);
        JSONObject j = req.optJSONObject("j") == null ? new JSONObject() : req.optJSONObject("j");
        JSONArray a = req.optJSONArray("a") == null ? new JSONArray() : req.optJSONArray("a");
        synchronized (player) {
            player.tick();
            reply = envelope(0, null);
            int status = 0;
            try {
                execute(c, a, j, req, reply);
            } catch (Player.Fail f) {
                status = f.status;
                put(reply, "e", f.getMessage());
                if (status == 7) put(reply, "read", permitted(34) ? 1 : 0);
            } catch (Exception e) {
                status = 1;
                put(reply, "e", "Bad request: " + e);
            }
            put(reply, "s", status);
            if ((req.optBoolean("ns") || c == 34) && status <= 1) {
                player.tick();
                try { reply.put("ns", player.status()); } catch (Exception ignored) { }
            }
        }
        if (req.optBoolean("nr")) return null;
        String[] command = serverCommands.poll();
        if (command != null) {
            put(reply, "c", SERVER_COMMANDS.indexOf(command[0]));
            put(reply, "scid", command[1]);
        }
        return reply.toString();
    }

    private void execute(int c, JSONArray a, JSONObject j, JSONObject req, JSONObject reply) throws Exception {
        if (!OPEN.contains(c) && !permitted(c)) throw new Player.Fail(7, "You are not permitted to do that.");
        if (ACTIONS.contains(c)) {
            action(COMMANDS[c]);
            if (c == 31 || c == 32) setPlayerRunning(c == 31);
            return;
        }
        switch (c) {
            case 15 -> { }
            case 51 -> reply.put("d", new JSONObject().put("Version", player.info.getString("version"))
                    .put("ComVersion", String.valueOf(player.info.optInt("communicationVersion", 12))).put("SimpleVersion", String.valueOf(player.info.getInt("simpleVersion")))
                    .put("UUID", player.info.getString("uuid")).put("Mac", player.info.getString("mac"))
                    .put("Security", player.info.getString("security")).put("Name", player.info.getString("name")));
            case 61 -> {
                JSONArray perms = new JSONArray();
                for (int i = 0; i < player.permissions.length(); i++) {
                    JSONObject p = player.permissions.getJSONObject(i);
                    perms.put(new JSONObject().put("Title", p.getString("Title")).put("Value", p.getBoolean("Value")));
                }
                reply.put("d", new JSONObject().put("perms", perms));
            }
            case 46 -> {
                String ip = a.getString(0);
                if (!ip.equals(address) && !ip.equals("127.0.0.1") && !ip.equals("localhost"))
                    throw new Player.Fail(1, "No MAC address known for " + ip + ".");
                reply.put("d", player.info.getString("mac"));
            }
            case 52 -> { answers.add(j.toString()); log("answer " + j); }
            case 58 -> { clients.put(req.optString("id"), j); log("client info " + req.optString("id") + " " + j); }
            default -> {
                if (!player.running) throw new Player.Fail(3, "The player is not running.");
                player.exec(c, a, j, reply);
            }
        }
    }

    /** A command is denied when a permission that lists it is off. */
    private boolean permitted(int c) {
        for (int i = 0; i < player.permissions.length(); i++) {
            JSONObject p = player.permissions.optJSONObject(i);
            JSONArray cs = p.optJSONArray("commands");
            for (int k = 0; cs != null && k < cs.length(); k++)
                if (cs.optInt(k) == c && !p.optBoolean("Value")) return false;
        }
        return true;
    }

    private JSONObject envelope(int status, String error) {
        JSONObject r = new JSONObject();
        put(r, "cv", player.info.optInt("communicationVersion", 12));
        put(r, "sv", player.info.optString("version"));
        put(r, "ssv", player.info.optInt("simpleVersion"));
        put(r, "s", status);
        if (error != null) put(r, "e", error);
        return r;
    }

    private static void put(JSONObject o, String key, Object value) {
        try { o.put(key, value); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private void action(String name) {
        actions.add(name);
        log("action " + name);
    }

    private static void log(String line) { System.out.println(line); }

    // ---- clock, UDP, wake-on-LAN ----

    private void tickLoop() {
        while (open) {
            synchronized (player) { player.tick(); }
            try { Thread.sleep(200); } catch (InterruptedException e) { return; }
        }
    }

    String connectionString() {
        JSONObject i = player.info;
        return port() + "?" + i.optString("name") + "?" + address + "?" + i.optString("mac") + "?" + i.optString("uuid")
                + "?" + i.optInt("simpleVersion") + "?" + i.optInt("communicationVersion", 12);
    }

    /** The six-character code a user types into the app to look this server up through the web service. */
    public String connectionCode() {
        return String.format("%06X", connectionString().hashCode() & 0xFFFFFF);
    }

    private void udpLoop() {
        byte[] buffer = new byte[2048];
        while (open) {
            DatagramPacket p = new DatagramPacket(buffer, buffer.length);
            try {
                udp.receive(p);
            } catch (IOException e) {
                continue;
            }
            String text = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).trim();
            String answer = null;
            if (text.startsWith("12?")) { received.add("GetConnectionString"); answer = connectionString(); }
            else if (text.startsWith("getmac?")) { received.add("getmac"); answer = player.info.optString("mac"); }
            log("udp " + text);
            if (answer == null || !p.getAddress().isLoopbackAddress()) continue;
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            try { udp.send(new DatagramPacket(bytes, bytes.length, p.getSocketAddress())); } catch (IOException ignored) { }
        }
    }

    private void wolLoop() {
        byte[] buffer = new byte[1024];
        while (open) {
            DatagramPacket p = new DatagramPacket(buffer, buffer.length);
            try {
                wol.receive(p);
            } catch (IOException e) {
                continue;
            }
            String mac = magicPacketMac(p.getData(), p.getLength());
            if (mac == null) { log("wake-on-LAN: not a magic packet"); continue; }
            wakes.add(mac);
            log("wake " + mac);
        }
    }

    /** 6 x 0xFF then the MAC 16 times; returns the MAC as "AA-BB-CC-DD-EE-FF", or null. */
    static String magicPacketMac(byte[] b, int length) {
        if (length < 102) return null;
        for (int i = 0; i < 6; i++) if (b[i] != (byte) 0xFF) return null;
        for (int i = 12; i < 102; i++) if (b[i] != b[6 + (i - 6) % 6]) return null;
        StringBuilder mac = new StringBuilder();
        for (int i = 6; i < 12; i++) mac.append(i > 6 ? "-" : "").append(String.format("%02X", b[i]));
        return mac.toString();
    }

    /** Args: &lt;port&gt; &lt;dataFile&gt; [--no-player] [--bind ADDR] [--wol-port N]; runs until killed. */
    public static void main(String[] args) throws Exception {
        String bind = "127.0.0.1";
        int wolPort = 9;
        boolean noPlayer = false;
        for (int i = 2; i < args.length; i++) {
            switch (args[i]) {
                case "--no-player" -> noPlayer = true;
                case "--bind" -> bind = args[++i];
                case "--wol-port" -> wolPort = Integer.parseInt(args[++i]);
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        PlayerServer server = start(bind, Integer.parseInt(args[0]), new File(args[1]), wolPort);
        if (noPlayer) server.setPlayerRunning(false);
        log("listening on " + bind + ":" + server.port());
        if (server.wolPort() >= 0) log("wake-on-LAN on " + bind + ":" + server.wolPort());
        new CountDownLatch(1).await();
    }
}
