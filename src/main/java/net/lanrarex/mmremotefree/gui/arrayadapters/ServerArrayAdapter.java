/*
 * Renders each AServer in a list as a row showing its name, status, version, security and update
 * status, with a spinner while the status is being checked. getView inflates a row only when no
 * recycled view is given, and caches the row's child views in a ServerHolder stored as the view
 * tag, so later calls only rebind. Every row's menu button shares onItemMoreClicked and carries
 * its server as the button tag, so one listener can tell which server was picked. The controller's
 * current server gets a tinted background, and the status text is coloured by status.
 */
package net.lanrarex.mmremotefree.gui.arrayadapters;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.lanrarex.mmremotefree.R;
import net.lanrarex.mmremotefree.communication.AServer;
import net.lanrarex.mmremotefree.communication.ServerStatus;
import net.lanrarex.mmremotefree.mediamonkey.MmRemoteController;
import net.lanrarex.utilities.StringTools;

public class ServerArrayAdapter extends ArrayAdapter<AServer> {

    /**
     * Shared by all rows and read on each getView call, so rows bound before it is assigned get no
     * listener until they are rebound.
     */
    public View.OnClickListener onItemMoreClicked;
    Activity context;
    int layoutResourceId = 0;
    /**
     * Same list handed to the superclass, so a position indexes both alike.
     */
    List<AServer> data = new ArrayList<>();

    public ServerArrayAdapter(Activity context, int layoutResourceId, List<AServer> serverList) {
        super(context, layoutResourceId, serverList);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        data = serverList;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View row = view;
        ServerHolder holder;

        // A null view means there is no row to recycle, so the inflation and view lookups are paid
        // only here.
        if (row == null) {
            LayoutInflater layoutInflater = context.getLayoutInflater();
            row = layoutInflater.inflate(layoutResourceId, parent, false);

            holder = new ServerHolder();
            holder.menuButton = row.findViewById(R.id.btnMenu);
            holder.txtServerName = row.findViewById(R.id.txtServerName);
            holder.txtStatus = row.findViewById(R.id.txtStatus);
            holder.txtUpdateStatus = row.findViewById(R.id.txtUpdateStatus);
            holder.txtVersion = row.findViewById(R.id.txtVersion);
            holder.txtPassword = row.findViewById(R.id.txtPassword);
            holder.prgServerStatus = row.findViewById(R.id.prgServerStatus);
            holder.imgIcon = row.findViewById(R.id.imgIcon);
            holder.listItem = row.findViewById(R.id.listItem);

            row.setTag(holder);
        } else {
            holder = (ServerHolder)row.getTag();
        }

        AServer server = data.get(position);

        if(server != null) {
            holder.menuButton.setTag(server);
            holder.menuButton.setOnClickListener(onItemMoreClicked);

            holder.txtServerName.setText(server.getName());
            holder.txtStatus.setText(server.getStatus().toString());

            // Uses the real status, so a Ready server without permissions shows no spinner even
            // though its text gets the Checking colour below.
            holder.prgServerStatus.setVisibility(server.getStatus() == ServerStatus.Checking ? View.VISIBLE : View.GONE);

            holder.txtVersion.setText(server.getVersion());
            holder.txtVersion.setVisibility(StringTools.isNullOrEmpty(server.getVersion()) ? View.GONE : View.VISIBLE);

            holder.txtPassword.setText(server.getSecurity());
            // Hidden when empty or exactly "None", so only servers with some security setting show
            // it.
            holder.txtPassword.setVisibility(StringTools.isNullOrEmpty(server.getSecurity()) || server.getSecurity().equals("None") ? View.GONE : View.VISIBLE);

            holder.txtUpdateStatus.setText(server.getUpdateStatus());
            holder.txtUpdateStatus.setVisibility(StringTools.isNullOrEmpty(server.getUpdateStatus()) ? View.GONE : View.VISIBLE);

            // Non-active rows are set back to transparent because a recycled view keeps the
            // background of the server it showed before.
            boolean active = server.equals(MmRemoteController.get().getCurrentServer());
            holder.listItem.setBackgroundColor(active ? Color.parseColor("#33ffffff") : Color.TRANSPARENT);

            holder.imgIcon.setImageResource(R.drawable.server);

            // The status is copied so that a Ready server lacking permissions can be coloured
            // yellow like Checking without changing the server itself, while its text is replaced
            // by an explanation.
            ServerStatus status = server.getStatus();
            boolean noPermissions = server.hasNoPermissions();
            if(status == ServerStatus.Ready && noPermissions) {
                status = ServerStatus.Checking;

                if(noPermissions) holder.txtStatus.setText("Available, but no permissions.");
            }

            switch(status) {
                case Ready:
                    holder.txtStatus.setTextColor(Color.GREEN);
                    break;

                case Unavailable:
                    holder.txtStatus.setTextColor(Color.RED);
                    break;

                case Checking:
                    holder.txtStatus.setTextColor(Color.YELLOW);
                    break;
            }
        }

        return row;

    }

    static class ServerHolder {
        public Button menuButton;
        public ImageView imgIcon;
        public TextView txtServerName;
        public TextView txtStatus;
        public TextView txtVersion;
        public TextView txtPassword;
        public TextView txtUpdateStatus;
        public ProgressBar prgServerStatus;
        public View listItem;
    }
}
