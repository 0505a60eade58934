/*
 * Loads, expands and saves a playlist on the IntentService worker thread, keeping the current
 * result in a static field that other components read. Each step records its progress in
 * SharedPreferences through setStatus, so the static is/load helpers can query it from elsewhere,
 * and reports outcomes as local broadcasts. A CANCEL intent is handled on the main thread in
 * onStartCommand, setting flags on the active loader or expander that the worker checks after each
 * step. EXPAND and SAVE act on the shared playlist, so it must first be set by a successful load,
 * an earlier expansion or setSharedPlaylist.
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

public class Audio243520_PlaylistManager extends IntentService
{

    /**
     * Static, so it outlives each service instance; written by sendPlaylistLoaded,
     * sendPlaylistExpanded and setSharedPlaylist, and read by the EXPAND and SAVE actions.
     */
    private static Playlist sharedPlaylist = null;
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
     * them on the worker thread.
     */
    private volatile boolean cancelRequested;
    private volatile PlaylistStatus status;
    /**
     * Held in fields, not locals, so cancellation and onDestroy can reach the loader or expander
     * that is currently running.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistFile playlistLoader;

    public Audio243520_PlaylistManager()
    {
        super("Audio243520_PlaylistManager");
        // Stays UNKNOWN only in memory until the first setStatus call persists a value.
        status = PlaylistStatus.UNKNOWN;
    }

    static void setSharedPlaylist(Playlist playlist)
    {
        sharedPlaylist = playlist;
    }

    static Playlist getSharedPlaylist()
    {
        return sharedPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A running save is left alone when the service is destroyed; only loads and expansions
        // are marked cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
        {
            playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // CANCEL is intercepted here because IntentService queues intents one at a time, so a
        // cancel handled in onHandleIntent would arrive only after the work it was meant to stop.
        // It is still passed on to super and then reaches onHandleIntent, where it matches no
        // action.
        if (intent != null && "com.mivorio.dev661033.app724090.Audio243520.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelRequested = true;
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
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app724090.Audio243520.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.FILENAME");
                // Without the extra the maximum age is one day (86400000 ms); createLoadIntent
                // passes 0, which turns the age check off.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (fileName == null || "".equals(fileName))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
                // Checked after loading because a cancel may have interrupted the load partway;
                // this takes priority over any playlist that came back.
                if (cancelRequested || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // A null result covers stale, missing and failed files; the status loadPlaylist
                // set goes out in the not-loaded broadcast.
                if (loadedPlaylist != null)
                {
                    sendPlaylistLoaded(loadedPlaylist, fileName);
                    return;
                } else
                {
                    sendPlaylistNotLoaded(fileName);
                    return;
                }
            }
            if ("com.mivorio.dev661033.app724090.Audio243520.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = sharedPlaylist;
                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is captured up front so error broadcasts after expansion can still name
                // the playlist.
                String playlistId = playlist.id;
                int filesResId = intent.getIntExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String fileName = intent.getStringExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpanding;
                Playlist expandedPlaylist;
                // Saving is requested only with a non-empty name; a null name still reaches
                // savePlaylist, which rejects it with ERROR_SAVING.
                if (!"".equals(fileName))
                {
                    saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                } else
                {
                    saveAfterExpanding = false;
                }
                Resources resources;
                // Early exit if a cancel arrived before any expansion work started.
                if (cancelRequested)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else
                if ((resources = getResources()) != null)
                {
                    playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (playlistExpander != null)
                    {
                        String files[] = resources.getStringArray(filesResId);
                        String titles[] = resources.getStringArray(titlesResId);
                        String descriptions[] = resources.getStringArray(descriptionsResId);
                        String trackTypes[] = resources.getStringArray(trackTypesResId);
                        // The expander is seeded with the shared playlist's current tracks before
                        // addTracks is given the resource arrays.
                        Playlist.PlaylistExpander expander = playlistExpander;
                        expander.files = playlist.files;
                        expander.titles = playlist.titles;
                        expander.descriptions = playlist.descriptions;
                        expander.trackTypes = playlist.trackTypes;
                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    } else
                    {
                        expandedPlaylist = null;
                    }
                } else
                {
                    expandedPlaylist = null;
                }
                // A cancel during addTracks or build is reported as cancelled even if a playlist
                // was produced.
                if (playlistExpander != null && playlistExpander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the playlist as it was before expansion; the
                    // broadcast that follows replaces sharedPlaylist with the expanded one.
                    AudioService.onPlaylistExpanded(playlist);
                    sendPlaylistExpanded(expandedPlaylist);
                    // Without a save the status stays EXPANDED; with one, savePlaylist moves it on
                    // to SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                    {
                        savePlaylist(expandedPlaylist, fileName);
                        return;
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            } else
            {
                if ("com.mivorio.dev661033.app724090.Audio243520.PlaylistManager.action.SAVE".equals(action))
                {
                    setStatus(PlaylistStatus.SAVING);
                    String fileName = intent.getStringExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.FILENAME");
                    // A null shared playlist or empty file name is turned into ERROR_SAVING inside
                    // savePlaylist.
                    savePlaylist(sharedPlaylist, fileName);
                    return;
                }
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the read playlist, or null when the load is cancelled, fails, is stale or the file
     * is missing, setting the matching status in each case except cancellation. The current time
     * is taken before loading, so load time counts toward the age.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
        playlistLoader = new Playlist.PlaylistFile();
        Playlist playlist = null;
        if (playlistLoader != null)
        {
            try
            {
                long now = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                if (playlistLoader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // A cancelled load returns null without changing the status here.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
                {
                    return null;
                }
                long age = now - playlistLoader.timestamp;
                // maxAgeMillis of 0 or less disables the check; a negative age (timestamp in the
                // future) also counts as stale, e.g. a one-day limit rejects a file stamped
                // 90000000 ms ago.
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // The contents are read only after the age check passes, so stale files are never
                // parsed.
                playlist = playlistLoader.read(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            catch (FileNotFoundException notFound)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            }
            catch (IOException ioexception)
            {
                // An IOException other than not-found falls through to the ERROR_LOADING status
                // below.
                ioexception.printStackTrace();
            }
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        } else
        {
            return null;
        }
    }

    /**
     * Rejects a null playlist or a null or empty name up front. The new writer is stored in
     * playlistLoader, and the SAVING status keeps onDestroy from cancelling it.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if (playlist == null || fileName == null || "".equals(fileName))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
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
            return;
        }
        catch (IOException ioexception)
        {
            ioexception.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Each change is persisted with commit, which writes synchronously, so the static helpers in
     * other components see the new value at once.
     */
    private void setStatus(PlaylistStatus playliststatus)
    {
        status = playliststatus;
        saveStatus("STATUS", playliststatus);
    }

    private void saveStatus(String key, PlaylistStatus playliststatus)
    {
        SharedPreferences sharedpreferences = getSharedPreferences("com.mivorio.dev661033.app724090.Audio243520.PlaylistManager", 0);
        if (sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                editor.putString(key, playliststatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet under the STATUS key.
     */
    static PlaylistStatus loadStatus(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.mivorio.dev661033.app724090.Audio243520.PlaylistManager", 0);
        if (sharedpreferences != null && sharedpreferences.contains("STATUS"))
        {
            playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playliststatus;
    }

    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return loadStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = loadStatus(contextwrapper);
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = loadStatus(contextwrapper);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    /**
     * The zero maximum age disables the staleness check, so any saved playlist that loads is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent("com.mivorio.dev661033.app724090.Audio243520.PlaylistManager.action.LOAD", null, context, Audio243520_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private void broadcastSaved(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev661033.app724090.Audio243520.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The current status is included so receivers can tell which step failed or was cancelled; the
     * file name and id extras are added only when present.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev661033.app724090.Audio243520.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
        {
            intent.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null)
        {
            intent.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * sharedPlaylist is updated before the broadcast, so receivers calling getSharedPlaylist see
     * the new playlist.
     */
    private void sendPlaylistLoaded(Playlist playlist, String fileName)
    {
        if (playlist != null)
        {
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev661033.app724090.Audio243520.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            sharedPlaylist = playlist;
            intent.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.FILENAME", fileName);
            intent.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void sendPlaylistNotLoaded(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev661033.app724090.Audio243520.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }

    private void sendPlaylistExpanded(Playlist playlist)
    {
        if (playlist != null)
        {
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev661033.app724090.Audio243520.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            sharedPlaylist = playlist;
            intent.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Prefix shared by the action and broadcast strings used here, so callers can match them.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev661033.app724090.Audio243520.PlaylistManager.";
    }
}
