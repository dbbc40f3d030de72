/*
 * Callback contract receiving a loaded LibraryNode together with its list View and position.
 */
package net.lanrarex.mmremotefree.listeners;

import android.view.View;

import net.lanrarex.mmremotefree.models.LibraryNode;

public interface IDetailsLoadedListener
{
    void onDetailsLoaded(LibraryNode item, View convertView, int position);
}
