/*
 * Downloads over HTTP in two steps. openConnection sends the request and turns a status of 400 or
 * more into FileNotFoundException, and isUnacceptableContentType then lets a caller reject the
 * response by media type. downloadTo streams the body into a file, reporting progress to a
 * ProgressListener that can stop the transfer. openConnection disconnects on an error status, and
 * downloadTo disconnects when done or failed.
 */
package com.mivorio.dev661033.app724090;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/** Fetches a url over HTTP into a file. */
public class HttpFetcher {

    public interface ProgressListener {
        /** The number of bytes between two progress reports. */
        int getBufferSize();

        void setTotalBytes(long totalBytes);

        /** Returns true to stop the transfer. */
        boolean onProgress(long progressBytes);
    }

    /** Opens the url, following redirects; an HTTP error status throws FileNotFoundException. */
    public static HttpURLConnection openConnection(String url, String acceptHeader, Map<String, String> headers,
            int connectTimeoutMs, int readTimeoutMs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        connection.setInstanceFollowRedirects(true);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        // getResponseCode sends the request; redirects that HttpURLConnection does not follow,
        // such as http to https, come back as a 3xx status that passes this check.
        int status = connection.getResponseCode();
        if (status >= 400) {
            connection.disconnect();
            throw new FileNotFoundException(url + ": HTTP " + status);
        }
        return connection;
    }

    /** True when the response's content type, without its parameters, is one of the given types. */
    public static boolean isUnacceptableContentType(HttpURLConnection connection, Collection<String> types) {
        String type = connection.getContentType();
        // "Text/HTML; charset=utf-8" becomes "text/html", so the given types must be lower case; a
        // missing content type never counts as unacceptable.
        return type != null && types.contains(type.split(";")[0].trim().toLowerCase(Locale.US));
    }

    /** Writes the response body to the file; a transfer that the listener stops leaves no file. */
    public static void downloadTo(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
        // Passes -1 when the server sends no length.
        listener.setTotalBytes(connection.getContentLengthLong());
        long done = 0;
        long reported = 0;
        boolean stopped = false;
        byte[] buffer = new byte[8192];
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            for (int n; !stopped && (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                done += n;
                // Reports once at least getBufferSize bytes have arrived since the last report: a
                // size of 65536 with full 8192-byte reads reports every 8 reads, and a size of 0
                // or less reports after every read.
                if (done - reported >= listener.getBufferSize()) {
                    reported = done;
                    stopped = listener.onProgress(done);
                }
            }
            // A final report with the total, unless the listener already stopped; stopping here
            // still deletes the complete file.
            if (!stopped) {
                stopped = listener.onProgress(done);
            }
        } finally {
            // Runs even when reading or writing throws, after both streams are closed.
            connection.disconnect();
        }
        if (stopped) {
            // Deleted after the output stream is closed; reached only when no exception was
            // thrown.
            file.delete();
        }
    }
}
