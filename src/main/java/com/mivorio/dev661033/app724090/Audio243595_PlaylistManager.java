/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action. Each step goes through setStatus, which keeps the status
 * in a volatile field and also writes it to private shared preferences, so readStatus and the
 * is... helpers can check progress from any context. A static sharedPlaylist carries playlists
 * between requests: expand and save read it, and the loaded and expanded broadcasts replace it. A
 * cancel is caught in onStartCommand on the main thread, which sets flags that the worker checks
 * after loading or expanding.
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

/**
 * A background {@link android.app.Service} that handles loading, expanding, and saving a
 * playlist file.
 * <p/>
 * Requests run on the worker thread of the {@link IntentService}. Results are reported
 * through local broadcasts, and the current status is stored in the shared preferences.
 */
public class Audio243595_PlaylistManager extends IntentService {

    /**
     * Set in onCreate and used by every broadcast method, so nothing may broadcast before onCreate
     * has run.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
     * broadcastError and broadcastNotPlaylistLoaded send its name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, so once a cancel arrives, later load and expand requests on this same
     * service instance report as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Points at the file of the current load or save so that cancel and onDestroy can mark it;
     * each load and save replaces it.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Stays set after its expand request ends, so a cancelled expander also makes a later load on
     * this instance report CANCELLED_LOADING.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static, so it outlives any one service instance; it is the input for expand and save and the
     * output slot for load and expand.
     */
    private static Playlist sharedPlaylist;

    public Audio243595_PlaylistManager() {
        // The name given to super names the worker thread.
        super("Audio243595_PlaylistManager");
    }

    /**
     * Callers set this before sending an expand or save request, because those actions take their
     * playlist from here and not from the intent.
     */
    static void setSharedPlaylist(Playlist p) {
        sharedPlaylist = p;
    }

    static Playlist getSharedPlaylist() { return sharedPlaylist; }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A file in the middle of saving is left alone. Any other file still loading or saving is
        // marked cancelled, and an expander is cancelled whether it is pending or running.
        if (status != PlaylistStatus.SAVING && playlistFile != null &&
                (playlistFile.isPending() || playlistFile.isRunning()) ) {
            playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Make certain we handle a cancel immediately.
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread while the worker may be busy, so the flags
            // set here reach a request that is already running; stopSelf then stops the service,
            // which leads to onDestroy.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // Cancel intents are still queued for the worker, where onHandleIntent ignores them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action, so there is nothing to do.
        if (intent == null ) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
            // The default is 86400000 ms (24 hours) when the extra is absent; a value of 0 or less
            // turns off the staleness check, as createLoadIntent does.
            final long maxMillisecsBeforeStale = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);
            if (playlistFilename == null || "".equals(playlistFilename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFilename, null);
                return;
            }
            Playlist p = loadPlaylist(playlistFilename, maxMillisecsBeforeStale);
            // A result is broadcast only if neither the service flag nor the file nor the expander
            // was cancelled; a loaded playlist arriving after a cancel still ends as
            // CANCELLED_LOADING.
            if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) &&
                    (playlistExpander == null || !playlistExpander.isCancelled())) {
                if (p != null) {
                    broadcastPlaylistLoaded(playlistFilename, p);
                } else {
                    // A null result covers stale, not found, failed and IO error; receivers read
                    // which one from EXTRA_STATUS, which holds the status loadPlaylist set.
                    broadcastNotPlaylistLoaded(playlistFilename);
                }
                return;
            }
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(playlistFilename, null);
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Read once into a local, so a broadcast that replaces sharedPlaylist later does not
            // change the input of this expand.
            Playlist inputPlaylist = sharedPlaylist;
            if (inputPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = inputPlaylist.id;

            // Callers must supply all four resource ids: a missing one reads as 0, which names no
            // resource, so getStringArray throws.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME); // Only needed for save
            // A null filename passes this check (null is not equal to ""), so save follows the
            // flag alone; savePlaylist then rejects the null name with ERROR_SAVING.
            final boolean save = !"".equals(playlistFilename) &&
                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist outputPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, inputPlaylist.id);
                return;
            } else {
                if (inputPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander gets the input's id and name, takes the input's existing
                        // track arrays, and appends the resource arrays; build gives the output
                        // playlist.
                        playlistExpander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            playlistExpander.files = inputPlaylist.files;
                            playlistExpander.titles = inputPlaylist.titles;
                            playlistExpander.descriptions = inputPlaylist.descriptions;
                            playlistExpander.trackTypes = inputPlaylist.trackTypes;
                            outputPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
            }
            // Cancellation is checked first, so a cancelled expand reports CANCELLED_EXPANDING
            // even if build returned a playlist.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (outputPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is passed the input playlist, not the expanded output.
                AudioService.onPlaylistExpanded(inputPlaylist);
                if (outputPlaylist != null) {
                    // This replaces sharedPlaylist with the output; the save below uses
                    // outputPlaylist directly, so status goes EXPANDED, then SAVING, then SAVED or
                    // ERROR_SAVING.
                    broadcastPlaylistExpanded(playlistId, outputPlaylist);
                }
                if (save) {
                    savePlaylist(outputPlaylist, playlistFilename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever sharedPlaylist holds at this moment; if it is null, savePlaylist
            // reports ERROR_SAVING.
            savePlaylist(sharedPlaylist, playlistFilename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Do nothing. All cancels are handled in onStartCommand()
        }
    }

    /**
     * Loads a playlist file, unless it is older than the given maximum age.
     * @param playlistFilename
     * @param maxMillisecsBeforeStale
     * @return
     */
    private Playlist loadPlaylist(final String playlistFilename, final long maxMillisecsBeforeStale) {
        // A new file object for each load replaces the previous one, so a cancel marks only the
        // current load.
        playlistFile = new Playlist.PlaylistFile();
        Playlist contents = null;
        if (playlistFile != null) {
            try {
                // The time is taken before load, so the file's age is measured from when the
                // request started.
                long currentTimeMillis = System.currentTimeMillis();
                playlistFile.load(this, playlistFilename);
                if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // On cancel, status is left as LOADING here and onHandleIntent sets
                // CANCELLED_LOADING; a failure has already set ERROR_LOADING.
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    return null;
                }
                // See if the file is too old.
                long millisecsSinceLastModified = currentTimeMillis - playlistFile.timestamp;
                // A negative age (a timestamp in the future) also counts as stale. Example: with
                // max 86400000, a file modified 90000000 ms ago returns null with STALE, while one
                // modified 1000 ms ago is read.
                if (maxMillisecsBeforeStale > 0 &&
                        (millisecsSinceLastModified < 0 || millisecsSinceLastModified > maxMillisecsBeforeStale)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // Otherwise just load the file contents
                contents = playlistFile.read(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the contents only after a fresh read succeeds.
                AudioService.onPlaylistLoaded(contents);
            } catch (FileNotFoundException e) {
                // Contents stay null, and the caller sends the not-loaded broadcast, with
                // NOT_FOUND as its status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return contents;
    }

    private void savePlaylist(Playlist playlist, String playlistFilename) {
        // Checked before replacing playlistFile, so a rejected save leaves the previous file
        // object in place.
        if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Status is already SAVING when this becomes the current file, so onDestroy leaves it
        // alone.
        playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile == null) {
            return;
        }
        try {
            playlistFile.save(this, playlistFilename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(playlistFilename);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only after an IOException, since success returns above.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        // Each change is written at once, so the stored value tracks every step of a request.
        status = newStatus;
        storeStatus(STATUS_KEY, status);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILENAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus elsewhere sees the new value once
                // setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored; a stored string that is not an enum name makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILENAME,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // These checks read the stored status and not the field, so they work from any context
        // without an instance of the service.
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String playlistFilename) {
        // Built with the service class as component, so it is delivered to this service and
        // reaches the ACTION_LOAD branch.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio243595_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // 0 disables the age check in loadPlaylist.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Never treat the file as stale.
        return intent;
    }

    private void broadcastPlaylistLoaded(String playlistFilename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The playlist is handed over through sharedPlaylist before sending; the intent itself
        // carries only the filename and id.
        sharedPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastNotPlaylistLoaded(String playlistFilename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn why nothing loaded from this status, for example STALE or NOT_FOUND.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(String playlistId, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers fetch the expanded playlist through getSharedPlaylist; only its id travels in
        // the intent.
        sharedPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String playlistFilename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Status is always included; filename and id are added only when non-null, so receivers must
     * allow for either being absent.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) {
            intent.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    // Standard constants
    private static final String ACTION_PREFIX = "com.mivorio.dev661033.app724090.Audio243595.PlaylistManager";
    /**
     * Extras use a prefix separate from the one used for actions and broadcasts.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev661033.app724090.PlaylistManager";
    // You can use this if you need filtering at the application level
    public static String getActionPrefix() { return ACTION_PREFIX + "."; }
    /**
     * Only STATUS_KEY is stored in this preferences file.
     */
    private static final String PREFERENCES_FILENAME = "com.mivorio.dev661033.app724090.Audio243595.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    /**
     * All broadcasts share ACTION_PREFIX, so the prefix from getActionPrefix can be used to filter
     * them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";
}
