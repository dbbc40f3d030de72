/*
 * Editor for TCP servers. It uses two generic text fields for host and port, and makes the Get MAC
 * button visible. setUp binds those fields and fills them from an existing TcpServer. createServer
 * validates them, then either builds a new TcpServer with an empty name or updates the listed
 * server in place. getMac sends a UDP query to the entered host on port 12512, falls back to
 * asking the connected server over TCP, and writes the answer into the MAC field.
 */
package net.lanrarex.mmremotefree.activities.servereditors;

import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

import net.lanrarex.mmremotefree.Log;
import net.lanrarex.mmremotefree.R;
import net.lanrarex.mmremotefree.communication.AServer;
import net.lanrarex.mmremotefree.communication.Commands;
import net.lanrarex.mmremotefree.communication.NetworkRequest;
import net.lanrarex.mmremotefree.communication.Tcp.TcpServer;
import net.lanrarex.mmremotefree.communication.Udp.UdpServer;
import net.lanrarex.mmremotefree.mediamonkey.MmRemoteController;

public class EditTcpServerActivity extends EditServerActivity {

    public final static String Label = "TcpEditor";

    EditText txtIP;
    EditText txtTCPPort;

    protected void onPostCreate() {
        findViewById(R.id.btnGetMac).setVisibility(View.VISIBLE);
    }

    protected void getMac()
    {
        // Swaps the button for a progress indicator until onPostExecute, or the catch below,
        // restores it.
        btnGetMac.setVisibility(View.INVISIBLE);
        findViewById(R.id.prgGetMac).setVisibility(View.VISIBLE);
        try {
            new AsyncTask<String, Void, String>() {
                @Override
                protected String doInBackground(String... strings) {
                    try {
                        // Sends "getmac?" followed by the host to that host; only the first
                        // response line is used, and no response gives "".
                        ArrayList<String> response = UdpServer.sendUDPCommand(strings[0], 12512, "getmac?" + strings[0]);
                        if (response.size() < 1)
                            return "";
                        else
                            return response.get(0);
                    } catch (Exception e) {
                        Log.e("EditTcp", "Failed to fetch mac over UDP", e);
                        try {
                            // The TCP fallback runs only when the UDP call throws, not when it
                            // returns an empty answer.
                            AServer com = MmRemoteController.com();
                            if (com == null)
                                return "";
                            // Asks the currently connected server to resolve the MAC for the
                            // entered host.
                            return com.sendRequest(NetworkRequest.Create(Commands.GetMacAddress, new String[]{strings[0]})).getDataString();
                        }catch (Exception e2)
                        {
                            Log.e("EditTcp", "Failed to fetch mac over TCP", e2);
                        }
                    }

                    return "";
                }

                @Override
                protected void onPostExecute(String result) {
                    // Every failure path returns "", so the empty string alone signals failure
                    // here.
                    if (!result.equals("")) {
                        ((EditText) findViewById(R.id.txtMac)).setText(result);
                        btnGetMac.setVisibility(View.VISIBLE);
                        findViewById(R.id.prgGetMac).setVisibility(View.GONE);
                    } else {
                        showMessageToast("Failed to fetch MAC address.");
                        btnGetMac.setVisibility(View.VISIBLE);
                        findViewById(R.id.prgGetMac).setVisibility(View.GONE);
                    }
                }
            }.execute(new String[]{txtIP.getText().toString().trim()});
        } catch (Exception e) {
            Log.e(Label, "Failed to fetch the MAC address.", e);

            btnGetMac.setVisibility(View.VISIBLE);
            findViewById(R.id.prgGetMac).setVisibility(View.GONE);
        }
    }

    protected AServer createServer(int editIndex) {

        String ip = txtIP.getText().toString().trim();
        if (ip.length() < 1) {
            showMessageToast("Please enter a valid IP or host name.");
            return null;
        }
        int port;
        try {
            // Any text that is not a plain integer leads to the message and a null return, which
            // cancels the save.
            port = Integer.parseInt(txtTCPPort.getText().toString());
        }catch(Exception e)
        {
            FirebaseCrashlytics.getInstance().recordException(e);
            showMessageToast("Invalid port number.");
            return null;
        }

        if (editIndex < 0) {
            // New servers start with an empty name; the base editor sets the display name
            // afterwards.
            return new TcpServer("", ip, port);
        } else {
            // The cast assumes the entry at this index is a TcpServer; changes go straight into
            // the controller's list object.
            TcpServer server = (TcpServer)MmRemoteController.get().getServers().get(editIndex);
            server.setIp(ip);
            server.setPort(port);
            return server;
        }
    }

    protected void setUp(AServer serverBase)
    {
        txtIP = findViewById(R.id.txtCustom1);
        txtTCPPort = findViewById(R.id.txtCustom2);

        // Casting null is allowed, so a new server leaves both fields empty.
        TcpServer server = (TcpServer)serverBase;
        if(server != null)
        {
            txtIP.setText(server.getIp());
            txtTCPPort.setText(Integer.toString(server.getPort()));
        }
    }

}
