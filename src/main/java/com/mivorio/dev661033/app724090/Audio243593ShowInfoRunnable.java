/*
 * Runnable that removes the owner's dialog 3, resets and prepares its track info, fills the title
 * and description from the item while leaving artist, album, year and shoutcast empty, refreshes
 * the views, then shows dialog 2.
 */
package com.mivorio.dev661033.app724090;

final class Audio243593ShowInfoRunnable
    implements Runnable
{

    Audio243593ShowInfoRunnable(Audio243593 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Clearing and preparing happen first, so the field values set next are the ones
        // updateTrackInfoViews shows.
        owner.clearTrackInfo();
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

    Audio243593 owner;
    AudioItem item;
}
