package net.lanrarex.mmremotefree;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.lanrarex.mmremotefree.activities.MediaMonkeyRemoteActivity;
import net.lanrarex.mmremotefree.activities.ServersActivity;
import net.lanrarex.mmremotefree.communication.AServer;
import net.lanrarex.mmremotefree.communication.AutoDetect;
import net.lanrarex.mmremotefree.communication.NetworkRequest;
import net.lanrarex.mmremotefree.communication.NetworkResponse;
import net.lanrarex.mmremotefree.communication.Tcp.TcpSocket;
import net.lanrarex.mmremotefree.communication.Tcp.TcpSocketConnection;
import net.lanrarex.mmremotefree.communication.Udp.UdpServer;
import net.lanrarex.mmremotefree.fragments.ComputerMenuFragment;
import net.lanrarex.mmremotefree.fragments.LibraryFragment;
import net.lanrarex.mmremotefree.fragments.MediaPlayerFragment;
import net.lanrarex.mmremotefree.fragments.PlaylistFragment;
import net.lanrarex.mmremotefree.fragments.SearchFragment;
import net.lanrarex.mmremotefree.mediamonkey.DataClient;
import net.lanrarex.mmremotefree.mediamonkey.MmRemoteController;
import net.lanrarex.mmremotefree.models.ArtHelper;
import net.lanrarex.mmremotefree.models.BillingController;
import net.lanrarex.mmremotefree.models.Library;
import net.lanrarex.mmremotefree.models.LibraryDetailsLoader;
import net.lanrarex.mmremotefree.models.LibraryNode;
import net.lanrarex.mmremotefree.models.ListDetailsLoader;
import net.lanrarex.mmremotefree.picasso.PicassoExtender;
import net.lanrarex.mmremotefree.widget.LargeWidget;
import net.lanrarex.mmremotefree.widget.PermanentNotification;
import net.lanrarex.mmremotefree.widget.SuperTinyWidget;
import net.lanrarex.mmremotefree.widget.TinyWidget;
import net.lanrarex.mmremotefree.widget.WidgetBase;

/**
 * The app's log. Each line goes to android.util.Log and to an in-memory buffer of the most recent
 * lines, which is sent to the server (GetLog), attached to crash reports or exported to a file.
 */
public class Log {
    private static final int MaxChars = 200000;
    private static final StringBuilder _log = new StringBuilder();
    private static final SimpleDateFormat _time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    public static void d(String label, String message) {
        android.util.Log.d(label, message);
        add("D", label, message);
    }

    public static void e(String label, String message, Throwable ex) {
        android.util.Log.e(label, message, ex);
        add("E", label, message + "\n" + android.util.Log.getStackTraceString(ex));
    }

    /** Records a named value, such as the last activity or fragment that changed state. */
    public static void track(String key, String value) {
        d("Track", key + " = " + value);
    }

    /** Records something the user did. */
    public static void trackAction(String action) {
        d("Action", action);
    }

    private static synchronized void add(String level, String label, String message) {
        _log.append(_time.format(new Date())).append(' ').append(level).append('/').append(label)
                .append(": ").append(message).append('\n');
        if (_log.length() > MaxChars) _log.delete(0, _log.length() - MaxChars);
    }

    public static synchronized String getLog() {
        return _log.toString();
    }

    /** The last maxChars characters of the log. */
    public static synchronized String getLog(int maxChars) {
        return _log.substring(Math.max(0, _log.length() - maxChars));
    }

    /**
     * Writes the log to log.txt in the app's external files folder (the internal one when there is
     * no external storage) and returns the file's path.
     */
    public static String flushLog(Context context) throws IOException {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) dir = context.getFilesDir();
        File file = new File(dir, "log.txt");
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(getLog().getBytes(StandardCharsets.UTF_8));
        }
        return file.getAbsolutePath();
    }

    /**
     * Sets the classes' talkToMe flags from the talkers setting: "a" or "A" turns them all on, and
     * a string of '0' and '1' sets them one by one in the order below (a missing position is off).
     * Anything else is no log config and leaves the flags as they are.
     */
    public static void setTalkersFromSettings() {
        if (MmRemoteController.isDestroyed() || MmRemoteController.settings() == null) return;
        String t = MmRemoteController.settings().getTalkers();
        if (t == null || t.isEmpty()) return;
        boolean all = t.equalsIgnoreCase("a");
        if (!all && !t.matches("[01]+")) return;
        boolean[] f = new boolean[30];
        for (int i = 0; i < f.length; i++) f[i] = all || (i < t.length() && t.charAt(i) == '1');

        Settings.talkToMe = f[0];
        Deserialize.talkToMe = f[1];
        NetworkRequest.talkToMe = f[2];
        NetworkResponse.talkToMe = f[3];
        AServer.talkToMe = f[4];
        AutoDetect.talkToMe = f[5];
        TcpSocket.talkToMe = f[6];
        TcpSocketConnection.talkToMe = f[7];
        UdpServer.talkToMe = f[8];
        MmRemoteController.talkToMe = f[9];
        DataClient.talkToMe = f[10];
        Library.talkToMe = f[11];
        LibraryNode.talkToMe = f[12];
        LibraryDetailsLoader.talkToMe = f[13];
        ListDetailsLoader.talkToMe = f[14];
        ArtHelper.talkToMe = f[15];
        BillingController.talkToMe = f[16];
        MediaMonkeyRemoteActivity.talkToMe = f[17];
        ServersActivity.talkToMe = f[18];
        MediaPlayerFragment.talkToMe = f[19];
        PlaylistFragment.talkToMe = f[20];
        LibraryFragment.talkToMe = f[21];
        SearchFragment.talkToMe = f[22];
        ComputerMenuFragment.talkToMe = f[23];
        WidgetBase.talkToMe = f[24];
        LargeWidget.talkToMe = f[25];
        TinyWidget.talkToMe = f[26];
        SuperTinyWidget.talkToMe = f[27];
        PermanentNotification.talkToMe = f[28];
        PicassoExtender.talkToMe = f[29];
    }
}
