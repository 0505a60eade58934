/*
 * Callback for track details that removes the owner's dialog 3 and fills the owner's track info
 * from the item's title and description plus the details' artist, album and year, then refreshes
 * the views, marks info as showing and opens dialog 2.
 */
package com.mivorio.dev661033.app724090;

final class Audio243593TrackInfoListener
    implements OnTrackInfoListener
{

    Audio243593TrackInfoListener(Audio243593 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackDetails details)
    {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null details leaves artist, album and year as empty strings, so the dialog still opens
        // with only the title and description.
        if (details != null)
        {
            owner.trackInfoArtist = details.artist;
            owner.trackInfoAlbum = details.album;
            owner.trackInfoYear = details.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        // Here the dialog is prepared after the views are updated, the reverse of the order in
        // Audio243593ShowInfoRunnable.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

    private Audio243593 owner;
    private AudioItem item;
}
