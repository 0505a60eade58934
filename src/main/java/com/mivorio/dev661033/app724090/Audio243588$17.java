package com.mivorio.dev661033.app724090;

final class Audio243588$17
  implements OnTrackInfoListener
{
  final Audio243588 audio;
  final AudioItem item;

  Audio243588$17(Audio243588 paramAudio, AudioItem paramAudioItem)
  {
    this.audio = paramAudio;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackDetails paramTrackDetails)
  {
    // Dialog 3 is removed before dialog 2 is shown, so the two never appear together.
    this.audio.removeDialog(3);
    this.audio.clearTrackInfo();
    this.audio.itemTitle = this.item.title;
    // Null details still open the info dialog, with blank fields rather than values left from an
    // earlier track.
    if (paramTrackDetails != null)
    {
      this.audio.artist = paramTrackDetails.artist;
      this.audio.album = paramTrackDetails.album;
      this.audio.genre = paramTrackDetails.year;
    }
    else
    {
      this.audio.artist = "";
      this.audio.album = "";
      this.audio.genre = "";
    }
    this.audio.comment = "";
    this.audio.itemDescription = this.item.description;
    this.audio.updateTrackInfoViews();
    this.audio.infoLoaded = true;
    this.audio.prepareTrackInfoDialog();
    this.audio.showDialog(2);
  }
}
