/*
 * Callback contract through which a found AServer is handed to its implementer.
 */
package net.lanrarex.mmremotefree.interfaces;

import net.lanrarex.mmremotefree.communication.AServer;

public interface IAutodetectListener
{
    void serverFound(AServer server);
}
