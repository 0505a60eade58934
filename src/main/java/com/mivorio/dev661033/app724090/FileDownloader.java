/*
 * Downloads one URL to a file for each queued intent, using the IntentService worker thread. It
 * reports start, progress, completion, error and cancellation as local broadcasts that copy the
 * request's extras. onStartCommand runs before an intent is queued, so a CANCEL can set the
 * volatile flags while a download is running. fromUri and timestamp record the current request so
 * that a cancel can be matched against it. download holds a wifi lock during the transfer and
 * hands the connection and copying to HttpFetcher. ProgressReporter forwards progress and returns
 * the cancel flag on each progress call.
 */
package com.mivorio.dev661033.app724090;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev661033.app724090.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev661033.app724090.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev661033.app724090.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev661033.app724090.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev661033.app724090.FileDownloader.broadcast.CANCELLED";

    public static final String ACTION_CANCEL = "com.mivorio.dev661033.app724090.FileDownloader.action.CANCEL";

    public static final String EXTRA_FROM_URI = "com.mivorio.dev661033.app724090.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev661033.app724090.extra.TO_PATH";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev661033.app724090.extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev661033.app724090.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev661033.app724090.extra.TOTAL_BYTES";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev661033.app724090.extra.ACCEPT_HEADER";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev661033.app724090.extra.OVERWRITE";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev661033.app724090.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev661033.app724090.extra.TIMESTAMP";

    /**
     * Written by CANCEL handling and onDestroy, and read on the worker thread once download
     * returns, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Set by onHandleIntent on the worker thread and read by onStartCommand to decide whether a
     * CANCEL targets the running request.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each download so that onStartCommand and onDestroy can flag the active
     * reporter.
     */
    ProgressReporter progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(FileDownloader.this);
    }

    @Override
    public void onDestroy() {
        // Flags the running transfer when the service goes away, so the reporter's next onProgress
        // returns true.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                final boolean isCancel = action.equals(ACTION_CANCEL);
                if (isCancel) {
                    String intentFromUri = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
                    long intentTimestamp = intent.getLongExtra(FileDownloader.EXTRA_TIMESTAMP, 0L);

                    // A zero on either side counts as a match; otherwise the cancel must not be
                    // older than the request, e.g. a cancel stamped 1500 matches a request stamped
                    // 1000, while 900 does not.
                    final boolean matchesTimestamp = (intentTimestamp == 0) || (timestamp == 0) || (intentTimestamp >= timestamp);
                    // A CANCEL without EXTRA_FROM_URI cancels whatever is running; one with a URI
                    // cancels only if the URI is non-empty, equals the current fromUri and passes
                    // the timestamp check.
                    final boolean mustCancel = (intentFromUri == null) || (
                            (intentFromUri.length() > 0) &&
                            (intentFromUri.equals(fromUri)) &&
                            (matchesTimestamp)
                    );

                    if (mustCancel) {
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }
                        // The broadcast carries the current fromUri together with the cancel
                        // intent's extras.
                        broadcastCancelled(fromUri, intent);
                        // stopSelf() without a start id stops the service even while other intents
                        // are still queued.
                        stopSelf();
                    }
                }
            }
        }
        // Every intent, a CANCEL included, still goes on to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL is handled in onStartCommand; queued here too, it is no download request.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Recorded before the transfer starts so that cancels arriving meanwhile can be matched to
        // this request.
        fromUri = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(FileDownloader.EXTRA_TIMESTAMP, 0L);

        String toPath = intent.getStringExtra(FileDownloader.EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(FileDownloader.EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(FileDownloader.EXTRA_OVERWRITE, true);

        if (fromUri == null || toPath == null) {
            String error = getString(R.string.error_invalid_parameters);
            broadcastError(fromUri, error, intent);
        } else {
            File saved = download(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // The cancel flag takes precedence over a saved file. download returns null only after
            // an IOException, which it has already broadcast as ERROR. An existing file with
            // overwrite off comes back non-null and is reported DOWNLOADED without being fetched.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (saved != null) {
                broadcastDownloaded(fromUri, saved.getAbsolutePath(), intent);
            }
        }
    }

    /**
     * Resolves the target file and, unless that file exists and overwrite is off, fetches fromUri
     * into it. Returns the target file, or null after an IOException that is broadcast as ERROR
     * here. An IllegalArgumentException from filename guessing is not caught.
     */
    private File download(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent sourceIntent) {
        File saveFile = null;
        if (fromUri != null && toPath != null) {
            saveFile = new File(toPath);

            // if saveFile is a directory
            if (saveFile.isDirectory()) {
                //try and guess a filename
                String proposedFilename = URLUtil.guessFileName(fromUri, null, null);
                // The name is taken from the URI, e.g. a URI ending in /files/report.pdf gives
                // report.pdf.
                if (proposedFilename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                // append the proposed filename to saveFile (which is a directory)
                saveFile = new File(saveFile, proposedFilename);
            }

            if (overwrite || !saveFile.exists()) {
                // create and acquire the wifi lock
                WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

                try {
                    if (wifiLock != null) {
                        // Without reference counting, the single release in the finally block
                        // frees the lock no matter how often it was acquired.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException ignored) {
                            ignored.printStackTrace();
                        }
                    }

                    // notify
                    String savePath = saveFile.getAbsolutePath();
                    broadcastDownloading(fromUri, savePath, sourceIntent);

                    // open the connection and download to the specified location
                    progressListener = new ProgressReporter(fromUri, new Intent(sourceIntent));
                    HttpFetcher.ProgressListener progressListener = this.progressListener;
                    //noinspection ConstantConditions
                    if (fromUri == null) {
                        throw new IllegalArgumentException("spec cannot be null");
                    }
                    HttpURLConnection connection = HttpFetcher.openConnection(fromUri, acceptHeader, null, 30000, 60000);
                    // A null connection skips the transfer, but saveFile is still returned and
                    // reported as downloaded.
                    if (connection != null) {
                        // The content type is checked only when a blocklist was given. The
                        // FileNotFoundException is an IOException, so it reaches the ERROR
                        // broadcast below.
                        if (unacceptableMimeTypes != null && HttpFetcher.isUnacceptableContentType(connection, unacceptableMimeTypes)) {
                            throw new FileNotFoundException("Unacceptable content-type.");
                        } else {
                            HttpFetcher.downloadTo(connection, saveFile, progressListener);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(fromUri, e.getMessage(), sourceIntent);
                    saveFile = null;
                } finally {
                    // The held check covers the case where the acquire threw.
                    if (wifiLock != null && wifiLock.isHeld()) { // release the wifi lock
                        wifiLock.release();
                    }
                }
            }

        }
        return saveFile;
    }

    /**
     * Request extras go in first, so the FROM_URI and TO_PATH set afterwards override them;
     * TO_PATH becomes the resolved absolute path.
     */
    private void broadcastDownloading(String fromUri, String toPath, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(FileDownloader.BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        intent.putExtra(FileDownloader.EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(FileDownloader.BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        intent.putExtra(FileDownloader.EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(FileDownloader.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            // putExtras(Intent) copies the other intent's extras, just as the bundle form used by
            // the other broadcasts does.
            intent.putExtras(sourceIntent);
        }
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        intent.putExtra(FileDownloader.EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(FileDownloader.BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent);
        }
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Per-download listener handed to HttpFetcher. It holds the URI, a copy of the request intent,
     * the last reported total and its own cancel flag, which is set from outside the worker
     * thread.
     */
    final class ProgressReporter implements HttpFetcher.ProgressListener {

        private String fromUri;
        private Intent sourceIntent;
        private long totalBytes;
        volatile boolean cancelled;

        ProgressReporter(final String fromUri, final Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public final int getBufferSize() {
            // The result is 5% of the total, but at least 2 MiB. For example, 100,000,000 bytes
            // gives 5,000,000, while 10,000,000 gives 500,000 and so falls back to 2,097,152, as
            // does an unset total of 0. The int cast saturates at Integer.MAX_VALUE.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Broadcasts only while not cancelled; the return value tells HttpFetcher whether the
            // transfer was cancelled.
            if (!cancelled) {
                FileDownloader.this.broadcastProgress(fromUri, progressBytes, totalBytes, sourceIntent);
            }
            return cancelled;
        }
    }

    /**
     * Progress and total are added after the request extras. The total is whatever setTotalBytes
     * last stored, which is 0 if it was never called.
     */
    private void broadcastProgress(final String fromUri, final long progressBytes, final long totalBytes, final Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(FileDownloader.BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        intent.putExtra(FileDownloader.EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(FileDownloader.EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }
}
