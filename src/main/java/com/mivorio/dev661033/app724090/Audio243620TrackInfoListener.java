/*
 * Fills the info fields of one Audio243620 screen from the bound item and the TrackDetails passed
 * in, which may be null, and then opens dialog 2. Because the item is fixed at construction, the
 * result applies to the item that asked for it.
 */
package com.mivorio.dev661033.app724090;

final class Audio243620TrackInfoListener implements OnTrackInfoListener
{
	final Audio243620 audio;
	final AudioItem item;

	Audio243620TrackInfoListener(Audio243620 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackDetails trackDetails)
	{
		// Dialog 3 is removed before any field changes. Dialog 2 is shown only after the fields
		// are set and refreshed.
		audio.removeDialog(3);
		
		audio.clearTrackInfo();
		
		// The title and description come from the item, never from the details.
		audio.trackInfoTitle = item.title;
		// Without details, artist, album and year are set to empty strings.
		if (trackDetails != null)
		{
			audio.trackInfoArtist = trackDetails.artist;
			audio.trackInfoAlbum = trackDetails.album;
			audio.trackInfoYear = trackDetails.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Blanked on both branches, so details never supply trackInfoShoutcast.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.updateTrackInfoViews();

		// Set before showDialog(2), matching the fallback runnable.
		audio.showingTrackInfo = true;
		// Here the state is reset after the refresh, whereas the runnable without details resets
		// it before.
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);

	}
}
