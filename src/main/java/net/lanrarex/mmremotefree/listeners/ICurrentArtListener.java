/*
 * No-argument callback contract signalling that the current art was updated.
 */
package net.lanrarex.mmremotefree.listeners;

public interface ICurrentArtListener
{
    void onCurrentArtUpdated();
}
