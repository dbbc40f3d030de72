package net.lanrarex.mmremotefree.models;

/**
 * Lists which volume, if any, is overridden: none, MediaMonkey or system.
 */
public enum OverriddenVolume {
    None,
    MediaMonkey,
    System
}
