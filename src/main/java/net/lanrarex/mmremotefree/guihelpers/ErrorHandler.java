/*
 * Tracks the app's error state as a set of flags fed by connection callbacks, and tells registered
 * listeners and external displays when any flag flips. Each IConnectionListener callback saves the
 * old values, recomputes its flags and calls onErrorStatusChanged only on a real change, and each
 * one does nothing once the controller is destroyed. Connection-level errors mask the server-level
 * ones in the public getters, so a lost link does not also report a stale version or MediaMonkey
 * error. getShortErrorString turns the masked flags into one message line per error.
 */
package net.lanrarex.mmremotefree.guihelpers;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.util.HashMap;

import net.lanrarex.mmremotefree.Log;
import net.lanrarex.mmremotefree.R;
import net.lanrarex.mmremotefree.Settings;
import net.lanrarex.mmremotefree.communication.AServer;
import net.lanrarex.mmremotefree.communication.Commands;
import net.lanrarex.mmremotefree.communication.NetworkRequest;
import net.lanrarex.mmremotefree.communication.NetworkResponse;
import net.lanrarex.mmremotefree.listeners.IConnectionListener;
import net.lanrarex.mmremotefree.listeners.IErrorStatusListener;
import net.lanrarex.mmremotefree.mediamonkey.MmRemoteController;

public class ErrorHandler implements IConnectionListener {
    private boolean ErrorOldServer = false;
    private boolean ErrorNewServer = false;
    private boolean ErrorMM5Server = false;
    private boolean ErrorConnection = false;
    private boolean ErrorMediaMonkey = false;
    private boolean ErrorWifiDisabled = false;
    private boolean ErrorWifiDisconnected = false;
    private boolean ErrorInvalidElevation = false;
    private boolean ErrorNoPermissions = false;

    /**
     * Keyed by name, so adding under an existing name replaces the earlier listener; adds, removes
     * and notification all lock on this map.
     */
    private HashMap<String, IErrorStatusListener> _listeners = new HashMap<String, IErrorStatusListener>();

    /**
     * Returns false during any connection error, since the flag may date from before the link was
     * lost; the other server-level getters do the same.
     */
    public boolean hasErrorOldServer() {
        if(hasConnectionError()) return false;
        return ErrorOldServer;
    }

    public boolean hasErrorWifiDisabled() {
        return ErrorWifiDisabled;
    }

    public boolean hasErrorNewServer() {
        if(hasConnectionError()) return false;
        return ErrorNewServer;
    }

    public boolean hasErrorMM5Server() {
        if(hasConnectionError()) return false;
        return ErrorMM5Server;
    }

    public boolean hasErrorWifiDisconnected() {
        return ErrorWifiDisconnected;
    }

    public boolean hasErrorConnection() {
        return ErrorConnection;
    }

    public boolean hasErrorMediaMonkey() {
        if(hasConnectionError()) return false;
        return ErrorMediaMonkey;
    }

    public void addErrorStatusListener(String name, IErrorStatusListener listener) {
        synchronized(_listeners) {
            _listeners.put(name, listener);
        }

        // A new listener is told the current state at once, except one named "service"; a null
        // listener is stored but never called.
        if(listener != null && !name.equals("service"))
            listener.onErrorStatusChanged();
    }

    public void removeErrorStatusListener(String name) {
        synchronized(_listeners) {
            _listeners.remove(name);
        }
    }

    @Override
    public void onConnectionEstablished(String url) {
        if(url != null && url.length() > 0)
            Log.track("last_connected_to", url);
    }

    @Override
    public void onStatusChanged(boolean connected) {
        if(MmRemoteController.isDestroyed()) return;

        boolean oldError = ErrorConnection;
        boolean oldErrorWifi = ErrorWifiDisabled;
        boolean oldErrorWifiDisconnected = ErrorWifiDisconnected;

        // Starts from the plain connection result, then narrows it: if Wi-Fi is off the error
        // becomes Wi-Fi disabled, and if Wi-Fi is on but not connected it becomes Wi-Fi
        // disconnected, leaving ErrorConnection set only when Wi-Fi itself is connected.
        ErrorConnection = !connected;

        ErrorWifiDisabled = false;
        ErrorWifiDisconnected = false;
        Context c = MmRemoteController.get().getContext();
        // Without a context the Wi-Fi checks and the notification are skipped, although the flags
        // above are already updated.
        if(c == null) return;

        if(ErrorConnection) {
            WifiManager wifiManager = (WifiManager) c.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (!wifiManager.isWifiEnabled()) {
                ErrorConnection = false;
                ErrorWifiDisabled = true;
            } else {
                ConnectivityManager connManager = (ConnectivityManager) c.getSystemService(Activity.CONNECTIVITY_SERVICE);
                NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                if(mWifi.getState() != NetworkInfo.State.CONNECTED) {
                    ErrorConnection = false;
                    ErrorWifiDisconnected = true;
                }
            }
        }

        // Only a change in one of the three connection flags notifies, so repeated identical
        // status reports cause no redraw.
        if(oldError != ErrorConnection || oldErrorWifi != ErrorWifiDisabled || oldErrorWifiDisconnected != ErrorWifiDisconnected)
            this.onErrorStatusChanged();
    }

    @Override
    public void onMediaMonkeyChanged(boolean initialized) {
        if(MmRemoteController.isDestroyed()) return;

        boolean oldError = ErrorMediaMonkey;
        ErrorMediaMonkey = !initialized;

        if(oldError != ErrorMediaMonkey)
            this.onErrorStatusChanged();
    }

    @Override
    public void onVersionChecked(int version) {
        if(MmRemoteController.isDestroyed()) return;

        boolean oldNew = ErrorNewServer;
        boolean oldOld = ErrorOldServer;
        boolean oldMM5 = ErrorMM5Server;

        // A version equal to Settings.CommunicationVersion clears both mismatch flags, and any
        // version of 100 or more sets the MM5 flag, which then clears the new-server flag so the
        // two are not shown together.
        ErrorNewServer = version > Settings.CommunicationVersion;
        ErrorOldServer = version < Settings.CommunicationVersion;
        ErrorMM5Server = version >= 100;

        if(ErrorMM5Server) ErrorNewServer = false;

        if(oldNew != ErrorNewServer || oldOld != ErrorOldServer || oldMM5 != ErrorMM5Server)
            this.onErrorStatusChanged();
    }

    @Override
    public void onPasswordStatusChanged(NetworkRequest request, NetworkResponse response, boolean hasPassword) {
        if(MmRemoteController.isDestroyed()) return;

        boolean last = ErrorNoPermissions;

        AServer s = MmRemoteController.get().getCurrentServer();
        // Reset first so the flag is cleared whenever there is no current server or no password.
        ErrorNoPermissions = false;
        if(s != null && hasPassword) {
            // A missing "read" field yields -1, which does not count as denied; a read of 0, a
            // zero permission count or the server's own flag each mark no permissions, and that
            // clears the invalid-elevation error.
            ErrorNoPermissions = response.getJsonInt("read", -1) == 0 || MmRemoteController.status().getPermissionCount() == 0 || s.hasNoPermissions();
            if(ErrorNoPermissions) ErrorInvalidElevation = false;
        }

        if(last != ErrorNoPermissions) onErrorStatusChanged();

        // The warning depends only on hasPassword and the command, not on the flag computed above;
        // GetStatus requests never show it.
        if(hasPassword && request.Command != Commands.GetStatus) MmRemoteController.get().showLongMessage("You are not permitted to perform this action. Check your access permissions in the server application.");
    }

    /**
     * Listeners run while the map lock is held, so adds and removes from other threads wait until
     * every listener returns; external displays are refreshed afterwards, and only when a context
     * exists.
     */
    public void onErrorStatusChanged() {
        synchronized(_listeners) {
            for (IErrorStatusListener l : _listeners.values())
                if(l != null) l.onErrorStatusChanged();
        }

        Context c = MmRemoteController.get().getContext();
        if(c != null) MmRemoteController.get().updateExternalDisplays(c);
    }

    /**
     * Reads the raw flags, so unlike the masked getters it counts server-level errors even during
     * a connection error.
     */
    public boolean hasError() {
        return ErrorConnection || ErrorMediaMonkey || ErrorOldServer || ErrorMM5Server || ErrorNewServer || ErrorWifiDisabled || ErrorWifiDisconnected || ErrorInvalidElevation || ErrorNoPermissions;
    }

    /**
     * Adds text only when condition holds, putting prefix before it unless s is still empty:
     * append("", "\n", true, "A") gives "A", and append("A", "\n", true, "B") then gives "A\nB".
     */
    private String append(String s, String prefix, boolean condition, String text) {
        if(condition) s += ((s.equals("") ? "" : prefix) + text);
        return s;
    }

    /**
     * Lines follow the order of the calls below, each starting with the error prefix, and the
     * click-for-info line is always last, so with no errors the result is only that line.
     */
    public CharSequence getShortErrorString(Activity context) {
        String name = context.getString(R.string.errorPrefix) + " ";

        String s = "";
        s = append(s, "\n", this.hasErrorWifiDisabled(), name + context.getString(R.string.errorWifiDisabled));
        s = append(s, "\n", this.hasErrorWifiDisconnected(), name + context.getString(R.string.errorWifiDisconnected));
        s = append(s, "\n", hasErrorConnection(), name + context.getString(R.string.errorConnection));
        s = append(s, "\n", hasErrorMediaMonkey(), name + context.getString(R.string.errorMediaMonkey));
        s = append(s, "\n", hasErrorOldServer(), name + context.getString(R.string.errorOldServer));
        s = append(s, "\n", hasErrorNewServer(), name + context.getString(R.string.errorNewServer));
        s = append(s, "\n", hasErrorMM5Server(), name + context.getString(R.string.errorMM5Server));
        s = append(s, "\n", ErrorInvalidElevation, name + context.getString(R.string.errorInvalidElevation));
        s = append(s, "\n", ErrorNoPermissions, name + context.getString(R.string.errorNoPermissions));
        s = append(s, "\n", true, context.getString(R.string.clickForInfo));

        return s;
    }

    /**
     * Any of these three masks the server-level getters above.
     */
    public boolean hasConnectionError() {
        return this.ErrorWifiDisabled || this.ErrorWifiDisconnected || this.ErrorConnection;
    }

    public boolean hasErrorNoPermissions() {
        return ErrorNoPermissions;
    }
}
