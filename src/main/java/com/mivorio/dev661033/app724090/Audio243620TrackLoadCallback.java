/*
 * Stream-info callback for one Audio243620 item. The stats go to showTrackInfo together with that
 * item, and a qualifying error's text is stored in the screen's lastBadHtml.
 */
package com.mivorio.dev661033.app724090;

/**
 * Listener tied to one AudioItem. Shoutcast info is shown against that item.
 */
final class Audio243620TrackLoadCallback implements StreamInfoTask.OnStreamInfoListener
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
		// A success leaves lastBadHtml as it was.
		audio.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String text, int code)
	{
		// Only these codes keep the text.
		if (code == StreamInfoTask.ERROR_NO_STATS || code == StreamInfoTask.ERROR_UNREACHABLE)
		{
			// Other codes leave lastBadHtml unchanged, so it may still hold text from an earlier
			// error.
			audio.lastBadHtml = text;
		}
	}

}
