/*
 * Ties the generic PlaylistScreen to one playlist. The constructor passes the manager class, its
 * action prefix, a title string, four track array resources and a playlist path. The overrides
 * forward playlist storage and busy checks to Audio243520_PlaylistManager's statics. Each callback
 * factory returns a new helper bound to this screen and one item, and those helpers write the info
 * fields directly. setTrackInfo and getTrackInfo move the same six fields as one array in a fixed
 * order.
 */
package com.mivorio.dev661033.app724090;

/**
 * An audio screen that shows its playlist and the info of its tracks, with its own playlist
 * manager and track-info helpers.
 */
public class Audio243520 extends PlaylistScreen {
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    /** The stream's statistics. */
    String trackInfoComment;
    String trackInfoDescription;
    /**
     * Set true by setTrackInfo and by both info helpers just before dialog 2 is requested.
     */
    boolean showingTrackInfo;
    /** The stream whose statistics could not be had. */
    volatile String streamErrorMessage;

    public Audio243520() {
        super(Audio243520_PlaylistManager.class, Audio243520_PlaylistManager.getActionPrefix(), R.string.Audio243520_activity_title, new int[]{R.array.Audio243520_track_files,
                R.array.Audio243520_track_titles, R.array.Audio243520_track_descriptions, R.array.Audio243520_track_types}, "Audio243520/playlist_10");
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio243520_PlaylistManager.getSharedPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio243520_PlaylistManager.setSharedPlaylist(playlist);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio243520_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio243520_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    StreamInfoTask.OnStreamInfoListener streamInfoListener(AudioItem item) {
        // A new callback is made per request and keeps the item, so a late result is shown against
        // the item that asked for it.
        return new Audio243520TrackLoadCallback(this, item);
    }

    @Override
    OnTrackInfoListener trackInfoListener(AudioItem item) {
        return new Audio243520TrackInfoListener(this, item);
    }

    @Override
    Runnable infoFallback(AudioItem item) {
        return new Audio243520ShowInfoRunnable(this, item);
    }

    @Override
    Runnable infoErrorToast() {
        return new Audio243520ErrorToastRunnable(this);
    }

    @Override
    void setTrackInfo(String[] info) {
        // The order is title, artist, album, year, comment, description. An array shorter than six
        // entries throws ArrayIndexOutOfBoundsException after the earlier fields are already
        // written.
        trackInfoTitle = info[0];
        trackInfoArtist = info[1];
        trackInfoAlbum = info[2];
        trackInfoYear = info[3];
        trackInfoComment = info[4];
        trackInfoDescription = info[5];
        showingTrackInfo = true;
    }

    @Override
    String[] getTrackInfo() {
        // Builds a fresh array in the same order that setTrackInfo reads, so the two round-trip.
        return new String[]{trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoComment, trackInfoDescription};
    }

    @Override
    String getLastBadStream() {
        return streamErrorMessage;
    }
}
