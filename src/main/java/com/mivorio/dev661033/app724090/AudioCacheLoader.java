/*
 * An IntentService that handles one cache index per intent on its worker thread. It reads the
 * FILENAME extra, fills a fresh AudioCacheMap through load, and registers the map with
 * AudioCacheService unless the load was cancelled. It then reports the outcome as a local
 * broadcast. loadTask is shared with onDestroy, so stopping the service can cancel a load in
 * progress.
 */
package com.mivorio.dev661033.app724090;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache file into a new map, registers it with AudioCacheService under the file's name and
 * answers LOADED, FILE_NOT_FOUND, CANCELLED or ERROR, with the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Volatile because onDestroy reads it on a different thread from the one that sets it in
     * onHandleIntent.
     */
    private volatile CacheTask loadTask;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        CacheTask task = loadTask;
        if (task != null) {
            // load checks this between 8192-byte reads and returns without parsing, so
            // onHandleIntent then reports CANCELLED.
            task.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev661033.app724090.extra.FILENAME");
        // There is no delete listener. If the file holds more entries than the default capacity,
        // the evicted downloaded entries have their files deleted without notice.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        CacheTask task = loadTask = new CacheCallback();
        String result;
        try {
            map.load(this, fileName, task);
            if (task.isCancelled()) {
                result = "CANCELLED";
            } else {
                // Registered only when the load finished uncancelled. A failed or cancelled map is
                // discarded.
                AudioCacheService.putCacheMap(fileName, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // Cleared before broadcasting, so a later onDestroy finds nothing to cancel.
        loadTask = null;
        // The action ends in the result name. For example, a missing file sends
        // ...AudioCacheLoader.broadcast.FILE_NOT_FOUND.
        Intent broadcast = new Intent("com.mivorio.dev661033.app724090.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request, FILENAME included, is copied so receivers can match the
        // reply to their request.
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
