/*
 * Made by streamInfoListener for one item. A success goes to showTrackInfo with that item, and a
 * qualifying error message is stored in streamError for getLastBadStream.
 */
package com.mivorio.dev661033.app724090;

final class Audio245223TrackLoadCallback implements StreamInfoTask.OnStreamInfoListener {
    final Audio245223 audio;
    final AudioItem item;

    Audio245223TrackLoadCallback(Audio245223 activity, AudioItem audioItem) {
        this.audio = activity;
        this.item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamStats info) {
        // The stats are forwarded as received, and streamError is left as it was.
        this.audio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Only these error codes store the message in streamError. Any other code is dropped.
        if(errorCode == StreamInfoTask.ERROR_NO_STATS || errorCode == StreamInfoTask.ERROR_UNREACHABLE) {
            this.audio.streamError = message;
        }

    }
}
