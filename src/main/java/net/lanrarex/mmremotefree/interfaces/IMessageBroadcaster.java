/*
 * Contract for showing a text message in either a long or a short form.
 */
package net.lanrarex.mmremotefree.interfaces;

public interface IMessageBroadcaster
{
    void showLongMessage(String message);

    void showShortMessage(String message);
}
