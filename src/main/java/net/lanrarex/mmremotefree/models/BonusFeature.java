/*
 * Enumerates the bonus features, with None meaning no feature.
 */
package net.lanrarex.mmremotefree.models;

public enum BonusFeature {
    None, Lyrics, LockControls, Widget, ComputerMenu, Notification, Shortcuts, SleepTimer, Equalizer
}
