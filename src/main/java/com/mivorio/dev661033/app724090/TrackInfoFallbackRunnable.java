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
        // This shows only the title and description. Unlike TrackDetailsListener,
        // prepareTrackInfoDialog runs here before the fields are filled.
        owner.removeDialog(3);
        Audio243595.clearTrackInfo(owner);
        Audio243595.prepareTrackInfoDialog(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Audio243595.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
