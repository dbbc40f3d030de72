/*
 * Supplies the six fixed entries of the navigation drawer, pairing each title in items with the
 * icon at the same index in images, and reuses row views through a holder kept in each view's tag.
 */
package net.lanrarex.mmremotefree.gui.arrayadapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import net.lanrarex.mmremotefree.R;

public class DrawerMenuArrayAdapter extends ArrayAdapter<String> {

    /**
     * These constants are positions in items and images, so reordering either array means updating
     * them and the other array together.
     */
    public static final int ITEM_SEARCH             = 0;
    public static final int ITEM_COMPUTER_MENU      = 1;
    public static final int ITEM_SERVER_LIST        = 2;
    public static final int ITEM_VOTE               = 3;
    public static final int ITEM_SETTINGS           = 4;
    public static final int ITEM_HELP               = 5;

    private static final String[] items = {"Search", "Computer menu", "Server list", "Vote for features", "Settings", "Help"};
    private static final int[] images = {
            R.drawable.action_search,
            R.drawable.action_computer,
            R.drawable.hardware_dock,
            R.drawable.action_vote,
            R.drawable.action_settings,
            R.drawable.action_help
    };

    private Activity context;

    public DrawerMenuArrayAdapter(Activity context) {
        super(context, R.layout.listitem_simple_with_icon, items);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MenuItemHolder holder;
        // A new row is inflated and its child views cached in a holder only when there is no view
        // to recycle; recycled rows reuse the holder from their tag.
        if(convertView==null)
        {
            // inflate the layout
            LayoutInflater inflater = context.getLayoutInflater();
            convertView = inflater.inflate(R.layout.listitem_simple_with_icon, parent, false);
            // well set up the ViewHolder
            holder = new MenuItemHolder();
            holder.txtTitle = convertView.findViewById(R.id.txtTitle);
            holder.imgIcon = convertView.findViewById(R.id.imgIcon);
            // store the holder with the view.
            convertView.setTag(holder);
        }
        else
        {
            holder = (MenuItemHolder) convertView.getTag();
        }

        // Both arrays are indexed by the same position, so images must have the same length as
        // items.
        holder.txtTitle.setText(items[position]);
        holder.imgIcon.setImageResource(images[position]);

        return convertView;
    }


    static class MenuItemHolder {
        TextView txtTitle;
        ImageView imgIcon;
    }
}
