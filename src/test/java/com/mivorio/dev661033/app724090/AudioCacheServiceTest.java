/*
 * Exercises AudioCacheService under Robolectric against real local HTTP servers. setUp writes a
 * fixed 20000-byte track into a temporary folder that AudioServer serves, registers a local
 * receiver that records every cache broadcast in arrival order, and creates and binds a service.
 * Each test drives the service through start commands or its bound methods, calls StartedServices
 * between steps, and then checks the recorded broadcasts, the cache state and the files on disk.
 * Tests that need a fresh service destroy the controller and call startCache again.
 */
package com.mivorio.dev661033.app724090;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import audioserver.AudioServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Start-command actions are this prefix plus a name such as DOWNLOAD.
     */
    private static final String ACTION = "com.mivorio.dev661033.app724090.AudioCache.action.";
    /**
     * actions() strips this prefix, so assertions compare short names like DOWNLOADED.
     */
    private static final String BROADCAST = "com.mivorio.dev661033.app724090.AudioCache.broadcast.";
    private static final String EXTRA = "com.mivorio.dev661033.app724090.extra.";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AudioServer server;
    /**
     * Filled from a Random seeded with 1, so every run serves the same bytes, and the download
     * check can compare them one for one.
     */
    private byte[] track = new byte[20000];
    private String trackUri;
    /**
     * Appended by the receiver in arrival order; tests clear it between phases so later assertions
     * see only new broadcasts.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        StartedServices.clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new java.util.Random(1).nextBytes(track);
        Files.write(new File(folder.getRoot(), "track.mp3").toPath(), track);
        // The track uri is built from the port the server reports once started.
        server = new AudioServer(0, folder.getRoot());
        server.start();
        trackUri = "http://localhost:" + server.getPort() + "/track.mp3";
        IntentFilter filter = new IntentFilter();
        // The filter lists every broadcast the tests look for, plus FileDownloader's own cancel
        // broadcast, which carries no cache prefix.
        for (String name : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "SAVED", "LOADED", "CANCELLED", "DELETED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        filter.addAction(FileDownloader.BROADCAST_CANCELLED);
        // The cache broadcasts carry CATEGORY_DEFAULT, and a filter must list every category of an
        // intent to receive it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        cache = startCache();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Creates the service and binds it, as the audio screens do. */
    private AudioCacheService startCache() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        StartedServices.register(controller.get());
        // onBind returns a plain IBinder, so the cast to the generic binder is unchecked.
        @SuppressWarnings("unchecked")
        LocalBinder<CacheSession> binder = (LocalBinder<CacheSession>) controller.get().onBind(new Intent());
        return (AudioCacheService) binder.reference.get();
    }

    private void command(String action, String extra, String value) {
        // One string extra per command, delivered as a start command with flags and startId of 0.
        controller.withIntent(new Intent(ACTION + action).putExtra(EXTRA + extra, value)).startCommand(0, 0);
    }

    private List<String> actions() {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            names.add(intent.getAction().substring(BROADCAST.length()));
        }
        return names;
    }

    private Intent last(String name) {
        // Searching from the end returns the latest of repeated broadcasts; the failure message
        // lists everything received.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals(BROADCAST + name)) {
                return broadcasts.get(i);
            }
        }
        throw new AssertionError(name + " not broadcast: " + actions());
    }

    /**
     * A first download announces DOWNLOADING then DOWNLOADED; a repeat of the same uri must answer
     * only ALREADY_IN_CACHE with the same path.
     */
    @Test
    public void downloadPutsTheTrackInTheCacheDirectory() throws Exception {
        command("DOWNLOAD", "FROM_URI", trackUri);
        StartedServices.settle();
        assertEquals(List.of("DOWNLOADING", "DOWNLOADED"), actions());
        String path = last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        assertEquals(cache.getPath(trackUri), path);
        assertTrue(path.startsWith(cache.getCacheDirectory() + "/"));
        assertArrayEquals(track, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(trackUri).state);
        assertTrue(cache.isDownloaded(trackUri));

        broadcasts.clear();
        assertTrue(cache.download(trackUri));
        StartedServices.settle();
        assertEquals(List.of("ALREADY_IN_CACHE"), actions());
        assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        // After the repeat request the item reads READY, not DOWNLOADED.
        assertEquals(CacheItem.CacheState.READY, cache.getItem(trackUri).state);
        // The Robolectric shadow confirms the service has left the foreground by the end.
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    /**
     * The slow server declares twice the track's length but sends only one copy, then blocks, so
     * the cancel arrives while the body is still being read.
     */
    @Test
    public void cancelStopsARunningDownload() throws Exception {
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 2 * track.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(track);
                out.flush();
                requested.countDown();
                // Waits at most 10 seconds, so a download that never cancels cannot hang the test.
                release.await(10, TimeUnit.SECONDS);
                out.write(track);
            } catch (InterruptedException | java.io.IOException ignored) {
            }
        });
        slow.start();
        String slowUri = "http://localhost:" + slow.getAddress().getPort() + "/slow.mp3";
        try {
            cache.download(slowUri);
            StartedServices.deliver();
            // Proves the server is serving the request before the cancel is sent.
            assertTrue(requested.await(10, TimeUnit.SECONDS));
            cache.cancelDownload(slowUri);
            StartedServices.deliver();
            // The server is released only after the cancel, so no DOWNLOADED can come from a
            // complete body.
            release.countDown();
            StartedServices.settle();
        } finally {
            slow.stop(0);
        }
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(slowUri).state);
        assertFalse(actions().contains("ERROR"));
        assertFalse(actions().contains("DOWNLOADED"));
        // A cancelled download must leave no partial file at its cache path.
        assertFalse(new File(cache.getPath(slowUri)).exists());

        // A cancel with no extras cancels whatever runs, and is answered with CANCELLED.
        broadcasts.clear();
        // Explicit intent for FileDownloader with ACTION_CANCEL and no data or extras.
        RuntimeEnvironment.getApplication().startService(new Intent(FileDownloader.ACTION_CANCEL, null, RuntimeEnvironment.getApplication(), FileDownloader.class));
        StartedServices.settle();
        // After the clear, the first broadcast must be the cancel answer.
        assertEquals(FileDownloader.BROADCAST_CANCELLED, broadcasts.get(0).getAction());
    }

    @Test
    public void deleteRemovesTheFileOrTellsWhyNot() throws Exception {
        cache.download(trackUri);
        StartedServices.settle();
        String path = cache.getPath(trackUri);
        command("DELETE", "FROM_URI", trackUri);
        StartedServices.settle();
        // A delete start command reports the removed file's path with DELETED.
        assertEquals(path, last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isDownloaded(trackUri));

        cache.download(trackUri);
        StartedServices.settle();
        // The cached file is replaced by a non-empty directory at the same path, so removing that
        // path fails.
        new File(path).delete();
        new File(path, "blocker").mkdirs();
        broadcasts.clear();
        assertTrue(cache.delete(trackUri));
        StartedServices.settle();
        Intent error = last("ERROR");
        // The error message is the unable_to_delete_file string filled with the path, and FILE
        // names the uri whose deletion failed.
        assertEquals(cache.getString(R.string.unable_to_delete_file, path), error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals(trackUri, error.getStringExtra(EXTRA + "FILE"));
        // A failed deletion leaves the item recorded as downloaded.
        assertTrue(cache.isDownloaded(trackUri));
    }

    @Test
    public void savedCacheLoadsBackInANewService() {
        cache.download(trackUri);
        StartedServices.settle();
        command("SAVE_CACHE", "FILENAME", "saved_cache.dat");
        StartedServices.settle();
        // SAVED echoes the file name it wrote.
        assertEquals("saved_cache.dat", last("SAVED").getStringExtra(EXTRA + "FILENAME"));

        controller.destroy();
        StartedServices.settle();
        // Null goes in as the map for that name, so the DOWNLOADED state checked below has to come
        // from what SAVE_CACHE wrote.
        AudioCacheService.putCacheMap("saved_cache.dat", null);
        cache = startCache();
        cache.openCache("saved_cache.dat");
        StartedServices.settle();
        assertEquals("saved_cache.dat", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(cache.isDownloaded(trackUri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(trackUri).state);
    }

    @Test
    public void mergeFoldsAnotherCacheFileIntoTheCurrentOne() {
        // A download made before any cache file is open moves into the first one opened.
        cache.download(trackUri);
        StartedServices.settle();
        cache.openCache("shared_cache.dat");
        StartedServices.settle();
        assertTrue(cache.isDownloaded(trackUri));
        // An empty FILENAME saves to the file that is open, shared_cache.dat, which the merge
        // below reads.
        command("SAVE_CACHE", "FILENAME", "");
        StartedServices.settle();
        controller.destroy();
        StartedServices.settle();
        AudioCacheService.putCacheMap("shared_cache.dat", null);

        cache = startCache();
        cache.openCache("own_cache.dat");
        StartedServices.settle();
        // The new service's own file starts without the track, so its presence afterwards comes
        // from the merge.
        assertFalse(cache.contains(trackUri));
        cache.requestMerge("shared_cache.dat");
        StartedServices.settle();
        assertTrue(cache.isDownloaded(trackUri));
        // The merged-in file is gone from the app's files directory after the merge.
        assertFalse(RuntimeEnvironment.getApplication().getFileStreamPath("shared_cache.dat").exists());
    }

    @Test
    public void downloadOfAnEarlierCacheFileIsRecordedThere() throws Exception {
        cache.openCache("first_cache.dat");
        StartedServices.settle();
        cache.download(trackUri);
        // The second file is opened before the final settle, so the download's result must be
        // written to the file that was open when it started.
        StartedServices.deliver();
        StartedServices.awaitWorkers();
        cache.openCache("second_cache.dat");
        StartedServices.settle();
        assertEquals(trackUri, last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(cache.contains(trackUri));
        // A fresh AudioCacheMap loaded straight from the first file shows what was written there,
        // apart from the service.
        AudioCacheMap first = new AudioCacheMap();
        first.load(RuntimeEnvironment.getApplication(), "first_cache.dat", new CacheCallback());
        assertTrue(first.isDownloaded(trackUri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, first.getState(trackUri));
    }

    @Test
    public void badUriEndsInAnError() {
        command("DOWNLOAD", "FROM_URI", "notaurl://track.mp3");
        StartedServices.settle();
        // The message is the one java.net.URL gives for a scheme it has no handler for.
        assertEquals("unknown protocol: notaurl", last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // A failed download is still recorded, with state ERROR, under its uri.
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem("notaurl://track.mp3").state);
    }
}
