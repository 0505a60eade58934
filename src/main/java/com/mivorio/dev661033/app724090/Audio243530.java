/*
 * Ties PlaylistScreen to the Audio243530 playlist. The constructor hands over the manager class,
 * its action prefix, a title, four track array resources and a playlist path. Playlist get and set
 * and the two busy checks go to Audio243530_PlaylistManager's statics. The factory methods build
 * helpers bound to this screen and an item, and those helpers write the info fields below
 * directly.
 */
package com.mivorio.dev661033.app724090;

/**
 * An audio screen that shows its playlist and the info of its tracks, with its own playlist
 * manager and track-info helpers.
 */
public class Audio243530 extends PlaylistScreen {
    String itemTitle;
    String artist;
    String album;
    String year;
    /** The stream's statistics. */
    String comment;
    String itemDescription;
    /**
     * Set true by setTrackInfo and by both info helpers before dialog 2 opens.
     */
    boolean infoLoaded;
    /** The stream whose statistics could not be had. */
    volatile String errorMessage;

    public Audio243530() {
        super(Audio243530_PlaylistManager.class, Audio243530_PlaylistManager.getActionPrefix(), R.string.Audio243530_activity_title, new int[]{R.array.Audio243530_track_files,
                R.array.Audio243530_track_titles, R.array.Audio243530_track_descriptions, R.array.Audio243530_track_types}, "Audio243530/playlist_13");
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio243530_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio243530_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio243530_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio243530_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    StreamInfoTask.OnStreamInfoListener streamInfoListener(AudioItem item) {
        // A fresh callback per request keeps the item it was made for.
        return new Audio243530TrackLoadCallback(this, item);
    }

    @Override
    OnTrackInfoListener trackInfoListener(AudioItem item) {
        return new Audio243530TrackInfoListener(this, item);
    }

    @Override
    Runnable infoFallback(AudioItem item) {
        return new Audio243530ShowInfoRunnable(this, item);
    }

    @Override
    Runnable infoErrorToast() {
        return new Audio243530ErrorToastRunnable(this);
    }

    @Override
    void setTrackInfo(String[] info) {
        // The fixed order is title, artist, album, year, comment, description. Fewer than six
        // entries throws ArrayIndexOutOfBoundsException part-way through, after the earlier fields
        // are written.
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
        // Returns a new array in the order that setTrackInfo expects, so saving and restoring
        // round-trip.
        return new String[]{itemTitle, artist, album, year, comment, itemDescription};
    }

    @Override
    String getLastBadStream() {
        // Holds whatever message the track-load callback last stored. It is never cleared here.
        return errorMessage;
    }
}
