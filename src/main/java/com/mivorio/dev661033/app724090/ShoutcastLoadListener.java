package com.mivorio.dev661033.app724090;

final class ShoutcastLoadListener implements StreamInfoTask.OnPlaylistListener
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
        if ((status == -3) ||
            (status == -1))
        {
            owner.lastBadHtml = html;
        }
    }
}
