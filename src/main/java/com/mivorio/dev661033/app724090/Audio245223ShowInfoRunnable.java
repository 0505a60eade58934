/*
 * Built by infoFallback. It holds the screen and the item it was made for, and it always uses that
 * item even if another track is selected before it runs.
 */
package com.mivorio.dev661033.app724090;

final class Audio245223ShowInfoRunnable implements Runnable {
    final Audio245223 audio;
    final AudioItem item;

    Audio245223ShowInfoRunnable(Audio245223 activity, AudioItem audioItem) {
        this.audio = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Fallback that fills only the item's title and description and blanks the other fields
        // before showing dialog 2.
        this.audio.removeDialog(3);
        this.audio.clearTrackInfo();
        // Here prepareTrackInfoDialog runs before the fields are set. The details listener calls
        // it only after updating the views.
        this.audio.prepareTrackInfoDialog();
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoYear = "";
        this.audio.infoComment = "";
        this.audio.infoDescription = this.item.description;
        // The refresh comes once all six fields are written.
        this.audio.updateTrackInfoViews();
        this.audio.trackInfoReady = true;
        this.audio.showDialog(2);
    }
}
