/*
 * Whether bonus features are owned, not owned, or not yet known.
 */
package net.lanrarex.mmremotefree.models;

public enum BonusFeatureStatus {
    Unknown, Owned, NotOwned
}
