/*
 * Stores per-uri CacheItem state in an access-ordered LinkedHashMap, whose removeEldestEntry drops
 * entries beyond the capacity. The state is saved as a JSON object keyed by uri in an app-private
 * file. Setters create an item on first use through item(), while getters fall back to
 * CacheItem.empty() without inserting one. setState notifies statusListener outside the lock.
 * Evicting a downloaded item deletes its file and reports to deleteListener. load and save consult
 * a CacheTask so a cancelled task changes nothing.
 */
package com.mivorio.dev661033.app724090;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The index of one cache file: audio uri to CacheItem. It keeps at most its capacity of entries;
 * the least recently used goes first, and its downloaded file with it. Read from several threads,
 * so every access is synchronized.
 */
public class AudioCacheMap {
    /**
     * With capacity 0, every insertion is evicted at once, so this shared instance stays empty.
     * Setters on it still return normally.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface DeleteListener {
        void onDelete(String key, String name, boolean success);
    }

    /**
     * setState reads this once into a local, so it may be swapped from another thread between
     * calls.
     */
    public CacheSession.StatusListener statusListener;
    public DeleteListener deleteListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap() {
        this(AudioCacheService.getDefaultCacheSize(), null);
    }

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // With accessOrder true, both get and put move an entry to the end. The eldest entry is
        // therefore the least recently used one, and even isDownloaded counts as a use.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after each put. With capacity 2, adding a third key evicts whichever of
                // the other two was touched least recently.
                if (size() <= capacity) {
                    return false;
                }
                // Only entries marked keepOffline have their file deleted. The entry itself is
                // dropped either way.
                if (eldest.getValue().keepOffline) {
                    String path = getDirectory() + "/" + eldest.getValue().fileName;
                    boolean success = new File(path).delete();
                    if (AudioCacheMap.this.deleteListener != null) {
                        // This runs while the map's lock is held, because every put in this class
                        // happens inside synchronized code.
                        AudioCacheMap.this.deleteListener.onDelete(eldest.getKey(), path, success);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Get-or-create, called only with the lock held. An insertion here can evict another entry.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** The other map's entries are the newer: they replace this map's entries of the same uri. */
    public synchronized void merge(AudioCacheMap other) {
        // The nested lock keeps other from changing while its entries are copied. The copied
        // entries become the most recent and can push older ones past the capacity.
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key is not inserted, so a read never evicts anything.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isDownloaded(String key) {
        return getItem(key).keepOffline;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).keepOffline = downloaded;
    }

    public synchronized CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    /**
     * The listener is called after the lock is released, so it can call back into this map without
     * holding it.
     */
    public void setState(String key, CacheItem.CacheState state) {
        synchronized (this) {
            item(key).state = state;
        }
        CacheSession.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /**
     * These are two separate lock sections, so a reader in between can see the new progress with
     * the old state.
     */
    public void setProgressAndState(String key, int progress, CacheItem.CacheState state) {
        setProgress(key, progress);
        setState(key, state);
    }

    /** The app's own folder on external storage that holds the downloaded files. */
    public String getDirectory() {
        return Environment.getExternalStorageDirectory() + "/Android/data/com.mivorio.dev661033.app724090/files/audio";
    }

    /** A file name for the uri's download, told apart from other uris' files of the same name. */
    public String createFileName(String uri) {
        // The uri's hashCode is prefixed in hex. For example, hash 255 gives ff_, and a negative
        // hash gives eight hex digits such as ffffffff_.
        return Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
    }

    public synchronized void setFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    public synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    /** The downloaded file's path, or "" when the uri has no file. */
    public synchronized String getPath(String key) {
        String fileName = getFileName(key);
        // A zero-length name yields "" rather than the bare directory path.
        return fileName.length() > 0 ? getDirectory() + "/" + fileName : "";
    }

    public synchronized void setPath(String key, String path) {
        // Stores what AudioCacheService.fileNameOf returns. getPath later joins that name to
        // getDirectory(), not to the folder of the path given here.
        setFileName(key, AudioCacheService.fileNameOf(path));
    }

    /** Reads the app's private file; a missing file throws FileNotFoundException. */
    public void load(Context context, String fileName, CacheTask task) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(fileName)) {
            byte[] buffer = new byte[8192];
            // Cancellation is checked before each 8192-byte read, so a cancelled load stops within
            // one buffer.
            for (int n; !task.isCancelled() && (n = in.read(buffer)) != -1; ) {
                data.write(buffer, 0, n);
            }
        }
        // Returns without touching the map, and the caller decides what to report from
        // isCancelled.
        if (task.isCancelled()) {
            return;
        }
        try {
            // The whole file is buffered and decoded as UTF-8, matching the encoding that save
            // writes.
            JSONObject json = new JSONObject(new String(data.toByteArray(), StandardCharsets.UTF_8));
            // Each entry's fields replace those of the existing item, and keys absent from the
            // file are left as they were.
            synchronized (this) {
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    JSONObject entry = json.getJSONObject(key);
                    CacheItem item = item(key);
                    // An unknown state name makes valueOf throw IllegalArgumentException, and a
                    // missing field throws JSONException. Both are rethrown as IOException,
                    // possibly after earlier entries have already been applied.
                    item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
                    item.keepOffline = entry.getBoolean("keepOffline");
                    item.fileName = entry.getString("fileName");
                    item.progress = entry.getInt("progress");
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(fileName + ": " + e.getMessage(), e);
        }
    }

    /** Writes the app's private file, unless the task is cancelled first. */
    public void save(Context context, String fileName, CacheTask task) throws IOException {
        JSONObject json = new JSONObject();
        try {
            // The snapshot is taken under the lock and written after it is released, so file IO
            // does not hold up other threads. Iterating the entry set does not reorder it.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    json.put(entry.getKey(), new JSONObject().put("state", item.state.name())
                            .put("keepOffline", item.keepOffline).put("fileName", item.fileName).put("progress", item.progress));
                }
            }
        } catch (JSONException e) {
            throw new IOException(fileName + ": " + e.getMessage(), e);
        }
        // Checked once, after the snapshot, so a cancel made during the write itself is not
        // noticed.
        if (task.isCancelled()) {
            return;
        }
        // MODE_PRIVATE replaces any existing file of that name rather than appending to it.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
