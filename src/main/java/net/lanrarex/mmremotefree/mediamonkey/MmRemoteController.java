/*
 * Keeps one process-wide controller that owns the app's non-GUI state: the list of known servers
 * and the selected one, playback status, library, playlist handler, settings, notification,
 * lock-screen controls and error handler. Static helpers reach that instance to fetch the selected
 * server and send requests, either silently or after a check by Controller.checkCom. Changes to
 * the server selection run under a lock on the server list. Switching servers disconnects the old
 * one, connects the new one, invalidates cached playlist and library data and saves the list.
 * create must run before the static accessors, since several of them dereference get() without a
 * null check. Autodetection pings the selected server on a background task and falls back to
 * picking or discovering another.
 */
package net.lanrarex.mmremotefree.mediamonkey;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.RejectedExecutionException;

import net.lanrarex.mmremotefree.Log;
import net.lanrarex.mmremotefree.Settings;
import net.lanrarex.mmremotefree.communication.AServer;
import net.lanrarex.mmremotefree.communication.AutoDetect;
import net.lanrarex.mmremotefree.communication.Commands;
import net.lanrarex.mmremotefree.communication.NetworkRequest;
import net.lanrarex.mmremotefree.communication.ServerCommand;
import net.lanrarex.mmremotefree.guihelpers.ErrorHandler;
import net.lanrarex.mmremotefree.interfaces.IAutodetectListener;
import net.lanrarex.mmremotefree.interfaces.IMessageBroadcaster;
import net.lanrarex.mmremotefree.listeners.IBillingListener;
import net.lanrarex.mmremotefree.listeners.INetworkCommandListener;
import net.lanrarex.mmremotefree.lockscreen.LockScreenControls;
import net.lanrarex.mmremotefree.models.ArtHelper;
import net.lanrarex.mmremotefree.models.BillingController;
import net.lanrarex.mmremotefree.models.Library;
import net.lanrarex.mmremotefree.models.LibraryNode;
import net.lanrarex.mmremotefree.models.Status;
import net.lanrarex.mmremotefree.models.StatusChangeReport;
import net.lanrarex.mmremotefree.widget.PermanentNotification;
import net.lanrarex.mmremotefree.widget.WidgetBase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controls all the non-GUI aspects of the application.
 */
public class MmRemoteController {

    private static final String Label = "MMRController";
    /**
     * When true, get and setCurrentServer write extra debug log lines.
     */
    public static boolean talkToMe = false;
    /**
     * The single instance, assigned inside the constructor and replaced by create once destroyed.
     */
    private static MmRemoteController ourInstance;

    /**
     * Reports false when no controller exists yet.
     */
    public static boolean hasShownServerUpdateToast(){
        return ourInstance != null && ourInstance.hasShownServerUpdateToast;
    }

    /**
     * Returns null before create has run; the log line only appears when talkToMe is set.
     */
    public static MmRemoteController get(){
        if(ourInstance == null && talkToMe)
            Log.d(Label, "MmRemoteController has not been created yet.");
        return ourInstance;
    }

    /**
     * Throws NullPointerException if create has not run, because get() is dereferenced directly.
     */
    public static AServer com(){
        return get().getCurrentServer();
    }

    public static SafePlaylistHandler safePlaylist(){
        return get().getSafePlaylistHandler();
    }

    public static Settings settings(){
        return get().getSettings();
    }

    public static Library library(){
        return get().getLibrary();
    }

    /**
     * Null-tolerant variant of status() for callers that may run before create.
     */
    public static Status getStatusSafely(){
        final MmRemoteController c = get();
        if(c == null) return null;
        return c.getStatus();
    }

    public static AServer getComOrThrow() throws Exception {
        final AServer com = com();
        if(com == null) throw new Exception("Not connected to server.");
        return com;
    }

    /**
     * Returns the server only when Controller.checkCom accepts it, otherwise null.
     */
    public static AServer getComOrShowMessage(){
        final AServer com = com();
        return Controller.checkCom(com) ? com : null;
    }

    /**
     * The boolean tells the caller whether the request was handed to a server; false means no
     * server is selected and nothing is shown to the user.
     */
    public static boolean sendRequestAsyncOrStaySilent(NetworkRequest request){
        final AServer com = com();
        if(com == null) return false;
        com.sendRequestAsync(request);
        return true;
    }

    public static boolean sendRequestAsyncOrStaySilent(Commands command, INetworkCommandListener listener){
        final AServer com = com();
        if(com == null) return false;
        com.sendRequestAsync(NetworkRequest.Create(command), listener);
        return true;
    }

    public static boolean sendRequestAsyncOrStaySilent(NetworkRequest request, INetworkCommandListener listener){
        final AServer com = com();
        if(com == null) return false;
        com.sendRequestAsync(request, listener);
        return true;
    }

    /**
     * Same contract as the silent variants, but the server comes from getComOrShowMessage and must
     * pass Controller.checkCom.
     */
    public static boolean sendRequestAsyncOrShowMessage(NetworkRequest request){
        AServer com = getComOrShowMessage();
        if(com == null) return false;
        com.sendRequestAsync(request);
        return true;
    }

    public static boolean sendRequestAsyncOrShowMessage(NetworkRequest request, INetworkCommandListener listener){
        AServer com = getComOrShowMessage();
        if(com == null) return false;
        com.sendRequestAsync(request, listener);
        return true;
    }

    public static boolean sendRequestAsyncOrShowMessage(Commands command, INetworkCommandListener listener){
        AServer com = getComOrShowMessage();
        if(com == null) return false;
        com.sendRequestAsync(NetworkRequest.Create(command), listener);
        return true;
    }

    /**
     * Wall-clock milliseconds, stamped at construction and by invalidateLastActionTime.
     */
    private long lastActionTime = 0;
    /**
     * Also serves as the lock object for selection, add and remove, so a list swap and a server
     * switch cannot interleave.
     */
    final ArrayList<AServer> _servers = new ArrayList<AServer>();
    /**
     * Selected server, or null when none is chosen or after onDestroy.
     */
    AServer _server;
    DataClient _dataClient;
    Status _status;
    Library _library;
    SafePlaylistHandler _safePlaylistHandler;
    Settings _settings;
    /**
     * Weak, so the controller does not keep the application context alive; getContext can
     * therefore return null.
     */
    WeakReference<Context> _context;
    /**
     * Set by onDestroy; create builds a fresh controller when it finds this set.
     */
    private boolean _isDestroyed;
    PermanentNotification _notification;
    ArtHelper _artHelper;
    ErrorHandler _errorHandler;
    LockScreenControls _lockScreenControls;
    Controller _controller;
    private boolean hasShownServerUpdateToast = false;

    public long getLastActionTime(){
        return lastActionTime;
    }

    /**
     * Stamps the current time rather than clearing the value.
     */
    public void invalidateLastActionTime(){
        this.lastActionTime = System.currentTimeMillis();
    }

    public DataClient getDataClient(){
        return _dataClient;
    }

    public Status getStatus() {
        return _status;
    }
    /**
     * Throws if no instance exists; after onDestroy it returns null because _status is cleared.
     */
    public static Status status() {
        return get()._status;
    }

    /**
     * A first call, or a call after onDestroy, builds a new controller. Otherwise only the context
     * is refreshed, so repeated calls from several activities share one instance.
     */
    public static void create(Context context){
        if(ourInstance == null || ourInstance._isDestroyed)
            ourInstance = new MmRemoteController(context);
        else
            ourInstance.setContext(context);
    }

    private MmRemoteController(Context context){
        // Published before the fields are built, so code reached from this constructor that calls
        // get() sees this instance rather than null or a destroyed one.
        ourInstance = this;
        Log.d(Label, "Created controller.");
        _context = new WeakReference<>(context.getApplicationContext());
        _isDestroyed = false;
        _dataClient = new DataClient();
        _settings = new Settings();
        _lockScreenControls = new LockScreenControls();
        _errorHandler = new ErrorHandler();
        _notification = new PermanentNotification();
        _servers.clear();
        _status = new Status();
        _library = new Library();
        // The playlist handler is given the same Status object, so both work on shared playback
        // state.
        _safePlaylistHandler = new SafePlaylistHandler(_status);
        _artHelper = new ArtHelper();
        _controller = new Controller();
        // Registers Settings so preference edits reach it.
        PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(_settings);
        // Order matters: the context and every helper are set before loadServers, because
        // selecting a server touches _status, _safePlaylistHandler, _library and saves through the
        // context.
        onContextChanged();
        loadServers();
        invalidateLastActionTime();
    }

    /**
     * Compares against the stored application context, so passing an Activity never matches and
     * onContextChanged runs again.
     */
    public void setContext(Context context){
        if(_context != null && context == _context.get()) return;
        _context = new WeakReference<>(context.getApplicationContext());
        onContextChanged();
    }

    /**
     * Restarts the data client with the current application context and rechecks the lock-screen
     * controls.
     */
    private void onContextChanged() {
        Context context = getContext();
        _dataClient.start(context.getApplicationContext());
        _lockScreenControls.check();
    }

    /**
     * Returns the live list itself, which is also the lock object, not a copy.
     */
    public ArrayList<AServer> getServers(){
        return _servers;
    }

    public AServer getCurrentServer(){
        return _server;
    }

    /**
     * Pings servers in list order and selects the first that answers, returning true. If none
     * answers, the first server is still selected and false is returned. An empty list leaves the
     * selection unchanged and returns false. Pings run while holding the list lock.
     */
    public boolean pickAvailableServer(){
        synchronized (_servers){
            for(AServer s : _servers){
                if(s.ping()){
                    setCurrentServer(s);
                    return true;
                }
            }
            if(_servers.size() > 0) setCurrentServer(_servers.get(0));
            return false;
        }
    }

    /**
     * The old server loses its listener before disconnecting, so its teardown is not reported to
     * the error handler.
     */
    public void setCurrentServer(AServer current){
        synchronized (_servers){
            if(_server != null){
                _server.setConnectionListener(null);
                _server.disconnect();
            }

            if(talkToMe)
                Log.d(Label, "Setting to current server: " + ((current == null) ? "null" : current.summary()));
            _server = current;
            // Updates the isSelected flags for servers already in the list; a server not yet
            // listed is added only below.
            resetConnectionStatuses();

            if(_server != null){
                _server.setConnectionListener(_errorHandler);
                _server.connect();
            }

            // Cached playlist and library data belong to the previous server, so they are
            // invalidated or reloaded.
            if(_status != null) _status.invalidatePlaylist();
            if(_safePlaylistHandler != null) _safePlaylistHandler.invalidate();
            if(_library != null) _library.reload();
            // An unknown server is added so it is saved; saveServers resets the flags again, so
            // its isSelected is written correctly.
            if(current != null && !_servers.contains(current)) _servers.add(current);
            // Clearing the selection is not saved.
            if(current == null) return;

            try { saveServers(); } catch (IOException e) { FirebaseCrashlytics.getInstance().recordException(e); }
        }
    }

    /**
     * Duplicates are detected with contains (equals), and only a real addition returns true. If
     * nothing is selected, the server becomes current even when it was a duplicate.
     */
    public boolean addServer(AServer server) {
        synchronized (_servers){
            boolean result = false;
            if(!_servers.contains(server)) {
                _servers.add(server);
                result = true;
            }

            if(getCurrentServer() == null) setCurrentServer(server);

            return result;
        }
    }

    /**
     * Leaves _server untouched, so removing the selected server keeps it selected though it is no
     * longer in the list.
     */
    public void removeServer(AServer server) {
        synchronized (_servers){
            _servers.remove(server);
        }
    }

    /**
     * Does nothing if the context has been collected. The flags are refreshed first so the stored
     * list records the current selection.
     */
    public void saveServers() throws IOException {
        Context context = _context.get();
        if (context == null) return;
        resetConnectionStatuses();
        AServer.save(context, _servers);
    }

    private void resetConnectionStatuses() {
        for(AServer s : _servers) s.isSelected = s == _server;
    }

    /**
     * Replaces the list with the stored one and selects the flagged server. With A and B both
     * flagged, selecting A resets B's flag, so the loop skips B and the first flagged entry wins.
     */
    private void loadServers(){
        Context context = _context.get();
        if (context == null) return;
        try {
            _servers.clear();
            _servers.addAll(AServer.load(context));
            for(AServer s : _servers) if(s.isSelected) setCurrentServer(s);
        }
        catch (IOException e) { FirebaseCrashlytics.getInstance().recordException(e); }
        // If nothing was flagged or loading failed, falls back to pinging; those pings run on the
        // thread that called create.
        if(_server == null) pickAvailableServer();
    }

    /**
     * Only the first call has any effect. Status is invalidated and external displays are
     * refreshed before references are dropped, since updateExternalDisplays reads _notification,
     * _lockScreenControls and _status. Afterwards getWidgetState returns Error.
     */
    public void onDestroy(Context context){
        if(_isDestroyed) return;
        _isDestroyed = true;
        Log.d(Label, "Killing controller ...");
        get().getDataClient().stop();
        status().invalidate();
        get().updateExternalDisplays(context);
        _errorHandler = null;
        _status = null;
        _server = null;
        _servers.clear();
        _settings = null;
        _lockScreenControls = null;
        _dataClient = null;
        _context.clear();
    }

    /**
     * Uses the activity itself as the billing listener when it implements IBillingListener,
     * otherwise none.
     */
    public BillingController createBilling(Activity context){
        if(context instanceof IBillingListener)
            return createBilling(context, (IBillingListener)context);
        else return createBilling(context, null);
    }

    public BillingController createBilling(Activity context, IBillingListener listener) {
        return new BillingController(context, listener);
    }

    public Settings getSettings() { return _settings; }

    public Library getLibrary() { return _library; }

    public AutoDetect autoDetectServers(IAutodetectListener listener){
        return autoDetectServers(false, listener, -1);
    }

    public AutoDetect autoDetectServers(boolean autoAdd){
        return autoDetectServers(autoAdd, server -> {}, -1);
    }

    /**
     * When autoAdd is set, each found server goes through addServer before the listener hears of
     * it, so the first find can also become the current server.
     */
    public AutoDetect autoDetectServers(boolean autoAdd, IAutodetectListener listener, int timeout){
        return new AutoDetect(timeout, server -> {
            if(autoAdd)
                MmRemoteController.this.addServer(server);
            listener.serverFound(server);
        }).search();
    }

    /**
     * Compares with equals against the singleton's list, not necessarily this instance's.
     */
    public boolean hasServer(AServer server) {
        for(AServer s : get().getServers())
            if(s.equals(server)) return true;
        return false;
    }

    public static ErrorHandler errorHandler() {
        return get().getErrorHandler();
    }

    public SafePlaylistHandler getSafePlaylistHandler() {
        return _safePlaylistHandler;
    }

    public ErrorHandler getErrorHandler() {
        return _errorHandler;
    }

    private IMessageBroadcaster _messageBroadcaster;

    public void setMessageBroadcaster(IMessageBroadcaster broadcaster){
        _messageBroadcaster = broadcaster;
    }

    public void showLongMessage(String text){
        if(_messageBroadcaster != null) _messageBroadcaster.showLongMessage(text);
    }

    public void showShortMessage(String text){
        if(_messageBroadcaster != null) _messageBroadcaster.showShortMessage(text);
    }

    public static boolean isConnectedToServer() {
        return ourInstance != null && ourInstance._server != null;
    }

    public static int getAndroidVersion() {
        return Build.VERSION.SDK_INT;
    }

    public LockScreenControls getLockScreenControls(){
        return _lockScreenControls;
    }

    /**
     * Missing instance or nulled helpers (after onDestroy) give Error. An error, an unloaded
     * status or nothing playing also give Error. Missing bonus features then override everything:
     * an error with no bonus features yields NoExtra. NotLoaded is never returned here.
     */
    public static RemoteState getWidgetState() {
        if(ourInstance == null || ourInstance._errorHandler == null || ourInstance._settings == null) return RemoteState.Error;

        RemoteState result = RemoteState.Regular;
        if(ourInstance._errorHandler.hasError() || !ourInstance.getStatus().isLoaded() || ourInstance.getStatus().currentlyPlaying() == null)
            result = RemoteState.Error;
        // Missing bonus features takes precedence over any error state.
        if(!ourInstance._settings.hasBonusFeatures())
            result = RemoteState.NoExtra;

        return result;
    }

    public PermanentNotification getNotification() {
        return _notification;
    }

    public ArtHelper getArtHelper() {
        return _artHelper;
    }

    public void updateExternalDisplays(Context context){
        updateExternalDisplays(context, null);
    }

    public void updateExternalDisplays(StatusChangeReport report){
        updateExternalDisplays(getContext(), report);
    }

    /**
     * Sends an explicit update broadcast to each widget class, then refreshes the notification and
     * lock screen. The null checks matter because onDestroy clears some of these fields before
     * calling this method.
     */
    public void updateExternalDisplays(Context context, StatusChangeReport report) {
        // Update all the widgets.
        for(Class c : WidgetBase.WidgetClasses) {
            Intent intent = new Intent(context.getApplicationContext(), c);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            context.sendBroadcast(intent);
        }

        // Update the notification.
        if(_notification != null)
            _notification.updateNotification(context);

        // Update lock screen controls.
        if(_lockScreenControls != null)
            _lockScreenControls.refreshLockScreenControls();

        // Try to load details for the currently playing track.
        if(_status != null) {
            LibraryNode cp = _status.currentlyPlaying();
            // Track details are fetched lazily, only for the playing entry and only until
            // DetailsLoaded is set, looked up by its playlist index.
            if (cp != null && !cp.DetailsLoaded && _safePlaylistHandler != null) {
                _safePlaylistHandler.loader().loadDetailsFor(_status.getCurrentlyPlayingIndex());
            }
        }
    }

    public Controller getController() {
        return _controller;
    }

    public static Controller controller() {
        return get()._controller;
    }

    public Context getContext() {
        if(_context == null) return null;
        return _context.get();
    }

    /**
     * With no server selected, discovery starts at once. Otherwise the server is pinged on a
     * background task and reconnected once before a second ping. Only a double failure starts
     * discovery, from onPostExecute on the UI thread. A RejectedExecutionException from the
     * AsyncTask executor is logged and the check is skipped.
     */
    public void autodetectIfNecessary(Activity context) {
        Log.d(Label, "Checking connection to see if autodetect is necessary");
        AServer server = MmRemoteController.com();

        if(server == null) {
            Log.d(Label, "No server, initiating autodetect");
            autodetectNecessaryStep1(context);
            return;
        }

        try {
            new AsyncTask<String, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(String... strings) {
                    Log.d(Label, "Pinging selected server");
                    if(server.ping()){
                        Log.d(Label, "Successful response, server is ok.");
                        return true;
                    }else{
                        Log.d(Label, "Reconnecting, then pinging selected server");
                        server.reconnect();
                        if(server.ping()){
                            Log.d(Label, "Successful response, server is ok.");
                            return true;
                        }
                    }
                    return false;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);

                    if(result) return;

                    Log.d(Label, "Unsuccessful response, initiating autodetect");
                    autodetectNecessaryStep1(context);
                }
            }.execute();
        } catch (RejectedExecutionException e) {
            Log.e(Label, "Failed to check if autodetect was necessary", e);
        }
    }

    /**
     * If pickAvailableServer finds a responding server it has already selected it, so null is
     * returned. Otherwise discovery runs with autoAdd, and the first found server is returned for
     * selection on the UI thread. With a non-empty list, the first server has already been
     * selected before discovery.
     */
    private void autodetectNecessaryStep1(Activity context){
        try {
            new AsyncTask<String, Void, AServer>() {
                @Override
                protected AServer doInBackground(String... strings) {
                    if (MmRemoteController.get().pickAvailableServer()) return null;

                    try {
                        AutoDetect autoDetect = MmRemoteController.this.autoDetectServers(true);
                        if(autoDetect.getServers().size() < 1) return null;
                        return autoDetect.getServers().get(0);
                    } catch (Exception e) {
                        Log.e(Label, "Failed to auto detect (step 1)", e);
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(AServer result) {
                    super.onPostExecute(result);

                    // Selection happens in onPostExecute, on the UI thread.
                    if(result != null) setCurrentServer(result);
                }
            }.execute();
        } catch (RejectedExecutionException e) {
            Log.e(Label, "Failed to check if autodetect was necessary", e);
        }
    }

    /**
     * The reply always carries the command ordinal and scid so the server can match it to its
     * request. ClientInfo adds the client fields and GetLog adds the log, while other commands get
     * only those two keys. A JSON failure is logged and nothing is sent.
     */
    public void handleServerCommand(ServerCommand command, String scid) {
        // Reads _server once so the whole method uses one server even if the selection changes
        // meanwhile.
        final AServer com = _server;
        if(com == null) return;

        try{
            JSONObject jsonArgs = new JSONObject();
            jsonArgs.put("ServerCommand", command.ordinal());
            jsonArgs.put("scid", scid);

            switch (command){
                case ClientInfo:
                    getClientInfo(jsonArgs);
                    break;
                case GetLog:
                    jsonArgs.put("log", Log.getLog());
                    break;
            }

            NetworkRequest request = NetworkRequest.Create(Commands.AnswerServerCommand);
            request.setJsonArgs(jsonArgs);
            com.sendRequestAsync(request);
        } catch (JSONException e) {
            Log.e(Label, "Failed to serialize json", e);
        }
    }

    /**
     * Does nothing without a server; unlike handleServerCommand, a JSONException propagates to the
     * caller.
     */
    public void sendUpdatedClientInfo() throws JSONException {
        if(_server == null) return;

        JSONObject jsonArgs = new JSONObject();
        getClientInfo(jsonArgs);

        NetworkRequest request = NetworkRequest.Create(Commands.UpdateClientInfo);
        request.setJsonArgs(jsonArgs);
        _server.sendRequestAsync(request);
    }

    /**
     * Fills the given object in place with identity, device, OS and app or protocol version
     * fields; shared by both outgoing client-info messages.
     */
    private void getClientInfo(JSONObject jsonArgs) throws JSONException {
        jsonArgs.put("Uuid", getSettings().getUniqueID());
        jsonArgs.put("Name", getSettings().getClientName());
        jsonArgs.put("Model", Build.MANUFACTURER + " " + Build.MODEL);
        jsonArgs.put("AndroidVersion", Build.VERSION.RELEASE);
        jsonArgs.put("Sdk", Build.VERSION.SDK_INT);
        jsonArgs.put("Version", Settings.AppVersion);
        jsonArgs.put("SimpleVersion", Settings.SimpleAppVersion);
        jsonArgs.put("CommunicationVersion", Settings.CommunicationVersion);
    }

    /**
     * Also true when no controller has been created.
     */
    public static boolean isDestroyed() {
        return ourInstance == null || ourInstance._isDestroyed;
    }

    public void setHasShownServerUpdateToast(boolean hasShownServerUpdateToast) {
        this.hasShownServerUpdateToast = hasShownServerUpdateToast;
    }
}
