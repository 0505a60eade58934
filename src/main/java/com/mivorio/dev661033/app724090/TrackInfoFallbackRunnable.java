/*
 * Shows the owner's track-info dialog for one AudioItem with only its title and description,
 * leaving artist, album, year and Shoutcast fields empty.
 */
package com.mivorio.dev661033.app724090;

final class TrackInfoFallbackRunnable implements Runnable
{
    final Audio243595 owner;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio243595 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        // Unlike TrackDetailsListener, prepareTrackInfoDialog runs here before the fields are
        // filled, not after updateTrackInfoViews.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
