/*
 * Callback through which the track-info tasks deliver a file's tags.
 */
package com.mivorio.dev661033.app724090;

/** Told on the main thread of a file's tags, or of null when they can't be read. */
public interface OnTrackInfoListener {
    void onTrackInfo(TrackDetails details);
}
