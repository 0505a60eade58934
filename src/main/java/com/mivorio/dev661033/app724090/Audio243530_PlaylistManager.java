/*
 * Runs playlist jobs one at a time on a background worker thread: loading a playlist from a file,
 * expanding the current playlist with tracks from string-array resources, and saving it to a file.
 * Each job moves through a status that is kept in a field and also written to shared preferences,
 * so the static query methods can read it from any context. The shared static current playlist
 * ties the jobs together: a successful load or expansion replaces it, and expand and save read it.
 * A CANCEL intent is handled on the main thread in onStartCommand, which flags the running store
 * or expander while the worker is still busy. Each outcome is reported to the app through local
 * broadcasts that carry the filename, the playlist id or the status name.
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

public class Audio243530_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives any one service instance; a load or expansion in one instance is seen
   * by a later instance's EXPAND or SAVE job.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because the worker thread replaces it while the main thread may mark it cancelled in
   * onStartCommand or onDestroy.
   */
  private volatile Playlist.PlaylistFile playlistStore;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Set on the main thread by a CANCEL intent and never cleared, so any job this instance runs
   * afterwards reports cancellation.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * In-memory copy of the persisted status; the error broadcasts read its name, and onDestroy
   * checks it to avoid cancelling a save.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio243530_PlaylistManager()
  {
    super("Audio243530_PlaylistManager");
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  public static String getActionPrefix()
  {
    return "com.mivorio.dev661033.app724090.Audio243530.PlaylistManager.";
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Reads the value setStatus persisted, so it reflects the last job's state even after the
   * service is gone; with no stored key it gives UNKNOWN.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev661033.app724090.Audio243530.PlaylistManager", 0);
    if ((preferences == null) || (!preferences.contains("STATUS")))
      return status;
    return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * Returns null for a stale, missing, unreadable or failed file, and also when the store reports
   * cancelled, which leaves the status unchanged.
   */
  private Playlist loadPlaylist(String filename, long maxAge)
  {
    // A fresh store per load, so a cancel state from an earlier job does not carry over.
    this.playlistStore = new Playlist.PlaylistFile();
    Playlist.PlaylistFile store = this.playlistStore;
    Playlist playlist = null;
    if (store != null)
    {
      try
      {
        // The clock is read before loading, so age counts from the start of the load; with the
        // one-day default, a file stamped 25 hours earlier gives an age of 90,000,000 ms, which is
        // above 86,400,000, so it is STALE.
        long now = System.currentTimeMillis();
        this.playlistStore.load(this, filename);
        if (this.playlistStore.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        if ((!this.playlistStore.isCancelled()) && (!this.playlistStore.hasFailed()))
        {
          long age = now - this.playlistStore.timestamp;
          // a positive maximum age rejects files that are too old or dated in the future
          if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            // FRESH is set and AudioService notified only after read succeeds; an IOException from
            // read skips both and lands in the ERROR_LOADING handler.
            playlist = this.playlistStore.read(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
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

  private void persistStatus(String key, PlaylistStatus value)
  {
    // Mode 0 is MODE_PRIVATE; the same file name is used by getStatus.
    SharedPreferences preferences = getSharedPreferences("com.mivorio.dev661033.app724090.Audio243530.PlaylistManager", 0);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        // commit writes synchronously, so the new status is stored before any broadcast that
        // follows it.
        editor.commit();
      }
    }
  }

  private void savePlaylist(Playlist playlist, String filename)
  {
    // A null or empty filename or a null playlist skips saving and falls through to the
    // ERROR_SAVING path below.
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistStore = new Playlist.PlaylistFile(playlist);
      if (this.playlistStore == null)
        return;
      try
      {
        // Only a completed save returns early; an IOException also reaches the error status and
        // broadcast.
        this.playlistStore.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    persistStatus("STATUS", status);
  }

  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev661033.app724090.Audio243530.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status name lets receivers tell which job failed, and whether it failed or was
    // cancelled.
    intent.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      intent.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      intent.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    // broadcastManager is set in onCreate, so broadcasts work only after the service has been
    // created.
    this.broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev661033.app724090.Audio243530.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(intent);
  }

  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.mivorio.dev661033.app724090.Audio243530.PlaylistManager.action.LOAD", null, context, Audio243530_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.FILENAME", filename);
    // A maximum age of 0 turns off the staleness check, because loadPlaylist tests age only when
    // maxAge is positive.
    intent.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A running save is left to finish; only a pending or running load is marked cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistStore != null) && ((this.playlistStore.isPending()) || (this.playlistStore.isRunning())))
      this.playlistStore.state = Playlist.PlaylistFile.State.CANCELLED;
    if ((this.playlistExpander != null) && ((this.playlistExpander.isPending()) || (this.playlistExpander.isRunning())))
      this.playlistExpander.cancel();
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // IntentService queues intents and runs them one by one, so a CANCEL must be acted on here to
    // reach the job already running. It still goes to super below, but onHandleIntent ignores it
    // when it is dequeued.
    if ((intent != null) && ("com.mivorio.dev661033.app724090.Audio243530.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistStore != null)
        this.playlistStore.state = Playlist.PlaylistFile.State.CANCELLED;
      if (this.playlistExpander != null)
        this.playlistExpander.cancel();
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
      if ("com.mivorio.dev661033.app724090.Audio243530.PlaylistManager.action.LOAD".equals(action))
      {
        // The status is persisted before the filename is checked, so observers see LOADING even
        // for a request that fails at once.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.FILENAME");
        // Without the extra, files older than one day (86,400,000 ms) are treated as stale.
        long maxAge = intent.getLongExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, maxAge);
        // This check runs after the load, so a cancel overrides whatever status loadPlaylist set.
        // Even a successfully read playlist is then dropped, and the current playlist is left
        // unchanged.
        if ((this.cancelled) || ((this.playlistStore != null) && (this.playlistStore.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        // The STATUS extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
        if (playlist == null)
        {
          Intent broadcast = new Intent();
          broadcast.setAction("com.mivorio.dev661033.app724090.Audio243530.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.STATUS", this.status.name());
          broadcast.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.FILENAME", filename);
          this.broadcastManager.sendBroadcast(broadcast);
          return;
        }
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev661033.app724090.Audio243530.PlaylistManager.broadcast.PLAYLIST_LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The current playlist is replaced before the broadcast goes out, so receivers calling
        // getCurrentPlaylist see the new one.
        currentPlaylist = playlist;
        broadcast.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.FILENAME", filename);
        broadcast.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        this.broadcastManager.sendBroadcast(broadcast);
        return;
      }
      if ("com.mivorio.dev661033.app724090.Audio243530.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist oldPlaylist = currentPlaylist;
        if (oldPlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = oldPlaylist.id;
        boolean saveAfterExpanding = false;
        // The four resource ids default to 0 when absent, and 0 is not a valid resource id, so
        // callers must supply all four for getStringArray to succeed.
        int filesResId = intent.getIntExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = intent.getStringExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.FILENAME");
        // "".equals(null) is false, so a null filename with the save flag still enables saving;
        // savePlaylist then rejects it and broadcasts ERROR_SAVING.
        if ((!"".equals(filename)) && (intent.getBooleanExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
          saveAfterExpanding = true;
        Playlist expanded;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, oldPlaylist.id);
          return;
        }
        else if (oldPlaylist != null)
        {
          expanded = null;
          Resources resources = getResources();
          if (resources != null)
          {
            this.playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
            if (this.playlistExpander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              // The expander starts from the current playlist's track arrays, and then the
              // resource arrays are passed to addTracks.
              this.playlistExpander.files = oldPlaylist.files;
              this.playlistExpander.titles = oldPlaylist.titles;
              this.playlistExpander.descriptions = oldPlaylist.descriptions;
              this.playlistExpander.trackTypes = oldPlaylist.trackTypes;
              expanded = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        else
        {
          expanded = null;
        }
        // Cancellation is checked before the null result, so a cancelled expansion reports
        // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
        if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expanded == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        setStatus(PlaylistStatus.EXPANDED);
        // Called while the current playlist is still the old one; it is swapped just below, before
        // the broadcast.
        AudioService.onPlaylistExpanded(oldPlaylist);
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev661033.app724090.Audio243530.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = expanded;
        broadcast.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
        this.broadcastManager.sendBroadcast(broadcast);
        // The save runs after the EXPANDED broadcast, so the status goes on to SAVING and then
        // SAVED or ERROR_SAVING.
        if (saveAfterExpanding)
          savePlaylist(expanded, filename);
        return;
      }
      if ("com.mivorio.dev661033.app724090.Audio243530.PlaylistManager.action.SAVE".equals(action))
      {
        // Saves whatever the current playlist is now; if none has been loaded, savePlaylist
        // reports ERROR_SAVING with the filename.
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.FILENAME");
        Playlist playlist = currentPlaylist;
        savePlaylist(playlist, filename);
        return;
      }
      // cancellation is handled in onStartCommand
    }
  }
}
