/*
 * Runnable that shows dialog 2 with only what the requested item already holds: its title and
 * description. trackInfoArtist, trackInfoAlbum, trackInfoYear and trackInfoShoutcast are left
 * blank. Here prepareTrackInfoDialog runs before the fields are set, and dialog 3 is removed
 * first.
 */
package com.mivorio.dev661033.app724090;

final class TrackInfoFallbackTask implements Runnable {

    final Audio243610 owner;
    final AudioItem audioItem;

    TrackInfoFallbackTask(Audio243610 recipient, AudioItem requestedItem) {
        owner = recipient;
        audioItem = requestedItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = audioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
