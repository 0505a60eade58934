/*
 * Listener that passes the stream stats for the requested item to the owner's showTrackInfo, and
 * on some errors keeps the returned HTML in the owner's lastBadHtml.
 */
package com.mivorio.dev661033.app724090;

final class TrackInfoPlaylistListener implements StreamInfoTask.OnStreamInfoListener {

    final Audio243610 owner;
    final AudioItem audioItem;

    TrackInfoPlaylistListener(Audio243610 recipient, AudioItem requestedItem) {
        owner = recipient;
        audioItem = requestedItem;
    }

    @Override
    public final void onStreamInfo(StreamStats shoutcastInfo) {
        owner.showTrackInfo(audioItem, shoutcastInfo);
    }

    @Override
    public final void onError(String html, int responseCode) {
        // Only these response codes keep the returned HTML on the owner; other errors are
        // dropped.
        if (responseCode == StreamInfoTask.ERROR_NO_STATS || responseCode == StreamInfoTask.ERROR_UNREACHABLE) {
            owner.lastBadHtml = html;
        }
    }
}
