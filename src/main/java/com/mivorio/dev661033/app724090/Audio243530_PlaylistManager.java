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
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on a worker thread. Status is kept
 * in SharedPreferences so other components can read it through the static getters while this
 * service works or after it stops.
 */
public class Audio243530_PlaylistManager extends IntentService
{
  /**
   * Static so the playlist outlives the service, which stops once its queue is empty. LOAD and
   * EXPAND replace it and SAVE reads it.
   */
  private static Playlist currentPlaylist;
  /**
   * The volatile fields are written on the worker thread and read from onStartCommand and
   * onDestroy on the main thread.
   */
  private volatile Playlist.PlaylistFile playlistStore;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio243530_PlaylistManager()
  {
    super("Audio243530_PlaylistManager");
  }

  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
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
   * Returns UNKNOWN when nothing has been stored. Stored values are enum names, so renaming a
   * constant makes valueOf throw IllegalArgumentException for an older stored status.
   */
  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.mivorio.dev661033.app724090.Audio243530.PlaylistManager", 0);
    if ((localSharedPreferences == null) || (!localSharedPreferences.contains("STATUS")))
      return localPlaylistStatus;
    return PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  /**
   * Returns null for a stale, missing, unreadable or failed file, and also when the store reports
   * cancelled, which leaves the status unchanged.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.playlistStore = new Playlist.PlaylistFile();
    Playlist.PlaylistFile localPlaylistFile = this.playlistStore;
    Playlist localPlaylist = null;
    if (localPlaylistFile != null)
    {
      try
      {
        long l1 = System.currentTimeMillis();
        this.playlistStore.load(this, paramString);
        if (this.playlistStore.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        if ((!this.playlistStore.isCancelled()) && (!this.playlistStore.hasFailed()))
        {
          // Example: with the one-day default of 86400000 ms, a file saved 25 hours ago has age
          // 90000000 and is STALE. A maximum of zero or less skips the check.
          long l2 = l1 - this.playlistStore.timestamp;
          // a positive maximum age rejects files that are too old or dated in the future
          if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            localPlaylist = this.playlistStore.read(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before the caller broadcasts PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(localPlaylist);
          }
        }
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return localPlaylist;
  }

  /**
   * commit() writes synchronously, so the status is on disk before any broadcast that follows it.
   */
  private void persistStatus(String paramString, PlaylistStatus paramPlaylistStatus)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences("com.mivorio.dev661033.app724090.Audio243530.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(paramString, paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }

  /**
   * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING. An IOException
   * while writing ends there too. The error broadcast carries the filename given, which may be
   * null.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistStore = new Playlist.PlaylistFile(paramPlaylist);
      if (this.playlistStore == null)
        return;
      try
      {
        this.playlistStore.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(paramString);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }

  /**
   * The in-memory copy feeds the STATUS extra of broadcasts; the stored copy serves getStatus.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    persistStatus("STATUS", paramPlaylistStatus);
  }

  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev661033.app724090.Audio243530.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.STATUS", this.status.name());
    // Filename and playlist id extras are added only when non-null, so receivers must allow for
    // either being absent.
    if (paramString1 != null)
      localIntent.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.FILENAME", paramString1);
    if (paramString2 != null)
      localIntent.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  private void broadcastPlaylistSaved(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev661033.app724090.Audio243530.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.FILENAME", paramString);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.mivorio.dev661033.app724090.Audio243530.PlaylistManager.action.LOAD", null, paramContext, Audio243530_PlaylistManager.class);
    localIntent.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.FILENAME", paramString);
    // Zero disables the age check, so loads built here are never STALE.
    localIntent.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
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
    // A pending or running load is marked cancelled when the service goes away, but a save in
    // progress is left to run.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistStore != null) && ((this.playlistStore.isPending()) || (this.playlistStore.isRunning())))
      this.playlistStore.state = Playlist.PlaylistFile.State.CANCELLED;
    if ((this.playlistExpander != null) && ((this.playlistExpander.isPending()) || (this.playlistExpander.isRunning())))
      this.playlistExpander.cancel();
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // CANCEL is acted on here, on the main thread, because queued intents reach onHandleIntent
    // only after the current one finishes. The intent is still passed on and queued.
    if ((paramIntent != null) && ("com.mivorio.dev661033.app724090.Audio243530.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      // The flag is never cleared in this instance, so any later LOAD or EXPAND it handles reports
      // a cancelled status.
      this.cancelled = true;
      if (this.playlistStore != null)
        this.playlistStore.state = Playlist.PlaylistFile.State.CANCELLED;
      if (this.playlistExpander != null)
        this.playlistExpander.cancel();
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String str1 = paramIntent.getAction();
      if ("com.mivorio.dev661033.app724090.Audio243530.PlaylistManager.action.LOAD".equals(str1))
      {
        // LOADING is stored before the filename is checked, so isLoadingOrExpanding is true for
        // the whole load.
        setStatus(PlaylistStatus.LOADING);
        String str3 = paramIntent.getStringExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.FILENAME");
        // Without this extra, files older than one day (86400000 ms) count as stale.
        long l = paramIntent.getLongExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((str3 == null) || ("".equals(str3)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(str3, null);
          return;
        }
        Playlist localPlaylist2 = loadPlaylist(str3, l);
        // Checked after loading, so a cancel that arrives mid-load wins over any result, including
        // a complete one.
        if ((this.cancelled) || ((this.playlistStore != null) && (this.playlistStore.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(str3, null);
          return;
        }
        // The STATUS extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
        if (localPlaylist2 == null)
        {
          Intent localIntent1 = new Intent();
          localIntent1.setAction("com.mivorio.dev661033.app724090.Audio243530.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          localIntent1.addCategory("android.intent.category.DEFAULT");
          localIntent1.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.STATUS", this.status.name());
          localIntent1.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.FILENAME", str3);
          this.broadcastManager.sendBroadcast(localIntent1);
          return;
        }
        Intent localIntent3 = new Intent();
        localIntent3.setAction("com.mivorio.dev661033.app724090.Audio243530.PlaylistManager.broadcast.PLAYLIST_LOADED");
        localIntent3.addCategory("android.intent.category.DEFAULT");
        // Set before broadcasting so receivers calling getCurrentPlaylist see the new playlist.
        currentPlaylist = localPlaylist2;
        localIntent3.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.FILENAME", str3);
        localIntent3.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.PLAYLIST_ID", localPlaylist2.id);
        this.broadcastManager.sendBroadcast(localIntent3);
        return;
      }
      if ("com.mivorio.dev661033.app724090.Audio243530.PlaylistManager.action.EXPAND".equals(str1))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist localPlaylist1 = currentPlaylist;
        if (localPlaylist1 == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String str2 = localPlaylist1.id;
        boolean flag = false;
        // A missing resource id stays 0, and getStringArray(0) throws Resources.NotFoundException,
        // so callers must supply all four.
        int i = paramIntent.getIntExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.FILES_RES_ID", 0);
        int j = paramIntent.getIntExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.TITLES_RES_ID", 0);
        int k = paramIntent.getIntExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int m = paramIntent.getIntExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String str3 = paramIntent.getStringExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.FILENAME");
        // A null filename passes this test; savePlaylist then reports ERROR_SAVING.
        if ((!"".equals(str3)) && (paramIntent.getBooleanExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
          flag = true;
        Playlist localObject;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, localPlaylist1.id);
          localObject = null;
          return;
        }
        else if (localPlaylist1 != null)
        {
          localObject = null;
          Resources localResources = getResources();
          if (localResources != null)
          {
            this.playlistExpander = new Playlist.PlaylistExpander(localPlaylist1.id, localPlaylist1.name);
            if (this.playlistExpander != null)
            {
              String[] arrayOfString1 = localResources.getStringArray(i);
              String[] arrayOfString2 = localResources.getStringArray(j);
              String[] arrayOfString3 = localResources.getStringArray(k);
              String[] arrayOfString4 = localResources.getStringArray(m);
              this.playlistExpander.files = localPlaylist1.files;
              this.playlistExpander.titles = localPlaylist1.titles;
              this.playlistExpander.descriptions = localPlaylist1.descriptions;
              this.playlistExpander.trackTypes = localPlaylist1.trackTypes;
              localObject = this.playlistExpander.addTracks(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
            }
          }
        }
        else
        {
          localObject = null;
        }
        // A cancel during expansion is reported ahead of a missing result.
        if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, str2);
          return;
        }
        if (localObject == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, str2);
          return;
        }
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(localPlaylist1);
        Intent localIntent2 = new Intent();
        localIntent2.setAction("com.mivorio.dev661033.app724090.Audio243530.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        localIntent2.addCategory("android.intent.category.DEFAULT");
        // Replaced before broadcasting, as in LOAD.
        currentPlaylist = localObject;
        localIntent2.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.PLAYLIST_ID", localObject.id);
        this.broadcastManager.sendBroadcast(localIntent2);
        // Saving runs after PLAYLIST_EXPANDED is sent, so its outcome arrives as a separate
        // broadcast.
        if (flag)
          savePlaylist(localObject, str3);
        return;
      }
      if ("com.mivorio.dev661033.app724090.Audio243530.PlaylistManager.action.SAVE".equals(str1))
      {
        // Saves whatever playlist is current when this intent is handled; if there is none, the
        // result is ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        String str4 = paramIntent.getStringExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.FILENAME");
        Playlist localPlaylist4 = currentPlaylist;
        savePlaylist(localPlaylist4, str4);
        return;
      }
      // cancellation is handled in onStartCommand
      "com.mivorio.dev661033.app724090.Audio243530.PlaylistManager.action.CANCEL".equals(str1);
    }
  }
}
