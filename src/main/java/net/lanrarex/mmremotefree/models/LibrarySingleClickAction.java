/*
 * Enumerates the choices for what a single click on a library entry does.
 */
package net.lanrarex.mmremotefree.models;

public enum LibrarySingleClickAction {
    Nothing,
    PlayNow,
    PlayNext,
    PlayLast,
    Select,
    ShowDetails,
    PlayFolderStartThis
}
