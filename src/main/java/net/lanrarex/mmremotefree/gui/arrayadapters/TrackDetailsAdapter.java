/*
 * Shows an array of TrackDetail entries as two-line rows, with the name above the value, reusing
 * recycled rows through a DetailHolder kept in the view tag.
 */
package net.lanrarex.mmremotefree.gui.arrayadapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import net.lanrarex.mmremotefree.R;
import net.lanrarex.mmremotefree.models.TrackDetail;

public class TrackDetailsAdapter extends ArrayAdapter<TrackDetail> {
        private Activity context;
    /**
     * Same array given to the superclass, so a position indexes both alike.
     */
    private TrackDetail[] details;

        public TrackDetailsAdapter(Activity context, TrackDetail[] details) {
            super(context, R.layout.listitem_simple_2lines, details);
            this.context = context;
            this.details = details;
        }

    static class DetailHolder {
        TextView txtName;
        TextView txtValue;
    }

        /**
         * Inflates the row and looks up its two text views only when no row is recycled; after
         * that, each call only rebinds the texts for position, which must lie within the details
         * array.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            View row = view;
            DetailHolder holder;

            if(row == null) {
                LayoutInflater layout = context.getLayoutInflater();
                row = layout.inflate(R.layout.listitem_simple_2lines, parent, false);

                holder = new DetailHolder();
                holder.txtName = row.findViewById(R.id.txtLineOne);
                holder.txtValue = row.findViewById(R.id.txtLineTwo);
                row.setTag(holder);
            } else {
                holder = (DetailHolder)row.getTag();
            }

            holder.txtName.setText(details[position].getName());
            holder.txtValue.setText(details[position].getValue());

            return row;
        }
    }
