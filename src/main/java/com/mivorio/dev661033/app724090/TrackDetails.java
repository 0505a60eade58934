/*
 * Holds a track's tags, each starting empty rather than null.
 */
package com.mivorio.dev661033.app724090;

/** The tags of an audio file. */
public class TrackDetails {
    public String artist = "";
    public String album = "";
    public String year = "";
}
