/*
 * Built by infoFallback for one item, whose title and description it copies in when run. Unlike
 * the details listener, it calls prepareTrackInfoDialog before any field is written rather than
 * after the views are refreshed.
 */
package com.mivorio.dev661033.app724090;

/**
 * Fallback that shows track info with only title and description; every other field is set to an
 * empty string.
 */
final class Audio243520ShowInfoRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoComment = "";
        audio.trackInfoDescription = item.description;
        // The views are refreshed only after all six fields hold their new values.
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    Audio243520ShowInfoRunnable(Audio243520 outer, AudioItem audioItem)
    {
        audio = outer;
        item = audioItem;
    }

    final Audio243520 audio;
    final AudioItem item;
}
