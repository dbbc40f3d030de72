/*
 * Lists the stored servers and lets the user add servers by hand, by connection string, by a QR
 * link or by network auto-detection, then select, edit or remove them. New servers reach the
 * shared MmRemoteController list through handleNewServers or through the auto-detect callback.
 * Each path then saves the list, rebuilds the adapter with resetList and re-checks statuses with
 * refreshStatuses. Network work runs on AsyncTask or single-thread executors, and results go back
 * to the UI thread before views change. The prgLoading spinner also marks a running search, and
 * the popup and the context menu both end in menuItemClicked.
 */
package net.lanrarex.mmremotefree.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import net.lanrarex.mmremotefree.Log;
import net.lanrarex.mmremotefree.R;
import net.lanrarex.mmremotefree.Settings;
import net.lanrarex.mmremotefree.activities.servereditors.EditTcpServerActivity;
import net.lanrarex.mmremotefree.base.ActivityBase;
import net.lanrarex.mmremotefree.communication.AServer;
import net.lanrarex.mmremotefree.communication.AutoDetect;
import net.lanrarex.mmremotefree.communication.Commands;
import net.lanrarex.mmremotefree.communication.ServerStatus;
import net.lanrarex.mmremotefree.communication.Tcp.TcpServer;
import net.lanrarex.mmremotefree.gui.arrayadapters.ServerArrayAdapter;
import net.lanrarex.mmremotefree.guihelpers.DialogHelper;
import net.lanrarex.mmremotefree.mediamonkey.MmRemoteController;
import net.lanrarex.mmremotefree.models.WebHelper;
import net.lanrarex.utilities.StringTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * resetList registers this activity as the adapter's onItemMoreClicked listener, and onClick
 * expects the clicked view to carry its AServer as tag.
 */
public class ServersActivity extends ActivityBase implements View.OnClickListener {
    private String Label = "ServersActivity";

    public static boolean talkToMe = false;
    private AServer _clickedServer;

    @Override public void onCreate(final Bundle savedInstanceState) {
        initialize("ServersActivity");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_servers);

        // Views are bound first because autoDetect below already uses prgLoading, and later
        // callbacks use lstServers and pnlEmpty.
        prgLoading = findViewById(R.id.prgLoading);
        lstServers = findViewById(R.id.lstServers);
        pnlEmpty = findViewById(R.id.pnlEmpty);

        // The row position indexes the controller's server list directly; this matches because
        // resetList fills the adapter from a copy of that list in the same order.
        lstServers.setOnItemClickListener((adapterView, view, i, l) -> {
            Log.trackAction("ServersActivity, lstServers, onItemClick, " + i);
            selectServer(i);
        });

        findViewById(R.id.btnAddManual2).setOnClickListener(view -> {
            Log.trackAction("ServersActivity, btnAddManual2, onClick");
            openEditor();
        });

        findViewById(R.id.btnAutodetect2).setOnClickListener(view -> {
            Log.trackAction("ServersActivity, btnAutodetect2, onClick");
            autoDetect();
        });

        showHomeButton("Servers");

        // A search starts on open only when there is no current server or it has timed out, so a
        // working connection is left alone.
        AServer currentServer = MmRemoteController.com();
        if(currentServer == null || currentServer.timedOut())
        {
            autoDetect();
        }

        // A VIEW intent carries a QR link. After the known prefix is stripped, only a remainder of
        // exactly six characters is taken as a code; any other length shows the invalid-QR dialog.
        Intent intent = getIntent();
        if(intent != null) {
            String action = intent.getAction();
            if(Intent.ACTION_VIEW.equals(action)) {
                String dataString = intent.getDataString();
                if(dataString != null) {
                    String cs = dataString.replace("https://app-service.example/qr/server/?cs=", "");
                    if(cs.length() == 6){
                        addFromQrCode(cs);
                    }
                    else{
                        showInvalidQrMessage();
                    }
                }
            }
        }
    }

    /**
     * Shows the progress dialog, resolves the code to servers off the UI thread, then in
     * onPostExecute dismisses the dialog. It reports success when handleNewServers returns zero or
     * more and a connection failure otherwise. A background exception becomes a null result, which
     * takes the failure branch.
     */
    private void addFromQrCode(String cs) {
        try {
            showWorkingQrMessage();
            new AsyncTask<String, ArrayList<AServer>, ArrayList<AServer>>() {
                @Override protected ArrayList<AServer> doInBackground(String... ids) {
                    try{
                        return getServersFromConnectionString(ids[0]);
                    }catch (Exception e){
                        Log.e(Label, "Failed to add server from QR code. (A)", e);
                        return null;
                    }
                }

                @Override protected void onPostExecute(ArrayList<AServer> result) {
                    super.onPostExecute(result);
                    try {
                        int serverAdded = handleNewServers(result);
                        if(serverAdded >= 0) {
                            _workingQrDialog.dismiss();
                            MmRemoteController.get().showLongMessage("Added your server, and connected to it.");
                        }else{
                            _workingQrDialog.dismiss();
                            DialogHelper.showOk(ServersActivity.this, "Failed to connect", "Couldn't connect to this server. Please make sure your phone/tablet is able to reach the server.", "ServersActivity, addFromQrCode, NO, Ok");
                        }
                    }catch (Exception e){
                        Log.e(Label, "Failed to add server from QR code. (B)", e);
                        _workingQrDialog.dismiss();
                        showInvalidQrMessage();
                    }
                }
            }.execute(cs);
        } catch (Exception e) {
            // Reached if creating or starting the task throws; the progress dialog is dismissed
            // here as well before the invalid-QR dialog appears.
            Log.e(Label, "Failed to add server from QR code. (C)", e);

            _workingQrDialog.dismiss();
            showInvalidQrMessage();
        }
    }

    /**
     * Created once by showWorkingQrMessage and reused; each outcome path in addFromQrCode
     * dismisses it.
     */
    private ProgressDialog _workingQrDialog;

    private void showWorkingQrMessage() {
        try {
            // Only the first call builds the dialog; later calls show the same instance again.
            if(_workingQrDialog == null) {
                _workingQrDialog = ProgressDialog.show(this, "Please wait", "Reading QR code ...", true);
            }
            _workingQrDialog.show();
        } catch (Exception e) {
            Log.e(Label, "Failed to show update message", e);
        }
    }

    private AlertDialog _invalidQrDialog;
    private void showInvalidQrMessage() {
        DialogHelper.showOk(this, "Invalid QR code", "Looks like you attempted to connect to a new server by scanning a QR code. Unfortunately, this QR code seems to be invalid.", "ServersActivity, showInvalidQrMessage, ok");
    }

    /**
     * The typed text goes unchanged to addServerFromConnectionString when Ok is pressed; Cancel
     * closes the dialog without further action.
     */
    private void openConnectionStringAdder() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Connection string");
        builder.setMessage("Please enter the connection string displayed on your server:");
        final EditText csInput = new EditText(this);
        builder.setView(csInput);
        builder.setPositiveButton("Ok", (dialog, which) -> {
            String value = csInput.getText().toString();
            try{
                Log.trackAction("ServersActivity, connectionStringAdder, '" + value + "'");
                addServerFromConnectionString(value);
            }catch (Exception e){
                Log.e(Label, "Failed to create server from ID.", e);
                MmRemoteController.get().showLongMessage(e.getMessage());
            }
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> {});
        builder.show();
    }

    /**
     * Follows the same flow as addFromQrCode without a progress dialog: the code is resolved in
     * the background and either outcome is shown as a long message.
     */
    private void addServerFromConnectionString(String id) {
        new AsyncTask<String, ArrayList<AServer>, ArrayList<AServer>>() {
            @Override protected ArrayList<AServer> doInBackground(String... ids) {
                return getServersFromConnectionString(ids[0]);
            }

            @Override protected void onPostExecute(ArrayList<AServer> result) {
                super.onPostExecute(result);
                if(handleNewServers(result) >= 0){
                    MmRemoteController.get().showLongMessage("Added your server, and connected to it.");
                }else{
                    MmRemoteController.get().showLongMessage("Couldn't locate this server. Are you sure it's running?");
                }
            }
        }.execute(id);
    }

    /**
     * Returns -1 for a null or empty list, which both callers treat as failure. Otherwise it
     * returns how many servers addServer accepted, so zero still counts as success; for example,
     * two servers of which one is accepted return 1. The list is saved, rebuilt and re-checked
     * even when none were accepted.
     */
    private int handleNewServers(ArrayList<AServer> servers) {
        if(servers != null && servers.size() > 0){
            int added = 0;
            for(int i=0; i<servers.size(); i++) {
                added += MmRemoteController.get().addServer(servers.get(i)) ? 1 : 0;
            }
            // A save failure is only logged and does not change the returned count.
            try {
                MmRemoteController.get().saveServers();
            }catch (IOException e){
                Log.e(Label, "Failed to save servers.", e);
            }
            resetList();
            refreshStatuses();
            return added;
        }

        return -1;
    }

    /**
     * Runs on a background thread. The URL-encoded code is looked up at the primary service with a
     * timeout argument of 5000. A reply starting with "<" is taken as a markup page rather than an
     * answer, so the backup service is tried once. ERROR replies show their remaining text, CS
     * replies are parsed into servers, and anything else throws. Each failure path shows a message
     * and returns null.
     */
    private ArrayList<AServer> getServersFromConnectionString(String id) {
        // Pre-set so the catch block's log line has a value when the failure happens before any
        // reply arrives.
        String response = "ERRORUninitialized";
        try{
            String encodedId = URLEncoder.encode(id, "UTF-8");
            response = WebHelper.get("https://www.app-service.example/Tools/RetrieveConnectionString?guid=" + encodedId, 5000);
            if(response.startsWith("<")){
                response = WebHelper.get("https://backup-service.example/Tools/RetrieveConnectionString?guid=" + encodedId, 5000);
            }

            if(response.startsWith("<")) {
                throw new Exception("Something wrong with the connection string system. Please try again later.");
            }
            else {
                if(response.startsWith("ERROR")){
                    MmRemoteController.get().showLongMessage(response.substring("ERROR".length()));
                    return null;
                }
                else if(response.startsWith("CS")){
                    // This AutoDetect serves only to parse the reply; its found-server callback
                    // does nothing, and the parsed servers are read back through getServers.
                    AutoDetect autoDetect = new AutoDetect(-1, (server) -> {});
                    // substring(2) drops the two-letter CS prefix, e.g. "CSabc" leaves "abc".
                    autoDetect.parseConnectionString(response.substring(2));
                    return autoDetect.getServers();
                }
                else{
                    throw new Exception("Invalid response: " + response);
                }
            }
        } catch (Exception e) {
            Log.e(Label, "Failed to create server from ID: " + response, e);
            MmRemoteController.get().showLongMessage(e.getMessage());
            return null;
        }
    }

    /**
     * Opens the TCP editor without the EDIT extra, unlike the edit menu item, which passes the
     * server's index.
     */
    private void openEditor() {
        Intent myIntent = new Intent(getBaseContext(), EditTcpServerActivity.class);
        startActivity(myIntent);
    }

    /**
     * pnlEmpty and lstServers swap visibility in refreshEmpty; prgLoading's visibility also tells
     * refreshConnectedStatus whether a search is already running.
     */
    LinearLayout pnlEmpty;
    View prgLoading;
    /**
     * The search runs on a fresh single-thread executor, and calling shutdown right after
     * submitting lets that thread end once the task completes. The spinner is shown before
     * submission and hidden on the UI thread after the task ends.
     */
    private void autoDetect() {
        prgLoading.setVisibility(View.VISIBLE);

        try {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> {
                try {
                    // Mutable counters that can be captured by the lambda below.
                    AtomicInteger addedCount = new AtomicInteger();
                    AtomicInteger updatedCount = new AtomicInteger();
                    MmRemoteController controller = MmRemoteController.get();

                    // Called for each found server. For a server the controller already has, the
                    // stored TcpServer with the same UUID gets the new IP, port and (when one was
                    // found) MAC address, and is marked Ready; nothing is added. A new server is
                    // counted, marked Ready, added, and the list is rebuilt.
                    AutoDetect autoDetect = new AutoDetect((server) -> {
                        if(controller.hasServer(server)){
                            for(AServer s : controller.getServers()) {
                                if(!(s instanceof TcpServer) || !(server instanceof TcpServer))
                                    continue;
                                if(!s.getUuid().equals(server.getUuid()))
                                    continue;

                                TcpServer internalExistingServer = (TcpServer) s;
                                TcpServer internalNewServer = (TcpServer) server;

                                // Nothing changes when IP and port match and the MAC matches or
                                // the found MAC is empty; for example, the same IP and port with
                                // an empty found MAC keeps the stored MAC and is not counted as an
                                // update.
                                if(internalExistingServer.getIp().equals(internalNewServer.getIp()) &&
                                        internalExistingServer.getPort() == internalNewServer.getPort() &&
                                        (internalExistingServer.getMac().equals(internalNewServer.getMac()) || StringTools.isNullOrEmpty(internalNewServer.getMac())))
                                    continue;

                                internalExistingServer.setIp(internalNewServer.getIp());
                                internalExistingServer.setPort(internalNewServer.getPort());
                                if(!StringTools.isNullOrEmpty(internalNewServer.getMac()))
                                    internalExistingServer.setMac(internalNewServer.getMac());

                                updatedCount.getAndIncrement();
                                internalExistingServer.setStatus(ServerStatus.Ready);
                            }
                            return;
                        }

                        addedCount.getAndIncrement();
                        server.setStatus(ServerStatus.Ready);
                        controller.addServer(server);
                        // resetList wraps its work in runOnUiThread, so the adapter is rebuilt on
                        // the UI thread wherever this callback runs.
                        resetList();
                    });
                    autoDetect.search();
                    runOnUiThread(() -> {
                        // The first found server is selected only when nothing usable is current,
                        // so an active connection is kept. A server already stored is selected as
                        // its stored entry, which the search updated instead of adding the found one.
                        if(autoDetect.getServers().size() > 0)
                        {
                            AServer currentServer = MmRemoteController.com();
                            if(currentServer == null || currentServer.timedOut())
                                selectServer(controller.getServers().get(controller.getServers().indexOf(autoDetect.getServers().get(0))));
                        }
                        try {
                            MmRemoteController.get().saveServers();
                        }catch (IOException e){
                            Log.e(Label, "Failed to save servers.", e);
                        }
                        refreshStatuses();

                        // The message uses the number of servers the search found: 1 gives "Found
                        // 1 suitable server.", 3 gives "Found 3 suitable servers.", and 0 is
                        // replaced by the no-servers text.
                        int numberOfServersFound = autoDetect.getServers().size();
                        String msg = "Found " + (numberOfServersFound) + " suitable server" + (numberOfServersFound == 1 ? "" : "s") + ".";
                        if (numberOfServersFound == 0)
                            msg = "Found no suitable servers.";
                        // Adds a note naming the other app, read from Settings, when the search
                        // saw a server meant for it.
                        if (autoDetect.hasFoundWrongServer())
                            msg += " Saw another that you need the " + Settings.getOtherAppName() + " app to use.";

                        MmRemoteController.get().showLongMessage(msg);
                    });
                }catch (Exception ex){
                    // Errors go to Crashlytics and, if the controller is not destroyed, to the
                    // user; the spinner is hidden below in either case because that step sits
                    // outside this try.
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    if(!MmRemoteController.isDestroyed())
                        MmRemoteController.get().showLongMessage("Error: " + ex.getMessage());
                }
                runOnUiThread(() -> {
                    prgLoading.setVisibility(View.GONE);
                });
            });
            executor.shutdown();
        }catch (RejectedExecutionException e){
            Log.e(Label, "Failed async", e);
            MmRemoteController.get().showLongMessage("Autodetect failed. Please make sure your server is running, and try again.");
        }
    }

    /**
     * Rebuilt by resetList from a copy of the controller's list. The AServer objects are shared,
     * so status changes only need notifyDataSetChanged, while additions and removals need
     * resetList.
     */
    ServerArrayAdapter listAdapter;
    /**
     * Marks every server Checking, then checks each one on its own single-thread executor so a
     * slow server does not hold back the rest. Each result sets Ready or Unavailable and notifies
     * the adapter on the UI thread. The method returns at once while the first resetList has not
     * yet created the adapter.
     */
    private void refreshStatuses(){
        if(listAdapter == null) return;

        for(AServer server : MmRemoteController.get().getServers()){
            server.setStatus(ServerStatus.Checking);
        }
        listAdapter.notifyDataSetChanged();

        try{
            for(AServer server : MmRemoteController.get().getServers()){
                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.execute(() -> {
                    try{
                        // refreshInfo returning false and refreshInfo throwing both end as
                        // Unavailable.
                        if(server.refreshInfo()){
                            server.setStatus(ServerStatus.Ready);
                        }else{
                            server.setStatus(ServerStatus.Unavailable);
                        }
                    }catch (Exception ex){
                        FirebaseCrashlytics.getInstance().recordException(ex);
                        server.setStatus(ServerStatus.Unavailable);
                    }
                    runOnUiThread(() -> {
                        listAdapter.notifyDataSetChanged();
                    });
                });
                executor.shutdown();
            }
        }catch (Exception e){
            // If starting a check fails, servers still marked Checking are set to Unavailable so
            // no row is left showing the checking state.
            Log.e(Label, "Failed async", e);
            MmRemoteController.get().showLongMessage("Failed to refresh the server's statuses. Please try again in a little while.");
            for(AServer server : MmRemoteController.get().getServers()){
                if(server.getStatus() == ServerStatus.Checking){
                    server.setStatus(ServerStatus.Unavailable);
                }
            }
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * info.position indexes the controller's list, which shares the adapter's order. The select
     * item reads reconnect for a connected server, and the permissions item is shown only for
     * connected servers.
     */
    @Override public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.servers_context_menu, menu);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;

        if(MmRemoteController.get().getServers().get(info.position).isConnected())
            menu.findItem(R.id.mnuSelect).setTitle(getString(R.string.reconnect_to_server));
        else
            menu.findItem(R.id.mnuSelect).setTitle(getString(R.string.select_server));

        AServer clickedServer = MmRemoteController.get().getServers().get(info.position);
        menu.findItem(R.id.mnuShowPermissions).setVisible(clickedServer.isConnected());
    }

    @Override public boolean onCreateOptionsMenu(final Menu menu){
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.servers_actions, menu);

        return true;
    }

    /**
     * Refresh marks all servers Checking and invalidates the list before refreshStatuses repeats
     * the marking and starts the checks. Every branch falls through to the superclass, whose
     * result is returned.
     */
    @Override public boolean onOptionsItemSelected(final MenuItem item) {
        Log.trackAction("ServersActivity, onOptionsItemSelected, " + item.getTitle());
        int itemId = item.getItemId();
        if(itemId == R.id.mnuEnterDetails) {
            openEditor();
        } else if(itemId == R.id.mnuEnterConnectionString) {
            openConnectionStringAdder();
        } else if(itemId == R.id.mnuAutodetect) {
            autoDetect();
        } else if(itemId == R.id.mnuRefreshStatuses) {
            for(AServer server : MmRemoteController.get().getServers())
                server.setStatus(ServerStatus.Checking);
            listAdapter.notifyDataSetInvalidated();
            refreshStatuses();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Maps the long-pressed row back to its server by position and shares the handling with the
     * popup menu.
     */
    @Override public boolean onContextItemSelected(final MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        AServer selectedServer = MmRemoteController.get().getServers().get(info.position);

        return menuItemClicked(item.getItemId(), selectedServer);
    }

    /**
     * The current server is cleared whichever server was removed, then the list is saved and
     * rebuilt. refreshConnectedStatus may then re-check statuses, or start auto-detect if the list
     * is now empty.
     */
    private void removeServer(AServer server) {
        try {
            MmRemoteController.get().removeServer(server);
            MmRemoteController.get().setCurrentServer(null);
            MmRemoteController.get().saveServers();
            resetList();
            refreshConnectedStatus();
            listAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            Log.e(Label, "Failed to remove server.", e);
            MmRemoteController.get().showLongMessage("Failed to remove this server.");
        }
    }

    /**
     * The position comes from a list click; any failure, such as an index past the end of the
     * list, is logged and shown as a generic message.
     */
    private void selectServer(int position) {
        try{
            selectServer(MmRemoteController.get().getServers().get(position));
        }catch (Exception e){
            Log.e(Label, "Failed to select server!", e);
            MmRemoteController.get().showLongMessage("Oops, something went wrong. If this happens a lot, please let Sam know what you tried to do.");
        }
    }
    /**
     * Makes the server current in the controller, then runs refreshConnectedStatus and invalidates
     * the list so rows redraw their connected state.
     */
    private void selectServer(AServer server){
        MmRemoteController.get().setCurrentServer(server);

        refreshConnectedStatus();
        listAdapter.notifyDataSetInvalidated();
    }

    ListView lstServers;
    /**
     * When no server is connected, statuses are refreshed, and auto-detection also starts if no
     * servers exist at all and no search is running yet.
     */
    private void refreshConnectedStatus(){
        // One connected server is enough to skip both the status refresh and the auto-detect
        // check.
        boolean hasConnected = false;
        for(AServer server : MmRemoteController.get().getServers()){
            if(server.isConnected()){
                hasConnected = true;
            }
        }
        
        if(!hasConnected){
            // Check if there are no servers configured yet, and start an autodetection if that's the case.
            if(MmRemoteController.get().getServers().size() == 0 && prgLoading.getVisibility() != View.VISIBLE)
                autoDetect();
            
            refreshStatuses();
        }

        // Runs in both cases so the empty panel matches the current number of servers.
        refreshEmpty();
    }

    /**
     * With no servers the empty panel replaces the list; with one or more the list is shown.
     */
    private void refreshEmpty() {
        boolean isEmpty = MmRemoteController.get().getServers().size() < 1;
        pnlEmpty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        lstServers.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }

    /**
     * The old adapter's callback is cleared before it is replaced, so rows it still holds stop
     * reaching this activity. Because the body goes through runOnUiThread, background callers can
     * use it; on the UI thread it runs immediately.
     */
    private void resetList(){
        runOnUiThread(() -> {
            ArrayList<AServer> servers = new ArrayList<>(MmRemoteController.get().getServers());
            if(listAdapter != null){
                listAdapter.onItemMoreClicked = null;
            }
            listAdapter = new ServerArrayAdapter(this, R.layout.listitem_server, servers);
            listAdapter.onItemMoreClicked = this;
            lstServers.setAdapter(listAdapter);

            refreshEmpty();
        });
    }

    /**
     * On first resume listAdapter is still null, so the refreshStatuses inside
     * refreshConnectedStatus returns early. resetList then creates the adapter, and the final call
     * starts the checks; returning from the editor passes through here too, so edited or added
     * servers appear.
     */
    @Override public void onResume() {
        super.onResume();
        refreshConnectedStatus();
        resetList();
        refreshStatuses();
    }

    /**
     * Handles clicks passed on by the adapter; views whose tag is not an AServer are ignored.
     */
    @Override public void onClick(View view) {
        Log.trackAction("ServersActivity, onClick");
        if(view.getTag() == null || !(view.getTag() instanceof AServer))
            return;

        // Kept in a field because the popup's listener reads it later.
        _clickedServer = (AServer)view.getTag();

        PopupMenu popup = new PopupMenu(this, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.servers_context_menu, popup.getMenu());

        Menu menu = popup.getMenu();
        // The popup compares with the current server by reference, whereas the context menu
        // decides its title by isConnected.
        if(MmRemoteController.get().getCurrentServer() == _clickedServer)
            menu.findItem(R.id.mnuSelect).setTitle(getString(R.string.reconnect_to_server));
        else
            menu.findItem(R.id.mnuSelect).setTitle(getString(R.string.select_server));

        popup.setOnMenuItemClickListener(item -> {
            menuItemClicked(item.getItemId(), _clickedServer);
            return true;
        });
        popup.show();
    }

    /**
     * Nothing is handled without a server. The popup passes _clickedServer, the context menu its
     * own row's server.
     */
    private boolean menuItemClicked(int id, AServer selectedServer) {
        if(selectedServer == null)
            return false;

        if(id == R.id.mnuShowPermissions){
            showPermissions();
            return true;
        }
        else if(id == R.id.mnuSelect)
        {
            // A connected server is reconnected instead of being selected again.
            if(selectedServer.isConnected()) {
                selectedServer.reconnect();
            }else{
                selectServer(selectedServer);
            }
            return true;
        }
        else if(id == R.id.mnuEdit)
        {
            Intent myIntent = new Intent(getBaseContext(), EditTcpServerActivity.class);
            // getServerPosition gives -1 when the server is no longer in the controller's list.
            myIntent.putExtra("EDIT", getServerPosition(selectedServer));
            startActivity(myIntent);
            return true;
        }
        else if(id == R.id.mnuRemove)
        {
            removeServer(selectedServer);
            return true;
        }

        // Unknown ids return false, so the menu system may pass them on.
        return false;
    }

    private void showPermissions() {
        // Permissions are requested from the server returned by getComOrShowMessage, not the one
        // the menu was opened on; when it returns null nothing else happens here.
        AServer com = MmRemoteController.getComOrShowMessage();
        if(com == null){
            return;
        }
        com.sendRequestAsync(Commands.GetPermissions, (result) -> {
            String message = "Failed to fetch permission data.";
            try {
                if(result.Success()) {
                    ArrayList<String> allowed = new ArrayList<>();
                    ArrayList<String> denied = new ArrayList<>();

                    // The reply is read as object d holding array perms, with each entry carrying
                    // a boolean Value and a string Title.
                    JSONArray permissions = result.getJson("d").getJSONArray("perms");
                    for(int i=0; i<permissions.length(); i++){
                        JSONObject perm = permissions.getJSONObject(i);
                        if(perm.getBoolean("Value")){
                            allowed.add(perm.getString("Title"));
                        }else{
                            denied.add(perm.getString("Title"));
                        }
                    }

                    // For one allowed entry Play and no denied entries, the text lists " - Play"
                    // under the first heading and " - No permissions here." under the DO NOT
                    // heading.
                    message = "";
                    message += "You have these permissions:\n";
                    if(allowed.size() > 0){
                        for(String perm : allowed){
                            message += " - " + perm + "\n";
                        }
                    }else{
                        message += " - No permissions here." + "\n";
                    }

                    message += "\nYou DO NOT have these permissions:\n";
                    if(denied.size() > 0){
                        for(String perm : denied){
                            message += " - " + perm + "\n";
                        }
                    }else{
                        message += " - No permissions here.";
                    }
                }else{
                    message = "Failed to fetch permission data.\n\nError message:\n" + result.Exception;
                }
            }catch (JSONException e){
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            DialogHelper.showOk(this, "Permissions", message, "ServersActivity, showPermissions, ok");
        });
    }

    /**
     * Matches by reference, not by equals, and returns -1 when the server is absent.
     */
    private int getServerPosition(AServer comToEdit) {
        ArrayList<AServer> currentComs = MmRemoteController.get().getServers();
        for(int i=0; i<currentComs.size(); i++){
            if(currentComs.get(i) == comToEdit)
                return i;
        }
        return -1;
    }
}
