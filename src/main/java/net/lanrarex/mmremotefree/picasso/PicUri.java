package net.lanrarex.mmremotefree.picasso;

import android.net.Uri;

import net.lanrarex.mmremotefree.models.LibraryNode;

public class PicUri
{
    public static boolean isList(Uri uri)
    {
        return uri.toString().split("_")[2].equals(Boolean.toString(true));
    }

    public static boolean isLibrary(Uri uri)
    {
        return uri.toString().split("_")[4].equals(Boolean.toString(true));
    }

    public static Uri create(LibraryNode node)
    {
        return create(node, false);
    }

    public static boolean hasNoArt(Uri uri)
    {
        // Albums never count as having no art. Other nodes do when the URI contains ".null", for
        // example with an art ID of "5.null".
        return !isAlbum(uri) && uri.toString().contains(".null");
    }

    public static Uri create(LibraryNode node, boolean isList)
    {
        return create(node, isList, false);
    }

    public static Uri createGeneric(LibraryNode node, boolean isList)
    {
        return createGeneric(node, isList, false);
    }
    private static Uri create(LibraryNode node, boolean isList, boolean isLibrary)
    {
        return Uri.parse("mmr://" + "_" + node.ArtID + "_" + isList + "_" + node.DataType.ordinal() + "_" + isLibrary);
    }

    private static Uri createGeneric(LibraryNode node, boolean isList, boolean isLibrary)
    {
        String k = node.ArtID;
        // A hash longer than one character replaces the ID with "-", so nodes that share art also
        // share a URI.
        if(node.getArtHash().length() > 1) k = "-." + node.getArtHash();

        return Uri.parse("mmr://" + "_" + k + "_" + isList + "_" + node.DataType.ordinal() + "_" + isLibrary);
    }

    public static Uri createLibrary(LibraryNode forRow)
    {
        return create(forRow, true, true);
    }

    public static boolean isAlbum(Uri uri)
    {
        return uri.toString().split("_")[3].equals(Integer.toString(LibraryNode.DataTypes.Album.ordinal()));
    }

    public static String cacheKey(Uri uri)
    {
        String candidate = getArtId(uri);

        // If the art hash part exists, we will use that as the cache key instead of the ID part.
        // This makes sure the same art on two different IDs uses the same cache.
        String hash = getArtPart(candidate);
        // Example: art ID "7.ab" gives the key "ab", or "ab_list" for a list image. "7.null" and
        // "7" keep the whole art ID as the key.
        if(hash.length() > 1 && !hash.equals("null")) candidate = hash;

        if(isList(uri)) candidate += "_list";

        return candidate;
    }

    public static String getArtId(Uri uri) {
        return uri.toString().split("_")[1];
    }

    public static String getArtPart(String id) {
        String[] parts = id.split("\\.");
        // An ID without exactly one dot gives an empty string, for example "7" or "7.a.b".
        if(parts.length != 2) return "";
        return parts[1];
    }

    public static boolean hasEmptyArtHash(Uri uri)
    {
        String hash = getArtPart(uri);
        // True when the hash part has fewer than two characters, which includes an art ID that
        // lacks a single dot.
        return hash == null || hash.length() < 2;
    }

    public static String getArtPart(Uri uri) {
        return getArtPart(getArtId(uri));
    }

    public static String getIdPart(Uri uri) {
        return getIdPart(getArtId(uri));
    }

    public static String getIdPart(String artIDPart) {
        String[] parts = artIDPart.split("\\.");
        if(parts.length != 2) return "";
        return parts[0];
    }

    public static String getDataTypePart(Uri uri) {
        return uri.toString().split("_")[3];
    }
}
