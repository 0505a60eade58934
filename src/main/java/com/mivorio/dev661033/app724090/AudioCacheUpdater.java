/*
 * Records a finished download in a saved audio cache map: a SET_DOWNLOADED request loads the map
 * from the named cache file, marks the keyed entry as downloaded at the given path, and saves the
 * map back. Requests run one at a time on the IntentService worker thread. onStartCommand runs
 * first on the main thread: from Android O it raises the service to the foreground with a quiet
 * notification, and it handles CANCEL by cancelling the task held in runningTask. Each finished
 * request is reported by one local SAVED, CANCELLED or ERROR broadcast carrying the request's
 * extras.
 */
package com.mivorio.dev661033.app724090;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
    /**
     * Shared by the channel created in onCreate and the notification built in onStartCommand, so
     * both must use the same id.
     */
    private static String channelId = "audio_cache";
    /**
     * startForeground always uses this id, so a later request replaces the same notification
     * instead of adding one.
     */
    private static int notificationId = R.id.audio_cache_save_notification;

    /**
     * True between startForeground and stopForeground, so cleanup calls stopForeground only when
     * it is needed.
     */
    private boolean isForeground;
    private LocalBroadcastManager broadcastManager;
    /**
     * Load or save in progress, or null between steps; written on the worker thread and cancelled
     * from the main thread.
     */
    private CacheTask runningTask;

    public AudioCacheUpdater() {
        // IntentService uses this name for its worker thread.
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every result broadcast goes through this manager, which is created before any intent is
        // handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from API 26; earlier versions need none, and onStartCommand skips
        // foreground mode there too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(channelId, this.getString(R.string.audio_manager_notification_channel), importance);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            mNotificationManager.createNotificationChannel(mChannel);
        }
    }

    @Override
    public void onDestroy() {
        // Stops a load or save still in progress when the service is torn down.
        if (this.runningTask != null) {
            this.runningTask.cancel();
            this.runningTask = null;
        }

        if (this.isForeground) {
            stopForeground(true);
            this.isForeground = false;
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Promotion happens for every intent, CANCEL included, before the work is queued;
                // CANCEL removes it again just below.
                Notification notification = new NotificationCompat.Builder(this.getApplicationContext(), channelId)
                        .setContentTitle(this.getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                this.isForeground = true;
                startForeground(notificationId, notification);
            }

            final String action = intent.getAction();
            // CANCEL must be handled here: the worker thread is busy with the current request and
            // would reach the queued CANCEL only after that request ends.
            if (action != null && action.equals("com.mivorio.dev661033.app724090.AudioCacheUpdater.action.CANCEL")) {
                if (this.runningTask != null) {
                    this.runningTask.cancel();
                }
                stopForeground(true);
                this.isForeground = false;
                stopSelf();
            }
        }

        // The superclass queues the intent, CANCEL too, for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each outcome sends its broadcast and breaks out of this labelled block, so the
        // foreground cleanup at the end still runs.
        handling:
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev661033.app724090.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                final String cacheFileName = intent.getStringExtra("com.mivorio.dev661033.app724090.extra.AUDIO_CACHE_FILENAME");
                // The cache file name, key and path are all required; if any is null or empty,
                // ERROR is sent and nothing is loaded or saved.
                if (cacheFileName == null || cacheFileName.length() <= 0) {
                    sendErrorBroadcast(intent);
                } else {

                    final String key = intent.getStringExtra("com.mivorio.dev661033.app724090.extra.KEY");
                    if (key == null || key.length() <= 0) {
                        sendErrorBroadcast(intent);
                    } else {
                        final String downloadedFile = intent.getStringExtra("com.mivorio.dev661033.app724090.extra.PATH");
                        if (downloadedFile == null || downloadedFile.length() <= 0) {
                            sendErrorBroadcast(intent);
                        } else {

                            // Starts empty; load fills it from the file when one exists.
                            AudioCacheMap newCacheMap = new AudioCacheMap();
                            // Kept in the field so onStartCommand and onDestroy can cancel the
                            // load from the main thread; this thread reads its own reference, which
                            // onDestroy does not clear.
                            final CacheTask loadTask = this.runningTask = new CacheCallback();
                            // FileNotFoundException is a subclass of IOException and is caught
                            // first, so a missing file continues with the empty map while other
                            // read failures send ERROR.
                            try {
                                // load the existing cache map; a missing file leaves it empty
                                newCacheMap.load(this, cacheFileName, loadTask);
                                // A cancelled load may leave the map partly read, so it is neither
                                // updated nor saved.
                                if (loadTask.isCancelled()) {
                                    sendCancelledBroadcast(intent);
                                    this.runningTask = null;
                                    break handling;
                                }
                                this.runningTask = null;
                            } catch (FileNotFoundException e) {
                            } catch (IOException e) {
                                e.printStackTrace();
                                sendErrorBroadcast(intent);
                                this.runningTask = null;
                                break handling;
                            }

                            // set new file
                            newCacheMap.setPath(key, downloadedFile);

                            // update downloaded state
                            newCacheMap.setDownloaded(key, true);
                            // Path, downloaded flag and state are all set before saving, so the
                            // saved file holds them together.
                            newCacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);

                            if (cacheFileName != null && cacheFileName.length() > 0) {
                                // save the updated cache map
                                final CacheTask saveTask = this.runningTask = new CacheCallback();
                                try {
                                    newCacheMap.save(this, cacheFileName, saveTask);
                                    // A cancelled save sends CANCELLED instead of SAVED.
                                    if (saveTask.isCancelled()) {
                                        sendCancelledBroadcast(intent);
                                        break handling;
                                    }
                                    this.runningTask = null;
                                    // The SAVED broadcast copies the request's extras, such as key
                                    // and path, so listeners can tell which entry was saved.
                                    Intent broadcast = new Intent();
                                    broadcast.setAction("com.mivorio.dev661033.app724090.AudioCacheUpdater.broadcast.SAVED");
                                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                    if (intent != null) {
                                        broadcast.putExtras(intent.getExtras());
                                    }
                                    broadcastManager.sendBroadcast(broadcast);
                                    break handling;
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Reached when save throws IOException.
                            sendErrorBroadcast(intent);
                        }
                    }
                }
            } else if ("com.mivorio.dev661033.app724090.AudioCacheUpdater.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }

        // Removes the notification once the request ends, whatever the outcome.
        if (this.isForeground) {
            stopForeground(true);
            this.isForeground = false;
        }
    }

    /**
     * Copies the request's extras so listeners can match the cancellation to its request.
     */
    private void sendCancelledBroadcast(Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev661033.app724090.AudioCacheUpdater.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        this.broadcastManager.sendBroadcast(broadcast);
    }

    private void sendErrorBroadcast(Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev661033.app724090.AudioCacheUpdater.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            // This overload copies the extras of the given intent, as getExtras does in the other
            // broadcasts.
            broadcast.putExtras(intent);
        }
        this.broadcastManager.sendBroadcast(broadcast);
    }
}
