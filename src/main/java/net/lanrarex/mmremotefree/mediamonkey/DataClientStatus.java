package net.lanrarex.mmremotefree.mediamonkey;

/**
 * Possible statuses for the client.
 */
public enum DataClientStatus {
    /**
     * The client holds unhandled errors.
     */
    Error,
    /**
     * The client is not idle and not in a erroneous state.
     */
    Working,
    /**
     * The client is currently inactive.
     */
    Idle,
}
