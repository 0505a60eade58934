/*
 * Plays one playlist at a time with a single MediaPlayer that is recreated for every track. play
 * releases the old player, loads the item (assets through a file descriptor under the playlist's
 * folder, everything else by its url) and prepares it asynchronously; onPrepared starts it,
 * onCompletion advances the playlist and onError stops. A PLAY for a playlist the service does not
 * hold fires the playlist's load PendingIntent and parks the track until onPlaylistLoaded hands
 * the playlist over. Each state change is copied into the playlist's playerState and broadcast
 * locally. The static running field lets static notices reach the live instance on the main
 * thread.
 */
package com.mivorio.dev661033.app724090;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player: plays a screen's playlist with MediaPlayer, streams and remote files by their uri,
 * assets by file descriptor. It is started with the actions that the get*Action methods name, and
 * bound for its getters; it tells its state by local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState {Preparing, Playing, Paused, Stopped}

    /**
     * Shared prefix of every action, extra and broadcast name this service uses.
     */
    private static final String PREFIX = "com.mivorio.dev661033.app724090.";
    /** The running service, for the playlist managers' notices. */
    private static AudioService running;

    /** The position in ms that the next track starts at. */
    public int startIndex;
    /**
     * Set while a PLAY waits for its playlist to load, and cleared when onPlaylistLoaded uses it,
     * so one load starts at most one track.
     */
    private boolean playWhenReady;
    /**
     * The track index that the waiting PLAY asked for, passed to play as it stands once the
     * playlist arrives.
     */
    private int pendingTrackIndex = -1;
    /**
     * The id that the loaded playlist must carry; null accepts any loaded playlist.
     */
    private String pendingPlaylistId;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Null whenever no track is loaded; hasTrack, getCurrentPosition, getDuration and seekTo rely
     * on that.
     */
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Set on creation and cleared in onDestroy only if it still points here, so an older
        // instance going down cannot clear a newer one.
        running = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or action matches no branch, because each test calls equals on the action
        // constant.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
            // The load path is taken only when a load intent is given and the service holds no
            // playlist, or holds one whose id differs from the requested one; with a null
            // requested id and a held playlist, the held one plays.
            if (loadIntent != null && (playlist == null || (playlistId != null && !playlistId.equals(playlist.id)))) {
                // The screen is gone: its manager loads the playlist, and the track plays when
                // the playlist arrives.
                pendingTrackIndex = index;
                pendingPlaylistId = playlistId;
                playWhenReady = true;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    broadcastError(e.getMessage());
                }
            } else if (index < 0 && state == PlayerState.Paused) {
                resume();
            } else {
                // Without an index, the playlist's current track is prepared again; with no
                // playlist the -1 makes play return at once.
                play(index >= 0 ? index : (playlist != null ? playlist.getCurrentIndex() : -1));
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                // play follows even when previous leaves the index unchanged, so the current track
                // restarts.
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            // When advance returns false, for example at the end of a playlist without repeat, the
            // current track keeps playing.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // The system does not restart the service by itself after killing it.
        return START_NOT_STICKY;
    }

    /** A manager loaded a playlist: a play that waits for it starts now. */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Posted to the main looper so it runs on the same thread as the start commands and player
        // callbacks; running is read when the post runs, not when it was made.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                if (service != null && service.playWhenReady && loaded != null
                        && (service.pendingPlaylistId == null || service.pendingPlaylistId.equals(loaded.id))) {
                    service.playlist = loaded;
                    service.playWhenReady = false;
                    // playWhenReady is cleared before play, so a second load notice does not start
                    // the track again.
                    service.play(service.pendingTrackIndex);
                }
            }
        });
    }

    /** A manager expanded a playlist: a stopped service that holds the unexpanded one lets it go. */
    static void onPlaylistExpanded(final Playlist unexpanded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                // Reference identity: only the exact unexpanded object is dropped, and only while
                // nothing plays, so a playing or paused track keeps its playlist.
                if (service != null && service.state == PlayerState.Stopped && service.playlist == unexpanded) {
                    service.playlist = null;
                }
            }
        });
    }

    private void play(int index) {
        // With no playlist or an invalid index, nothing changes and any current player keeps
        // going.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // The old player is released first, so at most one MediaPlayer exists.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // The asset path joins folder and url: folder "songs" with url "a.mp3" opens
                // "songs/a.mp3"; the descriptor is closed once setDataSource has taken it.
                try (AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + currentItem.url)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                player.setDataSource(currentItem.url);
            }
            // Preparing is set before prepareAsync, so position, duration and seekTo stay off
            // until onPrepared.
            setState(PlayerState.Preparing);
            broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
            broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                    .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            releasePlayer();
            setState(PlayerState.Stopped);
            broadcastError(currentItem.title + ": " + e.getMessage());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // startIndex is a position in ms, used once: 30000 seeks to 30 s on the next prepared
        // track and is then reset, so later tracks start at 0.
        if (startIndex > 0) {
            mp.seekTo(startIndex);
            startIndex = 0;
        }
        mp.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // When the playlist does not advance, for example at its end, the service releases the
        // player and reports Stopped.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        releasePlayer();
        setState(PlayerState.Stopped);
        broadcastError(getNowPlayingText() + ": error " + what + " (" + extra + ")");
        // Returning true marks the error handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    private void pause() {
        // Only a playing track pauses; a pause during Preparing is ignored and the track still
        // starts when prepared.
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void resume() {
        // Reached only from the Paused state, which pause sets only while a player exists.
        player.start();
        setState(PlayerState.Playing);
    }

    private void stop() {
        releasePlayer();
        setState(PlayerState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // Copied into the playlist so that holders of the playlist see the player's state
            // without binding.
            playlist.playerState = newState;
        }
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The playlist that the next play, previous and next act on. */
    public void setPlaylist(Playlist playlist) {
        // Swapping the playlist leaves the current track playing; only the next play, previous or
        // next uses the new one.
        this.playlist = playlist;
    }

    /** Whether a play that waits for its playlist to load starts when it arrives. */
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** Playing or about to play a live stream. */
    public boolean isStreaming() {
        // Also true while a live stream is still preparing.
        return currentItem != null && currentItem.type.isLive() && (state == PlayerState.Playing || state == PlayerState.Preparing);
    }

    public boolean hasTrack() {
        // True while preparing, playing or paused; false after stop or an error.
        return player != null;
    }

    public String getNowPlayingText() {
        return currentItem != null ? currentItem.title : "";
    }

    /** The position in ms, or -1 with no track under way. */
    public int getCurrentPosition() {
        // A preparing MediaPlayer cannot report a position, so -1 is given until onPrepared.
        return player != null && state != PlayerState.Preparing ? player.getCurrentPosition() : -1;
    }

    /** The track's length in ms, or -1 when unknown. */
    public int getDuration() {
        return player != null && state != PlayerState.Preparing ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (player != null && state != PlayerState.Preparing) {
            player.seekTo(ms);
            // The broadcast carries the requested position, not one read back from the player.
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", ms));
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // With no playlist the mode is dropped, and getRepeatMode then gives OFF.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }
}
