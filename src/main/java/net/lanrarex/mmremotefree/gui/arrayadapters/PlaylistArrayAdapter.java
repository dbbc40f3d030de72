/*
 * Shows the controller's current playlist as a list of rows. No items are stored here: getCount
 * reports the size captured at the last notifyDataSetChanged, while getItem and getView read the
 * controller's playlist directly, so the list only learns of a new size when notified. Rows mark
 * the playing track, show art or a checkbox in selection mode, and record which position each row
 * view holds so that late details from onDetailsLoaded update a row only if it still shows that
 * position.
 */
package net.lanrarex.mmremotefree.gui.arrayadapters;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import net.lanrarex.mmremotefree.Log;
import net.lanrarex.mmremotefree.MmrStyle;
import net.lanrarex.mmremotefree.R;
import net.lanrarex.mmremotefree.Utilities;
import net.lanrarex.mmremotefree.activities.MediaMonkeyRemoteActivity;
import net.lanrarex.mmremotefree.listeners.IDetailsLoadedListener;
import net.lanrarex.mmremotefree.mediamonkey.MmRemoteController;
import net.lanrarex.mmremotefree.models.LibraryNode;
import net.lanrarex.mmremotefree.picasso.PicUri;

public class PlaylistArrayAdapter extends LibraryNodeArrayAdapterBase implements IDetailsLoadedListener {
    /**
     * Static and replaced by every new adapter's activity inflater; getView inflates with it.
     */
    private static LayoutInflater inflater = null;
    private MediaMonkeyRemoteActivity activity;

    /**
     * Maps each row view's toString() text to the position last bound into it, for
     * onDetailsLoaded.
     */
    HashMap<String, Integer> _ids = new HashMap<>();

    public PlaylistArrayAdapter(MediaMonkeyRemoteActivity activity, ListView listView){
        super(activity, listView);
        this.activity = activity;
        inflater = activity.getLayoutInflater();
        // Starts from the playlist as it is now.
        notifyDataSetChanged();
    }

    /**
     * The playlist size when the list was last notified. The playlist is rebuilt off the UI thread,
     * and a ListView whose adapter count changes without a notification throws.
     */
    private int notifiedSize;

    @Override
    public void notifyDataSetChanged() {
        // Once the controller is destroyed the size is taken as 0; otherwise the current playlist
        // size is fixed until the next notification.
        notifiedSize = MmRemoteController.isDestroyed() ? 0 : MmRemoteController.safePlaylist().playlist.size();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if(MmRemoteController.isDestroyed())
            return 0;

        return notifiedSize;
    }

    @Override
    public LibraryNode getItem(int position) {
        if(MmRemoteController.isDestroyed())
            return null;
        try {
            // Any exception, such as a position past the end of a shrunken playlist, is recorded
            // to Crashlytics and gives null, so callers must handle null.
            return MmRemoteController.safePlaylist().playlist.get(position);
        }catch (Exception ex){
            FirebaseCrashlytics.getInstance().recordException(ex);
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the ID, so IDs follow positions rather than tracks.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView==null)
            convertView = inflater.inflate(R.layout.librarynode_item, null);

        // The playlist can be shorter than the notified count; e.g. with 10 notified and 8 now
        // present, position 9 gets an empty song row instead of throwing.
        if(MmRemoteController.safePlaylist().playlist == null || MmRemoteController.safePlaylist().playlist.size() <= position){
            Log.e("PlaylistArrayAdapter", "IndexOutOfBounds", new Exception("IOOB"));
            layoutView(convertView, LibraryNode.createEmptySong(position), position);
            return convertView;
        }

        LibraryNode node = MmRemoteController.safePlaylist().playlist.get(position);
        _ids.put(convertView.toString(), position);
        layoutView(convertView, node, position);

        return convertView;
    }

    public void layoutView(View view, LibraryNode node, int position){
        // Sets Icon on the node itself: Playing when the position is the currently playing index,
        // otherwise DragNDrop; setNode then colors a Playing title yellow.
        node.Icon = MmRemoteController.status().getCurrentlyPlayingIndex() == position? LibraryNode.Icons.Playing : LibraryNode.Icons.DragNDrop;

        setNode(activity, view, node, position);
    }

    @Override
    protected void setNode(MediaMonkeyRemoteActivity activity, View rowView, LibraryNode item, int position) {
        NodeHolder holder = getHolder(rowView);

        // set a context object
        holder.menuButton.setContentDescription(item.ID);
        holder.menuButton.setTag(item);
        holder.menuButton.setOnClickListener(onItemMoreClicked);

        // Strings
        holder.txtTitle.setText(item.Title.trim().equals("")?"[Untitled]":item.Title);
        holder.txtTitle.setTextColor(item.Icon== LibraryNode.Icons.Playing? Color.YELLOW:Color.WHITE);
        holder.txtTitle.setVisibility(item.DataType== LibraryNode.DataTypes.Rating && item.Title.equals("")?View.INVISIBLE:View.VISIBLE);

        holder.txtAlbum.setText(item.Album);
        holder.txtArtist.setText(LibraryNode.UseAlbumArtist? item.AlbumArtist: item.Artist);
        holder.txtLength.setText(item.Length);

        // The "main" icon
        if (inSelectionMode) {
            // Selection mode hides the menu button and shows a checkbox tied to the list's checked
            // state; otherwise art is loaded when enabled and present.
            holder.menuButton.setVisibility(View.INVISIBLE);
            holder.imgIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            Picasso.with(activity).load(mListView.isItemChecked(position)?R.drawable.checkbox_checked:R.drawable.checkbox).into(holder.imgIcon);
        } else {
            holder.menuButton.setVisibility(View.VISIBLE);

            if (ShowListArt && item.hasArt()) {
                holder.imgIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                Picasso.with(activity).load(PicUri.createGeneric(item, true)).placeholder(R.drawable.no_album_art).error(R.drawable.no_album_art).into(holder.imgIcon);
            }else {
                holder.imgIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                Picasso.with(activity).load(R.drawable.no_album_art).into(holder.imgIcon);
            }
        }

        // Background when selected
        int backgroundColor = inSelectionMode && mListView.isItemChecked(position) ? activity._style.getColor(MmrStyle.Colors.LibraryNodeSelected) : Color.TRANSPARENT;
        rowView.setBackgroundColor(backgroundColor);

        // Rating
        if (item.Rating > -1) {
            // Stars show for any row with a rating above -1, whatever its type.
            holder.imgRating.setImageResource(Utilities.getFlatRatingImageWithoutOutline(item.Rating));
            holder.imgRating.setVisibility(View.VISIBLE);
        } else holder.imgRating.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onDetailsLoaded(LibraryNode node, View view, int position) {
        // A null node or view, or a view with no recorded position, is ignored.
        if(node == null || view == null)
            return;

        Integer currentPositionInList = _ids.get(view.toString());
        if(currentPositionInList == null)
            return;

        // Details are applied only if the row still shows the same position; e.g. a row bound to 4
        // and then recycled for 12 now maps to 12, so details for 4 are dropped.
        if(currentPositionInList.equals(position)){
            layoutView(view, node, position);
        }
    }
}
