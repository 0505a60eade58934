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
        // Dialog 3 is removed before the track fields are refilled and dialog 2 is shown.
        owner.removeDialog(3);
        Audio243595.clearTrackInfo(owner);
        owner.trackTitle = item.title;
        // A null trackDetails still shows the dialog, with artist, album and year set to empty
        // strings rather than null.
        if (trackDetails != null)
        {
            owner.trackArtist = trackDetails.artist;
            owner.trackAlbum = trackDetails.album;
            owner.trackYear = trackDetails.year;
        }
        else
        {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Audio243595.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        Audio243595.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }
}
