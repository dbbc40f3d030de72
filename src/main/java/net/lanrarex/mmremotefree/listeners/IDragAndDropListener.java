/*
 * Callback contract receiving the from and to indexes of a drop.
 */
package net.lanrarex.mmremotefree.listeners;

public interface IDragAndDropListener
{
    void onDrop(int from, int to);
}
