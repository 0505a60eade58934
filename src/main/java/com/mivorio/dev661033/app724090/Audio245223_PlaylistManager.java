/*
 * Runs queued playlist requests in the background, one at a time on the IntentService worker
 * thread: loading a stored playlist, appending tracks defined in string-array resources to the
 * most recent playlist, and saving it. Results and failures go out as local broadcasts. Each phase
 * is recorded both in a volatile field and in private shared preferences, so static helpers
 * elsewhere can ask whether work is under way. The static lastPlaylist links the steps: a
 * successful load or expansion stores its result there, and the expand and save requests read it,
 * so they depend on an earlier load or expansion. A CANCEL action is caught in onStartCommand on
 * the main thread, which flags the storage and expander objects that the running request is
 * polling.
 */
package com.mivorio.dev661033.app724090;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio245223_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and by the static accessors. It is written only after a successful
     * load or expansion, and it stays null until one has succeeded.
     */
    private static Playlist lastPlaylist = null;
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile. It
     * also supplies the STATUS extra of error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent on the main thread. The worker thread checks it after loading
     * and before expanding.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistFile storage;
    private LocalBroadcastManager broadcastManager;

    public Audio245223_PlaylistManager() {
        super("Audio245223_PlaylistManager");
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    @Override public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A save in progress is left running. Only a running or pending load is marked cancelled, and
     * any running or pending expansion is cancelled.
     */
    @Override public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (storage != null) {
                if (storage.isRunning() || storage.isPending()) {
                    storage.state = Playlist.PlaylistFile.State.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * CANCEL is handled here, before IntentService queues the intent, because a queued intent
     * would wait behind the request it is meant to stop. The CANCEL intent is still passed to
     * super and queued, but onHandleIntent has no branch for it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev661033.app724090.Audio245223.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;

                if (this.storage != null) {
                    this.storage.state = Playlist.PlaylistFile.State.CANCELLED;
                }

                if (this.expander != null) {
                    this.expander.cancel();
                }

                // Asks the system to stop the service, which leads to onDestroy and its
                // cancellation checks.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if ("com.mivorio.dev661033.app724090.Audio245223.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.FILENAME");
            // The default of 86,400,000 ms (24 hours) applies only when the extra is absent.
            // Intents from createLoadIntent carry 0, which accepts any age.
            final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Cancellation is checked after loadPlaylist returns, so a cancel that arrives
            // mid-load turns any result into CANCELLED_LOADING and the playlist is discarded.
            if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                notifyLoaded(filename, playlist);
            } else {
                // Reached when loadPlaylist leaves NOT_FOUND, STALE or ERROR_LOADING in status.
                // That value is forwarded so receivers can tell these cases apart.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev661033.app724090.Audio245223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        }
        else if ("com.mivorio.dev661033.app724090.Audio245223.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = null;

            final Playlist lastPlaylist = Audio245223_PlaylistManager.getLastPlaylist();

            int filesResId = 0;
            int titlesResId = 0;
            int descsResId = 0;
            int trackTypesResId = 0;
            String filename = null;

            Resources res = null;
            boolean saveAfterExpanding = false;

            final String lastPlaylistId = (lastPlaylist != null) ? lastPlaylist.id : null;


            // Expansion needs a playlist from an earlier load or expansion. Without one, the error
            // broadcast carries neither a filename nor an id.
            if (lastPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            filesResId = intent.getIntExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.FILES_RES_ID", 0);
            titlesResId = intent.getIntExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.TITLES_RES_ID", 0);
            descsResId = intent.getIntExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            trackTypesResId = intent.getIntExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            filename = intent.getStringExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.FILENAME");
            // A filename of "" disables saving. A null filename passes this test, and savePlaylist
            // then rejects it with ERROR_SAVING.
            saveAfterExpanding = (!"".equals(filename)) &&
                    (intent.getBooleanExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

            if (!cancelled) {
                if (lastPlaylist != null) {
                    res = getResources();
                }
            }
            else {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, lastPlaylist.id);
                return;
            }

            if (res != null) {
                // The expander starts from the existing playlist's id, name and four arrays, and
                // addTracks appends the resource arrays to them. Each of the four resource ids
                // must name a string-array resource; the default 0 names none.
                this.expander = new Playlist.PlaylistExpander(lastPlaylist.id, lastPlaylist.name);
                if (this.expander != null) {
                    String[] files = res.getStringArray(filesResId);
                    String[] titles = res.getStringArray(titlesResId);
                    String[] descriptions = res.getStringArray(descsResId);
                    String[] types = res.getStringArray(trackTypesResId);
                    Playlist.PlaylistExpander expander = this.expander;
                    expander.files = lastPlaylist.files;
                    expander.titles = lastPlaylist.titles;
                    expander.descriptions = lastPlaylist.descriptions;
                    expander.trackTypes = lastPlaylist.trackTypes;
                    playlist = expander.addTracks(files, titles, descriptions, types).build();
                }
            }

            // Catches a CANCEL that reached the expander while addTracks or build was running.
            if ((this.expander != null) && (this.expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, lastPlaylistId);
                return;
            }

            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the playlist as it was before expansion. notifyExpanded
                // then replaces lastPlaylist with the new one, and the save that follows writes
                // the new one.
                AudioService.onPlaylistExpanded(lastPlaylist);
                notifyExpanded(playlist);
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, lastPlaylistId);
            }
        }
        else if ("com.mivorio.dev661033.app724090.Audio245223.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            // Saves whatever the last load or expansion produced. If there has been none, this is
            // null and savePlaylist reports ERROR_SAVING.
            Playlist playlist = Audio245223_PlaylistManager.getLastPlaylist();
            String filename = intent.getStringExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.FILENAME");

            savePlaylist(playlist, filename);
        }
    }

    /**
     * Returns a playlist only when the file loads, is not cancelled or failed, and is recent
     * enough; otherwise it returns null with status set to the reason. For example, with the
     * current time 1,000,000 and a stored timestamp of 900,000, the age is 100,000 ms. A maximum
     * of 86,400,000 accepts it as FRESH, and a maximum of 50,000 marks it STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        this.storage = new Playlist.PlaylistFile();
        if (this.storage != null) {
            long currentMillis = 0;
            try {
                // The time is taken before load, so time spent loading does not add to the file's
                // age.
                currentMillis = System.currentTimeMillis();
                this.storage.load(this, filename);
                if (this.storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    // A timestamp later than the current time gives a negative age, which counts
                    // as STALE whenever a positive maximum is set.
                    long fileAgeMillis = currentMillis - this.storage.timestamp;
                    // A non-positive maximum age accepts the stored playlist regardless of its age
                    if ((maxAgeMillisecs > 0) && ((fileAgeMillis < 0) || (fileAgeMillis > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = storage.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Every path ends in exactly one broadcast: PLAYLIST_SAVED after a successful save, or ERROR
     * otherwise. The error path covers a null playlist, a null or empty filename, and an
     * IOException from save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);

            // Replacing storage lets a CANCEL during the save reach this object. onDestroy skips
            // it while status is SAVING.
            this.storage = new Playlist.PlaylistFile(playlist);
            if (this.storage == null) {
                return;
            }

            try {
                this.storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException ioex) {
                ioex.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change is persisted at once, so readStatus in another component sees the same
     * phase as this service.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        this.status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void saveStatus(final String key, final PlaylistStatus newStatus) {
        final String prefsName = "com.mivorio.dev661033.app724090.Audio245223.PlaylistManager";
        final SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        final SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }

        editor.putString(key, newStatus.name());
        // commit writes synchronously on the worker thread, so the stored value is current before
        // the next step or broadcast.
        editor.commit();
    }

    /**
     * Returns UNKNOWN until some status has been stored. The stored text must be an enum constant
     * name; setStatus only ever writes name().
     */
    static PlaylistStatus readStatus(final ContextWrapper ctxWrapper) {
        PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
        final String prefsName = "com.mivorio.dev661033.app724090.Audio245223.PlaylistManager";
        final SharedPreferences prefs = ctxWrapper.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                newStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return newStatus;
    }

    static boolean isExpanding(final ContextWrapper ctxWrapper) {
        return (readStatus(ctxWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Busy covers loading and expanding, while isWorking covers saving and expanding. Only
     * EXPANDING counts for both.
     */
    static boolean isBusy(final ContextWrapper ctxWrapper) {
        PlaylistStatus status = readStatus(ctxWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isWorking(final ContextWrapper ctxWrapper) {
        PlaylistStatus status = readStatus(ctxWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * A maximum age of 0 turns the staleness check off in loadPlaylist, so these intents load the
     * stored playlist however old it is.
     */
    static Intent createLoadIntent(Context context, final String filename) {
        Intent intent = new Intent("com.mivorio.dev661033.app724090.Audio245223.PlaylistManager.action.LOAD", null, context, Audio245223_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private void notifyLoaded(final String filename, final Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev661033.app724090.Audio245223.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // lastPlaylist is updated before the broadcast is sent, so a receiver that calls
            // getLastPlaylist sees this playlist.
            Audio245223_PlaylistManager.setLastPlaylist(playlist);
            broadcastIntent.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.FILENAME", filename);
            broadcastIntent.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void notifyExpanded(final Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev661033.app724090.Audio245223.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            Audio245223_PlaylistManager.setLastPlaylist(playlist);
            broadcastIntent.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev661033.app724090.Audio245223.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The filename and playlist id extras are added only when they are non-null. Receivers must
     * treat both as optional and rely on the STATUS extra.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev661033.app724090.Audio245223.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Shared by the action and broadcast names above. The extra keys use a different prefix, so
     * matching on this prefix does not cover them.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev661033.app724090.Audio245223.PlaylistManager.";
    }
}
