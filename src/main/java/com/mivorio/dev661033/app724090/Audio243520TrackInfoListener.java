/*
 * Receives the possibly null TrackDetails for one item. It rewrites all six info fields of the
 * screen from that item and those details, refreshes the views and opens dialog 2. The item is
 * fixed at construction, so a result always lands on the item that requested it.
 */
package com.mivorio.dev661033.app724090;

final class Audio243520TrackInfoListener
    implements OnTrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackDetails trackdetails)
    {
        // Dialog 3 is removed before dialog 2 shows the track info.
        audio.removeDialog(3);
        audio.clearTrackInfo();
        // The title and description always come from the item, never from the file's tags.
        audio.trackInfoTitle = item.title;
        // Null details clear artist, album and year so no earlier track's values remain; the
        // comment field is always cleared.
        if (trackdetails != null)
        {
            audio.trackInfoArtist = trackdetails.artist;
            audio.trackInfoAlbum = trackdetails.album;
            audio.trackInfoYear = trackdetails.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoComment = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        // This is called after the fields and views are updated here, the reverse of the fallback
        // runnable's order.
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }

    Audio243520TrackInfoListener(Audio243520 outer, AudioItem audioItem)
    {
        audio = outer;
        item = audioItem;
    }

    final Audio243520 audio;
    final AudioItem item;
}
