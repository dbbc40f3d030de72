package net.lanrarex.mmremotefree.models;

/**
 * Lists the button pairs the permanent notification can show, or none.
 */
public enum PermanentNotificationButtonChoice {
    PrevNext,
    VolumeUpDown,
    RatingUpDown,
    None
}
