/*
 * Holds the mutable state of one cached audio entry: its CacheState, which starts at NONE, the
 * keep-offline mark, the file name in the cache directory and a saved position in ms. empty()
 * gives a new default entry each time.
 */
package com.mivorio.dev661033.app724090;

/** One entry of an audio cache map: the state of an audio uri and of its downloaded file. */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /** The file is downloaded and kept. */
    public boolean keepOffline;
    /** The downloaded file's name inside the cache directory, or "". */
    public String fileName = "";
    /** The stored playback position, in ms. */
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
