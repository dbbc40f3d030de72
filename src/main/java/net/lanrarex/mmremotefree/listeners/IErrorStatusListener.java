/*
 * No-argument callback contract, invoked when the error status changes.
 */
package net.lanrarex.mmremotefree.listeners;

public interface IErrorStatusListener
{
    void onErrorStatusChanged();
}
