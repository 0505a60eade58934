/*
 * Listener made by trackInfoListener for one item. It takes possibly null TrackDetails, rewrites
 * the six info fields of the screen from the item and those details, and then opens dialog 2.
 */
package com.mivorio.dev661033.app724090;

final class Audio243530TrackInfoListener
  implements OnTrackInfoListener
{
  final Audio243530 audio;
  final AudioItem item;

  Audio243530TrackInfoListener(Audio243530 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackDetails details)
  {
    // Dialog 3 is removed before dialog 2 is shown, so the two never appear together.
    this.audio.removeDialog(3);
    this.audio.clearTrackInfo();
    // The title and description come from the item even when the details are present.
    this.audio.itemTitle = this.item.title;
    // Null details still open the info dialog, with blank fields rather than values left from an
    // earlier track.
    if (details != null)
    {
      this.audio.artist = details.artist;
      this.audio.album = details.album;
      this.audio.year = details.year;
    }
    else
    {
      this.audio.artist = "";
      this.audio.album = "";
      this.audio.year = "";
    }
    // The comment is blank on both branches, so details never supply it.
    this.audio.comment = "";
    this.audio.itemDescription = this.item.description;
    this.audio.updateTrackInfoViews();
    this.audio.infoLoaded = true;
    // Called after the views are refreshed, which is the opposite order from the fallback
    // runnable.
    this.audio.prepareTrackInfoDialog();
    this.audio.showDialog(2);
  }
}
