/*
 * doInBackground opens the first asset descriptor it is given and points a MediaMetadataRetriever
 * at that asset's byte range. It then copies the artist, album and year into a TrackDetails.
 * onPostExecute hands that result to the listener, or null after any IO or runtime failure. read
 * and release are package-level statics.
 */
package com.mivorio.dev661033.app724090;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset audio file; the listener gets null when they can't be read. */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackDetails> {
    private final OnTrackInfoListener listener;

    public AssetMetadataTask(OnTrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackDetails doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Only files[0] is read, and try-with-resources closes it on success and on failure alike.
        try (AssetFileDescriptor fd = files[0]) {
            // The offset and length limit the read to this asset's bytes, because an asset
            // descriptor can point into a larger file.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return read(retriever);
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            // Runs on every path, including the early return of null from the catch.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        listener.onTrackInfo(details);
    }

    static TrackDetails read(MediaMetadataRetriever retriever) {
        TrackDetails details = new TrackDetails();
        details.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        details.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        details.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return details;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // A missing tag becomes an empty string, so the fields that read() fills are never null.
        return value != null ? value : "";
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // Nothing is left to free.
        }
    }
}
