/*
 * Background task that reads an audio file's tags from a url and hands them, or null, to its
 * listener once it completes.
 */
package com.mivorio.dev661033.app724090;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of an audio file at a url; the listener gets null when they can't be read. */
public class MediaMetadataTask extends TrackInfoTask<String, TrackDetails> {
    private final OnTrackInfoListener listener;

    public MediaMetadataTask(OnTrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackDetails doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first url is used. An empty argument array throws inside the try and so
            // also yields null.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return AssetMetadataTask.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // This runs on success and on failure alike, so the retriever is always released.
            AssetMetadataTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        listener.onTrackInfo(details);
    }
}
