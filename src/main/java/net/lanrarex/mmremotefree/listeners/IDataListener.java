/*
 * Callback contract that receives a StatusChangeReport describing a status change.
 */
package net.lanrarex.mmremotefree.listeners;

import net.lanrarex.mmremotefree.models.StatusChangeReport;

public interface IDataListener
{
    void onStatusChanged(StatusChangeReport report);
}
