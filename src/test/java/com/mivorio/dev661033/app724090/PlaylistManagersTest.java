/*
 * Runs the eight playlist manager services through the same expand, save, load and cancel
 * scenarios. Each manager is captured in a Manager record holding its class, its action prefix and
 * its own static accessors. A test sets the manager's static playlist, starts intents, and lets
 * StartedServices finish the queued service work. It then compares the broadcasts collected by a
 * local receiver with an expected sequence of names and status extras. An audio server is started
 * before each test and stopped after it, because the expanded tracks name its port.
 */
package com.mivorio.dev661033.app724090;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import audioserver.AudioServer;

/** The eight playlist managers, each through its intents and its static calls as written. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Prefix shared by every extra key; unlike actions, extras carry no per-manager prefix.
     */
    static final String EXTRA = "com.mivorio.dev661033.app724090.PlaylistManager.extra.";

    /**
     * Maps one manager's differently named static methods onto a common shape, so one test body
     * serves all eight.
     */
    static final class Manager {
        final Class<? extends IntentService> type;
        final String prefix;
        final Consumer<Playlist> setPlaylist;
        final Supplier<Playlist> getPlaylist;
        final Function<ContextWrapper, PlaylistStatus> status;
        final BiFunction<Context, String, Intent> loadIntent;

        Manager(Class<? extends IntentService> type, String prefix, Consumer<Playlist> setPlaylist, Supplier<Playlist> getPlaylist,
                Function<ContextWrapper, PlaylistStatus> status, BiFunction<Context, String, Intent> loadIntent) {
            this.type = type;
            this.prefix = prefix;
            this.setPlaylist = setPlaylist;
            this.getPlaylist = getPlaylist;
            this.status = status;
            this.loadIntent = loadIntent;
        }

        Intent intent(String action, String fileName) {
            // Builds an explicit intent with action prefix + "action." + name and the FILENAME
            // extra. A null or empty name is passed through unchanged, which the CANCEL and
            // failure cases rely on.
            return new Intent(prefix + "action." + action, null, RuntimeEnvironment.getApplication(), type).putExtra(EXTRA + "FILENAME", fileName);
        }
    }

    /**
     * Each test runs the managers in this order, and files such as expanded.json are rewritten by
     * each iteration.
     */
    static final List<Manager> MANAGERS = List.of(
            new Manager(Audio243520_PlaylistManager.class, Audio243520_PlaylistManager.getActionPrefix(), Audio243520_PlaylistManager::setSharedPlaylist,
                    Audio243520_PlaylistManager::getSharedPlaylist, Audio243520_PlaylistManager::loadStatus, Audio243520_PlaylistManager::createLoadIntent),
            new Manager(Audio243530_PlaylistManager.class, Audio243530_PlaylistManager.getActionPrefix(), Audio243530_PlaylistManager::setCurrentPlaylist,
                    Audio243530_PlaylistManager::getCurrentPlaylist, Audio243530_PlaylistManager::getStatus, Audio243530_PlaylistManager::createLoadIntent),
            new Manager(Audio243588_PlaylistManager.class, Audio243588_PlaylistManager.getActionPrefix(), Audio243588_PlaylistManager::setCurrentPlaylist,
                    Audio243588_PlaylistManager::getCurrentPlaylist, Audio243588_PlaylistManager::readStatus, Audio243588_PlaylistManager::createLoadIntent),
            new Manager(Audio243593_PlaylistManager.class, Audio243593_PlaylistManager.getActionPrefix(), Audio243593_PlaylistManager::setCurrentPlaylist,
                    Audio243593_PlaylistManager::getCurrentPlaylist, Audio243593_PlaylistManager::getStatus, Audio243593_PlaylistManager::createLoadIntent),
            new Manager(Audio243595_PlaylistManager.class, Audio243595_PlaylistManager.getActionPrefix(), Audio243595_PlaylistManager::setSharedPlaylist,
                    Audio243595_PlaylistManager::getSharedPlaylist, Audio243595_PlaylistManager::readStatus, Audio243595_PlaylistManager::createLoadIntent),
            new Manager(Audio243610_PlaylistManager.class, Audio243610_PlaylistManager.getActionPrefix(), Audio243610_PlaylistManager::setSharedPlaylist,
                    Audio243610_PlaylistManager::getSharedPlaylist, Audio243610_PlaylistManager::getStatus, Audio243610_PlaylistManager::createLoadIntent),
            new Manager(Audio243620_PlaylistManager.class, Audio243620_PlaylistManager.getActionPrefix(), Audio243620_PlaylistManager::setCurrentPlaylist,
                    Audio243620_PlaylistManager::getCurrentPlaylist, Audio243620_PlaylistManager::readStatus, Audio243620_PlaylistManager::createLoadIntent),
            new Manager(Audio245223_PlaylistManager.class, Audio245223_PlaylistManager.getActionPrefix(), Audio245223_PlaylistManager::setLastPlaylist,
                    Audio245223_PlaylistManager::getLastPlaylist, Audio245223_PlaylistManager::readStatus, Audio245223_PlaylistManager::createLoadIntent));

    private AudioServer server;
    /**
     * Filled by the receiver; listen clears it per manager, and a test may clear it again between
     * phases.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    /** Starts the stand-in server at the address that the track arrays name. */
    static AudioServer startServer() throws Exception {
        // Serves files from the playlist_11 asset folder. StartApp treats an IOException from
        // starting it as a server already running.
        AudioServer server = new AudioServer(47824, new File("src/main/assets/Audio243593/playlist_11").getAbsoluteFile());
        server.start();
        return server;
    }

    @Before
    public void setUp() throws Exception {
        // Resets StartedServices before each test, so no service state from a previous test
        // carries over.
        StartedServices.clear();
        server = startServer();
    }

    @After
    public void tearDown() {
        // Stops the server so the next setUp can take the same port again.
        server.stop();
    }

    private void listen(Manager manager) {
        // Starts each manager with an empty list, so expected sequences count only that manager's
        // broadcasts.
        broadcasts.clear();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(manager.prefix + "broadcast." + name);
        }
        // All of an intent's categories must appear in the filter for it to match, so this admits
        // broadcasts sent with CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private String received(Manager manager) {
        // Reduces the broadcasts to space-separated short names by stripping prefix +
        // "broadcast.". A STATUS extra is appended in parentheses, e.g.
        // PLAYLIST_NOT_LOADED(STALE), and no broadcasts give an empty string.
        StringBuilder names = new StringBuilder();
        for (Intent intent : broadcasts) {
            names.append(intent.getAction().substring(manager.prefix.length() + "broadcast.".length()));
            if (intent.hasExtra(EXTRA + "STATUS")) {
                names.append('(').append(intent.getStringExtra(EXTRA + "STATUS")).append(')');
            }
            names.append(' ');
        }
        return names.toString().trim();
    }

    /** What a screen hands its manager before EXPAND: the playlist without its tracks. */
    static Playlist skeleton() {
        // Only the name and owner class are set; the track arrays arrive with the EXPAND intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        expander.playlistName = "Audio243593/playlist_11";
        expander.ownerClassName = "com.mivorio.dev661033.app724090.Audio243593";
        return expander.build();
    }

    static Intent expandIntent(Manager manager, String fileName) {
        // Every manager expands the same Audio243593 track arrays. SAVE_AFTER_EXPANDING makes it
        // also write fileName, which is why PLAYLIST_SAVED follows PLAYLIST_EXPANDED.
        return manager.intent("EXPAND", fileName)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio243593_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio243593_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio243593_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio243593_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void expandsTheFeedSavesAndLoadsTheFileBack() {
        ContextWrapper context = RuntimeEnvironment.getApplication();
        for (Manager manager : MANAGERS) {
            listen(manager);
            manager.setPlaylist.accept(skeleton());
            context.startService(expandIntent(manager, "expanded.json"));
            // Lets the started service work finish, so the broadcasts below are complete.
            StartedServices.settle();
            assertEquals(manager.prefix, "PLAYLIST_EXPANDED PLAYLIST_SAVED", received(manager));
            assertEquals(PlaylistStatus.SAVED, manager.status.apply(context));
            Playlist expanded = manager.getPlaylist.get();
            // The four tracks: the first is an asset, the third is live, and the fourth is a
            // cacheable file titled by its name and served from the local server.
            assertEquals(4, expanded.size());
            assertEquals(AudioItem.TrackType.ASSET, expanded.getItem(0).type);
            assertTrue(expanded.getItem(2).type.isLive());
            assertEquals("track.wav", expanded.getItem(3).title);
            assertEquals("http://localhost:47824/track.wav", expanded.getItem(3).url);
            assertTrue(expanded.getItem(3).isCacheable());

            broadcasts.clear();
            // Clears the static playlist, so the check after LOAD passes only if the file was read
            // back.
            manager.setPlaylist.accept(null);
            context.startService(manager.loadIntent.apply(context, "expanded.json"));
            StartedServices.settle();
            assertEquals(manager.prefix, "PLAYLIST_LOADED", received(manager));
            // A playlist just loaded from file reports FRESH rather than SAVED.
            assertEquals(PlaylistStatus.FRESH, manager.status.apply(context));
            assertTrue(expanded.isEqualTo(manager.getPlaylist.get()));
        }
    }

    @Test
    public void missingOrStaleFileIsNotLoaded() throws Exception {
        ContextWrapper context = RuntimeEnvironment.getApplication();
        // Writes a file with timestamp 0 and no items; LOAD finds it but must report it STALE.
        // missing.json is never written and must give NOT_FOUND.
        Files.write(context.getFileStreamPath("stale.json").toPath(),
                "{\"timestamp\":0,\"repeatMode\":\"OFF\",\"shuffleMode\":\"SEQUENTIAL\",\"currentIndex\":-1,\"items\":[]}".getBytes(StandardCharsets.UTF_8));
        for (Manager manager : MANAGERS) {
            listen(manager);
            context.startService(manager.loadIntent.apply(context, "missing.json"));
            // The first load goes through createLoadIntent and the second through the plain LOAD
            // action, covering both ways to build the intent. Their broadcasts must arrive in
            // start order.
            context.startService(manager.intent("LOAD", "stale.json"));
            StartedServices.settle();
            assertEquals(manager.prefix, "PLAYLIST_NOT_LOADED(NOT_FOUND) PLAYLIST_NOT_LOADED(STALE)", received(manager));
        }
    }

    @Test
    public void saveWritesTheCurrentPlaylistAndNamelessRequestsFail() {
        ContextWrapper context = RuntimeEnvironment.getApplication();
        for (Manager manager : MANAGERS) {
            listen(manager);
            manager.setPlaylist.accept(skeleton());
            context.startService(manager.intent("SAVE", "saved.json"));
            // Empty names must fail with ERROR, with a status naming the operation. The valid save
            // runs first, and the delete returning true proves its file was written.
            context.startService(manager.intent("SAVE", ""));
            context.startService(manager.intent("LOAD", ""));
            StartedServices.settle();
            assertEquals(manager.prefix, "PLAYLIST_SAVED ERROR(ERROR_SAVING) ERROR(ERROR_LOADING)", received(manager));
            assertTrue(context.getFileStreamPath("saved.json").delete());
        }
    }

    @Test
    public void cancelStopsAWaitingExpand() {
        ContextWrapper context = RuntimeEnvironment.getApplication();
        for (Manager manager : MANAGERS) {
            listen(manager);
            Playlist unexpanded = skeleton();
            manager.setPlaylist.accept(unexpanded);
            // Pauses this manager's worker looper, so the CANCEL is delivered while the EXPAND is
            // still waiting to run.
            Looper worker = StartedServices.pause(manager.type);
            context.startService(expandIntent(manager, "cancelled.json"));
            context.startService(manager.intent("CANCEL", null));
            StartedServices.deliver();
            // Releases the worker only after the cancel, so the expand starts already cancelled.
            shadowOf(worker).unPause();
            StartedServices.settle();
            // Only CANCELLED_EXPANDING may be broadcast, with no expand or save. The static
            // playlist must be the very object set before.
            assertEquals(manager.prefix, "ERROR(CANCELLED_EXPANDING)", received(manager));
            assertEquals(manager.prefix, PlaylistStatus.CANCELLED_EXPANDING, manager.status.apply(context));
            assertSame(unexpanded, manager.getPlaylist.get());
        }
    }
}
