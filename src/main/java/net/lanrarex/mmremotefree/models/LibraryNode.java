/*
 * Models one entry of the remote music library, such as a song, folder, search or message, with
 * its display fields, its parent and its child list. Children come from the server through a
 * blocking, synchronized request. On the first load it fills Contents with placeholder songs for
 * the whole reported count, then puts each returned node into its Index slot. Async wrappers run
 * that request off the main thread and report to an IDetailsLoadedListener, and later batches are
 * fetched through a LibraryDetailsLoader created on first scroll. ContentsLoaded() reads the first
 * child to tell loaded, empty, failed and not-yet-loaded lists apart. Nodes convert to and from
 * JSON with short keys.
 */
package net.lanrarex.mmremotefree.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

import net.lanrarex.mmremotefree.Log;
import net.lanrarex.mmremotefree.R;
import net.lanrarex.mmremotefree.communication.AServer;
import net.lanrarex.mmremotefree.communication.Commands;
import net.lanrarex.mmremotefree.communication.NetworkRequest;
import net.lanrarex.mmremotefree.communication.NetworkResponse;
import net.lanrarex.mmremotefree.listeners.IDetailsLoadedListener;
import net.lanrarex.mmremotefree.mediamonkey.MmRemoteController;
import net.lanrarex.mmremotefree.picasso.PicUri;
import net.lanrarex.utilities.StringTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ConstantConditions")
public class LibraryNode {
    public final static int[] DataTypeIcons = {
        R.drawable.library_song,
        R.drawable.library_directory,
        R.drawable.library_playlist,
        R.drawable.library_error,
        R.drawable.library_information,
        R.drawable.library_search,
        R.drawable.library_song,
        R.drawable.library_error,
        R.drawable.library_genre,
        R.drawable.library_albumartist,
        R.drawable.library_album,
        R.drawable.library_artist,
        R.drawable.library_year,
        R.drawable.library_star,
        R.drawable.library_occasion,
        R.drawable.library_mood,
        R.drawable.library_tempo,
        R.drawable.library_star,
        R.drawable.library_classification,
        R.drawable.library_directory,
        R.drawable.library_song,
        R.drawable.library_alltracks,
        R.drawable.library_artist,
        R.drawable.library_album,
        R.drawable.library_album
    };

    public final static int[] IconTypeIcons = {
            R.drawable.library_error,
            R.drawable.empty,
            R.drawable.empty,
            R.drawable.library_search,
            R.drawable.library_error,
            R.drawable.library_error,
    };

    private final static String Label = LibraryNode.class.getSimpleName();
    /**
     * Turns on the debug logging in this class.
     */
    public static boolean talkToMe = false;
    public static final String DisplayPathSeparator = " > ";
    public static boolean UseAlbumArtist = false;
    /**
     * Set by setFolderContents to the node whose list holds this one. Placeholder and message
     * nodes made by the app have none, which ContentsLoaded() relies on.
     */
    public LibraryNode Parent;

    public boolean DetailsLoaded = false;
    public String Title = "", ID = "", Album = "", Artist = "", AlbumArtist = "", ArtID = "";
    public int Rating = -1;
    public String Length = "";
    public int NumericLength = -1;
    public Icons Icon = Icons.ByType;
    /**
     * Scroll state stored by Library.saveScroll and zeroed by Library.resetScroll.
     */
    public int ScrollPosition = 0, ScrollY = 0;
    /**
     * Final, so clearing it keeps the same list the LibraryDetailsLoader was built over.
     */
    public final ArrayList<LibraryNode> Contents = new ArrayList<>();
    public DataTypes DataType = DataTypes.Song;
    /**
     * Slot in the parent's Contents, taken from the server's "i" key; setFolderContents places the
     * node there.
     */
    public int Index = -1;
    /**
     * The search query JSON, sent as "additional" with each request and written as "ad" by
     * getJson(). It is null on non-search nodes and on searches never run.
     */
    private JSONObject additionalData;
    private LibraryDetailsLoader loader;

    public String getDataTypeString() {
        return Integer.toString(this.DataType.ordinal());
    }
    /**
     * An ID of "-1" or a container type such as Search or Collection is never playable, and every
     * other type is.
     */
    public boolean isPlayable() {
        if(ID.equals("-1")) {
            return false;
        }

        switch (DataType) {
            case Error:
            case Collection:
            case Information:
            case Search:
            case Classification:
                return false;
            default: return true;
        }
    }

    public boolean canBeAddedToPlaylist() {
        return this.isPlayable();
    }

    /**
     * Returns the second dot-separated part of ArtID, so "12.ab.cd" gives "ab" and, after
     * setEmptyArt, the result is "null". An ArtID with no dot gives "".
     */
    public String getArtHash() {
        if(ArtID == null || !ArtID.contains(".")) {
            return "";
        }

        return ArtID.split("\\.")[1];
    }

    /**
     * Compares by identity, so an equal copy such as one from duplicate() is not found and gives
     * -1.
     */
    public int getIndexOf(LibraryNode node) {
        for(int i = 0; i < Contents.size(); i++) {
            if(Contents.get(i) == node) {
                return i;
            }
        }

        return -1;
    }

    public boolean hasLyrics() {
        return (DataType == LibraryNode.DataTypes.Song || DataType == LibraryNode.DataTypes.StreamedSong);
    }

    public void setEmptyArt() {
        ArtID = ID + ".null";
    }

    /**
     * Prefixes parent titles until it reaches the root, which is left out: an album "X" under an
     * artist "Y" under the root gives "Y > X". Blank titles show as "[Untitled]".
     */
    public String getPath() {
        String path = StringTools.isNullOrEmpty(Title) ? "[Untitled]" : Title;
        LibraryNode next = Parent;

        while(next != null && !next.Title.equals("[root]")) {
            path = (StringTools.isNullOrEmpty(next.Title) ? "[Untitled]" : next.Title) + DisplayPathSeparator + path;
            next = next.Parent;
        }

        return path;
    }

    public boolean isFiltered() {
        return DataType == DataTypes.ArtistAlbum || DataType == DataTypes.GenreArtistAlbum;
    }

    /**
     * Every key is required; a missing one throws JSONException, which fails the whole list in
     * listFromArray. An unknown "dt" number becomes Error.
     */
    public static LibraryNode fromJson(JSONObject json) throws JSONException {
        LibraryNode node = new LibraryNode();
        node.ID = json.getString("id");
        node.Title = json.getString("t");
        node.DataType = typeFromInt(json.getInt("dt"));
        node.Album = json.getString("al");
        node.Artist = json.getString("ar");
        node.Rating = json.getInt("r");
        node.Length = json.getString("l");
        node.ArtID = json.getString("ai");
        node.NumericLength = json.getInt("nl");
        node.AlbumArtist = json.getString("aa");
        node.Index = json.getInt("i");
        return node;
    }

    public static ArrayList<LibraryNode> listFromArray(JSONArray array) throws JSONException {
        ArrayList<LibraryNode> nodes = new ArrayList<>();
        for(int i = 0; i < array.length(); i++) {
            nodes.add(fromJson(array.getJSONObject(i)));
        }
        return nodes;
    }

    /**
     * Clearing Contents makes the node read as unloaded, so the next load fetches new hits.
     * Dropping the loader lets onScroll build a fresh one.
     */
    public void setSearchQuery(SearchQuery searchQuery) throws JSONException {
        additionalData = searchQuery.getJson();
        Contents.clear();
        loader = null;
    }

    /**
     * Decides from the first child alone: no child means not loaded, an "empty" ID means loaded
     * and empty, and an Error child means the load failed.
     */
    public boolean ContentsLoaded()
    {
        if(Contents.size() < 1) {
            return false;
        }

        LibraryNode firstNode = Contents.get(0);
        if(!Objects.equals(Contents.get(0).ID, "empty")) {
            if (firstNode.DataType == DataTypes.Information && firstNode.Parent != this) {
                // A message node the app added (it has no parent) stands in for contents that are
                // not loaded; one the server listed is content.
                return false;
            }

            return firstNode.DataType != DataTypes.Error;
        }

        // An "empty" node stands for contents that are loaded and empty.
        return true;
    }

    /**
     * Uses the same keys as fromJson and writes "" for null strings, so the result can be read
     * back.
     */
    public JSONObject getJson() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("id", ID == null ? "" : ID);
        json.put("t", Title == null ? "" : Title);
        json.put("dt", DataType.ordinal());
        json.put("al", Album == null ? "" : Album);
        json.put("ar", Artist == null ? "" : Artist);
        json.put("r", Rating);
        json.put("l", Length == null ? "" : Length);
        json.put("i", Index);
        json.put("ai", ArtID == null ? "" : ArtID);
        json.put("nl", NumericLength);
        json.put("aa", AlbumArtist == null ? "" : AlbumArtist);

        if(additionalData != null) {
            json.put("ad", additionalData);
        }

        return json;
    }

    /**
     * Picasso's get() blocks and must run off the main thread. A failed fetch returns the bundled
     * no-art bitmap instead.
     */
    public Bitmap loadCoverImage(Context context) {
        try {
            return Picasso.with(context).load(PicUri.create(this)).get();
        } catch (IOException e) {
            Log.e(Label, "Failed to load album art, using default", e);
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.no_album_art);
        }
    }

    /**
     * The loader is made on the first scroll and reused until setSearchQuery drops it.
     */
    public void onScroll(int position, int count) {
        if(loader == null) {
            loader = new LibraryDetailsLoader(this);
        }
        loader.onScroll(position, count);
    }

    public enum DataTypes {
        Song,
        Folder,
        Playlist,
        Error,
        Information,
        Search,
        StreamedSong,
        Collection,
        Genre,
        AlbumArtist,
        Album,
        GenreArtist,
        Year,
        Rating,
        Occasion,
        Mood,
        Tempo,
        Quality,
        Classification,
        ComputerFolder,
        ComputerFile,
        AllTracks,
        Artist,
        GenreArtistAlbum,
        ArtistAlbum,
        NowPlaying,
    }

    /**
     * Maps the server's number to a constant by ordinal, so 5 gives Search. Values outside the
     * range, such as -1 or 99, become Error.
     */
    public static DataTypes typeFromInt(int type) {
        if(type < 0 || type >= DataTypes.values().length) {
            return DataTypes.Error;
        }

        return DataTypes.values()[type];
    }

    public enum Icons {
        ByType,
        Empty,
        Playing,
        Search,
        Error,
        DragNDrop
    }

    /**
     * Leaves one Error child, so ContentsLoaded() stays false and Library.hasError() reports it,
     * and the next load goes to the server again.
     */
    private void setErrorContents() {
        Contents.clear();

        LibraryNode info = new LibraryNode();
        info.DetailsLoaded = true;
        info.DataType = DataTypes.Error;
        info.Title = "Contents could not be loaded.";
        info.Artist = "Click here to try again.";
        Contents.add(info);

        DetailsLoaded = true;

        if(talkToMe) {
            Log.d(Label, "Set contents of '" + Title + "' to error.");
        }
    }

    /**
     * Copies display and identity fields only; the copy has no parent and no children, keeps Index
     * -1, and gets Icon Empty.
     */
    public LibraryNode duplicate() {
        LibraryNode node = new LibraryNode();
        copy(this, node);

        return node;
    }

    private static void copy(LibraryNode src, LibraryNode target) {
        target.ID = src.ID;
        target.Title = src.Title;
        target.Artist = src.Artist;
        target.Album = src.Album;
        target.AlbumArtist = src.AlbumArtist;
        target.DataType = src.DataType;
        target.Rating = src.Rating;
        target.Icon = Icons.Empty;
        target.Length = src.Length;
        target.NumericLength = src.NumericLength;
        target.ArtID = src.ArtID;
    }

    /**
     * Returns false for a null ArtID, one shorter than two characters, or one containing "null"
     * anywhere, as setEmptyArt() produces.
     */
    public boolean hasArt() {
        if(ArtID == null) {
            return false;
        }
        if(ArtID.length() < 2) {
            return false;
        }
        return !ArtID.contains("null");
    }

    /**
     * A parentless Song with DetailsLoaded false, titled by its slot, for example "Loading track 7
     * ...".
     */
    public static LibraryNode createEmptySong(int index) {
        LibraryNode node = new LibraryNode();
        node.DetailsLoaded = false;
        node.Title = "Loading track " + index + " ...";
        node.Artist = " ";
        node.Album = " ";
        return node;
    }

    /**
     * An Information node without a parent. With the ID "empty", ContentsLoaded() counts it as a
     * loaded empty list; with any other ID, it counts as not loaded.
     */
    public static LibraryNode createNavigationNode(String message, String id) {
        LibraryNode node = new LibraryNode();
        node.DetailsLoaded = true;
        node.DataType = LibraryNode.DataTypes.Information;
        node.Title = " ";
        node.Artist = message;
        node.ID = id;
        return node;
    }

    public static LibraryNode createNavigationNode(String message, String id, Icons icon) {
        LibraryNode node = createNavigationNode(message, id);
        node.Icon = icon;
        return node;
    }

    /**
     * A Search node with no query returns at once without calling back. Otherwise the first 20
     * children are fetched in the background, using the root command for the root node. The
     * callback gets this node and a count of 0 on the main thread even when the load was skipped
     * or failed.
     */
    public void loadFolderContentsAsync(final IDetailsLoadedListener callback)
    {
        if(isEmptySearch()) {
            return;
        }

        try {
            new AsyncTask<Integer, Void, Integer[]>() {
                @Override
                protected Integer[] doInBackground(Integer... ints) {
                    if(ContentsLoaded()) {
                        if(talkToMe) {
                            Log.d(Label, "Cancelling load because already loaded.");
                        }
                        return null;
                    }

                    return loadFolderContentsByCommand(Title.equals("[root]") ? Commands.GetRootLibraryNodes : Commands.GetLibraryContents, 0, 20);
                }

                @Override
                protected void onPostExecute(Integer[] indices) {
                    callback.onDetailsLoaded(LibraryNode.this, null, 0);
                }

            }.execute();
        } catch (Exception ex) {
            Log.e(Label, "Failed to load contents for " + Title, ex);
        }
    }

    /**
     * Not a pure check: for a Search node without a query, it also empties Contents and sets the
     * Artist line to a notice.
     */
    public boolean isEmptySearch() {
        if(DataType != DataTypes.Search || additionalData != null) {
            return false;
        }
        Contents.clear();
        Artist = "No search performed yet.";
        return true;
    }

    /**
     * The batch starts at the char's code with ten items. The callback's count is the Index of the
     * first returned node, or 0 when the load failed or returned nothing.
     */
    public void loadCharBatchAsync(final char query, final IDetailsLoadedListener callback)
    {
        try {
            new AsyncTask<Integer, Void, Integer[]>() {
                @Override
                protected Integer[] doInBackground(Integer... ints) {
                    return loadFolderContentsByCommand(Commands.GetLibraryContents, query);
                }

                @Override
                protected void onPostExecute(Integer[] num) {
                    callback.onDetailsLoaded(LibraryNode.this, null, num != null && num.length > 0 ? num[0] : 0);
                }

            }.execute();
        } catch (Exception ex) {
            Log.e(Label, "Failed to load contents for " + Title, ex);
        }
    }

    public synchronized Integer[] loadFolderContentsByCommand(final Commands commandType, int start) {
        return loadFolderContentsByCommand(commandType, start, 10);
    }
    /**
     * Synchronized on the node, so async loads and the details loader never fill Contents at the
     * same time. Any failure, including no server or a bad reply, leaves error contents and
     * returns null. On success it returns the Index of each node it placed.
     */
    public synchronized Integer[] loadFolderContentsByCommand(final Commands commandType, int start, int count)
    {
        try {
            if(talkToMe) {
                Log.d(Label, "Loading folder contents for '" + Title + "' from " + start + ", count=" + count);
            }

            NetworkRequest request = createBaseRequest(commandType, count);
            request.setData("start", start);
            request.setData("count", count);

            AServer server = MmRemoteController.getComOrShowMessage();
            if(server == null) {
                // Without a server the contents fail as a failed request does, so they are not
                // loaded again at once without end.
                setErrorContents();
                return null;
            }

            NetworkResponse response = server.sendRequest(request);
            return setFolderContents(response);
        } catch (Exception ex) {
            Log.e(Label, "Failed to load contents for " + Title, ex);
            setErrorContents();
        }
        return null;
    }

    /**
     * The node's ID and type ordinal select the list the server returns, and any search query is
     * sent along as "additional".
     */
    private NetworkRequest createBaseRequest(Commands commandType, int count) throws JSONException {
        NetworkRequest request = NetworkRequest.Create(commandType);
        request.Timeout = 30000;
        request.setData("count", count);
        request.setData("id", ID);
        request.setData("type", DataType.ordinal());
        if(additionalData != null) {
            request.setData("additional", additionalData);
        }

        return request;
    }

    private Integer[] setFolderContents(NetworkResponse response) throws JSONException
    {
        // A Search node also shows the failure in its Artist line.
        if (response == null || !response.Success()) {
            if (DataType == DataTypes.Search) {
                Artist = "Search failed.";
            }
            setErrorContents();
            return null;
        }

        ArrayList<LibraryNode> contents = listFromArray(response.getArray("d"));
        Integer[] indexes = new Integer[contents.size()];

        // The total number of children on the server, which may be more than this batch holds.
        // Where the locale groups digits with commas, a Search shows 1234567 as "Hits: 1 234 567".
        int totalContents = response.getInt("count");
        if(DataType == DataTypes.Search) {
            Artist = "Hits: " + String.format("%,d", totalContents).replace(",", " ");
        }

        // If nothing is loaded yet, fill the list with placeholder songs for the total count;
        // the downloaded nodes then replace their slots.
        if (!ContentsLoaded()) {
            Contents.clear();
            for(int i = 0; i < totalContents; i++)
            {
                Contents.add(createEmptySong(i));
            }
        }

        // set() needs Index inside the list: with a total of 50, indices 20 to 29 replace those
        // placeholder slots. An Index at or past the total throws, and the caller turns that into
        // error contents.
        for(int i = 0; i < contents.size(); i++)
        {
            LibraryNode node = contents.get(i);
            indexes[i] = node.Index;

            Contents.set(node.Index, node);
            node.Parent = this;
            node.DetailsLoaded = true;

            if(talkToMe) {
                Log.d(Label, "Added content for node " + node.ID + " (" + node.DataType + "): " + node.Title);
            }
        }

        // Reached only when the server reports a total of 0 or less and sends no nodes. The
        // "empty" node then marks the list as loaded.
        if (Contents.size() == 0) {
            if(DataType == DataTypes.ComputerFolder) {
                Contents.add(createNavigationNode("Looks like there's no music files in this folder!", "empty", Icons.ByType));
            } else {
                Contents.add(createNavigationNode("Looks like there's nothing here!", "empty", Icons.ByType));
            }
        }

        DetailsLoaded = true;

        if(talkToMe) {
            Log.d(Label, "Loaded contents for " + Title + " (" + Contents.size() + ")");
        }

        return indexes;
    }

    /**
     * Joins the display fields with no separator, with Rating written as its number.
     */
    public String everything() {
        return Title + Rating + Album + AlbumArtist + Artist + ArtID;
    }

    /**
     * Builds the play request: "t" holds the type ordinal, "p" the start position, and "i" the ID
     * as a string for playable nodes or the number -1 otherwise.
     */
    public static JSONObject getPlaySelectedNode(LibraryNode node, int startingPosition) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("t", node.DataType.ordinal());
        o.put("p", startingPosition);
        o.put("i", -1);

        if(node.isPlayable()) {
            o.put("i", node.ID);
        }

        return o;
    }
}
