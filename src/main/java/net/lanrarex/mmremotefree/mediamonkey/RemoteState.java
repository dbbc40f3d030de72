/*
 * Widget display states; see MmRemoteController.getWidgetState.
 */
package net.lanrarex.mmremotefree.mediamonkey;

public enum RemoteState {
    Regular,
    NoExtra,
    Error,
    NotLoaded
}
