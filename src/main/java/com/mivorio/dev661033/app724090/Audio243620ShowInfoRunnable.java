/*
 * Made for one screen and item. It calls clearTrackInfo and prepareTrackInfoDialog before writing
 * any field, then refreshes the views and shows dialog 2.
 */
package com.mivorio.dev661033.app724090;

/**
 * Shows track info with only the item's title and description. Every detail field is an empty
 * string.
 */
final class Audio243620ShowInfoRunnable implements Runnable
{
	final Audio243620 audio;
	final AudioItem item;

	Audio243620ShowInfoRunnable(Audio243620 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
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
		// trackInfoShoutcast sits where the other screens' helpers write their comment field, and
		// it is always blanked here.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		// The refresh runs only once all six fields hold their new values.
		audio.updateTrackInfoViews();
	
		// Set before showDialog(2), as in the listener that has details.
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
