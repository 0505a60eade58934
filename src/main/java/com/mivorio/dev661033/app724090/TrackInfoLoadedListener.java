/*
 * Callback that fills the owner's track info fields when details arrive, then shows dialog 2 in
 * place of dialog 3. Title and description come from the requested item; artist, album and year
 * come from the details.
 */
package com.mivorio.dev661033.app724090;

final class TrackInfoLoadedListener implements OnTrackInfoListener {

    final Audio243610 owner;
    final AudioItem audioItem;

    TrackInfoLoadedListener(Audio243610 recipient, AudioItem requestedItem) {
        owner = recipient;
        audioItem = requestedItem;
    }

    @Override
    public final void onTrackInfo(TrackDetails trackDetail) {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = audioItem.title;
        // A null result still opens the dialog, with artist, album and year blank.
        if (trackDetail != null) {
            owner.trackInfoArtist = trackDetail.artist;
            owner.trackInfoAlbum = trackDetail.album;
            owner.trackInfoYear = trackDetail.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        // Unlike TrackInfoFallbackTask, the dialog is prepared here after the fields and views are
        // set.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
