/*
 * Stream-info callback made by streamInfoListener for one item. A success passes the stats and
 * that item to showTrackInfo, and an error may record its message for getLastBadStream.
 */
package com.mivorio.dev661033.app724090;

/**
 * Receives stream info for one audio item.
 */
final class Audio243520TrackLoadCallback
    implements StreamInfoTask.OnStreamInfoListener
{

    @Override
    public final void onStreamInfo(StreamStats info)
    {
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only these codes store the message; other errors are dropped.
        if (code == StreamInfoTask.ERROR_NO_STATS || code == StreamInfoTask.ERROR_UNREACHABLE)
        {
            // A later qualifying error overwrites the message, and a success leaves it as it was.
            audio.streamErrorMessage = message;
        }
    }

    Audio243520TrackLoadCallback(Audio243520 outer, AudioItem audioItem)
    {
        audio = outer;
        item = audioItem;
    }

    final Audio243520 audio;
    final AudioItem item;
}
