/*
 * Built by infoFallback for one item. It calls prepareTrackInfoDialog before writing the fields,
 * whereas the details listener calls it after the views are refreshed.
 */
package com.mivorio.dev661033.app724090;

/**
 * Shows the info dialog from the item alone: title and description are kept, while artist, album,
 * year and comment are always blank.
 */
final class Audio243588ShowInfoRunnable
  implements Runnable
{
  final Audio243588 audio;
  final AudioItem item;

  Audio243588ShowInfoRunnable(Audio243588 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.clearTrackInfo();
    this.audio.prepareTrackInfoDialog();
    this.audio.itemTitle = this.item.title;
    this.audio.artist = "";
    this.audio.album = "";
    this.audio.year = "";
    this.audio.comment = "";
    this.audio.itemDescription = this.item.description;
    // The refresh comes after every field has its new value.
    this.audio.updateTrackInfoViews();
    this.audio.infoLoaded = true;
    this.audio.showDialog(2);
  }
}
