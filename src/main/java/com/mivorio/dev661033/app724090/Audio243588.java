/*
 * Connects PlaylistScreen to the Audio243588 playlist. The constructor supplies the manager class,
 * its action prefix, a title, four track array resources and a playlist path. Playlist storage and
 * the busy checks are forwarded to Audio243588_PlaylistManager's statics. Each factory returns a
 * helper bound to this screen and one item, and those helpers write the info fields directly.
 */
package com.mivorio.dev661033.app724090;

/**
 * An audio screen that shows its playlist and the info of its tracks, with its own playlist
 * manager and track-info helpers.
 */
public class Audio243588 extends PlaylistScreen {
    String itemTitle;
    String artist;
    String album;
    String year;
    /** The stream's statistics. */
    String comment;
    String itemDescription;
    /**
     * Set true by setTrackInfo and by both info helpers right before dialog 2 is shown.
     */
    boolean infoLoaded;
    /** The stream whose statistics could not be had. */
    volatile String errorMessage;

    public Audio243588() {
        super(Audio243588_PlaylistManager.class, Audio243588_PlaylistManager.getActionPrefix(), R.string.Audio243588_activity_title, new int[]{R.array.Audio243588_track_files,
                R.array.Audio243588_track_titles, R.array.Audio243588_track_descriptions, R.array.Audio243588_track_types}, "Audio243588/playlist_16");
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio243588_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio243588_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio243588_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio243588_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    StreamInfoTask.OnStreamInfoListener streamInfoListener(AudioItem item) {
        // A new callback per request remembers which item it belongs to.
        return new Audio243588TrackLoadCallback(this, item);
    }

    @Override
    OnTrackInfoListener trackInfoListener(AudioItem item) {
        return new Audio243588TrackInfoListener(this, item);
    }

    @Override
    Runnable infoFallback(AudioItem item) {
        return new Audio243588ShowInfoRunnable(this, item);
    }

    @Override
    Runnable infoErrorToast() {
        return new Audio243588ErrorToastRunnable(this);
    }

    @Override
    void setTrackInfo(String[] info) {
        // The order is title, artist, album, year, comment, description. An array with fewer than
        // six entries throws after the earlier fields are already written.
        itemTitle = info[0];
        artist = info[1];
        album = info[2];
        year = info[3];
        comment = info[4];
        itemDescription = info[5];
        infoLoaded = true;
    }

    @Override
    String[] getTrackInfo() {
        // Returns a fresh array in the same order that setTrackInfo reads, so the two round-trip.
        return new String[]{itemTitle, artist, album, year, comment, itemDescription};
    }

    @Override
    String getLastBadStream() {
        // This is the last message the load callback kept. Nothing here resets it.
        return errorMessage;
    }
}
