/*
 * Listener made by trackInfoListener for one Audio245223 item. When a result arrives, it rewrites
 * all six info fields from that item and the possibly null TrackDetails, refreshes the views and
 * opens dialog 2.
 */
package com.mivorio.dev661033.app724090;

final class Audio245223TrackInfoListener implements OnTrackInfoListener {
    final Audio245223 audio;
    final AudioItem item;

    Audio245223TrackInfoListener(Audio245223 activity, AudioItem audioItem) {
        this.audio = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackDetails details) {
        // Dialog 3 is removed first and dialog 2 shown last, after every info field is filled.
        this.audio.removeDialog(3);
        this.audio.clearTrackInfo();
        // The title and description are always taken from the item, even when details exist.
        this.audio.infoTitle = this.item.title;
        if(details != null) {
            this.audio.infoArtist = details.artist;
            this.audio.infoAlbum = details.album;
            this.audio.infoYear = details.year;
        } else {
            // Blanks stop the dialog from showing the previous track's artist, album or year.
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoYear = "";
        }

        // Blank on both branches, so the comment never comes from the details and never carries
        // over from earlier text.
        this.audio.infoComment = "";
        this.audio.infoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        // Set before showDialog so the dialog finds the info ready.
        this.audio.trackInfoReady = true;
        // Runs after the views are refreshed, the opposite order from the fallback runnable.
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(2);
    }
}
