/*
 * No-argument callback contract, invoked through onSafePlaylistChange.
 */
package net.lanrarex.mmremotefree.listeners;

public interface ISafePlaylistListener
{
    void onSafePlaylistChange();
}
