/*
 * Receives the outcome of a StreamInfoTask for one item: stats on success go to the owner's
 * showTrackInfo together with that item, and errors may keep the returned text in the owner's
 * lastBadHtml.
 */
package com.mivorio.dev661033.app724090;

final class Audio243593TrackLoadCallback implements StreamInfoTask.OnStreamInfoListener
{
    final Audio243593 owner;
    final AudioItem item;

    Audio243593TrackLoadCallback(Audio243593 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamStats info)
    {
        owner.showTrackInfo(item, info);
    }

    /**
     * For any other code nothing happens, and the owner's earlier lastBadHtml is left as it was.
     */
    @Override
    public final void onError(String lastHtml, int responseCode)
    {
        // only these codes keep the returned text
        if ((responseCode == StreamInfoTask.ERROR_NO_STATS) || (responseCode == StreamInfoTask.ERROR_UNREACHABLE))
        {
            owner.lastBadHtml = lastHtml;
        }
    }
}
