package net.lanrarex.mmremotefree.listeners;

/**
 * Generic completion callback, where T is the type of the result passed back.
 */
public interface IGeneralCallback<T>
{
    /**
     * Called when some work has been completed.
     * @param arg Something to return.
     */
    void completed(T arg);
}
