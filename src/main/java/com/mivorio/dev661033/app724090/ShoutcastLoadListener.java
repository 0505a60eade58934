/*
 * Receives stream-info results for one AudioItem and passes them to its Audio243595 owner: stats
 * go to showTrackInfo, and some errors leave their response text in lastBadHtml.
 */
package com.mivorio.dev661033.app724090;

final class ShoutcastLoadListener implements StreamInfoTask.OnStreamInfoListener
{
    final Audio243595 owner;
    final AudioItem item;

    ShoutcastLoadListener(Audio243595 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamStats info)
    {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int status)
    {
        // Keep the response text for these error codes
        if ((status == StreamInfoTask.ERROR_NO_STATS) ||
            (status == StreamInfoTask.ERROR_UNREACHABLE))
        {
            // Other error codes are ignored, so lastBadHtml keeps whatever value it held before.
            owner.lastBadHtml = html;
        }
    }
}
