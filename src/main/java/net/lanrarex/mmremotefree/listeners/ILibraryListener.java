/*
 * Callback contract for library browsing events: directory changes, refresh and scroll requests,
 * and the start and end of work.
 */
package net.lanrarex.mmremotefree.listeners;

import net.lanrarex.mmremotefree.models.LibraryNode;

public interface ILibraryListener
{
    void onDirectoryChanged();

    void onRefreshRequested();

    void onScrollRequested(LibraryNode node, int index);

    void onStartedWorking();

    void onFinishedWorking();
}
