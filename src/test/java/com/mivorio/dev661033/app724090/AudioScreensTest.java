/*
 * Each audio screen is driven through Robolectric as a user would use it. A screen opens from the
 * intent StartScreens.tap builds, loads its playlist from the local audio server, and is then
 * tapped, long-pressed and used through its menus. Assertions read back the rows, labels, toasts
 * and dialogs, and the AudioService and AudioCacheService found through StartedServices. Each test
 * loops over SCREENS or ALL_SCREENS and calls fresh() at the top of each pass. Helpers follow one
 * rhythm: after an action, StartedServices.settle() runs before checks. The exception is choose(),
 * which leaves the started intents for the test to inspect.
 */
package com.mivorio.dev661033.app724090;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import audioserver.AudioServer;

/** The complete audio screens, each opened from the start screen with the services and server it uses. */
@RunWith(RobolectricTestRunner.class)
public class AudioScreensTest {
    /**
     * The playback, share, refresh and download tests loop only over these screens; the
     * playlist-loading and track-info tests use ALL_SCREENS.
     */
    static final List<Class<? extends MivorioActivity>> SCREENS = List.of(Audio243593.class, Audio243595.class, Audio243610.class, Audio243620.class);
    /** With the screens that show only their playlist and track info. */
    static final List<Class<? extends MivorioActivity>> ALL_SCREENS = List.of(Audio243520.class, Audio243530.class, Audio243588.class,
            Audio243593.class, Audio243595.class, Audio243610.class, Audio243620.class, Audio245223.class);
    /**
     * Served by the audio server started in setUp for the row 1 track; the download, share and
     * metadata checks compare against it, and the slow-server test binds port 47824 itself.
     */
    private static final String FILE_URL = "http://localhost:47824/track.wav";
    /**
     * A test may stop the server and set this to null to take it offline; fresh() restarts it and
     * tearDown skips a null, so a stopped server is never stopped twice.
     */
    private AudioServer server;

    @Before
    public void setUp() throws Exception {
        // External storage reads as mounted for every test, so code that checks its state finds it
        // available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every source the shadow MediaPlayer prepares reports 10000 ms with no preparation delay;
        // this is where the "0:10" total label comes from.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        server = PlaylistManagersTest.startServer();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /** Each screen starts with the server running and the services new, as the app starts anew. */
    private void fresh() throws Exception {
        // A previous pass or test may have stopped and cleared the server, so it is started again
        // and each screen finds its playlist source online.
        if (server == null) {
            server = PlaylistManagersTest.startServer();
        }
        // Clears Robolectric's record of started service intents, so a later getNextStartedService
        // returns only this pass's intents.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // The registry is cleared before it hosts the bound services again, so each pass gets new
        // service instances rather than ones holding the previous screen's playlist or modes.
        StartedServices.clear();
        StartedServices.hostBoundServices();
    }

    /**
     * Runs create, start and resume, then lets the services the screen started finish. It then
     * makes the window visible and settles again, so anything posted on becoming visible has also
     * run. Callers get a resumed, visible screen with its playlist loaded.
     */
    static <T extends Activity> ActivityController<T> open(Class<T> screen, Intent launch) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, launch).setup();
        StartedServices.settle();
        controller.visible();
        StartedServices.settle();
        return controller;
    }

    static RecyclerView list(Activity screen) {
        // Robolectric does no real layout pass, so the list is measured and laid out at a fixed
        // 480x1600 each call; without this findViewHolderForAdapterPosition returns null and rows
        // reflect stale data.
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    static View row(Activity screen, int position) {
        // Throws NullPointerException when no view holder exists at that position, for example
        // past the adapter's item count.
        return list(screen).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The text of one of the row's views: R.id.row_title or R.id.row_status. */
    static String rowText(Activity screen, int position, int id) {
        return ((TextView) row(screen, position).findViewById(id)).getText().toString();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The row's long-press menu, as the screen and its adapter build it. */
    static List<MenuItem> rowMenu(Activity screen, int position) {
        View row = row(screen, position);
        final List<MenuItem> items = new ArrayList<>();
        // A dynamic proxy stands in for the ContextMenu. Each four-argument add call becomes a
        // RoboMenuItem, recorded in call order with its group id, item id and title. The title is
        // expected as a string resource id.
        ContextMenu menu = (ContextMenu) java.lang.reflect.Proxy.newProxyInstance(ContextMenu.class.getClassLoader(),
                new Class<?>[]{ContextMenu.class}, (proxy, method, args) -> {
                    if (method.getName().equals("add") && args.length == 4) {
                        RoboMenuItem item = new RoboMenuItem((Integer) args[1]);
                        item.setGroupId((Integer) args[0]);
                        item.setTitle(screen.getString((Integer) args[3]));
                        items.add(item);
                        return item;
                    }
                    // Any other call gets a default: false for boolean returns, 0 for other
                    // primitive and void returns, and the proxy itself for object returns, so
                    // chained calls on the menu keep working.
                    return method.getReturnType().isPrimitive() ? (method.getReturnType() == boolean.class ? false : 0) : proxy;
                });
        // Calls the listener the adapter set on the row directly, with no menu info, as a long
        // press would.
        shadowOf(row).getOnCreateContextMenuListener().onCreateContextMenu(menu, row, null);
        return items;
    }

    /** Chooses the row's menu item of the group; what that starts waits for the next settle. */
    static void choose(Activity screen, int position, int group) {
        for (MenuItem item : rowMenu(screen, position)) {
            if (item.getGroupId() == group) {
                // Goes through the screen's own onContextItemSelected with the item's group id;
                // only the first item of that group is chosen.
                screen.onContextItemSelected(item);
                return;
            }
        }
        // Fails the test when the row's menu lacks the group, as when an action is asked of a row
        // in a cache state that doesn't offer it.
        throw new AssertionError("no item of group " + group + " for row " + position);
    }

    static void select(Activity screen, int position, int group) {
        // choose followed by settle, for tests that check the outcome of the action rather than
        // the intents it started.
        choose(screen, position, group);
        StartedServices.settle();
    }

    /**
     * Group ids in the order the listener added them; tests compare whole lists, so both order and
     * count matter.
     */
    static List<Integer> groups(Activity screen, int position) {
        List<Integer> groups = new ArrayList<>();
        for (MenuItem item : rowMenu(screen, position)) {
            groups.add(item.getGroupId());
        }
        return groups;
    }

    static void menu(Activity screen, int id) {
        // Uses the toolbar's own item when its menu holds that id, otherwise a bare RoboMenuItem
        // with the id, so the handler still receives ids the toolbar menu doesn't contain.
        screen.onOptionsItemSelected(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id) != null
                ? ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id) : new RoboMenuItem(id));
        StartedServices.settle();
    }

    static void click(Activity screen, int id) {
        // performClick runs the view's listener synchronously; the settle then lets the service
        // commands it sent take effect.
        screen.findViewById(id).performClick();
        StartedServices.settle();
    }

    @Test
    public void opensWithItsExpandedPlaylistThenLoadsItFromItsFile() throws Exception {
        for (Class<? extends MivorioActivity> screen : ALL_SCREENS) {
            fresh();
            ActivityController<? extends MivorioActivity> first = open(screen, StartScreens.tap(screen));
            RecyclerView.Adapter<?> adapter = list(first.get()).getAdapter();
            // Four rows after expansion, with row 3 titled by its file name.
            assertEquals(4, adapter.getItemCount());
            assertEquals("track.wav", rowText(first.get(), 3, R.id.row_title));
            // Expansion saves the playlist in the app's private files as
            // <ScreenName>_playlist.json, which the second opening depends on.
            assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath(screen.getSimpleName() + "_playlist.json").exists());
            first.pause().stop().destroy();
            // With the server stopped and cleared, the reopened screen can get its four rows only
            // from that saved file.
            server.stop();
            server = null;
            Activity second = open(screen, StartScreens.tap(screen)).get();
            assertEquals(4, list(second).getAdapter().getItemCount());
        }
    }

    @Test
    public void tapOnATrackPlaysIt() throws Exception {
        for (Class<? extends MivorioActivity> screen : SCREENS) {
            fresh();
            Activity activity = open(screen, StartScreens.tap(screen)).get();
            // Row 1 is the server's file track: clicking it plays it, and the toolbar title and
            // pause button follow the service.
            row(activity, 1).performClick();
            StartedServices.settle();
            AudioService player = StartedServices.get(AudioService.class);
            assertTrue(player.isPlaying());
            assertEquals("Tone from the server", player.getNowPlayingText());
            assertEquals("Tone from the server", text(activity, R.id.track_title));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        }
    }
    @Test
    public void controlsPlayPauseStepSeekAndStop() throws Exception {
        for (Class<? extends MivorioActivity> screen : SCREENS) {
            fresh();
            Activity activity = open(screen, StartScreens.tap(screen)).get();
            row(activity, 0).performClick();
            StartedServices.settle();
            AudioService player = StartedServices.get(AudioService.class);
            // Text and state joined, so one check proves row 0's "Tone" is playing.
            assertEquals("Tone Playing", player.getNowPlayingText() + " " + player.getState());
            click(activity, R.id.pause);
            assertTrue(player.isPaused());
            click(activity, R.id.play);
            assertTrue(player.isPlaying());
            // From row 0, next lands on row 1's track and previous returns to row 0's.
            click(activity, R.id.next);
            assertEquals("Tone from the server", player.getNowPlayingText());
            click(activity, R.id.prev);
            assertEquals("Tone", player.getNowPlayingText());
            SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
            // Calls the seek bar listener directly as a user drag (fromUser true) to 4000 ms;
            // idling the main looper lets the seek and the label update run, and 4000 ms shows as
            // 0:04.
            shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(4000, player.getCurrentPosition());
            assertEquals("0:04", text(activity, R.id.time_current));
            // stop arrives as a menu action; afterwards the play button is visible again.
            menu(activity, R.id.stop);
            assertTrue(player.isStopped());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        }
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreRemembered() throws Exception {
        for (Class<? extends MivorioActivity> screen : SCREENS) {
            fresh();
            ActivityController<? extends MivorioActivity> controller = open(screen, StartScreens.tap(screen));
            Activity activity = controller.get();
            row(activity, 0).performClick();
            StartedServices.settle();
            AudioService player = StartedServices.get(AudioService.class);
            // The first repeat indicator click steps to ONE_TRACK and toasts it.
            click(activity, R.id.indicator_repeat);
            assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
            assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
            // The menu sets ALL_TRACKS directly rather than stepping.
            menu(activity, R.id.repeat_mode_all);
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
            click(activity, R.id.indicator_shuffle);
            assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
            assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
            // Turning shuffle on keeps the current track, so the service's playlist still points
            // at Tone.
            assertEquals("Tone", player.getPlaylist().getCurrentItem().title);
            int shown = 0;
            // Shuffling may reorder the rows, so the row showing the server track is found by its
            // title.
            while (!"Tone from the server".equals(rowText(activity, shown, R.id.row_title))) {
                shown++;
            }
            row(activity, shown).performClick();
            StartedServices.settle();
            assertEquals(screen.getSimpleName(), "Tone from the server", player.getNowPlayingText());
            menu(activity, R.id.shuffle_mode_off);
            assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
            // fresh() isn't called before reopening, so the same service carries the modes across
            // the destroyed screen.
            controller.pause().stop().destroy();
            StartedServices.settle();

            Activity again = open(screen, StartScreens.tap(screen)).get();
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, StartedServices.get(AudioService.class).getRepeatMode());
            // The next indicator click steps from the remembered ALL_TRACKS to off.
            click(again, R.id.indicator_repeat);
            assertEquals(again.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void timeLabelsRunWhilePlayingAndBlinkWhilePaused() throws Exception {
        for (Class<? extends MivorioActivity> screen : SCREENS) {
            fresh();
            Activity activity = open(screen, StartScreens.tap(screen)).get();
            row(activity, 1).performClick();
            StartedServices.settle();
            // The total comes from the 10000 ms duration set in setUp.
            assertEquals("0:10", text(activity, R.id.time_total));
            // 3.1 s of main-looper time advances playback; the current label shows whole seconds,
            // so 3100 ms reads 0:03.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
            assertEquals("0:03", text(activity, R.id.time_current));
            click(activity, R.id.pause);
            View time = activity.findViewById(R.id.time_current);
            // While paused, the current-time label toggles visibility, so after 500 ms it must
            // differ from its state right after pausing.
            int before = time.getVisibility();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertTrue(before != time.getVisibility());
        }
    }

    @Test
    public void shareSendsTheTrackOrTheNowPlayingText() throws Exception {
        for (Class<? extends MivorioActivity> screen : SCREENS) {
            fresh();
            Activity activity = open(screen, StartScreens.tap(screen)).get();
            // Group 4 on row 0 shares that row before anything plays; the text holds only the
            // listening_to line for Tone.
            select(activity, 0, 4);
            Intent share = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals(activity.getString(R.string.listening_to, "Tone"), share.getStringExtra(Intent.EXTRA_TEXT));
            row(activity, 1).performClick();
            StartedServices.settle();
            // With row 1 playing, the toolbar share uses the now-playing track and appends its URL
            // after a space.
            menu(activity, R.id.share);
            share = shadowOf(activity).getNextStartedActivity();
            assertEquals(activity.getString(R.string.listening_to, "Tone from the server") + " " + FILE_URL, share.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void refreshExpandsThePlaylistAgainWithItsSpinner() throws Exception {
        for (Class<? extends MivorioActivity> screen : SCREENS) {
            fresh();
            Activity activity = open(screen, StartScreens.tap(screen)).get();
            MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
            // The refresh item gets an action view while the expansion runs, and loses it when the
            // expansion finishes. So the check is made before and after settle. The count stays
            // four, not doubled.
            activity.onOptionsItemSelected(refresh);
            assertNotNull(refresh.getActionView());
            StartedServices.settle();
            assertNull(refresh.getActionView());
            assertEquals(4, list(activity).getAdapter().getItemCount());
        }
    }

    private static Dialog trackInfo(Activity activity, int position) {
        // Group 6 opens the row's track info dialog; the looper is idled so work the dialog posts
        // has run before the latest dialog is returned.
        select(activity, position, 6);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String dialogText(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Hidden fields read as empty, so a test can assert a section was left out without caring
        // what it holds.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void trackInfoShowsStreamStatsAndTagsOrSaysItCannot() throws Exception {
        // Registers an artist tag for the file URL with the shadow metadata retriever; the file
        // row's dialog reads it back.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(FILE_URL, new java.util.HashMap<>()),
                android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Testers");
        for (Class<? extends MivorioActivity> screen : ALL_SCREENS) {
            fresh();
            Activity activity = open(screen, StartScreens.tap(screen)).get();
            // Row 2 is a live stream; with the server up, its stats report online status.
            Dialog stream = trackInfo(activity, 2);
            assertTrue(dialogText(stream, R.id.title_text).startsWith("Live stream"));
            assertTrue(dialogText(stream, R.id.shoutcast_text), dialogText(stream, R.id.shoutcast_text).contains(activity.getString(R.string.metadata_status_online)));
            stream.dismiss();
            Dialog file = trackInfo(activity, 1);
            assertEquals("The Testers", dialogText(file, R.id.artist_text));
            assertEquals("A file on the audio server", dialogText(file, R.id.description_text));
            file.dismiss();
            // Row 0's dialog shows its title and no stats section.
            Dialog asset = trackInfo(activity, 0);
            assertEquals("Tone", dialogText(asset, R.id.title_text));
            assertEquals("", dialogText(asset, R.id.shoutcast_text));
            asset.dismiss();
            // Asking for dialog 3 directly, outside the row menu, ends in the
            // unable_to_get_track_info toast rather than a dialog.
            activity.showDialog(3);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aStreamWhoseStatsFailedIsShownWithoutThemAndNotAskedAgain() throws Exception {
        for (Class<? extends MivorioActivity> screen : ALL_SCREENS) {
            fresh();
            Activity activity = open(screen, StartScreens.tap(screen)).get();
            // With the server down the stream's stats request fails, yet the dialog still shows
            // its title without stats.
            server.stop();
            Dialog failed = trackInfo(activity, 2);
            assertTrue(screen.getSimpleName(), failed.isShowing());
            assertEquals("Live stream", dialogText(failed, R.id.title_text));
            assertEquals("", dialogText(failed, R.id.shoutcast_text));
            failed.dismiss();
            // Even after the server is back, the stream's dialog still has no stats, so the
            // failure is kept rather than retried.
            server = PlaylistManagersTest.startServer();
            Dialog stream = trackInfo(activity, 2);
            assertEquals("Live stream", dialogText(stream, R.id.title_text));
            assertEquals("", dialogText(stream, R.id.shoutcast_text));
        }
    }

    @Test
    public void rowMenuDownloadsAndPlaysDeletesCancelsAndRestarts() throws Exception {
        for (Class<? extends MivorioActivity> screen : SCREENS) {
            fresh();
            Activity activity = open(screen, StartScreens.tap(screen)).get();
            // Row 1, the file, offers groups 11, 12 and 14 beside 6 and 4; row 2, the stream,
            // offers only 6, 4 and 14.
            assertEquals(List.of(6, 4, 11, 12, 14), groups(activity, 1));
            assertEquals(List.of(6, 4, 14), groups(activity, 2));
            // Group 11 downloads and plays: the service then plays row 1 and the cache file
            // exists.
            select(activity, 1, 11);
            AudioService player = StartedServices.get(AudioService.class);
            AudioCacheService cache = StartedServices.get(AudioCacheService.class);
            assertTrue(player.isPlaying());
            assertEquals("Tone from the server", player.getNowPlayingText());
            assertTrue(new File(cache.getPath(FILE_URL)).exists());
            // Once downloaded, row 1 offers groups 16 to 19 in place of 11, 12 and 14.
            assertEquals(List.of(6, 4, 16, 17, 18, 19), groups(activity, 1));

            // Three seconds of playback give the next action a nonzero position to reset to 0.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            select(activity, 1, 18);
            assertEquals(0, player.getCurrentPosition());
            // Group 19 removes the cached file, and the cache no longer counts it as downloaded.
            select(activity, 1, 19);
            assertFalse(new File(cache.getPath(FILE_URL)).exists());
            assertFalse(cache.isDownloaded(FILE_URL));

            // choose, not select: the download intent and then the ACTION_CANCEL intent are read
            // back in order from Robolectric's record before any settle, both naming the file URL.
            choose(activity, 1, 12);
            choose(activity, 1, 13);
            Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            Intent cancel = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(FILE_URL, download.getStringExtra("com.mivorio.dev661033.app724090.extra.FROM_URI"));
            assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
            assertEquals(FILE_URL, cancel.getStringExtra("com.mivorio.dev661033.app724090.extra.FROM_URI"));
        }
    }

    /** Opens the screen, downloads row 1's file, deletes the file and leaves the screen. */
    private void downloadRowOneThenLoseItsFile(Class<? extends MivorioActivity> screen) throws Exception {
        fresh();
        ActivityController<? extends MivorioActivity> controller = open(screen, StartScreens.tap(screen));
        // Group 12 downloads without playing; after settle the row status reads downloaded.
        select(controller.get(), 1, 12);
        assertEquals(screen.getSimpleName(), controller.get().getString(R.string.audio_row_downloaded), rowText(controller.get(), 1, R.id.row_status));
        // Deletes the cache file without telling the cache, so its record still says downloaded
        // while the file is gone.
        assertTrue(new File(StartedServices.get(AudioCacheService.class).getPath(FILE_URL)).delete());
        controller.pause().stop().destroy();
        StartedServices.settle();
    }

    @Test
    public void rowsFollowTheCacheAndReopeningDropsADownloadWhoseFileIsGone() throws Exception {
        for (Class<? extends MivorioActivity> screen : SCREENS) {
            downloadRowOneThenLoseItsFile(screen);
            Activity again = open(screen, StartScreens.tap(screen)).get();
            // The reopened screen shows row 1 as not downloaded and without group 19.
            assertEquals(screen.getSimpleName(), "", rowText(again, 1, R.id.row_status));
            assertFalse(groups(again, 1).contains(19));
        }
    }

    @Test
    public void aNewProcessDropsADownloadWhoseFileIsGoneOnceItsCacheLoads() throws Exception {
        for (Class<? extends MivorioActivity> screen : SCREENS) {
            downloadRowOneThenLoseItsFile(screen);
            // A new process: the cache registry is empty, and the screen's cache file is read from disk
            // again, here only after the playlist is shown.
            fresh();
            // setup() only, without open()'s settle, so the service starts it made are still
            // queued.
            ActivityController<? extends MivorioActivity> again = Robolectric.buildActivity(screen, StartScreens.tap(screen)).setup();
            List<Intent> cacheLoads = new ArrayList<>();
            List<Intent> others = new ArrayList<>();
            // Sorts the queued start intents: AudioCacheLoader ones are held back, and the rest
            // are started and settled first, so the playlist shows before the cache file is read.
            for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                (AudioCacheLoader.class.getName().equals(next.getComponent().getClassName()) ? cacheLoads : others).add(next);
            }
            others.forEach(RuntimeEnvironment.getApplication()::startService);
            StartedServices.settle();
            assertEquals(screen.getSimpleName(), "Tone from the server", rowText(again.get(), 1, R.id.row_title));
            // Once the cache loads, the missing file drops the item to CacheState.NONE and the row
            // status clears.
            cacheLoads.forEach(RuntimeEnvironment.getApplication()::startService);
            StartedServices.settle();
            assertEquals(screen.getSimpleName(), "", rowText(again.get(), 1, R.id.row_status));
            assertEquals(CacheItem.CacheState.NONE, StartedServices.get(AudioCacheService.class).getItem(FILE_URL).state);
        }
    }

    @Test
    public void aDownloadFinishedUnderAnotherScreenShowsOnReturn() throws Exception {
        fresh();
        ActivityController<Audio243593> first = open(Audio243593.class, StartScreens.tap(Audio243593.class));
        // A slow server: the download starts, then waits for its answer until the next screen is open.
        server.stop();
        server = null;
        try (ServerSocket slow = new ServerSocket(47824)) {
            choose(first.get(), 1, 12);
            // deliver is used rather than settle, letting the download begin while its response is
            // still withheld.
            StartedServices.deliver();
            try (Socket download = slow.accept()) {
                shadowOf(Looper.getMainLooper()).idle();
                // While the download is pending, row 1 offers group 13, the cancel shown in the
                // previous test, in place of 11 and 12.
                assertEquals(List.of(6, 4, 13, 14), groups(first.get(), 1));
                first.pause().stop().destroy();
                // A second screen opens after the first is destroyed, while the first screen's
                // download still waits.
                Robolectric.buildActivity(Audio243595.class, StartScreens.tap(Audio243595.class)).setup();
                // The request is read whole, so that closing the connection does not reset it.
                BufferedReader request = new BufferedReader(new InputStreamReader(download.getInputStream()));
                // Consumes header lines up to the blank line that ends the request.
                while (!request.readLine().isEmpty()) {
                }
                // The body is the track from the app's assets, sent as HTTP/1.0 with an exact
                // Content-Length; leaving the try closes the socket and ends it.
                byte[] track = Files.readAllBytes(new File("src/main/assets/Audio243593/playlist_11/track.wav").toPath());
                download.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Type: audio/wav\r\nContent-Length: " + track.length + "\r\n\r\n").getBytes());
                download.getOutputStream().write(track);
            }
        }
        StartedServices.settle();
        // Reopening the first screen shows the download done: status downloaded and groups 14 and
        // 19.
        Activity back = open(Audio243593.class, StartScreens.tap(Audio243593.class)).get();
        assertEquals(back.getString(R.string.audio_row_downloaded), rowText(back, 1, R.id.row_status));
        assertEquals(List.of(6, 4, 14, 19), groups(back, 1));
    }

    @Test
    public void recreationKeepsTheTrackInfoDialog() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(FILE_URL, new java.util.HashMap<>()),
                android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Testers");
        for (Class<? extends MivorioActivity> screen : ALL_SCREENS) {
            fresh();
            ActivityController<? extends MivorioActivity> controller = open(screen, StartScreens.tap(screen));
            Dialog shown = trackInfo(controller.get(), 1);
            // recreate destroys the activity and builds a new one under the same controller.
            controller.recreate();
            StartedServices.settle();
            // The host restores no managed dialog: the recreated screen builds and fills its own, as a rotation does.
            controller.get().showDialog(2);
            Dialog restored = ShadowDialog.getLatestDialog();
            // A new dialog instance, showing and filled with row 1's title and the registered
            // artist.
            assertTrue(restored != shown && restored.isShowing());
            assertEquals(screen.getSimpleName(), "Tone from the server", dialogText(restored, R.id.title_text));
            assertEquals("The Testers", dialogText(restored, R.id.artist_text));
            assertEquals(4, list(controller.get()).getAdapter().getItemCount());
            restored.dismiss();
            // An asset's fetch still running at recreation restarts with its restored dialog, before the playlist is back.
            choose(controller.get(), 0, 6);
            controller.recreate();
            controller.get().showDialog(3);
            StartedServices.settle();
            assertEquals(screen.getSimpleName(), "Tone", dialogText(ShadowDialog.getLatestDialog(), R.id.title_text));
        }
    }

    @Test
    public void autoPlayTrackOfTheLaunchingIntentPlays() throws Exception {
        for (Class<? extends MivorioActivity> screen : SCREENS) {
            fresh();
            // The AutoPlayTrack extra with index 1 starts row 1 playing once open settles, with no
            // tap.
            open(screen, StartScreens.tap(screen).putExtra("AutoPlayTrack", 1));
            assertEquals(screen.getSimpleName(), "Tone from the server", StartedServices.get(AudioService.class).getNowPlayingText());
            assertTrue(StartedServices.get(AudioService.class).isPlaying());
        }
    }
}
