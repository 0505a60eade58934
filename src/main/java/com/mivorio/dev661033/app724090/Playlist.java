/*
 * Holds a screen's ordered tracks together with a current position and the repeat and shuffle
 * modes, plus the two ways such a list is made and kept. PlaylistExpander builds one from parallel
 * resource arrays, replacing each feed entry with the episodes it reads over HTTP. PlaylistFile
 * saves one to, and loads one from, JSON in the app's private storage. Both helpers carry a
 * volatile state that another thread can set to cancelled, and their loops check it at each step,
 * so a cancel stops work between chunks, tracks or parser events.
 */
package com.mivorio.dev661033.app724090;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The tracks of a screen, with the current one and the play modes. */
public class Playlist {

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum AdvanceReason {
        /** The user asked for the next track: after the last comes the first. */
        MANUAL,
        /** The track played to its end: the repeat mode says what comes next. */
        TRACK_ENDED
    }

    /** How a screen's playlist is made: from its resource arrays, when the screen starts. */
    public enum PlaylistSource {AUTOMATIC}

    /** The class name of the screen that owns the playlist. */
    public String id;
    /** Where the playlist comes from, such as "Audio243593/playlist_11". */
    public String name;
    /** The assets folder of the asset tracks. */
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /** The resource arrays that the playlist was made from. */
    public String[] files, titles, descriptions, trackTypes;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * This is either -1, meaning no track is current, or an index into items.
     */
    private int currentIndex = -1;

    /** True when the screen's tracks include a feed, which a playlist manager must expand. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        // An empty files array means there are no tracks at all, so there is nothing to expand
        // even if the types array names a feed.
        if (resources.getStringArray(filesRes).length == 0) {
            return false;
        }
        // Only the types array is read, and one FEED entry anywhere is enough.
        for (String type : resources.getStringArray(typesRes)) {
            if (AudioItem.TrackType.of(type) == AudioItem.TrackType.FEED) {
                return true;
            }
        }
        return false;
    }

    /** Called before two playlists are compared; the playlists keep no shared state to check. */
    public static void checkState() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).url : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index clears the selection: with 3 tracks, 5 or -2 both leave -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The index >= 0 test keeps -1 from matching when no track is current.
        return index >= 0 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Tracks are matched by AudioItem.isSameAs, so with duplicates the first equivalent
            // track is returned.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // This is an exact url match; among several tracks with the same url, the first is
            // returned.
            if (items.get(i).url.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same screen's playlist, whatever its tracks. */
    public boolean isSameAs(Playlist other) {
        // A null id or name on this side becomes the text "null", so it matches no null field on
        // the other side.
        return other != null && String.valueOf(id).equals(other.id) && String.valueOf(name).equals(other.name);
    }

    /** The same object, or the same screen's playlist with the same tracks in the same order. */
    public boolean isEqualTo(Object other) {
        return other == this || (other instanceof Playlist && isSameAs((Playlist) other) && hasSameOrder((Playlist) other));
    }

    public boolean hasSameOrder(Playlist other) {
        // Lists of different sizes fail at once, before any track is compared.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Puts the tracks in a random order; the current track stays current. */
    public void shuffle() {
        // The current object is remembered and found again after the shuffle, so the same track
        // stays current at its new position. With no track current, the index stays -1.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    /** Makes the track before the current one current; before the first comes the last. */
    public void previous() {
        if (!items.isEmpty()) {
            // This wraps from the first track, or from no current track, to the last: with 3
            // tracks, index 0 or -1 becomes 2.
            currentIndex = currentIndex <= 0 ? items.size() - 1 : currentIndex - 1;
        }
    }

    /** Makes the next track current; false when a track ended the playlist, which then stops. */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Repeating one track keeps the index unchanged, but only when a track ended and a track
        // is current; a manual skip still moves on.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex >= 0) {
            return true;
        }
        // With 3 tracks, index 0 becomes 1, and index -1 (no current track) becomes 0.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        // At the last track, index 2 of 3, a manual skip or repeat-all wraps to 0. A track that
        // ends with repeat OFF returns false and leaves the index at 2.
        if (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /**
     * Makes a playlist from a screen's parallel track arrays. The entries that need it, the feeds,
     * are expanded into their episodes, which takes the network: a manager does it on its worker
     * thread, and may cancel it from another.
     */
    public static class PlaylistExpander {
        /**
         * The state moves from PENDING to RUNNING on the first addTracks call, then to DONE,
         * FAILED or CANCELLED. Nothing in this class ever overwrites CANCELLED.
         */
        private enum State {PENDING, RUNNING, DONE, FAILED, CANCELLED}

        /** Becomes the playlist's name and its asset folder. */
        public String playlistName;
        /** Becomes the playlist's id. */
        public String ownerClassName;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String[] files, titles, descriptions, trackTypes;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * This is volatile so that a cancel() from another thread is seen by the loops in
         * addTracks and readFeed at their next step.
         */
        private volatile State state = State.PENDING;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            ownerClassName = id;
            playlistName = name;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        /** Adds the screen's tracks from its resource arrays. */
        public PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            files = resources.getStringArray(filesRes);
            titles = resources.getStringArray(titlesRes);
            descriptions = resources.getStringArray(descriptionsRes);
            trackTypes = resources.getStringArray(typesRes);
            return addTracks(files, titles, descriptions, trackTypes);
        }

        /** Adds the tracks, a feed's episodes in its place. A feed that can't be read fails the whole. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only a pending expander starts running, and the loop needs RUNNING, so one that is
            // cancelled, failed or already built adds nothing. A second call made while still
            // RUNNING appends to the tracks already added.
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            // All four arrays are indexed by position in files, so each must be at least as long
            // as files. The loop also stops at once after a failure or a cancel, leaving the later
            // entries out.
            for (int i = 0; i < files.length && state == State.RUNNING; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.of(trackTypes[i]);
                if (type != AudioItem.TrackType.FEED) {
                    items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
                    continue;
                }
                try {
                    readFeed(files[i], descriptions[i]);
                } catch (IOException | XmlPullParserException | RuntimeException e) {
                    // A cancel made during the fetch stays CANCELLED rather than turning into
                    // FAILED.
                    if (state == State.RUNNING) {
                        state = State.FAILED;
                    }
                }
            }
            return this;
        }

        /** Each item of the RSS feed with an enclosure becomes a remote file track. */
        private void readFeed(String url, String description) throws IOException, XmlPullParserException {
            HttpURLConnection connection = HttpFetcher.openConnection(url, "application/rss+xml, application/xml", null, 30000, 60000);
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser detect the encoding from the document itself.
                parser.setInput(in, null);
                AudioItem episode = null;
                // The state is checked on every parser event, so a cancel stops the read mid-feed
                // and keeps the episodes added so far.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && state == State.RUNNING; event = parser.next()) {
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                        // Each episode starts with an empty title and url and the feed entry's own
                        // description, and becomes a FILE track.
                        episode = new AudioItem("", description, "", AudioItem.TrackType.FILE);
                    } else if (event == XmlPullParser.START_TAG && episode != null && "title".equals(tag)) {
                        // Title tags outside an item, such as the channel's, are skipped because
                        // episode is null there. nextText() consumes the text up to the end tag.
                        episode.title = parser.nextText().trim();
                    } else if (event == XmlPullParser.START_TAG && episode != null && "enclosure".equals(tag)) {
                        episode.url = parser.getAttributeValue(null, "url");
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag) && episode != null) {
                        // An item without an enclosure url is dropped.
                        if (episode.url != null && episode.url.length() > 0) {
                            items.add(episode);
                        }
                        episode = null;
                    }
                }
            } finally {
                // The try-with-resources closes the stream before this runs; then the connection
                // is released.
                connection.disconnect();
            }
        }

        /** The playlist, or null when a feed failed. */
        public Playlist build() {
            // A failed expansion builds nothing, while a cancelled one still builds from the
            // tracks gathered before the cancel.
            if (state == State.FAILED) {
                return null;
            }
            if (state != State.CANCELLED) {
                state = State.DONE;
            }
            Playlist playlist = new Playlist();
            playlist.id = ownerClassName;
            playlist.name = playlistName;
            // The playlist name doubles as the asset folder that the asset tracks are read from.
            playlist.folder = playlistName;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            // The playlist gets its own list, holding the same AudioItem objects.
            playlist.items.addAll(items);
            // No track is current yet, so the shuffle leaves the index at -1.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /** A playlist's JSON file in the app's private files, with the time it was saved. */
    public static class PlaylistFile {
        public enum State {PENDING, RUNNING, DONE, FAILED, CANCELLED}

        /**
         * The loader or saver writes this, and another thread can read it or cancel the work.
         */
        public volatile State state = State.PENDING;
        /** When the file was saved, in ms since the epoch. */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        /**
         * A cancel is final: no later result, RUNNING included, replaces CANCELLED.
         */
        private void finish(State result) {
            if (state != State.CANCELLED) {
                state = result;
            }
        }

        /** Reads the file; FileNotFoundException when there is none. */
        public void load(Context context, String fileName) throws IOException {
            // This moves any state except CANCELLED to RUNNING, so a finished object can load
            // again.
            finish(State.RUNNING);
            if (!context.getFileStreamPath(fileName).exists()) {
                finish(State.FAILED);
                throw new FileNotFoundException(fileName);
            }
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(fileName)) {
                byte[] buffer = new byte[8192];
                // A cancel stops the copy between 8192-byte chunks.
                for (int n; state == State.RUNNING && (n = in.read(buffer)) != -1; ) {
                    data.write(buffer, 0, n);
                }
                json = new JSONObject(new String(data.toByteArray(), StandardCharsets.UTF_8));
                // A file without a numeric timestamp fails the load just as malformed JSON does.
                timestamp = json.getLong("timestamp");
                finish(State.DONE);
            } catch (JSONException e) {
                finish(State.FAILED);
                // JSON errors are rethrown as an IOException carrying the file name, so callers
                // handle a single exception type.
                throw new IOException(fileName + ": " + e.getMessage(), e);
            } catch (IOException e) {
                finish(State.FAILED);
                throw e;
            }
        }

        /** The playlist of the loaded file. */
        public Playlist read(Context context) throws IOException {
            // This needs a successful load first, since it reads the JSON object that load stored.
            try {
                Playlist playlist = new Playlist();
                // A missing id, name or folder comes back as null.
                playlist.id = json.optString("id", null);
                playlist.name = json.optString("name", null);
                playlist.folder = json.optString("folder", null);
                // An unknown mode or track type name raises IllegalArgumentException, which is
                // caught below along with the JSON errors.
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("title"), track.getString("description"),
                            track.getString("url"), AudioItem.TrackType.valueOf(track.getString("type")));
                    item.artist = track.getString("artist");
                    item.album = track.getString("album");
                    item.year = track.getString("year");
                    playlist.items.add(item);
                }
                // A saved index that no longer fits the track list becomes -1.
                playlist.setCurrentIndex(json.getInt("currentIndex"));
                return playlist;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e.getMessage(), e);
            }
        }

        /**
         * Writes the playlist passed to the constructor, replacing any file of the same name, and
         * stamps the current time into both the file and the timestamp field.
         */
        public void save(Context context, String fileName) throws IOException {
            finish(State.RUNNING);
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
                            .put("url", item.url).put("artist", item.artist).put("album", item.album)
                            .put("year", item.year).put("type", item.type.name()));
                }
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("name", playlist.name).put("folder", playlist.folder)
                        .put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("currentIndex", playlist.currentIndex).put("items", tracks);
                // MODE_PRIVATE keeps the file in the app's own storage and overwrites any existing
                // file.
                try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                finish(State.DONE);
            } catch (JSONException e) {
                finish(State.FAILED);
                throw new IOException(fileName + ": " + e.getMessage(), e);
            }
        }
    }
}
