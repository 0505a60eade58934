package com.mivorio.dev661033.app724090;

/**
 * Listener tied to one AudioItem. Shoutcast info is shown against that item.
 */
final class Audio243620TrackLoadCallback implements StreamInfoTask.OnPlaylistListener
{
	final Audio243620 audio;
	final AudioItem item;

	Audio243620TrackLoadCallback(Audio243620 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(StreamStats info)
	{
		audio.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String text, int notId)
	{
		// Only codes -3 and -1 keep the text.
		if (notId == -3 || notId == -1)
		{
			// Other codes leave lastBadHtml unchanged, so it may still hold text from an earlier
			// error.
			audio.lastBadHtml = text;
		}
	}

}
