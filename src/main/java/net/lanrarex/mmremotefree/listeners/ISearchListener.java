/*
 * Callback contract that receives the SearchQuery to run when a search is requested.
 */
package net.lanrarex.mmremotefree.listeners;

import net.lanrarex.mmremotefree.models.SearchQuery;

public interface ISearchListener
{
    void onSearchRequested(SearchQuery query);
}
