package net.lanrarex.mmremotefree.models;

/**
 * One track's fields: strings start empty and numbers start at -1.
 */
public class SongData {
    public String Title = "";
    public String Album = "";
    public String Artist = "";
    public int ID = -1;
    public int Rating = -1;
    public int Length = -1;
    public int Index = -1;
    public String ArtID = "";
}
