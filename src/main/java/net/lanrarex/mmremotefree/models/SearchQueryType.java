package net.lanrarex.mmremotefree.models;

/**
 * Search categories, sent by ordinal, so their order sets the values sent.
 */
public enum SearchQueryType {
    Tracks,
    Albums,
    Artists,
    Genres,
    Everything,
    Folders
}
