/*
 * Made by streamInfoListener. A success forwards the stats with the bound item to showTrackInfo.
 * An error with a qualifying code is stored in errorMessage, which getLastBadStream returns.
 */
package com.mivorio.dev661033.app724090;

/**
 * Callback tied to one item, so a late result is applied to the item that was requested.
 */
final class Audio243530TrackLoadCallback
  implements StreamInfoTask.OnStreamInfoListener
{
  final Audio243530 audio;
  final AudioItem item;

  Audio243530TrackLoadCallback(Audio243530 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onStreamInfo(StreamStats stats)
  {
    // The stats are passed on as received.
    this.audio.showTrackInfo(this.item, stats);
  }

  @Override
  public final void onError(String message, int code)
  {
    // only these result codes keep the message
    if ((code == StreamInfoTask.ERROR_NO_STATS) || (code == StreamInfoTask.ERROR_UNREACHABLE))
      this.audio.errorMessage = message;
  }
}
