/*
 * Connects PlaylistScreen to the Audio245223 playlist. The constructor supplies the manager class,
 * its action prefix, a title, four track array resources and a playlist path. Playlist get and set
 * go to the manager's getLastPlaylist and setLastPlaylist. The loading check answers with isBusy
 * and the saving check with isWorking. Each factory returns a helper bound to this screen and one
 * item, and those helpers write the info fields below directly.
 */
package com.mivorio.dev661033.app724090;

/**
 * An audio screen that shows its playlist and the info of its tracks, with its own playlist
 * manager and track-info helpers.
 */
public class Audio245223 extends PlaylistScreen {
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    /** The stream's statistics. */
    String infoComment;
    String infoDescription;
    /**
     * Set true by setTrackInfo and by both info helpers just before dialog 2 opens.
     */
    boolean trackInfoReady;
    /** The stream whose statistics could not be had. */
    volatile String streamError;

    public Audio245223() {
        super(Audio245223_PlaylistManager.class, Audio245223_PlaylistManager.getActionPrefix(), R.string.Audio245223_activity_title, new int[]{R.array.Audio245223_track_files,
                R.array.Audio245223_track_titles, R.array.Audio245223_track_descriptions, R.array.Audio245223_track_types}, "Audio245223/playlist_17");
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio245223_PlaylistManager.getLastPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio245223_PlaylistManager.setLastPlaylist(playlist);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio245223_PlaylistManager.isBusy(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio245223_PlaylistManager.isWorking(this);
    }

    @Override
    StreamInfoTask.OnStreamInfoListener streamInfoListener(AudioItem item) {
        // A new callback per request remembers which item it is for.
        return new Audio245223TrackLoadCallback(this, item);
    }

    @Override
    OnTrackInfoListener trackInfoListener(AudioItem item) {
        return new Audio245223TrackInfoListener(this, item);
    }

    @Override
    Runnable infoFallback(AudioItem item) {
        return new Audio245223ShowInfoRunnable(this, item);
    }

    @Override
    Runnable infoErrorToast() {
        return new Audio245223ErrorToastRunnable(this);
    }

    @Override
    void setTrackInfo(String[] info) {
        // The order is title, artist, album, year, comment, description. Fewer than six entries
        // throws after some fields have already changed.
        infoTitle = info[0];
        infoArtist = info[1];
        infoAlbum = info[2];
        infoYear = info[3];
        infoComment = info[4];
        infoDescription = info[5];
        trackInfoReady = true;
    }

    @Override
    String[] getTrackInfo() {
        // Builds a fresh array in the order that setTrackInfo reads, so the values round-trip.
        return new String[]{infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription};
    }

    @Override
    String getLastBadStream() {
        // Returns whatever the load callback last kept. Nothing here clears it.
        return streamError;
    }
}
