/*
 * Single no-argument callback contract, invoked through onClose.
 */
package net.lanrarex.mmremotefree.listeners;

public interface ICloseListener
{
    void onClose();
}
