/*
 * Holds one reading of a stream's SHOUTcast statistics, as filled by StreamInfoTask. A shared
 * empty instance stands for a reading that failed.
 */
package com.mivorio.dev661033.app724090;

/** The statistics that a SHOUTcast server gives for its stream. */
public class StreamStats {
    /**
     * One shared instance with zero counts and an empty title, so callers can test for it with ==.
     */
    private static final StreamStats NONE = new StreamStats();

    /** Not 0 while the stream is on air. */
    public int status;
    public int currentListeners;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    /** In kbit/s. */
    public int bitrate;
    /**
     * Package-private, so it is set from this package only; it starts empty rather than null.
     */
    String songTitle = "";

    /** No statistics; compared by identity. */
    public static StreamStats none() {
        return NONE;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
