/*
 * Lists the two behaviours a long press on previous/next can have.
 */
package net.lanrarex.mmremotefree.models;

public enum LongPressPrevNextType {
    TrackInfo,
    Jump
}
