/*
 * Binds library nodes such as artists, albums and tracks into list rows. getView recycles or
 * inflates a row and passes it, with the node at that position, to setNode, which sets the texts,
 * the menu button, the type icon, the main icon, the selection background and the rating. The main
 * icon is a checkbox in selection mode, album art or a placeholder for album-type and song nodes,
 * and otherwise the node's resource icon.
 */
package net.lanrarex.mmremotefree.gui.arrayadapters;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import net.lanrarex.mmremotefree.MmrStyle;
import net.lanrarex.mmremotefree.R;
import net.lanrarex.mmremotefree.Utilities;
import net.lanrarex.mmremotefree.activities.MediaMonkeyRemoteActivity;
import net.lanrarex.mmremotefree.models.LibraryNode;
import net.lanrarex.mmremotefree.picasso.PicUri;

public class LibraryNodeArrayAdapter extends LibraryNodeArrayAdapterBase {

    private final MediaMonkeyRemoteActivity context;
    private final ArrayList<LibraryNode> items;
    private LibraryNode parentNode;

    public LibraryNodeArrayAdapter(MediaMonkeyRemoteActivity context, ListView listView, ArrayList<LibraryNode> items, LibraryNode parentNode) {
        super(context, listView, items);
        this.context = context;
        this.items = items;
        this.parentNode = parentNode;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        if(rowView==null) {
            LayoutInflater inflater = context.getLayoutInflater();
            rowView = inflater.inflate(R.layout.librarynode_item, null, true);
        }
        // A position outside items gets an empty song from createEmptySong instead of throwing,
        // e.g. position 5 in a five-item list.
        LibraryNode node = (position>=0&&position<=items.size()-1) ? items.get(position) : LibraryNode.createEmptySong(position);

        setNode(context, rowView, node, position);

        return rowView;
    }

    @Override
    protected void setNode(MediaMonkeyRemoteActivity activity, View view, LibraryNode node, int position){
        NodeHolder holder = getHolder(view);

        // The menu button carries the node in its tag and the ID as content description, so the
        // shared onItemMoreClicked listener can tell which row was tapped.
        holder.menuButton.setContentDescription(node.ID);
        holder.menuButton.setTag(node);
        holder.menuButton.setOnClickListener(onItemMoreClicked);

        // A blank or whitespace-only title shows "[Untitled]", except on Information nodes, which
        // keep their text; a Rating node with an empty title hides the title but keeps its space.
        holder.txtTitle.setText(node.Title.trim().equals("") && node.DataType != LibraryNode.DataTypes.Information ? "[Untitled]" : node.Title);
        holder.txtTitle.setTextColor(node.Icon== LibraryNode.Icons.Playing?Color.YELLOW:Color.WHITE);
        holder.txtTitle.setVisibility(node.DataType== LibraryNode.DataTypes.Rating && node.Title.equals("")?View.INVISIBLE:View.VISIBLE);

        holder.txtAlbum.setText(node.Album);
        holder.txtArtist.setText(LibraryNode.UseAlbumArtist? node.AlbumArtist: node.Artist);
        holder.txtLength.setText(node.Length);

        // Empty album or artist text uses GONE so the row collapses, unlike the title, which only
        // becomes INVISIBLE.
        holder.txtAlbum.setVisibility(node.Album.equals("")?View.GONE:View.VISIBLE);
        holder.txtArtist.setVisibility((LibraryNode.UseAlbumArtist? node.AlbumArtist: node.Artist).equals("")?View.GONE:View.VISIBLE);

        // The menu button is shown only outside selection mode, for nodes with a real ID (not
        // "-1") or the AllTracks node, and never for Information, Error, Collection or Search
        // nodes.
        if(!inSelectionMode &&
                (!node.ID.equals("-1") || node.DataType == LibraryNode.DataTypes.AllTracks) &&
                node.DataType != LibraryNode.DataTypes.Information &&
                node.DataType != LibraryNode.DataTypes.Error &&
                node.DataType != LibraryNode.DataTypes.Collection &&
                node.DataType != LibraryNode.DataTypes.Search){
            holder.menuButton.setVisibility(View.VISIBLE);
        }else holder.menuButton.setVisibility(View.INVISIBLE);

        int imageResource = getResource(node);

        holder.imgTypeIcon.setVisibility(View.VISIBLE);
        Picasso.with(activity).load(imageResource).into(holder.imgTypeIcon);

        // The "main" icon
        if (inSelectionMode) {
            holder.imgIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // In selection mode the main icon mirrors the list view's checked state for this
            // position.
            Picasso.with(activity).load(mListView.isItemChecked(position) ? R.drawable.checkbox_checked : R.drawable.checkbox).into(holder.imgIcon);

        } else if ((node.DataType == LibraryNode.DataTypes.Album || node.DataType == LibraryNode.DataTypes.GenreArtistAlbum || node.DataType == LibraryNode.DataTypes.ArtistAlbum) && !node.ID.equals("-1")) {
            // Art is fetched only when ShowListArt is on and the node has art, with the album
            // placeholder used while loading and on error; album-type nodes with ID "-1" skip this
            // branch.
            if (ShowListArt && node.hasArt()) {
                holder.imgIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                Picasso.with(activity).load(PicUri.createLibrary(node)).placeholder(R.drawable.library_album).error(R.drawable.library_album).into(holder.imgIcon);
            } else {
                holder.imgIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                Picasso.with(activity).load(R.drawable.library_album).into(holder.imgIcon);
            }

        } else if (node.DataType == LibraryNode.DataTypes.Song) {
            if (ShowListArt && node.hasArt()) {
                holder.imgIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                Picasso.with(activity).load(PicUri.createLibrary(node)).placeholder(R.drawable.no_album_art).error(R.drawable.no_album_art).into(holder.imgIcon);
            } else {
                holder.imgIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                Picasso.with(activity).load(R.drawable.no_album_art).into(holder.imgIcon);
            }

        } else {
            // A resource of -1 means no icon, so the main icon is set only otherwise.
            if(imageResource != -1){
                holder.imgIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                Picasso.with(activity).load(imageResource).into(holder.imgIcon);
            }
        }

        // Background when selected
        int backgroundColor = inSelectionMode && mListView.isItemChecked(position) ? activity._style.getColor(MmrStyle.Colors.LibraryNodeSelected) : Color.TRANSPARENT;
        // Every bind sets the background, so a recycled row that was selected goes back to
        // transparent.
        view.setBackgroundColor(backgroundColor);

        // Rating
        if ((node.DataType == LibraryNode.DataTypes.Song && node.Rating > -1) || (node.DataType == LibraryNode.DataTypes.Rating && !node.ID.equals("-1"))) {
            // Stars show for songs with a rating above -1 and for Rating nodes with a real ID.
            holder.imgRating.setImageResource(Utilities.getFlatRatingImageWithoutOutline(node.Rating));
            holder.imgRating.setVisibility(View.VISIBLE);
        } else holder.imgRating.setVisibility(View.INVISIBLE);
    }
}
