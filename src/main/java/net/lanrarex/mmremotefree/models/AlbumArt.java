/*
 * Holds one album art bitmap with its hash, title and load state; the nested enum marks no art,
 * loading, loaded or end of list.
 */
package net.lanrarex.mmremotefree.models;

import android.graphics.Bitmap;

public class AlbumArt {
    public Bitmap Art;
    public String Title;
    public String ArtHash;
    public ArtStatuses Status;

    public AlbumArt(Bitmap art, String artHash, String title, ArtStatuses status) {
        Art = art;
        Title = title;
        ArtHash = artHash;
        Status = status;
    }

    public enum ArtStatuses {
        NoArt, Loading, Art, EndOfList
    }
}
