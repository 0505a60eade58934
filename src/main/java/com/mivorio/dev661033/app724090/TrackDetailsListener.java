/*
 * Fills the owner's track-info fields from the looked-up details for one AudioItem, then removes
 * dialog 3 and shows dialog 2.
 */
package com.mivorio.dev661033.app724090;

final class TrackDetailsListener implements OnTrackInfoListener
{
    final Audio243595 owner;
    final AudioItem item;

    TrackDetailsListener(Audio243595 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackDetails trackDetails)
    {
        owner.removeDialog(3);
        // clearTrackInfo runs before any field is assigned, so whatever it resets cannot overwrite
        // the new values set below.
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // rather than left unset.
        if (trackDetails != null)
        {
            owner.trackInfoArtist = trackDetails.artist;
            owner.trackInfoAlbum = trackDetails.album;
            owner.trackInfoYear = trackDetails.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
