package com.mivorio.dev661033.app724090;

/**
 * Callback tied to one item, so a late result is applied to the item that was requested.
 */
final class Audio243588$16
  implements StreamInfoTask.OnPlaylistListener
{
  final Audio243588 audio;
  final AudioItem item;

  Audio243588$16(Audio243588 paramAudio, AudioItem paramAudioItem)
  {
    this.audio = paramAudio;
    this.item = paramAudioItem;
  }

  @Override
  public final void onStreamInfo(StreamStats paramStreamStats)
  {
    this.audio.showTrackInfo(this.item, paramStreamStats);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // only these result codes keep the message
    if ((paramInt == -3) || (paramInt == -1))
      this.audio.errorMessage = paramString;
  }
}
