package net.lanrarex.mmremotefree.activities;

/**
 * Defines four constants, Media, Playlist, Library and Search, ordered by declaration.
 */
public enum MainTab {
    Media,
    Playlist,
    Library,
    Search
}
