/*
 * Holds the only playback choice, which is also the preference default.
 */
package com.mivorio.dev661033.app724090;

/** How the player plays tracks, as the user chose in the podcast preferences. */
public enum StreamType {
    STREAM
}
