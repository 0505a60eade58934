/*
 * Saves a cache map to its file on the IntentService worker thread while the service holds a
 * foreground notification, then reports the outcome by local broadcast. onStartCommand goes to the
 * foreground before each intent is queued. onHandleIntent looks up the map through
 * AudioCacheService.getCacheMap, saves it with a fresh cancel flag kept in saveTask, and
 * broadcasts an action ending in SAVED, CANCELLED or ERROR that carries the file name. onDestroy
 * reads saveTask so that a save still under way when the service goes down has its flag set.
 */
package com.mivorio.dev661033.app724090;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map that AudioCacheService registered under a file's name to that file, in the
 * foreground, and answers SAVED, CANCELLED or ERROR, with the file's name.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile; null
     * whenever no save is running.
     */
    private volatile CacheTask saveTask;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService: the channel is AudioCacheService's.
        startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_notification_saving))
                .setSmallIcon(R.drawable.ic_save_white_24dp)
                .build());
        // The super call queues the intent for onHandleIntent on the worker thread, so the
        // notification is up before any save starts.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        CacheTask task = saveTask;
        if (task != null) {
            task.cancel();
        }
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev661033.app724090.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // A new flag for each intent, so a cancel aimed at an earlier save never marks this one.
        CacheTask task = saveTask = new CacheCallback();
        String result = "ERROR";
        // With no map found, nothing is saved and the broadcast says ERROR.
        if (map != null) {
            try {
                map.save(this, fileName, task);
                // A save that returns normally after a cancel is reported as CANCELLED, not SAVED.
                result = task.isCancelled() ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        saveTask = null;
        Intent broadcast = new Intent("com.mivorio.dev661033.app724090.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev661033.app724090.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
