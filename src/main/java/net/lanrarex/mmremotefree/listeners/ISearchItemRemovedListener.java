/*
 * Callback contract that receives the ISearchItem that was removed.
 */
package net.lanrarex.mmremotefree.listeners;

import net.lanrarex.mmremotefree.interfaces.ISearchItem;

public interface ISearchItemRemovedListener
{
    void onSearchItemRemoved(ISearchItem item);
}
