/*
 * Holds the state and helpers shared by the library node list adapters: the selection mode flag,
 * the list view whose checked items mark selected rows, the global list art switch and the row
 * menu listener. getHolder caches a row's child views in its tag, getResource picks a node's icon,
 * and subclasses bind each row in setNode.
 */
package net.lanrarex.mmremotefree.gui.arrayadapters;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.lanrarex.mmremotefree.R;
import net.lanrarex.mmremotefree.activities.MediaMonkeyRemoteActivity;
import net.lanrarex.mmremotefree.models.LibraryNode;

/**
 * Handles library nodes - artists, albums, tracks and so on.
 */
public abstract class LibraryNodeArrayAdapterBase extends ArrayAdapter<LibraryNode> {
    public boolean inSelectionMode;
    protected final ListView mListView;
    /**
     * Static, so switching it affects every adapter of this kind at once.
     */
    public static boolean ShowListArt = true;

    public View.OnClickListener onItemMoreClicked;

    public LibraryNodeArrayAdapterBase(MediaMonkeyRemoteActivity context, ListView listView, ArrayList<LibraryNode> items) {
        super(context, R.layout.librarynode_item, items);
        mListView = listView;
    }

    /**
     * This constructor starts with no items, for subclasses that supply their own count and items.
     */
    public LibraryNodeArrayAdapterBase(Context context, ListView listView) {
        super(context, R.layout.librarynode_item);
        mListView = listView;
    }

    protected NodeHolder getHolder(View view){
        NodeHolder holder;
        // The child views are looked up only on the first bind of a row and then read back from
        // its tag; this assumes nothing else stores a tag on the row view.
        if (view.getTag() == null) {
            holder = new NodeHolder();
            holder.menuButton = view.findViewById(R.id.btnNodeMenu);
            holder.txtTitle = view.findViewById(R.id.txtTitle);
            holder.txtAlbum = view.findViewById(R.id.txtAlbum);
            holder.txtArtist = view.findViewById(R.id.txtArtist);
            holder.txtLength = view.findViewById(R.id.txtLength);
            holder.imgRating = view.findViewById(R.id.imgStars);
            holder.imgIcon = view.findViewById(R.id.imgIcon);
            holder.imgTypeIcon = view.findViewById(R.id.imgTypeIcon);
            view.setTag(holder);
        } else {
            holder = (NodeHolder) view.getTag();
        }
        return holder;
    }

    protected int getResource(LibraryNode node) {
        int imageResource;
        
        // ByType nodes get the icon for their DataType, others the icon for their Icon; both
        // arrays are indexed by enum ordinal, so they need an entry per constant in enum order.
        if (node.Icon == LibraryNode.Icons.ByType)
            imageResource = LibraryNode.DataTypeIcons[node.DataType.ordinal()];
        else imageResource = LibraryNode.IconTypeIcons[node.Icon.ordinal()];
        
        return imageResource;
    }

    protected abstract void setNode(MediaMonkeyRemoteActivity context, View rowView, LibraryNode item, int position);

    // Caches the child views of a list row
    static class NodeHolder {
        public ImageView imgIcon;
        public TextView txtTitle;
        public TextView txtAlbum;
        public TextView txtArtist;
        public TextView txtLength;
        public ImageView imgRating;
        public ImageView menuButton;
        public ImageView imgTypeIcon;
    }

}
