/*
 * Fetches a live stream's SHOUTcast statistics off the main thread and hands them to a listener.
 * doInBackground downloads /7.html from the stream's server, strips the markup and parses seven
 * comma-separated fields into a StreamStats. On failure it returns null after recording the
 * failure in error. onPostExecute then uses the streamUri and error fields, which doInBackground
 * set, to report the failure. Each instance serves one execution, because AsyncTask runs a task
 * only once.
 */
package com.mivorio.dev661033.app724090;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's statistics from its SHOUTcast server's /7.html: a body of comma-separated
 * current listeners, status, peak, max and unique listeners, bitrate and song title.
 */
public class StreamInfoTask extends TrackInfoTask<String, StreamStats> {
    /** The server could not be asked. */
    public static final int ERROR_UNREACHABLE = -1;
    /** The server's answer holds no statistics. */
    public static final int ERROR_NO_STATS = -3;

    public interface OnStreamInfoListener {
        void onStreamInfo(StreamStats info);

        /** text is the stream's uri, code one of the ERROR_ codes. */
        void onError(String text, int code);
    }

    /**
     * Receives every result on the main thread: a StreamStats on success, or onError followed by
     * StreamStats.none() on failure.
     */
    private final OnStreamInfoListener listener;
    private String streamUri;
    /**
     * Set only on the paths that return null, so it is meaningful only when onPostExecute gets
     * null.
     */
    private int error;

    public StreamInfoTask(OnStreamInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamStats doInBackground(String... uris) {
        // Only the first uri is used; it is kept for onError.
        streamUri = uris[0];
        Uri stream = Uri.parse(streamUri);
        String page;
        try {
            // The path and query of the stream uri are dropped and /7.html is put in their place,
            // so every mount point on one server reads the same statistics.
            HttpURLConnection connection = HttpFetcher.openConnection(stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html",
                    "text/html", null, 15000, 15000);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                page = new String(body.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            // Network failures, and runtime failures such as a uri without a scheme, both count as
            // unreachable.
            error = ERROR_UNREACHABLE;
            return null;
        }
        // Tags are removed first: a page whose text is 3,1,10,100,5,128,Song, Part 2 splits with
        // limit 7 so the title keeps its commas and values[6] is "Song, Part 2".
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        try {
            StreamStats stats = new StreamStats();
            // Fewer than seven fields or a non-numeric count lands in the catch below as
            // ERROR_NO_STATS.
            stats.currentListeners = Integer.parseInt(values[0].trim());
            stats.status = Integer.parseInt(values[1].trim());
            stats.peakListeners = Integer.parseInt(values[2].trim());
            stats.maxListeners = Integer.parseInt(values[3].trim());
            stats.uniqueListeners = Integer.parseInt(values[4].trim());
            stats.bitrate = Integer.parseInt(values[5].trim());
            stats.songTitle = values[6].trim();
            return stats;
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            error = ERROR_NO_STATS;
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamStats stats) {
        if (stats != null) {
            listener.onStreamInfo(stats);
        } else {
            // The failing stream is reported, then its info is shown without statistics.
            listener.onError(streamUri, error);
            listener.onStreamInfo(StreamStats.none());
        }
    }
}
