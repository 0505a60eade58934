package com.mivorio.dev661033.app724090;

final class TrackInfoPlaylistListener implements StreamInfoTask.OnPlaylistListener {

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
        // Only response codes -3 and -1 keep the returned HTML on the owner; other errors are
        // dropped.
        if (responseCode == -3 || responseCode == -1) {
            owner.lastBadHtml = html;
        }
    }
}
