/*
 * AudioService is tested on its own. Robolectric builds and creates it, StartedServices registers
 * it, and the tests reach it through its local binder with a two-track playlist, "One" and "Two".
 * Commands arrive as start intents carrying the service's own action strings and an optional track
 * index. Every local broadcast becomes a short event name, with any state, text or seek extra in
 * parentheses. That lets tests compare the exact order of notifications. Each command idles the
 * main looper so the shadow player's callbacks have run before checks.
 */
package com.mivorio.dev661033.app724090;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import audioserver.AudioServer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PREFIX = "com.mivorio.dev661033.app724090.";
    /**
     * Events in arrival order, such as STATE_CHANGED(Playing) or POSITION_CHANGED(4000); tests
     * clear it between phases.
     */
    private final List<String> events = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        StartedServices.clear();
        // Each track lasts 10000 ms with no preparation delay, so 11 s of looper time always
        // passes a track's end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // An intent filter rejects any intent carrying a category the filter lacks, so the default
        // category is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the common prefix, then appends each known extra present, always in the
                // order STATE, NOW_PLAYING_TEXT, SEEK_POSITION.
                String name = intent.getAction().substring((PREFIX + "broadcast.").length());
                for (String extra : new String[]{"STATE", "NOW_PLAYING_TEXT", "SEEK_POSITION"}) {
                    if (intent.hasExtra(PREFIX + "extra." + extra)) {
                        name += "(" + intent.getExtras().get(PREFIX + "extra." + extra) + ")";
                    }
                }
                events.add(name);
            }
        }, filter);
        controller = Robolectric.buildService(AudioService.class).create();
        StartedServices.register(controller.get());
        @SuppressWarnings("unchecked")
        LocalBinder<AudioService> binder = (LocalBinder<AudioService>) controller.get().onBind(new Intent());
        // The service is taken from the binder's reference, as a bound client would get it.
        service = binder.reference.get();
        // Two file tracks with empty third fields: index 0 is One, index 1 is Two.
        playlist = new Playlist.PlaylistExpander("screen", "screen/playlist").addTracks(
                new String[]{"http://localhost/one.mp3", "http://localhost/two.mp3"}, new String[]{"One", "Two"},
                new String[]{"", ""}, new String[]{"file", "file"}).build();
        service.setPlaylist(playlist);
    }

    private void command(String action, int trackIndex) {
        Intent intent = new Intent(action);
        // A negative index sends no TRACK_INDEX extra, so the service acts on its current track,
        // as play after pause does below.
        if (trackIndex >= 0) {
            intent.putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex);
        }
        controller.withIntent(intent).startCommand(0, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String nowPlaying() {
        return service.getNowPlayingText() + " " + service.getState();
    }

    @Test
    public void playsPausesResumesSeeksAndStops() {
        command(service.getPlayAction(), 0);
        // The first play sends preparing, then the track and text changes, then playing, in this
        // order.
        assertEquals(List.of("STATE_CHANGED(Preparing)", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED(One)", "STATE_CHANGED(Playing)"), events);
        assertEquals("One Playing", nowPlaying());
        assertEquals(10000, service.getDuration());
        events.clear();
        command(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        command(service.getPlayAction(), -1);
        assertTrue(service.isPlaying());
        service.seekTo(4000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4000, service.getCurrentPosition());
        command(service.getStopAction(), -1);
        // Pause and resume each send only a state change, while the seek sends POSITION_CHANGED
        // with 4000 before stop.
        assertEquals(List.of("STATE_CHANGED(Paused)", "STATE_CHANGED(Playing)", "POSITION_CHANGED(4000)", "STATE_CHANGED(Stopped)"), events);
        assertTrue(service.isStopped());
        // After stop the position reads -1.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void nextAndPreviousWrapAround() {
        // With two tracks, next from Two wraps to One and previous from One wraps back to Two, and
        // the playlist index follows.
        command(service.getPlayAction(), 0);
        command(service.getNextAction(), -1);
        assertEquals("Two Playing", nowPlaying());
        command(service.getNextAction(), -1);
        assertEquals("One Playing", nowPlaying());
        command(service.getPreviousAction(), -1);
        assertEquals("Two Playing", nowPlaying());
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        command(service.getPlayAction(), 0);
        // The default repeat mode moves One to Two at its end and stops after Two; ALL_TRACKS then
        // wraps Two to One, and ONE_TRACK replays One.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals("Two Playing", nowPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals("Two Stopped", nowPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        command(service.getPlayAction(), 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals("One Playing", nowPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals("One Playing", nowPlaying());
        // Setting the mode on the service writes it into the playlist.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
    }

    @Test
    public void shuffleKeepsTheCurrentTrack() {
        command(service.getPlayAction(), 1);
        // Shuffle is set on the playlist field directly, and the service reports that mode back.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        for (int i = 0; i < 5; i++) {
            playlist.shuffle();
            assertEquals("Two", playlist.getCurrentItem().title);
        }
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        command(service.getNextAction(), -1);
        assertNotEquals("Two", service.getNowPlayingText());
    }

    @Test
    public void aTrackThatCannotPlayIsReported() {
        // The shadow player throws IOException when given Two's source, so play ends stopped,
        // broadcasts ERROR and leaves no track.
        ShadowMediaPlayer.addException(org.robolectric.shadows.util.DataSource.toDataSource("http://localhost/two.mp3"),
                new java.io.IOException("unreachable"));
        command(service.getPlayAction(), 1);
        assertEquals("Two Stopped", nowPlaying());
        assertTrue(events.toString(), events.contains("ERROR"));
        assertFalse(service.hasTrack());
    }

    @Test
    public void playOfAPlaylistThatIsGoneWaitsForItsManager() throws Exception {
        AudioServer server = PlaylistManagersTest.startServer();
        // The playlist file is first written by the expand intent against a running server. The
        // server is then stopped, so the later load can only read the saved file.
        try {
            Audio243593_PlaylistManager.setCurrentPlaylist(PlaylistManagersTest.skeleton());
            RuntimeEnvironment.getApplication().startService(PlaylistManagersTest.expandIntent(PlaylistManagersTest.MANAGERS.get(3), "Audio243593_playlist.json"));
            StartedServices.settle();
        } finally {
            server.stop();
        }
        // With no playlist, the play intent carries the playlist id and a PendingIntent to the
        // load service; the service waits for that load and then plays its track 1.
        service.setPlaylist(null);
        Intent load = Audio243593_PlaylistManager.createLoadIntent(RuntimeEnvironment.getApplication(), "Audio243593_playlist.json");
        Intent play = new Intent(service.getPlayAction())
                .putExtra(PREFIX + "extra.TRACK_INDEX", 1)
                .putExtra(PREFIX + "extra.PLAYLIST_ID", "com.mivorio.dev661033.app724090.Audio243593")
                .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(RuntimeEnvironment.getApplication(), 1, load, 0));
        controller.withIntent(play).startCommand(0, 0);
        StartedServices.settle();
        assertEquals("Tone from the server Playing", nowPlaying());
        assertEquals("com.mivorio.dev661033.app724090.Audio243593", service.getPlaylist().id);
    }
}
