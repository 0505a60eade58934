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
 * This service is used to load playlists asynchronously.
 * It stores the loaded playlists so they are available for synchronous retrieval.
 * It also stores status information.
 */
public class Audio243593_PlaylistManager extends IntentService
{
    private LocalBroadcastManager broadcastManager;
    /**
     * The state fields are volatile because onStartCommand and onDestroy run on the main thread,
     * while onHandleIntent runs on the IntentService worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;

    /* We store the current playlist statically so other objects can reference it. */
    private static Playlist currentPlaylist;

    public static String getActionPrefix()
    {
        return "com.mivorio.dev661033.app724090.Audio243593.PlaylistManager.";
    }

    /**
     * The action names are built from getActionPrefix(), but the extra keys and PREFS are not, so
     * changing the prefix renames only actions and broadcasts.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR = getActionPrefix() + "broadcast.ERROR";
    private static final String MAX_AGE_MILLISECS = "com.mivorio.dev661033.app724090.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String FILENAME = "com.mivorio.dev661033.app724090.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_ID = "com.mivorio.dev661033.app724090.PlaylistManager.extra.PLAYLIST_ID";
    private static final String FILES_RES_ID = "com.mivorio.dev661033.app724090.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID = "com.mivorio.dev661033.app724090.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app724090.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app724090.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app724090.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PREFS = "com.mivorio.dev661033.app724090.Audio243593.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    private static final String STATUS = "com.mivorio.dev661033.app724090.PlaylistManager.extra.STATUS";

    /**
     * Update the status and store it permanently
     *
     * @param status The new status.
     */
    private void setStatus(PlaylistStatus status)
    {
        // The field is set before it is persisted because broadcastError and the not-loaded
        // broadcast read this.status.
        this.status = status;
        putStatusPref(PREF_STATUS, status);
    }

    /**
     * This method is used to store a "status" preference in a shared preference file.
     *
     * @param key    The preference key to use.
     * @param status The status value to store.
     */
    private void putStatusPref(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit() writes synchronously, so getStatus() called elsewhere right afterwards
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Retrieve a status value from a shared preference file.
     *
     * @return The status value or UNKNOWN if nothing else can be retrieved.
     */
    static PlaylistStatus getStatus(ContextWrapper c)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(PREFS, MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(PREF_STATUS)))
        {
            // valueOf() throws IllegalArgumentException for a name that is no longer a
            // PlaylistStatus constant, so renaming a constant breaks reading a stored status.
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Check if expanding is in progress
     *
     * @param c The context needed to retrieve preferences
     * @return true if expanding is in progress
     */
    static boolean isExpanding(ContextWrapper c)
    {
        PlaylistStatus status = getStatus(c);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Check if loading or expanding is in progress
     *
     * @param c The context needed to retrieve preferences
     * @return true if loading or expanding is in progress
     */
    static boolean isLoadingOrExpanding(ContextWrapper c)
    {
        PlaylistStatus status = getStatus(c);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Check if saving or expanding is in progress
     *
     * @param c The context needed to retrieve preferences
     * @return true if saving or expanding is in progress
     */
    static boolean isSavingOrExpanding(ContextWrapper c)
    {
        PlaylistStatus status = getStatus(c);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Create an intent that can be used to launch the PlaylistManager service for loading.
     *
     * @param c        The context to use.
     * @param fileName The file from which the playlist will be loaded.
     * @return The intent.
     */
    static Intent createLoadIntent(Context c, String fileName)
    {
        Intent intent = new Intent(ACTION_LOAD, null, c, Audio243593_PlaylistManager.class);
        intent.putExtra(FILENAME, fileName);
        // 0 makes loadPlaylist accept a file of any age; the one-day default applies only to
        // intents without this extra.
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Store the current playlist in a static variable.
     *
     * @param playlist The playlist to store.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Retrieve the current playlist from a static variable.
     *
     * @return The current playlist or null.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    public Audio243593_PlaylistManager()
    {
        super("Audio243593_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While saving, playlistLoader holds the PlaylistFile being saved (see savePlaylist), so
        // it is not cancelled here.
        if ((status != PlaylistStatus.SAVING) &&
            (playlistLoader != null) &&
            (playlistLoader.isPending() || playlistLoader.isRunning()))
        {
            playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if ((playlistExpander != null) &&
            (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Cancel is handled here because onStartCommand runs at once on the main thread, while
        // intents for onHandleIntent wait behind the running job.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
        {
            cancelled = true;
            if (playlistLoader != null)
            {
                playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
            }
            if (playlistExpander != null)
            {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is set before validation so that isLoadingOrExpanding() is true from the
                // start.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(FILENAME);
                // Default max. age is one day
                final long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;
                if ((fileName == null) || "".equals(fileName))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
                else
                {
                    playlist = loadPlaylist(fileName, maxAge);
                    // Cancellation can arrive while loadPlaylist blocks, so it is checked first
                    // and overrides any loaded playlist.
                    if ((cancelled) ||
                            ((playlistLoader != null) && (playlistLoader.isCancelled())) ||
                            ((playlistExpander != null) && (playlistExpander.isCancelled())))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast so receivers calling
                            // getCurrentPlaylist() get the new playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(FILENAME, fileName);
                            broadcast.putExtra(PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        // STATUS carries whatever loadPlaylist left, such as STALE or NOT_FOUND.
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(STATUS, status.name());
                        broadcast.putExtra(FILENAME, fileName);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // This local copy keeps a later change to currentPlaylist from affecting this
                // expansion.
                Playlist unexpandedPlaylist = currentPlaylist;
                if (unexpandedPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String unexpandedId = unexpandedPlaylist.id;
                // Every resource id must be supplied: the default 0 is not a valid resource id, so
                // getStringArray(0) throws Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                final String playlistFileName = intent.getStringExtra(FILENAME);
                // A null file name passes this check; savePlaylist then rejects it with
                // ERROR_SAVING.
                final boolean savePlaylist =
                        (!"".equals(playlistFileName) &&
                                intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false));
                Playlist playlist = null;
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedId);
                    return;
                }
                else if (unexpandedPlaylist != null)
                {
                    Resources r = this.getResources();
                    if (r != null)
                    {
                        this.playlistExpander =
                                new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
                        if (playlistExpander != null)
                        {
                            final String[] files = r.getStringArray(filesResId);
                            final String[] titles = r.getStringArray(titlesResId);
                            final String[] descriptions = r.getStringArray(descriptionsResId);
                            final String[] trackTypes = r.getStringArray(trackTypesResId);
                            playlistExpander.files = unexpandedPlaylist.files;
                            playlistExpander.titles = unexpandedPlaylist.titles;
                            playlistExpander.descriptions = unexpandedPlaylist.descriptions;
                            playlistExpander.trackTypes = unexpandedPlaylist.trackTypes;
                            playlist =
                                    playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancelled expander is reported as CANCELLED_EXPANDING even if build() returned
                // a playlist.
                if ((playlistExpander != null) && playlistExpander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedId);
                }
                else if (playlist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the unexpanded playlist before currentPlaylist is replaced
                    // below.
                    AudioService.onPlaylistExpanded(unexpandedPlaylist);
                    if (playlist != null)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra(PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    if (savePlaylist)
                    {
                        // Saving runs after the EXPANDED broadcast, moving the status on to SAVING
                        // and then to SAVED or ERROR_SAVING.
                        savePlaylist(playlist, playlistFileName);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, unexpandedId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // This saves whatever currentPlaylist holds when the intent is handled, not when
                // it was queued.
                final Playlist playlist = currentPlaylist;
                final String fileName = intent.getStringExtra(FILENAME);
                savePlaylist(playlist, fileName);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Load the playlist from a file.
     *
     * @param fileName     The file to load.
     * @param maxAgeMillis The max. age in milliseconds of the stored playlist; 0 or less accepts any age.
     * @return The newly loaded playlist.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
        Playlist playlist = null;

        // Create the file loader
        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader != null)
        {
            try
            {
                // now is taken before load(), so the time spent loading does not add to the age.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                if (playlistLoader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // A cancelled load returns null and leaves the status the caller set.
                if (!(playlistLoader.isCancelled()) && !(playlistLoader.hasFailed()))
                {
                    final long age = now - playlistLoader.timestamp;
                    // A negative age, meaning a modification time in the future, counts as stale.
                    // Example: with maxAge 86,400,000 and a file modified 25 h ago, age is
                    // 90,000,000, so the status is STALE.
                    if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis)))
                    {
                        // Only a fresh file is read; a stale one yields null and a
                        // PLAYLIST_NOT_LOADED broadcast.
                        playlist = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Save the playlist to a file.
     *
     * @param playlist The playlist to save.
     * @param fileName The name of the file to save.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        // A null playlist or a null or empty file name falls through to ERROR_SAVING.
        if ((playlist != null) && (fileName != null) && !"".equals(fileName))
        {
            setStatus(PlaylistStatus.SAVING);
            // playlistLoader is reassigned so that onDestroy and cancel see the saving file.
            playlistLoader = new Playlist.PlaylistFile(playlist);
            if (playlistLoader == null)
            {
                return;
            }
            try
            {
                playlistLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
                // The return skips the error path; an IOException falls through to ERROR_SAVING.
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Send a broadcast message that a playlist has been saved.
     *
     * @param fileName The Playlist file just saved.
     */
    private void broadcastSaved(String fileName)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Send a broadcast message indicating an error or a cancellation.
     *
     * @param fileName   The file name.
     * @param playlistId The playlist ID.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // This reads the status field, so callers must call setStatus() before broadcastError().
        broadcast.putExtra(STATUS, status.name());
        // Null values are left out, so receivers get null from getStringExtra().
        if (fileName != null)
        {
            broadcast.putExtra(FILENAME, fileName);
        }
        if (playlistId != null)
        {
            broadcast.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}
