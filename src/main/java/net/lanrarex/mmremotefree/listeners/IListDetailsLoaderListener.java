/*
 * No-argument callback contract, invoked once details have been loaded.
 */
package net.lanrarex.mmremotefree.listeners;

public interface IListDetailsLoaderListener
{
    void onDetailsLoaded();
}
